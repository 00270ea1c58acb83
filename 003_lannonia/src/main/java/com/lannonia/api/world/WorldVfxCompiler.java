/*
 * Compiles a VFX node graph into a flat, optimized instruction list and caches the result.
 * compile() first checks an identity-keyed alias table, then an LRU cache keyed by topology,
 * registry generation and capability set. On a miss, a fresh Compilation walks the graph
 * depth-first from every output and lowers each node through its registered definition into one
 * shared IR builder. optimize() then folds constants, merges duplicates and drops dead
 * instructions. The optimized list is validated again before the operation limits are enforced.
 * Every method that touches cache state holds the instance lock.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Validates, optimizes, and flattens graphs; results are cached by topology, registry generation and capabilities.
 */
final class WorldVfxCompiler {
    /**
     * Immutable result of one compilation. Instruction i writes register i, and outputs maps each
     * graph output to the register holding its value. compilationNanos is 0 when a cached result
     * was rebound to another graph instance.
     */
    record Compiled(WorldVfxGraph graph, List<WorldVfxIrBuilder.Instruction> instructions, Map<WorldVfxGraph.Output, Integer> outputs,
                    Set<WorldVfxSceneInput> sceneInputs, int degradedNodes, int weightedCost, long registryGeneration,
                    long compilationNanos) {
        /**
         * Stores unmodifiable copies, so a result shared through the cache cannot be changed
         * through its collections.
         */
        Compiled { instructions = List.copyOf(instructions); outputs = Map.copyOf(outputs); sceneInputs = Set.copyOf(sceneInputs); }
        int vertexOperations() { return (int) instructions.stream().filter(i -> i.stage() == WorldVfxStage.VERTEX).count(); }
        int fragmentOperations() { return instructions.size() - vertexOperations(); }
    }

    /**
     * Cap on the alias table; once it is reached, admitAlias adds nothing until a reset or an
     * eviction frees room.
     */
    static final int MAX_ALIASES = 256;
    /**
     * Uses the topology rather than the graph instance, so distinct graph objects with equal
     * topology share one entry. The generation and capability set make a registry change or a
     * different capability set miss.
     */
    private record CacheKey(WorldVfxGraph.Topology topology, long generation, Set<WorldRenderCapability> capabilities) {}
    /**
     * Carries its own key so an alias can check, by identity, that the exact entry it points to is
     * still stored under that key.
     */
    private record CacheEntry(CacheKey key, Compiled compiled) {}
    private record Alias(CacheEntry owner, Compiled compiled) {}

    private final WorldVfxRegistry registry;
    /**
     * Access-ordered, so each get or put moves an entry to the end. The first key in iteration is
     * therefore the least recently used, and compile evicts it first.
     */
    private final LinkedHashMap<CacheKey, CacheEntry> cache = new LinkedHashMap<>(32, .75f, true);
    /**
     * Keyed by object identity rather than equals, so a graph instance seen before is found
     * without computing its topology key.
     */
    private final IdentityHashMap<WorldVfxGraph, Alias> aliases = new IdentityHashMap<>();
    /**
     * The alias table belongs to this generation and to aliasCapabilities; compile clears it
     * whenever either differs from the current call.
     */
    private long aliasGeneration = Long.MIN_VALUE;
    /**
     * Bumped by clear. compile compares it before and after compiling and does not store a result
     * if it moved.
     */
    private long invalidation;
    private Set<WorldRenderCapability> aliasCapabilities = Set.of();
    private long cacheBytes;
    private long hits;
    private long misses;

    WorldVfxCompiler(WorldVfxRegistry registry) { this.registry = Objects.requireNonNull(registry, "registry"); }

