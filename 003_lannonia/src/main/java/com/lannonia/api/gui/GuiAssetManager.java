/*
 * Caches GUI raster assets by source cache key. Decoding runs on a small daemon worker pool, and
 * the result is uploaded to a GPU texture on the client thread. resolve is the entry point: it
 * finds or creates an Entry, evicts least-recently-used entries past the count limit, asks the
 * entry to load, and returns the entry's current snapshot, which stays a not-ready placeholder
 * sized from the source hints until an upload publishes. Each Entry has a PublicationState that
 * decides, by generation number, whether a load may start and whether its result may be published;
 * a shared load budget and deferred queue hold back loads that cannot reserve decode capacity and
 * restart them as reservations are released. The ENTRIES lock guards the map and the static
 * pinned-pixel counter, and where both locks are taken it comes before an entry's own lock.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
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

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.Dumpable;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Bounded asynchronous cache for isolated GUI raster-source decoding and texture upload. */
public final class GuiAssetManager {
    /**
     * Upper bound on cached entries; resolve evicts the least-recently-used ones once the map
     * grows past it.
     */
    private static final int MAX_ENTRIES = 256;
    /**
     * Pixel ceiling shared by trimToPixelBudget, which sums ready texture sizes across entries,
     * and by acquirePixels, which sums images pinned by open leases.
     */
    private static final long MAX_CACHED_PIXELS = 33_554_432L;
    /**
     * Sum of width times height over entries that currently have at least one open PixelLease;
     * changed only while holding the ENTRIES lock.
     */
    private static long pinnedMaskPixels;
    /**
     * Capacity of the executor queue; with AbortPolicy, a submit beyond the busy workers plus this
     * many queued loads throws RejectedExecutionException, which requestLoad turns into a failure
     * with a retry delay.
     */
    private static final int MAX_PENDING_LOADS = 64;
    /**
     * Wait after a failed load before requestLoad tries the entry again, five seconds expressed in
     * nanoseconds to compare with System.nanoTime.
     */
    private static final long RETRY_DELAY_NANOS = 5_000_000_000L;
    /**
     * Half the available processors, kept between two and four; for example 16 processors give 4
     * workers and 2 processors give 2.
     */
    private static final int WORKER_COUNT =
        Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    /**
     * Fixed-size pool with no idle timeout; daemon threads do not keep the JVM alive while decodes
     * are pending.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
        WORKER_COUNT,
        WORKER_COUNT,
        0L,
        TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(MAX_PENDING_LOADS),
        runnable -> {
            Thread thread = new Thread(runnable, "render-lib-gui-assets");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Access-ordered map: get and put move a key to the end, so iteration starts at the
     * least-recently-used entry, which both eviction loops rely on.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>(32, 0.75F, true);
    private static final GuiAssetLoadBudget LOAD_BUDGET = new GuiAssetLoadBudget();
    private static final GuiAssetDeferredLoads<Entry> DEFERRED_LOADS =
        new GuiAssetDeferredLoads<>(MAX_ENTRIES);
    private static boolean bootstrapped;

    private GuiAssetManager() {
    }

    /** Installs the cache-clearing lifetime for dynamic GUI assets and derived gradient textures. */
    public static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        RoundedGuiRenderer.bootstrap();
        GuiTextRenderer.bootstrap();
        GuiEffectBackend.bootstrap();
        // Any client resource reload drops every cached asset and derived cache through clear, so
        // sources are decoded again against the new resources.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
            Renderlib.id("gui_asset_reload"),
            new ResourceManagerReloadListener() {
                @Override
                public void onResourceManagerReload(ResourceManager resourceManager) {
                    clear();
                }
            }
        );
    }

    /**
     * Returns the entry's current snapshot without waiting: a first call yields ready=false with
     * the hinted size, and later calls see the uploaded size once finishLoad publishes. A null
     * source maps to an empty missing asset.
     */
    static ResolvedAsset resolve(GuiAssetSource source) {
        if (source == null) {
            return ResolvedAsset.missing();
        }
        List<Entry> evicted = null;
        Entry entry;
        String cacheKey = source.cacheKey();
        synchronized (ENTRIES) {
            entry = ENTRIES.get(cacheKey);
            // The new entry is put in before the size check, so it sits at the tail and is never
            // the one evicted.
            if (entry == null) {
                entry = new Entry(cacheKey, source.hintWidth(), source.hintHeight());
                ENTRIES.put(cacheKey, entry);
            }
            while (ENTRIES.size() > MAX_ENTRIES) {
                if (evicted == null) {
                    evicted = new ArrayList<>(1);
                }
                Iterator<Map.Entry<String, Entry>> iterator = ENTRIES.entrySet().iterator();
                Map.Entry<String, Entry> oldest = iterator.next();
                iterator.remove();
                evicted.add(oldest.getValue());
            }
        }
        // Disposal runs after the map lock is released; dispose takes the entry's own lock and may
        // schedule a texture release.
        if (evicted != null) {
            for (Entry removed : evicted) {
                removed.dispose();
            }
        }
        // Every resolve forwards the source, so a higher generation can start a reload even for an
        // existing entry.
        entry.requestLoad(source);
        return entry.snapshot();
    }

    /**
     * Reads one ARGB pixel from the cached CPU image, or null while there is no entry or no image
     * yet; resolve runs first so a miss also starts loading.
     */
    static Integer sample(GuiAssetSource source, float u, float v) {
        if (source == null) {
            return null;
        }
        resolve(source);
        synchronized (ENTRIES) {
            Entry entry = ENTRIES.get(source.cacheKey());
            return entry == null ? null : entry.sample(u, v);
        }
    }

    /**
     * Returns null when no CPU image is published yet; otherwise it pins the image until the
     * returned lease is closed.
     */
    static PixelLease acquirePixels(GuiAssetSource source) {
        RenderSystem.assertOnRenderThread();
        if (source == null) {
            return null;
        }
        resolve(source);
        synchronized (ENTRIES) {
            Entry entry = ENTRIES.get(source.cacheKey());
            if (entry == null) {
                return null;
            }
            synchronized (entry) {
                NativeImage image = entry.cpuImage;
                if (entry.disposed || image == null || image.isClosed()) {
                    return null;
                }
                // Only the first reader adds the image's pixel count, so many leases on one entry
                // count it once. Example: two pinned 4096x4096 images total 33,554,432 pixels,
                // exactly the limit, so pinning a third non-empty image throws.
                if (entry.pixelReaders == 0) {
                    long count = (long)image.getWidth() * image.getHeight();
                    if (pinnedMaskPixels + count > MAX_CACHED_PIXELS) {
                        throw new IllegalStateException(
                            "Image-mask sources exceed the 128 MiB pixel residency budget");
                    }
                    pinnedMaskPixels += count;
                }
                entry.pixelReaders++;
                // Width and height come from the published snapshot, which can differ from the
                // image's own size; a fresh publication object is made on each upload, so equal
                // identities mean the same published image.
                return new PixelLease(
                    entry, image, entry.snapshot.width(), entry.snapshot.height(),
                    entry.pixelPublication
                );
            }
        }
    }

    /** Render-thread-only lifetime guarantee for CPU pixels borrowed for dense mask rasterization. */
    static final class PixelLease implements AutoCloseable {
        /**
         * owner becomes null on close, which marks the lease closed.
         */
        private Entry owner; private final NativeImage image; private final int width, height;
        private final Object publication;

        private PixelLease(Entry owner, NativeImage image, int width, int height, Object publication) {
            this.owner = owner; this.image = image; this.width = width; this.height = height;
            this.publication = publication;
        }
        int width() { return width; } int height() { return height; }
        Object publicationIdentity() { return publication; }

        /**
         * Maps u and v to a pixel index by flooring against the image's own size, not the lease's
         * width and height; out-of-range values clamp to the edge pixels.
         */
        RenderColor sample(float u, float v) {
            if (owner == null) throw new IllegalStateException("Pixel lease is closed");
            int x = Math.max(0, Math.min(image.getWidth() - 1,
                (int)Math.floor(Entry.clampUnit(u) * image.getWidth())));
            int y = Math.max(0, Math.min(image.getHeight() - 1,
                (int)Math.floor(Entry.clampUnit(v) * image.getHeight())));
            return RenderColor.argb(image.getPixel(x, y));
        }

        @Override
        public void close() {
            // Clearing owner first makes a second close a no-op, so the reader count drops once
            // per lease.
            Entry entry = owner; if (entry == null) return; owner = null;
            // Takes the ENTRIES lock because pinnedMaskPixels is guarded by it, then the entry
            // lock, the same order as acquirePixels.
            synchronized (ENTRIES) {
                synchronized (entry) {
                    if (--entry.pixelReaders == 0) {
                        pinnedMaskPixels -= (long)image.getWidth() * image.getHeight();
                    }
                    // If the entry was disposed while this lease was open, the last close is what
                    // schedules its texture release.
                    entry.releaseDisposedTexture();
                }
            }
        }
    }

    /**
     * Copies and empties the map under the lock, then disposes outside it and clears the derived
     * gradient, mesh, paint-worklet and mask caches.
     */
    public static void clear() {
        List<Entry> removed;
        synchronized (ENTRIES) {
            removed = List.copyOf(ENTRIES.values());
            ENTRIES.clear();
        }
        for (Entry entry : removed) {
            entry.dispose();
        }
        RoundedGuiRenderer.clearGradientTextures();
        GuiMeshTessellator.clear();
        GuiPaintWorkletCache.clear();
        GuiEffectCore.clearMaskCaches();
    }

    static int cachedEntryCount() {
        synchronized (ENTRIES) {
            return ENTRIES.size();
        }
    }

    /**
     * Both byte figures are ready texture pixels times four, matching the RGBA8 format
     * GuiDynamicTexture allocates; entries still loading count as zero.
     */
    public static GuiAssetStats stats() {
        synchronized (ENTRIES) {
            long pixels = ENTRIES.values().stream().mapToLong(Entry::cachedPixels).sum();
            return new GuiAssetStats(
                ENTRIES.size(), pixels * 4L, pixels * 4L, LOAD_BUDGET.reserved(),
                LOAD_BUDGET.peak(), DEFERRED_LOADS.size()
            );
        }
    }

    /**
     * Counts entries that have never published and are loading or waiting on the deferred queue;
     * an entry that already published is excluded even while it reloads.
     */
    public static int pendingFirstPublications() {
        synchronized (ENTRIES) {
            return (int)ENTRIES.values().stream().filter(entry -> !entry.disposed
                && !entry.snapshot.ready() && entry.publication.pendingFirstPublication()).count();
        }
    }

    /**
     * Same filter, but for entries whose loads failed before any publication.
     */
    public static int failedFirstPublications() {
        synchronized (ENTRIES) {
            return (int)ENTRIES.values().stream().filter(entry -> !entry.disposed
                && !entry.snapshot.ready() && entry.publication.failedFirstPublication()).count();
        }
    }

    /**
     * Called once per finished load, whatever the outcome. After returning the reservation it
     * restarts deferred entries while the reserved total stays below the fixed threshold, skipping
     * disposed ones; each restarted request may reserve budget again, raising the total the loop
     * checks.
     */
    private static void releaseDecodeReservation() {
        LOAD_BUDGET.release();
        while (LOAD_BUDGET.reserved() < 301_989_888L) {
            Entry next = DEFERRED_LOADS.poll();
            if (next == null) return;
            if (!next.disposed && next.latestSource != null) next.requestLoad(next.latestSource);
        }
    }

    /** Resolved backend state of one cached asset. */
    record ResolvedAsset(Identifier textureId, int width, int height, int textureWidth, int textureHeight, boolean ready) {
        static ResolvedAsset missing() {
            return new ResolvedAsset(null, 0, 0, 0, 0, false);
        }
    }

    /**
     * One cache slot. Its texture id, publication state and failure flag last for the entry's
     * life, while the snapshot, CPU image and pixel publication are replaced on each successful
     * upload. The reader count and release flag change only under the entry's lock.
     */
    private static final class Entry {
        private final Identifier textureId;
        private final PublicationState publication = new PublicationState();
        private final AtomicBoolean failureLogged = new AtomicBoolean(false);
        private volatile ResolvedAsset snapshot;
        private volatile boolean disposed;
        private volatile long retryAfterNanos;
        private volatile GuiAssetSource latestSource;
        private NativeImage cpuImage;
        private Object pixelPublication;
        private int pixelReaders;
        private boolean textureReleaseScheduled;

        private Entry(String key, float hintWidth, float hintHeight) {
            // A random id per entry means an entry recreated for the same key after eviction
            // registers a new texture id rather than reusing the released one.
            this.textureId = Identifier.parse("render-lib:dynamic/" + UUID.randomUUID());
            // Hints are rounded and floored at zero, so 12.6 becomes 13 and a negative hint
            // becomes 0.
            int width = Math.max(0, Math.round(hintWidth));
            int height = Math.max(0, Math.round(hintHeight));
            this.snapshot = new ResolvedAsset(textureId, width, height, width, height, false);
        }

        /**
         * Records the newest source and its generation even when no load can start, so a load that
         * finishes later can re-request with it.
         */
        private void requestLoad(GuiAssetSource source) {
            latestSource = source;
            publication.request(source.generation());
            // Starts nothing while disposed, during the retry delay, or when begin refuses because
            // a load is running or the desired generation is already published. With the default
            // generation 0, the first begin succeeds because published starts at Long.MIN_VALUE,
            // and after 0 is published no further loads start.
            if (disposed || System.nanoTime() < retryAfterNanos || !publication.begin()) {
                return;
            }
            boolean reserved = false;
            try {
                // Without a budget reservation the entry is parked in DEFERRED_LOADS and restarted
                // from releaseDecodeReservation.
                if (!LOAD_BUDGET.acquire()) {
                    publication.defer();
                    DEFERRED_LOADS.defer(this);
                    return;
                }
                reserved = true;
                DEFERRED_LOADS.remove(this);
                // finishLoad compares this captured generation, not the source's current one, with
                // what is already published.
                GuiAssetSource.LoadSnapshot load = source.snapshotForLoad();
                CompletableFuture.supplyAsync(() -> {
                    try {
                        return load.load();
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                }, EXECUTOR).whenComplete((asset, error) -> {
                    // Runs on the worker that finished; each path here, or the finishLoad task's
                    // finally, releases the reservation once.
                    Minecraft client = Minecraft.getInstance();
                    if (client == null) {
                        closeAsset(asset);
                        markFailed();
                        releaseDecodeReservation();
                        return;
                    }
                    try {
                        client.execute(() -> {
                            try {
                                finishLoad(client, asset, error, load.generation());
                            } finally {
                                releaseDecodeReservation();
                            }
                        });
                    } catch (RejectedExecutionException rejected) {
                        closeAsset(asset);
                        markFailed();
                        releaseDecodeReservation();
                    }
                });
                // Once the future is set up its completion handler owns the reservation, so the
                // catches below release only when it was not handed over.
                reserved = false;
            } catch (RejectedExecutionException ignored) {
                markFailed();
                if (reserved) releaseDecodeReservation();
            } catch (RuntimeException error) {
                markFailed();
                if (reserved) releaseDecodeReservation();
                if (failureLogged.compareAndSet(false, true)) {
                    Renderlib.LOGGER.error("Failed to snapshot GUI asset {}", textureId, error);
                }
            }
        }

        private ResolvedAsset snapshot() {
            return snapshot;
        }

        /**
         * Runs on the client thread. The decoded image is either handed to the texture or closed,
         * and both a stale generation and a success end by re-requesting latestSource, so a newer
         * generation requested during the load is picked up.
         */
        private void finishLoad(Minecraft client, GuiLoadedAsset asset, Throwable error, long generation) {
            // publication.fail clears the loading flag; nothing restarts afterwards because
            // requestLoad returns once disposed.
            if (disposed) {
                publication.fail();
                closeAsset(asset);
                return;
            }
            if (error != null || asset == null) {
                if (error != null && failureLogged.compareAndSet(false, true)) {
                    Renderlib.LOGGER.error("Failed to load GUI asset {}", textureId, error);
                }
                closeAsset(asset);
                markFailed();
                return;
            }
            try {
                NativeImage image = asset.image();
                // The upload runs inside PublicationState's lock, so the generation check and the
                // texture, image and snapshot swap happen together; false means this result's
                // generation is not newer than the published one.
                if (!publication.complete(generation, () -> {
                    GuiDynamicTexture texture = new GuiDynamicTexture(image);
                    try {
                        client.getTextureManager().register(textureId, texture);
                    } catch (RuntimeException | Error uploadFailure) {
                        // Closing the texture also closes the image, which is why closeAsset
                        // checks isClosed before closing.
                        try { texture.close(); }
                        catch (RuntimeException | Error cleanupFailure) { uploadFailure.addSuppressed(cleanupFailure); }
                        throw uploadFailure;
                    }
                    cpuImage = image;
                    pixelPublication = new Object();
                    // Written after the texture is registered and cpuImage is set, so ready=true
                    // only appears once both are in place.
                    snapshot = new ResolvedAsset(
                        textureId, asset.width(), asset.height(), asset.textureWidth(), asset.textureHeight(), true);
                })) {
                    closeAsset(asset);
                    requestLoad(latestSource);
                    return;
                }
            } catch (RuntimeException | Error failure) {
                closeAsset(asset);
                markFailed();
                if (failureLogged.compareAndSet(false, true)) {
                    Renderlib.LOGGER.error("Failed to upload GUI asset {}", textureId, failure);
                }
                // Errors are rethrown after cleanup; runtime failures end here with the entry in
                // its retry delay.
                if (failure instanceof Error fatal) throw fatal;
                return;
            }
            // Re-arms logging so the next failure after this success is reported.
            failureLogged.set(false);
            // Trims other entries, never this one, now that its pixels count toward the budget.
            trimToPixelBudget(this);
            requestLoad(latestSource);
        }

        private void markFailed() {
            // Blocks requestLoad until the delay passes and records the failure for
            // failedFirstPublications.
            retryAfterNanos = System.nanoTime() + RETRY_DELAY_NANOS;
            publication.fail();
        }

        /**
         * Synchronized so the reader count checked in releaseDisposedTexture is stable. The CPU
         * image reference is dropped but not closed here; the image is closed with the
         * GuiDynamicTexture that holds it.
         */
        private synchronized void dispose() { disposed = true; DEFERRED_LOADS.remove(this);
            cpuImage = null; releaseDisposedTexture(); }

        private void releaseDisposedTexture() {
            // Callers hold the entry's lock. Release waits while any lease is open and is
            // scheduled only once; without a client instance the flag is still set and nothing is
            // released.
            if (disposed && pixelReaders == 0 && !textureReleaseScheduled) {
                textureReleaseScheduled = true;
                Minecraft client = Minecraft.getInstance();
                if (client != null) {
                    client.execute(() -> client.getTextureManager().release(textureId));
                }
            }
        }

        private static void closeAsset(GuiLoadedAsset asset) {
            if (asset != null && asset.image() != null && !asset.image().isClosed()) {
                asset.image().close();
            }
        }

        /**
         * Counts texture dimensions only once ready, so placeholders sized from hints add nothing
         * to the budget.
         */
        private long cachedPixels() {
            ResolvedAsset current = snapshot;
            return current.ready() ? (long)current.textureWidth() * current.textureHeight() : 0L;
        }

        /**
         * Same nearest-pixel mapping as PixelLease.sample, returning the raw packed pixel, or null
         * for a missing, closed or empty image.
         */
        private Integer sample(float u, float v) {
            NativeImage image = cpuImage;
            if (image == null || image.isClosed() || image.getWidth() <= 0 || image.getHeight() <= 0) {
                return null;
            }
            int x = Math.max(0, Math.min(image.getWidth() - 1, (int)Math.floor(clampUnit(u) * image.getWidth())));
            int y = Math.max(0, Math.min(image.getHeight() - 1, (int)Math.floor(clampUnit(v) * image.getHeight())));
            return image.getPixel(x, y);
        }

        /**
         * The upper bound is the float just below 1, so u=1 floors to the last column instead of
         * one past it; for width 100, u=0.5 gives column 50.
         */
        private static float clampUnit(float value) {
            return Math.max(0.0F, Math.min(Math.nextDown(1.0F), value));
        }
    }

    /** Coalesces changing sources while publishing only sources that finished after the current generation. */
    static final class PublicationState {
        /**
         * Long.MIN_VALUE means nothing requested or published yet; the first-publication queries
         * test published against it.
         */
        private long desired = Long.MIN_VALUE;
        private long published = Long.MIN_VALUE;
        private boolean loading;
        private boolean deferred;
        private boolean failed;

        synchronized void request(long generation) {
            // Keeps the highest generation seen, so an older source passed later cannot lower the
            // target.
            desired = Math.max(desired, generation);
        }

        synchronized boolean begin() {
            // Refuses while a load runs, so an entry has at most one load in flight; newer
            // requests are picked up when the finishing load re-requests.
            if (loading || desired <= published) return false;
            loading = true;
            deferred = false;
            failed = false;
            return true;
        }

        synchronized boolean complete(long generation) {
            return complete(generation, () -> { });
        }

        synchronized boolean complete(long generation, Runnable upload) {
            // A result whose generation is not above published is dropped without running upload;
            // for example, with 3 published, a finished load of generation 3 returns false.
            if (generation <= published) {
                loading = false;
                return false;
            }
            try {
                upload.run();
            } catch (RuntimeException | Error failure) {
                fail();
                throw failure;
            }
            loading = false;
            published = generation;
            deferred = false;
            failed = false;
            return true;
        }

        synchronized void defer() {
            loading = false;
            deferred = true;
            failed = false;
        }

        synchronized void fail() {
            loading = false;
            deferred = false;
            failed = true;
        }

        synchronized boolean pendingFirstPublication() {
            return published == Long.MIN_VALUE && (loading || deferred);
        }

        synchronized boolean failedFirstPublication() {
            return published == Long.MIN_VALUE && failed;
        }
    }

    /**
     * Evicts least-recently-used entries other than protectedEntry until ready pixels fit
     * MAX_CACHED_PIXELS or one entry remains, taking candidates in access order even when they
     * hold no ready pixels; disposal happens after the lock is released.
     */
    private static void trimToPixelBudget(Entry protectedEntry) {
        List<Entry> evicted = new ArrayList<>();
        synchronized (ENTRIES) {
            long pixels = 0L;
            for (Entry entry : ENTRIES.values()) pixels += entry.cachedPixels();
            while (pixels > MAX_CACHED_PIXELS && ENTRIES.size() > 1) {
                Map.Entry<String, Entry> candidate = null;
                for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                    if (entry.getValue() != protectedEntry) { candidate = entry; break; }
                }
                if (candidate == null) break;
                ENTRIES.remove(candidate.getKey());
                pixels -= candidate.getValue().cachedPixels();
                evicted.add(candidate.getValue());
            }
        }
        for (Entry entry : evicted) entry.dispose();
    }

    /**
     * Texture whose GPU storage is created and filled from a NativeImage it keeps for its
     * lifetime, so dumpContents can write it out.
     */
    private static final class GuiDynamicTexture extends AbstractTexture implements Dumpable {
        private final NativeImage image;

        private GuiDynamicTexture(NativeImage image) {
            this.image = image;
            try {
                GpuDevice device = RenderSystem.getDevice();
                // RGBA8 storage of exactly the image's size, usable as a copy target and for
                // sampling; the sampler clamps to edge with linear filtering.
                this.texture = device.createTexture(
                    () -> "RenderLib GUI asset", GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                    TextureFormat.RGBA8, image.getWidth(), image.getHeight(), 1, 1
                );
                this.textureView = device.createTextureView(this.texture);
                this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
                device.createCommandEncoder().writeToTexture(this.texture, image);
            } catch (RuntimeException | Error failure) {
                // Closes whatever was created before the failure; close skips a null view or
                // texture.
                try { close(); }
                catch (RuntimeException | Error cleanupFailure) { failure.addSuppressed(cleanupFailure); }
                throw failure;
            }
        }

        @Override
        public void close() {
            // Nested finally blocks close the image, then the view, then the texture, so each runs
            // even if an earlier close throws; nulling the GPU fields makes a repeat close skip
            // them.
            try {
                image.close();
            } finally {
                try {
                    if (textureView != null) {
                        textureView.close();
                        textureView = null;
                    }
                } finally {
                    if (texture != null) {
                        texture.close();
                        texture = null;
                    }
                }
            }
        }

        @Override
        public void dumpContents(Identifier id, Path directory) throws IOException {
            // Skips dumping once the image has been closed.
            if (!image.isClosed()) {
                image.writeToFile(directory.resolve(id.toDebugFileName() + ".png"));
            }
        }
    }
}
