/*
 * Implements the Othello rules for the game client: finding legal placements, placing and flipping
 * discs, sending and applying moves, ending the game and choosing the computer's move. The board
 * lives in main.boardArray, indexed by bX * 10 + bY (11 to 88), where " " marks an empty square
 * and any other entry is the name of a disc in Main.pieceNode, built as "XX" + colour + bX + bY so
 * the colour letter sits at index 2. A local move runs TransmitMovePT1, which places a trial disc
 * with its flips, stores the move in main's tmp fields and shows a confirmation pop-up;
 * TransmitMovePT2 then sends it, PerformMove applies a sent move, and RevertPhysicalPiece undoes
 * an unconfirmed one. CheckMoves marks each legal landing square through main.InitHalo, and the
 * click handlers and MakeBestMove then read the destination tiles in Main.destTilesNode.
 * Commentary about moves is requested on background threads so the game thread does not wait on
 * the network.
 */
package com.cyvonor.ClientStates;

import com.cyvonor.AnimationStates.OthelloCaptureFlip;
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
import com.jme3.scene.Spatial;

import java.util.Random;

import tonegod.gui.core.Screen;

/**
 * Runs as a jME3 app state whose update does nothing; all of its work happens in the
 * LogicInterface calls made by the rest of the client.
 */
public class OthelloState extends AbstractAppState implements LogicInterface {


    private final Vector3f jumpForce = new Vector3f (3000f, 300f, 0f);
    
    
    /**
     * Owner of the shared state this class reads and writes: the board array, the pending-move tmp
     * fields, flags such as GameOver and bAIThinking, the menu labels and the network comms.
     */
    private final Main main;
    private final Screen screen;
    


    public OthelloState(Main main, Screen screen) {
        this.main = main;
        this.screen = screen;
    }

    /** Pick the tactical situation line, occasionally adding a playful quip
     *  as a tone hint. Falls back to the playful line if there is no tactical one. */
    private static String pickSituation(String tactical, String playful) {
        // A null or empty tactical line returns the playful one, or "" when that is null too, so
        // the result is never null.
        if (tactical == null || tactical.isEmpty()) return playful == null ? "" : playful;
        // Math.random() is below 0.4 on about two calls in five, so most calls return the tactical
        // line alone even when a playful one is given.
        if (playful != null && !playful.isEmpty() && Math.random() < 0.4) {
            return tactical + " Tone: playful, along the lines of \"" + playful + "\"";
        }
        return tactical;
    }

