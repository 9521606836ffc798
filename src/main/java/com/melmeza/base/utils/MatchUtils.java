/*
 * Turns text into space-separated words for SQLite full-text columns and into safe MATCH search
 * terms. tokenizeBySmart runs the same tokenize as stored text, so search words line up with
 * stored words, then removes the MATCH operator words.
 */
package com.melmeza.base.utils;

import java.util.Locale;

/**
 * Words for the SQLite full-text tables (fts4, simple tokenizer). That tokenizer keeps a run of
 * Chinese characters as one word, so each Chinese character is written as a word of its own;
 * letters and digits stay together, in lower case; anything else separates words.
 */
public class MatchUtils {

    /** The text as words separated by single spaces, for storing in a full-text column. */
    public static String tokenize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // ASCII letters and digits extend the current word and are lower-cased; a space goes
            // in only when a new word starts.
            if (cp < 128 && Character.isLetterOrDigit(cp)) {
                if (!inWord && sb.length() > 0) {
                    sb.append(' ');
                }
                sb.appendCodePoint(Character.toLowerCase(cp));
                inWord = true;
            } else if (cp >= 128 && Character.isLetterOrDigit(cp)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.appendCodePoint(cp);
                inWord = false;
            } else {
                // Spaces, punctuation and symbols only end the current word and add nothing.
                inWord = false;
            }
        }
        return sb.toString();
    }

    /**
     * A search key as the words of a MATCH expression (callers add "*" so the last word matches
     * as a prefix). Characters that MATCH would read as syntax are dropped, and so are the
     * operator words, so typed text never breaks the query.
     */
    public static String tokenizeBySmart(String key) {
        String words = tokenize(key);
        StringBuilder sb = new StringBuilder();
        // Splitting "" yields one empty word, which the length check skips, so empty input gives
        // "".
        for (String word : words.split(" ")) {
            String upper = word.toUpperCase(Locale.ROOT);
            // The comparison is upper-cased, so "and" and "or" are dropped too, and startsWith
            // drops every word beginning with near, such as "nearby".
            if (word.length() == 0 || upper.equals("AND") || upper.equals("OR") || upper.equals("NOT")
                    || upper.startsWith("NEAR")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word);
        }
        return sb.toString();
    }
}
