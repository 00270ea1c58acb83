/*
 * Caches rasterized glyph bitmaps in up to eight 1024×1024 RGBA texture pages and returns their
 * texel rectangles and UVs. resolve turns size, effect padding and style into a GlyphKey. On a
 * miss it rasterizes through the native font store, shelf-packs the bitmap with a one-texel
 * border, copies it into the page's CPU image and marks a dirty rectangle. uploadDirty must run
 * afterwards to push those rectangles to the GPU. When every page is full, the least recently used
 * unpinned page is evicted and held as the retired page until safeBoundary unpins all pages and
 * closes it.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * GPU cache of rasterized glyphs, packed with one texel of padding on each side into
 * fixed-size atlas pages.
 */
final class GuiGlyphAtlas implements AutoCloseable {
    static final int PAGE_SIZE = 1024;
    static final int MAX_PAGES = 8;
    /**
     * 1024 × 1024 texels × 4 bytes is 4,194,304 bytes per page, so eight pages cap live pages at
     * 33,554,432 bytes; a retired page still waiting to close is not counted.
     */
    static final long PAGE_BYTES = (long) PAGE_SIZE * PAGE_SIZE * 4;
    static final long MAX_ACTIVE_BYTES = PAGE_BYTES * MAX_PAGES;

    private final GuiFontTelemetry telemetry;
    /**
     * Each entry points at its page, and eviction removes that page's entries here, so no cached
     * entry refers to a page that has left the live list.
     */
    private final Map<GlyphKey, GlyphEntry> glyphs = new HashMap<>();
    private final List<Page> pages = new ArrayList<>(MAX_PAGES);
    /**
     * An evicted page kept open until safeBoundary; at most one exists at a time.
     */
    private Page retiredPage;
    /**
     * Counter stamped onto a page's lastAccess on every hit, insert or pin; eviction picks the
     * page with the smallest stamp.
     */
    private long accessClock;
    private boolean closed;

    GuiGlyphAtlas(GuiFontTelemetry telemetry) {
        this.telemetry = telemetry;
    }

    synchronized GlyphEntry resolve(GuiTextLayout.PositionedGlyph glyph, float deviceScale) {
        if (closed || glyph.face() == null) {
            return null;
        }
        // Bucketing the device pixel size lets nearby scales share one raster: 16 at scale 1.25
        // gives 20, while 45 rounds to 46.
        int pixelSize = pixelBucket(glyph.fontSize() * deviceScale);
        // The padding is the largest over all paint spans, with the bucketed-to-logical size ratio
        // as the scale; a glyph with no spans gets 0.
        int effectRange = glyph.paintSpans().stream()
                .mapToInt(span -> effectRange(span.style(), pixelSize / glyph.fontSize()))
                .max()
                .orElse(0);
        GuiTextStyle style = glyph.style();
        // Every style property that can change the raster is in the key, so two glyphs share an
        // entry only when all of these match.
        GlyphKey key = new GlyphKey(glyph.face(), glyph.glyphId(), pixelSize, effectRange,
                style.weight(), style.stretch(), style.slant(), style.obliqueAngleDegrees(), style.opticalSizing(),
                style.fontSize(), style.synthesis(), style.variationAxes(), style.antialiasing());
        GlyphEntry cached = glyphs.get(key);
        if (cached != null) {
            // A hit refreshes the page's recency rather than the entry's, because eviction works
            // per page.
            cached.page.lastAccess = ++accessClock;
            return cached;
        }
        GuiNativeFontStore store = GuiTextEngine.store();
        if (store == null) {
            return null;
        }
        GuiNativeFontStore.NativeFace face = store.loadedFace(glyph.face());
        if (face == null) {
            return null;
        }
        GuiNativeFontStore.RasterizedGlyph bitmap;
        // A rasterization failure is logged and becomes a null result, so only that glyph is
        // dropped.
        try {
            bitmap = face.rasterize(glyph.glyphId(), pixelSize, glyph.style(), effectRange);
        } catch (RuntimeException error) {
            Renderlib.LOGGER.warn("Failed to rasterize GUI glyph {} from {}",
                    glyph.glyphId(), glyph.face().source(), error);
            return null;
        }
        // A bitmap that cannot fit with its two border texels inside one page is never cached, and
        // the caller gets null.
        if (bitmap.width() > PAGE_SIZE - 2 || bitmap.height() > PAGE_SIZE - 2) {
            return null;
        }
        Page page = pageFor(bitmap.width() + 2, bitmap.height() + 2);
        if (page == null) {
            return null;
        }
        Rect rect = page.packer.allocate(bitmap.width() + 2, bitmap.height() + 2);
        if (rect == null) {
            return null;
        }
        // The bitmap sits one texel inside the allocated rectangle, leaving a border ring around
        // it; for a 10×16 bitmap in a 12×18 rect at (1,1), texels cover (2,2) to (11,17) and u0 is
        // 2/1024.
        int x = rect.x + 1;
        int y = rect.y + 1;
        writeBitmap(page, x, y, bitmap);
        GlyphEntry entry = new GlyphEntry(page, x, y, bitmap.width(), bitmap.height(),
                bitmap.bearingX(), bitmap.bearingTop(), bitmap.inkLeft(), bitmap.inkRight(),
                x / (float) PAGE_SIZE, y / (float) PAGE_SIZE,
                (x + bitmap.width()) / (float) PAGE_SIZE, (y + bitmap.height()) / (float) PAGE_SIZE,
                effectRange);
        glyphs.put(key, entry);
        page.lastAccess = ++accessClock;
        return entry;
    }

