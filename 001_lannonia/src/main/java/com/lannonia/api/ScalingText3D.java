/*
 * Draws a text object whose scale follows its distance from the camera. Each render measures that
 * distance against canvas.cameraPosition(), passes it with the four tunable values to
 * WorldRenderMath.scaleForDistance, and hands the result to renderText. The setters only store
 * values and return this, so calls can be chained.
 */
package com.lannonia.api;

public final class ScalingText3D extends WorldTextObject<ScalingText3D> {
    private float baseScale = 0.025f;
    private float referenceDistance = 8.0f;
    private float minScale = 0.018f;
    private float maxScale = 0.08f;

    public ScalingText3D() {
        super();
    }

    public ScalingText3D(double x, double y, double z) {
        super(x, y, z);
    }

    public ScalingText3D baseScale(float baseScale) {
        this.baseScale = baseScale;
        return this;
    }

    public ScalingText3D referenceDistance(float referenceDistance) {
        this.referenceDistance = referenceDistance;
        return this;
    }

    public ScalingText3D minScale(float minScale) {
        this.minScale = minScale;
        return this;
    }

    public ScalingText3D maxScale(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    @Override
    protected void render(WorldCanvas canvas) {
        // The distance comes from method_1022 and is recomputed every frame, so a setter change
        // shows on the next render.
        double distance = this.position().method_1022(canvas.cameraPosition());
        float scale = WorldRenderMath.scaleForDistance(distance, this.baseScale, this.referenceDistance, this.minScale, this.maxScale);
        this.renderText(canvas, scale);
    }
}
