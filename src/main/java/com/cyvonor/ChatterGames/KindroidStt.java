package com.cyvonor.ChatterGames;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Speech-to-text for a recorded WAV file.
 *
 * Pipeline:
 * <ol>
 *   <li>Transcribe locally with {@code whisper-cli} and a {@code ggml-*.bin} model (offline).</li>
 *   <li>If that yields nothing, post the audio to the configured STT proxy.</li>
 * </ol>
 *
 * <h3>Pieces you install under {@code tools/}</h3>
 * <ul>
 *   <li><b>whisper-cli</b> — whisper.cpp binary. Discovery (first match wins):
 *       the {@code whisperScriptPath} pref, then the selected {@code tools/whisper/<variant>/},
 *       then {@code tools/}, then standard system paths.</li>
 *   <li><b>Offline model file</b>, e.g. {@code tools/models/ggml-<name>.bin}.</li>
 * </ul>
 *
 * <h3>Model lookup (in order)</h3>
 * <ol>
 *   <li>the {@code whisperModelDir} pref — a directory containing the {@code ggml-*.bin}, or a {@code .bin} file</li>
 *   <li>{@code tools/models/<file>}</li>
 *   <li>{@code tools/<file>}</li>
 *   <li>{@code ~/.chattergames/models/<file>}</li>
 * </ol>
 */
public final class KindroidStt {

    private static final OkHttpClient HTTP = TlsTrust.applyTls(new OkHttpClient.Builder())
            .connectTimeout(Duration.ofSeconds(15L))
            .readTimeout(Duration.ofSeconds(60L))
            .writeTimeout(Duration.ofSeconds(30L))
            .followRedirects(true)
            .build();

    private static final String WHISPER_DIR = "whisper";
    private static final String DEFAULT_MODEL = "small.en";

