/*
 * Holds a horizontal and vertical radius for each of four corners, clockwise from top left, and
 * the compact constructor forces every component to be non-negative. The factories build uniform,
 * elliptical or single-corner sets. The with methods replace one corner's pair and go back through
 * the same clamp. normalized shrinks all eight radii by one shared factor, so the two radii along
 * any edge fit within the box's width or height and the corner proportions are kept.
 */
package com.lannonia.api.gui.paint;

/// Independent elliptical radius for each physical corner.
public record GuiCornerRadii(
        float topLeftX,
        float topLeftY,
        float topRightX,
        float topRightY,
        float bottomRightX,
        float bottomRightY,
        float bottomLeftX,
        float bottomLeftY
) {
    /**
     * Built through uniform, so it passes the same clamp as every other instance.
     */
    public static final GuiCornerRadii ZERO = uniform(0.0f);

    /**
     * Every construction path ends here, so negative inputs always become 0: withTopLeft(-3, 5)
     * stores (0, 5).
     */
    public GuiCornerRadii {
        topLeftX = nonNegative(topLeftX);
        topLeftY = nonNegative(topLeftY);
        topRightX = nonNegative(topRightX);
        topRightY = nonNegative(topRightY);
        bottomRightX = nonNegative(bottomRightX);
        bottomRightY = nonNegative(bottomRightY);
        bottomLeftX = nonNegative(bottomLeftX);
        bottomLeftY = nonNegative(bottomLeftY);
    }

    public static GuiCornerRadii uniform(float radius) {
        float value = nonNegative(radius);
        return new GuiCornerRadii(value, value, value, value, value, value, value, value);
    }

    public static GuiCornerRadii elliptical(float horizontal, float vertical) {
        float x = nonNegative(horizontal);
        float y = nonNegative(vertical);
        return new GuiCornerRadii(x, y, x, y, x, y, x, y);
    }

    public static GuiCornerRadii onlyTopLeft(float radius) {
        float value = nonNegative(radius);
        return new GuiCornerRadii(value, value, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    public static GuiCornerRadii onlyTopRight(float radius) {
        float value = nonNegative(radius);
        return new GuiCornerRadii(0f, 0f, value, value, 0f, 0f, 0f, 0f);
    }

    public static GuiCornerRadii onlyBottomRight(float radius) {
        float value = nonNegative(radius);
        return new GuiCornerRadii(0f, 0f, 0f, 0f, value, value, 0f, 0f);
    }

    public static GuiCornerRadii onlyBottomLeft(float radius) {
        float value = nonNegative(radius);
        return new GuiCornerRadii(0f, 0f, 0f, 0f, 0f, 0f, value, value);
    }

    public GuiCornerRadii withTopLeft(float horizontal, float vertical) {
        return new GuiCornerRadii(
                horizontal,
                vertical,
                topRightX,
                topRightY,
                bottomRightX,
                bottomRightY,
                bottomLeftX,
                bottomLeftY
        );
    }

    public GuiCornerRadii withTopRight(float horizontal, float vertical) {
        return new GuiCornerRadii(
                topLeftX,
                topLeftY,
                horizontal,
                vertical,
                bottomRightX,
                bottomRightY,
                bottomLeftX,
                bottomLeftY
        );
    }

    public GuiCornerRadii withBottomRight(float horizontal, float vertical) {
        return new GuiCornerRadii(
                topLeftX,
                topLeftY,
                topRightX,
                topRightY,
                horizontal,
                vertical,
                bottomLeftX,
                bottomLeftY
        );
    }

    public GuiCornerRadii withBottomLeft(float horizontal, float vertical) {
        return new GuiCornerRadii(
                topLeftX,
                topLeftY,
                topRightX,
                topRightY,
                bottomRightX,
                bottomRightY,
                horizontal,
                vertical
        );
    }

    /**
     * True only when all eight components equal topLeftX under Float.compare, meaning every corner
     * is the same circle; elliptical(4, 8) gives false.
     */
    public boolean isUniformCircular() {
        return Float.compare(topLeftX, topLeftY) == 0
                && Float.compare(topLeftX, topRightX) == 0
                && Float.compare(topLeftX, topRightY) == 0
                && Float.compare(topLeftX, bottomRightX) == 0
                && Float.compare(topLeftX, bottomRightY) == 0
                && Float.compare(topLeftX, bottomLeftX) == 0
                && Float.compare(topLeftX, bottomLeftY) == 0;
    }

    /**
     * Returns 0 both for ZERO and for any mixed set, so only isUniformCircular tells those two
     * cases apart.
     */
    public float uniformRadius() {
        return isUniformCircular() ? topLeftX : 0f;
    }

    /// Returns the radii uniformly scaled down when the radii along an edge would overlap.
    public GuiCornerRadii normalized(float width, float height) {
        // Negative box sizes count as 0, which drives the scale to 0 for any edge that has
        // positive radii and flattens every corner.
        float availableWidth = Math.max(0f, width);
        float availableHeight = Math.max(0f, height);
        float scale = 1f;

        // Each edge proposes available / requested and the smallest proposal wins. Example: width
        // 100 with top radii 80 and 40 gives 0.833; height 200 with left radii 150 and 150 gives
        // 0.667, so all eight radii are scaled by 0.667.
        scale = overlapScale(scale, availableWidth, topLeftX + topRightX);
        scale = overlapScale(scale, availableWidth, bottomLeftX + bottomRightX);
        scale = overlapScale(scale, availableHeight, topLeftY + bottomLeftY);
        scale = overlapScale(scale, availableHeight, topRightY + bottomRightY);

        // Scale starts at 1 and only decreases, so radii are never enlarged, and an unchanged set
        // returns the same instance.
        if (scale >= 1f) {
            return this;
        }

        return new GuiCornerRadii(
                topLeftX * scale,
                topLeftY * scale,
                topRightX * scale,
                topRightY * scale,
                bottomRightX * scale,
                bottomRightY * scale,
                bottomLeftX * scale,
                bottomLeftY * scale
        );
    }

    private static float overlapScale(float current, float available, float requested) {
        // An edge with no radius imposes no limit, which also keeps the division below from using
        // a zero divisor.
        if (requested <= 0f) {
            return current;
        }
        return Math.min(current, available / requested);
    }

    private static float nonNegative(float value) {
        return Math.max(0f, value);
    }
}
