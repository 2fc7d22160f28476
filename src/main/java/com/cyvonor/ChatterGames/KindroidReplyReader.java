/*
 * Collects the text of a streamed reply and echoes each piece to an optional console stream as it
 * arrives. `read` picks a reader from the content type. A server-sent-events response is parsed
 * event by event, and each event's data goes through `eventText` to pull out its text. Any other
 * response is copied through as raw characters. The returned string is the accepted text, except
 * when a structured payload cannot be read: then `readEvents` returns an empty string.
 */
package com.cyvonor.ChatterGames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KindroidReplyReader {
  static String read(Reader stream, String contentType, PrintStream live) throws IOException {
    // The content-type check ignores case, so "Text/Event-Stream; charset=utf-8" still selects the
    // event parser.
    return contentType.toLowerCase(Locale.ROOT).contains("text/event-stream")
      ? readEvents(stream, live) : readStreaming(stream, live);
  }

  static String readStreaming(Reader stream, PrintStream live) throws IOException {
    // When `live` is null the writer discards everything, so the loop below needs no null checks.
    final StringBuilder accepted = new StringBuilder(); final Writer out = live == null ? Writer.nullWriter() : new OutputStreamWriter(live, StandardCharsets.UTF_8);
    final char[] buf = new char[256]; int n;
    // Each chunk is flushed as soon as it is written, so partial output appears immediately rather
    // than when the buffer fills.
    while ((n = stream.read(buf)) != -1) { accepted.append(buf,0,n); out.write(buf,0,n); out.flush(); }
    out.flush(); return accepted.toString();
  }

  static String readEvents(Reader source, PrintStream live) throws IOException {
    final BufferedReader reader = new BufferedReader(source); final Writer out = live == null ? Writer.nullWriter() : new OutputStreamWriter(live, StandardCharsets.UTF_8);
    final StringBuilder accepted = new StringBuilder(), data = new StringBuilder(); String line, event = ""; boolean first = true;
    while ((line = reader.readLine()) != null) {
      // A byte-order mark is stripped only from the first line, before field parsing sees it.
      if (first && line.startsWith("\uFEFF")) line = line.substring(1); first = false;
      // A blank line ends one event. Its `event` name and buffered data are acted on here and then
      // reset at the bottom of this block.
      if (line.isEmpty()) {
        if ("error".equalsIgnoreCase(event)) throw new IllegalStateException("Server sent a streaming error event; inspect the group before retrying.");
        if ("done".equalsIgnoreCase(event) || "end".equalsIgnoreCase(event)) return accepted.toString(); 
        if (data.length() > 0) {
          // Every data line was stored with a trailing newline, and this drops only the last one.
          // For example, data lines "a" and "b" give the payload "a\nb".
          final String payload = data.substring(0, data.length()-1); if ("[DONE]".equals(payload.trim()) || "done".equalsIgnoreCase(event) || "end".equalsIgnoreCase(event)) return accepted.toString();
          // An unreadable payload discards all text accepted so far and returns an empty string.
          final String token = eventText(payload); if (token == null) { if (live != null) live.println("\nUnrecognized structured stream payload; recovering from saved history instead."); return ""; }
          accepted.append(token); out.write(token); out.flush();
        }
        data.setLength(0); event = ""; continue;
      }
      // Lines starting with a colon are comments. Otherwise the field ends at the first colon and
      // one leading space is removed from the value, so "data: hi" gives field "data" and value
      // "hi".
      if (line.startsWith(":")) continue; final int colon = line.indexOf(':'); final String field = colon < 0 ? line : line.substring(0, colon); String value = colon < 0 ? "" : line.substring(colon + 1); if (value.startsWith(" ")) value = value.substring(1);
      // The buffered data of a single event is capped at 65536 characters, counting the stored
      // newlines.
      if ("data".equals(field)) { data.append(value).append('\n'); if (data.length() > 65536) throw new IllegalStateException("Oversized stream event; stopped without retry."); }
      else if ("event".equals(field)) event = value;
    }
    // At end of input, data from an event not followed by a blank line is never appended.
    return accepted.toString();
  }

  private static String eventText(final String payload) {
    final String trimmed = payload.trim();
    // A quoted payload is decoded as a JSON string by wrapping it in an array, which also turns
    // escapes like \n into characters.
    if (trimmed.startsWith("\"")) { try { return new JSONArray("[" + trimmed + "]").getString(0); } catch (final JSONException ordinary) { return null; } }
    // A payload that is not JSON-shaped is returned untrimmed, so surrounding spaces between
    // tokens are kept.
    if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return payload;
    try {
      final JSONObject object = new JSONObject(trimmed);
      if (object.has("error")) throw new IllegalStateException("Server reported a streaming error; inspect the saved group before retrying.");
      // The first of these keys holding a string wins. A non-string `delta` falls through to the
      // nested `delta.content` check on the next line.
      for (final String key : List.of("token","text","content","delta")) { final Object value = object.opt(key); if (value instanceof String text) return text; }
      JSONObject delta = object.optJSONObject("delta"); if (delta != null && delta.opt("content") instanceof String text) return text;
      // This follows the `choices` shape: text comes from the first choice's `delta.content`, else
      // its `text`, and a bare `finish_reason` yields no text.
      final JSONArray choices = object.optJSONArray("choices"); if (choices != null && !choices.isEmpty()) { final JSONObject first = choices.getJSONObject(0); delta = first.optJSONObject("delta"); if (delta != null) return delta.optString("content", ""); if (first.opt("text") instanceof String text) return text; if (first.has("finish_reason")) return ""; }
      // Usage or done records give empty text rather than null, so they do not abort the stream. A
      // payload starting with "[" fails to parse as an object and lands in the catch.
      if (object.has("usage") || object.has("done")) return ""; return null;
    } catch (final JSONException ordinary) { return null; }
  }
}
