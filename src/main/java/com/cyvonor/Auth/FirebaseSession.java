/*
 * Holds one signed-in account's tokens and details. FirebaseAuthClient fills the package-private
 * fields, and the getters and expiry checks read them.
 */
package com.cyvonor.Auth;

import java.time.Duration;
import java.time.Instant;

/**
 * A signed-in Firebase account: ID token, refresh token and the account's details.
 */
public class FirebaseSession {

    String idToken = "";
    String refreshToken = "";
    String localId = "";
    String email = "";
    String displayName = "";
    String providerId = "password";
    /**
     * The epoch default makes a session that was never filled count as expired.
     */
    Instant expiresAt = Instant.EPOCH;

    public String getIdToken() { return idToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getLocalId() { return localId; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public String getProviderId() { return providerId; }

    public boolean isValid() {
        return !idToken.isEmpty() && Instant.now().isBefore(expiresAt);
    }

    public boolean isExpiringSoon(Duration margin) {
        // Returns true once now plus margin passes expiresAt. For example, with a five-minute
        // margin, a token with four minutes left already counts.
        return Instant.now().plus(margin).isAfter(expiresAt);
    }

    public String describeExpiry() {
        long secs = Duration.between(Instant.now(), expiresAt).getSeconds();
        return secs >= 0 ? "valid for " + secs / 60 + " min" : "expired " + (-secs) / 60 + " min ago";
    }
}
