/*
 * Holds the text, caret and selection anchor of a single-line field, and every edit goes through
 * replaceRange, which bounds the result by maxLength and runs the transformer and then the
 * validator before committing. The selection is the range between cursor and anchor in either
 * order, and equal values mean no selection. Edits return true only when the text or caret
 * actually changes, and the component uses that result to decide whether to fire onChange. setText
 * and setMaxLength only trim to length and run neither the transformer nor the validator.
 */
package com.lannonia.api.gui;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

final class TextInputState {
	private String text = "";
	private int cursor;
	private int selectionAnchor;
	/**
	 * Unlimited by default; setMaxLength turns negative values into 0.
	 */
	private int maxLength = Integer.MAX_VALUE;
	/**
	 * Accepts everything by default; addValidator ANDs further predicates onto this one, while
	 * setValidator replaces the whole chain.
	 */
	private Predicate<String> validator = value -> true;
	private UnaryOperator<String> transformer = UnaryOperator.identity();

	String text() {
		return this.text;
	}

	int cursor() {
		return this.cursor;
	}

	int selectionAnchor() {
		return this.selectionAnchor;
	}

	int selectionStart() {
		return Math.min(this.cursor, this.selectionAnchor);
	}

	int selectionEnd() {
		return Math.max(this.cursor, this.selectionAnchor);
	}

	boolean hasSelection() {
		return this.cursor != this.selectionAnchor;
	}

	int length() {
		return this.text.length();
	}

	void setMaxLength(int maxLength) {
		this.maxLength = Math.max(0, maxLength);
		// Shrinking the limit truncates the current text at once, then clamps caret and anchor
		// into the shorter text.
		if (this.text.length() > this.maxLength) {
			this.text = this.text.substring(0, this.maxLength);
		}
		this.cursor = Math.min(this.cursor, this.text.length());
		this.selectionAnchor = Math.min(this.selectionAnchor, this.text.length());
	}

	void setText(String text) {
		this.text = this.trimToLength(Objects.requireNonNull(text, "text"));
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
		this.validator = this.validator.and(Objects.requireNonNull(validator, "validator"));
	}

	void moveToStart(boolean selecting) {
		this.setCursor(0, selecting);
	}

	void moveToEnd(boolean selecting) {
		this.setCursor(this.text.length(), selecting);
	}

	void moveLeft(boolean selecting) {
		// Without selecting, an existing selection collapses to its start instead of moving the
		// caret.
		if (!selecting && this.hasSelection()) {
			this.cursor = this.selectionStart();
			this.selectionAnchor = this.cursor;
			return;
		}
		this.setCursor(this.cursor - 1, selecting);
	}

	void moveRight(boolean selecting) {
		if (!selecting && this.hasSelection()) {
			this.cursor = this.selectionEnd();
			this.selectionAnchor = this.cursor;
			return;
		}
		this.setCursor(this.cursor + 1, selecting);
	}

	void setCursor(int cursor, boolean selecting) {
		this.cursor = this.clamp(cursor);
		if (!selecting) {
			this.selectionAnchor = this.cursor;
		}
	}

	void selectAll() {
		this.cursor = this.text.length();
		this.selectionAnchor = 0;
	}

	String selectedText() {
		if (!this.hasSelection()) {
			return "";
		}
		return this.text.substring(this.selectionStart(), this.selectionEnd());
	}

	boolean insert(String value) {
		Objects.requireNonNull(value, "value");
		if (value.isEmpty()) {
			return false;
		}
		// CR and LF are stripped, so an input made only of line breaks is a no-op returning false.
		String sanitized = value.replace("\r", "").replace("\n", "");
		if (sanitized.isEmpty()) {
			return false;
		}
		return this.replaceRange(this.selectionStart(), this.selectionEnd(), sanitized);
	}

	boolean backspace() {
		if (this.hasSelection()) {
			return this.replaceRange(this.selectionStart(), this.selectionEnd(), "");
		}
		// At position 0 with no selection there is nothing to delete, so this returns false.
		return this.cursor > 0 && this.replaceRange(this.cursor - 1, this.cursor, "");
	}

	boolean delete() {
		if (this.hasSelection()) {
			return this.replaceRange(this.selectionStart(), this.selectionEnd(), "");
		}
		return this.cursor < this.text.length() && this.replaceRange(this.cursor, this.cursor + 1, "");
	}

	boolean cutSelection() {
		return this.hasSelection() && this.replaceRange(this.selectionStart(), this.selectionEnd(), "");
	}

	boolean deleteSelection() {
		return this.hasSelection() && this.replaceRange(this.selectionStart(), this.selectionEnd(), "");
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
		// Inserts at the end whatever the selection; a successful append leaves the caret after
		// the new text with no selection.
		return this.replaceRange(this.text.length(), this.text.length(), sanitized);
	}

	private int clamp(int index) {
		return Math.max(0, Math.min(this.text.length(), index));
	}

	private String trimToLength(String value) {
		return value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
	}

	private boolean replaceRange(int start, int end, String replacement) {
		// start and end may come in either order and are clamped into the current text.
		int clampedStart = this.clamp(Math.min(start, end));
		int clampedEnd = this.clamp(Math.max(start, end));
		// The room left is maxLength minus what remains after the range is removed. Example:
		// maxLength 10, text 8, range 2 gives 10 - 6 = 4, so a 6-char paste keeps its first 4
		// chars.
		int available = this.maxLength - (this.text.length() - (clampedEnd - clampedStart));
		String boundedReplacement = replacement;
		if (boundedReplacement.length() > available) {
			boundedReplacement = boundedReplacement.substring(0, Math.max(0, available));
		}

		String rawCandidate = this.text.substring(0, clampedStart) + boundedReplacement + this.text.substring(clampedEnd);
		// The transformer output is trimmed again because it may lengthen the text, and a null
		// result throws with the message "transformer result".
		String transformed = this.trimToLength(Objects.requireNonNull(this.transformer.apply(rawCandidate), "transformer result"));
		// A rejected candidate leaves the text, caret and anchor exactly as they were.
		if (!this.validator.test(transformed)) {
			return false;
		}

		// Map the cursor position after the inserted text onto the transformed string
		int translatedCursor = TextInputEditSupport.translateCursor(rawCandidate, clampedStart + boundedReplacement.length(), transformed);
		// Output that leaves the text and caret unchanged counts as no change, so callers skip
		// onChange.
		if (transformed.equals(this.text) && this.cursor == translatedCursor && this.selectionAnchor == translatedCursor) {
			return false;
		}

		this.text = transformed;
		this.cursor = translatedCursor;
		// Every committed edit collapses the selection at the new caret.
		this.selectionAnchor = this.cursor;
		return true;
	}
}
