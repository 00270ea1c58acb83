/*
 * Base class for scene objects that can be drawn, with fluent setters that return the concrete
 * subtype through self(). Setters that can change an object's spatial extent notify the owning
 * scene through invalidateSpatialBounds. Each frame, prepareExtraction runs updateState and the
 * optional updater, even for hidden objects. extractPrepared then opens the object on the context
 * with world bounds built from local bounds, the animated transform, displacement and stroke
 * inflation, and calls the subclass extract between beginObject and endObject. Scene membership
 * and closing are guarded by lifecycleLock, and resources are released at most once.
 */
package com.lannonia.api.world;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.phys.Vec3;

public abstract class WorldObject<T extends WorldObject<T>> implements AutoCloseable {
    private volatile boolean visible = true;
    private volatile boolean closed;
    private volatile boolean pickable;
    private volatile long pickId;
    private volatile WorldTransform transform = WorldTransform.IDENTITY;
    private volatile WorldMaterial material = WorldMaterial.DEFAULT;
    private volatile WorldEffectStack effects = WorldEffectStack.NONE;
    private volatile WorldAnimation animation;
    /**
     * Not volatile: it is read and written only inside synchronized methods, together with
     * animation.
     */
    private WorldAnimationPlayback playback;
    private volatile WorldObjectUpdater<T> updater;
    private final Object lifecycleLock = new Object();
    /**
     * Guards releaseResources so it runs at most once, even when close and the scene both call
     * releaseClosedResources.
     */
    private final AtomicBoolean resourcesReleased = new AtomicBoolean();
    /**
     * Written only under lifecycleLock, but read without it in invalidateSpatialBounds.
     */
    private volatile WorldScene scene;

    /**
     * The unchecked cast holds only if each subclass passes itself as T.
     */
    @SuppressWarnings("unchecked") protected final T self() { return (T) this; }
    public T visible(boolean value) { visible = value; invalidateSpatialBounds(); return self(); }
    public boolean visible() { return visible; }
    public boolean closed() { return closed; }
    public T transform(WorldTransform value) { transform = Objects.requireNonNull(value, "transform"); invalidateSpatialBounds(); return self(); }
    public WorldTransform transform() { return transform; }
    /**
     * Keeps the current rotation and scale and goes through transform(...), so bounds are
     * invalidated as well.
     */
    public T position(Vec3 value) { return transform(transform.withTranslation(value)); }
    public T position(double x, double y, double z) { return position(new Vec3(x, y, z)); }
    public T material(WorldMaterial value) { material = Objects.requireNonNull(value, "material"); invalidateSpatialBounds(); return self(); }
    public WorldMaterial material() { return material; }
    public T effects(WorldEffectStack value) { effects = Objects.requireNonNull(value, "effects"); invalidateSpatialBounds(); return self(); }
    public WorldEffectStack effects() { return effects; }
    public synchronized T animation(WorldAnimation value) {
        // Setting the same instance again keeps the running playback instead of restarting it.
        if (animation == value) return self();
        animation = value; playback = value == null ? null : new WorldAnimationPlayback(value);
        invalidateSpatialBounds();
        return self();
    }
    public synchronized WorldAnimationPlayback animationPlayback() {
        if (playback == null) throw new IllegalStateException("object has no animation"); return playback;
    }
    /**
     * A caller holding an animation that is no longer the current one gets its time-zero sample
     * rather than the live playback.
     */
    synchronized WorldAnimation.Sample sampleAnimation(WorldAnimation value, double gameSeconds, double realSeconds) {
        if (value != animation || playback == null) return value.sample(0D, 0D);
        return playback.sample(gameSeconds, realSeconds);
    }
    public T updater(WorldObjectUpdater<T> value) { updater = value; invalidateSpatialBounds(); return self(); }
    /**
     * pickable(false) later keeps this id, so re-enabling with pickable(true) reuses it.
     */
    public T pickable(long id) { pickable = true; pickId = id; return self(); }
    public T pickable(boolean value) { pickable = value; return self(); }
    public boolean pickable() { return pickable; }
    public long pickId() { return pickId; }

    /**
     * Preparation runs even when the object is hidden; visibility is checked only in
     * extractPrepared.
     */
    final void extractIfVisible(WorldRenderContext context) {
        prepareExtraction(context);
        extractPrepared(context);
    }

    final void prepareExtraction(WorldRenderContext context) {
        if (closed) return;
        updateState(context);
        WorldObjectUpdater<T> current = updater;
        if (current != null) current.update(self(), context);
    }

    final void extractPrepared(WorldRenderContext context) {
        if (!visible || closed) return;
        // When beginObject returns false, both extract and endObject are skipped, so endObject
        // follows only a successful begin.
        if (!context.beginObject(this, extractionBounds(context))) return;
        try {
            extract(context);
        } finally {
            context.endObject();
        }
    }

