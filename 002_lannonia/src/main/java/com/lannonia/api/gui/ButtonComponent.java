/*
 * Builds a fixed-size pressable button whose only child is a centered text label. The constructor
 * writes the base layout and style fields directly and registers the hover, pressed and focused
 * overrides, while defineModernDefaults repeats the same size, padding and look through a style
 * builder. The text and font setters forward to that one label and return the button for chaining,
 * and labelComponent exposes the label for changes these setters do not cover.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiStyleBuilder;

import net.minecraft.network.chat.Component;

public class ButtonComponent extends PressableComponent<ButtonComponent> {

    /**
     * Created once in the constructor and added as the only child; text and font calls change this
     * instance in place instead of replacing it.
     */
    private final TextComponent label;

    public ButtonComponent() {
        this.label = new TextComponent().shadow(false).color(RenderColor.argb(0xFFF8FAFC));
        this.layout().width = 220.0F;
        this.layout().height = 52.0F;
        this.layout().widthMode = GuiSizeMode.FIXED;
        this.layout().heightMode = GuiSizeMode.FIXED;
        this.layout().padding.set(14.0F, 18.0F);
        this.style().backgroundColor = DEFAULT_BACKGROUND;
        // The constructor calls copy() on the shared gradient and shadow, while
        // defineModernDefaults passes the shared DEFAULT_GRADIENT and DEFAULT_SHADOW straight to
        // the builder.
        this.style().gradient = DEFAULT_GRADIENT.copy();
        this.style().borderColor = DEFAULT_BORDER;
        this.style().borderWidth = 1.0F;
        this.style().cornerRadius = 12.0F;
        this.style().shadow = DEFAULT_SHADOW.copy();
        this.stack();
        // Hovering changes the background and border and sets glow to null, matching the
        // boxGlow(null) in the defaults.
        this.hovered(state -> state
                .backgroundColor(RenderColor.argb(0xFF1E293B))
                .borderColor(RenderColor.argb(0xFF334155))
                .glow(null));
        this.pressed(state -> state
                .backgroundColor(RenderColor.argb(0xFF020617))
                .opacity(0.97F));

        this.focused(state -> state.borderColor(RenderColor.argb(0xFF475569)));

        // The 180 by 24 label fits the 220 by 52 box once padding is taken off: with 18 on each
        // horizontal side and 14 on each vertical side the content area is 184 by 24.
        this.label.centered()
                .centerText()
                .centerTextVertically()
                .size(180.0F, 24.0F)
                .textScalePixels(15.0F)
                .color(RenderColor.argb(0xFFF8FAFC));
        this.add(this.label);
    }

    @Override
    protected void defineModernDefaults(GuiStyleBuilder defaults) {
        // Keeps the same values as the constructor, so both the direct fields and the builder path
        // describe the same button.
        defaults.size(220.0F, 52.0F)
                .padding(14.0F, 18.0F, 14.0F, 18.0F)
                .backgroundColor(DEFAULT_BACKGROUND)
                .gradient(DEFAULT_GRADIENT)
                .borderColor(DEFAULT_BORDER)
                .borderWidth(1.0F)
                .cornerRadius(12.0F)
                .boxShadow(DEFAULT_SHADOW)
                .boxGlow(null);
    }

    /**
     * Both text overloads and font only touch the label, so the button's own size stays fixed
     * whatever the text length.
     */
    public ButtonComponent text(String text) {
        this.label.text(text);
        return this;
    }

    public ButtonComponent text(Component text) {
        this.label.text(text);
        return this;
    }

    public ButtonComponent font(GuiFont font) {
        this.label.font(font);
        return this;
    }

    public TextComponent labelComponent() {
        return this.label;
    }

    /**
     * Declared above DEFAULT_GRADIENT on purpose: static fields initialize in text order, and the
     * gradient reads this value as its end color, so moving this below it would hand the gradient
     * null.
     */
    private static final RenderColor DEFAULT_BACKGROUND = RenderColor.argb(0xFF0F172A);

    private static final RenderColor DEFAULT_BORDER = RenderColor.argb(0xFF1F2937);

    private static final GuiGradient DEFAULT_GRADIENT = new GuiGradient()
            .startColor(RenderColor.argb(0xFF111827))
            .endColor(DEFAULT_BACKGROUND)
            .angleDegrees(180.0F);

    /**
     * A low-alpha shadow offset 4 pixels downward, with no spread.
     */
    private static final GuiShadow DEFAULT_SHADOW = new GuiShadow()
            .color(RenderColor.argb(0x30000000))
            .blur(10.0F)
            .spread(0.0F)
            .offset(0.0F, 4.0F);
}
