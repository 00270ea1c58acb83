/*
 * A 36x36 pressable button, styled in dark slate, that shows a single centered 16x16 icon and has
 * its own hover and pressed looks. svg() and image() set the icon source and return the button for
 * chaining.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

public class IconButtonComponent extends PressableComponent<IconButtonComponent> {
    /**
     * CONTAIN fit keeps the whole icon inside its 16x16 box.
     */
    private final AssetComponent icon = new AssetComponent().fit(GuiImageFit.CONTAIN);

    public IconButtonComponent() {
        size(36.0F, 36.0F);
        padding(8.0F);
        stack();
        backgroundColor(RenderColor.argb(0xFF0F172A));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0F);
        cornerRadius(12.0F);
        // Hover lightens the background and border and clears any glow; pressing darkens the
        // background and lowers opacity to 0.96.
        hovered(state -> state
                .backgroundColor(RenderColor.argb(0xFF1E293B))
                .borderColor(RenderColor.argb(0xFF334155))
                .glow(null));
        pressed(state -> state
                .backgroundColor(RenderColor.argb(0xFF020617))
                .opacity(0.96F));
        // The 8 padding leaves a 20x20 area inside the 36x36 button, and the centered 16x16 icon
        // sits within it.
        icon.centered().size(16.0F, 16.0F);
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
