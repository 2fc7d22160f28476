/*
 * Sends a games-list query as a jME network message of strings, holding the player's credentials,
 * a game type and paging values.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ClientGamesListRequest extends AbstractMessage {
    public String name;
    public String pass;
    public String GameType;
    public String Page;
    public String Qty;
   
//    name – The name of the player.
//    pass – The password of the player.
 
    public ClientGamesListRequest() {
    }
 
    /**
     * sPage and sQty are stored in Page and Qty as given, so nothing here checks that they are
     * numeric.
     */
    public ClientGamesListRequest(String name, String pass, String GameType, String sPage, String sQty) {
        this.name = name;
        this.pass = pass;
        this.GameType=GameType;
        this.Page= sPage;
        this.Qty= sQty;
    }
 
}