    /**
     * The Kindroid generates larger responses than desired for a Pop-up blurb
     * delete anything between ** tags and cap the length at ten words
     */
        private static String trimReply(String reply) {
        // A null reply becomes an empty string, so the pop-up text is never null.
        if (reply == null) return "";
        // Each pair of asterisks and the text between them becomes a space, then runs of
        // whitespace collapse to one space and the ends are trimmed; an unpaired asterisk is kept.
        // Example: "*grins* Nice   corner" becomes "Nice corner".
        String s = reply.replaceAll("\\*[^*]*\\*", " ")   // drop *asides*/actions
                        .replaceAll("\\s+", " ")
                        .trim();
        // Splitting on a single space is enough because whitespace was already collapsed; an empty
        // string gives one empty word.
        String[] words = s.split(" ");
        // Only the first ten words survive, rejoined with single spaces: a 14-word reply loses its
        // last four words and whatever punctuation they carried.
        if (words.length > 10) {   // ~1 long sentence max
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) { if (i > 0) sb.append(' '); sb.append(words[i]); }
            s = sb.toString();
        }
        return s;
    }

    /** Othello coordinate (A1..H8): letter from bY, number from bX. */
    private static String othelloSquare(int bX, int bY) {
        // Casting 'A' + bY - 1 to char gives the letter: bX 3 and bY 5 give 'A' + 4 = 'E', so
        // "E3". Values outside 1 to 8 give characters before 'A' or after 'H'.
        return String.valueOf((char) ('A' + bY - 1)) + bX;
    }
    
    
    /**
     * Counts children of Main.pieceNode whose "colour" user data equals the given letter, so it
     * counts the discs of one side; the HUD labels and the end-of-game totals use it.
     */
    private int CountPieces(String Colour) {
        int count = 0;
        for (int n = 0; n < Main.pieceNode.getQuantity(); n++) {
           if (Main.pieceNode.getChild(n).getUserData("colour").equals(Colour) ) {
               count++;

           }

        }

        return count;

    }
    
    /**
     * Sends one extra move message through the server, built the same way as the main message in
     * TransmitMovePT2, with every number turned into a string; it always returns true.
     */
    public Boolean SendAUX(String sName, int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType) {
        
         //Transmit network message via the server:
        MoveMessage movemsg;
        // The argument order is fixed by MoveMessage: game id, sender name, piece name, from bX
        // and bY, from x, y, z, destination bX and bY, capture name, destination x, y, z, command
        // type and three empty strings.
        movemsg = new MoveMessage(main.sMyGameID, main.sMyName, sName, String.valueOf(frombX), String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz), String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, "", "", "");
        // In jME networking a reliable message goes over the guaranteed, ordered channel rather
        // than UDP.
        movemsg.setReliable(true);
        main.getComms().sendMessageViaServer(movemsg);
        return true;
    }

    //sName is the name of the source piece
    //Move piece to do logical move and physical move, then ask for confirmation
    public Boolean TransmitMovePT1(String sName, int frombX, int frombY,float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType, String CastlingPiece){
        TrialLogicalMove(sName, sCapturePiece, frombX, frombY, destbX, destbY, destx, desty, destz);  //does nothing for Othello
        //Place the new disc at the destination and flip captured discs
        sName = TrialPhysicalMove2(sName, sCapturePiece, frombX, frombY, destbX, destbY, destx, desty, destz);
        
        // These fields carry the move across the confirmation pop-up: TransmitMovePT2 reads them
        // back, so this method must run before it for each move.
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
        // Bouncing is turned on only when animations are on.
        main.bIsBouncing = main.bIsAnimationsOn;

        // The move is not sent here; it stays a trial, flagged on the discs, until TransmitMovePT2
        // sends it or RevertPhysicalPiece removes the trial discs and flags.
        main.showPopupConfirm();

        return true;
    }
    
    /**
     * Empty: the board state is changed directly in boardArray by TrialPieceFlip, so there is
     * nothing else to record here.
     */
    public void TrialLogicalMove(String sSourceName, String sDestName, int sourcebX, int sourcebY, int destbX, int destbY, float destx, float desty, float destz) {

    }
    
    /**
     * Places a trial disc at the destination in the colour of the named source disc and flips the
     * outflanked discs in all eight directions, returning the new disc's name.
     */
    public String TrialPhysicalMove2(String sSourceName, String sDestName, int sourcebX, int sourcebY, int destbX, int destbY, float destx, float desty, float destz) {
        
        // Create a new name
        Geometry fr = (Geometry) Main.pieceNode.getChild(sSourceName);
        // Both branches set the height to 0, so every new disc sits on the board plane whatever
        // its type.
        if (fr.getUserData("type").equals("DISC")) {
            desty = 0f;
        } else {
            desty = 0f;

        }

        float x = destx;
        float y = desty;
        float z = destz;
        String col = (String) fr.getUserData("colour");

        // Same name pattern as boardArray entries: colour W at bX 3, bY 4 gives "XXW34".
        String newName = "XX" + col + String.valueOf(destbX) + String.valueOf(destbY);
        // Created with size arguments 15,15,2,2 at the destination's world position; PerformMove
        // uses 20,20,5,5 for the discs it creates.
        main.CreatePiece(newName, x, y, z, -15f, 0f, destbX, destbY, col, "DISC", false, 15,15, 2,2,0f);

        Geometry sp = (Geometry) Main.pieceNode.getChild(newName);        
        // Marks the disc as part of an unconfirmed move so RevertPhysicalPiece can detach it and
        // ConfirmTrialMoves can clear the mark.
        sp.setUserData("trialnew", true);

        // The eight rays from one square share no squares, so the order of these calls does not
        // change which discs flip; bCountOnly false makes each call really flip.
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
     * Walks one ray from the placed square and, when the ray is outflanked, flips the opponent
     * discs on it to flipColour, returning how many it flipped or would flip. With bCountOnly true
     * nothing on the board or in the scene changes.
     */
    private int TrialPieceFlip (int destbX, int destbY, float destX, float destY, float destZ, char flipColour, String sDirection, Boolean bCountOnly) {
        int xDir = 0;
        int yDir = 0;
        int iFlipCount = 0;
        int destbXNew = destbX;
        int destbYNew = destbY;
        
        
        
        // In this method NORTH and SOUTH step bX, while EAST and WEST step bY; diagonals step
        // both.
        switch (sDirection){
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
                
            // First pass: decides whether the ray is outflanked, without changing anything.
            Boolean bValid = false;
            Boolean bFirst = true;
            while (true) {
                destbXNew = destbXNew + xDir;
                destbYNew = destbYNew  + yDir;
                //validation
                if (destbXNew < 1 || destbXNew > 8 || destbYNew < 1 || destbYNew > 8) {
                    break;
                }
                
                
                // Same index scheme as boardArray: bX 4, bY 5 is index 45.
                int Loc = destbXNew * 10 + destbYNew;
                // Don't flip an empty destination square
                if (main.boardArray[Loc].equals(" ")) {
                    break;
                }
                
                //Never flip a piece of the chosen colour
                if (bFirst && main.boardArray[Loc].charAt(2) == flipColour) {
                    // A disc of flipColour right next to the placed square ends the ray with
                    // nothing to flip.
                    break;
                }
                
                //Alternatively if we reach a piece of the chosen colour, it's time for a flip
                if (bFirst == false && main.boardArray[Loc].charAt(2) == flipColour) {
                    // Valid only after at least one opponent disc: placing W at bX 4, bY 3 with B
                    // at 4,4 and W at 4,5, the EAST ray sees B first, then W, and is valid.
                    bValid = true;
                    break;
                }
                
                // Reached only for an opponent disc, so from here on the ray has something to flip
                // if it ends on flipColour.
                bFirst = false;  
                
            }
            
            // Second pass restarts at the placed square and flips until the closing disc; its loop
            // runs only when the first pass found the ray valid.
            destbXNew = destbX;
            destbYNew = destbY;
            
            while (bValid == true) {
                destbXNew = destbXNew + xDir;
                destbYNew = destbYNew + yDir;
                //boundary validation
                if (destbXNew < 1 || destbXNew > 8 || destbYNew < 1 || destbYNew > 8) {
                    break;
                }

                int Loc = destbXNew * 10 + destbYNew;
                //Don't flip an empty destination squire or a square of the same colour
                if (main.boardArray[Loc].equals(" ") || (main.boardArray[Loc].charAt(2) == flipColour)) {
                    // Stops on the closing disc of flipColour; in the example above only 4,4 is
                    // flipped and the count is 1.
                    break;
                }
                
                //Actually flip a coloured piece
                iFlipCount++;
                if (bCountOnly == false) {
                    // The disc is looked up by the name stored in boardArray for this square.
                    Geometry sp = (Geometry) Main.pieceNode.getChild(main.boardArray[Loc]);
                
                    if (sp != null) { //need this test for when a piece has already been captured
                        Material flippedMaterial = Main.getCurrentMaterial(String.valueOf(flipColour), "Othello");
                        // Renaming keeps the name in step with the new colour, for example "XXB44"
                        // becomes "XXW44", and the board entry is updated to match so later
                        // lookups find it.
                        sp.setName("XX" + String.valueOf(flipColour) + String.valueOf(destbXNew) + String.valueOf(destbYNew));
                        sp.setUserData("colour", String.valueOf(flipColour));
                        // Marks the disc so a rejected move can flip it back in
                        // RevertPhysicalPiece.
                        sp.setUserData("trialflip",true);
                        main.boardArray[Loc] = sp.getName();
                       if (main.bIsAnimationsOn ) {  
                                    // Stop any in-flight flip on this piece before starting a new one.
                                    OthelloCaptureFlip prevFlip =
                                            sp.getControl(OthelloCaptureFlip.class);
                                    if (prevFlip != null) {
                                        prevFlip.finishImmediately();
                                    }
                                    // The new control receives the flipped material and is
                                    // attached to the disc; on this branch the material is not set
                                    // directly.
                                    sp.addControl(new OthelloCaptureFlip(sp, flippedMaterial));
                       
                       } else {
                            //No animation: swap the material directly
                            sp.setMaterial(flippedMaterial);

                       }                        
                    }
                }
            }
            
            DebugFlippedAndNewPieces();
            
            // The sum of these counts over the eight rays is what CountPiecesTaken adds to a
            // move's rank.
            return iFlipCount;
        
    
    }
    
    
    /**
     * Hands the disc to main.AddActorToFlipState2 by name, with a start height of 4, a duration of
     * 1.5 and a distance equal to the height.
     */
    private void AnimateFlip (Geometry sp) {
        float iselectedDropDuration = 0f;
        iselectedDropDuration = 1.5f;

        float iselectedHeight = 4f;

        float x = sp.getLocalTranslation().x;
        float z = sp.getLocalTranslation().z;
        float yDropFrom = iselectedHeight;
        
        float fDropDuration = iselectedDropDuration;
        float fDistance = yDropFrom;

        main.AddActorToFlipState2(sp.getName(), 0f, yDropFrom, fDropDuration, fDistance, 0f);

    }
    
    private void DebugFlippedAndNewPieces(){
        for (int n = Main.pieceNode.getQuantity() - 1; n >= 0; n--) {
            Geometry fr = (Geometry) Main.pieceNode.getChild(n);
            if ((Boolean)fr.getUserData("trialnew") == true || (Boolean)fr.getUserData("trialflip") == true) {
            }
        }
    }
 
    /**
     * Searches one ray from one of flipColour's discs for an empty landing square that would
     * outflank opponent discs, and marks it. Returns true when such a square is found on this ray.
     */
    private Boolean CheckMoves(int destbX, int destbY, float destX, float destY, float destZ, char flipColour, String sDirection) {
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

        // Here NORTH and SOUTH step bY and EAST and WEST step bX, while xxDir and zzDir move the
        // marker's world position 2 units per square, X against bX and Z against bY.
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
        
        Boolean bValid = false;
        Boolean bFirst = true;
        while (true) {
            destbXNew = destbXNew + xDir;
            destbYNew = destbYNew  + yDir;
            destXNew = destXNew  + xxDir;   //This is the X position of the indicator, not the piece 
            destZNew = destZNew + zzDir;    //This is the Z position of the indicator, not the piece 
            
            //validation
            if (destbXNew > 8 || destbXNew < 1 || destbYNew > 8 || destbYNew < 1) {
                break;
            }
            // Example: from a W disc at 4,4 with B at 5,4 and an empty 6,4, the EAST ray sees B
            // first and then the empty square, whose marker goes 4 world units from the disc in X.
            int Loc = destbXNew * 10 + destbYNew;
            // is the first piece we run into empty? Then No Valid Move
            if (bFirst == true && main.boardArray[Loc].equals(" ")) {
                break;
            }
            
            //if 2nd or later piece is empty then Allow Move
            if (bFirst == false && main.boardArray[Loc].equals(" ")) {
                // An empty square after one or more opponent discs is a legal placement for
                // flipColour.
                bValid = true;
                
                //Actually show the indicator
                main.InitHalo("empty", destbXNew, destbYNew, destXNew, 1f, destZNew, true, "");

                break;
            }
            
            //Check if first or later square run into a piece of chosen colour. If yes, end loop. If no and not first square continue loop
            if (bFirst == true && main.boardArray[Loc].charAt(2) == flipColour) {
                // A disc of flipColour directly next to the start, or after opponent discs with no
                // empty square yet, ends the ray without a move.
                break;
            }
            
            if (bFirst == false && main.boardArray[Loc].charAt(2) == flipColour) {
                break;
            }
          
            bFirst = false;  
            
        }
        
        return bValid;
    }
            
    /**
     * For a DISC, tries all eight rays from its square, each of which may draw a landing marker,
     * and returns true if any ray found one; any other type returns false with no markers.
     */
    @Override
    public Boolean CalculatePossibleMoves(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour,char cColour) {
        
        Boolean bPossibleMove = false;

        switch (type) {
            case "DISC":
                // Every direction is checked even after one succeeds, so every landing square
                // reachable from this disc gets its marker, not only the first.
                if (CheckMoves(bX, bY, x, y, z, cColour, "WEST") == true) {
                    bPossibleMove = true;
                }
                
                if (CheckMoves(bX, bY, x, y, z, cColour, "EAST") == true) {
                    bPossibleMove = true;
                }
                
                if (CheckMoves(bX, bY, x, y, z, cColour, "NORTH") == true) {
                    bPossibleMove = true;
                }
                
                if (CheckMoves(bX, bY, x, y, z, cColour, "SOUTH") == true) {
                    bPossibleMove = true;
                }
                
                if (CheckMoves(bX, bY, x, y, z, cColour, "SOUTHEAST") == true) {
                    bPossibleMove = true;
                }
                
                if (CheckMoves(bX, bY, x, y, z, cColour, "SOUTHWEST") == true) {
                    bPossibleMove = true;
                }
                
                if (CheckMoves(bX, bY, x, y, z, cColour, "NORTHEAST") == true) {
                    bPossibleMove = true;
                }
                
                if (CheckMoves(bX, bY, x, y, z, cColour, "NORTHWEST") == true) {
                    bPossibleMove = true;
                }
                
                break;
            
            

            default:
                break;
        }

        return bPossibleMove;
    }

    /**
     * Sets main.bAttackOnly for the duration, clears every destination tile's UnderAttack flag,
     * then asks each disc of AttackingColour, or of both sides for "Both", for its moves. Returns
     * true if any disc has one; markers are drawn for all of them as a side effect.
     */
    @Override
    public Boolean CalcAllAttacks(String AttackingColour) { //returns true if the attacking colour has any legal move
        main.bAttackOnly = true;
        
        //Clear flags
        for (int n = 0; n < Main.destTilesNode.getQuantity(); n++) {
            Geometry destTile = (Geometry) Main.destTilesNode.getChild(n);
            destTile.setUserData("UnderAttack", false);
            
        }
                
        int bX;
        int bY;
        float x;
        float y;
        float z;
        boolean pieceHasMove;
        Boolean bPossibleMove = false;

        // Position data comes from each disc's user data, so every disc must carry bX, bY, x, y,
        // z, type and colour.
        for (int i = 0; i < main.getPieceNode().getQuantity(); i++) {
            Geometry piece = (Geometry) main.getPieceNode().getChild(i);
            String name = piece.getName();
            String type = (String) piece.getUserData("type");
            bX = (Integer) piece.getUserData("bX");
            bY = (Integer) piece.getUserData("bY");
            x = (Float) piece.getUserData("x");
            y = (Float) piece.getUserData("y");
            z = (Float) piece.getUserData("z");
            String sColour = (String) piece.getUserData("colour");
            char cColour = sColour.charAt(0);
            
            if (sColour.equals(AttackingColour) || AttackingColour.equals("Both")) {
                pieceHasMove = CalculatePossibleMoves(false, name, type, bX, bY, x, y, z, sColour, cColour);
                // OR-ing keeps the loop running over every disc, so markers are drawn for all of
                // them and not only up to the first move found.
                bPossibleMove = bPossibleMove || pieceHasMove;

            }

        }
        
        main.bAttackOnly = false;
        return bPossibleMove;

    }
    
    //Check all attacking squares. Return true if a square under attack matches the input location
    public boolean IsSquareUnderAttack(String AttackingColour, int bX, int bY) {
        Geometry sq;
        
        // Refreshes the tiles through CalcAllAttacks, then returns true only if a tile flagged
        // UnderAttack has the given bX and bY.
        CalcAllAttacks(AttackingColour);
        
        int sbX = 0;
        int sbY = 0;
        
        for (int n = 0; n < Main.destTilesNode.getQuantity(); n++) {
            sq = (Geometry) Main.destTilesNode.getChild(n);
            Boolean bUnderAttack = (Boolean) sq.getUserData("UnderAttack");
            if (bUnderAttack == true) {
                sbX = (Integer) sq.getUserData("bX");
                sbY = (Integer) sq.getUserData("bY");
                if (sbX == bX && sbY == bY) {
                   return true; 
                }
                
            }
            
        }
        
    
        return false;
        
    }

    //Record in the static data that one of these named pieces has moved
    private void CheckStatusChanges(String PieceName) {
        // Only these six names set a true flag under the same key in Main.StaticDataNode; any
        // other name changes nothing.
        switch (PieceName) {
            case "XXWK":
            case "XXBK":
            case "XXWKR":
            case "XXWQR":
            case "XXBKR":
            case "XXBQR":
                Main.StaticDataNode.setUserData(PieceName, true);
                break;

        }

    }
    
    /**
     * Applies a sent move: makes sure the disc exists, creating it and flipping when it does not,
     * asks for commentary on White's moves, clears trial flags, then for a MOVE refreshes the HUD,
     * checks both colours for game end and highlights the move.
     */
    @Override
    public Boolean PerformMove (String sourceName, String destName,int sourcebX, int sourcebY, float sourceX, float sourceY, float sourceZ, int destbX, int destbY, float destX, float destY, float destZ, String CommandType, String sGamePosition) {
        // For a move confirmed on this client the trial disc already exists under this name, so
        // the block below runs only when the disc is not yet on this board, such as a move chosen
        // by MakeBestMove, which sends the new disc name without placing a trial disc.
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(sourceName);
        
        //If the source disc doesn't exist locally yet, create it and flip the captured discs
        if (sourceObject == null) {
                   String col = "";
                   // The colour comes from index 2 of the name: "XXB34" gives B.
                   if (sourceName.charAt(2) == 'W') {
                       col = "W";
                   } else {
                       col = "B";
                   }   
                   
                   String matcol = "";
                   if (col.equals("B")) {
                       matcol = "B";
                   } else {
                       matcol = "W";
                   }   
                   
                    
                    String newName = "XX" + col + String.valueOf(destbX) + String.valueOf(destbY);
                    // Placed at the sent world position with size arguments 20,20,5,5, then the
                    // eight rays are flipped exactly as in a trial placement.
                    main.CreatePiece(newName, destX, destY, destZ, -15f, 0f, destbX, destbY, matcol, "DISC", false, 20,20, 5,5, 0f);

                    Geometry sp = (Geometry) Main.pieceNode.getChild(newName);
                    // Re-read by the sent name; this finds the new disc when the sent name follows
                    // the "XX" + colour + bX + bY pattern for the destination.
                    sourceObject = (Geometry) main.getPieceNode().getChild(sourceName);                    
                         
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "WEST", false);
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "EAST", false);
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "NORTH", false);
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "SOUTH", false);
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "SOUTHEAST", false);
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "SOUTHWEST", false);
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "NORTHEAST", false);
                     TrialPieceFlip(destbX, destbY, destX, destY, destZ, col.charAt(0), "NORTHWEST", false); 
                     if (main.bIsAnimationsOn ) {
                        // Records that flip animations were started by this move.
                        main.bAnimationsPending = true;
                     }
                     DebugFlippedAndNewPieces();
               }//if null; 
                   // The companion comments on the player's move too, whose disc the trial move has made already.
                   String col = String.valueOf(sourceName.charAt(2));
                   if (col.equals("W") && CommandType.equals("MOVE") && main.bKindroidOn && !main.bKindroidExhibition
                       && System.currentTimeMillis() > main.kindroidReadyMs) {
                     // Corners have bX and bY both 1 or 8; edges are any other square with one of
                     // them 1 or 8: 1,8 is a corner, 1,5 an edge, 4,5 neither.
                     boolean isCorner = (destbX == 1 || destbX == 8) && (destbY == 1 || destbY == 8);
                     boolean isEdge = !isCorner
                             && (destbX == 1 || destbX == 8 || destbY == 1 || destbY == 8);
                     final int dstCol = destbX, dstRow = destbY;
                     final String dstSq = othelloSquare(dstCol, dstRow);
                     // Outside exhibition mode a corner goes through pickSituation, and any other
                     // square gets a plain placement line with an extra note for an edge.
                     final String situation =
                             main.bKindroidExhibition
                                     ? ("You just placed at " + dstSq + " as the White exhibition player."
                                             + " Announce it as YOUR OWN move."
                                             + (isCorner ? " You claimed an unflippable corner." : ""))
                                     : (isCorner
                                             ? pickSituation("The human player claimed a corner square at " + dstSq
                                                     + ". Corners are unflippable.",
                                                     "You took a corner! I'm not mad, I'm just... okay, I'm a little mad.")
                                             : ("The human player placed at " + dstSq + "."
                                                     + (isEdge
                                                             ? " This is an edge square, but the disc can still be flipped."
                                                             : "")));
                     // Corner and edge squares are passed as notable moves.
                     if (main.kindroidShouldSpeakMove(isCorner || isEdge)) {
                         // The request runs on its own thread so the game thread does not wait on
                         // the network; only final locals are captured by the lambda.
                         new Thread(() -> {
                             try {
                                 KindroidClient.AnnounceResult res =
                                         main.kindroidClientForMove("human").announce(
                                                 main.sMyGameID, "Othello", main.kindroidPerspectiveForMove("human"), dstSq, situation, false, null);
                                 if (res != null) {
                                     // The reply is cut down by trimReply and tagged as corner,
                                     // edge or quiet for the speaker.
                                     main.kindroidSpeakIfFreeAs(
                                             main.kindroidSpeakerForMove("human"),
                                             trimReply(res.reply),
                                             isCorner ? "othello-human-corner" : isEdge ? "othello-human-edge" : "othello-human-quiet",
                                             res.source);
                                 } else if (main.bKindroidExhibition) {
                                     // On a null result or a failure in exhibition mode the gate
                                     // is released instead of speaking.
                                     main.kindroidReleaseGate();
                                 }
                             } catch (Exception ex) {
                                 System.out.println("[Kindroid] human announce failed: " + ex.getMessage());
                                 if (main.bKindroidExhibition) main.kindroidReleaseGate();
                             }
                         }).start();
                     }
                   }
        
        String type = (String) sourceObject.getUserData("type");
       
        if ("DISC".equals(type)) {
                 destY = 0f;
                 
        }else {
            destY = 0f;
                 
        }
        
       
        // ConfirmTrialMoves right after this clears the trialflip marks that the flips above set,
        // so RevertPhysicalPiece no longer treats those discs as part of a pending move.
        CheckStatusChanges(sourceName);
        // The move was accepted: clear the trial flags on the new and flipped discs.
        ConfirmTrialMoves();
        
        
        // Other command types skip the HUD refresh, the game-end checks, the marker reset and the
        // highlight.
        if (CommandType.equals("MOVE")) {
            ShowDiscCounts();
            main.getMenuState().NextMoveLabel.setText(main.sLabelNextMove);

        main.sLastSelectedName = "";

        // Both colours are checked; the GameOver guard at the top of CheckIfGameOver stops the
        // second call from sending a second end message.
        CheckIfGameOver("W");
        CheckIfGameOver("B");

        main.ResetDestNodes(false);
        
        main.highlightLastMove(sourceX, sourceZ, destX, destZ);
        }


     return true;
    }

    /** The disc counts on the HUD's player labels. Player 1 is always white. */
    public void ShowDiscCounts() {
        main.getMenuState().Player1Label.setText(main.whiteName() + "[" + CountPieces("W") + "]");
        main.getMenuState().Player2Label.setText(main.Player2 + "[" + CountPieces("B") + "]");
    }

    /**
     * Making the move final, so there's no takesies back possible now
     * Remove the trial flags. 
     */
    @Override
    public void ConfirmTrialMoves() {
        // A disc with trialnew set has only that flag cleared; otherwise its trialflip flag is
        // cleared. The casts need both flags present on every disc in Main.pieceNode.
        for (int n = Main.pieceNode.getQuantity() - 1; n >= 0; n--) {
            Geometry fr = (Geometry) Main.pieceNode.getChild(n);

            //Clear the trial new and trial flip flags
            if ((Boolean)fr.getUserData("trialnew") == true) {
                fr.setUserData("trialnew", false);
            } else {
                if ((Boolean)fr.getUserData("trialflip") == true) {
                    fr.setUserData("trialflip", false);
                }
            }
        }
        
        
    }
    
    @Override
    public void UnSuspendPiece(String sSelectedName) {
        // A name that is not in suspendNode gives null, and nothing is attached.
        Geometry sp = (Geometry) main.suspendNode.getChild(sSelectedName);
        if (sp != null) { //the piece may not be suspended
            Main.pieceNode.attachChild(sp);
        }
    }

    /**
     * Undoes an unconfirmed move using only the trial flags on the discs: trial discs are detached
     * and their squares emptied, and flipped discs are turned back to the other colour.
     */
    @Override
    public void RevertPhysicalPiece(String tmpSourceName, float tmpsourceX, float tmpsourceY, float tmpsourceZ, String tmpPieceTaken) {

        // Return any pieces to original board positions.  Detach new pieces
        DebugFlippedAndNewPieces();
        
        int bX;
        int bY;
        int Loc;

        // Iterates from the last child down because detachChild removes from pieceNode during the
        // loop; counting up would skip the child after each removal.
        for (int n = Main.pieceNode.getQuantity() - 1; n >= 0; n--) {
            Geometry fr = (Geometry) Main.pieceNode.getChild(n);
            if (fr != null) {
                if ((Boolean) fr.getUserData("trialnew") == true) { 
                    bX = (Integer) fr.getUserData("bX");
                    bY = (Integer) fr.getUserData("bY");

                    fr.setUserData("trialnew", false);

                    Loc = bX * 10 + bY;
                    // Emptying the square in boardArray keeps the board in step with the scene.
                    main.boardArray[Loc] = " ";
                    Main.pieceNode.detachChild(fr);
                } else {
                    
                    if ((Boolean) fr.getUserData("trialflip") == true) {
                        
                        
                        
                        // Rename and revert the flipped pieces
                        String flipColour;
                        // The disc's current colour is swapped: a trial flip from B to W goes back
                        // to B.
                        if (fr.getUserData("colour").equals("W")) {
                            flipColour = "B";    
                        } else {
                            flipColour = "W";
                        }
                        
                        Material mat = Main.getCurrentMaterial(String.valueOf(flipColour), "Othello");
                        fr.setMaterial(mat);
                        // The name is rebuilt from the restored colour and bX, bY, the reverse of
                        // the renaming in TrialPieceFlip, and the board entry is pointed at it
                        // below.
                        fr.setName("XX" + flipColour + String.valueOf((Object) fr.getUserData("bX")) + String.valueOf((Object) fr.getUserData("bY")));
                        fr.setUserData("colour", flipColour);
                        fr.setUserData("materialname", flipColour);
                        fr.setUserData("trialflip", false);
                        bX = (Integer) fr.getUserData("bX");
                        bY = (Integer) fr.getUserData("bY");
                        Loc = bX * 10 + bY;
                        
           
                        if (!main.bAIThinking && main.bIsAnimationsOn) {
                        }               
                        
                        main.boardArray[Loc] = fr.getName();

                    }
                }

            }
        }

        // Clears any trial flags still left on discs not handled above.
        ConfirmTrialMoves();
        DebugFlippedAndNewPieces();

    }

    
    /**
     * Turns a click on a destination tile into a trial move by the disc last selected.
     */
    @Override
    public void ProcessDestinationSelected(Geometry destObject) {
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(main.sLastSelectedName);
        int sourcebX = (Integer) sourceObject.getUserData("bX");
        int sourcebY = (Integer) sourceObject.getUserData("bY");
        float sourceX = (Float) sourceObject.getUserData("x");
        float sourceY = (Float) sourceObject.getUserData("y");
        float sourceZ = (Float) sourceObject.getUserData("z");
        int destbX = (Integer) destObject.getUserData("bX");
        int destbY = (Integer) destObject.getUserData("bY");
        float destX = (Float) destObject.getUserData("x");
        float destY = (Float) destObject.getUserData("y");
        float destZ = (Float) destObject.getUserData("z");
        String pieceType = (String) destObject.getUserData("type");
        String ID = (String) destObject.getUserData("ID");
        
        // A DISC is placed on the board plane, so its height is forced to 0.
        if ("DISC".equals(sourceObject.getUserData("type"))) {
                 destY = 0f;
            
            } 

        // Only tiles of type "destination" with an ID of "empty" or "" start a move; other clicks
        // do nothing.
        if (pieceType.equals("destination")) {
            if (ID.equals("empty") || ID.equals("")) {
                String CastlingPiece = (String) destObject.getUserData("castlingpiece");
                // Both the from and destination fields get the clicked square; only the selected
                // disc's name is passed as the source, and TrialPhysicalMove2 reads just its
                // colour from it.
                TransmitMovePT1(main.sLastSelectedName, destbX, destbY, destX, destY, destZ, destbX, destbY, destX, destY, destZ, "", "MOVE", CastlingPiece);
            } 
            
        } 

    }
    
       
    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        super.initialize(stateManager, app);
    }

    /**
     * Nothing runs per frame; all work happens in the calls made by the rest of the client.
     */
    @Override
    public void update(float tpf) {
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * A click on a disc of the side to move selects it and shows its landing squares; a click on
     * any other disc, once a disc is selected, starts a move if a destination tile with a
     * non-empty ID sits on that disc's square.
     */
    @Override
    public void ProcessPieceSelected(String sSelectedName, Geometry gSelectedItem) {
        float x1 = (Float) gSelectedItem.getUserData("x");
        float y1 = (Float) gSelectedItem.getUserData("y");
        float z1 = (Float) gSelectedItem.getUserData("z");
        
        // The colour letter read here is compared with main.getPlayerToGoNext(), so that call must
        // return W or B for selection to work.
        String pieceColour = (String) gSelectedItem.getUserData("colour");
        String pieceType = (String) gSelectedItem.getUserData("type");

        int bX = (Integer) gSelectedItem.getUserData("bX");
        int bY = (Integer) gSelectedItem.getUserData("bY");

         //Clicking on someone elses Piece is the way to target for an attack
        if (pieceColour.equals(main.getPlayerToGoNext())) {
             main.ResetDestNodes(false);
             main.InitHalo("HALO", bX, bY, x1,y1,z1, true, "");
             CalculatePossibleMoves(false, sSelectedName, pieceType, bX,bY,x1,y1,z1,pieceColour,pieceColour.charAt(0));
             main.sLastSelectedName = sSelectedName;
        } else {

            if (main.sLastSelectedName != "") {
                int frombX, frombY;
                float fromx, fromy, fromz;
                int destbX, destbY;
                float destx, desty, destz;
                Geometry fromsp;
                Geometry sp;
                
                // The previously selected disc gives the from position, and the clicked disc gives
                // the destination and the capture name.
                fromsp = (Geometry) main.getPieceNode().getChild(main.sLastSelectedName);
                                
                    frombX = (Integer) fromsp.getUserData("bX");
                    frombY = (Integer) fromsp.getUserData("bY");
                    fromx = (Float) fromsp.getUserData("x");
                    fromy = (Float) fromsp.getUserData("y");
                    fromz = (Float) fromsp.getUserData("z");
                
                    sp = (Geometry) main.getPieceNode().getChild(sSelectedName);
                    String GameID = (String) sp.getUserData("GameID");
                
                    destbX = (Integer) sp.getUserData("bX");
                    destbY = (Integer) sp.getUserData("bY");
                    destx = (Float) sp.getUserData("x");
                    desty = (Float) sp.getUserData("y");
                    destz = (Float) sp.getUserData("z");
                    
                    int destNodebX = -1;
                    int destNodebY = -1;
                    String ID = "";
                        // Only the first matching tile is used; both branches return after
                        // TransmitMovePT1.
                        for (int n = 0; n < Main.destTilesNode.getQuantity(); n++) {
                            destNodebX = (Integer) Main.destTilesNode.getChild(n).getUserData("bX");
                            destNodebY = (Integer) Main.destTilesNode.getChild(n).getUserData("bY");
                            ID = (String) Main.destTilesNode.getChild(n).getUserData("ID");
                            String CastlingPiece = (String) Main.destTilesNode.getChild(n).getUserData("CastlingPiece");
                            if (destNodebX == destbX && destNodebY == destbY && !"".equals(ID)) {
                                if (TransmitMovePT1(main.sLastSelectedName, frombX, frombY, fromx, fromy, fromz, destbX, destbY, destx, desty, destz, sSelectedName, "MOVE", CastlingPiece)) {
                                    return;
                                }
                                return;
                            }
                        }
                        
            }
        }

    }

    /**
     * Checks that each occupied board entry names a disc whose colour letter in the name matches
     * its colour user data, and shows a message when one does not. The range 11 to 88 includes
     * indexes such as 19 and 20 that map to no square, so every entry in it must be " " or a disc
     * name.
     */
    @Override
    public void DebugOutputBoardArrary() {
        //Optional Testing

        for (int n = 11; n <= 88; n++) {  //grid locations 11..88 in boardArray
            if (main.boardArray[n].equals(" ")) {
                // Empty entries are swapped for a nine-space marker during the check and restored
                // by the second loop, so the board ends as it began.
                main.boardArray[n] = "         ";
            } else {
                Spatial fr;

   
                    fr = main.getPieceNode().getChild(main.boardArray[n]);
              
                if(fr.getName().charAt(2) != main.boardArray[n].charAt(2)) {

                }; 
                // Example: a disc named "XXW45" whose colour data is "B" triggers the message.
                if(fr.getName().charAt(2) != fr.getUserData("colour").toString().charAt(0)) {
                    main.GUIMessage("Name of piece: " +fr.getName() + " doesn't match colour value: "+fr.getUserData("colour") + "  Exit and rejoin game");
                }; 
            }

        }

        for (int n = 11; n <= 88; n++) {
            if (main.boardArray[n].equals("         ")) {
                main.boardArray[n] = " ";
            }

        }

    }
    
    // True while CheckIfStalemate is running.
    private boolean checkingStalemate = false;

    // Weights used by RankMoveArray.
    private static final int RANK_CORNER             =  50;  // taking a corner
    /**
     * RankMoveArray sums these weights on top of the base rank of 50 and the flip count. For the
     * edge-loss pair, losing 5 edge discs gives 5 * -4 = -20, and losing 10 gives -40, which
     * RANK_EDGE_LOSS_CAP raises to -30.
     */
    private static final int RANK_C_SQUARE_OPEN      = -25;  // next to an empty corner
    private static final int RANK_C_SQUARE_OURS      =  10;  // next to our own corner
    private static final int RANK_X_SQUARE_OPEN      = -35;  // diagonal to an empty corner
    private static final int RANK_EDGE_ANCHORED      =  20;  // an anchored edge run
    private static final int RANK_EDGE_FLANKABLE     = -30;  // an edge run the opponent can still flank
    private static final int RANK_HANDS_CORNER       = -40;  // the move opens a corner for the opponent
    private static final int RANK_EDGE_LOSS_EACH     =  -4;  // per disc the move makes us lose on our own edges
    private static final int RANK_EDGE_LOSS_CAP      = -30;  // floor for the edge-loss penalty
    private static final int RANK_THIRD_RING         =  5;   // on the 3rd-from-edge ring
    private static final int RANK_THIRD_RING_DIAG    =  15;  // diagonal corner square of the 3rd ring
    private static final int RANK_SECOND_RING        = -15;  // 2nd ring is a dangerous "give" square

    /**
     * Checks whether the game is over for the player to go next, also
     * treating the case where neither player can move as the end of the game.
     */
        public void CheckIfStalemate() {
        // checkingStalemate is set only here, so CheckIfGameOver runs the no-moves test only on
        // this path.
        checkingStalemate = true;
        // The finally block resets the flag even when the check throws, so later CheckIfGameOver
        // calls do not run the no-moves test.
        try {
            CheckIfGameOver(main.getPlayerToGoNext());
        } finally {
            checkingStalemate = false;
        }
    }

    /** True when neither side has a legal move. */
    private boolean neitherPlayerCanMove() {
        // Each call also redraws markers and clears UnderAttack flags as a side effect of
        // CalcAllAttacks.
        boolean whiteCanMove = CalcAllAttacks("W");
        boolean blackCanMove = CalcAllAttacks("B");
        return !whiteCanMove && !blackCanMove;
    }

    /**
     * Checks whether the game has ended, and if so reports the result.
     */
    @Override
    public void CheckIfGameOver(String colour) {
        // Returns at once when main.GameOver is already set. Otherwise the game ends on a full
        // board, on no legal moves for either side (only on the CheckIfStalemate path), or when
        // colour has no discs left; the end message goes through comms and the result is
        // announced.
        if (main.GameOver) return;  // the end has been sent already
        int blackPieces = CountPieces("B");
        int whitePieces = CountPieces("W");
        String sWhoWon  = "";
        String sWhoLost = "";
        String sEndGameType = "StandardWin";

        // 64 discs fill the 8 by 8 board.
        boolean boardFull = (blackPieces + whitePieces == 64);
        // "No legal moves" is only checked from CheckIfStalemate.
        boolean stalemate = checkingStalemate && !boardFull && neitherPlayerCanMove();

        // When the board has space and the no-moves test did not end the game, only a side with no
        // discs ends it; otherwise the method returns without changes.
        if (!boardFull && !stalemate) {
            // Otherwise the game ends only if this colour has no pieces left.
            if (NoMorePieces(colour)) {
                // In local pass-and-play without AI the loser is named by colour; otherwise by
                // player name, judged against this client's colour.
                if (main.bPassAndPlay && !main.bAIOn) {
                    if (colour.equals("B")) {
                        sWhoLost = "Black";
                        sWhoWon  = "White";
                    } else {
                        sWhoLost = "White";
                        sWhoWon  = "Black";
                    }
                } else {
                    if (colour.equals(main.sMyColour)) {
                        sWhoLost = main.sMyName;
                        sWhoWon  = main.sOpponentName;
                    } else {
                        sWhoWon  = main.sMyName;
                        sWhoLost = main.sOpponentName;
                    }
                }
                main.GameOver = true;
                main.GameOverMessage = sWhoLost + " lost to " + sWhoWon;
                main.getComms().SendEndGameMessage(main.sMyGameID, sWhoLost, sWhoWon, sEndGameType, main.GameOverMessage);
                // The winner is the other colour from the one that ran out of discs.
                String winner = main.kindroidSideOf(colour.equals("B") ? "W" : "B");
                main.announceKindroidGameOver(winner);
            }
            return;
        }

        String sWinColour = "";
        // On a full board or a no-moves end the counts decide: equal counts are a draw.
        if (blackPieces == whitePieces) {
            main.GameOverMessage = "It's a draw!!";
            sWhoWon  = "Nobody";
            sWhoLost = "Nobody";

        } else {
            String sPPWinColour = "";
            // Example: 40 black and 24 white gives B, so main.Player2 wins and the message is
            // main.Player1 + " Lost to " + main.Player2.
            if (blackPieces > whitePieces) {
                sWinColour = "B";
                sPPWinColour = "Black";
                main.GameOverMessage = main.Player1 + " Lost to " + main.Player2;
            } else {
                sWinColour = "W";
                sPPWinColour = "White";
                main.GameOverMessage = main.Player2 + " Lost to " + main.Player1;

            }

            // Player 1 is always white
            sWhoWon = sWinColour.equals("W") ? main.Player1 : main.Player2;
            sWhoLost = sWinColour.equals("W") ? main.Player2 : main.Player1;

        }

        main.GameOver = true;
        main.getComms().SendEndGameMessage(main.sMyGameID, sWhoLost, sWhoWon, sEndGameType, main.GameOverMessage);
        // Kindroid final message
        String winner = sWhoWon.equals("Nobody") ? "draw" : main.kindroidSideOf(sWinColour);
        main.announceKindroidGameOver(winner);
    }

    //If there are no more pieces for that player then Game Over. Return true if it is Game Over
    private Boolean NoMorePieces(String Colour) {
        // True when no disc in Main.pieceNode has this colour, including when the node has no
        // children.
        Boolean b = true;
        for (int n = 0; n < Main.pieceNode.getQuantity(); n++) {
           if (Main.pieceNode.getChild(n).getUserData("colour").equals(Colour) ) {
               b = false;
               break;

           }

        }

        return b;

    }

    /**
     * Sends the move stored by TransmitMovePT1, so that call must come first for the same move;
     * the stored fields are read but not cleared.
     */
    @Override
    public Boolean TransmitMovePT2() {

        //Transmit network message via the server:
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
        MoveMessage movemsg;
        movemsg = new MoveMessage(main.sMyGameID, main.sMyName, sName, String.valueOf(frombX), String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz), String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, "", "", "");
        movemsg.setReliable(true);
        main.getComms().sendMessageViaServer(movemsg);

        // Clears the landing markers once the move is sent.
        main.ResetDestNodes(false);


                //Send the auxiliary move for the castling piece, if any:
                if (!"".equals(CastlingPiece) && CastlingPiece != null) {
                // One of four names sends a fixed AUX message for that piece with preset board and
                // world positions; null, "" or any other name sends nothing more.
                switch (CastlingPiece) {
                    case "XXWQR":
                        SendAUX("XXWQR", 1, 8, -1f, -1f, -1f, 4, 8, 1f, 0f, -7f, "", "AUX");
                        break;
                    case "XXWKR":
                        SendAUX("XXWKR", 8, 8, 5f, -1f, -1f, 5, 8, -3f, 0f, -7f, "", "AUX");
                        break;
                    case "XXBQR":
                        SendAUX("XXBQR", 1, 1, 4f, -1f, -1f, 4, 1, 1f, 0f, 7f, "", "AUX");
                        break;
                    case "XXBKR":
                        SendAUX("XXBKR", 8, 1, 6f, -1f, -1f, 6, 1, -3f, 0f, 7f, "", "AUX");
                        break;
                }
                }

        return null;

    }

    /**
     * True for the second ring from the edge without its corner squares and their ring neighbours:
     * one of bX, bY is 2 or 7 and the other is 3 to 6. Example: 2,4 is true, 2,2 and 2,7 are
     * false. Non-numeric strings throw NumberFormatException.
     */
    private boolean MovingTo2ndRowNonCorner(String destbX, String destbY) {
        //Examine if moving to the 2nd row for the specified row and column
        int idestbX = Integer.parseInt(destbX);
        int idestbY = Integer.parseInt(destbY);
        
        if ((idestbX > 2 && idestbX < 7 && idestbY == 2) ||
            (idestbX > 2 && idestbX < 7 && idestbY == 7) ||
            (idestbY > 2 && idestbY < 7 && idestbX == 2) ||
            (idestbY > 2 && idestbY < 7 && idestbX == 7)     
           ) {
            return true;
        }    
        
        return false;
        
    }

    /**
     * Same test one ring further in: one coordinate is 3 or 6 and the other 4 or 5. Example: 3,4
     * is true; 3,3 is false and gets RANK_THIRD_RING_DIAG in RankMoveArray instead.
     */
    private boolean MovingTo3rdRowNonCorner(String destbX, String destbY) {
        //Examine if moving to the 3rd row for the specified row and column
        int idestbX = Integer.parseInt(destbX);
        int idestbY = Integer.parseInt(destbY);
        
        if ((idestbX > 3 && idestbX < 6 && idestbY == 3) ||
            (idestbX > 3 && idestbX < 6 && idestbY == 6) ||
            (idestbY > 3 && idestbY < 6 && idestbX == 3) ||
            (idestbY > 3 && idestbY < 6 && idestbX == 6)     
           ) {
            return true;
        }    
        
        return false;
        
    }
    
   
    /**
     * Scores each of the first iNumberOfMoves entries in place and returns the highest score, or
     * Integer.MIN_VALUE when there are none. Each entry is a colon string: 0 piece index, 1 disc
     * name, 2 and 3 from bX and bY, 4 and 5 destination bX and bY, 6 to 8 world position, 9
     * capture, 10 rank.
     */
    @Override
    public int RankMoveArray(String[] AIMoveArray, int iNumberOfMoves) {
        String[] thisMoveArray = new String[999];
        int TopRank = Integer.MIN_VALUE;

        // Pre-move board model (move-independent).
        char[][] board = OthelloEval.snapshot(main.boardArray);

        // The snapshot is taken once, before the loop, so every move is scored against the same
        // starting board.
        for (int n = 0; n < iNumberOfMoves; n++) {
            // A string ending in "::50" splits into eleven fields with field 9 empty, because
            // split drops only trailing empty strings.
            thisMoveArray = AIMoveArray[n].split(":");
            String destbX = thisMoveArray[4];
            String destbY = thisMoveArray[5];
            String destX = thisMoveArray[6];
            String destY = thisMoveArray[7];
            String destZ = thisMoveArray[8];
            String name = thisMoveArray[1];
            int x = Integer.parseInt(destbX);
            int y = Integer.parseInt(destbY);
            // The mover's colour is the letter at index 2 of the disc name.
            char colour = name.charAt(2);

            // Add the number of discs this move flips to the rank.
            int piecesCaptured =
                    CountPiecesTaken(x, y, Float.parseFloat(destX), Float.parseFloat(destY),
                            Float.parseFloat(destZ), name);
            // First addition: the number of discs the move would flip, counted on the live board
            // without changing it.
            thisMoveArray = ChangeRank(thisMoveArray, piecesCaptured);

            // Field 9 is always written back empty.
            String sCapture = "";

            // Simulate the move on a copy of the board; the live boardArray is not changed.
            char[][] after = OthelloEval.apply(board, x, y, colour);
            char opp = OthelloEval.opponent(colour);

            int corner = 0, cSq = 0, xSq = 0, edge = 0, handsCorner = 0, edgeLoss = 0, ring = 0;
            String edgeNote = "";

            // A corner adds 50.
            if (OthelloEval.isCorner(x, y)) corner = RANK_CORNER;

            // Squares next to a corner, graded by who owns that corner before the move.
            OthelloEval.Sq adj = OthelloEval.adjacentCorner(x, y);
            if (adj != null) {
                // The corner's owner is read from the board before the move: empty gives -25, ours
                // +10, the opponent's 0.
                char c = board[adj.x][adj.y];
                if (c == OthelloEval.EMPTY) cSq = RANK_C_SQUARE_OPEN;
                else if (c == colour)   cSq = RANK_C_SQUARE_OURS;
                // opponent's corner -> no adjustment (0)
            }

            // Diagonal to a corner that is still empty.
            OthelloEval.Sq diag = OthelloEval.diagonalCorner(x, y);
            // The -35 applies only while the diagonal corner is still empty.
            if (diag != null && board[diag.x][diag.y] == OthelloEval.EMPTY) xSq = RANK_X_SQUARE_OPEN;

            // Edge run analysis on the post-move board.
            OthelloEval.Sq[] gap = new OthelloEval.Sq[1];
            // The one-element array lets edgeRun hand back the square the opponent would need to
            // flank the run.
            OthelloEval.EdgeRun run = OthelloEval.edgeRun(after, x, y, colour, gap);
            if (run == OthelloEval.EdgeRun.ANCHORED) {
                edge = RANK_EDGE_ANCHORED;
                edgeNote = "ANCHORED";
            } else if (run == OthelloEval.EdgeRun.FLANKABLE && gap[0] != null
                    && OthelloEval.isLegal(after, gap[0].x, gap[0].y, opp)) {
                // The opponent can legally play the gap square and flank this edge.
                edge = RANK_EDGE_FLANKABLE;
                edgeNote = "FLANKABLE";
            } else if (run != OthelloEval.EdgeRun.NONE) {
                // Other run kinds only record their name in edgeNote and add nothing to the score.
                edgeNote = run.name();
            }

            // Does this move give the opponent a corner it couldn't take before?
            if (!OthelloEval.canTakeCorner(board, opp) && OthelloEval.canTakeCorner(after, opp)) {
                // Comparing the boards before and after charges -40 only for a corner the move
                // itself opens.
                handsCorner = RANK_HANDS_CORNER;
            }

            // Penalty for our edge discs the move leaves open to loss, capped.
            int lost = OthelloEval.worstEdgeLoss(after, colour);
            // Math.max caps the penalty: 5 discs at risk give -20, 10 give -40, raised to -30.
            edgeLoss = Math.max(RANK_EDGE_LOSS_CAP, lost * RANK_EDGE_LOSS_EACH);

            // 3rd ring is a good square, with a bonus for its diagonal corner squares;
            // the 2nd ring is a give.
            if (MovingTo3rdRowNonCorner(destbX, destbY)) ring += RANK_THIRD_RING;
            // The squares 3,3, 3,6, 6,3 and 6,6 add 15.
            if ((x == 3 || x == 6) && (y == 3 || y == 6)) ring += RANK_THIRD_RING_DIAG;
            if (MovingTo2ndRowNonCorner(destbX, destbY)) ring += RANK_SECOND_RING;

            // Add the positional score to the rank field (index 10).
            thisMoveArray = ChangeRank(thisMoveArray,
                    corner + cSq + xSq + edge + handsCorner + edgeLoss + ring);

            // Worked example: a move to 3,4 that flips 2 discs, when the OthelloEval terms add
            // nothing, scores 50 + 2 + 5 = 57.
            String sAIMove = thisMoveArray[0] + ":" + thisMoveArray[1] + ":" + thisMoveArray[2] + ":" + thisMoveArray[3] + ":" + thisMoveArray[4] + ":" + thisMoveArray[5] + ":" + thisMoveArray[6] + ":" + thisMoveArray[7] + ":" + thisMoveArray[8] + ":" + sCapture + ":" + thisMoveArray[10];
            AIMoveArray[n] = sAIMove;

            // TopRank tracks the best final score; MakeBestMove then draws at random among entries
            // equal to it.
            if (Integer.parseInt(thisMoveArray[10]) > TopRank) {
                TopRank = Integer.parseInt(thisMoveArray[10]);
            }
        }

        return TopRank;
    }

    /**
     * Adds Amount to field 10 in place and returns the same array. Example: "50" plus 3 becomes
     * "53".
     */
    private String[] ChangeRank(String[] thisMoveArray, int Amount) {
        int iRank = Integer.parseInt(thisMoveArray[10]);
        iRank += Amount;

        thisMoveArray[10] = String.valueOf(iRank);
        return thisMoveArray;

    }
    
    //Before a move is made, count how many pieces will be Taken
    private int CountPiecesTaken(int destbX, int destbY, float destx, float desty, float destz, String col) {
        // Counts the discs a placement at destbX, destbY would flip for the colour at index 2 of
        // col, using TrialPieceFlip in count-only mode so no disc or board entry changes.
        int piecesCaptured = 0;

        // main.bAIThinking is true only while the count runs.
        main.bAIThinking = true;

        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "WEST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "EAST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "NORTH", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "SOUTH", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "SOUTHEAST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "SOUTHWEST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "NORTHEAST", true);
        piecesCaptured += TrialPieceFlip(destbX, destbY, destx, desty, destz, col.charAt(2), "NORTHWEST", true);

        //Clear any trial flags
        ConfirmTrialMoves();

        // ConfirmTrialMoves just before this clears trial flags on every disc, not only ones
        // touched here; the close button is then set enabled.
        main.getMenuState().CloseButton.setIsEnabled(true);


        main.bAIThinking = false;
        

        return piecesCaptured;
    }

   
    /**
     * Always throws; placements go through TrialPhysicalMove2, which also returns the new disc
     * name.
     */
    @Override
    public void TrialPhysicalMove(String sourceName, String name, int sourcebX, int sourcebY, int destbX, int destbY, float destX, float destY, float destZ) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds a list of every landing square for the side to move, ranks it, picks one of the best
     * at random and sends it as a MOVE, or passes when there is none. Commentary may hold the send
     * until an announcement is shown.
     */
    @Override
    public void MakeBestMove(String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra) {
        
        main.resetAIMoveArray();
        
        int lCount = 0;
        String sCapture = "";
        String sFinalMoveSourceIndex = "";
        String sFinalMoveSourcebX = "";
        String sFinalMoveSourcebY = "";
        String sFinalMoveDestbX = "";
        String sFinalMoveDestbY = "";
        float fFinalMoveDestX = 0f;
        float fFinalMoveDestY = 0f;
        float fFinalMoveDestZ = 0f;
        float fFinalMoveSourceX = 0f;
        float fFinalMoveSourceY = 0f;
        float fFinalMoveSourceZ = 0f;
        
        for (int n = 0; n < Main.pieceNode.getQuantity(); n++) {
            Geometry sp = (Geometry) Main.pieceNode.getChild(n);
            Geometry gSelectedItem = sp;
            String sSelectedName = sp.getName();
            String type = (String) sp.getUserData("type");
            String GameID = (String) sp.getUserData("GameID");
            int bX = (Integer) sp.getUserData("bX");
            int bY = (Integer) sp.getUserData("bY");
            float x1 = (Float) sp.getUserData("x");
            float y1 = (Float) sp.getUserData("y");
            float z1 = (Float) sp.getUserData("z");

            String col = (String) sp.getUserData("colour");

            if (col.equals(main.getPlayerToGoNext())) {  //these are all the pieces for the player to go next
                // Selecting each disc draws its landing tiles, which the loop below reads and
                // ResetDestNodes clears before the next disc.
                main.logic.ProcessPieceSelected(sSelectedName, gSelectedItem); //highlights the available moves for this piece
               
                //At this point there should be destination nodes
                for (int d = 0; d < Main.destTilesNode.getQuantity(); d++) {
                    Geometry dest1 = (Geometry) Main.destTilesNode.getChild(d);
                    String ID = (String) dest1.getUserData("ID");
                    if (!ID.equals("")) {  //these are are the valid endpoints for the current moves
                        int posbX = (Integer) dest1.getUserData("bX");
                        int posbY = (Integer) dest1.getUserData("bY");
                        float posX = (Float) dest1.getUserData("x");
                        float posY = (Float) dest1.getUserData("y");
                        float posZ = (Float) dest1.getUserData("z");

                        // A tile on the disc's own square is skipped. Two discs can reach the same
                        // landing square, so one square may appear in the list more than once.
                        if (posbX != bX || posbY != bY) {
                            // Format: index:name:bX:bY:destbX:destbY:x:y:z::50, with an empty
                            // capture field and a starting rank of 50.
                            String AIMove = String.valueOf(n) + ":" + sSelectedName + ":" + String.valueOf(bX) + ":" + String.valueOf(bY) + ":" + String.valueOf(posbX) + ":" + String.valueOf(posbY) + ":" +
                            String.valueOf(posX) + ":" + String.valueOf(posY) + ":" + String.valueOf(posZ) + "::50";

                            main.AIMoveArray[lCount] = AIMove;  //add it to the list for ranking
                            lCount++;
                        }   

                    }

                }

                main.ResetDestNodes(false);
            }
            
        }
        
        for (int z = 0; z < lCount; z++) {
        }
        
        // Rank all possible AI moves to get the highest ranked one in the next step
        main.cMyColour = main.sMyColour.charAt(0);  // needed for ranking
        // main.cMyColour is set from this client's colour before ranking; RankMoveArray itself
        // takes each mover's colour from the disc name.
        int TopRank = main.logic.RankMoveArray(main.AIMoveArray, lCount);
        
        String[] thisMoveArray = new String[999];

        // With no entries TopRank is Integer.MIN_VALUE and the else branch passes the turn.
        if (lCount >= 1) {

            //Select one of the Top Ranked items
            Integer iSelectedRank = -9999;
            String[] selectedMoveArray = new String[999];
            String sSelectedMoveString = "";
            
            //Randomly choose from all the moves with the highest rank
            while (iSelectedRank < TopRank) {
                // Random draws repeat until an entry with the top rank comes up; at least one
                // exists, since TopRank came from these entries, and among several equal top
                // entries each is equally likely.
                Random rnd = new Random();
                int newnum = rnd.nextInt(lCount);
                selectedMoveArray = main.AIMoveArray[newnum].split(":");
                sSelectedMoveString = main.AIMoveArray[newnum];
                iSelectedRank = Integer.parseInt(selectedMoveArray[10]);   
            }
            
            
            sCapture = selectedMoveArray[9];
            sFinalMoveSourceIndex = selectedMoveArray[1];
            Integer iFinalMoveSourcebX = Integer.parseInt(selectedMoveArray[2]);
            Integer iFinalMoveSourcebY = Integer.parseInt(selectedMoveArray[3]);
            Integer iFinalMoveDestbX = Integer.parseInt(selectedMoveArray[4]);
            Integer iFinalMoveDestbY = Integer.parseInt(selectedMoveArray[5]);
            fFinalMoveDestX = Float.parseFloat(selectedMoveArray[6]);
            fFinalMoveDestY = Float.parseFloat(selectedMoveArray[7]);
            fFinalMoveDestZ = Float.parseFloat(selectedMoveArray[8]);
            String sCol = String.valueOf(sFinalMoveSourceIndex.charAt(2));
       
            Geometry sp = (Geometry) Main.pieceNode.getChild(sFinalMoveSourceIndex);
            Geometry gSelectedItem = sp;
            fFinalMoveSourceX = (Float) sp.getUserData("x");
            fFinalMoveSourceY = (Float) sp.getUserData("y");
            fFinalMoveSourceZ = (Float) sp.getUserData("z");

            //Move the piece - go straight there
            Boolean bSave = main.bConfirmMove;
            // Automatic confirmation is turned off for the AI move; doMove restores the saved
            // value.
            main.bConfirmMove = false;

                String sSourceName = sp.getName();
                Geometry destObject = (Geometry) Main.destTilesNode.getChild(iFinalMoveDestbX + iFinalMoveDestbY);
                //After sorting out destbX and destbY we can assemble and send the Network Message
            if (main.sMyGameType.equals("Othello")) {
                // The sent name is the new disc's name at the destination, for example "XXB63",
                // which PerformMove then creates since no trial disc exists for it.
                sSourceName = "XX" + sCol + iFinalMoveDestbX + iFinalMoveDestbY;
            }
            // Both the from and destination board fields carry the destination square; only the
            // world from position comes from the selected disc.
            MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName, sSourceName, String.valueOf(iFinalMoveDestbX), String.valueOf(iFinalMoveDestbY), String.valueOf(fFinalMoveSourceX), String.valueOf(fFinalMoveSourceY),
                                                            String.valueOf(fFinalMoveSourceZ), String.valueOf(iFinalMoveDestbX), String.valueOf(iFinalMoveDestbY), sCapture, String.valueOf(fFinalMoveDestX), String.valueOf(fFinalMoveDestY),
                                                            String.valueOf(fFinalMoveDestZ), "MOVE", "", "", "");
       
            boolean isAICorner = (iFinalMoveDestbX == 1 || iFinalMoveDestbX == 8) && (iFinalMoveDestbY == 1 || iFinalMoveDestbY == 8);
            boolean isAIEdge = !isAICorner
                    && (iFinalMoveDestbX == 1 || iFinalMoveDestbX == 8 || iFinalMoveDestbY == 1 || iFinalMoveDestbY == 8);
            // Sends the move and restores the move state; may be held until an announcement is done.
            final Runnable doMove = () -> {
                // Checked because doMove can run later, after a held announcement, when the
                // session may be over.
                if (!main.isGameSessionActive()) return; // session ended while we were waiting
                movemsg.setReliable(true);
                main.getComms().sendMessageViaServer(movemsg);
                main.ResetDestNodes(false);
                main.bAIMoveInProgress = false;
                main.bConfirmMove = bSave;
                main.logic.ConfirmTrialMoves();
            };

            // Kindroid commentary on the AI move:
            //  corner    -> Kindroid announcement
            //  edge      -> fixed edge line
            //  otherwise -> quiet fallback line
            if (main.bKindroidOn && System.currentTimeMillis() > main.kindroidReadyMs
                    && main.kindroidExhibitionSpeakNow(isAICorner || isAIEdge)) {
                // The send is handed to kindroidHoldMove instead of running now; the branches
                // below show a line or request an announcement.
                main.kindroidHoldMove(doMove);
                final int dstCol = iFinalMoveDestbX, dstRow = iFinalMoveDestbY;
                final String dstSq = othelloSquare(dstCol, dstRow);
                final String mover = sCol;
                KindroidClient moverClient = main.kindroidClientForColour(mover);
                Globals.KindroidEntry moverSpeaker = main.kindroidSpeakerForColour(mover);
                // Edge and quiet squares use fixed local lines; only a corner makes a network
                // request.
                if (isAIEdge) {
                    main.showKindroidChatAs(moverSpeaker, "I am taking an edge square.", true, "othello-ai-edge", "fixed local fallback/template");
                } else if (!isAICorner) {
                    main.showKindroidChatAs(moverSpeaker, KindroidClient.othelloAiQuietFallback(dstSq), true, "othello-ai-quiet", "fixed local fallback/template");
                } else {
                    final String kindSit = pickSituation(
                            "YOU (Kindroid, the AI) just claimed a corner square at " + dstSq
                                    + " for yourself. Corners are unflippable \u2014 a strong positional move."
                                    + " Announce it as YOUR OWN move, in first person (\"I've got that corner\")."
                                    + " The human did NOT take it. Do NOT say \"you took\" or \"your corner\".",
                            "Corner secured! That one's mine forever.");
                    // The corner request runs on its own thread; on a null result or an exception
                    // it calls kindroidReleaseMove instead of showing a reply.
                    new Thread(() -> {
                        try {
                            KindroidClient.AnnounceResult res = moverClient.announce(
                                    main.sMyGameID, "Othello", "ai", dstSq, kindSit, false, null);
                            if (res != null) {
                                main.showKindroidChatAs(moverSpeaker, trimReply(res.reply), true, "othello-ai-corner", res.source);
                            } else {
                                main.kindroidReleaseMove();
                            }
                        } catch (Exception ex) {
                            System.out.println("[Kindroid] AI announce failed: " + ex.getMessage());
                            main.kindroidReleaseMove();
                        }
                    }).start();
                }
            } else {
                // Without commentary the move is sent at once.
                doMove.run();
            }
            
        } else { //no moves possible, pass
            // No landing square exists for any disc of the side to move, so the turn passes.
            main.aiPassTurn();
        }
    }

    
    @Override
    public void ProcessAIMoveFromServer(String move) {
        //Not used for Othello
    }

    @Override
    public void RequestAIMoveFromServer() {
        //Not used for Othello
    }

    @Override
    public void PopulateAIBoardFromBoardArray (){
        //Not used for Othello
    }
}
