package com.cyvonor.ClientStates;

import chesspresso.Chess;
import chesspresso.position.Position;

import com.cyvonor.ChatterGames.Main;
import com.cyvonor.Messages.ClientAIMoveMessage;
import com.cyvonor.Messages.MoveMessage;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.scene.Geometry;

import java.util.Date;

import tonegod.gui.core.Screen;

/**
 * Client-side chess logic. The scanners below read main.boardArray to propose squares. A square is
 * only highlighted when the game's findMove also yields a move to it, so the game, not the scan,
 * decides legality. Moves are committed only through TransmitMovePT2.
 */
public class ChessState extends AbstractAppState implements LogicInterface {
    private Boolean bAIMoveInProgress = false;
    private final Main main;                           // Allows access to Main class
    private ChessGame game;
    /**
     * -99 marks "no piece selected". It never equals a coordinate in 1..8, so the source-square
     * test in the Verify methods cannot pass until a piece is chosen. Every Verify call uses these
     * two fields as the source square, so they must be set before a scan starts.
     */
    private int iMyPiecebX = -99;                  // Location of the piece whose moves are worked out, used for verifying chess moves
    private int iMyPiecebY = -99;

    public ChessState(Main main, Screen screen, ChessGame game) {
        this.main = main;
        this.game = game;
    }



    /* SendAUX:  Sends an auxiliary move message (the rook during castling).
    Note that moves are NOT actually committed in this procedure */

