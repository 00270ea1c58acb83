/*
 * Describes a model preview drawn inside a component's content box. The source is an entity type,
 * a player UUID shown on a mannequin, or a player skin image, and camera values set rotation,
 * pivot, zoom and an optional idle animation. renderSelf draws the box and hands the component to
 * the render context, which reads the settings through the package-private getters. The two
 * resolve methods create the preview entity lazily and cache it per level and per type or UUID;
 * the setters that change a source drop the matching cache.
 */
package com.lannonia.api.gui;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Inline model preview for arbitrary entity types, player UUIDs or player skins.
 */
public final class EntityModelComponent extends GuiComponent<EntityModelComponent> {
    /**
     * previewMode picks one of these: a skin source outranks a UUID, which outranks an entity
     * type.
     */
    enum PreviewMode {
        NONE,
        ENTITY_TYPE,
        PLAYER_UUID,
        PLAYER_SKIN
    }

    private @Nullable EntityType<? extends Entity> entityType;
    /**
     * Runs on the cached entity at every resolvePreviewEntity call, not only when the entity is
     * created, so it can apply state that changes between frames.
     */
    private Consumer<Entity> entityConfigurator = entity -> {
    };

    private @Nullable GuiImageSource playerSkinSource;
    private PlayerModelType playerSkinModel = PlayerModelType.WIDE;

    private @Nullable UUID playerUuid;
    private @Nullable PlayerModelType playerUuidModelOverride;

    private float xRotation = -5.0F;
    private float yRotation = 30.0F;
    private float yPivot = -1.0625F;
    private float zoom = 1.0F;
    private float cameraOffsetY;
    private boolean idleAnimation;
    private float idleAnimationSpeed = 1.0F;
    private float idleAnimationStrength = 1.0F;

    private @Nullable Level cachedEntityWorld;
    private @Nullable EntityType<? extends Entity> cachedEntityType;
    private @Nullable Entity cachedPreviewEntity;
    private @Nullable Level cachedPlayerWorld;
    private @Nullable UUID cachedPlayerUuid;
    private @Nullable Entity cachedPlayerPreviewEntity;
    /**
     * Bumped each time the entity-type cache is dropped, so readers can tell that the preview
     * entity was replaced; the player cache has no counter.
     */
    private long entityCacheGeneration;

    public EntityModelComponent entityType(EntityType<? extends Entity> entityType) {
        // Only a different type resets the cache. A null argument does nothing while no type is
        // set, but throws once one is.
        if (!java.util.Objects.equals(this.entityType, entityType)) {
            this.entityType = java.util.Objects.requireNonNull(entityType, "entityType");
            invalidateEntityCache();
        }
        return this;
    }

    public EntityModelComponent configureEntity(Consumer<Entity> configurator) {
        this.entityConfigurator = java.util.Objects.requireNonNull(configurator, "configurator");
        return this;
    }

    public EntityModelComponent playerSkin(GuiImageSource source, PlayerModelType model) {
        this.playerSkinSource = java.util.Objects.requireNonNull(source, "source");
        this.playerSkinModel = java.util.Objects.requireNonNull(model, "model");
        // A skin clears any UUID, so previewMode switches to PLAYER_SKIN. An entity type set
        // earlier is kept but ranks lower.
        this.playerUuid = null;
        this.playerUuidModelOverride = null;
        invalidatePlayerCache();
        return this;
    }

    public EntityModelComponent resourceSkin(Identifier id, PlayerModelType model) {
        return playerSkin(GuiImageSource.resource(id), model);
    }

    public EntityModelComponent urlSkin(String url, PlayerModelType model) {
        return playerSkin(GuiImageSource.url(url), model);
    }

    public EntityModelComponent playerUuid(UUID uuid) {
        return playerUuid(uuid, null);
    }

    public EntityModelComponent playerUuid(UUID uuid, @Nullable PlayerModelType modelOverride) {
        UUID resolvedUuid = java.util.Objects.requireNonNull(uuid, "uuid");
        // The cache is rebuilt only when the UUID changes, while the model override is replaced on
        // every call.
        if (!java.util.Objects.equals(this.playerUuid, resolvedUuid)) {
            this.playerUuid = resolvedUuid;
            invalidatePlayerCache();
        }
        this.playerUuidModelOverride = modelOverride;
        // Clearing the skin lets previewMode fall through to PLAYER_UUID.
        this.playerSkinSource = null;
        return this;
    }

    public EntityModelComponent xRotation(float xRotation) {
        this.xRotation = xRotation;
        return this;
    }

    public EntityModelComponent yRotation(float yRotation) {
        this.yRotation = yRotation;
        return this;
    }

    public EntityModelComponent yPivot(float yPivot) {
        this.yPivot = yPivot;
        return this;
    }

    public EntityModelComponent zoom(float zoom) {
        // Negative zoom is clamped to 0; renderScale sets this same value.
        this.zoom = Math.max(0.0F, zoom);
        return this;
    }

