/*
 * Lays out a component tree and answers size questions about it. layoutRoot resets per-pass state,
 * measures the root, places it in the viewport and passes its children to layoutChildren. measure
 * builds min/max widths, heights and baselines bottom-up through intrinsicChildren,
 * intrinsicListParticipants and intrinsicBaselines, and caches each result by generation.
 * constrainedAutoHeight estimates a component's height at a given border-box width, choosing a
 * block, inline, flex, grid or retained estimator by display, and caches that answer too. Both
 * rely on the render context and viewport stored by layoutRoot, so a root pass must run before
 * them.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/** Owns modern-layout measurement, constraint probing, and generation-bound diagnostics. */
final class ModernGuiLayoutEngine extends ModernGuiLayoutFlow {
    /**
     * One cached height probe per component, keyed weakly so components that are no longer
     * strongly referenced elsewhere drop out of the map. A probe at a new width replaces the
     * previous entry instead of adding another one.
     */
    private final Map<GuiComponent<?>, ConstrainedHeight> constrainedHeights =
            new WeakHashMap<>();

    ModernGuiLayoutEngine() {
    }

    /** Creates an engine with arrangement reuse enabled or disabled. */
    ModernGuiLayoutEngine(boolean arrangementReuseEnabled) {
        this.arrangementReuseEnabled = arrangementReuseEnabled;
    }

    /**
     * Runs one full pass from the root. Children are handed to layoutChildren only after the root
     * has its own box and anchor.
     */
    void layoutRoot(GuiRenderContext context, ContainerComponent root, GuiBox viewportBox) {
        layoutPasses++;
        // Stored first because measure reads preferred sizes and baselines through this context.
        this.renderContext = Objects.requireNonNull(context, "context");
        // A new GuiBox is built from the caller's values so the engine keeps its own instance for
        // the whole pass.
        this.viewport = new GuiBox(viewportBox.x, viewportBox.y,
                viewportBox.width, viewportBox.height);
        // Anchors and grid contexts are rebuilt during each pass, so entries from the previous
        // pass are dropped before any are registered.
        anchors.clear();
        gridContexts.clear();
        root.clearFragmentTree();
        // Measured before display is checked, so even a hidden root gets its intrinsic size
        // recorded by clearModernLayout.
        GuiIntrinsicSize intrinsic = measure(root);
        GuiDisplay display = display(root);
        // A hidden root clears itself and its children and stops here, so no anchor is registered
        // and no child layout runs.
        if (display == GuiDisplay.NONE) {
            root.clearModernLayout(GuiDisplay.NONE, intrinsic);
            clearChildren(root, GuiDisplay.NONE);
            return;
        }
        // The baseline is absolute: viewport top plus the intrinsic first baseline, e.g. y 10 with
        // baseline 12 gives 22.
        root.applyModernLayout(this.viewport, intrinsic, display,
                this.viewport.y + intrinsic.baseline(), -1, -1, -1);
        // A contents-display root generates no box of its own, so it is not registered as an
        // anchor.
        if (display != GuiDisplay.CONTENTS) {
            registerAnchor(root);
        }
        // At the root the viewport serves as every reference box, and there is no parent scope.
        LayoutScope scope = new LayoutScope(this.viewport, this.viewport, this.viewport, null);
        layoutChildren(root, scope);
    }

