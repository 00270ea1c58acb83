package com.lannonia.api;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Base type for typed 3D world objects.
 *
 * <p>Objects support a per-frame update hook through {@link #updater(WorldObjectUpdater)}
 * and removal through {@link #remove()}. Removed objects no longer render.</p>
 *
 * @param <T> concrete object type returned by fluent property methods
 */
public abstract class WorldObject<T extends WorldObject<T>> implements AutoCloseable {
    /**
     * Runs in the base constructor, so every object is registered before any subclass constructor
     * or field initializer has run.
     */
    private boolean visible = true;
    private boolean removed;
    private WorldObjectUpdater<T> updater;

    protected WorldObject() {
        RenderLibWorld.registerObject(this);
    }

    protected final T self() {
        // Unchecked cast; correct only when T is the concrete subclass itself, as the recursive
        // bound intends.
        return (T) this;
    }

    /**
     * Changes whether this object should render.
     */
    public T visible(boolean visible) {
        this.visible = visible;
        return self();
    }

    /**
     * Returns whether this object is currently visible.
     */
    public boolean visible() {
        return visible;
    }

    /**
     * Returns whether this object has been removed from the world.
     */
    public boolean removed() {
        return removed;
    }

    /**
     * Sets an optional per-frame hook that runs before each render, e.g. for position updates, labels, or other
     * geometry changes.
     */
    public T updater(WorldObjectUpdater<T> updater) {
        this.updater = updater;
        return self();
    }

    /**
     * Marks this object as removed. Repeated calls have no effect.
     */
    public void remove() {
        // Keeps onRemoved to at most one call per object.
        if (removed) {
            return;
        }

        // Set before onRemoved, so a remove() call made from inside onRemoved returns early.
        removed = true;
        onRemoved();
    }

    @Override
    public final void close() {
        // Lets try-with-resources remove the object.
        remove();
    }

    final void renderIfVisible(WorldCanvas canvas) {
        // Hidden or removed objects also skip the updater, so it does not run while hidden.
        if (!visible || removed) {
            return;
        }

        // Runs before render so changes made in the hook show in the same frame.
        if (updater != null) {
            updater.update(self(), canvas);
            if (!visible || removed) {
                return;
            }
        }

        render(canvas);
    }

    protected void onRemoved() {
    }

    protected final boolean isWithinConfiguredRenderDistance(WorldCanvas canvas, class_243 targetPosition) {
        return WorldRenderMath.isWithinConfiguredRenderDistance(
                canvas.cameraPosition(),
                targetPosition,
                class_310.method_1551().field_1690.method_38521()
        );
    }

    protected abstract void render(WorldCanvas canvas);
}
