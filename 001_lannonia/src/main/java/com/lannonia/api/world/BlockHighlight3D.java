/*
 * Draws an outline box around one block position, grown or shrunk by a padding. On each extract it
 * builds a temporary Box3D and hands it this object's material, stroke and effects. The box is
 * placed by moving the padded block's center through the object's effective transform.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A three-dimensional outline around a block position. */
public final class BlockHighlight3D extends WorldObject<BlockHighlight3D> {
    private volatile BlockPos blockPos = BlockPos.ZERO;
    private volatile double padding = 0.002;
    private volatile WorldStroke stroke = WorldStroke.pixels(2.0F, RenderColor.WHITE);

    public BlockHighlight3D() {
    }

    /** Creates a block outline at the supplied position. */
    public BlockHighlight3D(BlockPos value) {
        blockPos(value);
    }

    /** Sets the highlighted block. */
    public BlockHighlight3D blockPos(BlockPos value) {
        // Stores an immutable copy, so later changes to a mutable position that was passed in
        // cannot move the highlight.
        blockPos = Objects.requireNonNull(value).immutable(); return this;
    }

    /** Sets the highlighted block coordinates. */
    public BlockHighlight3D blockPos(int x, int y, int z) {
        return blockPos(new BlockPos(x, y, z));
    }

    /** Sets offset from the block faces; negative values shrink the box. */
    public BlockHighlight3D padding(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("padding");
        }
        // The floor of -0.499 keeps each side of the unit block at least 0.002 wide, so the box
        // never turns inside out. For example, -0.7 becomes -0.499.
        padding = Math.max(-0.499, value);
        return this;
    }

    /** Sets edge stroke. */
    public BlockHighlight3D stroke(WorldStroke value) { stroke = Objects.requireNonNull(value); return this; }

    @Override
    protected WorldBounds localBounds() {
        // Bounds are the unit cube at blockPos, grown by the padding on every side.
        return WorldBounds.of(new AABB(blockPos).inflate(padding));
    }

    @Override
    protected void extract(WorldRenderContext context) {
        AABB bounds = new AABB(blockPos).inflate(padding);
        WorldTransform parent = effectiveTransform(context);
        Vec3 center = parent.transformPoint(bounds.getCenter());
        // Only the translation is replaced. The parent's rotation and scale are kept, so the box
        // rotates and scales about the block center rather than the parent origin.
        WorldTransform geometry = new WorldTransform(center, parent.rotation(), parent.scale());
        new Box3D().size(bounds.getXsize(), bounds.getYsize(), bounds.getZsize()).transform(geometry)
                .material(material()).stroke(stroke).effects(effects()).extract(context);
    }
}
