/*
 * Runs the chat beside a board-game match inside a remote group conversation, binding one group ID
 * to one match and its two seated AI participants. Each public exchange takes the group's fair
 * lock and sends a one-time boundary message. It then posts controller or human text, asks the
 * group whose turn it is, and fetches that participant's reply, repeating for chat. Every request
 * goes through a Transport (live OkHttp or a test seam) wrapped in withRateLimit, and any failure
 * is latched so checkActive refuses later calls. When a streamed reply comes back empty, paged
 * history read before and after the request is used to recover exactly one new saved reply. Static
 * helpers build order-independent preference keys for player pairs, list saved groups, and resolve
 * speaker hints from a group's history.
 */
package com.cyvonor.ChatterGames;

import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ephemeral adapter for Kindroid's group-chat API. A supplied group
 * contains both players; onboarding and later exchanges therefore share the
 * same group transcript.
 */
public final class KindroidGroupSession implements AutoCloseable {
    /**
     * One fair lock per trimmed group ID, shared by every session on that group, so an old session
     * still finishing and its replacement never talk to the same group at once; entries are never
     * removed.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> GROUP_LOCKS =
            new ConcurrentHashMap<>();
    /**
     * Maps each trimmed group ID to its newest session; the constructor puts itself here and
     * closes whatever session it displaced.
     */
    private static final ConcurrentHashMap<String, KindroidGroupSession> ACTIVE_GROUPS =
            new ConcurrentHashMap<>();

    /** Single bounded client shared by all group requests. */
    private static final OkHttpClient HTTP = TlsTrust.applyTls(
            new OkHttpClient.Builder()
            /*
             * Requests are not retried automatically, so a dropped connection
             * is reported instead of possibly duplicating a generation.
             */
            .retryOnConnectionFailure(false)
            .connectTimeout(Duration.ofSeconds(10))
            .readTimeout(Duration.ofSeconds(120))
            .writeTimeout(Duration.ofSeconds(30))
            .callTimeout(Duration.ofSeconds(180)))
            .build();

    /** Transport seam so orchestration can run without live HTTP calls. */
    interface Transport {
        /**
         * Returns the raw response text for an endpoint name such as "groupchats-get-turn";
         * request trims it and treats null as empty.
         */
        String post(String path, JSONObject body) throws Exception;

        /**
         * With the default false, aiResponse neither snapshots history nor attempts recovery, so
         * an empty reply fails at once.
         */
        default boolean supportsHistory() {
            return false;
        }

        /**
         * Receives the endpoint plus its query, for example
         * "get-chat-messages?group_id=…&limit=100".
         */
        default String get(String query) throws Exception {
            throw new UnsupportedOperationException("History unavailable");
        }
    }

    /**
     * One reply text paired with the participant ID the group selected for it.
     */
    public static final class Line {
        public final String aiId;
        public final String text;

        Line(String aiId, String text) {
            this.aiId = aiId;
            this.text = text;
        }
    }

    /**
     * Error is empty on success; on failure it holds the text from safeError, and lines may still
     * carry replies gathered before the failure.
     */
    public static final class Result {
        public final List<Line> lines;
        public final String error;

        Result(List<Line> lines, String error) {
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
            this.error = error;
        }
    }

    private final String groupId;
    private final String matchId;
    private final String whiteId;
    private final String blackId;
    private final String boundary;
    private final Transport transport;
    private final ReentrantLock lock;
    private volatile boolean active = true;
    private volatile String lastError = "";
    /**
     * Once set, failed is never cleared, so every later request on this session throws lastError
     * from checkActive; a new session is needed to continue.
     */
    private volatile boolean failed;
    /**
     * Holds only the first failure's text until consumeFailure takes it, so a polling caller sees
     * each session's first failure once.
     */
    private String pendingFailure;
    /**
     * Set only after the boundary message is accepted; begin runs at the start of every exchange,
     * so the boundary is sent at most once per session.
     */
    private boolean boundarySent;
    /**
     * Stays empty when built through the package-private constructor, so status text falls back to
     * "Kin" and name-based reply recovery has no names to use.
     */
    private Map<String, String> participantNames = Map.of();
    /** Transient status text for the UI. */
    private volatile String transientStatus = "";
    /** Timestamp after which the next history read starts. */
    private String historyCursor;

    /** Thrown on HTTP 429 with the server-requested delay, or -1 when unknown. */
    static final class RateLimited extends IllegalStateException {
        /**
         * A negative value makes withRateLimit fall back to its own exponential delays.
         */
        final long delayMillis;

