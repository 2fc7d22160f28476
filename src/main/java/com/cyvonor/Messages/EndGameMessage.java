package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class EndGameMessage extends AbstractMessage {
    public String GameID;
    public String WhoWon;
    public String WhoLost;
    public String EndGameType;
    public String GameOverMessage;
   
//    GameID – The game id
//    WhoWon – what the server thinks
//    WhoLost – what the server thinks
//    EndGameType – The outcome
//    GameOverMessage – The game over text
 
    public EndGameMessage() {
    }
 
    /**
     * The loser comes before the winner in the arguments, the reverse of field order, so passing
     * them in field order swaps the result.
     */
    public EndGameMessage(String GameID, String WhoLost, String WhoWon, String EndGameType, String GameOverMessage) {
        this.GameID = GameID;
        this.WhoWon = WhoWon;
        this.WhoLost = WhoLost;
        this.EndGameType=EndGameType;
        this.GameOverMessage=GameOverMessage;
    }
 
}
