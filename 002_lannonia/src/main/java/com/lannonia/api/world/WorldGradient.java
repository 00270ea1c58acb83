/*
 * Maps a point to a color. The parameter t is the point's projection along the start-to-end
 * segment for linear gradients, or its distance from the center divided by the radius for radial
 * ones. t is clamped to [0,1], and the ARGB channels are linearly interpolated between the stops
 * that bracket it. Stops are validated, sorted by position and frozen at construction, and at
 * least two are required.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Immutable, deterministic linear or radial color ramp. */
public final class WorldGradient {
  private final Type type;
  private final Vec3 start;
  private final Vec3 end;
  private final float radius;
  private final List<Stop> stops;

  public enum Type {
    LINEAR,
    RADIAL
  }

  public record Stop(float position, RenderColor color) {
    public Stop {
      if (!Float.isFinite(position) || position < 0.0F || position > 1.0F) {
        throw new IllegalArgumentException("position must be in [0,1]");
      }
      Objects.requireNonNull(color, "color");
    }
  }

  private WorldGradient(Type type, Vec3 start, Vec3 end, float radius, List<Stop> stops) {
    this.type = type;
    this.start = start;
    this.end = end;
    this.radius = radius;
    // List.sort is stable, so stops sharing a position keep their given order and form a hard
    // color edge.
    ArrayList<Stop> copy = new ArrayList<>(stops);
    copy.sort(Comparator.comparingDouble(Stop::position));
    if (copy.size() < 2) {
      throw new IllegalArgumentException("a gradient needs at least two stops");
    }
    this.stops = List.copyOf(copy);
  }

  public static WorldGradient linear(Vec3 start, Vec3 end, Stop... stops) {
    Objects.requireNonNull(start, "start");
    Objects.requireNonNull(end, "end");
    return new WorldGradient(Type.LINEAR, start, end, 1.0F, List.of(stops));
  }

  public static WorldGradient radial(Vec3 center, float radius, Stop... stops) {
    if (!Float.isFinite(radius) || radius <= 0.0F) {
      throw new IllegalArgumentException("radius must be positive");
    }
    // Radial gradients store the center as both start and end. Sampling only uses start.
    return new WorldGradient(Type.RADIAL, Objects.requireNonNull(center, "center"), center, radius, List.of(stops));
  }

  public Type type() {
    return type;
  }

  public Vec3 start() {
    return start;
  }

  public Vec3 end() {
    return end;
  }

  public float radius() {
    return radius;
  }

  public List<Stop> stops() {
    return stops;
  }

  public RenderColor sample(Vec3 localPosition) {
    Objects.requireNonNull(localPosition, "localPosition");
    return RenderColor.argb(
        sampleArgb((float) localPosition.x, (float) localPosition.y, (float) localPosition.z));
  }

  int sampleArgb(float x, float y, float z) {
    double t;
    if (type == Type.RADIAL) {
      double dx = x - start.x;
      double dy = y - start.y;
      double dz = z - start.z;
      // Example: with radius 2, a point 1 block from the center gives t = 0.5.
      t = Math.sqrt(dx * dx + dy * dy + dz * dz) / radius;
    } else {
      double axisX = end.x - start.x;
      double axisY = end.y - start.y;
      double axisZ = end.z - start.z;
      double lengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
      // Projection onto the axis divided by its squared length. For start (0,0,0), end (4,0,0) and
      // x = 1, t = 4/16 = 0.25. A zero-length axis gives t = 0, which yields the first stop's
      // color.
      t =
          lengthSquared == 0.0D
              ? 0.0D
              : ((x - start.x) * axisX + (y - start.y) * axisY + (z - start.z) * axisZ)
                  / lengthSquared;
    }
    float value = (float) Math.max(0.0D, Math.min(1.0D, t));
    Stop left = stops.getFirst();
    // The first pass compares against the first stop itself. There the span is 0 and mix is 1, so
    // values at or below the first stop take its color. Values above the last stop fall through to
    // the final return.
    for (Stop right : stops) {
      if (value <= right.position()) {
        float span = right.position() - left.position();
        // Stops at equal positions give a zero span, and mix 1 selects the right-hand color.
        float mix = span <= 0.0F ? 1.0F : (value - left.position()) / span;
        return mixArgb(left.color(), right.color(), mix);
      }
      left = right;
    }
    return stops.getLast().color().argb();
  }

  private static int mixArgb(RenderColor a, RenderColor b, float t) {
    int alpha = Math.round(a.alpha() + ((b.alpha() - a.alpha()) * t));
    int red = Math.round(a.red() + ((b.red() - a.red()) * t));
    int green = Math.round(a.green() + ((b.green() - a.green()) * t));
    int blue = Math.round(a.blue() + ((b.blue() - a.blue()) * t));
    // Channels are rounded before packing. Alpha in the top byte can make the int negative, which
    // is normal for packed ARGB.
    return (alpha << 24) | (red << 16) | (green << 8) | blue;
  }
}
