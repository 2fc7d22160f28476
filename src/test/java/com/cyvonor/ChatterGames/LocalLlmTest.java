/*
 * Exercises the client's language-model features against a fresh game server and FirebaseStub for
 * every test. It covers the phrase library download and cache, facts taken from the player's chat
 * lines into local-player-memory.json, a companion game that asks a starter question and answers
 * from stored facts, and the diagnostic request. Before each client starts, a phrase file is
 * written into its home directory; an account is then created, so every test begins signed in
 * through Firebase with its own playerId. Methods without @Order run after the one that has it,
 * which keeps the library download first.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvonor.Messages.ServerLlmReply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.FirebaseStub;
import stubs.KindroidStub;

/** Companion requests through the game server stand-in, signed in through the Firebase stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalLlmTest {

    private Main app;
    private FirebaseStub firebase;
    private String home;
    /**
     * Built per test instance, and JUnit makes one instance per test method, so each test's phrase
     * is new and cannot match a file left by an earlier run.
     */
    private final String phrase = "Quiet move, but I see what you're planning " + System.nanoTime() + ".";

    @BeforeEach
    void start() throws Exception {
        firebase = FirebaseStub.start(0);
        writeSettings("firebase.auth.url=http://127.0.0.1:" + firebase.port() + "\nfirebase.api.key=local\n");
        startServer();
        home = "home-llm-" + System.nanoTime();
        // A phrase the companion said before, where CommentaryLibrary keeps it; the stand-in builds its library from these.
        File phrases = new File(home, ".chattergames-kindroid-audio/chess-ai-quiet/phrases.txt");
        phrases.getParentFile().mkdirs();
        // Written before startClient, so the file is already there when the client starts.
        Files.writeString(phrases.toPath(), phrase + "\n", StandardCharsets.UTF_8);
        app = startClient(home);
        // The modulo keeps the name's numeric suffix within 0 to 999.
        createAccount(app, "llm" + System.nanoTime() + "@example.com", "Lee" + System.nanoTime() % 1000);
    }

    @AfterEach
    void stop() {
        app.stop();
        stopServer();
        firebase.stop();
    }

    private String playerId() {
        // The Firebase local id is the key under which player memory is stored and looked up.
        return app.getFirebaseSession().getLocalId();
    }

    /** First: once a download succeeds, CommsClient does not fetch again for three hours (in this JVM). */
    @Test
    @Order(1)
    void thePhraseLibraryIsDownloadedCachedAndUsedForCompanionLines() throws Exception {
        CommsClient.refreshLibrary(false);
        // Only one phrase was written in start(), so the download reports exactly 1.
        assertTrue(waitFor(() -> element(app, "Message").getText().startsWith("Phrase library: DOWNLOADED 1 phrases (rev ")));
        JSONObject library = Mc3LiveLibrary.current();
        String cache = Files.readString(new File(home, ".chattergames/mc3-library-cache.json").toPath());
        // The cache file on disk must carry the same revision as the library held in memory.
        assertEquals(library.getString("revision"), new JSONObject(cache).getString("revision"));
        assertEquals(phrase, Mc3Commentary.choose(Mc3Commentary.manifest(), "chess-ai-quiet", "Your move.", 0.1));
    }

    @Test
    void aTypedFactLandsInThePlayersMemoryAndItsFollowUps() throws Exception {
        PlayerFactExtraction.afterPlayerLine(app, "Hi! My job is a nurse at the city hospital, and my dog is Rex.");
        // The test polls hasHistory rather than reading the file at once, since the extracted
        // facts may be stored later.
        assertTrue(waitFor(() -> LocalPlayerMemory.hasHistory(playerId())));
        String facts = new JSONObject(Files.readString(new File(home, "local-player-memory.json").toPath()))
            .getJSONObject(playerId()).getJSONObject("facts").toString();
        // The quotes make each value match a whole JSON string, not part of a longer one.
        assertTrue(facts.contains("\"a nurse at the city hospital\"") && facts.contains("\"Rex\""), facts);
        assertTrue(LocalPlayerMemory.context(playerId()).contains("a nurse at the city hospital"));
        assertTrue(LocalPlayerMemory.personalOpener(playerId()).startsWith("You mentioned "));
    }

    @Test
    void aMemoryFileWithAnOddEntryOrThatCannotBeReadIsNotSavedOver() throws Exception {
        File memory = new File(home, "local-player-memory.json");
        // Besides another player's entry p0, the file holds a top-level note that is a plain
        // string rather than a player object.
        Files.writeString(memory.toPath(), "{\"p0\":{\"name\":\"Pat\",\"facts\":{\"pets.dog\":{\"topic\":\"pets\",\"value\":\"Rex\"}}},\"note\":\"x\"}");
        PlayerFactExtraction.afterPlayerLine(app, "My job is a nurse.");
        assertTrue(waitFor(() -> LocalPlayerMemory.hasHistory(playerId())));
        assertTrue(Files.readString(memory.toPath()).contains("\"Rex\""), "another player's facts are kept");
        // A truncated JSON object that cannot be parsed.
        Files.writeString(memory.toPath(), "{\"p0\":{\"name\":\"Pat\",");
        LocalPlayerMemory.register(playerId(), "Lee");
        assertEquals("{\"p0\":{\"name\":\"Pat\",", Files.readString(memory.toPath()), "a file it cannot read stays as it is");
    }

    @Test
    void aCompanionGameAsksAStarterKeepsTheAnswerAndSendsTheFactsWithChat() throws Exception {
        KindroidStub kindroid = KindroidStub.start(0);
        try {
            // Settings are rewritten with the KindroidStub base URL added, keeping the Firebase
            // lines as start() wrote them.
            writeSettings("firebase.auth.url=http://127.0.0.1:" + firebase.port() + "\nfirebase.api.key=local\n"
                + "kindroid.base.url=http://127.0.0.1:" + kindroid.port() + "/v1/\n");
            Globals.saveKindroidRoster(List.of(SpeechTest.companion("kin_wren", "Wren", "", "female")));
            Globals.savePrefString("kindroidApiKey", "kn_test");
            onRender(app, () -> {
                // Starts a Checkers game against the roster entry kin_wren, with opponent type
                // Kindroid and clock 0.
                app.getComms().sendStartMessage("Checkers", app.sMyName, "Wren", app.sMyQBID, "kin_wren", "Kindroid", "", "0");
                return null;
            });
            // No history yet: the opening asks a starter and marks it asked.
            assertTrue(waitFor(() -> element(app, "ChatLabel").getText().contains("Wren: What do you enjoy doing outside of games?")));
            String memory = Files.readString(new File(home, "local-player-memory.json").toPath());
            // The starter is stored in lower case and without its question mark, as a JSON string.
            assertTrue(memory.contains("\"what do you enjoy doing outside of games\""), memory);

            onRender(app, () -> { app.SendChat("My hobby is hiking in the hills"); return null; });
            assertTrue(waitFor(() -> LocalPlayerMemory.hasHistory(playerId())));
            // The facts go with the next chat line: the Kindroid stand-in answers from them.
            onRender(app, () -> { app.SendChat("What is my hobby?"); return null; });
            assertTrue(waitFor(() -> element(app, "ChatLabel").getText().contains("You told me your hobby is hiking in the hills.")),
                element(app, "ChatLabel").getText());
        } finally {
            kindroid.stop();
        }
    }

    @Test
    void theDiagnosticRequestGetsTheServersReplyAndNoFirebaseSessionIsSaidSo() throws Exception {
        // The reply's text must echo the prompt, so the request went to the server and came back.
        ServerLlmReply reply = CommsClient.requestLocalLlm(playerId(), "local:diagnostic", "Connectivity test", "", 10);
        assertEquals("OK", reply.status);
        assertTrue(reply.text.contains("Connectivity test"), reply.text);

        // Signed in with the game server's own password: no Firebase session, and the reason says so.
        // Wait for the first client to close: the connection it closes on its way out is shared (CommsClient.client).
        app.stop(true);
        // Empty settings drop the Firebase lines written in start().
        writeSettings("");
        // A separate home directory, so the new client shares no files with the first; app is
        // reassigned, so @AfterEach stops this second client.
        app = startClient(home + "-password");
        createAccount(app, "pw" + System.nanoTime() + "@example.com", "Pia" + System.nanoTime() % 1000);
        Exception noSession = assertThrows(IllegalStateException.class,
            () -> CommsClient.requestLocalLlm(app.sMyQBID, "local:diagnostic", "Connectivity test", "", 10));
        assertEquals("Sign in with a Firebase account first", noSession.getMessage());
    }

    @Test
    void onlyFactsInThePlayersOwnWordsAreKept() {
        JSONObject data = new JSONObject();
        String line = "my city is Leeds";
        // The first reply sets a city that the line contains and a job, pilot, that it does not.
        LocalPlayerMemory.apply(data, "p1", "Pat", line, new JSONObject("{\"updates\":[{\"topic\":\"location\",\"key\":\"city\","
            + "\"op\":\"set\",\"value\":\"Leeds\"},{\"topic\":\"occupation\",\"key\":\"job\",\"op\":\"set\",\"value\":\"pilot\"}]}"));
        assertFalse(data.has("p1"), "an update the line does not support refuses the whole reply");
        // The second reply's value " leeds " differs from the line's Leeds only in case and
        // surrounding spaces, and it is accepted; it also deletes a pet fact that p1 never had.
        LocalPlayerMemory.apply(data, "p1", "Pat", line, new JSONObject("{\"updates\":[{\"topic\":\"location\",\"key\":\"city\","
            + "\"op\":\"set\",\"value\":\" leeds \"},{\"topic\":\"pets\",\"key\":\"dog\",\"op\":\"delete\"}]}"));
        // The city is stored trimmed, under the fact key location.current rather than
        // location.city.
        assertEquals("leeds", data.getJSONObject("p1").getJSONObject("facts").getJSONObject("location.current").getString("value"));
    }
}