    /**
     * Returns a Compiled bound to this graph instance, trying the alias table, then the topology
     * cache, then a fresh compilation. The capability set is snapshotted once, so later changes to
     * the caller's set affect neither this call nor the key. A hit is counted for alias and cache
     * lookups; a miss is counted only when a new Compilation runs.
     */
    synchronized Compiled compile(WorldVfxGraph graph, Set<WorldRenderCapability> capabilities) {
        Objects.requireNonNull(graph, "graph"); Set<WorldRenderCapability> snapshot = Set.copyOf(capabilities);
        long generation = registry.generation(); long startedInvalidation = invalidation;
        // Aliases carry no key of their own, so a new generation or capability set discards them
        // all at once.
        if (aliasGeneration != generation || !aliasCapabilities.equals(snapshot)) { aliases.clear(); aliasGeneration = generation; aliasCapabilities = snapshot; }
        Alias alias = aliases.get(graph);
        // An alias is used only while its owning entry is still cached, checked by identity. This
        // get also refreshes the entry's LRU position.
        if (alias != null && cache.get(alias.owner().key()) == alias.owner()) { hits++; return alias.compiled(); }
        CacheKey key = new CacheKey(graph.topologyKey(), generation, snapshot);
        CacheEntry cached = cache.get(key);
        // Topology hit: the stored result is rebound to this instance and remembered as an alias
        // for next time.
        if (cached != null) { hits++; Compiled compiled = forGraph(cached, graph); admitAlias(graph, cached, compiled, generation, snapshot, startedInvalidation); return compiled; }
        misses++;
        Compiled compiled = new Compilation(graph, key.capabilities(), key.generation()).run();
        // If clear ran or the registry generation moved during compilation, the result is returned
        // to the caller but neither cached nor aliased.
        if (invalidation != startedInvalidation || registry.generation() != generation) return compiled;
        // The key is checked again before inserting. An entry found now is reused rather than
        // replaced, so aliases already pointing at it stay valid.
        cached = cache.get(key);
        if (cached != null) { compiled = forGraph(cached, graph); admitAlias(graph, cached, compiled, generation, snapshot, startedInvalidation); return compiled; }
        long bytes = estimateBytes(compiled);
        // Evicts least recently used entries until one more fits under both limits: fewer than 256
        // entries and at most 16 MiB estimated. The isEmpty guard ends the loop when nothing is
        // left, so even a single result over 16 MiB is still cached. For example, with 256 entries
        // cached, exactly one is evicted before the insert.
        while (!cache.isEmpty() && (cache.size() >= 256 || cacheBytes + bytes > 16L * 1024L * 1024L)) {
            CacheEntry removed = cache.remove(cache.keySet().iterator().next());
            cacheBytes -= estimateBytes(removed.compiled());
            // Aliases owned by the evicted entry are dropped with it.
            aliases.values().removeIf(value -> value.owner() == removed);
        }
        CacheEntry entry = new CacheEntry(key, compiled); cache.put(key, entry); cacheBytes += bytes;
        admitAlias(graph, entry, compiled, generation, snapshot, startedInvalidation);
        return compiled;
    }

    /**
     * Returns the cached result itself when it was compiled for this very instance. Otherwise it
     * builds a copy naming the new graph, with the same instructions, outputs and scene inputs,
     * and compilationNanos 0 because nothing was compiled.
     */
    private static Compiled forGraph(CacheEntry entry, WorldVfxGraph graph) {
        Compiled compiled = entry.compiled();
        return compiled.graph() == graph ? compiled
                : new Compiled(graph, compiled.instructions(), compiled.outputs(), compiled.sceneInputs(), compiled.degradedNodes(),
                compiled.weightedCost(), compiled.registryGeneration(), 0L);
    }

    /**
     * Records the alias only if the table is under MAX_ALIASES and nothing changed since the call
     * began: no clear, the same registry generation, and a table still built for this generation
     * and capability set. If any check fails, the caller still gets its result.
     */
    private void admitAlias(WorldVfxGraph graph, CacheEntry owner, Compiled compiled, long generation,
                            Set<WorldRenderCapability> capabilities, long startedInvalidation) {
        if (aliases.size() >= MAX_ALIASES || invalidation != startedInvalidation || registry.generation() != generation
                || aliasGeneration != generation || !aliasCapabilities.equals(capabilities)) return;
        aliases.put(graph, new Alias(owner, compiled));
    }

    synchronized long hits() { return hits; }
    synchronized long misses() { return misses; }
    synchronized int size() { return cache.size(); }
    synchronized int aliasSize() { return aliases.size(); }
    /**
     * Incrementing invalidation also stops a compile already running on this thread from caching
     * its result.
     */
    synchronized void clear() { cache.clear(); aliases.clear(); cacheBytes = 0L; aliasGeneration = Long.MIN_VALUE; aliasCapabilities = Set.of(); invalidation++; }

    /**
     * Rough size: 256 bytes per entry plus 96 per instruction, so a 10-instruction result counts
     * as 1216 bytes.
     */
    private static long estimateBytes(Compiled value) { return 256L + value.instructions.size() * 96L; }

