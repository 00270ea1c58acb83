/*
 * Holds the built-in VFX node catalog in three parts: identifiers for each node type, factory
 * methods that bind graph sources to named input ports as NodeSpec records, and the matching
 * definitions with port types, costs, scene inputs and lowerers. The input names each factory uses
 * match the port names that definitions declares for the same id, so a spec built here lines up
 * with its definition. Each definition pairs a full lowerer with a fallback that passes inputs
 * through or emits constants.
 */
package com.lannonia.api.world;

import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class WorldVfxNodes {
    public static final Identifier UV_FLOW = Renderlib.id("vfx/uv_flow");
    public static final Identifier SCANLINES = Renderlib.id("vfx/scanlines");
    public static final Identifier NOISE_FLICKER = Renderlib.id("vfx/noise_flicker");
    public static final Identifier RIM = Renderlib.id("vfx/rim");
    public static final Identifier DISSOLVE = Renderlib.id("vfx/dissolve");
    public static final Identifier EMISSION = Renderlib.id("vfx/emission");
    public static final Identifier DEPTH_FADE = Renderlib.id("vfx/depth_fade");
    public static final Identifier SCENE_DISTORTION = Renderlib.id("vfx/scene_distortion");
    public static final Identifier TEXTURE_0 = Renderlib.id("vfx/texture_0");
    public static final Identifier TEXTURE_1 = Renderlib.id("vfx/texture_1");
    public static final Identifier TEXTURE_2 = Renderlib.id("vfx/texture_2");
    public static final Identifier TEXTURE_3 = Renderlib.id("vfx/texture_3");

    /**
     * Map.copyOf makes the inputs immutable, throws on a null name or source, and does not keep
     * the insertion order that spec built.
     */
    public record NodeSpec(Identifier type, Map<String, WorldVfxGraph.Source> inputs) {
        public NodeSpec { inputs = Map.copyOf(inputs); }
    }
    private WorldVfxNodes() {}
    public static NodeSpec uvFlow(WorldVfxGraph.Source uv, WorldVfxGraph.Source speed, WorldVfxGraph.Source time) {
        return spec(UV_FLOW, "uv", uv, "speed", speed, "time", time);
    }
    public static NodeSpec scanlines(WorldVfxGraph.Source base, WorldVfxGraph.Source position, WorldVfxGraph.Source density, WorldVfxGraph.Source width, WorldVfxGraph.Source time, WorldVfxGraph.Source speed, WorldVfxGraph.Source tint, WorldVfxGraph.Source strength) {
        return spec(SCANLINES, "base", base, "position", position, "density", density, "width", width, "time", time, "speed", speed, "tint", tint, "strength", strength);
    }
    public static NodeSpec noiseFlicker(WorldVfxGraph.Source base, WorldVfxGraph.Source position, WorldVfxGraph.Source scale, WorldVfxGraph.Source time, WorldVfxGraph.Source speed, WorldVfxGraph.Source amount, WorldVfxGraph.Source seed) {
        return spec(NOISE_FLICKER, "base", base, "position", position, "scale", scale, "time", time, "speed", speed, "amount", amount, "seed", seed);
    }
    public static NodeSpec rim(WorldVfxGraph.Source base, WorldVfxGraph.Source normal, WorldVfxGraph.Source view, WorldVfxGraph.Source tint, WorldVfxGraph.Source power, WorldVfxGraph.Source intensity) {
        return spec(RIM, "base", base, "normal", normal, "view", view, "tint", tint, "power", power, "intensity", intensity);
    }
    public static NodeSpec dissolve(WorldVfxGraph.Source base, WorldVfxGraph.Source noise, WorldVfxGraph.Source progress, WorldVfxGraph.Source edgeWidth, WorldVfxGraph.Source edgeColor) {
        return spec(DISSOLVE, "base", base, "noise", noise, "progress", progress, "edge_width", edgeWidth, "edge_color", edgeColor);
    }
    public static NodeSpec emission(WorldVfxGraph.Source color, WorldVfxGraph.Source intensity) {
        return spec(EMISSION, "color", color, "intensity", intensity);
    }
    public static NodeSpec depthFade(WorldVfxGraph.Source alpha, WorldVfxGraph.Source sceneDepth, WorldVfxGraph.Source surfaceDepth, WorldVfxGraph.Source distance) {
        return spec(DEPTH_FADE, "alpha", alpha, "scene_depth", sceneDepth, "surface_depth", surfaceDepth, "distance", distance);
    }
    public static NodeSpec sceneDistortion(WorldVfxGraph.Source base, WorldVfxGraph.Source uv, WorldVfxGraph.Source noise, WorldVfxGraph.Source strength) {
        return spec(SCENE_DISTORTION, "base", base, "uv", uv, "noise", noise, "strength", strength);
    }
    /**
     * Slots 0..3 select TEXTURE_0..TEXTURE_3; any other slot, such as 4 or -1, throws before a
     * spec is built.
     */
    public static NodeSpec texture(int slot, WorldVfxGraph.Source uv) {
        return spec(switch(slot){case 0->TEXTURE_0;case 1->TEXTURE_1;case 2->TEXTURE_2;case 3->TEXTURE_3;default->throw new IllegalArgumentException("VFX texture slot must be 0..3");}, "uv", uv);
    }

    /**
     * Each call builds new objects for all twelve built-in definitions. Emission, for example,
     * outputs rgb(color) * intensity as a VEC3, or a zero vec3 in its fallback.
     */
    static List<WorldVfxNodeDefinition> definitions() {
        // Shared fallback for nodes whose only output is color; it forwards base unchanged.
        WorldVfxNodeDefinition.Lowerer identityColor = (b, i) -> Map.of("color", i.get("base"));
        // UV flow builds uv + speed * time, so uv (0.2, 0.3), speed (0.1, 0) and time 5 give (0.7,
        // 0.3). Its fallback leaves uv unshifted.
        return List.of(
                def(UV_FLOW, WorldVfxStage.FRAGMENT, in("uv", WorldVfxValueType.VEC2, "speed", WorldVfxValueType.VEC2, "time", WorldVfxValueType.FLOAT), out("uv", WorldVfxValueType.VEC2), Set.of(), 2, (b, i) -> Map.of("uv", b.add(i.get("uv"), b.multiply(i.get("speed"), i.get("time")))), (b, i) -> Map.of("uv", i.get("uv"))),
                textureDefinition(TEXTURE_0, 0), textureDefinition(TEXTURE_1, 1), textureDefinition(TEXTURE_2, 2), textureDefinition(TEXTURE_3, 3),
                def(SCANLINES, WorldVfxStage.FRAGMENT, in("base", WorldVfxValueType.COLOR, "position", WorldVfxValueType.VEC3, "density", WorldVfxValueType.FLOAT, "width", WorldVfxValueType.FLOAT, "time", WorldVfxValueType.FLOAT, "speed", WorldVfxValueType.FLOAT, "tint", WorldVfxValueType.COLOR, "strength", WorldVfxValueType.FLOAT), out("color", WorldVfxValueType.COLOR), Set.of(), 6, (b, i) -> {
                    // The lines repeat along the y component of position, which is index 1.
                    var y = b.component(i.get("position"), 1);
                    // The built expression is 0.5 + 0.5 * sin(y * density + time * speed), which
                    // keeps the wave in 0..1 before it reaches smoothstep.
                    var wave = b.add(b.scalar(.5f), b.multiply(b.scalar(.5f), b.sin(b.add(b.multiply(y, i.get("density")), b.multiply(i.get("time"), i.get("speed"))))));
                    // Only the top of the wave becomes a line. With width 0.2 the edges are 0.8
                    // and 1, so line rises from 0 at wave 0.8 to full at wave 1.
                    var line = b.smoothstep(b.subtract(b.scalar(1f), i.get("width")), b.scalar(1f), wave);
                    var amount = b.multiply(line, i.get("strength"));
                    // Base is darkened by 1 - strength * 0.65, so strength 1 leaves 0.35 of base
                    // and strength 0 leaves base as is. Tint is then mixed in by line * strength.
                    var muted = b.multiply(i.get("base"), b.subtract(b.scalar(1f), b.multiply(i.get("strength"), b.scalar(.65f))));
                    return Map.of("color", b.mix(muted, i.get("tint"), amount));
                }, identityColor),
                def(NOISE_FLICKER, WorldVfxStage.FRAGMENT, in("base", WorldVfxValueType.COLOR, "position", WorldVfxValueType.VEC3, "scale", WorldVfxValueType.FLOAT, "time", WorldVfxValueType.FLOAT, "speed", WorldVfxValueType.FLOAT, "amount", WorldVfxValueType.FLOAT, "seed", WorldVfxValueType.FLOAT), out("color", WorldVfxValueType.COLOR, "alpha", WorldVfxValueType.FLOAT, "noise", WorldVfxValueType.FLOAT), Set.of(), 8, (b, i) -> {
                    // The noise sample point is position * scale shifted by time * speed, so the
                    // pattern scrolls as time advances; seed goes to noise3 separately.
                    var p = b.add(b.multiply(i.get("position"), i.get("scale")), b.multiply(i.get("time"), i.get("speed")));
                    var n = b.noise3(p, i.get("seed"));
                    // alpha is 1 - noise * amount clamped to 0..1, so noise 0.8 and amount 0.5
                    // give 0.6. Color is base scaled by alpha, and the raw noise is a third
                    // output. The fallback gives base, alpha 1 and noise 0.5.
                    var alpha = b.clamp(b.subtract(b.scalar(1f), b.multiply(n, i.get("amount"))), b.scalar(0f), b.scalar(1f));
                    return Map.of("color", b.multiply(i.get("base"), alpha), "alpha", alpha, "noise", n);
                }, (b, i) -> Map.of("color", i.get("base"), "alpha", b.scalar(1f), "noise", b.scalar(.5f))),
                def(RIM, WorldVfxStage.FRAGMENT, in("base", WorldVfxValueType.COLOR, "normal", WorldVfxValueType.VEC3, "view", WorldVfxValueType.VEC3, "tint", WorldVfxValueType.COLOR, "power", WorldVfxValueType.FLOAT, "intensity", WorldVfxValueType.FLOAT), out("color", WorldVfxValueType.COLOR, "rim", WorldVfxValueType.FLOAT), Set.of(), 7, (b, i) -> {
                    // facing is the dot product of the normalized normal and view, floored at 0 so
                    // that back-facing results do not go negative.
                    var facing = b.max(b.dot(b.normalize(i.get("normal")), b.normalize(i.get("view"))), b.scalar(0f));
                    // rim is (1 - facing)^power * intensity, so facing 0.5, power 2 and intensity
                    // 1 give 0.25. It is added to base as tint * rim and is also output on its
                    // own. The fallback adds no rim.
                    var rim = b.multiply(b.pow(b.subtract(b.scalar(1f), facing), i.get("power")), i.get("intensity"));
                    return Map.of("color", b.add(i.get("base"), b.multiply(i.get("tint"), rim)), "rim", rim);
                }, (b, i) -> Map.of("color", i.get("base"), "rim", b.scalar(0f))),
                def(DISSOLVE, WorldVfxStage.FRAGMENT, in("base", WorldVfxValueType.COLOR, "noise", WorldVfxValueType.FLOAT, "progress", WorldVfxValueType.FLOAT, "edge_width", WorldVfxValueType.FLOAT, "edge_color", WorldVfxValueType.COLOR), out("color", WorldVfxValueType.COLOR, "alpha", WorldVfxValueType.FLOAT), Set.of(), 5, (b, i) -> {
                    // The band spans progress ± edge_width, so progress 0.5 and edge_width 0.1
                    // give a band of 0.4..0.6.
                    var start = b.subtract(i.get("progress"), i.get("edge_width"));
                    var end = b.add(i.get("progress"), i.get("edge_width"));
                    // In that example alpha rises from 0 at noise 0.4 to 1 at noise 0.6.
                    var alpha = b.smoothstep(start, end, i.get("noise"));
                    // edge is 1 at noise at or below start and falls to 0 by progress. So noise
                    // 0.4 shows edge_color fully, while noise 0.5 or above shows base. The
                    // fallback keeps base fully opaque.
                    var edge = b.subtract(b.scalar(1f), b.smoothstep(start, i.get("progress"), i.get("noise")));
                    return Map.of("color", b.mix(i.get("base"), i.get("edge_color"), edge), "alpha", alpha);
                }, (b, i) -> Map.of("color", i.get("base"), "alpha", b.scalar(1f))),
                def(EMISSION, WorldVfxStage.FRAGMENT, in("color", WorldVfxValueType.COLOR, "intensity", WorldVfxValueType.FLOAT), out("emission", WorldVfxValueType.VEC3), Set.of(), 2, (b, i) -> Map.of("emission", b.multiply(b.rgb(i.get("color")), i.get("intensity"))), (b, i) -> Map.of("emission", b.vec3(0f, 0f, 0f))),
                def(DEPTH_FADE, WorldVfxStage.FRAGMENT, in("alpha", WorldVfxValueType.FLOAT, "scene_depth", WorldVfxValueType.FLOAT, "surface_depth", WorldVfxValueType.FLOAT, "distance", WorldVfxValueType.FLOAT), out("alpha", WorldVfxValueType.FLOAT), Set.of(WorldVfxSceneInput.DEPTH), 5, (b, i) -> {
                    // soft is (scene_depth - surface_depth) / distance clamped to 0..1, so depths
                    // 10 and 9.5 with distance 1 give 0.5, which halves alpha. This node declares
                    // the DEPTH scene input, and its fallback returns alpha unchanged.
                    var soft = b.clamp(b.divide(b.subtract(i.get("scene_depth"), i.get("surface_depth")), i.get("distance")), b.scalar(0f), b.scalar(1f));
                    return Map.of("alpha", b.multiply(i.get("alpha"), soft));
                }, (b, i) -> Map.of("alpha", i.get("alpha"))),
                def(SCENE_DISTORTION, WorldVfxStage.FRAGMENT, in("base", WorldVfxValueType.COLOR, "uv", WorldVfxValueType.VEC2, "noise", WorldVfxValueType.FLOAT, "strength", WorldVfxValueType.FLOAT), out("color", WorldVfxValueType.COLOR), Set.of(WorldVfxSceneInput.COLOR), 8, (b, i) -> {
                    // offset is (noise - 0.5) * strength, which centres it on zero; noise 0.7 and
                    // strength 0.1 give 0.02, added to uv before sceneColor samples. This node
                    // declares the COLOR scene input.
                    var offset = b.multiply(b.subtract(i.get("noise"), b.scalar(.5f)), i.get("strength"));
                    var sampled = b.sceneColor(b.add(i.get("uv"), offset));
                    // strength is also the mix weight, so strength 0 returns base and strength 1
                    // returns the sampled scene color.
                    return Map.of("color", b.mix(i.get("base"), sampled, i.get("strength")));
                }, identityColor));
    }

    /**
     * Texture nodes differ only in id and slot. The lowerer captures the slot, and the fallback
     * outputs opaque white vec4(1, 1, 1, 1).
     */
    private static WorldVfxNodeDefinition textureDefinition(Identifier id, int slot) {
        return def(id, WorldVfxStage.FRAGMENT, in("uv", WorldVfxValueType.VEC2), out("color", WorldVfxValueType.COLOR), Set.of(), 4, (b, i) -> Map.of("color", b.texture(slot, i.get("uv"))), (b, i) -> Map.of("color", b.vec4(1f, 1f, 1f, 1f)));
    }

    /**
     * values must alternate a port name and a Source. An odd count throws
     * ArrayIndexOutOfBoundsException, a wrong type throws ClassCastException, and a repeated name
     * keeps the last source.
     */
    private static NodeSpec spec(Identifier id, Object... values) {
        var inputs = new LinkedHashMap<String, WorldVfxGraph.Source>();
        for (int i = 0; i < values.length; i += 2) inputs.put((String) values[i], (WorldVfxGraph.Source) values[i + 1]);
        return new NodeSpec(id, inputs);
    }
    private static WorldVfxNodeDefinition def(Identifier id, WorldVfxStage stage, List<WorldVfxPort> inputs, List<WorldVfxPort> outputs, Set<WorldVfxSceneInput> scene, int cost, WorldVfxNodeDefinition.Lowerer lowerer, WorldVfxNodeDefinition.Lowerer fallback) {
        return new WorldVfxNodeDefinition(id, stage, inputs, outputs, scene, cost, lowerer, fallback);
    }
    private static List<WorldVfxPort> in(Object... values) { return ports(values); }
    private static List<WorldVfxPort> out(Object... values) { return ports(values); }
    /**
     * Uses the same alternating layout as spec, with name and value type pairs, and returns an
     * immutable port list; in and out only label the argument roles in definitions.
     */
    private static List<WorldVfxPort> ports(Object... values) {
        var result = new ArrayList<WorldVfxPort>();
        for (int i = 0; i < values.length; i += 2) result.add(new WorldVfxPort((String) values[i], (WorldVfxValueType) values[i + 1]));
        return List.copyOf(result);
    }
}
