// Stand-in for chesspresso (not served by any reachable registry), written for ChatterGames.
// Only the members ChatterGames uses. Square index sqi = row*8 + col (a1=0, h1=7, a8=56, h8=63).
package chesspresso;

public final class Chess {

    public static final int WHITE = 0;
    public static final int BLACK = 1;

    /** Piece kinds. Position.getStone returns +kind for a white stone, -kind for black, 0 for empty. */
    public static final int PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5, KING = 6;

    private Chess() {
    }

    /** col = file 0..7 (a..h), row = rank 0..7 (1..8). */
    public static int coorToSqi(int col, int row) {
        return row * 8 + col;
    }

    /** Lowercase file letter + rank digit, e.g. 12 -> "e2". */
    public static String sqiToStr(int sqi) {
        if (sqi < 0 || sqi > 63) return "-";
        return "" + (char) ('a' + (sqi & 7)) + (char) ('1' + (sqi >> 3));
    }
}
