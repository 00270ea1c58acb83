/*
 * Builds and caches Minecraft Font objects backed by TrueType files from client resources, one per
 * font id and rounded pixel size. resolve snaps the requested size to a bucket. rawFont then looks
 * up or creates that variant under the RAW_FONTS lock, and create rasterizes it through a glyph
 * provider and FontSet, taking missing code points from the caller's fallback font. The reload
 * listener registered by bootstrap stores the current ResourceManager and bumps a generation
 * counter, so nothing loads before the first reload and variants built against an older manager
 * are discarded. A failed load resolves to the fallback font with default metrics.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.datafixers.util.Either;
import com.lannonia.Renderlib;
import com.lannonia.mixin.FontAccessor;

import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.GlyphStitcher;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition;
import net.minecraft.client.gui.font.providers.TrueTypeGlyphProviderDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

/**
 * Low-level registry for additional scalable GUI fonts.
 */
public final class GuiFontManager {
    /**
     * Line height and ascent of the default GUI font; the legacy resolve overloads and width also
     * pass 9 as the requested size, which lands on the 9 bucket.
     */
    private static final float DEFAULT_LINE_HEIGHT = 9.0F;
    private static final float DEFAULT_ASCENT = 7.0F;
    /**
     * Ascending raster sizes: every pixel from 8 to 24, then coarser steps up to 96, so larger
     * text reuses a nearby bucket and is scaled at draw time; sizeBucket relies on this order for
     * clamping and tie breaking.
     */
    private static final int[] SIZE_BUCKETS = {
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            28, 32, 36, 40, 48, 56, 64, 80, 96
    };
    /**
     * Metrics returned whenever no custom face is used or a face cannot be measured: 9 high,
     * ascent 7, descent 2, no leading.
     */
    private static final FontMetrics DEFAULT_METRICS = new FontMetrics(
            DEFAULT_LINE_HEIGHT, DEFAULT_ASCENT, 2.0F, 0.0F);
    /**
     * Identity transform with antialiasing and fractional metrics on, so AWT measures the face
     * unscaled at the derived size.
     */
    private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(new AffineTransform(), true, true);
    /**
     * Sample with both an ascender and a descender for measuring line metrics.
     */
    private static final String LINE_METRICS_SAMPLE = "Ag";

    /**
     * Variant cache keyed by font id and bucket, and also the lock for resourceManager and
     * resourceGeneration; failed creations are cached too, so a broken font is not retried until
     * the next reload or clearCachedVariants.
     */
    private static final Map<FontVariantKey, LoadedFont> RAW_FONTS = new HashMap<>();
    /**
     * Written only under the lock; while it is null every lookup fails and falls back.
     */
    private static ResourceManager resourceManager;
    /**
     * Incremented on every clear; rawFont compares it before and after its unlocked load to detect
     * a clear in between.
     */
    private static long resourceGeneration;
    private static boolean bootstrapped;

    private GuiFontManager() {
    }

