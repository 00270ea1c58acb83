/*
 * Runs an automated in-game smoke test of the world renderer. bootstrap hooks tick to the end of
 * every client tick. On the first tick with a player and a world, tick calls initialize, which
 * builds one scene of primitives, VFX materials and an OBJ model in front of the player and
 * records the player's pose. Every later tick pins the player to that pose and then, once per
 * newly rendered frame, checks capabilities, VFX budgets, picking and counter parity. Any broken
 * condition goes through fail, which logs a RENDERLIB_SMOKE_FAIL line and throws; after enough
 * matching frames a RENDERLIB_SMOKE_PASS line is logged and the client stops.
 */
package com.lannonia.client;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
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
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldGradient;
import com.lannonia.api.world.WorldHitResult;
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
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldStroke;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxPresets;
import com.lannonia.api.world.WorldVfxStats;
import com.lannonia.api.world.WorldWidthMode;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

final class WorldRenderSmoke {
    /**
     * Pick id attached to the central sphere; tick compares the pick result against it and also
     * stores it in the parity record.
     */
    private static final long PICK_ID = 5_928_230_539_630_890_057L;
    /**
     * Number of parity-checked frames needed to pass, counting the frame that sets the baseline;
     * defaults to 180 and can be overridden by a system property.
     */
    private static final int REQUIRED_STABLE_FRAMES =
            Integer.getInteger("renderlib.world.smoke.frames", 180);
    /**
     * Ticks allowed with no player or level before failing; the default 20 * 60 = 1200 is one
     * minute at the usual 20 ticks per second. The counter is never reset, so ticks without a
     * world add up across the whole run.
     */
    private static final int WORLD_TIMEOUT_TICKS =
            Integer.getInteger("renderlib.world.smoke.timeoutTicks", 20 * 60);
    private static boolean bootstrapped;
    private static boolean initialized;
    private static int ticksWithoutWorld;
    /**
     * Id of the last frame processed, so several ticks inside one rendered frame check it only
     * once.
     */
    private static long lastFrame;
    private static int warmupFrames;
    private static int stableFrames;
    /**
     * Parity baseline taken from the first frame past warm-up; null until then.
     */
    private static Expected expected;
    /**
     * Eye position and unit direction toward the picking sphere, fixed in initialize so the pick
     * ray is identical every frame.
     */
    private static Vec3 pickOrigin;
    private static Vec3 pickDirection;
    /**
     * Pose captured once in initialize and re-applied by freezePlayer on every tick.
     */
    private static Vec3 fixedPlayerPosition;
    private static float fixedPlayerYaw;
    private static float fixedPlayerPitch;
    /**
     * Assigned at the end of initialize; tick only reads it after initialize has run.
     */
    private static WorldModelRef objReference;

    private WorldRenderSmoke() {
    }

