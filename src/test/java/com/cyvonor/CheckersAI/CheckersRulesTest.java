/*
 * Checks checkers rules through CheckersBoardState.getSuccessors and the AI's choice through
 * CheckersGame.aiMove, on boards drawn as rows of text. The cases are a forced capture, a
 * multi-jump that only the jumping piece may continue, a man crowned on the far row whose move
 * then ends, the AI preferring a jump that leads to a second capture, the AI winning by leaving
 * White no move, and aiMove returning null when the AI has no move or no pieces. Squares are
 * numbered x + 8 * y.
 */
package com.cyvonor.CheckersAI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CheckersRulesTest {

    /** Rows y = 0..7 of x = 0..7: w/W a HUMAN man/king, b/B an AI man/king, '.' empty. */
    private static CheckersBoardState board(CheckersPlayer turn, String... rows) {
        // Rows not given stay empty; the no-pieces case passes a single row.
        CheckersBoardState s = new CheckersBoardState();
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < 8; x++) {
                char c = rows[y].charAt(x);
                if (c != '.') {
                    // Lower-case w picks the HUMAN side and anything else the AI; an upper-case
                    // letter makes a king.
                    s.setPiece(x + 8 * y, new CheckersPiece(Character.toLowerCase(c) == 'w' ? CheckersPlayer.HUMAN : CheckersPlayer.AI,
                        Character.isUpperCase(c)));
                }
            }
        }
        s.setTurn(turn);
        return s;
    }

    /**
     * For example pos(6, 5) is 6 + 40 = 46.
     */
    private static int pos(int x, int y) {
        return x + 8 * y;
    }

    @Test
    void aCaptureIsForcedAndAMultiJumpGoesOnWithTheSamePiece() {
        // The white man at (6,5) can jump (5,4) to (4,3) and then (3,2) to (2,1); the white man at
        // (0,6) can jump (1,5) to (2,4); the plain steps are not counted as moves.
        CheckersBoardState s = board(CheckersPlayer.HUMAN,
            "........",
            "........",
            "...b....",
            "........",
            ".....b..",
            ".b....w.",
            "w.......",
            "........");
        List<CheckersBoardState> moves = s.getSuccessors();
        assertEquals(2, moves.size(), "only the two jumps; the plain steps are not allowed");
        CheckersBoardState first = moves.stream().filter(m -> m.getFromPos() == pos(6, 5)).findFirst().get();
        assertEquals(pos(4, 3), first.getToPos());
        assertEquals(pos(4, 3), first.getDoubleJump(), "the jumper must jump again");
        assertEquals(CheckersPlayer.HUMAN, first.getTurn(), "the same side continues");

        // Only the man now on (4,3) may go on; the man at (0,6) keeps its jump for later.
        List<CheckersBoardState> again = first.getSuccessors();
        assertEquals(1, again.size(), "only the jumper may go on, not the other man's jump");
        assertEquals(pos(2, 1), again.get(0).getToPos());
        assertEquals(-1, again.get(0).getDoubleJump());
        assertEquals(CheckersPlayer.AI, again.get(0).getTurn());
        // Three AI men minus the two captured leaves one, the man at (1,5).
        assertEquals(1, again.get(0).pieceCount.get(CheckersPlayer.AI));
    }

    @Test
    void aManReachingTheFarRowIsCrownedAndHisMoveEnds() {
        // The white man at (5,2) must jump (4,1) and lands on (3,0), the far row; as a king it
        // could go on over (2,1), but the move ends.
        CheckersBoardState s = board(CheckersPlayer.HUMAN,
            "........",
            "..b.b...",
            ".....w..",
            "........",
            "........",
            "........",
            "........",
            "........");
        CheckersBoardState crowned = s.getSuccessors().get(0);
        assertEquals(pos(3, 0), crowned.getToPos());
        assertTrue(crowned.getPiece(pos(3, 0)).isKing());
        assertEquals(1, crowned.kingCount.get(CheckersPlayer.HUMAN));
        assertEquals(-1, crowned.getDoubleJump(), "a new king may not jump on in the same move");
        assertEquals(CheckersPlayer.AI, crowned.getTurn());
        assertTrue(crowned.getPiece(pos(2, 1)) != null);
    }

    @Test
    void theAiTakesTheDoubleCaptureBlocksToWinAndHasNoMoveWhenBlocked() {
        // The AI man at (2,2) can jump (3,3) to (4,4) and then (5,5) to (6,6), while the man at
        // (6,1) has only the single jump over (5,2).
        CheckersBoardState twoCaptures = board(CheckersPlayer.AI,
            "........",
            "......b.",
            "..b..w..",
            "...w....",
            "........",
            ".....w..",
            "........",
            "......w.");
        CheckersBoardState hop = new CheckersGame().aiMove(twoCaptures);
        assertEquals(pos(2, 2), hop.getFromPos(), "the jump that goes on to a second capture");
        assertEquals(pos(4, 4), hop.getDoubleJump());

        // Moving the AI king to (1,0) takes the only square the white man at (0,1) could step to,
        // and it cannot jump off the board.
        CheckersBoardState canBlock = board(CheckersPlayer.AI,
            "........",
            "w.B.....",
            "........",
            "........",
            "........",
            "........",
            "........",
            "........");
        assertEquals(pos(1, 0), new CheckersGame().aiMove(canBlock).getToPos(), "leaving White no move wins at once");

        // The AI man at (0,6) can neither step onto (1,7) nor jump over it, because that would
        // land off the board.
        CheckersBoardState blocked = board(CheckersPlayer.AI,
            "........",
            "........",
            "........",
            "........",
            "........",
            "........",
            "b.......",
            ".w......");
        assertNull(new CheckersGame().aiMove(blocked));
        assertNull(new CheckersGame().aiMove(board(CheckersPlayer.AI, "w.......")), "no pieces left");
    }
}
