// Stand-in for Fabric Loader's entrypoint container: one entrypoint object and the mod that declared it.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
    T getEntrypoint();

    ModContainer getProvider();

    /** The class name the fabric.mod.json gives for this entrypoint. */
    String getDefinition();
}
