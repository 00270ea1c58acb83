// Stand-in for Fabric Loader's common entrypoint type (the host's part, not render-lib's).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
