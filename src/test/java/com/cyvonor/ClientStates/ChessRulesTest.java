/*
 * Checks ChessGame promotion and AlphaBetaAI's move choice on positions given as FEN: a pawn
 * reaching the last rank becomes a queen, the AI finds a back-rank mate without changing the
 * position, and it returns -32768 when the side to move is already mated. move() turns a
 * four-character string such as a7a8 into from and to squares using file and rank offsets.
 */
package com.cyvonor.ClientStates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chesspresso.Chess;
import chesspresso.move.Move;

import org.junit.jupiter.api.Test;

class ChessRulesTest {

    private static short move(ChessGame g, String uci) {
        // a7 becomes file 0, rank 6.
        return g.findMove(Chess.coorToSqi(uci.charAt(0) - 'a', uci.charAt(1) - '1'),
            Chess.coorToSqi(uci.charAt(2) - 'a', uci.charAt(3) - '1'));
    }

    @Test
    void aPawnReachingTheLastRankIsPromotedToAQueen() {
        ChessGame promo = new ChessGame("4k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        promo.doMove(move(promo, "a7a8"));
        assertTrue(promo.position.getFEN().startsWith("Q3k3"));
    }

    @Test
    void theAiTakesAMateInOneAndResignsWithNoMove() {
        // The rook mates on a8 because the black king is hemmed in by its own pawns.
        ChessGame g = new ChessGame("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1");
        short m = new AlphaBetaAI().getMove(g.position);
        assertEquals("a1a8", Chess.sqiToStr(Move.getFromSqi(m)) + Chess.sqiToStr(Move.getToSqi(m)));
        assertEquals("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1", g.position.getFEN(), "the position is left as it was");
        // White to move is already checkmated, so there is no legal move.
        ChessGame mated = new ChessGame("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3");
        assertEquals(-32768, new AlphaBetaAI().getMove(mated.position));
    }
}
