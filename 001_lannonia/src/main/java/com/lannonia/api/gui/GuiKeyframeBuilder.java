/*
 * Collects the property values of one keyframe into a GuiPropertyPatch through chained setters.
 * Each setter writes one or more GuiProperty entries, and the shorthands expand into the
 * single-property setters. Style properties go through setStyle. GuiKeyframes creates one builder
 * per frame, runs the caller's consumer on it and then takes the patch with build().
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiStyleProperty;

import java.util.Objects;

public final class GuiKeyframeBuilder {
  private final GuiPropertyPatch patch = new GuiPropertyPatch();

  /**
   * The property must be non-null, but the value is handed to the patch as is, so null is allowed.
   */
  public <T> GuiKeyframeBuilder style(GuiStyleProperty<T> property, T value) {
    Objects.requireNonNull(property, "property");
    patch.setStyle(property, value);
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

  /**
   * Sets both axes, with each half acting like a separate call to x or y.
   */
  public GuiKeyframeBuilder position(float x, float y) {
    return x(x).y(y);
  }

  public GuiKeyframeBuilder translateX(float translateX) {
    patch.set(GuiProperty.TRANSLATE_X, translateX);
    return this;
  }

  public GuiKeyframeBuilder translateY(float translateY) {
    patch.set(GuiProperty.TRANSLATE_Y, translateY);
    return this;
  }

  public GuiKeyframeBuilder translate(float translateX, float translateY) {
    return translateX(translateX).translateY(translateY);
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
   * The two-value form pairs top with bottom and right with left: margin(4, 8) gives top 4, right
   * 8, bottom 4, left 8.
   */
  public GuiKeyframeBuilder margin(float vertical, float horizontal) {
    return margin(vertical, horizontal, vertical, horizontal);
  }

  /**
   * Each side is its own property, so every margin call writes all four sides even when only one
   * changes. padding works the same way.
   */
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

  public GuiKeyframeBuilder scrollOffset(float scrollOffset) {
    patch.set(GuiProperty.SCROLL_OFFSET, scrollOffset);
    return this;
  }

  public GuiKeyframeBuilder color(RenderColor color) {
    patch.set(GuiProperty.COLOR, color);
    return this;
  }

  /**
   * The raw ARGB int is wrapped through RenderColor.argb and forwarded to the RenderColor
   * overload, as in the other int color setters.
   */
  @Deprecated
  public GuiKeyframeBuilder color(int argb) {
    return color(RenderColor.argb(argb));
  }

  public GuiKeyframeBuilder backgroundColor(RenderColor color) {
    patch.set(GuiProperty.BACKGROUND_COLOR, color);
    return this;
  }

  @Deprecated
  public GuiKeyframeBuilder backgroundColor(int argb) {
    return backgroundColor(RenderColor.argb(argb));
  }

  public GuiKeyframeBuilder borderColor(RenderColor color) {
    patch.set(GuiProperty.BORDER_COLOR, color);
    return this;
  }

  @Deprecated
  public GuiKeyframeBuilder borderColor(int argb) {
    return borderColor(RenderColor.argb(argb));
  }

  /**
   * Stored as given, with no clamping, unlike cornerRadius and opacity.
   */
  public GuiKeyframeBuilder borderWidth(float borderWidth) {
    patch.set(GuiProperty.BORDER_WIDTH, borderWidth);
    return this;
  }

  public GuiKeyframeBuilder cornerRadius(float cornerRadius) {
    // Negative radii clamp to zero: cornerRadius(-3) stores 0.
    patch.set(GuiProperty.CORNER_RADIUS, Math.max(0.0F, cornerRadius));
    return this;
  }

  public GuiKeyframeBuilder opacity(float opacity) {
    // Clamped to 0..1: opacity(1.5) stores 1 and opacity(-0.2) stores 0.
    patch.set(GuiProperty.OPACITY, Math.max(0.0F, Math.min(1.0F, opacity)));
    return this;
  }

  public GuiKeyframeBuilder textScalePixels(float pixels) {
    patch.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
    return this;
  }

  public GuiKeyframeBuilder textShadow(GuiShadow shadow) {
    // The patch stores the result of copy(), not the caller's object; a null argument is stored as
    // null. The other effect setters below follow the same pattern.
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
   * Returns the live patch rather than a copy, so setter calls made after build still change it.
   */
  GuiPropertyPatch build() {
    return patch;
  }
}
