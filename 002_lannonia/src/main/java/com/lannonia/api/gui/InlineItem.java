package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiIntrinsicSize;

/** One component placed on an inline line during layout. */
final class InlineItem {
	/** The placed component. */
	final GuiComponent<?> component;
	/** Intrinsic size measured for the component. */
	final GuiIntrinsicSize intrinsic;
	/** Resolved size of the component. */
	final BoxSize size;
	/** Resolved margins of the component. */
	final GuiInsets margin;
	/** Provisional x position of the component on its line. */
	final float provisionalX;

	/**
	 * Stores each argument by reference without copying. The fields are final, so changed
	 * measurements need a new item.
	 */
	InlineItem(GuiComponent<?> component, GuiIntrinsicSize intrinsic, BoxSize size, GuiInsets margin,
			float provisionalX) {
		this.component = component;
		this.intrinsic = intrinsic;
		this.size = size;
		this.margin = margin;
		this.provisionalX = provisionalX;
	}

	GuiComponent<?> component() {
		return component;
	}

	GuiIntrinsicSize intrinsic() {
		return intrinsic;
	}

	BoxSize size() {
		return size;
	}

	GuiInsets margin() {
		return margin;
	}

	float provisionalX() {
		return provisionalX;
	}
}
