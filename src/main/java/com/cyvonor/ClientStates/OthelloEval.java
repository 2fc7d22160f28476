package com.cyvonor.ClientStates;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure Othello/Reversi rule + heuristic helpers.
 *
 * Board representation: a {@code char[9][9]} indexed {@code [x][y]}, x and y 1-8, with cells
 * {@code ' '} (empty), {@code 'W'} (white) or {@code 'B'} (black). Colour is charAt(2) of the
 * per-cell string.
 */
final class OthelloEval {

  /**
   * Empty cells hold a space, not '\0'. Index 0 of each row and column is never filled, so it
   * stays '\0'.
   */
  static final char EMPTY = ' ';
  /**
   * Used only inside edgeRun, for a run that reaches the board's end. It is never stored in a
   * board.
   */
  private static final char WALL = 'X';
  /** 8 direction offsets in index order: NW, N, NE, W, E, SW, S, SE. */
  private static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
  private static final int[] DY = {-1, -1, -1, 0, 0, 1, 1, 1};

  /** Immutable board coordinate (no JME math dependency). */
  static final class Sq {
    final int x, y;
    Sq(int x, int y) { this.x = x; this.y = y; }
  }

  private OthelloEval() {}

  // ---- board accessors --------------------------------------------------------------------

  static char[][] snapshot(String[] boardArray) {
    // Index 0 is left unused so that array indices equal board coordinates 1-8.
    char[][] b = new char[9][9];
    for (int x = 1; x <= 8; x++) {
      for (int y = 1; y <= 8; y++) {
        // Cell (x,y) is read from index x*10+y. For example, (3,5) reads index 35, so boardArray
        // needs at least 89 entries. A null or short string counts as empty.
        String s = boardArray[x * 10 + y];
        b[x][y] = (s == null || s.length() < 3) ? EMPTY : s.charAt(2);
      }
    }
    return b;
  }

  static char[][] copy(char[][] b) {
    char[][] c = new char[9][9];
    // Copies only rows and columns 1-8, which is all the board that is used.
    for (int x = 1; x <= 8; x++) System.arraycopy(b[x], 1, c[x], 1, 8);
    return c;
  }

  /**
   * Every value other than 'W', including EMPTY, maps to 'W'.
   */
  static char opponent(char colour) { return colour == 'W' ? 'B' : 'W'; }

  static boolean onBoard(int x, int y) { return x >= 1 && x <= 8 && y >= 1 && y <= 8; }

  static boolean isCorner(int x, int y) {
    return (x == 1 || x == 8) && (y == 1 || y == 8);
  }

  static boolean isEdge(int x, int y) {
    return x == 1 || x == 8 || y == 1 || y == 8;
  }

  /** The corner next to this edge square (e.g. (1,2) -> (1,1), (8,7) -> (8,8)), or null. */
  static Sq adjacentCorner(int x, int y) {
    if (!isEdge(x, y) || isCorner(x, y)) return null;
    if (x == 1 || x == 8) {
      if (y == 2) return new Sq(x, 1);
      if (y == 7) return new Sq(x, 8);
    }
    if (y == 1 || y == 8) {
      if (x == 2) return new Sq(1, y);
      if (x == 7) return new Sq(8, y);
    }
    return null;
  }

  /** The corner diagonally adjacent to an X square (e.g. (2,2) -> (1,1)), or null. */
  static Sq diagonalCorner(int x, int y) {
    // X squares are (2,2), (2,7), (7,2) and (7,7).
    if (!(x == 2 || x == 7) || !(y == 2 || y == 7)) return null;
    return new Sq(x == 2 ? 1 : 8, y == 2 ? 1 : 8);
  }

  // ---- move generation --------------------------------------------------------------------

  /** Squares flipped if {@code colour} played (x,y); empty list if not a legal placement. */
  static List<Sq> flips(char[][] b, int x, int y, char colour) {
    List<Sq> out = new ArrayList<>();
    if (!onBoard(x, y) || b[x][y] != EMPTY) return out;
    char opp = opponent(colour);
    for (int d = 0; d < 8; d++) {
      int cx = x + DX[d], cy = y + DY[d];
      List<Sq> run = new ArrayList<>();
      // Collects the unbroken line of opponent pieces in direction d. They flip only if a colour
      // piece closes the line.
      while (onBoard(cx, cy) && b[cx][cy] == opp) {
        run.add(new Sq(cx, cy));
        cx += DX[d];
        cy += DY[d];
      }
      if (!run.isEmpty() && onBoard(cx, cy) && b[cx][cy] == colour) {
        out.addAll(run);
      }
    }
    return out;
  }

