/*
 * Holds the per-frame state a GUI renderer shares (graphics target, screen-space mapping, fonts,
 * animation clock, mouse position) and the stacks for scissors, transforms and opacity overrides,
 * plus the helpers built on that state. Subclasses supply opacity, layer, scissor, asset and
 * background painting, while this base maps GUI coordinates through the top transform into screen
 * pixels, scales alpha, and draws entity and player-skin previews. A preview call resolves an
 * entity or a skin texture, then passes it to graphics.entity or graphics.skin. Before that,
 * pitch, yaw, camera offset and zoom may each be perturbed by a sine wave of animationTimeSeconds.
 * Player models are baked into static fields and reused until the client's model set changes.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.paint.GuiImage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Fields are package-private and assigned from outside; screenSpace and graphics must be non-null
 * before any conversion or preview helper runs, since those helpers dereference them directly.
 */
abstract class GuiRenderCore {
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
    static final float DEFAULT_LINE_HEIGHT = 9.0F;
    /**
     * Keyed by Component identity rather than equals, so equal but distinct components get
     * separate entries; an entry is reusable only while WrappedTextCacheEntry.matches confirms the
     * same GuiFont, Font and wrap width.
     */
    IdentityHashMap<Component, WrappedTextCacheEntry> wrappedTextCache = new IdentityHashMap<>();
    Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    Deque<ExteriorPaintScope> exteriorPaintScopes = new ArrayDeque<>();
    /**
     * The head of the deque is the active transform; an empty deque means
     * RenderTransform.IDENTITY, as resolved by currentTransform.
     */
    Deque<RenderTransform> transformStack = new ArrayDeque<>();
    Deque<OpacityOverride> opacityOverrides = new ArrayDeque<>();
    int lcdUnsafeDepth;
    boolean backdropBoundaryMarked;
    /**
     * Static, so every renderer instance and thread draws ids from one counter.
     */
    static final AtomicLong LAYER_BOUNDARY_IDS = new AtomicLong();
    /**
     * Records which EntityModelSet baked the two cached models, so playerModel can rebake them
     * when the client's set is replaced.
     */
    static EntityModelSet playerModelLoader;
    static PlayerModel widePlayerModel;
    static PlayerModel slimPlayerModel;

    abstract float effectiveOpacity(GuiStyle style);
    abstract long beginLayer(GuiLayerBoundary.Kind kind, GuiBox bounds, GuiCornerRadii clip, float opacity);
    abstract void endLayer(long handle, GuiLayerBoundary.Kind kind, GuiBox bounds, GuiCornerRadii clip, float opacity);
    abstract void pushScissor(GuiBox bounds);
    abstract void popScissor();
    abstract GuiAssetSource assetSource(GuiImage image);
    abstract void renderBackgroundLayer(GuiBox tokenClip, GuiBox roundedClip, GuiBox paintBox, GuiBorder source, float globalX, float globalY, GuiBackgroundLayer layer, int layerIndex);
    /**
     * Only SVG documents are advanced to the current animation time; any other asset source is
     * left as is.
     */
    void sampleRetainedSvg(GuiAssetSource source) {
        if (source instanceof GuiSvgDocument svg) {
            svg.sampleAnimations(this.animationTimeSeconds);
        }

    }

    /**
     * Scales just the alpha byte and keeps RGB. For example, 0x80FF0000 at opacity 0.5 gives alpha
     * 128 * 0.5 = 64, so the result is 0x40FF0000. The clamp keeps opacities above 1 or below 0
     * inside 0..255.
     */
    int withOpacity(int color, float opacity) {
        int alpha = color >>> 24 & 255;
        int out = Math.max(0, Math.min(255, Math.round((float)alpha * opacity)));
        return out << 24 | color & 16777215;
    }

    int withOpacity(RenderColor color, float opacity) {
        return this.withOpacity(color.argb(), opacity);
    }

    /**
     * Both edges go through the transform and screen mapping before subtracting, so adjacent boxes
     * round to shared pixel edges. The result is at least 1, so a zero, negative or mirrored width
     * still yields one pixel.
     */
    int toScreenWidth(float x, float width) {
        int left = this.screenSpace.toScreenX(this.transformX(x));
        int right = this.screenSpace.toScreenX(this.transformX(x + width));
        return Math.max(1, right - left);
    }

    int toScreenHeight(float y, float height) {
        int top = this.screenSpace.toScreenY(this.transformY(y));
        int bottom = this.screenSpace.toScreenY(this.transformY(y + height));
        return Math.max(1, bottom - top);
    }

    /**
     * Unlike toScreenWidth, this ignores the transform stack and maps the given coordinates
     * straight to screen pixels, with the same one-pixel minimum.
     */
    int rawToScreenWidth(float x, float width) {
        int left = this.screenSpace.toScreenX(x);
        int right = this.screenSpace.toScreenX(x + width);
        return Math.max(1, right - left);
    }

    int rawToScreenHeight(float y, float height) {
        int top = this.screenSpace.toScreenY(y);
        int bottom = this.screenSpace.toScreenY(y + height);
        return Math.max(1, bottom - top);
    }

