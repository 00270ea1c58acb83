/*
 * Mutable, chainable outline style holding a color, white by default, and a visibility flag, true
 * by default. Each setter returns this, and copy builds a separate instance with the same two
 * values.
 */
package com.lannonia.api;

import java.util.Objects;

/** Standard outline shell behavior. Used with {@link EntityOutlineManager}. */
public final class EntityOutlineStyle {
    private RenderColor color = RenderColor.WHITE;
    private boolean visible = true;

    public EntityOutlineStyle color(RenderColor color) {
        // Null is rejected here, so color() never returns null.
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    /** @deprecated Raw ARGB color input; use {@link #color(RenderColor)} instead. */
    @Deprecated(forRemoval = false)
    public EntityOutlineStyle color(int argb) {
        return color(RenderColor.argb(argb));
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

    EntityOutlineStyle copy() {
        return new EntityOutlineStyle()
            .color(color)
            .visible(visible);
    }
}
