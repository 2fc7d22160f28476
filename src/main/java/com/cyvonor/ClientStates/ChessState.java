/*
 * Client-side chess rules and move flow for a 3D jMonkeyEngine board. The code turns piece clicks
 * into highlighted destinations, runs a two-step confirm-and-send move protocol, applies moves
 * that arrive with a FEN position, and drives the local AI opponent and its chat reactions. Board
 * state is kept in three places that must agree: main.boardArray (piece names keyed by
 * rank*10+file, " " for an empty square), each piece node's user data (bX rank, bY file, world
 * x/y/z), and the chesspresso position inside the game, which PerformMove replaces from the FEN
 * sent with each move. The Check* walkers propose squares, and VerifyChessMove shows each one only
 * when the game finds a move to it from iMyPiecebX/iMyPiecebY. A human move goes from a click to
 * TransmitMovePT1, which parks the move in Main's tmp fields and opens a confirm popup, and then
 * to TransmitMovePT2, which plays and sends it; an AI move fills the same fields in
 * ProcessAIMoveFromServer before TransmitMovePT2 runs.
 */
package com.cyvonor.ClientStates;

import chesspresso.Chess;
import chesspresso.move.Move;
import chesspresso.position.Position;

import com.cyvonor.ChatterGames.Globals;
import com.cyvonor.ChatterGames.KindroidClient;
import com.cyvonor.ChatterGames.Main;
import com.cyvonor.Messages.MoveMessage;
import com.cyvonor.Messages.ServerAIMoveMessage;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.Date;

import tonegod.gui.core.Screen;

/**
 * Implements the game-specific LogicInterface hooks for chess as an app state. It keeps almost no
 * board of its own and reads and writes Main's shared fields instead: boardArray, pieceNode,
 * suspendNode, destTilesNode, the bAttackOnly mode flag and the tmp* pending-move fields.
 */
public class ChessState extends AbstractAppState implements LogicInterface {

 /**
  * Set while an AI move is being applied. During that time TrialPhysicalMove skips its preview
  * slide and PerformMove snaps the piece into place instead of animating it.
  * ProcessAIMoveFromServer sets it, and it is cleared by the deferred doMove, on resignation, or
  * when the session is no longer active.
  */
 private Boolean bAIMoveInProgress = false;
 private final Main main; 
 /**
  * Game that TransmitMovePT2 checks and advances and whose position PerformMove swaps for the FEN
  * carried by each move; the Verify* methods and CheckCastling ask main.game instead.
  */
 private ChessGame game;
 /**
  * Rank and file of the piece whose moves are being worked out, used as the origin square by every
  * Verify* call. The starting value -99 lies outside the 1..8 board, so before any selection it
  * can never equal a target square.
  */
 private int iMyPiecebX = -99;
 private int iMyPiecebY = -99;

// **************************************************************************************
//
// ** CONSTRUCTOR **
//
// **************************************************************************************
//

  public ChessState(Main app,Screen screen,ChessGame game) {
      this.main = app;
      this.game = game;
  }

  /**
   * Builds the prompt text for a chat reaction. With no tactical text it returns the playful line,
   * or "" if that is null as well. Otherwise, when a playful line exists and Math.random() falls
   * below 0.40, that line is appended as a tone hint. All remaining calls return the tactical text
   * unchanged.
   */
  private static String pickSituation(String tactical, String playful) {
      if (tactical == null || tactical.isEmpty()) return playful == null ? "" : playful;
      if (playful != null && !playful.isEmpty() && Math.random() < 0.40)
          return tactical + " Tone: playful, along the lines of \"" + playful + "\"";
      return tactical;
  }

  /**
   * Cleans a chat reply for display. It removes every *...* span, so "*grins* Nice try" becomes "
   * Nice try", then collapses whitespace runs to single spaces, trims, and keeps at most the first
   * ten words with no ellipsis. A null reply gives "".
   */
  private static String trimReply(String reply) {
      if (reply == null) return "";
      String s = reply.replaceAll("\\*[^*]*\\*", " ").replaceAll("\\s+", " ").trim();
      String[] words = s.split(" ");
      if (words.length <= 10) return s;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 10; i++) { if (i > 0) sb.append(' '); sb.append(words[i]); }
      return sb.toString();
  }

  /**
   * Builds a spoken square name: the file letter comes from bY and the rank digit from bX,
   * matching the rank*10+file board layout. For example, bX 2 and bY 5 give "E2". Values are not
   * range-checked.
   */
  private static String chessSquare(int bX, int bY) {
      return "" + (char)('A' + bY - 1) + bX;
  }

  /** Spoken label for a captured piece, from its node's type or else from its name. */
  private String chessCapturedLabel(String pieceKey) {
      // Null, blank, "empty" and " " all mean there is no real piece, so they give the generic
      // word "piece".
      if (pieceKey == null) return "piece";
      pieceKey = pieceKey.trim();
      if (pieceKey.isEmpty() || "empty".equals(pieceKey) || " ".equals(pieceKey)) return "piece";
      // The scene node's "type" user data is preferred. Any type string outside the six known ones
      // gives "piece". The name is parsed only when no node or no type is found.
      Spatial s = main.getRootNode().getChild(pieceKey);
      if (s != null) {
          Object type = s.getUserData("type");
          if (type != null) {
              switch (type.toString()) {
                  case "PAWN":   return "pawn";
                  case "KNIGHT": return "knight";
                  case "BISHOP": return "bishop";
                  case "ROOK":   return "rook";
                  case "QUEEN":  return "queen";
                  case "KING":   return "king";
                  default:       return "piece";
              }
          }
      }
      return chessTypeFromPieceName(pieceKey);
  }

  /** Traditional spoken name for a named piece, e.g. "XXWQB" → "queen's bishop".
   *  Returns "" for names that have no traditional form. */
  static String chessTraditionalName(String name) {
      // Names under four characters carry no side letter and give "". A four-character name is a
      // base piece identified only by its fourth character.
      if (name == null || name.length() < 4) return "";
      if (name.length() == 4) {
          // base single piece: XXWQ (Queen) or XXWK (King)
          char t = name.charAt(3);
          return t == 'Q' ? "queen" : t == 'K' ? "king" : "";
      }
      // 4th character is the side (Q/K), last character the piece type.
      char side = name.charAt(3);
      char type = name.charAt(name.length() - 1);
      String sideWord;
      switch (side) {
          case 'Q': sideWord = "queen's"; break;
          case 'K': sideWord = "king's";  break;
          default:  return "";
      }
      if (type == 'P') {          // named pawn: sideWord + the piece it stands in front of + "pawn"
          // A six-character pawn name carries the neighbouring piece at index 4, so "XXWKBP" gives
          // "king's bishop's pawn". An unknown middle letter drops that word, and any other length
          // gives only side plus pawn, so "XXWQP" gives "queen's pawn".
          if (name.length() == 6) {
              char mid = name.charAt(4);
              String midWord;
              switch (mid) { case 'B': midWord = "bishop's"; break;
                             case 'K': midWord = "knight's"; break;
                             case 'R': midWord = "rook's";   break;
                             default:  midWord = "";         break; }
              return midWord.isEmpty() ? sideWord + " pawn" : sideWord + " " + midWord + " pawn";
          }
          return sideWord + " pawn";
      }
      String typeWord;
      // At this point a final 'K' is read as knight, so "XXBKK" gives "king's knight". The kings
      // use the four-character names handled above, and a final Q or any unknown letter gives "".
      switch (type) {
          case 'B': typeWord = "bishop"; break;
          case 'K': typeWord = "knight"; break;
          case 'R': typeWord = "rook";   break;
          default:  return "";
      }
      return sideWord + " " + typeWord;
  }

  /** Material value of a named chess piece, for classifying captures. 0 = unknown. */
  private static int chessPieceValue(String name) {
      // Values are on a pawn = 100 scale and feed the capture delta in ProcessAIMoveFromServer. A
      // name that cannot be decoded scores 0 and counts there as material worth nothing.
      if (name == null || name.length() < 4) return 0;
      char last = name.charAt(name.length() - 1);
      // A four-character name ending in 'K' (a king) scores 0 here, so it never reaches the 500
      // threshold that triggers a requested capture reaction.
      if (name.length() == 4) {
          // base single piece: XXWQ (Queen) or XXWK (King)
          switch (last) { case 'Q': return 900; case 'R': return 500; default: return 0; }
      }
      switch (last) {   // named piece: P=pawn 100, K=knight 320, B=bishop 330, R=rook 500, Q=queen 900
          case 'Q': return 900; case 'R': return 500;
          case 'B': return 330; case 'K': return 320;
          case 'P': return 100; default:  return 0;
      }
  }

  /** Spoken piece-type label extracted from any named piece string (e.g. "XXBQK" → "knight"). */
  private static String chessTypeFromPieceName(String name) {
      // Uses the same suffix decoding as chessPieceValue but returns a word. Short names give
      // "piece"; four-character names recognise Q, K (king) and R; longer names read a final K as
      // knight. So "XXWK" gives "king" but "XXWKK" gives "knight".
      if (name == null || name.length() < 4) return "piece";
      char last = name.charAt(name.length() - 1);
      if (name.length() == 4) {
          switch (last) { case 'Q': return "queen"; case 'K': return "king"; case 'R': return "rook"; default: return "piece"; }
      }
      switch (last) {
          case 'Q': return "queen";  case 'R': return "rook";
          case 'B': return "bishop"; case 'K': return "knight";
          case 'P': return "pawn"; default: return "piece";
      }
  }

//
// **************************************************************************************
//
// ** METHODS CONNECTED TO LOGIC INTERFACE **
//
// **************************************************************************************
//
  
//=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====
//
//                           S P E C I F I C   T O   G A M E
//
//=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====  



public Boolean SendAUX(String sName,int frombX,int frombY,float fromx,float fromy,float fromz,int destbX,int destbY,float destx,float desty,float destz,String sCapturePiece,String CommandType)
{
// The FEN is read at send time. When TransmitMovePT2 calls this after doMove, the FEN already
// includes the castling king move that the rook message accompanies.
String sGamePosition = this.game.position.getFEN();     
 // Uses the same field layout as the MOVE message in TransmitMovePT2, and callers pass -1 for the
 // source world coordinates. With CommandType "AUX", PerformMove skips CheckIfGameOver, which it
 // runs only for "MOVE".
 MoveMessage movemsg = new MoveMessage(main.sMyGameID,
                                main.sMyName,
                                sName,
                                String.valueOf(frombX),
                                String.valueOf(frombY),
                                String.valueOf(fromx),
                                String.valueOf(fromy),
                                String.valueOf(fromz),
                                String.valueOf(destbX),
                                String.valueOf(destbY),
                                sCapturePiece,
                                String.valueOf(destx),
                                String.valueOf(desty),
                                String.valueOf(destz),
                                CommandType,
                                sGamePosition,
                                "",
                                "");

     // Sent on the reliable channel, like the MOVE message it accompanies; the method always
     // reports true.
     movemsg.setReliable(true);
     main.getComms().sendMessageViaServer(movemsg); 

return true;
}   

/**
 * Any colour other than "W" counts as black, so for any other value of sMyColour the opponent is
 * "W".
 */
public String getOpponentsColour()
{

if(main.sMyColour.equals("W"))
    {
    return "B";
    }
    else
    {
    return "W";
    }

}

/**
 * First half of a move. It previews the move, pins the piece's logical square to its origin,
 * copies every detail into Main's tmp fields and opens the confirmation popup. TransmitMovePT2 and
 * RevertPhysicalPiece later read those same fields, so they must not be overwritten in between.
 * Always returns true.
 */
