/*
 * Loads font files into native FreeType and HarfBuzz objects, caches them per face descriptor, and
 * uses them to check glyph coverage, shape text into positioned glyphs and rasterize glyphs into
 * padded RGBA bitmaps. A store is created through one of the open factories, which return null
 * when the native libraries cannot start. A face lookup first passes a policy check, which is
 * remembered per policy and descriptor, then reads bytes from a resource, a file path or the
 * remote cache, checks size and residency budgets, and builds a NativeFace that owns the off-heap
 * bytes and the native handles made from them. Callers pick a face with match, then call shape and
 * rasterize on it; each NativeFace keeps its own LRU of shaped runs and tracks which axes and
 * pixel size are applied. Store methods synchronize on the store and face methods on the face, and
 * close releases every face before the FreeType library.
 */
package com.lannonia.api.gui;

import com.ibm.icu.lang.UScript;
import com.lannonia.Renderlib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.CLongBuffer;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FT_MM_Var;
import org.lwjgl.util.freetype.FT_Var_Axis;
import org.lwjgl.util.freetype.FreeType;
import org.lwjgl.util.harfbuzz.HarfBuzz;
import org.lwjgl.util.harfbuzz.hb_feature_t;
import org.lwjgl.util.harfbuzz.hb_glyph_extents_t;
import org.lwjgl.util.harfbuzz.hb_glyph_info_t;
import org.lwjgl.util.harfbuzz.hb_glyph_position_t;
import org.lwjgl.util.harfbuzz.hb_variation_t;

/**
 * Owns one FreeType library handle and every face created from it; once closed, face lookups
 * return null and no new faces load.
 */
final class GuiNativeFontStore implements AutoCloseable {
    /**
     * Upper bound on one font file; loaders read one byte more than this so an oversized file is
     * caught by the length check in load instead of being silently cut short.
     */
    private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    /**
     * Cap on faces that loaded successfully; failure placeholders do not count toward it.
     */
    private static final int MAX_FACES = 64;
    /**
     * Cap on the summed capacity of all live font byte buffers, as tracked in nativeBytes.
     */
    private static final long MAX_NATIVE_BYTES = 128L * 1024L * 1024L;
    /**
     * Static, so the native-unavailable warning is written at most once across all stores that
     * fail to open.
     */
    private static final AtomicBoolean NATIVE_FAILURE_LOGGED = new AtomicBoolean();

    private final FontBytesLoader loader;
    private final GuiFontTelemetry telemetry;
    private final long freeTypeLibrary;
    /**
     * Insertion-ordered cache of faces, including failure placeholders so a rejected font is not
     * reloaded on every lookup; eviction walks it from the oldest entry.
     */
    private final Map<GuiFontFace, NativeFace> faces = new LinkedHashMap<>();
    /**
     * Policy and descriptor pairs that already passed a policy check; a hit skips policy.permits
     * on later lookups. Only the key set matters, since every stored value is TRUE.
     */
    private final Map<AuthorizationKey, Boolean> authorizations = new LinkedHashMap<>();
    /**
     * Sum of fontBytes capacities for the non-failed faces in faces; added when a face is cached
     * and subtracted when its source is invalidated.
     */
    private long nativeBytes;
    private boolean closed;

    private GuiNativeFontStore(
            FontBytesLoader loader,
            GuiFontTelemetry telemetry,
            long freeTypeLibrary
    ) {
        this.loader = loader;
        this.telemetry = telemetry;
        this.freeTypeLibrary = freeTypeLibrary;
    }

    /**
     * Production factory: each resource is read with a cap of MAX_FILE_BYTES + 1, so a 40 MiB file
     * yields 32 MiB + 1 bytes and load rejects it by length.
     */
    static GuiNativeFontStore open(ResourceManager resources, GuiFontTelemetry telemetry) {
        return open(resourceId -> {
            try (InputStream input = resources.open(resourceId)) {
                return input.readNBytes(MAX_FILE_BYTES + 1);
            }
        }, telemetry);
    }

    /**
     * Test factory backed by an in-memory map. A missing identifier becomes an IOException, which
     * face() logs and caches as a failed face, and each call returns a clone of the stored array.
     */
    static GuiNativeFontStore openForTesting(Map<Identifier, byte[]> resources, GuiFontTelemetry telemetry) {
        return open(resourceId -> {
            byte[] bytes = resources.get(resourceId);
            if (bytes == null) {
                throw new IOException("Missing test font resource " + resourceId);
            }
            return bytes.clone();
        }, telemetry);
    }

