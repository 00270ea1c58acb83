/*
 * Holds VFX node definitions by identifier, starting from the built-in set and growing through
 * single definitions or whole provider manifests. Every publish or effective removal bumps a
 * generation counter, so readers can detect change without comparing contents. Writes are
 * serialized by the object lock, while reads go straight to the concurrent map. loadEntrypoints
 * discovers provider entrypoints once, and loadProviders builds them, orders them by priority and
 * registers each manifest. Each failure on that path is logged and kept in a capped diagnostic
 * list instead of stopping the rest.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.resources.Identifier;

public final class WorldVfxRegistry {
    private static final int MAX_FAILURE_DIAGNOSTICS = 64;
    private final Map<Identifier, WorldVfxNodeDefinition> definitions = new ConcurrentHashMap<>();
    /**
     * Rises on each successful put and each effective removal; rejected registrations leave it
     * unchanged.
     */
    private final AtomicLong generation = new AtomicLong();
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private volatile boolean providersLoaded;

    WorldVfxRegistry() {
        // Built-ins go through put directly, so they skip the reserved-namespace check and get no
        // handle that could remove them.
        WorldVfxNodes.definitions().forEach(this::registerBuiltin);
    }

    public synchronized RenderRegistration register(WorldVfxNodeDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        if (definition.id().getNamespace().equals("render-lib")) {
            throw new IllegalArgumentException("The render-lib VFX namespace is reserved");
        }
        put(definition);
        // The handle acts once: the flag stops repeat closes, and the two-argument remove deletes
        // the id only while it still maps to this definition, so generation rises only on a real
        // removal.
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true) && definitions.remove(definition.id(), definition)) {
                generation.incrementAndGet();
            }
        };
    }

    // Registers a provider's complete manifest as one unit: duplicate or invalid nodes are rejected before any
    // node is published, and a failure midway closes the registrations already made.
    public synchronized RenderRegistration register(WorldVfxNodeProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // Both passes below read this one copy rather than calling nodes() again.
        List<WorldVfxNodeDefinition> supplied = List.copyOf(Objects.requireNonNull(provider.nodes(), "provider nodes"));
        HashSet<Identifier> ids = new HashSet<>();
        for (WorldVfxNodeDefinition definition : supplied) {
            Objects.requireNonNull(definition, "provider node");
            if (definition.id().getNamespace().equals("render-lib")) {
                throw new IllegalArgumentException("The render-lib VFX namespace is reserved");
            }
            // Catches duplicates within the manifest and clashes with already published ids.
            // Example: if providers at priority 10 and 5 both supply the same id, the 10 manifest
            // publishes first and the 5 manifest fails here with none of its nodes published.
            if (!ids.add(definition.id()) || definitions.containsKey(definition.id())) {
                throw new IllegalStateException("Duplicate VFX node id: " + definition.id());
            }
        }
        ArrayList<RenderRegistration> registrations = new ArrayList<>();
        try {
            for (WorldVfxNodeDefinition definition : supplied) {
                registrations.add(register(definition));
            }
        } catch (RuntimeException error) {
            // Closing each earlier handle removes its node and bumps generation again before the
            // error propagates.
            registrations.forEach(RenderRegistration::close);
            throw error;
        }
        // Closing the combined handle removes every node of the manifest; each inner handle
        // ignores repeat closes.
        return () -> registrations.forEach(RenderRegistration::close);
    }

    public WorldVfxNodeDefinition definition(Identifier id) {
        return definitions.get(id);
    }
    public Collection<WorldVfxNodeDefinition> definitions() {
        // Returns a snapshot that later registrations do not change.
        return List.copyOf(definitions.values());
    }
    public long generation() {
        return generation.get();
    }
    public List<String> failures() {
        return List.copyOf(failures);
    }

    synchronized void loadEntrypoints() {
        // The flag is set before discovery, so a failed or partial discovery is not retried on a
        // later call.
        if (providersLoaded) return;
        providersLoaded = true;
        List<ProviderSource> sources = new ArrayList<>();
        try {
            for (EntrypointContainer<WorldVfxNodeProvider> container : FabricLoader.getInstance()
                    .getEntrypointContainers("renderlib-world-vfx-node", WorldVfxNodeProvider.class)) {
                try {
                    // Owner is the mod id plus the entrypoint definition, used only to label
                    // diagnostics.
                    String owner = container.getProvider().getMetadata().getId()
                        + "/" + container.getDefinition();
                    // Passing getEntrypoint as a factory defers creating the provider to
                    // loadProviders, where a failing constructor is reported for that provider
                    // alone.
                    sources.add(new ProviderSource(owner, container::getEntrypoint));
                } catch (RuntimeException error) {
                    providerFailure("entrypoint metadata", "discovery", error);
                }
            }
        } catch (RuntimeException error) {
            // A failure while listing containers keeps whatever sources were gathered before it
            // and still loads them.
            providerFailure("entrypoint list", "discovery", error);
        }
        loadProviders(sources);
    }

    synchronized void loadProviders(List<ProviderSource> sources) {
        List<LoadedProvider> providers = new ArrayList<>();
        for (ProviderSource source : sources) {
            WorldVfxNodeProvider provider;
            try {
                // A factory returning null is reported as a construction failure through the
                // requireNonNull exception.
                provider = Objects.requireNonNull(source.factory().get(), "provider");
            } catch (RuntimeException error) {
                providerFailure(source.owner(), "construction", error);
                continue;
            }
            try {
                // priority() is read once here, so the sort does not call into the provider again
                // and a throwing priority skips only that provider.
                providers.add(new LoadedProvider(source.owner(), provider, provider.priority()));
            } catch (RuntimeException error) {
                providerFailure(source.owner(), "priority", error);
            }
        }
        // Higher-priority complete manifests always win; registration therefore uses first-wins publication.
        providers.sort(Comparator.comparingInt(LoadedProvider::priority).reversed());
        // List.sort is stable, so providers with equal priority register in discovery order; a
        // rejected manifest is logged and later providers still register.
        for (LoadedProvider loaded : providers) {
            try {
                register(loaded.provider());
            } catch (RuntimeException error) {
                providerFailure(loaded.owner(), "registration", error);
            }
        }
    }

    private void providerFailure(String owner, String phase, RuntimeException error) {
        // Once 64 diagnostics are stored, further failures are neither recorded nor logged.
        if (failures.size() >= MAX_FAILURE_DIAGNOSTICS) return;
        String failure = "VFX provider " + owner + " failed during " + phase
            + ": " + error.getClass().getSimpleName() + ": " + error.getMessage();
        failures.add(failure);
        Renderlib.LOGGER.error(failure, error);
    }

    record ProviderSource(String owner, Supplier<WorldVfxNodeProvider> factory) {
        ProviderSource {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(factory, "factory");
        }
    }

    private record LoadedProvider(String owner, WorldVfxNodeProvider provider, int priority) {}

    private void registerBuiltin(WorldVfxNodeDefinition definition) {
        put(definition);
    }

    private void put(WorldVfxNodeDefinition definition) {
        // putIfAbsent checks and inserts in one atomic step; a duplicate throws without touching
        // generation.
        WorldVfxNodeDefinition previous = definitions.putIfAbsent(definition.id(), definition);
        if (previous != null) {
            throw new IllegalStateException("Duplicate VFX node id: " + definition.id());
        }
        generation.incrementAndGet();
    }
}
