/*
 * Keeps points in a fixed-size circular buffer that overwrites the oldest point once full, and
 * renders them oldest first as a double-sided ribbon. addPoint, clear, pointCount and snapshot
 * share one private lock, so head and size always change together; the stroke is a separate
 * volatile. Bounds and extraction each get their points from the render context's per-object
 * snapshot, with snapshot as the supplier that copies them.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Thread-safe fixed-capacity trail rendered as a ribbon. */
public final class Trail3D extends WorldObject<Trail3D> {
    private final Object lock = new Object();
    private final Vec3[] ring;
    /**
     * head is the next slot to write; size counts stored points and is capped at capacity.
     */
    private int head;
    private int size;
    private volatile WorldStroke stroke = WorldStroke.world(0.08F, RenderColor.WHITE);

    public Trail3D() {
        this(128);
    }

    public Trail3D(int capacity) {
        if (capacity < 2 || capacity > 65536) {
            throw new IllegalArgumentException("capacity");
        }
        ring = new Vec3[capacity];
    }

    public Trail3D addPoint(Vec3 point) {
        Objects.requireNonNull(point);
        synchronized (lock) {
            ring[head] = point;
            // With capacity 4, five adds leave head at 1 and size at 4, and the fifth point has
            // replaced the first in slot 0.
            head = (head + 1) % ring.length;
            if (size < ring.length) {
                size++;
            }
        }
        return this;
    }

    public Trail3D clear() {
        synchronized (lock) {
            Arrays.fill(ring, null);
            head = 0;
            size = 0;
        }
        return this;
    }

    public Trail3D stroke(WorldStroke value) {
        stroke = Objects.requireNonNull(value);
        return this;
    }

    public int pointCount() {
        synchronized (lock) {
            return size;
        }
    }

    private List<Vec3> snapshot() {
        synchronized (lock) {
            List<Vec3> result = new ArrayList<>(size);
            // Slot of the oldest point; adding ring.length keeps the operand non-negative. For
            // capacity 4, head 1 and size 4, slots 1, 2, 3 and 0 are read in that order.
            int start = (head - size + ring.length) % ring.length;
            for (int i = 0; i < size; i++) {
                result.add(ring[(start + i) % ring.length]);
            }
            return result;
        }
    }

    @Override
    protected WorldBounds localBounds(WorldRenderContext context) {
        List<Vec3> p = framePoints(context);
        if (p.isEmpty()) return new WorldBounds(Vec3.ZERO, Vec3.ZERO);
        Vec3 min = p.getFirst();
        Vec3 max = min;
        for (Vec3 v : p) {
            min = new Vec3(Math.min(min.x, v.x), Math.min(min.y, v.y), Math.min(min.z, v.z));
            max = new Vec3(Math.max(max.x, v.x), Math.max(max.y, v.y), Math.max(max.z, v.z));
        }
        return new WorldBounds(min, max);
    }

    @Override
    protected void extract(WorldRenderContext context) {
        List<Vec3> points = framePoints(context);
        // A ribbon needs two points, so an empty or single-point trail draws nothing.
        if (points.size() < 2) {
            return;
        }
        // Read once so the ribbon geometry and its paint use the same stroke.
        WorldStroke current = stroke;
        // The object transform is handed to ribbon, which builds the mesh around the camera, so it
        // goes out at the camera position; double-sided so the ribbon shows from both faces.
        context.mesh(WorldMeshes.ribbon(points, effectiveTransform(context), context, current, false),
                WorldPrimitiveEmitters.ribbonTransform(context),
                material().toBuilder().paint(current.paint()).doubleSided(true).build(), effects());
    }

    private List<Vec3> framePoints(WorldRenderContext context) {
        return context.objectSnapshot(this, this::snapshot);
    }
}
