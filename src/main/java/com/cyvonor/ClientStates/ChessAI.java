/*
 * Contract for a chess engine that picks the next move for a chesspresso position.
 */
package com.cyvonor.ClientStates;

import chesspresso.position.Position;

public interface ChessAI {
	
	short getMove(Position pos);
	
}
