package com.lannonia.api.gui;

/** Source of a cached GUI raster asset, decoded off the render thread. */
interface GuiAssetSource {
    String cacheKey();

    float hintWidth();

    float hintHeight();

    /**
     * Called on a decode worker thread, not the render thread.
     */
    GuiLoadedAsset load() throws Exception;

    /** Captures the generation and loader for one load before it leaves the render thread. */
    default LoadSnapshot snapshotForLoad() {
        return new LoadSnapshot(generation(), this::load);
    }

    record LoadSnapshot(long generation, Loader loader) {
        GuiLoadedAsset load() throws Exception { return loader.load(); }
    }

    @FunctionalInterface
    interface Loader {
        GuiLoadedAsset load() throws Exception;
    }

    /** Monotonic source-content identity; equal cache keys may represent different pixels. */
    default long generation() {
        // A constant 0 means the entry loads once and never reloads for this source.
        return 0L;
    }

    /**
     * The default ignores the physical size and returns this same source.
     */
    default GuiAssetSource rasterVariant(float physicalWidth, float physicalHeight) {
        return this;
    }
}
