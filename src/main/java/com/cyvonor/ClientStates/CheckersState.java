/*
 * Runs the checkers rules and move flow for a jME scene. It keeps two views of the game in step:
 * main.boardArray, where index bX*10+bY holds a piece name or " ", and the user data on each piece
 * spatial. A click on a piece goes through ProcessPieceSelected and CalculatePossibleMoves, which
 * place destination tiles with InitHalo. A click on a tile or on a capturable piece goes to
 * TransmitMovePT1, which stores the move in main and opens a confirm popup, and then
 * TransmitMovePT2 sends it as a MoveMessage. PerformMove applies a move, handles captures,
 * promotion, chained jumps and game end, and prompts the companion chat. MakeBestMove asks
 * CheckersGame for a reply and sends it through the same tile path.
 */
package com.cyvonor.ClientStates;

import com.cyvonor.AnimationStates.CheckersPieceMotion;
import com.cyvonor.AnimationStates.CheckersPromotionVisual;
import com.cyvonor.ChatterGames.Globals;
import com.cyvonor.ChatterGames.KindroidClient;
import com.cyvonor.ChatterGames.Main;
import com.cyvonor.CheckersAI.CheckersBoardState;
import com.cyvonor.CheckersAI.CheckersGame;
import com.cyvonor.CheckersAI.CheckersPiece;
import com.cyvonor.CheckersAI.CheckersPlayer;
import com.cyvonor.Messages.MoveMessage;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

import java.util.HashMap;

import tonegod.gui.core.Screen;


/**
 * Every rule check reads the piece name strings in main.boardArray, whose third character is the
 * colour letter ('W' or 'B'), and the spatials' user data keys bX, bY, x, y, z, colour and type.
 * Both must describe the same square for the checks to agree, and PerformMove updates both for
 * every move it applies.
 */
public class CheckersState extends AbstractAppState implements LogicInterface {  
   /**
    * AI engine queried by aiMove with a CheckersBoardState built from main.boardArray.
    */
   public CheckersGame checkersgame; 
    private final Main main;
    /**
     * Name of the piece that has just captured and still has a further jump. PerformMove sets it
     * and clears it when a move ends without a continuation. While it is set, ProcessPieceSelected
     * ignores clicks on any other piece of the side to move.
     */
    private String sJumpingName = "";   // the man in the middle of a multi-jump, "" when none
    
    
    /**
     * Colour enum with a helper that swaps sides.
     */
    public enum CheckersColour
    {
        WHITE, BLACK;
        /**
         * Returns BLACK for WHITE and WHITE for BLACK. The exception branch needs a value that is
         * neither constant, and the enum declares only these two.
         */
        public CheckersColour getOpposite()
        {
            CheckersColour t = null;
            if(this == CheckersColour.WHITE)
            {
                t = CheckersColour.BLACK;
            }
            else if(this == CheckersColour.BLACK)
            {
                t = CheckersColour.WHITE;
            }
            if(t == null)
                throw new RuntimeException("Null piece has no opposite");
            return t;
        }
            
    }
    /**
     * Keeps the Main reference that every method uses for board, nodes and flags, and creates a
     * fresh AI engine. The Screen argument is not stored.
     */
    public CheckersState(Main main, Screen screen) {

        this.main = main;
        checkersgame = new CheckersGame();
    }
   
 
    /**
     * Phase one of a confirmed move. It plays the trial move first, passing sCapturePiece as the
     * destination name so that a non-blank capture switches on the capture flag of the animation.
     * It then copies every argument into main's tmp and staging fields, where TransmitMovePT2
     * reads them back after the popup is confirmed. It returns false only when the source spatial
     * is missing from pieceNode, and in that case no main field is written and no popup opens.
     */
    public Boolean TransmitMovePT1(String sName, int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType, String CastlingPiece )  {
        TrialPhysicalMove(sName,sCapturePiece, frombX, frombY, destbX, destbY,destx, desty, destz);
        Spatial fr = main.pieceNode.getChild(sName);
        if (fr == null) return false;
        main.tmpSourceName = sName;
        main.tmpsourcebX = frombX;
        main.tmpsourcebY = frombY;
        main.tmpsourceX = fromx;
        main.tmpsourceY = fromy;
        main.tmpsourceZ = fromz;
        main.tmpdestbX =destbX;
        main.tmpdestbY = destbY;
        main.tmpdestX = destx;
        main.tmpdestY = desty;
        main.tmpdestZ = destz;
        main.sName = sName;
        main.sCapturePiece = sCapturePiece;
        main.CommandType = CommandType;
        main.CastlingPiece = CastlingPiece;


        // The mover's colour comes from the spatial's user data, not from the name, and it is
        // stored for the popup step.
        main.tmpColour =(String) fr.getUserData("colour");
        main.showPopupConfirm();  
        return true;
        }
        
 

