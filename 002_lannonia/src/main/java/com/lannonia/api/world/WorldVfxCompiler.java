/*
 * Compiles a VFX graph into a flat, stage-tagged instruction list and memoizes the result in a
 * bounded least-recently-used cache. compile builds a key from the graph's parameters, nodes and
 * outputs plus the registry generation and the capability set. On a miss it runs a one-shot
 * Compilation, which resolves every output by depth-first expansion of nodes through their
 * registered lowerers into a WorldVfxIrBuilder. The raw instructions then go through optimize,
 * which folds constant operations, merges identical instructions, drops what no output reaches and
 * renumbers registers densely. Budgets on node nesting, weighted cost and per-stage operation
 * counts are enforced along the way, and all cache state is guarded by the compiler's own monitor.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class WorldVfxCompiler {
    /**
     * Supplies node definitions by type and a generation number; because the generation is part of
     * every key, a new generation produces new keys, so older entries are never hit again and just
     * age out of the cache.
     */
    private final WorldVfxRegistry registry;

    // access-ordered, so the first key is the least recently used entry
    private final LinkedHashMap<CacheKey, Compiled> cache =
            new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Sum of estimateBytes over the entries currently cached, kept in step by every put, eviction
     * and clear.
     */
    private long cacheBytes;
    /**
     * Lifetime counters; clear empties the cache but leaves both counters untouched.
     */
    private long hits;
    private long misses;

    WorldVfxCompiler(WorldVfxRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /**
     * The lock is held for the whole compilation, so concurrent callers are serialized.
     * Capabilities are copied into the key, so later changes to the caller's set cannot alter a
     * cached key.
     */
    synchronized Compiled compile(WorldVfxGraph graph, Set<WorldRenderCapability> capabilities) {
        CacheKey key = new CacheKey(
                new TopologyKey(graph.parameters(), graph.nodes(), graph.outputs()),
                registry.generation(),
                Set.copyOf(capabilities)
        );
        // A get on the access-ordered map also moves the entry to the most-recently-used end.
        Compiled cached = cache.get(key);
        if (cached != null) {
            hits++;
            // Keys compare by value, so an equal but distinct graph object can hit; it gets a copy
            // pointing at its own graph, with compilationNanos 0 because nothing was compiled.
            return cached.graph() == graph ? cached : new Compiled(
                    graph,
                    cached.instructions(),
                    cached.outputs(),
                    cached.sceneInputs(),
                    cached.degradedNodes(),
                    cached.weightedCost(),
                    cached.registryGeneration(),
                    0L
            );
        }
        misses++;
        // Uses the key's immutable capability copy rather than the caller's set.
        Compiled compiled = new Compilation(graph, key.capabilities, key.generation).run();
        long bytes = estimateBytes(compiled);
        // Evicts from the least-recently-used end until the entry fits. An entry larger than the
        // byte budget empties the cache and is still inserted. run caps output at 32 + 96 = 128
        // instructions, so one entry estimates at most 256 + 128 × 96 = 12,544 bytes, and 256 such
        // entries come to 3,211,264 bytes; the count limit is therefore reached before 16 MiB.
        while ((cache.size() >= 256 || cacheBytes + bytes > 16L * 1024L * 1024L)
                && !cache.isEmpty()) {
            Compiled removed = cache.remove(cache.keySet().iterator().next());
            cacheBytes -= estimateBytes(removed);
        }
        cache.put(key, compiled);
        cacheBytes += bytes;
        return compiled;
    }

    synchronized long hits() {
        return hits;
    }

    synchronized long misses() {
        return misses;
    }

    synchronized int size() {
        return cache.size();
    }

    synchronized void clear() {
        cache.clear();
        cacheBytes = 0L;
    }

    /**
     * A fixed 256-byte overhead plus 96 per instruction; for example, 10 instructions estimate to
     * 256 + 960 = 1,216 bytes.
     */
    private static long estimateBytes(Compiled value) {
        return 256L + value.instructions.size() * 96L;
    }

    /**
     * Result of one compilation: outputs maps each graph output to a register index in
     * instructions, degradedNodes counts fallbacks taken, and weightedCost sums node definition
     * costs.
     */
    record Compiled(
            WorldVfxGraph graph,
            List<WorldVfxIrBuilder.Instruction> instructions,
            Map<WorldVfxGraph.Output, Integer> outputs,
            Set<WorldVfxSceneInput> sceneInputs,
            int degradedNodes,
            int weightedCost,
            long registryGeneration,
            long compilationNanos
    ) {
        /**
         * Copies into unmodifiable collections so one cached value can be handed to many callers;
         * these copyOf calls throw on null elements.
         */
        Compiled {
            instructions = List.copyOf(instructions);
            outputs = Map.copyOf(outputs);
            sceneInputs = Set.copyOf(sceneInputs);
        }

        int vertexOperations() {
            return (int) instructions.stream()
                    .filter(i -> i.stage() == WorldVfxStage.VERTEX).count();
        }

        /**
         * Counts every instruction that is not VERTEX-stage as a fragment operation.
         */
        int fragmentOperations() {
            return instructions.size() - vertexOperations();
        }
    }

    /**
     * Record equality compares the three components by value, which is what lets structurally
     * equal graphs share one cache entry.
     */
    private record TopologyKey(
            Map<String, WorldVfxParameter> parameters,
            List<WorldVfxGraph.Node> nodes,
            Map<WorldVfxGraph.Output, WorldVfxGraph.Source> outputs
    ) {}

    /**
     * Excludes the graph instance itself, so the cache hit path has to re-attach the caller's
     * graph.
     */
    private record CacheKey(
            TopologyKey topology,
            long generation,
            Set<WorldRenderCapability> capabilities
    ) {}

    /**
     * Single-use state for one compilation: the fields accumulate across recursive resolve and
     * compileNode calls, so each instance supports exactly one run.
     */
    private final class Compilation {
        private final WorldVfxGraph graph;
        private final Set<WorldRenderCapability> capabilities;
        private final long generation;
        /**
         * Starts in VERTEX; each emission site below switches the stage before emitting.
         */
        private final WorldVfxIrBuilder ir = new WorldVfxIrBuilder(WorldVfxStage.VERTEX);
        /**
         * Name lookup for node references; a repeated node name keeps the last node given.
         */
        private final Map<String, WorldVfxGraph.Node> nodes = new LinkedHashMap<>();
        /**
         * Lowered node outputs keyed by node name and port, filled once per node when it
         * completes.
         */
        private final Map<PortKey, WorldVfxIrBuilder.Value> values = new HashMap<>();
        /**
         * visiting holds the nodes on the current depth-first path; complete holds the nodes
         * already fully lowered.
         */
        private final Set<String> visiting = new HashSet<>();
        private final Set<String> complete = new HashSet<>();
        /**
         * Insertion-ordered, so scene inputs appear in the order they were first required.
         */
        private final Set<WorldVfxSceneInput> sceneInputs = new LinkedHashSet<>();
        private int degraded;
        private int cost;
        /**
         * Current nesting of compileNode calls; it rises while a node resolves its inputs and
         * falls after lowering.
         */
        private int expansionDepth;

        Compilation(WorldVfxGraph graph, Set<WorldRenderCapability> capabilities, long generation) {
            this.graph = Objects.requireNonNull(graph, "graph");
            this.capabilities = capabilities;
            this.generation = generation;
            for (WorldVfxGraph.Node node : graph.nodes()) nodes.put(node.name(), node);
        }

        Compiled run() {
            long started = System.nanoTime();
            EnumMap<WorldVfxGraph.Output, Integer> outputs =
                    new EnumMap<>(WorldVfxGraph.Output.class);
            // Every Output constant is resolved, in declaration order, and its final register is
            // recorded.
            for (WorldVfxGraph.Output output : WorldVfxGraph.Output.values()) {
                WorldVfxIrBuilder.Value value = resolve(graph.output(output));
                if (!output.type().compatibleWith(value.type())) {
                    throw new IllegalArgumentException("VFX output " + output
                            + " expects " + output.type() + " but received " + value.type());
                }
                // The position offset is consumed at the vertex stage, so it may only be computed
                // from vertex-stage values.
                if (output == WorldVfxGraph.Output.POSITION_OFFSET
                        && stageOf(value) == WorldVfxStage.FRAGMENT) {
                    throw new IllegalArgumentException(
                            "Position offset cannot depend on fragment-stage data");
                }
                outputs.put(output, value.register());
            }
            // Checked only after all outputs are resolved, because cost accumulates across the
            // whole expansion.
            if (cost > 256) {
                throw new IllegalStateException("VFX graph weighted cost exceeds 256");
            }
            // The operation limits apply after optimization, so folded, merged and unreachable
            // instructions do not count against them.
            Optimized optimized = optimize(ir.instructions(), outputs);
            int vertex = (int) optimized.instructions.stream()
                    .filter(value -> value.stage() == WorldVfxStage.VERTEX).count();
            int fragment = optimized.instructions.size() - vertex;
            if (vertex > 32) {
                throw new IllegalStateException("VFX graph exceeds 32 vertex operations");
            }
            if (fragment > 96) {
                throw new IllegalStateException("VFX graph exceeds 96 fragment operations");
            }
            return new Compiled(
                    graph, optimized.instructions, optimized.outputs, sceneInputs,
                    degraded, cost, generation, System.nanoTime() - started
            );
        }

        private WorldVfxIrBuilder.Value resolve(WorldVfxGraph.Source source) {
            return switch (source) {
                case WorldVfxGraph.Constant constant -> {
                    // Constants and parameters are emitted as VERTEX values; vertex values may
                    // feed fragment consumers, while only the fragment-to-vertex direction is
                    // rejected.
                    ir.stage(WorldVfxStage.VERTEX);
                    yield ir.constant(constant.value());
                }
                case WorldVfxGraph.ParameterRef parameter -> {
                    WorldVfxParameter declared = graph.parameters().get(parameter.name());
                    if (declared == null) {
                        throw new IllegalArgumentException(
                                "Unknown VFX parameter: " + parameter.name());
                    }
                    ir.stage(WorldVfxStage.VERTEX);
                    yield ir.parameter(parameter.name(), declared.type());
                }
                case WorldVfxGraph.Engine engine -> engine(engine.input());
                case WorldVfxGraph.NodeOutput output -> {
                    // Lowers the node first so that its ports are in values; a null afterwards
                    // means the definition declares no port with that name.
                    compileNode(output.node());
                    WorldVfxIrBuilder.Value value =
                            values.get(new PortKey(output.node(), output.port()));
                    if (value == null) {
                        throw new IllegalArgumentException("Unknown output " + output.port()
                                + " on VFX node " + output.node());
                    }
                    yield value;
                }
            };
        }

        /**
         * Each WorldVfxEngineInput declares at most one scene input, so this loop runs at most
         * once. A missing capability counts as degraded, and the input is replaced by a constant
         * of its type without recording the scene input.
         */
        private WorldVfxIrBuilder.Value engine(WorldVfxEngineInput input) {
            for (WorldVfxSceneInput required : input.sceneInputs()) {
                if (!capabilities.contains(required.capability())) {
                    degraded++;
                    return fallbackValue(input.type());
                }
                sceneInputs.add(required);
            }
            // Only LOCAL_POSITION is a vertex value; for example, WORLD_POSITION is
            // fragment-stage, so POSITION_OFFSET and vertex nodes cannot use it.
            ir.stage(input == WorldVfxEngineInput.LOCAL_POSITION
                    ? WorldVfxStage.VERTEX : WorldVfxStage.FRAGMENT);
            return ir.input(input);
        }

        private void compileNode(String name) {
            // Memoization: a node that feeds several consumers is lowered and costed once.
            if (complete.contains(name)) return;
            // A failed add means the node is already on the current path. For example, if A reads
            // from B and B reads from A, resolving B's input re-enters A and throws.
            if (!visiting.add(name)) {
                throw new IllegalArgumentException("VFX graph contains a cycle at " + name);
            }
            WorldVfxGraph.Node node = nodes.get(name);
            if (node == null) throw new IllegalArgumentException("Unknown VFX node: " + name);
            WorldVfxNodeDefinition definition = registry.definition(node.type());
            if (definition == null) {
                throw new IllegalArgumentException("Unregistered VFX node type: " + node.type());
            }
            // For example, in a chain of nine nodes each feeding the next, resolving the first
            // nests nine calls, and the ninth brings the depth to 9 and throws.
            if (++expansionDepth > 8) {
                throw new IllegalStateException("VFX node expansion exceeds 8");
            }
            LinkedHashMap<String, WorldVfxIrBuilder.Value> inputs = new LinkedHashMap<>();
            // Inputs are resolved in the definition's declared port order, which fixes the order
            // in which their instructions are emitted.
            for (WorldVfxPort port : definition.inputs()) {
                WorldVfxGraph.Source source = node.inputs().get(port.name());
                if (source == null) {
                    throw new IllegalArgumentException("Missing input " + port.name()
                            + " on VFX node " + name);
                }
                WorldVfxIrBuilder.Value value = resolve(source);
                if (!port.type().compatibleWith(value.type())) {
                    throw new IllegalArgumentException("Input " + name + "." + port.name()
                            + " expects " + port.type() + " but received " + value.type());
                }
                // A vertex-stage node cannot read values that only exist per fragment.
                if (definition.stage() == WorldVfxStage.VERTEX
                        && stageOf(value) == WorldVfxStage.FRAGMENT) {
                    throw new IllegalArgumentException("Vertex node " + name
                            + " depends on fragment data");
                }
                inputs.put(port.name(), value);
            }
            // Only when the counts differ are the supplied names passed to definition.input, whose
            // result is discarded, so any rejection of an undeclared name rests on that call.
            if (node.inputs().size() != definition.inputs().size()) {
                for (String supplied : node.inputs().keySet()) definition.input(supplied);
            }
            // allMatch is true on an empty set, so a node that needs no scene inputs is always
            // supported.
            boolean supported = definition.sceneInputs().stream()
                    .allMatch(value -> capabilities.contains(value.capability()));
            if (supported) {
                sceneInputs.addAll(definition.sceneInputs());
            } else {
                degraded++;
            }
            // Each node adds its definition cost once.
            cost += definition.cost();
            // Set just before lowering so that the lowerer's instructions are tagged with the
            // definition's stage.
            ir.stage(definition.stage());
            Map<String, WorldVfxIrBuilder.Value> lowered;
            try {
                lowered = (supported ? definition.lowerer() : definition.fallback())
                        .lower(ir, Map.copyOf(inputs));
            } catch (RuntimeException error) {
                // A failing fallback is fatal. A failing primary lowerer is counted as degraded
                // and retried with the fallback; instructions it emitted before throwing stay in
                // the builder, and optimize drops them if no output reaches them.
                if (!supported) throw error;
                degraded++;
                lowered = definition.fallback().lower(ir, Map.copyOf(inputs));
            } finally {
                // Restores the depth on success, retry and failure alike.
                expansionDepth--;
            }
            // Every declared output must be present and type-compatible; extra entries in the
            // lowered map are ignored.
            for (WorldVfxPort port : definition.outputs()) {
                WorldVfxIrBuilder.Value value = lowered.get(port.name());
                if (value == null) {
                    throw new IllegalArgumentException("VFX lowerer omitted output "
                            + definition.id() + '.' + port.name());
                }
                if (!port.type().compatibleWith(value.type())) {
                    throw new IllegalArgumentException("VFX lowerer output type mismatch for "
                            + definition.id() + '.' + port.name());
                }
                values.put(new PortKey(name, port.name()), value);
            }
            // The node leaves the path only after success, so a node that failed is never marked
            // complete.
            visiting.remove(name);
            complete.add(name);
        }

        /**
         * Scans from the end, so the latest instruction writing the register decides. A register
         * that no instruction writes is treated as FRAGMENT, which is the stricter case for the
         * vertex checks.
         */
        private WorldVfxStage stageOf(WorldVfxIrBuilder.Value value) {
            for (int i = ir.instructions().size() - 1; i >= 0; i--) {
                WorldVfxIrBuilder.Instruction instruction = ir.instructions().get(i);
                if (instruction.output() == value.register()) return instruction.stage();
            }
            return WorldVfxStage.FRAGMENT;
        }

        /**
         * For example, a missing capability for SCENE_COLOR (COLOR) yields opaque black (0,0,0,1),
         * and one for SCENE_DEPTH (FLOAT) yields 1.
         */
        private WorldVfxIrBuilder.Value fallbackValue(WorldVfxValueType type) {
            return switch (type) {
                case FLOAT -> ir.scalar(1f);
                case VEC2 -> ir.vec2(0f, 0f);
                case VEC3 -> ir.vec3(0f, 0f, 0f);
                case VEC4, COLOR -> ir.vec4(0f, 0f, 0f, 1f);
                case BOOL -> ir.constant(WorldVfxValue.bool(false));
                case TEXTURE_2D ->
                        throw new IllegalArgumentException("Texture engine inputs are not supported");
            };
        }
    }

    private record PortKey(String node, String port) {}

    /**
     * Every field of an instruction except its output register; two instructions equal in all of
     * these compute the same value.
     */
    private record InstructionKey(
            WorldVfxIrBuilder.OpCode opcode,
            WorldVfxStage stage,
            WorldVfxValueType type,
            List<Integer> inputs,
            WorldVfxValue literal,
            String symbol
    ) {}

    private record Optimized(
            List<WorldVfxIrBuilder.Instruction> instructions,
            Map<WorldVfxGraph.Output, Integer> outputs
    ) {}

    /**
     * Runs constant folding, merging of identical instructions, dead-code removal and dense
     * renumbering, in that order.
     */
    private static Optimized optimize(
            List<WorldVfxIrBuilder.Instruction> source,
            Map<WorldVfxGraph.Output, Integer> rawOutputs
    ) {
        Map<Integer, Integer> remap = new HashMap<>();
        Map<InstructionKey, Integer> common = new HashMap<>();
        // Keyed by pre-optimization registers, because fold reads an instruction's original inputs
        // before they are remapped.
        Map<Integer, WorldVfxValue> constants = new HashMap<>();
        ArrayList<WorldVfxIrBuilder.Instruction> cse = new ArrayList<>();
        for (WorldVfxIrBuilder.Instruction original : source) {
            WorldVfxIrBuilder.Instruction instruction = fold(original, constants);
            int[] inputs = instruction.inputs();
            for (int i = 0; i < inputs.length; i++) {
                // Rewrites inputs in place through remap. For example, if instructions 3 and 4 are
                // the same ADD at the same stage, 4 is dropped and remap sends 4 to 3's new
                // register, so later readers of 4 read the survivor.
                inputs[i] = remap.getOrDefault(inputs[i], inputs[i]);
            }
            InstructionKey key = new InstructionKey(
                    instruction.opcode(), instruction.stage(), instruction.type(),
                    Arrays.stream(inputs).boxed().toList(), instruction.literal(),
                    instruction.symbol()
            );
            Integer existing = common.get(key);
            if (existing != null) {
                remap.put(instruction.output(), existing);
                continue;
            }
            // New registers are dense indices into cse.
            int output = cse.size();
            WorldVfxIrBuilder.Instruction rewritten = new WorldVfxIrBuilder.Instruction(
                    instruction.opcode(), instruction.stage(), instruction.type(),
                    output, inputs, instruction.literal(), instruction.symbol()
            );
            cse.add(rewritten);
            common.put(key, output);
            remap.put(instruction.output(), output);
            if (rewritten.opcode() == WorldVfxIrBuilder.OpCode.CONSTANT) {
                constants.put(original.output(), rewritten.literal());
            }
        }
        EnumMap<WorldVfxGraph.Output, Integer> cseOutputs =
                new EnumMap<>(WorldVfxGraph.Output.class);
        // Output registers are carried through the merge renumbering.
        rawOutputs.forEach((key, value) -> cseOutputs.put(key, remap.get(value)));
        Set<Integer> required = new HashSet<>(cseOutputs.values());
        // A single backward sweep finds everything the outputs reach; it relies on each
        // instruction reading only registers defined earlier in the list.
        for (int i = cse.size() - 1; i >= 0; i--) {
            WorldVfxIrBuilder.Instruction instruction = cse.get(i);
            if (required.contains(instruction.output())) {
                for (int input : instruction.inputs()) required.add(input);
            }
        }
        ArrayList<WorldVfxIrBuilder.Instruction> live = new ArrayList<>();
        Map<Integer, Integer> liveRemap = new HashMap<>();
        // Compacts the surviving instructions; for example, live registers 0, 2 and 4 become 0, 1
        // and 2.
        for (WorldVfxIrBuilder.Instruction instruction : cse) {
            if (required.contains(instruction.output())) {
                int[] inputs = instruction.inputs();
                // Never yields null: the required set already contains every input of a live
                // instruction, and those inputs come earlier in the list.
                for (int i = 0; i < inputs.length; i++) inputs[i] = liveRemap.get(inputs[i]);
                int output = live.size();
                liveRemap.put(instruction.output(), output);
                live.add(new WorldVfxIrBuilder.Instruction(
                        instruction.opcode(), instruction.stage(), instruction.type(),
                        output, inputs, instruction.literal(), instruction.symbol()
                ));
            }
        }
        EnumMap<WorldVfxGraph.Output, Integer> outputs =
                new EnumMap<>(WorldVfxGraph.Output.class);
        cseOutputs.forEach((key, value) -> outputs.put(key, liveRemap.get(value)));
        return new Optimized(List.copyOf(live), Map.copyOf(outputs));
    }

    /**
     * Replaces an instruction with a CONSTANT carrying the same output register when all its
     * inputs are known constants and its opcode can be evaluated; otherwise the instruction is
     * returned unchanged.
     */
    private static WorldVfxIrBuilder.Instruction fold(
            WorldVfxIrBuilder.Instruction instruction,
            Map<Integer, WorldVfxValue> constants
    ) {
        if (instruction.opcode() == WorldVfxIrBuilder.OpCode.CONSTANT) {
            constants.put(instruction.output(), instruction.literal());
            return instruction;
        }
        int[] inputs = instruction.inputs();
        WorldVfxValue[] values = new WorldVfxValue[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            values[i] = constants.get(inputs[i]);
            // Any input that is not a known constant stops folding.
            if (values[i] == null) return instruction;
        }
        float[] result;
        try {
            result = switch (instruction.opcode()) {
                case ADD -> binary(values, (a, b) -> a + b);
                case SUBTRACT -> binary(values, (a, b) -> a - b);
                case MULTIPLY -> binary(values, (a, b) -> a * b);
                // A divisor under 1e-6 in magnitude folds to 0 rather than an infinity or NaN.
                case DIVIDE -> binary(values, (a, b) ->
                        Math.abs(b) < 0.000001f ? 0f : a / b);
                case MIN -> binary(values, Math::min);
                case MAX -> binary(values, Math::max);
                // Limits a to the range b to c; for example, clamp(5, 0, 1) = max(0, min(1, 5)) =
                // 1.
                case CLAMP -> ternary(values, (a, b, c) -> Math.max(b, Math.min(c, a)));
                case MIX -> ternary(values, (a, b, c) -> a + (b - a) * c);
                // Here a and b are the edges and c is the value; for example, a=0, b=1, c=0.5
                // gives t=0.5 and 0.25 × (3 − 1) = 0.5. An edge span of zero or less is divided as
                // 1e-6.
                case SMOOTHSTEP -> ternary(values, (a, b, c) -> {
                    float t = Math.max(0f,
                            Math.min(1f, (c - a) / Math.max(0.000001f, b - a)));
                    return t * t * (3f - 2f * t);
                });
                case SIN -> unary(values, value -> (float) Math.sin(value));
                case COS -> unary(values, value -> (float) Math.cos(value));
                // For example, −0.25 − floor(−0.25) = −0.25 + 1 = 0.75.
                case FRACT -> unary(values, value -> value - (float) Math.floor(value));
                // A negative base is clamped to 0 before the power.
                case POW -> binary(values, (a, b) ->
                        (float) Math.pow(Math.max(0f, a), b));
                case DOT -> new float[] {
                        dot(values[0].components(), values[1].components())
                };
                case CROSS -> cross(values[0].components(), values[1].components());
                case NORMALIZE -> normalize(values[0].components());
                case SWIZZLE -> swizzle(instruction, values[0]);
                // Opcodes without an evaluator stay unfolded.
                default -> null;
            };
        } catch (RuntimeException ignored) {
            return instruction;
        }
        if (result == null) return instruction;
        WorldVfxValue value = value(instruction.type(), result);
        constants.put(instruction.output(), value);
        return new WorldVfxIrBuilder.Instruction(
                WorldVfxIrBuilder.OpCode.CONSTANT, instruction.stage(), instruction.type(),
                instruction.output(), new int[0], value, null
        );
    }

    /**
     * Float-only operator shapes for the element-wise helpers below.
     */
    private interface Unary { float apply(float value); }
    private interface Binary { float apply(float a, float b); }
    private interface Ternary { float apply(float a, float b, float c); }

    private static float[] unary(WorldVfxValue[] values, Unary op) {
        float[] a = values[0].components();
        float[] result = new float[a.length];
        for (int i = 0; i < a.length; i++) result[i] = op.apply(a[i]);
        return result;
    }

    /**
     * A one-component operand is broadcast; for example, (1,2,3) + 2 gives (3,4,5).
     */
    private static float[] binary(WorldVfxValue[] values, Binary op) {
        float[] a = values[0].components(), b = values[1].components();
        int size = Math.max(a.length, b.length);
        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = op.apply(a.length == 1 ? a[0] : a[i], b.length == 1 ? b[0] : b[i]);
        }
        return result;
    }

    private static float[] ternary(WorldVfxValue[] values, Ternary op) {
        float[] a = values[0].components(), b = values[1].components(),
                c = values[2].components();
        int size = Math.max(a.length, Math.max(b.length, c.length));
        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = op.apply(a.length == 1 ? a[0] : a[i], b.length == 1 ? b[0] : b[i],
                    c.length == 1 ? c[0] : c[i]);
        }
        return result;
    }

    /**
     * Sums over the shorter operand's length.
     */
    private static float dot(float[] a, float[] b) {
        float result = 0f;
        for (int i = 0; i < Math.min(a.length, b.length); i++) result += a[i] * b[i];
        return result;
    }

    /**
     * Uses only the first three components of each operand.
     */
    private static float[] cross(float[] a, float[] b) {
        return new float[] {
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]
        };
    }

    /**
     * A near-zero vector normalizes to a zero vector of the same length instead of dividing by
     * zero.
     */
    private static float[] normalize(float[] value) {
        float length = (float) Math.sqrt(dot(value, value));
        if (length < 0.000001f) return new float[value.length];
        float[] result = value.clone();
        for (int i = 0; i < result.length; i++) result[i] /= length;
        return result;
    }

    /**
     * The literal's components are source indices; for example, a literal of (2, 0) applied to
     * (x,y,z) gives (z,x).
     */
    private static float[] swizzle(
            WorldVfxIrBuilder.Instruction instruction,
            WorldVfxValue value
    ) {
        int components = instruction.type().components();
        float[] result = new float[components];
        for (int index = 0; index < components; index++) {
            result[index] = value.component((int) instruction.literal().component(index));
        }
        return result;
    }

    /**
     * Uses only as many leading components as the type needs; BOOL is true for any non-zero first
     * component.
     */
    private static WorldVfxValue value(WorldVfxValueType type, float[] value) {
        return switch (type) {
            case FLOAT -> WorldVfxValue.scalar(value[0]);
            case VEC2 -> WorldVfxValue.vec2(value[0], value[1]);
            case VEC3 -> WorldVfxValue.vec3(value[0], value[1], value[2]);
            case VEC4 -> WorldVfxValue.vec4(value[0], value[1], value[2], value[3]);
            case COLOR -> newColor(value);
            case BOOL -> WorldVfxValue.bool(value[0] != 0f);
            case TEXTURE_2D -> throw new IllegalArgumentException("texture");
        };
    }

    private static WorldVfxValue newColor(float[] value) {
        return WorldVfxValue.color(value[0], value[1], value[2], value[3]);
    }
}
