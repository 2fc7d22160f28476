package com.cyvonor.ChatterGames;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

/**
 * Small disk-backed library for AI commentary. Each category has its own
 * folder under the audio directory holding a phrases.txt list. Manual files
 * inside the folder are never deleted by this helper.
 */
public final class CommentaryLibrary {
    /**
     * One shared lock keeps the duplicate check and the append together, so concurrent callers in
     * this process cannot both add the same phrase.
     */
    private static final Object LOCK = new Object();
    private static final String PHRASES_FILE = "phrases.txt";

    private CommentaryLibrary() {}

    public static String categorySlug(String category) {
        // Runs of other characters collapse to one hyphen before the ends are stripped. For
        // example, " Connect4 AI_Block! " becomes "connect4-ai-block".
        String slug = category == null ? "" : category.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        // A blank category falls back to the free-chat folder.
        return slug.isEmpty() ? "free-chat" : slug;
    }

    public static File categoryDirectory(String category) {
        File directory = new File(KindroidTts.audioDir(), categorySlug(category));
        // If creation fails, the later write throws and appendPhraseIfNew returns false.
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /**
     * Appends only words the participant has not already collected for this
     * category. Returns true when saved, false for duplicate/blank/error.
     */
    public static boolean appendPhraseIfNew(String category, String phrase) {
        // Line breaks and tabs become spaces so that each phrase occupies exactly one line of
        // phrases.txt.
        String cleaned = phrase == null ? "" : phrase.trim()
                .replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
        if (cleaned.isEmpty()) return false;

        File file = new File(categoryDirectory(category), PHRASES_FILE);
        synchronized (LOCK) {
            try {
                // Matching ignores case and runs of whitespace, so "Nice  Move" equals "nice
                // move".
                String wanted = normaliseForComparison(cleaned);
                if (file.isFile()) {
                    for (String existing : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        if (wanted.equals(normaliseForComparison(existing))) return false;
                    }
                }
                // CREATE makes the file on first use, and APPEND leaves existing and hand-edited
                // lines untouched.
                Files.writeString(file.toPath(), cleaned + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return true;
            } catch (Exception e) {
                System.err.println("[Commentary library] could not save phrase: " + e.getMessage());
                return false;
            }
        }
    }

    private static String normaliseForComparison(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
