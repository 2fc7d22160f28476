// Stand-in for chesspresso (not served by any reachable registry), written for ChatterGames.
// A self-contained 64-square mailbox position with legal move generation in chesspresso's short
// move encoding (see chesspresso.move.Move). All state is per instance; the static tables are constant.
package chesspresso.position;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import java.util.Arrays;

public class Position {

    private static final int NORMAL = 0x1000, CASTLE = 0x7000, EP = 0x6000, CAPTURE = 0x8000;
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] KING_STEPS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final int[][] ROOK_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP_DIRS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final String PIECE_CHARS = ".PNBRQK";
    /** Castling rights: 1 = K, 2 = Q, 4 = k, 8 = q. A move touching a square keeps only these rights. */
    private static final int[] CASTLE_KEEP = new int[64];

    static {
        Arrays.fill(CASTLE_KEEP, 15);
        CASTLE_KEEP[0] = 15 & ~2;
        CASTLE_KEEP[4] = 15 & ~3;
        CASTLE_KEEP[7] = 15 & ~1;
        CASTLE_KEEP[56] = 15 & ~8;
        CASTLE_KEEP[60] = 15 & ~12;
        CASTLE_KEEP[63] = 15 & ~4;
    }

    private final int[] board = new int[64]; // +kind white, -kind black, 0 empty
    private int toPlay = Chess.WHITE;
    private int castles;
    private int epSqi = -1;
    private int halfMoveClock;
    private int fullMoveNumber = 1;

    // undo stack
    private short[] hMove = new short[32];
    private int[] hCaptured = new int[32], hCastles = new int[32], hEp = new int[32], hHalf = new int[32];
    private int hSize;

    /** Parses a FEN; the side, castling, e.p. and clock fields may be missing. Bad input throws IllegalArgumentException. */
    public Position(String fen) {
        if (fen == null || fen.trim().isEmpty()) throw new IllegalArgumentException("empty FEN");
        String[] f = fen.trim().split("\\s+");
        String[] ranks = f[0].split("/", -1);
        if (ranks.length != 8) throw new IllegalArgumentException("FEN needs 8 ranks: " + fen);
        int[] kings = new int[2];
        for (int i = 0; i < 8; i++) {
            int row = 7 - i, col = 0;
            for (char ch : ranks[i].toCharArray()) {
                if (ch >= '1' && ch <= '8') {
                    col += ch - '0';
                } else {
                    int kind = PIECE_CHARS.indexOf(Character.toUpperCase(ch));
                    if (kind <= 0 || col > 7) throw new IllegalArgumentException("bad FEN rank '" + ranks[i] + "': " + fen);
                    boolean white = Character.isUpperCase(ch);
                    if (kind == Chess.KING) kings[white ? 0 : 1]++;
                    if (kind == Chess.PAWN && (row == 0 || row == 7)) throw new IllegalArgumentException("pawn on rank 1/8: " + fen);
                    board[row * 8 + col++] = white ? kind : -kind;
                }
            }
            if (col != 8) throw new IllegalArgumentException("bad FEN rank '" + ranks[i] + "': " + fen);
        }
        if (kings[0] != 1 || kings[1] != 1) throw new IllegalArgumentException("FEN needs one king per side: " + fen);
        if (f.length > 1) {
            if (f[1].equals("w")) toPlay = Chess.WHITE;
            else if (f[1].equals("b")) toPlay = Chess.BLACK;
            else throw new IllegalArgumentException("bad side to move: " + fen);
        }
        if (f.length > 2 && !f[2].equals("-")) {
            for (char ch : f[2].toCharArray()) {
                int bit = "KQkq".indexOf(ch);
                if (bit < 0) throw new IllegalArgumentException("bad castling field: " + fen);
                castles |= 1 << bit;
            }
        }
        if (f.length > 3 && !f[3].equals("-")) {
            String ep = f[3];
            if (ep.length() != 2 || ep.charAt(0) < 'a' || ep.charAt(0) > 'h' || ep.charAt(1) < '1' || ep.charAt(1) > '8')
                throw new IllegalArgumentException("bad e.p. square: " + fen);
            epSqi = Chess.coorToSqi(ep.charAt(0) - 'a', ep.charAt(1) - '1');
        }
        if (f.length > 4) halfMoveClock = Math.max(0, Integer.parseInt(f[4]));
        if (f.length > 5) fullMoveNumber = Math.max(1, Integer.parseInt(f[5]));
    }

    public String getFEN() {
        StringBuilder sb = new StringBuilder();
        for (int row = 7; row >= 0; row--) {
            int empty = 0;
            for (int col = 0; col < 8; col++) {
                int s = board[row * 8 + col];
                if (s == 0) {
                    empty++;
                    continue;
                }
                if (empty > 0) sb.append(empty);
                empty = 0;
                char ch = PIECE_CHARS.charAt(Math.abs(s));
                sb.append(s > 0 ? ch : Character.toLowerCase(ch));
            }
            if (empty > 0) sb.append(empty);
            if (row > 0) sb.append('/');
        }
        sb.append(toPlay == Chess.WHITE ? " w " : " b ");
        if (castles == 0) sb.append('-');
        for (int i = 0; i < 4; i++) if ((castles & (1 << i)) != 0) sb.append("KQkq".charAt(i));
        sb.append(' ').append(epSqi < 0 ? "-" : Chess.sqiToStr(epSqi));
        return sb.append(' ').append(halfMoveClock).append(' ').append(fullMoveNumber).toString();
    }

    public int getToPlay() {
        return toPlay;
    }

    /** The stone on sqi: +Chess.PAWN..+Chess.KING for White, negative for Black, 0 for empty or out of range. */
    public int getStone(int sqi) {
        return sqi < 0 || sqi > 63 ? 0 : board[sqi];
    }

    /** Plies since the last capture or pawn move. */
    public int getHalfMoveClock() {
        return halfMoveClock;
    }

    public boolean isCheck() {
        return isAttacked(kingSqi(toPlay), 1 - toPlay);
    }

    public boolean canMove() {
        short[] buf = new short[256];
        int n = pseudoMoves(buf);
        for (int i = 0; i < n; i++) if (isLegal(buf[i])) return true;
        return false;
    }

    public boolean isMate() {
        return isCheck() && !canMove();
    }

    public boolean isStaleMate() {
        return !isCheck() && !canMove();
    }

    public boolean isTerminal() {
        return !canMove() || halfMoveClock >= 100;
    }

    /** All legal moves for the side to move (all four promotion pieces). */
    public short[] getAllMoves() {
        short[] buf = new short[256];
        int n = pseudoMoves(buf), k = 0;
        for (int i = 0; i < n; i++) if (isLegal(buf[i])) buf[k++] = buf[i];
        return Arrays.copyOf(buf, k);
    }

    /** The last move played on this object, or null if none since construction. */
    public Move getLastMove() {
        return hSize == 0 ? null : new Move(hMove[hSize - 1]);
    }

    public short getLastShortMove() {
        return hSize == 0 ? Move.NO_MOVE : hMove[hSize - 1];
    }

    public void doMove(short move) throws IllegalMoveException {
        int from = move & 63;
        short[] buf = new short[64];
        int n = board[from] * sign(toPlay) > 0 ? pieceMoves(from, buf, 0) : 0;
        for (int i = 0; i < n; i++) {
            if (buf[i] == move) {
                make(move);
                if (!isAttacked(kingSqi(1 - toPlay), toPlay)) return;
                undoMove();
                break;
            }
        }
        throw new IllegalMoveException("illegal move " + move + " (" + new Move(move) + ") in " + getFEN());
    }

    /** Takes back the last move played on this object; false if there is none. */
    public boolean undoMove() {
        if (hSize == 0) return false;
        hSize--;
        int m = hMove[hSize], from = m & 63, to = (m >>> 6) & 63, type = m & 0x7000;
        toPlay = 1 - toPlay;
        if (toPlay == Chess.BLACK) fullMoveNumber--;
        castles = hCastles[hSize];
        epSqi = hEp[hSize];
        halfMoveClock = hHalf[hSize];
        int s = sign(toPlay);
        board[from] = type >= 0x2000 && type <= 0x5000 ? s * Chess.PAWN : board[to];
        board[to] = hCaptured[hSize];
        if (type == EP) {
            board[to - 8 * s] = -s * Chess.PAWN;
        } else if (type == CASTLE) {
            int rookFrom = to > from ? from + 3 : from - 4, rookTo = to > from ? from + 1 : from - 1;
            board[rookFrom] = board[rookTo];
            board[rookTo] = 0;
        }
        return true;
    }

    // ---- internals ------------------------------------------------------------------------

    private static int sign(int colour) {
        return colour == Chess.WHITE ? 1 : -1;
    }

    private int kingSqi(int colour) {
        int k = sign(colour) * Chess.KING;
        for (int i = 0; i < 64; i++) if (board[i] == k) return i;
        return -1;
    }

    private boolean isLegal(short move) {
        make(move);
        boolean ok = !isAttacked(kingSqi(1 - toPlay), toPlay);
        undoMove();
        return ok;
    }

    /** Plays a pseudo-legal move without any check. */
    private void make(short m) {
        if (hSize == hMove.length) {
            int len = hSize * 2;
            hMove = Arrays.copyOf(hMove, len);
            hCaptured = Arrays.copyOf(hCaptured, len);
            hCastles = Arrays.copyOf(hCastles, len);
            hEp = Arrays.copyOf(hEp, len);
            hHalf = Arrays.copyOf(hHalf, len);
        }
        int from = m & 63, to = (m >>> 6) & 63, type = m & 0x7000, s = sign(toPlay);
        int piece = board[from], captured = board[to];
        hMove[hSize] = m;
        hCaptured[hSize] = captured;
        hCastles[hSize] = castles;
        hEp[hSize] = epSqi;
        hHalf[hSize++] = halfMoveClock;
        board[to] = piece;
        board[from] = 0;
        if (type == EP) {
            board[to - 8 * s] = 0;
        } else if (type == CASTLE) {
            int rookFrom = to > from ? from + 3 : from - 4, rookTo = to > from ? from + 1 : from - 1;
            board[rookTo] = board[rookFrom];
            board[rookFrom] = 0;
        } else if (type >= 0x2000 && type <= 0x5000) {
            board[to] = s * (Chess.KNIGHT + (type >> 12) - 2);
        }
        boolean pawn = Math.abs(piece) == Chess.PAWN;
        epSqi = pawn && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        halfMoveClock = pawn || (m & CAPTURE) != 0 ? 0 : halfMoveClock + 1;
        castles &= CASTLE_KEEP[from] & CASTLE_KEEP[to];
        if (toPlay == Chess.BLACK) fullMoveNumber++;
        toPlay = 1 - toPlay;
    }

    private int pseudoMoves(short[] buf) {
        int n = 0, s = sign(toPlay);
        for (int sqi = 0; sqi < 64; sqi++) if (board[sqi] * s > 0) n = pieceMoves(sqi, buf, n);
        return n;
    }

    private static short encode(int from, int to, int type, boolean capture) {
        return (short) (from | (to << 6) | type | (capture ? CAPTURE : 0));
    }

    /** Appends the pseudo-legal moves of the side-to-move piece on sqi (castling fully checked). */
    private int pieceMoves(int sqi, short[] buf, int n) {
        int s = sign(toPlay), kind = board[sqi] * s, col = sqi & 7, row = sqi >> 3;
        if (kind == Chess.PAWN) {
            int r1 = row + s;
            boolean promo = r1 == 7 || r1 == 0;
            if (board[sqi + 8 * s] == 0) {
                n = addPawn(buf, n, sqi, sqi + 8 * s, false, promo);
                if (row == (s > 0 ? 1 : 6) && board[sqi + 16 * s] == 0) buf[n++] = encode(sqi, sqi + 16 * s, NORMAL, false);
            }
            for (int dc = -1; dc <= 1; dc += 2) {
                int c = col + dc, to = r1 * 8 + c;
                if (c < 0 || c > 7) continue;
                if (board[to] * s < 0) {
                    n = addPawn(buf, n, sqi, to, true, promo);
                } else if (to == epSqi && board[to] == 0 && r1 == (s > 0 ? 5 : 2) && board[to - 8 * s] == -s * Chess.PAWN) {
                    buf[n++] = encode(sqi, to, EP, true);
                }
            }
            return n;
        }
        if (kind == Chess.KNIGHT || kind == Chess.KING) {
            for (int[] st : kind == Chess.KNIGHT ? KNIGHT_STEPS : KING_STEPS) {
                int c = col + st[0], r = row + st[1];
                if (c < 0 || c > 7 || r < 0 || r > 7 || board[r * 8 + c] * s > 0) continue;
                buf[n++] = encode(sqi, r * 8 + c, NORMAL, board[r * 8 + c] != 0);
            }
            if (kind == Chess.KING) n = castleMoves(buf, n);
            return n;
        }
        if (kind == Chess.ROOK || kind == Chess.QUEEN) n = slide(buf, n, sqi, ROOK_DIRS, s);
        if (kind == Chess.BISHOP || kind == Chess.QUEEN) n = slide(buf, n, sqi, BISHOP_DIRS, s);
        return n;
    }

    private int addPawn(short[] buf, int n, int from, int to, boolean capture, boolean promo) {
        if (!promo) {
            buf[n++] = encode(from, to, NORMAL, capture);
        } else {
            for (int type = 0x5000; type >= 0x2000; type -= 0x1000) buf[n++] = encode(from, to, type, capture);
        }
        return n;
    }

    private int slide(short[] buf, int n, int sqi, int[][] dirs, int s) {
        for (int[] d : dirs) {
            for (int c = (sqi & 7) + d[0], r = (sqi >> 3) + d[1]; c >= 0 && c < 8 && r >= 0 && r < 8; c += d[0], r += d[1]) {
                int t = board[r * 8 + c];
                if (t * s > 0) break;
                buf[n++] = encode(sqi, r * 8 + c, NORMAL, t != 0);
                if (t != 0) break;
            }
        }
        return n;
    }

    private int castleMoves(short[] buf, int n) {
        int s = sign(toPlay), home = toPlay == Chess.WHITE ? 4 : 60, enemy = 1 - toPlay;
        int shortBit = toPlay == Chess.WHITE ? 1 : 4, longBit = shortBit << 1;
        if (board[home] != s * Chess.KING || (castles & (shortBit | longBit)) == 0 || isAttacked(home, enemy)) return n;
        if ((castles & shortBit) != 0 && board[home + 3] == s * Chess.ROOK && board[home + 1] == 0 && board[home + 2] == 0
                && !isAttacked(home + 1, enemy) && !isAttacked(home + 2, enemy)) {
            buf[n++] = toPlay == Chess.WHITE ? Move.WHITE_SHORT_CASTLE : Move.BLACK_SHORT_CASTLE;
        }
        if ((castles & longBit) != 0 && board[home - 4] == s * Chess.ROOK && board[home - 1] == 0 && board[home - 2] == 0
                && board[home - 3] == 0 && !isAttacked(home - 1, enemy) && !isAttacked(home - 2, enemy)) {
            buf[n++] = toPlay == Chess.WHITE ? Move.WHITE_LONG_CASTLE : Move.BLACK_LONG_CASTLE;
        }
        return n;
    }

    /** Is sqi attacked by a stone of colour by? */
    private boolean isAttacked(int sqi, int by) {
        if (sqi < 0) return false;
        int s = sign(by), col = sqi & 7, row = sqi >> 3, pr = row - s;
        if (pr >= 0 && pr < 8) {
            if (col > 0 && board[pr * 8 + col - 1] == s * Chess.PAWN) return true;
            if (col < 7 && board[pr * 8 + col + 1] == s * Chess.PAWN) return true;
        }
        if (stepAttack(col, row, KNIGHT_STEPS, s * Chess.KNIGHT) || stepAttack(col, row, KING_STEPS, s * Chess.KING)) return true;
        return rayAttack(col, row, ROOK_DIRS, s * Chess.ROOK, s * Chess.QUEEN)
                || rayAttack(col, row, BISHOP_DIRS, s * Chess.BISHOP, s * Chess.QUEEN);
    }

    private boolean stepAttack(int col, int row, int[][] steps, int stone) {
        for (int[] st : steps) {
            int c = col + st[0], r = row + st[1];
            if (c >= 0 && c < 8 && r >= 0 && r < 8 && board[r * 8 + c] == stone) return true;
        }
        return false;
    }

    private boolean rayAttack(int col, int row, int[][] dirs, int slider, int queen) {
        for (int[] d : dirs) {
            for (int c = col + d[0], r = row + d[1]; c >= 0 && c < 8 && r >= 0 && r < 8; c += d[0], r += d[1]) {
                int t = board[r * 8 + c];
                if (t == 0) continue;
                if (t == slider || t == queen) return true;
                break;
            }
        }
        return false;
    }
}
