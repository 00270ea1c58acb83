/*
 * A pressable 36x36 button that shows one centred 16x16 icon, with hover and press styles. svg and
 * image set the icon's source and return the button for chaining.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

public class IconButtonComponent extends PressableComponent<IconButtonComponent> {
    /**
     * CONTAIN fit keeps the whole icon inside its 16x16 box. 8 padding on each side of 36 leaves
     * 20 units of room for that box.
     */
    private final AssetComponent icon = new AssetComponent().fit(GuiImageFit.CONTAIN);

    public IconButtonComponent() {
        size(36.0f, 36.0f);
        padding(8.0f);
        stack();
        backgroundColor(RenderColor.argb(0xFF0F172A));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0f);
        cornerRadius(12.0f);
        hovered(state -> state
                .backgroundColor(RenderColor.argb(0xFF1E293B))
                .borderColor(RenderColor.argb(0xFF334155))
                .glow(null));
        pressed(state -> state
                .backgroundColor(RenderColor.argb(0xFF020617))
                .opacity(0.96f));
        icon.centered().size(16.0f, 16.0f);
        add(icon);
    }

    public IconButtonComponent svg(GuiSvgSource source) {
        icon.svg(source);
        return this;
    }

    public IconButtonComponent image(GuiImageSource source) {
        icon.image(source);
        return this;
    }

    public AssetComponent iconComponent() {
        return icon;
    }
}
