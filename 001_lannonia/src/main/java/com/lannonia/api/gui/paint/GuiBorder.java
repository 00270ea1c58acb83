/*
 * Border of a box: four physical sides, four optional logical sides, corner radii and an optional
 * image. Physical sides and radii are never null after construction, while logical sides stay null
 * unless set. resolve maps logical sides onto physical ones for a text direction and returns a
 * border with physical sides only. isUniformSolidCircular tests for four equal solid sides with
 * uniform circular radii and no image.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.RenderColor;

import java.util.Objects;

public record GuiBorder(
        GuiBorderSide top,
        GuiBorderSide right,
        GuiBorderSide bottom,
        GuiBorderSide left,
        GuiBorderSide inlineStart,
        GuiBorderSide inlineEnd,
        GuiBorderSide blockStart,
        GuiBorderSide blockEnd,
        GuiCornerRadii radii,
        GuiBorderImage image
) {
    public GuiBorder {
        // Missing physical sides become NONE, so any physical side can be read without a null
        // check. Logical sides and the image are left as given, and resolve treats a null logical
        // side as falling back to its physical one.
        top = side(top);
        right = side(right);
        bottom = side(bottom);
        left = side(left);
        radii = radii == null ? GuiCornerRadii.ZERO : radii;
    }

    public static GuiBorder uniform(float width, GuiBorderStyle style, RenderColor color, float radius) {
        GuiBorderSide side = new GuiBorderSide(width, style, Objects.requireNonNull(color, "color"));
        // One side instance is shared by all four physical sides, and no logical sides are set.
        return new GuiBorder(side, side, side, side, null, null, null, null, GuiCornerRadii.uniform(radius), null);
    }

    public static GuiBorder solid(float width, RenderColor color, float radius) {
        return uniform(width, GuiBorderStyle.SOLID, color, radius);
    }

    public GuiBorder withRadii(GuiCornerRadii value) {
        return new GuiBorder(top, right, bottom, left, inlineStart, inlineEnd, blockStart, blockEnd, value, image);
    }

    public GuiBorder withImage(GuiBorderImage value) {
        return new GuiBorder(top, right, bottom, left, inlineStart, inlineEnd, blockStart, blockEnd, radii, value);
    }

    public GuiBorder withLogicalSides(GuiBorderSide inlineStart, GuiBorderSide inlineEnd,
                                      GuiBorderSide blockStart, GuiBorderSide blockEnd) {
        return new GuiBorder(top, right, bottom, left, inlineStart, inlineEnd, blockStart, blockEnd, radii, image);
    }

    /**
     * Logical sides take precedence over physical ones. Block start and end map to top and bottom.
     * Inline start maps to left for left-to-right text and to right for right-to-left text, and
     * inline end does the opposite. For example, rightToLeft true with only inlineStart set puts
     * that side on the right and keeps the physical left side.
     */
    public GuiBorder resolve(boolean rightToLeft) {
        GuiBorderSide resolvedTop = blockStart == null ? top : blockStart;
        GuiBorderSide resolvedBottom = blockEnd == null ? bottom : blockEnd;
        GuiBorderSide resolvedLeft = rightToLeft
                ? (inlineEnd == null ? left : inlineEnd)
                : (inlineStart == null ? left : inlineStart);
        GuiBorderSide resolvedRight = rightToLeft
                ? (inlineStart == null ? right : inlineStart)
                : (inlineEnd == null ? right : inlineEnd);
        // Logical sides are cleared, so resolving the result again returns the same physical
        // sides.
        return new GuiBorder(resolvedTop, resolvedRight, resolvedBottom, resolvedLeft,
                null, null, null, null, radii, image);
    }

    public boolean isUniformSolidCircular() {
        // Uses equals, so the sides must match in width, style and color. Logical sides are not
        // examined, so only the physical sides decide the answer.
        return top.style() == GuiBorderStyle.SOLID && top.equals(right) && top.equals(bottom) && top.equals(left)
                && radii.isUniformCircular() && image == null;
    }

    private static GuiBorderSide side(GuiBorderSide value) {
        return value == null ? GuiBorderSide.NONE : value;
    }
}
