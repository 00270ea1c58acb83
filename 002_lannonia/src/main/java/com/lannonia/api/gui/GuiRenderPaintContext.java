/*
 * Paints one styled GUI box as layers drawn back to front: outer shadows, fill and glow, gradient,
 * background image layers, inset shadows, border, animated border and outline. A background layer
 * first resolves its origin and clip reference boxes. It may open a rounded overflow layer, then
 * hands the work to a gradient, mesh, worklet or asset painter; the painters that repeat do so
 * through forEachBackgroundTile. Borders take one of four routes: a nine-slice image, one solid
 * rounded stroke, tessellated geometry, or separate side segments. The code shares graphics,
 * screenSpace, the scissor and transform stacks and the animation time from its superclass, and
 * each scissor push is popped in a finally block. Worklet image commands and non-asset image
 * slices call renderBackgroundLayer again with a depth counter, and it stops once that counter
 * passes 8.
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
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.RenderPipelines;

abstract class GuiRenderPaintContext extends GuiRenderTextContext {
	/**
	 * The box arguments are in source coordinates and are transformed into paintedBox once.
	 * Background layers and the border also receive the source boxes, because their reference
	 * boxes are derived in source space before being transformed. Each step paints over the ones
	 * before it, so reordering the calls changes what shows on top.
	 */
	void renderLayeredBox(
		GuiBox box,
		GuiBox contentBox,
		GuiStyle style,
		float opacity
	) {
		GuiBox paintedBox = transformBox(box);
		// When no structured border is set, a uniform solid border is built from the style's
		// width, color and corner radius fields; otherwise the structured border is resolved with
		// false.
		GuiBorder border = style.border == null
			? GuiBorder.solid(style.borderWidth, style.borderColor, style.cornerRadius)
			: style.border.resolve(false);
		// Shadows and the shader-drawn effects take a single radius; when the four corners differ,
		// style.cornerRadius is used instead of the border's radii.
		float radius = border.radii().isUniformCircular()
			? border.radii().uniformRadius()
			: style.cornerRadius;
		if (style.shadow != null) {
			renderShadow(paintedBox, radius, opacity, GuiBoxShadow.fromLegacy(style.shadow));
		}
		for (GuiBoxShadow shadow : style.shadows) {
			if (!shadow.inset()) {
				renderShadow(paintedBox, radius, opacity, shadow);
			}
		}
		// Uniform circular corners let the shader draw fill and glow in one call. Otherwise the
		// fill is tessellated into color quads that follow each corner's radius at screen scale
		// times paint scale, and the glow gets its own shader call using the single fallback
		// radius.
		if (border.radii().isUniformCircular()) {
			GuiStyle painted = paintOnlyStyle(opacity, radius);
			painted.backgroundColor = style.backgroundColor;
			painted.glow = style.glow;
			RoundedGuiRenderer.render(
				graphics,
				screenSpace,
				scissorStack.peek(),
				paintedBox,
				painted,
				animationTimeSeconds,
				paintScaleX(),
				false
			);
		} else {
			RoundedGuiRenderer.renderColorQuads(
				graphics,
				screenSpace,
				scissorStack.peek(),
				GuiCornerFillGeometry.tessellate(
					paintedBox,
					border.radii(),
					style.backgroundColor,
					opacity,
					screenSpace.scale() * paintScaleX()
				)
			);
			if (style.glow != null) {
				GuiStyle glow = paintOnlyStyle(opacity, radius);
				glow.glow = style.glow;
				RoundedGuiRenderer.render(
					graphics,
					screenSpace,
					scissorStack.peek(),
					paintedBox,
					glow,
					animationTimeSeconds,
					paintScaleX(),
					false
				);
			}
		}
		if (style.gradient != null) {
			GuiStyle gradient = paintOnlyStyle(opacity, radius);
			gradient.gradient = style.gradient;
			RoundedGuiRenderer.render(
				graphics,
				screenSpace,
				scissorStack.peek(),
				paintedBox,
				gradient,
				animationTimeSeconds,
				paintScaleX(),
				false
			);
		}
		// Layers are painted in list order, so a later layer covers an earlier one.
		for (GuiBackgroundLayer layer : style.backgroundLayers) {
			renderBackgroundLayer(box, contentBox, paintedBox, border, radius, opacity, layer, 0);
		}
		// Inset shadows come after the backgrounds so they show over them, and before the border
		// so the border stays on top.
		for (GuiBoxShadow shadow : style.shadows) {
			if (shadow.inset()) {
				renderInsetShadow(paintedBox, radius, opacity, shadow);
			}
		}
		renderBorder(box, paintedBox, border, opacity);
		// The animated border is drawn as wide as the widest border side and is clipped by
		// exteriorPaintScissor rather than the top of the scissor stack.
		if (style.animatedBorder != null) {
			GuiStyle animated = paintOnlyStyle(opacity, radius);
			animated.borderWidth = maximumBorderWidth(border);
			animated.animatedBorder = style.animatedBorder;
			RoundedGuiRenderer.render(
				graphics,
				screenSpace,
				exteriorPaintScissor(),
				paintedBox,
				animated,
				animationTimeSeconds,
				paintScaleX(),
				false
			);
		}
		// The outline grows outward by offset plus width. With offset 2 and width 3 the extent is
		// 5, so a 100 by 40 box at (10,10) gives an outline box at (5,5) sized 110 by 50, and a
		// radius of 4 becomes 9. A negative offset can shrink the radius, which is clamped at 0.
		if (style.outline != null && style.outline.width() > 0.0f) {
			float outlineExtent = style.outline.offset() + style.outline.width();
			GuiBox outlineBox = new GuiBox(
				paintedBox.x - outlineExtent,
				paintedBox.y - outlineExtent,
				paintedBox.width + outlineExtent * 2.0f,
				paintedBox.height + outlineExtent * 2.0f
			);
			GuiBorder outlineBorder = GuiBorder.uniform(
				style.outline.width(),
				style.outline.style(),
				style.outline.color(),
				Math.max(0.0f, radius + outlineExtent)
			);
			// The outline box is already in painted space, so it is passed both as the source and
			// as the painted box.
			renderBorder(outlineBox, outlineBox, outlineBorder, opacity);
		}
	}

	/**
	 * Draws one outer shadow through the shader by converting it back to the legacy shadow field
	 * of a paint-only style, clipped by the current scissor.
	 */
	void renderShadow(GuiBox box, float radius, float opacity, GuiBoxShadow shadow) {
		GuiStyle gpu = paintOnlyStyle(opacity, radius);
		gpu.shadow = shadow.toLegacy();
		RoundedGuiRenderer.render(
			graphics,
			screenSpace,
			scissorStack.peek(),
			box,
			gpu,
			animationTimeSeconds,
			paintScaleX(),
			false
		);
	}

	/**
	 * Draws an inset shadow as an inner border band in the shadow color. Its thickness is 0.35
	 * times the blur plus the absolute spread, at least 1: blur 10 and spread -2 give 3.5 + 2 =
	 * 5.5. The band is capped at half the box's smaller side, so an 8-pixel-tall box limits it to
	 * 4.
	 */
	void renderInsetShadow(GuiBox box, float radius, float opacity, GuiBoxShadow shadow) {
		float thickness = Math.max(1.0f, shadow.blur() * 0.35f + Math.abs(shadow.spread()));
		GuiStyle gpu = paintOnlyStyle(opacity, radius);
		gpu.borderColor = shadow.color();
		gpu.borderWidth = Math.min(thickness, Math.min(box.width, box.height) * 0.5f);
		RoundedGuiRenderer.render(
			graphics,
			screenSpace,
			scissorStack.peek(),
			box,
			gpu,
			animationTimeSeconds,
			paintScaleX(),
			false
		);
	}

	@Override
	void renderBackgroundLayer(
		GuiBox visualSourceBox,
		GuiBox contentSourceBox,
		GuiBox visualBox,
		GuiBorder border,
		float visualRadius,
		float opacity,
		GuiBackgroundLayer layer,
		int recursionDepth
	) {
		// Past a depth of 8, or for a layer with no opacity, nothing is painted and no overflow
		// layer is opened. Otherwise the layer's opacity multiplies the incoming opacity.
		if (recursionDepth > 8 || layer.opacity() <= 0.0f) {
			return;
		}
		float effectiveOpacity = opacity * layer.opacity();
		// The origin box decides where the image is placed and tiled, and the clip box decides
		// what stays visible. Both are picked in source space and then transformed.
		GuiBox positionSource = backgroundBox(visualSourceBox, contentSourceBox, border, layer.origin());
		GuiBox clipSource = backgroundBox(visualSourceBox, contentSourceBox, border, layer.clip());
		GuiBox positionBox = transformBox(positionSource);
		GuiBox clipBox = transformBox(clipSource);
		// A fixed attachment replaces only the positioning box; the clip still comes from the
		// element.
		if (layer.attachment() == GuiBackgroundAttachment.FIXED) {
			// Fixed backgrounds are positioned against the design viewport.
			positionSource = new GuiBox(0.0f, 0.0f, screenSpace.designWidth(), screenSpace.designHeight());
			positionBox = transformBox(positionSource);
		}
		// A rounded overflow layer is opened only when the clip has non-zero corner radii and the
		// effect backend is available; otherwise the handle is 0L. endLayer runs in the finally
		// block with the same arguments on every path, including the early returns below.
		GuiCornerRadii clipRadii = GuiRoundedClipGeometry.innerRadii(visualSourceBox, clipSource, border);
		boolean clipped = !clipRadii.equals(GuiCornerRadii.ZERO) && GuiEffectBackend.effectsAvailable();
		long layerHandle = clipped
			? beginLayer(GuiLayerBoundary.Kind.ROUNDED_OVERFLOW, clipSource, clipRadii, 1.0f)
			: 0L;
		try {
			GuiImage image = layer.image();
			// Gradient, mesh and worklet images are checked first. Any other image paints only if
			// it maps to an asset source.
			if (image instanceof GuiImage.Gradient gradient) {
				GuiStyle style = paintOnlyStyle(effectiveOpacity, 0.0f);
				style.gradient = gradient.retainedGradient();
				// Gradient and mesh painters take the transformed boxes and square tile corners.
				renderBackgroundPaintBox(positionBox, clipBox, style, layer, 0.0f);
				return;
			}
			if (image instanceof GuiImage.Mesh mesh) {
				renderBackgroundMesh(positionBox, clipBox, mesh.mesh(), effectiveOpacity, layer, 0.0f);
				return;
			}
			if (image instanceof GuiImage.Worklet worklet) {
				// A worklet gets the untransformed positioning box along with its painted form,
				// and ignores this layer's clip box and repeat setting.
				renderWorklet(positionSource, positionBox, 0.0f, effectiveOpacity, worklet, recursionDepth);
				return;
			}
			GuiAssetSource asset = assetSource(image);
			if (asset != null) {
				// Asset images get the source-space boxes; renderBackgroundAsset pushes its
				// scissor through the normal transformed path.
				renderBackgroundAsset(asset, positionSource, clipSource, layer, effectiveOpacity, 0.0f);
			}
		} finally {
			endLayer(layerHandle, GuiLayerBoundary.Kind.ROUNDED_OVERFLOW, clipSource, clipRadii, 1.0f);
		}
	}

	/**
	 * BORDER_BOX returns the first argument unchanged, CONTENT_BOX returns the content box, and
	 * every other value insets the first box by the four border widths. A 100 by 50 box with left
	 * 2, right 3, top 1 and bottom 1 becomes 95 by 48, moved 2 right and 1 down. Each size is
	 * clamped at 0.
	 */
	static GuiBox backgroundBox(
		GuiBox paddingSource,
		GuiBox contentSource,
		GuiBorder border,
		GuiBackgroundBox referenceBox
	) {
		if (referenceBox == GuiBackgroundBox.BORDER_BOX) {
			return paddingSource;
		}
		if (referenceBox == GuiBackgroundBox.CONTENT_BOX) {
			return contentSource;
		}
		float left = border.left().width();
		float top = border.top().width();
		float right = border.right().width();
		float bottom = border.bottom().width();
		return new GuiBox(
			paddingSource.x + left,
			paddingSource.y + top,
			Math.max(0.0f, paddingSource.width - left - right),
			Math.max(0.0f, paddingSource.height - top - bottom)
		);
	}

	/**
	 * Paints a style-based procedural image on each tile. Every tile renders its own copy of the
	 * style, so the per-tile corner radius never changes the shared style. That radius is capped
	 * at half the tile's smaller side.
	 */
	void renderBackgroundPaintBox(
		GuiBox positionSource,
		GuiBox clipSource,
		GuiStyle style,
		GuiBackgroundLayer layer,
		float radius
	) {
		GuiBox tile = resolveProceduralTile(positionSource, layer);
		// positionSource and clipSource are already transformed here, so the identity-transform
		// scissor push is used.
		pushTransformedScissor(clipSource);
		try {
			forEachBackgroundTile(
				positionSource,
				clipSource,
				tile,
				layer.repeat(),
				paintedTile
			-> {
					GuiStyle copy = style.copy();
					copy.cornerRadius = Math.min(radius, Math.min(paintedTile.width, paintedTile.height) * 0.5f);
					RoundedGuiRenderer.render(
						graphics,
						screenSpace,
						scissorStack.peek(),
						paintedTile,
						copy,
						animationTimeSeconds,
						paintScaleX(),
						false
					);
				}
			);
		} finally {
			popScissor();
		}
	}

	void renderBackgroundMesh(
		GuiBox positionSource,
		GuiBox clipSource,
		GuiMeshGradient mesh,
		float opacity,
		GuiBackgroundLayer layer,
		float radius
	) {
		// Same tiling as renderBackgroundPaintBox, except that each tile is filled with the
		// tessellated mesh.
		GuiBox tile = resolveProceduralTile(positionSource, layer);
		pushTransformedScissor(clipSource);
		try {
			forEachBackgroundTile(
				positionSource,
				clipSource,
				tile,
				layer.repeat(),
				paintedTile -> renderMesh(paintedTile, mesh, opacity)
			);
		} finally {
			popScissor();
		}
	}

	/**
	 * The identity transform is popped in the finally block, so the transform stack is restored
	 * even if pushScissor throws. The scissor itself stays pushed, and the caller must pop it.
	 */
	void pushTransformedScissor(GuiBox transformed) {
		// The box is already transformed, so the scissor is pushed under an identity transform.
		transformStack.push(GuiRenderCore.RenderTransform.IDENTITY);
		try {
			pushScissor(transformed);
		} finally {
			transformStack.pop();
		}
	}

	/**
	 * An EXPLICIT size is a fraction of the source box; every other mode makes the tile fill the
	 * box. For a 200 by 100 box with explicit 0.5 and 0.25, the tile is 100 by 25.
	 */
	static GuiBox resolveProceduralTile(GuiBox sourceBox, GuiBackgroundLayer layer) {
		GuiBackgroundSize size = layer.size();
		float width = size.mode() == GuiBackgroundSize.Mode.EXPLICIT
			? sourceBox.width * size.width()
			: sourceBox.width;
		float height = size.mode() == GuiBackgroundSize.Mode.EXPLICIT
			? sourceBox.height * size.height()
			: sourceBox.height;
		return positionedTile(sourceBox, width, height, layer.position());
	}

	/**
	 * The position is a fraction of the space left over: 0 aligns the tile to the start edge and 1
	 * to the end edge. With a box at x 0 that is 200 wide, a 50-wide tile and x 0.5, the tile
	 * starts at 75. A tile larger than the box gets a negative offset, and only the returned size
	 * is clamped.
	 */
	static GuiBox positionedTile(
		GuiBox sourceBox,
		float width,
		float height,
		GuiBackgroundPosition position
	) {
		return new GuiBox(
			sourceBox.x + (sourceBox.width - width) * position.x(),
			sourceBox.y + (sourceBox.height - height) * position.y(),
			Math.max(0.0f, width),
			Math.max(0.0f, height)
		);
	}

	void forEachBackgroundTile(
		GuiBox sourceBox,
		GuiBox clipSource,
		GuiBox firstTile,
		GuiBackgroundRepeat repeat,
		Consumer<GuiBox> renderer
	) {
		// With no repeat on either axis, exactly one tile is emitted, even if it lies outside the
		// clip.
		if (!repeat.repeatsX() && !repeat.repeatsY()) {
			renderer.accept(firstTile);
			return;
		}
		// Steps are at least 1, so a zero-sized tile cannot keep the loops stepping forever.
		float stepX = Math.max(1.0f, firstTile.width);
		float stepY = Math.max(1.0f, firstTile.height);
		// Moves the start by whole steps so that the first tile sits at or just before the clip
		// edge. For example, tile x 50, clip x 0 and step 30 give ceil(50/30) = 2, so the start is
		// -10.
		float startX = repeat.repeatsX()
			? firstTile.x - (float) Math.ceil((firstTile.x - clipSource.x) / stepX) * stepX
			: firstTile.x;
		float startY = repeat.repeatsY()
			? firstTile.y - (float) Math.ceil((firstTile.y - clipSource.y) / stepY) * stepY
			: firstTile.y;
		// Tile count is capped to bound the work per layer.
		int count = 0;
		// On an axis that does not repeat, the loop advances by the clip extent plus one step, so
		// that axis is not repeated across the clip. The 4096 count is checked in both loops, so
		// reaching it ends the whole pass.
		for (float y = startY; y < clipSource.bottom() && count < 4096; y += repeat.repeatsY()
			? stepY
			: clipSource.height + stepY) {
			for (float x = startX; x < clipSource.right() && count < 4096; x += repeat.repeatsX()
				? stepX
				: clipSource.width + stepX) {
				renderer.accept(new GuiBox(x, y, firstTile.width, firstTile.height));
				count++;
			}
		}
	}

	/**
	 * Sizes the asset tile by mode. EXPLICIT uses fractions of the box, AUTO uses the natural
	 * size, and CONTAIN and COVER scale the natural size by the smaller or larger box-to-image
	 * ratio. For a 200 by 100 box and a 50 by 50 image, the ratios are 4 and 2, so CONTAIN gives
	 * 100 by 100 and COVER gives 200 by 200. Natural sizes are floored at 1 to keep the ratios
	 * finite.
	 */
	void renderBackgroundAsset(
		GuiAssetSource source,
		GuiBox sourceBox,
		GuiBox clipSource,
		GuiBackgroundLayer layer,
		float opacity,
		float radius
	) {
		sampleRetainedSvg(source);
		GuiStyle style = new GuiStyle();
		style.color = RenderColor.WHITE;
		style.opacity = opacity;
		GuiBackgroundSize size = layer.size();
		GuiImageFit fit = GuiImageFit.STRETCH;
		GuiAssetManager.ResolvedAsset resolved = GuiAssetManager.resolve(source);
		float naturalWidth = Math.max(1.0f, resolved.width());
		float naturalHeight = Math.max(1.0f, resolved.height());
		float width;
		float height;
		switch (size.mode()) {
			case EXPLICIT -> {
				width = sourceBox.width * size.width();
				height = sourceBox.height * size.height();
			}
			case AUTO -> {
				width = naturalWidth;
				height = naturalHeight;
			}
			case CONTAIN, COVER -> {
				float scaleX = sourceBox.width / naturalWidth;
				float scaleY = sourceBox.height / naturalHeight;
				float scale = size.mode() == GuiBackgroundSize.Mode.CONTAIN
					? Math.min(scaleX, scaleY)
					: Math.max(scaleX, scaleY);
				width = naturalWidth * scale;
				height = naturalHeight * scale;
			}
			default -> throw new IllegalStateException("Unknown background size mode");
		}
		GuiBox tile = positionedTile(sourceBox, width, height, layer.position());
		pushScissor(clipSource);
		try {
			// A single tile is drawn with the caller's radius; repeated tiles always use radius 0.
			if (!layer.repeat().repeatsX() && !layer.repeat().repeatsY()) {
				renderImage(source, tile, style, fit, radius, false, false);
			} else {
				forEachBackgroundTile(
					sourceBox,
					clipSource,
					tile,
					layer.repeat(),
					repeated
				-> renderImage(source, repeated, style, GuiImageFit.STRETCH, 0.0f, false, false)
				);
			}
		} finally {
			popScissor();
		}
	}

	/**
	 * The tessellator resolves cells at the painted size and screen scale. Each cell becomes one
	 * color quad with vertices in top-left, bottom-left, bottom-right, top-right order, and all
	 * quads go out in a single draw under the current scissor.
	 */
	void renderMesh(GuiBox paintedBox, GuiMeshGradient mesh, float opacity) {
		List<GuiMeshTessellator.Cell> cells =
			GuiMeshTessellator.resolve(mesh, paintedBox.width, paintedBox.height, screenSpace.scale());
		List<RoundedGuiRendererGeometry.ColorQuad> quads =
			new ArrayList<>(cells.size());
		for (GuiMeshTessellator.Cell cell : cells) {
			quads.add(new RoundedGuiRendererGeometry.ColorQuad(
				meshVertex(paintedBox, cell.topLeft(), cell.topLeftColor(), opacity),
				meshVertex(paintedBox, cell.bottomLeft(), cell.bottomLeftColor(), opacity),
				meshVertex(paintedBox, cell.bottomRight(), cell.bottomRightColor(), opacity),
				meshVertex(paintedBox, cell.topRight(), cell.topRightColor(), opacity)
			));
		}
		RoundedGuiRenderer.renderColorQuads(
			graphics,
			screenSpace,
			scissorStack.peek(),
			quads
		);
	}

	/**
	 * Mesh points are fractions of the box: for a box at (10,20) sized 100 by 50, the point
	 * (0.5,1) lands at (60,70). Opacity is folded into the vertex color.
	 */
	static RoundedGuiRendererGeometry.ColorVertex meshVertex(
		GuiBox box,
		GuiMeshGradient.Point point,
		RenderColor color,
		float opacity
	) {
		return new RoundedGuiRendererGeometry.ColorVertex(
			box.x + point.x() * box.width,
			box.y + point.y() * box.height,
			GuiEffectMath.withOpacity(color, opacity)
		);
	}

	/**
	 * Builds a paint context from the source-space size, the combined screen and paint scale, two
	 * empty maps and the animation time, and resolves it to paint commands through
	 * GuiPaintWorkletCache. Fill and Box commands become colored rectangles. Image commands are
	 * painted as background layers with no border, placed relative to sourceBox, with their own
	 * opacity and one more level of recursion depth. Command types other than these three are
	 * ignored.
	 */
	void renderWorklet(
		GuiBox sourceBox,
		GuiBox paintedBox,
		float radius,
		float opacity,
		GuiImage.Worklet image,
		int recursionDepth
	) {
		GuiPaintWorkletContext paintContext = new GuiPaintWorkletContext(
			sourceBox.width,
			sourceBox.height,
			screenSpace.scale() * paintScaleX(),
			Map.of(),
			Map.of(),
			animationTimeSeconds
		);
		List<GuiPaintCommand> commands = GuiPaintWorkletCache.resolve(image.worklet(), paintContext);
		pushScissor(sourceBox);
		try {
			for (GuiPaintCommand command : commands) {
				if (command instanceof GuiPaintCommand.Fill fill) {
					renderWorkletColor(paintedBox, fill.bounds(), fill.color(), 0.0f, opacity);
				} else if (command instanceof GuiPaintCommand.Box commandBox) {
					renderWorkletColor(
						paintedBox,
						commandBox.bounds(),
						commandBox.color(),
						commandBox.cornerRadius(),
						opacity
					);
				} else if (command instanceof GuiPaintCommand.Image imageCommand) {
					GuiRect bounds = imageCommand.bounds();
					GuiBox imageSource = new GuiBox(
						sourceBox.x + bounds.x(),
						sourceBox.y + bounds.y(),
						bounds.width(),
						bounds.height()
					);
					GuiBox imagePaint = transformBox(imageSource);
					renderBackgroundLayer(
						imageSource,
						imageSource,
						imagePaint,
						GuiBorder.uniform(
							0.0f,
							GuiBorderStyle.NONE,
							RenderColor.TRANSPARENT,
							0.0f
						),
						radius,
						opacity,
						GuiBackgroundLayer.image(imageCommand.image()).withOpacity(imageCommand.opacity()),
						recursionDepth + 1
					);
				}
			}
		} finally {
			popScissor();
		}
	}

	/**
	 * Command bounds are in source units: they are scaled by the current transform's scale and
	 * offset from the panel's painted origin. With scale 2, a bound x of 5 lands 10 units right of
	 * the panel.
	 */
	void renderWorkletColor(
		GuiBox panelSource,
		GuiRect bounds,
		RenderColor color,
		float radius,
		float opacity
	) {
		GuiStyle style = paintOnlyStyle(opacity, radius);
		style.backgroundColor = color;
		GuiRenderCore.RenderTransform transform = currentTransform();
		GuiBox paintedBox = new GuiBox(
			panelSource.x + bounds.x() * transform.scaleX,
			panelSource.y + bounds.y() * transform.scaleY,
			bounds.width() * transform.scaleX,
			bounds.height() * transform.scaleY
		);
		RoundedGuiRenderer.render(
			graphics,
			screenSpace,
			scissorStack.peek(),
			paintedBox,
			style,
			animationTimeSeconds,
			paintScaleX(),
			false
		);
	}

	/**
	 * The border image takes precedence, then the one-call solid rounded stroke, then tessellated
	 * geometry when GuiBorderGeometry supports the border, and separate sides last. Only the image
	 * route uses sourceBox.
	 */
	void renderBorder(
		GuiBox sourceBox,
		GuiBox paintedBox,
		GuiBorder border,
		float opacity
	) {
		if (border.image() != null) {
			renderBorderImage(sourceBox, border, opacity);
			return;
		}
		if (border.isUniformSolidCircular()) {
			RoundedGuiRenderer.renderSolidBorder(
				graphics,
				screenSpace,
				scissorStack.peek(),
				paintedBox,
				border.top().color(),
				opacity,
				border.radii().uniformRadius(),
				border.top().width(),
				paintScaleX()
			);
			return;
		}
		if (GuiBorderGeometry.supports(border)) {
			RoundedGuiRenderer.renderColorQuads(
				graphics,
				screenSpace,
				scissorStack.peek(),
				GuiBorderGeometry.tessellate(
					paintedBox,
					border,
					opacity,
					paintScaleX(),
					screenSpace.scale()
				)
			);
			return;
		}
		renderBorderSide(paintedBox, border.top(), Side.TOP, opacity);
		renderBorderSide(paintedBox, border.right(), Side.RIGHT, opacity);
		renderBorderSide(paintedBox, border.bottom(), Side.BOTTOM, opacity);
		renderBorderSide(paintedBox, border.left(), Side.LEFT, opacity);
	}

	/**
	 * When the border image has no asset source, fixed 1000 by 1000 dimensions are handed to the
	 * nine-slice layout; for assets, the texture size is used, floored at 1.
	 */
	void renderBorderImage(GuiBox sourceBox, GuiBorder border, float opacity) {
		GuiImage imageSource = border.image().image();
		GuiAssetSource asset = assetSource(imageSource);
		int textureWidth = 1000;
		int textureHeight = 1000;
		if (asset != null) {
			sampleRetainedSvg(asset);
			GuiAssetManager.ResolvedAsset resolved = GuiAssetManager.resolve(asset);
			textureWidth = Math.max(1, resolved.textureWidth());
			textureHeight = Math.max(1, resolved.textureHeight());
		}
		for (GuiNineSliceLayout.Slice slice : GuiNineSliceLayout.resolve(sourceBox, border, textureWidth, textureHeight)) {
			renderImageSlice(
				imageSource,
				slice.target(),
				slice.u0(),
				slice.v0(),
				slice.u1(),
				slice.v1(),
				opacity,
				0
			);
		}
	}

	/**
	 * A target with no area, or an empty or inverted u or v range, paints nothing. A non-asset
	 * image is painted across a virtual box sized so that the u0 to u1 range covers the target,
	 * and is scissored to the target. With target x 100, width 20, u0 0.2 and u1 0.4, the virtual
	 * box is 100 wide at x 80.
	 */
	void renderImageSlice(
		GuiImage imageSource,
		GuiBox target,
		float u0,
		float v0,
		float u1,
		float v1,
		float opacity,
		int recursionDepth
	) {
		if (recursionDepth > 8 || target.width <= 0.0f || target.height <= 0.0f || u1 <= u0 || v1 <= v0) {
			return;
		}
		GuiAssetSource asset = assetSource(imageSource);
		if (asset != null) {
			renderAssetSlice(asset, target, u0, v0, u1, v1, opacity);
			return;
		}
		float visibleWidth = target.width / (u1 - u0);
		float visibleHeight = target.height / (v1 - v0);
		GuiBox virtualSource = new GuiBox(
			target.x - u0 * visibleWidth,
			target.y - v0 * visibleHeight,
			visibleWidth,
			visibleHeight
		);
		pushScissor(target);
		try {
			renderBackgroundLayer(
				virtualSource,
				virtualSource,
				transformBox(virtualSource),
				GuiBorder.uniform(
					0.0f,
					GuiBorderStyle.NONE,
					RenderColor.TRANSPARENT,
					0.0f
				),
				0.0f,
				opacity,
				GuiBackgroundLayer.image(imageSource),
				recursionDepth + 1
			);
		} finally {
			popScissor();
		}
	}

	/**
	 * Draws nothing until the asset is ready and has a texture with a positive size. The painted
	 * box is snapped to whole screen pixels, and the uv range is turned into texels: u 0.25 to 0.5
	 * on a 64-wide texture reads from texel 16 for 16 texels, at least 1.
	 */
	void renderAssetSlice(
		GuiAssetSource asset,
		GuiBox target,
		float u0,
		float v0,
		float u1,
		float v1,
		float opacity
	) {
		sampleRetainedSvg(asset);
		GuiAssetManager.ResolvedAsset resolved = GuiAssetManager.resolve(asset);
		if (!resolved.ready() || resolved.textureId() == null || resolved.textureWidth() <= 0 || resolved.textureHeight() <= 0) {
			return;
		}
		GuiBox painted = transformBox(target);
		int drawX = screenSpace.toScreenX(painted.x);
		int drawY = screenSpace.toScreenY(painted.y);
		int drawWidth = rawToScreenWidth(painted.x, painted.width);
		int drawHeight = rawToScreenHeight(painted.y, painted.height);
		float sourceX = u0 * resolved.textureWidth();
		float sourceY = v0 * resolved.textureHeight();
		int sourceWidth = Math.max(1, Math.round((u1 - u0) * resolved.textureWidth()));
		int sourceHeight = Math.max(1, Math.round((v1 - v0) * resolved.textureHeight()));
		graphics.blit(
			RenderPipelines.GUI_TEXTURED,
			resolved.textureId(),
			drawX,
			drawY,
			sourceX,
			sourceY,
			drawWidth,
			drawHeight,
			sourceWidth,
			sourceHeight,
			resolved.textureWidth(),
			resolved.textureHeight(),
			withOpacity(RenderColor.WHITE, opacity)
		);
	}

	/**
	 * Zero-width, NONE and HIDDEN sides draw nothing. DOUBLE draws two bands, each a third of the
	 * width but at least 1: width 9 gives bands at insets 0 and 6, each 3 wide. DOTTED and DASHED
	 * repeat a dash with an equal gap, and the last dash is trimmed. For a dashed side of width 2
	 * along 20 units, dashes of 6 start at 0 and 12. Each segment spans the full side, so
	 * neighboring sides overlap at the corners.
	 */
	void renderBorderSide(GuiBox paintedBox, GuiBorderSide side, Side placement, float opacity) {
		if (side.width() <= 0.0f || side.style() == GuiBorderStyle.NONE || side.style() == GuiBorderStyle.HIDDEN) {
			return;
		}
		if (side.style() == GuiBorderStyle.DOUBLE) {
			float band = Math.max(1.0f, side.width() / 3.0f);
			renderSideSegment(paintedBox, placement, 0.0f, band, side.color(), opacity);
			renderSideSegment(paintedBox, placement, Math.max(band, side.width() - band), band, side.color(), opacity);
			return;
		}
		if (side.style() == GuiBorderStyle.DOTTED || side.style() == GuiBorderStyle.DASHED) {
			float dash = side.style() == GuiBorderStyle.DOTTED ? side.width() : side.width() * 3.0f;
			float length = placement.horizontal() ? paintedBox.width : paintedBox.height;
			for (float offset = 0.0f; offset < length; offset += dash * 2.0f) {
				renderSideDash(paintedBox, placement, offset, Math.min(dash, length - offset), side, opacity);
			}
			return;
		}
		// SOLID keeps its color; every other style reaching this line is drawn as one band in a
		// shaded color.
		RenderColor color = side.style() == GuiBorderStyle.SOLID
			? side.color()
			: adjustedBorderColor(side.color(), side.style(), placement);
		renderSideSegment(paintedBox, placement, 0.0f, side.width(), color, opacity);
	}

	void renderSideDash(
		GuiBox paintedBox,
		Side placement,
		float offset,
		float length,
		GuiBorderSide side,
		float opacity
	) {
		GuiBox segment = switch (placement) {
			case TOP -> new GuiBox(paintedBox.x + offset, paintedBox.y, length, side.width());
			case RIGHT -> new GuiBox(
				paintedBox.right() - side.width(),
				paintedBox.y + offset,
				side.width(),
				length
			);
			case BOTTOM -> new GuiBox(
				paintedBox.x + offset,
				paintedBox.bottom() - side.width(),
				length,
				side.width()
			);
			case LEFT -> new GuiBox(paintedBox.x, paintedBox.y + offset, side.width(), length);
		};
		// Dotted dashes are width by width squares with a radius of half the width, which draws
		// them as round dots.
		renderSolidBox(segment, side.color(), opacity, side.style() == GuiBorderStyle.DOTTED ? side.width() * 0.5f : 0.0f);
	}

	void renderSideSegment(
		GuiBox paintedBox,
		Side placement,
		float inset,
		float width,
		RenderColor color,
		float opacity
	) {
		GuiBox segment = switch (placement) {
			case TOP -> new GuiBox(paintedBox.x, paintedBox.y + inset, paintedBox.width, width);
			case RIGHT -> new GuiBox(
				paintedBox.right() - inset - width,
				paintedBox.y,
				width,
				paintedBox.height
			);
			case BOTTOM -> new GuiBox(
				paintedBox.x,
				paintedBox.bottom() - inset - width,
				paintedBox.width,
				width
			);
			case LEFT -> new GuiBox(paintedBox.x + inset, paintedBox.y, width, paintedBox.height);
		};
		renderSolidBox(segment, color, opacity, 0.0f);
	}

	void renderSolidBox(GuiBox box, RenderColor color, float opacity, float radius) {
		RoundedGuiRenderer.renderSolid(
			graphics,
			screenSpace,
			scissorStack.peek(),
			box,
			color,
			opacity,
			radius,
			paintScaleX()
		);
	}

	/**
	 * Starts from a fresh style holding only the opacity and a non-negative radius. Callers set
	 * one effect field on it, so each renderer call draws just that effect.
	 */
	static GuiStyle paintOnlyStyle(float opacity, float radius) {
		GuiStyle style = new GuiStyle();
		style.opacity = opacity;
		style.cornerRadius = Math.max(0.0f, radius);
		return style;
	}

	/**
	 * Raster, Svg and RetainedSvg images map to asset sources; every other image kind returns null
	 * and is handled as procedural by the callers.
	 */
	@Override
	GuiAssetSource assetSource(GuiImage source) {
		if (source instanceof GuiImage.Raster raster) {
			return raster.source();
		}
		if (source instanceof GuiImage.Svg svg) {
			return svg.source();
		}
		if (source instanceof GuiImage.RetainedSvg retained) {
			return retained.document();
		}
		return null;
	}

	/**
	 * Returns false when there is no cursor or its image is not ready yet. Otherwise the image is
	 * drawn with its hotspot at the pointer: a pointer at (100,50) with hotspot (4,2) places the
	 * box at (96,48).
	 */
	boolean renderSoftwareCursor(GuiSoftwareCursor cursor, float cursorX, float cursorY) {
		if (cursor == null || !imageReady(cursor.image())) {
			return false;
		}
		GuiStyle style = new GuiStyle();
		style.color = RenderColor.WHITE;
		style.opacity = 1.0f;
		GuiBox box = new GuiBox(
			cursorX - cursor.hotspotX(),
			cursorY - cursor.hotspotY(),
			cursor.width(),
			cursor.height()
		);
		renderImage(cursor.image(), box, style, GuiImageFit.STRETCH, 0.0f, false, false);
		return true;
	}

	/**
	 * Images without an asset source count as ready; assets report readiness after
	 * sampleRetainedSvg and resolution.
	 */
	boolean imageReady(GuiImage source) {
		GuiAssetSource asset = assetSource(source);
		if (asset == null) {
			return true;
		}
		sampleRetainedSvg(asset);
		return GuiAssetManager.resolve(asset).ready();
	}

	static float maximumBorderWidth(GuiBorder border) {
		return Math.max(
			Math.max(border.top().width(), border.right().width()),
			Math.max(border.bottom().width(), border.left().width())
		);
	}

	/**
	 * Names the four border edges used for side segments and dashes; horizontal() picks the box
	 * width rather than the height as the length of a dash run.
	 */
	enum Side {
		TOP,
		RIGHT,
		BOTTOM,
		LEFT
		;

		boolean horizontal() {
			return this == TOP || this == BOTTOM;
		}
	}

	/**
	 * GROOVE and INSET lighten the bottom and right edges, and RIDGE and OUTSET lighten the top
	 * and left. The other edges, and every other style, are darkened. Lightening multiplies each
	 * color channel by 1.25 and darkening by 0.72, with rounding, and alpha is kept as it is.
	 */
	static RenderColor adjustedBorderColor(RenderColor color, GuiBorderStyle style, Side side) {
		boolean lighten = switch (style) {
			case GROOVE, INSET -> side == Side.BOTTOM || side == Side.RIGHT;
			case RIDGE, OUTSET -> side == Side.TOP || side == Side.LEFT;
			default -> false;
		};
		float factor = lighten ? 1.25f : 0.72f;
		return RenderColor.argb(
			color.alpha(),
			Math.round(color.red() * factor),
			Math.round(color.green() * factor),
			Math.round(color.blue() * factor)
		);
	}
}
