/*
 * Measures intrinsic sizes for a GUI component tree and starts each layout pass from a root
 * container. layoutRoot resets the per-pass state (render context, viewport, anchors, grid
 * contexts, fragment tree), measures the root, places it at the viewport and hands its children to
 * the inherited flow layout. measure caches each component's result against its subtree
 * invalidation generation and folds children through intrinsicChildren, which picks list-item,
 * grid or linear aggregation and measures each in-flow child recursively. Counters for passes,
 * fresh measurements and arrangement reuses stay readable until resetCounters zeroes them.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.List;
import java.util.Objects;

final class ModernGuiLayoutEngine extends ModernGuiLayoutFlow {
    ModernGuiLayoutEngine() {
    }

    /**
     * Sets the inherited reuse flag; the no-argument constructor leaves it as the superclass
     * initializes it.
     */
    ModernGuiLayoutEngine(boolean arrangementReuseEnabled) {
        this.arrangementReuseEnabled = arrangementReuseEnabled;
    }

    void layoutRoot(GuiRenderContext context, ContainerComponent root, GuiBox viewportBox) {
        layoutPasses++;
        // The context is stored before measuring because leaf measurement reads preferred sizes
        // through renderContext.
        renderContext = Objects.requireNonNull(context, "context");
        // Copies the viewport into a new GuiBox, so the engine's stored viewport is separate from
        // the box the caller passed in.
        viewport = new GuiBox(viewportBox.x, viewportBox.y, viewportBox.width, viewportBox.height);
        // Anchors and grid contexts are rebuilt every pass, so entries from an earlier pass never
        // survive into this one.
        anchors.clear();
        gridContexts.clear();
        root.clearFragmentTree();
        GuiIntrinsicSize intrinsic = measure(root);
        GuiDisplay display = display(root);
        // A hidden root gets no box, no anchor and no child layout; its children are cleared with
        // the same NONE display.
        if (display == GuiDisplay.NONE) {
            root.clearModernLayout(GuiDisplay.NONE, intrinsic);
            clearChildren(root, GuiDisplay.NONE);
            return;
        }
        // The intrinsic baseline is relative to the box top, so it is shifted by viewport.y into
        // absolute coordinates.
        root.applyModernLayout(viewport, intrinsic, display, viewport.y + intrinsic.baseline(), -1, -1, -1);
        // A CONTENTS root registers no anchor of its own, but its children are still laid out
        // below.
        if (display != GuiDisplay.CONTENTS) registerAnchor(root);
        LayoutScope scope = new LayoutScope(viewport, viewport, viewport, null);
        layoutChildren(root, scope);
    }

    @Override
    GuiIntrinsicSize measure(GuiComponent<?> component) {
        // A cache hit needs an exact generation match; a component whose subtree generation
        // changed since its entry was stored is measured again.
        long generation = component.modernSubtreeInvalidationGeneration();
        MeasurementEntry cached = measureCache.get(component);
        if (cached != null && cached.generation() == generation) return cached.intrinsic();
        // Counts only cache misses, so a pass that reuses every entry leaves this unchanged.
        measurements++;
        GuiDisplay display = display(component);
        // Hidden components measure as all zeros, and that result is cached like any other.
        if (display == GuiDisplay.NONE) {
            GuiIntrinsicSize empty = new GuiIntrinsicSize(0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            measureCache.put(component, new MeasurementEntry(generation, empty));
            return empty;
        }
        float paddingWidth = paddingWidth(component);
        float paddingHeight = paddingHeight(component);
        // The border is doubled to cover both sides, and the same figure is used for both width
        // and height decoration.
        float borderWidth = borderWidth(component) * 2.0f;
        float decorationWidth = paddingWidth + borderWidth;
        float decorationHeight = paddingHeight + borderWidth;
        List<GuiComponent<?>> children = participants(component);
        float maxContentWidth;
        float maxContentHeight;
        float minContentWidth;
        float minContentHeight;
        // For a leaf, the preferred size is treated as including padding but not border: preferred
        // width 50, padding 10 and border 1 give 40 + 10 + 2 = 52.
        if (children.isEmpty()) {
            float preferredWidth = Math.max(0.0f, component.preferredWidth(renderContext) - paddingWidth);
            float preferredHeight = Math.max(0.0f, component.preferredHeight(renderContext) - paddingHeight);
            maxContentWidth = preferredWidth + decorationWidth;
            maxContentHeight = preferredHeight + decorationHeight;
            // Text may shrink to 0.65 of its text scale plus decoration, clamped between the
            // decoration and the max width: scale 20, decoration 12 and max 100 give 25.
            if (component instanceof TextComponent) {
                minContentWidth = Math.min(maxContentWidth, Math.max(decorationWidth, component.animatedProperties().textScalePixels * 0.65f + decorationWidth));
                minContentHeight = maxContentHeight;
            } else {
                minContentWidth = maxContentWidth;
                minContentHeight = maxContentHeight;
            }
        } else {
            IntrinsicAggregate aggregate = intrinsicChildren(component, display, children);
            minContentWidth = aggregate.minWidth + decorationWidth;
            maxContentWidth = aggregate.maxWidth + decorationWidth;
            minContentHeight = aggregate.minHeight + decorationHeight;
            maxContentHeight = aggregate.maxHeight + decorationHeight;
        }
        // The baseline is the content bottom (max height minus one border and the bottom padding),
        // floored at the top inset: height 30, border 1 and paddingBottom 4 give 25.
        float baseline = Math.max(borderWidth(component) + component.animatedProperties().paddingTop,
                maxContentHeight - borderWidth(component) - component.animatedProperties().paddingBottom);
        GuiIntrinsicSize result = new GuiIntrinsicSize(minContentWidth, maxContentWidth, minContentHeight, maxContentHeight, baseline);
        measureCache.put(component, new MeasurementEntry(generation, result));
        return result;
    }

    long layoutPasses() { return layoutPasses; }
    long measurements() { return measurements; }
    long arrangementReuses() { return arrangementReuses; }

    /**
     * Only the counters are zeroed; cached measurements stay in place.
     */
    void resetCounters() {
        layoutPasses = 0L;
        measurements = 0L;
        arrangementReuses = 0L;
    }

    IntrinsicAggregate intrinsicChildren(GuiComponent<?> component, GuiDisplay display, List<GuiComponent<?>> children) {
        if (display == GuiDisplay.LIST_ITEM) {
            GuiComponent<?> marker = marker(children);
            // The marker sits outside only when a marker exists and the list style says OUTSIDE;
            // it is then taken out of the content flow and placed beside it.
            boolean outside = marker != null && style(component).get(GuiStyleProperties.LIST_STYLE_POSITION) == GuiListStylePosition.OUTSIDE;
            List<GuiComponent<?>> principalChildren = outside ? children.stream().filter(child -> child != marker).toList() : children;
            IntrinsicAggregate content = intrinsicListParticipants(principalChildren);
            if (outside) {
                GuiIntrinsicSize markerSize = measure(marker);
                // The marker's max outer width plus MARKER_GAP is added to both min and max width:
                // content min 80, marker 10 and gap 4 give 94.
                float markerWidth = outerWidth(marker, markerSize.maxWidth()) + style(component).get(GuiStyleProperties.MARKER_GAP).floatValue();
                return new IntrinsicAggregate(content.minWidth + markerWidth, content.maxWidth + markerWidth,
                        Math.max(content.minHeight, markerSize.minHeight()), Math.max(content.maxHeight, markerSize.maxHeight()));
            }
            return content;
        }
        // On a horizontal axis, max widths add up along the row, while min width stays the widest
        // single child.
        boolean horizontal = display == GuiDisplay.INLINE
                || display == GuiDisplay.TABLE_ROW
                || display == GuiDisplay.INLINE_FLEX
                || display == GuiDisplay.INLINE_GRID
                || (display == GuiDisplay.FLEX && style(component).get(GuiStyleProperties.FLEX_DIRECTION).horizontal())
                || (display == GuiDisplay.RETAINED && component.childLayout() == ContainerLayout.FLOW_ROW);
        boolean grid = display == GuiDisplay.GRID || display == GuiDisplay.INLINE_GRID;
        if (grid) {
            List<GuiGridTrack> columnTracks = expandedTracks(style(component).get(GuiStyleProperties.GRID_TEMPLATE).columns());
            List<GuiGridTrack> rowTracks = expandedTracks(style(component).get(GuiStyleProperties.GRID_TEMPLATE).rows());
            int columns = Math.max(1, columnTracks.size());
            float minColumn = 0.0f;
            float maxColumn = 0.0f;
            float minRows = 0.0f;
            float maxRows = 0.0f;
            // Every column is as wide as the widest in-flow child, e.g. 3 columns, widest 40, gap
            // 5 gives 40 * 3 + 2 * 5 = 130. A column or row with a pixel track size is at least
            // that size.
            for (GuiComponent<?> child : children) {
                if (outOfFlow(child)) continue;
                GuiIntrinsicSize childSize = measure(child);
                minColumn = Math.max(minColumn, outerWidth(child, childSize.minWidth()));
                maxColumn = Math.max(maxColumn, outerWidth(child, childSize.maxWidth()));
            }
            // Rows step through children by position, so an out-of-flow child still occupies its
            // slot even though it adds no height.
            for (int index = 0; index < children.size(); index += columns) {
                // A row with a track in the template starts from that track's minimum breadth;
                // rows past the template start at zero.
                float rowMin = index / columns < rowTracks.size()
                        ? trackBreadth(rowTracks.get(index / columns), Float.NaN).minimum : 0.0f;
                float rowMax = rowMin;
                for (int column = 0; column < columns && index + column < children.size(); column++) {
                    GuiComponent<?> child = children.get(index + column);
                    if (outOfFlow(child)) continue;
                    GuiIntrinsicSize childSize = measure(child);
                    rowMin = Math.max(rowMin, outerHeight(child, childSize.minHeight()));
                    rowMax = Math.max(rowMax, outerHeight(child, childSize.maxHeight()));
                }
                minRows += rowMin;
                maxRows += rowMax;
            }
            float columnGap = gap(component, false, Float.NaN);
            float rowGap = gap(component, true, Float.NaN);
            float minColumns = 0.0f;
            float maxColumns = 0.0f;
            // Each column takes the larger of the widest child and its own fixed track minimum;
            // columns beyond the template use only the child width.
            for (int column = 0; column < columns; column++) {
                float fixed = column < columnTracks.size() ? trackBreadth(columnTracks.get(column), Float.NaN).minimum : 0.0f;
                minColumns += Math.max(minColumn, fixed);
                maxColumns += Math.max(maxColumn, fixed);
            }
            // The row count is rounded up, so 7 children in 3 columns give 3 rows and 2 row gaps.
            return new IntrinsicAggregate(minColumns + Math.max(0, columns - 1) * columnGap,
                    maxColumns + Math.max(0, columns - 1) * columnGap,
                    minRows + Math.max(0, (children.size() + columns - 1) / columns - 1) * rowGap,
                    maxRows + Math.max(0, (children.size() + columns - 1) / columns - 1) * rowGap);
        }
        // Linear path for block, flex and retained containers: children stack along one axis, and
        // sizes are summed on that axis and maxed on the other.
        float minWidth = 0.0f;
        float maxWidth = 0.0f;
        float minHeight = 0.0f;
        float maxHeight = 0.0f;
        int inFlowCount = 0;
        for (GuiComponent<?> child : children) {
            if (outOfFlow(child)) continue;
            GuiIntrinsicSize childSize = measure(child);
            float childMinWidth = outerWidth(child, childSize.minWidth());
            float childMaxWidth = outerWidth(child, childSize.maxWidth());
            float childMinHeight = outerHeight(child, childSize.minHeight());
            float childMaxHeight = outerHeight(child, childSize.maxHeight());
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
            inFlowCount++;
        }
        // Gaps fall only between in-flow children: 3 children with gap 5 add 10. On a horizontal
        // axis only the max width grows by it.
        float relevantGap = horizontal ? gap(component, false, Float.NaN) : gap(component, true, Float.NaN);
        float gapTotal = Math.max(0, inFlowCount - 1) * relevantGap;
        if (horizontal) maxWidth += gapTotal;
        else {
            minHeight += gapTotal;
            maxHeight += gapTotal;
        }
        return new IntrinsicAggregate(minWidth, maxWidth, minHeight, maxHeight);
    }

    /**
     * Groups consecutive inline-level children into line runs and stacks runs and block children
     * vertically, so widths take the maximum and heights add up.
     */
    IntrinsicAggregate intrinsicListParticipants(List<GuiComponent<?>> children) {
        float minWidth = 0.0f;
        float maxWidth = 0.0f;
        float minHeight = 0.0f;
        float maxHeight = 0.0f;
        int index = 0;
        while (index < children.size()) {
            GuiComponent<?> child = children.get(index);
            if (outOfFlow(child)) {
                index++;
                continue;
            }
            if (inlineLevel(child) || defaultListInline(child)) {
                // Consecutive inline-level children share one line run.
                float runMinWidth = 0.0f;
                float runMaxWidth = 0.0f;
                float runMinHeight = 0.0f;
                float runMaxHeight = 0.0f;
                while (index < children.size()) {
                    GuiComponent<?> next = children.get(index);
                    // Out-of-flow children inside a run are skipped without ending the run.
                    if (outOfFlow(next)) {
                        index++;
                        continue;
                    }
                    // A block-level child ends the run without advancing the index, so the outer
                    // loop measures it next as a stacked block.
                    if (!inlineLevel(next) && !defaultListInline(next)) break;
                    GuiIntrinsicSize size = measure(next);
                    runMinWidth = Math.max(runMinWidth, outerWidth(next, size.minWidth()));
                    runMaxWidth += outerWidth(next, size.maxWidth());
                    runMinHeight = Math.max(runMinHeight, outerHeight(next, size.minHeight()));
                    runMaxHeight = Math.max(runMaxHeight, outerHeight(next, size.maxHeight()));
                    index++;
                }
                // A finished run acts like one stacked line: its width competes for the maximum
                // and its height adds to the total.
                minWidth = Math.max(minWidth, runMinWidth);
                maxWidth = Math.max(maxWidth, runMaxWidth);
                minHeight += runMinHeight;
                maxHeight += runMaxHeight;
            } else {
                // A block child gets its own line, adding its full outer height.
                GuiIntrinsicSize size = measure(child);
                minWidth = Math.max(minWidth, outerWidth(child, size.minWidth()));
                maxWidth = Math.max(maxWidth, outerWidth(child, size.maxWidth()));
                minHeight += outerHeight(child, size.minHeight());
                maxHeight += outerHeight(child, size.maxHeight());
                index++;
            }
        }
        return new IntrinsicAggregate(minWidth, maxWidth, minHeight, maxHeight);
    }

}
