/*
 * Lays out containers as balanced multi-column flow, as pages, or as a grid, and places relative,
 * sticky, absolute, fixed and anchor-positioned children. Each layout measures children with
 * resolveSize, computes a box and passes it to arrange. arrange applies the box, registers the
 * anchor and recurses through layoutChildren with a new LayoutScope that carries the containing
 * blocks, the scroll viewport and any grid context. Column and page layout also publish a
 * GuiFragmentTree on the container. Grid layout stores a GridContext per container in
 * gridContexts, and subgrid axes copy their tracks from scope.parentGrid.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiAnchorPlacement;
import com.lannonia.api.gui.layout.GuiBreakValue;
import com.lannonia.api.gui.layout.GuiColumnFill;
import com.lannonia.api.gui.layout.GuiColumnSpan;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiGridArea;
import com.lannonia.api.gui.layout.GuiGridAutoFlow;
import com.lannonia.api.gui.layout.GuiGridPlacement;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiPositionArea;
import com.lannonia.api.gui.layout.GuiPositionType;
import com.lannonia.api.gui.pagination.GuiFragment;
import com.lannonia.api.gui.pagination.GuiFragmentKind;
import com.lannonia.api.gui.pagination.GuiFragmentTree;
import com.lannonia.api.gui.pagination.GuiPageMargins;
import com.lannonia.api.gui.pagination.GuiPageSize;
import com.lannonia.api.gui.pagination.GuiPageTemplate;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inherited helpers such as style, resolveSize, childContentBox, gap and layoutChildren are used
 * here without being defined, together with the viewport, anchors and gridContexts fields.
 */
abstract class ModernGuiLayoutFragmentation extends ModernGuiLayoutCore {

