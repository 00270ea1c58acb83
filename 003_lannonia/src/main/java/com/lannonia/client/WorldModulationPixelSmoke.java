/*
 * Runs a three-phase pixel check of opacity modulation in the world renderer. The constructor
 * builds one scene with ten subject quads, each combining color and opacity through a different
 * route: owner or part material, an LOD level, instance batches, a graph that fails to compile,
 * and graphs bound to a closed texture. Each subject has a plain reference quad above it, and a
 * black backdrop sits behind them all. Each phase seeks a paused animation to owner opacity 0, 0.5
 * or 1. tick then waits for a settled frame, capture screenshots it and checks projected pixels
 * and statistics, and its callback advances the phase or, after the third, writes the final report
 * and stops the client.
 */
package com.lannonia.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.world.InstanceBatch3D;
import com.lannonia.api.world.Model3D;
import com.lannonia.api.world.WorldAnimation;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldLighting;
import com.lannonia.api.world.WorldLodGroup;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldMesh;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldObject;
import com.lannonia.api.world.WorldRenderCapability;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldTimeSource;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Pixel evidence for effective-opacity modulation on the direct and fallback routes. */
final class WorldModulationPixelSmoke implements AutoCloseable {
  /**
   * Indexed by phase; phase n runs at owner opacity n * 0.5, so 0, 0.5 and 1.
   */
  private static final List<String> PHASES = List.of("opacity-zero", "opacity-half", "opacity-one");
  /**
   * A case index also selects its entry in COLORS and OPACITIES and its position from subject and
   * reference; cases 0 to 4 form the upper row and 5 to 9 the lower.
   */
  private static final List<String> CASES = List.of("model-owner", "model-part", "lod-owner", "instance-a", "instance-b",
      "compile-fallback", "runtime-single", "runtime-instance-a", "runtime-instance-b", "runtime-glow");
  private static final int[] COLORS = { 0xff80c040, 0xff6080c0, 0xff8060c0, 0xff804020,
      0xff2080c0, 0xffc04080, 0xff40c080, 0xff8040c0, 0xff4080c0, 0xff80c040 };
  /**
   * Part opacity per case; expected multiplies it by owner opacity, so case 1 in phase one gives
   * 0.75 * 0.5 = 0.375.
   */
  private static final float[] OPACITIES = { .50f, .75f, .75f, 1f, 1f, .75f, .50f, 1f, 1f, .50f };
  /**
   * Unlit, double-sided, depth-tested material that every other material here derives from, and
   * the fallback of all three VFX materials.
   */
  private static final WorldMaterial BASE = WorldMaterial.builder()
      .lighting(WorldLighting.UNLIT).cullMode(WorldCullMode.NONE).depthMode(WorldDepthMode.TEST_WRITE).build();
  private static final WorldEffectStack GLOW = WorldEffectStack.builder()
      .glow(RenderColor.WHITE, .08f, .40f).build();
  /**
   * Shared by every object passed to add; its playback stays paused and only moves through seek in
   * setPhase.
   */
  private static final WorldAnimation ANIMATION =
      WorldAnimation.effect(WorldTimeSource.GAME, 1.0, false, 0.0f, 1.0f);

  private final Minecraft client;
  private final Vec3 eye;
  private final Path directory;
  private final boolean direct;
  private final WorldScene scene;
  /**
   * Objects that setPhase seeks; the backdrop is never added here, so it stays black in every
   * phase.
   */
  private final List<WorldObject<?>> animated = new ArrayList<>();
  /**
   * Both lists grow across all phases and go whole into every report, so the last JSON holds each
   * phase's evidence.
   */
  private final List<Map<String, Object>> checkpoints = new ArrayList<>();
  private final List<Map<String, Object>> assertions = new ArrayList<>();
  private final List<RenderRegistration> registrations = new ArrayList<>();
  private final WorldMesh quad = quad(0.65, 0.65);
  private final AttemptTexture closedTexture;
  private final Identifier textureId = id("closed_user_texture");
  private final WorldVfxMaterial healthy;
  private final WorldVfxMaterial late;

  private int phase;
  private int waitTicks;
  private long phaseFrame;
  /**
   * Written by the extraction callback and compared with the captured frame and camera in the
   * frame-contract check.
   */
  private long extractionFrame;
  private Vec3 extractionCamera = Vec3.ZERO;
  /**
   * True while a screenshot callback is pending, which stops rendered from starting a second
   * capture.
   */
  private boolean readback;
  private boolean finished;

