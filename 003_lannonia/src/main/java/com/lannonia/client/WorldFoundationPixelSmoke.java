/*
 * Runs a five-phase pixel test of the world renderer inside a live client. It registers two VFX
 * fragment nodes and an extraction callback, then builds a scene in front of the player's eye: a
 * background panel, two gradient ribbons, a VFX-shaded panel and sphere, and seven pairs of dashed
 * strokes. Each tick waits for enough rendered frames, then captures the framebuffer. The capture
 * projects known world points to pixels and checks their colours and dash patterns against
 * expected values and against the first phase's baselines, adding checkpoints and assertions to a
 * JSON report. Phases run origin, far origin (scene rebuilt FAR_ORIGIN out on x), camera moved,
 * camera returned, then an animation check. Each successful capture posts back to the client
 * thread, which advances the phase; any failure writes the report with its error and stops the
 * client.
 */
package com.lannonia.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.world.Arrow3D;
import com.lannonia.api.world.BlockHighlight3D;
import com.lannonia.api.world.Box3D;
import com.lannonia.api.world.Circle3D;
import com.lannonia.api.world.Line3D;
import com.lannonia.api.world.Model3D;
import com.lannonia.api.world.Polyline3D;
import com.lannonia.api.world.Sphere3D;
import com.lannonia.api.world.Trail3D;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldGradient;
import com.lannonia.api.world.WorldLighting;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldMesh;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldObject;
import com.lannonia.api.world.WorldPaint;
import com.lannonia.api.world.WorldRenderCapability;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldStroke;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldVfxEngineInput;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxIrBuilder;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxNodeDefinition;
import com.lannonia.api.world.WorldVfxNodes;
import com.lannonia.api.world.WorldVfxPort;
import com.lannonia.api.world.WorldVfxStage;
import com.lannonia.api.world.WorldVfxStats;
import com.lannonia.api.world.WorldVfxValue;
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
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Live foundation coverage for dash animation on the dashable owners and for
 * VFX engine inputs: origin/far-coordinate parity across camera movement plus
 * actual-framebuffer pixel assertions.
 */
final class WorldFoundationPixelSmoke implements AutoCloseable {
    /**
     * Added to x in phases 1 to 3. The far scene and camera must reproduce the origin capture's
     * colours within the baseline tolerances.
     */
    private static final double FAR_ORIGIN = 29_998_000.0;
    /**
     * Unlit, unculled, depth-tested material that every other material here derives from through
     * toBuilder().
     */
    private static final WorldMaterial WHITE = WorldMaterial.builder()
        .color(RenderColor.WHITE).lighting(WorldLighting.UNLIT)
        .cullMode(WorldCullMode.NONE).depthMode(WorldDepthMode.TEST_WRITE).build();
    /**
     * Transparent fill for the box, block-highlight and circle owners, whose dash samples read the
     * stroke rather than a surface.
     */
    private static final WorldMaterial EMPTY = WHITE.toBuilder().color(RenderColor.TRANSPARENT).build();
    /**
     * Base dashed stroke shared by every owner. The extraction callback replaces its dash offset
     * on every extraction.
     */
    private static final WorldStroke DASH = WorldStroke.world(0.13F, RenderColor.WHITE)
        .withDashes(0.07F, 0.25F, 0.20F);
    /**
     * Used both by the SCROLL effect and by the hand-advanced reference offset, so the actual and
     * reference dashes stay in step only while both use this one value.
     */
    private static final float DASH_SPEED = 0.31F;
    private static final WorldEffectStack SCROLL = WorldEffectStack.builder()
        .dashScroll(DASH_SPEED).build();

    private final Minecraft client;
    private final Vec3 initialPlayer;
    private final Consumer<Vec3> moveCamera;
    private final Path directory;
    /**
     * Node and extraction registrations, released in close().
     */
    private final List<RenderRegistration> registrations = new ArrayList<>();
    /**
     * Cleared and refilled by each buildScene. It is read by the extraction callback, which sets
     * the strokes, and by assertDashes, which reads their sample points.
     */
    private final List<DashPair> dashPairs = new ArrayList<>();
    /**
     * One metadata map per successful capture, written into every report.
     */
    private final List<Map<String, Object>> checkpoints = new ArrayList<>();
    private final List<Map<String, Object>> assertions = new ArrayList<>();
    /**
     * Per probe-group colours from the first capture that reaches compareBaseline for that group;
     * phase 0 fills every group.
     */
    private final Map<String, int[]> colorBaselines = new LinkedHashMap<>();
    /**
     * Per-owner lit pattern (brightness above 180) from the first capture. Phase 4 compares
     * against it to prove the dashes moved.
     */
    private final Map<String, boolean[]> dashBaselines = new LinkedHashMap<>();
    private WorldScene scene;
    /**
     * Player start plus the phase offset on x plus eye height; at() places every scene element
     * relative to it.
     */
    private Vec3 eyeOrigin;
    /**
     * Runs 0 to 4 for captures; reaching 5 finishes the test.
     */
    private int phase;
    /**
     * Renderer frame id when the current phase began; a capture waits for 30 more frames.
     */
    private long phaseFrame;
    /**
     * Ticks since the phase began. More than 600 fails the test.
     */
    private int waitTicks;
    /**
     * True while a framebuffer readback is outstanding; it blocks further captures until the
     * client-thread continuation clears it.
     */
    private boolean readback;
    private boolean finished;
    /**
     * Written by the extraction callback and read by tick and capture; the two fields below are
     * written in the same callback.
     */
    private volatile double extractionTime;
    private long extractionGameTicks;
    private float extractionPartialTick;
    /**
     * NaN until the first extraction, then fixed. Both dash offsets are measured from it.
     */
    private double startTime = Double.NaN;
    /**
     * Game seconds of the phase 0 capture, set only after that capture passes.
     */
    private double firstCaptureTime;