    /**
     * Bootstraps the GUI text engine and registers a reload listener that clears cached
     * font variants on resource reloads.
     */
    public static void bootstrap() {
        // Repeat calls return here, so the engine bootstrap and the listener registration each run
        // once.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        GuiTextEngine.bootstrap();
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        return Renderlib.id("gui_font_reload");
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        // Swapping the manager, bumping the generation and closing every cached
                        // variant in one locked step means a concurrent rawFont either sees the
                        // old cache or notices the new generation and retries.
                        synchronized (RAW_FONTS) {
                            resourceManager = manager;
                            resourceGeneration++;
                            clearLocked();
                        }
                    }
                });
    }

    @Deprecated(forRemoval = false)
    public static Font resolve(GuiFont guiFont, Font fallback) {
        // Resolves at the 9-pixel bucket and keeps only the font, dropping metrics and scale.
        return resolve(guiFont, fallback, DEFAULT_LINE_HEIGHT).font();
    }

    /**
     * Resolves {@code guiFont} to the font variant for its nearest raster size bucket.
     * Callers scale by {@link ResolvedFont#scaleFor(float)} at draw time.
     */
    @Deprecated(forRemoval = false)
    public static ResolvedFont resolve(GuiFont guiFont, Font fallback, float effectivePixelSize) {
        // Null means GuiFont.DEFAULT; non-raw fonts and failed loads both return the fallback with
        // pixelSize 9 and custom false, so scaleFor(9) gives 1.
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        if (!resolvedGuiFont.isRawTtf()) {
            return new ResolvedFont(fallback, DEFAULT_METRICS, DEFAULT_LINE_HEIGHT, false);
        }
        // E.g. a request of 13.4 snaps to bucket 13, and drawing then scales by 13.4 / 13 ≈ 1.03.
        int bucket = sizeBucket(effectivePixelSize);
        LoadedFont loaded = rawFont(new FontVariantKey(resolvedGuiFont.id(), bucket), fallback);
        if (loaded.failed) {
            return new ResolvedFont(fallback, DEFAULT_METRICS, DEFAULT_LINE_HEIGHT, false);
        }
        return new ResolvedFont(loaded.font, loaded.metrics, bucket, true);
    }

    public static FontMetrics metrics(GuiFont guiFont, Font fallback) {
        return resolve(guiFont, fallback, DEFAULT_LINE_HEIGHT).metrics();
    }

    /**
     * Measures at the 9 bucket, where the scale 9 / pixelSize is 1 for both custom and fallback
     * results, then rounds.
     */
    public static int width(GuiFont guiFont, Font fallback, Component text) {
        ResolvedFont resolved = resolve(guiFont, fallback, DEFAULT_LINE_HEIGHT);
        Font resolvedFont = resolved.font();
        // The font is null only when no fallback was given; width is then estimated at 6 per
        // character of the plain string, e.g. "hello" gives 30.
        if (resolvedFont == null) {
            return text.getString().length() * 6;
        }
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        float scale = resolved.scaleFor(DEFAULT_LINE_HEIGHT);
        return Math.round(resolvedFont.width(resolvedGuiFont.apply(text)) * scale);
    }

    /**
     * Non-finite input becomes 9, then the size is clamped to 8..96 and the nearest bucket wins;
     * the strict < keeps the smaller bucket on a tie, so 26 (2 from both 24 and 28) gives 24, 3
     * gives 8, 500 gives 96.
     */
    static int sizeBucket(float effectivePixelSize) {
        float requested = Float.isFinite(effectivePixelSize) ? effectivePixelSize : DEFAULT_LINE_HEIGHT;
        requested = Math.max(SIZE_BUCKETS[0], Math.min(SIZE_BUCKETS[SIZE_BUCKETS.length - 1], requested));
        int best = SIZE_BUCKETS[0];
        float bestDistance = Math.abs(requested - best);
        for (int bucket : SIZE_BUCKETS) {
            float distance = Math.abs(requested - bucket);
            if (distance < bestDistance) {
                best = bucket;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Oversampling factor: 3 for buckets up to 15 px and 2 above, e.g. bucket 12 gets 3 and 16
     * gets 2.
     */
    static float oversampleForSize(int pixelSize) {
        return pixelSize <= 15 ? 3.0F : 2.0F;
    }

    /**
     * Counts cached entries, failed ones included.
     */
    static int cachedVariantCount() {
        synchronized (RAW_FONTS) {
            return RAW_FONTS.size();
        }
    }

    /**
     * Bumping the generation also makes an in-flight rawFont load discard its result and retry.
     */
    static void clearCachedVariants() {
        synchronized (RAW_FONTS) {
            resourceGeneration++;
            clearLocked();
        }
    }

    /**
     * Reads manager, generation and cache under the lock, builds the variant outside it so slow
     * font loading does not hold the lock, then publishes only if no clear happened meanwhile;
     * otherwise it closes the stale variant and loops with the new manager. If another thread
     * published the key first, the local copy is closed and the existing one returned, so each key
     * keeps one live variant.
     */
    private static LoadedFont rawFont(FontVariantKey key, Font fallback) {
        while (true) {
            ResourceManager manager;
            long generation;
            synchronized (RAW_FONTS) {
                manager = resourceManager;
                generation = resourceGeneration;
                if (manager == null) {
                    // This failure is not cached, so a call after the first reload tries again.
                    return LoadedFont.failure();
                }
                LoadedFont cached = RAW_FONTS.get(key);
                if (cached != null) {
                    return cached;
                }
            }

            LoadedFont loaded = create(key, manager, fallback);
            synchronized (RAW_FONTS) {
                if (generation != resourceGeneration) {
                    loaded.close();
                    continue;
                }
                LoadedFont existing = RAW_FONTS.putIfAbsent(key, loaded);
                if (existing != null && existing != loaded) {
                    loaded.close();
                }
                return existing == null ? loaded : existing;
            }
        }
    }

    /**
     * A missing client, fallback or texture manager yields a failure that rawFont caches for this
     * key until the next clear.
     */
    private static LoadedFont create(FontVariantKey key, ResourceManager manager, Font fallback) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || fallback == null || client.getTextureManager() == null) {
            return LoadedFont.failure();
        }

        GlyphProvider provider = null;
        FontSet fontSet = null;
        try {
            // loadMetrics catches its own errors and returns defaults, so a face AWT cannot parse
            // may still be rasterized here.
            FontMetrics metrics = loadMetrics(key.rawTtfId, key.pixelSize, manager);
            float oversample = oversampleForSize(key.pixelSize);
            TrueTypeGlyphProviderDefinition definition = new TrueTypeGlyphProviderDefinition(
                    key.rawTtfId, key.pixelSize, oversample, TrueTypeGlyphProviderDefinition.Shift.NONE, "");

            Either<GlyphProviderDefinition.Loader, GlyphProviderDefinition.Reference> unpacked = definition.unpack();
            // orElseThrow throws if the definition unpacks to a reference rather than a loader,
            // and the catch below turns that into a failure.
            provider = unpacked.left().orElseThrow().load(manager);

            // E.g. bucket 12 gives "<id>@12x3.0"; the name-based UUID gives the same atlas texture
            // id for the same id, size and oversample.
            String variantId = key.rawTtfId + "@" + key.pixelSize + "x" + oversample;
            Identifier textureId = Renderlib.id(
                    "dynamic_font/" + UUID.nameUUIDFromBytes(variantId.getBytes(StandardCharsets.UTF_8)));
            fontSet = new FontSet(new GlyphStitcher(client.getTextureManager(), textureId));
            // ALWAYS_PASS attaches the provider regardless of font options, and the option set is
            // empty.
            fontSet.reload(List.of(new GlyphProvider.Conditional(provider, FontOption.Filter.ALWAYS_PASS)), Set.of());

            // Effectively final copies for the anonymous classes; provider and fontSet stay
            // reassignable so the catch can close them.
            GlyphProvider capturedProvider = provider;
            FontSet capturedFontSet = fontSet;
            Font.Provider fallbackProvider = ((FontAccessor) fallback).renderlib$getProvider();
            GlyphSource customGlyphs = capturedFontSet.source(false);

            // Glyphs present in the custom face take precedence; all other code points
            // come from the fallback font's provider.
            Font customFont = new Font(new Font.Provider() {
                @Override
                public GlyphSource glyphs(FontDescription description) {
                    // The fallback glyph source is fetched for each requested description, so code
                    // points the custom face lacks follow the fallback's handling of that
                    // description.
                    GlyphSource fallbackGlyphs = fallbackProvider.glyphs(description);
                    return new GlyphSource() {
                        @Override
                        public BakedGlyph getGlyph(int codePoint) {
                            // Presence is tested on the raw provider, so a code point goes to the
                            // fallback exactly when the TrueType face has no glyph for it.
                            return capturedProvider.getGlyph(codePoint) == null
                                    ? fallbackGlyphs.getGlyph(codePoint)
                                    : customGlyphs.getGlyph(codePoint);
                        }

                        @Override
                        public BakedGlyph getRandomGlyph(RandomSource random, int width) {
                            // Random glyphs of a given width always come from the custom face's
                            // set.
                            return customGlyphs.getRandomGlyph(random, width);
                        }
                    };
                }

                @Override
                public EffectGlyph effect() {
                    // Effect glyphs use the white glyph of the custom FontSet.
                    return capturedFontSet.whiteGlyph();
                }
            });

            return LoadedFont.success(customFont, fontSet, provider, metrics);
        } catch (Exception exception) {
            // Closes whatever was opened before the error; on success, ownership of both passes to
            // the returned LoadedFont.
            if (provider != null) {
                provider.close();
            }
            if (fontSet != null) {
                fontSet.close();
            }
            Renderlib.LOGGER.warn("Failed to load raw TTF GUI font variant '{}@{}px', falling back to the default font",
                    key.rawTtfId, key.pixelSize, exception);
            return LoadedFont.failure();
        }
    }

    /**
     * Caller must hold the RAW_FONTS lock; failed entries close as no-ops because their provider
     * and fontSet are null.
     */
    private static void clearLocked() {
        for (LoadedFont loaded : RAW_FONTS.values()) {
            loaded.close();
        }
        RAW_FONTS.clear();
    }

    /**
     * Reads the file from the resource path, derives it at the bucket size, and measures the
     * sample; non-positive line height or ascent, or an ascent taller than the line, fall back to
     * defaults, and negative descent or leading are clamped to 0. Any IO, format or runtime error
     * also gives the defaults.
     */
    private static FontMetrics loadMetrics(Identifier rawTtfId, float pixelSize, ResourceManager manager) {
        try (InputStream input = manager.open(fontResourceId(rawTtfId))) {
            java.awt.Font awtFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, input)
                    .deriveFont(pixelSize);
            LineMetrics lineMetrics = awtFont.getLineMetrics(LINE_METRICS_SAMPLE, FONT_RENDER_CONTEXT);
            float lineHeight = lineMetrics.getHeight();
            float ascent = lineMetrics.getAscent();
            float descent = lineMetrics.getDescent();
            float leading = lineMetrics.getLeading();
            if (lineHeight <= 0.0F || ascent <= 0.0F || ascent > lineHeight) {
                return DEFAULT_METRICS;
            }
            return new FontMetrics(lineHeight, ascent, Math.max(0.0F, descent), Math.max(0.0F, leading));
        } catch (IOException | FontFormatException | RuntimeException exception) {
            Renderlib.LOGGER.warn("Failed to calibrate raw TTF GUI font '{}', using default metrics", rawTtfId, exception);
            return DEFAULT_METRICS;
        }
    }

    /**
     * E.g. "ns:name.ttf" becomes "ns:font/name.ttf", the resource opened for metrics.
     */
    private static Identifier fontResourceId(Identifier rawTtfId) {
        return Identifier.fromNamespaceAndPath(rawTtfId.getNamespace(), "font/" + rawTtfId.getPath());
    }

    /**
     * Record equality makes this the cache key by id and bucket.
     */
    record FontVariantKey(Identifier rawTtfId, int pixelSize) {
    }

    /**
     * Owns the provider and fontSet of a successful load; a failure carries only default metrics
     * and failed set to true.
     */
    record LoadedFont(Font font, FontSet fontSet, GlyphProvider provider,
                      FontMetrics metrics, boolean failed) {
        static LoadedFont success(Font font, FontSet fontSet, GlyphProvider provider, FontMetrics metrics) {
            return new LoadedFont(font, fontSet, provider, metrics, false);
        }

        static LoadedFont failure() {
            return new LoadedFont(null, null, null, DEFAULT_METRICS, true);
        }

        void close() {
            if (provider != null) {
                provider.close();
            }
            if (fontSet != null) {
                fontSet.close();
            }
        }
    }

    /**
     * Vertical measurements reported by the source TrueType face at its bucket's pixel size.
     */
    public record FontMetrics(float lineHeight, float ascent, float descent, float leading) {
        /** Scale factor that makes this face's line height equal {@code targetLineHeight}. */
        public float scaleFor(float targetLineHeight) {
            // A non-positive line height gives 1 instead of dividing by zero; e.g. line height
            // 11.5 with target 9 gives about 0.78.
            return lineHeight <= 0.0F ? 1.0F : targetLineHeight / lineHeight;
        }

        /** Offset between this face's ascent and {@code targetAscent}. */
        public float originOffset(float targetAscent) {
            // Positive when the face rises above the target; e.g. ascent 9.3 against 7 gives 2.3.
            return ascent - targetAscent;
        }
    }

    /**
     * A loaded font variant at one physical size bucket.
     *
     * @param font augmented scalable font, or the supplied fallback when no custom font is used
     * @param metrics vertical metrics measured with AWT at {@link #pixelSize()}
     * @param pixelSize nominal raster size of the bucket, or the default GUI line height
     *        when no custom font is used
     * @param custom whether this result contains the custom scalable glyph range
     */
    public record ResolvedFont(Font font, FontMetrics metrics, float pixelSize, boolean custom) {
        /** Scale needed to draw at {@code requestedPixelSize} from this bucket. */
        public float scaleFor(float requestedPixelSize) {
            // E.g. bucket 12 drawn at 18 gives 1.5; a non-positive bucket gives 1.
            return pixelSize <= 0.0F ? 1.0F : requestedPixelSize / pixelSize;
        }

        public float lineHeightFor(float requestedPixelSize) {
            // Equals requestedPixelSize when pixelSize is positive, since the bucket cancels out;
            // otherwise it is pixelSize itself.
            return pixelSize * scaleFor(requestedPixelSize);
        }

        public float baselineOffset() {
            // Compared with the default ascent of 7, so fallback results with default metrics give
            // 0.
            return metrics.originOffset(DEFAULT_ASCENT);
        }
    }
}
