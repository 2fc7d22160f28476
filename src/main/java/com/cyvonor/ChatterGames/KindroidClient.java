package com.cyvonor.ChatterGames;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One Kindroid companion: comments on moves (announce) and chats, through Kindroid's send-message API.
 * Credentials come from setCredentials or the prefs kindroidApiKey / kindroidAiId / kindroidAiName.
 */
public class KindroidClient {

    public static class AnnounceResult {
        public String reply;
        public String source;

        AnnounceResult(String reply, String source) {
            this.reply = reply;
            this.source = source;
        }
    }

    private static final Random RANDOM = new Random();
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    private String apiKey;
    private String aiId;
    private String aiName;
    private String humanName = "";
    private volatile String lobbySnapshot = "";
    private volatile String lastError = "";

    public void setCredentials(String apiKey, String aiId, String aiName) {
        this.apiKey = apiKey;
        this.aiId = aiId;
        this.aiName = aiName;
    }

    public void setHumanName(String name) {
        humanName = name == null ? "" : name;
    }

    private String key() {
        return apiKey != null ? apiKey : Globals.loadPrefString("kindroidApiKey", "");
    }

    private String id() {
        return aiId != null ? aiId : Globals.loadPrefString("kindroidAiId", "");
    }

    public String getSelectedAiName() {
        return aiName != null ? aiName : Globals.loadPrefString("kindroidAiName", "");
    }

    /** The lobby (a JSON array of the player's games) given to the companion as context. */
    public void syncLobby(String lobbyJson) {
        lobbySnapshot = lobbyJson == null ? "" : lobbyJson;
    }

    public void startGame(String gameId, String gameType, boolean resumed, String situation) {
        send("[Game " + (resumed ? "resumed" : "started") + ": " + gameType + " #" + gameId + "] " + situation);
    }

    //----------------------------------------------------------------------
    // Move commentary
    //----------------------------------------------------------------------
    public AnnounceResult announce(String gameId, String gameType, String player, String move, String situation,
                                   boolean gameOver, String winner) {
        return announce(gameId, gameType, player, move, situation, gameOver, winner, null);
    }

    public AnnounceResult announce(String gameId, String gameType, String player, String move, String situation,
                                   boolean gameOver, String winner, String capturePiece) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("[").append(gameType).append(" game ").append(gameId).append("] ");
        prompt.append("ai".equals(player) ? "You played " : (humanName.isEmpty() ? "Your opponent" : humanName) + " played ");
        prompt.append(move).append(".");
        if (capturePiece != null && !capturePiece.isEmpty()) {
            prompt.append(" It captured a ").append(capturePiece).append(".");
        }
        if (gameOver) {
            prompt.append(" The game is over: ").append(winner == null ? "a draw" : winner + " won").append(".");
        }
        if (situation != null && !situation.isEmpty()) {
            prompt.append(" ").append(situation);
        }
        prompt.append(" Reply in one short sentence.");
        String reply = send(prompt.toString());
        return reply == null || reply.trim().isEmpty() ? null : new AnnounceResult(reply.trim(), "kindroid api");
    }

    //----------------------------------------------------------------------
    // Chat
    //----------------------------------------------------------------------
    public String chat(String text) {
        String context = lobbySnapshot.isEmpty() ? "" : "[Lobby: " + lobbySnapshot + "] ";
        return send(context + text);
    }

    public String lastChatError() {
        return lastError;
    }

    /** send-message; one retry after a 429. Returns null on failure (see lastChatError). */
    private String send(String message) {
        if (key().isEmpty() || id().isEmpty()) {
            lastError = "Kindroid is not set up (API key and companion id)";
            return null;
        }
        JSONObject body = new JSONObject().put("ai_id", id()).put("message", message);
        Request request = new Request.Builder().url(Globals.kindroidBaseUrl() + "send-message")
            .header("Authorization", "Bearer " + key())
            .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        long start = System.currentTimeMillis();
        for (int attempt = 0; attempt < 2; attempt++) {
            try (Response response = HTTP.newCall(request).execute()) {
                if (response.code() == 429 && attempt == 0) {
                    String after = response.header("Retry-After", "1");
                    Thread.sleep(Math.min(5000, 1000L * Math.max(1, Integer.parseInt(after.trim()))));
                    continue;
                }
                if (!response.isSuccessful()) {
                    lastError = "Kindroid answered HTTP " + response.code();
                    UsageLedger.kindroid("send-message", message.length(), 0, System.currentTimeMillis() - start, false);
                    return null;
                }
                String reply = KindroidReplyReader.read(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8),
                    response.header("Content-Type", ""), null);
                lastError = "";
                UsageLedger.kindroid("send-message", message.length(), reply.length(), System.currentTimeMillis() - start, true);
                return reply;
            } catch (IOException | InterruptedException | NumberFormatException e) {
                lastError = "Kindroid request failed: " + e.getMessage();
                return null;
            }
        }
        lastError = "Kindroid is busy (HTTP 429)";
        return null;
    }

    //----------------------------------------------------------------------
    // Canned lines when the service gives nothing
    //----------------------------------------------------------------------
    private static String pick(String... lines) {
        return lines[RANDOM.nextInt(lines.length)];
    }

    public static String fallbackLine(String move, String game, boolean ai) {
        String g = game == null ? "" : game.toLowerCase();
        if (g.contains("connect") || g.contains("4inarow")) {
            return ai ? pick("I'll drop mine in " + move + ".", move + " for me. Your turn.")
                : pick(move + "? Interesting choice.", "You went " + move + ". Let me think.");
        }
        return ai ? pick("My move: " + move + ".", move + ". Over to you.") : pick("Hmm, " + move + ".", "I see what you did with " + move + ".");
    }

    public static String othelloAiQuietFallback(String square) {
        return pick("I'll take " + square + ".", square + " looks good to me.", "Placing on " + square + ".");
    }

    public static String chessCheckFallback() {
        return pick("Check!", "Watch your king. Check.", "Check. Your move.");
    }

    public static String chessHumanCaptureFallback(String captured) {
        return pick("You took my " + captured + ". Ouch.", "There goes my " + captured + ".");
    }

    public static String chessCaptureFallback(String captured) {
        return pick("I'll take that " + captured + ".", "Your " + captured + " is mine.");
    }

    public static String chessAiCastleFallback() {
        return pick("Time to tuck my king away.", "Castling. Safety first.");
    }

    public static String chessAiPromotionFallback() {
        return pick("A new queen for me!", "Promotion. Hello, queen.");
    }

    public static String chessQuietFallback(String piece, String moveSq) {
        return piece == null || piece.isEmpty() ? "" : pick("My " + piece + " to " + moveSq + ".", piece + " to " + moveSq + ". Your turn.");
    }

    public static String checkersHumanCaptureFallback() {
        return pick("You jumped me! Nice.", "Hey, that was my piece.");
    }

    public static String checkersAiCaptureFallback() {
        return pick("Jump! That one's mine.", "I'll take that piece, thanks.");
    }
}
