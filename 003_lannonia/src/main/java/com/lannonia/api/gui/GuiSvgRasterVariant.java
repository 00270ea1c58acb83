/*
 * Wraps an asset source with a requested raster size rounded up to a power-of-two bucket, so
 * nearby physical sizes share one cached raster. Key, generation and hints come from the wrapped
 * source.
 */
package com.lannonia.api.gui;

record GuiSvgRasterVariant(GuiAssetSource source, int width, int height)
        implements GuiAssetSource {
    static GuiAssetSource of(GuiAssetSource source, float width, float height) {
        return new GuiSvgRasterVariant(source, bucket(width), bucket(height));
    }

    /**
     * Doubles from 64 until the size is reached, capped at 4096: 150 gives 256 and 5000 gives
     * 4096. Non-finite or non-positive input gives 64.
     */
    static int bucket(float pixels) {
        if (!Float.isFinite(pixels) || pixels <= 0.0F) {
            return 64;
        }
        int bucket = 64;
        while (bucket < pixels && bucket < 4096) {
            bucket *= 2;
        }
        return bucket;
    }

    @Override public String cacheKey() { return source.cacheKey() + ":raster:" + width + "x" + height; }
    @Override public long generation() { return source.generation(); }
    @Override public float hintWidth() { return source.hintWidth(); }
    @Override public float hintHeight() { return source.hintHeight(); }

    @Override public LoadSnapshot snapshotForLoad() {
        // Only SVG sources receive the bucketed size; any other source loads at its own size.
        return switch (source) {
            case GuiSvgDocument document -> document.snapshotForLoad(width, height);
            case GuiSvgSource svg -> new LoadSnapshot(
                    svg.generation(),
                    () -> svg.load(width, height));
            default -> source.snapshotForLoad();
        };
    }

    @Override public GuiLoadedAsset load() throws Exception { return snapshotForLoad().load(); }
}
