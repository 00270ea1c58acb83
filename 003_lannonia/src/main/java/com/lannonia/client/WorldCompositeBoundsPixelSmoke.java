/*
 * Runs an in-game pixel test of how world objects moved by vertex effects get past frustum
 * culling, across four phases and four cases. The constructor builds an always-on reference scene
 * and a disabled subject scene. It also registers an extraction callback that draws warm-up quads,
 * and hooks the END_MAIN level render event to rendered(). Each render either applies a pending
 * phase transition and records the armed frame, or, on the expected frame, calls capture().
 * capture() snapshots camera and stats, takes an asynchronous screenshot, checks pixels and
 * counts, and rewrites a JSON report. The screenshot callback returns to the client thread to call
 * advance(), and tick() fails any phase that waits longer than 900 ticks.
 */
package com.lannonia.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.world.Model3D;
import com.lannonia.api.world.WorldBounds;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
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
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The fields are shared by the constructor's callbacks, tick(), rendered() and the screenshot
 * callback; close() releases the scenes and every registration collected in the constructor.
 */
final class WorldCompositeBoundsPixelSmoke implements AutoCloseable {
    /**
     * A phase's position in this list equals the phase field; the label names the screenshot file
     * and prefixes every assertion of that phase.
     */
    private static final List<String> PHASES = List.of(
            "prewarm-ready", "first-admission", "first-lod-far", "first-lod-return");
    /**
     * Case order matters throughout: even indexes become plain Model3D subjects and odd ones LOD
     * groups, while indexes 0–1 use a constant offset and 2–3 route it through the custom node.
     */
    private static final List<String> CASES = List.of(
            "model-finite", "lod-finite", "model-unbounded", "lod-unbounded");
    /**
     * Level 0 colors per case; FAR holds level 1. Cases 0 and 2 keep the same color at both
     * levels, so only the LOD cases 1 and 3 change color when their far level is chosen.
     */
    private static final RenderColor[] NEAR = {
            RenderColor.RED, RenderColor.GREEN, RenderColor.BLUE, RenderColor.YELLOW
    };
    private static final RenderColor[] FAR = {
            RenderColor.RED, RenderColor.MAGENTA, RenderColor.BLUE, RenderColor.WHITE
    };
    /**
     * Cases 0 and 2 have identical offset and color outputs at both levels, so six of the eight
     * authored graphs differ; graph-readiness requires at least this many compiled programs.
     */
    private static final int UNIQUE_PREWARM_PROGRAMS = 6;
    /**
     * With HYSTERESIS the switch thresholds become 23.75 × 1.04 = 24.7 and 23.75 × 0.96 = 22.8,
     * the bounds the lod-distance assertion checks.
     */
    private static final double LOD_DISTANCE = 23.75;
    private static final double HYSTERESIS = 0.04;
    /**
     * Unlit and uncolored by lighting, so drawn pixels stay comparable to the authored RenderColor
     * values within a tolerance of 8; no face culling keeps the quads visible from either side.
     */
    private static final WorldMaterial BASE = WorldMaterial.builder()
            .color(RenderColor.WHITE)
            .lighting(WorldLighting.UNLIT)
            .cullMode(WorldCullMode.NONE)
            .depthMode(WorldDepthMode.TEST_WRITE)
            .build();

