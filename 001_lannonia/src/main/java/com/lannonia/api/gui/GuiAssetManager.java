/*
 * Caches GUI images by each source's cache key, loading them on a small daemon thread pool and
 * registering each result as a dynamic texture on the client thread. resolve finds or creates an
 * entry under the map lock, evicts the least recently resolved entries beyond 256, and starts a
 * load when one is needed. It then returns the entry's current snapshot, which reports the hint
 * size with ready false until a load completes. finishLoad runs on the client thread: it keeps a
 * CPU copy for sample, registers the texture, publishes a ready snapshot, then trims the cache to
 * a pixel budget. A failed load blocks new attempts for five seconds, and clear, also run on every
 * client resource reload, disposes all entries.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.lannonia.Renderlib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class GuiAssetManager {
    private static final int MAX_ENTRIES = 256;
    /**
     * Budget for the summed textureWidth times textureHeight of ready entries: 33,554,432 pixels,
     * for example eight 2048x2048 textures.
     */
    private static final long MAX_CACHED_PIXELS = 32L * 1024L * 1024L;
    /**
     * Capacity of the work queue. With AbortPolicy, a submit made while every worker is busy and
     * 64 loads are queued throws RejectedExecutionException, which requestLoad turns into a retry
     * delay.
     */
    private static final int MAX_PENDING_LOADS = 64;
    /**
     * Five seconds in nanoseconds, compared against System.nanoTime.
     */
    private static final long RETRY_DELAY_NANOS = 5_000_000_000L;
    /**
     * Half the processor count, clamped to between 2 and 4: 12 processors give 4, and 2 processors
     * give 2.
     */
    private static final int WORKER_COUNT = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    private static final ExecutorService EXECUTOR =
            new ThreadPoolExecutor(
                    WORKER_COUNT,
                    WORKER_COUNT,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(MAX_PENDING_LOADS),
                    runnable -> {
                        Thread thread = new Thread(runnable, "render-lib-gui-assets");
                        // Daemon threads do not keep the JVM alive at shutdown.
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());
    /**
     * The map is in access order, so get and put move a key to the end and the first key iterated
     * is the least recently resolved one; both eviction loops depend on this. LinkedHashMap is not
     * thread-safe, so every access locks on this map.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Makes repeated bootstrap calls register the reload listener only once.
     */
    private static boolean bootstrapped;

    private GuiAssetManager() {
    }

    public static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        RoundedGuiRenderer.bootstrap();
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        return Renderlib.id("gui_asset_reload");
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        // Dropping every entry on reload makes the next resolve of each source
                        // load it again.
                        clear();
                    }
                });
    }

    /**
     * Returns ResolvedAsset.missing() for a null source; otherwise returns the entry's snapshot as
     * it is right now, which may still be the unready placeholder while a load runs.
     */
    static ResolvedAsset resolve(GuiAssetSource source) {
        if (source == null) {
            return ResolvedAsset.missing();
        }

        List<Entry> evicted = null;
        Entry entry;
        synchronized (ENTRIES) {
            String cacheKey = source.cacheKey();
            entry = ENTRIES.get(cacheKey);
            if (entry == null) {
                entry = new Entry(cacheKey, source.hintWidth(), source.hintHeight());
                ENTRIES.put(cacheKey, entry);
            }
            // The entry just added sits last in iteration order, so eviction removes older entries
            // first.
            while (ENTRIES.size() > MAX_ENTRIES) {
                if (evicted == null) {
                    evicted = new ArrayList<>(1);
                }
                Map.Entry<String, Entry> eldest = ENTRIES.entrySet().iterator().next();
                ENTRIES.remove(eldest.getKey());
                evicted.add(eldest.getValue());
            }
        }
        // Disposal runs after the map lock is released, so the map lock is not held while each
        // entry takes its own lock and queues a texture release.
        if (evicted != null) {
            for (Entry removed : evicted) {
                removed.dispose();
            }
        }
        // requestLoad only schedules work and returns at once.
        entry.requestLoad(source);
        return entry.snapshot();
    }

    /**
     * Resolves first, so sampling also starts a load and marks the entry recently used. Returns
     * null until the entry holds a CPU copy of a loaded image.
     */
    static Integer sample(GuiAssetSource source, float u, float v) {
        if (source == null) return null;
        resolve(source);
        synchronized (ENTRIES) {
            Entry entry = ENTRIES.get(source.cacheKey());
            return entry == null ? null : entry.sample(u, v);
        }
    }

    public static void clear() {
        List<Entry> removed;
        synchronized (ENTRIES) {
            removed = List.copyOf(ENTRIES.values());
            ENTRIES.clear();
        }
        for (Entry entry : removed) {
            entry.dispose();
        }
        // Also clears the caches held by the gradient, mesh and paint worklet classes.
        RoundedGuiRenderer.clearGradientTextures();
        GuiMeshTessellator.clear();
        GuiPaintWorkletCache.clear();
    }

    static int cachedEntryCount() {
        synchronized (ENTRIES) {
            return ENTRIES.size();
        }
    }

    /**
     * textureId is null and ready is false for missing(). The texture size is the amount counted
     * against the pixel budget.
     */
    record ResolvedAsset(Identifier textureId, int width, int height, int textureWidth, int textureHeight, boolean ready) {
        static ResolvedAsset missing() {
            return new ResolvedAsset(null, 0, 0, 0, 0, false);
        }
    }

    /**
     * Per-key cache slot; its texture identifier stays fixed while its snapshot is replaced after
     * each successful load.
     */
    private static final class Entry {
        private final Identifier textureId;
        /**
         * Allows one load in flight per entry; finishLoad or markFailed clears it.
         */
        private final AtomicBoolean loadRequested = new AtomicBoolean(false);
        /**
         * Limits error logging to one message per run of failures; a success resets it.
         */
        private final AtomicBoolean failureLogged = new AtomicBoolean(false);
        private volatile ResolvedAsset snapshot;
        private volatile boolean disposed;
        private volatile long retryAfterNanos;
        /**
         * desiredGeneration is the generation most recently requested, and a load that finishes
         * for any other generation is discarded. loadedGeneration belongs to the ready snapshot.
         * Long.MIN_VALUE differs from the default generation of 0, so the first request is never
         * treated as already loaded.
         */
        private volatile long desiredGeneration = Long.MIN_VALUE;
        private volatile long loadedGeneration = Long.MIN_VALUE;
        /**
         * Guarded by this entry's monitor; replaced by finishLoad and closed by dispose.
         */
        private NativeImage cpuImage;

        private Entry(String key, float hintWidth, float hintHeight) {
            // A name-based UUID of the key's UTF-8 bytes, so the same key maps to the same texture
            // identifier every time.
            this.textureId = Identifier.parse(
                    "render-lib:dynamic/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)));
            // Hints are rounded and negatives become 0: a hint of 12.5 gives 13, and -3 gives 0.
            int width = Math.max(0, Math.round(hintWidth));
            int height = Math.max(0, Math.round(hintHeight));
            this.snapshot = new ResolvedAsset(textureId, width, height, width, height, false);
        }

        private void requestLoad(GuiAssetSource source) {
            long generation = source.generation();
            // Written before the early return, so a skipped request still moves the generation
            // that an in-flight load must match.
            desiredGeneration = generation;
            // compareAndSet is tested last, so the flag is claimed only once every other check has
            // allowed a load to start.
            if (disposed
                    || (snapshot.ready() && loadedGeneration == generation)
                    || System.nanoTime() < retryAfterNanos
                    || !loadRequested.compareAndSet(false, true)) {
                return;
            }
            try {
            // Checked exceptions are wrapped so that they reach whenComplete as the error
            // argument.
            CompletableFuture.supplyAsync(() -> {
                try {
                    return source.load();
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }, EXECUTOR).whenComplete((asset, error) -> {
                // whenComplete runs on the worker thread; texture work is handed to the client
                // thread through execute.
                Minecraft client = Minecraft.getInstance();
                if (client == null) {
                    closeAsset(asset);
                    markFailed();
                    return;
                }
                client.execute(() -> finishLoad(client, asset, error, generation));
            });
            } catch (RejectedExecutionException ignored) {
                markFailed();
            }
        }

        private ResolvedAsset snapshot() {
            return snapshot;
        }

        /**
         * Runs on the client thread.
         */
        private void finishLoad(Minecraft client, GuiLoadedAsset asset, Throwable error, long generation) {
            // Cleared first, so every outcome below allows a later request.
            loadRequested.set(false);
            if (disposed) {
                closeAsset(asset);
                return;
            }
            // For example, a load started for generation 1 finishes after a request for generation
            // 2. The result is closed with no retry delay, so the next resolve for generation 2
            // starts a fresh load.
            if (generation != desiredGeneration) {
                closeAsset(asset);
                return;
            }
            if (error == null && asset != null) {
                NativeImage image = asset.image();
                // A separate copy is kept for sample, because the loaded image itself is handed to
                // the texture.
                NativeImage retained = new NativeImage(image.getWidth(), image.getHeight(), true);
                retained.copyFrom(image);
                // Locks on the entry, so swapping cpuImage cannot interleave with dispose.
                synchronized (this) {
                    if (disposed) {
                        retained.close();
                        closeAsset(asset);
                        return;
                    }
                    if (cpuImage != null && !cpuImage.isClosed()) {
                        cpuImage.close();
                    }
                    cpuImage = retained;
                }
                DynamicTexture texture = new GuiDynamicTexture(image);
                // Releases any texture previously registered under this identifier before
                // registering the new one.
                client.getTextureManager().release(textureId);
                client.getTextureManager().register(textureId, texture);
                snapshot = new ResolvedAsset(
                        textureId,
                        asset.width(),
                        asset.height(),
                        asset.textureWidth(),
                        asset.textureHeight(),
                        true);
                loadedGeneration = generation;
                failureLogged.set(false);
                // Runs after the ready snapshot is published so this entry's pixels are counted;
                // this entry itself is never evicted by the trim.
                trimToPixelBudget(this);
            } else {
                // A load that returns null without an error logs nothing but still gets the retry
                // delay.
                if (error != null && failureLogged.compareAndSet(false, true)) {
                    Renderlib.LOGGER.error("Failed to load GUI asset {}", textureId, error);
                }
                closeAsset(asset);
                markFailed();
            }
        }

        private void markFailed() {
            retryAfterNanos = System.nanoTime() + RETRY_DELAY_NANOS;
            loadRequested.set(false);
        }

        /**
         * Once disposed is set, requestLoad starts nothing new and finishLoad closes whatever
         * arrives. The texture release is queued to the client thread.
         */
        private void dispose() {
            synchronized (this) {
                disposed = true;
                if (cpuImage != null && !cpuImage.isClosed()) cpuImage.close();
                cpuImage = null;
            }
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.execute(() -> client.getTextureManager().release(textureId));
            }
        }

        private static void closeAsset(GuiLoadedAsset asset) {
            if (asset != null && asset.image() != null && !asset.image().isClosed()) {
                asset.image().close();
            }
        }

        /**
         * A ready 512x256 texture counts 131,072 pixels; an unready entry counts 0.
         */
        private long cachedPixels() {
            ResolvedAsset current = snapshot;
            return current.ready() ? (long) current.textureWidth() * current.textureHeight() : 0L;
        }

        /**
         * Nearest-pixel lookup in the CPU copy; returns null when no usable image is held.
         */
        private Integer sample(float u, float v) {
            NativeImage image = cpuImage;
            if (image == null || image.isClosed() || image.getWidth() <= 0 || image.getHeight() <= 0) {
                return null;
            }
            // For a width of 100, u of 0.5 gives x 50, and u of 1.0 is clamped just below 1,
            // giving 99. A negative u gives 0.
            int x = Math.max(0, Math.min(image.getWidth() - 1, (int) Math.floor(clampUnit(u) * image.getWidth())));
            int y = Math.max(0, Math.min(image.getHeight() - 1, (int) Math.floor(clampUnit(v) * image.getHeight())));
            return image.getPixel(x, y);
        }

        private static float clampUnit(float value) {
            // Clamps to [0, just below 1] so the scaled coordinate never reaches the image width.
            return Math.max(0.0F, Math.min(Math.nextDown(1.0F), value));
        }
    }

    /**
     * Evicts least recently resolved entries, skipping protectedEntry, until the summed pixels fit
     * the budget. For example, at 35,000,000 pixels, evicting one 2048x2048 entry (4,194,304)
     * leaves 30,805,696 and the loop stops.
     */
    private static void trimToPixelBudget(Entry protectedEntry) {
        List<Entry> evicted = new ArrayList<>();
        synchronized (ENTRIES) {
            long pixels = 0L;
            for (Entry entry : ENTRIES.values()) pixels += entry.cachedPixels();
            // At least one entry always remains, and the loop also ends when only the protected
            // entry is left.
            while (pixels > MAX_CACHED_PIXELS && ENTRIES.size() > 1) {
                Map.Entry<String, Entry> candidate = null;
                for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                    if (entry.getValue() != protectedEntry) {
                        candidate = entry;
                        break;
                    }
                }
                if (candidate == null) break;
                ENTRIES.remove(candidate.getKey());
                pixels -= candidate.getValue().cachedPixels();
                evicted.add(candidate.getValue());
            }
        }
        for (Entry entry : evicted) {
            entry.dispose();
        }
    }

    private static final class GuiDynamicTexture extends DynamicTexture {
        private GuiDynamicTexture(NativeImage image) {
            super(() -> "RenderLib GUI asset", image);
            // Linear filtering with edge clamping, so samples at the texture border do not wrap to
            // the opposite side.
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
