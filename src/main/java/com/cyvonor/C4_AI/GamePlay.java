package com.cyvonor.C4_AI;

/** A move chosen by MinMax: the 0-based column and its search value. */
public class GamePlay {
    private final int col;
    private final int value;

    public GamePlay(int col, int value) {
        this.col = col;
        this.value = value;
    }

    /** 0-based column of the drop, or -1 when the board is full. */
    public int getCol() {
        return col;
    }

    public int getValue() {
        return value;
    }
}
