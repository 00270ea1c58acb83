/*
 * Holds the editable string, a cursor and a selection anchor, with the selection lying between the
 * two. Every content edit passes through replaceRange. It fits the replacement to maxLength,
 * applies the transformer, trims again and lets the validator reject the result. It then maps the
 * cursor into the transformed text and notifies the listener only if the string changed. Positions
 * are UTF-16 offsets snapped with GuiUnicodeBoundaries, and the boolean results let
 * TextInputComponent decide when to fire its own callbacks.
 */
package com.lannonia.api.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Focus-independent text, cursor, and selection state of a text input. */
final class TextInputState {
    private String text = "";
    private int cursor;
    private int selectionAnchor;
    /**
     * Measured in UTF-16 units; the default leaves length effectively unbounded.
     */
    private int maxLength = Integer.MAX_VALUE;
    private Predicate<String> validator = value -> true;
    private UnaryOperator<String> transformer = UnaryOperator.identity();
    /**
     * A single listener, replaced by each registration rather than added to.
     */
    private Runnable onTextChanged = () -> {};

    void onTextChanged(Runnable listener) {
        this.onTextChanged = Objects.requireNonNull(listener, "listener");
    }

    String text() { return text; }
    int cursor() { return cursor; }
    int selectionAnchor() { return selectionAnchor; }
    int selectionStart() { return Math.min(cursor, selectionAnchor); }
    int selectionEnd() { return Math.max(cursor, selectionAnchor); }
    boolean hasSelection() { return cursor != selectionAnchor; }
    int length() { return text.length(); }

    void setMaxLength(int maxLength) {
        String previous = text;
        // Negative limits become 0; the text is truncated without running the transformer or
        // validator, and the cursor and anchor are pulled back inside it.
        this.maxLength = Math.max(0, maxLength);
        this.text = GuiUnicodeBoundaries.truncateUtf16Safely(text, this.maxLength);
        this.cursor = GuiUnicodeBoundaries.clampGrapheme(text, Math.min(cursor, text.length()), false);
        this.selectionAnchor = GuiUnicodeBoundaries.clampGrapheme(text, Math.min(selectionAnchor, text.length()), false);
        notifyTextChanged(previous);
    }

    void setText(String text) {
        String previous = this.text;
        // Only the length limit applies here; the transformer and validator are bypassed, and the
        // cursor ends at the end with no selection.
        this.text = trimToLength(Objects.requireNonNull(text, "text"));
        this.cursor = this.text.length();
        this.selectionAnchor = cursor;
        notifyTextChanged(previous);
    }

    private void notifyTextChanged(String previous) {
        if (!this.text.equals(previous)) {
            this.onTextChanged.run();
        }
    }

    void setTransformer(UnaryOperator<String> transformer) {
        this.transformer = Objects.requireNonNull(transformer, "transformer");
    }

