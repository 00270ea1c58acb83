/*
 * Lays out component trees in a managed view and checks the resulting border boxes. Each test
 * hands a method name to Host.run, which calls it. The method builds containers, opens them with
 * Host.open, runs one Host.frame so layout happens, then reads geometry through box. boxes makes
 * boxes 10 tall, so wrapped lines and flex lines sit 10 apart, and row makes a flex container of a
 * given width. The AfterEach hook closes the Host.
 */
package com.lannonia.gui.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.MultiColumnComponent;
import com.lannonia.api.gui.TableCellComponent;
import com.lannonia.api.gui.TableComponent;
import com.lannonia.api.gui.TableRowComponent;
import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiAspectRatio;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiColumnSpan;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiGridAutoFlow;
import com.lannonia.api.gui.layout.GuiGridPlacement;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.layout.GuiPositionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Grid track sizing and spans, weighted flex grow/shrink, wrapping, order and justify, percent/calc/min/max lengths, box sizing,
 *  aspect ratio and absolute insets, laid out in a managed view. */
class GuiLayoutRulesTest {
    @AfterEach
    void reset() throws Throwable {
        Host.close();
    }

    @Test
    void boxesFollowGridFlexSizingAndPositionRules() throws Throwable {
        // Host.close between the two runs lets placement open its own view.
        Host.run(getClass(), "layout");
        Host.close();
        Host.run(getClass(), "placement");
    }

    void layout() throws Throwable {
        ContainerComponent[] cells = boxes(4);
        // Columns are 100 px, 1fr, 2fr and 10% of 400, which is 40, with 10 px gaps between them.
        ContainerComponent grid = new ContainerComponent().display(GuiDisplay.GRID).width(GuiLength.pixels(400))
                .columnGap(GuiLength.pixels(10)).gridTemplate(GuiGridTemplate.builder().columns(GuiGridTrack.pixels(100),
                        GuiGridTrack.fraction(1), GuiGridTrack.fraction(2), GuiGridTrack.percent(10)).build());
        for (ContainerComponent cell : cells) grid.add(cell.height(GuiLength.pixels(20)));

        ContainerComponent[] grown = boxes(3);
        // Bases of 300 in all leave 300 of the 600 free, split 1:2 as 100 and 200. The growing
        // items end 200 and 300 wide, and the fixed third starts at 500.
        ContainerComponent grow = row(600).add(grown[0].flexBasis(GuiLength.pixels(100)).flexGrow(1))
                .add(grown[1].flexBasis(GuiLength.pixels(100)).flexGrow(2)).add(grown[2].width(GuiLength.pixels(100)));
        ContainerComponent[] shrunk = boxes(2);
        // 150 plus 150 overflows 200 by 100. Weights 1 x 150 and 3 x 150 give 150 and 450 out of
        // 600.
        ContainerComponent shrink = row(200).add(shrunk[0].width(GuiLength.pixels(150)).flexShrink(1))
                .add(shrunk[1].width(GuiLength.pixels(150)).flexShrink(3));
        ContainerComponent[] wrapped = boxes(3);
        // Two 100-wide items fit in 250, so the third wraps to a new line at the same x, 10 lower.
        ContainerComponent wrap = row(250).flexWrap(GuiFlexWrap.WRAP);
        for (ContainerComponent item : wrapped) wrap.add(item.width(GuiLength.pixels(100)));

        ContainerComponent[] sized = boxes(3);
        // 50% of 600 is 300, and calc(10, 50) comes out as 10 plus 50%, which is 310. The third
        // box's 50% is capped at 200 by max, then raised to 250 by min.
        ContainerComponent block = new ContainerComponent().width(GuiLength.pixels(600))
                .add(sized[0].width(GuiLength.percent(50))).add(sized[1].width(GuiLength.calc(10, 50)))
                .add(sized[2].width(GuiLength.percent(50)).maxWidth(GuiLength.pixels(200)).minWidth(GuiLength.pixels(250)));
        // A fixed-height flex column stacks the test containers one below another.
        Host.open(root -> root.add(new ContainerComponent()
                .display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.COLUMN).height(GuiLength.pixels(1000))
                .add(grid).add(grow).add(shrink).add(wrap).add(block)));
        Host.frame();

