/*
 * Holds the text, cursor and selection anchor of a multiline editor and applies caret moves and
 * edits to them. The selection is the span between cursor and anchor, and it is empty when they
 * are equal. Insert, delete, backspace, cut, delete-selection and append all go through
 * replaceRange. replaceRange caps the edit to the length limit, runs the transformer, checks the
 * validator, and commits only a result that passes and differs from the current state. setText and
 * setMaxLength assign text directly and skip both the transformer and the validator.
 */
package com.lannonia.api.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Multiline editing state: text, cursor and selection, with length limit, transformer and validator. */
final class MultilineTextInputState {
    /**
     * setText, insert and append strip carriage returns before the text reaches here, so line
     * logic only looks for '\n'.
     */
    private String text = "";
    private int cursor;
    /**
     * The fixed end of the selection; moves that are not selecting collapse it onto the cursor.
     */
    private int selectionAnchor;
    /**
     * Measured in UTF-16 chars, the same unit as text.length().
     */
    private int maxLength = Integer.MAX_VALUE;
    /**
     * Accepts everything by default; it is tested against the transformed candidate inside
     * replaceRange.
     */
    private Predicate<String> validator = value -> true;
    private UnaryOperator<String> transformer = UnaryOperator.identity();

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

    void setMaxLength(int maxLength) {
        // A negative limit becomes 0; the current text is cut down to the new limit, and the
        // cursor and anchor are pulled back within it.
        this.maxLength = Math.max(0, maxLength);
        this.text = GuiUnicodeBoundaries.truncateUtf16Safely(this.text, this.maxLength);
        this.cursor = GuiUnicodeBoundaries.clampGrapheme(this.text, Math.min(this.cursor, this.text.length()), false);
        this.selectionAnchor = GuiUnicodeBoundaries.clampGrapheme(
                this.text,
                Math.min(this.selectionAnchor, this.text.length()),
                false);
    }

    void setText(String text) {
        // The result is trimmed to maxLength; the cursor goes to the end and any selection is
        // dropped.
        this.text = trimToLength(Objects.requireNonNull(text, "text").replace("\r", ""));
        this.cursor = this.text.length();
        this.selectionAnchor = this.cursor;
    }

    void setTransformer(UnaryOperator<String> transformer) {
        this.transformer = Objects.requireNonNull(transformer, "transformer");
    }