    void layoutMultiColumn(GuiComponent<?> container, LayoutScope scope) {
        GuiBox content = childContentBox(container);
        GuiComputedStyle s = style(container);
        float gap = gap(container, false, content.width);
        // A positive COLUMN_COUNT wins outright, and COLUMN_WIDTH is consulted only when the count
        // is zero or less.
        int countLimit = s.get(GuiStyleProperties.COLUMN_COUNT);
        float preferredWidth = resolveLength(s.get(GuiStyleProperties.COLUMN_WIDTH), content.width, 0.0F,
                content.width, false);
        // With no count, the columns that fit at the preferred width are counted with one gap
        // between each pair. For example, width 620, gap 20 and preferred 200 give floor(640 /
        // 220) = 2.
        int columns = countLimit > 0 ? countLimit
                : Float.isFinite(preferredWidth) && preferredWidth > 0.0001F
                        ? Math.max(1, (int) Math.floor((content.width + gap) / (preferredWidth + gap))) : 1;
        // The count is clamped to 1..256, so the division below never divides by zero.
        columns = Math.max(1, Math.min(256, columns));
        // With 2 columns, width 620 and gap 20, each column is (620 - 20) / 2 = 300 wide. It drops
        // to zero when the gaps alone exceed the width.
        float columnWidth = Math.max(0.0F, (content.width - (columns - 1) * gap) / columns);
        // Out-of-flow children take no part in column filling. Nothing in this method lays them
        // out.
        List<GuiComponent<?>> normal = participants(container).stream().filter(c -> !outOfFlow(c)).toList();
        float availableHeight = content.height;
        float total = 0.0F;
        float longest = 0.0F;
        // This first pass measures every child at column width only to feed balancing.
        // Column-spanning children are measured here at column width too, although they are placed
        // at full width below.
        for (GuiComponent<?> child : normal) {
            BoxSize size = resolveSize(child, columnWidth, content.height, columnWidth, Float.NaN, false);
            total += size.height + gap;
            longest = Math.max(longest, size.height);
        }
        // Balancing aims for an even share of the total height, each child with the gap placed after
        // it, but never below the tallest child. For example, heights 100, 100, 100 and 250 with no
        // gap in 2 columns give max(250, 550 / 2) = 275.
        float balanceHeight = s.get(GuiStyleProperties.COLUMN_FILL) == GuiColumnFill.BALANCE
                ? Math.max(longest, total / columns) : availableHeight;
        // When balancing yields no usable height (non-finite or near zero), the fill limit becomes
        // the larger of the tallest child and the available height.
        if (!Float.isFinite(balanceHeight) || balanceHeight <= 0.0001F) balanceHeight = Math.max(longest, availableHeight);
        // Each entry is the next free y in that column. All columns start at the content top.
        float[] y = new float[columns];
        Arrays.fill(y, content.y);
        int column = 0;
        List<GuiFragment> fragments = new ArrayList<>();
        for (GuiComponent<?> child : normal) {
            GuiComputedStyle childStyle = style(child);
            boolean spans = childStyle.get(GuiStyleProperties.COLUMN_SPAN) == GuiColumnSpan.ALL;
            // A spanning child starts below the lowest point reached by any column and takes the
            // full content width. Every column then restarts below it, and filling resumes at the
            // first column.
            if (spans) {
                float startY = highest(y);
                BoxSize size = resolveSize(child, content.width, content.height, content.width, Float.NaN, false);
                arrange(child, new GuiBox(content.x, startY, content.width, size.height), scope, -1, -1, -1, null);
                Arrays.fill(y, startY + size.height + gap);
                column = 0;
                fragments.add(fragment(child, child.compositorBounds(), GuiFragmentKind.COLUMN, -1, -1));
                continue;
            }
            BoxSize size = resolveSize(child, columnWidth, content.height, columnWidth, Float.NaN, false);
            GuiBreakValue before = style(child).get(GuiStyleProperties.BREAK_BEFORE);
            // A forced break-before advances only when the current column already holds content,
            // and never past the last column.
            if (before.forced() && y[column] > content.y + 0.0001F) column = Math.min(columns - 1, column + 1);
            // Overflow moves at most one column per child, and the last column keeps growing past
            // the limit. With the 275 example, children of 100 and 100 fill column 0 to 200, and
            // the third (300 > 275) opens column 1. The fourth (100 + 250 > 275) has no further
            // column, so column 1 reaches 350.
            if (y[column] + size.height > content.y + balanceHeight + 0.0001F && column + 1 < columns) column++;
            float x = content.x + column * (columnWidth + gap);
            arrange(child, new GuiBox(x, y[column], columnWidth, size.height), scope, -1, -1, column, null);
            // The gap is added after every child, so each column's end includes a trailing gap.
            y[column] += size.height + gap;
            fragments.add(fragment(child, child.compositorBounds(), GuiFragmentKind.COLUMN, -1, column));
            GuiBreakValue after = style(child).get(GuiStyleProperties.BREAK_AFTER);
            // A forced break-after advances the column for the next child, unless this is already
            // the last column.
            if (after.forced() && column + 1 < columns) column++;
        }
        container.publishFragmentTree(new GuiFragmentTree(fragments));
        if (container instanceof MultiColumnComponent multi) {
            List<GuiRect> rules = new ArrayList<>();
            for (int index = 1; index < columns; index++) {
                // Each rule sits in the middle of the gap before column index. With column width
                // 300 and gap 20, the first rule is at content.x + 310.
                float x = content.x + index * columnWidth + (index - 0.5F) * gap;
                // Rules run from the content top to the deepest column end, including that
                // column's trailing gap. A single column produces no rules.
                rules.add(new GuiRect(x, content.y, 0.0F, Math.max(0.0F, highest(y) - content.y)));
            }
            multi.publishColumnRules(rules);
        }
    }

