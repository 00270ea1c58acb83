/*
 * Draws text, images, player faces, entity and item models, fills and clip rectangles in design
 * coordinates. Each box or point passes through transformBox or transformX/transformY and then
 * screenSpace to become integer screen pixels before reaching the Minecraft graphics object. Text
 * tries a shaped GuiTextEngine layout drawn by GuiTextRenderer first, and otherwise uses the
 * native font path: wrap through a per-component cache, layer glow and shadow copies, then draw
 * the main text. Clipping is shared state on scissorStack, so pushScissor and popScissor calls
 * must pair up. Exterior paint scopes remember the scissor that was on top when each scope was
 * pushed.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.internal.VanillaItemModelRuntime;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderStyle;
import com.lannonia.api.gui.paint.GuiImage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Adds the drawing operations on top of GuiRenderCore and uses its inherited graphics,
 * screenSpace, scissorStack, exteriorPaintScopes, wrappedTextCache and scale fields. Most methods
 * return silently when graphics is null, so they can be called outside a frame.
 */
abstract class GuiRenderTextContext extends GuiRenderCore {
    void renderCircle(GuiBox box, GuiStyle style) {
        if (graphics == null) return;
        // Paints with the current top scissor, the box after the local transform, and the opacity
        // combined from the style.
        RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), transformBox(box), style, animationTimeSeconds, paintScaleX(), true, effectiveOpacity(style));
    }

    void renderText(Component text, GuiFont guiFont, float x, float y, GuiStyle style) {
        // A maxWidth of 0 means no wrapping. wrapText then keeps a single line, and browserLayout
        // uses an unbounded width.
        renderText(text, guiFont, x, y, style, 0f);
    }

    void renderText(Component text, GuiFont guiFont, float x, float y, GuiStyle style, float maxWidth) {
        float opacity = effectiveOpacity(style);
        // The shaped layout is used only when it is non-null and GuiTextRenderer.render reports
        // success. Otherwise control falls through to the native font path below, so text is still
        // drawn.
        GuiTextLayout browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null && graphics != null) {
            float coordinateScale = textCoordinateScale();
            float deviceScale = textDeviceScale(coordinateScale);
            int screenX = screenSpace.toScreenX(transformX(x));
            int screenY = screenSpace.toScreenY(transformY(y));
            ScreenRectangle scissor = scissorStack.peek();
            if (GuiTextRenderer.render(graphics, scissor, browserLayout, screenX, screenY, coordinateScale, deviceScale, opacity, lcdUnsafeDepth > 0)) return;
        }
        // The font is resolved at the effective pixel size, so the glyph atlas matches the
        // on-screen size rather than the design size.
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, style.textScalePixels);
        Font font = resolved.font();
        if (graphics == null || font == null) return;
        List<FormattedCharSequence> lines = wrapText(resolved, text, guiFont, style.textScalePixels, maxWidth);
        float textScale = textScale(resolved, style.textScalePixels);
        int screenX = screenSpace.toScreenX(transformX(x));
        int screenY = screenSpace.toScreenY(transformY(y));
        // One scale combines screen scale, font scale and signed paint scale. For example, 2 × 0.5
        // × -1 gives -1, which draws the text at design size but mirrored.
        float screenTextScale = screenSpace.scale() * textScale * signedPaintScaleX();
        int baseColor = withOpacity(style.color, opacity);
        // Order matters: glow first, then shadow, then the main text, so each later pass paints
        // over the earlier ones.
        if (style.textEffectGlow != null) {
            renderTextGlow(resolved, lines, screenX, screenY, screenTextScale, style, style.textEffectGlow, opacity);
        }
        if (style.textEffectShadow != null) {
            renderTextShadow(resolved, lines, screenX, screenY, screenTextScale, style, style.textEffectShadow, opacity);
        }
        // The font's built-in shadow is used only when no effect shadow exists, which keeps text
        // from getting two shadows.
        drawTextLines(resolved, lines, screenX, screenY, screenTextScale, style, baseColor, style.textEffectShadow == null && style.textShadow);
    }

    void renderImage(GuiAssetSource source, GuiBox box, GuiStyle style, GuiImageFit fit, float rotationDegrees, boolean mirrorHorizontal, boolean mirrorVertical) {
        GuiBox transformedBox = transformBox(box);
        // Zero or negative sizes after the transform draw nothing, and neither does a null source.
        if (graphics == null || source == null || transformedBox.width <= 0f || transformedBox.height <= 0f) return;
        sampleRetainedSvg(source);
        GuiAssetManager.ResolvedAsset asset = GuiAssetManager.resolve(source);
        // An asset that is not yet ready, or has any zero dimension, is skipped for this frame
        // rather than drawn with wrong sizes.
        if (!asset.ready() || asset.textureId() == null || asset.width() <= 0 || asset.height() <= 0 || asset.textureWidth() <= 0 || asset.textureHeight() <= 0) return;

        GuiImageRenderLayout.ImageDrawLayout layout = GuiImageRenderLayout.resolve(transformedBox, asset.width(), asset.height(), fit, rotationDegrees);
        if (layout.quadWidth() <= 0f || layout.quadHeight() <= 0f) return;

        // COVER is the only fit that pushes a scissor to the box, so any part of the quad outside
        // the box is cut off.
        boolean clipped = fit == GuiImageFit.COVER;
        if (clipped) pushScissor(box);
        int screenQuadX = screenSpace.toScreenX(layout.quadX());
        int screenQuadY = screenSpace.toScreenY(layout.quadY());
        // Width and height come from rawToScreenWidth/Height given the quad's start as well as its
        // size, not from a plain multiplication of the size.
        int screenQuadWidth = rawToScreenWidth(layout.quadX(), layout.quadWidth());
        int screenQuadHeight = rawToScreenHeight(layout.quadY(), layout.quadHeight());
        float screenCenterX = screenQuadX + screenQuadWidth * 0.5f;
        float screenCenterY = screenQuadY + screenQuadHeight * 0.5f;
        float normalizedAngle = GuiEffectMath.normalizeAngle(rotationDegrees);
        boolean transformed = normalizedAngle != 0f || mirrorHorizontal || mirrorVertical;
        // When rotated or mirrored, the pose moves to the quad centre, rotates, mirrors, then
        // shifts back by half the size, and the blit is drawn at 0,0. For a 32×16 quad at
        // (100,50), the centre is (116,58) and the shift is (-16,-8), so the image turns about its
        // centre.
        if (transformed) {
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(screenCenterX, screenCenterY);
            pose.rotate((float) Math.toRadians(normalizedAngle));
            pose.scale(mirrorHorizontal ? -1f : 1f, mirrorVertical ? -1f : 1f);
            pose.translate(-screenQuadWidth * 0.5f, -screenQuadHeight * 0.5f);
        }
        // UVs start at 0,0 and the region equals the full texture size, so the whole texture is
        // stretched onto the quad.
        graphics.blit(RenderPipelines.GUI_TEXTURED, asset.textureId(),
                transformed ? 0 : screenQuadX,
                transformed ? 0 : screenQuadY,
                0f, 0f, screenQuadWidth, screenQuadHeight, asset.textureWidth(), asset.textureHeight(), asset.textureWidth(), asset.textureHeight(),
                withOpacity(style.color, effectiveOpacity(style)));
        // The pose is popped before the scissor, in reverse order of the pushes.
        if (transformed) graphics.pose().popMatrix();
        if (clipped) popScissor();
    }

    void renderPlayerFace(PlayerFaceComponent component, GuiBox box) {
        GuiBox transformedBox = transformBox(box);
        if (graphics == null || component == null || component.profileValue() == null) return;
        if (transformedBox.width <= 0f || transformedBox.height <= 0f) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        // The skin's body texture is looked up for the component's profile. The face and hat are
        // regions cut from this one texture.
        PlayerSkinRenderCache.RenderInfo renderInfo = client.playerSkinRenderCache().getOrDefault(component.profileValue());
        Identifier textureId = renderInfo.playerSkin().body().texturePath();
        PlayerFaceRenderLayout.FaceDrawLayout layout = PlayerFaceRenderLayout.resolve(transformedBox, component.fitValue());
        if (layout.width() <= 0f || layout.height() <= 0f) return;
        int screenX = screenSpace.toScreenX(layout.x());
        int screenY = screenSpace.toScreenY(layout.y());
        int screenWidth = rawToScreenWidth(layout.x(), layout.width());
        int screenHeight = rawToScreenHeight(layout.y(), layout.height());
        if (screenWidth <= 0 || screenHeight <= 0) return;
        // As with images, only COVER clips the face to the box.
        boolean clipped = component.fitValue() == GuiImageFit.COVER;
        if (clipped) pushScissor(box);
        // try/finally guarantees the pushed scissor is popped even if a blit throws.
        try {
            // Opacity here comes from the component's resolved style, not from effectiveOpacity.
            int color = withOpacity(component.resolvedStyle().color, component.resolvedStyle().opacity);
            renderPlayerFaceRegion(textureId, PlayerFaceRenderLayout.BASE_FACE, screenX, screenY, screenWidth, screenHeight, color);
            // The hat layer is drawn after the base face so it overlays it, using the same
            // rectangle and colour.
            if (component.showsHatLayer()) renderPlayerFaceRegion(textureId, PlayerFaceRenderLayout.HAT_LAYER, screenX, screenY, screenWidth, screenHeight, color);
        } finally {
            if (clipped) popScissor();
        }
    }

    /**
     * Maps one region of the skin texture onto width × height screen pixels. There is no graphics
     * null check here, so callers must have checked graphics first.
     */
    void renderPlayerFaceRegion(Identifier textureId, PlayerFaceRenderLayout.TextureRegion region, int x, int y, int width, int height, int color) {
        // Skin textures are 64x64
        graphics.blit(RenderPipelines.GUI_TEXTURED, textureId,
                x, y, region.x(), region.y(), width, height, region.width(), region.height(), 64, 64,
                color);
    }

    void renderEntityModel(EntityModelComponent component, GuiBox box) {
        GuiBox transformedBox = transformBox(box);
        if (graphics == null) return;
        if (transformedBox.width <= 0f || transformedBox.height <= 0f || component == null) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        // The preview is always clipped to the box. The finally block pops the scissor even when
        // the preview mode has no case and nothing is drawn.
        pushScissor(box);
        try {
            switch (component.previewMode()) {
                case PLAYER_SKIN -> renderPlayerSkinPreview(client, component, transformedBox);
                case PLAYER_UUID -> renderPlayerUuidPreview(client, component, transformedBox);
                case ENTITY_TYPE -> renderSyntheticEntityPreview(client, component, transformedBox);
                default -> { }
            }
        } finally {
            popScissor();
        }
    }

    void renderTextGlow(GuiFontManager.NativeFont resolved, List<FormattedCharSequence> lines, int screenX, int screenY, float screenTextScale, GuiStyle style, GuiGlow glow, float opacity) {
        // Sample count grows with blur plus spread and is clamped to 4..16. With blur 10 and
        // spread 4: 14 × 0.7 = 9.8, which rounds to 10 samples. At screen scale 2, the radius is
        // (10 + 2) × 2 × 0.35 = 8.4 pixels.
        int sampleCount = Math.max(4, Math.min(16, Math.round((glow.blur() + glow.spread()) * 0.7f)));
        float radius = Math.max(1f, (glow.blur() + glow.spread() * 0.5f) * screenSpace.scale() * 0.35f);
        int baseColor = GuiEffectMath.withOpacity(glow.color(), opacity);
        // Copies are spread evenly around a circle. Each is drawn at 32% of the glow alpha with
        // whole-pixel offsets, and the overlap builds the soft halo.
        for (int sample = 0; sample < sampleCount; sample++) {
            double angle = Math.PI * 2.0 * sample / sampleCount;
            float offsetX = (float) Math.cos(angle) * radius;
            float offsetY = (float) Math.sin(angle) * radius;
            float strength = 0.32f;
            drawTextLines(resolved, lines, screenX + Math.round(offsetX), screenY + Math.round(offsetY), screenTextScale, style, GuiEffectMath.scaleAlpha(baseColor, strength), false);
        }
    }

    void renderTextShadow(GuiFontManager.NativeFont resolved, List<FormattedCharSequence> lines, int screenX, int screenY, float screenTextScale, GuiStyle style, GuiShadow shadow, float opacity) {
        // Shadow sampling uses the same scheme as glow but is clamped to 4..12 samples with a
        // smaller radius factor. The shadow offset is scaled from design units to screen pixels.
        int sampleCount = Math.max(4, Math.min(12, Math.round((shadow.blur() + shadow.spread()) * 0.6f)));
        float radius = Math.max(1f, (shadow.blur() + shadow.spread() * 0.5f) * screenSpace.scale() * 0.3f);
        int baseColor = GuiEffectMath.withOpacity(shadow.color(), opacity);
        int baseX = screenX + Math.round(shadow.offsetX() * screenSpace.scale());
        int baseY = screenY + Math.round(shadow.offsetY() * screenSpace.scale());
        for (int sample = 0; sample < sampleCount; sample++) {
            double angle = Math.PI * 2.0 * sample / sampleCount;
            float offsetX = (float) Math.cos(angle) * radius;
            float offsetY = (float) Math.sin(angle) * radius;
            drawTextLines(resolved, lines, baseX + Math.round(offsetX), baseY + Math.round(offsetY), screenTextScale, style, GuiEffectMath.scaleAlpha(baseColor, 0.24f), false);
        }
        // A final copy at full shadow colour sits at the exact offset on top of the faded ring.
        drawTextLines(resolved, lines, baseX, baseY, screenTextScale, style, baseColor, false);
    }

    void drawTextLines(GuiFontManager.NativeFont resolved, List<FormattedCharSequence> lines, int screenX, int screenY, float screenTextScale, GuiStyle style, int color, boolean shadow) {
        Font font = resolved.font();
        if (font == null || graphics == null) return;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Order: move to the screen position, scale into font units, then apply the baseline
        // offset. The baseline offset is therefore expressed in font units.
        pose.translate(screenX, screenY);
        pose.scale(screenTextScale, screenTextScale);
        pose.translate(0f, resolved.baselineOffset());
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            pose.pushMatrix();
            // The line step is in font units because it is applied after the scale: the font's
            // pixel size times the line-height multiplier.
            float lineStep = resolved.pixelSize() * style.lineHeightMultiplier;
            pose.translate(0f, lineIndex * lineStep);
            // Letter spacing is in design units, so dividing by the font scale converts it to font
            // units. The 0.0001 floor avoids dividing by zero.
            drawTextLine(font, lines.get(lineIndex), style.letterSpacing / Math.max(0.0001f, textScale(resolved, style.textScalePixels)), color, shadow);
            pose.popMatrix();
        }
        pose.popMatrix();
    }

    List<FormattedCharSequence> wrapText(GuiFontManager.NativeFont resolved, Component text, GuiFont guiFont, float textScalePixels, float maxWidth) {
        Font font = resolved.font();
        GuiFont effectiveFont = effectiveFont(guiFont);
        // The wrap width is converted to font units and is at least 1. For example, maxWidth 100
        // with a font scale of 0.5 gives 200. Zero means no wrap.
        int wrapWidth = maxWidth <= 0f ? 0 : Math.max(1, Math.round(maxWidth / textScale(resolved, textScalePixels)));
        // The cache is keyed by the Component alone. A hit counts only if the font choice, native
        // font and wrap width all match; otherwise the entry is rebuilt and replaced.
        WrappedTextCacheEntry cached = wrappedTextCache.get(text);
        if (cached != null && cached.matches(effectiveFont, font, wrapWidth)) return cached.lines;
        Component styledText = effectiveFont.apply(text);
        // Without a native font or a wrap width, the whole text becomes one unwrapped line.
        List<FormattedCharSequence> lines = font == null || wrapWidth == 0 ? List.of(styledText.getVisualOrderText()) : font.split(styledText, wrapWidth);
        // An empty split is replaced by one empty line, so callers always receive at least one
        // line.
        if (lines.isEmpty()) lines = List.of(Component.empty().getVisualOrderText());
        wrappedTextCache.put(text, new WrappedTextCacheEntry(effectiveFont, font, wrapWidth, lines));
        return lines;
    }

    void renderItemModel(ItemModelComponent component, GuiBox box) {
        GuiBox transformedBox = transformBox(box);
        if (graphics == null || component == null || component.renderStack().isEmpty()) return;
        if (transformedBox.width <= 0f || transformedBox.height <= 0f || component.zoomValue() <= 0f) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        ItemModelResolver resolver;
        // VANILLA_ONLY uses a separate resolver that is preloaded first. If that resolver is
        // unavailable, nothing is drawn.
        if (component.resourceModeValue() == ItemModelResourceMode.VANILLA_ONLY) {
            VanillaItemModelRuntime.preload();
            resolver = VanillaItemModelRuntime.resolver();
            if (resolver == null) return;
        } else {
            resolver = client.getItemModelResolver();
        }
        int screenX = screenSpace.toScreenX(transformedBox.x);
        int screenY = screenSpace.toScreenY(transformedBox.y);
        int screenWidth = rawToScreenWidth(transformedBox.x, transformedBox.width);
        int screenHeight = rawToScreenHeight(transformedBox.y, transformedBox.height);
        // Item models span 16 pixels, so the scale fits them to the smaller box side. A 48×32 box
        // with zoom 1.5 gives 32 / 16 × 1.5 = 3.
        float modelScale = Math.min(screenWidth, screenHeight) / 16f * component.zoomValue();
        TransformingItemStackRenderState itemState = new TransformingItemStackRenderState(
                component.rotationXValue(), component.rotationYValue(), component.rotationZValue(), modelScale);
        resolver.updateForTopItem(itemState, component.renderStack(), component.displayContextValue(), client.level, client.player, component.seedValue());
        if (itemState.isEmpty()) return;
        // The scale is folded into the model identity, so differently scaled renders of the same
        // item are told apart.
        itemState.appendModelIdentityElement(component.modelCacheIdentity(modelScale));
        itemState.setOversizedInGui(true);
        float offsetScale = screenSpace.scale();
        // Centres a 16-pixel slot in the box, then adds the component offset scaled to screen
        // pixels.
        int slotX = Math.round(screenX + screenWidth * 0.5f - 8f + component.offsetXValue() * offsetScale);
        int slotY = Math.round(screenY + screenHeight * 0.5f - 8f + component.offsetYValue() * offsetScale);
        pushScissor(box);
        try {
            // The item is queued rather than drawn now. It carries a copy of the current pose and
            // the scissor that was on top while this clip was pushed.
            graphics.guiRenderState.addItem(new GuiItemRenderState(new Matrix3x2f(graphics.pose()), itemState, slotX, slotY, scissorStack.peek()));
        } finally {
            popScissor();
        }
    }

    void renderImage(GuiImage image, GuiBox box, GuiStyle style, GuiImageFit fit, float rotationDegrees, boolean mirrorHorizontal, boolean mirrorVertical) {
        if (image == null) return;
        // Images that map to an asset source take the texture path. Otherwise the image is painted
        // as a background layer with an invisible border and the style's corner radius floored at
        // 0.
        GuiAssetSource source = assetSource(image);
        if (source != null) {
            renderImage(source, box, style, fit, rotationDegrees, mirrorHorizontal, mirrorVertical);
            return;
        }
        renderBackgroundLayer(box, box, transformBox(box),
                GuiBorder.uniform(0f, GuiBorderStyle.NONE, RenderColor.TRANSPARENT, style.cornerRadius),
                Math.max(0f, style.cornerRadius),
                effectiveOpacity(style),
                GuiBackgroundLayer.image(image),
                0);
    }

    GuiTextLayout layoutText(GuiRichText text, GuiTextStyle style, float maxWidth) {
        // A maxWidth of 0 or less means unbounded width. Height is always unbounded here.
        float width = maxWidth <= 0f ? Float.POSITIVE_INFINITY : maxWidth;
        float coordinateScale = textCoordinateScale();
        return GuiTextEngine.layout(text, new GuiTextConstraints(width, Float.POSITIVE_INFINITY,
                textDeviceScale(coordinateScale), fontPolicy));
    }

    GuiTextLayout layoutText(GuiRichText text, GuiTextConstraints constraints) {
        float coordinateScale = textCoordinateScale();
        // Width and height come from the caller, but device scale and font policy are always
        // replaced by this context's values.
        return GuiTextEngine.layout(text, new GuiTextConstraints(constraints.maxWidth(),
                constraints.maxHeight(), textDeviceScale(coordinateScale), fontPolicy));
    }

    float measureTextWidth(GuiRichText text, GuiTextStyle style, float maxWidth) {
        // Each measure call runs a full layout. No result is kept between calls here.
        return layoutText(text, style, maxWidth).metrics().width();
    }

    float measureTextHeight(GuiRichText text, GuiTextStyle style, float maxWidth) {
        return layoutText(text, style, maxWidth).metrics().height();
    }

    void renderText(GuiRichText text, GuiTextStyle style, float x, float y, float maxWidth, float opacity) {
        GuiTextLayout layout = layoutText(text, style, maxWidth);
        // Only natively shaped layouts go to GuiTextRenderer. If that is unavailable or fails, the
        // text is redrawn through the Component path with an equivalent GuiStyle.
        if (graphics != null && layout.nativeShaped()) {
            float coordinateScale = textCoordinateScale();
            float deviceScale = textDeviceScale(coordinateScale);
            int screenX = screenSpace.toScreenX(transformX(x));
            int screenY = screenSpace.toScreenY(transformY(y));
            if (GuiTextRenderer.render(graphics, scissorStack.peek(), layout, screenX, screenY,
                coordinateScale, deviceScale, opacity, lcdUnsafeDepth > 0)) {
                return;
            }
        }
        GuiStyle legacy = new GuiStyle();
        legacy.textScalePixels = style.fontSize();
        legacy.letterSpacing = style.letterSpacing();
        legacy.lineHeightMultiplier = style.lineHeight();
        legacy.opacity = opacity;
        legacy.textShadow = false;
        // The fallback supports a single colour only: solid paint uses its colour, and a gradient
        // uses its first stop.
        legacy.color = style.paint().isSolid() ? style.paint().solidColor()
            : style.paint().gradient().stops().getFirst().color();
        // The fallback draws the plain string of the rich text with the style's font family.
        renderText(Component.literal(text.text()), GuiFont.family(style.family()), x, y, legacy, maxWidth);
    }

    float textScale(GuiFontManager.NativeFont resolved, float textScalePixels) { return resolved.scaleFor(textScalePixels); }

    void drawTextLine(Font font, FormattedCharSequence line, float spacing, int color, boolean shadow) {
        // Spacing below 0.001 counts as none, and the line is drawn in one call.
        if (Math.abs(spacing) < 0.001f) {
            graphics.text(font, line, 0, 0, color, shadow);
            return;
        }
        // Letter spacing: draw each code point separately, advancing by its width plus the spacing
        float[] x = {0f};
        line.accept((index, style, codePoint) -> {
            FormattedCharSequence glyph = Component.literal(new String(Character.toChars(codePoint)))
                .setStyle(style).getVisualOrderText();
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(x[0], 0f);
            graphics.text(font, glyph, 0, 0, color, shadow);
            pose.popMatrix();
            // Each glyph advances by its own width plus the spacing. A glyph 6 wide with spacing 1
            // puts the next glyph 7 further along.
            x[0] += font.width(glyph) + spacing;
            return true;
        });
    }

    static float spacingWidth(FormattedCharSequence text, float letterSpacing) {
        if (Math.abs(letterSpacing) < 0.001f) return 0f;
        int[] count = {0};
        text.accept((index, style, codePoint) -> { count[0]++; return true; });
        // n code points have n - 1 gaps. "abc" with spacing 2 gives 4, and an empty sequence gives
        // 0.
        return Math.max(0, count[0] - 1) * letterSpacing;
    }
    float lineHeight(GuiFontManager.NativeFont resolved, float textScalePixels) { return resolved.lineHeightFor(textScalePixels); }
    /**
     * Measures using the default font at the given size.
     */
    float lineHeight(float textScalePixels) { return lineHeight(resolvedFont(GuiFont.DEFAULT, textScalePixels), textScalePixels); }

    GuiFont effectiveFont(GuiFont guiFont) { return guiFont == null ? GuiFont.DEFAULT : guiFont; }

    GuiTextLayout browserLayout(Component text, GuiFont guiFont, GuiStyle style, float maxWidth) {
        GuiFont effective = effectiveFont(guiFont);
        // Returning null tells renderText to use the native font path. This happens when the font
        // does not use the browser engine, the engine is unavailable, or the layout is not
        // natively shaped.
        if (!effective.usesBrowserEngine() || !GuiTextEngine.available()) return null;
        float deviceScale = textDeviceScale(textCoordinateScale());
        float width = maxWidth <= 0f ? Float.POSITIVE_INFINITY : maxWidth;
        GuiTextLayout layout = GuiTextEngine.layout(text, browserStyle(effective, style),
                new GuiTextConstraints(width, Float.POSITIVE_INFINITY,
                    Math.max(0.01f, deviceScale), fontPolicy));
        return layout.nativeShaped() ? layout : null;
    }

    /**
     * Floored at 0.01 so a zero or tiny paint scale never produces a zero coordinate scale.
     */
    float textCoordinateScale() { return Math.max(0.01f, screenSpace.scale() * paintScaleX()); }
    float textDeviceScale(float coordinateScale) { return GuiTextRenderer.deviceScale(coordinateScale, guiScale); }

    static GuiTextStyle browserStyle(GuiFont guiFont, GuiStyle style) {
        GuiTextStyle.Builder builder = GuiTextStyle.builder()
            .family(guiFont.family()).fontSize(style.textScalePixels).weight(guiFont.weight())
            .color(style.color).letterSpacing(style.letterSpacing)
            .lineHeight(style.lineHeightMultiplier);
        // Shadows are added in the order: built-in text shadow, effect shadow, glow. Unlike the
        // native path, the built-in shadow and the effect shadow can both be present here.
        if (style.textShadow) builder.shadow(GuiTextShadow.of(1f, 1f, 0f,
            RenderColor.argb(0x80000000)));
        if (style.textEffectShadow != null)
            builder.shadow(new GuiTextShadow(style.textEffectShadow.offsetX(),
                style.textEffectShadow.offsetY(), style.textEffectShadow.blur(),
                style.textEffectShadow.spread(),
                GuiTextPaint.solid(style.textEffectShadow.color())));
        if (style.textEffectGlow != null)
            builder.shadow(GuiTextShadow.glow(style.textEffectGlow.blur(),
                style.textEffectGlow.spread(), style.textEffectGlow.color()));
        return builder.build();
    }

    ScreenRectangle toScreenRectangle(GuiBox box) {
        if (box == null) return null;
        int left = screenSpace.toScreenX(box.x);
        int top = screenSpace.toScreenY(box.y);
        // Both edges are converted separately and then subtracted, so adjacent boxes share rounded
        // edges. An inverted box gives zero size.
        int right = screenSpace.toScreenX(box.right());
        int bottom = screenSpace.toScreenY(box.bottom());
        return new ScreenRectangle(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    GuiFontManager.NativeFont resolvedFont(GuiFont guiFont, float textScalePixels) {
        // For example, 12 design pixels at screen scale 2 and paint scale 1 resolve a 24-pixel
        // native font.
        float effectivePixels = textScalePixels * screenSpace.scale() * paintScaleX();
        return GuiFontManager.resolveNative(effectiveFont(guiFont), defaultFont, effectivePixels);
    }

    void fill(float x1, float y1, float x2, float y2, int color) {
        if (graphics == null) return;
        graphics.fill(
                screenSpace.toScreenX(transformX(x1)),
                screenSpace.toScreenY(transformY(y1)),
                screenSpace.toScreenX(transformX(x2)),
                screenSpace.toScreenY(transformY(y2)),
                color
        );
    }
    /**
     * Like fill, but it guarantees at least one pixel on each axis. A hairline from 10.2 to 10.4
     * that rounds to 10..10 becomes 10..11.
     */
    void fillVisible(float x1, float y1, float x2, float y2, int color) {
        if (graphics == null) return;
        int screenX1 = screenSpace.toScreenX(transformX(x1));
        int screenY1 = screenSpace.toScreenY(transformY(y1));
        int screenX2 = screenSpace.toScreenX(transformX(x2));
        int screenY2 = screenSpace.toScreenY(transformY(y2));
        if (screenX2 <= screenX1) screenX2 = screenX1 + 1;
        if (screenY2 <= screenY1) screenY2 = screenY1 + 1;
        graphics.fill(screenX1, screenY1, screenX2, screenY2, color);
    }
    @Override
    void pushScissor(GuiBox box) {
        if (graphics == null) return;
        GuiBox transformed = transformBox(box);
        ScreenRectangle raw = toScreenRectangle(transformed);
        if (raw == null) return;
        // The current pose is applied to find the rectangle's bounds on screen, so rotated or
        // scaled content clips to its bounding box.
        ScreenRectangle posed = raw.transformMaxBounds(graphics.pose());
        // Intersecting with the top entry keeps a child clip from ever exceeding its parent's
        // clip.
        ScreenRectangle clipped = scissorStack.isEmpty()
                ? posed
                : intersectScissors(scissorStack.peek(), posed);
        // The rectangle is pushed even when empty, so each push still matches one pop.
        scissorStack.push(clipped);
        // The rectangle is already posed, so enable it under an identity transform
        Matrix3x2fStack pose = graphics.pose();
        // The rectangle is already in screen space, so the identity pose keeps enableScissor from
        // applying the transform a second time. finally restores the pose.
        pose.pushMatrix();
        pose.identity();
        try {
            graphics.enableScissor(clipped.left(), clipped.top(), clipped.right(), clipped.bottom());
        } finally {
            pose.popMatrix();
        }
    }

    static ScreenRectangle intersectScissors(ScreenRectangle ancestor, ScreenRectangle descendant) {
        ScreenRectangle intersection = ancestor.intersection(descendant);
        // Without any overlap the result is an empty rectangle, which clips away everything.
        return intersection == null ? ScreenRectangle.empty() : intersection;
    }

    void pushExteriorPaintScope() {
        // Records the scissor that is on top now, so exterior paint can later escape clips pushed
        // inside this scope.
        exteriorPaintScopes.push(new ExteriorPaintScope(scissorStack.peek()));
    }

    void popExteriorPaintScope() {
        // Extra pops beyond the pushed scopes are ignored.
        if (!exteriorPaintScopes.isEmpty()) exteriorPaintScopes.pop();
    }

    ScreenRectangle exteriorPaintScissor() {
        ExteriorPaintScope scope = exteriorPaintScopes.peek();
        // Inside a scope, returns the scissor captured when the scope was pushed; otherwise
        // returns the current top scissor.
        return selectExteriorPaintScissor(scissorStack.peek(),
                scope == null ? null : scope.ancestorScissor(), scope != null);
    }

    static ScreenRectangle selectExteriorPaintScissor(ScreenRectangle currentScissor,
            ScreenRectangle ancestorScissor, boolean exteriorScopeActive) {
        return exteriorScopeActive ? ancestorScissor : currentScissor;
    }
    void pushAxisScissor(GuiBox box, boolean clipX, boolean clipY) {
        // Nothing is pushed when neither axis clips, so callers must pop only if at least one axis
        // was clipped.
        if (!clipX && !clipY) return;
        // An unclipped axis spans the whole design surface from 0. With clipX only, the clip is
        // x..x+width horizontally and 0..designHeight vertically.
        pushScissor(new GuiBox(
                clipX ? box.x : 0f,
                clipY ? box.y : 0f,
                clipX ? box.width : screenSpace.designWidth(),
                clipY ? box.height : screenSpace.designHeight()
        ));
    }
    @Override
    void popScissor() {
        // Does nothing with no graphics or an empty stack, so unmatched pops do not throw.
        if (graphics == null || scissorStack.isEmpty()) return;
        scissorStack.pop();
        graphics.disableScissor();
    }
    void resetScissors() {
        exteriorPaintScopes.clear();
        // Without graphics the stack must be cleared directly, because popScissor would return
        // without popping and the loop below would never end.
        if (graphics == null) {
            scissorStack.clear();
            return;
        }
        while (!scissorStack.isEmpty()) popScissor();
    }

}
