/*
 * Builds a separate client-resource manager with its own texture, atlas and model managers,
 * reloads it from the vanilla pack alone, and publishes an ItemModelResolver over the resulting
 * model manager. bootstrap registers the shutdown hook once, and preload queues loadOnClientThread
 * on the client thread. That method creates the managers and starts the reload, and finishLoad
 * either publishes the resolver or discards the attempt and schedules a retry with exponential
 * backoff. The class monitor guards all mutable state, while the volatile resolver can be read
 * without locking; once closed, no new load starts and in-flight ones are discarded.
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

/** Owns Minecraft's real model resolver in an isolated client-resource domain. */
public final class VanillaItemModelRuntime {
    /**
     * Only the first failure after startup or after a successful load is logged; success re-arms
     * it.
     */
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    /**
     * Written only under the class lock but read lock-free by isReady and resolver, hence
     * volatile.
     */
    @Nullable private static volatile ItemModelResolver resolver;
    @Nullable private static Resources resources;
    private static boolean bootstrapped;
    /**
     * Stays true from preload until finishLoad ends the attempt, which stops repeated preload
     * calls from queueing duplicate loads.
     */
    private static boolean loadQueued;
    private static boolean closed;
    /**
     * A System.nanoTime deadline; preload ignores calls before it.
     */
    private static long retryAfterNanos;
    /**
     * Capped at 6 and used as the backoff exponent in finishLoad.
     */
    private static int failedAttempts;

    private VanillaItemModelRuntime() {
    }

    /**
     * Idempotent: close is hooked to CLIENT_STOPPING only on the first call.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> close());
    }

    /**
     * Cheap to call often. It returns without work while a resolver exists, a load is queued, the
     * runtime is closed or the backoff has not expired.
     */
    public static void preload() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        synchronized (VanillaItemModelRuntime.class) {
            if (resolver != null || loadQueued || closed
                    || System.nanoTime() < retryAfterNanos) {
                return;
            }
            loadQueued = true;
        }
        // Runs outside the lock; loadQueued already blocks a second caller from queueing.
        client.execute(() -> loadOnClientThread(client));
    }

    public static boolean isReady() {
        return resolver != null;
    }

    @Nullable
    public static ItemModelResolver resolver() {
        return resolver;
    }

    private static void loadOnClientThread(Minecraft client) {
        Resources loadingResources;
        synchronized (VanillaItemModelRuntime.class) {
            // A non-null resources means a reload from this class is already in flight.
            if (resolver != null || resources != null || closed) {
                return;
            }
            try {
                // If building the managers throws, finishLoad(null, error) still matches the null
                // resources, so the failure is logged and a retry is scheduled.
                loadingResources = new Resources(client);
            } catch (Throwable error) {
                finishLoad(null, error);
                return;
            }
            // Storing this attempt's resources marks it as current; finishLoad compares against it
            // to reject stale completions.
            resources = loadingResources;
        }
        try {
            // The reload reads only the vanilla pack. It prepares on a named background executor
            // and applies on the client, and the completed future means it waits on nothing before
            // starting.
            ReloadInstance reload = loadingResources.resourceManager.createReload(
                    Util.backgroundExecutor().forName("renderlibVanillaItemModels"), client,
                    CompletableFuture.completedFuture(Unit.INSTANCE),
                    List.of(client.getVanillaPackResources()));
            // Completion is sent back to the client thread before finishLoad runs.
            reload.done().whenComplete((ignored, reloadError) -> client.execute(
                    () -> finishLoad(loadingResources, reloadError)));
        } catch (Throwable error) {
            finishLoad(loadingResources, error);
        }
    }

    private static synchronized void finishLoad(@Nullable Resources loadingResources,
            @Nullable Throwable error) {
        // Handles a closed runtime or a superseded attempt: the attempt's resources are closed and
        // nothing is published. For example, if close() ran during the reload, resources is null
        // and no longer matches.
        if (closed || resources != loadingResources) {
            if (loadingResources != null) {
                loadingResources.close();
            }
            return;
        }
        if (error != null) {
            if (FAILURE_LOGGED.compareAndSet(false, true)) {
                Renderlib.LOGGER.error("Failed to load the isolated vanilla item-model runtime", error);
            }
            if (loadingResources != null) {
                loadingResources.close();
            }
            resources = null;
            loadQueued = false;
            // The retry delay is 2^failedAttempts seconds: 2 s after the first failure, then 4, 8
            // and so on, up to 64 s from the sixth failure on.
            failedAttempts = Math.min(6, failedAttempts + 1);
            retryAfterNanos = System.nanoTime() + (1_000_000_000L << failedAttempts);
            return;
        }
        if (loadingResources == null) {
            return;
        }
        // resources stays set, keeping the managers alive behind the resolver until close.
        resolver = new ItemModelResolver(loadingResources.modelManager);
        loadQueued = false;
        failedAttempts = 0;
        retryAfterNanos = 0L;
        FAILURE_LOGGED.set(false);
    }

    /**
     * closed is set first so that any reload still running discards its result in finishLoad.
     */
    private static synchronized void close() {
        closed = true;
        resolver = null;
        if (resources != null) {
            resources.close();
            resources = null;
        }
    }

    /**
     * Groups the managers so a single close releases them. The field initialisers run before the
     * constructor body, so the resource and texture managers exist when the atlas is built.
     */
    private static final class Resources implements AutoCloseable {
        private final ReloadableResourceManager resourceManager =
                new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        private final TextureManager textureManager = new TextureManager(resourceManager);
        private final AtlasManager atlasManager;
        private final ModelManager modelManager;
        private boolean closed;

        private Resources(Minecraft client) {
            atlasManager = new AtlasManager(textureManager, client.options.mipmapLevels().get());
            modelManager = new ModelManager(client.getBlockColors(), atlasManager,
                    client.playerSkinRenderCache());
            resourceManager.registerReloadListener(textureManager);
            resourceManager.registerReloadListener(atlasManager);
            resourceManager.registerReloadListener(modelManager);
        }

        @Override
        public void close() {
            // Idempotent, because finishLoad and the outer close may both reach the same instance.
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