    float transformX(float x) {
        RenderTransform transform = this.currentTransform();
        return x * transform.scaleX + transform.offsetX;
    }

    float transformY(float y) {
        RenderTransform transform = this.currentTransform();
        return y * transform.scaleY + transform.offsetY;
    }

    /**
     * Corners are mapped separately, then min and abs rebuild a positive-size box when a scale is
     * negative. For example, x = 10, width = 20, scaleX = -1, offsetX = 100 maps to edges 90 and
     * 70, giving x = 70 and width = 20.
     */
    GuiBox transformBox(GuiBox box) {
        RenderTransform transform = this.currentTransform();
        float x0 = box.x * transform.scaleX + transform.offsetX;
        float y0 = box.y * transform.scaleY + transform.offsetY;
        float x1 = box.right() * transform.scaleX + transform.offsetX;
        float y1 = box.bottom() * transform.scaleY + transform.offsetY;
        return new GuiBox(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    RenderTransform currentTransform() {
        return this.transformStack.peek() == null ? RenderTransform.IDENTITY : this.transformStack.peek();
    }

    /**
     * Uses metricScaleX rather than scaleX. It is floored at 1e-4, so callers dividing by it get a
     * finite result.
     */
    float paintScaleX() {
        return Math.max(1.0E-4F, this.currentTransform().metricScaleX);
    }

    /**
     * Carries the sign of the coordinate scale, e.g. metricScaleX 2 with scaleX -2 gives -2.
     */
    float signedPaintScaleX() {
        return Math.copySign(this.paintScaleX(), this.currentTransform().scaleX);
    }

    /**
     * Draws nothing until the asset manager reports the skin ready with a texture id, so the
     * preview appears on a later frame once loading finishes.
     */
    void renderPlayerSkinPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        GuiAssetManager.ResolvedAsset resolved = GuiAssetManager.resolve(component.playerSkinSource());
        if (!resolved.ready() || resolved.textureId() == null) {
            return;
        }
        this.renderPlayerSkin(box, resolved.textureId(), component.playerSkinModel(), component);
    }

    void renderPlayerUuidPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        if (component.playerUuid() == null) {
            return;
        }
        Entity entity = component.resolvePlayerPreviewEntity(client);
        if (entity == null) {
            return;
        }
        this.renderEntityPreview(client, component, box, entity);
    }