    /**
     * Single-use state for compiling one graph. It lowers nodes on demand into one IR builder,
     * memoizes each node's output values, and tallies degraded nodes and weighted cost along the
     * way.
     */
    private final class Compilation {
        private final WorldVfxGraph graph;
        private final Set<WorldRenderCapability> capabilities;
        private final long generation;
        /**
         * Shared by all nodes; it starts in the vertex stage, and each emit path sets the stage it
         * needs first.
         */
        private final WorldVfxIrBuilder ir = new WorldVfxIrBuilder(WorldVfxStage.VERTEX);
        /**
         * Nodes by name; if two nodes share a name, the later one wins.
         */
        private final Map<String, WorldVfxGraph.Node> nodes = new LinkedHashMap<>();
        private final Map<PortKey, WorldVfxIrBuilder.Value> values = new HashMap<>();
        /**
         * visiting holds nodes whose inputs are still being resolved and is used to detect cycles;
         * complete holds nodes already lowered, so a shared node is lowered only once.
         */
        private final Set<String> visiting = new HashSet<>();
        private final Set<String> complete = new HashSet<>();
        private final Set<WorldVfxSceneInput> sceneInputs = new LinkedHashSet<>();
        /**
         * Counts fallbacks taken, both for unavailable scene inputs and for failed lowerings.
         */
        private int degraded;
        private int cost;
        private int expansionDepth;

        Compilation(WorldVfxGraph graph, Set<WorldRenderCapability> capabilities, long generation) {
            this.graph = Objects.requireNonNull(graph, "graph");
            this.capabilities = capabilities;
            this.generation = generation;
            for (WorldVfxGraph.Node node : graph.nodes()) nodes.put(node.name(), node);
        }

        /**
         * Resolves graph outputs in enum declaration order, so the raw instruction order follows
         * that walk. The weighted cost is checked on the unoptimized graph. The vertex and
         * fragment limits apply only after optimization, so folding and merging can bring a graph
         * under them.
         */
        Compiled run() {
            long started = System.nanoTime();
            EnumMap<WorldVfxGraph.Output, Integer> outputs = new EnumMap<>(WorldVfxGraph.Output.class);
            for (WorldVfxGraph.Output output : WorldVfxGraph.Output.values()) {
                WorldVfxIrBuilder.Value value = resolve(graph.output(output));
                if (!output.type().compatibleWith(value.type())) throw new IllegalArgumentException(
                        "VFX output " + output + " expects " + output.type() + " but received " + value.type());
                if (output == WorldVfxGraph.Output.POSITION_OFFSET && stageOf(value) == WorldVfxStage.FRAGMENT)
                    throw new IllegalArgumentException("Position offset cannot depend on fragment-stage data");
                outputs.put(output, value.register());
            }
            if (cost > 256)
                throw new IllegalStateException("VFX graph weighted cost exceeds 256");
            // Output registers here index the raw builder instructions; optimize returns them
            // remapped to the compacted list.
            Optimized optimized = optimize(ir.instructions(), outputs);
            // The reported scene inputs come from the optimized list, so inputs whose instructions
            // were folded away or removed as dead are not listed.
            Set<WorldVfxSceneInput> actualSceneInputs = validateInstructions(optimized.instructions());
            int vertex = (int) optimized.instructions().stream().filter(i -> i.stage() == WorldVfxStage.VERTEX).count();
            int fragment = optimized.instructions().size() - vertex;
            if (vertex > 32) throw new IllegalStateException("VFX graph exceeds 32 vertex operations");
            if (fragment > 96) throw new IllegalStateException("VFX graph exceeds 96 fragment operations");
            return new Compiled(graph, optimized.instructions(), optimized.outputs(), actualSceneInputs, degraded, cost,
                    generation, System.nanoTime() - started);
        }