    private final Identifier localNode = Identifier.fromNamespaceAndPath("renderlib-smoke", "foundation_local");
    private final Identifier viewNode = Identifier.fromNamespaceAndPath("renderlib-smoke", "foundation_view");

    /**
     * Registrations come before buildScene because the scene's graphs refer to localNode and
     * viewNode.
     */
    WorldFoundationPixelSmoke(Minecraft client, Vec3 initialPlayer, Consumer<Vec3> moveCamera) {
        this.client = client;
        this.initialPlayer = initialPlayer;
        this.moveCamera = moveCamera;
        // Characters outside letters, digits, dot, underscore and dash become underscores, so for
        // example "a/b c" yields the directory "foundation-a_b_c".
        String profile = System.getProperty("renderlib.world.smoke.profile", "vanilla")
            .replaceAll("[^a-zA-Z0-9._-]", "_");
        this.directory = Path.of(System.getProperty("renderlib.world.smoke.foundationCapture",
            "world-smoke/foundation-" + profile)).toAbsolutePath().normalize();

        // Each node blends red to blue by the x component of its engine input.
        this.registrations.add(RenderLibWorld.vfx().register(new WorldVfxNodeDefinition(
            localNode, WorldVfxStage.FRAGMENT,
            List.of(new WorldVfxPort("position", WorldVfxValueType.VEC3)),
            List.of(new WorldVfxPort("color", WorldVfxValueType.COLOR)),
            Set.of(), 4,
            (ir, input) -> {
                // mix = clamp(0.5 + x / 6) over [0, 1], so local x = -3 gives pure red, 0 gives
                // the midpoint and 3 gives pure blue. This matches the portable gradient that runs
                // from -3 to 3 on the ribbon.
                WorldVfxIrBuilder.Value mix = ir.clamp(
                    ir.add(ir.scalar(0.5F), ir.multiply(ir.component(input.get("position"), 0), ir.scalar(1.0F / 6.0F))),
                    ir.scalar(0.0F), ir.scalar(1.0F));
                return Map.of("color", ir.mix(ir.constant(WorldVfxValue.color(RenderColor.RED)),
                    ir.constant(WorldVfxValue.color(RenderColor.BLUE)), mix));
            },
            (ir, input) -> Map.of("color", ir.constant(WorldVfxValue.color(RenderColor.WHITE))))));
        this.registrations.add(RenderLibWorld.vfx().register(new WorldVfxNodeDefinition(
            viewNode, WorldVfxStage.FRAGMENT,
            List.of(new WorldVfxPort("view", WorldVfxValueType.VEC3)),
            List.of(new WorldVfxPort("color", WorldVfxValueType.COLOR)),
            Set.of(), 4,
            (ir, input) -> {
                // mix = clamp(0.5 + 5 x) saturates once |x| reaches 0.1; x = 0.02 gives 0.6.
                WorldVfxIrBuilder.Value mix = ir.clamp(
                    ir.add(ir.scalar(0.5F), ir.multiply(ir.component(input.get("view"), 0), ir.scalar(5.0F))),
                    ir.scalar(0.0F), ir.scalar(1.0F));
                return Map.of("color", ir.mix(ir.constant(WorldVfxValue.color(RenderColor.RED)),
                    ir.constant(WorldVfxValue.color(RenderColor.BLUE)), mix));
            },
            (ir, input) -> Map.of("color", ir.constant(WorldVfxValue.color(RenderColor.CYAN))))));

        // Runs on each extraction. It records the game clock that capture later checks, and it
        // re-strokes every dash pair for the current time.
        this.registrations.add(RenderLibWorld.register(context -> {
            this.extractionTime = context.gameSeconds();
            this.extractionGameTicks = context.level().getGameTime();
            this.extractionPartialTick = context.partialTick();
            // Only the first extraction sets startTime, so later offsets grow with elapsed time.
            if (Double.isNaN(this.startTime)) {
                this.startTime = this.extractionTime;
            }
            // Example for the reference stroke: 2 seconds after the start its offset is 0.07 +
            // 0.31 × 2 = 0.69.
            for (DashPair pair : this.dashPairs) {
                // Reference strokes are advanced by hand by the elapsed time; the
                // scrolled strokes are shifted back by the start time to match.
                pair.actualStroke().accept(DASH.withDashOffset(0.07F - DASH_SPEED * (float) this.startTime));
                pair.referenceStroke().accept(DASH.withDashOffset(
                    0.07F + DASH_SPEED * (float) (this.extractionTime - this.startTime)));
            }
        }));
        // Closes any open screen so the captured framebuffer shows the world.
        client.setScreen(null);
        buildScene(client, 0.0);
        Renderlib.LOGGER.info("RenderLib foundation pixel probes armed: actual projection, "
            + "origin/far/move/return captures, {}", this.directory);
    }