        // 400 - 3 gaps - 100 - 10% (40) leaves 230 for 1fr + 2fr
        assertEquals(0f, box(cells[0]).x(), 0.01f);
        assertEquals(100f, box(cells[0]).width(), 0.01f);
        assertEquals(110f, box(cells[1]).x(), 0.01f);
        assertEquals(230f / 3f, box(cells[1]).width(), 0.01f);
        assertEquals(460f / 3f, box(cells[2]).width(), 0.01f);
        // Each x adds the widths and 10 gaps before it: 110 plus 76.67 plus 10 gives 196.67 for
        // the third column, and 196.67 plus 153.33 plus 10 gives 360.
        assertEquals(360f, box(cells[3]).x(), 0.01f);
        assertEquals(40f, box(cells[3]).width(), 0.01f);

        assertEquals(200f, box(grown[0]).width(), 0.01f);
        assertEquals(300f, box(grown[1]).width(), 0.01f);
        assertEquals(100f, box(grown[2]).width(), 0.01f);
        assertEquals(500f, box(grown[2]).x(), 0.01f);
        // 100 too much, taken in proportion to shrink x base size: 25 and 75
        assertEquals(125f, box(shrunk[0]).width(), 0.01f);
        assertEquals(75f, box(shrunk[1]).width(), 0.01f);
        assertEquals(box(wrapped[0]).y(), box(wrapped[1]).y(), 0.01f);
        assertEquals(0f, box(wrapped[2]).x() - box(wrapped[0]).x(), 0.01f);
        assertEquals(box(wrapped[0]).y() + 10f, box(wrapped[2]).y(), 0.01f);

