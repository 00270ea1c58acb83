/*
 * Computes and caches per-pixel coverage bytes for a clip path seen through a projective
 * transform, sampling a 4x4 grid inside each device pixel. The cache is access-ordered and every
 * method synchronizes on the class; it keeps at most 128 rasters and MAX_BYTES of coverage,
 * evicting least-recently-used rasters first.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiTransform;

import java.util.LinkedHashMap;
import java.util.Map;

/** Byte-bounded 4x4 supersampled coverage for transformed clips whose shape cannot be reduced analytically. */
final class GuiClipMaskRasterCache {
    /**
     * Rasters larger than this are still returned but never cached.
     */
    static final long MAX_BYTES = 8L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 128;
    private static final Map<Key, Raster> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    private static long bytes;

    private GuiClipMaskRasterCache() { }

    static synchronized Raster resolve(
        GuiCompositor.ClipEffect clip, GuiEffectCore.DeviceRect bounds,
        GuiCompositor.EffectSpace space, int width, int height) {
        // Keys compare by record equality of clip, bounds, space and viewport size.
        Key key = new Key(clip, bounds, space, width, height);
        Raster cached = CACHE.get(key);
        if (cached != null) {
            GuiEffectTelemetry.maskHit();
            return cached;
        }
        long started = System.nanoTime();
        GuiTransform.Projective inverse = clip.visualTransform().inverted();
        // multiplyExact throws on int overflow instead of allocating a wrong-sized array.
        byte[] coverage = new byte[Math.multiplyExact(bounds.width(), bounds.height())];
        for (int y = 0; y < bounds.height(); y++) {
            for (int x = 0; x < bounds.width(); x++) {
                int covered = 0;
                for (int vy = 0; vy < 4; vy++) {
                    // Sample centres sit at 0.125, 0.375, 0.625 and 0.875 within each pixel.
                    float py = space.toDesignY(bounds.top() + y + (vy + 0.5F) * 0.25F, height);
                    for (int vx = 0; vx < 4; vx++) {
                        float px = space.toDesignX(bounds.left() + x + (vx + 0.5F) * 0.25F, width);
                        float denominator = inverse.h20() * px + inverse.h21() * py + inverse.h22();
                        // Written as a negated comparison so a NaN denominator is also skipped,
                        // leaving that sample uncovered.
                        if (!(Math.abs(denominator) > 1.0e-6F)) continue;
                        float pathX = (inverse.h00() * px + inverse.h01() * py + inverse.h02()) / denominator;
                        float pathY = (inverse.h10() * px + inverse.h11() * py + inverse.h12()) / denominator;
                        if (clip.path().contains(clip.reference(), pathX, pathY)) covered++;
                    }
                }
                // Scales 0 to 16 covered samples onto 0 to 255: all 16 give 255, and 8 give 127.5,
                // rounded to 128.
                coverage[y * bounds.width() + x] = (byte)Math.round(covered * 15.9375F);
            }
        }
        Raster result = new Raster(bounds.width(), bounds.height(), coverage);
        GuiEffectTelemetry.rasterized(coverage.length, System.nanoTime() - started);
        if (coverage.length <= MAX_BYTES) {
            // Evicts until both the entry count and the byte total leave room for the new raster.
            while (!CACHE.isEmpty() && (CACHE.size() >= MAX_ENTRIES || bytes + coverage.length > MAX_BYTES)) {
                Key eldest = CACHE.keySet().iterator().next();
                bytes -= CACHE.remove(eldest).coverage().length;
            }
            CACHE.put(key, result);
            bytes += coverage.length;
        }
        return result;
    }

    static synchronized void clear() { CACHE.clear(); bytes = 0L; }

    static synchronized long retainedBytes() { return bytes; }

    record Raster(int width, int height, byte[] coverage) { }
    private record Key(GuiCompositor.ClipEffect clip, GuiEffectCore.DeviceRect bounds,
        GuiCompositor.EffectSpace space, int width, int height) { }
}
