package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * Board positions (frombX to destbY) and x/y/z locations (fromx to destz) are separate sets, all
 * sent as Strings, so each is filled and parsed on its own.
 */
@Serializable
public class MoveMessage extends AbstractMessage {
    public String GameID;
    public String PlayerName;
    public String Name;
    public String frombX;
    public String frombY;
    public String destbX;
    public String destbY;
    public String destName;
    public String destx;
    public String desty;
    public String destz;
    public String fromx;
    public String fromy;
    public String fromz;
    public String AuxCommand;
    public String GamePosition;
    public String sTimer1Left;
    public String sTimer2Left;
   
//    GameID – The game id from the game in progress
//    PlayerName – The name/user id of the player that made that move
//    Name – A command to the client, OfferDraw, Resign, 
//    frombX – The board x position that the piece was moved from
//    frombY – The board y position that the piece was moved from
//    destbX – The board x that the piece moved to
//    destbY – The board y that the piece moved to
//    destx – the x location that the piece is now in
//    desty - the y location that the piece is now in
//    destz - the z location that the piece is now in
//    fromx - the x location that the piece moved from
//    fromy - the y location that the piece moved from
//    fromz - the z location that the piece moved from
//    GamePosition – The game position
//    Timer1 - player1 seconds left 
//    Timer2 - player2 seconds left
 
    public MoveMessage() {
    }
 
    /**
     * Arguments come in a different order from the fields: board from, then from x/y/z, then board
     * dest, destName, dest x/y/z, AuxCommand, position, timers. A call that follows field order
     * puts x/y/z values into the board fields.
     */
    public MoveMessage(String GameID, String PlayerName, String Name, String frombX, String frombY, String fromx, String fromy, String fromz, String destbX, String destbY, String destName, String destx, String desty, String destz, String AuxCommand, String sGamePosition, String sTimer1Left, String sTimer2Left) {
        this.GameID = GameID;
        this.PlayerName = PlayerName;
        this.Name = Name;
        this.frombX=frombX;
        this.frombY=frombY;
        this.destbX=destbX;
        this.destbY=destbY;
        this.destName=destName;
        this.destx=destx;
        this.desty=desty;
        this.destz=destz;
        this.fromx=fromx;
        this.fromy=fromy;
        this.fromz=fromz;
        this.AuxCommand=AuxCommand;
        this.GamePosition=sGamePosition;
        this.sTimer1Left=sTimer1Left;
        this.sTimer2Left=sTimer2Left;
    }
 
}
