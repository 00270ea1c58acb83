/*
 * Pairs an effect graph with parameter bindings, up to four texture ids and a fallback material.
 * The Builder collects these, and the constructor checks the bindings against the graph and
 * rejects a fallback that carries its own graph.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class WorldVfxMaterial {
    public static final int MAX_TEXTURES = 4;

    private final WorldVfxGraph graph;
    private final WorldVfxBindings bindings;
    private final List<Identifier> textures;
    private final WorldMaterial fallback;

    private WorldVfxMaterial(Builder builder) {
        graph = builder.graph;
        // Bindings are validated here, at build time, so an unknown or mistyped binding throws
        // from build().
        bindings = graph.validate(builder.bindings);
        textures = List.copyOf(builder.textures);
        fallback = builder.fallback;
        // This keeps fallbacks one level deep: a fallback whose vfx() is non-null is rejected.
        if (fallback.vfx() != null) throw new IllegalArgumentException("A VFX fallback material cannot contain another VFX graph");
    }

    public static Builder builder(WorldVfxGraph graph) { return new Builder(graph); }
    public WorldVfxGraph graph() { return graph; }
    public WorldVfxBindings bindings() { return bindings; }
    public List<Identifier> textures() { return textures; }
    /**
     * An out-of-range slot returns null rather than throwing. For example, with two textures, slot
     * 3 gives null.
     */
    public Identifier texture(int slot) {
        return slot >= 0 && slot < textures.size() ? textures.get(slot) : null;
    }
    public WorldMaterial fallback() { return fallback; }
    /**
     * Textures are re-added in order, so slot numbers are kept. The copied bindings are validated
     * again when the new builder is built.
     */
    public Builder toBuilder() {
        Builder builder = new Builder(graph).bindings(bindings).fallback(fallback);
        textures.forEach(builder::texture);
        return builder;
    }

    public static final class Builder {
        private final WorldVfxGraph graph;
        /**
         * Without explicit calls, a material has empty bindings and uses WorldMaterial.DEFAULT as
         * its fallback.
         */
        private WorldVfxBindings bindings = WorldVfxBindings.EMPTY;
        private final List<Identifier> textures = new ArrayList<>();
        private WorldMaterial fallback = WorldMaterial.DEFAULT;

        private Builder(WorldVfxGraph graph) { this.graph = Objects.requireNonNull(graph, "graph"); }
        public Builder bindings(WorldVfxBindings value) { bindings = Objects.requireNonNull(value, "bindings"); return this; }
        public Builder texture(Identifier value) {
            if (textures.size() >= MAX_TEXTURES) throw new IllegalStateException("VFX materials support at most 4 textures");
            textures.add(Objects.requireNonNull(value, "texture"));
            return this;
        }
        public Builder fallback(WorldMaterial value) { fallback = Objects.requireNonNull(value, "fallback"); return this; }
        public WorldVfxMaterial build() { return new WorldVfxMaterial(this); }
    }
}