        /**
         * Turns one source reference into an IR value. Constants and parameters are emitted
         * directly, engine inputs go through the capability check, and a node output first lowers
         * the whole node.
         */
        private WorldVfxIrBuilder.Value resolve(WorldVfxGraph.Source source) {
            return switch (source) {
                // Constants and parameters are available in both stages, whatever stage was left set.
                case WorldVfxGraph.Constant constant -> { ir.stage(WorldVfxStage.VERTEX); yield ir.constant(constant.value()); }
                case WorldVfxGraph.ParameterRef parameter -> {
                    // The parameter must be declared on the graph, and its declared type types the
                    // IR value.
                    WorldVfxParameter declared = graph.parameters().get(parameter.name());
                    if (declared == null) throw new IllegalArgumentException("Unknown VFX parameter: " + parameter.name());
                    ir.stage(WorldVfxStage.VERTEX);
                    yield ir.parameter(parameter.name(), declared.type());
                }
                case WorldVfxGraph.Engine engine -> engine(engine.input());
                case WorldVfxGraph.NodeOutput output -> {
                    compileNode(output.node()); WorldVfxIrBuilder.Value value = values.get(new PortKey(output.node(), output.port()));
                    if (value == null) throw new IllegalArgumentException("Unknown output " + output.port() + " on VFX node " + output.node());
                    yield value;
                }
            };
        }

        /**
         * Emits an engine input, or a fallback constant if any scene input it needs lacks its
         * capability. The fallback case counts one degraded node and emits no input instruction.
         */
        private WorldVfxIrBuilder.Value engine(WorldVfxEngineInput input) {
            for (WorldVfxSceneInput required : input.sceneInputs()) {
                if (!capabilities.contains(required.capability())) { degraded++; return fallbackValue(input.type()); }
                sceneInputs.add(required);
            }
            // An input unavailable at vertex time forces the fragment stage, which vertex
            // consumers and POSITION_OFFSET then reject.
            ir.stage(input.vertexAvailable() ? WorldVfxStage.VERTEX : WorldVfxStage.FRAGMENT);
            return ir.input(input);
        }

        /**
         * Lowers one node depth-first. It resolves inputs in the definition's port order,
         * recursing upstream, lowers the node with its real lowerer or its fallback, then
         * publishes the output ports. Reaching a node that is still in visiting means the graph
         * has a cycle.
         */
        private void compileNode(String name) {
            if (complete.contains(name)) return;
            if (!visiting.add(name)) throw new IllegalArgumentException("VFX graph contains a cycle at " + name);
            WorldVfxGraph.Node node = nodes.get(name);
            if (node == null) throw new IllegalArgumentException("Unknown VFX node: " + name);
            WorldVfxNodeDefinition definition = registry.definition(node.type());
            if (definition == null) throw new IllegalArgumentException("Unregistered VFX node type: " + node.type());
            // The depth is raised before the inputs are resolved, so it counts the nesting of nodes,
            // and is decremented in finally so a failed lowering does not leave it raised.
            if (++expansionDepth > 8) throw new IllegalStateException("VFX node expansion exceeds 8");
            LinkedHashMap<String, WorldVfxIrBuilder.Value> inputs = new LinkedHashMap<>();
            // Iterates the definition's ports, not the node's, so both the required inputs and
            // their order come from the registry.
            for (WorldVfxPort port : definition.inputs()) {
                WorldVfxGraph.Source source = node.inputs().get(port.name());
                if (source == null) throw new IllegalArgumentException("Missing input " + port.name() + " on VFX node " + name);
                WorldVfxIrBuilder.Value value = resolve(source);
                if (!port.type().compatibleWith(value.type())) throw new IllegalArgumentException("Input " + name + "." + port.name()
                        + " expects " + port.type() + " but received " + value.type());
                if (definition.stage() == WorldVfxStage.VERTEX && stageOf(value) == WorldVfxStage.FRAGMENT)
                    throw new IllegalArgumentException("Vertex node " + name + " depends on fragment data");
                inputs.put(port.name(), value);
            }
            // Missing values fail above; unknown values fail here instead of being silently ignored.
            if (node.inputs().size() != definition.inputs().size())
                for (String supplied : node.inputs().keySet()) definition.input(supplied);
            // A node whose declared scene inputs are not all available is lowered with its
            // fallback and counted as degraded; its scene inputs are recorded only when all are
            // supported.
            boolean supported = definition.sceneInputs().stream().allMatch(required -> capabilities.contains(required.capability()));
            if (supported) sceneInputs.addAll(definition.sceneInputs()); else degraded++;
            // Cost is charged before lowering, so a node that falls back still counts at full
            // cost.
            cost += definition.cost();
            // The checkpoint marks where this node's instructions begin, so validation scans only
            // those and a failed lowering can be rolled back.
            ir.stage(definition.stage()); int checkpoint = ir.checkpoint();
            Map<String, WorldVfxIrBuilder.Value> lowered;
            try {
                lowered = (supported ? definition.lowerer() : definition.fallback()).lower(ir, Map.copyOf(inputs));
                validateLowering(definition, lowered, checkpoint);
            } catch (RuntimeException error) {
                // Only a supported node gets a second try: rewinding discards its partial
                // instructions, and the fallback runs at the same stage. If the fallback was
                // already in use, or it fails too, the error propagates and the compilation fails.
                if (!supported) throw error; degraded++; ir.rewind(checkpoint); ir.stage(definition.stage());
                lowered = definition.fallback().lower(ir, Map.copyOf(inputs));
                validateLowering(definition, lowered, checkpoint);
            } finally { expansionDepth--; }
            // Every declared output must be present with a compatible type; extra entries in the
            // lowered map are ignored.
            for (WorldVfxPort port : definition.outputs()) {
                WorldVfxIrBuilder.Value value = lowered.get(port.name());
                if (value == null) throw new IllegalArgumentException("VFX lowerer omitted output " + definition.id() + "." + port.name());
                if (!port.type().compatibleWith(value.type())) throw new IllegalArgumentException(
                        "VFX lowerer output type mismatch for " + definition.id() + "." + port.name());
                values.put(new PortKey(name, port.name()), value);
            }
            // The node becomes complete only after all its outputs are stored.
            visiting.remove(name); complete.add(name);
        }

