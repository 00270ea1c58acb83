/*
 * Highlights one block cube, grown or shrunk by padding, by configuring a private Box3D each frame
 * and delegating extraction to it. The block's box centre is moved through the effective
 * transform, and the box reuses that transform's rotation and scale, so the geometry follows any
 * parent transform.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Highlights a block cube in stable block coordinates. */
public final class BlockHighlight3D extends WorldObject<BlockHighlight3D> {
   private volatile BlockPos blockPos = BlockPos.ZERO;
   private volatile double padding = 0.002D;
   private volatile WorldStroke stroke = WorldStroke.pixels(2.0f, RenderColor.WHITE);
   private final Box3D box = new Box3D();

   public BlockHighlight3D() {
   }

   public BlockHighlight3D(BlockPos blockPos) {
      this.blockPos(blockPos);
   }

   public BlockHighlight3D blockPos(BlockPos blockPos) {
      // immutable() keeps later changes to a mutable position passed in from moving the highlight.
      this.blockPos = Objects.requireNonNull(blockPos).immutable();
      return this;
   }

   public BlockHighlight3D blockPos(int x, int y, int z) {
      return this.blockPos(new BlockPos(x, y, z));
   }

   public BlockHighlight3D padding(double padding) {
      if (!Double.isFinite(padding)) throw new IllegalArgumentException("padding");
      // Padding is floored at -0.499, so each side of the unit block keeps at least 1 - 2 × 0.499
      // = 0.002 of size and never turns inside out.
      this.padding = Math.max(-0.499D, padding);
      return this;
   }

   public BlockHighlight3D stroke(WorldStroke newValue) {
      this.stroke = Objects.requireNonNull(newValue);
      return this;
   }

   @Override
   protected WorldStroke boundsStroke() {
      return this.stroke;
   }

   @Override
   protected WorldBounds localBounds() {
      return WorldBounds.of(new AABB(blockPos).inflate(padding));
   }

   @Override
   protected void extract(WorldRenderContext context) {
      AABB bounds = new AABB(blockPos).inflate(padding);
      WorldTransform parent = this.effectiveTransform(context);
      Vec3 center = parent.transformPoint(bounds.getCenter());
      WorldTransform geometry = new WorldTransform(center, parent.rotation(), parent.scale());
      // The same Box3D instance is reconfigured on every call, so its cached mesh is rebuilt only
      // when the padded size changes.
      box.size(bounds.getXsize(), bounds.getYsize(), bounds.getZsize())
         .transform(geometry)
         .material(this.material())
         .stroke(this.stroke)
         .effects(this.effects())
         .extract(context);
   }
}
