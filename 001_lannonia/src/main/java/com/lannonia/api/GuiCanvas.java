/*
 * Wraps a possibly null GUI graphics target and the client font to draw filled rectangles,
 * one-pixel outlines and text in GUI coordinates. The text overloads funnel into one method. That
 * method tries the native text engine when the chosen GuiFont names a family, and otherwise uses
 * vanilla font drawing, going through the pose stack when the resolved font needs scaling or a
 * baseline shift. Width measurement follows the same two paths, so centered text uses a width
 * taken from the path that will draw it. Raw-ARGB overloads wrap the int into a RenderColor and
 * delegate.
 */
package com.lannonia.api;

import com.lannonia.api.gui.GuiFont;
import com.lannonia.api.gui.GuiFontManager;
import com.lannonia.api.gui.GuiRichText;
import com.lannonia.api.gui.GuiTextConstraints;
import com.lannonia.api.gui.GuiTextEngine;
import com.lannonia.api.gui.GuiTextLayout;
import com.lannonia.api.gui.GuiTextShadow;
import com.lannonia.api.gui.GuiTextStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Convenience wrapper around vanilla {@link GuiGraphicsExtractor} in window-scaled GUI
 * coordinates.
 */
public final class GuiCanvas {
    /**
     * Text size used by every overload that takes no size argument.
     */
    private static final float DEFAULT_LINE_HEIGHT = 9.0F;

    private final GuiGraphicsExtractor graphics;
    private final Font font;
    /**
     * GUI scale, at least 1, passed into the text engine's layout constraints and render calls.
     */
    private final float deviceScale;

    private GuiCanvas(@org.jetbrains.annotations.Nullable GuiGraphicsExtractor graphics, @org.jetbrains.annotations.Nullable Font font, float deviceScale) {
        this.graphics = graphics;
        this.font = font;
        this.deviceScale = deviceScale;
    }

    /**
     * The window's GUI scale is read once, at creation. A missing client or window gives scale 1,
     * and a missing client also leaves font null, which makes every text-drawing method return
     * without drawing.
     */
    public static GuiCanvas of(@org.jetbrains.annotations.Nullable GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        float deviceScale = client != null && client.getWindow() != null
            ? Math.max(1.0F, client.getWindow().getGuiScale()) : 1.0F;
        return new GuiCanvas(graphics, client == null ? null : client.font, deviceScale);
    }

    public GuiGraphicsExtractor raw() {
        return graphics;
    }

    public net.minecraft.client.gui.Font font() {
        return font;
    }

    /**
     * Requires a non-null graphics target, since no guard is applied here or in height().
     */
    public int width() {
        return graphics.guiWidth();
    }

    public int height() {
        return graphics.guiHeight();
    }

    public void rect(int x1, int y1, int x2, int y2, RenderColor color) {
        // A canvas built without a graphics target draws nothing.
        if (graphics == null) {
            return;
        }
        graphics.fill(x1, y1, x2, y2, color.argb());
    }

    /** @deprecated Raw ARGB color input; use {@link #rect(int, int, int, int, RenderColor)} instead. */
    @Deprecated(forRemoval = false)
    public void rect(int x1, int y1, int x2, int y2, int argb) {
        rect(x1, y1, x2, y2, RenderColor.argb(argb));
    }

