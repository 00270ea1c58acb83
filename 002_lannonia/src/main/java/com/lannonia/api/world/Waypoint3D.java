/*
 * Draws a marker at the object's position from up to three parts: a beacon beam, a camera-facing
 * image and a text label. Setters store volatile fields, clamping sizes and rejecting non-finite
 * ones, and extract reads these fields each frame. Extract turns the distance from the object's
 * translation to the camera into a scale through the distance scaling, and that scale sizes the
 * image, the label and the gap between them. The image and label stack upward on a running height
 * offset, so the label sits above the image when both show, and the bounds cover the beam.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Waypoint with configurable label, image billboard and beacon beam. */
public final class Waypoint3D extends WorldObject<Waypoint3D> {
    /** Default beacon height. */
    public static final float DEFAULT_BEAM_HEIGHT = 1024.0f;

    /**
     * Never null. An empty label hides the text, and a Component argument is stored as a copy.
     */
    private volatile Component label = Component.empty();
    private volatile Identifier image;
    private volatile float imageWidth = 0.6f;
    private volatile float imageHeight = 0.6f;
    private volatile boolean labelVisible = true;
    private volatile boolean showDistance = true;
    private volatile boolean background;
    private volatile float beamHeight = DEFAULT_BEAM_HEIGHT;
    private volatile float beamWidth = 0.32f;
    private volatile WorldDistanceScaling scaling = new WorldDistanceScaling(0.025f, 8.0f, 0.018f, 0.075f);
    private volatile RenderColor textColor = RenderColor.WHITE;
    private volatile RenderColor imageTint = RenderColor.WHITE;
    private volatile RenderColor beamColor = RenderColor.argb(0x3DFFD166);

    public Waypoint3D() {
    }

    public Waypoint3D(double x, double y, double z) {
        position(x, y, z);
    }

    public Waypoint3D label(String value) { label = Component.literal(value == null ? "" : value); return this; }
    public Waypoint3D label(Component value) { label = value == null ? Component.empty() : value.copy(); return this; }
    public Waypoint3D image(Identifier value) { image = value; return this; }
    public Waypoint3D clearImage() { image = null; return this; }
    public Waypoint3D imageSize(float width, float height) {
        if (!Float.isFinite(width) || !Float.isFinite(height)) throw new IllegalArgumentException("image size");
        imageWidth = Math.max(0.0f, width);
        imageHeight = Math.max(0.0f, height);
        return this;
    }
    public Waypoint3D labelVisible(boolean value) { labelVisible = value; return this; }
    public Waypoint3D showDistance(boolean value) { showDistance = value; return this; }
    public Waypoint3D textBackground(boolean value) { background = value; return this; }
    public Waypoint3D distanceScaling(WorldDistanceScaling value) { scaling = Objects.requireNonNull(value); return this; }
    public Waypoint3D textColor(RenderColor value) { textColor = Objects.requireNonNull(value); return this; }
    public Waypoint3D imageTint(RenderColor value) { imageTint = Objects.requireNonNull(value); return this; }
    public Waypoint3D beam(float width, float height, RenderColor color) {
        if (!Float.isFinite(width) || !Float.isFinite(height)) throw new IllegalArgumentException("beam");
        beamWidth = Math.max(0.0f, width);
        // A zero width or height turns the beam off, but the color is still replaced.
        beamHeight = Math.max(0.0f, height);
        beamColor = Objects.requireNonNull(color);
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        // Each extent is floored at 1, so with the defaults the box spans -1 to 1 horizontally and
        // 0 to 1024 upward.
        return new WorldBounds(new Vec3(-Math.max(1.0f, beamWidth), 0.0, -Math.max(1.0f, beamWidth)),
                new Vec3(Math.max(1.0f, beamWidth), Math.max(1.0f, beamHeight), Math.max(1.0f, beamWidth)));
    }

    @Override
    protected void extract(WorldRenderContext context) {
        WorldTransform base = effectiveTransform(context);
        // One distance drives both the scale and the metres shown in the label.
        double distance = base.translation().distanceTo(context.cameraPosition());
        float scale = scaling.scale(distance);
        if (beamWidth > 0.0f && beamHeight > 0.0f) {
            WorldMaterial beamFallback = material().portableFallback();
            // Keep the beacon tied to the object opacity and animation state.
            float opacity = beamFallback.opacity() * Math.max(0.0f, animationValue(context));
            context.beaconBeam(base, beamHeight, beamWidth,
                    beamColor.withOpacity(opacity));
        }
        float y = 0.0f;
        if (image != null && imageWidth > 0.0f && imageHeight > 0.0f) {
            // Sizes are multiplied by scale / 0.025: height 0.6 at scale 0.05 gives a 1.2-tall
            // image centered at y 0.6.
            y += imageHeight * scale / 0.025f * 0.5f;
            // The image faces the camera by taking its rotation, while keeping the object's scale.
            WorldTransform billboard = new WorldTransform(base.translation().add(0.0, y, 0.0),
                    context.cameraRotation(), base.scale());
            WorldMaterial imageMaterial = material().toBuilder().texture(image).color(imageTint)
                    .lighting(WorldLighting.FULL_BRIGHT).doubleSided(true).build();
            context.mesh(WorldMeshes.billboard(imageWidth * scale / 0.025f, imageHeight * scale / 0.025f),
                    billboard, imageMaterial, effects());
            // Raises y to the image top plus a gap of 8 × scale; continuing the example, 1.2 + 0.4
            // = 1.6.
            y += imageHeight * scale / 0.025f * 0.5f + scale * 8.0f;
        }
        // Without an image y stays 0, so the label sits at the base.
        if (labelVisible && !label.getString().isEmpty()) {
            String value = label.getString();
            if (showDistance) {
                // Distance is rounded to whole metres, so a label "Gate" at 12.6 shows "Gate ·
                // 13m".
                value = value + " · " + Math.round(distance) + "m";
            }
            WorldMaterial textMaterial = material().toBuilder()
                    .color(textColor).lighting(WorldLighting.FULL_BRIGHT).build();
            context.text(Component.literal(value), base.withTranslation(base.translation().add(0.0, y, 0.0)),
                    textMaterial, scale, background);
        }
    }
}
