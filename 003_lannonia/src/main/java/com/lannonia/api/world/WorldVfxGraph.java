/*
 * Describes a typed VFX graph: named parameters with defaults, named nodes whose inputs each come
 * from a Source, and one Source per Output. Builder collects these, rejects duplicate names and
 * too many parameters or nodes, and build checks that every parameter or node reference resolves.
 * The private constructor fills in a default for each Output that was left unset, freezes the
 * collections, and precomputes a Topology key for structural comparison. validate checks caller
 * bindings against the declared parameters.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Modular graph of the typed world VFX language.
 */
public final class WorldVfxGraph {
    /**
     * Of these limits, Builder.parameter enforces MAX_PARAMETERS and Builder.node enforces
     * MAX_AUTHORED_NODES.
     */
    public static final int MAX_PARAMETERS = 64;
    public static final int MAX_AUTHORED_NODES = 64;
    public static final int MAX_LOWERED_OPERATIONS = 128;
    public static final int MAX_VERTEX_OPERATIONS = 32;
    public static final int MAX_FRAGMENT_OPERATIONS = 96;
    public static final int MAX_EXPANSION_DEPTH = 8;
    public static final int MAX_WEIGHTED_COST = 256;

    /**
     * Each output slot has a fixed value type; the graph constructor supplies a default source for
     * any slot left unset.
     */
    public enum Output {
        POSITION_OFFSET(WorldVfxValueType.VEC3),
        COLOR(WorldVfxValueType.COLOR),
        ALPHA(WorldVfxValueType.FLOAT),
        EMISSION(WorldVfxValueType.VEC3);

        private final WorldVfxValueType type;

        Output(WorldVfxValueType type) {
            this.type = type;
        }

        public WorldVfxValueType type() {
            return type;
        }
    }

    /**
     * The four permitted kinds are a literal value, a parameter reference, an engine input and a
     * named node port; the static factories wrap their arguments in these records.
     */
    public sealed interface Source permits Constant, ParameterRef, Engine, NodeOutput {
        static Source constant(WorldVfxValue value) {
            return new Constant(value);
        }

        static Source scalar(float value) {
            return constant(WorldVfxValue.scalar(value));
        }

        static Source vec2(float x, float y) {
            return constant(WorldVfxValue.vec2(x, y));
        }

        static Source vec3(float x, float y, float z) {
            return constant(WorldVfxValue.vec3(x, y, z));
        }

        static Source color(RenderColor value) {
            return constant(WorldVfxValue.color(value));
        }

        static Source parameter(String name) {
            return new ParameterRef(name);
        }

        static Source input(WorldVfxEngineInput value) {
            return new Engine(value);
        }

        static Source output(String node, String port) {
            return new NodeOutput(node, port);
        }
    }

    public record Constant(WorldVfxValue value) implements Source {
        public Constant {
            Objects.requireNonNull(value, "value");
        }
    }

    /**
     * Only the name's syntax is checked here; whether the parameter exists is checked when the
     * graph is built.
     */
    public record ParameterRef(String name) implements Source {
        public ParameterRef {
            name = validName(name, "parameter");
        }
    }

    public record Engine(WorldVfxEngineInput input) implements Source {
        public Engine {
            Objects.requireNonNull(input, "input");
        }
    }

    /**
     * build resolves only the node name; the port is checked for name syntax alone.
     */
    public record NodeOutput(String node, String port) implements Source {
        public NodeOutput {
            node = validName(node, "node");
            port = validName(port, "port");
        }
    }

    /**
     * Map.copyOf freezes the input map, and the loop then checks that every input name follows the
     * name rules.
     */
    public record Node(String name, Identifier type, Map<String, Source> inputs) {
        public Node {
            name = validName(name, "node");
            Objects.requireNonNull(type, "type");
            inputs = Map.copyOf(Objects.requireNonNull(inputs, "inputs"));
            for (var entry : inputs.entrySet()) {
                validName(entry.getKey(), "input");
                Objects.requireNonNull(entry.getValue(), "input source");
            }
        }
    }

    private final Identifier id;
    private final Map<String, WorldVfxParameter> parameters;
    private final List<Node> nodes;
    private final Map<Output, Source> outputs;
    private final Topology topology;

