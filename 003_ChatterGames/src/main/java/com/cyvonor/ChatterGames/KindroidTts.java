package com.cyvonor.ChatterGames;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Kindroid-flavoured TTS: strips stage directions; ElevenLabs via the TTS proxy or the direct API, with Piper and Windows SAPI fallbacks. */
public final class KindroidTts {
    private static final OkHttpClient HTTP = TlsTrust.applyTls(new OkHttpClient.Builder())
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(true)
            .build();

    private static final Pattern ASIDE =
            Pattern.compile("\\([^)]*\\)|\\[[^\\]]*\\]");

    private static volatile String activeVoiceId = "B9PDs7mcHTMxHUw5U8Cf";
    private static volatile String activeModel = "eleven_turbo_v2";
    /** Output gain above 0.05 up to 4.0, applied in software to the PCM samples. */
    private static volatile float activeVolume = 1f;

    /** Which TTS path produced the last audio clip. */
    private static volatile String lastProvider = "";

    /** Approximate audio length of the last spoken clip, in milliseconds (-1 if unknown). */
    private static volatile long lastAudioMs = -1;

    public static String lastProvider() { return lastProvider; }
    public static long lastAudioMs() { return lastAudioMs; }

    /** Read-only view of the current voice id. */
    public static String activeVoiceId() { return activeVoiceId; }

    public static final class SpeechResult {
        public final File wav;
        public final boolean cacheHit;
        public final boolean elevenLabsInvoked;

        private SpeechResult(File wav, boolean cacheHit, boolean elevenLabsInvoked) {
            this.wav = wav;
            this.cacheHit = cacheHit;
            this.elevenLabsInvoked = elevenLabsInvoked;
        }
    }

    /** Configured TTS provider name, defaulting to "elevenlabs". */
    public static String configuredProvider() {
        String p = Globals.loadPrefString("kindroidTtsProvider", "elevenlabs").trim().toLowerCase();
        return p.isEmpty() ? "elevenlabs" : p;
    }

    /**
     * Synthesise a short test clip and return its wall-clock latency in ms (or -1 on failure).
     * The clip is deleted afterwards.
     */
    public static long benchmark() {
        String speech = clean("Your turn.");
        long started = System.nanoTime();
        File wav = synthesise(speech, configuredProvider());
        long millis = (System.nanoTime() - started) / 1_000_000L;
        if (wav == null) return -1L;
        try { wav.delete(); } catch (Exception ignored) { }
        return millis;
    }

    public static void setActiveVoiceConfig(String voiceId, String model) {
        setActiveVoiceConfig(voiceId, model, 1f);
    }

    public static void setActiveVoiceConfig(String voiceId, String model, float volume) {
        activeVoiceId = voiceId != null && !voiceId.trim().isEmpty() ? voiceId.trim() : "B9PDs7mcHTMxHUw5U8Cf";
        activeModel = model != null && !model.trim().isEmpty() ? model.trim() : "eleven_turbo_v2";
        activeVolume = volume > 0.05f && volume <= 4f ? volume : 1f;
    }

    /** Synthesise a voice-picker preview off the UI thread and report status lines through onStatus. */
    public static void playPreviewAsync(String voiceId, String model, float volume,
                                        java.util.function.Consumer<String> onStatus, Main main) {
        new Thread(() -> {
            String vid = voiceId != null && !voiceId.trim().isEmpty() ? voiceId.trim() : activeVoiceId;
            if (vid.isEmpty()) { onStatus.accept("No voice selected."); return; }
            onStatus.accept("Synthesising...");
            final File wav = speakElevenLabsWith("Hello, I'm ready to play.", vid, model, volume);
            if (wav == null) { onStatus.accept("Preview failed."); return; }
            onStatus.accept("Playing...");
            main.playKindroidWavFile(wav);
            onStatus.accept("");
        }, "kindroid-voice-preview").start();
    }

