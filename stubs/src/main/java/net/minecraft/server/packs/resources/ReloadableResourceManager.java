// Stand-in for Minecraft's reloadable resource manager (the host's part, not render-lib's): reads assets from the
// thread's context class loader (the classpath) and runs its reload listeners, in order, on each reload.
package net.minecraft.server.packs.resources;

import net.minecraft.util.Unit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ReloadableResourceManager.class.getClassLoader();
        }
        URL url = loader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    @Override
    public InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** Once `waitingFor` completes, runs every listener on the game executor; the packs are all on the classpath. */
    public ReloadInstance createReload(Executor backgroundExecutor, Executor gameExecutor, CompletableFuture<Unit> waitingFor,
            List<PackResources> packs) {
        List<ResourceManagerReloadListener> snapshot = List.copyOf(listeners);
        CompletableFuture<Void> done = waitingFor.thenRunAsync(() -> {
            for (ResourceManagerReloadListener listener : snapshot) {
                listener.onResourceManagerReload(this);
            }
        }, gameExecutor);
        return () -> done;
    }

    @Override
    public void close() {
        listeners.clear();
    }
}
