/*
 * Draws a circle in the local XZ plane as a filled disc, a ring with a hole, or a partial arc,
 * with optional stroke outlines. Setters validate or clamp their input, and most of them drop the
 * cached mesh. extract chooses between a stroked outline, with a fill for discs and rings, and a
 * plain filled band. Geometry comes from two caches keyed by every parameter that shapes it:
 * cached paths are swapped without locking, and the mesh cache uses a locked double check.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Object-space circle, ring or arc in the XZ plane. */
public final class Circle3D extends WorldObject<Circle3D> {
   public enum Form {
      DISC,
      RING,
      ARC
   }

   private volatile double radius = 1.0D;
   private volatile double innerRadius;
   private volatile double startRadians;
   private volatile double sweepRadians = Math.PI * 2.0D;
   private volatile int segments = 48;
   private volatile Form form = Form.DISC;
   private volatile WorldStroke stroke = WorldStroke.NONE;
   /**
    * Each cache is an immutable record of geometry plus the parameters it was built from, so
    * replacing the whole record at once keeps the two consistent.
    */
   private volatile MeshSnapshot cachedMesh;
   private volatile PathSnapshot cachedPath;

   public Circle3D() {
   }

   public Circle3D(Vec3 center, double radius) {
      this.position(center);
      this.radius(radius);
   }

   public Circle3D radius(double rawRadius) {
      if (!Double.isFinite(rawRadius)) throw new IllegalArgumentException("radius");
      this.radius = Math.max(0.0D, rawRadius);
      this.cachedMesh = null;
      return this;
   }

   public Circle3D disc() {
      this.form = Form.DISC;
      this.innerRadius = 0.0D;
      this.cachedMesh = null;
      return this;
   }

   public Circle3D ring(double inner) {
      this.form = Form.RING;
      // The inner radius is clamped into [0, radius], using the radius set at the time of the
      // call.
      this.innerRadius = Math.max(0.0D, Math.min(this.radius, inner));
      this.cachedMesh = null;
      return this;
   }

   public Circle3D arc(double start, double sweep) {
      // Start and sweep are in radians; a negative sweep runs the other way round.
      if (!Double.isFinite(start) || !Double.isFinite(sweep)) throw new IllegalArgumentException("arc");
      this.form = Form.ARC;
      this.startRadians = start;
      this.sweepRadians = sweep;
      this.cachedMesh = null;
      return this;
   }

   public Circle3D segments(int newValue) {
      this.segments = WorldGeometryLimits.segments(newValue, 3);
      this.cachedMesh = null;
      return this;
   }

   public Circle3D stroke(WorldStroke newValue) {
      this.stroke = Objects.requireNonNull(newValue);
      this.cachedMesh = null;
      return this;
   }

   @Override
   protected WorldStroke boundsStroke() {
      return this.stroke;
   }

   @Override
   protected WorldBounds localBounds() {
      // The bounds are a flat slab 0.002 thick in Y, spanning the full radius in X and Z even for
      // arcs.
      return new WorldBounds(new Vec3(-this.radius, -0.001D, -this.radius), new Vec3(this.radius, 0.001D, this.radius))
         .inflate(this.stroke.widthMode() == WorldWidthMode.WORLD ? this.stroke.width() : 0.0D);
   }

