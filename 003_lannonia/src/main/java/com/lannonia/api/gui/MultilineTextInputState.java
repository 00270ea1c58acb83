/*
 * Holds the text, cursor and selection anchor of a multiline text field and applies edits to them.
 * Insert, append, backspace, delete and the selection deletions all go through replaceRange, which
 * caps the new text at maxLength, runs the transformer, checks the validator and then places the
 * cursor with the selection collapsed. setText and setMaxLength write the text directly, bypassing
 * transformer and validator. Lines split only on '\n', because carriage returns are stripped from
 * all incoming text, and the change listener runs only when the stored text actually differs.
 */
package com.lannonia.api.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

final class MultilineTextInputState {

    private String text = "";
    private int cursor;
    /**
     * Other end of the selection; when it equals cursor there is no selection.
     */
    private int selectionAnchor;
    /**
     * Limit counted in UTF-16 chars, matching String.length().
     */
    private int maxLength = Integer.MAX_VALUE;
    private Predicate<String> validator = value -> true;
    private UnaryOperator<String> transformer = UnaryOperator.identity();
    private Runnable onTextChanged = () -> {
    };

    void onTextChanged(Runnable listener) {
        onTextChanged = Objects.requireNonNull(listener, "listener");
    }

    String text() {
        return text;
    }

    int cursor() {
        return cursor;
    }

    int selectionStart() {
        return Math.min(cursor, selectionAnchor);
    }

    int selectionEnd() {
        return Math.max(cursor, selectionAnchor);
    }

    boolean hasSelection() {
        return cursor != selectionAnchor;
    }

    int length() {
        return text.length();
    }

    /**
     * Negative limits become 0; existing text is cut to fit and cursor and anchor are pulled back
     * onto a grapheme boundary, so the listener fires only if truncation changed the text.
     */
    void setMaxLength(int maxLength) {
        String previous = text;
        this.maxLength = Math.max(0, maxLength);
        text = GuiUnicodeBoundaries.truncateUtf16Safely(text, this.maxLength);
        cursor = GuiUnicodeBoundaries.clampGrapheme(text, Math.min(cursor, text.length()), false);
        selectionAnchor = GuiUnicodeBoundaries.clampGrapheme(text, Math.min(selectionAnchor, text.length()), false);
        notifyTextChanged(previous);
    }

    /**
     * Strips '\r', truncates, and leaves the cursor at the end with no selection; transformer and
     * validator are not applied here.
     */
    void setText(String text) {
        String previous = this.text;
        this.text = trimToLength(Objects.requireNonNull(text, "text").replace("\r", ""));
        cursor = this.text.length();
        selectionAnchor = cursor;
        notifyTextChanged(previous);
    }

    private void notifyTextChanged(String previous) {
        if (!text.equals(previous)) {
            onTextChanged.run();
        }
    }

    void setTransformer(UnaryOperator<String> transformer) {
        this.transformer = Objects.requireNonNull(transformer, "transformer");
    }

