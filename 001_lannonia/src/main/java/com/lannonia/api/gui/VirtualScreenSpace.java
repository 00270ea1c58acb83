/*
 * Maps between real screen pixels and a fixed 1920 by 1080 design space. update must run before
 * any conversion; it stores the screen size and derives one uniform scale and two centering
 * offsets. The toDesign methods invert the toScreen methods, and the results of toScreen are
 * rounded to whole pixels.
 */
package com.lannonia.api.gui;

/**
 * Scale-to-fit virtual screen space with a 1920x1080 design resolution,
 * uniformly scaled and centered on the real screen.
 */
final class VirtualScreenSpace implements GuiScreenSpace {
    static final float DESIGN_WIDTH = 1920.0F;
    static final float DESIGN_HEIGHT = 1080.0F;

    private float screenWidth;
    private float screenHeight;
    private float scale = 1.0F;
    private float offsetX;
    private float offsetY;

    @Override
    public void update(float screenWidth, float screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        float scaleX = screenWidth / DESIGN_WIDTH;
        float scaleY = screenHeight / DESIGN_HEIGHT;
        // Using the smaller ratio keeps the whole design visible. For a 1920 by 1200 screen,
        // scaleX is 1 and scaleY is about 1.11, so the scale is 1, offsetX is 0 and offsetY is
        // (1200 - 1080) / 2 = 60, leaving bands above and below.
        this.scale = Math.min(scaleX, scaleY);
        this.offsetX = (screenWidth - DESIGN_WIDTH * scale) * 0.5F;
        this.offsetY = (screenHeight - DESIGN_HEIGHT * scale) * 0.5F;
    }

    @Override
    public float screenWidth() {
        return screenWidth;
    }

    @Override
    public float screenHeight() {
        return screenHeight;
    }

    @Override
    public float designWidth() {
        return DESIGN_WIDTH;
    }

    @Override
    public float designHeight() {
        return DESIGN_HEIGHT;
    }

    @Override
    public float scale() {
        return scale;
    }

    @Override
    public float offsetX() {
        return offsetX;
    }

    @Override
    public float offsetY() {
        return offsetY;
    }

    @Override
    public float toDesignX(double screenX) {
        return (float) ((screenX - offsetX) / scale);
    }

    @Override
    public float toDesignY(double screenY) {
        return (float) ((screenY - offsetY) / scale);
    }

    @Override
    public int toScreenX(float designX) {
        return Math.round(offsetX + designX * scale);
    }

    @Override
    public int toScreenY(float designY) {
        return Math.round(offsetY + designY * scale);
    }

    @Override
    public int toScreenSize(float designSize) {
        // Rounding is floored at 1, so a tiny design size still covers at least one screen pixel.
        return Math.max(1, Math.round(designSize * scale));
    }
}
