/*
 * Decides how WorldRenderContext.finish sorts commands. translucent checks whether a material and
 * effect stack can yield non-opaque fragments, and bucket places beacon beams and such surfaces in
 * bucket 1, others in bucket 0. effectiveMaterial switches opaque blending to alpha blending for
 * those surfaces.
 */
package com.lannonia.api.world;

final class WorldRenderOrder {
    private WorldRenderOrder() { }

    /** Returns true when the composed material/effect output can contain non-opaque fragments. */
    static boolean translucent(WorldMaterial material, WorldEffectStack effects) {
        // See-through depth and dissolve, fade or scanline effects always count as translucent.
        if (material.translucent() || material.depthMode() == WorldDepthMode.SEE_THROUGH
            || effects.has(WorldEffectStack.Type.DISSOLVE)
            || effects.has(WorldEffectStack.Type.FADE)
            || effects.has(WorldEffectStack.Type.SCANLINES)) {
            return true;
        }
        WorldEffectStack.Effect pulse = effects.first(WorldEffectStack.Type.PULSE);
        // A pulse whose amount or secondary value is below 1 can lower opacity.
        if (pulse != null && (pulse.amount() < 1.0F || pulse.secondary() < 1.0F)) return true;
        WorldVfxMaterial vfx = material.vfx();
        if (vfx == null) return false;
        WorldVfxGraph graph = vfx.graph();
        WorldVfxGraph.Source alpha = graph.output(WorldVfxGraph.Output.ALPHA);
        // A non-constant alpha output cannot be proven opaque, so it is treated as translucent.
        if (!(alpha instanceof WorldVfxGraph.Constant constant)) return true;
        if (constant.value().components()[0] < 1.0F) return true;
        WorldVfxGraph.Source color = graph.output(WorldVfxGraph.Output.COLOR);
        // With constant alpha of at least 1, colour must come from the material colour input or be
        // a four-component constant whose fourth component is at least 1 to stay opaque.
        return !(color instanceof WorldVfxGraph.Engine engine && engine.input() == WorldVfxEngineInput.MATERIAL_COLOR)
            && !(color instanceof WorldVfxGraph.Constant value
                && value.value().components().length == 4
                && value.value().components()[3] >= 1.0F);
    }

    /** Promotes implicitly opaque blending when the final composed surface is translucent. */
    static WorldMaterial effectiveMaterial(WorldMaterial material, WorldEffectStack effects) {
        if (material.blendMode() != WorldBlendMode.OPAQUE || !translucent(material, effects)) return material;
        return material.toBuilder().blendMode(WorldBlendMode.ALPHA).build();
    }

    static WorldMaterial material(WorldDrawCommand command) {
        // Beacon beams fall back to the default material, so they tie on renderOrder and sort by
        // distance.
        return command instanceof WorldDrawCommand.Mesh mesh ? mesh.material()
            : command instanceof WorldDrawCommand.Text text ? text.material()
            : WorldMaterial.DEFAULT;
    }

    static WorldEffectStack effects(WorldDrawCommand command) {
        return command instanceof WorldDrawCommand.Mesh mesh ? mesh.effects()
            : command instanceof WorldDrawCommand.Text text ? text.effects()
            : WorldEffectStack.NONE;
    }

    static int bucket(WorldDrawCommand command) {
        return command instanceof WorldDrawCommand.BeaconBeam
            || translucent(material(command), effects(command)) ? 1 : 0;
    }
}
