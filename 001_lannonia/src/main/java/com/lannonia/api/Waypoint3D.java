/*
 * Holds a position, a label and styling, and each render draws a beam and then text at that same
 * position. The camera distance is measured once per render and used twice: for the text scale
 * through WorldRenderMath.scaleForDistance, and for the optional bracketed suffix. Only the beam
 * is skipped outside the configured render distance; the text call has no such check. Object
 * setters reject null, primitive setters store values unchecked, and every setter returns this.
 */
package com.lannonia.api;

import java.util.Objects;

import net.minecraft.class_243;
import net.minecraft.class_2561;

/**
 * Waypoint object: a label above a tinted beacon beam, with optional distance text.
 */
public final class Waypoint3D extends WorldObject<Waypoint3D> {
    private static final float DEFAULT_BEAM_HEIGHT = 1024.0f;

    /**
     * Starts as class_243.field_1353 unless a constructor or position setter replaces it; the
     * beam, the distance and the text all read this one value.
     */
    private class_243 position = class_243.field_1353;
    private class_2561 label = class_2561.method_43470("Waypoint");
    private RenderColor textColor = RenderColor.WHITE;
    private RenderColor beamColor = RenderColor.argb(0xFFFFD166);
    private float beamWidth = 0.32f;
    private float beamHeight = DEFAULT_BEAM_HEIGHT;
    private float beamOpacity = 0.24f;
    private boolean textBackground;
    private boolean showDistance = true;
    private boolean seeThrough = true;
    /**
     * By default minScale equals baseScale and maxScale is positive infinity; all four values go
     * unchanged to WorldRenderMath.scaleForDistance on each render.
     */
    private float baseScale = 0.02f;
    private float referenceDistance = 10.0f;
    private float minScale = 0.02f;
    private float maxScale = Float.POSITIVE_INFINITY;

    public Waypoint3D() {
    }

    public Waypoint3D(double x, double y, double z) {
        this.position = new class_243(x, y, z);
    }

    public Waypoint3D position(class_243 position) {
        this.position = Objects.requireNonNull(position, "position");
        return this;
    }

    public Waypoint3D position(double x, double y, double z) {
        return this.position(new class_243(x, y, z));
    }

    public Waypoint3D label(String label) {
        this.label = class_2561.method_43470(Objects.requireNonNull(label, "label"));
        return this;
    }

    public Waypoint3D label(class_2561 label) {
        this.label = Objects.requireNonNull(label, "label");
        return this;
    }

    public Waypoint3D textColor(RenderColor textColor) {
        this.textColor = Objects.requireNonNull(textColor, "textColor");
        return this;
    }

    public Waypoint3D beamColor(RenderColor beamColor) {
        this.beamColor = Objects.requireNonNull(beamColor, "beamColor");
        return this;
    }

    /**
     * Alias for beamColor, with the same null check.
     */
    public Waypoint3D markerColor(RenderColor markerColor) {
        return this.beamColor(markerColor);
    }

    public Waypoint3D beamWidth(float beamWidth) {
        this.beamWidth = beamWidth;
        return this;
    }

    /**
     * Alias for beamWidth, so the value sets the glow radius and also the core radius derived from
     * it in renderBeam.
     */
    public Waypoint3D markerSize(float markerSize) {
        return this.beamWidth(markerSize);
    }

    public Waypoint3D beamHeight(float beamHeight) {
        this.beamHeight = beamHeight;
        return this;
    }

    public Waypoint3D beamOpacity(float beamOpacity) {
        this.beamOpacity = beamOpacity;
        return this;
    }

    public Waypoint3D showDistance(boolean showDistance) {
        this.showDistance = showDistance;
        return this;
    }

    public Waypoint3D seeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
        return this;
    }

    public Waypoint3D textBackground(boolean textBackground) {
        this.textBackground = textBackground;
        return this;
    }

    public Waypoint3D baseScale(float baseScale) {
        this.baseScale = baseScale;
        return this;
    }

    public Waypoint3D referenceDistance(float referenceDistance) {
        this.referenceDistance = referenceDistance;
        return this;
    }

    public Waypoint3D minScale(float minScale) {
        this.minScale = minScale;
        return this;
    }

    public Waypoint3D maxScale(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    @Override
    protected void render(WorldCanvas canvas) {
        double distance = this.position.method_1022(canvas.cameraPosition());
        float textScale = WorldRenderMath.scaleForDistance(distance, this.baseScale, this.referenceDistance,
                this.minScale, this.maxScale);
        this.renderBeam(canvas);
        // The textColor and the two flags go straight to the canvas, and textScale is the
        // distance-based value computed above.
        canvas.text(this.position, this.labelWithDistance(distance), this.textColor, textScale,
                this.seeThrough, this.textBackground);
    }

    private void renderBeam(WorldCanvas canvas) {
        // Only the beam is culled here; render still draws the text for a waypoint that fails this
        // check.
        if (!this.isWithinConfiguredRenderDistance(canvas, this.position)) {
            return;
        }
        RenderColor color = WorldRenderMath.applyOpacity(this.beamColor, this.beamOpacity);
        // The core radius is 35% of beamWidth and the glow radius is beamWidth itself: the default
        // 0.32 gives a core of 0.112 and a glow of 0.32, on a beam 1024 high.
        canvas.beaconBeam(this.position, this.beamHeight, this.beamWidth * 0.35f, this.beamWidth, color);
    }

    private class_2561 labelWithDistance(double distance) {
        // With showDistance off, the stored label is returned as is and no suffix is built.
        if (!this.showDistance) {
            return this.label;
        }
        // Appends the literal " [" + formatted distance + "]" to the result of method_27661 on the
        // label; WorldRenderMath.formatDistance does the number formatting.
        return this.label.method_27661()
                .method_10852(class_2561.method_43470(" [" + WorldRenderMath.formatDistance(distance) + "]"));
    }
}
