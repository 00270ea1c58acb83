/*
 * Wraps a GUI graphics extractor and the client font so callers can fill rectangles, draw outlines
 * and draw plain, sized or centered text. Most text overloads only fill in defaults (a literal
 * component, GuiFont.DEFAULT, a size of 9 and shadow on) and funnel into one seven-argument
 * method. That method first tries a GuiTextEngine layout when the font has a family and the engine
 * is available, then falls back to vanilla Font drawing under a pose scale. Width measuring
 * follows the same two routes, so centering matches what is drawn, and the component text calls
 * return without drawing when the graphics or font is missing.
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

/**
 * Small immediate-mode-like GUI canvas backed by Minecraft's GUI renderer.
 */
public final class GuiCanvas {
    /**
     * Vanilla font line height in GUI pixels; a requested text size is divided by it to get the
     * fallback scale, so a size of 9 means scale 1.
     */
    private static final float DEFAULT_LINE_HEIGHT = 9.0f;

    private final GuiGraphicsExtractor graphics;
    private final Font font;
    /**
     * Window GUI scale, never below 1, passed to the text engine as the device scale for both
     * layout and rendering.
     */
    private final float deviceScale;

    private GuiCanvas(GuiGraphicsExtractor graphics, Font font, float deviceScale) {
        this.graphics = graphics;
        this.font = font;
        this.deviceScale = deviceScale;
    }

    /**
     * Reads the client on each call; without a client or window the scale is 1, and without a
     * client the font is null, so the component text overloads draw nothing and textWidth falls
     * back to its estimate.
     */
    public static GuiCanvas of(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        float deviceScale = client == null || client.getWindow() == null
                ? 1.0f
                : Math.max(1.0f, client.getWindow().getGuiScale());
        return new GuiCanvas(graphics, client == null ? null : client.font, deviceScale);
    }

    public GuiGraphicsExtractor raw() {
        return this.graphics;
    }

    public Font font() {
        return this.font;
    }

    public int width() {
        return this.graphics.guiWidth();
    }

    public int height() {
        return this.graphics.guiHeight();
    }

    public void rect(int x1, int y1, int x2, int y2, RenderColor color) {
        if (this.graphics == null) {
            return;
        }
        this.graphics.fill(x1, y1, x2, y2, color.argb());
    }

