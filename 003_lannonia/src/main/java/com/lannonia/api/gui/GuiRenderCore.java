/*
 * Abstract base for a GUI render pass. It holds the per-pass state that subclasses fill in and
 * read: the graphics target, screen-space mapper, fonts, animation clock, mouse position and paint
 * owner, plus stacks for scissors, transforms and opacity. Box coordinates pass through the
 * innermost transform and then through `screenSpace` to become integer screen pixels. Entity and
 * player-skin previews take their angles, camera offset and zoom from the component, add an idle
 * sway driven by `animationTimeSeconds`, and clip to the box's screen rectangle. Subclasses supply
 * layers, scissoring, asset lookup and background painting.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.paint.GuiImage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

abstract class GuiRenderCore {
    static final float DEFAULT_LINE_HEIGHT = 9.0f;

    /**
     * Static, so every render core instance draws layer boundary ids from the same counter.
     */
    static final AtomicLong LAYER_BOUNDARY_IDS = new AtomicLong();
    /**
     * Static cache of baked player models, shared by all instances; `playerModel` rebakes both
     * when the client's model set instance differs from the one recorded here.
     */
    static EntityModelSet playerModelLoader;
    static PlayerModel widePlayerModel;
    static PlayerModel slimPlayerModel;

    GuiGraphicsExtractor graphics;

    GuiScreenSpace screenSpace;

    Font defaultFont;

    float guiScale;

    GuiFontPolicy fontPolicy;

    double animationTimeSeconds;

    GuiOverlayController overlays;

    float mouseX;

    float mouseY;

    GuiPaintContext paintContext;

    GuiComponent<?> paintOwner;

    /**
     * Keyed by identity, so two equal but distinct `Component` instances get separate entries; an
     * entry is reused only when `matches` accepts the font and wrap width.
     */
    IdentityHashMap<Component, WrappedTextCacheEntry> wrappedTextCache = new IdentityHashMap<>();
    Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    Deque<ExteriorPaintScope> exteriorPaintScopes = new ArrayDeque<>();
    /**
     * The head of each deque is the innermost scope; `peek` on an empty transform stack yields
     * null, which `currentTransform` treats as identity.
     */
    Deque<RenderTransform> transformStack = new ArrayDeque<>();
    Deque<OpacityOverride> opacityOverrides = new ArrayDeque<>();
    Deque<Float> selfPaintOpacities = new ArrayDeque<>();
    /**
     * Nesting counter rather than a flag, so inner scopes can raise and lower it without clearing
     * an outer scope's mark.
     */
    int lcdUnsafeDepth;
    boolean backdropBoundaryMarked;

    abstract float effectiveOpacity(GuiStyle style);

    /**
     * Returns the innermost pushed opacity, or 1 (fully opaque) when nothing has been pushed.
     */
    float selfPaintOpacity() {
        return selfPaintOpacities.isEmpty() ? 1f : selfPaintOpacities.peek();
    }
    abstract long beginLayer(
            GuiLayerBoundary.Kind kind, GuiBox box, GuiCornerRadii radii, float opacity);
    abstract void endLayer(
            long id, GuiLayerBoundary.Kind kind, GuiBox box, GuiCornerRadii radii, float opacity);
    abstract void pushScissor(GuiBox clip);
    abstract void popScissor();
    abstract GuiAssetSource assetSource(GuiImage image);
    abstract void renderBackgroundLayer(
            GuiBox area, GuiBox content, GuiBox clip,
            GuiBorder border, float cornerSize, float opacity,
            GuiBackgroundLayer layer, int scissorDepth);

    /**
     * Only `GuiSvgDocument` sources carry animations and other sources are left alone; every SVG
     * sampled in one pass uses the same `animationTimeSeconds`.
     */
    void sampleRetainedSvg(GuiAssetSource source) {
        if (source instanceof GuiSvgDocument document) {
            document.sampleAnimations(animationTimeSeconds);
        }
    }

    /**
     * One cached wrap result per component, valid only for the exact `GuiFont` and `Font`
     * instances and the wrap width it was computed with.
     */
    static final class WrappedTextCacheEntry {
        final GuiFont guiFont;
        final Font font;
        final int wrapWidth;
        final java.util.List<net.minecraft.util.FormattedCharSequence> lines;

        WrappedTextCacheEntry(
                GuiFont guiFont,
                Font font,
                int wrapWidth,
                java.util.List<net.minecraft.util.FormattedCharSequence> lines) {
            this.guiFont = guiFont;
            this.font = font;
            this.wrapWidth = wrapWidth;
            this.lines = lines;
        }

        /**
         * Fonts are compared by reference, so an equal but newly created font misses the cache.
         */
        boolean matches(GuiFont guiFont, Font font, int wrapWidth) {
            return this.guiFont == guiFont && this.font == font && this.wrapWidth == wrapWidth;
        }
    }

    record OpacityOverride(GuiStyle style, float opacity) {}

    record ExteriorPaintScope(ScreenRectangle ancestorScissor) {
    }

    /**
     * Maps a point as `value * scale + offset` per axis; the metric scales are kept apart from the
     * positional scales and feed `paintScaleX`.
     */
    static final class RenderTransform {
        /**
         * Used whenever the transform stack is empty.
         */
        static final RenderTransform IDENTITY = new RenderTransform(1f, 1f, 0f, 0f, 1f, 1f, false);

        final float scaleX;
        final float scaleY;
        final float offsetX;
        final float offsetY;
        final float metricScaleX;
        final float metricScaleY;
        final boolean poseApplied;

        RenderTransform(float scaleX, float scaleY, float offsetX, float offsetY,
                float metricScaleX, float metricScaleY, boolean poseApplied) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.metricScaleX = metricScaleX;
            this.metricScaleY = metricScaleY;
            this.poseApplied = poseApplied;
        }
    }

    /**
     * Scales only the alpha byte and keeps RGB untouched; the result is clamped to 0..255.
     * Example: 0x80FF0000 at 0.5 gives alpha 128*0.5=64, so 0x40FF0000; alpha 200 at 2.0 gives
     * 400, clamped to 255.
     */
    int withOpacity(int color, float opacity) {
        int alpha = (color >>> 24) & 0xFF;
        int multiplied = Math.max(0, Math.min(255, Math.round(alpha * opacity)));
        return (multiplied << 24) | (color & 0xFFFFFF);
    }

    int withOpacity(com.lannonia.api.RenderColor color, float opacity) {
        return withOpacity(color.argb(), opacity);
    }

    /**
     * Converts both edges after the current transform and subtracts them, so rounding is
     * consistent with neighbours; the result is at least 1 pixel, even for zero or negative
     * widths.
     */
    int toScreenWidth(float x, float width) {
        int left = screenSpace.toScreenX(transformX(x));
        int right = screenSpace.toScreenX(transformX(x + width));
        return Math.max(1, right - left);
    }

    int toScreenHeight(float y, float height) {
        int top = screenSpace.toScreenY(transformY(y));
        int bottom = screenSpace.toScreenY(transformY(y + height));
        return Math.max(1, bottom - top);
    }

    /**
     * Same as `toScreenWidth` but ignores the transform stack; the preview renderers use these for
     * boxes already in final coordinates.
     */
    int rawToScreenWidth(float x, float width) {
        int left = screenSpace.toScreenX(x);
        int right = screenSpace.toScreenX(x + width);
        return Math.max(1, right - left);
    }

    int rawToScreenHeight(float y, float height) {
        int top = screenSpace.toScreenY(y);
        int bottom = screenSpace.toScreenY(y + height);
        return Math.max(1, bottom - top);
    }

    float transformX(float x) {
        RenderTransform transform = currentTransform();
        return x * transform.scaleX + transform.offsetX;
    }

    float transformY(float y) {
        RenderTransform transform = currentTransform();
        return y * transform.scaleY + transform.offsetY;
    }

    /**
     * Transforms both corners and rebuilds with min/abs, so a negative scale (mirroring) still
     * yields a box with non-negative size. Example: x=10, width=20, scaleX=-1, offsetX=0 gives
     * x0=-10, x1=-30, hence x=-30, width=20.
     */
    GuiBox transformBox(GuiBox box) {
        RenderTransform transform = currentTransform();
        float x0 = box.x * transform.scaleX + transform.offsetX;
        float y0 = box.y * transform.scaleY + transform.offsetY;
        float x1 = box.right() * transform.scaleX + transform.offsetX;
        float y1 = box.bottom() * transform.scaleY + transform.offsetY;
        return new GuiBox(
                Math.min(x0, x1),
                Math.min(y0, y1),
                Math.abs(x1 - x0),
                Math.abs(y1 - y0));
    }

    RenderTransform currentTransform() {
        return transformStack.peek() == null ? RenderTransform.IDENTITY : transformStack.peek();
    }

    /**
     * Magnitude of the metric scale, floored at 0.0001 so it is never zero or negative.
     */
    float paintScaleX() {
        return Math.max(0.0001f, currentTransform().metricScaleX);
    }

    /**
     * Magnitude comes from the metric scale and sign from the positional `scaleX`, so a mirrored
     * transform yields a negative value.
     */
    float signedPaintScaleX() {
        return Math.copySign(paintScaleX(), currentTransform().scaleX);
    }

    /**
     * The skin asset may still be loading; nothing is drawn until it is ready and has a texture
     * id.
     */
    void renderPlayerSkinPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        GuiAssetManager.ResolvedAsset asset = GuiAssetManager.resolve(component.playerSkinSource());
        if (!asset.ready() || asset.textureId() == null) {
            return;
        }
        renderPlayerSkin(box, asset.textureId(), component.playerSkinModel(), component);
    }

    /**
     * A missing UUID or an entity that cannot be resolved draws nothing this frame.
     */
    void renderPlayerUuidPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        if (component.playerUuid() == null) {
            return;
        }
        net.minecraft.world.entity.Entity previewEntity = component.resolvePlayerPreviewEntity(client);
        if (previewEntity == null) {
            return;
        }
        renderEntityPreview(client, component, box, previewEntity);
    }

    void renderSyntheticEntityPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        net.minecraft.world.entity.Entity entity = component.resolvePreviewEntity(client);
        if (entity == null) {
            return;
        }
        renderEntityPreview(client, component, box, entity);
    }

    /**
     * The entity's own yaw and pitch are overwritten before its render state is extracted, so the
     * state reflects the preview angles. The orientation quaternion flips around Z and then
     * applies yaw and pitch. Clipping uses the raw box, not the transform stack.
     */
    void renderEntityPreview(
            Minecraft client,
            EntityModelComponent component,
            GuiBox box,
            net.minecraft.world.entity.Entity entity) {
        float xRotation = animatedPitch(component);
        float yRotation = animatedYaw(component);
        float cameraOffsetY = animatedCameraOffsetY(component);
        float zoom = animatedZoom(component);
        entity.setYRot(180.0f + yRotation);
        entity.setXRot(-xRotation);
        net.minecraft.client.renderer.entity.state.EntityRenderState renderState =
                client.getEntityRenderDispatcher().extractEntity(entity, 1.0f);
        // Full-bright packed light coordinates
        renderState.lightCoords = 15728880;
        org.joml.Quaternionf orientation = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        orientation.rotateY((float) Math.toRadians(-yRotation));
        orientation.rotateX((float) Math.toRadians(xRotation));
        int clipX0 = screenSpace.toScreenX(box.x);
        int clipY0 = screenSpace.toScreenY(box.y);
        int clipX1 = screenSpace.toScreenX(box.right());
        int clipY1 = screenSpace.toScreenY(box.bottom());
        // Sized from the smaller screen dimension. Example: a 100x80 pixel box at zoom 1 gives
        // 80*0.625=50.
        float scale = Math.min(rawToScreenWidth(box.x, box.width), rawToScreenHeight(box.y, box.height))
                * 0.625f
                * zoom;
        // Vertical offset is half the render state's bounding box height plus the component's
        // pivot and animated camera offset.
        org.joml.Vector3f translation = new org.joml.Vector3f(
                0.0f,
                (renderState.boundingBoxHeight / 2.0f) + component.yPivotValue() + cameraOffsetY,
                0.0f);
        graphics.entity(
                renderState,
                scale,
                translation,
                orientation,
                null,
                clipX0, clipY0, clipX1, clipY1
        );
    }

    /**
     * Unlike `renderEntityPreview`, scale depends only on box height. Example: 100 pixels at zoom
     * 1 gives 100*0.4564706=45.64706. A null model (no client) draws nothing.
     */
    void renderPlayerSkin(
            GuiBox box,
            Identifier skinTexture,
            net.minecraft.world.entity.player.PlayerModelType modelType,
            EntityModelComponent component) {
        PlayerModel model = playerModel(modelType);
        if (model == null) {
            return;
        }
        float xRotation = animatedPitch(component);
        float yRotation = animatedYaw(component);
        float cameraOffsetY = animatedCameraOffsetY(component);
        float zoom = animatedZoom(component);
        int clipX0 = screenSpace.toScreenX(box.x);
        int clipY0 = screenSpace.toScreenY(box.y);
        int clipX1 = screenSpace.toScreenX(box.right());
        int clipY1 = screenSpace.toScreenY(box.bottom());
        float scale = rawToScreenHeight(box.y, box.height) * 0.4564706f * zoom;
        graphics.skin(
                model,
                skinTexture,
                scale,
                xRotation,
                yRotation,
                component.yPivotValue() + cameraOffsetY,
                clipX0,
                clipY0,
                clipX1,
                clipY1);
    }

    /**
     * Both models are rebaked together whenever the client's model set instance changes or either
     * cache slot is empty. Any type other than SLIM, null included, gets the wide model.
     */
    PlayerModel playerModel(net.minecraft.world.entity.player.PlayerModelType modelType) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return null;
        }
        net.minecraft.client.model.geom.EntityModelSet models = client.getEntityModels();
        if (models != playerModelLoader || widePlayerModel == null || slimPlayerModel == null) {
            playerModelLoader = models;
            widePlayerModel = new PlayerModel(models.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER), false);
            slimPlayerModel = new PlayerModel(models.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER_SLIM), true);
        }
        return modelType == net.minecraft.world.entity.player.PlayerModelType.SLIM
                ? slimPlayerModel
                : widePlayerModel;
    }

    /**
     * The idle sway adds `sin(time*freq+phase) * amplitude * strength` to the base value, where
     * time is the animation clock times the component's speed. Each channel uses its own frequency
     * and phase (pitch 1.15/0.55, yaw 0.85, camera 0.7/1.1, zoom 1.05), so the channels do not
     * move in lockstep.
     */
    float animatedPitch(EntityModelComponent component) {
        float pitch = component.xRotationValue();
        if (!component.idleAnimationEnabled()) {
            return pitch;
        }
        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        return pitch + (float) Math.sin(time * 1.15 + 0.55) * 2.4f * component.idleAnimationStrengthValue();
    }

    float animatedYaw(EntityModelComponent component) {
        float yaw = component.yRotationValue();
        if (!component.idleAnimationEnabled()) {
            return yaw;
        }
        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        // Example: where the sine reaches 1 at strength 1, a yaw of 30 becomes 35.5.
        return yaw + (float) Math.sin(time * 0.85) * 5.5f * component.idleAnimationStrengthValue();
    }

    float animatedCameraOffsetY(EntityModelComponent component) {
        float offset = component.cameraOffsetYValue();
        if (!component.idleAnimationEnabled()) {
            return offset;
        }
        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        return offset + (float) Math.sin(time * 0.7 + 1.1) * 0.08f * component.idleAnimationStrengthValue();
    }

    /**
     * Zoom is multiplied rather than offset, varying by ±2.5% at strength 1; zoom 2 with sine 1
     * gives 2*1.025=2.05.
     */
    float animatedZoom(EntityModelComponent component) {
        float zoom = component.zoomValue();
        if (!component.idleAnimationEnabled()) {
            return zoom;
        }
        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        return zoom * (1.0f + (float) Math.sin(time * 1.05) * 0.025f * component.idleAnimationStrengthValue());
    }

}
