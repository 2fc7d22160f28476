/*
 * Sends prompts to one Kindroid companion and returns its short replies, for move commentary and
 * typed chat. announce() builds a commentary prompt in composeAnnounce(), which introduces the
 * game once after startGame() or after a change of game id. chat() adds the player's facts and,
 * when it has changed, the lobby summary kept by syncLobby(). Both go through send(), which
 * resolves the credentials, takes the per-companion lock and records usage. post() makes the HTTP
 * call and retries HTTP 429 a limited number of times. Static fallback methods return random
 * canned lines for when no reply comes back.
 */
package com.cyvonor.ChatterGames;

import java.io.Reader;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for one Kindroid companion through Kindroid's single-chat API
 * (POST {kindroid.base.url}send-message). It composes the move commentary
 * prompts, carries typed chat and keeps a lobby snapshot as context.
 * Calls block; they are made from worker threads, and requests to the same
 * companion are serialised. A null reply means "no usable reply": the reason
 * is kept for lastChatError() and callers use their canned lines.
 */
public class KindroidClient {

    /** Requests to one companion are serialised across all clients. */
    private static final ConcurrentHashMap<String, ReentrantLock> AI_LOCKS = new ConcurrentHashMap<>();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** Longest total wait for HTTP 429 retries: the move is held meanwhile. */
    private static final long RATE_LIMIT_BUDGET_MS = 12_000L;

    /** Single bounded client; no automatic resend so a generation is never duplicated. */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(Duration.ofSeconds(10))
            .readTimeout(Duration.ofSeconds(60))
            .writeTimeout(Duration.ofSeconds(20))
            .callTimeout(Duration.ofSeconds(90))
            .build();

    /**
     * Pairs a reply with its source; announce() always labels its results "kindroid".
     */
    public static final class AnnounceResult {
        public final String reply;
        public final String source;

        AnnounceResult(String reply, String source) {
            this.reply = reply;
            this.source = source;
        }
    }

    /**
     * Once setCredentials has run, the fields below are used even when blank. Before that, send()
     * and getSelectedAiName() read the saved preferences instead.
     */
    private volatile boolean credentialsSet;
    private volatile String apiKey = "";
    private volatile String aiId = "";
    private volatile String aiName = "";
    private volatile String humanName = "";
    private volatile String lastError = "";
    /**
     * lobbySnapshot is the latest summary from syncLobby(). lobbySent is the summary that last
     * went out with a successful chat, so the same summary is not sent twice.
     */
    private volatile String lobbySnapshot = "";
    private volatile String lobbySent = "";
    private volatile String playerId = "";
    /**
     * These four fields are read and written only inside the synchronized startGame and
     * composeAnnounce, so the object's monitor guards them.
     */
    private String gameId = "";
    private String gameType = "";
    private String startSituation = "";
    /**
     * Starts true, so no introduction is added until startGame() runs or announce() gets a game id
     * other than the current one (initially "").
     */
    private boolean gameIntroduced = true;

    public KindroidClient() {
    }

    public void setCredentials(String apiKey, String aiId, String aiName) {
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.aiId = aiId == null ? "" : aiId.trim();
        this.aiName = aiName == null ? "" : aiName.trim();
        // Marks the values as chosen, so a blank key given here is not replaced by the saved one.
        credentialsSet = true;
    }

    public void setHumanName(String name) {
        humanName = name == null ? "" : name.trim();
    }

    /** The signed-in player whose facts (LocalPlayerMemory.context) go with each chat line; "" for none. */
    public void setPlayerId(String id) {
        playerId = id == null ? "" : id.trim();
    }

    public String getSelectedAiName() {
        return credentialsSet ? aiName : Globals.loadPrefString("kindroidAiName", "").trim();
    }

    /** "" when the last request succeeded or none was made. */
    public String lastChatError() {
        return lastError;
    }

    /**
     * A game begins (resumed=false) or is reopened (resumed=true). The next
     * announce() introduces the game and its start situation to the companion.
     */
    public synchronized void startGame(String gameId, String gameType, boolean resumed, String startSituation) {
        this.gameId = gameId == null ? "" : gameId;
        this.gameType = gameType == null ? "" : gameType;
        this.startSituation = startSituation == null ? "" : startSituation.trim();
        gameIntroduced = false;
        // For a resumed game the note goes in front of the situation; with no situation, only the
        // trimmed note remains.
        if (resumed) this.startSituation = ("This game is being resumed. " + this.startSituation).trim();
    }

