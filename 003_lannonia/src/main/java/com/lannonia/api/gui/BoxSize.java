package com.lannonia.api.gui;

/** Resolved width and height of a box during layout. The fields are read directly inside the package. */
final class BoxSize {
    final float width;
    final float height;

    BoxSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
