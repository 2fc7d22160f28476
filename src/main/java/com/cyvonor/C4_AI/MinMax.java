package com.cyvonor.C4_AI;

/**
 * Connect 4 AI: negamax with alpha-beta pruning to a fixed depth.
 *
 * The side to move is worked out from the disc counts (White, 1, moves first), so the same
 * object can play either colour. An immediate win is always taken and an immediate four by
 * the opponent is always blocked. The board passed in is never changed.
 */
public class MinMax {
    private static final int MAX_DEPTH = 6;
    private static final int WIN = 1000000;

    /** Columns searched from the centre outward, which makes the pruning much better. */
    private static final int[] ORDER = new int[C4Board.COLUMNS];
    static {
        int centre = (C4Board.COLUMNS - 1) / 2;
        for (int i = 0; i < C4Board.COLUMNS; i++) {
            int offset = (i + 1) / 2;
            ORDER[i] = (i % 2 == 1) ? centre + offset : centre - offset;
        }
    }

    public MinMax() {
    }

    /** Best drop for the side to move; getCol() is -1 only when every column is full. */
    public GamePlay getNextMove(C4Board board) {
        C4Board b = board.boardWithExpansion(board);
        int me = sideToMove(b);

        /* 1. Win now. */
        for (int c : ORDER) {
            if (b.isValidMove(c) && winsWith(b, c, me)) {
                return new GamePlay(c);
            }
        }
        /* 2. Block the opponent's four. */
        for (int c : ORDER) {
            if (b.isValidMove(c) && winsWith(b, c, -me)) {
                return new GamePlay(c);
            }
        }
        /* 3. Search. */
        int bestCol = -1;
        int bestScore = Integer.MIN_VALUE;
        int alpha = -WIN - 1;
        for (int c : ORDER) {
            if (!b.isValidMove(c)) continue;
            b.makeMove(c, me);
            int score = -negamax(b, MAX_DEPTH - 1, -WIN - 1, -alpha, -me, 1);
            b.undoMove(c);
            if (score > bestScore) {
                bestScore = score;
                bestCol = c;
            }
            alpha = Math.max(alpha, score);
        }
        return new GamePlay(bestCol);
    }

    /** White (1) moves first, so with equal disc counts it is White's turn. */
    static int sideToMove(C4Board b) {
        return b.countDiscs(1) > b.countDiscs(-1) ? -1 : 1;
    }

    private static boolean winsWith(C4Board b, int col, int player) {
        b.makeMove(col, player);
        boolean win = b.topDiscWins(col);
        b.undoMove(col);
        return win;
    }

    /** Value of the position for player, who is to move. */
    private int negamax(C4Board b, int depth, int alpha, int beta, int player, int ply) {
        boolean anyMove = false;
        for (int c : ORDER) {
            if (b.isValidMove(c)) {
                anyMove = true;
                if (winsWith(b, c, player)) return WIN - ply;
            }
        }
        if (!anyMove) return 0; // full board: draw
        if (depth <= 0) return evaluate(b, player);

        int best = Integer.MIN_VALUE;
        for (int c : ORDER) {
            if (!b.isValidMove(c)) continue;
            b.makeMove(c, player);
            int score = -negamax(b, depth - 1, -beta, -alpha, -player, ply + 1);
            b.undoMove(c);
            if (score > best) best = score;
            if (best > alpha) alpha = best;
            if (alpha >= beta) break;
        }
        return best;
    }

    /** Heuristic: open lines of two and three, and discs near the centre. */
    private static int evaluate(C4Board b, int player) {
        int score = 0;
        int[][] dirs = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        for (int r = 0; r < C4Board.ROWS; r++) {
            for (int c = 0; c < C4Board.COLUMNS; c++) {
                for (int[] d : dirs) {
                    int er = r + 3 * d[0], ec = c + 3 * d[1];
                    if (er < 0 || er >= C4Board.ROWS || ec < 0 || ec >= C4Board.COLUMNS) continue;
                    int mine = 0, theirs = 0;
                    for (int i = 0; i < 4; i++) {
                        int p = b.get(r + i * d[0], c + i * d[1]);
                        if (p == player) mine++;
                        else if (p == -player) theirs++;
                    }
                    score += window(mine, theirs) - window(theirs, mine);
                }
                int p = b.get(r, c);
                if (p != C4Board.EMPTY) {
                    int bonus = 4 - Math.min(4, Math.abs(2 * c - (C4Board.COLUMNS - 1)) / 2);
                    score += p == player ? bonus : -bonus;
                }
            }
        }
        return score;
    }

    private static int window(int own, int other) {
        if (other > 0) return 0;
        if (own == 3) return 20;
        if (own == 2) return 4;
        return 0;
    }
}