  static boolean isLegal(char[][] b, int x, int y, char colour) {
    return !flips(b, x, y, colour).isEmpty();
  }

  static List<Sq> legalMoves(char[][] b, char colour) {
    List<Sq> out = new ArrayList<>();
    for (int x = 1; x <= 8; x++) {
      for (int y = 1; y <= 8; y++) {
        if (b[x][y] == EMPTY && isLegal(b, x, y, colour)) out.add(new Sq(x, y));
      }
    }
    return out;
  }

  /** Apply (without mutating) and return the resulting board. Assumes the move is legal. */
  static char[][] apply(char[][] b, int x, int y, char colour) {
    char[][] c = copy(b);
    // Flips are computed on the unchanged b, so writing to c cannot affect them. On an illegal
    // move the piece is still placed, but nothing flips.
    for (Sq s : flips(b, x, y, colour)) c[s.x][s.y] = colour;
    c[x][y] = colour;
    return c;
  }

  // ---- edge geometry ----------------------------------------------------------------------

  enum EdgeRun { NONE, ANCHORED, FLANKABLE, OPEN }

  /**
   * Classify the run of {@code colour} pieces along the edge through (x,y).
   *
   * NONE      - (x,y) is not a non-corner edge square.
   * ANCHORED  - the run reaches the board's end on at least one side.
   * FLANKABLE - the run is bounded by an opponent piece on one side and an empty square on the
   *             other; that empty square is stored in emptyEnd[0].
   * OPEN      - any other combination of ends.
   */
  static EdgeRun edgeRun(char[][] b, int x, int y, char colour, Sq[] emptyEnd) {
    if (!isEdge(x, y) || isCorner(x, y)) return EdgeRun.NONE;
    // Top and bottom rows are walked along x, side columns along y. A non-corner edge square sets
    // exactly one of the two.
    int dx = (y == 1 || y == 8) ? 1 : 0;
    int dy = (x == 1 || x == 8) ? 1 : 0;
    Sq end1 = runEnd(b, x, y, dx, dy, colour);
    Sq end2 = runEnd(b, x, y, -dx, -dy, colour);
    char c1 = end1 == null ? WALL : b[end1.x][end1.y];
    char c2 = end2 == null ? WALL : b[end2.x][end2.y];
    // The board end is checked first, so touching it makes the run ANCHORED whatever lies at the
    // other end.
    if (c1 == WALL || c2 == WALL) return EdgeRun.ANCHORED;
    char opp = opponent(colour);
    if (c1 == opp && c2 == EMPTY) {
      // emptyEnd is optional. When given, its slot 0 is written only for FLANKABLE.
      if (emptyEnd != null) emptyEnd[0] = end2;
      return EdgeRun.FLANKABLE;
    }
    if (c2 == opp && c1 == EMPTY) {
      if (emptyEnd != null) emptyEnd[0] = end1;
      return EdgeRun.FLANKABLE;
    }
    return EdgeRun.OPEN;
  }

  /** Walk from an edge square along (dx,dy) until the run ends; null if it runs off the board. */
  private static Sq runEnd(char[][] b, int x, int y, int dx, int dy, char colour) {
    int cx = x + dx, cy = y + dy;
    while (onBoard(cx, cy) && b[cx][cy] == colour) {
      cx += dx;
      cy += dy;
    }
    // Returns the first square that is not colour: either empty or the opponent's.
    return onBoard(cx, cy) ? new Sq(cx, cy) : null;
  }

  // ---- lookahead / anti-trap helpers ---------------------------------------------------------

  /**
   * Worst edge loss for {@code colour}: the maximum, over every reply the opponent has, of the
   * edge squares that reply would flip.
   */
  static int worstEdgeLoss(char[][] after, char colour) {
    char opp = opponent(colour);
    int worst = 0;
    // Returns 0 when the opponent has no legal reply.
    for (Sq m : legalMoves(after, opp)) {
      int edge = 0;
      for (Sq f : flips(after, m.x, m.y, opp)) if (isEdge(f.x, f.y)) edge++;
      if (edge > worst) worst = edge;
    }
    return worst;
  }

  /** True if colour could take a corner next move. */
  static boolean canTakeCorner(char[][] b, char colour) {
    return isLegal(b, 1, 1, colour) || isLegal(b, 1, 8, colour) || isLegal(b, 8, 1, colour) || isLegal(b, 8, 8, colour);
  }
}
