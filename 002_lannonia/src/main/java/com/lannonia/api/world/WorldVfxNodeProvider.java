/*
 * Supplies VFX node definitions together with a priority that defaults to zero.
 */
package com.lannonia.api.world;

import java.util.Collection;

public interface WorldVfxNodeProvider {
    Collection<WorldVfxNodeDefinition> nodes();

    default int priority() {
        return 0;
    }
}
