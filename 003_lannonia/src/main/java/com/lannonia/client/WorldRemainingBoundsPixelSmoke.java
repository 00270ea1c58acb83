/*
 * Runs a two-phase pixel smoke test of world-render admission: subjects whose raw bounds lie
 * outside the view must still draw on the first frame they are enabled, beside on-screen reference
 * copies. The subjects are graph-offset instances, outline and Fresnel edges, and a waypoint image
 * and label. The constructor builds an enabled reference scene, a disabled subject scene and a
 * render callback that prewarms the two graph materials. rendered() runs after each main level
 * pass, waits on frame count, FOV and open screens, and passes one frame to capture(). capture()
 * screenshots that frame, checks timing, stats, bounds rejection and sampled colors, writes a JSON
 * report, then on the main thread either arms phase one or finishes and stops the client.
 */
package com.lannonia.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.world.InstanceBatch3D;
import com.lannonia.api.world.Model3D;
import com.lannonia.api.world.Text3D;
import com.lannonia.api.world.Waypoint3D;
import com.lannonia.api.world.WorldBounds;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldDistanceScaling;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldLighting;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldMesh;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldRenderCapability;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxNodeDefinition;
import com.lannonia.api.world.WorldVfxPort;
import com.lannonia.api.world.WorldVfxStage;
import com.lannonia.api.world.WorldVfxStats;
import com.lannonia.api.world.WorldVfxValueType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Owns the scenes, registrations and texture it creates, and releases them together in close().
 */
final class WorldRemainingBoundsPixelSmoke implements AutoCloseable {
    /**
     * Indexed by the field phase: 0 captures the prewarmed frame with subjects disabled, 1
     * captures the frame right after subjects are enabled.
     */
    private static final List<String> PHASES = List.of("prewarm-ready", "first-admission");
    /**
     * Case index i throughout uses CASES.get(i), COLORS[i], rawBounds.get(i) and the
     * source/target/reference positions for i.
     */
    private static final List<String> CASES = List.of("instance-finite", "instance-unbounded", "outline",
            "fresnel", "waypoint-image", "waypoint-label");
    private static final RenderColor[] COLORS = {RenderColor.RED, RenderColor.BLUE, RenderColor.GREEN,
            RenderColor.MAGENTA, RenderColor.CYAN, RenderColor.YELLOW};
    /**
     * Unlit, two-sided and depth-tested, so sampled colors equal the material color with no
     * shading or facing loss.
     */
    private static final WorldMaterial BASE = WorldMaterial.builder().lighting(WorldLighting.UNLIT)
            .cullMode(WorldCullMode.NONE).depthMode(WorldDepthMode.TEST_WRITE).build();
    private static final Identifier IMAGE = Identifier.fromNamespaceAndPath("renderlib-bounds-audit", "white");
    private record Pixel(int x, int y, int argb) {
    }
    private record Region(int x, int y, int width, int height, int matches) {
    }

    private final Minecraft client;
    private final Path directory;
    private final Vec3 eye;
    private final boolean direct;
    private final WorldScene references;
    private final WorldScene subjects;
    private final List<RenderRegistration> registrations = new ArrayList<>();
    private final List<WorldBounds> rawBounds = new ArrayList<>();
    private final List<Map<String, Object>> checkpoints = new ArrayList<>();
    private final List<Map<String, Object>> assertions = new ArrayList<>();
    /**
     * Indices 0 and 1 only: 0 has a constant offset with a finite displacement, 1 routes its
     * offset through the pass-through node, which the displacement-kind assertion expects to
     * report as unbounded.
     */
    private final WorldMaterial[] graphMaterials = new WorldMaterial[2];
    /**
     * Shared 0.75 x 0.75 quad in the XY plane, used by the instance cases, their references and
     * the warm-up draws.
     */
    private final WorldMesh quad = quad(0.75, 0.75, new Vec3(0.0, 0.0, -1.0), false);
    private final long startFrame;
    /**
     * Frame id the render callback expects to be drawing; capture() requires it to equal the
     * captured frame.
     */
    private long extractionFrame;
    /**
     * -1 until subjects are enabled, then the frame on which rendered() armed them; phase 1 must
     * capture exactly the next frame.
     */
    private long armedFrame = -1L;
    private Vec3 extractionCamera = Vec3.ZERO;
    private int phase;
    /**
     * Counts ticks since start or since the last good capture; reset after each capture so each
     * phase gets its own 900-tick window.
     */
    private int waitTicks;
    /**
     * While true, the render callback draws the warm-up meshes; cleared when subjects are enabled.
     */
    private boolean warming = true;
    /**
     * Set by the phase-0 continuation so the next unobscured rendered() call enables subjects
     * rather than capturing.
     */
    private boolean armPending;
    /**
     * True while a screenshot callback is pending; blocks rendered() so no second capture or arm
     * happens meanwhile.
     */
    private boolean readback;
    /**
     * Once set, tick() and rendered() do nothing; set by fail(), close() and a successful final
     * capture.
     */
    private boolean finished;

