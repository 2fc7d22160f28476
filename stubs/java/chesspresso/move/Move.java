// Stand-in for chesspresso (not served by any reachable registry), written for ChatterGames.
// Short move encoding: bits 0-5 from sqi, 6-11 to sqi, 12-14 type (0x7000 castle, 0x6000 en passant,
// 0x5000/0x4000/0x3000/0x2000 promote Q/R/B/N, 0x1000 normal), bit 15 capture. 0 is no move.
package chesspresso.move;

public class Move {

    public static final short NO_MOVE = 0;
    public static final short WHITE_SHORT_CASTLE = 29060; // 0x7184 e1g1
    public static final short WHITE_LONG_CASTLE = 28804;  // 0x7084 e1c1
    public static final short BLACK_SHORT_CASTLE = 32700; // 0x7FBC e8g8
    public static final short BLACK_LONG_CASTLE = 32444;  // 0x7EBC e8c8

    private final short move;

    public Move(short move) {
        this.move = move;
    }

    public static int getFromSqi(short move) {
        return move & 0x3F;
    }

    public static int getToSqi(short move) {
        return (move >>> 6) & 0x3F;
    }

    @Override
    public String toString() {
        return chesspresso.Chess.sqiToStr(getFromSqi(move)) + chesspresso.Chess.sqiToStr(getToSqi(move));
    }
}
