package com.lannonia.api.world;

import java.util.List;
import java.util.function.IntConsumer;

/** Runs a command's direct route at most once; portable plans never take it. */
final class WorldVfxRoutePlan {
    /**
     * A portable plan never runs its direct route. executed is set before running, so a failed
     * direct call is never retried.
     */
    private final boolean portable;
    private boolean executed;
    private boolean directSucceeded;

    WorldVfxRoutePlan(boolean portable) {
        this.portable = portable;
    }

    boolean portable() {
        return portable;
    }

    boolean directSucceeded() {
        return directSucceeded;
    }

    // Runs one direct call for the whole batch. If it fails, recovery runs for every plan and any recovery
    // errors are attached to the original failure as suppressed exceptions.
    static RuntimeException executeBatch(
        List<WorldVfxRoutePlan> plans,
        Runnable direct,
        IntConsumer recovery
    ) {
        // Every plan is checked before any is marked, so a rejected batch leaves all plans
        // untouched.
        if (plans.isEmpty()
            || plans.stream().anyMatch(plan -> plan.portable || plan.executed)) {
            throw new IllegalStateException("Every instanced command must have an unexecuted direct route");
        }
        plans.forEach(plan -> plan.executed = true);
        try {
            direct.run();
            plans.forEach(plan -> plan.directSucceeded = true);
            // Returns null on success and the failure on error, rather than throwing.
            return null;
        } catch (RuntimeException failure) {
            for (int index = 0; index < plans.size(); index++) {
                try {
                    recovery.accept(index);
                } catch (RuntimeException error) {
                    // Skips the failure itself, because adding an exception as its own suppressed
                    // exception throws.
                    if (error != failure) failure.addSuppressed(error);
                }
            }
            return failure;
        }
    }

    RuntimeException execute(Runnable direct, Runnable recovery) {
        // Returns null when skipped or successful. An exception from recovery propagates in place
        // of the direct failure.
        if (portable || executed) return null;
        executed = true;
        try {
            direct.run();
            directSucceeded = true;
            return null;
        } catch (RuntimeException failure) {
            recovery.run();
            return failure;
        }
    }
}