    private final Minecraft client;
    private final net.minecraft.world.phys.Vec3 initialPlayer;
    /**
     * Player position raised by eye height; every fixture point is an offset from it.
     */
    private final net.minecraft.world.phys.Vec3 eye;
    private final java.util.function.Consumer<net.minecraft.world.phys.Vec3> moveCamera;
    private final Path directory;
    /**
     * True when VFX graphs are supported; it flips every expected color between the graph colors
     * and the CYAN fallback.
     */
    private final boolean direct;
    private final WorldScene references;
    /**
     * Starts disabled and is enabled only when phase 0 hands over to phase 1.
     */
    private final WorldScene subjects;
    private final WorldMesh quad;
    /**
     * Indexed [case][level], where level 0 is near and level 1 is far.
     */
    private final WorldMaterial[][] materials = new WorldMaterial[4][2];
    /**
     * Kept in case order so sidePlaneEvidence can fetch a subject's transform by index.
     */
    private final List<WorldObject<?>> objects = new ArrayList<>();
    private final List<com.lannonia.api.RenderRegistration> registrations = new ArrayList<>();
    private final List<Map<String, Object>> checkpoints = new ArrayList<>();
    private final List<Map<String, Object>> assertions = new ArrayList<>();
    private final long startFrame;
    /**
     * Stays -1 until the first transition; afterwards it holds the frame id on which a transition
     * was applied, and the captured frame must be exactly one past it.
     */
    private long armedFrame = -1L;
    /**
     * Written by the extraction callback each frame and compared with the captured frame and
     * camera in the frame-contract assertion.
     */
    private long extractionFrame;
    private net.minecraft.world.phys.Vec3 extractionCamera = net.minecraft.world.phys.Vec3.ZERO;
    private int phase;
    private int waitTicks;
    /**
     * The phase just captured, waiting for rendered() to apply its transition; -1 means none.
     */
    private int pendingTransition = -1;
    /**
     * The extraction callback draws warm-up quads only while this is set, which is during phase 0.
     */
    private boolean warming = true;
    /**
     * Set while a screenshot is in flight so rendered() ignores frames until the client-thread
     * callback clears it.
     */
    private boolean readback;
    private boolean finished;

    WorldCompositeBoundsPixelSmoke(
            Minecraft client,
            net.minecraft.world.phys.Vec3 initialPlayer,
            java.util.function.Consumer<net.minecraft.world.phys.Vec3> moveCamera) {
        this.client = client;
        // Zeroing FOV effects lets the camera FOV settle at the 70 degrees that phase 0 waits for.
        client.options.fovEffectScale().set(0.0D);
        this.initialPlayer = initialPlayer;
        this.moveCamera = moveCamera;
        this.eye = initialPlayer.add(0.0D, client.player.getEyeHeight(), 0.0D);
        // Capture directory from a system property, defaulting to a path that ends in the profile
        // name, for example "world-smoke/composite-bounds-vanilla" when neither property is set.
        this.directory = Path.of(System.getProperty(
                        "renderlib.world.smoke.compositeBoundsCapture",
                        "world-smoke/composite-bounds-"
                                + System.getProperty("renderlib.world.smoke.profile", "vanilla")))
                .toAbsolutePath().normalize();
        this.direct = RenderLibWorld.compatibilityReport()
                .supports(WorldRenderCapability.VFX_GRAPHS);
        // One 0.75 × 0.75 quad shared by references, subjects and warm-ups; its half-diagonal of
        // about 0.53 becomes the culling radius in sidePlaneEvidence.
        this.quad = quad(0.75D, 0.75D);

        // Vertex node that passes its VEC3 input straight to its offset output in both lambdas.
        // The displacement-kind check expects cases routed through it to report an infinite
        // displacement, while constant offsets report their own length.
        Identifier offsetNode = id("offset_node");
        this.registrations.add(RenderLibWorld.vfx().register(new WorldVfxNodeDefinition(
                offsetNode,
                WorldVfxStage.VERTEX,
                List.of(new WorldVfxPort("value", WorldVfxValueType.VEC3)),
                List.of(new WorldVfxPort("offset", WorldVfxValueType.VEC3)),
                Set.of(),
                1,
                (ir, inputs) -> Map.of("offset", inputs.get("value")),
                (ir, inputs) -> Map.of("offset", inputs.get("value")))));

        this.references = RenderLibWorld.createScene(id("references"));
        this.subjects = RenderLibWorld.createScene(id("subjects")).enabled(false);

        // An 80 × 80 black backdrop half a unit behind the quads' z plane, so any probe not
        // covered by a quad reads black.
        WorldMaterial black = BASE.toBuilder().color(RenderColor.BLACK).build();
        this.references.add(new Model3D(WorldModel.of(quad(80.0D, 80.0D), black))
                .position(eye.add(0.0D, 0.0D, 10.5D)).material(BASE));

        for (int index = 0; index < 4; index++) {
            for (int level = 0; level < 2; level++) {
                WorldVfxGraph.Builder graph = WorldVfxGraph.builder(
                        id(CASES.get(index) + "_" + level));
                // Constant x offset that carries the subject from its source point to its target,
                // for example −23 for case 0, moving it from x+20 to x−3.
                WorldVfxGraph.Source source = WorldVfxGraph.Source.vec3(
                        (float) offset(index), 0.0F, 0.0F);
                // Cases 2 and 3 feed the same constant through the custom node, so the position
                // output comes from a node instead of a literal.
                if (index >= 2) {
                    graph.node("offset", offsetNode, Map.of("value", source));
                    source = WorldVfxGraph.Source.output("offset", "offset");
                }
                RenderColor color = level == 0 ? NEAR[index] : FAR[index];
                WorldVfxGraph authored = graph
                        .output(WorldVfxGraph.Output.POSITION_OFFSET, source)
                        .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.color(color))
                        .build();
                // When graphs are unsupported, the test expects this CYAN fallback drawn without
                // the offset: subjects stay off to the side, targets read black, and references
                // and warm-ups read CYAN.
                this.materials[index][level] = BASE.toBuilder()
                        .vfx(WorldVfxMaterial.builder(authored)
                                .fallback(BASE.toBuilder().color(RenderColor.CYAN).build())
                                .build())
                        .build();

                // Plain reference quad at y ±3 beside the target, in the color the subject should
                // show, with no VFX; its pixel check verifies the expected color path
                // independently of culling.
                WorldMaterial reference = BASE.toBuilder()
                        .color(direct ? color : RenderColor.CYAN).build();
                this.references.add(new Model3D(WorldModel.of(quad, reference))
                        .position(referencePoint(index, level)).material(BASE));
            }

            // Even cases use this near model alone; odd cases wrap it in an LOD group whose far
            // level covers distances up to 128.
            WorldModel near = WorldModel.of(quad, this.materials[index][0]);
            WorldObject<?> object;
            if (index % 2 == 0) {
                object = new Model3D(near);
            } else {
                object = new WorldLodGroup()
                        .level(LOD_DISTANCE, near)
                        .level(128.0D, WorldModel.of(quad, this.materials[index][1]))
                        .hysteresis(HYSTERESIS);
            }
            // Subjects sit 20 units to the side at their source point, where their undeformed
            // bounds fall outside a side plane; only the graph offset brings them to their target.
            object.position(sourcePoint(index)).material(BASE);
            this.objects.add(this.subjects.add(object));
        }

