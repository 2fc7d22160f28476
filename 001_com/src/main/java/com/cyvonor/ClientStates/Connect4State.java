/*
 * Runs the Connect Four rules as a jME app state that plugs in through LogicInterface, with the
 * board itself held in main.boardArray. A click on a column tile is turned into a drop: getTopRow
 * finds the free row, and a reliable MOVE message goes out through the server. PerformMove creates
 * the disc when no piece of that name exists, copies it into the C4Board and checks both colours
 * for four in a row. MakeBestMove asks the MinMax player for a column on that same C4Board and
 * sends it as a move for Player2. Cells are indexed column*10+row, a single space marks an empty
 * cell, and the third character of a piece name is its colour letter.
 */
package com.cyvonor.ClientStates;

import com.cyvonor.C4_AI.C4Board;
import com.cyvonor.C4_AI.GamePlay;
import com.cyvonor.C4_AI.MinMax;
import com.cyvonor.ChatterGames.Main;
import com.cyvonor.Messages.MoveMessage;
import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;

import tonegod.gui.core.Screen;

public class Connect4State extends AbstractAppState implements LogicInterface {

    private final Vector3f jumpForce = new Vector3f(3000, 300, 0);
    private final Main main;
    private final Screen screen;

    /**
     * AI-side copy of the game. Discs are applied with makeMove using a zero-based column, with +1
     * for white and -1 for black, both in PerformMove and in PopulateAIBoardFromBoardArray.
     */
    private C4Board theBoard;

    /**
     * Chooses the computer's column in MakeBestMove by reading theBoard.
     */
    private MinMax computerPlayer;


    static int columnPosition;

    /**
     * Each instance starts with a fresh AI player and a fresh AI board. The shared board array,
     * scene nodes and comms all come from main.
     */
    public Connect4State(Main main, Screen screen) {
        this.main = main;
        this.screen = screen;

        //For connect 4
        computerPlayer = new MinMax();
        theBoard = new C4Board();
        theBoard.printBoard();
    }

    /**
     * Counts the children of pieceNode whose "colour" user data equals Colour exactly, for example
     * "W". It returns 0 when there are none.
     */
    private int CountPieces (String Colour) {
        int C=0;
        for (int n=0;n<main.pieceNode.getQuantity();n++) {
            if (main.pieceNode.getChild(n).getUserData("colour").equals(Colour)) {
                C++;
            } 
        }
        return C;
    }

