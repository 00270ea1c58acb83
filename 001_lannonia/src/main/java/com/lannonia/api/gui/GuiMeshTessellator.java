/*
 * Turns a mesh gradient into a flat, unmodifiable list of quad cells sized for how large the mesh
 * appears on screen, and caches the result. resolve rounds the pixel size and device scale into
 * buckets and looks the key up in a shared access-ordered map. On a miss it runs tessellate
 * outside the lock, which walks every patch and recursively splits it into four while a curved
 * patch bends away from a straight quad by more than the pixel tolerance. Cell corners are mapped
 * into whole-mesh coordinates and carry bilinearly interpolated premultiplied colors.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.paint.GuiMeshGradient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Adaptive patch tessellator with an immutable geometry cache. */
final class GuiMeshTessellator {
    /**
     * Corners run top-left, bottom-left, bottom-right, top-right, matching the p00, p01, p11, p10
     * order that subdivide fills in, and each color belongs to the corner at the same position.
     */
    record Cell(GuiMeshGradient.Point topLeft, GuiMeshGradient.Point bottomLeft,
            GuiMeshGradient.Point bottomRight, GuiMeshGradient.Point topRight,
            RenderColor topLeftColor, RenderColor bottomLeftColor,
            RenderColor bottomRightColor, RenderColor topRightColor) {}

    /**
     * Record equality compares the mesh with its own equals, so two resolves whose sizes round to
     * the same 8-pixel buckets share one entry.
     */
    private record CacheKey(GuiMeshGradient mesh, int pixelWidthBucket,
            int pixelHeightBucket, int scaleBucket) {}

    private static final int MAX_CACHE_ENTRIES = 128;
    private static final float MAX_ERROR_PIXELS = 0.35f;
    /**
     * Access order is on, so get moves an entry to the end and the first iterated entry is the
     * least recently used one, which is what eviction in resolve removes; because get reorders the
     * map, even lookups must hold the lock.
     */
    private static final Map<CacheKey, List<Cell>> CACHE = new LinkedHashMap<>(32, 0.75f, true);

    private GuiMeshTessellator() {}

    static List<Cell> resolve(GuiMeshGradient mesh, float width, float height, float deviceScale) {
        // Example: width 101.5 at scale 2 is 203 pixels, 203 / 8 rounds to 25, so the bucket is
        // 200, the same as for width 100.
        int pixelWidthBucket = bucket(Math.max(1f, width * Math.abs(deviceScale)));
        int pixelHeightBucket = bucket(Math.max(1f, height * Math.abs(deviceScale)));
        // The scale is kept in sixteenths, so 1.5 becomes 24 and 1.53 also becomes 24.
        int scaleBucket = Math.max(1, Math.round(Math.abs(deviceScale) * 16f));
        CacheKey key = new CacheKey(mesh, pixelWidthBucket, pixelHeightBucket, scaleBucket);
        synchronized (CACHE) {
            List<Cell> cached = CACHE.get(key);
            if (cached != null) return cached;
        }
        // Tessellation runs without the lock so slow work does not block other callers; two
        // threads may both build a list for the same key.
        List<Cell> generated = tessellate(mesh, pixelWidthBucket, pixelHeightBucket);
        synchronized (CACHE) {
            // A list stored meanwhile by another thread wins, so every caller for a key receives
            // the same list instance.
            List<Cell> raced = CACHE.get(key);
            if (raced != null) return raced;
            CACHE.put(key, generated);
            // Removes least recently used entries until at most MAX_CACHE_ENTRIES remain.
            while (CACHE.size() > MAX_CACHE_ENTRIES) {
                CACHE.remove(CACHE.entrySet().iterator().next().getKey());
            }
            return generated;
        }
    }

