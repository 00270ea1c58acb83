package com.lannonia.api.gui;

/**
 * Containing blocks and grid context handed from a parent to its children during layout.
 */
final class LayoutScope {
	/** Containing block for positioned children. */
	final GuiBox positionedContainingBlock;
	/** Viewport of the nearest scroll container. */
	final GuiBox scrollViewport;
	/** Containing block for normal-flow children. */
	final GuiBox normalContainingBlock;
	/** Grid context of the parent grid container, if any. */
	final GridContext parentGrid;

	/**
	 * Stores the boxes by reference. The fields are final, so a parent builds a new scope rather
	 * than changing one that children already hold.
	 */
	LayoutScope(GuiBox positionedContainingBlock, GuiBox scrollViewport, GuiBox normalContainingBlock,
			GridContext parentGrid) {
		this.positionedContainingBlock = positionedContainingBlock;
		this.scrollViewport = scrollViewport;
		this.normalContainingBlock = normalContainingBlock;
		this.parentGrid = parentGrid;
	}

	GuiBox positionedContainingBlock() {
		return positionedContainingBlock;
	}

	GuiBox scrollViewport() {
		return scrollViewport;
	}

	GuiBox normalContainingBlock() {
		return normalContainingBlock;
	}

	GridContext parentGrid() {
		return parentGrid;
	}
}
