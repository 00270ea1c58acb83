/*
 * Holds an immutable graph-driven VFX material: its graph, validated parameter bindings, up to
 * four texture slots, a fallback material without VFX and a bound on vertex displacement. Builder
 * gathers the parts, and the constructor validates them when build is called; toBuilder reverses
 * this so a material can be copied with changes. When no displacement bound is authored, the
 * constructor infers one from the graph's position-offset output.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/// Shader graph material contract.
public final class WorldVfxMaterial {
    public static final int MAX_TEXTURES = 4;

    private final WorldVfxGraph graph;
    private final WorldVfxBindings bindings;
    private final List<Identifier> textures;
    private final WorldMaterial fallback;
    private final double maximumDisplacement;
    private final boolean authoredDisplacement;

    private WorldVfxMaterial(Builder builder) {
        graph = builder.graph;
        // Bindings are stored as graph.validate returns them, and this validation runs before the
        // fallback check below.
        bindings = graph.validate(builder.bindings);
        textures = List.copyOf(builder.textures);
        fallback = builder.fallback;
        // NaN is the builder's marker for an unauthored bound; the setter rejects NaN, so callers
        // cannot pass it.
        authoredDisplacement = !Double.isNaN(builder.maximumDisplacement);
        maximumDisplacement = Double.isNaN(builder.maximumDisplacement)
            ? inferredDisplacement(graph, bindings) : builder.maximumDisplacement;
        // The check runs after the fields are set but throws before the instance is returned.
        if (fallback.vfx() != null) {
            throw new IllegalArgumentException("A VFX fallback material cannot contain another VFX graph");
        }
    }

    public static Builder builder(WorldVfxGraph graph) {
        return new Builder(graph);
    }

    public WorldVfxGraph graph() {
        return graph;
    }

    public WorldVfxBindings bindings() {
        return bindings;
    }

    /// Maps @c texture0..@c texture3 to texture resources.
    public List<Identifier> textures() {
        return textures;
    }

    public Identifier texture(int slot) {
        // Out-of-range slots return null rather than throwing.
        return slot < 0 || slot >= textures.size() ? null : textures.get(slot);
    }

    public WorldMaterial fallback() {
        return fallback;
    }

    /// Worst-case magnitude added to a vertex's model-space position; infinite when it cannot be inferred.
    public double maximumDisplacement() {
        return maximumDisplacement;
    }

    private static double inferredDisplacement(WorldVfxGraph graph, WorldVfxBindings bindings) {
        var source = graph.output(WorldVfxGraph.Output.POSITION_OFFSET);
        // Only a constant output or a parameter reference can be bounded. A parameter uses its
        // bound value, falling back to the graph's declared default; that default is looked up
        // even when a binding exists, so the name must be declared in the graph. Any other source
        // gives infinity.
        WorldVfxValue value = source instanceof WorldVfxGraph.Constant constant
            ? constant.value()
            : source instanceof WorldVfxGraph.ParameterRef parameter
            ? bindings.values().getOrDefault(parameter.name(), graph.parameters().get(parameter.name()).defaultValue())
            : null;
        if (value == null) return Double.POSITIVE_INFINITY;
        double squared = 0.0d;
        for (float component : value.components()) squared += (double) component * component;
        // This is the Euclidean length in double; for example, (3, 4, 0) gives 5.
        return Math.sqrt(squared);
    }

    public Builder toBuilder() {
        var builder = new Builder(graph).bindings(bindings).fallback(fallback);
        // An inferred bound is not copied, so building again re-infers it from possibly changed
        // bindings.
        if (authoredDisplacement) builder.maximumDisplacement = maximumDisplacement;
        // Re-adding the textures in order keeps each one at its slot index.
        textures.forEach(builder::texture);
        return builder;
    }

    public static final class Builder {
        private final WorldVfxGraph graph;
        private WorldVfxBindings bindings = WorldVfxBindings.EMPTY;
        private final List<Identifier> textures = new ArrayList<>();
        private WorldMaterial fallback = WorldMaterial.DEFAULT;
        /**
         * NaN means the bound should be inferred in the constructor.
         */
        private double maximumDisplacement = Double.NaN;

        private Builder(WorldVfxGraph graph) {
            this.graph = Objects.requireNonNull(graph, "graph");
        }

        public Builder bindings(WorldVfxBindings value) {
            bindings = Objects.requireNonNull(value, "bindings");
            return this;
        }

        public Builder texture(Identifier value) {
            // Adding a fifth texture throws, and the list order sets the slot numbers.
            if (textures.size() >= MAX_TEXTURES) {
                throw new IllegalStateException("VFX materials support at most 4 textures");
            }
            textures.add(Objects.requireNonNull(value, "texture"));
            return this;
        }

        public Builder fallback(WorldMaterial value) {
            fallback = Objects.requireNonNull(value, "fallback");
            return this;
        }

        /// Overrides the displacement bound inferred from the graph.
        public Builder maximumDisplacement(double value) {
            // Rejects NaN, infinities and negatives, so an authored bound is always finite and
            // nonnegative.
            if (!Double.isFinite(value) || value < 0.0d) {
                throw new IllegalArgumentException("maximum displacement must be finite and nonnegative");
            }
            maximumDisplacement = value;
            return this;
        }

        public WorldVfxMaterial build() {
            // Each call creates a new material, and the builder stays usable.
            return new WorldVfxMaterial(this);
        }
    }
}