    public EntityModelComponent renderScale(float renderScale) {
        return zoom(renderScale);
    }

    public EntityModelComponent cameraOffsetY(float cameraOffsetY) {
        this.cameraOffsetY = cameraOffsetY;
        return this;
    }

    public EntityModelComponent idleAnimation(boolean idleAnimation) {
        this.idleAnimation = idleAnimation;
        return this;
    }

    public EntityModelComponent idleAnimationSpeed(float idleAnimationSpeed) {
        this.idleAnimationSpeed = Math.max(0.0F, idleAnimationSpeed);
        return this;
    }

    public EntityModelComponent idleAnimationStrength(float idleAnimationStrength) {
        this.idleAnimationStrength = Math.max(0.0F, idleAnimationStrength);
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // Only padding counts toward the preferred size, so the model itself adds no intrinsic
        // width or height.
        return animatedProperties().paddingLeft + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        return animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        context.renderEntityModel(this, contentBounds());
    }

    PreviewMode previewMode() {
        if (playerSkinSource != null) {
            return PreviewMode.PLAYER_SKIN;
        }
        if (playerUuid != null) {
            return PreviewMode.PLAYER_UUID;
        }
        return entityType != null ? PreviewMode.ENTITY_TYPE : PreviewMode.NONE;
    }

    @Nullable GuiImageSource playerSkinSource() {
        return playerSkinSource;
    }

    PlayerModelType playerSkinModel() {
        return playerSkinModel;
    }

    @Nullable UUID playerUuid() {
        return playerUuid;
    }

    @Nullable PlayerModelType playerUuidModelOverride() {
        return playerUuidModelOverride;
    }

    float xRotationValue() {
        return xRotation;
    }

    float yRotationValue() {
        return yRotation;
    }

    float yPivotValue() {
        return yPivot;
    }

    float zoomValue() {
        return zoom;
    }

    float renderScaleValue() {
        return zoom;
    }

    float cameraOffsetYValue() {
        return cameraOffsetY;
    }

    boolean idleAnimationEnabled() {
        return idleAnimation;
    }

    float idleAnimationSpeedValue() {
        return idleAnimationSpeed;
    }

    float idleAnimationStrengthValue() {
        return idleAnimationStrength;
    }

    long entityCacheGeneration() {
        return entityCacheGeneration;
    }

    @Nullable Entity resolvePreviewEntity(Minecraft client) {
        if (entityType == null || client == null || client.level == null) {
            return null;
        }

        // The entity is rebuilt when none is cached, when the client's level is a different
        // object, or when the type has changed.
        if (cachedPreviewEntity == null || cachedEntityWorld != client.level || !java.util.Objects.equals(cachedEntityType, entityType)) {
            cachedEntityWorld = client.level;
            cachedEntityType = entityType;
            // create can return null. The null check below then returns null, and the next call
            // tries again because the cache is still empty.
            cachedPreviewEntity = entityType.create(client.level, EntitySpawnReason.COMMAND);
        }

        if (cachedPreviewEntity == null) {
            return null;
        }

        // The position is reset to the origin and the configurator is applied again on every call.
        cachedPreviewEntity.setPos(0.0D, 0.0D, 0.0D);
        entityConfigurator.accept(cachedPreviewEntity);
        return cachedPreviewEntity;
    }

    @Nullable Entity resolvePlayerPreviewEntity(Minecraft client) {
        if (playerUuid == null || client == null || client.level == null) {
            return null;
        }

        if (cachedPlayerPreviewEntity == null || cachedPlayerWorld != client.level || !java.util.Objects.equals(cachedPlayerUuid, playerUuid)) {
            cachedPlayerWorld = client.level;
            cachedPlayerUuid = playerUuid;
            // The UUID is shown on a mannequin whose profile component is set from an unresolved
            // profile that holds only that UUID.
            cachedPlayerPreviewEntity = net.minecraft.world.entity.EntityType.MANNEQUIN.create(client.level, EntitySpawnReason.COMMAND);
            if (cachedPlayerPreviewEntity instanceof Mannequin mannequin) {
                mannequin.setComponent(DataComponents.PROFILE, ResolvableProfile.createUnresolved(playerUuid));
            }
        }

        if (cachedPlayerPreviewEntity == null) {
            return null;
        }

        cachedPlayerPreviewEntity.setPos(0.0D, 0.0D, 0.0D);
        // Ticked once on each resolve call; the entity-type preview is not ticked.
        cachedPlayerPreviewEntity.tick();
        return cachedPlayerPreviewEntity;
    }

    private void invalidateEntityCache() {
        cachedEntityWorld = null;
        cachedEntityType = null;
        cachedPreviewEntity = null;
        entityCacheGeneration += 1L;
    }

    private void invalidatePlayerCache() {
        cachedPlayerWorld = null;
        cachedPlayerUuid = null;
        cachedPlayerPreviewEntity = null;
    }
}
