/*
 * Wraps a vanilla GUI graphics extractor with helpers for filled rectangles, outlines and text.
 * Text first goes to GuiTextEngine when the chosen GuiFont names a family and the engine reports
 * itself available. If that layout is not renderable, or rendering returns false, the text falls
 * back to the vanilla font, scaled about the given position. Width measurement makes the same
 * two-way choice, so centered text is placed using the same path that draws it. The text and
 * centeredText overloads fill in defaults (shadow on, GuiFont.DEFAULT, size 9) and all end in one
 * full-argument method each.
 */
package com.lannonia.api;

import com.lannonia.api.gui.GuiFont;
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

public final class GuiCanvas {
    /**
     * Vanilla font line height used as the reference size: a requested size of 9 gives scale 1,
     * and 18 gives scale 2.
     */
    private static final float DEFAULT_LINE_HEIGHT = 9.0f;
    private final GuiGraphicsExtractor graphics;
    private final net.minecraft.client.gui.Font font;
    /**
     * GUI scale of the window, clamped to at least 1, handed to the text engine in every layout
     * constraint and render call.
     */
    private final float deviceScale;

    private GuiCanvas(GuiGraphicsExtractor graphics, net.minecraft.client.gui.Font font, float deviceScale) {
        this.graphics = graphics;
        this.font = font;
        this.deviceScale = deviceScale;
    }

    public static GuiCanvas of(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        // With no client or window the scale falls back to 1. With no client the font is null,
        // which turns every text call into a no-op and makes textWidth use its per-character
        // estimate.
        float deviceScale = client == null || client.getWindow() == null ? 1.0f : client.getWindow().getGuiScale();
        return new GuiCanvas(graphics, client == null ? null : client.font, Math.max(1.0f, deviceScale));
    }

    public GuiGraphicsExtractor raw() {
        return graphics;
    }

    public net.minecraft.client.gui.Font font() {
        return font;
    }

    public int width() {
        return graphics.guiWidth();
    }

    public int height() {
        return graphics.guiHeight();
    }

    public void rect(int x1, int y1, int x2, int y2, RenderColor color) {
        if (graphics == null) {
            return;
        }
        // Coordinates go to fill unchanged, so the ordering of x1/x2 and y1/y2 follows fill's own
        // handling.
        graphics.fill(x1, y1, x2, y2, color.argb());
    }

