/*
 * Static facade for 3D world rendering: every method except bootstrap and outlines forwards
 * straight to WorldEngine, while the class itself owns one shared entity outline manager. The
 * outline manager is kept in step with the client level only after bootstrap has run. bootstrap is
 * guarded so repeated calls do nothing.
 */
package com.lannonia.api;

import com.lannonia.api.world.RenderCompatibilityMode;
import com.lannonia.api.world.WorldEngine;
import com.lannonia.api.world.WorldHitResult;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldRenderer;
import com.lannonia.api.world.WorldScene;

import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Namespace for engine-wide 3D world registration, diagnostics, and picking. */
public final class RenderLibWorld {
    /**
     * Single outline manager handed to every caller of outlines(); its contents are dropped
     * whenever the client's level changes.
     */
    private static final EntityOutlineManager OUTLINES = new EntityOutlineManager();
    private static boolean bootstrapped;
    /**
     * Level seen at the last end-of-extraction callback, compared by reference to detect a world
     * switch, including a change to or from null.
     */
    private static ClientLevel outlineLevel;

    private RenderLibWorld() {}

    /**
     * Being synchronized and checking the flag lets only the first call register the listener. The
     * flag is set before the engine bootstraps, so if that call throws, a later call returns
     * without retrying.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        WorldEngine.bootstrap();
        LevelRenderEvents.END_EXTRACTION.register(context -> {
            var current = Minecraft.getInstance().level;
            // When the level changes, including on load or when leaving to null, the outlines are
            // cleared wholesale because they belong to the old level. Otherwise only the entries
            // that pruneInvalid removes are dropped after each extraction.
            if (current != outlineLevel) {
                OUTLINES.clear();
                outlineLevel = current;
            } else {
                OUTLINES.pruneInvalid();
            }
        });
    }

    public static WorldScene createScene(Identifier id) {
        return WorldEngine.createScene(id);
    }

    public static Optional<WorldScene> scene(Identifier id) {
        return WorldEngine.scene(id);
    }

    public static RenderRegistration register(WorldRenderer renderer) {
        return WorldEngine.register(renderer);
    }

    public static RenderCompatibilityMode compatibilityMode() {
        return WorldEngine.compatibilityMode();
    }

    public static void compatibilityMode(RenderCompatibilityMode mode) {
        WorldEngine.compatibilityMode(mode);
    }

    public static WorldRenderCompatibilityReport compatibilityReport() {
        return WorldEngine.compatibilityReport();
    }

    public static WorldRenderStats stats() {
        return WorldEngine.stats();
    }

    public static Optional<WorldHitResult> pick(Vec3 origin, Vec3 direction, double maximumDistance) {
        return WorldEngine.pick(origin, direction, maximumDistance);
    }

    public static EntityOutlineManager outlines() {
        return OUTLINES;
    }
}