 /**
  * Shows the move only while main.bConfirmMove is on; otherwise nothing moves until PerformMove
  * runs. Only the destination world coordinates are used here, with the height flattened to 0. The
  * last argument of startPieceMove is true when sDestName is non-blank, which marks the move as a
  * capture.
  */
 @Override
    public void TrialPhysicalMove(String sSourceName, String sDestName,int sourcebX, int sourcebY,int destbX,int destbY, float destx, float desty, float destz)  {
        Spatial fr = main.pieceNode.getChild(sSourceName);
        if (fr == null) return; ////this should never happen
        float oldx = fr.getLocalTranslation().x;
        float oldz = fr.getLocalTranslation().z;
        // The old x and z are read before the translation changes, so the animation still starts
        // from the original square even though the spatial is placed at the destination first.
        if (main.bConfirmMove)
        {
            fr.setLocalTranslation(destx,desty,destz);

            main.startPieceMove(oldx, 0f, oldz, destx, 0f, destz, fr, 0 ,sDestName != null && !sDestName.trim().isEmpty());
         }

    }     
   /**
    * Animates the piece back to the x and z stored in its user data. That data holds the last
    * committed square, because only PerformMove writes it, so a trial move can be undone this way.
    * The destination parameters are not used for the target.
    */
   public void ReverseTrialPhysicalMove(String sSourceName, String sDestName, int sourcebX, int sourcebY,int destbX,int destbY, float destx, float desty, float destz)  {
         Spatial fr = main.pieceNode.getChild(sSourceName);
        if (fr == null) return; ////this should never happen
      
        float x = (float)fr.getUserData("x");
        float z = (float)fr.getUserData("z");
        float y = 0f;
        float oldx = fr.getLocalTranslation().x;
        float oldy = fr.getLocalTranslation().y;
        float oldz = fr.getLocalTranslation().z;
        main.startPieceMove( oldx,0f, oldz,x, 0f, z, fr,0 ,sDestName != null && !sDestName.trim().isEmpty());
   }
    /**
     * Moves a spatial into suspendNode; attaching it there detaches it from pieceNode, so scans of
     * pieceNode, such as NoMorePieces, no longer count it. The name is stored in sLastCapturePiece
     * even when no spatial matches. UnSuspendPiece reverses the move.
     */
    private void SuspendPiece(String sSelectedName)  {
        //Move the piece to the suspendNode
        Spatial sp = main.pieceNode.getChild(sSelectedName);

        main.sLastCapturePiece = sSelectedName;
        if (sp != null) main.suspendNode.attachChild(sp);

    }
    /**
     * Move generator. It sums 0 or 1 from each diagonal check and returns true when any check
     * found a square. A white DISC looks only toward lower bY (NW, NE), a black DISC only toward
     * higher bY (SW, SE), and a DOUBLE looks all four ways. Any other type string checks nothing
     * and returns false. bTakeablePiecesOnly drops simple steps, and bSearchOnly stops halos for
     * simple steps.
     */
    private Boolean CalculatePossibleMoves(Boolean bTakeablePiecesOnly, Boolean bSearchOnly, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)  {
        int iTakeablePiece =0;
        
        switch(type)
        {   
            case "DISC":
         
               if(sColour.equals("W"))
               {
                     iTakeablePiece = iTakeablePiece + CheckNorthWest(bTakeablePiecesOnly,bSearchOnly,name, type, bX, bY, x, y, z, sColour, cColour);
                     iTakeablePiece  = iTakeablePiece + CheckNorthEast( bTakeablePiecesOnly, bSearchOnly, name, type,  bX,  bY,  x,  y,  z, sColour,  cColour);
               }
               else
              {
                    iTakeablePiece = iTakeablePiece + CheckSouthWest(bTakeablePiecesOnly,bSearchOnly,name, type, bX, bY, x, y, z, sColour, cColour);
                    iTakeablePiece = iTakeablePiece + CheckSouthEast(bTakeablePiecesOnly,bSearchOnly,name, type, bX, bY, x, y, z, sColour, cColour);
              }
                    
            break;
            case "DOUBLE":

               iTakeablePiece = iTakeablePiece + CheckNorthWest(bTakeablePiecesOnly,bSearchOnly,name, type, bX, bY, x, y, z, sColour, cColour);
               iTakeablePiece = iTakeablePiece + CheckNorthEast(bTakeablePiecesOnly,bSearchOnly,name, type, bX, bY, x, y, z, sColour, cColour);
               iTakeablePiece = iTakeablePiece + CheckSouthWest(bTakeablePiecesOnly,bSearchOnly,name, type, bX, bY, x, y, z, sColour, cColour);
               iTakeablePiece = iTakeablePiece + CheckSouthEast(bTakeablePiecesOnly,bSearchOnly,name, type, bX, bY, x, y, z, sColour, cColour);
            
                  
            break;
                
                    
        }
       return (iTakeablePiece > 0);
    }
    /**
     * Checks one diagonal, where NE means bX+1 and bY-1; on screen that is world x-2 and z+2,
     * since one square spans 2 units. A simple step counts only when the start square is occupied
     * and jumps are not required. A jump needs a neighbour whose colour letter differs from
     * cColour and an empty square beyond it. Jump landings are marked with InitHalo whatever
     * bSearchOnly says. Example: from 3,6 the neighbour is index 45 and the landing is index 54,
     * at world x-4 and z+4.
     */
    private int CheckNorthEast(Boolean bTakeablePiecesOnly, Boolean bSearchOnly, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)    {
        int startLoc = (bX*10)+bY;
        int iTakeablePiece =0;
        // Without this guard the neighbour would fall off the board: bY 1 has no row above it, and
        // bX 8 has no column to its right.
        if (!((bY <= 1) || (bX >= 8)))
        { //Not on edge
            int newbX = bX + 1;
            int newbY = bY - 1;
            float newX = x - 2;
            float newZ = z + 2;
            int Loc = (newbX*10)+newbY;
             if(" ".equals(main.boardArray[Loc]))
             {
                 // A " " start square means the board has no piece where the caller says one
                 // stands, so no simple step is offered.
                 if(!" ".equals(main.boardArray[startLoc]) && !bTakeablePiecesOnly)
                 {
                    iTakeablePiece = 1;
                    if(!bSearchOnly)  main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");
                 }
             }
            else
            {
               // Checks the square beyond the neighbour: it must stay on the board, and the
               // neighbour must not be the mover's own colour. An occupied neighbour at the edge,
               // or a friendly one, ends the search with 0.
               if(!((newbY <= 1) || (newbX >= 8) || (main.boardArray[Loc].charAt(2) == cColour)))
               { //Not on edge
                   newbX = newbX + 1;
                   newbY = newbY -1;
                   newX = newX - 2;
                   newZ = newZ +2;
                   Loc = (newbX*10)+newbY;
                   if(" ".equals(main.boardArray[Loc]))
                   {
                       main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");iTakeablePiece = 1;
                   }

               }
            }
        }
      return iTakeablePiece; 
    }
    /**
     * NW mirror of CheckNorthEast: bX-1 and bY-1, world x+2 and z+2, with edges at bX 1 and bY 1.
     * Example: from 5,5 the neighbour is 44 and the landing is 33, at world x+4 and z+4.
     */
    private int CheckNorthWest(Boolean bTakeablePiecesOnly,Boolean bSearchOnly,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)    {
        int startLoc = (bX*10)+bY;
        int iTakeablePiece =0;
        if (!((bY <= 1) || (bX <= 1)))
        { //Not on edge
            int newbX = bX - 1;
            int newbY = bY - 1;
            float newX = x + 2;
            float newZ = z + 2;
            int Loc = (newbX*10)+newbY;
            if(" ".equals(main.boardArray[Loc]))
            {
                if(!" ".equals(main.boardArray[startLoc]) && !bTakeablePiecesOnly)
                {
                    iTakeablePiece = 1;
                    if(!bSearchOnly)  main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");
                }
            }
            else
            {
               // The jump is allowed only when the landing square 2 steps away exists and the
               // jumped piece is not the mover's own colour.
               if(!((newbY <= 1) || (newbX <= 1) || (main.boardArray[Loc].charAt(2) == cColour)))
               {
                   newbX = newbX - 1;
                   newbY = newbY -1;
                   newX = newX +2;
                   newZ = newZ + 2;
                   Loc = (newbX*10)+newbY;
                   if(" ".equals(main.boardArray[Loc]))
                   {
                       main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");iTakeablePiece = 1;
                   }

               }
            }
        }
       return iTakeablePiece; 
    }
    /**
     * SW direction: bX-1 and bY+1, world x+2 and z-2. It is blocked at bX 1 or bY 8. Example: from
     * 4,3 the neighbour is 34 and the landing is 25.
     */
    private int CheckSouthWest(Boolean bTakeablePiecesOnly,Boolean bSearchOnly,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)    {
        int startLoc = (bX*10)+bY;
        int iTakeablePiece =0;
        if (!((bY >= 8) || (bX <= 1)))
        { //Not on edge
            int newbX = bX - 1;
            int newbY = bY + 1;
            float newX = x + 2;
            float newZ = z - 2;
            int Loc = (newbX*10)+newbY;
            if(" ".equals(main.boardArray[Loc]))
            {
                if(!" ".equals(main.boardArray[startLoc]) && !bTakeablePiecesOnly )
                {
                    iTakeablePiece = 1;
                    if(!bSearchOnly)  main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");
                }
            }
            else
            {
               // The landing must lie inside bX 1..8 and bY 1..8, and the jumped square must hold
               // an opposing colour letter.
               if(!((newbY >= 8) || (newbX <= 1) || (main.boardArray[Loc].charAt(2) == cColour)))
               {
                   newbX = newbX - 1;
                   newbY = newbY +1;
                   newX = newX + 2;
                   newZ = newZ - 2;
                   Loc = (newbX*10)+newbY;
                   if(" ".equals(main.boardArray[Loc]))
                   {
                       main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");iTakeablePiece = 1;
                   }

               }
            }
        }
       return iTakeablePiece; 
    }
    /**
     * SE direction: bX+1 and bY+1, world x-2 and z-2. It is blocked at bX 8 or bY 8. Example: from
     * 2,3 the neighbour is 34 and the landing is 45.
     */
    private int CheckSouthEast(Boolean bTakeablePiecesOnly, Boolean bSearchOnly, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)    {
        int startLoc = (bX*10)+bY;
        int iTakeablePiece =0;
        if (!((bY >= 8) || (bX >= 8)))
        { //Not on edge
            int newbX = bX + 1;
            int newbY = bY + 1;
            float newX = x - 2;
            float newZ = z - 2;
            int Loc = (newbX*10)+newbY;
            if(" ".equals(main.boardArray[Loc]))
            {
                if(!" ".equals(main.boardArray[startLoc]) && !bTakeablePiecesOnly)
                {
                    iTakeablePiece = 1;
                    if(!bSearchOnly)  main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");
                }
            }
            else
            {
               // The same landing and colour checks as the other directions, with the landing at
               // newbX+1 and newbY+1.
               if(!((newbY >= 8) || (newbX >= 8) || (main.boardArray[Loc].charAt(2) == cColour)))
               {
                   newbX = newbX + 1;
                   newbY = newbY +1;
                   newX = newX - 2;
                   newZ = newZ - 2;
                   Loc = (newbX*10)+newbY;
                   if(" ".equals(main.boardArray[Loc]))
                   {
                       main.InitHalo("empty", newbX,newbY, newX,y, newZ, true,"");iTakeablePiece = 1;
                   }

               }
            }
        }
       return iTakeablePiece; 
    }
   /**
    * Reports whether any piece of AttackingColour ("W", "B" or "Both") has a jump, and stops at
    * the first one found. main.bAttackOnly is held true during the scan and then set to false, not
    * back to its earlier value. The scan uses takeable-only and search-only mode, but jump
    * landings still get halos, so callers reset or rebuild the tiles afterwards. An empty
    * pieceNode returns false.
    */
   @Override
   public Boolean CalcAllAttacks(String AttackingColour) {
       
        main.bAttackOnly = true;
      //Given a colour, check all the pieces of this colour if they have an attack position. If so return true
        String name;
        String type;
        float x;
        float y;
        float z;
        String sColour;
        Spatial n1;
        int bX;
        int bY;
        char cColour;
        Boolean bTakeablePiece = false;
        Boolean bPieceTravelling;
        bPieceTravelling = false;

        for(int n = 0; n<main.getPieceNode().getQuantity(); n++) {
            n1 = main.getPieceNode().getChild(n);
            name = n1.getName();
            type = (String)n1.getUserData("type");
            bX = (int) n1.getUserData("bX");
            bY = (int)n1.getUserData("bY");
            x = (float)n1.getUserData("x");
            y = (float)n1.getUserData("y");
            z = (float)n1.getUserData("z");
            sColour = (String)n1.getUserData("colour");  
            // The first character of the colour user data is the letter compared against the third
            // character of board names in the direction checks.
            cColour = sColour.charAt(0);
            if(sColour.equals(AttackingColour) || AttackingColour.equals("Both")) 
            {
                if(CalculatePossibleMoves(true,true,name, type, bX, bY, x, y,z,sColour, cColour))
                {
                    bTakeablePiece = true;
                    break;
                }
            }
        }
        main.bAttackOnly = false;
        return bTakeablePiece;
    }  
  
    /**
     * True when no spatial in pieceNode carries this colour. Pieces moved to suspendNode are not
     * counted, and an empty pieceNode gives true.
     */
    private Boolean NoMorePieces(String Colour)  {
        
        for(int n = 0; n<main.pieceNode.getQuantity(); n++) {
            if((main.pieceNode.getChild(n).getUserData("colour")).equals(Colour))
            {  //One of this colour found
                return false;
            }
                
        }
        return true;
    }  
    /**
     * Animates the named piece from wherever it now is back to the given source x and z, with
     * height 0. Neither the board array nor the user data changes, so it only undoes the visual
     * side of a trial move. A non-blank tmpPieceTaken sets the capture flag of the animation.
     */
    @Override
    public void RevertPhysicalPiece(String tmpSourceName, float tmpsourceX, float tmpsourceY, float tmpsourceZ, String tmpPieceTaken)  {
        //Move the piece back to its source position
      
        Spatial fr = main.pieceNode.getChild(tmpSourceName);
        if (fr == null) return; ////this should never happen
        float oldx = fr.getLocalTranslation().x;
        float oldz = fr.getLocalTranslation().z;
        main.startPieceMove(oldx, 0f, oldz, tmpsourceX, 0f, tmpsourceZ, fr, 0, tmpPieceTaken != null && !tmpPieceTaken.trim().isEmpty());
     }

