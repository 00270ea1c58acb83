/*
 * Turns rich text plus layout constraints into positioned glyphs, line metrics and caret stops.
 * EngineText first applies each span's text transform and collapses whitespace, keeping a map from
 * every prepared character back to its source offset. createLayout then picks line breaks by
 * measuring candidate prefixes, shapes each line through ICU bidi runs split into style, script
 * and face items, and finally aligns, justifies and places carets. Finished layouts go into an
 * access-ordered cache whose key includes a generation built from a reload counter and per-source
 * counters, so reloads and external font changes stop old entries from matching. The font store
 * stays null until the first reload, and shaping then falls back to estimated advances.
 */
package com.lannonia.api.gui;

import com.ibm.icu.lang.UScript;
import com.ibm.icu.text.Bidi;
import com.ibm.icu.text.BidiRun;
import com.ibm.icu.text.BreakIterator;
import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Shared GUI text engine.
 *
 * <p>The engine owns matching, Unicode text preparation, bidirectional level
 * runs, line breaking, fallback selection, measurement, and final shaped glyph
 * locations. Callers provide text and style; they never assemble letters or
 * supply advance distances.</p>
 */
public final class GuiTextEngine {
    /**
     * Entry-count limit for the layout cache; trimCache evicts while either this limit or the
     * weight limit is exceeded.
     */
    private static final int MAX_CACHE_ENTRIES = 2048;
    /**
     * Weight limit of 16 MiB in estimateWeight units, which are a per-layout estimate and not
     * measured heap use.
     */
    private static final long MAX_CACHE_WEIGHT = 16L * 1024L * 1024L;
    /**
     * Laid out and prewarmed in the default style after each reload that opens a store, so these
     * glyphs are ready before first use.
     */
    private static final String DEFAULT_PREWARM =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + "0123456789 !?.,:;+-=*/\\()[]{}<>_%#@&'\"…";

    /**
     * Holds the status and counters read by stats() and available(); the status is written by
     * bootstrap, reload and close.
     */
    private static final GuiFontTelemetry TELEMETRY = new GuiFontTelemetry();
    /**
     * The third constructor argument selects access order, so every get moves an entry to the end
     * and the iterator's first entry is the least recently used one, which trimCache evicts. Reads
     * also change this order, so every access must hold this map's monitor.
     */
    private static final LinkedHashMap<LayoutKey, CacheEntry> LAYOUT_CACHE = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Counts how often each external source has reported a change. It is read and written only
     * under the class lock, and fontGeneration folds it into layout keys.
     */
    private static final Map<GuiFontSource, Long> EXTERNAL_GENERATIONS = new HashMap<>();
    /**
     * Sum of the stored weights of all cached entries, guarded by the LAYOUT_CACHE monitor. Every
     * removal must subtract its entry's weight and every clear must zero it, or trimming goes
     * wrong.
     */
    private static long cacheWeight;
    /**
     * Incremented on every reload and used as the seed of each layout generation, so keys built
     * before a reload never equal keys built after it.
     */
    private static long resourceEpoch;

    /**
     * Null before the first reload, after close, and when GuiNativeFontStore.open returns null; it
     * is read and replaced under the class lock.
     */
    private static GuiNativeFontStore fontStore;
    private static boolean bootstrapped;

    private GuiTextEngine() {}