        RateLimited(long delayMillis) {
            super("Group rate limit persists after bounded waiting; try later");
            this.delayMillis = delayMillis;
        }
    }

    public String transientStatus() {
        return transientStatus;
    }

    /** Return delay in milliseconds, or -1 when the header is absent/unusable. */
    static long retryAfterMillis(String value) {
        // A missing header yields -1 so the caller picks its own delay.
        if (value == null || value.isBlank()) {
            return -1;
        }
        try {
            // Integer-seconds form: "5" gives 5000 and "-2" gives 0; non-numbers and values too
            // large for multiplyExact fall through to the date form.
            return Math.max(0L, Math.multiplyExact(Long.parseLong(value.trim()), 1_000));
        } catch (RuntimeException ignored) {
            /* try the HTTP-date form next */
        }
        try {
            // HTTP-date form; a date already past gives 0, meaning retry at once, and anything
            // unparseable gives -1.
            long at = ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            return Math.max(0L, at - System.currentTimeMillis());
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    public KindroidGroupSession(String key, String groupId, String matchId,
            String game, Globals.KindroidEntry white, Globals.KindroidEntry black,
            String human) {
        // The boundary text is sent once, prefixed with the match tag, before the first context or
        // chat message; the live transport binds the key for every post and history read.
        this(groupId, matchId, white.id, black.id,
                "New independent " + game + " match " + matchId + ". " + white.name
                        + " plays White/Yellow; " + black.name + " plays Black/Red. "
                        + "They are opponents, not playing themselves. " + human + " is the human here "
                        + "with both of you and can join the chat. Use each other's names, respond "
                        + "to each other's actual remarks, enjoy friendly banter, and invite the human "
                        + "to join in. The game engine alone chooses legal moves and controls turns. "
                        + "Conversation turns do not change board turns. This is a new board, not a "
                        + "continuation of an old match; keep your friendships and conversation "
                        + "memories. This match is not saved.",
                new Transport() {
                    @Override
                    public String post(String path, JSONObject body) throws Exception {
                        return postHttp(key, path, body);
                    }

                    @Override
                    public boolean supportsHistory() {
                        return true;
                    }

                    @Override
                    public String get(String query) throws Exception {
                        return getHttp(key, query);
                    }
                });
        // Assigned after the delegating constructor has rejected equal trimmed IDs, which Map.of
        // needs since it throws on duplicate keys; by now the session is already registered as the
        // group's active one.
        participantNames = Map.of(
                white.id.trim(), white.name, black.id.trim(), black.name);
    }

    KindroidGroupSession(String groupId, String matchId, String whiteId,
            String blackId, String boundary, Transport transport) {
        // Comparing trimmed IDs treats, for example, "k1" and " k1 " as the same player and
        // rejects them.
        if (groupId == null || groupId.trim().isEmpty()
                || matchId == null || matchId.trim().isEmpty()
                || whiteId == null || blackId == null
                || whiteId.trim().isEmpty() || blackId.trim().isEmpty()
                || whiteId.trim().equals(blackId.trim())) {
            throw new IllegalArgumentException("Group and distinct players required");
        }
        this.groupId = groupId.trim();
        // matchId keeps its original spacing, so isActiveFor needs the exact string passed here.
        this.matchId = matchId;
        this.whiteId = whiteId.trim();
        this.blackId = blackId.trim();
        this.boundary = boundary;
        this.transport = transport;
        // Fair ordering hands the lock to waiting callers in arrival order.
        lock = GROUP_LOCKS.computeIfAbsent(this.groupId, ignored -> new ReentrantLock(true));
        // The displaced session's in-flight request runs on, but its next checkActive throws, and
        // its close leaves this new mapping untouched.
        KindroidGroupSession previous = ACTIVE_GROUPS.put(this.groupId, this);
        if (previous != null) {
            previous.close();
        }
    }

    /** A saved group ID with the names of the players stored for it. */
    public static final class SavedGroup {
        public final String groupId;
        public final List<String> names;

        public SavedGroup(String groupId, List<String> names) {
            this.groupId = groupId;
            this.names = Collections.unmodifiableList(new ArrayList<>(names));
        }
    }

    /**
     * AI speaker names and participant IDs observed in a group's history, and
     * whether more history remained unread.
     */
    public static final class SpokenHint {
        public final List<String> names;
        public final List<String> aiIds;
        public final boolean moreRemain;

        /**
         * Without IDs, observedRosterIndices can match roster entries only by a unique display
         * name.
         */
        public SpokenHint(List<String> names, boolean moreRemain) {
            this(names, List.of(), moreRemain);
        }

        public SpokenHint(List<String> names, List<String> aiIds,
                boolean moreRemain) {
            this.names = Collections.unmodifiableList(new ArrayList<>(names));
            this.aiIds = Collections.unmodifiableList(new ArrayList<>(aiIds));
            this.moreRemain = moreRemain;
        }
    }

    public static String preferenceKey(String firstId, String secondId) {
        // Trimmed IDs are sorted and joined with a newline before hashing into a name-based UUID,
        // so ("b","a") and ("a","b") give the same key and surrounding spaces do not change it.
        String a = firstId.trim();
        String b = secondId.trim();
        String pair = a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a;
        return "kindroidGroup."
                + UUID.nameUUIDFromBytes(pair.getBytes(StandardCharsets.UTF_8));
    }

    public static List<SavedGroup> savedGroups(List<Globals.KindroidEntry> roster,
            Function<String, String> lookup) {
        // Insertion order keeps groups and their names in the order roster pairs are visited.
        LinkedHashMap<String, LinkedHashSet<String>> byGroup = new LinkedHashMap<>();
        if (roster != null) {
            // Each unordered pair is tried once because j starts after i, so n entries cost up to
            // n(n−1)/2 lookups; lookup runs only for pairs with distinct non-blank IDs.
            for (int i = 0; i < roster.size(); i++) {
                for (int j = i + 1; j < roster.size(); j++) {
                    Globals.KindroidEntry first = roster.get(i);
                    Globals.KindroidEntry second = roster.get(j);
                    if (first == null || second == null || first.id == null
                            || second.id == null) {
                        continue;
                    }
                    String firstId = first.id.trim();
                    String secondId = second.id.trim();
                    if (firstId.isEmpty() || secondId.isEmpty()
                            || firstId.equals(secondId)) {
                        continue;
                    }
                    String groupId = lookup.apply(preferenceKey(firstId, secondId));
                    if (groupId == null || groupId.trim().isEmpty()) {
                        continue;
                    }
                    // Several pairs can point at one group: (A,B) and (A,C) both mapping to "g1"
                    // give a single SavedGroup with names [A, B, C], the set dropping the repeated
                    // A.
                    LinkedHashSet<String> names =
                            byGroup.computeIfAbsent(groupId.trim(),
                                    ignored -> new LinkedHashSet<>());
                    if (first.name != null && !first.name.trim().isEmpty()) {
                        names.add(first.name.trim());
                    }
                    if (second.name != null && !second.name.trim().isEmpty()) {
                        names.add(second.name.trim());
                    }
                }
            }
        }
        List<SavedGroup> saved = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> entry : byGroup.entrySet()) {
            saved.add(new SavedGroup(entry.getKey(),
                    new ArrayList<>(entry.getValue())));
        }
        return saved;
    }

    /**
     * Extract distinct AI speaker display names only. Message bodies are never
     * captured here.
     */
    public static List<String> spokenAiNames(String body) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // Null, blank or message-less bodies give an empty list; a body that is not a JSON object
        // throws from the JSONObject constructor.
        if (body == null || body.isBlank()) {
            return List.of();
        }
        JSONArray messages = new JSONObject(body).optJSONArray("messages");
        if (messages == null) {
            return List.of();
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            // A message counts as AI when either sender or sender_type is "ai", ignoring case.
            if (message == null || !("ai".equalsIgnoreCase(
                    message.optString("sender", ""))
                    || "ai".equalsIgnoreCase(message.optString("sender_type", "")))) {
                continue;
            }
            String name = message.optString("display_name", "").trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return List.copyOf(names);
    }

    static List<String> spokenAiIds(String body) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // Unlike spokenAiNames, only sender_type decides whether a message is from an AI, and the
        // body is parsed without a blank check.
        JSONArray messages = new JSONObject(body).optJSONArray("messages");
        if (messages == null) {
            return List.of();
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !"ai".equalsIgnoreCase(
                    message.optString("sender_type"))) {
                continue;
            }
            String sender = message.optString("sender").trim();
            // Generic sender labels are dropped so only concrete participant IDs remain,
            // deduplicated in first-seen order.
            if (!sender.isEmpty() && !List.of("ai", "user", "human")
                    .contains(sender.toLowerCase(Locale.ROOT))) {
                ids.add(sender);
            }
        }
        return List.copyOf(ids);
    }

    private static String normalizedSpeakerName(String name) {
        // NFKC folds compatibility characters, whitespace runs collapse to one space and case is
        // lowered, so "  Ana   Lu " and "ana lu" compare equal; null becomes "".
        return name == null ? "" : Normalizer.normalize(name.trim(), Normalizer.Form.NFKC)
                .replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Resolve observed hints conservatively. An explicit participant ID, or a
     * display name corresponding to exactly one current roster entry, selects
     * that Kin; ambiguous and unknown observations are ignored.
     */
    public static List<Integer> observedRosterIndices(
            List<Globals.KindroidEntry> roster, SpokenHint hint) {
        List<Integer> result = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        // First pass groups every non-blank ID under its normalized name, so a name shared by
        // several IDs can be recognised as ambiguous.
        Map<String, Set<String>> idsByName = new HashMap<>();
        for (Globals.KindroidEntry entry : roster) {
            if (entry == null || entry.id == null || entry.id.isBlank()) {
                continue;
            }
            idsByName.computeIfAbsent(normalizedSpeakerName(entry.name),
                    ignored -> new HashSet<>()).add(entry.id.trim());
        }
        Set<String> names = new HashSet<>();
        for (String name : hint.names) {
            names.add(normalizedSpeakerName(name));
        }
        for (int i = 0; i < roster.size(); i++) {
            Globals.KindroidEntry entry = roster.get(i);
            if (entry == null || entry.id == null || entry.id.isBlank()) {
                continue;
            }
            String id = entry.id.trim();
            String name = normalizedSpeakerName(entry.name);
            // idsByName always holds this name because the same entries filled it. Example: roster
            // [Ana(id1), Ana(id2), Bo(id3)] with hint names ["ANA", "bo"] and no IDs gives [2],
            // since "ana" maps to two IDs.
            boolean observed = hint.aiIds.contains(id)
                    || (!name.isBlank() && names.contains(name)
                            && idsByName.get(name).size() == 1);
            // seenIds keeps only the first index when the roster repeats an ID.
            if (observed && seenIds.add(id)) {
                result.add(i);
            }
        }
        return result;
    }

    public static SpokenHint readSpokenAiNames(String apiKey, String groupId)
            throws Exception {
        if (apiKey == null || apiKey.isBlank()
                || groupId == null || groupId.isBlank()) {
            throw new IllegalStateException("Enter an API key and group ID");
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        String cursor = null;
        boolean more = true;
        // Reads at most 10 pages of 100 messages, each starting after the previous page's
        // lastTimestamp; this static path calls getHttp directly, so a 429 surfaces as RateLimited
        // with no waiting.
        for (int page = 0; page < 10 && more; page++) {
            String path = "get-chat-messages?group_id="
                    + URLEncoder.encode(groupId.trim(), StandardCharsets.UTF_8)
                    + "&limit=100";
            if (cursor != null) {
                path += "&start_after_timestamp="
                        + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
            }
            String body = getHttp(apiKey, path);
            names.addAll(spokenAiNames(body));
            ids.addAll(spokenAiIds(body));
            JSONObject pageInfo = new JSONObject(body).optJSONObject("pagination");
            more = pageInfo != null && pageInfo.optBoolean("hasMore", false);
            // A missing lastTimestamp stops paging while more may still be true, which the hint
            // then reports as unread history.
            if (!more || pageInfo == null || pageInfo.isNull("lastTimestamp")) {
                break;
            }
            cursor = String.valueOf(pageInfo.get("lastTimestamp"));
        }
        return new SpokenHint(new ArrayList<>(names), new ArrayList<>(ids), more);
    }

    /** True only while this exact live group owns the requested match. */
    public boolean isActiveFor(String match) {
        // Both a closed session and a different match string give false.
        return active && matchId.equals(match);
    }

    public String lastError() {
        return lastError;
    }

    /** Returns and clears the first latched failure. */
    public synchronized String consumeFailure() {
        // Synchronized with fail, so a failure latched concurrently is neither lost nor returned
        // twice.
        String error = pendingFailure;
        pendingFailure = null;
        return error;
    }

    private synchronized void fail(Exception error) {
        // lastError always tracks the newest failure even though only the first is queued for
        // consumeFailure.
        lastError = safeError(error);
        if (!failed) {
            pendingFailure = lastError;
        }
        failed = true;
    }

    @Override
    public void close() {
        // In-flight calls are not interrupted; they stop at their next checkActive.
        active = false;
        transientStatus = "";
        // The two-argument remove leaves a newer session for the same group registered.
        ACTIVE_GROUPS.remove(groupId, this);
    }

    private void checkActive() {
        if (!active) {
            throw new IllegalStateException("Previous group match has ended");
        }
        // Once failed, the latched message is rethrown, so callers keep seeing the original cause.
        if (failed) {
            throw new IllegalStateException(lastError);
        }
    }

    private String request(String path, JSONObject body) throws Exception {
        checkActive();
        // The check after posting discards a reply that arrived after the session was closed or
        // replaced.
        String response = withRateLimit(() -> transport.post(path, body));
        checkActive();
        return response == null ? "" : response.trim();
    }

    /** Retries rate-limited calls a bounded number of times within a bounded total wait. */
    private String withRateLimit(Callable<String> call) throws Exception {
        // Trace with no Retry-After: attempt 0 waits 15 s, attempt 1 waits 30 s (45 s waited), and
        // attempt 2 would need 60 s, more than the 45 s left of the 90 s budget, so it rethrows.
        // With a server delay of 20 s, three waits (60 s) are allowed and the next 429 rethrows
        // because attempt has reached 3.
        long waited = 0;
        // The caller's status text is restored after each wait, so the countdown never outlives a
        // retry.
        String previousStatus = transientStatus;
        for (int attempt = 0; ; attempt++) {
            checkActive();
            try {
                return call.call();
            } catch (RateLimited rate) {
                long delay = rate.delayMillis < 0
                        ? 15_000L * (1L << attempt) : rate.delayMillis;
                if (attempt >= 3 || delay > 90_000L - waited) {
                    throw rate;
                }
                // The deadline uses System.nanoTime, so wall-clock changes do not stretch or cut
                // the wait.
                long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
                while (true) {
                    checkActive();
                    long remaining = TimeUnit.NANOSECONDS.toMillis(
                            end - System.nanoTime());
                    if (remaining <= 0) {
                        break;
                    }
                    // Seconds are rounded up, so 14,001 ms left shows "15s".
                    transientStatus = "Group rate limited — retrying in "
                            + ((remaining + 999) / 1_000) + "s";
                    // Sleeping in slices of at most 250 ms lets close or a latched failure end the
                    // wait within about a quarter second through checkActive.
                    Thread.sleep(Math.min(250L, remaining));
                }
                waited += delay;
                transientStatus = previousStatus;
            }
        }
    }

    private JSONObject groupBody() {
        // A fresh object each time, because callers add their own fields to it with put.
        return new JSONObject().put("group_id", groupId);
    }

    private void userMessage(String text) throws Exception {
        request("groupchats-user-message", groupBody().put("message", text));
    }

    private void begin() throws Exception {
        if (!boundarySent) {
            userMessage("[Game controller; match " + matchId + "] "
                    + boundary);
            // Set only after userMessage returns; if the post throws, the failure latch stops the
            // session anyway.
            boundarySent = true;
        }
    }

    private boolean isSeated(String aiId) {
        return whiteId.equals(aiId) || blackId.equals(aiId);
    }

    private String nextTurn() throws Exception {
        return nextTurn(true);
    }

    private String nextTurn(boolean allowUser) throws Exception {
        // With allow_user false the group is asked for an AI speaker only; an empty result means
        // no Kin was picked, which respond and converse handle differently.
        String raw = request("groupchats-get-turn",
                groupBody().put("allow_user", allowUser));
        String aiId = turnAiId(raw);
        // An unseated ID is only logged here; callers decide whether to fall back or stop.
        if (!aiId.isEmpty() && !isSeated(aiId)) {
            System.err.println("[Kindroid group] get-turn returned " + aiId
                    + " (raw length " + raw.length()
                    + "); seated ids are " + whiteId + " and " + blackId);
        }
        return aiId;
    }

    /** Accepts a JSON object, a quoted ID or a raw ID. */
    static String turnAiId(String body) {
        // Examples: {"ai_id":" k1 "} gives "k1", "\"k1\"" gives "k1", and null or "null" gives "";
        // an object that fails to parse comes back as its trimmed text and goes through the
        // callers' seated-ID check.
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                // ai_id wins over aiId when both are present, and an object with neither gives "".
                text = json.optString("ai_id", json.optString("aiId", "")).trim();
            } catch (Exception ignored) {
                /* retain the trimmed object text for the caller's guard */
            }
        } else if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return text.equalsIgnoreCase("null") ? "" : text;
    }

    private String aiResponse(String aiId) throws Exception {
        if (!whiteId.equals(aiId) && !blackId.equals(aiId)) {
            throw new IllegalStateException(
                    "The group selected a Kin outside this match; check group membership");
        }
        String speaker = participantNames.get(aiId);
        transientStatus = (speaker == null || speaker.isBlank() ? "Kin" : speaker)
                + " is responding";
        // IDs of every message saved before the request are collected first, so recovery can tell
        // which history entries are new.
        Set<String> seen = new HashSet<>();
        if (transport.supportsHistory()) {
            for (JSONObject entry : readHistory()) {
                seen.add(entry.optString("id"));
            }
        }
        // The stream flag makes postHttp decode the reply with KindroidReplyReader rather than
        // read a plain body.
        String reply = request("groupchats-ai-response",
                groupBody().put("ai_id", aiId).put("stream", true));
        // An empty streamed reply may still have been saved, so history is checked up to three
        // times, two seconds apart after the first, without asking for another generation.
        if (reply.isEmpty() && transport.supportsHistory()) {
            for (int attempt = 0; attempt < 3 && reply.isEmpty(); attempt++) {
                if (attempt > 0) {
                    Thread.sleep(2_000);
                }
                checkActive();
                String otherId = whiteId.equals(aiId) ? blackId : whiteId;
                // uniqueParticipantName gives null when both seats share a name, so matching then
                // relies on participant IDs alone.
                reply = recoverReply(readHistory(), seen, aiId, otherId,
                        uniqueParticipantName(aiId), participantNames.get(otherId));
            }
        }
        if (reply.isEmpty()) {
            throw new IllegalStateException(
                    "Group returned empty text and no identifiable saved reply; "
                            + "paused without generation retries");
        }
        return reply;
    }

    private String uniqueParticipantName(String aiId) {
        String name = participantNames.get(aiId);
        if (name == null || name.isBlank()) {
            return null;
        }
        // The comparison trims and ignores case, so seats named "Sam" and " sam" make the name
        // ambiguous and return null.
        return participantNames.values().stream()
                .filter(value -> name.trim().equalsIgnoreCase(value.trim()))
                .count() == 1 ? name : null;
    }

    /** Match by speaker ID, or by a unique display name when the sender is just "ai". */
    static boolean historyMatches(JSONObject entry, String aiId, String name) {
        // An entry looks like an AI message when sender_type or sender is "ai", or sender is the
        // requested ID.
        boolean ai = "ai".equalsIgnoreCase(entry.optString("sender_type"))
                || "ai".equalsIgnoreCase(entry.optString("sender"))
                || aiId.equals(entry.optString("sender"));
        // Example: {sender:"ai", display_name:"Sam", message:"hi"} with name "sam" matches, while
        // the same entry with a blank message or a null name does not.
        return ai && (aiId.equals(entry.optString("sender"))
                || ("ai".equalsIgnoreCase(entry.optString("sender"))
                        && name != null && !name.isBlank()
                        && name.trim().equalsIgnoreCase(
                                entry.optString("display_name").trim())))
                && !entry.optString("message").isBlank();
    }

    /** Accept only a single new saved AI reply that can be attributed to the requested Kin. */
    static String recoverReply(List<JSONObject> history, Set<String> seen,
            String requestedId, String otherId, String requestedName,
            String otherName) {
        List<JSONObject> fresh = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (JSONObject entry : history) {
            // Entries with a blank ID are skipped, and added stops an ID that appears twice across
            // pages from being counted twice.
            String id = entry.optString("id");
            String sender = entry.optString("sender").trim();
            boolean ai = "ai".equalsIgnoreCase(sender)
                    || "ai".equalsIgnoreCase(entry.optString("sender_type"))
                    || requestedId.equals(sender) || otherId.equals(sender);
            if (!id.isBlank() && !seen.contains(id) && added.add(id)
                    && ai && !entry.optString("message").isBlank()) {
                fresh.add(entry);
            }
        }
        if (fresh.isEmpty()) {
            // No new reply yet; aiResponse may read history again.
            return "";
        }
        // Two or more new replies cannot be told apart, so the session fails instead of guessing a
        // speaker.
        if (fresh.size() != 1) {
            throw new IllegalStateException(
                    "Multiple new saved AI replies; cannot safely attribute "
                            + "commentary. Do not use the group concurrently.");
        }
        JSONObject entry = fresh.get(0);
        if (historyMatches(entry, requestedId, requestedName)) {
            return entry.getString("message").trim();
        }
        /*
         * History may give "ai" instead of the participant ID. With exactly one
         * new reply to a single targeted request, accept it unless it names
         * the other Kin.
         */
        String sender = entry.optString("sender").trim();
        boolean unidentified = sender.isBlank() || "ai".equalsIgnoreCase(sender);
        String display = entry.optString("display_name").trim();
        boolean namesOther = otherName != null && !otherName.isBlank()
                && otherName.trim().equalsIgnoreCase(display);
        if (unidentified && !namesOther) {
            System.err.println("[Kindroid group] Recovered one new AI reply "
                    + "using the targeted, serialized request; history supplied "
                    + "no participant ID.");
            return entry.getString("message").trim();
        }
        // Reached when the sender is some other concrete ID, or the display name is the other
        // Kin's.
        throw new IllegalStateException("Saved reply identifies a different Kin; "
                + "paused rather than using the wrong speaker");
    }

    private List<JSONObject> readHistory() throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        // Starts from the cursor left by the previous read, so later reads return only newer
        // messages.
        String cursor = historyCursor;
        // The first read pages through the whole saved transcript to find where it ends.
        for (int page = 0; page < 10 || historyCursor == null; page++) {
            checkActive();
            String query = "get-chat-messages?group_id="
                    + URLEncoder.encode(groupId, StandardCharsets.UTF_8)
                    + "&limit=100";
            if (cursor != null) {
                query += "&start_after_timestamp="
                        + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
            }
            String historyQuery = query;
            // History reads get the same rate-limit waiting as posts.
            String raw = withRateLimit(() -> transport.get(historyQuery));
            checkActive();
            JSONObject data = new JSONObject(raw);
            // getJSONArray throws when messages is missing, failing the session instead of
            // treating the page as empty.
            JSONArray messages = data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                entries.add(messages.getJSONObject(i));
            }
            JSONObject pagination = data.optJSONObject("pagination");
            if (pagination != null && pagination.optBoolean("hasMore")) {
                String next = String.valueOf(pagination.get("lastTimestamp"));
                // A repeated lastTimestamp would otherwise loop forever, above all on the
                // unbounded first read.
                if (next.equals(cursor)) {
                    throw new IllegalStateException("History cursor did not advance");
                }
                cursor = next;
            } else {
                // The last page's lastTimestamp becomes the start of the next read; without one
                // the current cursor is kept, and if both are null the next read is again a full
                // one.
                if (pagination != null && !pagination.isNull("lastTimestamp")
                        && pagination.has("lastTimestamp")) {
                    historyCursor = String.valueOf(pagination.get("lastTimestamp"));
                } else if (cursor != null) {
                    historyCursor = cursor;
                }
                return entries;
            }
        }
        throw new IllegalStateException(
                "Group history exceeds diagnostic safety limit; paused before further generation");
    }

    /** Posts game context and returns the reply of the Kin the group selects. */
    public Result respond(String aiId, String context) {
        return respond(aiId, context, true);
    }

    /** Like respond, but the group must select a Kin rather than the user. */
    public Result welcome(String aiId, String context) {
        return respond(aiId, context, false);
    }

    private Result respond(String aiId, String context, boolean allowUser) {
        // The lock is per group, not per session, so a replacement session waits for this call to
        // finish.
        lock.lock();
        try {
            checkActive();
            if (!whiteId.equals(aiId) && !blackId.equals(aiId)) {
                throw new IllegalStateException(
                        "The requested Kin is not a participant in this match");
            }
            // Order matters: boundary, then context, then the turn request, so the selected Kin
            // has seen the new context before replying.
            begin();
            userMessage("[Game controller; match " + matchId + "] " + context);
            String turn = nextTurn(allowUser);
            // An empty turn under respond means the group picked the user, a normal reply-less
            // result; welcome treats it as failure.
            if (turn.isEmpty()) {
                if (!allowUser) {
                    throw new IllegalStateException(
                            "Group did not select a Kin for the welcome");
                }
                lastError = "";
                return new Result(List.of(), "");
            }
            if (!isSeated(turn)) {
                // An unseated turn falls back to the requested Kin.
                turn = aiId;
            }
            Line line = new Line(turn, aiResponse(turn));
            lastError = "";
            return new Result(List.of(line), "");
        } catch (Exception error) {
            // fail latches the error, so this and every later call on the session report it.
            fail(error);
            return new Result(active ? List.of() : Collections.emptyList(), lastError);
        } finally {
            // Clearing status in finally also wipes any countdown left by an aborted rate-limit
            // wait.
            transientStatus = "";
            lock.unlock();
        }
    }

    public Result chat(String text) {
        // Up to three Kin replies after the human's message.
        return converse(text, 3);
    }

    public Result continueConversation() {
        // Up to two more Kin replies without a new human message.
        return converse(null, 2);
    }

    private Result converse(String text, int maxReplies) {
        List<Line> lines = new ArrayList<>();
        lock.lock();
        try {
            checkActive();
            begin();
            if (text != null) {
                userMessage(text);
            }
            // Stops early when the group selects the user or an unseated ID; replies from White,
            // then Black, then a user turn end chat with two lines.
            for (int turn = 0; turn < maxReplies; turn++) {
                String aiId = nextTurn();
                if (!isSeated(aiId)) {
                    break;
                }
                lines.add(new Line(aiId, aiResponse(aiId)));
            }
            lastError = "";
            return new Result(lines, "");
        } catch (Exception error) {
            fail(error);
            // Replies collected before the failure are kept for an active session and dropped once
            // it is closed or replaced.
            return new Result(active ? lines : Collections.emptyList(), lastError);
        } finally {
            transientStatus = "";
            lock.unlock();
        }
    }

    private static String safeError(Exception error) {
        // IllegalStateException messages, including RateLimited's, are this class's own
        // user-facing texts and pass through unchanged.
        if (error instanceof IllegalStateException && error.getMessage() != null) {
            return error.getMessage();
        }
        String detail = error.getMessage() == null ? ""
                : error.getMessage().replaceAll("(?i)kn_[A-Za-z0-9_\\-]+", "[redacted]")
                        .replaceAll("\\s+", " ").trim();
        System.err.println("[Kindroid group] " + error.getClass().getSimpleName()
                + (detail.isEmpty() ? "" : ": " + detail));
        // Connection retries are disabled on the client, so the text warns that the request may
        // already have reached the service.
        return "Group request failed (" + error.getClass().getSimpleName()
                + "). Delivery may have completed. Do not automatically resend.";
    }

    private static String getHttp(String key, String pathAndQuery) throws Exception {
        // For history reads the log and ledger name only the endpoint, leaving out the group ID
        // and cursor, while the URL still carries the full query.
        String path = pathAndQuery.startsWith("get-chat-messages")
                ? "get-chat-messages" : pathAndQuery;
        Request request = new Request.Builder()
                .url(Globals.kindroidBaseUrl() + pathAndQuery)
                .header("Authorization", "Bearer " + key)
                .get()
                .build();
        long started = System.currentTimeMillis();
        boolean ok = false;
        String text = "";
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                int code = response.code();
                // A 429 becomes RateLimited so withRateLimit can wait; other failures carry fixed
                // text that safeError shows as is.
                if (code == 429) {
                    throw new RateLimited(
                            retryAfterMillis(response.header("Retry-After")));
                }
                throw new IllegalStateException(
                        code == 403
                                ? "Group access rejected; check subscription and API access"
                                : code == 429
                                        ? "Group rate limit reached; wait before trying again"
                                        : "Group request rejected; check the group ID and API access"
                                                + " (HTTP " + code + ")");
            }
            text = response.body() == null ? "" : response.body().string();
            ok = true;
            return text;
        } finally {
            // ok stays false on any exception, including RateLimited, so each failed attempt is
            // logged and recorded with the response length still 0.
            if (!ok) {
                System.err.println("[Kindroid group] GET " + path + " did not complete");
            }
            // Every attempt is recorded, each retried 429 included, with request and response
            // sizes in characters and elapsed milliseconds.
            UsageLedger.kindroid(path, pathAndQuery.length(), text.length(),
                    System.currentTimeMillis() - started, ok);
        }
    }

    private static String postHttp(String key, String path, JSONObject body) throws Exception {
        Request request = new Request.Builder()
                .url(Globals.kindroidBaseUrl() + path)
                .header("Authorization", "Bearer " + key)
                .post(RequestBody.create(body.toString(),
                        MediaType.get("application/json; charset=utf-8")))
                .build();
        long started = System.currentTimeMillis();
        boolean ok = false;
        String text = "";
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                int code = response.code();
                if (code == 429) {
                    throw new RateLimited(
                            retryAfterMillis(response.header("Retry-After")));
                }
                throw new IllegalStateException(
                        code == 403
                                ? "Group access rejected; check subscription and API access"
                                : code == 429
                                        ? "Group rate limit reached; wait before trying again"
                                        : "Group request rejected; check the group ID,"
                                                + " membership and API access (HTTP " + code + ")");
            }
            if (response.body() == null) {
                text = "";
            } else if ("groupchats-ai-response".equals(path)
                    && body.optBoolean("stream")) {
                try (Reader reader = response.body().charStream()) {
                    text = KindroidReplyReader.read(reader,
                            response.header("Content-Type", ""), null);
                }
            } else {
                text = response.body().string();
            }
            ok = true;
            return text;
        } finally {
            if (!ok) {
                System.err.println("[Kindroid group] POST " + path + " did not complete");
            }
            // Request size is the length of the JSON text, so it includes the message being sent.
            UsageLedger.kindroid(path, body.toString().length(), text.length(),
                    System.currentTimeMillis() - started, ok);
        }
    }
}
