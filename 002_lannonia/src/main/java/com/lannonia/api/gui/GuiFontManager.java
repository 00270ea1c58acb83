/*
 * Resolves GUI fonts to Minecraft Font instances, building and caching raw TrueType variants at a
 * fixed set of pixel sizes. resolveNative snaps the requested size to a bucket, and rawFont looks
 * up or creates that variant under the RAW_FONTS lock. create builds the glyph provider and font
 * set, and loadMetrics measures line metrics through AWT. Until the reload listener registered by
 * bootstrap has stored a resource manager, every raw request fails and callers get the fallback
 * font. Each reload or clearCachedVariants bumps a generation counter and closes all cached
 * variants, so a load that overlaps a reload is discarded and retried.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.font.GlyphProvider;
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

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.GlyphStitcher;
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition;
import net.minecraft.client.gui.font.providers.TrueTypeGlyphProviderDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class GuiFontManager {
    private static final float DEFAULT_LINE_HEIGHT = 9.0f;
    private static final float DEFAULT_ASCENT = 7.0f;
    /**
     * Requested sizes snap to these values, so each font gets at most one cached variant, with its
     * own atlas texture, per entry here.
     */
    private static final int[] SIZE_BUCKETS = {
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 28, 32, 36, 40, 48, 56, 64, 80, 96
    };
    /**
     * Used for non-TTF fonts, failed loads and rejected calibrations: a 9-pixel line with ascent
     * 7, descent 2 and no leading.
     */
    private static final FontMetrics DEFAULT_METRICS =
            new FontMetrics(DEFAULT_LINE_HEIGHT, DEFAULT_ASCENT, 2.0f, 0.0f);
    /**
     * Identity transform with antialiasing and fractional metrics on, so the measured metrics are
     * unrounded values at the derived pixel size.
     */
    private static final FontRenderContext FONT_RENDER_CONTEXT =
            new FontRenderContext(new AffineTransform(), true, true);
    private static final String LINE_METRICS_SAMPLE = "Ag";
    /**
     * Its monitor is also the lock that guards resourceManager and resourceGeneration, so those
     * three are always read and changed together.
     */
    private static final Map<FontVariantKey, LoadedFont> RAW_FONTS = new HashMap<>();

    private static ResourceManager resourceManager;
    /**
     * Incremented on every reload or explicit clear; rawFont compares it before and after an
     * unlocked load to detect that the cache was reset meanwhile.
     */
    private static long resourceGeneration;
    private static boolean bootstrapped;

    private GuiFontManager() {}

    /**
     * Later calls return at once, so the text engine bootstrap and the reload listener are
     * registered only once.
     */
    public static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        GuiTextEngine.bootstrap();
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                Renderlib.id("gui_font_reload"),
                new ResourceManagerReloadListener() {
                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        // The manager swap, generation bump and closing of old variants happen
                        // under one lock, so a concurrent rawFont sees either the old state or the
                        // new one, never a mix.
                        synchronized (RAW_FONTS) {
                            resourceManager = manager;
                            resourceGeneration++;
                            clearLocked();
                        }
                    }
                });
    }

    /**
     * Non-TTF fonts and failed loads return the fallback with default metrics and pixel size 9.
     * TTF fonts return the bucket's font and report the bucket as pixelSize, so
     * NativeFont.scaleFor can convert to the exact requested size later.
     */
    static NativeFont resolveNative(GuiFont guiFont, Font fallback, float effectivePixelSize) {
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        if (!resolvedGuiFont.isRawTtf()) {
            return new NativeFont(fallback, DEFAULT_METRICS, DEFAULT_LINE_HEIGHT, false);
        }

        int bucket = sizeBucket(effectivePixelSize);
        LoadedFont loaded = rawFont(new FontVariantKey(resolvedGuiFont.id(), bucket), fallback);
        return loaded.failed()
                ? new NativeFont(fallback, DEFAULT_METRICS, DEFAULT_LINE_HEIGHT, false)
                : new NativeFont(loaded.font(), loaded.metrics(), bucket, true);
    }

    /**
     * Always resolves at the 9-pixel bucket, so a TTF font reports the metrics calibrated for that
     * size.
     */
    public static FontMetrics metrics(GuiFont guiFont, Font fallback) {
        return resolveNative(guiFont, fallback, DEFAULT_LINE_HEIGHT).metrics();
    }

    /**
     * Resolved at the 9-pixel bucket, so the scale is 9 / 9 = 1 for both TTF and fallback fonts.
     * If no font is available, width is estimated at 6 per character, so "Hi!" gives 18.
     */
    public static int width(GuiFont guiFont, Font fallback, Component text) {
        NativeFont resolved = resolveNative(guiFont, fallback, DEFAULT_LINE_HEIGHT);
        Font resolvedFont = resolved.font();
        if (resolvedFont == null) {
            return text.getString().length() * 6;
        }
        GuiFont resolvedGuiFont = guiFont == null ? GuiFont.DEFAULT : guiFont;
        float scale = resolved.scaleFor(DEFAULT_LINE_HEIGHT);
        return Math.round(resolvedFont.width(resolvedGuiFont.apply(text)) * scale);
    }

    /**
     * Non-finite input counts as 9, and values outside 8..96 are clamped to the nearest end. The
     * nearest bucket wins, and the strict less-than keeps the lower one on ties: 30 is 2 away from
     * both 28 and 32 and gives 28, while 200 gives 96.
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
     * Sizes up to 15 pixels are rasterized at 3x, and larger ones at 2x.
     */
    static float oversampleForSize(int pixelSize) {
        return pixelSize <= 15 ? 3.0f : 2.0f;
    }

    static int cachedVariantCount() {
        synchronized (RAW_FONTS) {
            return RAW_FONTS.size();
        }
    }

    /**
     * Behaves like a reload but keeps the current resource manager, so the next request rebuilds
     * variants from the same resources.
     */
    static void clearCachedVariants() {
        synchronized (RAW_FONTS) {
            resourceGeneration++;
            clearLocked();
        }
    }

    /**
     * The manager and generation are captured under the lock, but create runs outside it so slow
     * font loading does not block other callers. A null manager returns an uncached failure. A
     * created failure is cached like a success, so a broken font is not retried until the next
     * reload or clear.
     */
    private static LoadedFont rawFont(FontVariantKey key, Font fallback) {
        while (true) {
            ResourceManager manager;
            long generation;
            synchronized (RAW_FONTS) {
                manager = resourceManager;
                generation = resourceGeneration;
                if (manager == null) {
                    return LoadedFont.failure();
                }
                LoadedFont cached = RAW_FONTS.get(key);
                if (cached != null) {
                    return cached;
                }
            }

            LoadedFont loaded = create(key, manager, fallback);
            LoadedFont font;
            synchronized (RAW_FONTS) {
                // A reload happened while loading outside the lock; discard and retry with the new resources
                if (generation != resourceGeneration) {
                    loaded.close();
                    continue;
                }
                // Another thread may have stored the same key while this one was loading. The
                // first entry stored is kept and this thread's copy is closed, so only one variant
                // per key owns GPU resources.
                LoadedFont existing = RAW_FONTS.putIfAbsent(key, loaded);
                if (existing != null && existing != loaded) {
                    loaded.close();
                }
                font = existing == null ? loaded : existing;
            }
            return font;
        }
    }

    /**
     * Without a client, a fallback font or a texture manager this returns a failure, which rawFont
     * then caches. Otherwise metrics come from AWT and glyphs from the game's TrueType provider
     * with no shift and an empty skip string. The resulting Font combines the fallback font's
     * provider with the new glyph source.
     */
    private static LoadedFont create(FontVariantKey key, ResourceManager manager, Font fallback) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || fallback == null || client.getTextureManager() == null) {
            return LoadedFont.failure();
        }

        GlyphProvider provider = null;
        FontSet fontSet = null;
        try {
            FontMetrics metrics = loadMetrics(key.rawTtfId(), key.pixelSize(), manager);
            float oversample = oversampleForSize(key.pixelSize());
            TrueTypeGlyphProviderDefinition definition = new TrueTypeGlyphProviderDefinition(
                    key.rawTtfId(),
                    key.pixelSize(),
                    oversample,
                    TrueTypeGlyphProviderDefinition.Shift.NONE,
                    "");
            // Throws if the definition unpacks to a reference instead of a loader; the catch below
            // turns that into a logged failure.
            GlyphProviderDefinition.Loader loader = definition.unpack().left().orElseThrow();
            provider = loader.load(manager);

            String variantId = key.rawTtfId() + "@" + key.pixelSize() + "x" + oversample;
            Identifier textureId = Renderlib.id("dynamic_font/"
                    + UUID.nameUUIDFromBytes(variantId.getBytes(StandardCharsets.UTF_8)));
            fontSet = new FontSet(new GlyphStitcher(client.getTextureManager(), textureId));
            // The ALWAYS_PASS filter and empty option set keep the single provider active
            // regardless of font options.
            fontSet.reload(List.of(new GlyphProvider.Conditional(provider, FontOption.Filter.ALWAYS_PASS)), Set.of());

            GlyphProvider capturedProvider = provider;
            FontSet capturedFontSet = fontSet;
            // A mixin accessor exposes the fallback font's provider; the cast through Object is
            // required because Font does not declare the accessor interface.
            Font.Provider fallbackProvider = ((FontAccessor) (Object) fallback).renderlib$getProvider();
            GlyphSource customGlyphs = capturedFontSet.source(false);
            Font customFont = new Font(new CustomGlyphFontProvider(
                    fallbackProvider,
                    capturedProvider,
                    customGlyphs,
                    capturedFontSet));
            return LoadedFont.success(customFont, fontSet, provider, metrics);
        } catch (Exception exception) {
            // Releases whatever was created before the failure, since no LoadedFont exists yet to
            // own it.
            if (provider != null) {
                provider.close();
            }
            if (fontSet != null) {
                fontSet.close();
            }
            Renderlib.LOGGER.warn("Failed to load raw TTF GUI font variant '{}@{}px', falling back to the default font",
                    key.rawTtfId(), key.pixelSize(), exception);
            return LoadedFont.failure();
        }
    }

    /**
     * Callers must hold the RAW_FONTS lock. Each variant's provider and font set are closed before
     * the map is emptied; failure entries hold nothing to close.
     */
    private static void clearLocked() {
        for (LoadedFont loaded : RAW_FONTS.values()) {
            loaded.close();
        }
        RAW_FONTS.clear();
    }

    /**
     * Reads the TTF from the font/ folder and derives it at the bucket size. Metrics with a
     * non-positive height or ascent, or an ascent taller than the line, fall back to the defaults.
     * A negative descent or leading is clamped to 0. Read or parse errors are logged and also give
     * the defaults, so glyph loading still proceeds.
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
            if (lineHeight <= 0.0f || ascent <= 0.0f || ascent > lineHeight) {
                return DEFAULT_METRICS;
            }
            return new FontMetrics(lineHeight, ascent, Math.max(0.0f, descent), Math.max(0.0f, leading));
        } catch (IOException | FontFormatException | RuntimeException exception) {
            Renderlib.LOGGER.warn("Failed to calibrate raw TTF GUI font '{}', using default metrics",
                    rawTtfId, exception);
            return DEFAULT_METRICS;
        }
    }

    /**
     * Maps "mod:ui.ttf" to "mod:font/ui.ttf".
     */
    private static Identifier fontResourceId(Identifier rawTtfId) {
        return Identifier.fromNamespaceAndPath(rawTtfId.getNamespace(), "font/" + rawTtfId.getPath());
    }

    record FontVariantKey(Identifier rawTtfId, int pixelSize) {}

    /**
     * pixelSize is the size the glyphs were built at. scaleFor maps a request onto it: bucket 12
     * with request 18 gives 1.5. lineHeightFor therefore returns the requested size when pixelSize
     * is positive. baselineOffset is the ascent minus 7: 0 for default metrics, and 2.2 for an
     * ascent of 9.2.
     */
    record NativeFont(Font font, FontMetrics metrics, float pixelSize, boolean custom) {
        public float scaleFor(float requestedPixelSize) {
            return pixelSize <= 0.0f ? 1.0f : requestedPixelSize / pixelSize;
        }

        public float lineHeightFor(float requestedPixelSize) {
            return pixelSize * scaleFor(requestedPixelSize);
        }

        public float baselineOffset() {
            return metrics.originOffset(DEFAULT_ASCENT);
        }
    }

    /**
     * scaleFor gives the factor that brings this line height to a target, for example 9 / 12 =
     * 0.75, and gives 1 when the height is not positive. originOffset is how far this ascent lies
     * below a target ascent.
     */
    public record FontMetrics(float lineHeight, float ascent, float descent, float leading) {
        public float scaleFor(float targetLineHeight) {
            return lineHeight <= 0.0f ? 1.0f : targetLineHeight / lineHeight;
        }

        public float originOffset(float targetAscent) {
            return ascent - targetAscent;
        }
    }

    /**
     * A success owns its provider and font set until close. A failure holds null resources and
     * default metrics, so its close does nothing.
     */
    record LoadedFont(Font font, FontSet fontSet, GlyphProvider provider, FontMetrics metrics, boolean failed) {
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
}
