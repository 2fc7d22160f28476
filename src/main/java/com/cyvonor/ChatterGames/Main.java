/*
 * Runs the game client on the jME3 render loop: a background thread connects to the game server,
 * and server events come back as text commands on a queue that simpleUpdate drains. createState
 * builds the board and attaches the game's LogicInterface app state. ApplyMoveMessage applies
 * queued server moves, advances the side to move, drives the clocks and schedules the local AI,
 * which UpdateAITurn starts once animations, dialogs and a delay have cleared. Most UI methods
 * re-post themselves with enqueue when called off the render thread. Companion chat and speech run
 * on their own threads and report back the same way.
 */
package com.cyvonor.ChatterGames;

import clocks.ClockController;
import com.cyvonor.AnimationStates.BounceState;
import com.cyvonor.AnimationStates.BounceStateC4;
import com.cyvonor.AnimationStates.CheckersCaptureVisual;
import com.cyvonor.AnimationStates.CheckersPieceMotion;
import com.cyvonor.AnimationStates.FlipState;
import com.cyvonor.AnimationStates.FlipState2;
import com.cyvonor.Auth.FirebaseAuthClient;
import com.cyvonor.Auth.FirebaseSession;
import com.cyvonor.ClientStates.CheckersState;
import com.cyvonor.ClientStates.ChessGame;
import com.cyvonor.ClientStates.ChessState;
import com.cyvonor.ClientStates.Connect4State;
import com.cyvonor.ClientStates.LogicInterface;
import com.cyvonor.ClientStates.MenuState;
import com.cyvonor.ClientStates.OthelloState;
import com.cyvonor.Diagnostics.CrashReporting;
import com.cyvonor.Messages.ClientGamesListRequest;
import com.cyvonor.Messages.ClientNotificationMessage;
import com.cyvonor.Messages.ClientPresenceMessage;
import com.cyvonor.Messages.EnterExistingGameMessage;
import com.cyvonor.Messages.MoveMessage;
import com.cyvonor.Messages.ServerAIMoveMessage;
import com.cyvonor.Messages.ServerGamesListMessage2;
import com.cyvonor.Messages.StartExistingGameMessage;
import com.cyvonor.Messages.StartNewGameMessage;
import com.cyvonor.Messages.TimerUpdateMessage;
import com.jme3.app.SimpleApplication;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import com.jme3.system.AppSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import tonegod.gui.controls.windows.AlertBox;
import tonegod.gui.controls.windows.DialogBox;
import tonegod.gui.core.Screen;

/**
 * ChatterGames: chess, checkers, Connect 4 and Othello against people online, the local AI,
 * pass and play or Kindroid companions.
 */
