package com.lannonia.api.gui;

/** Result of an inline layout pass. */
final class InlineResult {
	/** Bottom edge of the laid-out inline content. */
	final float bottom;
	/** Index of the line to continue from. */
	final int nextLineIndex;

	/**
	 * Both values are fixed at construction; an inline pass returns a new result.
	 */
	InlineResult(float bottom, int nextLineIndex) {
		this.bottom = bottom;
		this.nextLineIndex = nextLineIndex;
	}

	float bottom() {
		return bottom;
	}

	int nextLineIndex() {
		return nextLineIndex;
	}
}