        /**
         * Accepts a lowering only if the map is non-null and its values belong to this builder. A
         * vertex definition may not return fragment values. Instructions emitted since the
         * checkpoint must be valid and may use only scene inputs the definition declares.
         */
        private void validateLowering(WorldVfxNodeDefinition definition, Map<String, WorldVfxIrBuilder.Value> lowered, int checkpoint) {
            Objects.requireNonNull(lowered, "VFX lowerer outputs");
            for (WorldVfxIrBuilder.Value value : lowered.values()) {
                ir.requireOwned(value);
                if (definition.stage() == WorldVfxStage.VERTEX && stageOf(value) == WorldVfxStage.FRAGMENT)
                    throw new IllegalArgumentException("Vertex lowerer depends on fragment data: " + definition.id());
            }
            // validateInstructions also rejects scene inputs whose capability is missing, so a
            // fallback that samples an unavailable input fails here.
            Set<WorldVfxSceneInput> emitted = validateInstructions(ir.instructionRange(checkpoint));
            if (!definition.sceneInputs().containsAll(emitted))
                throw new IllegalArgumentException("VFX lowerer used undeclared scene inputs: " + definition.id());
        }

        /**
         * Checks instructions against the graph and the capabilities, and returns the scene inputs
         * they need in first-use order. Parameters must be declared with a compatible type. Engine
         * inputs must match their type exactly, and fragment-only ones must sit in the fragment
         * stage. Scene samples must also be in the fragment stage.
         */
        private Set<WorldVfxSceneInput> validateInstructions(List<WorldVfxIrBuilder.Instruction> instructions) {
            Set<WorldVfxSceneInput> required = new LinkedHashSet<>();
            for (WorldVfxIrBuilder.Instruction instruction : instructions) {
                switch (instruction.opcode()) {
                    case PARAMETER -> {
                        WorldVfxParameter parameter = graph.parameters().get(instruction.symbol());
                        if (parameter == null || !parameter.type().compatibleWith(instruction.type()))
                            throw new IllegalArgumentException("Invalid VFX IR parameter: " + instruction.symbol());
                    }
                    case ENGINE_INPUT -> {
                        WorldVfxEngineInput input = WorldVfxEngineInput.valueOf(instruction.symbol());
                        if (input.type() != instruction.type() || !input.vertexAvailable()
                                && instruction.stage() != WorldVfxStage.FRAGMENT)
                            throw new IllegalArgumentException("Invalid VFX IR engine input type/stage: " + input);
                        required.addAll(input.sceneInputs());
                    }
                    case SCENE_COLOR_SAMPLE, SCENE_DEPTH_SAMPLE -> {
                        if (instruction.stage() != WorldVfxStage.FRAGMENT)
                            throw new IllegalArgumentException("Scene sampling requires the fragment stage");
                        required.add(instruction.opcode() == WorldVfxIrBuilder.OpCode.SCENE_COLOR_SAMPLE
                                ? WorldVfxSceneInput.COLOR : WorldVfxSceneInput.DEPTH);
                    }
                    default -> {}
                }
            }
            // Capabilities are checked once, after the scan, over the collected set.
            for (WorldVfxSceneInput input : required)
                if (!capabilities.contains(input.capability()))
                    throw new IllegalArgumentException("VFX IR requires unavailable scene input: " + input);
            return required;
        }

