/*
 * Bundles the details a client sends when joining (name, pass, qbID, token and platform) into one
 * jME network message of strings.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ClientJoinMessage extends AbstractMessage {
    public String name;
    public String pass;
    public String qbID;
    public String token;
    public String platform;
   
//    name – The name of the player.
//    pass – The password of the player.
 
    public ClientJoinMessage() {
    }
 
    /**
     * Each argument goes into the field of the same name, in the same order.
     */
    public ClientJoinMessage(String name, String pass, String qbID, String token, String platform) {
        this.name = name;
        this.pass = pass;
        this.qbID=qbID;
        this.token=token;
        this.platform=platform;
    }
 
}
