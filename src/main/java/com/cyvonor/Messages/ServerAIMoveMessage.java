package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * One String field; the serializer uses the empty constructor on receipt.
 */
@Serializable
public class ServerAIMoveMessage extends AbstractMessage {
    public String Move;
   
//    Move – the move either from the AI player, or the filled out move
 
    public ServerAIMoveMessage() {
    }
 
    public ServerAIMoveMessage(String Move) {
        this.Move=Move;
    }
 
}
