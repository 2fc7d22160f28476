/*
 * Carries a player's presence in a game as a jME network message of strings, together with move
 * coordinates and a next-move value.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ClientPresenceMessage extends AbstractMessage {
    public String GameID;
    public String Name;
    public String NextMove;
    public String LfrombX;
    public String LfrombY;
    public String LdestbX;
    public String LdestbY;
    public String Ldestx;
    public String Ldesty;
    public String Ldestz;
   
//    GameID – The game id from the game in progress
//    Name – The name/user id of the logged in player
 
    public ClientPresenceMessage() {
    }
 
    /**
     * NextMove is the last parameter but is assigned second. Callers must therefore pass it after
     * Ldestz, not in field order. Every string is stored as given, with no parsing.
     */
    public ClientPresenceMessage(String GameID, String Name, String LfrombX, String LfrombY, String LdestbX, String LdestbY, String Ldestx, String Ldesty, String Ldestz, String NextMove) {
        this.GameID = GameID;
        this.Name = Name;
        this.NextMove = NextMove;
        this.LfrombX = LfrombX;
        this.LfrombY = LfrombY;
        this.LdestbX = LdestbX;
        this.LdestbY=LdestbY;
        this.Ldestx=Ldestx;
        this.Ldesty=Ldesty;
        this.Ldestz=Ldestz;
    }
 
}
