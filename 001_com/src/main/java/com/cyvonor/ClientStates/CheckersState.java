/*
 * Handles a game of checkers inside a jME app state: it turns piece clicks into highlighted legal
 * targets, carries a chosen move through a confirmation step into a server message, applies a move
 * to the scene and the board, and plays a computer side. Nearly all state lives on the shared Main
 * object. boardArray maps the square index bX*10+bY to the occupying piece name or " ". pieceNode
 * and suspendNode hold piece geometries whose user data mirror their square and world position,
 * and destTilesNode holds the halo tiles offered as targets. A human move runs
 * ProcessPieceSelected or ProcessDestinationSelected, then TransmitMovePT1, which parks the move
 * in Main's tmp fields and shows a confirm popup, then TransmitMovePT2, which sends it.
 * PerformMove updates geometry and boardArray, continues double jumps and checks for a winner.
 * MakeBestMove builds a CheckersBoardState for CheckersGame, maps the chosen 0–63 positions back
 * to squares and sends the move the same way.
 */
package com.cyvonor.ClientStates;

import com.cyvonor.ChatterGames.Main;
import com.cyvonor.CheckersAI.CheckersBoardState;
import com.cyvonor.CheckersAI.CheckersGame;
import com.cyvonor.CheckersAI.CheckersPiece;
import com.cyvonor.CheckersAI.CheckersPlayer;
import com.cyvonor.Messages.MoveMessage;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

import java.util.HashMap;

import tonegod.gui.core.Screen;

public class CheckersState extends AbstractAppState implements LogicInterface {
    //
    private final Main main;


    //
    // Constructors
    // =======================================================================
    public CheckersState(Main main, Screen screen) {
        // The screen argument is not stored. The AI engine is created once here and reused by
        // every MakeBestMove call through aiMove.
        this.main = main;
        checkersgame = new CheckersGame();


    }// /Constructors


    //
    // Methods
    // =======================================================================
    public Boolean TransmitMovePT1(final String sName, final int frombX,
                                   final int frombY, final float fromx, final float fromy,
                                   final float fromz, final int destbX, final int destbY,
                                   final float destx, final float desty, final float destz,
                                   final String sCapturePiece, final String CommandType, final String CastlingPiece) {
        // The trial animation starts before the values are parked, so the piece is shown at its
        // destination while the confirm popup is up. The piece only moves when main.bConfirmMove
        // is set.
        TrialPhysicalMove(sName, sCapturePiece, frombX, frombY, destbX, destbY, destx, desty, destz);
        // The geometry is fetched only to read its colour into tmpColour.
        final Geometry fr = (Geometry) this.main.pieceNode.getChild(sName);

        // Every argument is parked on Main because TransmitMovePT2 takes no arguments and rebuilds
        // the MoveMessage from these fields. A second PT1 call before PT2 overwrites them.
        this.main.tmpSourceName = sName;
        this.main.tmpsourcebX = frombX;
        this.main.tmpsourcebY = frombY;
        this.main.tmpsourceX = fromx;
        this.main.tmpsourceY = fromy;
        this.main.tmpsourceZ = fromz;

        this.main.tmpdestbX = destbX;
        this.main.tmpdestbY = destbY;
        this.main.tmpdestX = destx;
        this.main.tmpdestY = desty;
        this.main.tmpdestZ = destz;


        this.main.sName = sName;
        this.main.sCapturePiece = sCapturePiece;
        this.main.CommandType = CommandType;
        this.main.CastlingPiece = CastlingPiece;
        this.main.tmpColour = fr.getUserData("colour");

        // Nothing is sent by this method; the MoveMessage is built and sent only by
        // TransmitMovePT2.
        this.main.showPopupConfirm();


        //Function successful
        return true;
    }


    /**
     * Snaps the named piece to the destination and starts a move animation from its old x/z to the
     * new x/z, with y passed as 0 at both ends. Only world coordinates change: boardArray and the
     * piece's user data keep the committed square, which ReverseTrialPhysicalMove relies on to
     * send the piece back.
     */
    @Override
    public void TrialPhysicalMove(final String sSourceName, final String sDestName, final int sourcebX, final int sourcebY, final int destbX, final int destbY, final float destx, final float desty, final float destz) {
        final Geometry fr = (Geometry) this.main.pieceNode.getChild(sSourceName);

        // The old position is read before setLocalTranslation, so startPieceMove can animate from
        // where the piece was rather than from the destination.
        final float oldx = fr.getLocalTranslation().x;
        final float oldz = fr.getLocalTranslation().z;

        if (this.main.bConfirmMove) {
            fr.setLocalTranslation(destx, desty, destz);
            this.main.startPieceMove(oldx, 0, oldz, destx, 0, destz, fr, 0);
        }
    }


    /**
     * Animates the piece from wherever it is now back to the x/z stored in its user data.
     * PerformMove only updates that user data once a move is applied, so this returns the piece to
     * its last committed square.
     */
    public void ReverseTrialPhysicalMove(final String sSourceName, final String sDestName, final int sourcebX, final int sourcebY, final int destbX, final int destbY, final float destx, final float desty, final float destz) {
        final Geometry fr = (Geometry) this.main.pieceNode.getChild(sSourceName);

        float x = (Float) fr.getUserData("x");
        float z = (Float) fr.getUserData("z");
        float y = 0f;

        final float oldx = fr.getLocalTranslation().x;
        final float oldy = fr.getLocalTranslation().y;
        final float oldz = fr.getLocalTranslation().z;
        this.main.startPieceMove(oldx, 0, oldz, x, 0, z, fr, 0);
    }


    //Suspend a taken piece - move it out of use in the pieceNode and store in the suspendNode
    private void SuspendPiece(final String sSelectedName) {
        // Records the name as sLastCapturePiece even when no such piece exists. In jME, attaching
        // a child to suspendNode also detaches it from pieceNode, so loops over pieceNode no
        // longer see the piece.
        final Geometry sp = (Geometry) this.main.pieceNode.getChild(sSelectedName);

        this.main.sLastCapturePiece = sSelectedName;


        if (sp != null) {
            this.main.suspendNode.attachChild(sp);
        }
    }


