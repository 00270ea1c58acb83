package com.lannonia.api.gui;

/** Min- and max-content sizes of a component's children. The fields are read directly inside the package. */
final class IntrinsicAggregate {
    final float minWidth;
    final float maxWidth;
    final float minHeight;
    final float maxHeight;

    IntrinsicAggregate(float minWidth, float maxWidth, float minHeight, float maxHeight) {
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }
}
