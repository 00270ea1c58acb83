/*
 * Keeps the table of VFX node definitions keyed by id. The constructor seeds the built-in nodes,
 * while callers and discovered providers may add their own under any namespace except render-lib.
 * Every successful add or removal bumps a generation counter, which readers can compare to notice
 * changes. During entrypoint loading, provider failures are collected as messages rather than
 * stopping the load. The registration methods are synchronized, and reads go straight to the
 * concurrent collections.
 */
package com.lannonia.api.world;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

public final class WorldVfxRegistry {
    private final Map<Identifier, WorldVfxNodeDefinition> definitions = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and rises by one for each definition put in and each one removed through a
     * registration handle.
     */
    private final AtomicLong generation = new AtomicLong();
    private final List<String> failures = new CopyOnWriteArrayList<>();
    /**
     * Volatile guard so loadEntrypoints does its work at most once.
     */
    private volatile boolean providersLoaded;

    WorldVfxRegistry() {
        // Built-ins go through put directly, skipping the reserved-namespace check that register
        // applies.
        WorldVfxNodes.definitions().forEach(this::registerBuiltin);
    }

    public synchronized RenderRegistration register(WorldVfxNodeDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        if (definition.id().getNamespace().equals("render-lib")) {
            throw new IllegalArgumentException("The render-lib VFX namespace is reserved");
        }
        put(definition);
        // The handle removes only this exact instance, because remove(key, value) leaves a
        // different definition under the same id alone. Generation moves only when something was
        // actually removed, so closing twice changes nothing.
        return () -> {
            if (definitions.remove(definition.id(), definition)) {
                generation.incrementAndGet();
            }
        };
    }

    public synchronized RenderRegistration register(WorldVfxNodeProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // Validation runs over a snapshot before anything is added. A null entry, a reserved
        // namespace, or a duplicate within the list or against existing ids rejects the whole
        // provider untouched.
        List<WorldVfxNodeDefinition> supplied = List.copyOf(Objects.requireNonNull(provider.nodes(), "provider nodes"));
        HashSet<Identifier> ids = new HashSet<>();
        for (WorldVfxNodeDefinition definition : supplied) {
            Objects.requireNonNull(definition, "provider node");
            if (definition.id().getNamespace().equals("render-lib")) {
                throw new IllegalArgumentException("The render-lib VFX namespace is reserved");
            }
            if (!ids.add(definition.id()) || definitions.containsKey(definition.id())) {
                throw new IllegalStateException("Duplicate VFX node id: " + definition.id());
            }
        }
        // If an add still fails, the nodes added so far are removed again, so a provider lands
        // all-or-nothing.
        ArrayList<RenderRegistration> registrations = new ArrayList<>();
        try {
            for (WorldVfxNodeDefinition definition : supplied) {
                registrations.add(register(definition));
            }
        } catch (RuntimeException error) {
            registrations.forEach(RenderRegistration::close);
            throw error;
        }
        // Closing the returned handle removes every node this provider added.
        return () -> registrations.forEach(RenderRegistration::close);
    }

    public WorldVfxNodeDefinition definition(Identifier id) {
        return definitions.get(id);
    }

    public Collection<WorldVfxNodeDefinition> definitions() {
        return List.copyOf(definitions.values());
    }

    public long generation() {
        return generation.get();
    }

    public List<String> failures() {
        return List.copyOf(failures);
    }

    /**
     * The flag is set before discovery, so a discovery failure is recorded once and not retried on
     * a later call.
     */
    synchronized void loadEntrypoints() {
        if (providersLoaded) {
            return;
        }
        providersLoaded = true;
        List<WorldVfxNodeProvider> providers = new ArrayList<>();
        try {
            providers.addAll(FabricLoader.getInstance().getEntrypoints("renderlib-world-vfx-node", WorldVfxNodeProvider.class));
        } catch (RuntimeException error) {
            failures.add("VFX provider discovery failed: " + error.getMessage());
        }
        // Highest priority registers first. Because a later provider with a clashing id is
        // rejected, the higher-priority provider keeps a contested id.
        providers.sort(Comparator.comparingInt(WorldVfxNodeProvider::priority).reversed());
        for (WorldVfxNodeProvider provider : providers) {
            try {
                register(provider);
            } catch (RuntimeException error) {
                // The failure is recorded and logged, and loading continues with the next
                // provider.
                String failure = "VFX provider " + provider.getClass().getName() + " failed: " + error.getMessage();
                failures.add(failure);
                Renderlib.LOGGER.error(failure, error);
            }
        }
    }

    private void registerBuiltin(WorldVfxNodeDefinition definition) {
        put(definition);
    }

    private void put(WorldVfxNodeDefinition definition) {
        WorldVfxNodeDefinition previous = definitions.putIfAbsent(definition.id(), definition);
        if (previous != null) {
            throw new IllegalStateException("Duplicate VFX node id: " + definition.id());
        }
        generation.incrementAndGet();
    }
}