    /** Keeps the lobby's games list (a JSON array) for the next chat message. */
    public void syncLobby(String json) {
        try {
            // Bad JSON throws inside lobbySummary and is logged, and the previous snapshot is
            // kept.
            String summary = lobbySummary(json);
            if (!summary.equals(lobbySnapshot)) lobbySnapshot = summary;
        } catch (Exception bad) {
            System.err.println("[Kindroid] lobby snapshot ignored: " + bad.getMessage());
        }
    }

    public AnnounceResult announce(String gameId, String gameType, String player, String move,
                                   String situation, boolean gameOver, String winner) {
        return announce(gameId, gameType, player, move, situation, gameOver, winner, null);
    }

    /**
     * Asks the companion for one short line about a move. player is "ai" when
     * the companion itself moved, "human" when the player did; move is the move
     * text ("Column 3", "c3 to d4", "e4" or ""); situation is the game's
     * instruction for this line; winner is null, "ai" or "human".
     * Returns null when Kindroid is not configured or gives no usable reply.
     */
    public AnnounceResult announce(String gameId, String gameType, String player, String move,
                                   String situation, boolean gameOver, String winner, String capturePiece) {
        String reply = send(composeAnnounce(gameId, gameType, player, move, situation, gameOver, winner, capturePiece));
        return reply == null ? null : new AnnounceResult(reply, "kindroid");
    }

    /** Sends the player's typed or spoken text, with the player's facts; returns the reply or null. */
    public String chat(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String lobby = lobbySnapshot;
        String message = text.trim();
        // The facts are put in front of the text first and the lobby note in front of both, so the
        // final order is lobby, facts, text.
        if (!playerId.isEmpty()) message = "[" + LocalPlayerMemory.context(playerId) + "]\n" + message;
        // The lobby goes along only when it differs from the last one sent. lobbySent is updated
        // only after a reply arrives, so after a failed send the summary goes out again next time.
        boolean withLobby = !lobby.isEmpty() && !lobby.equals(lobbySent);
        if (withLobby) message = "[ChatterGames lobby, for context only: " + lobby + "]\n" + message;
        String reply = send(message);
        if (reply != null && withLobby) lobbySent = lobby;
        return reply;
    }

    //----------------------------------------------------------------------
    // Prompt composition
    //----------------------------------------------------------------------
    private synchronized String composeAnnounce(String gid, String type, String player, String move,
            String situation, boolean gameOver, String winner, String capturePiece) {
        // A null or empty type falls back to the type given to startGame.
        String game = gameName(type == null || type.isEmpty() ? gameType : type);
        String human = humanName.isEmpty() ? "the player" : humanName;
        StringBuilder sb = new StringBuilder("[Game commentary — ").append(game).append(" in ChatterGames] ");
        // A game id other than the current one also starts a new game here: the start situation is
        // cleared and the introduction below is added. A null id leaves the current game as it is.
        if (gid != null && !gid.equals(gameId)) {
            gameId = gid;
            gameType = type == null ? "" : type;
            startSituation = "";
            gameIntroduced = false;
        }
        if (!gameIntroduced) {
            sb.append("You are in a ").append(game).append(" game")
              .append(humanName.isEmpty() ? ". " : ": you are playing against " + humanName + ". ");
            if (!startSituation.isEmpty()) sb.append(startSituation).append(' ');
            gameIntroduced = true;
        }
        // Anything other than "human" (in any case), including null, counts as the companion's own
        // move.
        boolean mine = !"human".equalsIgnoreCase(player);
        if (move != null && !move.trim().isEmpty()) {
            sb.append(mine ? "You just played " : human + " just played ").append(move.trim()).append(". ");
        }
        String said = situation == null ? "" : situation.toLowerCase(Locale.ROOT);
        // The capture sentence is left out when the situation already names the piece,
        // case-insensitively. For example, capturePiece "Knight" with the situation "you lost a
        // knight" adds nothing.
        if (capturePiece != null && !capturePiece.trim().isEmpty()
                && !said.contains(capturePiece.trim().toLowerCase(Locale.ROOT))) {
            sb.append(mine ? "You captured your opponent's " : "Your opponent captured your ")
              .append(capturePiece.trim()).append(". ");
        }
        if (situation != null && !situation.trim().isEmpty()) sb.append(situation.trim()).append(' ');
        if (gameOver) {
            // Any winner other than "ai" or "human", including null, is read as a draw.
            sb.append("ai".equalsIgnoreCase(winner) ? "The game is over and you won. "
                    : "human".equalsIgnoreCase(winner) ? "The game is over and " + human + " won. "
                    : "The game is over: it is a draw. ");
        }
        sb.append("Reply with one short spoken line of at most 10 words, in character; "
                + "no actions, asterisks or emojis.");
        return sb.toString();
    }

