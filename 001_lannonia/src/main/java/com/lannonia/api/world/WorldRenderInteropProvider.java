package com.lannonia.api.world;

import java.util.Set;

/**
 * Integration hook that validates the active renderer and reports the
 * capabilities it supports.
 */
public interface WorldRenderInteropProvider {
    String rendererId();

    /**
     * Providers that do not override this all share priority zero.
     */
    default int priority() {
        return 0;
    }

    /**
     * Returns the capabilities this provider reports for the given probe.
     */
    Set<WorldRenderCapability> validate(WorldInteropProbe probe);

    /** Indicates whether a shader pack is active. */
    default boolean shaderPackActive() {
        return false;
    }
}
