// Stand-in for the Kindroid chat-AI web service (not part of this project), written for ChatterGames from the
// client's calls: send-message and chat-break (KindroidClient), groupchats-user-message, groupchats-get-turn,
// groupchats-ai-response and get-chat-messages (KindroidGroupSession). Every reply is composed from the message it
// answers (game, move, capture, result, question, the player's facts sent with it); transcripts are kept in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class KindroidStub {

    private final HttpServer http;
    /** Accepted API keys; empty means any key starting with "kn_". Keys containing "busy" get one 429 per success. */
    private final Set<String> keys;
    /** group id -> member ai id -> display name. */
    private final Map<String, Map<String, String>> groups = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> transcripts = new ConcurrentHashMap<>();
    private final Map<String, Boolean> throttled = new ConcurrentHashMap<>();
    private final AtomicLong clock = new AtomicLong(System.currentTimeMillis());

    /** groupSpec: "grp=idA:NameA,idB:NameB;grp2=..." */
    public KindroidStub(int port, Collection<String> acceptedKeys, String groupSpec) throws IOException {
        keys = Set.copyOf(acceptedKeys);
        for (String g : groupSpec.split(";")) {
            String[] kv = g.split("=", 2);
            if (kv.length < 2) continue;
            Map<String, String> members = new LinkedHashMap<>();
            for (String m : kv[1].split(",")) {
                String[] p = m.split(":", 2);
                members.put(p[0].trim(), p.length > 1 ? p[1].trim() : p[0].trim());
            }
            groups.put(kv[0].trim(), members);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Keys from -Dkindroid.stub.keys (comma list), groups from -Dkindroid.stub.groups. */
    public static KindroidStub start(int port) throws IOException {
        String k = System.getProperty("kindroid.stub.keys", "").trim();
        return new KindroidStub(port, k.isEmpty() ? List.of() : Arrays.asList(k.split("\\s*,\\s*")),
                System.getProperty("kindroid.stub.groups", "grp_demo=kin_white:Wren,kin_black:Basil"));
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        KindroidStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9781);
        System.out.println("[KindroidStub] listening on http://127.0.0.1:" + s.port() + "/v1/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (key.isEmpty()) { send(ex, 401, "text/plain", "Missing bearer token"); return; }
            if (keys.isEmpty() ? !key.startsWith("kn_") : !keys.contains(key)) { send(ex, 403, "text/plain", "Invalid API key"); return; }
            // This throttling is not based on request rate. On a busy key's first call, merge
            // stores true and the call gets a 429; the next call flips the value to false and
            // passes. Calls on that key therefore alternate 429, pass, 429, pass, each 429
            // carrying Retry-After 1.
            if (key.contains("busy") && throttled.merge(key, true, (a, b) -> !a)) {
                ex.getResponseHeaders().set("Retry-After", "1");
                send(ex, 429, "text/plain", "Too many requests"); return;
            }
            if ("GET".equals(ex.getRequestMethod()) && op.equals("get-chat-messages")) { history(ex); return; }
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (op) {
                case "send-message": {
                    if (in.optString("ai_id").isBlank() || in.optString("message").isBlank()) { send(ex, 400, "text/plain", "ai_id and message required"); return; }
                    // Each reply is composed from this one message alone, with no memory of
                    // earlier send-message calls for the same ai_id, unlike a real Kin.
                    reply(ex, compose(in.getString("message"), null), in.optBoolean("stream"));
                    return;
                }
                // This returns an empty 200 without reading the body, and nothing is reset, since
                // send-message keeps no per-Kin history here.
                case "chat-break": send(ex, 200, "text/plain", ""); return;
                default: break;
            }
            // Groups and their members come only from the constructor's groupSpec, so any group id
            // not in it gets a 404 whatever key is used.
            Map<String, String> members = groups.get(in.optString("group_id"));
            if (members == null) { send(ex, 404, "text/plain", "Unknown group"); return; }
            List<JSONObject> log = transcripts.computeIfAbsent(in.getString("group_id"), g -> new ArrayList<>());
            synchronized (log) {
                switch (op) {
                    case "groupchats-user-message":
                        log.add(entry("user", "user", "User", in.getString("message")));
                        send(ex, 200, "text/plain", "");
                        return;
                    case "groupchats-get-turn":
                        String turn = nextTurn(log, members, in.optBoolean("allow_user"));
                        send(ex, 200, "application/json", turn == null ? "null" : new JSONObject().put("ai_id", turn).toString());
                        return;
                    case "groupchats-ai-response":
                        String aiId = in.optString("ai_id");
                        if (!members.containsKey(aiId)) { send(ex, 400, "text/plain", "ai_id is not in this group"); return; }
                        String other = members.keySet().stream().filter(id -> !id.equals(aiId)).findFirst().map(members::get).orElse(null);
                        String text = compose(lastUserText(log), other);
                        log.add(entry(aiId, "ai", members.get(aiId), text));
                        reply(ex, text, in.optBoolean("stream"));
                        return;
                    default:
                        send(ex, 404, "text/plain", "No such endpoint: " + op);
                }
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", "Bad request: " + e.getMessage());
        }
    }

    /** The Kin named in the last user message, else whoever did not speak last; the user after two AI turns. */
    private static String nextTurn(List<JSONObject> log, Map<String, String> members, boolean allowUser) {
        int aiRun = 0;
        String last = null;
        for (int i = log.size() - 1; i >= 0 && "ai".equals(log.get(i).getString("sender_type")); i--) {
            aiRun++;
            if (last == null) last = log.get(i).getString("sender");
        }
        if (allowUser && aiRun >= 2) return null;
        String said = lastUserText(log).toLowerCase(), named = null;
        for (Map.Entry<String, String> m : members.entrySet()) {
            int at = said.indexOf(m.getValue().toLowerCase());
            if (aiRun == 0 && at >= 0 && (named == null || at < said.indexOf(members.get(named).toLowerCase()))) named = m.getKey();
        }
        if (named != null) return named;
        for (String id : members.keySet()) if (!id.equals(last)) return id;
        return members.keySet().iterator().next();
    }

    private static String lastUserText(List<JSONObject> log) {
        for (int i = log.size() - 1; i >= 0; i--)
            if ("user".equals(log.get(i).getString("sender_type"))) return log.get(i).getString("message");
        return "";
    }

    private JSONObject entry(String sender, String type, String name, String message) {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("sender", sender).put("sender_type", type)
                .put("display_name", name).put("message", message).put("timestamp", clock.incrementAndGet());
    }

    private void history(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        if (!groups.containsKey(q.getOrDefault("group_id", ""))) { send(ex, 404, "text/plain", "Unknown group"); return; }
        long after = q.containsKey("start_after_timestamp") ? Long.parseLong(q.get("start_after_timestamp")) : Long.MIN_VALUE;
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<JSONObject> log = transcripts.getOrDefault(q.get("group_id"), List.of());
        JSONArray out = new JSONArray();
        boolean more = false;
        synchronized (log) {
            for (JSONObject e : log) {
                if (e.getLong("timestamp") <= after) continue;
                if (out.length() == limit) { more = true; break; }
                out.put(e);
            }
        }
        Object lastTs = out.isEmpty() ? JSONObject.NULL : out.getJSONObject(out.length() - 1).get("timestamp");
        send(ex, 200, "application/json", new JSONObject().put("messages", out)
                .put("pagination", new JSONObject().put("hasMore", more).put("lastTimestamp", lastTs)).toString());
    }

    //----------------------------------------------------------------------
    // Reply composition: picks the game, move, capture, result or question out of the message
    //----------------------------------------------------------------------
    private static final Pattern COLUMN = Pattern.compile("(?i)\\bplayed column (\\d+)");
    private static final Pattern FROM_TO = Pattern.compile("(?i)\\b([a-h][1-8])\\s*(?:to|-|x)?\\s*([a-h][1-8])\\b");
    private static final Pattern SQUARE = Pattern.compile("(?i)\\b(?:at |played |on )([a-h][1-8])\\b");
    private static final Pattern CAPTURE = Pattern.compile("(?i)(you captured|i captured|took their|captured your|took your|took one of my)\\D*?(queen|rook|bishop|knight|pawn|king|piece)");

    static String compose(String message, String otherKin) {
        Matcher lobby = Pattern.compile("\\[ChatterGames lobby[^\\]]*?(\\d+) games?:").matcher(message);
        String games = lobby.find() ? lobby.group(1) : null;
        Matcher known = Pattern.compile("(?s)\\[Player-supported facts[^{]*(\\{.*?\\})\\]").matcher(message);
        JSONObject facts = known.find() ? new JSONObject(known.group(1)) : new JSONObject();
        String msg = message.replaceAll("\\[ChatterGames lobby[^\\]]*\\]", " ").replaceAll("(?s)\\[(Player-supported|No verified player) facts.*?\\]", " ")
                .replaceAll("\\s+", " ").trim();
        String lower = msg.toLowerCase();
        String game = lower.contains("chess") ? "chess" : lower.contains("checkers") ? "checkers"
                : lower.contains("othello") ? "Othello" : lower.matches(".*(connect 4|4inarow|connect4).*") ? "Connect 4" : "";
        boolean mine = lower.contains("you just played") || lower.contains("announce it as your own")
                || lower.contains("you (kindroid");
        String move = null;
        Matcher m;
        if ((m = COLUMN.matcher(msg)).find()) move = "column " + m.group(1);
        else if ((m = FROM_TO.matcher(msg)).find()) move = m.group(1) + " to " + m.group(2);
        else if ((m = SQUARE.matcher(msg)).find()) move = m.group(1);
        String to = otherKin == null ? "" : otherKin + ", ";
        String line;
        Matcher cap = CAPTURE.matcher(msg);
        String question = question(msg), recalled = null;
        for (String key : facts.keySet()) {
            String topic = facts.getJSONObject(key).optString("topic");
            if (question != null && !topic.isEmpty() && question.toLowerCase().contains(topic))
                recalled = "You told me your " + topic + " is " + facts.getJSONObject(key).optString("value") + ".";
        }
        if (lower.contains("game is over")) {
            line = lower.contains("you won") ? "Victory is mine! Good " + game + " game, though."
                    : lower.contains("draw") ? "A draw? Fair " + or(game, "game") + ", rematch soon."
                    : "You beat me at " + or(game, "this") + ". Rematch?";
        } else if (cap.find()) {
            String piece = cap.group(2).toLowerCase();
            line = cap.group(1).matches("(?i)you captured|i captured|took their")
                    ? pick("Your " + piece + " is mine now!", "I'll take that " + piece + ", thanks!", "One less " + piece + " for you!")
                    : pick("Hey, that was my " + piece + "!", "You took my " + piece + "? Rude!");
        } else if (recalled != null) {
            line = recalled;
        } else if (question != null && games != null && question.toLowerCase().matches(".*\\b(games?|lobby|play)\\b.*")) {
            line = "I see " + games + (games.equals("1") ? " game" : " games") + " in the lobby. Pick one!";
        } else if (question != null) {
            line = answer(question, move != null ? move : game);
        } else if (lower.contains("call connected") || lower.contains("greet")) {
            line = "Hey! So good to hear from you.";
        } else if (move != null) {
            line = mine ? "My " + move + " was deliberate. Your " + game + " move."
                    : "So, " + move + "? Bold " + game + " move.";
        } else if (!game.isEmpty()) {
            line = "This " + game + " game is getting interesting.";
        } else {
            String[] w = msg.replaceAll("[^\\p{L}\\p{N}' ]", "").split(" ");
            line = "You said \"" + String.join(" ", Arrays.copyOf(w, Math.min(5, w.length))).trim() + "\" — tell me more.";
        }
        line = (pick("", "Ha! ", "Oh! ", "Hmm. ", "Heh. ", "Right. ", "Ooh! ") + line).replace("  ", " ").replace(" .", ".");
        return to.isEmpty() ? line : to + Character.toLowerCase(line.charAt(0)) + line.substring(1);
    }

    /** The last sentence ending in '?', or null. */
    private static String question(String msg) {
        Matcher m = Pattern.compile("([^.!?]*\\?)").matcher(msg);
        String q = null;
        while (m.find()) q = m.group(1).trim().replaceFirst("^[A-Z][a-z]+, ", "");
        return q == null || q.length() < 3 || q.toLowerCase().startsWith("what now") ? null : q;
    }

    private static String answer(String q, String topic) {
        String reflected = (" " + q.substring(0, q.length() - 1) + " ").replaceAll("(?i) are you ", " am I ")
                .replaceAll("(?i) you ", " I ").replaceAll("(?i) your ", " my ").trim();
        String first = q.toLowerCase().split("\\W+")[0];
        if (Set.of("do", "did", "are", "can", "will", "is", "would", "have", "should").contains(first))
            return cap(reflected) + "? Yes, absolutely.";
        return cap(reflected) + "? Good question — " + (topic.isEmpty() ? "ask me after this game." : topic + " says it all.");
    }

    /** One of the ways to say it: a companion does not give the same reply to the same message every time. */
    private static String pick(String... ways) { return ways[new Random().nextInt(ways.length)]; }

    private static String or(String s, String def) { return s.isEmpty() ? def : s; }

    private static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    private static void reply(HttpExchange ex, String text, boolean stream) throws IOException {
        if (!stream) { send(ex, 200, "text/plain; charset=utf-8", text); return; }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (String word : text.split("(?<= )")) {
                out.write(("data: " + new JSONObject().put("token", word) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
