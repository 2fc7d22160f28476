/*
 * Carries one game's summary as a jME network message, with every value held as a String,
 * including times, points and status. Each setter turns a null argument into an empty string
 * before storing it, so a value passed through a setter reads back as "" and never as null. A
 * field whose setter was never called keeps Java's default of null, and its getter returns that
 * null. Getters return the stored reference as is and parse nothing. toString reads every value
 * through the getters and joins them into one line of text.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * Marks the class for jME's serializer, which carries the instance fields below as the message
 * body.
 */
@Serializable
public class ServerGamesListMessage2 extends AbstractMessage {

    /**
     * Fixed short id; the static getter below returns this same constant.
     */
    public static final short SERIALIZER_ID = -58;

    /**
     * Static, so the id can be read without building a message.
     */
    public static short getSERIALIZER_ID() {
        return SERIALIZER_ID;
    }

    /**
     * Starts null and becomes "" only through setGameID(null); every field below follows the same
     * rule through its own setter.
     */
    private String GameID; // game ID
    private String GameType;
    private String Player1;// player1 display name
    private String Player2;// player2 display name
    private String Player1QBID; // id of player 1
    private String Player2QBID; // id of player 2
    /**
     * Description and the code on the next line are set separately, and nothing in this class
     * keeps the two in step.
     */
    private String GameStatusDescription;
    private String GameStatusCode;
    /**
     * Duration and both remaining times are text; nothing here checks that they parse as numbers
     * or that a player's time fits within the duration.
     */
    private String ClockDuration;
    private String Player1Time; // time remaining for this player;
    private String Player2Time; // time remaining for this player;
    /**
     * The three timestamps are independent strings; no order between start, update and end is
     * enforced.
     */
    private String WhenStarted;
    private String WhenUpdated;
    private String WhenEnded;
    private String PlayerWonID; // who won the game if it is completed. QBID.
    /**
     * Set by its own setter and not derived from PlayerWonID, so the name and the id can disagree.
     */
    private String PlayerWonName;
    private String LastControlMessage; // last control message
    /**
     * Stored as text and compared nowhere in this class.
     */
    private String Turn;
    private String Player1Points; // points for player 1
    private String Player2Points; // points for player 2
    private String OpponentType;
    /**
     * Kept as one opaque string; its format is not checked here.
     */
    private String GamePosition;

    /**
     * Swapping null for "" means that, once set, the value can take string method calls without a
     * null check; each setter below repeats this step for its own field.
     */
    public void setGameID(String GameID) {
        if (GameID == null) {
            GameID = "";
        }
        this.GameID = GameID;
    }

    public void setGameType(String GameType) {
        if (GameType == null) {
            GameType = "";
        }
        this.GameType = GameType;
    }

    public void setPlayer1(String Player1) {
        if (Player1 == null) {
            Player1 = "";
        }
        this.Player1 = Player1;
    }

    public void setPlayer2(String Player2) {
        if (Player2 == null) {
            Player2 = "";
        }
        this.Player2 = Player2;
    }

    public void setPlayer1QBID(String Player1QBID) {
        if (Player1QBID == null) {
            Player1QBID = "";
        }
        this.Player1QBID = Player1QBID;
    }

    public void setPlayer2QBID(String Player2QBID) {
        if (Player2QBID == null) {
            Player2QBID = "";
        }
        this.Player2QBID = Player2QBID;
    }

    public void setGameStatusDescription(String GameStatusDescription) {
        if (GameStatusDescription == null) {
            GameStatusDescription = "";
        }
        this.GameStatusDescription = GameStatusDescription;
    }

    public void setGameStatusCode(String GameStatusCode) {
        if (GameStatusCode == null) {
            GameStatusCode = "";
        }
        this.GameStatusCode = GameStatusCode;
    }

    public void setClockDuration(String ClockDuration) {
        if (ClockDuration == null) {
            ClockDuration = "";
        }
        this.ClockDuration = ClockDuration;
    }

    public void setPlayer1Time(String Player1Time) {
        if (Player1Time == null) {
            Player1Time = "";
        }
        this.Player1Time = Player1Time;
    }

    public void setPlayer2Time(String Player2Time) {
        if (Player2Time == null) {
            Player2Time = "";
        }
        this.Player2Time = Player2Time;
    }

    public void setWhenStarted(String WhenStarted) {
        if (WhenStarted == null) {
            WhenStarted = "";
        }
        this.WhenStarted = WhenStarted;
    }

    public void setWhenUpdated(String WhenUpdated) {
        if (WhenUpdated == null) {
            WhenUpdated = "";
        }
        this.WhenUpdated = WhenUpdated;
    }

    public void setWhenEnded(String WhenEnded) {
        if (WhenEnded == null) {
            WhenEnded = "";
        }
        this.WhenEnded = WhenEnded;
    }

