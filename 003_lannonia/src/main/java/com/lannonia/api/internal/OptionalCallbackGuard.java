/*
 * Runs an optional callback and contains any RuntimeException it throws, returning false on
 * failure and true otherwise. Failures are counted per phase name within this guard, and only the
 * first three for each phase are logged with the owner name.
 */
package com.lannonia.api.internal;

import com.lannonia.Renderlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains failures from optional callbacks, logging at most three
 * diagnostics for each callback phase.
 */
public final class OptionalCallbackGuard {
   private final String owner;
   private final Map<String, Integer> failures = new HashMap<>();

   public OptionalCallbackGuard(String owner) {
      this.owner = owner;
   }

   public boolean run(String phase, Runnable callback) {
      // Only RuntimeException is caught; an Error thrown by the callback reaches the caller.
      try {
         callback.run();
         return true;
      } catch (RuntimeException failure) {
         // The counter is capped at 4, so it stops growing once logging has stopped and cannot
         // overflow.
         int count = this.failures.merge(phase, 1, (previous, increment) -> Math.min(4, previous + increment));
         if (count <= 3) {
            Renderlib.LOGGER.error(
               "Optional RenderLib callback failed for {} during {} ({} of 3 diagnostics)",
               owner,
               phase,
               count,
               failure
            );
         }
         return false;
      }
   }
}
