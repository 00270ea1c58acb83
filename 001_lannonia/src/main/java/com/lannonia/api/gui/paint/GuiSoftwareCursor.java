/*
 * Describes a software-drawn cursor: an image with a finite positive size and a hotspot held
 * inside that size. The factories place the hotspot at the top left or the center, and withHotspot
 * goes back through the same checks and clamps.
 */
package com.lannonia.api.gui.paint;

import java.util.Objects;

public record GuiSoftwareCursor(
        GuiImage image,
        float width,
        float height,
        float hotspotX,
        float hotspotY
) {
    public GuiSoftwareCursor(
            GuiImage image,
            float width,
            float height,
            float hotspotX,
            float hotspotY
    ) {
        Objects.requireNonNull(image, "image");
        // Size errors throw rather than clamp; NaN and infinities are rejected before the
        // comparisons.
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0f || height <= 0f) {
            throw new IllegalArgumentException("Software cursor dimensions must be finite and positive");
        }
        if (!Float.isFinite(hotspotX) || !Float.isFinite(hotspotY)) {
            throw new IllegalArgumentException("Software cursor hotspot must be finite");
        }
        // The hotspot is clamped to [0, width] by [0, height], so on a 32x32 cursor (40, -5)
        // becomes (32, 0).
        hotspotX = Math.max(0f, Math.min(width, hotspotX));
        hotspotY = Math.max(0f, Math.min(height, hotspotY));
        this.image = image;
        this.width = width;
        this.height = height;
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
    }

    public static GuiSoftwareCursor of(GuiImage image, float width, float height) {
        return new GuiSoftwareCursor(image, width, height, 0f, 0f);
    }

    public static GuiSoftwareCursor centered(GuiImage image, float width, float height) {
        // A 24x16 cursor gets hotspot (12, 8).
        return new GuiSoftwareCursor(image, width, height, width * 0.5f, height * 0.5f);
    }

    public GuiSoftwareCursor withHotspot(float x, float y) {
        return new GuiSoftwareCursor(this.image, this.width, this.height, x, y);
    }
}
