/*
 * Builds ready-made hologram VFX graphs. One private builder declares default parameters, then
 * wires a fixed chain of nodes: scanlines, noise flicker, rim, dissolve, optional scene
 * distortion, depth fade and emission. It then binds the graph's color, alpha and emission
 * outputs. The two public entry points differ only in the refractive flag, which picks the graph
 * id, gives distortion_strength a nonzero default and adds the distortion node. Each node reads
 * outputs of nodes declared before it by name through Source.output.
 */
package com.lannonia.api.world;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

public final class WorldVfxPresets {
    private WorldVfxPresets() {}

    public static WorldVfxGraph hologram() {
        return hologram(false);
    }

    public static WorldVfxGraph refractiveHologram() {
        return hologram(true);
    }

    private static WorldVfxGraph hologram(boolean refractive) {
        // The flag selects one of two ids so the variants stay distinct. distortion_strength
        // defaults to 0.08 only when refractive. The plain graph still declares it at 0.0, though
        // no node reads it there, because only the distortion node uses it.
        WorldVfxGraph.Builder graph = WorldVfxGraph.builder(Renderlib.id(refractive ? "vfx/preset/refractive_hologram" : "vfx/preset/hologram"))
                .parameter("scan_density", WorldVfxValue.scalar(9.0f))
                .parameter("scan_width", WorldVfxValue.scalar(0.20f))
                .parameter("scan_speed", WorldVfxValue.scalar(2.0f))
                .parameter("scan_strength", WorldVfxValue.scalar(0.45f))
                .parameter("noise_scale", WorldVfxValue.scalar(3.0f))
                .parameter("flicker_speed", WorldVfxValue.scalar(1.4f))
                .parameter("flicker_amount", WorldVfxValue.scalar(0.16f))
                .parameter("noise_seed", WorldVfxValue.scalar(0.0f))
                .parameter("rim_color", WorldVfxValue.color(RenderColor.CYAN))
                .parameter("rim_power", WorldVfxValue.scalar(2.4f))
                .parameter("rim_intensity", WorldVfxValue.scalar(0.65f))
                .parameter("dissolve_progress", WorldVfxValue.scalar(0.0f))
                .parameter("dissolve_edge_width", WorldVfxValue.scalar(0.06f))
                .parameter("dissolve_edge_color", WorldVfxValue.color(RenderColor.WHITE))
                .parameter("emission_intensity", WorldVfxValue.scalar(0.7f))
                .parameter("intersection_distance", WorldVfxValue.scalar(0.35f))
                .parameter("distortion_strength", WorldVfxValue.scalar(refractive ? 0.08f : 0.0f));
        // rim_color feeds this node as well as the rim and emission nodes, so changing that one
        // parameter recolors all three. The scan moves over REAL_TIME at scan_speed across
        // LOCAL_POSITION.
        graph.node("scan", WorldVfxNodes.scanlines(
                WorldVfxGraph.Source.input(WorldVfxEngineInput.MATERIAL_COLOR),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.LOCAL_POSITION),
                WorldVfxGraph.Source.parameter("scan_density"),
                WorldVfxGraph.Source.parameter("scan_width"),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.REAL_TIME),
                WorldVfxGraph.Source.parameter("scan_speed"),
                WorldVfxGraph.Source.parameter("rim_color"),
                WorldVfxGraph.Source.parameter("scan_strength")));
        // Besides its "color" output, flicker exposes a "noise" output. Both dissolve and
        // distortion reuse it, so those two effects follow one noise field shaped by noise_scale
        // and noise_seed.
        graph.node("flicker", WorldVfxNodes.noiseFlicker(
                WorldVfxGraph.Source.output("scan", "color"),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.LOCAL_POSITION),
                WorldVfxGraph.Source.parameter("noise_scale"),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.REAL_TIME),
                WorldVfxGraph.Source.parameter("flicker_speed"),
                WorldVfxGraph.Source.parameter("flicker_amount"),
                WorldVfxGraph.Source.parameter("noise_seed")));
        graph.node("rim", WorldVfxNodes.rim(
                WorldVfxGraph.Source.output("flicker", "color"),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.NORMAL),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.VIEW_DIRECTION),
                WorldVfxGraph.Source.parameter("rim_color"),
                WorldVfxGraph.Source.parameter("rim_power"),
                WorldVfxGraph.Source.parameter("rim_intensity")));
        // Dissolve yields both the "color" that becomes the graph color (plain variant) or
        // distortion input (refractive variant), and the "alpha" that the depth node then fades.
        graph.node("dissolve", WorldVfxNodes.dissolve(
                WorldVfxGraph.Source.output("rim", "color"),
                WorldVfxGraph.Source.output("flicker", "noise"),
                WorldVfxGraph.Source.parameter("dissolve_progress"),
                WorldVfxGraph.Source.parameter("dissolve_edge_width"),
                WorldVfxGraph.Source.parameter("dissolve_edge_color")));
        // The distortion node exists only in the refractive variant. It offsets by the shared
        // flicker noise at SCREEN_UV, scaled by distortion_strength.
        if (refractive) {
            graph.node("distortion", WorldVfxNodes.sceneDistortion(
                    WorldVfxGraph.Source.output("dissolve", "color"),
                    WorldVfxGraph.Source.input(WorldVfxEngineInput.SCREEN_UV),
                    WorldVfxGraph.Source.output("flicker", "noise"),
                    WorldVfxGraph.Source.parameter("distortion_strength")));
        }
        // Depth fade compares SCENE_DEPTH with SURFACE_DEPTH over intersection_distance (default
        // 0.35) and modulates the dissolve alpha. Its result is the graph's alpha in both
        // variants.
        graph.node("depth", WorldVfxNodes.depthFade(
                WorldVfxGraph.Source.output("dissolve", "alpha"),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.SCENE_DEPTH),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.SURFACE_DEPTH),
                WorldVfxGraph.Source.parameter("intersection_distance")));
        // Emission depends only on parameters, not on any other node's output.
        graph.node("emission", WorldVfxNodes.emission(
                WorldVfxGraph.Source.parameter("rim_color"),
                WorldVfxGraph.Source.parameter("emission_intensity")));
        // The color source must follow the same flag as the node declaration. Pointing at
        // "distortion" in the plain variant would name a node that was never added.
        return graph.output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output(refractive ? "distortion" : "dissolve", "color"))
                .output(WorldVfxGraph.Output.ALPHA, WorldVfxGraph.Source.output("depth", "alpha"))
                .output(WorldVfxGraph.Output.EMISSION, WorldVfxGraph.Source.output("emission", "emission"))
                .build();
    }
}
