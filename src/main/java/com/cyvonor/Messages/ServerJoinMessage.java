package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message goes from the Server to the client. It notifies the
 * client about their ID, we use it to sync the ID between client and Server.
 * 
 */

@Serializable
public class ServerJoinMessage extends AbstractMessage{
public String rejected; 
public String id;
public String name;
public String token;
public String gameid;
    /**
     * jME's serializer creates the message through this no-argument constructor and then fills in
     * the fields.
     */
    public ServerJoinMessage() {

    }

    /**
     * Argument order is id, name, gameid, token, rejected, not the field order. All are Strings,
     * so a swapped argument still compiles.
     */
    public ServerJoinMessage(String id, String name, String gameid, String token, String rejected) {
    this.rejected=rejected;
    this.id=id;
    this.name=name;
    this.token=token;
    this.gameid=gameid;
    }
}
