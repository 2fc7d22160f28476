package com.cyvonor.ChatterGames;

import com.cyvonor.Auth.FirebaseSession;
import com.cyvonor.Messages.ServerLlmReply;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Companion memory from chat. After each line the player types to the companion, the local model
 * (through the game server, "local:memory") answers {"updates":[{topic,key,op,value}...]}; an update
 * is kept (LocalPlayerMemory) only when the player's own line supports it.
 */
public final class PlayerFactExtraction {
	private PlayerFactExtraction() {}

	/** The last question the companion asked each player: the evidence sent with the player's next line. */
	private static final Map<String, String> lastQuestion = new ConcurrentHashMap<>();

	/** Topics and the words that name them in a question or a starter, first match wins. */
	private static final String[][] TOPICS = {
		{"occupation", "job", "work", "occupation", "career", "profession"},
		{"location", "live", "city", "town", "country", "hometown", "where are you from"},
		{"children", "kids", "children", "son", "daughter"},
		{"relationship", "partner", "wife", "husband", "girlfriend", "boyfriend", "married"},
		{"pets", "pet", "pets", "dog", "cat"},
		{"music", "music", "song", "songs", "band"},
		{"food", "food", "eat", "meal", "cook"},
		{"learning", "learning", "study", "studying", "school", "university"},
		{"plans", "plan", "plans", "weekend", "holiday", "trip"},
		{"hobbies", "hobby", "hobbies", "outside of games", "free time", "spare time"},
		{"games", "this game", "games"}
	};

	/** After each line the player types to the companion: asks the game server's local model which
	 *  facts the line states and stores those it supports. Returns at once; the request runs on its own thread. */
	public static void afterPlayerLine(Main app, String message) {
		FirebaseSession session = app == null ? null : app.getFirebaseSession();
		if (session == null || message == null || message.trim().isEmpty()) return;
		String id = session.getLocalId(), name = app.getMyUsername(), line = message.trim();
		Thread extraction = new Thread(() -> extract(app, session, id, name, line), "player-fact-extraction");
		extraction.setDaemon(true);
		extraction.start();
	}

	private static void extract(Main app, FirebaseSession session, String id, String name, String message) {
		try {
			// remove() consumes the question, so it serves as evidence for one line only, even if
			// the request then fails.
			ServerLlmReply reply = CommsClient.requestLocalLlm(id, "local:memory", message, java.util.Objects.toString(lastQuestion.remove(id), ""), 20);
			// The reply text is parsed as JSON; a parse failure lands in the catch below and is
			// only logged.
			if (!"OK".equals(reply.status)) { System.out.println("[Local memory] No facts: " + reply.status + " (" + reply.reason + ")"); return; }
			// The check lets the store tell whether the session that started this request is still
			// the app's current one.
			LocalPlayerMemory.accept(id, name, message, new JSONObject(reply.text), () -> app.getFirebaseSession() == session);
		} catch (Exception e) {
			System.out.println("[Local memory] Fact extraction failed: " + e.getMessage());
		}
	}

	/** An update names its topic, key and op; a stored value must be in the player's own words. */
	static boolean valid(JSONObject update, String playerMessage) {
		// opt plus instanceof rejects both missing fields and non-string values such as numbers.
		if (!(update.opt("topic") instanceof String) || !(update.opt("key") instanceof String) || !(update.opt("op") instanceof String)) return false;
		String op = update.getString("op");
		// Topic: 1 to 40 chars, starting with a letter. Key: 1 to 60. Op: 1 to 20 lowercase
		// letters.
		if (!update.getString("topic").matches("[a-z][a-z0-9_-]{0,39}") || !update.getString("key").matches("[a-z0-9_-]{1,60}") || !op.matches("[a-z]{1,20}")) return false;
		// These ops carry no value, so they skip the evidence check.
		if (op.equals("delete") || op.equals("decline")) return true;
		if (!(update.opt("value") instanceof String) || playerMessage == null) return false;
		String value = plain(update.getString("value"));
		return !value.isEmpty() && value.length() <= 200 && plain(playerMessage).contains(value);
	}

	/** The topic a question or starter asks about, or "" when it names none. */
	static String topic(String text) {
		// Non-alphanumerics become spaces and the text is padded so only whole words match. "Where
		// do you live?" becomes " where do you live ", which hits " live " and gives location.
		String said = " " + (text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ")) + " ";
		for (String[] topic : TOPICS)
			for (int i = 1; i < topic.length; i++) if (said.contains(" " + topic[i] + " ")) return topic[0];
		return "";
	}

	/** The companion asked this player a question; the player's next line is read as its answer. */
	static void question(String playerId, String questionText) {
		// Blank input is ignored; only the latest question per player is kept.
		if (playerId == null || playerId.trim().isEmpty() || questionText == null || questionText.trim().isEmpty()) return;
		lastQuestion.put(playerId, questionText.trim());
	}

	private static String plain(String text) {
		return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}
}
