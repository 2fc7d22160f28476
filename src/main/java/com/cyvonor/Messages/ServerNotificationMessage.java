/*
 * A plain carrier of eight public String fields that jME3 serializes when the message is sent; the
 * sender fills them through the full constructor or by direct assignment, and the receiver reads
 * them back as text.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message goes from client to the server or server --> client. It carries a notification from one player to another.
 * 
 */

@Serializable
public class ServerNotificationMessage extends AbstractMessage{
public String sMessageType;
public String sMessage;
public String sMessageToID;
public String sMessageToName;
public String sMessageGameID;
public String sInvitedGameType;
public String sMessageFromID;
public String sMessageFromName;
    /**
     * The empty constructor lets the serializer create an instance before it sets the fields from
     * the incoming data.
     */
    public ServerNotificationMessage(){}

    public ServerNotificationMessage(String sMessageType,String sMessage, String sMessageToID,String sMessageToName, String sMessageGameID, String sInvitedGameType, String sMessageFromID, String sMessageFromName) {
       this.sMessageType=sMessageType;
       this.sMessage=sMessage;
       this.sMessageToID=sMessageToID;
       this.sMessageToName=sMessageToName;
       this.sMessageGameID=sMessageGameID;
       this.sInvitedGameType=sInvitedGameType;
       this.sMessageFromID=sMessageFromID;
       this.sMessageFromName=sMessageFromName;
    }
}