    /** Installs resource-reload and shutdown lifecycle hooks once. */
    public static synchronized void bootstrap() {
        // Repeat calls return here, so the listeners are registered only once per process.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        // The status stays RESOURCE_UNAVAILABLE until the first reload callback sets it to ACTIVE
        // or NATIVE_UNAVAILABLE.
        TELEMETRY.status = GuiFontStats.Status.RESOURCE_UNAVAILABLE;

        // Each client resource reload calls reload, which replaces the font store and drops every
        // cached layout.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
            Renderlib.id("browser_text_engine_reload"),
            new ResourceManagerReloadListener() {
                @Override
                public void onResourceManagerReload(ResourceManager manager) {
                    reload(manager);
                }
            });
        // On shutdown, close releases the store, clears the cache and cancels pending remote
        // loads.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> close());
    }

    /** Lays out plain text in a single style. */
    public static GuiTextLayout layout(String text, GuiTextStyle style, GuiTextConstraints constraints) {
        // Only the text is null-checked here; the style goes to GuiRichText.of unchanged.
        return layout(GuiRichText.of(Objects.requireNonNull(text, "text"), style), constraints);
    }

    /** Establishes a layout from a Mojang component plus an inherited style. */
    public static GuiTextLayout layout(Component component, GuiTextStyle style, GuiTextConstraints constraints) {
        return layout(GuiRichText.fromComponent(component, style), constraints);
    }

    /** Returns a cached or newly established rich-text layout. */
    public static GuiTextLayout layout(GuiRichText richText, GuiTextConstraints constraints) {
        Objects.requireNonNull(richText, "richText");
        Objects.requireNonNull(constraints, "constraints");

        // The generation is computed before the lookup, so the same text and constraints produce a
        // new key once a reload or external font change has bumped a counter.
        long generation = fontGeneration(richText.spans());
        LayoutKey key = new LayoutKey(richText.text(), richText.spans(), constraints, generation);
        // Taken even for a read, because get on an access-ordered map reorders it.
        synchronized (LAYOUT_CACHE) {
            CacheEntry cached = LAYOUT_CACHE.get(key);
            if (cached != null) {
                TELEMETRY.layoutHits.increment();
                return cached.layout;
            }
        }

        // The layout is built outside the cache monitor, so two threads can build the same key at
        // the same time. createLayout serializes the builds through the class lock instead.
        TELEMETRY.layoutMisses.increment();
        GuiTextLayout result = createLayout(richText, constraints, generation);
        long weight = estimateWeight(result);
        synchronized (LAYOUT_CACHE) {
            // If another thread stored this key first, its layout is returned and this one is
            // dropped without adding its weight, which keeps cacheWeight equal to the sum of the
            // stored entries.
            CacheEntry existing = LAYOUT_CACHE.putIfAbsent(key, new CacheEntry(result, weight));
            if (existing != null) {
                return existing.layout;
            }
            cacheWeight += weight;
            // Trimming after every insert keeps both limits in force; it may evict the entry that
            // was just added.
            trimCache();
        }
        return result;
    }

    /** Returns a snapshot of the font telemetry. */
    public static GuiFontStats stats() {
        return TELEMETRY.snapshot();
    }

    /** Renders a layout at the given position and device scale. */
    public static boolean render(
        GuiGraphicsExtractor graphics,
        GuiTextLayout layout,
        float x,
        float y,
        float deviceScale,
        float opacity
    ) {
        // Passes the layout through to GuiTextRenderer with a null second argument, a scale of 1.0
        // and a false final flag, and returns the renderer's result.
        return GuiTextRenderer.render(
            graphics,
            null,
            layout,
            x,
            y,
            1.0F,
            deviceScale,
            opacity,
            false
        );
    }

    /** Returns whether the native rendering path is available. */
    public static boolean available() {
        // True only after a reload has opened a native store; false before the first reload, after
        // close, and when opening failed.
        return TELEMETRY.status == GuiFontStats.Status.ACTIVE;
    }

    /** Prewarms the layouts of the given labels and their glyphs. */
    public static void prewarm(GuiTextStyle style, Iterable<String> labels, float deviceScale) {
        // Each label gets unbounded width and height, so chooseLineBreak only splits at newlines
        // and lineLimit uses only the style's maxLines. The layout is also stored in the cache, so
        // later calls with the same inputs hit it.
        for (String label : labels) {
            GuiTextLayout layout = layout(
                label,
                style,
                new GuiTextConstraints(
                    Float.POSITIVE_INFINITY,
                    Float.POSITIVE_INFINITY,
                    deviceScale
                )
            );
            GuiTextRenderer.prewarm(layout, deviceScale);
        }
    }

    static GuiFontTelemetry telemetry() {
        return TELEMETRY;
    }

    /**
     * Synchronized so callers see the store that the latest reload or close left in place.
     */
    static synchronized GuiNativeFontStore store() {
        return fontStore;
    }

    /**
     * Holds the class lock for the whole swap, so createLayout, which takes the same lock, never
     * shapes with a store that is being closed.
     */
    static synchronized void reload(ResourceManager manager) {
        // The old store is closed before the new one opens, so the two are never open together.
        if (fontStore != null) {
            fontStore.close();
        }
        fontStore = GuiNativeFontStore.open(manager, TELEMETRY);
        TELEMETRY.resourceGeneration.incrementAndGet();
        // Changing the epoch changes every span's generation, so any layout already built under
        // the old store can no longer match a new key.
        resourceEpoch++;
        TELEMETRY.status = fontStore == null
            ? GuiFontStats.Status.NATIVE_UNAVAILABLE
            : GuiFontStats.Status.ACTIVE;
        // The cache is cleared and its weight zeroed in one critical section, so the two never
        // disagree.
        synchronized (LAYOUT_CACHE) {
            LAYOUT_CACHE.clear();
            cacheWeight = 0L;
        }
        // Renderer state tied to the old store is dropped before the prewarm below fills it again.
        GuiTextRenderer.invalidate();
        if (fontStore != null) {
            // Prewarm calls back into layout and createLayout on this thread; the class lock is
            // reentrant, so this does not deadlock. A failure is logged rather than thrown, so the
            // reload still finishes.
            try {
                prewarm(GuiTextStyle.DEFAULT, List.of(DEFAULT_PREWARM), 1.0F);
            } catch (RuntimeException error) {
                Renderlib.LOGGER.warn(
                    "Could not prewarm the default GUI font; glyphs will load on demand",
                    error
                );
            }
        }
    }

    /**
     * Runs on client stop and leaves the engine as it was before the first reload: no store, an
     * empty cache and the RESOURCE_UNAVAILABLE status.
     */
    static synchronized void close() {
        if (fontStore != null) {
            fontStore.close();
            fontStore = null;
        }
        TELEMETRY.status = GuiFontStats.Status.RESOURCE_UNAVAILABLE;
        synchronized (LAYOUT_CACHE) {
            LAYOUT_CACHE.clear();
            cacheWeight = 0L;
        }
        GuiTextRenderer.close();
        GuiRemoteFontCache.cancelAll();
    }

    /**
     * Invalidates everything that depends on an external font source once its
     * state has changed. The invalidation runs on the client thread when a
     * client instance exists, otherwise immediately.
     */
    static void externalFontReady(GuiFontSource source) {
        // Takes the class lock and then the cache monitor, the same nesting order that reload and
        // close use, so these paths cannot deadlock one another.
        Runnable invalidate = () -> {
            synchronized (GuiTextEngine.class) {
                if (fontStore != null) {
                    fontStore.invalidateSource(source);
                }
                // The shared counter is bumped as well as the per-source one, so telemetry shows
                // that a change happened.
                TELEMETRY.resourceGeneration.incrementAndGet();
                // The merge starts at 1 for a source's first change and adds 1 after that, which
                // changes the generation of every key whose faces include this source.
                EXTERNAL_GENERATIONS.merge(source, 1L, Long::sum);
                synchronized (LAYOUT_CACHE) {
                    // Removes through the iterator, which keeps the iteration valid, and subtracts
                    // each removed entry's weight from cacheWeight.
                    for (
                        var iterator = LAYOUT_CACHE.entrySet().iterator();
                        iterator.hasNext();
                    ) {
                        var entry = iterator.next();
                        // Recomputes each cached key's face match order to find the layouts that
                        // could have used this source.
                        if (referencesSource(entry.getKey().spans, source)) {
                            cacheWeight -= entry.getValue().weight;
                            iterator.remove();
                        }
                    }
                }
                GuiTextRenderer.invalidateSource(source);
            }
        };
        // With a client, the work is queued through execute; without one it runs at once on the
        // calling thread.
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            invalidate.run();
        } else {
            client.execute(invalidate);
        }
    }

    /** Cancels pending remote font loads for every face in a family. */
    public static void cancelPendingRemoteFonts(GuiFontFamily family) {
        Objects.requireNonNull(family, "family");
        // Only the faces that matchOrder returns for the default style are cancelled; faces chosen
        // only for other styles are not visited here.
        for (GuiFontFace face : family.matchOrder(GuiTextStyle.DEFAULT)) {
            GuiRemoteFontCache.cancel(face.source());
        }
    }

    /**
     * Folds the counters into the epoch like a polynomial hash: each face of each span multiplies
     * by 31 and adds that face's counter. Example: epoch 2 and one span with two faces whose
     * counters are 0 and 1 gives 2*31+0 = 62, then 62*31+1 = 1923. The long arithmetic wraps on
     * overflow. The method is synchronized because EXTERNAL_GENERATIONS is a plain HashMap written
     * under the class lock.
     */
    private static synchronized long fontGeneration(List<GuiRichText.Span> spans) {
        long generation = resourceEpoch;
        for (GuiRichText.Span span : spans) {
            for (GuiFontFace face : span.style().family().matchOrder(span.style())) {
                generation = generation * 31L
                    + EXTERNAL_GENERATIONS.getOrDefault(face.source(), 0L);
            }
        }
        return generation;
    }

    /**
     * True when any face in any span's match order has a source equal to the given one. It walks
     * the same faces that fontGeneration hashes.
     */
    private static boolean referencesSource(
        List<GuiRichText.Span> spans,
        GuiFontSource source
    ) {
        for (GuiRichText.Span span : spans) {
            for (GuiFontFace face : span.style().family().matchOrder(span.style())) {
                if (face.source().equals(source)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Holds the class lock that reload and close take, so the font store read here is never
    // closed or replaced while a layout is being built.
    private static synchronized GuiTextLayout createLayout(
        GuiRichText richText,
        GuiTextConstraints constraints,
        long generation
    ) {
        // Builds the prepared text (transformed and whitespace-collapsed) that every later offset
        // in this method refers to.
        EngineText text = EngineText.create(richText, constraints.fontPolicy());
        // Empty prepared text still yields one zero-width line and a caret at 0, with nominal
        // metrics. Example: font size 10 and line height 1.2 give a height of 12, an ascent of 8
        // and a descent of 2.
        if (text.text.isEmpty()) {
            GuiTextStyle style = richText.spans().isEmpty()
                ? GuiTextStyle.DEFAULT
                : richText.spans().getFirst().style();
            float height = style.fontSize() * style.lineHeight();
            GuiTextMetrics metrics = new GuiTextMetrics(
                0.0F,
                height,
                style.fontSize() * 0.8F,
                style.fontSize() * 0.2F,
                0.0F,
                new GuiRect(0.0F, 0.0F, 0.0F, 0.0F),
                List.of(new GuiTextMetrics.Line(
                    0,
                    0,
                    0.0F,
                    0.0F,
                    0.0F,
                    style.fontSize() * 0.8F,
                    height
                )),
                false
            );
            return new GuiTextLayout(
                richText.text(),
                metrics,
                List.of(),
                List.of(new GuiTextLayout.Caret(0, 0.0F, 0.0F, height, 0)),
                generation,
                fontStore != null
            );
        }

        ArrayList<GuiTextMetrics.Line> lines = new ArrayList<>();
        ArrayList<GuiTextLayout.PositionedGlyph> positioned = new ArrayList<>();
        ArrayList<GuiTextLayout.Caret> carets = new ArrayList<>();
        // Shapes are cached per call because Range keys carry only offsets and a scale and do not
        // name the text. Break search at scale 1.0 and final shaping at device scale get separate
        // entries. Hyphen and ellipsis literals use their own fresh maps for the same reason.
        Map<Range, ShapeResult> localShapeCache = new HashMap<>();

        float y = 0.0F;
        float maximumWidth = 0.0F;
        float maximumAscent = 0.0F;
        float maximumDescent = 0.0F;
        float maximumLeading = 0.0F;
        boolean nativeShaped = fontStore != null;
        boolean truncated = false;
        int lineStart = 0;
        int lineIndex = 0;
        // Caps the loop at the smaller of the style's maxLines and the number of minimum-height
        // lines that fit the height limit.
        int allowedLines = lineLimit(text.baseStyle, constraints);

        while (lineStart < text.text.length() && lineIndex < allowedLines) {
            // Widths are measured at scale 1.0, so a break decision does not depend on the device
            // scale.
            LineBreak lineBreak = chooseLineBreak(
                text,
                lineStart,
                constraints.maxWidth(),
                localShapeCache
            );

            ShapeResult shape = shape(
                text,
                lineStart,
                lineBreak.visibleEnd,
                constraints.deviceScale(),
                localShapeCache
            );
            // When the line ends at a soft hyphen, the line is reshaped with that character
            // removed and a visible "-" appended.
            if (lineBreak.softHyphen) {
                shape = insertSoftHyphen(
                    text,
                    lineStart,
                    lineBreak.visibleEnd,
                    constraints.deviceScale(),
                    localShapeCache
                );
            }

            boolean hasMore = lineBreak.nextStart < text.text.length();
            // On the last allowed line with text still to come, the line is reshaped with an
            // ellipsis, replacing any soft-hyphen shape. The break is then rewritten so the line
            // and the next start both end at the cut, and the loop stops after this line.
            if (lineIndex == allowedLines - 1 && hasMore) {
                truncated = true;
                shape = ellipsize(
                    text,
                    lineStart,
                    lineBreak.visibleEnd,
                    constraints.maxWidth(),
                    constraints.deviceScale(),
                    localShapeCache
                );
                lineBreak = new LineBreak(shape.sourceEnd, shape.sourceEnd, false);
            }

            // The first character's style, clamped to the last index, sets this line's height,
            // indent and alignment.
            GuiTextStyle lineStyle = text.styleAt(Math.min(lineStart, text.text.length() - 1));
            // The taller of the font's metrics and the CSS line height wins. Example: ascent 9 +
            // descent 3 + leading 0 = 12 against 10 * 1.5 = 15 gives 15.
            float lineHeight = Math.max(
                shape.ascent + shape.descent + shape.leading,
                lineStyle.fontSize() * lineStyle.lineHeight()
            );
            // The first line is always kept even if it is taller than maxHeight; any later line
            // that would overflow ends the layout as truncated.
            if (lineIndex > 0 && y + lineHeight > constraints.maxHeight()) {
                truncated = true;
                break;
            }

            float indent = lineIndex == 0 ? lineStyle.textIndent() : 0.0F;
            // Without a finite width, the available width equals the content width, so the
            // alignment offset is 0 and justification adds nothing.
            float available = Float.isFinite(constraints.maxWidth())
                ? constraints.maxWidth()
                : shape.width + indent;
            float alignOffset = alignmentOffset(
                lineStyle,
                shape.width + indent,
                available,
                shape.baseRtl,
                !hasMore
            );
            // Centers ascent plus descent inside the line box. Example: y 0, line height 15,
            // ascent 9 and descent 3 give (15 - 12) / 2 + 9 = 10.5.
            float baseline = y + ((lineHeight - shape.ascent - shape.descent) * 0.5F) + shape.ascent;
            // This sets the real x, baseline and line index on each glyph; the shaping steps left
            // them relative and at 0. The justify width excludes the indent because the indent is
            // already in the offset.
            List<GuiTextLayout.PositionedGlyph> lineGlyphs = translateAndJustify(
                shape.glyphs,
                text,
                alignOffset + indent,
                baseline,
                lineIndex,
                available - indent,
                lineStyle,
                !hasMore
            );
            positioned.addAll(lineGlyphs);

            // The rightmost glyph edge minus the alignment offset, so it includes the indent and
            // any justification gap.
            float renderedWidth = lineGlyphs.isEmpty()
                ? 0.0F
                : lineGlyphs.stream()
                    .map(glyph -> glyph.x() + glyph.xAdvance())
                    .max(Float::compare)
                    .orElse(0.0F) - alignOffset;
            float lineWidth = Math.max(shape.width + indent, renderedWidth);
            int sourceStart = text.sourceOffset(lineStart);
            // visibleEnd is clamped because the map lookup expects an offset no greater than the
            // text length.
            int sourceEnd = text.sourceOffset(Math.min(lineBreak.visibleEnd, text.text.length()));
            lines.add(new GuiTextMetrics.Line(
                sourceStart,
                sourceEnd,
                alignOffset,
                y,
                lineWidth,
                baseline,
                lineHeight
            ));
            // The end caret sits at the line's right edge, which includes the alignment offset.
            buildCarets(
                carets,
                lineGlyphs,
                sourceStart,
                sourceEnd,
                alignOffset + indent,
                alignOffset + lineWidth,
                y,
                lineHeight,
                lineIndex
            );

            maximumWidth = Math.max(maximumWidth, alignOffset + lineWidth);
            maximumAscent = Math.max(maximumAscent, shape.ascent);
            maximumDescent = Math.max(maximumDescent, shape.descent);
            maximumLeading = Math.max(maximumLeading, shape.leading);
            // A single line drawn with estimated advances marks the whole layout as not natively
            // shaped.
            nativeShaped &= shape.nativeShaped;
            y += lineHeight;
            lineIndex++;
            // nextStart already skips the newline or the collapsed spaces that followed the break.
            lineStart = lineBreak.nextStart;

            if (truncated) {
                break;
            }
        }

        // Marks the layout truncated when the line limit stopped the loop while text remained.
        if (lineStart < text.text.length() && lineIndex >= allowedLines) {
            truncated = true;
        }

        // Ink bounds are the layout box from the origin, not the real glyph outlines.
        GuiRect inkBounds = new GuiRect(0.0F, 0.0F, maximumWidth, y);
        GuiTextMetrics metrics = new GuiTextMetrics(
            maximumWidth,
            y,
            maximumAscent,
            maximumDescent,
            maximumLeading,
            inkBounds,
            lines,
            truncated
        );
        return new GuiTextLayout(
            richText.text(),
            metrics,
            positioned,
            carets,
            generation,
            nativeShaped
        );
    }

    /**
     * Example: maxHeight 50, font size 10, line height 1.2 and maxLines 3 give min(3, floor(50 /
     * 12) = 4) = 3. A height smaller than one line still allows 1 line. Lines taller than this
     * minimum are cut later by the height check in createLayout.
     */
    private static int lineLimit(GuiTextStyle style, GuiTextConstraints constraints) {
        int byStyle = style.maxLines();
        if (!Float.isFinite(constraints.maxHeight())) {
            return byStyle;
        }
        float minimumLine = Math.max(1.0F, style.fontSize() * style.lineHeight());
        return Math.max(1, Math.min(byStyle, (int) Math.floor(constraints.maxHeight() / minimumLine)));
    }

    private static LineBreak chooseLineBreak(
        EngineText text,
        int start,
        float maxWidth,
        Map<Range, ShapeResult> shapeCache
    ) {
        // Newlines remain in the prepared text only when the whitespace mode keeps them; otherwise
        // they were turned into spaces.
        int newline = text.text.indexOf('\n', start);
        int hardEnd = newline < 0 ? text.text.length() : newline;
        int nextAfterHard = newline < 0 ? text.text.length() : newline + 1;
        GuiTextStyle style = text.styleAt(Math.min(start, text.text.length() - 1));
        boolean wrapping = style.whiteSpace() != GuiTextStyle.WhiteSpace.NOWRAP
            && style.whiteSpace() != GuiTextStyle.WhiteSpace.PRE;
        // Non-wrapping modes and unbounded widths break only at the hard end.
        if (!wrapping || !Float.isFinite(maxWidth)) {
            return new LineBreak(hardEnd, nextAfterHard, false);
        }

        List<Integer> opportunities = breakOpportunities(text.text, start, hardEnd, style);
        int best = -1;
        // Greedy search through the ascending break opportunities, keeping the last one that fits.
        // If even the first one overflows, it is still taken so the line makes progress, and the
        // search stops at the first overflow.
        for (int boundary : opportunities) {
            // A candidate ending right after a soft hyphen is measured with the visible hyphen it
            // would show.
            ShapeResult shaped = boundary > start && text.text.charAt(boundary - 1) == '\u00AD'
                ? insertSoftHyphen(text, start, boundary, 1.0F, shapeCache)
                : shape(text, start, boundary, 1.0F, shapeCache);
            // The indent counts only for the text's first line, which matches the indent that
            // createLayout applies.
            float width = shaped.width + (start == 0 ? style.textIndent() : 0.0F);
            if (width <= maxWidth || best < 0) {
                best = boundary;
            }
            if (width > maxWidth) {
                break;
            }
        }
        // If the widest fitting break reaches the hard end, the whole segment fits and the newline
        // is consumed.
        if (best < 0 || best >= hardEnd) {
            return new LineBreak(hardEnd, nextAfterHard, false);
        }
        // Guard that makes a line consume at least one grapheme cluster.
        if (best == start) {
            best = GuiUnicodeBoundaries.nextGrapheme(text.text, start);
        }
        boolean softHyphen = best > start && text.text.charAt(best - 1) == '\u00AD';
        return new LineBreak(best, skipCollapsibleLeadingSpace(text, best, hardEnd), softHyphen);
    }

    private static ShapeResult insertSoftHyphen(
        EngineText text,
        int start,
        int end,
        float deviceScale,
        Map<Range, ShapeResult> cache
    ) {
        // Drops the trailing soft hyphen; callers pass an end whose previous character is U+00AD.
        // Math.max keeps the range from going negative.
        int baseEnd = Math.max(start, end - 1);
        ShapeResult base = shape(text, start, baseEnd, deviceScale, cache);
        GuiTextStyle style = text.styleAt(Math.max(start, baseEnd - 1));
        // Every offset of the literal maps to the break position, so the hyphen glyph and its
        // caret point there.
        EngineText hyphenText = EngineText.literal("-", style, text.sourceOffset(end), text.fontPolicy);
        ShapeResult hyphen = shape(
            hyphenText,
            0,
            1,
            deviceScale,
            new HashMap<>()
        );
        ArrayList<GuiTextLayout.PositionedGlyph> glyphs = new ArrayList<>(
            base.glyphs.size() + hyphen.glyphs.size()
        );
        glyphs.addAll(base.glyphs);
        for (GuiTextLayout.PositionedGlyph glyph : hyphen.glyphs) {
            // Hyphen glyphs are moved to sit after the base width; line index 0 is a placeholder
            // that translateAndJustify replaces.
            glyphs.add(copyGlyph(
                glyph,
                glyph.x() + base.width,
                glyph.y(),
                0
            ));
        }
        // sourceEnd keeps the original end, so the soft hyphen still counts as consumed.
        return new ShapeResult(
            List.copyOf(glyphs),
            base.width + hyphen.width,
            Math.max(base.ascent, hyphen.ascent),
            Math.max(base.descent, hyphen.descent),
            Math.max(base.leading, hyphen.leading),
            base.nativeShaped && hyphen.nativeShaped,
            base.baseRtl,
            end
        );
    }

    /**
     * Drops whole grapheme clusters from the end until the kept text plus the ellipsis fits.
     * Example: maxWidth 100 and ellipsis width 12 need a prefix no wider than 88. If nothing fits,
     * the prefix is empty and the ellipsis alone may overflow.
     */
    private static ShapeResult ellipsize(
        EngineText text,
        int start,
        int end,
        float maxWidth,
        float deviceScale,
        Map<Range, ShapeResult> cache
    ) {
        // The ellipsis takes the style of the last visible character, clamped into the text.
        GuiTextStyle style = text.styleAt(Math.max(start, Math.min(end - 1, text.text.length() - 1)));
        // Without an ellipsis string or a finite width, the line is shaped as it is and its
        // sourceEnd stays at end.
        if (style.ellipsis().isEmpty() || !Float.isFinite(maxWidth)) {
            return shape(text, start, end, deviceScale, cache);
        }
        EngineText ellipsisText = EngineText.literal(style.ellipsis(), style, text.sourceOffset(end), text.fontPolicy);
        ShapeResult ellipsis = shape(
            ellipsisText,
            0,
            ellipsisText.text.length(),
            deviceScale,
            new HashMap<>()
        );
        int candidate = end;
        ShapeResult base = shape(text, start, candidate, deviceScale, cache);
        // Each shorter prefix is shaped anew; the local cache keeps repeat lengths cheap.
        while (candidate > start && base.width + ellipsis.width > maxWidth) {
            candidate = GuiUnicodeBoundaries.previousGrapheme(text.text, candidate);
            base = shape(text, start, candidate, deviceScale, cache);
        }
        ArrayList<GuiTextLayout.PositionedGlyph> glyphs = new ArrayList<>(
            base.glyphs.size() + ellipsis.glyphs.size()
        );
        glyphs.addAll(base.glyphs);
        for (GuiTextLayout.PositionedGlyph glyph : ellipsis.glyphs) {
            glyphs.add(copyGlyph(
                glyph,
                glyph.x() + base.width,
                glyph.y(),
                0
            ));
        }
        // sourceEnd is the cut point, which createLayout uses as the end of the visible line.
        return new ShapeResult(
            List.copyOf(glyphs),
            base.width + ellipsis.width,
            Math.max(base.ascent, ellipsis.ascent),
            Math.max(base.descent, ellipsis.descent),
            Math.max(base.leading, ellipsis.leading),
            base.nativeShaped && ellipsis.nativeShaped,
            base.baseRtl,
            candidate
        );
    }

    private static ShapeResult shape(
        EngineText text,
        int start,
        int end,
        float deviceScale,
        Map<Range, ShapeResult> cache
    ) {
        // Keying on the scale's float bits keeps shapes at different scales apart for the same
        // range.
        Range key = new Range(start, end, Float.floatToIntBits(deviceScale));
        ShapeResult cached = cache.get(key);
        if (cached != null) {
            TELEMETRY.shapeHits.increment();
            return cached;
        }
        TELEMETRY.shapeMisses.increment();
        ShapeResult result = shapeUncached(text, start, end, deviceScale);
        cache.put(key, result);
        return result;
    }

    private static ShapeResult shapeUncached(
        EngineText text,
        int start,
        int end,
        float deviceScale
    ) {
        // An empty range has no glyphs and uses the same nominal 0.8 and 0.2 ascent and descent
        // fractions as the empty layout.
        if (start >= end) {
            GuiTextStyle style = text.styleAt(Math.min(start, Math.max(0, text.text.length() - 1)));
            return new ShapeResult(
                List.of(),
                0.0F,
                style.fontSize() * 0.8F,
                style.fontSize() * 0.2F,
                0.0F,
                fontStore != null,
                false,
                end
            );
        }

        GuiTextStyle base = text.styleAt(start);
        // AUTO uses ICU's default-LTR level: the paragraph direction comes from the first strong
        // character, and is LTR when there is none.
        int bidiDirection = switch (base.direction()) {
            case LTR -> Bidi.LTR;
            case RTL -> Bidi.RTL;
            case AUTO -> Bidi.LEVEL_DEFAULT_LTR;
        };
        // Bidi works on the substring, so run offsets are relative and are shifted by start below.
        Bidi bidi = new Bidi(text.text.substring(start, end), bidiDirection);
        ArrayList<GuiTextLayout.PositionedGlyph> glyphs = new ArrayList<>();
        float x = 0.0F;
        float ascent = 0.0F;
        float descent = 0.0F;
        float leading = 0.0F;
        boolean nativeShaped = fontStore != null;

        // Visual runs come out left to right, so x only ever grows along the line.
        for (int visualRunIndex = 0; visualRunIndex < bidi.countRuns(); visualRunIndex++) {
            BidiRun bidiRun = bidi.getVisualRun(visualRunIndex);
            int runStart = start + bidiRun.getStart();
            int runEnd = start + bidiRun.getLimit();
            // An odd embedding level means the run is right-to-left.
            boolean rtl = (bidiRun.getEmbeddingLevel() & 1) != 0;
            List<ItemRun> items = itemize(text, runStart, runEnd, rtl);
            // Items in an RTL run are reversed so they are emitted left to right; the native
            // shaper and approximate handle order inside each item.
            if (rtl) {
                Collections.reverse(items);
            }
            for (ItemRun item : items) {
                // A missing face (no store, or no match) falls back to estimated advances, which
                // makes the whole result non-native.
                if (item.face == null) {
                    List<GuiTextLayout.PositionedGlyph> fallback = approximate(item, text, x, rtl);
                    for (GuiTextLayout.PositionedGlyph glyph : fallback) {
                        glyphs.add(glyph);
                        x += glyph.xAdvance();
                    }
                    ascent = Math.max(ascent, item.style.fontSize() * 0.8F);
                    descent = Math.max(descent, item.style.fontSize() * 0.2F);
                    nativeShaped = false;
                    continue;
                }

                // The whole text is passed with item bounds, which leaves surrounding characters
                // visible to the shaper.
                GuiNativeFontStore.ShapedRun shaped = item.face.shape(
                    text.text,
                    item.start,
                    item.end,
                    item.style,
                    rtl,
                    item.script,
                    deviceScale
                );
                float effectiveFontSize = item.face.effectiveCssSize(item.style);
                List<GuiNativeFontStore.ShapedGlyph> nativeGlyphs = shaped.glyphs();
                for (int index = 0; index < nativeGlyphs.size(); index++) {
                    GuiNativeFontStore.ShapedGlyph nativeGlyph = nativeGlyphs.get(index);
                    int cluster = normalizeCluster(nativeGlyph.cluster(), item.start, item.end);
                    // Spacing is added only where the next glyph starts a different cluster, so
                    // letter spacing applies once per cluster, on its last glyph.
                    float spacing = spacingAfter(text, cluster, item.style,
                        index + 1 < nativeGlyphs.size()
                            ? normalizeCluster(nativeGlyphs.get(index + 1).cluster(), item.start, item.end)
                            : item.end);
                    // The magnitude is used because glyphs here are always placed left to right
                    // with x growing.
                    float advance = Math.abs(nativeGlyph.xAdvance()) + spacing;
                    // y and line index 0 are placeholders that translateAndJustify fills in.
                    glyphs.add(new GuiTextLayout.PositionedGlyph(
                        item.face.descriptor(),
                        nativeGlyph.glyphId(),
                        text.sourceOffset(cluster),
                        x,
                        0.0F,
                        nativeGlyph.xOffset(),
                        nativeGlyph.yOffset(),
                        advance,
                        effectiveFontSize,
                        item.style,
                        0,
                        nativeGlyph.unsafeToBreak()
                    ));
                    x += advance;
                }
                ascent = Math.max(ascent, shaped.metrics().ascent());
                descent = Math.max(descent, shaped.metrics().descent());
                leading = Math.max(leading, shaped.metrics().leading());
            }
        }
        return new ShapeResult(
            List.copyOf(glyphs),
            x,
            ascent,
            descent,
            leading,
            nativeShaped,
            !glyphs.isEmpty() && (bidi.getParaLevel() & 1) != 0,
            end
        );
    }

    /**
     * Splits a bidi run into items at each change of style, resolved script or matched face.
     * Common, Inherited and Unknown clusters take the previous real script, starting from Latin.
     * Faces are compared by reference, so the same face instance is required for a merge.
     */
    private static List<ItemRun> itemize(
        EngineText text,
        int start,
        int end,
        boolean rtl
    ) {
        // ROOT locale is used here, while approximate uses the style's locale.
        List<Integer> boundaries = GuiUnicodeBoundaries.graphemeBoundaries(
            text.text.substring(start, end),
            Locale.ROOT
        );
        ArrayList<ItemRun> items = new ArrayList<>();
        ItemRun current = null;
        int inheritedScript = UScript.LATIN;
        for (int index = 0; index + 1 < boundaries.size(); index++) {
            int clusterStart = start + boundaries.get(index);
            int clusterEnd = start + boundaries.get(index + 1);
            GuiTextStyle style = text.styleAt(clusterStart);
            // The script comes from the first code point of each cluster.
            int codePoint = text.text.codePointAt(clusterStart);
            int script = UScript.getScript(codePoint);
            if (script == UScript.COMMON
                || script == UScript.INHERITED
                || script == UScript.UNKNOWN) {
                script = inheritedScript;
            } else {
                inheritedScript = script;
            }
            // Faces are matched per cluster, so fallback can switch fonts in the middle of a bidi
            // run.
            GuiNativeFontStore.NativeFace face = fontStore == null
                ? null
                : fontStore.match(style, text.text, clusterStart, clusterEnd, text.fontPolicy);
            if (current != null
                && current.end == clusterStart
                && current.style.equals(style)
                && current.script == script
                && current.face == face) {
                // Extending the last item in place keeps one item per uniform stretch, not one per
                // cluster.
                current = new ItemRun(current.start, clusterEnd, style, script, face);
                items.set(items.size() - 1, current);
            } else {
                current = new ItemRun(clusterStart, clusterEnd, style, script, face);
                items.add(current);
            }
        }
        return items;
    }

    /**
     * Produces one glyph per grapheme cluster, with a null face and the cluster's first code point
     * as the glyph id. For RTL, clusters are walked last to first so the output is still in
     * left-to-right visual order.
     */
    private static List<GuiTextLayout.PositionedGlyph> approximate(
        ItemRun item,
        EngineText text,
        float startX,
        boolean rtl
    ) {
        ArrayList<GuiTextLayout.PositionedGlyph> result = new ArrayList<>();
        List<Integer> boundaries = GuiUnicodeBoundaries.graphemeBoundaries(
            text.text.substring(item.start, item.end),
            item.style.locale()
        );
        float x = startX;
        if (rtl) {
            for (int index = boundaries.size() - 1; index > 0; index--) {
                int clusterStart = item.start + boundaries.get(index - 1);
                int codePoint = text.text.codePointAt(clusterStart);
                float advance = approximateAdvance(codePoint, item.style);
                result.add(new GuiTextLayout.PositionedGlyph(
                    null,
                    codePoint,
                    text.sourceOffset(clusterStart),
                    x,
                    0.0F,
                    0.0F,
                    0.0F,
                    advance,
                    item.style.fontSize(),
                    item.style,
                    0,
                    false
                ));
                x += advance;
            }
        } else {
            for (int index = 0; index + 1 < boundaries.size(); index++) {
                int clusterStart = item.start + boundaries.get(index);
                int codePoint = text.text.codePointAt(clusterStart);
                float advance = approximateAdvance(codePoint, item.style);
                result.add(new GuiTextLayout.PositionedGlyph(
                    null,
                    codePoint,
                    text.sourceOffset(clusterStart),
                    x,
                    0.0F,
                    0.0F,
                    0.0F,
                    advance,
                    item.style.fontSize(),
                    item.style,
                    0,
                    false
                ));
                x += advance;
            }
        }
        return result;
    }

    /**
     * Estimates the advance from a fraction of the font size: 0.33 for whitespace, 1.0 for CJK and
     * 0.55 otherwise. sizeAdjust rescales the size relative to 0.5. Example: size 16 with no
     * adjust gives 8.8 for "a"; with sizeAdjust 0.6 the size is 19.2 and the advance is 10.56,
     * before letter spacing.
     */
    private static float approximateAdvance(int codePoint, GuiTextStyle style) {
        float base = Character.isWhitespace(codePoint)
            ? 0.33F
            : isCjk(codePoint) ? 1.0F : 0.55F;
        float size = style.sizeAdjust() == null
            ? style.fontSize()
            : style.fontSize() * style.sizeAdjust() / 0.5F;
        return size * base
            + style.letterSpacing()
            + (Character.isWhitespace(codePoint) ? style.wordSpacing() : 0.0F);
    }

    private static float spacingAfter(
        EngineText text,
        int cluster,
        GuiTextStyle style,
        int nextCluster
    ) {
        // Adds nothing inside a multi-glyph cluster or for an out-of-range cluster.
        if (nextCluster == cluster || cluster < 0 || cluster >= text.text.length()) {
            return 0.0F;
        }
        int codePoint = text.text.codePointAt(cluster);
        return style.letterSpacing()
            + (Character.isWhitespace(codePoint) ? style.wordSpacing() : 0.0F);
    }

    /** Maps a run-relative cluster to an absolute offset and clamps it into the run. */
    private static int normalizeCluster(int cluster, int runStart, int runEnd) {
        // A value below both the run start and the run length is treated as run-relative. Example:
        // for run 40 to 50, cluster 3 becomes 43, 45 stays 45 and 60 is clamped to 50.
        if (cluster < runStart && cluster < runEnd - runStart) {
            return runStart + cluster;
        }
        return Math.max(runStart, Math.min(cluster, runEnd));
    }

    private static List<GuiTextLayout.PositionedGlyph> translateAndJustify(
        List<GuiTextLayout.PositionedGlyph> source,
        EngineText text,
        float offsetX,
        float baseline,
        int lineIndex,
        float availableWidth,
        GuiTextStyle style,
        boolean lastLine
    ) {
        // The rightmost glyph edge, measured before any offset, is the natural line width.
        float sourceWidth = source.stream()
            .map(glyph -> glyph.x() + glyph.xAdvance())
            .max(Float::compare)
            .orElse(0.0F);
        // Justifies every line but the last, and the last line only when textAlignLast is JUSTIFY.
        boolean justify = style.textAlign() == GuiTextStyle.TextAlign.JUSTIFY
            && (!lastLine || style.textAlignLast() == GuiTextStyle.TextAlignLast.JUSTIFY);
        Set<Integer> spaces = new LinkedHashSet<>();
        if (justify && availableWidth > sourceWidth) {
            for (GuiTextLayout.PositionedGlyph glyph : source) {
                // Whitespace is found by mapping each glyph's source cluster back to a prepared
                // offset; gaps are keyed by source cluster.
                int offset = text.transformedOffsetForSource(glyph.sourceCluster());
                if (offset >= 0 && offset < text.text.length()
                    && Character.isWhitespace(text.text.codePointAt(offset))) {
                    spaces.add(glyph.sourceCluster());
                }
            }
        }
        // The leftover width is split evenly over the gaps. Example: available 200, natural 180
        // and 4 gaps give 5 each; glyphs after the first gap shift by 5 and those after the second
        // by 10.
        float extra = spaces.isEmpty() ? 0.0F : (availableWidth - sourceWidth) / spaces.size();
        float accumulated = 0.0F;
        ArrayList<GuiTextLayout.PositionedGlyph> result = new ArrayList<>(source.size());
        for (GuiTextLayout.PositionedGlyph glyph : source) {
            result.add(new GuiTextLayout.PositionedGlyph(
                glyph.face(),
                glyph.glyphId(),
                glyph.sourceCluster(),
                glyph.x() + offsetX + accumulated,
                baseline,
                glyph.xOffset(),
                glyph.yOffset(),
                glyph.xAdvance() + (spaces.contains(glyph.sourceCluster()) ? extra : 0.0F),
                glyph.fontSize(),
                glyph.style(),
                lineIndex,
                glyph.unsafeToBreak()
            ));
            // The gap glyph itself only widens; the glyphs after it carry the shift.
            if (spaces.contains(glyph.sourceCluster())) {
                accumulated += extra;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Example: available 100 and width 60 give 20 for CENTER and 40 for RIGHT. START and END
     * resolve against the line direction. Negative results are clamped to 0, so an overflowing
     * line starts at the left edge.
     */
    private static float alignmentOffset(
        GuiTextStyle style,
        float width,
        float available,
        boolean rtl,
        boolean lastLine
    ) {
        GuiTextStyle.TextAlign alignment = style.textAlign();
        // A non-AUTO textAlignLast overrides textAlign on the last line.
        if (lastLine && style.textAlignLast() != GuiTextStyle.TextAlignLast.AUTO) {
            alignment = switch (style.textAlignLast()) {
                case START -> GuiTextStyle.TextAlign.START;
                case END -> GuiTextStyle.TextAlign.END;
                case LEFT -> GuiTextStyle.TextAlign.LEFT;
                case RIGHT -> GuiTextStyle.TextAlign.RIGHT;
                case CENTER -> GuiTextStyle.TextAlign.CENTER;
                case JUSTIFY -> GuiTextStyle.TextAlign.JUSTIFY;
                case AUTO -> alignment;
            };
        }
        return switch (alignment) {
            case CENTER -> Math.max(0.0F, (available - width) * 0.5F);
            case RIGHT -> Math.max(0.0F, available - width);
            case END -> rtl ? 0.0F : Math.max(0.0F, available - width);
            case START -> rtl ? Math.max(0.0F, available - width) : 0.0F;
            case LEFT, JUSTIFY -> 0.0F;
        };
    }

    /**
     * Adds one caret at the line start, one at each glyph's x and one at the line end. Several
     * glyphs in one cluster give several carets with the same source offset.
     */
    private static void buildCarets(
        List<GuiTextLayout.Caret> carets,
        List<GuiTextLayout.PositionedGlyph> glyphs,
        int sourceStart,
        int sourceEnd,
        float startX,
        float endX,
        float y,
        float height,
        int lineIndex
    ) {
        carets.add(new GuiTextLayout.Caret(sourceStart, startX, y, height, lineIndex));
        for (GuiTextLayout.PositionedGlyph glyph : glyphs) {
            carets.add(new GuiTextLayout.Caret(
                glyph.sourceCluster(),
                glyph.x(),
                y,
                height,
                lineIndex
            ));
        }
        carets.add(new GuiTextLayout.Caret(sourceEnd, endX, y, height, lineIndex));
    }

    /**
     * Returns sorted, duplicate-free break offsets greater than start that always include end.
     * They come from ICU line breaks, soft hyphens, and every grapheme boundary under break-all or
     * anywhere; keep-all removes breaks between two CJK characters.
     */
    private static List<Integer> breakOpportunities(
        String text,
        int start,
        int end,
        GuiTextStyle style
    ) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        BreakIterator iterator = BreakIterator.getLineInstance(style.locale());
        // The iterator works on the substring, so each boundary is shifted by start.
        iterator.setText(text.substring(start, end));
        for (int boundary = iterator.first(); boundary != BreakIterator.DONE; boundary = iterator.next()) {
            int absolute = start + boundary;
            if (absolute > start && absolute <= end) {
                result.add(absolute);
            }
        }
        for (int offset = start; offset < end; offset++) {
            if (text.charAt(offset) == '\u00AD') {
                result.add(offset + 1);
            }
        }
        if (style.wordBreak() == GuiTextStyle.WordBreak.BREAK_ALL
            || style.overflowWrap() == GuiTextStyle.OverflowWrap.ANYWHERE) {
            for (int boundary : GuiUnicodeBoundaries.graphemeBoundaries(text.substring(start, end), style.locale())) {
                if (boundary > 0) {
                    result.add(start + boundary);
                }
            }
        }
        if (style.wordBreak() == GuiTextStyle.WordBreak.KEEP_ALL) {
            // Boundaries at end are never removed here, and end is added again below anyway.
            result.removeIf(boundary -> boundary < end
                && boundary > start
                && isCjk(text.codePointBefore(boundary))
                && isCjk(text.codePointAt(boundary)));
        }
        result.add(end);
        ArrayList<Integer> ordered = new ArrayList<>(result);
        Collections.sort(ordered);
        return ordered;
    }

    /**
     * Moves the next line's start past collapsible whitespace, stopping at a newline or the hard
     * end. The mode comes from the base style, not from the style at the offset.
     */
    private static int skipCollapsibleLeadingSpace(
        EngineText text,
        int offset,
        int hardEnd
    ) {
        GuiTextStyle.WhiteSpace mode = text.baseStyle.whiteSpace();
        if (mode == GuiTextStyle.WhiteSpace.PRE
            || mode == GuiTextStyle.WhiteSpace.PRE_WRAP
            || mode == GuiTextStyle.WhiteSpace.BREAK_SPACES) {
            return offset;
        }
        int result = offset;
        while (result < hardEnd) {
            int codePoint = text.text.codePointAt(result);
            if (!Character.isWhitespace(codePoint) || codePoint == '\n') {
                break;
            }
            result += Character.charCount(codePoint);
        }
        return result;
    }

    /**
     * Used both for approximate widths and for keep-all break removal.
     */
    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
            || script == Character.UnicodeScript.HIRAGANA
            || script == Character.UnicodeScript.KATAKANA
            || script == Character.UnicodeScript.HANGUL;
    }

    private static GuiTextLayout.PositionedGlyph copyGlyph(
        GuiTextLayout.PositionedGlyph glyph,
        float x,
        float y,
        int lineIndex
    ) {
        return new GuiTextLayout.PositionedGlyph(
            glyph.face(),
            glyph.glyphId(),
            glyph.sourceCluster(),
            x,
            y,
            glyph.xOffset(),
            glyph.yOffset(),
            glyph.xAdvance(),
            glyph.fontSize(),
            glyph.style(),
            lineIndex,
            glyph.unsafeToBreak()
        );
    }

    /**
     * Example: 10 characters, 10 glyphs and 1 line give 256 + 20 + 800 + 64 = 1140.
     */
    private static long estimateWeight(GuiTextLayout layout) {
        return 256L
            + layout.sourceText().length() * 2L
            + layout.glyphs().size() * 80L
            + layout.metrics().lines().size() * 64L;
    }

    /**
     * Callers hold the LAYOUT_CACHE monitor. The eldest entry is the least recently used. A single
     * entry heavier than the limit is evicted too; the loop ends once the map is empty and the
     * weight is back at 0.
     */
    private static void trimCache() {
        while (LAYOUT_CACHE.size() > MAX_CACHE_ENTRIES || cacheWeight > MAX_CACHE_WEIGHT) {
            Map.Entry<LayoutKey, CacheEntry> eldest = LAYOUT_CACHE.entrySet().iterator().next();
            cacheWeight -= eldest.getValue().weight;
            LAYOUT_CACHE.remove(eldest.getKey());
        }
    }

    static int cachedLayoutCount() {
        // Read under the cache monitor so the count matches the latest insert or eviction.
        synchronized (LAYOUT_CACHE) {
            return LAYOUT_CACHE.size();
        }
    }

    static long cachedLayoutWeight() {
        synchronized (LAYOUT_CACHE) {
            return cacheWeight;
        }
    }

    /**
     * Two requests share a layout only if text, spans, constraints and generation are all equal.
     */
    private record LayoutKey(
        String text,
        List<GuiRichText.Span> spans,
        GuiTextConstraints constraints,
        long generation
    ) {
        private LayoutKey {
            // Holds an unmodifiable list, so changes to the caller's span list cannot alter a key
            // already in the map.
            spans = List.copyOf(spans);
        }
    }

    /**
     * Keeps the weight that was added, so removal subtracts exactly that amount.
     */
    private record CacheEntry(GuiTextLayout layout, long weight) {}

    /**
     * visibleEnd is where the line's glyphs stop; nextStart is where the next line begins, past a
     * newline or collapsed spaces.
     */
    private record LineBreak(int visibleEnd, int nextStart, boolean softHyphen) {}

    /**
     * Offsets into one EngineText plus scale bits; the text is not part of the key.
     */
    private record Range(int start, int end, int scaleBits) {}

    private record ItemRun(
        int start,
        int end,
        GuiTextStyle style,
        int script,
        GuiNativeFontStore.NativeFace face
    ) {}

    /**
     * Glyph x values are relative to the shaped range with y 0; sourceEnd is the prepared offset
     * where the content ends.
     */
    private record ShapeResult(
        List<GuiTextLayout.PositionedGlyph> glyphs,
        float width,
        float ascent,
        float descent,
        float leading,
        boolean nativeShaped,
        boolean baseRtl,
        int sourceEnd
    ) {}

    private record EngineSpan(int start, int end, GuiTextStyle style) {}

    /**
     * Prepared text with a sourceMap one entry longer than the text: entry i is the source offset
     * of character i, and the last entry is the source end. Spans use half-open prepared offsets.
     */
    private static final class EngineText {
        private final String text;
        private final int[] sourceMap;
        private final List<EngineSpan> spans;
        private final GuiTextStyle baseStyle;
        private final GuiFontPolicy fontPolicy;

        private EngineText(
            String text,
            int[] sourceMap,
            List<EngineSpan> spans,
            GuiTextStyle baseStyle,
            GuiFontPolicy fontPolicy
        ) {
            this.text = text;
            this.sourceMap = sourceMap;
            this.spans = spans;
            this.baseStyle = baseStyle;
            this.fontPolicy = fontPolicy;
        }

        /**
         * Only text inside spans is kept. Each prepared character maps to span.start plus its
         * offset in the transformed part, and spans whose transformed part is empty are dropped.
         */
        private static EngineText create(GuiRichText richText, GuiFontPolicy fontPolicy) {
            GuiTextStyle base = richText.spans().isEmpty()
                ? GuiTextStyle.DEFAULT
                : richText.spans().getFirst().style();
            StringBuilder transformed = new StringBuilder();
            ArrayList<Integer> offsets = new ArrayList<>();
            ArrayList<EngineSpan> transformedSpans = new ArrayList<>();
            for (GuiRichText.Span span : richText.spans()) {
                String sourcePart = richText.text().substring(span.start(), span.end());
                GuiTextTransformMap transformedPart = GuiTextTransformMap.apply(
                    sourcePart,
                    span.style().textTransform(),
                    span.style().locale()
                );
                int transformedStart = transformed.length();
                transformed.append(transformedPart.text());
                for (int index = 0; index < transformedPart.text().length(); index++) {
                    offsets.add(span.start() + transformedPart.sourceOffset(index));
                }
                if (!transformedPart.text().isEmpty()) {
                    transformedSpans.add(new EngineSpan(
                        transformedStart,
                        transformed.length(),
                        span.style()
                    ));
                }
            }
            // Sentinel entry for the end-of-text offset, which keeps the map one longer than the
            // text.
            offsets.add(richText.text().length());
            return normalizeWhitespace(
                transformed.toString(),
                offsets,
                transformedSpans,
                base,
                fontPolicy
            );
        }

        /**
         * Every offset maps to the given source offset, which pins hyphen and ellipsis glyphs to
         * the break position.
         */
        private static EngineText literal(
            String text,
            GuiTextStyle style,
            int sourceOffset,
            GuiFontPolicy fontPolicy
        ) {
            int[] map = new int[text.length() + 1];
            Arrays.fill(map, sourceOffset);
            return new EngineText(
                text,
                map,
                text.isEmpty() ? List.of() : List.of(new EngineSpan(0, text.length(), style)),
                style,
                fontPolicy
            );
        }

        private GuiTextStyle styleAt(int offset) {
            if (spans.isEmpty()) {
                return baseStyle;
            }
            // Offsets are clamped to the last character; if no span contains the offset, the last
            // span's style is used.
            int clamped = Math.max(0, Math.min(offset, Math.max(0, text.length() - 1)));
            for (EngineSpan span : spans) {
                if (clamped >= span.start && clamped < span.end) {
                    return span.style;
                }
            }
            return spans.getLast().style;
        }

        private int sourceOffset(int transformedOffset) {
            // Out-of-range offsets are clamped to the nearest map entry.
            return sourceMap[Math.max(0, Math.min(transformedOffset, sourceMap.length - 1))];
        }

        private int transformedOffsetForSource(int sourceOffset) {
            // Returns the first prepared index whose source offset is at least the given one, so a
            // collapsed character maps to the next kept one.
            for (int index = 0; index < sourceMap.length; index++) {
                if (sourceMap[index] >= sourceOffset) {
                    return index;
                }
            }
            return text.length();
        }

        private static EngineText normalizeWhitespace(
            String input,
            List<Integer> sourceOffsets,
            List<EngineSpan> spans,
            GuiTextStyle base,
            GuiFontPolicy fontPolicy
        ) {
            // The mode comes from the base style only; each character's own style is used just for
            // tab size and spans.
            GuiTextStyle.WhiteSpace mode = base.whiteSpace();
            boolean preserve = mode == GuiTextStyle.WhiteSpace.PRE
                || mode == GuiTextStyle.WhiteSpace.PRE_WRAP
                || mode == GuiTextStyle.WhiteSpace.BREAK_SPACES;
            boolean preserveNewlines = preserve || mode == GuiTextStyle.WhiteSpace.PRE_LINE;
            StringBuilder result = new StringBuilder(input.length());
            ArrayList<Integer> resultMap = new ArrayList<>(input.length() + 1);
            ArrayList<EngineSpan> resultSpans = new ArrayList<>();
            boolean previousSpace = false;
            for (int offset = 0; offset < input.length();) {
                int codePoint = input.codePointAt(offset);
                int count = Character.charCount(codePoint);
                GuiTextStyle style = styleAt(spans, offset, base);
                String replacement;
                if (codePoint == '\t') {
                    // In preserving modes a tab becomes tabSize spaces, all mapped to the tab's
                    // source offset.
                    replacement = preserve ? " ".repeat(style.tabSize()) : " ";
                } else if (codePoint == '\r' || codePoint == '\n') {
                    replacement = preserveNewlines ? "\n" : " ";
                    // CR LF is counted as one break so it yields a single newline or space.
                    if (codePoint == '\r' && offset + 1 < input.length()
                        && input.charAt(offset + 1) == '\n') {
                        count++;
                    }
                } else if (Character.isWhitespace(codePoint) && !preserve) {
                    replacement = " ";
                } else {
                    replacement = new String(Character.toChars(codePoint));
                }
                // Only a single space is collapsible, and only outside preserving modes. Example:
                // in the normal mode "a  \t b" becomes "a b".
                boolean collapsibleSpace = replacement.equals(" ") && !preserve;
                if (collapsibleSpace && previousSpace) {
                    offset += count;
                    continue;
                }
                int spanStart = result.length();
                result.append(replacement);
                for (int index = 0; index < replacement.length(); index++) {
                    // Every output character maps to the source offset of the first input
                    // character it replaced.
                    resultMap.add(sourceOffsets.get(offset));
                }
                if (!replacement.isEmpty()) {
                    appendSpan(resultSpans, spanStart, result.length(), style);
                }
                previousSpace = replacement.equals(" ");
                // A newline resets the flag, so in PRE_LINE a space after a newline is kept.
                if (replacement.equals("\n")) {
                    previousSpace = false;
                }
                offset += count;
            }
            // Carries the sentinel through, keeping the map one longer than the output.
            resultMap.add(sourceOffsets.getLast());
            return new EngineText(
                result.toString(),
                resultMap.stream().mapToInt(Integer::intValue).toArray(),
                List.copyOf(resultSpans),
                base,
                fontPolicy
            );
        }

        /**
         * Unlike the instance method, this one does not clamp and falls back to the base style.
         */
        private static GuiTextStyle styleAt(
            List<EngineSpan> spans,
            int offset,
            GuiTextStyle base
        ) {
            for (EngineSpan span : spans) {
                if (offset >= span.start && offset < span.end) {
                    return span.style;
                }
            }
            return base;
        }

        private static void appendSpan(
            List<EngineSpan> spans,
            int start,
            int end,
            GuiTextStyle style
        ) {
            // Adjacent spans with equal styles merge, giving one span per style run rather than
            // one per character.
            if (!spans.isEmpty()) {
                EngineSpan previous = spans.getLast();
                if (previous.end == start && previous.style.equals(style)) {
                    spans.set(spans.size() - 1, new EngineSpan(previous.start, end, style));
                    return;
                }
            }
            spans.add(new EngineSpan(start, end, style));
        }
    }
}
