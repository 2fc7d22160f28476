/*
 * Records commentary for one category by repeatedly asking the Kindroid client to announce a fixed
 * game situation and appending each new reply to that category's phrase list through
 * CommentaryLibrary. Arguments reads and slugs the command-line flags. Spec maps the slug to the
 * game type, player, move and situation text sent with every request. main reads the saved
 * Kindroid credentials and then loops until enough new phrases are stored or an attempt cap is
 * reached. The process exits with 2 for a bad count or category, 3 for missing credentials and 4
 * when fewer phrases than requested were added.
 */
package com.cyvonor.ChatterGames;

import java.util.Locale;

/**
 * Small command-line utility for building the local commentary text library.
 * It only asks the Kindroid client for text and appends any new wording to
 * the category's phrases.txt.
 *
 * Example:
 *   gradlew collectCommentary --args="--category connect4-ai-quiet-column-3 --count 20"
 */
public final class CommentaryCollector {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CommentaryCollector() {}

    public static void main(String[] args) {
        Arguments arguments = Arguments.parse(args);
        if (arguments.help || arguments.category.isEmpty()) {
            printUsage();
            return;
        }
        // A missing or non-numeric --count reaches here as 0, because Arguments.parse turns parse
        // failures into 0.
        if (arguments.count < 1) {
            System.err.println("--count must be at least 1.");
            System.exit(2);
            return;
        }

        // forCategory returns null for any slug it has no Spec for, and that is reported as
        // unsupported.
        Spec spec = Spec.forCategory(arguments.category);
        if (spec == null) {
            System.err.println("Unsupported category: " + arguments.category);
            printUsage();
            System.exit(2);
            return;
        }

        // Missing preferences default to an empty string, so an unset key or AI id fails the check
        // below; the AI name may stay empty.
        String apiKey = Globals.loadPrefString("kindroidApiKey", "").trim();
        String aiId = Globals.loadPrefString("kindroidAiId", "").trim();
        String aiName = Globals.loadPrefString("kindroidAiName", "").trim();
        if (apiKey.isEmpty() || aiId.isEmpty()) {
            System.err.println("Kindroid is not configured. Open the game once and save an API key and companion first.");
            System.exit(3);
            return;
        }

        KindroidClient client = new KindroidClient();
        client.setCredentials(apiKey, aiId, aiName);
        // Falls back to "the player" when no display name has been saved.
        client.setHumanName(Globals.loadPrefString("firebaseDisplayName", "the player"));

        int added = 0;
        int duplicates = 0;
        int failures = 0;
        int attempt = 0;
        // The cap allows retries for duplicates and failures, and small runs always get at least
        // five extra tries: count 20 gives max(60, 25) = 60 attempts, and count 1 gives max(3, 6)
        // = 6.
        int maximumAttempts = Math.max(arguments.count * 3, arguments.count + 5);
        System.out.println("Collecting " + arguments.count + " text alternatives for " + spec.category + "...");

        // Duplicates and failed replies both use up attempts, so the loop can end with fewer than
        // count phrases added.
        while (added < arguments.count && attempt < maximumAttempts) {
            attempt++;
            // Each attempt restarts the "collector" game with the spec's start situation before
            // announcing, rather than continuing one game across attempts.
            client.startGame("collector", spec.gameType, false, spec.startSituation);
            // situationFor varies the prompt by attempt number for checkers-ai-quiet; every other
            // category sends the same situation each time.
            KindroidClient.AnnounceResult result = client.announce(
                    "collector",
                    spec.gameType,
                    spec.player,
                    spec.move,
                    spec.situationFor(attempt),
                    spec.gameOver,
                    spec.winner,
                    spec.capturePiece);
            // A null result, a null reply or a blank reply all count as a failure, and the
            // client's last chat error is printed.
            String phrase = result == null ? "" : result.reply;
            if (phrase == null || phrase.trim().isEmpty()) {
                failures++;
                System.err.println("  No usable reply: " + client.lastChatError());
                continue;
            }
            // appendPhraseIfNew also returns false for a blank phrase or a failed write, and this
            // loop counts any false under duplicates.
            if (CommentaryLibrary.appendPhraseIfNew(spec.category, phrase)) {
                added++;
                System.out.println("  Added " + added + "/" + arguments.count + ": " + phrase);
            } else {
                duplicates++;
                System.out.println("  Duplicate skipped: " + phrase);
            }
        }

        System.out.println("Finished " + spec.category
                + ": added=" + added
                + ", duplicates=" + duplicates
                + ", failed=" + failures + ".");
        // A run that reaches the requested count returns normally with status 0; a short run exits
        // with 4.
        if (added < arguments.count) System.exit(4);
    }