    public Boolean SendAUX(String sName, int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType) {
        String sGamePosition = game.position.getFEN();  // Get text representation of the entire board
        MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName, sName, String.valueOf(frombX), String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz), String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, sGamePosition, "", "");
        movemsg.setReliable(true);                  // Reliable messages guarantee that the messages will arrive but not necessarily in the sent order
        main.getComms().sendMessageViaServer(movemsg);
        return true;
    }

    // Gets Opponent, regardless of what side I'm on
    public String getOpponentsColour() {
        if (main.sMyColour.equals("W"))
            return "B";
        else
            return "W";
    }

    /* TransmitMovePT1 (Part 1 of 2)  Here is where the Trial Moving of
     a Piece takes place.  The Logical and Physical moves only actually
     happen when the Confirm Move button is pressed.
     */
    public Boolean TransmitMovePT1(String sName, int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType, String CastlingPiece) {
        Boolean bPawnMove = false;

        TrialLogicalMove(sName, sCapturePiece, frombX, frombY, destbX, destbY, destx, desty, destz);

        /* TrialPhysicalMove Moves the piece but unattached from the board.
         This is done to avoid clitering up the board with pieces whilst
         a player is 'trying out' moves. */
        TrialPhysicalMove(sName, sCapturePiece, frombX, frombY, destbX, destbY, destx, desty, destz);

        Geometry fr = (Geometry) main.pieceNode.getChild(sName);
        fr.setUserData("bX", frombX);                       // Set the piece to its original location
        fr.setUserData("bY", frombY);

        // These value are recovered later if the player says yes to confirm dialog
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

        main.sName = sName;
        main.sCapturePiece = sCapturePiece;
        main.CommandType = CommandType;
        main.CastlingPiece = CastlingPiece;
        main.showPopupConfirm();        // Displays the popup confirm box to theuser
        return true;
    }

    public void TrialLogicalMove(String sSourceName, String sDestName, int sourcebX, int sourcebY, int destbX, int destbY, float destx, float desty, float destz) {
    }

    @Override
    public void TrialPhysicalMove(String sSourceName, String sDestName, int sourcebX, int sourcebY, int destbX, int destbY, float destx, float desty, float destz) {
        /* TrialPhysicalMove Moves the piece but unattached from the board.
        This is done to avoid clitering up the board with pieces whilst
        a player is 'trying out' moves. */

        int Loc = (sourcebX * 10) + sourcebY;
        // boardArray is indexed by bX * 10 + bY, with both in 1..8, so squares run from 11 to 88;
        // bX=2, bY=5 is index 25. Each entry holds a piece name, or a single space for an empty
        // square.
        String sSource = main.boardArray[Loc];
        Geometry fr = (Geometry) main.pieceNode.getChild(sSourceName);

        int newLoc = (destbX * 10) + destbY;
        main.sLastCapturePiece = main.boardArray[newLoc];
        Geometry to = (Geometry) main.pieceNode.getChild(main.sLastCapturePiece);        // May be null
        float x = 0;
        float y = 0;
        float z = 0;


        if (!main.sLastCapturePiece.equals(" ")) {
            // We have to 'take' a piece
            x = (float) to.getUserData("x");
            y = 0;
            z = (float) to.getUserData("z");
            SuspendPiece(sDestName);                // Temporarily moves piece off board
        } else {
            // we're just moving a piece into an empty square
            desty = 0;
            x = destx;
            y = desty;
            z = destz;
        }

        // Get Current Co-Ordinates, from Node object, because bX and bY may be out of date
        float oldx = fr.getLocalTranslation().x;
        float oldy = fr.getLocalTranslation().y;
        float oldz = fr.getLocalTranslation().z;

        if (bAIMoveInProgress == false) {
            if (main.bConfirmMove == true)
                main.startPieceMove(oldx, 0, oldz, x, 0, z, fr, 2);   // This is a physical move (unattached from the board)
        }
    }

    public void ReverseTrialPhysicalMove(String sSourceName, String sDestName, int sourcebX, int sourcebY, int destbX, int destbY, float destx, float desty, float destz) {
        // Reverses the TrialPhysicalMove() method

        Geometry fr = (Geometry) main.pieceNode.getChild(sSourceName);

        float x = 0;
        float y = 0;
        float z = 0;

        if (!sDestName.isEmpty()) {
            // We have to replace in taken piece
            x = (float) fr.getUserData("x");
            y = (float) fr.getUserData("y");
            z = (float) fr.getUserData("z");
            UnSuspendPiece(sDestName);                // Returns piece back to board
        } else {
            // we're just moving a piece into an empty square
            x = (float) fr.getUserData("x");
            y = (float) fr.getUserData("y");
            z = (float) fr.getUserData("z");

            if (fr.getUserData("type").equals("PAWN")) {
                y = 0.0f;
            } else
                y = 0.0f;
        }

        float oldx = fr.getLocalTranslation().x;
        float oldy = fr.getLocalTranslation().y;
        float oldz = fr.getLocalTranslation().z;

        main.startPieceMove(oldx, 0, oldz, x, 0, z, fr, 0);
        fr.setUserData("bX", sourcebX);
        fr.setUserData("bY", sourcebY);
    }

    /* SuspendPiece is called from the TrialPhysicalMove() method
     to 'move off' pieces taken during a trial.  UnSuspendPiece()
     puts the piece back on the board. */

    private void SuspendPiece(String sSelectedName) {
        Geometry sp = (Geometry) main.pieceNode.getChild(sSelectedName);
        if (sp != null) {
            main.suspendNode.attachChild(sp);
        }
    }

    @Override
    public void DebugOutputBoardArrary() {
        for (int i = 1; i <= 8; i++) {
            String row = "";
            for (int j = 8; j >= 1; j--) {
                int Loc = (i * 10) + j;
                if (!(main.boardArray[Loc].equals(""))) {
                    String aPiece = main.boardArray[Loc];
                    String sPieceType = String.format("|%15.15s|", String.valueOf(j) + String.valueOf(i) + "  " + aPiece);
                    row += sPieceType;
                } else {
                    String sPieceType = String.format("|%15.15s|", "");
                    row += sPieceType;
                }

            }
        }
    }

    public void VerifyEnPassant(String ID, int bX, int bY, float x, float y, float z, Boolean bDest) {
        // bX is the rank and bY the file. chesspresso's coorToSqi takes (column, row) counted from
        // 0, so bY - 1 goes first: bX=2, bY=5 becomes coorToSqi(4, 1), which is e2.
        int fromSqi = Chess.coorToSqi(iMyPiecebY - 1, iMyPiecebX - 1);
        int toSqi = Chess.coorToSqi(bY - 1, bX - 1);

        // A result of 0 is treated as "no move joins the selected square and this one".
        Short posmove = main.game.findMove(fromSqi, toSqi);
        if (posmove != 0)
            main.InitHalo(ID, bX, bY, x, y, z, false, "");
    }

    public void VerifyEPMove(String ID, int bX, int bY, float x, float y, float z, Boolean bDest, String CastlingPiece) {
        short possmove;

        int fromSqi = Chess.coorToSqi(iMyPiecebY - 1, iMyPiecebX - 1);
        int toSqi = Chess.coorToSqi(bY - 1, bX - 1);

        possmove = main.game.findMove(fromSqi, toSqi);
        // The "EP" prefix lets ProcessDestinationSelected strip it off again and recover the name
        // of the piece on the adjacent square, which is the one taken en passant.
        if (possmove != 0 || (iMyPiecebX == bX && iMyPiecebY == bY))      // If we have a legal move, or we're hightlighting the source piece
            main.InitHalo("EP" + ID, bX, bY, x, y, z, bDest, CastlingPiece);
    }

    public void VerifyChessMove(String ID, int bX, int bY, float x, float y, float z, Boolean bDest, String CastlingPiece) {
        short possmove;

        int fromSqi = Chess.coorToSqi(iMyPiecebY - 1, iMyPiecebX - 1);
        int toSqi = Chess.coorToSqi(bY - 1, bX - 1);

        possmove = main.game.findMove(fromSqi, toSqi);
        // The source square is highlighted even though no move goes from a square to itself; that
        // is why the coordinate comparison sits beside the findMove test.
        if (possmove != 0 || (iMyPiecebX == bX && iMyPiecebY == bY))      // If we have a legal move, or we're hightlighting the source piece
            main.InitHalo(ID, bX, bY, x, y, z, bDest, CastlingPiece);
    }

    /* CalculatePossibleMoves  This method figures out the valid,
    possible moves a piece can make, depending on its type. */

    @Override
    public Boolean CalculatePossibleMoves(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        // Every call overwrites the selected coordinates and the source square used by
        // VerifyChessMove. Callers that scan many pieces leave these pointing at the last piece
        // scanned.
        main.selectedbX = bX;
        main.selectedbY = bY;
        iMyPiecebX = bX;
        iMyPiecebY = bY;

        switch (type) {
            case "KNIGHT":
                CheckKnight(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                break;
            case "PAWN":
                CheckPawn(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                break;
            case "BISHOP":
                CheckNorthWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorthEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckSouthWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckSouthEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                break;
            case "QUEEN":
                CheckSouth(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorth(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorthWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorthEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckSouthWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckSouthEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                break;
            case "ROOK":
                CheckSouth(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorth(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                break;
            case "KING":
                CheckSouth(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorth(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorthWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckNorthEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckSouthWest(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckSouthEast(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
                CheckCastling(bIncludeMine, name, bX, bY, x, y, z, sColour, cColour);
                break;
        }
        // Always true, whatever the piece type; an unknown type simply produces no candidates.
        return (true);


    }

    // From bX, bY + 1 going South
    private void CheckSouth(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        // Scans toward higher bY one square at a time. The visual z drops by 2 per square, so
        // three squares away is z - 6. A slide stops at the first occupied square, and that square
        // is offered only when it is not my colour, unless bIncludeMine is set.
        int iLoop = 0;
        for (int n = bY + 1; n <= 8; n++) {
            int Loc = ((bX * 10) + (n));
            if (" ".equals(main.boardArray[Loc]) && main.bAttackOnly == false) {
                VerifyChessMove("empty", bX, n, x, y, z - ((n - bY) * 2), true, "");
            } else if (type.equals("PAWN")) {
                /* Black is South - determine if a capture is possible
                to west (can be diagonal only) */
                if (bX > 1) {
                    Loc = ((bX - 1) * 10 + n);
                    if (main.bAttackOnly || ((main.boardArray[Loc].charAt(2) != cColour || bIncludeMine == true))) {
                        VerifyChessMove(main.boardArray[Loc], bX + 1, n, x + 2, y, z - ((n - bY) * 2), true, "");
                    }
                }

                /* Black is South - determine if a capture is possible
                to east (can be diagonal only)  */
                if (bX < 8) {
                    Loc = ((bX + 1) * 10 + n);
                    if (main.bAttackOnly || ((main.boardArray[Loc].charAt(2) != cColour || bIncludeMine == true))) {
                        VerifyChessMove(main.boardArray[Loc], bX - 1, n, x - 2, y, z - ((n - bY) * 2), true, "");
                    }
                }


            } else {
                Loc = ((bX * 10) + (n));
                // okay it's not an open space...it must then be an opposing piece
                if (!(" ".equals(main.boardArray[Loc]))) {
                    if ((main.boardArray[Loc].charAt(2) == cColour && bIncludeMine == false)) {
                        break;     // It's my colour...reject it
                    } else {
                        VerifyChessMove(main.boardArray[Loc], bX, n, x, y, z - ((n - bY) * 2), true, "");
                        break; // break so we don't pick up pieces behind other pieces
                    }
                } else {
                    VerifyChessMove(main.boardArray[Loc], bX, n, x, y, z - ((n - bY) * 2), true, "");
                }
            }
            iLoop++;
            // King moves one square; a black pawn may move two squares only from its home row
            if ("KING".equals(type) || ("PAWN".equals(type) && (bY != 2 || !"B".equals(sColour) || (iLoop >= 2))))
                break;
        }
    }

    // From bX, bY - 1 going North
    private void CheckNorth(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        // Scans toward lower bY. zz grows by 2 per square, so with z = 1 the square two away sits
        // at z = 5.
        int iStart = bY - 1;
        int iLoop = 0;

        for (int n = iStart; n >= 1; n--) {
            int Loc = ((bX * 10) + (n));
            float zz = (bY - n) * 2;
            zz = z + zz;
            if (!(" ".equals(main.boardArray[Loc]))) {
                /* if the piece is a PAWN and the square directly in front is occupied, it cannot move forward,
                 but it can attack diagonally */
                if (type.equals("PAWN")) {
                    Loc = ((bX - 1) * 10 + n);
                    if ((bX > 1) && (main.boardArray[Loc].length() > 1))
                    if ((main.boardArray[Loc].charAt(2) != cColour || bIncludeMine == true))
                        VerifyChessMove(main.boardArray[Loc], bX - 1, n, x + 2, y, z - ((n - bY) * 2), true, "");

                    Loc = ((bX + 1) * 10 + n);
                    if ((bX < 8) && (main.boardArray[Loc].length() > 1))
                    if ((main.boardArray[Loc].charAt(2) != cColour || bIncludeMine == true))
                        VerifyChessMove(main.boardArray[Loc], bX + 1, n, x - 2, y, z - ((n - bY) * 2), true, "");

                } else {
                    /* An occupied square can only be taken if it holds an opposing piece, unless bIncludeMine is set */
                    Loc = ((bX * 10) + (n));
                    if ((main.boardArray[Loc].charAt(2) != cColour) || (bIncludeMine == true))
                        VerifyChessMove(main.boardArray[Loc], bX, n, x, y, zz, true, "");
                }
                // Every occupied square ends the scan, so pieces behind it are never offered.
                break;
            } else {
                VerifyChessMove("empty", bX, n, x, y, zz, true, "");
            }
            iLoop++;
            if (type.equals("KING") || (type.equals("PAWN") && (bY != 7 || !"W".equals(sColour) || iLoop >= 2))) // King moves one square; a white pawn may move two squares only from its home row
                break;
        }
    }

    /**
     * White pawns advance toward higher bX, and each rank moves the visual x by -2. The double
     * step is only tried from bX 2, and only when the first square is empty.
     */
    private void CheckNorthPawn(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        int Loc = 0;
        int EPLoc = 0;
        String sCapture = " ";

        // In attack-only mode forward steps are skipped, because a pawn never attacks the square
        // in front of it.
        if (main.bAttackOnly == false) {
            Loc = ((bX + 1) * 10 + (bY));
            float xx = x - 2;

            /* How all this in and out works ... if a single square is open in front
             * of the pawn, you can move there by calling VerifyChessMove(). Then
             * if his home row, check if the 2nd square is open and call VerifyChessMove()
             * again.  The X & Y values change accordingly,
             */

            if (" ".equals(main.boardArray[Loc])) {
                VerifyChessMove("empty", bX + 1, bY, x - 2, y, z, true, "");
                if (bX == 2) {
                    Loc = ((bX + 2) * 10 + (bY));
                    xx = x - 4;
                    if (" ".equals(main.boardArray[Loc])) {
                        VerifyChessMove("empty", bX + 2, bY, xx, y, z, true, "");
                    }
                }
            }
        } // if (main.bAttackOnly == false))

        /* Then check for diagonal attack(s). */
        if ((bX < 8) && (bY > 1)) {
            // The bY > 1 guard keeps the diagonal from reading column 0, which holds no square.
            // EPLoc is the square beside the pawn, where a pawn taken en passant would stand.
            Loc = ((bX + 1) * 10 + (bY - 1)); // get diagonal square
            EPLoc = ((bX) * 10 + (bY - 1)); // get adjacent square (for En Passent)
            float zz = z + 2;

            // This offer is made before any occupancy test. It is still filtered by findMove
            // inside VerifyChessMove.
            VerifyChessMove(main.boardArray[Loc], bX + 1, bY - 1, x - 2, y, zz, true, "");

            // In attack-only mode an empty diagonal is still offered, since it counts as attacked
            // even with nothing to take.
            if (main.bAttackOnly) {
                if (((main.boardArray[Loc].length() > 1) && (main.boardArray[Loc].charAt(2) != cColour)) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], bX + 1, bY - 1, x - 2, y, z + 2, true, "");
                else if ((" ".equals(main.boardArray[Loc])))
                    VerifyChessMove("empty", bX + 1, bY - 1, x - 2, y, z + 2, true, "");

            } else {


                /* node is a piece - if piece is a different colour, this piece can be taken */
                if (((main.boardArray[Loc].length() > 1) && (main.boardArray[Loc].charAt(2) != cColour)) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], bX + 1, bY - 1, x - 2, y, z + 2, true, "");
                else         // determine if EnPassent is kosher
                    VerifyEPMove(main.boardArray[EPLoc], bX + 1, bY - 1, x - 2, y, z + 2, true, "");
            }

        }

        // Check for the other diagonal capture
        if ((bX < 8) && (bY < 8)) {
            Loc = ((bX + 1) * 10 + (bY + 1)); // get diagonal square
            EPLoc = ((bX) * 10 + (bY + 1)); // get adjacent square (for En Passent)

            float zz = z - 2;
            VerifyChessMove(main.boardArray[Loc], bX + 1, bY + 1, x - 2, y, zz, true, "");

            if (main.bAttackOnly) {
                if (((main.boardArray[Loc].length() > 1) && (main.boardArray[Loc].charAt(2) != cColour)) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], bX + 1, bY + 1, x - 2, y, zz, true, "");
                else if ((" ".equals(main.boardArray[Loc])))
                    VerifyChessMove("empty", bX + 1, bY + 1, x - 2, y, zz, true, "");
            } else {
                if (((main.boardArray[Loc].length() > 1) && (main.boardArray[Loc].charAt(2) != cColour)) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], bX + 1, bY + 1, x - 2, y, zz, true, "");
                else         // determine if EnPassent is kosher
                    VerifyEPMove(main.boardArray[EPLoc], bX + 1, bY + 1, x - 2, y, zz, true, "");
            }
        }

    }

    /**
     * Black pawns advance toward lower bX, and each rank moves the visual x by +2. The double step
     * is only tried from bX 7.
     */
    private void CheckSouthPawn(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        int Loc = 0;
        int EPLoc = 0;

        /* How all this in and out works ... if a single square is open in front
        * of the pawn, you can move there by calling VerifyChessMove(). Then
        * if his home row, check if the 2nd square is open and call VerifyChessMove()
        * again.  The X & Y values change accordingly,
        */

        if (main.bAttackOnly == false) {
            // Loc is the square directly in front. Only if it holds the empty marker is the pawn
            // allowed a forward step.
            Loc = ((bX - 1) * 10 + (bY));
            float xx = x + 2;
            if (" ".equals(main.boardArray[Loc])) {
                VerifyChessMove("empty", bX - 1, bY, x + 2, y, z, true, "");
                if (bX == 7) {
                    Loc = ((bX - 2) * 10 + (bY));
                    xx = x + 4;
                    if (" ".equals(main.boardArray[Loc])) {
                        VerifyChessMove("empty", bX - 2, bY, xx, y, z, true, "");
                    }
                }
            }
        } // if (main.bAttackOnly == false) {

         /* Determine if this Pawn is on left or right boundary.  If it is we
            don't want to check for a diagonal 'take' because it will wrap around */

        // Check for Southeast Capture
        if ((bY < 8) && (bX > 1)) {
            // The bX > 1 guard stops a pawn on bX 1 from reading row 0, which holds no square.
            Loc = ((bX - 1) * 10 + (bY + 1)); // get SouthEast
            EPLoc = ((bX) * 10 + (bY + 1)); // get adjacent square for En Passent later
            float zz = z - 2;

            if (main.bAttackOnly) {
                if (((main.boardArray[Loc].length() > 1) && (main.boardArray[Loc].charAt(2) != cColour)) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], bX - 1, bY + 1, x + 2, y, z - 2, true, "");
                else if (main.boardArray[Loc].equals(" "))
                    VerifyChessMove("empty", bX - 1, bY + 1, x + 2, y, zz, true, "");

            } else {
                // node is a piece, and it is a different colour, this piece can be taken
                if (main.boardArray[Loc].length() > 1) {
                    if (main.boardArray[Loc].charAt(2) != cColour)
                        VerifyChessMove(main.boardArray[Loc], bX - 1, bY + 1, x + 2, y, z - 2, true, "");
                } else         // determine if EnPassent is kosher
                    VerifyEPMove(main.boardArray[EPLoc], bX - 1, bY + 1, x + 2, y, z - 2, true, "");
            }
        } // End of Southeast Capture

        // Check for Southwest Capture
        if ((bY > 1) && (bX > 1)) {
            Loc = ((bX - 1) * 10 + (bY - 1)); // get SouthWest
            EPLoc = ((bX) * 10 + (bY - 1)); // get West immediately for En Passent later
            float zz = z + 2;

            if (main.bAttackOnly) {
                if (((main.boardArray[Loc].length() > 1) && (main.boardArray[Loc].charAt(2) != cColour)) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], bX - 1, bY - 1, x + 2, y, zz, true, "");
                else if (main.boardArray[Loc].equals(" "))
                        VerifyChessMove("empty", bX - 1, bY - 1, x + 2, y, z + 2, true, "");


            } else {
                if (main.boardArray[Loc].length() > 1) {
                    // node is a piece, and it is a different colour, this piece can be taken
                    if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine == true)
                        VerifyChessMove(main.boardArray[Loc], bX - 1, bY - 1, x + 2, y, z + 2, true, "");
                } else {
                    // determine if EnPassent is kosher
                    VerifyEPMove(main.boardArray[EPLoc], bX - 1, bY - 1, x + 2, y, z + 2, true, "");
                }
            }


        } // End of Southwest Capture
    }

    /**
     * Slides toward lower bX; each square adds 2 to the visual x. Kings stop after one square, and
     * the first occupied square ends the slide.
     */
    private void CheckWest(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {

        for (int n = bX - 1; n >= 1; n--) {
            int Loc = ((n * 10) + bY);
            if (!(" ".equals(main.boardArray[Loc]))) {
                if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine == true)
                    VerifyChessMove(main.boardArray[Loc], n, bY, x + ((bX - n) * 2), y, z, true, "");
                break;
            } else
                VerifyChessMove("empty", n, bY, x + ((bX - n) * 2), y, z, true, "");
            if ("KING".equals(type)) break;
        }

    }

    /**
     * Destinations outside 1..8 are dropped before boardArray is read, so the index stays within
     * 11..88.
     */
    private void CheckKnightOneSqaure(Boolean bIncludeMine, String name, int bX, int bY, int bNewX, int bNewZ, float x, float y, float z, String sColour, char cColour) {

        if (!((bNewX < 1) || (bNewX > 8) || (bNewZ < 1) || (bNewZ > 8))) {
            // xOffSet and zOffset are source minus target, so bX - xOffSet is the target again. A
            // knight at bX 1, bY 2 going to 3, 3 gives offsets -2 and -1, and a visual target of x
            // - 4, z - 2.
            int xOffSet = (bX - bNewX);
            int zOffset = (bY - bNewZ);

            int Loc = (bNewX * 10) + (bNewZ);
            if (" ".equals(main.boardArray[Loc])) {
                VerifyChessMove("empty", bX - xOffSet, bY - zOffset, x + (xOffSet * 2), y, z + zOffset * 2, true, "");
            } else if ((main.boardArray[Loc].charAt(2) != cColour) || (bIncludeMine == true)) {
                VerifyChessMove(main.boardArray[Loc], bX - xOffSet, bY - zOffset, x + (xOffSet * 2), y, z + zOffset * 2, true, "");
            }
        }
    }

    /**
     * All eight L-shaped targets are tried; CheckKnightOneSqaure discards those off the board.
     */
    private void CheckKnight(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        /* tests all eight L-shaped knight destinations */

        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX - 2, bY - 1, x, y, z, sColour, cColour);
        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX - 2, bY + 1, x, y, z, sColour, cColour);
        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX - 1, bY + 2, x, y, z, sColour, cColour);
        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX - 1, bY - 2, x, y, z, sColour, cColour);
        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX + 1, bY - 2, x, y, z, sColour, cColour);
        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX + 1, bY + 2, x, y, z, sColour, cColour);
        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX + 2, bY - 1, x, y, z, sColour, cColour);
        CheckKnightOneSqaure(bIncludeMine, name, bX, bY, bX + 2, bY + 1, x, y, z, sColour, cColour);

    }

    /**
     * n and xStart advance together, so each one bounds bX; the scan ends once either coordinate
     * leaves 1..8. Empty diagonals are never offered to pawns, which may only take diagonally.
     */
    private void CheckNorthWest(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        int xStart = bX + 1;
        int yStart = bY - 1;
        for (int n = xStart; ((n <= 8) && (yStart >= 1)) & (xStart <= 8) && (yStart <= 8) && (xStart >= 1); n++) {
            int xx = (bX - xStart) * 2;
            int zz = (bY - yStart) * 2;

            int Loc = (n * 10) + yStart;
            if (" ".equals(main.boardArray[Loc]) && (xStart >= 1)) {
                if (!"PAWN".equals(type))
                    VerifyChessMove("empty", xStart, yStart, x + xx, y, z + zz, true, "");
            } else {
                if ((main.boardArray[Loc].charAt(2) != cColour) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], xStart, yStart, x + xx, y, z + zz, true, "");
                break;
            }

            // Kings and pawns stop after the first diagonal square.
            if (type.equals("KING")) break;
            if (type.equals("PAWN")) break;
            yStart--;
            xStart++;
        }
    }

    /**
     * Diagonal toward lower bX and lower bY; the same rules apply as in CheckNorthWest.
     */
    private void CheckSouthWest(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        int xStart = bX - 1;
        int yStart = bY - 1;
        for (int n = xStart; ((n >= 1) && (yStart >= 1)) & (xStart <= 8) && (yStart <= 8) && (xStart >= 1); n--) {
            int xx = (bX - xStart) * 2;
            int zz = (bY - yStart) * 2;
            int Loc = (n * 10) + yStart;
            if (" ".equals(main.boardArray[Loc]) && (xStart >= 1)) {
                if (!"PAWN".equals(type))
                    VerifyChessMove("empty", xStart, yStart, x + xx, y, z + zz, true, "");
            } else {

                if ((main.boardArray[Loc].charAt(2) != cColour) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], xStart, yStart, x + xx, y, z + zz, true, "");
                break;
            }

            if (type.equals("KING")) break;
            if (type.equals("PAWN")) break;
            xStart--;
            yStart--;
        }

    }

    /**
     * Diagonal toward higher bX and higher bY. With bX 4, bY 4 the first square is 5, 5, drawn at
     * x - 2, z - 2.
     */
    private void CheckNorthEast(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        int xStart = bX + 1;
        int yStart = bY + 1;
        for (int n = xStart; ((n <= 8) && (yStart >= 1)) & (xStart <= 8) && (yStart <= 8) && (xStart >= 1); n++) {
            int xx = (bX - xStart) * 2;
            int zz = (bY - yStart) * 2;
            int Loc = (n * 10) + yStart;


            if (" ".equals(main.boardArray[Loc])) {
                if (!"PAWN".equals(type))
                    VerifyChessMove("empty", xStart, yStart, x + xx, y, z + zz, true, "");
            } else {
                if ((main.boardArray[Loc].charAt(2) != cColour) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], xStart, yStart, x + xx, y, z + zz, true, "");
                break;
            }

            if (type.equals("KING")) break;
            if (type.equals("PAWN")) break;
            yStart++;
            xStart++;
        }
    }

    /**
     * Diagonal toward lower bX and higher bY; it stops at the first occupied square.
     */
    private void CheckSouthEast(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        int xStart = bX - 1;
        int yStart = bY + 1;
        for (int n = xStart; ((n >= 1) && (yStart >= 1)) & (xStart <= 8) && (yStart <= 8) && (xStart >= 1); n--) {
            int xx = (bX - xStart) * 2;
            int zz = (bY - yStart) * 2;
            int Loc = (n * 10) + yStart;
            if (" ".equals(main.boardArray[Loc]) && (xStart <= 8)) {
                if (!"PAWN".equals(type))
                    VerifyChessMove("empty", xStart, yStart, x + xx, y, z + zz, true, "");
            } else {

                if ((main.boardArray[Loc].charAt(2) != cColour) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], xStart, yStart, x + xx, y, z + zz, true, "");
                break;
            }
            if (type.equals("KING")) break;
            if (type.equals("PAWN")) break;
            yStart++;
            xStart--;
        }
    }

    /**
     * Slides toward higher bX; each square subtracts 2 from the visual x.
     */
    private void CheckEast(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        for (int n = bX + 1; n <= 8; n++) {
            int Loc = ((n * 10) + bY);
            if (!(" ".equals(main.boardArray[Loc]))) {
                if ((main.boardArray[Loc].charAt(2) != cColour) || (bIncludeMine == true))
                    VerifyChessMove(main.boardArray[Loc], n, bY, x + ((bX - n) * 2), y, z, true, "");
                break;
            } else
                VerifyChessMove("empty", n, bY, x + ((bX - n) * 2), y, z, true, "");
            if (type.equals("KING")) break;
            if (type.equals("PAWN")) break;
        }
    }

    /* CalcAllAttacks (Chess, not AI)
    Calculte which squares are under attack and
    store the info in the userdata of each square */
    @Override
    public Boolean CalcAllAttacks(String AttackingColour) {

        // bAttackOnly switches the scanners to attack mode: pawn diagonals are offered even when
        // empty, and forward pawn steps and plain empty squares in CheckSouth are skipped. It must
        // be cleared afterwards, or later piece selections would scan the same way.
        main.bAttackOnly = true;

        // Mark all destination tiles as not under attack
        for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {
            Geometry destTile = (Geometry) main.destTilesNode.getChild(n);
            destTile.setUserData("UnderAttack", false);
        }

        /* Loop throgh all pieces, and if they match the requested colour, deterine
        all possible moves */
        Boolean bPossibleMove = false;
        // Each CalculatePossibleMoves call below overwrites iMyPiecebX/Y and main.selectedbX/Y.
        // After this loop they refer to the last piece scanned, not to the player's selection.
        for (int n = 0; n < main.getPieceNode().getQuantity(); n++) {


            Geometry pieceGeom = (Geometry) main.getPieceNode().getChild(n);

            // Get Data
            String name = pieceGeom.getName();
            String type = (String) pieceGeom.getUserData("type");
            int bX = (int) pieceGeom.getUserData("bX");
            int bY = (int) pieceGeom.getUserData("bY");
            float x = (float) pieceGeom.getUserData("x");
            float y = (float) pieceGeom.getUserData("y");
            float z = (float) pieceGeom.getUserData("z");
            String sColour = (String) pieceGeom.getUserData("colour");
            char cColour = sColour.charAt(0);
            // "Both" scans every piece regardless of colour.
            if (sColour.equals(AttackingColour) || AttackingColour.equals("Both")) {
                bPossibleMove = CalculatePossibleMoves(false, name, type, bX, bY, x, y, z, sColour, cColour);
            }

        }
        main.bAttackOnly = false;
        // CalculatePossibleMoves always returns true, so this is true exactly when at least one
        // piece of the requested colour was scanned.
        return bPossibleMove;
    }

    /* CheckCastling finds the two valid locations a King can
    move to when castling with either a Queen or King side rook */
    private void CheckCastling(Boolean bIncludeMine, String name, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        // Only the two king names are handled; any other name offers no castling square.
        switch (name) {
            case "XXWK":

                // The target is offered only when the game accepts this fixed move value as legal
                // in the current position. The tile carries the rook name, so confirming it also
                // moves that rook in TransmitMovePT2.
                if (main.game.legalMove((short) 29060) == true) {
                    VerifyChessMove("empty", 1, 7, 7, 0, -5, true, "XXWKR");
                }


                if (main.game.legalMove((short) 28804) == true) {
                    VerifyChessMove("empty", 1, 3, 7, 0, 3, true, "XXWQR");
                }
                break;

            case "XXBK":

                if (main.game.legalMove((short) 32700) == true) {
                    VerifyChessMove("empty", 8, 7, -7, 0, -5, true, "XXBKR");
                }

                if (main.game.legalMove((short) 32444) == true) {
                    VerifyChessMove("empty", 8, 3, -7, 0, 3, true, "XXBQR");
                }
                break;
        }
    }


    private void CheckPawn(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour) {
        // Any colour other than "W" is scanned as black, moving toward lower bX.
        if (sColour.equals("W"))
            CheckNorthPawn(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);
        else
            CheckSouthPawn(bIncludeMine, name, type, bX, bY, x, y, z, sColour, cColour);

    }

    // Gets the status of castling related pieces (K,R and R) to see if they have moved
    private Boolean HasMoved(String PieceName) {

        // A missing flag means the piece has not moved. Flags are written by CheckStatusChanges
        // and never cleared here.
        if (main.StaticDataNode.getUserData(PieceName) != null) {
            return (Boolean) main.StaticDataNode.getUserData(PieceName);
        } else {
            return false;
        }

    }

    private boolean UnderAttack(int TargetbX, int TargetbY) {

        return false;
    }

    /* Is Square Under attack
    Accepts direct board co-ordinates and returns true or false
    */
    public boolean IsSquareUnderAttack(String AttackingColour, int bX, int bY) {
        // Runs a full attack pass first, then reads back the UnderAttack flags left on the
        // destination tiles.
        CalcAllAttacks(AttackingColour);

        int sbX = 0;
        int sbY = 0;

        for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {

            Geometry sq = (Geometry) main.destTilesNode.getChild(n);
            if ((Boolean) sq.getUserData("UnderAttack") == true) {
                sbX = (int) sq.getUserData("bX");
                sbY = (int) sq.getUserData("bY");
                if (sbX == bX && sbY == bY) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getMyKingName() {
        if (main.sMyColour.equals("W"))
            return "XXWK";
        else
            return "XXBK";

    }

    /* IsKingInCheck  Is our king threatened? */
    public String IsKingInCheck(String KingName, String sAttackingColour) {

        // Runs a full attack pass for sAttackingColour. The answer comes back as the string "YES"
        // or "NO".
        Geometry KingNode = (Geometry) main.getPieceNode().getChild(KingName);

        if (IsSquareUnderAttack(sAttackingColour,
                        (int) KingNode.getUserData("bX"),
                        (int) KingNode.getUserData("bY"))
                == true) {
            return ("YES");
        } else
            return ("NO");
    }

    /* CheckStatusChanges
     * Records that a king or rook has moved (relevant for castling) */
    private void CheckStatusChanges(String PieceName) {
        // Records the first move of a king or rook under its name in StaticDataNode; HasMoved
        // reads it back. Other pieces are ignored.
        switch (PieceName) {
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

    /* Init and Cleanup: Self Explanatory */
    @Override
    public void initialize(final AppStateManager stateManager, final Application app) {
        super.initialize(stateManager, app);
    }

    @Override
    public void update(final float tpf) {
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }


    /* ProcessPieceSelected handles normal program flow
    rather than hints, AI or Autoplay */

    @Override
    public void ProcessPieceSelected(String sSelectedName, Geometry gSelectedItem) {
        // Board coordinates come from the geometry's user data, which PerformMove keeps in step
        // with boardArray.
        float x1 = (float) gSelectedItem.getUserData("x");
        float y1 = (float) gSelectedItem.getUserData("y");
        float z1 = (float) gSelectedItem.getUserData("z");
        String pieceColour = ((String) gSelectedItem.getUserData("colour"));
        String pieceType = ((String) gSelectedItem.getUserData("type"));
        int bX = (int) gSelectedItem.getUserData("bX");
        int bY = (int) gSelectedItem.getUserData("bY");

        if (pieceColour.equals(main.sMyColour)) {
            // Click on one of MY pieces (from which we can choose a destination to move)
            main.ResetDestNodes(false);
            // These must be set before the HALO call, because VerifyChessMove only highlights the
            // source square when its coordinates match these fields.
            iMyPiecebX = bX;                // Used for verifying Chess Move
            iMyPiecebY = bY;                // Used for verifying Chess Move
            // Highlight the selected piece and compute all possible moves
            VerifyChessMove("HALO", bX, bY, x1, y1, z1, true, "");
            CalculatePossibleMoves(false, sSelectedName, pieceType, bX, bY, x1, y1, z1, pieceColour, pieceColour.charAt(0));

            main.sLastSelectedName = sSelectedName;
            main.selectedbX = bX;
            main.selectedbY = bY;
        } else {
            // Clicked on an opposing piece: try to capture it with the previously selected piece
            if (!"".equals(main.sLastSelectedName)) {
                Geometry fromsp = (Geometry) main.getPieceNode().getChild(main.sLastSelectedName);
                int frombX = (int) fromsp.getUserData("bX");
                int frombY = (int) fromsp.getUserData("bY");
                float fromx = (float) fromsp.getUserData("x");
                float fromy = (float) fromsp.getUserData("y");
                float fromz = (float) fromsp.getUserData("z");

                // We are getting user data of the destination here
                Geometry sp = (Geometry) main.getPieceNode().getChild(sSelectedName);
                String GameID = (String) sp.getUserData("GameID");
                int destbX = (int) sp.getUserData("bX");
                int destbY = (int) sp.getUserData("bY");
                float destx = (float) sp.getUserData("x");
                float desty = (float) sp.getUserData("y");
                float destz = (float) sp.getUserData("z");

                int destNodebX = -1;
                int destNodebY = -1;
                String ID = "";
                for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {
                    destNodebX = (int) main.destTilesNode.getChild(n).getUserData("bX");
                    destNodebY = (int) main.destTilesNode.getChild(n).getUserData("bY");
                    ID = (String) main.destTilesNode.getChild(n).getUserData("ID");
                    String CastlingPiece = (String) main.destTilesNode.getChild(n).getUserData("CastlingPiece");

                    if (destNodebX == destbX && destNodebY == destbY) {
                        // Only tiles lit by the last scan carry a non-empty ID. Clicking a piece
                        // on a square that was not offered therefore starts no move.
                        if (!("".equals(ID))) {
                            // This method moves the piece tentatively to previously calculated spot on the board;
                            if (TransmitMovePT1(main.sLastSelectedName, frombX, frombY, fromx, fromy, fromz, destbX, destbY, destx, desty, destz, sSelectedName, "MOVE", CastlingPiece) == true)
                                break;
                        }

                    }
                } // End For
            }

        }

    }

    @Override
    public void ProcessDestinationSelected(Geometry destObject) {

        // Get Source & Destination Location Info
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(main.sLastSelectedName);
        int sourcebX = (int) sourceObject.getUserData("bX");
        int sourcebY = (int) sourceObject.getUserData("bY");
        float sourceX = (float) sourceObject.getUserData("x");
        float sourceY = (float) sourceObject.getUserData("y");
        float sourceZ = (float) sourceObject.getUserData("z");

        // Get destination from selected object
        int destbX = (int) destObject.getUserData("bX");
        int destbY = (int) destObject.getUserData("bY");
        float destX = (float) destObject.getUserData("x");
        float destY = (float) destObject.getUserData("y");
        float destZ = (float) destObject.getUserData("z");
        String pieceType = (String) destObject.getUserData("type");

        String ID = (String) destObject.getUserData("ID");

        String sCaptured = "";

        // An empty ID is accepted as well as the "empty" and "EP" destinations.
        if ((pieceType.equals("destination") && ID.equals("empty")) || (pieceType.equals("destination") && ID.startsWith("EP")) || (ID.equals(""))) {
            String CastlingPiece = (String) destObject.getUserData("castlingpiece");
            if (ID.startsWith("EP")) {
                // An ID of "EP" followed by a piece name yields that name as the captured piece.
                sCaptured = ID.substring(2, ID.length());
            }
            // This method moves the piece tentatively to previously calculated spot on the board;
            TransmitMovePT1(main.sLastSelectedName, sourcebX, sourcebY, sourceX, sourceY, sourceZ, destbX, destbY, destX, destY, destZ, sCaptured, "MOVE", CastlingPiece);

        }

    }

    /* TransmitMovePT2 Part 2 of 2 Here is where the Logical and Physical
   moves officially commit to the move.  This is called if/when the player
   confirms the popup dialog */

    @Override
    public Boolean TransmitMovePT2() {
        // These values were stashed by TransmitMovePT1 or ProcessAIMoveFromServer before
        // confirmation or the AI reply.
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

        /* We are now ready to officially commit to the move, both Logically and Physically.
        * Here we are interrogating the ChessPresso component to see if we've made
        * a legal move.
        */

        int fromSqi = Chess.coorToSqi(frombY - 1, frombX - 1);
        int toSqi = Chess.coorToSqi(destbY - 1, destbX - 1);

        short move = game.findMove(fromSqi, toSqi);

        game.position.getLastMove();
        Short lastShortGameMove = game.position.getLastShortMove();

        // An illegal move is reported and abandoned before doMove, so no message is sent and the
        // position is unchanged.
        if (game.legalMove(move) == false) {
            game.getStone(frombY, frombX);
            String mess = "Move: " + frombY + "," + frombX + "  To  " + destbY + "," + destbX;
            main.ShowAlert("Illegal Move", mess, "", "Dismiss", "**", 10);
            return null;

        }

        // doMove comes before getFEN so that the FEN sent with the move already contains it.
        game.doMove(move);

        game.position.getToPlay();

        String sGamePosition = game.position.getFEN();  // Get text representation of the entire board


        // The rook's AUX message goes out before the king's MOVE message, and each carries the FEN
        // read after doMove.
        if (!"".equals(CastlingPiece) && CastlingPiece != null) {
            // Also move the rook involved in castling
            switch (CastlingPiece) {
                case "XXWQR":

                    // Rook squares are fixed: the queen-side rook goes from bY 1 to 4, the
                    // king-side rook from bY 8 to 6, on bX 1 for white and bX 8 for black.
                    this.SendAUX("XXWQR", 1, 1, -1, -1, -1, 1, 4, 7, 0, 1, "", "AUX");

                    break;
                case "XXWKR":

                    this.SendAUX("XXWKR", 1, 8, -1, -1, -1, 1, 6, 7, 0, -3, "", "AUX");

                    break;
                case "XXBQR":

                    this.SendAUX("XXBQR", 8, 1, -1, -1, -1, 8, 4, -7, 0, 1, "", "AUX");

                    break;
                case "XXBKR":

                    this.SendAUX("XXBKR", 8, 8, -1, -1, -1, 8, 6, -7, 0, -3, "", "AUX");

                    break;
            }
        }

        MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName, sName, String.valueOf(frombX), String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz), String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, sGamePosition, "", "");
        movemsg.setReliable(true);                   // Reliable messages guarantee that the messages will arrive but not necessarily in the sent order
        main.getComms().sendMessageViaServer(movemsg);
        main.highlightLastMove(fromx, fromz, destx, destz);
        // Both the illegal and the committed path return null.
        return null;
    }

    private void log(String logText) {
    }

    @Override
    /* Checks the position for checkmate, stalemate or check and reports it */
    public void CheckIfGameOver(String col) {
        Position pos = main.game.position;

        // col is the side that did not just move, so a mate with col "B" means black is mated and
        // white wins.
        if (pos.isMate()) {
            if (col.equals("B"))
                main.GameOverMessage = "Checkmate.  White Wins";
            else
                main.GameOverMessage = "Checkmate.  Black Wins";
            main.GameOver = true;

            main.getComms().SendEndGameMessage(main.sMyGameID, main.sOpponentName, main.sMyName, "CheckMate", main.GameOverMessage);
        } else if (game.position.getHalfMoveClock() < 100 && !game.position.isStaleMate()) {
            String sMess;
            if (game.position.isCheck()) {

                // chesspresso uses 0 for white to play.
                if (game.position.getToPlay() == 0) {
                    sMess = "White is in Check";
                } else {
                    sMess = "Black is in Check";
                }
                main.GUIMessage(sMess);
            }
        } else {
            // Stalemate, or a draw by the fifty-move rule
            main.GUIMessage("Stalemate");
            // Both draw cases send the "StaleMate" end type; only GameOverMessage tells them
            // apart.
            main.GameOverMessage = game.position.isStaleMate() ? "Stalemate. It's a draw." : "Draw by the fifty-move rule.";
            main.GameOver = true;
            main.getComms().SendEndGameMessage(main.sMyGameID, main.sOpponentName, main.sMyName, "StaleMate", main.GameOverMessage);
        }

    }

    @Override
    public void ConfirmTrialMoves() {
    }


    @Override
    public void RevertPhysicalPiece(String tmpSourceName, float tmpsourceX, float tmpsourceY, float tmpsourceZ, String tmpPieceTaken) {
        Geometry fr = (Geometry) main.pieceNode.getChild(tmpSourceName);

        float oldx = fr.getLocalTranslation().x;
        float oldy = fr.getLocalTranslation().y;
        float oldz = fr.getLocalTranslation().z;

        // The piece is animated back to the stored source coordinates, at height 0.
        main.startPieceMove(oldx, 0, oldz, tmpsourceX, 0, tmpsourceZ, fr, 0);
        // Only the piece recorded by the last TrialPhysicalMove is restored; UnSuspendPiece
        // ignores names not under suspendNode.
        if (!(main.sLastCapturePiece.equals("")))
            UnSuspendPiece(main.sLastCapturePiece);     // Retuns piece back to board

    }

    @Override
    public void UnSuspendPiece(String sSelectedName) {
        // Does nothing when the piece is not under suspendNode, so calling it for a piece that was
        // never set aside has no effect.
        Geometry sp = (Geometry) main.suspendNode.getChild(sSelectedName);
        if (sp != null) {
            main.pieceNode.attachChild(sp);
        }
    }


    /* This is the Performing the Move.  Whether it is the move we made ourselves,
    an AI move or a move from the opposing human player, it arrives here
    via the server. */
    @Override
    public synchronized Boolean PerformMove(String sourceName, String destName, int sourcebX, int sourcebY, float sourceX, float sourceY, float sourceZ, int destbX, int destbY, float destX, float destY, float destZ, String CommandType, String sGamePosition) {
        // Replicate the move coming from the server or local device

        // Update with the game position sent along with the move
        Position position = new Position(sGamePosition);
        // The received FEN replaces the local position outright, so after this call the game
        // position matches the sender's.
        game.position = position;                           // Useful to have this accurate regardless of player vs AI

        // Perform Move
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(sourceName);
        String type = ((String) sourceObject.getUserData("type"));
        String col = ((String) sourceObject.getUserData("colour"));

        // Pieces always land at height 0, whatever height arrived in the message.
        destY = 0;

        // Get Current Co-Ordinates, from Node object, because bX and bY may be out of date
        float oldx = sourceObject.getLocalTranslation().x;
        float oldy = sourceObject.getLocalTranslation().y;
        float oldz = sourceObject.getLocalTranslation().z;

        // A piece already at the target x and z, or any piece during an AI move, is placed
        // directly; otherwise it is animated from where it stands now.
        if (oldx == destX && oldz == destZ || bAIMoveInProgress == true)
            sourceObject.setLocalTranslation(destX, destY, destZ);
        else
            main.startPieceMove(oldx, oldy, oldz, destX, 0, destZ, sourceObject, 0);

        sourceObject.setUserData("bX", destbX);
        sourceObject.setUserData("bY", destbY);
        sourceObject.setUserData("x", destX);
        sourceObject.setUserData("y", destY);
        sourceObject.setUserData("z", destZ);

        // Records king and rook moves for castling.
        CheckStatusChanges(sourceName);

        // Put back any piece that was 'taken' in the Trial Move, then capture it
        if (!destName.isEmpty()) {
            // We are taking a piece
            UnSuspendPiece(destName);  // Returns piece back to board
            // A piece set aside during a trial move is back on pieceNode before CapturePiece runs;
            // if it was never set aside, the reattach does nothing.
            main.CapturePiece(destName);
        }

        // Update Piece in boardArray
        int Loc = ((sourcebX * 10) + sourcebY); // get location from incoming message
        int newLoc = ((destbX * 10) + destbY);
        String sThis = main.boardArray[Loc];
        // The destination entry is overwritten, which removes a captured piece's name. The source
        // becomes a single space, the empty marker the scanners test for.
        main.boardArray[newLoc] = sThis;
        main.boardArray[Loc] = " ";

        /* Special Case: If we've got a PAWN reaching
         end of the board, change to QUEEN. */

        if ("PAWN".equals(type) && destbX == 8 && "W".equals(col)) {
            main.getPieceNode().detachChildNamed(sourceName);
            main.CreatePiece(sourceName, destX, destY, destZ, -20, 0, destbX, destbY, col, "QUEEN", false, 20, 20, 5, 5, 0);
            main.bMoveInProgress = false;
            main.bPieceTravelling = false;
        }

        if ("PAWN".equals(type) && destbX == 1 && "B".equals(col)) {
            main.getPieceNode().detachChildNamed(sourceName);
            main.CreatePiece(sourceName, destX, destY, destZ, -20, 0, destbX, destbY, col, "QUEEN", false, 20, 20, 5, 5, 0);
            main.bMoveInProgress = false;
            main.bPieceTravelling = false;
        }

        // Only MOVE messages run the game-over check, so the rook half of castling (AUX) does not
        // report a second time.
        if (CommandType.equals("MOVE")) {
            // Check if gameOver results from incoming Message
            if (col.equals("W"))            // handles end of game (Checkmate)
                CheckIfGameOver("B");
            else
                CheckIfGameOver("W");

        }


        main.sLastSelectedName = "";
        main.ResetDestNodes(false);

        main.highlightLastMove(sourceX, sourceZ, destX, destZ);

        //Update Labels
        main.CalculateScores();

        return true;

    }

    @Override
    public int RankMoveArray(String[] AIMoveArray, int iNumberOfMoves) {
        // Each move string has at least 11 colon-separated fields. Field 9, the capture, is
        // rebuilt empty; field 10 is an integer rank. TopRank starts at 0, so with no moves, or
        // only negative ranks, 0 is returned.
        String thisMoveArray[] = new String[999];
        int TopRank = 0;
        /* Iterate through array, clearing the capture field and finding the top rank */
        for (int n = 0; n < iNumberOfMoves; n++) {
            thisMoveArray = AIMoveArray[n].split(":");
            String sCapture = "";

            String sAIMove;

            /* Rebuild the move string with an empty capture field */
            sAIMove = thisMoveArray[0] + ":" + thisMoveArray[1] + ":" + thisMoveArray[2] + ":" +
                    thisMoveArray[3] + ":" + thisMoveArray[4] + ":" + thisMoveArray[5] + ":" +
                    thisMoveArray[6] + ":" + thisMoveArray[7] + ":" + thisMoveArray[8] + ":" +
                    sCapture + ":" + thisMoveArray[10];

            AIMoveArray[n] = sAIMove; // and refresh line

            /* keep track of the highest rank */
            if (Integer.parseInt(thisMoveArray[10]) > TopRank)
                TopRank = Integer.parseInt(thisMoveArray[10]);
        }
        return TopRank;
    }

    private String[] ChangeRank(String[] thisMoveArray, int Amount) {
        // Changes the array in place and returns the same array: a rank of "40" with Amount 15
        // becomes "55".
        int iRank = Integer.parseInt(thisMoveArray[10]);
        iRank = iRank + Amount;
        thisMoveArray[10] = String.valueOf(iRank);
        return thisMoveArray;
    }

    private void displayGameArray(String[][] game) {
        for (int i = 1; i <= 8; i++) {
            String row = "";
            for (int j = 1; j <= 8; j++) {
                // Entries are read as game[j][i] and split on ':'; each non-empty entry needs at
                // least three fields.
                if (!(game[j][i].equals(""))) {
                    String[] aPiece = game[j][i].split(":");
                    String sPieceType = String.format("|%15.15s|", String.valueOf(j) + String.valueOf(i) + "  " + aPiece[1] + " " + aPiece[2]);
                    row += sPieceType;
                } else {
                    String sPieceType = String.format("|%15.15s|", "");
                    row += sPieceType;
                }


            }
        }
    }

    @Override
    public void MakeBestMove(String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra) {
    }

    @Override
    public void RequestAIMoveFromServer() {
        // The whole position goes as FEN, so the reply does not depend on any earlier message.
        String sGamePosition = game.position.getFEN();  // Get text representation of the entire board
        ClientAIMoveMessage AIMessage = new ClientAIMoveMessage(sGamePosition);
        AIMessage.setReliable(true);                   // Reliable messages guarantee that the messages will arrive but not necessarily in the sent order
        main.getComms().sendMessageViaServer(AIMessage);
    }

    /* This receives the 4 character AI Move: (eg:e2e4)*/
    @Override
    public void ProcessAIMoveFromServer(String move) {

        // The move arrives as file letter then rank digit, twice. "e2e4" gives c1=4, r1=1, c2=4,
        // r2=3, so the source index is (2*10)+5 = 25 and the destination 45.
        bAIMoveInProgress = true;

        main.bGlobalModal = false;      // Release door

        int r1 = move.charAt(1) - '1';
        int c1 = move.charAt(0) - 'a';
        int r2 = move.charAt(3) - '1';
        int c2 = move.charAt(2) - 'a';


        Position pos = main.game.position;

        Boolean bGameOver = pos.isTerminal();
        Boolean bIsStaleMate = pos.isStaleMate();
        Boolean bIsCheckmate = pos.isMate();
        Boolean bCanMove = pos.canMove();

        String sPiece = "";
        String sDestPiece = "";
        String sFinalMoveDestbX;
        String sFinalMoveDestbY;
        String sCaptured = "";
        float fromx = 0;
        float fromy = 0;
        float fromz = 0;

        float destx = 0;
        float desty = 0;
        float destz = 0;

        // bConfirmMove is cleared while the AI move is prepared and restored before it is
        // committed.
        Boolean bSave = main.bConfirmMove;

        // A move equal to this value is treated as resignation, and no move is made.
        if ("-32768".equals(move)) {
            main.GameOverMessage = "Quill Resigned";
            main.getComms().SendEndGameMessage(main.sMyGameID, "Quill", main.sMyName, "Resigned", main.GameOverMessage);
        } else {
            sFinalMoveDestbX = String.valueOf(r2 + 1);
            sFinalMoveDestbY = String.valueOf(c2 + 1);

            int Loc = ((r1 + 1) * 10) + (c1 + 1);   // get location from incoming message
            sPiece = main.boardArray[Loc];                   // Name of the piece on the source square
            Geometry sp = (Geometry) main.pieceNode.getChild(sPiece);
            fromx = (float) sp.getUserData("x");
            fromy = (float) sp.getUserData("y");
            fromz = (float) sp.getUserData("z");

            Loc = ((r2 + 1) * 10) + (c2 + 1);   // get location from incoming message
            sDestPiece = main.boardArray[Loc];

            main.bConfirmMove = false;      // Set state machine to AutoMode

            main.sLastSelectedName = sPiece;                   // Mimmic Player behavior.  Player will only click a piece, not a square
            Geometry destObject = (Geometry) main.pieceNode.getChild(sDestPiece);

            // An empty destination is looked up as a tile named by bX followed by bY, such as "45"
            // for e4.
            if (destObject == null) {
                // Destination is Empty (not occupied by a piece)
                destObject = (Geometry) main.destTilesNode.getChild(sFinalMoveDestbX + sFinalMoveDestbY);
            }


            destx = (float) destObject.getUserData("x");
            desty = (float) destObject.getUserData("y");
            destz = (float) destObject.getUserData("z");
            sCaptured = "";

            Loc = ((r2 + 1) * 10) + (c2 + 1);   // get location from incoming message
            sCaptured = main.boardArray[Loc];


            main.tmpSourceName = sPiece;
            main.tmpsourcebX = r1 + 1;
            main.tmpsourcebY = c1 + 1;
            main.tmpsourceX = fromx;
            main.tmpsourceY = fromy;
            main.tmpsourceZ = fromz;

            main.tmpdestbX = r2 + 1;
            main.tmpdestbY = c2 + 1;
            main.tmpdestX = destx;
            main.tmpdestY = desty;
            main.tmpdestZ = destz;

            main.sName = sPiece;
            main.sCapturePiece = sCaptured;
            main.CommandType = "MOVE";
            main.CastlingPiece = "";
            main.bConfirmMove = bSave;  // Resets Human/AI control.
            bAIMoveInProgress = false;


            // Only the black king is checked. A sideways move of more than one file marks
            // castling: bY 5 to 7 gives 5 - 7 = -2, the king-side rook.
            if (main.sLastSelectedName.equals("XXBK")) {
                // Check if we are castling by testing if the king moved more than one square sideways
                if ((main.tmpsourcebY - main.tmpdestbY) < -1) {
                    main.CastlingPiece = "XXBKR";
                } else if ((main.tmpsourcebY - main.tmpdestbY) > 1) {
                    main.CastlingPiece = "XXBQR";
                }

            }

            // This skips the trial move and the confirm popup and commits straight away.
            TransmitMovePT2();  // Send Move to Server

        }
    }

    // This determines all the possible moves of the black pieces

    private String[] getAllMoves(String[][] game) {
        // Slot 0 holds the move count as a string and moves start at slot 1, which is why lCount
        // starts at 1; at most 9998 moves fit.
        int lCount = 1;
        String[] movesList = new String[9999];

        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 8; j++) {
                if (!(game[i][j].equals(""))) {      // square is occupied by piece
                    // Piece strings are name:type:colour:bX:bY.
                    String[] aPiece = game[i][j].split(":");

                    String sPieceName = aPiece[0];
                    String sPieceType = aPiece[1];
                    String sPieceColour = aPiece[2];
                    String bX = aPiece[3];
                    String bY = aPiece[4];

                    if (sPieceColour.equals("B")) {
                        // Only the black pieces are evaluated
                        CalculatePossibleMoves(false, sPieceName, sPieceType, i, j, 0, 0, 0, sPieceColour, sPieceColour.charAt(0));
                        for (int z = 0; z < main.destTilesNode.getQuantity(); z++) {
                            Geometry dest = (Geometry) main.destTilesNode.getChild(z);
                            String ID = (String) dest.getUserData("ID");
                            if (!(ID.equals(""))) {
                                // The first two characters of the tile name are read as its bX and
                                // bY, so tile names must begin with those two digits.
                                char[] nameArray = dest.getName().toCharArray();
                                // A black pawn with bX "7", bY "5" that reaches tile "55" is
                                // stored as "7:5:5:5:name:PAWN:B".
                                movesList[lCount] = bX + ":" + bY + ":" + nameArray[0] + ":" + nameArray[1] + ":" + sPieceName + ":" + sPieceType + ":" + sPieceColour;
                                lCount++;
                            }
                        }
                        // Tiles are reset between pieces so that squares lit for one piece are not
                        // read again as moves of the next.
                        main.ResetDestNodes(false);      // Clears the HALO box from previous pieces
                    }
                }
            }
        }
        movesList[0] = String.valueOf(lCount - 1);      // Element 0 holds the number of moves
        return movesList;
    }

    private String[][] copyArray(String[][] gameArray) {

        // The arrays are 9 by 9 so squares can be addressed as 1..8 directly. Row and column 0 are
        // never copied and stay null.
        String[][] newArray = new String[9][9];

        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 8; j++) {
                newArray[i][j] = gameArray[i][j];
            }
        }
        return newArray;
    }

    private String minimaxRoot(int iDepth, String[][] game, Boolean isMaximisingPlayer) {

        String[] totalMovesArray = getAllMoves(game);
        int iBestMove = -9999;
        String sBestMoveFound = "";

        String[][] cloneGame = new String[9][9];

        for (int i = 1; i <= Integer.parseInt(totalMovesArray[0]); i++) {
            String newGameMove = totalMovesArray[i];

            // copy gameboard
            cloneGame = copyArray(game);

            // perform a move
            game = CommitMove(newGameMove, game);

            // Do the actual minimax function and weight the found array accordingly with the game theory
            int value = minimax(iDepth - 1, game, -10000, 10000, !isMaximisingPlayer);

            // remove the move by re-cloning array
            game = copyArray(cloneGame);

            // With >=, a later move that scores equal replaces an earlier one. With no moves at
            // all, "" is returned.
            if (value >= iBestMove) {
                iBestMove = value;
                sBestMoveFound = newGameMove;
            }
        }

        return sBestMoveFound;
    }

    private String[][] CommitMove(String sMove, String[][] game) {

        String[] aPiece = sMove.split(":");

        // Fields 0 and 1 are the source row and column, fields 2 and 3 the target. A piece on the
        // target is overwritten, and the source becomes "".
        int fromRow = Integer.parseInt(aPiece[0]);
        int fromCol = Integer.parseInt(aPiece[1]);

        int toRow = Integer.parseInt(aPiece[2]);
        int toCol = Integer.parseInt(aPiece[3]);

        game[toRow][toCol] = game[fromRow][fromCol];
        game[fromRow][fromCol] = "";

        return game;
    }

    private int positionCount = 0;

    /* In a nutshell we look for the best move at the bottom of the tree
    and work our way up the tree. */
    private int minimax(int iDepth, String[][] game, int alpha, int beta, Boolean isMaximisingPlayer) {

        positionCount++;

        // Leaves return the negated evaluation, so a position where black is a rook ahead scores
        // -(-50) = 50 and the black side maximises it.
        if (iDepth == 0) {
            return -evaluateBoard(game);
        }

        String[] newGameMoves = getAllMoves(game);

        if (isMaximisingPlayer) {
            int iBestMove = -9999;
            for (int i = 1; i <= Integer.parseInt(newGameMoves[0]); i++) {
                String[][] cloneGame = new String[9][9];
                cloneGame = copyArray(game);
                game = CommitMove(newGameMoves[i], game);
                iBestMove = Math.max(iBestMove, minimax(iDepth - 1, game, alpha, beta, !isMaximisingPlayer));
                game = copyArray(cloneGame);
                alpha = Math.max(alpha, iBestMove);
                // Alpha-beta cut: once beta <= alpha, the remaining moves cannot change the result
                // and are skipped.
                if (beta <= alpha) {
                    return iBestMove;
                }
            }
            return iBestMove;
        } else {
            int iBestMove = 9999;
            for (int i = 1; i <= Integer.parseInt(newGameMoves[0]); i++) {
                String[][] cloneGame = new String[9][9];
                cloneGame = copyArray(game);
                game = CommitMove(newGameMoves[i], game);
                iBestMove = Math.min(iBestMove, minimax(iDepth - 1, game, alpha, beta, !isMaximisingPlayer));
                game = copyArray(cloneGame);
                beta = Math.min(beta, iBestMove);
                if (beta <= alpha) {
                    return iBestMove;
                }
            }
            return iBestMove;
        }
    }

    private int evaluateBoard(String[][] game) {
        // White material counts positive and black negative; empty squares add nothing.
        int totalEvaluation = 0;
        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 8; j++) {
                totalEvaluation = totalEvaluation + getPieceValue(game[i][j]);
            }
        }

        return totalEvaluation;
    }

    private int getPieceValue(String piece) {
        int absoluteValue;
        // Both null and "" count as empty squares, worth 0.
        if (piece == null || piece.equals("")) {
            return 0;
        }

        String pieceColour = getPieceColour(piece);

        absoluteValue = getAbsoluteValue(piece, pieceColour.equals("W"));


        if (pieceColour.equals("W")) {
            return absoluteValue;
        }
        return -absoluteValue;
    }


    // this reads the third element of the string which is the colour
    private String getPieceColour(String piece) {

        String[] aPiece = piece.split(":");

        return aPiece[2];
    }


    private int getAbsoluteValue(String piece, Boolean isWhite) {

        String pieceType = getPieceType(piece);

        // Values: pawn 10, knight and bishop 30, rook 50, queen 90, king 900. Unknown types are
        // worth 0.
        switch (pieceType) {
            case "PAWN":
                return 10;
            case "ROOK":
                return 50;
            case "KNIGHT":
                return 30;
            case "BISHOP":
                return 30;
            case "QUEEN":
                return 90;
            case "KING":
                return 900;
        }
        return 0;

    }


    // Piece strings are name:type:colour:bX:bY
    private String getPieceType(String piece) {

        String[] aPiece = piece.split(":");

        return aPiece[1];
    }

    private String getBestMove(String[][] game) {
        if (gameOver()) {
            throw new UnsupportedOperationException("Game Over!");
        }

        // positionCount is reset here and incremented by every minimax call.
        positionCount = 0;
        // At depth 1, each move tried by minimaxRoot goes straight to a leaf evaluation.
        int iDepth = 1;

        long d = new Date().getTime();
        String sBestMove = minimaxRoot(iDepth, game, true);
        long d2 = new Date().getTime();
        long moveTime = (d2 - d);
        // Positions per second: 500 positions in 250 ms give 500 * 1000 / 250 = 2000.
        float positionPerS = ((positionCount * 1000) / moveTime);

        return sBestMove;
    }

    private Boolean gameOver() {
        return false;
    }


    @Override
    public void PopulateAIBoardFromBoardArray() {

    }

}
