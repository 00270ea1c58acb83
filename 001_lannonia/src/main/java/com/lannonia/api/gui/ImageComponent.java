package com.lannonia.api.gui;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Draws a raster image asset with fit, rotation, and mirror controls.
 */
public class ImageComponent extends GuiComponent<ImageComponent> {
    /**
     * Stays null until a source is set. Preferred size then falls back to padding alone, and
     * renderSelf still hands the null source to renderImage.
     */
    private GuiImageSource source;
    private GuiImageFit fit = GuiImageFit.CONTAIN;
    /**
     * Stored as given, with no normalization into a fixed range.
     */
    private float rotationDegrees;
    private boolean mirrorHorizontal;
    private boolean mirrorVertical;

    /**
     * Sets the image source.
     *
     * @param source image source
     * @return this image
     */
    public ImageComponent source(GuiImageSource source) {
        this.source = Objects.requireNonNull(source, "source");
        return this;
    }

    /**
     * Sets the image from a packaged resource.
     *
     * @param resourceId resource id
     * @return this image
     */
    public ImageComponent resource(Identifier resourceId) {
        return source(GuiImageSource.resource(resourceId));
    }

    /**
     * Sets the image from a URL.
     *
     * @param url image URL
     * @return this image
     */
    public ImageComponent url(String url) {
        return source(GuiImageSource.url(url));
    }

    /**
     * Sets the fit mode.
     *
     * @param fit fit mode
     * @return this image
     */
    public ImageComponent fit(GuiImageFit fit) {
        this.fit = Objects.requireNonNull(fit, "fit");
        return this;
    }

    /**
     * Sets arbitrary rotation.
     *
     * @param rotationDegrees clockwise rotation
     * @return this image
     */
    public ImageComponent rotationDegrees(float rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
        return this;
    }

    /**
     * Rotates the image clockwise.
     *
     * @return this image
     */
    public ImageComponent rotateClockwise90() {
        // Sets an absolute angle rather than adding to the current one, so calling this twice
        // still leaves 90 degrees, not 180.
        return rotationDegrees(90.0F);
    }

    /**
     * Rotates the image counter-clockwise.
     *
     * @return this image
     */
    public ImageComponent rotateCounterClockwise90() {
        return rotationDegrees(-90.0F);
    }

    /**
     * Rotates the image by 180 degrees.
     *
     * @return this image
     */
    public ImageComponent rotate180() {
        return rotationDegrees(180.0F);
    }

    /**
     * Mirrors horizontally.
     *
     * @return this image
     */
    public ImageComponent mirrorHorizontal() {
        return mirrorHorizontal(true);
    }

    /**
     * Sets horizontal mirroring.
     *
     * @param mirrorHorizontal horizontal mirroring flag
     * @return this image
     */
    public ImageComponent mirrorHorizontal(boolean mirrorHorizontal) {
        this.mirrorHorizontal = mirrorHorizontal;
        return this;
    }

    /**
     * Mirrors vertically.
     *
     * @return this image
     */
    public ImageComponent mirrorVertical() {
        return mirrorVertical(true);
    }

    /**
     * Sets vertical mirroring.
     *
     * @param mirrorVertical vertical mirroring flag
     * @return this image
     */
    public ImageComponent mirrorVertical(boolean mirrorVertical) {
        this.mirrorVertical = mirrorVertical;
        return this;
    }

    /**
     * Sets both mirror axes.
     *
     * @param mirrorHorizontal horizontal mirroring flag
     * @param mirrorVertical vertical mirroring flag
     * @return this image
     */
    public ImageComponent mirror(boolean mirrorHorizontal, boolean mirrorVertical) {
        // Sets both axes together. The no-argument mirror methods can only turn an axis on; use
        // this or the boolean setters to clear one.
        this.mirrorHorizontal = mirrorHorizontal;
        this.mirrorVertical = mirrorVertical;
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // With no source, width is only horizontal padding, for example 4 + 4 = 8.
        if (source == null) {
            return animatedProperties().paddingLeft + animatedProperties().paddingRight;
        }
        // Measured from the asset itself. Rotation and fit are not considered, so a 32x16 asset
        // rotated 90 degrees still reports 32 plus padding.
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
        // The box is drawn first so the image lands on top of the background and border.
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        context.renderImage(source, contentBounds(), resolvedStyle(), fit, rotationDegrees, mirrorHorizontal, mirrorVertical);
    }
}
