package com.cyvonor.ChatterGames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Text-to-speech for Kindroid commentary.
 *
 * <p>Eleven Labs is the configured provider, reached through the TTS proxy or,
 * for local-only testing, directly with an API key. When it fails, synthesis
 * falls back to Piper via the proxy and finally to Windows SAPI. Kokoro (a local
 * Python generator) is also supported as a provider.</p>
 *
 * <p>Synthesised clips are cached on disk, keyed by provider, voice, model,
 * volume, category and text, so a repeated phrase needs no new synthesis.</p>
 */
public final class KindroidTts {

	// Shared HTTP client; per-call timeouts are layered on via newBuilder().
	private static final okhttp3.OkHttpClient HTTP = TlsTrust
			.applyTls(new okhttp3.OkHttpClient.Builder())
			.connectTimeout(java.time.Duration.ofSeconds(15))
			.readTimeout(java.time.Duration.ofSeconds(45))
			.writeTimeout(java.time.Duration.ofSeconds(30))
			.followRedirects(true)
			.build();

	// Strip (parenthesised asides) and [expression tags] from speech.
	private static final Pattern ASIDE = Pattern.compile("\\([^)]*\\)|\\[[^\\]]*\\]");

	// Default voice and model until the active character's are chosen via
	// setActiveVoiceConfig().
	private static volatile String activeVoiceId = "B9PDs7mcHTMxHUw5U8Cf";
	private static volatile String activeModel   = "eleven_v4";
	// Per-character gain factor (1.0 = unity), applied by scaling the returned PCM
	// before it is cached.
	private static volatile float  activeVolume  = 1.0f;
	// ElevenLabs voice list rows ([id, name, ..., gender]) used to pick a
	// replacement when a saved voice no longer exists.
	private static volatile List<String[]> voiceCatalog = null;
	/**
	 * Used by fallbackVoiceFor only when no catalogue has been cached.
	 */
	private static volatile java.util.function.Supplier<List<String[]>> voiceCatalogSupplier = null;

	/** Last Eleven Labs speak attempt found the voice id invalid (404 voice_not_found). */
	private static volatile boolean lastVoiceNotFound = false;
	/** Human-readable reason for the last Eleven Labs failure, for the status bar. */
	private static volatile String lastElevenLabsFailure = "";

	// Eleven Labs error bodies carry a machine-readable "status" field.
	private static final Pattern EL_STATUS = Pattern.compile("\"status\"\\s*:\\s*\"([a-z_]+)\"");

	/** Short human-readable reason for a failed HTTP reply, with any status or Retry-After hint. */
	private static String describeHttpFailure(Response resp, String bodySnippet) {
		// Example: a 429 whose body has "status":"too_many_requests" and a Retry-After of 30 gives
		// "rate limited (HTTP 429) [too_many_requests], retry after 30s".
		int code = resp.code();
		String body = bodySnippet == null ? "" : bodySnippet.toLowerCase();
		String reason;
		switch (code) {
			case 401:
			case 403:
				reason = "auth rejected (HTTP " + code + ")";
				break;
			case 402:
				reason = "quota / payment problem (HTTP 402)";
				break;
			case 404:
				reason = body.contains("voice") ? "voice not found (HTTP 404)" : "endpoint not found (HTTP 404)";
				break;
			case 408:
				reason = "server-side request timeout (HTTP 408)";
				break;
			case 422:
				reason = "request rejected as invalid (HTTP 422)";
				break;
			case 429:
				reason = "rate limited (HTTP 429)";
				break;
			case 500:
			case 502:
			case 503:
			case 504:
				reason = "server error (HTTP " + code + ")";
				break;
			default:
				reason = "HTTP " + code;
				break;
		}
		// The body is lowercased first. Only one hint is added: the status field, else quota, else
		// concurrent.
		Matcher m = EL_STATUS.matcher(body);
		if (m.find()) {
			reason = reason + " [" + m.group(1) + "]";
		} else if (body.contains("quota")) {
			reason = reason + " [quota]";
		} else if (body.contains("concurrent")) {
			reason = reason + " [too many concurrent requests]";
		}
		String retryAfter = resp.header("Retry-After");
		if (retryAfter != null && !retryAfter.isEmpty()) {
			reason = reason + ", retry after " + retryAfter + "s";
		}
		return reason;
	}

	/** Short human-readable reason for a failed call, judged by its root cause. */
	private static String describeException(Exception e, long timeoutSeconds) {
		// Judged by the deepest cause. The self-cause check stops a loop on an exception that is
		// its own cause.
		Throwable t = e;
		while (t.getCause() != null && t.getCause() != t) t = t.getCause();
		String msg = t.getMessage() == null ? "" : t.getMessage();
		if (t instanceof UnknownHostException) {
			return "cannot resolve host " + msg + " (no network / DNS)";
		}
		// InterruptedIOException also covers call-timeout cancellation. timeoutSeconds is only
		// echoed in the message.
		if (t instanceof SocketTimeoutException || t instanceof InterruptedIOException
				|| msg.toLowerCase().contains("timeout")) {
			return "timed out after " + timeoutSeconds + "s (slow or dropped connection)";
		}
		// ConnectException is a SocketException, so it must be tested before the general socket
		// case.
		if (t instanceof ConnectException) return "connection refused / unreachable: " + msg;
		if (t instanceof SSLException) return "TLS error: " + msg;
		if (t instanceof SocketException) return "socket error: " + msg + " (connection dropped mid-request?)";
		return t.getClass().getSimpleName() + (msg.isEmpty() ? "" : ": " + msg);
	}

	/** Provider that produced the last clip, for diagnostics. */
	public static String lastProvider() { return lastProvider; }

	/**
	 * Both set by synthesis and by cache hits. Volatile because the getters may run on other
	 * threads.
	 */
	private static volatile String lastProvider = "";
	private static volatile long lastAudioMs = -1L;

	public static long lastAudioMs() { return lastAudioMs; }

	public static String activeVoiceId() { return activeVoiceId; }
	public static String activeModel()   { return activeModel; }

	/** Result of resolving speech audio, including whether this call invoked Eleven Labs. */
	public static final class SpeechResult {
		public final File wav;
		public final boolean cacheHit;
		public final boolean elevenLabsInvoked;

		private SpeechResult(File wav, boolean cacheHit, boolean elevenLabsInvoked) {
			this.wav = wav;
			this.cacheHit = cacheHit;
			this.elevenLabsInvoked = elevenLabsInvoked;
		}
	}

	/** TTS is Eleven Labs. */
	public static String configuredProvider() { return "elevenlabs"; }

	// TTS benchmark: synthesises one short line with the configured provider
	// (bypassing the clip cache), deletes the clip and returns how long synthesis
	// took in ms, or -1 on failure.
	private static final String BENCH_LINE = "Your turn.";

	/**
	 * Bypasses the clip cache, so the time includes any fallback providers that ran.
	 */
	public static long benchmark() {
		String speech = clean(BENCH_LINE);
		long t0 = System.nanoTime();
		File wav = synthesise(speech, configuredProvider());
		long elapsed = (System.nanoTime() - t0) / 1000000L;
		if (wav == null) return -1;
		try { wav.delete(); } catch (Exception ignored) { }
		return elapsed;
	}

	/** Caches the ElevenLabs voice list; a null or empty list is ignored. */
	public static void cacheVoiceCatalog(List<String[]> voices) {
		// A failed or empty fetch never replaces a list that is already cached.
		if (voices != null && !voices.isEmpty()) voiceCatalog = voices;
	}

	/** Supplies the ElevenLabs voice list when none is cached yet. */
	public static void setVoiceCatalogSupplier(java.util.function.Supplier<List<String[]>> s) {
		voiceCatalogSupplier = s;
	}

	/** The cached ElevenLabs voices; empty if not loaded. */
	public static List<String[]> cachedVoiceCatalog() {
		List<String[]> v = voiceCatalog;
		return v == null ? java.util.Collections.emptyList() : v;
	}

	/** The key's ElevenLabs voices (GET /v1/voices) as rows [id, name, category, gender]; empty without a key or on failure. */
	public static List<String[]> fetchVoiceCatalog() {
		List<String[]> rows = new ArrayList<>();
		String apiKey = Globals.elevenLabsApiKey();
		if (apiKey.isEmpty()) return rows;
		Request req = new Request.Builder().url(Globals.elevenLabsBaseUrl() + "/v1/voices")
				.header("xi-api-key", apiKey).build();
		try (Response resp = HTTP.newCall(req).execute()) {
			org.json.JSONArray voices = resp.isSuccessful() && resp.body() != null
					? new org.json.JSONObject(resp.body().string()).optJSONArray("voices") : null;
			for (int i = 0; voices != null && i < voices.length(); i++) {
				org.json.JSONObject v = voices.getJSONObject(i);
				org.json.JSONObject labels = v.optJSONObject("labels");
				rows.add(new String[] { v.optString("voice_id"), v.optString("name"), v.optString("category"),
						labels == null ? "" : labels.optString("gender") });
			}
		} catch (Exception e) {
			System.err.println("[Kindroid TTS] voice list: " + describeException(e, 45));
		}
		return rows;
	}

