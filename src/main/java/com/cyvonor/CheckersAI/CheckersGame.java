package com.cyvonor.CheckersAI;

import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Checkers AI: minimax with alpha-beta pruning over single hops.
 *
 * aiMove() plays one hop for the side to move in the given state. A multi-jump is played one
 * hop per call: the returned state then has doubleJumpPos set, and the caller asks again with
 * the same side to move.
 */
public class CheckersGame {
    /** Search depth in turns (the hops of one multi-jump count as one turn). */
    private static final int SEARCH_DEPTH = 6;
    /** Hard limit on plies, so capture extensions at the horizon always end. */
    private static final int MAX_PLY = 24;
    private static final int WIN = 1000000;

    private static final int MAN_VALUE = 100;
    private static final int KING_VALUE = 170;

    private final Random random = new Random();

    public CheckersGame() {
    }

    /**
     * Returns the state after the best hop for current.getTurn(), with fromPos/toPos of that
     * hop and doubleJumpPos = toPos when the same piece must jump again, or null when the side
     * to move has no legal move. The given state is not changed.
     */
    public CheckersBoardState aiMove(CheckersBoardState current) {
        if (current == null) return null;
        CheckersBoardState state = current.copy(); // recounts men and kings from the pieces
        if (state.getTurn() == null) state.setTurn(CheckersPlayer.AI);
        CheckersPlayer me = state.getTurn();

        List<CheckersBoardState> moves = state.getSuccessors();
        if (moves.isEmpty()) return null;
        if (moves.size() == 1) return moves.get(0);

        /* Shuffle so that equally good moves are picked at random. */
        Collections.shuffle(moves, random);
        CheckersBoardState best = null;
        int bestScore = Integer.MIN_VALUE;
        int alpha = -WIN - 1;
        for (CheckersBoardState child : moves) {
            int depth = child.getTurn() == me ? SEARCH_DEPTH : SEARCH_DEPTH - 1;
            int score = search(child, depth, alpha, WIN + 1, me, 1);
            if (score > bestScore) {
                bestScore = score;
                best = child;
            }
            alpha = Math.max(alpha, score);
        }
        return best;
    }

    /** Minimax value of s for root; root maximises, the opponent minimises. */
    private int search(CheckersBoardState s, int depth, int alpha, int beta, CheckersPlayer root, int ply) {
        List<CheckersBoardState> moves = s.getSuccessors();
        if (moves.isEmpty()) {
            /* The side to move is blocked or has no pieces: it loses. Prefer quick wins. */
            return s.getTurn() == root ? -WIN + ply : WIN - ply;
        }
        if (depth <= 0 && s.getDoubleJump() < 0 && (ply >= MAX_PLY || !isCapture(moves.get(0)))) {
            return evaluate(s, root);
        }
        if (ply >= MAX_PLY) {
            return evaluate(s, root);
        }
        boolean maximising = s.getTurn() == root;
        int value = maximising ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (CheckersBoardState child : moves) {
            int childDepth = child.getTurn() == s.getTurn() ? depth : Math.max(0, depth - 1);
            int score = search(child, childDepth, alpha, beta, root, ply + 1);
            if (maximising) {
                value = Math.max(value, score);
                alpha = Math.max(alpha, value);
            } else {
                value = Math.min(value, score);
                beta = Math.min(beta, value);
            }
            if (alpha >= beta) break;
        }
        return value;
    }

    private static boolean isCapture(CheckersBoardState hop) {
        return Math.abs(hop.getToPos() % CheckersBoardState.SIDE - hop.getFromPos() % CheckersBoardState.SIDE) == 2;
    }

    private static int evaluate(CheckersBoardState s, CheckersPlayer root) {
        return score(s, root) - score(s, root.getOpposite());
    }

    /** Material plus small bonuses for advanced men, a guarded back row and central kings. */
    private static int score(CheckersBoardState s, CheckersPlayer player) {
        int total = 0;
        int side = CheckersBoardState.SIDE;
        for (int pos = 0; pos < CheckersBoardState.SQUARES; pos++) {
            CheckersPiece p = s.getPiece(pos);
            if (p == null || p.getPlayer() != player) continue;
            int x = pos % side, y = pos / side;
            if (p.isKing()) {
                total += KING_VALUE;
                if (x >= 2 && x <= 5 && y >= 2 && y <= 5) total += 4;
            } else {
                int advanced = player == CheckersPlayer.HUMAN ? (side - 1 - y) : y;
                total += MAN_VALUE + 3 * advanced;
                if (advanced == 0) total += 6; // back row guard
                if (x == 0 || x == side - 1) total += 2; // an edge man cannot be jumped
            }
        }
        return total;
    }
}
