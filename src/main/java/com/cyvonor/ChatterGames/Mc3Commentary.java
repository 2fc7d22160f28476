/*
 * Supplies commentary text and audio URLs from a phrase library, preferring the copy from
 * Mc3LiveLibrary, then a file on disk, then a resource in the jar. canonical maps variant category
 * ids to library names and is applied on both sides of each category comparison. choose uses an
 * approved phrase for wired categories three times in four, otherwise the caller's fallback, and
 * eventName prefixes a game-state word when the text lacks it.
 */
package com.cyvonor.ChatterGames;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** Approved commentary phrases and CDN audio mappings. */
public final class Mc3Commentary {
	/**
	 * Loaded once under the class lock; a missing resource caches an empty object.
	 */
	private static JSONObject bundled;
	private Mc3Commentary() {}

	/**
	 * The disk file is reread on every call; any failure logs and returns an empty object that is
	 * not cached.
	 */
	static JSONObject manifest() {
		JSONObject live = Mc3LiveLibrary.current();
		if (live != null) return live;
		File file = new File("assets/Commentary/mc3-library.json");
		try {
			if (file.isFile()) return new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			synchronized (Mc3Commentary.class) {
				if (bundled == null) try (InputStream in = Mc3Commentary.class.getResourceAsStream("/Commentary/mc3-library.json")) {
					bundled = in == null ? new JSONObject() : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				return bundled;
			}
		} catch (Exception e) {
			System.err.println("[MC3 commentary] library unavailable: " + e.getClass().getSimpleName());
			return new JSONObject();
		}
	}

	public static String diagnostics() {
		JSONObject data = manifest();
		JSONArray phrases = data.optJSONArray("phrases");
		JSONArray clips = data.optJSONArray("clips");
		String revision = data.optString("revision", "none");
		return "\n=== Phrase library ===\nSource: "
			+ (Mc3LiveLibrary.current()!=null?"Downloaded metadata cache":"Bundled fallback")
			+ "\nApproved phrases: " + (phrases == null ? 0 : phrases.length())
			+ "\nAudio references: " + (clips == null ? 0 : clips.length())
			+ "\nRevision: "+revision+"\nSync: "+CommsClient.libraryRefreshStatus()
			+ "\nAudio is fetched on demand; this download contains metadata only.\n";
	}
	/** Maps variant category ids to the category names used by the library. */
	public static String canonical(String category) {
		// Examples: null gives free-chat, chess-ai-capture-queen gives chess-ai-capture,
		// othello-game-over-human gives othello-game-over-human-wins.
		if (category == null) return "free-chat";
		if (category.equals("connect4-ai-block")) return "connect4-human-threat";
		if (category.matches("chess-(ai|human)-capture-.+"))
			return category.startsWith("chess-ai-") ? "chess-ai-capture" : "chess-human-capture";
		if (category.matches("(chess|checkers|othello)-game-over-human")) return category + "-wins";
		return category;
	}
	public static String choose(String category, String fallback) {
		return choose(manifest(), canonical(category), fallback, Math.random());
	}
	/**
	 * A category absent from wiredCategories, or a roll of 0.75 or more, returns the fallback, for
	 * example roll 0.8. Otherwise a separate random draw picks among phrases without tag
	 * placeholders, falling back when none qualify.
	 */
	static String choose(JSONObject library, String category, String fallback, double roll) {
		JSONArray wired = library.optJSONArray("wiredCategories");
		boolean supported = false;
		if (wired != null) for (int i = 0; i < wired.length(); i++) supported |= category.equals(wired.optString(i));
		if (!supported || roll >= .75) return eventName(category, fallback);
		java.util.List<String> choices = new java.util.ArrayList<>();
		JSONArray phrases = library.optJSONArray("phrases");
		if (phrases != null) for (int i = 0; i < phrases.length(); i++) {
			JSONObject row = phrases.optJSONObject(i);
			if (row == null || !category.equals(canonical(row.optString("Type")))) continue;
			String phrase = row.optString("Phrase").trim();
			if (!phrase.isEmpty() && !phrase.matches(".*<[A-Za-z][^>]*>.*")) choices.add(phrase);
		}
		String selected = choices.isEmpty() ? fallback : choices.get((int)(Math.random()*choices.size()));
		return eventName(category, selected);
	}
	/**
	 * Checkmate is tested before check, so a checkmate category never gets Check. The word
	 * boundary means "checked" does not count: chess-ai-check with "You checked out" becomes
	 * "Check. You checked out".
	 */
	static String eventName(String category, String text) {
		if (text == null) text = "";
		String lower = text.toLowerCase(java.util.Locale.ROOT);
		if (category.endsWith("-checkmate") && !lower.contains("checkmate")) return "Checkmate. " + text;
		if (category.equals("chess-stalemate") && !lower.contains("stalemate")) return "Stalemate. " + text;
		if (category.endsWith("-check") && !lower.matches("(?s).*\\bcheck\\b.*")) return "Check. " + text;
		return text;
	}
	/**
	 * Scans from the end so later rows win, requires all five fields to match, and returns only
	 * https URLs; a matching row with another scheme lets the scan continue, and no match yields
	 * an empty string.
	 */
	static String clipUrl(JSONObject library, String category, String phrase, String engine, String voice, String model) {
		JSONArray clips = library.optJSONArray("clips"); if (clips != null) for (int i=clips.length()-1; i>=0; i--) {
			JSONObject row = clips.optJSONObject(i);
			if (row!=null && canonical(category).equals(canonical(row.optString("category"))) && phrase.equals(row.optString("phrase")) && engine.equals(row.optString("engine"))
				&& voice.equals(row.optString("voiceId")) && model.equals(row.optString("model"))) {
				String url = row.optString("cdn_url"); if (url.startsWith("https://")) return url;
			}
		}
		return "";
	}
	public static String clipUrl(String category, String phrase, String engine, String voice, String model) {
		return clipUrl(manifest(), category, phrase, engine, voice, model);
	}
}