public Boolean TransmitMovePT1(String sName,int frombX,int frombY,float fromx,float fromy,float fromz,int destbX,int destbY,float destx,float desty,float destz,String sCapturePiece,String CommandType,String CastlingPiece)
{
Boolean bDebug = false;

TrialLogicalMove(sName,sCapturePiece,frombX,frombY,destbX,destbY,destx,desty,destz);
// Records the destination occupant in main.sLastCapturePiece and starts the preview slide when
// that is allowed.
TrialPhysicalMove(sName,sCapturePiece,frombX,frombY,destbX,destbY,destx,desty,destz);

// The node's bX/bY stay on the origin square while the move waits for confirmation; PerformMove
// writes the destination square only when the move is applied.
Geometry fr = (Geometry)main.pieceNode.getChild(sName);
fr.setUserData("bX", frombX);
fr.setUserData("bY", frombY);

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

// Control returns at once. The move goes further only when TransmitMovePT2 runs, and
// RevertPhysicalPiece can undo the preview from the same tmp fields.
main.showPopupConfirm();

return true;

}

public void TrialLogicalMove(String sSourceName,String sDestName,int sourcebX,int sourcebY,int destbX,int destbY,float destx, float desty, float destz)
  {

  }

/**
 * Previews a move by sliding the piece toward its target. For a capture, the target world position
 * is taken from the occupant's stored x/z rather than from the passed destination, and y is forced
 * to 0 in both cases. The captured piece is neither hidden nor moved here.
 */
@Override
public void TrialPhysicalMove(String sSourceName,String sDestName,int sourcebX,int sourcebY,int destbX,int destbY,float destx, float desty, float destz)
  {
      int Loc     = (sourcebX * 10) + sourcebY;
      String sSource = main.boardArray[Loc];


Geometry fr = (Geometry)main.pieceNode.getChild(sSourceName);

int newLoc     = (destbX * 10)   + destbY;
// Stored in Main even when the square holds " ", so RevertPhysicalPiece always sees the occupant
// found by the latest trial. For example, rank 2 file 5 reads key 25.
main.sLastCapturePiece = main.boardArray[newLoc];
Geometry to = (Geometry)main.pieceNode.getChild(main.sLastCapturePiece);


  // Only an occupied target has a node whose coordinates can be read; that node is found in
  // pieceNode by the occupant's name.
  if (!main.sLastCapturePiece.equals(" ")) 
  {
            destx = (float) to.getUserData("x");
            desty = 0;
           destz = (float) to.getUserData("z");
  }
  else
  {
    desty=0;
  }

float oldx = fr.getLocalTranslation().x;
float oldy = fr.getLocalTranslation().y;
float oldz = fr.getLocalTranslation().z;

// The preview animates only for human moves with the confirm setting on. For AI moves, or with
// confirmation off, the piece stays where it is until PerformMove moves it.
if(!bAIMoveInProgress && main.bConfirmMove)
    {
        main.startPieceMove(oldx, 0,oldz,destx,0,destz,fr,2);   
    }

  }
  
/**
 * Undoes a preview by sliding the piece back to the x/z in its user data, which still describe the
 * origin because only PerformMove rewrites them. It also reattaches a captured piece when
 * sDestName is non-empty and resets bX/bY to the given source square.
 */
public void ReverseTrialPhysicalMove(String sSourceName,String sDestName,int sourcebX,int sourcebY,int destbX,int destbY,float destx, float desty, float destz)
  {

      
Geometry   fr = (Geometry)main.pieceNode.getChild(sSourceName);


float oldy;
if (!sDestName.isEmpty())
{
      destx = (float) fr.getUserData("x");
      oldy= (float) fr.getUserData("y");
      destz = (float) fr.getUserData("z");
      // Puts the captured piece back under pieceNode if it had been moved to suspendNode;
      // UnSuspendPiece ignores a name it cannot find there.
      UnSuspendPiece(sDestName);
}
else
{
      destx = (float) fr.getUserData("x");
      oldy =  (float) fr.getUserData("y");
      destz = (float) fr.getUserData("z");
      if (fr.getUserData("type").equals("PAWN"))
        {
            desty=0; 
        }
        else
        {
              desty=0; 
        }
}

float oldx = fr.getLocalTranslation().x;
       oldy = fr.getLocalTranslation().y;
float oldz = fr.getLocalTranslation().z;

    // Both ends of the slide use y 0, matching TrialPhysicalMove.
    main.startPieceMove(oldx, 0,oldz,destx,0,destz,fr,0);

fr.setUserData("bX", sourcebX);
fr.setUserData("bY", sourcebY);
  }

/**
 * Takes a piece out of play without deleting it by attaching it to suspendNode; jME's attachChild
 * removes it from pieceNode first. Scans over pieceNode, such as CalcAllAttacks, then no longer
 * see the piece, and UnSuspendPiece reverses the move. Unknown names are ignored.
 */
private void SuspendPiece(String sSelectedName)
{
Geometry sp = (Geometry)main.pieceNode.getChild(sSelectedName);
if(sp!=null)
    {
    main.suspendNode.attachChild(sp);
    }
}

/**
 * Formats the board one rank at a time, files 8 down to 1. Each cell is a 17-character "|...|"
 * block whose label is the file digit, the rank digit and the piece name, padded or cut to 15
 * characters by %15.15s. For example, rank 1 file 5 holding XXWK reads "51  XXWK".
 */
@Override
public void DebugOutputBoardArrary() {
  String sPieceType = "";
  String row = "";

for (int i = 1; i <= 8; i++) 
{
row = "";
  for (int j = 8; j >= 1; j--) 
  {
      int Loc      = (i *10) + j;
      if (!main.boardArray[Loc].equals("")) 
      {
                String aPiece = main.boardArray[Loc];
                String sPieceName = aPiece;
            
                sPieceType = String.format("|%15.15s|",String.valueOf(j)+String.valueOf(i)+"  "+aPiece);
                
                row = row + sPieceType;
            }
            else
            {
              sPieceType = String.format("|%15.15s|","");   
                row = row + sPieceType;
            }
  
  }
}
		 
}

//
// **************************************************************************************
//
// ** BESPOKE METHODS **
//
// **************************************************************************************
//

//=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====
//
//                           S P E C I F I C   T O   G A M E
//
//=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====-----=====  




public void VerifyEnPassant(String ID,int bX,int bY,float x,float y, float z,Boolean bDest)
{
// Asks the game for a move from the current origin to (bX, bY). chesspresso square indexes take
// file then rank, 0-based, so rank 2 file 5 becomes coorToSqi(4, 1). A non-zero short means a move
// was found, and only then is a halo raised, always with bDest false and no castling piece.
int fromSqi = Chess.coorToSqi(iMyPiecebY-1,iMyPiecebX-1 );
int toSqi = Chess.coorToSqi(bY-1,bX-1);
Short posmove =  main.game.findMove(fromSqi,toSqi );
if (posmove != 0) 
    {
        main.InitHalo(ID,bX,bY,x,y,z,false,"");
    }  
}

public void VerifyEPMove(String ID,int bX,int bY,float x,float y, float z,Boolean bDest,String CastlingPiece)
{
// Applies the same legality test as VerifyChessMove. The halo ID, however, is "EP" followed by the
// name of the piece beside the pawn, which ProcessDestinationSelected strips off again to learn
// which piece an en passant capture removes.
int fromSqi = Chess.coorToSqi(iMyPiecebY-1,iMyPiecebX-1 );
int toSqi = Chess.coorToSqi(bY-1,bX-1);
short possmove = main.game.findMove(fromSqi,toSqi );
if (possmove != 0 || iMyPiecebX == bX && iMyPiecebY == bY) 
    {
        main.InitHalo("EP"+ID,bX,bY,x,y,z,bDest,CastlingPiece);
    }  
}

public void VerifyChessMove(String ID,int bX,int bY,float x,float y, float z,Boolean bDest,String CastlingPiece)
{
// Single gate between the Check* walkers and the screen. A candidate square is shown only if the
// game finds a move from the origin to it, so the walkers may propose squares freely and leave
// every rule they do not model to the game's move search.
int fromSqi = Chess.coorToSqi(iMyPiecebY-1,iMyPiecebX-1 );
int toSqi = Chess.coorToSqi(bY-1,bX-1);
short possmove =  main.game.findMove(fromSqi,toSqi );
// The origin square itself also passes, which lets ProcessPieceSelected put a halo on the selected
// piece even though its own square is never a legal move.
if (possmove != 0 || iMyPiecebX == bX && iMyPiecebY == bY ) 
    {
        main.InitHalo(ID,bX,bY,x,y,z,bDest,CastlingPiece);
    }  
}

/**
 * Sends one piece to the walkers for its movement pattern. Bishops, rooks and queens use the
 * sliding rays; the king uses all eight rays cut to one step plus castling; pawns and knights have
 * their own routines. The origin is set first because every Verify* call reads it. Unknown types
 * do nothing, and the result is always true.
 */