    void layoutPaged(GuiComponent<?> container, LayoutScope scope) {
        // Only PagedContainerComponent gets paged layout. Any other container is laid out as a
        // block.
        if (!(container instanceof PagedContainerComponent paged)) {
            layoutBlock(container, scope);
            return;
        }
        GuiBox viewport = childContentBox(container);
        GuiPageSize pageSize = paged.pageSize();
        List<GuiComponent<?>> normal = participants(container).stream().filter(c -> !outOfFlow(c)).toList();
        // The first pass only assigns each in-flow child a page index, template name and offset.
        // The second pass arranges the children once the page positions are known.
        List<PagedAssignment> assignments = new ArrayList<>();
        int page = 0;
        String templateName = null;
        float pageY = 0.0F;
        for (GuiComponent<?> child : normal) {
            GuiComputedStyle childStyle = style(child);
            String requestedTemplate = childStyle.get(GuiStyleProperties.PAGE_NAME);
            // A child without a PAGE_NAME keeps the running template. The first child fixes the
            // running template name even when it requests none.
            GuiPageTemplate template = paged.templateFor(requestedTemplate == null ? templateName : requestedTemplate);
            if (templateName == null) templateName = template.name();
            // Switching to a different named template opens a new page, but only when the current
            // page already holds content.
            if (requestedTemplate != null && !requestedTemplate.equals(templateName)) {
                if (pageY > 0.0001F) {
                    page++;
                    pageY = 0.0F;
                }
                templateName = template.name();
            }
            GuiPageMargins margins = template.margins();
            // The usable page area is the page size minus the current template's margins, clamped
            // at zero.
            float width = Math.max(0.0F, pageSize.width() - margins.horizontal());
            float height = Math.max(0.0F, pageSize.height() - margins.vertical());
            BoxSize natural = resolveSize(child, width, height, width, Float.NaN, false);
            GuiBreakValue before = childStyle.get(GuiStyleProperties.BREAK_BEFORE);
            // A forced break-before is ignored on an empty page. Otherwise forcedPageIndex may
            // skip one more page to reach the required parity.
            if (before.forced() && pageY > 0.0001F) {
                page = forcedPageIndex(page + 1, before);
                pageY = 0.0F;
            }
            // A child moves to a new page only when the page already holds content. A child taller
            // than the page therefore stays alone at offset 0 and overflows.
            if (pageY > 0.0001F && pageY + natural.height > height + 0.0001F) {
                page++;
                pageY = 0.0F;
            }
            assignments.add(new PagedAssignment(child, page, template.name(), pageY, natural));
            pageY += natural.height + gap(container, true, height);
            GuiBreakValue after = childStyle.get(GuiStyleProperties.BREAK_AFTER);
            // A forced break-after always advances, even on an empty page. A trailing one after
            // the last child adds no page, because the count comes only from assignments.
            if (after.forced()) {
                page = forcedPageIndex(page + 1, after);
                pageY = 0.0F;
            }
        }
        // The count is the highest assigned index plus one, so it is 1 when there are no children.
        // Pages skipped by parity breaks still count.
        int pageCount = assignments.stream().mapToInt(a -> a.pageIndex).max().orElse(0) + 1;
        // The count is published with an empty surface list before currentPage is read. The real
        // surfaces are published after the second pass.
        paged.publishPages(List.of(), pageCount);
        int current = paged.currentPage();
        // Pages are centred horizontally in the viewport, whatever their width.
        float left = viewport.centerX() - pageSize.width() * 0.5F;
        List<PagedContainerComponent.PageSurface> surfaces = new ArrayList<>();
        List<GuiFragment> fragments = new ArrayList<>();
        for (int index = 0; index < pageCount; index++) {
            int assignedIndex = index;
            // A page gets the template of its first assigned child. A page that holds no child,
            // such as one skipped by a parity break, falls back to "default".
            String name = assignments.stream().filter(a -> a.pageIndex == assignedIndex).map(a -> a.templateName)
                    .findFirst().orElse("default");
            GuiPageTemplate template = paged.templateFor(name);
            // The current page sits at the viewport top and the others stack above and below it.
            // For example, height 800, gap 20 and current 2 put page 0 at viewport.y - 1640.
            float top = viewport.y + (index - current) * (pageSize.height() + paged.pageGap());
            GuiRect pageBounds = new GuiRect(left, top, pageSize.width(), pageSize.height());
            GuiPageMargins margins = template.margins();
            GuiRect contentBounds = new GuiRect(left + margins.left(), top + margins.top(),
                    Math.max(0.0F, pageSize.width() - margins.horizontal()),
                    Math.max(0.0F, pageSize.height() - margins.vertical()));
            // Only pages within overscanPages of the current page are marked visible.
            boolean visible = Math.abs(index - current) <= paged.overscanPages();
            surfaces.add(new PagedContainerComponent.PageSurface(index, pageBounds, contentBounds, name, visible));
            // The container gets one PAGE fragment per page, flagged as first and last by index.
            // These come before the children's fragments in the list.
            fragments.add(new GuiFragment(container, pageBounds, GuiFragmentKind.PAGE, index, index, -1,
                    index == 0, index == pageCount - 1,
                    style(container).get(GuiStyleProperties.BOX_DECORATION_BREAK)));
        }
        // Children are arranged relative to their page's content box, at the offset recorded in
        // the first pass.
        for (PagedAssignment assignment : assignments) {
            PagedContainerComponent.PageSurface surface = surfaces.get(assignment.pageIndex);
            float childLeft = surface.contentBounds().x();
            float childTop = surface.contentBounds().y() + assignment.offset;
            boolean visible = surface.visible();
            // The page's visibility is passed to the child before it is arranged, so children on
            // far pages are still laid out.
            assignment.component.fragmentVisible(visible);
            arrange(assignment.component, new GuiBox(childLeft, childTop, surface.contentBounds().width(), assignment.size.height),
                    scope, -1, assignment.pageIndex, -1, null);
            fragments.add(fragment(assignment.component, assignment.component.compositorBounds(),
                    GuiFragmentKind.PAGE, assignment.pageIndex, -1));
        }
        paged.publishPages(surfaces, pageCount);
        container.publishFragmentTree(new GuiFragmentTree(fragments));
    }