    @Override
    GuiIntrinsicSize measure(GuiComponent<?> component) {
        // The cache key is the newer of the two generations, so either a subtree invalidation or
        // an intrinsic animation step forces a new measurement. Example: invalidation 7 and
        // animation 9 give key 9.
        long generation = Math.max(component.modernSubtreeInvalidationGeneration(),
                component.intrinsicAnimationGeneration);
        MeasurementEntry cached = measureCache.get(component);
        // A hit needs an exactly equal generation. The measurements counter only counts misses.
        if (cached != null && cached.generation() == generation) return cached.intrinsic();
        measurements++;
        GuiDisplay display = display(component);
        // Hidden components measure as zero on every axis. The zero result is cached too, so
        // repeated lookups stay cheap.
        if (display == GuiDisplay.NONE) {
            GuiIntrinsicSize empty = new GuiIntrinsicSize(0, 0, 0, 0, 0);
            measureCache.put(component, new MeasurementEntry(generation, empty));
            return empty;
        }
        float horizontalPadding = paddingWidth(component);
        float verticalPadding = paddingHeight(component);
        // Decoration is padding plus the border on both sides. borderWidth is per side, hence the
        // doubling.
        float horizontalDecoration = horizontalPadding + borderWidth(component) * 2.0F;
        float verticalDecoration = verticalPadding + borderWidth(component) * 2.0F;
        List<GuiComponent<?>> children = participants(component);
        float minWidth;
        float maxWidth;
        float minHeight;
        float maxHeight;
        // Leaf path. Preferred sizes include padding, so padding is removed, clamped at zero and
        // then added back together with the borders. Example: preferred width 50, padding 10,
        // border 2 gives content 40 and maxWidth 40 + 14 = 54.
        if (children.isEmpty()) {
            float width = Math.max(0, component.preferredWidth(renderContext)
                    - horizontalPadding);
            float height = Math.max(0, component.preferredHeight(renderContext)
                    - verticalPadding);
            maxWidth = width + horizontalDecoration;
            maxHeight = height + verticalDecoration;
            // The minimum width comes from the preferred min-content width, capped at the maximum.
            float minimumWidth = Math.max(horizontalDecoration,
                    component.preferredMinContentWidth(renderContext)
                            - horizontalPadding + horizontalDecoration);
            // Continuing the example, a min-content width of 30 gives 30 - 10 + 14 = 34. The max
            // with the decoration keeps the min at least 14, and the min with maxWidth keeps it at
            // most 54.
            minWidth = Math.min(maxWidth, minimumWidth);
            // Leaves report no separate min-content height, so both heights are equal.
            minHeight = maxHeight;
        } else {
            // Container path. The children's aggregate is content-box sized, so only the
            // decoration is added here.
            IntrinsicAggregate aggregate = intrinsicChildren(component, display, children);
            minWidth = aggregate.minWidth + horizontalDecoration;
            maxWidth = aggregate.maxWidth + horizontalDecoration;
            minHeight = aggregate.minHeight + verticalDecoration;
            maxHeight = aggregate.maxHeight + verticalDecoration;
        }
        float[] baselines = intrinsicBaselines(component, display, children);
        GuiIntrinsicSize result = new GuiIntrinsicSize(minWidth, maxWidth, minHeight, maxHeight,
                baselines[0], baselines[1]);
        measureCache.put(component, new MeasurementEntry(generation, result));
        return result;
    }