    static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    static int cachedEntryCount() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }

    /**
     * minimumSpan limits recursion depth: with quality 8 spans go 1, 0.5, 0.25, 0.125 and stop
     * there because 0.125 is not greater than 0.125, giving at most 64 cells per patch.
     */
    private static List<Cell> tessellate(GuiMeshGradient mesh, float pixelWidth, float pixelHeight) {
        List<Cell> cells = new ArrayList<>();
        float patchPixelWidth = pixelWidth / mesh.columns();
        float patchPixelHeight = pixelHeight / mesh.rows();
        float minimumSpan = 1f / mesh.quality();
        for (int row = 0; row < mesh.rows(); row++) {
            for (int column = 0; column < mesh.columns(); column++) {
                GuiMeshGradient.Patch patch = mesh.patch(column, row);
                subdivide(mesh, patch, column, row, 0f, 0f, 1f, 1f,
                        patchPixelWidth, patchPixelHeight, minimumSpan, cells);
            }
        }
        // The copy is unmodifiable, which lets one cached list be handed to many callers.
        return List.copyOf(cells);
    }

    private static void subdivide(GuiMeshGradient mesh, GuiMeshGradient.Patch patch,
            int column, int row, float u0, float v0, float u1, float v1,
            float patchPixelWidth, float patchPixelHeight, float minimumSpan, List<Cell> cells) {
        GuiMeshGradient.Point p00 = patch.point(u0, v0);
        GuiMeshGradient.Point p01 = patch.point(u0, v1);
        GuiMeshGradient.Point p11 = patch.point(u1, v1);
        GuiMeshGradient.Point p10 = patch.point(u1, v0);
        // Patches that are not curved always become a single cell, whatever their size.
        if (patch.curved() && Math.max(u1 - u0, v1 - v0) > minimumSpan
                && geometricError(patch, u0, v0, u1, v1, p00, p01, p11, p10,
                patchPixelWidth, patchPixelHeight) > MAX_ERROR_PIXELS) {
            float middleU = (u0 + u1) * 0.5f;
            float middleV = (v0 + v1) * 0.5f;
            // Children are emitted depth first in the order low-u low-v, high-u low-v, high-u
            // high-v, low-u high-v.
            subdivide(mesh, patch, column, row, u0, v0, middleU, middleV,
                    patchPixelWidth, patchPixelHeight, minimumSpan, cells);
            subdivide(mesh, patch, column, row, middleU, v0, u1, middleV,
                    patchPixelWidth, patchPixelHeight, minimumSpan, cells);
            subdivide(mesh, patch, column, row, middleU, middleV, u1, v1,
                    patchPixelWidth, patchPixelHeight, minimumSpan, cells);
            subdivide(mesh, patch, column, row, u0, middleV, middleU, v1,
                    patchPixelWidth, patchPixelHeight, minimumSpan, cells);
            return;
        }
        cells.add(new Cell(
                global(mesh, column, row, p00), global(mesh, column, row, p01),
                global(mesh, column, row, p11), global(mesh, column, row, p10),
                color(patch, u0, v0), color(patch, u0, v1),
                color(patch, u1, v1), color(patch, u1, v0)));
    }

    /**
     * Compares the true patch point at the centre and at the four edge midpoints with the
     * straight-line average of the corners, measured in patch pixels, and returns the largest gap;
     * for example a 0.01 offset along u with a 50-pixel-wide patch gives 0.5, above the 0.35
     * limit, so the cell is split.
     */
    private static float geometricError(GuiMeshGradient.Patch patch, float u0, float v0,
            float u1, float v1, GuiMeshGradient.Point p00, GuiMeshGradient.Point p01,
            GuiMeshGradient.Point p11, GuiMeshGradient.Point p10,
            float pixelWidth, float pixelHeight) {
        float middleU = (u0 + u1) * 0.5f;
        float middleV = (v0 + v1) * 0.5f;
        float error = distance(patch.point(middleU, middleV), average(p00, p01, p11, p10),
                pixelWidth, pixelHeight);
        error = Math.max(error, distance(patch.point(middleU, v0), average(p00, p10), pixelWidth, pixelHeight));
        error = Math.max(error, distance(patch.point(middleU, v1), average(p01, p11), pixelWidth, pixelHeight));
        error = Math.max(error, distance(patch.point(u0, middleV), average(p00, p01), pixelWidth, pixelHeight));
        error = Math.max(error, distance(patch.point(u1, middleV), average(p10, p11), pixelWidth, pixelHeight));
        return error;
    }

    /**
     * Example: point x 0.5 in column 2 of a 4-column mesh maps to (2 + 0.5) / 4 = 0.625.
     */
    private static GuiMeshGradient.Point global(GuiMeshGradient mesh, int column, int row,
            GuiMeshGradient.Point point) {
        return new GuiMeshGradient.Point((column + point.x()) / mesh.columns(),
                (row + point.y()) / mesh.rows());
    }

    /**
     * Bilinear blend: the top and bottom edges are interpolated by u first, then the two results
     * by v, all in premultiplied form.
     */
    private static RenderColor color(GuiMeshGradient.Patch patch, float u, float v) {
        int top = GuiEffectMath.lerpColorPremultiplied(
                patch.topLeft().argb(), patch.topRight().argb(), u);
        int bottom = GuiEffectMath.lerpColorPremultiplied(
                patch.bottomLeft().argb(), patch.bottomRight().argb(), u);
        return RenderColor.argb(GuiEffectMath.lerpColorPremultiplied(top, bottom, v));
    }

    private static GuiMeshGradient.Point average(GuiMeshGradient.Point first,
            GuiMeshGradient.Point second) {
        return new GuiMeshGradient.Point((first.x() + second.x()) * 0.5f, (first.y() + second.y()) * 0.5f);
    }

    private static GuiMeshGradient.Point average(GuiMeshGradient.Point first,
            GuiMeshGradient.Point second, GuiMeshGradient.Point third, GuiMeshGradient.Point fourth) {
        return new GuiMeshGradient.Point((first.x() + second.x() + third.x() + fourth.x()) * 0.25f,
                (first.y() + second.y() + third.y() + fourth.y()) * 0.25f);
    }

    /**
     * Each axis is scaled separately because a patch can cover different pixel widths and heights.
     */
    private static float distance(GuiMeshGradient.Point actual,
            GuiMeshGradient.Point expected, float pixelWidth, float pixelHeight) {
        float x = (actual.x() - expected.x()) * pixelWidth;
        float y = (actual.y() - expected.y()) * pixelHeight;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Rounds to the nearest multiple of 8 with a floor of 8; 3 pixels rounds to 0 and becomes 8.
     */
    private static int bucket(float pixels) {
        return Math.max(8, Math.round(pixels / 8f) * 8);
    }
}
