package com.cyvonor.CheckersAI;

/** A man or a king. The owner is mutable because CheckersState builds every piece as an
 *  AI piece and then reassigns the White ones. */
public class CheckersPiece {
    private CheckersPlayer player;
    private final boolean king;

    public CheckersPiece(CheckersPlayer player, boolean king) {
        this.player = player;
        this.king = king;
    }

    public CheckersPlayer getPlayer() {
        return player;
    }

    public void setPlayer(CheckersPlayer player) {
        this.player = player;
    }

    public boolean isKing() {
        return king;
    }
}