@Override
public Boolean CalculatePossibleMoves(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
main.selectedbX = bX;
main.selectedbY = bY;
iMyPiecebX = bX;                // the moves are verified from the piece being worked out
iMyPiecebY = bY;

switch(type)
    {
    case "KNIGHT":
        CheckKnight(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        break;
    case "PAWN":
        CheckPawn(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        break;
    case "BISHOP":
        CheckNorthWest(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckNorthEast(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckSouthWest(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckSouthEast(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        break;
    case "QUEEN":
        CheckSouth(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckNorth(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckWest(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckEast(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckNorthWest(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckNorthEast(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckSouthWest(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckSouthEast(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        break;
    case "ROOK":
        CheckSouth(bIncludeMine,name,type,bX,bY,x,y,z, sColour,cColour);
        CheckNorth(bIncludeMine,name,type,bX,bY,x,y,z, sColour,cColour);
        CheckWest(bIncludeMine,name,type,bX,bY,x,y,z, sColour,cColour);
        CheckEast(bIncludeMine,name,type,bX,bY,x,y,z, sColour,cColour);
        break;
    case "KING":
        CheckSouth(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour);
        CheckNorth(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour);
        CheckWest(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour);
        CheckEast(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour);
        CheckNorthWest(bIncludeMine,name,type,bX,bY,x,y,z, sColour,cColour);
        CheckNorthEast(bIncludeMine,name,type,bX,bY,x,y,z, sColour,cColour);
        CheckSouthWest(bIncludeMine,name,type,bX,bY,x,y,z,sColour,cColour );
        CheckSouthEast(bIncludeMine,name,type,bX,bY,x,y,z,sColour, cColour);
        
        CheckCastling(bIncludeMine,name,bX,bY,x,y,z, sColour,cColour);
  
        break;
    }
return true;
}

/**
 * Walks toward higher file numbers along the piece's rank (bY+1 up to 8), with z falling 2 units
 * per square; from file 3, file 5 is at z - 4. An own piece ends the ray unshown unless
 * bIncludeMine is set, and any other occupant is offered and ends it.
 */
private  void CheckSouth(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
int iLoop = 0;
for (int n = bY + 1; n <= 8; n++) 
{
            int Loc      = (bX *10) + n;
            // Outside attack-only mode an empty square is offered as "empty". In attack-only mode
            // the empty square drops to the branch below, where it is offered under its board text
            // " " and the ray goes on.
            if (" ".equals(main.boardArray[Loc])  && !main.bAttackOnly ) 
            {
                    VerifyChessMove("empty",bX,n,x,y,z - (n - bY) * 2, true,"");
            }
            else
            {
  
                if(type.equals("PAWN"))
                {
                    
                    
                    if(bX > 1)
                    {
                        Loc      = ((bX -1) *10) + n;
                        if( main.bAttackOnly || main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)
                        {
                            VerifyChessMove(main.boardArray[Loc],bX + 1,n,x + 2,y,z - (n - bY) * 2, true,"");
                        }
                    }
                    if(bX < 8)
                    {
                    Loc      = ((bX +1) *10) + n;
                    if( main.bAttackOnly || main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)
                        {
                        VerifyChessMove(main.boardArray[Loc],bX - 1,n,x - 2,y,z - (n - bY) * 2, true,"");
                        }
                    }           
                }
                else
                {
                // PLAYER IN THE SQUARE
                        Loc = (bX *10) + n;
                        if (!" ".equals(main.boardArray[Loc])) 
                        {
                            if (main.boardArray[Loc].charAt(2) == cColour && !bIncludeMine)
                            {
                                return;
                            }
                            VerifyChessMove(main.boardArray[Loc],bX,n,x,y,z - (n - bY) * 2, true,"");
                            return;
                        }
                        else
                        {
                        VerifyChessMove(main.boardArray[Loc],bX,n,x,y,z - (n - bY) * 2, true,"");
                        }
                }
           
            }
            iLoop = iLoop + 1;
            // Kings stop after one square. The pawn clause allows a second step only when bY is 2
            // and the colour is "B".
            if ("KING".equals(type) || ("PAWN".equals(type) && (bY != 2 || !"B".equals(sColour) || iLoop >= 2))) 
            {
                break;
            }
        }
 
}
/**
 * Mirror of CheckSouth toward lower file numbers (bY-1 down to 1), with z rising 2 per square
 * through zz. Unlike CheckSouth, empty squares are offered as "empty" in attack-only mode too, and
 * a king stops after one square.
 */
private  void CheckNorth(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
int iStart = bY - 1;
int iLoop = 0;
for (int n = iStart; n >= 1; n--)
{
     int Loc      = (bX *10) + n;
     float zz = (bY - n) * 2;
           zz = z + zz;
     
     // Any occupant ends the ray. It is offered first if it is an enemy, or an own piece with
     // bIncludeMine set.
     if (!" ".equals(main.boardArray[Loc]))
     {
            if (type.equals("PAWN"))
            { 
              Loc      = ((bX - 1) *10) + n;
                if (bX > 1) 
                {
                    if (main.boardArray[Loc].length() > 1) 
                    {
                        if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)
                        {
                            VerifyChessMove(main.boardArray[Loc],bX-1,n,x + 2,y,z - (n - bY) * 2, true,"");
                        }
                    }
                }
                Loc      = ((bX + 1) *10) + n;
                if (bX < 8) 
                {
                    if (main.boardArray[Loc].length() > 1) 
                    {
                        if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine) 
                        {
                            VerifyChessMove(main.boardArray[Loc],bX+1,n,x - 2,y,z - (n - bY) * 2, true,"");
                        }
                    }
                }
            }
            else
            {
           // PLAYER IN THE SQUARE
                Loc = (bX *10) + n;
                if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine) 
                {
                VerifyChessMove(main.boardArray[Loc],bX,n,x,y,zz, true,"");
                }
            }
        
        break;
     }
     else
     {
     VerifyChessMove("empty",bX,n,x,y,zz,true,"");
     }
 
    iLoop = iLoop + 1;
    if (type.equals("KING") || (type.equals("PAWN") && (bY != 7 || !"W".equals(sColour) || iLoop >= 2)))
    {
      break;
    }
}

}

/**
 * Handles white pawns, which advance to higher rank numbers (bX+1) and lower world x by 2 per
 * rank. Forward steps are skipped in attack-only mode because a pawn does not attack straight
 * ahead. The double step is tried only from rank 2 and only after the first square was found
 * empty.
 */
private     void CheckNorthPawn(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
int Loc = 0;
int EPLoc = 0;
String sCapture = " ";
        //  Check one square ahead
        if(!main.bAttackOnly)
        {
            Loc = ((bX + 1) * 10) + bY;
            float xx = x - 2;
            if (" ".equals(main.boardArray[Loc]))
            {
                 VerifyChessMove("empty",bX + 1,bY,x-2,y,z, true,"");
                    if (bX == 2)
                    {
                        Loc = ((bX + 2) * 10) + bY;
                        xx = x - 4;
                        if (" ".equals(main.boardArray[Loc])) 
                        {
                            VerifyChessMove("empty",bX + 2,bY,xx,y,z, true,"");
                        }
                    }
            }            
        }
    
    // The diagonal targets lie one rank ahead and one file to either side: file bY-1 is at z+2 and
    // file bY+1 at z-2.
    if (bX < 8)  //Check one square either side
    {
        if (bY > 1) 
        {
            Loc      = ((bX + 1) *10) + (bY-1);
            EPLoc    = (bX *10) + (bY-1);
            float zz = z + 2;
        
            VerifyChessMove(main.boardArray[Loc],bX +1,bY-1,x-2,y,zz, true,"");
            // In attack-only mode a diagonal counts whether it holds an enemy (or an own piece
            // with bIncludeMine) or is empty, since a pawn controls both diagonals either way. An
            // own piece without bIncludeMine is skipped.
            if(main.bAttackOnly)
            {
                        if (!(main.boardArray[Loc].length() > 1 && main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)) 
                        {
                            if (" ".equals(main.boardArray[Loc])) 
                            {
                                VerifyChessMove("empty",bX +1,bY-1,x-2,y,z + 2, true,"");
                            }
                        }
                        else
                        {
                        VerifyChessMove(main.boardArray[Loc],bX +1,bY-1,x - 2,y,z + 2, true,"");                         
                        } 
            }
            else
            {
                // In normal mode an enemy, or any piece when bIncludeMine is set, is a capture.
                // Otherwise the piece beside the pawn on its own rank (EPLoc) is offered as an en
                // passant victim, which is shown only if the game accepts the diagonal move.
                if (main.boardArray[Loc].length() > 1 && main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)
                {
                    VerifyChessMove(main.boardArray[Loc],bX +1,bY-1,x-2,y,z + 2, true,"");
                }
                else
                {
                VerifyEPMove(main.boardArray[EPLoc],bX + 1,bY - 1,x-2,y,z + 2, true,"");
                }
            }
        }
        if (bY < 8)  //Check one square either side
        {
            Loc      = ((bX + 1) *10) + (bY+1);
            EPLoc    = (bX *10) + (bY+1);
            float zz = z - 2;
           
            VerifyChessMove(main.boardArray[Loc],bX +1,bY+1,x-2,y,zz, true,"");
            if(main.bAttackOnly)
            {
                        if (main.boardArray[Loc].length() > 1 && main.boardArray[Loc].charAt(2) != cColour || bIncludeMine) 
                        {
                            VerifyChessMove(main.boardArray[Loc],bX +1,bY+1,x-2,y,zz, true,"");
                        }
                        else
                        {
                         if (" ".equals(main.boardArray[Loc])) 
                            {
                            VerifyChessMove("empty",bX +1,bY+1,x-2,y,zz, true,"");
                            }    
                        } 
            }
            else
            {
                if (main.boardArray[Loc].length() > 1 && main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)
                {
                    VerifyChessMove(main.boardArray[Loc],bX +1,bY+1,x-2,y,zz, true,"");
                }
                else
                {
                    VerifyEPMove(main.boardArray[EPLoc],bX + 1,bY + 1,x-2,y,zz, true,"");
                }
            }
        }
    }
  
}

/**
 * Black counterpart of CheckNorthPawn. It advances to lower rank numbers (bX-1, world x +2 per
 * rank), allows the double step only from rank 7, and checks the diagonals at file bY+1 (z-2) and
 * bY-1 (z+2), guarded so that rank and file stay on the board.
 */
private void CheckSouthPawn(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
    int Loc = 0;
    int EPLoc = 0;
            //  Check one square ahead
    if(!main.bAttackOnly)
    {
        Loc = ((bX - 1) * 10) + bY;
        float xx = x + 2;
        if (" ".equals(main.boardArray[Loc])) 
        {
             VerifyChessMove("empty",bX - 1,bY,x+2,y,z, true,"");
        
            if (bX == 7) 
            {
                Loc = ((bX - 2) * 10) + bY;
                xx = x + 4;
                if (" ".equals(main.boardArray[Loc])) 
                {
                    VerifyChessMove("empty",bX - 2,bY,xx,y,z, true,"");
                }
            }
          }            
    }

        if (bY < 8 && bX > 1)  //Check one square either side
        {
        Loc =      ((bX - 1) *10) + (bY+1);
        EPLoc =    (bX *10) + (bY+1);
        float zz = z - 2;
        
        if(main.bAttackOnly)
        {
            if (!(main.boardArray[Loc].length() > 1 && main.boardArray[Loc].charAt(2) != cColour || bIncludeMine))
            {
                if (main.boardArray[Loc].equals(" "))
                {
                    VerifyChessMove("empty",bX - 1,bY + 1,x+2,y,zz, true,"");      
                }
            }
            else
            {
            VerifyChessMove(main.boardArray[Loc],bX - 1,bY + 1,x + 2,y,z - 2, true,"");
            }     
        }
        else
        {
            // An empty diagonal (length 1, " ") is tried as en passant against the neighbour at
            // EPLoc. An occupied one is offered as a capture unless it holds the mover's colour.
            if (!(main.boardArray[Loc].length() > 1))
            {
                VerifyEPMove(main.boardArray[EPLoc],bX - 1,bY + 1,x+2,y,z-2, true,"");
            }
            else
            {
                if (!(main.boardArray[Loc].charAt(2) == cColour))
                {
                    VerifyChessMove(main.boardArray[Loc],bX - 1,bY + 1,x+2,y,z - 2, true,"");
                }
            }
        }    
          
        }
        if (bY > 1 && bX > 1)  //Check one square either side
        {
        Loc      = ((bX - 1) *10) + (bY-1);
        EPLoc =    (bX *10) + (bY-1);
        float zz = z + 2;
        if(main.bAttackOnly)
        {
            if (!(main.boardArray[Loc].length() > 1 && main.boardArray[Loc].charAt(2) != cColour || bIncludeMine))
            {
                if (main.boardArray[Loc].equals(" ")) 
                {
                    VerifyChessMove("empty",bX - 1,bY -1,x+2,y,z+2, true,"");  
                }  
            }
            else
            {
            VerifyChessMove(main.boardArray[Loc],bX - 1,bY-1,x + 2,y,zz, true,"");
            }  
        }
        else
        {
            if (!(main.boardArray[Loc].length() > 1))
            {
                VerifyEPMove(main.boardArray[EPLoc],bX - 1,bY - 1,x+2,y,z + 2, true,"");
            }
            else
            {
                if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)
                {
                    VerifyChessMove(main.boardArray[Loc],bX - 1,bY-1,x+2,y,z + 2, true,"");
                }
            }
        }    
        }
    
}

/**
 * Walks toward lower rank numbers (bX-1 down to 1) on the same file, with world x rising 2 per
 * rank. The first occupant ends the ray and is offered only if it is an enemy or bIncludeMine is
 * set. Empty squares are offered as "empty" in every mode, and a king stops after one square.
 */
private     void CheckWest(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
 for (int n = bX -1; n >=1; n--)  
 {
          int Loc      = (n *10) + bY;
          if (!" ".equals(main.boardArray[Loc]))
            {
            //ENEMY IN SQUARE
                if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine ) 
                {
                    VerifyChessMove(main.boardArray[Loc],n,bY,x+((bX-n)*2),y,z, true,"");
                }
                break;
            }
            else
            {
            //FREE SQUARE
            VerifyChessMove("empty",n,bY,x+((bX-n)*2),y,z, true,"");
            }
            
        if ("KING".equals(type))
        {
            break;
        }
 }

}


/**
 * Tests one knight target (rank bNewX, file bNewZ) and skips targets off the 1..8 board. The
 * offsets are origin minus target, giving world x+2*xOffSet and z+2*zOffset. From (1,2) to (3,3),
 * xOffSet is -2 and zOffset -1, so the target is at x-4, z-2, and bX - xOffSet recovers rank 3.
 */
private void CheckKnightOneSqaure(Boolean bIncludeMine,String name,int bX, int bY, int bNewX,int bNewZ, float x, float y, float z, String sColour, char cColour)
{
int xOffSet;
int zOffset;
int Loc;
 if ((bNewX >= 1) && (bNewX <= 8) && (bNewZ >= 1) && (bNewZ <= 8)) 
            {
                xOffSet = bX - bNewX;
                zOffset = bY - bNewZ;

                Loc = (bNewX * 10) + bNewZ;
                if (" ".equals(main.boardArray[Loc])) 
                {
                    VerifyChessMove("empty",bX - xOffSet,bY - zOffset,x+xOffSet*2,y,z+zOffset*2, true,"");
                }
                else
                {
                    if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine) 
                    {
                     VerifyChessMove(main.boardArray[Loc],bX - xOffSet,bY - zOffset,x+xOffSet*2,y,z+zOffset*2, true,"");
                    }
                }
            }   
}

/**
 * Tries the eight L-shaped jumps, each two squares one way and one the other. Off-board jumps are
 * dropped inside CheckKnightOneSqaure, so a knight in a corner yields at most two candidates.
 */
private void CheckKnight(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX-2,bY-1,x,y,z, sColour,cColour);
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX-2,bY +1,x,y,z, sColour,cColour);
        
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX-1,bY+2,x,y,z, sColour,cColour);
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX-1,bY-2,x,y,z, sColour,cColour);
        
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX+1,bY-2,x,y,z, sColour,cColour);
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX+1,bY+2,x,y,z, sColour,cColour);
        
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX+2,bY-1,x,y,z, sColour,cColour);
        CheckKnightOneSqaure(bIncludeMine,name,bX,bY,bX+2,bY+1,x,y,z, sColour,cColour);
        
}

/**
 * Diagonal toward higher ranks and lower files (rank +1, file -1 per step). n and xStart advance
 * together, and the loop ends once either coordinate leaves 1..8; one step lands at x-2, z+2. The
 * first occupant ends the ray, empty squares are offered except for pawns, and kings and pawns
 * stop after one step.
 */
private     void CheckNorthWest(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{

int xStart = (1 + bX);
int yStart = bY - 1;
for (int n = xStart; (n<=8 && yStart >=1 && xStart<=8 && yStart <= 8 && xStart >=1); n++) 
{
   int xx = (bX- xStart)*2;
   int zz = (bY- yStart)*2;
  
   int Loc = (n *10) + yStart;
   if (!" ".equals(main.boardArray[Loc]) || xStart < 1)
    {
        //ENEMY IN SQUARE
        if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)  
        {         
        VerifyChessMove(main.boardArray[Loc],xStart,yStart,x+xx,y,z+zz, true,"");
        }
        break;
    }
  else
  {
        
        //FREE SQUARE
        if (!(type.equals("PAWN")))
        {
            VerifyChessMove("empty",xStart,yStart,x+xx,y,z+zz, true,"");
        } 
        if (type.equals("KING") || type.equals("PAWN")) 
        {
        break;
        }
  }
  yStart = yStart - 1;
  xStart = 1 + xStart;
}

}

/**
 * Diagonal toward lower ranks and lower files, with the same stopping rules as CheckNorthWest; one
 * step lands at x+2, z+2.
 */
private     void CheckSouthWest(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{

int xStart = (bX - 1);
int yStart = bY - 1;
for (int n = xStart; (n>=1 && yStart >=1 && xStart<=8 && yStart <= 8 && xStart >=1); n--) 
{
   int xx = (bX- xStart)*2;
   int zz = (bY- yStart)*2;

   int Loc = (n *10) + yStart;
   if (!" ".equals(main.boardArray[Loc]) || xStart < 1)
    {
        //ENEMY IN SQUARE
        if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)  
        {         
        VerifyChessMove(main.boardArray[Loc],xStart,yStart,x+xx,y,z+zz, true,"");
        }
        break;
    }
  else
  {
        //FREE SQUARE
        if (!(type.equals("PAWN")))
        {
            VerifyChessMove("empty",xStart,yStart,x+xx,y,z+zz, true,"");
        } 
        if (type.equals("KING") || type.equals("PAWN")) 
        {
        break;
        }
  }
  yStart = yStart - 1;
  xStart = xStart - 1;
}

}

/**
 * Diagonal toward higher ranks and higher files, with the same stopping rules; one step lands at
 * x-2, z-2.
 */
private     void CheckNorthEast(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{

int xStart = (bX + 1);
int yStart = bY + 1;
for (int n = xStart; (n<=8 && yStart >=1 && xStart<=8 && yStart <= 8  && xStart >=1); n++) 
{

   int xx = (bX- xStart)*2;
   int zz = (bY- yStart)*2;

   
   
   int Loc = (n *10) + yStart;
   if (!" ".equals(main.boardArray[Loc]))
    {
        //ENEMY IN SQUARE
        if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)  
        {         
        VerifyChessMove(main.boardArray[Loc],xStart,yStart,x+xx,y,z+zz, true,"");
        }
        break;
    }
  else
  {
        //FREE SQUARE
        if (!(type.equals("PAWN")))
        {
            VerifyChessMove("empty",xStart,yStart,x+xx,y,z+zz, true,"");
        }
        if (type.equals("KING") || type.equals("PAWN")) 
        {
        break;
        }
  }
  yStart = yStart + 1;
  xStart = xStart + 1;
}

}

/**
 * Diagonal toward lower ranks and higher files, with the same stopping rules; one step lands at
 * x+2, z-2.
 */
private     void CheckSouthEast(Boolean bIncludeMine,String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{

int xStart = (bX - 1);
int yStart = bY + 1;
for (int n = xStart; (n>=1 && yStart >=1 && xStart<=8 && yStart <= 8 && xStart >=1); n--) 
{
   int xx = (bX- xStart)*2;
   int zz = (bY- yStart)*2;


   int Loc = (n *10) + yStart;
   if (!" ".equals(main.boardArray[Loc]) || xStart > 8)
    {
        //ENEMY IN SQUARE
        if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine)  
        {         
        VerifyChessMove(main.boardArray[Loc],xStart,yStart,x+xx,y,z+zz, true,"");
        }
        break;
    }
  else
  {
        //FREE SQUARE
        if (!(type.equals("PAWN")))
        {
            VerifyChessMove("empty",xStart,yStart,x+xx,y,z+zz, true,"");  
        } 
        if (type.equals("KING") || type.equals("PAWN")) 
        {
        break;
        }
  }
  yStart = yStart + 1;
  xStart = xStart - 1;
}

}

/**
 * Mirror of CheckWest toward higher ranks. Here x+((bX-n)*2) is below x, so going from rank 2 to
 * rank 4 gives x-4. Kings and pawns stop after one square.
 */
private     void CheckEast(Boolean bIncludeMine,String name, String type, int bX,int bY, float x, float y, float z, String sColour, char cColour)
{
 for (int n = bX + 1; n <= 8; n++) 
 {
          int Loc      = (n *10) + bY;
       if (!" ".equals(main.boardArray[Loc]))
        {
            if (main.boardArray[Loc].charAt(2) != cColour || bIncludeMine) 
            {
                 VerifyChessMove(main.boardArray[Loc],n,bY,x+((bX - n)*2),y,z, true,"");
            }
            break;
        }
       else
       {
        VerifyChessMove("empty",n,bY,x+((bX - n)*2),y,z, true,"");
       }
        if (type.equals("KING") || type.equals("PAWN")) 
        {
            break;
        }
      
 }
  
}

/**
 * Marks the squares one colour ("W", "B" or "Both") controls. It clears every destination tile's
 * UnderAttack flag, switches Main to attack-only mode so the walkers count pawn diagonals and skip
 * pawn pushes, runs CalculatePossibleMoves for each matching piece, then leaves attack-only mode.
 * IsSquareUnderAttack reads the tiles afterwards. Returns true when at least one piece matched,
 * because CalculatePossibleMoves always returns true.
 */
@Override
  public Boolean CalcAllAttacks(String AttackingColour)
  {
 
  main.bAttackOnly = true;

  for (int n = 0; n < main.destTilesNode.getQuantity();n++)
    {    
        Geometry destTile = (Geometry) main.destTilesNode.getChild(n);
        destTile.setUserData("UnderAttack",false);
    }
    Boolean bPossibleMove  = false;
  // Only direct children of pieceNode are visited, so a piece moved to suspendNode by SuspendPiece
  // is left out of the sweep.
  for (int pieceIndex = 0; pieceIndex < main.getPieceNode().getQuantity(); pieceIndex++) 
    {
    
    Geometry pieceGeom = (Geometry)main.getPieceNode().getChild(pieceIndex);
    
    String name = pieceGeom.getName();
    String type = (String)pieceGeom.getUserData("type"); 
    int bX = (int)pieceGeom.getUserData("bX");
    int bY = (int)pieceGeom.getUserData("bY");
    float x = (float)pieceGeom.getUserData("x"); 
    float y = (float)pieceGeom.getUserData("y");
    float z = (float)pieceGeom.getUserData("z");
    String sColour = (String)pieceGeom.getUserData("colour");
    char cColour = sColour.charAt(0);        
                    
      if(sColour.equals(AttackingColour)||AttackingColour.equals("Both"))
        {
          
            // bIncludeMine is false, so squares held by the attacker's own pieces are not counted
            // as attacked.
            bPossibleMove = CalculatePossibleMoves(false,name,type,bX,bY, x, y, z,sColour,cColour );
        }
    }
  main.bAttackOnly = false;
  return bPossibleMove;
}

/**
 * Only the two kings, identified by name, can castle. Legality comes from the game's legalMove
 * with chesspresso's castling constants, so castling rights and the squares between king and rook
 * are left to the game. Each allowed king target is offered together with the rook's name, which
 * TransmitMovePT2 later uses to send the matching rook move.
 */
private void CheckCastling(Boolean bIncludeMine,String name,int bX, int bY, float x, float y, float z, String sColour, char cColour)
{

switch(name)
    {
    case "XXWK":
        // White Castle Right
        if(main.game.legalMove(Move.WHITE_SHORT_CASTLE))
        {
          // Short castling lands on file 7 and long castling on file 3. Rank 1 is world x 7 and
          // rank 8 is x -7, the same two units per square used everywhere else.
          VerifyChessMove("empty", 1, 7, 7, 0, -5, true,"XXWKR");
        }
        
        // White Castle Left
        if(main.game.legalMove(Move.WHITE_LONG_CASTLE))
        {
          VerifyChessMove("empty", 1, 3, 7, 0, 3, true,"XXWQR");
        }
        
        
        break;
    case "XXBK":    
        // Black Castle Right
        if(main.game.legalMove(Move.BLACK_SHORT_CASTLE))
        {
            VerifyChessMove("empty", 8, 7, -7, 0, -5, true,"XXBKR");
        }
        
        
        // Black Castle Left
        if(main.game.legalMove(Move.BLACK_LONG_CASTLE))
        {
            VerifyChessMove("empty", 8, 3, -7, 0, 3, true,"XXBQR");
        }
        
        break;
    default:
        break;
    }
       
}



/**
 * Direction depends on colour: "W" pawns move up in rank through CheckNorthPawn, and every other
 * colour moves down through CheckSouthPawn.
 */
private void CheckPawn(Boolean bIncludeMine,String name,String type, int bX, int bY, float x, float y, float z, String sColour, char cColour)
{
if(sColour.equals("W"))
    {
    CheckNorthPawn(bIncludeMine,name,type,bX, bY,x,y,z, sColour,cColour);
    }       
else
    {
    CheckSouthPawn(bIncludeMine,name,type,bX, bY,x,y,z, sColour,cColour);
    }
     
}


/**
 * Reads the has-moved flag that CheckStatusChanges stores on StaticDataNode under the piece name;
 * a piece that was never flagged reads as false.
 */
private     Boolean HasMoved(String PieceName)
  {
    if(main.StaticDataNode.getUserData(PieceName) != null)
        {
        return (Boolean) main.StaticDataNode.getUserData(PieceName);
        }
    
    return false;
  }

  private boolean UnderAttack(int TargetbX,int TargetbY)
  {
    return false;

  }
  
  /**
   * Each call repeats a full CalcAllAttacks sweep for the attacking colour and then scans the
   * tiles for one at (bX, bY) whose UnderAttack flag is set. The tile flags are left as the sweep
   * set them.
   */
  public boolean IsSquareUnderAttack(String AttackingColour, int bX, int bY)
  {
    CalcAllAttacks(AttackingColour);
    int sbX = 0;
    int sbY = 0;
    
    for (int n = 0; n < main.destTilesNode.getQuantity();n++)
    {    
        Geometry sq = (Geometry) main.destTilesNode.getChild(n);
        // The Boolean cast relies on every tile carrying UnderAttack, which CalcAllAttacks sets to
        // false on all tiles before the sweep.
        if ((Boolean)sq.getUserData("UnderAttack"))
        { 
            sbX = (int)sq.getUserData("bX");
            sbY = (int)sq.getUserData("bY");
            if (sbX == bX && sbY == bY) 
            {
            return true;
            }
        }
    }
    return false;
  }
    
  /**
   * The kings are the four-character names XXWK and XXBK; any colour other than "W" picks black.
   */
  private String getMyKingName()
  {
  String KingName;
  
  if(main.sMyColour.equals("W"))
    {
    KingName = "XXWK";
    }
    else
    {
    KingName = "XXBK"; 
    }
  
   return KingName;
  }
  
    /**
     * Returns the strings "YES" or "NO" rather than a boolean, taking the king's square from its
     * node's bX/bY.
     */
    public String IsKingInCheck(String KingName,String sAttackingColour)
  {
  String   sKingIsInCheck = "NO";
  
  Geometry KingNode = (Geometry) main.getPieceNode().getChild(KingName);
  
  if(IsSquareUnderAttack(sAttackingColour,(int)KingNode.getUserData("bX"),(int)KingNode.getUserData("bY")) )
    {
        sKingIsInCheck = "YES";
    }

  return sKingIsInCheck;
  }
  
/**
 * Records on StaticDataNode that a king or one of the four corner rooks has moved, for HasMoved.
 * Flags are only ever set to true here, and all other pieces are ignored.
 */
private void CheckStatusChanges(String PieceName)
  {
switch(PieceName)
  {
  case "XXWK":
  case "XXBK":
  case "XXWKR":
  case "XXWQR":
  case "XXBKR":
  case "XXBQR":
    main.StaticDataNode.setUserData(PieceName,true);
    break;
  default:
  break;
  }
  

  }
  
// **************************************************************************************
//
// ** SUPPORT FUNCTIONS **
//
// **************************************************************************************
//
  
  
    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        super.initialize(stateManager, app);
    }

    /**
     * Nothing runs per frame; all work in this state is driven by the LogicInterface calls.
     */
    @Override
    public void update(float tpf) {
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }
    
    /**
     * Handles a click on a piece. Clicking one's own colour starts a new selection: old
     * destinations are reset, the origin is set, the piece gets its own halo and its moves are
     * computed. Clicking any other piece while a selection exists treats that piece as a capture
     * target, but only if a live destination tile lies on its square.
     */
    @Override
    public void ProcessPieceSelected(String sSelectedName, Geometry gSelectedItem)
    {
                  float x1,y1,z1;
           String pieceColour,pieceType;
           int bX,bY;

                 x1 = (float) gSelectedItem.getUserData("x");
                 y1 = (float) gSelectedItem.getUserData("y");
                 z1 = (float) gSelectedItem.getUserData("z");                               
                 pieceColour = (String) gSelectedItem.getUserData("colour");
                 pieceType   = (String) gSelectedItem.getUserData("type"); 
                 bX            = (int) gSelectedItem.getUserData("bX");
                 bY            = (int) gSelectedItem.getUserData("bY");  

   if(pieceColour.equals(main.sMyColour))
       {   
           main.ResetDestNodes(false); 
           iMyPiecebX=bX;
           iMyPiecebY=bY;
           // The origin-square clause in VerifyChessMove makes this call always raise the
           // selection halo.
           VerifyChessMove("HALO",bX,bY,x1,y1,z1,true,"");
           CalculatePossibleMoves(false,sSelectedName,pieceType,bX,bY,x1,y1,z1,pieceColour,pieceColour.charAt(0));
           main.sLastSelectedName = sSelectedName;
           main.selectedbX = bX;
           main.selectedbY = bY;
       }
       else
       {
           // Has a clear source been selected previously?
           if (!"".equals(main.sLastSelectedName))   //Yes
           {
               Geometry fromsp = (Geometry)main.getPieceNode().getChild(main.sLastSelectedName);
               int frombX = (int) fromsp.getUserData("bX"); 
               int frombY = (int) fromsp.getUserData("bY");
               float fromx = (float) fromsp.getUserData("x");
               float fromy = (float) fromsp.getUserData("y");
               float fromz = (float) fromsp.getUserData("z");

                   Geometry sp = (Geometry)main.getPieceNode().getChild(sSelectedName);
               String GameID   = (String)sp.getUserData("GameID");
               int destbX      = (int) sp.getUserData("bX");
               int destbY      = (int) sp.getUserData("bY");
               float destx     = (float) sp.getUserData("x");
               float desty     = (float) sp.getUserData("y");
               float destz     = (float) sp.getUserData("z");
               int destNodebX = -1;
               int destNodebY = -1;
               String ID = "";
    
                 // Looks for the tile on the clicked piece's square. Tiles with an empty ID are
                 // not live destinations, so a click on an enemy the selected piece cannot reach
                 // does nothing.
                 for (int n = 0; n < main.destTilesNode.getQuantity();n++)
                {    
                    destNodebX = (int) main.destTilesNode.getChild(n).getUserData("bX");
                    destNodebY = (int) main.destTilesNode.getChild(n).getUserData("bY");
                    ID = (String) main.destTilesNode.getChild(n).getUserData("ID");
                    String CastlingPiece = (String) main.destTilesNode.getChild(n).getUserData("CastlingPiece");
                    if (destNodebX == destbX && destNodebY == destbY) 
                    {
                        if (!"".equals(ID)) 
                        {
                            // Both outcomes end the search at the first live matching tile, and
                            // the clicked piece's name is passed on as the captured piece.
                            if(this.TransmitMovePT1(main.sLastSelectedName,frombX,frombY,fromx,fromy,fromz,destbX,destbY,destx,desty,destz,sSelectedName,"MOVE",CastlingPiece))
                            {
                                break;
                            }
                            break;
                        }
                    }
                }

           }
       }  


    }
    
    /**
     * Handles a click on a destination tile, moving the piece named in main.sLastSelectedName.
     * Only destination tiles whose ID is "empty" or starts with "EP" (or any object with an empty
     * ID) go on to TransmitMovePT1. For an "EP" tile the name after the prefix is the pawn taken
     * en passant.
     */
    @Override
    public void ProcessDestinationSelected(Geometry destObject)
    {
    Geometry sourceObject =  (Geometry)main.getPieceNode().getChild(main.sLastSelectedName);

    int sourcebX    = (int) sourceObject.getUserData("bX");
    int sourcebY    = (int) sourceObject.getUserData("bY");
    float sourceX   = (float) sourceObject.getUserData("x");
    float sourceY   = (float) sourceObject.getUserData("y");
    float sourceZ   = (float) sourceObject.getUserData("z");
    
    int destbX       =(int)    destObject.getUserData("bX");
    int destbY       =(int)    destObject.getUserData("bY");
    float destX      =(float)  destObject.getUserData("x");
    float destY      =(float)  destObject.getUserData("y");
    float destZ      =(float)  destObject.getUserData("z");
    String pieceType =(String) destObject.getUserData("type"); 
    String ID        =(String) destObject.getUserData("ID");
    String sCaptured = "";
    
    if((pieceType.equals("destination") && ID.equals("empty")) || (pieceType.equals("destination") && ID.startsWith("EP")) || ID.equals("")) 
    {
    String CastlingPiece = (String)destObject.getUserData("castlingpiece");
    
    if (ID.startsWith("EP")) 
    {
    sCaptured = ID.substring(2);  
    }
    this.TransmitMovePT1(main.sLastSelectedName,sourcebX,sourcebY,sourceX,sourceY, sourceZ,destbX,destbY,destX,destY,destZ,sCaptured,"MOVE",CastlingPiece);
    }
   
    }
    
    /**
     * Second half of a move, run after confirmation or from ProcessAIMoveFromServer. It reads back
     * the move left in Main's tmp fields, checks it against the game and, if legal, plays it
     * locally and sends it. The board array and scene are not updated here; PerformMove does that.
     * Returns null in every case.
     */
    @Override
    public Boolean TransmitMovePT2()
    {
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

  // Square indexes are built as file then rank, 0-based; rank 7 file 4 gives coorToSqi(3, 6).
  int fromSqi = Chess.coorToSqi(frombY-1,frombX-1);
  int toSqi = Chess.coorToSqi(destbY-1,destbX-1);
short move =  game.findMove(fromSqi,toSqi );           
Move lastMove = game.position.getLastMove();
Short lastShortMove = game.position.getLastShortMove();
   
        // A rejected move only raises an alert that lists both squares as file,rank numbers, for
        // example "Move: 5,2  To  5,4".
        if (!game.legalMove(move)) 
        {  
            char getStone = game.getStone(frombY, frombX);
            String mess = "Move: "+frombY+","+frombX+"  To  "+destbY+","+destbX;
            main.ShowAlert("Illegal Move",mess,"","Dismiss","**",10f);
        }
        else
        {
            // The local game advances before anything is sent, so the FEN in both the rook and the
            // king messages is the position after the move.
            game.doMove(move);  
            int pn = game.position.getToPlay();            
            String sGamePosition = game.position.getFEN();     
            
           // A castling move also sends the rook's move
           if(!"".equals(CastlingPiece) && CastlingPiece != null)
           {
               // The rook's AUX message is sent before the king's MOVE. Its fixed squares take the
               // queen-side rook from file 1 to 4 and the king-side rook from file 8 to 6 on the
               // king's home rank, at world z 1 and -3 respectively.
               switch(CastlingPiece)
                {
                case "XXWQR":
                    SendAUX("XXWQR",1,1,-1,-1,-1,1,4,7,0,1,"","AUX");
           
                    break;
                case "XXWKR":  
                    SendAUX("XXWKR",1,8,-1,-1,-1,1,6,7,0,-3,"","AUX");
                    break;
                case "XXBQR":
                    SendAUX("XXBQR",8,1,-1,-1,-1,8,4,-7,0,1,"","AUX");
                    break;
                case "XXBKR":   
                    SendAUX("XXBKR",8,8,-1,-1,-1,8,6,-7,0,-3,"","AUX");
                    break;
                default:
                    break;
                }
           }
                   
           MoveMessage movemsg = new MoveMessage(main.sMyGameID,
                                    main.sMyName,
                                    sName,
                                    String.valueOf(frombX),
                                    String.valueOf(frombY),
                                    String.valueOf(fromx),
                                    String.valueOf(fromy),
                                    String.valueOf(fromz),
                                    String.valueOf(destbX),
                                    String.valueOf(destbY),
                                    sCapturePiece,
                                    String.valueOf(destx),
                                    String.valueOf(desty),
                                    String.valueOf(destz),
                                    CommandType,
                                    sGamePosition,
                                    "",
                                    "");
    
         movemsg.setReliable(true);
         main.getComms().sendMessageViaServer(movemsg);
         
                main.highlightLastMove(fromx, fromz,destx, destz);
            }


       
        return null;
    }
    
    private void log(String logText)
        {
        }
    
    /**
     * col is the side whose king is tested, the opponent of the piece just moved; PerformMove
     * passes "B" after a white move. Mate is tested first. Then an ongoing game (half-move clock
     * under 100 and no stalemate) only announces check. Everything else is a draw: stalemate or
     * the fifty-move rule, where 100 half-moves means 50 moves by each side.
     */
    @Override
  public void CheckIfGameOver(String col) {
  Position pos = main.game.position;
  
  if (pos.isMate()) 
    { 
  // A mated black side means White won, and a mated white side means Black won.
  if(col.equals("B"))
    {
        
        main.GameOverMessage = "Checkmate.  White Wins";
        
    }
        else
    {
        
        main.GameOverMessage = "Checkmate.  Black Wins";
       
    }
  main.GameOver = true;

  // The first two name slots take Player1 then Player2 when white was mated, and the reverse order
  // when black was mated.
  main.getComms().SendEndGameMessage(main .sMyGameID,
                                       col.equals("W") ? main.Player1 : main.Player2,
                                       col.equals("W") ? main.Player2 : main.Player1,
                                        "CheckMate",
                                       main.GameOverMessage);
        
         

  // Kindroid announces the winner; col is the side that was mated.
    String winner = main.kindroidSideOf(col.equals("B") ? "W" : "B");
  main.announceKindroidGameOver(winner);
  }
  else if (game.position.getHalfMoveClock() < 100 && !game.position.isStaleMate()) 
    {
    if (game.position.isCheck()) 
        {
        String sMess;
        
        // In chesspresso the side to play is 0 for white.
        if(game.position.getToPlay()==0)
        {
            sMess = "White is in Check"; 
        }
        else
        {
            sMess = "Black is in Check";
        }
        main.GUIMessage(sMess);

        // Kindroid calls check — only for human-vs-AI.
        if (!main.bKindroidExhibition && main.bKindroidOn) {
            // col is the side now in check. When it matches the local colour the human is in check
            // and gets the AI's check line; otherwise the AI's own king is the one attacked.
            boolean humanInCheck = col.equals(main.sMyColour);
            main.kindroidSpeakIfFree(humanInCheck
                    ? KindroidClient.chessCheckFallback()
                    : "Check. You have my king under attack.",
                humanInCheck ? "chess-ai-check" : "chess-human-check");
        }
        } 
    } 
  else 
    {

    main.GUIMessage("Stalemate");
    // The draw reason is worked out again here because both stalemate and a half-move clock of 100
    // or more lead into this branch.
    main.GameOverMessage = game.position.isStaleMate()
            ? "Stalemate. It's a draw."
            : "Draw by the fifty-move rule.";
    main.GameOver = true;

    main.getComms().SendEndGameMessage(main .sMyGameID,
                                       "",
                                       "",
                                       "StaleMate",
                                       main.GameOverMessage);

    // Drawn games still get a Kindroid line.
    main.announceKindroidGameOver("draw");
    }
  }


