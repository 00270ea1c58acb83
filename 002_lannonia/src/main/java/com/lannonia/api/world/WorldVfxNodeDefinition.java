/*
 * Describes one VFX graph node type: its id, stage, named input and output ports, the scene inputs
 * it reads, a cost, and two lowerers that build output values from input values through a
 * WorldVfxIrBuilder. The constructor validates every argument and stores immutable copies. The
 * input and output methods look ports up by name and throw on an unknown name.
 */
package com.lannonia.api.world;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class WorldVfxNodeDefinition {
    private final Identifier id;
    private final WorldVfxStage stage;
    private final List<WorldVfxPort> inputs;
    private final List<WorldVfxPort> outputs;
    private final Set<WorldVfxSceneInput> sceneInputs;
    private final int cost;
    private final Lowerer lowerer;
    private final Lowerer fallback;

    public WorldVfxNodeDefinition(Identifier id, WorldVfxStage stage, List<WorldVfxPort> inputs,
                                  List<WorldVfxPort> outputs, Set<WorldVfxSceneInput> sceneInputs, int cost,
                                  Lowerer lowerer, Lowerer fallback) {
        this.id = Objects.requireNonNull(id, "id");
        this.stage = Objects.requireNonNull(stage, "stage");
        this.inputs = unique(inputs, "input");
        this.outputs = unique(outputs, "output");
        // A node with no outputs is rejected, so every definition yields at least one value; the
        // input list may be empty.
        if (this.outputs.isEmpty()) throw new IllegalArgumentException("VFX nodes require at least one output");
        this.sceneInputs = Set.copyOf(Objects.requireNonNull(sceneInputs, "sceneInputs"));
        // Cost must lie in 1..256 inclusive, so 0 or 257 throws.
        if (cost < 1 || cost > 256) throw new IllegalArgumentException("VFX node cost");
        this.cost = cost;
        this.lowerer = Objects.requireNonNull(lowerer, "lowerer");
        this.fallback = Objects.requireNonNull(fallback, "fallback");
    }

    public Identifier id() { return id; }
    public WorldVfxStage stage() { return stage; }
    public List<WorldVfxPort> inputs() { return inputs; }
    public List<WorldVfxPort> outputs() { return outputs; }
    public Set<WorldVfxSceneInput> sceneInputs() { return sceneInputs; }
    public int cost() { return cost; }
    public Lowerer lowerer() { return lowerer; }
    public Lowerer fallback() { return fallback; }

    public WorldVfxPort input(String name) { return find(inputs, name); }
    public WorldVfxPort output(String name) { return find(outputs, name); }

    /**
     * Rejects a null list or a null port, keeps ports in first-seen order and throws on a repeated
     * name; kind only shapes the error text, e.g. "Duplicate VFX input: uv".
     */
    private static List<WorldVfxPort> unique(List<WorldVfxPort> ports, String kind) {
        Objects.requireNonNull(ports, kind + "s");
        LinkedHashMap<String, WorldVfxPort> result = new LinkedHashMap<>();
        for (WorldVfxPort port : ports) if (result.put(Objects.requireNonNull(port).name(), port) != null) throw new IllegalArgumentException("Duplicate VFX " + kind + ": " + port.name());
        return List.copyOf(result.values());
    }

    /**
     * Linear scan by exact, case-sensitive name; a miss throws IllegalArgumentException rather
     * than returning null.
     */
    private static WorldVfxPort find(List<WorldVfxPort> ports, String name) {
        for (WorldVfxPort port : ports) if (port.name().equals(name)) return port;
        throw new IllegalArgumentException("Unknown VFX port: " + name);
    }

    @FunctionalInterface
    public interface Lowerer {
        Map<String, WorldVfxIrBuilder.Value> lower(WorldVfxIrBuilder builder, Map<String, WorldVfxIrBuilder.Value> inputs);
    }
}
