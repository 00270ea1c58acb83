/*
 * Runs an in-game smoke test of the world renderer inside a local integrated-server world. A tick
 * handler registered by bootstrap waits for a world, then moves the player into a fixed
 * creative-flight pose high above build height with time and weather frozen. It then either hands
 * every tick to one pixel-smoke helper chosen by system properties, or builds a gallery scene of
 * primitives and VFX cases. The gallery checks each new render frame against renderer stats, VFX
 * budgets, picking and an optional spatial-index workload until the parity counters stay equal for
 * the required number of frames. It then saves a screenshot with a JSON evidence file and stops
 * the client; any failed check logs a marker line and throws.
 */
package com.lannonia.client;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.world.Arrow3D;
import com.lannonia.api.world.BlockHighlight3D;
import com.lannonia.api.world.Box3D;
import com.lannonia.api.world.Circle3D;
import com.lannonia.api.world.Cone3D;
import com.lannonia.api.world.Cylinder3D;
import com.lannonia.api.world.Decal3D;
import com.lannonia.api.world.Image3D;
import com.lannonia.api.world.InstanceBatch3D;
import com.lannonia.api.world.Line3D;
import com.lannonia.api.world.Model3D;
import com.lannonia.api.world.Plane3D;
import com.lannonia.api.world.Polyline3D;
import com.lannonia.api.world.Sphere3D;
import com.lannonia.api.world.Text3D;
import com.lannonia.api.world.Trail3D;
import com.lannonia.api.world.Waypoint3D;
import com.lannonia.api.world.WorldBlendMode;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldGradient;
import com.lannonia.api.world.WorldLighting;
import com.lannonia.api.world.WorldLineCap;
import com.lannonia.api.world.WorldLineJoin;
import com.lannonia.api.world.WorldLodGroup;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldMesh;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldModelRef;
import com.lannonia.api.world.WorldModels;
import com.lannonia.api.world.WorldPaint;
import com.lannonia.api.world.WorldParticleSystem;
import com.lannonia.api.world.WorldRenderCapability;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldStroke;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldVfxPresets;
import com.lannonia.api.world.WorldWidthMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * All state is static because the Fabric callbacks registered in bootstrap are static method
 * references. It is read and written on the client tick thread, except that the server task in
 * prepareEnvironment reads the pose fields and writes environmentReady.
 */
final class WorldRenderSmoke {
    /**
     * Pick id set on the gallery's target sphere; tick requires the ray cast from the eye toward
     * that sphere to return exactly this id.
     */
    private static final long PICK_ID = 5928230539630890057L;
    /**
     * Pick id set on the first model of the spatial cloud, checked only in the phase where that
     * model has been moved into view.
     */
    private static final long SPATIAL_PICK_ID = 6003370133546945612L;
    /**
     * Consecutive checked frames with unchanged parity counters needed before the capture is
     * scheduled; the system property overrides the default of 180.
     */
    private static final int REQUIRED_STABLE_FRAMES =
            Integer.getInteger("renderlib.world.smoke.frames", 180);
    /**
     * Client ticks allowed without a player and level before the run fails; the counter is never
     * reset, so the ticks need not be consecutive.
     */
    private static final int WORLD_TIMEOUT_TICKS =
            Integer.getInteger("renderlib.world.smoke.timeoutTicks", 1_200);

    /**
     * Guards bootstrap so the tick and stopping handlers are registered at most once.
     */
    private static boolean bootstrapped;
    /**
     * Set once a run mode has been chosen and built, so initialization happens on a single tick
     * only.
     */
    private static boolean initialized;
    private static int ticksWithoutWorld;
    /**
     * Last render frame id that was checked; several client ticks can see the same frame, and each
     * frame is judged at most once.
     */
    private static long lastFrame;
    /**
     * Counts new frames before the checks begin; the audit sphere's updater also reads it to
     * switch materials at 30.
     */
    private static int warmupFrames;
    private static int stableFrames;
    /**
     * Parity snapshot taken from the first checked frame; every later frame must produce an equal
     * record.
     */
    private static Expected expected;
    private static Vec3 pickOrigin;
    private static Vec3 pickDirection;
    private static Vec3 fixedPlayerPosition;
    private static float fixedPlayerYaw;
    private static float fixedPlayerPitch;
    /**
     * Asynchronously loaded OBJ model; non-null only in gallery mode, and tick waits for it to
     * reach READY.
     */
    private static WorldModelRef objReference;
    private static RenderRegistration mathNodeRegistration;
    private static RenderRegistration instanceNodeRegistration;
    /**
     * -1 means no capture is scheduled; any value of 0 or more sends tick into the capture-wait
     * branch instead of the checks.
     */
    private static long captureAfterFrame = -1L;
    /**
     * Set when the screenshot request is issued, so a later frame cannot request a second capture
     * while the first is being saved.
     */
    private static boolean captureQueued;
    private static int captureWaitTicks;
    private static boolean preparationRequested;
    /**
     * Written by the server task and read on the client tick thread; volatile makes that write
     * visible across the two threads.
     */
    private static volatile boolean environmentReady;
    private static WorldScene spatialScene;
    private static Model3D spatialProbe;
    private static Vec3 spatialVisiblePosition;
    private static Vec3 spatialOutsidePosition;
    /**
     * Current phase of the spatial workload; see the phase list above advanceSpatialWorkload.
     */
    private static int spatialPhase;
    /**
     * Frame id at which the probe was last moved; only frames after it are judged, so each check
     * sees the effect of the move.
     */
    private static long spatialMutationFrame;
    /**
     * Insertion order is kept, so the JSON evidence lists the cold, entry and return records in
     * the order they happened.
     */
    private static final Map<String, Object> spatialEvidence = new LinkedHashMap<>();
    private static WorldFoundationPixelSmoke foundationPixels;
    private static WorldPackageAPixelSmoke packageAPixels;
    private static WorldCompositeBoundsPixelSmoke compositeBoundsPixels;
    private static WorldIrisTerrainPixelSmoke irisTerrainPixels;
    private static WorldRemainingBoundsPixelSmoke remainingBoundsPixels;
    private static WorldModulationPixelSmoke modulationPixels;

    private WorldRenderSmoke() {}

