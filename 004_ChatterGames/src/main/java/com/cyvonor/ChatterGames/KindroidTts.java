package com.cyvonor.ChatterGames;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Text‑to‑speech orchestrator: audio length, cache, and provider fallback.
 * Default: ElevenLabs. Fallback: Piper, then Windows.
 */
public final class KindroidTts {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .sslContext(TlsTrust.sslContext())
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private static final Pattern ASIDE = Pattern.compile("\\([^)]*\\)|\\[[^\\]]*\\]");

    /** Voice settings used for synthesis. */
    private static volatile String activeVoiceId = "B9PDs7mcHTMxHUw5U8Cf";
    private static volatile String activeModel = "eleven_turbo_v2";
    private static volatile float activeVolume = 1.0f;

    /** Provider and audio length of the most recent synthesis. */
    private static volatile String lastProvider = "";
    private static volatile long lastAudioMs = -1;

    /** Provider that produced the last synthesised line. */
    public static String lastProvider() {
        return lastProvider;
    }

    /** Playback length of the last synthesised line, in milliseconds (-1 if unknown). */
    public static long lastAudioMs() {
        return lastAudioMs;
    }

    /**
     * Synthesises a short line with the configured provider and times it.
     *
     * <p>Returns the synthesis time in milliseconds, or -1 on failure.
     */
    public static long benchmark() {
        String speech = clean(BENCH_LINE);
        long started = System.nanoTime();
        // Calls synthesise() directly, bypassing the clip cache.
        File wav = synthesise(speech, configuredProvider());
        long millis = (System.nanoTime() - started) / 1_000_000L;
        if (wav == null) {
            return -1;
        }
        try {
            wav.delete();
        } catch (Exception ignored) {
        }
        return millis;
    }

    /** Line spoken by the benchmark. */
    private static final String BENCH_LINE = "Your turn.";

    public static String configuredProvider() {
        String p = Globals.loadPrefString("kindroidTtsProvider", "elevenlabs").trim().toLowerCase();
        return p.isEmpty() ? "elevenlabs" : p;
    }

    public static void setActiveVoiceConfig(String voiceId, String model) {
        setActiveVoiceConfig(voiceId, model, 1.0f);
    }

    public static void setActiveVoiceConfig(String voiceId, String model, float volume) {
        activeVoiceId = voiceId == null || voiceId.trim().isEmpty() ? "B9PDs7mcHTMxHUw5U8Cf" : voiceId.trim();
        activeModel = model == null || model.trim().isEmpty() ? "eleven_turbo_v2" : model.trim();
        activeVolume = volume > 0.05f && volume <= 4f ? volume : 1.0f;
    }

    /** Preview a voice on Eleven Labs with a fixed test line. */
    public static void playPreviewAsync(String voiceId, String model, float volume,
                                        Consumer<String> onStatus, Main main) {
        new Thread(() -> {
            String vid = voiceId == null || voiceId.trim().isEmpty() ? activeVoiceId : voiceId.trim();
            if (vid.isEmpty()) {
                onStatus.accept("No voice selected.");
                return;
            }
            onStatus.accept("Synthesising...");
            File wav = speakElevenLabsWith("Hello, I'm ready to play.", vid, model, volume);
            if (wav == null) {
                onStatus.accept("Preview failed.");
                return;
            }
            onStatus.accept("Playing...");
            main.playKindroidWavFile(wav);
            onStatus.accept("");
        }, "kindroid-voice-preview").start();
    }

