/*
 * Immutable begin or end marker for an isolated group or a rounded-overflow layer. It also carries
 * the screen size, scale and offset used to map screen coordinates to the layer texture. The
 * compact constructor checks every field once, so code reading a boundary can rely on non-null
 * phase, kind and bounds, non-null radii and a usable mapping.
 */
package com.lannonia.api.gui.internal;

import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.Objects;

/**
 * Renderlib-private layer boundary marker.
 *
 * <p>Carries the screen-to-texture mapping (screen size, scale and offset) for the layer.</p>
 */
public record GuiLayerBoundary(long id, Phase phase, Kind kind, GuiRect bounds, GuiCornerRadii radii,
                               float opacity, float screenWidth, float screenHeight, float scale,
                               float offsetX, float offsetY) {
    public enum Phase { BEGIN, END }
    public enum Kind { ISOLATED_GROUP, ROUNDED_OVERFLOW }

    public GuiLayerBoundary {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(bounds, "bounds");
        // A null radii value becomes GuiCornerRadii.ZERO instead of failing.
        radii = radii == null ? GuiCornerRadii.ZERO : radii;
        // Opacity is clamped into 0..1, so 1.5 is stored as 1 and -0.2 as 0.
        opacity = Math.max(0, Math.min(1, opacity));
        // Screen sizes and scale must be finite and strictly greater than zero. Offsets need only
        // be finite, so zero or negative offsets are accepted.
        if (!Float.isFinite(screenWidth) || screenWidth <= 0
                || !Float.isFinite(screenHeight) || screenHeight <= 0
                || !Float.isFinite(scale) || scale <= 0
                || !Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
            throw new IllegalArgumentException("Layer-boundary coordinate mapping must be finite and positive");
        }
    }
}
