package com.cyvonor.ChatterGames;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KindroidStt {

    private static final String CLI_NAME = "whisper-cli.exe";
    private static final String WHISPER_DIR = "whisper";
    private static final String DEFAULT_MODEL = "small.en";
    public static final String[] WHISPER_MODELS =
            {"base.en", "small.en", "medium.en", "large-v3"};
    private static final Set<String> HALLUCINATIONS = new HashSet<>(Arrays.asList(
            "you", "thank you.", "thank you", "thanks for watching!", "thanks for watching.", "thanks for watching",
            "thank you for watching!", "thank you for watching.", "please subscribe!",
            "subtitles by the amara.org community", "transcription by castingwords", "bye.", "bye", ".", "..."));
    // Passed to whisper-cli as --prompt so it expects chat and board-game vocabulary.
    private static final String INITIAL_PROMPT =
            "Kindroid chat. Board games: chess, checkers, draughts, four in a row, "
            + "Othello, reversi. Moves: pawn, knight, bishop, rook, queen, king, "
            + "castle, check, checkmate, king me, your turn, good move.";
    private static final Pattern TEXT_FIELD = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    // Last transcription regime, for the UI to surface as a warning when SAPI fallback is engaged.
    private static volatile String lastEngine = "";
    private static volatile String lastWhisperProblem = "";
    // Device facts scraped from whisper-cli stderr on the last call:
    // lastBackend is the backend named by the first device line that mentions one
    // (CPU when none does), lastDevice the device name taken from a "= NAME (" line.
    private static volatile String lastBackend = "";
    private static volatile String lastDevice = "";
    private static volatile long lastEncodeMs = -1; // whisper.cpp's own encode-time line
    private static volatile String lastBackends = "";   // comma-joined, as whisper.cpp init lists them
    private static volatile boolean lastGpuFound = false;

    private KindroidStt() {}

    /** Transcribes with whisper-cli, falling back to Windows SAPI only when whisper-cli
     *  could not run. Empty string when nothing was heard or the file is missing. */
    public static String transcribe(File wav) {
        if (wav == null || !wav.isFile()) return "";
        lastEngine = "";
        lastWhisperProblem = "";
        String text = whisper(wav);
        if (text != null && !text.trim().isEmpty()) {
            lastEngine = "whisper";
            return text.trim();
        }
        // whisper-cli is unavailable (not downloaded, no model, or it crashed) — fall
        // back to Windows' built-in dictation so a missing download doesn't leave the
        // user with nothing. Empty string if even that fails.
        if (!lastWhisperProblem.isEmpty()) {
            System.err.println("[Kindroid STT] whisper-cli unavailable (" + lastWhisperProblem
                    + ") — falling back to Windows SAPI, which is markedly less accurate");
            String windows = KindroidWindowsSpeech.transcribe(wav);
            if (windows != null && !windows.trim().isEmpty()) {
                lastEngine = "sapi";
                return windows.trim();
            }
        }
        return "";
    }

    /** Where the last transcription came from: "whisper", or "sapi" when whisper-cli was
     *  unavailable and the Windows recogniser answered instead. Empty when nothing was heard. */
    public static String lastEngine()        { return lastEngine; }

    /** Why whisper-cli didn't answer, for surfacing alongside a fallback. */
    public static String lastWhisperProblem() { return lastWhisperProblem; }

    /** The default whisper model id (small.en). */
    public static String defaultModel()      { return DEFAULT_MODEL; }

    /** Backend whisper-cli's last run reported (CUDA/Vulkan/Metal/OpenCL, or CPU). */
    public static String lastBackend()       { return lastBackend; }

    /** Device name from whisper-cli's last run, or empty. */
    public static String lastDevice()        { return lastDevice; }

    /** Encode time in ms from whisper-cli's own timing report on its last run, or -1. */
    public static long lastEncodeMs()        { return lastEncodeMs; }

    /** Backend names whisper.cpp's init banner lists for its last run (comma-joined,
     *  exactly as the log names them). Empty means the banner wasn't seen. */
    public static String lastBackends()      { return lastBackends; }

    /** False when the last run's output said "no GPU found", true otherwise. */
    public static boolean lastGpuFound()     { return lastGpuFound; }

    /** The GGML model id to use (configured or default), e.g. "small.en". */
    public static String configuredModel() {
        String m = Globals.loadPrefString("whisperModel", DEFAULT_MODEL).trim();
        return m.isEmpty() ? DEFAULT_MODEL : m;
    }

    /** True if the ggml model for the configured tier is present on disk. */
    public static boolean modelAvailable()    { return resolveModel(configuredModel()) != null; }

    /** True if whisper-cli.exe is present on disk. */
    public static boolean whisperAvailable() { return resolveWhisperCli() != null; }

    /** Absolute path of the resolved whisper-cli.exe, or "" when absent. */
    public static String whisperCliPath() {
        File f = resolveWhisperCli();
        return f == null ? "" : f.getAbsolutePath();
    }

    /** Size in bytes of the resolved whisper-cli.exe, or -1 when absent. */
    public static long whisperCliSizeBytes() {
        File f = resolveWhisperCli();
        return f == null ? -1 : f.length();
    }

    /** Absolute path of the configured tier's ggml model, or "" when absent. */
    public static String modelPath() {
        File f = resolveModel(configuredModel());
        return f == null ? "" : f.getAbsolutePath();
    }

    /** Size in bytes of the configured tier's ggml model, or -1 when absent. */
    public static long modelSizeBytes() {
        File f = resolveModel(configuredModel());
        return f == null ? -1 : f.length();
    }

    /** Time a whisper-cli run on a known WAV. Returns elapsed milliseconds, or -1 when
     *  whisper-cli can't run. Updates the device facts (lastBackend etc.) but not lastEngine. */
    public static long benchmark(File wav) {
        return benchmark(wav, false);
    }

    /** Benchmark with an explicit device choice. forceCpu adds -ng (--no-gpu), which
     *  makes a GPU-enabled binary run on the CPU. */
    public static long benchmark(File wav, boolean forceCpu) {
        return benchmark(wav, forceCpu, "");
    }

    /** Benchmark an explicit variant (forceCpu adds -ng). */
    public static long benchmark(File wav, boolean forceCpu, String variant) {
        if (wav == null || !wav.isFile()) return -1;
        // A variant benchmark only means something with its own binary.
        File cli = null;
        if (variant != null && !variant.trim().isEmpty()) {
            cli = variantCli(variant);
            if (cli == null) {
                lastWhisperProblem = variant.trim() + " has no whisper-cli.exe";
                return -1;
            }
        }
        lastWhisperProblem = "";
        long started = System.nanoTime();
        whisper(wav, forceCpu, cli);
        if (!lastWhisperProblem.isEmpty()) return -1;
        return (System.nanoTime() - started) / 1_000_000L;
    }

    /** The position of a tier id in the WHISPER_MODELS cycle; falls back to the default
     *  (small.en) when unknown. Used by UI pickers/cyclers. */
    public static int indexOfWhisperModel(String model) {
        for (int i = 0; i < WHISPER_MODELS.length; i++) if (WHISPER_MODELS[i].equals(model)) return i;
        for (int i = 0; i < WHISPER_MODELS.length; i++) if (WHISPER_MODELS[i].equals(DEFAULT_MODEL)) return i;
        return 0;
    }

    // --- whisper-cli backend ----------------------------------------------------------------------

    private static String whisper(File wav) { return whisper(wav, false); }

    private static String whisper(File wav, boolean forceCpu) { return whisper(wav, forceCpu, null); }

    private static String whisper(File wav, boolean forceCpu, File cliOverride) {
        File cli = cliOverride != null ? cliOverride : resolveWhisperCli();
        if (cli == null) {
            lastWhisperProblem = "whisper-cli" + (".exe") + " not found — place it in tools/";
            return "";
        }
        String modelId = configuredModel();
        File model = resolveModel(modelId);
        if (model == null) {
            lastWhisperProblem = ggmlFileName(modelId) + " not found — download from huggingface.co/ggerganov/whisper.cpp "
                    + "and place in tools/models/";
            System.err.println("[Kindroid STT] " + lastWhisperProblem);
            return "";
        }

        File tempBase = null;
        try {
            tempBase = File.createTempFile("kindroid-stt-", "");
            File json = new File(tempBase.getAbsolutePath() + ".json");
            List<String> cmd = new ArrayList<>(Arrays.asList(
                    cli.getAbsolutePath(),
                    "-m", model.getAbsolutePath(),
                    "-f", wav.getAbsolutePath(),
                    "-l", "en", "-nt",
                    "-oj", "-of", tempBase.getAbsolutePath(),
                    "--prompt", INITIAL_PROMPT,
                    // 5-way beam search instead of greedy decoding.
                    "-bs", "5"));
            if (forceCpu) cmd.add("-ng"); // --no-gpu
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(false);
            Process p = pb.start();
            // Drain stderr concurrently so a full pipe buffer can't block the child process.
            final StringBuilder stderrBuf = new StringBuilder();
            Thread stderrThread = new Thread(() -> {
                try {
                    byte[] b = p.getErrorStream().readAllBytes();
                    stderrBuf.append(new String(b, StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
            }, "kindroid-stt-stderr");
            stderrThread.setDaemon(true);
            stderrThread.start();
            p.getInputStream().readAllBytes(); // drain stdout
            if (!p.waitFor(180, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                lastWhisperProblem = "timed out after 180s";
                return "";
            }
            try { stderrThread.join(2000); } catch (InterruptedException ignored) {}
            // Log + capture the device info before the exit value check — what backend
            // whisper-cli actually ran on is useful diagnostic data on both the
            // success and failure paths.
            logDeviceInfo(stderrBuf.toString());
            if (p.exitValue() != 0) {
                lastWhisperProblem = "exit " + p.exitValue();
                System.err.println("[Kindroid STT] whisper-cli exit " + p.exitValue()
                        + ": " + stderrBuf.toString().trim());
                return "";
            }
            if (!json.isFile()) {
                lastWhisperProblem = "whisper-cli produced no JSON output";
                System.err.println("[Kindroid STT] " + lastWhisperProblem);
                return "";
            }
            String body = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
            try { json.delete(); } catch (Exception ignored) {}
            String text = parseWhisperJson(body);
            return text;
        } catch (Exception e) {
            lastWhisperProblem = e.getMessage() == null ? e.toString() : e.getMessage();
            System.err.println("[Kindroid STT] whisper-cli: " + lastWhisperProblem);
            return "";
        } finally {
            if (tempBase != null) {
                try { tempBase.delete(); } catch (Exception ignored) {}
            }
        }
    }

    /** Log whisper-cli's stderr device lines (lines containing "GPU","device","ggml","vulkan",etc)
     *  and extract lastBackend / lastDevice for the diagnostic badge. */
    private static void logDeviceInfo(String stderr) {
        boolean foundAny = false;
        String backend = "";
        String device = "";
        for (String line : stderr.split("\\R")) {
            String trim = line.trim();
            String lower = trim.toLowerCase();
            if (lower.contains("vulkan") || lower.contains("cuda") || lower.contains("metal")
                    || lower.contains("opencl") || lower.contains("gpu")
                    || lower.contains("device") || lower.contains("ggml_")) {
                System.out.println("[Kindroid STT] " + trim);
                foundAny = true;
                if (backend.isEmpty()) {
                    if (lower.contains("cuda")) backend = "CUDA";
                    else if (lower.contains("vulkan")) backend = "Vulkan";
                    else if (lower.contains("metal")) backend = "Metal";
                    else if (lower.contains("opencl")) backend = "OpenCL";
                }
                if (device.isEmpty()) {
                    Matcher dm = DEVICE_NAME.matcher(trim);
                    if (dm.find()) {
                        String name = dm.group(1).trim();
                        if (name.length() > 3 && name.matches(".*[A-Za-z].*")) {
                            device = name;
                        }
                    }
                }
            }
        }
        if (!foundAny) {
            System.out.println("[Kindroid STT] running on CPU (no GPU device lines in whisper-cli output)");
        }
        lastBackend = backend.isEmpty() ? "CPU" : backend;
        lastDevice = device;
        lastEncodeMs = encodeMs(stderr);
        lastBackends = backends(stderr);
        // Only an explicit "no GPU found" in the output counts as no GPU.
        lastGpuFound = !stderr.contains("no GPU found");
    }

    private static final Pattern DEVICE_NAME = Pattern.compile("=\\s*([^|(]+?)\\s*(?:\\(|\\||$)");
    private static final Pattern ENCODE_TIME = Pattern.compile("encode time\\s*=\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ms");
    private static final Pattern BACKEND_DEVICE = Pattern.compile("device\\s+\\d+:\\s*([A-Za-z0-9_.+-]+)\\s*\\(type:");

    /** The backends the banner reports, exactly as whisper.cpp names them.
     *  Empty when the banner wasn't in the stderr. */
    private static String backends(String stderr) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = BACKEND_DEVICE.matcher(stderr);
        while (m.find()) out.add(m.group(1));
        return String.join(", ", out);
    }

    /** whisper.cpp's own encode-pass time from its timing report, or -1. */
    private static long encodeMs(String stderr) {
        Matcher m = ENCODE_TIME.matcher(stderr);
        if (!m.find()) return -1;
        try { return Math.round(Double.parseDouble(m.group(1))); }
        catch (NumberFormatException e) { return -1; }
    }

    private static String parseWhisperJson(String json) {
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
        if (isHallucination(text)) {
            System.err.println("[Kindroid STT] discarding stock filler: " + text);
            return "";
        }
        return text;
    }

    private static boolean isHallucination(String text) {
        String key = text.strip().toLowerCase().replaceAll("^[\"“”]+|[\"“”]+$", "");
        return HALLUCINATIONS.contains(key);
    }

    private static String unescapeJson(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\")
                .replace("\\n", "\n").replace("\\r", " ").replace("\\t", " ");
    }

    private static String ggmlFileName(String modelId) {
        return "ggml-" + modelId + ".bin";
    }

    // --- resolution ------------------------------------------------------------------------------

    /** whisper-cli.exe lookup: the configured .exe path, then the selected variant,
     *  then tools/ under each search root. */
    private static File resolveWhisperCli() {
        String configured = Globals.loadPrefString("whisperScriptPath", "").trim();
        if (!configured.isEmpty() && configured.toLowerCase().endsWith(".exe")) {
            File f = new File(configured);
            if (f.isFile()) return f;
        }
        // The selected variant takes precedence over the stock tools/ binary.
        File chosen = variantCli(configuredVariant());
        if (chosen != null) return chosen;
        for (File root : searchRoots()) {
            if (root == null) continue;
            File toolsDir = new File(root, "tools");
            File bin = new File(toolsDir, CLI_NAME);
            if (bin.isFile()) return bin;
        }
        return null;
    }

    /** The variant being benchmarked or used now ("" = the stock tools/ binary). */
    public static String configuredVariant() {
        return Globals.loadPrefString("whisperVariant", "").trim();
    }

    public static void selectVariant(String variant) {
        Globals.savePrefString("whisperVariant", variant == null ? "" : variant.trim());
    }

    /** The named variant's binary, or null for a blank/unknown name. */
    private static File variantCli(String variant) {
        if (variant == null || variant.trim().isEmpty()) return null;
        for (File root : searchRoots()) {
            if (root == null) continue;
            File dir = new File(new File(new File(root, "tools"), WHISPER_DIR), variant.trim());
            File bin = new File(dir, CLI_NAME);
            if (bin.isFile()) return bin;
        }
        return null;
    }

    /** Folder names found under tools/whisper/ — what the selector offers. */
    public static List<String> availableVariants() {
        Set<String> names = new TreeSet<>();
        for (File root : searchRoots()) {
            if (root == null) continue;
            File dir = new File(new File(root, "tools"), WHISPER_DIR);
            File[] kids = dir.listFiles();
            if (kids == null) continue;
            for (File kid : kids) {
                if (kid.isDirectory() && new File(kid, CLI_NAME).isFile()) {
                    names.add(kid.getName());
                }
            }
        }
        return new ArrayList<>(names);
    }

    private static File resolveModel(String modelId) {
        String file = ggmlFileName(modelId);
        String configured = Globals.loadPrefString("whisperModelDir", "").trim();
        if (!configured.isEmpty()) {
            File f = new File(configured, file);
            if (f.isFile()) return f;
            // Also allow the setting to point at the bin directly.
            f = new File(configured);
            if (f.isFile() && f.getName().endsWith(".bin")) return f;
        }
        for (File root : searchRoots()) {
            if (root == null) continue;
            File toolsDir = new File(root, "tools");
            File f = new File(new File(toolsDir, "models"), file);
            if (f.isFile()) return f;
            f = new File(toolsDir, file);
            if (f.isFile()) return f;
        }
        // Per-user cache as a last resort.
        File userCache = new File(System.getProperty("user.home"),
                ".chattergames" + File.separator + "models" + File.separator + file);
        return userCache.isFile() ? userCache : null;
    }

    private static File[] searchRoots() {
        List<File> out = new ArrayList<>();
        out.add(new File(System.getProperty("user.dir", ".")));
        File here = codeSourceDir();
        for (int i = 0; i < 4 && here != null; i++) {
            out.add(here);
            here = here.getParentFile();
        }
        return out.toArray(new File[0]);
    }

    private static File codeSourceDir() {
        try {
            URI uri = KindroidStt.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            File f = new File(uri);
            return f.isDirectory() ? f : f.getParentFile();
        } catch (Exception e) {
            return null;
        }
    }
}