        private WorldVfxStage stageOf(WorldVfxIrBuilder.Value value) {
            return ir.stageOfOwned(value);
        }

        /**
         * Placeholder for an unavailable engine input: 1 for FLOAT, false for BOOL, zero vectors,
         * and (0, 0, 0, 1) for VEC4 and COLOR. Texture inputs have no placeholder and fail the
         * compile.
         */
        private WorldVfxIrBuilder.Value fallbackValue(WorldVfxValueType type) {
            return switch (type) {
                case FLOAT -> ir.scalar(1F);
                case BOOL -> ir.constant(WorldVfxValue.bool(false));
                case VEC2 -> ir.vec2(0F, 0F);
                case VEC3 -> ir.vec3(0F, 0F, 0F);
                case VEC4, COLOR -> ir.vec4(0F, 0F, 0F, 1F);
                case TEXTURE_2D -> throw new IllegalArgumentException("Texture engine inputs are not supported");
            };
        }
    }

    private record PortKey(String node, String port) {}
    /**
     * The identity of an instruction for merging is every field except its output register. Inputs
     * are held as a List so equal registers compare equal, which an int[] would not.
     */
    private record InstructionKey(WorldVfxIrBuilder.OpCode opcode, WorldVfxStage stage, WorldVfxValueType type,
                                  List<Integer> inputs, WorldVfxValue literal, String symbol) {}
    private record Optimized(List<WorldVfxIrBuilder.Instruction> instructions, Map<WorldVfxGraph.Output, Integer> outputs) {}

    /**
     * Two passes. The first folds constants, points inputs at surviving registers and merges
     * identical instructions, numbering survivors densely. The second marks what the outputs
     * reach, then compacts and renumbers again. Both passes need each instruction to read only
     * earlier registers. For example, CONSTANT 2 at 0, CONSTANT 3 at 1 and ADD(0,1) at 2 become
     * three constants; if only register 2 is an output, the result is a single CONSTANT 5 at
     * register 0.
     */
    private static Optimized optimize(List<WorldVfxIrBuilder.Instruction> source,
                                      Map<WorldVfxGraph.Output, Integer> rawOutputs) {
        Map<Integer, Integer> remap = new HashMap<>(); Map<InstructionKey, Integer> common = new HashMap<>();
        Map<Integer, WorldVfxValue> constants = new HashMap<>(); ArrayList<WorldVfxIrBuilder.Instruction> cse = new ArrayList<>();
        for (WorldVfxIrBuilder.Instruction original : source) {
            // fold looks up constants by original register, so it runs before the inputs are
            // remapped.
            WorldVfxIrBuilder.Instruction instruction = fold(original, constants); int[] inputs = instruction.inputs();
            for (int i = 0; i < inputs.length; i++) inputs[i] = remap.getOrDefault(inputs[i], inputs[i]);
            InstructionKey key = new InstructionKey(instruction.opcode(), instruction.stage(), instruction.type(),
                    List.of(Arrays.stream(inputs).boxed().toArray(Integer[]::new)), instruction.literal(), instruction.symbol());
            Integer existing = common.get(key);
            // A duplicate is dropped, and its register is redirected to the earlier copy; two SIN
            // instructions reading the same register collapse into one.
            if (existing != null) { remap.put(instruction.output(), existing); continue; }
            int output = cse.size();
            WorldVfxIrBuilder.Instruction rewritten = new WorldVfxIrBuilder.Instruction(instruction.opcode(), instruction.stage(),
                    instruction.type(), output, inputs, instruction.literal(), instruction.symbol());
            cse.add(rewritten); common.put(key, output); remap.put(instruction.output(), output);
            if (rewritten.opcode() == WorldVfxIrBuilder.OpCode.CONSTANT) constants.put(original.output(), rewritten.literal());
        }
        EnumMap<WorldVfxGraph.Output, Integer> cseOutputs = new EnumMap<>(WorldVfxGraph.Output.class);
        rawOutputs.forEach((output, index) -> cseOutputs.put(output, remap.get(index)));
        Set<Integer> required = new HashSet<>(cseOutputs.values());
        // Walking backwards, each needed instruction marks its inputs before those earlier
        // instructions are visited, so one pass finds everything reachable from the outputs.
        for (int i = cse.size() - 1; i >= 0; i--) {
            WorldVfxIrBuilder.Instruction instruction = cse.get(i);
            if (required.contains(instruction.output())) for (int input : instruction.inputs()) required.add(input);
        }
        ArrayList<WorldVfxIrBuilder.Instruction> live = new ArrayList<>(); Map<Integer, Integer> liveRemap = new HashMap<>();
        for (WorldVfxIrBuilder.Instruction instruction : cse) {
            if (!required.contains(instruction.output())) continue;
            int[] inputs = instruction.inputs();
            // Every input of a kept instruction was kept and seen earlier, so liveRemap already
            // holds its new register.
            for (int i = 0; i < inputs.length; i++) inputs[i] = liveRemap.get(inputs[i]);
            int output = live.size(); liveRemap.put(instruction.output(), output);
            live.add(new WorldVfxIrBuilder.Instruction(instruction.opcode(), instruction.stage(), instruction.type(), output,
                    inputs, instruction.literal(), instruction.symbol()));
        }
        EnumMap<WorldVfxGraph.Output, Integer> outputs = new EnumMap<>(WorldVfxGraph.Output.class);
        cseOutputs.forEach((output, index) -> outputs.put(output, liveRemap.get(index)));
        return new Optimized(List.copyOf(live), Map.copyOf(outputs));
    }

