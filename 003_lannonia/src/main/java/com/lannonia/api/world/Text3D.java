/*
 * Holds a text component, a distance-scaling rule and a background flag. Each extraction sends the
 * text to the render context at the effective transform, with a scale computed from the distance
 * to the camera.
 */
package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Single text label, scaled by its distance to the camera. */
public final class Text3D extends WorldObject<Text3D> {
    private volatile Component text = Component.empty();
    private volatile WorldDistanceScaling scaling = WorldDistanceScaling.fixed(0.025f);
    private volatile boolean background;
    public Text3D() {}
    public Text3D(Vec3 position) { position(position); }
    public Text3D(double x, double y, double z) { position(x, y, z); }
    public Text3D text(String value) { return text(Component.literal(value == null ? "" : value)); }
    /**
     * Null becomes an empty component; any other value is copied, so later edits to the caller's
     * component do not show here.
     */
    public Text3D text(Component value) { text = value == null ? Component.empty() : value.copy(); return this; }
    public Text3D scale(float value) { scaling = WorldDistanceScaling.fixed(value); return this; }
    public Text3D distanceScaling(WorldDistanceScaling value) {
        scaling = Objects.requireNonNull(value); return this;
    }
    public Text3D background(boolean value) { background = value; return this; }
    @Override protected WorldBounds localBounds() { return null; }
    @Override protected void extract(WorldRenderContext context) {
        // Empty rendered text skips extraction entirely, so text("") or text(null) draws nothing.
        Component current = text; if (current.getString().isEmpty()) return;
        WorldTransform transform = effectiveTransform(context);
        // The distance runs from the transformed origin to the camera. scale(x) swaps in a fixed
        // rule, replacing any distance-based one set earlier.
        float scale = scaling.scale(transform.translation().distanceTo(context.cameraPosition()));
        context.text(current, transform, material(), scale, background);
    }
}
