/*
 * Lays out a component tree in a CSS-like way. layoutRoot resets the per-pass state and gives the
 * root the whole viewport. measure then works bottom-up to find min- and max-content sizes, and
 * layoutChildren works top-down, choosing block, inline, list-item, flex, grid, table,
 * multi-column, paged or retained layout from each component's computed display. Each of those
 * resolves child sizes with resolveSize and calls arrange, which publishes the box and recurses.
 * Absolute and fixed children are set aside during flow and placed afterwards, against a
 * containing block, the viewport or a named anchor. The measure cache, anchor map and grid
 * contexts live for one pass only, so layoutRoot must start every pass.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiAnchorPlacement;
import com.lannonia.api.gui.layout.GuiAspectRatio;
import com.lannonia.api.gui.layout.GuiBorderCollapse;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiBreakValue;
import com.lannonia.api.gui.layout.GuiCaptionSide;
import com.lannonia.api.gui.layout.GuiColumnFill;
import com.lannonia.api.gui.layout.GuiColumnSpan;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiEmptyCells;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiGridArea;
import com.lannonia.api.gui.layout.GuiGridAutoFlow;
import com.lannonia.api.gui.layout.GuiGridPlacement;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.layout.GuiPositionArea;
import com.lannonia.api.gui.layout.GuiPositionType;
import com.lannonia.api.gui.layout.GuiTableLayout;
import com.lannonia.api.gui.layout.GuiVerticalAlign;
import com.lannonia.api.gui.pagination.GuiFragment;
import com.lannonia.api.gui.pagination.GuiFragmentKind;
import com.lannonia.api.gui.pagination.GuiFragmentTree;
import com.lannonia.api.gui.pagination.GuiPageMargins;
import com.lannonia.api.gui.pagination.GuiPageSize;
import com.lannonia.api.gui.pagination.GuiPageTemplate;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiDirection;
import com.lannonia.api.gui.style.GuiPropertySource;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * CSS-like layout engine: measures intrinsic sizes and arranges block, inline,
 * list, flex, grid, table, multi-column and paged content.
 */
final class ModernGuiLayoutEngine {
    /**
     * Tolerance for float comparisons. Overflow tests add it so that a child exactly filling the
     * remaining space does not wrap, and offsets or free space within it count as zero.
     */
    private static final float EPSILON = 0.0001f;
    /**
     * Caps implicit grid tracks, the size of the grid occupancy matrix, the grid slot search loops
     * and the multi-column count, so runaway placements stay bounded.
     */
    private static final int MAX_IMPLICIT_TRACKS = 256;

    /**
     * Keyed by instance identity, so each component is measured at most once per pass even when
     * equals is overridden. layoutRoot clears it, and nothing else invalidates entries within a
     * pass.
     */
    private final IdentityHashMap<GuiComponent<?>, GuiIntrinsicSize> measureCache = new IdentityHashMap<>();
    /**
     * Anchor name to a private copy of that component's border box, filled by registerAnchor as
     * components are arranged. A later component with the same name replaces the earlier box, and
     * a lookup only sees anchors already arranged earlier in the pass.
     */
    private final Map<String, GuiBox> anchors = new LinkedHashMap<>();
    /**
     * Resolved track definitions and sizes for each grid container laid out in this pass.
     * nextScope hands them to descendants so that a nested subgrid can reuse its parent's tracks.
     */
    private final IdentityHashMap<GuiComponent<?>, GridContext> gridContexts = new IdentityHashMap<>();
    private GuiRenderContext renderContext;
    private GuiBox viewport;

    /**
     * Entry point for one layout pass. It clears all per-pass state and the root's fragment tree,
     * measures the root, and either hides the root's whole subtree (display none) or gives the
     * root the full viewport box and lays out its children. The root's own preferred size does not
     * shrink it.
     */
    void layoutRoot(GuiRenderContext context, ContainerComponent root, GuiBox viewportBox) {
        this.renderContext = Objects.requireNonNull(context, "context");
        // The engine keeps its own GuiBox built from the caller's fields, so the viewport box is
        // not the caller's instance.
        this.viewport = new GuiBox(viewportBox.x, viewportBox.y, viewportBox.width, viewportBox.height);
        measureCache.clear();
        anchors.clear();
        gridContexts.clear();
        root.clearFragmentTree();
        GuiIntrinsicSize intrinsic = measure(root);
        GuiDisplay display = display(root);
        if (display == GuiDisplay.NONE) {
            root.clearModernLayout(GuiDisplay.NONE, intrinsic);
            clearChildren(root, GuiDisplay.NONE);
            return;
        }
        // The baseline is placed intrinsic.baseline() below the viewport top, and -1 for line, row
        // and column means the root belongs to none.
        root.applyModernLayout(viewport, intrinsic, display, viewport.y + intrinsic.baseline(), -1, -1, -1);
        // A display-contents root generates no box of its own, so it registers no anchor.
        if (display != GuiDisplay.CONTENTS) {
            registerAnchor(root);
        }
        // At the root, the positioned containing block, the scroll viewport and the normal
        // containing block are all the viewport, and there is no enclosing grid.
        LayoutScope scope = new LayoutScope(viewport, viewport, viewport, null);
        layoutChildren(root, scope);
    }

    /**
     * Returns the border-box min/max width and height plus a baseline, cached per component.
     * Leaves use their preferred sizes; containers add padding and border to intrinsicChildren's
     * aggregate of their in-flow participants, whose sizes include the children's margins. Display
     * none measures as all zeros.
     */
    private GuiIntrinsicSize measure(GuiComponent<?> component) {
        GuiIntrinsicSize cached = measureCache.get(component);
        if (cached != null) return cached;
        GuiDisplay display = display(component);
        if (display == GuiDisplay.NONE) {
            GuiIntrinsicSize empty = new GuiIntrinsicSize(0f, 0f, 0f, 0f, 0f);
            measureCache.put(component, empty);
            return empty;
        }
        float horizontalPadding = paddingWidth(component);
        float verticalPadding = paddingHeight(component);
        float horizontalBorder = borderWidth(component) * 2f;
        // Despite its name, verticalBorder is the whole vertical decoration: padding top plus
        // bottom plus two borders. The next line turns horizontalPadding into the horizontal
        // equivalent. Example: padding 4 and 4 with border 2 gives 12.
        float verticalBorder = verticalPadding + horizontalBorder;
        horizontalPadding += horizontalBorder;
        float minWidth;
        float maxWidth;
        float minHeight;
        float maxHeight;
        List<GuiComponent<?>> children = participants(component);
        if (children.isEmpty()) {
            // The preferred size is taken minus padding, and then padding plus border are added
            // back, so the result is the preferred size plus two borders. Negative differences are
            // floored at zero.
            float preferredWidth = Math.max(0f, component.preferredWidth(renderContext) - paddingWidth(component));
            float preferredHeight = Math.max(0f, component.preferredHeight(renderContext) - paddingHeight(component));
            minWidth = preferredWidth + horizontalPadding;
            maxWidth = minWidth;
            minHeight = preferredHeight + verticalBorder;
            maxHeight = minHeight;
            // Text may be narrower than its preferred width. The minimum is 0.65 times
            // textScalePixels plus decoration, capped at the max width. Example: scale 20 with no
            // decoration gives a min width of 13.
            if (component instanceof TextComponent) {
                minWidth = Math.min(maxWidth, Math.max(horizontalPadding,
                        component.animatedProperties().textScalePixels * 0.65f + horizontalPadding));
            }
        } else {
            IntrinsicAggregate aggregate = intrinsicChildren(component, display, children);
            minWidth = aggregate.minWidth + horizontalPadding;
            maxWidth = aggregate.maxWidth + horizontalPadding;
            minHeight = aggregate.minHeight + verticalBorder;
            maxHeight = aggregate.maxHeight + verticalBorder;
        }
        // The baseline is the bottom of the content box (maxHeight minus bottom border and
        // padding), but not above the top inset. Example: border 1, paddingTop 2, paddingBottom 3
        // and maxHeight 30 give max(3, 26) = 26.
        float baseline = Math.max(borderWidth(component) + component.animatedProperties().paddingTop,
                maxHeight - borderWidth(component) - component.animatedProperties().paddingBottom);
        GuiIntrinsicSize result = new GuiIntrinsicSize(minWidth, maxWidth, minHeight, maxHeight, baseline);
        measureCache.put(component, result);
        return result;
    }