    private static String lobbySummary(String json) {
        if (json == null || json.trim().isEmpty()) return "";
        JSONArray games = new JSONArray(json.trim());
        // An empty array gives "no open games". Null or blank input gives "", so chat() adds no
        // lobby note.
        if (games.isEmpty()) return "no open games";
        StringBuilder sb = new StringBuilder().append(games.length()).append(games.length() == 1 ? " game: " : " games: ");
        // Only the first eight entries are listed and the rest are counted, so 11 games end with
        // "; and 3 more". Entries that are not objects are skipped but still count toward the
        // eight and the total.
        for (int i = 0; i < games.length() && i < 8; i++) {
            JSONObject g = games.optJSONObject(i);
            if (g == null) continue;
            if (i > 0) sb.append("; ");
            sb.append(gameName(g.optString("type"))).append(' ')
              .append(g.optString("player1", "?")).append(" vs ")
              .append(g.optString("player2", "").isEmpty() ? "(open seat)" : g.optString("player2"));
            // status_desc is preferred, with status as the fallback.
            String status = g.optString("status_desc", g.optString("status", ""));
            if (!status.isEmpty()) sb.append(" (").append(status).append(')');
        }
        if (games.length() > 8) sb.append("; and ").append(games.length() - 8).append(" more");
        return sb.toString();
    }

    /** Both vocabularies: "4InARow"/"connect4", "Checkers"/"checkers", "Chess", "Othello". */
    static String gameName(String type) {
        String known = knownGame(type);
        // Unknown types are shown trimmed as given, and a blank or null type becomes "the game".
        return !known.isEmpty() ? known : type == null || type.trim().isEmpty() ? "the game" : type.trim();
    }

    private static String knownGame(String type) {
        // Lower-casing and keeping only letters and digits lets "4 In A Row", "Connect-4" and
        // "connect4" all match. The checks run in this order, so the first match wins.
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (t.contains("4inarow") || t.contains("connect4") || t.contains("connectfour")) return "Connect 4";
        if (t.contains("checkers") || t.contains("draughts")) return "Checkers";
        if (t.contains("chess")) return "Chess";
        if (t.contains("othello") || t.contains("reversi")) return "Othello";
        return "";
    }

    //----------------------------------------------------------------------
    // HTTP
    //----------------------------------------------------------------------
    private String send(String message) {
        // Before setCredentials, the key and companion id are read from the preferences on every
        // call.
        String key = credentialsSet ? apiKey : Globals.loadPrefString("kindroidApiKey", "").trim();
        String id = credentialsSet ? aiId : Globals.loadPrefString("kindroidAiId", "").trim();
        if (key.isEmpty() || id.isEmpty()) {
            lastError = "Kindroid is not configured (API key or companion missing)";
            return null;
        }
        // Each companion id has one fair lock, shared by all clients in the process. Concurrent
        // requests to the same companion queue in arrival order, while different companions do not
        // block each other.
        ReentrantLock lock = AI_LOCKS.computeIfAbsent(id, ignored -> new ReentrantLock(true));
        lock.lock();
        long started = System.currentTimeMillis();
        // reply starts as "" so that the usage record in finally can take its length on every
        // path.
        String reply = "";
        try {
            reply = post(key, "send-message", new JSONObject().put("ai_id", id).put("message", message));
            // A null body becomes "". Otherwise, a JSON object reply is reduced to its text field.
            reply = reply == null ? "" : replyText(reply).trim();
            if (reply.isEmpty()) {
                lastError = "Kindroid returned an empty reply";
                return null;
            }
            lastError = "";
            return reply;
        } catch (Exception e) {
            // lastError keeps this message until a later request succeeds.
            lastError = describe(e);
            System.err.println("[Kindroid] send-message failed: " + lastError);
            return null;
        } finally {
            lock.unlock();
            // Records every send that gets past the configuration check, failures included. It
            // logs the message and reply lengths, the time since the lock was taken, and success
            // as an empty lastError.
            UsageLedger.kindroid("send-message", message.length(), reply.length(),
                    System.currentTimeMillis() - started, lastError.isEmpty());
        }
    }

