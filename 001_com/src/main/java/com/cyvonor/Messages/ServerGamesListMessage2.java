package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message transfers the data of a game in the games list.
 * 
 */

@Serializable
public class ServerGamesListMessage2 extends AbstractMessage{
      
    public static final short SERIALIZER_ID = (short)0xFFFFFFC6;//-58
    private String GameID;
    private String GameType;
    private String Player1;
    private String Player2; 
    private String Player1QBID;
    private String Player2QBID;
    private String GameStatusDescription;
    private String GameStatusCode;
    private String ClockDuration;
    private String Player1Time;
    private String Player2Time;
    private String WhenStarted;
    private String WhenUpdated;
    private String WhenEnded;
    private String PlayerWonID;
    private String PlayerWonName;
    private String LastControlMessage;
    private String Turn;
    private String Player1Points;
    private String Player2Points;
    private String OpponentType;
    private String GamePosition;
    
    public ServerGamesListMessage2() 
    {
        
        
    }
    
    public static short getSERIALIZER_ID()
    {
        return SERIALIZER_ID; 
    }
    
    public void setGameID(String GameID) {
        if(GameID==null){GameID="";}
        this.GameID=GameID;
    }
    public void setGameType(String GameType) {
        if(GameType==null){GameType="";}
        this.GameType=GameType;
    }
    public void setPlayer1(String Player1) {
        if(Player1==null){Player1="";}
        this.Player1=Player1;
    }
    public void setPlayer2(String Player2) {
        if(Player2==null){Player2="";}
        this.Player2=Player2;
    }
    public void setPlayer1QBID(String Player1QBID) {
        if(Player1QBID==null){Player1QBID="";}
        this.Player1QBID=Player1QBID;
    }
    public void setPlayer2QBID(String Player2QBID) {
        if(Player2QBID==null){Player2QBID="";}
        this.Player2QBID=Player2QBID;
    }
    public void setGameStatusDescription(String GameStatusDescription) {
        if(GameStatusDescription==null){GameStatusDescription="";}
        this.GameStatusDescription=GameStatusDescription;
    }
    public void setGameStatusCode(String GameStatusCode) {
        if(GameStatusCode==null){GameStatusCode="";}
        this.GameStatusCode=GameStatusCode;
    }
    public void setClockDuration(String ClockDuration) {
        if(ClockDuration==null){ClockDuration="";}
        this.ClockDuration=ClockDuration;
    }
    public void setPlayer1Time(String Player1Time) {
        if(Player1Time==null){Player1Time="";}
        this.Player1Time=Player1Time;
    }
    public void setPlayer2Time(String Player2Time) {
        if(Player2Time==null){Player2Time="";}
        this.Player2Time=Player2Time;
    }
    public void setWhenStarted(String WhenStarted) {
        if(WhenStarted==null){WhenStarted="";}
        this.WhenStarted=WhenStarted;
    }
    public void setWhenUpdated(String WhenUpdated) {
        if(WhenUpdated==null){WhenUpdated="";}
        this.WhenUpdated=WhenUpdated;
    }
    public void setWhenEnded(String WhenEnded) {
        if(WhenEnded==null){WhenEnded="";}
        this.WhenEnded=WhenEnded;
    }
    public void setPlayerWonID(String PlayerWonID) {
        if(PlayerWonID==null){PlayerWonID="";}
        this.PlayerWonID=PlayerWonID;
    }
    public void setPlayerWonName(String PlayerWonName) {
        if(PlayerWonName==null){PlayerWonName="";}
        this.PlayerWonName=PlayerWonName;
    }
    public void setLastControlMessage(String LastControlMessage) {
        if(LastControlMessage==null){LastControlMessage="";}
        this.LastControlMessage=LastControlMessage;
    }
    public void setTurn(String Turn) {
        if(Turn==null){Turn="";}
        this.Turn=Turn;
    }
    public void setPlayer1Points(String Player1Points) {
        if(Player1Points==null){Player1Points="";}
        this.Player1Points=Player1Points;
    }
    public void setPlayer2Points(String Player2Points) {
        if(Player2Points==null){Player2Points="";}
        this.Player2Points=Player2Points;
    }
    
    public void setOpponentType(String OpponentType) {
        if(OpponentType==null){OpponentType="";}
        this.OpponentType=OpponentType;
    }
    public void setGamePosition(String GamePosition) {
        if(GamePosition==null){GamePosition="";}
        this.GamePosition=GamePosition;
    }
    
    public String getGameID() {
        return this.GameID;
    }
    public String getGameType() {
        return this.GameType;
    }
    public String getPlayer1() {
        return this.Player1;
    }
    public String getPlayer2() {
        return this.Player2;
    }
    public String getPlayer1QBID() {
        return this.Player1QBID;
    }
    public String getPlayer2QBID() {
        return this.Player2QBID;
    }
    public String getGameStatusDescription() {
        return this.GameStatusDescription;
    }
    public String getGameStatusCode() {
        return this.GameStatusCode;
    }
    public String getClockDuration() {
        return this.ClockDuration;
    }
    
    public String getPlayer1Time() {
        return this.Player1Time;
    }
    public String getPlayer2Time() {
        return this.Player2Time;
    }
    public String getWhenStarted() {
        return this.WhenStarted;
    }
    public String getWhenUpdated() {
        return this.WhenUpdated;
    }
    public String getWhenEnded() {
        return this.WhenEnded;
    }
    
    public String getPlayerWonID() {
        return this.PlayerWonID;
    }
    public String getPlayerWonName() {
        return this.PlayerWonName;
    }
    public String getLastControlMessage() {
        return this.LastControlMessage;
    }
    public String getTurn() {
        return this.Turn;
    }
    public String getPlayer1Points() {
        return this.Player1Points;
    }
    public String getPlayer2Points() {
        return this.Player2Points;
    }
    public String getOpponentType() {
        return this.OpponentType;
    }
    public String getGamePosition() {
        return this.GamePosition;
    }
    
    @Override
    public String toString() {
        return getClass().getName() + "[Clock Duration= " + getClockDuration() + ", Game ID= " + getGameID() + ", Game Position=" + getGamePosition() + ", Game Status Code= " + getGameStatusCode() + "], "
                                    + "Game Type = " + getGameType() + "], "
                                    + "Last Control Messaghe= " + getLastControlMessage() + "], "
                                    + "Opponent Type= " + getOpponentType() + "], "
                                    + "Player 1= " + getPlayer1() + "], "
                                    + "Player 1 Points= " + getPlayer1Points() + "], "
                                    + "Player 1 ID= " + getPlayer1QBID() + "], "
                                    + "Player 1 Time= " + getPlayer1Time() + "], "
                                    + "Plsyrt 2= " + getPlayer2() + "], "
                                    + "Player 2 Points= " + getPlayer2Points() + "], "
                                    + "Player 2 ID= " + getPlayer2QBID() + "], "
                                    + "Player 2 Time= " + getPlayer2Time() + "], "
                                    + "Player Won ID= " + getPlayerWonID() + "], "
                                    + "Player Won Name= " + getPlayerWonName() + "], "
                                    + "Turn= " + getTurn() + "], "
                                    + "When Ended= " + getWhenEnded() + "], "
                                    + "When Started= " + getWhenStarted() + "], "
                                    + "When Update= " + getWhenUpdated() + "]";
    }
}
