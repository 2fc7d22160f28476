package com.cyvonor.CheckersAI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One checkers position for the AI.
 *
 * Squares are numbered pos = x + 8*y with x = bX-1 and y = bY-1 (0..63). HUMAN (White) men
 * move toward y = 0 and are crowned there; AI (Black) men move toward y = 7. Men move and
 * capture forward only, kings move and capture one square in all four diagonals, and a
 * capture is always forced. A state produced by a hop records that hop in fromPos/toPos;
 * doubleJumpPos is the square whose piece must keep jumping (-1 when there is none).
 */
public class CheckersBoardState {
    static final int SIDE = 8;
    static final int SQUARES = SIDE * SIDE;

    /** Diagonal directions: {dx, dy}. */
    private static final int[][] DIRECTIONS = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};

    private final CheckersPiece[] board = new CheckersPiece[SQUARES];
    private CheckersPlayer turn = CheckersPlayer.HUMAN;
    private int fromPos = -1;
    private int toPos = -1;
    private int doubleJumpPos = -1;

    public HashMap<CheckersPlayer, Integer> pieceCount = new HashMap<CheckersPlayer, Integer>();
    public HashMap<CheckersPlayer, Integer> kingCount = new HashMap<CheckersPlayer, Integer>();

    public CheckersBoardState() {
        pieceCount.put(CheckersPlayer.HUMAN, 0);
        pieceCount.put(CheckersPlayer.AI, 0);
        kingCount.put(CheckersPlayer.HUMAN, 0);
        kingCount.put(CheckersPlayer.AI, 0);
    }

    // ---- accessors used by CheckersState -------------------------------------------------

    public int getFromPos() {
        return fromPos;
    }

    public void setFromPos(int fromPos) {
        this.fromPos = fromPos;
    }

    public int getToPos() {
        return toPos;
    }

    public void setToPos(int toPos) {
        this.toPos = toPos;
    }

    public CheckersPlayer getTurn() {
        return turn;
    }

    public void setTurn(CheckersPlayer turn) {
        this.turn = turn;
    }

    public int getDoubleJump() {
        return doubleJumpPos;
    }

    public void setDoubleJumpPos(int doubleJumpPos) {
        this.doubleJumpPos = doubleJumpPos;
    }

    /** Squares outside 0..63 are ignored (the caller's board scan can produce them). */
    public void setPiece(int pos, CheckersPiece piece) {
        if (pos >= 0 && pos < SQUARES) {
            board[pos] = piece;
        }
    }

    CheckersPiece getPiece(int pos) {
        return (pos >= 0 && pos < SQUARES) ? board[pos] : null;
    }

    // ---- rules -------------------------------------------------------------------------

    /** Copies the board and recounts men and kings from the pieces themselves. */
    CheckersBoardState copy() {
        CheckersBoardState s = new CheckersBoardState();
        System.arraycopy(board, 0, s.board, 0, SQUARES);
        s.turn = turn;
        s.fromPos = fromPos;
        s.toPos = toPos;
        s.doubleJumpPos = doubleJumpPos;
        s.recount();
        return s;
    }

    void recount() {
        int humanPieces = 0, aiPieces = 0, humanKings = 0, aiKings = 0;
        for (CheckersPiece p : board) {
            if (p == null || p.getPlayer() == null) continue;
            if (p.getPlayer() == CheckersPlayer.HUMAN) {
                humanPieces++;
                if (p.isKing()) humanKings++;
            } else {
                aiPieces++;
                if (p.isKing()) aiKings++;
            }
        }
        pieceCount = new HashMap<CheckersPlayer, Integer>();
        pieceCount.put(CheckersPlayer.HUMAN, humanPieces);
        pieceCount.put(CheckersPlayer.AI, aiPieces);
        kingCount = new HashMap<CheckersPlayer, Integer>();
        kingCount.put(CheckersPlayer.HUMAN, humanKings);
        kingCount.put(CheckersPlayer.AI, aiKings);
    }

    private static boolean onBoard(int x, int y) {
        return x >= 0 && x < SIDE && y >= 0 && y < SIDE;
    }

    /** Forward direction along y for a man of this player. */
    private static int forward(CheckersPlayer player) {
        return player == CheckersPlayer.HUMAN ? -1 : 1;
    }

    private static int crownRow(CheckersPlayer player) {
        return player == CheckersPlayer.HUMAN ? 0 : SIDE - 1;
    }

    private static boolean canGo(CheckersPiece piece, int dy) {
        return piece.isKing() || dy == forward(piece.getPlayer());
    }

    /** Landing squares of the single jumps available to the piece on pos. */
    List<Integer> jumpsFrom(int pos) {
        List<Integer> result = new ArrayList<Integer>();
        CheckersPiece piece = getPiece(pos);
        if (piece == null || piece.getPlayer() == null) return result;
        int x = pos % SIDE, y = pos / SIDE;
        for (int[] d : DIRECTIONS) {
            if (!canGo(piece, d[1])) continue;
            int mx = x + d[0], my = y + d[1];
            int lx = x + 2 * d[0], ly = y + 2 * d[1];
            if (!onBoard(lx, ly)) continue;
            CheckersPiece over = board[mx + SIDE * my];
            if (over != null && over.getPlayer() != null && over.getPlayer() != piece.getPlayer()
                    && board[lx + SIDE * ly] == null) {
                result.add(lx + SIDE * ly);
            }
        }
        return result;
    }

    /** Landing squares of the plain (non-capturing) steps available to the piece on pos. */
    private List<Integer> stepsFrom(int pos) {
        List<Integer> result = new ArrayList<Integer>();
        CheckersPiece piece = getPiece(pos);
        if (piece == null || piece.getPlayer() == null) return result;
        int x = pos % SIDE, y = pos / SIDE;
        for (int[] d : DIRECTIONS) {
            if (!canGo(piece, d[1])) continue;
            int nx = x + d[0], ny = y + d[1];
            if (onBoard(nx, ny) && board[nx + SIDE * ny] == null) {
                result.add(nx + SIDE * ny);
            }
        }
        return result;
    }

    /**
     * Every state reachable by one hop of the side to move. Captures come first and are
     * forced; during a multi-jump only further jumps by the jumping piece are legal.
     * An empty list means the side to move is blocked (or has no pieces).
     */
    List<CheckersBoardState> getSuccessors() {
        List<CheckersBoardState> successors = new ArrayList<CheckersBoardState>();
        if (doubleJumpPos >= 0) {
            CheckersPiece jumper = getPiece(doubleJumpPos);
            if (jumper != null && jumper.getPlayer() == turn) {
                for (int to : jumpsFrom(doubleJumpPos)) {
                    successors.add(applyHop(doubleJumpPos, to));
                }
                return successors;
            }
            /* The square does not hold a piece of the side to move: treat it as a normal turn. */
        }
        for (int pos = 0; pos < SQUARES; pos++) {
            CheckersPiece p = board[pos];
            if (p == null || p.getPlayer() != turn) continue;
            for (int to : jumpsFrom(pos)) {
                successors.add(applyHop(pos, to));
            }
        }
        if (!successors.isEmpty()) return successors;
        for (int pos = 0; pos < SQUARES; pos++) {
            CheckersPiece p = board[pos];
            if (p == null || p.getPlayer() != turn) continue;
            for (int to : stepsFrom(pos)) {
                successors.add(applyHop(pos, to));
            }
        }
        return successors;
    }

    /** Plays one hop (a step or a single jump) and returns the new state. */
    private CheckersBoardState applyHop(int from, int to) {
        CheckersBoardState s = new CheckersBoardState();
        System.arraycopy(board, 0, s.board, 0, SQUARES);
        CheckersPiece piece = board[from];
        int fx = from % SIDE, fy = from / SIDE, tx = to % SIDE, ty = to / SIDE;
        boolean capture = Math.abs(tx - fx) == 2;
        s.board[from] = null;
        if (capture) {
            s.board[(fx + tx) / 2 + SIDE * ((fy + ty) / 2)] = null;
        }
        boolean crowned = !piece.isKing() && ty == crownRow(piece.getPlayer());
        /* Pieces are shared between states, so crowning makes a new piece. */
        s.board[to] = crowned ? new CheckersPiece(piece.getPlayer(), true) : piece;
        s.fromPos = from;
        s.toPos = to;
        if (capture && !crowned && !s.jumpsFrom(to).isEmpty()) {
            s.doubleJumpPos = to;
            s.turn = turn;
        } else {
            s.doubleJumpPos = -1;
            s.turn = turn.getOpposite();
        }
        s.recount();
        return s;
    }
}