    public void rectOutline(int x1, int y1, int x2, int y2, RenderColor color) {
        // Draws four 1-pixel strips inside the box. The top and bottom rows span the full width,
        // and the side columns are trimmed by one pixel at each end so the corners are not painted
        // twice. For (0,0,10,5): top 0..10×0..1, bottom 0..10×4..5, left 0..1×1..4, right
        // 9..10×1..4.
        rect(x1, y1, x2, y1 + 1, color);
        rect(x1, y2 - 1, x2, y2, color);
        rect(x1, y1 + 1, x1 + 1, y2 - 1, color);
        rect(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }

    public void text(String text, int x, int y, RenderColor color) {
        text(Component.literal(text), x, y, color);
    }

    public void text(Component text, int x, int y, RenderColor color) {
        text(text, x, y, color, true);
    }

    public void text(Component text, int x, int y, RenderColor color, boolean shadow) {
        text(text, x, y, color, GuiFont.DEFAULT, shadow);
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
        text(text, x, y, color, guiFont, DEFAULT_LINE_HEIGHT, shadow);
    }

    public void text(Component text, int x, int y, RenderColor color, GuiFont guiFont,
                     float textSizePixels, boolean shadow) {
        // Without either graphics or the vanilla font nothing is drawn, even on the engine path,
        // which does not itself use the font.
        if (graphics == null || font == null) {
            return;
        }
        // A null GuiFont is treated as the default for both the engine check and the vanilla
        // fallback.
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        if (resolvedGuiFont.family() != null && GuiTextEngine.available()) {
            GuiTextStyle.Builder browserStyle = GuiTextStyle.builder()
                    .family(resolvedGuiFont.family())
                    .fontSize(textSizePixels)
                    .weight(resolvedGuiFont.weight())
                    .color(color);
            if (shadow) {
                // Engine-path shadows are a fixed offset shadow built here, not the vanilla font
                // shadow used in the fallback.
                browserStyle.shadow(GuiTextShadow.of(1.0f, 1.0f, 0.0f, RenderColor.argb(0x80000000)));
            }
            GuiTextLayout layout = GuiTextEngine.layout(
                    text,
                    browserStyle.build(),
                    new GuiTextConstraints(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, deviceScale));
            // Returns only when layout and render both succeed; otherwise control drops to the
            // vanilla path below, so text is still drawn when the engine cannot render it.
            if (layout.renderable() && GuiTextEngine.render(
                    graphics,
                    layout,
                    x,
                    y,
                    deviceScale,
                    1.0f)) {
                return;
            }
        }
        net.minecraft.client.gui.Font resolvedFont = font;
        // Example: a size of 13.5 gives scale 1.5.
        float scale = textSizePixels / DEFAULT_LINE_HEIGHT;
        Component styled = resolvedGuiFont.apply(text);
        // Scales within the tolerance are drawn directly at the integer position, with no pose
        // change; the tolerance absorbs float error from the division.
        if (Math.abs(scale - 1.0f) < 0.0001f) {
            graphics.text(resolvedFont, styled, x, y, color.argb(), shadow);
            return;
        }
        // Translating before scaling keeps the anchor at (x, y) while glyphs grow. At scale 2 and
        // (10, 20), text starts at (10, 20) rather than at (20, 40). Push and pop restore the pose
        // for later draws.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(resolvedFont, styled, 0, 0, color.argb(), shadow);
        pose.popMatrix();
    }

    public void centeredText(String text, int centerX, int y, RenderColor color) {
        centeredText(Component.literal(text), centerX, y, color);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color) {
        centeredText(text, centerX, y, color, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, boolean shadow) {
        centeredText(text, centerX, y, color, GuiFont.DEFAULT, shadow);
    }

    public void centeredText(String text, int centerX, int y, RenderColor color, GuiFont guiFont) {
        centeredText(Component.literal(text), centerX, y, color, guiFont, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont) {
        centeredText(text, centerX, y, color, guiFont, true);
    }

    public void centeredText(String text, int centerX, int y, RenderColor color,
                             GuiFont guiFont, float textSizePixels) {
        centeredText(Component.literal(text), centerX, y, color, guiFont, textSizePixels, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color,
                             GuiFont guiFont, float textSizePixels) {
        centeredText(text, centerX, y, color, guiFont, textSizePixels, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color,
                             GuiFont guiFont, boolean shadow) {
        if (graphics == null || font == null) {
            return;
        }
        // Uses the default-size width to match the default-size draw below. Integer halving floors
        // the offset: width 51 centered at 100 gives x = 75.
        int x = centerX - (textWidth(text, guiFont) / 2);
        text(text, x, y, color, guiFont, shadow);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color,
                             GuiFont guiFont, float textSizePixels, boolean shadow) {
        if (graphics == null || font == null) {
            return;
        }
        // Measures at the same size that is then drawn, so a larger size shifts the start further
        // left.
        int x = centerX - (textWidth(text, guiFont, textSizePixels) / 2);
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
        // With no vanilla font, returns a rough width of 6 per character of the plain string, e.g.
        // 10 for "hi" would be 12.
        if (font == null) {
            return text.getString().length() * 6;
        }
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        // Mirrors the path choice in text(). The engine width is used only when its layout is
        // renderable; the style here carries no color or shadow.
        if (resolvedGuiFont.family() != null && GuiTextEngine.available()) {
            GuiTextStyle style = GuiTextStyle.builder()
                    .family(resolvedGuiFont.family())
                    .fontSize(textSizePixels)
                    .weight(resolvedGuiFont.weight())
                    .build();
            GuiTextLayout layout = GuiTextEngine.layout(
                    text,
                    style,
                    new GuiTextConstraints(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, deviceScale));
            if (layout.renderable()) {
                return Math.round(layout.metrics().width());
            }
        }
        // The vanilla width is scaled by size/9 and rounded: a width of 40 at size 13.5 becomes
        // 60.
        return Math.round(font.width(resolvedGuiFont.apply(text)) * (textSizePixels / DEFAULT_LINE_HEIGHT));
    }

    public GuiTextLayout text(GuiRichText text, float x, float y, GuiTextConstraints constraints) {
        // The layout is built even when graphics is null and is returned either way, so callers
        // can read its metrics when nothing was drawn. The render result is not checked.
        GuiTextLayout layout = GuiTextEngine.layout(text, constraints);
        if (graphics != null && layout.renderable()) {
            GuiTextEngine.render(graphics, layout, x, y, constraints.deviceScale(), 1.0f);
        }
        return layout;
    }

    public GuiTextLayout text(String text, float x, float y, GuiTextStyle style, GuiTextConstraints constraints) {
        return text(GuiRichText.of(text, style), x, y, constraints);
    }
}
