/*
 * Stores the settings for a live entity or player preview and lazily creates the entities that
 * context.renderEntityModel draws, which reads them through the package-private accessors. One
 * mode applies at a time, chosen by previewMode: a player skin source first, then a player UUID,
 * then an entity type. Preview entities are cached per level and per type or UUID, are recreated
 * when either changes, and the setters drop the matching cache. tick configures and ticks the
 * entity-type preview, or ticks the UUID mannequin. The preferred size is padding only, so a
 * visible area must come from explicit sizing or layout.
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

/** Renders a live vanilla entity or player preview inside GUI bounds. */
public final class EntityModelComponent extends GuiComponent<EntityModelComponent> {
    /**
     * The values match the branches of previewMode, where NONE means no skin, UUID or entity type
     * is set.
     */
    enum PreviewMode {
        NONE,
        ENTITY_TYPE,
        PLAYER_UUID,
        PLAYER_SKIN
    }

    private @Nullable EntityType<? extends Entity> entityType;
    private Consumer<Entity> entityConfigurator = entity -> {
    };
    private @Nullable GuiImageSource playerSkinSource;
    private PlayerModelType playerSkinModel = PlayerModelType.WIDE;
    private @Nullable UUID playerUuid;
    private @Nullable PlayerModelType playerUuidModelOverride;
    private float xRotation = -5.0f;
    private float yRotation = 30.0f;
    private float yPivot = -1.0625f;
    private float zoom = 1.0f;
    private float cameraOffsetY;
    private boolean idleAnimation;
    private float idleAnimationSpeed = 1.0f;
    private float idleAnimationStrength = 1.0f;
    private @Nullable Level cachedEntityWorld;
    private @Nullable EntityType<? extends Entity> cachedEntityType;
    private @Nullable Entity cachedPreviewEntity;
    private @Nullable Level cachedPlayerWorld;
    private @Nullable UUID cachedPlayerUuid;
    private @Nullable Entity cachedPlayerPreviewEntity;
    /**
     * Goes up by one each time the entity-type cache is dropped, so code holding the value can
     * tell that the preview entity was replaced; the player cache does not change it.
     */
    private long entityCacheGeneration;
    /**
     * When set, the configurator must run on the next resolve that asks for configuration.
     */
    private boolean entityConfigurationDirty = true;

    /**
     * Selects the vanilla entity type to preview.
     */
    public EntityModelComponent entityType(EntityType<? extends Entity> entityType) {
        // Passing null while no type is set matches through Objects.equals and does nothing;
        // passing null while a type is set throws. An equal type keeps the cached entity.
        if (!Objects.equals(this.entityType, entityType)) {
            this.entityType = Objects.requireNonNull(entityType, "entityType");
            invalidateEntityCache();
        }
        return this;
    }

    /** Applies local render state to the cached preview entity during construction or tick. */
    public EntityModelComponent configureEntity(Consumer<Entity> configurator) {
        entityConfigurator = Objects.requireNonNull(configurator, "configurator");
        // Marking the entity dirty makes the next configuring resolve reapply the configurator;
        // tick also applies it on every tick in entity-type mode.
        entityConfigurationDirty = true;
        return this;
    }

    @Override
    protected void tick() {
        Minecraft client = Minecraft.getInstance();
        // The entity is resolved without configuring because the configurator runs right after, on
        // every tick, before the entity is ticked.
        Entity entity = previewMode() == PreviewMode.ENTITY_TYPE
                ? resolvePreviewEntity(client, false) : null;
        if (entity != null) {
            entityConfigurator.accept(entity);
            entityConfigurationDirty = false;
            entity.tick();
        }
        // Only the UUID mannequin is ticked here; skin-source previews have no cached entity in
        // this class.
        Entity player = previewMode() == PreviewMode.PLAYER_UUID
                ? resolvePlayerPreviewEntity(client) : null;
        if (player != null) player.tick();
    }

    /** Previews a player skin from the given image source. */
    public EntityModelComponent playerSkin(GuiImageSource source, PlayerModelType model) {
        playerSkinSource = Objects.requireNonNull(source, "source");
        playerSkinModel = Objects.requireNonNull(model, "model");
        // Clearing the UUID gives the skin source sole control; an entity type that is still set
        // stays stored but is shadowed by previewMode's order.
        playerUuid = null;
        playerUuidModelOverride = null;
        invalidatePlayerCache();
        return this;
    }

    /** Previews a resource-backed player skin. */
    public EntityModelComponent resourceSkin(Identifier id, PlayerModelType model) {
        return playerSkin(GuiImageSource.resource(id), model);
    }

    /** Previews a player skin loaded from a URL. */
    public EntityModelComponent urlSkin(String url, PlayerModelType model) {
        return playerSkin(GuiImageSource.url(url), model);
    }

    /**
     * Previews a UUID-backed player profile through a mannequin.
     *
     * <p>The mannequin receives an unresolved profile for the UUID.</p>
     */
    public EntityModelComponent playerUuid(UUID uuid) {
        return playerUuid(uuid, null);
    }

