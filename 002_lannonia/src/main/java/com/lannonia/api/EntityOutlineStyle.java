/*
 * Holds the color and visibility for one outline request, starting as white and visible; each
 * setter returns the same instance so calls chain.
 */
package com.lannonia.api;

import java.util.Objects;

/**
 * Styling for one entity outline request.
 */
public final class EntityOutlineStyle {
    private RenderColor color = RenderColor.WHITE;
    private boolean visible = true;

    public EntityOutlineStyle color(RenderColor color) {
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    public EntityOutlineStyle visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public RenderColor color() {
        return color;
    }

    public boolean visible() {
        return visible;
    }

    /**
     * Builds a separate instance through the setters, so later setter calls on either style leave
     * the other unchanged.
     */
    EntityOutlineStyle copy() {
        return new EntityOutlineStyle().color(this.color).visible(this.visible);
    }
}
