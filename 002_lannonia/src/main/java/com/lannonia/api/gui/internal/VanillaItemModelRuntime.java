/*
 * Builds a separate client resource stack from the vanilla pack alone and, once its reload
 * finishes, publishes an item-model resolver over it. bootstrap hooks close to client shutdown,
 * and preload queues loading on the client thread. That load creates the resources and starts an
 * asynchronous reload, whose completion comes back to the client thread in finishLoad. Shared
 * state is guarded by the class lock, while the volatile resolver can be read without locking.
 */
package com.lannonia.api.gui.internal;

import com.lannonia.Renderlib;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * An offscreen Minecraft resource runtime dedicated to item models, with its own resource
 * manager, textures, atlases and models separate from the client's live ones.
 */
public final class VanillaItemModelRuntime {
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();
    private static volatile @Nullable ItemModelResolver resolver;
    private static @Nullable Resources resources;
    /**
     * loadQueued is never cleared, so at most one load is ever queued.
     */
    private static boolean bootstrapped, loadQueued, closed;

    private VanillaItemModelRuntime() {
    }

    /**
     * The stop listener is registered only once, however often this is called.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> close());
    }

    public static void preload() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        // The check and the flag are set together under the lock, so concurrent callers queue at
        // most one load; the actual work runs later on the client thread.
        synchronized (VanillaItemModelRuntime.class) {
            if (resolver != null || loadQueued || closed) {
                return;
            }
            loadQueued = true;
        }
        client.execute(() -> loadOnClientThread(client));
    }

    public static boolean isReady() {
        return resolver != null;
    }

    public static @Nullable ItemModelResolver resolver() {
        return resolver;
    }

    private static void loadOnClientThread(Minecraft client) {
        Resources loadingResources;
        synchronized (VanillaItemModelRuntime.class) {
            // A non-null resources means a load is already in flight or finished.
            if (resolver != null || resources != null || closed) {
                return;
            }
            try {
                resources = new Resources(client);
            } catch (Throwable error) {
                finishLoad(null, error);
                return;
            }
            loadingResources = resources;
        }
        // The reload runs outside the lock on a background executor, and the vanilla pack is its
        // only pack.
        try {
            ReloadInstance reload = loadingResources.resourceManager.createReload(
                    Util.backgroundExecutor().forName("renderlibVanillaItemModels"),
                    client,
                    CompletableFuture.completedFuture(Unit.INSTANCE),
                    List.of(client.getVanillaPackResources()));
            // Completion, whether success or failure, is posted back to the client thread before
            // finishLoad runs.
            reload.done().whenComplete((ignored, error) -> client.execute(() -> finishLoad(loadingResources, error)));
        } catch (Throwable error) {
            finishLoad(loadingResources, error);
        }
    }

    private static synchronized void finishLoad(@Nullable Resources loadingResources, @Nullable Throwable error) {
        // If the runtime was closed or no longer holds these resources, they are closed and
        // nothing is published.
        if (closed || resources != loadingResources) {
            if (loadingResources != null) {
                loadingResources.close();
            }
            return;
        }
        if (error != null) {
            // The atomic flag logs the failure at most once per process, and clearing resources
            // leaves the resolver unset.
            if (FAILURE_LOGGED.compareAndSet(false, true)) {
                Renderlib.LOGGER.error("Failed to load the isolated vanilla item-model runtime", error);
            }
            if (loadingResources != null) {
                loadingResources.close();
            }
            resources = null;
            return;
        }
        if (loadingResources == null) {
            return;
        }
        // Publishing the resolver is the last step, so a non-null resolver implies the reload
        // completed without error.
        resolver = new ItemModelResolver(loadingResources.modelManager);
    }

    private static synchronized void close() {
        // closed is set first, so a load that finishes later discards its own resources instead of
        // publishing them.
        closed = true;
        resolver = null;
        if (resources != null) {
            resources.close();
            resources = null;
        }
    }

    private static final class Resources implements AutoCloseable {
        private final ReloadableResourceManager resourceManager =
                new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        /**
         * Field initializers run before the constructor body, so the texture manager already
         * exists when the atlas manager is built from it.
         */
        private final TextureManager textureManager = new TextureManager(resourceManager);
        private final AtlasManager atlasManager;
        private final ModelManager modelManager;
        private boolean closed;

        private Resources(Minecraft client) {
            this.atlasManager = new AtlasManager(textureManager, client.options.mipmapLevels().get());
            this.modelManager = new ModelManager(client.getBlockColors(), atlasManager, client.playerSkinRenderCache());
            resourceManager.registerReloadListener(textureManager);
            resourceManager.registerReloadListener(atlasManager);
            resourceManager.registerReloadListener(modelManager);
        }

        @Override
        public void close() {
            // This guard makes repeated calls harmless, because close and a late finishLoad can
            // both close the same resources.
            if (closed) {
                return;
            }
            closed = true;
            atlasManager.close();
            textureManager.close();
            resourceManager.close();
        }
    }
}
