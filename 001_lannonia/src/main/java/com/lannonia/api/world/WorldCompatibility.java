/*
 * Chooses the world-render capabilities and the backend to report for a compatibility mode. It
 * looks at loaded Sodium and Iris mods, an optional renderer-name system property, an Iris probe,
 * and interop providers found as Fabric entrypoints. Three basic capabilities are always granted,
 * providers may add other basic ones, and BLOOM is the only advanced capability that can be added.
 * SAFE mode, an unknown renderer, or Iris without provider-validated bloom strips it again.
 * Failures in entrypoint discovery and in each provider are caught and recorded as restriction
 * text, and each missing advanced capability adds a fallback description.
 */
package com.lannonia.api.world;

import com.lannonia.api.world.compat.IrisInteropAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** @internal defensive detection and pass validation. */
final class WorldCompatibility {
    private WorldCompatibility() {}

    static WorldRenderCompatibilityReport detect(RenderCompatibilityMode mode) {
        FabricLoader loader = FabricLoader.getInstance();
        boolean sodium = loader.isModLoaded("sodium");
        boolean iris = loader.isModLoaded("iris");
        // Gives one of four labels; for example, both mods loaded yields "Sodium + Iris".
        String detected = sodium ? (iris ? "Sodium + Iris" : "Sodium") : iris ? "Iris" : "Vanilla";
        // A non-blank system property replaces the detected label, which changes both provider
        // matching and the known-renderer test below.
        String override = System.getProperty("renderlib.world.renderer");
        String renderer = override != null && !override.isBlank() ? override : detected;

        EnumSet<WorldRenderCapability> supported = EnumSet.of(
                WorldRenderCapability.PORTABLE_GEOMETRY,
                WorldRenderCapability.PORTABLE_TEXT,
                WorldRenderCapability.TEXTURES);
        ArrayList<String> fallbacks = new ArrayList<>();
        ArrayList<String> restrictions = new ArrayList<>();

        boolean shaderPack = false;
        if (iris) {
            IrisInteropAdapter.Status status = IrisInteropAdapter.probe();
            shaderPack = status.shaderPackActive();
            // A failed Iris API probe is only recorded; detection continues with shaderPack as the
            // probe reported it.
            if (!status.apiAvailable()) {
                restrictions.add("Iris public API probe failed: " + status.failureReason());
            }
        }

        List<WorldRenderInteropProvider> providers = new ArrayList<>();
        try {
            providers.addAll(loader.getEntrypoints(
                    "renderlib-world-interop", WorldRenderInteropProvider.class));
        } catch (RuntimeException error) {
            restrictions.add("Interop provider discovery failed: " + error.getMessage());
        }
        // Runs from highest priority down; the order matters because shaderPack accumulates, so a
        // later provider's probe sees a shader pack reported by any earlier one.
        providers.sort(Comparator.comparingInt(WorldRenderInteropProvider::priority).reversed());

        boolean providerBloom = false;
        for (WorldRenderInteropProvider provider : providers) {
            try {
                // A provider takes part when its id equals the renderer ignoring case, or when the
                // id is exactly "*".
                if (!provider.rendererId().equalsIgnoreCase(renderer)
                        && !provider.rendererId().equals("*")) {
                    continue;
                }
                shaderPack |= provider.shaderPackActive();
                Set<WorldRenderCapability> validated = provider.validate(
                        new WorldInteropProbe(renderer, mode, shaderPack));
                // A null set is treated as validating nothing.
                if (validated == null) {
                    continue;
                }
                for (WorldRenderCapability capability : validated) {
                    if (!advanced(capability)) {
                        supported.add(capability);
                    } else if (capability == WorldRenderCapability.BLOOM) {
                        providerBloom = true;
                    } else {
                        restrictions.add("Provider validated " + capability
                                + ", but this backend has no safe direct-pass implementation");
                    }
                }
            } catch (RuntimeException error) {
                restrictions.add("Interop provider " + provider.getClass().getName()
                        + " failed: " + error.getMessage());
            }
        }

        // The "Sodium" prefix also covers "Sodium + Iris". Any provider with id "*" makes every
        // renderer name known.
        boolean knownRenderer = renderer.equals("Vanilla")
                || renderer.startsWith("Sodium")
                || renderer.equals("Iris")
                || providers.stream().anyMatch(provider ->
                provider.rendererId().equals("*")
                        || provider.rendererId().equalsIgnoreCase(renderer));
        // For a known renderer without Iris outside SAFE mode, bloom is granted without any
        // provider; Vanilla with no providers ends up with BLOOM and HYBRID_VALIDATED.
        if (mode != RenderCompatibilityMode.SAFE && knownRenderer && !iris) {
            supported.add(WorldRenderCapability.BLOOM);
        }
        if (mode != RenderCompatibilityMode.SAFE && providerBloom) {
            supported.add(WorldRenderCapability.BLOOM);
        }
        // These removals run after every addition, so they override it: SAFE mode removes bloom
        // even when a provider validated it.
        if (mode == RenderCompatibilityMode.SAFE) {
            supported.removeIf(WorldCompatibility::advanced);
            restrictions.add("SAFE mode disables framebuffer-dependent passes");
        }
        if (!knownRenderer) {
            supported.removeIf(WorldCompatibility::advanced);
            restrictions.add(
                    "Unknown renderer replacement: advanced passes default to SAFE routing");
        }
        // Under Iris, only provider-validated bloom keeps advanced passes; the message depends on
        // whether a shader pack was reported.
        if (iris && !providerBloom) {
            supported.removeIf(WorldCompatibility::advanced);
            restrictions.add(shaderPack
                    ? "The active Iris shader pack did not validate RenderLib bloom targets"
                    : "Iris targets were not explicitly validated; advanced passes are fail-closed");
        }
        // This method never adds instancing, decals, soft particles or outlines, so those four
        // fallbacks are always listed; only the bloom entry varies.
        if (!supported.contains(WorldRenderCapability.GPU_INSTANCING)) {
            fallbacks.add("GPU instancing -> chunked portable submissions");
        }
        if (!supported.contains(WorldRenderCapability.BLOOM)) {
            fallbacks.add("Bloom -> disabled (no halo fallback)");
        }
        if (!supported.contains(WorldRenderCapability.PROJECTED_DECALS)) {
            fallbacks.add("Projected decal -> depth-tested oriented plane");
        }
        if (!supported.contains(WorldRenderCapability.SOFT_PARTICLES)) {
            fallbacks.add("Soft particles -> depth-tested billboards");
        }
        if (!supported.contains(WorldRenderCapability.SCREEN_SPACE_OUTLINE)) {
            fallbacks.add("Screen-space outline -> expanded geometry");
        }

        // SAFE mode or an unknown renderer always gives SAFE_FALLBACK; otherwise HYBRID_VALIDATED
        // if an advanced capability survived, else PORTABLE_SUBMITS.
        WorldRenderBackend backend = mode != RenderCompatibilityMode.SAFE && knownRenderer
                ? supported.stream().anyMatch(WorldCompatibility::advanced)
                ? WorldRenderBackend.HYBRID_VALIDATED
                : WorldRenderBackend.PORTABLE_SUBMITS
                : WorldRenderBackend.SAFE_FALLBACK;
        return new WorldRenderCompatibilityReport(
                renderer,
                mode,
                backend,
                supported,
                fallbacks,
                restrictions);
    }

    /**
     * These five capabilities are the advanced set; every other capability counts as basic and
     * survives all the removals above.
     */
    private static boolean advanced(WorldRenderCapability capability) {
        return switch (capability) {
            case GPU_INSTANCING, PROJECTED_DECALS, SOFT_PARTICLES,
                    BLOOM, SCREEN_SPACE_OUTLINE -> true;
            default -> false;
        };
    }
}
