/*
 * Derives new materials from existing ones: compose layers an outer material over an inner one,
 * and modulate applies an owner opacity and an instance tint. When the result carries a VFX graph,
 * each operation repeats its work on the VFX-free fallbacks and joins both results with
 * WorldMaterial.surfacePair, so the portable side stays in step with the direct one.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

final class WorldMaterialSurfaces {
    private WorldMaterialSurfaces() {}

    static WorldMaterial compose(WorldMaterial outer, WorldMaterial inner) {
        // The outer graph takes precedence; the inner graph is used only when the outer has none.
        WorldMaterial direct = composeSurface(
                outer, inner, outer.vfx() != null ? outer.vfx() : inner.vfx());
        if (direct.vfx() == null) {
            return direct;
        }
        // The side whose graph won is swapped for its fallback, so the portable surface is built
        // from graph-free inputs.
        WorldMaterial portable = outer.vfx() != null
                ? composeSurface(outer.portableFallback(), inner, null)
                : composeSurface(outer, inner.portableFallback(), null);
        return WorldMaterial.surfacePair(direct, portable);
    }

    private static WorldMaterial composeSurface(
            WorldMaterial outer,
            WorldMaterial inner,
            WorldVfxMaterial vfx) {
        // Depth, culling, lighting, sidedness and render order come from the outer material.
        // Opacities multiply, so 0.5 over 0.8 gives 0.4. An opaque outer over a translucent inner
        // takes the inner blend through coverageBlend.
        return outer.toBuilder()
                .paint(outer.paint().multiply(inner.paint()))
                .texture(inner.texture() != null ? inner.texture() : outer.texture())
                .opacity(outer.opacity() * inner.opacity())
                .blendMode(outer.blendMode() == WorldBlendMode.OPAQUE && inner.translucent()
                        ? coverageBlend(inner.blendMode()) : outer.blendMode())
                .vfx(vfx)
                .build();
    }

    static WorldMaterial modulate(
            WorldMaterial source,
            float ownerOpacity,
            RenderColor instanceColor) {
        RenderColor tint = instanceColor == null ? RenderColor.WHITE : instanceColor;
        // Negative opacity becomes 0. Values above 1 pass here and are clamped by the builder
        // after the multiplication.
        float opacity = Math.max(0f, ownerOpacity);
        // Full opacity with a white tint changes nothing, so the same instance is returned.
        if (opacity == 1f && tint.equals(RenderColor.WHITE)) {
            return source;
        }
        WorldMaterial direct = modulateSurface(source, opacity, tint);
        return source.vfx() == null
                ? direct
                : WorldMaterial.surfacePair(
                direct,
                modulateSurface(source.portableFallback(), opacity, tint));
    }

    private static WorldMaterial modulateSurface(
            WorldMaterial source,
            float opacity,
            RenderColor tint) {
        // The graph and any captured fallback carry over from toBuilder; a source opacity of 0.8
        // under an owner opacity of 0.5 gives 0.4.
        return source.toBuilder()
                .opacity(source.opacity() * opacity)
                .paint(tint.equals(RenderColor.WHITE)
                        ? source.paint()
                        : source.paint().multiply(WorldPaint.solid(tint)))
                .build();
    }

    /** An opaque inner blend becomes alpha blending; any other inner blend is kept. */
    private static WorldBlendMode coverageBlend(WorldBlendMode source) {
        return source == WorldBlendMode.OPAQUE ? WorldBlendMode.ALPHA : source;
    }
}