    /**
     * Only examples are listed; Spec.forCategory also accepts connect4-game-over-human and
     * connect4-ai-quiet-column-1 through -10.
     */
    private static void printUsage() {
        System.out.println("Usage: gradlew collectCommentary --args=\"--category CATEGORY --count NUMBER\"");
        System.out.println("Examples:");
        System.out.println("  --category connect4-ai-quiet-column-3 --count 20");
        System.out.println("  --category connect4-ai-block --count 20");
        System.out.println("  --category connect4-human-threat --count 20");
        System.out.println("  --category connect4-game-over-ai --count 20");
        System.out.println("  --category checkers-ai-capture --count 20");
        System.out.println("  --category checkers-ai-quiet --count 20");
    }

    /**
     * Holds the parsed flags; category is already the slug form produced by
     * CommentaryLibrary.categorySlug.
     */
    private static final class Arguments {
        final String category;
        final int count;
        final boolean help;

        Arguments(String category, int count, boolean help) {
            this.category = category;
            this.count = count;
            this.help = help;
        }

        /**
         * Unknown tokens are ignored, a flag at the end with no value is ignored, and a repeated
         * flag overrides the earlier one. For example, ["--category", "Connect4 AI Block",
         * "--count", "20"] gives the category slug "connect4-ai-block" and a count of 20.
         */
        static Arguments parse(String[] args) {
            String category = "";
            int count = 0;
            boolean help = false;
            for (int i = 0; args != null && i < args.length; i++) {
                String value = args[i];
                if ("--help".equals(value) || "-h".equals(value)) {
                    help = true;
                } else if ("--category".equals(value) && i + 1 < args.length) {
                    // The pre-increment consumes the value, so it is not examined again as a flag.
                    category = args[++i];
                } else if ("--count".equals(value) && i + 1 < args.length) {
                    try {
                        count = Integer.parseInt(args[++i]);
                    } catch (NumberFormatException ignored) {
                        count = 0;
                    }
                }
            }
            // Slugging here means Spec.forCategory and the phrase folder both see the same
            // normalized name.
            return new Arguments(CommentaryLibrary.categorySlug(category), count, help);
        }
    }

    /**
     * Holds the fixed parameters passed to startGame and announce for one category; null fields
     * mean that the parameter does not apply.
     */
    private static final class Spec {
        final String category;
        final String gameType;
        final String player;
        final String move;
        final String situation;
        final String startSituation;
        final boolean gameOver;
        final String winner;
        final String capturePiece;

        Spec(String category, String gameType, String player, String move, String situation,
             String startSituation, boolean gameOver, String winner, String capturePiece) {
            this.category = category;
            this.gameType = gameType;
            this.player = player;
            this.move = move;
            this.situation = situation;
            this.startSituation = startSituation;
            this.gameOver = gameOver;
            this.winner = winner;
            this.capturePiece = capturePiece;
        }

