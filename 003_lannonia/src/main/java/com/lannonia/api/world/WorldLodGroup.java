/*
 * Picks one model per frame from levels sorted by maximum distance, using the distance from the
 * camera to the object's translation. A distance beyond every level uses the last level.
 * Hysteresis keeps the previous choice when the new level is adjacent and the distance is within a
 * fraction of their shared boundary. extractionBounds and extract both take their snapshot through
 * context.objectSnapshot. The level list is replaced, never mutated, on each change.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Distance-selected models with configurable hysteresis. */
public final class WorldLodGroup extends WorldObject<WorldLodGroup> {
    public record Level(double maximumDistance, WorldModel model) {
        public Level {
            if (!Double.isFinite(maximumDistance) || maximumDistance <= 0.0 || model == null) {
                throw new IllegalArgumentException("LOD level");
            }
        }
    }

    private volatile List<Level> levels = List.of();
    private volatile double hysteresis = 0.1;
    /**
     * Level index chosen by the last capture, or -1 before any capture.
     */
    private int selected = -1;

    public WorldLodGroup level(double maximumDistance, WorldModel model) {
        ArrayList<Level> copy = new ArrayList<>(levels);
        copy.add(new Level(maximumDistance, model));
        // The sort is ascending and stable, so levels with the same distance keep the order they
        // were added in.
        copy.sort(Comparator.comparingDouble(Level::maximumDistance));
        levels = List.copyOf(copy);
        return this;
    }

    public WorldLodGroup hysteresis(double fraction) {
        // The fraction is accepted only in the range 0 to 0.9.
        if (!Double.isFinite(fraction) || fraction < 0.0 || fraction > 0.9) throw new IllegalArgumentException("hysteresis");
        hysteresis = fraction;
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        WorldBounds bounds = null;
        for (Level level : levels) {
            // Bounds cover all levels, so they do not depend on which level is selected; with no
            // levels the result is null.
            bounds = bounds == null ? WorldModelExtractionSnapshot.conservativeLocalBounds(level.model)
                    : bounds.union(WorldModelExtractionSnapshot.conservativeLocalBounds(level.model));
        }
        return bounds;
    }

    @Override
    WorldBounds extractionBounds(WorldRenderContext context) {
        return frameSnapshot(context).bounds();
    }

    private WorldModelExtractionSnapshot frameSnapshot(WorldRenderContext context) {
        return context.objectSnapshot(this, () -> capture(context));
    }

    private WorldModelExtractionSnapshot capture(WorldRenderContext context) {
        List<Level> current = levels;
        WorldTransform transform = effectiveTransform(context);
        // With no levels, a snapshot is captured with a null model.
        if (current.isEmpty()) return WorldModelExtractionSnapshot.capture(context, null, transform, material(), effects());
        double distance = transform.translation().distanceTo(context.cameraPosition());
        // Defaults to the last level when the distance exceeds every threshold.
        int candidate = current.size() - 1;
        for (int i = 0; i < current.size(); i++) if (distance <= current.get(i).maximumDistance()) {
            candidate = i;
            break;
        }
        // Only a switch between adjacent levels is damped; a jump of two or more levels, or a
        // selection left out of range by a changed list, takes effect at once.
        if (selected >= 0 && selected < current.size() && Math.abs(candidate - selected) == 1) {
            // Example: levels at 10 and 30 with hysteresis 0.1 and level 0 selected. At distance
            // 10.5 the boundary is 10 and the margin is 1, so level 0 is kept; at 11.5 the
            // selection moves to level 1.
            double boundary = current.get(Math.min(selected, candidate)).maximumDistance();
            double margin = boundary * hysteresis;
            if (Math.abs(distance - boundary) < margin) candidate = selected;
        }
        selected = candidate;
        return WorldModelExtractionSnapshot.capture(context, current.get(candidate).model(), transform,
                material(), effects());
    }

    @Override
    protected void extract(WorldRenderContext context) {
        frameSnapshot(context).emit(context);
    }
}
