/*
 * Runs the client against a local game server and checks account creation, automatic sign-in from
 * saved credentials or a saved Firebase session, reaching the lobby when the server starts after
 * the client, the server's wrong-password message, a new game appearing in the lobby list, and
 * mandatory and soft update prompts. Each test starts from empty settings and a fresh server, and
 * the after-each hook stops whatever client is running and then the server. Tests that restart the
 * client reuse one home name, so the second client finds what the first one saved.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.FirebaseStub;
import tonegod.gui.controls.windows.AlertBox;

class SignInAndLobbyTest {

    /**
     * The client under test; tests that restart the client replace it, and stop() shuts down
     * whichever one is current.
     */
    private Main app;

    @BeforeEach
    void start() throws Exception {
        writeSettings("");
        startServer();
    }

    @AfterEach
    void stop() {
        if (app != null) {
            app.stop();
        }
        stopServer();
    }

    @Test
    void createAccountThenSavedCredentialsSignInAtStart() throws Exception {
        // The same home is passed to both clients so the second one reads the credentials the
        // first saved.
        String home = "home-create-" + System.nanoTime();
        app = startClient(home);
        createAccount(app, "ann@example.com", "Ann");
        assertTrue(app.isAuthenticated());
        // Wait for the first client to close: the connection it closes on its way out is shared (CommsClient.client).
        app.stop(true);

        app = startClient(home);
        assertTrue(waitFor(() -> visible(app, "LobbyPage")), "saved credentials sign in by themselves");
        assertEquals("Ann", app.sMyName);
    }

    @Test
    void aFirebaseSignInKeepsNoPasswordAndSignsInAgainAtStart() throws Exception {
        // The stub is started on port 0 and the port it really uses is read back through port()
        // for the settings.
        FirebaseStub firebase = FirebaseStub.start(0);
        try {
            writeSettings("firebase.auth.url=http://127.0.0.1:" + firebase.port() + "\nfirebase.api.key=local\n");
            String home = "home-firebase-" + System.nanoTime();
            app = startClient(home);
            createAccount(app, "fay@example.com", "Fay");
            app.stop(true);
            // With Firebase sign-in, the saved playerPassword must be empty after the first client
            // closes.
            assertEquals("", Globals.loadPrefString("playerPassword", ""), "the password is not kept");

            app = startClient(home);
            assertTrue(waitFor(() -> visible(app, "LobbyPage")), "the saved Firebase session signs in by itself");
            assertEquals("Fay", app.sMyName);
        } finally {
            // Stopping the stub in finally frees it even when an assertion above fails.
            firebase.stop();
        }
    }

    @Test
    void aClientStartedBeforeTheServerReachesTheLobbyAfterReconnecting() throws Exception {
        // The server is stopped before the client starts, so the first connection attempt fails
        // and the status shows Lost Connection.
        stopServer();
        app = startClient("home-early-" + System.nanoTime());
        assertTrue(waitFor(() -> visible(app, "Status") && element(app, "Status").getText().startsWith("Lost Connection")));
        startServer();
        // The reconnect signs in with what is saved: nothing, so the sign-in page is asked for.
        assertTrue(waitFor(() -> "@@@AUTHFAILED".equals(app.sAuthenticationState)));
        // Once the sign-in page is requested, creating an account completes the sign-in.
        createAccount(app, "dee@example.com", "Dee");
    }

    @Test
    void wrongPasswordShowsTheServersMessage() throws Exception {
        app = startClient("home-bad-" + System.nanoTime());
        createAccount(app, "bob@example.com", "Bob");
        // Runs on the render thread: signs out, then signs in again with a password that does not
        // match.
        onRender(app, () -> { app.SignOut(); app.SignIn("bob@example.com", "wrong-password", "", false); return null; });
        assertTrue(waitFor(() -> "E-mail or password is wrong.".equals(element(app, "SignInResult").getText())));
        assertTrue(visible(app, "SignInForm"));
    }

    @Test
    void newGameRequestAppearsInTheGamesList() throws Exception {
        app = startClient("home-new-" + System.nanoTime());
        createAccount(app, "cy@example.com", "Cy");
        onRender(app, () -> {
            // Asks the server for a Checkers game against Derek The AI with the AI player type.
            app.getComms().sendStartMessage("Checkers", app.sMyName, "Derek The AI", app.sMyQBID, "", "AI", "", "0");
            return null;
        });
        assertTrue(waitFor(() -> !app.sMyGameID.isEmpty() && app.logic != null), "the server's echo opens the new game");
        // The id is kept before leaving the game so it can be looked up in GamesData afterwards.
        String gameID = app.sMyGameID;
        onRender(app, () -> { app.LeaveGame(); return null; });
        // GameRow0 is the first row of the lobby's game list and must name Checkers.
        assertTrue(waitFor(() -> visible(app, "LobbyPage") && element(app, "GameRow0").getText().contains("Checkers")));
        assertEquals("Checkers", GamesData.getGame(gameID).getStringData("GameType"));
    }

    @Test
    void aMandatoryUpdateClosesTheLinkAndASoftOneIsOffered() throws Exception {
        // A one-element array so the handler lambda reads its current value on each request;
        // setting it to false later changes the reply without restarting the update server.
        String[] mandatory = {"true"};
        // Port 0 lets the system pick a free port; it is read back with getAddress().getPort().
        HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updates.createContext("/update", x -> {
            byte[] body = ("{\"version\":\"9.0\",\"mandatory\":" + mandatory[0] + ",\"url\":\"http://127.0.0.1/new\"}").getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        updates.start();
        try {
            writeSettings("update.url=http://127.0.0.1:" + updates.getAddress().getPort() + "/update\n");
            app = startClient("home-update-" + System.nanoTime());
            assertTrue(waitFor(() -> alertTitle().equals("Your App is Out Of Date")));
            // After a mandatory update the comms link must be closed.
            assertFalse(app.getComms().isClientStarted(), "the link is closed");
            app.stop(true);

            mandatory[0] = "false";
            app = startClient("home-update-" + System.nanoTime());
            assertTrue(waitFor(() -> alertTitle().equals("Update available")));
            // A soft update leaves the link running.
            assertTrue(app.getComms().isClientStarted());
        } finally {
            updates.stop(0);
        }
    }

    /**
     * Returns an empty string when no alert is shown, so the waitFor checks compare without a
     * null; the title element's id is the alert's UID followed by :Title.
     */
    private String alertTitle() {
        AlertBox alert = app.currentAlert;
        return alert == null ? "" : element(app, alert.getUID() + ":Title").getText();
    }
}
