/*
 * Draws a model that is given either directly or through a reference whose model may not be ready
 * yet. The object's material is combined with each part's material. The model and reference fields
 * exclude each other: setting one clears the other. A reference may be owned, and this object then
 * closes it when it is replaced or when resources are released. Bounds and extraction resolve the
 * model on every call, so an unresolved reference gives empty bounds and draws nothing.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Retained model, given directly or through a {@link WorldModelRef}. */
public final class Model3D extends WorldObject<Model3D> {
    private volatile WorldModel model;
    private volatile WorldModelRef reference;
    /**
     * True only when this object must close the current reference.
     */
    private volatile boolean ownsReference;

    public Model3D(WorldModel model) { this.model = Objects.requireNonNull(model); }
    /**
     * A reference passed to the constructor is always owned.
     */
    public Model3D(WorldModelRef reference) {
        this.reference = Objects.requireNonNull(reference);
        this.ownsReference = true;
    }
    /**
     * Switching to a direct model closes a previously owned reference; a borrowed one is left
     * open.
     */
    public Model3D model(WorldModel value) {
        this.model = Objects.requireNonNull(value);
        WorldModelRef old = reference;
        reference = null;
        if (ownsReference && old != null) old.close();
        ownsReference = false;
        return this;
    }
    /** Takes ownership only when requested; otherwise the external ref must outlive this object. */
    public Model3D reference(WorldModelRef value, boolean takeOwnership) {
        WorldModelRef old = reference;
        // Passing the same reference again does not close it, even if it was owned; ownership is
        // then taken from takeOwnership.
        if (Objects.requireNonNull(value) != old && ownsReference && old != null) old.close();
        reference = Objects.requireNonNull(value);
        model = null;
        ownsReference = takeOwnership;
        return this;
    }
    @Override protected WorldBounds localBounds() {
        WorldModel current = resolved();
        return current == null ? new WorldBounds(Vec3.ZERO, Vec3.ZERO) : current.bounds();
    }
    @Override protected void extract(WorldRenderContext context) {
        WorldModel current = resolved();
        if (current == null) return;
        WorldTransform transform = effectiveTransform(context);
        for (WorldModel.Part part : current.parts()) {
            WorldMaterial combined = combine(material(), part.material());
            context.mesh(part.mesh(), transform, combined, effects());
        }
    }
    /**
     * Closes only an owned reference; a direct model has nothing to release here.
     */
    @Override protected void releaseResources() {
        WorldModelRef current = reference;
        if (ownsReference && current != null) current.close();
    }

    /**
     * A direct model takes precedence; otherwise this returns the reference's current model, or
     * null while it has none.
     */
    private WorldModel resolved() {
        WorldModel current = model;
        if (current != null) return current;
        WorldModelRef ref = reference;
        return ref == null ? null : ref.model().orElse(null);
    }
    /**
     * Colors multiply per channel over 255 and opacities multiply, so outer alpha 255 with inner
     * alpha 128 gives about 128. The inner texture wins when present, a translucent inner material
     * switches the blend mode to alpha, and the outer vfx wins when set.
     */
    static WorldMaterial combine(WorldMaterial outer, WorldMaterial inner) {
        RenderColor a = outer.paint().color(), b = inner.paint().color();
        RenderColor color = RenderColor.argb(a.alpha() * b.alpha() / 255, a.red() * b.red() / 255,
                a.green() * b.green() / 255, a.blue() * b.blue() / 255);
        return outer.toBuilder().color(color).texture(inner.texture() != null ? inner.texture() : outer.texture())
                .opacity(outer.opacity() * inner.opacity())
                .blendMode(inner.translucent() ? WorldBlendMode.ALPHA : outer.blendMode())
                .vfx(outer.vfx() != null ? outer.vfx() : inner.vfx()).build();
    }
}
