/*
 * Holds the mutable raw value of every GuiProperty, one package-private field each, which the
 * property lambdas read and write directly. Fields start at zero except opacity 1, text scale 18,
 * white color, transparent background and border, and null effects. copy and copyTo duplicate a
 * holder with fresh effect objects, and applyToStyle pushes the visual subset onto a GuiStyle.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

final class GuiPropertyValues {
    float x;
    float y;
    float translateX;
    float translateY;
    float width;
    float height;
    float marginTop;
    float marginRight;
    float marginBottom;
    float marginLeft;
    float paddingTop;
    float paddingRight;
    float paddingBottom;
    float paddingLeft;
    float gap;
    float opacity = 1f;
    float borderWidth;
    float cornerRadius;
    float textScalePixels = 18f;
    float scrollOffset;
    RenderColor color = RenderColor.WHITE;
    RenderColor backgroundColor = RenderColor.TRANSPARENT;
    RenderColor borderColor = RenderColor.TRANSPARENT;
    GuiShadow textEffectShadow;
    GuiGlow textEffectGlow;
    GuiShadow shadow;
    GuiGlow glow;
    GuiGradient gradient;
    GuiAnimatedBorder animatedBorder;

    /**
     * Builds a fresh holder and fills it through copyTo, so both methods share one field list.
     */
    GuiPropertyValues copy() {
        GuiPropertyValues copy = new GuiPropertyValues();
        copyTo(copy);
        return copy;
    }

    /**
     * Overwrites every field of the target; colors are assigned directly, while each non-null
     * effect is copied, so later edits to an effect in one holder do not show up in the other.
     */
    void copyTo(GuiPropertyValues target) {
        target.x = x;
        target.y = y;
        target.translateX = translateX;
        target.translateY = translateY;
        target.width = width;
        target.height = height;
        target.marginTop = marginTop;
        target.marginRight = marginRight;
        target.marginBottom = marginBottom;
        target.marginLeft = marginLeft;
        target.paddingTop = paddingTop;
        target.paddingRight = paddingRight;
        target.paddingBottom = paddingBottom;
        target.paddingLeft = paddingLeft;
        target.gap = gap;
        target.opacity = opacity;
        target.borderWidth = borderWidth;
        target.cornerRadius = cornerRadius;
        target.textScalePixels = textScalePixels;
        target.scrollOffset = scrollOffset;
        target.color = color;
        target.backgroundColor = backgroundColor;
        target.borderColor = borderColor;
        target.textEffectShadow = textEffectShadow == null ? null : textEffectShadow.copy();
        target.textEffectGlow = textEffectGlow == null ? null : textEffectGlow.copy();
        target.shadow = shadow == null ? null : shadow.copy();
        target.glow = glow == null ? null : glow.copy();
        target.gradient = gradient == null ? null : gradient.copy();
        target.animatedBorder = animatedBorder == null ? null : animatedBorder.copy();
    }

    /**
     * Writes only the color, border, opacity, text and effect fields; position, size, translation,
     * margins, padding, gap and scroll offset are not carried to the style.
     */
    void applyToStyle(GuiStyle style) {
        style.color = color;
        style.backgroundColor = backgroundColor;
        style.borderColor = borderColor;
        style.borderWidth = borderWidth;
        style.cornerRadius = cornerRadius;
        style.opacity = opacity;
        style.textScalePixels = textScalePixels;
        // Effects are copied rather than shared, so later changes in this holder do not alter the
        // style they were applied to.
        style.textEffectShadow = textEffectShadow == null ? null : textEffectShadow.copy();
        style.textEffectGlow = textEffectGlow == null ? null : textEffectGlow.copy();
        style.shadow = shadow == null ? null : shadow.copy();
        style.glow = glow == null ? null : glow.copy();
        style.gradient = gradient == null ? null : gradient.copy();
        style.animatedBorder = animatedBorder == null ? null : animatedBorder.copy();
    }
}