    /**
     * Defaults are a zero position offset, the material color, alpha 1 and zero emission; putAll
     * then overrides them with the builder's outputs, so every Output has a source. For example, a
     * builder that sets only ALPHA still gets MATERIAL_COLOR as its color.
     */
    private WorldVfxGraph(Builder builder) {
        id = builder.id;
        // Wrapping a LinkedHashMap copy keeps the parameters in declaration order, which
        // Map.copyOf would not guarantee.
        parameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.parameters));
        nodes = List.copyOf(builder.nodes);
        var resolved = new EnumMap<Output, Source>(Output.class);
        resolved.put(Output.POSITION_OFFSET, Source.vec3(0.0F, 0.0F, 0.0F));
        resolved.put(Output.COLOR, Source.input(WorldVfxEngineInput.MATERIAL_COLOR));
        resolved.put(Output.ALPHA, Source.scalar(1.0F));
        resolved.put(Output.EMISSION, Source.vec3(0.0F, 0.0F, 0.0F));
        resolved.putAll(builder.outputs);
        outputs = Map.copyOf(resolved);
        topology = new Topology(parameters, nodes, outputs);
    }

    Topology topologyKey() {
        return topology;
    }

    /**
     * Structural key over parameters, nodes and outputs that leaves out the graph id, so graphs
     * with different ids but the same content are equal. The hash is computed once, and equals
     * compares it first to reject most mismatches cheaply.
     */
    static final class Topology {
        private final Map<String, WorldVfxParameter> parameters;
        private final List<Node> nodes;
        private final Map<Output, Source> outputs;
        private final int hash;

        private Topology(Map<String, WorldVfxParameter> parameters, List<Node> nodes,
                         Map<Output, Source> outputs) {
            this.parameters = parameters;
            this.nodes = nodes;
            this.outputs = outputs;
            hash = ((parameters.hashCode() * 31 + nodes.hashCode()) * 31 + outputs.hashCode());
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof Topology other
                    && hash == other.hash
                    && parameters.equals(other.parameters)
                    && nodes.equals(other.nodes)
                    && outputs.equals(other.outputs);
        }
    }

    public static Builder builder(Identifier id) {
        return new Builder(id);
    }

    public Identifier id() {
        return id;
    }

    public Map<String, WorldVfxParameter> parameters() {
        return parameters;
    }

    public List<Node> nodes() {
        return nodes;
    }

    public Map<Output, Source> outputs() {
        return outputs;
    }

    public Source output(Output output) {
        return outputs.get(output);
    }

    /**
     * Each binding must name a declared parameter of a compatible type; parameters with no binding
     * are allowed. The same bindings object is returned.
     */
    public WorldVfxBindings validate(WorldVfxBindings bindings) {
        Objects.requireNonNull(bindings, "bindings");
        for (var entry : bindings.values().entrySet()) {
            var parameter = parameters.get(entry.getKey());
            if (parameter == null) {
                throw new IllegalArgumentException("Unknown VFX binding: " + entry.getKey());
            }
            if (!parameter.type().compatibleWith(entry.getValue().type())) {
                throw new IllegalArgumentException("VFX binding type mismatch: " + entry.getKey());
            }
        }
        return bindings;
    }

    public static final class Builder {
        private final Identifier id;
        private final Map<String, WorldVfxParameter> parameters = new LinkedHashMap<>();
        private final List<Node> nodes = new ArrayList<>();
        private final Map<Output, Source> outputs = new EnumMap<>(Output.class);

        private Builder(Identifier id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        public Builder parameter(WorldVfxParameter value) {
            Objects.requireNonNull(value, "value");
            // The duplicate check runs first, so re-adding an existing name throws
            // IllegalArgumentException even when the parameter limit has been reached.
            if (parameters.containsKey(value.name())) {
                throw new IllegalArgumentException("Duplicate VFX parameter: " + value.name());
            }
            if (parameters.size() >= MAX_PARAMETERS) {
                throw new IllegalStateException("VFX graph exceeds " + MAX_PARAMETERS + " parameters");
            }
            parameters.put(value.name(), value);
            return this;
        }

        /**
         * The parameter's type is taken from its default value.
         */
        public Builder parameter(String name, WorldVfxValue defaultValue) {
            return parameter(new WorldVfxParameter(name, defaultValue.type(), defaultValue));
        }

        /**
         * Node names must be unique, which is checked with a linear scan over at most 64 nodes;
         * the name, type and inputs themselves are checked by the Node constructor.
         */
        public Builder node(String name, Identifier type, Map<String, Source> inputs) {
            if (nodes.size() >= MAX_AUTHORED_NODES) {
                throw new IllegalStateException("VFX graph exceeds " + MAX_AUTHORED_NODES + " authored nodes");
            }
            if (nodes.stream().anyMatch(node -> node.name().equals(name))) {
                throw new IllegalArgumentException("Duplicate VFX node: " + name);
            }
            nodes.add(new Node(name, type, inputs));
            return this;
        }

        public Builder node(String name, WorldVfxNodes.NodeSpec spec) {
            return node(name, spec.type(), spec.inputs());
        }

        /**
         * A second call for the same Output replaces the source set by the first.
         */
        public Builder output(Output output, Source source) {
            outputs.put(Objects.requireNonNull(output, "output"), Objects.requireNonNull(source, "source"));
            return this;
        }

        /**
         * References are resolved only here, so a node may name a parameter or node that was
         * declared after it.
         */
        public WorldVfxGraph build() {
            for (var node : nodes) {
                for (Source source : node.inputs().values()) {
                    validateSource(source);
                }
            }
            for (Source source : outputs.values()) {
                validateSource(source);
            }
            return new WorldVfxGraph(this);
        }

        /**
         * Constant and Engine sources need no lookup and always pass.
         */
        private void validateSource(Source source) {
            if (source instanceof ParameterRef parameterRef && !parameters.containsKey(parameterRef.name())) {
                throw new IllegalArgumentException("Unknown VFX parameter: " + parameterRef.name());
            }
            if (source instanceof NodeOutput nodeRef && nodes.stream().noneMatch(node -> node.name().equals(nodeRef.node()))) {
                throw new IllegalArgumentException("Unknown VFX node: " + nodeRef.node());
            }
        }
    }

    /**
     * Names start with a letter or underscore and are 1 to 64 characters long: "glow_1" passes,
     * while "1glow", an empty string and a 65-character name are rejected.
     */
    private static String validName(String value, String kind) {
        if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("Invalid VFX " + kind + " name: " + value);
        }
        return value;
    }
}