    /**
     * Wraps one component's bounds in a fragment that is never split. It puts 0 where page
     * fragments put their index, sets both flags true and copies the component's
     * BOX_DECORATION_BREAK.
     */
    GuiFragment fragment(GuiComponent<?> component, GuiRect bounds, GuiFragmentKind kind, int page, int column) {
        return new GuiFragment(component, bounds, kind, 0, page, column, true, true,
                style(component).get(GuiStyleProperties.BOX_DECORATION_BREAK));
    }

    /**
     * Page indices start at 0. LEFT moves an even index to the next odd one and RIGHT moves an odd
     * index to the next even one. For example, a candidate of 2 becomes 3 for LEFT and stays 2 for
     * RIGHT.
     */
    static int forcedPageIndex(int page, GuiBreakValue value) {
        if (value == GuiBreakValue.LEFT && (page & 1) == 0) return page + 1;
        if (value == GuiBreakValue.RIGHT && (page & 1) == 1) return page + 1;
        return page;
    }

    /**
     * Pads the list with zeros until it holds at least size entries. A longer list is left
     * unchanged.
     */
    static void ensureIntegerSlots(List<Integer> values, int size) {
        while (values.size() < size) values.add(0);
    }

    /**
     * True when every slot in [start, start + span) is zero or less. The range must lie inside the
     * list, since get throws otherwise, so pad it first with ensureIntegerSlots.
     */
    static boolean slotsFree(List<Integer> values, int start, int span) {
        for (int index = start; index < start + span; index++) {
            if (values.get(index) > 0) return false;
        }
        return true;
    }

    static float sum(float[] values) {
        float total = 0.0F;
        for (float value : values) total += value;
        return total;
    }

    /**
     * The result starts at 0, so an empty or all-negative array returns 0.
     */
    static float max(float[] values) {
        float result = 0.0F;
        for (float value : values) result = Math.max(result, value);
        return result;
    }

    /**
     * Unlike max, this starts at negative infinity, so it returns the true maximum even when it is
     * negative. An empty array yields negative infinity.
     */
    private static float highest(float[] values) {
        float result = Float.NEGATIVE_INFINITY;
        for (float value : values) result = Math.max(result, value);
        return result;
    }

