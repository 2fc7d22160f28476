/*
 * Plays Othello on the shared game object: main.boardArray, indexed by bX*10+bY, holds " " for an
 * empty square or the name of the disc on it, and the third character of that name is the disc's
 * colour. Selecting one of your own discs walks eight directions across runs of opponent discs to
 * empty squares and marks those squares with destination halos. Choosing a square places a trial
 * disc and flips the bracketed discs, flags them trialnew or trialflip, stores the move in main
 * and shows a confirm popup. TransmitMovePT2 sends the stored move, RevertPhysicalPiece undoes the
 * flagged changes, and PerformMove applies a move, clears the flags, updates the scores and checks
 * for the end of the game. The computer player gathers candidates through the same selection path,
 * scores them and sends a random move with the top score.
 */
package com.cyvonor.ClientStates;

import com.cyvonor.ChatterGames.Main;
import com.cyvonor.Messages.MoveMessage;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

import java.util.Random;

import tonegod.gui.core.Screen;

/**
 * MakeBestMove calls back through main.logic rather than this, so those calls reach whichever
 * LogicInterface object main holds at the time.
 */
public class OthelloState extends AbstractAppState implements LogicInterface {

    /**
     * Shared game object: this state reads and writes its board array, scene nodes, flags and
     * stored move fields, and keeps no board state of its own.
     */
    private final Main main;
    private final Screen screen;
    private final Vector3f jumpForce = new Vector3f(3000, 300, 0);
    

    /**
     * Only stores the references; no scene work happens until the other methods are called.
     */
    public OthelloState(Main main, final Screen screen) {
        this.main = main;
        this.screen = screen;
    }

    

    /**
     * Counts the children of pieceNode whose colour user data equals Colour exactly, such as "W"
     * or "B". Every child must carry colour data, because equals is called on it. An empty node
     * gives 0.
     */
    private int CountPieces(String Colour) {
        int C = 0;
        for (int n = 0; n < main.pieceNode.getQuantity(); n++) {
            if (main.pieceNode.getChild(n).getUserData("colour").equals(Colour)) {
                C++;
            }
        }
        return C;
    }

