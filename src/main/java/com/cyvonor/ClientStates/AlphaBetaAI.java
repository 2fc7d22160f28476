/*
 * Finds a move by negamax: getMove copies the position, then deepens one ply at a time over the
 * root moves, calling search, which hands off to quiesce once depth runs out. All three share one
 * Search object holding the position they play and undo moves on, a node counter and a stop flag.
 * Once the deadline passes, the stop flag makes every pending frame return 0, and callers discard
 * that score. The best move of each finished depth is moved to the front, so the next depth
 * searches it first.
 */
package com.cyvonor.ClientStates;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

/**
 * "Derek": iterative-deepening alpha-beta with a capture-only quiescence search and a
 * material + centralisation evaluation. Plays for whichever side is to move. Each call
 * searches its own copy of the position, so the caller's position is never touched and
 * several threads may use the engine at once.
 */
public class AlphaBetaAI implements ChessAI {

	private static final long TIME_BUDGET_MS = 1500;
	private static final int MAX_DEPTH = 32;
	private static final int MATE = 100000;
	private static final int INFINITY = 1000000;
	/**
	 * Indexed by the absolute stone value; index 0 is an empty square.
	 */
	private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 20000};
	/**
	 * Bit masks on the move short; promotion types lie between PROMOTE_KNIGHT and PROMOTE_QUEEN.
	 */
	private static final int TYPE_MASK = 0x7000, PROMOTE_QUEEN = 0x5000, PROMOTE_KNIGHT = 0x2000, CAPTURE = 0x8000;

	/** Per-search state, so one AlphaBetaAI may be shared between threads. */
	private static final class Search {
		final Position pos;
		final long deadline;
		long nodes;
		boolean stopped;

		Search(Position pos, long deadline) {
			this.pos = pos;
			this.deadline = deadline;
		}
	}

	public AlphaBetaAI() {
	}

	/** A move from pos.getAllMoves() for pos.getToPlay(), or Short.MIN_VALUE when there is none. */
	@Override
	public short getMove(Position pos) {
		// Going through the FEN gives a private position, so doMove/undoMove never touch the
		// caller's; the deadline is fixed once for the whole call.
		Search s = new Search(new Position(pos.getFEN()), System.currentTimeMillis() + TIME_BUDGET_MS);
		short[] moves = orderedMoves(s.pos, false);
		if (moves.length == 0) {
			return Short.MIN_VALUE;
		}
		short best = moves[0];
		// With a single legal move there is nothing to compare, so it is returned without any
		// search.
		for (int depth = 1; depth <= MAX_DEPTH && moves.length > 1; depth++) {
			int alpha = -INFINITY;
			// Stays 0 when no root move finished at this depth, and the previous depth's best is
			// kept.
			short depthBest = 0;
			for (short move : moves) {
				if (!play(s.pos, move)) {
					continue;
				}
				// The window only asks whether this move beats the best so far, so most later
				// moves are refuted cheaply.
				int score = -search(s, depth - 1, -INFINITY, -alpha, 1);
				s.pos.undoMove();
				if (s.stopped) {
					break;
				}
				if (score > alpha) {
					alpha = score;
					depthBest = move;
				}
			}
			if (depthBest != 0) {
				best = depthBest;
				moveToFront(moves, best);
			}
			// Mate scores lie within MAX_DEPTH of MATE, and a deeper search cannot improve a
			// forced mate.
			if (s.stopped || alpha >= MATE - MAX_DEPTH || alpha <= -MATE + MAX_DEPTH) {
				break;
			}
		}
		return best;
	}

	private int search(Search s, int depth, int alpha, int beta, int ply) {
		// The mask limits clock reads to once every 1024 nodes.
		if ((++s.nodes & 1023) == 0 && System.currentTimeMillis() > s.deadline) {
			s.stopped = true;
		}
		if (s.stopped) {
			return 0;
		}
		Position pos = s.pos;
		// Fifty-move rule: a clock of 100 half-moves is scored as a draw.
		if (pos.getHalfMoveClock() >= 100) {
			return 0;
		}
		short[] moves = orderedMoves(pos, false);
		if (moves.length == 0) {
			// Checkmate scores -MATE plus ply, so nearer mates weigh more; stalemate scores 0.
			return pos.isCheck() ? -MATE + ply : 0;
		}
		if (depth <= 0) {
			return quiesce(s, alpha, beta, ply);
		}
		for (short move : moves) {
			if (!play(pos, move)) {
				continue;
			}
			int score = -search(s, depth - 1, -beta, -alpha, ply + 1);
			pos.undoMove();
			if (s.stopped) {
				return 0;
			}
			if (score >= beta) {
				return beta;
			}
			if (score > alpha) {
				alpha = score;
			}
		}
		return alpha;
	}

	private int quiesce(Search s, int alpha, int beta, int ply) {
		if ((++s.nodes & 1023) == 0 && System.currentTimeMillis() > s.deadline) {
			s.stopped = true;
		}
		if (s.stopped) {
			return 0;
		}
		// Stand pat: the side to move may decline every capture, so the static score is a lower
		// bound.
		int standPat = evaluate(s.pos);
		if (standPat >= beta) {
			return beta;
		}
		if (standPat > alpha) {
			alpha = standPat;
		}
		// Only captures and queen promotions are searched, with no depth limit; the recursion ends
		// when they run out or time does.
		for (short move : orderedMoves(s.pos, true)) {
			if (!play(s.pos, move)) {
				continue;
			}
			int score = -quiesce(s, -beta, -alpha, ply + 1);
			s.pos.undoMove();
			if (s.stopped) {
				return 0;
			}
			if (score >= beta) {
				return beta;
			}
			if (score > alpha) {
				alpha = score;
			}
		}
		return alpha;
	}

	private static boolean play(Position pos, short move) {
		try {
			pos.doMove(move);
			return true;
		} catch (IllegalMoveException e) {
			return false;
		}
	}

	/** Legal moves without under-promotions (the board always promotes to a queen), best-looking first. */
	private static short[] orderedMoves(Position pos, boolean tacticalOnly) {
		short[] all = pos.getAllMoves();
		short[] moves = new short[all.length];
		int[] keys = new int[all.length];
		int n = 0;
		for (short move : all) {
			int type = move & TYPE_MASK;
			boolean promotes = type >= PROMOTE_KNIGHT && type <= PROMOTE_QUEEN;
			if (promotes && type != PROMOTE_QUEEN) {
				continue;
			}
			boolean capture = (move & CAPTURE) != 0;
			if (tacticalOnly && !capture && !promotes) {
				continue;
			}
			int key = promotes ? 800 : 0;
			if (capture) {
				int victim = Math.abs(pos.getStone(Move.getToSqi(move)));
				int attacker = Math.abs(pos.getStone(Move.getFromSqi(move)));
				// Most valuable victim, least valuable attacker: taking a 900 piece gives 1000 +
				// 90 minus the attacker's kind. An empty target square is scored as a pawn.
				key += 1000 + 10 * VALUE[victim == 0 ? Chess.PAWN : victim] / 100 - attacker;
			}
			int i = n++;
			// Insertion sort by descending key; equal keys keep their generation order.
			while (i > 0 && keys[i - 1] < key) {
				keys[i] = keys[i - 1];
				moves[i] = moves[i - 1];
				i--;
			}
			keys[i] = key;
			moves[i] = move;
		}
		return java.util.Arrays.copyOf(moves, n);
	}

	private static void moveToFront(short[] moves, short move) {
		for (int i = 0; i < moves.length; i++) {
			if (moves[i] == move) {
				System.arraycopy(moves, 0, moves, 1, i);
				moves[0] = move;
				return;
			}
		}
	}

	/** Material plus small bonuses for central minor pieces and advanced pawns, from the mover's view. */
	private static int evaluate(Position pos) {
		int score = 0;
		for (int sqi = 0; sqi < 64; sqi++) {
			int stone = pos.getStone(sqi);
			if (stone == 0) {
				continue;
			}
			int kind = Math.abs(stone), col = sqi & 7, row = sqi >> 3;
			// Sum of the distances to the nearest edges: 0 in a corner, 6 on the four central
			// squares.
			int centre = Math.min(col, 7 - col) + Math.min(row, 7 - row);
			int value = VALUE[kind];
			if (kind == Chess.KNIGHT || kind == Chess.BISHOP) {
				value += 5 * centre;
			} else if (kind == Chess.QUEEN) {
				value += 2 * centre;
			} else if (kind == Chess.PAWN) {
				// The sign of the stone picks the direction of advance, and columns 3 and 4 add a
				// central bonus.
				value += 6 * (stone > 0 ? row - 1 : 6 - row) + (col == 3 || col == 4 ? 8 : 0);
			}
			score += stone > 0 ? value : -value;
		}
		// Negamax needs the score from the mover's side.
		return pos.getToPlay() == Chess.WHITE ? score : -score;
	}
}