    /**
     * Each page pushes at most one bounding rectangle per call, so this must run after resolve
     * writes and before the pages are sampled, or new glyphs read stale texels.
     */
    synchronized void uploadDirty() {
        for (Page page : pages) {
            page.uploadDirty(telemetry);
        }
    }

    /**
     * A pinned page is skipped by eviction until the next safeBoundary, and pinning also counts as
     * an access.
     */
    synchronized void pin(Page page) {
        page.pinned = true;
        page.lastAccess = ++accessClock;
    }

    /**
     * Unpins every page and closes the retired page; only after this can pageFor evict again.
     */
    synchronized void safeBoundary() {
        for (Page page : pages) {
            page.pinned = false;
        }
        if (retiredPage != null) {
            retiredPage.close();
            retiredPage = null;
        }
    }

    /**
     * Only map entries are dropped; texels and packed space stay in place, so a glyph requested
     * again is rasterized into new space.
     */
    synchronized void invalidateSource(GuiFontSource source) {
        glyphs.entrySet().removeIf(entry -> entry.getKey().face().source().equals(source));
    }

    synchronized int pageCount() {
        return pages.size();
    }

    /**
     * Counts only live pages, so the retired page is excluded.
     */
    synchronized long activeBytes() {
        return pages.size() * PAGE_BYTES;
    }

