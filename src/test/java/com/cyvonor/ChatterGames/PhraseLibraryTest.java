/*
 * Checks that Mc3LiveLibrary refuses a phrase library download whose digest does not match, whose
 * chunks arrive out of order, which stops a chunk short, or whose revision is not 64 lower-case
 * hex characters, and that it accepts the same text sent whole and in order. Each download opens a
 * request with begin, feeds chunks through receive on one shared connection object, abandons the
 * request, then reads refused(). current() shows what ended up installed.
 */
package com.cyvonor.ChatterGames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvonor.Messages.ServerLibraryChunk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The checks Mc3LiveLibrary makes on the chunks of a phrase library download. */
class PhraseLibraryTest {

    /**
     * A plain object whose identity stands for the connection; the same instance goes to begin and
     * to every receive call.
     */
    private final Object connection = new Object();

    /**
     * Builds a version 1 library JSON with the given revision and `phrases` entries of type
     * chess-ai-quiet with ids p0, p1 and so on; 120 phrases make the text longer than 8000
     * characters, so it splits into three 4000-character chunks.
     */
    private static String library(String revision, int phrases) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < phrases; i++) {
            list.put(new JSONObject().put("Type", "chess-ai-quiet").put("Id", "p" + i).put("Phrase", "Phrase number " + i + " of the test library."));
        }
        return new JSONObject().put("version", 1).put("revision", revision).put("phrases", list).toString();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 255 gives the byte's unsigned value 0..255, so each byte prints as
            // exactly two hex digits and the digest is 64 characters.
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    /** Sends text in 4000-char chunks in the given index order; returns whether the download was refused. */
    private boolean download(String text, String digest, int... order) {
        // A nanoTime-based id gives each download its own request.
        String id = "req-" + System.nanoTime();
        // Ceiling division: for example 8100 characters give (8100 + 3999) / 4000 = 3 chunks.
        int count = (text.length() + 3999) / 4000;
        Mc3LiveLibrary.begin(id, connection);
        // With no order given every index 0..count-1 is sent in turn; a given order may skip or
        // repeat indices or send them out of sequence.
        for (int index : order.length == 0 ? java.util.stream.IntStream.range(0, count).toArray() : order) {
            ServerLibraryChunk chunk = new ServerLibraryChunk();
            chunk.requestId = id;
            chunk.index = index;
            chunk.count = count;
            chunk.digest = digest;
            // Math.min keeps the last, shorter chunk inside the text.
            chunk.text = text.substring(index * 4000, Math.min(text.length(), index * 4000 + 4000));
            Mc3LiveLibrary.receive(connection, chunk);
        }
        Mc3LiveLibrary.abandon(id);
        return Mc3LiveLibrary.refused();
    }

    @Test
    void aBadDigestAnOutOfOrderChunkAndAWrongRevisionAreRefused() throws Exception {
        // The revision is itself a SHA-256 hex string, so it has the accepted form, and the
        // nanoTime input makes it new on each run.
        String good = library(sha256("revision " + System.nanoTime()), 120);
        assertTrue(good.length() > 8000, "three chunks");
        String badRevision = library("r" + System.nanoTime(), 1);

        // Hashing the text plus a space gives a digest that cannot match the chunks sent.
        assertTrue(download(good, sha256(good + " "), 0, 1, 2), "bad digest");
        assertTrue(download(good, sha256(good), 1, 0, 2), "out of order");
        assertTrue(download(good, sha256(good), 0, 1), "stopped short");
        assertTrue(download(badRevision, sha256(badRevision)), "revision not 64 lower-case hex");
        JSONObject before = Mc3LiveLibrary.current();
        // If anything is installed, its revision must not be the one from the refused downloads.
        assertFalse(before != null && good.contains(before.getString("revision")), "nothing refused was installed");

        assertFalse(download(good, sha256(good)), "the same library, in order and whole, is taken");
        assertEquals(new JSONObject(good).getString("revision"), Mc3LiveLibrary.current().getString("revision"));
    }
}