	// Decides which ElevenLabs voice to use, most specific first:
	//   1. the voice with id wantId, if it is in the list;
	//   2. the first voice whose gender (column 3) matches wantGender;
	//   3. the first voice listed.
	public static String[] chooseVoice(List<String[]> voices, String wantId, String wantGender) {
		// Returns null for a null or empty list. Rows with fewer than four columns are skipped in
		// the gender pass.
		if (voices == null || voices.isEmpty()) return null;
		if (wantId != null && !wantId.isEmpty()) {
			for (String[] v : voices) {
				if (wantId.equals(v[0])) return v;
			}
		}
		if (wantGender != null && !wantGender.isEmpty()) {
			for (String[] v : voices) {
				if (v.length > 3 && wantGender.equalsIgnoreCase(v[3])) return v;
			}
		}
		return voices.get(0);
	}

	/**
	 * When the saved voice id no longer exists in ElevenLabs (for example the voice
	 * was deleted), swap in another voice, preferably of the same gender, persist it
	 * to the roster and return the new id.
	 * Returns null when no fallback could be found (no network / empty catalogue).
	 * Synchronized so concurrent synthesis threads fetch the catalogue only once.
	 */
	private static synchronized String fallbackVoiceFor(String missingId) {
		List<String[]> voices = voiceCatalog;
		if ((voices == null || voices.isEmpty()) && voiceCatalogSupplier != null) {
			try {
				voices = voiceCatalogSupplier.get();
				cacheVoiceCatalog(voices);
			} catch (Exception e) {
				System.err.println("[Kindroid TTS] voice list for fallback: " + e.getMessage());
			}
		}
		// Still no catalogue (supplier missing, failed or empty): no replacement.
		if (voices == null || voices.isEmpty()) return null;
		// Keep the missing voice's gender when the roster records it.
		String gender = "";
		List<Globals.KindroidEntry> roster = Globals.loadKindroidRoster();
		for (Globals.KindroidEntry e : roster) {
			if (missingId.equals(e.voiceId) && e.voiceGender != null && !e.voiceGender.isEmpty()) {
				gender = e.voiceGender;
				break;
			}
		}
		String[] fallback = chooseVoice(voices, "", gender);
		// Returning the missing id itself would only repeat the failed request.
		if (fallback == null || missingId.equals(fallback[0])) return null;
		System.err.println("[Kindroid TTS] voice " + missingId + " no longer exists; using "
				+ fallback[1] + " (" + fallback[0] + ")"
				+ (gender.isEmpty() ? "" : " as the first " + gender + " voice"));
		// Persist into the roster so the saved character follows the change.
		boolean changed = false;
		// Every roster entry that used the missing voice is moved, not just the first.
		for (Globals.KindroidEntry e : roster) {
			if (missingId.equals(e.voiceId)) {
				e.voiceId = fallback[0];
				// Take the new voice's own gender when the catalogue gives one.
				if (fallback.length > 3 && !fallback[3].isEmpty()) e.voiceGender = fallback[3];
				changed = true;
			}
		}
		if (changed) Globals.saveKindroidRoster(roster);
		if (missingId.equals(activeVoiceId)) activeVoiceId = fallback[0];
		return fallback[0];
	}

	public static void setActiveVoiceConfig(String voiceId, String model) {
		setActiveVoiceConfig(voiceId, model, 1.0f);
	}

	public static void setActiveVoiceConfig(String voiceId, String model, float volume) {
		// A blank voice id or model resets to the defaults.
		activeVoiceId = (voiceId != null && !voiceId.trim().isEmpty())
				? voiceId.trim() : "B9PDs7mcHTMxHUw5U8Cf";
		activeModel   = (model   != null && !model.trim().isEmpty())
				? model.trim()   : "eleven_v4";
		// Clamp to a sane range; ignore junk values from a hand-edit.
		activeVolume = (volume > 0.05f && volume <= 4.0f) ? volume : 1.0f;
	}

	/**
	 * Plays a short preview line in the given voice (or the active voice when none
	 * is given). Synthesis runs on a background thread; the clip is then played
	 * through {@code main}.
	 * {@code onStatus} receives short progress text to render near the stage.
	 */
	public static void playPreviewAsync(String voiceId, String model, float volume,
	                                     java.util.function.Consumer<String> onStatus,
	                                     Main main) {
		// The thread is not a daemon. onStatus is called from it, and "" clears the status at the
		// end.
		new Thread(() -> {
			// A blank id falls back to the active voice, so the message below shows only when no
			// voice is active at all.
			String vid = (voiceId != null && !voiceId.trim().isEmpty()) ? voiceId.trim() : activeVoiceId;
			if (vid.isEmpty()) { onStatus.accept("No voice selected."); return; }
			onStatus.accept("Synthesising...");
			// This overload holds the class lock, so a preview waits for any synthesis already
			// running.
			File wav = speakToWav("Hello, I'm ready to play.", vid, model, volume);
			if (wav == null) { onStatus.accept("Preview failed."); return; }
			onStatus.accept("Playing...");
			main.playKindroidWavFile(wav);
			onStatus.accept("");
		}, "kindroid-voice-preview").start();
	}

	private KindroidTts() { }

	/**
	 * Command-line maintenance.
	 * <ul>
	 *   <li>{@code verifyPiper} — checks every Piper voice through the proxy.</li>
	 *   <li>{@code deleteHistory} (default) — optionally deletes one history item given
	 *       as the second argument, then deletes the key's whole Eleven Labs history.</li>
	 * </ul>
	 */
	public static void main(String[] args) {
		System.out.println("[Kindroid TTS] cwd=" + System.getProperty("user.dir"));
		// Exit code 0 on success. verifyPiper exits 1 on any failed voice. deleteHistory exits 1
		// only when no API key is set.
		String cmd = args.length > 0 ? args[0] : "deleteHistory";
		switch (cmd) {
			case "verifyPiper":
				int failures = verifyPiperVoices();
				System.exit(failures == 0 ? 0 : 1);
				break;
			case "deleteHistory":
			default:
				System.out.println("[Kindroid TTS] API key source: " + Globals.elevenLabsApiKeySource());
				// Single-item delete test
				if (args.length > 1 && !args[1].isEmpty()) {
					System.out.println("[Kindroid TTS] Testing single delete of: " + args[1]);
					deleteSingleHistoryItem(args[1]);
				}
				System.out.println("[Kindroid TTS] Deleting all ElevenLabs history...");
				int deleted = deleteAllHistory();
				System.out.println("[Kindroid TTS] Done — " + deleted + " items deleted");
				System.exit(deleted >= 0 ? 0 : 1);
				break;
		}
	}

	/** Deletes a single history item by ID and logs the HTTP response. */
	private static void deleteSingleHistoryItem(String id) {
		// Failures are only logged.
		String apiKey = Globals.elevenLabsApiKey();
		try {
			okhttp3.Request req = new okhttp3.Request.Builder()
					.url(Globals.elevenLabsBaseUrl() + "/v1/history/" + id)
					.header("xi-api-key", apiKey)
					.delete()
					.build();
			try (okhttp3.Response resp = HTTP.newCall(req).execute()) {
				String respBody = resp.body() != null ? resp.body().string() : "";
				System.out.println("[Kindroid TTS] single delete HTTP " + resp.code()
						+ " -- " + respBody);
			}
		} catch (Exception e) {
			System.err.println("[Kindroid TTS] single delete error: " + e.getMessage());
		}
	}

	/** Verifies all Piper catalogue voices through the Piper proxy. Returns failure count. */
	public static int verifyPiperVoices() {
		// A voice passes on HTTP 200 with more than 100 bytes of body.
		String piperUrl = Globals.loadLocalPropertyPublic("piper.proxy.url");
		if (piperUrl == null || piperUrl.isEmpty()) {
			piperUrl = "http://tts-host.example:8000/tts";
		}
		String[][] voices = Globals.PIPER_VOICES;
		int pass = 0, fail = 0;
		for (String[] v : voices) {
			String voiceId = v[0];
			String name = v[1];
			String gender = v.length > 2 ? v[2] : "";
			String body = "{\"text\":\"Hello\",\"model\":\"" + voiceId + "\",\"filename\":\"verify.wav\"}";
			try {
				okhttp3.Request req = new okhttp3.Request.Builder()
						.url(piperUrl).header("Content-Type", "application/json")
						.post(okhttp3.RequestBody.create(body,
								okhttp3.MediaType.get("application/json; charset=utf-8"))).build();
				// A 30 s call timeout per voice replaces the shared client's limits.
				try (okhttp3.Response resp = HTTP.newBuilder()
						.callTimeout(java.time.Duration.ofSeconds(30)).build()
						.newCall(req).execute()) {
					int code = resp.code();
					// The body can be read only once; keep it for the error text too.
					byte[] respBytes = resp.body() != null ? resp.body().bytes() : new byte[0];
					long bytes = respBytes.length;
					if (code == 200 && bytes > 100) {
						System.out.println("[Piper verify] PASS  " + voiceId + " (" + name + ", " + gender + ") " + bytes + " bytes");
						pass++;
					} else {
						String errBody = "";
						// A 200 reply that is too short shows only its size.
						if (code != 200) {
							errBody = new String(respBytes);
						}
						System.err.println("[Piper verify] FAIL  " + voiceId + " (" + name + ", " + gender + ") HTTP " + code + " " + bytes + " bytes" + (errBody.isEmpty() ? "" : " -- " + errBody.substring(0, Math.min(200, errBody.length()))));
						fail++;
					}
				}
			} catch (Exception e) {
				System.err.println("[Piper verify] ERROR " + voiceId + " (" + name + "): " + e.getMessage());
				fail++;
			}
		}
		System.out.println("[Piper verify] " + pass + " passed, " + fail + " failed out of " + voices.length);
		return fail;
	}

