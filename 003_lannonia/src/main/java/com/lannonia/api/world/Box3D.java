/*
 * A box centred on its position, drawn as a filled mesh, a twelve-edge stroke outline, or both.
 * Size and stroke changes invalidate the spatial bounds, and size changes also drop the cached
 * mesh, which is rebuilt under a lock the next time it is drawn. When its state is stable and no
 * stroke is enabled, the box also offers a persistent spatial snapshot. That snapshot is later
 * drawn through extractSpatialSnapshot without per-frame effects.
 */
package com.lannonia.api.world;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A finite 3D box centered at the object position and retained locally by its transform. */
public final class Box3D extends WorldObject<Box3D> {
   private volatile Vec3 size = new Vec3(1.0D, 1.0D, 1.0D);
   private volatile WorldStroke stroke = WorldStroke.NONE;
   /**
    * The size the cached mesh was built for; it is read and replaced together with cachedMesh
    * under this object's lock.
    */
   private volatile Vec3 cachedMeshSize;
   private volatile WorldMesh cachedMesh;

   public Box3D() {
   }

   public Box3D(Vec3 center, Vec3 size) {
      this.position(center);
      this.size(size.x, size.y, size.z);
   }

   public Box3D(AABB bounds) {
      this.position(bounds.getCenter());
      this.size(bounds.getXsize(), bounds.getYsize(), bounds.getZsize());
   }

   public Box3D(double x, double y, double z) {
      this.position(x, y, z);
   }

   public Box3D size(double x, double y, double z) {
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
         throw new IllegalArgumentException("size");
      }
      // Negative sizes clamp to zero, and an unchanged size returns early, so repeated calls with
      // the same values keep the cached mesh and spatial bounds.
      if (size.x == Math.max(0.0, x) && size.y == Math.max(0.0, y) && size.z == Math.max(0.0, z)) return this;
      this.size = new Vec3(Math.max(0.0D, x), Math.max(0.0D, y), Math.max(0.0D, z));
      this.cachedMesh = null;
      this.invalidateSpatialBounds();
      return this;
   }

   public Box3D bounds(AABB bounds) {
      this.position(bounds.getCenter());
      return this.size(bounds.getXsize(), bounds.getYsize(), bounds.getZsize());
   }

   public Box3D stroke(WorldStroke newValue) {
      this.stroke = Objects.requireNonNull(newValue);
      // A stroke measured in world units widens the bounds, so they are invalidated on every
      // stroke change.
      this.invalidateSpatialBounds();
      return this;
   }

   @Override
   protected WorldStroke boundsStroke() {
      return this.stroke;
   }

   @Override
   WorldSpatialSnapshot persistentSpatialSnapshot() {
      WorldStroke currentStroke = this.stroke;
      WorldMaterial currentMaterial = this.material();
      // Returns null, meaning no snapshot, whenever the base class reports unstable state or a
      // stroke is enabled, since outlines are emitted only by extract.
      if (!this.stableSpatialState(currentMaterial) || currentStroke.enabled()) return null;
      Vec3 dimensions = this.size;
      WorldTransform currentTransform = this.transform();
      // The bounds are the size-centred local box, widened by a world-unit stroke width, then
      // mapped through the current transform.
      WorldBounds bounds = new WorldBounds(dimensions.scale(-0.5D), dimensions.scale(0.5D))
         .inflate(currentStroke.widthMode() == WorldWidthMode.WORLD ? currentStroke.width() : 0.0D)
         .transform(currentTransform);
      return new WorldSpatialSnapshot(bounds, currentTransform, currentMaterial, null, dimensions);
   }

   @Override
   void extractSpatialSnapshot(WorldRenderContext context, WorldSpatialSnapshot snapshot) {
      Vec3 dimensions = snapshot.boxSize();
      // Boxes with a zero dimension, zero alpha or zero opacity draw nothing here, and snapshots
      // are always drawn with no effects.
      if (dimensions.x > 0.0D && dimensions.y > 0.0D && dimensions.z > 0.0D
         && snapshot.material().paint().color().alpha() > 0
         && snapshot.material().opacity() > 0.0f
      ) {
         context.mesh(this.mesh(dimensions), snapshot.transform(), snapshot.material(), WorldEffectStack.NONE);
      }
   }

   @Override
   protected WorldBounds localBounds() {
      // Only strokes with WORLD width mode inflate the local bounds; other strokes add nothing
      // here.
      return WorldBounds.around(Vec3.ZERO, 0.0D)
         .union(new WorldBounds(this.size.scale(-0.5D), this.size.scale(0.5D)))
         .inflate(this.stroke.widthMode() == WorldWidthMode.WORLD ? this.stroke.width() : 0.0D);
   }

   @Override
   protected void extract(WorldRenderContext context) {
      Vec3 s = this.size;
      // A box with any zero dimension draws neither fill nor outline.
      if (s.x <= 0.0D || s.y <= 0.0D || s.z <= 0.0D) return;
      WorldTransform t = this.effectiveTransform(context);
      // The fill is skipped when alpha or opacity is zero, which leaves a pure outline.
      if (this.material().paint().color().alpha() > 0 && this.material().opacity() > 0.0f) {
         context.mesh(this.mesh(s), t, this.material(), this.effects());
      }
      WorldStroke st = this.stroke;
      if (st.enabled()) {
         double x = s.x / 2.0D;
         double y = s.y / 2.0D;
         double z = s.z / 2.0D;
         // One polyline traces the face at -z back to its first corner, steps along one Z edge and
         // traces the face at +z, covering nine of the twelve edges.
         List<Vec3> p = List.of(
            new Vec3(-x, -y, -z),
            new Vec3(x, -y, -z),
            new Vec3(x, y, -z),
            new Vec3(-x, y, -z),
            new Vec3(-x, -y, -z),
            new Vec3(-x, -y, z),
            new Vec3(x, -y, z),
            new Vec3(x, y, z),
            new Vec3(-x, y, z),
            new Vec3(-x, -y, z)
         );
         WorldPrimitiveEmitters.line(context, p, t, st, false, this.material(), this.effects());
         // The three Z-parallel edges the polyline missed are drawn as separate two-point lines.
         for (Vec3[] edge : List.of(
            new Vec3[]{new Vec3(x, -y, -z), new Vec3(x, -y, z)},
            new Vec3[]{new Vec3(x, y, -z), new Vec3(x, y, z)},
            new Vec3[]{new Vec3(-x, y, -z), new Vec3(-x, y, z)}
         )) {
            WorldPrimitiveEmitters.line(context, List.of(edge), t, st, false, this.material(), this.effects());
         }
      }
   }

   private WorldMesh mesh(Vec3 dimensions) {
      // The mesh and its size are separate fields, so both are read and replaced only inside the
      // lock, where another thread cannot replace them between the reads.
      synchronized (this) {
         WorldMesh current = this.cachedMesh;
         // Sizes are compared by value, so a new but equal Vec3 reuses the existing mesh.
         if (current == null || !dimensions.equals(this.cachedMeshSize)) {
            current = WorldMeshes.box(dimensions.x, dimensions.y, dimensions.z);
            this.cachedMesh = current;
            this.cachedMeshSize = dimensions;
         }
         return current;
      }
   }
}
