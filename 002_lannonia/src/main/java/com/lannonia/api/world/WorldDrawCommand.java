/*
 * Describes one world draw as a closed set of three immutable command shapes: a mesh, a text label
 * and a beacon beam. Code handling a command can switch over exactly these three, and each
 * record's components supply the bounds, owner, pick id and squared distance the interface
 * requires.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

sealed interface WorldDrawCommand
        permits WorldDrawCommand.Mesh, WorldDrawCommand.Text, WorldDrawCommand.BeaconBeam {
    WorldBounds bounds();
    WorldObject<?> owner();
    long pickId();
    double distanceSquared();

    /**
     * Beyond the shared fields, a mesh carries a per-instance handle, colour and effect value,
     * plus flags for advanced decal and soft-particle drawing.
     */
    record Mesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material,
                WorldEffectStack effects, int packedLight, WorldBounds bounds,
                WorldObject<?> owner, long pickId, long instanceHandle, RenderColor instanceColor,
                float instanceEffect, double distanceSquared,
                boolean advancedDecal, boolean softParticle) implements WorldDrawCommand {}

    record Text(Component text, WorldTransform transform, WorldMaterial material,
                WorldEffectStack effects, int packedLight, float scale, boolean background,
                WorldBounds bounds, WorldObject<?> owner, long pickId, double distanceSquared)
            implements WorldDrawCommand {}

    record BeaconBeam(WorldTransform transform, int height, RenderColor color,
                      float solidRadius, float glowRadius, float animationTime,
                      WorldBounds bounds, WorldObject<?> owner, long pickId, double distanceSquared)
            implements WorldDrawCommand {}
}
