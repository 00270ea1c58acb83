/*
 * Defines a flat circular object around its center, drawn as a full disc, a ring with a hole, or
 * an arc band, each as one circle mesh. Setters validate or clamp their input, switch the form and
 * drop the cached mesh. Each call to extract works out the inner radius, paint and sweep from the
 * form and the stroke. It then gets the mesh from a cache keyed by every mesh parameter. The cache
 * is first read without locking and is rebuilt under the object's lock only when the parameters
 * differ.
 */
package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Horizontal disc/ring/arc authored around its center. */
public final class Circle3D extends WorldObject<Circle3D> {
    public enum Form { DISC, RING, ARC }

    /**
     * sweepRadians starts at a full turn and startRadians at zero; innerRadius matters only for
     * the RING form.
     */
    private volatile double radius = 1, innerRadius, startRadians, sweepRadians = Math.PI * 2;
    private volatile int segments = 48;
    private volatile Form form = Form.DISC;
    private volatile WorldStroke stroke = WorldStroke.NONE;
    /**
     * Holds the mesh together with the parameters it was built from, so one volatile read gives a
     * matching pair.
     */
    private volatile MeshSnapshot cachedMesh;

    public Circle3D() {}
    public Circle3D(Vec3 center, double radius) {
        position(center); radius(radius);
    }

    public Circle3D radius(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("radius");
        // Negative radii clamp to zero, and extract then draws nothing.
        radius = Math.max(0, value);
        cachedMesh = null;
        return this;
    }
    public Circle3D disc() { form = Form.DISC; innerRadius = 0; cachedMesh = null; return this; }
    /**
     * The inner radius is clamped into 0..radius using the radius at the time of this call, so
     * ring(5) on a radius-2 circle stores an inner radius of 2.
     */
    public Circle3D ring(double inner) {
        form = Form.RING;
        innerRadius = Math.max(0, Math.min(radius, inner));
        cachedMesh = null;
        return this;
    }
    /**
     * Any finite start and sweep are stored as given and passed to the mesh builder unchanged.
     */
    public Circle3D arc(double start, double sweep) {
        if (!Double.isFinite(start) || !Double.isFinite(sweep)) throw new IllegalArgumentException("arc");
        form = Form.ARC; startRadians = start; sweepRadians = sweep; cachedMesh = null;
        return this;
    }
    /**
     * Values below 3 are raised to 3.
     */
    public Circle3D segments(int value) { segments = Math.max(3, value); cachedMesh = null; return this; }
    /**
     * The stroke changes an arc's inner radius and paint.
     */
    public Circle3D stroke(WorldStroke value) { stroke = Objects.requireNonNull(value); cachedMesh = null; return this; }

    /**
     * Bounds are a slab only ±0.001 thick in Y that covers the full outer radius, whatever the
     * form or sweep. It is grown by the stroke width only when that width is in world units.
     */
    @Override protected WorldBounds localBounds() {
        return new WorldBounds(new Vec3(-radius, -0.001, -radius), new Vec3(radius, 0.001, radius))
                .inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0);
    }

    @Override protected void extract(WorldRenderContext context) {
        // A zero radius draws nothing. For an arc of radius 2, inner is 1.9 without a world stroke
        // and 1.5 with a 0.5 world stroke. A world stroke wider than the radius gives inner 0, which
        // is a filled sector.
        if (radius <= 0) return;
        // arcs are drawn as a band: world stroke width thick, or 5% of the radius otherwise
        double inner = form == Form.DISC ? 0 : form == Form.RING ? innerRadius
                : Math.max(0, radius - (stroke.enabled() && stroke.widthMode() == WorldWidthMode.WORLD
                        ? stroke.width() : radius * 0.05));
        // Only an arc with an enabled stroke takes the stroke paint; discs and rings do not use
        // the stroke when drawing.
        WorldMaterial m = form == Form.ARC && stroke.enabled()
                ? material().toBuilder().paint(stroke.paint()).build() : material();
        // Discs and rings always use a full turn, while startRadians is passed for every form.
        double sweep = form == Form.ARC ? sweepRadians : Math.PI * 2;
        context.mesh(mesh(inner, radius, startRadians, sweep, segments),
                effectiveTransform(context), m, effects());
    }

    /**
     * The unlocked read serves the usual unchanged case. The locked re-read stops two threads that
     * miss at the same moment from both building a mesh for the same parameters.
     */
    private WorldMesh mesh(double inner, double outer, double start, double sweep, int segmentCount) {
        MeshSnapshot current = cachedMesh;
        if (current != null && current.matches(inner, outer, start, sweep, segmentCount)) {
            return current.mesh();
        }
        synchronized (this) {
            current = cachedMesh;
            if (current == null || !current.matches(inner, outer, start, sweep, segmentCount)) {
                current = new MeshSnapshot(inner, outer, start, sweep, segmentCount,
                        WorldMeshes.circle(inner, outer, start, sweep, segmentCount));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(
            double inner, double outer, double start, double sweep,
            int segments, WorldMesh mesh) {

        /**
         * Compares raw bit patterns, so 0.0 and -0.0 count as different keys and force a rebuild,
         * while NaN matches itself.
         */
        private boolean matches(double currentInner, double currentOuter,
                                double currentStart, double currentSweep,
                                int currentSegments) {
            return Double.doubleToLongBits(inner) == Double.doubleToLongBits(currentInner)
                    && Double.doubleToLongBits(outer) == Double.doubleToLongBits(currentOuter)
                    && Double.doubleToLongBits(start) == Double.doubleToLongBits(currentStart)
                    && Double.doubleToLongBits(sweep) == Double.doubleToLongBits(currentSweep)
                    && segments == currentSegments;
        }
    }
}
