/*
 * Holds one extracted frame as an immutable value: the camera pose, the sorted draw commands and
 * the stats. The command list and the rotation are copied on construction, and the rotation is
 * copied again on each read.
 */
package com.lannonia.api.world;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

record WorldRenderFrame(
        long id,
        Vec3 cameraPosition,
        Quaternionf cameraRotation,
        List<WorldDrawCommand> commands,
        WorldRenderStats stats
) {
    static final WorldRenderFrame EMPTY =
            new WorldRenderFrame(0L, Vec3.ZERO, new Quaternionf(), List.of(), WorldRenderStats.EMPTY);

    WorldRenderFrame {
        commands = List.copyOf(commands);
        cameraRotation = new Quaternionf(cameraRotation);
    }

    @Override
    public Quaternionf cameraRotation() {
        return new Quaternionf(cameraRotation);
    }
}
