package com.cyvonor.ChatterGames;

import com.cyvonor.Auth.FirebaseSession;
import com.cyvonor.ClientStates.MenuState;
import com.cyvonor.Messages.ServerLlmReply;
import com.jme3.system.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Builds the device diagnostics readout.
 *
 * <p>Everything here reads the device and returns lines; the caller decides where they are shown.
 * Answers that need a network check or a subprocess are cached, and {@link #refreshAsync} and
 * {@link #runHardwareTest} fill them in on worker threads.
 */
public final class DeviceInfo
{
    private static final String UNKNOWN = "unknown";

    // GL11 / AL10 constants, kept here because LWJGL is only reached by reflection.
    private static final int GL_VENDOR = 0x1F00;
    private static final int GL_RENDERER = 0x1F01;
    private static final int GL_VERSION = 0x1F02;
    private static final int GL_SHADING_LANGUAGE_VERSION = 0x8B8C;
    private static final int AL_VENDOR = 0xB001;
    private static final int AL_VERSION = 0xB002;
    private static final int AL_RENDERER = 0xB003;

    /** A trailing version number within an OpenGL version string. */
    private static final Pattern DRIVER_VERSION = Pattern.compile("(\\d+(?:\\.\\d+)+)\\s*$");

    private static final String FIREBASE_HOST = "identitytoolkit.googleapis.com";
    private static final String KINDROID_HOST = "api.kindroid.ai";
    private static final int PROBE_PORT = 443;
    private static final int PROBE_TIMEOUT_MS = 4_000;
    /** The benchmark clip is digital silence of this length. */
    private static final int BENCH_SECONDS = 1;

    /** The display adapter device class key. */
    private static final String DISPLAY_CLASS_KEY =
        "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4d36e968-e325-11ce-bfc1-08002be10318}";

    private static final class Probe
    {
        final boolean reachable;
        final long millis;

        Probe(boolean reachable, long millis)
        {
            this.reachable = reachable;
            this.millis = millis;
        }
    }

    // Written from worker threads and read when the report is assembled - hence volatile.
    private static volatile String localLlmStatus = "Not tested — press Test";
    private static volatile String cpuName = "";
    private static volatile String hostName = "";
    private static volatile Probe firebase = null;
    private static volatile Probe kindroid = null;
    private static volatile String elevenLabsStatus = null;

    // Month-to-date Eleven Labs account rows; null until filled in, in which case MTD_PENDING shows.
    private static volatile String[][] elevenLabsMonthToDate = null;

    // Placeholder shown while the account rows are not available.
    private static final String[][] MTD_PENDING = {{ "Balance", "checking..." }};

    /**
     * Returns where the Eleven Labs account stands for the current billing period, as rows for the
     * diagnostics report, read from the subscription reply of the meta proxy.
     *
     * @return rows for the report; never null. A single "unavailable" row when the reply cannot be used.
     */
    private static String[][] fetchElevenLabsMonthToDate()
    {
        String resp = MenuState.postElevenLabsMetaProxy("subscription");
        if (resp == null || resp.isEmpty())
        {
            return new String[][]{{ "Balance", "unavailable (meta proxy did not answer; see console)" }};
        }
        try
        {
            JSONObject root = new JSONObject(resp);
            // A missing field just reads as its default.
            JSONObject s = root.optJSONObject("subscription");
            if (s == null)
            {
                return new String[][]{{ "Balance", "unavailable (" + root.optString("error", "no subscription in reply") + ")" }};
            }
            long used = s.optLong("character_count", 0);
            long limit = s.optLong("character_limit", 0);
            long resetSec = s.optLong("next_character_count_reset_unix", 0);
            String tier = s.optString("tier", "");
            java.util.List<String[]> rows = new java.util.ArrayList<>();
            // The first letter of the tier is upper-cased and underscores in the billing period
            // become spaces. For example, tier "creator" with period "monthly_period" gives
            // "Creator, monthly period". A missing tier gives "?".
            rows.add(new String[]{ "Plan", tier.isEmpty() ? "?" : (tier.substring(0, 1).toUpperCase() + tier.substring(1) + (s.optString("billing_period", "").isEmpty() ? "" : (", " + s.optString("billing_period", "").replace('_', ' ')))) });
            // The percentage is skipped when the limit is 0, which also avoids dividing by zero.
            // For example, 2500 of 10000 gives " (25%)".
            String pct = (limit > 0) ? String.format(java.util.Locale.ROOT, " (%.0f%%)", 100.0 * used / limit) : "";
            rows.add(new String[]{ "Credits used", String.format(java.util.Locale.ROOT, "%,d of %,d%s", used, limit, pct) });
            // Usage over the limit shows 0 remaining rather than a negative number.
            rows.add(new String[]{ "Remaining", String.format(java.util.Locale.ROOT, "%,d", Math.max(0, limit - used)) });
            // A reset time of 0 means the field was missing, so no Resets row is added.
            if (resetSec > 0)
            {
                java.time.ZonedDateTime when = java.time.Instant.ofEpochSecond(resetSec)
                        .atZone(java.time.ZoneId.systemDefault());
                // toDays truncates, so 36 hours to go reads as 1 day. A reset time already passed
                // gives 0 or a negative count.
                long days = java.time.Duration.between(java.time.Instant.now(), java.time.Instant.ofEpochSecond(resetSec)).toDays();
                rows.add(new String[]{ "Resets", when.format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")) + " (in " + days + " day" + (days == 1 ? "" : "s") + ")" });
            }
            // Spending estimate = used credits / 1000 * the configured cost per 1000 credits.
            String cp1k = Globals.loadLocalPropertyPublic("elevenlabs.cost.per.1000credits").trim();
            if (!cp1k.isEmpty())
            {
                try {
                    double p1k = Double.parseDouble(cp1k);
                    // Example: 25000 credits used at 0.30 per 1000 gives "~7.50 at 0.30 per 1000
                    // credits".
                    double dollars = (used / 1000.0) * p1k;
                    rows.add(new String[]{ "Spent so far", String.format(java.util.Locale.ROOT, "~%.2f at %.2f per 1000 credits", dollars, p1k) });
                } catch (NumberFormatException e) { /* a bad value just does not produce the rate row */ }
            }
            rows.add(new String[]{ "Source", "Eleven Labs /v1/user/subscription via the meta proxy -- the whole account, every user" });
            return rows.toArray(new String[0][]);
        }
        catch (Exception e)
        {
            return new String[][]{{ "Balance", "unavailable (" + e.getMessage() + ")" }};
        }
    }

    private static final AtomicBoolean probing = new AtomicBoolean(false);

    /** The assembled hardware section, null until a test has run. Volatile: built off-thread. */
    private static volatile List<String> hardware = null;

    /**
     * Whether a hardware test is in flight. Prevents two at once - two whisper-cli runs sharing
     * one machine would skew both of their figures.
     */
    private static final AtomicBoolean testing = new AtomicBoolean(false);

    private static volatile boolean hasVulkan = false;
    private static volatile boolean hasCuda = false;
    /** True if an NPU device is present. */
    private static volatile boolean hasNpu = false;
    /** True if the Ryzen AI runtime is installed - the NPU is unreachable without it. */
    private static volatile boolean hasNpuRuntime = false;
    /** Millis whisper-cli spent encoding, -1 if no accelerated run has happened yet. */
    private static volatile long accelEncodeMs = -1L;
    /** Same, under -ng - the run the accelerated one is measured against. */
    private static volatile long cpuEncodeMs = -1L;
    /** Which engine synthesised the benchmark line. */
    private static volatile String ttsProvider = "";
    /** Duration of that run, ms; -1 until a test has run. */
    private static volatile long ttsMs = -1L;
    /** {@code off}/{@code evaluation mode}/{@code enforced}, or empty until computed. */
    private static volatile String smartAppControl = "";
    /** whisper-cli's Authenticode status, or empty if it is not installed / not checked. */
    private static volatile String cliSignature = "";

    private DeviceInfo()
    {
    }

    /**
     * Kicks off a background check of the network paths, the CPU name, the host name and
     * Smart App Control.
     *
     * <p>Values already cached are not read again. Concurrent calls are refused (the
     * {@code probing} flag).
     *
     * @param onDone run on the worker thread when the refresh completes
     */
    public static void refreshAsync(Runnable onDone)
    {
        if (!probing.compareAndSet(false, true))
        {
            // Already probing - don't start a second overlapping refresh.
            return;
        }

        Thread worker = new Thread(() ->
        {
            try
            {
                // A read that returns an empty string is tried again on the next refresh. A
                // non-empty result is kept for the life of the process.
                if (cpuName.isEmpty())
                {
                    cpuName = readCpuName();
                }
                if (hostName.isEmpty())
                {
                    hostName = readHostName();
                }
                // readSmartAppControl never returns empty, so this is read at most once per
                // process.
                if (smartAppControl.isEmpty())
                {
                    smartAppControl = readSmartAppControl();
                }
                // Doing the DNS lookups inside addNetwork() would freeze the UI for up to
                // 4s each when the network is down.
                firebase = probe(Globals.loadLocalPropertyPublic("firebase.auth.url").isEmpty() ? "https://" + FIREBASE_HOST
                        : Globals.loadLocalPropertyPublic("firebase.auth.url"));
                kindroid = probe(Globals.kindroidBaseUrl());
                // This can block on the meta proxy, which is why it runs here on the worker rather
                // than when the report is assembled.
                elevenLabsMonthToDate = fetchElevenLabsMonthToDate();
                // Re-checked on every run, so a sign-in made since the last run is picked up.
                elevenLabsStatus = checkElevenLabs();
            }
            finally
            {
                // The flag is cleared before onDone runs, so the callback can start a new refresh.
                // A refused call never runs its onDone.
                probing.set(false);
                if (onDone != null)
                {
                    onDone.run();
                }
            }
        }, "device-info-probe");
        // As a daemon thread it cannot keep the process alive after the game exits mid-probe.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Asks the game server for one local LLM reply and records the outcome and the round trip
     * time for the next report.
     *
     * @param main source of the existing Firebase session; may be null
     */
    private static void testLocalLlm(Main main)
    {
        localLlmStatus = "Checking...";
        long started = System.nanoTime();
        try
        {
            // The same authenticated server path the game itself uses.
            FirebaseSession session = main == null ? null : main.getFirebaseSession();
            if (session == null)
            {
                throw new IllegalStateException("Sign in to the game server first");
            }
            // The last argument is the wait, in seconds.
            ServerLlmReply reply = CommsClient.requestLocalLlm(
                    session.getLocalId(), "local:diagnostic",
                    "Connectivity test", "", 10);
            // An empty reply text falls back to the server's status and reason, so the line is
            // never blank.
            localLlmStatus = reply.text.isEmpty()
                    ? reply.status + " (" + reply.reason + ")" : reply.text;
            // The round trip includes the server-side wait, whose limit is the 10 passed above.
            localLlmStatus += "\nRound trip: "
                    + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(
                    System.nanoTime() - started) + " ms";
        }
        catch (Exception failure)
        {
            // Only an IllegalStateException's own message is shown, such as the sign-in one above.
            // Any other failure gets the generic text.
            localLlmStatus = "Unavailable — "
                    + (failure instanceof IllegalStateException
                    ? failure.getMessage() : "connection test failed or timed out");
        }
    }

    /**
     * Starts a background hardware test.
     *
     * <p>Drives a real whisper-cli benchmark, which launches a process and can take a few
     * seconds - too long to run on the paint loop. Results are cached for the report and
     * {@code onDone} is run when the test has finished.
     *
     * @param onDone run when the test has finished
     */
    public static void runHardwareTest(Main app, Runnable onDone)
    {
        if (!testing.compareAndSet(false, true))
        {
            return;
        }

        Thread worker = new Thread(() ->
        {
            List<String> found = new ArrayList<>();
            // The local LLM connection test runs first; it can wait several seconds for the server.
            testLocalLlm(app);
            try
            {
                if (Globals.androidFilesDir != null)
                {
                    // Android has no whisper-cli, no adapters, no accelerator: it uses the device's
                    // own speech recogniser, so that is the engine to report on.
                    addMobileSpeech(found);
                    line(found, "Dictation test", "use the in-game mic — device speech recognition");
                    addTts(found);
                    return;
                }
                // Every detection step runs before the benchmark, and each sets a flag that the
                // advice reads after the test.
                addAdapters(found);
                hasVulkan = addVulkan(found);
                hasCuda = addCuda(found);
                hasNpu = addNpu(found);
                cliSignature = readSignature(KindroidStt.whisperCliPath());
                if (!cliSignature.isEmpty())
                {
                    line(found, "whisper-cli signing", cliSignature);
                }
                addSttOptions(found);

                addBenchmark(found);

                addTts(found);
            }
            catch (Throwable t)
            {
                // Nothing else sees this thread, so without this the failure vanishes and the
                // section silently stays on "running...".
                line(found, "Failed", String.valueOf(t.getMessage()));
            }
            finally
            {
                // This runs even after the Android early return inside the try, so that path
                // publishes its lines too. The list reference is published only once it is
                // complete and is never added to afterwards. Readers therefore see either the
                // previous result or the whole new one.
                hardware = found;
                // The flag is cleared before onDone runs, so the callback may start another test
                // straight away.
                testing.set(false);
                if (onDone != null)
                {
                    onDone.run();
                }
            }
        }, "device-hardware-test");
        // As a daemon thread it cannot keep the process alive after the game exits mid-test.
        worker.setDaemon(true);
        // Don't let the test compete with the game's own threads.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Collects the diagnostics as lines ready to show on screen, or to copy to the clipboard.
     *
     * @param main source of the sign-in session, or null
     * @return the report, grouped with blank-line section separators
     */
    public static List<String> collect(Main main)
    {
        List<String> out = new ArrayList<>();

        section(out, "GAME");
        line(out, "Version", "Chatter Games " + AppUpdater.CURRENT_VERSION + " - Special Kindroid Edition" + " - SamRivers (c)2026");
        line(out, "Build", AppUpdater.CURRENT_VERSION + " (Kindroid)");
        line(out, "Protocol", String.valueOf(Globals.PROTOCOL_VERSION));

        section(out, "DEVICE");
        line(out, "Operating system", System.getProperty("os.name", UNKNOWN) + " "
            + System.getProperty("os.version", "") + " (" + System.getProperty("os.arch", UNKNOWN) + ")");
        line(out, "Processor", cpuName());
        line(out, "Cores", String.valueOf(Runtime.getRuntime().availableProcessors()));
        line(out, "System memory", systemMemory());
        line(out, "Game memory", memory());
        line(out, "Smart App Control", smartAppControl.isEmpty() ? "checking..." : smartAppControl);
        line(out, "Java", System.getProperty("java.version", UNKNOWN) + " ("
            + System.getProperty("java.vendor", UNKNOWN) + ")");

        // The local LLM is reached through the game server.
        section(out, "LOCAL LLM");
        line(out, "Connection", "Through the authenticated game server");
        line(out, "Server test", localLlmStatus);

        section(out, "NETWORK");
        addNetwork(out);

        section(out, "GRAPHICS");
        addGraphics(out, main);

        section(out, "AUDIO");
        addAudio(out, main);

        section(out, "SIGNED IN");
        addSignIn(out, main);

        section(out, "KINDROID");
        addKindroid(out, main);

        // This session's usage ledger and the credit weight of the active voice model.
        section(out, "USAGE (this session)");
        line(out, "Voice model", KindroidTts.activeModel() + "  (" + UsageLedger.creditsPerChar(KindroidTts.activeModel()) + " credits per char)");
        for (String[] kv : UsageLedger.reportLines()) line(out, kv[0], kv[1]);

        // The Eleven Labs account rows, or the placeholder while there are none.
        section(out, "ELEVEN LABS ACCOUNT (month to date)");
        // elevenLabsMonthToDate is only ever assigned a non-null array, so it never goes back to
        // null. Reading it twice in this expression is therefore consistent.
        for (String[] kv : (elevenLabsMonthToDate == null ? MTD_PENDING : elevenLabsMonthToDate)) line(out, kv[0], kv[1]);

        section(out, "SPEECH RECOGNITION");
        if (Globals.androidFilesDir != null)
        {
            addMobileSpeech(out);
        }
        else
        {
            addWhisper(out);
        }

        section(out, "MICROPHONE");
        addMicrophone(out);

        section(out, "HARDWARE TEST");
        addHardware(out);

        // Always last: everything above has to be assembled before advice can judge it.
        section(out, "ADVICE");
        addAdvice(out, main);

        return out;
    }

    /** @see #collect(Main) */
    public static String asText(Main main)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : collect(main))
        {
            sb.append(s).append('\n');
        }
        // The commentary and player memory diagnostics follow the report.
        return sb.toString() + Mc3Commentary.diagnostics() + LocalPlayerMemory.diagnostics();
    }

    /**
     * Lists things worth knowing that the figures above already contain - a speech
     * recogniser built without acceleration, an adapter no accelerated build can ever use, a
     * firewall in the way of the companion chat service.
     *
     * <p>When nothing has been found after a hardware test this says so, rather than leaving the
     * section empty.
     */
    private static void addAdvice(List<String> out, Main main)
    {
        List<String> tips = new ArrayList<>();

        if (Globals.androidFilesDir == null)
        {
            if (KindroidStt.whisperAvailable() == false)
            {
                // Without whisper-cli dictation can still go through the STT proxy, if it is ready.
                if (sttProxyReady())
                {
                    tips.add("Local whisper-cli is missing, so dictation uses OpenAI Whisper via n8n (slower than a local GPU build, but works cross-platform).");
                }
                else
                {
                    tips.add("whisper-cli is missing from tools/, and the OpenAI STT proxy is not ready (import n8n/ChatterGames-STT.json and sign in). Dictation will not work until one of those is available.");
                }
            }
            else if (KindroidStt.modelAvailable() == false)
            {
                tips.add("whisper-cli is installed but ggml-" + KindroidStt.configuredModel()
                    + ".bin is not. Download it from huggingface.co/ggerganov/whisper.cpp into tools/models/, or pick a model that is already there.");
            }

            // A CPU backend alone is not reported as a warning.
            String backend = KindroidStt.lastBackend();
            // An empty backend means Whisper has not run this session, so no tip is given. A CPU
            // result with no NVIDIA card falls through to the Vulkan check.
            if (hasCuda == true && backend.isEmpty() == false && "CUDA".equals(backend) == false)
            {
                tips.add("An NVIDIA card is present but Whisper ran on " + backend
                    + ". A CUDA build of whisper-cli would transcribe considerably faster.");
            }
            else if (hasVulkan == true && "CPU".equals(backend))
            {
                String built = KindroidStt.lastBackends();
                // When the build list is known and no GPU was found, the build itself lacks a GPU
                // backend. Otherwise a GPU backend was compiled in but found no usable driver.
                tips.add(built.isEmpty() == false && KindroidStt.lastGpuFound() == false
                    ? "This machine supports Vulkan, but whisper-cli was built with " + built
                        + " only - all of which run on the processor - so it will never touch the GPU however the drivers are set up."
                        + " The whisper.cpp project publishes no prebuilt Vulkan binary for Windows, so using the GPU here means compiling one with GGML_VULKAN=ON."
                    : "This machine supports Vulkan but Whisper ran on the processor, so its GPU backend could not find a driver it could use.");
            }

            // An unsigned whisper-cli under an enforced Smart App Control policy.
            if ("enforced".equals(smartAppControl) && cliSignature.toLowerCase(java.util.Locale.ROOT).contains("notsigned"))
            {
                tips.add("Smart App Control is enforced here and whisper-cli.exe is unsigned. Windows can stop it loading its own DLLs,"
                    + " which breaks local dictation. Signing the binaries fixes it. Switching Smart App Control off is not a fix to ask of anyone:"
                    + " Windows will not let it be switched back on without a reinstall.");
            }
        }
        if (Globals.androidFilesDir == null && "windows".equals(ttsProvider))
        {
            tips.add("Speech synthesis fell all the way back to Windows SAPI, which sounds far worse than either neural voice."
                + " Check the Eleven Labs key and whether piper.exe and its voice model can be found.");
        }
        else if ("elevenlabs".equals(ttsProvider) && ttsMs > 1500)
        {
            tips.add("Eleven Labs took " + ttsMs + " ms to answer, which is all network and queueing rather than anything this machine can fix."
                + " Piper runs locally and would reply sooner, at some cost in voice quality.");
        }

        // Only worth giving when the benchmark ran - the figures are -1 otherwise.
        if (Globals.androidFilesDir == null && accelEncodeMs > 0 && cpuEncodeMs > 0
            && accelEncodeMs > cpuEncodeMs * 0.8)
        {
            tips.add("The accelerator encoded barely quicker than the processor did (" + accelEncodeMs
                + " ms against " + cpuEncodeMs + " ms), which usually means it is falling back part-way through"
                + " rather than running the whole encoder. The CPU build would do just as well here.");
        }

        if (Globals.androidFilesDir == null && hasNpu == true && hasNpuRuntime == false)
        {
            tips.add("The processor has an NPU and its driver is loaded, but no Ryzen AI runtime is installed, so nothing can reach it."
                + " Note that mainline whisper.cpp has no NPU backend either: using it needs ONNX Runtime with the Ryzen AI execution provider.");
        }

        // Under 8 GB of physical memory, anything larger than a base model is advised against.
        if (Globals.androidFilesDir == null)
        {
            long ram = osMemory("getTotalMemorySize", "getTotalPhysicalMemorySize");
            String model = KindroidStt.configuredModel();
            // 8589934592 is 8 × 1024³ bytes. ram > 0 keeps the tip off when the memory size could
            // not be read, since -1 would otherwise count as "under 8 GB".
            if (ram > 0 && ram < 8589934592L && model.startsWith("base") == false)
            {
                tips.add("With under 8 GB of memory the " + model
                    + " model is a squeeze. base.en needs far less and is much quicker on a slow machine.");
            }
        }

        if (KindroidMic.isAvailable() == false)
        {
            tips.add("No microphone was found, so dictation and voice calls cannot run.");
        }

        if (Globals.isKindroidConfigured() == false)
        {
            tips.add("Kindroid is not configured. Add the companion name, AI ID and API key under Options, then Kindroid.");
        }
        if (elevenLabsStatus != null
            && (elevenLabsStatus.startsWith("not configured") || elevenLabsStatus.startsWith("not connected")))
        {
            tips.add("Eleven Labs is " + elevenLabsStatus
                + ". Sign in with Firebase (proxy path), or put elevenlabs.api.key in local.properties for local-only testing.");
        }

        // Only named once measured.
        if (firebase != null && firebase.reachable == false)
        {
            tips.add("Firebase could not be reached, so signing in will fail. A firewall, a proxy, or antivirus HTTPS inspection is the usual cause.");
        }
        if (kindroid != null && kindroid.reachable == false)
        {
            tips.add("api.kindroid.ai could not be reached, so the companion cannot reply. Check the same firewall and proxy settings.");
        }

        FirebaseSession session = main == null ? null : main.getFirebaseSession();

        if (session != null && session.isValid() == false)
        {
            tips.add("The sign-in session has expired. Signing out and back in will renew it.");
        }

        // "nothing to report" is only given after a hardware test. Before one, empty tips are
        // followed by the prompt to run it instead.
        if (tips.isEmpty() && hardware != null)
        {
            // Deliberately positive: after a hardware test the reader should not have to wonder
            // whether the section was cut off.
            line(out, "Status", "nothing to report");
            return;
        }

        for (String tip : tips)
        {
            out.add("   - " + tip);
        }
        // The prompt is added even when other tips were found, because the acceleration checks
        // above all read figures the hardware test sets.
        if (hardware == null)
        {
            // The acceleration advice needs the hardware test figures.
            out.add("   - Press Test for advice on the acceleration, which needs the hardware test to have run.");
        }
    }

    /** The cached hardware test results, or a prompt to run one. */
    private static void addHardware(List<String> out)
    {
        // The volatile field is read once, so the null check and the addAll below use the same
        // list.
        List<String> found = hardware;

        if (found == null)
        {
            line(out, "Status", testing.get() ? "running..." : "not run - press Test");
            return;
        }

        // A rerun in flight shows "running..." above the previous run's results, which stay on
        // screen until the new list is published.
        if (testing.get() == true)
        {
            line(out, "Status", "running...");
        }
        out.addAll(found);
    }

    /**
     * Lists every display adapter Windows knows about, not just the one in use, with its driver
     * version.
     */
    private static void addAdapters(List<String> out)
    {
        if (isWindows() == false)
        {
            line(out, "Display adapters", "only listed on Windows");
            return;
        }

        // Read-only: Get-CimInstance is a query, not a configuration change.
        List<String> names = runLines("powershell", "-NoProfile", "-NonInteractive", "-Command",
            "Get-CimInstance Win32_VideoController | ForEach-Object { $_.Name + ' (driver ' + $_.DriverVersion + ')' }");

        int shown = 0;
        for (String name : names)
        {
            if (name.trim().isEmpty() == false)
            {
                line(out, shown == 0 ? "Display adapters" : "", name.trim());
                shown++;
            }
        }

        if (shown == 0)
        {
            line(out, "Display adapters", UNKNOWN);
        }
    }

    /**
     * Reports whether Vulkan is present: the drivers registered for it, and whether the runtime
     * loader is installed. Returns whether any driver is registered.
     */
    private static boolean addVulkan(List<String> out)
    {
        if (isWindows() == false)
        {
            line(out, "Vulkan", "only detected on Windows");
            return false;
        }

        // Drivers registered under the display class key.
        List<String> drivers = new ArrayList<>();
        for (String raw : runLines("reg", "query", DISPLAY_CLASS_KEY, "/s", "/v", "VulkanDriverName"))
        {
            // A match looks like "    VulkanDriverName    REG_SZ    C:\dir\driver.json".
            // Everything after the type is the path, and only its file name is kept.
            int marker = raw.indexOf("REG_SZ");
            if (marker >= 0)
            {
                drivers.add(fileName(raw.substring(marker + "REG_SZ".length()).trim()));
            }
        }

        // System-wide drivers also register here, the path being the value name.
        for (String raw : runLines("reg", "query", "HKLM\\SOFTWARE\\Khronos\\Vulkan\\Drivers"))
        {
            // Here the path is the value name, so it is the text before the type. The marker must
            // come after some text (> 0), so a line that starts with the type is skipped.
            int marker = raw.indexOf("REG_DWORD");
            if (marker > 0)
            {
                drivers.add(fileName(raw.substring(0, marker).trim()));
            }
        }

        String root = System.getenv("SystemRoot");
        // SystemRoot is normally set on Windows. The fixed directory is only a fallback when it is
        // not.
        boolean loader = new File(root == null ? "C:\\Windows" : root, "System32\\vulkan-1.dll").isFile();

        if (drivers.isEmpty())
        {
            line(out, "Vulkan", loader ? "runtime installed, but no driver is registered" : "not available");
            return false;
        }
        line(out, "Vulkan", "supported - " + String.join(", ", drivers));
        return true;
    }

    /**
     * Reports any NPU present and whether the Ryzen AI runtime needed to reach it is installed.
     *
     * @return whether an NPU device is present
     */
    private static boolean addNpu(List<String> out)
    {
        if (isWindows() == false)
        {
            line(out, "NPU", "only detected on Windows");
            return false;
        }

        // NPUs appear in the ComputeAccelerator PnP class - read-only Get-CimInstance query.
        int shown = 0;
        for (String raw : runLines("powershell", "-NoProfile", "-NonInteractive", "-Command",
            "Get-CimInstance Win32_PnPEntity | Where-Object { $_.PNPClass -eq 'ComputeAccelerator' } | ForEach-Object { $_.Name + ' (' + $_.Status + ')' }"))
        {
            if (raw.trim().isEmpty() == false)
            {
                line(out, shown == 0 ? "NPU" : "", raw.trim());
                shown++;
            }
        }
        if (shown == 0)
        {
            line(out, "NPU", "none present");
            return false;
        }

        hasNpuRuntime = npuRuntimeInstalled();
        line(out, "NPU runtime", hasNpuRuntime ? "installed" : "not installed - nothing can reach the NPU");
        return true;
    }

    /** Whether the Ryzen AI runtime is installed - install-presence checks only. */
    private static boolean npuRuntimeInstalled()
    {
        String configured = System.getenv("RYZEN_AI_INSTALLATION_PATH");
        if (configured != null && configured.trim().isEmpty() == false && new File(configured.trim()).isDirectory())
        {
            return true;
        }
        return new File("C:\\Program Files\\RyzenAI").isDirectory();
    }

    private static String fileName(String path)
    {
        int slash = path.lastIndexOf('\\');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** @return whether an NVIDIA driver answered */
    private static boolean addCuda(List<String> out)
    {
        // nvidia-smi reports the card and driver without loading anything into the game's process.
        List<String> reply = runLines("nvidia-smi", "--query-gpu=name,driver_version", "--format=csv,noheader");

        for (String line : reply)
        {
            if (line.trim().isEmpty() == false && line.contains(","))
            {
                // A limit of 2 keeps any further commas in the driver part. Only the first GPU
                // line is reported, and a missing nvidia-smi yields no lines and so "no NVIDIA
                // driver found".
                String[] parts = line.split(",", 2);
                line(out, "CUDA", "supported - " + parts[0].trim() + " (driver " + parts[1].trim() + ")");
                return true;
            }
        }
        line(out, "CUDA", "no NVIDIA driver found");
        return false;
    }

    /**
     * Times whisper-cli against a second of silent audio, with acceleration and under -ng
     * (or each installed build in turn, when there is more than one).
     *
     * <p>Silence keeps the measurement about the machine rather than about what was said.
     * With more than one build installed, the fastest is selected for dictation from then on.
     */
    private static void addBenchmark(List<String> out)
    {
        // Both figures are reset first, so the advice never mixes figures from an earlier run with
        // this one. -1 means "not measured".
        accelEncodeMs = -1L;
        cpuEncodeMs = -1L;

        if (KindroidStt.whisperAvailable() == false || KindroidStt.modelAvailable() == false)
        {
            line(out, "Whisper run", "skipped - whisper-cli or the model is missing");
            return;
        }

        File wav = null;
        try
        {
            wav = silenceWav();

            List<String> variants = KindroidStt.availableVariants();
            if (variants.size() > 1)
            {
                compareVariants(out, wav, variants);
            }
            else
            {
                // false means accelerated and true means the same clip under -ng. A negative
                // result means the run failed, and lastWhisperProblem holds the reason.
                long accelWall = KindroidStt.benchmark(wav, false);
                if (accelWall < 0)
                {
                    line(out, "Whisper run", "failed - " + blankToUnknown(KindroidStt.lastWhisperProblem()));
                    return;
                }
                String backend = KindroidStt.lastBackend();
                String device = KindroidStt.lastDevice();
                accelEncodeMs = KindroidStt.lastEncodeMs();
                String where = backend.isEmpty() ? UNKNOWN
                    : (device.isEmpty() ? backend : backend + " on " + device);
                line(out, "Whisper run", where + ", " + timing(accelWall, accelEncodeMs)
                    + " (" + KindroidStt.configuredModel() + ", " + BENCH_SECONDS + "s of audio)");

                // What this build was compiled with.
                String built = KindroidStt.lastBackends();
                if (built.isEmpty() == false)
                {
                    line(out, "Whisper build", "compiled with " + built
                        + (KindroidStt.lastGpuFound() ? "" : " - no GPU backend"));
                }

                // When the run reports CPU, the comparison is labelled with the first non-CPU
                // backend compiled in, e.g. "CPU, BLAS" gives "BLAS". With nothing but CPU the
                // label is empty and the -ng run is skipped.
                String accelName = "CPU".equals(backend) ? extraBackend(built) : backend;
                if (accelName.isEmpty())
                {
                    line(out, "Comparison", "not run - the processor is the only backend this build has,"
                        + " so there is nothing to measure against");
                    return;
                }

                // The same clip again under -ng, for the comparison.
                long cpuWall = KindroidStt.benchmark(wav, true);
                if (cpuWall < 0)
                {
                    line(out, "Processor run", "failed - " + blankToUnknown(KindroidStt.lastWhisperProblem()));
                    return;
                }
                cpuEncodeMs = KindroidStt.lastEncodeMs();
                line(out, "Processor run", timing(cpuWall, cpuEncodeMs) + " (-ng)");

                String encode = compare(accelEncodeMs, cpuEncodeMs);
                // Without both encode figures only wall times are compared. Wall time includes
                // process start-up and model load as well as encoding.
                line(out, accelName + " vs processor", encode.isEmpty()
                    ? compare(accelWall, cpuWall) + " overall"
                    : encode + " encoding, " + compare(accelWall, cpuWall) + " overall");
            }
        }
        catch (Exception e)
        {
            line(out, "Whisper run", "failed - " + e.getMessage());
        }
        finally
        {
            if (wav != null)
            {
                wav.delete();
            }
        }
    }

    /** Times one run of the speech synthesis engine and records which engine answered. */
    private static void addTts(List<String> out)
    {
        String wanted = KindroidTts.configuredProvider();
        long millis;
        try
        {
            millis = KindroidTts.benchmark();
        }
        catch (Exception e)
        {
            line(out, "Speech synthesis", "failed - " + e.getMessage());
            return;
        }
        // Negative means no audio was produced, which is reported as a failure of the configured
        // provider.
        if (millis < 0)
        {
            line(out, "Speech synthesis", "failed - " + wanted + " produced no audio");
            return;
        }
        // These are set only on a successful run. A failed run leaves the previous figures for the
        // advice.
        ttsProvider = KindroidTts.lastProvider();
        ttsMs = millis;
        // Example: wanted "elevenlabs" but answered by "windows" gives "elevenlabs fell back to
        // windows".
        String who = ttsProvider.equals(wanted) ? ttsProvider : wanted + " fell back to " + ttsProvider;
        long audio = KindroidTts.lastAudioMs();
        String detail = millis + " ms";
        if (audio > 0)
        {
            // Example: 900 ms to produce 1800 ms of speech gives "0.50x real time". Below 1 means
            // faster than playback.
            detail += " for " + audio + " ms of speech ("
                + String.format(Locale.ROOT, "%.2fx", (double) millis / audio) + " real time)";
        }
        line(out, "Speech synthesis", who + ", " + detail);
    }

    /**
     * Decodes the same silent wav under each installed build and selects the fastest.
     *
     * <p>Builds are ranked on encode time where it was reported, otherwise on wall time.
     */
    private static void compareVariants(List<String> out, File wav, List<String> variants)
    {
        String best = "";
        // Starting at Long.MAX_VALUE means the first build that runs at all is always taken as
        // best until a faster one appears.
        long bestMs = Long.MAX_VALUE;

        for (String variant : variants)
        {
            long wall = KindroidStt.benchmark(wav, false, variant);
            if (wall < 0)
            {
                line(out, variant, "failed - " + blankToUnknown(KindroidStt.lastWhisperProblem()));
                continue;
            }
            long encode = KindroidStt.lastEncodeMs();
            String backend = KindroidStt.lastBackend();
            String device = KindroidStt.lastDevice();
            String built = KindroidStt.lastBackends();

            line(out, variant, (device.isEmpty() ? backend : backend + " on " + device)
                + ", " + timing(wall, encode)
                + (built.isEmpty() ? "" : " [" + built + "]"));

            // Builds are ranked on encode time when reported, otherwise on wall time. For example,
            // encode 120 ms beats another build's encode 150 ms, and a build with no encode figure
            // competes on its wall time, say 900 ms.
            long score = encode > 0 ? encode : wall;
            if (score < bestMs)
            {
                bestMs = score;
                best = variant;
                // The winner's encode figure, which can be -1, becomes the accelerated figure that
                // the advice compares against cpuEncodeMs.
                accelEncodeMs = encode;
            }
        }

        if (best.isEmpty())
        {
            line(out, "Chosen", "none of the installed builds ran");
            return;
        }

        // The choice outlasts this test: dictation uses this build from here on. It is only made
        // when at least one build ran.
        KindroidStt.selectVariant(best);
        line(out, "Chosen", best + " - dictation will use it from now on");

        // The chosen build again under -ng, for the comparison.
        long cpuWall = KindroidStt.benchmark(wav, true, best);
        // When the -ng run fails, cpuEncodeMs stays -1, so neither the comparison line nor the
        // acceleration advice appears.
        if (cpuWall < 0)
        {
            return;
        }
        cpuEncodeMs = KindroidStt.lastEncodeMs();
        line(out, "Processor run", timing(cpuWall, cpuEncodeMs) + " (-ng)");

        String encode = compare(accelEncodeMs, cpuEncodeMs);
        if (encode.isEmpty() == false)
        {
            line(out, best + " vs processor", encode + " encoding");
        }
    }

    /** The first entry of an "A,B,C" backend list that is not CPU. */
    private static String extraBackend(String built)
    {
        for (String name : built.split(","))
        {
            String trimmed = name.trim();
            if (trimmed.isEmpty() == false && trimmed.equalsIgnoreCase("CPU") == false)
            {
                return trimmed;
            }
        }
        return "";
    }

    /** Millis, with encode time alongside when it was reported. */
    private static String timing(long wallMs, long encodeMs)
    {
        return encodeMs < 0 ? wallMs + " ms"
            : wallMs + " ms, " + encodeMs + " ms encoding";
    }

    /** The accelerated time against the processor's as a ratio; empty when either is missing. */
    private static String compare(long accel, long cpu)
    {
        // Zero or negative means missing. Returning empty here keeps a -1 from turning into a
        // negative ratio or a division by zero.
        if (accel <= 0 || cpu <= 0)
        {
            return "";
        }
        if (accel > cpu)
        {
            return String.format(Locale.ROOT, "%.1fx slower", (double) accel / cpu);
        }
        // Example: accel 200 ms against cpu 800 ms gives "4.0x faster, 75% less time". Accel 900
        // ms against cpu 600 ms takes the branch above and gives "1.5x slower". Equal times give
        // "1.0x faster, 0% less time".
        long percent = Math.round((1.0 - (double) accel / cpu) * 100.0);
        return String.format(Locale.ROOT, "%.1fx faster, %d%% less time", (double) cpu / accel, percent);
    }

    /**
     * Writes one second of silence in the microphone capture format to a temporary wav file.
     */
    private static File silenceWav() throws Exception
    {
        AudioFormat format = KindroidMic.captureFormat();
        // One second of frames at the capture rate. New Java arrays are zero-filled, so every
        // sample is zero. For example, 16000 Hz with 2-byte frames gives a 32000-byte buffer.
        int frames = (int) (format.getSampleRate() * BENCH_SECONDS);
        byte[] data = new byte[frames * format.getFrameSize()];

        File file = File.createTempFile("chattergames-bench-", ".wav");
        // This is a backstop only: addBenchmark deletes the file in its finally block. It covers
        // an exit before that happens.
        file.deleteOnExit();

        try (AudioInputStream in = new AudioInputStream(
            new ByteArrayInputStream(data), format, frames))
        {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
        }
        return file;
    }

    private static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static void addNetwork(List<String> out)
    {
        line(out, "Host name", blankToUnknown(hostName));
        line(out, "Firebase", reachability(firebase));
        line(out, "Kindroid", reachability(kindroid));
        line(out, "Eleven Labs", elevenLabsStatus == null ? "checking..." : elevenLabsStatus);
    }

    private static String reachability(Probe probe)
    {
        if (probe == null)
        {
            return "checking...";
        }
        return probe.reachable ? "reachable (" + probe.millis + " ms)" : "cannot be reached";
    }

    private static void addGraphics(List<String> out, Main main)
    {
        String gpu = glString(GL_RENDERER);
        line(out, "Graphics card", gpu.isEmpty() ? UNKNOWN : gpu);

        String vendor = glString(GL_VENDOR);
        if (vendor.isEmpty() == false)
        {
            line(out, "Card vendor", vendor);
        }

        String api = glString(GL_VERSION);
        AppSettings settings = (main == null || main.getContext() == null) ? null : main.getContext().getSettings();
        if (api.isEmpty() && settings != null)
        {
            // Fall back to the renderer named in the settings.
            api = settings.getRenderer() == null ? "" : settings.getRenderer();
        }
        line(out, "Graphics API", api.isEmpty() ? UNKNOWN : "OpenGL " + api);

        // api may be the renderer name from the settings rather than GL_VERSION. A string with no
        // trailing dotted number simply produces no Driver line.
        String driver = driverVersion(api);
        if (driver.isEmpty() == false)
        {
            line(out, "Driver", driver);
        }

        String glsl = glString(GL_SHADING_LANGUAGE_VERSION);
        if (glsl.isEmpty() == false)
        {
            line(out, "Shader language", "GLSL " + glsl);
        }

        String lwjgl = lwjglVersion();
        if (lwjgl.isEmpty() == false)
        {
            line(out, "LWJGL", lwjgl);
        }

        // This is inferred only from GL_RENDERER answering at all; it is not a separate test.
        line(out, "Rendering", gpu.isEmpty() ? UNKNOWN : "GPU (hardware accelerated)");

        if (settings == null)
        {
            return;
        }

        line(out, "Display", settings.getWidth() + " x " + settings.getHeight()
            + (settings.isFullscreen() ? " fullscreen" : " windowed"));
        line(out, "Frame rate", settings.getFrequency() + " Hz refresh, "
            + (settings.isVSync() ? "vsync on" : "vsync off"));
    }

    private static void addAudio(List<String> out, Main main)
    {
        String renderer = alString(AL_RENDERER);
        String vendor = alString(AL_VENDOR);
        String version = alString(AL_VERSION);

        // All three empty is read as "called off the audio thread", not as "no audio".
        if (renderer.isEmpty() && vendor.isEmpty() && version.isEmpty())
        {
            // OpenAL only reports on the thread that owns the context, so this is expected
            // rather than an error - say so instead of printing three blanks.
            line(out, "Backend", audioBackend(main));
            line(out, "Detail", "OpenAL reports only on its own thread");
        }
        else
        {
            line(out, "Renderer", blankToUnknown(renderer));
            line(out, "Vendor", blankToUnknown(vendor));
            line(out, "Version", blankToUnknown(version));
        }

        line(out, "Output device", outputDevice());
    }

    private static String audioBackend(Main main)
    {
        // Any failure to reach the audio renderer just reads as unknown.
        try
        {
            Object renderer = main == null ? null : main.getAudioRenderer();
            return renderer == null ? UNKNOWN : renderer.getClass().getSimpleName();
        }
        catch (Throwable t)
        {
            return UNKNOWN;
        }
    }

    private static String outputDevice()
    {
        if (Globals.androidFilesDir != null)
        {
            // No JavaSound mixers on Android.
            return "device speaker";
        }
        try
        {
            // The first mixer with a source line, i.e. one that can play sound.
            for (Mixer.Info info : AudioSystem.getMixerInfo())
            {
                // getMixer can throw for an individual mixer. That is caught below and reads as
                // unknown, even if a later mixer would have worked.
                if (AudioSystem.getMixer(info).getSourceLineInfo().length > 0)
                {
                    return info.getName();
                }
            }
            return UNKNOWN;
        }
        catch (Throwable t)
        {
            return UNKNOWN;
        }
    }

    private static void addSignIn(List<String> out, Main main)
    {
        FirebaseSession session = main == null ? null : main.getFirebaseSession();

        if (session == null)
        {
            line(out, "Status", "not signed in");
            return;
        }

        line(out, "Provider", providerName(session.getProviderId()));
        line(out, "Email", blankToUnknown(session.getEmail()));
        String display = session.getDisplayName();
        if (display != null && display.trim().isEmpty() == false)
        {
            line(out, "Display name", display);
        }
        line(out, "User ID", blankToUnknown(session.getLocalId()));
        line(out, "Session", session.isValid() ? "valid" : "expired");
    }

    private static void addKindroid(List<String> out, Main main)
    {
        boolean configured = Globals.isKindroidConfigured();
        // main.kindroidClient may be null, in which case there is no last error to show.
        KindroidClient client = main == null ? null : main.kindroidClient;
        String lastError = client == null ? "" : client.lastChatError();

        if (configured == false)
        {
            // A saved roster without an applied companion is reported as such.
            List<Globals.KindroidEntry> roster = Globals.loadKindroidRoster();
            if (roster.isEmpty() == false)
            {
                line(out, "Status", "roster saved, active companion not applied");
            }
            else
            {
                line(out, "Status", "not configured");
            }
        }
        else if (lastError != null && lastError.isEmpty() == false)
        {
            line(out, "Status", "configured, last request failed");
            // Empty unless a request has actually failed.
            line(out, "Last error", lastError);
        }
        else
        {
            line(out, "Status", "configured");
        }

        if (configured == true)
        {
            // The companion in use - and never the key.
            String companion = client == null ? "" : client.getSelectedAiName();
            // If the client has no selection, the saved preference is used.
            if (companion == null || companion.isEmpty()) companion = Globals.loadPrefString("kindroidAiName", "");
            line(out, "Companion", blankToUnknown(companion));
            line(out, "TTS engine", "elevenlabs");
            if ("elevenlabs".equals("elevenlabs")) line(out, "TTS model", "eleven_v4");
        }

        line(out, "Eleven Labs", elevenLabsStatus == null ? "checking..." : elevenLabsStatus);
    }

    /**
     * Reports what dictation will use on Android, where speech becomes text through the device's
     * own recogniser. Shown in place of {@link #addWhisper} on that platform.
     */
    private static void addMobileSpeech(List<String> out)
    {
        boolean nativeMic = KindroidMic.isAvailable();

        // Name the mechanism, and what to do when it is not available.
        line(out, "Engine", "device speech recognition");
        line(out, "Status", nativeMic ? "available" : "unavailable");
        line(out, "Will use", nativeMic
            ? "device speech recognition"
            : "none available — grant microphone permission");
    }

    private static void addWhisper(List<String> out)
    {
        addSttOptions(out);

        boolean cli = KindroidStt.whisperAvailable();
        boolean model = KindroidStt.modelAvailable();
        // These raw lines use the same three-space indent as line(), so they sit with the rows
        // around them.
        if (cli && model)      out.add("   Local status: ready");
        else if (cli)          out.add("   Local status: model file missing");
        else                   out.add("   Local status: whisper-cli not installed");

        out.add("   Model: " + KindroidStt.configuredModel());

        String cliPath = KindroidStt.whisperCliPath();
        line(out, "Program", cliPath.isEmpty() ? "not found"
            : cliPath + "  (" + fileSize(KindroidStt.whisperCliSizeBytes()) + ")");

        String modelPath = KindroidStt.modelPath();
        line(out, "Model file", modelPath.isEmpty() ? "not found"
            : modelPath + "  (" + fileSize(KindroidStt.modelSizeBytes()) + ")");

        String backend = KindroidStt.lastBackend();
        if (backend.isEmpty())
        {
            line(out, "Compute", "not yet used this session");
        }
        else
        {
            String device = KindroidStt.lastDevice();
            line(out, "Compute", device.isEmpty() ? backend : backend + " on " + device);
        }

        // Whichever engine produced the most recent transcript.
        String engine = KindroidStt.lastEngine();
        if (engine.isEmpty() == false)
        {
            String label = "whisper".equals(engine) ? "Whisper (local)"
                : ("stt-proxy".equals(engine) ? "OpenAI Whisper (n8n)" : engine);
            line(out, "Last transcript by", label);
        }

        String problem = KindroidStt.lastWhisperProblem();
        if (problem != null && problem.isEmpty() == false)
        {
            line(out, "Last problem", problem);
        }
    }

    /**
     * Shows both speech recognition options - local Whisper and OpenAI Whisper via the n8n proxy -
     * with why either is not ready, and which one will be used.
     */
    private static void addSttOptions(List<String> out)
    {
        boolean localReady = KindroidStt.whisperAvailable() && KindroidStt.modelAvailable();
        boolean proxyConfigured = !Globals.sttProxyUrl().isEmpty();
        boolean haveSession = !Globals.ttsSessionToken().isEmpty();
        boolean proxyReady = sttProxyReady();

        line(out, "Option local Whisper", localReady ? "available"
            : KindroidStt.whisperAvailable() ? "whisper-cli found, model missing" : "not installed");

        // A configured URL without a session token reads as "sign in to use". The third branch
        // covers the same state, but only when sttProxyReady was false despite a URL and a token.
        if (proxyReady) line(out, "Option OpenAI (n8n)", "available");
        else if (proxyConfigured && !haveSession) line(out, "Option OpenAI (n8n)", "configured — sign in to use");
        else if (proxyConfigured) line(out, "Option OpenAI (n8n)", "configured — no session token");
        else line(out, "Option OpenAI (n8n)", "not configured");

        line(out, "Will use", sttWillUse(localReady, proxyReady));
    }

    /** Ready only when both the proxy URL and a session token are present. */
    private static boolean sttProxyReady()
    {
        return !Globals.sttProxyUrl().isEmpty() && !Globals.ttsSessionToken().isEmpty();
    }

    /** Local Whisper wins, then the proxy, else nothing. */
    private static String sttWillUse(boolean localReady, boolean proxyReady)
    {
        // Local Whisper is always preferred when it is ready, even if the proxy is ready too.
        if (localReady) return "local Whisper";
        if (proxyReady) return "OpenAI Whisper (n8n)";
        return "none available";
    }

    private static void addMicrophone(List<String> out)
    {
        if (Globals.androidFilesDir != null)
        {
            // On Android, describe what will actually be used: the built-in mic through the
            // speech recogniser.
            boolean nativeMic = KindroidMic.isAvailable();
            line(out, "Status", nativeMic ? "available" : "no capture device");
            line(out, "Device", "device microphone");
            line(out, "Capture", "native speech recognition");
            return;
        }

        boolean available = KindroidMic.isAvailable();
        line(out, "Status", available ? "available" : "no capture device");
        if (available)
        {
            line(out, "Device", blankToUnknown(KindroidMic.deviceName()));
            line(out, "Format", "16 kHz, 16-bit, mono");
        }
    }

    // The GL / AL queries reach LWJGL by reflection, so it need not be on the compile classpath;
    // each degrades to an empty string when the class or call is unavailable.

    private static String glString(int name)
    {
        try
        {
            // Throwable is caught, not only Exception, so a missing or mismatched LWJGL class also
            // gives an empty string rather than ending the report.
            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11");
            Method glGetString = gl11.getMethod("glGetString", int.class);

            Object value = glGetString.invoke(null, name);
            return value == null ? "" : value.toString();
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    private static String alString(int name)
    {
        try
        {
            Class<?> al10 = Class.forName("org.lwjgl.openal.AL10");
            Method alGetString = al10.getMethod("alGetString", int.class);

            Object value = alGetString.invoke(null, name);
            return value == null ? "" : value.toString();
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    private static String lwjglVersion()
    {
        try
        {
            Class<?> version = Class.forName("org.lwjgl.Version");
            Object value = version.getMethod("getVersion").invoke(null);
            return value == null ? "" : value.toString();
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    /**
     * Takes the trailing version number of a GL_VERSION string as the driver version, but only
     * when the text before it contains letters (the vendor's name); otherwise empty.
     */
    private static String driverVersion(String glVersion)
    {
        // Example: "3.3.0 - Build 31.0.101" gives "31.0.101", because "- Build" contains letters.
        // A bare "4.6" gives an empty result, because the text before the number is empty and the
        // API version is not mistaken for a driver version.
        Matcher m = DRIVER_VERSION.matcher(glVersion.trim());
        if (m.find() == false)
        {
            return "";
        }
        String before = glVersion.trim().substring(0, m.start());
        return before.matches(".*[A-Za-z].*") ? m.group(1) : "";
    }

    private static String memory()
    {
        Runtime rt = Runtime.getRuntime();
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        return usedMb + " MB used of " + maxMb + " MB";
    }

    /** @see #osMemory(String...) */
    private static String systemMemory()
    {
        long total = osMemory("getTotalMemorySize", "getTotalPhysicalMemorySize");
        if (total <= 0)
        {
            return UNKNOWN;
        }
        long totalMb = total / (1024 * 1024);
        // Used is derived as total minus free. With no free figure, only the total is shown.
        long free = osMemory("getFreeMemorySize", "getFreePhysicalMemorySize");
        return free <= 0 ? totalMb + " MB"
            : (total - free) / (1024 * 1024) + " MB used of " + totalMb + " MB";
    }

    /**
     * Reads a figure from the com.sun.management operating system bean, trying each method name
     * in turn. Looked up by name so runtimes without the interface or the method just give -1.
     */
    private static long osMemory(String... methodNames)
    {
        try
        {
            Class<?> sun = Class.forName("com.sun.management.OperatingSystemMXBean");
            Object bean = ManagementFactory.getOperatingSystemMXBean();

            // Runtimes whose bean does not implement the com.sun.management subtype have no memory
            // figures, so the result is -1.
            if (sun.isInstance(bean) == false)
            {
                return -1L;
            }

            // Names are tried in the order given. The first that exists and returns a Number wins.
            // A non-Number result moves on to the next name.
            for (String name : methodNames)
            {
                try
                {
                    Object value = sun.getMethod(name).invoke(bean);
                    if (value instanceof Number)
                    {
                        return ((Number) value).longValue();
                    }
                }
                catch (NoSuchMethodException ignored)
                {
                    // Not on this runtime. Try the next name.
                }
            }
            return -1L;
        }
        catch (Throwable t)
        {
            return -1L;
        }
    }

    /** The cached CPU name, else the PROCESSOR_IDENTIFIER environment variable. */
    private static String cpuName()
    {
        if (cpuName.isEmpty() == false)
        {
            return cpuName;
        }
        // Before a refresh has filled the cache, the environment variable is used, and unknown
        // when it is unset.
        return blankToUnknown(System.getenv("PROCESSOR_IDENTIFIER"));
    }

    /**
     * Returns the system-wide Smart App Control state by reading
     * HKLM\SYSTEM\CurrentControlSet\Control\CI\Policy:VerifiedAndReputablePolicyState
     * (0 off, 1 enforced, 2 evaluation mode). Read-only.
     */
    private static String readSmartAppControl()
    {
        if (isWindows() == false)
        {
            return "not applicable";
        }

        for (String line : runLines("reg", "query",
            "HKLM\\SYSTEM\\CurrentControlSet\\Control\\CI\\Policy",
            "/v", "VerifiedAndReputablePolicyState"))
        {
            int marker = line.indexOf("REG_DWORD");
            if (marker < 0)
            {
                continue;
            }
            try
            {
                // Integer.decode accepts the hex form that reg prints. For example, a line ending
                // "REG_DWORD    0x1" gives 1, which means enforced.
                int value = Integer.decode(line.substring(marker + "REG_DWORD".length()).trim());
                switch (value)
                {
                    case 0: return "off";
                    case 1: return "enforced";
                    case 2: return "evaluation mode";
                    default: return "unknown";
                }
            }
            catch (NumberFormatException e)
            {
                return "unknown";
            }
        }

        // No value found is reported as off.
        return "off";
    }

    /**
     * The executable's Authenticode status - Valid, NotSigned, HashMismatch and so on - via
     * Get-AuthenticodeSignature; empty when it cannot be read.
     */
    private static String readSignature(String exePath)
    {
        if (isWindows() == false || exePath == null || exePath.isEmpty())
        {
            return "";
        }

        // Single quotes are doubled so the path stays one PowerShell string literal.
        for (String line : runLines("powershell", "-NoProfile", "-Command",
            "(Get-AuthenticodeSignature '" + exePath.replace("'", "''") + "').Status"))
        {
            String trimmed = line.trim();
            if (trimmed.isEmpty() == false)
            {
                return trimmed;
            }
        }
        return "";
    }

    /** Best-effort CPU marketing name for the host platform; empty if it cannot be read. */
    private static String readCpuName()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

        if (os.contains("win"))
        {
            for (String line : runLines("reg", "query",
                "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "/v", "ProcessorNameString"))
            {
                int marker = line.indexOf("REG_SZ");
                if (marker >= 0)
                {
                    // Everything after REG_SZ is the name. The registry value is often padded,
                    // hence the trim.
                    return line.substring(marker + "REG_SZ".length()).trim();
                }
            }
        }
        else if (os.contains("linux"))
        {
            try
            {
                for (String line : Files.readAllLines(
                    java.nio.file.Paths.get("/proc/cpuinfo"), java.nio.charset.StandardCharsets.UTF_8))
                {
                    if (line.startsWith("model name"))
                    {
                        // The first "model name" line is taken. On a multi-core machine that line
                        // describes the first core.
                        return line.substring(line.indexOf(':') + 1).trim();
                    }
                }
            }
            catch (Exception ignored)
            {
                // Unreadable: no name.
            }
        }
        else if (os.contains("mac"))
        {
            for (String line : runLines("sysctl", "-n", "machdep.cpu.brand_string"))
            {
                if (line.trim().isEmpty() == false)
                {
                    return line.trim();
                }
            }
        }

        return "";
    }

    private static String readHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** Connects to the host and port of an address (its scheme's port when it names none). */
    private static Probe probe(String url)
    {
        long start = System.nanoTime();
        try (Socket socket = new Socket())
        {
            URI u = URI.create(url);
            int port = u.getPort() > 0 ? u.getPort() : "http".equals(u.getScheme()) ? 80 : PROBE_PORT;
            // A URL without a host, or one URI.create rejects, throws inside the try and is
            // reported as unreachable, not as an error.
            socket.connect(new InetSocketAddress(u.getHost(), port), PROBE_TIMEOUT_MS);
            // The figure covers the DNS lookup and the TCP connect; no TLS handshake or request is
            // made. A failed probe can take up to the 4 s connect timeout, plus the lookup time.
            return new Probe(true, (System.nanoTime() - start) / 1_000_000L);
        }
        catch (Exception e)
        {
            return new Probe(false, (System.nanoTime() - start) / 1_000_000L);
        }
    }

    /**
     * Reports how Eleven Labs speech is reached.
     * <p>
     * When a TTS proxy URL is configured, its host is probed and the sign-in state reported; no
     * Eleven Labs call is made on that path. Otherwise, with a local API key, one
     * {@code GET /v1/voices?page_size=1} checks that the key is accepted.
     */
    private static String checkElevenLabs()
    {
        String proxyUrl = Globals.ttsProxyUrl();
        // A configured proxy URL takes precedence: no request is made with a local key on this
        // path, even if one is set.
        if (proxyUrl != null && !proxyUrl.isEmpty())
        {
            try
            {
                // URI.create throws for a malformed URL, and that is caught below as "proxy check
                // failed".
                URI ep = URI.create(proxyUrl);
                String host = ep.getHost();
                if (host == null || host.isEmpty())
                {
                    return "not connected (bad proxy URL)";
                }
                Probe reach = probe(proxyUrl);
                if (reach.reachable == false)
                {
                    return "not connected (proxy host unreachable)";
                }
                // The proxy answering is not enough; without a session token the proxy path cannot
                // be used yet.
                if (Globals.ttsSessionToken().isEmpty())
                {
                    return "proxy reachable, waiting for Firebase sign-in";
                }
                return "connected via proxy (" + reach.millis + " ms)";
            }
            catch (Exception e)
            {
                return "not connected (proxy check failed)";
            }
        }

        // Local key: only reached when no proxy URL is configured.
        String key = Globals.elevenLabsApiKey();
        String src = Globals.elevenLabsApiKeySource();
        if (key == null || key.isEmpty())
        {
            return "not configured";
        }
        long start = System.nanoTime();
        try
        {
            // A fresh client is built for every check. Both the connect and read timeouts are 4 s,
            // so a dead host answers within a few seconds.
            OkHttpClient client = TlsTrust.applyTls(new OkHttpClient.Builder())
                .connectTimeout(Duration.ofMillis(4000))
                .readTimeout(Duration.ofMillis(4000))
                .build();
            // page_size=1 keeps the reply as small as possible; only the status code is read.
            Request req = new Request.Builder().url(Globals.elevenLabsBaseUrl() + "/v1/voices?page_size=1")
                .header("xi-api-key", key).build();
            try (Response resp = client.newCall(req).execute())
            {
                long millis = (System.nanoTime() - start) / 1_000_000L;
                int code = resp.code();
                // Only 2xx counts as connected. 401 and 403 are reported as a rejected key, and
                // any other code is reported as a bare HTTP status.
                if (code >= 200 && code < 300) return "connected (" + millis + " ms, " + src + ")";
                else if (code == 401 || code == 403) return "not connected (key rejected HTTP " + code + ", " + src + ")";
                else return "not connected (HTTP " + code + ", " + src + ")";
            }
        }
        catch (Exception e)
        {
            long millis = (System.nanoTime() - start) / 1_000_000L;
            // The elapsed time separates a quick refusal from a timeout, which shows as about 4000
            // ms against the connect or read timeout.
            return "not connected (" + millis + " ms)";
        }
    }

    /** Runs a command, returning its output lines; empty on any failure. */
    private static List<String> runLines(String... command)
    {
        List<String> lines = new ArrayList<>();
        Process process = null;
        File output = null;
        try
        {
            output = File.createTempFile("chattergames-probe-", ".txt");
            // Standard error is merged into the same file, so error text comes back as ordinary
            // lines. Callers must pick out their lines by a marker such as REG_SZ or a comma,
            // never by position.
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
            // Waits at most three seconds for the process to exit, then reads what it wrote.
            process.waitFor(3, TimeUnit.SECONDS);
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(output.toPath()), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    lines.add(line);
                }
            }
        }
        catch (Exception e)
        {
            // Not finding the command is a result, not an error.
        }
        finally
        {
            // destroy is called whether or not the process exited within the wait. For a process
            // that has already finished it has no effect.
            if (process != null)
            {
                process.destroy();
            }
            if (output != null)
            {
                output.delete();
            }
        }
        return lines;
    }

    private static String fileSize(long bytes)
    {
        if (bytes < 0)
        {
            return UNKNOWN;
        }
        // From 1024³ bytes up, the size shows as GB with one decimal. Below that it is whole MB
        // rounded down, so under 1 MB shows as "0 MB". Negative means unknown.
        if (bytes >= 1024L * 1024L * 1024L)
        {
            return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
        return (bytes / (1024L * 1024L)) + " MB";
    }

    private static String providerName(String providerId)
    {
        // Maps the Firebase provider id to something a user can read.
        if (providerId == null)
        {
            return UNKNOWN;
        }
        switch (providerId)
        {
            case "password":
                return "Email and password";
            case "google.com":
                return "Google";
            case "apple.com":
                return "Apple";
            case "microsoft.com":
                return "Microsoft";
            case "emailLink":
                return "Passwordless email link";
            case "phone":
                return "Phone";
            // Null is checked above first because a switch on a null String throws
            // NullPointerException. An empty id also reads as unknown, and any other id is shown
            // as it stands.
            case "":
                return UNKNOWN;
            default:
                return providerId;
        }
    }

    private static String blankToUnknown(String value)
    {
        // The value is trimmed as well, so padded text from a command or the registry is shown
        // without its spaces.
        return (value == null || value.trim().isEmpty()) ? UNKNOWN : value.trim();
    }

    /** Opens a section, separated from the previous one by a blank line. */
    private static void section(List<String> out, String title)
    {
        // There is no blank line before the first section, so the report never starts with an
        // empty line.
        if (out.isEmpty() == false)
        {
            out.add("");
        }
        out.add(title);
    }

    /** One entry in name / value form. An empty name indents the value as a continuation. */
    private static void line(List<String> out, String name, String value)
    {
        // Example: ("CUDA", "x") gives "   CUDA: x", while ("", "x") gives "      x", indented as
        // a continuation of the row above.
        out.add(name.isEmpty() ? "      " + value : "   " + name + ": " + value);
    }
}