    /**
     * Null local bounds give null world bounds. With WORLD width 0.1 and scale (2, -3, 1), the
     * largest absolute axis is 3, so bounds grow by 0.1 * 3 * 2 = 0.6; other width modes let the
     * context pick the inflation.
     */
    WorldBounds extractionBounds(WorldRenderContext context) {
        WorldBounds local = localBounds(context);
        WorldTransform currentTransform = effectiveTransform(context);
        WorldBounds world = local == null ? null : local.transform(currentTransform);
        if (world != null) {
            // Displacement can return null, which is why world is checked again before the stroke
            // is applied.
            world = context.displacementBounds(world, material(), currentTransform, effects());
            WorldStroke stroke = boundsStroke();
            if (world != null && stroke.enabled()) {
                double scale = Math.max(Math.abs(currentTransform.scale().x),
                        Math.max(Math.abs(currentTransform.scale().y), Math.abs(currentTransform.scale().z)));
                double inflation = stroke.widthMode() == WorldWidthMode.WORLD
                        ? stroke.width() * scale * 2D
                        : context.strokeInflation(world, stroke.width());
                world = world.inflate(inflation);
            }
        }
        return world;
    }

    /**
     * True only when nothing can change spatial state between frames. The caller passes the
     * material it captured, so its vfx check matches that snapshot.
     */
    final boolean stableSpatialState(WorldMaterial snapshotMaterial) {
        return !closed && updater == null && animation == null && snapshotMaterial.vfx() == null
                && effects.isEmpty();
    }

    /**
     * Subclasses that return a snapshot here must also override extractSpatialSnapshot.
     */
    WorldSpatialSnapshot persistentSpatialSnapshot() { return null; }

    /**
     * Uses the precomputed snapshot bounds instead of extractionBounds and runs neither
     * updateState nor the updater.
     */
    final void extractIndexed(WorldRenderContext context, WorldSpatialSnapshot snapshot) {
        if (closed || !visible || !context.beginIndexedObject(this, snapshot.bounds())) return;
        try {
            extractSpatialSnapshot(context, snapshot);
        } finally {
            context.endObject();
        }
    }

    void extractSpatialSnapshot(WorldRenderContext context, WorldSpatialSnapshot snapshot) {
        throw new IllegalStateException("This object does not support persistent spatial snapshots");
    }

    final void invalidateSpatialBounds() {
        // Read once into a local, so a concurrent detach cannot clear it between the check and the
        // call.
        WorldScene owner = scene;
        if (owner != null) owner.invalidateSpatialBounds(this);
    }

    /**
     * Translations add without being rotated, rotations multiply base then animated, and scales
     * multiply per axis: base (2, 2, 2) with animated (0.5, 1, 1) gives (1, 2, 2).
     */
    protected final WorldTransform effectiveTransform(WorldRenderContext context) {
        WorldTransform base = transform; WorldAnimation current = animation;
        if (current == null) return base; WorldTransform animated = context.animationSample(this, current).transform();
        return new WorldTransform(base.translation().add(animated.translation()),
            base.rotation().mul(animated.rotation()), new Vec3(base.scale().x * animated.scale().x,
            base.scale().y * animated.scale().y, base.scale().z * animated.scale().z));
    }
    protected final float animationValue(WorldRenderContext context) {
        WorldAnimation current = animation;
        // Without an animation the effect value is a neutral 1.
        return current == null ? 1F : context.animationSample(this, current).effectValue();
    }

    final float extractedAnimationValue(WorldRenderContext context) { return animationValue(context); }
    protected WorldBounds localBounds() { return null; }
    protected WorldStroke boundsStroke() { return WorldStroke.NONE; }
    protected WorldBounds localBounds(WorldRenderContext context) { return localBounds(); }
    protected abstract void extract(WorldRenderContext context);
    protected void updateState(WorldRenderContext context) {}
    protected void releaseResources() {}

    /**
     * Returns false for an object already in any scene, including target; a closed object throws
     * instead.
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
            // Only the owning scene can detach; any other target leaves scene unchanged.
            if (scene != target) return false;
            scene = null;
            return true;
        }
    }
    /**
     * Marks the object closed without releasing resources, which is done separately through
     * releaseClosedResources.
     */
    final void closeFromScene(WorldScene owner) {
        synchronized (lifecycleLock) {
            if (scene == owner) scene = null;
            closed = true;
        }
    }
    final void releaseClosedResources() {
        if (resourcesReleased.compareAndSet(false, true)) releaseResources();
    }
    /**
     * State changes under the lock, but scene removal and resource release run outside it; later
     * calls return early.
     */
    @Override public final void close() {
        WorldScene owner;
        synchronized (lifecycleLock) {
            if (closed) return; closed = true; owner = scene; scene = null;
        }
        if (owner != null) owner.removeClosed(this);
        releaseClosedResources();
    }
}
