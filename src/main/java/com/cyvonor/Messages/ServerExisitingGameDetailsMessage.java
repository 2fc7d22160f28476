/*
 * Message describing one piece of an existing game as text fields. It names the game and its type,
 * then gives the piece's board cell (bX, bY), type and colour. It also gives the position (x, y,
 * z), spin, material and whether the piece was taken.
 */
package com.cyvonor.Messages;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable()
public class ServerExisitingGameDetailsMessage extends AbstractMessage{
    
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

   public static short getSERIALIZER_ID() {
        return SERIALIZER_ID;
    }

    /**
     * Fixed negative id returned by getSERIALIZER_ID.
     */
    public static final short SERIALIZER_ID = -57;

    /**
     * Prints every field, including nulls as "null", in declaration order.
     */
    public String toString() {
        
        return getClass().getName() + "[GameID= " + GameID + ", Game Type= " + GameType + ", Name=" + Name + ", bX= " + bX + ", bY= " + bY + ", Piece Type= " + PieceType + ", Colour= " + Colour + ", x= " + x + ", y= " + y + ", z= " + z + ", spin= " + spin + ", material= " + Material + ", piecetaken= " + PieceTaken +"]";
    }

    public ServerExisitingGameDetailsMessage(){

    }

    /**
     * Stores each argument as given. The sMaterial parameter goes into the Material field.
     */
    public ServerExisitingGameDetailsMessage(String GameID, String GameType, String Name, String bX, String bY, String PieceType, String Colour, String x, String y, String z, String spin, String sMaterial, String PieceTaken){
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

}
