/*
 * Draws one image, raster or SVG, inside the content box with a fit mode, a rotation and
 * mirroring. The setters keep two fields in step: the GuiImage that renderImage draws and the
 * source used to measure preferred size. Preferred size is the measured asset size plus padding,
 * or padding alone when no source is known. Rendering draws the styled box first and then the
 * image over it.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiImage;

import java.util.Objects;

public class AssetComponent extends GuiComponent<AssetComponent> {
    /**
     * Used only for measuring; null until an image is set, or when the GuiImage variant carries no
     * source.
     */
    private GuiAssetSource source;
    private GuiImage image;
    /**
     * Defaults to CONTAIN; the setter rejects null.
     */
    private GuiImageFit fit = GuiImageFit.CONTAIN;
    private float rotationDegrees;
    private boolean mirrorHorizontal;
    private boolean mirrorVertical;

    public AssetComponent image(GuiImageSource source) {
        this.source = Objects.requireNonNull(source, "source");
        this.image = GuiImage.raster(source);
        return this;
    }

    public AssetComponent svg(GuiSvgSource source) {
        this.source = Objects.requireNonNull(source, "source");
        this.image = GuiImage.svg(source);
        return this;
    }

    public AssetComponent image(GuiImage image) {
        this.image = Objects.requireNonNull(image, "image");
        // Recovers the measuring source from the image variant. A retained SVG measures by its
        // document, and any other variant leaves source null, so the component sizes to padding
        // only.
        this.source = switch (image) {
            case GuiImage.Raster raster -> raster.source();
            case GuiImage.Svg svg -> svg.source();
            case GuiImage.RetainedSvg svg -> svg.document();
            default -> null;
        };
        return this;
    }

    public AssetComponent fit(GuiImageFit fit) {
        this.fit = Objects.requireNonNull(fit, "fit");
        return this;
    }

    public AssetComponent rotationDegrees(float rotationDegrees) {
        // Stored as given, with no normalisation. The preset helpers set absolute angles such as
        // 90 or -90 rather than adding to the current angle.
        this.rotationDegrees = rotationDegrees;
        return this;
    }

    public AssetComponent rotateClockwise90() {
        return rotationDegrees(90.0F);
    }

    public AssetComponent rotateCounterClockwise90() {
        return rotationDegrees(-90.0F);
    }

    public AssetComponent rotate180() {
        return rotationDegrees(180.0F);
    }

    public AssetComponent mirrorHorizontal() {
        return mirrorHorizontal(true);
    }

    public AssetComponent mirrorHorizontal(boolean mirrorHorizontal) {
        this.mirrorHorizontal = mirrorHorizontal;
        return this;
    }

    public AssetComponent mirrorVertical() {
        return mirrorVertical(true);
    }

    public AssetComponent mirrorVertical(boolean mirrorVertical) {
        this.mirrorVertical = mirrorVertical;
        return this;
    }

    public AssetComponent mirror(boolean mirrorHorizontal, boolean mirrorVertical) {
        this.mirrorHorizontal = mirrorHorizontal;
        this.mirrorVertical = mirrorVertical;
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        if (source == null) {
            // With no source the width is padding alone; for example, paddingLeft 4 and
            // paddingRight 6 give 10.
            return animatedProperties().paddingLeft + animatedProperties().paddingRight;
        }
        return context.measureAssetWidth(source) + animatedProperties().paddingLeft + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        if (source == null) {
            return animatedProperties().paddingTop + animatedProperties().paddingBottom;
        }
        return context.measureAssetHeight(source) + animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        // The image is drawn after the box so it sits over the background and border, placed
        // within the content bounds by the fit mode.
        context.renderImage(
                image,
                contentBounds(),
                resolvedStyle(),
                fit,
                rotationDegrees,
                mirrorHorizontal,
                mirrorVertical
        );
    }
}