        assertEquals(300f, box(sized[0]).width(), 0.01f);
        assertEquals(310f, box(sized[1]).width(), 0.01f);
        // min wins over max, as in CSS
        assertEquals(250f, box(sized[2]).width(), 0.01f);
    }

    void placement() throws Throwable {
        // With content box sizing, padding 10 on each side adds to the size: 100 plus 20 wide, 20
        // plus 20 tall.
        ContainerComponent content = new ContainerComponent().width(GuiLength.pixels(100)).height(GuiLength.pixels(20)).padding(10)
                .boxSizing(GuiBoxSizing.CONTENT_BOX);
        // Without a box sizing set, the padding stays inside the 100 width.
        ContainerComponent border = new ContainerComponent().width(GuiLength.pixels(100)).height(GuiLength.pixels(20)).padding(10);
        // The height follows the 2:1 ratio from width 200, giving 100.
        ContainerComponent ratio = new ContainerComponent().width(GuiLength.pixels(200)).autoHeight().aspectRatio(GuiAspectRatio.of(2, 1));
        ContainerComponent[] ordered = boxes(3);
        // Items sort by order: the one with none set first, then order 1, then order 2. Three
        // widths of 50 leave 250 free, split into two gaps of 125, so x is 0, 175 and 350.
        ContainerComponent spaced = row(400).justifyContent(GuiAlignment.SPACE_BETWEEN)
                .add(ordered[0].width(GuiLength.pixels(50)).order(2)).add(ordered[1].width(GuiLength.pixels(50)).order(1))
                .add(ordered[2].width(GuiLength.pixels(50)));
        // Three 1fr columns share 300 less two 10 gaps, 93.333 each. The item starts in the second
        // column at 103.333 and spans two columns plus a gap, 196.667.
        ContainerComponent spanned = new ContainerComponent().height(GuiLength.pixels(10))
                .gridPlacement(GuiGridPlacement.span(1, 2, 1, 2));
        ContainerComponent grid = new ContainerComponent().display(GuiDisplay.GRID).width(GuiLength.pixels(300))
                .columnGap(GuiLength.pixels(10)).gridTemplate(GuiGridTemplate.builder()
                        .columns(GuiGridTrack.repeat(3, GuiGridTrack.fraction(1))).build()).add(spanned);
        // Offsets are measured from the relative parent: top 5, left 10% of 400, which is 40, and
        // width 25% of 400, which is 100.
        ContainerComponent absolute = new ContainerComponent().position(GuiPositionType.ABSOLUTE)
                .inset(GuiLength.pixels(5), GuiLength.auto(), GuiLength.auto(), GuiLength.percent(10))
                .width(GuiLength.percent(25)).height(GuiLength.pixels(10));
        ContainerComponent relative = new ContainerComponent().position(GuiPositionType.RELATIVE)
                .width(GuiLength.pixels(400)).height(GuiLength.pixels(100)).add(absolute);
        Host.open(root -> root.add(new ContainerComponent()
                .display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.COLUMN).height(GuiLength.pixels(1000))
                .alignItems(GuiAlignment.START)
                .add(content).add(border).add(ratio).add(spaced).add(grid).add(relative)));
        Host.frame();

                assertEquals(120f, box(content).width(), 0.01f);
        assertEquals(40f, box(content).height(), 0.01f);
        assertEquals(100f, box(border).width(), 0.01f);
        assertEquals(100f, box(ratio).height(), 0.01f);
        assertEquals(0f, box(ordered[2]).x(), 0.01f);
        assertEquals(175f, box(ordered[1]).x(), 0.01f);
        assertEquals(350f, box(ordered[0]).x(), 0.01f);
        assertEquals(box(grid).x() + 103.333f, box(spanned).x(), 0.01f);
        assertEquals(196.667f, box(spanned).width(), 0.01f);
        assertEquals(box(relative).x() + 40f, box(absolute).x(), 0.01f);
        assertEquals(box(relative).y() + 5f, box(absolute).y(), 0.01f);
        assertEquals(100f, box(absolute).width(), 0.01f);
    }

    @Test
    void autoHeightContainersTakeTheirChildrenFixedSizes() throws Throwable {
        Host.run(getClass(), "fixedChildren");
    }

    void fixedChildren() throws Throwable {
        // Stacked children give the auto height 50 plus 40, which is 90. The flex column gets the
        // same, and its second child keeps its fixed 40.
        ContainerComponent column = new ContainerComponent().flowColumn().width(300)
                .add(new ContainerComponent().size(100, 50)).add(new ContainerComponent().size(120, 40));
        ContainerComponent item = new ContainerComponent().size(120, 40);
        ContainerComponent flex = new ContainerComponent().display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.COLUMN)
                .width(300).add(new ContainerComponent().size(100, 50)).add(item);
        Host.open(root -> root.add(column).add(flex));
        Host.frame();

        assertEquals(90f, box(column).height(), 0.01f);
        assertEquals(90f, box(flex).height(), 0.01f);
        assertEquals(40f, box(item).height(), 0.01f);
    }

    @Test
    void anAutoWidthTableSumsItsCellsAlongARow() throws Throwable {
        Host.run(getClass(), "autoTable");
    }

    void autoTable() throws Throwable {
        TableCellComponent right = new TableCellComponent();
        // With spacing 0 the auto width is 100 plus 70, which is 170, and the second cell starts
        // 100 in.
        TableComponent table = new TableComponent().spacing(0);
        table.add(new TableRowComponent().add(new TableCellComponent().add(new ContainerComponent().size(100, 50)))
                .add(right.add(new ContainerComponent().size(70, 50))));
        Host.open(root -> root.add(table));
        Host.frame();

        assertEquals(170f, box(table).width(), 0.01f);
        assertEquals(100f, box(right).x() - box(table).x(), 0.01f);
    }

    @Test
    void anAutoHeightGridIsAsTallAsItsFixedRowTracks() throws Throwable {
        Host.run(getClass(), "fixedRows");
    }

    void fixedRows() throws Throwable {
        // Two fixed rows and a 5 gap make 50 plus 5 plus 30, which is 85, and the next block
        // starts right under.
        ContainerComponent grid = new ContainerComponent().display(GuiDisplay.GRID).rowGap(GuiLength.pixels(5))
                .gridTemplate(GuiGridTemplate.builder().rows(GuiGridTrack.pixels(50), GuiGridTrack.pixels(30)).build())
                .add(new ContainerComponent()).add(new ContainerComponent());
        ContainerComponent next = new ContainerComponent().height(GuiLength.pixels(10));
        Host.open(root -> root.add(new ContainerComponent().display(GuiDisplay.BLOCK).add(grid).add(next)));
        Host.frame();

        assertEquals(85f, box(grid).height(), 0.01f);
        assertEquals(box(grid).y() + 85f, box(next).y(), 0.01f);
    }

    @Test
    void balancedColumnsCountTheColumnGap() throws Throwable {
        Host.run(getClass(), "balancedColumns");
    }

    void balancedColumns() throws Throwable {
        MultiColumnComponent multi = new MultiColumnComponent().columns(3);
        ContainerComponent[] items = new ContainerComponent[9];
        for (int i = 0; i < 9; i++) multi.add(items[i] = new ContainerComponent().height(GuiLength.pixels(40)));
        // 340 less two 20 gaps leaves 300 for three columns. In the check, i / 3 is integer
        // division, so items 0 to 2 expect 0, 3 to 5 expect 120, and 6 to 8 expect 240.
        Host.open(root -> root.add(multi.columnGap(GuiLength.pixels(20)).width(GuiLength.pixels(340))));
        Host.frame();

        // columns 100 wide, 120 apart: three boxes in each
        for (int i = 0; i < 9; i++) assertEquals(i / 3 * 120f, box(items[i]).x() - box(multi).x(), 0.01f);
    }

    @Test
    void columnFlowFillsGridColumnsAndAutoPlacementWrapsPastTakenCells() throws Throwable {
        Host.run(getClass(), "autoPlacement");
    }

    void autoPlacement() throws Throwable {
        ContainerComponent[] down = boxes(3);
        // With column auto flow and two rows of 20, items fill a column top to bottom before the
        // next one.
        ContainerComponent columnFlow = new ContainerComponent().display(GuiDisplay.GRID).width(GuiLength.pixels(200))
                .gridAutoFlow(GuiGridAutoFlow.COLUMN).gridTemplate(GuiGridTemplate.builder()
                        .columns(GuiGridTrack.pixels(100), GuiGridTrack.pixels(100))
                        .rows(GuiGridTrack.pixels(20), GuiGridTrack.pixels(20)).build());
        for (ContainerComponent item : down) columnFlow.add(item);
        ContainerComponent[] wrapped = boxes(3);
        // The first two items are placed explicitly, and the third has no placement, so it goes to
        // the first free cell.
        ContainerComponent rowFlow = new ContainerComponent().display(GuiDisplay.GRID).width(GuiLength.pixels(200))
                .gridTemplate(GuiGridTemplate.builder().columns(GuiGridTrack.pixels(100), GuiGridTrack.pixels(100))
                        .rows(GuiGridTrack.pixels(10), GuiGridTrack.pixels(10)).build())
                .add(wrapped[0].gridPlacement(GuiGridPlacement.cell(1, 2))).add(wrapped[1].gridPlacement(GuiGridPlacement.cell(1, 1)))
                .add(wrapped[2]);
        Host.open(root -> root.add(new ContainerComponent().display(GuiDisplay.BLOCK).add(columnFlow).add(rowFlow)));
        Host.frame();

        // column flow: the second item goes below the first, the third starts the second column
        assertEquals(box(down[0]).x(), box(down[1]).x(), 0.01f);
        assertEquals(box(down[0]).y() + 20f, box(down[1]).y(), 0.01f);
        assertEquals(box(down[0]).x() + 100f, box(down[2]).x(), 0.01f);
        assertEquals(box(down[0]).y(), box(down[2]).y(), 0.01f);
        // the first row is full, so the auto item starts the second row rather than a third column
        assertEquals(box(wrapped[1]).x(), box(wrapped[2]).x(), 0.01f);
        assertEquals(box(wrapped[1]).y() + 10f, box(wrapped[2]).y(), 0.01f);
    }

    @Test
    void aWrappingReversedFlexRowKeepsTheFirstItemsOnTheFirstLine() throws Throwable {
        Host.run(getClass(), "reversedWrap");
    }

    void reversedWrap() throws Throwable {
        ContainerComponent[] items = boxes(3);
        // The first line's items run from the right edge of 250: item 0 at 250 minus 100, which is
        // 150, and item 1 at 50.
        ContainerComponent reversed = row(250).flexDirection(GuiFlexDirection.ROW_REVERSE).flexWrap(GuiFlexWrap.WRAP);
        for (ContainerComponent item : items) reversed.add(item.width(GuiLength.pixels(100)));
        Host.open(root -> root.add(reversed));
        Host.frame();

        // lines [0, 1] and [2], each laid out from the right edge
        assertEquals(box(items[0]).y(), box(items[1]).y(), 0.01f);
        assertEquals(box(items[0]).y() + 10f, box(items[2]).y(), 0.01f);
        assertEquals(box(reversed).x() + 150f, box(items[0]).x(), 0.01f);
        assertEquals(box(reversed).x() + 50f, box(items[1]).x(), 0.01f);
    }

    @Test
    void inlineBoxesAlignOnTheBaselineWhateverTheirTopMargin() throws Throwable {
        Host.run(getClass(), "inlineMargins");
    }

    void inlineMargins() throws Throwable {
        ContainerComponent plain = new ContainerComponent().display(GuiDisplay.INLINE)
                .width(GuiLength.pixels(40)).height(GuiLength.pixels(20));
        // Both inline boxes are 20 tall. The 10 top margin on the second must not shift its border
        // box off the shared baseline.
        ContainerComponent margined = new ContainerComponent().display(GuiDisplay.INLINE)
                .width(GuiLength.pixels(40)).height(GuiLength.pixels(20)).margin(10, 0, 0, 0);
        Host.open(root -> root.add(new ContainerComponent().display(GuiDisplay.BLOCK).width(GuiLength.pixels(300))
                .add(plain).add(margined)));
        Host.frame();

        assertEquals(box(plain).y(), box(margined).y(), 0.01f);
    }

    @Test
    void aSpanningItemFollowsColumnsThatEndAboveTheOrigin() throws Throwable {
        Host.run(getClass(), "spanAboveOrigin");
    }

    void spanAboveOrigin() throws Throwable {
        ContainerComponent first = new ContainerComponent().height(GuiLength.pixels(40));
        ContainerComponent spanning = new ContainerComponent().height(GuiLength.pixels(10)).columnSpan(GuiColumnSpan.ALL);
        MultiColumnComponent multi = new MultiColumnComponent().columns(2);
        // A top inset of -100 puts the multicolumn box above its relative parent's origin, so its
        // content starts at negative y.
        multi.columnGap(GuiLength.pixels(20)).width(GuiLength.pixels(300)).position(GuiPositionType.ABSOLUTE)
                .inset(GuiLength.pixels(-100), GuiLength.auto(), GuiLength.auto(), GuiLength.pixels(0));
        multi.add(first).add(spanning);
        Host.open(root -> root.add(new ContainerComponent().position(GuiPositionType.RELATIVE)
                .width(GuiLength.pixels(400)).height(GuiLength.pixels(100)).add(multi)));
        Host.frame();

        // below the first column's item and its trailing gap, though that is still above y 0
        assertEquals(box(first).y() + 60f, box(spanning).y(), 0.01f);
    }

    private static ContainerComponent row(float width) {
        // Only display and width are set, so callers add direction, wrap and justification.
        return new ContainerComponent().display(GuiDisplay.FLEX).width(GuiLength.pixels(width));
    }

    private static ContainerComponent[] boxes(int count) {
        ContainerComponent[] boxes = new ContainerComponent[count];
        // Every box is 10 tall, which the line offsets of 10 in the checks rely on.
        for (int i = 0; i < count; i++) boxes[i] = new ContainerComponent().height(GuiLength.pixels(10));
        return boxes;
    }

    private static GuiRect box(GuiComponent<?> component) {
        // Reads the border box of the first layout fragment, which is what all the assertions
        // measure.
        return component.layoutFragments().getFirst().borderBox();
    }
}
