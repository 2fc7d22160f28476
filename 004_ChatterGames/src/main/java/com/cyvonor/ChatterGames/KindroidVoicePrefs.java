package com.cyvonor.ChatterGames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Kindroid voice settings. */
public final class KindroidVoicePrefs {

    private KindroidVoicePrefs() {
    }

    /**
     * Seed the Piper model path from the Gwen config if it is still empty, then fill in default
     * TTS provider and Whisper model where unset.
     */
    public static void importFromGwenIfEmpty() {
        File cfg = resolveGwenConfig();
        if (cfg != null && cfg.isFile()) {
            try {
                if (Globals.loadPrefString("piperModelPath", "").trim().isEmpty()) {
                    File model = new File(cfg.getParentFile(), "voices\\en_US-libritts-high.onnx");
                    if (model.isFile()) {
                        Globals.savePrefString("piperModelPath", model.getAbsolutePath());
                    }
                }
                System.out.println("[Kindroid] seeded Piper model from " + cfg.getAbsolutePath());
            } catch (Exception e) {
                System.err.println("[Kindroid] could not import Gwen prefs: " + e.getMessage());
            }
        }
        if (Globals.loadPrefString("kindroidTtsProvider", "").trim().isEmpty()) {
            Globals.savePrefString("kindroidTtsProvider", "elevenlabs");
        }
        if (Globals.loadPrefString("whisperModel", "").trim().isEmpty()) {
            Globals.savePrefString("whisperModel", KindroidStt.defaultModel());
        }
    }

    private static File resolveGwenConfig() {
        String configured = Globals.loadPrefString("gwenConfigPath", "").trim();
        if (!configured.isEmpty() && new File(configured).isFile()) {
            return new File(configured);
        }
        return null;
    }

    private static String yamlScalar(File file, String section, String key) throws Exception {
        Pattern sec = Pattern.compile("^" + Pattern.quote(section) + ":\\s*$");
        Pattern kv = Pattern.compile("^\\s+" + Pattern.quote(key) + ":\\s*(.*)$");
        boolean inSection = false;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.matches("^[A-Za-z0-9_]+:\\s*$") || line.matches("^[A-Za-z0-9_]+:\\s+\\S.*")) {
                    inSection = sec.matcher(line).matches();
                    if (!inSection && line.startsWith(section + ":")) {
                    }
                    continue;
                }
                if (!inSection) {
                    continue;
                }
                if (line.matches("^[A-Za-z0-9_]+:.*")) {
                    inSection = false;
                    continue;
                }
                Matcher m = kv.matcher(line);
                if (m.matches()) {
                    String v = m.group(1).trim();
                    int hash = v.indexOf(" #");
                    if (hash > 0) {
                        v = v.substring(0, hash).trim();
                    }
                    if ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"))) {
                        v = v.substring(1, v.length() - 1);
                    }
                    return v.trim();
                }
            }
        }
        return "";
    }
}