    /**
     * Called every client tick. It gates captures on timeout, frame count, pending readback,
     * non-empty draw commands and, in phase 4, elapsed game time.
     */
    void tick(Minecraft client) {
        if (this.finished) {
            return;
        }
        // fail throws, so a timed-out phase ends this tick here.
        if (++this.waitTicks > 600) {
            this.fail("Foundation pixel phase timed out");
        }
        long frame = RenderLibWorld.stats().frameId();
        // Skips while a readback is pending, fewer than 30 frames have rendered since the phase
        // began, or the last frame recorded no commands.
        if (this.readback || frame < this.phaseFrame + 30L || RenderLibWorld.stats().commands() == 0) {
            return;
        }
        // The animation capture needs at least a second of game time since the first capture.
        if (this.phase == 4 && this.extractionTime - this.firstCaptureTime < 1.0) {
            return;
        }
        // Set before capture so later ticks skip until the readback continuation clears it.
        this.readback = true;
        this.capture(client, frame);
    }

    /**
     * Called only for phases 0 and 1. Phases 2 and 3 reuse the far scene and move only the camera.
     */
    private void buildScene(Minecraft client, double offset) {
        // Closes the previous scene; the dash pairs are cleared next so the callback stops
        // re-stroking objects of the closed scene.
        if (this.scene != null) {
            this.scene.close();
        }
        this.dashPairs.clear();
        this.scene = RenderLibWorld.createScene(Renderlib.id("foundation_pixels_" + this.phase));
        this.eyeOrigin = this.initialPlayer.add(offset, client.player.getEyeHeight(), 0.0);

        // Dark backdrop at depth 10.8, behind the ribbons and dashes at 10.0. Its brightness
        // (minimum channel 16) counts as dark for the dash checks.
        WorldMaterial background = WHITE.toBuilder().color(RenderColor.rgb(16, 24, 32)).build();
        this.scene.add(new Model3D(WorldModel.of(panel(12.0, 8.0), background))
            .position(this.at(0.0, 0.0, 10.8)).material(background));

        // Red-to-blue gradient along the line's local x from -3 to 3. The ribbon transform is
        // rotated 0.12 rad about Z and scaled; assertColors rebuilds this same transform to find
        // its probe points.
        WorldGradient gradient = WorldGradient.linear(new Vec3(-3.0, 0.0, 0.0), new Vec3(3.0, 0.0, 0.0),
            new WorldGradient.Stop(0.0F, RenderColor.RED), new WorldGradient.Stop(1.0F, RenderColor.BLUE));
        WorldPaint paint = WorldPaint.gradient(gradient);
        WorldTransform ribbon = new WorldTransform(this.at(0.0, 2.8, 10.0),
            new Quaternionf().rotateZ(0.12F), new Vec3(1.3, 1.7, 0.8));
        this.scene.add(new Line3D(new Vec3(-3.0, 0.0, 0.0), new Vec3(3.0, 0.0, 0.0))
            .transform(ribbon).stroke(WorldStroke.world(0.24F, RenderColor.WHITE).withPaint(paint))
            .material(WHITE));

        // Second ribbon, one unit lower. LOCAL_POSITION drives localNode, and the fallback uses
        // the same gradient paint, so both paths are held to the same expected colours.
        WorldVfxGraph localGraph = WorldVfxGraph.builder(Renderlib.id("vfx/smoke/foundation_local"))
            .node("local", this.localNode, Map.of("position",
                WorldVfxGraph.Source.input(WorldVfxEngineInput.LOCAL_POSITION)))
            .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("local", "color")).build();
        WorldMaterial local = WHITE.toBuilder().vfx(WorldVfxMaterial.builder(localGraph)
            .fallback(WHITE.toBuilder().paint(paint).build()).build()).build();
        this.scene.add(new Line3D(new Vec3(-3.0, 0.0, 0.0), new Vec3(3.0, 0.0, 0.0))
            .transform(ribbon.withTranslation(this.at(0.0, 1.8, 10.0)))
            .stroke(WorldStroke.world(0.24F, RenderColor.WHITE)).material(local));

