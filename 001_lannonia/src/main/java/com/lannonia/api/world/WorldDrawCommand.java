/*
 * Closed set of draw-command records for meshes, text and beacon beams. Through the shared
 * interface, each one exposes its world bounds, its owning object, a pick id and a squared
 * distance, so WorldBroadPhaseTree can read bounds and pick ids without knowing which kind it
 * holds.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

/** Internal draw state. */
sealed interface WorldDrawCommand
        permits WorldDrawCommand.Mesh, WorldDrawCommand.Text, WorldDrawCommand.BeaconBeam {
    WorldBounds bounds();

    WorldObject<?> owner();

    /**
     * Zero marks a command as not pickable: WorldBroadPhaseTree leaves out any mesh whose pick id
     * is 0.
     */
    long pickId();

    double distanceSquared();

    /**
     * Only this kind enters the pick tree; Text and BeaconBeam carry pick ids, but
     * WorldBroadPhaseTree filters them out.
     */
    record Mesh(
            WorldMesh mesh,
            WorldTransform transform,
            WorldMaterial material,
            WorldEffectStack effects,
            int packedLight,
            WorldBounds bounds,
            WorldObject<?> owner,
            long pickId,
            long instanceHandle,
            double distanceSquared,
            boolean advancedDecal,
            boolean softParticle) implements WorldDrawCommand {}

    record Text(
            Component text,
            WorldTransform transform,
            WorldMaterial material,
            WorldEffectStack effects,
            int packedLight,
            float scale,
            boolean background,
            WorldBounds bounds,
            WorldObject<?> owner,
            long pickId,
            double distanceSquared) implements WorldDrawCommand {}

    record BeaconBeam(
            WorldTransform transform,
            int height,
            RenderColor color,
            float solidRadius,
            float glowRadius,
            float animationTime,
            WorldBounds bounds,
            WorldObject<?> owner,
            long pickId,
            double distanceSquared) implements WorldDrawCommand {}
}
