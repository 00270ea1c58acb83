/*
 * Describes one begin or end marker for a layer region: its kind, bounds, corner radii, opacity,
 * the screen mapping (size, scale, offset) and, depending on the kind, clip geometry and effect
 * data. The compact constructor normalises radii and opacity and rejects mismatched combinations,
 * so every instance that exists pairs its kind with exactly the payload that kind allows. The
 * shorter constructors pass null for clip and effects, and the nested Clip and Effects records
 * carry those payloads and null-check their required parts.
 */
package com.lannonia.api.gui.internal;

import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;

import java.util.List;
import java.util.Objects;

/** Marker that opens or closes a GUI layer region. */
public record GuiLayerBoundary(long id, Phase phase, Kind kind, GuiRect bounds,
        GuiCornerRadii radii, float opacity, float screenWidth, float screenHeight,
        float scale, float offsetX, float offsetY, Clip clip, Effects effects) {
    /**
     * With effects null, this form passes validation only for ISOLATED_GROUP, ROUNDED_OVERFLOW, or
     * PATH_CLIP with a non-null clip.
     */
    public GuiLayerBoundary(long id, Phase phase, Kind kind, GuiRect bounds, GuiCornerRadii radii,
            float opacity, float screenWidth, float screenHeight, float scale,
            float offsetX, float offsetY, Clip clip) {
        this(id, phase, kind, bounds, radii, opacity, screenWidth, screenHeight,
                scale, offsetX, offsetY, clip, null);
    }

    /**
     * Clip and effects are both null here, so only ISOLATED_GROUP and ROUNDED_OVERFLOW are
     * accepted.
     */
    public GuiLayerBoundary(long id, Phase phase, Kind kind, GuiRect bounds, GuiCornerRadii radii,
            float opacity, float screenWidth, float screenHeight, float scale,
            float offsetX, float offsetY) {
        this(id, phase, kind, bounds, radii, opacity, screenWidth, screenHeight,
                scale, offsetX, offsetY, null);
    }

    public GuiLayerBoundary {
        phase = Objects.requireNonNull(phase, "phase");
        kind = Objects.requireNonNull(kind, "kind");
        bounds = Objects.requireNonNull(bounds, "bounds");
        // A null radii becomes ZERO, so readers of radii() never see null.
        radii = radii == null ? GuiCornerRadii.ZERO : radii;
        // Values outside [0, 1] are pinned to the nearest end; for example 1.5 becomes 1 and -0.2
        // becomes 0.
        opacity = Math.max(0F, Math.min(1F, opacity));
        // Width, height and scale must be finite and strictly positive. Offsets only need to be
        // finite, so zero or negative offsets are allowed.
        if (!Float.isFinite(screenWidth) || screenWidth <= 0F || !Float.isFinite(screenHeight)
                || screenHeight <= 0F || !Float.isFinite(scale) || scale <= 0F
                || !Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
            throw new IllegalArgumentException(
                    "Layer-boundary coordinate mapping must be finite and positive");
        }
        // PATH_CLIP must carry a clip and BACKDROP_FILTER may carry one or not. Every other kind
        // must have none, so ROUNDED_OVERFLOW with a clip throws.
        if (kind == Kind.PATH_CLIP ? clip == null
                : clip != null && kind != Kind.BACKDROP_FILTER) {
            throw new IllegalArgumentException(
                    "Clip geometry requires a path-clip or backdrop boundary");
        }
        boolean effectBoundary = kind == Kind.FOREGROUND_EFFECT
                || kind == Kind.BACKDROP_FILTER;
        // Effects must be present exactly for the two effect kinds. A BACKDROP_FILTER therefore
        // always has effects and optionally a clip, while FOREGROUND_EFFECT has effects and no
        // clip.
        if (effectBoundary != (effects != null)) {
            throw new IllegalArgumentException(
                    "Foreground/backdrop effect boundaries require effect data exclusively");
        }
    }

    public enum Phase {
        BEGIN, END
    }

    public enum Kind {
        ISOLATED_GROUP, ROUNDED_OVERFLOW, PATH_CLIP, FOREGROUND_EFFECT, BACKDROP_FILTER
    }

    /** Clip path with its reference rectangle and visual transform. */
    public record Clip(GuiClipPath path, GuiRect reference,
            GuiTransform.Projective visualTransform) {
        /**
         * All three parts are mandatory, so a Clip always has a path, a reference rectangle and a
         * transform.
         */
        public Clip {
            path = Objects.requireNonNull(path, "path");
            reference = Objects.requireNonNull(reference, "reference");
            visualTransform = Objects.requireNonNull(visualTransform, "visualTransform");
        }
    }

    /** Filter chain and mask layers carried by an effect boundary. */
    public record Effects(GuiFilterChain filters, List<GuiMaskLayer> masks,
            GuiRect maskReference, GuiTransform.Projective maskTransform,
            GuiPaintWorkletContext paintContext, GuiRect maskPaddingReference,
            GuiRect maskContentReference) {
        /**
         * Leaves the mask reference, transform, paint context and both extra references null.
         */
        public Effects(GuiFilterChain filters, List<GuiMaskLayer> masks) {
            this(filters, masks, null, null, null, null, null);
        }

        /**
         * The padding and content references both default to maskReference, so one rectangle
         * serves all three roles.
         */
        public Effects(GuiFilterChain filters, List<GuiMaskLayer> masks,
                GuiRect maskReference, GuiTransform.Projective maskTransform,
                GuiPaintWorkletContext paintContext) {
            this(filters, masks, maskReference, maskTransform, paintContext,
                    maskReference, maskReference);
        }

        public Effects {
            filters = Objects.requireNonNull(filters, "filters");
            // The list is copied into an unmodifiable one, so later edits to the caller's list
            // have no effect, and List.copyOf rejects null elements. The other five components are
            // not checked and may be null.
            masks = List.copyOf(Objects.requireNonNull(masks, "masks"));
        }
    }
}
