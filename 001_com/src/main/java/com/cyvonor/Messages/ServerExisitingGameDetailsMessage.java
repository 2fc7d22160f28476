package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ServerExisitingGameDetailsMessage extends AbstractMessage {

    public static final short SERIALIZER_ID = -57;
    public String GameID;
    public String GameType;
    public String Name;
    public String bX;
    public String bY;
    public String PieceType;
    public String Colour;
    public String x;
    public String y;
    public String z;
    public String spin;
    public String Material;
    public String PieceTaken;

//    GameID – The game id from the game in progress
//    GameType – The type of game
//    Name – The name of the player (opponent).
//    bX – Board x position of this piece on the board
//    bY – Board y position of this piece on the board
//    PieceType – pawn, queen, king, etc
//    Colour – The colour of the piece, Black or White
//    x – The x position of this piece on the playing area
//    y - The y position of this piece on the playing area
//    z - The z position of this piece on the playing area
//    spin - The spin of the piece
//    Material - The skin of the piece
//    PieceTaken - If the piece was taken
    public ServerExisitingGameDetailsMessage() {
    }

    public ServerExisitingGameDetailsMessage(String GameID, String GameType, String Name, String bX, String bY, String PieceType, String Colour, String x, String y, String z, String spin, String sMaterial, String PieceTaken) {
        this.GameID = GameID;
        this.GameType = GameType;
        this.Name = Name;
        this.bX = bX;
        this.bY = bY;
        this.PieceType = PieceType;
        this.Colour = Colour;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spin = spin;
        this.Material = sMaterial;
        this.PieceTaken = PieceTaken;

    }

    @Override
    public String toString() {
        return getClass().getName() + "[GameID= " + GameID + ", Game Type= " + GameType + ", Name=" + Name + ", bX= " + bX + ", bY= " + bY + ", Piece Type= " + PieceType + ", Colour= " + Colour + ", x= " + x + ", y= " + y + ", z= " + z + ", spin= " + spin + ", material= " + Material + ", piecetaken= " + PieceTaken + "]";
    }
    public static short getSERIALIZER_ID() {
        return SERIALIZER_ID;
    }
}
