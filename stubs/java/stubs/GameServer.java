/*
 * Stand-in for the ChatterGames game server. The real server is NOT part of this project; this
 * plain in-memory server was written from the client's code (CommsClient and the message classes)
 * and the notes in /work/shared/notes/protocol.md (§3) so the client's game jobs can run locally.
 * Nothing is persisted: accounts, games and blocks live only as long as the process.
 *
 * Start:  java -cp <project classes first, then the dependencies> stubs.GameServer [port [udpPort]]
 *         (or -Dport=... -DudpPort=...; defaults 9743 / 9744, the ports the client uses).
 *         The project's classes must come before jme3-networking on the classpath so that the
 *         project's copy of com.jme3.network.service.serializer.ServerSerializerRegistrationsService
 *         (no registration push) is the one loaded; start() refuses to run otherwise.
 * Tests:  GameServer s = GameServer.start(port, udpPort); ... s.stop();
 * Companion (local LLM) requests: there is no language model here. A diagnostic request is answered
 *         OK, a memory request with the "my X is Y" facts of the player's line, a library request with
 *         the phrase library built from the CommentaryLibrary phrase files <dir>/<category>/phrases.txt,
 *         dir = -Dphrases.dir, default <user.home>/.chattergames-kindroid-audio (where the client keeps them).
 */
package stubs;

