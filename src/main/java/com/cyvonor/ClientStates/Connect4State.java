/*
 * Runs the Connect 4 rules for the client: when PerformMove is given a disc that is not yet in the
 * scene, it drops it, replays it on the C4Board used by the MinMax player, and then checks both
 * colours for four in a row or a full board. Board state is shared through main.boardArray,
 * indexed as column*10+row with columns 1 to 10 and rows 1 to 6; the third character of a piece
 * name is its colour, and a blank square holds one space or nine spaces. A human column pick and
 * an AI choice both become MoveMessages sent through the server, and MakeBestMove may hold its
 * move until a Kindroid chat reaction returns on a background thread. theBoard must be rebuilt
 * from boardArray, as the constructor does, before winningDropsFor, MakeBestMove or the draw check
 * use it.
 */
package com.cyvonor.ClientStates;

import com.cyvonor.AnimationStates.Connect4TraySpill;
import com.cyvonor.C4_AI.C4Board;
import com.cyvonor.C4_AI.GamePlay;
import com.cyvonor.C4_AI.MinMax;
import com.cyvonor.ChatterGames.Globals;
import com.cyvonor.ChatterGames.KindroidClient;
import com.cyvonor.ChatterGames.Main;
import com.cyvonor.Messages.MoveMessage;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;

import java.util.ArrayList;
import java.util.List;

import tonegod.gui.core.Screen;

/**
 * Logic class for Connect 4 - handles game logic
 *
 */
public class Connect4State extends AbstractAppState implements LogicInterface {

    static int columnPosition;
    /**
     * Board used by MinMax and the win/draw checks, with 0-based columns and players 1 for white
     * (human) and -1 for black (AI); it is rebuilt by PopulateAIBoardFromBoardArray and advanced
     * one disc at a time in PerformMove.
     */
    private C4Board theBoard;
    /**
     * Chooses the AI column in MakeBestMove from the current theBoard.
     */
    private MinMax computerPlayer;
    private final Vector3f jumpForce = new Vector3f(3000, 300, 0);
    private final Main main;
    private final Screen screen;
    private static final boolean END_GAME_SPILL_ENABLED = false;
    /**
     * End-game spill animation handle; while it is set, update, cleanup and restoreEndGameVisuals
     * call restore() on it before clearing it.
     */
    private Connect4TraySpill traySpill;
    /**
     * Reset to zero and false together with traySpill whenever the game is not over or end-game
     * visuals are restored.
     */
    private float spillDelay;
    private boolean spillStarted;

    /**
     * main must be assigned before PopulateAIBoardFromBoardArray runs, because that method reads
     * main.boardArray.
     */
    public Connect4State(Main main, Screen screen) {
        this.main = main;
        this.screen = screen;
        computerPlayer = new MinMax();
        // theBoard is null until this call creates it, so printBoard can only come after it.
        PopulateAIBoardFromBoardArray(); // restored discs are already in boardArray
        theBoard.printBoard();
    }

    /**
     * Builds the situation text sent with an AI announcement: an empty or null tactical line falls
     * back to the playful one (or "" if that is also missing), a missing playful line leaves the
     * tactical one, and otherwise the tactical line is used with or without a tone hint.
     */
    private static String pickSituation(String tactical, String playful) {
        if (tactical == null || tactical.isEmpty()) return playful == null ? "" : playful;
        if (playful == null || playful.isEmpty()) return tactical;
        // Math.random() is below 0.40 on about two calls in five, so with both lines present the
        // tone suffix is appended that often and the bare tactical line is returned the rest of
        // the time.
        if (Math.random() < 0.40) {
            return tactical
                    + " Tone: playful, along the lines of \"" + playful + "\"";
        }
        return tactical;
    }