  /**
   * Needs client.player for its eye height. A zero FOV effect scale keeps the camera FOV at the 70
   * that rendered waits for and frame-contract requires.
   */
  WorldModulationPixelSmoke(Minecraft client, Vec3 player) {
    this.client = client;
    client.options.fovEffectScale().set(0.0D);
    eye = player.add(0.0D, client.player.getEyeHeight(), 0.0D);
    directory = Path.of(System.getProperty("renderlib.world.smoke.modulationCapture",
        "world-smoke/modulation")).toAbsolutePath().normalize();
    // Selects which branch of route-evidence and instance-plan applies: direct graph drawing or
    // material fallback only.
    direct = RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.VFX_GRAPHS);

    var image = new NativeImage(2, 2, true);
    for (var y = 0; y < 2; y++) {
      for (var x = 0; x < 2; x++) {
        image.setPixel(x, y, RenderColor.WHITE.argb());
      }
    }
    closedTexture = new AttemptTexture(image);
    client.getTextureManager().register(textureId, closedTexture);
    // Registered but closed, so direct bindings of this texture fail at draw time.
    closedTexture.close();

    // healthy has no nodes or texture, and late samples the closed texture so it can only fail at
    // draw time. compile reads its color from a node whose type id is never registered, and its
    // failure reason must name that id.
    healthy = WorldVfxMaterial.builder(WorldVfxGraph.builder(id("healthy")).build())
        .fallback(BASE).build();
    late = WorldVfxMaterial.builder(WorldVfxGraph.builder(id("late_failure")).build())
        .texture(textureId).fallback(BASE).build();
    var compile = WorldVfxMaterial.builder(WorldVfxGraph.builder(id("compile_failure"))
        .node("missing", id("unregistered_color"), Map.of())
        .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("missing", "color"))
        .build()).fallback(BASE).build();

    scene = RenderLibWorld.createScene(id("scene"));
    // Black 80 by 80 backdrop half a block behind the quads at z + 10, so any opacity below one
    // darkens toward black.
    scene.add(new Model3D(WorldModel.of(quad(80.0, 80.0),
            BASE.toBuilder().color(RenderColor.BLACK).build()))
        .material(BASE).position(eye.add(0.0D, 0.0D, 10.5D)));
    // In case 0 the part holds color and opacity and the owner holds the graph; case 1 swaps them;
    // case 2 wraps the case 0 split in a single LOD level.
    add(new Model3D(WorldModel.of(quad, part(0))).material(withGraph(healthy)).position(subject(0)));
    add(new Model3D(WorldModel.of(quad, withGraph(healthy))).material(part(1)).position(subject(1)));
    add(new WorldLodGroup().level(128.0, WorldModel.of(quad, part(2))).material(withGraph(healthy))
        .position(subject(2)));
    // Cases 3 and 4 share one batch whose model carries the healthy graph; their OPACITIES entries
    // are 1, so expected scales them by owner opacity alone.
    var firstGroup = new InstanceBatch3D(WorldModel.of(quad, withGraph(healthy)))
        .material(BASE.toBuilder().renderOrder(100).build());
    for (var index = 3; index <= 4; index++) {
      firstGroup.add(at(subject(index)), RenderColor.argb(COLORS[index]), index / 10.0f, 100 + index);
    }
    add(firstGroup);
    // Case 5 must fall back to BASE after its compile failure; cases 6, 7 and 8 (the last two as
    // one batch) and the glowing case 9 use the closed-texture graph.
    add(new Model3D(WorldModel.of(quad, part(5)))
        .material(withGraph(compile)).position(subject(5)));
    add(new Model3D(WorldModel.of(quad, part(6)))
        .material(withGraph(late)).position(subject(6)));
    var runtimeGroup = new InstanceBatch3D(WorldModel.of(quad, withGraph(late)))
        .material(BASE.toBuilder().renderOrder(110).build());
    for (var index = 7; index <= 8; index++) {
      runtimeGroup.add(at(subject(index)), RenderColor.argb(COLORS[index]), index / 10.0f, 100 + index);
    }
    add(runtimeGroup);
    add(new Model3D(WorldModel.of(quad, part(9))).material(withGraph(late))
        .position(subject(9)).effects(GLOW));

    // Each reference quad repeats its case's color and opacity on plain BASE, with glow only for
    // case 9, so the pair checks compare each route with the plain result.
    for (var index = 0; index < CASES.size(); index++) {
      add(new Model3D(WorldModel.of(quad, part(index))).material(BASE).position(reference(index))
          .effects(index == 9 ? GLOW : WorldEffectStack.NONE));
    }
    // frameId plus one is the frame being extracted; after that frame completes it should equal
    // the frame id read at capture.
    registrations.add(RenderLibWorld.register(context -> {
      extractionFrame = RenderLibWorld.stats().frameId() + 1L;
      extractionCamera = context.cameraPosition();
    }));
    // Starts at opacity zero and clears any screen, since an open screen keeps rendered from
    // capturing.
    setPhase(0);
    client.setScreen(null);
  }

  /**
   * Attaches the shared animation paused and tracks the object so every phase seek reaches it.
   */
  private void add(WorldObject<?> object) {
    object.animation(ANIMATION);
    object.animationPlayback().pause();
    animated.add(object);
    scene.add(object);
  }

  private static WorldMaterial withGraph(WorldVfxMaterial material) {
    return BASE.toBuilder().vfx(material).build();
  }

  private static WorldMaterial part(int index) {
    return BASE.toBuilder().color(RenderColor.argb(COLORS[index]))
        .opacity(OPACITIES[index]).build();
  }

  /**
   * Seeks every tracked object to owner opacity value * 0.5, then restarts the 30-frame settle
   * window and the timeout count.
   */
  private void setPhase(int value) {
    phase = value;
    float ownerOpacity = value * 0.5f;
    for (var object : animated) {
      object.animationPlayback().seek(ownerOpacity);
    }
    phaseFrame = RenderLibWorld.stats().frameId();
    waitTicks = 0;
  }

  /**
   * Counts ticks only while not finished; 900 ticks in one phase without a completed capture fails
   * the run, reporting the FOV because a wrong FOV keeps rendered waiting.
   */
  void tick(Minecraft ignored) {
    if (!finished && ++waitTicks > 900) {
      fail("Modulation phase timed out: " + PHASES.get(phase) + ", actualFov="
          + client.gameRenderer.getMainCamera().getFov());
    }
    rendered();
  }

  private void rendered() {
    // Captures only when no overlay or screen covers the world, 30 or more frames have passed
    // since the phase began, and the FOV is within 0.001 of 70.
    if (finished || readback || client.getOverlay() != null || client.screen != null) {
      return;
    }
    long frame = RenderLibWorld.stats().frameId();
    if (frame < phaseFrame + 30L
        || Math.abs(client.gameRenderer.getMainCamera().getFov() - 70.0f) >= 1.0E-3) {
      return;
    }
    // Set before capture so later ticks return early until the callback's client task clears it.
    readback = true;
    capture(frame);
  }

  /**
   * Everything the checks need is read on the client thread before the screenshot, so the callback
   * judges values from one frame. Each assertion throws on failure, the catch keeps only the
   * message, and the follow-up runs through client.execute.
   */
  private void capture(long renderedFrame) {
    int capturedPhase = phase;
    float ownerOpacity = capturedPhase * 0.5f;
    String label = PHASES.get(capturedPhase);
    Vec3 capturedCamera = client.gameRenderer.getMainCamera().position();
    Vec3 routeCamera = extractionCamera;
    long routeFrame = extractionFrame;
    Matrix4f capturedProjection = client.gameRenderer.getMainCamera()
        .getViewRotationProjectionMatrix(new Matrix4f());
    float capturedFov = client.gameRenderer.getMainCamera().getFov();
    WorldRenderStats capturedStats = RenderLibWorld.stats();
    WorldVfxStats capturedVfx = RenderLibWorld.vfxStats();
    WorldRenderCompatibilityReport capturedCompatibility = RenderLibWorld.compatibilityReport();
    Map<String, Object> irisProgram = WorldIrisProgramSmoke.snapshot();
    AttemptEvidence attempts = closedTexture.evidence();
    // Confirms that rendering left the shared authoring untouched: both fallbacks are still BASE,
    // neither has bindings, late still names the texture, and the manager still holds the closed
    // one.
    boolean sharedSpecs = healthy.fallback() == BASE && late.fallback() == BASE
        && healthy.bindings().values().isEmpty() && late.bindings().values().isEmpty()
        && late.texture(0).equals(textureId)
        && client.getTextureManager().getTexture(textureId) == closedTexture;
    Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
      String finishFailure = null;
      // try-with-resources frees the screenshot image on every path.
      try (image) {
        Files.createDirectories(directory);
        var file = directory.resolve(label + ".png");
        image.writeToFile(file);
        var checkpoint = new LinkedHashMap<String, Object>();
        checkpoint.put("phase", label);
        checkpoint.put("captureStage", "END_CLIENT_TICK_AFTER_COMPLETED_WORLD_FRAME");
        checkpoint.put("ownerOpacity", ownerOpacity);
        checkpoint.put("file", file.toString());
        checkpoint.put("frame", renderedFrame);
        checkpoint.put("extractionFrame", routeFrame);
        checkpoint.put("camera", capturedCamera);
        checkpoint.put("extractionCamera", routeCamera);
        checkpoint.put("fixtureOrigin", eye);
        checkpoint.put("projection", capturedProjection.get(new float[16]));
        checkpoint.put("verticalFovDegrees", capturedFov);
        checkpoint.put("viewportWidth", image.getWidth());
        checkpoint.put("viewportHeight", image.getHeight());
        checkpoint.put("compatibility", capturedCompatibility);
        checkpoint.put("stats", capturedStats);
        checkpoint.put("vfxStats", capturedVfx);
        checkpoint.put("irisProgram", irisProgram);
        checkpoints.add(checkpoint);

        // The frame shown must be the one extracted, seen from the fixture eye, at FOV 70.
        assertion(label + "/frame-contract", renderedFrame == routeFrame
            && capturedCamera.distanceTo(routeCamera) < 1.0E-3
            && capturedCamera.distanceTo(eye) < 1.0E-3
            && Math.abs(capturedFov - 70.0f) < 1.0E-3, checkpoint);
        // The 19 visible objects are the backdrop, eight subject objects (two of them batches
        // holding the four instances) and ten references; none may be culled.
        assertion(label + "/command-plan", capturedStats.commands() == 21
            && capturedStats.instances() == 4 && capturedStats.visibleObjects() == 19
            && capturedStats.culledObjects() == 0, Map.of("stats", capturedStats));
        boolean lateFailure = capturedCompatibility.failureReasons().stream()
            .anyMatch(reason -> reason.contains("late_failure")
                && reason.contains("Texture view does not exist"));
        boolean compileFailure = capturedCompatibility.failureReasons().stream()
            .anyMatch(reason -> reason.contains("compile_failure")
                && reason.contains("unregistered_color"));
        // Direct route: both failure reasons are reported, VFX stats and texture attempts belong
        // to the captured frame, and every texture view lookup failed, four in phases 0 and 1 and
        // three in phase 2. Fallback route: no VFX draws and no lookup ever.
        assertion(label + "/route-evidence", direct
                ? lateFailure && compileFailure && capturedVfx.frameId() == renderedFrame
                && capturedVfx.drawSubmissions() > 0 && attempts.frame() == renderedFrame
                && attempts.attempts() == (capturedPhase == 2 ? 3 : 4)
                && attempts.failures() == attempts.attempts()
                : capturedVfx.drawSubmissions() == 0
                && attempts.totalAttempts() == 0L,
            Map.of("lateFailure", lateFailure, "compileFailure", compileFailure,
                "compatibility", capturedCompatibility, "vfxStats", capturedVfx,
                "bindingAttempts", attempts));
        assertion(label + "/shared-authoring", sharedSpecs, Map.of("unchanged", sharedSpecs));
        // Instanced VFX draws covering at least two instances are required on the direct route in
        // phase 2 and forbidden in every other case.
        assertion(label + "/instance-plan", direct && capturedPhase == 2
                ? capturedVfx.instancedDraws() >= 1 && capturedVfx.drawnInstances() >= 2
                : capturedVfx.instancedDraws() == 0, Map.of("vfxStats", capturedVfx));
        // With bloom exactly two emitters are expected, matching the two GLOW users: subject 9 and
        // its reference.
        assertion(label + "/bloom-plan", capturedCompatibility.supports(WorldRenderCapability.BLOOM)
            ? capturedVfx.bloomEmitters() == 2 && capturedVfx.bloomPasses() > 0
            : capturedVfx.bloomEmitters() == 0 && capturedVfx.bloomPasses() == 0,
            Map.of("vfxStats", capturedVfx));
        // Samples a 3 by 3 grid near the top-left corner and counts pixels within 3 of the marker
        // color.
        int markers = 0;
        for (double sx : new double[] { 0.035, 0.045, 0.055 }) {
          for (double sy : new double[] { 0.065, 0.08, 0.095 }) {
            if (difference(image.getPixel((int) Math.floor(sx * image.getWidth()),
                (int) Math.floor(sy * image.getHeight())), 0xff20bf60) <= 3) {
              markers++;
            }
          }
        }
        boolean irisEnabled = Boolean.getBoolean("renderlib.world.smoke.modulationIrisEnabled");
        // Without an Iris snapshot the property must be off and no sample may match. With one, its
        // flags must match the property, it must show no error or fallback, and all nine samples
        // must match only when enabled.
        assertion(label + "/iris-plan", irisProgram.isEmpty()
            ? !irisEnabled && markers == 0
            : Boolean.TRUE.equals(irisProgram.get("apiAvailable"))
            && Boolean.valueOf(irisEnabled).equals(irisProgram.get("shaderPackActive"))
            && Boolean.valueOf(irisEnabled).equals(irisProgram.get("configuredEnabled"))
            && irisProgram.get("inspectionError") == null
            && irisProgram.get("storedError") == null
            && Boolean.FALSE.equals(irisProgram.get("fallback")) && markers == (irisEnabled ? 9 : 0),
            Map.of("markerMatches", markers, "enabled", irisEnabled, "irisProgram", irisProgram));

        for (var caseIndex = 0; caseIndex < CASES.size(); caseIndex++) {
          String prefix = label + "/" + CASES.get(caseIndex);
          var target = pixel(image, capturedCamera, capturedProjection,
              subject(caseIndex));
          var reference = pixel(image, capturedCamera, capturedProjection,
              reference(caseIndex));
          // Case color scaled by part opacity times owner opacity, then passed through the Iris
          // helper with the snapshot.
          int expected = WorldIrisProgramSmoke.opaqueGeometryExpectedColor(
              expected(caseIndex, ownerOpacity), irisProgram);
          // Glow counts only with bloom and a visible quad; bloom can brighten channels, so lit
          // replaces the tolerance test.
          boolean glow = caseIndex == 9 && capturedCompatibility.supports(WorldRenderCapability.BLOOM)
              && ownerOpacity > 0.0f;
          assertion(prefix + "/target-rgb", glow
              ? lit(target.argb(), expected) : difference(target.argb(), expected) <= 8,
              Map.of("pixel", target, "expectedArgb", expected, "tolerance", 8, "glow", glow));
          assertion(prefix + "/reference-rgb", glow
              ? lit(reference.argb(), expected) : difference(reference.argb(), expected) <= 8,
              Map.of("pixel", reference, "expectedArgb", expected, "tolerance", 8, "glow", glow));
          assertion(prefix + "/pair-rgb", difference(target.argb(), reference.argb()) <= 8,
              Map.of("target", target, "reference", reference, "tolerance", 8));
          // Offsets of 0.5 land 0.175 outside the 0.65 quad's edge, where glow spills; each target
          // rim must match the reference rim.
          if (caseIndex == 9) {
            for (int ray = 0; ray < 4; ray++) {
              Vec3 offset = switch (ray) {
                case 0 -> new Vec3(-0.50D, 0.0D, 0.0D);
                case 1 -> new Vec3(0.50D, 0.0D, 0.0D);
                case 2 -> new Vec3(0.0D, -0.50D, 0.0D);
                default -> new Vec3(0.0D, 0.50D, 0.0D);
              };
              var targetRim = pixel(image, capturedCamera, capturedProjection, subject(caseIndex).add(offset));
              var referenceRim = pixel(image, capturedCamera, capturedProjection, reference(caseIndex).add(offset));
              assertion(prefix + "/rim-pair-" + ray,
                  difference(targetRim.argb(), referenceRim.argb()) <= 8,
                  Map.of("target", targetRim, "reference", referenceRim, "tolerance", 8));
            }
          }
        }
        // Interim report after each passed phase, so its evidence survives a later failure.
        writeReport(false, null);
      } catch (Exception | AssertionError failure) {
        finishFailure = failure.toString();
      }
      String error = finishFailure;
      // Runs on the client thread: clears readback, then fails, advances to the next phase, or
      // finishes after phase 2.
      client.execute(() -> {
        readback = false;
        if (error != null) {
          fail(error);
          return;
        }
        if (capturedPhase < 2) {
          setPhase(capturedPhase + 1);
        } else {
          finished = true;
          try {
            writeReport(true, null);
          } catch (IOException failure) {
            fail(failure.toString());
          }
          Renderlib.LOGGER.info("RENDERLIB_SMOKE_PASS profile={} modulation=true assertions={} evidence={}",
              System.getProperty("renderlib.world.smoke.profile", "vanilla"), assertions.size(), directory);
          client.stop();
        }
      });
    });
  }

  /**
   * Columns at x offsets -6, -3, 0, 3, 6 and rows at y + 2 or - 2, 10 blocks ahead; case 7 sits at
   * (0, -2, 10) from the eye.
   */
  private Vec3 subject(int index) {
    return eye.add(-6 + (index % 5) * 3, index < 5 ? 2.0D : -2.0D, 10.0D);
  }

  /**
   * 1.1 above its subject, a 0.45 gap between the 0.65 quads; case 7's reference is at y - 0.9.
   */
  private Vec3 reference(int index) {
    return subject(index).add(0.0D, 1.1D, 0.0D);
  }

  /**
   * Premultiplies against the black backdrop with alpha forced opaque: case 0 in phase one has
   * alpha 0.5 * 0.5 = 0.25, so 0x80, 0xc0, 0x40 become 0x20, 0x30, 0x10, giving 0xff203010; phase
   * zero always gives 0xff000000.
   */
  private static int expected(int caseIndex, float ownerOpacity) {
    float alpha = OPACITIES[caseIndex] * ownerOpacity;
    int base = COLORS[caseIndex];
    return 0xff000000 | Math.round((base >>> 16 & 0xff) * alpha) << 16
        | Math.round((base >>> 8 & 0xff) * alpha) << 8
        | Math.round((base & 0xff) * alpha);
  }

  /**
   * Each channel may exceed base but fall at most 8 below it; alpha is ignored.
   */
  private static boolean lit(int actual, int base) {
    return (actual >>> 16 & 0xff) + 8 >= (base >>> 16 & 0xff)
        && (actual >>> 8 & 0xff) + 8 >= (base >>> 8 & 0xff)
        && (actual & 0xff) + 8 >= (base & 0xff);
  }

  /**
   * Largest per-channel gap, ignoring alpha: 0xff203010 against 0xff24300a gives max(4, 0, 6) = 6.
   */
  private static int difference(int actual, int expected) {
    return Math.max(Math.abs((actual >>> 16 & 0xff) - (expected >>> 16 & 0xff)), Math.max(
        Math.abs((actual >>> 8 & 0xff) - (expected >>> 8 & 0xff)),
        Math.abs((actual & 0xff) - (expected & 0xff))));
  }

  /**
   * Projects a world point relative to the camera to normalized device coordinates, then to pixels
   * with y flipped; NDC (0, 0) on 1920 by 1080 gives (960, 540).
   */
  private static Pixel pixel(NativeImage image, Vec3 camera, Matrix4f projection, Vec3 position) {
    Vec3 relative = position.subtract(camera);
    var clip = projection.transformProject(new Vector3f((float) relative.x,
        (float) relative.y, (float) relative.z));
    int x = (int) Math.floor((clip.x * 0.5d + 0.5d) * image.getWidth());
    int y = (int) Math.floor((0.5d - clip.y * 0.5d) * image.getHeight());
    // Rejects probes on or within one pixel of the border, so an off-screen point never reads a
    // clamped pixel.
    if (x < 1 || y < 1 || x >= image.getWidth() - 1 || y >= image.getHeight() - 1) {
      throw new AssertionError("Modulation probe lies outside actual framebuffer: " + x + "," + y);
    }
    return new Pixel(x, y, image.getPixel(x, y));
  }

  /**
   * A width by height rectangle centred on the origin in the z = 0 plane, two triangles, UVs from
   * 0 to 1.
   */
  private static WorldMesh quad(double width, double height) {
    var builder = WorldMesh.builder();
    Vec3 normal = new Vec3(0, 0, -1);
    int a = builder.vertex(new Vec3(-width / 2.0D, -height / 2.0D, 0), normal, 0, 0, RenderColor.WHITE);
    int b = builder.vertex(new Vec3(width / 2.0D, -height / 2.0D, 0), normal, 1, 0, RenderColor.WHITE);
    int c = builder.vertex(new Vec3(width / 2.0D, height / 2.0D, 0), normal, 1, 1, RenderColor.WHITE);
    int d = builder.vertex(new Vec3(-width / 2.0D, height / 2.0D, 0), normal, 0, 1, RenderColor.WHITE);
    return builder.triangle(a, b, c).triangle(a, c, d).build();
  }

  private static WorldTransform at(Vec3 position) {
    return WorldTransform.at(position.x, position.y, position.z);
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("renderlib-modulation-audit", path);
  }

  /**
   * Records the result before throwing so the failed entry appears in the report fail writes.
   */
  private void assertion(String name, boolean passed, Map<String, ?> evidence) {
    assertions.add(Map.of("name", name, "passed", passed, "evidence", evidence));
    if (!passed) {
      throw new AssertionError(name + ": " + evidence);
    }
  }

  /**
   * Overwrites the same JSON file each time, so it reflects the latest state of checkpoints and
   * assertions.
   */
  private void writeReport(boolean passed, String error) throws IOException {
    var report = new LinkedHashMap<String, Object>();
    report.put("schemaVersion", 1);
    report.put("requestId", System.getProperty("renderlib.world.smoke.modulationRequestId", ""));
    report.put("profile", System.getProperty("renderlib.world.smoke.profile", "vanilla"));
    report.put("capturedAt", Instant.now().toString());
    report.put("passed", passed);
    report.put("error", error);
    report.put("checkpoints", checkpoints);
    report.put("assertions", assertions);
    report.put("scope", "owner 0/.5/1, model/LOD/instance composition, compile selection, closed-texture late direct recovery, fallback glow parity");
    Files.createDirectories(directory);
    Files.writeString(directory.resolve("modulation-pixel-report.json"),
        new GsonBuilder().setPrettyPrinting().create().toJson(report));
  }

  /**
   * finished is set first so tick and rendered stop; the client is stopped even when writing
   * fails, and the exception still reaches the caller.
   */
  private void fail(String message) {
    finished = true;
    try {
      writeReport(false, message);
    } catch (IOException error) {
      Renderlib.LOGGER.error("Could not preserve modulation failure", error);
    } finally {
      client.stop();
    }
    throw new IllegalStateException("RenderLib modulation pixels failed: " + message);
  }

  /**
   * Marks the run finished so ticks stop, then releases the scene, the extraction callback and the
   * texture id.
   */
  @Override
  public void close() {
    finished = true;
    scene.close();
    registrations.forEach(RenderRegistration::close);
    client.getTextureManager().release(textureId);
  }

  private record Pixel(int x, int y, int argb) {
  }

  /**
   * frame, attempts and failures cover only the latest frame that looked up the view; the totals
   * span the whole run.
   */
  private record AttemptEvidence(long frame, int attempts, int failures, long totalAttempts,
      long totalFailures) {
  }

  /**
   * Counts texture view lookups per frame and in total, and which of them threw.
   */
  private static final class AttemptTexture extends DynamicTexture {
    private long attemptFrame = -1L;
    private int attempts;
    private int failures;
    private long totalAttempts;
    private long totalFailures;

    AttemptTexture(NativeImage image) {
      super(() -> "RenderLib disposable late-failure texture", image);
    }

    @Override
    public GpuTextureView getTextureView() {
      long frame = RenderLibWorld.stats().frameId();
      if (frame != attemptFrame) {
        attemptFrame = frame;
        attempts = 0;
        failures = 0;
      }
      attempts++;
      totalAttempts++;
      try {
        return super.getTextureView();
      } catch (IllegalStateException failed) {
        failures++;
        totalFailures++;
        throw failed;
      }
    }

    AttemptEvidence evidence() {
      return new AttemptEvidence(attemptFrame, attempts, failures, totalAttempts, totalFailures);
    }
  }
}
