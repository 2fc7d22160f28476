package com.cyvonor.ChatterGames;

import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Offline Windows speech fallback using System.Speech recognition and
 * synthesis, run through a PowerShell script.
 */
final class KindroidWindowsSpeech {
  private KindroidWindowsSpeech() {}

  static String transcribe(final File wav) {
    if(wav == null || !wav.isFile()) return "";
    final String script =
        "Add-Type -AssemblyName System.Speech\n"
      + "$e = New-Object System.Speech.Recognition.SpeechRecognitionEngine([Globalization.CultureInfo]::GetCultureInfo('en-US'))\n"
      + "$e.SetInputToWaveFile('" + psLiteral(wav.getAbsolutePath()) + "')\n"
      + "$e.LoadGrammar((New-Object System.Speech.Recognition.DictationGrammar))\n"
      + "$r = $e.Recognize()\n"
      + "if ($r) { $r.Text }\n"
      + "$e.Dispose()\n";
    return runPowerShell(script, 40);
  }

  static File speakToWav(final String text) {
    if(text == null || text.trim().isEmpty()) return null;
    try {
      final File out = File.createTempFile("kindroid-out-", ".wav");
      // PowerShell also treats typographic single quotes as quote characters.
      final String cleaned = text.replace("\"", "'")
        .replace("\u2018", "'").replace("\u2019", "'").replace("\u201A", "'").replace("\u201B", "'");
      // Single-quoted literal so $ and backticks in the text are not expanded.
      final String script =
          "Add-Type -AssemblyName System.Speech\n"
        + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer\n"
        + "$s.SetOutputToWaveFile('" + psLiteral(out.getAbsolutePath()) + "')\n"
        + "$s.Speak('" + psLiteral(cleaned.replace("\r", " ").replace("\n", " ")) + "')\n"
        + "$s.Dispose()\n";
      final String err = runPowerShell(script, 60);
      if(out.isFile() && out.length() > 44L) return out;
      System.err.println("[Kindroid TTS] " + err);
    } catch(final Exception e) {
      System.err.println("[Kindroid TTS] " + e.getMessage());
    }
    return null;
  }

  private static String psLiteral(final String path) {
    return path.replace("'", "''");
  }

  private static String runPowerShell(final String script, final int timeoutSec) {
    File ps1 = null;
    try {
      ps1 = File.createTempFile("kindroid-speech-", ".ps1");
      try(final OutputStreamWriter w = new OutputStreamWriter(
          Files.newOutputStream(ps1.toPath()), StandardCharsets.UTF_8)) { w.write(script); }
      final ProcessBuilder pb = new ProcessBuilder(
        "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
        "-File", ps1.getAbsolutePath());
      pb.redirectErrorStream(true);
      final Process p = pb.start();
      final byte[] out = p.getInputStream().readAllBytes();
      if(!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        return "";
      }
      return new String(out, StandardCharsets.UTF_8).trim();
    } catch(final Exception e) {
      return e.getMessage() == null ? "" : e.getMessage();
    } finally {
      if(ps1 != null) {
        try { Files.deleteIfExists(ps1.toPath()); } catch(final Exception ignore) {}
      }
    }
  }
}
