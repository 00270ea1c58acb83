/*
 * Floating context menu built on the side-oriented menu bar, with an empty title, the header
 * hidden, collapsing off, a width of 320 and a dark rounded panel style. As a positioned overlay,
 * it records the position the overlay controller assigns and moves itself there.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

/** A floating vertical menu with the same expansion behaviour as a side menu. */
public class ContextMenuComponent extends MenuBarComponent implements GuiOverlaySurface, GuiOverlayController.PositionedOverlay {
    private float overlayX;
    private float overlayY;

    public ContextMenuComponent() {
        super(MenuOrientation.SIDE);
        title("").showHeader(false).collapsed(false);
        size(320, 0);
        padding(8);
        backgroundColor(RenderColor.argb(0xFF020817));
        gradient(new GuiGradient()
                .startColor(RenderColor.argb(0xFF111827))
                .endColor(RenderColor.argb(0xFF0F172A))
                .angleDegrees(180));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1);
        cornerRadius(16);
        shadow(new GuiShadow().color(RenderColor.argb(0x40000000)).blur(16).spread(0).offset(0, 10));
    }

    @Override
    public void overlayPosition(float x, float y) {
        // Kept separately, so overlayX and overlayY return the assigned point even if layout later
        // moves the component.
        overlayX = x;
        overlayY = y;
        position(x, y);
    }

    public float overlayX() {
        return overlayX;
    }

    public float overlayY() {
        return overlayY;
    }
}
