/*
 * Defines a dark rounded tooltip box with padding, a border and a shadow, holding one text child
 * that is sized to fit inside the padding. The text and font setters forward to that child, while
 * followMouse and the x/y offsets are only stored here and returned by getters.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

/** Floating tooltip primitive. */
public class TooltipComponent extends ContainerComponent {
    private final TextComponent text = new TextComponent().shadow(false).color(RenderColor.argb(0xFFF8FAFC));
    private boolean followMouse = true;
    private float offsetX = 14.0F;
    private float offsetY = 12.0F;

    public TooltipComponent() {
        size(260.0F, 68.0F);
        padding(12.0F);
        backgroundColor(RenderColor.argb(0xFF020817));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0F);
        cornerRadius(12.0F);
        shadow(new GuiShadow().color(RenderColor.argb(0x40000000)).blur(14.0F).spread(0.0F).offset(0.0F, 8.0F));
        glow(null);
        // The width 236 is 260 minus 12 of padding on each side.
        text.width(236.0F);
        // This colour replaces the one set in the field initializer.
        text.textScalePixels(13.0F).color(RenderColor.argb(0xFFE2E8F0));
        add(text);
    }

    public TooltipComponent text(String value) { text.text(value); return this; }
    public TooltipComponent text(Component value) { text.text(value); return this; }
    public TooltipComponent font(GuiFont font) { text.font(font); return this; }
    public TooltipComponent followMouse(boolean followMouse) { this.followMouse = followMouse; return this; }
    public boolean followMouse() { return followMouse; }
    public TooltipComponent offset(float offsetX, float offsetY) { this.offsetX = offsetX; this.offsetY = offsetY; return this; }
    public float offsetX() { return offsetX; }
    public float offsetY() { return offsetY; }
    public TextComponent textComponent() { return text; }
}
