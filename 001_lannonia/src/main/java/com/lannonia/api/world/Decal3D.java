/*
 * Renders a textured, double-sided plane whose material only tests depth. Width and height size
 * the plane, while depth only thickens the bounds. A null texture or a zero width or height draws
 * nothing.
 */
package com.lannonia.api.world;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** A textured projection plane placed at a world transform. */
public final class Decal3D extends WorldObject<Decal3D> {
    private volatile Identifier texture;
    private volatile float width = 1.0F;
    private volatile float height = 1.0F;
    private volatile float depth = 0.25F;

    /**
     * The texture may be null, in which case extract draws nothing.
     */
    public Decal3D(Identifier texture) {
        this.texture = texture;
    }

    /** Sets the decal texture. */
    public Decal3D texture(Identifier value) {
        texture = value;
        return this;
    }

    /** Sets projector depth, width, and height. */
    public Decal3D size(float width, float height, float depth) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(depth)) {
            throw new IllegalArgumentException("size");
        }
        this.width = Math.max(0.0F, width);
        this.height = Math.max(0.0F, height);
        this.depth = Math.max(0.0F, depth);
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        // The bounds put width on X, depth on Y and height on Z.
        return new WorldBounds(new Vec3(-width / 2.0F, -depth / 2.0F, -height / 2.0F),
                new Vec3(width / 2.0F, depth / 2.0F, height / 2.0F));
    }

    @Override
    protected void extract(WorldRenderContext context) {
        // Depth is not checked, so a decal of zero depth still draws.
        if (texture == null || width <= 0.0F || height <= 0.0F) {
            return;
        }
        // Copies the object's material and overrides only the texture, the depth mode and the
        // sidedness.
        WorldMaterial decal = material().toBuilder().texture(texture)
                .depthMode(WorldDepthMode.TEST_ONLY).doubleSided(true).build();
        context.emitMesh(WorldMeshes.plane(width, height), effectiveTransform(context), decal, effects(), 0L, true, false);
    }
}
