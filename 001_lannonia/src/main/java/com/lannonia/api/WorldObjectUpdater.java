package com.lannonia.api;

/**
 * Per-frame update hook for {@link WorldObject} instances.
 *
 * @param <T> concrete world object type
 */
@FunctionalInterface
public interface WorldObjectUpdater<T extends WorldObject<T>> {
    /**
     * Updates the object before it renders.
     *
     * @param object object being rendered
     * @param canvas current frame canvas
     */
    void update(T object, WorldCanvas canvas);
}