@Override
public void ConfirmTrialMoves()
{
}


/**
 * Cancels a previewed move by sliding the piece back to the saved source x/z and reattaching the
 * piece recorded by the last trial. When that trial found an empty square the name is " ", and
 * UnSuspendPiece ignores any name it cannot find under suspendNode.
 */
@Override
public void RevertPhysicalPiece(String tmpSourceName,float tmpsourceX,float tmpsourceY,float tmpsourceZ,String tmpPieceTaken)
{
Geometry fr = (Geometry)main.pieceNode.getChild(tmpSourceName);

  float oldx = fr.getLocalTranslation().x;
  float oldy = fr.getLocalTranslation().y;
  float oldz = fr.getLocalTranslation().z;
  main.startPieceMove(oldx, 0,oldz,tmpsourceX,0,tmpsourceZ,fr,0);

  if(!main.sLastCapturePiece.equals("")) 
     { 
     this.UnSuspendPiece(main.sLastCapturePiece);  
     }
    
}


/**
 * Returns a piece from suspendNode to pieceNode so it is drawn and included in scans again; a name
 * not found under suspendNode is ignored.
 */
@Override
public void UnSuspendPiece(String sSelectedName)
{

Geometry sp = (Geometry)main.suspendNode.getChild(sSelectedName);

if(sp!=null)
    {
        main.pieceNode.attachChild(sp);  
    }
}

