/*
 * Runs the client side of the game server link. It opens a jME networking connection, signs the
 * player in, keeps the server's copy of the Firebase ID token current, and turns incoming server
 * messages into changes to the shared Main application state. Messages arrive on the network
 * thread in MessageHandler, which drops traffic from any connection other than the current static
 * client and hands most UI and scene work to the application thread through enqueue. Connection
 * errors reach ErrorHandler, which closes the client and runs runReconnectAttempts; that loop
 * calls ConnectToServer and AuthenticateUser again and resumes the open game. Blocking
 * companion-model requests and a once-a-minute phrase-library refresh share the same connection
 * and are rejected if the connection, account or game changes while they wait.
 */
package com.cyvonor.ChatterGames;

import com.cyvonor.Auth.FirebaseSession;
import com.cyvonor.Messages.BlockedInChatMessage;
import com.cyvonor.Messages.ChatMessage;
import com.cyvonor.Messages.ClientAIMoveMessage;
import com.cyvonor.Messages.ClientAuthenticateMessage;
import com.cyvonor.Messages.ClientGamesListRequest;
import com.cyvonor.Messages.ClientJoinMessage;
import com.cyvonor.Messages.ClientLlmRequest;
import com.cyvonor.Messages.ClientNotificationMessage;
import com.cyvonor.Messages.ClientPresenceMessage;
import com.cyvonor.Messages.EndGameMessage;
import com.cyvonor.Messages.EnterExistingGameMessage;
import com.cyvonor.Messages.HandshakeMessage;
import com.cyvonor.Messages.MoveMessage;
import com.cyvonor.Messages.ServerAIMoveMessage;
import com.cyvonor.Messages.ServerAddPlayerMessage;
import com.cyvonor.Messages.ServerAuthenticateMessage;
import com.cyvonor.Messages.ServerExisitingGameDetailsMessage;
import com.cyvonor.Messages.ServerGamesListEndMessage;
import com.cyvonor.Messages.ServerGamesListMessage2;
import com.cyvonor.Messages.ServerJoinMessage;
import com.cyvonor.Messages.ServerLibraryChunk;
import com.cyvonor.Messages.ServerLlmReply;
import com.cyvonor.Messages.ServerNotificationMessage;
import com.cyvonor.Messages.ServerPlayerDataMessage;
import com.cyvonor.Messages.ServerPresenceMessage;
import com.cyvonor.Messages.ServerRemovePlayerMessage;
import com.cyvonor.Messages.StartExistingGameMessage;
import com.cyvonor.Messages.StartNewGameMessage;
import com.cyvonor.Messages.SwitchPlayerMessage;
import com.cyvonor.Messages.TimerUpdateMessage;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Vector2f;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.ErrorListener;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;
import com.jme3.network.kernel.ConnectorException;
import com.jme3.network.message.DisconnectMessage;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import tonegod.gui.controls.windows.AlertBox;

/**
 * Main drives one instance, but the connection, the library-refresh state and the app reference
 * are static. Every instance therefore sees, and replaces, the same client.
 */
public class CommsClient {

    /**
     * Logger for sign-in, token renewal, disconnect and reconnect records. The network-failure
     * diagnostics below also write to it.
     */
    private static final Logger AUTH = AppLog.auth();
    private final Main myMainApp;
    /** ID token last presented to the game server. */
    private volatile String lastServerIdToken = "";

    /**
     * The single active connection, read by instance and static code alike and replaced on each
     * ConnectToServer call. Listeners compare a callback's source with it by identity to tell the
     * live connection from superseded ones. Callers that need one stable value copy it to a local
     * first, because another thread may replace it at any moment.
     */
    private static volatile Client client;

    // ---- Requests to the local LLM, round-tripped through the game server ------
    private static final LocalLlmRequests LLM_REQUESTS = new LocalLlmRequests();

    /** Blocking request/response to the local model through the game server; must not be
     *  called on the render thread. Throws if not connected and signed in, or if the
     *  account or game changed while waiting. */
    static ServerLlmReply requestLocalLlm(String playerId, String characterId,
                                          String message, String evidence,
                                          int timeoutSeconds) throws Exception {
        // Both statics are read once, so the checks here and the comparison after the reply refer
        // to the same app and connection even if a reconnect replaces client during the wait.
        Main app = currentApp;
        Client connection = client;
        // Every condition must hold before anything is sent. A null app means no CommsClient has
        // been constructed yet, and a missing or closed connection or a player the server has not
        // accepted fails the same way.
        if (app == null || connection == null || !connection.isConnected() || !app.isAuthenticated()) {
            throw new IllegalStateException("Sign in to the game server first");
        }
        // The call waits for the server's reply, so it must never hold up frame rendering.
        // refreshLibrary meets this rule by running on its own scheduler thread.
        if (Main.isRenderThread()) {
            throw new IllegalStateException("Companion requests require a background thread");
        }
        FirebaseSession session = app.getFirebaseSession();
        // The caller's player id must equal the current Firebase local id. refreshLibrary passes
        // the session's own id, so it passes this check unless the account changes between the two
        // reads.
        if (session == null || !session.getLocalId().equals(playerId)) {
            throw new IllegalStateException(session == null ? "Sign in with a Firebase account first" : "Companion account changed");
        }
        // The game id is captured now and compared once the reply arrives, so a reply that belongs
        // to a game the player has since left is rejected.
        String game = app.sMyGameID;
        ClientLlmRequest request = new ClientLlmRequest();
        // Fresh random UUIDs for the request id and the context id make each request distinct. The
        // request id is also the key under which library chunks are tracked.
        request.requestId = java.util.UUID.randomUUID().toString();
        request.contextId = java.util.UUID.randomUUID().toString();
        // Three reserved character ids become flags, and for all three the character sent is
        // replaced with one fixed local character id. For example, refreshLibrary's
        // "local:library" sets library=true and sends the fixed id. Any other id is sent as given
        // with all three flags false.
        request.diagnostic = "local:diagnostic".equals(characterId);
        request.memoryExtraction = "local:memory".equals(characterId);
        request.library = "local:library".equals(characterId);
        request.characterId = request.diagnostic || request.memoryExtraction || request.library
            ? "local:emily" : characterId;
        request.message = message;
        request.evidence = evidence;
        // Library chunk reception is tracked only while this request is in flight.
        if (request.library) Mc3LiveLibrary.begin(request.requestId, connection);
        // Declared final and assigned inside the try block, so the finally block can end library
        // tracking whether the request returns or throws.
        final ServerLlmReply reply;
        try {
            // The request goes out on the captured connection, not on whatever client holds later,
            // so the send and the wait concern one connection.
            reply = LLM_REQUESTS.request(connection, request, timeoutSeconds, connection::send);
        } finally {
            // The finally block pairs every begin with this call, so chunk tracking never outlives
            // its request, even on timeout or exception.
            if (request.library) Mc3LiveLibrary.abandon(request.requestId);
        }
        // Rejects the reply if, during the wait, the client was replaced or closed, the Firebase
        // session object changed, or the game id changed. Objects.equals keeps a null game id
        // comparable. For example, a player who opens another game before the reply arrives gets
        // an IllegalStateException, not a reply meant for the earlier game.
        if (client != connection || !connection.isConnected()
            || app.getFirebaseSession() != session || !java.util.Objects.equals(game, app.sMyGameID)) {
            throw new IllegalStateException("Companion conversation changed");
        }
        return reply;
    }

    // ---- Periodic MC3 library refresh (checked every 1 minute) -----------------
    private static final java.util.concurrent.atomic.AtomicBoolean libraryRefreshStarted =
        new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * System.nanoTime of the last attempt, so elapsed time does not shift when the wall clock
     * changes. This field and the next three are read and written only inside the synchronized
     * refreshLibrary.
     */
    private static long lastLibraryRefreshNanos;
    /**
     * Until the first attempt there is no spacing limit, so the first signed-in call tries at
     * once.
     */
    private static boolean libraryRefreshAttempted;
    /**
     * Together with the next field, this lets a recent success skip ticks for three hours.
     */
    private static boolean libraryRefreshSucceeded;
    /**
     * nanoTime of the last successful refresh, read only when libraryRefreshSucceeded is true.
     */
    private static long lastLibrarySuccessNanos;
    /**
     * Volatile because libraryRefreshStatus() reads it from other threads without taking the class
     * lock.
     */
    private static volatile String libraryRefreshStatus = "Waiting for server sign-in";
    /**
     * Set by every constructor call, so the static request and refresh code use the most recently
     * constructed app.
     */
    private static volatile Main currentApp;

