package com.lannonia.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.RenderColor;
import com.lannonia.api.EntityOutlineStyle;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.world.Box3D;
import com.lannonia.api.world.Sphere3D;
import com.lannonia.api.world.Text3D;
import com.lannonia.api.world.WorldHitResult;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldParticleSystem;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldVfxEngineInput;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxNodes;
import com.lannonia.api.world.WorldVfxPresets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world and VFX jobs through RenderLibWorld's hooks on the Fabric stand-ins, after a stand-in join. */
class WorldTest {
    @BeforeAll
    static void join() {
        RenderLibWorld.bootstrap();
        // The client is a shared singleton, so the join is skipped when a level already exists,
        // for example after another test class joined.
        if (Minecraft.getInstance().level == null) {
            Minecraft.getInstance().joinStandInWorld();
        }
        // The camera is placed only after the join, because setup reads client.level and
        // client.player.
        placeCamera();
    }

    /** Places the camera at the player's eyes, as the start does at the beginning of each level frame. */
    static Camera placeCamera() {
        Minecraft client = Minecraft.getInstance();
        Camera camera = client.gameRenderer.getMainCamera();
        camera.setup(client.level, client.player, false, false, 0F);
        return camera;
    }

    /** One level frame as the start draws it: extraction, then the render stages; returns what was recorded. */
    static List<String> frame() {
        // The first drain throws away lines recorded before this frame, so the second drain
        // returns only what this frame drew.
        FrameLog.drain();
        Main.renderLevel(Minecraft.getInstance(), Minecraft.getInstance().level, DeltaTracker.ZERO);
        return FrameLog.drain();
    }

