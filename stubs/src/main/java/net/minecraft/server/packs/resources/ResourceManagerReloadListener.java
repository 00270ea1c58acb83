// Stand-in for Minecraft's reload listener (the host's part, not render-lib's): told the manager after each reload.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
