/*
 * Draws a text component at the object's position, sized by a distance scaling rule that is
 * checked against the camera on each extract. The setters store a copy of the component and turn
 * null into empty text, and scale() swaps in a fixed scaling.
 */
package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** World-space text object. */
public final class Text3D extends WorldObject<Text3D> {
    private volatile Component text = Component.empty();
    private volatile WorldDistanceScaling scaling = WorldDistanceScaling.fixed(0.025F);
    private volatile boolean background;

    public Text3D() {}
    public Text3D(Vec3 position) { this.position(position); }
    public Text3D(double x, double y, double z) { this.position(x, y, z); }

    public Text3D text(String value) { return text(Component.literal(value == null ? "" : value)); }
    public Text3D text(Component value) { this.text = value == null ? Component.empty() : value.copy(); return this; }
    public Text3D scale(float value) { scaling = WorldDistanceScaling.fixed(value); return this; }
    public Text3D distanceScaling(WorldDistanceScaling value) { scaling = Objects.requireNonNull(value); return this; }
    public Text3D background(boolean value) { background = value; return this; }

    /**
     * The bounds are a fixed 0.5 box around the origin, whatever the length of the text.
     */
    @Override protected WorldBounds localBounds() { return WorldBounds.around(Vec3.ZERO, 0.5D); }
    @Override protected void extract(WorldRenderContext context) {
        Component current = text;
        // Empty text, including text cleared with null, is skipped before any transform work.
        if (current.getString().isEmpty()) return;
        WorldTransform transform = effectiveTransform(context);
        double distance = transform.translation().distanceTo(context.cameraPosition());
        float scale = scaling.scale(distance);
        context.text(current, transform, material(), scale, background);
    }
}
