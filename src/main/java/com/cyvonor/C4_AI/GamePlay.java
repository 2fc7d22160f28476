package com.cyvonor.C4_AI;

/** A move chosen by MinMax: the 0-based column. */
public class GamePlay {
    private final int col;

    public GamePlay(int col) {
        this.col = col;
    }

    /** 0-based column of the drop, or -1 when the board is full. */
    public int getCol() {
        return col;
    }
}
