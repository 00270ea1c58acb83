/*
 * Measures and draws text with Minecraft's built-in font for glyphs that the layout did not shape
 * with a face. The vanilla 9-unit line height and 7-unit baseline are rescaled to each glyph's
 * font size. Shadows are drawn before their glyph, and an optional scissor covers the whole pass
 * and is disabled in a finally block.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.joml.Matrix3x2fStack;

final class GuiMinecraftTextFallback {
    private static final float LINE_HEIGHT = 9F, BASELINE = 7F;
    private GuiMinecraftTextFallback() {}
    /**
     * Returns the approximate width when no client or font exists. Otherwise it scales the vanilla
     * width by fontSize/9 and adds letter spacing, plus word spacing for blank clusters; for
     * example, width 18 at size 18 gives 36.
     */
    static float advance(String cluster, GuiTextStyle style, float approximate) {
        Minecraft client = Minecraft.getInstance(); if (client == null || client.font == null) return approximate;
        return client.font.width(component(cluster, style)) * style.fontSize() / LINE_HEIGHT + style.letterSpacing() + (cluster.isBlank() ? style.wordSpacing() : 0F); }
    static void render(GuiGraphicsExtractor graphics, GuiTextLayout layout, float x, float y, float scale,
            float opacity, ScreenRectangle scissor) {
        // Natively shaped layouts are not drawn here. This pass only handles glyphs without a
        // face.
        if (layout.nativeShaped()) return;
        Minecraft client = Minecraft.getInstance(); if (client == null || client.font == null) return;
        boolean clipped = scissor != null;
        // The scissor rectangle is already in screen space, so apply it with an identity pose.
        if (clipped) { Matrix3x2fStack pose = graphics.pose(); pose.pushMatrix(); try { pose.identity();
                graphics.enableScissor(scissor.left(), scissor.top(), scissor.right(), scissor.bottom()); } finally { pose.popMatrix(); } }
        try { for (var glyph : layout.glyphs()) {
                if (glyph.face() != null || glyph.fallbackText().isEmpty()) continue;
                Component text = component(glyph.fallbackText(), glyph.style());
                float glyphX = x + (glyph.x() + glyph.xOffset()) * scale;
                // Glyph y is a baseline while vanilla draws from the top, so the glyph shifts up
                // by 7/9 of its font size; for example, size 18 moves up 14.
                float glyphY = y + (glyph.y() + glyph.yOffset() - glyph.fontSize() * BASELINE / LINE_HEIGHT) * scale;
                for (var shadow : glyph.style().shadows()) draw(graphics, client.font, text, glyphX + shadow.offsetX() * scale,
                        glyphY + shadow.offsetY() * scale, glyph.fontSize() * scale / LINE_HEIGHT, color(shadow.paint(), opacity));
                draw(graphics, client.font, text, glyphX, glyphY, glyph.fontSize() * scale / LINE_HEIGHT, color(glyph.style().paint(), opacity)); }
        } finally { if (clipped) graphics.disableScissor(); } }
    private static Component component(String text, GuiTextStyle style) {
        // A weight of 600 or more maps to bold, and any slant other than NORMAL maps to italic.
        return Component.literal(text).setStyle(Style.EMPTY.withBold(style.weight() >= 600.0F)
                .withItalic(style.slant() != GuiTextStyle.FontSlant.NORMAL)); }
    private static int color(GuiTextPaint paint, float opacity) {
        // Gradients fall back to the color of their first stop.
        RenderColor color = paint.isSolid() ? paint.solidColor() : paint.gradient().stops().getFirst().color();
        // Scales only the alpha byte by opacity and keeps RGB; for example, alpha 200 at 0.5 gives
        // 100.
        return Math.round((color.argb() >>> 24) * opacity) << 24 | color.argb() & 0x00FF_FFFF; }
    private static void draw(GuiGraphicsExtractor graphics, Font font, Component text, float x, float y, float scale, int color) {
        Matrix3x2fStack pose = graphics.pose(); pose.pushMatrix(); try {
            // Translating and scaling the pose, then drawing at 0,0, keeps fractional positions
            // and sizes. The shadow flag is false because shadows are drawn as separate passes.
            pose.translate(x, y); pose.scale(scale, scale); graphics.text(font, text, 0, 0, color, false);
        } finally { pose.popMatrix(); } }
}