        // Small panel coloured by VIEW_DIRECTION. Its cyan fallback is what assertColors expects
        // when VFX_GRAPHS is unsupported.
        WorldVfxGraph viewGraph = WorldVfxGraph.builder(Renderlib.id("vfx/smoke/foundation_view"))
            .node("view", this.viewNode, Map.of("view",
                WorldVfxGraph.Source.input(WorldVfxEngineInput.VIEW_DIRECTION)))
            .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("view", "color")).build();
        WorldMaterial view = WHITE.toBuilder().vfx(WorldVfxMaterial.builder(viewGraph)
            .fallback(WHITE.toBuilder().color(RenderColor.CYAN).build()).build()).build();
        this.scene.add(new Model3D(WorldModel.of(panel(0.9, 0.7), WHITE))
            .position(this.at(0.25, 0.15, 6.0)).material(view));

        // Sphere shaded by the built-in rim node; the rim probes check that its red and blue
        // channels are both above 8.
        WorldVfxGraph rimGraph = WorldVfxGraph.builder(Renderlib.id("vfx/smoke/foundation_rim"))
            .node("rim", WorldVfxNodes.rim(WorldVfxGraph.Source.color(RenderColor.BLACK),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.NORMAL),
                WorldVfxGraph.Source.input(WorldVfxEngineInput.VIEW_DIRECTION),
                WorldVfxGraph.Source.color(RenderColor.MAGENTA), WorldVfxGraph.Source.scalar(1.0F),
                WorldVfxGraph.Source.scalar(4.0F)))
            .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("rim", "color")).build();
        this.scene.add(new Sphere3D(this.at(2.5, 0.15, 6.0), 0.45).segments(32, 48)
            .material(WHITE.toBuilder().vfx(WorldVfxMaterial.builder(rimGraph)
                .fallback(WHITE.toBuilder().color(RenderColor.MAGENTA).build()).build()).build()));

        // Seven owner kinds spaced 1.6 apart, at x = -4.8, -3.2, -1.6, 0, 1.6, 3.2, 4.8.
        for (int owner = 0; owner < 7; owner++) {
            this.addDashPair(owner, -4.8 + owner * 1.6);
        }
        // Restarts the 30-frame wait and the timeout for the new scene.
        this.phaseFrame = RenderLibWorld.stats().frameId();
        this.waitTicks = 0;
    }

    // Quad of the given size centred on the local origin, facing -Z.
    private static WorldMesh panel(double width, double height) {
        // UVs run from 0,0 at the lower-left corner to 1,1 at the upper-right, and the four
        // vertices form one quad.
        WorldMesh.Builder builder = WorldMesh.builder();
        Vec3 normal = new Vec3(0.0, 0.0, -1.0);
        int a = builder.vertex(new Vec3(-width / 2.0, -height / 2.0, 0.0), normal, 0.0F, 0.0F, RenderColor.WHITE);
        int b = builder.vertex(new Vec3(width / 2.0, -height / 2.0, 0.0), normal, 1.0F, 0.0F, RenderColor.WHITE);
        int c = builder.vertex(new Vec3(width / 2.0, height / 2.0, 0.0), normal, 1.0F, 1.0F, RenderColor.WHITE);
        int d = builder.vertex(new Vec3(-width / 2.0, height / 2.0, 0.0), normal, 0.0F, 1.0F, RenderColor.WHITE);
        return builder.quad(a, b, c, d).build();
    }

    private Vec3 at(double x, double y, double z) {
        return this.eyeOrigin.add(x, y, z);
    }

    /**
     * Builds two owners of the same kind at the same x. Only the upper one (y -0.65) gets the
     * scroll effect; the lower reference (y -2.35) is animated by the extraction callback.
     */
    private void addDashPair(int owner, double x) {
        StrokeOwner actual = strokeOwner(owner, this.at(x, -0.65, 10.0));
        StrokeOwner reference = strokeOwner(owner, this.at(x, -2.35, 10.0));
        actual.object().effects(SCROLL);
        this.scene.add(actual.object());
        this.scene.add(reference.object());
        this.dashPairs.add(new DashPair(actual.name(), actual.stroke(), reference.stroke(),
            actual.samples(), reference.samples()));
    }

    /**
     * Builds one owner kind centred on center. It returns the stroke setter the callback reuses
     * and the world points sampled along the visible stroke.
     */
    private static StrokeOwner strokeOwner(int kind, Vec3 center) {
        Vec3 start = new Vec3(-0.55, 0.0, 0.0);
        Vec3 end = new Vec3(0.55, 0.0, 0.0);
        List<Vec3> samples = new ArrayList<>();
        WorldObject<?> object;
        Consumer<WorldStroke> setter;
        String name;
        switch (kind) {
            case 0 -> {
                Line3D line = new Line3D(start, end).position(center).material(WHITE);
                object = line;
                setter = line::stroke;
                name = "line";
            }
            case 1 -> {
                Polyline3D line = new Polyline3D(List.of(start, end)).position(center).material(WHITE);
                object = line;
                setter = line::stroke;
                name = "polyline";
            }
            case 2 -> {
                Arrow3D arrow = new Arrow3D(start, end).head(0.0F, 0.0F).position(center).material(WHITE);
                object = arrow;
                setter = arrow::stroke;
                name = "arrow";
            }
            case 3 -> {
                Trail3D trail = new Trail3D().addPoint(start).addPoint(end)
                    .position(center).material(WHITE);
                object = trail;
                setter = trail::stroke;
                name = "trail";
            }
            case 4 -> {
                // The samples lie on the line y = z = -0.40 from the centre, x from -0.38 to 0.38,
                // which is an edge of the 0.8-wide box.
                Box3D box = new Box3D(center, new Vec3(0.8, 0.8, 0.8)).material(EMPTY);
                object = box;
                setter = box::stroke;
                name = "box";
                for (int i = 0; i < 24; i++) {
                    samples.add(center.add(-0.38 + i * 0.76 / 23.0, -0.40, -0.40));
                }
            }
            case 5 -> {
                // Placed at center minus 0.4 and scaled by 0.8, with zero padding. It reuses the
                // box's sample line.
                BlockHighlight3D highlight = new BlockHighlight3D()
                    .padding(0.0).transform(WorldTransform.at(center.x - 0.4, center.y - 0.4, center.z - 0.4)
                        .withScale(0.8)).material(EMPTY);
                object = highlight;
                setter = highlight::stroke;
                name = "block-highlight";
                for (int i = 0; i < 24; i++) {
                    samples.add(center.add(-0.38 + i * 0.76 / 23.0, -0.40, -0.40));
                }
            }
            case 6 -> {
                // Full-circle arc of 96 segments rotated a quarter turn about X. The samples are
                // taken in the x/y plane relative to the centre.
                Circle3D circle = new Circle3D().radius(0.42).arc(0.0, Math.PI * 2.0)
                    .segments(96).transform(new WorldTransform(center, new Quaternionf().rotateX((float) Math.PI / 2.0F),
                        new Vec3(1.0, 1.0, 1.0))).material(EMPTY);
                object = circle;
                setter = circle::stroke;
                name = "circle";
                for (int i = 0; i < 36; i++) {
                    // Samples are 10 degrees apart, starting at 0.30 of a step (3 degrees), so
                    // none falls exactly at angle 0.
                    double angle = ((i + 0.30) / 36.0) * Math.PI * 2.0;
                    samples.add(center.add(0.42 * Math.cos(angle), -0.42 * Math.sin(angle), 0.0));
                }
            }
            // Only kinds 0 to 6 exist; addDashPair passes exactly these.
            default -> throw new IllegalArgumentException("stroke owner");
        }
        // Sets the base stroke at once; the extraction callback overwrites it through the same
        // setter.
        setter.accept(DASH);
        // Line, polyline, arrow and trail use 24 samples from -0.52 to 0.52 on x, inside the 0.55
        // ends, with a step of 1.04 / 23 ≈ 0.045.
        if (samples.isEmpty()) {
            for (int i = 0; i < 24; i++) {
                samples.add(center.add(-0.52 + i * 1.04 / 23.0, 0.0, 0.0));
            }
        }
        return new StrokeOwner(name, object, setter, List.copyOf(samples));
    }

    /**
     * Snapshots camera, projection and clock values on the calling thread, takes a screenshot and
     * runs all checks in its callback. It then posts the phase change back to the client thread.
     */
    private void capture(Minecraft client, long frame) {
        String label = switch (this.phase) {
            case 0 -> "origin";
            case 1 -> "far-origin";
            case 2 -> "far-camera-move";
            case 3 -> "far-camera-return";
            default -> "animated-dashes";
        };
        Vec3 camera = client.gameRenderer.getMainCamera().position();
        Matrix4f projection = client.gameRenderer.getMainCamera().getViewRotationProjectionMatrix(new Matrix4f());
        float cameraYaw = client.gameRenderer.getMainCamera().yaw();
        float cameraPitch = client.gameRenderer.getMainCamera().xRot();
        double borderDistance = client.level.getWorldBorder().getDistanceToBorder(camera.x, camera.z);
        // Copied into locals so the checks and the continuation use the values of the captured
        // frame, not ones the callback overwrites later.
        double sampledTime = this.extractionTime;
        long sampledGameTicks = this.extractionGameTicks;
        float sampledPartialTick = this.extractionPartialTick;
        WorldRenderCompatibilityReport compatibility = RenderLibWorld.compatibilityReport();
        WorldRenderStats frameStats = RenderLibWorld.stats();
        WorldVfxStats vfxStats = RenderLibWorld.vfxStats();
        Map<String, Object> irisProgram = WorldIrisProgramSmoke.snapshot();
        // Selects between the direct VFX expectations and the portable fallback expectations in
        // assertColors.
        boolean direct = compatibility.supports(WorldRenderCapability.VFX_GRAPHS);
        Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
            String readbackFailure = null;
            // try-with-resources closes the image after the checks and on failure.
            try (image) {
                Files.createDirectories(this.directory);
                // For example, phase 2 writes "02-far-camera-move.png".
                Path file = this.directory.resolve(String.format("%02d-%s.png", this.phase, label));
                image.writeToFile(file);
                Map<String, Object> checkpoint = new LinkedHashMap<>();
                checkpoint.put("phase", label);
                checkpoint.put("file", file.toString());
                checkpoint.put("frame", frame);
                checkpoint.put("gameSeconds", sampledTime);
                checkpoint.put("clientGameTicks", sampledGameTicks);
                checkpoint.put("extractionPartialTick", sampledPartialTick);
                checkpoint.put("camera", camera);
                checkpoint.put("eyeOrigin", this.eyeOrigin);
                checkpoint.put("cameraYaw", cameraYaw);
                checkpoint.put("cameraPitch", cameraPitch);
                checkpoint.put("borderDistance", borderDistance);
                checkpoint.put("viewportWidth", image.getWidth());
                checkpoint.put("viewportHeight", image.getHeight());
                checkpoint.put("projection", projection.get(new float[16]));
                checkpoint.put("compatibility", compatibility);
                checkpoint.put("frameStats", frameStats);
                checkpoint.put("vfxStats", vfxStats);
                if (!irisProgram.isEmpty()) {
                    checkpoint.put("irisProgram", irisProgram);
                }
                this.checkpoints.add(checkpoint);
                // Game seconds must equal (ticks + partial tick) / 20; for example, 2400 ticks
                // plus 0.5 gives 120.025 s.
                this.assertion(label + "/extraction-game-clock",
                    Math.abs(sampledTime - ((sampledGameTicks + sampledPartialTick) / 20.0)) < 1.0e-9,
                    Map.of("gameSeconds", sampledTime, "clientGameTicks", sampledGameTicks,
                        "partialTick", sampledPartialTick));
                if (this.phase == 4) {
                    this.assertion(label + "/game-clock-advanced",
                        sampledTime - this.firstCaptureTime >= 1.0,
                        Map.of("initialSeconds", this.firstCaptureTime, "currentSeconds", sampledTime));
                }

                // Colours are checked first. The first failed assertion throws, skips the
                // remaining checks of this capture and reaches the catch below.
                this.assertColors(image, camera, projection, direct, label, irisProgram);
                this.assertDashes(image, camera, projection, label);
                // The report is rewritten after every passing capture, so the evidence so far is
                // on disk if a later phase fails.
                this.writeReport(false, null);
            } catch (Exception | AssertionError error) {
                readbackFailure = error.toString();
                try {
                    this.writeReport(false, readbackFailure);
                } catch (IOException writeError) {
                    readbackFailure = readbackFailure + "; report: " + writeError;
                }
            }
            // Effectively final copy for the client-thread lambda.
            String error = readbackFailure;
            // Back on the client thread: clears readback, then either fails or records the phase 0
            // time and advances.
            client.execute(() -> {
                this.readback = false;
                if (error != null) {
                    this.fail(error);
                    return;
                }
                if (this.phase == 0) {
                    this.firstCaptureTime = sampledTime;
                }
                this.advance(client);
            });
        });
    }

    /**
     * Checks three probe groups (ribbons, view panel, rim sphere) in one captured image. Each
     * group is also compared with its first-capture baseline.
     */
    private void assertColors(NativeImage image, Vec3 camera, Matrix4f projection, boolean direct, String label,
        Map<String, Object> irisProgram) {
        for (int row = 0; row < 2; row++) {
            // Must match the ribbon transforms in buildScene; row 0 is the gradient ribbon and row
            // 1 is the local-position ribbon.
            WorldTransform transform = new WorldTransform(this.at(0.0, row == 0 ? 2.8 : 1.8, 10.0),
                new Quaternionf().rotateZ(0.12F), new Vec3(1.3, 1.7, 0.8));
            int[] colors = new int[5];
            for (int i = 0; i < colors.length; i++) {
                // Probes at local x -2.4, -1.2, 0, 1.2, 2.4.
                double localX = -2.4 + i * 1.2;
                Pixel pixel = this.pixel(image, projection, camera,
                    transform.transformPoint(new Vec3(localX, 0.0, 0.0)));
                colors[i] = pixel.argb();
                // At x = -2.4, (0.6 / 6) × 255 = 25.5 rounds to 26 blue and 229 red; at x = 0 it
                // gives 128 blue and 127 red.
                int blue = (int) Math.round(((localX + 3.0) / 6.0) * 255.0);
                // The raw expectation is passed through opaqueGeometryExpectedColor with the
                // snapshot before the per-channel tolerance of 22 is applied.
                int expected = WorldIrisProgramSmoke.opaqueGeometryExpectedColor(
                    0xff00_0000 | ((255 - blue) << 16) | blue, irisProgram);
                this.assertion(label + (row == 0 ? "/portable-gradient/" : "/local-position/") + i,
                    channelsNear(pixel.argb(), expected, 22), Map.of(
                        "pixel", pixel, "expectedRgb", rgb(expected), "tolerance", 22));
            }
            this.compareBaseline(label, row == 0 ? "portable-gradient" : "local-position", colors, 18);
        }

        int[] views = new int[3];
        for (int i = 0; i < views.length; i++) {
            // Probes at panel x offsets 0, 0.25 and 0.5.
            Vec3 point = this.at(0.25 + (i - 1) * 0.25, 0.15, 6.0);
            Pixel pixel = this.pixel(image, projection, camera, point);
            views[i] = pixel.argb();
            if (direct) {
                // The x of the unit vector from the point to the camera, fed into the same formula
                // as viewNode. For example, 0.02 gives 0.6, which is 153 blue and 102 red.
                double viewX = camera.subtract(point).normalize().x;
                int blue = (int) Math.round(Math.max(0.0, Math.min(1.0, 0.5 + 5.0 * viewX)) * 255.0);
                int expected = WorldIrisProgramSmoke.opaqueGeometryExpectedColor(
                    0xff00_0000 | ((255 - blue) << 16) | blue, irisProgram);
                this.assertion(label + "/view-direction/" + i, channelsNear(pixel.argb(), expected, 24), Map.of(
                    "pixel", pixel, "expectedRgb", rgb(expected), "cameraRelativeViewX", viewX, "tolerance", 24));
            } else {
                int expected = WorldIrisProgramSmoke.opaqueGeometryExpectedColor(
                    RenderColor.CYAN.argb(), irisProgram);
                this.assertion(label + "/view-portable-fallback/" + i, channelsNear(pixel.argb(), expected, 20),
                    Map.of("pixel", pixel, "expectedRgb", rgb(expected), "tolerance", 20));
            }
        }
        // Phase 2 moves the camera, which changes the view direction at each probe, so the view
        // and rim baselines are skipped there.
        if (this.phase != 2) {
            this.compareBaseline(label, "view-direction", views, 18);
        }

        int[] rim = new int[3];
        for (int i = 0; i < rim.length; i++) {
            Vec3 center = this.at(2.5, 0.15, 6.0);
            // Points near the camera-facing edge of the sphere, where the rim shows.
            Vec3 point = center.add((i - 1) * 0.18, 0.18, -0.36);
            Pixel pixel = this.pixel(image, projection, camera, point);
            rim[i] = pixel.argb();
            // Passes when red and blue both exceed 8, which a magenta rim gives and a black base
            // does not.
            this.assertion(label + "/rim-visible/" + i,
                ((pixel.argb() >>> 16) & 0xff) > 8 && (pixel.argb() & 0xff) > 8,
                Map.of("pixel", pixel, "directVfx", direct));
        }
        if (this.phase != 2) {
            this.compareBaseline(label, "rim", rim, 20);
        }
    }

    /**
     * The first call for a name stores a clone and returns without checks. Later calls require
     * each probe's largest channel difference from the baseline to be within tolerance.
     */
    private void compareBaseline(String phaseLabel, String name, int[] colors, int tolerance) {
        int[] baseline = this.colorBaselines.putIfAbsent(name, colors.clone());
        if (baseline == null) {
            return;
        }
        for (int i = 0; i < colors.length; i++) {
            this.assertion(phaseLabel + "/origin-parity/" + name + "/" + i,
                colorDistance(colors[i], baseline[i]) <= tolerance,
                Map.of("actualArgb", colors[i], "originArgb", baseline[i],
                    "maximumChannelDelta", colorDistance(colors[i], baseline[i]), "tolerance", tolerance));
        }
    }

    /**
     * For each dash pair, compares same-index samples on the scrolled and reference strokes. It
     * also records the scrolled stroke's lit pattern for the animation check.
     */
    private void assertDashes(NativeImage image, Vec3 camera, Matrix4f projection, String label) {
        for (DashPair pair : this.dashPairs) {
            int matched = 0;
            int compared = 0;
            int lit = 0;
            int dark = 0;
            int changed = 0;
            boolean[] values = new boolean[pair.actualSamples().size()];
            List<Map<String, Object>> evidence = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                Pixel actual = this.pixel(image, projection, camera, pair.actualSamples().get(i));
                Pixel reference = this.pixel(image, projection, camera, pair.referenceSamples().get(i));
                int actualBrightness = brightness(actual.argb());
                int referenceBrightness = brightness(reference.argb());
                // Threshold 180 defines the lit pattern that is compared with the first capture.
                values[i] = actualBrightness > 180;
                // Only reference samples that are clearly dark (below 60) or clearly lit (above
                // 220) are compared, so samples on a dash edge are skipped.
                if (referenceBrightness < 60 || referenceBrightness > 220) {
                    compared++;
                    matched += (actualBrightness > 150) == (referenceBrightness > 150) ? 1 : 0;
                    if (referenceBrightness > 150) {
                        lit++;
                    } else {
                        dark++;
                    }
                }
                evidence.add(Map.of("sample", i, "actual", actual, "reference", reference));
            }
            // The first capture stores the pattern. Later captures count how many samples flipped,
            // and only phase 4 asserts on that count.
            boolean[] baseline = this.dashBaselines.putIfAbsent(pair.name(), values.clone());
            if (baseline != null) {
                for (int i = 0; i < values.length; i++) {
                    changed += values[i] != baseline[i] ? 1 : 0;
                }
            }
            // Needs at least 8 clear samples, at least 2 of each state and 85% agreement; for
            // example, 20 compared needs 17 matched.
            this.assertion(label + "/dash-owner/" + pair.name(),
                compared >= 8 && lit >= 2 && dark >= 2 && matched >= compared * 0.85,
                Map.of("compared", compared, "matched", matched, "litReference", lit,
                    "darkReference", dark, "samples", evidence));
            if (this.phase == 4) {
                this.assertion(label + "/dash-animation/" + pair.name(), changed >= 1,
                    Map.of("changedSamples", changed, "samples", values.length));
            }
        }
    }

    /**
     * The view-rotation-projection matrix has no camera translation, so the point is made
     * camera-relative first. NDC x maps left to right and y is flipped to image rows; NDC (0,0) on
     * a 1920×1080 image is pixel (960,540).
     */
    private Pixel pixel(NativeImage image, Matrix4f projection, Vec3 camera, Vec3 point) {
        Vec3 relative = point.subtract(camera);
        Vector3f clip = projection.transformProject(new Vector3f(
            (float) relative.x, (float) relative.y, (float) relative.z));
        int x = (int) Math.floor((clip.x * 0.5 + 0.5) * image.getWidth());
        int y = (int) Math.floor((0.5 - clip.y * 0.5) * image.getHeight());
        // A one-pixel border is excluded as well as off-screen points, and either case fails the
        // capture.
        if (x < 1 || y < 1 || x >= image.getWidth() - 1 || y >= image.getHeight() - 1) {
            throw new AssertionError("Probe outside actual framebuffer: " + point + " -> " + x + "," + y);
        }
        return new Pixel(x, y, image.getPixel(x, y), point);
    }

    /**
     * Records every result before throwing, so the failing assertion appears in the report with
     * its evidence.
     */
    private void assertion(String name, boolean passed, Map<String, Object> evidence) {
        this.assertions.add(Map.of("name", name, "passed", passed, "evidence", evidence));
        if (!passed) {
            throw new AssertionError(name + ": " + evidence);
        }
    }

    private static int[] rgb(int argb) {
        return new int[] { (argb >>> 16) & 0xff, (argb >>> 8) & 0xff, argb & 0xff };
    }

    private static boolean channelsNear(int color, int expected, int tolerance) {
        return colorDistance(color, expected) <= tolerance;
    }

    /**
     * Largest absolute difference among red, green and blue, ignoring alpha. For example,
     * 0xff102030 against 0xff152a30 gives max(5, 10, 0) = 10.
     */
    private static int colorDistance(int first, int second) {
        return Math.max(Math.abs(((first >>> 16) & 0xff) - ((second >>> 16) & 0xff)),
            Math.max(Math.abs(((first >>> 8) & 0xff) - ((second >>> 8) & 0xff)),
                Math.abs((first & 0xff) - (second & 0xff))));
    }

    /**
     * The minimum channel, so only near-white pixels count as bright: white gives 255, while pure
     * red or the backdrop give 0 and 16.
     */
    private static int brightness(int color) {
        return Math.min((color >>> 16) & 0xff, Math.min((color >>> 8) & 0xff, color & 0xff));
    }

    /**
     * Runs after each passing capture. It relocates for phases 1 to 3, leaves phase 4 to wait for
     * elapsed time, and finishes at phase 5.
     */
    private void advance(Minecraft client) {
        this.phase++;
        if (this.phase == 1) {
            this.relocate(client, this.initialPlayer.add(FAR_ORIGIN, 0.0, 0.0));
            this.buildScene(client, FAR_ORIGIN);
        } else if (this.phase == 2) {
            // 2.6 blocks further along x than FAR_ORIGIN, without rebuilding the scene.
            this.relocate(client, this.initialPlayer.add(2.99980026E07, 0.0, 0.0));
        } else if (this.phase == 3) {
            this.relocate(client, this.initialPlayer.add(FAR_ORIGIN, 0.0, 0.0));
        } else if (this.phase == 5) {
            // Set before stopping so tick does nothing further.
            this.finished = true;
            try {
                this.writeReport(true, null);
            } catch (IOException error) {
                this.fail("Foundation report write failed: " + error);
            }
            Renderlib.LOGGER.info(
                "RENDERLIB_FOUNDATION_PIXELS_PASS profile={} phases={} assertions={} evidence={}",
                System.getProperty("renderlib.world.smoke.profile", "vanilla"),
                this.checkpoints.size(), this.assertions.size(), this.directory);
            Renderlib.LOGGER.info("RENDERLIB_SMOKE_PASS profile={} foundationPixels=true evidence={}",
                System.getProperty("renderlib.world.smoke.profile", "vanilla"), this.directory);
            client.stop();
        }
        // Restarts the frame wait and timeout, including after finishing, where it has no further
        // effect.
        this.phaseFrame = RenderLibWorld.stats().frameId();
        this.waitTicks = 0;
    }

    /**
     * Moves the client camera through the supplied callback and teleports the matching server
     * player on the server thread, looked up by UUID.
     */
    private void relocate(Minecraft client, Vec3 position) {
        this.moveCamera.accept(position);
        IntegratedServer server = client.getSingleplayerServer();
        // Throws instead of failing through fail(), so the report is not updated by this path.
        if (server == null) {
            throw new IllegalStateException("Foundation smoke requires its isolated integrated server");
        }
        UUID id = client.player.getUUID();
        server.execute(() -> {
            ServerPlayer wrapped = server.getPlayerList().getPlayer(id);
            if (wrapped != null) {
                wrapped.teleportTo(wrapped.level(), position.x, position.y, position.z,
                    Set.of(), 0.0F, 0.0F, true);
            }
        });
    }

    /**
     * Overwrites foundation-pixel-report.json on every call with all checkpoints and assertions
     * gathered so far.
     */
    private void writeReport(boolean passed, String error) throws IOException {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 1);
        report.put("requestId", System.getProperty("renderlib.world.smoke.foundationRequestId", ""));
        report.put("passed", passed);
        report.put("profile", System.getProperty("renderlib.world.smoke.profile", "vanilla"));
        report.put("capturedAt", Instant.now().toString());
        report.put("checkpoints", this.checkpoints);
        report.put("assertions", this.assertions);
        report.put("error", error);
        report.put("farOrigin", FAR_ORIGIN);
        report.put("dashSpeed", DASH_SPEED);
        report.put("scope", "portable paint and all dash owners; validated LOCAL_POSITION/view/rim "
            + "only when VFX_GRAPHS is supported; actual framebuffer/projection metadata");
        Files.createDirectories(this.directory);
        Files.writeString(this.directory.resolve("foundation-pixel-report.json"),
            new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }

    /**
     * Marks the test finished, preserves the report if possible, and stops the client even if the
     * write fails. It then throws to abort the caller.
     */
    private void fail(String message) {
        this.finished = true;
        try {
            this.writeReport(false, message);
        } catch (IOException error) {
            Renderlib.LOGGER.error("Could not preserve foundation failure report", error);
        } finally {
            client.stop();
        }
        Renderlib.LOGGER.error("RENDERLIB_SMOKE_FAIL profile={} foundationPixels=true phase={} reason={} evidence={}",
            System.getProperty("renderlib.world.smoke.profile", "vanilla"), this.phase, message, this.directory);
        throw new IllegalStateException("RenderLib foundation pixels failed: " + message);
    }

    /**
     * Closes the current scene, then every node and callback registration.
     */
    @Override
    public void close() {
        if (this.scene != null) {
            this.scene.close();
        }
        this.registrations.forEach(RenderRegistration::close);
    }

    private record StrokeOwner(String name, WorldObject<?> object, Consumer<WorldStroke> stroke, List<Vec3> samples) { }
    /**
     * The scrolled and reference sample lists have the same length, because both owners come from
     * strokeOwner with the same kind; assertDashes relies on this.
     */
    private record DashPair(String name, Consumer<WorldStroke> actualStroke, Consumer<WorldStroke> referenceStroke,
        List<Vec3> actualSamples, List<Vec3> referenceSamples) { }
    private record Pixel(int x, int y, int argb, Vec3 worldPosition) { }
}
