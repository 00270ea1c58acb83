/*
 * Draws a model as one mesh per part, taking it either directly or from a reference that is
 * resolved on every bounds and extract call. The constructors and setters keep at most one source
 * set: choosing a model drops the reference, and choosing a reference drops the model. When this
 * object owns its reference, it closes the old one when it is replaced and closes the current one
 * in releaseResources. Until a reference yields a model, the bounds collapse to a point and
 * nothing is drawn.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * World object backed by either a prebuilt {@link WorldModel} or a
 * {@link WorldModelRef}.
 */
public final class Model3D extends WorldObject<Model3D> {
    private volatile WorldModel model;
    private volatile WorldModelRef reference;
    private volatile boolean ownsReference;

    public Model3D(WorldModel model) { this.model = Objects.requireNonNull(model); }
    /**
     * A reference passed here starts out owned, so releaseResources or a later setter closes it.
     */
    public Model3D(WorldModelRef reference) {
        this.reference = Objects.requireNonNull(reference);
        this.ownsReference = true;
    }

    public Model3D model(WorldModel value) {
        this.model = Objects.requireNonNull(value);
        WorldModelRef old = this.reference;
        this.reference = null;
        if (ownsReference && old != null) old.close();
        ownsReference = false;
        return this;
    }
    public Model3D reference(WorldModelRef value, boolean takeOwnership) {
        WorldModelRef old = this.reference;
        // Passing the same reference again does not close it, so it stays usable while ownership
        // switches to takeOwnership.
        if (ownsReference && old != null && old != Objects.requireNonNull(value)) old.close();
        this.reference = Objects.requireNonNull(value);
        this.model = null;
        this.ownsReference = takeOwnership;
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

    @Override protected void releaseResources() {
        WorldModelRef current = reference;
        if (ownsReference && current != null) current.close();
    }

    private WorldModel resolved() {
        WorldModel current = model;
        if (current != null) return current;
        WorldModelRef ref = reference;
        return ref == null ? null : ref.model().orElse(null);
    }

    /**
     * Colors are multiplied channel by channel and scaled back to 0-255, so 128 and 128 give
     * 16384/255 = 64, and opacities multiply too. The inner texture wins when it is present, and a
     * translucent part forces alpha blending.
     */
    private static WorldMaterial combine(WorldMaterial outer, WorldMaterial inner) {
        RenderColor a = outer.paint().color(), b = inner.paint().color();
        RenderColor color = RenderColor.argb(a.alpha() * b.alpha() / 255, a.red() * b.red() / 255,
                a.green() * b.green() / 255, a.blue() * b.blue() / 255);
        return outer.toBuilder()
                .color(color)
                .texture(inner.texture() != null ? inner.texture() : outer.texture())
                .opacity(outer.opacity() * inner.opacity())
                .blendMode(inner.translucent() ? WorldBlendMode.ALPHA : outer.blendMode())
                .build();
    }
}