    void setValidator(Predicate<String> validator) {
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    /**
     * Combined with and, so every added validator must accept the text, and later ones are skipped
     * once one rejects.
     */
    void addValidator(Predicate<String> validator) {
        this.validator = this.validator.and(Objects.requireNonNull(validator, "validator"));
    }

    void setCursor(int cursor, boolean selecting) {
        this.cursor = GuiUnicodeBoundaries.clampGrapheme(text, clamp(cursor), false);
        if (!selecting) {
            selectionAnchor = this.cursor;
        }
    }

    /**
     * Without extending, an existing selection collapses to its start instead of moving one
     * grapheme further.
     */
    void moveLeft(boolean selecting) {
        if (!selecting && hasSelection()) {
            cursor = selectionStart();
            selectionAnchor = cursor;
            return;
        }
        setCursor(GuiUnicodeBoundaries.previousGrapheme(text, cursor), selecting);
    }

    void moveRight(boolean selecting) {
        if (!selecting && hasSelection()) {
            cursor = selectionEnd();
            selectionAnchor = cursor;
            return;
        }
        setCursor(GuiUnicodeBoundaries.nextGrapheme(text, cursor), selecting);
    }

    void moveWordLeft(boolean selecting) {
        setCursor(GuiUnicodeBoundaries.previousWord(text, cursor, Locale.getDefault()), selecting);
    }

    void moveWordRight(boolean selecting) {
        setCursor(GuiUnicodeBoundaries.nextWord(text, cursor, Locale.getDefault()), selecting);
    }

    void moveToLineStart(boolean selecting) {
        setCursor(lineStart(cursor), selecting);
    }

    void moveToLineEnd(boolean selecting) {
        setCursor(lineEnd(cursor), selecting);
    }

    void moveUp(boolean selecting) {
        int start = lineStart(cursor);
        if (start <= 0) {
            setCursor(0, selecting);
            return;
        }
        int previousStart = lineStart(start - 1);
        int previousEnd = lineEnd(previousStart);
        int column = cursor - start;
        setCursor(Math.min(previousStart + column, previousEnd), selecting);
    }

    /**
     * nextStart skips the '\n' at end: in "abcd\nx" with cursor 3, end 4 gives nextStart 5,
     * nextEnd 6, and min(5+3, 6) puts the cursor at 6. On the last line it goes to the text end.
     */
    void moveDown(boolean selecting) {
        int end = lineEnd(cursor);
        if (end >= text.length()) {
            setCursor(text.length(), selecting);
            return;
        }
        int nextStart = end + 1;
        int nextEnd = lineEnd(nextStart);
        int column = cursor - lineStart(cursor);
        setCursor(Math.min(nextStart + column, nextEnd), selecting);
    }

    /**
     * Anchor at 0 and cursor at the end, so a selecting move afterwards adjusts the end of the
     * selection.
     */
    void selectAll() {
        cursor = text.length();
        selectionAnchor = 0;
    }

    String selectedText() {
        return hasSelection() ? text.substring(selectionStart(), selectionEnd()) : "";
    }

    /**
     * Replaces the selection, or inserts at the cursor when there is none; input that is empty
     * after removing '\r' is ignored.
     */
    boolean insert(String value) {
        Objects.requireNonNull(value, "value");
        if (value.isEmpty()) {
            return false;
        }
        String sanitized = value.replace("\r", "");
        if (sanitized.isEmpty()) {
            return false;
        }
        return replaceRange(selectionStart(), selectionEnd(), sanitized);
    }

    boolean backspace() {
        if (hasSelection()) {
            return replaceRange(selectionStart(), selectionEnd(), "");
        }
        // Removes the whole grapheme before the cursor; returns false at position 0.
        return cursor > 0 && replaceRange(GuiUnicodeBoundaries.previousGrapheme(text, cursor), cursor, "");
    }

    boolean delete() {
        if (hasSelection()) {
            return replaceRange(selectionStart(), selectionEnd(), "");
        }
        return cursor < text.length() && replaceRange(cursor, GuiUnicodeBoundaries.nextGrapheme(text, cursor), "");
    }

    /**
     * Returns false when nothing is selected or the edit is rejected.
     */
    boolean cutSelection() {
        return hasSelection() && replaceRange(selectionStart(), selectionEnd(), "");
    }

    boolean deleteSelection() {
        return hasSelection() && replaceRange(selectionStart(), selectionEnd(), "");
    }

    boolean append(String value) {
        Objects.requireNonNull(value, "value");
        if (value.isEmpty()) {
            return false;
        }
        String sanitized = value.replace("\r", "");
        if (sanitized.isEmpty()) {
            return false;
        }
        // Inserts at the text end whatever the cursor position, and the cursor then follows the
        // appended text.
        return replaceRange(text.length(), text.length(), sanitized);
    }

    /**
     * Walks back to the char just after the previous '\n', or to 0.
     */
    int lineStart(int index) {
        int clamped = clamp(index);
        while (clamped > 0 && text.charAt(clamped - 1) != '\n') {
            clamped--;
        }
        return clamped;
    }

    /**
     * Returns the index of the next '\n', or the text length on the last line.
     */
    int lineEnd(int index) {
        int clamped = clamp(index);
        while (clamped < text.length() && text.charAt(clamped) != '\n') {
            clamped++;
        }
        return clamped;
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(text.length(), index));
    }

    private String trimToLength(String value) {
        return GuiUnicodeBoundaries.truncateUtf16Safely(value, maxLength);
    }

    private boolean replaceRange(int start, int end, String replacement) {
        // Start snaps backward and end snaps forward, so a range that splits a grapheme removes it
        // whole.
        int clampedStart = GuiUnicodeBoundaries.clampGrapheme(text, clamp(Math.min(start, end)), false);
        int clampedEnd = GuiUnicodeBoundaries.clampGrapheme(text, clamp(Math.max(start, end)), true);
        // Room left after the text kept outside the range: maxLength 10, length 8, replacing 2
        // chars gives 10 - 6 = 4, so "hello" is cut to "hell".
        int available = maxLength - (text.length() - (clampedEnd - clampedStart));
        String boundedReplacement = replacement;
        if (boundedReplacement.length() > available) {
            boundedReplacement = GuiUnicodeBoundaries.truncateUtf16Safely(boundedReplacement, Math.max(0, available));
        }
        String rawCandidate = text.substring(0, clampedStart)
                + boundedReplacement
                + text.substring(clampedEnd);
        // Trimmed again because the transformer may lengthen the text; a null result throws.
        String transformed = trimToLength(Objects.requireNonNull(transformer.apply(rawCandidate), "transformer result"));
        // A rejected candidate leaves text, cursor and selection untouched.
        if (!validator.test(transformed)) {
            return false;
        }
        // The cursor goes just after the inserted text in the raw candidate and is then mapped
        // onto the transformed text.
        int translatedCursor = TextInputEditSupport.translateCursor(
                rawCandidate,
                clampedStart + boundedReplacement.length(),
                transformed);
        // An edit that changes neither text nor cursor reports false, so callers see no change.
        if (transformed.equals(text) && cursor == translatedCursor && selectionAnchor == translatedCursor) {
            return false;
        }
        String previous = text;
        text = transformed;
        cursor = GuiUnicodeBoundaries.clampGrapheme(text, translatedCursor, false);
        selectionAnchor = cursor;
        notifyTextChanged(previous);
        return true;
    }
}
