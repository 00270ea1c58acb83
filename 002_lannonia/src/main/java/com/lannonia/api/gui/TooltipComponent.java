/*
 * Shows a styled box around a single TextComponent child, which is created and added in the
 * constructor. The string, Component and font setters forward to that child. The follow-mouse flag
 * and the x/y offset are only stored here and returned by their getters.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

/**
 * Tooltip renderer.
 *
 * <p>Tooltips are containers holding a single inner text component. The text setters are thin
 * pass-throughs to the inner text.
 */
public class TooltipComponent extends ContainerComponent {
    /**
     * This is the only child. textComponent() exposes it for styling beyond the forwarding
     * setters.
     */
    private final TextComponent text;
    private boolean followMouse = true;
    private float offsetX = 14.0F;
    private float offsetY = 12.0F;

    public TooltipComponent() {
        this.text = new TextComponent().shadow(false).color(RenderColor.argb(0xFFF8FAFC));
        size(260.0F, 68.0F);
        padding(12.0F);
        backgroundColor(RenderColor.argb(0xFF020817));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0F);
        cornerRadius(12.0F);
        shadow(new GuiShadow().color(RenderColor.argb(0x40000000)).blur(14.0F).spread(0.0F).offset(0.0F, 8.0F));
        glow(null);
        // 236 is the 260-pixel tooltip width minus 12 pixels of padding on each side.
        this.text.width(236.0F);
        this.text.textScalePixels(13.0F).color(RenderColor.argb(0xFFE2E8F0));
        add(this.text);
    }

    public TooltipComponent text(String value) { this.text.text(value); return this; }
    public TooltipComponent text(Component value) { this.text.text(value); return this; }
    public TooltipComponent font(GuiFont font) { this.text.font(font); return this; }
    public TooltipComponent followMouse(boolean followMouse) { this.followMouse = followMouse; return this; }
    public boolean followMouse() { return this.followMouse; }
    public TooltipComponent offset(float offsetX, float offsetY) { this.offsetX = offsetX; this.offsetY = offsetY; return this; }
    public float offsetX() { return this.offsetX; }
    public float offsetY() { return this.offsetY; }

    public TextComponent textComponent() { return this.text; }
}
