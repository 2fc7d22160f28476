/*
 * Tells a client that a player has been added, giving the id, name, QBID and game id as a jME
 * network message.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ServerAddPlayerMessage extends AbstractMessage {
    public String playerId;
    public String name;
    public String QBID;
    public String gameID;

    public ServerAddPlayerMessage() {
    }

    /**
     * The id parameter fills playerId, and GameID fills gameID.
     */
    public ServerAddPlayerMessage(String id, String name, String QBID, String GameID) {
        this.playerId = id;
        this.name = name;
        this.QBID = QBID;
        this.gameID = GameID;
    }

}
