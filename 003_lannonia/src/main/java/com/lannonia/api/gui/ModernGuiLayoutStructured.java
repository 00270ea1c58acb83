/*
 * Lays out flex containers and tables, and vertically aligns the contents of table cells. Flex
 * layout sorts the in-flow children by order, breaks them into lines, resolves each item's main
 * size, sizes and distributes the lines on the cross axis, then arranges every item; out-of-flow
 * children are positioned last. Table layout first builds a grid model with row and column spans
 * resolved, then sizes columns and rows. It then arranges the rows, cells, sections and caption at
 * the resulting offsets. tableRowHeights writes each row's baseline back into the model, so it
 * must run before rows and sections are arranged.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiBorderCollapse;
import com.lannonia.api.gui.layout.GuiBoxSizing;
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
 * Layout methods for flex and table formatting, built on helpers inherited from
 * ModernGuiLayoutFragmentation such as measure, resolveSize, arrange and layoutBlock.
 */
abstract class ModernGuiLayoutStructured extends ModernGuiLayoutFragmentation {
    /**
     * Main is the content width for a horizontal direction and the content height otherwise; cross
     * is the other dimension, and each gap is resolved against its own axis length.
     */
    void layoutFlex(GuiComponent<?> component, LayoutScope scope) {
        GuiComputedStyle style = style(component);
        GuiFlexDirection direction = style.get(GuiStyleProperties.FLEX_DIRECTION);
        GuiFlexWrap wrap = style.get(GuiStyleProperties.FLEX_WRAP);
        boolean row = direction.horizontal();
        GuiBox content = childContentBox(component);
        float main = row ? content.width : content.height;
        float cross = row ? content.height : content.width;
        float mainGap = gap(component, !row, main);
        float crossGap = gap(component, row, cross);
        List<GuiComponent<?>> absolute = new ArrayList<>();
        List<GuiComponent<?>> items = new ArrayList<>();
        for (GuiComponent<?> child : participants(component)) {
            // Out-of-flow children are kept out of line breaking, so they take no main or cross
            // space.
            if (outOfFlow(child)) {
                absolute.add(child);
                continue;
            }
            items.add(child);
        }
        // Stable sort by ORDER, with ties broken by child index. For example, children a, b, c
        // with orders 1, 0, 0 come out as b, c, a.
        items.sort(Comparator.comparingInt((GuiComponent<?> c) -> style(c).get(GuiStyleProperties.ORDER)).thenComparingInt(c -> component.childView().indexOf(c)));
        List<FlexLine> lines = new ArrayList<>();
        FlexLine line = new FlexLine();
        float hypotheticalOuterMain = 0.0f;
        for (GuiComponent<?> child : items) {
            GuiIntrinsicSize intrinsic = this.measure(child);
            GuiInsets margin = margins(child);
            GuiLength basis = style(child).get(GuiStyleProperties.FLEX_BASIS);
            // NaN forced sizes let resolveSize pick the item's own size in both axes; this
            // supplies the cross base size and, in some columns, the main base size.
            BoxSize final2D = this.resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, true);
            float baseMain = this.resolveFlexBasis(child, intrinsic, basis, main, row);
            // In a column, an item whose basis and height are both auto takes its resolved height
            // as its base main size instead of the resolveFlexBasis result.
            if (!row && basis == GuiLength.Keyword.AUTO && style(child).get(GuiStyleProperties.LAYOUT_HEIGHT) == GuiLength.Keyword.AUTO) {
                baseMain = final2D.height;
            }
            float baseCross = row ? final2D.height : final2D.width;
            FlexItem item = new FlexItem(child, intrinsic, margin, baseMain, baseCross);
            // Line breaking uses the size clamped by min and max, not the raw base size.
            float hypotheticalMain = clampFlexMain(item, baseMain, main, row);
            float outer = hypotheticalMain + (row ? margin.horizontal() : margin.vertical());
            float nextOuterMain = line.items.isEmpty() ? outer : (hypotheticalOuterMain + mainGap + outer);
            // A new line starts only if the current line already has an item and this item, plus a
            // gap, would pass main by more than 1e-4. An oversized item therefore still sits alone
            // on a line. Example: main 100, gap 10, outer sizes 40, 40, 30 give running totals 40,
            // 90 and 130, so the third item opens a second line.
            if (wrap != GuiFlexWrap.NOWRAP && !line.items.isEmpty() && nextOuterMain > main + 1.0E-4f) {
                lines.add(line);
                line = new FlexLine();
                hypotheticalOuterMain = 0.0f;
            }
            float hypotheticalContribution = (line.items.isEmpty() ? 0.0f : mainGap) + outer;
            hypotheticalOuterMain += hypotheticalContribution;
            line.add(item);
        }
        if (!line.items.isEmpty()) {
            lines.add(line);
        }
        // Items are always placed from the content start, so reversing each line after line
        // breaking is what puts its last item first. Justify is flipped to match further down.
        if (direction.reversed()) {
            for (FlexLine currentLine : lines) {
                Collections.reverse(currentLine.items);
            }
        }
        // Under wrap-reverse the first line is placed at the cross end; align-content start and
        // end are swapped below to match.
        if (wrap == GuiFlexWrap.WRAP_REVERSE) {
            Collections.reverse(lines);
        }
        float totalCross = 0.0f;
        for (FlexLine currentLine : lines) {
            // Order matters here. resolveFlexibleLengths sets targetMain. Rows then recompute
            // cross sizes at that width, which resets crossSize. Only afterwards may baseline
            // alignment enlarge the line.
            this.resolveFlexibleLengths(currentLine, main, mainGap, row);
            this.refreshWidthDependentFlexCrossSize(currentLine, row, cross);
            if (row) {
                this.resolveFlexBaseline(currentLine, style);
            }
            totalCross += currentLine.crossSize;
        }
        // n lines add n-1 cross gaps.
        totalCross += (float)Math.max(0, lines.size() - 1) * crossGap;
        float crossFree = Math.max(0.0f, cross - totalCross);
        // A single line in a nowrap container takes the whole cross size. Example: cross 200 and a
        // line of 50 give a line of 200.
        if (lines.size() == 1 && wrap == GuiFlexWrap.NOWRAP) {
            lines.getFirst().crossSize += crossFree;
            crossFree = 0.0f;
        } else if (style.get(GuiStyleProperties.ALIGN_CONTENT) == GuiAlignment.STRETCH && !lines.isEmpty() && crossFree > 1.0E-4f) {
            float extra = crossFree / (float)lines.size();
            for (FlexLine currentLine : lines) {
                currentLine.crossSize += extra;
            }
            crossFree = 0.0f;
        }
        GuiAlignment contentAlignment = style.get(GuiStyleProperties.ALIGN_CONTENT);
        if (wrap == GuiFlexWrap.WRAP_REVERSE) {
            contentAlignment = reverseStartEnd(contentAlignment);
        }
        // distribution returns the offset before the first line and the extra space between lines
        // for the chosen alignment.
        Distribution crossDistribution = distribution(contentAlignment, crossFree, lines.size(), crossGap);
        float crossCursor = (row ? content.y : content.x) + crossDistribution.start;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            FlexLine currentLine = lines.get(lineIndex);
            float usedMain = currentLine.resolvedMainSize(mainGap, row);
            // Free main space is never negative, so an overflowing line gets no justify offset.
            float mainFree = Math.max(0.0f, main - usedMain);
            GuiAlignment justify = style.get(GuiStyleProperties.JUSTIFY_CONTENT);
            if (direction.reversed()) {
                justify = reverseStartEnd(justify);
            }
            Distribution distribution = distribution(justify, mainFree, currentLine.items.size(), mainGap);
            float mainCursor = (row ? content.x : content.y) + distribution.start;
            // This runs again after the lines were stretched; because crossSize only grows through
            // Math.max, extra space already added is kept.
            float lineBaseline = row ? this.resolveFlexBaseline(currentLine, style) : 0.0f;
            for (FlexItem item : currentLine.items) {
                GuiAlignment align = style(item.component).get(GuiStyleProperties.ALIGN_SELF);
                if (align == GuiAlignment.AUTO) {
                    align = style.get(GuiStyleProperties.ALIGN_ITEMS);
                }
                // Stretch applies only when the item's cross-axis size property is auto. The
                // target is then the line cross size minus the item's cross margins.
                boolean autoCross = style(item.component).get(row ? GuiStyleProperties.LAYOUT_HEIGHT : GuiStyleProperties.LAYOUT_WIDTH) == GuiLength.Keyword.AUTO;
                float targetCross = align == GuiAlignment.STRETCH && autoCross ? Math.max(0.0f, currentLine.crossSize - (row ? item.margin.vertical() : item.margin.horizontal())) : item.cross;
                // Both axes are forced here. Min and max rules inside resolveSize can still change
                // the stretched cross size, which is read back on the next line.
                BoxSize stretchedSize = this.resolveSize(item.component, content.width, content.height, row ? item.targetMain : targetCross, row ? targetCross : item.targetMain, true);
                targetCross = row ? stretchedSize.height : stretchedSize.width;
                float outerCross = targetCross + (row ? item.margin.vertical() : item.margin.horizontal());
                // Baseline items in a row shift so that their top margin plus baseline meets the
                // line baseline, never moving up. Example: line baseline 20, item baseline 12 and
                // top margin 2 give an offset of 6. Other alignments go through alignOffset within
                // the line's cross size.
                float crossOffset = align == GuiAlignment.BASELINE && row ? Math.max(0.0f, lineBaseline - this.baselineForSize(item.component, item.targetMain, targetCross) - item.margin.top) : this.alignOffset(align, currentLine.crossSize, outerCross);
                float x = row ? mainCursor + item.margin.left : crossCursor + crossOffset + item.margin.left;
                float y = row ? crossCursor + crossOffset + item.margin.top : mainCursor + item.margin.top;
                float width = row ? item.targetMain : targetCross;
                float height = row ? targetCross : item.targetMain;
                // The line index is recorded on the arranged item; row and column stay -1.
                this.arrange(item.component, new GuiBox(x, y, width, height), scope, lineIndex, -1, -1, null);
                // The cursor advances by the item's outer main size plus the justify spacing
                // between items.
                mainCursor += item.targetMain + (row ? item.margin.horizontal() : item.margin.vertical()) + distribution.between;
            }
            crossCursor += currentLine.crossSize + crossDistribution.between;
        }
        // Out-of-flow children are handed to layoutPositioned only after every in-flow item has
        // been arranged.
        this.layoutPositioned(absolute, component, scope);
    }

    /**
     * Ascent is the largest top margin plus baseline among baseline-aligned items, and descent the
     * largest part below the baseline plus bottom margin. The line grows to at least ascent plus
     * descent. Example: item A has baseline 10 and cross 30, item B baseline 20 and cross 25;
     * ascent is 20, descent 20, so the line is at least 40. With no baseline items it returns 0
     * and leaves the line unchanged.
     */
    float resolveFlexBaseline(FlexLine line, GuiComputedStyle containerStyle) {
        float ascent = 0.0f;
        float descent = 0.0f;
        for (FlexItem item : line.items) {
            GuiAlignment align = style(item.component).get(GuiStyleProperties.ALIGN_SELF);
            if (align == GuiAlignment.AUTO) {
                align = containerStyle.get(GuiStyleProperties.ALIGN_ITEMS);
            }
            if (align != GuiAlignment.BASELINE) continue;
            float baseline = this.baselineForSize(item.component, item.targetMain, item.cross);
            ascent = Math.max(ascent, item.margin.top + baseline);
            descent = Math.max(descent, item.cross - baseline + item.margin.bottom);
        }
        line.crossSize = Math.max(line.crossSize, ascent + descent);
        return ascent;
    }

    /**
     * Only rows are handled. Each item's height is re-resolved with its width forced to
     * targetMain, so heights that depend on width follow the flexed width. The line's cross size
     * is then rebuilt from those heights plus vertical margins.
     */
    void refreshWidthDependentFlexCrossSize(FlexLine line, boolean row, float containerCrossSize) {
        if (!row) {
            return;
        }
        line.crossSize = 0.0f;
        for (FlexItem item : line.items) {
            BoxSize finalSize = this.resolveSize(item.component, item.targetMain, containerCrossSize, item.targetMain, Float.NaN, true);
            item.cross = finalSize.height;
            line.crossSize = Math.max(line.crossSize, item.cross + item.margin.vertical());
        }
    }

    void resolveFlexibleLengths(FlexLine line, float main, float mainGap, boolean row) {
        // Both sums start from the gaps between items; 3 items with gap 10 start at 20.
        float outerSum = (float)Math.max(0, line.items.size() - 1) * mainGap;
        float hypotheticalOuterSum = outerSum;
        line.crossSize = 0.0f;
        for (FlexItem item : line.items) {
            item.targetMain = item.baseMain;
            float mainMargins = row ? item.margin.horizontal() : item.margin.vertical();
            outerSum += item.baseMain + mainMargins;
            hypotheticalOuterSum += this.clampFlexMain(item, item.baseMain, main, row) + mainMargins;
            line.crossSize = Math.max(line.crossSize, item.cross + (row ? item.margin.vertical() : item.margin.horizontal()));
        }
        // Items grow when their clamped outer sizes fit in main, and shrink otherwise; this picks
        // FLEX_GROW or FLEX_SHRINK for every pass.
        boolean grow = main >= hypotheticalOuterSum;
        boolean[] frozen = new boolean[line.items.size()];
        float[] violations = new float[line.items.size()];
        // Initial free space uses unclamped base sizes; it limits distribution when the factors
        // sum below 1.
        float initialFree = main - outerSum;
        // At most items+1 passes run; the loop stops early once clamping no longer moves any item.
        for (int pass = 0; pass <= line.items.size(); ++pass) {
            float available = main - (float)Math.max(0, line.items.size() - 1) * mainGap;
            float free = available;
            float sumFlexFactors = 0.0f;
            float sumScaledShrinkFactors = 0.0f;
            for (int i = 0; i < line.items.size(); ++i) {
                FlexItem item = line.items.get(i);
                float factor = style(item.component).get(grow ? GuiStyleProperties.FLEX_GROW : GuiStyleProperties.FLEX_SHRINK);
                float allowed = this.clampFlexMain(item, item.baseMain, main, row);
                // Items with a factor near zero freeze at their clamped size. So do items whose
                // base is already past the clamp in the flex direction, such as a growing item
                // whose base exceeds its max.
                if (!frozen[i] && (factor <= 1.0E-4f || (grow ? item.baseMain > allowed : item.baseMain < allowed))) {
                    frozen[i] = true;
                    item.targetMain = allowed;
                }
                // Frozen items count at their target and unfrozen items at their base, each with
                // its main margins.
                free -= (frozen[i] ? item.targetMain : item.baseMain) + (row ? item.margin.horizontal() : item.margin.vertical());
                if (frozen[i]) continue;
                sumFlexFactors += factor;
                // Shrink weights are scaled by base size, so larger items shrink more. Example:
                // shrink 1 each, bases 100 and 50, and 30 overflow give reductions of 20 and 10.
                sumScaledShrinkFactors += grow ? factor : factor * item.baseMain;
            }
            // When the factors sum below 1, only that fraction of the initial free space is handed
            // out. Example: a single item with grow 0.5 and 100 initial free grows by 50.
            if (sumFlexFactors < 1.0f && Math.abs(initialFree * sumFlexFactors) < Math.abs(free)) {
                free = initialFree * sumFlexFactors;
            }
            float totalViolation = 0.0f;
            for (int i = 0; i < line.items.size(); ++i) {
                if (frozen[i]) continue;
                FlexItem item = line.items.get(i);
                float factor = style(item.component).get(grow ? GuiStyleProperties.FLEX_GROW : GuiStyleProperties.FLEX_SHRINK);
                float scaledFactor = grow ? factor : factor * item.baseMain;
                // With no usable weights the candidate stays at the base size.
                float candidate = item.baseMain + (sumScaledShrinkFactors > 1.0E-4f ? free * scaledFactor / sumScaledShrinkFactors : 0.0f);
                item.targetMain = this.clampFlexMain(item, candidate, main, row);
                // A positive violation means a min limit raised the item; a negative one means a
                // max limit lowered it.
                violations[i] = item.targetMain - candidate;
                totalViolation += violations[i];
            }
            if (Math.abs(totalViolation) <= 1.0E-4f) break;
            for (int i = 0; i < frozen.length; ++i) {
                // A net positive violation freezes the items raised by their min, and a net
                // negative one freezes those cut by their max. The remaining items are flexed
                // again with the space that is left.
                boolean freeze = totalViolation > 0.0f ? violations[i] > 1.0E-4f : violations[i] < -1.0E-4f;
                if (!freeze) continue;
                frozen[i] = true;
            }
        }
    }

    /**
     * Clamps a main size between the item's min and max for the main axis; an unset min defaults
     * to 0 and an unset max to infinity. Main-axis padding plus both borders go to
     * resolveConstraint along with box-sizing.
     */
    float clampFlexMain(FlexItem item, float base, float main, boolean row) {
        GuiComputedStyle style = style(item.component);
        float boxExtra = (row ? this.paddingWidth(item.component) : this.paddingHeight(item.component)) + this.borderWidth(item.component) * 2.0f;
        GuiBoxSizing boxSizing = style.get(GuiStyleProperties.BOX_SIZING);
        float minSpec = this.resolveConstraint(style.get(row ? GuiStyleProperties.MIN_WIDTH : GuiStyleProperties.MIN_HEIGHT), main, row ? item.intrinsic.minWidth() : item.intrinsic.minHeight(), row ? item.intrinsic.maxWidth() : item.intrinsic.maxHeight(), 0.0f, false, boxExtra, boxSizing);
        float maxSpec = this.resolveConstraint(style.get(row ? GuiStyleProperties.MAX_WIDTH : GuiStyleProperties.MAX_HEIGHT), main, row ? item.intrinsic.minWidth() : item.intrinsic.minHeight(), row ? item.intrinsic.maxWidth() : item.intrinsic.maxHeight(), Float.POSITIVE_INFINITY, true, boxExtra, boxSizing);
        return this.clamp(base, minSpec, maxSpec);
    }

    void layoutTable(GuiComponent<?> component, LayoutScope scope) {
        GuiBox content = childContentBox(component);
        GuiComputedStyle tableStyle = style(component);
        // Collapsed borders remove spacing; otherwise one border-spacing value serves both
        // directions.
        float hSpacing = tableStyle.get(GuiStyleProperties.BORDER_COLLAPSE) == GuiBorderCollapse.COLLAPSE ? 0.0f : tableStyle.get(GuiStyleProperties.BORDER_SPACING).floatValue();
        float vSpacing = hSpacing;
        TableModel table = this.tableModel(component);
        // A table with no rows is laid out as a plain block.
        if (table.rows.isEmpty()) {
            this.layoutBlock(component, scope);
            return;
        }
        int columnCount = Math.max(1, table.columnCount);
        float[] columnsWidths = this.tableColumnWidths(table, content.width, hSpacing, tableStyle);
        // Besides heights, this stores each row's baseline in table.rows, which the row and
        // section steps below read.
        float[] rowHeights = this.tableRowHeights(table, columnsWidths, vSpacing, content.height);
        float captionHeight = 0.0f;
        if (table.caption != null) {
            BoxSize captionSize = this.resolveSize(table.caption, content.width, content.height, content.width, Float.NaN, false);
            captionHeight = captionSize.height;
        }
        boolean captionTop = tableStyle.get(GuiStyleProperties.CAPTION_SIDE) == GuiCaptionSide.TOP;
        // A top caption pushes the rows down by its height plus one vertical spacing. A bottom
        // caption is placed one spacing below the last row.
        float y = content.y + (captionTop ? captionHeight + vSpacing : 0.0f);
        float[] columnsX = this.offsets(content.x, columnsWidths, hSpacing);
        float[] rowsY = this.offsets(y, rowHeights, vSpacing);
        if (table.caption != null) {
            float captionY = captionTop ? content.y : y + this.spanSize(rowHeights, 0, rowHeights.length, vSpacing) + vSpacing;
            this.arrange(table.caption, new GuiBox(content.x, captionY, content.width, captionHeight), scope, -1, -1, -1, null);
        }
        for (int rowIndex = 0; rowIndex < table.rows.size(); ++rowIndex) {
            TableRowInfo row = table.rows.get(rowIndex);
            float rowY = rowsY[rowIndex];
            float rowHeight = rowHeights[rowIndex];
            // Each row box spans the full content width; its baseline is passed in absolute terms
            // as the row's y plus its stored baseline.
            row.row.applyModernLayout(new GuiBox(content.x, rowY, content.width, rowHeight), this.measure(row.row), GuiDisplay.TABLE_ROW, rowY + row.baseline, -1, rowIndex, -1);
        }
        for (TableCellPlacement placement : table.cells) {
            // Spans are cut at the grid edges so the span sums stay within the width and height
            // arrays.
            int endColumn = Math.min(columnCount, placement.column + placement.columnSpan);
            int endRow = Math.min(table.rows.size(), placement.row + placement.rowSpan);
            float width = this.spanSize(columnsWidths, placement.column, endColumn, hSpacing);
            float height = this.spanSize(rowHeights, placement.row, endRow, vSpacing);
            boolean empty = placement.cell.children().isEmpty();
            // An empty cell is painted only when empty-cells is SHOW or borders collapse.
            placement.cell.tablePaintVisible(!empty || tableStyle.get(GuiStyleProperties.EMPTY_CELLS) == GuiEmptyCells.SHOW || tableStyle.get(GuiStyleProperties.BORDER_COLLAPSE) == GuiBorderCollapse.COLLAPSE);
            // A cell starts at its first column and row, and its size covers every spanned track
            // plus the spacing between them.
            this.arrange(placement.cell, new GuiBox(columnsX[placement.column], rowsY[placement.row], width, height), scope, -1, placement.row, placement.column, null);
        }
        // tableModel adds each section's rows one after another, so a section's box can run from
        // its first row to its last. A section with no rows has its layout cleared instead.
        for (TableSectionComponent section : table.sections) {
            List<Integer> rowIndexes = new ArrayList<Integer>();
            for (int rowIndex = 0; rowIndex < table.rows.size(); ++rowIndex) {
                if (table.rows.get(rowIndex).section != section) continue;
                rowIndexes.add(rowIndex);
            }
            if (rowIndexes.isEmpty()) {
                section.clearModernLayout(this.display(section), this.measure(section));
                continue;
            }
            int firstRow = rowIndexes.getFirst();
            int lastRow = rowIndexes.getLast();
            float sectionY = rowsY[firstRow];
            float sectionHeight = this.spanSize(rowHeights, firstRow, lastRow + 1, vSpacing);
            // The section's baseline is the baseline of its first row.
            section.applyModernLayout(new GuiBox(content.x, sectionY, content.width, sectionHeight), this.measure(section), this.display(section), sectionY + table.rows.get(firstRow).baseline, -1, firstRow, -1);
        }
        // Column elements only feed widths; they get cleared layout rather than a box.
        for (TableColumnComponent column : table.columns) {
            column.clearModernLayout(GuiDisplay.TABLE_COLUMN, this.measure(column));
        }
    }

    /**
     * The cell is laid out as a block first; its in-flow children with fragments are then moved
     * down as one group by vertical-align.
     */
    void layoutTableCell(GuiComponent<?> component, LayoutScope scope) {
        this.layoutBlock(component, scope);
        List<GuiComponent<?>> children = participants(component).stream().filter(child -> !outOfFlow(child) && !child.layoutFragments().isEmpty()).toList();
        if (children.isEmpty()) {
            return;
        }
        GuiBox content = childContentBox(component);
        // The occupied span runs from the earliest top of any child's first fragment to the latest
        // bottom of any last fragment.
        float top = children.stream().map(child -> child.layoutFragments().getFirst().borderBox().y()).min(Float::compare).orElse(Float.valueOf(content.y)).floatValue();
        float bottom = children.stream().map(child -> child.layoutFragments().getLast().borderBox().bottom()).max(Float::compare).orElse(Float.valueOf(top)).floatValue();
        float occupied = Math.max(0.0f, bottom - top);
        float free = Math.max(0.0f, content.height - occupied);
        // Example: content height 100 and occupied 40 leave 60 free, so middle shifts by 30 and
        // bottom by 60.
        float offset = switch (style(component).get(GuiStyleProperties.VERTICAL_ALIGN)) {
            case GuiVerticalAlign.Keyword keyword -> switch (keyword) {
                case TOP, TEXT_TOP, SUB -> 0.0f;
                case MIDDLE -> free * 0.5f;
                case BOTTOM, TEXT_BOTTOM, SUPER -> free;
                case BASELINE -> tableCellBaselineOffset(component, free);
            };
            // A length offset is resolved against the content height and kept within 0 and the
            // free space.
            case GuiVerticalAlign.Offset length -> Math.max(0.0f, Math.min(free, this.resolveLength(length.length(), content.height, 0.0f, content.height, false)));
        };
        if (offset <= 1.0E-4f) {
            return;
        }
        // Each child is re-arranged from its first fragment's border box, keeping that fragment's
        // line, row and column indexes.
        for (GuiComponent<?> child : children) {
            GuiLayoutFragment fragment = child.layoutFragments().getFirst();
            GuiRect border = fragment.borderBox();
            this.arrange(child, new GuiBox(border.x(), border.y() + offset, border.width(), border.height()), scope, fragment.lineIndex(), fragment.rowIndex(), fragment.columnIndex(), null);
        }
    }

    /**
     * Shifts the cell so that its first baseline meets its parent row's first baseline, clamped to
     * between 0 and the free space. Example: row baseline 30, cell baseline 18 and 50 free give
     * 12. It returns 0 when the parent is null or either side has no fragments.
     */
    static float tableCellBaselineOffset(GuiComponent<?> component, float free) {
        GuiComponent<?> row = component.parent();
        if (row == null || row.layoutFragments().isEmpty() || component.layoutFragments().isEmpty()) {
            return 0.0f;
        }
        float offset = row.layoutFragments().getFirst().baseline() - component.layoutFragments().getFirst().baseline();
        return Math.max(0.0f, Math.min(free, offset));
    }

    /**
     * Columns are collected, only the first caption is kept, sections are expanded into their
     * rows, and direct rows get a null section; other children are skipped.
     */
    TableModel tableModel(GuiComponent<?> table) {
        List<TableColumnComponent> columns = new ArrayList<TableColumnComponent>();
        List<TableSectionComponent> sections = new ArrayList<TableSectionComponent>();
        List<TableRowInfo> rows = new ArrayList<TableRowInfo>();
        GuiComponent<?> caption = null;
        for (GuiComponent<?> child : participants(table)) {
            if (child instanceof TableColumnComponent column) {
                columns.add(column);
                continue;
            }
            if (child instanceof TableCaptionComponent) {
                if (caption == null) {
                    caption = child;
                }
                continue;
            }
            if (child instanceof TableSectionComponent section) {
                sections.add(section);
                for (GuiComponent<?> row : participants(section)) {
                    if (!(row instanceof TableRowComponent)) continue;
                    TableRowComponent tableRow = (TableRowComponent)row;
                    rows.add(new TableRowInfo(tableRow, section, this.tableCells(tableRow), 0.0f));
                }
                continue;
            }
            if (!(child instanceof TableRowComponent)) continue;
            TableRowComponent row = (TableRowComponent)child;
            rows.add(new TableRowInfo(row, null, this.tableCells(row), 0.0f));
        }
        List<TableCellPlacement> cells = new ArrayList<TableCellPlacement>();
        // occupied[i] counts the rows, including the current one, still covered in column i by a
        // row span from above; every count drops by one at each new row. Example: a cell with
        // rowSpan 2 in column 0 sets occupied[0] to 2. At row 1 it is 1, so that row's first cell
        // moves to column 1; at row 2 it is 0.
        List<Integer> occupied = new ArrayList<Integer>();
        // The column count starts at the sum of column-element spans and grows to the widest row
        // of cells.
        int columnCount = columns.stream().mapToInt(TableColumnComponent::span).sum();
        for (int rowIndex = 0; rowIndex < rows.size(); ++rowIndex) {
            for (int i = 0; i < occupied.size(); ++i) {
                occupied.set(i, Math.max(0, occupied.get(i) - 1));
            }
            int column = 0;
            for (TableCellComponent cell : rows.get(rowIndex).cells) {
                while (column < occupied.size() && occupied.get(column) > 0) {
                    ++column;
                }
                this.ensureIntegerSlots(occupied, column + cell.columnSpan());
                // The cell keeps moving right until columnSpan consecutive slots are free.
                while (!this.slotsFree(occupied, column, cell.columnSpan())) {
                    ++column;
                    this.ensureIntegerSlots(occupied, column + cell.columnSpan());
                }
                cells.add(new TableCellPlacement(cell, rowIndex, column, cell.rowSpan(), cell.columnSpan()));
                for (int slot = column; slot < column + cell.columnSpan(); ++slot) {
                    occupied.set(slot, Math.max(occupied.get(slot), cell.rowSpan()));
                }
                column += cell.columnSpan();
                columnCount = Math.max(columnCount, column);
            }
        }
        // The model reports at least one column.
        return new TableModel(columns, sections, rows, cells, caption, Math.max(1, columnCount));
    }

    /**
     * Keeps only cell participants of the row, in their order.
     */
    List<TableCellComponent> tableCells(TableRowComponent row) {
        return participants(row).stream().filter(TableCellComponent.class::isInstance).map(TableCellComponent.class::cast).toList();
    }

    float[] tableColumnWidths(TableModel table, float availableWidth, float hSpacing, GuiComputedStyle tableStyle) {
        int columns = table.columnCount;
        // Spacing between columns is taken off first. Example: width 300, 4 columns and spacing 4
        // give 288 usable and 72 per column.
        float usable = Math.max(0.0f, availableWidth - (float)Math.max(0, columns - 1) * hSpacing);
        float[] widths = new float[columns];
        float equal = columns == 0 ? 0.0f : usable / (float)columns;
        // Fixed layout starts every column at an equal share; auto layout starts at 0.
        Arrays.fill(widths, tableStyle.get(GuiStyleProperties.TABLE_LAYOUT) == GuiTableLayout.FIXED ? equal : 0.0f);
        int col = 0;
        for (TableColumnComponent column : table.columns) {
            // A column element's width is split evenly across its span. It can only raise widths,
            // and a non-finite width is ignored.
            float desired = this.resolveLength(column.trackWidth(), usable, 0.0f, usable, false);
            for (int i = 0; i < column.span() && col < columns; ++i, ++col) {
                if (!Float.isFinite(desired)) continue;
                widths[col] = Math.max(widths[col], desired / (float)column.span());
            }
        }
        if (tableStyle.get(GuiStyleProperties.TABLE_LAYOUT) == GuiTableLayout.AUTO) {
            for (TableCellPlacement cell : table.cells) {
                GuiIntrinsicSize intrinsic = this.measure(cell.cell);
                // In auto layout each cell's max-content outer width is split evenly across the
                // columns it spans.
                float candidate = this.outerWidth(cell.cell, intrinsic.maxWidth()) / (float)cell.columnSpan;
                for (int i = cell.column; i < Math.min(columns, cell.column + cell.columnSpan); ++i) {
                    widths[i] = Math.max(widths[i], candidate);
                }
            }
        }
        // Widths are then fitted to the usable space. All zeros become equal shares, a shortfall
        // is spread evenly, and an excess is scaled down. Example: widths 50 and 100 with 120
        // usable scale by 0.8 to 40 and 80.
        float sum = ModernGuiLayoutStructured.sum(widths);
        if (sum <= 1.0E-4f) {
            Arrays.fill(widths, equal);
        } else if (sum < usable) {
            float extra = (usable - sum) / (float)columns;
            for (int i = 0; i < widths.length; ++i) {
                widths[i] += extra;
            }
        } else if (sum > usable && usable > 1.0E-4f) {
            float scale = usable / sum;
            for (int i = 0; i < widths.length; ++i) {
                widths[i] *= scale;
            }
        }
        return widths;
    }

    /**
     * Each row's height is the largest share of any cell that touches it; the row baseline is
     * updated as a side effect.
     */
    float[] tableRowHeights(TableModel table, float[] columnWidths, float vSpacing, float availableHeight) {
        float[] heights = new float[table.rows.size()];
        for (TableCellPlacement cell : table.cells) {
            int endColumn = Math.min(columnWidths.length, cell.column + cell.columnSpan);
            float width = this.spanSize(columnWidths, cell.column, endColumn, vSpacing);
            BoxSize size = this.resolveSize(cell.cell, width, availableHeight, width, Float.NaN, false);
            // A cell's height is split evenly over its rows; height 60 with rowSpan 2 asks 30 of
            // each row.
            float height = size.height / (float)cell.rowSpan;
            for (int row = cell.row; row < Math.min(heights.length, cell.row + cell.rowSpan); ++row) {
                heights[row] = Math.max(heights[row], height);
            }
            TableRowInfo info = table.rows.get(cell.row);
            // The baseline candidate is capped at the cell's height, and the row keeps the largest
            // candidate among its starting cells by replacing its TableRowInfo.
            float baseline = Math.min(size.height, this.measure(cell.cell).baseline());
            table.rows.set(cell.row, new TableRowInfo(info.row, info.section, info.cells, Math.max(info.baseline, baseline)));
        }
        // A row with no cell height falls back to its own intrinsic max height, and is never under
        // 1.
        for (int row = 0; row < heights.length; ++row) {
            if (heights[row] > 1.0E-4f) continue;
            GuiIntrinsicSize intrinsic = this.measure(table.rows.get(row).row);
            heights[row] = Math.max(1.0f, intrinsic.maxHeight());
        }
        return heights;
    }

}
