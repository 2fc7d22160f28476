/*
 * Keeps a process-wide registry of game records keyed by id, where each record stores named values
 * in separate maps for float, int, long, boolean and String. The static synchronized methods look
 * up a record by id and delegate to its unsynchronized instance getters and setters, so locking
 * happens only when access goes through the static API. For an unknown id the static setters do
 * nothing and the getters return sentinels: -1, -1.0f, false or "unknown". On a present record,
 * missing names give -1, -1L, -1.0f or false, and null for strings.
 */
package com.cyvonor.ChatterGames;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class GamesData {
    /**
     * Set only by the constructors; there is no setter.
     */
    private String GameID;

    /**
     * The key is whatever id the caller passes, and add does not check that it equals
     * game.getId().
     */
    private static HashMap<String, GamesData> games = new HashMap<String, GamesData>();
    /**
     * Returns a copied list, so callers can iterate it without the lock; the order follows the
     * HashMap and is unspecified.
     */
    public synchronized static List<GamesData> getGames() { return new LinkedList<GamesData>(games.values()); }
    public synchronized static void remove(String id) {
        games.remove(id);
    }
    /**
     * Replaces any existing record that has the same GameID.
     */
    public synchronized static void getNew(String GameID, String GameType, String Status, String Turn, String Player1,
                                           String Player2, String Player1QBID, String Player2QBID, String Started,
                                           String OpponentType, String StatusCode) {
        GamesData gamesData = new GamesData(GameID, GameType, Status, Turn, Player1, Player2, Player1QBID,
                Player2QBID, Started, OpponentType, StatusCode);
        games.put(GameID, gamesData);
    }

    public synchronized static void add(String id, GamesData game) {
        games.put(id, game);
    }
    /**
     * Returns null both for a null id and for an id that is not registered.
     */
    public synchronized static GamesData getGame(String id) {
        if (id == null) return null;
        return games.get(id);
    }

    /**
     * -1.0f is returned both for an unknown game and for a missing name, so callers cannot tell
     * these two cases apart.
     */
    public synchronized static float getFloatData(String id, String name) {
        if (!games.containsKey(id)) return -1.0f;
        GamesData gameData = games.get(id);

        return gameData.getFloatData(name);
    }
    public synchronized static void setData(String id, String name, float data) {
        if (!games.containsKey(id)) return;
        GamesData gameData = games.get(id);

        gameData.setData(name, data);
    }

    public synchronized static int getIntData(String id, String name) {
        if (!games.containsKey(id)) return -1;
        GamesData gameData = games.get(id);

        return gameData.getIntData(name);
    }
    public synchronized static void setData(String id, String name, int data) {
        if (!games.containsKey(id)) return;
        GamesData gameData = games.get(id);

        gameData.setData(name, data);
    }

    public synchronized static long getLongData(String id, String name) {
        if (!games.containsKey(id)) return -1;
        GamesData gameData = games.get(id);

        return gameData.getLongData(name);
    }
    public synchronized static void setData(String id, String name, long data) {
        if (!games.containsKey(id)) return;
        GamesData gameData = games.get(id);

        gameData.setData(name, data);
    }

    public synchronized static boolean getBooleanData(String id, String name) {
        if (!games.containsKey(id)) return false;
        GamesData gameData = games.get(id);

        return gameData.getBooleanData(name);
    }
    public synchronized static void setData(String id, String name, boolean data) {
        if (!games.containsKey(id)) return;
        GamesData gameData = games.get(id);

        gameData.setData(name, data);
    }

    /**
     * Returns "unknown" for an unknown game but null for a missing name on a known game.
     */
    public synchronized static String getStringData(String id, String name) {
        if (!games.containsKey(id)) return "unknown";
        GamesData gameData = games.get(id);

        return gameData.getStringData(name);
    }
    public synchronized static void setData(String id, String name, String data) {
        if (!games.containsKey(id)) return;
        GamesData gameData = games.get(id);

        gameData.setData(name, data);

    }


    /**
     * Each value type has its own map, so one name can hold different values by type;
     * setData("Turn", 1) leaves the String "Turn" untouched.
     */
    private HashMap<String, Float> floatData = new HashMap<String, Float>();
    private HashMap<String, Integer> intData = new HashMap<String, Integer>();
    private HashMap<String, Long> longData = new HashMap<String, Long>();
    private HashMap<String, Boolean> booleanData = new HashMap<String, Boolean>();
    private HashMap<String, String> stringData = new HashMap<String, String>();

    public GamesData(String id) {
        GameID = id;
    }
    /**
     * Stores every argument as String data under fixed keys; note that status goes to
     * "GameStatusDescription", Started to "WhenStarted" and StatusCode to "GameStatusCode".
     */
    public GamesData(String GameID, String GameType, String status, String turn, String Player1, String Player2,
                     String Player1QBID, String Player2QBID, String Started, String OpponentType, String StatusCode) {
        this.GameID = GameID;
        setData("GameStatusDescription", status);
        setData("GameType", GameType);
        setData("Turn", turn);
        setData("Player1", Player1);
        setData("Player2", Player2);
        setData("Player1QBID", Player1QBID);
        setData("Player2QBID", Player2QBID);
        setData("WhenStarted", Started);
        setData("GameStatusCode", StatusCode);
        setData("OpponentType", OpponentType);
    }
    /**
     * Builds a record that holds only the two status strings.
     */
    public GamesData(String GameID, String status, String statusCode) {
        this.GameID = GameID;

        setData("GameStatusDescription", status);
        setData("GameStatusCode", statusCode);
    }
    public String getId() {
        return GameID;
    }

    public float getFloatData(String name) {
        return floatData.getOrDefault(name, -1.0f);
    }
    public void setData(String name, float data) {
        floatData.put(name, data);
    }

    public int getIntData(String name) {
        return intData.getOrDefault(name, -1);
    }
    public void setData(String name, int data) {
        intData.put(name, data);
    }

    public long getLongData(String name) {
        return longData.getOrDefault(name, -1L);
    }
    public void setData(String name, long data) {
        longData.put(name, data);
    }

    public boolean getBooleanData(String name) {
        return booleanData.getOrDefault(name, false);
    }
    public void setData(String name, boolean data) {
        booleanData.put(name, data);
    }

    /**
     * Unlike the other getters there is no default, so a missing name returns null.
     */
    public String getStringData(String name) {
        return stringData.get(name);
    }
    public void setData(String name, String data) {
        stringData.put(name, data);
    }
}
