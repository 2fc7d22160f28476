/*
 * Opens the diagnostics page once for the whole class, in a client with a real display, and checks
 * the text report that DeviceInfo.asText builds. Setup starts the three stub servers, writes
 * settings pointing at them, starts the game server and the client, creates an account, and
 * presses the settings and diagnostics buttons in that order. Both tests use the same static
 * client, and press() and report() run on the render thread through onRender. section() cuts one
 * titled block out of the report for the assertions.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.system.JmeContext;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FirebaseStub;
import stubs.KindroidStub;
import stubs.SpeechStub;
import tonegod.gui.controls.buttons.ButtonAdapter;

/**
 * The diagnostics page (Options > Diagnostics) of a client in a real window: the report asks OpenGL and
 * OpenAL on the render thread, so this test needs a display (.ci/run gives it Xvfb) and OpenAL's null backend.
 */
class DiagnosticsTest {

    static FirebaseStub firebase;
    static KindroidStub kindroid;
    static SpeechStub speech;
    static Main app;
    /**
     * Unique per run, so the SIGNED IN check can only match this run's account.
     */
    static String email = "dee" + System.nanoTime() + "@example.com";

    @BeforeAll
    static void start() throws Exception {
        firebase = FirebaseStub.start(0);
        kindroid = KindroidStub.start(0);
        speech = SpeechStub.start(0);
        writeStandInSettings(firebase, kindroid, speech, "/tts");
        startServer();
        app = startClient("home-diagnostics-" + System.nanoTime(), JmeContext.Type.Display);
        createAccount(app, email, "Dee");
        press("SettingsButton");
        press("DiagnosticsButton");
    }

    @AfterAll
    static void stop() {
        app.stop();
        stopServer();
        speech.stop();
        kindroid.stop();
        firebase.stop();
    }

    static void press(String uid) throws Exception {
        // Calls the button's left-release handler directly with no mouse event, which fires its
        // action as a click would; the cast fails if the element is not a ButtonAdapter.
        onRender(app, () -> { ((ButtonAdapter) element(app, uid)).onButtonMouseLeftUp(null, false); return null; });
    }

    static String report() throws Exception {
        return onRender(app, () -> DeviceInfo.asText(app));
    }

    /** The lines of one section, up to the blank line before the next. */
    static List<String> section(String report, String title) {
        List<String> lines = Arrays.asList(report.split("\n"));
        // indexOf matches whole lines, so the title must be a line of its own; the first such line
        // is used.
        int start = lines.indexOf(title);
        assertTrue(start >= 0, "no section " + title + " in\n" + report);
        // Searches for the blank line from the title onward, so the result is relative to start.
        // For lines GAME, a, blank, DEVICE and title GAME, start is 0 and end is 2, giving the
        // single line a. With no blank line after the title, the section runs to the end of the
        // report.
        int end = lines.subList(start, lines.size()).indexOf("");
        return lines.subList(start + 1, end < 0 ? lines.size() : start + end);
    }

    @Test
    void theReportShowsEverySectionFilledFromThisMachineAndTheStandIns() throws Exception {
        assertTrue(waitFor(() -> visible(app, "DiagnosticsPage")));
        assertTrue(waitFor(() -> element(app, "ReportLabel").getText().startsWith("GAME\n")));
        // The page's own refresh has been through the probes and the meta proxy.
        assertTrue(waitFor(() -> { try { return !report().contains("checking..."); } catch (Exception e) { return false; } }));
        String report = report();
        for (String title : new String[] {"GAME", "DEVICE", "LOCAL LLM", "NETWORK", "GRAPHICS", "AUDIO", "SIGNED IN", "KINDROID",
                "USAGE (this session)", "ELEVEN LABS ACCOUNT (month to date)", "SPEECH RECOGNITION", "MICROPHONE", "HARDWARE TEST", "ADVICE"}) {
            assertFalse(section(report, title).isEmpty(), title + " is empty");
        }
        // Each detail line is indented by three spaces, so the expected lines carry the same
        // prefix.
        assertTrue(section(report, "DEVICE").contains("   Cores: " + Runtime.getRuntime().availableProcessors()), report);
        assertFalse(String.join("\n", section(report, "GRAPHICS")).contains("Graphics card: unknown"), report);
        assertTrue(section(report, "AUDIO").stream().anyMatch(l -> l.startsWith("   Renderer: ") || l.startsWith("   Backend: ")), report);
        assertTrue(section(report, "SIGNED IN").contains("   Email: " + email), report);
        assertTrue(section(report, "NETWORK").stream().anyMatch(l -> l.startsWith("   Firebase: reachable")), report);
        assertTrue(section(report, "NETWORK").stream().anyMatch(l -> l.startsWith("   Kindroid: reachable")), report);
        assertTrue(section(report, "NETWORK").stream().anyMatch(l -> l.startsWith("   Eleven Labs: connected via proxy")), report);
        assertTrue(section(report, "ELEVEN LABS ACCOUNT (month to date)").stream().anyMatch(l -> l.startsWith("   Credits used: ")), report);
    }

    @Test
    void theTestButtonRunsTheHardwareTestAgainstTheStandIns() throws Exception {
        press("ReportTest");
        // The report is read only after the Message label announces that the hardware test has
        // ended.
        assertTrue(waitFor(() -> "Hardware test finished".equals(element(app, "Message").getText())));
        String report = report();
        assertTrue(section(report, "HARDWARE TEST").stream().anyMatch(l -> l.startsWith("   Speech synthesis: ") && !l.contains("failed")), report);
        assertTrue(String.join("\n", section(report, "LOCAL LLM")).contains("Round trip: "), report);
        assertFalse(element(app, "ReportLabel").getText().isEmpty());
    }
}
