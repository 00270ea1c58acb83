// Stand-in for Fabric Loader's client entrypoint type (the host's part, not render-lib's).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
