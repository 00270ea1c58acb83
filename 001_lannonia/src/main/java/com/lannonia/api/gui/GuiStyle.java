/*
 * Mutable holder of every style value for one component. Defaults are white text, a transparent
 * fill and border, full opacity, 18-pixel text, a line-height multiplier of 1 and the text shadow
 * switched on. copy() returns a new instance in which the GuiShadow, GuiGlow, GuiGradient and
 * GuiAnimatedBorder fields are duplicated through their own copy() methods. Every other field,
 * including all lists, is shared by reference with the original.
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

/**
 * Complete style state of one component.
 */
final class GuiStyle {

    RenderColor color = RenderColor.WHITE;
    RenderColor backgroundColor = RenderColor.TRANSPARENT;
    RenderColor borderColor = RenderColor.TRANSPARENT;
    /**
     * borderWidth, cornerRadius and letterSpacing start at 0 because they have no initializer.
     */
    float borderWidth;
    float cornerRadius;
    /**
     * copy() gives the copy this same list reference, so editing a mutable list in place would
     * show in both styles.
     */
    List<GuiBackgroundLayer> backgroundLayers = List.of();
    /**
     * border, outline, textPaint, the effect objects and clipPath stay null until they are set.
     */
    GuiBorder border;
    GuiOutline outline;
    GuiBoxDecorationBreak boxDecorationBreak = GuiBoxDecorationBreak.SLICE;
    List<GuiBoxShadow> shadows = List.of();
    float opacity = 1.0f;
    float textScalePixels = 18.0f;
    float letterSpacing;
    float lineHeightMultiplier = 1.0f;
    boolean textShadow = true;
    GuiTextPaint textPaint;
    GuiShadow textEffectShadow;
    GuiGlow textEffectGlow;
    GuiCaretStyle caretStyle = GuiCaretStyle.DEFAULT;
    GuiShadow shadow;
    GuiGlow glow;
    GuiGradient gradient;
    GuiAnimatedBorder animatedBorder;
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
     * Only the four effect types below get their own instances. Editing the copy's GuiShadow, for
     * example, leaves the original untouched, while its lists and transform values remain shared.
     */
    GuiStyle copy() {
        GuiStyle copy = new GuiStyle();
        copy.color = color;
        copy.backgroundColor = backgroundColor;
        copy.borderColor = borderColor;
        copy.borderWidth = borderWidth;
        copy.cornerRadius = cornerRadius;
        copy.backgroundLayers = backgroundLayers;
        copy.border = border;
        copy.outline = outline;
        copy.boxDecorationBreak = boxDecorationBreak;
        copy.shadows = shadows;
        copy.opacity = opacity;
        copy.textScalePixels = textScalePixels;
        copy.letterSpacing = letterSpacing;
        copy.lineHeightMultiplier = lineHeightMultiplier;
        copy.textShadow = textShadow;
        copy.textPaint = textPaint;
        // The null checks are needed because these effect fields default to null and would fail on
        // copy().
        copy.textEffectShadow = textEffectShadow == null ? null : textEffectShadow.copy();
        copy.textEffectGlow = textEffectGlow == null ? null : textEffectGlow.copy();
        copy.caretStyle = caretStyle;
        copy.shadow = shadow == null ? null : shadow.copy();
        copy.glow = glow == null ? null : glow.copy();
        copy.gradient = gradient == null ? null : gradient.copy();
        copy.animatedBorder = animatedBorder == null ? null : animatedBorder.copy();
        copy.transform = transform;
        copy.transformOrigin = transformOrigin;
        copy.transformBox = transformBox;
        copy.transformStyle = transformStyle;
        copy.backfaceVisibility = backfaceVisibility;
        copy.motionPath = motionPath;
        // clipPath may be null and is shared as-is, unlike the duplicated effect objects above.
        copy.clipPath = clipPath;
        copy.masks = masks;
        copy.filters = filters;
        copy.backdropFilters = backdropFilters;
        copy.isolation = isolation;
        return copy;
    }
}
