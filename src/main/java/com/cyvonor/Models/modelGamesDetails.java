/*
 * Holds one game detail record as thirteen public String fields, which are filled either one at a
 * time after the no-argument constructor or all at once through the full constructor.
 */
package com.cyvonor.Models;

public class modelGamesDetails {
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
    /**
     * Leaves every field null until callers assign the fields directly.
     */
    public modelGamesDetails() {
    }

    /**
     * Copies each argument into the field of the same name, in the same order. Values are kept
     * exactly as given, with no parsing or checks, so coordinates and spin stay as text.
     */
    public modelGamesDetails(String GameID, String GameType, String Name, String bX, String bY,
                             String PieceType, String Colour,String x,String y,String z,
                             String spin,String Material,String PieceTaken) {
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
        this.Material = Material;
        this.PieceTaken = PieceTaken;
    }

}
