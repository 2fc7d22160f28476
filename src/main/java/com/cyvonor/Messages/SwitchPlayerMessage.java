/*
 * Five String fields name a game, its type, both players and the next move; the sender fills them
 * and the receiver reads them as plain text.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * Switch player message passes in control of the game from ont player to another.
 * 
 */

@Serializable
public class SwitchPlayerMessage extends AbstractMessage{
    
        public String GameID;
        public String GameType;
        public String Player1Name;
        public String Player2Name;
        public String NextMove;
        /**
         * Empty constructor used by the serializer to build the object before filling it.
         */
        public SwitchPlayerMessage() {}

        public SwitchPlayerMessage(String GameID, String GameType, String Player1Name, String Player2Name, String NextMove) {
            this.GameID=GameID;
            this.GameType=GameType;
            this.Player1Name=Player1Name;
            this.Player2Name=Player2Name;
            this.NextMove=NextMove;
        }
}