/**
 * Applies a local or remote move to every copy of the board. The game position is replaced from
 * the FEN, the source node is moved and its user data rewritten, the captured piece is handed to
 * Main's capture routine, boardArray is updated, and a pawn reaching the last rank is rebuilt as a
 * queen. The game-over check runs only for "MOVE" commands. Synchronized, so two PerformMove calls
 * on this object cannot overlap.
 */
@Override
   public synchronized Boolean PerformMove(String sourceName,String destName,int sourcebX,int sourcebY,float sourceX,float sourceY, float sourceZ,int destbX,int destbY,float destX,float destY, float destZ,String CommandType,String sGamePosition)
{
    // Rebuild the position from the FEN sent with the move
    Position position = new Position(sGamePosition);
    this.game.position = position;
    
       Geometry sourceObject =  (Geometry)main.getPieceNode().getChild(sourceName);
       String type = (String) sourceObject.getUserData("type");
       String col = (String) sourceObject.getUserData("colour");
       float oldx,oldy,oldz;
       
          // Pieces always stand at y 0 after a move, whatever y was passed in.
          destY=0;
       
         oldx = sourceObject.getLocalTranslation().x;
         oldy = sourceObject.getLocalTranslation().y;
         oldz = sourceObject.getLocalTranslation().z;

                  
         // The piece snaps into place when it already stands at the target, for example because a
         // preview slide reached it, or when an AI move is in progress; otherwise it animates.
         if((oldx == destX && oldz == destZ) || bAIMoveInProgress) 
             {
                sourceObject.setLocalTranslation(destX, destY, destZ);
             }
             else
             {    
             main.startPieceMove(oldx, oldy,oldz,destX,0,destZ,sourceObject,0);
           }
            
         sourceObject.setUserData("bX", destbX);
         sourceObject.setUserData("bY", destbY);
         sourceObject.setUserData("x", destX);
         sourceObject.setUserData("y", destY);
         sourceObject.setUserData("z", destZ);  
           // Detect if King or Rook has moved.
         CheckStatusChanges(sourceName);
         
         String capturedLabelForChat = "piece";
         // Capture traditional name BEFORE the captured node is disposed.
         if (!destName.isEmpty() && !destName.equals(" ") && !destName.equals("empty")) {
             // The traditional name is used when there is one; an empty result falls back to the
             // node's type or the type decoded from the name.
             String trad = chessTraditionalName(destName);
             capturedLabelForChat = trad.isEmpty() ? chessCapturedLabel(destName) : trad;
         } 
         if (!destName.isEmpty()) {
             // The target is first returned to pieceNode in case a trial move had moved it to
             // suspendNode.
             UnSuspendPiece(destName);
             // With animations on, the capture waits until the moving piece has reached its destination.
             main.CapturePiece(destName, () -> {
                 if (main.bIsAnimationsOn) {
                     Node parent = sourceObject.getParent();
                     Vector3f dest = new Vector3f(destX, 0, destZ);
                     if (parent == main.pieceNode && !(sourceObject.getLocalTranslation().distanceSquared(dest) < 0.01f)) return false;
                 }
                 return true;
             });
         }
            
        // The name moves from the source key to the destination key, and the source is blanked
        // with " ". Whatever name stood on the destination is overwritten, which is how a capture
        // leaves the array.
        int Loc = (sourcebX * 10) + sourcebY;
        int newLoc = (destbX * 10) + destbY;  
        String sThis = main.boardArray[Loc];
        main.boardArray[newLoc]=sThis;
        main.boardArray[Loc] = " ";
        
        
        // Promotion always produces a queen. The pawn node is detached and recreated under the
        // same name with type "QUEEN", and Main's move flags are cleared because the moving node
        // has been replaced.
        if (("PAWN".equals(type) && destbX == 8) && "W".equals(col)) 
        {
            main.getPieceNode().detachChildNamed(sourceName);
            main.CreatePiece(sourceName, destX, destY, destZ, -20, 0, destbX, destbY, col,"QUEEN", false, 20, 20, 5, 5, 0);
            main.bMoveInProgress = false;
            main.bPieceTravelling = false;
        }
        if ("PAWN".equals(type) && destbX == 1 && "B".equals(col))    
        {
            main.getPieceNode().detachChildNamed(sourceName); 
            main.CreatePiece(sourceName, destX, destY, destZ, -20, 0, destbX, destbY, col,"QUEEN", false, 20, 20, 5, 5, 0);
            main.bMoveInProgress = false;
            main.bPieceTravelling = false;
        }

        // Only "MOVE" commands run the game-over check, so a castling rook's "AUX" message does
        // not trigger a second announcement.
        if(CommandType.equals("MOVE"))
        {
            if(col.equals("W"))
            {
                this.CheckIfGameOver("B");
            }
            else
            {
                this.CheckIfGameOver("W");
            }

        }
   // Selection and highlights are cleared for every applied move, including the opponent's.
   main.sLastSelectedName = "";
   main.ResetDestNodes(false);
   
   main.highlightLastMove(sourceX, sourceZ,destX, destZ);
   main.CalculateScores();

   // Kindroid reacts to the local player's captures, outside exhibition games.
   if (col.equals(main.sMyColour) && !main.bKindroidExhibition
           && CommandType.equals("MOVE") && main.bKindroidOn
           && System.currentTimeMillis() > main.kindroidReadyMs) {
       // A capture is any destName other than "", " " or "empty". Together with the condition
       // above, the reaction fires only for the local player's own moves once the companion's
       // ready time has passed.
       boolean isCapture = destName != null && !destName.isEmpty()
               && !destName.equals(" ") && !destName.equals("empty");
       if (isCapture) {
           main.kindroidSpeakIfFree(KindroidClient.chessHumanCaptureFallback(capturedLabelForChat),
                      "chess-human-capture", "fixed local fallback/template | captured " + capturedLabelForChat);
       }
   }
    

    return true; 
}

