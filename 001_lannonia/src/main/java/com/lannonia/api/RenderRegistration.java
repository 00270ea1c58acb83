/*
 * Undo handle for a registration; close delegates to unregister, so it works with
 * try-with-resources.
 */
package com.lannonia.api;

@FunctionalInterface
public interface RenderRegistration extends AutoCloseable {
    void unregister();

    @Override
    default void close() {
        unregister();
    }
}
