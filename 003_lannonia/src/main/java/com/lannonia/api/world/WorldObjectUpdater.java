package com.lannonia.api.world;

/**
 * Per-frame update hook for {@link WorldObject} instances; runs before each extraction, also while
 * the object is hidden.
 *
 * @param <T> concrete world object type
 */
@FunctionalInterface
public interface WorldObjectUpdater<T extends WorldObject<T>> {
    /**
     * Updates the object before it is extracted.
     *
     * @param object object being extracted
     * @param context current frame context
     */
    void update(T object, WorldRenderContext context);
}
