/*
 * Memoizes one compile outcome per graph object, a result or a thrown RuntimeException, for the
 * current frame, registry generation and capability set. compile first calls beginFrame, which
 * drops the memo when the frame number changes. It then drops the memo again if the generation or
 * capabilities differ from the ones it stored. An outcome is stored only while the generation read
 * before and after compiling matches and the memo holds fewer than MAX_ENTRIES graphs.
 */
package com.lannonia.api.world;

import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

/** Exact one-result-per-graph compile memo for one frame and one registry/capability generation. */
final class WorldVfxFrameCompiler {
    static final int MAX_ENTRIES = 256;

    @FunctionalInterface
    interface Compiler {
        WorldVfxCompiler.Compiled compile(WorldVfxGraph graph, Set<WorldRenderCapability> capabilities);
    }

    private record Result(WorldVfxCompiler.Compiled compiled, RuntimeException failure) {
    }

    private final LongSupplier registryGeneration;
    private final Compiler compiler;
    /**
     * Keyed by object identity, so two separate graphs with equal content are compiled and cached
     * separately.
     */
    private final IdentityHashMap<WorldVfxGraph, Result> results = new IdentityHashMap<>();
    private long frame = -1L;
    private long generation = Long.MIN_VALUE;
    private Set<WorldRenderCapability> capabilities = Set.of();

    WorldVfxFrameCompiler(LongSupplier registryGeneration, Compiler compiler) {
        this.registryGeneration = Objects.requireNonNull(registryGeneration);
        this.compiler = Objects.requireNonNull(compiler);
    }

    void beginFrame(long nextFrame) {
        if (frame != nextFrame) {
            clear();
            frame = nextFrame;
        }
    }

    WorldVfxCompiler.Compiled compile(long currentFrame, WorldVfxGraph graph,
                                      Set<WorldRenderCapability> currentCapabilities) {
        Objects.requireNonNull(graph);
        Objects.requireNonNull(currentCapabilities);
        beginFrame(currentFrame);
        long currentGeneration = registryGeneration.getAsLong();
        if (generation != currentGeneration || !capabilities.equals(currentCapabilities)) {
            results.clear();
            generation = currentGeneration;
            // The copy keeps later changes to the caller's set from affecting the comparison on
            // the next call.
            capabilities = Set.copyOf(currentCapabilities);
        }
        Result cached = results.get(graph);
        if (cached != null) {
            if (cached.failure() != null) {
                // The same exception object is rethrown for every later request for this graph
                // until the memo is cleared.
                throw cached.failure();
            }
            return cached.compiled();
        }
        try {
            WorldVfxCompiler.Compiled compiled = compiler.compile(graph, capabilities);
            // Re-reading the generation keeps a result compiled across a registry change out of
            // the memo; it is still returned to this caller.
            if (registryGeneration.getAsLong() == currentGeneration
                    && compiled.registryGeneration() == currentGeneration
                    && results.size() < MAX_ENTRIES) {
                results.put(graph, new Result(compiled, null));
            }
            return compiled;
        } catch (RuntimeException failure) {
            if (registryGeneration.getAsLong() == currentGeneration && results.size() < MAX_ENTRIES) {
                results.put(graph, new Result(null, failure));
            }
            throw failure;
        }
    }

    void clear() {
        results.clear();
        // Resetting to the sentinels makes the next compile see a frame and generation mismatch
        // and record fresh values.
        frame = -1L;
        generation = Long.MIN_VALUE;
        capabilities = Set.of();
    }

    int size() {
        return results.size();
    }
}
