/*
 * Holds a game ID, two player names, the next move and two sets of source and destination
 * coordinates, all as Strings, so any numbers must be formatted by the sender and parsed by the
 * receiver.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message goes from client to the server or server --> client. It sends the presence of a player to all clients.
 * 
 */

@Serializable
public class ServerPresenceMessage extends AbstractMessage{
    public String GameID;
    public String Player1Name;
    public String Player2Name;
    public String NextMove;
    public String LfrombX;
    public String LfrombY;
    public String LdestbX;
    public String LdestbY;
    public String Ldestx;
    public String Ldesty;
    public String Ldestz;
    public String Lfromx;
    public String Lfromy;
    public String Lfromz;
    /**
     * Needed by the serializer, which builds the object empty and then fills its fields.
     */
    public ServerPresenceMessage(){}

    /**
     * NextMove is the last parameter here even though it is the fourth field, so callers must pass
     * it after Lfromz.
     */
    public ServerPresenceMessage(String GameID, String Player1Name, String Player2Name, 
            String LfrombX, String LfrombY, String LdestbX, String LdestbY, String Ldestx,
            String Ldesty, String Ldestz, String Lfromx, String Lfromy, String Lfromz, 
                String NextMove) {
       this.GameID=GameID;
       this.Player1Name=Player1Name;
       this.Player2Name=Player2Name;
       this.NextMove=NextMove;
       this.LfrombX=LfrombX;
       this.LfrombY=LfrombY;
       this.LdestbX=LdestbX;
       this.LdestbY=LdestbY;
       this.Ldestx=Ldestx;
       this.Ldesty=Ldesty;
       this.Ldestz=Ldestz;
       this.Lfromx=Lfromx;
       this.Lfromy=Lfromy;
       this.Lfromz=Lfromz;
    }
}
