// Stand-in for Firebase Authentication's REST API (a sign-in service, not part of this project), written for
// ChatterGames from the client's calls: accounts:signUp, accounts:signInWithPassword and the securetoken
// refresh. Accounts are kept in memory; ID tokens are JWT-shaped (HS256 with a local key) and expire.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class FirebaseStub {

    private static class Account {
        String localId, email, password, displayName;
    }

    private final HttpServer http;
    private final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private final Map<String, Account> byRefreshToken = new ConcurrentHashMap<>();
    /**
     * The lifetime comes from the firebase.token.seconds system property, default 3600, whereas
     * the real service always reports 3600 seconds.
     */
    private final long lifetimeSecs = Long.getLong("firebase.token.seconds", 3600);
    private final byte[] key = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    private FirebaseStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static FirebaseStub start(int port) throws IOException {
        return new FirebaseStub(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FirebaseStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9780);
        System.out.println("[FirebaseStub] listening on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // Requests are matched on the end of the path only, and the key query parameter that
            // the real Firebase REST endpoints require is never read, so any API key or none is
            // accepted.
            if (path.endsWith("/accounts:signUp")) {
                JSONObject in = new JSONObject(body);
                String email = in.optString("email", "").trim().toLowerCase();
                // A missing or empty email fails here, whereas the real accounts:signUp creates an
                // anonymous account when given neither email nor password. No check on the email's
                // format is made either.
                if (email.isEmpty() || in.optString("password", "").length() < 6) {
                    error(ex, email.isEmpty() ? "INVALID_EMAIL" : "WEAK_PASSWORD : Password should be at least 6 characters");
                } else if (byEmail.containsKey(email)) {
                    error(ex, "EMAIL_EXISTS");
                } else {
                    Account a = new Account();
                    a.localId = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
                    a.email = email;
                    a.password = in.getString("password");
                    a.displayName = in.optString("displayName", "");
                    byEmail.put(email, a);
                    reply(ex, signedIn(a));
                }
            } else if (path.endsWith("/accounts:signInWithPassword")) {
                JSONObject in = new JSONObject(body);
                Account a = byEmail.get(in.optString("email", "").trim().toLowerCase());
                if (a == null) {
                    error(ex, "EMAIL_NOT_FOUND");
                } else if (!a.password.equals(in.optString("password", ""))) {
                    error(ex, "INVALID_PASSWORD");
                } else {
                    reply(ex, signedIn(a));
                }
            } else if (path.endsWith("/token")) {
                Map<String, String> form = new HashMap<>();
                for (String kv : body.split("&")) {
                    String[] p = kv.split("=", 2);
                    if (p.length == 2) {
                        form.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
                    }
                }
                // Each refresh token is removed when it is used and a new one is issued, so it
                // works only once; real Firebase refresh tokens stay usable across refreshes.
                Account a = byRefreshToken.remove(form.getOrDefault("refresh_token", ""));
                if (!"refresh_token".equals(form.get("grant_type")) || a == null) {
                    error(ex, "INVALID_REFRESH_TOKEN");
                } else {
                    String refresh = newRefreshToken(a);
                    reply(ex, new JSONObject().put("id_token", idToken(a)).put("refresh_token", refresh)
                        .put("expires_in", String.valueOf(lifetimeSecs)).put("user_id", a.localId).put("token_type", "Bearer"));
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            error(ex, "INVALID_ARGUMENT : " + e.getMessage());
        }
    }

    private JSONObject signedIn(Account a) throws Exception {
        return new JSONObject().put("kind", "identitytoolkit#VerifyPasswordResponse").put("localId", a.localId)
            .put("email", a.email).put("displayName", a.displayName).put("idToken", idToken(a))
            .put("refreshToken", newRefreshToken(a)).put("expiresIn", String.valueOf(lifetimeSecs)).put("registered", true);
    }

    private String newRefreshToken(Account a) {
        String token = UUID.randomUUID().toString();
        byRefreshToken.put(token, a);
        return token;
    }

    private String idToken(Account a) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("iss", "firebase-stand-in").put("sub", a.localId).put("user_id", a.localId)
            .put("email", a.email).put("name", a.displayName).put("iat", now).put("exp", now + lifetimeSecs)
            .put("firebase", new JSONObject().put("sign_in_provider", "password"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signingInput = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return signingInput + "." + b64.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
    }

    private static void error(HttpExchange ex, String message) throws IOException {
        send(ex, 400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", message)));
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, json);
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