	/**
	 * Deletes every item in the Eleven Labs history for the current API key.
	 * Loops through pages (100 items per page) until no items remain, or those that
	 * remain on the last page are refused.
	 *
	 * @return total number of items deleted, or -1 when no API key is configured
	 */
	public static int deleteAllHistory() {
		String apiKey = Globals.elevenLabsApiKey();
		if (apiKey.isEmpty()) {
			System.err.println("[Kindroid TTS] deleteAllHistory: no API key configured");
			return -1;
		}

		int totalDeleted = 0;
		String cursor = null;

		// A failed list request or an exception ends the loop and returns the count deleted so
		// far, not -1.
		try {
			while (true) {
				String url = Globals.elevenLabsBaseUrl() + "/v1/history?page_size=100";
				if (cursor != null) url += "&start_after_history_item_id=" + cursor;

				okhttp3.Request listReq = new okhttp3.Request.Builder()
						.url(url)
						.header("xi-api-key", apiKey)
						.get()
						.build();

				String body;
				try (okhttp3.Response resp = HTTP.newCall(listReq).execute()) {
					if (!resp.isSuccessful() || resp.body() == null) {
						String errBody = resp.body() != null ? resp.body().string() : "";
						System.err.println("[Kindroid TTS] deleteAllHistory: list HTTP "
								+ resp.code() + " -- " + errBody.substring(0, Math.min(300, errBody.length())));
						break;
					}
					body = resp.body().string();
				}

				// Parse history item IDs
				List<String> ids = new ArrayList<>();
				// Ids are matched anywhere in the body text, not read from a parsed list.
				Pattern idPat = Pattern.compile("\"history_item_id\"\\s*:\\s*\"([^\"]+)\"");
				Matcher m = idPat.matcher(body);
				while (m.find()) ids.add(m.group(1));

				// Pagination info
				boolean hasMore = Pattern.compile("\"has_more\"\\s*:\\s*true").matcher(body).find();
				Matcher cursorMat = Pattern.compile("\"last_history_item_id\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
				String nextCursor = cursorMat.find() ? cursorMat.group(1) : null;

				// An empty page that reports has_more but no cursor goes through the loop once
				// with nothing to delete, and the else branch below then stops the loop.
				if (ids.isEmpty() && !hasMore) {
					System.out.println("[Kindroid TTS] deleteAllHistory: no more items");
					break;
				}

				// If no items on this page but has_more, advance cursor and retry
				if (ids.isEmpty() && hasMore && nextCursor != null) {
					System.out.println("[Kindroid TTS] deleteAllHistory: empty page, advancing cursor to " + nextCursor);
					cursor = nextCursor;
					continue;
				}

				System.out.println("[Kindroid TTS] deleteAllHistory: deleting "
						+ ids.size() + " items...");

				// Delete each item
				int batchDeleted = 0;
				for (String id : ids) {
					okhttp3.Request deleteReq = new okhttp3.Request.Builder()
							.url(Globals.elevenLabsBaseUrl() + "/v1/history/" + id)
							.header("xi-api-key", apiKey)
							.delete()
							.build();

					try (okhttp3.Response resp = HTTP.newCall(deleteReq).execute()) {
						if (resp.isSuccessful()) {
							batchDeleted++;
						} else {
							String errBody = resp.body() != null ? resp.body().string() : "";
							System.err.println("[Kindroid TTS] deleteAllHistory: delete HTTP "
									+ resp.code() + " for " + id + " -- "
									+ errBody.substring(0, Math.min(300, errBody.length())));
						}
					}
				}
				totalDeleted += batchDeleted;
				System.out.println("[Kindroid TTS] deleteAllHistory: deleted "
						+ batchDeleted + " items (total so far: " + totalDeleted + ")");

				// Check for more pages; after the last one start again only if this batch deleted anything
				if (hasMore && nextCursor != null) {
					cursor = nextCursor;
				} else if (batchDeleted > 0) {
					cursor = null;
				} else {
					break;
				}
			}
		} catch (Exception e) {
			System.err.println("[Kindroid TTS] deleteAllHistory: " + e.getMessage());
		}

		System.out.println("[Kindroid TTS] deleteAllHistory: finished — " + totalDeleted + " items deleted");
		return totalDeleted;
	}

	// One or more full stops (and trailing whitespace) at the very end of the text.
	private static final Pattern TRAILING_FULL_STOPS = Pattern.compile("\\.+\\s*$");
	// A full stop that follows a digit and is followed by whitespace (e.g. "3. Next").
	private static final Pattern DIGIT_FULL_STOP_MID = Pattern.compile("(\\d)\\.(?=\\s)");

	// A board square reference, letter a..h then digit 1..8 (e.g. G5, f1); spellSquares
	// splits each into its letter and a digit word. The word boundaries stop it firing
	// inside a longer token.
	private static final Pattern BOARD_SQUARE = Pattern.compile("\\b([A-Ha-h])([1-8])\\b");
	// Digit words for spelling out a square's rank.
	private static final String[] DIGIT_WORDS = {"", "one", "two", "three", "four", "five", "six", "seven", "eight"};

	/** Spells out board-square references ("G5" -> "G five", "a5" -> "ay five") so Eleven Labs reads them naturally. */
	private static String spellSquares(String t) {
		Matcher m = BOARD_SQUARE.matcher(t);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String letter = m.group(1).toUpperCase();
			// A bare "A" reads as the article, not the letter, so spell the a-file
			// phonetically.
			if ("A".equals(letter)) letter = "ay";
			int digit = m.group(2).charAt(0) - '0';
			// The replacement holds only letters, a space and a digit word, so appendReplacement
			// reads no '$' or '\' in it.
			m.appendReplacement(sb, letter + " " + DIGIT_WORDS[digit]);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// Longest text sent to Eleven Labs in one request. speakElevenLabs() splits
	// longer text at sentence ends (splitAtSentences) into parts under this limit,
	// sends them one after another and joins the clips.
	static final int ELEVENLABS_MAX_CHARS = 1150;

	/**
	 * Prepares text for the TTS engines: removes (asides) and [expression tags],
	 * turns asterisks into spaces, collapses whitespace, drops full stops at the
	 * very end, turns a full stop after a digit into a comma and spells out board
	 * squares.
	 */
	public static String clean(String text) {
		// Worked example: "Move *now* (quietly) to e4. Done." becomes "Move now to E four, Done".
		// The aside and asterisks go first so their gaps collapse. The trailing stop goes before
		// the digit rule. An unclosed "(" is kept, since the pattern needs the closing bracket.
		if (text == null) return "";
		String t = ASIDE.matcher(text).replaceAll(" ");
		// Markdown emphasis asterisks become spaces, collapsed below.
		t = t.replace("*", " ");
		t = t.replaceAll("\\s+", " ").trim();
		// Drop full stops at the very end of the text.
		t = TRAILING_FULL_STOPS.matcher(t).replaceAll("");
		// A full stop after a digit and before a space becomes a comma.
		t = DIGIT_FULL_STOP_MID.matcher(t).replaceAll("$1,");
		t = spellSquares(t);
		return t.trim();
	}

	/** Directory for downloaded commentary clips under the writable dir, created on first use. */
	static File audioDir() {
		// Ensures the directory exists; a failed mkdirs is not reported here.
		File d = new File(Globals.getWritableDir(), ".chattergames-kindroid-audio");
		if (!d.exists()) d.mkdirs();
		return d;
	}

	/**
	 * For Piper and Kokoro the voice id enters the key a second time; other providers add nothing.
	 */
	private static String cacheKeyExtra(String provider) {
		if ("piper".equals(provider)) return "speaker" + activeVoiceId;
		if ("kokoro".equals(provider)) return "voice" + activeVoiceId;
		return "";
	}

	/**
	 * Any change to voice, model, volume (as its float text, such as "1.0"), category or wording
	 * gives a new file. Example: "Your turn!" becomes "tts-<category slug>-your-turn-<first 12 hex
	 * of SHA-1>.wav".
	 */
	private static File cacheFile(String provider, String speech, String category) {
		String categorySlug = CommentaryLibrary.categorySlug(category);
		String extra = cacheKeyExtra(provider);
		String key = provider + "|" + activeVoiceId + "|" + activeModel + "|"
				+ activeVolume + "|" + extra + "|" + categorySlug + "|" + speech;
		String hash;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] d = md.digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b));
			hash = sb.toString();
		} catch (Exception e) {
			hash = Integer.toHexString(key.hashCode());
		}
		// Readable prefix: lowercase phrase collapsed to hyphens, trimmed.
		String slug = speech.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
		// The slug is capped at 48 chars, and a hyphen left at the cut is dropped.
		if (slug.length() > 48) slug = slug.substring(0, 48).replaceAll("-$", "");
		if (slug.isEmpty()) slug = "line";
		// Phrases stay in their category folder, while the digest still
		// distinguishes provider, voice, model, volume and wording.
		File categoryDir = CommentaryLibrary.categoryDirectory(categorySlug);
		return new File(categoryDir,
				"tts-" + categorySlug + "-" + slug + "-" + hash.substring(0, 12) + ".wav");
	}

	/**
	 * Synthesises speech like {@link #speakToWav} but in an explicitly chosen
	 * voice/model/volume (used by the voice preview), then restores the previous
	 * active voice config so the selection isn't clobbered.
	 */
	public static synchronized File speakToWav(String text, String voiceId, String model, float volume) {
		String prevId = activeVoiceId, prevModel = activeModel;
		float prevVol = activeVolume;
		setActiveVoiceConfig(voiceId, model, volume);
		try {
			return speakToWav(text);
		} finally {
			activeVoiceId = prevId;
			activeModel = prevModel;
			activeVolume = prevVol;
		}
	}

	/**
	 * Synthesises {@code text} to a WAV and returns the file, or null on failure.
	 * The clip is cached on disk: a phrase already generated comes back with no
	 * new synthesis.
	 */
	public static File speakToWav(String text) {
		return speakToWav(text, "free-chat");
	}

	/** Resolves a phrase for a commentary category and records it in that category. */
	public static File speakToWav(String text, String category) {
		return speakToWavDetailed(text, category).wav;
	}

	/** Resolves speech and reports whether Eleven Labs was actually invoked. */
	public static synchronized SpeechResult speakToWavDetailed(String text, String category) {
		String speech = clean(text);
		if (speech.isEmpty()) {
			return new SpeechResult(null, false, false);
		}

		String provider = configuredProvider();
		String cat = category == null || category.trim().isEmpty() ? "free-chat" : category;
		// 57 chars plus "..." keeps the preview at 60.
		String preview = speech.length() > 60 ? speech.substring(0, 57) + "..." : speech;
		// The CDN lookup uses the raw trimmed text, not the cleaned speech. text is non-null here,
		// because clean(null) is empty and returned above.
		String mc3Url = Mc3Commentary.clipUrl(cat, text.trim(),
				provider, activeVoiceId, activeModel);
		File cached = cacheFile(provider, speech, category);
		// A zero-length cached file counts as a miss and is regenerated.
		if (mc3Url.isEmpty() && cached.isFile() && cached.length() > 0L) {
			lastProvider = provider.isEmpty() ? "elevenlabs" : provider;
			lastAudioMs = audioMs(cached);
			System.out.println("[Kindroid TTS] cache HIT  " + cat
					+ " (" + speech.length() + " chars, " + lastAudioMs + " ms audio) "
					+ cached.getName() + " -- \"" + preview + "\"");
			UsageLedger.tts(cat, activeModel, speech.length(), true, lastProvider, 0L);
			return new SpeechResult(cached, true, false);
		}

		System.out.println("[Kindroid TTS] cache MISS " + cat
				+ " (" + speech.length() + " chars)"
				+ (cached.isFile() ? " -- cached file is empty, regenerating" : "")
				+ " -- synthesising via " + (provider.isEmpty() ? "elevenlabs" : provider)
				+ " -- \"" + preview + "\"");
		long t0 = System.currentTimeMillis();

		File fresh = null;
		if (!mc3Url.isEmpty()) {
			try {
				Request request = new Request.Builder().url(mc3Url).get().build();
				// Its own short-timeout client (5 s connect, 15 s read), so an unreachable CDN
				// falls back to synthesis quickly.
				try (Response response = TlsTrust.applyTls(new OkHttpClient.Builder())
						.connectTimeout(Duration.ofSeconds(5))
						.readTimeout(Duration.ofSeconds(15))
						.build().newCall(request).execute()) {
					if (response.isSuccessful() && response.body() != null) {
						byte[] bytes = response.body().bytes();
						// Only a reply longer than 44 bytes that starts with RIFF is used.
						// Anything else falls through to synthesis without a message.
						if (bytes.length > 44 && bytes[0] == 'R' && bytes[1] == 'I'
								&& bytes[2] == 'F' && bytes[3] == 'F') {
							fresh = File.createTempFile("mc3-commentary-", ".wav", audioDir());
							// The temp file stays in the audio dir until the JVM exits.
							fresh.deleteOnExit();
							Files.write(fresh.toPath(), bytes);
							lastProvider = "mc3-cdn";
							lastAudioMs = audioMs(fresh);
						}
					}
				}
			} catch (Exception e) {
				System.err.println("[MC3 commentary] CDN unavailable; synthesising selected phrase");
			}
		}
		boolean mc3Downloaded = fresh != null;
		if (fresh == null) {
			fresh = synthesise(speech, provider);
		}
		if (fresh == null) {
			System.err.println("[Kindroid TTS] synthesis FAILED after "
					+ (System.currentTimeMillis() - t0) + " ms; nothing cached, "
					+ "so the next attempt will regenerate");
			UsageLedger.tts(cat, activeModel, speech.length(), false, "",
					System.currentTimeMillis() - t0);
			// A failed Eleven Labs attempt still reports that Eleven Labs was invoked.
			return new SpeechResult(null, false, "elevenlabs".equals(provider) || provider.isEmpty());
		}
		if (mc3Downloaded) {
			UsageLedger.tts(cat, activeModel, speech.length(), true, lastProvider,
					System.currentTimeMillis() - t0);
			return new SpeechResult(fresh, true, false);
		}
		try {
			// The synthesised temp file stays where it is. The caller receives the cached copy.
			java.nio.file.Files.copy(fresh.toPath(), cached.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			recordCommentaryClip(category, cached, speech);
			System.out.println("[Kindroid TTS] synthesised by " + lastProvider + " in "
					+ (System.currentTimeMillis() - t0) + " ms; cached as " + cached.getName());
			UsageLedger.tts(cat, activeModel, speech.length(), false, lastProvider,
					System.currentTimeMillis() - t0);
			return new SpeechResult(cached, mc3Downloaded,
					!mc3Downloaded && ("elevenlabs".equals(provider) || provider.isEmpty()));
		} catch (Exception e) {
			// The audio is a temp file and still usable, but it never reached the
			// cache — so a repeat would regenerate rather than hit. Say so.
			System.err.println("[Kindroid TTS] synthesised by " + lastProvider
					+ " but could not cache clip: " + e.getMessage()
					+ " -- a repeat will have to regenerate");
			UsageLedger.tts(cat, activeModel, speech.length(), false, lastProvider,
					System.currentTimeMillis() - t0);
			return new SpeechResult(fresh, mc3Downloaded,
					!mc3Downloaded && ("elevenlabs".equals(provider) || provider.isEmpty()));
		}
	}

	/** Synthesises in an explicit voice without changing the active voice config. */
	public static synchronized SpeechResult speakToWavDetailed(String text, String category,
			String voiceId, String model, float volume) {
		String prevId = activeVoiceId, prevModel = activeModel;
		float prevVol = activeVolume;
		setActiveVoiceConfig(voiceId, model, volume);
		try {
			return speakToWavDetailed(text, category);
		} finally {
			activeVoiceId = prevId;
			activeModel = prevModel;
			activeVolume = prevVol;
		}
	}

	/** Adds each clip's phrase to the commentary file for its category. */
	private static void recordCommentaryClip(String category, File wav, String speech) {
		// Only the text decides whether a phrase is recorded. wav is checked only for null.
		if (wav == null || speech == null || speech.trim().isEmpty()) {
			return;
		}
		CommentaryLibrary.appendPhraseIfNew(category, speech);
	}

	// Piper voice ids come from Globals.PIPER_VOICES.
	private static boolean isPiperVoice(String voiceId) {
		if (voiceId == null || voiceId.isEmpty()) return false;
		for (String[] v : Globals.PIPER_VOICES) if (v[0].equals(voiceId)) return true;
		return false;
	}

	/** Runs the configured provider, then its fallbacks, ending with Windows SAPI. */
	private static File synthesise(String speech, String provider) {

		// Reset per-clip diagnostics.
		lastProvider = "";
		lastAudioMs = -1L;

		// Piper and Kokoro are handled first. Eleven Labs (or legacy empty) falls
		// back to Piper via the proxy if it fails outright, so announcements don't
		// go silent while another backend exists.
		if (!"elevenlabs".equals(provider) && !provider.isEmpty()) {
			if ("piper".equals(provider)) {
				String piperProxy = Globals.ttsProxyUrl();
				if (piperProxy.isEmpty()) {
					System.err.println("[Kindroid TTS] Piper requires a proxy URL (tts.proxy.url)");
					return null;
				}
				String voiceId = activeVoiceId;
				if (!isPiperVoice(voiceId)) {
					voiceId = "en_US-hfc_female-medium";
					System.out.println("[Kindroid TTS] voice '" + activeVoiceId
							+ "' is not a Piper voice -- using default " + voiceId);
				}
				File out = speakViaProxy(speech, voiceId,
						"", activeVolume, piperProxy, "piper");
				if (out != null) {
					lastProvider = "tts-proxy";
					lastAudioMs = audioMs(out);
					return out;
				}
				System.err.println("[Kindroid TTS] Piper proxy failed");
				return null;
			}
			if ("kokoro".equals(provider)) {
				File out = record("kokoro", speakKokoro(speech));
				if (out != null) return out;
				// Kokoro failed (runtime missing, script error, timeout). Fall through to
				// Eleven Labs rather than going silent.
				System.err.println("[Kindroid TTS] Kokoro failed -- trying Eleven Labs");
				out = speakElevenLabs(speech);
				if (out != null) {
					// Keeps "tts-proxy" when speakElevenLabsOnce went through the proxy.
					if (!"tts-proxy".equals(lastProvider)) lastProvider = "elevenlabs";
					lastAudioMs = audioMs(out);
					return out;
				}
				System.err.println("[Kindroid TTS] Eleven Labs also failed: "
						+ (lastElevenLabsFailure.isEmpty() ? "unknown reason" : lastElevenLabsFailure));
			}
		} else {
			long t0 = System.currentTimeMillis();
			File out = speakElevenLabs(speech);
			if (out != null) {
				if (!"tts-proxy".equals(lastProvider)) lastProvider = "elevenlabs";
				lastAudioMs = audioMs(out);
				return out;
			}
			// Eleven Labs failed outright — fall back to Piper through the proxy
			// rather than going silent.
			System.err.println("[Kindroid TTS] Eleven Labs failed after "
					+ (System.currentTimeMillis() - t0) + " ms: "
					+ (lastElevenLabsFailure.isEmpty() ? "unknown reason" : lastElevenLabsFailure)
					+ " -- falling back to Piper via proxy");
			String piperProxy = Globals.ttsProxyUrl();
			if (!piperProxy.isEmpty()) {
				// Reuses the proxy URL. A voice that is not a Piper voice is replaced by the
				// default Piper voice.
				out = speakViaProxy(speech, isPiperVoice(activeVoiceId) ? activeVoiceId : "en_US-hfc_female-medium",
						"", activeVolume, piperProxy, "piper");
				if (out != null) {
					lastProvider = "tts-proxy";
					lastAudioMs = audioMs(out);
					return out;
				}
			}
		}
		// Provider not recognised, or it failed — last-resort Windows SAPI so the
		// announcer is at least audible.
		System.err.println("[Kindroid TTS] falling back to Windows SAPI");
		return record("windows", KindroidWindowsSpeech.speakToWav(speech));
	}

	private static File record(String provider, File wav) {
		if (wav == null) return null;
		lastProvider = provider;
		lastAudioMs = audioMs(wav);
		return wav;
	}

	/** Duration of a PCM WAV in ms from its fmt/data chunks, or -1 if unreadable. */
	public static long audioMs(File wav) {
		if (wav == null || !wav.exists()) return -1;
		// dis wraps fis without a buffer, so reads through either stream advance one shared file
		// position.
		try (java.io.FileInputStream fis = new java.io.FileInputStream(wav);
			 java.io.DataInputStream dis = new java.io.DataInputStream(fis)) {
			byte[] riff = new byte[4]; dis.readFully(riff);
			if (!new String(riff, java.nio.charset.StandardCharsets.UTF_8).equals("RIFF")) return -1;
			dis.skipBytes(4);
			byte[] wave = new byte[4]; dis.readFully(wave);
			if (!new String(wave, java.nio.charset.StandardCharsets.UTF_8).equals("WAVE")) return -1;
			int sampleRate = 0, channels = 0, bits = 0, byteRate = 0; long dataSize = 0;
			while (fis.available() > 0) {
				byte[] cid = new byte[4];
				if (fis.read(cid) != 4) break;
				String chunkId = new String(cid, java.nio.charset.StandardCharsets.UTF_8);
				int b1 = dis.readUnsignedByte(), b2 = dis.readUnsignedByte();
				int b3 = dis.readUnsignedByte(), b4 = dis.readUnsignedByte();
				long cs = ((long)b4<<24)|((long)b3<<16)|((long)b2<<8)|b1; cs &= 0xFFFFFFFFL;
				if (chunkId.equals("fmt ")) {
					dis.skipBytes(2); // audioFormat
					channels = dis.readUnsignedByte() | (dis.readUnsignedByte() << 8);
					int s1=dis.readUnsignedByte(),s2=dis.readUnsignedByte(),s3=dis.readUnsignedByte(),s4=dis.readUnsignedByte();
					sampleRate = s4<<24|s3<<16|s2<<8|s1;
					int r1=dis.readUnsignedByte(),r2=dis.readUnsignedByte(),r3=dis.readUnsignedByte(),r4=dis.readUnsignedByte();
					byteRate = r4<<24|r3<<16|r2<<8|r1;
					dis.skipBytes(2); // blockAlign
					bits = dis.readUnsignedByte() | (dis.readUnsignedByte() << 8);
					// Skips any fmt extension beyond the 16 standard bytes.
					if (cs > 16) dis.skipBytes((int)(cs-16));
				} else if (chunkId.equals("data")) {
					dataSize = cs; break;
				} else dis.skipBytes((int)cs);
			}
			// A header with byteRate 0 gets it rebuilt from rate, channels and bits.
			if (byteRate <= 0 && sampleRate > 0 && channels > 0 && bits > 0)
				byteRate = sampleRate * channels * bits / 8;
			return (dataSize > 0 && byteRate > 0) ? (dataSize * 1000L / byteRate) : -1;
		} catch (Exception e) { return -1; }
	}

	// Never sends a clip past ELEVENLABS_MAX_CHARS: a longer one is split at its
	// sentence ends and sent as several requests, then joined into one clip.
	private static File speakElevenLabs(String speech) {
		// Read once so every part uses the same voice and model.
		String voiceId = activeVoiceId;
		String model = activeModel;

		// Empty text gives no parts and goes through the single-request path.
		List<String> parts = splitAtSentences(speech, ELEVENLABS_MAX_CHARS);
		if (parts.size() <= 1) {
			return speakElevenLabsWith(speech, voiceId, model, activeVolume);
		}

		// Over the limit: never truncate. Send each part, then join the clips.
		System.out.println("[Kindroid TTS] CHUNKING: " + speech.length()
				+ " chars is over the Eleven Labs limit of " + ELEVENLABS_MAX_CHARS
				+ "; sending as " + parts.size() + " requests, split at sentence ends");
		java.util.List<File> clips = new java.util.ArrayList<>();
		long allT0 = System.currentTimeMillis();
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			long t0 = System.currentTimeMillis();
			File clip = speakElevenLabsWith(part, voiceId, model, activeVolume);
			if (clip != null) {
				System.out.println("[Kindroid TTS]   part " + (i + 1) + "/" + parts.size()
						+ ": " + part.length() + " chars -> " + audioMs(clip) + " ms audio"
						+ " in " + (System.currentTimeMillis() - t0) + " ms"
						+ " via " + lastProvider
						+ " -- \"" + (part.length() > 50 ? part.substring(0, 47) + "..." : part) + "\"");
			}
			if (clip == null) {
				System.err.println("[Kindroid TTS] part " + (i + 1) + "/" + parts.size()
						+ " (" + part.length() + " chars) failed: "
						+ (lastElevenLabsFailure.isEmpty() ? "unknown reason" : lastElevenLabsFailure));
				// Keep the part's reason, so logs and the HUD say WHICH part died.
				lastElevenLabsFailure = "part " + (i + 1) + "/" + parts.size() + ": "
						+ (lastElevenLabsFailure.isEmpty() ? "unknown reason" : lastElevenLabsFailure);
				// Clips already made for earlier parts are deleted before returning.
				deleteQuietly(clips);
				return null; // a partial join would be wrong; report the failure instead.
			}
			clips.add(clip);
		}
		try {
			File joined = concatWavs(clips);
			System.out.println("[Kindroid TTS] CHUNKING done: " + parts.size()
					+ " parts joined into one clip, " + audioMs(joined) + " ms audio"
					+ ", " + (System.currentTimeMillis() - allT0) + " ms total");
			return joined;
		} catch (Exception e) {
			System.err.println("[Kindroid TTS] could not join " + clips.size()
					+ " clips: " + e.getMessage());
			lastElevenLabsFailure = "could not join clips: " + e.getMessage();
			return null;
		} finally {
			// The part clips are deleted on success and on a failed join alike. The joined clip is
			// a separate file.
			deleteQuietly(clips);
		}
	}

	// Splits text into pieces no longer than max, preferring a sentence end so each
	// piece reads naturally when Eleven Labs speaks it alone. A piece with no
	// sentence end inside the limit is broken at the last space, then bluntly.
	static java.util.List<String> splitAtSentences(String text, int max) {
		java.util.List<String> out = new java.util.ArrayList<>();
		if (text == null) return out;
		String rest = text.trim();
		while (rest.length() > max) {
			int cut = lastSentenceEnd(rest, max);
			if (cut <= 0) cut = rest.lastIndexOf(' ', max);
			// Cutting at exactly max still leaves a piece of max chars.
			if (cut <= 0) cut = max;
			out.add(rest.substring(0, cut).trim());
			rest = rest.substring(cut).trim();
		}
		if (!rest.isEmpty()) out.add(rest);
		return out;
	}

	// Index of the whitespace that follows the last sentence end (. ! ? or ellipsis,
	// possibly followed by closing quotes/brackets) at or before limit, so the chunk
	// keeps the sentence's own punctuation. -1 if none.
	private static int lastSentenceEnd(String s, int limit) {
		// Starting at i > 0 keeps any cut above zero. The returned whitespace index is the piece
		// length, so it never exceeds limit.
		int end = Math.min(limit, s.length() - 1);
		for (int i = end; i > 0; i--) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c)) continue;
			// Walk back over any closing quote/bracket, then look for the stop itself.
			int j = i - 1;
			while (j >= 0 && (s.charAt(j) == '"' || s.charAt(j) == '\''
					|| s.charAt(j) == ')' || s.charAt(j) == '\u201D')) j--;
			if (j >= 0) {
				char p = s.charAt(j);
				if (p == '.' || p == '!' || p == '?' || p == '\u2026') return i;
			}
		}
		return -1;
	}

	// Concatenates the raw PCM of several WAV clips under a single WAV header. The
	// parts come from the same TTS voice at the same sample rate, so their data
	// chunks join end-to-end with no resampling. A part that isn't a WAV aborts the join.
	private static File concatWavs(java.util.List<File> clips) throws Exception {
		int sampleRate = 0;
		java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
		for (File clip : clips) {
			byte[] raw = java.nio.file.Files.readAllBytes(clip.toPath());
			int[] fmtAndData = locateWavData(raw);
			int rate = fmtAndData[0];
			if (sampleRate == 0) sampleRate = rate;
			else if (rate != sampleRate) System.err.println("[Kindroid TTS] clip sample rate "
					+ rate + " differs from " + sampleRate + "; joined audio may sound off");
			pcm.write(raw, fmtAndData[1], fmtAndData[2]);
		}
		return pcmToWav(pcm.toByteArray(), sampleRate == 0 ? 22050 : sampleRate);
	}

	// Returns {sampleRate, dataOffset, dataLength} for a PCM WAV, read from its
	// chunks rather than assumed to be a canonical 44-byte header.
	private static int[] locateWavData(byte[] raw) throws Exception {
		if (!looksLikeWav(raw)) throw new java.io.IOException("not a WAV file");
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(raw).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		int sampleRate = 22050;
		int pos = 12; // past "RIFF" + size + "WAVE"
		while (pos + 8 <= raw.length) {
			String id = new String(raw, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
			int size = bb.getInt(pos + 4);
			int body = pos + 8;
			if ("fmt ".equals(id) && size >= 16) {
				// Skips the 2-byte format and 2-byte channel count.
				sampleRate = bb.getInt(body + 4); // after format + channels
			} else if ("data".equals(id)) {
				// The data length is clamped to the bytes actually present.
				int len = Math.min(size, raw.length - body);
				return new int[] { sampleRate, body, len };
			}
			// A chunk of odd size is followed by one pad byte.
			pos = body + size + (size & 1); // chunks are word-aligned
		}
		throw new java.io.IOException("WAV has no data chunk");
	}

	private static void deleteQuietly(java.util.List<File> files) {
		for (File f : files) try { java.nio.file.Files.deleteIfExists(f.toPath()); } catch (Exception ignored) { }
	}

	// Synthesises one already-short piece, self-healing a deleted voice by swapping it
	// for a replacement voice and retrying once.
	private static File speakElevenLabsWith(String speech, String voiceId, String model, float gain) {
		// Reset per piece, so a flag left by an earlier part or call cannot trigger the fallback.
		lastVoiceNotFound = false;
		lastElevenLabsFailure = "";
		File wav = speakElevenLabsOnce(speech, voiceId, model, gain);
		if (wav == null && lastVoiceNotFound) {
			// May rename the voice in the roster and change the active voice.
			String replacement = fallbackVoiceFor(voiceId);
			if (replacement != null) {
				lastVoiceNotFound = false;  // don't loop if the retry also hits it
				wav = speakElevenLabsOnce(speech, replacement, model, gain);
			}
		}
		return wav;
	}

	// Recognises the reply for a voice id that no longer exists, e.g.
	// {"detail":{"status":"voice_not_found"}}, direct or via the proxy.
	private static boolean saysVoiceNotFound(int httpCode, String bodySnippet) {
		String b = bodySnippet == null ? "" : bodySnippet.toLowerCase();
		return b.contains("voice_not_found")
				|| (httpCode == 404 && b.contains("voice"))
				|| (httpCode == 400 && b.contains("voice_id"));
	}

	private static File speakElevenLabsOnce(String speech, String voiceId,
	                                         String model, float gain) {
		if (voiceId == null || voiceId.isEmpty()) return null;
		// Used only when the caller passes a blank model.
		if (model == null || model.isEmpty()) model = "eleven_turbo_v2";

		// When a TTS proxy URL is configured, use the proxy ONLY; a proxy failure
		// is reported rather than retried directly against Eleven Labs.
		String proxyUrl = Globals.ttsProxyUrl();
		if (!proxyUrl.isEmpty()) {
			File viaProxy = speakViaProxy(speech, voiceId, model, gain, proxyUrl, "elevenlabs");
			if (viaProxy != null) {
				lastProvider = "tts-proxy";
				return viaProxy;
			}
			System.err.println(
					"[Kindroid TTS] TTS proxy failed — not using direct ElevenLabs (proxy mode has no client API key path)");
			if (lastElevenLabsFailure.isEmpty()) lastElevenLabsFailure = "proxy returned nothing";
			lastElevenLabsFailure = "via proxy: " + lastElevenLabsFailure;
			return null;
		}

		// Direct Eleven Labs (local-only testing path with an API key).
		String apiKey = Globals.elevenLabsApiKey();
		if (apiKey.isEmpty()) {
			System.err.println(
					"[Kindroid TTS] No TTS proxy URL and no ElevenLabs API key (set tts.proxy.url for production, "
							+ "or elevenlabs.api.key for local-only testing). user.dir="
							+ System.getProperty("user.dir", "."));
			lastElevenLabsFailure = "not configured (no proxy URL and no API key)";
			return null;
		}

		try {
			// Eleven Labs returns headerless 22050 Hz 16-bit mono PCM, wrapped in a WAV below.
			String body = "{\"text\":\"" + jsonEscape(speech)
					+ "\",\"model_id\":\"" + jsonEscape(model)
					+ "\",\"voice_settings\":{\"stability\":0.45,\"similarity_boost\":0.75,\"style\":0.0,\"use_speaker_boost\":true}}";
			okhttp3.Request req = new okhttp3.Request.Builder()
					.url(Globals.elevenLabsBaseUrl() + "/v1/text-to-speech/"
							+ voiceId + "?output_format=pcm_22050")
					.header("xi-api-key", apiKey)
					.header("Accept", "application/octet-stream")
					.post(okhttp3.RequestBody.create(body,
							okhttp3.MediaType.get("application/json; charset=utf-8")))
					.build();
			// The 12 s call timeout replaces the shared client's limits. describeException below
			// reports the same 12.
			try (okhttp3.Response resp = HTTP.newBuilder()
					.callTimeout(java.time.Duration.ofSeconds(12)).build()
					.newCall(req).execute()) {
				byte[] pcm = (resp.body() != null) ? resp.body().bytes() : null;
				// Under 100 bytes counts as a failure even on 2xx.
				if (!resp.isSuccessful() || pcm == null || pcm.length < 100) {
					String bodySnippet = "";
					if (pcm != null && pcm.length > 0) {
						bodySnippet = " -- " + new String(pcm, 0, Math.min(300, pcm.length),
								java.nio.charset.StandardCharsets.UTF_8);
					}
					System.err.println("[Kindroid TTS] Eleven Labs HTTP " + resp.code() + bodySnippet);
					lastElevenLabsFailure = resp.isSuccessful()
							? "HTTP " + resp.code() + " but body too short ("
								+ (pcm == null ? 0 : pcm.length) + " bytes)"
							: describeHttpFailure(resp, bodySnippet);
					if (saysVoiceNotFound(resp.code(), bodySnippet)) lastVoiceNotFound = true;
					return null;
				}
				// Gains within 0.02 of unity, such as 1.01, leave the PCM untouched.
				if (Math.abs(gain - 1.0f) > 0.02f) pcm = applyGain(pcm, gain);
				// 22050 must match the pcm_22050 output format requested in the URL.
				return pcmToWav(pcm, 22050);
			}
		} catch (Exception e) {
			lastElevenLabsFailure = describeException(e, 12);
			System.err.println("[Kindroid TTS] Eleven Labs: " + lastElevenLabsFailure);
			return null;
		}
	}

	/** Synthesis via the TTS proxy: POST JSON → WAV bytes, raw PCM, or a reply carrying an audio URL. */
	private static File speakViaProxy(String speech, String voiceId, String model,
	                                    float gain, String proxyUrl, String ttsEngine) {
		// The token is sent both as the Bearer header and as id_token in the body. A token that is
		// not a JWT only produces a warning.
		String token = Globals.ttsSessionToken();
		if (token.isEmpty()) {
			System.err.println("[Kindroid TTS] TTS proxy URL set but no Firebase ID token "
					+ "(sign in first, or set tts.proxy.token for bring-up only)");
			lastElevenLabsFailure = "not signed in (no Firebase ID token for the proxy)";
			return null;
		}
		boolean jwt = Globals.looksLikeJwt(token);
		System.out.println("[Kindroid TTS] proxy auth=" + (jwt ? "firebase-jwt" : "bring-up-or-opaque")
				+ " len=" + token.length());
		if (!jwt) {
			System.err.println("[Kindroid TTS] Bearer is not a Firebase JWT — clear tts.proxy.token"
					+ " in local.properties so the Firebase ID token is used");
		}
		try {
			// The engine rides along so the proxy knows which backend to shape for.
			String body = "{\"text\":\"" + jsonEscape(speech)
					+ "\",\"voice_id\":\"" + jsonEscape(voiceId)
					+ "\",\"model\":\"" + jsonEscape(model)
					+ "\",\"tts_engine\":\"" + jsonEscape(ttsEngine)
					+ "\",\"id_token\":\"" + jsonEscape(token) + "\"}";
			okhttp3.Request req = new okhttp3.Request.Builder()
					.url(proxyUrl)
					.header("Authorization", "Bearer " + token)
					.header("Accept", "audio/wav, application/octet-stream, application/json, text/plain")
					.post(okhttp3.RequestBody.create(body,
							okhttp3.MediaType.get("application/json; charset=utf-8")))
					.build();
			try (okhttp3.Response resp = HTTP.newBuilder()
					.callTimeout(java.time.Duration.ofSeconds(20)).build()
					.newCall(req).execute()) {
				byte[] raw = (resp.body() != null) ? resp.body().bytes() : null;
				int bytes = raw == null ? -1 : raw.length;
				String contentType = resp.header("Content-Type", "").toLowerCase();
				// Under 8 bytes counts as a failure even on 2xx.
				if (!resp.isSuccessful() || raw == null || raw.length < 8) {
					String snippet = "";
					// Only bodies under 400 bytes are quoted, so audio never reaches the log.
					if (raw != null && raw.length > 0 && raw.length < 400) {
						snippet = " -- " + new String(raw, 0, Math.min(300, raw.length),
								java.nio.charset.StandardCharsets.UTF_8);
					}
					System.err.println("[Kindroid TTS] proxy HTTP " + resp.code()
							+ " bytes=" + bytes + " content-type=" + contentType + snippet);
					lastElevenLabsFailure = resp.isSuccessful()
							? "HTTP " + resp.code() + " but body too short (" + bytes + " bytes)"
							: describeHttpFailure(resp, snippet);
					if (saysVoiceNotFound(resp.code(), snippet)) lastVoiceNotFound = true;
					return null;
				}
				if (looksLikeWav(raw)
						|| contentType.contains("audio/wav") || contentType.contains("audio/x-wav")) {
					return bytesToTempWav(raw, gain);
				}
				// Raw PCM (octet-stream) or JSON carrying an audio URL. Route raw PCM
				// early so it is never misread as text; an unlabelled body must be
				// substantial to count as PCM.
				boolean likelyPcm = contentType.contains("octet-stream")
						|| contentType.contains("audio/")
						|| contentType.isEmpty()
						|| (!contentType.contains("json") && !contentType.contains("text")
								&& raw.length >= 100);
				if (likelyPcm || looksLikeBinaryAudio(raw)) {
					// A body that starts like JSON is never wrapped as PCM, whatever its label. It
					// goes on to the URL check.
					if (!looksLikeJsonObject(raw)) {
						if (Math.abs(gain - 1.0f) > 0.02f) raw = applyGain(raw, gain);
						// The proxy's raw PCM is taken as 22050 Hz mono 16-bit.
						return pcmToWav(raw, 22050);
					}
				}
				String text = new String(raw, java.nio.charset.StandardCharsets.UTF_8).trim();
				String url = extractAudioUrl(text);
				if (url == null || url.isEmpty()) {
					System.err.println("[Kindroid TTS] proxy returned no audio/url: "
							+ text.substring(0, Math.min(120, text.length())));
					// The status was 2xx, so the reason has to come from the reply itself.
					lastElevenLabsFailure = "HTTP " + resp.code() + " but no audio or URL in reply";
					return null;
				}
				return downloadProxyAudio(url, gain);
			}
		} catch (Exception e) {
			lastElevenLabsFailure = describeException(e, 20);
			System.err.println("[Kindroid TTS] proxy: " + lastElevenLabsFailure);
			return null;
		}
	}

	/** Extracts an audio URL from the proxy reply (a bare URL, or a cdn_url/url/audio JSON field). */
	private static String extractAudioUrl(String text) {
		if (text == null || text.isEmpty()) return "";
		if (text.startsWith("http://") || text.startsWith("https://")) {
			int nl = text.indexOf('\n');
			return (nl > 0 ? text.substring(0, nl) : text).trim();
		}
		for (String key : new String[]{ "cdn_url", "url", "audio" }) {
			String needle = "\"" + key + "\"";
			int i = text.indexOf(needle);
			if (i < 0) continue;
			int colon = text.indexOf(':', i + needle.length());
			if (colon < 0) continue;
			int q1 = text.indexOf('"', colon + 1);
			if (q1 < 0) continue;
			int q2 = text.indexOf('"', q1 + 1);
			if (q2 >= 0) return text.substring(q1 + 1, q2).trim();
		}
		return "";
	}

	/** Downloads a proxy/CDN audio URL into a temp WAV. */
	private static File downloadProxyAudio(String url, float gain) {
		try {
			okhttp3.Request req = new okhttp3.Request.Builder().url(url).build();
			try (okhttp3.Response resp = HTTP.newBuilder()
					.callTimeout(java.time.Duration.ofSeconds(20)).build()
					.newCall(req).execute()) {
				if (!resp.isSuccessful() || resp.body() == null) {
					System.err.println("[Kindroid TTS] proxy audio download HTTP " + resp.code());
					lastElevenLabsFailure = "audio download: " + describeHttpFailure(resp, "");
					return null;
				}
				byte[] raw = resp.body().bytes();
				if (raw.length < 44) {
					System.err.println("[Kindroid TTS] proxy audio download HTTP " + resp.code());
					lastElevenLabsFailure = "audio download: only " + raw.length + " bytes";
					return null;
				}
				if (looksLikeWav(raw)) return bytesToTempWav(raw, gain);
				if (Math.abs(gain - 1.0f) > 0.02f) raw = applyGain(raw, gain);
				return pcmToWav(raw, 22050);
			}
		} catch (Exception e) {
			lastElevenLabsFailure = "audio download: " + describeException(e, 20);
			System.err.println("[Kindroid TTS] proxy download: " + lastElevenLabsFailure);
			return null;
		}
	}

	private static boolean looksLikeWav(byte[] raw) {
		return raw != null && raw.length >= 12
				&& raw[0] == 'R' && raw[1] == 'I' && raw[2] == 'F' && raw[3] == 'F'
				&& raw[8] == 'W' && raw[9] == 'A' && raw[10] == 'V' && raw[11] == 'E';
	}

	/**
	 * Skips leading ASCII whitespace. A '[' counts as JSON too.
	 */
	private static boolean looksLikeJsonObject(byte[] raw) {
		if (raw == null || raw.length == 0) return false;
		int i = 0;
		while (i < raw.length && (raw[i] == ' ' || raw[i] == '\n' || raw[i] == '\r' || raw[i] == '\t')) i++;
		return i < raw.length && (raw[i] == '{' || raw[i] == '[');
	}

	/** Copies a complete WAV body to a temp file (optional gain fallback on PCM). */
	private static File bytesToTempWav(byte[] wavBytes, float gain) throws Exception {
		// Assumes the canonical 44-byte header, with the sample rate at offset 24. A rate outside
		// 8000 to 96000 becomes 22050, and the rewrap always writes a mono 16-bit header. Without
		// gain, the bytes are written unchanged.
		if (Math.abs(gain - 1.0f) > 0.02f && wavBytes.length > 44) {
			// Apply gain by stripping a 44-byte header, scaling the PCM and rewrapping it with pcmToWav.
			byte[] pcm = new byte[wavBytes.length - 44];
			System.arraycopy(wavBytes, 44, pcm, 0, pcm.length);
			pcm = applyGain(pcm, gain);
			int sampleRate = 22050;
			try {
				sampleRate = java.nio.ByteBuffer.wrap(wavBytes, 24, 4)
						.order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
				if (sampleRate < 8000 || sampleRate > 96000) sampleRate = 22050;
			} catch (Exception ignored) { }
			return pcmToWav(pcm, sampleRate);
		}
		File f = File.createTempFile("kindroid-proxy-", ".wav");
		java.nio.file.Files.write(f.toPath(), wavBytes);
		return f;
	}

	/** Scales signed 16-bit little-endian PCM samples by a gain factor (clipped). */
	private static byte[] applyGain(byte[] pcm, float gain) {
		// An odd final byte is not copied, so it is zero in the result.
		byte[] out = new byte[pcm.length];
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int s = (short)((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			s = Math.round(s * gain);
			// Clipped, not wrapped: 20000 × 2.0 = 40000 is stored as 32767.
			if (s > 32767) s = 32767;
			if (s < -32768) s = -32768;
			out[i] = (byte)(s & 0xFF);
			out[i + 1] = (byte)((s >> 8) & 0xFF);
		}
		return out;
	}

	/** Default Kokoro install dir: tools/kokoro under KindroidStt#searchRoots, then fixed candidates. */
	public static String defaultKokoroDir() {
		for (File root : KindroidStt.searchRoots()) {
			if (root == null) continue;
			File d = new File(new File(root, "tools"), "kokoro");
			// A directory counts only when both its model and python subfolders exist.
			if (new File(d, "model").isDirectory() && new File(d, "python").isDirectory()) {
				return d.getAbsolutePath();
			}
		}
		String[] candidates = {
				"tools\\kokoro",
				System.getProperty("user.dir") + "\\tools\\kokoro",
				System.getProperty("user.home") + "\\.chattergames\\kokoro"
		};
		for (String c : candidates) {
			File d = new File(c);
			if (new File(d, "model").isDirectory() && new File(d, "python").isDirectory()) return d.getAbsolutePath();
		}
		// This path is returned even when it does not exist.
		return new File(System.getProperty("user.home"), ".chattergames\\kokoro").getAbsolutePath();
	}

	/** Language group by Kokoro voice file-name prefix. */
	private static final String[][] KOKORO_LANG_GROUPS = {
			{ "af_", "US" }, { "am_", "US" }, { "bf_", "UK" }, { "bm_", "UK" },
			{ "jf_", "JP" }, { "jm_", "JP" }, { "zf_", "CN" }, { "zm_", "CN" },
			{ "ef_", "ES" }, { "em_", "ES" }, { "ff_", "FR" }, { "hf_", "HI" },
			{ "hm_", "HI" }, { "if_", "IT" }, { "im_", "IT" }, { "pf_", "PT" },
			{ "pm_", "PT" },
	};

	/**
	 * Installed Kokoro voices as rows of {@code [voiceId, language]}, read from
	 * the {@code .pt} files under {@code model/audio} and filtered to American
	 * and British English, sorted by language then id.
	 */
	public static List<String[]> kokoroVoices() {
		// A missing audio directory gives an empty list.
		String dir = Globals.loadPrefString("kokoroDir", "").trim();
		if (dir.isEmpty()) dir = defaultKokoroDir();
		File audio = new File(new File(dir, "model"), "audio");
		File[] files = audio.listFiles((d, n) -> n.endsWith(".pt"));
		List<String[]> out = new ArrayList<>();
		if (files == null) return out;
		for (File f : files) {
			// Drops the 3-char ".pt" suffix.
			String id = f.getName().substring(0, f.getName().length() - 3);
			String lang = "?";
			for (String[] g : KOKORO_LANG_GROUPS) {
				if (id.startsWith(g[0])) { lang = g[1]; break; }
			}
			// Voices whose prefix is not in the table get "?" and are dropped with the other
			// languages.
			if ("US".equals(lang) || "UK".equals(lang)) out.add(new String[] { id, lang });
		}
		out.sort((a, b) -> {
			int c = a[1].compareTo(b[1]);
			return c != 0 ? c : a[0].compareTo(b[0]);
		});
		return out;
	}

	/** Finds the bundled Kokoro Python runtime in {@code kokoroDir/python}, or null. */
	private static String findKokoroPython() {
		String dir = Globals.loadPrefString("kokoroDir", "").trim();
		if (dir.isEmpty()) dir = defaultKokoroDir();
		File exe = new File(new File(dir, "python"), "python.exe");
		return exe.isFile() ? exe.getAbsolutePath() : null;
	}

	/**
	 * Synthesises with local Kokoro by invoking generate_speech.py with the
	 * bundled Python. Returns a WAV on success, null when the runtime is missing
	 * or the generator fails.
	 */
	private static File speakKokoro(String speech) {
		String kokoroDir = Globals.loadPrefString("kokoroDir", "").trim();
		if (kokoroDir.isEmpty()) kokoroDir = defaultKokoroDir();
		File dirFile = new File(kokoroDir);
		String pythonExe = findKokoroPython();
		File script = new File(dirFile, "generate_speech.py");
		if (pythonExe == null || !script.isFile()) {
			System.err.println("[Kindroid TTS] Kokoro cannot run: missing python.exe or generate_speech.py under "
					+ kokoroDir + " (see tools\\kokoro\\README.md; user.dir=" + System.getProperty("user.dir") + ")");
			return null;
		}
		// Falls back to af_bella when no voice is active.
		String voice = (activeVoiceId != null && !activeVoiceId.trim().isEmpty()) ? activeVoiceId.trim() : "af_bella";
		File out = null;
		File textFile = null;
		try {
			out = File.createTempFile("kindroid-kokoro-", ".wav");
			// The text goes through a file so it needs no command-line quoting.
			textFile = File.createTempFile("kindroid-kokoro-", ".txt");
			Files.writeString(textFile.toPath(), speech, StandardCharsets.UTF_8);
			ProcessBuilder pb = new ProcessBuilder(pythonExe, script.getAbsolutePath(),
					"--text-file", textFile.getAbsolutePath(), "--voice", voice, "--output", out.getAbsolutePath());
			pb.directory(dirFile);
			// Merge stderr into the stream we drain, so an unread pipe can't fill
			// up and block the Python process.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			Thread drain = new Thread(() -> {
				try { p.getInputStream().transferTo(log); } catch (Exception ignored) { }
			}, "kokoro-log");
			drain.setDaemon(true);
			drain.start();
			// Allow more time for longer text.
			long timeoutSec = 60 + speech.length() / 10;
			if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				System.err.println("[Kindroid TTS] Kokoro killed after " + timeoutSec + " s with no result for "
						+ speech.length() + " chars (voice=" + voice + ")");
				return null;
			}
			// Waits for the drain so the log is complete before it is printed.
			drain.join(2000);
			// Output shorter than a 44-byte header counts as failure.
			if (p.exitValue() != 0 || !out.isFile() || out.length() < 44) {
				System.err.println("[Kindroid TTS] Kokoro exit " + p.exitValue() + " (voice=" + voice + "): "
						+ log.toString(StandardCharsets.UTF_8));
				return null;
			}
			return out;
		} catch (Exception e) {
			System.err.println("[Kindroid TTS] Kokoro (" + pythonExe + "): " + e.getMessage());
			if (out != null) { try { Files.deleteIfExists(out.toPath()); } catch (Exception ignored) { } }
			return null;
		} finally {
			if (textFile != null) { try { Files.deleteIfExists(textFile.toPath()); } catch (Exception ignored) { } }
		}
	}

	/** Scales a WAV file's PCM body in place by {@code gain}; no-op if not a WAV. */
	private static File applyGainToWav(File wav, float gain) {
		try {
			byte[] raw = Files.readAllBytes(wav.toPath());
			if (!looksLikeWav(raw) || raw.length <= 44) return wav;
			int[] fd = locateWavData(raw);
			int dataOff = fd[1];
			int dataLen = fd[2];
			byte[] pcm = new byte[dataLen];
			System.arraycopy(raw, dataOff, pcm, 0, dataLen);
			pcm = applyGain(pcm, gain);
			System.arraycopy(pcm, 0, raw, dataOff, dataLen);
			Files.write(wav.toPath(), raw);
		} catch (Exception e) {
			System.err.println("[Kindroid TTS] could not apply gain to " + wav.getName() + ": " + e.getMessage());
		}
		return wav;
	}

	/** Heuristic: many control bytes → raw audio, not UTF-8 text. */
	private static boolean looksLikeBinaryAudio(byte[] raw) {
		if (raw == null || raw.length < 100) return false;
		int binary = 0;
		int sample = Math.min(raw.length, 512);
		for (int i = 0; i < sample; i++) {
			int b = raw[i] & 0xFF;
			if (b < 0x09 || (b > 0x0D && b < 0x20) || b > 0x7E) binary++;
		}
		return binary > sample / 8;
	}

	/** Wraps headerless mono 16-bit PCM at the given sample rate into a temp WAV file. */
	private static File pcmToWav(byte[] pcm, int sampleRate) throws Exception {
		File f = File.createTempFile("kindroid-el-", ".wav");
		int dataLen = pcm.length;
		// Mono 16-bit: 22050 Hz gives 44100 bytes/s. The RIFF size below is 36 + dataLen.
		int byteRate = sampleRate * 2;
		java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44)
				.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
		header.putInt(36 + dataLen);
		header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
		header.putInt(16);
		header.putShort((short) 1);				// PCM
		header.putShort((short) 1);				// mono
		header.putInt(sampleRate);
		header.putInt(byteRate);
		header.putShort((short) 2);				// block align
		header.putShort((short) 16);			// bits per sample
		header.put("data".getBytes(StandardCharsets.US_ASCII));
		header.putInt(dataLen);
		try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
			fos.write(header.array());
			fos.write(pcm);
		}
		return f;
	}

	/**
	 * Backslashes are escaped first so the backslashes added for quotes are not doubled. CR and LF
	 * become spaces, and other control characters pass through.
	 */
	private static String jsonEscape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\r", " ").replace("\n", " ");
	}
}