    void layoutGrid(GuiComponent<?> container, LayoutScope scope) {
        GuiComputedStyle s = style(container);
        GuiGridTemplate template = s.get(GuiStyleProperties.GRID_TEMPLATE);
        GuiBox content = childContentBox(container);
        float columnGap = gap(container, false, content.width);
        float rowGap = gap(container, true, content.height);
        // In-flow children are placed into cells. Out-of-flow children are positioned only after
        // every cell has been arranged.
        List<GuiComponent<?>> normal = new ArrayList<>();
        List<GuiComponent<?>> positioned = new ArrayList<>();
        for (GuiComponent<?> child : participants(container)) {
            if (outOfFlow(child)) positioned.add(child); else normal.add(child);
        }
        GridContext parentGrid = scope.parentGrid;
        // A subgrid axis borrows the parent's track definitions only when a parent grid exists.
        // Otherwise it falls back to this template's own expanded tracks.
        List<GuiGridTrack> columnTracks = template.subgridColumns() && parentGrid != null ? parentGrid.columnDefinitions
                : expandedTracks(template.columns());
        List<GuiGridTrack> rowTracks = template.subgridRows() && parentGrid != null ? parentGrid.rowDefinitions
                : expandedTracks(template.rows());
        // An empty template still gives one flexible column and one auto row, so placement always
        // has at least one cell.
        if (columnTracks.isEmpty()) columnTracks = new ArrayList<>(List.of(GuiGridTrack.fraction(1.0F)));
        if (rowTracks.isEmpty()) rowTracks = new ArrayList<>(List.of(GuiGridTrack.auto()));
        List<GridItem> items = placeGridItems(normal, template, s.get(GuiStyleProperties.GRID_AUTO_FLOW),
                columnTracks.size(), rowTracks.size());
        // The required counts come from the end line of each item's span. Tracks are then extended
        // with the template's implicit track until every placed item fits.
        int requiredColumns = items.stream().mapToInt(item -> item.column + item.columnSpan).max().orElse(1);
        int requiredRows = items.stream().mapToInt(item -> item.row + item.rowSpan).max().orElse(1);
        columnTracks = ensureTracks(columnTracks, requiredColumns, template.implicitColumn());
        rowTracks = ensureTracks(rowTracks, requiredRows, template.implicitRow());
        // Subgrid track sizes are cloned, so the arrays stored in this context never share storage
        // with the parent's.
        float[] columns = template.subgridColumns() && parentGrid != null ? parentGrid.columns.clone()
                : resolveTracks(columnTracks, content.width, columnGap, items, true);
        float[] rows = template.subgridRows() && parentGrid != null ? parentGrid.rows.clone()
                : resolveTracks(rowTracks, content.height, rowGap, items, false);
        GridContext context = new GridContext(columnTracks, rowTracks, columns, rows);
        // The context is stored under this container and passed to arrange for each item, which
        // places it in the scope handed to the item's children.
        gridContexts.put(container, context);
        float[] xOffsets = offsets(content.x, columns, columnGap);
        float[] yOffsets = offsets(content.y, rows, rowGap);
        for (GridItem item : items) {
            // Start indices are clamped to the last track, and ends to the track count, so a span
            // reaching past the grid is cut short.
            int column = Math.min(item.column, columns.length - 1);
            int row = Math.min(item.row, rows.length - 1);
            int columnEnd = Math.min(columns.length, column + item.columnSpan);
            int rowEnd = Math.min(rows.length, row + item.rowSpan);
            float cellWidth = spanSize(columns, column, columnEnd, columnGap);
            float cellHeight = spanSize(rows, row, rowEnd, rowGap);
            GuiInsets margins = margins(item.component);
            // The natural size is measured against the cell area minus the item's margins, with no
            // forced width or height.
            BoxSize natural = resolveSize(item.component, Math.max(0.0F, cellWidth - margins.horizontal()),
                    Math.max(0.0F, cellHeight - margins.vertical()), Float.NaN, Float.NaN, true);
            GuiAlignment justify = style(item.component).get(GuiStyleProperties.JUSTIFY_SELF);
            // A self alignment of AUTO defers to the container's items alignment on that axis.
            if (justify == GuiAlignment.AUTO) justify = s.get(GuiStyleProperties.JUSTIFY_ITEMS);
            GuiAlignment align = style(item.component).get(GuiStyleProperties.ALIGN_SELF);
            if (align == GuiAlignment.AUTO) align = s.get(GuiStyleProperties.ALIGN_ITEMS);
            float availableWidth = Math.max(0.0F, cellWidth - margins.horizontal());
            float availableHeight = Math.max(0.0F, cellHeight - margins.vertical());
            // STRETCH fills the cell area. Any other alignment uses the natural size, capped at
            // the cell area, and alignOffset then shifts it within the free space.
            float width = justify == GuiAlignment.STRETCH ? availableWidth : Math.min(natural.width, availableWidth);
            float height = align == GuiAlignment.STRETCH ? availableHeight : Math.min(natural.height, availableHeight);
            float x = xOffsets[column] + margins.left + alignOffset(justify, availableWidth, width);
            float y = yOffsets[row] + margins.top + alignOffset(align, availableHeight, height);
            arrange(item.component, new GuiBox(x, y, width, height), scope, -1, row, column, context);
        }
        layoutPositioned(positioned, container, scope);
    }

