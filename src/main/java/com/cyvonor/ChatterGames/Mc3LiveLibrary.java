/*
 * Keeps one JSON phrase library in memory and in a disk cache, and replaces it only with a
 * complete, digest-checked, schema-valid update received in chunks. current() reads the cache file
 * lazily, once. begin() opens a transfer tied to a request id and a connection object, receive()
 * appends chunks in index order, and abandon() drops the transfer. A bad chunk discards the
 * transfer, sets the refused flag and keeps the previous library.
 */
package com.cyvonor.ChatterGames;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates and installs a server-supplied approved phrase and audio metadata index. */
final class Mc3LiveLibrary {
	private static volatile JSONObject live;
	private static boolean loaded;
	private static String requestId = "", digest = ""; private static int next, count; private static StringBuilder incoming;
	private static Path file() { return Globals.getWritableDir().toPath().resolve(".chattergames/mc3-library-cache.json"); }

	static synchronized JSONObject current() {
		// loaded is set before the read, so a missing, oversized or invalid file is tried only
		// once and live stays null until an update arrives.
		if (!loaded) { loaded = true; try { byte[] bytes = Files.readAllBytes(file()); if (bytes.length <= 4_194_304) live = validate(new String(bytes, StandardCharsets.UTF_8)); } catch (Exception ignored) {} }
		return live;
	}

	static JSONObject validate(String text) {
		JSONObject data = new JSONObject(text); JSONArray phrases = data.getJSONArray("phrases");
		if (data.getInt("version") != 1 || !data.getString("revision").matches("[a-f0-9]{64}") || phrases.length() > 5_000)
			throw new IllegalArgumentException("Library schema");
		java.util.Set<String> ids = new java.util.HashSet<>();
		// ids.add returns false on a repeated Id, so a duplicate rejects the whole library, not
		// just that phrase.
		for (int i=0;i<phrases.length();i++) { JSONObject p=phrases.getJSONObject(i); if (!p.getString("Type").matches("[a-z0-9-]{1,81}") || p.getString("Phrase").isEmpty()
			|| p.getString("Phrase").length()>2_000 || !p.getString("Id").matches("[a-zA-Z0-9_-]{1,100}") || !ids.add(p.getString("Id"))) throw new IllegalArgumentException("Library phrase"); }
		return data;
	}

	static synchronized void begin(String id, Object source) { requestId=id; connection=source; incoming=new StringBuilder(); next=0; count=0; digest=""; refused=false; }
	/**
	 * refused is set only if some chunk was already accepted, so abandoning before any data leaves
	 * the flag unchanged.
	 */
	static synchronized void abandon(String id) { if (requestId.equals(id)) { refused |= incoming != null && next > 0; incoming=null; connection=null; } }
	/** True when the last request's chunks were refused or stopped short (an OK reply alone means "unchanged"). */
	static synchronized boolean refused() { return refused; }
	private static boolean refused;
	private static Object connection;
	static synchronized void receive(Object source, com.cyvonor.Messages.ServerLibraryChunk chunk) {
		// Chunks from another connection or a stale request are ignored without counting as a
		// refusal.
		if (incoming == null || source != connection || !requestId.equals(chunk.requestId)) return;
		try {
			if (chunk.count < 1 || chunk.count > 1_100 || chunk.index != next || chunk.text.length() > 4_000 || incoming.length() + chunk.text.length() > 4_194_304)
				throw new IllegalArgumentException("Library chunks");
			// The first chunk fixes count and digest for the transfer. With count 3, chunks must
			// arrive as indices 0, 1, 2 and repeat the same digest.
			if (next == 0) { count = chunk.count; digest = chunk.digest; }
			if (count != chunk.count || !digest.equals(chunk.digest)) throw new IllegalArgumentException("Library changed");
			incoming.append(chunk.text); next++;
			if (next == count) {
				byte[] bytes = incoming.toString().getBytes(StandardCharsets.UTF_8);
				if (bytes.length > 4_194_304 || !digest.equals(hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes)))) throw new IllegalArgumentException("Library digest");
				JSONObject accepted = validate(incoming.toString());
				Files.createDirectories(file().getParent());
				// The temp file sits in the cache directory so the move replaces the cache whole;
				// deleteIfExists only removes a file the move left behind.
				Path temp = Files.createTempFile(file().getParent(), "mc3-library-", ".json");
				try { Files.write(temp, bytes); Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING); }
				finally { Files.deleteIfExists(temp); }
				live = accepted; loaded = true; incoming = null;
				System.out.println("[MC3 library] updated revision=" + accepted.optString("revision") + " phrases=" + accepted.getJSONArray("phrases").length());
			}
		} catch (Exception invalid) { incoming = null; refused = true; System.out.println("[MC3 library] Invalid update; keeping previous library"); }
	}
	/**
	 * b & 255 maps negative bytes into 0 to 255, so each byte gives exactly two lowercase hex
	 * digits, e.g. -1 becomes "ff".
	 */
	private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte b : bytes) out.append(String.format("%02x", b & 255)); return out.toString(); }
}
