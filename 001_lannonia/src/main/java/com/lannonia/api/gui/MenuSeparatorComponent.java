/*
 * Draws a horizontal divider that is either one rounded bar across the component, inset from both
 * sides, or two bars with a text label centered between them. Setters clamp inset and bar
 * thickness to safe minimums before renderSelf uses them. Text is always measured and drawn with
 * the default font and this component's own text style.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.class_2561;

/** Visual separator with optional centered label text. */
public class MenuSeparatorComponent extends GuiComponent<MenuSeparatorComponent> {
    /**
     * Empty text means renderSelf draws one unbroken line.
     */
    private class_2561 text = class_2561.method_43473();
    private final GuiStyle textStyle = new GuiStyle();
    private float inset = 12.0F;
    private float lineHeight = 4.0F;
    private RenderColor lineColor = RenderColor.argb(0xFF334155);

    public MenuSeparatorComponent() {
        size(280.0F, 20.0F);
        textStyle.color = RenderColor.argb(0xFF94A3B8);
        textStyle.textScalePixels = 12.0F;
        textStyle.textShadow = false;
    }

    public MenuSeparatorComponent text(String text) {
        // Null is treated as empty, which drops the label.
        this.text = text == null ? class_2561.method_43473() : class_2561.method_43470(text);
        return this;
    }

    public MenuSeparatorComponent inset(float inset) {
        this.inset = Math.max(0.0F, inset);
        return this;
    }

    public MenuSeparatorComponent lineHeight(float lineHeight) {
        // Thickness is at least 1, so the bar never vanishes through a zero or negative height.
        this.lineHeight = Math.max(1.0F, lineHeight);
        return this;
    }

    public MenuSeparatorComponent lineColor(RenderColor lineColor) {
        this.lineColor = Objects.requireNonNull(lineColor, "lineColor");
        return this;
    }

    public MenuSeparatorComponent fadedLineColor(RenderColor fadedLineColor) {
        return this;
    }

    public GuiStyle textStyle() {
        return textStyle;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        float centerY = borderBounds().centerY();
        // With a 280-wide box at x 0, inset 12 and 60-wide text, the left bar ends at max(12, 140
        // - 30 - 12) = 98, the right starts at 182, and the text is drawn from x 110.
        if (text.getString().isEmpty()) {
            renderLine(context, borderBounds().x + inset, borderBounds().right() - inset, centerY);
            return;
        }
        float textWidth = context.measureTextWidth(text, GuiFont.DEFAULT, textStyle.textScalePixels);
        float gap = 12.0F;
        // When the text is wider than the box allows, these clamps can put a bar's end before its
        // start; renderLine then draws it with zero width.
        float leftLineEnd = Math.max(borderBounds().x + inset, borderBounds().centerX() - (textWidth * 0.5F) - gap);
        float rightLineStart = Math.min(borderBounds().right() - inset, borderBounds().centerX() + (textWidth * 0.5F) + gap);
        renderLine(context, borderBounds().x + inset, leftLineEnd, centerY);
        renderLine(context, rightLineStart, borderBounds().right() - inset, centerY);
        // Text is centered vertically by treating its pixel scale as its height.
        context.renderText(text, GuiFont.DEFAULT, borderBounds().centerX() - textWidth * 0.5F, centerY - textStyle.textScalePixels * 0.5F, textStyle);
    }

    /**
     * Draws a pill whose corner radius is half its thickness, centered on centerY, with negative
     * widths clamped to zero.
     */
    private void renderLine(GuiRenderContext context, float startX, float endX, float centerY) {
        GuiStyle style = new GuiStyle();
        style.backgroundColor = lineColor;
        style.cornerRadius = lineHeight * 0.5F;
        context.renderBox(new GuiBox(startX, centerY - lineHeight * 0.5F, Math.max(0.0F, endX - startX), lineHeight), style);
    }
}