    @Override
    float constrainedAutoHeight(GuiComponent<?> component, float borderBoxWidth) {
        GuiDisplay display = display(component);
        // A retained component with auto height mode answers NaN so the caller falls back to its
        // own sizing, and nothing is cached for it.
        boolean retainedLegacyDominates = display == GuiDisplay.RETAINED
                && component.layout().heightMode == GuiSizeMode.AUTO;
        if (retainedLegacyDominates) return Float.NaN;

        long generation = Math.max(component.modernSubtreeInvalidationGeneration(),
                component.intrinsicAnimationGeneration);
        ConstrainedHeight cached = constrainedHeights.get(component);
        // A hit needs the same generation, an exactly equal width and an unchanged viewport size.
        // While a layout animation runs anywhere in the tree the cache is bypassed, though the
        // fresh result is still stored below.
        if (cached != null && cached.generation == generation
                && cached.width == borderBoxWidth
                && cached.viewportWidth == viewport.width
                && cached.viewportHeight == viewport.height
                && !component.layoutAnimationActiveTree()) {
            return cached.height;
        }

        // Content width is border-box width minus padding and both borders, floored at zero so a
        // narrow probe never goes negative.
        float contentWidth = Math.max(0,
                borderBoxWidth - paddingWidth(component) - borderWidth(component) * 2.0F);
        // Out-of-flow children take no space in the flow, so every estimator below sees only
        // in-flow participants.
        List<GuiComponent<?>> children = participants(component).stream()
                .filter(child -> !outOfFlow(child))
                .toList();
        float contentHeight = switch (display) {
            case BLOCK, FLOW_ROOT, TABLE_CELL, TABLE_CAPTION, TABLE_ROW_GROUP,
                    TABLE_HEADER_GROUP, TABLE_FOOTER_GROUP, TABLE_ROW -> constrainedBlockHeight(
                            component, children, contentWidth, false);
            case LIST_ITEM -> {
                // An outside marker sits beside the content rather than in the block flow, so the
                // content keeps the full width, and the height takes the larger of marker and content.
                GuiComponent<?> marker = marker(children);
                boolean outside = marker != null && style(component).get(GuiStyleProperties.LIST_STYLE_POSITION)
                        == GuiListStylePosition.OUTSIDE;
                List<GuiComponent<?>> blockChildren = outside
                        ? children.stream().filter(child -> child != marker).toList()
                        : children;
                // Even with an outside marker, the body is probed at the full content width.
                float remainingContent = contentWidth;
                // An outside marker's height is its measured max-content height. An inside marker
                // stays in the body list and adds nothing here.
                float markerHeight = outside ? measure(marker).maxHeight() : 0;
                yield Math.max(markerHeight,
                        constrainedBlockHeight(component, blockChildren, remainingContent, true));
            }
            case INLINE -> constrainedInlineHeight(children, contentWidth);
            case FLEX, INLINE_FLEX -> constrainedFlexHeight(component, children, contentWidth);
            case GRID, INLINE_GRID -> constrainedGridHeight(component, children, contentWidth);
            case RETAINED -> constrainedRetainedHeight(component, children, contentWidth);
            // Displays without an estimator answer NaN, which the caller treats as having no
            // width-dependent height.
            default -> Float.NaN;
        };

        // NaN passes through unchanged, while finite content heights get padding and borders added
        // back. Both kinds of answer are cached.
        float result = Float.isFinite(contentHeight)
                ? contentHeight + paddingHeight(component) + borderWidth(component) * 2.0F
                : Float.NaN;
        constrainedHeights.put(component, new ConstrainedHeight(generation,
                borderBoxWidth, viewport.width, viewport.height, result));
        return result;
    }

    /**
     * Stacks block children and groups contiguous inline-level children into runs measured as
     * wrapped lines. With listFormatting, children that are inline by default in lists also join
     * runs.
     */
    private float constrainedBlockHeight(GuiComponent<?> component,
            List<GuiComponent<?>> children, float width, boolean listFormatting) {
        float height = 0;
        // The block-axis gap goes after a block child only when another child follows. Inline runs
        // add no gap of their own.
        float gap = gap(component, true, Float.NaN);
        for (int index = 0; index < children.size(); ) {
            GuiComponent<?> child = children.get(index);
            boolean inline = inlineLevel(child)
                    || (listFormatting && defaultListInline(child));
            if (!inline) {
                GuiInsets margins = margins(child);
                // A block child is sized at the container width less its horizontal margins,
                // floored at zero. Its vertical margins are added to its height.
                BoxSize size = resolveSize(child, Math.max(0, width - margins.horizontal()),
                        Float.NaN, Float.NaN, Float.NaN, false);
                height += margins.vertical() + size.height;
                index++;
                if (index < children.size()) height += gap;
                continue;
            }
            // The inner loop advances the shared index past the whole run, so the outer loop needs
            // no increment of its own.
            List<GuiComponent<?>> run = new ArrayList<>();
            while (index < children.size()
                    && (inlineLevel(children.get(index))
                            || (listFormatting && defaultListInline(children.get(index))))) {
                run.add(children.get(index++));
            }
            height += constrainedInlineHeight(run, width);
        }
        return Math.max(0, height);
    }

