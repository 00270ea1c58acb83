package com.lannonia.api.gui;

/**
 * Request that can produce an asset off the render thread.
 */
interface GuiAssetSource {
    String cacheKey();

    /**
     * Returning a different value reloads the asset under the same cache key. The default never
     * changes.
     */
    default long generation() {
        return 0L;
    }

    float hintWidth();

    float hintHeight();

    GuiLoadedAsset load() throws Exception;
}
