/*
 * A page's width and height, which must be finite and strictly positive. Three preset sizes are
 * provided as constants.
 */
package com.lannonia.api.gui.pagination;

public record GuiPageSize(float width, float height) {
    public static final GuiPageSize A4_PORTRAIT = new GuiPageSize(794F, 1123F);
    public static final GuiPageSize A4_LANDSCAPE = new GuiPageSize(1123F, 794F);
    public static final GuiPageSize LETTER_PORTRAIT = new GuiPageSize(816F, 1056F);

    public GuiPageSize {
        // Unlike margins, bad values are not clamped: zero, negative, NaN or infinite dimensions
        // all throw.
        if (!Float.isFinite(width) || !Float.isFinite(height)
                || width <= 0F || height <= 0F) {
            throw new IllegalArgumentException("Page dimensions must be finite and positive");
        }
    }

    public static GuiPageSize of(float width, float height) {
        return new GuiPageSize(width, height);
    }
}
