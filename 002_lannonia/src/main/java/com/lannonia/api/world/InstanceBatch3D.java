/*
 * Draws one shared model many times, each instance with its own transform, color tint, effect
 * value and pick id. Instances sit in a concurrent map under handles from an atomic counter, so
 * add, update and remove can be called from any thread. Bounds and extraction both fetch a
 * snapshot of the model and the entries through context.objectSnapshot keyed on this object. For
 * each instance and each model part, extraction combines the transforms, tints the material and
 * emits the mesh with the instance's handle and pick id.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * Many transforms over one retained {@link WorldModel}. Add/update mutates the
 * live collection directly; each frame renders a snapshot of it.
 */
public final class InstanceBatch3D extends WorldObject<InstanceBatch3D> {
    /**
     * The compact constructor rejects a null transform or color and a non-finite effect value, so
     * every stored instance has usable values.
     */
    public record Instance(WorldTransform transform, RenderColor color, float effectValue, long pickId) {
        public Instance {
            Objects.requireNonNull(transform);
            Objects.requireNonNull(color);
            if (!Float.isFinite(effectValue)) throw new IllegalArgumentException("effectValue");
        }
    }

    /**
     * Starts at 1, so add never issues handle 0.
     */
    private final AtomicLong handles = new AtomicLong(1L);
    private final ConcurrentHashMap<Long, Instance> instances = new ConcurrentHashMap<>();
    private volatile WorldModel model;

    public InstanceBatch3D(WorldModel model) { this.model = Objects.requireNonNull(model); }
    public long add(WorldTransform transform, RenderColor color, float effectValue, long pickId) {
        // Handles are never reused within a batch, even after remove or clear.
        long handle = handles.getAndIncrement();
        instances.put(handle, new Instance(transform, color, effectValue, pickId));
        return handle;
    }
    /**
     * Uses effect value 0 and pick id 0.
     */
    public long add(WorldTransform transform, RenderColor color) { return add(transform, color, 0F, 0L); }
    /**
     * Replaces the instance for that handle atomically. A null result throws instead of removing
     * the entry, and false means the handle was not present.
     */
    public boolean update(long handle, UnaryOperator<Instance> update) {
        Objects.requireNonNull(update);
        return instances.computeIfPresent(handle, (ignored, instance) -> Objects.requireNonNull(update.apply(instance))) != null;
    }
    public boolean remove(long handle) { return instances.remove(handle) != null; }
    public void clear() { instances.clear(); }
    public int size() { return instances.size(); }
    public InstanceBatch3D model(WorldModel value) { model = Objects.requireNonNull(value); return this; }

    /**
     * Unions the model bounds moved by each instance transform. With no instances the result is a
     * zero-size box at the origin.
     */
    @Override protected WorldBounds localBounds(WorldRenderContext context) {
        BatchSnapshot snapshot = frameSnapshot(context);
        WorldBounds bounds = null;
        for (SnapshotEntry entry : snapshot.entries()) {
            WorldBounds next = snapshot.model().bounds().transform(entry.instance().transform());
            bounds = bounds == null ? next : bounds.union(next);
        }
        return bounds == null ? new WorldBounds(Vec3.ZERO, Vec3.ZERO) : bounds;
    }
    @Override protected void extract(WorldRenderContext context) {
        BatchSnapshot snapshot = frameSnapshot(context);
        if (snapshot.entries().isEmpty()) return;
        // Drawing continues either way; addFallback is called once per extract when GPU instancing
        // is not supported.
        if (!context.supports(WorldRenderCapability.GPU_INSTANCING)) context.addFallback();
        WorldTransform batch = effectiveTransform(context);
        for (SnapshotEntry entry : snapshot.entries()) {
            Instance instance = entry.instance();
            // The batch transform is the parent and the instance transform is the child.
            WorldTransform transform = combine(batch, instance.transform());
            for (WorldModel.Part part : snapshot.model().parts()) {
                // Built per part and per instance, because the tint color differs between
                // instances.
                WorldMaterial material = tint(material(), part.material(), instance.color());
                context.emitMesh(part.mesh(), transform, material, effects(), entry.handle(),
                        instance.pickId(), instance.color(), instance.effectValue(), false, false);
            }
        }
    }

    private BatchSnapshot frameSnapshot(WorldRenderContext context) {
        // The supplier copies the model reference and a list of the map's entries, so rendering
        // iterates a fixed list instead of the live map.
        return context.objectSnapshot(this, () -> {
            WorldModel current = model;
            List<SnapshotEntry> snapshot = instances.entrySet().stream()
                    .map(entry -> new SnapshotEntry(entry.getKey(), entry.getValue()))
                    .toList();
            return new BatchSnapshot(current, snapshot);
        });
    }

    /**
     * Composes parent a with child b: b's translation is carried through a, rotations multiply a
     * then b, and scales multiply per axis, so scale (2,1,1) over (3,1,1) gives (6,1,1).
     */
    private static WorldTransform combine(WorldTransform a, WorldTransform b) {
        return new WorldTransform(a.transformPoint(b.translation()), a.rotation().mul(b.rotation()),
                new Vec3(a.scale().x * b.scale().x, a.scale().y * b.scale().y, a.scale().z * b.scale().z));
    }

    /**
     * Each channel is the part color times the tint over 255. A tint of 255 keeps the part color,
     * and red 200 with tint red 128 gives about 100. The base material's color is not mixed in;
     * only its other settings carry over.
     */
    private static WorldMaterial tint(WorldMaterial base, WorldMaterial part, RenderColor tint) {
        RenderColor p = part.paint().color();
        RenderColor c = RenderColor.argb(p.alpha() * tint.alpha() / 255, p.red() * tint.red() / 255,
                p.green() * tint.green() / 255, p.blue() * tint.blue() / 255);
        // The part texture replaces the base one when present. Base vfx wins when set.
        return base.toBuilder().color(c).texture(part.texture() != null ? part.texture() : base.texture())
                .opacity(base.opacity() * part.opacity())
                .vfx(base.vfx() != null ? base.vfx() : part.vfx()).build();
    }

    private record SnapshotEntry(long handle, Instance instance) {
    }

    private record BatchSnapshot(WorldModel model, List<SnapshotEntry> entries) {
    }
}
