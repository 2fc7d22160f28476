/*
 * Plays Othello in one signed-in client against the AI, in pass and play, and against companion
 * opponents, checking board names, disc counts, labels and turn passing. newGame asks for a game
 * and waits for the four opening discs to settle. play clicks a disc of the side to move and then
 * the target tile, and waits for the server to confirm the new disc. discs counts the discs of one
 * colour. Board state is read through onRender or polled with waitFor.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import stubs.KindroidStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OthelloGameTest {

    private Main app;

    @BeforeEach
    void start() throws Exception {
        app = startSignedIn("othello", "Ann");
    }

    @AfterEach
    void stop() {
        app.stop();
        stopServer();
    }

    private void newGame(String opponentType, String opponentName) throws Exception {
        requestGame(app, "Othello", opponentType, opponentName, "0");
        // A new game is ready once its logic exists, the piece node holds the four opening discs
        // and no bounce is playing.
        assertTrue(waitFor(() -> app.logic != null && app.getPieceNode().getQuantity() == 4 && !app.bIsBouncing));
    }

    private long discs(String colour) throws Exception {
        // Counts discs by their colour user data, on the render thread.
        return onRender(app, () -> app.getPieceNode().getChildren().stream().filter(d -> colour.equals(d.getUserData("colour"))).count());
    }

    /** Clicks a disc of the side to move that closes a line to (bX, bY), then the halo on (bX, bY),
     *  and waits for the server's echo. */
    private void play(int bX, int bY) throws Exception {
        String name = onRender(app, () -> {
            for (Spatial disc : app.getPieceNode().getChildren()) {
                // Tries each disc of the side to move until selecting it leaves tile (bX, bY)
                // marked empty.
                if (disc.getUserData("colour").equals(app.getPlayerToGoNext())) {
                    app.logic.ProcessPieceSelected(disc.getName(), (Geometry) disc);
                    // The leading empty string makes this text concatenation: (4, 6) gives tile
                    // 46, not the sum 10.
                    Geometry tile = (Geometry) Main.destTilesNode.getChild("" + bX + bY);
                    if ("empty".equals(tile.getUserData("ID"))) {
                        app.logic.ProcessDestinationSelected(tile);
                        // The new disc's name: White moving to (4, 6) gives XXW46.
                        return "XX" + app.getPlayerToGoNext() + bX + bY;
                    }
                }
            }
            // No disc of the side to move could reach the tile, so the test fails here.
            throw new AssertionError("no halo on " + bX + bY);
        });
        assertTrue(waitFor(() -> {
            Spatial disc = app.getPieceNode().getChild(name);
            // Boolean.FALSE.equals is false while the flag is missing, so only a disc whose
            // trialnew flag is explicitly false counts as echoed.
            return disc != null && Boolean.FALSE.equals(disc.getUserData("trialnew"));
        }), "the echo of " + name);
    }

    private String label(String uid) throws Exception {
        return onRender(app, () -> element(app, uid).getText());
    }

    @Test
    void aHumanMoveFlipsAndTheAiAnswers() throws Exception {
        newGame("AI", "Derek The AI");
        // Each opening disc is named XX plus its colour and coordinates, and is stored at the
        // index formed by the same two digits.
        assertEquals("XXW44 XXB45 XXB54 XXW55", String.join(" ", app.boardArray[44], app.boardArray[45], app.boardArray[54], app.boardArray[55]));
        // Each player label shows that player's disc count in brackets, two at the start.
        assertEquals("Ann[2]", label("Player1Label"));
        play(4, 6);
        // Ann's White disc on (4, 6) outflanks the black disc on (4, 5) against the white one on
        // (4, 4), so it turns white.
        assertEquals("XXW45", app.boardArray[45], "the outflanked disc is flipped");
        // Six discs means the four opening discs plus Ann's and the AI's; White is to move again
        // after the AI.
        assertTrue(waitFor(() -> app.getPieceNode().getQuantity() == 6 && "W".equals(app.getPlayerToGoNext())), "the AI has moved");
        assertEquals("Derek The AI[" + discs("B") + "]", label("Player2Label"));
        assertEquals("Ann[" + discs("W") + "]", label("Player1Label"));
        assertTrue(waitFor(() -> "White to move".equals(element(app, "NextMoveLabel").getText())));
    }

    @Test
    void passAndPlayPassesASideWithNoMove() throws Exception {
        newGame("Offline", "Local");
        // Eight moves, alternating between the sides, each played through play() and confirmed by
        // the server.
        int[][] moves = {{3, 5}, {3, 6}, {3, 7}, {2, 7}, {5, 3}, {3, 8}, {1, 8}, {1, 6}};
        for (int[] m : moves) {
            play(m[0], m[1]);
        }
        // White has no move now: it passes, and Black moves again.
        assertTrue(waitFor(() -> "B".equals(app.getPlayerToGoNext())), "white passed");
        assertTrue(waitFor(() -> "Black to move".equals(element(app, "NextMoveLabel").getText())));
        play(3, 4);
        assertTrue(waitFor(() -> "White to move".equals(element(app, "NextMoveLabel").getText())));
    }

    @Test
    void aReopenedGamePassesASideWithNoMove() throws Exception {
        newGame("Offline", "Local");
        // These are the first seven of the eight moves in passAndPlayPassesASideWithNoMove; the
        // eighth is made by hand below.
        int[][] moves = {{3, 5}, {3, 6}, {3, 7}, {2, 7}, {5, 3}, {3, 8}, {1, 8}};
        for (int[] m : moves) {
            play(m[0], m[1]);
        }
        String gameID = app.sMyGameID;
        // Black's move on (1, 6) leaves White with no move; the player leaves before its echo comes back.
        onRender(app, () -> {
            for (Spatial disc : app.getPieceNode().getChildren()) {
                if ("B".equals(disc.getUserData("colour"))) {
                    app.logic.ProcessPieceSelected(disc.getName(), (Geometry) disc);
                    // Tile 16 is (1, 6), the eighth move; the loop stops at the first black disc
                    // that offers it.
                    Geometry tile = (Geometry) Main.destTilesNode.getChild("16");
                    if ("empty".equals(tile.getUserData("ID"))) {
                        app.logic.ProcessDestinationSelected(tile);
                        break;
                    }
                }
            }
            app.LeaveGame();
            return null;
        });
        assertTrue(waitFor(() -> visible(app, "LobbyPage")));
        // Reopens the saved game by its id from the lobby.
        onRender(app, () -> { app.SendContinueMessage(gameID, app.sMyName, app.sMyQBID, app.sMyToken, "Othello", false); return null; });
        // Four opening discs plus eight moves makes 12, so the move made just before leaving was
        // kept.
        assertTrue(waitFor(() -> app.logic != null && app.getPieceNode().getQuantity() == 12 && !app.bIsBouncing));
        assertTrue(waitFor(() -> "Black to move".equals(element(app, "NextMoveLabel").getText())), "white passed");
        play(3, 4);
        assertTrue(waitFor(() -> "White to move".equals(element(app, "NextMoveLabel").getText())));
    }

    @Test
    void theCompanionAnswersThePlayersMove() throws Exception {
        KindroidStub kindroid = KindroidStub.start(0);
        try {
            // Only the KindroidStub base URL is set here; the roster entry, the API key and the
            // opponent type Kindroid make the game use the companion Wren.
            writeSettings("kindroid.base.url=http://127.0.0.1:" + kindroid.port() + "/v1/\n");
            Globals.saveKindroidRoster(List.of(SpeechTest.companion("kin_wren", "Wren", "", "female")));
            Globals.savePrefString("kindroidApiKey", "kn_test");
            newGame("Kindroid", "Wren");
            assertTrue(waitFor(() -> System.currentTimeMillis() > app.kindroidReadyMs), "the companion's opening quiet is over");
            play(4, 6);
            // (?s) lets .* cross lines of the chat log; an optional word ending in ! or . may come
            // before the comment on the move.
            assertTrue(waitFor(() -> element(app, "ChatLabel").getText().matches("(?s).*Wren: (\\w+[!.] )?So, F4\\? Bold Othello move\\..*")), "a line on the player's F4");
        } finally {
            kindroid.stop();
        }
    }

    @Test
    void anExhibitionOnAGroupWithALongTranscriptIsGreeted() throws Exception {
        KindroidStub kindroid = KindroidStub.start(0);
        try {
            writeSettings("kindroid.base.url=http://127.0.0.1:" + kindroid.port() + "/v1/\n");
            // Eleven pages of earlier matches in the group's saved transcript.
            HttpClient http = HttpClient.newHttpClient();
            // 1001 messages are posted straight to the stub's group endpoint for grp_demo, with
            // the same bearer key saved below; the responses are discarded.
            for (int i = 0; i < 1001; i++) {
                http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + kindroid.port() + "/v1/groupchats-user-message"))
                    .header("Authorization", "Bearer kn_test").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"group_id\":\"grp_demo\",\"message\":\"An earlier match\"}")).build(), HttpResponse.BodyHandlers.discarding());
            }
            Globals.KindroidEntry wren = SpeechTest.companion("kin_white", "Wren", "", "female");
            Globals.KindroidEntry basil = SpeechTest.companion("kin_black", "Basil", "", "male");
            Globals.saveKindroidRoster(List.of(wren, basil));
            Globals.savePrefString("kindroidApiKey", "kn_test");
            // Stores grp_demo as the group for this pair, so the exhibition uses the group that
            // now holds the long transcript.
            Globals.savePrefString(KindroidGroupSession.preferenceKey(wren.id, basil.id), "grp_demo");
            onRender(app, () -> { app.setKindroidExhibitionPair(wren, basil); return null; });
            newGame("KindroidExhibition", "Basil");
            // Either companion may greet first, naming the other.
            assertTrue(waitFor(() -> element(app, "ChatLabel").getText().matches("(?s).*(Wren: Basil|Basil: Wren), .*")), "the group's welcome");
        } finally {
            kindroid.stop();
        }
    }

    @Test
    void aWipedOutColourEndsTheGame() throws Exception {
        newGame("Offline", "Local");
        // Nine moves after which Black has no disc left.
        int[][] moves = {{3, 5}, {3, 4}, {2, 3}, {2, 6}, {2, 5}, {3, 6}, {5, 3}, {2, 4}, {2, 7}};
        for (int[] m : moves) {
            play(m[0], m[1]);
        }
        assertEquals(0, discs("B"));
        assertTrue(app.GameOver);
        assertTrue(waitFor(() -> visible(app, "SGCloseButton2")), "the server echoed the end");
        assertEquals("Black lost to White", app.GameOverMessage);
        assertTrue(waitFor(() -> "Black lost to White".equals(element(app, "NextMoveLabel").getText())));
    }
}
