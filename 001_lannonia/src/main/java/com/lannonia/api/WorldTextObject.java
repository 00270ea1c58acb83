/*
 * Shared state and drawing for text placed in the world: fluent setters store a position, text,
 * color and see-through and background flags, and subclasses call renderText with a scale of their
 * choice to send those values to the canvas.
 */
package com.lannonia.api;

import java.util.Objects;

import net.minecraft.class_243;
import net.minecraft.class_2561;

abstract class WorldTextObject<T extends WorldTextObject<T>> extends WorldObject<T> {
    private class_243 position = class_243.field_1353;
    private class_2561 text = class_2561.method_43473();
    private RenderColor color = RenderColor.WHITE;
    private boolean seeThrough = true;
    private boolean background = true;

    protected WorldTextObject() {
    }

    protected WorldTextObject(double x, double y, double z) {
        // Goes through the public setter, so the same storing path is used as for later calls; the
        // base constructor has already registered the object by this point.
        position(x, y, z);
    }

    public T position(class_243 position) {
        // Every object-valued setter rejects null here, so renderText can use the stored fields
        // without checks.
        this.position = Objects.requireNonNull(position, "position");
        return (T) self();
    }

    public T position(double x, double y, double z) {
        return position(new class_243(x, y, z));
    }

    public T text(String text) {
        // A plain string is wrapped into a text component with method_43470, and null is rejected
        // before wrapping.
        this.text = class_2561.method_43470(Objects.requireNonNull(text, "text"));
        return (T) self();
    }

    public T text(class_2561 text) {
        this.text = Objects.requireNonNull(text, "text");
        return (T) self();
    }

    public T color(RenderColor color) {
        this.color = Objects.requireNonNull(color, "color");
        return (T) self();
    }

    public T seeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
        return (T) self();
    }

    public T background(boolean background) {
        this.background = background;
        return (T) self();
    }

    protected final class_243 position() {
        return position;
    }

    protected final class_2561 text() {
        return text;
    }

    protected final RenderColor color() {
        return color;
    }

    protected final boolean seeThrough() {
        return seeThrough;
    }

    protected final boolean background() {
        return background;
    }

    protected final void renderText(WorldCanvas canvas, float scale) {
        // Nothing is drawn when the text's string form is empty or the position lies outside the
        // configured render distance from the camera, so blank or far-off labels make no canvas
        // call.
        if (text.getString().isEmpty() || !isWithinConfiguredRenderDistance(canvas, position)) {
            return;
        }

        // The scale is whatever the subclass passes in, and every other value is the stored
        // property as last set.
        canvas.text(
                position,
                text,
                color,
                scale,
                seeThrough,
                background
        );
    }
}
