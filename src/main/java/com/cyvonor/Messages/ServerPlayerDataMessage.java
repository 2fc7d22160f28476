package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * This message goes from the Server to the client. It tells the
 * clients all the data to show the players. Data includes strings, ints, and floats.
 * 
 */

@Serializable
public class ServerPlayerDataMessage extends AbstractMessage{
/**
 * No constructor is declared, so the implicit one serves the serializer. Every value travels as a
 * String, including the int, long, float and boolean data, so the receiver has to parse them.
 */
public String type;
public String id;
public String name;
public String intData;
public String longData;
public String floatData;
public String stringData;
public String booleanData;
}