    /**
     * Greedy line breaking. Each line's height is its largest ascent plus its largest descent,
     * where ascent and descent are measured from each child's baseline and include that child's
     * vertical margins. An empty list gives 0.
     */
    private float constrainedInlineHeight(List<GuiComponent<?>> children, float width) {
        float lineHeight = 0, lineWidth = 0, ascent = 0, descent = 0;
        for (GuiComponent<?> child : children) {
            GuiInsets margins = margins(child);
            BoxSize size = resolveSize(child, width, Float.NaN, Float.NaN, Float.NaN, true);
            float horizontal = size.width + margins.horizontal();
            // A child moves to a new line only when the current line already holds something and
            // adding the child would pass the width by more than a small tolerance, so an
            // oversized child still takes a line of its own. Example: width 100 with children 60
            // and 60 wraps the second child.
            if (lineWidth > 0 && lineWidth + horizontal > width + 0.0001F) {
                lineHeight += ascent + descent;
                lineWidth = 0;
                ascent = 0;
                descent = 0;
            }
            float baseline = baselineForSize(child, size.width, size.height);
            ascent = Math.max(ascent, baseline + margins.top);
            descent = Math.max(descent, size.height - baseline + margins.bottom);
            lineWidth += horizontal;
        }
        // The last open line is never closed inside the loop, so its extents are added here.
        return lineHeight + ascent + descent;
    }

    /**
     * Follows the retained container's child layout. A column stacks outer heights and adds a gap
     * between each pair of children. A row takes the tallest child. Any other layout takes the
     * lowest bottom edge, offsetting each child by its animated y.
     */
    private float constrainedRetainedHeight(GuiComponent<?> component,
            List<GuiComponent<?>> children, float width) {
        float height = 0;
        for (GuiComponent<?> child : children) {
            BoxSize size = resolveSize(child, width, Float.NaN, Float.NaN, Float.NaN, false);
            float outer = size.height + margins(child).vertical();
            if (component.childLayout() == ContainerLayout.FLOW_COLUMN) height += outer;
            else height = Math.max(height, outer
                    + (component.childLayout() == ContainerLayout.FLOW_ROW
                            ? 0 : child.animatedProperties().y));
        }
        if (component.childLayout() == ContainerLayout.FLOW_COLUMN) {
            // Example: a column of 10, 20 and 30 with gap 5 gives 60 + 2 * 5 = 70.
            height += Math.max(0, children.size() - 1) * component.childGap();
        }
        return Math.max(0, height);
    }

