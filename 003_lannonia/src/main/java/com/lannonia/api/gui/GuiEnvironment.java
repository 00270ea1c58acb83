/*
 * Holds one validated set of sizes and the linear map between design and GUI coordinates: gui =
 * offset + design × designScale, with the toDesign methods as its inverse. deviceScaleX and
 * deviceScaleY give how many framebuffer pixels one design unit covers.
 */
package com.lannonia.api.gui;

import java.util.Objects;

/**
 * GUI 坐标映射环境：帧缓冲、窗口、GUI 与设计坐标之间的换算。
 */
public record GuiEnvironment(
        int framebufferWidth,
        int framebufferHeight,
        int windowWidth,
        int windowHeight,
        int guiWidth,
        int guiHeight,
        double guiScale,
        GuiCanvasPolicy canvasPolicy,
        float canvasWidth,
        float canvasHeight,
        float designScale,
        float offsetX,
        float offsetY
) {
    public GuiEnvironment {
        Objects.requireNonNull(canvasPolicy, "canvasPolicy");
        // Every size and scale must be positive and finite, which also keeps the divisions in
        // toDesign and deviceScale away from zero.
        if (framebufferWidth <= 0 || framebufferHeight <= 0
                || windowWidth <= 0 || windowHeight <= 0
                || guiWidth <= 0 || guiHeight <= 0
                || !Double.isFinite(guiScale) || guiScale <= 0.0
                || !Float.isFinite(canvasWidth) || canvasWidth <= 0.0F
                || !Float.isFinite(canvasHeight) || canvasHeight <= 0.0F
                || !Float.isFinite(designScale) || designScale <= 0.0F
                || !Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
            throw new IllegalArgumentException("A GUI environment requires positive dimensions and finite mapping");
        }
    }

    public double toGuiX(double designX) {
        return offsetX + designX * designScale;
    }

    public double toGuiY(double designY) {
        return offsetY + designY * designScale;
    }

    public double toDesignX(double guiX) {
        return (guiX - offsetX) / designScale;
    }

    public double toDesignY(double guiY) {
        return (guiY - offsetY) / designScale;
    }

    /**
     * With designScale 1.5, a 1920-pixel framebuffer and a 480-wide GUI this gives 6.0; the
     * product is computed in float before the cast to double.
     */
    public double deviceScaleX() {
        return (double) (designScale * framebufferWidth) / guiWidth;
    }

    public double deviceScaleY() {
        return (double) (designScale * framebufferHeight) / guiHeight;
    }
}