    /**
     * Cleans a chat reply for display, and turns a null reply into an empty string.
     */
    private static String trimReply(String reply) {
        if (reply == null) return "";
        // Each *...* span becomes a space before runs of whitespace collapse, so "Nice *grins*
        // move!" becomes "Nice   move!" and then "Nice move!" after collapsing and trimming.
        return reply.replaceAll("\\*[^*]*\\*", " ") // drop *actions*
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Counts pieceNode children whose "colour" user data equals Colour; every child must carry
     * that key, since equals is called on the value.
     */
    private int CountPieces(String Colour){
        int C=0;
        for (int i=0;i<main.pieceNode.getQuantity();i++){
            if (main.pieceNode.getChild(i).getUserData("colour").equals(Colour)){
                C++;
            }
        }
        return C;
    }

    /**
     * Packs a move into a MoveMessage for the current game and player and sends it through the
     * server; the result is true in every case.
     */
    public Boolean SendAUX(String sName, int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType) {
        // Field order follows the MoveMessage constructor: board source, world source, board
        // destination, then the captured piece ID before the world destination.
        MoveMessage movemsg = new MoveMessage(
                                    main.sMyGameID,
                                    main.sMyName,
                                    sName,
                                    String.valueOf(frombX),
                                    String.valueOf(frombY),
                                    String.valueOf(fromx),
                                    String.valueOf(fromy),
                                    String.valueOf(fromz),
                                    String.valueOf(destbX),
                                    String.valueOf(destbY),
                                    sCapturePiece, //ID of captured piece
                                    String.valueOf(destx),
                                    String.valueOf(desty),
                                    String.valueOf(destz),
                                    CommandType, "", "", "");


        // Marked reliable so the move goes over the reliable channel of the jME networking layer.
        movemsg.setReliable(true);
        main.getComms().sendMessageViaServer(movemsg);
        return true;
    }

    //Still have to check if the bools here are used properly
    private void CheckMoves(int destbX, int destbY, float destX, float destY, float destZ, char flipColour, String sDirection){
        // Walks from a board square one step at a time in the named direction, moving board
        // coordinates by xDir/yDir and world coordinates by xxDir/zzDir, and places a halo on the
        // first empty square reached after crossing pieces that are not flipColour.
        int xDir = 0;
        int yDir = 0;
        int xxDir = 0;
        int zzDir = 0;
        int destbXNew = destbX;
        int destbYNew = destbY;
        float destXNew = destX;
        float destYNew = destY;
        float destZNew = destZ;
        Material mat = null;

        // Each board step of one square is two world units, with the opposite sign on the world
        // axis; EAST moves bX by +1 and world x by -2, NORTH moves bY by -1 and world z by +2.
        switch(sDirection) {
            case "NORTH":
                xDir = 0;
                yDir = -1;
                xxDir = 0;
                zzDir = +2;
                break;
            case "SOUTH":
                xDir = 0;
                yDir= +1;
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
                xxDir = +2;
                zzDir = 0;
                break;
            case "NORTHWEST":
                xDir = -1;
                yDir = -1;
                xxDir = +2;
                zzDir = +2;
                break;
            case "SOUTHWEST":
                xDir = -1;
                yDir = 1;
                xxDir = +2;
                zzDir = -2;
                break;
            case "NORTHEAST":
                xDir = 1;
                yDir = -1;
                xxDir = -2;
                zzDir = +2;
                break;
            case "SOUTHEAST":
                xDir = 1;
                yDir = 1;
                xxDir = -2;
                zzDir = -2;
                break;
        }
        Boolean b = false;
        Boolean bFirst = true;
        // Trace from (4,4) heading EAST with opponent discs on (5,4) and (6,4) and (7,4) empty:
        // (5,4) and (6,4) are crossed, then (7,4) is empty after a crossing, so it gets the halo.
        while(true) {
            destbXNew += xDir;
            destbYNew += yDir;
            destXNew += xxDir;
            destZNew += zzDir;
            // This walk uses an 8 by 8 grid from 1 to 8 on each axis, stopping as soon as it steps
            // off it.
            if(destbXNew > 8 || destbXNew < 1 || destbYNew > 8 || destbYNew < 1) {
                break;
            }
            // Same column*10+row encoding as boardArray, so bX=5 bY=4 gives index 54.
            int Loc= (destbXNew * 10) + destbYNew;
            // An empty neighbour right next to the start ends the walk with no halo, because
            // nothing was crossed.
            if (bFirst && main.boardArray[Loc].equals(" ")) {
                break;
            }
            // An empty square reached after at least one crossed piece is highlighted and ends
            // this direction.
            if (!bFirst && main.boardArray[Loc].equals(" ")) { //HALO
                main.InitHalo("empty", destbXNew, destbYNew, destXNew, 1f, destZNew, true, ""); //highlight the square
                break;
            }
            // Meeting a piece of flipColour stops the walk, whether it is the first step or a
            // later one.
            if ((bFirst && main.boardArray[Loc].charAt(2) == flipColour) || (!bFirst && main.boardArray[Loc].charAt(2) == flipColour)) {
                break;
            }
            bFirst = false;
        }
    }

    @Override
    public Boolean CalculatePossibleMoves(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour){
        // Only pieces of type "DISC" get the eight-direction search; any other type leaves the
        // board untouched, and the result is true either way.
        switch (type) {
            case "DISC":
                //still have to flip col?
                CheckMoves(bX, bY, x, y, z, cColour,"WEST");
                CheckMoves(bX, bY, x, y, z, cColour, "EAST");
                CheckMoves(bX, bY, x, y, z, cColour, "NORTH");
                CheckMoves(bX, bY, x, y, z, cColour, "SOUTH");
                CheckMoves(bX, bY, x, y, z, cColour, "SOUTHEAST");
                CheckMoves(bX, bY, x, y, z, cColour, "SOUTHWEST");
                CheckMoves(bX, bY, x, y, z, cColour, "NORTHEAST");
                CheckMoves(bX, bY, x, y, z, cColour, "NORTHWEST");
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public Boolean CalcAllAttacks(String AttackingColour) {
        String name = "";
        String type = "";
        int bX = 0;
        int bY = 0;
        float x = 0;
        float y = 0;
        float z = 0;
        String sColour = "";
        char cColour = ' ';
        // main.bAttackOnly stays true for the whole scan and is set back to false once every
        // attacking piece has been processed.
        main.bAttackOnly = true;
        // initialise underattack
        for (int i = 0; i < main.destTilesNode.getQuantity(); i++) {
            // Every destination tile is first cleared to UnderAttack=false so flags from an
            // earlier scan do not linger.
            Geometry tile = (Geometry) main.destTilesNode.getChild(i);
            tile.setUserData("UnderAttack", false);
        }
            for (int p = 0; p < main.getPieceNode().getQuantity(); p++) {
                Geometry piece = (Geometry) main.getPieceNode().getChild(p);
                name = piece.getName();
                type = (String) piece.getUserData("type");
                bX = (int) piece.getUserData("bX");
                bY = (int) piece.getUserData("bY");
                x = (float) piece.getUserData("x");
                y = (float) piece.getUserData("y");
                z = (float) piece.getUserData("z");
                sColour = (String) piece.getUserData("colour");
                cColour = sColour.charAt(0);
            // Passing "Both" as AttackingColour makes every piece count, whatever its colour.
            if (sColour.equals(AttackingColour) || AttackingColour.equals("Both")) {
                    CalculatePossibleMoves(false, name, type, bX, bY, x, y, z, sColour, cColour);
            }
        }
        main.bAttackOnly = false;
        return true;
    }

    /**
     * Recomputes all attacks for AttackingColour, then looks for a destination tile flagged
     * UnderAttack whose bX and bY match the square asked about; false if none does.
     */
    public boolean IsSquareUnderAttack(String AttackingColour, int bX, int bY) {
        // find if a square is under attack
        int sbX = 0;
        int sbY = 0;
        CalcAllAttacks(AttackingColour);
        for (int i = 0; i < main.destTilesNode.getQuantity(); i++) {
            Geometry sq = (Geometry) main.destTilesNode.getChild(i);
            if ((Boolean) sq.getUserData("UnderAttack")) {
                // check if attacking pieces can move to destination square
                sbX=(int)sq.getUserData("bX");
                sbY=(int)sq.getUserData("bY");
                if (sbX == bX && sbY ==bY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records in StaticDataNode that one of the six named king or rook pieces has moved; any other
     * name leaves it unchanged, and a null name throws because Java cannot switch on null.
     */
    private void CheckStatusChanges(String PieceName) {
        //check for castling
        switch (PieceName) {
            case "XXWK":
                main.StaticDataNode.setUserData("XXWK", true);
                break;
            case "XXBK":
                main.StaticDataNode.setUserData("XXBK", true);
                break;
            case "XXWKR":
                main.StaticDataNode.setUserData("XXWKR", true);
                break;
            case "XXWQR":
                main.StaticDataNode.setUserData("XXWQR", true);
                break;
            case "XXBKR":
                main.StaticDataNode.setUserData("XXBKR", true);
                break;
            case "XXBQR":
                main.StaticDataNode.setUserData("XXBQR", true);
                break;
        }
    }

    @Override
    public Boolean PerformMove(String sourceName, String destName, int sourcebX, int sourcebY, float sourceX, float sourceY,
                              float sourceZ, int destbX, int destbY, float destX, float destY, float destZ,
                              String CommandType, String sGamePosition) {
        // sourceName is looked up in pieceNode; null here means the disc is new and has to be
        // dropped into its column.
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(sourceName);

        // The dropped disc takes column destbX and row destbY from the caller, so those must
        // already name the free slot, as produced by getTopRow.
        if (sourceObject==null){// piece not on the board yet - drop it into the column

            String col="";
            // Colour comes from the third character of the name, so "XXW36" is white and any other
            // letter counts as black.
            if (sourceName.charAt(2)=='W'){
                col="W";
            } else {
                col="B";
            }
                    String matcol = "";
            if (col.equals("B")) {
                matcol = "B";
            } else {
                matcol = "W";
            }
            float zz=.3f;
            float  xx=-6.5f;
            float yy=5.3f;
    //-6.5 is x for 0 and +1.5 for each column up to 0.3 -5.3 is z, so xx,zz is at bottom left

                     System.out.println("[C4DROP] col=" + destbX + " row=" + destbY + " colour=" + col + " worldX=" + main.getC4LocationFromCoords(destbX, destbY).x);
                    // Places the visible disc; theBoard is updated separately just below so both
                    // stay in step.
                    main.DropC4PieceInColumn(destbX,destbY,col); //drop piece
                    // White maps to player 1 and black to -1, matching the encoding used by
                    // PopulateAIBoardFromBoardArray and winningDropsFor.
                    int iplay=0;
                    if (col.equals("W")) {
                    iplay=1;
                    } else {
                        iplay=-1;
                    }
                    // Board columns are 1-based and C4Board columns 0-based, so column 3 becomes
                    // index 2.
                    theBoard.makeMove(destbX-1, iplay);
                    // Only a white drop by the human, with Kindroid on and outside exhibition
                    // mode, leads to a spoken reaction.
                    if (col.equals("W") && main.bKindroidOn && !main.bKindroidExhibition) {
                        // Human dropped. Kindroid announces what the human did,
                        // with a threat note when the human can win next turn.
                        if (System.currentTimeMillis() <= main.kindroidReadyMs) {
                            // Before main.kindroidReadyMs the announcement is skipped, with only a
                            // log line.
                            System.out.println("[Kindroid] skip human announce — ready delay");
                        } else {
                        String situation;
                        // Checked after makeMove above, so it lists the columns where white could
                        // complete four on its next drop from the new position.
                        List<Integer> humanWins = winningDropsFor(1); // human = white = 1
                        boolean humanCanWin = !humanWins.isEmpty();
                        int humanCol = destbX;
                        if (main.bKindroidExhibition) {
                            situation = "You just dropped in column " + humanCol
                                    + " as the White exhibition player. Announce it as YOUR OWN move."
                                    + (humanCanWin ? " It threatens a win next turn." : "");
                        } else if (humanCanWin) {
                            // humanWins holds columns in ascending order, so the first threatening
                            // column is the one named.
                            situation = "The human player just dropped in column " + humanCol
                                    + " and threatens to win next turn on column "
                                    + humanWins.get(0)
                                    + ". You have NOT moved yet. Do not say you are blocking. "
                                    + "Do not name the column you will play. "
                                    + "Tone: playful, along the lines of \"Getting sneaky over there... I'm watching you.\"";
                        } else {
                            situation = "The human player dropped in column " + humanCol
                                    + ". Nothing decisive came of it.";
                        }
                        // main.kindroidShouldSpeakMove decides whether this move gets a line,
                        // given whether the human now threatens a win.
                        if (main.kindroidShouldSpeakMove(humanCanWin)) {
                            // The announce request runs on its own thread so PerformMove returns
                            // without waiting for the reply.
                            new Thread(() -> {
                                try {
                                    KindroidClient.AnnounceResult res = main
                                            .kindroidClientForMove("human")
                                            .announce(main.sMyGameID, "4InARow",
                                                    main.kindroidPerspectiveForMove("human"),
                                                    "Column " + humanCol,
                                                    situation, false, null);
                                    // A reply is trimmed of *actions* before being spoken; with no
                                    // reply in exhibition mode the gate is released instead.
                                    if (res != null) {
                                        main.kindroidSpeakIfFreeAs(main.kindroidSpeakerForMove("human"), trimReply(res.reply),
                                                "connect4-human-quiet", res.source);
                                    } else if (main.bKindroidExhibition) {
                                        main.kindroidReleaseGate();
                                    }
                                } catch (Exception ex) {
                                    System.out.println("[Kindroid] human announce failed: " + ex.getMessage());
                                    if (main.bKindroidExhibition) main.kindroidReleaseGate();
                                }
                            }).start();
                        }
                        }
                    }
                }

        // Win and draw checks run only for "MOVE" commands.
        if (CommandType.equals("MOVE")) {

            int Pieces1 = CountPieces("W");
            int Pieces2 = CountPieces("B");

            // White is checked before black, and the GameOver flag stops the second check once a
            // result has been found.
            if (!main.GameOver) {
                CheckIfGameOver("W");
            }
            if (!main.GameOver) {
                CheckIfGameOver("B");
            }
        }
        //Set buttons etc
        main.bMouseDown = false;
        // Input and modal flags are reset at the end whatever path was taken, so the player can
        // click again.
        main.bMouseReleased = true;
        main.bGlobalModal = false;

        return true;
    }

    @Override
    public void ConfirmTrialMoves(){
        // Accepts trial changes: each piece flagged "trialnew" has that flag cleared, and
        // otherwise any "trialflip" flag is cleared, so the trial state becomes permanent.
        Geometry piece;
        Boolean bTrialNew;
        for (int i=main.pieceNode.getQuantity()-1;i>=0;i--){
            piece = (Geometry) main.pieceNode.getChild(i);
            // Every piece must carry "trialnew", and those without it set must carry "trialflip";
            // a missing key unboxes null and throws.
            bTrialNew=(piece.getUserData("trialnew"));
            if (bTrialNew) { //we are here because the move was not cancelled - so confirm
                piece.setUserData("trialnew", false);
            } else {
                if ((boolean)piece.getUserData("trialflip")) {
                    piece.setUserData("trialflip", false);
                }
            }
        }
    }

    @Override
    public void UnSuspendPiece(String sSelectedName){
        // Moves a named piece from suspendNode back onto pieceNode; if no child has that name,
        // nothing changes.
        Geometry suspended = (Geometry) main.suspendNode.getChild(sSelectedName);
        if (suspended!=null) {
            // In jME, attaching a spatial to a new parent detaches it from its old one, so the
            // piece leaves suspendNode.
            main.pieceNode.attachChild(suspended);
        }
    }

    @Override
    public void RevertPhysicalPiece(String tmpSourceName, float tmpsourceX, float tmpsourceY, float tmpsourceZ, String tmpPieceTaken) {
        // Undoes a trial move: pieces added by the trial are removed and their squares cleared,
        // and pieces flipped by the trial get back their other colour, material, name and
        // boardArray entry.
        Geometry piece;
        Boolean bTrialNew;
        Material mat;
        int Loc;
        // Runs from the last child to the first because detachChild shifts the later indices down,
        // and a forward loop would skip the piece after each one removed.
        for (int i=main.pieceNode.getQuantity()-1;i>=0;i--){
            piece = (Geometry) main.pieceNode.getChild(i);
            bTrialNew=(Boolean)piece.getUserData("trialnew");
            if (bTrialNew) {
                int bX=((Integer)piece.getUserData("bX")).intValue();
                int bY=((Integer)piece.getUserData("bY")).intValue();
                piece.setUserData("trialnew", false);
                Loc = (bX * 10) + bY; // bX=7 bY=7 means loc=77
                // The square goes back to the single-space blank before the disc is removed from
                // the scene.
                main.boardArray[Loc] = " "; //deselect square
                // delete this piece
                main.pieceNode.detachChild(piece);
            } else {
                if ((boolean)piece.getUserData("trialflip")) {
                    String flipColour;
                    // A flipped piece changes to the other colour, so a white one becomes black
                    // and a black one white.
                    if (piece.getUserData("colour").equals("W")) {
                        flipColour="B";
                    } else {
                        flipColour="W";
                    }
                    mat = Main.getCurrentMaterial(flipColour, "");
                    piece.setMaterial(mat);
                    // The name is rebuilt as "XX" plus colour plus bX and bY, so a piece at 3,4
                    // turned black becomes "XXB34".
                    piece.setName("XX"+flipColour+piece.getUserData("bX")+piece.getUserData("bY"));

                    piece.setUserData("colour", flipColour);
                    piece.setUserData("materialname", flipColour);
                    piece.setUserData("trialflip", false);
                    int bX=((Integer)piece.getUserData("bX")).intValue();
                    int bY=((Integer)piece.getUserData("bY")).intValue();
                    Loc = (bX * 10) + bY; // bX=7 bY=7 means loc=77
                    if (main.bAIThinking)
                    {
                    } else {
                    }
                    main.getMenuState().CloseButton.setIsEnabled(true);
                    main.bGlobalModal=false;
                    // boardArray is given the new name so its colour character matches the
                    // restored piece.
                    main.boardArray[Loc] = piece.getName(); //select square

                }
            }
        }
        ConfirmTrialMoves();
    }

    /**
     * Returns the row where the next disc in column iCol lands, or -1 if no square in the column
     * is blank; rows are filled starting from row 6.
     */
    public int getTopRow(int iCol) {
        int Loc;
        String contents;
            // Rows are scanned from 6 down to 1 and the first blank wins, so with rows 6 and 5 of
            // column 3 occupied the result is 4.
            for (int i=6;i>0;i--) {
                Loc=iCol * 10 + i;
                contents=main.boardArray[Loc];
            // Both blank forms count as empty, the single space and the nine-space form used by
            // DebugOutputBoardArrary.
            if (main.boardArray[Loc].equals(" ") || main.boardArray[Loc].equals("         ")) {
                return i;
            }
        }
        return -1; // column is full
    }

    @Override
    public void ProcessDestinationSelected(Geometry destObject) {

        // Turns a click on a destination tile into a MOVE message for the landing slot in that
        // column; boardArray and theBoard are not changed here.
        int destbX=(int)destObject.getUserData("bX") ;
        float destX=(float)destObject.getUserData("x");
        float destY=(float)destObject.getUserData("y");
        float destZ=(float)destObject.getUserData("z");

        int Loc;
        String ID=(String)destObject.getUserData("ID");

        String pieceType = (String) destObject.getUserData("type");

        // Only objects whose "type" is "destination" are handled; other clicks do nothing.
        if (pieceType.equals("destination")) {
            Loc = getTopRow(destbX); //first available row
            // A full column shows a message and clears the dropping and modal flags so the player
            // can pick again.
            if (Loc == -1) {
                main.GUIMessage("That column is full");
                main.bPieceDropping = false;
                main.bGlobalModal = false;
                return;
            } else {
                // The ID encodes colour, column and landing row, so white in column 4 landing on
                // row 6 is "XXW46", and PerformMove later reads the colour back from its third
                // character.
                String newID = "XX" + main.sMyColour + destbX + Loc;

                // The world height comes from the landing slot, while x and z are taken from the
                // clicked tile.
                Vector3f v = main.getC4LocationFromCoords(destbX, Loc);

                // Source fields are all "0" since a new disc has no origin square; the tile ID
                // goes in the captured-piece field.
                MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName, newID,
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        String.valueOf(destbX),
                        String.valueOf(Loc),
                        ID, //ID of captured piece
                        String.valueOf(destX),
                        String.valueOf(v.y),
                        String.valueOf(destZ),
                        "MOVE", "", "", "");

                movemsg.setReliable(true);
                main.getComms().sendMessageViaServer(movemsg);

                }

        }
        
     
    }

    @Override
    public void ProcessPieceSelected(String sSelectedName, Geometry gSelectedItem) {

    }

    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        super.initialize(stateManager, app);
    }

    @Override
    public void update(float tpf) {
        // With animations switched off, any active tray spill is restored and dropped at once.
        if (!main.bIsAnimationsOn && traySpill != null) {
            traySpill.restore();
            traySpill = null;
        }
        // While the game is not over, spill state is cleared every frame, so spill visuals can
        // only persist after GameOver is set.
        if (!main.GameOver) {
            if (traySpill != null) {
                traySpill.restore();
            }
            traySpill = null;
            spillStarted = false;
            spillDelay = 0.0f;
        }
    }

    @Override
    public void cleanup() {
        // End-game visuals are put back before the state is detached.
        restoreEndGameVisuals();
        super.cleanup();
    }

    /**
     * Restores any active tray spill and resets the spill timer and start flag; it can be called
     * with no spill in place.
     */
    public void restoreEndGameVisuals() {
        if (traySpill != null) {
            traySpill.restore();
        }
        traySpill = null;
        spillStarted = false;
        spillDelay = 0.0f;
    }


//check if game is over
    @Override
    public void CheckIfGameOver(String colour){
        //check for 4 in a row
        char cCol = colour.charAt(0);
        // Scans every square of the 10 by 6 grid and, for each disc of the given colour, counts
        // forward in four directions; GameOver is called on a count of 4.
        for (int x=1;x<=10;x++) {
            for (int y=1;y<=6;y++) {
                int Loc=(x * 10) + y; // bX=7 bY=7 means loc=77
                String sPiece=main.boardArray[Loc];
                // Nine-space blanks are not caught here, but their third character is a space, so
                // they fail the colour test below.
                if (sPiece.equals(" ")) {
                    continue;
                }
                char col = sPiece.charAt(2);
                if (col != cCol) { //not your piece
                    continue;
                }
                // Directions (1,0), (0,1), (1,-1) and (1,1) cover horizontal, vertical and both
                // diagonals; looking one way is enough because every disc is tried as a starting
                // point, so a line is found from its lowest-x (or lowest-y) end.
                int iCount = CheckNeightbour(cCol, x,y,1,0,1);
                if (iCount==4) {
                    GameOver(cCol);
                } else {
                    iCount = CheckNeightbour(cCol, x, y, 0, 1, 1);
                    if (iCount==4) {
                        GameOver(cCol);
                    } else {
                        iCount = CheckNeightbour(cCol, x, y, 1, -1, 1);
                        if (iCount==4) {
                            GameOver(cCol);
                        } else {
                            iCount = CheckNeightbour(cCol, x, y, 1, 1, 1);
                            if (iCount==4) {
                                GameOver(cCol);
                            }
                        }
                    }
                }
            }
        }
        // A draw needs no earlier result, a full theBoard and no four on it; the end-game message
        // has no loser or winner names.
        if (!main.GameOver && theBoard.isFull() && !theBoard.checkWinC4Board()) { // full board, no four: a draw
            main.GameOver = true;
            main.GameOverMessage = "The board is full. It's a draw.";
            main.getComms().SendEndGameMessage(main.sMyGameID, "", "", "Draw", main.GameOverMessage);
            main.announceKindroidGameOver("draw");
        }
    }

    @Override
    public void PopulateAIBoardFromBoardArray() {
        // Rebuilds theBoard from scratch from boardArray, so it matches the discs currently on
        // screen.
        theBoard=new C4Board();
        // makeMove only takes a column, so rows are replayed from 6 down to 1 to stack each
        // column's discs in the order getTopRow fills them.
        for (int y = 6; y >= 1; y--) {
            for (int x = 1; x <= 10; x++) {
                int Loc = (x * 10) + y;
                String sPiece = main.boardArray[Loc];
                // Null and blank entries, including the nine-space form, are skipped; a disc is
                // black when its third character is 'B' and white otherwise.
                if (sPiece != null && !sPiece.trim().isEmpty()) { //piece exists in square
                    String sCol = sPiece.substring(2, 3);
                    int iplay = -1;
                    if (sCol.equals("B")) {
                        iplay=-1;//AI
                    } else {
                        iplay = 1; //human
                    }
                    theBoard.makeMove(x-1,iplay);
                }
            }
        }
    }


    /**
     * Records a win for colour, sends the end-game message and tells Kindroid who won.
     */
    public void GameOver(char colour) {
        // A result already recorded makes later calls return at once, so several fours found in
        // one scan produce one end-game message.
        if (main.GameOver) {
            return;
        }
        String sWhoWon="";
        String sWhoLost="";
        String sEndGameType = "StandardWin";
        main.GameOver = true;
        // Marks theBoard with the winning player, 1 for white and -1 for black.
        theBoard.setWinner(colour=='W' ? 1 : -1);


        // Pass-and-play without AI names sides by colour, with white shown as Yellow and black as
        // Red; otherwise the local player's name wins when colour matches main.cMyColour.
        if (main.bPassAndPlay && !main.bAIOn) { //pass & play
            if (colour=='W') {
                sWhoLost="Red";
                sWhoWon="Yellow";
            } else {
                sWhoLost="Yellow";
                sWhoWon="Red";
            }
        } else {
            if (colour== main.cMyColour) {
                sWhoWon = main.sMyName;
                sWhoLost = main.sOpponentName;
            } else {
                sWhoLost = main.sMyName;
                sWhoWon = main.sOpponentName;
            }
        }
        main.GameOver = true;
        // For example, white winning in pass-and-play gives "Red lost to Yellow".
        main.GameOverMessage = sWhoLost + " lost to " + sWhoWon;
        main.getComms().SendEndGameMessage(main.sMyGameID, sWhoLost, sWhoWon, sEndGameType, main.GameOverMessage);

        // In exhibition mode white is reported as "human"; otherwise "human" means the local
        // player's colour won.
        String winner = main.bKindroidExhibition ? (colour == 'W' ? "human" : "ai")
                : (colour == main.cMyColour ? "human" : "ai");
        main.announceKindroidGameOver(winner);
    }

    /**
     * Counts consecutive discs of colour starting at (x,y) and stepping by xDir,yDir, returning
     * iTotal plus the run found, capped at 4; with white at 2,6 through 5,6 and direction (1,0)
     * the count goes 1, 2, 3, 4.
     */
    private int CheckNeightbour(char colour, int x, int y, int xDir, int yDir, int iTotal) {
        x+=xDir;y+=yDir;
            // Leaving the 10 by 6 grid ends the run with the count reached so far.
            if (x>10 || x<1 || y<1 || y>6) {
                return iTotal;
            }
            int Loc=(x * 10) + y; // bX=7 bY=7 means loc=77
            String sPiece=main.boardArray[Loc];
            if (sPiece.equals(" ")) {
                //not found in this direction
            } else {
                char col = sPiece.charAt(2);
                // Recursion stops once iTotal reaches 4, so longer lines still report exactly 4,
                // which is what CheckIfGameOver tests for.
                if (col==colour && iTotal<4) {
                    iTotal=CheckNeightbour(colour, x,y,xDir, yDir, iTotal+1);
                }
            }
        return iTotal;
    }

    /**
     * True when no pieceNode child has the given colour; every child must carry a "colour" value.
     */
    private Boolean NoMorePieces(String Colour){
        for (int i=0;i<main.pieceNode.getQuantity();i++){
            if (main.pieceNode.getChild(i).getUserData("colour").equals(Colour)){
                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean TransmitMovePT2() {
        // Sends the pending move held in main's tmp fields, name, captured piece and command type
        // as a reliable MoveMessage through the server.
        int frombX=main.tmpsourcebX;
        int frombY=main.tmpsourcebY;
        float fromx=main.tmpsourceX;
        float fromy=main.tmpsourceY;
        float fromz=main.tmpsourceZ;
        int destbX=main.tmpdestbX;
        int destbY=main.tmpdestbY;
        float destx=main.tmpdestX;
        float desty=main.tmpdestY;
        float destz=main.tmpdestZ;
        String sName=main.sName;
        String sCapturePiece=main.sCapturePiece;
        String CommandType=main.CommandType;
        String CastlingPiece=main.CastlingPiece;

        MoveMessage movemsg = new MoveMessage(
                                main.sMyGameID,
                                main.sMyName,
                                sName,
                                String.valueOf(frombX),
                                String.valueOf(frombY),
                                String.valueOf(fromx),
                                String.valueOf(fromy),
                                String.valueOf(fromz),
                                String.valueOf(destbX),
                                String.valueOf(destbY),
                                sCapturePiece, //ID of captured piece
                                String.valueOf(destx),
                                String.valueOf(desty),
                                String.valueOf(destz),
                                CommandType, "", "", "");

        movemsg.setReliable(true);
        main.getComms().sendMessageViaServer(movemsg);
        // Unlike SendAUX, the Boolean result here is null rather than true or false.
        return null;
    }

    /**
     * Parses both coordinates and is true when one of them is 2 and the other lies between 3 and
     * 6; ("4","2") is true, ("2","2") false, and non-numeric text throws NumberFormatException.
     */
    private boolean MovingTo2ndRowNonCorner(String destbX, String destbY) {
        int idestbX=Integer.parseInt(destbX);
        int idestbY=Integer.parseInt(destbY);
        if ((idestbX>2 && idestbX <7 && idestbY==2) || (idestbX>2 && idestbX <7 && idestbY==2) ||(idestbY>2 && idestbY <7 && idestbX==2) ||(idestbY>2 && idestbY <7 && idestbX==2)) {
            return true;
        }
        return false;
    }

    /**
     * True when one coordinate is 3 or 6 and the other is 4 or 5; ("4","6") is true and ("3","3")
     * false; non-numeric text throws NumberFormatException.
     */
    private boolean MovingTo3rdRowNonCorner(String destbX, String destbY) {
        int idestbX=Integer.parseInt(destbX);
        int idestbY=Integer.parseInt(destbY);
        if ((idestbX>3 && idestbX <6 && idestbY==3) || (idestbX>3 && idestbX <6 && idestbY==6) ||(idestbY>3 && idestbY <6 && idestbX==3) ||(idestbY>3 && idestbY <6 && idestbX==6)) {
            return true;
        }
        return false;
    }

    @Override
    public int RankMoveArray(String[] AIMoveArray, int iNumberOfMoves) {
        // No ranking is done for this game; the result is 0 whatever the input.
        return 0;
    }

    /**
     * Adds Amount to the number stored as text at index 10 and writes it back into the same array,
     * which is also returned; for "7" with Amount 3 the entry becomes "10".
     */
    private String[] ChangeRank(String[] thisMoveArray, int Amount) {
        int iRank =Integer.parseInt((thisMoveArray[10]));
        iRank +=Amount;
        thisMoveArray[10]=String.valueOf(iRank);

        return thisMoveArray;
    }

    @Override
    public void TrialPhysicalMove(String sourceName, String name, int sourcebX, int sourcebY, int destbX, int destbY, float destX, float destY, float destZ) {

    }

    /** Returns the columns (1-based) where {@code player} (1=human/white,
     *  -1=AI/black) could win by dropping in the next call to makeMove(). */
    private List<Integer> winningDropsFor(int player) {
        // Tries each 0-based column on a board from boardWithExpansion, keeps those where the drop
        // makes player the winner, and returns them 1-based in ascending order.
        List<Integer> cols = new ArrayList<Integer>();
        for (int c = 0; c < 10; c++) {
            if (theBoard.isValidMove(c)) {
                // Columns where isValidMove is false are skipped, so full columns are never tried.
                C4Board trial = theBoard.boardWithExpansion(theBoard);
                trial.makeMove(c, player);
                // Both a win and a matching winner are required, so a position already won by the
                // other side does not count.
                if (trial.checkWinC4Board() && trial.winner == player) {
                    cols.add(c + 1);
                }
            }
        }
        return cols;
    }

    @Override
    public void MakeBestMove(String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra) {
        // Is the position about to hand the human a win? (they move next)
        List<Integer> humanWinCols = winningDropsFor(1);

        // humanWinCols is taken before the AI drop, so it holds the human's threats the AI is
        // responding to; MinMax then picks a 0-based column from theBoard.
        GamePlay computerMove = computerPlayer.getNextMove(theBoard);
        int iCol = computerMove.getCol();
        iCol=iCol+1;// AI columns are 0-based, board columns 1-based
        // The landing row comes from boardArray, which must match theBoard for the chosen column.
        int iRow=getTopRow(iCol);

        // In exhibition the AI drops for whichever colour is to move next;
        // otherwise it always drops Black.
        String mover = "B";
        // The mover is replaced only when getPlayerToGoNext returns exactly "W" or "B".
        if (main.bKindroidExhibition) {
            String next = main.getPlayerToGoNext();
            if ("W".equals(next) || "B".equals(next)) mover = next;
        }

        // The ID has the same layout as a human drop, so black in column 5 landing on row 6 is
        // "XXB56".
        String newID = "XX" + mover + iCol + iRow;

        Vector3f v = main.getC4LocationFromCoords(iCol, iRow);

        // Sent as main.Player2, with the disc ID also in the captured-piece field.
        MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.Player2, newID,
                "0",
                "0",
                "0",
                "0",
                "0",
                String.valueOf(iCol),
                String.valueOf(iRow),
                newID,
                String.valueOf(iCol),
                String.valueOf(v.y),
                String.valueOf(iCol),
                "MOVE", "", "", "");

        // Does this AI drop complete four in a row?
        boolean iAmWinning = winningDropsFor(-1).contains(iCol);
        // Did this drop block a column the human would have won on?
        boolean blockedAWin = humanWinCols.contains(iCol);
        // True when the human had at least one winning column before this drop, whether or not it
        // was blocked.
        boolean humanCanWin = !humanWinCols.isEmpty();

        String kindroidSituation;
        // A win outranks a block, which outranks an unanswered threat; only win and block text go
        // through pickSituation and may get a tone hint.
        if (iAmWinning) {
            kindroidSituation = pickSituation(
                    "Your drop completes four in a row. YOU (Kindroid) have just won. " +
                    "The human lost. Celebrate your win in first person. Do not say the human won.",
                    "That's the game — you (Kindroid) won. Say so plainly.");
        } else if (blockedAWin) {
            kindroidSituation = pickSituation(
                    "The human player could have won on their very next drop. I am blocking it.",
                    "Oh no you don't. Not this time.");
        } else if (humanCanWin) {
            kindroidSituation = "The human player has a drop available that would win the game, and I have not blocked it this turn.";
        } else {
            kindroidSituation = "Nothing decisive on the board. This is a quiet positional drop.";
        }

        // notable tells the exhibition speech gate whether this move is worth a line.
        boolean notable = iAmWinning || blockedAWin || humanCanWin;
        final int aiCol = iCol;
        final int aiRow = iRow;
        final String aiID = newID;
        // doMove writes boardArray and sends the message together; theBoard is not changed here.
        final Runnable doMove = () -> {
            // Stale AI work: discard if session ended during its announcement.
            if (!main.isGameSessionActive()) return;
            // Mutate boardArray and send the C4 move together.
            int aiLoc = aiCol * 10 + aiRow;
            // Uses the same column*10+row index as elsewhere, so column 5 row 6 is index 56.
            main.boardArray[aiLoc] = aiID;
            movemsg.setReliable(true);
            main.getComms().sendMessageViaServer(movemsg);
        };

        // With Kindroid on, past the ready time and with the speech gate open, the move is handed
        // to kindroidHoldMove instead of being run now.
        if (main.bKindroidOn && System.currentTimeMillis() > main.kindroidReadyMs && main.kindroidExhibitionSpeakNow(notable)) {
            // Hold the move until the AI reaction returns or fails.
            main.kindroidHoldMove(doMove);
            // Copies into final locals so the thread lambda below can use them.
            final int finalCol = iCol;
            final String moverColour = mover;
            final KindroidClient moverClient = main.kindroidClientForColour(moverColour);
            final Globals.KindroidEntry moverSpeaker = main.kindroidSpeakerForColour(moverColour);
            // Only a winning or blocking drop asks the client for a reply; quieter moves use the
            // local template line below.
            if (iAmWinning || blockedAWin) {
                new Thread(() -> {
                    try {
                        KindroidClient.AnnounceResult res = moverClient.announce(main.sMyGameID, "4InARow", "ai",
                                "Column " + finalCol,
                                kindroidSituation,
                                iAmWinning, iAmWinning ? "ai" : null);
                        // With a reply the chat is shown under a game-over or block category; with
                        // none the held move is released.
                        if (res != null) {
                            // game-over for completed four, block otherwise
                            String category = iAmWinning ? "connect4-game-over-ai" : "connect4-ai-block";
                            main.showKindroidChatAs(moverSpeaker, trimReply(res.reply), true, category, res.source);
                        } else {
                            // Without this release the held move would never be applied.
                            main.kindroidReleaseMove();
                        }
                    } catch (Exception ex) {
                        System.out.println("[Kindroid] AI announce failed: " + ex.getMessage());
                        main.kindroidReleaseMove(); // release or the held move hangs
                    }
                }).start();
            } else {
                // Quiet AI move uses a fixed local template line.
                main.showKindroidChatAs(moverSpeaker, KindroidClient.fallbackLine("Column " + finalCol, "connect4", true),
                        true, "connect4-ai-quiet-column-" + finalCol, "fixed local fallback/template");
            }
        } else {
            // The log line marks moves made while Kindroid is on but not speaking.
            if (main.bKindroidOn) System.out.println("[Kindroid] AI move made without announcement");
            doMove.run(); // move applied + sent here
        }
    }

    @Override
    public void ProcessAIMoveFromServer(String move){

    }


    @Override
    public void RequestAIMoveFromServer() {
    }


    @Override
    public void DebugOutputBoardArrary() {
        // Turns single-space blanks into nine spaces across indices 11 to 139 so the printout
        // lines up, prints theBoard, then turns them back.
        for (int i=11;i<=139;i++) { //potential squares to search through
            if (main.boardArray[i].equals(" ")) {
                main.boardArray[i]="         ";
            }
        }
        theBoard.printBoard();//DEBUG
        // Every nine-space entry becomes a single space here, including any that were already nine
        // spaces before the first pass.
        for (int i=11;i<=139;i++) { //potential squares to search through
            if (main.boardArray[i].equals("         ")) {
                main.boardArray[i]=" ";
            }
        }
    }
}
