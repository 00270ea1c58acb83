/*
 * Turns computed styles into concrete boxes for flex containers and tables. layoutFlex sorts
 * in-flow children, breaks them into lines, runs resolveFlexibleLengths and
 * refreshWidthDependentFlexCrossSize on each line, distributes lines and items, arranges each
 * item, and lays out out-of-flow children last. layoutTable builds a TableModel with tableModel,
 * which places cells in grid slots while tracking row spans. It then sizes columns before rows and
 * arranges the caption, rows, cells and sections, and clears column layouts. tableRowHeights also
 * writes per-row baselines into the model, which the row and section arrangement reads afterwards.
 * layoutTableCell runs block layout and then shifts the cell's children down according to
 * VERTICAL_ALIGN.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiBorderCollapse;
import com.lannonia.api.gui.layout.GuiCaptionSide;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiEmptyCells;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.layout.GuiTableLayout;
import com.lannonia.api.gui.layout.GuiVerticalAlign;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Flex and table layout. This is where computed styles become concrete geometry for these containers.
 */
abstract class ModernGuiLayoutStructured extends ModernGuiLayoutFragmentation {
    /**
     * The main axis is width when the direction is horizontal and height otherwise, and the main
     * and cross gaps are each resolved against the available length of their own axis.
     */
    void layoutFlex(GuiComponent<?> container, LayoutScope scope) {
        GuiComputedStyle style = style(container);
        GuiFlexDirection direction = style.get(GuiStyleProperties.FLEX_DIRECTION);
        GuiFlexWrap wrap = style.get(GuiStyleProperties.FLEX_WRAP);
        boolean row = direction.horizontal();
        GuiBox content = childContentBox(container);
        float mainAvailable = row ? content.width : content.height;
        float crossAvailable = row ? content.height : content.width;
        float mainGap = gap(container, !row, mainAvailable);
        float crossGap = gap(container, row, crossAvailable);
        List<GuiComponent<?>> positionedChildren = new ArrayList<>();
        List<GuiComponent<?>> orderedItems = new ArrayList<>();
        // Out-of-flow children are set aside here and handed to layoutPositioned only after every
        // in-flow item is arranged.
        for (GuiComponent<?> child : participants(container)) {
            if (outOfFlow(child)) {
                positionedChildren.add(child);
                continue;
            }
            orderedItems.add(child);
        }
        // Items are sorted by ORDER, and ties are broken by position in childView. For example,
        // children A, B and C with ORDER 0, 0 and -1 become C, A, B.
        orderedItems.sort(Comparator.comparingInt((GuiComponent<?> child) -> style(child).get(GuiStyleProperties.ORDER))
                .thenComparingInt(child -> container.childView().indexOf(child)));
        List<FlexLine> lines = new ArrayList<>();
        FlexLine line = new FlexLine();
        for (GuiComponent<?> child : orderedItems) {
            GuiIntrinsicSize intrinsic = measure(child);
            GuiInsets margin = margins(child);
            GuiLength basis = style(child).get(GuiStyleProperties.FLEX_BASIS);
            // The natural box size supplies each item's cross size. For a column container whose
            // child has auto basis and auto height, it also replaces the flex basis as the main
            // base size.
            BoxSize natural = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, true);
            float baseMain = resolveFlexBasis(child, intrinsic, basis, mainAvailable, row);
            if (!row && basis == GuiLength.Keyword.AUTO && style(child).get(GuiStyleProperties.LAYOUT_HEIGHT) == GuiLength.Keyword.AUTO) {
                baseMain = natural.height;
            }
            float cross = row ? natural.height : natural.width;
            float outerMain = baseMain + (row ? margin.horizontal() : margin.vertical());
            // For example, if wrappedMainSize reports 160 for the current line, the gap is 10 and
            // this item's outer main size is 50, projected is 220. With 200 available, a wrapping
            // container starts a new line.
            float projected = line.items.isEmpty() ? outerMain : line.wrappedMainSize(row, mainGap) + mainGap + outerMain;
            // An item is never moved off an empty line, so an item wider than the container gets a
            // line of its own. The small tolerance stops float rounding from forcing a break.
            if (wrap != GuiFlexWrap.NOWRAP && !line.items.isEmpty() && projected > mainAvailable + 0.0001f) {
                lines.add(line); line = new FlexLine();
            }
            line.add(new FlexItem(child, intrinsic, margin, baseMain, cross));
        }
        // The last line is added only when it holds items, so a container with no in-flow children
        // has zero lines.
        if (!line.items.isEmpty()) lines.add(line);
        // Reversal comes after sorting and line breaking, so ORDER ties are reversed along with
        // everything else within each line.
        if (direction.reversed()) for (FlexLine current : lines) Collections.reverse(current.items);
        // Reversing the line list here is matched by swapping start and end of align-content
        // further down, so the lines still pack toward the reversed cross start.
        if (wrap == GuiFlexWrap.WRAP_REVERSE) Collections.reverse(lines);
        float totalCross = 0f;
        for (FlexLine current : lines) {
            // Flexible lengths must be resolved before the cross size is refreshed, because the
            // refresh uses each item's targetMain as its width.
            resolveFlexibleLengths(current, mainAvailable, mainGap, row);
            refreshWidthDependentFlexCrossSize(current, row, crossAvailable);
            totalCross += current.crossSize;
        }
        // Gaps between lines count toward the cross space used. A single line or no lines adds no
        // gap.
        totalCross += Math.max(0, lines.size() - 1) * crossGap;
        float crossFree = Math.max(0f, crossAvailable - totalCross);
        // A single-line nowrap container gives its line the whole cross space. For example, a 120
        // line in a 300 container becomes 300, so stretched items fill the container.
        if (lines.size() == 1 && wrap == GuiFlexWrap.NOWRAP) {
            lines.getFirst().crossSize += crossFree; crossFree = 0f;
        } else if (style.get(GuiStyleProperties.ALIGN_CONTENT) == GuiAlignment.STRETCH && !lines.isEmpty() && crossFree > 0.0001f) {
            // Free cross space is split evenly across lines. For example, 90 free across three
            // lines adds 30 to each.
            float addition = crossFree / lines.size();
            for (FlexLine current : lines) current.crossSize += addition;
            crossFree = 0f;
        }
        GuiAlignment alignContent = style.get(GuiStyleProperties.ALIGN_CONTENT);
        if (wrap == GuiFlexWrap.WRAP_REVERSE) alignContent = reverseStartEnd(alignContent);
        // Only start and between are applied below, and nothing else is added after a line, so
        // between is the whole spacing from one line to the next.
        Distribution crossDist = distribution(alignContent, crossFree, lines.size(), crossGap);
        float crossCursor = (row ? content.y : content.x) + crossDist.start;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            FlexLine current = lines.get(lineIndex);
            // Main free space is measured after grow and shrink and is clamped at zero, so an
            // overflowing line starts at the content edge instead of shifting backward.
            float mainFree = Math.max(0f, mainAvailable - current.resolvedMainSize(mainGap, row));
            GuiAlignment justify = style.get(GuiStyleProperties.JUSTIFY_CONTENT);
            // Items in each line were already reversed, so justify start and end are swapped to
            // keep packing at the reversed main start.
            if (direction.reversed()) justify = reverseStartEnd(justify);
            Distribution mainDist = distribution(justify, mainFree, current.items.size(), mainGap);
            float mainCursor = (row ? content.x : content.y) + mainDist.start;
            float baseline = current.baseline(row);
            for (FlexItem item : current.items) {
                GuiAlignment align = style(item.component).get(GuiStyleProperties.ALIGN_SELF);
                if (align == GuiAlignment.AUTO) align = style.get(GuiStyleProperties.ALIGN_ITEMS);
                float outerCross = item.cross + (row ? item.margin.vertical() : item.margin.horizontal());
                // Baseline alignment applies only to rows. The item's baseline is its intrinsic
                // baseline capped at its cross size, and the offset is clamped at zero. For
                // example, a line baseline of 20, an item baseline of 12 and a top margin of 2
                // give an offset of 6.
                float offset = align == GuiAlignment.BASELINE && row
                        ? Math.max(0f, baseline - Math.min(item.cross, item.intrinsic.baseline()) - item.margin.top)
                        : alignOffset(align, current.crossSize, outerCross);
                // Stretched items take the line's cross size minus their own cross margins,
                // floored at zero. Every other alignment keeps the item's resolved cross size.
                float targetCross = align == GuiAlignment.STRETCH ? Math.max(0f, current.crossSize - (row ? item.margin.vertical() : item.margin.horizontal())) : item.cross;
                float x; float y; float width; float height;
                if (row) {
                    x = mainCursor + item.margin.left;
                    y = crossCursor + offset + item.margin.top;
                    width = item.targetMain;
                    height = targetCross;
                } else {
                    x = crossCursor + offset + item.margin.left;
                    y = mainCursor + item.margin.top;
                    width = targetCross;
                    height = item.targetMain;
                }
                // The line index is passed as the fragment's line index, and the row and column
                // indexes stay -1 for flex items.
                arrange(item.component, new GuiBox(x, y, width, height), scope, lineIndex, -1, -1, null);
                // The cursor advances past the item's main size, both main margins and the
                // distribution spacing.
                mainCursor += item.targetMain + (row ? item.margin.horizontal() : item.margin.vertical()) + mainDist.between;
            }
            crossCursor += current.crossSize + crossDist.between;
        }
        layoutPositioned(positionedChildren, container, scope);
    }

    /**
     * In a column container the cross size is width and needs no refresh. In a row, an item's
     * height can depend on its final width, so each item is re-resolved at targetMain and the
     * line's cross size is rebuilt from the largest outer height. This replaces the cross size set
     * in resolveFlexibleLengths.
     */
    void refreshWidthDependentFlexCrossSize(FlexLine line, boolean row, float availableCross) {
        if (!row) return;
        line.crossSize = 0f;
        for (FlexItem item : line.items) {
            BoxSize size = resolveSize(item.component, item.targetMain, availableCross, item.targetMain, Float.NaN, true);
            item.cross = size.height;
            line.crossSize = Math.max(line.crossSize, item.cross + item.margin.vertical());
        }
    }

    /**
     * Positive free space is shared by FLEX_GROW. For example, 300 available, two 100 bases and a
     * 20 gap leave 80 free, so grow factors 1 and 3 add 20 and 60. Negative free space is taken
     * back by FLEX_SHRINK times base, floored at zero. For example, with 150 available, free is
     * -70, and two equal items each lose 35, ending at 65.
     */
    void resolveFlexibleLengths(FlexLine line, float available, float gap, boolean row) {
        float used = 0f;
        float growFactors = 0f;
        float shrinkWeights = 0f;
        line.crossSize = 0f;
        for (FlexItem item : line.items) {
            // targetMain is reset to the base size on every call, so repeated layout passes never
            // stack growth.
            item.targetMain = item.baseMain;
            float margin = row ? item.margin.horizontal() : item.margin.vertical();
            used += item.baseMain + margin;
            growFactors += style(item.component).get(GuiStyleProperties.FLEX_GROW);
            shrinkWeights += style(item.component).get(GuiStyleProperties.FLEX_SHRINK) * item.baseMain;
            // The line's cross size starts as the largest outer cross size of its items. For rows,
            // refreshWidthDependentFlexCrossSize overwrites it.
            line.crossSize = Math.max(line.crossSize, item.cross + (row ? item.margin.vertical() : item.margin.horizontal()));
        }
        used += Math.max(0, line.items.size() - 1) * gap;
        float free = available - used;
        for (FlexItem item : line.items) {
            // When the factors sum to zero or nearly zero, targetMain stays at the base size.
            if (free > 0f && growFactors > 0.0001f) {
                item.targetMain += free * style(item.component).get(GuiStyleProperties.FLEX_GROW) / growFactors;
            } else if (free < 0f && shrinkWeights > 0.0001f) {
                float weight = style(item.component).get(GuiStyleProperties.FLEX_SHRINK) * item.baseMain;
                item.targetMain = Math.max(0f, item.baseMain + free * weight / shrinkWeights);
            }
        }
    }

    void layoutTable(GuiComponent<?> table, LayoutScope scope) {
        GuiBox content = childContentBox(table);
        GuiComputedStyle style = style(table);
        // Collapsed borders remove border spacing entirely, so cells abut with no spacing.
        float spacing = style.get(GuiStyleProperties.BORDER_COLLAPSE) == GuiBorderCollapse.COLLAPSE
                ? 0f : style.get(GuiStyleProperties.BORDER_SPACING);
        TableModel model = tableModel(table);
        // A table with no rows falls back to block layout, even when it has a caption or column
        // components.
        if (model.rows.isEmpty()) { layoutBlock(table, scope); return; }
        int columns = Math.max(1, model.columnCount);
        // Column widths come first because row heights are resolved from each cell's spanned
        // width.
        float[] columnWidths = tableColumnWidths(model, content.width, spacing, style);
        float[] rowHeights = tableRowHeights(model, columnWidths, spacing, content.height);
        float captionHeight = 0f;
        if (model.caption != null) {
            BoxSize captionSize = resolveSize(model.caption, content.width, content.height, content.width, Float.NaN, false);
            captionHeight = captionSize.height;
        }
        boolean captionTop = style.get(GuiStyleProperties.CAPTION_SIDE) == GuiCaptionSide.TOP;
        // A top caption pushes the grid down by its height plus one spacing. A bottom caption sits
        // one spacing below the last row.
        float gridY = content.y + (captionTop ? captionHeight + spacing : 0f);
        float[] xs = offsets(content.x, columnWidths, spacing);
        float[] ys = offsets(gridY, rowHeights, spacing);
        if (model.caption != null) {
            float captionY = captionTop ? content.y : gridY + spanSize(rowHeights, 0, rowHeights.length, spacing) + spacing;
            arrange(model.caption, new GuiBox(content.x, captionY, content.width, captionHeight), scope, -1, -1, -1, null);
        }
        for (int rowIndex = 0; rowIndex < model.rows.size(); rowIndex++) {
            TableRowInfo info = model.rows.get(rowIndex);
            float y = ys[rowIndex];
            float height = rowHeights[rowIndex];
            // Every row box spans the full content width, whatever the column widths. Its baseline
            // is the row's top plus the largest cell baseline recorded by tableRowHeights.
            info.row.applyModernLayout(new GuiBox(content.x, y, content.width, height), measure(info.row), GuiDisplay.TABLE_ROW, y + info.baseline, -1, rowIndex, -1);
        }
        for (TableCellPlacement placement : model.cells) {
            // Spans are clamped to the grid, so a cell spanning past the last column or row stops
            // at the grid edge.
            int endColumn = Math.min(columns, placement.column + placement.columnSpan);
            int endRow = Math.min(model.rows.size(), placement.row + placement.rowSpan);
            float width = spanSize(columnWidths, placement.column, endColumn, spacing);
            float height = spanSize(rowHeights, placement.row, endRow, spacing);
            boolean hasPaintContent = !placement.cell.children().isEmpty();
            // A cell paints if it has children, if EMPTY_CELLS is SHOW, or if borders collapse. An
            // empty cell in a separated-border table with any other EMPTY_CELLS value is hidden.
            boolean visibleEmpty = hasPaintContent
                    || style.get(GuiStyleProperties.EMPTY_CELLS) == GuiEmptyCells.SHOW
                    || style.get(GuiStyleProperties.BORDER_COLLAPSE) == GuiBorderCollapse.COLLAPSE;
            placement.cell.tablePaintVisible(visibleEmpty);
            arrange(placement.cell, new GuiBox(xs[placement.column], ys[placement.row], width, height), scope, -1, placement.row, placement.column, null);
        }
        // Each section covers from its first member row through its last. A section with no rows
        // gets its layout cleared instead of keeping a stale box.
        for (TableSectionComponent section : model.sections) {
            List<Integer> memberRows = new ArrayList<>();
            for (int i = 0; i < model.rows.size(); i++) if (model.rows.get(i).section == section) memberRows.add(i);
            if (memberRows.isEmpty()) {
                section.clearModernLayout(display(section), measure(section));
                continue;
            }
            int first = memberRows.getFirst();
            int last = memberRows.getLast();
            float y = ys[first];
            float height = spanSize(rowHeights, first, last + 1, spacing);
            section.applyModernLayout(new GuiBox(content.x, y, content.width, height), measure(section), display(section), y + model.rows.get(first).baseline, -1, first, -1);
        }
        // Column components get no box of their own and are cleared on every pass. They only
        // contribute widths through tableColumnWidths.
        for (TableColumnComponent column : model.columns) {
            column.clearModernLayout(GuiDisplay.TABLE_COLUMN, measure(column));
        }
    }

    /**
     * Block layout runs first. The vertical extent of the in-flow children is then measured from
     * the top of each first fragment to the bottom of each last fragment, and the whole group is
     * shifted down. For example, a content height of 100 and a spread of 40 leave 60 free, and
     * MIDDLE shifts the children by 30.
     */
    void layoutTableCell(GuiComponent<?> cell, LayoutScope scope) {
        layoutBlock(cell, scope);
        List<GuiComponent<?>> children = participants(cell).stream()
                .filter(child -> !outOfFlow(child))
                .filter(child -> !child.layoutFragments().isEmpty())
                .toList();
        if (children.isEmpty()) return;
        GuiBox content = childContentBox(cell);
        float minimum = children.stream()
                .map(child -> child.layoutFragments().getFirst().borderBox().y())
                .min(Float::compare).orElse(content.y);
        float maximum = children.stream()
                .map(child -> child.layoutFragments().getLast().borderBox().bottom())
                .max(Float::compare).orElse(minimum);
        float spread = Math.max(0f, maximum - minimum);
        float free = Math.max(0f, content.height - spread);
        GuiVerticalAlign alignment = style(cell).get(GuiStyleProperties.VERTICAL_ALIGN);
        float offset = switch (alignment) {
            case GuiVerticalAlign.Keyword keyword -> switch (keyword) {
                case MIDDLE -> free * 0.5f;
                // SUPER is treated like BOTTOM, and SUB like TOP.
                case BOTTOM, TEXT_BOTTOM, SUPER -> free;
                case BASELINE -> tableCellBaselineOffset(cell, free);
                case TOP, TEXT_TOP, SUB -> 0f;
            };
            // A length offset is resolved against the content height and clamped between zero and
            // the free space, so it can never push children out of the cell.
            case GuiVerticalAlign.Offset vertical -> Math.max(0f,
                    Math.min(free,
                            resolveLength(vertical.length(), content.height, 0f, content.height, false)));
        };
        // A near-zero offset skips the second arrangement pass entirely.
        if (offset <= 0.0001f) return;
        // Each child is re-arranged from its first fragment's border box moved down by the offset,
        // keeping that fragment's line, row and column indexes.
        for (GuiComponent<?> child : children) {
            GuiLayoutFragment fragment = child.layoutFragments().getFirst();
            GuiRect border = fragment.borderBox();
            arrange(child, new GuiBox(border.x(), border.y() + offset, border.width(), border.height()), scope,
                    fragment.lineIndex(), fragment.rowIndex(), fragment.columnIndex(), null);
        }
    }

    /**
     * The offset is the row baseline minus the cell's baseline, clamped to the range from zero to
     * free. For example, a row baseline of 40, a cell baseline of 28 and 20 free give 12. It is 0
     * when the cell has no parent or either one has no fragments.
     */
    static float tableCellBaselineOffset(GuiComponent<?> cell, float free) {
        GuiComponent<?> row = cell.parent();
        if (row == null || row.layoutFragments().isEmpty() || cell.layoutFragments().isEmpty()) return 0f;
        float desired = row.layoutFragments().getFirst().baseline() - cell.layoutFragments().getFirst().baseline();
        return Math.max(0f, Math.min(free, desired));
    }

    /**
     * Only the first caption is kept. Rows directly under the table get a null section. Rows in
     * sections keep child order, so row indexes follow document order across sections.
     */
    TableModel tableModel(GuiComponent<?> table) {
        List<TableColumnComponent> columns = new ArrayList<>();
        List<TableSectionComponent> sections = new ArrayList<>();
        List<TableRowInfo> rows = new ArrayList<>();
        GuiComponent<?> caption = null;
        for (GuiComponent<?> child : participants(table)) {
            if (child instanceof TableColumnComponent column) columns.add(column);
            else if (child instanceof TableCaptionComponent) { if (caption == null) caption = child; }
            else if (child instanceof TableSectionComponent section) {
                sections.add(section);
                for (GuiComponent<?> grandchild : participants(section)) if (grandchild instanceof TableRowComponent row) rows.add(new TableRowInfo(row, section, tableCells(row), 0f));
            } else if (child instanceof TableRowComponent row) rows.add(new TableRowInfo(row, null, tableCells(row), 0f));
        }
        List<TableCellPlacement> placements = new ArrayList<>();
        // Remaining row span per column slot, used to skip slots still covered by cells from earlier rows.
        List<Integer> occupied = new ArrayList<>();
        // The column count starts from the total declared column spans and grows to the furthest
        // right cell edge.
        int columnCount = columns.stream().mapToInt(TableColumnComponent::span).sum();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            for (int i = 0; i < occupied.size(); i++) occupied.set(i, Math.max(0, occupied.get(i) - 1));
            int cursor = 0;
            for (TableCellComponent cell : rows.get(rowIndex).cells) {
                while (cursor < occupied.size() && occupied.get(cursor) > 0) cursor++;
                ensureIntegerSlots(occupied, cursor + cell.columnSpan());
                // The cursor moves right until the cell's whole column span is free, so a wide
                // cell skips past a slot still covered from above, even when the next single slot
                // is open.
                while (!slotsFree(occupied, cursor, cell.columnSpan())) { cursor++; ensureIntegerSlots(occupied, cursor + cell.columnSpan()); }
                placements.add(new TableCellPlacement(cell, rowIndex, cursor, cell.rowSpan(), cell.columnSpan()));
                // Slots keep the larger of their remaining span and this cell's rowSpan, so an
                // overlapping taller cell is never shortened.
                for (int column = cursor; column < cursor + cell.columnSpan(); column++) occupied.set(column, Math.max(occupied.get(column), cell.rowSpan()));
                cursor += cell.columnSpan();
                columnCount = Math.max(columnCount, cursor);
            }
        }
        return new TableModel(columns, sections, rows, placements, caption, Math.max(1, columnCount));
    }

    /**
     * Only TableCellComponent participants of a row are treated as cells. Any other child of the
     * row is ignored here.
     */
    List<TableCellComponent> tableCells(TableRowComponent row) { return participants(row).stream().filter(TableCellComponent.class::isInstance).map(TableCellComponent.class::cast).toList(); }

    /**
     * Usable width is the available width minus spacing between columns. FIXED starts every column
     * at an equal share, and AUTO starts at zero.
     */
    float[] tableColumnWidths(TableModel model, float available, float spacing, GuiComputedStyle style) {
        int count = model.columnCount;
        float usable = Math.max(0f, available - Math.max(0, count - 1) * spacing);
        float[] widths = new float[count];
        float equal = count == 0 ? 0f : usable / count;
        Arrays.fill(widths, style.get(GuiStyleProperties.TABLE_LAYOUT) == GuiTableLayout.FIXED ? equal : 0f);
        int column = 0;
        // An explicit column width, split evenly over its span, only ever raises a column. A width
        // that resolves to a non-finite value leaves the column unchanged.
        for (TableColumnComponent component : model.columns) {
            float explicit = resolveLength(component.trackWidth(), usable, 0f, usable, false);
            for (int span = 0; span < component.span() && column < count; span++, column++) {
                if (Float.isFinite(explicit)) widths[column] = Math.max(widths[column], explicit / component.span());
            }
        }
        // In AUTO layout, each cell's outer max-content width, divided over its span, raises the
        // columns it covers.
        if (style.get(GuiStyleProperties.TABLE_LAYOUT) == GuiTableLayout.AUTO) {
            for (TableCellPlacement placement : model.cells) {
                GuiIntrinsicSize intrinsic = measure(placement.cell);
                float required = outerWidth(placement.cell, intrinsic.maxWidth());
                float perColumn = required / placement.columnSpan;
                for (int i = placement.column; i < Math.min(count, placement.column + placement.columnSpan); i++) widths[i] = Math.max(widths[i], perColumn);
            }
        }
        float total = sum(widths);
        // An all-zero total falls back to equal widths. Leftover space is shared equally, so 50
        // and 100 in a usable 300 become 125 and 175. An excess is scaled down proportionally, so
        // 200 and 400 in 300 become 100 and 200.
        if (total <= 0.0001f) Arrays.fill(widths, equal); else if (total < usable) {
            float join = (usable - total) / count; for (int i = 0; i < widths.length; i++) widths[i] += join;
        } else if (total > usable && usable > 0.0001f) {
            float scale = usable / total; for (int i = 0; i < widths.length; i++) widths[i] *= scale;
        }
        return widths;
    }

    /**
     * Each cell's height is resolved at its spanned width and split evenly over its rows. For
     * example, a 90-tall cell spanning three rows contributes 30 to each. Every row takes the
     * largest contribution.
     */
    float[] tableRowHeights(TableModel model, float[] widths, float spacing, float availableHeight) {
        float[] heights = new float[model.rows.size()];
        for (TableCellPlacement placement : model.cells) {
            int endColumn = Math.min(widths.length, placement.column + placement.columnSpan);
            float width = spanSize(widths, placement.column, endColumn, spacing);
            BoxSize size = resolveSize(placement.cell, width, availableHeight, width, Float.NaN, false);
            float contribution = size.height / placement.rowSpan;
            for (int row = placement.row; row < Math.min(heights.length, placement.row + placement.rowSpan); row++) heights[row] = Math.max(heights[row], contribution);
            TableRowInfo info = model.rows.get(placement.row);
            // The row's baseline becomes the largest cell baseline capped at that cell's height.
            // The row entry is replaced in model.rows so that layoutTable can read it afterwards.
            float baseline = Math.min(size.height, measure(placement.cell).baseline());
            model.rows.set(placement.row, new TableRowInfo(info.row, info.section, info.cells, Math.max(info.baseline, baseline)));
        }
        // A row that gets no positive height from its cells falls back to its own measured max
        // height, but never less than 1.
        for (int row = 0; row < heights.length; row++) if (heights[row] <= 0.0001f) heights[row] = Math.max(1f, measure(model.rows.get(row).row).maxHeight());
        return heights;
    }
}
