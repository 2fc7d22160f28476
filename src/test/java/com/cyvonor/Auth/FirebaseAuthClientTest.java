/*
 * Tests FirebaseAuthClient against a FirebaseStub that is started before each test and stopped
 * after it, with the client pointed at the port the stub reports. One test signs up and signs in,
 * then checks that the session matches the created account and that the static restore returns the
 * same ID token. The other refreshes a session in place and checks that the refresh token it
 * replaced is then refused.
 */
package com.cyvonor.Auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.FirebaseStub;

class FirebaseAuthClientTest {

    private FirebaseStub stub;
    private FirebaseAuthClient auth;

    @BeforeEach
    void start() throws IOException {
        stub = FirebaseStub.start(0);
        auth = new FirebaseAuthClient("http://127.0.0.1:" + stub.port(), "test-key");
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    @Test
    void createdAccountSignsInAndTheSessionIsRestored() throws Exception {
        FirebaseSession created = auth.signUp("dee@example.com", "secret1", "Dee");
        FirebaseSession session = auth.signIn("dee@example.com", "secret1");
        assertEquals(created.getLocalId(), session.getLocalId());
        assertEquals("Dee", session.getDisplayName());
        assertTrue(session.isValid());
        // The ID token must have three dot-separated parts, in the shape of a JWT.
        assertEquals(3, session.getIdToken().split("\\.").length);
        // restore() is called with no client and no arguments, yet it must yield the token of the
        // sign-in just made.
        assertEquals(session.getIdToken(), FirebaseAuthClient.restore().getIdToken());
    }

    @Test
    void refreshReplacesTheTokensInPlace() throws Exception {
        FirebaseSession session = auth.signUp("fay@example.com", "secret1", "Fay");
        String oldToken = session.getIdToken();
        String oldRefresh = session.getRefreshToken();
        // Waits past a full second before refreshing, because the test expects the new ID token to
        // differ from the old one.
        Thread.sleep(1100);
        auth.refreshToken(session);
        assertNotEquals(oldToken, session.getIdToken());
        assertNotEquals(oldRefresh, session.getRefreshToken());
        assertTrue(session.isValid());
        assertThrows(IOException.class, () -> auth.refreshToken(copyWithRefresh(oldRefresh)));
    }

    /**
     * Builds a bare session with only its refreshToken field set; the test reaches the field
     * directly because it is in the same package.
     */
    private static FirebaseSession copyWithRefresh(String refresh) {
        FirebaseSession s = new FirebaseSession();
        s.refreshToken = refresh;
        return s;
    }
}