    List<GridItem> placeGridItems(List<GuiComponent<?>> children, GuiGridTemplate template, GuiGridAutoFlow flow,
            int initialColumns, int initialRows) {
        List<GridItem> result = new ArrayList<>();
        boolean[][] occupied = new boolean[Math.max(1, initialRows)][Math.max(1, initialColumns)];
        int cursorRow = 0, cursorColumn = 0;
        for (GuiComponent<?> child : children) {
            GuiGridPlacement placement = style(child).get(GuiStyleProperties.GRID_PLACEMENT);
            // Grid lines are 1-based, so a start of 0 or less becomes negative here and marks that
            // axis for auto-placement.
            int row = placement.rowStart() - 1;
            int column = placement.columnStart() - 1;
            int rowSpan = placement.rowSpan();
            int columnSpan = placement.columnSpan();
            // A named area that exists overrides both starts and both spans. An unknown area name
            // leaves the explicit values as they were.
            if (!placement.area().isEmpty()) {
                GuiGridArea area = template.areas().get(placement.area());
                if (area != null) {
                    row = area.rowStart() - 1;
                    column = area.columnStart() - 1;
                    rowSpan = area.rowSpan();
                    columnSpan = area.columnSpan();
                }
            }
            if (!placement.rowLine().isEmpty()) row = template.rowLines().getOrDefault(placement.rowLine(), 1) - 1;
            if (!placement.columnLine().isEmpty()) column = template.columnLines().getOrDefault(placement.columnLine(), 1) - 1;
            if (row < 0 || column < 0) {
                // Dense flow searches from the first cell each time, and sparse flow searches from
                // the cursor. An axis already given explicitly is passed through, so only the
                // missing axis is filled from the slot found.
                int[] slot = findGridSlot(occupied, Math.max(1, rowSpan), Math.max(1, columnSpan), flow,
                        flow.dense() ? 0 : cursorRow, flow.dense() ? 0 : cursorColumn, row, column);
                if (row < 0) row = slot[0];
                if (column < 0) column = slot[1];
            }
            // The occupancy grid grows before marking, so explicit placements beyond the initial
            // tracks still fit.
            occupied = growOccupied(occupied, row + rowSpan, column + columnSpan);
            markOccupied(occupied, row, column, rowSpan, columnSpan);
            result.add(new GridItem(child, row, column, rowSpan, columnSpan));
            // The cursor follows explicitly placed items as well. Row flow wraps to the next row at
            // the end of a row, and column flow to the next column at the end of a column.
            if (flow.columnMajor()) {
                cursorColumn = column;
                cursorRow = row + rowSpan;
                // The wrap test reads the current occupancy size, which may have grown with
                // earlier items.
                if (cursorRow >= occupied.length) { cursorRow = 0; cursorColumn++; }
            } else {
                cursorRow = row;
                cursorColumn = column + columnSpan;
                if (cursorColumn >= occupied[0].length) { cursorColumn = 0; cursorRow++; }
            }
        }
        return result;
    }

    void arrange(GuiComponent<?> component, GuiBox layoutBox, LayoutScope scope, int line, int row, int column,
            GridContext inheritedGrid) {
        GuiDisplay display = display(component);
        // NONE clears the whole subtree, and nothing is measured or arranged.
        if (display == GuiDisplay.NONE) {
            clearSubtree(component, GuiDisplay.NONE);
            return;
        }
        // CONTENTS produces no box of its own. Its children are laid out in the parent's
        // containing blocks, and the inherited grid passes through to them unchanged.
        if (display == GuiDisplay.CONTENTS) {
            component.clearModernLayout(GuiDisplay.CONTENTS, measure(component));
            LayoutScope contentsScope = new LayoutScope(scope.positionedContainingBlock, scope.scrollViewport,
                    scope.normalContainingBlock, inheritedGrid);
            layoutChildren(component, contentsScope);
            return;
        }
        // Relative and sticky offsets are applied before the cache check, so a shifted box counts
        // as a different arrangement.
        GuiBox positioned = applyRelativeOrSticky(component, layoutBox, scope);
        if (reuseLeafArrangement(component, display, positioned, line, row, column)) return;
        GuiIntrinsicSize intrinsic = measure(component);
        // The baseline is clamped to the box, so it never lies below the bottom edge. For example,
        // top 40, height 20 and baseline 30 give 60.
        component.applyModernLayout(positioned, intrinsic, display,
                positioned.y + Math.min(positioned.height, intrinsic.baseline()), line, row, column);
        // The anchor is registered after the new box is applied and before any descendant is laid
        // out.
        registerAnchor(component);
        // A scroll container becomes the scroll viewport for its sticky descendants. Every
        // arranged component becomes the normal containing block of its children.
        LayoutScope childScope = new LayoutScope(scope.positionedContainingBlock,
                component instanceof ScrollContainerComponent ? component.layoutContentBounds() : scope.scrollViewport,
                component.layoutContentBounds(), inheritedGrid);
        layoutChildren(component, childScope);
        // The arrangement is remembered only after the children are laid out, and a reuse hit
        // returns before any of this runs.
        rememberLeafArrangement(component, display, positioned, line, row, column);
    }