    /** Previews a UUID-backed profile with an explicit player-model override. */
    public EntityModelComponent playerUuid(UUID uuid, @Nullable PlayerModelType modelOverride) {
        UUID resolvedUuid = Objects.requireNonNull(uuid, "uuid");
        // The same UUID keeps the cached mannequin; the model override and the cleared skin source
        // apply either way.
        if (!Objects.equals(playerUuid, resolvedUuid)) {
            playerUuid = resolvedUuid;
            invalidatePlayerCache();
        }
        playerUuidModelOverride = modelOverride;
        playerSkinSource = null;
        return this;
    }

    /** Sets the model X rotation in degrees. */
    public EntityModelComponent xRotation(float xRotation) {
        this.xRotation = xRotation;
        return this;
    }

    /** Sets the model Y rotation in degrees. */
    public EntityModelComponent yRotation(float yRotation) {
        this.yRotation = yRotation;
        return this;
    }

    /** Sets the model's vertical pivot. */
    public EntityModelComponent yPivot(float yPivot) {
        this.yPivot = yPivot;
        return this;
    }

    /**
     * Sets the camera zoom; negative values are clamped to zero.
     */
    public EntityModelComponent zoom(float zoom) {
        // The stored value is shared with renderScale and renderScaleValue, so both names read and
        // write the same field.
        this.zoom = Math.max(0.0f, zoom);
        return this;
    }

    /** Alias for {@link #zoom(float)}. */
    public EntityModelComponent renderScale(float renderScale) {
        return zoom(renderScale);
    }

    /** Offsets the camera vertically. */
    public EntityModelComponent cameraOffsetY(float cameraOffsetY) {
        this.cameraOffsetY = cameraOffsetY;
        return this;
    }

    /** Enables or disables the idle animation. */
    public EntityModelComponent idleAnimation(boolean enabled) {
        this.idleAnimation = enabled;
        return this;
    }

    /** Sets the idle animation speed; negative values are clamped to zero. */
    public EntityModelComponent idleAnimationSpeed(float speed) {
        this.idleAnimationSpeed = Math.max(0.0f, speed);
        return this;
    }

    /** Sets the idle animation strength; negative values are clamped to zero. */
    public EntityModelComponent idleAnimationStrength(float strength) {
        this.idleAnimationStrength = Math.max(0.0f, strength);
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // Only padding is reported, so the model itself adds no intrinsic size.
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
        // The order sets priority: a skin source wins over a UUID, and a UUID wins over an entity
        // type.
        if (playerSkinSource != null) return PreviewMode.PLAYER_SKIN;
        if (playerUuid != null) return PreviewMode.PLAYER_UUID;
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
        return resolvePreviewEntity(client, true);
    }

    private @Nullable Entity resolvePreviewEntity(Minecraft client, boolean configure) {
        // Returns null when no type is set or when there is no client or loaded level.
        if (entityType == null || client == null || client.level == null) return null;
        // The entity is recreated if none is cached, if the level object is a different instance,
        // or if the type changed. If create returns null, the null cache causes another attempt on
        // the next call.
        if (cachedPreviewEntity == null || cachedEntityWorld != client.level
                || !Objects.equals(cachedEntityType, entityType)) {
            cachedEntityWorld = client.level;
            cachedEntityType = entityType;
            cachedPreviewEntity = entityType.create(client.level, EntitySpawnReason.COMMAND);
            // A freshly created entity has not been configured yet.
            entityConfigurationDirty = true;
        }
        if (cachedPreviewEntity == null) return null;
        // The entity is moved back to the origin on every resolve, so any movement from ticking
        // never carries into the render.
        cachedPreviewEntity.setPos(0.0, 0.0, 0.0);
        // The package-private overload configures here; tick passes false and applies the
        // configurator itself.
        if (configure && entityConfigurationDirty) {
            entityConfigurator.accept(cachedPreviewEntity);
            entityConfigurationDirty = false;
        }
        return cachedPreviewEntity;
    }

    @Nullable Entity resolvePlayerPreviewEntity(Minecraft client) {
        if (playerUuid == null || client == null || client.level == null) return null;
        if (cachedPlayerPreviewEntity == null || cachedPlayerWorld != client.level
                || !Objects.equals(cachedPlayerUuid, playerUuid)) {
            cachedPlayerWorld = client.level;
            cachedPlayerUuid = playerUuid;
            // A mannequin stands in for the player, with an unresolved profile for the UUID; the
            // instanceof check guards the component write.
            cachedPlayerPreviewEntity = EntityType.MANNEQUIN.create(client.level, EntitySpawnReason.COMMAND);
            if (cachedPlayerPreviewEntity instanceof Mannequin mannequin) {
                mannequin.setComponent(DataComponents.PROFILE,
                        ResolvableProfile.createUnresolved(playerUuid));
            }
        }
        if (cachedPlayerPreviewEntity == null) return null;
        cachedPlayerPreviewEntity.setPos(0.0, 0.0, 0.0);
        return cachedPlayerPreviewEntity;
    }

    private void invalidateEntityCache() {
        cachedEntityWorld = null;
        cachedEntityType = null;
        cachedPreviewEntity = null;
        // Only entity-type invalidation bumps the generation counter.
        entityCacheGeneration++;
    }

    private void invalidatePlayerCache() {
        // Clearing the player cache forces a new mannequin on the next resolve without touching
        // the entity-type cache.
        cachedPlayerWorld = null;
        cachedPlayerUuid = null;
        cachedPlayerPreviewEntity = null;
    }
}