    private KindroidTts() {}

    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        String t = ASIDE.matcher(text).replaceAll(" ");
        t = t.replace("*", " ");
        return t.replaceAll("\\s+", " ").trim();
    }

    static File audioDir() {
        File d = new File(Globals.getWritableDir(), ".chattergames-kindroid-audio");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    private static File cacheFile(String provider, String speech, String category) {
        String categorySlug = CommentaryLibrary.categorySlug(category);
        String key = provider + "|" + activeVoiceId + "|" + activeModel + "|" + activeVolume
                + "|" + categorySlug + "|" + speech;
        String hash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            hash = sb.toString();
        } catch (Exception e) {
            hash = Integer.toHexString(key.hashCode());
        }
        String slug = speech.toLowerCase()
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        if (slug.length() > 48) {
            slug = slug.substring(0, 48).replaceAll("-$", "");
        }
        if (slug.isEmpty()) {
            slug = "line";
        }
        File categoryDir = CommentaryLibrary.categoryDirectory(categorySlug);
        return new File(categoryDir, "tts-" + categorySlug + "-" + slug + "-" + hash.substring(0, 12) + ".wav");
    }

    /** Synthesise {@code text} with explicit voice config, write to file, restore previous config. */
    public static File speakToWav(String text, String voiceId, String model, float volume) {
        String prevId = activeVoiceId;
        String prevModel = activeModel;
        float prevVol = activeVolume;
        setActiveVoiceConfig(voiceId, model, volume);
        try {
            return speakToWav(text);
        } finally {
            activeVoiceId = prevId;
            activeModel = prevModel;
            activeVolume = prevVol;
        }
    }

    public static File speakToWav(String text) {
        return speakToWav(text, "free-chat");
    }

    public static File speakToWav(String text, String category) {
        return speakToWavDetailed(text, category).wav;
    }

    public static SpeechResult speakToWavDetailed(String text, String category) {
        String speech = clean(text);
        if (speech.isEmpty()) {
            return new SpeechResult(null, false, false);
        }
        String provider = Globals.loadPrefString("kindroidTtsProvider", "elevenlabs").trim().toLowerCase();

        // Cached clips are keyed by configured provider, voice, model, volume, category and text.
        File cached = cacheFile(provider, speech, category);
        if (cached.isFile() && cached.length() > 0L) {
            lastProvider = provider.isEmpty() ? "elevenlabs" : provider;
            lastAudioMs = audioMs(cached);
            return new SpeechResult(cached, true, false);
        }

        File fresh = synthesise(speech, provider);
        if (fresh == null) {
            return new SpeechResult(null,
                    false,
                    "elevenlabs".equals(provider) || provider.isEmpty());
        }
        try {
            Files.copy(fresh.toPath(), cached.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            recordCommentaryClip(category, cached, speech);
            return new SpeechResult(cached,
                    false,
                    "elevenlabs".equals(provider) || provider.isEmpty());
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] could not cache clip: " + e.getMessage());
            return new SpeechResult(fresh,
                    false,
                    "elevenlabs".equals(provider) || provider.isEmpty());
        }
    }

    /** Add the spoken phrase to the commentary library for this category. */
    private static void recordCommentaryClip(String category, File wav, String speech) {
        if (wav == null || speech == null || speech.trim().isEmpty()) {
            return;
        }
        CommentaryLibrary.appendPhraseIfNew(category, speech);
    }

    private static File synthesise(String speech, String provider) {
        lastProvider = "";
        lastAudioMs = -1;

        // Configured provider first, then the other one; any other provider goes straight to Windows SAPI.
        if (!"elevenlabs".equals(provider) && !provider.isEmpty()) {
            if ("piper".equals(provider)) {
                File out = record("piper", speakPiper(speech));
                if (out != null) return out;
                // Piper chosen but unavailable -> try Eleven Labs before plain SAPI.
                System.err.println("[Kindroid TTS] Piper failed -- trying Eleven Labs");
                out = speakElevenLabs(speech);
                if (out != null) {
                    if (!"tts-proxy".equals(lastProvider)) lastProvider = "elevenlabs";
                    lastAudioMs = audioMs(out);
                    return out;
                }
            }
        } else {
            File out = speakElevenLabs(speech);
            if (out != null) {
                if (!"tts-proxy".equals(lastProvider)) lastProvider = "elevenlabs";
                lastAudioMs = audioMs(out);
                return out;
            }
            System.err.println("[Kindroid TTS] Eleven Labs failed -- trying Piper");
            out = record("piper", speakPiper(speech));
            if (out != null) return out;
        }

        System.err.println("[Kindroid TTS] falling back to Windows SAPI");
        return record("windows", KindroidWindowsSpeech.speakToWav(speech));
    }

    /** Record provider + length for whichever path produced the clip. */
    private static File record(String provider, File wav) {
        if (wav == null) return null;
        lastProvider = provider;
        lastAudioMs = audioMs(wav);
        return wav;
    }

    /** Length of the playable audio data in ms, parsed from the WAV headers (-1 if unknown). */
    private static long audioMs(File wav) {
        if (wav == null || !wav.exists()) return -1L;
        try (java.io.FileInputStream fis = new java.io.FileInputStream(wav);
             java.io.DataInputStream dis = new java.io.DataInputStream(fis)) {
            // Read RIFF header
            byte[] riffBytes = new byte[4];
            dis.readFully(riffBytes);
            if (!new String(riffBytes, StandardCharsets.UTF_8).equals("RIFF")) return -1L;
            
            // Skip 4 bytes (chunk size)
            dis.skipBytes(4);
            
            // Read WAV format
            byte[] waveBytes = new byte[4];
            dis.readFully(waveBytes);
            if (!new String(waveBytes, StandardCharsets.UTF_8).equals("WAVE")) return -1L;
            
            // Parse chunks until the "data" chunk is found
            int numChannels = 0;
            int sampleRate = 0;
            int byteRate = 0;
            int bitsPerSample = 0;
            long dataSize = 0;
            
            while (fis.available() > 0) {
                byte[] chunkIdBytes = new byte[4];
                if (fis.read(chunkIdBytes) != 4) break;
                String chunkId = new String(chunkIdBytes, StandardCharsets.UTF_8);
                
                // Read 32-bit little-endian chunk size
                int b1 = dis.readUnsignedByte();
                int b2 = dis.readUnsignedByte();
                int b3 = dis.readUnsignedByte();
                int b4 = dis.readUnsignedByte();
                long chunkSize = ((long)b4 << 24) | ((long)b3 << 16) | ((long)b2 << 8) | b1;
                chunkSize = chunkSize & 0xFFFFFFFFL; // Make unsigned
                
                if (chunkId.equals("fmt ")) {
                    // Skip audio format (2 bytes)
                    dis.skipBytes(2);
                    
                    // Read channels (2 bytes)
                    numChannels = dis.readUnsignedByte() | (dis.readUnsignedByte() << 8);
                    
                    // Read sample rate (4 bytes)
                    b1 = dis.readUnsignedByte();
                    b2 = dis.readUnsignedByte();
                    b3 = dis.readUnsignedByte();
                    b4 = dis.readUnsignedByte();
                    sampleRate = (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
                    
                    // Read byte rate (4 bytes)
                    b1 = dis.readUnsignedByte();
                    b2 = dis.readUnsignedByte();
                    b3 = dis.readUnsignedByte();
                    b4 = dis.readUnsignedByte();
                    byteRate = (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
                    
                    // Skip block align (2 bytes)
                    dis.skipBytes(2);
                    
                    // Read bits per sample (2 bytes)
                    bitsPerSample = dis.readUnsignedByte() | (dis.readUnsignedByte() << 8);
                    
                    // Skip extra bytes if any
                    if (chunkSize > 16) {
                        dis.skipBytes((int)(chunkSize - 16));
                    }
                } else if (chunkId.equals("data")) {
                    dataSize = chunkSize;
                    // Data chunk found; stop scanning
                    break;
                } else {
                    // Skip unknown chunks
                    dis.skipBytes((int)chunkSize);
                }
            }
            
            // If byteRate wasn't in fmt chunk, calculate it
            if (byteRate <= 0 && sampleRate > 0 && numChannels > 0 && bitsPerSample > 0) {
                byteRate = sampleRate * numChannels * bitsPerSample / 8;
            }
            
            if (dataSize > 0 && byteRate > 0) {
                return dataSize * 1000L / byteRate;
            }
        } catch (Exception ignored) { }
        return -1L;
    }

    private static File speakElevenLabs(String speech) {
        return speakElevenLabsWith(speech, activeVoiceId, activeModel, activeVolume);
    }

    private static File speakElevenLabsWith(String speech, String voiceId, String model, float gain) {
        if (voiceId == null || voiceId.isEmpty()) {
            return null;
        }
        if (model == null || model.isEmpty()) {
            model = "eleven_turbo_v2";
        }
        String proxyUrl = Globals.ttsProxyUrl();
        if (!proxyUrl.isEmpty()) {
            File viaProxy = speakViaProxy(speech, voiceId, model, gain, proxyUrl);
            if (viaProxy != null) {
                lastProvider = "tts-proxy";
            } else {
                // Proxy set: never fall back to calling ElevenLabs directly.
                System.err.println("[Kindroid TTS] TTS proxy failed — not using direct ElevenLabs (proxy mode has no client API key path)");
            }
            return viaProxy;
        }

        String apiKey = Globals.elevenLabsApiKey();
        if (apiKey.isEmpty()) {
            System.err.println("[Kindroid TTS] No TTS proxy URL and no ElevenLabs API key (set tts.proxy.url for production, or elevenlabs.api.key for local-only testing). user.dir=" + System.getProperty("user.dir", "."));
            return null;
        }
        try {
            String body = "{\"text\":\"" + jsonEscape(speech) + "\",\"model_id\":\""
                    + jsonEscape(model)
                    + "\",\"voice_settings\":{\"stability\":0.45,\"similarity_boost\":0.75,"
                    + "\"style\":0.0,\"use_speaker_boost\":true}}";
            Request req = new Request.Builder()
                    .url("https://api.elevenlabs.io/v1/text-to-speech/" + voiceId + "?output_format=pcm_22050")
                    .header("xi-api-key", apiKey)
                    .header("Accept", "application/octet-stream")
                    .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                    .build();
            try (Response resp = HTTP.newBuilder().callTimeout(Duration.ofSeconds(12)).build().newCall(req).execute()) {
                byte[] bodyBytes = resp.body() != null ? resp.body().bytes() : null;
                if (!resp.isSuccessful() || bodyBytes == null || bodyBytes.length < 100) {
                    String bodySnippet = "";
                    if (bodyBytes != null && bodyBytes.length > 0) {
                        bodySnippet = " -- " + new String(bodyBytes, 0, Math.min(300, bodyBytes.length), StandardCharsets.UTF_8);
                    }
                    System.err.println("[Kindroid TTS] Eleven Labs HTTP " + resp.code() + bodySnippet);
                    return null;
                }
                byte[] pcm = bodyBytes;
                if (Math.abs(gain - 1f) > 0.02f) {
                    pcm = applyGain(pcm, gain);
                }
                return pcmToWav(pcm, 22050);
            }
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] Eleven Labs: " + e.getMessage());
            return null;
        }
    }

    /**
     * Eleven Labs via the TTS proxy. Sends the session token as Bearer and also in the body
     * as id_token. Handles raw WAV/PCM and JSON cdn_url/url/audio responses.
     */
    private static File speakViaProxy(String speech, String voiceId, String model, float gain, String proxyUrl) {
        String token = Globals.ttsSessionToken();
        if (token.isEmpty()) {
            System.err.println("[Kindroid TTS] TTS proxy URL set but no Firebase ID token (sign in first, or set tts.proxy.token for bring-up only)");
            return null;
        }
        boolean jwt = Globals.looksLikeJwt(token);
        System.out.println("[Kindroid TTS] proxy auth=" + (jwt ? "firebase-jwt" : "bring-up-or-opaque") + " len=" + token.length());
        if (!jwt) {
            System.err.println("[Kindroid TTS] Bearer is not a Firebase JWT — clear tts.proxy.token in local.properties so the Firebase ID token is used");
        }
        try {
            // Send voice_id as-is (no trim).
            String body = "{\"text\":\"" + jsonEscape(speech) + "\",\"voice_id\":\"" + jsonEscape(voiceId)
                    + "\",\"model\":\"" + jsonEscape(model) + "\",\"id_token\":\"" + jsonEscape(token) + "\"}";
            Request req = new Request.Builder()
                    .url(proxyUrl)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "audio/wav, application/octet-stream, application/json, text/plain")
                    .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                    .build();
            try (Response resp = HTTP.newBuilder().callTimeout(Duration.ofSeconds(20)).build().newCall(req).execute()) {
                byte[] raw = resp.body() != null ? resp.body().bytes() : null;
                int bytes = (raw == null) ? -1 : raw.length;
                String contentType = resp.header("Content-Type", "").toLowerCase();
                if (!resp.isSuccessful() || raw == null || raw.length < 8) {
                    String snippet = "";
                    if (raw != null && raw.length > 0 && raw.length < 400) {
                        snippet = " -- " + new String(raw, 0, Math.min(300, raw.length), StandardCharsets.UTF_8);
                    }
                    System.err.println("[Kindroid TTS] proxy HTTP " + resp.code() + " bytes=" + bytes
                            + " content-type=" + contentType + snippet);
                    return null;
                }
                if (looksLikeWav(raw) || contentType.contains("audio/wav") || contentType.contains("audio/x-wav")) {
                    return bytesToTempWav(raw, gain);
                }
                boolean likelyPcm = contentType.contains("octet-stream")
                        || contentType.contains("audio/") || contentType.isEmpty()
                        || (!contentType.contains("json") && !contentType.contains("text") && raw.length >= 100);
                if ((likelyPcm || looksLikeBinaryAudio(raw)) && !looksLikeJsonObject(raw)) {
                    if (Math.abs(gain - 1f) > 0.02f) {
                        raw = applyGain(raw, gain);
                    }
                    return pcmToWav(raw, 22050);
                }
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                String url = extractAudioUrl(text);
                if (url == null || url.isEmpty()) {
                    System.err.println("[Kindroid TTS] proxy returned no audio/url: "
                            + text.substring(0, Math.min(120, text.length())));
                    return null;
                }
                return downloadProxyAudio(url, gain);
            }
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] proxy: " + e.getMessage());
            return null;
        }
    }

    /** Best-effort audio URL from a bare URL body or the JSON fields cdn_url, url, audio. */
    private static String extractAudioUrl(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (text.startsWith("http://") || text.startsWith("https://")) {
            int nl = text.indexOf('\n');
            return (nl > 0 ? text.substring(0, nl) : text).trim();
        }
        for (String key : new String[] { "cdn_url", "url", "audio" }) {
            String needle = "\"" + key + "\"";
            int i = text.indexOf(needle);
            if (i < 0) {
                continue;
            }
            int colon = text.indexOf(':', i + needle.length());
            if (colon < 0) {
                continue;
            }
            int q1 = text.indexOf('"', colon + 1);
            if (q1 < 0) {
                continue;
            }
            int q2 = text.indexOf('"', q1 + 1);
            if (q2 < 0) {
                continue;
            }
            return text.substring(q1 + 1, q2).trim();
        }
        return "";
    }

    private static File downloadProxyAudio(String url, float gain) {
        try {
            Request req = new Request.Builder().url(url).build();
            try (Response resp = HTTP.newBuilder().callTimeout(Duration.ofSeconds(20)).build().newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    System.err.println("[Kindroid TTS] proxy audio download HTTP " + resp.code());
                    return null;
                }
                byte[] raw = resp.body().bytes();
                if (raw.length < 44) {
                    System.err.println("[Kindroid TTS] proxy audio download HTTP " + resp.code());
                    return null;
                }
                if (looksLikeWav(raw)) {
                    return bytesToTempWav(raw, gain);
                }
                if (Math.abs(gain - 1f) > 0.02f) {
                    raw = applyGain(raw, gain);
                }
                return pcmToWav(raw, 22050);
            }
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] proxy download: " + e.getMessage());
            return null;
        }
    }

    private static boolean looksLikeWav(byte[] raw) {
        return raw != null && raw.length >= 12
                && raw[0] == 'R' && raw[1] == 'I' && raw[2] == 'F' && raw[3] == 'F'
                && raw[8] == 'W' && raw[9] == 'A' && raw[10] == 'V' && raw[11] == 'E';
    }

    /** Detect JSON object/array bodies so we do not write them as PCM. */
    private static boolean looksLikeJsonObject(byte[] raw) {
        if (raw == null || raw.length == 0) {
            return false;
        }
        int i = 0;
        while (i < raw.length && (raw[i] == ' ' || raw[i] == '\n' || raw[i] == '\r' || raw[i] == '\t')) {
            i++;
        }
        return i < raw.length && (raw[i] == '{' || raw[i] == '[');
    }

    private static File bytesToTempWav(byte[] wavBytes, float gain) throws Exception {
        if (Math.abs(gain - 1f) > 0.02f && wavBytes.length > 44) {
            byte[] pcm = new byte[wavBytes.length - 44];
            System.arraycopy(wavBytes, 44, pcm, 0, pcm.length);
            pcm = applyGain(pcm, gain);
            int sampleRate = 22050;
            try {
                sampleRate = java.nio.ByteBuffer.wrap(wavBytes, 24, 4)
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
                if (sampleRate < 8000 || sampleRate > 96000) {
                    sampleRate = 22050;
                }
            } catch (Exception ignored) { }
            return pcmToWav(pcm, sampleRate);
        }
        File f = File.createTempFile("kindroid-proxy-", ".wav");
        Files.write(f.toPath(), wavBytes);
        return f;
    }

    private static byte[] applyGain(byte[] pcm, float gain) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            s = Math.round(s * gain);
            if (s > Short.MAX_VALUE) {
                s = Short.MAX_VALUE;
            }
            if (s < Short.MIN_VALUE) {
                s = Short.MIN_VALUE;
            }
            out[i] = (byte) (s & 0xff);
            out[i + 1] = (byte) ((s >> 8) & 0xff);
        }
        return out;
    }

    private static File speakPiper(String speech) {
        String modelPath = Globals.loadPrefString("piperModelPath", "").trim();
        if (modelPath.isEmpty()) {
            modelPath = defaultPiperModel();
        }
        File model = new File(modelPath);
        if (!model.isFile()) {
            System.err.println("[Kindroid TTS] Piper model missing: " + modelPath);
            return null;
        }
        String piperExe = Globals.loadPrefString("piperExePath", "").trim();
        if (piperExe.isEmpty()) {
            piperExe = findPiperExe();
        }
        if (piperExe == null || piperExe.isEmpty()) {
            System.err.println("[Kindroid TTS] piper executable not found on PATH");
            return null;
        }
        File out = null;
        File textFile = null;
        try {
            out = File.createTempFile("kindroid-piper-", ".wav");
            textFile = File.createTempFile("kindroid-piper-", ".txt");
            Files.writeString(textFile.toPath(), speech, StandardCharsets.UTF_8);
            ProcessBuilder pb = new ProcessBuilder(
                    piperExe, "--model", model.getAbsolutePath(), "--output_file", out.getAbsolutePath());
            pb.redirectInput(textFile);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            byte[] log = p.getInputStream().readAllBytes();
            if (!p.waitFor(15, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            if (p.exitValue() != 0 || !out.isFile() || out.length() < 44) {
                System.err.println("[Kindroid TTS] Piper exit " + p.exitValue() + ": " + new String(log, StandardCharsets.UTF_8));
                return null;
            }
            return out;
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] Piper: " + e.getMessage());
            if (out != null) {
                try { Files.deleteIfExists(out.toPath()); } catch (Exception ignored) { }
            }
            return null;
        } finally {
            if (textFile != null) {
                try { Files.deleteIfExists(textFile.toPath()); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Default local Piper voice: checks dev-tree and working-directory paths, then
     * {@code ~/.chattergames/voices/}. Returns the per-user path when nothing is found.
     */
    public static String defaultPiperModel() {
        String[] candidates = {
            "tools\\voices\\en_US-libritts-high.onnx",
            System.getProperty("user.dir") + "\\tools\\voices\\en_US-libritts-high.onnx",
            "C:\\Git\\Claude\\Gwen\\voices\\en_US-libritts-high.onnx",
            "E:\\Git\\Claude\\Gwen\\voices\\en_US-libritts-high.onnx",
            "voices\\en_US-libritts-high.onnx",
            System.getProperty("user.dir") + "\\voices\\en_US-libritts-high.onnx",
            System.getProperty("user.home") + "\\.chattergames\\voices\\en_US-libritts-high.onnx",
        };
        for (String path : candidates) {
            if (path == null || path.isEmpty()) continue;
            File f = new File(path);
            if (f.isFile()) return f.getAbsolutePath();
        }
        // Not found: return the per-user path so the caller reports a clear missing-model error.
        return new File(System.getProperty("user.home"),
                ".chattergames\\voices\\en_US-libritts-high.onnx").getAbsolutePath();
    }

    private static String findPiperExe() {
        String[] candidates = {
            "tools\\piper.exe",
            System.getProperty("user.dir") + "\\tools\\piper.exe",
            "piper",
            "piper.exe",
            System.getProperty("user.home") + "\\.hermes\\hermes-agent\\venv\\Scripts\\piper.exe",
        };
        for (String c : candidates) {
            if (c.contains("\\") || c.contains("/")) {
                if (new File(c).isFile()) {
                    return c;
                }
            } else if (commandExists(c)) {
                return c;
            }
        }
        return "piper";
    }

    private static boolean looksLikeBinaryAudio(byte[] raw) {
        if (raw == null || raw.length < 100) {
            return false;
        }
        int binary = 0;
        int sample = Math.min(raw.length, 512);
        for (int i = 0; i < sample; i++) {
            int b = raw[i] & 0xff;
            if ((b < 9 || (b > 13 && b < 32)) || b > 126) {
                binary++;
            }
        }
        return binary > sample / 8;
    }

    private static boolean commandExists(String name) {
        try {
            ProcessBuilder pb = new ProcessBuilder("where.exe", name);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().readAllBytes();
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                return false;
            }
            return p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static File pcmToWav(byte[] pcm, int sampleRate) throws Exception {
        File f = File.createTempFile("kindroid-el-", ".wav");
        int dataLen = pcm.length;
        int byteRate = sampleRate * 2;
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        header.putInt(36 + dataLen);
        header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) 1);
        header.putInt(sampleRate);
        header.putInt(byteRate);
        header.putShort((short) 2);
        header.putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII));
        header.putInt(dataLen);
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
            fos.write(header.array());
            fos.write(pcm);
        }
        return f;
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", " ").replace("\n", " ");
    }
}