    /**
     * Forces the FreeType and HarfBuzz native libraries to load before initialising FreeType, so a
     * missing or broken binary is caught here. Any Throwable, link errors included, marks
     * telemetry NATIVE_UNAVAILABLE and returns null, so callers must treat a null store as the
     * signal to use the fallback renderer.
     */
    private static GuiNativeFontStore open(FontBytesLoader loader, GuiFontTelemetry telemetry) {
        try {
            FreeType.getLibrary();
            HarfBuzz.getLibrary();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer library = stack.mallocPointer(1);
                int status = FreeType.FT_Init_FreeType(library);
                if (status != 0) {
                    throw new IllegalStateException("FT_Init_FreeType failed with error " + status);
                }
                // The library handle is read out of the stack-allocated pointer before the stack
                // frame is popped.
                return new GuiNativeFontStore(loader, telemetry, library.get(0));
            }
        } catch (Throwable error) {
            telemetry.status = GuiFontStats.Status.NATIVE_UNAVAILABLE;
            if (NATIVE_FAILURE_LOGGED.compareAndSet(false, true)) {
                Renderlib.LOGGER.warn("Browser-grade GUI text is unavailable; using the Minecraft font renderer", error);
            }
            return null;
        }
    }

    /**
     * Walks the style's family in its own match order and returns the first face that loads under
     * the policy and has a glyph for every non-ignorable code point in text[start, end). One
     * missing character moves the search on to the next candidate, and null means no candidate
     * covers the whole range.
     */
    synchronized NativeFace match(GuiTextStyle style, String text, int start, int end, GuiFontPolicy policy) {
        for (GuiFontFace candidate : style.family().matchOrder(style)) {
            NativeFace face = face(candidate, policy);
            if (face != null && face.supports(text, start, end)) {
                return face;
            }
        }
        return null;
    }

    /**
     * Overload limited to GuiFontPolicy.RESOURCE_ONLY.
     */
    synchronized NativeFace match(GuiTextStyle style, String text, int start, int end) {
        return match(style, text, start, end, GuiFontPolicy.RESOURCE_ONLY);
    }

    /**
     * Returns a cached or newly loaded face, or null when the store is closed, the policy refuses
     * the source, loading produced no bytes, or the face failed. Failures are cached as
     * placeholders, so a font that once threw is not retried until its source is invalidated or
     * the placeholder is evicted; a null from load is not cached and is tried again on the next
     * call.
     */
    synchronized NativeFace face(GuiFontFace descriptor, GuiFontPolicy policy) {
        if (closed) {
            return null;
        }
        AuthorizationKey authorization = new AuthorizationKey(Objects.requireNonNull(policy, "policy"), descriptor);
        // A remembered authorization bypasses the policy, so a pair permitted once stays usable
        // until it is trimmed or its source is invalidated.
        if (!authorizations.containsKey(authorization) && !policy.permits(descriptor.source())) {
            return null;
        }
        // Putting an existing key again does not move it in insertion order, so the trim below
        // drops the earliest-authorized pairs down to 512 entries, not the least recently used
        // ones.
        authorizations.put(authorization, Boolean.TRUE);
        while (authorizations.size() > 256 * 2) {
            authorizations.remove(authorizations.keySet().iterator().next());
        }
        NativeFace cached = faces.get(descriptor);
        if (cached != null) {
            return cached.failed ? null : cached;
        }
        NativeFace face;
        try {
            face = load(descriptor, policy);
            if (face == null) {
                return null;
            }
        } catch (Exception error) {
            Renderlib.LOGGER.warn(
                    "Rejected GUI font face '{}#{}'",
                    descriptor.source(),
                    descriptor.collectionIndex(),
                    error
            );
            face = NativeFace.failure(descriptor);
        }
        // Failure placeholders are stored too; only real faces add their buffer size to the
        // residency total.
        faces.put(descriptor, face);
        if (!face.failed) {
            nativeBytes += face.fontBytes.capacity();
        }
        // Trims only failure placeholders, oldest first. Real faces are capped at 64 by load, so
        // above 128 entries at least 65 are failures and the loop finds one; the null check ends
        // it otherwise.
        while (faces.size() > 128) {
            GuiFontFace evict = faces.entrySet().stream()
                    .filter(entry -> entry.getValue().failed)
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            if (evict == null) {
                break;
            }
            faces.remove(evict);
        }
        return face.failed ? null : face;
    }

    synchronized NativeFace face(GuiFontFace descriptor) {
        return face(descriptor, GuiFontPolicy.RESOURCE_ONLY);
    }

    /**
     * Cache-only lookup: never loads and never checks policy, so it returns only faces an earlier
     * face() call already admitted.
     */
    synchronized NativeFace loadedFace(GuiFontFace descriptor) {
        NativeFace face = faces.get(descriptor);
        return face == null || face.failed ? null : face;
    }

    /**
     * Fetches bytes for the descriptor's source, enforces the file-size and residency budgets,
     * copies the bytes into an off-heap buffer and hands it to createFace. Returns null only when
     * the source yields no bytes; size, budget and native errors are thrown for face() to log and
     * cache as a failure.
     */
    private NativeFace load(GuiFontFace descriptor, GuiFontPolicy policy) throws IOException {
        byte[] loadedFontBytes;
        switch (descriptor.source()) {
            // Resource fonts are read from the font/ folder of their asset's namespace, e.g. asset
            // ns:ui/inter.ttf is read as ns:font/ui/inter.ttf.
            case GuiFontSource.Resource resource -> {
                Identifier resourceId = Identifier.fromNamespaceAndPath(resource.asset().getNamespace(),
                        "font/" + resource.asset().getPath());
                loadedFontBytes = loader.load(resourceId);
            }
            case GuiFontSource.System system -> {
                // Checks the size on disk before opening so a large file is rejected without
                // reading it; the capped read below still bounds a file that grows in between.
                if (Files.size(system.path()) > MAX_FILE_BYTES) {
                    throw new IllegalArgumentException("Font resource exceeds 32 MiB");
                }
                try (InputStream input = Files.newInputStream(system.path())) {
                    loadedFontBytes = input.readNBytes(MAX_FILE_BYTES + 1);
                }
            }
            case GuiFontSource.Remote remote -> loadedFontBytes = GuiRemoteFontCache.bytes(remote, policy);
        }
        byte[] bytes = loadedFontBytes;
        if (bytes == null) {
            return null;
        }
        // Applies to every source and catches the one extra byte read by the capped loaders.
        if (bytes.length > MAX_FILE_BYTES) {
            throw new IllegalArgumentException("Font resource exceeds 32 MiB");
        }
        boolean woff2 = GuiWebFontDecoder.isWoff2(bytes);
        // WOFF2 data skips the OpenType validator and reaches HarfBuzz through the FreeType face.
        bytes = GuiWebFontDecoder.decodeWoff1(bytes, MAX_FILE_BYTES);
        // Budgets are checked before any native allocation: at most 64 live faces, and the new
        // buffer must fit under 128 MiB, e.g. 120 MiB resident plus a 10 MiB font is refused. The
        // check uses the length after decodeWoff1, which is what gets allocated.
        if (faces.values().stream().filter(face -> !face.failed).count() >= MAX_FACES
                || nativeBytes + bytes.length > MAX_NATIVE_BYTES) {
            throw new IllegalStateException("Native font residency budget exhausted (64 faces / 128 MiB)");
        }
        // Off-heap copy that FreeType and HarfBuzz read in place; it must stay allocated for the
        // face's whole life, so it passes to the NativeFace on success and the finally frees it on
        // any failure.
        ByteBuffer fontBytes = MemoryUtil.memAlloc(bytes.length);
        boolean ownershipTransferred = false;
        try {
            // flip sets the limit to the written length and the position to zero, so native calls
            // see exactly the font bytes.
            fontBytes.put(bytes).flip();
            // WOFF2 input gets null metadata; all other input must pass the validator before
            // FreeType parses it.
            GuiOpenTypeValidator.Metadata metadata = woff2
                    ? null
                    : GuiOpenTypeValidator.validate(fontBytes, descriptor.collectionIndex());
            NativeFace loaded = createFace(descriptor, fontBytes, metadata, woff2);
            ownershipTransferred = true;
            return loaded;
        } finally {
            if (!ownershipTransferred) {
                MemoryUtil.memFree(fontBytes);
            }
        }
    }

    /**
     * Builds the FreeType face, then the HarfBuzz blob, face and font over the same buffer, plus
     * axis and x-height data read through FreeType. Any failing step throws, and the finally
     * destroys whatever was already created in reverse order; on success every handle belongs to
     * the returned NativeFace.
     */
    private NativeFace createFace(
            GuiFontFace descriptor,
            ByteBuffer fontBytes,
            GuiOpenTypeValidator.Metadata metadata,
            boolean woff2
    ) {
        FT_Face freeTypeFace = null;
        long blob = 0L;
        long face = 0L;
        long font = 0L;
        boolean ownershipTransferred = false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer output = stack.mallocPointer(1);
            // The collection index selects one face inside a font collection; FreeType keeps
            // reading fontBytes directly, so the buffer must outlive the face.
            int status = FreeType.FT_New_Memory_Face(freeTypeLibrary, fontBytes, descriptor.collectionIndex(), output);
            if (status != 0) {
                throw new IllegalArgumentException("FreeType rejected the font with error " + status);
            }
            freeTypeFace = FT_Face.create(output.get(0));
            // For WOFF2 no blob is made; HarfBuzz reads tables through the FreeType face instead,
            // so hbBlob stays 0 and close skips it.
            blob = woff2 ? 0L : HarfBuzz.hb_blob_create(fontBytes, HarfBuzz.HB_MEMORY_MODE_READONLY, 0L, null);
            if (!woff2 && blob == 0L) {
                throw new IllegalStateException("HarfBuzz could not create a font blob");
            }
            face = woff2
                    ? HarfBuzz.hb_ft_face_create_referenced(freeTypeFace.address())
                    : HarfBuzz.hb_face_create(blob, descriptor.collectionIndex());
            // A zero glyph count is treated as an unusable face even when HarfBuzz returned a
            // handle.
            if (face == 0L || HarfBuzz.hb_face_get_glyph_count(face) == 0) {
                throw new IllegalStateException("HarfBuzz could not create a valid OpenType face");
            }
            font = HarfBuzz.hb_font_create(face);
            // Selects HarfBuzz's built-in OpenType functions for metrics and glyph lookup; a false
            // return aborts creation.
            if (font == 0L || !HarfBuzz.hb_font_set_funcs_using(font, "ot")) {
                throw new IllegalStateException("HarfBuzz OpenType font functions are unavailable");
            }
            // Axis and x-height reads run before ownership is marked, so a throw from either still
            // triggers the cleanup below.
            NativeFace nativeFace = new NativeFace(descriptor, fontBytes, metadata, freeTypeFace, readVariationAxes(freeTypeFace),
                    detectXHeight(freeTypeFace), blob, face, font, telemetry, false);
            ownershipTransferred = true;
            return nativeFace;
        } finally {
            if (!ownershipTransferred) {
                if (font != 0L) {
                    HarfBuzz.hb_font_destroy(font);
                }
                if (face != 0L) {
                    HarfBuzz.hb_face_destroy(face);
                }
                if (blob != 0L) {
                    HarfBuzz.hb_blob_destroy(blob);
                }
                if (freeTypeFace != null) {
                    FreeType.FT_Done_Face(freeTypeFace);
                }
            }
        }
    }

    /**
     * Drops every cached face from the given source, closing it and returning its bytes to the
     * residency budget, and forgets that source's authorizations so the policy is consulted again.
     * Keys are collected first and removed after the loop, because removing while iterating the
     * entry set would throw.
     */
    synchronized void invalidateSource(GuiFontSource source) {
        ArrayList<GuiFontFace> remove = new ArrayList<>();
        for (Map.Entry<GuiFontFace, NativeFace> entry : faces.entrySet()) {
            if (!entry.getKey().source().equals(source)) {
                continue;
            }
            if (!entry.getValue().failed) {
                nativeBytes -= entry.getValue().fontBytes.capacity();
            }
            entry.getValue().close();
            remove.add(entry.getKey());
        }
        remove.forEach(faces::remove);
        authorizations.keySet().removeIf(authorization -> authorization.descriptor.source().equals(source));
    }

    /**
     * Measures the height of the x glyph in unscaled font units as a fraction of the em. Falls
     * back to 0.5 when the em size is zero, the font has no x, the glyph fails to load, or the
     * ratio is not strictly between 0.1 and 1; e.g. an x 1062 units tall in a 2048-unit em gives
     * about 0.519.
     */
    private static float detectXHeight(FT_Face face) {
        int unitsPerEm = Short.toUnsignedInt(face.units_per_EM());
        int glyph = FreeType.FT_Get_Char_Index(face, 'x');
        if (unitsPerEm <= 0 || glyph == 0
                || FreeType.FT_Load_Glyph(face, glyph, FreeType.FT_LOAD_NO_SCALE | FreeType.FT_LOAD_NO_BITMAP) != 0) {
            return 0.5F;
        }
        FT_GlyphSlot slot = face.glyph();
        if (slot == null || slot.metrics() == null) {
            return 0.5F;
        }
        float ratio = (float) slot.metrics().height() / unitsPerEm;
        return Float.isFinite(ratio) && ratio > 0.1F && ratio < 1.0F ? ratio : 0.5F;
    }

    /**
     * Reads the variation axes FreeType reports as tag, minimum, default and maximum. A
     * non-variable font makes FT_Get_MM_Var fail, giving an empty list, which later makes
     * applyFreeTypeAxes a no-op. The FreeType-owned descriptor is released in finally with the
     * store's library handle, and the result is an unmodifiable copy.
     */
    private List<FontAxis> readVariationAxes(FT_Face face) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer output = stack.mallocPointer(1);
            if (FreeType.FT_Get_MM_Var(face, output) != 0 || output.get(0) == 0L) {
                return List.of();
            }
            FT_MM_Var variations = FT_MM_Var.create(output.get(0));
            try {
                FT_Var_Axis.Buffer axes = variations.axis();
                ArrayList<FontAxis> result = new ArrayList<>(variations.num_axis());
                for (int index = 0; index < variations.num_axis(); index++) {
                    FT_Var_Axis axis = axes.get(index);
                    result.add(new FontAxis(
                            tagString((int) axis.tag()),
                            fromFixed(axis.minimum()),
                            fromFixed(axis.def()),
                            fromFixed(axis.maximum())
                    ));
                }
                return List.copyOf(result);
            } finally {
                FreeType.FT_Done_MM_Var(freeTypeLibrary, variations);
            }
        }
    }

    /**
     * Unpacks a four-byte OpenType tag from the high byte down, e.g. the bytes w, g, h, t give the
     * string wght.
     */
    private static String tagString(int tag) {
        return new String(new char[]{
                (char) ((tag >>> 24) & 0xFF),
                (char) ((tag >>> 16) & 0xFF),
                (char) ((tag >>> 8) & 0xFF),
                (char) (tag & 0xFF)
        });
    }

    /**
     * Converts a 16.16 fixed-point value; the cast to int keeps the sign, so 100 << 16 gives 100.0
     * and -(12 << 16) gives -12.0.
     */
    private static float fromFixed(long value) {
        return ((int) value) / 65_536.0F;
    }

    /**
     * Idempotent. Faces are closed before FT_Done_FreeType because each FreeType face belongs to
     * this library; afterwards face() returns null and nativeBytes is zero.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (NativeFace face : faces.values()) {
            face.close();
        }
        faces.clear();
        authorizations.clear();
        nativeBytes = 0L;
        FreeType.FT_Done_FreeType(freeTypeLibrary);
    }

    /**
     * Source of raw bytes for resource fonts; the two factories supply the resource-manager and
     * in-memory versions.
     */
    @FunctionalInterface
    private interface FontBytesLoader {
        byte[] load(Identifier resourceId) throws IOException;
    }

    /**
     * Key for authorizations; record equality means the same descriptor under a different policy
     * is checked again.
     */
    private record AuthorizationKey(GuiFontPolicy policy, GuiFontFace descriptor) {
    }

    /**
     * One shaped glyph with advances and offsets in CSS pixels, y pointing down; unsafeToBreak
     * carries HarfBuzz's unsafe-to-break flag for this glyph.
     */
    record ShapedGlyph(
            int glyphId,
            int cluster,
            float xAdvance,
            float yAdvance,
            float xOffset,
            float yOffset,
            boolean unsafeToBreak,
            GuiGlyphMetrics metrics
    ) {
    }

    /**
     * A shaped run plus the face's line metrics at the size it was shaped for; it is cached and
     * shared, so its glyph list is an unmodifiable copy.
     */
    record ShapedRun(List<ShapedGlyph> glyphs, FontMetrics metrics) {
    }

    /**
     * A padded RGBA glyph image: bearingX and bearingTop place its top-left corner relative to the
     * pen position with bearingTop positive upward, and inkLeft and inkRight bound the unpadded
     * coverage horizontally.
     */
    record RasterizedGlyph(int width, int height, int bearingX, int bearingTop, int inkLeft, int inkRight, byte[] rgba) {
    }

    /**
     * Line metrics in CSS pixels; descent is positive below the baseline and leading is the extra
     * gap from the font's line height.
     */
    record FontMetrics(float ascent, float descent, float leading) {
    }

    /**
     * One loaded face that owns the off-heap font bytes, the FreeType face and the HarfBuzz blob,
     * face and font, or nothing when it is a failure placeholder. Shaping and rasterizing both
     * change the size and variation state of the same FreeType face and HarfBuzz font, so those
     * methods synchronize on the face.
     */
    static final class NativeFace implements AutoCloseable {
        /**
         * Per-face shape cache limits: 128 runs and an estimated 256 KiB.
         */
        private static final int MAX_SHAPED_RUNS = 128;
        private static final long MAX_SHAPED_BYTES = 256L * 1024L;
        private final GuiFontFace descriptor;
        private final ByteBuffer fontBytes;
        private final GuiOpenTypeValidator.Metadata metadata;
        private final FT_Face freeTypeFace;
        private final List<FontAxis> freeTypeAxes;
        private final float xHeightRatio;
        private final long hbBlob;
        private final long hbFace;
        private final long hbFont;
        private final GuiFontTelemetry telemetry;
        private final boolean failed;
        /**
         * Access-ordered through the third argument, so iteration starts at the least recently
         * used run and eviction in shape is LRU.
         */
        private final LinkedHashMap<ShapeKey, ShapedRun> shapedRuns = new LinkedHashMap<>(MAX_SHAPED_RUNS / 4, 0.75F, true);
        /**
         * Running sum of shapeWeight over the cached runs.
         */
        private long shapedBytes;
        /**
         * Pixel size last passed to FT_Set_Pixel_Sizes; 0 forces the next selectSize to set it
         * again.
         */
        private int pixelSize;
        /**
         * Axis values last applied to FreeType; compared in selectSize to skip repeated
         * design-coordinate updates.
         */
        private Map<String, Float> appliedAxes = Map.of();
        private boolean closed;

        private NativeFace(
                GuiFontFace descriptor,
                ByteBuffer fontBytes,
                GuiOpenTypeValidator.Metadata metadata,
                FT_Face freeTypeFace,
                List<FontAxis> freeTypeAxes,
                float xHeightRatio,
                long hbBlob,
                long hbFace,
                long hbFont,
                GuiFontTelemetry telemetry,
                boolean failed
        ) {
            this.descriptor = descriptor;
            this.fontBytes = fontBytes;
            this.metadata = metadata;
            this.freeTypeFace = freeTypeFace;
            this.freeTypeAxes = freeTypeAxes;
            this.xHeightRatio = xHeightRatio;
            this.hbBlob = hbBlob;
            this.hbFace = hbFace;
            this.hbFont = hbFont;
            this.telemetry = telemetry;
            this.failed = failed;
        }

        /**
         * Placeholder cached for a rejected descriptor: it holds no native handles, so supports
         * returns false and close does nothing.
         */
        private static NativeFace failure(GuiFontFace descriptor) {
            return new NativeFace(descriptor, null, null, null, List.of(), 0.5F, 0L, 0L, 0L, null, true);
        }

        GuiFontFace descriptor() {
            return descriptor;
        }

        FT_Face freeTypeFace() {
            return freeTypeFace;
        }

        /**
         * True when every code point in text[start, end) maps to a real glyph; ignorable code
         * points are skipped and an empty range counts as covered. Returns false after close or
         * for a failure placeholder.
         */
        synchronized boolean supports(String text, int start, int end) {
            if (failed || closed) {
                return false;
            }
            // Steps by code point so a surrogate pair is looked up as one character.
            for (int index = start; index < end; ) {
                int codePoint = text.codePointAt(index);
                index += Character.charCount(codePoint);
                if (isIgnorableForCoverage(codePoint)) {
                    continue;
                }
                if (FreeType.FT_Get_Char_Index(freeTypeFace, Integer.toUnsignedLong(codePoint)) == 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Shapes text[start, end) with HarfBuzz and returns glyphs in CSS pixels, reusing a cached
         * run when the same text, range, shaping-relevant style, direction and script were shaped
         * before. Positions come out at a fixed resolution of 64 units per font unit and are
         * scaled to the adjusted CSS size.
         */
        synchronized ShapedRun shape(String text, int start, int end, GuiTextStyle style, boolean rtl,
                int script, float deviceScale) {
            // The key holds the whole text string, not just the substring, and the weight estimate
            // charges for its full length.
            ShapeKey key = new ShapeKey(text, start, end, GuiTextShapingKey.of(style), rtl, script);
            ShapedRun cached = shapedRuns.get(key);
            if (cached != null) {
                telemetry.shapeHits.increment();
                return cached;
            }
            telemetry.shapeMisses.increment();
            long shapingStart = System.nanoTime();
            try {
                // Size after size adjustment; it drives the final conversion to CSS pixels, not
                // the HarfBuzz scale.
                float size = effectiveCssSize(style);
                // Applies the style's variation axes to FreeType and HarfBuzz; the HarfBuzz scale
                // it sets is replaced by shapeScale just below.
                selectSize(1, style);
                int upem = Math.max(1, Short.toUnsignedInt(freeTypeFace.units_per_EM()));
                // Shape at 64x font units, then convert the integral positions to CSS pixels.
                int shapeScale = upem * 64;
                // E.g. a 1000-unit em gives shapeScale 64000, so a 500-unit advance comes back as
                // 32000, and at a 16 px size 32000 * 16 / 64000 = 8 px.
                HarfBuzz.hb_font_set_scale(hbFont, shapeScale, shapeScale);
                long buffer = HarfBuzz.hb_buffer_create();
                if (buffer == 0L) {
                    throw new IllegalStateException("HarfBuzz could not allocate a buffer");
                }
                try {
                    HarfBuzz.hb_buffer_set_cluster_level(buffer,
                            HarfBuzz.HB_BUFFER_CLUSTER_LEVEL_DEFAULT);
                    // Requests HarfBuzz's unsafe-to-concat data in addition to the unsafe-to-break
                    // flag read per glyph below.
                    HarfBuzz.hb_buffer_set_flags(buffer, HarfBuzz.HB_BUFFER_FLAG_PRODUCE_UNSAFE_TO_CONCAT);
                    HarfBuzz.hb_buffer_set_direction(buffer, rtl
                            ? HarfBuzz.HB_DIRECTION_RTL : HarfBuzz.HB_DIRECTION_LTR);
                    // Converts the ICU script code to its four-letter short name, which HarfBuzz
                    // parses into its own script value.
                    String unicodeScript = UScript.getShortName(script);
                    HarfBuzz.hb_buffer_set_script(buffer, HarfBuzz.hb_script_from_string(unicodeScript));
                    // The language comes from the style's locale as a BCP 47 tag, so
                    // language-specific glyph forms can apply.
                    HarfBuzz.hb_buffer_set_language(buffer,
                            HarfBuzz.hb_language_from_string(style.locale().toLanguageTag()));
                    HarfBuzz.hb_buffer_add_utf16(buffer, text, start, end - start);
                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        // The feature array lives in this stack frame, so hb_shape must run inside
                        // it.
                        hb_feature_t.Buffer features = features(style, stack);
                        HarfBuzz.hb_shape(hbFont, buffer, features);
                    }
                    hb_glyph_info_t.Buffer infos = HarfBuzz.hb_buffer_get_glyph_infos(buffer);
                    hb_glyph_position_t.Buffer positions = HarfBuzz.hb_buffer_get_glyph_positions(buffer);
                    // Glyph info and position arrays must be parallel; anything else aborts the
                    // shape and nothing is cached.
                    if (infos == null || positions == null || infos.remaining() != positions.remaining()) {
                        throw new IllegalStateException("HarfBuzz returned invalid glyph buffers");
                    }
                    ArrayList<ShapedGlyph> glyphs = new ArrayList<>(infos.remaining());
                    float scale = size / shapeScale;
                    for (int index = 0; index < infos.remaining(); index++) {
                        hb_glyph_info_t info = infos.get(index);
                        hb_glyph_position_t position = positions.get(index);
                        // HarfBuzz y values grow upward, so y advances and offsets are negated
                        // here to follow screen coordinates.
                        ShapedGlyph shapedGlyph = new ShapedGlyph(
                                info.codepoint(),
                                info.cluster(),
                                position.x_advance() * scale,
                                -position.y_advance() * scale,
                                position.x_offset() * scale,
                                -position.y_offset() * scale,
                                (HarfBuzz.hb_glyph_info_get_glyph_flags(info)
                                        & HarfBuzz.HB_GLYPH_FLAG_UNSAFE_TO_BREAK) != 0,
                                glyphMetrics(info.codepoint(), scale, rtl)
                        );
                        glyphs.add(shapedGlyph);
                    }
                    telemetry.glyphCount.add(glyphs.size());
                    // Line metrics use the adjusted size so they match the glyph scaling.
                    ShapedRun cacheEntry = new ShapedRun(List.copyOf(glyphs), metrics(size));
                    long weight = shapeWeight(key, cacheEntry);
                    // A run heavier than the whole cache budget is returned but never cached;
                    // otherwise it is added and least recently used runs are dropped until both
                    // the run-count and byte limits hold again.
                    if (weight <= MAX_SHAPED_BYTES) {
                        shapedRuns.put(key, cacheEntry);
                        shapedBytes += weight;
                        while (shapedRuns.size() > MAX_SHAPED_RUNS || shapedBytes > MAX_SHAPED_BYTES) {
                            Map.Entry<ShapeKey, ShapedRun> evict = shapedRuns.entrySet().iterator().next();
                            shapedBytes -= shapeWeight(evict.getKey(), evict.getValue());
                            shapedRuns.remove(evict.getKey());
                        }
                    }
                    return cacheEntry;
                } finally {
                    HarfBuzz.hb_buffer_destroy(buffer);
                }
            } finally {
                // Recorded in finally, so shaping time is counted even when a HarfBuzz step
                // throws.
                telemetry.shapingNanos.add(System.nanoTime() - shapingStart);
            }
        }

        /**
         * Rough heap estimate: 192 bytes of fixed overhead, two per UTF-16 unit of the key's text
         * and 112 per glyph; e.g. 20 characters shaped into 18 glyphs weigh 192 + 40 + 2016 =
         * 2248.
         */
        private static long shapeWeight(ShapeKey key, ShapedRun run) {
            return 192L + key.text.length() * 2L + run.glyphs.size() * 112L;
        }

        /**
         * Ink bounds and carets for one glyph at the current HarfBuzz scale, converted with the
         * same factor as the advances; extents are flipped to y-down, sizes made positive, and
         * missing extents give an empty box. Underline values are in font units, so scale * 64,
         * which equals size / units-per-em, converts them, with the position negated so
         * below-baseline is positive and thickness kept at least 0.5 px.
         */
        private GuiGlyphMetrics glyphMetrics(int glyphId, float scale, boolean rtl) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                hb_glyph_extents_t extents = hb_glyph_extents_t.calloc(stack);
                GuiRect ink = HarfBuzz.hb_font_get_glyph_extents(hbFont, glyphId, extents)
                        ? new GuiRect(extents.x_bearing() * scale, -extents.y_bearing() * scale,
                        Math.abs(extents.width()) * scale, Math.abs(extents.height()) * scale)
                        : new GuiRect(0.0F, 0.0F, 0.0F, 0.0F);
                List<Float> carets = GuiOpenTypeCaretReader.read(hbFont, rtl
                        ? HarfBuzz.HB_DIRECTION_RTL : HarfBuzz.HB_DIRECTION_LTR, glyphId, scale);
                float cssScale = scale * 64.0F;
                return new GuiGlyphMetrics(ink,
                        carets,
                        -freeTypeFace.underline_position() * cssScale,
                        Math.max(0.5F, freeTypeFace.underline_thickness() * cssScale));
            }
        }

        /**
         * Derives ascent, descent and leading in CSS pixels from the face's font-unit values,
         * falling back to 80% and 20% of the size when the em size is zero. E.g. em 1000, ascender
         * 800, descender -200 and height 1200 at 16 px give ascent 12.8, descent 3.2 and leading
         * 3.2.
         */
        synchronized FontMetrics metrics(float cssFontSize) {
            int unitsPerEm = Short.toUnsignedInt(freeTypeFace.units_per_EM());
            if (unitsPerEm <= 0) {
                return new FontMetrics(cssFontSize * 0.8F, cssFontSize * 0.2F, 0.0F);
            }
            float scale = cssFontSize / unitsPerEm;
            float ascent = Math.max(0.0F, freeTypeFace.ascender() * scale);
            float descent = Math.max(0.0F, -freeTypeFace.descender() * scale);
            // Leading is never negative: a line height smaller than ascent plus descent gives
            // zero.
            float natural = Math.max(ascent + descent, freeTypeFace.height() * scale);
            return new FontMetrics(ascent, descent, Math.max(0.0F, natural - ascent - descent));
        }

        /**
         * Scales the font size by sizeAdjust over the measured x-height ratio, clamped between a
         * quarter and four times the nominal size; e.g. 16 px with sizeAdjust 0.5 on a face whose
         * ratio is 0.4 gives 20 px. xHeightRatio is always above 0.1, so the division is bounded.
         */
        float effectiveCssSize(GuiTextStyle style) {
            if (style.sizeAdjust() == null) {
                return style.fontSize();
            }
            float adjusted = style.fontSize() * style.sizeAdjust() / xHeightRatio;
            return Math.max(style.fontSize() * 0.25F, Math.min(style.fontSize() * 4.0F, adjusted));
        }

        /**
         * Shape cache key; record equality compares the text by content.
         */
        private record ShapeKey(String text, int start, int end, GuiTextShapingKey style, boolean rtl, int script) {
        }

        /**
         * LCD antialiasing keeps three subpixel channels; every other mode copies one coverage
         * value into red, green and blue. Alpha starts at zero because no blit writes channel 3,
         * and the whole buffer is padded by at least one pixel even when effectRange is 0.
         */
        synchronized RasterizedGlyph rasterize(int glyphId, int pixels, GuiTextStyle style, int effectRange) {
            long rasterizeStart = System.nanoTime();
            try {
                selectSize(pixels, style);
                GuiTextAntialiasing mode = style.antialiasing();
                int renderMode = mode == GuiTextAntialiasing.LCD_RGB
                        || mode == GuiTextAntialiasing.LCD_BGR
                        ? FreeType.FT_RENDER_MODE_LCD : FreeType.FT_RENDER_MODE_NORMAL;
                // Render coverage into a padded RGBA buffer, then write the distance field over it.
                BitmapPlane bitmap = renderPlane(glyphId, renderMode, style);
                // E.g. a bitmap at left 1 and top 10, 8 x 12 pixels, with effectRange 4 spans x
                // -3..13 and y -14..6 measured down from the baseline, a 16 x 20 buffer reported
                // with bearings (-3, 14).
                int padding = Math.max(1, effectRange);
                int left = bitmap.left - padding;
                int top = -bitmap.top - padding;
                int right = bitmap.left + bitmap.width + padding;
                int bottom = -bitmap.top + bitmap.height + padding;
                int width = Math.max(1, right - left);
                int height = Math.max(1, bottom - top);
                // multiplyExact makes an overflowing buffer size throw ArithmeticException instead
                // of wrapping.
                byte[] rgba = new byte[Math.multiplyExact(Math.multiplyExact(width, height), 4)];
                if (bitmap.channels == 3) {
                    blitRgbPlane(rgba, width, height, bitmap, bitmap.left - left, -bitmap.top - top);
                } else {
                    blitPlane(rgba, width, height, bitmap, bitmap.left - left, -bitmap.top - top, 0);
                    blitPlane(rgba, width, height, bitmap, bitmap.left - left, -bitmap.top - top, 1);
                    blitPlane(rgba, width, height, bitmap, bitmap.left - left, -bitmap.top - top, 2);
                }
                GuiGlyphDistanceField.write(rgba, width, height, effectRange);
                return new RasterizedGlyph(width, height, left, -top, bitmap.left,
                        bitmap.left + bitmap.width, rgba);
            } finally {
                telemetry.rasterNanos.add(System.nanoTime() - rasterizeStart);
            }
        }

        /**
         * Loads the outline with embedded bitmaps ignored and light hinting, applies synthetic
         * bold or slant when allowed, renders it and copies FreeType's bitmap into a tightly
         * packed, top-down array. LCD bitmaps report three bytes per pixel in their width, which
         * is divided back to pixels.
         */
        private BitmapPlane renderPlane(int glyphId, int renderMode, GuiTextStyle style) {
            int loadFlags = FreeType.FT_LOAD_NO_BITMAP | FreeType.FT_LOAD_TARGET_LIGHT;
            int status = FreeType.FT_Load_Glyph(freeTypeFace, glyphId, loadFlags);
            if (status != 0) {
                throw new IllegalStateException("FT_Load_Glyph failed with error " + status);
            }
            FT_GlyphSlot slot = freeTypeFace.glyph();
            if (slot == null) {
                throw new IllegalStateException("FreeType returned no glyph slot");
            }
            // Synthetic bold only when the requested weight is more than 50 above the face's
            // maximum, e.g. 700 on a face whose range ends at 400, but not 450.
            if (style.synthesis().contains(GuiTextStyle.FontSynthesis.WEIGHT)
                    && style.weight() > descriptor.weightRange().maximum() + 50.0F) {
                FreeType.FT_GlyphSlot_Embolden(slot);
            }
            // Synthetic slant only when the style asks for italic or oblique and the face itself
            // is upright.
            if (style.synthesis().contains(GuiTextStyle.FontSynthesis.STYLE)
                    && style.slant() != GuiTextStyle.FontSlant.NORMAL
                    && descriptor.slant() == GuiFontFace.Slant.NORMAL) {
                FreeType.FT_GlyphSlot_Oblique(slot);
            }
            status = FreeType.FT_Render_Glyph(slot, renderMode);
            if (status != 0) {
                throw new IllegalStateException("FT_Render_Glyph failed with error " + status);
            }
            FT_Bitmap bitmap = slot.bitmap();
            int channels = renderMode == FreeType.FT_RENDER_MODE_LCD ? 3 : 1;
            int width = bitmap.width() / channels;
            int height = bitmap.rows();
            // Pitch can exceed the row width and is negative when FreeType stores rows bottom-up;
            // rows are flipped so gray always starts with the top row.
            int pitch = bitmap.pitch();
            int absolutePitch = Math.abs(pitch);
            byte[] gray = new byte[Math.multiplyExact(Math.multiplyExact(width, height), channels)];
            ByteBuffer bytes = bitmap.buffer(Math.multiplyExact(absolutePitch, height));
            // An empty glyph such as a space can have no buffer; the plane then stays all zero.
            if (bytes != null) {
                for (int row = 0; row < height; row++) {
                    int sourceRow = pitch < 0 ? height - 1 - row : row;
                    for (int column = 0; column < width * channels; column++) {
                        gray[row * width * channels + column] = bytes.get(sourceRow * absolutePitch + column);
                    }
                }
            }
            return new BitmapPlane(width, height, slot.bitmap_left(), slot.bitmap_top(), channels, gray);
        }

        /**
         * Copies coverage into one channel of the padded target at offset (dx, dy), clipping to
         * the target; for a multi-channel plane it takes each pixel's first byte.
         */
        private static void blitPlane(byte[] target, int width, int height, BitmapPlane bitmap,
                                      int dx, int dy, int channel) {
            for (int row = 0; row < bitmap.height; row++) {
                int y = dy + row;
                if (y < 0 || y >= height) {
                    continue;
                }
                for (int column = 0; column < bitmap.width; column++) {
                    int x = dx + column;
                    if (x >= 0 && x < width) {
                        target[(y * width + x) * 4 + channel] =
                                bitmap.pixels[(row * bitmap.width + column) * bitmap.channels];
                    }
                }
            }
        }

        /**
         * Copies the three LCD subpixel values of each pixel into red, green and blue, clipping to
         * the target.
         */
        private static void blitRgbPlane(byte[] target, int width, int height, BitmapPlane bitmap, int dx, int dy) {
            for (int row = 0; row < bitmap.height; row++) {
                int y = dy + row;
                if (y < 0 || y >= height) {
                    continue;
                }
                for (int column = 0; column < bitmap.width; column++) {
                    int x = dx + column;
                    if (x < 0 || x >= width) {
                        continue;
                    }
                    int source = (row * bitmap.width + column) * 3;
                    int output = (y * width + x) * 4;
                    target[output] = bitmap.pixels[source];
                    target[output + 1] = bitmap.pixels[source + 1];
                    target[output + 2] = bitmap.pixels[source + 2];
                }
            }
        }

        /**
         * Brings the FreeType face and HarfBuzz font to the style's axes and the given pixel size.
         * FreeType coordinates change only when the requested axes differ from the applied ones,
         * and a change resets pixelSize so the size is set again; FT_Set_Pixel_Sizes is skipped
         * when the size already matches. The HarfBuzz scale, in 26.6 units, and variations are set
         * on every call.
         */
        private void selectSize(int pixels, GuiTextStyle style) {
            Map<String, Float> axes = requestedAxes(style);
            if (!axes.equals(appliedAxes)) {
                applyFreeTypeAxes(axes);
                appliedAxes = Map.copyOf(axes);
                pixelSize = 0;
            }
            if (pixelSize != pixels) {
                // A width of 0 tells FreeType to use the height for both dimensions.
                int status = FreeType.FT_Set_Pixel_Sizes(freeTypeFace, 0, pixels);
                if (status != 0) {
                    throw new IllegalStateException("FT_Set_Pixel_Sizes failed with error " + status);
                }
                pixelSize = pixels;
            }
            HarfBuzz.hb_font_set_scale(hbFont, pixels * 64, pixels * 64);
            if (!axes.isEmpty()) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    hb_variation_t.Buffer variations = hb_variation_t.calloc(axes.size(), stack);
                    int index = 0;
                    for (Map.Entry<String, Float> entry : axes.entrySet()) {
                        variations.get(index++)
                                .tag(GuiOpenTypeValidator.tag(entry.getKey()))
                                .value(entry.getValue());
                    }
                    HarfBuzz.hb_font_set_variations(hbFont, variations);
                }
            }
        }

        /**
         * Merges axis values in precedence order: face defaults, then explicit style axes, then
         * values derived from the style only for axes still unset. E.g. stretch 1.25 gives wdth
         * 125, and an oblique style at 14 degrees gives slnt -14 unless already present.
         */
        private Map<String, Float> requestedAxes(GuiTextStyle style) {
            Map<String, Float> axes = new HashMap<>(descriptor.defaultAxes());
            axes.putAll(style.variationAxes());
            if (style.opticalSizing() == GuiTextStyle.OpticalSizing.AUTO) {
                axes.putIfAbsent("opsz", style.fontSize());
            }
            axes.putIfAbsent("wght", style.weight());
            axes.putIfAbsent("wdth", style.stretch() * 100.0F);
            if (style.slant() == GuiTextStyle.FontSlant.ITALIC) {
                axes.putIfAbsent("ital", 1.0F);
            } else if (style.slant() == GuiTextStyle.FontSlant.OBLIQUE) {
                axes.putIfAbsent("slnt", -style.obliqueAngleDegrees());
            }
            return axes;
        }

        /**
         * Sets a FreeType design coordinate for every axis the font declares, in the font's axis
         * order: the requested value or the axis default, clamped to its range and encoded as
         * 16.16. E.g. wght 950 on a 100..900 axis becomes 900, stored as 58982400. Requested tags
         * the font does not declare are ignored here.
         */
        private void applyFreeTypeAxes(Map<String, Float> requested) {
            if (freeTypeAxes.isEmpty()) {
                return;
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                CLongBuffer values = stack.mallocCLong(freeTypeAxes.size());
                for (int index = 0; index < freeTypeAxes.size(); index++) {
                    FontAxis axis = freeTypeAxes.get(index);
                    float value = requested.getOrDefault(axis.tag, axis.defaultValue);
                    value = Math.max(axis.minimum, Math.min(axis.maximum, value));
                    values.put(index, Math.round(value * 65_536.0F));
                }
                int status = FreeType.FT_Set_Var_Design_Coordinates(freeTypeFace, values);
                if (status != 0) {
                    throw new IllegalStateException("FT_Set_Var_Design_Coordinates failed with error " + status);
                }
            }
        }

        /**
         * Builds a global feature array from the style's features; kern is forced to 0 when
         * kerning is off, otherwise it keeps the style's own kern value or defaults to 1. The
         * array is allocated on the caller's stack and is only valid inside that frame.
         */
        private static hb_feature_t.Buffer features(GuiTextStyle style, MemoryStack stack) {
            Map<String, Integer> values = new HashMap<>(style.features());
            values.put("kern", style.kerning() ? values.getOrDefault("kern", 1) : 0);
            hb_feature_t.Buffer result = hb_feature_t.calloc(values.size(), stack);
            int index = 0;
            for (Map.Entry<String, Integer> entry : values.entrySet()) {
                hb_feature_t feature = result.get(index++);
                feature.tag(GuiOpenTypeValidator.tag(entry.getKey()))
                        .value(entry.getValue())
                        .start(HarfBuzz.HB_FEATURE_GLOBAL_START)
                        .end(HarfBuzz.HB_FEATURE_GLOBAL_END);
            }
            return result;
        }

        /**
         * Idempotent and a no-op for failure placeholders. Clears the shape cache, destroys the
         * HarfBuzz objects before the FreeType face a WOFF2 HarfBuzz face references, and frees
         * the font bytes last because every native object reads from them.
         */
        @Override
        public synchronized void close() {
            if (closed || failed) {
                return;
            }
            closed = true;
            shapedRuns.clear();
            shapedBytes = 0L;
            HarfBuzz.hb_font_destroy(hbFont);
            HarfBuzz.hb_face_destroy(hbFace);
            if (hbBlob != 0L) {
                HarfBuzz.hb_blob_destroy(hbBlob);
            }
            FreeType.FT_Done_Face(freeTypeFace);
            MemoryUtil.memFree(fontBytes);
        }

        /**
         * Zero-width non-joiner and joiner, the text and emoji variation selectors, and any format
         * or control character are skipped by coverage checks so they do not reject an otherwise
         * covered face.
         */
        private static boolean isIgnorableForCoverage(int codePoint) {
            int type = Character.getType(codePoint);
            return codePoint == 0x200C || codePoint == 0x200D
                    || codePoint == 0xFE0E || codePoint == 0xFE0F
                    || type == Character.FORMAT || type == Character.CONTROL;
        }
    }

    /**
     * Packed glyph coverage: width is in pixels, pixels holds width * channels bytes per row, top
     * row first.
     */
    private record BitmapPlane(int width, int height, int left, int top, int channels, byte[] pixels) {
    }

    /**
     * A variation axis range and default in design units, converted from FreeType's 16.16 values.
     */
    private record FontAxis(String tag, float minimum, float defaultValue, float maximum) {
    }
}
