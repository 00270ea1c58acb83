/*
 * Keeps a style for each tracked entity and writes an opaque outline color into an entity's render
 * state when that entity is tracked, its style is visible, and it is still alive in the client's
 * current level. Callers register through track and get back a RenderRegistration. Package-level
 * methods let the owning code prune entries, clear everything, and query membership or the tracked
 * count.
 */
package com.lannonia.api;

import com.lannonia.mixin.EntityRenderStateAccessor;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Entity outline tracking.
 */
public final class EntityOutlineManager {
    private final OutlineTrackingStore<Entity> trackedEntities = new OutlineTrackingStore<>();

    /**
     * Package-private, so instances are created only inside this package.
     */
    EntityOutlineManager() {
    }

    public RenderRegistration track(Entity entity, EntityOutlineStyle style) {
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(style, "style");
        return trackedEntities.track(entity, style);
    }

    public RenderRegistration track(Entity entity) {
        return track(entity, new EntityOutlineStyle());
    }

    public void applyOutline(Entity entity, EntityRenderState state) {
        // This early exit skips the style lookup and the validity checks when nothing is tracked.
        if (trackedEntities.isEmpty()) {
            return;
        }

        EntityOutlineStyle style = trackedEntities.styleFor(entity);
        // A missing or hidden style, or an invalid entity, leaves the render state untouched.
        // Otherwise the write below forces alpha to 0xFF and keeps the style's RGB bits, because &
        // binds before |. For example, 0x00FF8800 becomes 0xFFFF8800.
        if (style == null || !style.visible() || !isEntityValid(entity)) {
            return;
        }

        ((EntityRenderStateAccessor) state).renderlib$setOutlineColor(0xFF000000 | style.color().argb() & 0x00FFFFFF);
    }

    void pruneInvalid() {
        if (!trackedEntities.isEmpty()) {
            // When nothing is tracked, the prune call is skipped; isEntityValid is the test handed
            // to the store.
            trackedEntities.prune(this::isEntityValid);
        }
    }

    void clear() {
        trackedEntities.clear();
    }

    boolean isTracking(Entity entity) {
        return trackedEntities.contains(entity);
    }

    int trackedEntityCount() {
        return trackedEntities.trackedKeyCount();
    }

    private boolean isEntityValid(Entity entity) {
        Minecraft client = Minecraft.getInstance();
        // An entity is valid when it is non-null, a client level is loaded, the entity belongs to
        // that same level instance (compared by reference), and it is alive and not removed.
        return entity != null
            && client.level != null
            && entity.level() == client.level
            && entity.isAlive()
            && !entity.isRemoved();
    }
}
