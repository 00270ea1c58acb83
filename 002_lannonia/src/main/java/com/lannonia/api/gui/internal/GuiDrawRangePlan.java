/*
 * Splits a half-open range of draw indices into runs of ordinary draws, separated by the indices
 * that the predicate flags as boundaries.
 */
package com.lannonia.api.gui.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/** Groups adjacent ordinary draws while preserving immutable isolated-group boundaries. */
public record GuiDrawRangePlan(boolean hasBoundaries, List<Step> steps) {
    private static final GuiDrawRangePlan NONE = new GuiDrawRangePlan(false, List.of());

    public GuiDrawRangePlan {
        // The step list is copied into an unmodifiable list, so a plan's steps cannot change after
        // construction.
        steps = List.copyOf(steps);
    }

    /**
     * Example: start 0, end 5 and a boundary at 2 give steps (0,2,true) and (3,5,false); the
     * boundary index itself lies in no step.
     */
    public static GuiDrawRangePlan create(int start, int end, IntPredicate boundaryAt) {
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Invalid GUI draw range");
        }
        ArrayList<Step> steps = null;
        int segmentStart = start;
        for (int index = start; index < end; index++) {
            if (boundaryAt.test(index)) {
                if (steps == null) {
                    steps = new ArrayList<>();
                }
                steps.add(new Step(segmentStart, index, true));
                segmentStart = index + 1;
            }
        }
        // When no boundary is found, including for an empty range, the shared empty plan is
        // returned with hasBoundaries false.
        if (steps == null) {
            return NONE;
        }
        steps.add(new Step(segmentStart, end, false));
        return new GuiDrawRangePlan(true, steps);
    }

    public record Step(int start, int end, boolean boundaryAfter) {
        public Step {
            if (start < 0 || end < start) {
                throw new IllegalArgumentException("Invalid GUI draw segment");
            }
        }
    }
}