    /**
     * A second call returns at once. The stopping handler closes whichever pixel helper and VFX
     * node registrations were created; each may be null depending on the mode.
     */
    static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        ClientTickEvents.END_CLIENT_TICK.register(WorldRenderSmoke::tick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (foundationPixels != null) foundationPixels.close();
            if (packageAPixels != null) packageAPixels.close();
            if (compositeBoundsPixels != null) compositeBoundsPixels.close();
            if (irisTerrainPixels != null) irisTerrainPixels.close();
            if (remainingBoundsPixels != null) remainingBoundsPixels.close();
            if (modulationPixels != null) modulationPixels.close();
            if (mathNodeRegistration != null) mathNodeRegistration.close();
            if (instanceNodeRegistration != null) instanceNodeRegistration.close();
        });
        Renderlib.LOGGER.info("RenderLib world smoke mode armed for {} stable frames",
                REQUIRED_STABLE_FRAMES);
    }

    /**
     * Called at the end of every client tick. It moves through four stages: waiting for a world,
     * preparing the environment, one-time mode setup, then either delegating to a pixel helper or
     * running the gallery checks and capture.
     */
    private static void tick(Minecraft client) {
        if (client.player == null || client.level == null) {
            // With the default timeout of 1,200 ticks, the run fails after that many ticks have
            // passed with no player or level.
            if (++ticksWithoutWorld >= WORLD_TIMEOUT_TICKS) {
                fail("No client world became available; create/use the 'RenderLib Smoke' quick-play world");
            }
            return;
        }
        if (!initialized) {
            // Returns false until the server task has finished. Nothing below runs before then,
            // including freezePlayer, so the pose is first applied after the server has teleported
            // the player.
            if (!prepareEnvironment(client)) return;
            // Only the first property that is set, in this order, builds a helper. If none is set,
            // the default gallery is built.
            if (Boolean.getBoolean("renderlib.world.smoke.irisTerrain")) {
                initialized = true;
                irisTerrainPixels = new WorldIrisTerrainPixelSmoke(client,
                        position -> {
                            fixedPlayerPosition = position;
                            freezePlayer(client);
                        });
            }
            else if (Boolean.getBoolean("renderlib.world.smoke.modulation")) {
                initialized = true;
                modulationPixels = new WorldModulationPixelSmoke(client, fixedPlayerPosition);
            }
            else if (Boolean.getBoolean("renderlib.world.smoke.remainingBounds")) {
                initialized = true;
                remainingBoundsPixels = new WorldRemainingBoundsPixelSmoke(client, fixedPlayerPosition);
            }
            else if (Boolean.getBoolean("renderlib.world.smoke.compositeBounds")) {
                initialized = true;
                compositeBoundsPixels = new WorldCompositeBoundsPixelSmoke(client, fixedPlayerPosition,
                        position -> {
                            fixedPlayerPosition = position;
                            freezePlayer(client);
                            // Also resets the previous-tick pose, so frame interpolation does not
                            // blend the old camera position into the new one.
                            client.player.setOldPosAndRot();
                        });
            }
            else if (Boolean.getBoolean("renderlib.world.smoke.packageA")) {
                initialized = true;
                packageAPixels = new WorldPackageAPixelSmoke(client, fixedPlayerPosition);
            }
            else if (Boolean.getBoolean("renderlib.world.smoke.foundationPixels")) {
                initialized = true;
                foundationPixels = new WorldFoundationPixelSmoke(client, fixedPlayerPosition,
                        position -> fixedPlayerPosition = position);
            }
            else initialize(client);
        }
        // Reapplied every tick so movement, gravity or input cannot shift the camera between
        // frames and disturb counters or pixels.
        freezePlayer(client);
        // At most one helper is created during initialization, so at most one branch below runs;
        // when one exists it owns the tick and every gallery check is skipped.
        if (modulationPixels != null) {
            modulationPixels.tick(client);
            return;
        }
        if (irisTerrainPixels != null) {
            irisTerrainPixels.tick(client);
            return;
        }
        if (remainingBoundsPixels != null) {
            remainingBoundsPixels.tick(client);
            return;
        }
        if (compositeBoundsPixels != null) {
            compositeBoundsPixels.tick(client);
            return;
        }
        if (packageAPixels != null) {
            packageAPixels.tick(client);
            return;
        }
        if (foundationPixels != null) {
            foundationPixels.tick(client);
            return;
        }
        // Fails at once on a load error instead of waiting; the READY check below would otherwise
        // hold the checks back indefinitely.
        if (objReference.state() == WorldModelRef.State.FAILED) {
            fail("OBJ load failed: " + objReference.failure().map(Throwable::toString).orElse("unknown error"));
        }
        var stats = RenderLibWorld.stats();
        // Once a capture is scheduled, no further checks run. Example: scheduled at frame 1,000,
        // the screenshot is requested on the first tick that sees frame 1,004 or later, and the
        // run fails if that takes over 300 ticks.
        if (captureAfterFrame >= 0L) {
            if (++captureWaitTicks > 300) {
                fail("Timed out waiting for the final world screenshot to be saved");
            }
            if (!captureQueued && stats.frameId() >= captureAfterFrame) {
                captureQueued = true;
                capture(client, stats);
            }
            return;
        }
        // Skips ticks with no rendered frame yet, a frame already checked, an empty extraction, or
        // an OBJ model still loading.
        if (stats.frameId() == 0L || stats.frameId() == lastFrame
                || stats.extractedObjects() == 0
                || objReference.state() != WorldModelRef.State.READY) return;
        lastFrame = stats.frameId();
        // Returns false while the spatial probe is being moved, so those frames add neither warmup
        // nor stable counts.
        if (!advanceSpatialWorkload(stats)) return;
        if (!RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.PORTABLE_GEOMETRY)) {
            fail("Portable geometry capability is unavailable");
        }
        // The increment happens before the comparison, so the checks start on the 30th new frame.
        if (++warmupFrames < 30) return;
        var vfxStats = RenderLibWorld.vfxStats();
        // The lowered-operation bound scales with the command count, with a floor of one command.
        // Example: 0 commands allow 128 operations, and 10 commands allow 1,280.
        if (vfxStats.loweredOperations() > Math.max(1, stats.commands()) * 128L) {
            fail("VFX lowered-operation counters exceeded the per-command compiler bound");
        }
        // The three budgets are 192 MiB for transient targets, 64 MiB for the mesh cache and 16
        // MiB for retained instance buffers.
        if (vfxStats.transientTargetBytes() > 192L * 1024L * 1024L) {
            fail("VFX transient target budget exceeded");
        }
        if (vfxStats.meshCacheBytes() > 64L * 1024L * 1024L) {
            fail("VFX mesh-cache budget exceeded");
        }
        if (vfxStats.instanceCacheBytes() > 16L * 1024L * 1024L) {
            fail("VFX retained instance-buffer budget exceeded");
        }
        // When instancing is supported, the gallery's instance batches must be drawn through at
        // least two instanced draws covering at least 70 instances. When it is not, any instanced
        // draw at all fails.
        if (RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.GPU_INSTANCING)) {
            if (vfxStats.instancedDraws() < 2 || vfxStats.drawnInstances() < 70) {
                fail("Opaque 70-instance fixture did not issue bounded hardware instance draws");
            }
        }
        else if (vfxStats.instancedDraws() != 0 || vfxStats.drawnInstances() != 0) {
            fail("Unvalidated renderer issued hardware instance draws");
        }
        if (vfxStats.sceneColorCopies() > 1 || vfxStats.sceneDepthCopies() > 1) {
            fail("Frozen scene inputs were copied more than once in a frame");
        }
        // With VFX graphs supported, the gallery's VFX materials must submit at least one draw.
        if (RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.VFX_GRAPHS)
                && vfxStats.drawSubmissions() == 0) {
            fail("Validated VFX route produced no draws");
        }
        if (RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.VFX_GRAPHS)) {
            for (String reason : RenderLibWorld.compatibilityReport().failureReasons()) {
                // Two VFX graph reasons are tolerated. One contains the forced-fallback demo path;
                // the other is the front-face-culling message caused by the audit box with
                // cullMode FRONT.
                if (reason.contains("VFX graph")
                        && !reason.contains("vfx/demo/forced_fallback")
                        && !reason.contains("Front-face culling requires the portable route")) {
                    fail("Unexpected VFX fallback diagnostic: " + reason);
                }
            }
        }
        // Casts the same eye-to-sphere ray built in initialize. The sphere sits 14 blocks forward
        // and 4 up, inside the 32-block range. fail always throws, so hit.get() below only runs
        // when a hit exists.
        var hit = RenderLibWorld.pick(pickOrigin, pickDirection, 32.0D);
        if (hit.isEmpty() || hit.get().pickId() != PICK_ID) {
            fail("Picking did not return the fixed smoke target");
        }

        // Animated content changes triangle and cull counts, so those counters are excluded from parity.
        // The default gallery's dash-scrolling line changes the triangle count as game time
        // advances, so triangles are always excluded; the cull count only with .dynamic.
        boolean dynamicGallery = Boolean.getBoolean("renderlib.world.smoke.dynamic");
        // Fixed at -1 so the triangle count never affects record equality.
        long parityTriangles = -1L;
        int parityCulled = dynamicGallery ? -1 : stats.culledObjects();
        var current = new Expected(
                stats.extractedObjects(), parityCulled, parityTriangles,
                stats.instances(), hit.get().pickId());
        // The record's generated equals compares all five fields, so a change in extracted
        // objects, instances, pick id, or the cull count (when not dynamic) fails the run.
        if (expected == null) expected = current;
        else if (!expected.equals(current)) {
            fail("Extraction parity counters changed: expected=" + expected + ", actual=" + current);
        }
        // No reset is needed on mismatch, because a mismatch throws instead of continuing.
        if (++stableFrames < REQUIRED_STABLE_FRAMES) return;

        // Closes any open screen so the capture shows only the world; capture then waits until the
        // frame id has advanced by four.
        client.setScreen(null);
        captureAfterFrame = stats.frameId() + 4L;
    }

    /**
     * Builds the evidence map on the client thread, then requests the screenshot. The callback
     * writes the PNG and a JSON file beside it, logs the pass marker and stops the client.
     */
    private static void capture(Minecraft client, com.lannonia.api.world.WorldRenderStats stats) {
        String profile = System.getProperty("renderlib.world.smoke.profile", "vanilla");
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore;
        // for example, a profile "iris shaders" gives "iris_shaders".
        String name = profile.replaceAll("[^a-zA-Z0-9._-]", "_");
        // Without the capture property the file is world-smoke/<name>.png, resolved against the
        // working directory and normalized.
        Path output = Path.of(System.getProperty(
                        "renderlib.world.smoke.capture", "world-smoke/" + name + ".png"))
                .toAbsolutePath().normalize();
        var compatibility = RenderLibWorld.compatibilityReport();
        var vfx = RenderLibWorld.vfxStats();
        Map<String, Object> evidence = new java.util.LinkedHashMap<>();
        evidence.put("schemaVersion", 1);
        evidence.put("profile", profile);
        evidence.put("capturedAt", Instant.now().toString());
        evidence.put("frame", stats);
        evidence.put("vfx", vfx);
        evidence.put("compatibility", compatibility);
        // Spatial evidence is only attached when the spatial workload ran, with a last query
        // snapshot taken at capture time.
        if (spatialScene != null) {
            spatialEvidence.put("finalQuery", spatialScene.spatialStats());
            evidence.put("spatialWorkload", spatialEvidence);
        }
        evidence.put("camera", Map.of(
                "x", fixedPlayerPosition.x, "y", fixedPlayerPosition.y,
                "z", fixedPlayerPosition.z, "yaw", fixedPlayerYaw, "pitch", fixedPlayerPitch));
        // These values restate the setup done in prepareEnvironment: the 6000 day time matches the
        // clock ticks set there, and the pose comes from the frozen player fields.
        evidence.put("environment", Map.of(
                "kind", "isolated-integrated-server-air-gallery",
                "dayTime", 6000, "aboveBuildHeight", true, "creativeFlight", true,
                "viewportWidth", client.getWindow().getWidth(),
                "viewportHeight", client.getWindow().getHeight()));
        evidence.put("expectedVisualChecks", List.of(
                "constant and parameter math panels equally opaque",
                "offscreen updater entry box visible",
                "scene-input sphere and bloom retain separate coverage",
                "front-culling fallback has useful base geometry",
                "textured blend/depth sample grid retains texture coverage",
                "bottom-row cutout glow retains four separated lobes and transparent cross",
                "faded and displaced cutout glow follows source coverage",
                "left seven-column ten-row instance grid retains alternating cyan pink amber tints and offsets"));
        // Serialized before the screenshot request, so the JSON reflects this tick's stats even if
        // saving finishes later.
        String json = new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(evidence);
        Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
            // try-with-resources closes the image whether writing succeeds or fails.
            try (image) {
                Files.createDirectories(output.getParent());
                image.writeToFile(output);
                String file = output.getFileName().toString();
                // Replaces only the last extension; for example vanilla.png becomes vanilla.json
                // in the same directory.
                Path metadata = output.resolveSibling(
                        file.replaceFirst("\\.[^.]+$", "") + ".json");
                Files.writeString(metadata, json);
                Renderlib.LOGGER.info(
                        "RENDERLIB_SMOKE_PASS profile={} parity={} stats={} compatibility={} capture={}",
                        profile, expected, stats, compatibility, output);
                // Stopping is posted back to the client thread instead of running inside the
                // screenshot callback.
                client.execute(client::stop);
            } catch (IOException | RuntimeException error) {
                // Errors are posted to the client thread, so fail logs and throws there with the
                // standard failure marker.
                client.execute(() -> fail("World screenshot evidence could not be saved: "
                        + error.getMessage()));
            }
        });
    }

    /**
     * Builds the default gallery scene in front of the frozen camera, records the picking ray,
     * registers the VFX audit cases, starts the OBJ load and optionally arms the spatial workload.
     */
    private static void initialize(Minecraft client) {
        initialized = true;
        freezePlayer(client);

        Vec3 forward = client.player.getLookAngle().normalize();
        // Crossing the look vector with world up gives a horizontal right axis. If the look is
        // nearly vertical the cross product is close to zero, so a fixed x axis is used instead.
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0E-6D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();

        // Gallery center: 14 blocks along the look direction from the eye, raised 4 blocks.
        Vec3 origin = client.player.getEyePosition().add(forward.scale(14.0D)).add(0.0D, 4.0D, 0.0D);
        WorldScene scene = RenderLibWorld.createScene(Renderlib.id("renderer_smoke"));
        // The helper picks the blend mode from the color's alpha. Fully opaque colors get OPAQUE;
        // the amber and see-through colors have alpha below 255 and get ALPHA.
        WorldMaterial cyan = material(RenderColor.argb(0xFF55_D6FF), WorldDepthMode.TEST_WRITE);
        WorldMaterial amber = material(RenderColor.argb(0xDFFF_BE55), WorldDepthMode.TEST_ONLY);
        WorldMaterial seeThrough = material(RenderColor.argb(0xBBA9_8BFF), WorldDepthMode.SEE_THROUGH);
        WorldGradient gradient = WorldGradient.linear(new Vec3(-0.5D, 0.0D, 0.0D), new Vec3(0.5D, 0.0D, 0.0D),
                new WorldGradient.Stop(0.0F, RenderColor.argb(0xFF55_D6FF)),
                new WorldGradient.Stop(1.0F, RenderColor.argb(0xFFFF_6F91)));
        WorldMaterial gradientMaterial = WorldMaterial.builder().paint(WorldPaint.gradient(gradient)).build();
        WorldEffectStack glow = WorldEffectStack.builder()
                .glow(RenderColor.argb(0xFF55_D6FF), 0.08F, 0.35F)
                .fresnel(RenderColor.WHITE, 2.0F, 0.25F)
                .pulse(0.8F, 1.0F, 1.5F)
                .build();
        // Screen-space dashed stroke 3 pixels wide with 8-on, 5-off dashes, reused by the line,
        // polyline and trail.
        WorldStroke dashed = new WorldStroke(WorldPaint.gradient(gradient), 3.0F,
                WorldWidthMode.PIXELS, WorldLineJoin.ROUND, WorldLineCap.ROUND, new float[] {8.0F, 5.0F}, 0.0F);

        Vec3 target = origin;
        var pickingSphere = new Sphere3D(target, 0.55D).material(cyan).effects(glow).pickable(PICK_ID);
        // The ray runs from the eye to the sphere center, which is the check tick repeats every
        // frame.
        pickOrigin = client.player.getEyePosition();
        pickDirection = target.subtract(pickOrigin).normalize();

        scene.add(pickingSphere);
        // Gallery rows sit at vertical offsets 0 to -1, -2, -3.5, -5, -6.5, -8 and -9.5 from
        // origin, with columns spread from -4 to 4 along the right axis.
        Vec3 rowA = origin.add(right.scale(-4.0D));
        // The dash-scroll effect animates this line's dashes over time, which is why triangle
        // counts are left out of parity.
        scene.add(new Line3D(rowA, rowA.add(right.scale(2.0D))).stroke(dashed)
                .material(cyan).effects(WorldEffectStack.builder().dashScroll(2.0F).build()));
        scene.add(new Polyline3D(List.of(point(origin, right, -4.0D, -1.0D),
                        point(origin, right, -3.0D, -0.2D), point(origin, right, -2.0D, -1.0D)))
                .stroke(dashed).material(cyan));
        scene.add(new Arrow3D(point(origin, right, 2.0D, -1.0D), point(origin, right, 4.0D, -0.2D))
                .stroke(WorldStroke.world(0.06F, RenderColor.argb(0xFFFFBE55))).material(amber));
        scene.add(new Circle3D(point(origin, right, -4.0D, -2.0D), 0.55D)
                .disc().material(gradientMaterial));
        scene.add(new Circle3D(point(origin, right, -2.5D, -2.0D), 0.55D).ring(0.38D).material(amber));
        scene.add(new Circle3D(point(origin, right, -1.0D, -2.0D), 0.55D)
                .arc(0.0D, 4.39822971502571D).stroke(WorldStroke.world(0.09F, RenderColor.argb(0xFFFF6F91))).material(cyan));
        scene.add(new Box3D(point(origin, right, 1.0D, -2.0D), new Vec3(1.0D, 1.0D, 1.0D))
                .material(seeThrough).stroke(WorldStroke.pixels(2.0F, RenderColor.WHITE)));
        scene.add(new Plane3D(point(origin, right, 2.5D, -2.0D), 1.0D, 1.0D).material(gradientMaterial));
        scene.add(new Cylinder3D(point(origin, right, 4.0D, -2.0D), 0.45D, 1.0D).material(cyan));
        scene.add(new Cone3D(point(origin, right, -4.0D, -3.5D), 0.5D, 1.0D).material(amber));
        scene.add(new Text3D(point(origin, right, -2.5D, -3.5D)).text("RenderLib 3.1.0")
                .scale(0.025F).material(seeThrough));
        scene.add(new Image3D(point(origin, right, -1.0D, -3.5D), Renderlib.id("icon.png"))
                .size(0.8F, 0.8F).material(seeThrough));
        scene.add(new Waypoint3D().position(point(origin, right, 1.0D, -3.5D))
                .label(Component.literal("Waypoint")).image(Renderlib.id("icon.png"))
                .beam(0.32F, 1024.0F, RenderColor.argb(0x3D55D6FF)).material(seeThrough));
        scene.add(new BlockHighlight3D(BlockPos.containing(point(origin, right, 2.5D, -3.5D)))
                .material(amber).stroke(WorldStroke.pixels(2.0F, RenderColor.WHITE)));
        scene.add(new Decal3D(Renderlib.id("icon.png")).position(point(origin, right, 4.0D, -3.5D))
                .size(1.0F, 1.0F, 0.2F).material(cyan));

        // Capacity 16 with 8 points added. Points step 0.35 along the right axis and rise by sin(i
        // * 0.7) * 0.3; for example, point 2 sits at horizontal -3.3.
        Trail3D trail = new Trail3D(16).stroke(dashed).material(cyan);
        for (int i = 0; i < 8; i++) trail.addPoint(point(origin, right, -4.0D + i * 0.35D, -5.0D)
                .add(0.0D, Math.sin(i * 0.7D) * 0.3D, 0.0D));
        scene.add(trail);

        WorldModel generated = generatedModel();
        // Adds the 70-instance VFX grid before the smaller batch below, both using the same
        // generated tetrahedron.
        addInstanceCases(scene, origin, right, generated);
        InstanceBatch3D instances = new InstanceBatch3D(generated).material(cyan);
        for (int i = 0; i < 6; i++) {
            // Six instances 0.55 apart starting at horizontal -1.5, scaled to 0.35, alternating
            // cyan and white by the low bit of i.
            instances.add(WorldTransform.at(point(origin, right, -1.5D + i * 0.55D, -5.0D).x,
                            point(origin, right, -1.5D + i * 0.55D, -5.0D).y,
                            point(origin, right, -1.5D + i * 0.55D, -5.0D).z)
                    .withScale(0.35D), (i & 1) == 0 ? RenderColor.CYAN : RenderColor.WHITE);
        }
        scene.add(instances);
        // Two distance levels, 12 and 64, both pointing at the same generated model.
        WorldLodGroup lod = new WorldLodGroup()
                .level(12.0D, generated).level(64.0D, generated)
                .position(point(origin, right, 2.5D, -5.0D)).material(amber);
        scene.add(lod);
        WorldParticleSystem particles = new WorldParticleSystem(32).acceleration(Vec3.ZERO)
                .soft(true).material(cyan).position(point(origin, right, 4.0D, -5.0D));
        for (int i = 0; i < 16; i++) {
            // Sixteen particles in a 4 by 4 grid with 0.18 spacing; for example, i = 5 gives
            // column 1, row 1, at (0.18, 0.18, 0). They have zero velocity and zero acceleration.
            particles.spawn(new WorldParticleSystem.Spawn(
                    new Vec3((i % 4) * 0.18D, (i / 4) * 0.18D, 0.0D), Vec3.ZERO,
                    120.0F, 0.12F, RenderColor.argb(0xCC55_D6FF), 0L));
        }
        scene.add(particles);

        // Both VFX presets carry plain fallback materials (cyan and amber) for routes that cannot
        // run the graph.
        var hologram = com.lannonia.api.world.WorldVfxMaterial.builder(WorldVfxPresets.hologram())
                .fallback(cyan)
                .build();
        var refractive = com.lannonia.api.world.WorldVfxMaterial.builder(
                        WorldVfxPresets.refractiveHologram())
                .fallback(amber)
                .build();
        scene.add(new Sphere3D(point(origin, right, -2.0D, -6.5D), 0.5D)
                .material(WorldMaterial.builder().color(RenderColor.CYAN)
                        .blendMode(WorldBlendMode.ALPHA).vfx(hologram).build()));
        scene.add(new Sphere3D(point(origin, right, 2.0D, -6.5D), 0.5D)
                .material(WorldMaterial.builder().color(RenderColor.argb(0xBBA9_8BFF))
                        .blendMode(WorldBlendMode.ALPHA).vfx(refractive).build()));
        addAuditCases(scene, origin, right, cyan, hologram, refractive);
        // Loading is asynchronous. tick fails on a FAILED state and withholds all checks until the
        // state is READY.
        objReference = WorldModels.obj(Renderlib.id("models/smoke.obj"));
        scene.add(new Model3D(objReference).position(point(origin, right, 0.0D, -6.5D)).material(cyan));
        // The spatial workload is separate from the gallery scene and only runs with its system
        // property set.
        if (Boolean.getBoolean("renderlib.world.smoke.spatialWorkload")) {
            initializeSpatialWorkload(origin, right);
        }

        Renderlib.LOGGER.info("RenderLib smoke scene initialized at {}", origin);
    }

    /**
     * Builds a second scene of 1,000 copies of the tetrahedron, all placed far off to the side.
     * The first copy is made pickable and later moved into view and back by
     * advanceSpatialWorkload.
     */
    private static void initializeSpatialWorkload(Vec3 origin, Vec3 right) {
        spatialScene = RenderLibWorld.createScene(Renderlib.id("renderer_smoke_spatial"));
        WorldMaterial material = WorldMaterial.builder().color(RenderColor.WHITE)
                .lighting(WorldLighting.FULL_BRIGHT).build();
        WorldModel model = WorldModel.of(generatedModel().parts().getFirst().mesh(), material);
        ArrayList<Model3D> cloud = new ArrayList<>(1_000);
        // The outside position is 10,000 blocks along the right axis; the visible one is in the
        // gallery row at vertical -6.5, horizontal 5.5.
        spatialOutsidePosition = origin.add(right.scale(10_000.0D));
        spatialVisiblePosition = point(origin, right, 5.5D, -6.5D);
        for (int index = 0; index < 1_000; index++) {
            // Copies are spaced 2 blocks apart along the right axis starting from the outside
            // position, so copy 999 sits 1,998 blocks beyond copy 0.
            cloud.add(new Model3D(model)
                    .position(spatialOutsidePosition.add(right.scale(index * 2.0D)))
                    .material(material));
        }
        // The probe is copy 0, which starts exactly at the outside position; moving it back there
        // later restores the original layout.
        spatialProbe = cloud.getFirst();
        spatialProbe.pickable(SPATIAL_PICK_ID);
        spatialScene.addAll(cloud);
        spatialEvidence.put("objects", 1_000);
        spatialEvidence.put("visiblePosition", spatialVisiblePosition);
        spatialEvidence.put("outsidePosition", spatialOutsidePosition);
        Renderlib.LOGGER.info(
                "RenderLib spatial smoke armed: 1000 immutable models, cold cull, live entry and return");
    }

    // Phases: 0 = cold offscreen cull, 1 = probe moved into view, 2 = probe moved back out, 3 = done.
    private static boolean advanceSpatialWorkload(com.lannonia.api.world.WorldRenderStats frame) {
        // Returns true when the gallery checks may proceed this frame. Without a spatial scene it
        // always returns true. Phase 0 checks the cold cull and moves the probe in; phase 1 checks
        // one refit and the pick, then moves it out. Phases 2 and 3 require the tree to be
        // retained.
        if (spatialScene == null) return true;
        var stats = spatialScene.spatialStats();
        // Every phase requires all 1,000 models indexed and none dynamic; moving the probe through
        // position() must not make it dynamic.
        if (stats.indexedObjects() != 1_000 || stats.dynamicObjects() != 0) {
            fail("Spatial workload did not index all immutable models: " + stats);
        }
        if (spatialPhase == 0) {
            // A cold cull of the offscreen cloud must yield no candidates from a single bounds
            // test against one built tree.
            if (stats.candidates() != 0 || stats.boundsTests() != 1 || stats.builds() != 1L) {
                fail("Cold offscreen cloud was not rejected by one retained root test: " + stats);
            }
            spatialEvidence.put("coldFrame", frame.frameId());
            spatialEvidence.put("coldQuery", stats);
            spatialProbe.position(spatialVisiblePosition);
            spatialMutationFrame = frame.frameId();
            spatialPhase = 1;
            return false;
        }
        // Frames up to and including the mutation frame are skipped and return false, so neither
        // warmup nor parity counts them.
        if (frame.frameId() <= spatialMutationFrame) return false;
        if (spatialPhase == 1) {
            // After the move in, exactly one candidate and one refit are expected, still one
            // build, and fewer than 100 bounds tests.
            if (stats.candidates() != 1 || stats.refits() != 1L
                    || stats.builds() != 1L || stats.boundsTests() >= 100) {
                fail("Moved indexed model did not enter the live visible query through one refit: "
                        + stats);
            }
            // The pick ray aims from the gallery's eye position at the probe's visible position
            // and must hit the spatial pick id.
            var hit = RenderLibWorld.pick(pickOrigin,
                    spatialVisiblePosition.subtract(pickOrigin).normalize(), 32.0D);
            if (hit.isEmpty() || hit.get().pickId() != SPATIAL_PICK_ID) {
                fail("Moved indexed model was not emitted into the live frame picking proxy");
            }
            spatialEvidence.put("entryFrame", frame.frameId());
            spatialEvidence.put("entryQuery", stats);
            spatialEvidence.put("entryWorldFrame", frame);
            spatialEvidence.put("entryPickId", hit.get().pickId());
            spatialProbe.position(spatialOutsidePosition);
            spatialMutationFrame = frame.frameId();
            spatialPhase = 2;
            return false;
        }
        // After the move back out, the same counts as the cold frame are expected, with two refits
        // in total and still one build. The check repeats on every later frame.
        if (stats.candidates() != 0 || stats.refits() != 2L
                || stats.builds() != 1L || stats.boundsTests() != 1) {
            fail("Offscreen cloud did not retain its tree after entry/return: " + stats);
        }
        if (spatialPhase == 2) {
            spatialEvidence.put("returnFrame", frame.frameId());
            spatialEvidence.put("returnQuery", stats);
            spatialPhase = 3;
            // The pass marker is logged once, when phase 2 first succeeds.
            Renderlib.LOGGER.info("RENDERLIB_SPATIAL_SMOKE_PASS evidence={}", spatialEvidence);
        }
        return true;
    }

    /**
     * Registers a vertex VFX node, wires it into a graph, and adds 70 tinted instances of the
     * model in a 7-column, 10-row grid left of the gallery.
     */
    private static void addInstanceCases(WorldScene scene, Vec3 origin, Vec3 right, WorldModel model) {
        Identifier node = Identifier.fromNamespaceAndPath("renderlib-smoke", "instance_offset");
        // The first generator multiplies (0, 0.15, 0) by the float effect input; the second yields
        // a zero offset. Both produce the single vec3 position output.
        instanceNodeRegistration = RenderLibWorld.vfx().register(new com.lannonia.api.world.WorldVfxNodeDefinition(
                node, com.lannonia.api.world.WorldVfxStage.VERTEX,
                java.util.List.of(new com.lannonia.api.world.WorldVfxPort("effect",
                        com.lannonia.api.world.WorldVfxValueType.FLOAT)),
                java.util.List.of(new com.lannonia.api.world.WorldVfxPort("position",
                        com.lannonia.api.world.WorldVfxValueType.VEC3)), java.util.Set.of(), 1,
                (ir, inputs) -> java.util.Map.of("position", ir.multiply(
                        ir.vec3(0.0F, 0.15F, 0.0F), inputs.get("effect"))),
                (ir, inputs) -> java.util.Map.of("position", ir.vec3(0.0F, 0.0F, 0.0F))));
        // Feeds the engine's per-instance effect input into the node and routes the node's
        // position output to the position offset.
        var graph = com.lannonia.api.world.WorldVfxGraph.builder(Renderlib.id("vfx/smoke/instances"))
                .node("offset", node, java.util.Map.of("effect",
                        com.lannonia.api.world.WorldVfxGraph.Source.input(
                                com.lannonia.api.world.WorldVfxEngineInput.INSTANCE_EFFECT)))
                .output(com.lannonia.api.world.WorldVfxGraph.Output.POSITION_OFFSET,
                        com.lannonia.api.world.WorldVfxGraph.Source.output("offset", "position"))
                .build();
        WorldMaterial fallback = material(RenderColor.WHITE, WorldDepthMode.TEST_WRITE);
        // 0.15 equals the length of the node's offset for an effect value of 1.
        var vfx = com.lannonia.api.world.WorldVfxMaterial.builder(graph).fallback(fallback)
                .maximumDisplacement(0.15D).build();
        // No culling and render order 100 are set on the material built from the white fallback.
        InstanceBatch3D batch = new InstanceBatch3D(model).material(fallback.toBuilder()
                .vfx(vfx).cullMode(WorldCullMode.NONE).renderOrder(100).build());
        RenderColor[] colors = {RenderColor.CYAN, RenderColor.argb(0xFFFF6F91),
            RenderColor.argb(0xFFFFBE55)};
        for (int index = 0; index < 70; index++) {
            // Column is index % 7 and row is index / 7. Horizontal runs -9.3 to -5.7 in 0.6 steps,
            // and vertical runs 1.4 down to -4.0. For example, index 23 is column 2, row 3, at
            // (-8.1, -0.4).
            Vec3 position = point(origin, right, -9.3D + (index % 7) * 0.6D,
                    1.4D - (index / 7) * 0.6D);
            WorldTransform transform = WorldTransform.at(position.x, position.y, position.z)
                    .withScale(0.34D);
            // Colors cycle through three entries by index % 3, and index & 1 alternates 0 and 1
            // between neighbors; for index 23 they are the third color and 1.
            batch.add(transform, colors[index % colors.length], index & 1, 10_000 + index);
        }
        scene.add(batch);
    }

    /**
     * Adds the audit row at vertical -8 and the cutout-glow row at -9.5. When the materialMatrix
     * property is set, it also adds a grid of textured boxes.
     */
    private static void addAuditCases(WorldScene scene, Vec3 origin, Vec3 right,
                                      WorldMaterial fallback, com.lannonia.api.world.WorldVfxMaterial
                                      hologram, com.lannonia.api.world.WorldVfxMaterial refractive) {
        Identifier node = Identifier.fromNamespaceAndPath("renderlib-smoke", "typed_math");
        // The fragment node has vec2, vec3, vec4 and float inputs and one float alpha output; the
        // second generator always yields alpha 1.
        mathNodeRegistration = RenderLibWorld.vfx().register(new com.lannonia.api.world.WorldVfxNodeDefinition(
                node, com.lannonia.api.world.WorldVfxStage.FRAGMENT,
                java.util.List.of(
                        new com.lannonia.api.world.WorldVfxPort("v2",
                                com.lannonia.api.world.WorldVfxValueType.VEC2),
                        new com.lannonia.api.world.WorldVfxPort("v3",
                                com.lannonia.api.world.WorldVfxValueType.VEC3),
                        new com.lannonia.api.world.WorldVfxPort("v4",
                                com.lannonia.api.world.WorldVfxValueType.VEC4),
                        new com.lannonia.api.world.WorldVfxPort("divisor",
                                com.lannonia.api.world.WorldVfxValueType.FLOAT)),
                java.util.List.of(new com.lannonia.api.world.WorldVfxPort("alpha",
                        com.lannonia.api.world.WorldVfxValueType.FLOAT)),
                java.util.Set.of(), 12, (ir, inputs) -> {
                    // Traced with the constants below: normalized (3,4), (0,3,4) and (0,0,0,2)
                    // each dot with themselves to 1. Then -0.5 / -0.5 is 1, so alpha is 1 * 1 * 1
                    // * 1 = 1, and both panels should be fully opaque.
                    var v2 = ir.normalize(inputs.get("v2"));
                    var v3 = ir.normalize(inputs.get("v3"));
                    var v4 = ir.normalize(inputs.get("v4"));
                    var divided = ir.divide(ir.scalar(-0.5F), inputs.get("divisor"));
                    return java.util.Map.of("alpha", ir.multiply(divided, ir.multiply(
                            ir.dot(v2, v2), ir.multiply(ir.dot(v3, v3), ir.dot(v4, v4)))));
                },
                (ir, inputs) -> java.util.Map.of("alpha", ir.scalar(1.0F))));
        // The same math runs once with the values as graph constants and once as declared graph
        // parameters, placed at horizontal -3.2 and -2.0.
        for (boolean parameterized : new boolean[] {false, true}) {
            var graph = com.lannonia.api.world.WorldVfxGraph.builder(
                    Renderlib.id("vfx/smoke/math_" + parameterized));
            var values = java.util.Map.of(
                    "v2", com.lannonia.api.world.WorldVfxValue.vec2(3.0F, 4.0F),
                    "v3", com.lannonia.api.world.WorldVfxValue.vec3(0.0F, 3.0F, 4.0F),
                    "v4", com.lannonia.api.world.WorldVfxValue.vec4(0.0F, 0.0F, 0.0F, 2.0F),
                    "divisor", com.lannonia.api.world.WorldVfxValue.scalar(-0.5F));
            java.util.Map<String, com.lannonia.api.world.WorldVfxGraph.Source> inputs =
                    new java.util.LinkedHashMap<>();
            for (String name : java.util.List.of("v2", "v3", "v4", "divisor")) {
                // In the parameter variant each value is declared on the graph before the node
                // references it by name.
                if (parameterized) graph.parameter(name, values.get(name));
                inputs.put(name, parameterized ? com.lannonia.api.world.WorldVfxGraph.Source
                        .parameter(name) : com.lannonia.api.world.WorldVfxGraph.Source
                        .constant(values.get(name)));
            }
            var math = com.lannonia.api.world.WorldVfxMaterial.builder(graph.node("math", node, inputs)
                            .output(com.lannonia.api.world.WorldVfxGraph.Output.ALPHA,
                                    com.lannonia.api.world.WorldVfxGraph.Source.output("math", "alpha"))
                            .build())
                    .fallback(fallback).build();
            scene.add(new Box3D(point(origin, right, parameterized ? -2.0D : -3.2D, -8.0D),
                    new Vec3(0.8D, 0.8D, 0.2D))
                    .material(fallback.toBuilder().blendMode(WorldBlendMode.ALPHA).vfx(math).build()));
        }
        Vec3 visible = point(origin, right, 0.0D, -8.0D);
        // The box starts 10,000 blocks along x, and its updater moves it to the visible slot. If
        // updaters do not run for objects that start offscreen, the box never appears.
        scene.add(new Box3D(origin.add(10_000.0D, 0.0D, 0.0D), new Vec3(0.8D, 0.8D, 0.2D))
                .material(fallback).updater((box, context) -> box.position(visible)));
        WorldMaterial glowOnly = fallback.toBuilder().blendMode(WorldBlendMode.ALPHA)
                .vfx(hologram).build();
        WorldMaterial sceneInputs = fallback.toBuilder().blendMode(WorldBlendMode.ALPHA)
                .vfx(refractive).build();
        // Uses the hologram material until warmupFrames reaches 30, then the refractive one, so
        // the scene-input material only appears after the warmup count.
        scene.add(new Sphere3D(point(origin, right, 2.0D, -8.0D), 0.4D).material(glowOnly)
                .updater((sphere, context) -> sphere.material(warmupFrames >= 30
                        ? sceneInputs : glowOnly)));
        // Front-face culling on a VFX material produces the fallback diagnostic that tick
        // tolerates.
        scene.add(new Box3D(point(origin, right, 3.2D, -8.0D), new Vec3(0.8D, 0.8D, 0.2D))
                .material(fallback.toBuilder().cullMode(WorldCullMode.FRONT).vfx(hologram).build()));
        Identifier coverageTexture = Renderlib.id("textures/smoke/coverage.png");
        WorldEffectStack coverageGlow = WorldEffectStack.builder()
                .glow(RenderColor.argb(0xFFFFBE55), 0.08F, 0.35F).build();
        WorldMaterial cutout = fallback.toBuilder().texture(coverageTexture)
                .blendMode(WorldBlendMode.ALPHA).build();
        // Four images of the coverage texture, at horizontal -3.2, -1.6, 0.3 and 2.0: glow only,
        // glow with fade, glow with a 0.4 rightward displacement, and displacement with dissolve.
        scene.add(new Image3D(point(origin, right, -3.2D, -9.5D), coverageTexture)
                .size(1.0F, 1.0F).material(cutout).effects(coverageGlow));
        scene.add(new Image3D(point(origin, right, -1.6D, -9.5D), coverageTexture)
                .size(1.0F, 1.0F).material(cutout)
                .effects(WorldEffectStack.builder().glow(RenderColor.argb(0xFFFFBE55),
                        0.08F, 0.35F).fade(10.0F, 20.0F).build()));
        var offset = com.lannonia.api.world.WorldVfxGraph.builder(
                        Renderlib.id("vfx/smoke/glow_offset"))
                .output(com.lannonia.api.world.WorldVfxGraph.Output.POSITION_OFFSET,
                        com.lannonia.api.world.WorldVfxGraph.Source.vec3(0.4F, 0.0F, 0.0F))
                .build();
        WorldMaterial displaced = cutout.toBuilder().vfx(
                com.lannonia.api.world.WorldVfxMaterial.builder(offset).fallback(cutout).build()).build();
        scene.add(new Image3D(point(origin, right, 0.3D, -9.5D), coverageTexture)
                .size(1.0F, 1.0F).material(displaced).effects(coverageGlow));
        scene.add(new Image3D(point(origin, right, 2.0D, -9.5D), coverageTexture)
                .size(1.0F, 1.0F).material(displaced)
                .effects(WorldEffectStack.builder().glow(RenderColor.argb(0xFFFFBE55),
                        0.08F, 0.35F).dissolve(0.5F, 0.08F, RenderColor.WHITE).build()));

        if (Boolean.getBoolean("renderlib.world.smoke.materialMatrix")) {
            // The grid sits 7 blocks closer to the eye than the origin, along the pick ray.
            Vec3 near = origin.subtract(pickDirection.scale(7.0D));
            int row = 0;
            for (WorldDepthMode depth : WorldDepthMode.values()) {
                int column = 0;
                for (WorldBlendMode blend : WorldBlendMode.values()) {
                    WorldMaterial textured = fallback.toBuilder().texture(Renderlib.id("icon.png"))
                            .depthMode(depth).blendMode(blend)
                            .lighting(WorldLighting.UNLIT).cullMode(WorldCullMode.NONE)
                            .opacity(0.65F).build();
                    // One row per depth mode and one column per blend mode, placed at horizontal
                    // -2.4 + column * 1.6 and vertical 1.8 - row * 1.4; for example, row 1, column
                    // 2 is at (0.8, 0.4).
                    scene.add(new Box3D(point(near, right, -2.4D + column++ * 1.6D, 1.8D - row * 1.4D),
                            new Vec3(0.8D, 0.8D, 0.12D)).material(textured));
                }
                row++;
            }
        }
        Renderlib.LOGGER.info("RenderLib audit smoke: two equally opaque typed-math panels, "
                        + "updater entry, late scene snapshot plus bloom, and one expected "
                        + "front-cull portable fallback");
    }

    /**
     * Requires fixedPlayerPosition to be set, which prepareEnvironment does before any call. It
     * restores the pose, clears velocity and keeps flight on, so gravity cannot move the camera.
     */
    private static void freezePlayer(Minecraft client) {
        client.player.setPos(fixedPlayerPosition.x, fixedPlayerPosition.y, fixedPlayerPosition.z);
        client.player.setDeltaMovement(Vec3.ZERO);
        client.player.setYRot(fixedPlayerYaw);
        client.player.setXRot(fixedPlayerPitch);
        client.player.getAbilities().flying = true;
        client.player.getAbilities().mayfly = true;
    }

    /**
     * The first call records the pose, sets client options and posts setup to the integrated
     * server, then returns false. Later calls return false until the server task sets
     * environmentReady, then true.
     */
    private static boolean prepareEnvironment(Minecraft client) {
        if (environmentReady) return true;
        if (preparationRequested) return false;
        IntegratedServer server = client.getSingleplayerServer();
        // Only the local integrated server is configured; without one the run fails instead of
        // touching a remote server.
        if (server == null) {
            fail("World smoke requires its isolated integrated-server world; remote servers are not modified");
        }
        preparationRequested = true;
        // Block center at x and z 0.5, 32 blocks above the level's maximum build height.
        fixedPlayerPosition = new Vec3(0.5D, client.level.getMaxY() + 32.0D, 0.5D);
        // The pixel smokes face yaw 0; the default gallery faces the opposite way.
        fixedPlayerYaw = Boolean.getBoolean("renderlib.world.smoke.foundationPixels")
                || Boolean.getBoolean("renderlib.world.smoke.packageA")
                || Boolean.getBoolean("renderlib.world.smoke.compositeBounds")
                || Boolean.getBoolean("renderlib.world.smoke.remainingBounds")
                || Boolean.getBoolean("renderlib.world.smoke.modulation")
                || Boolean.getBoolean("renderlib.world.smoke.irisTerrain")
                ? 0.0F : 180.0F;
        fixedPlayerPitch = 0.0F;
        // Fixed field of view, hidden HUD and first-person view keep captures comparable between
        // runs.
        client.options.fov().set(70);
        client.options.hideGui = true;
        client.options.setCameraType(CameraType.FIRST_PERSON);
        UUID playerId = client.player.getUUID();
        // Server-side changes run on the server thread; the player is looked up by UUID there,
        // since the client player object is not the server's.
        server.execute(() -> {
            var player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                client.execute(() -> fail("Integrated smoke player was unavailable during controlled setup"));
                return;
            }
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // Teleports the server player to the same pose the client freezes to, so both sides
            // agree.
            player.teleportTo(player.level(), fixedPlayerPosition.x, fixedPlayerPosition.y,
                    fixedPlayerPosition.z, java.util.Set.of(), fixedPlayerYaw, fixedPlayerPitch, true);
            // Sets a clear-weather duration of 1,000,000 ticks with rain and thunder off.
            server.setWeatherParameters(1_000_000, 0, false, false);
            // Sets the default clock to 6000 ticks and pauses it, matching the dayTime reported in
            // the evidence.
            player.level().dimensionType().defaultClock().ifPresent(clock -> {
                server.clockManager().setTotalTicks(clock, 6000L);
                server.clockManager().setPaused(clock, true);
            });
            environmentReady = true;
        });
        return false;
    }

    /**
     * Moves along the right axis, then straight up or down in world y. For example, horizontal 2
     * and vertical -1 give origin + 2 * right - (0, 1, 0).
     */
    private static Vec3 point(Vec3 origin, Vec3 right, double horizontal, double vertical) {
        return origin.add(right.scale(horizontal)).add(0.0D, vertical, 0.0D);
    }

    private static WorldMaterial material(RenderColor color, WorldDepthMode depth) {
        // Alpha below 255 selects ALPHA blending; a fully opaque color selects OPAQUE.
        return WorldMaterial.builder().color(color).depthMode(depth)
                .blendMode(color.alpha() < 255 ? WorldBlendMode.ALPHA : WorldBlendMode.OPAQUE).build();
    }

    /**
     * Builds a four-vertex tetrahedron with four triangles, so the single submesh spans 12
     * indices.
     */
    private static WorldModel generatedModel() {
        WorldMesh.Builder builder = WorldMesh.builder();
        int top = builder.vertex(new Vec3(0.0D, 0.6D, 0.0D));
        int a = builder.vertex(new Vec3(-0.5D, -0.4D, -0.4D));
        int b = builder.vertex(new Vec3(0.5D, -0.4D, -0.4D));
        int c = builder.vertex(new Vec3(0.0D, -0.4D, 0.55D));
        builder.triangle(top, a, b).triangle(top, b, c).triangle(top, c, a).triangle(a, c, b)
                .submesh("tetrahedron", 0, 12, 0);
        WorldMesh mesh = builder.build();
        return WorldModel.of(mesh, WorldMaterial.DEFAULT);
    }

    /**
     * Logs the failure marker with current stats and compatibility, then always throws, so callers
     * can rely on execution not continuing past a failed check.
     */
    private static void fail(String message) {
        Renderlib.LOGGER.error(
                "RENDERLIB_SMOKE_FAIL profile={} reason={} stats={} compatibility={}",
                System.getProperty("renderlib.world.smoke.profile", "vanilla"), message,
                RenderLibWorld.stats(), RenderLibWorld.compatibilityReport());
        throw new IllegalStateException("RenderLib renderer smoke failed: " + message);
    }

    /**
     * Parity record compared every checked frame. triangles is always -1, and culledObjects is -1
     * in dynamic mode, so those fields never differ.
     */
    private record Expected(int extractedObjects, int culledObjects, long triangles,
                            int instances, long pickId) {}
}
