/*
 * Implements all three roles of a test mod in one class. nodes() contributes the tint fragment
 * node under TINT, and the interop methods declare renderer "render-lib-test" with priority 0 and
 * no capabilities. onInitializeClient builds a graph that feeds the engine's material colour
 * through that node into the colour output, wraps it in a material, and registers a world callback
 * that draws a box with it. It also registers a client command that prints the node ids and
 * compatibility report render-lib holds.
 */
package com.example.testmod;

import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.world.WorldInteropProbe;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldRenderCapability;
import com.lannonia.api.world.WorldRenderInteropProvider;
import com.lannonia.api.world.WorldVfxEngineInput;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxNodeDefinition;
import com.lannonia.api.world.WorldVfxNodeProvider;
import com.lannonia.api.world.WorldVfxPort;
import com.lannonia.api.world.WorldVfxStage;
import com.lannonia.api.world.WorldVfxValue;
import com.lannonia.api.world.WorldVfxValueType;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/**
 * A mod in its own package, started beside render-lib: its VFX node "render-lib-test:tint", its interop provider for
 * renderer "render-lib-test", a box drawn with a graph of that node and a command "testmod" printing what render-lib
 * loaded.
 */
public final class TestMod implements ClientModInitializer, WorldVfxNodeProvider, WorldRenderInteropProvider {
    /**
     * The same id names the definition that nodes() returns and the node type the graph in
     * onInitializeClient uses.
     */
    public static final Identifier TINT = Identifier.fromNamespaceAndPath("render-lib-test", "tint");

    /** A fragment node {@code id} that multiplies its color by red. */
    public static WorldVfxNodeDefinition tint(Identifier id) {
        // One list serves as both the inputs and the outputs: a single colour port in and a colour
        // port out.
        List<WorldVfxPort> color = List.of(new WorldVfxPort("color", WorldVfxValueType.COLOR));
        // The first function multiplies the incoming colour by a red constant. The second returns
        // the input colour unchanged.
        return new WorldVfxNodeDefinition(id, WorldVfxStage.FRAGMENT, color, color, Set.of(), 2,
                (ir, in) -> Map.of("color", ir.multiply(in.get("color"), ir.constant(WorldVfxValue.color(RenderColor.RED)))),
                (ir, in) -> Map.of("color", in.get("color")));
    }

    @Override
    public Collection<WorldVfxNodeDefinition> nodes() {
        return List.of(tint(TINT));
    }

    /** Both interfaces declare a default priority; the mod keeps it. */
    @Override
    public int priority() {
        // Returning 0 satisfies both interfaces' priority method with one override.
        return 0;
    }

    @Override
    public String rendererId() {
        return "render-lib-test";
    }

    @Override
    public Set<WorldRenderCapability> validate(WorldInteropProbe probe) {
        // Reports an empty capability set for any probe.
        return Set.of();
    }

    @Override
    public void onInitializeClient() {
        // The tint node's colour input comes from the engine's MATERIAL_COLOR, and the graph's
        // colour output is the tint node's colour port.
        WorldVfxGraph graph = WorldVfxGraph.builder(Identifier.fromNamespaceAndPath("render-lib-test", "tinted"))
                .node("tint", TINT, Map.of("color", WorldVfxGraph.Source.input(WorldVfxEngineInput.MATERIAL_COLOR)))
                .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("tint", "color")).build();
        WorldMaterial material = WorldMaterial.builder().vfx(WorldVfxMaterial.builder(graph).build()).build();
        // The box spans (0, 64, 4) to (1, 65, 5), one block in each axis.
        RenderLibWorld.register(context -> context.box(new AABB(0, 64, 4, 1, 65, 5), material));
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(ClientCommands.literal("testmod")
                .executes(context -> {
                    // Both lines go to standard output, and the executor returns 1 as the
                    // command's Brigadier result.
                    System.out.println("nodes " + RenderLibWorld.vfx().definitions().stream().map(WorldVfxNodeDefinition::id).toList());
                    System.out.println("report " + RenderLibWorld.compatibilityReport());
                    return 1;
                })));
    }
}
