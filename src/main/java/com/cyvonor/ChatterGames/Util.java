/*
 * Supports a jMonkeyEngine networked game: three instance methods track connected players as named
 * child nodes under a scene-graph Node, and two static methods set up process-wide state by
 * silencing library loggers and registering every network message class with the serializer. The
 * node helpers find players by node name, so names must be unique under the parent for lookup and
 * removal to reach the right child. initializeClasses has to run on both client and server before
 * any message is sent or received, because each side must map every message class to the same id.
 */
package com.cyvonor.ChatterGames;

import com.cyvonor.Messages.BlockedInChatMessage;
import com.cyvonor.Messages.ChatMessage;
import com.cyvonor.Messages.ClientAIMoveMessage;
import com.cyvonor.Messages.ClientAuthenticateMessage;
import com.cyvonor.Messages.ClientGamesListRequest;
import com.cyvonor.Messages.ClientJoinMessage;
import com.cyvonor.Messages.ClientLlmRequest;
import com.cyvonor.Messages.ClientNotificationMessage;
import com.cyvonor.Messages.ClientPresenceMessage;
import com.cyvonor.Messages.EndGameMessage;
import com.cyvonor.Messages.EnterExistingGameMessage;
import com.cyvonor.Messages.HandshakeMessage;
import com.cyvonor.Messages.MoveMessage;
import com.cyvonor.Messages.ServerAIMoveMessage;
import com.cyvonor.Messages.ServerAddPlayerMessage;
import com.cyvonor.Messages.ServerAuthenticateMessage;
import com.cyvonor.Messages.ServerExisitingGameDetailsMessage;
import com.cyvonor.Messages.ServerGamesListEndMessage;
import com.cyvonor.Messages.ServerGamesListMessage2;
import com.cyvonor.Messages.ServerJoinMessage;
import com.cyvonor.Messages.ServerLibraryChunk;
import com.cyvonor.Messages.ServerLlmReply;
import com.cyvonor.Messages.ServerNotificationMessage;
import com.cyvonor.Messages.ServerPlayerDataMessage;
import com.cyvonor.Messages.ServerPresenceMessage;
import com.cyvonor.Messages.ServerRemovePlayerMessage;
import com.cyvonor.Messages.StartExistingGameMessage;
import com.cyvonor.Messages.StartNewGameMessage;
import com.cyvonor.Messages.SwitchPlayerMessage;
import com.cyvonor.Messages.TimerUpdateMessage;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.jme3.scene.Node;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Util {

    /**
     * Creates a child Node named after the player and tags it with the numeric id as user data
     * under "ID"; the parent is changed in place and returned only for chaining. Adding the same
     * name twice gives two children, and name lookups then reach only the first.
     */
    public Node addConnectedPlayer(
        Node ConnectedPlayers,
        int id, String name) {

        //Add an node to show the connected user.
        Node NewPlayer = new Node(name);
        NewPlayer.setUserData("ID", id);

        //Attach the new player to the list of connected players.
        ConnectedPlayers.attachChild(NewPlayer);

        //Return the modified ConnectedPlayers node
        return ConnectedPlayers;
    }

    /**
     * detachChildNamed removes only the first direct child with that name and does nothing when
     * none matches.
     */
    public Node removeConnectedPlayer(
        Node ConnectedPlayers, String name) {

        //Find and remove the disconencted player from ConnectedPlayers.
        ConnectedPlayers.detachChildNamed(name);

        return ConnectedPlayers;
    }

    /**
     * Returns 1 when a node with that name exists and 0 otherwise. getChild also searches deeper
     * descendants, and the cast expects the match to be a Node, as addConnectedPlayer creates; a
     * Geometry with that name would throw ClassCastException.
     */
    public int ExistsConnectedPlayer(
        Node ConnectedPlayers, String name) {

        Node player = (Node) ConnectedPlayers.getChild(name);

        if (player != null) {
            return (1);
        }

        return (0);

    }

    /**
     * Sets java.util.logging levels by logger name; child loggers inherit a parent's level unless
     * they set their own, so "com.jme3" already covers the more specific com.jme3 entry. Both
     * branches turn everything listed off, but the debug branch names only the Nifty subtree of
     * de.lessvoid while the other silences all of de.lessvoid.
     */
    public static void setLogLevels(boolean debug) {

        if (debug) {

            Logger.getLogger("de.lessvoid.nifty").setLevel(Level.OFF);
            Logger.getLogger("de.lessvoid.nifty.effects.EffectProcessor").setLevel(Level.OFF);
            Logger.getLogger("org.lwjgl").setLevel(Level.OFF);
            Logger.getLogger("com.jme3").setLevel(Level.OFF);
            Logger.getLogger("com.jme3.monkeyzone").setLevel(Level.OFF);

        } else {
            Logger.getLogger("de.lessvoid").setLevel(Level.OFF);
            Logger.getLogger("de.lessvoid.nifty.effects.EffectProcessor").setLevel(Level.OFF);
            Logger.getLogger("org.lwjgl").setLevel(Level.OFF);
            Logger.getLogger("com.jme3").setLevel(Level.OFF);
            Logger.getLogger("com.jme3.monkeyzone").setLevel(Level.OFF);
        }

    }

    /**
     * Binds each message class to a fixed short id and a serializer; jME writes that id ahead of
     * each message so the receiving side can pick the class to rebuild.
     */
    public static void initializeClasses() {

        // The two authenticate messages use their own serializer classes, while every other
        // message relies on FieldSerializer, which writes the class's fields by reflection.
        Serializer.registerClassForId(ClientAuthenticateMessage.SERIALIZER_ID, ClientAuthenticateMessage.class, new ClientAuthenticateMessage.ClientAuthenticateSerializer());
        Serializer.registerClassForId(ServerAuthenticateMessage.SERIALIZER_ID, ServerAuthenticateMessage.class, new ServerAuthenticateMessage.ServerAuthenticateSerializer());
        // Literal ids and the SERIALIZER_ID constants share one id space, so a new message needs
        // an id unused by both, and changing an existing id breaks traffic with any peer still
        // using the old mapping.
        Serializer.registerClassForId((short) -52, ClientJoinMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -53, HandshakeMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -54, ClientNotificationMessage.class, new FieldSerializer());
        Serializer.registerClassForId(EnterExistingGameMessage.SERIALIZER_ID, EnterExistingGameMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -56, MoveMessage.class, new FieldSerializer());
        Serializer.registerClassForId(ServerExisitingGameDetailsMessage.SERIALIZER_ID, ServerExisitingGameDetailsMessage.class, new FieldSerializer());
        Serializer.registerClassForId(ServerGamesListMessage2.SERIALIZER_ID, ServerGamesListMessage2.class, new FieldSerializer());
        Serializer.registerClassForId((short) -59, ServerGamesListEndMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -60, ServerPlayerDataMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -61, ServerRemovePlayerMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -62, StartNewGameMessage.class, new FieldSerializer());
        Serializer.registerClassForId(StartExistingGameMessage.SERIALIZER_ID, StartExistingGameMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -64, EndGameMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -65, SwitchPlayerMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -66, ServerAddPlayerMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -67, ClientPresenceMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -68, ServerPresenceMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -69, ClientAIMoveMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -70, ServerAIMoveMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -71, ServerNotificationMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -72, TimerUpdateMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -73, ServerJoinMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -74, ClientGamesListRequest.class, new FieldSerializer());
        Serializer.registerClassForId((short) -75, BlockedInChatMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -76, ChatMessage.class, new FieldSerializer());
        Serializer.registerClassForId((short) -77, ClientLlmRequest.class, new FieldSerializer());
        Serializer.registerClassForId((short) -78, ServerLlmReply.class, new FieldSerializer());
        // A new message class is registered after this line with its own id, and the same
        // registration must run on every peer.
        Serializer.registerClassForId((short) -79, ServerLibraryChunk.class, new FieldSerializer());

    }

}
