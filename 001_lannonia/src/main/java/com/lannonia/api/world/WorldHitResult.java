/*
 * One nearest ray hit from WorldEngine.pick, with surface point and normal.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

public record WorldHitResult(WorldObject<?> object, long pickId, long instanceHandle,
    Vec3 position, Vec3 normal, double distance, int triangleIndex) {}
