package com.lannonia.api.gui;

/** Immutable rectangle in design pixels: origin at the top-left, width and height. */
public record GuiRect(float x, float y, float width, float height) {
    public float right() {
        return x + width;
    }

    public float bottom() {
        return y + height;
    }

    /** Edges count as inside. */
    public boolean contains(float px, float py) {
        return px >= x && px <= right() && py >= y && py <= bottom();
    }

    /**
     * Moves every side inward by the amount; a negative amount grows the rectangle. Width and height
     * are clamped at zero, the position is not.
     */
    public GuiRect inset(float amount) {
        return new GuiRect(x + amount, y + amount, Math.max(0F, width - amount * 2F), Math.max(0F, height - amount * 2F));
    }
}
