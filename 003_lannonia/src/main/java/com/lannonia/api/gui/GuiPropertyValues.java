/*
 * Holds a mutable set of layout, text and paint property values with their starting defaults, and
 * moves them around as a unit. copy and copyTo duplicate the fields one by one.
 * sameIntrinsicValues compares only sizing, spacing and text-metric fields, and applyToStyle
 * writes just the visual subset into a GuiStyle. Reference fields are assigned rather than cloned,
 * so a copy and its source share the same objects.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiBackfaceVisibility;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.effects.GuiMotionPath;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformBox;
import com.lannonia.api.gui.effects.GuiTransformOrigin;
import com.lannonia.api.gui.effects.GuiTransformStyle;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBoxDecorationBreak;
import com.lannonia.api.gui.paint.GuiBoxShadow;
import com.lannonia.api.gui.paint.GuiOutline;
import com.lannonia.api.gui.style.GuiIsolation;

import java.util.List;

final class GuiPropertyValues {
    /**
     * All start at 0. x, y, translateX and translateY are copied by copyTo but skipped by both
     * sameIntrinsicValues and applyToStyle.
     */
    float x, y, translateX, translateY, width, height, marginTop, marginRight, marginBottom, marginLeft;
    /**
     * The non-zero defaults are opacity 1, textScalePixels 18 and lineHeightMultiplier 1. Within
     * this class, scrollOffset is only copied, never compared or applied to a style.
     */
    float paddingTop, paddingRight, paddingBottom, paddingLeft, gap, opacity = 1.0F, borderWidth, cornerRadius,
            textScalePixels = 18.0F, letterSpacing, lineHeightMultiplier = 1.0F, scrollOffset;
    RenderColor color = RenderColor.WHITE;
    RenderColor backgroundColor = RenderColor.TRANSPARENT;
    RenderColor borderColor = RenderColor.TRANSPARENT;
    /**
     * This field and the others with no initializer (textPaint, shadow, glow, gradient,
     * animatedBorder, border, outline, clipPath) start as null.
     */
    GuiShadow textEffectShadow;
    GuiGlow textEffectGlow;
    GuiCaretStyle caretStyle = GuiCaretStyle.DEFAULT;
    GuiTextPaint textPaint;
    GuiShadow shadow;
    GuiGlow glow;
    GuiGradient gradient;
    GuiAnimatedBorder animatedBorder;
    /**
     * List-valued properties default to an empty list instead of null; copyTo and applyToStyle
     * pass the list reference along as is.
     */
    List<GuiBackgroundLayer> backgroundLayers = List.of();
    GuiBorder border;
    GuiOutline outline;
    GuiBoxDecorationBreak boxDecorationBreak = GuiBoxDecorationBreak.SLICE;
    List<GuiBoxShadow> shadows = List.of();
    GuiTransform transform = GuiTransform.NONE;
    GuiTransformOrigin transformOrigin = GuiTransformOrigin.CENTER;
    GuiTransformBox transformBox = GuiTransformBox.BORDER_BOX;
    GuiTransformStyle transformStyle = GuiTransformStyle.FLAT;
    GuiBackfaceVisibility backfaceVisibility = GuiBackfaceVisibility.VISIBLE;
    GuiMotionPath motionPath = GuiMotionPath.NONE;
    GuiClipPath clipPath;
    List<GuiMaskLayer> masks = List.of();
    GuiFilterChain filters = GuiFilterChain.NONE;
    GuiFilterChain backdropFilters = GuiFilterChain.NONE;
    GuiIsolation isolation = GuiIsolation.AUTO;

    /**
     * The new instance's initializers run first and are then overwritten by copyTo; lists and
     * other objects end up shared with this instance.
     */
    GuiPropertyValues copy() {
        GuiPropertyValues copy = new GuiPropertyValues();
        copyTo(copy);
        return copy;
    }

    /**
     * Compares only dimensions, margins, padding, gap, border width and text metrics. Position,
     * opacity, colors, corner radius, scroll offset and every object field are ignored, so
     * differences there still return true. The comparison uses float ==, so a NaN in any listed
     * field makes the result false even against itself, while 0.0F and -0.0F count as equal.
     */
    boolean sameIntrinsicValues(GuiPropertyValues other) {
        return width == other.width && height == other.height
                && marginTop == other.marginTop && marginRight == other.marginRight
                && marginBottom == other.marginBottom && marginLeft == other.marginLeft
                && paddingTop == other.paddingTop && paddingRight == other.paddingRight
                && paddingBottom == other.paddingBottom && paddingLeft == other.paddingLeft
                && gap == other.gap && borderWidth == other.borderWidth
                && textScalePixels == other.textScalePixels && letterSpacing == other.letterSpacing
                && lineHeightMultiplier == other.lineHeightMultiplier;
    }

    /**
     * Writes this object's values into target. Every field must be listed
     * here, or copy() leaves it at its default in the new instance.
     */
    void copyTo(GuiPropertyValues target) {
        target.x = x; target.y = y; target.translateX = translateX; target.translateY = translateY;
        target.width = width; target.height = height; target.marginTop = marginTop;
        target.marginRight = marginRight; target.marginBottom = marginBottom; target.marginLeft = marginLeft;
        target.paddingTop = paddingTop; target.paddingRight = paddingRight;
        target.paddingBottom = paddingBottom; target.paddingLeft = paddingLeft; target.gap = gap;
        target.opacity = opacity; target.borderWidth = borderWidth; target.cornerRadius = cornerRadius;
        target.textScalePixels = textScalePixels; target.letterSpacing = letterSpacing;
        target.lineHeightMultiplier = lineHeightMultiplier; target.scrollOffset = scrollOffset;
        target.color = color; target.backgroundColor = backgroundColor; target.borderColor = borderColor;
        target.textEffectShadow = textEffectShadow; target.textEffectGlow = textEffectGlow;
        target.caretStyle = caretStyle;
        target.textPaint = textPaint;
        target.shadow = shadow; target.glow = glow; target.gradient = gradient;
        target.animatedBorder = animatedBorder; target.backgroundLayers = backgroundLayers;
        target.border = border; target.outline = outline; target.boxDecorationBreak = boxDecorationBreak;
        target.shadows = shadows; target.transform = transform; target.transformOrigin = transformOrigin;
        target.transformBox = transformBox; target.transformStyle = transformStyle;
        target.backfaceVisibility = backfaceVisibility; target.motionPath = motionPath; target.clipPath = clipPath;
        target.masks = masks;
        target.filters = filters; target.backdropFilters = backdropFilters; target.isolation = isolation;
    }

    /**
     * Writes colors, border width, corner radius, opacity, text metrics and every paint and effect
     * object into the style. Position, translation, width, height, margins, padding, gap and
     * scroll offset are not written, and references are assigned rather than copied.
     */
    void applyToStyle(GuiStyle style) {
        style.color = color; style.backgroundColor = backgroundColor; style.borderColor = borderColor;
        style.borderWidth = borderWidth; style.cornerRadius = cornerRadius; style.opacity = opacity;
        style.textScalePixels = textScalePixels; style.letterSpacing = letterSpacing;
        style.lineHeightMultiplier = lineHeightMultiplier; style.textEffectShadow = textEffectShadow;
        style.textEffectGlow = textEffectGlow; style.caretStyle = caretStyle; style.textPaint = textPaint;
        style.shadow = shadow; style.glow = glow;
        style.gradient = gradient; style.animatedBorder = animatedBorder; style.backgroundLayers = backgroundLayers;
        style.border = border; style.outline = outline; style.boxDecorationBreak = boxDecorationBreak;
        style.shadows = shadows;
        style.transform = transform; style.transformOrigin = transformOrigin; style.transformBox = transformBox;
        style.transformStyle = transformStyle; style.backfaceVisibility = backfaceVisibility;
        style.motionPath = motionPath; style.clipPath = clipPath; style.masks = masks;
        style.filters = filters; style.backdropFilters = backdropFilters; style.isolation = isolation;
    }
}