    void setValidator(Predicate<String> validator) {
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    void addValidator(Predicate<String> validator) {
        // Chains with Predicate.and, so a candidate must pass every added check, and later ones
        // are skipped once one fails.
        this.validator = this.validator.and(Objects.requireNonNull(validator, "validator"));
    }

    void setCursor(int cursor, boolean selecting) {
        // The position is first clamped to [0, length]; when selecting, the anchor stays put, so
        // the selection grows or shrinks toward the new cursor.
        this.cursor = GuiUnicodeBoundaries.clampGrapheme(this.text, clamp(cursor), false);
        if (!selecting) {
            this.selectionAnchor = this.cursor;
        }
    }

    void moveLeft(boolean selecting) {
        // An unextended arrow press on a selection only collapses it to its left edge and does not
        // step a further character.
        if (!selecting && hasSelection()) {
            this.cursor = selectionStart();
            this.selectionAnchor = this.cursor;
            return;
        }
        setCursor(GuiUnicodeBoundaries.previousGrapheme(this.text, this.cursor), selecting);
    }

    void moveRight(boolean selecting) {
        if (!selecting && hasSelection()) {
            this.cursor = selectionEnd();
            this.selectionAnchor = this.cursor;
            return;
        }
        setCursor(GuiUnicodeBoundaries.nextGrapheme(this.text, this.cursor), selecting);
    }

    void moveWordLeft(boolean selecting) {
        // Word boundaries follow the JVM default locale, so results can differ between machines.
        setCursor(GuiUnicodeBoundaries.previousWord(this.text, this.cursor, Locale.getDefault()), selecting);
    }

    void moveWordRight(boolean selecting) {
        setCursor(GuiUnicodeBoundaries.nextWord(this.text, this.cursor, Locale.getDefault()), selecting);
    }

    void moveToLineStart(boolean selecting) {
        setCursor(lineStart(cursor), selecting);
    }

    void moveToLineEnd(boolean selecting) {
        setCursor(lineEnd(cursor), selecting);
    }

    void moveUp(boolean selecting) {
        // On the first line, lineStart returns 0, so the caret jumps to the very start of the
        // text.
        int start = lineStart(cursor);
        if (start <= 0) {
            setCursor(0, selecting);
            return;
        }
        int previousStart = lineStart(start - 1);
        int previousEnd = lineEnd(previousStart);
        // The column is a char offset from the line start. Example: for "abcdef\nxy\nhello" with
        // the cursor at 12, start is 10 and column 2; the previous line spans 7..9, so the target
        // is min(9, 9) = 9.
        int column = cursor - start;
        setCursor(Math.min(previousStart + column, previousEnd), selecting);
    }

    void moveDown(boolean selecting) {
        int end = lineEnd(cursor);
        // On the last line the caret goes to the end of the text.
        if (end >= text.length()) {
            setCursor(text.length(), selecting);
            return;
        }
        // Skips the '\n' at end; a longer column is cut down to the end of the next line by the
        // min below.
        int nextStart = end + 1;
        int nextEnd = lineEnd(nextStart);
        int column = cursor - lineStart(cursor);
        setCursor(Math.min(nextStart + column, nextEnd), selecting);
    }

    void selectAll() {
        // The cursor goes to the end and the anchor to 0, so moves that extend the selection act
        // from the end.
        this.cursor = text.length();
        this.selectionAnchor = 0;
    }

    String selectedText() {
        return hasSelection() ? text.substring(selectionStart(), selectionEnd()) : "";
    }

    boolean insert(String value) {
        Objects.requireNonNull(value, "value");
        if (value.isEmpty()) {
            return false;
        }
        String sanitized = value.replace("\r", "");
        if (sanitized.isEmpty()) {
            return false;
        }
        // With no selection, start equals end and the value is inserted at the cursor.
        return replaceRange(selectionStart(), selectionEnd(), sanitized);
    }

    boolean backspace() {
        if (hasSelection()) {
            return replaceRange(selectionStart(), selectionEnd(), "");
        }
        // With no selection and the cursor at 0 there is nothing to erase, so the result is false
        // without calling replaceRange.
        return cursor > 0 && replaceRange(
                GuiUnicodeBoundaries.previousGrapheme(text, cursor),
                cursor,
                "");
    }

    boolean delete() {
        if (hasSelection()) {
            return replaceRange(selectionStart(), selectionEnd(), "");
        }
        return cursor < text.length() && replaceRange(
                cursor,
                GuiUnicodeBoundaries.nextGrapheme(text, cursor),
                "");
    }

    boolean cutSelection() {
        // Leaves any clipboard alone; the selection collapses afterwards, so selectedText has to
        // be read before this call.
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
        // Always inserts at the end of the text, whatever the cursor or selection; the cursor then
        // lands after the new text.
        return replaceRange(text.length(), text.length(), sanitized);
    }

    int lineStart(int index) {
        int clamped = clamp(index);
        // A linear scan back to the char just after the previous '\n', or to 0.
        while (clamped > 0 && text.charAt(clamped - 1) != '\n') {
            clamped--;
        }
        return clamped;
    }

    int lineEnd(int index) {
        int clamped = clamp(index);
        // Stops on the '\n' itself, or at text length on the last line.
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
        // The ends are ordered, clamped to the text, and then passed to clampGrapheme with false
        // for the start and true for the end.
        int clampedStart = GuiUnicodeBoundaries.clampGrapheme(
                text,
                clamp(Math.min(start, end)),
                false);
        int clampedEnd = GuiUnicodeBoundaries.clampGrapheme(
                text,
                clamp(Math.max(start, end)),
                true);
        // Room left once the removed span is freed. Example: maxLength 10, an 8-char text,
        // replacing 2 chars gives 10 - 6 = 4, so "VWXYZ" is cut to 4 chars.
        int available = maxLength - (text.length() - (clampedEnd - clampedStart));
        String boundedReplacement = replacement;
        if (boundedReplacement.length() > available) {
            boundedReplacement = GuiUnicodeBoundaries.truncateUtf16Safely(
                    boundedReplacement,
                    Math.max(0, available));
        }
        String rawCandidate = text.substring(0, clampedStart)
                + boundedReplacement
                + text.substring(clampedEnd);
        // The transformer may lengthen the text, so its result is trimmed to maxLength again; a
        // null result throws.
        String transformed = trimToLength(Objects.requireNonNull(
                transformer.apply(rawCandidate),
                "transformer result"));
        // A rejected candidate leaves text, cursor and selection unchanged.
        if (!validator.test(transformed)) {
            return false;
        }
        // The caret sits just after the inserted text in the raw candidate, and is then mapped to
        // the matching spot in the transformed text.
        int translatedCursor = TextInputEditSupport.translateCursor(
                rawCandidate,
                clampedStart + boundedReplacement.length(),
                transformed);
        // Reports no change when both the text and the resulting caret are the same as before, so
        // callers can skip change handling.
        if (transformed.equals(text) && cursor == translatedCursor && selectionAnchor == translatedCursor) {
            return false;
        }
        this.text = transformed;
        this.cursor = GuiUnicodeBoundaries.clampGrapheme(text, translatedCursor, false);
        this.selectionAnchor = cursor;
        return true;
    }
}