    public void setPlayerWonID(String PlayerWonID) {
        if (PlayerWonID == null) {
            PlayerWonID = "";
        }
        this.PlayerWonID = PlayerWonID;
    }

    public void setPlayerWonName(String PlayerWonName) {
        if (PlayerWonName == null) {
            PlayerWonName = "";
        }
        this.PlayerWonName = PlayerWonName;
    }

    public void setLastControlMessage(String LastControlMessage) {
        if (LastControlMessage == null) {
            LastControlMessage = "";
        }
        this.LastControlMessage = LastControlMessage;
    }

    public void setTurn(String Turn) {
        if (Turn == null) {
            Turn = "";
        }
        this.Turn = Turn;
    }

    public void setPlayer1Points(String Player1Points) {
        if (Player1Points == null) {
            Player1Points = "";
        }
        this.Player1Points = Player1Points;
    }

    public void setPlayer2Points(String Player2Points) {
        if (Player2Points == null) {
            Player2Points = "";
        }
        this.Player2Points = Player2Points;
    }

    public void setOpponentType(String OpponentType) {
        if (OpponentType == null) {
            OpponentType = "";
        }
        this.OpponentType = OpponentType;
    }

    public void setGamePosition(String GamePosition) {
        if (GamePosition == null) {
            GamePosition = "";
        }
        this.GamePosition = GamePosition;
    }

    /**
     * Returns null if setGameID was never called, otherwise the stored string, which may be empty;
     * the getters below behave the same way for their fields.
     */
    public String getGameID() {
        return GameID;
    }

    public String getGameType() {
        return GameType;
    }

    public String getPlayer1() {
        return Player1;
    }

    public String getPlayer2() {
        return Player2;
    }

    public String getPlayer1QBID() {
        return Player1QBID;
    }

    public String getPlayer2QBID() {
        return Player2QBID;
    }

    public String getGameStatusDescription() {
        return GameStatusDescription;
    }

    public String getGameStatusCode() {
        return GameStatusCode;
    }

    public String getClockDuration() {
        return ClockDuration;
    }

    public String getPlayer1Time() {
        return Player1Time;
    }

    public String getPlayer2Time() {
        return Player2Time;
    }

    public String getWhenStarted() {
        return WhenStarted;
    }

    public String getWhenUpdated() {
        return WhenUpdated;
    }

    public String getWhenEnded() {
        return WhenEnded;
    }

    public String getPlayerWonID() {
        return PlayerWonID;
    }

    public String getPlayerWonName() {
        return PlayerWonName;
    }

    public String getLastControlMessage() {
        return LastControlMessage;
    }

    public String getTurn() {
        return Turn;
    }

    public String getPlayer1Points() {
        return Player1Points;
    }

    public String getPlayer2Points() {
        return Player2Points;
    }

    public String getOpponentType() {
        return OpponentType;
    }

    public String getGamePosition() {
        return GamePosition;
    }

    @Override
    public String toString() {
        // Calls each getter in a fixed order that differs from declaration order, so an unset
        // field prints as the text "null" and an empty one prints nothing after its label; for
        // example, with ClockDuration "" and GameID never set, the text after the class name
        // begins "[Clock Duration= , Game ID= null". The labels only shape this text and do not
        // affect what is serialized.
        return this.getClass().getName()
                + "[Clock Duration= " + this.getClockDuration() + ", Game ID= " + this.getGameID() + ", Game Position=" + this.getGamePosition() + ", Game Status Code= " + this.getGameStatusCode() + "], "
                + "Game Type = " + this.getGameType() + "], "
                + "Last Control Messaghe= " + this.getLastControlMessage() + "], "
                + "Opponent Type= " + this.getOpponentType() + "], "
                + "Player 1= " + this.getPlayer1() + "], "
                + "Player 1 Points= " + this.getPlayer1Points() + "], "
                + "Player 1 ID= " + this.getPlayer1QBID() + "], "
                + "Player 1 Time= " + this.getPlayer1Time() + "], "
                + "Plsyrt 2= " + this.getPlayer2() + "], "
                + "Player 2 Points= " + this.getPlayer2Points() + "], "
                + "Player 2 ID= " + this.getPlayer2QBID() + "], "
                + "Player 2 Time= " + this.getPlayer2Time() + "], "
                + "Player Won ID= " + this.getPlayerWonID() + "], "
                + "Player Won Name= " + this.getPlayerWonName() + "], "
                + "Turn= " + this.getTurn() + "], "
                + "When Ended= " + this.getWhenEnded() + "], "
                + "When Started= " + this.getWhenStarted() + "], "
                + "When Update= " + this.getWhenUpdated() + "]";
    }

}
