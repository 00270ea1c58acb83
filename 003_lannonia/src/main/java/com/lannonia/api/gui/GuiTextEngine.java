/*
 * Turns rich text into positioned glyphs, line metrics and carets, and keeps finished layouts in a
 * weighted least-recently-used map keyed by text, spans, constraints and a font generation. The
 * layout entry points compute that generation from a reload epoch and per-source counters, look up
 * the map, and on a miss run createLayout. createLayout walks paragraphs, picks line breaks from
 * ICU opportunities and prefix widths, and shapes each line through bidi runs and script/face
 * items, then applies soft hyphens, ellipsis, alignment and justification. Shaping uses the native
 * font store when one is open and approximate advances otherwise. The class monitor guards the
 * store and generation counters; LAYOUT_CACHE's own monitor guards the map and its weight.
 */
package com.lannonia.api.gui;

import com.ibm.icu.lang.UScript;
import com.ibm.icu.text.Bidi;
import com.ibm.icu.text.BidiRun;
import com.ibm.icu.text.BreakIterator;
import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Lays out, caches and renders shaped GUI text. */
public final class GuiTextEngine {
    /**
     * trimCache evicts least recently used layouts while the entry count exceeds this or the
     * estimated weight exceeds MAX_CACHE_WEIGHT.
     */
    private static final int MAX_CACHE_ENTRIES = 2_048;
    /**
     * Counted in estimateWeight units, which are fixed per-character, per-glyph and per-line
     * constants rather than measured memory.
     */
    private static final long MAX_CACHE_WEIGHT = 16L * 1024L * 1024L;
    /**
     * Shaped with the default style after each reload that opens a native store, so common Latin
     * glyph rasters exist before they are first drawn.
     */
    private static final String DEFAULT_PREWARM =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !?.,:;+-=*/\\()[]{}<>_%#@&'\"…";

    /**
     * Shared counters plus the status that available() reads; status moves between
     * RESOURCE_UNAVAILABLE, NATIVE_UNAVAILABLE and ACTIVE in bootstrap, reload and close.
     */
    private static final GuiFontTelemetry TELEMETRY = new GuiFontTelemetry();
    /**
     * Access order is enabled, so get() moves an entry to the tail and the first entry in
     * iteration is always the least recently used one. Every access synchronizes on the map
     * itself.
     */
    private static final LinkedHashMap<LayoutKey, CacheEntry> LAYOUT_CACHE =
        new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Counts how often each external source has become ready; fontGeneration folds these counts
     * into the key, so layouts built before a source loaded stop matching. Accessed only under the
     * class lock.
     */
    private static final Map<GuiFontSource, Long> EXTERNAL_GENERATIONS = new java.util.HashMap<>();
    /**
     * Sum of the weights of the entries currently in LAYOUT_CACHE; changed only while holding that
     * map's lock, alongside every put and remove.
     */
    private static long cacheWeight;
    /**
     * Bumped on every reload and used as the seed of every generation, so all keys from an earlier
     * resource set become unreachable.
     */
    private static long resourceEpoch;

    /**
     * Null before the first reload, after close, or when opening fails; in that case shaping takes
     * the approximate path.
     */
    private static GuiNativeFontStore fontStore;
    private static boolean bootstrapped;

    private GuiTextEngine() {
    }