    void setValidator(Predicate<String> validator) {
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    void addValidator(Predicate<String> validator) {
        // Validators combine with and, so every one must accept; setValidator replaces the whole
        // chain, dropping validators added earlier.
        this.validator = this.validator.and(Objects.requireNonNull(validator, "validator"));
    }

    void moveToStart(boolean selecting) {
        setCursor(0, selecting);
    }

    void moveToEnd(boolean selecting) {
        setCursor(this.text.length(), selecting);
    }

    void moveLeft(boolean selecting) {
        // Without shift, an existing selection collapses to its start instead of moving, e.g.
        // selection 2 to 6 with the cursor at 6 leaves the cursor at 2.
        if (!selecting && hasSelection()) {
            this.cursor = selectionStart();
            this.selectionAnchor = this.cursor;
            return;
        }
        setCursor(GuiUnicodeBoundaries.previousGrapheme(text, cursor), selecting);
    }

    void moveRight(boolean selecting) {
        if (!selecting && hasSelection()) {
            this.cursor = selectionEnd();
            this.selectionAnchor = this.cursor;
            return;
        }
        setCursor(GuiUnicodeBoundaries.nextGrapheme(text, cursor), selecting);
    }

    void moveWordLeft(boolean selecting) {
        // Word boundaries follow the JVM default locale.
        setCursor(GuiUnicodeBoundaries.previousWord(text, cursor, Locale.getDefault()), selecting);
    }

    void moveWordRight(boolean selecting) {
        setCursor(GuiUnicodeBoundaries.nextWord(text, cursor, Locale.getDefault()), selecting);
    }

    void setCursor(int cursor, boolean selecting) {
        // Out-of-range indices are clamped first, e.g. -5 becomes 0, then snapped to a grapheme
        // boundary; without selecting, the anchor follows the cursor.
        this.cursor = GuiUnicodeBoundaries.clampGrapheme(text, clamp(cursor), false);
        if (!selecting) {
            this.selectionAnchor = this.cursor;
        }
    }

    void selectAll() {
        this.cursor = this.text.length();
        // The anchor at 0 means a shift move afterwards resizes the selection from its end.
        this.selectionAnchor = 0;
    }

    String selectedText() {
        if (!hasSelection()) {
            return "";
        }
        return text.substring(selectionStart(), selectionEnd());
    }

    boolean insert(String value) {
        Objects.requireNonNull(value, "value");
        if (value.isEmpty()) {
            return false;
        }
        // Line breaks are stripped to keep one line, e.g. "a\r\nb" becomes "ab", and text made
        // only of line breaks is rejected.
        String sanitized = value.replace("\r", "").replace("\n", "");
        if (sanitized.isEmpty()) {
            return false;
        }
        return replaceRange(selectionStart(), selectionEnd(), sanitized);
    }

    boolean backspace() {
        if (hasSelection()) {
            return replaceRange(selectionStart(), selectionEnd(), "");
        }
        // Removes the whole grapheme before the cursor; at position 0 it returns false.
        return cursor > 0 && replaceRange(GuiUnicodeBoundaries.previousGrapheme(text, cursor), cursor, "");
    }

    boolean delete() {
        if (hasSelection()) {
            return replaceRange(selectionStart(), selectionEnd(), "");
        }
        return cursor < text.length() && replaceRange(cursor, GuiUnicodeBoundaries.nextGrapheme(text, cursor), "");
    }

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
        String sanitized = value.replace("\r", "").replace("\n", "");
        if (sanitized.isEmpty()) {
            return false;
        }
        // Inserts at the end regardless of cursor or selection; the cursor afterwards follows the
        // appended text.
        return replaceRange(text.length(), text.length(), sanitized);
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(text.length(), index));
    }

    private String trimToLength(String value) {
        return GuiUnicodeBoundaries.truncateUtf16Safely(value, maxLength);
    }

    private boolean replaceRange(int start, int end, String replacement) {
        // The ends are ordered, clamped into the text and snapped to grapheme boundaries before
        // the cut.
        int clampedStart = GuiUnicodeBoundaries.clampGrapheme(text, clamp(Math.min(start, end)), false);
        int clampedEnd = GuiUnicodeBoundaries.clampGrapheme(text, clamp(Math.max(start, end)), true);
        // Room left after removing the range, e.g. limit 10, text 8 and a 2-character selection
        // give 4, so "abcdef" becomes "abcd"; a negative result truncates to nothing.
        int available = this.maxLength - (this.text.length() - (clampedEnd - clampedStart));
        String boundedReplacement = replacement;
        if (boundedReplacement.length() > available) {
            boundedReplacement = GuiUnicodeBoundaries.truncateUtf16Safely(boundedReplacement, Math.max(0, available));
        }

        String rawCandidate = text.substring(0, clampedStart)
                + boundedReplacement
                + text.substring(clampedEnd);
        // The transformer must not return null, and its result is trimmed again because it may
        // lengthen the text.
        String transformed = trimToLength(Objects.requireNonNull(this.transformer.apply(rawCandidate), "transformer result"));
        // A rejected candidate leaves text, cursor and anchor unchanged.
        if (!this.validator.test(transformed)) {
            return false;
        }

        // The caret position just after the inserted text in the raw candidate is mapped to the
        // matching position in the transformed text.
        int translatedCursor = TextInputEditSupport.translateCursor(
                rawCandidate,
                clampedStart + boundedReplacement.length(),
                transformed);

        // An edit that leaves the text unchanged and the caret already collapsed at the target
        // counts as no change.
        if (transformed.equals(this.text) && this.cursor == translatedCursor && this.selectionAnchor == translatedCursor) {
            return false;
        }
        String previous = this.text;
        this.text = transformed;
        this.cursor = GuiUnicodeBoundaries.clampGrapheme(text, translatedCursor, false);
        // Every accepted edit collapses the selection to the new cursor.
        this.selectionAnchor = this.cursor;
        notifyTextChanged(previous);
        return true;
    }
}
