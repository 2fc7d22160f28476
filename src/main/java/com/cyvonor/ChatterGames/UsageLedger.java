package com.cyvonor.ChatterGames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What this session has asked of the outside services (Kindroid, speech synthesis, speech recognition),
 * for the diagnostics page.
 */
public class UsageLedger {

    private static final class Tally {
        int calls, failures;
        long chars, millis;
        double audioSecs;
    }

    private static final Map<String, Tally> tallies = new TreeMap<>();

    private static synchronized Tally tally(String key) {
        return tallies.computeIfAbsent(key, k -> new Tally());
    }

    public static synchronized void kindroid(String endpoint, int reqChars, int respChars, long ms, boolean ok) {
        Tally t = tally("Kindroid " + endpoint);
        t.calls++;
        t.failures += ok ? 0 : 1;
        t.chars += reqChars + respChars;
        t.millis += ms;
    }

    /** One spoken line: provider "" means the synthesis failed; cached means no new synthesis was paid for. */
    public static synchronized void tts(String category, String model, int chars, boolean cached, String provider, long ms) {
        Tally t = tally("TTS " + (provider == null || provider.isEmpty() ? "failed" : provider) + (cached ? " (cached)" : ""));
        t.calls++;
        t.failures += provider == null || provider.isEmpty() ? 1 : 0;
        t.chars += chars;
        t.millis += ms;
    }

    public static synchronized void stt(String engine, double audioSecs, long ms, boolean ok) {
        Tally t = tally("STT " + engine);
        t.calls++;
        t.failures += ok ? 0 : 1;
        t.audioSecs += audioSecs;
        t.millis += ms;
    }

    /** ElevenLabs credits per character of the given model (the flash and turbo models cost half). */
    public static double creditsPerChar(String model) {
        return model != null && (model.contains("flash") || model.contains("turbo")) ? 0.5 : 1.0;
    }

    public static synchronized List<String[]> reportLines() {
        List<String[]> lines = new ArrayList<>();
        for (Map.Entry<String, Tally> e : tallies.entrySet()) {
            Tally t = e.getValue();
            lines.add(new String[] {e.getKey(), t.calls + " calls, " + t.failures + " failed, "
                + (t.audioSecs > 0 ? String.format("%.1f s audio, ", t.audioSecs) : t.chars + " chars, ") + t.millis + " ms"});
        }
        if (lines.isEmpty()) {
            lines.add(new String[] {"Usage", "nothing this session"});
        }
        return lines;
    }
}
