/*
 * Caches GUI image assets by each source's cache key, decoding them on a small daemon worker pool
 * and registering the result as a texture on the client thread. resolve creates or touches an
 * Entry in an access-ordered map, evicts the least-recently-used entries past the count limit,
 * asks the entry to start a load, and returns the entry's current immutable snapshot, which
 * becomes ready once finishLoad installs the texture. Each successful load also keeps a CPU copy
 * of the image for sample, then trimToPixelBudget evicts older entries until ready textures fit
 * the pixel budget. bootstrap registers a resource-reload listener that calls clear, which
 * disposes every entry and empties the renderer-side caches.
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

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Bounded lifecycle owner for GUI image assets.
 *
 * <p>Loading runs on a small worker pool, while texture registration happens
 * on the client thread.  The cache is bounded by entry count and by a pixel
 * budget, evicting least-recently-used entries first.</p>
 */
public final class GuiAssetManager {
	private static final int MAX_ENTRIES = 256;

	// Approximate maximum texture payload, in pixels, retained by GUI assets.
	private static final long MAX_CACHED_PIXELS = 33554432L;
	/**
	 * Half the processors, clamped to 2..4: 12 processors gives 6, lowered to 4; 2 processors
	 * gives 1, raised to 2.
	 */
	private static final int WORKER_COUNT = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
	/**
	 * Once all workers are busy and 64 loads are queued, AbortPolicy rejects the next submission
	 * and requestLoad marks that entry failed, so it retries after the delay.
	 */
	private static final int MAX_PENDING_LOADS = 64;
	/**
	 * Five seconds, compared against System.nanoTime.
	 */
	private static final long RETRY_DELAY_NANOS = 5_000_000_000L;

