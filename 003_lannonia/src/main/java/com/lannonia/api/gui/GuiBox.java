/*
 * Mutable rectangle with public fields that callers read and write directly. The edges and centre
 * are worked out on each call and never stored, so they follow the latest set.
 */
package com.lannonia.api.gui;

/** Mutable layout box in design pixels: origin at the top-left, width and height. */
public final class GuiBox {
    public float x;
    public float y;
    public float width;
    public float height;

    public GuiBox() {
    }

    public GuiBox(float x, float y, float width, float height) {
        set(x, y, width, height);
    }

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float right() {
        return x + width;
    }

    public float bottom() {
        return y + height;
    }

    /** Edges count as inside. */
    public boolean contains(float px, float py) {
        // With x 0 and width 10, px 10 is inside; a negative width makes every px fail, since
        // right() is then below x.
        return px >= x && px <= right() && py >= y && py <= bottom();
    }

    public float centerX() {
        return x + width * 0.5F;
    }

    public float centerY() {
        return y + height * 0.5F;
    }
}
