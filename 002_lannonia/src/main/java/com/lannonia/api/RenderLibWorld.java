/*
 * Entry point for world-space rendering: most methods forward unchanged to WorldEngine, and the
 * only state this class owns is the entity outline manager. bootstrap starts the engine once and
 * hooks the end of level render extraction to keep outlines tied to the current client level.
 */
package com.lannonia.api;

import com.lannonia.api.world.RenderCompatibilityMode;
import com.lannonia.api.world.WorldEngine;
import com.lannonia.api.world.WorldHitResult;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldRenderer;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldVfxRegistry;
import com.lannonia.api.world.WorldVfxStats;

import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** World-space Render Lib API. */
public final class RenderLibWorld {
    /**
     * One manager shared by every caller through outlines().
     */
    private static final EntityOutlineManager OUTLINES = new EntityOutlineManager();
    private static boolean bootstrapped;
    /**
     * The level seen at the last extraction; it starts null, so the first extraction with a level
     * clears the outlines and records that level.
     */
    private static ClientLevel outlineLevel;

    private RenderLibWorld() {
    }

    /**
     * Synchronized with the flag, so concurrent calls start the engine and attach the listener
     * once.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        WorldEngine.bootstrap();
        // Outlines are dropped when the client level changes, otherwise stale entries are pruned.
        LevelRenderEvents.END_EXTRACTION.register(context -> {
            ClientLevel current = Minecraft.getInstance().level;
            // A reference comparison: any different level instance, including null after leaving a
            // world, counts as a change.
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

    public static WorldVfxRegistry vfx() {
        return WorldEngine.vfx();
    }

    public static WorldVfxStats vfxStats() {
        return WorldEngine.vfxStats();
    }

    public static Optional<WorldHitResult> pick(Vec3 origin, Vec3 direction, double maximumDistance) {
        return WorldEngine.pick(origin, direction, maximumDistance);
    }

    /** Client-level entity outline state. */
    public static EntityOutlineManager outlines() {
        return OUTLINES;
    }
}
