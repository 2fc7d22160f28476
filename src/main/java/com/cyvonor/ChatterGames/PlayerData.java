/*
 * Keeps a process-wide registry of connected players, keyed by network connection id, where each
 * player is a bag of string and long values looked up by key names such as "PlayerID" and
 * "IsHuman". Every static method is synchronized on the class and finds a player either directly
 * by connection id or by scanning for a matching "PlayerID" string, then reads or writes one keyed
 * value. ConnectPlayer adds or refreshes an entry, ClearAllOtherConnectionsForPlayerID drops other
 * entries for the same player id, and RemovePlayer or DisconnectPlayer end a session. Outcomes
 * come back as status strings or -1 rather than exceptions.
 */
package com.cyvonor.ChatterGames;

import com.jme3.network.HostedConnection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class PlayerData {

    /**
     * Registry shared by every static method, keyed by the same connection id that each entry also
     * stores under "connection_id"; it is a plain HashMap, so it is only touched from inside the
     * synchronized static methods.
     */
    private static final HashMap<Long, PlayerData> players = new HashMap<>();
    private long connection_id;

    private HashMap<String, Float> floatData = new HashMap<>();
    private HashMap<String, Integer> intData = new HashMap<>();
    private HashMap<String, Long> longData = new HashMap<>();
    private HashMap<String, Boolean> booleanData = new HashMap<>();
    private HashMap<String, String> stringData = new HashMap<>();

    /**
     * Stores each argument as a keyed value, the connection id in the long map and everything else
     * as strings; constructing a player does not put it in the registry, which ConnectPlayer does.
     */
    public PlayerData(String sPlayerName,
            String sPlayerID,
            String sPlayerToken,
            String sPlayerIsHuman,
            long connection_id, String sPlatform, String sGameID) {

        setPlayerItemDataString("PlayerName", sPlayerName);
        setPlayerItemDataString("PlayerID", sPlayerID);
        setPlayerItemDataString("PlayerToken", sPlayerToken);
        setPlayerItemDataString("IsHuman", sPlayerIsHuman);
        setPlayerItemDataLong("connection_id", connection_id);
        setPlayerItemDataString("Platform", sPlatform);
        setPlayerItemDataString("CurrentGameID", sGameID);

    }

    public void setPlayerItemDataString(String key, String data) {

        stringData.put(key, data);

    }

    public void setPlayerItemDataLong(String key, Long data) {

        longData.put(key, data);

    }

    public long getPlayerItemDataLong(String key) {

        // A missing key reads as -1, so a stored -1 and an absent key look the same to callers.
        return longData.get(key) != null ? longData.get(key) : -1;
    }

    public String getPlayerItemDataString(String key) {

        // A missing key reads as the empty string, which lets callers call equals on the result
        // without a null check.
        return stringData.get(key) != null ? stringData.get(key) : "";
    }

    /**
     * Builds a fresh list on each call, so callers can change the list without touching the
     * registry; its order follows HashMap iteration.
     */
    public synchronized static List<PlayerData> getHumanPlayers() {

        LinkedList<PlayerData> list = new LinkedList<>();

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            // Only the exact string "True" counts as human; any other value, including the empty
            // default for a missing key, lands in getAIPlayers instead.
            if (entry.getValue().getPlayerItemDataString("IsHuman").equals("True")) {

                list.add(entry.getValue());

            }

        }

        return list;

    }

    public synchronized static List<PlayerData> getAIPlayers() {

        LinkedList<PlayerData> list = new LinkedList<>();

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            // Complement of getHumanPlayers, so the two lists together hold each registered player
            // exactly once.
            if (!entry.getValue().getPlayerItemDataString("IsHuman").equals("True")) {

                list.add(entry.getValue());

            }

        }

        return list;

    }

    public synchronized static List<PlayerData> getPlayers() {

        // Snapshot copy of the registry's values, taken while holding the class lock.
        return new LinkedList<>(players.values());

    }

    /**
     * Registers or refreshes the player for a connection id. Example: a second call for connection
     * 7 keeps the existing PlayerData, overwrites id, name, token and platform, resets
     * CurrentGameID to empty and returns "Existing Connection Updated".
     */
    public synchronized static String ConnectPlayer(String sPlayerName, String sPassword, String sPlayerID, String sToken,
            long connection_id, String sPlatform) {

        if (players.containsKey(connection_id)) {

            players.get(connection_id).setPlayerItemDataString("PlayerID", sPlayerID);
            players.get(connection_id).setPlayerItemDataString("PlayerName", sPlayerName);
            players.get(connection_id).setPlayerItemDataString("PlayerToken", sToken);
            players.get(connection_id).setPlayerItemDataString("CurrentGameID", "");
            players.get(connection_id).setPlayerItemDataString("Platform", sPlatform);

            return "Existing Connection Updated";
        }

        // New entries are always marked human with "True" and start with no current game.
        players.put(connection_id, new PlayerData(sPlayerName, sPlayerID, sToken, "True", connection_id, sPlatform, ""));

        return "Added";
    }

    /**
     * Linear scan; when several entries share a player id, whichever the HashMap yields first
     * wins, and -1 means no match.
     */
    public synchronized static long GetConnectionId(String sPlayerID) {

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            if (entry.getValue().getPlayerItemDataString("PlayerID").equals(sPlayerID)) {

                return entry.getValue().getPlayerItemDataLong("connection_id");

            }

        }

        return -1;

    }

    /**
     * Same lookup as GetConnectionId, returning the connection id or -1 rather than a boolean, so
     * callers test against -1.
     */
    public synchronized static long IsPlayerIDConnected(String sPlayerID) {

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            if (entry.getValue().getPlayerItemDataString("PlayerID").equals(sPlayerID)) {

                return entry.getValue().getPlayerItemDataLong("connection_id");

            }

        }

        return -1;

    }

    public synchronized static Boolean IsPlayerNameConnected(String sName) {

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            // Needs both a matching name and an "IsConnected" value of exactly "True"; a missing
            // IsConnected reads as empty and does not count.
            if (entry.getValue().getPlayerItemDataString("PlayerName").equals(sName)
                    && entry.getValue().getPlayerItemDataString("IsConnected").equals("True")) {

                return true;

            }

        }

        return false;

    }

    /**
     * Keeps only the given connection among entries sharing the player id. Example: player P on
     * connections 3 and 9, called with 9, marks the entry for 3 as DEAD and not connected and
     * removes it, leaving 9. Values are overwritten before removal so anyone still holding that
     * PlayerData sees it as dead.
     */
    public synchronized static String ClearAllOtherConnectionsForPlayerID(String sPlayerID, long connection_id, HostedConnection source) {

        Iterator<Map.Entry<Long, PlayerData>> iterator = players.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, PlayerData> entry = iterator.next();

            if (entry.getValue().getPlayerItemDataString("PlayerID").equals(sPlayerID)) {
                long found_connection_id = entry.getValue().getPlayerItemDataLong("connection_id");

                if (found_connection_id != connection_id) {
                    // Zero out all that Player's Data

                    entry.getValue().setPlayerItemDataString("PlayerID", "DEAD");
                    entry.getValue().setPlayerItemDataString("PlayerName", "DEAD");
                    entry.getValue().setPlayerItemDataString("PlayerToken", "DEAD");
                    entry.getValue().setPlayerItemDataString("IsConnected", "False");

                    // Removing through the iterator keeps the loop going; calling players.remove
                    // here would throw ConcurrentModificationException on the next step.
                    iterator.remove();

                }

            }

        }

        return "Done";

    }

    /**
     * Deletes the entry outright, whereas DisconnectPlayer keeps the data and only sets
     * IsConnected to "False".
     */
    public synchronized static String RemovePlayer(long connection_id) {

        if (!players.containsKey(connection_id)) {

            return "Player Doesn't Exist";

        }

        players.remove(connection_id);

        return "Done";
    }

    public synchronized static String DisconnectPlayer(long connection_id) {

        if (!players.containsKey(connection_id)) {

            return "Player Doesn't Exist";

        }

        return setPlayerStringDataFromConnectionID(connection_id, "IsConnected", "False");
    }

    /**
     * Gives "True" for players added by ConnectPlayer, or the "Player Not Connected!" text for an
     * unknown connection, so compare with equals against "True".
     */
    public synchronized static String isHuman(long connection_id) {

        return getPlayerStringDataFromConnectionID(connection_id, "IsHuman");

    }

    public synchronized static String getPlayerStringDataFromConnectionID(long connection_id, String key) {

        if (players.containsKey(connection_id)) {

            PlayerData player = players.get(connection_id);

            return player.getPlayerItemDataString(key);

        }

        return "Player Not Connected!";
    }

    public synchronized static String setPlayerStringDataFromConnectionID(long connection_id, String key, String data) {

        if (players.containsKey(connection_id)) {

            PlayerData player = players.get(connection_id);
            player.setPlayerItemDataString(key, data);

            return "Done";

        }

        return "Player Does Not Exist";

    }

    /**
     * Updates only the first entry found with that player id and reports success as "DONE" in
     * upper case, unlike the "Done" of the connection-id setters.
     */
    public synchronized static String setPlayerLongDataFromPlayerID(String sPlayerID, String key, Long data) {

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            if (entry.getValue().getPlayerItemDataString("PlayerID").equals(sPlayerID)) {

                entry.getValue().setPlayerItemDataLong(key, data);

                return "DONE";

            }

        }

        return "Player Does Not Exist";

    }

    public synchronized static long getPlayerLongDataFromPlayerID(String sPlayerID, String key) {

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            if (entry.getValue().getPlayerItemDataString("PlayerID").equals(sPlayerID)) {

                return entry.getValue().getPlayerItemDataLong(key);

            }

        }

        // Each PlayerID lookup has its own miss value: -1 here for longs, and a "Player Doesnt
        // Exist" string in the string getter below.
        return -1;

    }

    public synchronized static String getPlayerStringDataFromPlayerID(String sPlayerID, String key) {

        for (Map.Entry<Long, PlayerData> entry : players.entrySet()) {

            if (entry.getValue().getPlayerItemDataString("PlayerID").equals(sPlayerID)) {

                return entry.getValue().getPlayerItemDataString(key);

            }

        }

        return "Player Doesnt Exist";

    }

    /**
     * Same effect as setPlayerStringDataFromConnectionID; only the miss message differs.
     */
    public synchronized static String setData(long connection_id, String key, String data) {
        if (!players.containsKey(connection_id)) {

            return "Player Doesn't Exist";

        }

        PlayerData player = players.get(connection_id);
        player.setPlayerItemDataString(key, data);

        return "Done";

    }

}
