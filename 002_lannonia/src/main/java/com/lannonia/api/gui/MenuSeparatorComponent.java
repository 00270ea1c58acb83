/*
 * A horizontal menu divider, 280 by 20 by default, drawn as rounded bars that fade at their ends.
 * With no text, one bar spans the width minus the inset on both sides, bright in the middle. With
 * text, the label is centred and two bars fade outward from it toward the edges. The bar styles
 * are rebuilt whenever the line height or colours change, and the text, inset and text style are
 * read at draw time.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public class MenuSeparatorComponent extends GuiComponent<MenuSeparatorComponent> {
    private Component text = Component.empty();
    private float inset = 12.0f;
    private float lineHeight = 4.0f;
    private RenderColor lineColor = RenderColor.argb(0xFF334155);
    private RenderColor fadedLineColor = RenderColor.argb(0x00334155);
    private final GuiStyle textStyle = new GuiStyle();
    private final GuiStyle fullLineStyle = new GuiStyle();
    private final GuiStyle leftLineStyle = new GuiStyle();
    private final GuiStyle rightLineStyle = new GuiStyle();

    public MenuSeparatorComponent() {
        size(280.0f, 20.0f);
        textStyle.color = RenderColor.argb(0xFF94A3B8);
        textStyle.textScalePixels = 12.0f;
        textStyle.textShadow = false;
        updateLineStyles();
    }

    public MenuSeparatorComponent text(String value) {
        // A null string is stored as empty text, which draws the full line.
        this.text = value == null ? Component.empty() : Component.literal(value);
        return this;
    }

    public MenuSeparatorComponent inset(float value) {
        // Negative insets become 0. The line styles need no rebuild because the inset is only read
        // while drawing.
        this.inset = Math.max(0.0f, value);
        return this;
    }

    public MenuSeparatorComponent lineHeight(float value) {
        // Height is kept at 1 or more, and the corner radius follows it as half the height.
        this.lineHeight = Math.max(1.0f, value);
        updateLineStyles();
        return this;
    }

    public RenderColor lineColor() {
        return lineColor;
    }

    public MenuSeparatorComponent lineColor(RenderColor color) {
        this.lineColor = Objects.requireNonNull(color, "lineColor");
        updateLineStyles();
        return this;
    }

    public RenderColor fadedLineColor() {
        return fadedLineColor;
    }

    public MenuSeparatorComponent fadedLineColor(RenderColor color) {
        this.fadedLineColor = Objects.requireNonNull(color, "fadedLineColor");
        updateLineStyles();
        return this;
    }

    public GuiStyle textStyle() {
        return textStyle;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        float centerY = borderBounds().centerY();
        if (text.getString().isEmpty()) {
            renderLine(context, borderBounds().x + inset, borderBounds().right() - inset, centerY, fullLineStyle);
            return;
        }

        // Each bar stops 12 from the text but never crosses its own inset edge. For example, at
        // width 280, inset 12 and text width 60, the left bar runs from 12 to 98 and the right bar
        // from 182 to 268. Very wide text clamps a bar to zero width rather than a negative one.
        float textWidth = context.measureTextWidth(text, GuiFont.DEFAULT, textStyle.textScalePixels);
        float textInset = 12.0f;
        float leftEnd = Math.max(borderBounds().x + inset, borderBounds().centerX() - textWidth * 0.5f - textInset);
        float rightStart = Math.min(borderBounds().right() - inset, borderBounds().centerX() + textWidth * 0.5f + textInset);
        renderLine(context, borderBounds().x + inset, leftEnd, centerY, leftLineStyle);
        renderLine(context, rightStart, borderBounds().right() - inset, centerY, rightLineStyle);
        // The text is drawn with its top half the text scale above centre, which centres a
        // 12-pixel label on the line.
        context.renderText(text, GuiFont.DEFAULT, borderBounds().centerX() - textWidth * 0.5f, centerY - textStyle.textScalePixels * 0.5f, textStyle);
    }

    private void renderLine(GuiRenderContext context, float startX, float endX, float centerY, GuiStyle style) {
        context.renderBox(new GuiBox(startX, centerY - lineHeight * 0.5f, Math.max(0.0f, endX - startX), lineHeight), style);
    }

    private void updateLineStyles() {
        float radius = lineHeight * 0.5f;
        fullLineStyle.cornerRadius = radius;
        leftLineStyle.cornerRadius = radius;
        rightLineStyle.cornerRadius = radius;
        // The full line fades in from the left edge and out to the right edge. The side bars are
        // single gradients that are brightest next to the text.
        fullLineStyle.gradient = new GuiGradient().stops(
                new GuiGradient.Stop(0.0f, fadedLineColor),
                new GuiGradient.Stop(0.5f, lineColor),
                new GuiGradient.Stop(1.0f, fadedLineColor)).angleDegrees(0.0f);
        leftLineStyle.gradient = new GuiGradient().startColor(fadedLineColor).endColor(lineColor).angleDegrees(0.0f);
        rightLineStyle.gradient = new GuiGradient().startColor(lineColor).endColor(fadedLineColor).angleDegrees(0.0f);
    }
}
