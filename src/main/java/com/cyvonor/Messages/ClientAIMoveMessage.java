/*
 * Wraps a single AI move string as a jME network message, and that one public field is the whole
 * payload.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ClientAIMoveMessage extends AbstractMessage {
    public String Position;
   
//    Position – The string representing the AI move
 
    public ClientAIMoveMessage() {
    }
 
    public ClientAIMoveMessage(String Position) {
        this.Position = Position;
    }
 
}
