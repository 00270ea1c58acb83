/*
 * Draws a model given either directly or through a WorldModelRef, never both at once, because each
 * setter clears the other source under the object's lock. An owned reference is closed when it is
 * replaced or when releaseResources runs, and setters throw once the object is closed. Bounds and
 * extraction go through a WorldModelExtractionSnapshot that the context caches, built from the
 * resolved model. A direct model with stable spatial state and no part vfx can instead be given as
 * a persistent spatial snapshot, which is drawn without effects.
 */
package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Model drawn with one transform, held directly or through a reference. */
public final class Model3D extends WorldObject<Model3D> {
    private volatile WorldModel model;
    private volatile WorldModelRef reference;
    /**
     * This is true only while reference holds a WorldModelRef that this object must close.
     */
    private volatile boolean ownsReference;

    public Model3D(WorldModel model) { this.model = Objects.requireNonNull(model); }

    /** This object owns the reference and closes it when its resources are released. */
    public Model3D(WorldModelRef reference) {
        this.reference = Objects.requireNonNull(reference);
        ownsReference = true;
    }

    public synchronized Model3D model(WorldModel value) {
        Objects.requireNonNull(value, "model");
        requireOpen();
        // The old reference and its ownership are captured first, so it can be closed after the
        // fields switch. An unowned reference is left open.
        WorldModelRef old = reference;
        boolean release = ownsReference;
        model = value;
        reference = null;
        ownsReference = false;
        if (release && old != null) old.close();
        invalidateSpatialBounds();
        return this;
    }

    /** Owned references are closed when replaced or when this object's resources are released. */
    public synchronized Model3D reference(WorldModelRef value, boolean takeOwnership) {
        Objects.requireNonNull(value, "reference");
        requireOpen();
        WorldModelRef old = reference;
        // Passing the same reference again never closes it. For example, reference(r, true) then
        // reference(r, false) keeps r open and only drops ownership.
        boolean release = ownsReference && old != value;
        reference = value;
        model = null;
        ownsReference = takeOwnership;
        if (release && old != null) old.close();
        invalidateSpatialBounds();
        return this;
    }
    @Override protected WorldBounds localBounds() {
        WorldModel current = resolved();
        // A reference whose model is not yet available resolves to null, which gives a point box
        // at the origin.
        return current == null ? new WorldBounds(Vec3.ZERO, Vec3.ZERO)
                : WorldModelExtractionSnapshot.conservativeLocalBounds(current);
    }

    @Override
    WorldBounds extractionBounds(WorldRenderContext context) { return frameSnapshot(context).bounds(); }

    private WorldModelExtractionSnapshot frameSnapshot(WorldRenderContext context) {
        return context.objectSnapshot(this, () -> WorldModelExtractionSnapshot.capture(
                context, resolved(), effectiveTransform(context), material(), effects()));
    }

    @Override
    WorldSpatialSnapshot persistentSpatialSnapshot() {
        WorldModel current = model;
        WorldMaterial currentMaterial = material();
        // Returns null, so extraction runs per frame instead, when the material state is unstable,
        // no direct model is set, the model comes through a reference, or any part has vfx.
        if (!stableSpatialState(currentMaterial) || current == null || reference != null
                || current.parts().stream().anyMatch(part -> part.material().vfx() != null)) return null;
        WorldTransform currentTransform = transform();
        // Uses the object's own transform() rather than effectiveTransform, together with
        // conservative model bounds.
        return new WorldSpatialSnapshot(
                WorldModelExtractionSnapshot.conservativeLocalBounds(current).transform(currentTransform),
                currentTransform, currentMaterial, current, null);
    }

    @Override
    void extractSpatialSnapshot(WorldRenderContext context, WorldSpatialSnapshot snapshot) {
        for (WorldModel.Part part : snapshot.model().parts()) {
            // Each part material is composed with the snapshot material through the same combine
            // used elsewhere, and effects are passed as NONE.
            context.mesh(part.mesh(), snapshot.transform(),
                    combine(snapshot.material(), part.material()), WorldEffectStack.NONE);
        }
    }

    @Override protected void extract(WorldRenderContext context) {
        frameSnapshot(context).emit(context);
    }

    @Override protected synchronized void releaseResources() {
        WorldModelRef current = reference;
        boolean release = ownsReference;
        // Ownership is cleared before closing, so a second call does not close the reference
        // again.
        ownsReference = false;
        if (release && current != null) current.close();
    }

    private void requireOpen() {
        if (closed()) throw new IllegalStateException("closed model object");
    }

    private synchronized WorldModel resolved() {
        // A direct model wins. Otherwise an absent reference, or one whose model is empty, yields
        // null.
        WorldModel current = model; if (current != null) return current;
        WorldModelRef ref = reference; return ref == null ? null : ref.model().orElse(null);
    }

    /**
     * This is package-visible so InstanceBatch3D composes batch and part materials in the same
     * way.
     */
    static WorldMaterial combine(WorldMaterial outer, WorldMaterial inner) {
        return WorldMaterialSurfaces.compose(outer, inner);
    }
}
