/*
 * Keeps a mapping between a design coordinate space that is always 1080 units tall and the current
 * physical screen, and recomputes scale and offsets whenever update receives a new screen size.
 * Under the fixed policy the 1920×1080 design area is fitted inside the screen at one uniform
 * scale and centred with letterbox or pillarbox offsets. Under the adaptive policy the height
 * fills the screen and the design width stretches to the screen's aspect ratio, with zero offsets.
 * The conversions read whatever the last accepted update stored, so changing the policy has no
 * effect until update is called again.
 */
package com.lannonia.api.gui;

import java.util.Objects;

/** Maps coordinates between design space and physical screen space. */
final class VirtualScreenSpace implements GuiScreenSpace {
    static final float DESIGN_WIDTH = 1920.0f;
    static final float DESIGN_HEIGHT = 1080.0f;

    private float screenWidth;
    private float screenHeight;
    private float scale = 1.0f;
    private float offsetX;
    private float offsetY;
    private float designWidth = DESIGN_WIDTH;
    private GuiCanvasPolicy canvasPolicy = GuiCanvasPolicy.FIXED_DESIGN;

    void canvasPolicy(GuiCanvasPolicy policy) {
        this.canvasPolicy = Objects.requireNonNull(policy, "policy");
    }

    GuiCanvasPolicy canvasPolicy() {
        return canvasPolicy;
    }

    @Override
    public void update(float screenWidth, float screenHeight) {
        // Non-finite, zero or negative sizes are ignored and the previous mapping stays. Before
        // the first valid call, scale is 1 and the offsets are 0, so conversions are identity.
        if (!Float.isFinite(screenWidth) || !Float.isFinite(screenHeight) || screenWidth <= 0.0f || screenHeight <= 0.0f) return;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        if (canvasPolicy == GuiCanvasPolicy.ADAPTIVE_DESIGN) {
            // Example: a 2560×1080 screen gives scale 1.0 and designWidth 2560. A wider screen
            // therefore shows more design units across instead of adding bars.
            this.scale = screenHeight / DESIGN_HEIGHT;
            this.designWidth = screenWidth / this.scale;
            this.offsetX = 0.0f;
            this.offsetY = 0.0f;
            return;
        }
        this.designWidth = DESIGN_WIDTH;
        float scaleX = screenWidth / DESIGN_WIDTH;
        float scaleY = screenHeight / DESIGN_HEIGHT;
        // Taking the smaller factor keeps the whole design area visible. Example: on 2560×1080,
        // scaleX is 1.333 and scaleY is 1.0, so scale is 1.0 and offsetX is (2560 − 1920) / 2 =
        // 320 on each side.
        this.scale = Math.min(scaleX, scaleY);
        this.offsetX = (screenWidth - DESIGN_WIDTH * this.scale) * 0.5f;
        this.offsetY = (screenHeight - DESIGN_HEIGHT * this.scale) * 0.5f;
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
        // Undoes toScreenX without rounding, so the result can be fractional. A screen point
        // inside a side bar gives a negative value or one beyond the design width.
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
        // A tiny positive design size therefore still covers one pixel. Zero or negative sizes
        // also come out as 1.
        return Math.max(1, Math.round(designSize * scale));
    }
}
