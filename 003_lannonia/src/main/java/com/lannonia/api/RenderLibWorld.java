/*
 * Static facade that forwards scene creation and lookup, renderer registration, compatibility
 * mode, statistics, VFX and ray picking to WorldEngine, and exposes one shared entity outline
 * manager. bootstrap starts WorldEngine once and hooks the end of level extraction. That hook
 * clears all outlines whenever the client level object changes and otherwise prunes invalid ones,
 * so outlines never outlive their level.
 */
package com.lannonia.api;

import com.lannonia.api.world.RenderCompatibilityMode;
import com.lannonia.api.world.WorldEngine;
import com.lannonia.api.world.WorldHitResult;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldRenderer;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldTextureCacheStats;
import com.lannonia.api.world.WorldVfxRegistry;
import com.lannonia.api.world.WorldVfxStats;

import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Public entry point for Render-Lib's world renderer. */
public final class RenderLibWorld {
    /** Entity outline manager, cleared whenever the client level changes. */
    private static final EntityOutlineManager OUTLINES = new EntityOutlineManager();
    /**
     * Read and written only inside the synchronized bootstrap, so concurrent calls register the
     * hook once.
     */
    private static boolean bootstrapped;
    /**
     * The level seen at the last extraction; it starts null and is compared by reference.
     */
    private static ClientLevel outlineLevel;

    private RenderLibWorld() {
    }

    /** Registers the Fabric world extraction hook. Safe to call more than once. */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        WorldEngine.bootstrap();
        LevelRenderEvents.END_EXTRACTION.register((LevelRenderEvents.EndExtraction) context -> {
            ClientLevel current = Minecraft.getInstance().level;
            // Any change of level object clears, including leaving to a menu (level becomes null)
            // or joining a new world. For example, switching dimensions usually swaps the level
            // object, so outlines are dropped.
            if (current != outlineLevel) {
                OUTLINES.clear();
                outlineLevel = current;
            } else {
                // With the same level, only the outlines the manager judges invalid are removed
                // each frame.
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

    public static WorldTextureCacheStats textureCacheStats() {
        return WorldEngine.textureCacheStats();
    }

    /** Ray-picks world content through the world engine. */
    public static Optional<WorldHitResult> pick(Vec3 origin, Vec3 direction, double maximumDistance) {
        return WorldEngine.pick(origin, direction, maximumDistance);
    }

    /**
     * Always the same instance, so callers share one set of outlines.
     */
    public static EntityOutlineManager outlines() {
        return OUTLINES;
    }
}
