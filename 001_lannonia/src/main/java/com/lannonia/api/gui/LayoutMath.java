/*
 * Pure geometry helpers that place and inset GuiBox rectangles for layout. Each box builder comes
 * as a pair: one overload allocates a new GuiBox and delegates to the other, which writes into a
 * caller-supplied box so a caller can reuse one instance. Anchored boxes are offset from a parent
 * corner or the parent's center, flow boxes follow a running cursor along one axis, and contentBox
 * and outerBox convert between border, content and margin rectangles.
 */
package com.lannonia.api.gui;

final class LayoutMath {
    private LayoutMath() {
    }

    static GuiBox anchoredBox(GuiBox parent, GuiAnchor anchor, float xOffset, float yOffset, float width, float height) {
        GuiBox result = new GuiBox();
        anchoredBox(parent, anchor, xOffset, yOffset, width, height, result);
        return result;
    }

    /**
     * Starts from the parent's top-left plus the offsets; TOP_LEFT and any anchor without a case
     * keep that. For right or bottom anchors the box's far edge is aligned with the parent's
     * before the offset is added, so with a parent right edge of 110, width 20 and xOffset 5,
     * TOP_RIGHT gives x = 95.
     */
    static void anchoredBox(GuiBox parent, GuiAnchor anchor, float xOffset, float yOffset, float width, float height, GuiBox result) {
        float x = parent.x + xOffset;
        float y = parent.y + yOffset;
        switch (anchor) {
            case TOP_RIGHT -> x = parent.right() - width + xOffset;
            case BOTTOM_LEFT -> y = parent.bottom() - height + yOffset;
            case BOTTOM_RIGHT -> {
                x = parent.right() - width + xOffset;
                y = parent.bottom() - height + yOffset;
            }
            case CENTER -> {
                x = parent.centerX() - width * 0.5F + xOffset;
                y = parent.centerY() - height * 0.5F + yOffset;
            }
            default -> {
            }
        }
        result.set(x, y, width, height);
    }

    static GuiBox flowRowBox(GuiBox parentContent, float cursorX, float xOffset, float yOffset, GuiInsets margin, float width, float height) {
        GuiBox result = new GuiBox();
        flowRowBox(parentContent, cursorX, xOffset, yOffset, margin, width, height, result);
        return result;
    }

    /**
     * Only the cross axis comes from the parent: y is the content top plus the top margin, while x
     * follows the cursor plus the left margin; right and bottom margins are not applied here.
     */
    static void flowRowBox(GuiBox parentContent, float cursorX, float xOffset, float yOffset, GuiInsets margin, float width, float height, GuiBox result) {
        result.set(cursorX + margin.left + xOffset, parentContent.y + margin.top + yOffset, width, height);
    }

    static GuiBox flowColumnBox(GuiBox parentContent, float cursorY, float xOffset, float yOffset, GuiInsets margin, float width, float height) {
        GuiBox result = new GuiBox();
        flowColumnBox(parentContent, cursorY, xOffset, yOffset, margin, width, height, result);
        return result;
    }

    static void flowColumnBox(GuiBox parentContent, float cursorY, float xOffset, float yOffset, GuiInsets margin, float width, float height, GuiBox result) {
        result.set(parentContent.x + margin.left + xOffset, cursorY + margin.top + yOffset, width, height);
    }

    /**
     * When padding exceeds the box, width or height is clamped to zero instead of going negative.
     */
    static GuiBox contentBox(GuiBox borderBox, GuiInsets padding) {
        return new GuiBox(
                borderBox.x + padding.left,
                borderBox.y + padding.top,
                Math.max(0.0F, borderBox.width - padding.horizontal()),
                Math.max(0.0F, borderBox.height - padding.vertical())
        );
    }

    static GuiBox outerBox(GuiBox borderBox, GuiInsets margin) {
        return new GuiBox(
                borderBox.x - margin.left,
                borderBox.y - margin.top,
                borderBox.width + margin.horizontal(),
                borderBox.height + margin.vertical()
        );
    }
}
