/*
 * Immutable record of one rendered world frame: frame id, camera position and rotation, game and
 * real time in seconds, the draw commands and their stats. EMPTY is a shared zero-valued instance.
 */
package com.lannonia.api.world;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

record WorldRenderFrame(long id,
                        Vec3 cameraPosition,
                        Quaternionf cameraRotation,
                        double gameSeconds,
                        double realSeconds,
                        List<WorldDrawCommand> commands,
                        WorldRenderStats stats) {
    /**
     * Zero id, origin camera, identity rotation, zero times, no commands and empty stats.
     */
    static final WorldRenderFrame EMPTY = new WorldRenderFrame(
            0L,
            Vec3.ZERO,
            new Quaternionf(),
            0.0D,
            0.0D,
            List.of(),
            WorldRenderStats.EMPTY
    );

    WorldRenderFrame {
        // Defensive copies so the frame cannot be changed through the caller's references.
        commands = List.copyOf(commands);
        cameraRotation = new Quaternionf(cameraRotation);
    }

    /**
     * Quaternionf is mutable, so each call returns a new copy and the stored rotation cannot be
     * changed through it.
     */
    @Override
    public Quaternionf cameraRotation() {
        return new Quaternionf(cameraRotation);
    }
}
