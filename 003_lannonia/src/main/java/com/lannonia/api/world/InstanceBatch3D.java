/*
 * Keeps many instances of one model, each with its own transform, colour, effect value and pick
 * id, keyed by handles from a counter that only increases. Mutators run under the object's lock
 * and drop the retained BatchSource. snapshot() rebuilds that source lazily, in handle order, with
 * bounds in batch-local space. For each frame, capture() joins the batch transform with each
 * instance transform, pairs every model part with its composed material, and grows the world
 * bounds by displacement. The result is cached through the context, so bounds queries and extract
 * share it. Extraction emits every part of every instance, and first registers a fallback when
 * instancing cannot serve the batch.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/** Many transforms/colors/effect values for one model, extracted as a batch. */
public final class InstanceBatch3D extends WorldObject<InstanceBatch3D> {
    public record Instance(WorldTransform transform, RenderColor color, float effectValue, long pickId) {
        /**
         * The transform and colour must be non-null and the effect value finite. The pick id is
         * passed unchanged to emitMesh.
         */
        public Instance {
            Objects.requireNonNull(transform); Objects.requireNonNull(color);
            if (!Float.isFinite(effectValue)) throw new IllegalArgumentException("effectValue");
        }
    }

    /**
     * The counter starts at 1 and only goes up, so handles are not reused and sorting by handle
     * gives insertion order.
     */
    private final AtomicLong handles = new AtomicLong(1);
    private final ConcurrentHashMap<Long, Instance> instances = new ConcurrentHashMap<>();
    private volatile WorldModel model;
    /**
     * This field is guarded by the object lock rather than volatile; null means the next
     * snapshot() call must rebuild.
     */
    private BatchSource retainedSnapshot;

    public InstanceBatch3D(WorldModel model) { this.model = Objects.requireNonNull(model); }
    public synchronized long add(WorldTransform transform, RenderColor color, float effectValue, long pickId) {
        long handle = handles.getAndIncrement();
        instances.put(handle, new Instance(transform, color, effectValue, pickId));
        retainedSnapshot = null;
        return handle;
    }
    public long add(WorldTransform transform, RenderColor color) { return add(transform, color, 0f, 0); }
    public synchronized boolean update(long handle, UnaryOperator<Instance> update) {
        Objects.requireNonNull(update);
        retainedSnapshot = null;
        // computeIfPresent returns null for a missing handle, so false means nothing changed. An
        // operator that returns null throws instead of silently removing the entry.
        return instances.computeIfPresent(handle, (ignored, value) ->
                Objects.requireNonNull(update.apply(value))) != null;
    }
    public synchronized boolean remove(long handle) { retainedSnapshot = null; return instances.remove(handle) != null; }
    public synchronized void clear() { instances.clear(); retainedSnapshot = null; }
    public int size() { return instances.size(); }
    public synchronized InstanceBatch3D model(WorldModel value) {
        model = Objects.requireNonNull(value);
        retainedSnapshot = null;
        return this;
    }
    @Override protected WorldBounds localBounds(WorldRenderContext context) {
        // Local bounds come from the retained source: the model bounds under each instance
        // transform, before the batch transform is applied.
        return frameSnapshot(context).localBounds();
    }

    @Override
    WorldBounds extractionBounds(WorldRenderContext context) { return frameSnapshot(context).bounds(); }

    @Override protected void extract(WorldRenderContext context) {
        BatchSnapshot snapshot = frameSnapshot(context);
        if (snapshot.entries().isEmpty()) return;
        // A fallback is registered when the context lacks GPU instancing, or any instance has
        // alpha below 255. It is also registered when any part has no vfx, is culled on its front
        // face, or counts as translucent under the batch effects. Every mesh is still emitted
        // below in both cases.
        if (!context.supports(WorldRenderCapability.GPU_INSTANCING) || snapshot.entries().stream().anyMatch(entry ->
                entry.instance().color().alpha() < 255 || entry.parts().stream().anyMatch(part ->
                part.material().vfx() == null || part.material().cullMode() == WorldCullMode.FRONT
                || WorldRenderOrder.translucent(part.material(), snapshot.effects())))) {
            context.addFallback();
        }
        for (ExtractedInstance entry : snapshot.entries()) {
            Instance instance = entry.instance();
            for (WorldModelExtractionSnapshot.Part part : entry.parts()) {
                context.emitMesh(part.mesh(), entry.transform(), part.material(), snapshot.effects(),
                        entry.handle(), instance.pickId(), instance.color(), instance.effectValue(),
                        false, false);
            }
        }
    }