    GuiBox applyRelativeOrSticky(GuiComponent<?> component, GuiBox base, LayoutScope scope) {
        GuiComputedStyle s = style(component);
        GuiPositionType type = s.get(GuiStyleProperties.POSITION_TYPE);
        // Absolute and fixed boxes are placed by layoutPositionedChild instead, and static boxes
        // are never shifted.
        if (type == GuiPositionType.STATIC || type == GuiPositionType.ABSOLUTE || type == GuiPositionType.FIXED) {
            return base;
        }
        // An inset counts as set only when it resolves to a finite number. Left wins over right
        // and top over bottom, and a right or bottom inset shifts the box the opposite way. For
        // example, right 10 alone gives dx = -10.
        GuiBox containing = scope.normalContainingBlock == null ? viewport : scope.normalContainingBlock;
        float left = resolvedInset(component, GuiStyleProperties.INSET_LEFT, containing.width);
        float right = resolvedInset(component, GuiStyleProperties.INSET_RIGHT, containing.width);
        float top = resolvedInset(component, GuiStyleProperties.INSET_TOP, containing.height);
        float bottom = resolvedInset(component, GuiStyleProperties.INSET_BOTTOM, containing.height);
        float dx = Float.isFinite(left) ? left : Float.isFinite(right) ? -right : 0.0F;
        float dy = Float.isFinite(top) ? top : Float.isFinite(bottom) ? -bottom : 0.0F;
        float x = base.x + dx;
        float y = base.y + dy;
        // A sticky box first takes the relative shift and is then clamped inside the scroller's
        // edges less the insets. The right and bottom limits are applied last, so they win when
        // both sides conflict. For example, scroller top 0, top inset 10 and y -50 give y 10.
        if (type == GuiPositionType.STICKY) {
            GuiBox scroller = scope.scrollViewport == null ? viewport : scope.scrollViewport;
            if (Float.isFinite(left)) x = Math.max(x, scroller.x + left);
            if (Float.isFinite(right)) x = Math.min(x, scroller.right() - right - base.width);
            if (Float.isFinite(top)) y = Math.max(y, scroller.y + top);
            if (Float.isFinite(bottom)) y = Math.min(y, scroller.bottom() - bottom - base.height);
        }
        return new GuiBox(x, y, base.width, base.height);
    }

    void layoutPositioned(List<GuiComponent<?>> children, GuiComponent<?> container, LayoutScope scope) {
        for (GuiComponent<?> child : children) layoutPositionedChild(child, container, scope);
    }

    void layoutPositionedChild(GuiComponent<?> child, GuiComponent<?> container, LayoutScope scope) {
        GuiComputedStyle s = style(child);
        GuiPositionType type = s.get(GuiStyleProperties.POSITION_TYPE);
        // Fixed children use the viewport. All others use the nearest positioned ancestor,
        // starting at the container itself.
        GuiBox containing = type == GuiPositionType.FIXED ? viewport : nearestContainingBlock(container, scope);
        GuiInsets margins = margins(child);
        float left = resolvedInset(child, GuiStyleProperties.INSET_LEFT, containing.width);
        float right = resolvedInset(child, GuiStyleProperties.INSET_RIGHT, containing.width);
        float top = resolvedInset(child, GuiStyleProperties.INSET_TOP, containing.height);
        float bottom = resolvedInset(child, GuiStyleProperties.INSET_BOTTOM, containing.height);
        // Setting both opposite insets forces the size. For example, width 400, left 20, right 30
        // and horizontal margins 10 give 340.
        float forcedWidth = Float.isFinite(left) && Float.isFinite(right)
                ? Math.max(0.0F, containing.width - left - right - margins.horizontal()) : Float.NaN;
        float forcedHeight = Float.isFinite(top) && Float.isFinite(bottom)
                ? Math.max(0.0F, containing.height - top - bottom - margins.vertical()) : Float.NaN;
        BoxSize size = resolveSize(child, Math.max(0.0F, containing.width - margins.horizontal()),
                Math.max(0.0F, containing.height - margins.vertical()), forcedWidth, forcedHeight, true);
        GuiAnchorPlacement placement = s.get(GuiStyleProperties.ANCHOR_PLACEMENT);
        GuiBox anchor = placement == null ? null : anchorBox(placement, size.width, size.height, containing);
        // With hideWhenMissing set, a missing anchor hides the child and its subtree. Without it,
        // the child falls back to its insets.
        if (placement != null && anchor == null && placement.hideWhenMissing()) {
            clearSubtree(child, GuiDisplay.NONE);
            return;
        }
        // The order of priority is anchor, then left, then right, then the animated x offset from
        // the containing block's left edge. The vertical axis follows the same order below.
        float x = anchor != null ? anchor.x
                : Float.isFinite(left) ? containing.x + left + margins.left
                : Float.isFinite(right) ? containing.right() - right - margins.right - size.width
                : containing.x + child.animatedProperties().x + margins.left;
        float y = anchor != null ? anchor.y
                : Float.isFinite(top) ? containing.y + top + margins.top
                : Float.isFinite(bottom) ? containing.bottom() - bottom - margins.bottom - size.height
                : containing.y + child.animatedProperties().y + margins.top;
        // Non-fixed children of a scroll container are shifted by its child offset, so they move
        // with its content.
        if (type != GuiPositionType.FIXED && container instanceof ScrollContainerComponent) {
            x += container.childOffsetX();
            y += container.childOffsetY();
        }
        arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
    }