    void renderSyntheticEntityPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        Entity entity = component.resolvePreviewEntity(client);
        if (entity == null) {
            return;
        }
        this.renderEntityPreview(client, component, box, entity);
    }

    /**
     * Mutates the entity's own rotation before extracting its render state at partial tick 1.0.
     * The yaw is offset by 180 degrees and the pitch negated. The extracted light value is
     * overwritten with a fixed constant, so the preview's lighting does not follow the entity's
     * world position.
     */
    void renderEntityPreview(Minecraft client, EntityModelComponent component, GuiBox box, Entity entity) {
        float pitch = this.animatedPitch(component);
        float yaw = this.animatedYaw(component);
        float cameraOffsetY = this.animatedCameraOffsetY(component);
        float zoom = this.animatedZoom(component);
        entity.setYRot(180.0F + yaw);
        entity.setXRot(-pitch);
        EntityRenderState entityState = client.getEntityRenderDispatcher().extractEntity(entity, 1.0F);
        entityState.lightCoords = 15728880;
        // Rotating by pi about Z comes first, then yaw about Y and pitch about X, all in radians
        // converted from the animated degree values.
        Quaternionf rotation = new Quaternionf().rotateZ(3.1415927F);
        rotation.rotateY((float)Math.toRadians(-yaw));
        rotation.rotateX((float)Math.toRadians(pitch));
        int x1 = this.screenSpace.toScreenX(box.x);
        int y1 = this.screenSpace.toScreenY(box.y);
        int x2 = this.screenSpace.toScreenX(box.right());
        int y2 = this.screenSpace.toScreenY(box.bottom());
        // Fits to the smaller screen dimension: a box 80 by 120 pixels at zoom 1 gives 80 * 0.625
        // = 50. The translation then raises the model by half its bounding-box height plus the
        // pivot and animated camera offset.
        float scale = Math.min(this.rawToScreenWidth(box.x, box.width), this.rawToScreenHeight(box.y, box.height)) * 0.625F * zoom;
        Vector3f translation = new Vector3f(0.0F, entityState.boundingBoxHeight / 2.0F + component.yPivotValue() + cameraOffsetY, 0.0F);
        this.graphics.entity(entityState, scale, translation, rotation, null, x1, y1, x2, y2);
    }

    /**
     * Returns quietly when no model can be obtained. Scale here follows box height only: 100
     * screen pixels at zoom 1 gives about 45.6.
     */
    void renderPlayerSkin(GuiBox box, Identifier skinTexture, PlayerModelType type, EntityModelComponent component) {
        PlayerModel model = this.playerModel(type);
        if (model == null) {
            return;
        }
        float pitch = this.animatedPitch(component);
        float yaw = this.animatedYaw(component);
        float cameraOffsetY = this.animatedCameraOffsetY(component);
        float zoom = this.animatedZoom(component);
        int x1 = this.screenSpace.toScreenX(box.x);
        int y1 = this.screenSpace.toScreenY(box.y);
        int x2 = this.screenSpace.toScreenX(box.right());
        int y2 = this.screenSpace.toScreenY(box.bottom());
        float scale = this.rawToScreenHeight(box.y, box.height) * 0.4564706F * zoom;
        this.graphics.skin(model, skinTexture, scale, pitch, yaw, component.yPivotValue() + cameraOffsetY, x1, y1, x2, y2);
    }

    /**
     * Both models are rebaked together when the loader instance changes or either is missing.
     * Because they are static, every renderer shares them; any type other than SLIM gets the wide
     * model.
     */
    PlayerModel playerModel(PlayerModelType type) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return null;
        }
        EntityModelSet loader = client.getEntityModels();
        if (loader != playerModelLoader || widePlayerModel == null || slimPlayerModel == null) {
            playerModelLoader = loader;
            widePlayerModel = new PlayerModel(loader.bakeLayer(ModelLayers.PLAYER), false);
            slimPlayerModel = new PlayerModel(loader.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        }
        return type == PlayerModelType.SLIM ? slimPlayerModel : widePlayerModel;
    }

    /**
     * Each animated value adds a sine of animationTimeSeconds times the speed, scaled by strength.
     * Frequencies and phases differ per axis, so pitch swings by up to 2.4 degrees times strength
     * out of step with yaw.
     */
    float animatedPitch(EntityModelComponent component) {
        float base = component.xRotationValue();
        if (!component.idleAnimationEnabled()) {
            return base;
        }
        double wave = this.animationTimeSeconds * component.idleAnimationSpeedValue();
        return base + (float)Math.sin(wave * 1.15 + 0.55) * 2.4F * component.idleAnimationStrengthValue();
    }

    /**
     * Yaw sways by up to 5.5 degrees times strength, on a 0.85 multiple of the time wave.
     */
    float animatedYaw(EntityModelComponent component) {
        float base = component.yRotationValue();
        if (!component.idleAnimationEnabled()) {
            return base;
        }
        double wave = this.animationTimeSeconds * component.idleAnimationSpeedValue();
        return base + (float)Math.sin(wave * 0.85) * 5.5F * component.idleAnimationStrengthValue();
    }

    /**
     * The camera offset bobs by up to 0.08 units times strength around the configured value.
     */
    float animatedCameraOffsetY(EntityModelComponent component) {
        float base = component.cameraOffsetYValue();
        if (!component.idleAnimationEnabled()) {
            return base;
        }
        double wave = this.animationTimeSeconds * component.idleAnimationSpeedValue();
        return base + (float)Math.sin(wave * 0.7 + 1.1) * 0.08F * component.idleAnimationStrengthValue();
    }

    /**
     * Zoom is perturbed multiplicatively rather than additively: zoom 2 at strength 1 stays
     * between 1.95 and 2.05.
     */
    float animatedZoom(EntityModelComponent component) {
        float base = component.zoomValue();
        if (!component.idleAnimationEnabled()) {
            return base;
        }
        double wave = this.animationTimeSeconds * component.idleAnimationSpeedValue();
        return base * (1.0F + (float)Math.sin(wave * 1.05) * 0.025F * component.idleAnimationStrengthValue());
    }

    record ExteriorPaintScope(ScreenRectangle ancestorScissor) {}

    /**
     * Maps each axis as value * scale + offset. The metric scales are stored separately and feed
     * paintScaleX independently of the coordinate scale.
     */
    static final class RenderTransform {
        final float scaleX;
        final float scaleY;
        final float offsetX;
        final float offsetY;
        final float metricScaleX;
        final float metricScaleY;
        final boolean poseApplied;
        static final RenderTransform IDENTITY = new RenderTransform(1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, false);

        RenderTransform(float scaleX, float scaleY, float offsetX, float offsetY, float metricScaleX, float metricScaleY, boolean poseApplied) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.metricScaleX = metricScaleX;
            this.metricScaleY = metricScaleY;
            this.poseApplied = poseApplied;
        }
    }

    static final class WrappedTextCacheEntry {
        final GuiFont guiFont;
        final Font font;
        final int wrapWidth;
        final List<FormattedCharSequence> lines;

        WrappedTextCacheEntry(GuiFont guiFont, Font font, int wrapWidth, List<FormattedCharSequence> lines) {
            this.guiFont = guiFont;
            this.font = font;
            this.wrapWidth = wrapWidth;
            this.lines = lines;
        }

        /**
         * Compares by reference, so an equal but distinct Font or GuiFont counts as a miss and
         * forces a fresh wrap.
         */
        boolean matches(GuiFont guiFont, Font font, int wrapWidth) {
            return this.guiFont == guiFont && this.font == font && this.wrapWidth == wrapWidth;
        }
    }

    record OpacityOverride(GuiStyle style, float opacity) {}
}
