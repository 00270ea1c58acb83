/*
 * Lays out a component's children according to its display value, then calls the component's
 * completion hook once the switch returns. In-flow children are placed by a vertical cursor in
 * block flow, by a row or column cursor or anchoring in retained mode, or by greedy line wrapping
 * for inline-level runs. Out-of-flow children are collected along the way and handed to
 * layoutPositioned only after the in-flow pass. Inline lines are sized from ascent and descent and
 * each item is placed by its vertical-align. List items can pull their marker out of the flow and
 * align it to the first principal baseline.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.layout.GuiVerticalAlign;
import com.lannonia.api.gui.style.GuiDirection;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.List;

abstract class ModernGuiLayoutFlow extends ModernGuiLayoutStructured {

    /**
     * The child scope is computed once before dispatch and shared by every branch. CONTENTS clears
     * the parent's own layout using its measured size but still lays its children out as a block.
     * NONE and TABLE_COLUMN only clear children. Captions, row groups and rows reuse block flow
     * here.
     */
    @Override void layoutChildren(GuiComponent<?> parent, LayoutScope scope) {
        GuiDisplay display = display(parent);
        LayoutScope childScope = nextScope(parent, scope);
        switch (display) {
            case NONE -> clearChildren(parent, GuiDisplay.NONE);
            case CONTENTS -> { parent.clearModernLayout(GuiDisplay.CONTENTS, measure(parent)); layoutBlock(parent, childScope); }
            case RETAINED -> layoutRetained(parent, childScope);
            case BLOCK, FLOW_ROOT -> layoutBlock(parent, childScope);
            case LIST_ITEM -> layoutListItem(parent, childScope);
            case INLINE -> layoutInlineContainer(parent, childScope);
            case FLEX, INLINE_FLEX -> layoutFlex(parent, childScope);
            case GRID, INLINE_GRID -> layoutGrid(parent, childScope);
            case TABLE, INLINE_TABLE -> layoutTable(parent, childScope);
            case MULTI_COLUMN -> layoutMultiColumn(parent, childScope);
            case PAGED -> layoutPaged(parent, childScope);
            case TABLE_CELL -> layoutTableCell(parent, childScope);
            case TABLE_CAPTION -> layoutBlock(parent, childScope);
            case TABLE_ROW_GROUP, TABLE_HEADER_GROUP, TABLE_FOOTER_GROUP, TABLE_ROW -> layoutBlock(parent, childScope);
            case TABLE_COLUMN -> clearChildren(parent, GuiDisplay.TABLE_COLUMN);
        }
        parent.onModernLayoutComplete();
    }

    /**
     * Child size is always resolved against the full content box, not the space left after the
     * cursor. In FLOW_ROW and FLOW_COLUMN the animated x and y offsets shift a child, and the next
     * cursor is read from that child's laid-out bounds, so the offset also carries on to later
     * siblings. ABSOLUTE and STACK never move a cursor, so their children overlap inside the
     * content box.
     */
    void layoutRetained(GuiComponent<?> parent, LayoutScope scope) {
        List<GuiComponent<?>> children = participants(parent);
        List<GuiComponent<?>> positioned = new ArrayList<>();
        GuiBox content = childContentBox(parent);
        float cursorX = content.x, cursorY = content.y;
        for (GuiComponent<?> child : children) {
            if (outOfFlow(child)) { positioned.add(child); continue; }
            GuiInsets margin = margins(child);
            switch (parent.childLayout()) {
                case FLOW_ROW -> {
                    BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, false);
                    float x = cursorX + margin.left + child.animatedProperties().x;
                    float y = cursorY + margin.top + child.animatedProperties().y;
                    arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
                    // Reads bounds written by the arrange call just above, so the order matters.
                    // Example: outer right 60 and childGap 4 put the next child at x 64.
                    cursorX = child.layoutOuterBounds().right() + parent.childGap();
                }
                case FLOW_COLUMN -> {
                    BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, false);
                    float x = cursorX + margin.left + child.animatedProperties().x;
                    float y = cursorY + margin.top + child.animatedProperties().y;
                    arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
                    cursorY = child.layoutOuterBounds().bottom() + parent.childGap();
                }
                case ABSOLUTE, STACK -> {
                    BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, false);
                    GuiBox box = LayoutMath.anchoredBox(content, child.layout().anchor,
                            child.animatedProperties().x, child.animatedProperties().y, size.width, size.height);
                    arrange(child, box, scope, -1, -1, -1, null);
                }
            }
        }
        layoutPositioned(positioned, parent, scope);
    }

    @Override void layoutBlock(GuiComponent<?> parent, LayoutScope scope) {
        layoutBlockParticipants(parent, scope, participants(parent));
    }

    /**
     * With no marker, or with an INSIDE list-style position, the marker flows like any other
     * child. Otherwise the marker is left out of the flow and placed beside the content box.
     */
    void layoutListItem(GuiComponent<?> parent, LayoutScope scope) {
        List<GuiComponent<?>> children = participants(parent);
        GuiComponent<?> marker = marker(children);
        if (marker == null || style(parent).get(GuiStyleProperties.LIST_STYLE_POSITION) == GuiListStylePosition.INSIDE) {
            layoutBlockParticipants(parent, scope, children, true); return;
        }
        List<GuiComponent<?>> principalChildren = children.stream().filter(child -> child != marker).toList();
        // Principal children are arranged first so that their fragments exist when the marker's
        // baseline is matched below.
        layoutBlockParticipants(parent, scope, principalChildren, true);
        GuiBox content = childContentBox(parent);
        GuiIntrinsicSize intrinsic = measure(marker);
        BoxSize size = resolveSize(marker, content.width, content.height, Float.NaN, Float.NaN, true);
        float gap = style(parent).get(GuiStyleProperties.MARKER_GAP).floatValue();
        GuiDirection direction = style(parent).get(GuiStyleProperties.DIRECTION);
        // MATCH_PARENT takes the grandparent's direction only when that component has a computed
        // style; otherwise the item's own direction stays.
        if (style(parent).get(GuiStyleProperties.MARKER_SIDE) == GuiMarkerSide.MATCH_PARENT
                && parent.parent() != null && parent.parent().computedStyle().isPresent()) {
            direction = style(parent.parent()).get(GuiStyleProperties.DIRECTION);
        }
        // Left-to-right puts the marker's right edge a gap left of the content box; right-to-left
        // starts it a gap past the right edge.
        float x = direction == GuiDirection.RIGHT_TO_LEFT
                ? content.right() + gap : content.x - gap - size.width;
        float baseline = Math.min(size.height, intrinsic.baseline());
        float principalBaseline = firstPrincipalBaseline(principalChildren, content.y + baseline);
        // Lines the marker's baseline up with the first principal baseline, but never above the
        // content top. Example: content.y 100, marker height 12 with baseline 9, principal
        // baseline 110 gives y = max(100, 101) = 101. With no fragments the fallback gives y =
        // content.y.
        float y = Math.max(content.y, principalBaseline - baseline);
        arrange(marker, new GuiBox(x, y, size.width, size.height), scope, 0, -1, -1, null);
    }

    void layoutBlockParticipants(
            GuiComponent<?> parent,
            LayoutScope scope,
            List<GuiComponent<?>> children
    ) {
        layoutBlockParticipants(parent, scope, children, false);
    }

    /**
     * Block-level children stack downward from the content top, with blockGap added after each
     * one. Maximal runs of consecutive inline-level children become line boxes. lineIndex carries
     * across runs, so line numbers keep counting through the whole parent. When defaultListInline
     * is set, retained text and some pseudo-elements count as inline too.
     */
    void layoutBlockParticipants(
            GuiComponent<?> parent,
            LayoutScope scope,
            List<GuiComponent<?>> children,
            boolean defaultListInline
    ) {
        List<GuiComponent<?>> positioned = new ArrayList<>();
        GuiBox content = childContentBox(parent);
        float cursorY = content.y;
        float blockGap = gap(parent, true, content.height);
        int lineIndex = 0;
        int cursor = 0;
        while (cursor < children.size()) {
            GuiComponent<?> child = children.get(cursor);
            if (outOfFlow(child)) { positioned.add(child); cursor++; continue; }
            if (!inlineLevel(child) && !(defaultListInline && defaultListInline(child))) {
                // A finite result means a remembered placement was reused and gives the new
                // cursor. Anything else falls through to a full layout, which is then remembered
                // against the starting cursor.
                float reusedCursorY = reuseBlockFlowLeaf(child, content, cursorY, blockGap, defaultListInline);
                if (Float.isFinite(reusedCursorY)) {
                    cursorY = reusedCursorY;
                    cursor++;
                    continue;
                }
                float previousCursorY = cursorY;
                GuiInsets margin = margins(child);
                float availableWidth = Math.max(0f, content.width - margin.horizontal());
                // Available height shrinks as the cursor moves down and is clamped at zero once
                // the cursor passes the content bottom.
                BoxSize size = resolveSize(
                        child, availableWidth,
                        Math.max(0f, content.bottom() - cursorY),
                        Float.NaN, Float.NaN, false);
                float x = content.x + margin.left, y = cursorY + margin.top;
                arrange(child, new GuiBox(x, y, size.width, size.height), scope, -1, -1, -1, null);
                cursorY = child.layoutOuterBounds().bottom() + blockGap;
                rememberBlockFlowLeaf(child, content, previousCursorY, blockGap, defaultListInline, cursorY);
                cursor++;
                continue;
            }
            List<GuiComponent<?>> run = new ArrayList<>();
            while (cursor < children.size()) {
                GuiComponent<?> next = children.get(cursor);
                // Out-of-flow children inside a run are diverted without ending the run.
                if (outOfFlow(next)) { positioned.add(next); cursor++; continue; }
                if (!inlineLevel(next) && !(defaultListInline && defaultListInline(next))) break;
                run.add(next);
                cursor++;
            }
            InlineResult result = layoutInlineRun(run, content, cursorY, scope, lineIndex);
            cursorY = result.bottom;
            lineIndex = result.nextLineIndex;
        }
        layoutPositioned(positioned, parent, scope);
    }

    /**
     * Only components with RETAINED display qualify. These are text components, or BEFORE, AFTER
     * or MARKER pseudo-elements.
     */
    boolean defaultListInline(GuiComponent<?> component) {
        if (display(component) != GuiDisplay.RETAINED) return false;
        if (component instanceof TextComponent) return true;
        return component instanceof GuiPseudoElementComponent pseudo
                && (pseudo.pseudoElement().equals(GuiPseudoElement.BEFORE)
                || pseudo.pseudoElement().equals(GuiPseudoElement.AFTER)
                || pseudo.pseudoElement().equals(GuiPseudoElement.MARKER));
    }

    /**
     * Returns the baseline of the first fragment of the first child that has any fragments.
     * Children without fragments are skipped.
     */
    static float firstPrincipalBaseline(List<GuiComponent<?>> children, float fallback) {
        for (GuiComponent<?> child : children) {
            if (!child.layoutFragments().isEmpty()) return ((GuiLayoutFragment) child.layoutFragments().getFirst()).baseline();
        }
        return fallback;
    }

    /**
     * Returns the first MARKER pseudo-element in list order, or null when there is none.
     */
    static GuiComponent<?> marker(List<GuiComponent<?>> children) {
        for (GuiComponent<?> child : children) {
            if (child instanceof GuiPseudoElementComponent pseudo
                    && pseudo.pseudoElement().equals(GuiPseudoElement.MARKER)) return child;
        }
        return null;
    }

    /**
     * Uses the parent's laid-out content bounds rather than childContentBox. Lines start at its
     * top, and the returned bottom is not used.
     */
    void layoutInlineContainer(GuiComponent<?> parent, LayoutScope scope) {
        layoutInlineRun(participants(parent).stream().filter(child -> !outOfFlow(child)).toList(),
                parent.layoutContentBounds(), parent.layoutContentBounds().y, scope, 0);
        List<GuiComponent<?>> positioned = participants(parent).stream().filter(this::outOfFlow).toList();
        layoutPositioned(positioned, parent, scope);
    }

    /**
     * Greedy wrapping with no gap between items, so a line's width is the sum of its items' outer
     * widths. The wrap test runs before an item is added, so the first item on a line is kept even
     * if it is wider than the content. Example: width 100 with items 60 and 50 gives 110 > 100, so
     * the second item opens a new line. An empty run returns startY and firstLine unchanged.
     */
    InlineResult layoutInlineRun(
            List<GuiComponent<?>> run, GuiBox content, float startY, LayoutScope scope, int firstLine
    ) {
        if (run.isEmpty()) return new InlineResult(startY, firstLine);
        float gap = 0f;
        float cursorX = content.x, cursorY = startY;
        int lineIndex = firstLine;
        List<InlineItem> line = new ArrayList<>();
        float lineWidth = 0f;
        for (GuiComponent<?> child : run) {
            GuiIntrinsicSize intrinsic = measure(child);
            GuiInsets margin = margins(child);
            // Each item is sized against the full content width, not the width left on the line.
            BoxSize size = resolveSize(child, content.width, content.height, Float.NaN, Float.NaN, true);
            float outerWidth = size.width + margin.horizontal();
            // wrap before admitting
            if (!line.isEmpty() && lineWidth + gap + outerWidth > content.width + .0001f) {
                cursorY = arrangeInlineLine(line, content, cursorY, lineIndex++, scope);
                line.clear();
                lineWidth = 0f;
                cursorX = content.x;
            }
            // The recorded cursorX is not used for placement; arrangeInlineLine recomputes x from
            // content.x.
            line.add(new InlineItem(child, intrinsic, size, margin, cursorX));
            lineWidth += (line.size() == 1 ? 0f : gap) + outerWidth;
            cursorX = content.x + lineWidth;
        }
        if (!line.isEmpty()) cursorY = arrangeInlineLine(line, content, cursorY, lineIndex++, scope);
        return new InlineResult(cursorY, lineIndex);
    }

    /**
     * Ascent is the baseline, clamped to the item height, plus the top margin. Descent is the rest
     * plus the bottom margin. The line height is the larger of the tallest outer height and the
     * greatest ascent plus the greatest descent. Example: items 20 high with baseline 15 and 10
     * high with baseline 4 give ascent 15, descent 6, line height 21. Items are then packed left
     * to right from content.x with only their margins between them.
     */
    float arrangeInlineLine(
            List<InlineItem> line, GuiBox content, float y, int lineIndex, LayoutScope scope
    ) {
        float maxAscent = 0f, maxDescent = 0f, lineHeight = 0f;
        for (InlineItem item : line) {
            float baseline = Math.min(item.size.height, item.intrinsic.baseline());
            maxAscent = Math.max(maxAscent, baseline + item.margin.top);
            maxDescent = Math.max(maxDescent, item.size.height - baseline + item.margin.bottom);
            lineHeight = Math.max(lineHeight, item.size.height + item.margin.vertical());
        }
        lineHeight = Math.max(lineHeight, maxAscent + maxDescent);
        float x = content.x;
        for (InlineItem item : line) {
            float baseline = Math.min(item.size.height, item.intrinsic.baseline());
            // The baseline passed in includes the top margin, and the margin is added back to the
            // box's y. With BASELINE this puts the item's baseline exactly at lineY + maxAscent.
            float itemY = verticalAlignOffset(item.component, y, lineHeight, maxAscent, baseline + item.margin.top, item.size.height, content.height);
            x += item.margin.left;
            arrange(item.component, new GuiBox(x, itemY + item.margin.top, item.size.width, item.size.height),
                    scope, lineIndex, -1, -1, null);
            x += item.size.width + item.margin.right;
        }
        return y + lineHeight;
    }

    /**
     * Returns the y where an item's margin box starts. A length or percentage offset is resolved
     * against percentageBasis and raises the item by that amount; for example, lineY 0, maxAscent
     * 15, baseline 4 and offset 3 give 8. SUB and SUPER shift the baseline position by 18% and 28%
     * of the item height.
     */
    float verticalAlignOffset(
            GuiComponent<?> component, float lineY, float lineHeight, float maxAscent,
            float baseline, float itemHeight, float percentageBasis
    ) {
        GuiVerticalAlign align = style(component).get(GuiStyleProperties.VERTICAL_ALIGN);
        if (align instanceof GuiVerticalAlign.Offset offset) {
            float resolved = resolveLength(offset.length(), percentageBasis, 0f, 0f, false);
            return lineY + maxAscent - baseline - resolved;
        }
        // Any value that is not an Offset is cast to a keyword here.
        return switch ((GuiVerticalAlign.Keyword) align) {
            case TOP, TEXT_TOP -> lineY;
            case MIDDLE -> lineY + (lineHeight - itemHeight) * .5f;
            case BOTTOM, TEXT_BOTTOM -> lineY + lineHeight - itemHeight;
            case SUB -> lineY + maxAscent - baseline + itemHeight * .18f;
            case SUPER -> lineY + maxAscent - baseline - itemHeight * .28f;
            case BASELINE -> lineY + maxAscent - baseline;
        };
    }

}
