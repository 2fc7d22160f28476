package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class HandshakeMessage extends AbstractMessage {
    public String message;
    public String protocol_version;
    public String servername;
    public String clientID;
   
//    message – Either ‘Protocol ok’ or ‘Incorrect Protocol Version’
//    protocol_version – The protocol version that the server supports
//    server name – the server name.
//    clientID – The id that the client has been assigned
 
    public HandshakeMessage() {
    }
 
    /**
     * Arguments go message, protocol_version, servername, clientID; the order of the assignments
     * inside has no effect.
     */
    public HandshakeMessage(String message, String protocol_version, String servername, String clientID) {
        this.protocol_version = protocol_version;
        this.message = message;
        this.clientID = clientID;
        this.servername = servername;
    }
 
}
