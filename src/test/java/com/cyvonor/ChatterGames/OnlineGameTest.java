/*
 * Plays online games between Ann, a full client, and Bob, a bare jME network client that speaks
 * the project's message classes to the same local game server. Before each test the server is
 * started and Ann signs up with animations off. Bob then connects, registers a listener that
 * queues every incoming message, and creates his own account. bobGets waits on that queue for a
 * message of a given kind. playBob brings both players into one game, and the tests go on from
 * there to moves, invitations, chat, draws, clocks and a rebuilt game.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvonor.Messages.ClientAuthenticateMessage;
import com.cyvonor.Messages.ClientNotificationMessage;
import com.cyvonor.Messages.EndGameMessage;
import com.cyvonor.Messages.EnterExistingGameMessage;
import com.cyvonor.Messages.MoveMessage;
import com.cyvonor.Messages.ServerAuthenticateMessage;
import com.cyvonor.Messages.ServerNotificationMessage;
import com.cyvonor.Messages.StartExistingGameMessage;
import com.cyvonor.Messages.TimerUpdateMessage;
import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;
import com.jme3.network.base.DefaultClient;
import com.jme3.scene.Geometry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The program (Ann) against a second player on the same game server (CommsClient holds one connection per JVM,
 *  so the other player is a plain connection speaking the project's messages). */
class OnlineGameTest {

    private Main ann;
    private Client bob;
    private String bobID;
    private final BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() throws Exception {
        // With empty settings, Ann signs up with the game server's own password, as Bob does.
        writeSettings("");
        startServer();
        long n = System.nanoTime();
        ann = startClient("home-ann-" + n);
        createAccount(ann, "ann" + n + "@example.com", "Ann" + n % 10000);
        // Switched off on the render thread, where Ann's game state is changed.
        onRender(ann, () -> { ann.bIsAnimationsOn = false; return null; });
        // The game name and version must match the server's for jME to accept the connection; 9743
        // is the server's TCP port and 9744 its UDP port.
        bob = Network.connectToServer("ChatterGames2-Kindroid", 3, "127.0.0.1", 9743, 9744);
        // The listener is added before start() so that no message from the server is missed.
        bob.addMessageListener((MessageListener<Client>) (c, m) -> toBob.add(m));
        bob.start();
        ClientAuthenticateMessage auth = new ClientAuthenticateMessage();
        auth.setsAuthType("CREATE");
        auth.setsPlayerEmail("bob" + n + "@example.com");
        auth.setsPlayerPassword("secret1");
        auth.setsPlayerName("Bob" + n % 10000);
        // An account being created has no token or id yet; the server answers with Bob's id.
        auth.setsPlayerToken("");
        auth.setsPlayerID("");
        bob.send(auth);
        bobID = bobGets(ServerAuthenticateMessage.class, m -> true).getsPlayerID();
    }

    @AfterEach
    void stop() {
        if (bob != null && bob.isConnected()) {
            bob.close();
        }
        stopServer();
    }