    private float constrainedFlexHeight(GuiComponent<?> component,
            List<GuiComponent<?>> children, float width) {
        GuiComputedStyle style = style(component);
        GuiFlexDirection direction = style.get(GuiStyleProperties.FLEX_DIRECTION);
        // A column flex container sums each child's height and vertical margins plus gaps between
        // children. It applies no wrapping or flexing here.
        if (!direction.horizontal()) {
            float height = 0;
            for (GuiComponent<?> child : children) {
                BoxSize size = resolveSize(child, width, Float.NaN, Float.NaN, Float.NaN, true);
                height += size.height + margins(child).vertical();
            }
            return height + Math.max(0, children.size() - 1)
                    * gap(component, true, Float.NaN);
        }
        List<GuiComponent<?>> ordered = new ArrayList<>(children);
        // Items are sorted by their order property. List.sort is stable, so items with equal order
        // keep their source order, and a reversed direction then flips the whole sequence.
        ordered.sort(Comparator.comparingInt(child -> style(child).get(GuiStyleProperties.ORDER).intValue()));
        if (direction.reversed()) Collections.reverse(ordered);
        // The main-axis gap is resolved against the probe width, while the line gap below uses an
        // indefinite basis.
        float mainGap = gap(component, false, width);
        List<FlexLine> lines = new ArrayList<>();
        FlexLine line = new FlexLine();
        float lineWidth = 0;
        GuiFlexWrap wrap = style.get(GuiStyleProperties.FLEX_WRAP);
        for (GuiComponent<?> child : ordered) {
            GuiIntrinsicSize intrinsic = measure(child);
            GuiInsets margins = margins(child);
            BoxSize natural = resolveSize(child, width, Float.NaN, Float.NaN, Float.NaN, true);
            float basis = resolveFlexBasis(child, intrinsic,
                    style(child).get(GuiStyleProperties.FLEX_BASIS), width, true);
            FlexItem item = new FlexItem(child, intrinsic, margins, basis, natural.height);
            // Lines break on each item's hypothetical main size, which is its flex basis clamped
            // by its min and max sizes, plus its horizontal margins.
            float hypothetical = clampFlexMain(item, basis, width, true);
            float outer = hypothetical + margins.horizontal();
            // A new line starts only when wrapping is allowed, the line is non-empty and the gap
            // plus the item would pass the width. Example: width 100, gap 10, items 50 and 50
            // gives 110, so it wraps.
            if (wrap != GuiFlexWrap.NOWRAP && !line.items.isEmpty()
                    && lineWidth + mainGap + outer > width + 0.0001F) {
                lines.add(line);
                line = new FlexLine();
                lineWidth = 0;
            }
            lineWidth += (line.items.isEmpty() ? 0 : mainGap) + outer;
            line.add(item);
        }
        if (!line.items.isEmpty()) lines.add(line);
        // The gap is counted between lines only. Each line is then flexed, gets its
        // width-dependent cross size and aligns baselines before its cross size is added.
        float height = Math.max(0, lines.size() - 1) * gap(component, true, Float.NaN);
        for (FlexLine resolved : lines) {
            resolveFlexibleLengths(resolved, width, mainGap, true);
            refreshWidthDependentFlexCrossSize(resolved, true, Float.NaN);
            resolveFlexBaseline(resolved, style);
            height += resolved.crossSize;
        }
        return height;
    }

    private float constrainedGridHeight(GuiComponent<?> component,
            List<GuiComponent<?>> children, float width) {
        GuiComputedStyle style = style(component);
        GuiGridTemplate template = style.get(GuiStyleProperties.GRID_TEMPLATE);
        // Subgrids take their tracks from a parent grid, so no standalone estimate is made and NaN
        // is returned.
        if (template.subgridColumns() || template.subgridRows()) return Float.NaN;
        List<GuiGridTrack> columnTracks = expandedTracks(template.columns());
        List<GuiGridTrack> rowTracks = expandedTracks(template.rows());
        // With no explicit tracks, the grid gets a single 1fr column and a single auto row.
        if (columnTracks.isEmpty()) columnTracks = List.of(GuiGridTrack.fraction(1));
        if (rowTracks.isEmpty()) rowTracks = List.of(GuiGridTrack.auto());
        List<GridItem> items = placeGridItems(children, template,
                style.get(GuiStyleProperties.GRID_AUTO_FLOW),
                columnTracks.size(), rowTracks.size());
        // Track lists grow with implicit tracks until they reach the furthest end line, start plus
        // span, of any placed item. When nothing is placed, one track is enough.
        columnTracks = ensureTracks(columnTracks,
                items.stream().mapToInt(item -> item.column + item.columnSpan).max().orElse(1),
                template.implicitColumn());
        rowTracks = ensureTracks(rowTracks,
                items.stream().mapToInt(item -> item.row + item.rowSpan).max().orElse(1),
                template.implicitRow());
        float columnGap = gap(component, false, width), rowGap = gap(component, true, Float.NaN);
        float[] columns = resolveTracks(columnTracks, width, columnGap, items, true);
        // Columns are fixed against the probe width first. Rows are then sized with no definite
        // height, using contributions that depend on those column widths.
        float[] rows = GuiGridTrackSizing.resolve(rowTracks, Float.NaN, rowGap,
                widthDependentGridRows(items, columns, columnGap, Float.NaN),
                GuiGridTrackSizing.Mode.LAYOUT);
        // The height is the span over every row track, including the gaps between rows.
        return spanSize(rows, 0, rows.length, rowGap);
    }

