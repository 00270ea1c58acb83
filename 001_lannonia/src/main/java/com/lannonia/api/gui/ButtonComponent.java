/*
 * Primary button: a pressable stack preset to 220 by 52, with a dark vertical gradient, a
 * one-pixel border, rounded corners, a drop shadow and state styles for hover, press and focus.
 * Its single child is a centred text label. The text and font setters forward to that label, and
 * labelComponent exposes it for further styling.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

/** A large, central primary action with a centred text label. */
public class ButtonComponent extends PressableComponent<ButtonComponent> {
    /**
     * Created with light text and no shadow; the constructor sets the same colour again, along
     * with size, centring and text scale.
     */
    private final TextComponent label = new TextComponent().shadow(false).color(RenderColor.argb(0xFFF8FAFC));

    public ButtonComponent() {
        size(220, 52);
        padding(14, 18);
        stack();
        backgroundColor(RenderColor.argb(0xFF0F172A));
        gradient(new GuiGradient()
                .startColor(RenderColor.argb(0xFF111827))
                .endColor(RenderColor.argb(0xFF0F172A))
                .angleDegrees(180));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1);
        cornerRadius(12);
        shadow(new GuiShadow().color(RenderColor.argb(0x30000000)).blur(10).spread(0).offset(0, 4));
        // Clears any glow on the base style, and the hover state clears it again.
        glow(null);
        hovered(state -> state.backgroundColor(RenderColor.argb(0xFF1E293B))
                .borderColor(RenderColor.argb(0xFF334155))
                .glow(null));
        pressed(state -> state.backgroundColor(RenderColor.argb(0xFF020617)).opacity(0.97F));
        focused(state -> state.borderColor(RenderColor.argb(0xFF475569)));
        label.centered()
                .centerText()
                .centerTextVertically()
                .size(180, 24)
                .textScalePixels(15)
                .color(RenderColor.argb(0xFFF8FAFC));
        add(label);
    }

    public ButtonComponent text(String text) {
        label.text(text);
        return this;
    }

    public ButtonComponent text(Component text) {
        label.text(text);
        return this;
    }

    public ButtonComponent font(GuiFont font) {
        label.font(font);
        return this;
    }

    public TextComponent labelComponent() {
        return label;
    }
}