    /**
     * Draws four one-pixel strips inside the rectangle; the side strips run from y1+1 to y2-1 so
     * no pixel is filled twice and a translucent color stays even at the corners. For (0,0,10,5)
     * that gives rows y=0 and y=4 across x 0..9, and columns x=0 and x=9 for y 1..3.
     */
    public void rectOutline(int x1, int y1, int x2, int y2, RenderColor color) {
        rect(x1, y1, x2, y1 + 1, color);
        rect(x1, y2 - 1, x2, y2, color);
        rect(x1, y1 + 1, x1 + 1, y2 - 1, color);
        rect(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }

    public void text(String text, int x, int y, RenderColor color) {
        text(Component.literal(text), x, y, color, true);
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

    public void text(Component text, int x, int y, RenderColor color, GuiFont guiFont, float textSizePixels, boolean shadow) {
        // Returns without drawing when either the graphics or the vanilla font is missing, even if
        // the text engine alone could have drawn the text.
        if (this.graphics == null || this.font == null) {
            return;
        }
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        // The engine route is tried only for fonts that have a family and only while the engine
        // reports itself available; anything else goes straight to vanilla drawing.
        if (resolvedGuiFont.family() != null && GuiTextEngine.available()) {
            GuiTextStyle.Builder browserStyle = GuiTextStyle.builder()
                    .family(resolvedGuiFont.family())
                    .fontSize(textSizePixels)
                    .weight(resolvedGuiFont.weight())
                    .color(color);
            if (shadow) {
                // On the engine route the shadow is built here: offset one pixel right and down,
                // no blur, black at alpha 0x80.
                browserStyle.shadow(GuiTextShadow.of(1.0f, 1.0f, 0.0f, RenderColor.argb(0x80000000)));
            }
            // Width and height constraints are both infinite, so the layout is not limited in
            // either direction.
            GuiTextLayout layout = GuiTextEngine.layout(
                    text,
                    browserStyle.build(),
                    new GuiTextConstraints(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, this.deviceScale));
            // Returns only when the layout is natively shaped and the engine reports a successful
            // render; otherwise execution falls through and the same text is drawn with the
            // vanilla font.
            if (layout.nativeShaped() && GuiTextEngine.render(this.graphics, layout, x, y, this.deviceScale, 1.0f)) {
                return;
            }
        }
        Font resolvedFont = this.font;
        // A size of 18 gives 18 / 9 = 2; the default size of 9 gives 1.
        float scale = textSizePixels / DEFAULT_LINE_HEIGHT;
        Component styled = resolvedGuiFont.apply(text);
        // A scale within 0.0001 of 1 draws directly at (x, y) and skips the pose push entirely.
        if (Math.abs(scale - 1.0f) < 0.0001f) {
            this.graphics.text(resolvedFont, styled, x, y, color.argb(), shadow);
            return;
        }

        Matrix3x2fStack pose = this.graphics.pose();
        pose.pushMatrix();
        // Translating before scaling keeps the top-left corner at (x, y) while the glyphs grow,
        // which is why the text is then drawn at (0, 0); popping afterwards restores the pose for
        // later draws.
        pose.translate(x, y);
        pose.scale(scale, scale);
        this.graphics.text(resolvedFont, styled, 0, 0, color.argb(), shadow);
        pose.popMatrix();
    }

    public void centeredText(String text, int centerX, int y, RenderColor color) {
        centeredText(Component.literal(text), centerX, y, color, true);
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

    public void centeredText(String text, int centerX, int y, RenderColor color, GuiFont guiFont, float textSizePixels) {
        centeredText(Component.literal(text), centerX, y, color, guiFont, textSizePixels, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont, float textSizePixels) {
        centeredText(text, centerX, y, color, guiFont, textSizePixels, true);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont, boolean shadow) {
        if (this.graphics == null || this.font == null) {
            return;
        }
        // Measures at the default size, matching the default size this overload draws with; for
        // centerX 100 and a width of 41, integer division gives 20 and the text starts at x = 80.
        int x = centerX - textWidth(text, guiFont) / 2;
        text(text, x, y, color, guiFont, shadow);
    }

    public void centeredText(Component text, int centerX, int y, RenderColor color, GuiFont guiFont, float textSizePixels, boolean shadow) {
        if (this.graphics == null || this.font == null) {
            return;
        }
        // Measures at the same size it draws with, so the offset is half the scaled width.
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

    /**
     * Measures along the same route as drawing: the engine layout width when natively shaped,
     * otherwise the vanilla width scaled by size / 9 and rounded, so a vanilla width of 50 at size
     * 18 gives 100.
     */
    public int textWidth(Component text, GuiFont guiFont, float textSizePixels) {
        if (this.font == null) {
            // Without a font the width is estimated at six pixels per character, so "Hello"
            // measures 30.
            return text.getString().length() * 6;
        }
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        if (resolvedGuiFont.family() != null && GuiTextEngine.available()) {
            // The measuring style carries only family, size and weight, without the color and
            // shadow the drawing route adds.
            GuiTextStyle style = GuiTextStyle.builder()
                    .family(resolvedGuiFont.family())
                    .fontSize(textSizePixels)
                    .weight(resolvedGuiFont.weight())
                    .build();
            GuiTextLayout layout = GuiTextEngine.layout(
                    text,
                    style,
                    new GuiTextConstraints(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, this.deviceScale));
            if (layout.nativeShaped()) {
                return Math.round(layout.metrics().width());
            }
        }
        return Math.round(this.font.width(resolvedGuiFont.apply(text)) * (textSizePixels / DEFAULT_LINE_HEIGHT));
    }

    public GuiTextLayout text(GuiRichText text, float x, float y, GuiTextConstraints constraints) {
        // Returns the layout even when nothing was drawn (no graphics, or not natively shaped) so
        // callers can still read its metrics; this route has no vanilla fallback and ignores the
        // render result.
        GuiTextLayout layout = GuiTextEngine.layout(text, constraints);
        if (this.graphics != null && layout.nativeShaped()) {
            GuiTextEngine.render(this.graphics, layout, x, y, constraints.deviceScale(), 1.0f);
        }
        return layout;
    }

    public GuiTextLayout text(String text, float x, float y, GuiTextStyle style, GuiTextConstraints constraints) {
        return text(GuiRichText.of(text, style), x, y, constraints);
    }
}
