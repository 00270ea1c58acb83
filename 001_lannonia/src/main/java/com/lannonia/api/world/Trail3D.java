/*
 * Keeps the most recent samples in a fixed-size ring buffer and draws them, oldest first, as an
 * open ribbon. Writers and readers share ring, head and size under one lock. Both bounds and
 * drawing work on a copied snapshot, so inserts made during a frame cannot tear it. Once the
 * buffer is full, each new point overwrites the oldest.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Fixed-capacity world-space trail with thread-safe O(1) sample insertion. */
public final class Trail3D extends WorldObject<Trail3D> {
    private final Object lock = new Object();
    private final Vec3[] ring;
    /**
     * head is the next slot to write, and size counts the stored points, capped at the capacity.
     */
    private int head, size;
    private volatile WorldStroke stroke = WorldStroke.world(0.08F, RenderColor.WHITE);

    public Trail3D() { this(128); }
    public Trail3D(int capacity) {
        if (capacity < 2 || capacity > 65536) throw new IllegalArgumentException("capacity");
        ring = new Vec3[capacity];
    }
    public Trail3D addPoint(Vec3 point) {
        Objects.requireNonNull(point);
        synchronized (lock) {
            ring[head] = point;
            head = (head + 1) % ring.length;
            if (size < ring.length) size++;
        }
        return this;
    }
    public Trail3D clear() { synchronized (lock) { Arrays.fill(ring, null); head = size = 0; } return this; }
    public Trail3D stroke(WorldStroke value) { this.stroke = Objects.requireNonNull(value); return this; }
    public int pointCount() { synchronized (lock) { return size; } }

    private List<Vec3> snapshot() {
        synchronized (lock) {
            ArrayList<Vec3> result = new ArrayList<>(size);
            // This is the index of the oldest sample: with capacity 4 after 6 inserts, head is 2
            // and size is 4, so start is 2 and the slots are read in the order 2, 3, 0, 1, which
            // are samples 3 to 6.
            int start = (head - size + ring.length) % ring.length;
            for (int i = 0; i < size; i++) result.add(ring[(start + i) % ring.length]);
            return result;
        }
    }
    /**
     * The bounds cover the sample points only, with no margin for the stroke width.
     */
    @Override protected WorldBounds localBounds() {
        List<Vec3> p = snapshot(); if (p.isEmpty()) return new WorldBounds(Vec3.ZERO, Vec3.ZERO);
        Vec3 min = p.getFirst(), max = min;
        for (Vec3 v : p) {
            min = new Vec3(Math.min(min.x, v.x), Math.min(min.y, v.y), Math.min(min.z, v.z));
            max = new Vec3(Math.max(max.x, v.x), Math.max(max.y, v.y), Math.max(max.z, v.z));
        }
        return new WorldBounds(min, max);
    }
    @Override protected void extract(WorldRenderContext context) {
        List<Vec3> points = snapshot();
        // A ribbon needs at least two points.
        if (points.size() < 2) return;
        WorldStroke current = stroke;
        context.mesh(WorldMeshes.ribbon(points, effectiveTransform(context), context, current, false),
                WorldTransform.IDENTITY,
                material().toBuilder().paint(current.paint()).doubleSided(true).build(), effects());
    }
}
