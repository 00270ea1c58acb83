/*
 * Builds a render compatibility report from the requested mode, the mods that are loaded and the
 * interop providers registered under the "renderlib-world-interop" entrypoint. It starts from a
 * portable baseline and adds non-advanced capabilities advertised by providers. It adds built-in
 * advanced passes only outside SAFE mode, for a known renderer, when Iris is not loaded. It then
 * strips advanced capabilities for SAFE mode, for an unknown renderer, and under Iris unless a
 * provider validated them with no shader pack active. Any missing capability yields a fallback
 * reason. Provider and probe failures become diagnostics instead of exceptions.
 */
package com.lannonia.api.world;

import com.lannonia.api.world.compat.IrisInteropAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

final class WorldCompatibility {
   private WorldCompatibility() {
   }

   static WorldRenderCompatibilityReport detect(RenderCompatibilityMode mode) {
      FabricLoader loader = FabricLoader.getInstance();
      boolean sodium = loader.isModLoaded("sodium");
      boolean iris = loader.isModLoaded("iris");
      // The label is built from the Sodium and Iris checks. A non-blank `renderlib.world.renderer`
      // system property replaces it as the renderer name used for every match below.
      String detected = sodium ? (iris ? "Sodium + Iris" : "Sodium") : (iris ? "Iris" : "Vanilla");
      String property = System.getProperty("renderlib.world.renderer");
      String renderer = property != null && !property.isBlank() ? property : detected;

      // None of these three is classed as advanced, so no removal step below ever drops them.
      EnumSet<WorldRenderCapability> capabilities = EnumSet.of(
         WorldRenderCapability.PORTABLE_GEOMETRY, WorldRenderCapability.PORTABLE_TEXT, WorldRenderCapability.TEXTURES
      );
      List<String> reasons = new ArrayList<>();
      List<String> diagnosticReasons = new ArrayList<>();
      boolean activeShaderPack = false;
      // An Iris API probe failure is only recorded; `shaderPackActive` is still read from the
      // returned status.
      if (iris) {
         IrisInteropAdapter.Status irisStatus = IrisInteropAdapter.probe();
         activeShaderPack = irisStatus.shaderPackActive();
         if (!irisStatus.apiAvailable()) {
            diagnosticReasons.add("Iris public API probe failed: " + irisStatus.failureReason());
         }
      }
      List<WorldRenderInteropProvider> providers = new ArrayList<>();
      // If discovery throws, the message is kept as a diagnostic and detection continues with no
      // providers.
      try {
         providers.addAll(loader.getEntrypoints("renderlib-world-interop", WorldRenderInteropProvider.class));
      } catch (RuntimeException error) {
         diagnosticReasons.add("Interop provider discovery failed: " + error.getMessage());
      }

      // Providers are visited from highest priority to lowest. Because `activeShaderPack` is OR-ed
      // in as they go, a lower-priority provider's probe sees `true` if any earlier matching
      // provider reported an active pack.
      providers.sort(Comparator.comparingInt(WorldRenderInteropProvider::priority).reversed());
      EnumSet<WorldRenderCapability> providerAdvanced = EnumSet.noneOf(WorldRenderCapability.class);

      for (WorldRenderInteropProvider provider : providers) {
         try {
            // A provider applies when its rendererId equals the renderer name ignoring case, or is
            // exactly "*". Any exception it throws is caught per provider, so one failure does not
            // skip the others.
            if (provider.rendererId().equalsIgnoreCase(renderer) || provider.rendererId().equals("*")) {
               activeShaderPack |= provider.shaderPackActive();
               Set<WorldRenderCapability> advertised = provider.validate(new WorldInteropProbe(renderer, mode, activeShaderPack));
               if (advertised != null) {
                  // Non-advanced capabilities are added at once, whatever the mode. Advanced ones
                  // are held in `providerAdvanced` until the mode and renderer checks below.
                  // Advanced ones without a direct-pass implementation only produce a diagnostic.
                  for (WorldRenderCapability capability : advertised) {
                     if (advanced(capability)) {
                        if (implementedAdvanced(capability)) {
                           providerAdvanced.add(capability);
                        } else {
                           diagnosticReasons.add("Provider validated " + capability + ", but this backend has no safe direct-pass implementation");
                        }
                     } else {
                        capabilities.add(capability);
                     }
                  }
               }
            }
         } catch (RuntimeException error) {
            diagnosticReasons.add("Interop provider " + provider.getClass().getName() + " failed: " + error.getMessage());
         }
      }

      // A "*" provider makes any renderer name known. The `startsWith` test also covers "Sodium +
      // Iris".
      boolean knownRenderer = renderer.equals("Vanilla")
         || renderer.startsWith("Sodium")
         || renderer.equals("Iris")
         || providers.stream().anyMatch(provider -> provider.rendererId().equals("*") || provider.rendererId().equalsIgnoreCase(renderer));
      // The built-in advanced set is granted only outside SAFE mode, for a known renderer, and
      // only when Iris is not loaded.
      if (mode != RenderCompatibilityMode.SAFE && knownRenderer && !iris) {
         capabilities.add(WorldRenderCapability.BLOOM);
         capabilities.add(WorldRenderCapability.VFX_GRAPHS);
         capabilities.add(WorldRenderCapability.GPU_INSTANCING);
         capabilities.add(WorldRenderCapability.SCENE_COLOR_SAMPLING);
         capabilities.add(WorldRenderCapability.SCENE_DEPTH_SAMPLING);
      }

      if (mode != RenderCompatibilityMode.SAFE) {
         capabilities.addAll(providerAdvanced);
      }

      // SAFE mode ends with no advanced capability, whatever was advertised.
      if (mode == RenderCompatibilityMode.SAFE) {
         capabilities.removeIf(WorldCompatibility::advanced);
         diagnosticReasons.add("SAFE mode disables framebuffer-dependent passes");
      }

      // An unknown renderer loses advanced capabilities even when a provider validated them.
      if (!knownRenderer) {
         capabilities.removeIf(WorldCompatibility::advanced);
         diagnosticReasons.add("Unknown renderer replacement: advanced passes default to SAFE routing");
      }

      // Under Iris, an advanced capability survives only if a provider validated it and no shader
      // pack is active. For example, with no pack and a provider validating BLOOM, BLOOM stays and
      // VFX_GRAPHS is removed. `activePack` is an effectively final copy so the lambda can read
      // it.
      if (iris) {
         boolean activePack = activeShaderPack;
         capabilities.removeIf(capability -> advanced(capability) && (activePack || !providerAdvanced.contains(capability)));
         if (providerAdvanced.isEmpty()) {
            diagnosticReasons.add(
               activeShaderPack
                  ? "The active Iris shader pack did not validate RenderLib advanced world targets"
                  : "Iris targets were not explicitly validated; advanced passes are fail-closed"
            );
         } else if (activePack) {
            diagnosticReasons.add("Active Iris shader packs force portable VFX and bloom fallbacks");
         }
      }

      // Each advanced capability still missing adds one fallback line. PROJECTED_DECALS,
      // SOFT_PARTICLES and SCREEN_SPACE_OUTLINE can never be granted, so their three lines always
      // appear.
      if (!capabilities.contains(WorldRenderCapability.GPU_INSTANCING)) {
         reasons.add("GPU instancing -> chunked portable submissions");
      }

      if (!capabilities.contains(WorldRenderCapability.BLOOM)) {
         reasons.add("Bloom -> disabled (no halo fallback)");
      }

      if (!capabilities.contains(WorldRenderCapability.PROJECTED_DECALS)) {
         reasons.add("Projected decal -> depth-tested oriented plane");
      }

      if (!capabilities.contains(WorldRenderCapability.SOFT_PARTICLES)) {
         reasons.add("Soft particles -> depth-tested billboards");
      }

      if (!capabilities.contains(WorldRenderCapability.SCREEN_SPACE_OUTLINE)) {
         reasons.add("Screen-space outline -> expanded geometry");
      }

      if (!capabilities.contains(WorldRenderCapability.VFX_GRAPHS)) {
         reasons.add("VFX graph -> declared portable material");
      }

      if (!capabilities.contains(WorldRenderCapability.SCENE_COLOR_SAMPLING)) {
         reasons.add("VFX scene color -> node fallback");
      }

      if (!capabilities.contains(WorldRenderCapability.SCENE_DEPTH_SAMPLING)) {
         reasons.add("VFX scene depth -> node fallback");
      }

      // SAFE mode or an unknown renderer selects SAFE_FALLBACK. Otherwise the choice depends on
      // whether any advanced capability survived. For example, Iris with an active pack under a
      // known name ends with none, so it gets PORTABLE_SUBMITS.
      WorldRenderBackend backend = mode != RenderCompatibilityMode.SAFE && knownRenderer
         ? (capabilities.stream().anyMatch(WorldCompatibility::advanced) ? WorldRenderBackend.HYBRID_VALIDATED : WorldRenderBackend.PORTABLE_SUBMITS)
         : WorldRenderBackend.SAFE_FALLBACK;
      return new WorldRenderCompatibilityReport(renderer, mode, backend, capabilities, reasons, diagnosticReasons);
   }

   /**
    * Eight capabilities count as advanced. All other capabilities are treated as portable and are
    * never stripped.
    */
   private static boolean advanced(WorldRenderCapability capability) {
      return switch (capability) {
         case GPU_INSTANCING, PROJECTED_DECALS, SOFT_PARTICLES, BLOOM, SCREEN_SPACE_OUTLINE, VFX_GRAPHS, SCENE_COLOR_SAMPLING, SCENE_DEPTH_SAMPLING -> true;
         default -> false;
      };
   }

   /**
    * Five of the eight advanced capabilities can be taken from providers. The other three are only
    * ever reported as diagnostics.
    */
   private static boolean implementedAdvanced(WorldRenderCapability capability) {
      return switch (capability) {
         case GPU_INSTANCING, BLOOM, VFX_GRAPHS, SCENE_COLOR_SAMPLING, SCENE_DEPTH_SAMPLING -> true;
         default -> false;
      };
   }
}
