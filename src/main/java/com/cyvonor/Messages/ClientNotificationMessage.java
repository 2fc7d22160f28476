package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * Timers are Strings, so second counts must be parsed on receipt; a receiver acts on sMessageType,
 * so it must recognise every type sent.
 */
@Serializable
public class ClientNotificationMessage extends AbstractMessage {

    public String sMessageType;  // What to do with the message
    public String sMessage;     // the message itself
    public String sMessageToID;     // who the message is for
    public String sMessageGameID;   // the game the message refers to
    public String sInvitedGameType;  // type of the game invited to
    public String sTimer1;
    public String sTimer2;
    
    //    MessageType– the name of the message to receive
    //    MessageToID - Who to send the message to from the client
    //    Message – the text the client wants to display
    //    Timer1 - player1 seconds left 
    //    Timer2 - player2 seconds left

    public ClientNotificationMessage() {
    }

    /**
     * Arguments fill fields in declaration order, so sTimer1 must hold player1's seconds and
     * sTimer2 player2's, or the clocks swap.
     */
    public ClientNotificationMessage(String sMessageType, String sMessage, String sMessageToID, String sMessageGameID, String sInvitedGameType, String sTimer1, String sTimer2) {
        this.sMessageType = sMessageType;
        this.sMessage = sMessage;
        this.sMessageToID = sMessageToID;
        this.sMessageGameID = sMessageGameID;
        this.sInvitedGameType = sInvitedGameType;
        this.sTimer1 = sTimer1;
        this.sTimer2 = sTimer2;
    }

}
