/*
 * Signs accounts in and up through Firebase Authentication's REST endpoints, renews ID tokens, and
 * stores the resulting session in the preferences as one JSON string. signIn and signUp both go
 * through account(), which posts a JSON body, builds a new FirebaseSession from the reply and
 * saves it. refreshToken posts a form body and updates the session it is given. post() adds the
 * API key to every URL and turns any non-2xx reply into an IOException. restore() reads back what
 * save() last wrote.
 */
package com.cyvonor.Auth;

import com.cyvonor.ChatterGames.Globals;

import java.io.IOException;
import java.time.Instant;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Firebase Authentication over its REST API: sign in with email and password, refresh the ID token,
 * and keep the session in the preferences so that it is restored at start.
 */
public class FirebaseAuthClient {

    private final String baseUrl;
    private final String apiKey;
    private final OkHttpClient http = new OkHttpClient();

    public FirebaseAuthClient(String baseUrl, String apiKey) {
        // Only one trailing slash is dropped. Every path starts with "/", so baseUrl + path then
        // has no double slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = apiKey;
    }

    public FirebaseSession signIn(String email, String password) throws IOException {
        return account("/v1/accounts:signInWithPassword", new JSONObject().put("email", email).put("password", password), email);
    }

    /** Creates the account and signs it in. */
    public FirebaseSession signUp(String email, String password, String displayName) throws IOException {
        return account("/v1/accounts:signUp",
            new JSONObject().put("email", email).put("password", password).put("displayName", displayName), email);
    }

    private FirebaseSession account(String path, JSONObject body, String email) throws IOException {
        // This is set on the body object before it is sent, asking for the reply's tokens.
        // getString below throws JSONException if idToken, refreshToken or localId is missing from
        // the reply.
        body.put("returnSecureToken", true);
        JSONObject json = post(path, RequestBody.create(body.toString(), MediaType.get("application/json")));
        FirebaseSession session = new FirebaseSession();
        session.idToken = json.getString("idToken");
        session.refreshToken = json.getString("refreshToken");
        session.localId = json.getString("localId");
        session.email = json.optString("email", email);
        session.displayName = json.optString("displayName", "");
        // expiresIn is a string of seconds, and one hour is assumed when it is absent. For
        // example, "3600" gives now plus 3600 s. A value that is not a number throws
        // NumberFormatException.
        session.expiresAt = Instant.now().plusSeconds(Long.parseLong(json.optString("expiresIn", "3600")));
        save(session);
        return session;
    }

    /** Exchanges the refresh token for a new ID token; updates the session in place. */
    public void refreshToken(FirebaseSession session) throws IOException {
        // The token endpoint takes a form body and answers in snake_case (id_token, refresh_token,
        // user_id, expires_in), unlike the camelCase sign-in reply.
        JSONObject json = post("/v1/token", new FormBody.Builder()
            .add("grant_type", "refresh_token").add("refresh_token", session.refreshToken).build());
        session.idToken = json.getString("id_token");
        // If the reply has no new refresh token or user id, the old ones are kept.
        session.refreshToken = json.optString("refresh_token", session.refreshToken);
        session.localId = json.optString("user_id", session.localId);
        session.expiresAt = Instant.now().plusSeconds(Long.parseLong(json.optString("expires_in", "3600")));
        save(session);
    }

    private JSONObject post(String path, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(baseUrl + path + "?key=" + apiKey).post(body).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                String reason = text;
                try {
                    // A reply shaped as {"error":{"message":...}} gives just that message. Any
                    // other body keeps the raw text.
                    reason = new JSONObject(text).getJSONObject("error").getString("message");
                } catch (Exception notJson) {
                    // keep the raw text
                }
                throw new IOException("Firebase " + path + " failed: " + reason);
            }
            return new JSONObject(text);
        }
    }

    //----------------------------------------------------------------------
    // The session kept between runs
    //----------------------------------------------------------------------
    private static void save(FirebaseSession s) {
        // expiresAt is stored as epoch seconds under the key that restore() reads.
        JSONObject json = new JSONObject().put("idToken", s.idToken).put("refreshToken", s.refreshToken)
            .put("localId", s.localId).put("email", s.email).put("displayName", s.displayName)
            .put("expiresAt", s.expiresAt.getEpochSecond());
        Globals.savePrefString("firebaseSession", json.toString());
    }

    /** The session saved by the last sign-in or refresh, or null. */
    public static FirebaseSession restore() {
        String saved = Globals.loadPrefString("firebaseSession", "");
        if (saved.isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject(saved);
        FirebaseSession s = new FirebaseSession();
        s.idToken = json.optString("idToken", "");
        s.refreshToken = json.optString("refreshToken", "");
        s.localId = json.optString("localId", "");
        s.email = json.optString("email", "");
        s.displayName = json.optString("displayName", "");
        // Missing fields fall back to "", and a missing expiry falls back to the epoch, so
        // isValid() stays false until a refresh.
        s.expiresAt = Instant.ofEpochSecond(json.optLong("expiresAt", 0));
        // A session with no refresh token cannot be renewed, so it counts as no session.
        return s.refreshToken.isEmpty() ? null : s;
    }
}