// ****************************************************** AI Specific Methods *******************************************************************
 @Override
 public int RankMoveArray(String[] AIMoveArray,int iNumberOfMoves)
    {
    // Each entry is a colon-separated record of at least 11 fields, and field 10 is an integer
    // rank. Every entry is rewritten in place with field 9 emptied and any fields after 10
    // dropped, and the highest rank is returned. The running maximum starts at 0, so ranks 12, 40,
    // 7 give 40 while all-negative ranks give 0.
    String[]   thisMoveArray                                          = new String[999];
    int        TopRank                                                = 0;

      for(int n=0;n<iNumberOfMoves;n++)
          {
                    thisMoveArray  = AIMoveArray[n].split(":");

                String sCapture = "";
                
                String sAIMove =  thisMoveArray[0]   +
                                  ":"+
                                  thisMoveArray[1]   +
                                  ":"+
                                  thisMoveArray[2]   +
                                  ":"+
                                  thisMoveArray[3]   +
                                  ":"+
                                  thisMoveArray[4]   +
                                  ":"+
                                  thisMoveArray[5]   +
                                  ":"+
                                  thisMoveArray[6]   +
                                  ":"+
                                  thisMoveArray[7]   +
                                  ":"+
                                  thisMoveArray[8]   +
                                  ":"+
                                  sCapture           +
                                  ":"+
                                  thisMoveArray[10];
                
                AIMoveArray[n] = sAIMove;
                
                if(Integer.parseInt(thisMoveArray[10]) > TopRank)
                    {
                        TopRank = Integer.parseInt(thisMoveArray[10]);
                    }
          }
    return TopRank;  
}

/**
 * Adds Amount to the rank in field 10 and writes it back into the same array, which is also
 * returned; "35" with Amount -10 becomes "25". A non-numeric rank throws NumberFormatException.
 */
private String[] ChangeRank(String[] thisMoveArray,int Amount)
{
    int iRank = Integer.parseInt(thisMoveArray[10]);
    iRank = (iRank+Amount);
    
    thisMoveArray[10] = String.valueOf(iRank);
    
    return thisMoveArray;
}

/**
 * Formats a 1-based 9x9 grid whose occupied cells hold name:type:colour:bX:bY records. It reads
 * game[j][i], so the outer loop runs over the second index, and each cell becomes a 17-character
 * block showing j, i, type and colour.
 */
private void displayGameArray(String[][] game)
{
    String sPieceType = "";
    String row = "";

    for (int i = 1; i <= 8; i++) 
    {
 
        row = "";

            for (int j = 1; j <= 8; j++) 
            {
                if (!game[j][i].equals("")) 
                {
                    String[] aPiece = game[j][i].split(":");
                    sPieceType = String.format("|%15.15s|",String.valueOf(j)+String.valueOf(i)+"  "+aPiece[1]+" "+aPiece[2] );

                    row = row + sPieceType;
                } 
                else 
                {
                    sPieceType = String.format("|%15.15s|", "");
                    row = row + sPieceType;
                }

            }    
    }



}

