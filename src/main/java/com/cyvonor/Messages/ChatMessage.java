/*
 * A jMonkeyEngine network message that carries no fields of its own.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ChatMessage extends AbstractMessage {

    public ChatMessage() {
    }

}