    /**
     * True as soon as any piece of the colour has a simple step or a jump. The generator runs in
     * search-only mode, so steps add no halos. The previous bAttackOnly value is restored in the
     * finally block, so an exception in the scan still leaves the flag as it was. Pieces without a
     * colour are skipped.
     */
    private boolean hasAnyLegalMove(String colour) {
        boolean saved = main.bAttackOnly;
        main.bAttackOnly = true;
        try {
            for (int n = 0; n < main.getPieceNode().getQuantity(); n++) {
                Spatial piece = main.getPieceNode().getChild(n);
                String sColour = (String) piece.getUserData("colour");
                if (sColour == null || !sColour.equals(colour)) {
                    continue;
                }
                int bX = (int) piece.getUserData("bX");
                int bY = (int) piece.getUserData("bY");
                float x = (float) piece.getUserData("x");
                float y = (float) piece.getUserData("y");
                float z = (float) piece.getUserData("z");
                if (CalculatePossibleMoves(false, true, piece.getName(),
                        (String) piece.getUserData("type"), bX, bY, x, y, z,
                        sColour, sColour.charAt(0))) {
                    return true;
                }
            }
            return false;
        } finally {
            main.bAttackOnly = saved;
        }
    }

    /**
     * Zero legal moves is a loss for the side to move.
     *
     * @param colourToMove W or B
     * @return true after a loss is declared
     */
    public Boolean CheckIfBlocked(String colourToMove) {
        // A finished game, or an unknown side, is never declared lost a second time. Otherwise,
        // having no legal move at all ends the game with the blocked wording.
        if (main.GameOver || colourToMove == null || colourToMove.isEmpty()) {
            return false;
        }
        if (hasAnyLegalMove(colourToMove)) {
            return false;
        }
        declareLoss(colourToMove, true);
        return true;
    }
    
    /**
     * A colour with no pieces left in pieceNode loses; the call then declares the loss and returns
     * true. The local strings are not used for the result.
     */
    public Boolean CheckGameStatus(String colour) {
        String sWhoWon = "";
        String sWhoLost = "";
        String sEndGameType = "StandardWin";

        if (NoMorePieces(colour))
        {
            declareLoss(colour, false);
            return true;
        }
            return false;
    }