    /** After login, refresh through the already-running game server once a minute. */
    private static void startLibraryRefresh() {
        // The authentication reply and the join reply both call this method. compareAndSet lets
        // only the first call create the scheduler, and every later call returns at once.
        if (!libraryRefreshStarted.compareAndSet(false, true)) return;
        java.util.concurrent.ScheduledExecutorService refresh =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                // A daemon thread, so the refresh scheduler never keeps the JVM alive at shutdown.
                Thread t = new Thread(r, "mc3-library-refresh"); t.setDaemon(true); return t;
            });
        // The first run starts at once, and each later run starts one minute after the previous
        // one finishes. A slow request therefore delays the next run instead of overlapping it.
        // refreshLibrary applies the longer limits itself.
        refresh.scheduleWithFixedDelay(() -> refreshLibrary(false), 0, 1, TimeUnit.MINUTES);
    }

    /** One library refresh attempt through the game server. Attempts are spaced at least
     *  one minute apart (15 when exhausted), and a success is not repeated for three hours
     *  unless exhausted. A failed download leaves the cached/bundled library in use. */
    static synchronized void refreshLibrary(boolean exhausted) {
        // When not signed in, only the status text changes. No attempt time is recorded, so the
        // first signed-in tick after this tries immediately.
        Main app = currentApp;
        if (app == null || !app.isAuthenticated() || app.getFirebaseSession() == null) {
            libraryRefreshStatus = "Waiting for server sign-in";
            return;
        }
        long now = System.nanoTime();
        // Spacing gate. After an attempt at minute 0, a normal call returns until one minute has
        // passed. With exhausted set, calls return until fifteen minutes have passed.
        if (libraryRefreshAttempted && now - lastLibraryRefreshNanos < TimeUnit.MINUTES.toNanos(exhausted ? 15 : 1)) return;
        // Success gate for normal calls. After a success at hour 0, ticks return until hour 3. An
        // exhausted call skips this gate but is still held by the fifteen-minute spacing above.
        if (!exhausted && libraryRefreshSucceeded && now - lastLibrarySuccessNanos < TimeUnit.HOURS.toNanos(3)) return;
        // The attempt is recorded before the request goes out, so a failure or exception still
        // holds off the next try for the full spacing.
        libraryRefreshAttempted = true;
        lastLibraryRefreshNanos = now;
        libraryRefreshStatus = "Downloading approved phrase metadata";
        try {
            JSONObject library = Mc3LiveLibrary.current();
            // The revision of the library in memory is sent as evidence, or an empty string when
            // none is loaded. It is also kept so the result can be compared against it after the
            // reply.
            String revision = library == null ? "" : library.optString("revision");
            // A request under the library marker id with a 15-second timeout. This thread is the
            // scheduler's or the caller's, never the render thread, as requestLocalLlm requires.
            ServerLlmReply reply = requestLocalLlm(app.getFirebaseSession().getLocalId(), "local:library",
                "Refresh approved library", revision, 15);
            // A failure is any non-OK status, no library in memory after the reply, or a refusal
            // flagged by Mc3LiveLibrary. In each case the library already loaded stays in use.
            if (!"OK".equals(reply.status) || Mc3LiveLibrary.current() == null || Mc3LiveLibrary.refused()) {
                libraryRefreshStatus = "Download unavailable; using cached/bundled library (retry scheduled)";
                System.out.println("[MC3 library] " + libraryRefreshStatus);
                app.GUIMessage("Phrase library: DOWNLOAD FAILED - not connected / unavailable",
                    8f, true);
                return;
            }
            // An unchanged revision counts as a success, but no new data arrived, so the message
            // reports the existing phrase count.
            if (Mc3LiveLibrary.current().optString("revision").equals(revision)) {
                // Revision unchanged: the library in memory is already current.
                libraryRefreshSucceeded = true;
                lastLibrarySuccessNanos = now;
                libraryRefreshStatus = "Approved library already current; automatic refresh every three hours";
                System.out.println("[MC3 library] already up to date (revision " + revision + ")");
                app.GUIMessage("Phrase library: already up to date ("
                    + libraryPhraseCount() + " phrases)", 8f, true);
            } else {
                // A different revision means a new library was received. The message shows its
                // phrase count and the first eight characters of the new revision.
                libraryRefreshSucceeded = true;
                lastLibrarySuccessNanos = now;
                libraryRefreshStatus = "Approved metadata downloaded; automatic refresh every three hours";
                app.GUIMessage("Phrase library: DOWNLOADED " + libraryPhraseCount()
                    + " phrases (rev "
                    + Mc3LiveLibrary.current().optString("revision", "").substring(0, 8)
                    + ")", 8f, true);
            }
        } catch (Exception unavailable) {
            // Every exception ends here, including the IllegalStateExceptions from requestLocalLlm
            // for a dropped connection or a changed session. The attempt time is already recorded,
            // so the retry waits out the normal spacing.
            libraryRefreshStatus = "Download unavailable; using cached/bundled library (retry scheduled)";
            System.out.println("[MC3 library] " + libraryRefreshStatus);
        }
    }

    static String libraryRefreshStatus() { return libraryRefreshStatus; }

    /**
     * Counts entries in the library's "phrases" array. It returns 0 when no library is loaded or
     * the array is missing.
     */
    private static int libraryPhraseCount() {
        JSONObject lib = Mc3LiveLibrary.current();
        org.json.JSONArray phrases = lib == null ? null : lib.optJSONArray("phrases");
        return phrases == null ? 0 : phrases.length();
    }

    /** Identifies a client connection for diagnostics by type, object identity and state. */
    private static String describeConnection(Client value) {
        // The output takes the form SimpleClassName@hexIdentity connected=… started=…. The
        // identity hash distinguishes two connections of the same class in one log line.
        if (value == null) return "null";
        return value.getClass().getSimpleName()
            + "@" + Integer.toHexString(System.identityHashCode(value))
            + " connected=" + value.isConnected()
            + " started=" + value.isStarted();
    }

    /** Logs a network-thread failure with the connection identities and its cause chain. */
    private static void logNetworkFailure(Client source, Throwable failure) {
        // Logs the failing connection and the active one side by side. If source-is-active is
        // false, the error came from a connection that had already been replaced.
        AUTH.warning("[network-error] callback source=" + describeConnection(source)
            + ", active client=" + describeConnection(client)
            + ", source-is-active=" + (source == client)
            + ", exception=" + failure.getClass().getName()
            + ", message=" + failure.getMessage());
        // The token's expiry state is logged with each failure so that network drops can be
        // compared with session expiry in the logs.
        AUTH.warning("[network-error] Firebase ID token at the time: "
            + describeFirebaseToken()
            + ". This drop was not started by the client (token expiry never closes"
            + " the game link); it is a real socket close from the server or the network.");
        // Logs at most eight levels of the cause chain, then the full stack trace once.
        Throwable cause = failure.getCause();
        int depth = 0;
        while (cause != null && depth < 8) {
            AUTH.warning("[network-error] cause[" + depth + "]="
                + cause.getClass().getName() + ": " + cause.getMessage());
            cause = cause.getCause();
            depth++;
        }
        AUTH.log(Level.WARNING, "[network-error] stack trace", failure);
    }

    /** Current Firebase ID token expiry state, for correlating network errors with session expiry. */
    private static String describeFirebaseToken() {
        // Returns a fixed text when no app has been constructed or no Firebase session exists, so
        // logging never needs a session.
        Main app = currentApp;
        FirebaseSession s = app == null ? null : app.getFirebaseSession();
        return s == null ? "no Firebase session" : s.describeExpiry();
    }

    /** Minimal JSON string escaper for the lobby snapshot. */
    private static String jsonEsc(String s) {
        // Null becomes an empty string. Backslashes are replaced first, so the backslashes that
        // later replacements add are not doubled again. For example, a"b becomes a\"b, and a
        // newline becomes backslash-n. Only these five characters are escaped.
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    private String name = "";
    private String pass = "";
    private String QBID = "";
    private String Email = "";
    public int iOutstandingPresenceRequest=0;
    private Boolean bAppIsOutOfDate = false;

    /**
     * Public so that messages elsewhere can report how many automatic reconnect attempts are made.
     */
    public static final int RECONNECT_ATTEMPTS   = 10;
    /**
     * Wait before the first reconnect attempt and between failed attempts. The status messages
     * show it divided by 1000, as 5 seconds.
     */
    private static final int RECONNECT_WAIT_MS   = 5_000;


    //Constructor
    public CommsClient(Main MainApp) {
        // Kept for instance use. The next line also publishes the app to the static code.
        myMainApp=MainApp;
        currentApp = MainApp;

        // Periodically pushes a renewed Firebase ID token over the existing connection.
        java.util.concurrent.ScheduledExecutorService renewal =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "game-session-token-renewal");
                thread.setDaemon(true); return thread;
            });
        // The first renewal runs 30 seconds after construction, and each later one 30 seconds
        // after the previous one finishes. A new renewal executor is created with each instance.
        renewal.scheduleWithFixedDelay(this::renewGameSession, 30, 30, TimeUnit.SECONDS);
    }

    private void renewGameSession() {
        try {
            // Nothing is sent while disconnected or before the server has accepted the player.
            // Renewal only replaces a token the server already holds.
            Client connection = client;
            if (connection == null || !connection.isConnected() || !myMainApp.isAuthenticated()) {
                return;
            }
            FirebaseSession session = myMainApp.getFirebaseSession();
            if (session == null) return;

            // The app renews the token locally first, which can take time. Afterwards the method
            // checks again that the session object and connection are the same ones and the token
            // is valid, so a sign-out or reconnect during the renewal sends nothing.
            myMainApp.ensureFreshFirebaseIdTokenForTts();
            if (session != myMainApp.getFirebaseSession() || connection != client
                || !session.isValid()) return;

            String token = session.getIdToken();
            // Only send when the token has changed since the last one the server saw.
            if (token.equals(lastServerIdToken)) return;
            // A TOKEN-REFRESH message carries only the player id and the new token over the
            // existing connection. It does not sign the player in again.
            ClientAuthenticateMessage refresh = new ClientAuthenticateMessage();
            refresh.setReliable(true);
            refresh.setsAuthType("TOKEN-REFRESH");
            refresh.setsPlayerID(session.getLocalId());
            refresh.setsPlayerToken(token);
            connection.send(refresh);
            // Recorded only after send returns. A send that throws leaves the old value, so the
            // next tick tries again.
            lastServerIdToken = token;
        } catch (Exception failure) {
            // Every exception is caught here. With scheduleWithFixedDelay, an exception that
            // escapes a run cancels all later runs, so the renewal could stop for good without
            // this catch.
            AUTH.warning("Game session token renewal failed; will retry");
        }
    }


    public void UpdateTokenWithClientJoinMessage(String sID,String sToken) {
        // Requires a started client. A send rejected with IllegalStateException is logged and
        // dropped, and no retry is made.
        if (!isClientStarted()) { AUTH.warning("UpdateToken skipped — client is not started"); return; }
        ClientJoinMessage msg = new ClientJoinMessage();
        msg.setReliable(true);
        msg.qbID = sID;
        msg.token = sToken;
        try { client.send(msg); }
        catch (IllegalStateException e) { AUTH.warning("UpdateToken send failed: " + e.getMessage()); }
    }

    public void AuthenticateUser() {
        // The authentication state is cleared, not set to failed, so nothing shows sign-in as in
        // progress and the caller can try again after connecting.
        if (!isClientStarted()) {
            AUTH.warning("AuthenticateUser skipped — client is not started");
            myMainApp.sAuthenticationState = "";
            return;
        }
        // Stays IN-PROGRESS until the server's ServerAuthenticateMessage is handled, or until this
        // method records a failure below.
        myMainApp.sAuthenticationState = "IN-PROGRESS";

        // Starts from the credentials stored in the app. A valid Firebase session below replaces
        // the id, token and password.
        String sPlayerID = myMainApp.getMyQBID();
        String sPlayerEmail = myMainApp.getMyUserEmail();
        String sPlayerPassword = myMainApp.getMyPassword();
        String sPlayerName = myMainApp.getMyUsername();
        String sAuthType = myMainApp.getAuthType();
        String sToken = myMainApp.getMyToken();
        // Renew an expired (or nearly expired) Firebase ID token before sending it to
        // the game server. A failed renewal is not fatal: the existing token is sent.
        FirebaseSession firebaseSession = myMainApp.getFirebaseSession();
        // Renews when the token is invalid or expires within five minutes. For example, a token
        // with three minutes left is renewed, and one with an hour left is sent as is.
        if (firebaseSession != null && (!firebaseSession.isValid()
            || firebaseSession.isExpiringSoon(java.time.Duration.ofMinutes(5)))) {
            AUTH.info("[auth] Firebase ID token is " + firebaseSession.describeExpiry()
                + " -- renewing it before authenticating with the game server"
                + " (routine hourly renewal, not a network fault)");
            try {
                myMainApp.getFirebaseAuthClient().refreshToken(firebaseSession);
                // After a renewal the text-to-speech token global is also updated, so both uses
                // hold the same new token.
                Globals.setTtsSessionToken(firebaseSession.getIdToken());
                AUTH.info("[auth] Firebase ID token renewed: " + firebaseSession.describeExpiry());
            } catch (Exception e) {
                // A failed renewal is recorded for crash reporting and logged. Sign-in continues
                // with the existing session.
                com.cyvonor.Diagnostics.CrashReporting.record(com.cyvonor.Diagnostics.CrashReporting.Operation.AUTH_REFRESH, e);
                AUTH.warning("[auth] Firebase ID token renewal FAILED: " + e.getMessage()
                    + " -- continuing with the existing session (" + firebaseSession.describeExpiry() + ")");
            }
        }
        // A valid Firebase session takes priority: its local id and ID token are used, and the
        // password is blanked so it is never sent alongside a token.
        if (firebaseSession != null && firebaseSession.isValid()) {
            sPlayerID = firebaseSession.getLocalId();
            sToken = firebaseSession.getIdToken();
            sPlayerPassword = "";

            // Backfill a blank email or username from the Firebase account.
            if (sPlayerEmail == null || sPlayerEmail.trim().isEmpty()) {
                String firebaseEmail = firebaseSession.getEmail();
                if (firebaseEmail != null && !firebaseEmail.isEmpty()) sPlayerEmail = firebaseEmail;
            }
            // A blank local username is replaced from the Firebase account and stored back in the
            // app, so later messages and the HUD show the same name.
            if (sPlayerName == null || sPlayerName.trim().isEmpty()) {
                sPlayerName = firebaseDisplayNameOrEmailPrefix(firebaseSession);
                myMainApp.SetMyUsername(sPlayerName);
            }
            myMainApp.setAuthType("PRE-AUTHENTICATED");
        }

        // sAuthType still holds the value read before the Firebase block, so this fallback can run
        // even when that block already set PRE-AUTHENTICATED. A test harness with a player id gets
        // PRE-AUTHENTICATED. Otherwise an email and password together give AUTHENTICATE.
        if (sAuthType.equals("")) {
            if (myMainApp.getHarness() != null && !sPlayerID.equals("")) {
                myMainApp.setAuthType("PRE-AUTHENTICATED");
            } else if (!sPlayerEmail.equals("") && !sPlayerPassword.equals("")){
                myMainApp.setAuthType("AUTHENTICATE");
            }
        }
        // Re-read, because the Firebase block or the fallback may have changed the type in the
        // app.
        sAuthType = myMainApp.getAuthType();
        // Without any type there is nothing to send. The failure state and the no-user-info
        // control message let the UI ask for details.
        if(sAuthType.equals("")) {
            myMainApp.sAuthenticationState = "@@@AUTHFAILED";
            myMainApp.setIsAuthenticated(false);
            myMainApp.AddToControlMessageQueue("@@@NOUSERINFO", 3f);
        }  else {
            ClientAuthenticateMessage msg = new ClientAuthenticateMessage();
            msg.setReliable(true);
            msg.setsAuthType(sAuthType);
            // Each type sends only the fields it needs. CREATE also sends the name, and
            // PRE-AUTHENTICATED sends the id, name and email. Any other type gets only the type
            // and token set below.
            switch (sAuthType) {
                case "CREATE":
                    msg.setsPlayerEmail(sPlayerEmail);
                    msg.setsPlayerPassword(sPlayerPassword);
                    msg.setsPlayerName(sPlayerName);
                    break;
                case "AUTHENTICATE":
                    msg.setsPlayerEmail(sPlayerEmail);
                    msg.setsPlayerPassword(sPlayerPassword);
                    break;
                case "PRE-AUTHENTICATED":
                    msg.setsPlayerID(sPlayerID);
                    msg.setsPlayerPassword(sPlayerPassword);
                    msg.setsPlayerName(sPlayerName);
                    msg.setsPlayerEmail(sPlayerEmail);
                    break;
            }
            // The token is attached for every type, including the stored one when there is no
            // Firebase session.
            msg.setsPlayerToken(sToken);

            // The token counts as seen by the server only once the send succeeds. renewGameSession
            // compares against it so it does not resend the same token.
            try { client.send(msg); lastServerIdToken = sToken; }
            catch (IllegalStateException e) {
                AUTH.warning("AuthenticateUser send failed: " + e.getMessage());
                myMainApp.sAuthenticationState = "";
            }
        }
    }

    /**
     * Uses the trimmed display name if there is one. Otherwise it uses everything before the first
     * @ in the email, and "Player" when neither is usable. An email without @ also gives "Player".
     */
    private String firebaseDisplayNameOrEmailPrefix(FirebaseSession session) {
        String name = session.getDisplayName();
        if (name != null && !name.trim().isEmpty()) return name.trim();
        String email = session.getEmail();
        if (email != null && email.contains("@")) return email.substring(0, email.indexOf('@'));
        return "Player";
    }

    /**
     * Started means the client's threads are running. isConnected below reports the link state,
     * and the two can differ during start-up and shutdown.
     */
    public boolean isClientStarted() {
        return client != null && client.isStarted();
    }

    /**
     * Returns a boxed Boolean, and false when no client has been created yet.
     */
    public Boolean isConnected() {
        if(client==null) { return false; }
        return client.isConnected();
    }

    /** Safe send from any thread — drops the message if the client isn't started,
     *  and skips it if the send is rejected. */
    public void sendMessageViaServer(com.jme3.network.Message msg) {
        // A message is dropped silently when there is no started client. A send the client rejects
        // is logged to stderr and dropped, so callers on any thread never see the exception.
        if (client == null || !client.isStarted()) return;
        try { client.send(msg); }
        catch (IllegalStateException e) { System.err.println("[Comms] send skipped: " + e.getMessage()); }
    }

    public int ConnectToServer() throws IOException {
        // Both ports start at zero and are set by the chain below.
        int DEFAULT_PORT_TCP = 0;
        int DEFAULT_PORT_UDP = 0;

        // With the literal as written, the first branch applies, so TCP 9743 and UDP 9744 are
        // used.
        if ("Kindroid".equals("Kindroid")) {
            DEFAULT_PORT_TCP = 9743;
            DEFAULT_PORT_UDP = 9744;
            AUTH.info("Kindroid mode — server " + Globals.gameServerHost() + " TCP 9743 UDP 9744");
        } else if ("Kindroid".equals("Production")) {
            DEFAULT_PORT_TCP = 9243;
            DEFAULT_PORT_UDP = 9244;
        } else if ("Kindroid".equals("Development")){
            DEFAULT_PORT_TCP = 9543;
            DEFAULT_PORT_UDP = 9544;
        } else if ("Kindroid".equals("Canary")) {
            DEFAULT_PORT_TCP = 9443;
            DEFAULT_PORT_UDP = 9444;
        }

        // Blocks until the link is made, or throws. The game name and the version number must
        // match the server's. The new client takes the static field at once, so later callbacks
        // from the old client count as superseded.
        client = Network.connectToServer("ChatterGames2-Kindroid", 3, Globals.gameServerHost(), DEFAULT_PORT_TCP, DEFAULT_PORT_UDP);
        Util.initializeClasses();

        // Listeners are attached before start, so no state change or message can arrive without a
        // handler.
        client.addClientStateListener(new StateChangeHandler());
        // Only the listed classes are delivered to MessageHandler. A new server message type must
        // be added here, or it is never received.
        client.addMessageListener(new MessageHandler(), BlockedInChatMessage.class
            , ChatMessage.class
            , ClientJoinMessage.class
            , HandshakeMessage.class
            , ServerJoinMessage.class
            , ClientGamesListRequest.class
            , ClientNotificationMessage.class
            , EnterExistingGameMessage.class
            , MoveMessage.class
            , ServerExisitingGameDetailsMessage.class
            , ServerGamesListEndMessage.class
            , ServerGamesListMessage2.class
            , ServerPlayerDataMessage.class
            , ServerRemovePlayerMessage.class
            , StartNewGameMessage.class
            , StartExistingGameMessage.class
            , EndGameMessage.class
            , SwitchPlayerMessage.class
            , ServerAddPlayerMessage.class
            , ClientPresenceMessage.class
            , ServerPresenceMessage.class
            , ClientAIMoveMessage.class
            , ServerAIMoveMessage.class
            , ServerLlmReply.class
            , ServerLibraryChunk.class
            , ClientAuthenticateMessage.class
            , ServerAuthenticateMessage.class
            , ServerNotificationMessage.class
            , TimerUpdateMessage.class
            , DisconnectMessage.class);
        // The error listener is not installed on iOS.
        if (!myMainApp.getDeviceOSType().toUpperCase().equals("IOS")) {
            // The comparison ignores case. On iOS no error listener is added, so the reconnect
            // path in ErrorHandler never runs there.
            client.addErrorListener(new ErrorHandler());
        }
        // Starting the client begins message delivery. The handshake and later traffic arrive on
        // network threads from this point.
        client.start();

        //pause the thread for a few miliseconds to give the listener a chance to set things up
        try {
            // An interruption cuts the pause short, is printed, and does not stop the connection.
            Thread.sleep(50);  //50 milliseconds
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }

        // Every path that does not throw returns 0. runReconnectAttempts treats 0 as success.
        return 0;

    }

    private void EndApp() {
        // The connection is closed before the app is torn down, so the server sees a close rather
        // than a dropped socket.
        closeClient();
        myMainApp.closeAll("");
    }

    public void ShowPopupAlert(String sTitle,String sMessage,String CancelAction,String OKAction,String sDetails) {

        // GUI elements must be created and attached on the application thread, so the whole alert
        // is built inside an enqueued task. This method can therefore be called from a network
        // thread.
        myMainApp.enqueue(new Callable<Void>() {

            public Void call() {
                // A 500 by 500 box at the origin, kept inside its parent, at least 150 by 180, and
                // centred once attached. The OK button is overridden below.
                AlertBox alert = new AlertBox(myMainApp.screen, Vector2f.ZERO, new Vector2f(500, 500)) {
                    // Pressing OK closes the connection and the whole app, not just the alert.
                    public void onButtonOkPressed(MouseButtonEvent evt, boolean toggled) {
                        EndApp();
                        hideWithEffect();
                    }
                };
                alert.setWindowTitle(sTitle);
                alert.setMsg(sMessage);
                alert.setButtonOkText("Close");
                alert.setlockToParentBounds(true);
                alert.setClippingLayer(alert); // Ensures that this element will clip its children
                alert.setMinDimensions(new Vector2f(150, 180));
                myMainApp.screen.addElement(alert);
                alert.centerToParent();

                return null;
            }});

    }

    private class MessageHandler implements MessageListener<Client> {
        /**
         * Synchronized, so messages are handled one at a time even if the connectors deliver them
         * on separate threads. Fields on Main written directly here are written from the network
         * thread. Everything in enqueue runs later on the application thread.
         */
        public synchronized void messageReceived(Client source, Message message) {

            // Reject traffic from any connection that has been superseded.
            if (source != client) {
                AUTH.info("Ignoring message from superseded client connection: "
                    + message.getClass().getSimpleName());
                return;
            }

            // Chat messages are accepted here with no effect. Chat text reaches the player through
            // ServerNotificationMessage instead.
            if (message instanceof ChatMessage) {

            } else if (message instanceof DisconnectMessage) {
                // A reason starting with "Another connection" means a newer login took over this
                // account, and the duplicate-login control entry is queued for 99 seconds. Other
                // reasons are left to StateChangeHandler.
                String reason = ((DisconnectMessage) message).getReason();
                if (reason != null && reason.startsWith("Another connection")) {
                    myMainApp.AddToControlMessageQueue("@@@DUPLICATE-LOGIN",99f);
                }

            }
            else if (message instanceof HandshakeMessage) {
                // The server's handshake also triggers the client update check. A failed
                // check is only logged.
                AUTH.info("Got handshake message");
                // A handshake means the server accepted the link. The out-of-date flag is cleared
                // and the app is marked connected before the update check decides whether to undo
                // that.
                bAppIsOutOfDate=false;
                myMainApp.setIsConnected(true);
                // Use an update found earlier if there is one, otherwise check now.
                AppUpdater.UpdateInfo update = myMainApp.pendingClientUpdate;
                if (update == null) {
                    try { update = AppUpdater.fetchIfNewer(); }
                    catch (Exception e) {
                        AUTH.warning("Client update check failed: " + e.getMessage());
                    }
                } else if (AppUpdater.compareVersions(update.version, AppUpdater.CURRENT_VERSION) <= 0) {
                    update = null; // never re-offer what is already installed
                }
                if (update != null) {
                    final AppUpdater.UpdateInfo newer = update;
                    System.err.println("[AppUpdater] newer build available: remote=" + newer.version
                            + " local=" + AppUpdater.CURRENT_VERSION + " mandatory=" + newer.mandatory);
                    AUTH.info("Update available remote=" + newer.version + " local=" + AppUpdater.CURRENT_VERSION
                            + " mandatory=" + newer.mandatory);
                    // Mandatory updates end the session. The update is kept as pending, the app is
                    // marked out of date on its own thread, and the client is closed. The return
                    // skips the "Handshake complete" log.
                    if (newer.mandatory) {
                        // Mandatory update: mark the app out of date, close the link and stop here.
                        System.err.println("[AppUpdater] MANDATORY update — closing client connection now (CommsClient handshake). remote="
                                + newer.version + " local=" + AppUpdater.CURRENT_VERSION);
                        AUTH.warning("Mandatory update — calling client.close()");
                        bAppIsOutOfDate = true;
                        myMainApp.pendingClientUpdate = newer;
                        myMainApp.setIsConnected(false);
                        myMainApp.enqueue(() -> { myMainApp.setAppOutOfDate(); return null; });
                        client.close();
                        AUTH.info("Mandatory update client.close() returned");
                        return;
                    } else if (myMainApp.pendingClientUpdate == null) {
                        // Soft update: offer it once and keep the connection.
                        System.err.println("[AppUpdater] soft update offer — keeping connection");
                        AUTH.info("Soft update offer — connection kept");
                        // Only offered when no update was already pending, so a build found before
                        // is not offered again on each reconnect handshake.
                        myMainApp.enqueue(() -> { myMainApp.offerClientUpdate(newer); return null; });
                    }
                } else {
                    System.err.println("[AppUpdater] no newer build — handshake continues");
                }
                AUTH.info("Handshake complete");
            }
            else if (message instanceof ServerAuthenticateMessage) {
                // Store the login result the server sent back, then react to it.
                ServerAuthenticateMessage authReply = (ServerAuthenticateMessage) message;
                // The result code and message are stored at once on the network thread, and again
                // in the enqueued task on success.
                myMainApp.setMyResultCode(authReply.getsResultCode());
                myMainApp.setMyResultMessage(authReply.getsResultMessage());
                AUTH.info("Authenticate from server result=" + authReply.getsResultCode());
                // Keep the newest server-issued token for subsequent commands.
                if (authReply.getsPlayerToken() != null) {
                    // A non-null server token replaces the stored one, whatever the result code.
                    myMainApp.SetMyToken(authReply.getsPlayerToken());
                }

                // Only "Authenticated" and "User Created" count as success. Any other code,
                // including an empty one, takes the failure branch.
                if (authReply.getsResultCode().equals("Authenticated") || authReply.getsResultCode().equals("User Created")) {
                    AUTH.info("Connected and authenticated");

                    myMainApp.enqueue(new Callable<Void>() {
                        public Void call() throws Exception {
                            // Runs on the application thread, so the connection and sign-in state
                            // change in the same frame as the name, email and id.
                            myMainApp.sConnectionState = "CONNECTED";
                            myMainApp.sAuthenticationState = "AUTHENTICATED";
                            // A blank server name must not overwrite the local username.
                            String serverName = authReply.getsPlayerName();
                            if (serverName != null && !serverName.trim().isEmpty()) {
                                myMainApp.SetMyUsername(serverName);
                            }
                            // Unlike the name, the email and id are copied exactly as the server
                            // sent them.
                            myMainApp.SetMyEmail(authReply.getsPlayerEmail());
                            myMainApp.SetMyQBID(authReply.getsPlayerID());
                            myMainApp.setMyResultCode(authReply.getsResultCode());
                            myMainApp.setMyResultMessage(authReply.getsResultMessage());

                            AUTH.info("Saving player state");
                            // Player state is saved before isAuthenticated turns true. Code
                            // waiting on that flag therefore sees the saved state.
                            myMainApp.SaveGame();
                            AUTH.info("Finished saving player state");

                            // refreshLibrary and renewGameSession both check this flag. It is set
                            // before the refresh scheduler starts, so the scheduler's first tick
                            // finds it true.
                            myMainApp.setIsAuthenticated(true);
                            startLibraryRefresh();  // periodic MC3 library refresh via the llm route

                            if (!myMainApp.bWelcomed) {
                                myMainApp.AddToControlMessageQueue("@@@Welcome",3f);       // bWelcomed is set on reconnect so this isn't repeated
                            }
                            return null;
                        }});
                } else {
                    // The user credentials were rejected
                    myMainApp.sAuthenticationState = "FAILED";
                    myMainApp.setIsAuthenticated(false);
                    myMainApp.AddToControlMessageQueue("@@@FAILED",3f);
                }
            }
            else if (message instanceof TimerUpdateMessage) {
                // Capture the update message
                TimerUpdateMessage mTimerUpdateMessage = (TimerUpdateMessage) message;
                // Logs the raw timer fields to stdout before any filtering.
                Logger.getLogger(CommsClient.class.getName()).log(Level.INFO, "Got Timer Update Message from Server");
                System.out.println("Timer Update from Server.....");
                System.out.println("Updated Timers for GameID: " + mTimerUpdateMessage.GameID);
                System.out.println("Timer 1: " + mTimerUpdateMessage.Player1Timer);
                System.out.println("Timer 2: " + mTimerUpdateMessage.Player2Timer);
                System.out.println("Last Control: " + mTimerUpdateMessage.Control);

                // Only refresh the timers if this update is for the game I'm currently viewing!
                if (mTimerUpdateMessage.GameID.equals("ID?")) {
                    // Not tied to a game; ignore
                } else {
                    // Only updates for the game now on screen change the clocks. Updates for other
                    // games are dropped after logging.
                    if (mTimerUpdateMessage.GameID.equals(myMainApp.sMyGameID)) {
                        // Ignore my own updates, except in AI and offline games
                        if (mTimerUpdateMessage.UpdatedByID.equals(myMainApp.sMyQBID) && !myMainApp.sMyOpponentType.equals("AI") && !myMainApp.sMyOpponentType.equals("Offline")) {
                            System.out.println("ignore because this was my message I sent");
                        } else {
                            System.out.println("ok, my game send by opponent. Control " + mTimerUpdateMessage.Control + "  t1= " + mTimerUpdateMessage.Player1Timer + "  t2= " + mTimerUpdateMessage.Player2Timer);
                            System.out.println("Control: " + mTimerUpdateMessage.Control + "  Timer Update: " + mTimerUpdateMessage.Player1Timer + "  Timer Update: " + mTimerUpdateMessage.Player2Timer + "  ");
                            // Both timers must be integer strings. They are parsed before the
                            // switch, so even SWITCH and STOP need valid numbers or parseInt
                            // throws.
                            int iTimer1 = Integer.parseInt(mTimerUpdateMessage.Player1Timer);
                            int iTimer2 = Integer.parseInt(mTimerUpdateMessage.Player2Timer);
                            // Control values other than START, SWITCH and STOP fall through with
                            // no effect.
                            switch (mTimerUpdateMessage.Control) {
                                // START marks the clocks ready and the opponent connected, then
                                // starts both clocks from the parsed values on the application
                                // thread.
                                case "START":
                                    myMainApp.enqueue(new Callable<Void>() {
                                        public Void call() throws Exception {
                                            myMainApp.bClocksReady = true;
                                            myMainApp.bOpponentConnected = true;
                                            myMainApp.StartTimers(iTimer1, iTimer2);
                                            return null;
                                        }
                                    });
                                    break;

                                case "SWITCH":
                                    myMainApp.enqueue(new Callable<Void>() {
                                        public Void call() throws Exception {
                                            myMainApp.ClockSwitchPlayers();
                                            return null;
                                        }
                                    });
                                    break;

                                case "STOP":
                                    myMainApp.enqueue(new Callable<Void>() {
                                        public Void call() throws Exception {
                                            myMainApp.StopTimers();
                                            return null;
                                        }
                                    });
                                    break;
                            }
                        }
                    }
                }
            }

            else if (message instanceof ServerJoinMessage) {
                ServerJoinMessage mServerJoinMessage = (ServerJoinMessage) message;
                // Boolean.parseBoolean accepts "true" in any case. Null or any other text means
                // the join was accepted.
                if (Boolean.parseBoolean(mServerJoinMessage.rejected)) {
                    Logger.getLogger(CommsClient.class.getName()).log(Level.INFO, "Server ditched us! Cant login.");
                    myMainApp.setIsConnected(false);
                }
                else {
                    Logger.getLogger(CommsClient.class.getName()).log(Level.INFO, "Got login message back, we're in");
                    // The join reply and the sign-in reply both start the refresh. The
                    // compareAndSet in startLibraryRefresh keeps it to one scheduler.
                    startLibraryRefresh();  // periodic MC3 library refresh via the llm route
                }
            }
            else if (message instanceof StartNewGameMessage) {
                StartNewGameMessage newGameMessage = (StartNewGameMessage) message;
                // The message is stored before its control entry is queued, so Main finds it when
                // the entry is handled.
                myMainApp.setStoredStartMessage(newGameMessage);
                myMainApp.AddToControlMessageQueue("@@@StartNewGameMessage",0f);
            }
            else if (message instanceof ServerLibraryChunk) {
                // Library chunks are only accepted from the active connection.
                if (source == client) Mc3LiveLibrary.receive(source, (ServerLibraryChunk) message);
            }
            else if (message instanceof ServerLlmReply) {
                // The reply is handed over with its source connection, where requestLocalLlm is
                // waiting for it.
                LLM_REQUESTS.receive(source, (ServerLlmReply) message);
            }
            else if (message instanceof ServerAIMoveMessage) {

                System.out.println("Got AI Move from Server****************************" );
                // The AI move is stored first and the control entry queued after it, with no
                // delay, the same pattern as StartNewGameMessage.
                myMainApp.pushServerAIMoveMessage((ServerAIMoveMessage) message);
                myMainApp.AddToControlMessageQueue("@@@AIMoveMessage",0f);
                System.out.println("Queued AI Move from Server********************************************************" );
            }
            else if (message instanceof BlockedInChatMessage) {
                final BlockedInChatMessage blocked = (BlockedInChatMessage) message;
                myMainApp.enqueue(new Callable<Void>() {
                    public Void call() {
                        // A batch from the server begins with bFirstMessage "YES", which clears
                        // the list so it can be rebuilt from scratch. SendBlockedMessage always
                        // sends "NO", so a single change never clears it.
                        if(blocked.bFirstMessage.equals("YES")) {
                            myMainApp.BlockedPlayers.detachAllChildren();
                        }
                        // Each block is one child Node carrying both ids and both names as user
                        // data. Any value other than "BLOCKED" is handled as an unblock.
                        if (blocked.BlockedOrUnblocked.equals("BLOCKED")) {
                            // Maintain a node for each person who is being blocked by the player.  Add blockee ID & name & blocker ID & blocker Name
                            Node newNode = new Node();
                            newNode.setUserData("BlockerID", blocked.BlockerID);
                            newNode.setUserData("BlockerName", blocked.BlockerName);
                            newNode.setUserData("BlockeeID", blocked.BlockeeID);
                            newNode.setUserData("BlockeeName", blocked.BlockeeName);
                            myMainApp.BlockedPlayers.attachChild(newNode);
                        } else {
                            // find the node that reflects the block and remove it; walk backwards
                            // so detaching does not shift the children still to be visited
                            int iMaxPlayers=myMainApp.BlockedPlayers.getQuantity();
                            for(int z=iMaxPlayers-1;z>=0;z--){
                                Node blchild=(Node)myMainApp.BlockedPlayers.getChild(z);
                                if (blchild.getUserData("BlockerID").equals(blocked.BlockerID) && blchild.getUserData("BlockeeID").equals(blocked.BlockeeID))  {
                                    myMainApp.BlockedPlayers.detachChild(blchild);
                                }
                            }
                        }
                        return null;
                    }});
            }
            else if (message instanceof StartExistingGameMessage) {
                StartExistingGameMessage existing = (StartExistingGameMessage) message;
                // The literal text "null" for a missing player id becomes an empty string, so the
                // id checks later treat it as absent.
                if (existing.Player1QBID.equals("null")) existing.Player1QBID = "";
                if (existing.Player2QBID.equals("null")) existing.Player2QBID = "";

                // A Kindroid game whose companion isn't configured goes through the
                // join check instead of starting here.
                if (Globals.isKindroidOpponent(existing.OpponentType)
                        && !myMainApp.isKindroidCompanionConfigured(existing.Player2QBID, existing.Player2Name)) {
                    // Copies for the lambda. The return hands the game to the app's join check for
                    // companion games and skips the whole setup below.
                    final String gid = existing.GameID;
                    final String kinId = existing.Player2QBID;
                    final String kinName = existing.Player2Name;
                    final String opp = existing.OpponentType;
                    myMainApp.enqueue(() -> { myMainApp.canJoinKindroidGame(gid, kinName, kinId, opp); return null; });
                    return;
                }
                // A game with either timer blank is treated as untimed, and the enqueued task
                // below also zeroes both timers.
                if (existing.Player1Timer.equals("") || existing.Player2Timer.equals("")) {
                    // NO Timers - set zero clock duration
                    existing.ClockDuration="0";
                }
                // Cache players first so Kindroid selection below can reuse them.
                myMainApp.Player1 = existing.Player1Name;
                myMainApp.Player1QBID = existing.Player1QBID;
                myMainApp.Player2 = existing.Player2Name;
                myMainApp.Player2QBID = existing.Player2QBID;

                if (Globals.isKindroidOpponent(existing.OpponentType)) {
                    // The companion is selected on the application thread, using the ids cached
                    // just above.
                    final String kinId = existing.Player2QBID;
                    final String kinName = existing.Player2Name;
                    myMainApp.enqueue(new Callable<Void>() {
                        public Void call() throws Exception { myMainApp.selectKindroidForGame(kinId, kinName); return null; }
                    });
                }

                // Sides are chosen by comparing the local name with Player1's name, and Player1
                // plays White. For example, if the local player joined as Player2, they get Black,
                // player number 2, and Player1 as opponent.
                if (existing.Player1Name.equals(myMainApp.sMyName)) {
                    // The player who started the game plays white
                    myMainApp.sMyColour = "W";
                    myMainApp.sOpponentName = existing.Player2Name;
                    myMainApp.sOpponentQBID = existing.Player2QBID;
                    myMainApp.sMyPlayerNumber = 1;
                    myMainApp.sMyQBID = existing.Player1QBID;
                    myMainApp.sMyName = existing.Player1Name;
                    myMainApp.sSpinningStop = "WHITE";
                } else {
                    myMainApp.sMyColour = "B";
                    myMainApp.sOpponentName = existing.Player1Name;
                    myMainApp.sMyPlayerNumber = 2;
                    myMainApp.sOpponentQBID = existing.Player1QBID;
                    myMainApp.sMyQBID = existing.Player2QBID;
                    myMainApp.sMyName = existing.Player2Name;
                    myMainApp.sSpinningStop = "BLACK";
                }
                // Each player's in-game status is stored as sent. The rules below decide whether
                // the opponent counts as connected.
                myMainApp.sPlayer1ConnectionStatus = existing.Player1InGameStatus;
                myMainApp.sPlayer2ConnectionStatus = existing.Player2InGameStatus;

                // If this is NOT a New Timed Game which is waiting for someone to arrive to play (IE it's a timed game which has already had both players arrived), get the timers:
                if (existing.GameStatusDescription.startsWith("Timed Game") && !existing.GameStatusDescription.startsWith("11Timed Game Waiting")) {
                    // Clock values are only taken from timed games that are not still waiting for
                    // the second player.
                    myMainApp.sPlayer1Timer = existing.Player1Timer;
                    myMainApp.sPlayer2Timer = existing.Player2Timer;
                }

                // The built-in AI name and "Local" do not log in or out, so that opponent is
                // always marked present.
                if (myMainApp.Player2.equals("Derek The AI") || myMainApp.Player2.equals("Local")) {
                    // AI and local games do not rely on a player logging in and out
                    myMainApp.bOpponentConnected = true;
                    myMainApp.sPlayer2ConnectionStatus = "In This Game";
                }
                // display the Kindroid name when the opponent name is blank
                if (Globals.isKindroidOpponent(existing.OpponentType) && myMainApp.isBlankOpponentName(myMainApp.Player2)) {
                    // A blank opponent name in a companion game is replaced with the companion's
                    // display name from the app, and that opponent counts as present.
                    myMainApp.Player2 = myMainApp.kindroidDisplayName();
                    myMainApp.sOpponentName = myMainApp.Player2;
                    myMainApp.bOpponentConnected = true;
                    myMainApp.sPlayer2ConnectionStatus = "In This Game";
                }

                // Opponent connection comes from the in-game status, except for AI and
                // Kindroid games where Black is to move.
                if (!((existing.OpponentType.equals("AI") || Globals.isKindroidOpponent(existing.OpponentType)) && existing.NextMove.equals("B"))) {
                    // if I started the game
                    if (myMainApp.Player1QBID.equals(myMainApp.sMyQBID)) {
                        if (existing.Player2InGameStatus.equals("In This Game")) {
                            myMainApp.bOpponentConnected = true;
                        } else {
                            // Other player isn't playing so set the overlay as though they were disconnected
                            myMainApp.bOpponentConnected = false;
                        }
                    }
                    // If I'm the joining person
                    if (myMainApp.Player2QBID.equals(myMainApp.sMyQBID)) {
                        if (existing.Player1InGameStatus.equals("In This Game")) {
                            myMainApp.bOpponentConnected = true;
                        } else {
                            // Other player isn't playing so set the overlay as though they were disconnected
                            myMainApp.bOpponentConnected = false;
                        }
                    }
                }
                else {
                    // For AI or companion games with Black to move, the opponent always counts as
                    // connected, and the message is also pushed to Main for its own handling.
                    myMainApp.bOpponentConnected = true;
                    myMainApp.pushStartExistingGameMessage(existing);
                }

                // NextMove is not applied as the side to move for Chess.
                if (!"Chess".equals(existing.GameType)) {
                    // Chess takes the side to move from elsewhere, so NextMove is applied only to
                    // the other game types.
                    myMainApp.setPlayerToGoNext(existing.NextMove);
                }
                // need to distinguish Pass and Play from 2 player on line
                myMainApp.bPassAndPlay = false;
                // These defaults are overwritten below by the opponent-type rules.
                myMainApp.bAIOn = false;
                myMainApp.iAIAutoPlay = 0;

                // IF the game is over then show the msg.
                if (existing.GameStatusCode.equals("GAMEOVER")) {
                    // A finished game is marked over. The winner is Player1 only when Player1's id
                    // equals PlayerWonID, otherwise Player2, including when PlayerWonID is empty.
                    // SendEndGameMessage then plays the result sound and sends an EndGameMessage
                    // to the server.
                    myMainApp.GameOver = true;
                    myMainApp.GameOverMessage = "Game Over";
                    String sPlayerWon = "";
                    String sPlayerLost = "";
                    if (myMainApp.Player1QBID.equals(existing.PlayerWonID)) {
                        sPlayerWon = existing.Player1Name;
                        sPlayerLost = existing.Player2Name;
                    } else {
                        sPlayerLost = existing.Player1Name;
                        sPlayerWon = existing.Player2Name;
                    }
                    SendEndGameMessage(existing.GameID, sPlayerLost, sPlayerWon, existing.GameOverStatusCode, "Game Over");
                }

                //Switch to correct play mode based on game type.
                myMainApp.sMyOpponentType = existing.OpponentType;

                // Online and Invited games take turns with no pass and play and no AI. Offline is
                // pass and play without AI.
                if (myMainApp.sMyOpponentType.equals("Online")) {
                    myMainApp.bPassAndPlay = false;
                    myMainApp.bAIOn = false;
                    myMainApp.iAIAutoPlay = 0;
                }
                if (myMainApp.sMyOpponentType.equals("Offline")) {
                    myMainApp.bPassAndPlay = true;
                    myMainApp.bAIOn = false;
                    myMainApp.iAIAutoPlay = 0;
                }
                // AI games are pass and play with AI servicing, auto-play value 3.
                if (myMainApp.sMyOpponentType.equals("AI")) {
                    myMainApp.bPassAndPlay = true;
                    myMainApp.bAIOn = true;        // means it needs to be serviced on it's turn
                    myMainApp.iAIAutoPlay = 3;
                }
                if (myMainApp.sMyOpponentType.equals("Invited")) {
                    myMainApp.bPassAndPlay = false;
                    myMainApp.bAIOn = false;               // Just play players one after each other
                    myMainApp.iAIAutoPlay = 0;
                }
                // Runs last, so a companion type overrides the earlier settings. The exhibition
                // companion type uses auto-play value 2, and every other companion type uses 3.
                // bKindroidOn is cleared for every other type.
                if (Globals.isKindroidOpponent(myMainApp.sMyOpponentType)) {
                    myMainApp.bPassAndPlay = true;
                    myMainApp.bAIOn = true;        // means it needs to be serviced on it's turn
                    myMainApp.iAIAutoPlay = "KindroidExhibition".equals(myMainApp.sMyOpponentType) ? 2 : 3;
                    myMainApp.bKindroidOn = true;
                } else {
                    myMainApp.bKindroidOn = false;
                }

                myMainApp.enqueue(new Callable<Void>() {
                    public Void call() throws Exception {
                        // Rebuild the board
                        String sGamePosition ="";
                        if (existing.GamePosition != null) {
                            sGamePosition = existing.GamePosition;
                        }
                        // Clears any global modal flag before the board is rebuilt.
                        myMainApp.bGlobalModal = false;

                        // If there are no timers turn off clock duration
                        if (existing.ClockDuration.equals("0")) {
                            // An untimed game, flagged above by ClockDuration "0", starts both
                            // timers at "0".
                            existing.Player1Timer = "0";
                            existing.Player2Timer = "0";
                        }
                        // Builds the board state, which fills boardArray. The last-move code below
                        // reads boardArray, so this call must come first.
                        myMainApp.createState(existing.GameType, existing.GamePosition, existing.GameStatusCode, existing.ClockDuration, existing.Player1Timer, existing.Player2Timer);
                        // Let the AI take its turn after the intro if it is to move.
                        myMainApp.startAITurnAfterIntroIfTheirs();

                        // Now highlight the last move clearly so it's obvious what the last move was.
                        if(null != myMainApp.showMoveNode) {
                            // 999 marks a coordinate as not set. The highlight is drawn only if
                            // all four coordinates are set.
                            float yy=999;
                            float xx=999;
                            float yy2=999;
                            float xx2=999;

                            // No last move data (empty, or the text "null" for no move yet or a pass)
                            if (existing.LfrombX==null || existing.LfrombY==null || existing.LfrombX.equals("") || existing.LfrombY.equals("") || existing.LdestbX.equals("null") || existing.LdestbY.equals("null")) {
                            } else {
                                // need to find the colour of the last piece moved first then set the highlight square & update the row/col to go now!
                                int tDestLoc = Integer.parseInt(existing.LdestbX) * 10 + Integer.parseInt(existing.LdestbY);
                                String sDestPiece=myMainApp.boardArray[tDestLoc];
                                // The third character of the piece code at the destination gives
                                // the colour of the piece that moved. The entry must be at least
                                // three characters long.
                                char cCol=sDestPiece.charAt(2);
                                // Chess and Othello keep the side to move already set. For other
                                // games, the colour of the piece that moved decides it.
                                if (existing.GameType.equals("Chess") || existing.GameType.equals("Othello")) {
                                    // no further processing
                                } else {
                                    // if it was a Black piece which moved then it's now white to go next
                                    if (cCol == 'B') {
                                        myMainApp.setPlayerToGoNext("W");
                                    } else {
                                        myMainApp.setPlayerToGoNext("B");
                                        // After White moves, it is Black's turn. In AI and
                                        // companion games the opponent plays Black, so its turn is
                                        // started here.
                                        if (myMainApp.sMyOpponentType.equals("AI") || Globals.isKindroidOpponent(myMainApp.sMyOpponentType)) {
                                            myMainApp.startAITurnAfterIntroIfTheirs();
                                        }
                                    }
                                }
                                // Pass and play without AI takes the colour of the side to move,
                                // so it is left alone. Otherwise the local player's colour is set
                                // again from whether they are Player1.
                                if (!myMainApp.bPassAndPlay || myMainApp.bAIOn) { // pass and play plays the side to move
                                    if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                                        myMainApp.sMyColour = "W";
                                    } else {
                                        myMainApp.sMyColour = "B";
                                    }
                                }
                                if ((existing.LfrombX).equals("null") || (existing.LfrombY).equals("null")) {
                                    // nothing to highlight since no pieces have moved yet
                                } else {
                                    // Board columns 1 to 8 map to scene x from 7 to -7 in steps of
                                    // 2, which is 9 minus 2 times the column. For example, column
                                    // 3 gives 3.0 and column 6 gives -3.0. Any value outside 1 to
                                    // 8 leaves 999.
                                    for (int x = 1; x <= 8; x++) {
                                        switch (Integer.parseInt(existing.LfrombX)) {
                                            case 1:
                                                xx = 7.0F;
                                                break;
                                            case 2:
                                                xx = 5.0F;
                                                break;
                                            case 3:
                                                xx = 3.0F;
                                                break;
                                            case 4:
                                                xx = 1.0F;
                                                break;
                                            case 5:
                                                xx = -1.0F;
                                                break;
                                            case 6:
                                                xx = -3.0F;
                                                break;
                                            case 7:
                                                xx = -5.0F;
                                                break;
                                            case 8:
                                                xx = -7.0F;
                                                break;
                                        }
                                    }
                                    // Rows use the same mapping as columns: row 1 gives 7.0 and
                                    // row 8 gives -7.0.
                                    for (int y = 1; y <= 8; y++) {
                                        switch (Integer.parseInt(existing.LfrombY)) {
                                            case 1:
                                                yy = 7.0F;
                                                break;
                                            case 2:
                                                yy = 5.0F;
                                                break;
                                            case 3:
                                                yy = 3.0F;
                                                break;
                                            case 4:
                                                yy = 1.0F;
                                                break;
                                            case 5:
                                                yy = -1.0F;
                                                break;
                                            case 6:
                                                yy = -3.0F;
                                                break;
                                            case 7:
                                                yy = -5.0F;
                                                break;
                                            case 8:
                                                yy = -7.0F;
                                                break;
                                        }
                                    }
                                }
                                if ((existing.LdestbX).equals("null") || (existing.LdestbY).equals("null")) {
                                    // no destination pieces to highlight
                                } else {
                                    // The destination column uses the same 9 minus 2 times n
                                    // mapping, stored in xx2.
                                    for (int x = 1; x <= 8; x++) {
                                        switch (Integer.parseInt(existing.LdestbX)) {
                                            case 1:
                                                xx2 = 7.0F;
                                                break;
                                            case 2:
                                                xx2 = 5.0F;
                                                break;
                                            case 3:
                                                xx2 = 3.0F;
                                                break;
                                            case 4:
                                                xx2 = 1.0F;
                                                break;
                                            case 5:
                                                xx2 = -1.0F;
                                                break;
                                            case 6:
                                                xx2 = -3.0F;
                                                break;
                                            case 7:
                                                xx2 = -5.0F;
                                                break;
                                            case 8:
                                                xx2 = -7.0F;
                                                break;
                                        }
                                    }
                                    // The destination row uses the same mapping, stored in yy2.
                                    for (int y = 1; y <= 8; y++) {
                                        switch (Integer.parseInt(existing.LdestbY)) {
                                            case 1:
                                                yy2 = 7.0F;
                                                break;
                                            case 2:
                                                yy2 = 5.0F;
                                                break;
                                            case 3:
                                                yy2 = 3.0F;
                                                break;
                                            case 4:
                                                yy2 = 1.0F;
                                                break;
                                            case 5:
                                                yy2 = -1.0F;
                                                break;
                                            case 6:
                                                yy2 = -3.0F;
                                                break;
                                            case 7:
                                                yy2 = -5.0F;
                                                break;
                                            case 8:
                                                yy2 = -7.0F;
                                                break;
                                        }
                                    }
                                }
                            }
                            // All four values must have been set from board coordinates 1 to 8.
                            // Otherwise no highlight is drawn.
                            if(xx<99 && yy<99 && xx2<99 && yy2<99) {
                                myMainApp.highlightLastMove(xx,yy,xx2,yy2);
                            }
                        }
                        // Null ids become empty strings, so the equals checks below cannot fail on
                        // null.
                        if(myMainApp.sMyQBID==null){myMainApp.sMyQBID="";}
                        if(myMainApp.sOpponentQBID==null){myMainApp.sOpponentQBID="";}

                        // The game-over check runs with the server's NextMove, after the board is
                        // rebuilt and the side to move is set.
                        myMainApp.logic.CheckIfGameOver(existing.NextMove);
                        myMainApp.UpdateHUD();

                        // Chat is turned on, and a JoinMessage is sent to the opponent, only when
                        // both ids are known.
                        if(myMainApp.sMyQBID.equals("") || myMainApp.sOpponentQBID.equals("")) {
                            myMainApp.bChatActive=false;
                        } else {
                            myMainApp.SendNotificationToID("JoinMessage","",myMainApp.sOpponentQBID, existing.GameID, existing.GameType);
                            myMainApp.bChatActive=true;
                        }
                        return null;
                    }});
            }

            else if (message instanceof ServerExisitingGameDetailsMessage) {
                // Received for each piece to place on the board while an existing game is rebuilt.
                ServerExisitingGameDetailsMessage details = (ServerExisitingGameDetailsMessage) message;
                // Set on the network thread for each piece message, before the piece is created on
                // the application thread.
                myMainApp.bIsBouncing = true;       // set while the restored game's pieces are bouncing in

                //debug
                if(details.PieceTaken==null) {
                    System.out.println("GAME DETAIL: "+details.Name);
                    System.out.println("           : "+details.x);
                    System.out.println("           : "+details.y);
                    System.out.println("           : "+details.z);
                    System.out.println("           : "+details.bX);
                    System.out.println("           : "+details.bY);
                }

                if(details.bX.equals("1") && details.bY.equals("6")) {
                    int i=1;
                }
                // Each message places one piece on the application thread. 4InARow pieces are
                // dropped into a column, and every other game type creates a positioned piece and
                // starts the bounce state.
                myMainApp.enqueue(() -> {
                    myMainApp.sGameTypeSelected = details.GameType;
                    if (details.GameType.equals("4InARow")) {
                        // The board coordinates serve as column and row for the drop. Both must be
                        // integer strings.
                        myMainApp.DropC4PieceInColumn(Integer.parseInt(details.bX), Integer.parseInt(details.bY), details.Colour);
                    } else {
                        myMainApp.sGameTypeSelected = details.GameType;
                        // Position and spin are parsed from strings, and must be numeric or
                        // parsing throws. PieceTaken parses to false when it is null or anything
                        // other than "true".
                        myMainApp.CreatePiece(details.Name, Float.parseFloat(details.x), Float.parseFloat(details.y), Float.parseFloat(details.z), 0f, Float.parseFloat(details.spin), Integer.parseInt(details.bX), Integer.parseInt(details.bY), details.Colour, details.PieceType, Boolean.parseBoolean(details.PieceTaken), 15, 20, 3, 10, 0.2F);
                        myMainApp.startBounceState();
                    }
                    return null;
                });
            }
            else if (message instanceof ServerAddPlayerMessage) {
                ServerAddPlayerMessage mServerAddPlayerMessage = (ServerAddPlayerMessage) message;
                // Only do this step if the game is the one currently being looked at
                if(mServerAddPlayerMessage.gameID.equals(myMainApp.sMyGameID)) {
                    // Updates only for the game on screen. If the local player is Player1, the
                    // newcomer becomes Player2 and the opponent. Otherwise the newcomer becomes
                    // Player1.
                    myMainApp.sOpponentName = mServerAddPlayerMessage.name;
                    if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                        myMainApp.Player2 = mServerAddPlayerMessage.name;
                        myMainApp.Player1 = myMainApp.sMyName;
                        myMainApp.Player2QBID = mServerAddPlayerMessage.QBID;
                        myMainApp.sOpponentName = myMainApp.Player2;
                        myMainApp.sOpponentQBID = myMainApp.Player2QBID;
                    } else {
                        myMainApp.Player2 = myMainApp.sMyName;
                        myMainApp.Player1 = mServerAddPlayerMessage.name;
                        myMainApp.Player1QBID = mServerAddPlayerMessage.QBID;
                        myMainApp.sOpponentName = myMainApp.Player1;
                        myMainApp.sOpponentQBID = myMainApp.Player1QBID;
                    }
                    myMainApp.enqueue(new Callable<Void>() {
                        public Void call() throws Exception {
                            myMainApp.UpdateHUD();
                            // The join message is shown only when someone other than the local
                            // player joined.
                            if(!mServerAddPlayerMessage.name.equals(myMainApp.sMyName)) {
                                myMainApp.GUIMessage(mServerAddPlayerMessage.name + " just joined your game");
                            }
                            // Chat turns on only when both ids are set. A null id leaves
                            // bChatActive unchanged.
                            if(myMainApp.sMyQBID!=null && myMainApp.sOpponentQBID!=null) {
                                if (myMainApp.sMyQBID.equals("") || myMainApp.sOpponentQBID.equals("")) {
                                    myMainApp.bChatActive = false;
                                } else {
                                    if (myMainApp.harness != null) {
                                    }
                                    myMainApp.bChatActive = true;
                                }
                            }
                            return null;
                        }});
                } else {
                    // if it's not for the game I'm looking at then alert it
                    myMainApp.AddToControlMessageQueue("@@@MESSAGESomeone joined one of your other games.",10f);
                }
            }
            else if (message instanceof EnterExistingGameMessage) {
                EnterExistingGameMessage enter = (EnterExistingGameMessage) message;
                // Written directly on the network thread. This message changes only the current
                // game id and the opponent name.
                myMainApp.sMyGameID=enter.GameID;
                myMainApp.sOpponentName=enter.Name;
            }
            else if (message instanceof ServerPresenceMessage) {
                // update the location of the move highlight squares
                ServerPresenceMessage presence = (ServerPresenceMessage) message;
                myMainApp.enqueue(() -> {
                    // Presence updates move the last-move highlight squares. Each square is
                    // created on first use, then moved to the given x and z at height -0.19.
                    if(null != myMainApp.showMoveNode) {
                        if(presence.Lfromx!=null) {
                            Geometry sourceSquare=(Geometry)myMainApp.showMoveNode.getChild("From");
                            if(sourceSquare==null) {
                                myMainApp.CreateShowMoveSquares("From",0,0,Float.parseFloat(presence.Lfromx),-0.19F,Float.parseFloat(presence.Lfromz));
                                sourceSquare=(Geometry)myMainApp.showMoveNode.getChild("From");
                            }
                            sourceSquare.setLocalTranslation(Float.parseFloat(presence.Lfromx),-0.19F,Float.parseFloat(presence.Lfromz));
                        }
                        if(presence.Ldestx!=null) {
                            Geometry destSquare=(Geometry)myMainApp.showMoveNode.getChild("To");
                            if(destSquare==null) {
                                myMainApp.CreateShowMoveSquares("To",0,0,Float.parseFloat(presence.Ldestx),-0.19F,Float.parseFloat(presence.Ldestz));
                                destSquare=(Geometry)myMainApp.showMoveNode.getChild("To");
                            }
                            destSquare.setLocalTranslation(Float.parseFloat(presence.Ldestx),-0.19F,Float.parseFloat(presence.Ldestz));
                        }
                    }
                    return null;
                });

            }
            else if (message instanceof EndGameMessage) {
                final EndGameMessage endGame=(EndGameMessage)message;

                // Only the game on screen stops its timers and shows the result and close button.
                // Any other game gets a short queued notice.
                if(endGame.GameID.equals(myMainApp.sMyGameID)) {

                    myMainApp.enqueue(new Callable<Void>() {
                        public Void call() throws Exception {
                            myMainApp.StopTimers();
                            myMainApp.GameOverMessage = endGame.GameOverMessage;
                            myMainApp.GUIMessage(myMainApp.GameOverMessage);
                            myMainApp.GameOver = true;
                            myMainApp.getMenuState().SGCloseButton2.setIsVisible();
                            myMainApp.getMenuState().SGCloseButton2.show();
                            return null;
                        }});
                } else {
                    myMainApp.AddToControlMessageQueue("@@@MESSAGEOne of your other games ended.",10f);
                }
            }
            else if (message instanceof ServerNotificationMessage) {
                final ServerNotificationMessage notification=(ServerNotificationMessage)message;
                String sDiffGameMessage = "";
                String sThisGameMessage = "";
                String sSubTitle="";
                // Defaults for every type. Types that do not set the two texts keep them empty,
                // and the message the server sent is then shown unchanged.
                Boolean bSimpleMessage = true;

                switch (notification.sMessageType) {
                    case "JoinMessage":
                        // A join for the game on screen marks the opponent present, updates
                        // whichever slot is not the local player, and sets that slot's status to
                        // "In This Game".
                        if (notification.sMessageGameID.equals(myMainApp.sMyGameID)) {
                            myMainApp.bOpponentConnected = true; // confirm opponent is connected in this game
                            // Overwrite the other player with the latest details
                            if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                                myMainApp.Player2 = notification.sMessageFromName;
                                myMainApp.Player2QBID = notification.sMessageFromID;
                                myMainApp.sPlayer2ConnectionStatus = "In This Game";
                            }
                            if (myMainApp.Player2.equals(myMainApp.sMyName)) {
                                myMainApp.Player1 = notification.sMessageFromName;
                                myMainApp.Player1QBID = notification.sMessageFromID;
                                myMainApp.sPlayer1ConnectionStatus = "In This Game";
                            }
                        }
                        sThisGameMessage = notification.sMessageFromName + " just joined this game";
                        sDiffGameMessage = notification.sMessageFromName + " just joined one of your games";
                        bSimpleMessage = false; // means show modal

                        // Now if This is a timed game and both players are in the game it's ready to start
                        if(myMainApp.bIsThisGameTimed() && myMainApp.sPlayer1ConnectionStatus.equals("In This Game") && myMainApp.sPlayer2ConnectionStatus.equals("In This Game")) {
                            if(myMainApp.bIsThisGameTimed()) {
                                    myMainApp.AddToControlMessageQueue("@@@MESSAGEBoth players are now in attendance so this game can commence.", 10f);
                                    if(myMainApp.getPlayerToGoNext().equals(myMainApp.sMyColour)) {
                                        myMainApp.AddToControlMessageQueue("@@@MESSAGEIt's your turn to move.", 10f);
                                        myMainApp.AddToControlMessageQueue("@@@MESSAGEThe game will commence when your select a piece.", 10f);
                                    } else {
                                        myMainApp.AddToControlMessageQueue("@@@MESSAGEIt's your opponent's turn to move.", 10f);
                                        myMainApp.AddToControlMessageQueue("@@@MESSAGEThe game will commence when they select a piece.", 10f);
                                    }

                                // The clocks become ready only when the game is timed and both
                                // players' statuses read "In This Game".
                                myMainApp.bClocksReady=true;
                            }
                            if(notification.sMessageGameID.equals(myMainApp.sMyGameID)) {
                            }
                        }


                        break;
                    case "ChatMessage":
                        sThisGameMessage = notification.sMessageFromName + " said " + notification.sMessage;
                        sDiffGameMessage = sThisGameMessage;
                        bSimpleMessage = true;

                        break;
                    case "TauntMessage":
                        // An opponent has taunted you...
                        sThisGameMessage = notification.sMessageFromName + " said " + notification.sMessage;
                        sDiffGameMessage = sThisGameMessage;
                        String sSoundName=notification.sInvitedGameType;
                        // For taunts, the sound name arrives in the invited-game-type field.
                        myMainApp.PlaySound(sSoundName);
                        bSimpleMessage = true;
                        break;

                    case "LeaveMessage":
                        sThisGameMessage = notification.sMessageFromName + " just left this game";
                        sDiffGameMessage = notification.sMessageFromName + " just left one of your games";

                        bSimpleMessage = true; // means modeless

                        // only do this if it IS the game I am currently viewing
                        if (notification.sMessageGameID.equals(myMainApp.sMyGameID)) {
                            // A leave for the game on screen marks the opponent absent and sets
                            // that slot's status back to "Lobby".
                            myMainApp.bOpponentConnected = false; // confirm opponent is not in this game
                            // Overwrite the other player with the latest details
                            if (myMainApp.Player1.equals(myMainApp.sMyName)) {
                                myMainApp.Player2 = notification.sMessageFromName;
                                myMainApp.Player2QBID = notification.sMessageFromID;
                                myMainApp.sPlayer2ConnectionStatus = "Lobby";
                            }
                            if (myMainApp.Player2.equals(myMainApp.sMyName)) {
                                myMainApp.Player1 = notification.sMessageFromName;
                                myMainApp.Player1QBID = notification.sMessageFromID;
                                myMainApp.sPlayer1ConnectionStatus = "Lobby";
                            }
                        }
                        // Timers stop on any leave notice, even one for a different game.
                        myMainApp.enqueue(new Callable<Void>() {
                            public Void call() throws Exception {
                                myMainApp.StopTimers();
                                return null;
                            }});

                        break;
                    case "InviteDeclined":
                        // An invite I sent has been declined
                        sThisGameMessage = notification.sMessageFromName + " Declined Your Invitation";
                        sDiffGameMessage = notification.sMessageFromName + " Declined Your Invitation";
                        bSimpleMessage = true; // means modeless
                        break;
                    case "InviteAccepted":
                        // An opponent has accepted your invite ...
                        sThisGameMessage = notification.sMessageFromName + " Accepted Your Invitation";
                        sDiffGameMessage = notification.sMessageFromName + " Accepted Your Invitation";
                        bSimpleMessage = false; // means show modal
                        break;
                    case "InviteMessage":
                        // Invitation received from another player to play game:
                        sThisGameMessage = "You've been invited to " + notification.sInvitedGameType + " with " + notification.sMessageFromName;
                        sDiffGameMessage = sThisGameMessage;
                        sSubTitle="Do you wish to accept the invitation?";
                        bSimpleMessage = false; // means it'll be a modal box
                        break;
                    case "YourMoveMessage":
                        sThisGameMessage = "Your Move";
                        sDiffGameMessage = notification.sMessageFromName + " just made a move in one of your games";
                        bSimpleMessage = false; // means it'll be a modal box
                        break;
                    case "OfferDrawMessage":
                        sThisGameMessage = notification.sMessageFromName + " just offered a draw.";
                        sDiffGameMessage = sThisGameMessage;
                        bSimpleMessage = false;
                        sSubTitle="Do you wish to accept the draw?";
                        break;
                    case "DrawDeclined" :
                        sThisGameMessage = notification.sMessageFromName + " declined a draw.";
                        sDiffGameMessage = sThisGameMessage;
                        sSubTitle="";
                        bSimpleMessage = true;
                        break;
                    default:
                        // Unknown types are still shown, with their type name in an error text, so
                        // new server types are visible.
                        sThisGameMessage = "ERROR: Unrecognised Message=" + notification.sMessageType;
                        sDiffGameMessage = "ERROR: Unrecognised Message=" + notification.sMessageType;

                        break;
                }

                String sSendMessage = "";

                // Pick the text for this game or for another game
                if (notification.sMessageGameID.equals(myMainApp.sMyGameID)) {
                    // Picks the text for this game or for another game. An empty choice keeps the
                    // server's own sMessage.
                    if (!sThisGameMessage.equals("")) {
                        sSendMessage = sThisGameMessage;
                        notification.sMessage = sSendMessage;
                    }
                } else {
                    if (!sDiffGameMessage.equals("")) {
                        sSendMessage = sDiffGameMessage;
                        notification.sMessage = sSendMessage;
                    }
                }

                final Boolean bSimpleMessageResult=bSimpleMessage;
                final String sSubTitleResult=sSubTitle;

                myMainApp.enqueue(new Callable<Void>() {
                    public Void call() throws Exception {
                        if (!notification.sMessageType.equals("DeclineInvite")) {
                            // Simple types show as a timed text message. The rest go to the queue
                            // as one string of nine fields joined by "~": type, message, subtitle,
                            // sender id, sender name, recipient id, recipient name, game id and
                            // invited game type.
                            if (bSimpleMessageResult) {
                                // plain GUI message
                                myMainApp.AddToMessageQueue(notification.sMessage, 10f);
                            } else {
                                // modal dialog with the notification details
                                myMainApp.AddToMessageQueue(notification.sMessageType + "~" + notification.sMessage + "~" + sSubTitleResult + "~" + notification.sMessageFromID + "~" + notification.sMessageFromName + "~" + notification.sMessageToID + "~" + notification.sMessageToName + "~" + notification.sMessageGameID + "~" + notification.sInvitedGameType, 10f);

                            }
                        }
                        return null;
                    }});
            }
            else if (message instanceof MoveMessage) {
                MoveMessage move = (MoveMessage) message;
                // Moves for games not on screen are dropped without any notice.
                if(move.GameID.equals(myMainApp.sMyGameID)) {
                    System.out.println("Got Move Message");
                    myMainApp.pushMoveMessage(move);
                    myMainApp.AddToControlMessageQueue("@@@MoveMessage",0f);
                    System.out.println("Queued Move Message");
                }
            }

            else if (message instanceof SwitchPlayerMessage) {
                final SwitchPlayerMessage switchMsg = (SwitchPlayerMessage) message;
                myMainApp.enqueue(new Callable<Void>() {
                    public Void call() throws Exception {

                        // Sets the side to move from the server, announces it, then clears the
                        // destination markers and refreshes the HUD.
                        myMainApp.setPlayerToGoNext(switchMsg.NextMove);
                        if (myMainApp.getPlayerToGoNext().equals("W")) {
                            myMainApp.AddToControlMessageQueue("@@@MESSAGEPassed over.  Player to go next is White",10f);
                        } else {
                            myMainApp.AddToControlMessageQueue("@@@MESSAGEPassed over.  Player to go next is Black",10f);
                        }
                        myMainApp.ResetDestNodes(false);
                        myMainApp.UpdateHUD();
                        return null;
                    }});
            }
            // Games list
            else if (message instanceof ServerGamesListEndMessage) {
                // The games list is complete: hand a JSON snapshot of it to the Kindroid
                // client off the render thread, then show the list.
                StringBuilder lobbyJson = new StringBuilder("[");
                // Builds a JSON array with one object per game and nine string fields each. For
                // example, two games give [{"game_id":"…",…},{…}].
                boolean first = true;
                for (GamesData gd : GamesData.getGames()) {
                    if (!first) lobbyJson.append(",");
                    first = false;
                    lobbyJson.append("{")
                        .append("\"game_id\":\"").append(jsonEsc(gd.getId())).append("\",")
                        .append("\"type\":\"").append(jsonEsc(gd.getStringData("GameType"))).append("\",")
                        .append("\"status\":\"").append(jsonEsc(gd.getStringData("GameStatusCode"))).append("\",")
                        .append("\"status_desc\":\"").append(jsonEsc(gd.getStringData("GameStatusDescription"))).append("\",")
                        .append("\"player1\":\"").append(jsonEsc(gd.getStringData("Player1"))).append("\",")
                        .append("\"player2\":\"").append(jsonEsc(gd.getStringData("Player2"))).append("\",")
                        .append("\"turn\":\"").append(jsonEsc(gd.getStringData("Turn"))).append("\",")
                        .append("\"opponent_type\":\"").append(jsonEsc(gd.getStringData("OpponentType"))).append("\",")
                        .append("\"started\":\"").append(jsonEsc(gd.getStringData("WhenStarted"))).append("\"")
                        .append("}");
                }
                lobbyJson.append("]");
                final String snapshot = lobbyJson.toString();
                // The snapshot goes out on a new thread, so the companion sync never holds up the
                // synchronized message handler.
                new Thread(() -> myMainApp.kindroidClient.syncLobby(snapshot)).start();

                myMainApp.enqueue(() -> {
                    // Navigate to the games list page now that the lobby is loaded.
                    myMainApp.iMenuPosition = 1;
                    // Menu position 1 is set before DisplayPage, so the page shown is the games
                    // list.
                    myMainApp.DisplayPage();
                    // Hide the progress label
                    if (myMainApp.getMenuState() != null
                            && myMainApp.getMenuState().lblProgress != null) {
                        myMainApp.getMenuState().lblProgress.setIsVisible(false);
                    }
                    return null;
                });
            }

            else if (message instanceof ServerGamesListMessage2) {
                ServerGamesListMessage2 mServerGamesListMessage = (ServerGamesListMessage2) message;
                // Each list message adds one game's data. The list is shown only when the end
                // message arrives.
                myMainApp.updateGamesData(mServerGamesListMessage);
            }

        }
    }

    private class StateChangeHandler implements ClientStateListener {
        public void clientConnected(Client c) {
            System.out.println("CLIENT STATE CHANGE TO CONNECTED");
            myMainApp.sConnectionState="CONNECTED";
            myMainApp.setIsConnected(true);
            myMainApp.AddToControlMessageQueue("@@@Connected",3f);
        }
        public void clientDisconnected(Client c, DisconnectInfo info) {
            // Called for every connection, superseded ones included, before the superseded check.
            // Requests waiting on a closed connection are therefore handled whichever connection
            // it was.
            LLM_REQUESTS.disconnected(c);
            // Ignore disconnects from a superseded or already-closed client connection.
            if (c != client) {
                AUTH.info("Ignoring disconnect from superseded client connection");
                return;
            }
            System.out.println("CLIENT DISCONNECTED EVENT.......");
            AUTH.info("[disconnect] server reason="
                + (info == null ? "<none sent>" : String.valueOf(info.reason))
                + ", Firebase ID token " + describeFirebaseToken()
                + (info == null ? " -- no reason from the server, so this was a raw"
                    + " socket close, not a deliberate kick" : ""));
            // A reason from the server picks the reaction. A missing reason only shows a generic
            // disconnect message.
            if (info != null && info.reason != null) {
                System.out.println("CLIENT DISCONNECTED EVENT......." + info.reason);

                // Version mismatch: mark the app out of date and tell the player.
                if (info.reason.startsWith("Your App is Out of Date.  Please Update.")
                    || info.reason.startsWith("Server client mismatch")) {

                    // The flag and the app's out-of-date state are set at once on this thread. The
                    // alert with Update and Quit is raised on the application thread.
                    bAppIsOutOfDate = true;
                    myMainApp.setAppOutOfDate();
                    String sMess = "Your App Is out of date.  Please update.";
                    myMainApp.enqueue(new Callable<Void>() {
                        public Void call() throws Exception {
                            myMainApp.setIsConnected(false);
                            myMainApp.ShowAlert("Your App is Out Of Date", "Please update and login again", "Update", "Quit", "", 999f);
                            return null;
                        }});
                } else if (info.reason.startsWith("Another connection")) {
                    // No message when the connection was replaced by another one.
                } else {
                    String why = info.reason;
                    // Any other reason is shown trimmed in brackets after the message. A blank
                    // reason shows the message alone.
                    myMainApp.GUIMessage("Disconnected from the game server"
                        + (why == null || why.trim().isEmpty() ? "" : " (" + why.trim() + ")"));
                }
            } else {
                myMainApp.GUIMessage("Disconnected from the game server");
            }
        }
    }

    private class ErrorHandler implements ErrorListener<Client>
    {
        /**
         * Synchronized and run on the thread that reported the error. That thread is held for the
         * five-second wait and the whole reconnect loop, so a second error waits until this one is
         * done.
         */
        public synchronized void handleError(Client source, Throwable t)
        {
            System.out.println("ERROR MESSAGE EVENT.......");
            // Every error is logged in full before any reconnect decision.
            logNetworkFailure(source, t);

            // Any other failure is treated as a lost connection too.
            if (!(t instanceof ConnectorException)) {
                AUTH.warning("[network-error] message handler threw " + t
                    + " -- reader thread is gone, treating as a lost connection");
                // Any other failure is wrapped in a ConnectorException, so every error takes the
                // reconnect path below.
                t = new ConnectorException("Message handler failed: " + t.getMessage(), t);
            }

            if (t instanceof ConnectorException) {

                Boolean bIgnore=false;
                String reason="";
                // Ignore ICMP packets
                if(t.getCause()!=null && t.getCause().getMessage()!=null) {
                    // The cause's message is used as the reason when there is one, and the error's
                    // own message when not.
                    reason=t.getCause().getMessage();
                    System.out.println("Ignoring "+reason);
                    // An "ICMP Port Unreachable" cause is ignored and does not trigger a
                    // reconnect.
                    if(reason.equals("ICMP Port Unreachable")) {
                        System.out.println("Ignoring "+reason);
                        bIgnore=true;
                    }
                } else {
                    reason=t.getMessage();
                }

                // Reconnects only when the reporting connection still says it is connected.
                // Otherwise the decision is just logged.
                if (!bIgnore && source.isConnected()) {
                    AUTH.warning("[network-error] reconnect decision=accepted, source-is-active="
                        + (source == client) + ", source=" + describeConnection(source)
                        + ", target-to-close=" + describeConnection(client)
                        + ", reason=" + reason);
                    System.out.println(("Error " + reason));
                    System.out.println("Was connected to lets try to re-connect " + reason);

                    myMainApp.setIsConnected(false);
                    System.out.println("1");

                    // The app is marked as reconnecting before the wait, so the UI can show that
                    // state during the delay.
                    myMainApp.setReconnecting(true); // start reconnect loop
                    System.out.println("2");
                    myMainApp.AddToControlMessageQueue("Lost Connection - Attempt to reconnect in " + (RECONNECT_WAIT_MS /1000) + " seconds...",3f);
                    System.out.println("3");

                    try {
                        AUTH.warning("[network-error] closing active client before retry: "
                            + describeConnection(client));
                        // Closes the active client, which may not be the reporting connection. Any
                        // exception from close is swallowed so the retry still runs.
                        client.close();

                    } catch(Exception e) {}
                    System.out.println("4");

                    // Waits five seconds before the first attempt. An interrupt during the wait
                    // sets the flag that ends the loop below.
                    SleepInMiliseconds(RECONNECT_WAIT_MS);
                    System.out.println("5");

                    // Now attempt the reconnects
                    runReconnectAttempts();
                } else {
                    AUTH.warning("[network-error] reconnect decision=not-started, ignored="
                        + bIgnore + ", source-connected=" + source.isConnected()
                        + ", source-is-active=" + (source == client) + ", reason=" + reason);
                }
            }
        }
    }


    /**
     * Runs on the caller's thread. It makes up to RECONNECT_ATTEMPTS attempts with five seconds
     * between failures, and none after the last. Ten failures take about 45 seconds of waiting,
     * plus the connect time.
     */
    public void runReconnectAttempts() {
        String lastWhy = "";
        for (int iAttempts=1;iAttempts<=RECONNECT_ATTEMPTS;iAttempts++) {
            // Stop retrying when the client is being shut down or the thread is interrupted.
            if (myMainApp.bShuttingDown || Thread.currentThread().isInterrupted()) {
                // A shutdown or an interrupt, including one kept by SleepInMiliseconds, ends the
                // loop at once with no alert.
                return;
            }

            System.out.println("Connecting now.....  Attempt Number " + iAttempts);
            myMainApp.AddToControlMessageQueue("Connecting now.....  Attempt Number " + iAttempts + " of " + RECONNECT_ATTEMPTS,2f);

            int ires=-1;
            try {
                // Throws if the server can't be reached; returns 0 on success
                ires=ConnectToServer();
                AUTH.warning("[network-error] reconnect attempt=" + iAttempts
                    + ", result=" + ires + ", new active client=" + describeConnection(client));
            }
            catch (Exception ex) {
                AUTH.log(Level.WARNING, "[network-error] reconnect attempt "
                    + iAttempts + " failed with exception", ex);
                ires=-1; // server not reachable
                // The root cause is turned into a short text, which is shown for this failure and
                // kept for the final alert.
                lastWhy = describeConnectFailure(ex);
            }
            if (ires==0) {
                myMainApp.AddToControlMessageQueue("Re-connection Success.",3f);
                System.out.println("Re-Connection worked!!! (attempt " + iAttempts + ")");
                // Sign-in is sent right after the new client starts. The server's reply is handled
                // later on the network thread.
                AuthenticateUser();
                myMainApp.setIsConnected(true);
                myMainApp.setReconnecting(false);
                // isAuthenticated still holds its value from before the reply to the new sign-in,
                // so this test checks the earlier state.
                if (myMainApp.isAuthenticated()) {
                    myMainApp.bWelcomed = true;    // don't send the welcome message again
                }
                // With a game open, a continue message is sent to reload it. Otherwise the main
                // menu is shown.
                if (!myMainApp.sMyGameID.equals("")) {
                    // I was in the middle of playing so get the game again
                    myMainApp.SendContinueMessage(myMainApp.sMyGameID, myMainApp.sMyName, myMainApp.sMyQBID, myMainApp.sMyToken, myMainApp.sMyGameType, true);
                } else {
                    myMainApp.DisplayCorrectNextStep("MainMenu");
                }
                return;
            } else {
                // Wait before the next attempt
                myMainApp.AddToControlMessageQueue("Connection failed" + (lastWhy.isEmpty() ? "" : " - " + lastWhy), 2f);
                // No wait and no retry notice follow the last failed attempt.
                if (iAttempts < RECONNECT_ATTEMPTS) {
                    myMainApp.AddToControlMessageQueue("Lost Connection - Attempt to reconnect in " + (RECONNECT_WAIT_MS /1000) + " seconds...", 3f);
                    SleepInMiliseconds(RECONNECT_WAIT_MS);
                }
            }
        }
        // Every automatic attempt failed: offer a Reconnect option instead of closing the app.
        AUTH.warning("[network-error] gave up after " + RECONNECT_ATTEMPTS
            + " reconnect attempts" + (lastWhy.isEmpty() ? "" : " (" + lastWhy + ")")
            + "; waiting for the player to press Reconnect");
        // When every attempt fails, the app stays open with an alert offering Reconnect or Quit,
        // not the close that ShowPopupAlert would do.
        myMainApp.QueueAlert("Not connected",
            RECONNECT_ATTEMPTS + " reconnect attempts failed"
                + (lastWhy.isEmpty() ? "." : ": " + lastWhy + "."),
            "Reconnect", "Quit", "", 999f);
    }

    /** Translate a connect failure into a short, human reason for the status line.
     *  Walks the cause chain to the root exception, then maps the common network
     *  faults to "no network" / "server not answering" and similar. */
    private static String describeConnectFailure(Throwable t) {
        // Follows the cause chain to its end. The loop also stops on an exception that is its own
        // cause.
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String msg = root.getMessage() == null ? "" : root.getMessage();
        String lower = msg.toLowerCase();
        // Checks run in order and the first match wins. For example, an UnknownHostException gives
        // "no network (DNS)", a refused connection gives "server not answering", and anything else
        // gives the root's message or class name.
        if (root instanceof java.net.UnknownHostException
                || lower.contains("no such host") || lower.contains("unknown host")) return "no network (DNS)";
        if (lower.contains("network is unreachable") || lower.contains("no route to host")
                || lower.contains("aborted by the software in your host machine")
                || lower.contains("network dropped")) return "no network";
        if (root instanceof java.net.ConnectException || lower.contains("connection refused")) return "server not answering";
        if (root instanceof java.net.SocketTimeoutException || lower.contains("timed out")) return "server timed out";
        return msg.isEmpty() ? root.getClass().getSimpleName() : msg;
    }


    /**
     * Takes an Integer, so callers pass RECONNECT_WAIT_MS, which is autoboxed.
     */
    private void SleepInMiliseconds(Integer howmany) {
        System.out.println("Waiting for " + howmany + " milliseconds." );
        try {
            Thread.sleep(howmany);
        } catch(InterruptedException ex) {
            // The interrupt flag is set again so the reconnect loop's interrupt check can see it.
            Thread.currentThread().interrupt();    // keep it, so that the reconnect loop stops
        }
        System.out.println("Off we go again.");
    }


    /**
     * Plays a sound and sends the result to the server. The AI-win and player-win sounds are
     * queued for the application thread.
     */
    public void SendEndGameMessage(String GameID, String WhoLost, String WhoWon, String EndGameType, String sMessage) {
        if (WhoWon.equals("Derek The AI")) {
            myMainApp.enqueue(new Callable<Void>() {
                public Void call() throws Exception {
                    myMainApp.PlaySound("GAMEOVER", "AI_WIN");
                    return null;
                }});
        } else if (WhoLost.equals("Derek The AI")) {
            myMainApp.enqueue(new Callable<Void>() {
                public Void call() throws Exception {
                    myMainApp.PlaySound("YOU_WIN", "WE_WIN");
                    return null;
                }});
        } else {
            // A game without the built-in AI plays its sound on the calling thread, not through
            // enqueue.
            myMainApp.PlaySound("GAMEOVER");
        }

        // Only the game on screen has its board array reset.
        if (GameID.equals(myMainApp.sMyGameID)) { // another game's end leaves the board on screen
            myMainApp.resetBoardArray();
        }

        EndGameMessage mEndGameMessage = new EndGameMessage();
        mEndGameMessage.GameID = GameID;
        mEndGameMessage.WhoWon = WhoWon;
        mEndGameMessage.WhoLost = WhoLost;
        mEndGameMessage.EndGameType = EndGameType;
        mEndGameMessage.GameOverMessage = sMessage;
        mEndGameMessage.setReliable(true);
        // A reliable message with all result fields, sent on the current client.
        client.send(mEndGameMessage);
    }

    public static boolean isNumeric(String str) {
        try {
            // Accepts anything Double.parseDouble accepts. For example, " 12 " is true (whitespace
            // is trimmed), as are "1e3" and "NaN", while "12a" is false. A null argument throws
            // instead of returning false.
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void closeClient() {
        // Closes only a connected client. A client that was never connected or has already closed
        // is left alone.
        if(client!=null && client.isConnected()) {
            client.close();

        }
    }

    public void SendBlockedMessage(String myID,String myName,String chatOpponentID,String chatOpponentName, String BlockedOrUnblocked) {

        BlockedInChatMessage mBlockedMessage=new BlockedInChatMessage();
        mBlockedMessage.BlockedOrUnblocked=BlockedOrUnblocked;
        mBlockedMessage.BlockerID=myID;
        mBlockedMessage.BlockerName=myName;
        mBlockedMessage.BlockeeID=chatOpponentID;
        mBlockedMessage.BlockeeName=chatOpponentName;
        // Both flags are "NO" for a single change, so the receiving handler neither clears nor
        // rebuilds the list.
        mBlockedMessage.bFirstMessage="NO";
        mBlockedMessage.bLastMessage="NO";
        mBlockedMessage.setReliable(true);
        client.send(mBlockedMessage);
    }

    public void sendStartMessage(String sGameType, String Player1Name, String Player2Name, String sPlayer1QBID, String sPlayer2QBID, String sOpponentType, String sGamePosition, String GameClockDuration) {

        String sPlatform="";

        // The start time is formatted in local time as day:month:year hour:minute:second, and the
        // same text is passed twice.
        DateFormat df = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
        Date today = Calendar.getInstance().getTime();

        String reportDate = df.format(today);

        // The constructor's arguments are positional. GameClockDuration fills three places, "W"
        // moves first, and the control is "START".
        StartNewGameMessage startMessage = new StartNewGameMessage("",sGameType, Player1Name, Player2Name, sPlayer1QBID, sPlayer2QBID, "Started","STARTED",GameClockDuration, GameClockDuration, GameClockDuration, reportDate, reportDate, "","","","W","","",sOpponentType,"START",sGamePosition,"","","");
        startMessage.setReliable(true);
        client.send(startMessage);

    }

    public void SendTimerUpdate(TimerUpdateMessage msg) {
        // Marked reliable, so timer changes are not lost, and sent on the current client.
        msg.setReliable(true);
        client.send(msg);

    }

    public void switchPlayer(final String sMyGameID, final String sMyGameType, final String sMyName, final String sOpponentName, final String switchMove) {

        // A reliable message naming the game, both players and the side to move next.
        SwitchPlayerMessage switchMessage = new SwitchPlayerMessage(sMyGameID,sMyGameType,sMyName,sOpponentName,switchMove);
        switchMessage.setReliable(true);
        client.send(switchMessage);
    }

}
