/*
 * Carries a block or unblock event between two users as a jME network message made only of
 * strings, filled on the sending side by the full constructor.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class BlockedInChatMessage extends AbstractMessage {
    public String BlockerID;
    public String BlockerName;
    public String BlockeeID;
    public String BlockeeName;
    public String BlockedOrUnblocked;
    public String bFirstMessage;
    public String bLastMessage;
 
    /**
     * The jME serializer needs this constructor: it builds an empty instance and then sets the
     * public fields.
     */
    public BlockedInChatMessage() {
    }
 
    public BlockedInChatMessage(String BlockerID, String BlockerName, String BlockeeID, String BlockeeName, String BlockedOrUnblocked, String bFirstMessage, String bLastMessage) {
        this.BlockerID = BlockerID;
        this.BlockerName = BlockerName;
        this.BlockeeID = BlockeeID;
        this.BlockeeName=BlockeeName;
        this.BlockedOrUnblocked = BlockedOrUnblocked;
        this.bFirstMessage = bFirstMessage;
        this.bLastMessage=bLastMessage;
    }
 
}
