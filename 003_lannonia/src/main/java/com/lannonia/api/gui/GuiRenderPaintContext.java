/*
 * Paints the decoration of one GUI box in a fixed stacking order: outer shadows, background fill,
 * gradient, background image layers, inset shadows, border, animated border and outline. Most
 * passes build a fresh paint-only style that carries only that pass's properties, then hand it
 * with the transformed box to RoundedGuiRenderer. Background layers resolve an origin box and a
 * clip box and may open a rounded overflow layer. They then dispatch by image kind to gradient
 * tiles, mesh quads, worklet commands or raster and SVG assets. Worklets and procedural
 * border-image slices recurse back into renderBackgroundLayer with a depth counter, and each
 * scissor push inside a method is paired with a pop in a finally block.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.paint.GuiBackgroundAttachment;
import com.lannonia.api.gui.paint.GuiBackgroundBox;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBackgroundPosition;
import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBackgroundSize;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.paint.GuiBorderStyle;
import com.lannonia.api.gui.paint.GuiBoxShadow;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiMeshGradient;
import com.lannonia.api.gui.paint.GuiPaintCommand;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;
import com.lannonia.api.gui.paint.GuiSoftwareCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.RenderPipelines;

/**
 * Paint stage of the render context; its methods read inherited state such as graphics,
 * screenSpace, scissorStack, transformStack, guiScale and animationTimeSeconds rather than taking
 * it as parameters.
 */