    /** POSTs a JSON body; HTTP 429 is retried per Retry-After within a short budget. */
    private static String post(String key, String path, JSONObject body) throws Exception {
        String base = Globals.kindroidBaseUrl();
        // Ensures a trailing slash so that "send-message" is added as a path segment.
        if (!base.endsWith("/")) base += "/";
        long waited = 0;
        for (int attempt = 0; ; attempt++) {
            Request request = new Request.Builder()
                    .url(base + path)
                    .header("Authorization", "Bearer " + key)
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();
            try (Response response = HTTP.newCall(request).execute()) {
                int code = response.code();
                if (code == 429) {
                    long delay = retryAfterMillis(response.header("Retry-After"));
                    // Without a usable Retry-After, the wait doubles each time: 2 s after the
                    // first 429 and 4 s after the second.
                    if (delay < 0) delay = 2_000L << attempt;
                    // At most two waits are made. The third 429 fails at once, and so does any
                    // wait that would push the total past 12 s; for example, a Retry-After of 15
                    // fails straight away.
                    if (attempt >= 2 || waited + delay > RATE_LIMIT_BUDGET_MS) {
                        throw new IllegalStateException("Kindroid rate limit reached; wait before trying again");
                    }
                    waited += delay;
                    Thread.sleep(delay);
                    continue;
                }
                if (!response.isSuccessful()) {
                    // 401 and 403 are reported as a rejected key. describe() passes these
                    // IllegalStateException messages on unchanged.
                    throw new IllegalStateException(code == 401 || code == 403
                            ? "Kindroid rejected the API key (HTTP " + code + ")"
                            : "Kindroid request failed (HTTP " + code + ")");
                }
                if (response.body() == null) return "";
                try (Reader reader = response.body().charStream()) {
                    // The body's character stream and Content-Type (default "") go to
                    // KindroidReplyReader.read, and the try closes the reader afterwards.
                    return KindroidReplyReader.read(reader, response.header("Content-Type", ""), null);
                }
            }
        }
    }

