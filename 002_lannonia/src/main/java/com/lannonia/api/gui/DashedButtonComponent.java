/*
 * Draws a pressable button with a transparent fill and a dashed outline, with a centered label as
 * its only child. renderOverlay reads the stored dash color, length, gap and thickness on each
 * render and paints short rectangles along the four edges of the border box. While hovered, the
 * dashes switch to a fixed color and the button moves up by one pixel; pressing moves it back.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

public final class DashedButtonComponent extends PressableComponent<DashedButtonComponent> {

    private final TextComponent label;
    /**
     * Color used for the dashes when the button is not hovered.
     */
    private RenderColor dashColor;
    private float dashLength;
    private float dashGap;
    private float dashWidth;

    public DashedButtonComponent() {
        this.label = new TextComponent().shadow(false).centered();
        this.dashColor = RenderColor.argb(0xFF555555);
        this.dashLength = 8.0F;
        this.dashGap = 6.0F;
        this.dashWidth = 1.0F;
        this.stack();
        this.backgroundColor(RenderColor.TRANSPARENT);
        this.borderColor(RenderColor.TRANSPARENT);
        this.hovered(state -> state.backgroundColor(RenderColor.argb(0xFF161616)).translateY(-1.0F));
        this.pressed(state -> state.backgroundColor(RenderColor.argb(0xFF101010)).translateY(0.0F));
        this.label.color(RenderColor.argb(0xFF888888)).textScalePixels(12.0F);
        this.add(this.label);
    }

    public DashedButtonComponent text(String value) {
        this.label.text(value);
        return this;
    }

    public DashedButtonComponent text(Component value) {
        this.label.text(value);
        return this;
    }

    public TextComponent labelComponent() {
        return this.label;
    }

    /**
     * The value is stored without a null check and read only while the button is not hovered.
     */
    public DashedButtonComponent dashColor(RenderColor color) {
        this.dashColor = color;
        return this;
    }

    /**
     * Clamps each input: length and thickness at least 1, gap at least 0, so dash(0, -3, 0.5)
     * stores 1, 0 and 1. The length floor keeps each render loop's step at 1 or more, so the loops
     * always end.
     */
    public DashedButtonComponent dash(float length, float gap, float width) {
        this.dashLength = Math.max(1.0F, length);
        this.dashGap = Math.max(0.0F, gap);
        this.dashWidth = Math.max(1.0F, width);
        return this;
    }

    @Override
    protected void renderOverlay(GuiRenderContext context) {
        GuiBox box = this.borderBounds();
        // Hover state always wins over the configured dashColor.
        RenderColor resolvedDashColor = this.interaction().hovered ? RenderColor.argb(0xFF888888) : this.dashColor;
        // Folds the resolved style's opacity into the dash color, so state overrides that change
        // opacity also fade the dashes.
        int color = GuiEffectMath.withOpacity(resolvedDashColor, this.resolvedStyle().opacity);
        // Top and bottom edges: dashes start at the left edge and repeat every length plus gap,
        // and the last one is cut at the right edge. For a 40-wide box with length 8 and gap 6,
        // dashes cover 0–8, 14–22 and 28–36, and x = 42 ends the loop.
        for (float x = box.x; x < box.right(); x += this.dashLength + this.dashGap) {
            float right = Math.min(box.right(), x + this.dashLength);
            context.fillVisible(x, box.y, right, box.y + this.dashWidth, color);
            context.fillVisible(x, box.bottom() - this.dashWidth, right, box.bottom(), color);
        }
        // Left and right edges use the same stepping downward, so at the corners these dashes
        // overlap the horizontal ones.
        for (float y = box.y; y < box.bottom(); y += this.dashLength + this.dashGap) {
            float bottom = Math.min(box.bottom(), y + this.dashLength);
            context.fillVisible(box.x, y, box.x + this.dashWidth, bottom, color);
            context.fillVisible(box.right() - this.dashWidth, y, box.right(), bottom, color);
        }
    }
}