    /** Registers the Fabric reload listener and the client shutdown hook. */
    public static synchronized void bootstrap() {
        // Repeat calls return here, so the reload listener and shutdown hook are registered at
        // most once.
        if (bootstrapped) return;
        bootstrapped = true;
        // Stays RESOURCE_UNAVAILABLE until the first reload reports whether the native store
        // opened.
        TELEMETRY.status = GuiFontStats.Status.RESOURCE_UNAVAILABLE;
        // Every client resource reload reopens the font store through reload(manager).
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
            Renderlib.id("browser_text_engine_reload"),
            new ResourceManagerReloadListener() {
                @Override
                public void onResourceManagerReload(ResourceManager manager) {
                    GuiTextEngine.reload(manager);
                }
            });
        // On client shutdown the store is released, caches are cleared and pending remote font
        // loads are cancelled.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> GuiTextEngine.close());
    }

    /** Lays out plain text with a single style. */
    public static GuiTextLayout layout(
        String text, GuiTextStyle style, GuiTextConstraints constraints
    ) {
        // The string becomes one span carrying the given style; a null string fails here with the
        // message "text".
        return layout(GuiRichText.of(Objects.requireNonNull(text, "text"), style), constraints);
    }

    /** Lays out a Minecraft {@link Component}. */
    public static GuiTextLayout layout(
        Component component, GuiTextStyle style, GuiTextConstraints constraints
    ) {
        return layout(GuiRichText.fromComponent(component, style), constraints);
    }

    /** Produces, caches, or returns an already measured rich-text layout. */
    public static GuiTextLayout layout(GuiRichText richText, GuiTextConstraints constraints) {
        Objects.requireNonNull(richText, "richText");
        Objects.requireNonNull(constraints, "constraints");
        // The generation is part of the key, so after a reload or an external font becoming ready,
        // the same text, spans and constraints map to a different key and an old layout is never
        // returned.
        long generation = fontGeneration(richText.spans());
        LayoutKey key = new LayoutKey(richText.text(), richText.spans(), constraints, generation);
        // The lookup runs under the map lock; get() also marks the entry as recently used.
        synchronized (LAYOUT_CACHE) {
            CacheEntry cached = LAYOUT_CACHE.get(key);
            if (cached != null) {
                TELEMETRY.layoutHits.increment();
                return cached.layout;
            }
        }
        // The layout is built outside the map lock, so other threads can still hit the cache, and
        // two threads may build the same key at once.
        TELEMETRY.layoutMisses.increment();
        GuiTextLayout result = createLayout(richText, constraints, generation);
        long weight = estimateWeight(result);
        synchronized (LAYOUT_CACHE) {
            // putIfAbsent keeps the first stored layout; a thread that loses the race returns that
            // one and never adds its own weight, so cacheWeight matches the map.
            CacheEntry existing = LAYOUT_CACHE.putIfAbsent(key, new CacheEntry(result, weight));
            if (existing != null) return existing.layout;
            cacheWeight += weight;
            // Trimming may evict the new entry itself if its weight alone exceeds the limit; the
            // layout is still returned to the caller.
            trimCache();
            return result;
        }
    }

    /** Telemetry snapshot. */
    public static GuiFontStats stats() {
        return TELEMETRY.snapshot();
    }

    /** Submits a precomputed layout at the given screen position. */
    public static boolean render(
        GuiGraphicsExtractor graphics, GuiTextLayout layout, float x, float y,
        float deviceScale, float opacity
    ) {
        // Draws with a fixed scale factor of 1 and returns whatever GuiTextRenderer reports.
        return GuiTextRenderer.render(graphics, null, layout, x, y, 1f, deviceScale, opacity, false);
    }

    /** Reports whether native GUI glyph rendering is ready. */
    public static boolean available() {
        // True only between a reload that opened the native store and the next close or failed
        // reload.
        return TELEMETRY.status == GuiFontStats.Status.ACTIVE;
    }

    /** Pre-populates rasters for a style's expected labels. */
    public static void prewarm(GuiTextStyle style, Iterable<String> labels, float deviceScale) {
        // Unbounded width disables wrapping in chooseLineBreak, and unbounded height leaves the
        // line count to the style, so each label is shaped as a whole; every label also enters the
        // layout cache.
        for (String label : labels) {
            GuiTextLayout layout = layout(label, style, new GuiTextConstraints(
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, deviceScale));
            GuiTextRenderer.prewarm(layout, deviceScale);
        }
    }

    /**
     * Package access to the shared counters for the renderer and font store.
     */
    static GuiFontTelemetry telemetry() {
        return TELEMETRY;
    }

    /**
     * Synchronized so the caller sees the store that reload or close last installed, never one
     * that is half replaced.
     */
    static synchronized GuiNativeFontStore store() {
        return fontStore;
    }

    /**
     * Runs under the class lock, so it waits for any createLayout in progress before closing the
     * store that layout is reading.
     */
    static synchronized void reload(ResourceManager manager) {
        // The old store is closed before the replacement opens.
        if (fontStore != null) fontStore.close();
        fontStore = GuiNativeFontStore.open(manager, TELEMETRY);
        // Both counters advance; resourceEpoch changes every later generation value.
        TELEMETRY.resourceGeneration.incrementAndGet();
        resourceEpoch++;
        TELEMETRY.status = fontStore == null
            ? GuiFontStats.Status.NATIVE_UNAVAILABLE
            : GuiFontStats.Status.ACTIVE;
        // Old keys can no longer match after the epoch bump; clearing also frees their memory and
        // resets the weight.
        synchronized (LAYOUT_CACHE) {
            LAYOUT_CACHE.clear();
            cacheWeight = 0;
        }
        // The renderer's glyph data belongs to the closed store, so it is invalidated as well.
        GuiTextRenderer.invalidate();
        if (fontStore != null) {
            try {
                // This call re-enters layout and createLayout on the same thread, which already
                // holds the class lock. A runtime failure is only logged, so the reload still
                // finishes.
                prewarm(GuiTextStyle.DEFAULT, List.of(DEFAULT_PREWARM), 1f);
            } catch (RuntimeException error) {
                Renderlib.LOGGER.warn(
                    "Could not prewarm the default GUI font; glyphs will load on demand", error);
            }
        }
    }

    /**
     * Runs under the class lock, so it cannot close the store in the middle of a createLayout.
     */
    static synchronized void close() {
        if (fontStore != null) {
            fontStore.close();
            fontStore = null;
        }
        // Status goes back to RESOURCE_UNAVAILABLE, so available() is false until a new reload.
        TELEMETRY.status = GuiFontStats.Status.RESOURCE_UNAVAILABLE;
        synchronized (LAYOUT_CACHE) {
            LAYOUT_CACHE.clear();
            cacheWeight = 0;
        }
        GuiTextRenderer.close();
        GuiRemoteFontCache.cancelAll();
    }

    /** Invalidates layouts and glyphs that use a newly available external font source. */
    static void externalFontReady(GuiFontSource source) {
        // The invalidation is packaged as a task so it can run on the client thread; it takes the
        // class lock first and then the map lock.
        Runnable invalidate = () -> {
            synchronized (GuiTextEngine.class) {
                if (fontStore != null) fontStore.invalidateSource(source);
                TELEMETRY.resourceGeneration.incrementAndGet();
                // Starts the source's counter at 1 and then adds 1 on each later call, which
                // changes the generation of every span whose faces use it.
                EXTERNAL_GENERATIONS.merge(source, 1L, Long::sum);
                synchronized (LAYOUT_CACHE) {
                    // Only entries whose spans resolve to a face from this source are removed, and
                    // each removal subtracts that entry's weight; other layouts stay cached.
                    Iterator<Map.Entry<LayoutKey, CacheEntry>> iterator =
                        LAYOUT_CACHE.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<LayoutKey, CacheEntry> entry = iterator.next();
                        if (referencesSource(entry.getKey().spans, source)) {
                            cacheWeight -= entry.getValue().weight;
                            iterator.remove();
                        }
                    }
                }
                GuiTextRenderer.invalidateSource(source);
            }
        };
        Minecraft client = Minecraft.getInstance();
        // Without a client instance the task runs at once on the calling thread; otherwise
        // execute() hands it to the client.
        if (client == null) invalidate.run();
        else client.execute(invalidate);
    }

    /** Cancels pending remote font loads for a family's faces. */
    public static void cancelPendingRemoteFonts(GuiFontFamily family) {
        Objects.requireNonNull(family, "family");
        // The faces are those the family returns for the default style, so only their sources are
        // cancelled.
        for (GuiFontFace face : family.matchOrder(GuiTextStyle.DEFAULT)) {
            GuiRemoteFontCache.cancel(face.source());
        }
    }

    /**
     * Folds each face's ready count into the epoch as generation × 31 + count, walking spans and
     * faces in match order. Example: epoch 2 and one span whose two faces have counts 0 and 1 give
     * 2×31+0 = 62, then 62×31+1 = 1923.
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
     * Uses the same span and face walk as fontGeneration, so an entry is removed exactly when its
     * generation would depend on this source.
     */
    private static boolean referencesSource(List<GuiRichText.Span> spans, GuiFontSource source) {
        for (GuiRichText.Span span : spans) {
            for (GuiFontFace face : span.style().family().matchOrder(span.style())) {
                if (face.source().equals(source)) return true;
            }
        }
        return false;
    }

    // Holds the class lock that reload and close take, so the font store read here is never
    // closed or replaced while a layout is being built.
    private static synchronized GuiTextLayout createLayout(
        GuiRichText richText, GuiTextConstraints constraints, long generation
    ) {
        // Offsets into text.text below are offsets in this transformed text; sourceOffset maps
        // them back to the caller's string for lines, glyphs and carets.
        GuiTextEngineText text = GuiTextEngineText.create(richText, constraints.fontPolicy());
        // Empty text still yields one line and one caret. Example: fontSize 10 and lineHeight 1.2
        // give height 12, ascent 8 and descent 2 at zero width.
        if (text.text.isEmpty()) {
            GuiTextStyle style = richText.spans().isEmpty()
                ? GuiTextStyle.DEFAULT : richText.spans().getFirst().style();
            float height = style.fontSize() * style.lineHeight();
            GuiTextMetrics metrics = new GuiTextMetrics(0, height, style.fontSize() * 0.8f,
                style.fontSize() * 0.2f, 0, new GuiRect(0, 0, 0, 0),
                List.of(new GuiTextMetrics.Line(0, 0, 0, 0, 0, style.fontSize() * 0.8f, height)),
                false);
            return new GuiTextLayout(richText.text(), metrics, List.of(),
                List.of(new GuiTextLayout.Caret(0, 0, 0, height, 0)), generation, fontStore != null,
                GuiTextBounds.clip(style, constraints, metrics));
        }
        ArrayList<GuiTextMetrics.Line> lines = new ArrayList<>();
        ArrayList<GuiTextLayout.PositionedGlyph> positioned = new ArrayList<>();
        ArrayList<GuiTextLayout.Caret> carets = new ArrayList<>();
        // Both maps last for one layout only: shape results keyed by transformed range, and
        // paragraph width indexes keyed by paragraph end.
        Map<Range, ShapeResult> localShapeCache = new java.util.HashMap<>();
        Map<Integer, ParagraphIndex> paragraphs = new java.util.HashMap<>();
        float y = 0;
        float maximumWidth = 0;
        float maximumAscent = 0;
        float maximumDescent = 0;
        float maximumLeading = 0;
        boolean nativeShaped = fontStore != null;
        boolean truncated = false;
        int lineStart = 0;
        int paragraphEnd = -1;
        int lineIndex = 0;
        // The cap combines the style's maxLines with how many minimum-height lines fit in
        // maxHeight.
        int allowedLines = lineLimit(text.baseStyle, constraints);
        boolean moreLines = true;
        // Each pass lays out one visual line and advances lineStart to that line's nextStart.
        while (moreLines && lineIndex < allowedLines) {
            // A new paragraph starts once lineStart passes the previous end. Example: for "ab\ncd"
            // the first end is the newline at 2, the next line starts at 3, and the next end is
            // the text length 5.
            if (lineStart > paragraphEnd) {
                paragraphEnd = text.text.indexOf('\n', lineStart);
                if (paragraphEnd < 0) paragraphEnd = text.text.length();
            }
            LineBreak lineBreak = chooseLineBreak(
                text, lineStart, paragraphEnd, constraints.maxWidth(), localShapeCache, paragraphs);
            ShapeResult shape = shape(
                text, lineStart, lineBreak.visibleEnd, constraints.deviceScale(), localShapeCache);
            // A line broken after U+00AD is reshaped without that character and with a visible "-"
            // appended.
            if (lineBreak.softHyphen) {
                shape = insertSoftHyphen(
                    text, lineStart, lineBreak.visibleEnd, constraints.deviceScale(),
                    localShapeCache);
            }
            // A trailing newline adds one empty last line. Example: for "ab\n" the first line ends
            // at 2 with nextStart 3 equal to the length, so hasMore is true; the next pass lays
            // out an empty line at offset 3, where hasMore is false.
            boolean hasMore = lineBreak.nextStart < text.text.length()
                || (lineStart < text.text.length()
                    && lineBreak.nextStart == text.text.length()
                    && text.text.endsWith("\n"));
            // When the last allowed line still has text after it, that line is cut with the
            // ellipsis, and its end and next start become the cut point.
            if (lineIndex == allowedLines - 1 && hasMore) {
                truncated = true;
                shape = ellipsize(
                    text, lineStart, lineBreak.visibleEnd, constraints.maxWidth(),
                    constraints.deviceScale(), localShapeCache);
                lineBreak = new LineBreak(shape.sourceEnd, shape.sourceEnd, false);
            }
            // Style of the line's first character, clamped to the last character for the empty
            // line after a trailing newline.
            GuiTextStyle lineStyle = text.styleAt(Math.min(lineStart, text.text.length() - 1));
            // The line is as tall as the larger of the shaped font metrics and fontSize ×
            // lineHeight.
            float lineHeight = Math.max(
                shape.ascent + shape.descent + shape.leading,
                lineStyle.fontSize() * lineStyle.lineHeight());
            // The first line is always kept even if it is taller than maxHeight; a later line that
            // would overflow stops layout with truncation but no ellipsis.
            if (lineIndex > 0 && y + lineHeight > constraints.maxHeight()) {
                truncated = true;
                break;
            }
            // Only the first line of the whole text is indented, not the first line of each
            // paragraph.
            float indent = lineIndex == 0 ? lineStyle.textIndent() : 0;
            // With unbounded width, the available width is the line's own width, so every
            // alignment offset comes out as 0.
            float available = Float.isFinite(constraints.maxWidth())
                ? constraints.maxWidth() : shape.width + indent;
            float alignOffset = alignmentOffset(
                lineStyle, shape.width + indent, available, shape.baseRtl, !hasMore);
            // Centers the ascent-plus-descent box inside the line. Example: line height 12, ascent
            // 8 and descent 2 give baseline y + (12−10)/2 + 8 = y + 9.
            float baseline = y + (lineHeight - shape.ascent - shape.descent) * 0.5f + shape.ascent;
            List<GuiTextLayout.PositionedGlyph> lineGlyphs = translateAndJustify(
                shape.glyphs, text, alignOffset + indent, baseline, lineIndex,
                available - indent, lineStyle, !hasMore);
            positioned.addAll(lineGlyphs);
            // Justification widens spaces, so the right edge of the placed glyphs, measured from
            // alignOffset, can exceed the shaped width; lineWidth takes the larger value.
            float renderedWidth = lineGlyphs.isEmpty() ? 0 : lineGlyphs.stream()
                .map(glyph -> glyph.x() + glyph.xAdvance()).max(Float::compare).orElse(0f) - alignOffset;
            float lineWidth = Math.max(shape.width + indent, renderedWidth);
            // Line ranges and caret positions are stored in source offsets, not transformed
            // offsets.
            int sourceStart = text.sourceOffset(lineStart);
            int sourceEnd = text.sourceOffset(Math.min(lineBreak.visibleEnd, text.text.length()));
            lines.add(new GuiTextMetrics.Line(
                sourceStart, sourceEnd, alignOffset, y, lineWidth, baseline, lineHeight));
            GuiTextCaretGeometry.append(
                carets, richText.text(), lineGlyphs, sourceStart, sourceEnd,
                alignOffset + indent, alignOffset + lineWidth, y, lineHeight, lineIndex);
            maximumWidth = Math.max(maximumWidth, alignOffset + lineWidth);
            maximumAscent = Math.max(maximumAscent, shape.ascent);
            maximumDescent = Math.max(maximumDescent, shape.descent);
            maximumLeading = Math.max(maximumLeading, shape.leading);
            // The layout counts as natively shaped only if every line was.
            nativeShaped &= shape.nativeShaped;
            y += lineHeight;
            lineIndex++;
            moreLines = hasMore;
            lineStart = lineBreak.nextStart;
            // Stops right after the ellipsized last line, or any other line that marked
            // truncation.
            if (truncated) break;
        }
        // The loop also ends when the line cap is reached with text still left, which counts as
        // truncation.
        if (moreLines && lineIndex >= allowedLines) truncated = true;
        GuiRect inkBounds = GuiTextBounds.ink(positioned);
        GuiTextMetrics metrics = new GuiTextMetrics(
            maximumWidth, y, maximumAscent, maximumDescent, maximumLeading, inkBounds, lines,
            truncated, GuiTextBounds.effects(positioned, inkBounds));
        return new GuiTextLayout(
            richText.text(), metrics, positioned, carets, generation, nativeShaped,
            GuiTextBounds.clip(text.baseStyle, constraints, metrics));
    }

    /**
     * Example: maxHeight 50, fontSize 10 and lineHeight 1.2 give a minimum line of 12 and
     * floor(4.16) = 4 lines, capped by maxLines. The result is never below 1, and the minimum line
     * is never below 1, so a zero font size does not divide by zero.
     */
    private static int lineLimit(GuiTextStyle style, GuiTextConstraints constraints) {
        int byStyle = style.maxLines();
        if (!Float.isFinite(constraints.maxHeight())) return byStyle;
        float minimumLine = Math.max(1, style.fontSize() * style.lineHeight());
        return Math.max(1, Math.min(byStyle, (int) Math.floor(constraints.maxHeight() / minimumLine)));
    }

    private static LineBreak chooseLineBreak(
        GuiTextEngineText text, int start, int hardEnd, float maxWidth,
        Map<Range, ShapeResult> shapeCache, Map<Integer, ParagraphIndex> paragraphs
    ) {
        // The next line starts after the '\n' when there is one, otherwise at the text end.
        int nextAfterHard = hardEnd < text.text.length() ? hardEnd + 1 : hardEnd;
        GuiTextStyle style = text.styleAt(Math.min(start, text.text.length() - 1));
        // NOWRAP and PRE never wrap, and neither does any style with unbounded width; such lines
        // run to the paragraph end.
        boolean wrapping = style.whiteSpace() != GuiTextStyle.WhiteSpace.NOWRAP
            && style.whiteSpace() != GuiTextStyle.WhiteSpace.PRE;
        if (!wrapping || !Float.isFinite(maxWidth)) return new LineBreak(hardEnd, nextAfterHard, false);
        // Built once per paragraph, from the start of its first line, by shaping the whole
        // paragraph at scale 1. Each glyph's advance is credited at its cluster's offset and then
        // summed, so advances[i] is the width of the first i characters. Example: advances 5 and 6
        // give [0, 5, 11], and width(start, start+2) is 11.
        ParagraphIndex paragraph = paragraphs.computeIfAbsent(hardEnd, ignored -> {
            float[] advances = new float[hardEnd - start + 1];
            for (GuiTextLayout.PositionedGlyph glyph : shape(
                text, start, hardEnd, 1f, shapeCache).glyphs) {
                int offset = text.transformedOffsetForSource(glyph.sourceCluster());
                if (offset >= start && offset < hardEnd) advances[offset - start + 1] += glyph.xAdvance();
            }
            for (int index = 1; index < advances.length; index++) advances[index] += advances[index - 1];
            return new ParagraphIndex(
                start, breakOpportunities(text.text, start, hardEnd, style), advances);
        });
        List<Integer> opportunities = paragraph.breaks;
        // Finds the first opportunity after start; a negative result is converted from the
        // insertion point.
        int first = Collections.binarySearch(opportunities, start + 1);
        first = first < 0 ? -first - 1 : first;
        int bestIndex = first;
        float indent = start == 0 ? style.textIndent() : 0;
        // Keeps the last opportunity whose prefix width plus indent still fits and stops at the
        // first that does not; if none fits, the first opportunity is kept and the line overflows.
        for (int index = first; index < opportunities.size(); index++) {
            int boundary = opportunities.get(index);
            if (paragraph.width(start, boundary) + indent > maxWidth) break;
            bestIndex = index;
        }
        // With no opportunity after start, the whole rest of the paragraph is the line.
        int best = first >= opportunities.size() ? hardEnd : opportunities.get(bestIndex);
        // Prefix widths ignore shaping that changes at the cut, such as a soft-hyphen glyph or
        // joins across the boundary. The candidate is therefore reshaped alone and stepped back
        // until it fits, but never before the first opportunity.
        while (bestIndex > first) {
            ShapeResult edge = text.text.charAt(best - 1) == '\u00ad'
                ? insertSoftHyphen(text, start, best, 1f, shapeCache)
                : shape(text, start, best, 1f, shapeCache);
            if (edge.width + indent <= maxWidth) break;
            bestIndex--;
            best = opportunities.get(bestIndex);
        }
        // A break before the paragraph end; a break at start itself is pushed one grapheme forward
        // so the layout loop always advances.
        if (best >= 0 && best < hardEnd) {
            if (best == start) best = GuiUnicodeBoundaries.nextGrapheme(text.text, start);
            boolean softHyphen = best > start && text.text.charAt(best - 1) == '\u00ad';
            // The next line begins after any collapsible spaces at the break.
            return new LineBreak(best, skipCollapsibleLeadingSpace(text, best, hardEnd), softHyphen);
        }
        return new LineBreak(hardEnd, nextAfterHard, false);
    }

    private static ShapeResult insertSoftHyphen(
        GuiTextEngineText text, int start, int end, float deviceScale,
        Map<Range, ShapeResult> cache
    ) {
        // The U+00AD itself is dropped, and the "-" is shaped as separate text in the style of the
        // character before it, mapped to the source offset at end, with its own cache because its
        // offsets differ.
        int baseEnd = Math.max(start, end - 1);
        ShapeResult base = shape(text, start, baseEnd, deviceScale, cache);
        GuiTextStyle style = text.styleAt(Math.max(start, baseEnd - 1));
        GuiTextEngineText hyphenText = GuiTextEngineText.literal(
            "-", style, text.sourceOffset(end), text.fontPolicy);
        ShapeResult hyphen = shape(hyphenText, 0, 1, deviceScale, new java.util.HashMap<>());
        ArrayList<GuiTextLayout.PositionedGlyph> glyphs =
            new ArrayList<>(base.glyphs.size() + hyphen.glyphs.size());
        glyphs.addAll(base.glyphs);
        for (GuiTextLayout.PositionedGlyph glyph : hyphen.glyphs) {
            // The hyphen glyphs are shifted right by the base width so they follow the last
            // visible glyph.
            glyphs.add(copyGlyph(glyph, glyph.x() + base.width, glyph.y(), 0));
        }
        return new ShapeResult(
            List.copyOf(glyphs), base.width + hyphen.width,
            Math.max(base.ascent, hyphen.ascent), Math.max(base.descent, hyphen.descent),
            Math.max(base.leading, hyphen.leading), base.nativeShaped && hyphen.nativeShaped,
            base.baseRtl, end);
    }

    private static ShapeResult ellipsize(
        GuiTextEngineText text, int start, int end, float maxWidth, float deviceScale,
        Map<Range, ShapeResult> cache
    ) {
        // Uses the style of the line's last character, clamped inside the text.
        GuiTextStyle style = text.styleAt(Math.max(start, Math.min(end - 1, text.text.length() - 1)));
        // With no ellipsis string or with unbounded width, the line is only cut, with no marker.
        if (style.ellipsis().isEmpty() || !Float.isFinite(maxWidth)) {
            return shape(text, start, end, deviceScale, cache);
        }
        GuiTextEngineText ellipsisText = GuiTextEngineText.literal(
            style.ellipsis(), style, text.sourceOffset(end), text.fontPolicy);
        ShapeResult ellipsis = shape(
            ellipsisText, 0, ellipsisText.text.length(), deviceScale, new java.util.HashMap<>());
        // Binary search over grapheme edges for the longest prefix whose width plus the ellipsis
        // fits; the upper midpoint keeps the loop moving. Example: edges [0,1,2,3], 5 per
        // grapheme, an ellipsis of 4 and a limit of 14 give the prefix ending at edge 2 (10+4),
        // because 15+4 fails.
        List<Integer> edges = GuiUnicodeBoundaries.graphemeBoundaries(
            text.text.substring(start, end), style.locale());
        int low = 0;
        int high = edges.size() - 1;
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            ShapeResult probe = shape(
                text, start, start + edges.get(middle), deviceScale, cache);
            if (probe.width + ellipsis.width <= maxWidth) low = middle;
            else high = middle - 1;
        }
        int candidate = start + edges.get(low);
        ShapeResult base = shape(text, start, candidate, deviceScale, cache);
        ArrayList<GuiTextLayout.PositionedGlyph> glyphs =
            new ArrayList<>(base.glyphs.size() + ellipsis.glyphs.size());
        glyphs.addAll(base.glyphs);
        for (GuiTextLayout.PositionedGlyph glyph : ellipsis.glyphs) {
            glyphs.add(copyGlyph(glyph, glyph.x() + base.width, glyph.y(), 0));
        }
        return new ShapeResult(
            List.copyOf(glyphs), base.width + ellipsis.width,
            Math.max(base.ascent, ellipsis.ascent), Math.max(base.descent, ellipsis.descent),
            Math.max(base.leading, ellipsis.leading), base.nativeShaped && ellipsis.nativeShaped,
            base.baseRtl, candidate);
    }

    private static ShapeResult shape(
        GuiTextEngineText text, int start, int end, float deviceScale,
        Map<Range, ShapeResult> cache
    ) {
        // Results are memoized per transformed range in the caller's map, so repeated probes from
        // line breaking and ellipsis cost one shaping.
        Range key = new Range(start, end);
        ShapeResult cached = cache.get(key);
        if (cached != null) {
            TELEMETRY.shapeHits.increment();
            return cached;
        }
        ShapeResult result = shapeUncached(text, start, end, deviceScale);
        cache.put(key, result);
        return result;
    }

    private static ShapeResult shapeUncached(
        GuiTextEngineText text, int start, int end, float deviceScale
    ) {
        if (fontStore == null) TELEMETRY.shapeMisses.increment();
        // An empty range has no glyphs and default metrics of 0.8 and 0.2 of the font size.
        if (start >= end) {
            GuiTextStyle style = text.styleAt(Math.min(start, Math.max(0, text.text.length() - 1)));
            return new ShapeResult(List.of(), 0, style.fontSize() * 0.8f,
                style.fontSize() * 0.2f, 0, fontStore != null, false, end);
        }
        GuiTextStyle base = text.styleAt(start);
        // AUTO lets ICU pick the paragraph direction from the first strong character and defaults
        // to left-to-right.
        int bidiFlag = switch (base.direction()) {
            case LTR -> Bidi.LTR;
            case RTL -> Bidi.RTL;
            case AUTO -> Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT;
        };
        // Bidi sees only the substring, so run offsets are relative and start is added back.
        Bidi bidi = new Bidi(text.text.substring(start, end), bidiFlag);
        ArrayList<GuiTextLayout.PositionedGlyph> glyphs = new ArrayList<>();
        float x = 0;
        float ascent = 0;
        float descent = 0;
        float leading = 0;
        boolean nativeShaped = fontStore != null;
        // Runs are visited in visual order, so x grows from left to right across the whole line.
        for (int visualRunIndex = 0; visualRunIndex < bidi.countRuns(); visualRunIndex++) {
            BidiRun bidiRun = bidi.getVisualRun(visualRunIndex);
            int runStart = start + bidiRun.getStart();
            int runEnd = start + bidiRun.getLimit();
            boolean rtl = (bidiRun.getEmbeddingLevel() & 1) != 0;
            List<ItemRun> items = itemize(text, runStart, runEnd, rtl);
            // In a right-to-left run, items are reversed so they too are placed in visual order.
            if (rtl) Collections.reverse(items);
            for (ItemRun item : items) {
                // With no native face for this item, approximate advances are used and the result
                // is no longer natively shaped.
                if (item.face == null) {
                    List<GuiTextLayout.PositionedGlyph> fallback =
                        approximate(item, text, x, rtl);
                    for (GuiTextLayout.PositionedGlyph glyph : fallback) {
                        glyphs.add(glyph);
                        x += glyph.xAdvance();
                    }
                    ascent = Math.max(
                        ascent, item.style.fontSize() * 0.8f);
                    descent = Math.max(
                        descent, item.style.fontSize() * 0.2f);
                    nativeShaped = false;
                    continue;
                }
                GuiNativeFontStore.ShapedRun shaped = item.face.shape(
                    text.text, item.start, item.end, item.style, rtl, item.script, deviceScale);
                float effectiveFontSize = item.face.effectiveCssSize(item.style);
                List<GuiNativeFontStore.ShapedGlyph> nativeGlyphs = shaped.glyphs();
                // Sorted cluster starts plus item.end, so higher() gives the end of each glyph's
                // cluster; glyphs that share a cluster share its end.
                TreeSet<Integer> clusters = new TreeSet<>();
                clusters.add(item.end);
                nativeGlyphs.forEach(glyph -> clusters.add(
                    normalizeCluster(glyph.cluster(), item.start, item.end)));
                for (int index = 0; index < nativeGlyphs.size(); index++) {
                    GuiNativeFontStore.ShapedGlyph nativeGlyph = nativeGlyphs.get(index);
                    int transformedCluster = normalizeCluster(
                        nativeGlyph.cluster(), item.start, item.end);
                    // Letter and word spacing is added only on the last glyph of a cluster,
                    // because spacingAfter returns 0 when the next glyph has the same cluster.
                    float spacing = spacingAfter(
                        text, transformedCluster, item.style,
                        index + 1 < nativeGlyphs.size()
                            ? normalizeCluster(
                                nativeGlyphs.get(index + 1).cluster(), item.start, item.end)
                            : item.end);
                    float advance = Math.abs(nativeGlyph.xAdvance()) + spacing;
                    // item.end is in the set, so a missing higher value only occurs at the end
                    // itself.
                    int clusterEnd = Objects.requireNonNullElse(
                        clusters.higher(transformedCluster), item.end);
                    // y is 0 here; translateAndJustify moves the glyph to the line's baseline
                    // later.
                    glyphs.add(new GuiTextLayout.PositionedGlyph(
                        item.face.descriptor(), nativeGlyph.glyphId(),
                        text.sourceOffset(transformedCluster), x, 0,
                        nativeGlyph.xOffset(), nativeGlyph.yOffset(), advance, effectiveFontSize,
                        text.styleAt(transformedCluster), 0, nativeGlyph.unsafeToBreak(),
                        text.sourceOffset(clusterEnd), rtl, nativeGlyph.metrics(), "",
                        GuiTextGlyphPaints.cluster(
                            text, transformedCluster, clusterEnd, advance,
                            nativeGlyph.metrics(), rtl)));
                    x += advance;
                }
                ascent = Math.max(ascent, shaped.metrics().ascent());
                descent = Math.max(descent, shaped.metrics().descent());
                leading = Math.max(leading, shaped.metrics().leading());
            }
        }
        return new ShapeResult(
            List.copyOf(glyphs), x, ascent, descent, leading, nativeShaped,
            !glyphs.isEmpty() && (bidi.getParaLevel() & 1) != 0, end);
    }

    /**
     * Merges adjacent graphemes into one item while script and face stay the same and the styles
     * are equal, or paint-compatible when a native face is used.
     */
    private static List<ItemRun> itemize(
        GuiTextEngineText text, int start, int end, boolean rtl
    ) {
        List<Integer> boundaries = GuiUnicodeBoundaries.graphemeBoundaries(
            text.text.substring(start, end), Locale.ROOT);
        ArrayList<ItemRun> items = new ArrayList<>();
        ItemRun current = null;
        // Common, inherited and unknown characters take the previous script, starting with Latin,
        // so leading punctuation joins the following run.
        int inheritedScript = UScript.LATIN;
        for (int index = 0; index + 1 < boundaries.size(); index++) {
            int clusterStart = start + boundaries.get(index);
            int clusterEnd = start + boundaries.get(index + 1);
            GuiTextStyle style = text.styleAt(clusterStart);
            int codePoint = text.text.codePointAt(clusterStart);
            int script = UScript.getScript(codePoint);
            if (script == UScript.COMMON || script == UScript.INHERITED || script == UScript.UNKNOWN) {
                script = inheritedScript;
            } else inheritedScript = script;
            // The face is matched for each grapheme, so a fallback face change splits the item.
            GuiNativeFontStore.NativeFace face = fontStore == null ? null
                : fontStore.match(style, text.text, clusterStart, clusterEnd, text.fontPolicy);
            if (current != null
                && current.end == clusterStart
                && (face == null
                    ? current.style.equals(style)
                    : GuiTextGlyphPaints.compatible(current.style, style))
                && current.script == script
                && current.face == face) {
                // Records are immutable, so the last item is replaced by a longer copy.
                current = new ItemRun(current.start, clusterEnd, style, script, face);
                items.set(items.size() - 1, current);
            } else {
                current = new ItemRun(clusterStart, clusterEnd, style, script, face);
                items.add(current);
            }
        }
        return items;
    }

    private static List<GuiTextLayout.PositionedGlyph> approximate(
        ItemRun item, GuiTextEngineText text, float startX, boolean rtl
    ) {
        ArrayList<GuiTextLayout.PositionedGlyph> result = new ArrayList<>();
        List<Integer> boundaries = GuiUnicodeBoundaries.graphemeBoundaries(
            text.text.substring(item.start, item.end), item.style.locale());
        float x = startX;
        // Right-to-left clusters are emitted last to first, so x still grows left to right.
        if (rtl) {
            for (int index = boundaries.size() - 1; index > 0; index--) {
                int clusterStart = item.start + boundaries.get(index - 1);
                int codePoint = text.text.codePointAt(clusterStart);
                String clusterText = text.text.substring(
                    clusterStart, item.start + boundaries.get(index));
                // The fallback receives the approximate advance as its third argument.
                float advance = GuiMinecraftTextFallback.advance(
                    clusterText, item.style, approximateAdvance(codePoint, item.style));
                result.add(new GuiTextLayout.PositionedGlyph(
                    null, codePoint, text.sourceOffset(clusterStart), x, 0, 0, 0, advance,
                    item.style.fontSize(), item.style, 0, false,
                    text.sourceOffset(item.start + boundaries.get(index)), true,
                    GuiGlyphMetrics.approximate(codePoint, item.style.fontSize(), advance),
                    clusterText));
                x += advance;
            }
        } else {
            for (int index = 0; index + 1 < boundaries.size(); index++) {
                int clusterStart = item.start + boundaries.get(index);
                int codePoint = text.text.codePointAt(clusterStart);
                String clusterText = text.text.substring(
                    clusterStart, item.start + boundaries.get(index + 1));
                float advance = GuiMinecraftTextFallback.advance(
                    clusterText, item.style, approximateAdvance(codePoint, item.style));
                result.add(new GuiTextLayout.PositionedGlyph(
                    null, codePoint, text.sourceOffset(clusterStart), x, 0, 0, 0, advance,
                    item.style.fontSize(), item.style, 0, false,
                    text.sourceOffset(item.start + boundaries.get(index + 1)), false,
                    GuiGlyphMetrics.approximate(codePoint, item.style.fontSize(), advance),
                    clusterText));
                x += advance;
            }
        }
        return result;
    }

    /**
     * Example at fontSize 10 with no size adjust: a Latin letter is 5.5, a space 3.3 plus word
     * spacing, a CJK character 10, each plus letter spacing; a soft hyphen is 0. A size adjust of
     * 0.6 scales the size to 10 × 0.6 / 0.5 = 12.
     */
    private static float approximateAdvance(int codePoint, GuiTextStyle style) {
        if (codePoint == 0x00ad) return 0;
        float base = Character.isWhitespace(codePoint) ? 0.33f : isCjk(codePoint) ? 1f : 0.55f;
        float size = style.sizeAdjust() == null
            ? style.fontSize()
            : style.fontSize() * style.sizeAdjust() / 0.5f;
        return size * base + style.letterSpacing()
            + (Character.isWhitespace(codePoint) ? style.wordSpacing() : 0);
    }

    private static float spacingAfter(
        GuiTextEngineText text, int cluster, GuiTextStyle style, int nextCluster
    ) {
        // No spacing when the next glyph continues the same cluster or the cluster lies outside
        // the text.
        if (nextCluster == cluster || cluster < 0 || cluster >= text.text.length()) return 0;
        int codePoint = text.text.codePointAt(cluster);
        return style.letterSpacing()
            + (Character.isWhitespace(codePoint) ? style.wordSpacing() : 0);
    }

    /**
     * Values that are smaller than both runStart and the run length count as relative to the run;
     * all others are clamped into the run. Example with run 10..15: 3 becomes 13, 12 stays 12, 20
     * becomes 15, and 7 becomes 10.
     */
    private static int normalizeCluster(int cluster, int runStart, int runEnd) {
        if (cluster < runStart && cluster < runEnd - runStart) return runStart + cluster;
        return Math.max(runStart, Math.min(cluster, runEnd));
    }

    private static List<GuiTextLayout.PositionedGlyph> translateAndJustify(
        List<GuiTextLayout.PositionedGlyph> source, GuiTextEngineText text, float offsetX,
        float baseline, int lineIndex, float availableWidth, GuiTextStyle style, boolean lastLine
    ) {
        // The source width is the right edge of the rightmost glyph, not the sum of advances.
        float sourceWidth = source.stream()
            .map(glyph -> glyph.x() + glyph.xAdvance()).max(Float::compare).orElse(0f);
        // Justified text spreads every line except the last, unless textAlignLast is JUSTIFY.
        boolean justify = style.textAlign() == GuiTextStyle.TextAlign.JUSTIFY
            && (!lastLine || style.textAlignLast() == GuiTextStyle.TextAlignLast.JUSTIFY);
        Set<Integer> spaces = new LinkedHashSet<>();
        // Spaces are collected as distinct source clusters and only when there is room to fill.
        if (justify && availableWidth > sourceWidth) {
            for (GuiTextLayout.PositionedGlyph glyph : source) {
                int offset = text.transformedOffsetForSource(glyph.sourceCluster());
                if (offset >= 0 && offset < text.text.length()
                    && Character.isWhitespace(text.text.codePointAt(offset))) {
                    spaces.add(glyph.sourceCluster());
                }
            }
        }
        // Example: available 100, width 88 and 3 spaces give 4 extra each; glyphs after the first
        // space move 4, after the second 8.
        float extra = spaces.isEmpty() ? 0 : (availableWidth - sourceWidth) / spaces.size();
        float accumulated = 0;
        ArrayList<GuiTextLayout.PositionedGlyph> result = new ArrayList<>(source.size());
        for (GuiTextLayout.PositionedGlyph glyph : source) {
            result.add(glyph.at(
                glyph.x() + offsetX + accumulated, baseline,
                glyph.xAdvance() + (spaces.contains(glyph.sourceCluster()) ? extra : 0),
                lineIndex));
            if (spaces.contains(glyph.sourceCluster())) accumulated += extra;
        }
        return List.copyOf(result);
    }

    private static float alignmentOffset(
        GuiTextStyle style, float width, float available, boolean rtl, boolean lastLine
    ) {
        GuiTextStyle.TextAlign alignment = style.textAlign();
        // On the last line, any textAlignLast other than AUTO replaces textAlign.
        if (lastLine && style.textAlignLast() != GuiTextStyle.TextAlignLast.AUTO) {
            alignment = switch (style.textAlignLast()) {
                case AUTO -> alignment;
                case START -> GuiTextStyle.TextAlign.START;
                case END -> GuiTextStyle.TextAlign.END;
                case LEFT -> GuiTextStyle.TextAlign.LEFT;
                case RIGHT -> GuiTextStyle.TextAlign.RIGHT;
                case CENTER -> GuiTextStyle.TextAlign.CENTER;
                case JUSTIFY -> GuiTextStyle.TextAlign.JUSTIFY;
            };
        }
        // Offsets are clamped at 0, so an overflowing line starts at the left edge. Example:
        // available 100 and width 60 give 20 for CENTER and 40 for RIGHT.
        return switch (alignment) {
            case CENTER -> Math.max(0, (available - width) * 0.5f);
            case RIGHT -> Math.max(0, available - width);
            case END -> rtl ? 0 : Math.max(0, available - width);
            case START -> rtl ? Math.max(0, available - width) : 0;
            case LEFT, JUSTIFY -> 0;
        };
    }

    /**
     * Returns sorted, distinct absolute offsets after start: ICU line breaks, positions after soft
     * hyphens, every grapheme edge under BREAK_ALL or ANYWHERE, minus interior CJK-to-CJK breaks
     * under KEEP_ALL, and always end.
     */
    static List<Integer> breakOpportunities(String text, int start, int end, GuiTextStyle style) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        BreakIterator iterator = BreakIterator.getLineInstance(style.locale());
        iterator.setText(text.substring(start, end));
        for (int boundary = iterator.first(); boundary != BreakIterator.DONE;
             boundary = iterator.next()) {
            int absolute = start + boundary;
            // ICU's first boundary, the start, is skipped because a line must cover at least one
            // character.
            if (absolute > start && absolute <= end) result.add(absolute);
        }
        for (int offset = start; offset < end; offset++) {
            if (text.charAt(offset) == '\u00ad') result.add(offset + 1);
        }
        if (style.wordBreak() == GuiTextStyle.WordBreak.BREAK_ALL
            || style.overflowWrap() == GuiTextStyle.OverflowWrap.ANYWHERE) {
            for (int boundary : GuiUnicodeBoundaries.graphemeBoundaries(
                text.substring(start, end), style.locale())) {
                if (boundary > 0) result.add(start + boundary);
            }
        }
        if (style.wordBreak() == GuiTextStyle.WordBreak.KEEP_ALL) {
            result.removeIf(boundary -> boundary < end && boundary > start
                && isCjk(text.codePointBefore(boundary)) && isCjk(text.codePointAt(boundary)));
        }
        result.add(end);
        ArrayList<Integer> ordered = new ArrayList<>(result);
        Collections.sort(ordered);
        return ordered;
    }

    /**
     * Only the base style's white-space mode matters here; in collapsing modes, whitespace other
     * than '\n' is skipped up to the paragraph end.
     */
    private static int skipCollapsibleLeadingSpace(
        GuiTextEngineText text, int offset, int hardEnd
    ) {
        GuiTextStyle.WhiteSpace mode = text.baseStyle.whiteSpace();
        if (mode == GuiTextStyle.WhiteSpace.PRE || mode == GuiTextStyle.WhiteSpace.PRE_WRAP
            || mode == GuiTextStyle.WhiteSpace.BREAK_SPACES) return offset;
        int result = offset;
        while (result < hardEnd) {
            int codePoint = text.text.codePointAt(result);
            if (!Character.isWhitespace(codePoint) || codePoint == '\n') break;
            result += Character.charCount(codePoint);
        }
        return result;
    }

    /**
     * Shared by the CJK advance estimate and KEEP_ALL break removal.
     */
    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
            || script == Character.UnicodeScript.HIRAGANA
            || script == Character.UnicodeScript.KATAKANA
            || script == Character.UnicodeScript.HANGUL;
    }

    private static GuiTextLayout.PositionedGlyph copyGlyph(
        GuiTextLayout.PositionedGlyph glyph, float x, float y, int lineIndex
    ) {
        return glyph.at(x, y, glyph.xAdvance(), lineIndex);
    }

    /**
     * Example: 10 characters, 10 glyphs with one paint span each and one line give 256 + 20 + 960
     * + 320 + 64 = 1620.
     */
    private static long estimateWeight(GuiTextLayout layout) {
        return 256L + layout.sourceText().length() * 2L
            + layout.glyphs().size() * 96L
            + layout.glyphs().stream().mapToLong(glyph -> glyph.paintSpans().size() * 32L).sum()
            + layout.metrics().lines().size() * 64L;
    }

    /**
     * Caller holds the LAYOUT_CACHE lock; the first entry in iteration is the least recently used,
     * and its weight is subtracted before it is removed.
     */
    private static void trimCache() {
        while (LAYOUT_CACHE.size() > MAX_CACHE_ENTRIES || cacheWeight > MAX_CACHE_WEIGHT) {
            Map.Entry<LayoutKey, CacheEntry> eldest = LAYOUT_CACHE.entrySet().iterator().next();
            cacheWeight -= eldest.getValue().weight;
            LAYOUT_CACHE.remove(eldest.getKey());
        }
    }

    /**
     * Read under the map lock, so the count is consistent with concurrent puts and trims.
     */
    static int cachedLayoutCount() {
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
     * Equality of this key depends on the equals of the spans and constraints.
     */
    private record LayoutKey(
        String text, List<GuiRichText.Span> spans, GuiTextConstraints constraints, long generation
    ) {
        private LayoutKey {
            // Copies the spans so later changes to the caller's list cannot alter the key's hash
            // or equality.
            spans = List.copyOf(spans);
        }
    }

    private record CacheEntry(GuiTextLayout layout, long weight) {
    }

    /**
     * visibleEnd is where the line's drawn text stops; nextStart is where the next line begins,
     * past a '\n' or skipped spaces. Both are transformed offsets.
     */
    private record LineBreak(int visibleEnd, int nextStart, boolean softHyphen) {
    }

    /**
     * Transformed-text range used as the key of the per-layout shape cache.
     */
    private record Range(int start, int end) {
    }

    /**
     * advances holds prefix widths that start at start, so width(from, to) is valid for offsets
     * from start to the paragraph end.
     */
    private record ParagraphIndex(int start, List<Integer> breaks, float[] advances) {
        float width(int from, int to) {
            return advances[to - start] - advances[from - start];
        }
    }

    private record ItemRun(
        int start, int end, GuiTextStyle style, int script,
        GuiNativeFontStore.NativeFace face
    ) {
    }

    /**
     * sourceEnd holds the transformed-text end of the shaped range or of the ellipsis cut, not a
     * source offset.
     */
    private record ShapeResult(
        List<GuiTextLayout.PositionedGlyph> glyphs, float width, float ascent, float descent,
        float leading, boolean nativeShaped, boolean baseRtl, int sourceEnd
    ) {
    }
}
