/*
 * Exercises companion speech, voice preview, dictation, voice calls and the speech tools against
 * local Firebase, Kindroid and speech stubs. Setup runs once for the class: it starts the stubs
 * and a game server, signs in one client, saves a two-companion roster and a Kindroid API key, and
 * selects Wren as the game's companion, so every test shares that client and roster. Before each
 * test the settings are rewritten to use the /tts proxy, because some tests switch to direct
 * synthesis or empty settings. history() asks the speech stub's /v1/history what it has
 * synthesised, which lets tests count new clips.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.FirebaseStub;
import stubs.KindroidStub;
import stubs.SpeechStub;

/** Companion speech, voice preview, dictation, voice calls and the speech tools, against the speech stand-in. */
class SpeechTest {

    /**
     * Stubs, client and speech base URL shared by every test in the class.
     */
    static FirebaseStub firebase;
    static KindroidStub kindroid;
    static SpeechStub speech;
    static Main app;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        firebase = FirebaseStub.start(0);
        kindroid = KindroidStub.start(0);
        speech = SpeechStub.start(0);
        // Base URL of the speech stub, used by history() for its /v1/history endpoint.
        base = "http://127.0.0.1:" + speech.port();
        // The settings must be written before the server and client start so the client reads the
        // stub addresses.
        settings("/tts");
        startServer();
        app = startClient("home-speech-" + System.nanoTime());
        // nanoTime keeps the e-mail unique between runs.
        createAccount(app, "sam" + System.nanoTime() + "@example.com", "Sam");
        Globals.KindroidEntry wren = companion("kin_wren", "Wren", "21m00Tcm4TlvDq8ikWAM", "female");
        // Roster order matters: index 0 is Wren and index 1 is Old, whose voice id
        // deletedVoice00000000 is used by aVanishedVoiceIsReplacedFromTheCatalogue.
        Globals.saveKindroidRoster(List.of(wren, companion("kin_old", "Old", "deletedVoice00000000", "male")));
        Globals.savePrefString("kindroidApiKey", "kn_test");
        // Runs on the render thread: turns Kindroid on and makes Wren the game's companion.
        onRender(app, () -> { app.bKindroidOn = true; app.selectKindroidForGame("kin_wren", "Wren"); return null; });
    }

    @AfterAll
    static void stop() {
        // Shuts down in reverse order of start: client, game server, then the stubs.
        app.stop();
        stopServer();
        speech.stop();
        kindroid.stop();
        firebase.stop();
    }

    @BeforeEach
    void proxyMode() throws Exception {
        // Restores proxy mode, since theSpeechToolsVerifyPiperAndEmptyTheHistory and
        // proxyRepliesAsWavPcmOrUrlAllBecomeClips leave other settings behind.
        settings("/tts");
    }

    static void settings(String ttsProxy) throws Exception {
        // A null proxy path is used by the speech tools test to synthesise straight from the
        // speech stub.
        writeStandInSettings(firebase, kindroid, speech, ttsProxy);
    }

    static Globals.KindroidEntry companion(String id, String name, String voice, String gender) {
        Globals.KindroidEntry e = new Globals.KindroidEntry();
        e.id = id;
        e.name = name;
        e.voiceId = voice;
        e.voiceGender = gender;
        return e;
    }

    /** What the ElevenLabs stand-in synthesised, newest first. */
    static JSONArray history() throws Exception {
        // The xi-api-key header carries the test key sk_test.
        HttpRequest get = HttpRequest.newBuilder(URI.create(base + "/v1/history")).header("xi-api-key", "sk_test").build();
        return new JSONObject(HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("history");
    }

    @Test
    void aCompanionLineIsSpokenInItsVoiceAndCached() throws Exception {
        // The saved voice preferences after sign-in must be the defaults: elevenlabs as the
        // provider and small.en as the Whisper model.
        assertEquals("elevenlabs", Globals.loadPrefString("kindroidTtsProvider", ""), "default voice prefs at start");
        assertEquals("small.en", Globals.loadPrefString("whisperModel", ""));
        Globals.KindroidEntry wren = Globals.loadKindroidRoster().get(0);
        // Speaks the line as Wren under the category chess-human-move.
        app.showKindroidChatAs(wren, "That was a great game.", false, "chess-human-move", "kindroid api");
        assertTrue(waitFor(() -> app.lastKindroidWav != null));
        File wav = app.lastKindroidWav;
        // The clip is cached in a folder named after the category.
        assertEquals("chess-human-move", wav.getParentFile().getName());
        assertTrue(KindroidTts.audioMs(wav) > 1000 && KindroidTts.audioMs(wav) < 3000, KindroidTts.audioMs(wav) + " ms");
        // Transcribing the clip gives the words back in lower case without punctuation.
        assertEquals("that was a great game", KindroidStt.transcribe(wav));
        assertEquals("21m00Tcm4TlvDq8ikWAM", history().getJSONObject(0).getString("voice_id"));
        // A phrases.txt file beside the clip records the spoken text.
        assertTrue(Files.readString(new File(wav.getParentFile(), "phrases.txt").toPath()).contains("That was a great game"));

        // Number of clips synthesised so far, to prove below that a cache hit adds none.
        int synthesised = history().length();
        // Same text, category and voice must hit the cache and return the same file.
        KindroidTts.SpeechResult again = KindroidTts.speakToWavDetailed("That was a great game.", "chess-human-move", wren.voiceId, KindroidTts.activeModel(), 1f);
        assertTrue(again.cacheHit);
        assertEquals(wav, again.wav);
        // Changing only the voice id must miss the cache and give a different file.
        KindroidTts.SpeechResult other = KindroidTts.speakToWavDetailed("That was a great game.", "chess-human-move", "TxGEqnHWrfWFTfGW9XjX", KindroidTts.activeModel(), 1f);
        assertFalse(other.cacheHit, "another voice is another clip");
        assertNotEquals(wav, other.wav);
        // Exactly one new clip: the cached call synthesised nothing and the other voice
        // synthesised once.
        assertEquals(synthesised + 1, history().length());
    }

    @Test
    void thePreviewPlaysTheChosenVoiceAndModel() throws Exception {
        List<String> status = new CopyOnWriteArrayList<>();
        // Cleared so that the wait below only passes once the preview has set it again.
        app.lastKindroidWav = null;
        KindroidTts.playPreviewAsync("ErXwobaYiN019PkySvjV", "eleven_flash_v2_5", 1f, status::add, app);
        // The status callback gets Synthesising..., then Playing..., then an empty string.
        assertTrue(waitFor(() -> status.size() == 3));
        assertEquals(List.of("Synthesising...", "Playing...", ""), status);
        assertTrue(waitFor(() -> app.lastKindroidWav != null));
        JSONObject made = history().getJSONObject(0);
        assertEquals("ErXwobaYiN019PkySvjV", made.getString("voice_id"));
        assertEquals("eleven_flash_v2_5", made.getString("model_id"));
        // Previewing a voice does not change the voice the companion speaks with.
        assertEquals("21m00Tcm4TlvDq8ikWAM", KindroidTts.activeVoiceId(), "the companion's voice is kept");
    }

    @Test
    void dictationHearsSpeechAndSaysWhenThereIsNoMicrophone() throws Exception {
        // Runs on the render thread; with no microphone, dictation must report that in the Message
        // element.
        onRender(app, () -> { app.ToggleKindroidDictation(); return null; });
        assertTrue(waitFor(() -> "No microphone is available".equals(element(app, "Message").getText())));
        // Windows dictation that cannot run (no PowerShell here) hears nothing, not its error text.
        assertEquals("", KindroidWindowsSpeech.transcribe(KindroidTts.speakToWav("Hello there")));
    }

    @Test
    void callsRingGreetAndListen() throws Exception {
        // Cleared so the later check sees the greeting played by this call.
        app.lastKindroidWav = null;
        // Runs the app's own call toggle on the render thread; its outcome is checked through the
        // Message element below.
        onRender(app, () -> { app.ToggleKindroidCall(false); return null; });
        List<String> status = new CopyOnWriteArrayList<>();
        List<File> played = new CopyOnWriteArrayList<>();
        // The second argument is true for this call and false for the two hang-up calls below;
        // only this call's status list includes the video call listening line.
        new KindroidVoiceCall(app.kindroidClient, true, new KindroidVoiceCall.Listener() {
            public void onStatus(String line) { status.add(line); }
            public void onUserHeard(String transcript) { }
            public void onReply(String text) { }
            public void playWav(File wav) { played.add(wav); }
        }).start();
        assertTrue(waitFor(() -> status.contains("No microphone is available.")));
        // The full status sequence in order, ending when listening finds no microphone.
        assertEquals(List.of("Ringing…", "Connecting…", "Speaking…", "Video call — listening…", "No microphone is available."), status);
        // The greeting handed to playWav must be longer than 500 ms.
        assertTrue(KindroidTts.audioMs(played.get(0)) > 500);
        assertTrue(waitFor(() -> "No microphone is available.".equals(element(app, "Message").getText())));
        assertNotNull(app.lastKindroidWav, "the voice call's greeting was played");

        // A hang-up while the call connects ends it quietly: no error, no greeting.
        List<String> after = new CopyOnWriteArrayList<>();
        // A one-element array lets the listener refer to its own call before the call object has
        // been built.
        KindroidVoiceCall[] call = new KindroidVoiceCall[1];
        call[0] = new KindroidVoiceCall(app.kindroidClient, false, new KindroidVoiceCall.Listener() {
            // Hangs up as soon as the Connecting status arrives.
            public void onStatus(String line) { after.add(line); if (line.equals("Connecting…")) call[0].stop(); }
            public void onUserHeard(String transcript) { }
            public void onReply(String text) { after.add(text); }
            public void playWav(File wav) { after.add(wav.getName()); }
        });
        call[0].start();
        // The three-second wait gives any late status, reply or greeting time to arrive; the list
        // must still hold only the two statuses.
        Thread.sleep(3000);
        assertEquals(List.of("Ringing…", "Connecting…"), after);

        // A hang-up while the greeting plays ends it quietly too.
        List<String> playing = new CopyOnWriteArrayList<>();
        // The same array slot is reused for a new call that hangs up when asked to play its
        // greeting.
        call[0] = new KindroidVoiceCall(app.kindroidClient, false, new KindroidVoiceCall.Listener() {
            public void onStatus(String line) { playing.add(line); }
            public void onUserHeard(String transcript) { }
            public void onReply(String text) { }
            public void playWav(File wav) { call[0].stop(); }
        });
        call[0].start();
        assertTrue(waitFor(() -> playing.contains("Speaking…")));
        // Waits a second after Speaking so any status sent after the hang-up would be caught.
        Thread.sleep(1000);
        assertEquals(List.of("Ringing…", "Connecting…", "Speaking…"), playing);
    }

    @Test
    void theSpeechToolsVerifyPiperAndEmptyTheHistory() throws Exception {
        // Zero is the expected result of checking the Piper voices here.
        assertEquals(0, KindroidTts.verifyPiperVoices());
        // With no proxy the synthesis goes straight to the speech stub.
        settings(null);
        assertNotNull(KindroidTts.speakToWav("Straight to ElevenLabs"), "raw 22050 Hz PCM becomes a WAV");
        int items = history().length();
        assertTrue(items > 0);
        // deleteAllHistory returns how many items it deleted, which must be every item listed.
        assertEquals(items, KindroidTts.deleteAllHistory());
        assertEquals(0, history().length());

        // An item the service refuses to delete ends the run instead of being listed and retried for ever.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/v1/history", x -> {
            byte[] body = ("GET".equals(x.getRequestMethod()) ? "{\"history\":[{\"history_item_id\":\"kept\"}],\"has_more\":false}"
                : "{\"detail\":{\"status\":\"refused\"}}").getBytes();
            x.sendResponseHeaders("GET".equals(x.getRequestMethod()) ? 200 : 422, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        refusing.start();
        try {
            writeSettings("elevenlabs.base.url=http://127.0.0.1:" + refusing.getAddress().getPort() + "\nelevenlabs.api.key=sk_test\n");
            // Runs on a separate thread and fails if not done within 20 seconds; the refused item
            // counts as not deleted, giving 0.
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), KindroidTts::deleteAllHistory));
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    void proxyRepliesAsWavPcmOrUrlAllBecomeClips() throws Exception {
        // Each pass asks the speech stub to reply as a WAV file, raw PCM, or a URL through the
        // reply query parameter.
        for (String reply : new String[] {"wav", "pcm", "url"}) {
            settings("/tts?reply=" + reply);
            File wav = KindroidTts.speakToWav("A " + reply + " reply");
            assertNotNull(wav, reply);
            // Every reply form must give a playable clip longer than 500 ms.
            assertTrue(KindroidTts.audioMs(wav) > 500, reply);
        }
        // Empty settings leave no proxy and no API key, so nothing can be synthesised.
        writeSettings("");
        assertNull(KindroidTts.speakToWav("Nobody to speak this"), "no proxy, no key, no Windows speech");
    }

    @Test
    void aVanishedVoiceIsReplacedFromTheCatalogue() throws Exception {
        // Speaks with Old's voice id, which the speech stub does not offer.
        File wav = KindroidTts.speakToWavDetailed("Still here", "free-chat", "deletedVoice00000000", KindroidTts.activeModel(), 1f).wav;
        assertNotNull(wav);
        // The replacement is saved into Old's roster entry at index 1.
        assertEquals("ErXwobaYiN019PkySvjV", Globals.loadKindroidRoster().get(1).voiceId, "the first male voice takes its place");
        // The newest clip was synthesised with the replacement voice.
        assertEquals("ErXwobaYiN019PkySvjV", history().getJSONObject(0).getString("voice_id"));
    }
}
