package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * One chunk of a library payload sent as text.
 */
@Serializable
public class ServerLibraryChunk extends AbstractMessage {

    /**
     * Empty rather than null by default, so a chunk sent without this field set still serializes
     * cleanly.
     */
    public String requestId = "";

    public int index;

    public int count;

    public String digest = "";

    public String text = "";

    public ServerLibraryChunk() {
        // Sent reliably, so no chunk is dropped from the assembled payload.
        setReliable(true);
    }
}
