/*
 * Draws a text object at one fixed scale, 0.025 by default; render passes that scale unchanged to
 * the inherited renderText.
 */
package com.lannonia.api;

public final class Text3D extends WorldTextObject<Text3D> {
    private float scale = 0.025f;

    public Text3D() {
        super();
    }

    public Text3D(double x, double y, double z) {
        super(x, y, z);
    }

    public Text3D scale(float scale) {
        this.scale = scale;
        return this;
    }

    @Override
    protected void render(WorldCanvas canvas) {
        this.renderText(canvas, this.scale);
    }
}
