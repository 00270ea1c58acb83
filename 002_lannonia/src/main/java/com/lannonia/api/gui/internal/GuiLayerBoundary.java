/*
 * Describes one begin or end marker for an isolated group, a rounded overflow clip or a path clip,
 * carrying its bounds, corner radii, opacity and screen coordinate mapping. The compact
 * constructor normalizes radii and opacity, rejects a non-finite or non-positive mapping, and ties
 * the optional clip geometry to the path-clip kind.
 */
package com.lannonia.api.gui.internal;

import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.Objects;

/** Immutable Render-only layer marker for Fabric's ordered render-state stream. */
public record GuiLayerBoundary(
        long id,
        Phase phase,
        Kind kind,
        GuiRect bounds,
        GuiCornerRadii radii,
        float opacity,
        float screenWidth,
        float screenHeight,
        float scale,
        float offsetX,
        float offsetY,
        Clip clip) {
    /**
     * Builds a boundary without clip geometry, so calling it with PATH_CLIP throws.
     */
    public GuiLayerBoundary(long id, Phase phase, Kind kind, GuiRect bounds,
            GuiCornerRadii radii, float opacity, float screenWidth, float screenHeight,
            float scale, float offsetX, float offsetY) {
        this(id, phase, kind, bounds, radii, opacity, screenWidth, screenHeight,
                scale, offsetX, offsetY, null);
    }

    public GuiLayerBoundary {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(bounds, "bounds");
        // Null radii become zero radii, and opacity is clamped into 0..1; for example, 1.4 becomes
        // 1.0 and -0.2 becomes 0.0.
        radii = radii == null ? GuiCornerRadii.ZERO : radii;
        opacity = Math.max(0.0f, Math.min(1.0f, opacity));
        if (!Float.isFinite(screenWidth) || screenWidth <= 0.0f
                || !Float.isFinite(screenHeight) || screenHeight <= 0.0f
                || !Float.isFinite(scale) || scale <= 0.0f
                || !Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
            throw new IllegalArgumentException("Layer-boundary coordinate mapping must be finite and positive");
        }
        // Clip must be present exactly when the kind is PATH_CLIP, so a path clip without geometry
        // throws, and so does any other kind that has geometry.
        if ((kind == Kind.PATH_CLIP) != (clip != null)) {
            throw new IllegalArgumentException("Path-clip boundaries require clip geometry exclusively");
        }
    }

    public enum Phase { BEGIN, END }

    public enum Kind {
        /** An isolated group. */
        ISOLATED_GROUP,
        /** Rounded overflow clipping. */
        ROUNDED_OVERFLOW,
        /** Clipping to a path; requires clip geometry. */
        PATH_CLIP
    }

    public record Clip(
            GuiClipPath path,
            GuiRect reference,
            GuiTransform.Projective visualTransform) {
        /**
         * A clip needs all three parts.
         */
        public Clip {
            path = Objects.requireNonNull(path, "path");
            reference = Objects.requireNonNull(reference, "reference");
            visualTransform = Objects.requireNonNull(visualTransform, "visualTransform");
        }
    }
}