    /**
     * Replaces an instruction whose inputs are all known constants with a CONSTANT holding the
     * computed value, keeping its register and stage; anything else comes back unchanged. CONSTANT
     * instructions are recorded so later instructions can fold through them.
     */
    private static WorldVfxIrBuilder.Instruction fold(WorldVfxIrBuilder.Instruction instruction, Map<Integer, WorldVfxValue> constants) {
        if (instruction.opcode() == WorldVfxIrBuilder.OpCode.CONSTANT) { constants.put(instruction.output(), instruction.literal()); return instruction; }
        int[] inputs = instruction.inputs(); WorldVfxValue[] values = new WorldVfxValue[inputs.length];
        // A single non-constant input leaves the instruction as it is. An instruction with no
        // inputs reaches the switch, and the default keeps it.
        for (int i = 0; i < inputs.length; i++) { values[i] = constants.get(inputs[i]); if (values[i] == null) return instruction; }
        float[] result;
        try {
            result = switch (instruction.opcode()) {
                case ADD -> binary(values, (a, b) -> a + b);
                case SUBTRACT -> binary(values, (a, b) -> a - b);
                case MULTIPLY -> binary(values, (a, b) -> a * b);
                // A divisor within 1e-6 of zero folds to 0, so 4 / 0 gives 0.
                case DIVIDE -> binary(values, (a, b) -> Math.abs(b) < 1.0e-6F ? 0F : a / b);
                case MIN -> binary(values, Math::min);
                case MAX -> binary(values, Math::max);
                // Arguments are value, lower, upper: clamp(5, 0, 2) gives 2.
                case CLAMP -> ternary(values, (a, b, c) -> Math.max(b, Math.min(c, a)));
                // mix(2, 6, 0.25) gives 2 + 4 * 0.25 = 3.
                case MIX -> ternary(values, (a, b, c) -> a + (b - a) * c);
                // a and b are the edges and c is the tested value, with the denominator kept at
                // 1e-6 or more. For a = 0, b = 2, c = 1: t = 0.5, and the result is 0.25 * 2 =
                // 0.5.
                case SMOOTHSTEP -> ternary(values, (a, b, c) -> {
                    float t = Math.max(0F, Math.min(1F, (c - a) / Math.max(1.0e-6F, b - a)));
                    return t * t * (3F - 2F * t);
                });
                case SIN -> unary(values, value -> (float) Math.sin(value));
                case COS -> unary(values, value -> (float) Math.cos(value));
                // Uses floor, so negative values wrap upward: fract(-1.25) gives 0.75.
                case FRACT -> unary(values, value -> value - (float) Math.floor(value));
                // The base is clamped to zero or more, so pow(-2, 2) folds to 0.
                case POW -> binary(values, (a, b) -> (float) Math.pow(Math.max(0F, a), b));
                case DOT -> new float[]{dot(values[0].components(), values[1].components())};
                case CROSS -> cross(values[0].components(), values[1].components());
                case NORMALIZE -> normalize(values[0].components());
                case SWIZZLE -> swizzle(instruction, values[0]);
                default -> null;
            };
        } catch (RuntimeException ignored) { return instruction; }
        if (result == null) return instruction;
        WorldVfxValue value = value(instruction.type(), result);
        constants.put(instruction.output(), value);
        return new WorldVfxIrBuilder.Instruction(WorldVfxIrBuilder.OpCode.CONSTANT, instruction.stage(),
                instruction.type(), instruction.output(), new int[0], value, null);
    }