    /**
     * Draws four one-pixel strips inside the rectangle. The top and bottom rows span the full
     * width, and the side columns skip the corner rows. For example, (0,0,10,5) fills rows y=0 and
     * y=4 across x 0..9, and columns x=0 and x=9 for y 1..3.
     */
    public void rectOutline(int x1, int y1, int x2, int y2, RenderColor color) {
        rect(x1, y1, x2, y1 + 1, color);
        rect(x1, y2 - 1, x2, y2, color);
        rect(x1, y1 + 1, x1 + 1, y2 - 1, color);
        rect(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }

    /** @deprecated Raw ARGB color input; use {@link #rectOutline(int, int, int, int, RenderColor)} instead. */
    @Deprecated(forRemoval = false)
    public void rectOutline(int x1, int y1, int x2, int y2, int argb) {
        rectOutline(x1, y1, x2, y2, RenderColor.argb(argb));
    }

    public void text(String text, int x, int y, RenderColor color) {
        // String overloads wrap the text as a literal component; overloads without a shadow flag
        // draw with a shadow.
        text(Component.literal(text), x, y, color, true);
    }

    /** @deprecated Raw ARGB color input; use {@link #text(String, int, int, RenderColor)} instead. */
    @Deprecated(forRemoval = false)
    public void text(String text, int x, int y, int argb) {
        text(text, x, y, RenderColor.argb(argb));
    }

    public void text(Component text, int x, int y, RenderColor color) {
        text(text, x, y, color, true);
    }

    /** @deprecated Raw ARGB color input; use {@link #text(Component, int, int, RenderColor)} instead. */
    @Deprecated(forRemoval = false)
    public void text(Component text, int x, int y, int argb) {
        text(text, x, y, RenderColor.argb(argb));
    }

    public void text(Component text, int x, int y, RenderColor color, boolean shadow) {
        text(text, x, y, color, GuiFont.DEFAULT, shadow);
    }

    /** @deprecated Raw ARGB color input; use {@link #text(Component, int, int, RenderColor, boolean)} instead. */
    @Deprecated(forRemoval = false)
    public void text(Component text, int x, int y, int argb, boolean shadow) {
        text(text, x, y, RenderColor.argb(argb), shadow);
    }

    public void text(String text, int x, int y, RenderColor color, GuiFont guiFont) {
        text(Component.literal(text), x, y, color, guiFont, true);
    }

    public void text(Component text, int x, int y, RenderColor color, GuiFont guiFont) {
        text(text, x, y, color, guiFont, true);
    }

    public void text(String text, int x, int y, RenderColor color, GuiFont guiFont, float textSizePixels) {
        text(Component.literal(text), x, y, color, guiFont, textSizePixels, true);
    }

    public void text(Component text, int x, int y, RenderColor color, GuiFont guiFont, float textSizePixels) {
        text(text, x, y, color, guiFont, textSizePixels, true);
    }

    public void text(Component text, int x, int y, RenderColor color, GuiFont guiFont, boolean shadow) {
        // Overloads without a size measure and draw at DEFAULT_LINE_HEIGHT, and overloads without
        // a GuiFont use GuiFont.DEFAULT.
        text(text, x, y, color, guiFont, DEFAULT_LINE_HEIGHT, shadow);
    }

    public void text(Component text, int x, int y, RenderColor color, GuiFont guiFont, float textSizePixels, boolean shadow) {
        if (graphics == null || font == null) {
            return;
        }
        // A null GuiFont falls back to GuiFont.DEFAULT, both here and in textWidth.
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        // The native engine is tried only when the font names a family and the engine reports
        // itself available.
        if (resolvedGuiFont.family() != null && GuiTextEngine.available()) {
            GuiTextStyle.Builder style = GuiTextStyle.builder()
                .family(resolvedGuiFont.family())
                .fontSize(textSizePixels)
                .weight(resolvedGuiFont.weight())
                .color(color);
            if (shadow) {
                // The native path gets a semi-transparent black shadow built here; the vanilla
                // path below uses the graphics target's own shadow flag.
                style.shadow(GuiTextShadow.of(1.0F, 1.0F, 0.0F, RenderColor.argb(0x80000000)));
            }
            // Both limits are infinite, so the layout gets no width or height bound.
            GuiTextLayout layout = GuiTextEngine.layout(text, style.build(),
                new GuiTextConstraints(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, deviceScale));
            // Because && short-circuits, render is called only after shaping succeeded, and only a
            // true result ends the method.
            if (layout.nativeShaped() && GuiTextEngine.render(graphics, layout, x, y, deviceScale, 1.0F)) {
                return;
            }
            // Fall back to vanilla text when native shaping or rendering did not succeed.
        }
        // Vanilla path: resolves a vanilla font for this GuiFont and size, plus the scale factor
        // and vertical offset applied below.
        GuiFontManager.ResolvedFont resolved = GuiFontManager.resolve(resolvedGuiFont, font, textSizePixels);
        net.minecraft.client.gui.Font resolvedFont = resolved.font();
        float scale = resolved.scaleFor(textSizePixels);
        Component styled = resolvedGuiFont.apply(text);
        float originOffset = resolved.baselineOffset();
        // When the scale is within 0.0001 of 1 and the offset is near zero, the text is drawn
        // directly at the integer position without touching the pose stack.
        if (Math.abs(scale - 1.0F) < 0.0001F && Math.abs(originOffset) < 0.0001F) {
            graphics.text(resolvedFont, styled, x, y, color.argb(), shadow);
            return;
        }

        // Otherwise the pose is translated to (x, y), then scaled, then shifted by the offset, so
        // the offset is in scaled units. For example, scale 2 with offset 1 puts the text origin
        // at (x, y + 2). The push and pop must stay paired, or later drawing inherits this
        // transform.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        pose.translate(0.0F, originOffset);
        graphics.text(resolvedFont, styled, 0, 0, color.argb(), shadow);
        pose.popMatrix();
    }

    public void centeredText(String text, int centerX, int y, RenderColor color) {
        centeredText(Component.literal(text), centerX, y, color, true);
    }

    /** @deprecated Raw ARGB color input; use {@link #centeredText(String, int, int, RenderColor)} instead. */
    @Deprecated(forRemoval = false)
    public void centeredText(String text, int centerX, int y, int argb) {
        centeredText(text, centerX, y, RenderColor.argb(argb));
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color) {
        centeredText(text, centerX, y, color, true);
    }

    /** @deprecated Raw ARGB color input; use {@link #centeredText(Component, int, int, RenderColor)} instead. */
    @Deprecated(forRemoval = false)
    public void centeredText(Component text, int centerX, int y, int argb) {
        centeredText(text, centerX, y, RenderColor.argb(argb));
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, boolean shadow) {
        centeredText(text, centerX, y, color, GuiFont.DEFAULT, shadow);
    }

    /** @deprecated Raw ARGB color input; use {@link #centeredText(Component, int, int, RenderColor, boolean)} instead. */
    @Deprecated(forRemoval = false)
    public void centeredText(Component text, int centerX, int y, int argb, boolean shadow) {
        centeredText(text, centerX, y, RenderColor.argb(argb), shadow);
    }

    public void centeredText(String text, int centerX, int y, RenderColor color, GuiFont guiFont) {
        centeredText(Component.literal(text), centerX, y, color, guiFont, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont) {
        centeredText(text, centerX, y, color, guiFont, true);
    }

    public void centeredText(String text, int centerX, int y, RenderColor color, GuiFont guiFont, float textSizePixels) {
        centeredText(Component.literal(text), centerX, y, color, guiFont, textSizePixels, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont, float textSizePixels) {
        centeredText(text, centerX, y, color, guiFont, textSizePixels, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont, boolean shadow) {
        if (graphics == null || font == null) {
            return;
        }
        // Subtracts half the measured width using integer division. For example, width 41 at
        // centerX 100 starts at x 80. Both measuring and drawing use the default size, so they
        // agree.
        int x = centerX - textWidth(text, guiFont) / 2;
        text(text, x, y, color, guiFont, shadow);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont, float textSizePixels, boolean shadow) {
        if (graphics == null || font == null) {
            return;
        }
        int x = centerX - textWidth(text, guiFont, textSizePixels) / 2;
        text(text, x, y, color, guiFont, textSizePixels, shadow);
    }

    public int textWidth(String text, GuiFont guiFont) {
        return textWidth(Component.literal(text), guiFont);
    }

    public int textWidth(String text, GuiFont guiFont, float textSizePixels) {
        return textWidth(Component.literal(text), guiFont, textSizePixels);
    }

    public int textWidth(Component text, GuiFont guiFont) {
        return textWidth(text, guiFont, DEFAULT_LINE_HEIGHT);
    }

    public int textWidth(Component text, GuiFont guiFont, float textSizePixels) {
        // Without a client font, width is estimated at 6 per character, so "abc" gives 18.
        if (font == null) {
            return text.getString().length() * 6;
        }
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        // Mirrors the drawing method: native metrics are used only when the engine shaped the
        // text, rounded to the nearest integer.
        if (resolvedGuiFont.family() != null && GuiTextEngine.available()) {
            GuiTextStyle style = GuiTextStyle.builder()
                .family(resolvedGuiFont.family())
                .fontSize(textSizePixels)
                .weight(resolvedGuiFont.weight())
                .build();
            GuiTextLayout layout = GuiTextEngine.layout(text, style,
                new GuiTextConstraints(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, deviceScale));
            if (layout.nativeShaped()) {
                return Math.round(layout.metrics().width());
            }
        }
        GuiFontManager.ResolvedFont resolved = GuiFontManager.resolve(resolvedGuiFont, font, textSizePixels);
        // If no vanilla font resolves, width is estimated as 0.55 of the text size per character.
        // For example, 10 characters at size 9 give round(49.5) = 50.
        if (resolved.font() == null) {
            return Math.round(text.getString().length() * textSizePixels * 0.55F);
        }
        // Measures the GuiFont-styled component and multiplies by the same scale the drawing path
        // applies.
        return Math.round(resolved.font().width(resolvedGuiFont.apply(text)) * resolved.scaleFor(textSizePixels));
    }

    /**
     * The layout is returned even when nothing is drawn, so callers can read metrics without a
     * graphics target. Drawing happens only for shaped text, the render result is ignored, and
     * there is no vanilla fallback.
     */
    public GuiTextLayout text(GuiRichText text, float x, float y, GuiTextConstraints constraints) {
        GuiTextLayout layout = GuiTextEngine.layout(text, constraints);
        if (graphics != null && layout.nativeShaped()) {
            GuiTextEngine.render(graphics, layout, x, y, constraints.deviceScale(), 1.0F);
        }
        return layout;
    }

    /**
     * Wraps a plain string with a single style into rich text and delegates.
     */
    public GuiTextLayout text(String text, float x, float y, GuiTextStyle style, GuiTextConstraints constraints) {
        return text(GuiRichText.of(text, style), x, y, constraints);
    }
}
