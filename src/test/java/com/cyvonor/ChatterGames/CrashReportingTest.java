/*
 * Checks that a sign-in rejected by the FirebaseStub server is reported through Main's
 * java.util.logging logger. Settings point the client at the stub, and a handler collects every
 * logged message. The test then waits until the exact crash-report line appears. The handler is
 * removed in finally because the logger is shared by the whole JVM.
 */
package com.cyvonor.ChatterGames;

import static com.cyvonor.ChatterGames.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import stubs.FirebaseStub;

class CrashReportingTest {

    @Test
    void aFailedSignInIsRecordedInTheLog() throws Exception {
        FirebaseStub firebase = FirebaseStub.start(0);
        writeSettings("firebase.auth.url=http://127.0.0.1:" + firebase.port() + "\nfirebase.api.key=test\n");
        startServer();
        // A copy-on-write list, because log records can be published from other threads while
        // waitFor reads it.
        List<String> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { records.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(Main.class.getName()).addHandler(handler);
        Main app = startClient("home-crash-" + System.nanoTime());
        try {
            assertTrue(waitFor(() -> visible(app, "SignInForm")));
            onRender(app, () -> { app.SignIn("nobody@example.com", "wrong-password", "", false); return null; });
            assertTrue(waitFor(() -> records.contains("[crash report] AUTH_SIGN_IN")));
        } finally {
            Logger.getLogger(Main.class.getName()).removeHandler(handler);
            app.stop();
            stopServer();
            firebase.stop();
        }
    }
}
