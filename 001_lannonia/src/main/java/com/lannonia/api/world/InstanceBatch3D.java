package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * Draws a retained collection of transforms around one model resource.
 */
public final class InstanceBatch3D extends WorldObject<InstanceBatch3D> {
    /** One lightweight per-instance tint and transform record. */
    public record Instance(WorldTransform transform, RenderColor color, float effectValue, long pickId) {
        public Instance {
            Objects.requireNonNull(transform); Objects.requireNonNull(color);
            if (!Float.isFinite(effectValue)) throw new IllegalArgumentException("effectValue");
        }
    }

    /**
     * Handles start at 1 and only increase, so 0 is never issued and a removed handle is never
     * reused.
     */
    private final AtomicLong handles = new AtomicLong(1L);
    private final ConcurrentHashMap<Long, Instance> instances = new ConcurrentHashMap<>();
    private volatile WorldModel model;

    /** The model must be shared by all instances in this batch. */
    public InstanceBatch3D(WorldModel model) { this.model = Objects.requireNonNull(model); }

    /** Adds an instance and returns its stable update handle. */
    public long add(WorldTransform transform, RenderColor color, float effectValue, long pickId) {
        // getAndIncrement keeps handles unique when several threads add at once.
        long handle = handles.getAndIncrement(); instances.put(handle, new Instance(transform, color, effectValue, pickId)); return handle;
    }

    /** Adds an instance with no effect value and no pick id. */
    public long add(WorldTransform transform, RenderColor color) { return add(transform, color, 0.0F, 0L); }

    /** Updates an instance atomically. Returns false when the handle was removed. */
    public boolean update(long handle, UnaryOperator<Instance> update) {
        Objects.requireNonNull(update);
        // computeIfPresent would drop the entry on a null result. Wrapping the update in
        // requireNonNull throws instead, so an update can never remove an instance.
        return instances.computeIfPresent(handle, (ignored, value) -> Objects.requireNonNull(update.apply(value))) != null;
    }

    /** Removes one instance. */
    public boolean remove(long handle) { return instances.remove(handle) != null; }
    /** Clears every instance while preserving the shared model. */
    public void clear() { instances.clear(); }
    /** Returns the live instance count. */
    public int size() { return instances.size(); }
    /** Replaces the shared model in O(1). */
    public InstanceBatch3D model(WorldModel value) { model = Objects.requireNonNull(value); return this; }

    @Override
    protected WorldBounds localBounds() {
        WorldBounds bounds = null; WorldModel current = model;
        for (Instance instance : instances.values()) {
            // Each instance contributes the shared model bounds moved by its own transform; the
            // batch transform is applied elsewhere.
            WorldBounds next = current.bounds().transform(instance.transform());
            bounds = bounds == null ? next : bounds.union(next);
        }
        // An empty batch reports a zero-size box at the origin.
        return bounds == null ? new WorldBounds(Vec3.ZERO, Vec3.ZERO) : bounds;
    }

    @Override protected void extract(WorldRenderContext context) {
        WorldModel current = model;
        if (current == null || instances.isEmpty()) return;
        // Without GPU instancing a fallback is recorded, but each instance is still emitted one by
        // one below.
        if (!context.supports(WorldRenderCapability.GPU_INSTANCING)) context.addFallback();
        WorldTransform batch = effectiveTransform(context);
        for (Map.Entry<Long, Instance> entry : instances.entrySet()) {
            Instance instance = entry.getValue(); WorldTransform transform = combine(batch, instance.transform());
            for (WorldModel.Part part : current.parts()) {
                WorldMaterial m = tint(material(), part.material(), instance.color());
                // The handle is passed as the per-instance id, and pickId travels separately.
                context.emitMesh(part.mesh(), transform, m, effects(), entry.getKey(), instance.pickId(), false, false);
            }
        }
    }

    private static WorldTransform combine(WorldTransform a, WorldTransform b) {
        // The child position passes through the parent transform, rotations compose parent then
        // child, and scale multiplies per axis.
        return new WorldTransform(a.transformPoint(b.translation()), a.rotation().mul(b.rotation()),
                new Vec3(a.scale().x * b.scale().x, a.scale().y * b.scale().y, a.scale().z * b.scale().z));
    }

    private static WorldMaterial tint(WorldMaterial base, WorldMaterial part, RenderColor tint) {
        RenderColor p = part.paint().color();
        // Each channel is multiplied and divided by 255 with integer rounding down; for example,
        // red 200 with tint 128 gives 100.
        RenderColor c = RenderColor.argb(p.alpha() * tint.alpha() / 255, p.red() * tint.red() / 255,
                p.green() * tint.green() / 255, p.blue() * tint.blue() / 255);
        // The tinted part color replaces the base one, the part texture replaces the base one when
        // present, and the two opacities multiply.
        return base.toBuilder().color(c).texture(part.texture() != null ? part.texture() : base.texture()).opacity(base.opacity() * part.opacity()).build();
    }
}
