/*
 * Handles preferences for the voice features, stored through `Globals`. It writes default speech
 * providers where none are set. It can also resolve a configured config-file path and read one
 * indented scalar from a named top-level section of a YAML-like file with a simple line scanner.
 */
package com.cyvonor.ChatterGames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Provider/model preferences for the standalone Kindroid voice experience. */
public final class KindroidVoicePrefs {
  private KindroidVoicePrefs() {}

  public static void fillDefaultsIfEmpty() {
    // Only fills in standalone defaults for preferences that are still unset.
    if(Globals.loadPrefString("kindroidTtsProvider", "").trim().isEmpty())
      Globals.savePrefString("kindroidTtsProvider", "elevenlabs");
    if(Globals.loadPrefString("whisperModel", "").trim().isEmpty())
      Globals.savePrefString("whisperModel", KindroidStt.defaultModel());
  }

  private static File resolveGwenConfig() {
    final String configured = Globals.loadPrefString("gwenConfigPath", "").trim();
    // A path that is blank or does not name an existing regular file gives null.
    return !configured.isEmpty() && new File(configured).isFile() ? new File(configured) : null;
  }

  /**
   * Not a YAML parser: it finds the top-level `section:` line, then the first indented `key:
   * value` under it. It returns an empty string if none is found.
   */
  private static String yamlScalar(final File file, final String section, final String key) throws Exception {
    final Pattern sec = Pattern.compile("^" + Pattern.quote(section) + ":\\s*$");
    final Pattern kv = Pattern.compile("^\\s+" + Pattern.quote(key) + ":\\s*(.*)$");
    boolean inSection = false;
    try(final BufferedReader br = new BufferedReader(new FileReader(file))) {
      String line;
      while((line = br.readLine()) != null) {
        // Any top-level key line switches the section on or off. A key with an inline value such
        // as "name: x" never opens a section.
        if(line.matches("^[A-Za-z0-9_]+:\\s*$") || line.matches("^[A-Za-z0-9_]+:\\s+\\S.*")) {
          inSection = sec.matcher(line).matches();
          if(!inSection && line.startsWith(section + ":")) { /* same-line map ignored */ }
          continue;
        }
        if(!inSection) continue;
        // A top-level key with no space after the colon, such as "a:b", also ends the section.
        if(line.matches("^[A-Za-z0-9_]+:.*")) { inSection = false; continue; }
        final Matcher m = kv.matcher(line);
        if(m.matches()) {
          String v = m.group(1).trim();
          // A comment is stripped only when a space precedes the "#", so "a#b" is kept whole and
          // "a # note" becomes "a".
          final int hash = v.indexOf(" #");
          if(hash > 0) v = v.substring(0, hash).trim();
          // One matching pair of outer quotes is removed, so "'x'" gives x. Escapes inside are
          // left as written.
          if((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'")))
            v = v.substring(1, v.length() - 1);
          return v.trim();
        }
      }
    }
    return "";
  }
}
