package com.cyvonor.ChatterGames;

import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import stubs.FirebaseStub;
import stubs.GameServer;
import stubs.KindroidStub;
import stubs.SpeechStub;
import tonegod.gui.core.Element;

/** Starts the game server stand-in and headless clients for the tests. */
class ClientTestSupport {

    /**
     * One server is shared by every client in the JVM, and stopServer clears it.
     */
    static GameServer server;

    static void writeSettings(String extra) throws IOException {
        try (FileWriter w = new FileWriter("local.properties")) {
            // local.properties in the working directory is rewritten each time. Each line of extra
            // must end in a newline.
            w.write("game.server.host=127.0.0.1\n" + extra);
        }
    }

    /** Settings that point the client at the Firebase, Kindroid and speech stand-ins; ttsProxy null means ElevenLabs is called directly. */
    static void writeStandInSettings(FirebaseStub firebase, KindroidStub kindroid, SpeechStub speech, String ttsProxy) throws IOException {
        String base = "http://127.0.0.1:" + speech.port();
        writeSettings("firebase.auth.url=http://127.0.0.1:" + firebase.port() + "\nfirebase.api.key=local\n"
            + "kindroid.base.url=http://127.0.0.1:" + kindroid.port() + "/v1/\n"
            + (ttsProxy == null ? "" : "tts.proxy.url=" + base + ttsProxy + "\n")
            + "stt.proxy.url=" + base + "/stt\npiper.proxy.url=" + base + "/piper\n"
            + "elevenlabs.base.url=" + base + "\nelevenlabs.api.key=sk_test\nelevenlabs.meta.proxy.url=" + base + "/meta\n");
    }

    static void startServer() throws IOException {
        // This does nothing once a server is running. Otherwise it makes up to 71 tries, one
        // second apart, to outlast TIME_WAIT.
        for (int attempt = 0; server == null; attempt++) {
            try {
                // The ports are fixed at 9743 and 9744.
                server = GameServer.start(9743, 9744);
            } catch (Exception portStillClosing) {
                // A connection the server closed keeps the port in TIME_WAIT for up to a minute.
                if (attempt == 70) {
                    throw portStillClosing;
                }
                try { Thread.sleep(1000); } catch (InterruptedException e) { throw new IOException(e); }
            }
        }
        // Starting a server locks jME's serializer registry; the clients in this JVM register again on connect.
        com.jme3.network.serializing.Serializer.setReadOnly(false);
    }

    private static final java.util.List<Main> clients = new java.util.ArrayList<>();

    /** The clients close their connections first, so that the server's port is free again at once. */
    static void stopServer() {
        for (Main app : clients) {
            app.stop(true);
        }
        clients.clear();
        // This pause lets the clients' disconnects reach the server before it stops.
        try { Thread.sleep(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A client with its own home directory (its own saved player and preferences). */
    static Main startClient(String home) {
        return startClient(home, JmeContext.Type.Headless);
    }

    /** A client of the given context type; a Display client has a real window (OpenGL and OpenAL) and needs a display. */
    static Main startClient(String home, JmeContext.Type type) {
        new File(home).mkdirs();
        // user.home is JVM-wide. It is set to this client's directory just before the client is
        // made and started.
        System.setProperty("user.home", new File(home).getAbsolutePath());
        Main app = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setResolution(1280, 720);
        settings.setFrameRate(60);
        if (type == JmeContext.Type.Headless) {
            // A headless client gets no audio renderer.
            settings.setAudioRenderer(null);
        }
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(type);
        clients.add(app);
        return app;
    }

    /** The game server, and a client signed in to a new account (its own home) with animations off. */
    static Main startSignedIn(String home, String displayName) throws Exception {
        writeSettings("");
        startServer();
        // nanoTime keeps both the home directory and the email new on every run.
        long n = System.nanoTime();
        Main app = startClient("home-" + home + "-" + n);
        createAccount(app, home + n + "@example.com", displayName);
        // With animations off, moves finish without flights.
        onRender(app, () -> { app.bIsAnimationsOn = false; return null; });
        return app;
    }

    /** Asks the server for a new game; its echo opens it. */
    static void requestGame(Main app, String gameType, String opponentType, String opponentName, String clock) throws Exception {
        onRender(app, () -> {
            app.getComms().sendStartMessage(gameType, app.sMyName, opponentName, app.sMyQBID, "", opponentType, "", clock);
            return null;
        });
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait polls every 50 ms for up to 20 seconds. It returns false rather than throwing,
        // so callers assert on the result.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static <T> T onRender(Main app, Callable<T> task) throws Exception {
        // This blocks until the render thread has run the task. A failure in the task comes back
        // wrapped by get().
        return app.enqueue(task).get();
    }

    static Element element(Main app, String uid) {
        while (true) {
            try {
                // The element is null until the screen exists.
                return app.screen == null ? null : app.screen.getElementById(uid);
            } catch (java.util.ConcurrentModificationException renderThreadAddingOne) {
                // the screen's element lists changed while they were read from this thread: read again
            }
        }
    }

    static boolean visible(Main app, String uid) {
        Element e = element(app, uid);
        if (e == null || !e.getIsVisible()) {
            return false;
        }
        // An element counts as visible only if every ancestor is visible too.
        for (Element p = e.getElementParent(); p != null; p = p.getElementParent()) {
            if (!p.getIsVisible()) {
                return false;
            }
        }
        return true;
    }

    /** Creates an account through the sign-in page and waits for the lobby. */
    static void createAccount(Main app, String email, String name) throws Exception {
        if (!waitFor(() -> visible(app, "SignInForm"))) {
            throw new AssertionError("no sign-in page");
        }
        onRender(app, () -> { app.SignIn(email, "secret1", name, true); return null; });
        if (!waitFor(() -> visible(app, "LobbyPage"))) {
            throw new AssertionError("no lobby after creating " + email);
        }
    }
}
