package com.cyvonor.C4_AI;

/**
 * Connect 4 board for the AI, matching Main's frame: 7 columns (Connect4State's bX 1..7) by 6 rows.
 *
 * Cells hold 1 (White / human), -1 (Black / AI) or 0 (empty). Row 0 is the top row, so
 * board row r is Connect4State's bY = r + 1 (bY 6 is the bottom). Columns are 0-based here.
 */
public class C4Board {
    static final int COLUMNS = 7;
    static final int ROWS = 6;
    static final int EMPTY = 0;

    private final int[][] grid = new int[ROWS][COLUMNS];

    /** The player (1 or -1) with four in a row, as found by checkWinC4Board(); 0 for none. */
    public int winner = EMPTY;

    public C4Board() {
    }

    /** Returns a deep copy of b (this board is not used). */
    public C4Board boardWithExpansion(C4Board b) {
        C4Board copy = new C4Board();
        for (int r = 0; r < ROWS; r++) {
            System.arraycopy(b.grid[r], 0, copy.grid[r], 0, COLUMNS);
        }
        copy.winner = b.winner;
        return copy;
    }

    /** True when col0 is a column of this board and it still has room. Never throws. */
    public boolean isValidMove(int col0) {
        return col0 >= 0 && col0 < COLUMNS && grid[0][col0] == EMPTY;
    }

    /** Drops a disc of player (1 or -1) into the lowest empty cell of column col0. */
    public void makeMove(int col0, int player) {
        if (!isValidMove(col0)) {
            System.err.println("[C4Board] ignored move into column " + col0 + " (full or off the board)");
            return;
        }
        int row = ROWS - 1;
        while (grid[row][col0] != EMPTY) {
            row--;
        }
        grid[row][col0] = player;
    }

    /** Takes the top disc out of column col0 again (used by the search). */
    void undoMove(int col0) {
        for (int row = 0; row < ROWS; row++) {
            if (grid[row][col0] != EMPTY) {
                grid[row][col0] = EMPTY;
                return;
            }
        }
    }

    /** True if any line of four exists; winner is then set to that line's player. */
    public boolean checkWinC4Board() {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                int p = grid[r][c];
                if (p == EMPTY) continue;
                if (line(r, c, 0, 1, p) || line(r, c, 1, 0, p) || line(r, c, 1, 1, p) || line(r, c, 1, -1, p)) {
                    winner = p;
                    return true;
                }
            }
        }
        return false;
    }

    public void setWinner(int winner) {
        this.winner = winner;
    }

    public void printBoard() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < ROWS; r++) {
            sb.append('|');
            for (int c = 0; c < COLUMNS; c++) {
                int p = grid[r][c];
                sb.append(p == 1 ? 'W' : p == -1 ? 'B' : '.').append('|');
            }
            sb.append(System.lineSeparator());
        }
        for (int c = 0; c < COLUMNS; c++) {
            sb.append(' ').append((c + 1) % 10);
        }
        System.out.println(sb);
    }

    // ---- helpers for MinMax ------------------------------------------------------------

    int get(int row, int col) {
        return grid[row][col];
    }

    int countDiscs(int player) {
        int n = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                if (grid[r][c] == player) n++;
            }
        }
        return n;
    }

    public boolean isFull() {
        for (int c = 0; c < COLUMNS; c++) {
            if (grid[0][c] == EMPTY) return false;
        }
        return true;
    }

    /** True if the top disc of column col0 is part of a line of four. */
    boolean topDiscWins(int col0) {
        int row = 0;
        while (row < ROWS && grid[row][col0] == EMPTY) row++;
        if (row == ROWS) return false;
        int p = grid[row][col0];
        return run(row, col0, 0, 1, p) + run(row, col0, 0, -1, p) >= 3
            || run(row, col0, 1, 0, p) + run(row, col0, -1, 0, p) >= 3
            || run(row, col0, 1, 1, p) + run(row, col0, -1, -1, p) >= 3
            || run(row, col0, 1, -1, p) + run(row, col0, -1, 1, p) >= 3;
    }

    /** Number of player's discs next to (row, col) going in direction (dr, dc). */
    private int run(int row, int col, int dr, int dc, int player) {
        int n = 0;
        int r = row + dr, c = col + dc;
        while (r >= 0 && r < ROWS && c >= 0 && c < COLUMNS && grid[r][c] == player) {
            n++;
            r += dr;
            c += dc;
        }
        return n;
    }

    private boolean line(int r, int c, int dr, int dc, int player) {
        int er = r + 3 * dr, ec = c + 3 * dc;
        if (er < 0 || er >= ROWS || ec < 0 || ec >= COLUMNS) return false;
        for (int i = 1; i < 4; i++) {
            if (grid[r + i * dr][c + i * dc] != player) return false;
        }
        return true;
    }
}