    private KindroidTts() {
    }

    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        String t = ASIDE.matcher(text).replaceAll(" ");
        t = t.replace("*", " ");
        return t.replaceAll("\\s+", " ").trim();
    }

    static File audioDir() {
        File d = new File(System.getProperty("user.home"), ".chattergames-kindroid-audio");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    private static File cacheFile(String provider, String speech) {
        String key = provider + "|" + activeVoiceId + "|" + activeModel + "|" + activeVolume + "|" + speech;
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
        String slug = speech.toLowerCase().replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        if (slug.length() > 48) {
            slug = slug.substring(0, 48).replaceAll("-$", "");
        }
        if (slug.isEmpty()) {
            slug = "line";
        }
        return new File(audioDir(), "tts-" + slug + "-" + hash.substring(0, 12) + ".wav");
    }

    /** Synthesise to WAV with an explicit voice config, restoring the previous one afterwards. */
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
        String speech = clean(text);
        if (speech.isEmpty()) {
            return null;
        }
        String provider = Globals.loadPrefString("kindroidTtsProvider", "elevenlabs").trim().toLowerCase();
        File cached = cacheFile(provider, speech);
        if (cached.isFile() && cached.length() > 0) {
            return cached;
        }
        File fresh = synthesise(speech, provider);
        if (fresh == null) {
            return null;
        }
        try {
            Files.copy(fresh.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return cached;
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] could not cache clip: " + e.getMessage());
            return fresh;
        }
    }

    private static File synthesise(String speech, String provider) {
        lastProvider = "";
        lastAudioMs = -1;
        if ("elevenlabs".equals(provider) || provider.isEmpty()) {
            File out = record("elevenlabs", speakElevenLabs(speech));
            if (out != null) {
                return out;
            }
            System.err.println("[Kindroid TTS] Eleven Labs failed -- trying Piper");
            out = record("piper", speakPiper(speech));
            if (out != null) {
                return out;
            }
        } else if ("piper".equals(provider)) {
            File out = record("piper", speakPiper(speech));
            if (out != null) {
                return out;
            }
            System.err.println("[Kindroid TTS] Piper failed -- trying Eleven Labs");
            out = record("elevenlabs", speakElevenLabs(speech));
            if (out != null) {
                return out;
            }
        }
        System.err.println("[Kindroid TTS] falling back to Windows SAPI");
        return record("windows", KindroidWindowsSpeech.speakToWav(speech));
    }

    /** Note which provider produced the line and measure its length. */
    private static File record(String provider, File wav) {
        if (wav == null) {
            return null;
        }
        lastProvider = provider;
        lastAudioMs = audioMs(wav);
        return wav;
    }

    private static long audioMs(File wav) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
            float rate = format.getFormat().getFrameRate();
            long frames = format.getFrameLength();
            if (frames <= 0 || !(rate > 0)) {
                return -1;
            }
            return Math.round(frames / (double) rate * 1000d);
        } catch (Exception e) {
            return -1;
        }
    }

    private static File speakElevenLabs(String speech) {
        return speakElevenLabsWith(speech, activeVoiceId, activeModel, activeVolume);
    }

    private static File speakElevenLabsWith(String speech, String voiceId, String model, float gain) {
        String apiKey = Globals.elevenLabsApiKey();
        if (apiKey.isEmpty() || voiceId == null || voiceId.isEmpty()) {
            return null;
        }
        if (model == null || model.isEmpty()) {
            model = "eleven_turbo_v2";
        }
        try {
            String body = "{\"text\":\"" + jsonEscape(speech) + "\","
                    + "\"model_id\":\"" + jsonEscape(model) + "\","
                    + "\"voice_settings\":{\"stability\":0.45,\"similarity_boost\":0.75,"
                    + "\"style\":0.0,\"use_speaker_boost\":true}}";
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("https://api.elevenlabs.io/v1/text-to-speech/" + voiceId
                            + "?output_format=pcm_22050"))
                    .timeout(Duration.ofSeconds(12))
                    .header("xi-api-key", apiKey)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/octet-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<byte[]> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() < 200 || resp.statusCode() >= 300 || resp.body() == null
                    || resp.body().length < 100) {
                String bodySnippet = "";
                if (resp.body() != null && resp.body().length > 0) {
                    bodySnippet = " -- " +
                            new String(resp.body(), 0, Math.min(300, resp.body().length), StandardCharsets.UTF_8);
                }
                System.err.println("[Kindroid TTS] Eleven Labs HTTP " + resp.statusCode() + bodySnippet);
                return null;
            }
            byte[] pcm = resp.body();
            if (Math.abs(gain - 1f) > 0.02f) {
                pcm = applyGain(pcm, gain);
            }
            return pcmToWav(pcm, 22050);
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] Eleven Labs: " + e.getMessage());
            return null;
        }
    }

    private static byte[] applyGain(byte[] pcm, float gain) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = (short) (pcm[i] & 0xff | (pcm[i + 1] << 8));
            s = Math.round(s * gain);
            if (s > 32767) {
                s = 32767;
            }
            if (s < -32768) {
                s = -32768;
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
            ProcessBuilder pb = new ProcessBuilder(piperExe, "--model", model.getAbsolutePath(),
                    "--output_file", out.getAbsolutePath());
            pb.redirectInput(textFile);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            byte[] log = p.getInputStream().readAllBytes();
            if (!p.waitFor(15, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            if (p.exitValue() != 0 || !out.isFile() || out.length() < 44) {
                System.err.println("[Kindroid TTS] Piper exit " + p.exitValue() + ": "
                        + new String(log, StandardCharsets.UTF_8));
                return null;
            }
            return out;
        } catch (Exception e) {
            System.err.println("[Kindroid TTS] Piper: " + e.getMessage());
            if (out != null) {
                try {
                    Files.deleteIfExists(out.toPath());
                } catch (Exception ignored) {}
            }
            return null;
        } finally {
            if (textFile != null) {
                try {
                    Files.deleteIfExists(textFile.toPath());
                } catch (Exception ignored) {}
            }
        }
    }

    public static String defaultPiperModel() {
        String gwen = "E:\\Git\\Claude\\Gwen\\voices\\en_US-libritts-high.onnx";
        if (new File(gwen).isFile()) {
            return gwen;
        }
        File home = new File(System.getProperty("user.home"), ".chattergames\\voices\\en_US-libritts-high.onnx");
        return home.getAbsolutePath();
    }

    private static String findPiperExe() {
        String[] candidates = {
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

    private static boolean commandExists(String name) {
        try {
            ProcessBuilder pb = new ProcessBuilder("where.exe", name);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().readAllBytes();
            return p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static File pcmToWav(byte[] pcm, int sampleRate) throws Exception {
        File f = File.createTempFile("kindroid-el-", ".wav");
        int dataLen = pcm.length;
        int byteRate = sampleRate * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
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
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(header.array());
            fos.write(pcm);
        }
        return f;
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", " ").replace("\n", " ");
    }
}
