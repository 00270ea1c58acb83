/*
 * Loads font bytes from resource packs, system paths or GuiRemoteFontCache, opens them with
 * FreeType and HarfBuzz, and caches one NativeFace per descriptor, including failure entries. open
 * creates the FT_Library handle that every face is built from; callers then use match or face to
 * pick a face that covers a text span. NativeFace.shape turns a script run into positioned glyphs,
 * and NativeFace.rasterize renders one glyph into an RGBA tile with coverage in RGB and a distance
 * field in alpha. Each face remembers its current pixel size and variation axes, so repeated calls
 * with the same style skip native resets. Both the store and its faces synchronize on themselves,
 * and close releases every face before the library.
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.CLongBuffer;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FT_MM_Var;
import org.lwjgl.util.freetype.FT_Var_Axis;
import org.lwjgl.util.freetype.FreeType;
import org.lwjgl.util.harfbuzz.HarfBuzz;
import org.lwjgl.util.harfbuzz.hb_feature_t;
import org.lwjgl.util.harfbuzz.hb_glyph_info_t;
import org.lwjgl.util.harfbuzz.hb_glyph_position_t;
import org.lwjgl.util.harfbuzz.hb_variation_t;

/**
 * Owns the FreeType/HarfBuzz lifetime for GUI text faces.
 */
final class GuiNativeFontStore implements AutoCloseable {
    /**
     * Static, so the native-unavailable warning is logged at most once however many stores fail to
     * open.
     */
    private static final AtomicBoolean NATIVE_FAILURE_LOGGED = new AtomicBoolean();

    private final FontBytesLoader loader;
    private final GuiFontTelemetry telemetry;
    /**
     * FT_Library pointer from FT_Init_FreeType; each face is created from it, and it is freed only
     * after all faces in close.
     */
    private final long freeTypeLibrary;
    /**
     * Keyed by descriptor and guarded by the store's monitor; a value may be a failure placeholder
     * that makes face return null without parsing again.
     */
    private final Map<GuiFontFace, NativeFace> faces = new HashMap<>();
    /**
     * Once set, face and match return null and no new native faces are created.
     */
    private boolean closed;

    private GuiNativeFontStore(FontBytesLoader loader, GuiFontTelemetry telemetry, long freeTypeLibrary) {
        this.loader = loader;
        this.telemetry = telemetry;
        this.freeTypeLibrary = freeTypeLibrary;
    }

    /**
     * Production entry point. The read is capped so a too-large resource reaches load as 33554433
     * bytes and is rejected by its length check, rather than a truncated font being parsed.
     * Returns null when the native libraries cannot be initialised.
     */
    static GuiNativeFontStore open(ResourceManager resources, GuiFontTelemetry telemetry) {
        return open((FontBytesLoader) id -> {
            try (InputStream input = resources.open(id)) {
                // One byte over the limit so oversized resources can be detected.
                return input.readNBytes(33554433);
            }
        }, telemetry);
    }

    /** Test hook that loads fonts from an in-memory map instead of a resource pack. */
    static GuiNativeFontStore openForTesting(Map<Identifier, byte[]> resources, GuiFontTelemetry telemetry) {
        return open((FontBytesLoader) id -> {
            byte[] bytes = resources.get(id);
            if (bytes == null) throw new IOException("Missing test font resource " + id);
            // Cloned so the loader's result never aliases the array held in the caller's map.
            return bytes.clone();
        }, telemetry);
    }