    private KindroidStt() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean isIntelMac() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("mac")) return false;
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return arch.contains("x86") || arch.contains("amd64");
    }

    private static String cliName() {
        return isWindows() ? "whisper-cli.exe" : "whisper-cli";
    }

    /** CLI name candidates in priority order (official exe, then legacy names). */
    private static String[] cliNames() {
        // Non-Windows tries "whisper-cli" first, then "main". Windows only tries whisper-cli.exe.
        return isWindows()
                ? new String[]{"whisper-cli.exe"}
                : new String[]{"whisper-cli", "main"};
    }

    private static File cliIn(File dir) {
        if (dir == null) return null;
        for (String name : cliNames()) {
            File f = new File(dir, name);
            if (f.isFile()) return f;
        }
        return null;
    }

    /**
     * Sets the exec bit on a non-executable whisper-cli (non-Windows only).
     * SecurityManager can throw.
     */
    private static void ensureExecutable(File cli) {
        // ownerOnly=false grants execute to every user. The boolean result is ignored, and a
        // failure shows up later when the process fails to start.
        if (cli == null || isWindows() || cli.canExecute()) return;
        try {
            cli.setExecutable(true, false);
        } catch (SecurityException e) {
            // ignore
        }
    }

    /** Prepend a directory to a path-like env var. */
    private static void prependPathEnv(Map<String, String> env, String key, String dir) {
        if (env == null || key == null || dir == null || dir.isEmpty()) return;
        String prev = env.get(key);
        // Example on Unix: prev "/usr/lib", dir "/tools" gives "/tools:/usr/lib". An unset or
        // empty variable gets just dir.
        env.put(key, (prev == null || prev.isEmpty()) ? dir : dir + File.pathSeparator + prev);
    }

    /**
     * Known {@code ggml-*.bin} model names.
     */
    public static final String[] WHISPER_MODELS = {"base.en", "small.en", "medium.en", "large-v3"};

    /**
     * Pure silence / ambient noise produces whisper's stock hallucinations; these are
     * discarded instead of being treated as speech.
     */
    private static final Set<String> HALLUCINATIONS = new HashSet<>(Arrays.asList(
            "you",
            "thank you.",
            "thank you",
            "thanks for watching!",
            "thanks for watching.",
            "thanks for watching",
            "thank you for watching!",
            "thank you for watching.",
            "please subscribe!",
            "subtitles by the amara.org community",
            "transcription by castingwords",
            "bye.",
            "bye",
            ".",
            "..."));

    /**
     * Prompt passed to whisper-cli on every decode so the board-game vocabulary is recognised.
     */
    private static final String INITIAL_PROMPT =
            "Kindroid chat. " +
            "Board games: chess, checkers, draughts, four in a row, Othello, reversi. " +
            "Moves: pawn, knight, bishop, rook, queen, king, castle, check, checkmate, king me, your turn, good move.";

    /**
     * Group 1 is the raw, still-escaped content of every "text" string value. Escaped quotes
     * inside the value do not end the match.
     */
    private static final Pattern TEXT_FIELD = Pattern.compile(
            "\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    // --- diagnostics -------------------------------------------------------
    private static volatile String lastEngine = "";
    /**
     * These are written by the transcribing thread and read by the getters from any thread. Each
     * field is read on its own, so the fields are not guaranteed to come from the same run.
     */
    private static volatile String lastWhisperProblem = "";
    private static volatile String lastBackend = "";
    private static volatile String lastDevice = "";
    private static volatile long lastEncodeMs = -1L;
    private static volatile String lastBackends = "";
    private static volatile boolean lastGpuFound = false;
    private static final Pattern DEVICE_NAME =
            Pattern.compile("=\\s*([^|(]+?)\\s*(?:\\(|\\||$)");
    private static final Pattern ENCODE_TIME =
            Pattern.compile("encode time\\s*=\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ms");
    private static final Pattern BACKEND_DEVICE =
            Pattern.compile("device\\s+\\d+:\\s*([A-Za-z0-9_.+-]+)\\s*\\(type:");

    /**
     * Transcribe a recorded WAV file: local whisper-cli first, then the STT proxy.
     * Returns an empty string when nothing was heard or no engine is usable.
     */
    public static String transcribe(File wav) {
        if (wav == null || !wav.isFile()) return "";
        // Reset on every call, so the diagnostics describe only this attempt. lastEngine stays
        // empty when no engine produced text.
        lastEngine = "";
        lastWhisperProblem = "";
        // When Globals.androidFilesDir is set, neither whisper nor the proxy runs. The result is
        // empty, and the problem records that native recognition applies.
        if (Globals.androidFilesDir != null) {
            lastWhisperProblem = "native speech recognition";
            return "";
        }
        long t0 = System.nanoTime();
        // A negative duration is clamped to 0 s before being recorded.
        double audioSecs = Math.max(0L, KindroidTts.audioMs(wav)) / 1000.0;
        String heard = whisper(wav);
        if (heard != null && !heard.trim().isEmpty()) {
            lastEngine = "whisper";
            logTiming("whisper", t0, heard);
            UsageLedger.stt("whisper", audioSecs, (System.nanoTime() - t0) / 1_000_000L, true);
            return heard.trim();
        }
        String viaProxy = transcribeViaProxy(wav);
        if (viaProxy != null && !viaProxy.trim().isEmpty()) {
            lastEngine = "stt-proxy";
            logTiming("stt-proxy", t0, viaProxy);
            // The elapsed time includes the failed whisper attempt, because t0 is taken before it.
            UsageLedger.stt("stt-proxy", audioSecs, (System.nanoTime() - t0) / 1_000_000L, true);
            return viaProxy.trim();
        }
        UsageLedger.stt("none", audioSecs, (System.nanoTime() - t0) / 1_000_000L, false);
        // This only logs when whisper recorded a reason. The proxy path never sets
        // lastWhisperProblem.
        if (!lastWhisperProblem.isEmpty()) {
            System.err.println("[Kindroid STT] no transcript (" + lastWhisperProblem
                    + ") \u2014 Windows SAPI fallback disabled");
        }
        return "";
    }

    /** Log which engine produced the transcript, how long it took, and a short snippet. */
    private static void logTiming(String engine, long startNano, String text) {
        long ms = (System.nanoTime() - startNano) / 1_000_000L;
        String snippet = text == null ? "" : text.trim();
        // Longer snippets are cut to 57 characters plus "...", 60 in total.
        if (snippet.length() > 60) snippet = snippet.substring(0, 57) + "...";
        System.out.println("[Kindroid STT] engine=" + engine + " " + ms + "ms"
                + (snippet.isEmpty() ? "" : " \"" + snippet + "\""));
    }

    /** Send the WAV as base64 JSON to the configured STT proxy; empty on any failure. */
    private static String transcribeViaProxy(File wav) {
        String proxyUrl = Globals.sttProxyUrl();
        if (proxyUrl == null || proxyUrl.isEmpty()) return "";
        String token = Globals.ttsSessionToken();
        if (token.isEmpty()) {
            System.err.println("[Kindroid STT] STT proxy URL set but no Firebase ID token (sign in first, or set tts.proxy.token for bring-up only)");
            return "";
        }
        try {
            byte[] bytes = Files.readAllBytes(wav.toPath());
            // Files under 100 bytes are not sent.
            if (bytes.length < 100) return "";
            String b64 = Base64.getEncoder().encodeToString(bytes);
            // Base64 output never contains quotes or backslashes, so only the token and file name
            // need escaping. The token travels both in the body and as the Bearer header.
            String body = "{\"id_token\":\"" + jsonEscape(token) + "\",\"audio_base64\":\"" + b64
                    + "\",\"filename\":\"" + jsonEscape(wav.getName()) + "\",\"language_code\":\"en\"}";
            Request req = new Request.Builder()
                    .url(proxyUrl)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json, text/plain")
                    .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                    .build();
            // The derived client shares HTTP's settings. The 45 s call timeout caps the whole
            // exchange, below the 60 s read timeout.
            try (Response resp = HTTP.newBuilder().callTimeout(Duration.ofSeconds(45L)).build()
                    .newCall(req).execute()) {
                // The body is read in full before the status check so error replies can be logged.
                // The log is capped at 300 characters.
                String raw = resp.body() != null ? resp.body().string().trim() : "";
                if (!resp.isSuccessful()) {
                    System.err.println("[Kindroid STT] proxy HTTP " + resp.code() + " -- "
                            + raw.substring(0, Math.min(300, raw.length())));
                    return "";
                }
                String text = extractJsonStringField(raw, "text");
                if (text == null || text.isEmpty()) {
                    // A plain-text reply is the transcript itself.
                    if (!raw.startsWith("{") && !raw.isEmpty()) return filterHallucination(raw);
                    System.err.println("[Kindroid STT] proxy returned no text: "
                            + raw.substring(0, Math.min(120, raw.length())));
                    return "";
                }
                return filterHallucination(text);
            }
        } catch (Exception e) {
            System.err.println("[Kindroid STT] proxy: " + e.getMessage());
            return "";
        }
    }

    /** Value of the first string field {@code key} in {@code json}, unescaped and trimmed, or empty. */
    private static String extractJsonStringField(String json, String key) {
        // Finds the first occurrence of "key" anywhere in the text, including nested objects. An
        // unterminated string returns whatever was read up to the end.
        if (json == null || json.isEmpty()) return "";
        String needle = "\"" + key + "\"";
        int i = json.indexOf(needle);
        if (i < 0) return "";
        int colon = json.indexOf(':', i + needle.length());
        if (colon < 0) return "";
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int p = q1 + 1; p < json.length(); p++) {
            char c = json.charAt(p);
            if (c == '\\' && p + 1 < json.length()) {
                p++;
                char n = json.charAt(p);
                switch (n) {
                    case '"':
                        sb.append('"');
                        break;
                    case '/':
                        sb.append('/');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (p + 4 < json.length()) {
                            try {
                                sb.append((char) Integer.parseInt(json.substring(p + 1, p + 5), 16));
                                p += 4;
                            } catch (NumberFormatException e) {
                                sb.append('u');
                            }
                        }
                        break;
                    default:
                        sb.append(n);
                        break;
                }
            } else {
                if (c == '"') break;
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** Trimmed text, or empty when it is one of the stock hallucinations. */
    private static String filterHallucination(String text) {
        if (text == null) return "";
        String t = text.trim();
        if (t.isEmpty()) return "";
        // The whole trimmed reply must match a set entry after lower-casing. Unlike
        // isHallucination, surrounding quotes are not stripped here.
        if (HALLUCINATIONS.contains(t.toLowerCase())) {
            System.err.println("[Kindroid STT] discarding stock filler: " + t);
            return "";
        }
        return t;
    }

    private static String jsonEscape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. CR and LF become spaces.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", " ").replace("\n", " ");
    }

    /** How the last {@link #transcribe} resolved ({@code "whisper"} / {@code "stt-proxy"} / {@code ""}). */
    public static String lastEngine() {
        return lastEngine;
    }

    /** Why the last transcription produced no text. */
    public static String lastWhisperProblem() {
        return lastWhisperProblem;
    }

    /** The default model name ({@code small.en}). */
    public static String defaultModel() {
        return DEFAULT_MODEL;
    }

    /** Best compute device from the last whisper run (e.g. {@code Vulkan}, {@code CPU}). */
    public static String lastBackend() {
        return lastBackend;
    }

    /** Detailed device name from the last run when present. */
    public static String lastDevice() {
        return lastDevice;
    }

    public static long lastEncodeMs() {
        return lastEncodeMs;
    }

    /** Comma-separated whisper.cpp backends registered by the last run (e.g. {@code Vulkan, CPU}). */
    public static String lastBackends() {
        return lastBackends;
    }

    /** True when the last run used a hardware backend, not CPU/BLAS. */
    public static boolean lastGpuFound() {
        return lastGpuFound;
    }

    /** The Whisper model currently configured (what actually gets used), e.g. {@code small.en}. */
    public static String configuredModel() {
        String name = Globals.loadPrefString("whisperModel", defaultModel()).trim();
        // A blank pref falls back to the default model rather than looking for "ggml-.bin".
        return name.isEmpty() ? defaultModel() : name;
    }

    /** Whether the configured model resolves to a real model file. */
    public static boolean modelAvailable() {
        return resolveModel(configuredModel()) != null;
    }

    /**
     * True when the whisper.cpp CLI is installed. Search roots are the current working
     * directory, then this class's code location and its parents. Under each root the CLI
     * is found at the selected {@code tools/whisper/<variant>/}, then {@code tools/}, then
     * standard system locations. An explicit {@code whisperScriptPath} pref overrides all.
     */
    public static boolean whisperAvailable() {
        return resolveWhisperCli() != null;
    }

    /** Absolute path of the installed CLI, or empty when none is found. */
    public static String whisperCliPath() {
        File f = resolveWhisperCli();
        return f == null ? "" : f.getAbsolutePath();
    }

    /** CLI size in bytes, or -1 when missing. */
    public static long whisperCliSizeBytes() {
        File f = resolveWhisperCli();
        return f == null ? -1L : f.length();
    }

    /** Absolute path of the resolved model file, or empty when none is found. */
    public static String modelPath() {
        File f = resolveModel(configuredModel());
        return f == null ? "" : f.getAbsolutePath();
    }

    /** Model size in bytes, or -1 when missing. */
    public static long modelSizeBytes() {
        File f = resolveModel(configuredModel());
        return f == null ? -1L : f.length();
    }

    /** One whisper-cli decode, returning elapsed ms, or -1 on failure. */
    public static long benchmark(File wav) {
        return benchmark(wav, false);
    }

    /** One whisper-cli decode (optionally forcing CPU), returning elapsed ms, or -1 on failure. */
    public static long benchmark(File wav, boolean forceCpu) {
        return benchmark(wav, forceCpu, "");
    }

    /**
     * One whisper-cli decode, returning elapsed ms, or -1 on failure. A non-empty
     * {@code variant} benchmarks that exact build instead of the selected one.
     */
    public static long benchmark(File wav, boolean forceCpu, String variant) {
        if (wav == null || !wav.isFile()) return -1L;
        File cli = null;
        if (variant != null && !variant.trim().isEmpty()) {
            cli = variantCli(variant);
            if (cli == null) {
                lastWhisperProblem = variant.trim() + " has no " + cliName();
                return -1L;
            }
        }
        // Cleared so that -1 reflects only this run. A decode that succeeds but hears nothing
        // still returns its elapsed time.
        lastWhisperProblem = "";
        long started = System.nanoTime();
        whisper(wav, forceCpu, cli);
        if (!lastWhisperProblem.isEmpty()) return -1L;
        return (System.nanoTime() - started) / 1_000_000L;
    }

    /** Index of {@code name} in {@link #WHISPER_MODELS}, or the {@code small.en} index. */
    public static int indexOfWhisperModel(String name) {
        // Falls back to the index of the default model (1 for small.en). Returns 0 if the default
        // is not in the list.
        int fallback = 0;
        for (int i = 0; i < WHISPER_MODELS.length; i++) {
            if (WHISPER_MODELS[i].equals(name)) return i;
            if (WHISPER_MODELS[i].equals(defaultModel())) fallback = i;
        }
        return fallback;
    }

    /** Transcribe a recorded WAV file using {@code whisper-cli}. */
    private static String whisper(File wav) {
        return whisper(wav, false);
    }

    /**
     * Transcribe a recorded WAV file using {@code whisper-cli}, optionally forcing CPU
     * ({@code forceCpu} adds whisper.cpp {@code -ng}; the default lets it use a capable GPU).
     */
    private static String whisper(File wav, boolean forceCpu) {
        return whisper(wav, forceCpu, null);
    }

    /**
     * Like {@link #whisper(File, boolean)} with an explicit CLI override;
     * a null override defers to {@link #resolveWhisperCli()}.
     */
    private static String whisper(File wav, boolean forceCpu, File cliOverride) {
        File cli = cliOverride != null ? cliOverride : resolveWhisperCli();
        if (cli == null) {
            lastWhisperProblem = cliName() + " not found — place it in tools/";
            return "";
        }
        String modelName = configuredModel();
        File model = resolveModel(modelName);
        if (model == null) {
            lastWhisperProblem = ggmlFileName(modelName) +
                    " not found — download from huggingface.co/ggerganov/whisper.cpp and place in tools/models/";
            System.err.println("[Kindroid STT] " + lastWhisperProblem);
            return "";
        }
        File tempBase = null;
        try {
            // The empty temp file only supplies a unique base path. "-of base" plus "-oj" makes
            // whisper-cli write base + ".json". The finally block deletes the base, and the JSON
            // file is deleted after it is read.
            tempBase = File.createTempFile("kindroid-stt-", "");
            File jsonFile = new File(tempBase.getAbsolutePath() + ".json");
            List<String> command = new ArrayList<>(Arrays.asList(
                    cli.getAbsolutePath(),
                    "-m", model.getAbsolutePath(),
                    "-f", wav.getAbsolutePath(),
                    "-l", "en",
                    "-nt",
                    "-oj",
                    "-of", tempBase.getAbsolutePath(),
                    "--prompt", INITIAL_PROMPT,
                    "-bs", "5"));
            // Intel Macs always run with -ng (CPU), the same as an explicit forceCpu.
            if (forceCpu || isIntelMac()) command.add("-ng");
            // Restore a missing exec bit or the process fails to start.
            ensureExecutable(cli);
            ProcessBuilder pb = new ProcessBuilder(command);
            File cliDir = cli.getParentFile();
            if (cliDir != null) {
                // The CLI runs from its own directory so files beside it are found relative to it.
                pb.directory(cliDir);
                if (!isWindows()) {
                    String dirPath = cliDir.getAbsolutePath();
                    Map<String, String> env = pb.environment();
                    // Let the CLI find shared libraries placed in its own directory.
                    prependPathEnv(env, "DYLD_LIBRARY_PATH", dirPath);
                    prependPathEnv(env, "DYLD_FALLBACK_LIBRARY_PATH", dirPath);
                    prependPathEnv(env, "LD_LIBRARY_PATH", dirPath);
                }
            }
            pb.redirectErrorStream(false);
            Process p = pb.start();
            StringBuilder stderrBuf = new StringBuilder();
            // Stderr is collected on its own thread so that stdout and stderr are read at the same
            // time. It is kept in full so logDeviceInfo can scan it after the process exits.
            Thread stderrThread = new Thread(() -> {
                try {
                    byte[] err = p.getErrorStream().readAllBytes();
                    stderrBuf.append(new String(err, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // stderr is diagnostic only; ignore read failures
                }
            }, "kindroid-stt-stderr");
            // Daemon, so a child that never closes stderr cannot keep the JVM alive.
            stderrThread.setDaemon(true);
            stderrThread.start();
            // Both pipes must be drained or whisper-cli can block on a full buffer. Stdout is read
            // to its end here and thrown away, because the transcript comes from the JSON file.
            // Stderr is drained by the thread above for the same reason.
            p.getInputStream().readAllBytes();
            if (!p.waitFor(180, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                lastWhisperProblem = "timed out after 180s";
                return "";
            }
            try {
                // Wait briefly so stderrBuf holds all of stderr before it is scanned. A join that
                // returns normally also makes the buffer's contents visible to this thread.
                stderrThread.join(2000L);
            } catch (InterruptedException ignored) {
            }
            logDeviceInfo(stderrBuf.toString());
            // A non-zero exit logs the whole of stderr.
            if (p.exitValue() != 0) {
                lastWhisperProblem = "exit " + p.exitValue();
                System.err.println("[Kindroid STT] whisper-cli exit " + p.exitValue() + ": " + stderrBuf.toString().trim());
                return "";
            }
            if (!jsonFile.isFile()) {
                lastWhisperProblem = "whisper-cli produced no JSON output";
                System.err.println("[Kindroid STT] " + lastWhisperProblem);
                return "";
            }
            String json = new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8);
            try {
                jsonFile.delete();
            } catch (Exception ignored) {
            }
            return parseWhisperJson(json);
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is stored instead so the problem is
            // never left empty.
            lastWhisperProblem = e.getMessage() == null ? e.toString() : e.getMessage();
            System.err.println("[Kindroid STT] whisper-cli: " + lastWhisperProblem);
            return "";
        } finally {
            if (tempBase != null) {
                try {
                    tempBase.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Scan whisper-cli stderr for GPU backend lines (Vulkan/CUDA/Metal/OpenCL). Logs each
     * interesting line, and sets the best compute device on {@link #lastBackend()} /
     * {@link #lastDevice()} so the caller can show CPU vs GPU. If no GPU device lines
     * appear, whisper.cpp is running on CPU.
     */
    private static void logDeviceInfo(String stderr) {
        boolean foundAny = false;
        String backend = "";
        String device = "";
        for (String line : stderr.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            String lc = trimmed.toLowerCase();
            // Any line starting with "ggml_" counts, so foundAny can be true on a run that still
            // ends up on CPU.
            boolean interesting = lc.contains("ggml_vulkan") || lc.contains("ggml_cuda")
                    || lc.contains("ggml_metal") || lc.contains("ggml_opencl")
                    || lc.contains("whisper_backend_init_gpu")
                    || lc.contains("no gpu found") || lc.startsWith("ggml_");
            if (!interesting) continue;
            System.out.println("[Kindroid STT] " + trimmed);
            foundAny = true;

            // GPU backend named by this line, if any.
            if (lc.contains("ggml_vulkan")) backend = "Vulkan";
            else if (lc.contains("ggml_cuda") || lc.contains("cuda devices")) backend = "CUDA";
            else if (lc.contains("ggml_metal")) backend = "Metal";
            else if (lc.contains("ggml_opencl")) backend = "OpenCL";

            // Pull a readable device name, e.g. "Vulkan0 =  NVIDIA GeForce GPU | device: 0".
            if (lc.contains("ggml_vulkan") || lc.contains("ggml_cuda")
                    || lc.contains("ggml_metal") || lc.contains("ggml_opencl")) {
                Matcher m = DEVICE_NAME.matcher(trimmed);
                if (m.find()) {
                    String name = m.group(1).trim();
                    // The name must be longer than three characters and contain a letter. This
                    // rejects captures such as a bare device index "0".
                    if (name.length() > 3 && name.matches(".*[A-Za-z].*")) device = name;
                }
            }
        }
        if (!foundAny) System.out.println("[Kindroid STT] running on CPU (no GPU device lines in whisper-cli output)");

        // Registered backends (e.g. "Vulkan, CPU") and whether a real hardware GPU initialised.
        String registered = backends(stderr);
        boolean noGpu = stderr.toLowerCase().contains("no gpu found");
        // This runs when no accelerator line named a backend, or when "no gpu found" appeared
        // anywhere. The backend is then re-derived from the registered list, and any device name
        // is cleared.
        if (backend.isEmpty() || (noGpu && ("Vulkan".equals(backend) || "CUDA".equals(backend)
                || "Metal".equals(backend) || "OpenCL".equals(backend)))) {
            // No accelerator working — use the first registered non-CPU backend, else CPU.
            backend = "";
            device = "";
            for (String name : registered.split(",")) {
                String trimmed = name.trim();
                if (!trimmed.isEmpty() && !trimmed.equalsIgnoreCase("CPU")) {
                    backend = trimmed;
                    break;
                }
            }
            // An empty or CPU-only registered list ends as "CPU".
            if (backend.isEmpty()) backend = "CPU";
        }
        lastBackend = backend;
        lastDevice = device;
        lastEncodeMs = encodeMs(stderr);
        lastBackends = registered;
        // Any "no gpu found" line forces false, even when a non-CPU backend was picked from the
        // registered list.
        lastGpuFound = !noGpu && !"CPU".equals(backend) && !"BLAS".equals(backend);
    }

    /** Distinct backend names from {@code device N: <Name> (type: ...)} lines, in order. */
    private static String backends(String stderr) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = BACKEND_DEVICE.matcher(stderr);
        while (m.find()) names.add(m.group(1));
        return String.join(", ", names);
    }

    /** Encoder time in ms from {@code encode time =   NNN.NN ms}, or -1 if absent. */
    private static long encodeMs(String stderr) {
        Matcher m = ENCODE_TIME.matcher(stderr);
        if (!m.find()) return -1L;
        try {
            // Example: 123.5 rounds to 124.
            return Math.round(Double.parseDouble(m.group(1)));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Concatenate all {@code "text"} segments from whisper-cli's {@code -oj} JSON, discarding
     * known hallucinations from silence. Avoids a JSON dependency for this simple shape.
     */
    private static String parseWhisperJson(String json) {
        // Every "text" key anywhere in the file is matched. Non-empty segments are joined with a
        // single space.
        Matcher m = TEXT_FIELD.matcher(json);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String seg = unescapeJson(m.group(1)).trim();
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(seg);
        }
        String text = sb.toString().trim();
        if (text.isEmpty()) return "";
        // Only the whole joined transcript is compared, so filler inside longer speech is kept.
        if (isHallucination(text)) {
            System.err.println("[Kindroid STT] discarding stock filler: " + text);
            return "";
        }
        return text;
    }

    private static boolean isHallucination(String text) {
        // Straight and curly double quotes are stripped from both ends before the case-insensitive
        // lookup. Example: "“Thank you.”" matches "thank you.".
        String s = text.strip().toLowerCase().replaceAll("^[\"“”]+|[\"“”]+$", "");
        return HALLUCINATIONS.contains(s);
    }

    private static String unescapeJson(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\")
                .replace("\\n", "\n").replace("\\r", " ").replace("\\t", " ");
    }

    // --- model resolution --------------------------------------------------

    private static String ggmlFileName(String modelName) {
        return "ggml-" + modelName + ".bin";
    }

    // --- whisper.cpp CLI resolution ------------------------------------------

    /** Resolve the whisper-cli binary (see {@link KindroidStt} class docs). */
    private static File resolveWhisperCli() {
        // A configured path that is not an existing file is ignored, and the search continues.
        String configured = Globals.loadPrefString("whisperScriptPath", "").trim();
        if (!configured.isEmpty()) {
            File f = new File(configured);
            if (f.isFile()) return f;
        }
        // A selected tools/whisper/<variant> build wins over a plain tools/<cli>.
        File variant = variantCli(configuredVariant());
        if (variant != null) return variant;
        // Working directory first, then the code location and its parents.
        for (File root : searchRoots()) {
            if (root == null) continue;
            File f = cliIn(new File(root, "tools"));
            if (f != null) return f;
        }
        // Last resort: a package-manager install on Unix.
        if (!isWindows()) {
            // These Unix paths are checked only after every tools/ location has failed.
            for (String path : new String[]{
                    "/opt/homebrew/bin/whisper-cli",
                    "/usr/local/bin/whisper-cli",
                    "/opt/homebrew/opt/whisper.cpp/bin/whisper-cli",
                    "/usr/local/opt/whisper.cpp/bin/whisper-cli"}) {
                File f = new File(path);
                if (f.isFile()) return f;
            }
        }
        return null;
    }

    /** Selected whisper.cpp variant directory name under {@code tools/whisper/}, or empty. */
    public static String configuredVariant() {
        return Globals.loadPrefString("whisperVariant", "").trim();
    }

    /** Select a whisper.cpp variant by directory name; the next run/bench uses its CLI. */
    public static void selectVariant(String variant) {
        // A null variant is saved as empty, which clears the selection.
        Globals.savePrefString("whisperVariant", variant == null ? "" : variant.trim());
    }

    /** The whisper-cli binary for one variant directory name, or null when missing. */
    private static File variantCli(String variant) {
        if (variant == null || variant.trim().isEmpty()) return null;
        for (File root : searchRoots()) {
            if (root == null) continue;
            File dir = new File(new File(new File(root, "tools"), WHISPER_DIR), variant.trim());
            File f = cliIn(dir);
            if (f != null) return f;
        }
        return null;
    }

    /** Variant directory names that contain an installed CLI, sorted. */
    public static List<String> availableVariants() {
        // TreeSet sorts the names and keeps a variant found under several roots only once.
        Set<String> found = new TreeSet<>();
        for (File root : searchRoots()) {
            if (root == null) continue;
            File dir = new File(new File(root, "tools"), WHISPER_DIR);
            File[] children = dir.listFiles();
            if (children == null) continue;
            for (File child : children) {
                if (child.isDirectory() && cliIn(child) != null) found.add(child.getName());
            }
        }
        return new ArrayList<>(found);
    }

    // --- model resolution ----------------------------------------------------

    /** Resolve a model to a local file, or null. */
    private static File resolveModel(String modelName) {
        String ggml = ggmlFileName(modelName);
        String dir = Globals.loadPrefString("whisperModelDir", "").trim();
        if (!dir.isEmpty()) {
            File f = new File(dir, ggml);
            if (f.isFile()) return f;
            f = new File(dir);
            // whisperModelDir may name a .bin file directly. That file is then used whatever model
            // name is configured.
            if (f.isFile() && f.getName().endsWith(".bin")) return f;
        }
        for (File root : searchRoots()) {
            if (root == null) continue;
            File f = new File(new File(new File(root, "tools"), "models"), ggml);
            if (f.isFile()) return f;
            f = new File(new File(root, "tools"), ggml);
            if (f.isFile()) return f;
        }
        // The home-directory copy is the last place checked.
        File home = new File(System.getProperty("user.home"),
                ".chattergames" + File.separator + "models" + File.separator + ggml);
        if (home.isFile()) return home;
        return null;
    }

    /**
     * Where {@code tools/} is searched for: the working directory first, then this
     * class's own code location and up to three of its parents, so a jar launched
     * from any folder still finds the CLI/model beside it.
     */
    static File[] searchRoots() {
        File[] roots = new File[5];
        roots[0] = new File(System.getProperty("user.dir", "."));
        File here = codeSourceDir();
        // Slots 1 to 4 hold the code location and up to three of its parents. Slots stay null when
        // the tree runs out, so every caller skips null roots. Example: a jar at /a/b/c/app.jar
        // gives [cwd, /a/b/c, /a/b, /a, /].
        for (int i = 1; i < roots.length && here != null; i++, here = here.getParentFile()) {
            roots[i] = here;
        }
        return roots;
    }

    /** The jar's directory, or the directory of the loaded class files for IDE runs. */
    private static File codeSourceDir() {
        try {
            URI uri = KindroidStt.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            File f = new File(uri);
            // A jar resolves to its containing directory. A class-file directory is used as it is.
            return f.isDirectory() ? f : f.getParentFile();
        } catch (Exception e) {
            return null;
        }
    }
}