    private float[] intrinsicBaselines(GuiComponent<?> component, GuiDisplay display,
            List<GuiComponent<?>> participants) {
        float border = borderWidth(component);
        // A leaf uses its preferred baseline. Without one, it falls back to the bottom of its
        // content box: with height 20, top padding 2 and bottom padding 3 that is 15 + 2 = 17. The
        // last baseline defaults to the first, and both are offset by the top border.
        if (participants.isEmpty()) {
            float first = component.preferredBaseline(renderContext);
            if (!Float.isFinite(first)) {
                GuiPropertyValues properties = component.animatedProperties();
                first = Math.max(0, component.preferredHeight(renderContext)
                        - properties.paddingTop - properties.paddingBottom)
                        + properties.paddingTop;
            }
            float last = component.preferredLastBaseline(renderContext);
            return new float[] { border + first,
                    border + (Float.isFinite(last) ? last : first) };
        }
        // Flows whose children sit side by side share one top edge, so baselines take the maximum
        // over children. Stacked flows take the first baseline from the first in-flow child and
        // the last from the last.
        boolean horizontal = display == GuiDisplay.INLINE || display == GuiDisplay.INLINE_FLEX
                || display == GuiDisplay.FLEX
                        && style(component).get(GuiStyleProperties.FLEX_DIRECTION).horizontal()
                || display == GuiDisplay.RETAINED
                        && component.childLayout() == ContainerLayout.FLOW_ROW;
        float first = Float.NaN, last = Float.NaN;
        float y = border + component.animatedProperties().paddingTop;
        float rowGap = gap(component, true, Float.NaN);
        for (GuiComponent<?> child : participants) {
            if (outOfFlow(child)) continue;
            GuiIntrinsicSize size = measure(child);
            GuiInsets margins = margins(child);
            float firstBaseline = y + margins.top + size.baseline();
            float lastBaseline = y + margins.top + size.lastBaseline();
            first = Float.isNaN(first) ? firstBaseline
                    : horizontal ? Math.max(first, firstBaseline) : first;
            last = Float.isNaN(last) ? lastBaseline
                    : horizontal ? Math.max(last, lastBaseline) : lastBaseline;
            // Only stacked flows move the cursor down, by the child's outer max-content height
            // plus the row gap.
            if (!horizontal) y += outerHeight(child, size.maxHeight()) + rowGap;
        }
        // With no in-flow child, both baselines sit at the top of the content box.
        if (Float.isNaN(first)) {
            y = border + component.animatedProperties().paddingTop;
            return new float[] { y, y };
        }
        return new float[] { first, last };
    }


    /** Returns complete managed-layout passes since the last counter reset. */
    long layoutPasses() {
        return layoutPasses;
    }

    long measurements() {
        return measurements;
    }

    long arrangementReuses() {
        return arrangementReuses;
    }

    /**
     * Clears all three counters together, so later readings cover the same span of work.
     */
    void resetCounters() {
        layoutPasses = 0;
        measurements = 0;
        arrangementReuses = 0;
    }