    /**
     * Aggregates children's outer intrinsic sizes along the container's flow axis, without the
     * container's own padding or border. Grids use a uniform-column estimate, list items use
     * line-run aggregation, and every other display stacks children on one axis.
     */
    private IntrinsicAggregate intrinsicChildren(GuiComponent<?> component, GuiDisplay display,
                                                 List<GuiComponent<?>> children) {
        // With an outside marker, the marker is removed from the principal content. Its outer
        // width plus the marker gap is added to both width bounds, and the heights take the taller
        // of marker and content.
        if (display == GuiDisplay.LIST_ITEM) {
            GuiComponent<?> marker = marker(children);
            boolean outside = marker != null && style(component).get(GuiStyleProperties.LIST_STYLE_POSITION)
                    == GuiListStylePosition.OUTSIDE;
            List<GuiComponent<?>> principalChildren = outside
                    ? children.stream().filter(candidate -> candidate != marker).toList() : children;
            IntrinsicAggregate content = intrinsicListParticipants(principalChildren);
            if (outside) {
                GuiIntrinsicSize markerSize = measure(marker);
                float markerWidth = outerWidth(marker, markerSize.maxWidth())
                        + style(component).get(GuiStyleProperties.MARKER_GAP);
                return new IntrinsicAggregate(content.minWidth + markerWidth, content.maxWidth + markerWidth,
                        Math.max(content.minHeight, markerSize.minHeight()),
                        Math.max(content.maxHeight, markerSize.maxHeight()));
            }
            return content;
        }
        // Inline displays, row-direction flex and retained FLOW_ROW containers lay children side
        // by side; every other display is treated as vertical stacking.
        boolean horizontal = display == GuiDisplay.INLINE || display == GuiDisplay.INLINE_FLEX
                || display == GuiDisplay.INLINE_GRID
                || (display == GuiDisplay.FLEX && style(component).get(GuiStyleProperties.FLEX_DIRECTION).horizontal())
                || (display == GuiDisplay.RETAINED && component.childLayout() == ContainerLayout.FLOW_ROW);
        boolean grid = display == GuiDisplay.GRID || display == GuiDisplay.INLINE_GRID;
        // Grid estimate: each explicit column is assumed as wide as the widest in-flow child, and
        // rows are formed by chunking children in source order by the column count. Example: 5
        // children and 2 columns give 3 rows, each as tall as its tallest child, plus 2 row gaps.
        if (grid) {
            int columns = Math.max(1, expandedTracks(style(component).get(GuiStyleProperties.GRID_TEMPLATE).columns()).size());
            float minColumn = 0f;
            float maxColumn = 0f;
            float minRows = 0f;
            float maxRows = 0f;
            for (GuiComponent<?> child : children) {
                if (outOfFlow(child)) continue;
                GuiIntrinsicSize childSize = measure(child);
                minColumn = Math.max(minColumn, outerWidth(child, childSize.minWidth()));
                maxColumn = Math.max(maxColumn, outerWidth(child, childSize.maxWidth()));
            }
            for (int index = 0; index < children.size(); index += columns) {
                float rowMin = 0f;
                float rowMax = 0f;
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
            // The gaps are resolved with a NaN basis, so percentage gaps count as zero during
            // measurement.
            float columnGap = gap(component, false, Float.NaN);
            float rowGap = gap(component, true, Float.NaN);
            return new IntrinsicAggregate(
                    minColumn * columns + Math.max(0, columns - 1) * columnGap,
                    maxColumn * columns + Math.max(0, columns - 1) * columnGap,
                    minRows + Math.max(0, (children.size() + columns - 1) / columns - 1) * rowGap,
                    maxRows + Math.max(0, (children.size() + columns - 1) / columns - 1) * rowGap);
        }
        // Horizontal flow sums the max widths, because the items sit on one line, but keeps the
        // widest min width, because each child may wrap onto its own line. Vertical flow sums the
        // heights and keeps the widest widths.
        float minWidth = 0f;
        float maxWidth = 0f;
        float minHeight = 0f;
        float maxHeight = 0f;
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
        // Gaps are counted only between in-flow children and only on the main axis. In horizontal
        // flow the min width gets no gaps, since it assumes one child per line.
        float relevantGap = horizontal ? gap(component, false, Float.NaN) : gap(component, true, Float.NaN);
        float gapTotal = Math.max(0, inFlowCount - 1) * relevantGap;
        if (horizontal) {
            maxWidth += gapTotal;
        } else {
            minHeight += gapTotal;
            maxHeight += gapTotal;
        }
        return new IntrinsicAggregate(minWidth, maxWidth, minHeight, maxHeight);
    }

    /**
     * Measures list-item content the way layoutBlockParticipants will lay it out. A block-level
     * child adds its own row; a maximal run of consecutive inline or default-list-inline children
     * counts as one line (widths summed, heights maxed). Rows stack vertically. Out-of-flow
     * children are skipped and do not break a run.
     */
    private IntrinsicAggregate intrinsicListParticipants(List<GuiComponent<?>> children) {
        float minWidth = 0f;
        float maxWidth = 0f;
        float minHeight = 0f;
        float maxHeight = 0f;
        int index = 0;
        while (index < children.size()) {
            GuiComponent<?> child = children.get(index);
            if (outOfFlow(child)) {
                index++;
                continue;
            }
            if (!inlineLevel(child) && !defaultListInline(child)) {
                GuiIntrinsicSize size = measure(child);
                minWidth = Math.max(minWidth, outerWidth(child, size.minWidth()));
                maxWidth = Math.max(maxWidth, outerWidth(child, size.maxWidth()));
                minHeight += outerHeight(child, size.minHeight());
                maxHeight += outerHeight(child, size.maxHeight());
                index++;
                continue;
            }
            float runMinWidth = 0f;
            float runMaxWidth = 0f;
            float runMinHeight = 0f;
            float runMaxHeight = 0f;
            while (index < children.size()) {
                GuiComponent<?> next = children.get(index);
                if (outOfFlow(next)) {
                    index++;
                    continue;
                }
                if (!inlineLevel(next) && !defaultListInline(next)) {
                    break;
                }
                GuiIntrinsicSize size = measure(next);
                runMinWidth = Math.max(runMinWidth, outerWidth(next, size.minWidth()));
                runMaxWidth += outerWidth(next, size.maxWidth());
                runMinHeight = Math.max(runMinHeight, outerHeight(next, size.minHeight()));
                runMaxHeight = Math.max(runMaxHeight, outerHeight(next, size.maxHeight()));
                index++;
            }
            minWidth = Math.max(minWidth, runMinWidth);
            maxWidth = Math.max(maxWidth, runMaxWidth);
            minHeight += runMinHeight;
            maxHeight += runMaxHeight;
        }
        return new IntrinsicAggregate(minWidth, maxWidth, minHeight, maxHeight);
    }

    /**
     * Lays out the participants of a component whose own box is already set. The child scope is
     * built from this component first, then the display picks the algorithm, and
     * onModernLayoutComplete is called once the children are placed.
     */
    private void layoutChildren(GuiComponent<?> component, LayoutScope scope) {
        GuiDisplay display = display(component);
        LayoutScope childScope = nextScope(component, scope);
        switch (display) {
            case NONE -> clearChildren(component, GuiDisplay.NONE);
            // A contents box clears its own layout and flows its participants as a block within
            // the scope built from it.
            case CONTENTS -> {
                component.clearModernLayout(GuiDisplay.CONTENTS, measure(component));
                layoutBlock(component, childScope);
            }
            case RETAINED -> layoutRetained(component, childScope);
            case BLOCK, FLOW_ROOT -> layoutBlock(component, childScope);
            case LIST_ITEM -> layoutListItem(component, childScope);
            case INLINE -> layoutInlineContainer(component, childScope);
            case FLEX, INLINE_FLEX -> layoutFlex(component, childScope);
            case GRID, INLINE_GRID -> layoutGrid(component, childScope);
            case TABLE, INLINE_TABLE -> layoutTable(component, childScope);
            case MULTI_COLUMN -> layoutMultiColumn(component, childScope);
            case PAGED -> layoutPaged(component, childScope);
            case TABLE_CELL -> layoutTableCell(component, childScope);
            case TABLE_CAPTION -> layoutBlock(component, childScope);
            case TABLE_ROW_GROUP, TABLE_HEADER_GROUP, TABLE_FOOTER_GROUP, TABLE_ROW -> layoutBlock(component, childScope);
            // Table columns produce no boxes for their children; tables use columns only for width
            // hints in tableColumnWidths.
            case TABLE_COLUMN -> clearChildren(component, GuiDisplay.TABLE_COLUMN);
        }
        component.onModernLayoutComplete();
    }

    /**
     * Lays out children by the component's own childLayout instead of CSS display. Flow modes
     * advance a cursor past each child's outer bounds plus childGap, adding the child's animated
     * x/y as offsets. ABSOLUTE and STACK place every child with LayoutMath.anchoredBox in the
     * content box.
     */
    private void layoutRetained(GuiComponent<?> component, LayoutScope scope) {
        List<GuiComponent<?>> children = participants(component);
        List<GuiComponent<?>> positioned = new ArrayList<>();
        GuiBox content = childContentBox(component);
        float cursorX = content.x;
        float cursorY = content.y;
        for (GuiComponent<?> child : children) {
            if (outOfFlow(child)) {
                positioned.add(child);
                continue;
            }
            GuiInsets margin = margins(child);
            switch (component.childLayout()) {
                case FLOW_ROW -> {
                    BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, false);
                    float x = cursorX + margin.left + child.animatedProperties().x;
                    float y = cursorY + margin.top + child.animatedProperties().y;
                    arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
                    // The cursor is read after arrange, so a child's relative or sticky shift also
                    // moves every later sibling.
                    cursorX = child.layoutOuterBounds().right() + component.childGap();
                }
                case FLOW_COLUMN -> {
                    BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, false);
                    float x = cursorX + margin.left + child.animatedProperties().x;
                    float y = cursorY + margin.top + child.animatedProperties().y;
                    arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
                    cursorY = child.layoutOuterBounds().bottom() + component.childGap();
                }
                case ABSOLUTE, STACK -> {
                    BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, false);
                    GuiBox box = LayoutMath.anchoredBox(content, child.layout().anchor,
                            child.animatedProperties().x, child.animatedProperties().y, size.width, size.height);
                    arrange(child, box, scope, -1, -1, -1, null);
                }
            }
        }
        layoutPositioned(positioned, component, scope);
    }

    /**
     * Block layout over the flattened participants, without list formatting, so retained text is
     * treated as block-level.
     */
    private void layoutBlock(GuiComponent<?> component, LayoutScope scope) {
        layoutBlockParticipants(component, scope, participants(component));
    }

    /**
     * Lays out a list item. An inside marker, or no marker at all, flows with the content using
     * list formatting. An outside marker is removed, the rest is laid out first, and the marker is
     * then hung beside the content box and aligned with the first principal baseline.
     */
    private void layoutListItem(GuiComponent<?> component, LayoutScope scope) {
        List<GuiComponent<?>> children = participants(component);
        GuiComponent<?> marker = marker(children);
        if (marker == null || style(component).get(GuiStyleProperties.LIST_STYLE_POSITION) == GuiListStylePosition.INSIDE) {
            layoutBlockParticipants(component, scope, children, true);
            return;
        }
        // The principal children must be arranged before the marker, because
        // firstPrincipalBaseline reads their published fragments.
        List<GuiComponent<?>> principalChildren = children.stream().filter(child -> child != marker).toList();
        layoutBlockParticipants(component, scope, principalChildren, true);
        GuiBox content = childContentBox(component);
        GuiIntrinsicSize intrinsic = measure(marker);
        BoxSize size = resolveSize(marker, content.width, content.height, Float.NaN, Float.NaN, true);
        float gap = style(component).get(GuiStyleProperties.MARKER_GAP);
        GuiDirection direction = style(component).get(GuiStyleProperties.DIRECTION);
        // With MARKER_SIDE MATCH_PARENT, the parent's direction chooses the side, but only when
        // the parent has a computed style; otherwise this item's direction is kept.
        if (style(component).get(GuiStyleProperties.MARKER_SIDE) == GuiMarkerSide.MATCH_PARENT
                && component.parent() != null && component.parent().computedStyle().isPresent()) {
            direction = style(component.parent()).get(GuiStyleProperties.DIRECTION);
        }
        // Right-to-left puts the marker gap pixels to the right of the content box; otherwise its
        // right edge sits gap pixels left of the content.
        float x = direction == GuiDirection.RIGHT_TO_LEFT
                ? content.right() + gap : content.x - gap - size.width;
        // The marker's baseline is aligned with the first principal baseline, but the marker never
        // rises above the content top. Example: content.y 100, marker baseline 12 and principal
        // baseline 130 give y = max(100, 118) = 118.
        float baseline = Math.min(size.height, intrinsic.baseline());
        float principalBaseline = firstPrincipalBaseline(principalChildren, content.y + baseline);
        float y = Math.max(content.y, principalBaseline - baseline);
        arrange(marker, new GuiBox(x, y, size.width, size.height), scope, 0, -1, -1, null);
    }

    private void layoutBlockParticipants(GuiComponent<?> component, LayoutScope scope, List<GuiComponent<?>> children) {
        layoutBlockParticipants(component, scope, children, false);
    }

    /**
     * Stacks block-level children vertically at full content width minus their margins.
     * Consecutive inline-level children (and, with list formatting, default-list-inline ones) are
     * gathered into runs and broken into lines by layoutInlineRun. Out-of-flow children are
     * collected on the way and placed only after all in-flow content.
     */
    private void layoutBlockParticipants(GuiComponent<?> component, LayoutScope scope,
                                         List<GuiComponent<?>> children, boolean listFormatting) {
        List<GuiComponent<?>> positioned = new ArrayList<>();
        GuiBox content = childContentBox(component);
        float cursorY = content.y;
        int lineIndex = 0;
        int index = 0;
        while (index < children.size()) {
            GuiComponent<?> child = children.get(index);
            if (outOfFlow(child)) {
                positioned.add(child);
                index++;
                continue;
            }
            if (!inlineLevel(child) && (!listFormatting || !defaultListInline(child))) {
                GuiInsets margin = margins(child);
                // The available height passed to resolveSize is the space left below the cursor,
                // so percentage heights shrink as content accumulates.
                float availableWidth = Math.max(0f, content.width - margin.horizontal());
                BoxSize size = resolveSize(child, availableWidth, Math.max(0f, content.bottom() - cursorY),
                        Float.NaN, Float.NaN, false);
                float x = content.x + margin.left;
                float y = cursorY + margin.top;
                arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
                // The row gap follows every block child, including the last and one that is
                // followed by an inline run; an inline run adds no trailing gap.
                cursorY = child.layoutOuterBounds().bottom() + gap(component, true, content.height);
                index++;
                continue;
            }
            // The line index carries across runs, so line numbers continue through a block even
            // when block children separate its runs.
            List<GuiComponent<?>> run = new ArrayList<>();
            while (index < children.size()) {
                GuiComponent<?> next = children.get(index);
                if (outOfFlow(next)) {
                    positioned.add(next);
                    index++;
                    continue;
                }
                if (!inlineLevel(next) && (!listFormatting || !defaultListInline(next))) break;
                run.add(next);
                index++;
            }
            InlineResult result = layoutInlineRun(run, content, cursorY, scope, lineIndex);
            cursorY = result.bottom;
            lineIndex = result.nextLineIndex;
        }
        layoutPositioned(positioned, component, scope);
    }

    /**
     * Inside list formatting, retained text and retained ::before, ::after and
     * ::marker pseudo-elements are laid out as inline-level content.
     */
    private boolean defaultListInline(GuiComponent<?> component) {
        if (display(component) != GuiDisplay.RETAINED) return false;
        if (component instanceof TextComponent) return true;
        return component instanceof GuiPseudoElementComponent pseudo
                && (pseudo.pseudoElement().equals(GuiPseudoElement.BEFORE)
                || pseudo.pseudoElement().equals(GuiPseudoElement.AFTER)
                || pseudo.pseudoElement().equals(GuiPseudoElement.MARKER));
    }

    /**
     * Used by outside markers. It returns the baseline of the first fragment of the first
     * principal child that has one, or the fallback, which keeps the marker at the content top
     * when nothing has been laid out.
     */
    private static float firstPrincipalBaseline(List<GuiComponent<?>> children, float fallback) {
        for (GuiComponent<?> child : children) {
            if (!child.layoutFragments().isEmpty()) return child.layoutFragments().getFirst().baseline();
        }
        return fallback;
    }

    /**
     * Only the first ::marker pseudo-element among the participants is treated as the marker; any
     * later ones stay ordinary content.
     */
    private static GuiComponent<?> marker(List<GuiComponent<?>> children) {
        for (GuiComponent<?> child : children) {
            if (child instanceof GuiPseudoElementComponent pseudo
                    && pseudo.pseudoElement().equals(GuiPseudoElement.MARKER)) return child;
        }
        return null;
    }

    private void layoutInlineContainer(GuiComponent<?> component, LayoutScope scope) {
        layoutInlineRun(participants(component).stream().filter(child -> !outOfFlow(child)).toList(),
                component.layoutContentBounds(), component.layoutContentBounds().y, scope, 0);
        List<GuiComponent<?>> positioned = participants(component).stream().filter(this::outOfFlow).toList();
        layoutPositioned(positioned, component, scope);
    }

    /**
     * Greedy line breaking. Each child gets a shrink-to-fit size against the content width and
     * goes on the current line unless it would overflow. A line is never left empty, so a child
     * wider than the container gets a line to itself. Example: width 100 and items 40, 40, 30 give
     * lines [40, 40] and [30].
     */
    private InlineResult layoutInlineRun(List<GuiComponent<?>> run, GuiBox content, float startY,
                                         LayoutScope scope, int firstLine) {
        if (run.isEmpty()) return new InlineResult(startY, firstLine);
        // Inline items have no spacing between them on a line; gap stays zero, so lineWidth is
        // just the sum of outer widths.
        float gap = 0f;
        float cursorX = content.x;
        float cursorY = startY;
        int lineIndex = firstLine;
        List<InlineItem> line = new ArrayList<>();
        float lineWidth = 0f;
        for (GuiComponent<?> child : run) {
            GuiIntrinsicSize intrinsic = measure(child);
            GuiInsets margin = margins(child);
            BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, true);
            float outerWidth = size.width + margin.horizontal();
            if (!line.isEmpty() && lineWidth + gap + outerWidth > content.width + EPSILON) {
                cursorY = arrangeInlineLine(line, content, cursorY, lineIndex++, scope);
                line.clear();
                lineWidth = 0f;
                cursorX = content.x;
            }
            line.add(new InlineItem(child, intrinsic, size, margin, cursorX));
            lineWidth += (line.size() == 1 ? 0f : gap) + outerWidth;
            cursorX = content.x + lineWidth;
        }
        // The last line is flushed here. The result carries the new bottom and the next free line
        // index, so the caller can continue numbering.
        if (!line.isEmpty()) cursorY = arrangeInlineLine(line, content, cursorY, lineIndex++, scope);
        return new InlineResult(cursorY, lineIndex);
    }

    /**
     * Places one line and returns its bottom. The line's ascent and descent cover each item's
     * clamped baseline plus its vertical margins, and the line height is the larger of the tallest
     * outer item and ascent plus descent. Example: A is 20 tall with baseline 15, and B is 10 tall
     * with baseline 10 and top margin 2, so the ascent is 15, the descent 5 and the line height
     * 20.
     */
    private float arrangeInlineLine(List<InlineItem> line, GuiBox content, float y, int lineIndex, LayoutScope scope) {
        float maxAscent = 0f;
        float maxDescent = 0f;
        float lineHeight = 0f;
        for (InlineItem item : line) {
            float baseline = Math.min(item.size.height, item.intrinsic.baseline());
            maxAscent = Math.max(maxAscent, baseline + item.margin.top);
            maxDescent = Math.max(maxDescent, (item.size.height - baseline) + item.margin.bottom);
            lineHeight = Math.max(lineHeight, item.size.height + item.margin.vertical());
        }
        lineHeight = Math.max(lineHeight, maxAscent + maxDescent);
        float x = content.x;
        for (InlineItem item : line) {
            float baseline = Math.min(item.size.height, item.intrinsic.baseline());
            // Continuing the example, B's margin box starts at y + 15 - 12 = y + 3 and its border
            // box at y + 5, so B's baseline lands at y + 15, the same as A's.
            float itemY = verticalAlignOffset(item.component, y, lineHeight, maxAscent, baseline + item.margin.top,
                    item.size.height, content.height);
            // Items are placed left to right in run order, whatever the text direction.
            x += item.margin.left;
            arrange(item.component, new GuiBox(x, itemY + item.margin.top, item.size.width, item.size.height),
                    scope, lineIndex, -1, -1, null);
            x += item.size.width + item.margin.right;
        }
        return y + lineHeight;
    }

    /**
     * Returns the top of the item's margin box within a line. The baseline argument already
     * includes the top margin. A length offset raises the item by that amount, with percentages
     * taken against the content height.
     */
    private float verticalAlignOffset(GuiComponent<?> component, float lineY, float lineHeight, float maxAscent,
                                      float baseline, float itemHeight, float percentageBasis) {
        GuiVerticalAlign align = style(component).get(GuiStyleProperties.VERTICAL_ALIGN);
        if (align instanceof GuiVerticalAlign.Offset offset) {
            float resolved = resolveLength(offset.length(), percentageBasis, 0f, 0f, false);
            return lineY + maxAscent - baseline - resolved;
        }
        // Any value that is not an Offset is treated as a Keyword. SUB lowers the item by 18% of
        // its height and SUPER raises it by 28%.
        return switch ((GuiVerticalAlign.Keyword) align) {
            case BASELINE -> lineY + maxAscent - baseline;
            case TOP, TEXT_TOP -> lineY;
            case MIDDLE -> lineY + (lineHeight - itemHeight) * 0.5f;
            case BOTTOM, TEXT_BOTTOM -> lineY + lineHeight - itemHeight;
            case SUB -> lineY + maxAscent - baseline + itemHeight * 0.18f;
            case SUPER -> lineY + maxAscent - baseline - itemHeight * 0.28f;
        };
    }

    /**
     * Flex layout: order children, break them into lines by base size, flex each line, size the
     * lines on the cross axis, then distribute lines and items. The main gap is the column gap for
     * rows and the row gap for columns, and positioned children are placed last.
     */
    private void layoutFlex(GuiComponent<?> component, LayoutScope scope) {
        GuiComputedStyle containerStyle = style(component);
        GuiFlexDirection direction = containerStyle.get(GuiStyleProperties.FLEX_DIRECTION);
        GuiFlexWrap wrap = containerStyle.get(GuiStyleProperties.FLEX_WRAP);
        boolean horizontal = direction.horizontal();
        GuiBox content = childContentBox(component);
        float mainAvailable = horizontal ? content.width : content.height;
        float crossAvailable = horizontal ? content.height : content.width;
        float mainGap = gap(component, !horizontal, mainAvailable);
        float crossGap = gap(component, horizontal, crossAvailable);
        List<GuiComponent<?>> positioned = new ArrayList<>();
        List<GuiComponent<?>> ordered = new ArrayList<>();
        for (GuiComponent<?> child : participants(component)) {
            if (outOfFlow(child)) {
                positioned.add(child);
            } else {
                ordered.add(child);
            }
        }
        // Items sort by the ORDER property, then by their index in the component's child view;
        // List.sort is stable, so equal keys keep collection order.
        ordered.sort(Comparator.<GuiComponent<?>>comparingInt(
                        orderedChild -> style(orderedChild).get(GuiStyleProperties.ORDER))
                .thenComparingInt(orderedChild -> component.childView().indexOf(orderedChild)));
        List<FlexLine> lines = new ArrayList<>();
        FlexLine current = new FlexLine();
        for (GuiComponent<?> child : ordered) {
            GuiIntrinsicSize intrinsic = measure(child);
            GuiInsets margin = margins(child);
            GuiLength basis = style(child).get(GuiStyleProperties.FLEX_BASIS);
            BoxSize natural = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, true);
            // baseMain is a border-box main size. Column direction with auto basis and auto height
            // uses the natural height from resolveSize instead, which accounts for width-dependent
            // wrapping.
            float baseMain = resolveFlexBasis(child, intrinsic, basis, mainAvailable, horizontal);
            if (!horizontal && basis == GuiLength.Keyword.AUTO
                    && style(child).get(GuiStyleProperties.LAYOUT_HEIGHT) == GuiLength.Keyword.AUTO) {
                baseMain = natural.height;
            }
            float cross = horizontal ? natural.height : natural.width;
            float outerMain = baseMain + (horizontal ? margin.horizontal() : margin.vertical());
            // Line breaking compares base sizes plus margins and gaps with the main space. NOWRAP
            // never breaks, and a line always takes at least one item.
            float projected = current.items.isEmpty() ? outerMain
                    : current.wrappedMainSize(horizontal, mainGap) + mainGap + outerMain;
            if (wrap != GuiFlexWrap.NOWRAP && !current.items.isEmpty() && projected > mainAvailable + EPSILON) {
                lines.add(current);
                current = new FlexLine();
            }
            current.add(new FlexItem(child, intrinsic, margin, baseMain, cross));
        }
        if (!current.items.isEmpty()) lines.add(current);
        // Reversing happens after line breaking, within each line, and start/end justification is
        // swapped later to match.
        if (direction.reversed()) for (FlexLine line : lines) Collections.reverse(line.items);
        // Reversing the line list changes the cross-axis order; alignment is mirrored to match
        // when crossAlignment is computed.
        if (wrap == GuiFlexWrap.WRAP_REVERSE) Collections.reverse(lines);
        float totalCross = 0f;
        // Each line is flexed first, and for rows its cross size is then recomputed from the final
        // widths, replacing the estimate set during flexing.
        for (FlexLine line : lines) {
            resolveFlexibleLengths(line, mainAvailable, mainGap, horizontal);
            refreshWidthDependentFlexCrossSize(line, horizontal, crossAvailable);
            totalCross += line.crossSize;
        }
        totalCross += Math.max(0, lines.size() - 1) * crossGap;
        float crossFree = Math.max(0f, crossAvailable - totalCross);
        if (lines.size() == 1 && wrap == GuiFlexWrap.NOWRAP) {
            lines.getFirst().crossSize += crossFree;
            crossFree = 0f;
        } else if (containerStyle.get(GuiStyleProperties.ALIGN_CONTENT) == GuiAlignment.STRETCH
                && !lines.isEmpty() && crossFree > EPSILON) {
            float addition = crossFree / lines.size();
            for (FlexLine line : lines) line.crossSize += addition;
            crossFree = 0f;
        }
        GuiAlignment crossAlignment = containerStyle.get(GuiStyleProperties.ALIGN_CONTENT);
        if (wrap == GuiFlexWrap.WRAP_REVERSE) crossAlignment = reverseStartEnd(crossAlignment);
        Distribution crossDistribution = distribution(crossAlignment, crossFree, lines.size(), crossGap);
        float crossCursor = (horizontal ? content.y : content.x) + crossDistribution.start;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            FlexLine line = lines.get(lineIndex);
            // Free main space is floored at zero, so an overflowing line starts at the content
            // start and overflows at the far end.
            float mainFree = Math.max(0f, mainAvailable - line.resolvedMainSize(mainGap, horizontal));
            GuiAlignment mainAlignment = containerStyle.get(GuiStyleProperties.JUSTIFY_CONTENT);
            if (direction.reversed()) mainAlignment = reverseStartEnd(mainAlignment);
            Distribution mainDistribution = distribution(mainAlignment, mainFree, line.items.size(), mainGap);
            float mainCursor = (horizontal ? content.x : content.y) + mainDistribution.start;
            // Baseline alignment applies only in row direction; for columns, BASELINE falls
            // through to alignOffset, which yields zero.
            float lineBaseline = line.baseline(horizontal);
            for (FlexItem item : line.items) {
                GuiAlignment alignment = style(item.component).get(GuiStyleProperties.ALIGN_SELF);
                if (alignment == GuiAlignment.AUTO) {
                    alignment = containerStyle.get(GuiStyleProperties.ALIGN_ITEMS);
                }
                float outerCross = item.cross + (horizontal ? item.margin.vertical() : item.margin.horizontal());
                // Baseline-aligned items are shifted down so that top margin plus clamped baseline
                // meets the line's largest such value; the shift is never negative.
                float crossOffset = alignment == GuiAlignment.BASELINE && horizontal
                        ? Math.max(0f, lineBaseline - Math.min(item.cross, item.intrinsic.baseline()) - item.margin.top)
                        : alignOffset(alignment, line.crossSize, outerCross);
                // Stretched items take the line's cross size minus their cross margins; all other
                // items keep their computed cross size.
                float itemCross = alignment == GuiAlignment.STRETCH
                        ? Math.max(0f, line.crossSize - (horizontal ? item.margin.vertical() : item.margin.horizontal()))
                        : item.cross;
                float x;
                float y;
                float width;
                float height;
                if (horizontal) {
                    x = mainCursor + item.margin.left;
                    y = crossCursor + crossOffset + item.margin.top;
                    width = item.targetMain;
                    height = itemCross;
                } else {
                    x = crossCursor + crossOffset + item.margin.left;
                    y = mainCursor + item.margin.top;
                    width = itemCross;
                    height = item.targetMain;
                }
                arrange(item.component, new GuiBox(x, y, width, height), scope, lineIndex, -1, -1, null);
                // The cursor advances by the item's flexed size, its main margins, and the
                // distribution spacing, which already includes the main gap.
                mainCursor += item.targetMain + (horizontal ? item.margin.horizontal() : item.margin.vertical())
                        + mainDistribution.between;
            }
            crossCursor += line.crossSize + crossDistribution.between;
        }
        layoutPositioned(positioned, component, scope);
    }

    /**
     * Row direction only. Each item is resized with its width forced to the flexed main size, so
     * leaf heights are recomputed with preferredHeightForWidth. The line's cross size is reset to
     * the tallest outer height, replacing the value left by resolveFlexibleLengths.
     */
    private void refreshWidthDependentFlexCrossSize(FlexLine line, boolean horizontal, float availableCross) {
        if (!horizontal) return;
        line.crossSize = 0f;
        for (FlexItem item : line.items) {
            BoxSize finalSize = resolveSize(item.component, item.targetMain, availableCross,
                    item.targetMain, Float.NaN, true);
            item.cross = finalSize.height;
            line.crossSize = Math.max(line.crossSize, item.cross + item.margin.vertical());
        }
    }

    /**
     * Single-pass flexing with no min/max freezing. Positive free space goes out in proportion to
     * flex-grow; negative free space is taken in proportion to flex-shrink times base size, and no
     * item drops below zero. Example: 300 available, bases 100 and 100, gap 20 gives 80 free, so
     * grow 1 and 3 add 20 and 60.
     */
    private void resolveFlexibleLengths(FlexLine line, float available, float gap, boolean horizontal) {
        float used = 0f;
        float grow = 0f;
        float shrinkWeight = 0f;
        line.crossSize = 0f;
        for (FlexItem item : line.items) {
            item.targetMain = item.baseMain;
            float margins = horizontal ? item.margin.horizontal() : item.margin.vertical();
            used += item.baseMain + margins;
            grow += style(item.component).get(GuiStyleProperties.FLEX_GROW);
            shrinkWeight += style(item.component).get(GuiStyleProperties.FLEX_SHRINK) * item.baseMain;
            line.crossSize = Math.max(line.crossSize,
                    item.cross + (horizontal ? item.margin.vertical() : item.margin.horizontal()));
        }
        used += Math.max(0, line.items.size() - 1) * gap;
        float free = available - used;
        // Shrink example: available 150, bases 100 and 200 with shrink 1 give free -150 and
        // weights 100 and 200, so the items become 50 and 100. When free is positive but the grow
        // total is zero, items keep their base sizes.
        for (FlexItem item : line.items) {
            if (free > 0f && grow > EPSILON) {
                item.targetMain += free * style(item.component).get(GuiStyleProperties.FLEX_GROW) / grow;
            } else if (free < 0f && shrinkWeight > EPSILON) {
                float weight = style(item.component).get(GuiStyleProperties.FLEX_SHRINK) * item.baseMain;
                item.targetMain = Math.max(0f, item.baseMain + free * weight / shrinkWeight);
            }
        }
    }

    /**
     * Table layout: build a cell placement model, size the columns and then the rows, lay out the
     * caption above or below, and give rows, cells and sections their boxes. Offsets start at the
     * content edge, so border spacing appears only between tracks. A table without rows falls back
     * to block layout.
     */
    private void layoutTable(GuiComponent<?> component, LayoutScope scope) {
        GuiBox content = childContentBox(component);
        GuiComputedStyle tableStyle = style(component);
        // Collapsed borders use no spacing between tracks at all.
        float spacing = tableStyle.get(GuiStyleProperties.BORDER_COLLAPSE) == GuiBorderCollapse.COLLAPSE
                ? 0f : tableStyle.get(GuiStyleProperties.BORDER_SPACING);
        TableModel model = tableModel(component);
        if (model.rows.isEmpty()) {
            layoutBlock(component, scope);
            return;
        }
        int columnCount = Math.max(1, model.columnCount);
        // Row heights depend on the final column widths, and tableRowHeights also records each
        // row's baseline in model.rows, which the row loop below reads.
        float[] columnWidths = tableColumnWidths(model, content.width, spacing, tableStyle);
        float[] rowHeights = tableRowHeights(model, columnWidths, spacing, content.height);
        float captionHeight = 0f;
        if (model.caption != null) {
            BoxSize captionSize = resolveSize(model.caption, content.width, content.height,
                    content.width, Float.NaN, false);
            captionHeight = captionSize.height;
        }
        boolean captionTop = tableStyle.get(GuiStyleProperties.CAPTION_SIDE) == GuiCaptionSide.TOP;
        // A top caption pushes the grid down by its height plus one spacing; a bottom caption goes
        // one spacing below the last row.
        float gridY = content.y + (captionTop ? captionHeight + spacing : 0f);
        float[] columnOffsets = offsets(content.x, columnWidths, spacing);
        float[] rowOffsets = offsets(gridY, rowHeights, spacing);
        if (model.caption != null) {
            float captionY = captionTop ? content.y
                    : gridY + spanSize(rowHeights, 0, rowHeights.length, spacing) + spacing;
            arrange(model.caption, new GuiBox(content.x, captionY, content.width, captionHeight),
                    scope, -1, -1, -1, null);
        }
        // Rows receive boxes through applyModernLayout directly rather than arrange, so
        // layoutChildren never runs for a row; its cells are placed by the loop below. Every row
        // spans the full content width.
        for (int rowIndex = 0; rowIndex < model.rows.size(); rowIndex++) {
            TableRowInfo row = model.rows.get(rowIndex);
            float rowY = rowOffsets[rowIndex];
            float rowHeight = rowHeights[rowIndex];
            // Rows are given their layout before any cell is arranged, which lets
            // tableCellBaselineOffset read the row's baseline while the cell lays out.
            row.row.applyModernLayout(new GuiBox(content.x, rowY, content.width, rowHeight),
                    measure(row.row), GuiDisplay.TABLE_ROW, rowY + row.baseline, -1, rowIndex, -1);
        }
        // Spans are clipped to the real column and row counts before their sizes are summed across
        // the spanned tracks, gaps included.
        for (TableCellPlacement placement : model.cells) {
            int columnEnd = Math.min(columnCount, placement.column + placement.columnSpan);
            int rowEnd = Math.min(model.rows.size(), placement.row + placement.rowSpan);
            float width = spanSize(columnWidths, placement.column, columnEnd, spacing);
            float height = spanSize(rowHeights, placement.row, rowEnd, spacing);
            TableCellComponent cell = placement.cell;
            // Emptiness is judged from the cell's direct children. An empty cell is still painted
            // when empty-cells is SHOW or borders collapse.
            boolean empty = cell.children().isEmpty();
            cell.tablePaintVisible(!empty || tableStyle.get(GuiStyleProperties.EMPTY_CELLS) == GuiEmptyCells.SHOW
                    || tableStyle.get(GuiStyleProperties.BORDER_COLLAPSE) == GuiBorderCollapse.COLLAPSE);
            arrange(cell, new GuiBox(columnOffsets[placement.column], rowOffsets[placement.row], width, height),
                    scope, -1, placement.row, placement.column, null);
        }
        // Each section covers its first to last row. A section with no rows gets its layout
        // cleared instead of a box.
        for (TableSectionComponent section : model.sections) {
            List<Integer> sectionRows = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < model.rows.size(); rowIndex++) {
                if (model.rows.get(rowIndex).section == section) sectionRows.add(rowIndex);
            }
            if (sectionRows.isEmpty()) {
                section.clearModernLayout(display(section), measure(section));
            } else {
                int first = sectionRows.getFirst();
                int last = sectionRows.getLast();
                float sectionY = rowOffsets[first];
                float sectionHeight = spanSize(rowHeights, first, last + 1, spacing);
                // The section's baseline is placed at the baseline of its first row.
                section.applyModernLayout(new GuiBox(content.x, sectionY, content.width, sectionHeight),
                        measure(section), display(section), sectionY + model.rows.get(first).baseline, -1, first, -1);
            }
        }
        // Column components produce no boxes; they only contribute declared widths.
        for (TableColumnComponent column : model.columns) {
            column.clearModernLayout(GuiDisplay.TABLE_COLUMN, measure(column));
        }
    }

    /**
     * Lays out a cell as a block, then shifts its in-flow content down for vertical-align. The
     * occupied range runs from the highest first-fragment top to the lowest last-fragment bottom.
     * Example: content height 100 and 40 occupied leave 60 free, so MIDDLE shifts by 30.
     */
    private void layoutTableCell(GuiComponent<?> component, LayoutScope scope) {
        layoutBlock(component, scope);
        List<GuiComponent<?>> children = participants(component).stream()
                .filter(participant -> !outOfFlow(participant) && !participant.layoutFragments().isEmpty())
                .toList();
        if (children.isEmpty()) return;
        GuiBox content = childContentBox(component);
        float firstY = children.stream()
                .map(participant -> participant.layoutFragments().getFirst().borderBox().y())
                .min(Float::compare)
                .orElse(content.y);
        float lastY = children.stream()
                .map(participant -> participant.layoutFragments().getLast().borderBox().bottom())
                .max(Float::compare)
                .orElse(firstY);
        float occupied = Math.max(0f, lastY - firstY);
        float free = Math.max(0f, content.height - occupied);
        // TOP, TEXT_TOP, SUB and any other keyword fall to the default and leave the content at
        // the top; SUPER is treated like BOTTOM. A length offset is clamped to between zero and
        // the free space.
        float offset = switch (style(component).get(GuiStyleProperties.VERTICAL_ALIGN)) {
            case GuiVerticalAlign.Keyword.MIDDLE -> free * 0.5f;
            case GuiVerticalAlign.Keyword.BOTTOM, GuiVerticalAlign.Keyword.TEXT_BOTTOM,
                    GuiVerticalAlign.Keyword.SUPER -> free;
            case GuiVerticalAlign.Keyword.BASELINE -> tableCellBaselineOffset(component, free);
            case GuiVerticalAlign.Offset length -> Math.max(0f, Math.min(free, resolveLength(length.length(),
                    content.height, 0f, content.height, false)));
            default -> 0f;
        };
        if (offset <= EPSILON) return;
        // Each child is re-arranged at its first fragment's box moved down by the offset, which
        // lays out its whole subtree again. Out-of-flow children are not moved.
        for (GuiComponent<?> child : children) {
            GuiLayoutFragment current = child.layoutFragments().getFirst();
            GuiRect box = current.borderBox();
            arrange(child, new GuiBox(box.x(), box.y() + offset, box.width(), box.height()), scope,
                    current.lineIndex(), current.rowIndex(), current.columnIndex(), null);
        }
    }

    /**
     * The shift that puts the cell's first baseline on its parent row's baseline, clamped to
     * between zero and the free space. It is zero when the parent or either fragment list is
     * missing.
     */
    private static float tableCellBaselineOffset(GuiComponent<?> component, float free) {
        GuiComponent<?> row = component.parent();
        if (row == null || row.layoutFragments().isEmpty() || component.layoutFragments().isEmpty()) return 0f;
        float offset = row.layoutFragments().getFirst().baseline()
                - component.layoutFragments().getFirst().baseline();
        return Math.max(0f, Math.min(free, offset));
    }

    /**
     * Builds the table grid from its participants: columns, the first caption only, and section
     * rows together with loose rows, in participant order. Cells are placed row by row. The
     * occupied list holds, for each column, how many more rows a row-spanning cell blocks it, and
     * it counts down once at the start of every row.
     */
    private TableModel tableModel(GuiComponent<?> table) {
        List<TableColumnComponent> columns = new ArrayList<>();
        List<TableSectionComponent> sections = new ArrayList<>();
        List<TableRowInfo> rows = new ArrayList<>();
        GuiComponent<?> caption = null;
        for (GuiComponent<?> child : participants(table)) {
            if (child instanceof TableColumnComponent column) {
                columns.add(column);
            } else if (child instanceof TableCaptionComponent) {
                if (caption == null) caption = child;
            } else if (child instanceof TableSectionComponent section) {
                sections.add(section);
                for (GuiComponent<?> row : participants(section)) {
                    if (row instanceof TableRowComponent tableRow) {
                        rows.add(new TableRowInfo(tableRow, section, tableCells(tableRow), 0f));
                    }
                }
            } else if (child instanceof TableRowComponent row) {
                rows.add(new TableRowInfo(row, null, tableCells(row), 0f));
            }
        }
        List<TableCellPlacement> placements = new ArrayList<>();
        List<Integer> occupied = new ArrayList<>();
        int columnCount = columns.stream().mapToInt(TableColumnComponent::span).sum();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            // Example: in row 0, A (rowspan 2) takes column 0 and B takes column 1, leaving [2,
            // 1]. Row 1 counts down to [1, 0], so its first cell skips column 0 and lands in
            // column 1.
            for (int index = 0; index < occupied.size(); index++) {
                occupied.set(index, Math.max(0, occupied.get(index) - 1));
            }
            int cursor = 0;
            for (TableCellComponent cell : rows.get(rowIndex).cells) {
                while (cursor < occupied.size() && occupied.get(cursor) > 0) cursor++;
                // The list is grown before testing, so slotsFree can read up to cursor plus span
                // without going out of range; the cursor then slides right until a span-wide free
                // run is found.
                ensureIntegerSlots(occupied, cursor + cell.columnSpan());
                while (!slotsFree(occupied, cursor, cell.columnSpan())) {
                    cursor++;
                    ensureIntegerSlots(occupied, cursor + cell.columnSpan());
                }
                placements.add(new TableCellPlacement(cell, rowIndex, cursor, cell.rowSpan(), cell.columnSpan()));
                for (int column = cursor; column < cursor + cell.columnSpan(); column++) {
                    occupied.set(column, Math.max(occupied.get(column), cell.rowSpan()));
                }
                cursor += cell.columnSpan();
                // The column count is the larger of the declared column spans and the furthest
                // extent of any cell. Row spans are not clipped here; layout clips them to the row
                // count.
                columnCount = Math.max(columnCount, cursor);
            }
        }
        return new TableModel(columns, sections, rows, placements, caption, Math.max(1, columnCount));
    }

    private List<TableCellComponent> tableCells(TableRowComponent row) {
        return participants(row).stream().filter(TableCellComponent.class::isInstance)
                .map(TableCellComponent.class::cast).toList();
    }

    /**
     * Column widths share the usable width, which is the content width minus inner spacings. FIXED
     * starts every column at an equal share and AUTO starts at zero. Declared column widths, split
     * evenly over their span, raise the minimums, and under AUTO so do cells' max-content outer
     * widths split over their spanned columns. The total is then fitted to the usable width.
     */
    private float[] tableColumnWidths(TableModel model, float availableWidth, float spacing,
                                      GuiComputedStyle tableStyle) {
        int count = model.columnCount;
        float usable = Math.max(0f, availableWidth - Math.max(0, count - 1) * spacing);
        float[] widths = new float[count];
        float equal = count == 0 ? 0f : usable / count;
        Arrays.fill(widths, tableStyle.get(GuiStyleProperties.TABLE_LAYOUT) == GuiTableLayout.FIXED ? equal : 0f);
        int columnIndex = 0;
        for (TableColumnComponent column : model.columns) {
            // Percentages are resolved against the usable width. Auto or fraction widths resolve
            // to NaN and are skipped by the isFinite check.
            float declared = resolveLength(column.trackWidth(), usable, 0f, usable, false);
            for (int span = 0; span < column.span() && columnIndex < count; span++, columnIndex++) {
                if (Float.isFinite(declared)) widths[columnIndex] = Math.max(widths[columnIndex], declared / column.span());
            }
        }
        if (tableStyle.get(GuiStyleProperties.TABLE_LAYOUT) == GuiTableLayout.AUTO) {
            for (TableCellPlacement placement : model.cells) {
                GuiIntrinsicSize intrinsic = measure(placement.cell);
                float perTrack = outerWidth(placement.cell, intrinsic.maxWidth()) / placement.columnSpan;
                for (int column = placement.column; column < Math.min(count, placement.column + placement.columnSpan); column++) {
                    widths[column] = Math.max(widths[column], perTrack);
                }
            }
        }
        // Fitting: all zero gives equal shares; a shortfall is added evenly to every column; an
        // excess is scaled down in proportion. Example: usable 300 and widths 50 and 100 become
        // 125 and 175, while widths 200 and 400 become 100 and 200.
        float used = sum(widths);
        if (used <= EPSILON) {
            Arrays.fill(widths, equal);
        } else if (used < usable) {
            float extra = (usable - used) / count;
            for (int index = 0; index < widths.length; index++) widths[index] += extra;
        } else if (used > usable && usable > EPSILON) {
            float scale = usable / used;
            for (int index = 0; index < widths.length; index++) widths[index] *= scale;
        }
        return widths;
    }

    /**
     * Each cell is resolved at its spanned width, forced, and its height is split evenly over its
     * rows, each row keeping the maximum. Example: a 60-tall cell spanning 2 rows asks for 30 in
     * each. A row that no cell starts in or spans falls back to its own max-content height, at
     * least 1.
     */
    private float[] tableRowHeights(TableModel model, float[] columnWidths, float spacing, float availableHeight) {
        float[] heights = new float[model.rows.size()];
        for (TableCellPlacement placement : model.cells) {
            int columnEnd = Math.min(columnWidths.length, placement.column + placement.columnSpan);
            float width = spanSize(columnWidths, placement.column, columnEnd, spacing);
            BoxSize size = resolveSize(placement.cell, width, availableHeight, width, Float.NaN, false);
            float perRow = size.height / placement.rowSpan;
            for (int row = placement.row; row < Math.min(heights.length, placement.row + placement.rowSpan); row++) {
                heights[row] = Math.max(heights[row], perRow);
            }
            // A row's baseline is the largest clamped cell baseline among the cells starting in
            // it. TableRowInfo is immutable, so the record is replaced in model.rows, which must
            // therefore be a mutable list.
            TableRowInfo row = model.rows.get(placement.row);
            float baseline = Math.min(size.height, measure(placement.cell).baseline());
            model.rows.set(placement.row, new TableRowInfo(row.row, row.section, row.cells,
                    Math.max(row.baseline, baseline)));
        }
        for (int index = 0; index < heights.length; index++) {
            if (heights[index] <= EPSILON) heights[index] = Math.max(1f, measure(model.rows.get(index).row).maxHeight());
        }
        return heights;
    }

    /**
     * Multi-column layout. A column count of zero or less is derived from the column width:
     * floor((W + gap) / (w + gap)). Example: W 500, gap 20, w 150 gives 3 columns of (500 - 40) /
     * 3 = 153.33. Items fill columns top to bottom and move to the next column once they pass the
     * target height; the last column takes whatever remains.
     */
    private void layoutMultiColumn(GuiComponent<?> component, LayoutScope scope) {
        GuiBox content = childContentBox(component);
        GuiComputedStyle containerStyle = style(component);
        float gap = gap(component, false, content.width);
        int count = containerStyle.get(GuiStyleProperties.COLUMN_COUNT);
        float requestedWidth = resolveLength(containerStyle.get(GuiStyleProperties.COLUMN_WIDTH), content.width,
                0f, content.width, false);
        if (count <= 0) {
            count = Float.isFinite(requestedWidth) && requestedWidth > EPSILON
                    ? Math.max(1, (int) Math.floor((content.width + gap) / (requestedWidth + gap)))
                    : 1;
        }
        count = Math.max(1, Math.min(MAX_IMPLICIT_TRACKS, count));
        float columnWidth = Math.max(0f, (content.width - Math.max(0, count - 1) * gap) / count);
        List<GuiComponent<?>> items = participants(component).stream().filter(child -> !outOfFlow(child)).toList();
        float totalHeight = 0f;
        float tallest = 0f;
        for (GuiComponent<?> item : items) {
            BoxSize size = resolveSize(item, columnWidth, content.height, columnWidth, Float.NaN, false);
            totalHeight += size.height;
            tallest = Math.max(tallest, size.height);
        }
        // BALANCE aims for an equal share of the total height, but no less than the tallest item.
        // Otherwise the content height is the target, with a fallback when that is not finite or
        // is zero.
        float targetHeight = containerStyle.get(GuiStyleProperties.COLUMN_FILL) == GuiColumnFill.BALANCE
                ? Math.max(tallest, totalHeight / count) : content.height;
        if (!Float.isFinite(targetHeight) || targetHeight <= EPSILON) targetHeight = Math.max(tallest, content.height);
        List<GuiFragment> fragments = new ArrayList<>();
        float[] cursors = new float[count];
        Arrays.fill(cursors, content.y);
        int column = 0;
        // Columns only advance: an item never returns to an earlier column, and a spanning item
        // starts a new band below the lowest cursor.
        for (GuiComponent<?> item : items) {
            // A column-span ALL item is laid out across the full width. All cursors reset below it
            // plus the gap, and filling restarts at column 0.
            boolean spans = style(item).get(GuiStyleProperties.COLUMN_SPAN) == GuiColumnSpan.ALL;
            if (spans) {
                float bandY = highest(cursors);
                BoxSize size = resolveSize(item, content.width, content.height, content.width, Float.NaN, false);
                arrange(item, new GuiBox(content.x, bandY, content.width, size.height), scope, -1, -1, -1, null);
                Arrays.fill(cursors, bandY + size.height + gap);
                column = 0;
                fragments.add(fragment(item, item.compositorBounds(), GuiFragmentKind.COLUMN, -1, -1));
                continue;
            }
            BoxSize size = resolveSize(item, columnWidth, content.height, columnWidth, Float.NaN, false);
            GuiBreakValue before = style(item).get(GuiStyleProperties.BREAK_BEFORE);
            // A forced break-before moves to the next column only if the current column already
            // holds content, and never past the last column.
            if (before.forced() && cursors[column] > content.y + EPSILON) column = Math.min(count - 1, column + 1);
            if (cursors[column] + size.height > content.y + targetHeight + EPSILON && column + 1 < count) column++;
            float x = content.x + column * (columnWidth + gap);
            float y = cursors[column];
            arrange(item, new GuiBox(x, y, columnWidth, size.height), scope, -1, -1, column, null);
            cursors[column] = y + size.height + gap;
            fragments.add(fragment(item, item.compositorBounds(), GuiFragmentKind.COLUMN, -1, column));
            if (style(item).get(GuiStyleProperties.BREAK_AFTER).forced() && column + 1 < count) column++;
        }
        // Each item contributes one COLUMN fragment built from its compositor bounds after it is
        // arranged.
        component.publishFragmentTree(new GuiFragmentTree(fragments));
        if (component instanceof MultiColumnComponent multicolumn) {
            List<GuiRect> rules = new ArrayList<>();
            for (int index = 1; index < count; index++) {
                // Rules sit midway inside each gap. Example: column width 153.33 and gap 20 put
                // rule 1 at content.x + 163.33. Each rule runs down to the lowest cursor, trailing
                // gap included.
                float x = content.x + index * columnWidth + (index - 0.5f) * gap;
                rules.add(new GuiRect(x, content.y, 0f, Math.max(0f, highest(cursors) - content.y)));
            }
            multicolumn.publishColumnRules(rules);
        }
    }

    /**
     * Paged layout in two passes. The first assigns each in-flow item a page, an offset from the
     * page content top, and a template, honoring named pages, forced breaks and overflow. The
     * second builds page surfaces stacked vertically around the current page and arranges each
     * item inside its page's content box.
     */
    private void layoutPaged(GuiComponent<?> component, LayoutScope scope) {
        if (!(component instanceof PagedContainerComponent paged)) {
            layoutBlock(component, scope);
            return;
        }
        GuiBox viewportBox = childContentBox(component);
        GuiPageSize pageSize = paged.pageSize();
        List<GuiComponent<?>> items = participants(component).stream().filter(child -> !outOfFlow(child)).toList();
        List<PagedAssignment> assignments = new ArrayList<>();
        int pageIndex = 0;
        String templateName = null;
        float cursor = 0f;
        for (GuiComponent<?> item : items) {
            String requested = style(item).get(GuiStyleProperties.PAGE_NAME);
            // An item without a page name keeps the template currently in use; the first item
            // fixes the initial template name.
            GuiPageTemplate template = paged.templateFor(requested == null ? templateName : requested);
            if (templateName == null) templateName = template.name();
            // Switching to a differently named page starts a new page only if the current one
            // already has content.
            if (requested != null && !requested.equals(templateName)) {
                if (cursor > EPSILON) {
                    pageIndex++;
                    cursor = 0f;
                }
                templateName = template.name();
            }
            GuiPageMargins margins = template.margins();
            float availableWidth = Math.max(0f, pageSize.width() - margins.horizontal());
            float availableHeight = Math.max(0f, pageSize.height() - margins.vertical());
            BoxSize size = resolveSize(item, availableWidth, availableHeight, availableWidth, Float.NaN, false);
            GuiBreakValue before = style(item).get(GuiStyleProperties.BREAK_BEFORE);
            // Forced breaks advance to the next page with left/right parity applied, but a
            // break-before on an empty page is ignored.
            if (before.forced() && cursor > EPSILON) {
                pageIndex = forcedPageIndex(pageIndex + 1, before);
                cursor = 0f;
            }
            // An item that does not fit moves to a fresh page, unless the page is still empty; an
            // oversized item therefore stays alone on its page and overflows it.
            if (cursor > EPSILON && cursor + size.height > availableHeight + EPSILON) {
                pageIndex++;
                cursor = 0f;
            }
            assignments.add(new PagedAssignment(item, pageIndex, template.name(), cursor, size));
            cursor += size.height + gap(component, true, availableHeight);
            GuiBreakValue after = style(item).get(GuiStyleProperties.BREAK_AFTER);
            if (after.forced()) {
                pageIndex = forcedPageIndex(pageIndex + 1, after);
                cursor = 0f;
            }
        }
        // The page count is one more than the highest page index assigned, and at least one when
        // there are no items.
        int pageCount = assignments.stream().mapToInt(assignment -> assignment.pageIndex).max().orElse(0) + 1;
        // The count is published, with no surfaces yet, before currentPage() is read; the full
        // surfaces are published at the end.
        paged.publishPages(List.of(), pageCount);
        int currentPage = paged.currentPage();
        float pageX = viewportBox.centerX() - pageSize.width() * 0.5f;
        List<PagedContainerComponent.PageSurface> surfaces = new ArrayList<>();
        List<GuiFragment> fragments = new ArrayList<>();
        for (int index = 0; index < pageCount; index++) {
            int resolvedPageIndex = index;
            // A page takes the template name of its first assigned item. A page skipped by a
            // parity break has no items and uses "default".
            String name = assignments.stream().filter(assignment -> assignment.pageIndex == resolvedPageIndex)
                    .map(assignment -> assignment.templateName).findFirst().orElse("default");
            GuiPageTemplate template = paged.templateFor(name);
            // Pages are centred horizontally and the current page sits at the viewport top.
            // Example: page height 800, gap 20 and current page 1 put page 0 at y - 820.
            float pageY = viewportBox.y + (index - currentPage) * (pageSize.height() + paged.pageGap());
            GuiRect pageBounds = new GuiRect(pageX, pageY, pageSize.width(), pageSize.height());
            GuiPageMargins margins = template.margins();
            GuiRect pageContent = new GuiRect(pageX + margins.left(), pageY + margins.top(),
                    Math.max(0f, pageSize.width() - margins.horizontal()),
                    Math.max(0f, pageSize.height() - margins.vertical()));
            // Pages further than overscanPages from the current page are built but marked
            // invisible, and so are their items.
            boolean visible = Math.abs(index - currentPage) <= paged.overscanPages();
            surfaces.add(new PagedContainerComponent.PageSurface(index, pageBounds, pageContent, name, visible));
            fragments.add(new GuiFragment(component, pageBounds, GuiFragmentKind.PAGE, index, index, -1,
                    index == 0, index == pageCount - 1, style(component).get(GuiStyleProperties.BOX_DECORATION_BREAK)));
        }
        for (PagedAssignment assignment : assignments) {
            PagedContainerComponent.PageSurface page = surfaces.get(assignment.pageIndex);
            float x = page.contentBounds().x();
            float y = page.contentBounds().y() + assignment.offset;
            boolean visible = page.visible();
            assignment.component.fragmentVisible(visible);
            arrange(assignment.component, new GuiBox(x, y, page.contentBounds().width(), assignment.size.height),
                    scope, -1, assignment.pageIndex, -1, null);
            fragments.add(fragment(assignment.component, assignment.component.compositorBounds(),
                    GuiFragmentKind.PAGE, assignment.pageIndex, -1));
        }
        paged.publishPages(surfaces, pageCount);
        component.publishFragmentTree(new GuiFragmentTree(fragments));
    }

    private GuiFragment fragment(GuiComponent<?> source, GuiRect bounds, GuiFragmentKind kind,
                                 int pageIndex, int columnIndex) {
        return new GuiFragment(source, bounds, kind, 0, pageIndex, columnIndex, true, true,
                style(source).get(GuiStyleProperties.BOX_DECORATION_BREAK));
    }

    /**
     * Page indices start at zero, so a LEFT break needs an odd index and a RIGHT break an even
     * one. Example: candidate 2 with LEFT gives 3, and candidate 3 with RIGHT gives 4.
     */
    private static int forcedPageIndex(int candidate, GuiBreakValue breakValue) {
        if (breakValue == GuiBreakValue.LEFT && (candidate & 1) == 0) return candidate + 1;
        if (breakValue == GuiBreakValue.RIGHT && (candidate & 1) == 1) return candidate + 1;
        return candidate;
    }

    private static void ensureIntegerSlots(List<Integer> slots, int size) {
        while (slots.size() < size) slots.add(0);
    }

    /**
     * The caller must have grown the list to cover start plus count beforehand.
     */
    private static boolean slotsFree(List<Integer> slots, int start, int count) {
        for (int index = start; index < start + count; index++) {
            if (slots.get(index) > 0) return false;
        }
        return true;
    }

    private static float sum(float[] values) {
        float total = 0f;
        for (float value : values) total += value;
        return total;
    }

    private static float max(float[] values) {
        float maximum = 0f;
        for (float value : values) maximum = Math.max(maximum, value);
        return maximum;
    }

    /**
     * Unlike max, this starts from negative infinity. Its callers pass the multi-column cursors,
     * which start at content.y and only grow, so it returns the lowest cursor position.
     */
    private static float highest(float[] values) {
        float maximum = Float.NEGATIVE_INFINITY;
        for (float value : values) maximum = Math.max(maximum, value);
        return maximum;
    }

    /**
     * Grid layout. Track lists come from the template with repeats expanded, or from the enclosing
     * grid on subgrid axes. Items are placed, implicit tracks are added to cover them, track sizes
     * are resolved, and each item is aligned inside its area. The resolved context is stored for
     * descendants.
     */
    private void layoutGrid(GuiComponent<?> component, LayoutScope scope) {
        GuiComputedStyle containerStyle = style(component);
        GuiGridTemplate template = containerStyle.get(GuiStyleProperties.GRID_TEMPLATE);
        GuiBox content = childContentBox(component);
        float columnGap = gap(component, false, content.width);
        float rowGap = gap(component, true, content.height);
        List<GuiComponent<?>> positioned = new ArrayList<>();
        List<GuiComponent<?>> items = new ArrayList<>();
        for (GuiComponent<?> child : participants(component)) {
            if (outOfFlow(child)) {
                positioned.add(child);
            } else {
                items.add(child);
            }
        }
        // The scope's parentGrid is the enclosing grid's context, because nextScope ran before
        // this grid stored its own entry.
        GridContext inherited = scope.parentGrid;
        List<GuiGridTrack> columnDefs = template.subgridColumns() && inherited != null
                ? inherited.columnDefinitions : expandedTracks(template.columns());
        List<GuiGridTrack> rowDefs = template.subgridRows() && inherited != null
                ? inherited.rowDefinitions : expandedTracks(template.rows());
        // An empty template gives one 1fr column and one auto row.
        if (columnDefs.isEmpty()) columnDefs = new ArrayList<>(List.of(GuiGridTrack.fraction(1f)));
        if (rowDefs.isEmpty()) rowDefs = new ArrayList<>(List.of(GuiGridTrack.auto()));
        // Placement starts from the explicit track counts; the occupancy matrix grows as items
        // land past it.
        List<GridItem> placed = placeGridItems(items, template,
                containerStyle.get(GuiStyleProperties.GRID_AUTO_FLOW),
                columnDefs.size(), rowDefs.size());
        int requiredColumns = placed.stream()
                .mapToInt(gridItem -> gridItem.column + gridItem.columnSpan)
                .max().orElse(1);
        int requiredRows = placed.stream()
                .mapToInt(gridItem -> gridItem.row + gridItem.rowSpan)
                .max().orElse(1);
        // Implicit tracks extend the definitions up to the furthest placed edge, capped at
        // MAX_IMPLICIT_TRACKS.
        columnDefs = ensureTracks(columnDefs, requiredColumns, template.implicitColumn());
        rowDefs = ensureTracks(rowDefs, requiredRows, template.implicitRow());
        // Inherited sizes are cloned so that this grid's context never shares arrays with the
        // parent. They keep the parent's count even if more definitions were added above.
        float[] columns = template.subgridColumns() && inherited != null
                ? inherited.columns.clone()
                : resolveTracks(columnDefs, content.width, columnGap, placed, true);
        float[] rows = template.subgridRows() && inherited != null
                ? inherited.rows.clone()
                : resolveTracks(rowDefs, content.height, rowGap, placed, false);
        // Stored before the items are arranged, so subgrid children find it through nextScope.
        GridContext gridContext = new GridContext(columnDefs, rowDefs, columns, rows);
        gridContexts.put(component, gridContext);
        float[] columnOffsets = offsets(content.x, columns, columnGap);
        float[] rowOffsets = offsets(content.y, rows, rowGap);
        for (GridItem item : placed) {
            // Start lines are clamped to the last track and spans are clipped, which covers items
            // placed beyond the track cap or beyond inherited sizes.
            int column = Math.min(item.column, columns.length - 1);
            int row = Math.min(item.row, rows.length - 1);
            int columnEnd = Math.min(columns.length, column + item.columnSpan);
            int rowEnd = Math.min(rows.length, row + item.rowSpan);
            float cellWidth = spanSize(columns, column, columnEnd, columnGap);
            float cellHeight = spanSize(rows, row, rowEnd, rowGap);
            GuiInsets margin = margins(item.component);
            BoxSize natural = resolveSize(item.component, Math.max(0f, cellWidth - margin.horizontal()),
                    Math.max(0f, cellHeight - margin.vertical()), Float.NaN, Float.NaN, true);
            GuiAlignment justify = style(item.component).get(GuiStyleProperties.JUSTIFY_SELF);
            if (justify == GuiAlignment.AUTO) justify = containerStyle.get(GuiStyleProperties.JUSTIFY_ITEMS);
            GuiAlignment align = style(item.component).get(GuiStyleProperties.ALIGN_SELF);
            if (align == GuiAlignment.AUTO) align = containerStyle.get(GuiStyleProperties.ALIGN_ITEMS);
            float availableWidth = Math.max(0f, cellWidth - margin.horizontal());
            float availableHeight = Math.max(0f, cellHeight - margin.vertical());
            // STRETCH fills the area minus margins; other alignments keep the natural size, capped
            // at the area.
            float width = justify == GuiAlignment.STRETCH ? availableWidth : Math.min(natural.width, availableWidth);
            float height = align == GuiAlignment.STRETCH ? availableHeight : Math.min(natural.height, availableHeight);
            float x = columnOffsets[column] + margin.left
                    + alignOffset(justify, availableWidth, width);
            float y = rowOffsets[row] + margin.top
                    + alignOffset(align, availableHeight, height);
            // The grid context is passed to arrange so that a subgrid child inherits these tracks.
            arrange(item.component, new GuiBox(x, y, width, height), scope, -1, row, column, gridContext);
        }
        layoutPositioned(positioned, component, scope);
    }

    private List<GridItem> placeGridItems(List<GuiComponent<?>> items, GuiGridTemplate template,
                                          GuiGridAutoFlow autoFlow, int initialColumns, int initialRows) {
        List<GridItem> result = new ArrayList<>();
        boolean[][] occupied = new boolean[Math.max(1, initialRows)][Math.max(1, initialColumns)];
        int cursorRow = 0;
        int cursorColumn = 0;
        for (GuiComponent<?> component : items) {
            GuiGridPlacement placement = style(component).get(GuiStyleProperties.GRID_PLACEMENT);
            // A start of 0 or below becomes negative here, meaning auto.
            int row = placement.rowStart() - 1;
            int column = placement.columnStart() - 1;
            int rowSpan = placement.rowSpan();
            int columnSpan = placement.columnSpan();
            if (!placement.area().isEmpty()) {
                GuiGridArea area = template.areas().get(placement.area());
                if (area != null) {
                    row = area.rowStart() - 1;
                    column = area.columnStart() - 1;
                    rowSpan = area.rowSpan();
                    columnSpan = area.columnSpan();
                }
            }
            if (!placement.rowLine().isEmpty()) {
                row = template.rowLines().getOrDefault(placement.rowLine(), 1) - 1;
            }
            if (!placement.columnLine().isEmpty()) {
                column = template.columnLines().getOrDefault(placement.columnLine(), 1) - 1;
            }
            // Auto-placing one axis keeps the other axis explicit, because findGridSlot scans
            // along the fixed row or column.
            if (row < 0 || column < 0) {
                int[] slot = findGridSlot(occupied, Math.max(1, rowSpan), Math.max(1, columnSpan), autoFlow,
                        autoFlow.dense() ? 0 : cursorRow, autoFlow.dense() ? 0 : cursorColumn, row, column);
                if (row < 0) row = slot[0];
                if (column < 0) column = slot[1];
            }
            // The matrix must grow before marking; markOccupied clips to the matrix, which cannot
            // grow beyond MAX_IMPLICIT_TRACKS.
            occupied = growOccupied(occupied, row + rowSpan, column + columnSpan);
            markOccupied(occupied, row, column, rowSpan, columnSpan);
            result.add(new GridItem(component, row, column, rowSpan, columnSpan));
            // The cursor moves after explicit items too. Row-major continues to the right of the
            // item and wraps to the next row past the last column; column-major continues below
            // and wraps to the next column.
            if (autoFlow.columnMajor()) {
                cursorColumn = column;
                cursorRow = row + rowSpan;
                if (cursorRow >= occupied.length) {
                    cursorRow = 0;
                    cursorColumn++;
                }
            } else {
                cursorRow = row;
                cursorColumn = column + columnSpan;
                if (cursorColumn >= occupied[0].length) {
                    cursorColumn = 0;
                    cursorRow++;
                }
            }
        }
        return result;
    }

    /**
     * Gives a component its box and recurses into it. Display none hides the subtree. Display
     * contents makes no box and lays out its children in the caller's scope. Otherwise relative or
     * sticky offsets are applied, the layout is published, the anchor is registered, and a child
     * scope is built from the component's own content bounds.
     */
    private void arrange(GuiComponent<?> component, GuiBox proposed, LayoutScope scope,
                         int lineIndex, int rowIndex, int columnIndex, GridContext parentGrid) {
        GuiDisplay display = display(component);
        if (display == GuiDisplay.NONE) {
            clearSubtree(component, GuiDisplay.NONE);
            return;
        }
        if (display == GuiDisplay.CONTENTS) {
            component.clearModernLayout(GuiDisplay.CONTENTS, measure(component));
            // Keeping the parent's containing blocks and grid context lets a contents child's
            // children act as the parent's participants.
            LayoutScope contentsScope = new LayoutScope(scope.positionedContainingBlock,
                    scope.scrollViewport, scope.normalContainingBlock, parentGrid);
            layoutChildren(component, contentsScope);
            return;
        }
        GuiBox box = applyRelativeOrSticky(component, proposed, scope);
        GuiIntrinsicSize intrinsic = measure(component);
        // The baseline is clamped into the box. Example: box y 10, height 20 and intrinsic
        // baseline 26 give 30.
        component.applyModernLayout(box, intrinsic, display, box.y + Math.min(box.height, intrinsic.baseline()),
                lineIndex, rowIndex, columnIndex);
        registerAnchor(component);
        // The scroll viewport is replaced only by scroll containers; the normal containing block
        // becomes this component's content box.
        LayoutScope next = new LayoutScope(scope.positionedContainingBlock,
                component instanceof ScrollContainerComponent ? component.layoutContentBounds() : scope.scrollViewport,
                component.layoutContentBounds(), parentGrid);
        layoutChildren(component, next);
    }

    /**
     * Relative positioning shifts the proposed box, with left winning over right and top over
     * bottom. Sticky then clamps the box into the scroll viewport. Static, absolute and fixed
     * boxes are returned unchanged, as are relative boxes with no finite insets, though as a new
     * instance.
     */
    private GuiBox applyRelativeOrSticky(GuiComponent<?> component, GuiBox proposed, LayoutScope scope) {
        GuiPositionType position = style(component).get(GuiStyleProperties.POSITION_TYPE);
        if (position == GuiPositionType.STATIC || position == GuiPositionType.ABSOLUTE || position == GuiPositionType.FIXED) return proposed;
        GuiBox containing = scope.normalContainingBlock == null ? viewport : scope.normalContainingBlock;
        float left = resolvedInset(component, GuiStyleProperties.INSET_LEFT, containing.width);
        float right = resolvedInset(component, GuiStyleProperties.INSET_RIGHT, containing.width);
        float top = resolvedInset(component, GuiStyleProperties.INSET_TOP, containing.height);
        float bottom = resolvedInset(component, GuiStyleProperties.INSET_BOTTOM, containing.height);
        float x = proposed.x + (Float.isFinite(left) ? left : Float.isFinite(right) ? -right : 0f);
        float y = proposed.y + (Float.isFinite(top) ? top : Float.isFinite(bottom) ? -bottom : 0f);
        // Example: top 0, scroll viewport at y 100 and a proposed y of 40 give y = 100. Right and
        // bottom limits are applied after left and top, so they win when both constrain.
        if (position == GuiPositionType.STICKY) {
            GuiBox scroll = scope.scrollViewport == null ? viewport : scope.scrollViewport;
            if (Float.isFinite(left)) x = Math.max(x, scroll.x + left);
            if (Float.isFinite(right)) x = Math.min(x, scroll.right() - right - proposed.width);
            if (Float.isFinite(top)) y = Math.max(y, scroll.y + top);
            if (Float.isFinite(bottom)) y = Math.min(y, scroll.bottom() - bottom - proposed.height);
        }
        return new GuiBox(x, y, proposed.width, proposed.height);
    }

    private void layoutPositioned(List<GuiComponent<?>> positioned, GuiComponent<?> parent, LayoutScope scope) {
        for (GuiComponent<?> child : positioned) {
            layoutPositionedChild(child, parent, scope);
        }
    }

    /**
     * Places one absolute or fixed child once its parent's flow is done. Fixed children use the
     * viewport; absolute children use the nearest non-static ancestor. The position comes from an
     * anchor if one resolves, then the left, right, top or bottom insets, and finally the child's
     * animated x/y.
     */
    private void layoutPositionedChild(GuiComponent<?> child, GuiComponent<?> parent, LayoutScope scope) {
        GuiPositionType position = style(child).get(GuiStyleProperties.POSITION_TYPE);
        GuiBox containing = position == GuiPositionType.FIXED ? viewport : nearestContainingBlock(parent, scope);
        GuiInsets margin = margins(child);
        float left = resolvedInset(child, GuiStyleProperties.INSET_LEFT, containing.width);
        float right = resolvedInset(child, GuiStyleProperties.INSET_RIGHT, containing.width);
        float top = resolvedInset(child, GuiStyleProperties.INSET_TOP, containing.height);
        float bottom = resolvedInset(child, GuiStyleProperties.INSET_BOTTOM, containing.height);
        // Opposite insets together force the size. Example: containing width 400, left 20, right
        // 30 and margins 10 give 340.
        float forcedWidth = Float.isFinite(left) && Float.isFinite(right)
                ? Math.max(0f, containing.width - left - right - margin.horizontal()) : Float.NaN;
        float forcedHeight = Float.isFinite(top) && Float.isFinite(bottom)
                ? Math.max(0f, containing.height - top - bottom - margin.vertical()) : Float.NaN;
        BoxSize size = resolveSize(child, Math.max(0f, containing.width - margin.horizontal()),
                Math.max(0f, containing.height - margin.vertical()), forcedWidth, forcedHeight, true);
        GuiAnchorPlacement anchorPlacement = style(child).get(GuiStyleProperties.ANCHOR_PLACEMENT);
        GuiBox anchored = anchorPlacement == null ? null
                : anchorBox(anchorPlacement, size.width, size.height, containing);
        // A missing anchor hides the child only when hideWhenMissing is set; otherwise the insets
        // are used. Anchors are looked up as registered so far in this pass.
        if (anchorPlacement != null && anchored == null && anchorPlacement.hideWhenMissing()) {
            clearSubtree(child, GuiDisplay.NONE);
            return;
        }
        float x = anchored != null ? anchored.x
                : Float.isFinite(left) ? containing.x + left + margin.left
                : Float.isFinite(right) ? containing.right() - right - margin.right - size.width
                : containing.x + child.animatedProperties().x + margin.left;
        float y = anchored != null ? anchored.y
                : Float.isFinite(top) ? containing.y + top + margin.top
                : Float.isFinite(bottom) ? containing.bottom() - bottom - margin.bottom - size.height
                : containing.y + child.animatedProperties().y + margin.top;
        // Non-fixed children of a scroll container move with its scroll offsets.
        if (position != GuiPositionType.FIXED && parent instanceof ScrollContainerComponent) {
            x += parent.childOffsetX();
            y += parent.childOffsetY();
        }
        arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
    }

    /**
     * The walk starts at the parent itself, so a relative, sticky, absolute or fixed parent is its
     * own children's containing block.
     */
    private GuiBox nearestContainingBlock(GuiComponent<?> parent, LayoutScope scope) {
        for (GuiComponent<?> cursor = parent; cursor != null; cursor = cursor.parent()) {
            if (style(cursor).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC) {
                return cursor.layoutContentBounds();
            }
        }
        return scope.positionedContainingBlock == null ? viewport : scope.positionedContainingBlock;
    }

    /**
     * Tries the primary position area and then the fallbacks in order. Each candidate is shifted
     * by offsetX/offsetY, as percentages of the containing block. The first candidate that fits
     * within the containing block (EPSILON tolerance) wins; otherwise the primary candidate is
     * used. An unknown anchor name returns null.
     */
    private GuiBox anchorBox(GuiAnchorPlacement placement, float width, float height, GuiBox containing) {
        GuiBox anchor = anchors.get(placement.anchorName());
        if (anchor == null) return null;
        List<GuiPositionArea> choices = new ArrayList<>();
        choices.add(placement.area());
        choices.addAll(placement.fallbacks());
        GuiBox first = null;
        for (GuiPositionArea area : choices) {
            GuiBox candidate = positionAroundAnchor(anchor, area, width, height);
            float offsetX = resolveLength(placement.offsetX(), containing.width, 0f, 0f, false);
            float offsetY = resolveLength(placement.offsetY(), containing.height, 0f, 0f, false);
            candidate.set(candidate.x + offsetX, candidate.y + offsetY, candidate.width, candidate.height);
            if (first == null) first = candidate;
            if (contains(containing, candidate)) return candidate;
        }
        return first;
    }

    /**
     * Starts centred on the anchor. Each named area moves the box so that it sits flush outside
     * that side; corners sit diagonally outside. Example: TOP keeps the box centred horizontally
     * with its bottom on the anchor's top. Any other area value leaves it centred.
     */
    private static GuiBox positionAroundAnchor(GuiBox anchor, GuiPositionArea area,
                                               float width, float height) {
        float x = anchor.centerX() - width * 0.5f;
        float y = anchor.centerY() - height * 0.5f;
        switch (area) {
            case TOP -> y = anchor.y - height;
            case TOP_RIGHT -> {
                x = anchor.right();
                y = anchor.y - height;
            }
            case RIGHT -> x = anchor.right();
            case BOTTOM_RIGHT -> {
                x = anchor.right();
                y = anchor.bottom();
            }
            case BOTTOM -> y = anchor.bottom();
            case BOTTOM_LEFT -> {
                x = anchor.x - width;
                y = anchor.bottom();
            }
            case LEFT -> x = anchor.x - width;
            case TOP_LEFT -> {
                x = anchor.x - width;
                y = anchor.y - height;
            }
            default -> {
            }
        }
        return new GuiBox(x, y, width, height);
    }

    /**
     * Resolves a border-box size. Forced dimensions override the style; auto or unresolvable
     * lengths fall back to autoWidth and autoHeight. Aspect ratio and min/max clamps follow. A
     * non-container whose height is auto gets its height recomputed for the final width.
     */
    private BoxSize resolveSize(GuiComponent<?> component, float availableWidth, float availableHeight,
                                float forcedWidth, float forcedHeight, boolean shrinkToFit) {
        GuiComputedStyle style = style(component);
        GuiIntrinsicSize intrinsic = measure(component);
        float decorationWidth = paddingWidth(component) + borderWidth(component) * 2f;
        float decorationHeight = paddingHeight(component) + borderWidth(component) * 2f;
        GuiBoxSizing boxSizing = style.get(GuiStyleProperties.BOX_SIZING);
        GuiLength widthValue = style.get(GuiStyleProperties.LAYOUT_WIDTH);
        GuiLength heightValue = style.get(GuiStyleProperties.LAYOUT_HEIGHT);
        boolean widthAuto = widthValue == GuiLength.Keyword.AUTO;
        boolean heightAuto = heightValue == GuiLength.Keyword.AUTO;
        float width = Float.isFinite(forcedWidth) ? forcedWidth
                : resolveDimension(widthValue, availableWidth, intrinsic.minWidth(), intrinsic.maxWidth(),
                decorationWidth, boxSizing, autoWidth(component, availableWidth, intrinsic, shrinkToFit));
        float height = Float.isFinite(forcedHeight) ? forcedHeight
                : resolveDimension(heightValue, availableHeight, intrinsic.minHeight(), intrinsic.maxHeight(),
                decorationHeight, boxSizing, autoHeight(component, availableHeight, intrinsic));
        // A ratio is used only when exactly one of width and height is auto. Example: width 200
        // with ratio 2 gives height 100, computed after the width has been clamped.
        GuiAspectRatio ratio = style.get(GuiStyleProperties.ASPECT_RATIO);
        boolean ratioControlsHeight = !ratio.automatic() && heightAuto && !widthAuto;
        if (!ratio.automatic() && widthAuto && !heightAuto && !Float.isFinite(forcedWidth)) width = height * ratio.value();
        float minWidth = resolveConstraint(style.get(GuiStyleProperties.MIN_WIDTH), availableWidth,
                intrinsic.minWidth(), intrinsic.maxWidth(), 0f, false, decorationWidth, boxSizing);
        float maxWidth = resolveConstraint(style.get(GuiStyleProperties.MAX_WIDTH), availableWidth,
                intrinsic.minWidth(), intrinsic.maxWidth(), Float.POSITIVE_INFINITY, true, decorationWidth, boxSizing);
        width = clamp(width, minWidth, maxWidth);
        if (ratioControlsHeight) {
            height = width / ratio.value();
        } else if (!Float.isFinite(forcedHeight) && heightAuto && !(component instanceof ContainerComponent)) {
            // Leaves such as text rewrap at the final width minus borders; the border is added
            // back to the result.
            float wrappedWidth = Math.max(0f, width - borderWidth(component) * 2f);
            height = Math.max(0f, component.preferredHeightForWidth(renderContext, wrappedWidth)
                    + borderWidth(component) * 2f);
        }
        float minHeight = resolveConstraint(style.get(GuiStyleProperties.MIN_HEIGHT), availableHeight,
                intrinsic.minHeight(), intrinsic.maxHeight(), 0f, false, decorationHeight, boxSizing);
        float maxHeight = resolveConstraint(style.get(GuiStyleProperties.MAX_HEIGHT), availableHeight,
                intrinsic.minHeight(), intrinsic.maxHeight(), Float.POSITIVE_INFINITY, true, decorationHeight, boxSizing);
        // Min wins over max in clamp, so a min height above the max height still applies.
        height = clamp(height, minHeight, maxHeight);
        return new BoxSize(Math.max(0f, width), Math.max(0f, height));
    }

    /**
     * Block, flow-root, flex and grid boxes, and retained components in AUTO width mode, fill the
     * available width. Everything else is sized between its content bounds. Example: min 50 and
     * max 200 give 120 when 120 is available, 200 when 300 is, and 50 when 30 is.
     */
    private float autoWidth(GuiComponent<?> component, float available, GuiIntrinsicSize intrinsic,
                            boolean shrinkToFit) {
        GuiDisplay display = display(component);
        if (display == GuiDisplay.BLOCK || display == GuiDisplay.FLOW_ROOT
                || display == GuiDisplay.FLEX || display == GuiDisplay.GRID) {
            return Math.max(0f, available);
        }
        if (display == GuiDisplay.RETAINED
                && component.layout().widthMode == GuiSizeMode.AUTO) {
            return Math.max(0f, available);
        }
        // Both formulas agree whenever min-content is at most max-content. If min-content is
        // larger, shrink-to-fit gives the max-content width and the other form gives the
        // min-content width.
        return shrinkToFit ? Math.min(Math.max(intrinsic.minWidth(), available), intrinsic.maxWidth())
                : Math.max(intrinsic.minWidth(), Math.min(intrinsic.maxWidth(), available));
    }

    /**
     * Retained components in AUTO height mode fill the available height; everything else takes its
     * max-content height.
     */
    private float autoHeight(GuiComponent<?> component, float available, GuiIntrinsicSize intrinsic) {
        if (display(component) == GuiDisplay.RETAINED
                && component.layout().heightMode == GuiSizeMode.AUTO) {
            return Math.max(0f, available);
        }
        return intrinsic.maxHeight();
    }

    /**
     * Resolves a width or height. NaN (auto, fr, or a percentage of an indefinite basis) falls
     * back to the supplied auto size. Content-box adds decoration only to definite lengths,
     * because intrinsic keyword sizes already include padding and border from measure.
     */
    private float resolveDimension(GuiLength value, float basis, float minContent, float maxContent,
                                   float decoration, GuiBoxSizing boxSizing, float auto) {
        float resolved = resolveLength(value, basis, minContent, maxContent, true);
        if (!Float.isFinite(resolved)) {
            resolved = auto;
        } else if (boxSizing == GuiBoxSizing.CONTENT_BOX && definite(value)) {
            resolved += decoration;
        }
        return Math.max(0f, resolved);
    }

    /**
     * Resolves a min or max constraint. Auto and unresolvable values give no constraint: 0 for a
     * minimum and +∞ for a maximum.
     */
    private float resolveConstraint(GuiLength value, float basis, float minContent, float maxContent,
                                    float automatic, boolean maximum, float decoration, GuiBoxSizing boxSizing) {
        if (value == GuiLength.Keyword.AUTO) return automatic;
        float resolved = resolveLength(value, basis, minContent, maxContent, maximum);
        if (!Float.isFinite(resolved)) return maximum ? Float.POSITIVE_INFINITY : 0f;
        if (boxSizing == GuiBoxSizing.CONTENT_BOX && definite(value)) resolved += decoration;
        return Math.max(0f, resolved);
    }

    /**
     * Converts a GuiLength to pixels. Percentages and calc need a finite basis; without one they
     * give NaN when automaticAsNaN is set, otherwise 0 for percentages and the pixel part for
     * calc. Example: fit-content(300) with min 100 and max 250 gives 250.
     */
    private float resolveLength(GuiLength value, float basis, float minContent, float maxContent,
                                boolean automaticAsNaN) {
        return switch (value) {
            case GuiLength.Pixels pixels -> pixels.value();
            case GuiLength.Percentage percentage -> Float.isFinite(basis)
                    ? basis * percentage.value() / 100f : automaticAsNaN ? Float.NaN : 0f;
            // Fractions only have meaning as grid tracks, so outside resolveTracks they resolve to
            // NaN.
            case GuiLength.Fraction ignored -> Float.NaN;
            case GuiLength.Calculation calculation -> Float.isFinite(basis)
                    ? calculation.pixels() + basis * calculation.percent() / 100f
                    : automaticAsNaN ? Float.NaN : calculation.pixels();
            case GuiLength.FitContent fit -> {
                float limit = resolveLength(fit.limit(), basis, minContent, maxContent, automaticAsNaN);
                yield Math.min(maxContent, Math.max(minContent, limit));
            }
            case GuiLength.Keyword.AUTO -> Float.NaN;
            case GuiLength.Keyword.MIN_CONTENT -> minContent;
            case GuiLength.Keyword.MAX_CONTENT -> maxContent;
        };
    }

    /**
     * The flex base size, as a border box. An auto basis uses the main-axis width or height
     * property, falling back to max-content when that is auto or unresolvable. An explicit basis
     * resolves percentages of an indefinite space to 0.
     */
    private float resolveFlexBasis(GuiComponent<?> component, GuiIntrinsicSize intrinsic, GuiLength basis,
                                   float available, boolean horizontal) {
        if (basis == GuiLength.Keyword.AUTO) {
            GuiLength size = style(component).get(horizontal ? GuiStyleProperties.LAYOUT_WIDTH
                    : GuiStyleProperties.LAYOUT_HEIGHT);
            float resolved = resolveLength(size, available, horizontal ? intrinsic.minWidth() : intrinsic.minHeight(),
                    horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight(), true);
            return Float.isFinite(resolved) ? flexBaseBorderSize(component, size, resolved, horizontal)
                    : (horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight());
        }
        float resolved = resolveLength(basis, available, horizontal ? intrinsic.minWidth() : intrinsic.minHeight(),
                horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight(), false);
        return flexBaseBorderSize(component, basis, resolved, horizontal);
    }

    /**
     * Converts a resolved definite length to border-box by adding main-axis padding and both
     * borders under content-box; results are floored at zero.
     */
    private float flexBaseBorderSize(GuiComponent<?> component, GuiLength value, float resolved,
                                     boolean horizontal) {
        float result = Math.max(0f, resolved);
        if (style(component).get(GuiStyleProperties.BOX_SIZING) == GuiBoxSizing.CONTENT_BOX
                && definite(value)) {
            result += (horizontal ? paddingWidth(component) : paddingHeight(component))
                    + borderWidth(component) * 2f;
        }
        return result;
    }

    /**
     * Sizes grid tracks in two phases. Base sizes come from fixed lengths and minmax minimums, and
     * intrinsic tracks grow to the max-content of single-span items, capped by their maximum.
     * Leftover space then goes to fr tracks in proportion, or, with no fr tracks, equally to auto
     * tracks.
     */
    private float[] resolveTracks(List<GuiGridTrack> definitions, float available, float gap,
                                  List<GridItem> items, boolean columns) {
        float[] tracks = new float[definitions.size()];
        float[] fractions = new float[definitions.size()];
        float used = Math.max(0, definitions.size() - 1) * gap;
        for (int index = 0; index < definitions.size(); index++) {
            TrackBreadth breadth = trackBreadth(definitions.get(index), available);
            tracks[index] = breadth.minimum;
            fractions[index] = breadth.fraction;
            // Items spanning several tracks contribute nothing to intrinsic track sizes.
            if (breadth.intrinsic) {
                for (GridItem item : items) {
                    int start = columns ? item.column : item.row;
                    int span = columns ? item.columnSpan : item.rowSpan;
                    if (start == index && span == 1) {
                        GuiIntrinsicSize intrinsic = measure(item.component);
                        float contribution = columns ? intrinsic.maxWidth() : intrinsic.maxHeight();
                        tracks[index] = Math.max(tracks[index], contribution);
                    }
                }
                if (Float.isFinite(breadth.maximum)) tracks[index] = Math.min(tracks[index], breadth.maximum);
            }
            used += tracks[index];
        }
        // Example: 400 available, gap 10 and tracks [100px, 1fr, 2fr] leave 280, which becomes
        // 93.3 and 186.7. A minmax(min, fr) track receives its share on top of its minimum.
        float remaining = Math.max(0f, available - used);
        float fractionTotal = 0f;
        for (float fraction : fractions) fractionTotal += fraction;
        if (fractionTotal > EPSILON) {
            for (int index = 0; index < tracks.length; index++) {
                tracks[index] += remaining * fractions[index] / fractionTotal;
            }
        } else if (!tracksAreEmpty(tracks) && remaining > EPSILON) {
            // When every track is still zero and there are no fr tracks, leftover space is not
            // distributed.
            int autoTrackCount = 0;
            for (GuiGridTrack definition : definitions) {
                if (definition instanceof GuiGridTrack.Breadth breadth
                        && breadth.breadth() == GuiLength.Keyword.AUTO) autoTrackCount++;
            }
            float addition = autoTrackCount == 0 ? 0f : remaining / autoTrackCount;
            for (int index = 0; index < tracks.length; index++) {
                if (definitions.get(index) instanceof GuiGridTrack.Breadth breadth
                        && breadth.breadth() == GuiLength.Keyword.AUTO) tracks[index] += addition;
            }
        }
        return tracks;
    }

    /**
     * Converts a track definition to minimum, maximum, fr factor and an intrinsic flag. Keyword
     * breadths start at zero and are grown later from content. Repeat tracks must have gone
     * through expandedTracks first.
     */
    private TrackBreadth trackBreadth(GuiGridTrack track, float available) {
        return switch (track) {
            case GuiGridTrack.Breadth breadthTrack -> {
                GuiLength value = breadthTrack.breadth();
                if (value instanceof GuiLength.Fraction fraction) {
                    yield new TrackBreadth(0f, Float.POSITIVE_INFINITY, fraction.value(), false);
                }
                if (value == GuiLength.Keyword.AUTO || value == GuiLength.Keyword.MIN_CONTENT
                        || value == GuiLength.Keyword.MAX_CONTENT) {
                    yield new TrackBreadth(0f, Float.POSITIVE_INFINITY, 0f, true);
                }
                float px = Math.max(0f, resolveLength(value, available, 0f, 0f, false));
                yield new TrackBreadth(px, Float.POSITIVE_INFINITY, 0f, false);
            }
            case GuiGridTrack.MinMax minMax -> {
                float minimum = Math.max(0f, resolveLength(minMax.minimum(), available, 0f, 0f, false));
                if (minMax.maximum() instanceof GuiLength.Fraction fraction) {
                    yield new TrackBreadth(minimum, Float.POSITIVE_INFINITY, fraction.value(), false);
                }
                // A keyword maximum makes the track grow to content without limit. A keyword
                // minimum resolves to zero, because no content sizes are passed here.
                boolean intrinsic = minMax.maximum() instanceof GuiLength.Keyword;
                float maximum = intrinsic ? Float.POSITIVE_INFINITY
                        : Math.max(minimum, resolveLength(minMax.maximum(), available, minimum, minimum, false));
                yield new TrackBreadth(minimum, maximum, 0f, intrinsic);
            }
            case GuiGridTrack.Repeat ignored -> throw new IllegalStateException(
                    "repeat tracks must be expanded first");
        };
    }

    /**
     * Flattens nested repeats. Example: repeat(2, [a, repeat(2, [b])]) gives a b b a b b. A count
     * of zero or less contributes nothing.
     */
    private List<GuiGridTrack> expandedTracks(List<GuiGridTrack> source) {
        List<GuiGridTrack> result = new ArrayList<>();
        for (GuiGridTrack track : source) {
            if (track instanceof GuiGridTrack.Repeat repeat) {
                for (int count = 0; count < repeat.count(); count++) result.addAll(expandedTracks(repeat.tracks()));
            } else {
                result.add(track);
            }
        }
        return result;
    }

    /**
     * Pads with the implicit track up to the required count, capped at MAX_IMPLICIT_TRACKS. A
     * longer source list is kept whole.
     */
    private List<GuiGridTrack> ensureTracks(List<GuiGridTrack> source, int required, GuiGridTrack implicit) {
        List<GuiGridTrack> result = new ArrayList<>(source);
        int target = Math.min(MAX_IMPLICIT_TRACKS, Math.max(1, required));
        while (result.size() < target) result.add(implicit);
        return result;
    }

    /**
     * Returns the children that take part in layout, in tree order: display-none subtrees are
     * cleared and skipped, and display-contents children are replaced by their own participants,
     * recursively. Because it clears layouts as a side effect, each call repeats that work.
     */
    private List<GuiComponent<?>> participants(GuiComponent<?> component) {
        List<GuiComponent<?>> result = new ArrayList<>();
        for (GuiComponent<?> child : component.childView()) collectParticipant(child, result);
        return result;
    }

    private void collectParticipant(GuiComponent<?> component, List<GuiComponent<?>> result) {
        GuiDisplay display = display(component);
        if (display == GuiDisplay.NONE) {
            clearSubtree(component, GuiDisplay.NONE);
            return;
        }
        if (display == GuiDisplay.CONTENTS) {
            component.clearModernLayout(GuiDisplay.CONTENTS, measure(component));
            for (GuiComponent<?> child : component.childView()) collectParticipant(child, result);
            return;
        }
        result.add(component);
    }

    private void clearChildren(GuiComponent<?> component, GuiDisplay display) {
        for (GuiComponent<?> child : component.childView()) clearSubtree(child, display);
    }

    /**
     * Measuring here hits the cache, which holds zero sizes for display none.
     */
    private void clearSubtree(GuiComponent<?> component, GuiDisplay display) {
        component.clearModernLayout(display, measure(component));
        for (GuiComponent<?> child : component.childView()) clearSubtree(child, display);
    }

    /**
     * Builds the scope for a component's children. A non-static component becomes the positioned
     * containing block, and a scroll container becomes the scroll viewport. The normal containing
     * block is its content box, and the grid context is its own stored one if any, otherwise the
     * inherited one.
     */
    private LayoutScope nextScope(GuiComponent<?> component, LayoutScope scope) {
        GuiBox positioned = style(component).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC
                ? component.layoutContentBounds() : scope.positionedContainingBlock;
        GuiBox scroll = component instanceof ScrollContainerComponent ? component.layoutContentBounds() : scope.scrollViewport;
        GridContext grid = gridContexts.get(component);
        return new LayoutScope(positioned, scroll, component.layoutContentBounds(), grid == null ? scope.parentGrid : grid);
    }

    /**
     * The content viewport for children, shifted by the child offsets. With no offset beyond
     * EPSILON the same instance is returned.
     */
    private static GuiBox childContentBox(GuiComponent<?> component) {
        GuiBox content = component.childLayoutViewport();
        float offsetX = component.childOffsetX();
        float offsetY = component.childOffsetY();
        if (Math.abs(offsetX) <= EPSILON && Math.abs(offsetY) <= EPSILON) return content;
        return new GuiBox(content.x + offsetX, content.y + offsetY, content.width, content.height);
    }

    /**
     * Blank names are ignored and names are trimmed. The map stores a new GuiBox built from the
     * border bounds, so it holds its own instance.
     */
    private void registerAnchor(GuiComponent<?> component) {
        String name = style(component).get(GuiStyleProperties.ANCHOR_NAME);
        if (name != null && !name.isBlank()) {
            anchors.put(name.trim(), new GuiBox(component.layoutBorderBounds().x, component.layoutBorderBounds().y,
                    component.layoutBorderBounds().width, component.layoutBorderBounds().height));
        }
    }

    private GuiDisplay display(GuiComponent<?> component) {
        return style(component).get(GuiStyleProperties.DISPLAY);
    }

    /**
     * Every component in the laid-out tree must carry a computed style; otherwise an
     * IllegalStateException names its class.
     */
    private GuiComputedStyle style(GuiComponent<?> component) {
        return component.computedStyle().orElseThrow(() -> new IllegalStateException(
                "Modern layout requires a computed style for " + component.getClass().getName()));
    }

    /**
     * Only these three displays count as inline-level; INLINE_TABLE and others stack as blocks.
     */
    private boolean inlineLevel(GuiComponent<?> component) {
        GuiDisplay display = display(component);
        return display == GuiDisplay.INLINE || display == GuiDisplay.INLINE_FLEX
                || display == GuiDisplay.INLINE_GRID;
    }

    /**
     * Only absolute and fixed leave the flow; relative and sticky children are laid out in place
     * and then offset.
     */
    private boolean outOfFlow(GuiComponent<?> component) {
        GuiPositionType type = style(component).get(GuiStyleProperties.POSITION_TYPE);
        return type == GuiPositionType.ABSOLUTE || type == GuiPositionType.FIXED;
    }

    /**
     * Builds a new insets object on every call from the animated margins, in top, right, bottom,
     * left order.
     */
    private GuiInsets margins(GuiComponent<?> component) {
        GuiInsets margin = new GuiInsets();
        margin.set(component.animatedProperties().marginTop, component.animatedProperties().marginRight,
                component.animatedProperties().marginBottom, component.animatedProperties().marginLeft);
        return margin;
    }

    private float paddingWidth(GuiComponent<?> component) {
        return component.animatedProperties().paddingLeft + component.animatedProperties().paddingRight;
    }

    private float paddingHeight(GuiComponent<?> component) {
        return component.animatedProperties().paddingTop + component.animatedProperties().paddingBottom;
    }

    /**
     * Border width is uniform on all four sides and negative values count as zero.
     */
    private float borderWidth(GuiComponent<?> component) {
        return Math.max(0f, component.animatedProperties().borderWidth);
    }

    private float outerWidth(GuiComponent<?> component, float width) {
        return width + component.animatedProperties().marginLeft + component.animatedProperties().marginRight;
    }

    private float outerHeight(GuiComponent<?> component, float height) {
        return height + component.animatedProperties().marginTop + component.animatedProperties().marginBottom;
    }

    /**
     * Uses the animated gap property when the row or column gap has its initial value; otherwise
     * resolves the style value against the basis, where percentages of a NaN basis give 0.
     * Negative gaps count as zero.
     */
    private float gap(GuiComponent<?> component, boolean row, float basis) {
        GuiComputedStyle computed = style(component);
        GuiStyleProperty<GuiLength> property = row ? GuiStyleProperties.ROW_GAP : GuiStyleProperties.COLUMN_GAP;
        if (computed.value(property).source() == GuiPropertySource.INITIAL) {
            return Math.max(0f, component.animatedProperties().gap);
        }
        return Math.max(0f, resolveLength(computed.get(property), basis, 0f, 0f, false));
    }

    /**
     * NaN means the inset is unset. This covers auto and also percentages of an indefinite basis.
     */
    private float resolvedInset(GuiComponent<?> component, GuiStyleProperty<GuiLength> property, float basis) {
        GuiLength value = style(component).get(property);
        if (value == GuiLength.Keyword.AUTO) return Float.NaN;
        return resolveLength(value, basis, 0f, 0f, true);
    }

    /**
     * Definite lengths are the ones box-sizing adjusts; keywords, fit-content and fractions are
     * not.
     */
    private static boolean definite(GuiLength value) {
        return value instanceof GuiLength.Pixels || value instanceof GuiLength.Percentage
                || value instanceof GuiLength.Calculation;
    }

    /**
     * The minimum wins when it exceeds the maximum, and an infinite maximum means no upper limit.
     * Example: value 50, min 80 and max 60 give 80.
     */
    private static float clamp(float value, float minimum, float maximum) {
        float upper = Float.isFinite(maximum) ? Math.max(minimum, maximum) : Float.POSITIVE_INFINITY;
        return Math.max(minimum, Math.min(value, upper));
    }

    private static boolean contains(GuiBox outer, GuiBox inner) {
        return inner.x >= outer.x - EPSILON && inner.y >= outer.y - EPSILON
                && inner.right() <= outer.right() + EPSILON && inner.bottom() <= outer.bottom() + EPSILON;
    }

    /**
     * Offset of one item in its space. The space-* values centre a single item. Overflow is
     * floored at zero, so oversized items stay start-aligned. Example: available 100, size 40 and
     * END give 60.
     */
    private static float alignOffset(GuiAlignment alignment, float available, float size) {
        return switch (alignment) {
            case END -> Math.max(0f, available - size);
            case CENTER, SPACE_AROUND, SPACE_EVENLY -> Math.max(0f, (available - size) * 0.5f);
            case AUTO, START, STRETCH, BASELINE, SPACE_BETWEEN -> 0f;
        };
    }

    private static GuiAlignment reverseStartEnd(GuiAlignment alignment) {
        return switch (alignment) {
            case START -> GuiAlignment.END;
            case END -> GuiAlignment.START;
            default -> alignment;
        };
    }

    /**
     * Returns the leading offset and the spacing between items, which includes the base gap.
     * Example: free 60 over 3 items gives SPACE_AROUND a start of 10 with gap + 20 between, and
     * SPACE_EVENLY 15 with gap + 15. SPACE_BETWEEN with one item starts at 0.
     */
    private static Distribution distribution(GuiAlignment alignment, float free, int count, float baseGap) {
        if (count <= 0) return new Distribution(0f, baseGap);
        return switch (alignment) {
            case END -> new Distribution(free, baseGap);
            case CENTER -> new Distribution(free * 0.5f, baseGap);
            case SPACE_BETWEEN -> new Distribution(0f, count > 1 ? baseGap + free / (count - 1) : baseGap);
            case SPACE_AROUND -> {
                float share = free / count;
                yield new Distribution(share * 0.5f, baseGap + share);
            }
            case SPACE_EVENLY -> {
                float share = free / (count + 1);
                yield new Distribution(share, baseGap + share);
            }
            case AUTO, START, STRETCH, BASELINE -> new Distribution(0f, baseGap);
        };
    }

    /**
     * Start position of each track. Example: start 10, tracks [50, 30] and gap 5 give [10, 65].
     */
    private static float[] offsets(float start, float[] tracks, float gap) {
        float[] offsets = new float[tracks.length];
        float cursor = start;
        for (int index = 0; index < tracks.length; index++) {
            offsets[index] = cursor;
            cursor += tracks[index] + gap;
        }
        return offsets;
    }

    /**
     * Sum of tracks in [start, end) plus the gaps inside the span. Example: tracks 50, 30, 20 over
     * 0..2 with gap 5 give 85.
     */
    private static float spanSize(float[] tracks, int start, int end, float gap) {
        float result = 0f;
        for (int index = start; index < end; index++) result += tracks[index];
        return result + Math.max(0, end - start - 1) * gap;
    }

    private static boolean tracksAreEmpty(float[] tracks) {
        for (float track : tracks) if (track > EPSILON) return false;
        return true;
    }

    /**
     * Finds a free area for an auto-placed item. With a fixed row it scans columns; with a fixed
     * column it scans rows. Otherwise it walks cells linearly from the start position, wrapping at
     * the current matrix width (row-major) or height (column-major). Example: 3 columns and start
     * (0, 2) make attempt 1 land at row 1, column 0.
     */
    private static int[] findGridSlot(boolean[][] occupied, int rowSpan, int columnSpan,
                                      GuiGridAutoFlow flow, int startRow, int startColumn,
                                      int fixedRow, int fixedColumn) {
        int rows = occupied.length;
        int columns = occupied[0].length;
        if (fixedRow >= 0) {
            for (int column = Math.max(0, startColumn); column < MAX_IMPLICIT_TRACKS; column++) {
                if (slotFree(occupied, fixedRow, column, rowSpan, columnSpan)) return new int[]{fixedRow, column};
            }
        }
        if (fixedColumn >= 0) {
            for (int row = Math.max(0, startRow); row < MAX_IMPLICIT_TRACKS; row++) {
                if (slotFree(occupied, row, fixedColumn, rowSpan, columnSpan)) return new int[]{row, fixedColumn};
            }
        }
        // Cells outside the matrix count as free, so spans may run past the current edge;
        // placeGridItems then grows the matrix.
        for (int attempt = 0; attempt < MAX_IMPLICIT_TRACKS * MAX_IMPLICIT_TRACKS; attempt++) {
            int row;
            int column;
            if (flow.columnMajor()) {
                column = startColumn + (startRow + attempt) / Math.max(1, rows);
                row = (startRow + attempt) % Math.max(1, rows);
            } else {
                row = startRow + (startColumn + attempt) / Math.max(1, columns);
                column = (startColumn + attempt) % Math.max(1, columns);
            }
            if (slotFree(occupied, row, column, rowSpan, columnSpan)) return new int[]{row, column};
        }
        // If the bounded search finds nothing, the item goes to column 0 of the first row beyond
        // the matrix.
        return new int[]{rows, 0};
    }

    /**
     * A negative start is rejected; cells beyond the matrix count as free.
     */
    private static boolean slotFree(boolean[][] occupied, int row, int column, int rowSpan, int columnSpan) {
        if (row < 0 || column < 0) return false;
        for (int y = row; y < row + rowSpan; y++) {
            for (int x = column; x < column + columnSpan; x++) {
                if (y < occupied.length && x < occupied[0].length && occupied[y][x]) return false;
            }
        }
        return true;
    }

    /**
     * Grows the matrix to cover the requested extent, capped at MAX_IMPLICIT_TRACKS, and copies
     * the old cells. The array is returned unchanged when it is already large enough.
     */
    private static boolean[][] growOccupied(boolean[][] occupied, int rows, int columns) {
        int targetRows = Math.min(MAX_IMPLICIT_TRACKS, Math.max(occupied.length, rows));
        int targetColumns = Math.min(MAX_IMPLICIT_TRACKS, Math.max(occupied[0].length, columns));
        if (targetRows == occupied.length && targetColumns == occupied[0].length) return occupied;
        boolean[][] grown = new boolean[targetRows][targetColumns];
        for (int row = 0; row < occupied.length; row++) {
            System.arraycopy(occupied[row], 0, grown[row], 0, occupied[row].length);
        }
        return grown;
    }

    /**
     * Marks the area clipped to the matrix, so the parts of an area beyond the cap are never
     * recorded.
     */
    private static void markOccupied(boolean[][] occupied, int row, int column, int rowSpan, int columnSpan) {
        for (int y = row; y < Math.min(occupied.length, row + rowSpan); y++) {
            for (int x = column; x < Math.min(occupied[0].length, column + columnSpan); x++) {
                occupied[y][x] = true;
            }
        }
    }

    /**
     * Content-box aggregate of children's outer sizes, without the container's own padding or
     * border.
     */
    private record IntrinsicAggregate(float minWidth, float maxWidth, float minHeight, float maxHeight) {}

    /**
     * columnCount is at least 1; cells hold zero-based starting tracks with their spans.
     */
    private record TableModel(List<TableColumnComponent> columns, List<TableSectionComponent> sections,
                              List<TableRowInfo> rows, List<TableCellPlacement> cells,
                              GuiComponent<?> caption, int columnCount) {}

    /**
     * baseline is measured from the row top; it starts at 0 and is raised by tableRowHeights.
     */
    private record TableRowInfo(TableRowComponent row, TableSectionComponent section,
                                List<TableCellComponent> cells, float baseline) {}

    private record TableCellPlacement(TableCellComponent cell, int row, int column, int rowSpan, int columnSpan) {}

    /**
     * offset is measured from the top of the page content box, and size is the size resolved
     * during assignment.
     */
    private record PagedAssignment(GuiComponent<?> component, int pageIndex, String templateName,
                                   float offset, BoxSize size) {}

    private record BoxSize(float width, float height) {}
    private record InlineItem(GuiComponent<?> component, GuiIntrinsicSize intrinsic, BoxSize size,
                              GuiInsets margin, float provisionalX) {}
    private record InlineResult(float bottom, int nextLineIndex) {}

    /**
     * positionedContainingBlock serves absolute children, scrollViewport serves sticky clamping,
     * normalContainingBlock serves relative insets, and parentGrid serves subgrids.
     */
    private record LayoutScope(GuiBox positionedContainingBlock, GuiBox scrollViewport,
                               GuiBox normalContainingBlock, GridContext parentGrid) {}

    /**
     * Definitions include implicit tracks, while the arrays hold resolved pixel sizes. A subgrid
     * copies the arrays from here.
     */
    private record GridContext(List<GuiGridTrack> columnDefinitions, List<GuiGridTrack> rowDefinitions,
                               float[] columns, float[] rows) {}

    /**
     * Mutable per-item flex state: baseMain is the border-box main size before flexing, targetMain
     * is set by resolveFlexibleLengths, and cross starts from the natural size and is replaced
     * after flexing.
     */
    private static final class FlexItem {
        private final GuiComponent<?> component;
        private final GuiIntrinsicSize intrinsic;
        private final GuiInsets margin;
        private final float baseMain;
        private float cross;
        private float targetMain;

        private FlexItem(GuiComponent<?> component, GuiIntrinsicSize intrinsic, GuiInsets margin,
                         float baseMain, float cross) {
            this.component = component;
            this.intrinsic = intrinsic;
            this.margin = margin;
            this.baseMain = baseMain;
            this.cross = cross;
        }
    }

    /**
     * A flex line. Its crossSize is rebuilt by resolveFlexibleLengths and
     * refreshWidthDependentFlexCrossSize, then grown by align-content.
     */
    private static final class FlexLine {
        private final List<FlexItem> items = new ArrayList<>();
        private float crossSize;

        private void add(FlexItem item) {
            items.add(item);
        }

        /**
         * Uses base sizes, so line breaking sees the sizes before flexing.
         */
        private float wrappedMainSize(boolean horizontal, float gap) {
            float result = Math.max(0, items.size() - 1) * gap;
            for (FlexItem item : items) {
                result += item.baseMain + (horizontal ? item.margin.horizontal() : item.margin.vertical());
            }
            return result;
        }

        /**
         * Uses flexed sizes, which gives justify-content's free space.
         */
        private float resolvedMainSize(float gap, boolean horizontal) {
            float result = Math.max(0, items.size() - 1) * gap;
            for (FlexItem item : items) {
                result += item.targetMain + (horizontal ? item.margin.horizontal() : item.margin.vertical());
            }
            return result;
        }

        /**
         * Row direction only: the largest top margin plus clamped baseline among the items, so
         * BASELINE items line up with the deepest one.
         */
        private float baseline(boolean horizontal) {
            if (!horizontal) return 0f;
            float result = 0f;
            for (FlexItem item : items) {
                result = Math.max(result, item.margin.top + Math.min(item.cross, item.intrinsic.baseline()));
            }
            return result;
        }
    }

    /**
     * start is the offset before the first item and between is the spacing after each item, gap
     * included.
     */
    private record Distribution(float start, float between) {}
    private record GridItem(GuiComponent<?> component, int row, int column, int rowSpan, int columnSpan) {}
    /**
     * minimum is the base size, maximum the cap for intrinsic growth, and fraction the fr factor,
     * 0 for non-flexible tracks.
     */
    private record TrackBreadth(float minimum, float maximum, float fraction, boolean intrinsic) {}
}
