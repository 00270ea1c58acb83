/*
 * Captures a model's parts for later drawing, each paired with the caller's material merged
 * through Model3D.combine, together with the transform, the effects and the world bounds. capture
 * grows the transformed model bounds by each part's displacement bounds, and reports null bounds
 * when there is no model or any part is unbounded. emit then submits each captured part, in order,
 * as a mesh draw on a render context.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;

record WorldModelExtractionSnapshot(List<WorldModelExtractionSnapshot.Part> parts,
        WorldTransform transform, WorldEffectStack effects, WorldBounds bounds) {
    WorldModelExtractionSnapshot {
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach the snapshot.
        parts = List.copyOf(parts);
    }

    record Part(WorldMesh mesh, WorldMaterial material) {
    }

    static WorldModelExtractionSnapshot capture(WorldRenderContext context,
            WorldModel model, WorldTransform transform,
            WorldMaterial material, WorldEffectStack effects) {
        if (model == null) {
            return new WorldModelExtractionSnapshot(List.of(), transform, effects, null);
        }
        ArrayList<Part> parts = new ArrayList<>(model.parts().size());
        WorldBounds bounds = model.bounds().transform(transform);
        boolean unbounded = false;
        for (WorldModel.Part part : model.parts()) {
            WorldMaterial combined = Model3D.combine(material, part.material());
            parts.add(new Part(part.mesh(), combined));
            // A null result marks the part as unbounded. The loop still records every remaining
            // part, and only the final bounds are dropped.
            WorldBounds expanded = context.displacementBounds(
                    part.mesh().bounds().transform(transform), combined, transform, effects);
            if (expanded == null) {
                unbounded = true;
                continue;
            }
            bounds = bounds.union(expanded);
        }
        return new WorldModelExtractionSnapshot(parts, transform, effects, unbounded ? null : bounds);
    }

    /**
     * Unions the model bounds with every part's mesh bounds in model space, without applying a
     * transform or displacement.
     */
    static WorldBounds conservativeLocalBounds(WorldModel model) {
        WorldBounds bounds = model.bounds();
        for (WorldModel.Part part : model.parts()) {
            bounds = bounds.union(part.mesh().bounds());
        }
        return bounds;
    }

    void emit(WorldRenderContext context) {
        for (Part part : parts) {
            context.mesh(part.mesh(), transform, part.material(), effects);
        }
    }
}