    /**
     * Highlights or probes the diagonal moves of one piece and reports whether at least one
     * capture exists. A DISC whose colour is W looks only north (falling bY), any other DISC looks
     * only south, and a DOUBLE looks all four ways. Each direction helper returns 1 only for a
     * capture landing square, so plain steps never make this true. Setting either flag suppresses
     * plain-step halos. A type other than DISC or DOUBLE returns false.
     */
    private Boolean CalculatePossibleMoves(final Boolean bTakeablePiecesOnly, final Boolean bSearchOnly, final String name, final String type, final int bX, final int bY, final float x, final float y, final float z, final String sColour, final char cColour) {
        //To calculate whether ANY moves are available from this piece (Not provide the move details), set bTakeablePiecesOnly to true

        int iNothingToShow = 0;

        switch (type) {
            case "DISC":
                if (sColour.equals("W")) {
                    iNothingToShow = iNothingToShow + CheckNorthWest(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                    iNothingToShow = iNothingToShow + CheckNorthEast(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                } else {
                    iNothingToShow = iNothingToShow + CheckSouthWest(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                    iNothingToShow = iNothingToShow + CheckSouthEast(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                }
                break;

            case "DOUBLE":
                iNothingToShow = iNothingToShow + CheckNorthWest(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                iNothingToShow = iNothingToShow + CheckNorthEast(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                iNothingToShow = iNothingToShow + CheckSouthWest(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                iNothingToShow = iNothingToShow + CheckSouthEast(bTakeablePiecesOnly, bSearchOnly, name, type, bX, bY, x, y, z, sColour, cColour);
                break;
        }
        // Example: a W DISC with a capture to the north-west and none to the north-east sums 1+0,
        // so the result is true.
        return (iNothingToShow > 0);
    }


    /**
     * Checks the square one step north-east at (bX+1, bY-1) and, if that square holds the other
     * colour, the landing square beyond it. Each board step is 2 world units: bX+1 maps to x-2 and
     * bY-1 maps to z+2. Returns 1 only when an empty capture landing square was found and haloed.
     */
    private int CheckNorthEast(final Boolean bTakeablePiecesOnly, final Boolean bSearchOnly, final String name, final String type, final int bX, final int bY, final float x, final float y, final float z, final String sColour, final char cColour) {


        // The square index is bX*10+bY, so (3,4) is 34. Columns and rows run 1 to 8, giving
        // indexes 11 to 88.
        final int startLoc = (bX * 10) + bY;
        int iTakeablePiece = 0;


        // Calculate North East Square, if it is open, Highlight
        if (bY > 1 && bX < 8) {
            //Position of next square is in range
            int newbX = bX + 1;
            int newbY = bY - 1;
            float newX = x - 2f;
            float newZ = z + 2f;
            // Example: from (3,4) the neighbour is (4,3), index 43, at world x-2, z+2.
            int Loc = (newbX * 10) + newbY;
            //If empty, highlight
            if (((" ").equals(this.main.boardArray[Loc]))) {
                //TODO - fix to not double highlight
                if ((!(" ").equals(this.main.boardArray[startLoc]))) {
                    // A plain step is haloed only when neither flag is set, so capture-only and
                    // search-only scans skip it. It also needs the start square to be non-blank in
                    // boardArray.
                    if (!bTakeablePiecesOnly) {
                        if (!bSearchOnly) {
                            this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                        }
                    }
                }
            } else {
                //if not empty, see if opposite colour and can be taken... if so, add the Attack Area
                if ((newbY > 1 && newbX < 8)) {//if newY = 1, this pos is occupied and on the edge on top of the board... adding A further moveset will be ouside of the board
                    // Index 2 of a piece name holds its colour letter, and every caller passes the
                    // first letter of this piece's colour as cColour, so a different letter marks
                    // an opponent.
                    if (((this.main.boardArray[Loc].charAt(2) != (cColour)))) {// if opposite colour
                        if ((this.main.boardArray[Loc].charAt(2) != cColour)) {
                            // Steps once more in the same direction to the landing square. From
                            // (3,4) over (4,3) the landing square is (5,2), index 52, at x-4, z+4
                            // from the start.
                            newbX++;
                            newbY--;
                            newX = newX - 2f;
                            newZ = newZ + 2f;
                            Loc = (newbX * 10) + newbY;
                            if (((" ").equals(this.main.boardArray[Loc]))) {
                                // The landing halo is created whatever the two flags say, and the
                                // hit is counted.
                                this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                                iTakeablePiece = 1;
                            }
                        }
                    }

                }

            }
        }
        return iTakeablePiece;
    }


    /**
     * Same scan as CheckNorthEast toward (bX-1, bY-1). Here bX-1 maps to x+2 and bY-1 maps to z+2,
     * and both the first step and the jump need bX and bY above 1.
     */
    private int CheckNorthWest(final Boolean bTakeablePiecesOnly, final Boolean bSearchOnly, final String name, final String type, final int bX, final int bY, final float x, final float y, final float z, final String sColour, final char cColour) {


        final int startLoc = (bX * 10) + bY;
        int iTakeablePiece = 0;


        // Calculate North West Square, if it is open, Highlight
        if (bY > 1 && bX > 1) {
            //Position of next square is in range
            int newbX = bX - 1;
            int newbY = bY - 1;
            float newX = x + 2f;
            float newZ = z + 2f;
            int Loc = (newbX * 10) + newbY;
            //If empty, highlight
            if (((" ").equals(this.main.boardArray[Loc]))) {
                //TODO - fix to not double highlight
                if ((!(" ").equals(this.main.boardArray[startLoc]))) {
                    if (!bTakeablePiecesOnly) {
                        if (!bSearchOnly) {
                            this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                        }
                    }
                }
            } else {
                //if not empty, see if opposite colour and can be taken... if so, add the Attack Area
                if ((newbY > 1 && newbX > 1)) {//if newY = 1, this pos is occupied and on the edge on top of the board... adding A further moveset will be ouside of the board
                    if (((this.main.boardArray[Loc].charAt(2) != (cColour)))) {// if opposite colour
                        if ((this.main.boardArray[Loc].charAt(2) != cColour)) {
                            // From (5,5) over (4,4) the landing square is (3,3), index 33, at x+4,
                            // z+4.
                            newbX--;
                            newbY--;
                            newX = newX + 2f;
                            newZ = newZ + 2f;
                            Loc = (newbX * 10) + newbY;
                            if (((" ").equals(this.main.boardArray[Loc]))) {
                                this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                                iTakeablePiece = 1;
                            }
                        }
                    }

                }

            }
        }
        return iTakeablePiece;
    }


    /**
     * Same scan toward (bX-1, bY+1), with world x+2 and z-2 per step. bY must stay below 8 and bX
     * above 1 for both the step and the jump.
     */
    private int CheckSouthWest(final Boolean bTakeablePiecesOnly, final Boolean bSearchOnly, final String name, final String type, final int bX, final int bY, final float x, final float y, final float z, final String sColour, final char cColour) {


        final int startLoc = (bX * 10) + bY;
        int iTakeablePiece = 0;

        // Calculate South West Square, if it is open, Highlight
        if (bY < 8 && bX > 1) {
            //Position of next square is in range
            int newbX = bX - 1;
            int newbY = bY + 1;
            float newX = x + 2f;
            float newZ = z - 2f;
            int Loc = (newbX * 10) + newbY;
            //If empty, highlight
            if (((" ").equals(this.main.boardArray[Loc]))) {
                //TODO - fix to not double highlight
                if ((!(" ").equals(this.main.boardArray[startLoc]))) {
                    if (!bTakeablePiecesOnly) {
                        if (!bSearchOnly) {
                            this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                        }
                    }
                }
            } else {
                //if not empty, see if opposite colour and can be taken... if so, add the Attack Area
                if ((newbY < 8 && newbX > 1)) {//if runs off the edge of the board, adding A further moveset will be ouside of the board
                    if (((this.main.boardArray[Loc].charAt(2) != (cColour)))) {// if opposite colour
                        if ((this.main.boardArray[Loc].charAt(2) != cColour)) {
                            // From (4,3) over (3,4) the landing square is (2,5), index 25, at x+4,
                            // z-4.
                            newbX--;
                            newbY++;
                            newX = newX + 2f;
                            newZ = newZ - 2f;
                            Loc = (newbX * 10) + newbY;
                            if (((" ").equals(this.main.boardArray[Loc]))) {
                                this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                                iTakeablePiece = 1;
                            }
                        }
                    }

                }

            }
        }
        return iTakeablePiece;
    }


    /**
     * Same scan toward (bX+1, bY+1), with world x-2 and z-2 per step. bX and bY must both stay
     * below 8 for the step and the jump.
     */
    private int CheckSouthEast(final Boolean bTakeablePiecesOnly, final Boolean bSearchOnly, final String name, final String type, final int bX, final int bY, final float x, final float y, final float z, final String sColour, final char cColour) {


        final int startLoc = (bX * 10) + bY;
        int iTakeablePiece = 0;

        // Calculate South East Square, if it is open, Highlight
        if (bY < 8 && bX < 8) {
            //Position of next square is in range
            int newbX = bX + 1;
            int newbY = bY + 1;
            float newX = x - 2f;
            float newZ = z - 2f;
            int Loc = (newbX * 10) + newbY;
            //If empty, highlight
            if (((" ").equals(this.main.boardArray[Loc]))) {
                //TODO - fix to not double highlight
                if ((!(" ").equals(this.main.boardArray[startLoc]))) {
                    if (!bTakeablePiecesOnly) {
                        if (!bSearchOnly) {
                            this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                        }
                    }
                }
            } else {
                //if not empty, see if opposite colour and can be taken... if so, add the Attack Area
                if ((newbY < 8 && newbX < 8)) {//if runs off the edge of the board, adding A further moveset will be ouside of the board
                    if (((this.main.boardArray[Loc].charAt(2) != (cColour)))) {// if opposite colour
                        if ((this.main.boardArray[Loc].charAt(2) != cColour)) {
                            // From (2,2) over (3,3) the landing square is (4,4), index 44, at x-4,
                            // z-4.
                            newbX++;
                            newbY++;
                            newX = newX - 2f;
                            newZ = newZ - 2f;
                            Loc = (newbX * 10) + newbY;
                            if (((" ").equals(this.main.boardArray[Loc]))) {
                                this.main.InitHalo("empty", newbX, newbY, newX, y, newZ, true, "");
                                iTakeablePiece = 1;
                            }
                        }
                    }

                }

            }
        }

        return iTakeablePiece;
    }


    /**
     * Reports whether any piece of AttackingColour, or any piece at all when it is "Both", has a
     * capture, stopping at the first one found. The scans run with both flags set, and
     * main.bAttackOnly is raised only for their duration. Every child of pieceNode must carry
     * type, bX, bY, x, y, z and colour user data, or the casts fail.
     */
    @Override
    public Boolean CalcAllAttacks(final String AttackingColour) {
        this.main.bAttackOnly = true;
        Boolean bTakeablePiece = false;
        for (int n = 0; n < this.main.getPieceNode().getQuantity(); n++) {
            final Spatial n1 = this.main.getPieceNode().getChild(n);
            String name = n1.getName();
            String type = (String) n1.getUserData("type");
            int bX = (Integer) n1.getUserData("bX");
            int bY = (Integer) n1.getUserData("bY");
            float x = (Float) n1.getUserData("x");
            float y = (Float) n1.getUserData("y");
            float z = (Float) n1.getUserData("z");
            String sColour = (String) n1.getUserData("colour");
            // Only the first letter of the colour is passed on, for comparison with index 2 of
            // neighbouring piece names.
            char cColour = sColour.charAt(0);
            if ((sColour.equals(AttackingColour)) || (AttackingColour.equals("Both"))) {//check all attacking pieces but not their own
                if (CalculatePossibleMoves(true, true, name, type, bX, bY, x, y, z, sColour, cColour)) {
                    bTakeablePiece = true;
                    // One capture is enough to make captures compulsory, so the loop ends early;
                    // bAttackOnly is still cleared after the break.
                    break;
                }
            }
        }
        this.main.bAttackOnly = false;
        return bTakeablePiece;
    }


    /**
     * True when no geometry under pieceNode has this colour, which also holds for an empty node.
     * Pieces moved under suspendNode are not counted.
     */
    private Boolean NoMorePieces(final String Colour) {
        for (int n = 0; n < this.main.pieceNode.getQuantity(); n++) {
            String n1 = (String) this.main.pieceNode.getChild(n).getUserData("colour");
            if (n1.equals(Colour)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Animates the named piece from its current x/z back to the given source x/z at y 0.
     * boardArray and the piece's user data are not touched.
     */
    @Override
    public void RevertPhysicalPiece(final String tmpSourceName, final float tmpsourceX, final float tmpsourceY, final float tmpsourceZ, final String tmpPieceTaken) {
        final Geometry fr = (Geometry) this.main.pieceNode.getChild(tmpSourceName);

        final float oldx = fr.getLocalTranslation().x;
        final float oldz = fr.getLocalTranslation().z;
        this.main.startPieceMove(oldx, 0, oldz, tmpsourceX, 0, tmpsourceZ, fr, 0);
    }


    /**
     * When the given colour has no pieces left, this names the loser and the winner, sets Main's
     * GameOver flag and message, sends an end-game message through the comms object and returns
     * true. Otherwise it returns false and changes nothing. sEndGameType is always StandardWin.
     */
    public Boolean CheckGameStatus(final String colour) {
        String sWhoWon = "";
        String sWhoLost = "";
        String sEndGameType = "StandardWin";

        if (NoMorePieces(colour)) {
            // In pass-and-play, B belongs to Player 2 and W to Player 1, so running out of W reads
            // "Player 1: <name> lost to Player 2: <name>". Online, the colour is compared with
            // sMyColour to decide whether this player or the opponent lost.
            if (this.main.bPassAndPlay) {
                if (colour.equals("B")) {
                    sWhoLost = "Player 2: " + this.main.Player2;
                    sWhoWon = "Player 1: " + this.main.Player1;
                } else {
                    sWhoWon = "Player 2: " + this.main.Player2;
                    sWhoLost = "Player 1: " + this.main.Player1;
                }
            } else {
                if (colour.equals(this.main.sMyColour)) {
                    sWhoLost = this.main.sMyName;
                    sWhoWon = this.main.sOpponentName;
                } else {
                    sWhoWon = this.main.sMyName;
                    sWhoLost = this.main.sOpponentName;
                }
            }
            this.main.GameOver = true;
            this.main.GameOverMessage = sWhoLost + " lost to " + sWhoWon;
            this.main.getComms().SendEndGameMessage(this.main.sMyGameID, sWhoLost, sWhoWon, sEndGameType, this.main.GameOverMessage);
            return true;
        }
        return false;
    }

    //Unsuspend a taken piece - move it back to the pieceNode
    @Override
    public void UnSuspendPiece(final String sSelectedName) {
        // Moving the geometry back under pieceNode makes it visible to the piece scans again. A
        // name not found under suspendNode does nothing.
        final Geometry sp = (Geometry) this.main.suspendNode.getChild(sSelectedName);

        if (sp != null) {
            this.main.pieceNode.attachChild(sp);
        }
    }

    /**
     * Returns false only when the moved piece can make another capture. In that case it stays
     * selected with its landing halos laid out, so the same turn continues. Every other path
     * returns true.
     */
    @Override
    public Boolean PerformMove(String sourceName, String capturename, int sourcebX, int sourcebY, float sourceX, float sourceY, float sourceZ, int destbX, int destbY, float destX, float destY, float destZ, String CommandType, String sGamePosition) {
        //  Moves the physical piece to a new position (sourceName -> destbX, destbY, destX, destY, destZ)
        //  If  capturename does not equal "", then piece WILL be deleted from main.pieceNode
        //  Updates properties of the newly positioned piece (bX, bY,x ,y, z)
        //  Updates the boardArray with the new position
        //  If type = DISC and new position is top or bottom rows, creates a DOUBLE in its place

        // get names of pieces to move
        Geometry sourceObject = (Geometry) this.main.getPieceNode().getChild(sourceName);
        Geometry capturedObject = (Geometry) this.main.getPieceNode().getChild(capturename);

        // Type and colour are read before any promotion below, so the later double-jump probe uses
        // the piece's type as it was before this move.
        String type = (String) sourceObject.getUserData("type");
        String col = (String) sourceObject.getUserData("colour");
        final float oldx = sourceObject.getLocalTranslation().x;
        final float oldy = sourceObject.getLocalTranslation().y;
        final float oldz = sourceObject.getLocalTranslation().z;
        // A change in x or z is animated from the current position with y 0. When neither changes,
        // the piece is placed directly at the destination.
        if (oldx != destX || oldz != destZ) {
            this.main.startPieceMove(oldx, oldy, oldz, destX, 0, destZ, sourceObject, 0);
        } else {
            sourceObject.setLocalTranslation(destX, destY, destZ);
        }

        // The piece scans, ReverseTrialPhysicalMove and the AI all read a piece's square from its
        // user data, so it is updated here along with the scene.
        sourceObject.setUserData("bX", destbX);
        sourceObject.setUserData("bY", destbY);
        sourceObject.setUserData("x", destX);
        sourceObject.setUserData("y", destY);
        sourceObject.setUserData("z", destZ);

        //update main.boardArray to keep it in sync
        int Loc = (sourcebX * 10) + sourcebY;
        int newLoc = (destbX * 10) + destbY;
        String sThis = this.main.boardArray[Loc];
        this.main.boardArray[newLoc] = sThis;
        this.main.boardArray[Loc] = " ";

        // A W DISC reaching row 1, or a B DISC reaching row 8, is detached and rebuilt under the
        // same name as a DOUBLE at the destination. The two cases differ only in two of
        // CreatePiece's numeric arguments. Both move flags on Main are then cleared.
        if (("DISC").equals(type)) {
            if (destbY == 1 && ("W").equals(col)) {
                this.main.getPieceNode().detachChildNamed(sourceName);
                this.main.CreatePiece(sourceName, destX, destY, destZ, 0f, 0f, destbX, destbY, col, "DOUBLE", false,
                        20, 20, 3, 3, 0f
                );
                this.main.bMoveInProgress = false;
                this.main.bPieceTravelling = false;
            }
        }
        if (("DISC").equals(type)) {
            if (destbY == 8 && ("B").equals(col)) {
                this.main.getPieceNode().detachChildNamed(sourceName);
                this.main.CreatePiece(sourceName, destX, destY, destZ, 0f, 0f, destbX, destbY, col, "DOUBLE", false,
                        20, 20, 4, 4, 0f
                );
                this.main.bMoveInProgress = false;
                this.main.bPieceTravelling = false;
            }
        }

        //Check for second jump
        if (!capturename.equals("")) {
            this.main.CapturePiece(capturename);
            this.main.sLastCapturePiece = "";
            //Check for possible double jump...


            Boolean bTakeablePiece = CalculatePossibleMoves(true, true, sourceName, type, destbX, destbY, destX, destY, destZ, col, col.charAt(0));


            // With another capture available, the old halos are cleared, the piece is haloed, and
            // the scan is rerun with bSearchOnly false to lay out its landing halos. The piece
            // stays as sLastSelectedName. Returning false here skips the win check and the
            // last-move highlight.
            if (bTakeablePiece) {
                this.main.ResetDestNodes(false);
                this.main.InitHalo("HALO", destbX, destbY, destX, destY, destZ, true, ""); //Create a halo around the current position of the second take piece
                bTakeablePiece = CalculatePossibleMoves(true, false, sourceName, type, destbX, destbY, destX, destY, destZ, col, col.charAt(0)); //initialise Halo array
                this.main.sLastSelectedName = sourceName;
                return false;
            }

        }


        // Each colour is tested for having no pieces left. The first colour found empty ends the
        // game and skips the last-move highlight.
        if (CheckGameStatus("W")) {
            return true;
        }
        if (CheckGameStatus("B")) {
            return true;
        }

        // Normal end of a move: the target halos are cleared and the from and to squares are
        // marked.
        this.main.ResetDestNodes(false);
        this.main.highlightLastMove(sourceX, sourceZ, destX, destZ);
        return true;
    }


    @Override
    public void ConfirmTrialMoves() {
    }

    public void update(float tpf) {
    }


    @Override
    public void cleanup() {
        super.cleanup();
    }


    @Override
    public void ProcessPieceSelected(final String sSelectedName, final Geometry gSelectedItem) {

        float x1 = (Float) gSelectedItem.getUserData("x");
        float y1 = (Float) gSelectedItem.getUserData("y");
        float z1 = (Float) gSelectedItem.getUserData("z");
        String pieceColour = (String) gSelectedItem.getUserData("colour");
        String pieceType = (String) gSelectedItem.getUserData("type");
        int bX = (Integer) gSelectedItem.getUserData("bX");
        int bY = (Integer) gSelectedItem.getUserData("bY");

        // if it is MY TURN, highlight it's position, then calculate all moveable pieces and halo them
        if (pieceColour.equals(this.main.getPlayerToGoNext())) {
            this.main.ResetDestNodes(false);
            this.main.InitHalo("HALO", bX, bY, x1, y1, z1, true, "");

            // Captures are compulsory. If any piece of this colour can take, only this piece's
            // capture landings are shown, so a piece without a capture gets no targets.
            Boolean bAtLeastOneTakeablePiece = CalcAllAttacks(pieceColour);
            Boolean bCalculatePossibleMoves = false;
            if (bAtLeastOneTakeablePiece) {
                bCalculatePossibleMoves = CalculatePossibleMoves(true, false, sSelectedName, pieceType, bX, bY, x1, y1, z1, pieceColour, pieceColour.charAt(0));
                // The warning is skipped when the opponent name equals the fixed name compared
                // here.
                if (!bCalculatePossibleMoves && !this.main.sOpponentName.equals("Derek The AI")) {
                    this.main.GUIMessage("You have at least 1 piece that can be taken.");
                }
            } else {
                bCalculatePossibleMoves = CalculatePossibleMoves(false, false, sSelectedName, pieceType, bX, bY, x1, y1, z1, pieceColour, pieceColour.charAt(0));
            }
            // The selection is recorded even when it has no targets, so a later destination click
            // moves from this piece.
            this.main.sLastSelectedName = sSelectedName;
            this.main.selectedbX = bX;
            this.main.selectedbY = bY;
        } else {

            // Process possible move from this piece to selected piece if within proximity


            if (!"".equals(this.main.sLastSelectedName)) {
                Geometry fromsp = (Geometry) this.main.getPieceNode().getChild(this.main.sLastSelectedName);
                int frombX = (Integer) fromsp.getUserData("bX");
                int frombY = (Integer) fromsp.getUserData("bY");
                float fromx = (Float) fromsp.getUserData("x");
                float fromy = (Float) fromsp.getUserData("y");
                float fromz = (Float) fromsp.getUserData("z");

                Geometry sp = (Geometry) this.main.getPieceNode().getChild(sSelectedName);

                String GameID = (String) sp.getUserData("GameID");
                int destbX = (Integer) sp.getUserData("bX");
                int destbY = (Integer) sp.getUserData("bY");
                float destx = (Float) sp.getUserData("x");
                float desty = (Float) sp.getUserData("y");
                float destz = (Float) sp.getUserData("z");

                int destNodebX = -1;
                int destNodebY = -1;
                String ID = "";

                // Looks for a halo tile on the clicked piece's square whose ID is not empty. The
                // first match sends the move with the clicked piece as the capture name, and the
                // method returns whatever TransmitMovePT1 reports. When no tile matches, the click
                // is ignored.
                for (int n = 0; n < this.main.destTilesNode.getQuantity(); n++) {
                    destNodebX = (Integer) this.main.destTilesNode.getChild(n).getUserData("bX");
                    destNodebY = (Integer) this.main.destTilesNode.getChild(n).getUserData("bY");
                    ID = (String) this.main.destTilesNode.getChild(n).getUserData("ID");
                    String CastlingPiece = (String) this.main.destTilesNode.getChild(n).getUserData("CastlingPiece");

                    if ((destNodebX == destbX) && (destNodebY == destbY) && (!"".equals(ID))) {

                        if (TransmitMovePT1(this.main.sLastSelectedName, frombX, frombY, fromx, fromy, fromz, destbX, destbY, destx, desty, destz, sSelectedName, "MOVE", CastlingPiece)) {
                            return;
                        }

                        return;

                    }


                }

            }
        }
    }


    @Override
    public void ProcessDestinationSelected(final Geometry destObject) {
        // Process a possible move to this position
        Geometry sourceObject = (Geometry) this.main.getPieceNode().getChild(this.main.sLastSelectedName);


        // get current position
        int sourcebX = (Integer) sourceObject.getUserData("bX");
        int sourcebY = (Integer) sourceObject.getUserData("bY");
        float sourceX = (Float) sourceObject.getUserData("x");
        float sourceY = (Float) sourceObject.getUserData("y");
        float sourceZ = (Float) sourceObject.getUserData("z");

        // get requested move position
        int destbX = (Integer) destObject.getUserData("bX");
        int destbY = (Integer) destObject.getUserData("bY");
        float destX = (Float) destObject.getUserData("x");
        float destY = (Float) destObject.getUserData("y");
        float destZ = (Float) destObject.getUserData("z");
        int locX = 0;
        int locY = 0;
        // On each axis, a move spanning more than one square puts the jumped square one below the
        // larger coordinate, and a single step gives -1. Example: (3,6) to (5,4) gives locX 4 and
        // locY 5, so index 45.
        if (sourcebX > destbX) {
            if (sourcebX - destbX > 1) {
                locX = sourcebX - 1;
            } else {
                locX = -1;
            }
        } else {
            if (destbX - sourcebX > 1) {
                locX = destbX - 1;
            } else {
                locX = -1;
            }
        }
        if (sourcebY > destbY) {
            if (sourcebY - destbY > 1) {
                locY = sourcebY - 1;
            } else {
                locY = -1;
            }
        } else {
            if (destbY - sourcebY > 1) {
                locY = destbY - 1;
            } else {
                locY = -1;
            }
        }
        int iLoc = 0;
        String capture = "";
        // Only a two-square move sets sLastCapturePiece. A single step leaves it as it was, and
        // PerformMove clears it after a capture.
        if (locX > 0 && locY > 0) {
            iLoc = (locX * 10) + locY;
            this.main.sLastCapturePiece = this.main.boardArray[iLoc];
        }

        String pieceType = (String) destObject.getUserData("type");
        String ID = (String) destObject.getUserData("ID");

        // The destination height is forced to 0 before the move is handed on.
        destY = 0f;
        if (pieceType.equals("destination")) {
            if (ID.equals("empty") || ID.equals("")) {
                TransmitMovePT1(this.main.sLastSelectedName, sourcebX, sourcebY, sourceX, sourceY, sourceZ, destbX, destbY, destX, destY, destZ, this.main.sLastCapturePiece, "MOVE", "");
            }
        }
    }


    @Override
    public void DebugOutputBoardArrary() {

        for (int n = 0; n < this.main.pieceNode.getQuantity() - 1; n++) {
            final Geometry sp = (Geometry) this.main.pieceNode.getChild(n);
            int bX = (Integer) sp.getUserData("bX");
            int bY = (Integer) sp.getUserData("bY");
            float x = (Float) sp.getUserData("x");
            float y = (Float) sp.getUserData("y");
            float z = (Float) sp.getUserData("z");
            int sLoc1 = (bX * 10) + bY;
            if (!(this.main.boardArray[sLoc1].equals(" "))) {
            }
        }

        for (int n = 11; n <= 88; n++) {
            if ((this.main.boardArray[n].equals(" "))) {
                this.main.boardArray[n] = "         ";
            }
        }

        for (int n = 11; n <= 88; n++) {
            if ((this.main.boardArray[n].equals("         "))) {
                this.main.boardArray[n] = " ";
            }
        }
    }


    @Override
    public Boolean TransmitMovePT2() {

        int frombX = this.main.tmpsourcebX;
        int frombY = this.main.tmpsourcebY;
        float fromx = this.main.tmpsourceX;
        float fromy = this.main.tmpsourceY;
        float fromz = this.main.tmpsourceZ;

        int destbX = this.main.tmpdestbX;
        int destbY = this.main.tmpdestbY;
        float destx = this.main.tmpdestX;
        float desty = this.main.tmpdestY;
        float destz = this.main.tmpdestZ;

        String sName = this.main.sName;
        String sCapturePiece = this.main.sCapturePiece;
        String CommandType = this.main.CommandType;
        String CastlingPiece = this.main.CastlingPiece;


        // Board indexes and world positions of both ends travel as strings, together with the
        // capture name and CommandType. The last three fields are empty.
        MoveMessage movemsg = new MoveMessage(this.main.sMyGameID,
                this.main.sMyName,
                sName, String.valueOf(frombX), String.valueOf(frombY),
                String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz),
                String.valueOf(destbX), String.valueOf(destbY), sCapturePiece,
                String.valueOf(destx), String.valueOf(desty), String.valueOf(destz),
                CommandType, "", "", ""
        );
        movemsg.setReliable(true);
        this.main.getComms().sendMessageViaServer(movemsg);

        this.main.ResetDestNodes(false);
        return null;
    }


    /////////////// AI ///////////////////////////////////////////
    public CheckersGame checkersgame;


    @Override
    public void initialize(final AppStateManager stateManager, final Application app) {
        super.initialize(stateManager, app);


    }


    @Override
    public int RankMoveArray(String[] AIMoveArray, final int iNumberOfMoves) {
        String[] thisMoveArray = new String[999];
        int TopRank;
        TopRank = 0;
        for (int n = 0; n < iNumberOfMoves; n++) {
            thisMoveArray = AIMoveArray[n].split(":");
            // The capture name is recomputed from the from and to squares and written into index 9
            // when the entry is rebuilt.
            String sCapture = GetCapturedPieceName(Integer.parseInt(thisMoveArray[2]), Integer.parseInt(thisMoveArray[3]), Integer.parseInt(thisMoveArray[4]), Integer.parseInt(thisMoveArray[5]));
            if (!sCapture.equals("")) {
                thisMoveArray = ChangeRank(thisMoveArray,10);
            }
            // Passing the from square as both the position and the vacated square asks whether the
            // piece is threatened where it stands now, so moving it away scores higher.
            if (IsPieceVulberableInThisPosition( Integer.parseInt(thisMoveArray[2]),  Integer.parseInt(thisMoveArray[3]),Integer.parseInt(thisMoveArray[2]),  Integer.parseInt(thisMoveArray[3]))) {
                thisMoveArray = ChangeRank(thisMoveArray,7);
                if(DoesLossOfMyPieceResultInTatForTat(thisMoveArray)){
                    thisMoveArray = ChangeRank(thisMoveArray,6);
                }
            }
            // Example: an advancing single step that lands where it can be jumped, starting at 50,
            // goes 50-10+3 = 43.
            if (DoesNewPositionPutPieceAtRisk(thisMoveArray)) {
                thisMoveArray = ChangeRank(thisMoveArray,-10);
                if(DoesLossOfMyPieceResultInTatForTat(thisMoveArray)){
                    thisMoveArray = ChangeRank(thisMoveArray,7);
                }
            }

            if (IsNewMoveAdvancingSinglePiece(thisMoveArray)) {
                thisMoveArray = ChangeRank(thisMoveArray,3);
            }
            if (IsNewMoveRetreating(thisMoveArray)) {
                thisMoveArray = ChangeRank(thisMoveArray,-2);
            }


            // Index 9 is replaced by sCapture, and any field past index 10 is dropped.
            String sAIMove = thisMoveArray[0] + ":" + thisMoveArray[1] + ":" + thisMoveArray[2] + ":" + thisMoveArray[3] +  ":" +  thisMoveArray[4] +  ":" +  thisMoveArray[5] +  ":" +  thisMoveArray[6] +  ":" +  thisMoveArray[7] +  ":" +  thisMoveArray[8] +  ":" +  sCapture + ":" +  thisMoveArray[10];
            AIMoveArray[n] = sAIMove;
            // If every score is 0 or below, 0 is returned.
            if (Integer.parseInt(thisMoveArray[10]) > TopRank) TopRank = Integer.parseInt(thisMoveArray[10]);
        }
        return TopRank;
    }


    private String[] ChangeRank(String[] thisMoveArray, int Amount) {
        // Parses index 10 as an int, adds Amount and writes the result back into the same array,
        // which is also returned.
        int iRank = Integer.parseInt(thisMoveArray[10]);
        iRank = iRank + Amount;
        thisMoveArray[10] = String.valueOf(iRank);
        return thisMoveArray;
    }


    private String GetCapturedPieceName(int sourcebX, int sourcebY, int destbX, int destbY) {
        // Returns the name stored in boardArray on the jumped square of a two-square move, or ""
        // for a single step. It uses the same midpoint rule as ProcessDestinationSelected: (6,3)
        // to (4,5) reads index 54.
        int locX = 0;
        int locY = 0;
        if (sourcebX > destbX) {
            if (sourcebX - destbX > 1) {
                locX = sourcebX - 1;
            } else {
                locX = -1;
            }
        } else {
            if (destbX - sourcebX > 1) {
                locX = destbX - 1;
            } else {
                locX = -1;
            }
        }
        if (sourcebY > destbY) {
            if (sourcebY - destbY > 1) {
                locY = sourcebY - 1;
            } else {
                locY = -1;
            }
        } else {
            if (destbY - sourcebY > 1) {
                locY = destbY - 1;
            } else {
                locY = -1;
            }
        }
        int iLoc = 0;
        String capture = "";
        if (locX > 0 && locY > 0) {
            iLoc = (locX * 10) + locY;
            capture = this.main.boardArray[iLoc];
        }
        return capture;
    }


    private Boolean IsNewMoveAdvancingSinglePiece(String[] thisMoveArray){
        //0            1           2            3             4            5            6              7           8         9         10
        //iMove	+ ":" + sName	+ ":" + frombX     + ":" + frombY +  ":" +  destbX +  ":" +  destbY +  ":" +  destX +  ":" +  destY +  ":" +  destZ +  ":" +  sCapturePiece +  ":" +  sSortOrder
        if (!isKing(thisMoveArray)){
            int xDir = getXDir("NW");
            int yDir = getYDir("NW");

            int iSourcebX = Integer.parseInt(thisMoveArray[2]);
            int iSourcebY = Integer.parseInt(thisMoveArray[3]);
            int iDestbX = Integer.parseInt(thisMoveArray[4]);
            int iDestbY = Integer.parseInt(thisMoveArray[5]);

            if(((iSourcebX + xDir) == iDestbX) && ((iSourcebY + yDir) == iDestbY)){
                return true;
            }
            return false;
        }
        return false;
    }

    private Boolean isKing(String[] thisMoveArray){
        // Looks the piece up under pieceNode by the name at index 1. A name not found there makes
        // getUserData fail.
        String sPieceName = thisMoveArray[1];
        Geometry sp = (Geometry) this.main.pieceNode.getChild(sPieceName);

        return sp.getUserData("type").equals("DOUBLE");
    }


    private Boolean DoesNewPositionPutPieceAtRisk(String[] thisMoveArray){
        // Tests the landing square while treating the from square as empty, since the piece will
        // have left it.
        return IsPieceVulberableInThisPosition(Integer.parseInt(thisMoveArray[4]), Integer.parseInt(thisMoveArray[5]), Integer.parseInt(thisMoveArray[2]), Integer.parseInt(thisMoveArray[3]));
    }


    private Boolean IsNewMoveRetreating(String[] thisMoveArray){
        return false;
    }

    private Boolean DoesLossOfMyPieceResultInTatForTat(String[] thisMoveArray){
        return false;
    }


    private Boolean IsPieceVulberableInThisPosition(int ibX, int ibY, int iSourcebX, int iSourcebY){
        // A piece is at risk when an opponent on one diagonal could jump over it into an empty
        // square on the opposite side. Any opponent counts in the NW and NE neighbours, which lie
        // forward for sMyColour. The SW and SE neighbours count only when they hold a DOUBLE. The
        // first matching pattern returns true.
        if (NorthWestIsOpponent(ibX, ibY) && SouthEastIsEmpty(ibX, ibY, iSourcebX, iSourcebY)){
            return true;
        }else{
            if (NorthEastIsOpponent(ibX, ibY) && SouthWestIsEmpty(ibX, ibY, iSourcebX, iSourcebY)){
                return true;
           }else{
                if (SouthWestIsKingOpponent(ibX, ibY) && NorthEastIsEmpty(ibX, ibY, iSourcebX, iSourcebY)){
                    return true;
                }else{
                    if (SouthEastIsKingOpponent(ibX, ibY) && NorthWestIsEmpty(ibX, ibY, iSourcebX, iSourcebY)){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private int getYDir(String sDir) {
        // Row step for a compass name as seen by sMyColour: for W, NW and NE go to a lower bY and
        // SE and SW to a higher one. B flips every sign. An unknown name gives 0.
        int yDir = 0;
        if (this.main.sMyColour.equals("W")) {
            switch (sDir) {
                case "NW":
                    yDir = -1;
                    break;
                case "NE":
                    yDir = -1;
                    break;
                case "SE":
                    yDir = 1;
                    break;
                case "SW":
                    yDir = 1;
                    break;
            }
        } else {
            switch (sDir) {
                case "NW":
                    yDir = 1;
                    break;
                case "NE":
                    yDir = 1;
                    break;
                case "SE":
                    yDir = -1;
                    break;
                case "SW":
                    yDir = -1;
                    break;
            }
        }
        return yDir;
    }


    private int getXDir(String sDir) {
        // Column step: for W, NW and SW go to a lower bX and NE and SE to a higher one. B flips
        // every sign. An unknown name gives 0.
        int xDir = 0;
        if (this.main.sMyColour.equals("W")) {
            switch (sDir) {
                case "NW":
                    xDir = -1;
                    break;
                case "NE":
                    xDir = 1;
                    break;
                case "SE":
                    xDir = 1;
                    break;
                case "SW":
                    xDir = -1;
                    break;
            }
        } else {
            switch (sDir) {
                case "NW":
                    xDir = 1;
                    break;
                case "NE":
                    xDir = -1;
                    break;
                case "SE":
                    xDir = -1;
                    break;
                case "SW":
                    xDir = 1;
                    break;
            }
        }
        return xDir;
    }


    /**
     * True when the SE neighbour is on the board and is either the square the piece is moving from
     * or a " " square in boardArray. False at the right or bottom edge as oriented for sMyColour.
     */
    private Boolean SouthEastIsEmpty(int bX, int bY, int iSourceX, int iSourceY) {
        int iXRightEdge = getXRightEdge();
        int iYBottomEdge = getYBottomEdge();
        int xDir = getXDir("SE");
        int yDir = getYDir("SE");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        // The edge getters mirror the direction signs, so for W the SE neighbour of (8,y) is never
        // read.
        if (!(bX == iXRightEdge) && !(bY == iYBottomEdge)) {
            int newbX = bX + (xDir);
            int newbY = bY + (yDir);
            // The vacated source square counts as empty because the moving piece will no longer be
            // there.
            if (newbX == iSourceX && newbY == iSourceY){
                return true;
            }
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            if (this.main.boardArray[Loc].equals(" ")) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Same test for the NE neighbour, bounded by the right and top edges.
     */
    private Boolean NorthEastIsEmpty(int bX, int bY, int iSourceX, int iSourceY) {
        int iXRightEdge = getXRightEdge();
        int iYTopEdge = getYTopEdge();
        int xDir = getXDir("NE");
        int yDir = getYDir("NE");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        if (!(bX == iXRightEdge) && !(bY == iYTopEdge)) {
            int newbX = bX + (xDir);
            int newbY = bY + (yDir);
            if (newbX == iSourceX && newbY == iSourceY){
                return true;
            }
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            if (this.main.boardArray[Loc].equals(" ")) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Same test for the SW neighbour, bounded by the left and bottom edges.
     */
    private Boolean SouthWestIsEmpty(int bX, int bY, int iSourceX, int iSourceY) {
        int iXLeftEdge = getXLeftEdge();
        int iYBottomEdge = getYBottomEdge();
        int xDir = getXDir("SW");
        int yDir = getYDir("SW");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        if (!(bX == iXLeftEdge) && !(bY == iYBottomEdge)) {
            int newbX = bX + (xDir);
            int newbY = bY + (yDir);
            if (newbX == iSourceX && newbY == iSourceY){
                return true;
            }
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            if (this.main.boardArray[Loc].equals(" ")) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }


    /**
     * Same test for the NW neighbour, bounded by the left and top edges.
     */
    private Boolean NorthWestIsEmpty(int bX, int bY, int iSourceX, int iSourceY) {
        int iXLeftEdge = getXLeftEdge();
        int iYTopEdge = getYTopEdge();
        int xDir = getXDir("NW");
        int yDir = getYDir("NW");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        if (!(bX == iXLeftEdge) && !(bY == iYTopEdge)) {
            int newbX = bX + (xDir);
            int newbY = bY + (yDir);
            if (newbX == iSourceX && newbY == iSourceY){
                return true;
            }
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            if (this.main.boardArray[Loc].equals(" ")) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }


    /**
     * True when the SE neighbour is on the board and holds a DOUBLE of the colour opposite
     * cMyColour. The colour comes from index 2 of the name in boardArray, and the type from the
     * geometry found by that name under pieceNode.
     */
    private Boolean SouthEastIsKingOpponent(int bX, int bY){
        int iXRightEdge = getXRightEdge();
        int iYBottomEdge = getYBottomEdge();
        int xDir = getXDir("SE");
        int yDir = getYDir("SE");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        if (!(bX == iXRightEdge) && !(bY == iYBottomEdge)) {
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            String square=this.main.boardArray[Loc];
            if (square.equals(" ")){
                return false;
            }
            // The lookup happens only after the blank check, so an empty square never reaches
            // getUserData.
            final Geometry sp1 = (Geometry) this.main.pieceNode.getChild(square);
            if (this.main.boardArray[Loc].charAt(2) == cOppColour && sp1.getUserData("type").equals("DOUBLE")) {
                return true;
            }
        }else{
            return false;
        }
        return false;
    }


    /**
     * True when the NE neighbour is on the board and the letter at index 2 of its name is the
     * opposite of cMyColour; any piece type counts.
     */
    private Boolean NorthEastIsOpponent(int bX, int bY){
        int iXRightEdge = getXRightEdge();
        int iYTopEdge = getYTopEdge();
        int xDir = getXDir("NE");
        int yDir = getYDir("NE");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        if (!(bX == iXRightEdge) && !(bY == iYTopEdge)) {
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            String square=this.main.boardArray[Loc];
            if (square.equals(" ")){
                return false;
            }
            if (this.main.boardArray[Loc].charAt(2) == cOppColour){
                return true;
            }
        }else{
            return false;
        }
        return false;
    }


    /**
     * Same as SouthEastIsKingOpponent for the SW neighbour, bounded by the left and bottom edges.
     */
    private Boolean SouthWestIsKingOpponent(int bX, int bY){
        int iXLeftEdge = getXLeftEdge();
        int iYBottomEdge = getYBottomEdge();
        int xDir = getXDir("SW");
        int yDir = getYDir("SW");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        if (!(bX == iXLeftEdge) && !(bY == iYBottomEdge)) {
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            String square=this.main.boardArray[Loc];
            if (square.equals(" ")){
                return false;
            }
            final Geometry sp1 = (Geometry) this.main.pieceNode.getChild(square);
            if (this.main.boardArray[Loc].charAt(2) == cOppColour && sp1.getUserData("type").equals("DOUBLE")) {
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * Same as NorthEastIsOpponent for the NW neighbour, bounded by the left and top edges.
     */
    private Boolean NorthWestIsOpponent(int bX, int bY){
        int iXLeftEdge = getXLeftEdge();
        int iYTopEdge = getYTopEdge();
        int xDir = getXDir("NW");
        int yDir = getYDir("NW");
        int Loc;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W') {
            cOppColour = 'B';
        }
        if (!(bX == iXLeftEdge) && !(bY == iYTopEdge)) {
            Loc = ((bX + (xDir)) * 10) + (bY + yDir);
            String square=this.main.boardArray[Loc];
            if (square.equals(" ")){
                return false;
            }
            if (this.main.boardArray[Loc].charAt(2) == cOppColour){
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * The four edge getters give the limit reached by stepping in the matching direction. For W,
     * right and bottom are 8 and left and top are 1; for B they are reversed.
     */
    private int getXRightEdge() {
        if (this.main.sMyColour.equals("W")) {
            return 8;
        }
        return 1;
    }

    private int getXLeftEdge() {
        if (this.main.sMyColour.equals("W")) {
            return 1;
        }
        return 8;
    }

    private int getYBottomEdge() {
        if (this.main.sMyColour.equals("W")) {
            return 8;
        }
        return 1;
    }

    private int getYTopEdge() {
        if (this.main.sMyColour.equals("W")) {
            return 1;
        }
        return 8;
    }

    /**
     * This overload returns true without reading its arguments. The private overload with the two
     * flag parameters does the actual scan.
     */
    @Override
    public Boolean CalculatePossibleMoves(Boolean bIncludeMine, String sourceName, String pieceType, int sourcebX, int sourcebY, float sourceX, float sourceY, float sourceZ, String pieceColour, char cColour) {

        return true;
    }

    /**
     * getXCoord and getYCoord undo getSerPos: 34 gives x = 34%8+1 = 3 and y = 34/8+1 = 5.
     */
    private int getXCoord(int iPos) {
        return iPos %8 + 1;
    }

    private int getYCoord(int iPos) {
        return (iPos / 8 )+ 1;
    }


    // Methods
    // =======================================================================
    @Override
    public void MakeBestMove(String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra) {

        // Any sExtra other than MOVE marks the opponent's last move as part of a double jump.
        // BuildCurrentState then records that move's destination as the double-jump position.
        Boolean bDoubleJump = false;
        if (!sExtra.equals("MOVE")) {
            bDoubleJump = true;
        }
        CheckersBoardState newState = null;
        // The engine is not asked once checkersgame reports the game over. A null state ends the
        // turn here without sending anything.
        if (!checkersgame.isGameOver()) {
            newState = aiMove(sLastFrombX, sLastFrombY, sLastTobX, sLastTobY, bDoubleJump);
        }
        if (newState == null) {
            return;
        }
        this.main.resetAIMoveArray();

        int lCount = 0;
        String sCapture = "";
        String sFinalMoveSourceIndex = "";

        // Engine positions run 0–63 and are turned back into 1–8 board coordinates for matching
        // against pieces and tiles.
        int iFinalMoveSourcebX = getXCoord(newState.getFromPos());
        int iFinalMoveSourcebY = getYCoord(newState.getFromPos());
        int iFinalMoveDestbX = getXCoord(newState.getToPos());
        int iFinalMoveDestbY = getYCoord(newState.getToPos());
        float fFinalMoveDestX = 0.0f, fFinalMoveDestY = 0.0f, fFinalMoveDestZ = 0.0f, fFinalMoveSourceX = 0f, fFinalMoveSourceY = 0f, fFinalMoveSourceZ = 0f;

        //First, obtain info about all possible moves
        for (int n = 0; n < this.main.pieceNode.getQuantity(); n++) {
            // For each piece on the engine's source square, ProcessPieceSelected lays out its halo
            // tiles, and the tile on the engine's destination square supplies the world
            // coordinates. The entry always goes into AIMoveArray[0] because lCount is never
            // advanced. The tiles are cleared after every piece.
            final Geometry sp = (Geometry) this.main.pieceNode.getChild(n);
            final Geometry geo = sp;
            String sourceName = sp.getName();
            String type = (String) sp.getUserData("type");
            String GameID = (String) sp.getUserData("GameID");
            int sourcebX = (Integer) sp.getUserData("bX");
            int sourcebY = (Integer) sp.getUserData("bY");
            if (sourcebX == iFinalMoveSourcebX && sourcebY == iFinalMoveSourcebY) {//once source found, get it's moves
                float x1 = (Float) sp.getUserData("x");
                float y1 = (Float) sp.getUserData("y");
                float z1 = (Float) sp.getUserData("z");
                String col = (String) sp.getUserData("colour");
                this.main.logic.ProcessPieceSelected(sourceName, geo);
                for (int d = 0; d < this.main.destTilesNode.getQuantity(); d++) {
                    final Geometry dest1 = (Geometry) this.main.destTilesNode.getChild(d);
                    int posbX = (Integer) dest1.getUserData("bX");
                    int posbY = (Integer) dest1.getUserData("bY");

                    if (posbX == iFinalMoveDestbX && posbY == iFinalMoveDestbY) {
                        float posX = (Float) dest1.getUserData("x");
                        float posY = (Float) dest1.getUserData("y");
                        float posZ = (Float) dest1.getUserData("z");
                        // Entry layout: piece index, name, from bX, from bY, to bX, to bY, world
                        // x, y and z, then "50".
                        String AIMove = String.valueOf(n) + ":" + sourceName + ":" + String.valueOf(sourcebX) + ":" + String.valueOf(sourcebY) + ":" + String.valueOf(posbX) + ":" + String.valueOf(posbY) + ":" + String.valueOf(posX) + ":" + String.valueOf(posY) + ":" + String.valueOf(posZ) + ":" + "50";
                        this.main.AIMoveArray[lCount] = AIMove;
                        break;
                    }
                }
            }
            this.main.ResetDestNodes(false);
        }

        String[] selectedMoveArray = new String[999];
        String sSelectedMoveString = "";
        // Only entry 0 is read: index 1 gives the piece name, and indexes 6–8 give the world
        // destination.
        selectedMoveArray = this.main.AIMoveArray[0].split(":");
        sSelectedMoveString = this.main.AIMoveArray[0];


        // The engine's result decides whether the move is sent as DOUBLEJUMP or MOVE, replacing
        // the flag derived from sExtra.
        if (newState.getDoubleJump() != -1){
            bDoubleJump = true;
        }else{
            bDoubleJump = false;
        }


        int iMiddleX = -1;
        int iMiddleY = -1;
        // Same midpoint rule as GetCapturedPieceName: (6,3) to (4,5) gives the middle square
        // (5,4), index 54, whose occupant becomes the capture name. A single step leaves sCapture
        // empty.
        if (Math.abs(iFinalMoveSourcebX - iFinalMoveDestbX) > 1) {
            if (iFinalMoveSourcebX > iFinalMoveDestbX) {
                iMiddleX = iFinalMoveSourcebX - 1;
            } else {
                iMiddleX = iFinalMoveDestbX - 1;
            }
        }
        if (Math.abs(iFinalMoveSourcebY - iFinalMoveDestbY) > 1) {
            if (iFinalMoveSourcebY > iFinalMoveDestbY) {
                iMiddleY = iFinalMoveSourcebY - 1;
            } else {
                iMiddleY = iFinalMoveDestbY - 1;
            }
        }
        if (iMiddleX > -1 && iMiddleY > -1) {
            final int ele = (iMiddleX * 10) + iMiddleY;
            sCapture = this.main.boardArray[ele];
        }

        sFinalMoveSourceIndex = selectedMoveArray[1];

        fFinalMoveDestX = Float.parseFloat(selectedMoveArray[6]);
        fFinalMoveDestY = Float.parseFloat(selectedMoveArray[7]);
        fFinalMoveDestZ = Float.parseFloat(selectedMoveArray[8]);
        String pieceType = String.valueOf(sFinalMoveSourceIndex.charAt(2));

        // get the move object for it
        final Geometry sp = (Geometry) this.main.pieceNode.getChild(sFinalMoveSourceIndex);
        final Geometry geo = sp;
        fFinalMoveSourceX = (Float) sp.getUserData("x");
        fFinalMoveSourceY = (Float) sp.getUserData("y");
        fFinalMoveSourceZ = (Float) sp.getUserData("z");
        // bConfirmMove is held false while the message is built and sent, and restored at the end.
        Boolean bSave = this.main.bConfirmMove;
        this.main.bConfirmMove = false;

        String sSourceName = sp.getName(); //place holder for where we are moving from


        final Geometry destObject = (Geometry) this.main.destTilesNode.getChild(iFinalMoveDestbX + iFinalMoveDestbY); // get requested move position

        String sDouble = "MOVE";

        if (bDoubleJump){
            sDouble = "DOUBLEJUMP";
        }
        else
            sDouble = "MOVE";


        // The AI's move goes out the same way as a human move, with the source coordinates read
        // from the piece's user data.
        final MoveMessage movemsg = new MoveMessage(this.main.sMyGameID, this.main.sMyName, sSourceName, String.valueOf(iFinalMoveSourcebX), String.valueOf(iFinalMoveSourcebY), String.valueOf(fFinalMoveSourceX), String.valueOf(fFinalMoveSourceY), String.valueOf(fFinalMoveSourceZ), String.valueOf(iFinalMoveDestbX), String.valueOf(iFinalMoveDestbY), sCapture, String.valueOf(fFinalMoveDestX), String.valueOf(fFinalMoveDestY), String.valueOf(fFinalMoveDestZ), sDouble, "", "", "");
        movemsg.setReliable(true);
        this.main.getComms().sendMessageViaServer(movemsg);

        // Clearing these flags on Main ends the AI turn.
        this.main.bAIMoveInProgress = false;
        this.main.bGlobalModal = false;
        this.main.bConfirmMove = bSave;
    }


    @Override
    public void CheckIfGameOver(final String w) {
    }


    @Override
    public void ProcessAIMoveFromServer(String move) {
    }


    @Override
    public void RequestAIMoveFromServer() {
    }
    /////////////// /AI //////////////////////////////////////////

    private int getSerPos(String sX, String sY){
        // Converts 1-based column and row strings to the engine's 0–63 row-major index: ("3","5")
        // gives 2+8*4 = 34.
        int iPos = 0;
        iPos = (Integer.parseInt(sX) -1) + (8 * (Integer.parseInt(sY)-1));
        return iPos;
    }

    /**
     * Builds an engine board from boardArray. It sets the last move's from and to squares, the AI
     * to move, a double-jump position when requested, and one CheckersPiece for each occupied
     * index from 11 to 88.
     */
    private CheckersBoardState BuildCurrentState(String sFromX, String sFromY, String sToX, String sToY, Boolean bDoubleJump){
        CheckersBoardState boardState = new CheckersBoardState();
        String sInSquare;
        boardState.setFromPos(getSerPos(sFromX, sFromY));
        boardState.setToPos(getSerPos(sToX, sToY));
        boardState.setTurn(CheckersPlayer.AI);
        int aiCount = 0;
        int humanCount = 0;
        int iDoubleJumpPos = -1;
        if (bDoubleJump){
            iDoubleJumpPos = boardState.getToPos();
        }
        boardState.setDoubleJumpPos(iDoubleJumpPos);

        // The two digits of each index are its column and row, so 35 becomes ("3","5") and engine
        // position 34. The loop needs every index in 11–88 that is not a square to hold " ".
        for (int n = 11; n <= 88; n++) {
            sInSquare = this.main.boardArray[n];
            if (sInSquare.equals(" ")){

            }else{
                String sElement = String.valueOf(n);
                String sX = sElement.substring(0,1);
                String sY = sElement.substring(1, 2);
                Boolean bIsKing = false;
                // A piece whose geometry type is DOUBLE becomes a king.
                final Geometry sp = (Geometry) this.main.pieceNode.getChild(sInSquare);
                if (sp.getUserData("type").equals("DOUBLE")){
                    bIsKing = true;
                }
                // Pieces start as AI and are switched to HUMAN when their name has W at index 2. W
                // pieces count for HUMAN and B pieces for AI.
                CheckersPiece thisPiece = new CheckersPiece(CheckersPlayer.AI, bIsKing);
                boardState.setPiece(getSerPos(sX, sY), thisPiece);
                if(sInSquare.substring(2,3).equals("W")){
                    humanCount++;
                    thisPiece.setPlayer(CheckersPlayer.HUMAN);
                }
                if(sInSquare.substring(2,3).equals("B")){
                    aiCount++;
                }
            }
        }
        boardState.pieceCount = new HashMap<>();
        boardState.pieceCount.put(CheckersPlayer.AI, aiCount);
        boardState.pieceCount.put(CheckersPlayer.HUMAN,humanCount);

        // King counts are set to 0 for both sides, however many DOUBLE pieces were found.
        boardState.kingCount = new HashMap<>();
        boardState.kingCount.put(CheckersPlayer.AI,0);
        boardState.kingCount.put(CheckersPlayer.HUMAN,0);

        return boardState;
    }


    private CheckersBoardState aiMove(final String sFromX, final String sFromY, final String sToX, final String sToY, Boolean bDoubleJump) {
        // Builds the current board, asks checkersgame for its reply and returns the resulting
        // state. The caller reads getDoubleJump from that state itself.
        CheckersBoardState currentState = BuildCurrentState( sFromX,  sFromY,  sToX,  sToY, bDoubleJump);
        CheckersBoardState newState = checkersgame.aiMove(currentState);
        if (newState.getDoubleJump() != -1){
            bDoubleJump = true;
        }else{
            bDoubleJump = false;
        }
        return newState;
    }

    @Override
    public void PopulateAIBoardFromBoardArray() {

    }


    /**
     * Colour pair whose getOpposite maps WHITE to BLACK and BLACK to WHITE.
     */
    public enum CheckersColour {
        WHITE, BLACK;

        public CheckersColour getOpposite() {
            CheckersColour result = null;
            if (this == WHITE) result = CheckersColour.BLACK;
            else if (this == BLACK) result = CheckersColour.WHITE;
            if (result == null) throw new RuntimeException("Null piece has no opposite");
            return result;
        }
    }


}// /Class
