/*
 * Draws a marker at the object's position from up to three pieces stacked upward: a beam, a
 * camera-facing image and a text label. Each extract measures the distance to the camera and turns
 * it into a scale with the distance scaling rule. That scale sizes the image and places the label
 * above it. The label can add the rounded distance in metres, and each piece is skipped when its
 * size or content is zero or empty.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Waypoint with optional image, label, distance scaling, and a beam. */
public final class Waypoint3D extends WorldObject<Waypoint3D> {
    public static final float DEFAULT_BEAM_HEIGHT = 1024F;

    private volatile Component label = Component.empty();
    private volatile Identifier image;
    private volatile float imageWidth = 0.6F, imageHeight = 0.6F;
    private volatile boolean labelVisible = true, showDistance = true, background;
    private volatile float beamHeight = DEFAULT_BEAM_HEIGHT, beamWidth = 0.32F;
    private volatile WorldDistanceScaling scaling = new WorldDistanceScaling(0.025F, 8F, 0.018F, 0.075F);
    private volatile RenderColor textColor = RenderColor.WHITE, imageTint = RenderColor.WHITE,
            beamColor = RenderColor.argb(0x3DFFD166);

    public Waypoint3D() {}
    public Waypoint3D(double x, double y, double z) { this.position(x, y, z); }

    public Waypoint3D label(String value) { this.label = Component.literal(value == null ? "" : value); return this; }
    public Waypoint3D label(Component value) { this.label = value == null ? Component.empty() : value.copy(); return this; }
    public Waypoint3D image(Identifier value) { this.image = value; return this; }
    public Waypoint3D clearImage() { this.image = null; return this; }
    public Waypoint3D imageSize(float width, float height) {
        if (!Float.isFinite(width) || !Float.isFinite(height)) throw new IllegalArgumentException("image size");
        imageWidth = Math.max(0F, width); imageHeight = Math.max(0F, height); return this;
    }
    public Waypoint3D labelVisible(boolean value) { labelVisible = value; return this; }
    public Waypoint3D showDistance(boolean value) { showDistance = value; return this; }
    public Waypoint3D textBackground(boolean value) { background = value; return this; }
    public Waypoint3D distanceScaling(WorldDistanceScaling value) { scaling = Objects.requireNonNull(value); return this; }
    public Waypoint3D textColor(RenderColor value) { textColor = Objects.requireNonNull(value); return this; }
    public Waypoint3D imageTint(RenderColor value) { imageTint = Objects.requireNonNull(value); return this; }
    public Waypoint3D beam(float width, float height, RenderColor color) {
        if (!Float.isFinite(width) || !Float.isFinite(height)) throw new IllegalArgumentException("beam");
        beamWidth = Math.max(0F, width); beamHeight = Math.max(0F, height); beamColor = Objects.requireNonNull(color); return this;
    }

    /**
     * Each horizontal half-extent and the height are at least 1, so a thin or zero beam still gets
     * a usable box reaching up from the base.
     */
    @Override protected WorldBounds localBounds() {
        return new WorldBounds(new Vec3(-Math.max(1F, beamWidth), 0D, -Math.max(1F, beamWidth)),
                new Vec3(Math.max(1F, beamWidth), Math.max(1F, beamHeight), Math.max(1F, beamWidth)));
    }
    @Override protected void extract(WorldRenderContext context) {
        WorldTransform base = effectiveTransform(context);
        double distance = base.translation().distanceTo(context.cameraPosition());
        float scale = scaling.scale(distance);
        if (beamWidth > 0F && beamHeight > 0F) {
            // Beam opacity is the material opacity times the animation value, with negative
            // animation values treated as zero.
            float opacity = material().opacity() * Math.max(0F, animationValue(context));
            context.beaconBeam(base, beamHeight, beamWidth, beamColor.withOpacity(opacity));
        }
        float y = 0F;
        if (image != null && imageWidth > 0F && imageHeight > 0F) {
            // Sizes are relative to a 0.025 base scale, so at 0.025 the image is imageWidth by
            // imageHeight units and at 0.05 it is twice that. y first moves up by half the image
            // so that its centre sits above the base.
            y += imageHeight * scale / 0.025F * 0.5F;
            WorldTransform billboard = new WorldTransform(base.translation().add(0D, y, 0D),
                    context.cameraRotation(), base.scale());
            WorldMaterial imageMaterial = material().toBuilder()
                    .texture(image).color(imageTint)
                    .lighting(WorldLighting.FULL_BRIGHT).doubleSided(true).build();
            context.mesh(WorldMeshes.billboard(imageWidth * scale / 0.025F,
                            imageHeight * scale / 0.025F), billboard, imageMaterial, effects());
            // y moves past the top half of the image plus a gap of scale times 8, so with scale
            // 0.025 and height 0.6 it goes to 0.3 and then to 0.3+0.3+0.2 = 0.8.
            y += imageHeight * scale / 0.025F * 0.5F + scale * 8F;
        }
        if (labelVisible && !label.getString().isEmpty()) {
            String value = label.getString();
            // At 12.4 blocks away, a label "Home" becomes "Home · 12m".
            if (showDistance) value += " · " + Math.round(distance) + "m";
            WorldMaterial textMaterial = material().toBuilder()
                    .color(textColor).lighting(WorldLighting.FULL_BRIGHT).build();
            context.text(Component.literal(value), base.withTranslation(base.translation().add(0D, y, 0D)),
                    textMaterial, scale, background);
        }
    }
}
