/*
 * Finds grapheme and word boundaries in UTF-16 strings with ICU BreakIterator. Every public method
 * clamps the offset into 0 to length and turns DONE into the string's start or end. Each call
 * builds its own iterator, so calls share no state. truncateUtf16Safely builds on clampGrapheme's
 * backward clamp.
 */
package com.lannonia.api.gui;

import com.ibm.icu.text.BreakIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * ICU-backed character, word and safe-truncation boundaries for Unicode-heavy editing.
 */
public final class GuiUnicodeBoundaries {
    private GuiUnicodeBoundaries() {
    }

    /** Clamps an offset forward or backward to a UAX #29 default grapheme boundary. */
    public static int clampGrapheme(String text, int utf16Offset, boolean forward) {
        Objects.requireNonNull(text, "text");
        int offset = Math.max(0, Math.min(utf16Offset, text.length()));
        // Public grapheme lookups use Locale.ROOT, while graphemeBoundaries uses the caller's
        // locale.
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(text);
        if (iterator.isBoundary(offset)) return offset;
        int boundary = forward ? iterator.following(offset) : iterator.preceding(offset);
        return boundary == BreakIterator.DONE ? forward ? text.length() : 0 : boundary;
    }

    public static int previousGrapheme(String text, int utf16Offset) {
        Objects.requireNonNull(text, "text");
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(text);
        // preceding looks strictly before the offset, so an offset of 0 gives DONE and returns 0.
        int boundary = iterator.preceding(Math.max(0, Math.min(utf16Offset, text.length())));
        return boundary == BreakIterator.DONE ? 0 : boundary;
    }

    public static int nextGrapheme(String text, int utf16Offset) {
        Objects.requireNonNull(text, "text");
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(text);
        // following looks strictly after the offset, so an offset at the end gives DONE and
        // returns the length.
        int boundary = iterator.following(Math.max(0, Math.min(utf16Offset, text.length())));
        return boundary == BreakIterator.DONE ? text.length() : boundary;
    }

    public static int previousWord(String text, int utf16Offset, Locale locale) {
        return wordBoundary(text, utf16Offset, locale, false);
    }

    public static int nextWord(String text, int utf16Offset, Locale locale) {
        return wordBoundary(text, utf16Offset, locale, true);
    }

    /** Truncates at most {@code maximumUtf16Length} UTF-16 units without splitting a grapheme. */
    public static String truncateUtf16Safely(String text, int maximumUtf16Length) {
        Objects.requireNonNull(text, "text");
        // A negative limit means no limit, and text already within the limit is returned whole.
        if (maximumUtf16Length < 0 || text.length() <= maximumUtf16Length) return text;
        // The backward clamp keeps the result at or under the limit. A surrogate pair at units 4
        // to 5 with a limit of 5 cuts at 4.
        return text.substring(0, clampGrapheme(text, maximumUtf16Length, false));
    }

    static List<Integer> graphemeBoundaries(String text, Locale locale) {
        BreakIterator iterator = BreakIterator.getCharacterInstance(locale);
        iterator.setText(text);
        ArrayList<Integer> result = new ArrayList<>();
        // The list includes both 0 and the text length; for empty text it holds only 0.
        for (int boundary = iterator.first(); boundary != BreakIterator.DONE; boundary = iterator.next()) {
            result.add(boundary);
        }
        return result;
    }

    private static int wordBoundary(String text, int utf16Offset, Locale locale, boolean forward) {
        Objects.requireNonNull(text, "text");
        BreakIterator iterator = BreakIterator.getWordInstance(Objects.requireNonNull(locale, "locale"));
        iterator.setText(text);
        int offset = Math.max(0, Math.min(utf16Offset, text.length()));
        // Word boundaries fall on both sides of spaces and punctuation. For "hi there" they are 0,
        // 2, 3 and 8, so nextWord from 0 returns 2.
        int boundary = forward ? iterator.following(offset) : iterator.preceding(offset);
        return boundary == BreakIterator.DONE ? forward ? text.length() : 0 : boundary;
    }
}
