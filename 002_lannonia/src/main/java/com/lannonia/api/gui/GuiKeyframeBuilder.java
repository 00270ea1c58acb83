/*
 * Collects an animation keyframe's values into one GuiPropertyPatch through chained setters, each
 * of which writes into the same patch and returns this builder. Shorthand methods such as
 * position, translate, size, margin and padding fan out to the single-property setters, and
 * calling a setter again overwrites the earlier value. The package-private build hands back the
 * patch instance itself, so setters called after build still change what was returned.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiStyleProperty;

import java.util.Objects;

public final class GuiKeyframeBuilder {
	/**
	 * The only state a builder holds: one patch, created with the builder and never replaced.
	 */
	private final GuiPropertyPatch patch = new GuiPropertyPatch();

	/**
	 * Only the property key is null-checked; the value, null included, is passed to the patch as
	 * given.
	 */
	public <T> GuiKeyframeBuilder style(GuiStyleProperty<T> property, T value) {
		patch.setStyle(Objects.requireNonNull(property, "property"), value);
		return this;
	}

	public GuiKeyframeBuilder x(float x) {
		patch.set(GuiProperty.X, x);
		return this;
	}

	public GuiKeyframeBuilder y(float y) {
		patch.set(GuiProperty.Y, y);
		return this;
	}

	public GuiKeyframeBuilder position(float x, float y) {
		return x(x).y(y);
	}

	public GuiKeyframeBuilder translateX(float x) {
		patch.set(GuiProperty.TRANSLATE_X, x);
		return this;
	}

	public GuiKeyframeBuilder translateY(float y) {
		patch.set(GuiProperty.TRANSLATE_Y, y);
		return this;
	}

	public GuiKeyframeBuilder translate(float x, float y) {
		return translateX(x).translateY(y);
	}

	public GuiKeyframeBuilder width(float width) {
		patch.set(GuiProperty.WIDTH, width);
		return this;
	}

	public GuiKeyframeBuilder height(float height) {
		patch.set(GuiProperty.HEIGHT, height);
		return this;
	}

	public GuiKeyframeBuilder size(float width, float height) {
		return width(width).height(height);
	}

	public GuiKeyframeBuilder margin(float all) {
		return margin(all, all, all, all);
	}

	/**
	 * The two-value form sets top and bottom from vertical and right and left from horizontal, so
	 * margin(4, 8) gives top 4, right 8, bottom 4, left 8.
	 */
	public GuiKeyframeBuilder margin(float vertical, float horizontal) {
		return margin(vertical, horizontal, vertical, horizontal);
	}

	public GuiKeyframeBuilder margin(float top, float right, float bottom, float left) {
		patch.set(GuiProperty.MARGIN_TOP, top);
		patch.set(GuiProperty.MARGIN_RIGHT, right);
		patch.set(GuiProperty.MARGIN_BOTTOM, bottom);
		patch.set(GuiProperty.MARGIN_LEFT, left);
		return this;
	}

	public GuiKeyframeBuilder padding(float all) {
		return padding(all, all, all, all);
	}

	/**
	 * Same order as margin: padding(2, 6) gives 2 on top and bottom and 6 on right and left.
	 */
	public GuiKeyframeBuilder padding(float vertical, float horizontal) {
		return padding(vertical, horizontal, vertical, horizontal);
	}

	public GuiKeyframeBuilder padding(float top, float right, float bottom, float left) {
		patch.set(GuiProperty.PADDING_TOP, top);
		patch.set(GuiProperty.PADDING_RIGHT, right);
		patch.set(GuiProperty.PADDING_BOTTOM, bottom);
		patch.set(GuiProperty.PADDING_LEFT, left);
		return this;
	}

	public GuiKeyframeBuilder gap(float gap) {
		patch.set(GuiProperty.GAP, gap);
		return this;
	}

	public GuiKeyframeBuilder scrollOffset(float offset) {
		patch.set(GuiProperty.SCROLL_OFFSET, offset);
		return this;
	}

	public GuiKeyframeBuilder color(RenderColor color) {
		patch.set(GuiProperty.COLOR, color);
		return this;
	}

	public GuiKeyframeBuilder backgroundColor(RenderColor color) {
		patch.set(GuiProperty.BACKGROUND_COLOR, color);
		return this;
	}

	public GuiKeyframeBuilder borderColor(RenderColor color) {
		patch.set(GuiProperty.BORDER_COLOR, color);
		return this;
	}

	public GuiKeyframeBuilder borderWidth(float width) {
		patch.set(GuiProperty.BORDER_WIDTH, width);
		return this;
	}

	public GuiKeyframeBuilder cornerRadius(float radius) {
		// Only negative radii are clamped, to zero: cornerRadius(-3) stores 0, while large values
		// are stored unchanged.
		patch.set(GuiProperty.CORNER_RADIUS, Math.max(0.0f, radius));
		return this;
	}

	public GuiKeyframeBuilder opacity(float opacity) {
		// Opacity is clamped into 0..1, so 1.4 is stored as 1 and -0.2 as 0.
		patch.set(GuiProperty.OPACITY, Math.max(0.0f, Math.min(1.0f, opacity)));
		return this;
	}

	public GuiKeyframeBuilder textScalePixels(float pixels) {
		patch.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
		return this;
	}

	public GuiKeyframeBuilder textShadow(GuiShadow shadow) {
		// The stored value is the result of shadow.copy() rather than the caller's object; null
		// skips the copy and is stored as null.
		patch.set(GuiProperty.TEXT_EFFECT_SHADOW, shadow == null ? null : shadow.copy());
		return this;
	}

	public GuiKeyframeBuilder textGlow(GuiGlow glow) {
		patch.set(GuiProperty.TEXT_EFFECT_GLOW, glow == null ? null : glow.copy());
		return this;
	}

	public GuiKeyframeBuilder shadow(GuiShadow shadow) {
		patch.set(GuiProperty.SHADOW, shadow == null ? null : shadow.copy());
		return this;
	}

	public GuiKeyframeBuilder glow(GuiGlow glow) {
		patch.set(GuiProperty.GLOW, glow == null ? null : glow.copy());
		return this;
	}

	public GuiKeyframeBuilder gradient(GuiGradient gradient) {
		patch.set(GuiProperty.GRADIENT, gradient == null ? null : gradient.copy());
		return this;
	}

	public GuiKeyframeBuilder animatedBorder(GuiAnimatedBorder animatedBorder) {
		patch.set(GuiProperty.ANIMATED_BORDER, animatedBorder == null ? null : animatedBorder.copy());
		return this;
	}

	/**
	 * Returns the live patch, not a copy, so the builder and the caller share it from then on.
	 */
	GuiPropertyPatch build() {
		return patch;
	}
}
