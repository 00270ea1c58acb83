/*
 * Draws an arrow from start to end as a stroked line with a cone head at the end. extract moves
 * both ends into world space and shortens the line by the head length, so the cone fills the
 * remainder. It then places the cone midway along that remainder, rotated from the Y axis onto the
 * arrow direction. The bounds reported to the base class are widened by the larger head dimension.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** A styled straight line with an optional integrated cone head. */
public final class Arrow3D extends WorldObject<Arrow3D> {
   private volatile Vec3 start;
   private volatile Vec3 end;
   private volatile WorldStroke stroke = WorldStroke.pixels(2.0f, RenderColor.WHITE);
   private volatile float headLength = 0.25f;
   private volatile float headRadius = 0.1f;

   public Arrow3D(Vec3 start, Vec3 end) {
      this.start = Objects.requireNonNull(start);
      this.end = Objects.requireNonNull(end);
   }

   public Arrow3D stroke(WorldStroke newValue) {
      this.stroke = Objects.requireNonNull(newValue);
      return this;
   }

   public Arrow3D head(float length, float radius) {
      if (length < 0 || radius < 0 || !Float.isFinite(length) || !Float.isFinite(radius)) {
         throw new IllegalArgumentException("head");
      }
      this.headLength = length;
      this.headRadius = radius;
      return this;
   }

   @Override
   protected WorldStroke boundsStroke() {
      return this.stroke;
   }

   @Override
   protected WorldBounds localBounds() {
      // Inflating by the larger of head length and radius keeps the cone, which sticks out
      // sideways by its radius, inside the bounds.
      return new WorldBounds(this.start, this.end).inflate(Math.max(this.headLength, this.headRadius));
   }

   @Override
   protected void extract(WorldRenderContext context) {
      WorldStroke current = this.stroke;
      WorldTransform transform = this.effectiveTransform(context);
      Vec3 ws = transform.transformPoint(this.start);
      Vec3 we = transform.transformPoint(this.end);
      Vec3 direction = we.subtract(ws);
      double length = direction.length();
      // Coincident or nearly coincident ends have no direction, so nothing is drawn.
      if (length < 0.000001D) return;
      // The share of the arrow taken by the head. Example: length 2 and head 0.25 give 0.125, so
      // the line stops at 1.75. A head longer than the arrow gives 1, which collapses the line
      // onto its start.
      double headFraction = Math.min(this.headLength, length) / length;
      Vec3 lineEnd = we.subtract(direction.scale(headFraction));
      // The same cut is repeated in local coordinates because the line emitter receives
      // untransformed points together with the transform.
      Vec3 localLineEnd = this.end.subtract(this.end.subtract(this.start).scale(headFraction));
      WorldMaterial lineMaterial = this.material().toBuilder().paint(current.paint()).doubleSided(true).build();
      WorldPrimitiveEmitters.line(
         context,
         List.of(this.start, localLineEnd),
         transform,
         current,
         false,
         this.material(),
         this.effects()
      );
      // A zero head length or radius leaves just the line.
      if (this.headLength <= 0 || this.headRadius <= 0) return;
      Quaternionf rotation = rotationFromY(direction.normalize());
      // The head transform sits halfway between the line end and the tip, with unit scale.
      WorldTransform head = new WorldTransform(lineEnd.add(we).scale(0.5D), rotation, new Vec3(1.0D, 1.0D, 1.0D));
      context.mesh(
         WorldMeshes.cone(this.headRadius, Math.min(this.headLength, length), 12, true),
         head,
         lineMaterial,
         this.effects()
      );
   }

   private static Quaternionf rotationFromY(Vec3 direction) {
      Vec3 y = new Vec3(0.0D, 1.0D, 0.0D);
      // The dot product is clamped to [-1, 1] so a rounding overshoot cannot make acos return NaN.
      double dot = Math.max(-1.0D, Math.min(1.0D, y.dot(direction)));
      Vec3 axis = y.cross(direction);
      // When the direction is parallel to Y the cross product vanishes and gives no axis: pointing
      // up needs no rotation, and pointing down is a half turn about X.
      if (axis.lengthSqr() < 0.00000001D) return dot > 0
         ? new Quaternionf()
         : new Quaternionf().rotateX((float) Math.PI);
      return new Quaternionf().fromAxisAngleRad(
         (float) axis.normalize().x, (float) axis.normalize().y, (float) axis.normalize().z, (float) Math.acos(dot)
      );
   }
}