    static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        ClientTickEvents.END_CLIENT_TICK.register(WorldRenderSmoke::tick);
        Renderlib.LOGGER.info(
                "RenderLib world smoke mode armed for {} stable frames",
                REQUIRED_STABLE_FRAMES
        );
    }

    /**
     * Checks run in a fixed order: world presence, one-time setup, pose freeze, OBJ load status,
     * then the per-frame gates. A failing check throws from fail, so later checks in that tick do
     * not run.
     */
    private static void tick(Minecraft client) {
        if (client.player == null || client.level == null) {
            if (++ticksWithoutWorld >= WORLD_TIMEOUT_TICKS) {
                fail("No client world became available; create/use the 'RenderLib Smoke' quick-play world");
            }
            return;
        }
        if (!initialized) initialize(client);
        // Re-applied every tick so the camera, the pick ray and culling stay the same from frame
        // to frame.
        freezePlayer(client);
        if (objReference.state() == WorldModelRef.State.FAILED) {
            fail("OBJ load failed: " + objReference.failure()
                    .map(Throwable::toString)
                    .orElse("unknown error"));
        }

        WorldRenderStats stats = RenderLibWorld.stats();
        // Skips a tick when no frame has rendered yet, when the frame is the one already checked,
        // when nothing was extracted, or while the OBJ is still loading; lastFrame only advances
        // past this gate.
        if (stats.frameId() == 0L || stats.frameId() == lastFrame
                || stats.extractedObjects() == 0
                || objReference.state() != WorldModelRef.State.READY) return;
        lastFrame = stats.frameId();
        if (!RenderLibWorld.compatibilityReport().supports(
                WorldRenderCapability.PORTABLE_GEOMETRY)) {
            fail("Portable geometry capability is unavailable");
        }
        // Because of the pre-increment, frames 1 to 29 return here and the 30th is the first fully
        // checked frame.
        if (++warmupFrames < 30) return;
        WorldVfxStats vfxStats = RenderLibWorld.vfxStats();
        // Allows up to 128 lowered operations per command, with at least one command assumed: 0
        // commands allow 128, 10 commands allow 1280.
        if (vfxStats.loweredOperations() > Math.max(1, stats.commands()) * 128L) {
            fail("VFX lowered-operation counters exceeded the per-command compiler bound");
        }
        // Byte budgets: 192 MiB here for transient targets and 64 MiB next for the mesh cache.
        if (vfxStats.transientTargetBytes() > 192L * 1024L * 1024L) {
            fail("VFX transient target budget exceeded");
        }
        if (vfxStats.meshCacheBytes() > 64L * 1024L * 1024L) {
            fail("VFX mesh-cache budget exceeded");
        }
        if (vfxStats.sceneColorCopies() > 1 || vfxStats.sceneDepthCopies() > 1) {
            fail("Frozen scene inputs were copied more than once in a frame");
        }
        // Both VFX checks apply only when the VFX graph capability is reported.
        if (RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.VFX_GRAPHS)
                && vfxStats.drawSubmissions() == 0) {
            fail("Validated VFX route produced no draws");
        }
        if (RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.VFX_GRAPHS)) {
            for (String reason : RenderLibWorld.compatibilityReport().failureReasons()) {
                // Any reported reason that mentions a VFX graph fails the run, except those naming
                // the forced-fallback demo id.
                if (reason.contains("VFX graph")
                        && !reason.contains("vfx/demo/forced_fallback")) {
                    fail("Unexpected VFX fallback diagnostic: " + reason);
                }
            }
        }
        // The ray runs up to 32 blocks from the eye toward the sphere placed 14 blocks ahead, and
        // the hit must carry exactly PICK_ID.
        Optional<WorldHitResult> hit = RenderLibWorld.pick(pickOrigin, pickDirection, 32.0);
        if (hit.isEmpty() || hit.get().pickId() != PICK_ID) {
            fail("Picking did not return the fixed smoke target");
        }
        // Animated or dynamic scenes are left out of the triangle and culling parity checks.
        boolean dynamicGallery = Boolean.getBoolean("renderlib.world.smoke.dynamic");
        boolean animatedGeometry = dynamicGallery || Boolean.getBoolean("renderlib.demo");
        // -1 replaces an exempt counter with a constant so that equals ignores its changes:
        // renderlib.demo exempts triangles only, while renderlib.world.smoke.dynamic exempts both
        // triangles and culled objects.
        long parityTriangles = animatedGeometry ? -1L : stats.triangles();
        int parityCulled = dynamicGallery ? -1 : stats.culledObjects();
        Expected current = new Expected(
                stats.extractedObjects(),
                parityCulled,
                parityTriangles,
                stats.instances(),
                hit.get().pickId()
        );
        // The first checked frame sets the baseline; any later frame whose record differs in any
        // of the five components fails.
        if (expected == null) {
            expected = current;
        } else if (!expected.equals(current)) {
            fail("Extraction parity counters changed: expected=" + expected
                    + ", actual=" + current);
        }
        // The baseline frame counts as the first stable frame, so with the default of 180 the run
        // passes on the 180th checked frame after warm-up.
        if (++stableFrames < REQUIRED_STABLE_FRAMES) return;
        Renderlib.LOGGER.info(
                "RENDERLIB_SMOKE_PASS profile={} parity={} stats={} compatibility={}",
                System.getProperty("renderlib.world.smoke.profile", "vanilla"),
                expected,
                stats,
                RenderLibWorld.compatibilityReport()
        );
        client.stop();
    }

    /**
     * Sets initialized before anything else, records the pose for freezePlayer, then lays objects
     * out in rows around origin using point.
     */
    private static void initialize(Minecraft client) {
        initialized = true;
        fixedPlayerPosition = client.player.position();
        fixedPlayerYaw = client.player.getYRot();
        fixedPlayerPitch = client.player.getXRot();
        Vec3 forward = client.player.getLookAngle().normalize();
        // right is forward crossed with world up: facing +Z, (0,0,1) x (0,1,0) = (-1,0,0). Looking
        // straight up or down makes it nearly zero, so +X is used instead.
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1.0, 0.0, 0.0);
        right = right.normalize();
        // Scene centre, 14 blocks from the eye along the view direction; the picking sphere sits
        // exactly here.
        Vec3 origin = client.player.getEyePosition().add(forward.scale(14.0));

        WorldScene scene = RenderLibWorld.createScene(Renderlib.id("renderer_smoke"));
        // material picks the blend mode from alpha: cyan's 0xFF gives OPAQUE, while amber's 0xDF
        // and seeThrough's 0xBB give ALPHA.
        WorldMaterial cyan = material(RenderColor.argb(0xFF55D6FF), WorldDepthMode.TEST_WRITE);
        WorldMaterial amber = material(RenderColor.argb(0xDFFFBE55), WorldDepthMode.TEST_ONLY);
        WorldMaterial seeThrough = material(RenderColor.argb(0xBBA98BFF), WorldDepthMode.SEE_THROUGH);
        // The gradient runs along local x from -0.5 to 0.5, from the cyan used elsewhere to a pink
        // stop.
        WorldGradient gradient = WorldGradient.linear(
                new Vec3(-0.5, 0.0, 0.0),
                new Vec3(0.5, 0.0, 0.0),
                new WorldGradient.Stop(0.0f, RenderColor.argb(0xFF55D6FF)),
                new WorldGradient.Stop(1.0f, RenderColor.argb(0xFFFF6F91))
        );
        WorldMaterial gradientMaterial = WorldMaterial.builder()
                .paint(WorldPaint.gradient(gradient))
                .build();
        WorldEffectStack glow = WorldEffectStack.builder()
                .glow(RenderColor.argb(0xFF55D6FF), 0.08f, 0.35f)
                .fresnel(RenderColor.WHITE, 2.0f, 0.25f)
                .pulse(0.8f, 1.0f, 1.5f)
                .build();
        // Shared pixel-width gradient stroke with round joins and caps and a two-entry dash array,
        // reused by the line, the polyline and the trail.
        WorldStroke dashed = new WorldStroke(
                WorldPaint.gradient(gradient),
                3.0f,
                WorldWidthMode.PIXELS,
                WorldLineJoin.ROUND,
                WorldLineCap.ROUND,
                new float[]{8.0f, 5.0f},
                0.0f
        );

        // Hit-testable primitive required by picking smoke.
        Vec3 target = origin;
        Sphere3D pickingSphere = new Sphere3D(target, 0.55)
                .material(cyan)
                .effects(glow)
                .pickable(PICK_ID);
        // The picking ray starts at the eye and aims at the sphere centre; every other object is
        // placed sideways along right or lower in y than the sphere.
        pickOrigin = client.player.getEyePosition();
        pickDirection = target.subtract(pickOrigin).normalize();
        scene.add(pickingSphere);

        // rowA is four blocks along -right; the dashed line runs two blocks back toward origin at
        // the sphere's height.
        Vec3 rowA = origin.add(right.scale(-4.0));
        scene.add(new Line3D(rowA, rowA.add(right.scale(2.0)))
                .stroke(dashed)
                .material(cyan)
                .effects(WorldEffectStack.builder().dashScroll(2.0f).build()));
        scene.add(new Polyline3D(List.of(
                point(origin, right, -4.0, -1.0),
                point(origin, right, -3.0, -0.2),
                point(origin, right, -2.0, -1.0)
        )).stroke(dashed).material(cyan));
        scene.add(new Arrow3D(point(origin, right, 2.0, -1.0),
                point(origin, right, 4.0, -0.2))
                .stroke(WorldStroke.world(0.06f, RenderColor.argb(0xFFFFBE55)))
                .material(amber));

        // Lower rows use point: point(origin, right, -4.0, -2.0) is four blocks along -right and
        // two blocks down from origin.
        scene.add(new Circle3D(point(origin, right, -4.0, -2.0), 0.55)
                .disc()
                .material(gradientMaterial));
        scene.add(new Circle3D(point(origin, right, -2.5, -2.0), 0.55)
                .ring(0.38)
                .material(amber));
        scene.add(new Circle3D(point(origin, right, -1.0, -2.0), 0.55)
                .arc(0.0, 4.39822971502571)
                .stroke(WorldStroke.world(0.09f, RenderColor.argb(0xFFFF6F91)))
                .material(cyan));
        scene.add(new Box3D(point(origin, right, 1.0, -2.0), new Vec3(1.0, 1.0, 1.0))
                .material(seeThrough)
                .stroke(WorldStroke.pixels(2.0f, RenderColor.WHITE)));
        scene.add(new Plane3D(point(origin, right, 2.5, -2.0), 1.0, 1.0)
                .material(gradientMaterial));
        scene.add(new Cylinder3D(point(origin, right, 4.0, -2.0), 0.45, 1.0)
                .material(cyan));
        scene.add(new Cone3D(point(origin, right, -4.0, -3.5), 0.5, 1.0)
                .material(amber));

        scene.add(new Text3D(point(origin, right, -2.5, -3.5))
                .text("RenderLib 3.0.2")
                .scale(0.025f)
                .material(seeThrough));
        scene.add(new Image3D(point(origin, right, -1.0, -3.5), Renderlib.id("icon.png"))
                .size(0.8f, 0.8f)
                .material(seeThrough));
        scene.add(new Waypoint3D()
                .position(point(origin, right, 1.0, -3.5))
                .label(Component.literal("Waypoint"))
                .image(Renderlib.id("icon.png"))
                .beam(0.32f, 1024.0f, RenderColor.argb(0x3D55D6FF))
                .material(seeThrough));
        scene.add(new BlockHighlight3D(BlockPos.containing(point(origin, right, 2.5, -3.5)))
                .material(amber)
                .stroke(WorldStroke.pixels(2.0f, RenderColor.WHITE)));
        scene.add(new Decal3D(Renderlib.id("icon.png"))
                .position(point(origin, right, 4.0, -3.5))
                .size(1.0f, 1.0f, 0.2f)
                .material(cyan));

        // A capacity of 16 holds all 8 points. Each point steps 0.35 further along right and
        // follows a sine wave in y: i = 2 gives horizontal -3.3 and a y offset of sin(1.4) * 0.3 ≈
        // 0.30.
        Trail3D trail = new Trail3D(16).stroke(dashed).material(cyan);
        for (int i = 0; i < 8; i++) {
            trail.addPoint(point(origin, right, -4.0 + i * 0.35, -5.0)
                    .add(0.0, Math.sin(i * 0.7) * 0.3, 0.0));
        }
        scene.add(trail);

        WorldModel generated = generatedModel();
        InstanceBatch3D instances = new InstanceBatch3D(generated).material(cyan);
        // Six instances run from horizontal -1.5 to 1.25 in 0.55 steps at 0.35 scale; even indexes
        // are cyan and odd ones white. point is called three times with the same arguments, once
        // per coordinate.
        for (int i = 0; i < 6; i++) {
            instances.add(
                    WorldTransform.at(
                                    point(origin, right, -1.5 + i * 0.55, -5.0).x,
                                    point(origin, right, -1.5 + i * 0.55, -5.0).y,
                                    point(origin, right, -1.5 + i * 0.55, -5.0).z)
                            .withScale(0.35),
                    i % 2 == 0 ? RenderColor.CYAN : RenderColor.WHITE
            );
        }
        scene.add(instances);

        // Both LOD levels use the same generated model, at thresholds 12 and 64.
        WorldLodGroup lod = new WorldLodGroup()
                .level(12.0, generated)
                .level(64.0, generated)
                .position(point(origin, right, 2.5, -5.0))
                .material(amber);
        scene.add(lod);

        // Capacity 32 with 16 spawns; zero acceleration and zero velocity keep the particles in
        // place. The offsets form a 4 x 4 grid with 0.18 spacing: i = 5 gives (0.18, 0.18, 0).
        WorldParticleSystem particles = new WorldParticleSystem(32)
                .acceleration(Vec3.ZERO)
                .soft(true)
                .material(cyan)
                .position(point(origin, right, 4.0, -5.0));
        for (int i = 0; i < 16; i++) {
            particles.spawn(new WorldParticleSystem.Spawn(
                    new Vec3((i % 4) * 0.18, (i / 4) * 0.18, 0.0),
                    Vec3.ZERO,
                    120.0f,
                    0.12f,
                    RenderColor.argb(0xCC55D6FF),
                    0L
            ));
        }
        scene.add(particles);

        // Exercise the public VFX route side by side with normal objects;
        // each VFX material declares a fallback material.
        WorldVfxMaterial hologram = WorldVfxMaterial.builder(WorldVfxPresets.hologram())
                .fallback(cyan)
                .build();
        WorldVfxMaterial refractive = WorldVfxMaterial.builder(WorldVfxPresets.refractiveHologram())
                .fallback(amber)
                .build();
        scene.add(new Sphere3D(point(origin, right, -2.0, -6.5), 0.5)
                .material(WorldMaterial.builder()
                        .color(RenderColor.CYAN)
                        .blendMode(WorldBlendMode.ALPHA)
                        .vfx(hologram)
                        .build()));
        scene.add(new Sphere3D(point(origin, right, 2.0, -6.5), 0.5)
                .material(WorldMaterial.builder()
                        .color(RenderColor.argb(0xBBA98BFF))
                        .blendMode(WorldBlendMode.ALPHA)
                        .vfx(refractive)
                        .build()));

        // tick polls this reference: FAILED fails the run, and the per-frame checks wait until it
        // is READY.
        objReference = WorldModels.obj(Renderlib.id("models/smoke.obj"));
        scene.add(new Model3D(objReference)
                .position(point(origin, right, 0.0, -6.5))
                .material(cyan));

        Renderlib.LOGGER.info("RenderLib smoke scene initialized at {}", origin);
    }

    /**
     * Restores the captured position and rotation and zeroes velocity, undoing any movement since
     * the last tick.
     */
    private static void freezePlayer(Minecraft client) {
        client.player.setPos(
                fixedPlayerPosition.x,
                fixedPlayerPosition.y,
                fixedPlayerPosition.z
        );
        client.player.setDeltaMovement(Vec3.ZERO);
        client.player.setYRot(fixedPlayerYaw);
        client.player.setXRot(fixedPlayerPitch);
    }

    /**
     * Offsets along right horizontally and along world y vertically, not along the camera's own up
     * vector.
     */
    private static Vec3 point(Vec3 origin, Vec3 right, double horizontal, double vertical) {
        return origin.add(right.scale(horizontal)).add(0.0, vertical, 0.0);
    }

    /**
     * Any alpha below 0xFF gets ALPHA blending; full opacity gets OPAQUE.
     */
    private static WorldMaterial material(RenderColor color, WorldDepthMode depth) {
        return WorldMaterial.builder()
                .color(color)
                .depthMode(depth)
                .blendMode(color.alpha() < 0xFF ? WorldBlendMode.ALPHA : WorldBlendMode.OPAQUE)
                .build();
    }

    /**
     * Four-vertex tetrahedron made of four triangles; their 3 * 4 = 12 indices match the 0 and 12
     * passed to submesh.
     */
    private static WorldModel generatedModel() {
        WorldMesh.Builder builder = WorldMesh.builder();
        int top = builder.vertex(new Vec3(0.0, 0.6, 0.0));
        int a = builder.vertex(new Vec3(-0.5, -0.4, -0.4));
        int b = builder.vertex(new Vec3(0.5, -0.4, -0.4));
        int c = builder.vertex(new Vec3(0.0, -0.4, 0.55));
        builder.triangle(top, a, b)
                .triangle(top, b, c)
                .triangle(top, c, a)
                .triangle(a, c, b)
                .submesh("tetrahedron", 0, 12, 0);
        WorldMesh mesh = builder.build();
        return WorldModel.of(mesh, WorldMaterial.DEFAULT);
    }

    /**
     * Logs the failure marker with the profile property (default vanilla), the reason, and the
     * current stats and compatibility report, then throws an IllegalStateException to the caller.
     */
    private static void fail(String message) {
        Renderlib.LOGGER.error(
                "RENDERLIB_SMOKE_FAIL profile={} reason={} stats={} compatibility={}",
                System.getProperty("renderlib.world.smoke.profile", "vanilla"),
                message,
                RenderLibWorld.stats(),
                RenderLibWorld.compatibilityReport()
        );
        throw new IllegalStateException("RenderLib renderer smoke failed: " + message);
    }

    /**
     * Record equality compares all five components, which is what the parity check relies on; -1
     * marks an exempt counter.
     */
    private record Expected(int extractedObjects, int culledObjects, long triangles,
                            int instances, long pickId) {
    }
}
