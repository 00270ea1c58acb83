/*
 * Immutable render material built through Builder. The builder starts from white solid paint,
 * TEST_WRITE depth, OPAQUE blending, BACK culling, WORLD lighting, opacity 1 and single-sided.
 * toBuilder copies every field so a variant can be derived. translucent reports whether blending,
 * opacity or paint alpha departs from fully opaque.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Immutable material state. */
public final class WorldMaterial {
    /**
     * Equal to a fresh builder's defaults.
     */
    public static final WorldMaterial DEFAULT = builder().build();

    private final WorldPaint paint;
    private final Identifier texture;
    private final WorldDepthMode depthMode;
    private final WorldBlendMode blendMode;
    private final WorldCullMode cullMode;
    private final WorldLighting lighting;
    private final float opacity;
    private final boolean doubleSided;

    private WorldMaterial(Builder builder) {
        this.paint = builder.paint;
        this.texture = builder.texture;
        this.depthMode = builder.depthMode;
        this.blendMode = builder.blendMode;
        // Double-sided materials always store cull mode NONE, whatever was requested. A builder
        // from toBuilder therefore carries NONE, so clearing doubleSided there leaves culling NONE
        // unless cullMode is set again.
        this.cullMode = builder.doubleSided ? WorldCullMode.NONE : builder.cullMode;
        this.lighting = builder.lighting;
        this.opacity = builder.opacity;
        this.doubleSided = builder.doubleSided;
    }

    public static Builder builder() { return new Builder(); }
    public Builder toBuilder() {
        return new Builder().paint(paint).texture(texture).depthMode(depthMode)
            .blendMode(blendMode).cullMode(cullMode).lighting(lighting)
            .opacity(opacity).doubleSided(doubleSided);
    }

    public WorldPaint paint() { return paint; }
    public Identifier texture() { return texture; }
    public WorldDepthMode depthMode() { return depthMode; }
    public WorldBlendMode blendMode() { return blendMode; }
    public WorldCullMode cullMode() { return cullMode; }
    public WorldLighting lighting() { return lighting; }
    public float opacity() { return opacity; }
    public boolean doubleSided() { return doubleSided; }
    /**
     * True when any one condition holds. For example, OPAQUE blend and opacity 1 with paint alpha
     * 200 still counts as translucent.
     */
    public boolean translucent() {
        return blendMode != WorldBlendMode.OPAQUE || opacity < 1.0F || paint.color().alpha() < 255;
    }

    public static final class Builder {
        private WorldPaint paint = WorldPaint.solid(RenderColor.WHITE);
        private Identifier texture;
        private WorldDepthMode depthMode = WorldDepthMode.TEST_WRITE;
        private WorldBlendMode blendMode = WorldBlendMode.OPAQUE;
        private WorldCullMode cullMode = WorldCullMode.BACK;
        private WorldLighting lighting = WorldLighting.WORLD;
        private float opacity = 1.0F;
        private boolean doubleSided;

        public Builder paint(WorldPaint value) { paint = Objects.requireNonNull(value, "paint"); return this; }
        public Builder color(RenderColor value) { return paint(WorldPaint.solid(value)); }
        /**
         * Unlike the other setters, this accepts null, which lets toBuilder copy a material that
         * has no texture.
         */
        public Builder texture(Identifier value) { texture = value; return this; }
        public Builder depthMode(WorldDepthMode value) { depthMode = Objects.requireNonNull(value, "depthMode"); return this; }
        public Builder blendMode(WorldBlendMode value) { blendMode = Objects.requireNonNull(value, "blendMode"); return this; }
        public Builder cullMode(WorldCullMode value) { cullMode = Objects.requireNonNull(value, "cullMode"); return this; }
        public Builder lighting(WorldLighting value) { lighting = Objects.requireNonNull(value, "lighting"); return this; }
        public Builder opacity(float value) {
            if (!Float.isFinite(value)) throw new IllegalArgumentException("opacity must be finite");
            // Out-of-range values are clamped, so 1.5 becomes 1 and -0.2 becomes 0. NaN and
            // infinities are rejected.
            opacity = Math.max(0.0F, Math.min(1.0F, value));
            return this;
        }
        public Builder doubleSided(boolean value) { doubleSided = value; return this; }
        public WorldMaterial build() { return new WorldMaterial(this); }
    }
}
