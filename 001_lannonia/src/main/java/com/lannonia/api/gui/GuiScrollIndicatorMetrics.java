/*
 * Immutable result of laying out a scroll indicator: a visibility flag plus the track and thumb
 * boxes. hidden() hands out one shared instance with empty boxes, while visible() builds a new
 * instance around the boxes it is given.
 */
package com.lannonia.api.gui;

/**
 * Geometry owned by a scroll container's edge indicator.
 */
final class GuiScrollIndicatorMetrics {
    /**
     * Every hidden() call returns this same object, so all hidden results share these two empty
     * boxes.
     */
    private static final GuiScrollIndicatorMetrics HIDDEN = new GuiScrollIndicatorMetrics(false, new GuiBox(), new GuiBox());

    final boolean visible;
    final GuiBox trackBox;
    final GuiBox thumbBox;

    private GuiScrollIndicatorMetrics(boolean visible, GuiBox trackBox, GuiBox thumbBox) {
        this.visible = visible;
        this.trackBox = trackBox;
        this.thumbBox = thumbBox;
    }

    static GuiScrollIndicatorMetrics hidden() {
        return HIDDEN;
    }

    static GuiScrollIndicatorMetrics visible(GuiBox trackBox, GuiBox thumbBox) {
        return new GuiScrollIndicatorMetrics(true, trackBox, thumbBox);
    }
}