    /**
     * Turns the numeric board and scene coordinates into strings in MoveMessage's field order and
     * sends the message reliably through the server. It returns true once the send call returns.
     */
    public Boolean SendAUX (String sName, int frombX, int frombY,
            float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String sCapturePiece, String CommandType) {

        MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName,
                sName, String.valueOf(frombX),
                String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz),
                String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, "", "", "");

        movemsg.setReliable(true);

        main.getComms().sendMessageViaServer(movemsg);
        return true;
    }
    
    /**
     * Walks outward from (destbX, destbY) one square at a time in one compass direction, moving
     * the scene position in step. A halo is placed only on an empty square reached after one or
     * more pieces whose colour letter differs from flipColour. The walk stops without a halo at
     * the board edge, on an empty adjacent square, or on a flipColour piece.
     */
    private void CheckMoves(int destbX, int destbY, float destX, float destY, float destZ, char flipColour, String sDirection) {
        int xDir=0 ,yDir=0, xxDir=0, zzDir=0, destbXNew = destbX, destbYNew=destbY;
        float destXNew=destX, destYNew=destY, destZNew=destZ;
        Material mat=null;
        
        // The scene step is always -2 times the board step on each axis. For example, NORTHEAST
        // moves the board position by (+1, -1) and the scene x/z by (-2, +2). The scene y is never
        // stepped, and InitHalo receives 1 for it.
        switch (sDirection) {
            case "NORTH" :
                xDir = 0;
                yDir=-1;
                xxDir = 0;
                zzDir =2;
                break;
            case "SOUTH" :
                xDir = 0;
                yDir=1;
                xxDir = 0;
                zzDir =-2;
                break;
            case "EAST" :
                xDir = 1;
                yDir = 0;
                xxDir = -2;
                zzDir =0;
                break;
            case "WEST" :
                xDir = -1;
                yDir = 0;
                xxDir = 2;
                zzDir =0;
                break;
            case "NORTHWEST" :
                xDir = -1;
                yDir = -1;
                xxDir = 2;
                zzDir =2;
                break;
            case "SOUTHWEST" :
                xDir = -1;
                yDir = 1;
                xxDir = 2;
                zzDir =-2;
                break;
            case "NORTHEAST" :
                xDir = 1;
                yDir = -1;
                xxDir = -2;
                zzDir =2;
                break;
            case "SOUTHEAST" :
                xDir = 1;
                yDir = 1;
                xxDir = -2;
                zzDir =-2;
                break;
        }
        Boolean bEventual = false;
        Boolean bFirst = true;  //If the first hit is friendly then the direction is stopped on it

        // bEventual is never set, so this loop ends only through one of the breaks below.
        do {
            destbXNew+=xDir;
            destbYNew+=yDir;
            destXNew+=xxDir;
            destZNew+=zzDir;
            // Only 1..8 on both axes is accepted, and this check runs before the array is indexed.
            if (destbXNew>8 || destbXNew<1 || destbYNew>8||destbYNew<1) break;  //Out of bounds
            // Column 3, row 5 gives index 35.
            int Loc = destbXNew*10+destbYNew;
            // A direction whose first square is empty yields nothing.
            if (bFirst && main.boardArray[Loc].equals(" ")) break;  //If the first one is not a piece then break
            if (!bFirst && main.boardArray[Loc].equals(" ")) {
                //We have arrived on an empty square that has nothing between it and the piece. 
                //Init halo and set it to an attacked square
                main.InitHalo("empty", destbXNew, destbYNew, destXNew, 1, destZNew, true, "");
                break;
            }
            
            //If the first hit is friendly then the direction is stopped on it
            if (bFirst && main.boardArray[Loc].charAt(2)==flipColour) break;
            if (!bFirst && main.boardArray[Loc].charAt(2)==flipColour) break;
            // Only after an occupied square of the other colour can a later empty square get a
            // halo.
            bFirst=false;
        } while (!bEventual);
    }    
    

    /**
     * Only the "DISC" type is scanned, in all eight directions. Other types produce nothing, and
     * the result is always true.
     */
    @Override
    public Boolean CalculatePossibleMoves(Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z,
            String sColour, char cColour) {

        switch (type) {
            case "DISC" :
                CheckMoves(bX,bY,x,y,z,cColour, "WEST");
                CheckMoves(bX,bY,x,y,z,cColour, "EAST");
                CheckMoves(bX,bY,x,y,z,cColour, "NORTH");
                CheckMoves(bX,bY,x,y,z,cColour, "SOUTH");
                CheckMoves(bX,bY,x,y,z,cColour, "SOUTHEAST");
                CheckMoves(bX,bY,x,y,z,cColour, "SOUTHWEST");
                CheckMoves(bX,bY,x,y,z,cColour, "NORTHEAST");
                CheckMoves(bX,bY,x,y,z,cColour, "NORTHWEST");
                break;    
        }
        return true;
    }

    /**
     * First clears UnderAttack on every destination tile, then runs the move scan for each piece
     * of AttackingColour, or for every piece when the argument is "Both". main.bAttackOnly is true
     * only while the scan runs.
     */
    @Override
    public Boolean CalcAllAttacks(String AttackingColour) {

        main.bAttackOnly = true;
        for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {
            Geometry destTile = (Geometry) main.destTilesNode.getChild(n);
            destTile.setUserData("UnderAttack", false);
        }
        for (int pieceIndex = 0; pieceIndex < main.getPieceNode().getQuantity(); pieceIndex++) {
            Geometry piece = (Geometry) main.getPieceNode().getChild(pieceIndex);
            String name = piece.getName();
            String type = piece.getUserData("type");
            int bX = piece.getUserData("bX");
            int bY = piece.getUserData("bY");
            float x = piece.getUserData("x");
            float y = piece.getUserData("y");
            float z = piece.getUserData("z");
            String sColour = piece.getUserData("colour");
            char cColour = sColour.charAt(0);
            if (sColour.equals(AttackingColour) || AttackingColour.equals("Both")) {
                CalculatePossibleMoves(false, name, type, bX, bY, x, y, z, sColour, cColour);
            }
        }
        main.bAttackOnly = false;
        return true;
    }

    //For checking piece movements, etc
    public boolean IsSquareUnderAttack(String AttackingColour, int bX, int bY) {
        // Rebuilds every UnderAttack flag on each call, then looks for a flagged tile at (bX, bY).
        CalcAllAttacks(AttackingColour);

        int sbX = 0, sbY = 0;

        // The Boolean cast relies on CalcAllAttacks having just set UnderAttack on every tile.
        for (int n = 0; n < main.destTilesNode.getQuantity(); n++) {
            Geometry sq = (Geometry) main.destTilesNode.getChild(n);
            if ((Boolean) sq.getUserData("UnderAttack")) {
                sbX = sq.getUserData("bX");
                sbY = sq.getUserData("bY");
                if (sbX == bX && sbY == bY) {
                    return true;
                }
            }
        }
        return false;
    }

	//Set a flag that only becomes true if something specific happens
    private void CheckStatusChanges(String PieceName) {
        switch (PieceName) {
            case "XXWK":
            case "XXBK":
                //From a King
            case "XXWKR": 
            case "XXWQR":
            case "XXBKR":
            case "XXBQR":
                //From a Rook
                
                main.StaticDataNode.setUserData(PieceName, true);
                break;
        }
    }
    
    /**
     * For a name with no piece yet, the disc is created here. Its colour letter is the third
     * character of the name: 'W' gives white, and anything else gives black. A "MOVE" then checks
     * white and then black for four in a row. Whatever the command, the method ends by releasing
     * the mouse and modal flags and returns true.
     */
    @Override
    public Boolean PerformMove(String sourceName, String destName, int sourcebX, int sourcebY,
            float sourceX, float sourceY, float sourceZ, int destbX, int destbY, float destX, float destY, float destZ, String CommandType, String sGamePosition) {
        Geometry sourceObject = (Geometry) main.getPieceNode().getChild(sourceName);

        // An existing piece of that name skips placement and goes straight to the win check.
        if (sourceObject == null) {
            //Piece has not been placed yet. Do it here.
            String col="";
            if (sourceName.charAt(2)=='W') {
                col="W";
            } else {
                col="B";
            }
            
            String matcol = "";
            if (col.equals("B")) {
            	matcol="B";
            } else {
            	matcol="W";
            }
            float zz = 0.3f;
            float xx = -6.5f;
            float yy = 5.3f;

            main.DropC4PieceInColumn(destbX, destbY, col);
            int iplay = 0;
            if (col.equals("W")) {
                iplay = 1;
            } else {
                iplay = -1;
            }
            // Board columns start at 1 and the AI board's start at 0, so board column 4 becomes AI
            // column 3.
            theBoard.makeMove(destbX-1, iplay);
        }
        if (CommandType.equals("MOVE")) {
            int wCount = CountPieces("W");
            int bCount = CountPieces("B");
            // The guard stops the black check once the white check has ended the game.
            if (!main.GameOver) {
            	CheckIfGameOver("W");
            }
            if (!main.GameOver) {
            	CheckIfGameOver("B");
            }
        }
        // These input flags are reset for every command type, not only for "MOVE".
        main.bMouseDown = false;
        main.bMouseReleased = true;	
        main.bGlobalModal = false;
        return true;
    }

    /**
     * Accepts the trial state by clearing "trialnew", or otherwise "trialflip", on each piece
     * while leaving its position and colour as they are. The Boolean casts need both flags to be
     * present on every piece.
     */
    @Override
    public void ConfirmTrialMoves() {
        for (int n = main.pieceNode.getQuantity()-1; n >= 0; n--) {
            Geometry fr = (Geometry) main.pieceNode.getChild(n);
            if ((Boolean) fr.getUserData("trialnew")) {
                fr.setUserData("trialnew", false);
            } else if ((Boolean) fr.getUserData("trialflip")) {
                fr.setUserData("trialflip", false);
            }
        }
    }

    /**
     * Moves the named geometry from suspendNode back under pieceNode; jME's attachChild removes it
     * from its old parent. If no such child exists, nothing happens.
     */
    @Override
    public void UnSuspendPiece(String sSelectedName) {
        //Fish it back out of the bag
        Geometry sp = (Geometry) main.suspendNode.getChild(sSelectedName);
        if (sp != null) {
            main.pieceNode.attachChild(sp);
        }
        
    }

    /**
     * Undoes the trial. Each "trialnew" piece is detached and its cell reset to " ". Each
     * "trialflip" piece is turned back to the other colour, renamed and written back into its
     * cell. The loop runs from the last child down because detaching shifts the later children.
     * ConfirmTrialMoves then clears any flags left over.
     */
    @Override
    public void RevertPhysicalPiece(String tmpSourceName, float tmpsourceX, float tmpsourceY, float tmpsourceZ, String tmpPieceTaken) {
        //Need to look through each new piece and see if it is trialnew
        for (int n = main.pieceNode.getQuantity()-1; n >= 0; n--) {
            Geometry fr = (Geometry) main.pieceNode.getChild(n);
            if ((Boolean) fr.getUserData("trialnew")) {
                int bX = (int) fr.getUserData("bX");
                int bY = (int) fr.getUserData("bY");

                fr.setUserData("trialnew", false);

                int Loc = bX * 10 + bY;
                main.boardArray[Loc] = " ";
                main.pieceNode.detachChild(fr);
            } else if ((Boolean) fr.getUserData("trialflip")) {
                String flipColour;
                if (fr.getUserData("colour").equals("W")) {
                    flipColour = "B";
                } else {
                    flipColour = "W";
                }
                fr.setMaterial(main.getCurrentMaterial(flipColour, ""));
                // A black piece at (4,5) flips to "XXW45", so charAt(2) reads the restored colour
                // again.
                fr.setName("XX" + flipColour + fr.getUserData("bX") + fr.getUserData("bY"));
                fr.setUserData("colour", flipColour);
                fr.setUserData("materialname", flipColour);
                fr.setUserData("trialflip", false);
                int bX = (int) fr.getUserData("bX");
                int bY = (int) fr.getUserData("bY");
                int Loc = bX * 10 + bY;
                if (!main.bAIThinking) {
                }
                // The menu's close button is enabled and the modal lock released once a flip has
                // been undone.
                main.getMenuState().CloseButton.setIsEnabled(true);
                main.bGlobalModal = false;
                //Mark where it was
                main.boardArray[Loc] = fr.getName();
            }
        }
        ConfirmTrialMoves();
    }

	/**
	 * Scans rows 6 down to 1 and returns the first empty one, so row 6 fills first. If rows 6 and
	 * 5 of a column are taken, it returns 4; a full column gives -1. Both a single space and nine
	 * spaces count as empty, because DebugOutputBoardArrary briefly swaps between them.
	 */
	public int getTopRow(int iCol) {
		for (int n=6;n>0;n--) {
			int Loc = iCol*10+n;
			String contents = main.boardArray[Loc];
			if (main.boardArray[Loc].equals(" ") || main.boardArray[Loc].equals("         ")) {
				return n;
			}
		}
		return -1;
	}

    /**
     * Only tiles of type "destination" act. For a full column it shows a message and clears
     * bPieceDropping. Otherwise it sends a reliable MOVE for the landing cell without changing any
     * local board, so the disc appears only when PerformMove handles that move.
     */
    @Override
    public void ProcessDestinationSelected(Geometry destObject) {
        int destbX = destObject.getUserData("bX");
        float destX = destObject.getUserData("x");
        float destY = destObject.getUserData("y");
        float destZ = destObject.getUserData("z");
        int iCol = destbX;
        String pieceType = destObject.getUserData("type");
        String ID = destObject.getUserData("ID");
        

        if (pieceType.equals("destination")) {
        	int iRow = getTopRow(destbX);
        	if (iRow==-1) {
        		main.GUIMessage("That column is full");
        		main.bPieceDropping = false;
        	} else {
            	// White dropping into column 3 with row 6 free gives "XXW36".
            	String newID = "XX"+main.sMyColour+destbX+iRow;
                // Only the y of this position is sent; x and z come from the clicked tile.
                Vector3f v = main.getC4LocationFromCoords(iCol,iRow);

                MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName, newID,
                        "0",
                        "0", "0", "0", "0", String.valueOf(destbX),
                        String.valueOf(iRow), ID, String.valueOf(destX), String.valueOf(v.y),
                        String.valueOf(destZ), "MOVE", "", "", "");

                movemsg.setReliable(true);
                main.getComms().sendMessageViaServer(movemsg);
            }
        }
     }

    @Override
    public void initialize(AppStateManager stateManager, Application app) {
        super.initialize(stateManager, app);
    }

    @Override
    public void update(float tpf) {
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
	public void ProcessPieceSelected(String sSelectedName, Geometry gSelectedItem) {
		
	}

    /**
     * Checks every occupied cell of the colour in columns 1..10 and rows 1..6 along four forward
     * directions: +x, +y, (+1,-1) and (+1,+1). Every line of four has an end cell from which one
     * of these directions covers it. A count of 4 ends the game, and GameOver ignores repeated
     * calls.
     */
    @Override
    public void CheckIfGameOver(String colour) {
    	char cCol = colour.charAt(0);
    	
		for (int x=1;x<=10;x++) {
			for (int y=1;y<=6;y++) {
				int Loc = x*10+y;
				String sPiece = main.boardArray[Loc];
				if (!sPiece.equals(" ")) {
					char col = sPiece.charAt(2);
					if (col == cCol) {
				        int iCount = CheckNeightbour(cCol,x,y,1,0,1);
						if (iCount==4) {
							GameOver(cCol);
						} else {
							iCount = CheckNeightbour(cCol,x,y,0,1,1);
							if (iCount==4) {
								GameOver(cCol);
							} else {
								iCount = CheckNeightbour(cCol,x,y,1,-1,1);
								if (iCount==4) {
									GameOver(cCol);
								} else {
									iCount = CheckNeightbour(cCol,x,y,1,1,1);
									if (iCount==4) {
										GameOver(cCol);
									}
								}
							}
						}
					}
				}
			}
		}
		
	}
    
    /**
     * Replays every non-blank cell into theBoard, where trim also skips the nine-space marker. Row
     * 6 is replayed first across all columns, then row 5, so each column's discs enter bottom
     * first, as they were dropped. "B" maps to -1 and any other letter to +1.
     */
    @Override
    public void PopulateAIBoardFromBoardArray() {
    	for (int y=6;y>=1;y--) {
    		for (int x=1;x<=10;x++) {
    			int Loc = x*10+y;
    			String sPiece = main.boardArray[Loc];
    			if (!sPiece.trim().equals("")) {
    				String sCol = sPiece.substring(2, 3);
    				int iplay=-1;
    				if (sCol.equals("B")) {
    					iplay=-1;
    				} else {
    					iplay=1;
    				}
    				theBoard.makeMove(x-1, iplay);
    			}
    		}
    	}
    }
    	
    
    /**
     * Only the first call has an effect. When Player1 equals Player2, colour names are used, so a
     * white win reads "Red lost to Yellow". Otherwise the winner is chosen by comparing the colour
     * with cMyColour. The message "<loser> lost to <winner>" is sent with the end type
     * "StandardWin".
     */
    public void GameOver(char colour) {
    	
    	if (main.GameOver) return;
    	String sWhoWon = "";
    	String sWhoLost = "";
    	String sEndGameType = "StandardWin";
    	
    	main.GameOver=true;
        theBoard.setWinner(colour == 'W' ? 1 : -1);

        if (main.Player1.equals(main.Player2)) {
        	//Local test
        	if (colour=='W') {
        		sWhoLost="Red"; sWhoWon="Yellow";
        	} else {
        		sWhoLost="Yellow"; sWhoWon="Red";
        	}
        } else {
	    	if (colour==main.cMyColour) {
	    		//I have won
	    		sWhoWon=main.sMyName;
	    		sWhoLost = main.sOpponentName;
	    	} else {
	    		//I have lost
	    		sWhoLost=main.sMyName;
	    		sWhoWon = main.sOpponentName;
	    	}
	    }
    	main.GameOver=true;
    	main.GameOverMessage = sWhoLost+" lost to "+sWhoWon;
    	main.getComms().SendEndGameMessage(main.sMyGameID, sWhoLost, sWhoWon, sEndGameType, main.GameOverMessage);

    	
    }

	/**
	 * Steps one cell in (xDir, yDir) and recurses while the cell holds the same colour and the
	 * total is under 4. It returns at the edge, at an empty cell or at another colour, so any
	 * longer line still reports 4. For white at (2,6), (3,6), (4,6) and (5,6), a start at (2,6)
	 * with (1,0) goes 1→2→3→4.
	 */
	private int CheckNeightbour(char colour, int x, int y, int xDir, int yDir, int iTotal) {
		x+=xDir;y+=yDir;
		if (x>10||x<0||y<0|y>6) return iTotal;
		int Loc = x*10+y;
		String sPiece = main.boardArray[Loc];
		if (!sPiece.equals(" ")) {
			char col = sPiece.charAt(2);
			if (col==colour && iTotal<4) {
				iTotal = CheckNeightbour(colour, x, y, xDir,yDir, iTotal+1);
			} else return iTotal;
		} else return iTotal;
		return iTotal;
	}

	private Boolean NoMorePieces(String Colour) {
        for (int n = 0; n < main.pieceNode.getQuantity(); n++) {
            if (main.pieceNode.getChild(n).getUserData("colour").equals(Colour)) {
                return false;
            } 
        }
        return true;
		
	}

    /**
     * Sends the move staged in main's tmp fields, name, capture piece and command type, using the
     * same field layout as SendAUX. It returns null.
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

        MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.sMyName,
                sName, String.valueOf(frombX),
                String.valueOf(frombY), String.valueOf(fromx), String.valueOf(fromy), String.valueOf(fromz),
                String.valueOf(destbX), String.valueOf(destbY), sCapturePiece, String.valueOf(destx), String.valueOf(desty), String.valueOf(destz), CommandType, "", "", "");

        movemsg.setReliable(true);

        main.getComms().sendMessageViaServer(movemsg);
        return null;
    }

    private boolean MovingTo2ndRowNonCorner(String destbX, String destbY) {
        int idestbX = Integer.parseInt(destbX);
        int idestbY = Integer.parseInt(destbY);
        if (idestbX > 2 && idestbX < 7 && idestbY == 2 || idestbX > 2 && idestbX < 7 && idestbY == 2 || idestbY > 2 && idestbY < 7 && idestbX == 2 || idestbY > 2 && idestbY < 7 && idestbX == 2) {
            return true;
        }
        return false;
    }

    private boolean MovingTo3rdRowNonCorner(String destbX, String destbY) {
        int idestbX = Integer.parseInt(destbX);
        int idestbY = Integer.parseInt(destbY);
        if (idestbX > 3 && idestbX < 6 && idestbY == 3 || idestbX > 3 && idestbX < 6 && idestbY == 6 || idestbY > 3 && idestbY < 6 && idestbX == 3 || idestbY > 3 && idestbY < 6 && idestbX == 6) {
            return true;
        }
        return false;
    }

    @Override
    public int RankMoveArray(String[] AIMoveArray, int iNumberOfMoves) {
        return 0;
    }

    private String[] ChangeRank(String[] thisMoveArray, int Amount) {
        int iRank = Integer.parseInt(thisMoveArray[10]);
        iRank += Amount;
        thisMoveArray[10] = String.valueOf(iRank);
        return thisMoveArray;
    }	
    
    @Override
    public void TrialPhysicalMove(String sourceName, String name, int sourcebX, int sourcebY,
            int destbX, int destbY, float destX, float destY, float destZ) {
    	
    }
    
    /**
     * Asks MinMax for a column on theBoard, converts it to a 1-based board column and finds its
     * landing row. AI column 2 with row 6 free becomes "XXB36". The MOVE goes out under Player2's
     * name with the column also used as destination x and z. theBoard is left unchanged here;
     * PerformMove applies the move.
     */
    @Override
    public void MakeBestMove (String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra) {
           	GamePlay computerMove = computerPlayer.getNextMove(theBoard);
        	
        	int iCol = computerMove.getCol();
        	iCol++; //Board columns start from 1
        	int iRow = getTopRow(iCol);
        	String newID = "XXB"+iCol+iRow;
            Vector3f v = main.getC4LocationFromCoords(iCol,iRow);

            MoveMessage movemsg = new MoveMessage(main.sMyGameID, main.Player2, newID,
                    "0",
                    "0", "0", "0", "0", String.valueOf(iCol),
                    String.valueOf(iRow), newID, String.valueOf(iCol), String.valueOf(v.y),
                    String.valueOf(iCol), "MOVE", "", "", "");

            movemsg.setReliable(true);
            main.getComms().sendMessageViaServer(movemsg);
    }

	@Override
	public void ProcessAIMoveFromServer(String move) {
		
	}

	@Override
	public void RequestAIMoveFromServer() {
	}

	/**
	 * Cells 11..139 holding a single space are turned into nine spaces around printBoard and then
	 * changed back. getTopRow accepts both forms.
	 */
	@Override
	public void DebugOutputBoardArrary() {
        for (int n = 11; n <= 139; n++) {
            if (main.boardArray[n].equals(" ")) {
            	main.boardArray[n]="         ";
            }
        }
		theBoard.printBoard();
        for (int n = 11; n <= 139; n++) {
            if (main.boardArray[n].equals("         ")) {
            	main.boardArray[n]=" ";
            }
        }
		
	}

}