    /** A point the given distance straight ahead of the camera. */
    static Vec3 ahead(double distance) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Rotating the local forward axis (0, 0, -1) by the camera rotation gives a world-space
        // unit vector; with no rotation and the eye at (0, 64, 0), ahead(6) is (0, 64, -6).
        Vector3f forward = camera.rotation().transform(new Vector3f(0, 0, -1));
        return camera.position().add(forward.x * distance, forward.y * distance, forward.z * distance);
    }

    static WorldScene scene() {
        // A random path gives each scene its own identifier, so scenes from different tests never
        // share one.
        return RenderLibWorld.createScene(Identifier.fromNamespaceAndPath("render-lib-test", UUID.randomUUID().toString()));
    }

    static long geometry(List<String> drawn) {
        // Only geometry lines are counted; text is recorded under its own "world: text" prefix and
        // is checked separately.
        return drawn.stream().filter(line -> line.startsWith("world: geometry")).count();
    }

    @Test
    void sceneObjectsAndImmediateRendererAreSubmittedOnAFrame() {
        WorldMaterial red = WorldMaterial.builder().color(RenderColor.argb(0xFFFF0000)).build();
        long before = geometry(frame());
        try (WorldScene scene = scene()) {
            scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)).material(red));
            // The updater runs before each extraction: the sphere starts far out of view and is moved into it.
            scene.add(new Sphere3D(ahead(-10000), 0.5).material(red).updater((sphere, context) -> sphere.position(ahead(8))));
            scene.add(new Text3D(ahead(5)).text("hello"));
            RenderRegistration renderer = RenderLibWorld.register(context -> context.sphere(ahead(7), 0.5, red));
            try {
                List<String> drawn = frame();
                // The box, the moved sphere and the immediate sphere give at least three geometry
                // lines over the baseline; the text is not among them.
                assertTrue(geometry(drawn) >= before + 3, drawn.toString());
                assertTrue(drawn.stream().anyMatch(line -> line.startsWith("world: text")), drawn.toString());
                // Exactly four commands are expected: box, scene sphere, text and the registered
                // renderer's sphere.
                assertEquals(4, RenderLibWorld.stats().commands(), RenderLibWorld.stats().toString());
            } finally {
                // Unregistering in finally keeps a failed assertion from leaving this renderer
                // drawing into the frames of later tests.
                renderer.unregister();
            }
        }
        // With the scene closed and the renderer gone, the geometry count must fall back to the
        // baseline.
        assertEquals(before, geometry(frame()));
    }

    @Test
    void pickHitsAPickableBoxAndMissesPastIt() {
        try (WorldScene scene = scene()) {
            Box3D box = scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)).pickable(42L));
            frame();
            Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().position();
            // ahead(1) minus the eye is the unit forward vector, so the ray points straight at the
            // box centre.
            Vec3 forward = ahead(1).subtract(eye);
            Optional<WorldHitResult> hit = RenderLibWorld.pick(eye, forward, 20);
            assertTrue(hit.isPresent());
            assertSame(box, hit.get().object());
            assertEquals(42L, hit.get().pickId());
            // The box is 1 wide and centred 6 ahead, so the ray meets its near face at 6 minus
            // 0.5, that is 5.5.
            assertEquals(5.5, hit.get().distance(), 1e-3);
            // The same direction from 3 higher misses the box, which reaches only half a block
            // above its centre.
            assertFalse(RenderLibWorld.pick(eye.add(0, 3, 0), forward, 20).isPresent());
        }
    }

    @Test
    void statsFollowTheScene() {
        try (WorldScene scene = scene()) {
            scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)));
            frame();
            WorldRenderStats stats = RenderLibWorld.stats();
            // Only scene objects count as visible, so the single box gives exactly 1.
            assertEquals(1, stats.visibleObjects(), stats.toString());
        }
    }

    @Test
    void vfxGraphCompilesAndAGraphOverTheLimitsIsRefused() {
        Identifier tooLong = Identifier.fromNamespaceAndPath("render-lib-test", "too_long");
        WorldVfxGraph.Builder chain = WorldVfxGraph.builder(tooLong);
        WorldVfxGraph.Source color = WorldVfxGraph.Source.input(WorldVfxEngineInput.MATERIAL_COLOR);
        // Forty flicker nodes are chained, each taking the previous node's colour output, which
        // builds a graph deeper than the VFX limits allow; the hologram preset on the other box
        // stays within them.
        for (int i = 0; i < 40; i++) {
            chain.node("flicker" + i, WorldVfxNodes.noiseFlicker(color, WorldVfxGraph.Source.input(WorldVfxEngineInput.LOCAL_POSITION),
                    WorldVfxGraph.Source.scalar(1), WorldVfxGraph.Source.input(WorldVfxEngineInput.REAL_TIME),
                    WorldVfxGraph.Source.scalar(1), WorldVfxGraph.Source.scalar(0.5F), WorldVfxGraph.Source.scalar(i)));
            color = WorldVfxGraph.Source.output("flicker" + i, "color");
        }
        WorldVfxGraph over = chain.output(WorldVfxGraph.Output.COLOR, color).build();
        // Compiling a graph not yet cached adds a miss; the check later uses at least one more,
        // since other graphs may compile during the frame too.
        long misses = RenderLibWorld.vfxStats().cacheMisses();
        try (WorldScene scene = scene()) {
            scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                    .vfx(WorldVfxMaterial.builder(WorldVfxPresets.hologram()).build()).build()));
            scene.add(new Box3D(ahead(9), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                    .vfx(WorldVfxMaterial.builder(over).build()).build()));
            frame();
        }
        assertTrue(RenderLibWorld.vfxStats().cacheMisses() >= misses + 1, RenderLibWorld.vfxStats().toString());
        List<String> failures = RenderLibWorld.compatibilityReport().failureReasons();
        // The refused graph is still drawn through its portable fallback and is reported as a
        // failure reason, while the preset must produce no such reason.
        assertTrue(failures.stream().anyMatch(reason -> reason.startsWith("VFX graph " + tooLong + " used its portable fallback")), failures.toString());
        assertTrue(failures.stream().noneMatch(reason -> reason.contains("preset/hologram")), failures.toString());
    }

    @Test
    void particleSystemSpawnsUpToItsCapacity() {
        try (WorldScene scene = scene()) {
            WorldParticleSystem particles = scene.add(new WorldParticleSystem(1));
            // The system holds one particle, and the same spawn is sent twice.
            WorldParticleSystem.Spawn spawn = new WorldParticleSystem.Spawn(ahead(5), Vec3.ZERO, 2F, 0.25F, RenderColor.WHITE, 0L);
            particles.spawn(spawn).spawn(spawn);
            List<String> drawn = frame();
            // The second spawn finds the system full and is counted as dropped rather than
            // replacing the first, so one particle is drawn as one geometry line.
            assertEquals(1, particles.activeCount());
            assertEquals(1, particles.droppedCount());
            assertEquals(1, geometry(drawn), drawn.toString());
        }
    }

    @Test
    void trackedEntityGetsItsOutlineOnItsRenderState() throws Exception {
        // The outline reaches the render state through the mod's mixins, which apply under the host's class loader.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            // The scenario is loaded through the host loader and run by reflection rather than
            // called directly; the previous context loader is restored in finally so later tests
            // keep it.
            Class.forName(OutlineScenario.class.getName(), true, HostClassLoader.prepare()).getMethod("run").invoke(null);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    public static final class OutlineScenario {
        public static void run() {
            Minecraft client = Minecraft.getInstance();
            // The scenario bootstraps and joins on its own instead of relying on the @BeforeAll
            // setup.
            RenderLibWorld.bootstrap();
            client.joinStandInWorld();
            RenderRegistration outline = RenderLibWorld.outlines().track(client.player,
                    new EntityOutlineStyle().color(RenderColor.argb(0x40FF0000)));
            // The style's colour 0x40FF0000 has alpha 0x40, but the render state holds 0xFFFF0000:
            // the outline colour is made opaque.
            assertEquals(0xFFFF0000, client.getEntityRenderDispatcher().extractEntity(client.player, 0F).outlineColor());
            outline.unregister();
            // After unregistering, the colour is 0, meaning the entity has no outline.
            assertEquals(0, client.getEntityRenderDispatcher().extractEntity(client.player, 0F).outlineColor());
        }
    }
}