@Override
public void MakeBestMove(String sLastFrombX,String sLastFrombY,String sLastTobX,String sLastTobY,String sExtra)
{
}

/**
 * Computes the AI reply on a new thread from a snapshot of the FEN, game ID and turn epoch; the
 * engine works on its own ChessGame built from that FEN, not on the live one. The reply is
 * "-32768" (Short.MIN_VALUE) when the engine returns that value or throws. Otherwise it is the
 * source and target squares in chesspresso's algebraic form, for example "e7e5".
 */
@Override
public void RequestAIMoveFromServer()
{
    String sGamePosition = game.position.getFEN();
    String gameId = main.sMyGameID;
    int epoch = main.getAiTurnEpoch();

    // The engine runs on its own thread; the result is dropped if the game or turn changed meanwhile.
    new Thread(() -> {
        String sMove = "-32768";
        try {
            ChessGame aiGame = new ChessGame(sGamePosition);
            short mv = new AlphaBetaAI().getMove(aiGame.position);
            if (mv != Short.MIN_VALUE) {
                sMove = Chess.sqiToStr(Move.getFromSqi(mv)) + Chess.sqiToStr(Move.getToSqi(mv));
            }
            System.out.println("[AIMOVE-LOCAL] short=" + mv + "   algebraic='" + sMove + "'   fen=" + sGamePosition);
        } catch (Exception e) {
            System.out.println("[AIMOVE-LOCAL] engine failed: " + e);
            e.printStackTrace();
        }
        // The reply is dropped unless the turn epoch and game ID still match and a session is
        // active, so a reply meant for an abandoned game or an earlier turn is never applied.
        // Otherwise it is handed to Main together with a control-queue entry.
        if (epoch == main.getAiTurnEpoch() && main.isGameSessionActive() && gameId != null
                && gameId.equals(main.sMyGameID)) {
            main.pushServerAIMoveMessage(new ServerAIMoveMessage(sMove));
            main.AddToControlMessageQueue("@@@AIMoveMessage", 0.0F);
        }
    }, "chess-ai-local").start();
}

/**
 * Applies the AI's move text. "-32768" means resignation. Any other text fills Main's pending-move
 * fields the way TransmitMovePT1 would and finishes through doMove, which calls TransmitMovePT2
 * either at once or after the chat companion has reacted. bAIMoveInProgress stays true until
 * doMove runs or the resign branch ends.
 */
@Override
public void ProcessAIMoveFromServer(String move)
{
    if (!main.isGameSessionActive())
    {
        bAIMoveInProgress = false;
        return;
    }
    bAIMoveInProgress = true;
    main.bGlobalModal = false;

    // Move text is algebraic, e.g. "e2e4": file letter then rank digit
    int r1 = move.charAt(1) - '1';
    int c1 = move.charAt(0) - 'a';
    int r2 = move.charAt(3) - '1';
    int c2 = move.charAt(2) - 'a';

    Position pos = main.game.position;
    Boolean bTerminal  = pos.isTerminal();
    Boolean bStaleMate = pos.isStaleMate();
    Boolean bMate      = pos.isMate();
    Boolean bCanMove   = pos.canMove();

    String sPiece = "";
    String sCaptured = "";
    float destx = 0;
    float desty = 0;
    float destz = 0;
    float fromx = 0;
    float fromy = 0;
    float fromz = 0;
    // The confirm setting is saved here and restored below, so this path leaves it as it found it.
    Boolean bSave = main.bConfirmMove;

    // The AI resigns when the engine found no move. The game ends with the local player named
    // second in the end message, the human is announced as winner, and the move flag is cleared.
    if ("-32768".equals(move))
    {
        String aiName = main.bKindroidOn ? main.kindroidDisplayName() : "Derek The AI";
        main.GameOverMessage = aiName + " Resigned";
        main.GameOver = true;
        main.getComms().SendEndGameMessage(main.sMyGameID,
                                           aiName,
                                           main.sMyName,
                                           "Resigned",
                                           main.GameOverMessage);
        main.announceKindroidGameOver("human");
        bAIMoveInProgress = false;
    }
    else
    {
        String sFinalMoveFrombX = String.valueOf(r1 + 1);
        String sFinalMoveFrombY = String.valueOf(c1 + 1);
        String sFinalMoveDestbX = String.valueOf(r2 + 1);
        String sFinalMoveDestbY = String.valueOf(c2 + 1);

        // Board key built from the 1-based rank and file, so "e2" gives 25; the name stored there
        // is the moving piece.
        int Loc = ((r1 + 1) * 10) + c1 + 1;
        sPiece = main.boardArray[Loc];
        Geometry sp = (Geometry)main.pieceNode.getChild(sPiece);
        fromx = (float) sp.getUserData("x");
        fromy = (float) sp.getUserData("y");
        fromz = (float) sp.getUserData("z");

        int Loc2 = ((r2 + 1) * 10) + c2 + 1;
        String sDestPiece = main.boardArray[Loc2];
        main.bConfirmMove = false;
        main.sLastSelectedName = sPiece;

        // An empty target has no piece node, so the destination tile named by rank digit then file
        // digit (for example "45") supplies the world position.
        Geometry destObject = (Geometry)main.pieceNode.getChild(sDestPiece);
        if (destObject == null)
        {
            destObject = (Geometry)main.destTilesNode.getChild(sFinalMoveDestbX + sFinalMoveDestbY);
        }
        destx = (float) destObject.getUserData("x");
        desty = (float) destObject.getUserData("y");
        destz = (float) destObject.getUserData("z");

        Loc = ((r2 + 1) * 10) + c2 + 1;
        sCaptured = main.boardArray[Loc];
        // En passant: the captured pawn stands beside the moving pawn, not on the destination
        if (c1 != c2 && sCaptured.equals(" ") && chessTypeFromPieceName(sPiece).equals("pawn"))
        {
            // For an en passant capture the victim stands on the mover's rank and the target's
            // file: white e5 to d6 takes the piece at rank 5 file 4, key 54.
            sCaptured = main.boardArray[((r1 + 1) * 10) + c2 + 1];
        }

        // These are the same tmp fields TransmitMovePT1 fills, so TransmitMovePT2 finishes the AI
        // move exactly as it would a confirmed human move.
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
        main.bConfirmMove = bSave;

        // A king moving two files is castling; pick the rook that goes with it
        if (main.sLastSelectedName.equals("XXBK"))
        {
            // The king's file change picks the rook: 5 to 7 gives -2 and the king-side rook, and 5
            // to 3 gives +2 and the queen-side rook. The white king is checked only in exhibition
            // games.
            if (main.tmpsourcebY - main.tmpdestbY < -1)
            {
                main.CastlingPiece = "XXBKR";
            }
            else if (main.tmpsourcebY - main.tmpdestbY > 1)
            {
                main.CastlingPiece = "XXBQR";
            }
        }
        else if (main.bKindroidExhibition && main.sLastSelectedName.equals("XXWK"))
        {
            if (main.tmpsourcebY - main.tmpdestbY < -1)
            {
                main.CastlingPiece = "XXWKR";
            }
            else if (main.tmpsourcebY - main.tmpdestbY > 1)
            {
                main.CastlingPiece = "XXWQR";
            }
        }

        // A capture is any real piece name; " " is what boardArray holds for an empty square.
        boolean isAICapture = sCaptured != null && !sCaptured.equals("") && !sCaptured.equals(" ");
        boolean isAICastle = !main.CastlingPiece.isEmpty();
        // A promotion is a pawn (a name ending in P) reaching rank 8 as white or rank 1 as black,
        // with the colour taken from the letter at index 2 of the name.
        boolean isAIPromotion = chessTypeFromPieceName(sPiece).equals("pawn")
                && ((sPiece.charAt(2) == 'W' && r2 + 1 == 8) || (sPiece.charAt(2) == 'B' && r2 + 1 == 1));
        // In exhibition games a white mover is voiced as the "human" side and every other move as
        // "ai"; the speaker and the announcing client are chosen from that label.
        String exhibitionPlayer = main.bKindroidExhibition && sPiece != null && sPiece.length() > 2
                && sPiece.charAt(2) == 'W' ? "human" : "ai";
        Globals.KindroidEntry exhibitionSpeaker = main.kindroidSpeakerForMove(exhibitionPlayer);

        // Deferred completion of the move. It clears bAIMoveInProgress first and does nothing more
        // if the session ended while the chat was pending.
        Runnable doMove = () -> {
            bAIMoveInProgress = false;
            if (!main.isGameSessionActive()) {
                return;
            }
            TransmitMovePT2();
        };

        int srcX = r1 + 1;
        int srcY = c1 + 1;
        int dstX = r2 + 1;
        int dstY = c2 + 1;
        // Rank 2 file 5 to rank 4 file 5 gives "E2 to E4".
        String moveSq = chessSquare(srcX, srcY) + " to " + chessSquare(dstX, dstY);
        boolean exhibitionNotable = isAICapture || isAICastle || isAIPromotion;

        // Play the move on a copy to see whether it leads to check, mate or a draw
        boolean specialPosition = false;
        try {
            // A throwaway ChessGame built from the current FEN keeps the live position untouched,
            // and any failure leaves specialPosition false. The squares are given as (file, rank),
            // matching coorToSqi elsewhere.
            ChessGame prediction = new ChessGame(main.game.position.getFEN());
            short legal = prediction.findMove(Chess.coorToSqi(c1, r1), Chess.coorToSqi(c2, r2));
            if (legal != 0) {
                prediction.position.doMove(legal);
                specialPosition = prediction.position.isCheck() || prediction.position.isMate()
                        || prediction.position.isStaleMate() || prediction.position.getHalfMoveClock() >= 100;
            }
        } catch (Exception e) {
        }

        // Outside exhibitions, a move that gives check or mate or reaches a draw is applied at
        // once, and CheckIfGameOver makes the announcement.
        if (specialPosition && !main.bKindroidExhibition)
        {
            doMove.run();
        }
        else if (main.bKindroidExhibition && !main.kindroidExhibitionMayTalk(exhibitionNotable))
        {
            doMove.run();
        }
        else if (main.bKindroidOn && System.currentTimeMillis() > main.kindroidReadyMs)
        {
            // The move is held until Kindroid has finished talking about it
            main.kindroidHoldMove(doMove);
            // If a line is already playing, the held move is released at once instead of queuing
            // another reaction.
            if (main.kindroidIsSpeaking())
            {
                main.kindroidReleaseMove();
            }
            else if (isAICapture && main.kindroidClaim())
            {
                // capturedLabel prefers the traditional name for the prompt, while capturedType
                // stays the plain type word used in the fallback's tag.
                String capturedTraditional = chessTraditionalName(sCaptured);
                String capturedLabel = capturedTraditional.isEmpty() ? chessCapturedLabel(sCaptured) : capturedTraditional;
                String capturedType = chessCapturedLabel(sCaptured);
                int capturedValue = chessPieceValue(sCaptured);
                int capturingValue = chessPieceValue(sPiece);
                // delta is the captured value minus the capturing value. A knight (320) taking a
                // rook (500) gives +180 and counts as coming out ahead; a queen (900) taking a
                // rook gives -400 and counts as a sacrifice; rook takes rook gives 0, a trade.
                // Because a sacrifice already needs a captured value of 500 or more, the client is
                // asked for a reply exactly when a rook or queen is taken.
                int delta = capturedValue - capturingValue;
                String opponentOwner = main.bKindroidExhibition ? "your opponent's" : "the human player's";
                String opponentPlayer = main.bKindroidExhibition ? "your opponent" : "the human player";
                boolean isSacrifice = delta <= -150 && capturingValue >= 500 && capturedValue >= 500;
                boolean callKindroid = capturedValue >= 500 || isSacrifice;

                if (callKindroid)
                {
                    String kindSit;
                    if (capturedValue >= 900)
                    {
                        kindSit = pickSituation("You captured " + opponentOwner
                                + " queen. React triumphantly \u2014 this is a major blow to their position. Piece name only, no squares or coordinates.",
                                "I took your queen!");
                    }
                    else if (isSacrifice)
                    {
                        String aiLabel = chessTypeFromPieceName(sPiece);
                        kindSit = pickSituation("You sacrificed your " + aiLabel + " to capture " + opponentOwner
                                + " " + capturedLabel
                                + ". You gave up material deliberately. Sound confident and hint at your plan without spelling it out. Piece names only, no squares or coordinates.",
                                "I gave up my " + aiLabel + " for your " + capturedLabel + " \u2014 trust me.");
                    }
                    else if (Math.abs(delta) < 150)
                    {
                        kindSit = pickSituation("You traded " + capturedLabel + "s with " + opponentPlayer
                                + " \u2014 equal material. Comment briefly; neither side is ahead. Piece name only, no squares or coordinates.",
                                "We traded " + capturedLabel + "s \u2014 fair enough.");
                    }
                    else
                    {
                        kindSit = pickSituation("You captured " + opponentOwner + " " + capturedLabel
                                + " and came out ahead on material. Sound pleased and in control. Piece name only, no squares or coordinates.",
                                "I took your " + capturedLabel + ", thank you very much.");
                    }

                    // The request runs off the calling thread. A null result shows the fixed
                    // fallback line, and an exception releases the held move so that play
                    // continues without a line.
                    new Thread(() -> {
                        try {
                            KindroidClient.AnnounceResult res = main.kindroidClientForMove(exhibitionPlayer)
                                    .announce(main.sMyGameID, "Chess", "ai", "", kindSit, false, null, capturedLabel);
                            if (res != null) {
                                main.showKindroidChatAs(exhibitionSpeaker, trimReply(res.reply), true,
                                        "chess-ai-capture", res.source + " | captured " + capturedLabel);
                            } else {
                                main.showKindroidChatAs(exhibitionSpeaker,
                                        KindroidClient.chessCaptureFallback(capturedLabel), true,
                                        "chess-ai-capture-" + capturedType, "fixed local fallback/template");
                            }
                        } catch (Exception ex) {
                            System.out.println("[Kindroid] AI announce failed: " + ex.getMessage());
                            main.kindroidReleaseMove();
                        }
                    }).start();
                }
                else
                {
                    // Captures worth less than 500 skip the client request and show the local line
                    // straight away.
                    main.showKindroidChatAs(exhibitionSpeaker,
                            KindroidClient.chessCaptureFallback(capturedLabel), true,
                            "chess-ai-capture-" + capturedType, "fixed local fallback/template");
                }
            }
            else if (isAICastle)
            {
                main.showKindroidChatAs(exhibitionSpeaker, KindroidClient.chessAiCastleFallback(), true,
                        "chess-ai-castle", "fixed local fallback/template");
            }
            else if (isAIPromotion)
            {
                main.showKindroidChatAs(exhibitionSpeaker, KindroidClient.chessAiPromotionFallback(), true,
                        "chess-ai-promotion", "fixed local fallback/template");
            }
            else
            {
                // Quiet moves name the piece traditionally where possible and fall back to the
                // bare square text, such as "E2 to E4", when the template returns "".
                String pieceTraditional = chessTraditionalName(sPiece);
                String line = KindroidClient.chessQuietFallback(pieceTraditional, moveSq);
                main.showKindroidChatAs(exhibitionSpeaker, line.isEmpty() ? moveSq : line, true,
                        "chess-ai-quiet", "fixed local fallback/template");
            }
        }
        else
        {
            // With the companion off or not yet ready, the move is applied immediately.
            doMove.run();
        }
    }
}

