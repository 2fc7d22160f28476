/*
 * Seven String fields carry a game's clock length, both player timers, who sent the update and a
 * control value; timer values travel as text, so the sender formats them and the receiver parses
 * them.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message goes from client to the server or server --> client. It updates all the timers for a Game
 * 
 */

@Serializable
public class TimerUpdateMessage extends AbstractMessage{
    
        public String GameID;
        public String GameClockDuration;
        public String Player1Timer;
        public String Player2Timer;
        public String UpdatedByName;
        public String UpdatedByID;
        public String Control;
        
     
        /**
         * Required by the serializer to create the object empty.
         */
        public TimerUpdateMessage() {}

        /**
         * The s-prefixed parameters land in the unprefixed fields UpdatedByName, UpdatedByID and
         * Control.
         */
        public TimerUpdateMessage(String GameID, 
                String GameClockDuration, 
                String Player1Timer, 
                String Player2Timer,
                String sUpdatedByName,
                String sUpdatedByID,
                String sControl) {
            this.GameID=GameID;
            this.GameClockDuration=GameClockDuration;
            this.Player1Timer=Player1Timer;
            this.Player2Timer=Player2Timer;
            this.UpdatedByName=sUpdatedByName;
            this.UpdatedByID=sUpdatedByID;
            this.Control=sControl;
        }
}
