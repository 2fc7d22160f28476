package com.cyvonor.ClientStates;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

/**
 * The chess rules holder used by ChessState: a chesspresso Position plus the lookups the state needs.
 * Squares are chesspresso sqi values (Chess.coorToSqi(file, rank), both 0-based).
 */
public class ChessGame {

	public static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	private static final int PROMOTE_QUEEN = 0x5000;

	public Position position;

	public ChessGame() {
		this(null);
	}

	/** null or "" gives the standard start position; a bad FEN throws IllegalArgumentException. */
	public ChessGame(String fen) {
		position = new Position(fen == null || fen.trim().isEmpty() ? START_FEN : fen);
	}

	/** The legal move from fromSqi to toSqi (a queen promotion if it promotes), or 0 when there is none. */
	public short findMove(int fromSqi, int toSqi) {
		short found = 0;
		for (short move : position.getAllMoves()) {
			if (Move.getFromSqi(move) == fromSqi && Move.getToSqi(move) == toSqi) {
				if (found == 0 || (move & 0x7000) == PROMOTE_QUEEN) {
					found = move;
				}
			}
		}
		return found;
	}

	public boolean legalMove(short move) {
		if (move == 0) {
			return false;
		}
		for (short legal : position.getAllMoves()) {
			if (legal == move) {
				return true;
			}
		}
		return false;
	}

	public void doMove(short move) {
		try {
			position.doMove(move);
		} catch (IllegalMoveException e) {
			System.out.println("[ChessGame] " + e.getMessage());
		}
	}

	/** FEN letter of the stone at (col, row), 0-based file and rank; ' ' when empty or off the board. */
	public char getStone(int col, int row) {
		if (col < 0 || col > 7 || row < 0 || row > 7) {
			return ' ';
		}
		int stone = position.getStone(Chess.coorToSqi(col, row));
		if (stone == 0) {
			return ' ';
		}
		char letter = " PNBRQK".charAt(Math.abs(stone));
		return stone > 0 ? letter : Character.toLowerCase(letter);
	}
}