    /**
     * Returns false for a page that was evicted or belongs to a closed atlas.
     */
    synchronized boolean contains(Page page) {
        return !closed && pages.contains(page);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Page page : pages) {
            page.close();
        }
        pages.clear();
        if (retiredPage != null) {
            retiredPage.close();
            retiredPage = null;
        }
        glyphs.clear();
        updateTelemetry();
    }

    /**
     * Tries the first existing page whose packer fits the padded size, then a new page while fewer
     * than MAX_PAGES exist, then eviction; it returns null while a retired page waits or when
     * every page is pinned.
     */
    private Page pageFor(int width, int height) {
        for (Page page : pages) {
            if (page.packer.canAllocate(width, height)) {
                return page;
            }
        }
        if (pages.size() < MAX_PAGES) {
            Page created = new Page();
            pages.add(created);
            updateTelemetry();
            return created;
        }
        // Only one evicted page may wait for the next safe boundary before it is closed.
        if (retiredPage != null) {
            return null;
        }
        long[] access = new long[pages.size()];
        int[] pinned = new int[pages.size()];
        for (int index = 0; index < pages.size(); index++) {
            access[index] = pages.get(index).lastAccess;
            pinned[index] = pages.get(index).pinned ? 1 : 0;
        }
        int victimIndex = evictionCandidate(access, pinned);
        if (victimIndex < 0) {
            return null;
        }
        Page victim = pages.get(victimIndex);
        pages.remove(victim);
        // The victim's entries are purged before it becomes the retired page, so resolve stops
        // handing out its coordinates while its texture stays open until safeBoundary.
        glyphs.entrySet().removeIf(entry -> entry.getValue().page == victim);
        retiredPage = victim;
        telemetry.pageEvictions.increment();
        Page replacement = new Page();
        pages.add(replacement);
        updateTelemetry();
        return replacement;
    }

    /**
     * Returns the unpinned index with the smallest stamp, keeping the earliest on ties, or -1 when
     * the arrays are empty or all pinned; for access {5,2,9} and pinned {0,1,0} it returns 0.
     */
    static int evictionCandidate(long[] lastAccess, int[] pinned) {
        if (lastAccess.length != pinned.length) {
            throw new IllegalArgumentException("Residency arrays must have equal length");
        }
        int victim = -1;
        for (int index = 0; index < lastAccess.length; index++) {
            if (pinned[index] == 0
                    && (victim < 0 || lastAccess[index] < lastAccess[victim])) {
                victim = index;
            }
        }
        return victim;
    }

    /**
     * Repacks the raster's RGBA byte order into ARGB ints for the page image; only the glyph
     * rectangle, not its border, is marked dirty.
     */
    private void writeBitmap(Page page, int x, int y, GuiNativeFontStore.RasterizedGlyph bitmap) {
        byte[] rgba = bitmap.rgba();
        for (int row = 0; row < bitmap.height(); row++) {
            for (int column = 0; column < bitmap.width(); column++) {
                int source = (row * bitmap.width() + column) * 4;
                int red = Byte.toUnsignedInt(rgba[source]);
                int green = Byte.toUnsignedInt(rgba[source + 1]);
                int blue = Byte.toUnsignedInt(rgba[source + 2]);
                int alpha = Byte.toUnsignedInt(rgba[source + 3]);
                page.texture.getPixels().setPixel(x + column, y + row,
                        (alpha << 24) | (red << 16) | (green << 8) | blue);
            }
        }
        page.markDirty(x, y, bitmap.width(), bitmap.height());
    }

    private void updateTelemetry() {
        telemetry.atlasPages = pages.size();
        telemetry.atlasBytes = activeBytes();
    }

    /**
     * Sizes up to 32 stay exact with a floor of 6, sizes up to 64 snap to even values, and larger
     * ones snap to multiples of 4 capped at 512; NaN or infinite input gives 18. For example 130
     * gives round(32.5) = 33, times 4 = 132.
     */
    static int pixelBucket(float effectivePixels) {
        if (!Float.isFinite(effectivePixels)) {
            return 18;
        }
        int rounded = Math.round(effectivePixels);
        if (rounded <= 32) {
            return Math.max(6, rounded);
        }
        if (rounded <= 64) {
            return Math.round(rounded / 2.0F) * 2;
        }
        return Math.min(512, Math.round(rounded / 4.0F) * 4);
    }

    /**
     * The need is the larger of the stroke width and, for each shadow, blur × 3 + spread + the
     * larger absolute offset. It is then scaled, given 2 extra pixels and rounded up to 4, 8, 16,
     * 32 or 64. Blur 2, spread 1 and offset (3,-4) at scale 1 need 13 and land in 16.
     */
    static int effectRange(GuiTextStyle style, float deviceScale) {
        float requested = style.stroke() == null ? 0 : style.stroke().width();
        for (GuiTextShadow shadow : style.shadows()) {
            requested = Math.max(requested, shadow.blur() * 3 + shadow.spread()
                    + Math.max(Math.abs(shadow.offsetX()), Math.abs(shadow.offsetY())));
        }
        if (requested <= 0) {
            return 0;
        }
        int pixels = Math.max(1, (int) Math.ceil(requested * deviceScale + 2));
        for (int bucket : new int[] {4, 8, 16, 32, 64}) {
            if (pixels <= bucket) {
                return bucket;
            }
        }
        return 64;
    }

    static List<InkInterval> inkIntervals(GlyphEntry glyph, float rowTop, float rowBottom) {
        // Adding bearingTop converts the baseline-relative band into bitmap rows, and pixels come
        // from the CPU copy of the page, so this works before upload.
        int firstRow = Math.max(0, (int) Math.floor(rowTop + glyph.bearingTop));
        int lastRow = Math.min(glyph.height - 1, (int) Math.ceil(rowBottom + glyph.bearingTop));
        if (lastRow < firstRow) {
            return List.of();
        }
        ArrayList<InkInterval> intervals = new ArrayList<>();
        NativeImage image = glyph.page.texture.getPixels();
        int start = -1;
        // The extra pass at x == width closes a run that reaches the right edge.
        for (int x = 0; x <= glyph.width; x++) {
            boolean covered = false;
            if (x < glyph.width) {
                for (int row = firstRow; row <= lastRow; row++) {
                    int pixel = image.getPixel(glyph.x + x, glyph.y + row);
                    // A column counts as ink when any row's three colour bytes sum to more than 30
                    // out of 765.
                    int coverage = ((pixel >>> 16) & 0xff) + ((pixel >>> 8) & 0xff) + (pixel & 0xff);
                    if (coverage > 30) {
                        covered = true;
                        break;
                    }
                }
            }
            if (covered && start < 0) {
                start = x;
            } else if (!covered && start >= 0) {
                // Adding bearingX gives pen-relative ranges, with the end exclusive.
                intervals.add(new InkInterval(glyph.bearingX + start, glyph.bearingX + x));
                start = -1;
            }
        }
        return List.copyOf(intervals);
    }

    record InkInterval(float start, float end) { }

    record GlyphEntry(Page page, int x, int y, int width, int height, int bearingX, int bearingTop,
                      int inkLeft, int inkRight, float u0, float v0, float u1, float v1,
                      int effectRange) {
    }

    record GlyphKey(GuiFontFace face, int glyphId, int pixelSize, int effectRange,
                    float weight, float stretch, GuiTextStyle.FontSlant slant, float obliqueAngle,
                    GuiTextStyle.OpticalSizing opticalSizing, float opticalSize,
                    Set<GuiTextStyle.FontSynthesis> synthesis, Map<String, Float> axes,
                    GuiTextAntialiasing antialiasing) {
        /**
         * Immutable copies keep the key's hash and equality fixed even if the caller later changes
         * the style's set or map.
         */
        GlyphKey {
            synthesis = Set.copyOf(synthesis);
            axes = Map.copyOf(axes);
        }
    }

    static final class Page implements AutoCloseable {
        private final AtlasTexture texture = new AtlasTexture();
        private final PagePacker packer = new PagePacker(PAGE_SIZE, PAGE_SIZE);
        private final DirtyRegion dirty = new DirtyRegion(PAGE_SIZE, PAGE_SIZE);
        private boolean pinned;
        private long lastAccess;

        private Page() {
            // Pixel (0,0) is reserved as opaque white; the packer starts allocating at (1,1).
            texture.getPixels().setPixel(0, 0, 0xFFFFFFFF);
            markDirty(0, 0, 1, 1);
        }

        GpuTextureView textureView() {
            return texture.getTextureView();
        }

        GpuSampler sampler() {
            return texture.getSampler();
        }

        private void markDirty(int x, int y, int width, int height) {
            dirty.include(x, y, width, height);
        }

        /**
         * Uploads and clears the accumulated box; telemetry counts the whole box, which can
         * include untouched texels between separate writes.
         */
        private void uploadDirty(GuiFontTelemetry telemetry) {
            Rect region = dirty.take();
            if (region == null) {
                return;
            }
            texture.uploadRect(region.x, region.y, region.width, region.height);
            telemetry.uploadCount.increment();
            telemetry.uploadedBytes.add((long) region.width * region.height * 4L);
        }

        @Override
        public void close() {
            texture.close();
        }
    }

    static final class PagePacker {
        private final int width;
        private final int height;
        private int x = 1;
        private int y = 1;
        private int rowHeight;

        PagePacker(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * A request fits either on the current row at x or on a new row below the tallest item of
         * that row. Width or height of 1024 or more never fits, because row and column 0 are
         * unused. At x=1000, y=1 and rowHeight 20, a 30×10 request misses the row but fits a new
         * row at y=21.
         */
        boolean canAllocate(int requestedWidth, int requestedHeight) {
            if (requestedWidth > width - 1 || requestedHeight > height - 1) {
                return false;
            }
            if (x + requestedWidth <= width && y + requestedHeight <= height) {
                return true;
            }
            return y + rowHeight + requestedHeight <= height;
        }

        Rect allocate(int requestedWidth, int requestedHeight) {
            if (!canAllocate(requestedWidth, requestedHeight)) {
                return null;
            }
            // A new row starts only when the current row is too narrow, and space is never
            // reclaimed, so a page only fills.
            if (x + requestedWidth > width) {
                x = 1;
                y += rowHeight;
                rowHeight = 0;
            }
            Rect result = new Rect(x, y, requestedWidth, requestedHeight);
            x += requestedWidth;
            rowHeight = Math.max(rowHeight, requestedHeight);
            return result;
        }
    }

    record Rect(int x, int y, int width, int height) {
    }

    /**
     * Keeps the bounding box of written rectangles, clamped to the page. clear inverts the box, so
     * the first include sets it and an empty box makes take return null.
     */
    static final class DirtyRegion {
        private final int limitWidth;
        private final int limitHeight;
        private int x0;
        private int y0;
        private int x1;
        private int y1;

        DirtyRegion(int limitWidth, int limitHeight) {
            this.limitWidth = limitWidth;
            this.limitHeight = limitHeight;
            clear();
        }

        void include(int x, int y, int width, int height) {
            if (width <= 0 || height <= 0) {
                return;
            }
            // Sizes of zero or less are ignored above; including (2,2,10,16) and then (20,2,5,5)
            // gives a box from (2,2) to (25,18).
            x0 = Math.min(x0, Math.max(0, x));
            y0 = Math.min(y0, Math.max(0, y));
            x1 = Math.max(x1, Math.min(limitWidth, x + width));
            y1 = Math.max(y1, Math.min(limitHeight, y + height));
        }

        Rect take() {
            if (x1 <= x0 || y1 <= y0) {
                return null;
            }
            Rect result = new Rect(x0, y0, x1 - x0, y1 - y0);
            clear();
            return result;
        }

        private void clear() {
            x0 = limitWidth;
            y0 = limitHeight;
            x1 = 0;
            y1 = 0;
        }
    }

    private static final class AtlasTexture extends DynamicTexture {
        private AtlasTexture() {
            super("RenderLib browser text atlas", PAGE_SIZE, PAGE_SIZE, true);
            // Clamp-to-edge sampling with linear filtering.
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }

        private void uploadRect(int x, int y, int width, int height) {
            // Copies the sub-rectangle of the CPU image to the same offset in the GPU texture.
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToTexture(texture, getPixels(), 0, 0, x, y, width, height, x, y);
        }
    }
}