public class Main extends SimpleApplication {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());
    /**
     * The thread that ran simpleInitApp. isRenderThread compares against it, so before
     * initialisation it is null and every caller counts as off the render thread.
     */
    private static Thread renderThread;
    /**
     * Set in simpleInitApp. The static getCurrentMaterial reaches the asset manager through it, so
     * materials can only be made after initialisation.
     */
    private static Main instance;

    /**
     * The GUI screen that every dialog, alert and MenuState page is added to. It is created in
     * simpleInitApp before MenuState, which takes it.
     */
    public Screen screen;
    private MenuState menuState;
    private CommsClient comms;
    public Object harness = null;

    //----------------------------------------------------------------------
    // Scene nodes
    //----------------------------------------------------------------------
    public static Node pieceNode;
    /**
     * Click targets, one per square or Connect 4 column, named by their board coordinates joined
     * as text (bX 3, bY 5 gives "35"). InitHalo finds them by that name and onSelect ray-tests
     * them.
     */
    public static Node destTilesNode;
    /**
     * Never attached to the scene. ClearGame replaces it with a fresh node, so a reference taken
     * before a game is cleared keeps the old contents.
     */
    public static Node StaticDataNode;
    public Node suspendNode;
    public Node showMoveNode;
    /**
     * Holds no geometry to draw. Each child carries BlockerID and BlockeeID user data, which
     * isOpponentBlocked searches.
     */
    public Node BlockedPlayers;
    /**
     * Holds the squares or the Connect 4 frame that BuildBoard makes; it is emptied before each
     * rebuild.
     */
    private Node boardNode;

    //----------------------------------------------------------------------
    // Board / move bookkeeping
    //----------------------------------------------------------------------
    public String[] boardArray = new String[140];
    /**
     * 999 slots, each set to the empty string by resetAIMoveArray at start-up.
     */
    public String[] AIMoveArray = new String[999];
    public String tmpSourceName = "";
    public String tmpColour = "";
    public String sName = "";
    public String sCapturePiece = "";
    public String CommandType = "";
    public String CastlingPiece = "";
    /**
     * Source of the move awaiting confirmation. UserConfirmedResults reads tmpSourceName, the
     * tmpsource coordinates and sCapturePiece to put the piece back when the player cancels.
     */
    public int tmpsourcebX, tmpsourcebY, tmpdestbX, tmpdestbY;
    public float tmpsourceX, tmpsourceY, tmpsourceZ, tmpdestX, tmpdestY, tmpdestZ;
    public String sLastSelectedName = "";
    public String sLastCapturePiece = "";
    public int selectedbX, selectedbY;
    /**
     * While true, InitHalo only marks tiles UnderAttack, leaving them hidden and their ID
     * unchanged.
     */
    public boolean bAttackOnly = false;
    public LogicInterface logic;
    /**
     * Set only for chess; sideToMove and UpdateHUD read the side to play from its position.
     */
    public ChessGame game;

    //----------------------------------------------------------------------
    // Game / session state
    //----------------------------------------------------------------------
    public volatile String sMyGameID = "";
    /**
     * Game types compared across this class are "Chess", "Checkers", "Othello" and "4InARow".
     * createState gives any type other than the first three a Connect4State.
     */
    public String sMyGameType = "";
    public String sGameTypeSelected = "";
    public String sMyName = "";
    public String sMyQBID = "";
    public String sMyToken = "";
    /**
     * Colour letter "W" or "B". cMyColour mirrors its first character and is reset with it in
     * createState and ApplyMoveMessage; in pass and play both follow the side to move.
     */
    public String sMyColour = "W";
    public char cMyColour = 'W';
    /**
     * In an online game, player 1 is the one who sends the clock START (see simpleUpdate).
     */
    public int sMyPlayerNumber = 1;
    public String sOpponentName = "";
    public String sOpponentQBID = "";
    public String Player1 = "";
    public String Player2 = "";
    public String Player1QBID = "";
    public String Player2QBID = "";
    public String sMyOpponentType = "";
    /**
     * bAIOn makes Black the AI's side, or both sides when bKindroidExhibition is set. bPassAndPlay
     * lets either side click on one device. bKindroidOn enables companion chat and speech.
     */
    public boolean bPassAndPlay, bAIOn, bKindroidOn, bKindroidExhibition;
    /**
     * Seconds UpdateAITurn waits before starting the AI's turn; copied into fAITurnDelay after
     * each full move.
     */
    public int iAIAutoPlay = 0;
    public boolean GameOver = false;
    public String GameOverMessage = "";
    public volatile boolean bOpponentConnected = true;
    public String sPlayer1ConnectionStatus = "";
    public String sPlayer2ConnectionStatus = "";
    /**
     * The clock texts are sent with every notification in SendNotificationToID.
     */
    public String sPlayer1Timer = "";
    public String sPlayer2Timer = "";
    /**
     * Set by createState when the game is timed and both players are in it, or in pass and play.
     * simpleUpdate then sends START once.
     */
    public boolean bClocksReady = false;
    /**
     * When "BLACK", BuildBoard puts the camera on the negative x side of the board instead of the
     * positive side.
     */
    public String sSpinningStop = "WHITE";
    public boolean bChatActive = false;
    public String sLabelNextMove = "";
    public int iMenuPosition = 0;
    /**
     * Set by offerClientUpdate. The Update alert button reads its version and download address.
     */
    public volatile AppUpdater.UpdateInfo pendingClientUpdate;
    public volatile String sAuthenticationState = "";
    public volatile String sConnectionState = "";
    public volatile boolean bWelcomed = false;
    /**
     * Set first on shutdown, so isGameSessionActive turns false while the connection closes.
     */
    public volatile boolean bShuttingDown = false;
    /**
     * createState sets it four seconds after the moment the game state is created.
     */
    public long kindroidReadyMs = 0;

    //----------------------------------------------------------------------
    // Input / animation / modality flags
    //----------------------------------------------------------------------
    public boolean bIsAnimationsOn = true;
    /**
     * Read from preferences in LoadGame. When false, showPopupConfirm accepts a move without a
     * dialog.
     */
    public boolean bConfirmMove = false;
    /**
     * True while a drop animation runs. onSelect ignores clicks and UpdateAITurn waits until it is
     * false.
     */
    public volatile boolean bIsBouncing = false;
    /**
     * UpdateAITurn clears it as soon as bIsBouncing is false, and holds the AI back until then.
     */
    public boolean bAnimationsPending = false;
    public boolean bAnimationsPendingFlips = false;
    /**
     * True from startPieceMove until the piece lands; it blocks clicks and the AI turn.
     */
    public boolean bMoveInProgress = false;
    public boolean bPieceTravelling = false;
    /**
     * Blocks board clicks while a dialog or a move is pending. UpdateAITurn waits on it unless the
     * AI's own move set it.
     */
    public volatile boolean bGlobalModal = false;
    /**
     * True from the moment UpdateAITurn starts the AI until ApplyMoveMessage or aiPassTurn ends
     * that move.
     */
    public volatile boolean bAIMoveInProgress = false;
    public boolean bAIThinking = false;
    public boolean bMouseDown = false;
    public boolean bMouseReleased = false;
    /**
     * Set by onSelect when a Connect 4 column is chosen and cleared when the disc is placed, so
     * one click drops one disc.
     */
    public boolean bPieceDropping = false;
    /**
     * -1 when nothing is waiting. A value of 1 or 0 is a confirm or a cancel held back while a
     * bounce runs.
     */
    public int iUserResponse = -1;

    //----------------------------------------------------------------------
    // Player, sign in
    //----------------------------------------------------------------------
    private volatile boolean bAuthenticated = false;
    /**
     * Set by the connection code. DisplayCorrectNextStep uses it, together with bAuthenticated, to
     * choose the page.
     */
    private volatile boolean bConnected = false;
    private volatile boolean bReconnecting = false;
    private volatile boolean bAppOutOfDate = false;
    private String sAuthType = "";
    private String sMyEmail = "";
    private String sMyPassword = "";
    private String sMyResultCode = "";
    private String sMyResultMessage = "";
    private FirebaseAuthClient firebaseAuthClient;
    /**
     * Volatile because it is written on the sign-in thread and read on the render thread. It is
     * null without Firebase or before sign in.
     */
    private volatile FirebaseSession firebaseSession;

    //----------------------------------------------------------------------
    // Queues, animation states, clocks, sounds
    //----------------------------------------------------------------------
    private final ConcurrentLinkedQueue<String[]> controlMessageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Both string queues hold {text, seconds as text}. The control queue is drained completely
     * each frame; this one gives at most one entry a frame, and none while a choice dialog is
     * open.
     */
    private final ConcurrentLinkedQueue<String[]> userMessageQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<MoveMessage> moveMessages = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ServerAIMoveMessage> aiMoveMessages = new ConcurrentLinkedQueue<>();
    private volatile StartNewGameMessage storedStartMessage;
    /**
     * Read by startAITurnAfterIntroIfTheirs to restore the last move of the game being reopened.
     */
    private volatile StartExistingGameMessage storedStartExistingMessage;
    private BounceState bounceState;
    private BounceStateC4 bounceStateC4;
    private FlipState2 flipState2;
    /**
     * Null when the open game is untimed or its clocks were stopped; StopTimers drops it.
     */
    private ClockController clock;
    /**
     * Clock length as text; "0" or an empty string means untimed.
     */
    private String sClockDuration = "0";
    private boolean bClocksRunning = false;
    /**
     * Keeps simpleUpdate from sending START more than once per game; createState resets it.
     */
    private boolean bClockStartSent = false;
    /**
     * Whose turn it is outside chess, "W" or "B". It is set through setPlayerToGoNext so the HUD
     * label follows.
     */
    private String sPlayerToGoNext = "W";
    /**
     * Sound cache. A key whose file failed to load maps to null, so it is not tried again.
     */
    private final Map<String, AudioNode> sounds = new HashMap<>();
    /**
     * Seconds the current message stays on screen; simpleUpdate counts it down.
     */
    private float fMessageTime = 0;
    private float fHudTime = 0;
    /**
     * The alert on screen, hidden when another alert replaces it.
     */
    AlertBox currentAlert;

    //----------------------------------------------------------------------
    // Start
    //----------------------------------------------------------------------
    public static void main(String[] args) {
        // Fixed 1280x720 window at 60 frames a second. The settings dialog is skipped, and the
        // loop keeps running without focus, so queued server messages and clocks are processed
        // while the window is in the background.
        Main app = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setTitle("ChatterGames");
        settings.setResolution(1280, 720);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.setPauseOnLostFocus(false);
        app.start();
    }

    /**
     * Runs once on the render thread, and the order matters. The render thread is recorded first
     * so every later isRenderThread check works. Nodes and states exist before preferences are
     * read. The connection starts last, once the menu can show its result.
     */
    @Override
    public void simpleInitApp() {
        renderThread = Thread.currentThread();
        instance = this;
        CrashReporting.install((operation, error) -> LOG.log(java.util.logging.Level.SEVERE, "[crash report] " + operation, error));
        // Uncaught errors on any thread, including the connection, sign-in and companion threads,
        // are recorded as fatal reports.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> CrashReporting.record(CrashReporting.Operation.APP_FATAL, e));
        Util.setLogLevels(false);
        setDisplayStatView(false);
        setDisplayFps(false);
        // The fly camera is turned off so mouse clicks pick pieces instead of turning the view;
        // BuildBoard places the camera for each game.
        if (flyCam != null) {
            flyCam.setEnabled(false);
        }
        inputManager.setCursorVisible(true);
        viewPort.setBackgroundColor(new ColorRGBA(0.05f, 0.07f, 0.12f, 1f));

        // Only the first four nodes are attached to the scene and drawn. suspendNode,
        // StaticDataNode and BlockedPlayers only hold spatials and their user data.
        pieceNode = new Node("pieceNode");
        destTilesNode = new Node("destTilesNode");
        showMoveNode = new Node("showMoveNode");
        boardNode = new Node("boardNode");
        rootNode.attachChild(boardNode);
        rootNode.attachChild(pieceNode);
        rootNode.attachChild(destTilesNode);
        rootNode.attachChild(showMoveNode);
        suspendNode = new Node("suspendNode");
        StaticDataNode = new Node("StaticDataNode");
        BlockedPlayers = new Node("BlockedPlayers");
        // Every board cell starts as " " and every AI slot as "".
        resetBoardArray();
        resetAIMoveArray();

        DirectionalLight sun = new DirectionalLight(new Vector3f(-0.4f, -1f, -0.3f).normalizeLocal(), ColorRGBA.White.mult(0.8f));
        rootNode.addLight(sun);
        rootNode.addLight(new AmbientLight(ColorRGBA.White.mult(0.5f)));

        screen = new Screen(this);
        menuState = new MenuState(this, screen);
        stateManager.attach(menuState);
        // The animation states are made once and reused; ClearGame empties their lists between
        // games.
        bounceState = new BounceState(this);
        bounceStateC4 = new BounceStateC4(this);
        stateManager.attach(bounceState);
        stateManager.attach(bounceStateC4);
        flipState2 = new FlipState2(this);
        stateManager.attach(flipState2);
        stateManager.attach(new FlipState(this));

        // The listener gets both the press and the release of the left button, and onSelect
        // decides which one acts.
        inputManager.addMapping("Select", new MouseButtonTrigger(MouseInput.BUTTON_LEFT));
        inputManager.addListener((ActionListener) this::onSelect, "Select");

        // Saved credentials are loaded before the connection starts, because "@@@Connected" uses
        // them to decide between authenticating and showing the sign-in page.
        LoadGame();
        KindroidVoicePrefs.fillDefaultsIfEmpty();
        KindroidTts.setVoiceCatalogSupplier(KindroidTts::fetchVoiceCatalog);
        // Firebase is used only when firebase.auth.url is set. A failed restore is recorded and
        // leaves the session null, so the player signs in by hand.
        String firebaseUrl = Globals.loadLocalPropertyPublic("firebase.auth.url");
        if (!firebaseUrl.isEmpty()) {
            firebaseAuthClient = new FirebaseAuthClient(firebaseUrl, Globals.loadLocalPropertyPublic("firebase.api.key"));
            try {
                firebaseSession = FirebaseAuthClient.restore();
            } catch (RuntimeException e) {
                CrashReporting.record(CrashReporting.Operation.AUTH_RESTORE, e);
            }
        }
        // The connection runs on its own thread so the render loop never waits on the network.
        comms = new CommsClient(this);
        new Thread(this::connect, "game-server-connect").start();
    }

    private void connect() {
        // Posts its status first, then connects. On failure, the reconnect attempts run on this
        // same background thread.
        AddToControlMessageQueue("Connecting to " + Globals.gameServerHost() + "...", 3f);
        try {
            comms.ConnectToServer();
        } catch (Exception e) {
            LOG.warning("Connect failed: " + e);
            CrashReporting.record(CrashReporting.Operation.GAME_CONNECT, e);
            comms.runReconnectAttempts();
        }
    }

    /**
     * Each frame, all control commands are drained first, so the state they change is seen by the
     * steps after. The frame then times out the message line, shows one user notification,
     * advances the AI turn, starts the clocks if due, and refreshes the HUD and clock texts.
     */
    @Override
    public void simpleUpdate(float tpf) {
        String[] item;
        while ((item = controlMessageQueue.poll()) != null) {
            // The seconds field was written with String.valueOf(float), so parsing it back gives
            // the same value.
            ProcessControlMessage(item[0], Float.parseFloat(item[1]));
        }
        // The message is cleared on the frame the countdown crosses zero; GUIMessage always sets
        // at least two seconds.
        if (fMessageTime > 0) {
            fMessageTime -= tpf;
            if (fMessageTime <= 0) {
                menuState.setMessage("");
            }
        }
        // One notification per frame, and none while a choice awaits an answer, so modal questions
        // appear one after another.
        if (openChoice == null && (item = userMessageQueue.poll()) != null) {
            ShowUserMessage(item[0], Float.parseFloat(item[1]));
        }
        UpdateAITurn(tpf);
        // Sends START once per game, and only from player 1 or a pass and play device, so the two
        // clients do not both send it.
        if (bClocksReady && !bClockStartSent && !bClocksRunning && clock != null && !GameOver && (bPassAndPlay || sMyPlayerNumber == 1)) {
            // Both players are here: the first player starts the clocks for both.
            bClockStartSent = true;
            SendClockControl("START");
        }
        // The HUD is refreshed about twice a second: at 60 frames a second the sum passes 0.5
        // after about 30 frames.
        fHudTime += tpf;
        if (fHudTime > 0.5f && logic != null) {
            fHudTime = 0;
            UpdateHUD();
        }
        // While the clocks run, their texts are pushed to the menu every frame.
        if (bClocksRunning && clock != null) {
            menuState.setClocks(clock.getTime1(), clock.getTime2());
        }
    }

    @Override
    public void handleError(String errMsg, Throwable t) {
        // Records the error before the default handler reports it.
        CrashReporting.record(CrashReporting.Operation.APP_FATAL, t);
        super.handleError(errMsg, t);
    }

    @Override
    public void destroy() {
        // The shutdown flag is set first, so anything checking isGameSessionActive stops while the
        // connection closes.
        bShuttingDown = true;
        if (comms != null) {
            comms.closeClient();
        }
        super.destroy();
    }

    private void ProcessControlMessage(String msg, float seconds) {
        // Runs on the render thread. Text starting "@@@" is a command, and "@@@MESSAGE" followed
        // by text shows that text. Other "@@@" text not listed is ignored, and plain text becomes
        // the status line.
        switch (msg) {
            case "@@@Connected":
                menuState.setStatus("Connected to " + Globals.gameServerHost());
                // Authenticates at once when a saved ID, a saved email or a restored session
                // exists; otherwise the player must sign in.
                if (!getMyQBID().isEmpty() || !getMyUserEmail().isEmpty() || firebaseSession != null) {
                    comms.AuthenticateUser();
                } else {
                    menuState.showSignIn("");
                }
                break;
            case "@@@NOUSERINFO":
                menuState.showSignIn("");
                break;
            case "@@@FAILED":
                // A failed sign in clears the pending CREATE or AUTHENTICATE and shows the reason
                // on the sign-in page.
                setAuthType("");
                menuState.showSignIn(sMyResultMessage);
                break;
            case "@@@Welcome":
                // Marks the session as welcomed and loads the games list.
                bWelcomed = true;
                setAuthType("");
                GUIMessage("Welcome " + sMyName, 3f, false);
                RequestGamesList();
                break;
            case "@@@DUPLICATE-LOGIN":
                // Another device took the account, so this one counts as signed out and its only
                // button quits.
                setIsAuthenticated(false);
                ShowAlert("Signed in elsewhere", "This account has signed in on another device, so this one was disconnected.", "", "Quit", "", 99f);
                break;
            case "@@@StartNewGameMessage":
                // Reads the start message pushed earlier. An invitation to a known player sends
                // the invite first; then the starter opens the new game like any existing one.
                StartNewGameMessage start = storedStartMessage;
                if (start != null) {
                    if ("Invited".equals(start.OpponentType) && !start.Player2QBID.isEmpty()) {
                        SendNotificationToID("InviteMessage", "", start.Player2QBID, start.GameID, start.GameType);
                    }
                    SendContinueMessage(start.GameID, sMyName, sMyQBID, sMyToken, start.GameType, false);
                }
                break;
            case "@@@MoveMessage":
                ApplyMoveMessage();
                break;
            case "@@@AIMoveMessage":
                // Each command consumes one queued AI move; with no game open, the move is
                // dropped.
                ServerAIMoveMessage ai = aiMoveMessages.poll();
                if (ai != null && logic != null) {
                    logic.ProcessAIMoveFromServer(ai.Move);
                }
                break;
            default:
                // A "@@@MESSAGE" command shows the rest of the text. Other unknown "@@@" commands
                // are ignored, and plain text goes to the status line.
                if (msg.startsWith("@@@MESSAGE")) {
                    GUIMessage(msg.substring("@@@MESSAGE".length()), seconds, false);
                } else if (!msg.startsWith("@@@")) {
                    menuState.setStatus(msg);
                }
                break;
        }
    }

    //----------------------------------------------------------------------
    // Accessors
    //----------------------------------------------------------------------
    public CommsClient getComms() {
        return comms;
    }

    public MenuState getMenuState() {
        return menuState;
    }

    public Node getPieceNode() {
        return pieceNode;
    }

    public Object getHarness() {
        return harness;
    }

    public static boolean isRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static Object getPlatformAuthBridge() {
        // Always null in this class.
        return null;
    }

    public String getDeviceOSType() {
        return System.getProperty("os.name", "");
    }

    public String getPlayerToGoNext() {
        return sPlayerToGoNext;
    }

    public void setPlayerToGoNext(String colour) {
        // Any colour other than "W" is labelled Black.
        sPlayerToGoNext = colour;
        sLabelNextMove = "W".equals(colour) ? "White to move" : "Black to move";
    }

    public boolean bIsThisGameTimed() {
        // Both "0" and an empty duration mean an untimed game; createState turns a null duration
        // into "0".
        return !sClockDuration.isEmpty() && !sClockDuration.equals("0");
    }

    //----------------------------------------------------------------------
    // Player and sign in
    //----------------------------------------------------------------------
    public boolean isAuthenticated() { return bAuthenticated; }
    public void setIsAuthenticated(boolean b) { bAuthenticated = b; }
    public void setIsConnected(boolean b) { bConnected = b; }
    public boolean isConnected() { return bConnected; }
    public void setReconnecting(boolean b) { bReconnecting = b; }
    public String getAuthType() { return sAuthType; }
    /**
     * These setters turn null into "", so the string fields are never null after a set.
     */
    public void setAuthType(String s) { sAuthType = s == null ? "" : s; }
    public String getMyQBID() { return sMyQBID; }
    public void SetMyQBID(String s) { sMyQBID = s == null ? "" : s; }
    public String getMyUserEmail() { return sMyEmail; }
    public void SetMyEmail(String s) { sMyEmail = s == null ? "" : s; }
    public String getMyUsername() { return sMyName; }
    public void SetMyUsername(String s) { sMyName = s == null ? "" : s; }
    public String getMyToken() { return sMyToken; }
    public void SetMyToken(String s) { sMyToken = s == null ? "" : s; }
    public String getMyPassword() { return sMyPassword; }
    public void setMyResultCode(String s) { sMyResultCode = s == null ? "" : s; }
    public void setMyResultMessage(String s) { sMyResultMessage = s == null ? "" : s; }
    public FirebaseSession getFirebaseSession() { return firebaseSession; }
    public FirebaseAuthClient getFirebaseAuthClient() { return firebaseAuthClient; }

    /** The sign-in page: Sign in (AUTHENTICATE, or Firebase when it is set up) or Create account (CREATE). */
    public void SignIn(String email, String password, String name, boolean create) {
        // Credentials are kept for SaveGame and for the server's AUTHENTICATE or CREATE. With
        // Firebase set up, the account call runs on its own thread, hands the ID token to the
        // speech services, and only then authenticates with the game server; a failure goes back
        // through "@@@FAILED". Without Firebase, the game server is asked directly on the calling
        // thread.
        SetMyEmail(email.trim());
        sMyPassword = password;
        SetMyUsername(name.trim());
        setAuthType(create ? "CREATE" : "AUTHENTICATE");
        if (firebaseAuthClient != null) {
            new Thread(() -> {
                try {
                    firebaseSession = create ? firebaseAuthClient.signUp(email.trim(), password, name.trim())
                        : firebaseAuthClient.signIn(email.trim(), password);
                    Globals.setTtsSessionToken(firebaseSession.getIdToken());
                } catch (Exception e) {
                    LOG.warning("Firebase sign in failed: " + e.getMessage());
                    CrashReporting.record(create ? CrashReporting.Operation.AUTH_REGISTER : CrashReporting.Operation.AUTH_SIGN_IN, e);
                    setMyResultMessage(e.getMessage());
                    AddToControlMessageQueue("@@@FAILED", 3f);
                    return;
                }
                comms.AuthenticateUser();
            }, "firebase-sign-in").start();
            return;
        }
        comms.AuthenticateUser();
    }

    public void ensureFreshFirebaseIdTokenForTts() {
        // Refreshes only when the token is invalid or expires within five minutes. A failed
        // refresh is recorded and the old token is kept. Without a session or a client it does
        // nothing.
        FirebaseSession session = firebaseSession;
        if (session == null || firebaseAuthClient == null) {
            return;
        }
        if (!session.isValid() || session.isExpiringSoon(java.time.Duration.ofMinutes(5))) {
            try {
                firebaseAuthClient.refreshToken(session);
            } catch (Exception e) {
                LOG.warning("Firebase token refresh failed: " + e.getMessage());
                CrashReporting.record(CrashReporting.Operation.AUTH_REFRESH, e);
                return;
            }
        }
        Globals.setTtsSessionToken(session.getIdToken());
    }

    /** Keeps the signed-in player so that the next start signs in by itself. */
    public void SaveGame() {
        // Each savePrefString call rereads and rewrites the whole file, so this writes it five
        // times.
        Globals.savePrefString("playerName", sMyName);
        Globals.savePrefString("playerEmail", sMyEmail);
        Globals.savePrefString("playerID", sMyQBID);
        Globals.savePrefString("playerToken", sMyToken);
        Globals.savePrefString("playerPassword", firebaseSession == null ? sMyPassword : "");    // a Firebase session signs in again without it
    }

    private void LoadGame() {
        // Animations default to on and move confirmation to off. Boolean.parseBoolean reads any
        // text other than "true", in any case, as false.
        SetMyUsername(Globals.loadPrefString("playerName", ""));
        SetMyEmail(Globals.loadPrefString("playerEmail", ""));
        SetMyQBID(Globals.loadPrefString("playerID", ""));
        SetMyToken(Globals.loadPrefString("playerToken", ""));
        sMyPassword = Globals.loadPrefString("playerPassword", "");
        bIsAnimationsOn = Boolean.parseBoolean(Globals.loadPrefString("animationsOn", "true"));
        bConfirmMove = Boolean.parseBoolean(Globals.loadPrefString("confirmMove", "false"));
    }

    public void SignOut() {
        // Clears the ID, token, password and session, then SaveGame writes those empty values so
        // the next start shows the sign-in page. The name and email are kept for the form.
        SetMyQBID("");
        SetMyToken("");
        sMyPassword = "";
        firebaseSession = null;
        Globals.savePrefString("firebaseSession", "");
        SaveGame();
        setIsAuthenticated(false);
        bWelcomed = false;
        menuState.showSignIn("");
    }

    //----------------------------------------------------------------------
    // Message queues, GUI text, alerts, sound (callable from any thread)
    //----------------------------------------------------------------------
    public void AddToControlMessageQueue(String msg, float seconds) {
        // The queue accepts adds from any thread; the seconds travel as text and are parsed back
        // in simpleUpdate.
        controlMessageQueue.add(new String[] {msg, String.valueOf(seconds)});
    }

    public void AddToMessageQueue(String msg, float seconds) {
        // Notifications from the server; ShowUserMessage shows them one per frame.
        userMessageQueue.add(new String[] {msg, String.valueOf(seconds)});
    }

    /** A plain notification is shown as a message (and kept in the game's chat area); a modal one is
     *  "type~message~subtitle~fromID~fromName~toID~toName~gameID~gameType", answered through SendNotificationToID. */
    private void ShowUserMessage(String msg, float seconds) {
        // split with -1 keeps trailing empty fields, so a modal notice with an empty game type
        // still has 9 fields. Text with fewer than 9 parts, such as a plain chat line, is shown
        // and added to the chat.
        String[] f = msg.split("~", -1);
        if (f.length < 9) {
            GUIMessage(msg, seconds, false);
            menuState.addChatLine(msg);
            return;
        }
        String type = f[0], text = f[1], subtitle = f[2], fromID = f[3], fromName = f[4], gameID = f[7], gameType = f[8];
        // Fields 5 and 6, the recipient's ID and name, are not read here.
        boolean thisGame = gameID.equals(sMyGameID);
        switch (type) {
            case "InviteMessage":
                // Accepting tells the inviter and opens the game; declining only tells the
                // inviter.
                ShowChoice("Invitation", text, subtitle, "Accept", "Decline", () -> {
                    SendNotificationToID("InviteAccepted", "", fromID, gameID, gameType);
                    SendContinueMessage(gameID, sMyName, sMyQBID, sMyToken, gameType, false);
                }, () -> SendNotificationToID("InviteDeclined", "", fromID, gameID, gameType));
                break;
            case "OfferDrawMessage":
                ShowChoice("Draw offered", text, subtitle, "Accept", "Decline", () -> {
                    // Marks the game over only when the offer is for the open game, and |= keeps
                    // an already finished game finished. The server is then told the result is a
                    // draw.
                    GameOver |= gameID.equals(sMyGameID);
                    comms.SendEndGameMessage(gameID, "", "", "Draw", "Draw agreed between " + fromName + " and " + sMyName);
                }, () -> SendNotificationToID("DrawDeclined", "", fromID, gameID, gameType));
                break;
            default:
                // A message for the open game, or for no game, is shown and added to the chat. One
                // for another game offers to open that game.
                if (thisGame || gameID.isEmpty()) {
                    GUIMessage(text, seconds, true);
                    menuState.addChatLine(text);
                } else {
                    ShowChoice("ChatterGames", text, subtitle, "Open game", "Dismiss",
                        () -> SendContinueMessage(gameID, sMyName, sMyQBID, sMyToken, gameType, false), () -> { });
                }
                break;
        }
    }

    /**
     * Non-null while a choice waits for an answer; simpleUpdate holds further notifications until
     * then.
     */
    DialogBox openChoice;

    /** A two-button question; the next notification waits until it is answered. */
    private void ShowChoice(String title, String text, String subtitle, String yes, String no, Runnable onYes, Runnable onNo) {
        // Each action clears openChoice before it runs, so an action that opens another choice
        // leaves that new one recorded.
        openChoice = ShowDialog(new Vector2f(520, 240), title, text + (subtitle.isEmpty() ? "" : "\n" + subtitle), yes, no,
            () -> { openChoice = null; onYes.run(); }, () -> { openChoice = null; onNo.run(); });
    }

    /** A centred two-button dialog; each button hides it, then runs its action. */
    private DialogBox ShowDialog(Vector2f size, String title, String text, String yes, String no, Runnable onYes, Runnable onNo) {
        // Each button hides the dialog before running its action.
        DialogBox dialog = new DialogBox(screen, Vector2f.ZERO, size) {
            public void onButtonOkPressed(com.jme3.input.event.MouseButtonEvent evt, boolean toggled) {
                hideWithEffect();
                onYes.run();
            }
            public void onButtonCancelPressed(com.jme3.input.event.MouseButtonEvent evt, boolean toggled) {
                hideWithEffect();
                onNo.run();
            }
        };
        dialog.setWindowTitle(title);
        dialog.setMsg(text);
        dialog.setButtonOkText(yes);
        dialog.setButtonCancelText(no);
        screen.addElement(dialog);
        dialog.centerToParent();
        return dialog;
    }

    //----------------------------------------------------------------------
    // Playing another person: chat, blocking, draw offers
    //----------------------------------------------------------------------
    public void SendChat(String text) {
        // Blank text or an inactive chat does nothing. In companion games the text goes to
        // ChatWithCompanion. Otherwise it goes to the opponent as a notification and is echoed,
        // trimmed, in the local chat.
        if (!bChatActive || text.trim().isEmpty()) {
            return;
        }
        if (bKindroidOn) {
            ChatWithCompanion(text.trim());
            return;
        }
        SendNotificationToID("ChatMessage", text.trim(), sOpponentQBID, sMyGameID, sMyGameType);
        menuState.addChatLine(sMyName + ": " + text.trim());
    }

    public boolean isOpponentBlocked() {
        // Blocked only when a child names this player as blocker and the current opponent as
        // blockee. The values are compared with String.equals, so a missing value does not match.
        for (Spatial b : BlockedPlayers.getChildren()) {
            if (sMyQBID.equals(b.getUserData("BlockerID")) && sOpponentQBID.equals(b.getUserData("BlockeeID"))) {
                return true;
            }
        }
        return false;
    }

    public void ToggleBlockOpponent() {
        // Sends the opposite of the current state, so each call flips it.
        comms.SendBlockedMessage(sMyQBID, sMyName, sOpponentQBID, sOpponentName, isOpponentBlocked() ? "UNBLOCKED" : "BLOCKED");
    }

    public void OfferDraw() {
        // The opponent receives the offer as a notification and answers it in their
        // ShowUserMessage.
        SendNotificationToID("OfferDrawMessage", "", sOpponentQBID, sMyGameID, sMyGameType);
        GUIMessage("Draw offered to " + sOpponentName);
    }

    public void GUIMessage(String text) {
        // Shown for five seconds and not marked important.
        GUIMessage(text, 5f, false);
    }

    public void GUIMessage(String text, float seconds, boolean important) {
        // From another thread the call is re-posted to the render thread. The message always stays
        // at least two seconds.
        if (!isRenderThread()) { enqueue(() -> { GUIMessage(text, seconds, important); return null; }); return; }
        menuState.setMessage(text);
        fMessageTime = Math.max(seconds, 2f);
    }

    public void QueueAlert(String sTitle, String sMessage, String CancelAction, String OKAction, String sDetails, float seconds) {
        // Always deferred through enqueue, even on the render thread, so the alert appears on a
        // later update.
        enqueue(() -> { ShowAlert(sTitle, sMessage, CancelAction, OKAction, sDetails, seconds); return null; });
    }

    /** An alert whose button captions are also its actions: Quit, Reconnect, Update, Dismiss. */
    public void ShowAlert(String sTitle, String sMessage, String CancelAction, String OKAction, String sDetails, float seconds) {
        // Replaces any alert on screen. A non-empty CancelAction gives a two-button dialog, and
        // "**" in sDetails counts as no details. The buttons act on the original OKAction, so an
        // empty one shows "OK" and only closes when pressed.
        if (!isRenderThread()) { QueueAlert(sTitle, sMessage, CancelAction, OKAction, sDetails, seconds); return; }
        if (currentAlert != null) {
            currentAlert.hideWithEffect();
        }
        final boolean bTwoButtons = CancelAction != null && !CancelAction.isEmpty();
        String text = sMessage + (sDetails == null || sDetails.isEmpty() || sDetails.equals("**") ? "" : "\n" + sDetails);
        String okText = OKAction == null || OKAction.isEmpty() ? "OK" : OKAction;
        AlertBox alert;
        if (bTwoButtons) {
            alert = ShowDialog(new Vector2f(520, 240), sTitle, text, okText, CancelAction, () -> AlertAction(OKAction), () -> AlertAction(CancelAction));
        } else {
            alert = new AlertBox(screen, Vector2f.ZERO, new Vector2f(520, 240)) {
                public void onButtonOkPressed(com.jme3.input.event.MouseButtonEvent evt, boolean toggled) {
                    hideWithEffect();
                    AlertAction(OKAction);
                }
            };
            alert.setWindowTitle(sTitle);
            alert.setMsg(text);
            alert.setButtonOkText(okText);
            screen.addElement(alert);
            alert.centerToParent();
        }
        currentAlert = alert;
    }

    private void AlertAction(String action) {
        // Clears the current alert, then acts on its caption. Quit ends the app, Reconnect retries
        // on a new thread, and Update shows the new version's address when one is known. Any other
        // caption only closes.
        currentAlert = null;
        if ("Quit".equals(action)) {
            closeAll("");
        } else if ("Reconnect".equals(action)) {
            new Thread(comms::runReconnectAttempts, "reconnect").start();
        } else if ("Update".equals(action) && pendingClientUpdate != null) {
            GUIMessage("Download the new version " + pendingClientUpdate.version + " from " + pendingClientUpdate.url, 20f, true);
        }
    }

    public void PlaySound(String key) {
        // A sound is loaded from Sounds/<key>.wav on first use and cached. containsKey tells a
        // cached failure (null) from a key never tried, so a missing file is looked up once.
        // Nothing plays without an audio renderer.
        if (!isRenderThread()) { enqueue(() -> { PlaySound(key); return null; }); return; }
        if (audioRenderer == null) {
            return;
        }
        AudioNode node = sounds.get(key);
        if (node == null && !sounds.containsKey(key)) {
            try {
                node = new AudioNode(assetManager, "Sounds/" + key + ".wav", AudioData.DataType.Buffer);
                node.setPositional(false);
                rootNode.attachChild(node);
            } catch (Exception e) {
                LOG.info("No sound " + key);
                node = null;
            }
            sounds.put(key, node);
        }
        if (node != null) {
            node.playInstance();
        }
    }

    /** Plays a companion's spoken line (a WAV file on disk). */
    public void playKindroidWavFile(java.io.File wav) {
        // The file is remembered even when it cannot be played. Its folder is registered as an
        // asset locator only for the load and removed in finally, so locators do not pile up with
        // each spoken line.
        if (!isRenderThread()) { enqueue(() -> { playKindroidWavFile(wav); return null; }); return; }
        lastKindroidWav = wav;
        if (audioRenderer == null || wav == null || !wav.isFile()) {
            return;
        }
        assetManager.registerLocator(wav.getParentFile().getAbsolutePath(), com.jme3.asset.plugins.FileLocator.class);
        try {
            AudioNode voice = new AudioNode(assetManager, wav.getName(), AudioData.DataType.Buffer);
            voice.setPositional(false);
            voice.playInstance();
        } catch (Exception e) {
            LOG.warning("Could not play " + wav + ": " + e.getMessage());
        } finally {
            assetManager.unregisterLocator(wav.getParentFile().getAbsolutePath(), com.jme3.asset.plugins.FileLocator.class);
        }
    }

    public void PlaySound(String key1, String key2) {
        // playInstance starts both sounds at once; the second does not wait for the first.
        PlaySound(key1);
        PlaySound(key2);
    }

    //----------------------------------------------------------------------
    // Pages / HUD
    //----------------------------------------------------------------------
    public void DisplayPage() {
        if (!isRenderThread()) { enqueue(() -> { DisplayPage(); return null; }); return; }
        menuState.DisplayPage(iMenuPosition);
    }

    public void DisplayCorrectNextStep(String step) {
        // Checked in order: not connected goes to page 0, connected but not signed in goes to
        // sign-in, and otherwise the games list loads.
        if (!isRenderThread()) { enqueue(() -> { DisplayCorrectNextStep(step); return null; }); return; }
        if (!bConnected) {
            iMenuPosition = 0;
            DisplayPage();
        } else if (!bAuthenticated) {
            menuState.showSignIn("");
        } else {
            RequestGamesList();
        }
    }

    public void UpdateHUD() {
        // In chess, the side to move is read from the game position on each refresh, so the label
        // follows the engine.
        if (!isRenderThread()) { enqueue(() -> { UpdateHUD(); return null; }); return; }
        if ("Chess".equals(sMyGameType) && game != null) {
            setPlayerToGoNext(sideToMove());
        }
        menuState.updateHUD();
        if (logic instanceof OthelloState) {
            ((OthelloState) logic).ShowDiscCounts();
        }
    }

    public void setAppOutOfDate() {
        // Shows two buttons, Quit and Update, and names the version when an update is known.
        bAppOutOfDate = true;
        QueueAlert("Your App is Out Of Date", "A newer version of ChatterGames is required"
            + (pendingClientUpdate == null ? "." : ": " + pendingClientUpdate.version + "."), "Quit", "Update", "", 999f);
    }

    public void offerClientUpdate(AppUpdater.UpdateInfo update) {
        pendingClientUpdate = update;
        ShowAlert("Update available", "ChatterGames " + update.version + " is available.", "Dismiss", "Update", "", 30f);
    }

    //----------------------------------------------------------------------
    // Games list, new game, open a game
    //----------------------------------------------------------------------
    public void RequestGamesList() {
        // Empties the local games list, then asks the server for a fresh one; the entries arrive
        // later through updateGamesData.
        for (GamesData game : GamesData.getGames()) {
            GamesData.remove(game.getId());
        }
        comms.sendMessageViaServer(new ClientGamesListRequest(sMyName, "", "", "1", "100"));
    }

    public void updateGamesData(ServerGamesListMessage2 m) {
        // Passes one server list entry to GamesData.
        GamesData.getNew(m.getGameID(), m.getGameType(), m.getGameStatusDescription(), m.getTurn(), m.getPlayer1(),
            m.getPlayer2(), m.getPlayer1QBID(), m.getPlayer2QBID(), m.getWhenStarted(), m.getOpponentType(), m.getGameStatusCode());
    }

    public void setStoredStartMessage(StartNewGameMessage m) {
        storedStartMessage = m;
    }

    public void pushStartExistingGameMessage(StartExistingGameMessage m) {
        storedStartExistingMessage = m;
    }

    public void pushMoveMessage(MoveMessage m) {
        // The move waits in the queue until its "@@@MoveMessage" command is processed.
        moveMessages.add(m);
    }

    public void pushServerAIMoveMessage(ServerAIMoveMessage m) {
        aiMoveMessages.add(m);
    }

    public void SendContinueMessage(String gameID, String name, String qbid, String token, String gameType, boolean reconnect) {
        // The game ID is set before the request so later messages for this game are recognised.
        // Clearing the old game is posted to the render thread and runs on a later frame, while
        // the request goes out at once. The reconnect flag only changes the status text.
        sMyGameID = gameID;
        sMyGameType = gameType;
        sGameTypeSelected = gameType;
        AddToControlMessageQueue((reconnect ? "Re-entering game " : "Opening game ") + gameID + "...", 3f);
        enqueue(() -> { ClearGame(); return null; });
        comms.sendMessageViaServer(new EnterExistingGameMessage(gameID, name, qbid, token));
    }

    public void SendNotificationToID(String type, String message, String toID, String gameID, String gameType) {
        // Each notification carries the current clock texts and is sent reliably.
        ClientNotificationMessage m = new ClientNotificationMessage(type, message, toID, gameID, gameType, sPlayer1Timer, sPlayer2Timer);
        m.setReliable(true);
        comms.sendMessageViaServer(m);
    }

    public void createState(String gameType, String gamePosition, String statusCode, String clockDuration, String p1Timer, String p2Timer) {
        // Order matters here. First the game settings and the board. Then the previous logic state
        // is detached and the AI epoch advanced, so work for an earlier game can be told apart,
        // before the new state is attached. After that, pass and play takes the side to move,
        // companions speak an opener, presence is sent and the clocks are built.
        sMyGameType = gameType;
        sGameTypeSelected = gameType;
        bKindroidExhibition = "KindroidExhibition".equals(sMyOpponentType);
        cMyColour = sMyColour.charAt(0);
        // A finished game is opened without clocks.
        GameOver = "GAMEOVER".equals(statusCode);
        sClockDuration = clockDuration == null ? "0" : clockDuration;
        BuildBoard(gameType);
        menuState.setStatus("");
        if (logic != null) {
            stateManager.detach((com.jme3.app.state.AppState) logic);
        }
        iAiTurnEpoch++;
        kindroidReadyMs = System.currentTimeMillis() + 4000;
        // Any type not listed, "4InARow" included, gets the Connect 4 state.
        switch (gameType) {
            case "Chess":
                game = new ChessGame(gamePosition);
                logic = new ChessState(this, screen, game);
                break;
            case "Checkers":
                logic = new CheckersState(this, screen);
                break;
            case "Othello":
                logic = new OthelloState(this, screen);
                break;
            default:
                logic = new Connect4State(this, screen);
                break;
        }
        stateManager.attach((com.jme3.app.state.AppState) logic);
        // On one device without AI, the local colour is whoever moves next.
        if (bPassAndPlay && !bAIOn) {
            sMyColour = sideToMove();
            cMyColour = sMyColour.charAt(0);
        }
        if (bKindroidExhibition) {
            StartExhibitionBanter();
        } else if (bKindroidOn && firebaseSession != null) {
            // The player's memory: a personal opener when it holds facts, else a starter question (marked as asked)
            String id = firebaseSession.getLocalId();
            // A player with a history hears a personal opener. Otherwise the next unasked starter
            // question is shown and marked as asked; nothing is said when none is left.
            LocalPlayerMemory.register(id, sMyName);
            if (LocalPlayerMemory.hasHistory(id)) {
                showKindroidChatAs(defaultSpeaker(), LocalPlayerMemory.personalOpener(id), false, "follow-up", "player memory");
            } else {
                String starter = LocalPlayerMemory.nextStarter(id, "free-chat");
                if (!starter.isEmpty()) {
                    LocalPlayerMemory.markAsked(id, starter);
                    showKindroidChatAs(defaultSpeaker(), starter, false, "free-chat", "player memory");
                }
            }
        }
        // Tells the server this player is in the game and whose turn it is.
        comms.sendMessageViaServer(new ClientPresenceMessage(sMyGameID, sMyName, "", "", "", "", "", "", "", sPlayerToGoNext));
        bClockStartSent = false;
        bClocksReady = false;
        // && binds tighter than ||: the clocks are ready in pass and play, or online when both
        // connection statuses read "In This Game".
        if (bIsThisGameTimed() && !GameOver) {
            clock = new ClockController();
            clock.initialize(toInt(clockDuration), toInt(p1Timer), toInt(p2Timer));
            menuState.setClocks(clock.getTime1(), clock.getTime2());
            bClocksReady = bPassAndPlay || "In This Game".equals(sPlayer1ConnectionStatus) && "In This Game".equals(sPlayer2ConnectionStatus);
        }
        menuState.showGameHud();
        UpdateHUD();
    }

    /** Leaves the open game for the lobby; the other player is told. */
    public void LeaveGame() {
        // The opponent is told only when there is one and a game is open. The ID is cleared before
        // ClearGame so nothing treats the game as still active.
        if (!sOpponentQBID.isEmpty() && !sMyGameID.isEmpty()) {
            SendNotificationToID("LeaveMessage", sMyName + " left the game", sOpponentQBID, sMyGameID, sMyGameType);
        }
        sMyGameID = "";
        ClearGame();
        RequestGamesList();
    }

    /** Takes the open game's state and scene away. */
    private void ClearGame() {
        // Stops the clocks and detaches the logic, then advances the AI epoch and cancels any
        // scheduled AI turn so nothing from this game acts later. The flags and queues are reset
        // and every scene node is emptied; BuildBoard makes the board again for the next game.
        StopTimers();
        if (logic != null) {
            stateManager.detach((com.jme3.app.state.AppState) logic);
            logic = null;
        }
        iAiTurnEpoch++;
        fAITurnDelay = -1;
        GameOver = false;
        GameOverMessage = "";
        bAIMoveInProgress = false;
        bGlobalModal = false;
        bIsBouncing = false;
        moveMessages.clear();
        aiMoveMessages.clear();
        bounceState.clearLists();
        bounceStateC4.clearLists();
        pieceNode.detachAllChildren();
        suspendNode.detachAllChildren();
        destTilesNode.detachAllChildren();
        showMoveNode.detachAllChildren();
        boardNode.detachAllChildren();
        resetBoardArray();
        StaticDataNode = new Node("StaticDataNode");
    }

    //----------------------------------------------------------------------
    // Board / pieces / tiles
    //----------------------------------------------------------------------
    public void resetBoardArray() {
        // boardArray has 140 cells indexed bX * 10 + bY: bX 8, bY 8 is cell 88, and a Connect 4
        // disc in column 7, row 6 is cell 76. " " marks an empty cell.
        for (int i = 0; i < boardArray.length; i++) {
            boardArray[i] = " ";
        }
    }

    public void resetAIMoveArray() {
        for (int i = 0; i < AIMoveArray.length; i++) {
            AIMoveArray[i] = "";
        }
    }

    public static Material getCurrentMaterial(String colour, String gameType) {
        // An empty gameType gives the Connect 4 colours, yellow for "W" and red otherwise. Other
        // games get off-white for "W" and near-black otherwise. Uses the instance's asset manager,
        // so simpleInitApp must have run.
        ColorRGBA c;
        if ("".equals(gameType)) {
            c = "W".equals(colour) ? ColorRGBA.Yellow : ColorRGBA.Red;
        } else {
            c = "W".equals(colour) ? new ColorRGBA(0.92f, 0.9f, 0.85f, 1f) : new ColorRGBA(0.12f, 0.12f, 0.14f, 1f);
        }
        Material m = new Material(instance.assetManager, "Common/MatDefs/Light/Lighting.j3md");
        m.setBoolean("UseMaterialColors", true);
        m.setColor("Diffuse", c);
        m.setColor("Ambient", c);
        m.setColor("Specular", ColorRGBA.White.mult(0.3f));
        m.setFloat("Shininess", 16f);
        return m;
    }

    private Mesh pieceMesh(String type) {
        // Chess pieces are boxes of half-width r whose base sits 0.2 below the origin; a KING
        // spans y -0.2 to 2.0 with half-width 0.55. DOUBLE, C4 and unknown types are cylinders
        // that differ only in radius and thickness.
        float h;
        float r = 0.55f;
        switch (type) {
            case "PAWN": h = 0.9f; r = 0.4f; break;
            case "KNIGHT": h = 1.3f; break;
            case "BISHOP": h = 1.5f; r = 0.45f; break;
            case "ROOK": h = 1.2f; r = 0.6f; break;
            case "QUEEN": h = 1.9f; break;
            case "KING": h = 2.2f; break;
            case "DOUBLE": return new Cylinder(2, 24, 0.8f, 0.6f, true);
            case "C4": return new Cylinder(2, 24, 0.65f, 0.3f, true);
            default: return new Cylinder(2, 24, 0.8f, 0.3f, true);
        }
        return new Box(new Vector3f(-r, -0.2f, -r), new Vector3f(r, h - 0.2f, r));
    }

    private Geometry MakePiece(String name, String type, String colour, String gameType, int bX, int bY, float x, float y, float z) {
        Geometry piece = new Geometry(name, pieceMesh(type));
        // Cylinders are built along the Z axis, so every disc except a Connect 4 disc is turned a
        // quarter turn about X to lie flat. Connect 4 discs stay upright, facing the camera.
        if (!"C4".equals(type) && piece.getMesh() instanceof Cylinder) {
            piece.setLocalRotation(new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X));
        }
        Material m = getCurrentMaterial(colour, gameType);
        piece.setMaterial(m);
        // The user data let the logic states read a piece's square, position, colour and type back
        // from the scene.
        piece.setUserData("x", x);
        piece.setUserData("y", y);
        piece.setUserData("z", z);
        piece.setUserData("bX", bX);
        piece.setUserData("bY", bY);
        piece.setUserData("colour", colour);
        piece.setUserData("type", type);
        piece.setUserData("GameID", sMyGameID);
        piece.setUserData("trialnew", false);
        piece.setUserData("trialflip", false);
        piece.setUserData("materialname", colour);
        return piece;
    }

    public void CreatePiece(String name, float x, float y, float z, float f5, float spin, int bX, int bY, String colour, String type,
                            boolean taken, float dropMin, float dropMax, float durMin, float durMax, float delay) {
        CreatePiece(name, x, y, z, f5, spin, bX, bY, colour, type, taken, dropMin, dropMax, durMin, durMax, delay, true);
    }

    public void CreatePiece(String name, float x, float y, float z, float f5, float spin, int bX, int bY, String colour, String type,
                            boolean taken, float dropMin, float dropMax, float durMin, float durMax, float delay, boolean animate) {
        // A taken piece is not created.
        if (taken) {
            return;
        }
        // Synced with the bounce state before a new bounce may set it.
        bIsBouncing = bounceState.isAnimating();
        // A piece with the same name is replaced.
        Spatial old = pieceNode.getChild(name);
        if (old != null) {
            old.removeFromParent();
        }
        Geometry piece = MakePiece(name, type, colour, sMyGameType, bX, bY, x, y, z);
        piece.rotate(0, spin * FastMath.DEG_TO_RAD, 0);
        pieceNode.attachChild(piece);
        boardArray[bX * 10 + bY] = name;
        // An animated piece starts at a random height above its square, between dropMin and
        // dropMax, and falls for half of a random duration between durMin and durMax. The delay
        // grows with the piece count mod 8: with delay 0.1 and 11 pieces it is 0.1 * (1 + 3) =
        // 0.4, so pieces land in staggered waves.
        if (bIsAnimationsOn && animate) {
            float yStart = y + dropMin + FastMath.nextRandomFloat() * (dropMax - dropMin);
            float dur = durMin + FastMath.nextRandomFloat() * (durMax - durMin);
            piece.setLocalTranslation(x, yStart, z);
            bIsBouncing = true;
            AddActorToBounce(name, yStart, y, dur / 2f, yStart - y, delay * (1 + pieceNode.getQuantity() % 8));
        } else {
            piece.setLocalTranslation(x, y, z);
        }
    }

    public void AddActorToBounce(String name, float yStart, float yEnd, float duration, float distance, float delay) {
        bounceState.AddPieceToBounceState(name, yStart, yEnd, duration, distance, delay);
        bounceState.setEnabled(true);
    }

    public void AddActorToFlipState2(String name, float yStart, float yEnd, float duration, float distance, float delay) {
        flipState2.AddPieceToFlipState2(name, yStart, yEnd, duration, distance, delay);
        flipState2.setEnabled(true);
    }

    public void startBounceState() {
        bounceState.setEnabled(true);
    }

    public Vector3f getC4LocationFromCoords(int col, int row) {
        // Columns 1 to 7 map to x -4.5 to 4.5 in steps of 1.5. Row 6, the bottom, maps to y 0.3,
        // rising to y 7.8 for row 1, so column 4, row 6 is (0, 0.3, 0).
        return new Vector3f((col - 4) * 1.5f, 0.3f + (6 - row) * 1.5f, 0f);
    }

    public void DropC4PieceInColumn(int col, int row, String colour) {
        // The disc is named "XX" + colour + column + row, so the mover's colour is its third
        // character. With animations it starts 1.5 above row 0's height (y 10.8) and falls for 1.2
        // seconds. bPieceDropping is cleared so the next column click is accepted.
        if (!isRenderThread()) { enqueue(() -> { DropC4PieceInColumn(col, row, colour); return null; }); return; }
        String name = "XX" + colour + col + row;
        Vector3f v = getC4LocationFromCoords(col, row);
        Spatial old = pieceNode.getChild(name);
        if (old != null) {
            old.removeFromParent();
        }
        Geometry piece = MakePiece(name, "C4", colour, "", col, row, v.x, v.y, v.z);
        pieceNode.attachChild(piece);
        boardArray[col * 10 + row] = name;
        if (bIsAnimationsOn) {
            float yStart = getC4LocationFromCoords(col, 0).y + 1.5f;
            piece.setLocalTranslation(v.x, yStart, v.z);
            bounceStateC4.AddPieceToBounceStateC4(name, yStart, v.y, 1.2f, yStart - v.y, 0f);
            bounceStateC4.setEnabled(true);
        } else {
            piece.setLocalTranslation(v);
            bIsBouncing = bounceStateC4.isAnimating();
        }
        bPieceDropping = false;
    }

    public void highlightLastMove(float x1, float z1, float x2, float z2) {
        if (!isRenderThread()) { enqueue(() -> { highlightLastMove(x1, z1, x2, z2); return null; }); return; }
        // The two squares are made on first use and only moved afterwards.
        if (showMoveNode.getChild("From") == null) {
            CreateShowMoveSquares("From", 0, 0, x1, -0.19f, z1);
            CreateShowMoveSquares("To", 0, 0, x2, -0.19f, z2);
        }
        showMoveNode.getChild("From").setLocalTranslation(x1, -0.19f, z1);
        showMoveNode.getChild("To").setLocalTranslation(x2, -0.19f, z2);
    }

    public void CreateShowMoveSquares(String name, int bX, int bY, float x, float y, float z) {
        if (!isRenderThread()) { enqueue(() -> { CreateShowMoveSquares(name, bX, bY, x, y, z); return null; }); return; }
        // An existing square of that name is kept.
        if (showMoveNode.getChild(name) != null) {
            return;
        }
        Geometry sq = new Geometry(name, new Box(0.95f, 0.01f, 0.95f));
        sq.setMaterial(plainMaterial(new ColorRGBA(0.2f, 0.4f, 1f, 0.6f)));
        sq.setQueueBucket(RenderQueue.Bucket.Transparent);
        sq.setLocalTranslation(x, y, z);
        showMoveNode.attachChild(sq);
    }

    private Material plainMaterial(ColorRGBA c) {
        // Transparent colours get alpha blending; opaque ones draw without it.
        Material m = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", c);
        if (c.a < 1f) {
            m.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        }
        return m;
    }

    public void ResetDestNodes(boolean b) {
        // Clears each tile's move data. Outside Connect 4 the tiles are hidden again; Connect 4's
        // column tiles stay visible as click targets.
        for (Spatial tile : destTilesNode.getChildren()) {
            tile.setUserData("ID", "");
            tile.setUserData("CastlingPiece", "");
            tile.setUserData("castlingpiece", "");
            tile.setUserData("UnderAttack", false);
            if (!"4InARow".equals(sMyGameType)) {
                tile.setCullHint(Spatial.CullHint.Always);
            }
        }
    }

    //----------------------------------------------------------------------
    // Clocks
    //----------------------------------------------------------------------
    public void StartTimers(int t1, int t2) {
        // Without a controller, one is made with no set duration. The clocks start only if they
        // are not already running, and bClocksRunning takes the controller's answer.
        if (clock == null) {
            clock = new ClockController();
            clock.initialize(0, t1, t2);
        } else {
            clock.updateTimers(t1, t2);
        }
        if (!bClocksRunning) {
            bClocksRunning = clock.startTimers();
        }
    }

    /** Tells the server (and so the other player) to start, switch or stop the clocks. The server echoes it
     *  back; CommsClient applies its own echo only in AI and pass-and-play games, so online it is applied here. */
    private void SendClockControl(String control) {
        // The times sent are the controller's at this moment, or "0" with no clock. Any control
        // other than START or SWITCH is applied as a stop.
        String t1 = clock == null ? "0" : String.valueOf(clock.getTimeLeft1());
        String t2 = clock == null ? "0" : String.valueOf(clock.getTimeLeft2());
        comms.SendTimerUpdate(new TimerUpdateMessage(sMyGameID, sClockDuration, t1, t2, sMyName, sMyQBID, control));
        if (!"AI".equals(sMyOpponentType) && !"Offline".equals(sMyOpponentType)) {
            if ("START".equals(control)) {
                StartTimers(toInt(t1), toInt(t2));
            } else if ("SWITCH".equals(control)) {
                ClockSwitchPlayers();
            } else {
                StopTimers();
            }
        }
    }

    public void StopTimers() {
        // The controller is dropped, so the next timed game builds a new one.
        if (clock != null) {
            clock.stopTimers();
        }
        bClocksRunning = false;
        clock = null;
    }

    public void ClockSwitchPlayers() {
        if (clock != null) {
            clock.switchSides();
        }
    }

    //----------------------------------------------------------------------
    // Mouse picking: pieces to ProcessPieceSelected, highlighted tiles to ProcessDestinationSelected
    //----------------------------------------------------------------------
    private void onSelect(String name, boolean isPressed, float tpf) {
        // Clicks are ignored while no game is open, the game is over, a dialog or move is pending,
        // a drop is running, or it is not this player's turn.
        if (logic == null || GameOver || bGlobalModal || bIsBouncing || bMoveInProgress || bAIMoveInProgress
            || !isMyTurn()) {
            return;
        }
        Vector2f click = inputManager.getCursorPosition();
        // A ray from the near plane through the cursor into the scene.
        Vector3f origin = cam.getWorldCoordinates(click, 0f);
        Vector3f dir = cam.getWorldCoordinates(click, 1f).subtractLocal(origin).normalizeLocal();
        CollisionResults results = new CollisionResults();
        Ray ray = new Ray(origin, dir);
        // Connect 4 needs a press and then a release on a column with no drop running. The release
        // commits the column and sets bGlobalModal, which blocks further clicks until the logic
        // clears it.
        if ("4InARow".equals(sMyGameType)) {
            destTilesNode.collideWith(ray, results);
            if (results.size() == 0) {
                return;
            }
            Geometry tile = results.getClosestCollision().getGeometry();
            if (isPressed) {
                bMouseDown = true;
            } else if (bMouseDown && !bPieceDropping) {
                bMouseDown = false;
                bPieceDropping = true;
                bGlobalModal = true;
                logic.ProcessDestinationSelected(tile);
            }
            return;
        }
        // Other games act on release only. Pieces and tiles are tested together, and the first hit
        // in CollisionResults order wins. Tiles with an empty ID are not destinations and are
        // passed over.
        if (isPressed) {
            return;
        }
        pieceNode.collideWith(ray, results);
        destTilesNode.collideWith(ray, results);
        for (int i = 0; i < results.size(); i++) {
            CollisionResult hit = results.getCollision(i);
            Geometry g = hit.getGeometry();
            if (g.getParent() == pieceNode) {
                logic.ProcessPieceSelected(g.getName(), g);
                return;
            }
            if (g.getParent() == destTilesNode && !"".equals(g.getUserData("ID"))) {
                logic.ProcessDestinationSelected(g);
                return;
            }
        }
    }

    private boolean isMyTurn() {
        // In AI games Black belongs to the AI, and in an exhibition both sides do. Pass and play
        // allows either side; online, only the player's own colour may move.
        if (bAIOn && (bKindroidExhibition || "B".equals(sideToMove()))) {
            return false;
        }
        if (bPassAndPlay) {
            return true;
        }
        return sideToMove().equals(sMyColour);
    }

    private String sideToMove() {
        // Chess reads the engine's side to play, 0 being White; other games use sPlayerToGoNext.
        if ("Chess".equals(sMyGameType) && game != null) {
            return game.position.getToPlay() == 0 ? "W" : "B";
        }
        return sPlayerToGoNext;
    }

    //----------------------------------------------------------------------
    // Destination tiles
    //----------------------------------------------------------------------
    public void InitHalo(String ID, int bX, int bY, float x, float y, float z, boolean bDest, String castlingPiece) {
        // Tiles are named by their coordinates joined as text (bX 3, bY 5 is "35"); an unknown
        // square is ignored.
        Spatial tile = destTilesNode.getChild("" + bX + bY);
        if (tile == null) {
            return;
        }
        // Attack-only marking leaves the tile hidden and its ID unchanged.
        if (bAttackOnly) {
            tile.setUserData("UnderAttack", true);
            return;
        }
        // Stores the move ID and castling piece for the logic state. "HALO" gets the selected
        // colour and any other ID the destination colour, and the tile is shown.
        tile.setUserData("ID", ID);
        tile.setUserData("CastlingPiece", castlingPiece);
        tile.setUserData("castlingpiece", castlingPiece);
        ((Geometry) tile).setMaterial("HALO".equals(ID) ? haloSelected : haloDest);
        tile.setCullHint(Spatial.CullHint.Inherit);
    }

    /**
     * Both halo materials are made again in each BuildBoard.
     */
    private Material haloSelected;
    private Material haloDest;

    private void BuildBoard(String gameType) {
        // Connect 4 gets a frame and seven tall transparent column tiles named "10" to "70" (bY
        // 0). They are centred at y 4.0 so a click anywhere on a column hits one, with the camera
        // in front.
        boardNode.detachAllChildren();
        destTilesNode.detachAllChildren();
        showMoveNode.detachAllChildren();
        haloSelected = plainMaterial(new ColorRGBA(1f, 0.9f, 0.1f, 0.55f));
        haloDest = plainMaterial(new ColorRGBA(0.1f, 1f, 0.2f, 0.55f));
        if ("4InARow".equals(gameType)) {
            Geometry frame = new Geometry("C4Frame", new Box(new Vector3f(-6.0f, -0.6f, -0.6f), new Vector3f(6.0f, 9.2f, -0.3f)));
            frame.setMaterial(plainMaterial(new ColorRGBA(0.1f, 0.25f, 0.7f, 1f)));
            boardNode.attachChild(frame);
            Material columnMat = plainMaterial(new ColorRGBA(1f, 1f, 1f, 0.06f));
            for (int col = 1; col <= 7; col++) {
                Vector3f v = getC4LocationFromCoords(col, 6);
                Geometry tile = new Geometry("" + col + 0, new Box(0.7f, 4.6f, 0.4f));
                tile.setMaterial(columnMat);
                tile.setQueueBucket(RenderQueue.Bucket.Transparent);
                tile.setLocalTranslation(v.x, 4.0f, 0f);
                SetTileData(tile, col, 0, v.x, v.y, 0f);
                destTilesNode.attachChild(tile);
            }
            cam.setLocation(new Vector3f(0f, 4.5f, 17f));
            cam.lookAt(new Vector3f(0f, 4.0f, 0f), Vector3f.UNIT_Y);
            return;
        }
        Material light = plainMaterial(new ColorRGBA(0.85f, 0.78f, 0.62f, 1f));
        Material dark = plainMaterial("Othello".equals(gameType) ? new ColorRGBA(0.1f, 0.45f, 0.2f, 1f) : new ColorRGBA(0.45f, 0.3f, 0.2f, 1f));
        // Other games get an 8x8 board of 2-unit squares at x = 9 - 2 * bX and z = 9 - 2 * bY, so
        // bX 1 sits at x 7 and bX 8 at x -7. Othello squares are all dark green. Otherwise chess
        // darkens squares with an even bX + bY, and checkers those with an odd sum.
        for (int bX = 1; bX <= 8; bX++) {
            for (int bY = 1; bY <= 8; bY++) {
                float x = 9 - 2 * bX;
                float z = 9 - 2 * bY;
                Geometry sq = new Geometry("sq" + bX + bY, new Box(1f, 0.2f, 1f));
                sq.setMaterial("Othello".equals(gameType) || (bX + bY) % 2 == ("Checkers".equals(gameType) ? 1 : 0) ? dark : light);
                sq.setLocalTranslation(x, -0.4f, z);
                boardNode.attachChild(sq);
                Geometry tile = new Geometry("" + bX + bY, new Box(0.9f, 0.02f, 0.9f));
                tile.setMaterial(haloDest);
                tile.setQueueBucket(RenderQueue.Bucket.Transparent);
                tile.setLocalTranslation(x, -0.15f, z);
                SetTileData(tile, bX, bY, x, 0f, z);
                tile.setCullHint(Spatial.CullHint.Always);
                destTilesNode.attachChild(tile);
            }
        }
        // The camera looks down from height 17 on the positive x side, or on the negative side
        // when sSpinningStop is "BLACK".
        float side = "BLACK".equals(sSpinningStop) ? -1f : 1f;
        cam.setLocation(new Vector3f(17f * side, 17f, 0f));
        cam.lookAt(new Vector3f(0f, -1f, 0f), Vector3f.UNIT_Y);
    }

    private void SetTileData(Geometry tile, int bX, int bY, float x, float y, float z) {
        // Every tile starts with empty move data and not under attack.
        tile.setUserData("bX", bX);
        tile.setUserData("bY", bY);
        tile.setUserData("x", x);
        tile.setUserData("y", y);
        tile.setUserData("z", z);
        tile.setUserData("type", "destination");
        tile.setUserData("ID", "");
        tile.setUserData("CastlingPiece", "");
        tile.setUserData("castlingpiece", "");
        tile.setUserData("UnderAttack", false);
    }

    //----------------------------------------------------------------------
    // Piece motion and captures
    //----------------------------------------------------------------------
    public void startPieceMove(float fx, float fy, float fz, float tx, float ty, float tz, Spatial piece, int mode) {
        startPieceMove(fx, fy, fz, tx, ty, tz, piece, mode, false);
    }

    public void startPieceMove(float fx, float fy, float fz, float tx, float ty, float tz, Spatial piece, int mode, boolean capture) {
        // With animations off, the piece jumps to the target and is marked as landed at once, and
        // no move-in-progress flag is set.
        if (!bIsAnimationsOn) {
            piece.setLocalTranslation(tx, ty, tz);
            piece.setUserData("checkersLandingComplete", true);
            return;
        }
        // These flags block clicks and the AI until the landing clears them. Checkers uses its own
        // motion with a callback; other games use the PieceMotion control.
        bMoveInProgress = true;
        bPieceTravelling = true;
        if ("Checkers".equals(sMyGameType)) {
            CheckersPieceMotion.start(piece, new Vector3f(fx, fy, fz), new Vector3f(tx, ty, tz),
                () -> { bMoveInProgress = false; bPieceTravelling = false; }, capture);
            return;
        }
        piece.setUserData("checkersLandingComplete", false);
        piece.addControl(new PieceMotion(new Vector3f(fx, fy, fz), new Vector3f(tx, ty, tz), capture));
    }

    /** Slides a piece over the board in a low arc; a capture jumps higher. */
    private class PieceMotion extends com.jme3.scene.control.AbstractControl {
        /**
         * Moves in a straight line from the start to the target over 0.45 seconds, lifted by sin(t
         * * pi) * height. The peak, at t = 0.5, is 1.2 units, or 2.5 for a capture.
         */
        private final Vector3f from;
        private final Vector3f to;
        private final float height;
        private float t = 0;

        PieceMotion(Vector3f from, Vector3f to, boolean capture) {
            this.from = from;
            this.to = to;
            this.height = capture ? 2.5f : 1.2f;
        }

        @Override
        protected void controlUpdate(float tpf) {
            // t is clamped at 1, so the last frame lands exactly on the target.
            t = Math.min(1f, t + tpf / 0.45f);
            Vector3f p = new Vector3f().interpolateLocal(from, to, t);
            p.y += FastMath.sin(t * FastMath.PI) * height;
            spatial.setLocalTranslation(p);
            // On arrival the control removes itself and clears the move flags.
            if (t >= 1f) {
                spatial.setUserData("checkersLandingComplete", true);
                spatial.removeControl(this);
                bMoveInProgress = false;
                bPieceTravelling = false;
            }
        }

        @Override
        protected void controlRender(com.jme3.renderer.RenderManager rm, com.jme3.renderer.ViewPort vp) {
        }
    }

    /** Removes a captured piece from the board at once; in checkers a copy of it hops off once the capturer has landed. */
    public void CapturePiece(String name, BooleanSupplier landed) {
        // A missing piece is ignored. The board cell is cleared only if it still holds this name,
        // since the capturing piece may already be recorded there.
        Spatial piece = pieceNode.getChild(name);
        if (piece == null) {
            return;
        }
        Integer bX = piece.getUserData("bX");
        Integer bY = piece.getUserData("bY");
        if (bX != null && bY != null && name.equals(boardArray[bX * 10 + bY])) {
            boardArray[bX * 10 + bY] = " ";
        }
        // The hop-off copy is made only in checkers with animations on; the original is removed in
        // every case.
        if (bIsAnimationsOn && "Checkers".equals(sMyGameType)) {
            CheckersCaptureVisual.start(pieceNode, piece, landed);
        }
        piece.removeFromParent();
    }

    //----------------------------------------------------------------------
    // Move confirmation
    //----------------------------------------------------------------------
    public void showPopupConfirm() {
        // Without confirmation the move is accepted at once, or, while a bounce runs, held in
        // iUserResponse. With confirmation, a modal dialog asks first.
        if (!bConfirmMove) {
            if (bIsBouncing) {
                iUserResponse = 1;
            } else {
                UserConfirmedResults(1);
            }
            return;
        }
        bGlobalModal = true;
        ShowDialog(new Vector2f(420, 200), "Confirm move", "Play this move?", "Confirm", "Cancel", () -> ConfirmAnswer(1), () -> ConfirmAnswer(0));
    }

    private void ConfirmAnswer(int answer) {
        // Follows the same rule as the path without a dialog: the answer is held while a bounce
        // runs.
        if (bIsBouncing) {
            iUserResponse = answer;
        } else {
            UserConfirmedResults(answer);
        }
    }

    public void UserConfirmedResults(int r) {
        // Clears the held answer and the modal lock first. A 1 sends the rest of the move;
        // anything else puts the piece back and clears the selection.
        iUserResponse = -1;
        bGlobalModal = false;
        if (logic == null) {
            return;
        }
        if (r == 1) {
            logic.TransmitMovePT2();
        } else {
            logic.RevertPhysicalPiece(tmpSourceName, tmpsourceX, tmpsourceY, tmpsourceZ, sCapturePiece);
            ResetDestNodes(false);
            sLastSelectedName = "";
        }
    }

    //----------------------------------------------------------------------
    // Moves from the server and the AI's turn
    //----------------------------------------------------------------------
    private String sLastFrombX = "", sLastFrombY = "", sLastDestbX = "", sLastDestbY = "";
    /**
     * Seconds until the AI acts; a negative value means no AI turn is scheduled.
     */
    private float fAITurnDelay = -1;
    /**
     * Advanced on every new or cleared game and every applied move; read through getAiTurnEpoch.
     */
    private int iAiTurnEpoch = 0;
    /**
     * A one-shot extra argument for the next MakeBestMove, "DOUBLEJUMP" after a checkers jump that
     * continues; it is cleared when used.
     */
    private String sAIExtra = "";

    /** The Othello AI has no move: the turn passes to the other side. */
    public void aiPassTurn() {
        // Hands the turn to the other colour through the server and frees the modal lock and close
        // button that the AI turn took.
        String other = "W".equals(sPlayerToGoNext) ? "B" : "W";
        comms.switchPlayer(sMyGameID, sMyGameType, sMyName, sOpponentName, other);
        bAIMoveInProgress = false;
        bGlobalModal = false;
        menuState.CloseButton.setIsEnabled(true);
    }

    /** Chess material on the board for each side, shown on the HUD. */
    public void CalculateScores() {
        // Pawn 1, knight and bishop 3, rook 5, queen 9, anything else 0. Every piece whose colour
        // is not "W" counts for Black.
        int white = 0;
        int black = 0;
        for (Spatial piece : pieceNode.getChildren()) {
            String type = piece.getUserData("type");
            int value = "PAWN".equals(type) ? 1 : "KNIGHT".equals(type) || "BISHOP".equals(type) ? 3
                : "ROOK".equals(type) ? 5 : "QUEEN".equals(type) ? 9 : 0;
            if ("W".equals(piece.getUserData("colour"))) {
                white += value;
            } else {
                black += value;
            }
        }
        menuState.setScores("Material  White " + white + "  Black " + black);
    }

    public int getAiTurnEpoch() {
        return iAiTurnEpoch;
    }

    public boolean isGameSessionActive() {
        // A session is open only with a logic state, a game ID and no shutdown under way.
        return logic != null && !sMyGameID.isEmpty() && !bShuttingDown;
    }

    public void startAITurnAfterIntroIfTheirs() {
        // The last move is restored only when the stored message is for the game being opened. The
        // AI check is scheduled after iAIAutoPlay seconds, and isAITurn decides then whether the
        // AI acts.
        StartExistingGameMessage start = storedStartExistingMessage;
        if (start != null && start.GameID.equals(sMyGameID)) {
            sLastFrombX = start.LfrombX;
            sLastFrombY = start.LfrombY;
            sLastDestbX = start.LdestbX;
            sLastDestbY = start.LdestbY;
        }
        fAITurnDelay = iAIAutoPlay;
        CheckOthelloPass(); // the restored discs are placed (the server sends them before StartExisting)
    }

    /** Othello: the game ends when neither side can move; a side with no move passes
     *  (the AI passes itself, through MakeBestMove and aiPassTurn). */
    private void CheckOthelloPass() {
        // The stalemate check runs first. If the game goes on, it is the local player's turn and
        // they have no move, the turn passes to the other colour.
        if (logic instanceof OthelloState) {
            ((OthelloState) logic).CheckIfStalemate();
            if (!GameOver && isMyTurn() && !logic.CalcAllAttacks(sPlayerToGoNext)) {
                comms.switchPlayer(sMyGameID, sMyGameType, sMyName, sOpponentName, "W".equals(sPlayerToGoNext) ? "B" : "W");
            }
        }
    }

    private boolean isAITurn() {
        // The AI moves for Black, or for both sides in an exhibition, and never while its own move
        // is under way.
        return bAIOn && !GameOver && !bAIMoveInProgress && logic != null
            && (bKindroidExhibition || "B".equals(sideToMove()));
    }

    private void UpdateAITurn(float tpf) {
        if (bAnimationsPending && !bIsBouncing) {
            bAnimationsPending = false;   // the queued bounce (and the shorter flips) have finished
        }
        // Waits while anything animates or a piece travels. && binds tighter than ||, so a modal
        // lock blocks only when the AI's own move did not set it.
        if (fAITurnDelay < 0 || bIsBouncing || bAnimationsPending || bMoveInProgress || bGlobalModal && !bAIMoveInProgress) {
            return;
        }
        // Counts down. The schedule is cancelled before the turn check, so a turn that is not the
        // AI's does nothing until the next move reschedules it.
        fAITurnDelay -= tpf;
        if (fAITurnDelay > 0) {
            return;
        }
        fAITurnDelay = -1;
        if (!isAITurn()) {
            return;
        }
        // The AI's turn takes the modal lock and disables the close button until its move arrives.
        // Chess asks the server for the move; the other games compute it locally from the last
        // move.
        bAIMoveInProgress = true;
        bGlobalModal = true;
        menuState.CloseButton.setIsEnabled(false);
        if ("Chess".equals(sMyGameType)) {
            logic.RequestAIMoveFromServer();
        } else {
            String extra = sAIExtra;
            sAIExtra = "";
            logic.MakeBestMove(sLastFrombX, sLastFrombY, sLastDestbX, sLastDestbY, extra);
        }
    }

    private void ApplyMoveMessage() {
        // One move per command; a move for another game, or with no game open, is dropped.
        MoveMessage m = moveMessages.poll();
        if (m == null || logic == null || !m.GameID.equals(sMyGameID)) {
            return;
        }
        // In PerformMove's result, FALSE means the same side moves again.
        Boolean r = logic.PerformMove(m.Name, m.destName, toInt(m.frombX), toInt(m.frombY), toFloat(m.fromx), toFloat(m.fromy),
            toFloat(m.fromz), toInt(m.destbX), toInt(m.destbY), toFloat(m.destx), toFloat(m.desty), toFloat(m.destz),
            m.AuxCommand, m.GamePosition);
        // An AUX step leaves the turn, the last move and the epoch unchanged.
        if ("AUX".equals(m.AuxCommand)) {
            return;
        }
        // Kept for the AI's next MakeBestMove.
        sLastFrombX = m.frombX;
        sLastFrombY = m.frombY;
        sLastDestbX = m.destbX;
        sLastDestbY = m.destbY;
        iAiTurnEpoch++;
        // The mover is the third character of the piece name, as in a disc named "XXW76" for White
        // in column 7, row 6. Names of two characters or fewer fall back to the side already to
        // move.
        String mover = m.Name.length() > 2 ? String.valueOf(m.Name.charAt(2)) : sPlayerToGoNext;
        if (Boolean.FALSE.equals(r)) {
            // A checkers multi-jump continues: the same side moves again.
            setPlayerToGoNext(mover);
            // The lock is freed. If the AI is to jump again, it moves after half a second with
            // "DOUBLEJUMP".
            bAIMoveInProgress = false;
            bGlobalModal = false;
            if (isAITurn()) {
                sAIExtra = "DOUBLEJUMP";
                fAITurnDelay = 0.5f;
            }
        } else {
            // The turn passes and Othello may pass it again. The AI's next turn is scheduled
            // unless the game ended.
            setPlayerToGoNext("W".equals(mover) ? "B" : "W");
            CheckOthelloPass();
            bAIMoveInProgress = false;
            bGlobalModal = false;
            if (menuState.CloseButton != null) {
                menuState.CloseButton.setIsEnabled(true);
            }
            // Only the client that made the move, or the pass and play device, sends the clock
            // change, so each move switches the clocks once. A finished game stops them.
            if (bIsThisGameTimed() && (bPassAndPlay || mover.equals(sMyColour))) {
                SendClockControl(GameOver ? "STOP" : "SWITCH");
            }
            if (!GameOver) {
                fAITurnDelay = iAIAutoPlay;
            }
        }
        // In pass and play without AI, the local colour follows the new side to move.
        if (bPassAndPlay && !bAIOn) {
            sMyColour = sideToMove();
            cMyColour = sMyColour.charAt(0);
        }
        UpdateHUD();
    }

    private static int toInt(String s) {
        // Null, blank and non-numeric text all give 0; the NullPointerException from trim is
        // caught with the rest.
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static float toFloat(String s) {
        // Follows the same rules as toInt and gives 0f.
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    //----------------------------------------------------------------------
    // Kindroid companions (every hook is cheap and safe when Kindroid is off)
    //----------------------------------------------------------------------
    public KindroidClient kindroidClient = new KindroidClient();
    /**
     * The companion picked for the open game; defaultSpeaker fills it from preferences when none
     * was picked.
     */
    private Globals.KindroidEntry kindroidSelected;
    /**
     * The exhibition pair and their clients, set by setKindroidExhibitionPair or
     * StartExhibitionBanter.
     */
    private Globals.KindroidEntry kindroidWhite;
    private Globals.KindroidEntry kindroidBlack;
    private KindroidClient kindroidWhiteClient;
    private KindroidClient kindroidBlackClient;
    /**
     * Claimed by one line at a time with compareAndSet and released in the finally block of
     * showKindroidChatAs.
     */
    private final java.util.concurrent.atomic.AtomicBoolean kindroidSpeaking = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Holds at most one move; a later hold replaces an earlier one that was not released.
     */
    private final java.util.concurrent.atomic.AtomicReference<Runnable> kindroidHeldMove = new java.util.concurrent.atomic.AtomicReference<>();
    private volatile boolean bKindroidGateOpen = true;
    /**
     * When the last move line was allowed; it sets the 20-second spacing in
     * kindroidShouldSpeakMove.
     */
    private long lastKindroidMoveLineMs = 0;

    public boolean isBlankOpponentName(String name) {
        // The text "null" counts as blank, as do null and whitespace.
        return name == null || name.trim().isEmpty() || name.trim().equals("null");
    }

    private Globals.KindroidEntry findKindroid(String id, String name) {
        // Reads the roster from preferences on each call. It matches by ID when one is given, else
        // by name, and returns the first match or null.
        for (Globals.KindroidEntry e : Globals.loadKindroidRoster()) {
            if ((!isBlankOpponentName(id) && e.id.equals(id)) || (isBlankOpponentName(id) && e.name.equals(name))) {
                return e;
            }
        }
        return null;
    }

    public boolean isKindroidCompanionConfigured(String id, String name) {
        // Needs both a saved API key and a roster entry for this companion.
        return !Globals.loadPrefString("kindroidApiKey", "").isEmpty() && findKindroid(id, name) != null;
    }

    public void canJoinKindroidGame(String gameID, String name, String id, String opponentType) {
        // Only explains how to add the companion; the game is not opened.
        ShowAlert("Companion not set up", "This game is with the companion " + name + ". Add it under Options, then Kindroid,"
            + " with your Kindroid API key, then open the game again.", "", "Dismiss", "", 10f);
    }

    public void selectKindroidForGame(String id, String name) {
        // Credentials and voice change only for a known companion. The player's name and ID are
        // passed on in every case, with the ID empty when there is no session.
        Globals.KindroidEntry e = findKindroid(id, name);
        if (e != null) {
            kindroidSelected = e;
            kindroidClient.setCredentials(Globals.loadPrefString("kindroidApiKey", ""), e.id, e.name);
            KindroidTts.setActiveVoiceConfig(e.voiceId, KindroidTts.activeModel());
        }
        kindroidClient.setHumanName(sMyName);
        kindroidClient.setPlayerId(firebaseSession == null ? "" : firebaseSession.getLocalId());
    }

    /** The two companions of an exhibition game (White, Black). */
    public void setKindroidExhibitionPair(Globals.KindroidEntry white, Globals.KindroidEntry black) {
        // Each side gets its own client with the shared API key.
        String key = Globals.loadPrefString("kindroidApiKey", "");
        kindroidWhite = white;
        kindroidBlack = black;
        kindroidWhiteClient = new KindroidClient();
        kindroidWhiteClient.setCredentials(key, white.id, white.name);
        kindroidBlackClient = new KindroidClient();
        kindroidBlackClient.setCredentials(key, black.id, black.name);
    }

    public String kindroidDisplayName() {
        // Falls back to the saved name, then to a fixed default.
        if (kindroidSelected != null) {
            return kindroidSelected.name;
        }
        String name = Globals.loadPrefString("kindroidAiName", "");
        return name.isEmpty() ? "Kindroid" : name;
    }

    private Globals.KindroidEntry defaultSpeaker() {
        // Built once from the saved companion ID and display name, then kept. It has no voice ID,
        // so kindroidSpeak uses the default voice.
        if (kindroidSelected == null) {
            kindroidSelected = new Globals.KindroidEntry();
            kindroidSelected.id = Globals.loadPrefString("kindroidAiId", "");
            kindroidSelected.name = kindroidDisplayName();
        }
        return kindroidSelected;
    }

    public String kindroidSideOf(String colour) {
        // White is the "human" side and every other colour the "ai" side, even in an exhibition
        // where both sides are companions.
        return "W".equals(colour) ? "human" : "ai";
    }

    public KindroidClient kindroidClientForMove(String side) {
        // In an exhibition each side has its own client; otherwise one client serves both sides.
        if (bKindroidExhibition && kindroidWhiteClient != null) {
            return "human".equals(side) ? kindroidWhiteClient : kindroidBlackClient;
        }
        return kindroidClient;
    }

    public KindroidClient kindroidClientForColour(String colour) {
        return kindroidClientForMove("W".equals(colour) ? "human" : "ai");
    }

    public Globals.KindroidEntry kindroidSpeakerForMove(String side) {
        if (bKindroidExhibition && kindroidWhite != null) {
            return "human".equals(side) ? kindroidWhite : kindroidBlack;
        }
        return defaultSpeaker();
    }

    public Globals.KindroidEntry kindroidSpeakerForColour(String colour) {
        return kindroidSpeakerForMove("W".equals(colour) ? "human" : "ai");
    }

    /** White's name on the HUD: an exhibition's White is the companion the picker set, not the game's Player1 (who started it). */
    public String whiteName() {
        return bKindroidExhibition ? kindroidSpeakerForColour("W").name : Player1;
    }

    public String kindroidPerspectiveForMove(String side) {
        // In an exhibition, every move is seen from the "ai" side.
        return bKindroidExhibition ? "ai" : side;
    }

    public boolean kindroidIsSpeaking() {
        return kindroidSpeaking.get();
    }

    public boolean kindroidClaim() {
        // True only for the caller that turned the flag on; the others must not speak.
        return kindroidSpeaking.compareAndSet(false, true);
    }

    public boolean kindroidShouldSpeakMove(boolean notable) {
        // Notable moves always speak; others at most once per 20 seconds. Lines at 0 s and 15 s
        // give one spoken line, and a third at 25 s speaks again.
        long now = System.currentTimeMillis();
        if (notable || now - lastKindroidMoveLineMs > 20000) {
            lastKindroidMoveLineMs = now;
            return true;
        }
        return false;
    }

    public boolean kindroidExhibitionSpeakNow(boolean notable) {
        // Outside an exhibition it always speaks. Inside one, notable moves always speak and
        // others half the time at random.
        return !bKindroidExhibition || notable || FastMath.nextRandomFloat() < 0.5f;
    }

    public boolean kindroidExhibitionMayTalk(boolean notable) {
        return kindroidExhibitionSpeakNow(notable);
    }

    public void kindroidHoldMove(Runnable doMove) {
        kindroidHeldMove.set(doMove);
    }

    public void kindroidReleaseMove() {
        // Takes the held move once and runs it on the render thread.
        Runnable r = kindroidHeldMove.getAndSet(null);
        if (r != null) {
            enqueue(() -> { r.run(); return null; });
        }
    }

    public void kindroidReleaseGate() {
        bKindroidGateOpen = true;
    }

    /** Shows the companion's line in the game's chat, then runs the held move. */
    public void showKindroidChatAs(Globals.KindroidEntry who, String text, boolean releaseHeldMove, String category, String source) {
        // Text with no source, or from a "fixed local fallback", is replaced by
        // Mc3Commentary.choose for the category. The chat line goes to the render thread and the
        // speech to the voice queue. The finally block frees the speaking claim, releases a held
        // move when asked, and reopens the exhibition gate, even when the text is blank or a step
        // throws.
        try {
            if (text != null && !text.trim().isEmpty()) {
                String name = who == null || who.name.isEmpty() ? kindroidDisplayName() : who.name;
                String line = source == null || source.isEmpty() || source.startsWith("fixed local fallback")
                    ? Mc3Commentary.choose(category, text.trim()) : text.trim();
                enqueue(() -> { menuState.addChatLine(name + ": " + line); return null; });
                kindroidSpeak(who, line, category);
            }
        } finally {
            kindroidSpeaking.set(false);
            if (releaseHeldMove) {
                kindroidReleaseMove();
            }
            if (bKindroidExhibition) {
                kindroidReleaseGate();
            }
        }
    }

    /** A typed line to the companion (in an exhibition, to both companions' group chat); the reply is shown. */
    private void ChatWithCompanion(String text) {
        // The line is shown and passed to fact extraction at once; the reply is fetched on its own
        // thread. In an exhibition with a group, each reply line is voiced by the companion whose
        // ID sent it, and a group error is shown after them. Otherwise an empty reply shows the
        // client's last error.
        menuState.addChatLine(sMyName + ": " + text);
        PlayerFactExtraction.afterPlayerLine(this, text);
        new Thread(() -> {
            KindroidGroupSession group = kindroidGroup;
            if (bKindroidExhibition && group != null) {
                KindroidGroupSession.Result result = group.chat(text);
                for (KindroidGroupSession.Line line : result.lines) {
                    showKindroidChatAs(line.aiId.equals(kindroidBlack.id) ? kindroidBlack : kindroidWhite, line.text, false, "chat", "group");
                }
                if (!result.error.isEmpty()) {
                    enqueue(() -> { menuState.addChatLine("(" + result.error + ")"); return null; });
                }
                return;
            }
            String reply = kindroidClient.chat(text);
            if (reply == null || reply.trim().isEmpty()) {
                String error = kindroidClient.lastChatError();
                enqueue(() -> { menuState.addChatLine("(" + kindroidDisplayName() + " did not answer: " + error + ")"); return null; });
            } else {
                showKindroidChatAs(defaultSpeaker(), reply, false, "chat", "kindroid");
            }
        }, "kindroid-chat").start();
    }

    /** An exhibition's two companions share a Kindroid group chat (its id saved per pair); they greet the match. */
    private void StartExhibitionBanter() {
        // Without a pair, Black is the roster entry whose ID is Player2QBID and White the first
        // other entry; with either missing there is no banter.
        if (kindroidWhite == null || kindroidBlack == null) {
            List<Globals.KindroidEntry> roster = Globals.loadKindroidRoster();
            for (Globals.KindroidEntry e : roster) {
                if (e.id.equals(Player2QBID)) {
                    kindroidBlack = e;
                } else if (kindroidWhite == null) {
                    kindroidWhite = e;
                }
            }
            if (kindroidWhite == null || kindroidBlack == null) {
                return;
            }
            setKindroidExhibitionPair(kindroidWhite, kindroidBlack);
        }
        // A previous group is closed before a new one starts.
        if (kindroidGroup != null) {
            kindroidGroup.close();
            kindroidGroup = null;
        }
        // The group ID is saved per pair; without one, the companions stay quiet at the start.
        String groupId = Globals.loadPrefString(KindroidGroupSession.preferenceKey(kindroidWhite.id, kindroidBlack.id), "");
        if (groupId.isEmpty()) {
            return;
        }
        KindroidGroupSession group = new KindroidGroupSession(Globals.loadPrefString("kindroidApiKey", ""), groupId, sMyGameID,
            sMyGameType, kindroidWhite, kindroidBlack, sMyName);
        kindroidGroup = group;
        // The welcome runs on its own thread, and each line is spoken by its sender.
        new Thread(() -> {
            KindroidGroupSession.Result result = group.welcome(kindroidWhite.id, "The " + sMyGameType + " match begins.");
            for (KindroidGroupSession.Line line : result.lines) {
                showKindroidChatAs(line.aiId.equals(kindroidBlack.id) ? kindroidBlack : kindroidWhite, line.text, false, "banter", "group");
            }
        }, "kindroid-banter").start();
    }

    /**
     * Volatile because the chat thread reads it while the render thread replaces it.
     */
    private volatile KindroidGroupSession kindroidGroup;

    //----------------------------------------------------------------------
    // Companion speech: spoken lines, dictation, voice calls
    //----------------------------------------------------------------------
    /** The last WAV handed to playKindroidWavFile (what was said last). */
    public volatile java.io.File lastKindroidWav;
    /**
     * One daemon thread speaks lines in the order they were queued and does not keep the program
     * alive at exit.
     */
    private final java.util.concurrent.ExecutorService kindroidVoice = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "kindroid-voice");
        t.setDaemon(true);
        return t;
    });
    private KindroidMic kindroidMic;
    private KindroidVoiceCall kindroidCall;

    /** Speaks a companion's line in its voice, one line after another. */
    private void kindroidSpeak(Globals.KindroidEntry who, String text, String category) {
        // Companions with no voice ID get the default voice. After playing, the thread sleeps for
        // the clip's length, so the next queued line starts only when this one ends; an interrupt
        // keeps its flag.
        kindroidVoice.execute(() -> {
            java.io.File wav = who == null || who.voiceId.isEmpty() ? KindroidTts.speakToWav(text, category)
                : KindroidTts.speakToWavDetailed(text, category, who.voiceId, KindroidTts.activeModel(), 1f).wav;
            if (wav != null) {
                playKindroidWavFile(wav);
                try {
                    Thread.sleep(Math.max(0, KindroidTts.audioMs(wav)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /** The chat's microphone: listens until pressed again, then sends what was said to the companion. */
    public void ToggleKindroidDictation() {
        // A second press while listening stops it. The transcript goes through SendChat on the
        // render thread, so the usual chat rules apply, and empty transcripts are dropped.
        if (kindroidMic != null && kindroidMic.isRunning()) {
            kindroidMic.stop();
            return;
        }
        kindroidMic = new KindroidMic(new KindroidMic.Listener() {
            public void onTranscript(String text) {
                if (!text.trim().isEmpty()) {
                    enqueue(() -> { SendChat(text); return null; });
                }
            }

            public void onError(String message) {
                GUIMessage(message);
            }
        });
        kindroidMic.start();
        GUIMessage("Listening... press Mic again to send.");
    }

    /** Calls the companion (voice or video), or hangs up the call under way. */
    public void ToggleKindroidCall(boolean video) {
        // A second call while one runs hangs up. Status lines show for eight seconds, and the
        // heard and replied lines go to the chat on the render thread.
        if (kindroidCall != null && kindroidCall.isRunning()) {
            kindroidCall.stop();
            return;
        }
        kindroidCall = new KindroidVoiceCall(kindroidClient, video, new KindroidVoiceCall.Listener() {
            public void onStatus(String line) {
                GUIMessage(line, 8f, false);
            }

            public void onUserHeard(String transcript) {
                enqueue(() -> { menuState.addChatLine(sMyName + ": " + transcript); return null; });
            }

            public void onReply(String text) {
                enqueue(() -> { menuState.addChatLine(kindroidDisplayName() + ": " + text); return null; });
            }

            public void playWav(java.io.File wav) {
                playKindroidWavFile(wav);
            }
        });
        kindroidCall.start();
    }

    public void kindroidSpeakIfFree(String text, String category) {
        kindroidSpeakIfFreeAs(defaultSpeaker(), text, category, "");
    }

    public void kindroidSpeakIfFree(String text, String category, String source) {
        kindroidSpeakIfFreeAs(defaultSpeaker(), text, category, source);
    }

    public void kindroidSpeakIfFreeAs(Globals.KindroidEntry who, String text, String category, String source) {
        // Does nothing with companions off. If another line holds the claim, this one is dropped,
        // but in an exhibition the gate is reopened.
        if (!bKindroidOn) {
            return;
        }
        if (kindroidClaim()) {
            showKindroidChatAs(who, text, false, category, source);
        } else if (bKindroidExhibition) {
            kindroidReleaseGate();
        }
    }

    public void announceKindroidGameOver(String winner) {
        if (!bKindroidOn) {
            return;
        }
        // winner is "draw", "human", or anything else for the companion's win.
        String text = "draw".equals(winner) ? "A draw! Well played." : "human".equals(winner)
            ? "You got me this time, " + sMyName + "." : "That one's mine. Another game?";
        kindroidSpeakIfFree(text, "gameover");
    }

    public void announceKindroidBlocked() {
        if (bKindroidOn) {
            kindroidSpeakIfFree("I'm boxed in with no move left. You win this one.", "blocked");
        }
    }

    //----------------------------------------------------------------------
    // Shutdown
    //----------------------------------------------------------------------
    public void closeAll(String reason) {
        // Marks shutdown and closes the connection, then stop() ends the application loop.
        bShuttingDown = true;
        if (comms != null) {
            comms.closeClient();
        }
        stop();
    }
}
