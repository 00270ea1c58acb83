/*
 * Pressable stack with a transparent fill and border and a small centred grey label; its outline
 * is drawn as dashes in the overlay pass. Dashes step along each edge in strides of the dash
 * length plus the gap, top and bottom together, then left and right, and the last dash is cut at
 * the box edge. On hover the fill darkens, the button lifts by one pixel and the dashes switch to
 * a fixed grey.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

/** A transparent button whose outline is rendered as dashes. */
public final class DashedButtonComponent extends PressableComponent<DashedButtonComponent> {
    private final TextComponent label = new TextComponent().shadow(false).centered();
    private RenderColor dashColor = RenderColor.argb(0xFF555555);
    private float dashLength = 8;
    private float dashGap = 6;
    private float dashWidth = 1;

    public DashedButtonComponent() {
        stack();
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
        hovered(state -> state.backgroundColor(RenderColor.argb(0xFF161616)).translateY(-1));
        pressed(state -> state.backgroundColor(RenderColor.argb(0xFF101010)).translateY(0));
        label.color(RenderColor.argb(0xFF888888)).textScalePixels(12);
        add(label);
    }

    public DashedButtonComponent text(String value) {
        label.text(value);
        return this;
    }

    public DashedButtonComponent text(Component value) {
        label.text(value);
        return this;
    }

    public TextComponent labelComponent() {
        return label;
    }

    public DashedButtonComponent dashColor(RenderColor color) {
        this.dashColor = color;
        return this;
    }

    public DashedButtonComponent dash(float length, float gap, float width) {
        // Length and width are floored at 1 and the gap at 0, so the stride is at least 1 and both
        // loops always advance.
        this.dashLength = Math.max(1.0F, length);
        this.dashGap = Math.max(0.0F, gap);
        this.dashWidth = Math.max(1.0F, width);
        return this;
    }

    @Override
    protected void renderOverlay(GuiRenderContext context) {
        var box = borderBounds();
        // Hover overrides the configured dash colour, and the resolved style opacity is then
        // applied, so fading the button also fades the dashes.
        var resolvedDashColor = interaction().hovered ? RenderColor.argb(0xFF888888) : dashColor;
        int color = GuiEffectMath.withOpacity(resolvedDashColor, resolvedStyle().opacity);
        for (float x = box.x; x < box.right(); x += dashLength + dashGap) {
            // Example: a box 30 wide with length 8 and gap 6 gets dashes at 0 to 8, 14 to 22 and
            // 28 to 30, the last one cut short.
            float right = Math.min(box.right(), x + dashLength);
            context.fillVisible(x, box.y, right, box.y + dashWidth, color);
            context.fillVisible(x, box.bottom() - dashWidth, right, box.bottom(), color);
        }
        for (float y = box.y; y < box.bottom(); y += dashLength + dashGap) {
            float bottom = Math.min(box.bottom(), y + dashLength);
            context.fillVisible(box.x, y, box.x + dashWidth, bottom, color);
            context.fillVisible(box.right() - dashWidth, y, box.right(), bottom, color);
        }
    }
}
