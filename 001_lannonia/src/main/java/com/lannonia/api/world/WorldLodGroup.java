/*
 * A scene object that draws one of several models, chosen by camera distance. Levels stay sorted
 * by maximum distance. Each extract picks the first level whose limit covers the distance, or the
 * farthest level, then keeps the previous choice when the distance is close to the boundary
 * between neighbouring levels.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Distance-selected model group with hysteresis. */
public final class WorldLodGroup extends WorldObject<WorldLodGroup> {
    public record Level(double maximumDistance, WorldModel model) {
        public Level {
            if (!Double.isFinite(maximumDistance) || maximumDistance <= 0 || model == null) {
                throw new IllegalArgumentException("LOD level");
            }
        }
    }

    /**
     * Replaced by a new sorted immutable list on each addition, so extract works on one consistent
     * snapshot.
     */
    private volatile List<Level> levels = List.of();
    private volatile double hysteresis = 0.10D;
    /**
     * Index chosen on the last extract, or -1 before the first.
     */
    private int selected = -1;

    public WorldLodGroup level(double maximumDistance, WorldModel model) {
        ArrayList<Level> copy = new ArrayList<>(levels);
        copy.add(new Level(maximumDistance, model));
        copy.sort(Comparator.comparingDouble(Level::maximumDistance));
        levels = List.copyOf(copy);
        return this;
    }

    public WorldLodGroup hysteresis(double fraction) {
        if (!Double.isFinite(fraction) || fraction < 0 || fraction > 0.9) {
            throw new IllegalArgumentException("hysteresis");
        }
        hysteresis = fraction;
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        WorldBounds bounds = null;
        for (Level level : levels) {
            bounds = bounds == null ? level.model.bounds() : bounds.union(level.model.bounds());
        }
        // Null when no levels have been added.
        return bounds;
    }

    @Override
    protected void extract(WorldRenderContext context) {
        List<Level> current = levels;
        if (current.isEmpty()) {
            return;
        }
        WorldTransform transform = effectiveTransform(context);
        double distance = transform.translation().distanceTo(context.cameraPosition());
        int candidate = current.size() - 1;
        for (int i = 0; i < current.size(); i++) {
            if (distance <= current.get(i).maximumDistance()) {
                candidate = i;
                break;
            }
        }
        // With limits 16 and 64, fraction 0.1 and level 0 selected, distance 17 is within the
        // margin of 1.6 around boundary 16, so level 0 stays until the distance reaches 17.6.
        // Jumps of two or more levels switch at once.
        if (selected >= 0 && selected < current.size() && Math.abs(candidate - selected) == 1) {
            double boundary = current.get(Math.min(selected, candidate)).maximumDistance();
            double margin = boundary * hysteresis;
            if (Math.abs(distance - boundary) < margin) {
                candidate = selected;
            }
        }
        selected = candidate;
        for (WorldModel.Part part : current.get(candidate).model.parts()) {
            context.mesh(part.mesh(), transform, part.material(), effects());
        }
    }
}