    /** A plain-text reply as-is; a JSON object's reply/message/text field otherwise. */
    private static String replyText(String body) {
        String t = body.trim();
        // Only text that starts with "{" is tried as JSON. The first of reply, message, text and
        // content that holds a string is returned; an object with none of them is returned as raw
        // text.
        if (t.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(t);
                for (String k : new String[] {"reply", "message", "text", "content"}) {
                    if (o.opt(k) instanceof String s) return s;
                }
            } catch (Exception notJson) {
                // plain text that starts with a brace
            }
        }
        return t;
    }

    /** Delay in milliseconds from seconds or an HTTP date; -1 when absent or unusable. */
    private static long retryAfterMillis(String value) {
        if (value == null || value.isBlank()) return -1;
        try {
            // A number means seconds, so "5" gives 5000 ms; negative values are clamped to 0.
            return Math.max(0L, Long.parseLong(value.trim()) * 1_000L);
        } catch (RuntimeException ignored) {
            // try the HTTP-date form next
        }
        try {
            // An RFC 1123 date gives the time left until it, or 0 if it has already passed.
            return Math.max(0L, ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli() - System.currentTimeMillis());
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /** Short and human-readable; never carries the API key. */
    private static String describe(Exception e) {
        // IllegalStateException messages, built by post(), pass through as-is. Any other exception
        // is described as unreachable, with its class name and message.
        String detail = e instanceof IllegalStateException && e.getMessage() != null ? e.getMessage()
                : "Kindroid unreachable (" + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage()) + ")";
        // Text matching the kn_ pattern, in any case, becomes [redacted]. Runs of whitespace,
        // newlines included, collapse to single spaces.
        return detail.replaceAll("(?i)kn_[A-Za-z0-9_\\-]+", "[redacted]").replaceAll("\\s+", " ").trim();
    }

    //----------------------------------------------------------------------
    // Canned lines (never null)
    //----------------------------------------------------------------------
    private static String pick(String... lines) {
        // Picks one of the given lines uniformly at random; at least one line must be given.
        return lines[ThreadLocalRandom.current().nextInt(lines.length)];
    }

    private static String orDefault(String s, String def) {
        // Null or blank gives the default; any other value is trimmed.
        return s == null || s.trim().isEmpty() ? def : s.trim();
    }

    /** A quiet-move line; game may be "connect4"/"4InARow", "checkers", "chess" or "othello". */
    public static String fallbackLine(String move, String game, boolean ai) {
        // The game goes through knownGame, so "4InARow" and "connect4" both reach the Connect 4
        // lines. Chess, Othello and unknown games share the general lines at the end.
        String name = knownGame(game);
        String m = orDefault(move, "");
        // With no move text, only generic lines are used whatever the game. When ai is true, the
        // lines speak of the companion's own move.
        if (m.isEmpty()) {
            return ai ? pick("Your move.", "There, done. Over to you.", "Your turn now.")
                      : pick("Hmm, interesting choice.", "Noted.", "Okay, my turn.");
        }
        if ("Connect 4".equals(name)) {
            return ai ? pick(m + " for me.", "I'll drop in " + lower(m) + ".", m + ". Your move.",
                             "Dropping into " + lower(m) + ". Let's see.")
                      : pick(m + ", huh? I see you.", "You went " + lower(m) + ". Noted.", m + "? Interesting.");
        }
        if ("Checkers".equals(name)) {
            return ai ? pick(m + ". Your move.", "I'll slide " + m + ".", "Moving " + m + " — quietly.")
                      : pick("You went " + m + ". Noted.", m + "? Careful now.", "Hmm, " + m + ". Okay.");
        }
        return ai ? pick(m + " for me.", "I'll play " + m + ".", m + ". Your turn.")
                  : pick("You played " + m + ". Noted.", m + "? Interesting.", "Hmm, " + m + ".");
    }

    private static String lower(String s) {
        // Lower-cases just the first letter, so "Column 3" becomes "column 3" inside a sentence.
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** The companion took the player's piece. */
    public static String chessCaptureFallback(String captured) {
        // A blank name reads as "piece".
        String p = orDefault(captured, "piece");
        return pick("I'll take that " + p + ", thank you.", "Your " + p + " is mine now.",
                "One " + p + " fewer for you.", "Thanks for the " + p + ".");
    }

    /** The player took the companion's piece. */
    public static String chessHumanCaptureFallback(String captured) {
        String p = orDefault(captured, "piece");
        return pick("Hey, I needed that " + p + "!", "You took my " + p + ". Rude.",
                "Fine, have my " + p + ". For now.", "My poor " + p + "...");
    }

    /** The companion gives check. */
    public static String chessCheckFallback() {
        return pick("Check! Watch your king.", "Check. Your king looks nervous.",
                "Check — where will your king go?", "Check. Careful now.");
    }

    /** A quiet chess move; "" only when both piece and move are empty. */
    public static String chessQuietFallback(String piece, String moveSq) {
        String p = orDefault(piece, "");
        String m = orDefault(moveSq, "");
        if (m.isEmpty()) return p.isEmpty() ? "" : pick("My " + p + " moves.", "A quiet " + p + " move.");
        if (p.isEmpty()) return pick(m + ". Your move.", "I'll play " + m + ".");
        // The second form capitalises the piece to open the sentence, so "knight" with "f3" can
        // give "Knight f3. Your move."
        return pick("My " + p + ", " + m + ".", p.substring(0, 1).toUpperCase(Locale.ROOT) + p.substring(1)
                + " " + m + ". Your move.", "I'll bring my " + p + " " + m + ".");
    }

    public static String chessAiCastleFallback() {
        return pick("Castling. My king is safe now.", "I'll tuck my king away.",
                "Castled — nice and cosy.", "King to safety. Castled.");
    }

    public static String chessAiPromotionFallback() {
        return pick("Promotion! My pawn has grown up.", "A brand new queen for me.",
                "My pawn made it all the way.", "Promoted. That changes things.");
    }

    public static String checkersAiCaptureFallback() {
        return pick("Jump! That piece is mine.", "I'll take that one, thanks.",
                "Gotcha. One less piece for you.", "Snap. Your piece is gone.");
    }

    public static String checkersHumanCaptureFallback() {
        return pick("You took one of my pieces! Didn't see that.", "Hey, give that back!",
                "Ouch. Nice jump.", "Okay, that one stung.");
    }

    /** A quiet Othello placement by the companion. */
    public static String othelloAiQuietFallback(String square) {
        String sq = orDefault(square, "");
        // A blank square gives one of two generic lines.
        if (sq.isEmpty()) return pick("My disc is down. Your move.", "There. Your turn.");
        return pick("I'll place at " + sq + ".", sq + " for me.", "Taking " + sq + ". Your move.",
                sq + ". Let's see what flips.");
    }
}
