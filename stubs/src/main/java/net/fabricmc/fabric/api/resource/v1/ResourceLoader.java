// Stand-in for Fabric API's resource loader (the host's part, not render-lib's): keeps the reload listeners of a
// pack type by id, in order; the start runs the client ones at start-up, and the game after each resource reload.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, ignored -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, ResourceManagerReloadListener listener) {
        listeners.put(id, listener);
    }

    /** The host reloads resources: every listener in order. */
    public void reload(ResourceManager manager) {
        Map<Identifier, ResourceManagerReloadListener> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(listeners);
        }
        copy.values().forEach(listener -> listener.onResourceManagerReload(manager));
    }
}