/**
 * Collects black's candidate moves for the minimax search. Only grid cells whose colour field is
 * "B" are tried, and their origin comes from fields 3 and 4 of the record. The targets are the
 * live tiles left by CalculatePossibleMoves, read from the first two characters of each tile's
 * name. Each move is "fromBX:fromBY:toBX:toBY:name:type:colour", and the tiles are reset after
 * every piece so moves do not carry over.
 */
private String[] getAllMoves(String[][] game)
{
    int lCount = 1;
    // Fixed capacity of 9999 with moves stored from index 1; slot 0 receives the count at the end,
    // so at most 9998 moves fit.
    String[] movesList = new String[9999];

    for (int i = 1; i <= 8; i++)
    {
        for (int j = 1; j <= 8; j++)
        {
            if (!game[i][j].equals(""))
            {
                String[] aPiece = game[i][j].split(":");
                String sPieceName = aPiece[0];
                String sPieceType = aPiece[1];
                String sPieceColour = aPiece[2];
                String bX = aPiece[3];
                String bY = aPiece[4];

                if (sPieceColour.equals("B"))
                {
                    CalculatePossibleMoves(false,sPieceName,sPieceType,i,j,0,0,0,sPieceColour,sPieceColour.charAt(0));

                    for (int z = 0; z < main.destTilesNode.getQuantity(); z++)
                    {
                        Geometry dest = (Geometry) main.destTilesNode.getChild(z);
                        String ID = (String) dest.getUserData("ID");
                        if (!ID.equals(""))
                        {
                            char[] nameArray = dest.getName().toCharArray();
                            movesList[lCount] = bX + ":" + bY + ":" + nameArray[0] + ":" + nameArray[1] + ":"
                                    + sPieceName + ":" + sPieceType + ":" + sPieceColour;
                            lCount++;
                        }
                    }
                    main.ResetDestNodes(false);
                }
            }
        }
    }
    // Slot 0 holds the number of moves found
    movesList[0] = String.valueOf(lCount - 1);
    return movesList;
}

/**
 * Copies rows and columns 1..8 into a new 9x9 array, leaving row and column 0 null. Strings are
 * immutable, so sharing them is enough to keep the copy unaffected by later CommitMove writes.
 */
private String[][] copyArray(String[][] gameArray)
{
    String[][] newArray = new String[9][9];
    for (int i = 1; i <= 8; i++)
    {
        for (int j = 1; j <= 8; j++)
        {
            newArray[i][j] = gameArray[i][j];
        }
    }
    return newArray;
}

/**
 * Tries each generated move on the grid, scores it with minimax at depth-1 and an initial window
 * of -10000..10000, then restores the grid from a copy. The comparison is >=, so among equal
 * scores the later move wins; with no moves the result is "".
 */
private String minimaxRoot(int iDepth, String[][] game, Boolean isMaximisingPlayer)
{
    String[] totalMovesArray = getAllMoves(game);
    int iBestMove = -9999;
    String sBestMoveFound = "";

    for (int i = 1; i <= Integer.parseInt(totalMovesArray[0]); i++)
    {
        String newGameMove = totalMovesArray[i];
        String[][] cloneGame = new String[9][9];
        cloneGame = copyArray(game);
        // CommitMove changes the grid in place, which is why a copy is taken first and restored
        // after each search.
        game = CommitMove(newGameMove, game);
        int value = minimax(iDepth - 1, game, -10000, 10000, !isMaximisingPlayer);
        game = copyArray(cloneGame);
        if (value >= iBestMove)
        {
            iBestMove = value;
            sBestMoveFound = newGameMove;
        }
    }
    return sBestMoveFound;
}

/**
 * Moves the record at the source cell to the target cell in place and empties the source. Whatever
 * stood on the target is overwritten, which is how a capture is represented; "7:5:5:5:..." moves
 * game[7][5] to game[5][5].
 */
private String[][] CommitMove(String sMove, String[][] game)
{
    String[] aPiece = sMove.split(":");
    int fromX = Integer.parseInt(aPiece[0]);
    int fromY = Integer.parseInt(aPiece[1]);
    int toX = Integer.parseInt(aPiece[2]);
    int toY = Integer.parseInt(aPiece[3]);
    game[toX][toY] = game[fromX][fromY];
    game[fromX][fromY] = "";
    return game;
}

/**
 * Number of minimax nodes visited, reset by getBestMove before each search.
 */
private int positionCount = 0;

/**
 * Alpha-beta search on the string grid. At depth 0 it returns the negated material score, so
 * positions good for black score high. The maximising branch starts at -9999 and the minimising
 * branch at 9999, and a node with no moves returns that starting value. After each child, alpha or
 * beta is tightened, and the loop stops once beta <= alpha.
 */
private int minimax(int iDepth, String[][] game, int alpha, int beta, Boolean isMaximisingPlayer)
{
    positionCount++;
    if (iDepth == 0)
    {
        return -evaluateBoard(game);
    }

    String[] newGameMoves = getAllMoves(game);

    if (isMaximisingPlayer)
    {
        int iBestMove = -9999;
        for (int i = 1; i <= Integer.parseInt(newGameMoves[0]); i++)
        {
            String[][] cloneGame = new String[9][9];
            cloneGame = copyArray(game);
            game = CommitMove(newGameMoves[i], game);
            iBestMove = Math.max(iBestMove, minimax(iDepth - 1, game, alpha, beta, !isMaximisingPlayer));
            game = copyArray(cloneGame);
            alpha = Math.max(alpha, iBestMove);
            if (beta <= alpha)
            {
                return iBestMove;
            }
        }
        return iBestMove;
    }
    else
    {
        int iBestMove = 9999;
        for (int i = 1; i <= Integer.parseInt(newGameMoves[0]); i++)
        {
            String[][] cloneGame = new String[9][9];
            cloneGame = copyArray(game);
            game = CommitMove(newGameMoves[i], game);
            iBestMove = Math.min(iBestMove, minimax(iDepth - 1, game, alpha, beta, !isMaximisingPlayer));
            game = copyArray(cloneGame);
            beta = Math.min(beta, iBestMove);
            if (beta <= alpha)
            {
                return iBestMove;
            }
        }
        return iBestMove;
    }
}

/**
 * Sums signed piece values over all 64 cells: white counts positive, black negative, empty cells
 * 0. A lone extra white rook gives +50.
 */
private int evaluateBoard(String[][] game)
{
    int totalEvaluation = 0;
    for (int i = 1; i <= 8; i++)
    {
        for (int j = 1; j <= 8; j++)
        {
            totalEvaluation = totalEvaluation + getPieceValue(game[i][j]);
        }
    }
    return totalEvaluation;
}

/**
 * Null or "" means an empty cell. The colour is field 2 of the record, and any value other than
 * "W" counts as black.
 */
private int getPieceValue(String piece)
{
    if (piece == null || piece.equals(""))
    {
        return 0;
    }
    String pieceColour = getPieceColour(piece);
    int absoluteValue = getAbsoluteValue(piece, pieceColour.equals("W"));
    return pieceColour.equals("W") ? absoluteValue : -absoluteValue;
}

private String getPieceColour(String piece)
{
    String[] aPiece = piece.split(":");
    return aPiece[2];
}

/**
 * Material by type (field 1): pawn 10, knight and bishop 30, rook 50, queen 90, king 900, and any
 * unknown type 0. A king alone outweighs a full set of one side's other starting pieces, which
 * totals 390.
 */
private int getAbsoluteValue(String piece, Boolean isWhite)
{
    String pieceType = getPieceType(piece);
    switch (pieceType)
    {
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
    default:
        return 0;
    }
}

private String getPieceType(String piece)
{
    String[] aPiece = piece.split(":");
    return aPiece[1];
}

/**
 * Runs a one-ply search with black maximising and returns the chosen move record. At depth 1 each
 * move is scored directly by the negated material count, so the move that leaves the best material
 * for black wins. gameOver answers false, so the exception branch is not taken.
 */
private String getBestMove(String[][] game)
{
    if (gameOver())
    {
        throw new UnsupportedOperationException("Game Over!");
    }
    positionCount = 0;
    int iDepth = 1;

    long d = new Date().getTime();
    String sBestMove = minimaxRoot(iDepth, game, true);
    long d2 = new Date().getTime();
    long moveTime = (d2 - d);
    float positionPerS = (positionCount * 1000 / moveTime);

    return sBestMove;
}

private Boolean gameOver()
{
    return false;
}

@Override
public void PopulateAIBoardFromBoardArray()
{
}

}