    @SuppressWarnings("unchecked")
    private <T> T bobGets(Class<T> type, Predicate<T> which) throws InterruptedException {
        // The deadline is 15 s, polled every 200 ms; the null from a timed-out poll is an instance
        // of no type, so it never matches.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Message m = toBob.poll(200, TimeUnit.MILLISECONDS);
            // Messages that do not match are taken off the queue and dropped, so a later call
            // cannot see them; calls must follow the order in which the server sends.
            if (type.isInstance(m) && which.test((T) m)) {
                return (T) m;
            }
        }
        throw new AssertionError("Bob got no " + type.getSimpleName());
    }

    private void bobNotifies(String type, String text) {
        // Addressed to Ann's id and her current game, with the game type fixed to Chess.
        bob.send(new ClientNotificationMessage(type, text, ann.sMyQBID, ann.sMyGameID, "Chess", "", ""));
    }

    private String chatLog() {
        return element(ann, "ChatLabel").getText();
    }

    /** Ann invites Bob; Bob accepts and enters the game. */
    private void playBob(String clock) throws Exception {
        onRender(ann, () -> {
            ann.getComms().sendStartMessage("Chess", ann.sMyName, "", ann.sMyQBID, bobID, "Invited", "", clock);
            return null;
        });
        ServerNotificationMessage invite = bobGets(ServerNotificationMessage.class, m -> m.sMessageType.equals("InviteMessage"));
        // Bob accepts, enters and joins the game in that order, using the game id from Ann's
        // invitation.
        bob.send(new ClientNotificationMessage("InviteAccepted", "", ann.sMyQBID, invite.sMessageGameID, "Chess", "", ""));
        bob.send(new EnterExistingGameMessage(invite.sMessageGameID, "Bob", bobID, ""));
        bob.send(new ClientNotificationMessage("JoinMessage", "", ann.sMyQBID, invite.sMessageGameID, "Chess", "", ""));
        assertTrue(waitFor(() -> ann.bChatActive && chatLog().contains("Accepted Your Invitation")));
    }

    @Test
    void anInvitationIsAcceptedAndMovesGoBothWays() throws Exception {
        playBob("0");
        onRender(ann, () -> {
            ann.logic.ProcessPieceSelected("XXWKP", (Geometry) Main.pieceNode.getChild("XXWKP"));
            ann.logic.ProcessDestinationSelected((Geometry) Main.destTilesNode.getChild("45"));
            return null;
        });
        MoveMessage e4 = bobGets(MoveMessage.class, m -> m.Name.equals("XXWKP"));
        // The destination coordinates, joined as text, must name tile 45, the one Ann clicked.
        assertEquals("45", e4.destbX + e4.destbY);
        // Bob's reply moves XXBKP and carries a position string for the game after the move.
        bob.send(new MoveMessage(ann.sMyGameID, "Bob", "XXBKP", "7", "5", "-5", "0", "-1", "5", "5", "", "-1", "0", "-1", "MOVE",
            "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", "", ""));
        // Ann has applied the move once the piece sits at index 55 and White is to move again.
        assertTrue(waitFor(() -> "XXBKP".equals(ann.boardArray[55]) && "W".equals(ann.getPlayerToGoNext())));
    }

    @Test
    void aGameWhoseLastMoveIsTheTextNullIsRebuiltToTheEnd() throws Exception {
        playBob("0");
        StartExistingGameMessage game = bobGets(StartExistingGameMessage.class, m -> true);
        game.LfrombX = game.LfrombY = game.LdestbX = game.LdestbY = "null";    // the game server's text for no last move
        // Cleared first, so the wait below only passes once the rebuild sets it again.
        onRender(ann, () -> { ann.bChatActive = false; return null; });
        // Ann's connection receives it as it would from the server.
        java.lang.reflect.Field client = CommsClient.class.getDeclaredField("client");
        client.setAccessible(true);
        java.lang.reflect.Method dispatch = DefaultClient.class.getDeclaredMethod("dispatch", Message.class);
        dispatch.setAccessible(true);
        dispatch.invoke(client.get(null), game);
        assertTrue(waitFor(() -> ann.bChatActive), "the rebuild runs to its end");
    }

    @Test
    void anInvitationToTheProgramIsAcceptedOrDeclined() throws Exception {
        String[] games = new String[2];
        for (int i = 0; i < 2; i++) {
            // Bob starts a Chess game with Ann as opponent; the server's echo carries the new game
            // id.
            bob.send(new com.cyvonor.Messages.StartNewGameMessage("", "Chess", "Bob", "", bobID, ann.sMyQBID, "Started", "STARTED",
                "0", "0", "0", "", "", "", "", "", "W", "", "", "Invited", "START", "", "", "", ""));
            games[i] = bobGets(com.cyvonor.Messages.StartNewGameMessage.class, m -> true).GameID;
            bob.send(new ClientNotificationMessage("InviteMessage", "", ann.sMyQBID, games[i], "Chess", "", ""));
            assertTrue(waitFor(() -> ann.openChoice != null), "the invitation is asked");
            // The first invitation is accepted and the second declined; accept and game are copied
            // into effectively final locals for the lambdas.
            boolean accept = i == 0;
            onRender(ann, () -> {
                if (accept) {
                    ann.openChoice.onButtonOkPressed(null, false);
                } else {
                    ann.openChoice.onButtonCancelPressed(null, false);
                }
                return null;
            });
            String answer = accept ? "InviteAccepted" : "InviteDeclined";
            String game = games[i];
            bobGets(ServerNotificationMessage.class, m -> m.sMessageType.equals(answer) && m.sMessageGameID.equals(game));
        }
        // Only the accepted game becomes Ann's current game.
        assertTrue(waitFor(() -> games[0].equals(ann.sMyGameID) && ann.logic != null), "accepting opens the game");
    }

    @Test
    void chatStopsWhileBlockedAndDrawOffersAreAnswered() throws Exception {
        playBob("0");
        bobNotifies("ChatMessage", "hello");
        assertTrue(waitFor(() -> chatLog().contains("said hello")));
        // Toggled twice, once to block and once to unblock, with each state checked before the
        // next step.
        onRender(ann, () -> { ann.ToggleBlockOpponent(); return null; });
        assertTrue(waitFor(() -> ann.isOpponentBlocked()));
        onRender(ann, () -> { ann.ToggleBlockOpponent(); return null; });
        assertTrue(waitFor(() -> !ann.isOpponentBlocked()));
        bobNotifies("ChatMessage", "back again");
        assertTrue(waitFor(() -> chatLog().contains("said back again")));

        bobNotifies("OfferDrawMessage", "");
        assertTrue(waitFor(() -> ann.openChoice != null));
        // Cancel declines the first offer and OK accepts the second, which ends the game as a
        // draw.
        onRender(ann, () -> { ann.openChoice.onButtonCancelPressed(null, false); return null; });
        bobGets(ServerNotificationMessage.class, m -> m.sMessageType.equals("DrawDeclined"));
        bobNotifies("OfferDrawMessage", "");
        assertTrue(waitFor(() -> ann.openChoice != null));
        onRender(ann, () -> { ann.openChoice.onButtonOkPressed(null, false); return null; });
        assertEquals("Draw", bobGets(EndGameMessage.class, m -> true).EndGameType);
    }

    @Test
    void aDrawAcceptedForAnotherGameEndsOnlyThatGame() throws Exception {
        playBob("0");
        // A second game with Ann, besides the one on screen.
        bob.send(new com.cyvonor.Messages.StartNewGameMessage("", "Chess", "Bob", "", bobID, ann.sMyQBID, "Started", "STARTED",
            "0", "0", "0", "", "", "", "", "", "W", "", "", "Invited", "START", "", "", "", ""));
        String other = bobGets(com.cyvonor.Messages.StartNewGameMessage.class, m -> true).GameID;
        bob.send(new ClientNotificationMessage("OfferDrawMessage", "", ann.sMyQBID, other, "Chess", "", ""));
        assertTrue(waitFor(() -> ann.openChoice != null));
        onRender(ann, () -> { ann.openChoice.onButtonOkPressed(null, false); return null; });
        assertEquals(other, bobGets(EndGameMessage.class, m -> true).GameID);
        // Read on the render thread: GameOver must be false, and index 25 must still hold XXWKP.
        assertEquals("false XXWKP", onRender(ann, () -> ann.GameOver + " " + ann.boardArray[25]), "the game on screen goes on");
    }

    @Test
    void aTimedGameStartsBothClocksAndLeavingMarksThePlayerAway() throws Exception {
        playBob("300");
        TimerUpdateMessage start = bobGets(TimerUpdateMessage.class, m -> m.Control.equals("START"));
        assertEquals("300", start.Player1Timer);
        // 300 s is 05:00, so a label containing 04:5 shows between 04:50 and 04:59, proving that
        // the clock has started counting down.
        assertTrue(waitFor(() -> element(ann, "ClocksLabel").getText().contains("04:5")), "Ann's clock runs");
        bobNotifies("LeaveMessage", "");
        // A LeaveMessage from Bob clears bOpponentConnected and posts a line in the chat log.
        assertTrue(waitFor(() -> !ann.bOpponentConnected && chatLog().contains("just left this game")));
    }
}
