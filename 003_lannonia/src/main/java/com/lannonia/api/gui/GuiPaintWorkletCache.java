/*
 * Memoises the paint commands recorded by a worklet. The cache key combines the worklet's
 * identity, the key the worklet reports for a context, and the context's size, device scale,
 * states and properties. resolve asks for that key and returns the stored list on a hit; on a miss
 * it records a fresh paint and stores it, and a null key skips caching. If either worklet call
 * throws a RuntimeException, resolve returns an empty list and logs the failure once per worklet
 * until clear resets both maps.
 */
package com.lannonia.api.gui;

import com.lannonia.Renderlib;
import com.lannonia.api.gui.paint.GuiPaintCommand;
import com.lannonia.api.gui.paint.GuiPaintRecorder;
import com.lannonia.api.gui.paint.GuiPaintWorklet;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuiPaintWorkletCache {

    private static final int MAX_ENTRIES = 128;
    /**
     * Access order is enabled, so reads move an entry to the end and the first key is the least
     * recently used.
     */
    private static final Map<CacheKey, List<GuiPaintCommand>> CACHE =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Identity-keyed, so distinct worklet objects are logged separately even if their equals says
     * they match.
     */
    private static final IdentityHashMap<GuiPaintWorklet, Boolean> LOGGED_FAILURES =
            new IdentityHashMap<>();

    private GuiPaintWorkletCache() {}

    static List<GuiPaintCommand> resolve(GuiPaintWorklet worklet, GuiPaintWorkletContext context) {
        Object userKey;
        try {
            userKey = worklet.cacheKey(context);
        } catch (RuntimeException exception) {
            logFailure(worklet, exception);
            return List.of();
        }
        // A null user key means the result is never looked up or stored.
        CacheKey key = userKey == null ? null : new CacheKey(worklet, userKey, context);
        if (key != null) {
            synchronized (CACHE) {
                List<GuiPaintCommand> cached = CACHE.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        GuiPaintRecorder recorder = new GuiPaintRecorder();
        try {
            worklet.paint(context, recorder);
        } catch (RuntimeException exception) {
            logFailure(worklet, exception);
            return List.of();
        }
        List<GuiPaintCommand> result = recorder.commands();
        if (key != null) {
            synchronized (CACHE) {
                CACHE.put(key, result);
                // Evicts from the front until the size is back to 128; the 129th distinct key
                // removes the least recently used entry.
                while (CACHE.size() > MAX_ENTRIES) {
                    CACHE.remove(CACHE.keySet().iterator().next());
                }
            }
        }
        return result;
    }

    static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
        synchronized (LOGGED_FAILURES) {
            LOGGED_FAILURES.clear();
        }
    }

    private static void logFailure(GuiPaintWorklet worklet, RuntimeException exception) {
        synchronized (LOGGED_FAILURES) {
            // put returns the previous value, so a non-null result means this worklet's failure
            // was already logged.
            if (LOGGED_FAILURES.put(worklet, Boolean.TRUE) != null) {
                return;
            }
        }
        Renderlib.LOGGER.error("GUI paint worklet failed; the layer was skipped", exception);
    }

    private static final class CacheKey {
        private final GuiPaintWorklet worklet;
        private final Object userKey;
        private final Inputs inputs;

        private CacheKey(GuiPaintWorklet worklet, Object userKey, GuiPaintWorkletContext context) {
            this.worklet = worklet;
            this.userKey = userKey;
            inputs = new Inputs(context.width(), context.height(), context.deviceScale(),
                    context.states(), context.properties());
        }

        @Override
        public boolean equals(Object other) {
            // userKey is never null here, because resolve only builds a key when the worklet
            // returns a non-null one.
            return this == other || other instanceof CacheKey key
                    && worklet == key.worklet
                    && userKey.equals(key.userKey)
                    && inputs.equals(key.inputs);
        }

        @Override
        public int hashCode() {
            // Identity hash matches the identity comparison of worklets in equals.
            int result = System.identityHashCode(worklet);
            result = 31 * result + userKey.hashCode();
            return 31 * result + inputs.hashCode();
        }
    }

    /**
     * Record equality compares the size, scale and both maps by content, so any change to a state
     * or property value misses the cache.
     */
    private record Inputs(
            float width,
            float height,
            float deviceScale,
            Map<String, Boolean> states,
            Map<String, Object> properties
    ) {}
}