	/**
	 * Core and maximum sizes are equal, so the pool is fixed-size and the zero keep-alive has no
	 * effect.
	 */
	private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
			WORKER_COUNT,
			WORKER_COUNT,
			0L,
			TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(MAX_PENDING_LOADS),
			runnable -> {
				Thread thread = new Thread(runnable, "render-lib-gui-assets");
				// Daemon threads do not keep the JVM alive while loads are still queued.
				thread.setDaemon(true);
				return thread;
			},
			new ThreadPoolExecutor.AbortPolicy());

	/**
	 * With access order on, every get or put moves the key to the tail, so the iterator's first
	 * entry is the least recently used; because get mutates the map, every access takes this map's
	 * lock.
	 */
	private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>(32, 0.75F, true);

	private static boolean bootstrapped;

	private GuiAssetManager() {}

	/** Installs lifecycle hooks without allocating an asset up front. */
	public static void bootstrap() {
		// A repeat call returns early, so hooks and the reload listener are installed once.
		if (bootstrapped) {
			return;
		}
		bootstrapped = true;
		RoundedGuiRenderer.bootstrap();
		GuiTextRenderer.bootstrap();
		GuiEffectBackend.bootstrap();
		// A client resource reload empties the cache, so textures are reloaded on the next
		// resolve.
		ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
				Renderlib.id("gui_asset_reload"),
				new ResourceManagerReloadListener() {
					@Override
					public void onResourceManagerReload(ResourceManager manager) {
						clear();
					}
				});
	}

	/**
	 * Resolves a source to its stable Minecraft texture identity, starting an
	 * asynchronous load if necessary.
	 */
	static ResolvedAsset resolve(GuiAssetSource source) {
		if (source == null) {
			return ResolvedAsset.missing();
		}
		// Evicted entries are collected under the map lock and disposed only after it is released.
		List<Entry> evicted = null;
		Entry entry;
		String cacheKey = source.cacheKey();
		synchronized (ENTRIES) {
			entry = ENTRIES.get(cacheKey);
			if (entry == null) {
				entry = new Entry(cacheKey, source.hintWidth(), source.hintHeight());
				ENTRIES.put(cacheKey, entry);
			}
			// Normally at most one entry is removed, since a call adds at most one; the new entry
			// sits at the tail and is not the eldest.
			while (ENTRIES.size() > MAX_ENTRIES) {
				if (evicted == null) {
					evicted = new ArrayList<>(1);
				}
				var eldest = ENTRIES.entrySet().iterator().next();
				ENTRIES.remove(eldest.getKey());
				evicted.add(eldest.getValue());
			}
		}
		if (evicted != null) {
			for (Entry obsolete : evicted) {
				obsolete.dispose();
			}
		}
		// Runs on every resolve, even for cached entries, so a changed source generation or an
		// expired retry delay is noticed; requestLoad filters out redundant loads itself.
		entry.requestLoad(source);
		return entry.snapshot();
	}

	/**
	 * Samples a loaded source at normalized coordinates.
	 *
	 * @return the pixel value, or {@code null} if the asset has not been
	 *         decoded into CPU memory
	 */
	static Integer sample(GuiAssetSource source, float u, float v) {
		if (source == null) {
			return null;
		}
		// Both refreshes LRU order and starts loading; until the load finishes the entry has no
		// CPU image and null is returned.
		resolve(source);
		synchronized (ENTRIES) {
			Entry entry = ENTRIES.get(source.cacheKey());
			return entry == null ? null : entry.sample(u, v);
		}
	}

	/** Clears all cached assets, their textures, and render-local GPU caches. */
	public static void clear() {
		List<Entry> removed;
		synchronized (ENTRIES) {
			// Copied under the lock so disposal runs outside it.
			removed = List.copyOf(ENTRIES.values());
			ENTRIES.clear();
		}
		for (Entry entry : removed) {
			entry.dispose();
		}
		RoundedGuiRenderer.clearGradientTextures();
		GuiMeshTessellator.clear();
		GuiPaintWorkletCache.clear();
	}

	/** Returns the current number of cached source entries. */
	static int cachedEntryCount() {
		synchronized (ENTRIES) {
			return ENTRIES.size();
		}
	}

	/**
	 * Width and height come from the loaded asset, while textureWidth and textureHeight are the
	 * texture's dimensions and feed the pixel budget; missing has no texture id and is never
	 * ready.
	 */
	record ResolvedAsset(
			Identifier textureId,
			int width,
			int height,
			int textureWidth,
			int textureHeight,
			boolean ready) {
		static ResolvedAsset missing() {
			return new ResolvedAsset(null, 0, 0, 0, 0, false);
		}
	}

	private static final class Entry {
		private final Identifier textureId;
		/**
		 * Allows at most one load in flight per entry, claimed with compareAndSet in requestLoad.
		 */
		private final AtomicBoolean loadRequested = new AtomicBoolean(false);
		/**
		 * Only the first failure is logged; a successful load resets it.
		 */
		private final AtomicBoolean failureLogged = new AtomicBoolean(false);
		private volatile ResolvedAsset snapshot;
		private volatile boolean disposed;
		private volatile long retryAfterNanos;
		// A change of the source generation triggers a reload that replaces
		// the loaded asset under the same cache key.
		private volatile long desiredGeneration = Long.MIN_VALUE;
		private volatile long loadedGeneration = Long.MIN_VALUE;
		private NativeImage cpuImage;

		/**
		 * The texture id depends only on the key, so the same source maps to the same id after
		 * eviction or clear. The unready snapshot uses hint sizes rounded and clamped at zero,
		 * e.g. hints 12.6 x -3 give 13 x 0.
		 */
		private Entry(String key, float hintWidth, float hintHeight) {
			// A name-based UUID prints as lowercase hex and dashes, which is a
			// valid identifier path.
			this.textureId = Identifier.parse("render-lib:dynamic/"
					+ UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)));
			int width = Math.max(0, Math.round(hintWidth));
			int height = Math.max(0, Math.round(hintHeight));
			this.snapshot = new ResolvedAsset(
					this.textureId, width, height, width, height, false);
		}

		private void requestLoad(GuiAssetSource source) {
			long generation = source.generation();
			// Recorded before the early-return checks so that an older load still in flight is
			// dropped when it finishes.
			desiredGeneration = generation;
			// Skips when disposed, already loaded at this generation, inside the retry window, or
			// another load already holds the flag.
			if (disposed || (snapshot.ready() && loadedGeneration == generation)
					|| System.nanoTime() < retryAfterNanos
					|| !loadRequested.compareAndSet(false, true)) {
				return;
			}
			try {
				CompletableFuture
						.supplyAsync(() -> {
							// Checked exceptions are wrapped so the future completes exceptionally
							// and the error reaches finishLoad.
							try {
								return source.load();
							} catch (Exception exception) {
								throw new RuntimeException(exception);
							}
						}, EXECUTOR)
						.whenComplete((asset, error) -> {
							Minecraft client = Minecraft.getInstance();
							if (client == null) {
								closeAsset(asset);
								markFailed();
								return;
							}
							// The completion runs on a worker, so the texture work is handed to
							// the client thread.
							client.execute(() -> finishLoad(client, asset, error, generation));
						});
			} catch (RejectedExecutionException ignored) {
				markFailed();
			}
		}

		private ResolvedAsset snapshot() {
			return snapshot;
		}

		private void finishLoad(Minecraft client, GuiLoadedAsset asset, Throwable error, long generation) {
			// Cleared first so any early return below still lets a later resolve start a new load.
			loadRequested.set(false);
			if (disposed) {
				closeAsset(asset);
				return;
			}
			if (generation != desiredGeneration) {
				// Drop stale completions even if they succeeded: the source
				// this worker captured is no longer the visible asset.
				closeAsset(asset);
				return;
			}
			if (error == null && asset != null) {
				NativeImage image = asset.image();
				// The CPU copy backs sample, while the original image is given to the texture
				// below.
				NativeImage retained = new NativeImage(image.getWidth(), image.getHeight(), true);
				retained.copyFrom(image);
				// Synchronized with dispose, so an entry disposed meanwhile never keeps a CPU
				// image.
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
				// Release any texture previously registered under this
				// identifier before registering the new one.
				client.getTextureManager().release(textureId);
				client.getTextureManager().register(textureId, texture);
				snapshot = new ResolvedAsset(
						textureId,
						asset.width(),
						asset.height(),
						asset.textureWidth(),
						asset.textureHeight(),
						true);
				// Lets requestLoad skip further loads of the same generation.
				loadedGeneration = generation;
				failureLogged.set(false);
				// This entry is protected so the asset just installed is not evicted to make room
				// for itself.
				trimToPixelBudget(this);
				return;
			}
			if (error != null && failureLogged.compareAndSet(false, true)) {
				Renderlib.LOGGER.error("Failed to load GUI asset {}", textureId, error);
			}
			// Also reached with no error and no asset, which marks the entry failed without
			// logging.
			closeAsset(asset);
			markFailed();
		}

		private void markFailed() {
			retryAfterNanos = System.nanoTime() + RETRY_DELAY_NANOS;
			loadRequested.set(false);
		}

		/**
		 * Sets disposed under the entry's lock so finishLoad's check after copying sees it; the
		 * texture is released on the client thread, like registration.
		 */
		private void dispose() {
			synchronized (this) {
				disposed = true;
				if (cpuImage != null && !cpuImage.isClosed()) {
					cpuImage.close();
				}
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
		 * Only ready entries count, by texture size: a 1024 x 512 texture counts as 524288 pixels.
		 */
		private long cachedPixels() {
			ResolvedAsset current = snapshot;
			return current.ready()
					? (long) current.textureWidth() * current.textureHeight()
					: 0L;
		}

		private Integer sample(float u, float v) {
			NativeImage image = cpuImage;
			if (image == null || image.isClosed() || image.getWidth() <= 0 || image.getHeight() <= 0) {
				return null;
			}
			// Column is floor(u times width), clamped into the image; u = 0.5 at width 100 gives
			// 50, and u = 1 is first lowered below 1, giving 99 instead of 100.
			int x = Math.max(0, Math.min(image.getWidth() - 1,
					(int) Math.floor(clampUnit(u) * image.getWidth())));
			int y = Math.max(0, Math.min(image.getHeight() - 1,
					(int) Math.floor(clampUnit(v) * image.getHeight())));
			return image.getPixel(x, y);
		}

		private static float clampUnit(float value) {
			return Math.max(0.0F, Math.min(Math.nextDown(1.0F), value));
		}
	}

	/**
	 * Sums all ready pixels, then repeatedly evicts the least-recently-used entry other than the
	 * protected one until the total fits, one entry remains, or only the protected entry is left.
	 */
	private static void trimToPixelBudget(Entry protectedEntry) {
		List<Entry> evicted = new ArrayList<>();
		synchronized (ENTRIES) {
			long pixels = 0;
			for (Entry entry : ENTRIES.values()) {
				pixels += entry.cachedPixels();
			}
			// Subtracting each victim's count keeps the total current without re-summing.
			while (pixels > MAX_CACHED_PIXELS && ENTRIES.size() > 1) {
				Map.Entry<String, Entry> candidate = null;
				for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
					if (entry.getValue() != protectedEntry) {
						candidate = entry;
						break;
					}
				}
				if (candidate == null) {
					break;
				}
				ENTRIES.remove(candidate.getKey());
				pixels -= candidate.getValue().cachedPixels();
				evicted.add(candidate.getValue());
			}
		}
		for (Entry entry : evicted) {
			entry.dispose();
		}
	}

	/** Dynamic texture sampled with linear filtering and clamp-to-edge addressing. */
	private static final class GuiDynamicTexture extends DynamicTexture {
		private GuiDynamicTexture(NativeImage image) {
			super(() -> "RenderLib GUI asset", image);
			// Replaces the sampler set by the superclass so the texture samples with linear
			// filtering and clamped edges.
			this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		}
	}
}
