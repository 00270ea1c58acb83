package com.lannonia.api.gui;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Renderable SVG image component. */
public final class SvgComponent extends GuiComponent<SvgComponent> {
    /**
     * Holds either a GuiSvgSource or a GuiSvgDocument. It stays null until one of the source
     * setters runs.
     */
    private GuiAssetSource source;
    private GuiImageFit fit = GuiImageFit.CONTAIN;
    private float rotationDegrees;
    private boolean mirrorHorizontal;
    private boolean mirrorVertical;

    /** Sets the SVG source. */
    public SvgComponent source(GuiSvgSource source) {
        this.source = Objects.requireNonNull(source, "source");
        return this;
    }

    /** Sets an inline structured SVG document. */
    public SvgComponent document(GuiSvgDocument document) {
        this.source = Objects.requireNonNull(document, "document");
        return this;
    }

    /** Sets an SVG resource source using a Minecraft resource id. */
    public SvgComponent resource(Identifier resourceId) {
        return source(GuiSvgSource.resource(resourceId));
    }

    /** Sets an SVG URL source. */
    public SvgComponent url(String url) {
        return source(GuiSvgSource.url(url));
    }

    /** Sets an inline SVG XML string source. */
    public SvgComponent svg(String svg) {
        return source(GuiSvgSource.string(svg));
    }

    /** Sets a programmatic SVG source. */
    public SvgComponent builder(GuiSvgBuilder builder) {
        return source(GuiSvgSource.builder(builder));
    }

    /** Sets how the SVG fits inside the content box. */
    public SvgComponent fit(GuiImageFit fit) {
        this.fit = Objects.requireNonNull(fit, "fit");
        return this;
    }

    /** Sets SVG rotation in degrees. */
    public SvgComponent rotationDegrees(float rotationDegrees) {
        // Any angle is accepted. The preset rotations overwrite this value rather than add to it,
        // so calling rotateClockwise90 twice still yields 90.
        this.rotationDegrees = rotationDegrees;
        return this;
    }

    /** Rotates the SVG 90 degrees clockwise. */
    public SvgComponent rotateClockwise90() {
        return rotationDegrees(90.0F);
    }

    /** Rotates the SVG 90 degrees counter-clockwise. */
    public SvgComponent rotateCounterClockwise90() {
        return rotationDegrees(-90.0F);
    }

    /** Rotates the SVG by one half turn. */
    public SvgComponent rotate180() {
        return rotationDegrees(180.0F);
    }

    /** Mirrors the SVG horizontally. */
    public SvgComponent mirrorHorizontal() {
        return mirrorHorizontal(true);
    }

    /** Enables or disables horizontal mirroring. */
    public SvgComponent mirrorHorizontal(boolean mirrorHorizontal) {
        this.mirrorHorizontal = mirrorHorizontal;
        return this;
    }

    /** Mirrors the SVG vertically. */
    public SvgComponent mirrorVertical() {
        return mirrorVertical(true);
    }

    /** Enables or disables vertical mirroring. */
    public SvgComponent mirrorVertical(boolean mirrorVertical) {
        this.mirrorVertical = mirrorVertical;
        return this;
    }

    /** Enables or disables both mirror axes at once. */
    public SvgComponent mirror(boolean mirrorHorizontal, boolean mirrorVertical) {
        this.mirrorHorizontal = mirrorHorizontal;
        this.mirrorVertical = mirrorVertical;
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // With no source the preferred size is just the horizontal padding.
        if (source == null) {
            return animatedProperties().paddingLeft + animatedProperties().paddingRight;
        }
        return context.measureAssetWidth(source) + animatedProperties().paddingLeft + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        // With no source the preferred size is just the vertical padding.
        if (source == null) {
            return animatedProperties().paddingTop + animatedProperties().paddingBottom;
        }
        return context.measureAssetHeight(source) + animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // The box is painted first so the image is drawn on top of the background and border.
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        context.renderImage(source, contentBounds(), resolvedStyle(), fit, rotationDegrees, mirrorHorizontal, mirrorVertical);
    }
}
