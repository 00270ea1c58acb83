/*
 * Rasterizes image-based mask layers into a coverage buffer with one byte per pixel for a device
 * region, and keeps recent results in a bounded least-recently-used cache. resolve builds a key
 * for each layer from the prepared image's fingerprint and the layer's paint settings, and returns
 * the cached raster on a hit. On a miss it samples every pixel center through sample, which
 * inverts the mask transform, tiles each layer and composes the layer alphas in list order. The
 * cache map and its byte total are shared static state, so every method that touches them is
 * synchronized.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiMaskComposite;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.effects.GuiMaskMode;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.paint.GuiBackgroundBox;
import com.lannonia.api.gui.paint.GuiBackgroundPosition;
import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBackgroundSize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuiImageMaskRasterCache {
    /**
     * Budget for the summed coverage length of cached rasters. A single raster larger than this is
     * still returned but is never stored.
     */
    static final long MAX_BYTES = 8L * 1024 * 1024;
    /**
     * Entry cap. Insertion evicts until the size is below this value, so at most this many entries
     * stay.
     */
    static final int MAX_ENTRIES = 128;
    // Access-ordered so the first key is the least recently used one.
    private static final Map<Key, GuiClipMaskRasterCache.Raster> CACHE =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Running total of the coverage bytes held in CACHE, kept in step on every put, eviction and
     * clear.
     */
    private static long bytes;
    private GuiImageMaskRasterCache() {}
    /**
     * Needs one prepared image per mask layer, in the same order. multiplyExact throws
     * ArithmeticException when the region area overflows an int.
     */
    static synchronized GuiClipMaskRasterCache.Raster resolve(GuiLayerBoundary.Effects effects, GuiRect bounds,
            GuiEffectCore.DeviceRect region, GuiCompositor.EffectSpace space, int width, int height, List<GuiPreparedImage> prepared) {
        List<GuiMaskLayer> masks = effects.masks();
        if (masks.size() != prepared.size())
            throw new IllegalArgumentException("Each mask layer requires one prepared image");
        // Layers fall back to the element bounds when the effects carry no explicit mask
        // reference.
        GuiRect reference = effects.maskReference() == null ? bounds : effects.maskReference();
        // The inverse is also part of the key, so a changed mask transform misses the cache.
        GuiTransform.Projective inverse = effects.maskTransform() == null ? null
                : effects.maskTransform().inverted();
        List<LayerKey> layers = new ArrayList<>(masks.size());
        // Only cacheable when every prepared image has a fingerprint.
        boolean available = true;
        // The origin and clip references are resolved per layer from that layer's box choice, so
        // two layers can tile within different rectangles.
        for (int index = 0; index < masks.size(); index++) { var layer = masks.get(index);
            var image = prepared.get(index); available &= image.fingerprint() != null;
            layers.add(new LayerKey(image.fingerprint(), image.width(), image.height(), layer.mode(),
                    layer.position(), layer.size(), layer.origin(), layer.clip(), layer.repeat(),
                    layer.composite(), GuiEffectCore.maskReference(effects, layer.origin(), reference),
                    GuiEffectCore.maskReference(effects, layer.clip(), reference))); }
        List<LayerKey> captured = List.copyOf(layers);
        // A key is built only when every image has a fingerprint. Otherwise the raster is computed
        // on each call and never stored.
        Key key = available ? new Key(captured, bounds, reference, inverse, region, space, width, height) : null;
        var cached = key == null ? null : CACHE.get(key);
        if (cached != null) { GuiEffectTelemetry.maskHit(); return cached; }
        long started = System.nanoTime();
        var tiling = captured.stream().map(layer -> GuiImageTiling.resolve(layer.originReference,
                layer.intrinsicWidth, layer.intrinsicHeight, layer.size, layer.position, layer.repeat)).toList();
        byte[] coverage = new byte[Math.multiplyExact(region.width(), region.height())];
        // Pixels are sampled at their centers (+0.5) after conversion from device to design
        // coordinates, using the surface width and height.
        for (int row = 0; row < region.height(); row++) { float y = space.toDesignY(region.top() + row + 0.5F, height);
            for (int column = 0; column < region.width(); column++) { float x = space.toDesignX(region.left() + column + 0.5F, width);
                float sample = sample(captured, tiling, prepared, reference, inverse, x, y);
                // The sample is scaled to 0–255 and clamped. For example, 0.5 gives round(127.5) =
                // 128, stored as a byte whose unsigned value is 128.
                coverage[row * region.width() + column] = (byte) Math.max(0, Math.min(255, Math.round(sample * 255F))); } }
        var raster = new GuiClipMaskRasterCache.Raster(region.width(), region.height(), coverage);
        GuiEffectTelemetry.rasterized(coverage.length, System.nanoTime() - started);
        if (key != null && coverage.length <= MAX_BYTES) {
            // Evicts the least recently used entries until there is room for one more entry and
            // its bytes. For example, with 7 MiB held and a 2 MiB raster, the eldest entries go
            // until at most 6 MiB remain.
            while (!CACHE.isEmpty() && (CACHE.size() >= MAX_ENTRIES
                    || bytes + coverage.length > MAX_BYTES)) { var eldest = CACHE.keySet().iterator().next();
                bytes -= CACHE.remove(eldest).coverage().length; }
            CACHE.put(key, raster); bytes += coverage.length; }
        return raster; }
    /**
     * Returns 0 for points outside the reference rectangle. Each layer contributes its alpha,
     * multiplied by luminance in LUMINANCE mode, when the point lies inside both its clip
     * rectangle and a tile.
     */
    private static float sample(List<LayerKey> layers, List<GuiImageTiling.Layout> tiling,
            List<GuiPreparedImage> prepared, GuiRect reference, GuiTransform.Projective inverse, float x, float y) {
        // Map the design point back into mask space through the inverse projective transform.
        float localX = x, localY = y; if (inverse != null) { float w = inverse.h20() * x + inverse.h21() * y + inverse.h22();
            // Guards the perspective divide, so such points count as uncovered.
            if (Math.abs(w) < 1.0e-6F) return 0F;
            localX = (inverse.h00() * x + inverse.h01() * y + inverse.h02()) / w;
            localY = (inverse.h10() * x + inverse.h11() * y + inverse.h12()) / w; }
        if (!reference.contains(localX, localY)) return 0F;
        float value = 0F;
        for (int index = 0; index < layers.size(); index++) { var layer = layers.get(index); var image = prepared.get(index);
            var layout = tiling.get(index); float u = layout.x().coordinate(localX), v = layout.y().coordinate(localY);
            // A negative u or v is the tiling's signal that the point lies in a gap or outside
            // every tile.
            if (layer.clipReference.contains(localX, localY) && !(u < 0F) && !(v < 0F)) { var color = image.sample(u, v);
                float alpha = color.alpha() / 255F; if (layer.mode == GuiMaskMode.LUMINANCE)
                    // Rec. 709 luminance weights.
                    alpha *= color.red() / 255F * 0.2126F + color.green() / 255F * 0.7152F + color.blue() / 255F * 0.0722F;
                value = GuiEffectCore.compose(value, alpha, layer.composite);
            } else value = GuiEffectCore.compose(value, 0F, layer.composite); }
        return value; }
    /**
     * Clearing the map and the byte total together keeps retainedBytes consistent with the
     * entries.
     */
    static synchronized void clear() { CACHE.clear(); bytes = 0L; }
    static synchronized long retainedBytes() { return bytes; }
    static synchronized int retainedEntries() { return CACHE.size(); }
    /**
     * Cache key part for one layer. content is the image fingerprint, so equal fingerprints with
     * equal settings share a raster.
     */
    private record LayerKey(Object content, float intrinsicWidth, float intrinsicHeight,
            GuiMaskMode mode, GuiBackgroundPosition position, GuiBackgroundSize size,
            GuiBackgroundBox origin, GuiBackgroundBox clip, GuiBackgroundRepeat repeat,
            GuiMaskComposite composite, GuiRect originReference, GuiRect clipReference) {}
    /**
     * Full cache key. width and height are the surface size used for the design-space conversion,
     * so they change the pixel mapping.
     */
    private record Key(List<LayerKey> layers, GuiRect bounds, GuiRect reference,
            GuiTransform.Projective inverse, GuiEffectCore.DeviceRect region, GuiCompositor.EffectSpace space,
            int width, int height) {}
}
