/*
 * Network message that a client sends to ask for an auth action. It carries the action type, the
 * player's id, name, email and password, and a token. The nested serializer writes a presence byte
 * and then the six strings in a fixed order, and reads them back in that same order. Both the
 * setters and readObject turn null into an empty string, so every field is non-null in the shown
 * code.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.StringSerializer;

import java.io.IOException;
import java.nio.ByteBuffer;

@Serializable()
public class ClientAuthenticateMessage extends AbstractMessage{

    /**
     * Fixed negative id that this message type reports through getSERIALIZER_ID.
     */
    public static final short SERIALIZER_ID = -50;
    
    private String sAuthType = "";           // what do we want to do (login, etc).
    private String sPlayerID = "";           // player unique id
    private String sPlayerName = "";         // user screen name
    private String sPlayerEmail = "";        // player email address
    private String sPlayerPassword = "";     // player password
    private String sPlayerToken = "";        // player auth token
    
    public static short getSERIALIZER_ID() {
        return SERIALIZER_ID;
    }

    public String getsAuthType() {
        return sAuthType;
    }

    public String getsPlayerID() {
        return sPlayerID;
    }

    public String getsPlayerName() {
        return sPlayerName;
    }

    public String getsPlayerEmail() {
        return sPlayerEmail;
    }

    public String getsPlayerPassword() {
        return sPlayerPassword;
    }

    public String getsPlayerToken() {
        return sPlayerToken;
    }
    
    /**
     * Each setter maps null to an empty string, which lets toString call isEmpty on the token
     * without a null check.
     */
    public void setsAuthType(String sAuthType) {
        if (sAuthType == null)
            sAuthType = "";
        this.sAuthType = sAuthType;
    }

    public void setsPlayerID(String sPlayerID) {
        if (sPlayerID == null)
            sPlayerID = "";
        this.sPlayerID = sPlayerID;
    }

    public void setsPlayerName(String sPlayerName) {
        if (sPlayerName == null)
            sPlayerName = "";
        this.sPlayerName = sPlayerName;
    }

    public void setsPlayerEmail(String sPlayerEmail) {
        if (sPlayerEmail == null)
            sPlayerEmail = "";
        this.sPlayerEmail = sPlayerEmail;
    }

    public void setsPlayerPassword(String sPlayerPassword) {
        if (sPlayerPassword == null)
            sPlayerPassword = "";
        this.sPlayerPassword = sPlayerPassword;
    }

    public void setsPlayerToken(String sPlayerToken) {
        if (sPlayerToken == null)
            sPlayerToken = "";
        this.sPlayerToken = sPlayerToken;
    }
    
    /**
     * The password is left out, and a non-empty token is shown only as "(hidden)". An empty token
     * prints as nothing.
     */
    @Override
    public String toString() {
        return getClass().getName() + "[Type= " + sAuthType + ", ID= " + getsPlayerID() + ", name=" + sPlayerName + ", email= " + sPlayerEmail + ", token= " + (sPlayerToken.isEmpty() ? "" : "(hidden)") + "]";
    }
    
    /**
     * Custom jME serializer whose wire layout is one flag byte followed by six strings. The read
     * and write order must stay identical, or the fields shift into the wrong slots.
     */
    public static class ClientAuthenticateSerializer extends Serializer {

        @Override
        public ClientAuthenticateMessage readObject(ByteBuffer data, Class c) throws IOException {
            // A zero flag byte means a null message was written, so nothing more is read.
            if (data.get() == 0) {
                return null;
            }

            ClientAuthenticateMessage msg = new ClientAuthenticateMessage();

            // Reads in the same order as writeObject: type, id, name, email, password, token.
            msg.sAuthType = StringSerializer.readString(data);    
            msg.sPlayerID = StringSerializer.readString(data);    
            msg.sPlayerName = StringSerializer.readString(data);
            msg.sPlayerEmail = StringSerializer.readString(data);        
            msg.sPlayerPassword = StringSerializer.readString(data);        
            msg.sPlayerToken = StringSerializer.readString(data);
            
            // Normalises any null string from readString to an empty one, so a decoded message
            // holds the same non-null rule as one built with the setters.
            if (msg.sAuthType == null)
                msg.sAuthType = "";
            if (msg.sPlayerID == null)
                msg.sPlayerID = "";
            if (msg.sPlayerName == null)
                msg.sPlayerName = "";
            if (msg.sPlayerEmail == null)
                msg.sPlayerEmail = "";
            if (msg.sPlayerPassword == null)
                msg.sPlayerPassword = "";
            if (msg.sPlayerToken == null)
                msg.sPlayerToken = "";
            
            return msg;            
        }

        @Override
        public void writeObject(ByteBuffer buffer, Object object) throws IOException {
            
            // Writes 1 for a present message and 0 for null, then stops after the 0, which matches
            // the check at the start of readObject.
            buffer.put((byte) (object != null ? 1 : 0));
            if (object == null) return;

            ClientAuthenticateMessage msg = (ClientAuthenticateMessage)object;

            // Field order here defines the wire format and must match readObject.
            StringSerializer.writeString(msg.sAuthType, buffer);
            StringSerializer.writeString(msg.sPlayerID, buffer); 
            StringSerializer.writeString(msg.sPlayerName, buffer);
            StringSerializer.writeString(msg.sPlayerEmail, buffer);
            StringSerializer.writeString(msg.sPlayerPassword, buffer);
            StringSerializer.writeString(msg.sPlayerToken, buffer);            
        }
    }
}