import com.cyvonor.ChatterGames.Mc3Commentary;
import com.cyvonor.ChatterGames.Util;
import com.cyvonor.Messages.*;
import com.jme3.network.*;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.serializer.ServerSerializerRegistrationsService;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer implements ConnectionListener, MessageListener<HostedConnection> {

    public static final String GAME_NAME = "ChatterGames2-Kindroid";
    public static final int VERSION = 3;
    public static final int DEFAULT_PORT = 9743, DEFAULT_UDP_PORT = 9744;

    static final String IN_GAME = "In This Game", LOBBY = "Lobby";

    static final class Account {
        String id, email, password, name, token = "";
    }

    static final class Piece {
        String name, type, colour;
        int bX, bY;
        Piece(String name, String type, String colour, int bX, int bY) {
            this.name = name; this.type = type; this.colour = colour; this.bX = bX; this.bY = bY;
        }
    }

    static final class Game {
        String id, type, opponentType, p1 = "", p1Id = "", p2 = "", p2Id = "";
        String status = "STARTED", statusDesc = "Started", overCode = "", overDesc = "", wonId = "", wonName = "";
        String clock = "0", t1 = "", t2 = "", position = "", nextMove = "W", lastControl = "START";
        String started, updated, ended = "";
        int[] last;                       // frombX, frombY, destbX, destbY of the last move, or null
        final List<Piece> pieces = new ArrayList<>();
    }

    static final class Block {
        String blockerId, blockerName, blockeeId, blockeeName;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by player id
    private final Map<String, Game> games = new LinkedHashMap<>();         // by game id
    private final List<Block> blocks = new ArrayList<>();
    private int nextPlayerId = 1001, nextGameId = 5001;
    private Server server;
    private final Map<String, Future<?>> llmJobs = new HashMap<>();                // by "<connection id>/<request id>"
    private final ExecutorService llmWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in-llm-jobs"); t.setDaemon(true); return t;
    });

    // ------------------------------------------------------------------------------------------
    // Start / stop
    // ------------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "" + DEFAULT_PORT));
        int udpPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("udpPort", "" + DEFAULT_UDP_PORT));
        GameServer gs = start(port, udpPort);
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { gs.stop(); done.countDown(); }));
        done.await();
    }

    public static GameServer start(int port, int udpPort) throws java.io.IOException {
        // Touch Serializer before any FieldSerializer is built (static-init quirk), and unlock the
        // registry in case an earlier server in this JVM locked it at start().
        Serializer.setReadOnly(false);
        Util.initializeClasses();         // ids -50..-76, the same table the client registers

        GameServer gs = new GameServer();
        gs.server = Network.createServer(GAME_NAME, VERSION, port, udpPort);

        // Run with the project's ServerSerializerRegistrationsService (it pushes no id table; both
        // sides register the same explicit ids). DefaultServer adds one under the same class name.
        java.security.CodeSource src = ServerSerializerRegistrationsService.class.getProtectionDomain().getCodeSource();
        String where = src == null ? "?" : String.valueOf(src.getLocation());
        if (where.contains("jme3-networking")) {
            throw new IllegalStateException("jME's own ServerSerializerRegistrationsService was loaded; put the "
                    + "project's classes ahead of jme3-networking on the classpath");
        }
        HostedServiceManager services = gs.server.getServices();
        ServerSerializerRegistrationsService dflt = services.getService(ServerSerializerRegistrationsService.class);
        if (dflt != null) services.removeService(dflt);
        services.addService(new ServerSerializerRegistrationsService());

        gs.server.addConnectionListener(gs);
        gs.server.addMessageListener(gs, ClientAuthenticateMessage.class, ClientJoinMessage.class,
                ClientGamesListRequest.class, StartNewGameMessage.class, EnterExistingGameMessage.class,
                MoveMessage.class, SwitchPlayerMessage.class, TimerUpdateMessage.class, EndGameMessage.class,
                ClientNotificationMessage.class, ClientPresenceMessage.class, BlockedInChatMessage.class,
                ClientAIMoveMessage.class, ChatMessage.class, ClientLlmRequest.class);
        gs.server.start();
        log("ServerSerializerRegistrationsService from " + where);
        log("listening on TCP " + port + " / UDP " + udpPort + " as " + GAME_NAME + " v" + VERSION);
        return gs;
    }

    public void stop() {
        if (server != null && server.isRunning()) server.close();
        llmWorker.shutdownNow();
        log("stopped");
    }

    // ------------------------------------------------------------------------------------------
    // Connections
    // ------------------------------------------------------------------------------------------

    @Override
    public synchronized void connectionAdded(Server s, HostedConnection c) {
        log("connection " + c.getId() + " from " + c.getAddress());
        send(c, new HandshakeMessage("Protocol ok", "" + VERSION, "ChatterGames stand-in", "" + c.getId()));
    }

    @Override
    public synchronized void connectionRemoved(Server s, HostedConnection c) {
        Account a = acc(c);
        Game g = games.get(gameOf(c));
        log("connection " + c.getId() + " closed" + (a == null ? "" : " (" + a.name + ")"));
        llmJobs.entrySet().removeIf(job -> job.getKey().startsWith(c.getId() + "/") && job.getValue().cancel(true));
        if (a == null || g == null || !twoHumans(g)) return;
        String otherId = a.id.equals(g.p1Id) ? g.p2Id : g.p1Id;
        for (HostedConnection o : connectionsOf(otherId)) {
            if (o != c && g.id.equals(gameOf(o)))
                send(o, notification("LeaveMessage", "", otherId, g, a));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Messages
    // ------------------------------------------------------------------------------------------

    @Override
    public synchronized void messageReceived(HostedConnection c, Message m) {
        try {
            if (m instanceof ClientAuthenticateMessage) onAuthenticate(c, (ClientAuthenticateMessage) m);
            else if (m instanceof ClientJoinMessage) onJoin(c, (ClientJoinMessage) m);
            else if (m instanceof ClientLlmRequest) onLlmRequest(c, (ClientLlmRequest) m);
            else if (acc(c) == null) {
                log("ignored " + m.getClass().getSimpleName() + " from unauthenticated connection " + c.getId());
                if (m instanceof ClientGamesListRequest) send(c, new ServerGamesListEndMessage());
            }
            else if (m instanceof ClientGamesListRequest) onGamesList(c, (ClientGamesListRequest) m);
            else if (m instanceof StartNewGameMessage) onStartNewGame(c, (StartNewGameMessage) m);
            else if (m instanceof EnterExistingGameMessage) onEnterGame(c, (EnterExistingGameMessage) m);
            else if (m instanceof MoveMessage) onMove(c, (MoveMessage) m);
            else if (m instanceof SwitchPlayerMessage) onSwitchPlayer(c, (SwitchPlayerMessage) m);
            else if (m instanceof TimerUpdateMessage) onTimerUpdate(c, (TimerUpdateMessage) m);
            else if (m instanceof EndGameMessage) onEndGame(c, (EndGameMessage) m);
            else if (m instanceof ClientNotificationMessage) onNotification(c, (ClientNotificationMessage) m);
            else if (m instanceof ClientPresenceMessage) onPresence(c, (ClientPresenceMessage) m);
            else if (m instanceof BlockedInChatMessage) onBlock(c, (BlockedInChatMessage) m);
            else if (m instanceof ClientAIMoveMessage)
                // Only 001 clients asked the server for chess AI moves; the current client computes
                // them itself (ChessState.RequestAIMoveFromServer). This stand-in has no engine.
                log("ClientAIMoveMessage ignored (no server-side AI): " + ((ClientAIMoveMessage) m).Position);
            else log("ignored " + m.getClass().getSimpleName());
        } catch (RuntimeException e) {
            log("error handling " + m.getClass().getSimpleName() + " from " + c.getId() + ": " + e);
            e.printStackTrace();
        }
    }

    // --- authentication ----------------------------------------------------------------------

    private void onAuthenticate(HostedConnection c, ClientAuthenticateMessage m) {
        String type = m.getsAuthType(), email = m.getsPlayerEmail().trim(), name = m.getsPlayerName().trim();
        String password = m.getsPlayerPassword(), token = m.getsPlayerToken();
        log("auth " + type + " email=" + email + " id=" + m.getsPlayerID() + " conn=" + c.getId());

        if ("TOKEN-REFRESH".equals(type)) {          // no reply: any non-success reply logs the user out
            Account a = acc(c);
            if (a != null && a.id.equals(m.getsPlayerID())) a.token = token;
            if (m.getsPlayerID().equals(c.getAttribute("firebaseUid"))) c.setAttribute("idToken", token);
            return;
        }
        Account a = null;
        String code, text;
        switch (type) {
            case "CREATE":
                if (email.isEmpty() || password.isEmpty()) { code = "Missing Details"; text = "E-mail and password are required."; break; }
                if (byEmail(email) != null) { code = "Email Already Registered"; text = "That e-mail already has an account."; break; }
                if (name.isEmpty()) name = emailPrefix(email);
                if (byName(name) != null) { code = "Name Already Taken"; text = "That display name is already used."; break; }
                a = newAccount("" + nextPlayerId++, email, password, name);
                code = "User Created"; text = "Welcome " + a.name + ".";
                break;
            case "AUTHENTICATE":
                a = byEmail(email);
                if (a == null || a.password.isEmpty() || !a.password.equals(password)) {
                    a = null; code = "Invalid Credentials"; text = "E-mail or password is wrong.";
                } else { code = "Authenticated"; text = "Welcome back " + a.name + "."; }
                break;
            case "PRE-AUTHENTICATED":
                a = preAuthenticated(m.getsPlayerID().trim(), email, name, token);
                if (a == null) { code = "Invalid Token"; text = "The sign-in token was not accepted."; }
                else { code = "Authenticated"; text = "Welcome " + a.name + "."; }
                break;
            default:
                code = "Unknown Auth Type"; text = "Unknown authentication type '" + type + "'.";
        }

        ServerAuthenticateMessage r = new ServerAuthenticateMessage();
        r.setsAuthType(type);
        r.setsPlayerToken(token);             // the client adopts whatever token comes back
        r.setsResultCode(code);
        r.setsResultMessage(text);
        r.setsPlayerPassword("");
        if (a == null) {
            r.setsPlayerID(m.getsPlayerID());
            r.setsPlayerName(name);
            r.setsPlayerEmail(email);
            send(c, r);
            log("auth failed: " + code);
            return;
        }
        a.token = token;
        JSONObject jwt = "PRE-AUTHENTICATED".equals(type) ? decodeJwt(token) : null;    // a Firebase session
        c.setAttribute("firebaseUid", jwt == null ? "" : jwt.optString("user_id", jwt.optString("sub", "")));
        c.setAttribute("idToken", jwt == null ? "" : token);
        r.setsPlayerID(a.id);
        r.setsPlayerName(a.name);
        r.setsPlayerEmail(a.email);
        c.setAttribute("acc", a);
        send(c, r);
        log("auth ok: " + a.name + " (" + a.id + ") " + code);

        for (HostedConnection o : connectionsOf(a.id))   // one connection per player
            if (o != c) o.close("Another connection for this player was opened.");
        sendBlockList(c, a);
    }

    /** Firebase path: the token is a JWT whose payload names the user (not verified here). */
    private Account preAuthenticated(String id, String email, String name, String token) {
        JSONObject jwt = decodeJwt(token);
        if (jwt != null) {
            String jwtEmail = jwt.optString("email", "");
            String jwtId = jwt.optString("user_id", jwt.optString("sub", ""));
            if (!jwtId.isEmpty() && !id.isEmpty() && !jwtId.equals(id)) return null;
            if (!jwtEmail.isEmpty()) email = jwtEmail;
            if (!jwtId.isEmpty()) id = jwtId;
            if (name.isEmpty()) name = jwt.optString("name", "");
        }
        if (id.isEmpty() && email.isEmpty()) return null;
        Account a = email.isEmpty() ? null : byEmail(email);
        if (a == null && !id.isEmpty()) a = accounts.get(id);
        if (a != null) return a;
        if (name.isEmpty()) name = email.isEmpty() ? "Player" : emailPrefix(email);
        String unique = name;
        for (int n = 2; byName(unique) != null; n++) unique = name + " " + n;
        return newAccount(id.isEmpty() ? "" + nextPlayerId++ : id, email, "", unique);
    }

    static JSONObject decodeJwt(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) return null;
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void onJoin(HostedConnection c, ClientJoinMessage m) {
        Account a = accounts.get(m.qbID == null ? "" : m.qbID);
        if (a != null && m.token != null) a.token = m.token;
        send(c, new ServerJoinMessage(m.qbID, a == null ? m.name : a.name, "", m.token, a == null ? "true" : "false"));
    }

    // --- companion (local LLM) requests: no language model here ----------------------------------

    private void onLlmRequest(HostedConnection c, ClientLlmRequest m) {
        String job = c.getId() + "/" + m.requestId;
        if (m.cancel) {
            Future<?> running = llmJobs.remove(job);
            if (running != null) running.cancel(true);
            log("llm request " + m.requestId + " cancelled" + (running == null ? " (nothing running)" : ""));
            return;
        }
        String kind = m.diagnostic ? "diagnostic" : m.library ? "library" : m.memoryExtraction ? "memory" : m.characterId;
        log("llm request " + kind + " " + m.requestId + " from " + c.getId());
        String refusal = noFirebaseSession(c);
        if (refusal != null) { send(c, llmReply(m, "UNAVAILABLE", "", refusal)); return; }
        if (m.diagnostic) {
            send(c, llmReply(m, "OK", "Stand-in game server received a diagnostic request: \"" + m.message + "\" for "
                    + m.characterId + " (evidence " + m.evidence.length() + " chars). It has no language model.", ""));
        } else if (m.library || m.memoryExtraction) {
            llmJobs.put(job, llmWorker.submit(() -> {
                ServerLlmReply reply;
                List<ServerLibraryChunk> chunks = new ArrayList<>();
                try {
                    reply = m.library ? libraryReply(m, phrasesDir(), chunks)
                            : llmReply(m, "OK", factsFrom(m.message).toString(), "");
                } catch (Exception e) {
                    reply = llmReply(m, "UNAVAILABLE", "", e.getClass().getSimpleName() + ": " + e.getMessage());
                }
                synchronized (GameServer.this) {
                    if (llmJobs.remove(job) == null || !c.getServer().isRunning()) return;    // cancelled
                    for (ServerLibraryChunk chunk : chunks) send(c, chunk);                 // chunks before the reply
                    send(c, reply);
                    log("llm " + kind + " reply " + reply.status + (chunks.isEmpty() ? "" : " after " + chunks.size() + " chunk(s)")
                            + (reply.reason.isEmpty() ? "" : ": " + reply.reason));
                }
            }));
        } else {
            send(c, llmReply(m, "UNAVAILABLE", "", "The stand-in game server has no language model; it answers only "
                    + "diagnostic, phrase library and memory requests"));
        }
    }

    /** Why the connection has no Firebase session (companion requests need one), or null. */
    private static String noFirebaseSession(HostedConnection c) {
        if (acc(c) == null) return "Sign in to the game server first";
        String uid = c.getAttribute("firebaseUid");
        JSONObject jwt = decodeJwt(c.getAttribute("idToken"));
        if (jwt == null || uid == null || uid.isEmpty()) return "Companion requests need a Firebase sign-in";
        if (jwt.optLong("exp", Long.MAX_VALUE / 1000) * 1000 < System.currentTimeMillis()) return "The Firebase ID token has expired";
        return null;
    }

    private static ServerLlmReply llmReply(ClientLlmRequest m, String status, String text, String reason) {
        ServerLlmReply r = new ServerLlmReply();
        r.requestId = m.requestId;
        r.contextId = m.contextId;
        r.status = status;
        r.text = text;
        r.reason = reason;
        return r;
    }

    /** Where the client's CommentaryLibrary keeps the phrase files (KindroidTts.audioDir()), unless -Dphrases.dir says. */
    static File phrasesDir() {
        String dir = System.getProperty("phrases.dir", "");
        return dir.isEmpty() ? new File(System.getProperty("user.home"), ".chattergames-kindroid-audio") : new File(dir);
    }

    /** The phrase library as Mc3LiveLibrary takes it: version 1, a 64-hex revision (a hash of the phrases, so
     *  unchanged files give the same revision), each phrase typed by its category folder and with an id. */
    static String buildLibrary(File dir) throws Exception {
        JSONArray phrases = new JSONArray(), wired = new JSONArray();
        Set<String> ids = new HashSet<>();
        StringBuilder hashed = new StringBuilder();
        File[] folders = dir.listFiles(File::isDirectory);
        if (folders != null) Arrays.sort(folders);
        for (File folder : folders == null ? new File[0] : folders) {
            String type = folder.getName();
            File file = new File(folder, "phrases.txt");
            if (!type.matches("[a-z0-9-]{1,81}") || !file.isFile()) continue;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String phrase = line.trim(), id = type + "-" + sha256(phrase).substring(0, 12);
                if (phrase.isEmpty() || phrase.length() > 2000 || phrases.length() >= 5000 || !ids.add(id)) continue;
                phrases.put(new JSONObject().put("Type", type).put("Phrase", phrase).put("Id", id));
                hashed.append(id).append('\t').append(phrase).append('\n');
                String category = Mc3Commentary.canonical(type);           // the category choose() asks for
                if (!wired.toList().contains(category)) wired.put(category);
            }
        }
        if (phrases.isEmpty()) return null;
        return new JSONObject().put("version", 1).put("revision", sha256(hashed.toString())).put("phrases", phrases)
                .put("wiredCategories", wired).toString();
    }

    /** Chunks (at most 4000 chars, same count and digest in each) then OK; an unchanged revision gets OK alone. */
    private static ServerLlmReply libraryReply(ClientLlmRequest m, File dir, List<ServerLibraryChunk> chunks) throws Exception {
        String text = buildLibrary(dir);
        if (text == null) return llmReply(m, "UNAVAILABLE", "", "No phrase files (<category>/phrases.txt) in " + dir);
        String revision = new JSONObject(text).getString("revision");
        if (revision.equals(m.evidence)) return llmReply(m, "OK", "Phrase library unchanged (revision " + revision + ")", "");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 4_194_304) return llmReply(m, "UNAVAILABLE", "", "Phrase library too large: " + bytes.length + " bytes");
        String digest = sha256(text);
        for (int start = 0, end; start < text.length(); start = end) {
            end = Math.min(text.length(), start + 4000);
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;   // keep pairs whole
            ServerLibraryChunk chunk = new ServerLibraryChunk();
            chunk.requestId = m.requestId;
            chunk.index = chunks.size();
            chunk.digest = digest;
            chunk.text = text.substring(start, end);
            chunks.add(chunk);
        }
        for (ServerLibraryChunk chunk : chunks) chunk.count = chunks.size();
        return llmReply(m, "OK", "Phrase library: " + new JSONObject(text).getJSONArray("phrases").length()
                + " phrases, revision " + revision, "");
    }

    private static final Pattern MY_FACT = Pattern.compile(
            "(?i)\\bmy\\s+([a-z][a-z' ]{0,38}?)\\s+(?:is|are)\\s+(.+?)\\s*(?=[.!?;,\\n]|\\band\\s+my\\b|\\bbut\\b|$)");

    /** {"updates":[...]} from the simple "my X is Y" statements of the player's line (at most 8). */
    static JSONObject factsFrom(String message) {
        JSONArray updates = new JSONArray();
        Matcher f = MY_FACT.matcher(message == null ? "" : message);
        while (f.find() && updates.length() < 8) {
            String key = f.group(1).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
            String topic = key.matches("job|work|occupation|profession|career") ? "occupation"
                    : key.matches("city|town|home|hometown|home_town|country") ? "location"
                    : key.matches("kids|children|son|daughter") ? "children"
                    : key.matches("wife|husband|partner|girlfriend|boyfriend") ? "relationship"
                    : key.matches("plans?") ? "plans" : key;
            updates.put(new JSONObject().put("topic", topic).put("key", key).put("op", "set").put("value", f.group(2)));
        }
        return new JSONObject().put("updates", updates);
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    // --- games list ----------------------------------------------------------------------------

    private void onGamesList(HostedConnection c, ClientGamesListRequest m) {
        Account a = acc(c);
        String filter = m.GameType == null ? "" : m.GameType;
        boolean filtered = Arrays.asList("Chess", "Checkers", "Othello", "4InARow").contains(filter);
        int count = 0;
        for (Game g : games.values()) {
            boolean mine = a.id.equals(g.p1Id) || a.id.equals(g.p2Id);
            boolean open = "Online".equals(g.opponentType) && g.p2Id.isEmpty() && !"GAMEOVER".equals(g.status);
            if ((mine || open) && (!filtered || filter.equals(g.type))) { send(c, listEntry(g)); count++; }
        }
        send(c, new ServerGamesListEndMessage());
        log("games list for " + a.name + ": " + count + " game(s)");
    }

    private ServerGamesListMessage2 listEntry(Game g) {
        ServerGamesListMessage2 e = new ServerGamesListMessage2();
        e.setGameID(g.id); e.setGameType(g.type); e.setOpponentType(g.opponentType);
        e.setPlayer1(g.p1); e.setPlayer1QBID(g.p1Id); e.setPlayer2(g.p2); e.setPlayer2QBID(g.p2Id);
        e.setGameStatusCode(g.status); e.setGameStatusDescription(g.statusDesc);
        e.setClockDuration(g.clock); e.setPlayer1Time(g.t1); e.setPlayer2Time(g.t2);
        e.setWhenStarted(g.started); e.setWhenUpdated(g.updated); e.setWhenEnded(g.ended);
        e.setPlayerWonID(g.wonId); e.setPlayerWonName(g.wonName); e.setLastControlMessage(g.lastControl);
        e.setTurn(nextMove(g)); e.setPlayer1Points("0"); e.setPlayer2Points("0"); e.setGamePosition(g.position);
        return e;
    }

    // --- new game / enter game -----------------------------------------------------------------

    private void onStartNewGame(HostedConnection c, StartNewGameMessage m) {
        Account a = acc(c);
        Game g = new Game();
        g.id = "" + nextGameId++;
        g.type = nz(m.GameType);
        g.opponentType = nz(m.OpponentType);
        g.p1Id = nz(m.Player1QBID).isEmpty() ? a.id : m.Player1QBID;
        g.p1 = nz(m.Player1).isEmpty() ? a.name : m.Player1;
        g.p2Id = nz(m.Player2QBID);
        g.p2 = nz(m.Player2);
        if (g.p2.isEmpty() && accounts.containsKey(g.p2Id)) g.p2 = accounts.get(g.p2Id).name;   // invited by id
        g.position = nz(m.GamePosition);
        g.clock = isInt(m.ClockDuration) ? m.ClockDuration : "0";
        if (isTimed(g)) {
            g.t1 = isInt(m.Player1Time) ? m.Player1Time : g.clock;
            g.t2 = isInt(m.Player2Time) ? m.Player2Time : g.clock;
            g.statusDesc = twoHumans(g) && g.p2Id.isEmpty() ? "11Timed Game Waiting" : "Timed Game";
        }
        g.nextMove = "W";
        g.started = g.updated = now();
        g.pieces.addAll(startingPieces(g.type));
        games.put(g.id, g);
        c.setAttribute("game", g.id);
        log("new " + g.type + " game " + g.id + " (" + g.opponentType + ") " + g.p1 + " vs " + g.p2);

        StartNewGameMessage r = new StartNewGameMessage(g.id, g.type, g.p1, g.p2, g.p1Id, g.p2Id, g.statusDesc,
                g.status, g.clock, g.t1, g.t2, g.started, g.updated, g.ended, g.wonId, g.wonName, nextMove(g),
                "0", "0", g.opponentType, g.lastControl, g.position, "" + c.getId(), IN_GAME, seatStatus(g, g.p2Id));
        send(c, r);
    }

    private void onEnterGame(HostedConnection c, EnterExistingGameMessage m) {
        Account a = acc(c);
        Game g = games.get(nz(m.GameID));
        if (g == null) { log("enter: unknown game " + m.GameID); return; }
        boolean seated = a.id.equals(g.p1Id) || a.id.equals(g.p2Id);
        if (!seated && twoHumans(g) && g.p2Id.isEmpty()) {
            seat(g, a);
            for (HostedConnection o : connectionsOf(g.p1Id))
                send(o, new ServerAddPlayerMessage("" + c.getId(), a.name, a.id, g.id));
        } else if (!seated) {
            log("enter: " + a.name + " holds no seat in game " + g.id);
            return;
        }
        if (a.id.equals(g.p2Id) && g.p2.isEmpty()) g.p2 = a.name;
        c.setAttribute("game", g.id);
        log("enter game " + g.id + " by " + a.name + " (" + g.pieces.size() + " pieces)");

        boolean iAmP1 = a.id.equals(g.p1Id);
        send(c, new EnterExistingGameMessage(g.id, iAmP1 ? g.p2 : g.p1, iAmP1 ? g.p2Id : g.p1Id, ""));
        // Pieces first: the StartExisting handler reads boardArray at the last move's square.
        for (Piece p : g.pieces) {
            boolean c4 = "4InARow".equals(g.type);
            send(c, new ServerExisitingGameDetailsMessage(g.id, g.type, p.name, "" + p.bX, "" + p.bY, p.type,
                    p.colour, c4 ? "0" : "" + (9 - 2 * p.bX), "0", c4 ? "0" : "" + (9 - 2 * p.bY), "0", "", "false"));
        }
        send(c, startExisting(g));
    }

    private StartExistingGameMessage startExisting(Game g) {
        StartExistingGameMessage s = new StartExistingGameMessage();
        s.GameID = g.id; s.GameType = g.type; s.OpponentType = g.opponentType;
        s.Player1Name = g.p1; s.Player1QBID = g.p1Id; s.Player2Name = g.p2; s.Player2QBID = g.p2Id;
        s.NextMove = nextMove(g);
        s.GamePosition = g.position;
        s.Platform = "";
        s.ClockDuration = g.clock;
        s.Player1Timer = g.t1; s.Player2Timer = g.t2;            // "" for untimed games
        s.Player1InGameStatus = seatStatus(g, g.p1Id);
        s.Player2InGameStatus = seatStatus(g, g.p2Id);
        HostedConnection c1 = first(connectionsOf(g.p1Id)), c2 = first(connectionsOf(g.p2Id));
        s.Player1ConnectionID = c1 == null ? "" : "" + c1.getId();
        s.Player2ConnectionID = c2 == null ? "" : "" + c2.getId();
        s.Player1GameID = c1 == null ? "" : gameOf(c1);
        s.Player2GameID = c2 == null ? "" : gameOf(c2);
        s.GameStatusCode = g.status; s.GameStatusDescription = g.statusDesc;
        s.GameOverStatusCode = g.overCode; s.GameOverStatusDescription = g.overDesc;
        s.PlayerWonID = g.wonId; s.PlayerWonName = g.wonName;
        // Last move: "" (never "null") when there is none, or when its square holds no piece.
        s.LfrombX = s.LfrombY = s.LdestbX = s.LdestbY = s.Ldestx = s.Ldesty = s.Ldestz = "";
        if (g.last != null && pieceAt(g, g.last[2], g.last[3]) != null) {
            s.LfrombX = "" + g.last[0]; s.LfrombY = "" + g.last[1];
            s.LdestbX = "" + g.last[2]; s.LdestbY = "" + g.last[3];
            s.Ldestx = "" + (9 - 2 * g.last[2]); s.Ldesty = "0"; s.Ldestz = "" + (9 - 2 * g.last[3]);
        }
        return s;
    }

    // --- moves and the other in-game messages --------------------------------------------------

    private void onMove(HostedConnection c, MoveMessage m) {
        Account a = acc(c);
        Game g = games.get(nz(m.GameID));
        if (g == null || !isPlayer(g, a)) { log("move ignored: game " + m.GameID + " / " + a.name); return; }
        String cmd = nz(m.AuxCommand);
        applyMove(g, m);
        if (!nz(m.GamePosition).isEmpty()) g.position = m.GamePosition;
        if ("MOVE".equals(cmd) && nz(m.Name).length() > 2) g.nextMove = m.Name.charAt(2) == 'W' ? "B" : "W";
        g.lastControl = cmd;
        g.updated = now();
        log("move " + g.id + " " + m.Name + " " + m.frombX + m.frombY + "->" + m.destbX + m.destbY
                + (nz(m.destName).isEmpty() ? "" : " x " + m.destName) + " " + cmd);

        send(c, m);                                            // the mover's board runs on this echo
        for (HostedConnection o : otherPlayerConnections(g, a, c)) {
            if (g.id.equals(gameOf(o))) send(o, m);
            else if ("MOVE".equals(cmd)) send(o, notification("YourMoveMessage", "", acc(o).id, g, a));
        }
    }

    /** Keeps the game's piece list in step with the moves, the way the client's states apply them. */
    private void applyMove(Game g, MoveMessage m) {
        int fx, fy, dx, dy;
        try {
            fx = Integer.parseInt(m.frombX); fy = Integer.parseInt(m.frombY);
            dx = Integer.parseInt(m.destbX); dy = Integer.parseInt(m.destbY);
        } catch (NumberFormatException e) {
            log("move has no board squares; piece list unchanged");
            return;
        }
        String name = nz(m.Name), colour = name.length() > 2 ? "" + name.charAt(2) : "";
        g.last = new int[] {fx, fy, dx, dy};

        if ("4InARow".equals(g.type)) {                       // a new disc; destName carries no capture
            if (pieceAt(g, dx, dy) == null) g.pieces.add(new Piece(name, "C4", colour, dx, dy));
            return;
        }
        if ("Othello".equals(g.type)) {                       // a new disc; flips are implied
            if (pieceAt(g, dx, dy) != null) return;
            g.pieces.add(new Piece("XX" + colour + dx + dy, "DISC", colour, dx, dy));
            flipOthello(g, dx, dy, colour);
            return;
        }
        // Chess and checkers: move a piece, remove the captured one (destName; e.p. pawn or jumped man).
        Piece mover = pieceNamed(g, name);
        if (mover == null) mover = pieceAt(g, fx, fy);
        if (mover == null) { log("move: no piece " + name + " at " + fx + "," + fy); return; }
        String captured = nz(m.destName).trim();
        if (!captured.isEmpty() && !captured.equals("empty") && !captured.equals(mover.name))
            g.pieces.remove(pieceNamed(g, captured));
        Piece onDest = pieceAt(g, dx, dy);
        if (onDest != null && onDest != mover) g.pieces.remove(onDest);
        mover.bX = dx; mover.bY = dy;
        if ("Chess".equals(g.type) && "PAWN".equals(mover.type)
                && (("W".equals(mover.colour) && dx == 8) || ("B".equals(mover.colour) && dx == 1)))
            mover.type = "QUEEN";                              // ChessState.PerformMove auto-queens
        if ("Checkers".equals(g.type) && "DISC".equals(mover.type)
                && (("W".equals(mover.colour) && dy == 1) || ("B".equals(mover.colour) && dy == 8)))
            mover.type = "DOUBLE";                             // CheckersState crowns on the far row
    }

    private void flipOthello(Game g, int x, int y, String colour) {
        for (int ddx = -1; ddx <= 1; ddx++) for (int ddy = -1; ddy <= 1; ddy++) {
            if (ddx == 0 && ddy == 0) continue;
            List<Piece> run = new ArrayList<>();
            Piece p;
            int cx = x + ddx, cy = y + ddy;
            while ((p = pieceAt(g, cx, cy)) != null && !p.colour.equals(colour)) { run.add(p); cx += ddx; cy += ddy; }
            if (p == null || run.isEmpty()) continue;
            for (Piece f : run) { f.colour = colour; f.name = "XX" + colour + f.bX + f.bY; }   // renamed like OthelloState
        }
    }

    private void onSwitchPlayer(HostedConnection c, SwitchPlayerMessage m) {
        Account a = acc(c);
        Game g = games.get(nz(m.GameID));
        if (g == null || !isPlayer(g, a)) return;
        if ("W".equals(m.NextMove) || "B".equals(m.NextMove)) g.nextMove = m.NextMove;
        g.updated = now();
        send(c, m);                                            // the client has no GameID check here,
        for (HostedConnection o : otherPlayerConnections(g, a, c))   // so only boards showing this game
            if (g.id.equals(gameOf(o))) send(o, m);
    }

    private void onTimerUpdate(HostedConnection c, TimerUpdateMessage m) {
        Account a = acc(c);
        Game g = games.get(nz(m.GameID));
        if (g == null || !isPlayer(g, a)) return;
        if (isInt(m.Player1Timer)) g.t1 = m.Player1Timer;
        if (isInt(m.Player2Timer)) g.t2 = m.Player2Timer;
        // The client parses both timers as int before it looks at Control.
        if (!isInt(m.Player1Timer)) m.Player1Timer = isInt(g.t1) ? g.t1 : "0";
        if (!isInt(m.Player2Timer)) m.Player2Timer = isInt(g.t2) ? g.t2 : "0";
        if (!nz(m.Control).isEmpty()) g.lastControl = m.Control;
        // Sender included: the client ignores its own updates except in AI/Offline games.
        send(c, m);
        for (HostedConnection o : otherPlayerConnections(g, a, c)) send(o, m);
    }

    private void onEndGame(HostedConnection c, EndGameMessage m) {
        Account a = acc(c);
        Game g = games.get(nz(m.GameID));
        if (g == null || !isPlayer(g, a)) return;
        if ("GAMEOVER".equals(g.status)) {                    // repeats (re-opened finished games): echo only
            send(c, m);
            return;
        }
        g.status = "GAMEOVER";
        g.overCode = nz(m.EndGameType);
        g.overDesc = nz(m.GameOverMessage);
        g.wonName = nz(m.WhoWon);
        g.wonId = g.wonName.isEmpty() ? "" : g.wonName.equals(g.p1) ? g.p1Id : g.wonName.equals(g.p2) ? g.p2Id : "";
        g.ended = g.updated = now();
        log("game " + g.id + " over: " + g.overCode + " won by '" + g.wonName + "'");
        send(c, m);
        for (HostedConnection o : otherPlayerConnections(g, a, c)) send(o, m);
    }

    // --- notifications, presence, blocks -------------------------------------------------------

    private void onNotification(HostedConnection c, ClientNotificationMessage m) {
        Account a = acc(c);
        String type = nz(m.sMessageType), to = nz(m.sMessageToID);
        Game g = games.get(nz(m.sMessageGameID));
        switch (type) {
            case "JoinMessage":
                if (g != null) c.setAttribute("game", g.id);
                break;
            case "LeaveMessage":
                if (g != null && g.id.equals(gameOf(c))) c.setAttribute("game", "");
                if (g != null && isTimed(g) && isInt(m.sTimer1) && isInt(m.sTimer2)) { g.t1 = m.sTimer1; g.t2 = m.sTimer2; }
                break;
            case "InviteAccepted":
                if (g != null && !isPlayer(g, a) && (g.p2Id.isEmpty() || g.p2Id.equals(a.id))) seat(g, a);
                break;
        }
        if (("ChatMessage".equals(type) || "TauntMessage".equals(type)) && blocked(a.id, to)) {
            log(type + " from " + a.name + " dropped (blocked)");
            return;
        }
        ServerNotificationMessage n = new ServerNotificationMessage(type, nz(m.sMessage), to,
                accounts.containsKey(to) ? accounts.get(to).name : "", nz(m.sMessageGameID),
                nz(m.sInvitedGameType), a.id, a.name);
        List<HostedConnection> targets = connectionsOf(to);
        for (HostedConnection o : targets) send(o, n);
        log(type + " " + a.name + " -> " + to + (targets.isEmpty() ? " (not online; dropped)" : ""));
    }

    private void onPresence(HostedConnection c, ClientPresenceMessage m) {
        Game g = games.get(nz(m.GameID));
        if (g == null || !isPlayer(g, acc(c))) return;
        c.setAttribute("game", g.id);
        // No last move (or Connect 4, whose squares are not on the 8x8 grid): nothing to highlight.
        if (g.last == null || "4InARow".equals(g.type)) return;
        int[] l = g.last;
        send(c, new ServerPresenceMessage(g.id, g.p1, g.p2, "" + l[0], "" + l[1], "" + l[2], "" + l[3],
                "" + (9 - 2 * l[2]), "0", "" + (9 - 2 * l[3]), "" + (9 - 2 * l[0]), "0", "" + (9 - 2 * l[1]), nextMove(g)));
    }

    private void onBlock(HostedConnection c, BlockedInChatMessage m) {
        Account a = acc(c);
        String blockee = nz(m.BlockeeID);
        if (blockee.isEmpty()) return;
        boolean block = "BLOCKED".equals(m.BlockedOrUnblocked);
        blocks.removeIf(b -> b.blockerId.equals(a.id) && b.blockeeId.equals(blockee));
        if (block) {
            Block b = new Block();
            b.blockerId = a.id; b.blockerName = a.name; b.blockeeId = blockee;
            b.blockeeName = accounts.containsKey(blockee) ? accounts.get(blockee).name : nz(m.BlockeeName);
            blocks.add(b);
        }
        log(a.name + (block ? " blocked " : " unblocked ") + blockee);
        BlockedInChatMessage r = new BlockedInChatMessage(a.id, a.name, blockee, nz(m.BlockeeName),
                block ? "BLOCKED" : nz(m.BlockedOrUnblocked), "NO", "NO");
        send(c, r);
        for (HostedConnection o : connectionsOf(blockee)) send(o, r);
    }

    /** The player's whole block list (both directions): first has bFirstMessage YES, last bLastMessage YES. */
    private void sendBlockList(HostedConnection c, Account a) {
        List<Block> mine = new ArrayList<>();
        for (Block b : blocks) if (b.blockerId.equals(a.id) || b.blockeeId.equals(a.id)) mine.add(b);
        if (mine.isEmpty()) {                                  // a lone "clear" entry empties the client's list
            send(c, new BlockedInChatMessage("", "", "", "", "UNBLOCKED", "YES", "YES"));
            return;
        }
        for (int i = 0; i < mine.size(); i++) {
            Block b = mine.get(i);
            send(c, new BlockedInChatMessage(b.blockerId, b.blockerName, b.blockeeId, b.blockeeName, "BLOCKED",
                    i == 0 ? "YES" : "NO", i == mine.size() - 1 ? "YES" : "NO"));
        }
    }

    private boolean blocked(String x, String y) {
        for (Block b : blocks)
            if ((b.blockerId.equals(x) && b.blockeeId.equals(y)) || (b.blockerId.equals(y) && b.blockeeId.equals(x))) return true;
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Starting positions (names, squares and types as the client's states expect them)
    // ------------------------------------------------------------------------------------------

    static List<Piece> startingPieces(String type) {
        List<Piece> p = new ArrayList<>();
        switch (type) {
            case "Chess": {
                // bX = rank (1 = White's back rank), bY = file (1 = a). Names per ChessState.
                String[] back = {"QR", "QK", "QB", "Q", "K", "KB", "KK", "KR"};
                String[] kind = {"ROOK", "KNIGHT", "BISHOP", "QUEEN", "KING", "BISHOP", "KNIGHT", "ROOK"};
                for (String col : new String[] {"W", "B"}) {
                    int backRank = col.equals("W") ? 1 : 8, pawnRank = col.equals("W") ? 2 : 7;
                    for (int f = 1; f <= 8; f++) {
                        p.add(new Piece("XX" + col + back[f - 1], kind[f - 1], col, backRank, f));
                        p.add(new Piece("XX" + col + back[f - 1] + "P", "PAWN", col, pawnRank, f));   // XXWQRP ... XXWKRP
                    }
                }
                break;
            }
            case "Checkers":
                // bX = column, bY = row; White (moves toward bY 1) on rows 6-8, Black on rows 1-3, dark squares.
                for (int row = 1; row <= 8; row++) {
                    if (row == 4 || row == 5) continue;
                    String col = row >= 6 ? "W" : "B";
                    for (int x = 1; x <= 8; x++)
                        if ((x + row) % 2 == 1) p.add(new Piece("XX" + col + x + row, "DISC", col, x, row));
                }
                break;
            case "Othello":
                p.add(new Piece("XXW44", "DISC", "W", 4, 4));
                p.add(new Piece("XXB45", "DISC", "B", 4, 5));
                p.add(new Piece("XXB54", "DISC", "B", 5, 4));
                p.add(new Piece("XXW55", "DISC", "W", 5, 5));
                break;
            default:                                           // "4InARow" starts empty
        }
        return p;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private Account newAccount(String id, String email, String password, String name) {
        Account a = new Account();
        a.id = id; a.email = email; a.password = password; a.name = name;
        accounts.put(id, a);
        log("account created: " + name + " <" + email + "> id " + id);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account byName(String name) {
        for (Account a : accounts.values()) if (a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    private static String emailPrefix(String email) {
        return email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
    }

    private void seat(Game g, Account a) {
        g.p2Id = a.id;
        g.p2 = a.name;
        if (g.statusDesc.startsWith("11Timed Game Waiting")) g.statusDesc = "Timed Game";
        g.updated = now();
        log(a.name + " seated as Player 2 of game " + g.id);
    }

    private static Account acc(HostedConnection c) {
        return c.getAttribute("acc");
    }

    private static String gameOf(HostedConnection c) {
        String g = c.getAttribute("game");
        return g == null ? "" : g;
    }

    private List<HostedConnection> connectionsOf(String playerId) {
        List<HostedConnection> list = new ArrayList<>();
        if (playerId == null || playerId.isEmpty()) return list;
        for (HostedConnection c : server.getConnections()) {
            Account a = acc(c);
            if (a != null && a.id.equals(playerId)) list.add(c);
        }
        return list;
    }

    /** Connections of the game's other seat (none for AI, pass-and-play and Kindroid games). */
    private List<HostedConnection> otherPlayerConnections(Game g, Account me, HostedConnection exclude) {
        List<HostedConnection> list = new ArrayList<>();
        if (!twoHumans(g)) return list;
        for (HostedConnection o : connectionsOf(me.id.equals(g.p1Id) ? g.p2Id : g.p1Id)) if (o != exclude) list.add(o);
        return list;
    }

    private String seatStatus(Game g, String playerId) {
        if (!twoHumans(g) && playerId.equals(g.p2Id)) return IN_GAME;      // AI / Local / Kindroid seat
        for (HostedConnection c : connectionsOf(playerId)) if (g.id.equals(gameOf(c))) return IN_GAME;
        return LOBBY;
    }

    private static boolean isPlayer(Game g, Account a) {
        return a != null && (a.id.equals(g.p1Id) || a.id.equals(g.p2Id));
    }

    private static boolean twoHumans(Game g) {
        return "Online".equals(g.opponentType) || "Invited".equals(g.opponentType);
    }

    private static boolean isTimed(Game g) {
        return isInt(g.clock) && Integer.parseInt(g.clock) > 0;
    }

    /** Side to move: from the FEN for chess, else as stored. */
    private static String nextMove(Game g) {
        String[] fen = g.position.trim().split("\\s+");
        if ("Chess".equals(g.type) && fen.length > 1) return fen[1].equalsIgnoreCase("b") ? "B" : "W";
        return g.nextMove;
    }

    private static Piece pieceAt(Game g, int bX, int bY) {
        for (Piece p : g.pieces) if (p.bX == bX && p.bY == bY) return p;
        return null;
    }

    private static Piece pieceNamed(Game g, String name) {
        for (Piece p : g.pieces) if (p.name.equals(name)) return p;
        return null;
    }

    private ServerNotificationMessage notification(String type, String text, String toId, Game g, Account from) {
        String toName = accounts.containsKey(toId) ? accounts.get(toId).name : "";
        return new ServerNotificationMessage(type, text, toId, toName, g.id, g.type, from.id, from.name);
    }

    private static HostedConnection first(List<HostedConnection> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static boolean isInt(String s) {
        try { Integer.parseInt(s); return true; } catch (NumberFormatException e) { return false; }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String now() {
        return new SimpleDateFormat("dd:MM:yyyy HH:mm:ss").format(new Date());
    }

    /** Sends with every String field non-null: the client calls equals/parseInt on them unguarded. */
    private static void send(HostedConnection c, Message m) {
        for (Class<?> k = m.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getType() != String.class || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    if (f.get(m) == null) f.set(m, "");
                } catch (ReflectiveOperationException | RuntimeException e) {
                    log("cannot clear null " + f.getName() + ": " + e);
                }
            }
        }
        c.send(m);
    }

    private static void log(String s) {
        System.out.println("[GameServer] " + s);
    }
}
