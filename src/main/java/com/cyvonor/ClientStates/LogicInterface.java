/*
 * Sets out the game-rule operations a board-game app state supplies: taking a chosen destination
 * and sending the move, applying received moves, trial moves that are confirmed or reverted,
 * attack scans, win checks and AI move requests. Connect4State implements every method, several of
 * them with empty bodies.
 */
package com.cyvonor.ClientStates;

import com.jme3.scene.Geometry;

public interface LogicInterface {

	public Boolean TransmitMovePT2 ();
	public void UnSuspendPiece (String sSelectedName);
	public void ProcessPieceSelected (String sSelectedName, Geometry gSelectedItem);
	public void ProcessDestinationSelected(Geometry destObject);
	public void CheckIfGameOver(String colour);
	/**
	 * In Connect4State the first two Strings are the source and destination names, and t is the
	 * command type, such as "MOVE", that enables the win check.
	 */
	public Boolean PerformMove (String sNode, String sName,
	        int frombX, int frombY, float fromx, float fromy, float fromz, int destbX, int destbY, float destx, float desty, float destz, String t, String sGamePosition);
	public Boolean CalcAllAttacks (String colour) ;
	/**
	 * RevertPhysicalPiece and ConfirmTrialMoves form a pair: one undoes the pieces marked as trial
	 * changes, the other keeps them.
	 */
	public void RevertPhysicalPiece(String tmpSourceName, float tmpsourceX, float tmpsourceY, float tmpsourceZ, String tmpPieceTaken);
	public void ConfirmTrialMoves();
	public int RankMoveArray(String[] AIMoveArray, int iNumberOfMoves);
	public Boolean CalculatePossibleMoves (Boolean bIncludeMine, String name, String type, int bX, int bY, float x, float y, float z, String sColour, char cColour);
	public void TrialPhysicalMove(String sourceName, String name, int sourcebX, int sourcebY, int destbX, int destbY, float destX, float destY, float destZ);
	/**
	 * The last-move arguments go to the implementation unchanged; Connect4State chooses its column
	 * from its own AI board instead.
	 */
	public void MakeBestMove (String sLastFrombX, String sLastFrombY, String sLastTobX, String sLastTobY, String sExtra);
	public void ProcessAIMoveFromServer(String move);
	public void RequestAIMoveFromServer();
	public void DebugOutputBoardArrary();
	public void PopulateAIBoardFromBoardArray ();
	
}
