/*
 * Works out which world renderer is active and reports which rendering capabilities may be used,
 * along with the chosen backend, fallback descriptions and failure messages. detect names the
 * renderer from the loaded Sodium and Iris mods, or from a system property override. It starts
 * from three portable capabilities and lets matching interop providers validate more. It then
 * applies mode, renderer and Iris rules in that order, so later removals win over earlier
 * additions, and derives the fallback list and backend from what remains. Errors from the Iris
 * probe and from providers are recorded as failure strings rather than thrown.
 */
package com.lannonia.api.world;

import com.lannonia.api.world.compat.IrisInteropAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** Detects the active world renderer and validates which rendering capabilities it supports. */
final class WorldCompatibility {
    private WorldCompatibility() {}

    static WorldRenderCompatibilityReport detect(RenderCompatibilityMode mode) {
        FabricLoader loader = FabricLoader.getInstance();
        boolean sodium = loader.isModLoaded("sodium");
        boolean iris = loader.isModLoaded("iris");
        // Both flags come from mod presence alone; for example, Sodium and Iris both loaded give
        // "Sodium + Iris", and neither loaded gives "Vanilla".
        String detected = sodium ? iris ? "Sodium + Iris" : "Sodium" : iris ? "Iris" : "Vanilla";
        String override = System.getProperty("renderlib.world.renderer");
        // A non-blank property replaces the detected name everywhere below, including provider
        // matching and the known-renderer test; a blank or unset value keeps the detected name.
        String renderer = override != null && !override.isBlank() ? override : detected;

        EnumSet<WorldRenderCapability> supported = EnumSet.of(
                WorldRenderCapability.PORTABLE_GEOMETRY,
                WorldRenderCapability.PORTABLE_TEXT,
                WorldRenderCapability.TEXTURES);
        ArrayList<String> fallbacks = new ArrayList<>();
        ArrayList<String> failures = new ArrayList<>();
        // Starts false and can only turn true afterwards, first from the Iris probe and then from
        // any matching provider through the OR below.
        boolean shaderPack = false;
        if (iris) {
            IrisInteropAdapter.Status irisStatus = IrisInteropAdapter.probe();
            shaderPack = irisStatus.shaderPackActive();
            if (!irisStatus.apiAvailable()) {
                failures.add("Iris public API probe failed: " + irisStatus.failureReason());
            }
        }

        List<WorldRenderInteropProvider> providers = new ArrayList<>();
        try {
            providers.addAll(loader.getEntrypoints("renderlib-world-interop", WorldRenderInteropProvider.class));
        } catch (RuntimeException error) {
            failures.add("Interop provider discovery failed: " + error.getMessage());
        }
        // Highest priority runs first. Order matters because each matched provider's shader-pack
        // flag is ORed in and passed to every later provider's probe; ArrayList.sort is stable, so
        // ties keep discovery order.
        providers.sort(Comparator.comparingInt(WorldRenderInteropProvider::priority).reversed());
        EnumSet<WorldRenderCapability> providerAdvanced = EnumSet.noneOf(WorldRenderCapability.class);
        for (WorldRenderInteropProvider provider : providers) {
            try {
                // A provider applies only when its id equals the renderer name ignoring case, or
                // is exactly "*".
                if (!provider.rendererId().equalsIgnoreCase(renderer) && !provider.rendererId().equals("*")) {
                    continue;
                }
                shaderPack |= provider.shaderPackActive();
                Set<WorldRenderCapability> validated = provider.validate(new WorldInteropProbe(renderer, mode, shaderPack));
                // A null result counts as validating nothing; an exception thrown by this provider
                // is recorded in the catch below and the loop moves on to the next provider.
                if (validated == null) continue;
                for (WorldRenderCapability capability : validated) {
                    // Non-advanced capabilities are accepted at once. Advanced ones from the
                    // implemented four are held back and join supported only outside SAFE mode.
                    // Any other advanced capability becomes a failure message.
                    if (!advanced(capability)) {
                        supported.add(capability);
                    } else if (implementedAdvanced(capability)) {
                        providerAdvanced.add(capability);
                    } else {
                        failures.add("Provider validated " + capability
                                + ", but this backend has no safe direct-pass implementation");
                    }
                }
            } catch (RuntimeException error) {
                failures.add("Interop provider " + provider.getClass().getName() + " failed: " + error.getMessage());
            }
        }

        // Matching is exact-case for "Vanilla" and "Iris" but a prefix test for Sodium names; any
        // provider with id "*" makes every renderer known, even if it validated nothing.
        boolean knownRenderer = renderer.equals("Vanilla") || renderer.startsWith("Sodium")
                || renderer.equals("Iris")
                || providers.stream().anyMatch(provider -> provider.rendererId().equals("*")
                        || provider.rendererId().equalsIgnoreCase(renderer));

        // The iris flag reflects mod presence, not the renderer name, so with Iris loaded these
        // four are never added here, even under an override name.
        if (mode != RenderCompatibilityMode.SAFE && knownRenderer && !iris) {
            supported.add(WorldRenderCapability.BLOOM);
            supported.add(WorldRenderCapability.VFX_GRAPHS);
            supported.add(WorldRenderCapability.SCENE_COLOR_SAMPLING);
            supported.add(WorldRenderCapability.SCENE_DEPTH_SAMPLING);
        }
        if (mode != RenderCompatibilityMode.SAFE) supported.addAll(providerAdvanced);
        if (mode == RenderCompatibilityMode.SAFE) {
            supported.removeIf(WorldCompatibility::advanced);
            failures.add("SAFE mode disables framebuffer-dependent passes");
        }
        if (!knownRenderer) {
            supported.removeIf(WorldCompatibility::advanced);
            failures.add("Unknown renderer replacement: advanced passes default to SAFE routing");
        }
        // packActive is an effectively final copy, because the lambda cannot capture shaderPack,
        // which is reassigned above. With a shader pack active every advanced capability is
        // removed; without one, only those a provider validated survive.
        if (iris) {
            boolean packActive = shaderPack;
            supported.removeIf(capability -> advanced(capability)
                    && (packActive || !providerAdvanced.contains(capability)));
            if (providerAdvanced.isEmpty()) {
                failures.add(shaderPack
                        ? "The active Iris shader pack did not validate RenderLib advanced world targets"
                        : "Iris targets were not explicitly validated; advanced passes are fail-closed");
            } else if (shaderPack) {
                failures.add("Active Iris shader packs force portable VFX and bloom fallbacks");
            }
        }
        // Each line describes one missing advanced capability. Nothing here ever adds instancing,
        // projected decals, soft particles or the screen-space outline, since they are advanced
        // but not among the implemented four, so those four lines appear on every call.
        if (!supported.contains(WorldRenderCapability.GPU_INSTANCING)) fallbacks.add("GPU instancing -> chunked portable submissions");
        if (!supported.contains(WorldRenderCapability.BLOOM)) fallbacks.add("Bloom -> disabled (no halo fallback)");
        if (!supported.contains(WorldRenderCapability.PROJECTED_DECALS)) fallbacks.add("Projected decal -> depth-tested oriented plane");
        if (!supported.contains(WorldRenderCapability.SOFT_PARTICLES)) fallbacks.add("Soft particles -> depth-tested billboards");
        if (!supported.contains(WorldRenderCapability.SCREEN_SPACE_OUTLINE)) fallbacks.add("Screen-space outline -> expanded geometry");
        if (!supported.contains(WorldRenderCapability.VFX_GRAPHS)) fallbacks.add("VFX graph -> declared portable material");
        if (!supported.contains(WorldRenderCapability.SCENE_COLOR_SAMPLING)) fallbacks.add("VFX scene color -> node fallback");
        if (!supported.contains(WorldRenderCapability.SCENE_DEPTH_SAMPLING)) fallbacks.add("VFX scene depth -> node fallback");

        // Example: Vanilla outside SAFE mode gains bloom and the other three added above, which
        // gives HYBRID_VALIDATED. Iris with an active shader pack loses every advanced capability,
        // which gives PORTABLE_SUBMITS. SAFE mode or an unknown renderer gives SAFE_FALLBACK.
        WorldRenderBackend backend = mode != RenderCompatibilityMode.SAFE && knownRenderer
                ? supported.stream().anyMatch(WorldCompatibility::advanced)
                        ? WorldRenderBackend.HYBRID_VALIDATED : WorldRenderBackend.PORTABLE_SUBMITS
                : WorldRenderBackend.SAFE_FALLBACK;
        return new WorldRenderCompatibilityReport(renderer, mode, backend, supported, fallbacks, failures);
    }

    /**
     * These eight capabilities are the ones that SAFE mode, an unknown renderer and the Iris rules
     * strip from the supported set; every other value counts as portable.
     */
    private static boolean advanced(WorldRenderCapability value) {
        return switch (value) {
            case GPU_INSTANCING, PROJECTED_DECALS, SOFT_PARTICLES, BLOOM,
                    SCREEN_SPACE_OUTLINE, VFX_GRAPHS,
                    SCENE_COLOR_SAMPLING, SCENE_DEPTH_SAMPLING -> true;
            default -> false;
        };
    }

    /**
     * These four are the only advanced capabilities a provider can enable here; validating any
     * other advanced capability yields a failure message instead.
     */
    private static boolean implementedAdvanced(WorldRenderCapability value) {
        return switch (value) {
            case BLOOM, VFX_GRAPHS, SCENE_COLOR_SAMPLING, SCENE_DEPTH_SAMPLING -> true;
            default -> false;
        };
    }
}
