package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiIntrinsicSize;

/** Cached intrinsic answer tagged with the generation it was measured at. */
final class MeasurementEntry {
	/** Generation at the time the intrinsic was measured. */
	final long generation;
	/** Intrinsic size measured at that generation. */
	final GuiIntrinsicSize intrinsic;

	/**
	 * Immutable, so a newer measurement needs a new entry rather than an update.
	 */
	MeasurementEntry(long generation, GuiIntrinsicSize intrinsic) {
		this.generation = generation;
		this.intrinsic = intrinsic;
	}

	long generation() {
		return generation;
	}

	GuiIntrinsicSize intrinsic() {
		return intrinsic;
	}
}
