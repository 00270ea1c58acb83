package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/**
 * Per-object spatial snapshot: bounds, transform, material, model and box size.
 */
record WorldSpatialSnapshot(
        WorldBounds bounds,
        WorldTransform transform,
        WorldMaterial material,
        WorldModel model,
        Vec3 boxSize) {
}
