package com.cyvonor.C4_AI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Connect4RulesTest {

    /** Plays the 0-based columns in turn, White (1) first. */
    private static C4Board play(int... cols) {
        C4Board b = new C4Board();
        // Players alternate as 1 (White) and -1 (Black).
        int player = 1;
        for (int c : cols) {
            b.makeMove(c, player);
            player = -player;
        }
        return b;
    }

    @Test
    void fourInARowWinsInEachDirection() {
        // White takes columns 0-2 on the bottom row, and Black stacks on top of each.
        C4Board across = play(0, 0, 1, 1, 2, 2);
        assertFalse(across.checkWinC4Board(), "three is not a win");
        across.makeMove(3, 1);
        assertTrue(across.checkWinC4Board());
        assertEquals(1, across.winner);
        // White plays 5, 5, 5, 0 while Black plays column 6 four times. Black wins in the column
        // at index 6.
        C4Board down = play(5, 6, 5, 6, 5, 6, 0, 6);
        assertTrue(down.checkWinC4Board(), "four down the last column (bX 7)");
        assertEquals(-1, down.winner);
        C4Board rising = play(0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3);
        assertTrue(rising.checkWinC4Board());
        assertEquals(1, rising.winner);
        C4Board falling = play(6, 5, 5, 4, 4, 3, 4, 3, 3, 0, 3);
        assertTrue(falling.checkWinC4Board());
        assertEquals(1, falling.winner);
    }

    @Test
    void aFullColumnAndAFullBoardTakeNoMoreDiscs() {
        // Six discs fill column 0, three for each player.
        C4Board b = play(0, 0, 0, 0, 0, 0);
        assertFalse(b.isValidMove(0));
        b.makeMove(0, 1);
        assertEquals(3, b.countDiscs(1), "the seventh disc is refused");
        // Index 7 is one past the last of the seven columns (0-6).
        assertFalse(b.isValidMove(7), "seven columns, as Main draws");
        // A drawn game: every column filled in turn, nobody with four.
        C4Board full = play(0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 3, 3,
            4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6);
        assertTrue(full.isFull());
        assertFalse(full.checkWinC4Board());
        // With no legal move, getNextMove reports column -1.
        assertEquals(-1, new MinMax().getNextMove(full).getCol(), "no column left");
    }

    @Test
    void theAiTakesItsOwnFourAndOtherwiseBlocks() {
        // White threatens 0-1-2-3 on the bottom row; Black (to move) has nothing: block at 3.
        assertEquals(3, new MinMax().getNextMove(play(0, 6, 1, 6, 2)).getCol());
        // White threatens column 0, Black has three in column 5: Black wins rather than block.
        assertEquals(5, new MinMax().getNextMove(play(0, 5, 0, 5, 0, 5, 1)).getCol());
        // A diagonal four for White at column 3 is blocked as well.
        assertEquals(3, new MinMax().getNextMove(play(0, 1, 1, 6, 2, 2, 2, 3, 3, 3, 5)).getCol());
    }
}
