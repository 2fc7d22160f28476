/*
 * Provides speech recognition and synthesis on Windows by generating a small PowerShell script
 * that uses the System.Speech assemblies. `runPowerShell` writes the script to a temporary file,
 * runs it with a timeout, and returns its captured output. Text placed into script literals goes
 * through `psLiteral` so it stays inside single quotes.
 */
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

  /**
   * Returns an empty string for a missing file, a timeout, or a script failure, because error
   * output is discarded for this call.
   */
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
    // Recognition uses the en-US dictation grammar, and `Recognize` returns at most one phrase, so
    // only the first phrase is transcribed.
    return runPowerShell(script, 40, false);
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
      final String err = runPowerShell(script, 60, true);
      // A file larger than 44 bytes holds more than a bare WAV header, so it is taken as real
      // audio.
      if(out.isFile() && out.length() > 44L) return out;
      Files.deleteIfExists(out.toPath());
      // `err` holds the script's combined output and errors, or the exception message if it could
      // not run.
      System.err.println("[Kindroid TTS] " + err);
    } catch(final Exception e) {
      System.err.println("[Kindroid TTS] " + e.getMessage());
    }
    return null;
  }

  private static String psLiteral(final String text) {
    // Inside a single-quoted PowerShell string a quote is escaped by doubling it, so "it's"
    // becomes 'it''s'.
    return text.replace("'", "''");
  }

  /** Output of the script; with {@code withErrors}, also its error output or why it could not run. */
  private static String runPowerShell(final String script, final int timeoutSec, final boolean withErrors) {
    File ps1 = null;
    File log = null;
    try {
      ps1 = File.createTempFile("kindroid-speech-", ".ps1");
      log = File.createTempFile("kindroid-speech-", ".log");
      // Byte-order mark: Windows PowerShell reads a script without one in the ANSI code page.
      try(final OutputStreamWriter w = new OutputStreamWriter(
          Files.newOutputStream(ps1.toPath()), StandardCharsets.UTF_8)) { w.write('\uFEFF'); w.write(script); }
      final ProcessBuilder pb = new ProcessBuilder(
        "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
        "-File", ps1.getAbsolutePath());
      // With `withErrors`, standard error goes into the same log. Otherwise it is thrown away.
      pb.redirectErrorStream(withErrors);
      if(!withErrors) pb.redirectError(ProcessBuilder.Redirect.DISCARD);
      pb.redirectOutput(log);
      final Process p = pb.start();
      // A timeout forcibly kills the process and returns an empty string, even when errors were
      // requested.
      if(!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        return "";
      }
      return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
    } catch(final Exception e) {
      return !withErrors || e.getMessage() == null ? "" : e.getMessage();
    } finally {
      // Both temporary files are deleted on every path, including timeouts and failures.
      if(ps1 != null) {
        try { Files.deleteIfExists(ps1.toPath()); } catch(final Exception ignore) {}
      }
      if(log != null) {
        try { Files.deleteIfExists(log.toPath()); } catch(final Exception ignore) {}
      }
    }
  }
}