        this.registrations.add(RenderLibWorld.register(context -> {
            // Stores one past the current stats frame id; frame-contract requires it to equal the
            // captured frame, showing extraction ran for that very frame.
            this.extractionFrame = RenderLibWorld.stats().frameId() + 1L;
            this.extractionCamera = context.cameraPosition();
            // During phase 0 each of the eight materials is drawn once at its warm-up point, y ±2,
            // so every graph is used before subjects appear.
            if (this.warming) {
                for (int index = 0; index < 4; index++) {
                    for (int level = 0; level < 2; level++) {
                        net.minecraft.world.phys.Vec3 point = warmupPoint(index, level);
                        // With graphs, the offset is subtracted in advance so the graph moves the
                        // quad back onto the warm-up point (case 0: drawn at x+20, shifted by −23
                        // to x−3); the undeformed fallback is drawn at the point itself.
                        if (this.direct) {
                            point = point.add(-offset(index), 0.0D, 0.0D);
                        }
                        context.mesh(this.quad,
                                WorldTransform.at(point.x, point.y, point.z),
                                this.materials[index][level]);
                    }
                }
            }
        }));

        // rendered() runs after each main level render and drives all phases.
        LevelRenderEvents.END_MAIN.register((LevelRenderEvents.EndMain) context -> rendered());
        // Baseline for the 30-frame settle that phase 0 waits for.
        this.startFrame = RenderLibWorld.stats().frameId();
        // Closes any open screen, which would otherwise keep rendered() waiting.
        client.setScreen(null);
    }

    /**
     * Counts ticks since the last completed phase, since advance() resets the count; passing 900
     * fails the run with diagnostics.
     */
    void tick(Minecraft client) {
        if (finished) {
            return;
        }
        waitTicks++;
        if (waitTicks > 900) {
            fail("Composite bounds phase timed out: " + PHASES.get(phase)
                    + ", overlay=" + client.getOverlay()
                    + ", screen=" + client.screen
                    + ", armedFrame=" + armedFrame
                    + ", actualFov=" + client.gameRenderer.getMainCamera().getFov());
        }
    }

    /**
     * Each call either waits, applies a pending transition, or starts a capture; all frame checks
     * use the stats frame id.
     */
    private void rendered() {
        if (finished || readback) {
            return;
        }
        try {
            long frame = RenderLibWorld.stats().frameId();
            // An overlay or screen hides the world, which is only tolerable before any transition
            // is armed; once armed, the required first frame would be lost.
            if (client.getOverlay() != null || client.screen != null) {
                if (armedFrame >= 0L) {
                    fail("Overlay/screen obscured the armed first world frame");
                }
                return;
            }
            // A transition applied here is captured on the next render, never on this one.
            if (pendingTransition >= 0) {
                armTransition(frame);
                return;
            }
            // Phase 0 waits at least 30 frames after construction and for the FOV to be within
            // 0.001 of 70; later phases wait until a transition is armed.
            if ((phase == 0 && (frame < startFrame + 30L
                    || Math.abs(client.gameRenderer.getMainCamera().getFov() - 70.0F) >= 0.001D))
                    || (phase > 0 && armedFrame < 0L)) {
                return;
            }
            // The capture must be exactly the frame after arming: armed at 500 means capturing
            // 501, and any skipped frame fails.
            if (phase > 0 && frame != armedFrame + 1L) {
                throw new AssertionError("Missed first world frame after END_MAIN arm: "
                        + frame + " != " + (armedFrame + 1L));
            }
            // Set before capture so later frames are ignored until the screenshot callback
            // finishes.
            readback = true;
            capture(frame);
        } catch (AssertionError error) {
            fail(error.toString());
        }
    }

    /**
     * Everything the checks need is copied into locals first, because the screenshot callback may
     * run after these fields have changed.
     */
    private void capture(long frame) {
        String label = PHASES.get(phase);
        int capturedPhase = phase;
        long capturedArm = armedFrame;
        long capturedExtraction = extractionFrame;
        net.minecraft.world.phys.Vec3 sampledExtractionCamera = extractionCamera;
        net.minecraft.world.phys.Vec3 camera = client.gameRenderer.getMainCamera().position();
        // A view-rotation-projection matrix carries no camera translation, so pixel() and
        // sidePlaneEvidence subtract the camera from world points first.
        Matrix4f projection = client.gameRenderer.getMainCamera()
                .getViewRotationProjectionMatrix(new Matrix4f());
        WorldRenderStats stats = RenderLibWorld.stats();
        WorldVfxStats vfx = RenderLibWorld.vfxStats();
        WorldRenderCompatibilityReport compatibility = RenderLibWorld.compatibilityReport();
        float fov = client.gameRenderer.getMainCamera().getFov();
        // Raw bounds are evaluated with the same camera and matrix the screenshot was taken with.
        List<Map<String, Object>> rawBounds = new ArrayList<>();
        for (int index = 0; index < 4; index++) {
            rawBounds.add(sidePlaneEvidence(index, camera, projection));
        }

        Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
            String problem = null;
            // try-with-resources releases the native image on every path, including failed
            // assertions.
            try (NativeImage nativeImage = image) {
                Files.createDirectories(this.directory);
                Path output = this.directory.resolve(label + ".png");
                image.writeToFile(output);
                Map<String, Object> checkpoint = new LinkedHashMap<>();
                checkpoint.put("phase", label);
                checkpoint.put("file", output.toString());
                checkpoint.put("frame", frame);
                checkpoint.put("armedFrame", capturedArm);
                checkpoint.put("armEvent", capturedPhase == 0 ? "prewarm" : "END_MAIN");
                checkpoint.put("extractionFrame", capturedExtraction);
                checkpoint.put("fixtureOrigin", eye);
                checkpoint.put("viewportWidth", image.getWidth());
                checkpoint.put("viewportHeight", image.getHeight());
                checkpoint.put("camera", camera);
                checkpoint.put("extractionCamera", sampledExtractionCamera);
                checkpoint.put("projection", projection.get(new float[16]));
                checkpoint.put("verticalFovDegrees", fov);
                checkpoint.put("compatibility", compatibility);
                checkpoint.put("stats", stats);
                checkpoint.put("vfxStats", vfx);
                checkpoint.put("rawBounds", rawBounds);
                this.checkpoints.add(checkpoint);

                // Extraction must match this frame and camera; phase 0 also needs no arm, the
                // 30-frame settle and a 70-degree FOV, while later phases need frame = arm + 1.
                assertion(label + "/frame-contract",
                        capturedExtraction == frame
                                && sampledExtractionCamera.distanceTo(camera) < 0.001D
                                && (capturedPhase == 0
                                ? capturedArm == -1L && frame >= startFrame + 30L
                                && Math.abs(fov - 70.0F) < 0.001D
                                : frame == capturedArm + 1L),
                        Map.of(
                                "frame", frame,
                                "armedFrame", capturedArm,
                                "extractionFrame", capturedExtraction));
                // Phase 0: backdrop plus 8 references gives 9 visible objects, and the 8 warm-up
                // meshes raise commands to 17. Later phases: 9 plus 4 subjects gives 13 objects
                // and 13 commands. Zero culled means every subject was admitted.
                assertion(label + "/command-plan",
                        stats.commands() == (capturedPhase == 0 ? 17 : 13)
                                && stats.visibleObjects() == (capturedPhase == 0 ? 9 : 13)
                                && stats.culledObjects() == 0,
                        Map.of("stats", stats));
                // With graphs, stats must belong to this frame, with at least six compiled
                // programs and 8 submissions during warm-up or 4 afterwards; without graphs no
                // submissions are allowed.
                assertion(label + "/graph-readiness", this.direct
                                ? vfx.frameId() == frame
                                && vfx.compiledPrograms() >= UNIQUE_PREWARM_PROGRAMS
                                && vfx.drawSubmissions() >= (capturedPhase == 0 ? 8 : 4)
                                : !compatibility.supports(WorldRenderCapability.VFX_GRAPHS)
                                && vfx.drawSubmissions() == 0,
                        Map.of("direct", this.direct, "vfxStats", vfx));

                for (int index = 0; index < 4; index++) {
                    String prefix = label + "/" + CASES.get(index);
                    Map<String, Object> bounds = rawBounds.get(index);
                    // Each subject's undeformed bounds must lie outside a side plane, so any color
                    // at its target shows that admission accounted for the displacement.
                    assertion(prefix + "/raw-side-plane-rejected",
                            Boolean.TRUE.equals(bounds.get("rejected")),
                            bounds);
                    // Finite cases must report their offset's length, 23 for case 0 and 21 for
                    // case 1; cases 2 and 3 must report positive infinity.
                    double displacement = this.materials[index][0].vfx().maximumDisplacement();
                    assertion(prefix + "/displacement-kind",
                            index < 2 ? Double.isFinite(displacement)
                                    && Math.abs(displacement - Math.abs(offset(index))) < 0.001D
                                    : displacement == Double.POSITIVE_INFINITY,
                            Map.of("kind", index < 2 ? "finite" : "unbounded",
                                    "radius", Double.toString(displacement)));

                    // The far level is expected only in phase 2, when the camera has moved back.
                    int level = capturedPhase == 2 ? 1 : 0;
                    // Targets read black in phase 0, when subjects are disabled, and without graph
                    // support, when the fallback stays at the source; otherwise they show the
                    // active level color.
                    int expected = capturedPhase == 0 || !this.direct
                            ? RenderColor.BLACK.argb()
                            : (level == 1 ? FAR[index] : NEAR[index]).argb();
                    Pixel target = pixel(image, camera, projection, targetPoint(index));
                    assertion(prefix + "/target-rgb",
                            colorDistance(target.argb, expected) <= 8,
                            Map.of("pixel", target, "expectedArgb", expected, "tolerance", 8));

                    int referenceExpected = this.direct
                            ? (level == 1 ? FAR[index] : NEAR[index]).argb()
                            : RenderColor.CYAN.argb();
                    Pixel reference = pixel(image, camera, projection,
                            referencePoint(index, level));
                    assertion(prefix + "/reference-rgb",
                            colorDistance(reference.argb, referenceExpected) <= 8,
                            Map.of("pixel", reference,
                                    "expectedArgb", referenceExpected, "tolerance", 8));

                    // With the camera at the eye, the distance is √(20² + 10²) ≈ 22.36 < 22.8;
                    // five units back it is √(20² + 15²) = 25 > 24.7.
                    if (index % 2 == 1) {
                        double distance = sourcePoint(index).distanceTo(camera);
                        assertion(prefix + "/lod-distance",
                                level == 1 ? distance > 24.7D
                                        : distance < 22.8D,
                                Map.of("distance", distance,
                                        "boundary", LOD_DISTANCE,
                                        "hysteresis", HYSTERESIS));
                    }
                    // Only phase 0 checks the warm-up pixels, both levels of every case, before
                    // anything is armed.
                    if (capturedPhase == 0) {
                        for (int warmLevel = 0; warmLevel < 2; warmLevel++) {
                            Pixel warmup = pixel(image, camera, projection,
                                    warmupPoint(index, warmLevel));
                            int warmExpected = this.direct
                                    ? (warmLevel == 0 ? NEAR[index] : FAR[index]).argb()
                                    : RenderColor.CYAN.argb();
                            assertion(prefix + "/prewarm-rgb/" + warmLevel,
                                    colorDistance(warmup.argb, warmExpected) <= 8,
                                    Map.of("pixel", warmup, "expectedArgb", warmExpected,
                                            "tolerance", 8));
                        }
                    }
                }
                // Rewritten after every checkpoint with passed=false, so evidence survives if a
                // later phase fails.
                writeReport(false, null);
            } catch (Exception | AssertionError error) {
                problem = error.toString();
            }
            // Effectively final copy so the client-thread lambda can read the outcome.
            String error = problem;
            // Back on the client thread, readback is cleared before failing or advancing so the
            // next frame can proceed.
            client.execute(() -> {
                readback = false;
                if (error != null) {
                    fail(error);
                } else {
                    advance(capturedPhase);
                }
            });
        });
    }

    private void advance(int capturedPhase) {
        waitTicks = 0;
        // Phases 0–2 only queue a transition, which rendered() applies on the next render and
        // captures one frame later.
        if (capturedPhase < 3) {
            pendingTransition = capturedPhase;
            return;
        }
        // After phase 3 the passing report replaces the interim one, and the client stops.
        finished = true;
        try {
            writeReport(true, null);
        } catch (IOException error) {
            fail(error.toString());
        }
        Renderlib.LOGGER.info(
                "RENDERLIB_SMOKE_PASS profile={} compositeBounds=true assertions={} evidence={}",
                System.getProperty("renderlib.world.smoke.profile", "vanilla"),
                assertions.size(), directory);
        client.stop();
    }

    /**
     * 0→1 stops warm-ups and enables subjects. 1→2 moves the camera 5 units back along z so the
     * LOD cases pass the far threshold. 2→3 returns to the start so they must switch back. The
     * current frame becomes the armed frame.
     */
    private void armTransition(long frame) {
        int previousPhase = pendingTransition;
        pendingTransition = -1;
        if (previousPhase == 0) {
            warming = false;
            subjects.enabled(true);
        } else {
            moveCamera.accept(previousPhase == 1
                    ? initialPlayer.add(0.0D, 0.0D, -5.0D) : initialPlayer);
        }
        phase = previousPhase + 1;
        armedFrame = frame;
    }

    /**
     * In JOML's column-row naming, the left plane is row 3 plus row 0 and the right plane is row 3
     * minus row 0. The subject counts as rejected when a sphere of half-diagonal radius lies
     * wholly outside either plane, for example a distance of −5 with radius 0.53 gives −4.47 < 0.
     */
    private Map<String, Object> sidePlaneEvidence(
            int index, net.minecraft.world.phys.Vec3 camera, Matrix4f projection) {
        WorldBounds bounds = this.quad.bounds().transform(this.objects.get(index).transform());
        net.minecraft.world.phys.Vec3 relative = bounds.center().subtract(camera);
        double radius = bounds.max().subtract(bounds.min()).length() * 0.5D;
        double left = planeDistance(projection.m03() + projection.m00(),
                projection.m13() + projection.m10(),
                projection.m23() + projection.m20(),
                projection.m33() + projection.m30(), relative);
        double right = planeDistance(projection.m03() - projection.m00(),
                projection.m13() - projection.m10(),
                projection.m23() - projection.m20(),
                projection.m33() - projection.m30(), relative);
        return Map.of(
                "case", CASES.get(index),
                "bounds", bounds,
                "radius", radius,
                "leftDistance", left,
                "rightDistance", right,
                "rejected", Math.min(left, right) + radius < 0.0D);
    }

    /**
     * Signed distance from the point to the plane, normalized by the normal's length; positive
     * values are on the inside.
     */
    private static double planeDistance(
            double a, double b, double c, double d, net.minecraft.world.phys.Vec3 point) {
        return (a * point.x + b * point.y + c * point.z + d)
                / Math.sqrt(a * a + b * b + c * c);
    }

    /**
     * Projects a camera-relative point to normalized device coordinates, then to pixels with y
     * flipped so row 0 is the top; (0, 0) on 1920 × 1080 maps to (960, 540). Probes outside or
     * within one pixel of the edge throw.
     */
    private Pixel pixel(
            NativeImage image, net.minecraft.world.phys.Vec3 camera,
            Matrix4f projection, net.minecraft.world.phys.Vec3 point) {
        net.minecraft.world.phys.Vec3 relative = point.subtract(camera);
        Vector3f clip = projection.transformProject(new Vector3f(
                (float) relative.x, (float) relative.y, (float) relative.z));
        int x = (int) Math.floor((clip.x * 0.5D + 0.5D) * image.getWidth());
        int y = (int) Math.floor((0.5D - clip.y * 0.5D) * image.getHeight());
        if (x < 1 || y < 1 || x >= image.getWidth() - 1 || y >= image.getHeight() - 1) {
            throw new AssertionError(
                    "Composite probe outside actual framebuffer: " + point + " -> " + x + "," + y);
        }
        return new Pixel(x, y, image.getPixel(x, y));
    }

    /**
     * Quad centered on the origin in the xy plane, facing −z, with UVs spanning 0–1 and two
     * triangles sharing the a–c diagonal.
     */
    private static WorldMesh quad(double width, double height) {
        WorldMesh.Builder mesh = WorldMesh.builder();
        net.minecraft.world.phys.Vec3 normal = new net.minecraft.world.phys.Vec3(0.0D, 0.0D, -1.0D);
        int a = mesh.vertex(new net.minecraft.world.phys.Vec3(
                -width / 2.0D, -height / 2.0D, 0.0D), normal, 0.0F, 0.0F, RenderColor.WHITE);
        int b = mesh.vertex(new net.minecraft.world.phys.Vec3(
                width / 2.0D, -height / 2.0D, 0.0D), normal, 1.0F, 0.0F, RenderColor.WHITE);
        int c = mesh.vertex(new net.minecraft.world.phys.Vec3(
                width / 2.0D, height / 2.0D, 0.0D), normal, 1.0F, 1.0F, RenderColor.WHITE);
        int d = mesh.vertex(new net.minecraft.world.phys.Vec3(
                -width / 2.0D, height / 2.0D, 0.0D), normal, 0.0F, 1.0F, RenderColor.WHITE);
        return mesh.triangle(a, b, c).triangle(a, c, d).build();
    }

    /**
     * Cases 0–1 start 20 units to +x and cases 2–3 start 20 units to −x, all 10 units ahead in z.
     */
    private net.minecraft.world.phys.Vec3 sourcePoint(int index) {
        return eye.add(index < 2 ? 20.0D : -20.0D, 0.0D, 10.0D);
    }

    /**
     * Targets lie in a row at x offsets −3, −1, 1 and 3.
     */
    private net.minecraft.world.phys.Vec3 targetPoint(int index) {
        return eye.add(index * 2 - 3, 0.0D, 10.0D);
    }

    /**
     * References sit 3 units above the target for the near level and 3 below for the far level.
     */
    private net.minecraft.world.phys.Vec3 referencePoint(int index, int level) {
        return eye.add(index * 2 - 3, level == 0 ? 3.0D : -3.0D, 10.0D);
    }

    /**
     * Warm-up quads sit 2 units above or below the target, between it and the references.
     */
    private net.minecraft.world.phys.Vec3 warmupPoint(int index, int level) {
        return eye.add(index * 2 - 3, level == 0 ? 2.0D : -2.0D, 10.0D);
    }

    /**
     * Gives −23, −21, 21 and 23 for cases 0 to 3.
     */
    private double offset(int index) {
        return targetPoint(index).x - sourcePoint(index).x;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("renderlib-composite-audit", path);
    }

    /**
     * Largest absolute difference among the red, green and blue bytes, with the top byte ignored;
     * 0xFF102030 against 0xFF182A30 gives max(8, 10, 0) = 10, above the tolerance of 8.
     */
    private static int colorDistance(int a, int b) {
        return Math.max(Math.abs((a >>> 16 & 0xff) - (b >>> 16 & 0xff)),
                Math.max(Math.abs((a >>> 8 & 0xff) - (b >>> 8 & 0xff)),
                        Math.abs((a & 0xff) - (b & 0xff))));
    }

    /**
     * Every result is recorded before throwing, so the report also lists the failing assertion and
     * its evidence.
     */
    private void assertion(String name, boolean passed, Map<String, Object> evidence) {
        assertions.add(Map.of("name", name, "passed", passed, "evidence", evidence));
        if (!passed) {
            throw new AssertionError(name + ": " + evidence);
        }
    }

    /**
     * Builds the whole report from the accumulated checkpoints and assertions and overwrites the
     * same JSON file each time.
     */
    private void writeReport(boolean passed, String error) throws IOException {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 1);
        report.put("requestId", System.getProperty("renderlib.world.smoke.compositeBoundsRequestId", ""));
        report.put("passed", passed);
        report.put("profile", System.getProperty("renderlib.world.smoke.profile", "vanilla"));
        report.put("capturedAt", Instant.now().toString());
        report.put("checkpoints", checkpoints);
        report.put("assertions", assertions);
        report.put("error", error);
        report.put("scope", "first-frame Model3D/LOD finite and unknown part displacement admission; prewarm pixels before arming; first far/return hysteresis frames; SAFE undeformed fallback");
        Files.createDirectories(directory);
        Files.writeString(directory.resolve("composite-bounds-pixel-report.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }

    /**
     * Marks the run finished, saves the report with the message, always stops the client, then
     * throws so the caller's flow ends.
     */
    private void fail(String message) {
        finished = true;
        try {
            writeReport(false, message);
        } catch (IOException error) {
            Renderlib.LOGGER.error("Could not preserve composite bounds failure", error);
        } finally {
            client.stop();
        }
        throw new IllegalStateException("RenderLib composite bounds pixels failed: " + message);
    }

    /**
     * Setting finished first makes later ticks and renders return at once.
     */
    @Override
    public void close() {
        finished = true;
        subjects.close();
        references.close();
        registrations.forEach(com.lannonia.api.RenderRegistration::close);
    }

    /**
     * Probe coordinates and the raw pixel value, stored as evidence in the report.
     */
    private record Pixel(int x, int y, int argb) {
    }
}
