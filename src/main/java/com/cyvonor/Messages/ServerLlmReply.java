/*
 * Reply message whose text fields start empty and whose status starts as "UNAVAILABLE"; the
 * constructor asks for reliable delivery.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * Reply to an LLM request.
 */
@Serializable
public class ServerLlmReply extends AbstractMessage {

    public String requestId = "";

    public String contextId = "";

    public String status = "UNAVAILABLE";

    public String text = "";

    public String reason = "";

    public ServerLlmReply() {
        setReliable(true);
    }
}