    private BatchSnapshot frameSnapshot(WorldRenderContext context) {
        // localBounds, extractionBounds and extract all go through this call, so whatever the
        // context holds for this object is shared among them.
        return context.objectSnapshot(this, () -> capture(context));
    }

    private BatchSnapshot capture(WorldRenderContext context) {
        final BatchSource source = snapshot();
        WorldTransform batch = effectiveTransform(context);
        WorldMaterial base = material();
        WorldEffectStack currentEffects = effects();
        ArrayList<ExtractedInstance> extracted = new ArrayList<>(source.entries().size());
        WorldBounds bounds = null;
        boolean unbounded = false;
        for (SnapshotEntry entry : source.entries()) {
            // The batch transform is applied outside each instance transform. See combine for how
            // the two are merged.
            WorldTransform transform = combine(batch, entry.instance().transform());
            WorldBounds declared = source.model().bounds().transform(transform);
            // The first instance seeds the union. The model's declared bounds are moved into world
            // space by the combined transform.
            bounds = bounds == null ? declared : bounds.union(declared);
            ArrayList<WorldModelExtractionSnapshot.Part> parts = new ArrayList<>(
                    source.model().parts().size());
            for (WorldModel.Part part : source.model().parts()) {
                WorldMaterial combined = Model3D.combine(base, part.material());
                parts.add(new WorldModelExtractionSnapshot.Part(part.mesh(), combined));
                // A null result marks the whole batch as unbounded. The loop still records every
                // part, so extraction keeps all meshes even then.
                WorldBounds expanded = context.displacementBounds(
                        part.mesh().bounds().transform(transform), combined, transform, currentEffects);
                if (expanded == null) unbounded = true;
                else bounds = bounds.union(expanded);
            }
            extracted.add(new ExtractedInstance(entry.handle(), entry.instance(), transform, List.copyOf(parts)));
        }
        // With no instances, the world bounds collapse to a zero-size box at the batch
        // translation.
        if (bounds == null) bounds = WorldBounds.around(batch.translation(), 0);
        // The final world bounds are null whenever any part was unbounded; localBounds is always
        // non-null.
        return new BatchSnapshot(List.copyOf(extracted), source.bounds(), currentEffects, unbounded ? null : bounds);
    }

    private synchronized BatchSource snapshot() {
        // The retained source is returned until a mutator clears it. Because this method is
        // synchronized, a rebuild cannot interleave with add, update or remove.
        if (retainedSnapshot != null) return retainedSnapshot;
        WorldModel currentModel = model;
        // Sorting by handle gives a stable draw order in insertion order, whatever order the hash
        // map iterates in.
        List<SnapshotEntry> entries = instances.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> new SnapshotEntry(entry.getKey(), entry.getValue())).toList();
        WorldBounds bounds = null;
        for (SnapshotEntry entry : entries) {
            // Conservative model bounds are moved by the instance transform only; capture applies
            // the batch transform later.
            WorldBounds next = WorldModelExtractionSnapshot.conservativeLocalBounds(currentModel)
                    .transform(entry.instance().transform());
            bounds = bounds == null ? next : bounds.union(next);
        }
        // An empty batch still gets a zero-size box at the local origin, so this source never
        // carries null bounds.
        if (bounds == null) bounds = WorldBounds.around(Vec3.ZERO, 0);
        retainedSnapshot = new BatchSource(currentModel, entries, bounds);
        return retainedSnapshot;
    }

    private static WorldTransform combine(WorldTransform outer, WorldTransform inner) {
        // Rotations compose outer then inner; scales multiply per axis.
        return new WorldTransform(outer.transformPoint(inner.translation()),
                outer.rotation().mul(inner.rotation()),
                new Vec3(outer.scale().x * inner.scale().x, outer.scale().y * inner.scale().y,
                        outer.scale().z * inner.scale().z));
    }

    private record SnapshotEntry(long handle, Instance instance) {}

    private record BatchSource(WorldModel model, List<SnapshotEntry> entries, WorldBounds bounds) {}

    private record ExtractedInstance(long handle, Instance instance, WorldTransform transform,
                                     List<WorldModelExtractionSnapshot.Part> parts) {}

    private record BatchSnapshot(List<ExtractedInstance> entries, WorldBounds localBounds,
                                 WorldEffectStack effects, WorldBounds bounds) {}
}
