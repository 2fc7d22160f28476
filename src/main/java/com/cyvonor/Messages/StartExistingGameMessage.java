/*
 * Bundles thirty-two public String fields about one game, its two players, its clocks, connections
 * and status, into a jME network message. Values are filled either one field at a time after the
 * no-argument constructor or all at once through the long constructor, which copies each argument
 * into its field unchanged. Unlike the games-list message, nothing here replaces null with an
 * empty string, so any field may be null and toString then prints it as "null".
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class StartExistingGameMessage extends AbstractMessage {

    /**
     * Fixed short id, also returned by the static getter below.
     */
    public static final short SERIALIZER_ID = -63;

    public static short getSERIALIZER_ID() {
        return SERIALIZER_ID;
    }

    /**
     * Public and mutable: callers read and write these fields directly, with no null check or
     * validation.
     */
    public String GameID; // game ID
    public String GameType;
    public String Player1Name; // player 1's display name
    public String Player1QBID; // QBID of player 1
    public String Player2Name; // player 2's display name
    public String Player2QBID;
    public String NextMove;
    public String OpponentType;
    /**
     * Ldestx through LdestbY are seven separate strings; nothing here parses them or checks that
     * all seven are filled together.
     */
    public String Ldestx;
    public String Ldesty;
    public String Ldestz;
    public String LfrombX;
    public String LfrombY;
    public String LdestbX;
    public String LdestbY;
    /**
     * Stored verbatim; the constructor receives it as sGamePosition.
     */
    public String GamePosition;
    public String Platform;
    public String ClockDuration;
    public String Player1Timer; // time remaining for player 1
    public String Player2Timer; // time remaining for player 2
    public String Player1ConnectionID; // connection number/ ID of the player1 player
    public String Player2ConnectionID; // connection number/ ID of the player2 player
    public String Player1InGameStatus;
    public String Player2InGameStatus;
    public String Player1GameID; // game id of player1 player
    public String Player2GameID; // game id of player2 player
    /**
     * The status and game-over code and description pairs are independent fields, and no code ties
     * a code to its description.
     */
    public String GameStatusCode;
    public String GameStatusDescription;
    public String GameOverStatusCode;
    public String GameOverStatusDescription;
    public String PlayerWonID; // who won the game
    public String PlayerWonName; // their display name

    @Override
    public String toString() {
        // Prints every field, null ones as "null"; for example, a message built with the empty
        // constructor whose GameID was then set to "g1" prints "[GameID= g1, Game Type= null,"
        // after the class name.
        return this.getClass().getName()
                + "[GameID= " + GameID + ", Game Type= "+ GameType + ", "
                + "player1name=" + Player1Name + ", p1 id= " + Player1QBID + ", "
                + "player2name= " + Player2Name + ", player2 id= " + Player2QBID + ", "
                + "next move= " + NextMove + ", opponent type= " + OpponentType + ", "
                + "ldestx= " + Ldestx + ", ldesty= " + Ldesty + ", ldestz= " + Ldestz + ", "
                + "lfrombx= " + LfrombX + ", lfromby= " + LfrombY + ", "
                + "ldestbx= " + LdestbX + ", ldestby= " + LdestbY + ", "
                + "game position= " + GamePosition + ", platform= " + Platform + ", "
                + "clock duration= " + ClockDuration + ", player1timer= " + Player1Timer + ", "
                + "player2timer= " + Player2Timer + ", player1connid= " + Player1ConnectionID + ", "
                + "player2connid= " + Player2ConnectionID + ", "
                + "player1ingamestatus= " + Player1InGameStatus + ", "
                + "player2ingamestatus= " + Player2InGameStatus + ", "
                + "player1gameid= " + Player1GameID + ", player2gamesid= " + Player2GameID + ", "
                + "gamestatuscode= " + GameStatusCode + ", "
                + "gamestatusdescription= " + GameStatusDescription + ", "
                + "gameoverstatuscode= " + GameOverStatusCode + ", "
                + "gameoverstatusdescription= " + GameOverStatusDescription + ", "
                + "playerwonid= " + PlayerWonID + ", playerwonname= " + PlayerWonName + "]";
    }

    /**
     * Leaves every field null; a reflective serializer can create the instance this way and then
     * fill in the fields.
     */
    public StartExistingGameMessage() {
    }

    /**
     * All thirty-two arguments are positional Strings, so the compiler cannot catch two that are
     * swapped. Their order differs from the field order: each status description comes before its
     * code, and the connection IDs, in-game statuses and per-player game IDs come last, after
     * PlayerWonName.
     */
    public StartExistingGameMessage(String GameID, String GameType,
            String Player1Name, String Player1QBID,
            String Player2Name, String Player2QBID,
            String NextMove, String OpponentType,
            String Ldestx, String Ldesty, String Ldestz,
            String LfrombX, String LfrombY, String LdestbX, String LdestbY,
            String sGamePosition, String sPlatform, String sClockDuration,
            String sPlayer1Timer, String sPlayer2Timer,
            String GameStatusDescription, String GameStatusCode,
            String GameOverStatusDescription, String GameOverStatusCode,
            String PlayerWonID, String PlayerWonName,
            String Player1ConnectionID, String Player2ConnectionID,
            String Player1InGameStatus, String Player2InGameStatus,
            String Player1GameID, String Player2GameID) {

        // Each argument is stored exactly as given, null included.
        this.GameID = GameID;
        this.GameType = GameType;
        this.Player1Name = Player1Name;
        this.Player1QBID = Player1QBID;
        this.Player2Name = Player2Name;
        this.Player2QBID = Player2QBID;
        this.NextMove = NextMove;
        this.OpponentType = OpponentType;
        this.Ldestx = Ldestx;
        this.Ldesty = Ldesty;
        this.Ldestz = Ldestz;
        this.LfrombX = LfrombX;
        this.LfrombY = LfrombY;
        this.LdestbX = LdestbX;
        this.LdestbY = LdestbY;
        // The s-prefixed parameters map onto the fields without the prefix.
        this.GamePosition = sGamePosition;

        this.Platform = sPlatform;
        this.ClockDuration = sClockDuration;
        this.Player1Timer = sPlayer1Timer;
        this.Player2Timer = sPlayer2Timer;

        // Assignments here follow field order, not parameter order, so match a new field to its
        // argument by name.
        this.Player1ConnectionID = Player1ConnectionID;
        this.Player2ConnectionID = Player2ConnectionID;
        this.Player1InGameStatus = Player1InGameStatus;
        this.Player2InGameStatus = Player2InGameStatus;
        this.Player1GameID = Player1GameID;
        this.Player2GameID = Player2GameID;
        // Each code is assigned before its description, the reverse of their order in the
        // parameter list.
        this.GameStatusCode = GameStatusCode;
        this.GameStatusDescription = GameStatusDescription;
        this.GameOverStatusCode = GameOverStatusCode;
        this.GameOverStatusDescription = GameOverStatusDescription;
        this.PlayerWonID = PlayerWonID;
        this.PlayerWonName = PlayerWonName;

    }

}