    /**
     * Loads both native libraries before FT_Init_FreeType, so a missing HarfBuzz fails here rather
     * than at the first shape call. Any Throwable, including linkage errors, marks telemetry
     * NATIVE_UNAVAILABLE and returns null, so callers must handle a null store.
     */
    private static GuiNativeFontStore open(FontBytesLoader loader, GuiFontTelemetry telemetry) {
        try {
            FreeType.getLibrary();
            HarfBuzz.getLibrary();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer result = stack.mallocPointer(1);
                int status = FreeType.FT_Init_FreeType(result);
                if (status != 0) throw new IllegalStateException("FT_Init_FreeType failed with error " + status);
                return new GuiNativeFontStore(loader, telemetry, result.get(0));
            }
        } catch (Throwable throwable) {
            telemetry.status = GuiFontStats.Status.NATIVE_UNAVAILABLE;
            if (NATIVE_FAILURE_LOGGED.compareAndSet(false, true)) {
                Renderlib.LOGGER.warn("Browser-grade GUI text is unavailable; using the Minecraft font renderer", throwable);
            }
            return null;
        }
    }

    /**
     * Walks the family's match order for this style and returns the first face that loads under
     * the policy and has a glyph for every non-ignorable code point in [start, end). A face
     * missing even one glyph is skipped for the whole span. Returns null when no face qualifies.
     */
    synchronized NativeFace match(GuiTextStyle style, String text, int start, int end, GuiFontPolicy policy) {
        for (GuiFontFace descriptor : style.family().matchOrder(style)) {
            NativeFace face = face(descriptor, policy);
            if (face != null && face.supports(text, start, end)) return face;
        }
        return null;
    }

    /**
     * Same as the policy overload, limited to RESOURCE_ONLY sources.
     */
    synchronized NativeFace match(GuiTextStyle style, String text, int start, int end) {
        return match(style, text, start, end, GuiFontPolicy.RESOURCE_ONLY);
    }

    /**
     * The policy is checked before the cache, so a face loaded for a permissive caller is still
     * refused to a stricter one. A null policy throws. Exceptions from load are cached as
     * failures. A null result from load is not cached, so a later call asks the source again.
     */
    synchronized NativeFace face(GuiFontFace descriptor, GuiFontPolicy policy) {
        if (closed) return null;
        if (!Objects.requireNonNull(policy, "policy").permits(descriptor.source())) return null;
        NativeFace cached = faces.get(descriptor);
        if (cached != null) return cached.failed ? null : cached;

        NativeFace loaded;
        try {
            loaded = load(descriptor, policy);
            if (loaded == null) return null;
        } catch (Exception exception) {
            Renderlib.LOGGER.warn("Rejected GUI font face '{}#{}'", descriptor.source(), descriptor.collectionIndex(), exception);
            loaded = NativeFace.failure(descriptor); // Negative entries prevent repeated parses.
        }
        faces.put(descriptor, loaded);
        return loaded.failed ? null : loaded;
    }

    synchronized NativeFace face(GuiFontFace descriptor) {
        return face(descriptor, GuiFontPolicy.RESOURCE_ONLY);
    }

    /**
     * Cache lookup only: never loads, and returns null for absent or failed entries.
     */
    synchronized NativeFace loadedFace(GuiFontFace descriptor) {
        NativeFace face = faces.get(descriptor);
        return face == null || face.failed ? null : face;
    }

    /**
     * Reads the bytes, enforces the 32 MiB limit, decodes web-font wrappers, validates, then
     * builds the FreeType face and the HarfBuzz blob, face and font. Every native failure frees
     * what was already created, in reverse order, before throwing.
     */
    private NativeFace load(GuiFontFace descriptor, GuiFontPolicy policy) throws IOException {
        byte[] bytes = switch (descriptor.source()) {
            // Resource assets are looked up under font/, so ns:foo.ttf is read as ns:font/foo.ttf.
            case GuiFontSource.Resource resource -> loader.load(Identifier.fromNamespaceAndPath(
                    resource.asset().getNamespace(), "font/" + resource.asset().getPath()));
            case GuiFontSource.System system -> Files.readAllBytes(system.path());
            case GuiFontSource.Remote remote -> GuiRemoteFontCache.bytes(remote, policy);
        };
        if (bytes == null) return null;
        // 33554432 bytes is 32 MiB, the same limit passed to the WOFF decoder below.
        if (bytes.length > 33554432) {
            throw new IllegalArgumentException("Font resource exceeds 32 MiB");
        }
        // WOFF2 input skips the OpenType validator and the HarfBuzz blob; its HarfBuzz face is
        // built from the FreeType face instead.
        boolean woff2 = GuiWebFontDecoder.isWoff2(bytes);
        byte[] freeTypeBytes = GuiWebFontDecoder.decodeWoff1(bytes, Math.toIntExact(33554432L));
        // A direct buffer, because FreeType and HarfBuzz read this memory natively. It is kept in
        // NativeFace so it stays reachable for as long as FT_New_Memory_Face needs it.
        ByteBuffer fontBytes = BufferUtils.createByteBuffer(freeTypeBytes.length);
        fontBytes.put(freeTypeBytes).flip();
        GuiOpenTypeValidator.Metadata metadata = woff2 ? null
                : GuiOpenTypeValidator.validate(fontBytes, descriptor.collectionIndex());

        NativeFace face;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer result = stack.mallocPointer(1);
            // collectionIndex selects a face inside a font collection; it is passed to
            // hb_face_create as well, so both libraries see the same face.
            int status = FreeType.FT_New_Memory_Face(freeTypeLibrary, fontBytes, descriptor.collectionIndex(), result);
            if (status != 0) throw new IllegalArgumentException("FreeType rejected the font with error " + status);
            FT_Face freeTypeFace = FT_Face.create(result.get(0));

            // Read-only blob with no destroy callback; it borrows fontBytes and does not own it.
            long hbBlob = woff2 ? 0L : HarfBuzz.hb_blob_create(fontBytes, HarfBuzz.HB_MEMORY_MODE_READONLY, 0L, null);
            if (!woff2 && hbBlob == 0L) {
                FreeType.FT_Done_Face(freeTypeFace);
                throw new IllegalStateException("HarfBuzz could not create a font blob");
            }
            long hbFace = woff2
                    ? HarfBuzz.hb_ft_face_create_referenced(freeTypeFace.address())
                    : HarfBuzz.hb_face_create(hbBlob, descriptor.collectionIndex());
            // A face with zero glyphs is treated as unusable, even when HarfBuzz returned a
            // handle.
            if (hbFace == 0L || HarfBuzz.hb_face_get_glyph_count(hbFace) == 0) {
                if (hbFace != 0L) HarfBuzz.hb_face_destroy(hbFace);
                if (hbBlob != 0L) HarfBuzz.hb_blob_destroy(hbBlob);
                FreeType.FT_Done_Face(freeTypeFace);
                throw new IllegalStateException("HarfBuzz could not create a valid OpenType face");
            }
            long hbFont = HarfBuzz.hb_font_create(hbFace);
            if (hbFont == 0L) {
                HarfBuzz.hb_face_destroy(hbFace);
                if (hbBlob != 0L) HarfBuzz.hb_blob_destroy(hbBlob);
                FreeType.FT_Done_Face(freeTypeFace);
                throw new IllegalStateException("HarfBuzz could not create an OpenType font");
            }
            // The "ot" functions make HarfBuzz take glyph lookup and advances from the font's own
            // tables, with its scale set in selectSize.
            if (!HarfBuzz.hb_font_set_funcs_using(hbFont, "ot")) {
                HarfBuzz.hb_font_destroy(hbFont);
                HarfBuzz.hb_face_destroy(hbFace);
                if (hbBlob != 0L) HarfBuzz.hb_blob_destroy(hbBlob);
                FreeType.FT_Done_Face(freeTypeFace);
                throw new IllegalStateException("HarfBuzz OpenType font functions are unavailable");
            }
            // Variation axes and the x-height ratio are read once here and reused by every later
            // size and axis change.
            face = new NativeFace(descriptor, fontBytes, metadata, freeTypeFace, readVariationAxes(freeTypeFace),
                    detectXHeight(freeTypeFace), hbBlob, hbFace, hbFont, telemetry, false);
        }
        return face;
    }

    /** Removes one source's faces and releases their native memory. */
    synchronized void invalidateSource(GuiFontSource source) {
        // Keys are collected first and removed after the loop, so the map is not changed while it
        // is being iterated. Removing failure entries clears their negative caching, so the next
        // face call retries them.
        List<GuiFontFace> removed = new ArrayList<>();
        for (Map.Entry<GuiFontFace, NativeFace> entry : faces.entrySet()) {
            if (entry.getKey().source().equals(source)) {
                entry.getValue().close();
                removed.add(entry.getKey());
            }
        }
        removed.forEach(faces::remove);
    }

    /**
     * Estimates the x-height as a fraction of the em from the unscaled lowercase 'x' glyph,
     * falling back to 0.5 when it cannot be measured.
     */
    private static float detectXHeight(FT_Face face) {
        // Loads 'x' with FT_LOAD_NO_SCALE, so the metrics are in font units. Example: 2048 units
        // per em and an 'x' height of 1100 give about 0.537. Ratios outside (0.1, 1.0), a missing
        // 'x' or a load error give 0.5.
        int unitsPerEm = Short.toUnsignedInt(face.units_per_EM());
        int glyph = FreeType.FT_Get_Char_Index(face, 'x');
        if (unitsPerEm <= 0 || glyph == 0
                || FreeType.FT_Load_Glyph(face, glyph, FreeType.FT_LOAD_NO_SCALE | FreeType.FT_LOAD_NO_BITMAP) != 0) {
            return 0.5F;
        }
        FT_GlyphSlot slot = face.glyph();
        if (slot == null || slot.metrics() == null) return 0.5F;
        float ratio = (float) slot.metrics().height() / unitsPerEm;
        return Float.isFinite(ratio) && ratio > 0.1F && ratio < 1.0F ? ratio : 0.5F;
    }

    /**
     * Returns an empty list for non-variable fonts. The FT_MM_Var is released in finally with the
     * same library that produced it, even when reading the axes throws.
     */
    private List<FontAxis> readVariationAxes(FT_Face face) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer result = stack.mallocPointer(1);
            if (FreeType.FT_Get_MM_Var(face, result) != 0 || result.get(0) == 0L) return List.of();
            FT_MM_Var mm = FT_MM_Var.create(result.get(0));
            try {
                FT_Var_Axis.Buffer axes = mm.axis();
                List<FontAxis> values = new ArrayList<>(mm.num_axis());
                for (int i = 0; i < mm.num_axis(); i++) {
                    FT_Var_Axis axis = axes.get(i);
                    values.add(new FontAxis(tagString((int) axis.tag()), fromFixed(axis.minimum()),
                            fromFixed(axis.def()), fromFixed(axis.maximum())));
                }
                return List.copyOf(values);
            } finally {
                FreeType.FT_Done_MM_Var(freeTypeLibrary, mm);
            }
        }
    }

    /**
     * Unpacks a four-byte OpenType tag, high byte first, into a four-character string, so it
     * matches keys such as "wght" in style maps.
     */
    private static String tagString(int tag) {
        return new String(new char[]{
                (char) ((tag >>> 24) & 0xff), (char) ((tag >>> 16) & 0xff),
                (char) ((tag >>> 8) & 0xff), (char) (tag & 0xff)});
    }

    private static float fromFixed(long value) {
        // Converts 16.16 fixed point, for example 400 * 65536 = 26214400 to 400.0. The int cast
        // keeps the sign of negative values such as slnt minimums.
        return ((int) value) / 65536.0F;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        for (NativeFace face : faces.values()) face.close();
        faces.clear();
        FreeType.FT_Done_FreeType(freeTypeLibrary);
    }

    /** Mutable because size and variation coordinates are set on the shared native face. */
    static final class NativeFace implements AutoCloseable {
        private final GuiFontFace descriptor;
        /**
         * Holds the direct buffer that the FreeType face and the HarfBuzz blob read from.
         */
        private final ByteBuffer fontBytes;
        /**
         * Null for WOFF2 faces and failure placeholders.
         */
        private final GuiOpenTypeValidator.Metadata metadata;
        private final FT_Face freeTypeFace;
        /**
         * The font's own axes, in font order; applyFreeTypeAxes sends one coordinate per entry,
         * clamped to its range.
         */
        private final List<FontAxis> freeTypeAxes;
        private final float xHeightRatio;
        /**
         * Zero for WOFF2 faces, whose HarfBuzz face wraps the FreeType face, so close skips it.
         */
        private final long harfBuzzBlob;
        private final long harfBuzzFace;
        private final long harfBuzzFont;
        private final GuiFontTelemetry telemetry;
        /**
         * True only for failure placeholders, whose native handles are all null or zero; supports
         * returns false for them and close does nothing.
         */
        private final boolean failed;
        /**
         * Zero means no size is set, which forces FT_Set_Pixel_Sizes on the next selectSize.
         */
        private int pixelSize;
        /**
         * The axes last pushed to FreeType; selectSize compares against this to avoid resetting
         * coordinates on every call.
         */
        private Map<String, Float> appliedAxes = Map.of();
        private boolean closed;

        private NativeFace(GuiFontFace descriptor, ByteBuffer fontBytes, GuiOpenTypeValidator.Metadata metadata,
                           FT_Face freeTypeFace, List<FontAxis> freeTypeAxes, float xHeightRatio,
                           long harfBuzzBlob, long harfBuzzFace, long harfBuzzFont,
                           GuiFontTelemetry telemetry, boolean failed) {
            this.descriptor = descriptor;
            this.fontBytes = fontBytes;
            this.metadata = metadata;
            this.freeTypeFace = freeTypeFace;
            this.freeTypeAxes = freeTypeAxes;
            this.xHeightRatio = xHeightRatio;
            this.harfBuzzBlob = harfBuzzBlob;
            this.harfBuzzFace = harfBuzzFace;
            this.harfBuzzFont = harfBuzzFont;
            this.telemetry = telemetry;
            this.failed = failed;
        }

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
         * Steps by code point so surrogate pairs are checked as one character. Ignorable
         * characters are skipped, and an empty range returns true.
         */
        synchronized boolean supports(String text, int start, int end) {
            if (failed || closed) return false;
            for (int index = start; index < end;) {
                int cp = text.codePointAt(index);
                index += Character.charCount(cp);
                if (isIgnorableForCoverage(cp)) continue;
                if (FreeType.FT_Get_Char_Index(freeTypeFace, Integer.toUnsignedLong(cp)) == 0) return false;
            }
            return true;
        }

        /**
         * Shapes an already-itemized ICU script run and returns CSS/GUI-scale units.
         */
        synchronized ShapedRun shape(String text, int start, int end, GuiTextStyle style,
                                     boolean rightToLeft, int script, float renderScale) {
            // The outer finally records shaping time even when shaping throws.
            long shapingStarted = System.nanoTime();
            try {
            float cssSize = effectiveCssSize(style);
            // Clamped to 1..512 pixels; for example, cssSize 16 at renderScale 2.5 requests 40.
            int requestedSize = Math.max(1, Math.min(512, Math.round(cssSize * renderScale)));
            // Must run before hb_shape, because it sets the HarfBuzz scale that the divisor below
            // assumes.
            selectSize(requestedSize, style);

            long buffer = HarfBuzz.hb_buffer_create();
            if (buffer == 0L) throw new IllegalStateException("HarfBuzz could not allocate a buffer");
            try {
                HarfBuzz.hb_buffer_set_cluster_level(buffer, HarfBuzz.HB_BUFFER_CLUSTER_LEVEL_MONOTONE_GRAPHEMES);
                // Produce unsafe-to-concat glyph flags.
                HarfBuzz.hb_buffer_set_flags(buffer, 64);
                HarfBuzz.hb_buffer_set_direction(buffer, rightToLeft
                        ? HarfBuzz.HB_DIRECTION_RTL : HarfBuzz.HB_DIRECTION_LTR);
                // Pass the itemizer's script explicitly instead of letting HarfBuzz guess it.
                String iso15924 = UScript.getShortName(script);
                // UScript.getShortName gives the four-letter ISO 15924 code, such as "Arab", which
                // hb_script_from_string accepts.
                HarfBuzz.hb_buffer_set_script(buffer, HarfBuzz.hb_script_from_string(iso15924));
                HarfBuzz.hb_buffer_set_language(buffer, HarfBuzz.hb_language_from_string(
                        style.locale().toLanguageTag()));
                HarfBuzz.hb_buffer_add_utf16(buffer, text, start, end - start);
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    hb_feature_t.Buffer features = features(style, stack);
                    HarfBuzz.hb_shape(harfBuzzFont, buffer, features);
                }
                hb_glyph_info_t.Buffer infos = HarfBuzz.hb_buffer_get_glyph_infos(buffer);
                hb_glyph_position_t.Buffer positions = HarfBuzz.hb_buffer_get_glyph_positions(buffer);
                if (infos == null || positions == null || infos.remaining() != positions.remaining()) {
                    throw new IllegalStateException("HarfBuzz returned invalid glyph buffers");
                }
                List<ShapedGlyph> glyphs = new ArrayList<>(infos.remaining());
                // The HarfBuzz scale is pixels * 64, so positions come back in 1/64 device pixels;
                // dividing also by renderScale gives CSS units. For example, an x_advance of 640
                // at renderScale 2 becomes 5.0.
                float scale = 1.0F / (64.0F * renderScale);
                for (int i = 0; i < infos.remaining(); i++) {
                    hb_glyph_info_t info = infos.get(i);
                    hb_glyph_position_t position = positions.get(i);
                    // Y values are negated because HarfBuzz's y axis points up while GUI y points
                    // down. unsafeToBreak comes from the flag enabled by the buffer flags above.
                    glyphs.add(new ShapedGlyph(
                            info.codepoint(), info.cluster(),
                            position.x_advance() * scale, -position.y_advance() * scale,
                            position.x_offset() * scale, -position.y_offset() * scale,
                            (HarfBuzz.hb_glyph_info_get_glyph_flags(info)
                                    & HarfBuzz.HB_GLYPH_FLAG_UNSAFE_TO_BREAK) != 0));
                }
                telemetry.glyphCount.add(glyphs.size());
                // Metrics use cssSize rather than the clamped pixel size, so they share the
                // glyphs' CSS units.
                return new ShapedRun(List.copyOf(glyphs), metrics(cssSize));
            } finally {
                HarfBuzz.hb_buffer_destroy(buffer);
            }
            } finally {
                telemetry.shapingNanos.add(System.nanoTime() - shapingStarted);
            }
        }

        /** Font metrics in the same CSS/GUI unit system as {@link #shape}. */
        synchronized FontMetrics metrics(float cssSize) {
            int unitsPerEm = Short.toUnsignedInt(freeTypeFace.units_per_EM());
            // Without a valid units-per-em, the ascent and descent fall back to 0.8 and 0.2 of the
            // size, with no leading.
            if (unitsPerEm <= 0) return new FontMetrics(cssSize * 0.8F, cssSize * 0.2F, 0.0F);
            float scale = cssSize / unitsPerEm;
            float ascent = Math.max(0.0F, freeTypeFace.ascender() * scale);
            float descent = Math.max(0.0F, -freeTypeFace.descender() * scale);
            // Leading is the font's line height minus ascent and descent, never negative. Example:
            // upem 1000, ascender 900, descender -300, height 1300 at cssSize 20 gives 18, 6 and
            // 2.
            float height = Math.max(ascent + descent, freeTypeFace.height() * scale);
            return new FontMetrics(ascent, descent, Math.max(0.0F, height - ascent - descent));
        }

        /** Applies size-adjust using the face's x-height ratio, clamped to 0.25x..4x of the font size. */
        float effectiveCssSize(GuiTextStyle style) {
            if (style.sizeAdjust() == null) return style.fontSize();
            // Example: fontSize 16, sizeAdjust 0.5 and an x-height ratio of 0.4 give 20; the
            // result is kept within 4..64 for that size.
            float adjusted = style.fontSize() * style.sizeAdjust() / xHeightRatio;
            return Math.max(style.fontSize() * 0.25F, Math.min(style.fontSize() * 4.0F, adjusted));
        }


        /**
         * Renders the glyph twice, once for coverage (LCD or grayscale) and once as a signed
         * distance field. Both are placed in one tile that covers both bitmaps plus padding, with
         * coverage in RGB and distance in alpha.
         */
        synchronized RasterizedGlyph rasterize(int glyphIndex, int requestedSize, GuiTextStyle style, int effectRange) {
            long started = System.nanoTime();
            try {
            selectSize(requestedSize, style);
            boolean lcd = style.antialiasing() == GuiTextAntialiasing.LCD_RGB
                    || style.antialiasing() == GuiTextAntialiasing.LCD_BGR;
            BitmapPlane coverage = renderPlane(glyphIndex, lcd ? FreeType.FT_RENDER_MODE_LCD : FreeType.FT_RENDER_MODE_NORMAL, style);

            // Fall back to the coverage plane when SDF rendering is unavailable.
            BitmapPlane distance;
            try {
                distance = renderPlane(glyphIndex, FreeType.FT_RENDER_MODE_SDF, style);
            } catch (RuntimeException unsupported) {
                distance = coverage;
            }

            // At least one pixel of margin; a larger effectRange leaves room for effects around
            // the ink.
            int padding = Math.max(1, effectRange);
            int minimumX = Math.min(coverage.left, distance.left) - padding;
            // FreeType's top is measured upward from the baseline, so -top is the top row in
            // y-down space. Example: left 1, top 10, 8x10 with padding 2 gives x -1..11 and y
            // -12..2, a 12x14 tile.
            int minimumY = Math.min(-coverage.top, -distance.top) - padding;
            int maximumX = Math.max(coverage.left + coverage.width, distance.left + distance.width) + padding;
            int maximumY = Math.max(-coverage.top + coverage.height, -distance.top + distance.height) + padding;
            int width = Math.max(1, maximumX - minimumX);
            int height = Math.max(1, maximumY - minimumY);
            byte[] rgba = new byte[Math.multiplyExact(Math.multiplyExact(width, height), 4)];
            // LCD coverage has three subpixel channels and is copied as is; grayscale coverage is
            // repeated into R, G and B.
            if (coverage.channels == 3) {
                blitRgbPlane(rgba, width, height, coverage, coverage.left - minimumX, -coverage.top - minimumY);
            } else {
                blitPlane(rgba, width, height, coverage, coverage.left - minimumX, -coverage.top - minimumY, 0);
                blitPlane(rgba, width, height, coverage, coverage.left - minimumX, -coverage.top - minimumY, 1);
                blitPlane(rgba, width, height, coverage, coverage.left - minimumX, -coverage.top - minimumY, 2);
            }
            blitPlane(rgba, width, height, distance, distance.left - minimumX, -distance.top - minimumY, 3);
            // bearingTop is positive above the baseline. inkLeft and inkRight come from the
            // coverage bitmap only, not from the padded tile.
            return new RasterizedGlyph(width, height, minimumX, -minimumY,
                    coverage.left, coverage.left + coverage.width, rgba);
            } finally {
                telemetry.rasterNanos.add(System.nanoTime() - started);
            }
        }

        private BitmapPlane renderPlane(int glyphIndex, int renderMode, GuiTextStyle style) {
            // Loads outlines only, skipping embedded bitmaps, with light hinting. The glyph is
            // reloaded on each call because FT_Render_Glyph replaces the slot's outline with a
            // bitmap.
            int loadFlags = FreeType.FT_LOAD_NO_BITMAP | FreeType.FT_LOAD_TARGET_LIGHT;
            int status = FreeType.FT_Load_Glyph(freeTypeFace, glyphIndex, loadFlags);
            if (status != 0) throw new IllegalStateException("FT_Load_Glyph failed with error " + status);
            FT_GlyphSlot slot = freeTypeFace.glyph();
            if (slot == null) throw new IllegalStateException("FreeType returned no glyph slot");
            // Bold is synthesized only when the requested weight is more than 50 above the face's
            // maximum; for example, a face with maximum 400 is emboldened for 700 but not for 450.
            if (style.synthesis().contains(GuiTextStyle.FontSynthesis.WEIGHT)
                    && style.weight() > descriptor.weightRange().maximum() + 50.0F) {
                FreeType.FT_GlyphSlot_Embolden(slot);
            }
            // Oblique is synthesized only when a slanted style is requested and the face itself is
            // upright.
            if (style.synthesis().contains(GuiTextStyle.FontSynthesis.STYLE)
                    && style.slant() != GuiTextStyle.FontSlant.NORMAL
                    && descriptor.slant() == GuiFontFace.Slant.NORMAL) {
                FreeType.FT_GlyphSlot_Oblique(slot);
            }
            status = FreeType.FT_Render_Glyph(slot, renderMode);
            if (status != 0) throw new IllegalStateException("FT_Render_Glyph failed with error " + status);

            FT_Bitmap bitmap = slot.bitmap();
            // In LCD mode FreeType's bitmap width counts subpixels, three per pixel, so it is
            // divided back here.
            int channels = renderMode == FreeType.FT_RENDER_MODE_LCD ? 3 : 1;
            int width = bitmap.width() / channels;
            int height = bitmap.rows();
            int pitch = bitmap.pitch();
            int rowBytes = Math.abs(pitch);
            byte[] pixels = new byte[Math.multiplyExact(Math.multiplyExact(width, height), channels)];
            java.nio.ByteBuffer source = bitmap.buffer(Math.multiplyExact(rowBytes, height));
            if (source != null) {
                for (int row = 0; row < height; row++) {
                    // A negative pitch means rows are stored bottom-up; they are reversed so row 0
                    // is always the top. Rows are packed tightly, dropping FreeType's row padding.
                    int sourceRow = pitch < 0 ? height - 1 - row : row;
                    for (int column = 0; column < width * channels; column++) {
                        pixels[row * width * channels + column] = source.get(sourceRow * rowBytes + column);
                    }
                }
            }
            return new BitmapPlane(width, height, slot.bitmap_left(), slot.bitmap_top(), channels, pixels);
        }

        /**
         * Copies the first channel of each source pixel into one RGBA channel, clipping any pixels
         * that fall outside the tile.
         */
        private static void blitPlane(byte[] rgba, int width, int height, BitmapPlane plane,
                                      int originX, int originY, int rgbaChannel) {
            for (int y = 0; y < plane.height; y++) {
                int targetY = originY + y;
                if (targetY < 0 || targetY >= height) continue;
                for (int x = 0; x < plane.width; x++) {
                    int targetX = originX + x;
                    if (targetX < 0 || targetX >= width) continue;
                    int value = Byte.toUnsignedInt(plane.pixels[(y * plane.width + x) * plane.channels]);
                    rgba[(targetY * width + targetX) * 4 + rgbaChannel] = (byte) value;
                }
            }
        }

        /**
         * Copies three subpixel bytes into R, G and B, leaving alpha for the distance plane
         * written afterwards.
         */
        private static void blitRgbPlane(byte[] rgba, int width, int height, BitmapPlane plane,
                                         int originX, int originY) {
            for (int y = 0; y < plane.height; y++) {
                int targetY = originY + y;
                if (targetY < 0 || targetY >= height) continue;
                for (int x = 0; x < plane.width; x++) {
                    int targetX = originX + x;
                    if (targetX < 0 || targetX >= width) continue;
                    int source = (y * plane.width + x) * 3;
                    int target = (targetY * width + targetX) * 4;
                    rgba[target] = plane.pixels[source];
                    rgba[target + 1] = plane.pixels[source + 1];
                    rgba[target + 2] = plane.pixels[source + 2];
                }
            }
        }

        /**
         * Axes are applied before the size; a change of axes resets pixelSize so the size is set
         * again afterwards. The HarfBuzz scale and variations are set on every call, whatever is
         * cached.
         */
        private void selectSize(int requestedSize, GuiTextStyle style) {
            Map<String, Float> axes = requestedAxes(style);
            if (!axes.equals(appliedAxes)) {
                applyFreeTypeAxes(axes);
                appliedAxes = Map.copyOf(axes);
                pixelSize = 0;
            }
            if (pixelSize != requestedSize) {
                int status = FreeType.FT_Set_Pixel_Sizes(freeTypeFace, 0, requestedSize);
                if (status != 0) throw new IllegalStateException("FT_Set_Pixel_Sizes failed with error " + status);
                pixelSize = requestedSize;
            }
            // A 26.6 fixed-point scale, matching the 1/64 divisor in shape.
            HarfBuzz.hb_font_set_scale(harfBuzzFont, requestedSize * 64, requestedSize * 64);
            if (!axes.isEmpty()) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    hb_variation_t.Buffer variations = hb_variation_t.calloc(axes.size(), stack);
                    int offset = 0;
                    for (Map.Entry<String, Float> entry : axes.entrySet()) {
                        variations.get(offset++).tag(GuiOpenTypeValidator.tag(entry.getKey())).value(entry.getValue());
                    }
                    HarfBuzz.hb_font_set_variations(harfBuzzFont, variations);
                }
            }
        }

        /**
         * Order of precedence: descriptor defaults, then the style's explicit axes, then values
         * derived from CSS properties only where no axis is given yet. For example, stretch 1.25
         * gives wdth 125, and an oblique angle of 14 degrees gives slnt -14.
         */
        private Map<String, Float> requestedAxes(GuiTextStyle style) {
            Map<String, Float> axes = new HashMap<>(descriptor.defaultAxes());
            axes.putAll(style.variationAxes());
            if (style.opticalSizing() == GuiTextStyle.OpticalSizing.AUTO) axes.putIfAbsent("opsz", style.fontSize());
            axes.putIfAbsent("wght", style.weight());
            axes.putIfAbsent("wdth", style.stretch() * 100.0F);
            if (style.slant() == GuiTextStyle.FontSlant.ITALIC) axes.putIfAbsent("ital", 1.0F);
            else if (style.slant() == GuiTextStyle.FontSlant.OBLIQUE) axes.putIfAbsent("slnt", -style.obliqueAngleDegrees());
            return axes;
        }

        /**
         * Sends one coordinate per font axis, in font order. Axes that are not requested take the
         * font default, values are clamped to the axis range, and requested tags the font lacks
         * are ignored here. Example: wght 950 on a 100..900 axis is sent as 900 * 65536.
         */
        private void applyFreeTypeAxes(Map<String, Float> requested) {
            if (freeTypeAxes.isEmpty()) return;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                CLongBuffer coordinates = stack.mallocCLong(freeTypeAxes.size());
                for (int index = 0; index < freeTypeAxes.size(); index++) {
                    FontAxis axis = freeTypeAxes.get(index);
                    float value = requested.getOrDefault(axis.tag, axis.defaultValue);
                    value = Math.max(axis.minimum, Math.min(axis.maximum, value));
                    coordinates.put(index, Math.round(value * 65536.0F));
                }
                int status = FreeType.FT_Set_Var_Design_Coordinates(freeTypeFace, coordinates);
                if (status != 0) throw new IllegalStateException("FT_Set_Var_Design_Coordinates failed with error " + status);
            }
        }

        private static hb_feature_t.Buffer features(GuiTextStyle style, MemoryStack stack) {
            Map<String, Integer> effective = new HashMap<>(style.features());
            // Turning kerning off forces kern to 0. Otherwise a value from the style is kept, or
            // kern defaults to 1.
            effective.put("kern", style.kerning() ? effective.getOrDefault("kern", 1) : 0);
            hb_feature_t.Buffer features = hb_feature_t.calloc(effective.size(), stack);
            int offset = 0;
            for (Map.Entry<String, Integer> entry : effective.entrySet()) {
                // start 0 and end -1 apply every feature to the whole buffer.
                features.get(offset++).tag(GuiOpenTypeValidator.tag(entry.getKey()))
                        .value(entry.getValue()).start(0).end(-1);
            }
            return features;
        }

        @Override
        public synchronized void close() {
            // Failure placeholders own no native handles, so they return early. The HarfBuzz
            // objects are destroyed before the FreeType face.
            if (closed || failed) return;
            closed = true;
            HarfBuzz.hb_font_destroy(harfBuzzFont);
            HarfBuzz.hb_face_destroy(harfBuzzFace);
            if (harfBuzzBlob != 0L) HarfBuzz.hb_blob_destroy(harfBuzzBlob);
            FreeType.FT_Done_Face(freeTypeFace);
        }

        /** Control/default-ignorable characters must not require real glyphs from every face. */
        private static boolean isIgnorableForCoverage(int codePoint) {
            // Covers ZWNJ, ZWJ, variation selectors 15 and 16, and all format (Cf) and control
            // (Cc) characters.
            int type = Character.getType(codePoint);
            return codePoint == 0x200C || codePoint == 0x200D
                    || codePoint == 0xFE0E || codePoint == 0xFE0F
                    || type == Character.FORMAT
                    || type == Character.CONTROL;
        }
    }

    /**
     * Glyphs are in HarfBuzz output order, which is visual order for right-to-left runs.
     */
    record ShapedRun(List<ShapedGlyph> glyphs, FontMetrics metrics) {}

    /**
     * glyphId is a glyph index in the font, not a code point, and cluster is HarfBuzz's cluster
     * value for that glyph.
     */
    record ShapedGlyph(int glyphId, int cluster, float xAdvance, float yAdvance,
                       float xOffset, float yOffset, boolean unsafeToBreak) {}

    /** Values use the same CSS/GUI-pixel unit system returned by {@link NativeFace#shape}. */
    record FontMetrics(float ascent, float descent, float leading) {}

    /** RGB coverage plus the FreeType SDF distance in the alpha channel. */
    record RasterizedGlyph(int width, int height, int bearingX, int bearingTop,
                           int inkLeft, int inkRight, byte[] rgba) {}

    /**
     * Row-major, top-down pixels with channels bytes per pixel; left and top are FreeType's bitmap
     * bearings.
     */
    private record BitmapPlane(int width, int height, int left, int top,
                               int channels, byte[] pixels) {}

    /**
     * Axis range and default, converted from FreeType 16.16 values.
     */
    private record FontAxis(String tag, float minimum, float defaultValue, float maximum) {}

    @FunctionalInterface
    private interface FontBytesLoader {
        /**
         * Returns raw font bytes, possibly one byte over the limit, or null when the source
         * provides none.
         */
        byte[] load(Identifier id) throws IOException;
    }
}
