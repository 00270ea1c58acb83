/*
 * Maps a real screen size to a design space that keeps the 1920x1080 reference fully visible under
 * one uniform scale, and converts coordinates between the two with no offset.
 */
package com.lannonia.api.gui;

final class HudScreenSpace implements GuiScreenSpace {
    private float screenWidth;
    private float screenHeight;
    private float designWidth = 1920.0f;
    private float designHeight = 1080.0f;
    private float scale = 1.0f;

    @Override
    public void update(float screenWidth, float screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        float scaleX = screenWidth / 1920.0f;
        float scaleY = screenHeight / 1080.0f;
        // Uses the smaller ratio. E.g. 2560x1080 gives min(1.333, 1) = 1, so the design space
        // becomes 2560x1080, wider than the reference. A zero or negative size falls back to scale
        // 1, so the design size equals the screen size.
        this.scale = Math.min(scaleX, scaleY);
        if (this.scale <= 0.0f) {
            this.scale = 1.0f;
        }
        this.designWidth = screenWidth / this.scale;
        this.designHeight = screenHeight / this.scale;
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
        return designWidth;
    }

    @Override
    public float designHeight() {
        return designHeight;
    }

    @Override
    public float scale() {
        return scale;
    }

    @Override
    public float offsetX() {
        return 0.0f;
    }

    @Override
    public float offsetY() {
        return 0.0f;
    }

    @Override
    public float toDesignX(double screenX) {
        return (float) (screenX / scale);
    }

    @Override
    public float toDesignY(double screenY) {
        return (float) (screenY / scale);
    }

    @Override
    public int toScreenX(float designX) {
        return Math.round(designX * scale);
    }

    @Override
    public int toScreenY(float designY) {
        return Math.round(designY * scale);
    }

    /**
     * Rounds to the nearest pixel but never below 1, so tiny sizes still get a pixel.
     */
    @Override
    public int toScreenSize(float designSize) {
        return Math.max(1, Math.round(designSize * scale));
    }
}