    /** Sets GameOver and notifies the server and Kindroid. */
    private void declareLoss(String losingColour, boolean blocked) {
        // Names the winner and loser for the message. In pass-and-play, "B" is Player 2 and any
        // other colour is Player 1. Online, the loser is compared with main.sMyColour. The
        // winner's colour is the opposite letter, so a loss by "B" gives "W". A blocked game won
        // by the human side gets its own announcement, and every other outcome goes through
        // announceKindroidGameOver.
        String colour = losingColour;
        String sWhoLost;
        String sWhoWon;
        String sEndGameType = "StandardWin";
        if (main.bPassAndPlay)
        {
                        if (colour.equals("B"))
            {
                sWhoLost = "Player 2: " + main.Player2;
                sWhoWon = "Player 1: " + main.Player1;
            }
            else
            {
                sWhoWon = "Player 2: " + main.Player2;
                sWhoLost = "Player 1: " + main.Player1;
            }

        }
        else
        {
            //player
            if (colour.equals(main.sMyColour))
            {
                sWhoLost = main.sMyName;
                sWhoWon = main.sOpponentName;
            }
            else
            {
                sWhoWon = main.sMyName;
                sWhoLost = main.sOpponentName;
            }
        }
        // GameOver is set before the end message is sent, which makes later CheckIfBlocked calls
        // return at once.
        main.GameOver = true;
        main.GameOverMessage = blocked
            ? sWhoLost + " had no move left and lost to " + sWhoWon
            : sWhoLost + " lost to " + sWhoWon;
         main.getComms().SendEndGameMessage(main.sMyGameID, sWhoLost,sWhoWon,sEndGameType,main.GameOverMessage);
         String winner = main.kindroidSideOf(colour.equals("B") ? "W" : "B");
         if (blocked && "human".equals(winner)) {
             main.announceKindroidBlocked();
         } else {
             main.announceKindroidGameOver(winner);
         }
    }
    @Override
    public void UnSuspendPiece(String sSelectedName)  {
        //Move the piece back from the suspendNode to the pieceNode
        Spatial sp = main.suspendNode.getChild(sSelectedName);
        if(sp != null) 
        {
            main.pieceNode.attachChild(sp);
        }
    }
    /**
     * Applies one move to the scene and the board. It returns false when the source is missing or
     * when the same piece must keep jumping. It returns true when the turn is over, including when
     * the game has ended. capturename must not be null: an empty string means no capture, and any
     * other value is the name of the captured piece.
     */
    @Override
    public Boolean PerformMove(String sourceName, String capturename, int sourcebX, int sourcebY,
                               float sourceX, float sourceY, float sourceZ,
                               int destbX, int destbY,
                               float destX, float destY, float destZ,
                               String CommandType, String sGamePosition) {
        Spatial sourceObject = main.getPieceNode().getChild(sourceName);
        if (sourceObject == null) {
            System.err.println("[Checkers] PerformMove: missing piece '" + sourceName + "'");
            return false;
        }
        String type = (String) sourceObject.getUserData("type");
        String col = (String) sourceObject.getUserData("colour");

        float oldx = sourceObject.getLocalTranslation().x;
        float oldy = sourceObject.getLocalTranslation().y;
        float oldz = sourceObject.getLocalTranslation().z;
        // A trial move with confirmation on has already placed the piece on the destination, so x
        // and z match and no second animation starts.
        if (oldx == destX && oldz == destZ) {
            sourceObject.setLocalTranslation(destX, destY, destZ);
        } else {
            main.startPieceMove(oldx, oldy, oldz, destX, 0f, destZ,
                               sourceObject, 0, capturename != null && !capturename.trim().isEmpty());
        }
        // User data is updated at once, before any animation ends, so the board queries that
        // follow see the piece on its new square.
        sourceObject.setUserData("bX", destbX);
        sourceObject.setUserData("bY", destbY);
        sourceObject.setUserData("x", destX);
        sourceObject.setUserData("y", destY);
        sourceObject.setUserData("z", destZ);

        // The name moves from index bX*10+bY of the source to that of the destination; for
        // example, a step from 3,6 to 4,5 copies entry 36 into 45 and blanks 36.
        int Loc = (sourcebX * 10) + sourcebY;
        int newLoc = (destbX * 10) + destbY;
        String sThis = main.boardArray[Loc];
        main.boardArray[newLoc] = sThis;
        main.boardArray[Loc] = " ";

        // A white man reaching bY 1, or a black man reaching bY 8, is swapped for a king. The drop
        // durations (3 for white, 4 for black) set how long the new king falls.
        if ("DISC".equals(type) && destbY == 1 && "W".equals(col)) {
            promoteVisually(sourceObject, sourceName, destX, destY, destZ, destbX, destbY, col, 3f);
            main.bMoveInProgress = false;
            main.bPieceTravelling = false;
        }
        if ("DISC".equals(type) && destbY == 8 && "B".equals(col)) {
            promoteVisually(sourceObject, sourceName, destX, destY, destZ, destbX, destbY, col, 4f);
            main.bMoveInProgress = false;
            main.bPieceTravelling = false;
        }

        if (!capturename.equals("")) {
            // CapturePiece is given a readiness test: animations are off, or the mover has set
            // checkersLandingComplete, or it lies within 0.01 units of the destination (squared
            // distance below 0.0001).
            main.CapturePiece(capturename, () ->
                !main.bIsAnimationsOn
                    || Boolean.TRUE.equals(sourceObject.getUserData("checkersLandingComplete"))
                    || sourceObject.getLocalTranslation().distanceSquared(new Vector3f(destX, destY, destZ))
                        < 0.0001f
            );
            main.sLastCapturePiece = "";
            // After a capture the landing square is searched for another jump. A promotion ends
            // the turn even when one exists. Otherwise the tiles are rebuilt for jumps only, the
            // piece stays selected and is stored in sJumpingName, and false tells the caller the
            // same side moves again.
            Boolean bTakeablePiece = CalculatePossibleMoves(true, true, sourceName, type,
                                                            destbX, destbY, destX, destY, destZ, col, col.charAt(0));
            boolean promoted = "DISC".equals(type)
                && ("W".equals(col) && destbY == 1 || "B".equals(col) && destbY == 8);
            if (bTakeablePiece && !promoted) {
                main.ResetDestNodes(false);
                main.InitHalo("HALO", destbX, destbY, destX, destY, destZ, true, "");
                bTakeablePiece = CalculatePossibleMoves(true, false, sourceName, type,
                                                        destbX, destbY, destX, destY, destZ, col, col.charAt(0));
                main.sLastSelectedName = sourceName;
                sJumpingName = sourceName;
                return false;
            }
        }
        sJumpingName = "";

        // Game end is checked in this order: white out of pieces, black out of pieces, then the
        // side that moves next having no move. The side to move next is the opposite of the
        // mover's colour.
        if (CheckGameStatus("W")) {
            return true;
        } else if (CheckGameStatus("B")) {
            return true;
        } else if (CheckIfBlocked("W".equals(col) ? "B" : "W")) { // the side to move next; Main switches it after this returns
            return true;
        }

        main.ResetDestNodes(false);
        main.highlightLastMove(sourceX, sourceZ, destX, destZ);

        // Kindroid: react to the human's move.
        if (col.equals("W") && !CommandType.equals("AUX") && main.bKindroidOn && !main.bKindroidExhibition) {
            if (System.currentTimeMillis() <= main.kindroidReadyMs) {
                System.out.println("[Kindroid] skip human announce — ready delay");
            } else {
                boolean isCapture = !capturename.equals("");
                // Final copies are needed because the background thread below captures these
                // values.
                final int srcCol = sourcebX, srcRow = sourcebY, dstCol = destbX, dstRow = destbY;
                String situation = main.bKindroidExhibition
                    ? "You just moved from " + checkersSquare(srcCol, srcRow) + " to "
                        + checkersSquare(dstCol, dstRow)
                        + " as the White exhibition player. Announce it as YOUR OWN move."
                        + (isCapture ? " You captured an opposing piece." : "")
                    : (isCapture
                        ? pickSituation(
                            "The human player captured one of my pieces, moving from "
                                + checkersSquare(srcCol, srcRow) + " to " + checkersSquare(dstCol, dstRow) + ".",
                            "You took one of my pieces! I didn't see that coming.")
                        : "The human player moved from " + checkersSquare(srcCol, srcRow) + " to "
                            + checkersSquare(dstCol, dstRow) + ".");
                // A capture shows a fixed fallback line at once. A quiet move asks the client for
                // a reply on a new thread, so the call does not block the thread running
                // PerformMove; the reply is cut to 10 words before it is spoken. A failed call is
                // only logged.
                if (main.kindroidShouldSpeakMove(isCapture)) {
                    if (isCapture) {
                        main.kindroidSpeakIfFreeAs(main.kindroidSpeakerForMove("human"),
                            KindroidClient.checkersHumanCaptureFallback(),
                            "checkers-human-capture",
                            "fixed local fallback/template");
                    } else {
                        new Thread(() -> {
                            try {
                                KindroidClient.AnnounceResult res = main.kindroidClientForMove("human").announce(
                                    main.sMyGameID, "Checkers", main.kindroidPerspectiveForMove("human"),
                                    checkersSquare(srcCol, srcRow) + " to " + checkersSquare(dstCol, dstRow),
                                    situation, false, null);
                                if (res != null) {
                                    main.kindroidSpeakIfFreeAs(main.kindroidSpeakerForMove("human"),
                                        trimReply(res.reply), "checkers-human-quiet", res.source);
                                } else if (main.bKindroidExhibition) {
                                    main.kindroidReleaseGate();
                                }
                            } catch (Exception ex) {
                                System.out.println("[Kindroid] human announce failed: " + ex.getMessage());
                                if (main.bKindroidExhibition) {
                                    main.kindroidReleaseGate();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
        return true;
    }
   
    
    @Override
    public void ConfirmTrialMoves()  {

    }
    
    @Override
    public void update(float tpf) {

    }
   
    @Override
    public void cleanup() {
       super.cleanup();
    }

    // Replaces a promoted piece with a king and, when animations are on, animates the change.
    private void promoteVisually(Spatial single, String name, float x, float y, float z,
                                 int bX, int bY, String colour, float dropDuration) {
        // Motion is cancelled before the spatial is detached, so no running animation keeps moving
        // the detached man. The king is created under the same name with type DOUBLE, and the
        // float duration is cast to int (3f becomes 3). With animations on, bIsBouncing blocks
        // moves until the drop ends. The callback lifts the king to height 20 and queues a fall of
        // 20-y units; for y 0 that is a 20-unit drop. With animations off the king simply appears.
        CheckersPieceMotion.cancel(single);
        single.removeFromParent();
        main.CreatePiece(name, x, y, z, 0f, 0f, bX, bY, colour, "DOUBLE", false, 20, 20,
                        (int) dropDuration, (int) dropDuration, 0f, false);
        Spatial king = main.getPieceNode().getChild(name);
        if (king != null && main.bIsAnimationsOn) {
            main.bIsBouncing = true; // no move, human or AI, until the king has dropped (BounceState clears it)
            CheckersPromotionVisual.start(main.getPieceNode(), single, king, new Vector3f(x, y, z),
                () -> {
                    king.setLocalTranslation(x, 20f, z);
                    main.AddActorToBounce(name, 20f, y, dropDuration, 20f - y, 0f);
                    main.bAnimationsPending = true;
                });
        }
    }

    

    /**
     * A click on a piece of the side to move selects it and shows its moves. A click on another
     * piece is treated as choosing a capture target for the piece selected earlier.
     */
    @Override
    public void ProcessPieceSelected(String sSelectedName, Geometry gSelectedItem)  {

        float x1;
        float y1;
        float z1;
        String pieceColour;
    
        String pieceType;
        int bX;
        int bY;
        int destbX;
        int destbY;
        Spatial sp;
        String GameID;
        int n;
        int frombX;
        int frombY;
        float fromx;
        float fromy;
        float fromz;
        float destx;
        float desty;
        float destz;
        int destNodebX;
        int destNodebY;
        String ID;
        Boolean bAtLeastOneTakeablePiece;
     

        Spatial piece = main.getPieceNode().getChild(sSelectedName);
        // When the name is not found in pieceNode, the clicked geometry itself supplies the user
        // data.
        if (piece == null) piece = gSelectedItem;
        if (piece == null) return; //this should not happen
        x1 =  (float)piece.getUserData("x");
        y1 =  (float)piece.getUserData("y");
        z1 =  (float)piece.getUserData("z"); 
        pieceColour = (String)piece.getUserData("colour");
        pieceType = (String)piece.getUserData("type");
        bX = (int)piece.getUserData("bX");
        bY = (int)piece.getUserData("bY");

        // During a chained jump only the jumping piece may be reselected; any other piece of that
        // side is ignored.
        if (pieceColour.equals(main.getPlayerToGoNext()) && !"".equals(sJumpingName) && !sJumpingName.equals(sSelectedName))
        {
            return; // the jumping man goes on until its jump ends
        }
        if (pieceColour.equals(main.getPlayerToGoNext())) //So we can only select our own pieces here
        {
            main.ResetDestNodes(false);
            main.InitHalo("HALO", bX, bY, x1, y1, z1, true,"");
            // Captures are compulsory. When any piece of this colour can jump, only this piece's
            // jumps are shown. A piece with no jump then gets no tiles, and the player is told,
            // unless the AI is the one selecting.
            bAtLeastOneTakeablePiece = CalcAllAttacks(pieceColour);

             if (bAtLeastOneTakeablePiece )
             {
                 if (!CalculatePossibleMoves(true,false,sSelectedName, pieceType,  bX, bY, x1, y1, z1, pieceColour, pieceColour.charAt(0)))
                 {
                     if (!main.bAIMoveInProgress) // the AI's own selection stays silent; a human playing Derek is told
                     {
                         main.GUIMessage("You have at least 1 piece that can be taken.");
                     }
                 }
             }
             else
             {
                  CalculatePossibleMoves(false,false,sSelectedName, pieceType,  bX, bY, x1, y1, z1, pieceColour, pieceColour.charAt(0));
             }
            main.sLastSelectedName = sSelectedName;
            main.selectedbX = bX;
            main.selectedbY = bY;

        }
        else
        {  
             //Opponents Piece, but was one of our own pieces selected first
            if (!"".equals(main.sLastSelectedName))
            { //Yes, previously selected piece of ours.
                Spatial fromsp = main.getPieceNode().getChild(main.sLastSelectedName);
                if (fromsp == null) return;

                frombX = (int)fromsp.getUserData("bX");
                frombY = (int)fromsp.getUserData("bY");
                fromx = (float)fromsp.getUserData("x");
                fromy = (float)fromsp.getUserData("y");
                fromz = (float)fromsp.getUserData("z");
                sp = main.getPieceNode().getChild(sSelectedName);
                if (sp == null) return;
                GameID = (String)sp.getUserData("GameID");
                destbX = (int)sp.getUserData("bX");
                destbY = (int)sp.getUserData("bY");
                destx = (float)sp.getUserData("x");
                desty = (float)sp.getUserData("y");
                destz = (float)sp.getUserData("z");
                destNodebX = -1;
                destNodebY = -1;
                ID = "";
                
                // A destination tile standing on the clicked piece's square with a non-empty ID
                // means the earlier selection may move there. The move is staged with the clicked
                // piece as the capture name, and the method returns after the first matching tile
                // whether or not staging worked.
                for(n = 0; n<main.destTilesNode.getQuantity(); n++) {

                    destNodebX = (int) main.destTilesNode.getChild(n).getUserData("bX");
                    destNodebY = (int) main.destTilesNode.getChild(n).getUserData("bY");
                    ID = (String) main.destTilesNode.getChild(n).getUserData("ID");
                    String CastlingPiece = (String) main.destTilesNode.getChild(n).getUserData("CastlingPiece");
                    if (destNodebX == destbX && destNodebY == destbY && !"".equals(ID)) {//We have a already moved to a destination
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
     * Stages a move from main.sLastSelectedName to the clicked tile. The jumped square is found
     * from the board offsets: only a move of 2 or more on both axes names a capture. Example:
     * source 3,6 to tile 5,4 gives locX 4 and locY 5, so boardArray[45] becomes sLastCapturePiece.
     * A one-square step gives -1 and leaves it "".
     */
    @Override
    public void ProcessDestinationSelected(Geometry destObject)  {
         //Source Variables
        int sourcebX;
        int sourcebY;
        float sourceX;
        float sourceY;
        float sourceZ;
        Spatial sourceObject;
        
        //Destination Variables
        int destbX;
        int destbY;
        float destX;
        float destY;
        float destZ;
        
        int iLoc;
        
        int locX;
        int locY;
        String capture;
        String pieceType;
        String ID;
        sourceObject = main.getPieceNode().getChild(main.sLastSelectedName);
        if (sourceObject == null)
        {
            return;
        }
        sourcebX = (int) sourceObject.getUserData("bX");
        sourcebY = (int) sourceObject.getUserData("bY");
        sourceX = (float) sourceObject.getUserData("x");
        sourceY = (float) sourceObject.getUserData("y");
        sourceZ = (float) sourceObject.getUserData("z"); 

        destbX = (int)destObject.getUserData("bX");
        destbY = (int)destObject.getUserData("bY");
        destX = (float)destObject.getUserData("x");
        destY = (float)destObject.getUserData("y");
        destZ = (float)destObject.getUserData("z");
        
        locX = 0;
        locY = 0;
        
        //Determine where the piece check/checkers is we have jumped. 
        if (sourcebX > destbX)
        {
            if (sourcebX - destbX > 1)
            { //Picks up a piece because we have jumped over it
                locX = sourcebX - 1;
            }
            else
            {
                locX = -1;
            }
            
        }
        else if (destbX - sourcebX > 1)
        {
            locX =  destbX - 1;
        }
        else
        {
            locX = -1;
        }
        if (sourcebY > destbY)
        {
            if (sourcebY - destbY > 1)
            { //Picks up a piece because we have jumped over it
                locY = sourcebY - 1;
            }
            else
            {
                locY = -1;
            }
            
        }
        else if (destbY - sourcebY > 1)
        {
            locY = destbY - 1;
        }
        else
        {
            locY = -1;
        }
        
        iLoc = 0;
        capture = "";
        main.sLastCapturePiece = capture;
        if (locX > 0 && locY > 0)
        {
            iLoc =  (locX * 10) + locY;
            main.sLastCapturePiece = main.boardArray[iLoc];
        }
        pieceType = (String)destObject.getUserData("type");
        ID = (String)destObject.getUserData("ID");
        // The destination height is forced to 0 before staging. Only tiles of type "destination"
        // whose ID is "empty" or "" start a move.
        destY = 0f;
        if (pieceType.equals("destination") && (ID.equals("empty") || ID.equals("")) ) 
        {//Occupy type is a Halo with a destination type being attached to it.
            TransmitMovePT1(main.sLastSelectedName, sourcebX, sourcebY, sourceX, sourceY, sourceZ, destbX, destbY, destX, destY, destZ, main.sLastCapturePiece, "MOVE", "");
        }
    }
   
    /**
     * Reads piece user data without acting on it; the loop stops one short of the last child. The
     * two passes over squares 11..88 first turn " " into nine spaces and then turn every
     * nine-space entry back into " ". So the only net change is that entries already holding nine
     * spaces end as " ". A null entry in that range throws.
     */
    @Override 
    public void DebugOutputBoardArrary()  {
        Spatial sp;
        int bX;
        int bY;
        float fX;
        float fY;
        float fZ;
        int sLoc1;
        
        for(int n = 0; n<main.pieceNode.getQuantity()-1; n++) {
            sp = main.pieceNode.getChild(n);
            if(sp != null && (sp.getUserData("bX") != null) ) 
            {
                bX = (int)sp.getUserData("bX");
                bY = (int)sp.getUserData("bY");
                fX = (float)sp.getUserData("x"); 
                fY = (float)sp.getUserData("y");
                fZ = (float)sp.getUserData("z");

                sLoc1 = (bX * 10) + bY;
                if (main.boardArray[sLoc1].equals(" "))
                {

                }
            }
                
        }
        for(int n = 11 ; n<=88; n++) 
        {
            if (main.boardArray[n].equals(" "))
            {
                main.boardArray[n] = "         ";
            }
        }
         for(int n = 11 ; n<=88; n++) 
        {
            if (main.boardArray[n].equals("         "))
            {
                main.boardArray[n] = " ";
            }
        }
    }
    /**
     * Phase two of a confirmed move. It must follow TransmitMovePT1, because every value comes
     * from the staging fields on main that phase one wrote. The MoveMessage gets the numbers as
     * strings, the capture name after the destination board coordinates, and empty strings for its
     * last three fields. The message is sent as reliable through the server, the tiles are
     * cleared, and the method returns null rather than a Boolean.
     */
    @Override
    public Boolean TransmitMovePT2()  {

            MoveMessage movemsg;
            //Source Vars
            String sName;
            String sCapturePiece;
            int frombX;
            int frombY;
            float fromx;
            float fromy;
            float fromz;
            float destx;
            float desty;
            float destz;
            int destbX;
            int destbY;
            String CommandType;
            String CastlingPiece;

 
        frombX =  main.tmpsourcebX;
        frombY = main.tmpsourcebY;
        fromx = main.tmpsourceX;
        fromy = main.tmpsourceY;
        fromz = main.tmpsourceZ;
        destbX = main.tmpdestbX;
        destbY = main.tmpdestbY;
        destx = main.tmpdestX;
        desty = main.tmpdestY;
        destz = main.tmpdestZ;
        sName = main.sName;
        sCapturePiece = main.sCapturePiece;
        CommandType = main.CommandType;
        CastlingPiece = main.CastlingPiece;
            
        movemsg = new MoveMessage( main.sMyGameID, main.sMyName, sName, String.valueOf(frombX),String.valueOf(frombY), String.valueOf(fromx),String.valueOf(fromy), String.valueOf(fromz),String.valueOf(destbX),String.valueOf(destbY),sCapturePiece,String.valueOf(destx),String.valueOf(desty),String.valueOf(destz),CommandType,"","","");
        movemsg.setReliable(true);
         main.getComms().sendMessageViaServer(movemsg);

        main.ResetDestNodes(false);
      return null;
    }
    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        super.initialize(stateManager, app);
    }
    /**
     * Scores candidate moves in place. Each entry is split on ':' and must have at least 11
     * fields: [1] piece name, [2..3] source bX and bY, [4..5] destination bX and bY, [6..8] world
     * destination, [10] integer rank. Field [9] is rewritten with the captured name, or "" for
     * none. Adjustments: a capture adds 10, a piece now at risk where it stands adds 7, a
     * destination at risk subtracts 10, and a forward single step adds 3. Example: rank 50 with a
     * capture onto an exposed square gives 50+10-10 = 50.
     */
    @Override
    public int RankMoveArray(String[] AIMoveArray, int iNumberOfMoves)  {
        String[] thisMoveArray = new String[999];
        int TopRank = 0;
        
        for (int n = 0; n<iNumberOfMoves; n++)
        {
            thisMoveArray =  AIMoveArray[n].split(":");

            String sCapture = GetCapturedPieceName(Integer.parseInt(thisMoveArray[2]), Integer.parseInt(thisMoveArray[3]), Integer.parseInt(thisMoveArray[4]), Integer.parseInt(thisMoveArray[5]));
            if (!sCapture.equals(""))
            { //Check how many pieces this move takes
                thisMoveArray = ChangeRank(thisMoveArray,10);
            }

            // Source and vacated square are passed as the same pair, since the piece has not moved
            // yet when its current safety is judged.
            if (IsPieceVulberableInThisPosition(Integer.parseInt(thisMoveArray[2]), Integer.parseInt(thisMoveArray[3]), Integer.parseInt(thisMoveArray[2]), Integer.parseInt(thisMoveArray[3])))
            { //Vulnerable in its current position
                thisMoveArray = ChangeRank(thisMoveArray,7);
                if (DoesLossOfMyPieceResultInTatForTat(thisMoveArray))
                {
                    thisMoveArray = ChangeRank(thisMoveArray,6);
                }
            }
            if (DoesNewPositionPutPieceAtRisk(thisMoveArray))
            {
                thisMoveArray = ChangeRank(thisMoveArray,-10);
                if (DoesLossOfMyPieceResultInTatForTat(thisMoveArray))
                {
                    thisMoveArray = ChangeRank(thisMoveArray,7);
                }
            }            
            if (IsNewMoveAdvancingSinglePiece(thisMoveArray))
            {
                thisMoveArray = ChangeRank(thisMoveArray,3);
            }
            if (IsNewMoveRetreating(thisMoveArray))
            {
                thisMoveArray = ChangeRank(thisMoveArray,-2);
            }

            String sAIMove = thisMoveArray[0] +":" + thisMoveArray[1] + ":" + thisMoveArray[2] + ":" + thisMoveArray[3] +  ":" + thisMoveArray[4] +":" + thisMoveArray[5] +":" +thisMoveArray[6] +":" +thisMoveArray[7] +":" +thisMoveArray[8] +":" +sCapture+":" +thisMoveArray[10];
            AIMoveArray[n] = sAIMove;  

            if (Integer.parseInt(thisMoveArray[10]) > TopRank) TopRank = Integer.parseInt(thisMoveArray[10]);

        }
        // The top rank starts at 0, so when every rank is zero or negative the result is 0.
        return TopRank;
    }
    /**
     * Adds Amount to field [10] and returns the same array after changing it. A non-integer rank
     * throws NumberFormatException.
     */
    private String[] ChangeRank(String[] thisMoveArray, int Amount)  {
            int iRank = Integer.parseInt(thisMoveArray[10]);
            iRank += Amount;
            thisMoveArray[10] = String.valueOf(iRank);
            return thisMoveArray;
    }
    /**
     * The same jumped-square rule as ProcessDestinationSelected, but it returns the name instead
     * of storing it. Example: 6,3 to 4,5 gives locX 5 and locY 4, so it returns boardArray[54].
     * Any move shorter than 2 on either axis returns "".
     */
    private String GetCapturedPieceName(int sourcebX, int sourcebY,int destbX, int destbY )  {
        int locX = 0;
        int locY = 0;
        if (sourcebX > destbX)
        {
            if (sourcebX - destbX > 1)
            { //Picks up a piece because we have jumped over it
                locX = sourcebX - 1;
            }
            else
            {
                locX = -1;
            }
            
        }
        else if (destbX - sourcebX > 1)
        {
            locX =  destbX - 1;
        }
        else
        {
            locX = -1;
        }
        if (sourcebY > destbY)
        {
            if (sourcebY - destbY > 1)
            { //Picks up a piece because we have jumped over it
                locY = sourcebY - 1;
            }
            else
            {
                locY = -1;
            }
            
        }
        else if (destbY - sourcebY > 1)
        {
            locY = destbY - 1;
        }
        else
        {
            locY = -1;
        }
        
        int iLoc = 0;
        String capture = "";
        if (locX > 0 && locY > 0)
        {
            iLoc =  (locX * 10) + locY;
            capture = main.boardArray[iLoc];
        }
        return capture;
    }
    /**
     * True only for a non-king whose destination is exactly one NW step from the source, where NW
     * depends on main.sMyColour: (-1,-1) for "W" and (+1,+1) otherwise. For a white player, 4,6 to
     * 3,5 counts and 4,6 to 5,5 does not. A name missing from pieceNode counts as a non-king.
     */
    private Boolean IsNewMoveAdvancingSinglePiece(String[] thisMoveArray)  {

        if (!isKing(thisMoveArray))
        { //Kings are not ranked for advancing
            int xDir = getXDir("NW");
            int yDir = getYDir("NW");

            int iSourcebX = Integer.parseInt(thisMoveArray[2]);
            int iSourcebY = Integer.parseInt(thisMoveArray[3]);

            int iDestbX = Integer.parseInt(thisMoveArray[4]);
            int iDestbY = Integer.parseInt(thisMoveArray[5]);
            if ((iSourcebX + xDir == iDestbX) && (iSourcebY + yDir == iDestbY))
            {
                return true;
            }
        }
        else
        {
            return false;
        }
        return false;
    }
    /**
     * Looks the piece up by field [1]. A missing spatial is not a king, and only type "DOUBLE" is
     * one.
     */
    private Boolean isKing(String[] thisMoveArray)  {
        String sPieceName = thisMoveArray[1];
        Spatial sp = main.pieceNode.getChild(sPieceName);
        if (sp == null) return false;
        return sp.getUserData("type").equals("DOUBLE");
    }
    /**
     * Judges the destination square and treats the source as empty, because the moving piece
     * leaves it.
     */
    private Boolean DoesNewPositionPutPieceAtRisk(String[] thisMoveArray)  {
        return IsPieceVulberableInThisPosition(Integer.parseInt(thisMoveArray[4]), Integer.parseInt(thisMoveArray[5]),Integer.parseInt(thisMoveArray[2]), Integer.parseInt(thisMoveArray[3] ));    
    }
    private Boolean IsNewMoveRetreating(String[] thisMoveArray)  {
        return false;
    }
    private Boolean DoesLossOfMyPieceResultInTatForTat(String[] thisMoveArray)  {
        return false;
    }
    /**
     * Decides whether an opponent could jump a piece standing at ibX, ibY, from the point of view
     * of main.sMyColour. Any opponent on the NW or NE diagonal threatens it when the square
     * opposite is empty. From SW or SE only an opponent king counts. The vacated source square
     * counts as empty. Example for "W": a piece at 4,5, an opponent at 3,4 and an empty 5,6 gives
     * true.
     */
    private Boolean IsPieceVulberableInThisPosition(int ibX, int ibY, int iSourceX, int iSourceY )  {
        if (NorthWestIsOpponent(ibX,ibY))
        {
            if (SouthEastIsEmpty(ibX, ibY,iSourceX, iSourceY))
            {//Checkers piece that can be removed, by moving there, but not returning
                return true;
            }
        }
        if (NorthEastIsOpponent(ibX,ibY))
        {
             if (SouthWestIsEmpty(ibX, ibY,iSourceX, iSourceY))
            {//Checkers piece that can be removed, by moving there, but not returning
                 return true;
            }
        }
        if (SouthWestIsKingOpponent(ibX,ibY))
        {
             if (NorthEastIsEmpty(ibX, ibY,iSourceX, iSourceY))
            {//Checkers piece that can be removed, by moving there, but not returning
                 return true;
            }
        }
        if (SouthEastIsKingOpponent(ibX,ibY))
        {
             if (NorthWestIsEmpty(ibX, ibY,iSourceX, iSourceY))
            {//Checkers piece that can be removed, by moving there, but not returning
                return true;
            }
        }
        return false;
    }
    /**
     * Row step for a named direction. "W" treats north as bY-1, and any other colour flips the
     * sign, so "NW" gives -1 for "W" and +1 otherwise. An unknown direction gives 0.
     */
    private int getYDir(String sDir)  {
        int yDir = 0;
           if (main.sMyColour.equals("W"))
            {
               switch(sDir)
               {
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
            }
            else
            {
                switch(sDir)
               {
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
    /**
     * Column step for a named direction, flipped for a non-"W" player just like getYDir. For "W",
     * NW and SW give -1 and NE and SE give +1. An unknown direction gives 0.
     */
    private int getXDir(String sDir)  {
        int xDir = 0;
            if (main.sMyColour.equals("W"))
            {
                switch(sDir)
               {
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
            }
            else
            {
                switch(sDir)
               {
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
     * True when the square one step SE is the vacated source or holds " ". Standing on the right
     * or bottom edge returns false. Example for "W": from 4,5 the square checked is 5,6, index 56.
     */
    private Boolean SouthEastIsEmpty(int bX, int bY, int iSourceX, int iSourceY)  {
       int iXRightEdge = getXRightEdge();
        int iYBottomEdge = getYBottomEdge();

        int xDir = getXDir("SE");
        int yDir = getYDir("SE");
        
        char cOppColour = 'W';
        if (main.cMyColour == 'W'){cOppColour = 'B';}
        if ((bX != iXRightEdge) && ((bY != iYBottomEdge)))
        {
            int newbX = bX + xDir;
            int newbY = bY + yDir;
            if (newbX == iSourceX && newbY == iSourceY)
            {
                return true;
            }
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
            if (main.boardArray[Loc].equals(" "))
            {
                return true;
            }
            return false; 
        }
        return false;
    }
    /**
     * The same test toward NE. For "W", from 4,5 the square checked is 5,4; the right and top
     * edges return false.
     */
    private Boolean NorthEastIsEmpty(int bX, int bY, int iSourceX, int iSourceY)  {
        int iXRightEdge = getXRightEdge();
        int iYTopEdge = getYTopEdge();

        int xDir = getXDir("NE");
        int yDir = getYDir("NE");

        char cOppColour = 'W';
        if (main.cMyColour == 'W'){cOppColour = 'B';}
        if ((bX != iXRightEdge) && ((bY != iYTopEdge)))
        {
            int newbX = bX + xDir;
            int newbY = bY + yDir;
            if (newbX == iSourceX && newbY == iSourceY)
            {
                return true;
            }
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
            if (main.boardArray[Loc].equals(" "))
            {
                return true;
            }
            return false; 
        }
        return false;
    }
    /**
     * The same test toward SW. For "W", from 4,5 the square checked is 3,6; the left and bottom
     * edges return false.
     */
    private Boolean SouthWestIsEmpty(int bX, int bY, int iSourceX, int iSourceY)  {
        int iXLeftEdge = getXLeftEdge();
        int iYBottomEdge = getYBottomEdge();
        
        int xDir = getXDir("SW");
        int yDir = getYDir("SW");

         char cOppColour = 'W';
        if (main.cMyColour == 'W'){cOppColour = 'B';}
        if ((bX != iXLeftEdge) && ((bY != iYBottomEdge)))
        {
            int newbX = bX + xDir;
            int newbY = bY + yDir;
            if (newbX == iSourceX && newbY == iSourceY)
            {
                return true;
            }
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
            if (main.boardArray[Loc].equals(" "))
            {
                return true;
            }
            return false; 
        }
        return false;
    }
    /**
     * The same test toward NW. For "W", from 4,5 the square checked is 3,4; the left and top edges
     * return false.
     */
    private Boolean NorthWestIsEmpty(int bX, int bY, int iSourceX, int iSourceY)  {
       int iXLeftEdge = getXLeftEdge();
        int iYTopEdge = getYTopEdge();

        int xDir = getXDir("NW");
        int yDir = getYDir("NW");

        char cOppColour = 'W';
        if (main.cMyColour == 'W'){cOppColour = 'B';}
        if ((bX != iXLeftEdge) && ((bY != iYTopEdge)))
        {
            int newbX = bX + xDir;
            int newbY = bY + yDir;
            if (newbX == iSourceX && newbY == iSourceY)
            {
                return true;
            }
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
            if (main.boardArray[Loc].equals(" "))
            {
                return true;
            }
            return false; 
        }
        return false;
    }
    /**
     * True only when the SE neighbour holds an opponent king. The opponent letter is 'B' when
     * main.cMyColour is 'W', and 'W' otherwise. An empty square, a name with no spatial, or a
     * piece of any other type returns false.
     */
    private Boolean SouthEastIsKingOpponent(int bX, int bY)  {
         int iXRightEdge = getXRightEdge();
        int iYBottomEdge = getYBottomEdge();

        int xDir = getXDir("SE");
        int yDir = getYDir("SE");

        Spatial sp1;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W')
        {
            cOppColour = 'B';
        }
        if ((bX != iXRightEdge) && ((bY != iYBottomEdge)))
        {
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
          
            String square = this.main.boardArray[Loc];
            if (square.equals(" "))
                return false;
            sp1 = this.main.pieceNode.getChild(square);
            if (sp1 == null) return false;
            if (this.main.boardArray[Loc].charAt(2) == cOppColour)
            {
                if (sp1.getUserData("type").equals("DOUBLE"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    /**
     * True when the NE neighbour's colour letter is the opponent's, whether the piece there is a
     * man or a king. The edges and empty squares return false.
     */
    private Boolean NorthEastIsOpponent(int bX, int bY)  {
     
        int iXRightEdge = getXRightEdge();
        int iYTopEdge = getYTopEdge();

        int xDir = getXDir("NE");
        int yDir = getYDir("NE");
        
        char cOppColour = 'W';
        if (main.cMyColour == 'W'){cOppColour = 'B';}
        if ((bX != iXRightEdge) && ((bY != iYTopEdge)))
        {
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
            String square = main.boardArray[Loc];
            if (square.equals(" ")) return false;
            if (main.boardArray[Loc].charAt(2) == cOppColour)
            {
                return true; 
            }
            else
            {
                return false;
            }
            
        }
        else
        {
            return false;    
        }
    }
    /**
     * The SW mirror of SouthEastIsKingOpponent: only an opponent DOUBLE counts.
     */
    private Boolean SouthWestIsKingOpponent(int bX, int bY)  {

        int iXLeftEdge = getXLeftEdge();
        int iYBottomEdge = getYBottomEdge();

        int xDir = getXDir("SW");
        int yDir = getYDir("SW");

        Spatial sp1;
        char cOppColour = 'W';
        if (this.main.cMyColour == 'W'){cOppColour = 'B';}
        if ((bX != iXLeftEdge) && ((bY != iYBottomEdge)))
        {
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
            
            String square = this.main.boardArray[Loc];
            if (square.equals(" ")) return false;

            sp1 = this.main.pieceNode.getChild(square);
            if (sp1 == null) return false;
            if (this.main.boardArray[Loc].charAt(2) == cOppColour)
            {
                if (sp1.getUserData("type").equals("DOUBLE"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        } 
    }
    /**
     * The NW mirror of NorthEastIsOpponent: any opponent piece counts.
     */
    private Boolean NorthWestIsOpponent(int bX, int bY)  {
        int iXLeftEdge = getXLeftEdge();
        int iYTopEdge = getYTopEdge();

        int xDir = getXDir("NW");
        int yDir = getYDir("NW");
        
        char cOppColour = 'W';
        if (main.cMyColour == 'W'){cOppColour = 'B';}
        if ((bX != iXLeftEdge) && ((bY != iYTopEdge)))
        {
            int Loc =  ((bX + xDir) * 10) + (bY + yDir);
            
            String square = main.boardArray[Loc];
            if (square.equals(" ")) return false;
            if (main.boardArray[Loc].charAt(2) == cOppColour)
            {
                return true; 
            }
            else
            {
                return false;
            }
            
        }
        else
        {
            return false; 
        } 
    }

    /**
     * Board edges seen from main.sMyColour. For "W": right 8, left 1, bottom 8, top 1. For any
     * other colour each value is mirrored. This keeps the direction helpers consistent with
     * getXDir and getYDir.
     */
    private int getXRightEdge()  {
        
        if (main.sMyColour.equals("W"))
        {
            return 8;
        }
        else
        {
            return 1;
        }
    }
    private int getXLeftEdge()  {
       if (main.sMyColour.equals("W"))
        {
            return 1;
        }
        else
        {
            return 8;
        }
    }
    private int getYBottomEdge()  {
        if (main.sMyColour.equals("W"))
        {
            return 8;
        }
        else
        {
            return 1;
        }
    }
    private int getYTopEdge()  {
        if (main.sMyColour.equals("W"))
        {
            return 1;
        }
        else
        {
            return 8;
        }
    }
     /**
      * The interface overload returns true for any input; move generation here goes through the
      * private overload.
      */
     @Override
    public Boolean CalculatePossibleMoves(Boolean bIncludeMine, String sourceName, String pieceType, int sourcebX, int sourcebY, float sourceX, float sourceY, float sourceZ, String pieceColour, char cColour)  {
  
        return true;    
    }
    /**
     * Picks tactical or playful: 40% of the time the playful line is added
     * to the tactical one as optional tone direction.
     */
    private static String pickSituation(String tactical, String playful) {
        // A missing tactical line falls back to the playful one or to "". A missing playful line
        // returns the tactical line unchanged.
        if (tactical == null || tactical.isEmpty()) return playful == null ? "" : playful;
        if (playful == null || playful.isEmpty()) return tactical;
        if (Math.random() < 0.40) {
            return tactical + " Tone: playful, along the lines of \"" + playful + "\"";
        }
        return tactical;
    }

    /** Strips *action* text, collapses whitespace and keeps at most 10 words. */
    private static String trimReply(String reply) {
        // Example: "Nice *grins* move" loses the starred span and becomes "Nice move". Null or
        // blank input ends as "", since splitting "" gives one empty word.
        if (reply == null) return "";
        String s = reply.replaceAll("\\*[^*]*\\*", " ").replaceAll("\\s+", " ").trim();
        String[] words = s.split(" ");
        if (words.length > 10) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                if (i > 0) sb.append(' ');
                sb.append(words[i]);
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * "A1"-"H8" label for a checkers square, as spoken to Kindroid.
     * Columns map onto bX (1..8) and rows onto bY (1..8) the way the board
     * routines above already treat them (bX * 10 + bY as a board index).
     */
    private static String checkersSquare(int bX, int bY) {
        // Example: bX 3 and bY 6 give 'A'+2 = 'C' and 9-6 = 3, so "C3"; bY 8 maps to row 1 and bY
        // 1 to row 8.
        return String.valueOf((char) ('A' + (bX - 1))) + (9 - bY);
    }

    /**
     * Turns a 0..63 AI square back into a 1-based column, the inverse of getSerPos: 29 gives
     * 29%8+1 = 6.
     */
    private int getXCoord(int iPos) {
        int x;
        x = iPos % 8;
        x += 1;
        return x;
    }

    /**
     * The matching 1-based row: 29 gives 29/8+1 = 4, so 29 is square 6,4.
     */
    private int getYCoord(int iPos) {
        int y;
        y =  iPos / 8;
        y = y + 1;
        return y;
    }

    /**
     * Plays the AI's reply. A null result from the engine means no move, and the side to go next
     * is then checked for being blocked. sExtra "DOUBLEJUMP" tells the engine to continue from the
     * last destination. The chosen squares are turned into a tile pick by running the normal
     * selection path. The capture square uses the same rule as the click path. The move is sent as
     * a MoveMessage, delayed behind a companion line when that hold applies.
     */
    @Override
    public void MakeBestMove(String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra) {
        // Skip if the game session is no longer active.
        if (!main.isGameSessionActive()) return;

        Boolean bDoubleJump = (sExtra != null && sExtra.equals("DOUBLEJUMP"));
        CheckersBoardState newState = aiMove(sLastFrombX, sLastFrombY, sLastTobX, sLastTobY, bDoubleJump);
        if (newState == null)
        {
            this.CheckIfBlocked(this.main.getPlayerToGoNext());
            return;
        }
        this.main.resetAIMoveArray();
        int lCount = 0;
                int iFinalMoveSourcebX;
                int iFinalMoveSourcebY;
                int iFinalMoveDestbX;
                int iFinalMoveDestbY;
                float fFinalMoveDestX;
                float fFinalMoveDestY;
                float fFinalMoveDestZ;
        String sCapture = "";
        Spatial sp;
        String sSourceName = "";
        int sourcebX;
        int sourcebY;
        float checkX;
        float checkY;
        float checkZ;
        Geometry geoHint;
        int d;
        Geometry dest1;
        int posbX;
        int posbY;
        float posX;
        float posY;
        float posZ;
        int iMiddleX;
        int iMiddleY;
        iMiddleX = -1;
        iMiddleY = -1;

        String sFinalMoveSourceIndex = "";
        float fFinalMoveSourceX;
        float fFinalMoveSourceY;
        float fFinalMoveSourceZ;

        //Get From and To Positions
        iFinalMoveSourcebX = this.getXCoord(newState.getFromPos());
        // getFromPos and getToPos hold 0..63 squares, which are converted back to 1-based bX and
        // bY here.
        iFinalMoveSourcebY = this.getYCoord(newState.getFromPos());
        iFinalMoveDestbX = this.getXCoord(newState.getToPos());
        iFinalMoveDestbY = this.getYCoord(newState.getToPos());
        fFinalMoveDestX = 0f;
        fFinalMoveDestY = 0f;
        fFinalMoveDestZ = 0f;
        fFinalMoveSourceX = 0f;
        fFinalMoveSourceY = 0f;
        fFinalMoveSourceZ = 0f;
        
        for(int n = 0; n<main.pieceNode.getQuantity(); n++) {
            sp = main.pieceNode.getChild(n);
                if(sp != null && (sp.getUserData("bX") != null) ) 
                    {

                        sSourceName = sp.getName();
                        sourcebX = (int) sp.getUserData("bX");
                        sourcebY = (int) sp.getUserData("bY");
                        if (sourcebX == iFinalMoveSourcebX && sourcebY == iFinalMoveSourcebY)
                        {
                            checkX = (float) sp.getUserData("x");
                            checkY = (float) sp.getUserData("y");
                            checkZ = (float) sp.getUserData("z");

                            geoHint = (sp instanceof Geometry) ? (Geometry) sp : null;
                            // Selecting the source piece through main.logic fills destTilesNode
                            // exactly as a click would, so the search below finds only tiles the
                            // rules allow. Each match is written to AIMoveArray[lCount], and
                            // lCount stays 0. The entry has 10 fields and ends with ":50".
                            this.main.logic.ProcessPieceSelected(sSourceName, geoHint);
                            // Locate the matching destination tile and stop at the first match.
                            for (d = 0; d < main.destTilesNode.getQuantity(); d++) {
                                Spatial destSpatial = main.destTilesNode.getChild(d);
                                if (!(destSpatial instanceof Geometry)) continue;
                                dest1 = (Geometry) destSpatial;
                                posbX = (int) dest1.getUserData("bX");
                                posbY = (int) dest1.getUserData("bY");
                                if (posbX == iFinalMoveDestbX && posbY == iFinalMoveDestbY) {
                                    posX = (float) dest1.getUserData("x");
                                    posY = (float) dest1.getUserData("y");
                                    posZ = (float) dest1.getUserData("z");
                                    String AIMove = String.valueOf(n) + ":" + sSourceName + ":" + String.valueOf(sourcebX) + ":" + String.valueOf(sourcebY) + ":" + String.valueOf(posbX) + ":" + String.valueOf(posbY) + ":" + String.valueOf(posX) + ":" + String.valueOf(posY) + ":" + String.valueOf(posZ) + ":50";
                                    this.main.AIMoveArray[lCount] = AIMove;
                                    break;
                                }
                            }
                        }
                        
                    // Tiles are cleared after each piece that has board coordinates, so the next
                    // selection starts from an empty tile set.
                    main.ResetDestNodes(false);    
              }
         }// n loop
         String[] selectedMoveArray = new String[999];
         String sSelectedMoveString = "";
        //Need to select and make the selected move.
         selectedMoveArray =  main.AIMoveArray[0].split(":");
         sSelectedMoveString =   main.AIMoveArray[0];

        // The engine's continuation flag replaces the incoming one, so the message is marked
        // DOUBLEJUMP when the AI's jump goes on.
        bDoubleJump = newState.getDoubleJump() != -1;
       if (Math.abs(iFinalMoveSourcebX - iFinalMoveDestbX) > 1)
       { //A checker or king is doing a double jump, so it has hopped over an opponent piece
          if (iFinalMoveSourcebX > iFinalMoveDestbX)
         {
            iMiddleX = iFinalMoveSourcebX - 1;
         } 
         else
         {
            iMiddleX = iFinalMoveDestbX - 1;
         }
       }
       if (Math.abs(iFinalMoveSourcebY - iFinalMoveDestbY) > 1)
       { //A checker or king is doing a double jump, so it has hopped over an opponent piece
          if (iFinalMoveSourcebY > iFinalMoveDestbY)
         {
           iMiddleY = iFinalMoveSourcebY - 1;
         } 
         else
         {
            iMiddleY = iFinalMoveDestbY - 1;
         }
       }
       // The capture name is read before any board change, because the jumped square must still
       // hold the captured piece's name. Example: 3,6 to 5,4 reads index 45.
       if (iMiddleX > -1 && iMiddleY > -1)
       { //A Piece has been captured, so find the name of the piece, to pass onto the ProcessDest as it is set there  
            int ele = (iMiddleX * 10) + iMiddleY;
            sCapture = this.main.boardArray[ele];
       }
       else
       {
           sCapture = "";
       }
        sFinalMoveSourceIndex = selectedMoveArray[1];
        fFinalMoveDestX = Float.parseFloat(selectedMoveArray[6]);
        fFinalMoveDestY = Float.parseFloat(selectedMoveArray[7]);
        fFinalMoveDestZ = Float.parseFloat(selectedMoveArray[8]);

        String sColour = String.valueOf(sFinalMoveSourceIndex.charAt(2));

        sp = main.pieceNode.getChild(sFinalMoveSourceIndex);
        if (sp == null) return;
        fFinalMoveSourceX = (float) sp.getUserData("x");
        fFinalMoveSourceY = (float) sp.getUserData("y");
        fFinalMoveSourceZ = (float) sp.getUserData("z");
        // Confirmation is turned off so the AI move is not shown as a trial. doMove restores the
        // saved setting once the move is sent.
        Boolean bSave = main.bConfirmMove;
        main.bConfirmMove = false;
        sSourceName = sp.getName();
         Geometry destObject = (Geometry) main.destTilesNode.getChild(iFinalMoveDestbX + iFinalMoveDestbY);
        String sDouble = "MOVE";
        if (bDoubleJump)
        {
            sDouble = "DOUBLEJUMP";
        }
        else
        {
            sDouble = "MOVE";
        }

        MoveMessage movemsg = new MoveMessage( this.main.sMyGameID, this.main.sMyName, sSourceName, String.valueOf(iFinalMoveSourcebX),String.valueOf(iFinalMoveSourcebY), String.valueOf(fFinalMoveSourceX),String.valueOf(fFinalMoveSourceY), String.valueOf(fFinalMoveSourceZ),String.valueOf(iFinalMoveDestbX),String.valueOf(iFinalMoveDestbY),sCapture,String.valueOf(fFinalMoveDestX),String.valueOf(fFinalMoveDestY),String.valueOf(fFinalMoveDestZ),sDouble,"","","");
        // The move is sent only if the session is still active when the move finally runs, since
        // the send may be held back. The AI and modal flags are cleared only once the move is
        // sent.
        Runnable doMove = () -> {
            if (!this.main.isGameSessionActive()) return; // game/session ended during Kindroid hold
            movemsg.setReliable(true);
            this.main.getComms().sendMessageViaServer(movemsg);
            this.main.bAIMoveInProgress = false; //Clear the AI move flags once the move has been sent.
            this.main.bGlobalModal = false;
            this.main.bConfirmMove = bSave;
        };
        // A held move with a companion line happens only for a move that does not continue a jump,
        // after kindroidReadyMs, and when kindroidExhibitionSpeakNow agrees. Otherwise the move is
        // sent at once.
        boolean isAICapture = iMiddleX > -1 && iMiddleY > -1;
        if (!bDoubleJump && main.bKindroidOn && System.currentTimeMillis() > main.kindroidReadyMs
                && main.kindroidExhibitionSpeakNow(isAICapture)) {
            main.kindroidHoldMove(doMove);
            // Use canned lines only.
            String srcSq = checkersSquare(iFinalMoveSourcebX, iFinalMoveSourcebY);
            String dstSq = checkersSquare(iFinalMoveDestbX, iFinalMoveDestbY);
            Globals.KindroidEntry moverSpeaker = main.kindroidSpeakerForColour(main.getPlayerToGoNext());
            if (isAICapture) {
                main.showKindroidChatAs(moverSpeaker, KindroidClient.checkersAiCaptureFallback(), true, "checkers-ai-capture", "fixed local fallback/template");
            } else {
                main.showKindroidChatAs(moverSpeaker,
                    KindroidClient.fallbackLine(srcSq + " to " + dstSq, "checkers", true), true,
                    "checkers-ai-quiet", "fixed local fallback/template");
            }
        } else {
            doMove.run();
        }
    }
    @Override
    public void CheckIfGameOver(String w)  {

    } 
    @Override
    public void PopulateAIBoardFromBoardArray()  {
    
    } 

    @Override
    public void RequestAIMoveFromServer() {
    }

    @Override
    public void ProcessAIMoveFromServer(String s) {
    }
    /**
     * Converts 1-based column and row strings to the engine's 0..63 index (x-1)+(y-1)*8, so
     * "3","6" gives 42. Null, empty or non-numeric input gives -1.
     */
    private int getSerPos(String sX, String sY) 
    {

        int iFrombX;
        int iFrombY;
        if (sX == null || sY == null || sX.isEmpty() || sY.isEmpty())
        {
            return -1;
        }
        try
        {
            iFrombX = Integer.parseInt(sX) - 1;
            iFrombY = Integer.parseInt(sY) - 1;

            return iFrombX + (iFrombY * 8);
        }
        catch (NumberFormatException e) {
            return -1;}
    
    }
  
    /**
     * Copies main.boardArray into an engine board. The digits of index n give the column and row
     * (36 becomes "3","6"). Entries that are null, shorter than 3 characters or " " are skipped,
     * and so are names with no spatial in pieceNode. 'W' pieces belong to HUMAN and all others to
     * AI, but only 'W' and 'B' are counted. King counts are set to 0 for both players.
     */
    private CheckersBoardState BuildCurrentState(String sFromX, String sFromY, String sToX, String sToY, Boolean bDoubleJump)  {
        Spatial sp;
        CheckersPiece thisPiece;
        int aiCount;
        int humanCount;

            CheckersBoardState boardState = new CheckersBoardState();
            
            boardState.setFromPos(getSerPos(sFromX, sFromY));
            boardState.setToPos(getSerPos(sToX, sToY));

            // The turn is HUMAN when "W" moves next and AI for any other value.
            if (("W").equals(this.main.getPlayerToGoNext()))
                boardState.setTurn(CheckersPlayer.HUMAN);
            else
                boardState.setTurn(CheckersPlayer.AI); 
            
            aiCount = 0;
            humanCount = 0;
            
            //Double Jump Vars
            int iDoubleJumpPos;
            iDoubleJumpPos = -1;
            // When a jump is continuing, only the last destination square may move, and that
            // square is passed as the double-jump position; otherwise it is -1.
            if (bDoubleJump) 
                iDoubleJumpPos = boardState.getToPos() ;
            boardState.setDoubleJumpPos(iDoubleJumpPos);
            
            //Copy the pieces on the board into the serialized board state
            for(int n = 11; n<=88; n++)  {
                String sInSquare = main.boardArray[n];
                if (sInSquare != null && sInSquare.length() >= 3 && !sInSquare.equals(" "))
                {
                    String sElement = String.valueOf(n);
                    String sX = sElement.substring(0, 1);
                    String sY = sElement.substring(1, 2);
                    Boolean bIsKing = false;
                    sp = main.pieceNode.getChild(sInSquare);
                    if (sp != null)
                    {
                        Object type = sp.getUserData("type"); 
                        if (type != null && "DOUBLE".equals(type.toString()))//DOUBLE Type for King.
                            bIsKing = true;
                        thisPiece  = new CheckersPiece(CheckersPlayer.AI, bIsKing);
                            boardState.setPiece(getSerPos(sX, sY) , thisPiece);  
                            if (sInSquare.substring(2, 3).equals("W"))
                            {
                                humanCount++;
                                thisPiece.setPlayer(CheckersPlayer.HUMAN);
                            }
                            if (sInSquare.substring(2, 3).equals("B"))
                            {
                                aiCount++;
                            }
                    }                        
                }
            }
            boardState.pieceCount = new HashMap<CheckersPlayer, Integer>();
            boardState.pieceCount.put(CheckersPlayer.AI, aiCount);
            boardState.pieceCount.put(CheckersPlayer.HUMAN, humanCount);
            boardState.kingCount = new HashMap<CheckersPlayer, Integer>();
            boardState.kingCount.put(CheckersPlayer.AI, 0);
            boardState.kingCount.put(CheckersPlayer.HUMAN, 0);
            return boardState; 
    }

    
     /**
      * Builds the current engine board and returns the engine's chosen next state. MakeBestMove
      * treats null as having no move.
      */
     private CheckersBoardState aiMove(String sFromX, String sFromY, String sToX, String sToY, Boolean bDoubleJump)  {
         CheckersBoardState currentState;

        currentState = BuildCurrentState(sFromX, sFromY, sToX, sToY,  bDoubleJump);
       return checkersgame.aiMove(currentState);
     }

    
}
