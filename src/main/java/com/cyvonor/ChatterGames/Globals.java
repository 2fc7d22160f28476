package com.cyvonor.ChatterGames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings (local.properties in the working directory) and the player's saved preferences.
 */
public class Globals {

    //----------------------------------------------------------------------
    // Settings: local.properties in the working directory, "" when missing
    //----------------------------------------------------------------------
    public static String loadLocalPropertyPublic(String key) {
        // The file is reread on every call, so edits take effect without a restart. A missing or
        // unreadable file makes every key read as "".
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("local.properties")) {
            p.load(in);
        } catch (IOException e) {
            return "";
        }
        // Values are trimmed, so a key that is present but blank reads as "".
        return p.getProperty(key, "").trim();
    }

    /**
     * Falls back to sDefault for a missing or blank value, not only a missing key.
     */
    private static String setting(String key, String sDefault) {
        String v = loadLocalPropertyPublic(key);
        return v.isEmpty() ? sDefault : v;
    }

    /** Base URL of the Kindroid API, ending in "/" (kindroid.base.url). */
    public static String kindroidBaseUrl() {
        return setting("kindroid.base.url", "https://api.kindroid.ai/v1/");
    }

    /** The game server protocol version this client speaks (CommsClient connects with it). */
    public static final int PROTOCOL_VERSION = 3;

    /** The ElevenLabs meta proxy (elevenlabs.meta.proxy.url): account questions such as "subscription". */
    public static String elevenLabsMetaProxyUrl() {
        return loadLocalPropertyPublic("elevenlabs.meta.proxy.url");
    }

    /** Host of the game server (game.server.host). */
    public static String gameServerHost() {
        return setting("game.server.host", "game-server.example");
    }

    //----------------------------------------------------------------------
    // Preferences: a plain properties file under the writable dir
    //----------------------------------------------------------------------
    public static File getWritableDir() {
        // On the desktop, where androidFilesDir is null, the user's home directory is used.
        return androidFilesDir != null ? androidFilesDir : new File(System.getProperty("user.home"));
    }

    private static File prefsFile() {
        return new File(getWritableDir(), ".chattergames/prefs.properties");
    }

    /**
     * A missing or unreadable file gives an empty Properties, so every preference reads its
     * default.
     */
    private static synchronized Properties loadPrefs() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(prefsFile())) {
            p.load(in);
        } catch (IOException e) {
            // no preferences saved yet
        }
        return p;
    }

    public static String loadPrefString(String key, String sDefault) {
        return loadPrefs().getProperty(key, sDefault);
    }

    /**
     * Load, set and store run under the class lock, so two saves in this process cannot drop each
     * other's keys. loadPrefs takes the same reentrant lock.
     */
    public static synchronized void savePrefString(String key, String value) {
        Properties p = loadPrefs();
        // Null is stored as "". A later load then returns "", not the caller's default.
        p.setProperty(key, value == null ? "" : value);
        File f = prefsFile();
        // Creates the directory on first save. If that fails, the stream below throws and the
        // error is only logged.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "ChatterGames preferences");
        } catch (IOException e) {
            System.err.println("[Globals] could not save preferences: " + e);
        }
    }

    //----------------------------------------------------------------------
    // Session token handed to the speech services
    //----------------------------------------------------------------------
    private static volatile String sTtsSessionToken = "";

    public static void setTtsSessionToken(String token) {
        sTtsSessionToken = token == null ? "" : token;
    }

    /** The Firebase ID token, else local.properties tts.proxy.token (for bring-up only). */
    public static String ttsSessionToken() {
        // A token set at runtime wins. Setting null or "" restores the local.properties fallback.
        return sTtsSessionToken.isEmpty() ? loadLocalPropertyPublic("tts.proxy.token") : sTtsSessionToken;
    }

    //----------------------------------------------------------------------
    // Opponent types
    //----------------------------------------------------------------------
    public static boolean isKindroidOpponent(String opponentType) {
        return opponentType != null && opponentType.startsWith("Kindroid");
    }

    //----------------------------------------------------------------------
    // Speech services: TTS and STT proxies, ElevenLabs (settings, "" when unset)
    //----------------------------------------------------------------------
    /** The app's files directory on Android; null on the desktop. */
    public static volatile File androidFilesDir;

    /** Piper voices the TTS proxy serves: {voiceId, display name, gender}. */
    public static final String[][] PIPER_VOICES = {
        {"en_US-hfc_female-medium", "HFC (female)", "female"},
        {"en_US-hfc_male-medium", "HFC (male)", "male"},
        {"en_US-amy-medium", "Amy", "female"},
        {"en_US-ryan-high", "Ryan", "male"},
    };

    /** The TTS proxy (tts.proxy.url); when set it is the only way to ElevenLabs. */
    public static String ttsProxyUrl() {
        return loadLocalPropertyPublic("tts.proxy.url");
    }

    /** The STT proxy (stt.proxy.url), used when whisper-cli hears nothing. */
    public static String sttProxyUrl() {
        return loadLocalPropertyPublic("stt.proxy.url");
    }

    /** ElevenLabs' API address, without a trailing "/" (elevenlabs.base.url). */
    public static String elevenLabsBaseUrl() {
        return setting("elevenlabs.base.url", "https://api.elevenlabs.io").replaceAll("/+$", "");
    }

    /** ElevenLabs API key for the direct calls and the speech tools (elevenlabs.api.key). */
    public static String elevenLabsApiKey() {
        return loadLocalPropertyPublic("elevenlabs.api.key");
    }

    public static String elevenLabsApiKeySource() {
        return elevenLabsApiKey().isEmpty() ? "none" : "local.properties (" + new File("local.properties").getAbsolutePath() + ")";
    }

    /** Three base64url parts separated by dots, as a Firebase ID token is. */
    public static boolean looksLikeJwt(String token) {
        // The third part may be empty, so "a.b." passes. Only the shape is checked: nothing is
        // decoded or verified.
        return token != null && token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");
    }

    //----------------------------------------------------------------------
    // Kindroid companions: the roster kept in the preferences
    //----------------------------------------------------------------------
    public static class KindroidEntry {
        public String id = "";
        public String name = "";
        public String voiceId = "";
        public String voiceGender = "";
    }

    public static List<KindroidEntry> loadKindroidRoster() {
        List<KindroidEntry> roster = new ArrayList<>();
        // Malformed saved JSON, or an element that is not an object, throws here. Missing fields
        // become "".
        JSONArray saved = new JSONArray(loadPrefString("kindroidRoster", "[]"));
        for (int i = 0; i < saved.length(); i++) {
            JSONObject o = saved.getJSONObject(i);
            KindroidEntry e = new KindroidEntry();
            e.id = o.optString("id", "");
            e.name = o.optString("name", "");
            e.voiceId = o.optString("voiceId", "");
            e.voiceGender = o.optString("voiceGender", "");
            roster.add(e);
        }
        return roster;
    }

    public static void saveKindroidRoster(List<KindroidEntry> roster) {
        JSONArray out = new JSONArray();
        for (KindroidEntry e : roster) {
            out.put(new JSONObject().put("id", e.id).put("name", e.name).put("voiceId", e.voiceId).put("voiceGender", e.voiceGender));
        }
        // The whole saved roster is replaced by this list.
        savePrefString("kindroidRoster", out.toString());
    }

    /** An API key and at least one companion. */
    public static boolean isKindroidConfigured() {
        // A single kindroidAiId preference counts as a companion even when the roster is empty.
        return !loadPrefString("kindroidApiKey", "").isEmpty()
            && (!loadPrefString("kindroidAiId", "").isEmpty() || !loadKindroidRoster().isEmpty());
    }
}
