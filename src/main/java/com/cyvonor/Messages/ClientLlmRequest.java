/*
 * Reliable network message for an LLM request. It carries id, context, character, message and
 * evidence strings, all defaulting to empty, plus four boolean flags.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ClientLlmRequest extends AbstractMessage {
  public String requestId = "", contextId = "", characterId = "", message = "", evidence = "";
  public boolean cancel, diagnostic, memoryExtraction, library;
  public ClientLlmRequest() { setReliable(true); }
}
