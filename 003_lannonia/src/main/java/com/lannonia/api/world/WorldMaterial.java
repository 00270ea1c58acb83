/*
 * Describes how world geometry is drawn as one immutable set of paint, texture, depth, blend,
 * cull, lighting, opacity, sidedness, VFX and ordering values, made through its Builder or copied
 * back into one with toBuilder. A material that carries a VFX graph can also hold a second,
 * VFX-free surface. portableFallback returns that surface, the graph's own fallback, or the
 * material itself, and surfacePair is how the package attaches such a surface. Builder setters
 * reject null modes and clamp opacity, so a built material holds non-null modes and an opacity
 * between 0 and 1.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Portable world material. Every value is explicit. */
public final class WorldMaterial {

    /** Opaque, depth-tested material with back-face culling. */
    public static final WorldMaterial DEFAULT = builder().build();

    private final WorldPaint paint;
    private final Identifier texture;
    private final WorldDepthMode depthMode;
    private final WorldBlendMode blendMode;
    private final WorldCullMode cullMode;
    private final WorldLighting lighting;
    private final float opacity;
    private final boolean doubleSided;
    private final WorldVfxMaterial vfx;
    private final int renderOrder;
    private final WorldMaterial portableSurface;

    private WorldMaterial(Builder builder) {
        paint = builder.paint;
        texture = builder.texture;
        depthMode = builder.depthMode;
        blendMode = builder.blendMode;
        // Sidedness overrides the requested culling: with doubleSided true the stored cull mode is
        // NONE whatever the builder held, and toBuilder copies that NONE back into the new
        // builder.
        cullMode = builder.doubleSided ? WorldCullMode.NONE : builder.cullMode;
        lighting = builder.lighting;
        opacity = builder.opacity;
        doubleSided = builder.doubleSided;
        vfx = builder.vfx;
        renderOrder = builder.renderOrder;
        portableSurface = builder.portableSurface;
    }

    public static Builder builder() { return new Builder(); }

    public Builder toBuilder() {
        Builder b = new Builder()
                .paint(paint)
                .texture(texture)
                .depthMode(depthMode)
                .blendMode(blendMode)
                .cullMode(cullMode)
                .lighting(lighting)
                .opacity(opacity)
                .doubleSided(doubleSided)
                .vfx(vfx)
                .renderOrder(renderOrder);
        // Assigned after the chained setters because vfx() clears the captured surface whenever
        // the graph changes. On a fresh builder any non-null graph counts as a change, so setting
        // it earlier would lose it.
        b.portableSurface = portableSurface;
        return b;
    }

    public WorldPaint paint() { return paint; }
    public Identifier texture() { return texture; }
    public WorldDepthMode depthMode() { return depthMode; }
    public WorldBlendMode blendMode() { return blendMode; }
    public WorldCullMode cullMode() { return cullMode; }
    public WorldLighting lighting() { return lighting; }
    public float opacity() { return opacity; }
    public boolean doubleSided() { return doubleSided; }
    public WorldVfxMaterial vfx() { return vfx; }
    public int renderOrder() { return renderOrder; }
    public WorldMaterial portableFallback() {
        // Without a graph the material is already portable. With a graph, a surface attached by
        // surfacePair wins over the graph's own fallback.
        return vfx == null ? this : portableSurface == null ? vfx.fallback() : portableSurface;
    }
    /**
     * Returns direct unchanged when it has no graph, rejects a portable side that has one, and
     * otherwise returns a copy of direct whose portable surface is the given one.
     */
    static WorldMaterial surfacePair(WorldMaterial direct, WorldMaterial portable) {
        if (direct.vfx == null) {
            return direct;
        }
        if (portable.vfx != null) {
            throw new IllegalArgumentException("Portable surface cannot contain a VFX graph");
        }
        Builder builder = direct.toBuilder();
        builder.portableSurface = portable;
        return builder.build();
    }

    public boolean translucent() {
        // True if any one of blend, opacity or paint makes the result non-opaque; for example, an
        // OPAQUE blend at opacity 0.5 still counts as translucent.
        return blendMode != WorldBlendMode.OPAQUE || opacity < 1f || paint.translucent();
    }

    public static final class Builder {
        private WorldPaint paint = WorldPaint.solid(RenderColor.WHITE);
        private Identifier texture;
        private WorldDepthMode depthMode = WorldDepthMode.TEST_WRITE;
        private WorldBlendMode blendMode = WorldBlendMode.OPAQUE;
        private WorldCullMode cullMode = WorldCullMode.BACK;
        private WorldLighting lighting = WorldLighting.WORLD;
        private float opacity = 1f;
        private boolean doubleSided;
        private WorldVfxMaterial vfx;
        private int renderOrder;
        /** Internal fallback captured with an authoritative VFX override. */
        private WorldMaterial portableSurface;

        public Builder paint(WorldPaint value) {
            paint = Objects.requireNonNull(value, "paint"); return this;
        }
        public Builder color(RenderColor value) { return paint(WorldPaint.solid(value)); }
        public Builder texture(Identifier value) { texture = value; return this; }
        public Builder depthMode(WorldDepthMode value) {
            depthMode = Objects.requireNonNull(value, "depthMode"); return this;
        }
        public Builder blendMode(WorldBlendMode value) {
            blendMode = Objects.requireNonNull(value, "blendMode"); return this;
        }
        public Builder cullMode(WorldCullMode value) {
            cullMode = Objects.requireNonNull(value, "cullMode"); return this;
        }
        public Builder lighting(WorldLighting value) {
            lighting = Objects.requireNonNull(value, "lighting"); return this;
        }
        public Builder opacity(float value) {
            if (!Float.isFinite(value)) throw new IllegalArgumentException("opacity must be finite");
            // Out-of-range values are clamped rather than rejected, so 1.5 becomes 1 and -0.2
            // becomes 0; only NaN and the infinities throw.
            opacity = Math.max(0f, Math.min(1f, value)); return this;
        }
        public Builder doubleSided(boolean value) { doubleSided = value; return this; }
        public Builder vfx(WorldVfxMaterial value) {
            // Compared by reference, so passing the same graph instance keeps the captured
            // portable surface, while any other value, including null, discards it.
            if (vfx != value) {
                portableSurface = null;
            }
            vfx = value; return this;
        }
        public Builder renderOrder(int value) { renderOrder = value; return this; }

        public WorldMaterial build() { return new WorldMaterial(this); }
    }
}
