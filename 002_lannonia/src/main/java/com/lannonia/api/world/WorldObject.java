/*
 * Base class for renderable scene objects, with fluent setters and a per-frame extraction step.
 * The visual settings sit in volatile fields so any thread can change them while the render thread
 * reads them. Scene membership and the closed flag change under lifecycleLock: attach and detach
 * bind the object to one scene, close detaches and removes it from its owner, and releaseResources
 * runs at most once. extractIfVisible asks the context to begin the object with its world bounds,
 * runs the updater, and only then calls the subclass's extract.
 */
package com.lannonia.api.world;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.phys.Vec3;

/** Live object mounted in at most one WorldScene. */
public abstract class WorldObject<T extends WorldObject<T>> implements AutoCloseable {
    private volatile boolean visible = true;
    private volatile boolean closed;
    private volatile boolean pickable;
    private volatile long pickId;
    private volatile WorldTransform transform = WorldTransform.IDENTITY;
    private volatile WorldMaterial material = WorldMaterial.DEFAULT;
    private volatile WorldEffectStack effects = WorldEffectStack.NONE;
    private volatile WorldAnimation animation;
    private volatile WorldObjectUpdater<T> updater;
    /**
     * Guards scene and the closed transition together, so attach cannot slip in between close's
     * check and its detach.
     */
    private final Object lifecycleLock = new Object();
    private final AtomicBoolean resourcesReleased = new AtomicBoolean();
    /**
     * Read and written only under lifecycleLock, hence not volatile.
     */
    private WorldScene scene;

    /**
     * The type parameter names the subclass, so setters return the concrete type and calls chain
     * without casts.
     */
    @SuppressWarnings("unchecked")
    protected final T self() {
        return (T) this;
    }

    public T visible(boolean value) {
        visible = value;
        return self();
    }

    public boolean visible() {
        return visible;
    }

    public boolean closed() {
        return closed;
    }

    public T transform(WorldTransform value) {
        transform = Objects.requireNonNull(value, "transform");
        return self();
    }

    public WorldTransform transform() {
        return transform;
    }

    public T position(Vec3 value) {
        return transform(transform.withTranslation(value));
    }

    public T position(double x, double y, double z) {
        return position(new Vec3(x, y, z));
    }

    public T material(WorldMaterial value) {
        material = Objects.requireNonNull(value, "material");
        return self();
    }

    public WorldMaterial material() {
        return material;
    }

    public T effects(WorldEffectStack value) {
        effects = Objects.requireNonNull(value, "effects");
        return self();
    }

    public WorldEffectStack effects() {
        return effects;
    }

    public T animation(WorldAnimation value) {
        animation = value;
        return self();
    }

    public T updater(WorldObjectUpdater<T> value) {
        updater = value;
        return self();
    }

    public T pickable(long id) {
        pickable = true;
        pickId = id;
        return self();
    }

    public T pickable(boolean value) {
        pickable = value;
        return self();
    }

    public boolean pickable() {
        return pickable;
    }

    public long pickId() {
        return pickId;
    }

    /**
     * The updater may hide or close the object, so visibility is checked again before extract;
     * endObject runs whenever beginObject returned true, even if update or extract throws.
     */
    final void extractIfVisible(WorldRenderContext context) {
        if (!visible || closed) return;
        WorldBounds local = localBounds(context);
        // Null local bounds give null world bounds, leaving beginObject to decide without a box.
        WorldBounds world = local == null ? null : local.transform(effectiveTransform(context));
        if (!context.beginObject(this, world)) return;
        try {
            WorldObjectUpdater<T> current = updater;
            if (current != null) current.update(self(), context);
            if (!visible || closed) return;
            extract(context);
        } finally {
            context.endObject();
        }
    }

    /**
     * Combines the animation sample with the base transform: translations add, rotations multiply,
     * scales multiply per axis, so base scale (2,1,1) with animated (0.5,3,1) gives (1,3,1).
     */
    protected final WorldTransform effectiveTransform(WorldRenderContext context) {
        WorldTransform base = transform;
        WorldAnimation current = animation;
        if (current == null) return base;
        WorldTransform animated = context.animationSample(this, current).transform();
        return new WorldTransform(
                base.translation().add(animated.translation()),
                base.rotation().mul(animated.rotation()),
                new Vec3(
                        base.scale().x * animated.scale().x,
                        base.scale().y * animated.scale().y,
                        base.scale().z * animated.scale().z));
    }

    protected final float animationValue(WorldRenderContext context) {
        WorldAnimation current = animation;
        // Without an animation the effect value is 1.
        return current == null ? 1f : context.animationSample(this, current).effectValue();
    }

    final float extractedAnimationValue(WorldRenderContext context) {
        return animationValue(context);
    }

    protected WorldBounds localBounds() {
        return null;
    }

    protected WorldBounds localBounds(WorldRenderContext context) {
        return localBounds();
    }

    protected abstract void extract(WorldRenderContext context);

    /** Called at most once, after the object has been closed. */
    protected void releaseResources() {
    }

    /**
     * Returns false if the object already belongs to a scene, including the same one, and throws
     * once it is closed.
     */
    final boolean attach(WorldScene target) {
        synchronized (lifecycleLock) {
            if (closed) throw new IllegalStateException("closed object");
            if (scene != null) return false;
            scene = target;
            return true;
        }
    }

    final boolean detach(WorldScene target) {
        synchronized (lifecycleLock) {
            if (scene != target) return false;
            scene = null;
            return true;
        }
    }

    /**
     * Marks the object closed without calling back into the scene, and leaves resource release to
     * releaseClosedResources.
     */
    final void closeFromScene(WorldScene owner) {
        synchronized (lifecycleLock) {
            if (scene == owner) scene = null;
            closed = true;
        }
    }

    final void releaseClosedResources() {
        // The compare-and-set lets only the first caller, from close or the scene, run
        // releaseResources.
        if (resourcesReleased.compareAndSet(false, true)) releaseResources();
    }

    @Override
    public final void close() {
        WorldScene owner;
        synchronized (lifecycleLock) {
            if (closed) return;
            closed = true;
            owner = scene;
            scene = null;
        }
        // The scene is called outside lifecycleLock, so its removal code can run without this
        // object's lock held.
        if (owner != null) owner.removeClosed(this);
        releaseClosedResources();
    }
}
