/*
 * Defines an immutable effect graph made of named parameters, named nodes whose inputs are
 * sources, and four output slots that are each bound to a source. A Builder collects the
 * parameters, nodes and outputs. build() checks that every parameter reference and node-output
 * reference names something declared. The private constructor then freezes the collections and
 * fills any output left unset with a default. validate() checks a set of bindings against the
 * declared parameters.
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

public final class WorldVfxGraph {
    /**
     * Builder.node enforces this limit before it adds a node, so the 65th call throws
     * IllegalStateException.
     */
    public static final int MAX_AUTHORED_NODES = 64;
    /**
     * WorldVfxIrBuilder.emit checks this limit before each instruction it appends.
     */
    public static final int MAX_LOWERED_OPERATIONS = 128;
    public static final int MAX_VERTEX_OPERATIONS = 32;
    public static final int MAX_FRAGMENT_OPERATIONS = 96;
    public static final int MAX_EXPANSION_DEPTH = 8;
    public static final int MAX_WEIGHTED_COST = 256;

    /**
     * Each output slot carries the value type that a source bound to it is expected to produce.
     */
    public enum Output {
        POSITION_OFFSET(WorldVfxValueType.VEC3),
        COLOR(WorldVfxValueType.COLOR),
        ALPHA(WorldVfxValueType.FLOAT),
        EMISSION(WorldVfxValueType.VEC3);

        private final WorldVfxValueType type;
        Output(WorldVfxValueType type) { this.type = type; }
        public WorldVfxValueType type() { return type; }
    }

    /**
     * There are exactly four kinds of source: a literal, a declared parameter, an engine input, or
     * a named port of another node. The static factories only wrap values in the matching record.
     */
    public sealed interface Source permits Constant, ParameterRef, Engine, NodeOutput {
        static Source constant(WorldVfxValue value) { return new Constant(value); }
        static Source scalar(float value) { return constant(WorldVfxValue.scalar(value)); }
        static Source vec2(float x, float y) { return constant(WorldVfxValue.vec2(x, y)); }
        static Source vec3(float x, float y, float z) { return constant(WorldVfxValue.vec3(x, y, z)); }
        static Source color(RenderColor value) { return constant(WorldVfxValue.color(value)); }
        static Source parameter(String name) { return new ParameterRef(name); }
        static Source input(WorldVfxEngineInput value) { return new Engine(value); }
        static Source output(String node, String port) { return new NodeOutput(node, port); }
    }
    public record Constant(WorldVfxValue value) implements Source {
        public Constant { Objects.requireNonNull(value, "value"); }
    }
    public record ParameterRef(String name) implements Source {
        public ParameterRef { name = validName(name, "parameter"); }
    }
    public record Engine(WorldVfxEngineInput input) implements Source {
        public Engine { Objects.requireNonNull(input, "input"); }
    }
    /**
     * build() resolves the node name against the declared nodes, and both names must match the
     * identifier pattern in validName.
     */
    public record NodeOutput(String node, String port) implements Source {
        public NodeOutput { node = validName(node, "node"); port = validName(port, "port"); }
    }
    /**
     * The inputs map is copied with Map.copyOf, so later changes to the caller's map do not reach
     * the node. The loop then applies the identifier pattern to every input name.
     */
    public record Node(String name, Identifier type, Map<String, Source> inputs) {
        public Node {
            name = validName(name, "node");
            Objects.requireNonNull(type, "type");
            inputs = Map.copyOf(Objects.requireNonNull(inputs, "inputs"));
            for (Map.Entry<String, Source> entry : inputs.entrySet()) {
                validName(entry.getKey(), "input");
                Objects.requireNonNull(entry.getValue(), "input source");
            }
        }
    }

    private final Identifier id;
    private final Map<String, WorldVfxParameter> parameters;
    private final List<Node> nodes;
    private final Map<Output, Source> outputs;

    private WorldVfxGraph(Builder builder) {
        id = builder.id;
        // Copying into a LinkedHashMap keeps parameters in declaration order, and the unmodifiable
        // wrapper stops callers from changing them.
        parameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.parameters));
        nodes = List.copyOf(builder.nodes);
        // Defaults go in first, and putAll then overrides only the slots the builder set. For
        // example, a builder that set only COLOR ends up with a zero offset, alpha 1, zero
        // emission and its own colour, so every Output key always has a source.
        EnumMap<Output, Source> resolved = new EnumMap<>(Output.class);
        resolved.put(Output.POSITION_OFFSET, Source.vec3(0f, 0f, 0f));
        resolved.put(Output.COLOR, Source.input(WorldVfxEngineInput.MATERIAL_COLOR));
        resolved.put(Output.ALPHA, Source.scalar(1f));
        resolved.put(Output.EMISSION, Source.vec3(0f, 0f, 0f));
        resolved.putAll(builder.outputs);
        outputs = Map.copyOf(resolved);
    }

    public static Builder builder(Identifier id) { return new Builder(id); }
    public Identifier id() { return id; }
    public Map<String, WorldVfxParameter> parameters() { return parameters; }
    public List<Node> nodes() { return nodes; }
    public Map<Output, Source> outputs() { return outputs; }
    public Source output(Output output) { return outputs.get(output); }

    /**
     * Only supplied bindings are checked: each name must be a declared parameter and its value
     * type must be compatible with that parameter's type. Parameters left unbound are not
     * required, and empty bindings pass. The same object is returned so a caller can validate
     * inline, as the material constructor does.
     */
    public WorldVfxBindings validate(WorldVfxBindings bindings) {
        Objects.requireNonNull(bindings, "bindings");
        for (Map.Entry<String, WorldVfxValue> entry : bindings.values().entrySet()) {
            WorldVfxParameter parameter = parameters.get(entry.getKey());
            if (parameter == null) throw new IllegalArgumentException("Unknown VFX binding: " + entry.getKey());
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

        private Builder(Identifier id) { this.id = Objects.requireNonNull(id, "id"); }
        public Builder parameter(WorldVfxParameter value) {
            Objects.requireNonNull(value, "value");
            // putIfAbsent keeps the first parameter with a given name and returns it on a repeat,
            // which triggers the duplicate error.
            if (parameters.putIfAbsent(value.name(), value) != null) {
                throw new IllegalArgumentException("Duplicate VFX parameter: " + value.name());
            }
            return this;
        }
        /**
         * The parameter type is taken from the default value's type, so a null default fails on
         * the type() call.
         */
        public Builder parameter(String name, WorldVfxValue defaultValue) {
            return parameter(new WorldVfxParameter(name, defaultValue.type(), defaultValue));
        }
        public Builder node(String name, Identifier type, Map<String, Source> inputs) {
            // The size limit is checked before the duplicate-name scan. The name itself is only
            // validated later, by the Node constructor.
            if (nodes.size() >= MAX_AUTHORED_NODES) throw new IllegalStateException("VFX graph exceeds 64 authored nodes");
            if (nodes.stream().anyMatch(node -> node.name().equals(name))) {
                throw new IllegalArgumentException("Duplicate VFX node: " + name);
            }
            nodes.add(new Node(name, type, inputs));
            return this;
        }
        public Builder node(String name, WorldVfxNodes.NodeSpec spec) { return node(name, spec.type(), spec.inputs()); }
        public Builder output(Output output, Source source) {
            outputs.put(Objects.requireNonNull(output, "output"), Objects.requireNonNull(source, "source"));
            return this;
        }
        /**
         * References are resolved only here, after everything has been added, so a node or output
         * may refer to a parameter or node declared after it.
         */
        public WorldVfxGraph build() {
            for (Node node : nodes) {
                for (Source source : node.inputs().values()) validateSource(source);
            }
            for (Source source : outputs.values()) validateSource(source);
            return new WorldVfxGraph(this);
        }
        private void validateSource(Source source) {
            if (source instanceof ParameterRef ref && !parameters.containsKey(ref.name())) {
                throw new IllegalArgumentException("Unknown VFX parameter: " + ref.name());
            }
            if (source instanceof NodeOutput ref && nodes.stream().noneMatch(node -> node.name().equals(ref.node()))) {
                throw new IllegalArgumentException("Unknown VFX node: " + ref.node());
            }
        }
    }

    /**
     * Accepts 1 to 64 characters: a letter or underscore, followed by letters, digits or
     * underscores. For example, "_glow" passes and "2d" throws.
     */
    private static String validName(String value, String kind) {
        if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("Invalid VFX " + kind + " name: " + value);
        }
        return value;
    }
}