    IntrinsicAggregate intrinsicChildren(GuiComponent<?> component, GuiDisplay display,
            List<GuiComponent<?>> children) {
        // For list items, the body is measured as a mix of inline runs and blocks. An outside
        // marker widens both min and max widths by its outer max width plus the marker gap, and
        // the height becomes the larger of body and marker.
        if (display == GuiDisplay.LIST_ITEM) {
            GuiComponent<?> marker = marker(children);
            boolean outside = marker != null && style(component)
                    .get(GuiStyleProperties.LIST_STYLE_POSITION)
                    == GuiListStylePosition.OUTSIDE;
            List<GuiComponent<?>> content = outside
                    ? children.stream().filter(child -> child != marker).toList()
                    : children;
            IntrinsicAggregate aggregate = intrinsicListParticipants(content);
            if (!outside) return aggregate;
            GuiIntrinsicSize marks = measure(marker);
            float gap = style(component).get(GuiStyleProperties.MARKER_GAP).floatValue();
            float markerInline = outerWidth(marker, marks.maxWidth()) + gap;
            return new IntrinsicAggregate(aggregate.minWidth + markerInline,
                    aggregate.maxWidth + markerInline,
                    Math.max(aggregate.minHeight, marks.minHeight()),
                    Math.max(aggregate.maxHeight, marks.maxHeight()));
        }
        boolean horizontal = display == GuiDisplay.INLINE || display == GuiDisplay.INLINE_FLEX
                || display == GuiDisplay.INLINE_GRID
                || display == GuiDisplay.FLEX
                        && style(component).get(GuiStyleProperties.FLEX_DIRECTION).horizontal()
                || display == GuiDisplay.RETAINED
                        && component.childLayout() == ContainerLayout.FLOW_ROW;
        boolean grid = display == GuiDisplay.GRID || display == GuiDisplay.INLINE_GRID;
        // Grid intrinsic sizes come from sizing the tracks with no available space, once in
        // min-content mode and once in max-content mode, for each axis. Out-of-flow children are
        // removed before placement.
        if (grid) {
            GuiGridTemplate template = style(component).get(GuiStyleProperties.GRID_TEMPLATE);
            List<GuiGridTrack> columns = expandedTracks(template.columns());
            List<GuiGridTrack> rows = expandedTracks(template.rows());
            if (columns.isEmpty()) columns = List.of(GuiGridTrack.fraction(1));
            if (rows.isEmpty()) rows = List.of(GuiGridTrack.auto());
            List<GridItem> items = placeGridItems(
                    children.stream().filter(child -> !outOfFlow(child)).toList(), template,
                    style(component).get(GuiStyleProperties.GRID_AUTO_FLOW),
                    columns.size(), rows.size());
            columns = ensureTracks(columns,
                    items.stream().mapToInt(item -> item.column + item.columnSpan).max().orElse(1),
                    template.implicitColumn());
            rows = ensureTracks(rows,
                    items.stream().mapToInt(item -> item.row + item.rowSpan).max().orElse(1),
                    template.implicitRow());
            float columnGap = gap(component, false, Float.NaN);
            float rowGap = gap(component, true, Float.NaN);
            List<GuiGridTrackSizing.Contribution> columnContributions = gridContributions(items, true);
            List<GuiGridTrackSizing.Contribution> rowContributions = gridContributions(items, false);
            float minimumWidth = intrinsicTrackExtent(columns, columnGap, columnContributions,
                    GuiGridTrackSizing.Mode.MIN_CONTENT);
            float maximumWidth = intrinsicTrackExtent(columns, columnGap, columnContributions,
                    GuiGridTrackSizing.Mode.MAX_CONTENT);
            float minimumHeight = intrinsicTrackExtent(rows, rowGap, rowContributions,
                    GuiGridTrackSizing.Mode.MIN_CONTENT);
            float maximumHeight = intrinsicTrackExtent(rows, rowGap, rowContributions,
                    GuiGridTrackSizing.Mode.MAX_CONTENT);
            return new IntrinsicAggregate(minimumWidth, maximumWidth, minimumHeight, maximumHeight);
        }
        float minWidth = 0, maxWidth = 0, minHeight = 0, maxHeight = 0;
        int count = 0;
        for (GuiComponent<?> child : children) {
            if (outOfFlow(child)) continue;
            GuiIntrinsicSize size = measure(child);
            float childMinWidth = outerWidth(child, size.minWidth());
            float childMaxWidth = outerWidth(child, size.maxWidth());
            float childMinHeight = outerHeight(child, size.minHeight());
            float childMaxHeight = outerHeight(child, size.maxHeight());
            // Side-by-side flows take the widest child minimum as the min width, sum the maximum
            // widths, and take the tallest heights. Stacked flows take the widest widths and sum
            // the heights.
            if (horizontal) {
                minWidth = Math.max(minWidth, childMinWidth);
                maxWidth += childMaxWidth;
                minHeight = Math.max(minHeight, childMinHeight);
                maxHeight = Math.max(maxHeight, childMaxHeight);
            } else {
                minWidth = Math.max(minWidth, childMinWidth);
                maxWidth = Math.max(maxWidth, childMaxWidth);
                minHeight += childMinHeight;
                maxHeight += childMaxHeight;
            }
            count++;
        }
        float gap = horizontal ? gap(component, false, Float.NaN)
                : gap(component, true, Float.NaN);
        // Gaps are counted between in-flow children only. Example: 3 children with gap 4 add 8. In
        // side-by-side flows they widen only the max width, leaving the min width as the widest
        // single child.
        float gaps = Math.max(0, count - 1) * gap;
        if (horizontal) maxWidth += gaps;
        else {
            minHeight += gaps;
            maxHeight += gaps;
        }
        return new IntrinsicAggregate(minWidth, maxWidth, minHeight, maxHeight);
    }