    WorldRemainingBoundsPixelSmoke(Minecraft client, Vec3 initialPlayer) {
        this.client = client;
        // Disables FOV effects so the camera FOV settles at exactly 70 degrees, which phase 0
        // waits for and every checkpoint asserts.
        client.options.fovEffectScale().set(0.0D);
        this.eye = initialPlayer.add(0.0D, client.player.getEyeHeight(), 0.0D);
        this.directory = Path.of(System.getProperty(
                "renderlib.world.smoke.remainingBoundsCapture", "world-smoke/remaining-bounds"))
                .toAbsolutePath().normalize();
        // When VFX graphs are unsupported, the graph materials render through their cyan fallback
        // without the offset, so the expectations for cases 0 and 1 switch on this flag.
        this.direct = RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.VFX_GRAPHS);
        // 2 x 2 all-white texture registered under IMAGE so the waypoint image takes exactly its
        // cyan tint.
        NativeImage white = new NativeImage(2, 2, true);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                white.setPixel(x, y, RenderColor.WHITE.argb());
            }
        }
        client.getTextureManager().register(IMAGE,
                new DynamicTexture(
                        () -> "RenderLib bounds audit white", white));
        // Vertex-stage node that copies input "value" to output "offset" for case 1.
        Identifier node = id("unknown_offset");
        registrations.add(RenderLibWorld.vfx().register(new WorldVfxNodeDefinition(node, WorldVfxStage.VERTEX,
                List.of(new WorldVfxPort("value", WorldVfxValueType.VEC3)),
                List.of(new WorldVfxPort("offset", WorldVfxValueType.VEC3)), Set.of(), 1,
                (ir, input) -> Map.of("offset", input.get("value")),
                (ir, input) -> Map.of("offset", input.get("value")))));
        this.references = RenderLibWorld.createScene(id("references"));
        // Subjects start disabled so phase 0 sees only references and warm-up draws; rendered()
        // enables them when arming.
        this.subjects = RenderLibWorld.createScene(id("subjects")).enabled(false);
        // 80 x 80 black backdrop at depth 10.5, just behind the plane z = 10 that every subject
        // and reference uses, so empty sample points read black.
        references.add(new Model3D(WorldModel.of(
                quad(80.0, 80.0, new Vec3(0.0, 0.0, -1.0), false),
                BASE.toBuilder().color(RenderColor.BLACK).build())).material(BASE)
                .position(eye.add(0.0, 0.0, 10.5)));
        for (int index = 0; index < 2; index++) {
            var graph = WorldVfxGraph.builder(id(CASES.get(index)));
            // The constant offset is target minus source on x: -22 for case 0 (20 to -2) and 20
            // for case 1 (-20 to 0).
            WorldVfxGraph.Source offset = WorldVfxGraph.Source.vec3((float) instanceOffset(index), 0.0F, 0.0F);
            // Case 1 feeds the constant through the node, so the graph output comes from a node
            // rather than a literal.
            if (index == 1) {
                graph.node("offset", node, Map.of("value", offset));
                offset = WorldVfxGraph.Source.output("offset", "offset");
            }
            // The fallback is plain cyan with no offset; without graph support the instance stays
            // off-screen at its source.
            graphMaterials[index] = BASE.toBuilder().vfx(WorldVfxMaterial.builder(graph
                    .output(WorldVfxGraph.Output.POSITION_OFFSET, offset)
                    .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.color(COLORS[index]))
                    .build()).fallback(BASE.toBuilder().color(RenderColor.CYAN).build()).build()).build();
            InstanceBatch3D batch = new InstanceBatch3D(WorldModel.of(quad, graphMaterials[index]))
                    .material(BASE);
            // Placed at the off-screen source; only the graph offset can bring it to its target.
            batch.add(WorldTransform.at(source(index).x, source(index).y, source(index).z),
                    RenderColor.WHITE, 0.30F, 101 + index);
            subjects.add(batch);
            // Raw bounds ignore the offset; the raw-owner-rejected assertion expects them to fall
            // outside the frustum.
            rawBounds.add(quad.bounds().move(source(index)));
            // References sit 3 above their targets, colored as the subject should appear: the
            // graph color, or cyan when only the fallback can render.
            references.add(new Model3D(WorldModel.of(quad,
                    BASE.toBuilder().color(direct ? COLORS[index] : RenderColor.CYAN).build()))
                    .material(BASE).position(reference(index)));
        }
        for (int index = 2; index < 4; index++) {
            // 0.04 wide strip scaled 10x on x below to 0.40 x 0.30, centered just past the screen
            // edge.
            WorldMesh edge = quad(0.04, 0.30, new Vec3(-1.0, 0.0, 0.0), false);
            WorldTransform transform = new WorldTransform(source(index), new Quaternionf(),
                    new Vec3(10.0, 1.0, 1.0));
            // Case 2 uses an outline and case 3 a Fresnel effect; the target pixels, 2.0 and 0.9
            // inward from the source center, lie outside the scaled mesh and can only be lit by
            // the effect.
            WorldEffectStack effects = index == 2
                    ? WorldEffectStack.builder().outline(COLORS[index], 0.20F).build()
                    : WorldEffectStack.builder().fresnel(COLORS[index], 1.00F, 1.00F).build();
            subjects.add(new Model3D(WorldModel.of(edge, BASE)).material(BASE)
                    .transform(transform).effects(effects));
            // Bounds follow the scaled transform, so the rejection test uses the true 0.40-wide
            // extent without the effect.
            rawBounds.add(edge.bounds().transform(transform));
            references.add(new Model3D(WorldModel.of(quad(0.40, 0.30, new Vec3(0.0, 0.0, -1.0), false),
                    BASE.toBuilder().color(COLORS[index]).build())).material(BASE)
                    .position(reference(index)));
        }
        // Image-only waypoint with the beam and label off: an 8 x 1 image anchored at x = 16 whose
        // sampled target is at x = 12.2, where only the wide image reaches.
        subjects.add((Waypoint3D) new Waypoint3D().position(source(4))
                .beam(0.0F, 0.0F, RenderColor.WHITE).labelVisible(false)
                .image(IMAGE).imageSize(8.0F, 1.0F).imageTint(RenderColor.CYAN)
                .distanceScaling(WorldDistanceScaling.fixed(0.025F)).material(BASE));
        // Same-route reference: a small cyan image at x = 3 whose pixel the subject target pixel
        // must match.
        references.add((Waypoint3D) new Waypoint3D().position(reference(4).add(0.0D, -0.25D, 0.0D))
                .beam(0.0F, 0.0F, RenderColor.WHITE).labelVisible(false)
                .image(IMAGE).imageSize(0.50F, 0.50F).imageTint(RenderColor.CYAN)
                .distanceScaling(WorldDistanceScaling.fixed(0.025F)).material(BASE));
        // A 40-character label at x = 17 is wide enough that its glyphs reach the region sampled
        // near x = 11.95.
        subjects.add(new Waypoint3D().position(source(5)).beam(0.0F, 0.0F, RenderColor.WHITE)
                .label("HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH").showDistance(false)
                .textColor(RenderColor.YELLOW)
                .distanceScaling(WorldDistanceScaling.fixed(0.04F))
                .material(BASE));
        // Plain yellow text at x = 3 gives the region count for the label's color.
        references.add(new Text3D().position(reference(5)).text("HHHH").scale(0.04F)
                .material(BASE.toBuilder().color(RenderColor.YELLOW).build()));
        // The waypoint cases get a 2 x 1 x 2 box around their anchor as raw bounds, which lies
        // wholly off-screen at x = 16 and 17.
        for (int index = 4; index < 6; index++) {
            rawBounds.add(new WorldBounds(new Vec3(-1.0, 0.0, -1.0), new Vec3(1.0, 1.0, 1.0))
                    .move(source(index)));
        }
        registrations.add(RenderLibWorld.register(context -> {
            // Recorded during extraction, so +1 names the frame the stats counter will report when
            // this frame ends.
            extractionFrame = RenderLibWorld.stats().frameId() + 1L;
            extractionCamera = context.cameraPosition();
            if (warming) {
                for (int warmIndex = 0; warmIndex < 2; warmIndex++) {
                    Vec3 at = warmup(warmIndex);
                    // With graph support, the offset is pre-subtracted so the drawn quad lands at
                    // the warm-up spot; the fallback applies no offset, so it is drawn there
                    // directly.
                    if (direct) {
                        at = at.add(-instanceOffset(warmIndex), 0.0D, 0.0D);
                    }
                    // Draws with the real graph materials so their programs are compiled before
                    // the subjects are first admitted.
                    context.mesh(quad, WorldTransform.at(at.x, at.y, at.z), graphMaterials[warmIndex]);
                }
            }
        }));
        // Every main-pass end drives the state machine; after finish the handler returns
        // immediately.
        LevelRenderEvents.END_MAIN.register(context -> rendered());
        // Phase 0 waits 30 frames beyond this value before its first capture.
        this.startFrame = RenderLibWorld.stats().frameId();
        // Closes any open screen, since rendered() skips frames with a screen or overlay showing.
        client.setScreen(null);
    }

    void tick(Minecraft ignored) {
        if (finished) {
            return;
        }
        // At 20 client ticks per second, 900 ticks is 45 seconds per phase before fail() reports
        // the stuck phase and the live FOV.
        if (++waitTicks > 900) {
            fail("Remaining bounds timed out: " + PHASES.get(phase)
                    + ", actualFov=" + client.gameRenderer.getMainCamera().getFov());
        }
    }

    private void rendered() {
        // Ignores frames while a screenshot is in flight so only one readback is pending at a
        // time.
        if (finished || readback) {
            return;
        }
        try {
            long frame = RenderLibWorld.stats().frameId();
            // After arming, an obscured frame would hide the first admission, so it fails instead
            // of waiting.
            if (client.getOverlay() != null || client.screen != null) {
                if (armedFrame >= 0L) {
                    throw new AssertionError("Armed first frame was obscured");
                }
                return;
            }
            // Arming consumes this frame without capturing; the subjects first render on the
            // following frame.
            if (armPending) {
                armPending = false;
                warming = false;
                subjects.enabled(true);
                phase = 1;
                armedFrame = frame;
                return;
            }
            // Phase 0 waits at least 30 frames and for the FOV to settle at 70 within 0.001.
            if (phase == 0 && (frame < startFrame + 30L
                    || Math.abs(client.gameRenderer.getMainCamera().getFov() - 70.0F) >= 0.001D)) {
                return;
            }
            // Phase 1 must capture the frame directly after arming; a later one would miss the
            // first-admission frame.
            if (phase == 1 && frame != armedFrame + 1L) {
                throw new AssertionError("Missed first admission frame " + frame + " != "
                        + (armedFrame + 1L));
            }
            // Set before capture so later frames are skipped until the continuation clears it.
            readback = true;
            capture(frame);
        } catch (AssertionError error) {
            fail(error.toString());
        }
    }

    private void capture(long frame) {
        // Copied now because the render callback overwrites extractionFrame and extractionCamera
        // every frame, and phase and armedFrame change when the continuation arms.
        int sampledPhase = phase;
        long sampledArm = armedFrame;
        long sampledExtraction = extractionFrame;
        Vec3 sampledExtractionCamera = extractionCamera;
        String label = PHASES.get(phase);
        Vec3 camera = client.gameRenderer.getMainCamera().position();
        // Camera-relative view-rotation-projection matrix, matching the camera-relative points
        // used by project() and rejected().
        Matrix4f projection = client.gameRenderer.getMainCamera().getViewRotationProjectionMatrix(new Matrix4f());
        float fov = client.gameRenderer.getMainCamera().getFov();
        WorldRenderStats stats = RenderLibWorld.stats();
        WorldVfxStats vfx = RenderLibWorld.vfxStats();
        WorldRenderCompatibilityReport compatibility = RenderLibWorld.compatibilityReport();
        // The callback checks the image and then posts the state change to the main thread via
        // client.execute.
        Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
            String problem = null;
            // Closes the native image on every path, including when a check throws.
            try (NativeImage capturedImage = image) {
                Files.createDirectories(directory);
                Path output = directory.resolve(label + ".png");
                image.writeToFile(output);
                Map<String, Object> checkpoint = new LinkedHashMap<String, Object>();
                checkpoint.put("phase", label);
                checkpoint.put("file", output.toString());
                checkpoint.put("frame", frame);
                checkpoint.put("armedFrame", sampledArm);
                checkpoint.put("armEvent", sampledPhase == 0 ? "prewarm" : "END_MAIN");
                checkpoint.put("extractionFrame", sampledExtraction);
                checkpoint.put("camera", camera);
                checkpoint.put("extractionCamera", sampledExtractionCamera);
                checkpoint.put("fixtureOrigin", eye);
                checkpoint.put("projection", projection.get(new float[16]));
                checkpoint.put("verticalFovDegrees", Float.valueOf(fov));
                checkpoint.put("viewportWidth", image.getWidth());
                checkpoint.put("viewportHeight", image.getHeight());
                checkpoint.put("compatibility", compatibility);
                checkpoint.put("stats", stats);
                checkpoint.put("vfxStats", vfx);
                checkpoint.put("rawBounds", rawBounds);
                checkpoints.add(checkpoint);
                // Checks that the extracted frame is the captured one, the camera has not moved
                // since extraction, FOV is 70, and that the arm frame is -1 in phase 0 and one
                // frame back in phase 1.
                assertion(label + "/frame-contract", sampledExtraction == frame
                        && camera.distanceTo(sampledExtractionCamera) < 0.001D
                        && Math.abs(fov - 70.0F) < 0.001D
                        && (sampledPhase == 0 ? sampledArm == -1L : frame == sampledArm + 1L), checkpoint);
                // Seven visible references in phase 0; the six subjects raise that to 13 in phase
                // 1. The command counts are the visible objects plus the two warm-up meshes in
                // phase 0. No object may be culled.
                assertion(label + "/command-plan", stats.commands() == (sampledPhase == 0 ? 9 : 13)
                        && stats.visibleObjects() == (sampledPhase == 0 ? 7 : 13)
                        && stats.culledObjects() == 0 && stats.instances() == (sampledPhase == 0 ? 0 : 2),
                        Map.of("stats", stats));
                // With graph support, this frame's VFX stats must show both graph programs
                // compiled and submitted; without it, nothing may be submitted through graphs.
                assertion(label + "/graph-readiness", direct
                        ? vfx.frameId() == frame && vfx.compiledPrograms() >= 2 && vfx.drawSubmissions() >= 2
                        : vfx.drawSubmissions() == 0,
                        Map.of("vfxStats", vfx));
                for (int index = 0; index < 6; index++) {
                    String prefix = label + "/" + CASES.get(index);
                    // Every case must be rejected by its raw bounds, proving the admitted pixels
                    // come from the offset or effect extent.
                    Map<String, Object> rejection = rejected(rawBounds.get(index), camera, projection);
                    assertion(prefix + "/raw-owner-rejected", Boolean.TRUE.equals(rejection.get("rejected")), rejection);
                    // The label is checked as a yellow pixel count over a region, since a single
                    // point may fall between glyphs.
                    if (index == 5) {
                        Region target = region(image, camera, projection, target(index),
                                0.70D,
                                0.40D,
                                COLORS[index].argb(), 12);
                        Region reference = region(image, camera, projection, reference(index).add(0.0D, -0.20D, 0.0D),
                                1.20D, 0.40D, COLORS[index].argb(), 12);
                        // Phase 0 needs no yellow pixels at the target with subjects disabled;
                        // phase 1 needs at least 10 within tolerance 12.
                        assertion(prefix + "/target-rgb", sampledPhase == 0 ? target.matches() == 0
                                : target.matches() >= 10, Map.of("region", target,
                                "expectedArgb", Integer.valueOf(COLORS[index].argb()), "tolerance", Integer.valueOf(12)));
                        assertion(prefix + "/reference-rgb", reference.matches() >= 10, Map.of("region", reference,
                                "expectedArgb", Integer.valueOf(COLORS[index].argb()), "tolerance", Integer.valueOf(12)));
                    } else {
                        Pixel target = pixel(image, camera, projection, target(index));
                        Pixel reference = pixel(image, camera, projection, reference(index));
                        // Without graph support the instance cases cannot reach their targets, so
                        // those pixels must stay black.
                        int expected = index < 2 && !direct ? RenderColor.BLACK.argb() : COLORS[index].argb();
                        // Phase 0 targets must read the black backdrop. In phase 1, case 4 must be
                        // cyan and within 8 of its reference pixel, and other cases within 8 of
                        // the expected color.
                        boolean targetPass = sampledPhase == 0 ? colorDistance(target.argb(), RenderColor.BLACK.argb()) <= 8
                                : (index < 2 && !direct ? index == 4 ? cyan(target.argb())
                                && colorDistance(target.argb(), reference.argb()) <= 8
                                : colorDistance(target.argb(), expected) <= 8
                                : index == 4 ? cyan(target.argb()) && colorDistance(target.argb(), reference.argb()) <= 8
                                : colorDistance(target.argb(), expected) <= 8);
                        int referenceExpected = index < 2 && !direct ? RenderColor.CYAN.argb() : COLORS[index].argb();
                        assertion(prefix + "/target-rgb", targetPass, Map.of("pixel", target,
                                "expectedArgb", Integer.valueOf(sampledPhase == 0 ? RenderColor.BLACK.argb() : expected),
                                "reference", reference, "tolerance", Integer.valueOf(8)));
                        // The image reference is checked by the cyan shape test rather than an
                        // exact color.
                        assertion(prefix + "/reference-rgb", index == 4 ? cyan(reference.argb())
                                : colorDistance(reference.argb(), referenceExpected) <= 8,
                                Map.of("pixel", reference, "expectedArgb",
                                Integer.valueOf(referenceExpected), "tolerance", Integer.valueOf(8)));
                    }
                    if (index < 2) {
                        // Case 0 expects displacement equal to its constant offset, 22; case 1
                        // expects positive infinity because its offset comes through the node.
                        double displacement = graphMaterials[index].vfx().maximumDisplacement();
                        assertion(prefix + "/displacement-kind", index == 0
                                ? Math.abs(displacement - Math.abs(instanceOffset(index))) < 0.001D
                                : displacement == Double.POSITIVE_INFINITY,
                                Map.of("radius", Double.toString(displacement)));
                        // Only the prewarm frame draws the warm-up quads, so their color is
                        // checked in phase 0 alone.
                        if (sampledPhase == 0) {
                            Pixel warm = pixel(image, camera, projection, warmup(index));
                            int expected = direct ? COLORS[index].argb() : RenderColor.CYAN.argb();
                            assertion(prefix + "/prewarm-rgb", colorDistance(warm.argb(), expected) <= 8,
                                    Map.of("pixel", warm, "expectedArgb", Integer.valueOf(expected), "tolerance", Integer.valueOf(8)));
                        }
                    }
                }
                // Writes an interim report with passed false after each capture, so evidence
                // exists even if the run stops later.
                writeReport(false, null);
            } catch (Exception | AssertionError error) {
                problem = error.toString();
            }
            String error = problem;
            // State changes and fail() run on the main thread, not inside the screenshot callback.
            client.execute(() -> {
                readback = false;
                if (error != null) {
                    fail(error);
                    return;
                }
                waitTicks = 0;
                // Phase 0 arms on the next frame; phase 1 writes the passing report, logs the
                // result and stops the client.
                if (sampledPhase == 0) {
                    armPending = true;
                } else {
                    finished = true;
                    try {
                        writeReport(true, null);
                    } catch (IOException failure) {
                        fail(failure.toString());
                    }
                    Renderlib.LOGGER.info("RENDERLIB_SMOKE_PASS profile={} remainingBounds=true assertions={} evidence={}",
                            System.getProperty("renderlib.world.smoke.profile", "vanilla"),
                            assertions.size(), directory);
                    client.stop();
                }
            });
        });
    }

    /**
     * Sources are all at depth 10: x = 20 and -20 for the instances, just past the screen edge for
     * the edge cases, and 16 and 17 for the waypoints.
     */
    private Vec3 source(int index) {
        // Half the visible width at distance 10 for a 70 degree vertical FOV at 1280x720, plus a margin
        double edge = 10.0D * Math.tan(Math.toRadians(35.0D)) * 1280.0D / 720.0D + 0.5D;
        // The existing formula gives 10 * 0.7002 * 1280 / 720 + 0.5, about 12.95, for cases 2 and
        // 3.
        return eye.add(index < 2 ? (index == 0 ? 20 : -20) : index < 4 ? edge : index == 4 ? 16.0D : 17.0D,
                index < 2 ? 0.0D : index == 2 ? 2.0D : index == 3 ? 0.0D
                        : index == 4 ? -1.0D : -3.0D, 10.0D);
    }

    /**
     * On-screen points that only the offset or effect extent can cover; each lies inside the 12.45
     * half-width visible at depth 10, e.g. case 4 at x = 12.2.
     */
    private Vec3 target(int index) {
        return index < 2 ? eye.add(index * 2.0D - 2.0D, 0.0D, 10.0D)
                : index < 4 ? source(index).add(index == 2 ? -2.0D : -0.9D,
                index == 3 ? 0.075D : 0.0D, 0.0D)
                : index == 4 ? eye.add(12.20D, -0.50D, 10.0D)
                        : eye.add(11.95D, -3.20D, 10.0D);
    }

    /**
     * On-screen copies in a column at x = 3 for cases 2 to 5, and 3 above the targets for cases 0
     * and 1, so both are in the same frame.
     */
    private Vec3 reference(int index) {
        return index < 2 ? eye.add(index * 2.0D - 2.0D, 3.0D, 10.0D)
                : index < 4 ? eye.add(3.0D, index == 2 ? 2.0D : 0.0D, 10.0D)
                        : eye.add(3.0D, index == 4 ? -0.50D : -3.0D, 10.0D);
    }

    /**
     * Warm-up spots sit 2 above the instance targets and 1 below their references, so the three
     * probe points do not overlap.
     */
    private Vec3 warmup(int index) {
        return eye.add(index * 2.0D - 2.0D, 2.0D, 10.0D);
    }

    /**
     * Derived from target and source so the graph offset, the warm-up adjustment and the expected
     * displacement stay consistent.
     */
    private double instanceOffset(int index) {
        return target(index).x - source(index).x;
    }

    private static WorldMesh quad(double width, double height, Vec3 normal, boolean reverse) {
        WorldMesh.Builder mesh = WorldMesh.builder();
        int a = mesh.vertex(new Vec3(-width / 2.0D, -height / 2.0D, 0.0D), normal, 0.0F, 0.0F, RenderColor.WHITE);
        int b = mesh.vertex(new Vec3(width / 2.0D, -height / 2.0D, 0.0D), normal, 1.0F, 0.0F, RenderColor.WHITE);
        int c = mesh.vertex(new Vec3(width / 2.0D, height / 2.0D, 0.0D), normal, 1.0F, 1.0F, RenderColor.WHITE);
        int d = mesh.vertex(new Vec3(-width / 2.0D, height / 2.0D, 0.0D), normal, 0.0F, 1.0F, RenderColor.WHITE);
        // reverse only flips the winding; with cull mode NONE both windings are visible.
        return reverse ? mesh.triangle(a, c, b).triangle(a, d, c).build()
                : mesh.triangle(a, b, c).triangle(a, c, d).build();
    }
    /**
     * Sphere-versus-plane test against the left and right frustum planes, each built as row 3 plus
     * or minus row 0 of the matrix. The sphere is centered on the bounds with radius half the
     * diagonal, about 0.53 for a 0.75 quad. Rejected means the whole sphere lies behind one plane.
     */
    private static Map<String, Object> rejected(WorldBounds bounds, Vec3 camera, Matrix4f projection) {
        Vec3 relative = bounds.center().subtract(camera);
        double radius = bounds.max().subtract(bounds.min()).length() * 0.5D;
        double left = plane(projection.m03() + projection.m00(), projection.m13() + projection.m10(),
                projection.m23() + projection.m20(), projection.m33() + projection.m30(), relative);
        double right = plane(projection.m03() - projection.m00(), projection.m13() - projection.m10(),
                projection.m23() - projection.m20(), projection.m33() - projection.m30(), relative);
        return Map.of("bounds", bounds, "radius", Double.valueOf(radius), "leftDistance", Double.valueOf(left),
                "rightDistance", Double.valueOf(right), "rejected", Boolean.valueOf(Math.min(left, right) + radius < 0.0D));
    }

    /**
     * Signed distance divided by the normal's length, so it is in world units and comparable with
     * the radius.
     */
    private static double plane(double a, double b, double c, double d, Vec3 point) {
        return (a * point.x + b * point.y + c * point.z + d) / Math.sqrt(a * a + b * b + c * c);
    }

    private Pixel pixel(NativeImage image, Vec3 camera, Matrix4f projection, Vec3 point) {
        int[] position = project(image, camera, projection, point);
        return new Pixel(position[0], position[1], image.getPixel(position[0], position[1]));
    }

    /**
     * Maps NDC x from [-1, 1] to [0, width], and y flipped because image rows run top down; NDC
     * (0, 0) on a 1280 x 720 image gives (640, 360).
     */
    private static int[] project(NativeImage image, Vec3 camera, Matrix4f projection, Vec3 point) {
        Vec3 relative = point.subtract(camera);
        Vector3f clip = projection.transformProject(new Vector3f((float) relative.x,
                (float) relative.y, (float) relative.z));
        int x = (int) Math.floor((clip.x * 0.5D + 0.5D) * image.getWidth());
        int y = (int) Math.floor((0.5D - clip.y * 0.5D) * image.getHeight());
        // Probes inside a one-pixel border are rejected with an AssertionError, which capture()
        // turns into a test failure.
        if (x < 1 || y < 1 || x >= image.getWidth() - 1 || y >= image.getHeight() - 1) {
            throw new AssertionError("Remaining bounds probe is outside actual framebuffer: " + x + "," + y);
        }
        return new int[] {x, y};
    }

    private Region region(NativeImage image, Vec3 camera, Matrix4f projection, Vec3 center,
            double width, double height, int expected, int tolerance) {
        // Projects the two opposite corners and counts within the inclusive pixel rectangle
        // between them, so the result does not depend on which corner lands on the left or top.
        int[] first = project(image, camera, projection, center.add(-width / 2.0D, -height / 2.0D, 0.0D));
        int[] second = project(image, camera, projection, center.add(width / 2.0D, height / 2.0D, 0.0D));
        int left = Math.min(first[0], second[0]);
        int top = Math.min(first[1], second[1]);
        int right = Math.max(first[0], second[0]);
        int bottom = Math.max(first[1], second[1]);
        int matches = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (colorDistance(image.getPixel(x, y), expected) <= tolerance) {
                    matches++;
                }
            }
        }
        return new Region(left, top, right - left + 1, bottom - top + 1, matches);
    }

    /**
     * Accepts red at most 8, green and blue at least 90, and green and blue within 12 of each
     * other, tolerating tint and filtering differences on the image.
     */
    private static boolean cyan(int argb) {
        return (argb >>> 16 & 0xFF) <= 8 && (argb >>> 8 & 0xFF) >= 90
                && (argb & 0xFF) >= 90 && Math.abs((argb >>> 8 & 0xFF) - (argb & 0xFF)) <= 12;
    }

    /**
     * Largest per-channel RGB difference, ignoring alpha; 0xFF0000 against 0xF80404 gives 8.
     */
    private static int colorDistance(int a, int b) {
        return Math.max(Math.abs((a >>> 16 & 0xFF) - (b >>> 16 & 0xFF)),
                Math.max(Math.abs((a >>> 8 & 0xFF) - (b >>> 8 & 0xFF)),
                        Math.abs((a & 0xFF) - (b & 0xFF))));
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("renderlib-bounds-audit", name);
    }

    /**
     * Records every result before throwing, so the report lists the failing assertion with its
     * evidence.
     */
    private void assertion(String name, boolean passed, Map<String, Object> evidence) {
        assertions.add(Map.of("name", name, "passed", Boolean.valueOf(passed), "evidence", evidence));
        if (!passed) {
            throw new AssertionError(name + ": " + evidence);
        }
    }

    /**
     * Rebuilds and overwrites the same JSON file on each call, with the checkpoints and assertions
     * gathered so far; LinkedHashMap keeps keys in insertion order.
     */
    private void writeReport(boolean passed, String error) throws IOException {
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("schemaVersion", 1);
        report.put("requestId", System.getProperty(
                "renderlib.world.smoke.remainingBoundsRequestId", ""));
        report.put("profile", System.getProperty(
                "renderlib.world.smoke.profile", "vanilla"));
        report.put("capturedAt", Instant.now().toString());
        report.put("passed", passed);
        report.put("error", error);
        report.put("checkpoints", checkpoints);
        report.put("assertions", assertions);
        report.put("scope", "first-frame finite/unbounded instance part admission, portable outline/Fresnel"
                + " extrusion, beam-disabled waypoint image and label admission; image uses same-route cyan"
                + " reference parity");
        Files.createDirectories(directory);
        Files.writeString(directory.resolve("remaining-bounds-pixel-report.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }

    /**
     * Sets finished first so ticks and frames stop, saves the report if possible, always stops the
     * client, then throws to end the current task.
     */
    private void fail(String message) {
        finished = true;
        try {
            writeReport(false, message);
        } catch (IOException error) {
            Renderlib.LOGGER.error("Could not preserve remaining bounds failure", error);
        } finally {
            client.stop();
        }
        throw new IllegalStateException("RenderLib remaining bounds pixels failed: " + message);
    }

    @Override
    public void close() {
        finished = true;
        subjects.close();
        references.close();
        registrations.forEach(RenderRegistration::close);
        client.getTextureManager().release(IMAGE);
    }
}
