// Stand-in for the speech services ChatterGames calls over HTTP (none of them part of this project), written from
// the client's calls: the TTS proxy (tts.proxy.url, POST /tts), the Piper voice server (piper.proxy.url, POST /piper),
// ElevenLabs' API (elevenlabs.base.url: /v1/text-to-speech, /v1/voices, /v1/history), the ElevenLabs meta proxy
// (elevenlabs.meta.proxy.url, POST /meta {"op":"subscription"}) and the STT proxy (stt.proxy.url, POST /stt).
// The speech is made by Debian's espeak-ng and heard by Debian's pocketsphinx (en-us model); what ElevenLabs
// synthesised is kept as its history.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeechStub {

    /** The voices of the stand-in's ElevenLabs account: id, name, gender. */
    static final String[][] VOICES = {
        {"B9PDs7mcHTMxHUw5U8Cf", "Aria", "female"}, {"21m00Tcm4TlvDq8ikWAM", "Rachel", "female"},
        {"ErXwobaYiN019PkySvjV", "Antoni", "male"}, {"TxGEqnHWrfWFTfGW9XjX", "Josh", "male"},
    };

    private final HttpServer http;
    /** What ElevenLabs synthesised, newest first. */
    private final List<JSONObject> history = new ArrayList<>();
    private final Map<String, byte[]> clips = new ConcurrentHashMap<>();
    private long charactersUsed;

    public SpeechStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public static SpeechStub start(int port) throws IOException {
        return new SpeechStub(port);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        SpeechStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9782);
        System.out.println("[SpeechStub] listening on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String method = ex.getRequestMethod();
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean bearer = auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank();
            String key = ex.getRequestHeaders().getFirst("xi-api-key");
            String route = path.equals("/meta") ? "/meta/" + body(ex).optString("op") : path;
            // Any non-blank xi-api-key passes here, whereas ElevenLabs itself rejects keys it does
            // not know with a 401.
            if (path.startsWith("/v1/") && (key == null || key.isBlank())) {
                error(ex, 401, "invalid_api_key", "An xi-api-key header is required.");
            } else if ((path.equals("/tts") || path.equals("/stt") || path.equals("/meta")) && !bearer) {
                error(ex, 401, "unauthorized", "A Bearer token is required.");
            } else if (path.equals("/tts") || path.equals("/piper")) {
                JSONObject in = body(ex);
                boolean piper = path.equals("/piper") || "piper".equals(in.optString("tts_engine"));
                String voice = path.equals("/piper") ? in.optString("model") : in.optString("voice_id");
                // A Piper model name is checked only for the shape language_REGION-name-quality.
                // The audio always comes from espeak-ng, never from the named Piper model.
                if (!(piper ? voice.matches("[a-z]{2}_[A-Z]{2}-\\w+-(x_low|low|medium|high)") : gender(voice) != null)) {
                    error(ex, 404, "voice_not_found", "A voice with the voice_id " + voice + " was not found.");
                    return;
                }
                byte[] wav = speak(in.optString("text"), voice);
                if (!piper) record(voice, in.optString("model"), in.optString("text"), "proxy");
                if (query.contains("reply=pcm")) {
                    send(ex, 200, "application/octet-stream", Arrays.copyOfRange(wav, 44, wav.length));
                } else if (query.contains("reply=url")) {
                    String id = UUID.randomUUID().toString();
                    clips.put(id, wav);
                    send(ex, 200, "application/json", new JSONObject().put("cdn_url", "http://127.0.0.1:" + port() + "/clips/" + id + ".wav").toString());
                } else {
                    send(ex, 200, "audio/wav", wav);
                }
            } else if (path.startsWith("/clips/") && clips.containsKey(path.substring(7).replace(".wav", ""))) {
                send(ex, 200, "audio/wav", clips.get(path.substring(7).replace(".wav", "")));
            } else if (path.startsWith("/v1/text-to-speech/") && method.equals("POST")) {
                String voice = path.substring(19);
                if (gender(voice) == null) {
                    error(ex, 404, "voice_not_found", "A voice with the voice_id " + voice + " was not found.");
                    return;
                }
                JSONObject in = body(ex);
                byte[] wav = speak(in.optString("text"), voice);
                record(voice, in.optString("model_id"), in.optString("text"), "API");
                // The reply is always raw 22050 Hz PCM with the first 44 bytes (the WAV header)
                // cut off, whatever output_format the query asks for; ElevenLabs returns MP3 when
                // no format is given.
                send(ex, 200, "application/octet-stream", Arrays.copyOfRange(wav, 44, wav.length)); // pcm_22050
            } else if (path.equals("/v1/voices")) {
                JSONArray voices = new JSONArray();
                for (String[] v : VOICES) {
                    voices.put(new JSONObject().put("voice_id", v[0]).put("name", v[1]).put("category", "premade")
                        .put("labels", new JSONObject().put("gender", v[2])));
                }
                send(ex, 200, "application/json", new JSONObject().put("voices", voices).toString());
            } else if (path.equals("/v1/history") && method.equals("GET")) {
                send(ex, 200, "application/json", historyPage(query));
            } else if (path.startsWith("/v1/history/") && method.equals("DELETE")) {
                boolean gone;
                synchronized (history) { gone = history.removeIf(h -> h.getString("history_item_id").equals(path.substring(12))); }
                if (gone) send(ex, 200, "application/json", "{\"status\":\"ok\"}");
                else error(ex, 404, "history_item_not_found", "No such history item.");
            } else if (route.equals("/meta/subscription")) {
                synchronized (history) {
                    // The limit, tier and billing period are fixed, and the reset time is always
                    // 30 days from the moment of asking rather than an account's billing cycle.
                    // character_count is the sum of the text lengths recorded since this server
                    // started.
                    send(ex, 200, "application/json", new JSONObject().put("subscription", new JSONObject()
                        .put("character_count", charactersUsed).put("character_limit", 100000).put("tier", "creator")
                        .put("billing_period", "monthly_period")
                        .put("next_character_count_reset_unix", System.currentTimeMillis() / 1000 + 30 * 86400)).toString());
                }
            } else if (path.equals("/stt") && method.equals("POST")) {
                JSONObject in = body(ex);
                String text = hear(Base64.getDecoder().decode(in.getString("audio_base64")));
                send(ex, 200, "application/json", new JSONObject().put("text", text).toString());
            } else {
                error(ex, 404, "not_found", "No such endpoint: " + method + " " + path);
            }
        } catch (Exception e) {
            error(ex, 400, "bad_request", String.valueOf(e.getMessage()));
        }
    }

    private static String gender(String voice) {
        for (String[] v : VOICES) if (v[0].equals(voice)) return v[2];
        return null;
    }

    private void record(String voice, String model, String text, String source) {
        synchronized (history) {
            charactersUsed += text.length();
            history.add(0, new JSONObject().put("history_item_id", UUID.randomUUID().toString().replace("-", ""))
                .put("voice_id", voice).put("model_id", model).put("text", text).put("source", source)
                .put("date_unix", System.currentTimeMillis() / 1000));
        }
    }

    /** One page of the history, written compactly as ElevenLabs does. */
    private String historyPage(String query) {
        int size = 100;
        String after = "";
        for (String kv : query.split("&")) {
            if (kv.startsWith("page_size=")) size = Integer.parseInt(kv.substring(10));
            if (kv.startsWith("start_after_history_item_id=")) after = kv.substring(28);
        }
        synchronized (history) {
            int from = 0;
            for (int i = 0; i < history.size() && !after.isEmpty(); i++) {
                if (history.get(i).getString("history_item_id").equals(after)) from = i + 1;
            }
            List<JSONObject> page = history.subList(from, Math.min(history.size(), from + size));
            return new JSONObject().put("history", new JSONArray(page)).put("has_more", from + page.size() < history.size())
                .put("last_history_item_id", page.isEmpty() ? JSONObject.NULL : page.get(page.size() - 1).get("history_item_id")).toString();
        }
    }

    /** espeak-ng's Klatt voice (22050 Hz mono 16-bit WAV), pitched by voice id (50 or 55: where pocketsphinx hears it best). */
    static byte[] speak(String text, String voice) throws Exception {
        File out = File.createTempFile("speech-stub-", ".wav");
        try {
            String pitch = String.valueOf(50 + 5 * Math.floorMod(voice.hashCode(), 2));
            Process p = new ProcessBuilder("espeak-ng", "-v", "en-us+klatt", "-s", "160", "-p", pitch, "-w", out.getPath(), "--stdin")
                .redirectErrorStream(true).start();
            try (OutputStream in = p.getOutputStream()) { in.write(text.getBytes(StandardCharsets.UTF_8)); }
            p.getInputStream().readAllBytes();
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("espeak-ng failed");
            return Files.readAllBytes(out.toPath());
        } finally {
            out.delete();
        }
    }

    /** pocketsphinx's transcript of a WAV, heard as 16 kHz mono with half a second of silence either side. */
    static String hear(byte[] wav) throws Exception {
        AudioFormat f16 = new AudioFormat(16000f, 16, 1, true, false);
        byte[] pcm = AudioSystem.getAudioInputStream(f16, AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))).readAllBytes();
        ByteArrayOutputStream padded = new ByteArrayOutputStream();
        padded.write(new byte[16000]);
        padded.write(pcm);
        padded.write(new byte[16000]);
        File in = File.createTempFile("speech-stub-", ".wav");
        try {
            byte[] all = padded.toByteArray();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(all), f16, all.length / 2), AudioFileFormat.Type.WAVE, in);
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", in.getPath(), "-logfn", "/dev/null").start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("pocketsphinx failed");
            return text;
        } finally {
            in.delete();
        }
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String status, String message) throws IOException {
        send(ex, code, "application/json", new JSONObject().put("detail", new JSONObject().put("status", status).put("message", message)).toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
