/*
 * Message asking to enter an existing game. It carries the game id, a name, a player id and a
 * token, all held in public fields. Its serializer id is fixed at -55.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable()
public class EnterExistingGameMessage extends AbstractMessage{
    
    public String GameID;
    public String Name;
    public String QBID;
    public String Token;

   public static short getSERIALIZER_ID() {
        return SERIALIZER_ID;
    }

    public static final short SERIALIZER_ID = -55;

    public String toString() {
        
        // A non-empty token prints only as "(hidden)", and a null or empty token prints as
        // nothing.
        return getClass().getName() + "[GameID= " + GameID + ", Name= " + Name + ", Player ID= " + QBID + ", Token= " + (Token == null || Token.isEmpty() ? "" : "(hidden)") + "]";
    }

    public EnterExistingGameMessage(){

    }

    /**
     * Stores the four values as given, with no null mapping.
     */
    public EnterExistingGameMessage(String GameID, String Name, String QBID, String Token){
      this.GameID = GameID;
      this.Name = Name;
      this.QBID = QBID;
      this.Token = Token;
    }

}