        /**
         * The regex accepts columns 1 to 10 only, matching the 10-column board text.
         * "connect4-ai-quiet-column-3" gives the move "Column 3", while "-column-0" or
         * "-column-11" falls through to the switch and returns null.
         */
        static Spec forCategory(String requested) {
            String category = requested.toLowerCase(Locale.ROOT);
            if (category.matches("connect4-ai-quiet-column-(?:10|[1-9])")) {
                // Takes the text after the last hyphen, which the regex guarantees is the column
                // number.
                String column = category.substring(category.lastIndexOf('-') + 1);
                return new Spec(category, "4InARow", "ai", "Column " + column,
                        "Nothing decisive on the board. This is a quiet positional drop.",
                        connect4StartSituation(), false, null, null);
            }
            switch (category) {
                case "connect4-ai-block":
                    return new Spec(category, "4InARow", "ai", "the blocking drop", "The human player could have won on their very next drop. I am blocking it.", connect4StartSituation(), false, null, null);
                case "connect4-human-threat":
                    return new Spec(category, "4InARow", "human", "Column 3",
                            "The human player now has a drop available that would win the game next turn. "
                                    + "You have NOT moved yet. React playfully to the threat and never mention the column you will play. ",
                            connect4StartSituation(), false, null, null);
                case "connect4-game-over-ai":
                    // The game-over specs send an empty move and an empty situation, set gameOver,
                    // and differ only in the winner.
                    return new Spec(category, "4InARow", "ai", "", "", connect4StartSituation(), true, "ai", null);
                case "connect4-game-over-human":
                    return new Spec(category, "4InARow", "ai", "", "", connect4StartSituation(), true, "human", null);
                case "checkers-ai-capture":
                    // The checkers specs send an empty start situation and an empty move.
                    return new Spec(category, "Checkers", "ai", "", "I captured the human's piece. Say you took their piece.", "", false, null, null);
                case "checkers-ai-quiet":
                    return new Spec(category, "Checkers", "ai", "", "A quiet move. No piece was taken this turn.", "", false, null, null);
                default:
                    return null;
            }
        }

        /**
         * Shared setup text for every Connect 4 spec; it states the 10-by-6 board that the column
         * numbers refer to.
         */
        private static String connect4StartSituation() {
            return "This game uses a 10-column by 6-row board (columns 1 through 10). Column 1 is far left, column 10 is far right.";
        }

        /**
         * Twenty prompts used only by checkers-ai-quiet, selected in turn by situationFor.
         */
        private static final String[] CHECKERS_QUIET_VARIATIONS = {
            "A quiet move, no capture. Sound mildly smug \u2014 like you're quietly setting something up.",
            "No piece taken. React as if you're studying their strategy and wondering what they're planning.",
            "A non-capturing move. Sound slightly bored \u2014 like this is beneath you and you're just waiting.",
            "Quiet move, no jump. Be terse and clipped \u2014 one line, matter-of-fact, zero drama.",
            "No capture this turn. Sound patient and confident, like you're in no hurry at all.",
            "A calm positional move. React as if you're quietly repositioning for a trap you're not revealing.",
            "No piece was taken. Sound lightly teasing \u2014 gently mock the cautious play.",
            "Quiet move. Comment on the slowness or the pace of the game, not on strategy.",
            "No jump, no capture. Sound quietly competitive \u2014 you're watching, you're ready, but you say little.",
            "A steady non-capturing move. React with mild amusement, as if the game is going exactly as you expected.",
            "No piece taken this turn. Muse briefly on your own thought process \u2014 what you are considering.",
            "A quiet checkers move. Sound philosophical \u2014 one wry or reflective line about patience or timing.",
            "No capture. Sound slightly impatient \u2014 like you wish they would hurry up and do something interesting.",
            "Quiet positional move. Be warm and encouraging \u2014 tell them they're playing it safe, which is fine.",
            "No jump. React as if you're impressed by the restraint \u2014 acknowledge the discipline of a quiet move.",
            "A non-capturing move. Sound a little mysterious \u2014 hint you have a plan without saying what it is.",
            "Quiet move, nothing taken. Be upbeat and breezy \u2014 keep it light, like nothing is at stake yet.",
            "No capture this turn. Sound genuinely curious about what they are trying to do.",
            "A routine checkers move. Be briefly self-deprecating \u2014 admit the game is still anyone's.",
            "Quiet move, no piece taken. Sound like you're narrating to yourself \u2014 a low murmur, thinking aloud.",
        };

        // Quiet checkers moves cycle through varied prompts so replies differ between attempts.
        String situationFor(int attempt) {
            // Attempts start at 1, so attempt 1 uses index 0, attempt 20 uses index 19, and
            // attempt 21 wraps back to index 0.
            if ("checkers-ai-quiet".equals(category))
                return CHECKERS_QUIET_VARIATIONS[(attempt - 1) % CHECKERS_QUIET_VARIATIONS.length];
            // Every other category uses its single fixed situation.
            return situation;
        }
    }
}
