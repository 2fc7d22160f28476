package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message goes from the Server to the client. It tells the
 * clients to remove players. It is based on player being removed from the server.
 * 
 */

@Serializable
public class ServerRemovePlayerMessage extends AbstractMessage{
/**
 * The constructor's id parameter is stored here.
 */
public String playerId;
    /**
     * This empty constructor is kept for the serializer.
     */
    public ServerRemovePlayerMessage(){}

    public ServerRemovePlayerMessage(String id) {
       this.playerId=id;
    }
}
