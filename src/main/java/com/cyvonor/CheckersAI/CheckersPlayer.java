package com.cyvonor.CheckersAI;

/** The two sides of a checkers game. HUMAN is White (men move toward y = 0),
 *  AI is Black (men move toward y = 7). */
public enum CheckersPlayer {
    HUMAN, AI;

    public CheckersPlayer getOpposite() {
        return this == HUMAN ? AI : HUMAN;
    }
}
