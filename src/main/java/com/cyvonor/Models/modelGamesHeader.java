/*
 * Holds one game's header as public String fields, next to public constants whose values are those
 * fields' names, so callers can refer to each name through a constant. An object is either made
 * empty and filled field by field, or filled all at once through the 24-argument constructor.
 */
package com.cyvonor.Models;

public class modelGamesHeader {

    /**
     * Every constant holds exactly the name of one instance field, except FIELD_LASTCONTROL. Its
     * value "LastControl" pairs with the field LastControlMessage, so a lookup by that constant's
     * value will not find a field with the same name.
     */
    public static final String FIELD_GAMEID = "GameID";
    public static final String FIELD_GAMETYPE = "GameType";
    public static final String FIELD_PLAYER1 = "Player1";
    public static final String FIELD_PLAYER2 = "Player2";
    public static final String FIELD_PLAYER1QBID = "Player1QBID";
    public static final String FIELD_PLAYER2QBID = "Player2QBID";
    public static final String FIELD_STATUSDESCRIPTION = "GameStatusDescription";
    public static final String FIELD_STATUSCODE = "GameStatusCode";
    public static final String FIELD_DURATION = "ClockDuration";
    public static final String FIELD_PLAYER1TIME = "Player1Time";
    public static final String FIELD_PLAYER2TIME = "Player2Time";
    public static final String FIELD_WHENSTARTED = "WhenStarted";
    public static final String FIELD_WHENUPDATED = "WhenUpdated";
    public static final String FIELD_WHENENDED = "WhenEnded";
    public static final String FIELD_LASTCONTROL = "LastControl";
    public static final String FIELD_PLAYERWONID = "PlayerWonID";
    public static final String FIELD_PLAYERWONNAME = "PlayerWonName";
    public static final String FIELD_GAMEOVERDESCRIPTION = "GameOverStatusDescription";
    public static final String FIELD_GAMEOVERSTATUSCODE = "GameOverStatusCode";
    public static final String FIELD_TURN = "Turn";
    public static final String FIELD_PLAYER1POINTS = "Player1Points";
    public static final String FIELD_PLAYER2POINTS = "Player2Points";
    public static final String FIELD_OPPONENTTYPE = "OpponentType";
    public static final String FIELD_GAMEPOSITION = "GamePosition";

    /**
     * Every value, including times, points, status codes and the turn, is stored as text. Nothing
     * in this class parses, checks or defaults these values, so a field nobody has assigned stays
     * null.
     */
    public String GameID;
    public String GameType;
    public String Player1;
    public String Player2;
    public String Player1QBID;
    public String Player2QBID;
    public String GameStatusDescription;
    public String GameStatusCode;
    public String ClockDuration;
    public String Player1Time;
    public String Player2Time;
    public String WhenStarted;
    public String WhenUpdated;
    public String WhenEnded;
    public String PlayerWonID;
    public String PlayerWonName;
    /**
     * Set from the constructor's lastControlMessage argument, which is the 21st parameter, not the
     * one after playerWonName as the order of these declarations would suggest.
     */
    public String LastControlMessage;
    public String Turn;
    public String Player1Points;
    public String Player2Points;
    public String OpponentType;
    public String GamePosition;
    public String GameOverStatusCode;
    public String GameOverStatusDescription;
    /**
     * Leaves all 24 fields null for callers that assign them one by one.
     */
    public modelGamesHeader() {
    }

    /**
     * Parameter order is not field order: turn, the two point totals and opponentType come before
     * lastControlMessage, and gamePosition comes just before the two game-over values. Positional
     * calls must follow this list exactly, or values land in the wrong fields without any error.
     * Each argument is stored as given.
     */
    public modelGamesHeader(String gameID, String gameType, String player1, String player2,
                             String player1QBID, String player2QBID, String gameStatusDescription,
                             String gameStatusCode, String clockDuration, String player1Time,
                             String player2Time, String whenStarted, String whenUpdated,
                             String whenEnded, String playerWonID, String playerWonName,
                             String turn, String player1Points, String player2Points,
                             String opponentType, String lastControlMessage,
                             String gamePosition, String gameOverStatusCode,
                             String gameOverStatusDescription) {
        this.GameID = gameID;
        this.GameType = gameType;
        this.Player1 = player1;
        this.Player2 = player2;
        this.Player1QBID = player1QBID;
        this.Player2QBID = player2QBID;
        this.GameStatusDescription = gameStatusDescription;
        this.GameStatusCode = gameStatusCode;
        this.ClockDuration = clockDuration;
        this.Player1Time = player1Time;
        this.Player2Time = player2Time;
        this.WhenStarted = whenStarted;
        this.WhenUpdated = whenUpdated;
        this.WhenEnded = whenEnded;
        this.PlayerWonID = playerWonID;
        this.PlayerWonName = playerWonName;
        this.LastControlMessage = lastControlMessage;
        this.Turn = turn;
        this.Player1Points = player1Points;
        this.Player2Points = player2Points;
        this.OpponentType = opponentType;
        this.GamePosition = gamePosition;
        this.GameOverStatusCode = gameOverStatusCode;
        this.GameOverStatusDescription = gameOverStatusDescription;
    }


}
