package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignInAndLobbyTest {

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
    void aClientStartedBeforeTheServerReachesTheLobbyAfterReconnecting() throws Exception {
        stopServer();
        app = startClient("home-early-" + System.nanoTime());
        assertTrue(waitFor(() -> visible(app, "Status") && element(app, "Status").getText().startsWith("Lost Connection")));
        startServer();
        assertTrue(waitFor(() -> element(app, "Status").getText().equals("Re-connection Success.")));
        createAccount(app, "dee@example.com", "Dee");
    }

    @Test
    void wrongPasswordShowsTheServersMessage() throws Exception {
        app = startClient("home-bad-" + System.nanoTime());
        createAccount(app, "bob@example.com", "Bob");
        onRender(app, () -> { app.SignOut(); app.SignIn("bob@example.com", "wrong-password", "", false); return null; });
        assertTrue(waitFor(() -> "E-mail or password is wrong.".equals(element(app, "SignInResult").getText())));
        assertTrue(visible(app, "SignInForm"));
    }

    @Test
    void newGameRequestAppearsInTheGamesList() throws Exception {
        app = startClient("home-new-" + System.nanoTime());
        createAccount(app, "cy@example.com", "Cy");
        onRender(app, () -> {
            app.getComms().sendStartMessage("Checkers", app.sMyName, "Derek The AI", app.sMyQBID, "", "AI", "", "0");
            return null;
        });
        assertTrue(waitFor(() -> !app.sMyGameID.isEmpty() && app.logic != null), "the server's echo opens the new game");
        String gameID = app.sMyGameID;
        onRender(app, () -> { app.LeaveGame(); return null; });
        assertTrue(waitFor(() -> visible(app, "LobbyPage") && element(app, "GameRow0").getText().contains("Checkers")));
        assertEquals("Checkers", GamesData.getGame(gameID).getStringData("GameType"));
    }

    @Test
    void updateCheckNeedsAnAddressAndComparesVersionsByNumber() throws Exception {
        assertNull(AppUpdater.fetchIfNewer());
        assertTrue(AppUpdater.compareVersions("2.10.0", "2.9.096") > 0);
        assertEquals(0, AppUpdater.compareVersions("2.9.096", "2.9.96"));
        assertTrue(AppUpdater.compareVersions("2.9", "2.9.1") < 0);
    }
}