    private interface Unary { float apply(float a); }
    private interface Binary { float apply(float a, float b); }
    private interface Ternary { float apply(float a, float b, float c); }
    private static float[] unary(WorldVfxValue[] values, Unary op) {
        float[] a = values[0].components(); float[] result = new float[a.length];
        for (int i = 0; i < a.length; i++) result[i] = op.apply(a[i]);
        return result;
    }

    /**
     * Componentwise, with a one-component operand reused for every lane: [2] * [1, 2, 3] gives [2,
     * 4, 6]. Two multi-component operands of different lengths throw, and fold then keeps the
     * instruction.
     */
    private static float[] binary(WorldVfxValue[] values, Binary op) {
        float[] a = values[0].components(); float[] b = values[1].components(); float[] result = new float[Math.max(a.length, b.length)];
        for (int i = 0; i < result.length; i++) result[i] = op.apply(a.length == 1 ? a[0] : a[i], b.length == 1 ? b[0] : b[i]);
        return result;
    }

    private static float[] ternary(WorldVfxValue[] values, Ternary op) {
        float[] a = values[0].components(); float[] b = values[1].components(); float[] c = values[2].components();
        float[] result = new float[Math.max(a.length, Math.max(b.length, c.length))];
        for (int i = 0; i < result.length; i++)
            result[i] = op.apply(a.length == 1 ? a[0] : a[i], b.length == 1 ? b[0] : b[i], c.length == 1 ? c[0] : c[i]);
        return result;
    }

    private static float dot(float[] a, float[] b) { float result = 0F; for (int i = 0; i < Math.min(a.length, b.length); i++) result += a[i] * b[i]; return result; }
    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * A vector shorter than 1e-6 becomes all zeros of the same length instead of being divided by
     * a near-zero length.
     */
    private static float[] normalize(float[] value) {
        float length = (float) Math.sqrt(dot(value, value));
        if (length < 1.0e-6F) return new float[value.length];
        float[] result = value.clone();
        for (int i = 0; i < result.length; i++) result[i] /= length;
        return result;
    }

    /**
     * Each literal component gives the source index for that result lane: literal (2, 0) applied
     * to (x, y, z) with a VEC2 result gives (z, x).
     */
    private static float[] swizzle(WorldVfxIrBuilder.Instruction instruction, WorldVfxValue value) {
        int components = instruction.type().components(); float[] result = new float[components];
        for (int index = 0; index < components; index++)
            result[index] = value.component((int) instruction.literal().component(index));
        return result;
    }

    /**
     * Packs folded components into a typed value. BOOL is true for any nonzero first component,
     * and components beyond the type's size are ignored.
     */
    private static WorldVfxValue value(WorldVfxValueType type, float[] value) {
        return switch (type) {
            case FLOAT -> WorldVfxValue.scalar(value[0]);
            case BOOL -> WorldVfxValue.bool(value[0] != 0F);
            case VEC2 -> WorldVfxValue.vec2(value[0], value[1]);
            case VEC3 -> WorldVfxValue.vec3(value[0], value[1], value[2]);
            case VEC4 -> WorldVfxValue.vec4(value[0], value[1], value[2], value[3]);
            case COLOR -> newColor(value);
            case TEXTURE_2D -> throw new IllegalArgumentException("texture");
        };
    }
    private static WorldVfxValue newColor(float[] value) { return WorldVfxValue.color(value[0], value[1], value[2], value[3]); }
}
