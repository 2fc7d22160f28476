/*
 * Starts a client in a fresh home directory, with no game server, and waits for ConnectPage to
 * show; the client is stopped even if the wait fails.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainStartTest {

    @Test
    void startShowsTheFirstMenuPage() throws Exception {
        Main app = startClient("home-start-" + System.nanoTime());
        try {
            assertTrue(waitFor(() -> visible(app, "ConnectPage")));
        } finally {
            app.stop();
        }
    }
}