    GuiBox nearestContainingBlock(GuiComponent<?> parent, LayoutScope scope) {
        // The walk includes the starting component itself, and any position type other than STATIC
        // makes an ancestor a containing block.
        for (GuiComponent<?> current = parent; current != null; current = current.parent()) {
            if (style(current).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC) {
                return current.layoutContentBounds();
            }
        }
        // When no positioned ancestor exists, the scope's positioned containing block is used, or
        // the viewport if the scope has none.
        return scope.positionedContainingBlock == null ? viewport : scope.positionedContainingBlock;
    }

    GuiBox anchorBox(GuiAnchorPlacement placement, float width, float height, GuiBox containing) {
        // An anchor name that was never registered yields null, which lets the caller apply
        // hideWhenMissing.
        GuiBox anchor = anchors.get(placement.anchorName());
        if (anchor == null) return null;
        List<GuiPositionArea> areas = new ArrayList<>();
        areas.add(placement.area());
        areas.addAll(placement.fallbacks());
        GuiBox fallback = null;
        // The primary area is tried first and then each fallback in order, each shifted by the
        // same offsets. The first candidate lying inside the containing block wins.
        for (GuiPositionArea area : areas) {
            GuiBox candidate = positionAroundAnchor(anchor, area, width, height);
            float offsetX = resolveLength(placement.offsetX(), containing.width, 0.0F, 0.0F, false);
            float offsetY = resolveLength(placement.offsetY(), containing.height, 0.0F, 0.0F, false);
            candidate.set(candidate.x + offsetX, candidate.y + offsetY, candidate.width, candidate.height);
            if (fallback == null) fallback = candidate;
            if (contains(containing, candidate)) return candidate;
        }
        // When no candidate fits, the shifted primary area is returned rather than null.
        return fallback;
    }

    // Centred on the anchor unless the area moves the box out to that side or corner.
    static GuiBox positionAroundAnchor(GuiBox anchor, GuiPositionArea area, float width, float height) {
        // For example, an anchor at x 100 with width 50 has its centre at 125, so a box of width
        // 30 starts at 110. RIGHT moves it to 150 and LEFT to 70.
        float x = anchor.centerX() - width * 0.5F;
        float y = anchor.centerY() - height * 0.5F;
        switch (area) {
            case TOP -> y = anchor.y - height;
            case TOP_RIGHT -> { x = anchor.right(); y = anchor.y - height; }
            case RIGHT -> x = anchor.right();
            case BOTTOM_RIGHT -> { x = anchor.right(); y = anchor.bottom(); }
            case BOTTOM -> y = anchor.bottom();
            case BOTTOM_LEFT -> { x = anchor.x - width; y = anchor.bottom(); }
            case LEFT -> x = anchor.x - width;
            case TOP_LEFT -> { x = anchor.x - width; y = anchor.y - height; }
            default -> { }
        }
        return new GuiBox(x, y, width, height);
    }

}
