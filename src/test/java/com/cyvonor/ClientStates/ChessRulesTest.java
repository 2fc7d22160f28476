package com.cyvonor.ClientStates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chesspresso.Chess;
import chesspresso.move.Move;

import org.junit.jupiter.api.Test;

class ChessRulesTest {

    private static short move(ChessGame g, String uci) {
        return g.findMove(Chess.coorToSqi(uci.charAt(0) - 'a', uci.charAt(1) - '1'),
            Chess.coorToSqi(uci.charAt(2) - 'a', uci.charAt(3) - '1'));
    }

    @Test
    void legalMovesOnlyAndTheFenFollowsThem() {
        ChessGame g = new ChessGame("");
        assertNotEquals(0, move(g, "e2e4"));
        assertEquals(0, move(g, "e2e5"));
        assertEquals(0, move(g, "e7e5"));
        assertFalse(g.legalMove((short) 0));
        g.doMove(move(g, "e2e4"));
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", g.position.getFEN());
        assertEquals(1, g.position.getToPlay());
    }

    @Test
    void castlingUsesTheConstantsChessStateChecks() {
        ChessGame white = new ChessGame("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        assertTrue(white.legalMove((short) 29060));
        assertTrue(white.legalMove((short) 28804));
        ChessGame black = new ChessGame("r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1");
        assertTrue(black.legalMove((short) 32700));
        assertTrue(black.legalMove((short) 32444));
        ChessGame attacked = new ChessGame("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq - 0 1");
        assertFalse(attacked.legalMove((short) 29060), "no castling through an attacked square");
    }

    @Test
    void enPassantAndPromotionToAQueen() {
        ChessGame ep = new ChessGame("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1");
        short capture = move(ep, "e5d6");
        assertNotEquals(0, capture);
        ep.doMove(capture);
        assertEquals(' ', ep.getStone(3, 4), "the passed pawn is taken");
        ChessGame promo = new ChessGame("4k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        promo.doMove(move(promo, "a7a8"));
        assertTrue(promo.position.getFEN().startsWith("Q3k3"));
    }

    @Test
    void mateStalemateAndTheFiftyMoveClock() {
        ChessGame mate = new ChessGame("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3");
        assertTrue(mate.position.isMate());
        ChessGame stale = new ChessGame("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertTrue(stale.position.isStaleMate());
        assertFalse(stale.position.isMate());
        ChessGame fifty = new ChessGame("4k3/8/8/8/8/8/8/4K2R w - - 99 80");
        fifty.doMove(move(fifty, "h1h2"));
        assertTrue(fifty.position.isTerminal());
    }

    @Test
    void theAiTakesAMateInOneAndResignsWithNoMove() {
        ChessGame g = new ChessGame("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1");
        short m = new AlphaBetaAI().getMove(g.position);
        assertEquals("a1a8", Chess.sqiToStr(Move.getFromSqi(m)) + Chess.sqiToStr(Move.getToSqi(m)));
        assertEquals("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1", g.position.getFEN(), "the position is left as it was");
        ChessGame mated = new ChessGame("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3");
        assertEquals(-32768, new AlphaBetaAI().getMove(mated.position));
    }
}