    /**
     * Sends a reliable move message with exactly the coordinates it is given, each turned into a
     * string. In MoveMessage's argument order the capture name comes between the destination board
     * square and the destination world coordinates, and TransmitMovePT2 and MakeBestMove use the
     * same order. It always returns true.
     */
    public Boolean SendAUX(String sName, int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType) {

        //Send Move 
        MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName, sName, String.valueOf(frombX), String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz), String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, "", "", "");
        movemsg.setReliable(true);
        main.getComms().sendMessageViaServer(movemsg);
        return true;
    }

    /**
     * First half of a confirmed move. It puts the trial disc and its flips on the board right
     * away, then parks every argument in main and asks the player to confirm. Nothing is sent from
     * here.
     */
    public Boolean TransmitMovePT1(String sName, int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType, String CastlingPiece) {

        //Execute Trial Move and then Confirm popup 
        TrialLogicalMove(sName, sCapturePiece, frombX, frombY, destbX, destbY, destx, desty, destz);

        // sName is replaced by the name of the newly placed disc, so the stored move and the later
        // message refer to that disc, not to the piece that was clicked.
        sName = TrialPhysicalMove2(sName, sCapturePiece, frombX, frombY, destbX, destbY, destx, desty, destz);

        //store variables in main while user decides whether to confirm move
        main.tmpSourceName = sName;
        main.tmpsourcebX = frombX;
        main.tmpsourcebY = frombY;
        main.tmpsourceX = fromx;
        main.tmpsourceY = fromy;
        main.tmpsourceZ = fromz;
        main.tmpdestbX = destbX;
        main.tmpdestbY = destbY;
        main.tmpdestX = destx;
        main.tmpdestY = desty;
        main.tmpdestZ = destz;
        // TransmitMovePT2 reads main.sName, sCapturePiece, CommandType and CastlingPiece back
        // together with the tmp coordinates, so these assignments and that method must stay paired
        // field for field.
        main.sName = sName;
        main.sCapturePiece = sCapturePiece;
        main.CommandType = CommandType;
        main.CastlingPiece = CastlingPiece;
        main.bIsBouncing = true;
        // The popup opens only after every field is stored and bIsBouncing is raised. By then the
        // board already shows the trial disc and flips.
        main.showPopupConfirm();

        return true;
    }

    public void TrialLogicalMove(String sSourceName, String sDestName, int sourcebX, int sourcebY, int destbX, int destbY, float destx, float desty, float destz) {

    }

    /**
     * Places a trial disc of the source piece's colour on the destination square and flips what it
     * brackets in all eight directions, then returns the disc's name. sSourceName must name a
     * child of pieceNode, because its type and colour are read from it.
     */
    public String TrialPhysicalMove2(String sSourceName, String sDestName, int sourcebX, int sourcebY, int destbX, int destbY, float destx, float desty, float destz) {

        String newName = "";

        Geometry fr = (Geometry) main.pieceNode.getChild(sSourceName);
        String type = (String) fr.getUserData("type");

        //Create new Sphere with Source Name, and send to newpieceNode
        if (type.equals("DISC")) {
            desty = 0f;
        } else {
            desty = 0f;
        }

        // Both branches above set desty to 0, so the new disc sits at height 0 whatever height the
        // caller passed, and the flips below also receive 0.
        float x = destx;
        float y = desty;
        float z = destz;
        String col = fr.getUserData("colour");
        // For example, colour "W" placed at square (3,4) gives "XXW34". The name records both
        // colour and square, and TrialPieceFlip and RevertPhysicalPiece rebuild names in the same
        // form.
        newName = "XX" + col + String.valueOf(destbX) + String.valueOf(destbY); //need unique names here

        // The disc has to be in pieceNode before the lookup on the next line can find it and flag
        // it.
        main.CreatePiece(newName, x, y, z, -15f, 0f, destbX, destbY, col, "DISC", false, 15, 15, 2, 2, 0f);

        Geometry sp = (Geometry) main.pieceNode.getChild(newName);
        // trialnew marks the disc as tentative: RevertPhysicalPiece removes discs carrying it, and
        // ConfirmTrialMoves clears it to keep them.
        sp.setUserData("trialnew", true);

        // Each call handles one straight line out of the square with bCountOnly false, so discs
        // are really recoloured. Lines never overlap, so every bracketed disc is flipped once.
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "WEST", false);
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "EAST", false);
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "NORTH", false);
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "SOUTH", false);
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "SOUTHEAST", false);
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "SOUTHWEST", false);
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "NORTHEAST", false);
        TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(0), "NORTHWEST", false);

        return newName;
    }

    /**
     * Works out the flips along one line in two passes. The first pass only checks that a run of
     * one or more opponent discs is closed by a disc of flipColour. The second pass walks the same
     * run again, counting it and, unless bCountOnly is set, recolouring it. It returns the number
     * of discs in the run, or 0 when the line does not qualify.
     */
    private int TrialPieceFlip(int destbX, int destbY, float destX, float destY, float destZ, char flipColour, String sDirection, Boolean bCountOnly) {

        int xDir = 0;
        int yDir = 0;

        int iFlipCount = 0;

        //walk along a straight line from the destination and flip the opponent pieces enclosed by an own piece
        int destbXNew = destbX;
        int destbYNew = destbY;

        // The eight labels cover all eight unit steps. Callers always pass all eight labels, so
        // every neighbouring line is checked whatever each label is called.
        switch (sDirection) {
            case "WEST":
                xDir = 0;
                yDir = -1;
                break;
            case "EAST":
                xDir = 0;
                yDir = 1;
                break;
            case "NORTH":
                xDir = 1;
                yDir = 0;
                break;
            case "SOUTH":
                xDir = -1;
                yDir = 0;
                break;
            case "SOUTHWEST":
                xDir = -1;
                yDir = -1;
                break;
            case "SOUTHEAST":
                xDir = -1;
                yDir = 1;
                break;
            case "NORTHWEST":
                xDir = 1;
                yDir = -1;
                break;
            case "NORTHEAST":
                xDir = 1;
                yDir = 1;
                break;
        }

        Boolean bValid = false;
        Boolean bFirst = true;
        //check the line can be flipped
        while (true) {
            // The walk starts one square away, so the destination cell itself is never read and a
            // trial disc already standing there does not affect the scan.
            destbXNew += xDir;
            destbYNew += yDir;

            //checks if off board   
            if (destbXNew < 1 || destbXNew > 8 || destbYNew < 1 || destbYNew > 8) {
                break;
            }

            // Board square to array index, for example (3,4) gives 34. bX and bY are each checked
            // to lie in 1 to 8 just before, so the index ranges from 11 to 88.
            int Loc = (destbXNew * 10) + destbYNew;

            //empty square
            if (main.boardArray[Loc].equals(" ")) {
                break;
            }

            //own piece directly adjacent
            if (bFirst && main.boardArray[Loc].charAt(2) == flipColour) {
                // An own disc right next to the square encloses nothing, so this line flips
                // nothing.
                break;
            }

            //friendly piece if not first piece
            if (!bFirst && main.boardArray[Loc].charAt(2) == flipColour) {
                // Reached only after at least one opponent disc has been passed, which makes the
                // run flippable.
                bValid = true;
                break;
            }
            // Any occupied cell whose colour character is not flipColour counts as an opponent
            // disc. Example: placing W at (3,4) with step (1,0), where (4,4) is "XXB44" and (5,4)
            // is "XXW54", passes (4,4) and sets bValid at (5,4).
            bFirst = false;
        }

        //execute logical and physical flip
        destbXNew = destbX;
        // The second pass starts again from the destination and runs only when bValid is set. It
        // meets the same cells as the first pass, so it stops at the same closing disc and never
        // reaches the off-board or empty exits.
        destbYNew = destbY;
        while (bValid) {
            destbXNew += xDir;
            destbYNew += yDir;

            //Is it off board?
            if (destbXNew < 1 || destbXNew > 8 || destbYNew < 1 || destbYNew > 8) {
                break;
            }

            int Loc = (destbXNew * 10) + destbYNew;

            if (main.boardArray[Loc].equals(" ")) {
                break;
            }

            //own piece ends the line
            if (main.boardArray[Loc].charAt(2) == flipColour) {
                break;
            }

            //Physical Flip Here!!!
            iFlipCount++;

            // With bCountOnly set, as CountPiecesTaken uses it, only the count grows and the scene
            // and array stay unchanged, so the computer player can score moves without touching
            // the board.
            if (!bCountOnly) {
                // If no child has the name stored in the cell, that cell is counted but nothing is
                // changed.
                Geometry sp = (Geometry) main.pieceNode.getChild(main.boardArray[Loc]);
                if (sp != null) {
                    sp.setMaterial(main.getCurrentMaterial(String.valueOf(flipColour), "Othello"));
                    // The name is rebuilt for the new colour. The board scans read the colour from
                    // the name's third character, so name and colour user data have to change
                    // together.
                    sp.setName("XX" + String.valueOf(flipColour) + (String.valueOf(destbXNew)) + (String.valueOf(destbYNew)));
                    sp.setUserData("colour", String.valueOf(flipColour));
                    // trialflip lets RevertPhysicalPiece swap the colour back if the move is
                    // declined, or ConfirmTrialMoves keep it.
                    sp.setUserData("trialflip", true);
                    // The array cell takes the new name, so later scans and the score count see
                    // the flipped colour.
                    main.boardArray[Loc] = sp.getName();

                    if (main.bIsAnimationsOn) {
                        // This runs after setName because AnimateFlip registers the actor by the
                        // disc's current name.
                        AnimateFlip(sp);
                        main.startFlipState();
                    }
                }
            }
        }
        DebugFlippedAndNewPieces();
        // In the W example above the run is just (4,4), so 1 is returned.
        return iFlipCount;
    }

    /**
     * Registers a flip animation with fixed values: height 4, duration 1.5 and a distance equal to
     * the height. The disc's x and z are read, but only its name is passed on.
     */
    private void AnimateFlip(Geometry sp) {

        float iselectedDropDuration = 0;
        iselectedDropDuration = 1.5f;

        float iselectedHeight = 4f;

        float x = sp.getLocalTranslation().x;
        float z = sp.getLocalTranslation().z;
        float yDropFrom = iselectedHeight;
        float fDropDuration = iselectedDropDuration;

        float fDistance = yDropFrom;

        main.AddActorToFlipState2(sp.getName(), 0, yDropFrom, fDropDuration, fDistance, 0);

    }

    /**
     * Reports what stops a line along the board edge for GetEdgeStatus: "NONE" at the board edge,
     * "EMPTY" at an empty cell, or "OPPONENT" at a disc of opponentColour. Discs of any other
     * colour are passed over. Here NORTH and SOUTH step bY and EAST and WEST step bX, and
     * GetEdgeStatus relies on this mapping.
     */
    private String ScanAdjacent(int destbX, int destbY, char opponentColour, String sDirection) {

        int xDir = 0;
        int yDir = 0;

        int destbXNew = destbX;
        int destbYNew = destbY;

        switch (sDirection) {
            case "NORTH":
                xDir = 0;
                yDir = -1;
                break;
            case "SOUTH":
                xDir = 0;
                yDir = 1;
                break;
            case "EAST":
                xDir = 1;
                yDir = 0;
                break;
            case "WEST":
                xDir = -1;
                yDir = 0;
                break;
            case "NORTHWEST":
                xDir = -1;
                yDir = -1;
                break;
            case "SOUTHWEST":
                xDir = -1;
                yDir = 1;
                break;
            case "NORTHEAST":
                xDir = 1;
                yDir = -1;
                break;
            case "SOUTHEAST":
                xDir = 1;
                yDir = 1;
                break;
        }

        Boolean bValid = false;
        Boolean bFirst = true;

        // Example: from (1,4) with opponent 'B' and step NORTH, if (1,3) holds W and (1,2) holds
        // B, the W disc is passed and "OPPONENT" is returned.
        while (true) {
            destbXNew += xDir;
            destbYNew += yDir;

            if (destbXNew < 1 || destbXNew > 8 || destbYNew < 1 || destbYNew > 8) {
                return "NONE";
            }

            int Loc = (destbXNew * 10) + destbYNew;

            if (main.boardArray[Loc].equals(" ")) {
                return "EMPTY";
            }

            if (main.boardArray[Loc].charAt(2) == opponentColour) {
                return "OPPONENT";
            }
        }

    }

    /**
     * Only reads the trialnew and trialflip flags. The Boolean casts unbox them, so every piece
     * must carry both flags as Boolean values, as every caller of this method assumes.
     */
    private void DebugFlippedAndNewPieces() {

        for (int n = main.pieceNode.getQuantity() - 1; n >= 0; n--) {
            Geometry fr = (Geometry) main.pieceNode.getChild(n);

            if ((Boolean) fr.getUserData("trialnew")) {
            } else if ((Boolean) fr.getUserData("trialflip")) {
            }
        }
    }

    /**
     * Looks for a legal landing square from an existing disc of flipColour: it crosses a run of
     * other-coloured discs and succeeds at the first empty square after it. It marks that square
     * with a halo and returns true. Every other outcome returns false.
     */
    private Boolean CheckMoves(int destbX, int destbY, float destX, float destY, float destZ, char flipColour, String sDirection) {

        int xDir = 0;
        int yDir = 0;

        // World offsets per board step: each square moves 2 units in world x or z, and x falls as
        // bX rises while z falls as bY rises. For example, two steps EAST change x by -4 and leave
        // z unchanged.
        int xxDir = 0;
        int zzDir = 0;

        int destbXNew = destbX;
        int destbYNew = destbY;
        float destXNew = destX;
        float destYNew = destY;
        float destZNew = destZ;

        Material mat = null;

        switch (sDirection) {
            case "NORTH":
                xDir = 0;
                yDir = -1;
                xxDir = 0;
                zzDir = 2;
                break;
            case "SOUTH":
                xDir = 0;
                yDir = 1;
                xxDir = 0;
                zzDir = -2;
                break;
            case "EAST":
                xDir = 1;
                yDir = 0;
                xxDir = -2;
                zzDir = 0;
                break;
            case "WEST":
                xDir = -1;
                yDir = 0;
                xxDir = 2;
                zzDir = 0;
                break;
            case "NORTHWEST":
                xDir = -1;
                yDir = -1;
                xxDir = 2;
                zzDir = 2;
                break;
            case "SOUTHWEST":
                xDir = -1;
                yDir = 1;
                xxDir = 2;
                zzDir = -2;
                break;
            case "NORTHEAST":
                xDir = 1;
                yDir = -1;
                xxDir = -2;
                zzDir = 2;
                break;
            case "SOUTHEAST":
                xDir = 1;
                yDir = 1;
                xxDir = -2;
                zzDir = -2;
                break;
        }

        // bValid starts false, so every exit except the one at an empty square after a run returns
        // false.
        Boolean bValid = false;
        Boolean bFirst = true;

        while (true) {
            destbXNew += xDir;
            destbYNew += yDir;
            // The world position advances with the board position, so the halo lands on the same
            // square the board scan reached.
            destXNew += xxDir;
            destZNew += zzDir;

            if (destbXNew > 8 || destbXNew < 1 || destbYNew > 8 || destbYNew < 1) {
                return bValid;
            }

            int Loc = (destbXNew * 10) + destbYNew;

            // An empty cell right next to the disc has no run in between, so it is not a legal
            // landing square.
            if (bFirst && main.boardArray[Loc].equals(" ")) {
                return bValid;
            }
            // The halo gets the ID "empty", height 1 and the tracked world x and z.
            // ProcessDestinationSelected accepts this ID, and MakeBestMove treats any non-empty ID
            // as a candidate.
            if (!bFirst && main.boardArray[Loc].equals(" ")) {
                bValid = true;
                main.InitHalo("empty", destbXNew, destbYNew, destXNew, 1f, destZNew, true, "");
                return bValid;
            } else if ((bFirst && main.boardArray[Loc].charAt(2) == flipColour) || (!bFirst && main.boardArray[Loc].charAt(2) == flipColour)) {
                // The two-part condition reduces to finding flipColour at any step, so an own disc
                // ends the line without a landing square.
                return bValid;
            }
            // An occupied cell of another colour continues the run.
            bFirst = false;
        }
    }

    /**
     * Only "DISC" pieces are searched, and any other type returns false. Every direction is tried
     * even after an earlier one succeeds, so halos are laid on all landing squares reachable from
     * this disc. The result is true when at least one direction found a square.
     */
    @Override
    public Boolean CalculatePossibleMoves(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        Boolean bPossibleMove = false;

        switch (type) {
            case "DISC":
                if (CheckMoves(bX, bY, x, y, z, cColour, "WEST")) {
                    bPossibleMove = true;
                }
                if (CheckMoves(bX, bY, x, y, z, cColour, "EAST")) {
                    bPossibleMove = true;
                }
                if (CheckMoves(bX, bY, x, y, z, cColour, "NORTH")) {
                    bPossibleMove = true;
                }
                if (CheckMoves(bX, bY, x, y, z, cColour, "SOUTH")) {
                    bPossibleMove = true;
                }
                if (CheckMoves(bX, bY, x, y, z, cColour, "SOUTHEAST")) {
                    bPossibleMove = true;
                }
                if (CheckMoves(bX, bY, x, y, z, cColour, "SOUTHWEST")) {
                    bPossibleMove = true;
                }
                if (CheckMoves(bX, bY, x, y, z, cColour, "NORTHEAST")) {
                    bPossibleMove = true;
                }
                if (CheckMoves(bX, bY, x, y, z, cColour, "NORTHWEST")) {
                    bPossibleMove = true;
                }

                break;

            default:
                break;

        }
        return bPossibleMove;
    }

    @Override
    public Boolean CalcAllAttacks(String AttackingColour) {
        // bAttackOnly stays raised for the whole pass over the pieces and is lowered before
        // returning.
        main.bAttackOnly = true;

        // Every tile's UnderAttack flag is cleared first, so only marks set during this pass
        // count.
        for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {
            Geometry n1 = (Geometry) main.destTilesNode.getChild(n);
            n1.setUserData("UnderAttack", false);
        }

        Boolean bPossibleMove = false;

        for (int n = 0; n < main.getPieceNode().getQuantity(); n++) {
            Geometry n1 = (Geometry) main.getPieceNode().getChild(n);

            String name = n1.getName();
            String type = n1.getUserData("type");

            int bX = (Integer) n1.getUserData("bX");
            int bY = (Integer) n1.getUserData("bY");

            float x = (Float) n1.getUserData("x");
            float y = (Float) n1.getUserData("y");
            float z = (Float) n1.getUserData("z");

            String sColour = (String) n1.getUserData("colour");
            char cColour = sColour.charAt(0);

            // "Both" takes pieces of every colour, and any other value must match the piece's
            // colour string exactly.
            if (sColour.equals(AttackingColour) || AttackingColour.equals("Both")) {
                // The call comes before ||, so it runs for every matching piece even after one has
                // already found a move.
                bPossibleMove = CalculatePossibleMoves(false, name, type, bX, bY, x, y, z, sColour, cColour) || bPossibleMove;
            }

        }
        main.bAttackOnly = false;
        return bPossibleMove;
    }

    /**
     * Recomputes the moves of AttackingColour, then returns true only if a destination tile at
     * (bX,bY) was left with UnderAttack set. Every tile must carry UnderAttack, bX and bY user
     * data.
     */
    public boolean IsSquareUnderAttack(String AttackingColour, int bX, int bY) {

        CalcAllAttacks(AttackingColour);
        int sbX = 0;
        int sbY = 0;

        for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {

            Geometry sq = (Geometry) main.destTilesNode.getChild(n);
            if ((Boolean) sq.getUserData("UnderAttack")) {
                sbX = (Integer) sq.getUserData("bX");
                sbY = (Integer) sq.getUserData("bY");
                if (sbX == bX && sbY == bY) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records that one of the listed piece names has moved by setting a flag of that name on
     * StaticDataNode. Any other name leaves everything unchanged.
     */
    private void CheckStatusChanges(String PieceName) {
        switch (PieceName) {
            //Castling
            case "XXWK":
            case "XXBK":
            case "XXWKR":
            case "XXWQR":
            case "XXBKR":
            case "XXBQR":
                main.StaticDataNode.setUserData(PieceName, true);
                break;
        }
    }

    /**
     * Applies a move. If the named disc is missing, it is created on the destination square and
     * its flips are applied here. Then all trial flags are cleared, which makes the move
     * permanent. For "MOVE" commands it also refreshes the scores, checks both colours for game
     * over and highlights the move.
     */
    @Override
    public Boolean PerformMove(String sourceName, String destName, int sourcebX, int sourcebY, float sourceX, float sourceY, float sourceZ, int destbX, int destbY, float destX, float destY, float destZ, String CommandType, String sGamePosition) {

        String col,
         matcol;
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(sourceName);

        // A missing disc means the move was not placed as a local trial, for example the
        // square-named moves that MakeBestMove sends. Its colour comes from the third character of
        // sourceName: "XXB35" gives "B".
        if (sourceObject == null) {
            col = "";
            if (sourceName.charAt(2) == 'W') {
                col = "W";
            } else {
                col = "B";
            }
            matcol = "";
            if (col.equals("B")) {
                matcol = "B";
            } else {
                matcol = "W";
            }
            String newName = "XX" + col + String.valueOf(destbX) + String.valueOf(destbY);
            // matcol always equals col, and the disc is named for its destination square the same
            // way TrialPhysicalMove2 names discs.
            main.CreatePiece(newName, destX, destY, destZ, -15f, 0f, destbX, destbY, matcol, "DISC", false, 20, 20, 5, 5, 0f);

            Geometry sp = (Geometry) main.pieceNode.getChild(newName);

            // The lookup succeeds only when sourceName already has that square-based form, as the
            // names sent by TransmitMovePT1 and MakeBestMove do. The type read below depends on
            // the disc being found.
            sourceObject = (Geometry) main.getPieceNode().getChild(sourceName);

            // These flips set trialflip and recolour the discs. The ConfirmTrialMoves call below
            // clears the flags, so they become permanent.
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "WEST", false);
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "EAST", false);
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "NORTH", false);
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "SOUTH", false);
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "SOUTHEAST", false);
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "SOUTHWEST", false);
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "NORTHEAST", false);
            TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "NORTHWEST", false);

            if (main.bIsAnimationsOn) {
                // The pending flag is raised only when animations are on.
                main.bAnimationsPending = true;
            }

            DebugFlippedAndNewPieces();

        }

        String type = sourceObject.getUserData("type");

        if ("DISC".equals(type)) {
            destY = 0f;
        }

        //Do the logical confirmations of the trial move, then do the physical confirmations of the trial move
        CheckStatusChanges(sourceName);
        // Clearing the flags turns the trial disc and flips into settled pieces, so a later
        // RevertPhysicalPiece no longer undoes them.
        ConfirmTrialMoves();

        // Other command types, such as "AUX", skip scoring and the game-over check.
        if (CommandType.equals("MOVE")) {

            int wCount = 0;
            int bCount = 0;

            wCount = CountPieces("W");
            bCount = CountPieces("B");

            // Player1Label always shows the white count and Player2Label the black count, and only
            // the names swap. For example, with my colour W, 30 white and 20 black discs, Player1
            // reads "me[30]" and Player2 "opponent[20]".
            if (main.sMyColour.equals("W")) {
                main.getMenuState().Player1Label.setText(main.sMyName + "[" + wCount + "]");
                main.getMenuState().Player2Label.setText(main.sOpponentName + "[" + bCount + "]");
                main.getMenuState().NextMoveLabel.setText(main.sLabelNextMove);
            } else {
                main.getMenuState().Player1Label.setText(main.sOpponentName + "[" + wCount + "]");
                main.getMenuState().Player2Label.setText(main.sMyName + "[" + bCount + "]");
                main.getMenuState().NextMoveLabel.setText(main.sLabelNextMove);
            }

            main.sLastSelectedName = "";
            CheckIfGameOver("W");
            if (!main.GameOver) {
                // The full-board case of CheckIfGameOver ignores its argument and sends an
                // end-game message. The GameOver guard stops a second send for black when white's
                // check has already ended the game.
                CheckIfGameOver("B");
            }

            main.ResetDestNodes(false);
            //Highlight source and dest of last move
            main.highlightLastMove(sourceX, sourceZ, destX, destZ);
        }

        return true;
    }

    /**
     * Walks pieceNode from the end and clears trialnew, or else trialflip, on each disc, so every
     * pending change is accepted. Both flags must be present as Booleans on every piece.
     */
    @Override
    public void ConfirmTrialMoves() {
        for (int n = main.pieceNode.getQuantity() - 1; n >= 0; n--) {
            Geometry fr = (Geometry) main.pieceNode.getChild(n);

            if ((Boolean) fr.getUserData("trialnew")) {
                //Remove trial userdata
                fr.setUserData("trialnew", false);
            } else if ((Boolean) fr.getUserData("trialflip")) {
                //Remove trial userdata
                fr.setUserData("trialflip", false);
            }
        }

    }

    /**
     * Attaching the piece to pieceNode takes it out of suspendNode. If suspendNode has no child of
     * that name, nothing happens.
     */
    @Override
    public void UnSuspendPiece(String sSelectedName) {
        //Re-Suspend dragged item back into the piece node
        Geometry sp = (Geometry) main.suspendNode.getChild(sSelectedName);

        if (sp != null) {
            main.pieceNode.attachChild(sp);
        }
    }

    /**
     * Undoes a declined trial: flagged new discs are removed and their cells emptied, and flagged
     * flipped discs get their colour, name, material and cell back. The arguments are not read.
     */
    @Override
    public void RevertPhysicalPiece(String tmpSourceName, float tmpsourceX, float tmpsourceY, float tmpsourceZ, String tmpPieceTaken) {

        DebugFlippedAndNewPieces();

        // The loop runs from the end because detachChild shifts later children down, and the index
        // visited next is always below any removed child.
        for (int n = main.pieceNode.getQuantity() - 1; n >= 0; n--) {

            Geometry fr = (Geometry) main.pieceNode.getChild(n);

            if (fr != null) {
                if ((Boolean) fr.getUserData("trialnew")) {
                    //Remove new piece
                    int bX = fr.getUserData("bX");
                    int bY = fr.getUserData("bY");

                    fr.setUserData("trialnew", false);

                    int Loc = (bX * 10) + bY;
                    // The cell is emptied before detaching, so the array no longer names a disc
                    // that has left the scene.
                    main.boardArray[Loc] = " ";
                    main.pieceNode.detachChild(fr);
                } else if ((Boolean) fr.getUserData("trialflip")) {

                    //Flip back flipped Cell
                    String flipColour;

                    // A flipped disc was always changed from the other colour, so swapping W and B
                    // restores it. Any value other than "W" becomes "W".
                    if (fr.getUserData("colour").equals("W")) {
                        flipColour = "B";
                    } else {
                        flipColour = "W";
                    }

                    fr.setMaterial(main.getCurrentMaterial(String.valueOf(flipColour), "Othello"));

                    // The name is rebuilt in square form so its third character again matches the
                    // colour, and the array cell below takes the same name.
                    fr.setName("XX" + flipColour + fr.getUserData("bX") + fr.getUserData("bY"));
                    fr.setUserData("colour", flipColour);
                    fr.setUserData("materialname", flipColour);
                    fr.setUserData("trialflip", false);

                    int bX = fr.getUserData("bX");
                    int bY = fr.getUserData("bY");
                    int Loc = (bX * 10) + bY;

                    if (!main.bAIThinking && main.bIsAnimationsOn) {
                    }
                    main.boardArray[Loc] = fr.getName();
                }
            }
        }
        ConfirmTrialMoves();
        DebugFlippedAndNewPieces();
    }

    /**
     * Handles a click on a destination tile. The tile's coordinates are passed as both the source
     * and the destination of the trial. The previously selected disc supplies only its name, from
     * which TrialPhysicalMove2 takes the colour of the new disc.
     */
    @Override
    public void ProcessDestinationSelected(Geometry destObject) {

        // main.sLastSelectedName must name a child of pieceNode, because its user data is read
        // right away.
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(main.sLastSelectedName);
        int sourcebX = (int) sourceObject.getUserData("bX");
        int sourcebY = (int) sourceObject.getUserData("bY");
        float sourceX = (float) sourceObject.getUserData("x");
        float sourceY = (float) sourceObject.getUserData("y");
        float sourceZ = (float) sourceObject.getUserData("z");
        int destbX = (int) destObject.getUserData("bX");
        int destbY = (int) destObject.getUserData("bY");
        float destX = (float) destObject.getUserData("x");
        float destY = (float) destObject.getUserData("y");
        float destZ = (float) destObject.getUserData("z");
        String pieceType = destObject.getUserData("type");
        String ID = destObject.getUserData("ID");

        if ("DISC".equals(sourceObject.getUserData("type"))) {
            // Discs always land at height 0, whatever height the tile records.
            destY = 0;
        }

        //If it is a valid destination
        if (pieceType.equals("destination") && (ID.equals("empty") || ID.equals(""))) {
            String CastlingPiece = destObject.getUserData("castlingpiece");
           
            TransmitMovePT1(main.sLastSelectedName, destbX, destbY, destX, destY, destZ, destbX, destbY, destX, destY, destZ, "", "MOVE", CastlingPiece);
        }
    }

    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        // Only delegates to AbstractAppState, which marks the state initialized; no scene setup
        // happens here.
        super.initialize(stateManager, app);
    }

    public void update(float tpf) {

    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * A click on a disc of the side to move selects it and lays its destination halos. A click on
     * any other disc, after a selection, is treated as a click on that disc's square, and the move
     * is sent if a marked tile lies there.
     */
    @Override
    public void ProcessPieceSelected(String sSelectedName, Geometry gSelectedItem) {

        float x1 = 0.0f;
        float y1 = 0.0f;
        float z1 = 0.0f;

        x1 = (Float) gSelectedItem.getUserData("x");
        y1 = (Float) gSelectedItem.getUserData("y");
        z1 = (Float) gSelectedItem.getUserData("z");

        String pieceColour = (String) gSelectedItem.getUserData("colour");
        String pieceType = (String) gSelectedItem.getUserData("type");

        //Get BX, BY
        int bX = (Integer) gSelectedItem.getUserData("bX");
        int bY = (Integer) gSelectedItem.getUserData("bY");

        //if it is your colour
        if (pieceColour.equals(main.getPlayerToGoNext())) {

            // Old halos are cleared before the new ones are laid, so only this disc's destinations
            // are shown.
            main.ResetDestNodes(false);

            main.InitHalo("HALO", bX, bY, x1, y1, z1, true, "");
            // The halos laid by this call are what ProcessDestinationSelected and MakeBestMove
            // read afterwards. The returned flag is not used.
            Boolean b = CalculatePossibleMoves(false, sSelectedName, pieceType, bX, bY, x1, y1, z1, pieceColour, pieceColour.charAt(0));

            // The selection is remembered, so the next click can be treated as a destination.
            main.sLastSelectedName = sSelectedName;

        } else if (main.sLastSelectedName == "") {
            //Do nothing
        } else {
            //Transmit move here
            Geometry fromsp = (Geometry) main.getPieceNode().getChild(main.sLastSelectedName);
            // The previously selected disc supplies the source coordinates, and the clicked disc
            // supplies the destination square and its name as the capture.
            int frombX = (int) fromsp.getUserData("bX");
            int frombY = (int) fromsp.getUserData("bY");
            float fromx = (float) fromsp.getUserData("x");
            float fromy = (float) fromsp.getUserData("y");
            float fromz = (float) fromsp.getUserData("z");

            Geometry sp = (Geometry) main.getPieceNode().getChild(sSelectedName);

            String GameID = (String) sp.getUserData("GameID");
            int destbX = (int) sp.getUserData("bX");
            int destbY = (int) sp.getUserData("bY");
            float destx = (float) sp.getUserData("x");
            float desty = (float) sp.getUserData("y");
            float destz = (float) sp.getUserData("z");

            //if destination is valid
            int destNodebX = -1;
            int destNodebY = -1;
            String ID = "";

            // The tile must be at the clicked disc's square and carry a non-empty ID. The first
            // such tile ends the method, whatever TransmitMovePT1 returns.
            for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {
                destNodebX = main.destTilesNode.getChild(n).getUserData("bX");
                destNodebY = main.destTilesNode.getChild(n).getUserData("bY");
                ID = main.destTilesNode.getChild(n).getUserData("ID");
                String CastlingPiece = main.destTilesNode.getChild(n).getUserData("CastlingPiece");

                if (destNodebX == destbX && destNodebY == destbY && !"".equals(ID)) {
                    if (TransmitMovePT1(main.sLastSelectedName, frombX, frombY, fromx, fromy, fromz, destbX, destbY, destx, desty, destz, sSelectedName, "MOVE",CastlingPiece)) {
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Checks that each disc named in the board array has a name whose colour character matches its
     * colour user data, and shows a message to the player on the first and any later mismatch.
     */
    @Override
    public void DebugOutputBoardArrary() {

        // The range 11 to 88 also covers indices whose second digit is 0 or 9, so those cells must
        // hold a string too. Every non-empty cell must name a child of pieceNode.
        for (int n = 11; n <= 88; n++) {

            if (main.boardArray[n].equals(" ")) {
                // Empty cells are rewritten as nine spaces during the check, and the second loop
                // turns them back into " ".
                main.boardArray[n] = "         ";
            } else {
                Spatial fr = main.getPieceNode().getChild(main.boardArray[n]);
                if (fr.getName().charAt(2) != main.boardArray[n].charAt(2)) {
                }
                if (fr.getName().charAt(2) != fr.getUserData("colour").toString().charAt(0)) {
                    main.GUIMessage("Name of piece: " + fr.getName() + " doesn't match colour value: " + fr.getUserData("colour") + "  Exit and rejoin game");
                }
            }
        }

        for (int n = 11; n <= 88; n++) {
            if (main.boardArray[n].equals("         ")) {
                main.boardArray[n] = " ";
            }
        }
    }

    /**
     * Ends the game when the board is full or when the given colour has no discs left. In either
     * case it sets GameOver and GameOverMessage and sends an end-game message.
     */
    @Override
    public void CheckIfGameOver(String colour) {

        int blackPieces = CountPieces("B");
        int whitePieces = CountPieces("W");
        String sWhoWon = "";
        String sWhoLost = "";
        String sEndGameType = "StandardWin";

        // 64 discs means every square is taken. For example, 40 black and 24 white makes black the
        // winner, and 32 each is a draw.
        if (blackPieces + whitePieces == 64) {
            String sWinColour = "";

            if (blackPieces == whitePieces) {
                //Draw
                main.GameOverMessage = "It's a draw!!";
                sWhoWon = "Nobody";
                sWhoLost = "Nobody";
            } else {
                //Win for one side
                String sPPWinColour = "";

                if (blackPieces > whitePieces) {
                    sWinColour = "B";
                    sPPWinColour = "Black";
                    // The winner by colour sets only the message wording, while sWhoWon and
                    // sWhoLost below come from comparing that colour with main.sMyColour.
                    main.GameOverMessage = main.Player1 + " Lost to " + main.Player2;
                } else {
                    sWinColour = "W";
                    sPPWinColour = "White";
                    main.GameOverMessage = main.Player2 + " Lost to " + main.Player1;
                }

                if (sWinColour.equals(main.sMyColour)) {
                    sWhoWon = main.sMyName;
                    sWhoLost = main.sOpponentName;
                } else {
                    sWhoWon = main.sOpponentName;
                    sWhoLost = main.sMyName;
                }

            }
            main.GameOver = true;
            main.getComms().SendEndGameMessage(main.sMyGameID, sWhoLost, sWhoWon, sEndGameType, main.GameOverMessage);

        } //if no more pieces of that colour
        else if (NoMorePieces(colour)) {

            // In pass-and-play the result names the colours themselves, because both sides are
            // played on this client.
            if (main.bPassAndPlay) {
                if (colour.equals("B")) {
                    sWhoLost = "Black";
                    sWhoWon = "White";
                } else {
                    sWhoLost = "White";
                    sWhoWon = "Black";
                }
            } else {
                if ((colour.equals(main.sMyColour))) {
                    sWhoLost = main.sMyName;
                    sWhoWon = main.sOpponentName;
                } else {
                    sWhoWon = main.sMyName;
                    sWhoLost = main.sOpponentName;
                }
            }

            main.GameOver = true;
            main.GameOverMessage = sWhoLost + " lost to " + sWhoWon;
            main.getComms().SendEndGameMessage(main.sMyGameID, sWhoLost, sWhoWon, sEndGameType, main.GameOverMessage);
        }
    }

    /**
     * Returns false at the first disc of the given colour, and true when there is none, including
     * when pieceNode is empty.
     */
    private Boolean NoMorePieces(String Colour) {
        for (int n = 0; n < main.pieceNode.getQuantity(); n++) {
            if (main.pieceNode.getChild(n).getUserData("colour").equals(Colour)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Sends the move that TransmitMovePT1 stored in main and clears the destination tiles. If a
     * castling piece name was stored, it also sends an "AUX" message with fixed squares for that
     * piece.
     */
    @Override
    public Boolean TransmitMovePT2() {

        int frombX = main.tmpsourcebX;
        int frombY = main.tmpsourcebY;
        float fromx = main.tmpsourceX;
        float fromy = main.tmpsourceY;
        float fromz = main.tmpsourceZ;
        int destbX = main.tmpdestbX;
        int destbY = main.tmpdestbY;
        float destx = main.tmpdestX;
        float desty = main.tmpdestY;
        float destz = main.tmpdestZ;
        String sName = main.sName;
        String sCapturePiece = main.sCapturePiece;
        String CommandType = main.CommandType;
        String CastlingPiece = main.CastlingPiece;

        // The fields are read back from main exactly as TransmitMovePT1 stored them, so it does
        // not matter what happened on the board in between.
        MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName, sName, String.valueOf(frombX), String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz), String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, "", "", "");
        movemsg.setReliable(true);
        main.getComms().sendMessageViaServer(movemsg);

        main.ResetDestNodes(false);

       
        //Handle castling special case
      
        //if there is castling
        if (!"".equals(CastlingPiece) && CastlingPiece != null) {
            //check type of castling
            switch (CastlingPiece) {

                // The null test comes before the switch in the condition, which matters because
                // switching on a null string throws. A name outside these four sends nothing
                // extra.
                case "XXWQR":
                    //Send AUX Move for WQR
                    SendAUX("XXWQR", 1, 8, -1.0f, -1.0f, -1.0f, 4, 8, 1.0f, 0, -7.0f, "", "AUX");
                    break;

                case "XXWKR":
                    //Send AUX Move for WKR
                    SendAUX("XXWKR", 8, 8, 5.0f, -1.0f, -1.0f, 5, 8, -3f, 0, -7.0f, "", "AUX");
                    break;
                case "XXBQR":
                    //Send AUX Move for BQR
                    SendAUX("XXBQR", 1, 1, 4.0f, -1.0f, -1.0f, 4, 1, 1.0f, 0, 7.0f, "", "AUX");
                    break;
                case "XXBKR":
                    //Send AUX MOve for BKR
                    SendAUX("XXBKR", 8, 1, 6.0f, -1.0f, -1.0f, 6, 1, -3.0f, 0, 7.0f, "", "AUX");
                    break;

            }

        }

        return null;
    }

    /**
     * True for the 16 squares one row in from the edge that are neither corners nor next to a
     * corner. For example, (2,4) is true and (2,2) is false. Each group needs no extra parentheses
     * because && binds tighter than ||.
     */
    private boolean MovingTo2ndRowNonCorner(String destbX, String destbY) {
        int idestbX = Integer.parseInt(destbX);
        int idestbY = Integer.parseInt(destbY);

        if ((idestbX > 2 && idestbX < 7) && idestbY == 2 || (idestbX > 2 && idestbX < 7) && idestbY == 7 || (idestbY > 2 && idestbY < 7) && idestbX == 2 || (idestbY > 2 && idestbY < 7) && idestbX == 7) {
            return true;
        }
        return false;

    }

    /**
     * True for the 8 central squares of the third ring: (4,3), (5,3), (4,6), (5,6), (3,4), (3,5),
     * (6,4) and (6,5). For example, (3,3) is false.
     */
    private boolean MovingTo3rdRowNonCorner(String destbX, String destbY) {
        int idestbX = Integer.parseInt(destbX);
        int idestbY = Integer.parseInt(destbY);
        if ((idestbX > 3 && idestbX < 6) && idestbY == 3 || (idestbX > 3 && idestbX < 6) && idestbY == 6 || (idestbY > 3 && idestbY < 6) && idestbX == 3 || (idestbY > 3 && idestbY < 6) && idestbX == 6) {
            return true;
        }
        return false;
    }

    /**
     * Rescores each candidate string in AIMoveArray in place and returns the highest score above
     * 0, or 0 if none is higher. Fields are separated by ":": 1 is the piece name, 4 to 8 are the
     * destination square and world position, 9 is the capture and 10 is the score.
     */
    @Override
    public int RankMoveArray(String[] AIMoveArray, int iNumberOfMoves) {

        String[] thisMoveArray = new String[999];
        int TopRank = 0;

        for (int n = 0; n < iNumberOfMoves; n++) {

            //Split string into array
            thisMoveArray = AIMoveArray[n].split(":");

            // For example, a corner (1,1) that flips 3 discs and is judged UNCHALLENGED scores
            // 50+3+20+30 = 103. A move to (2,4) that flips 1 disc scores 50+1-15 = 36.
            String destbX = thisMoveArray[4];
            String destbY = thisMoveArray[5];
            String destX = thisMoveArray[6];
            String destY = thisMoveArray[7];
            String destZ = thisMoveArray[8];
            String name = thisMoveArray[1];

            // Each flipped disc adds one point, and the count is taken without changing the board.
            int piecesCaptured = CountPiecesTaken(Integer.parseInt(destbX), Integer.parseInt(destbY), Float.parseFloat(destX), Float.parseFloat(destY), Float.parseFloat(destZ), name);
            //Rank pieces captured
            thisMoveArray = ChangeRank(thisMoveArray, piecesCaptured);

            String sCapture = "";

            // The third character of the piece name is the mover's colour.
            String EdgeStatus = GetEdgeStatus(Integer.parseInt(destbX), Integer.parseInt(destbY), Float.parseFloat(destX), Float.parseFloat(destY), Float.parseFloat(destZ), name.substring(2, 3));

            // A "NOTEDGE" result changes nothing, so only edge squares gain or lose these 20
            // points.
            if (EdgeStatus.equals("VULNERABLE")) {
                thisMoveArray = ChangeRank(thisMoveArray, -20);
            }

            if (EdgeStatus.equals("UNCHALLENGED")) {
                thisMoveArray = ChangeRank(thisMoveArray, 20);
            }

            //Rank corners
            if ((destbX.equals("1") && destbY.equals("8")) || (destbX.equals("1") && destbY.equals("1")) || (destbX.equals("8") && destbY.equals("8")) || (destbX.equals("8") && destbY.equals("1"))) {
                // Corners also pass through the edge check above, so the two bonuses can add up.
                thisMoveArray = ChangeRank(thisMoveArray, 30);
            }

            //third row non corner
            if (MovingTo3rdRowNonCorner(destbX, destbY)) {
                thisMoveArray = ChangeRank(thisMoveArray, 5);
            }

            //Rank 'x'
            if ((destbX.equals("3") && destbY.equals("3")) || (destbX.equals("6") && destbY.equals("6")) || (destbX.equals("3") && destbY.equals("6")) || (destbX.equals("6") && destbY.equals("3"))) {
                // These four squares lie diagonally inside the central 4x4 block and get +15.
                thisMoveArray = ChangeRank(thisMoveArray, 15);
            }

            //Rank 2nd row non corner
            if (MovingTo2ndRowNonCorner(destbX, destbY)) {
                thisMoveArray = ChangeRank(thisMoveArray, -15);
            }

            //Rank tiny 'x'
            if ((destbX.equals("2") && destbY.equals("2")) || (destbX.equals("7") && destbY.equals("7")) || (destbX.equals("2") && destbY.equals("7")) || (destbX.equals("7") && destbY.equals("2"))) {
                // The squares diagonally next to the corners get -20.
                thisMoveArray = ChangeRank(thisMoveArray, -20);
            }

            //Reconstruct the string from values
            String sAIMove = thisMoveArray[0] + ":" + thisMoveArray[1] + ":" + thisMoveArray[2] + ":" + thisMoveArray[3] + ":" + thisMoveArray[4] + ":" + thisMoveArray[5] + ":" + thisMoveArray[6] + ":" + thisMoveArray[7] + ":" + thisMoveArray[8] + ":" + sCapture + ":" + thisMoveArray[10];

            // The string is written back with the capture field emptied, and MakeBestMove later
            // splits it again.
            AIMoveArray[n] = sAIMove;

            //Find out the top ranked move
            if (Integer.parseInt(thisMoveArray[10]) > TopRank) {
                // TopRank starts at 0, so a score has to be above 0 to be returned.
                TopRank = Integer.parseInt(thisMoveArray[10]);
            }
        }

        return TopRank;
    }

    /**
     * Changes the score field of the given array in place and returns the same array. The field
     * must parse as an int.
     */
    private String[] ChangeRank(String[] thisMoveArray, int Amount) {
        int iRank = Integer.parseInt(thisMoveArray[10]);
        iRank += Amount;

        //Set the new rank
        thisMoveArray[10] = String.valueOf(iRank);

        return thisMoveArray;
    }

    /**
     * Edge squares with an opponent disc on one side along the edge and an empty cell on the other
     * are "VULNERABLE", other edge squares are "UNCHALLENGED", and inner squares are "NOTEDGE".
     * col comes in as the mover's colour.
     */
    private String GetEdgeStatus(int destbX, int destbY, float destx, float desty, float destz, String col) {

        // col is switched to the opponent, because ScanAdjacent looks for opponent discs.
        if (col.equals("W")) {
            col = "B";
        } else {
            col = "W";
        }

        if (destbX == 1 || destbX == 8 || destbY == 1 || destbY == 8) {

        } else {
            return "NOTEDGE";
        }

        String sStatus1 = "";
        String sStatus2 = "";

        // On a column edge the scan runs along bY, which ScanAdjacent's NORTH and SOUTH step.
        // Example: W moving to (1,4) with B at (1,3) and (1,5) empty is VULNERABLE.
        if (destbX == 1 || destbX == 8) {

            sStatus1 = ScanAdjacent(destbX, destbY, col.charAt(0), "NORTH");
            sStatus2 = ScanAdjacent(destbX, destbY, col.charAt(0), "SOUTH");

            //vulnerable      
            if ((sStatus1.equals("OPPONENT") && sStatus2.equals("EMPTY")) || (sStatus2.equals("OPPONENT") && sStatus1.equals("EMPTY"))) {
                return "VULNERABLE";
            }
        }

        // A corner is on both edges, so both scans run and either can make it VULNERABLE.
        if (destbY == 1 || destbY == 8) {
            sStatus1 = ScanAdjacent(destbX, destbY, col.charAt(0), "EAST");
            sStatus2 = ScanAdjacent(destbX, destbY, col.charAt(0), "WEST");

            //vulnerable      
            if ((sStatus1.equals("OPPONENT") && sStatus2.equals("EMPTY")) || (sStatus2.equals("OPPONENT") && sStatus1.equals("EMPTY"))) {
                return "VULNERABLE";
            }
        }
        return "UNCHALLENGED";
    }

    /**
     * Totals the discs a move would flip in all eight directions without changing anything. col is
     * a piece name, and its third character gives the colour.
     */
    private int CountPiecesTaken(int destbX, int destbY, float destx, float desty, float destz, String col) {

        int piecesCaptured = 0;
        // bAIThinking stays raised while the lines are scanned and is lowered before returning.
        main.bAIThinking = true;
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "WEST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "EAST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "NORTH", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "SOUTH", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "SOUTHEAST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "SOUTHWEST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "NORTHEAST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "NORTHWEST", true);

        // Nothing is flagged in count-only mode, so this only clears any trial flags already on
        // the board.
        ConfirmTrialMoves();

        main.getMenuState().CloseButton.setIsEnabled(true);
        main.bAIThinking = false;
        return piecesCaptured;
    }

    @Override
    public void TrialPhysicalMove(String sourceName, String name, int sourcebX, int sourcebY, int destbX, int destbY, float destX, float destY, float destZ) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds every candidate move for the side to move, scores them with RankMoveArray and sends
     * one with the top score straight away, without a confirm popup. When there is no candidate,
     * nothing is sent.
     */
    @Override
    public void MakeBestMove(String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra) {
        Geometry sp, destObject;
        String sourceName, type, GameID, col;
        int sourcebX, sourcebY;
        float sourcex, sourcey, sourcez;

        //reset the array
        main.resetAIMoveArray();
        int lCount = 0;

        String sFinalMoveSourceIndex;
        String sFinalMoveSourcebX = "";
        String sFinalMoveSourcebY = "";
        String sFinalMoveDestbX = "";
        String sFinalMoveDestbY = "";

        float fFinalMoveDestX = 0;
        float fFinalMoveDestY = 0;
        float fFinalMoveDestZ = 0;

        float fFinalMoveSourceX = 0;
        float fFinalMoveSourceY = 0;
        float fFinalMoveSourceZ = 0;

        Geometry dest1;
        String ID;

        int posbX = 0, posbY = 0;
        float posX = 0, posY = 0, posZ = 0;
        String sCol = "";

        for (int n = 0; n < main.pieceNode.getQuantity(); n++) {
            sp = (Geometry) main.pieceNode.getChild(n);
            Geometry geo = (Geometry) sp;
            sourceName = sp.getName();
            type = (String) sp.getUserData("type");
            GameID = (String) sp.getUserData("GameID");
            sourcebX = (Integer) sp.getUserData("bX");
            sourcebY = (Integer) sp.getUserData("bY");
            sourcex = (Float) sp.getUserData("x");
            sourcey = (Float) sp.getUserData("y");
            sourcez = (Float) sp.getUserData("z");
            // Pieces of the side to move go through main.logic's ProcessPieceSelected, which in
            // this class clears the tiles, lays this piece's halos and records the selection. Each
            // marked tile is then read back as a candidate.
            col = (String) sp.getUserData("colour");

            //if piece is mine and I'm playing WC or the BC
            if (col.equals(this.main.getPlayerToGoNext())) {

                //Init Halo and calc possible moves
                this.main.logic.ProcessPieceSelected(sourceName, geo);

                //For each dest tile containing a valid move
                for (int d = 0; d < main.destTilesNode.getQuantity(); d++) {

                    dest1 = (Geometry) main.destTilesNode.getChild(d);

                    //if it a valid place to move
                    ID = (String) dest1.getUserData("ID");

                    // A tile with an empty ID holds no halo and is skipped.
                    if (ID.equals("")) {
                        //Do nothing as it is not a valid place to go
                    } else {
                        posbX = (Integer) dest1.getUserData("bX");
                        posbY = (Integer) dest1.getUserData("bY");
                        posX = (Float) dest1.getUserData("x");
                        posY = (Float) dest1.getUserData("y");
                        posZ = (Float) dest1.getUserData("z");

                        // A tile on the piece's own square would be no move, so it is skipped.
                        if (!(posbX == sourcebX && posbY == sourcebY)) {
                            //add move to array

                            String AIMove = String.valueOf(n) + ":" + sourceName + ":" + String.valueOf(sourcebX) + ":" + String.valueOf(sourcebY) + ":" + String.valueOf((posbX)) + ":" + String.valueOf((posbY)) + ":" + String.valueOf((posX)) + ":" + String.valueOf((posY)) + ":" + String.valueOf((posZ)) + "::" + String.valueOf(50);

                            // Candidates start at score 50 with an empty capture field, for
                            // example "3:XXW44:4:4:4:6:x:y:z::50". A square reachable from several
                            // own discs is added once per disc, with the same score each time.
                            this.main.AIMoveArray[lCount] = AIMove;
                            lCount += 1;
                        }
                    }
                }

                // Tiles are cleared after each piece, so the next piece's halos are not mixed with
                // these.
                this.main.ResetDestNodes(false);
            }

        }

        //Debug output tmpmovearray
        for (int z = 0; z < lCount; z++) {
        }

        //Rank moves
        this.main.cMyColour = this.main.sMyColour.charAt(0);
        // RankMoveArray also updates the strings in AIMoveArray, and the selection below reads the
        // new scores from them.
        int TopRank = this.main.logic.RankMoveArray(this.main.AIMoveArray, lCount);

        //Execute most highly ranked Move
        String[] thisMoveArray = new String[999];
        if (lCount < 1) {
        } else {

            //Pick random moves until one with the top rank is found
            Integer iSelectedRank = -9999;
            String[] selectedMoveArray = new String[999];
            String sSelectedMoveString = "";
            // When TopRank is the highest score in the array, the loop stops at the first draw
            // that carries it, so tied top moves are equally likely. A square listed more than
            // once is more likely to be drawn.
            while (iSelectedRank < TopRank) {
                Random rnd = new Random();
                int newnum = rnd.nextInt(lCount);

                selectedMoveArray = this.main.AIMoveArray[newnum].split(":");
                sSelectedMoveString = this.main.AIMoveArray[newnum];
                iSelectedRank = Integer.parseInt(selectedMoveArray[10]);
            }

            String sCapture = selectedMoveArray[9];
            sFinalMoveSourceIndex = selectedMoveArray[1];
            sFinalMoveSourcebX = selectedMoveArray[2];
            sFinalMoveSourcebY = selectedMoveArray[3];
            sFinalMoveDestbX = selectedMoveArray[4];
            sFinalMoveDestbY = selectedMoveArray[5];
            fFinalMoveDestX = Float.parseFloat(selectedMoveArray[6]);
            fFinalMoveDestY = Float.parseFloat(selectedMoveArray[7]);
            fFinalMoveDestZ = Float.parseFloat(selectedMoveArray[8]);

            // The colour is the third character of the chosen piece's name.
            sCol = String.valueOf(sFinalMoveSourceIndex.charAt(2));

            // The source disc is looked up only for its world position, which is sent as the
            // source coordinates.
            sp = (Geometry) main.pieceNode.getChild(sFinalMoveSourceIndex);
            Geometry geo = sp;
            fFinalMoveSourceX = (Float) sp.getUserData("x");
            fFinalMoveSourceY = (Float) sp.getUserData("y");
            fFinalMoveSourceZ = (Float) sp.getUserData("z");

            Boolean bSave = main.bConfirmMove;
            // bConfirmMove is turned off while the move is sent and restored afterwards.
            main.bConfirmMove = false;

            String sSourceName = sp.getName();
            destObject = (Geometry) main.destTilesNode.getChild(Integer.parseInt(sFinalMoveDestbX) + Integer.parseInt(sFinalMoveDestbY));

            //CONVERT
            if (this.main.sMyGameType.equals("Othello")) {
                // The name is changed to the destination square's form, so PerformMove given this
                // name finds no existing disc and creates it with its flips.
                sSourceName = "XX" + sCol + String.valueOf(sFinalMoveDestbX) + String.valueOf(sFinalMoveDestbY);
            }

            // The destination square is sent as both the source and the destination square, while
            // the source world coordinates come from the chosen disc.
            MoveMessage movemsg = new MoveMessage(this.main.sMyGameID, this.main.sMyName, sSourceName, String.valueOf(sFinalMoveDestbX), String.valueOf(sFinalMoveDestbY), String.valueOf(fFinalMoveSourceX), String.valueOf(fFinalMoveSourceY), String.valueOf(fFinalMoveSourceZ), String.valueOf(sFinalMoveDestbX), String.valueOf(sFinalMoveDestbY), sCapture, String.valueOf(fFinalMoveDestX), String.valueOf(fFinalMoveDestY), String.valueOf(fFinalMoveDestZ), "MOVE", "", "", "");
            movemsg.setReliable(true);
            this.main.getComms().sendMessageViaServer(movemsg);
            this.main.ResetDestNodes(false);

            this.main.bAIMoveInProgress = false;
            this.main.bConfirmMove = bSave;

            // Any trial flags left on the board are cleared after sending.
            this.main.logic.ConfirmTrialMoves();

        }
    }

    @Override
    public void ProcessAIMoveFromServer(String move) {

    }

    @Override
    public void RequestAIMoveFromServer() {

    }

    @Override
    public void PopulateAIBoardFromBoardArray() {

    }

}
