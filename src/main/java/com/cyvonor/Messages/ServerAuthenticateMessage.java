/*
 * Network reply from the server for an auth action. It echoes the player fields of the client
 * request and adds a result code and a result message. Its serializer writes a presence byte and
 * then eight strings in a fixed order: the five player fields, then token, result code and result
 * message. readObject decodes them in that same order.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.StringSerializer;

import java.io.IOException;
import java.nio.ByteBuffer;

@Serializable()
public class ServerAuthenticateMessage extends AbstractMessage{
    
    /**
     * Fixed negative id that this reply type reports through getSERIALIZER_ID.
     */
    public static final short SERIALIZER_ID = - 51;
    /**
     * Fields start out null until a setter or the serializer assigns them.
     */
    private String sAuthType;           // what do we want to do (login, etc).
    private String sPlayerID;           // player unique id
    private String sPlayerName;         // user screen name
    private String sPlayerEmail;        // player email address
    private String sPlayerPassword;     // player password
    private String sPlayerToken;        // player auth token
    private String sResultCode;         // result code for anything that needs a reply
    private String sResultMessage;      // result message for anything that needs a reply
    
    public static short getSERIALIZER_ID() {
        return SERIALIZER_ID;
    }
    public String getsPlayerToken() {
        return sPlayerToken;
    }

    public String getsResultCode() {
        return sResultCode;
    }

    public String getsResultMessage() {
        return sResultMessage;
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
    
    /**
     * Each setter stores an empty string in place of null.
     */
    public void setsPlayerToken(String sPlayerToken) {
        if (sPlayerToken == null)
            sPlayerToken = "";        
        this.sPlayerToken = sPlayerToken;
    }   

    public void setsResultCode(String sResultCode) {
        if (sResultCode == null)
            sResultCode = "";
        this.sResultCode = sResultCode;
    }

    public void setsResultMessage(String sResultMessage) {
        if (sResultMessage == null)
            sResultMessage = "";        
        this.sResultMessage = sResultMessage;
    }         
    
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
    
    /**
     * Only type, id, name and email are printed. Password, token and the result fields are left
     * out.
     */
    @Override
    public String toString() {
        return getClass().getName() + "[Type= " + sAuthType + ", ID= " + sPlayerID + ", name=" + sPlayerName + ", email= " + sPlayerEmail + "]";
    }
    
    /**
     * Wire layout is one flag byte followed by eight strings. Adding or reordering a field needs
     * the same change in both readObject and writeObject.
     */
    public static class ServerAuthenticateSerializer extends Serializer {

        @Override
        public ServerAuthenticateMessage readObject(ByteBuffer data, Class c) throws IOException {
            // A zero flag byte stands for a null message, and no strings follow it.
            if (data.get() == 0) {
                return null;
            }

            ServerAuthenticateMessage msg = new ServerAuthenticateMessage();

            msg.sAuthType = StringSerializer.readString(data);    
            msg.sPlayerID = StringSerializer.readString(data);    
            msg.sPlayerName = StringSerializer.readString(data);
            msg.sPlayerEmail = StringSerializer.readString(data);        
            msg.sPlayerPassword = StringSerializer.readString(data);
            
            // These three strings come after the five player fields, matching the write order
            // below.
            msg.sPlayerToken = StringSerializer.readString(data);
            msg.sResultCode = StringSerializer.readString(data);
            msg.sResultMessage = StringSerializer.readString(data);
            
            return msg;
        }

        @Override
        public void writeObject(ByteBuffer buffer, Object object) throws IOException {
            
            // Writes a 1 or 0 presence byte that readObject checks first, and returns at once for
            // null.
            buffer.put((byte) (object != null ? 1 : 0));
            if (object == null) return;

            ServerAuthenticateMessage msg = (ServerAuthenticateMessage)object;

            StringSerializer.writeString(msg.sAuthType, buffer);
            StringSerializer.writeString(msg.sPlayerID, buffer); 
            StringSerializer.writeString(msg.sPlayerName, buffer);
            StringSerializer.writeString(msg.sPlayerEmail, buffer);
            StringSerializer.writeString(msg.sPlayerPassword, buffer);
            
            // Must stay after the password and in this order to match readObject.
            StringSerializer.writeString(msg.sPlayerToken, buffer);
            StringSerializer.writeString(msg.sResultCode, buffer);
            StringSerializer.writeString(msg.sResultMessage, buffer);           
        }
    }
}