   @Override
   protected void extract(WorldRenderContext context) {
      // A zero radius draws nothing at all.
      if (this.radius <= 0.0D) return;
      WorldStroke currentStroke = this.stroke;
      WorldTransform currentTransform = this.effectiveTransform(context);
      if (currentStroke.enabled()) {
         // With a stroke, discs and rings get a full-turn fill under their outline, while arcs get
         // only the outline.
         if (this.form != Form.ARC) {
            double inner = this.form == Form.RING ? this.innerRadius : 0.0D;
            context.mesh(this.mesh(inner, this.radius, 0.0D, Math.PI * 2.0D, this.segments),
               currentTransform, this.material(), this.effects());
         }
         // An arc outline is closed only when its sweep covers at least a full turn in either
         // direction.
         boolean closed = this.form != Form.ARC || Math.abs(this.sweepRadians) >= Math.PI * 2.0D;
         WorldPrimitiveEmitters.line(
            context, this.path(this.radius, this.form == Form.ARC ? this.startRadians : 0.0D,
            this.form == Form.ARC ? this.sweepRadians : Math.PI * 2.0D, this.segments, closed),
            currentTransform, currentStroke, closed, this.material(), this.effects()
         );
         // Rings with a real hole also outline the inner edge.
         if (this.form == Form.RING && this.innerRadius > 0.0D) {
            WorldPrimitiveEmitters.line(context, this.path(this.innerRadius, 0.0D, Math.PI * 2.0D, this.segments, true),
               currentTransform, currentStroke, true, this.material(), this.effects());
         }
         return;
      }
      // Without a stroke the fill's inner radius is 0 for a disc and the hole for a ring. An arc
      // becomes a band 5% of the radius wide; for example, radius 2 gives inner radius 1.9.
      double inner = this.form == Form.DISC ? 0.0
         : this.form == Form.RING ? this.innerRadius
         : Math.max(0.0, this.radius - (this.stroke.enabled() ? this.stroke.width() : this.radius * 0.05D));
      WorldMaterial m = this.form == Form.ARC && this.stroke.enabled()
         ? this.material().toBuilder().paint(this.stroke.paint()).build()
         : this.material();
      // Only arcs use their own sweep; discs and rings fill a full turn beginning at startRadians.
      double sweep = this.form == Form.ARC ? this.sweepRadians : Math.PI * 2.0D;
      context.mesh(this.mesh(inner, this.radius, this.startRadians, sweep, this.segments), this.effectiveTransform(context), m, this.effects());
   }

   private List<Vec3> path(double r, double start, double sweep, int count, boolean closed) {
      PathSnapshot current = this.cachedPath;
      if (current == null || current.radius() != r || current.start() != start
         || current.sweep() != sweep || current.segments() != count || current.closed() != closed) {
         ArrayList<Vec3> points = new ArrayList<>(count + 1);
         // Open paths get one extra point so the last one lands on the end angle: 4 segments over
         // π give 5 points at 0, π/4, π/2, 3π/4 and π. Closed paths stop one short, and the line
         // emitter receives closed as true.
         for (int i = 0; i < count + (closed ? 0 : 1); i++) {
            double angle = start + sweep * i / count;
            points.add(new Vec3(Math.cos(angle) * r, 0.0D, Math.sin(angle) * r));
         }
         current = new PathSnapshot(r, start, sweep, count, closed, List.copyOf(points));
         this.cachedPath = current;
      }
      return current.points();
   }

   private record PathSnapshot(double radius, double start, double sweep, int segments, boolean closed, List<Vec3> points) {}

   private WorldMesh mesh(double inner, double outer, double start, double sweep, int segmentCount) {
      MeshSnapshot current = this.cachedMesh;
      // The fast path reads the volatile snapshot without locking; the recheck inside the lock
      // keeps two threads from both building the same mesh.
      if (current != null && current.matches(inner, outer, start, sweep, segmentCount)) return current.mesh();
      synchronized (this) {
         current = this.cachedMesh;
         if (current == null || !current.matches(inner, outer, start, sweep, segmentCount)) {
            current = new MeshSnapshot(
               inner, outer, start, sweep, segmentCount,
               WorldMeshes.circle(inner, outer, start, sweep, segmentCount)
            );
            this.cachedMesh = current;
         }
         return current.mesh();
      }
   }

   private record MeshSnapshot(
      double inner,
      double outer,
      double start,
      double sweep,
      int segments,
      WorldMesh mesh
   ) {
      private boolean matches(double currentInner, double currentOuter, double currentStart, double currentSweep, int currentSegments) {
         // Comparing bit patterns treats NaN as equal to itself and tells 0.0 apart from -0.0,
         // unlike ==.
         return Double.doubleToLongBits(this.inner) == Double.doubleToLongBits(currentInner)
            && Double.doubleToLongBits(this.outer) == Double.doubleToLongBits(currentOuter)
            && Double.doubleToLongBits(this.start) == Double.doubleToLongBits(currentStart)
            && Double.doubleToLongBits(this.sweep) == Double.doubleToLongBits(currentSweep)
            && this.segments == currentSegments;
      }
   }

}