abstract class GuiRenderPaintContext extends GuiRenderTextContext {
    /**
     * box is the untransformed layout box and is still needed for background and border-image
     * geometry, while every shader pass uses its transformed copy.
     */
    void renderLayeredBox(GuiBox box, GuiBox contentBox, GuiStyle style, float opacity) {
        GuiBox transformed = transformBox(box);
        GuiBorder border = border(style);
        // With uniform circular corners, for example all four at 6, the shadow and gradient passes
        // use 6; with mixed or elliptical radii they fall back to the flat style.cornerRadius.
        float radius = border.radii().isUniformCircular() ? border.radii().uniformRadius() : style.cornerRadius;
        // The single legacy shadow is converted and drawn before the shadow list, so it sits
        // beneath all listed shadows.
        if (style.shadow != null) {
            renderShadow(transformed, radius, opacity, GuiBoxShadow.fromLegacy(style.shadow));
        }
        // Outer shadows are painted before the fill so the fill covers their interior; inset
        // shadows wait until after the background layers.
        for (GuiBoxShadow shadow : style.shadows) {
            if (!shadow.inset()) {
                renderShadow(transformed, radius, opacity, shadow);
            }
        }
        // Uniform circular corners go through one rounded shader pass that also carries the glow.
        // Other corner shapes are tessellated into color quads at device scale, so the glow needs
        // its own separate pass.
        if (border.radii().isUniformCircular()) {
            GuiStyle base = paintOnlyStyle(opacity, radius);
            base.backgroundColor = style.backgroundColor;
            base.glow = style.glow;
            RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), transformed, base, animationTimeSeconds, paintScaleX(), false);
        } else {
            RoundedGuiRenderer.renderColorQuads(
                    graphics,
                    screenSpace,
                    scissorStack.peek(),
                    GuiCornerFillGeometry.tessellate(
                            transformed,
                            border.radii(),
                            style.backgroundColor,
                            opacity,
                            screenSpace.scale() * paintScaleX()));
            if (style.glow != null) {
                GuiStyle glow = paintOnlyStyle(opacity, radius);
                glow.glow = style.glow;
                RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), transformed, glow, animationTimeSeconds, paintScaleX(), false);
            }
        }
        // The gradient is a separate pass so it lands on top of the background color, whichever
        // corner path drew that color.
        if (style.gradient != null) {
            GuiStyle gradientStyle = paintOnlyStyle(opacity, radius);
            gradientStyle.gradient = style.gradient;
            RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), transformed, gradientStyle, animationTimeSeconds, paintScaleX(), false);
        }
        // Layers get the untransformed box and content box because backgroundBox derives origin
        // and clip boxes from layout geometry before transforming them.
        for (GuiBackgroundLayer layer : style.backgroundLayers) {
            renderBackgroundLayer(box, contentBox, transformed, border, radius, opacity, layer, 0);
        }
        // Inset shadows come after the backgrounds so they darken them, but before the border so
        // the border stays on top.
        for (GuiBoxShadow shadow : style.shadows) {
            if (shadow.inset()) {
                renderInsetShadow(transformed, radius, opacity, shadow);
            }
        }
        renderBorder(box, transformed, border, opacity);
        if (style.animatedBorder != null) {
            GuiStyle animated = paintOnlyStyle(opacity, radius);
            // The animated border pass takes a single width, so the widest of the four sides is
            // used. It is clipped with exteriorPaintScissor() instead of the top of the scissor
            // stack.
            animated.borderWidth = maximumBorderWidth(border);
            animated.animatedBorder = style.animatedBorder;
            RoundedGuiRenderer.render(graphics, screenSpace, exteriorPaintScissor(), transformed, animated, animationTimeSeconds, paintScaleX(), false);
        }
        if (style.outline != null && style.outline.width() > 0) {
            // The outline grows by offset plus width on every side. With offset 2 and width 3 a
            // 100x40 box at (10,10) becomes 110x50 at (5,5), and a corner radius of 4 becomes 9.
            float expansion = style.outline.offset() + style.outline.width();
            GuiBox outlineBox = new GuiBox(transformed.x - expansion, transformed.y - expansion, transformed.width + expansion * 2, transformed.height + expansion * 2);
            GuiBorder outline = GuiBorder.uniform(style.outline.width(), style.outline.style(), style.outline.color(), Math.max(0, radius + expansion));
            // The outline box is already in transformed space, so it is passed as both source and
            // target; renderBorder only uses the source box for border images.
            renderBorder(outlineBox, outlineBox, outline, opacity);
        }
    }

    void renderShadow(GuiBox transformed, float radius, float opacity, GuiBoxShadow shadow) {
        GuiStyle pass = paintOnlyStyle(opacity, radius);
        pass.shadow = shadow.toLegacy();
        RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), transformed, pass, animationTimeSeconds, paintScaleX(), false);
    }

    void renderInsetShadow(GuiBox transformed, float radius, float opacity, GuiBoxShadow shadow) {
        // An inset shadow is approximated by an inner border band. Blur 10 with spread 2 gives
        // 5.5, and the band is capped at half the smaller side so opposite bands never cross: an
        // 8-high box caps it at 4.
        float width = Math.max(1, shadow.blur() * 0.35f + Math.abs(shadow.spread()));
        GuiStyle pass = paintOnlyStyle(opacity, radius);
        pass.borderColor = shadow.color();
        pass.borderWidth = Math.min(width, Math.min(transformed.width, transformed.height) * 0.5f);
        RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), transformed, pass, animationTimeSeconds, paintScaleX(), false);
    }

    /**
     * Depths 0 through 8 paint and anything deeper returns at once. Layers with zero or negative
     * opacity are skipped before any box or clip work is done.
     */
    @Override
    void renderBackgroundLayer(GuiBox sourceBox, GuiBox contentBox, GuiBox transformedBox, GuiBorder border, float radius, float componentOpacity, GuiBackgroundLayer layer, int depth) {
        // Depth limit guards against worklets and border images that nest images indefinitely.
        if (depth > 8 || layer.opacity() <= 0.0f) {
            return;
        }
        // Layer opacity multiplies the component opacity: 0.8 times 0.5 paints at 0.4.
        float opacity = componentOpacity * layer.opacity();
        // Origin and clip are resolved independently, so a layer can be positioned in the padding
        // box yet clipped to the border box.
        GuiBox originSource = backgroundBox(sourceBox, contentBox, border, layer.origin());
        GuiBox clipSource = backgroundBox(sourceBox, contentBox, border, layer.clip());
        GuiBox originBox = transformBox(originSource);
        GuiBox clipBox = transformBox(clipSource);
        // A fixed layer positions against the whole design viewport, but it is still clipped to
        // this element's clip box.
        if (layer.attachment() == GuiBackgroundAttachment.FIXED) {
            GuiBox viewport = new GuiBox(0, 0, screenSpace.designWidth(), screenSpace.designHeight());
            originSource = viewport;
            originBox = transformBox(viewport);
        }
        // The clip radii come from the border radii and the clip box. A rounded layer is opened
        // only when some radius is non-zero and effects are available; otherwise the handle is 0,
        // and endLayer still runs with that 0.
        GuiCornerRadii clipRadii = GuiRoundedClipGeometry.innerRadii(sourceBox, clipSource, border);
        long clipLayer = !clipRadii.equals(GuiCornerRadii.ZERO) && GuiEffectBackend.effectsAvailable()
                ? beginLayer(GuiLayerBoundary.Kind.ROUNDED_OVERFLOW, clipSource, clipRadii, 1)
                : 0;
        try {
            GuiImage image = layer.image();
            if (image instanceof GuiImage.Gradient gradient) {
                // Gradient tiles are painted with radius 0; any rounding comes from the enclosing
                // rounded overflow layer.
                GuiStyle pass = paintOnlyStyle(opacity, 0);
                pass.gradient = gradient.retainedGradient();
                renderBackgroundPaintBox(originBox, clipBox, pass, layer, 0);
            } else if (image instanceof GuiImage.Mesh mesh) {
                renderBackgroundMesh(originBox, clipBox, mesh.mesh(), opacity, layer, 0);
            } else if (image instanceof GuiImage.Worklet worklet) {
                // The worklet gets the untransformed origin for its input size and the transformed
                // origin for placement; depth is passed so images nested in its output count
                // toward the limit.
                renderWorklet(originSource, originBox, 0, opacity, worklet, depth);
            } else {
                // Only raster, SVG and retained SVG images have an asset source; any other kind
                // yields null here and nothing is drawn.
                GuiAssetSource source = assetSource(image);
                if (source != null) {
                    renderBackgroundAsset(source, originSource, clipSource, layer, opacity, 0);
                }
            }
        } finally {
            endLayer(clipLayer, GuiLayerBoundary.Kind.ROUNDED_OVERFLOW, clipSource, clipRadii, 1);
        }
    }
    /**
     * Without a border object, the border is built from the flat width, color and radius fields.
     */
    static GuiBorder border(GuiStyle style) {
        // A style without a border object builds a solid border from the flat fields, so the flat
        // corner radius also becomes the border radii.
        return style.border == null
                ? GuiBorder.solid(style.borderWidth, style.borderColor, style.cornerRadius)
                : style.border.resolve(false);
    }

    /**
     * Any requested value other than BORDER_BOX or CONTENT_BOX, null included, gives the padding
     * box. A 100x50 border box with borders left 2, right 3, top 1 and bottom 1 yields 95x48 at
     * (x+2, y+1), with each size clamped at zero.
     */
    static GuiBox backgroundBox(GuiBox borderBox, GuiBox contentBox, GuiBorder border, GuiBackgroundBox requested) {
        if (requested == GuiBackgroundBox.BORDER_BOX) {
            return borderBox;
        }
        if (requested == GuiBackgroundBox.CONTENT_BOX) {
            return contentBox;
        }
        float left = border.left().width();
        float top = border.top().width();
        float right = border.right().width();
        float bottom = border.bottom().width();
        return new GuiBox(borderBox.x + left, borderBox.y + top, Math.max(0, borderBox.width - left - right), Math.max(0, borderBox.height - top - bottom));
    }

    /**
     * The tile is sized from the origin box, and tiles are visited only where they meet the clip.
     * Each tile paints a copy of pass, so clamping cornerRadius to half the tile's smaller side
     * never changes the caller's style or the next tile.
     */
    void renderBackgroundPaintBox(GuiBox origin, GuiBox clip, GuiStyle pass, GuiBackgroundLayer layer, float radius) {
        GuiBox tile = resolveProceduralTile(origin, layer);
        pushTransformedScissor(clip);
        try {
            forEachBackgroundTile(origin, clip, tile, layer.repeat(), target -> {
                GuiStyle tileStyle = pass.copy();
                tileStyle.cornerRadius = Math.min(radius, Math.min(target.width, target.height) * 0.5f);
                RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), target, tileStyle, animationTimeSeconds, paintScaleX(), false);
            });
        } finally {
            popScissor();
        }
    }

    void renderBackgroundMesh(GuiBox origin, GuiBox clip, GuiMeshGradient mesh, float opacity, GuiBackgroundLayer layer, float radius) {
        GuiBox tile = resolveProceduralTile(origin, layer);
        pushTransformedScissor(clip);
        try {
            // Each tile is tessellated separately at its own size, so mesh cells stretch with the
            // tile.
            forEachBackgroundTile(origin, clip, tile, layer.repeat(), target -> renderMesh(target, mesh, opacity));
        } finally {
            popScissor();
        }
    }

    void pushTransformedScissor(GuiBox transformed) {
        // The box is already transformed, so the scissor is pushed under an identity transform.
        transformStack.push(GuiRenderCore.RenderTransform.IDENTITY);
        // The try block ensures the identity transform is popped even if pushScissor throws. The
        // scissor itself stays pushed, and the caller pops it in its own finally block.
        try {
            pushScissor(transformed);
        } finally {
            transformStack.pop();
        }
    }

    /**
     * Procedural images have no intrinsic size, so the origin box's own width and height stand in
     * as the intrinsic dimensions handed to the tiling resolver.
     */
    static GuiBox resolveProceduralTile(GuiBox origin, GuiBackgroundLayer layer) {
        GuiImageTiling.Layout layout = GuiImageTiling.resolve(
                new GuiRect(origin.x, origin.y, origin.width, origin.height),
                origin.width, origin.height, layer.size(), layer.position(), layer.repeat());
        return new GuiBox(layout.x().start(), layout.y().start(), layout.x().length(), layout.y().length());
    }

    /**
     * Position components are fractions of the free space. With an origin width of 100, a tile
     * width of 40 and x 0.5, the tile starts 30 units in; the size is clamped to zero only after
     * that offset is computed.
     */
    static GuiBox positionedTile(GuiBox origin, float width, float height, GuiBackgroundPosition position) {
        return new GuiBox(
                origin.x + (origin.width - width) * position.x(),
                origin.y + (origin.height - height) * position.y(),
                Math.max(0, width),
                Math.max(0, height));
    }

    void forEachBackgroundTile(GuiBox origin, GuiBox clip, GuiBox tile, GuiBackgroundRepeat repeat, Consumer<GuiBox> renderer) {
        // This recovers the fractional position from where the tile was placed. With origin x 0
        // and width 100, and the tile at x 30 with width 40, the result is 30/60 = 0.5. Equal
        // sizes give 0 so there is no division by zero.
        float positionX = origin.width == tile.width ? 0 : (tile.x - origin.x) / (origin.width - tile.width);
        float positionY = origin.height == tile.height ? 0 : (tile.y - origin.y) / (origin.height - tile.height);
        GuiImageTiling.Layout layout = new GuiImageTiling.Layout(
                GuiImageTiling.axis(origin.x, origin.width, tile.width, positionX, repeat, true),
                GuiImageTiling.axis(origin.y, origin.height, tile.height, positionY, repeat, false));
        // Tiles are enumerated against the clip rectangle, so only tiles that meet the visible
        // area reach the renderer.
        layout.forEach(
                new GuiRect(clip.x, clip.y, clip.width, clip.height),
                4096,
                renderer);
    }

    /**
     * Unlike the procedural paths, this one pushes the untransformed clip box. Explicit sizes do
     * not need the asset's intrinsic size, so resolving it is skipped and 0 is passed as the
     * resolved dimension.
     */
    void renderBackgroundAsset(GuiAssetSource source, GuiBox origin, GuiBox clip, GuiBackgroundLayer layer, float opacity, float radius) {
        sampleRetainedSvg(source);
        GuiStyle imageStyle = new GuiStyle();
        imageStyle.color = RenderColor.WHITE;
        imageStyle.opacity = opacity;
        GuiImageFit fit = GuiImageFit.STRETCH;
        GuiAssetManager.ResolvedAsset intrinsic = layer.size().mode() == GuiBackgroundSize.Mode.EXPLICIT
                ? null
                : GuiAssetManager.resolve(source);
        float intrinsicWidth = GuiImageTiling.intrinsicDimension(source.hintWidth(), intrinsic == null ? 0 : intrinsic.width());
        float intrinsicHeight = GuiImageTiling.intrinsicDimension(source.hintHeight(), intrinsic == null ? 0 : intrinsic.height());
        GuiImageTiling.Layout layout = GuiImageTiling.resolve(
                new GuiRect(origin.x, origin.y, origin.width, origin.height),
                intrinsicWidth,
                intrinsicHeight,
                layer.size(),
                layer.position(),
                layer.repeat());
        GuiBox target = new GuiBox(layout.x().start(), layout.y().start(), layout.x().length(), layout.y().length());
        pushScissor(clip);
        try {
            // A layer that repeats on neither axis draws one image with the layer radius;
            // returning inside the try still pops the scissor through the finally block.
            if (!layer.repeat().repeatsX() && !layer.repeat().repeatsY()) {
                renderImage(source, target, imageStyle, fit, radius, false, false);
                return;
            }
            // Repeated tiles are each stretched to their tile box with radius 0.
            layout.forEach(
                    new GuiRect(clip.x, clip.y, clip.width, clip.height),
                    4096,
                    tile -> renderImage(source, tile, imageStyle, GuiImageFit.STRETCH, 0, false, false));
        } finally {
            popScissor();
        }
    }
    /**
     * Cell points are normalized to the box, and the mesh is tessellated at screenSpace.scale() so
     * detail tracks device resolution. Each cell becomes one quad with corners in the order
     * top-left, bottom-left, bottom-right, top-right.
     */
    void renderMesh(GuiBox box, GuiMeshGradient mesh, float opacity) {
        List<GuiMeshTessellator.Cell> cells = GuiMeshTessellator.resolve(mesh, box.width, box.height, screenSpace.scale());
        List<RoundedGuiRendererGeometry.ColorQuad> quads = new ArrayList<>(cells.size());
        for (GuiMeshTessellator.Cell cell : cells) {
            quads.add(new RoundedGuiRendererGeometry.ColorQuad(
                    meshVertex(box, cell.topLeft(), cell.topLeftColor(), opacity),
                    meshVertex(box, cell.bottomLeft(), cell.bottomLeftColor(), opacity),
                    meshVertex(box, cell.bottomRight(), cell.bottomRightColor(), opacity),
                    meshVertex(box, cell.topRight(), cell.topRightColor(), opacity)));
        }
        RoundedGuiRenderer.renderColorQuads(graphics, screenSpace, scissorStack.peek(), quads);
    }

    /**
     * Point coordinates are fractions of the box: box x 10 with width 200 and point x 0.25 places
     * the vertex at 60.
     */
    static RoundedGuiRendererGeometry.ColorVertex meshVertex(GuiBox box, GuiMeshGradient.Point point, RenderColor color, float opacity) {
        return new RoundedGuiRendererGeometry.ColorVertex(
                box.x + point.x() * box.width,
                box.y + point.y() * box.height,
                GuiEffectMath.withOpacity(color, opacity));
    }

    /**
     * The worklet's input snapshot and scissor use the untransformed source box. Fill and Box
     * commands are placed relative to the transformed box, while nested images re-enter
     * renderBackgroundLayer one level deeper with an empty border.
     */
    void renderWorklet(GuiBox sourceBox, GuiBox transformedBox, float radius, float opacity, GuiImage.Worklet image, int depth) {
        GuiPaintWorkletContext workletContext = GuiWorkletInputs.snapshot(this, sourceBox.width, sourceBox.height);
        List<GuiPaintCommand> commands = GuiPaintWorkletCache.resolve(image.worklet(), workletContext);
        pushScissor(sourceBox);
        try {
            for (GuiPaintCommand command : commands) {
                if (command instanceof GuiPaintCommand.Fill fill) {
                    renderWorkletColor(transformedBox, fill.bounds(), fill.color(), 0, opacity);
                } else if (command instanceof GuiPaintCommand.Box paintedBox) {
                    renderWorkletColor(transformedBox, paintedBox.bounds(), paintedBox.color(), paintedBox.cornerRadius(), opacity);
                } else if (command instanceof GuiPaintCommand.Image nested) {
                    GuiRect bounds = nested.bounds();
                    // Nested bounds are offsets from the source box's corner in untransformed
                    // units; the result is transformed separately for placement.
                    GuiBox nestedSource = new GuiBox(sourceBox.x + bounds.x(), sourceBox.y + bounds.y(), bounds.width(), bounds.height());
                    GuiBox nestedTransformed = transformBox(nestedSource);
                    renderBackgroundLayer(
                            nestedSource,
                            nestedSource,
                            nestedTransformed,
                            GuiBorder.uniform(0, GuiBorderStyle.NONE, RenderColor.TRANSPARENT, 0),
                            radius,
                            opacity,
                            GuiBackgroundLayer.image(nested.image()).withOpacity(nested.opacity()),
                            depth + 1);
                }
            }
        } finally {
            popScissor();
        }
    }

    /**
     * Relative offsets and sizes are scaled by the current transform. With parent x 50, relative x
     * 10 and scaleX 2, the target starts at 70 and a width of 5 becomes 10.
     */
    void renderWorkletColor(GuiBox parent, GuiRect relative, RenderColor color, float radius, float opacity) {
        GuiStyle pass = paintOnlyStyle(opacity, radius);
        pass.backgroundColor = color;
        GuiRenderCore.RenderTransform transform = currentTransform();
        GuiBox target = new GuiBox(
                parent.x + relative.x() * transform.scaleX,
                parent.y + relative.y() * transform.scaleY,
                relative.width() * transform.scaleX,
                relative.height() * transform.scaleY);
        // Square-cornered commands skip the rounded shader and go out as one flat quad, with
        // vertices in the same corner order used for mesh cells.
        if (radius <= 0) {
            int argb = withOpacity(color, opacity);
            RoundedGuiRenderer.renderColorQuads(
                    graphics,
                    screenSpace,
                    scissorStack.peek(),
                    List.of(new RoundedGuiRendererGeometry.ColorQuad(
                            new RoundedGuiRendererGeometry.ColorVertex(target.x, target.y, argb),
                            new RoundedGuiRendererGeometry.ColorVertex(target.x, target.bottom(), argb),
                            new RoundedGuiRendererGeometry.ColorVertex(target.right(), target.bottom(), argb),
                            new RoundedGuiRendererGeometry.ColorVertex(target.right(), target.y, argb))));
            return;
        }
        RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), target, pass, animationTimeSeconds, paintScaleX(), false);
    }
    /**
     * Border paths are tried in order: border image, uniform solid circular border, tessellated
     * geometry when GuiBorderGeometry supports the border, and finally straight per-side strips
     * drawn top, right, bottom, left.
     */
    void renderBorder(GuiBox sourceBox, GuiBox box, GuiBorder border, float opacity) {
        if (border.image() != null) {
            // Border images are nine-sliced from the untransformed source box, and the side styles
            // and colors are ignored.
            renderBorderImage(sourceBox, border, opacity);
            return;
        }
        if (border.isUniformSolidCircular()) {
            RoundedGuiRenderer.renderSolidBorder(
                    graphics,
                    screenSpace,
                    scissorStack.peek(),
                    box,
                    border.top().color(),
                    opacity,
                    border.radii().uniformRadius(),
                    border.top().width(),
                    paintScaleX());
            return;
        }
        if (GuiBorderGeometry.supports(border)) {
            RoundedGuiRenderer.renderColorQuads(
                    graphics,
                    screenSpace,
                    scissorStack.peek(),
                    GuiBorderGeometry.tessellate(box, border, opacity, paintScaleX(), screenSpace.scale()));
            return;
        }
        renderBorderSide(box, border.top(), Side.TOP, opacity);
        renderBorderSide(box, border.right(), Side.RIGHT, opacity);
        renderBorderSide(box, border.bottom(), Side.BOTTOM, opacity);
        renderBorderSide(box, border.left(), Side.LEFT, opacity);
    }

    void renderBorderImage(GuiBox sourceBox, GuiBorder border, float opacity) {
        GuiImage image = border.image().image();
        GuiAssetSource source = assetSource(image);
        // Images without an asset source keep the 1000x1000 default as their nominal size for
        // slicing. Texture sizes are clamped to at least 1.
        int sourceWidth = 1_000;
        int sourceHeight = 1_000;
        if (source != null) {
            sampleRetainedSvg(source);
            GuiAssetManager.ResolvedAsset asset = GuiAssetManager.resolve(source);
            sourceWidth = Math.max(1, asset.textureWidth());
            sourceHeight = Math.max(1, asset.textureHeight());
        }
        for (GuiNineSliceLayout.Slice slice : GuiNineSliceLayout.resolve(sourceBox, border, sourceWidth, sourceHeight)) {
            renderImageSlice(image, slice.target(), slice.u0(), slice.v0(), slice.u1(), slice.v1(), opacity, 0);
        }
    }

    void renderImageSlice(GuiImage image, GuiBox target, float u0, float v0, float u1, float v1, float opacity, int depth) {
        // Empty targets and empty or inverted UV ranges are dropped here, which also keeps the
        // divisions below from dividing by zero or a negative span.
        if (depth > 8 || target.width <= 0 || target.height <= 0 || u1 <= u0 || v1 <= v0) {
            return;
        }
        GuiAssetSource source = assetSource(image);
        if (source != null) {
            renderAssetSlice(source, target, u0, v0, u1, v1, opacity);
            return;
        }
        // Procedural images are painted over the full virtual extent and clipped to the slice.
        float fullWidth = target.width / (u1 - u0);
        // Continuing the example: a 20-wide target with u0 0.25 and u1 0.5 gives a virtual width
        // of 80 that starts 20 units left of the target, so the second quarter of the image lands
        // exactly in the slice.
        float fullHeight = target.height / (v1 - v0);
        GuiBox virtualSource = new GuiBox(target.x - u0 * fullWidth, target.y - v0 * fullHeight, fullWidth, fullHeight);
        pushScissor(target);
        try {
            renderBackgroundLayer(
                    virtualSource,
                    virtualSource,
                    transformBox(virtualSource),
                    GuiBorder.uniform(0, GuiBorderStyle.NONE, RenderColor.TRANSPARENT, 0),
                    0,
                    opacity,
                    GuiBackgroundLayer.image(image),
                    depth + 1);
        } finally {
            popScissor();
        }
    }

    void renderAssetSlice(GuiAssetSource source, GuiBox target, float u0, float v0, float u1, float v1, float opacity) {
        sampleRetainedSvg(source);
        GuiBox transformed = transformBox(target);
        // The raster variant is requested at the whole image's device-pixel size, meaning the
        // slice size divided by its UV span. For example, 30 units at scale 1 and guiScale 2 with
        // a span of 0.25 asks for 240.
        GuiAssetManager.ResolvedAsset asset = GuiAssetManager.resolve(source.rasterVariant(
                transformed.width * screenSpace.scale() * guiScale / Math.max(0.0001f, u1 - u0),
                transformed.height * screenSpace.scale() * guiScale / Math.max(0.0001f, v1 - v0)));
        // Assets that are not ready, or that have no texture or an empty texture, are silently
        // skipped for this call.
        if (!asset.ready() || asset.textureId() == null || asset.textureWidth() <= 0 || asset.textureHeight() <= 0) {
            return;
        }
        int screenX = screenSpace.toScreenX(transformed.x);
        int screenY = screenSpace.toScreenY(transformed.y);
        // Width and height are differences of converted edges, so a slice ending where its
        // neighbor starts maps to the same screen coordinate as that neighbor.
        int screenWidth = screenSpace.toScreenX(transformed.right()) - screenX;
        int screenHeight = screenSpace.toScreenY(transformed.bottom()) - screenY;
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        float sourceX = u0 * asset.textureWidth();
        float sourceY = v0 * asset.textureHeight();
        // The source region is rounded to whole texels and is at least one texel on each axis.
        int sourceRegionWidth = Math.max(1, Math.round((u1 - u0) * asset.textureWidth()));
        int sourceRegionHeight = Math.max(1, Math.round((v1 - v0) * asset.textureHeight()));
        graphics.blit(RenderPipelines.GUI_TEXTURED, asset.textureId(),
                screenX, screenY, sourceX, sourceY, screenWidth, screenHeight, sourceRegionWidth, sourceRegionHeight,
                asset.textureWidth(), asset.textureHeight(), withOpacity(RenderColor.WHITE, opacity));
    }

    void renderBorderSide(GuiBox box, GuiBorderSide side, Side edge, float opacity) {
        // Zero-width, NONE and HIDDEN sides draw nothing.
        if (side.width() <= 0 || side.style() == GuiBorderStyle.NONE || side.style() == GuiBorderStyle.HIDDEN) {
            return;
        }
        if (side.style() == GuiBorderStyle.DOUBLE) {
            // Double borders draw two stripes a third of the width wide, at least 1 each. Width 9
            // gives stripes at insets 0 and 6; width 2 gives stripes at insets 0 and 1, which
            // touch.
            float stripe = Math.max(1, side.width() / 3f);
            renderSideSegment(box, edge, 0, stripe, side.color(), opacity);
            renderSideSegment(box, edge, Math.max(stripe, side.width() - stripe), stripe, side.color(), opacity);
            return;
        }
        if (side.style() == GuiBorderStyle.DOTTED || side.style() == GuiBorderStyle.DASHED) {
            // Dots are as long as the width and dashes three times the width, with equal gaps. A
            // 50-long dashed edge of width 4 gets dashes at 0, 24 and 48, and the last dash is
            // trimmed to 2.
            float dash = side.style() == GuiBorderStyle.DOTTED ? side.width() : side.width() * 3f;
            float length = edge.horizontal() ? box.width : box.height;
            for (float offset = 0; offset < length; offset += dash * 2f) {
                renderSideDash(box, edge, offset, Math.min(dash, length - offset), side, opacity);
            }
            return;
        }
        // Solid sides keep their color; the remaining styles go through adjustedBorderColor
        // before one full-width segment is drawn.
        RenderColor color = side.style() == GuiBorderStyle.SOLID
                ? side.color()
                : adjustedBorderColor(side.color(), side.style(), edge);
        renderSideSegment(box, edge, 0, side.width(), color, opacity);
    }

    void renderSideDash(GuiBox box, Side edge, float offset, float length, GuiBorderSide side, float opacity) {
        // Dashes run along the edge's outer side; right and bottom dashes are inset by the side
        // width from the far edge.
        GuiBox segment = switch (edge) {
            case TOP -> new GuiBox(box.x + offset, box.y, length, side.width());
            case RIGHT -> new GuiBox(box.right() - side.width(), box.y + offset, side.width(), length);
            case BOTTOM -> new GuiBox(box.x + offset, box.bottom() - side.width(), length, side.width());
            case LEFT -> new GuiBox(box.x, box.y + offset, side.width(), length);
        };
        // Dotted segments get a radius of half the width, so each square dot is drawn round.
        renderSolidBox(segment, side.color(), opacity, side.style() == GuiBorderStyle.DOTTED ? side.width() * 0.5f : 0);
    }

    void renderSideSegment(GuiBox box, Side edge, float inset, float width, RenderColor color, float opacity) {
        // The inset is measured from the outer edge inward, which is what lets the second stripe
        // of a double border sit inside the first.
        GuiBox segment = switch (edge) {
            case TOP -> new GuiBox(box.x, box.y + inset, box.width, width);
            case RIGHT -> new GuiBox(box.right() - inset - width, box.y, width, box.height);
            case BOTTOM -> new GuiBox(box.x, box.bottom() - inset - width, box.width, width);
            case LEFT -> new GuiBox(box.x + inset, box.y, width, box.height);
        };
        renderSolidBox(segment, color, opacity, 0);
    }

    void renderSolidBox(GuiBox box, RenderColor color, float opacity, float radius) {
        RoundedGuiRenderer.renderSolid(graphics, screenSpace, scissorStack.peek(), box, color, opacity, radius, paintScaleX());
    }

    /**
     * Each paint pass starts from this blank style, so only the properties a pass sets explicitly
     * are painted. A negative radius is clamped to 0.
     */
    static GuiStyle paintOnlyStyle(float opacity, float radius) {
        GuiStyle style = new GuiStyle();
        style.opacity = opacity;
        style.cornerRadius = Math.max(0, radius);
        return style;
    }

    /**
     * Retained SVGs map to their document. Gradient, mesh and worklet images return null, which
     * callers treat as procedural or ready.
     */
    @Override
    GuiAssetSource assetSource(GuiImage image) {
        if (image instanceof GuiImage.Raster raster) {
            return raster.source();
        }
        if (image instanceof GuiImage.Svg svg) {
            return svg.source();
        }
        if (image instanceof GuiImage.RetainedSvg svg) {
            return svg.document();
        }
        return null;
    }

    /**
     * The hotspot is subtracted so that the hotspot pixel sits under the pointer. A null cursor or
     * an image that is not ready returns false and draws nothing.
     */
    boolean renderSoftwareCursor(GuiSoftwareCursor cursor, float pointerX, float pointerY) {
        if (cursor == null || !imageReady(cursor.image())) {
            return false;
        }
        GuiStyle style = new GuiStyle();
        style.color = RenderColor.WHITE;
        style.opacity = 1;
        GuiBox bounds = new GuiBox(
                pointerX - cursor.hotspotX(),
                pointerY - cursor.hotspotY(),
                cursor.width(),
                cursor.height());
        renderImage(cursor.image(), bounds, style, GuiImageFit.STRETCH, 0, false, false);
        return true;
    }

    /**
     * Images without an asset source have nothing to load, so they count as ready.
     */
    boolean imageReady(GuiImage image) {
        GuiAssetSource source = assetSource(image);
        if (source == null) {
            return true;
        }
        sampleRetainedSvg(source);
        return GuiAssetManager.resolve(source).ready();
    }

    static float maximumBorderWidth(GuiBorder border) {
        return Math.max(Math.max(border.top().width(), border.right().width()), Math.max(border.bottom().width(), border.left().width()));
    }

    static RenderColor adjustedBorderColor(RenderColor color, GuiBorderStyle style, Side edge) {
        // Groove and inset lighten the bottom and right sides, while ridge and outset lighten the
        // top and left sides. Every other side, and every other style, is darkened.
        boolean lighten = switch (style) {
            case GROOVE, INSET -> edge == Side.BOTTOM || edge == Side.RIGHT;
            case RIDGE, OUTSET -> edge == Side.TOP || edge == Side.LEFT;
            default -> false;
        };
        // Lightening multiplies each channel by 1.25 and darkening by 0.72, with alpha unchanged;
        // a red of 200 becomes 250 or 144.
        float factor = lighten ? 1.25f : 0.72f;
        return RenderColor.argb(
                color.alpha(),
                Math.round(color.red() * factor),
                Math.round(color.green() * factor),
                Math.round(color.blue() * factor));
    }
    /**
     * Edges listed clockwise from the top, the same order the per-side fallback paints them in.
     */
    enum Side {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT;

        /**
         * Top and bottom edges run along the x axis, so dash loops measure them by box width and
         * the other two by box height.
         */
        boolean horizontal() {
            return this == TOP || this == BOTTOM;
        }
    }
}
