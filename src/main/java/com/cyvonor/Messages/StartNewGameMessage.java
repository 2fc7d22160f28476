/*
 * Bundles a game record of twenty-five String fields into one serializable message, covering
 * identity, players, status, clock, timestamps, winner, scores and per-player state. Every value,
 * including times and points, travels as text that the receiver has to parse. The empty
 * constructor serves deserialization, and the long constructor serves senders that assign each
 * field by position.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message goes form the server to the client. It notifies players
 * that they are playing each other.
 * 
 */

@Serializable
public class StartNewGameMessage extends AbstractMessage{
    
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
    public String LastControlMessage;
    public String Turn;
    public String Player1Points;
    public String Player2Points;
    public String OpponentType;
    public String GamePosition;
    public String Player1ConnectionID;
    public String Player1InGameStatus;
    public String Player2InGameStatus;
    
  
   /**
    * Kept for the serializer, which creates the message empty before setting its fields.
    */
   public StartNewGameMessage(){}

    /**
     * Parameter order differs from field order: Turn, Player1Points, Player2Points and
     * OpponentType come before LastControlMessage here. A caller that follows the field list would
     * shift those values into the wrong fields with no compile error, since all of them are
     * Strings.
     */
    public StartNewGameMessage(String GameID,
    String GameType,
    String Player1,
    String Player2,
    String Player1QBID,
    String Player2QBID,
    String GameStatusDescription,
    String GameStatusCode,
    String ClockDuration,
    String Player1Time,
    String Player2Time,
    String WhenStarted,
    String WhenUpdated,
    String WhenEnded,
    String PlayerWonID,
    String PlayerWonName,
    String Turn,
    String Player1Points,
    String Player2Points,
    String OpponentType,
    String LastControlMessage,
    String GamePosition,
    String Player1ConnectionID,
    String Player1InGameStatus,
    String Player2InGameStatus) {
       this.GameID=GameID;
       this.GameType=GameType;
       this.Player1=Player1;
       this.Player2=Player2;
       this.Player1QBID=Player1QBID;
       this.Player2QBID=Player2QBID;
       this.GameStatusDescription=GameStatusDescription;
       this.GameStatusCode=GameStatusCode;
       this.ClockDuration=ClockDuration;
       this.Player1Time=Player1Time;
       this.Player2Time=Player2Time;
       this.WhenStarted=WhenStarted;
       this.WhenUpdated=WhenUpdated;
       this.WhenEnded=WhenEnded;
       this.PlayerWonID=PlayerWonID;
       this.PlayerWonName=PlayerWonName;
       // Each field is assigned by name, so the reordering in the signature does not matter inside
       // the body.
       this.LastControlMessage=LastControlMessage;
       this.Turn=Turn;
       this.Player1Points=Player1Points;
       this.Player2Points=Player2Points;
       this.OpponentType=OpponentType;
       this.GamePosition=GamePosition;
       this.Player1ConnectionID=Player1ConnectionID;
       this.Player1InGameStatus=Player1InGameStatus;
       this.Player2InGameStatus=Player2InGameStatus;
    }
    
    
}