    /**
     * CSS treats the portion of a normal list-item body in which inline-level participants are
     * contiguous as an anonymous inline formatting context, while block siblings remain block boxes.
     */
    IntrinsicAggregate intrinsicListParticipants(List<GuiComponent<?>> children) {
        float minWidth = 0, maxWidth = 0, minHeight = 0, maxHeight = 0;
        int index = 0;
        while (index < children.size()) {
            GuiComponent<?> child = children.get(index);
            if (outOfFlow(child)) {
                index++;
                continue;
            }
            // A block participant stacks: its widths widen the body and its heights add up.
            if (!inlineLevel(child) && !defaultListInline(child)) {
                GuiIntrinsicSize size = measure(child);
                minWidth = Math.max(minWidth, outerWidth(child, size.minWidth()));
                maxWidth = Math.max(maxWidth, outerWidth(child, size.maxWidth()));
                minHeight += outerHeight(child, size.minHeight());
                maxHeight += outerHeight(child, size.maxHeight());
                index++;
                continue;
            }

            // A run of inline children acts as one stacked line. Its min width is the widest item,
            // its max width is the sum of all items, and its height is the tallest item.
            float runMinimumWidth = 0, runMaximumWidth = 0, runMinimumHeight = 0, runMaximumHeight = 0;
            while (index < children.size()) {
                GuiComponent<?> inlineChild = children.get(index);
                // Out-of-flow children inside a run are skipped without ending the run.
                if (outOfFlow(inlineChild)) {
                    index++;
                    continue;
                }
                if (!inlineLevel(inlineChild) && !defaultListInline(inlineChild)) break;
                GuiIntrinsicSize size = measure(inlineChild);
                runMinimumWidth = Math.max(runMinimumWidth, outerWidth(inlineChild, size.minWidth()));
                runMaximumWidth += outerWidth(inlineChild, size.maxWidth());
                runMinimumHeight = Math.max(runMinimumHeight, outerHeight(inlineChild, size.minHeight()));
                runMaximumHeight = Math.max(runMaximumHeight, outerHeight(inlineChild, size.maxHeight()));
                index++;
            }
            minWidth = Math.max(minWidth, runMinimumWidth);
            maxWidth = Math.max(maxWidth, runMaximumWidth);
            minHeight += runMinimumHeight;
            maxHeight += runMaximumHeight;
        }
        return new IntrinsicAggregate(minWidth, maxWidth, minHeight, maxHeight);
    }

    private static float intrinsicTrackExtent(List<GuiGridTrack> definitions, float gap,
            List<GuiGridTrackSizing.Contribution> contributions, GuiGridTrackSizing.Mode mode) {
        // The extent is the resolved track sizes plus one gap between each pair of tracks.
        // Example: tracks 10, 20 and 30 with gap 5 give 70.
        float total = Math.max(0, definitions.size() - 1) * gap;
        for (float size : GuiGridTrackSizing.resolve(definitions, Float.NaN, gap,
                contributions, mode)) total += size;
        return total;
    }

    /**
     * Every key a cached constrained height depends on, stored next to the height itself.
     */
    private record ConstrainedHeight(long generation, float width, float viewportWidth,
            float viewportHeight, float height) {
    }
}
