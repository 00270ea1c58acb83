/*
 * Checks world objects, models, instancing, level-of-detail groups, animation, effects, custom VFX
 * nodes and bloom against the output lines and statistics of single level frames. WorldTest.join
 * runs once for the class. Each test then opens a WorldScene from WorldTest.scene in
 * try-with-resources, adds objects and calls frame, which returns that frame's lines.
 * RenderLibWorld.stats and vfxStats are then read for the same frame. The triangles helper builds
 * meshes of a known triangle count, so the totals in the assertions can be summed by hand. The VFX
 * node test alone also starts a client through ModStart with TestMod.
 */
package com.lannonia.world;

import static com.lannonia.world.WorldTest.ahead;
import static com.lannonia.world.WorldTest.frame;
import static com.lannonia.world.WorldTest.scene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.testmod.TestMod;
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
import com.lannonia.api.world.WorldAnimation;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldGradient;
import com.lannonia.api.world.WorldLodGroup;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldMesh;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldModelRef;
import com.lannonia.api.world.WorldModels;
import com.lannonia.api.world.WorldObject;
import com.lannonia.api.world.WorldPaint;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldStroke;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World object, model, VFX node and bloom jobs on a stand-in level frame, as WorldTest runs them (a VFX node provider in a start). */
class WorldObjectsTest {
    @BeforeAll
    static void join() {
        // Runs once for the whole class; every test's scene and frame use the level joined here.
        WorldTest.join();
    }

    static Identifier id(String path) {
        // Gives the test's own VFX graph ids a namespace apart from render-lib, which the provider
        // test shows is reserved.
        return Identifier.fromNamespaceAndPath("render-lib-test", path);
    }

    /**
     * Polls at most 400 times, ticking the client and sleeping 5 ms each round, so it gives up
     * after roughly two seconds plus tick time. A model still LOADING is returned as it is, and
     * the caller's state assertion then fails.
     */
    static WorldModelRef load(String path) throws InterruptedException {
        WorldModelRef ref = WorldModels.obj(Identifier.fromNamespaceAndPath("render-lib", path));
        // The client thread hands the resource manager to the parser thread; ticking runs that task.
        for (int i = 0; i < 400 && ref.state() == WorldModelRef.State.LOADING; i++) {
            Minecraft.getInstance().tick();
            Thread.sleep(5);
        }
        return ref;
    }

    /**
     * Each triangle gets three new vertices, so count triangles use 3 * count vertices with none
     * shared. Triangle i spans x from i to i + 1, so triangles(10) is a strip ten units long, and
     * a count of 0 builds an empty mesh.
     */
    static WorldModel triangles(int count) {
        WorldMesh.Builder mesh = WorldMesh.builder();
        for (int i = 0; i < count; i++) {
            mesh.triangle(mesh.vertex(new Vec3(i, 0, 0)), mesh.vertex(new Vec3(i + 1, 0, 0)), mesh.vertex(new Vec3(i, 1, 0)));
        }
        return WorldModel.of(mesh.build(), WorldMaterial.DEFAULT);
    }

    @Test
    void everyKindOfWorldObjectIsDrawn() {
        Identifier icon = Identifier.fromNamespaceAndPath("render-lib", "icon.png");
        WorldStroke dashed = WorldStroke.world(0.1F, RenderColor.WHITE).withDashes(0F, 0.2F, 0.1F);
        WorldPaint gradient = WorldPaint.gradient(WorldGradient.linear(Vec3.ZERO, new Vec3(1, 0, 0),
                new WorldGradient.Stop(0, RenderColor.WHITE), new WorldGradient.Stop(1, RenderColor.RED)));
        List<WorldObject<?>> objects = List.of(
                new Box3D(ahead(6), new Vec3(1, 1, 1)).material(WorldMaterial.builder().paint(gradient).build()),
                new Sphere3D(ahead(6), 0.5), new Cylinder3D(ahead(6), 0.5, 1), new Cone3D(ahead(6), 0.5, 1),
                new Plane3D(ahead(6), 1, 1), new Circle3D(ahead(6), 1).ring(0.5),
                new Line3D(ahead(5), ahead(7)).stroke(dashed),
                new Polyline3D(List.of(ahead(5), ahead(6).add(0, 1, 0), ahead(7))),
                new Arrow3D(ahead(5), ahead(7)),
                new Trail3D(4).addPoint(ahead(5)).addPoint(ahead(6).add(0, 1, 0)).addPoint(ahead(7)),
                new Text3D(ahead(5)).text("hello").background(true),
                new Image3D(ahead(6), icon), new Decal3D(icon).position(ahead(6)),
                new Waypoint3D(ahead(6).x, ahead(6).y, ahead(6).z).label("home").image(icon),
                new BlockHighlight3D(BlockPos.containing(ahead(6))));
        // A fresh scene per object, so the frame's stats and lines belong to that object alone.
        for (WorldObject<?> object : objects) {
            try (WorldScene scene = scene()) {
                scene.add(object);
                List<String> drawn = frame();
                // The class name as the message tells which object drew nothing.
                assertTrue(RenderLibWorld.stats().commands() > 0 && !drawn.isEmpty(), object.getClass().getSimpleName());
                if (object instanceof Waypoint3D) {
                    // A waypoint must show both a beacon_beam geometry line and a text line for
                    // its label.
                    assertTrue(drawn.stream().anyMatch(line -> line.startsWith("world: geometry beacon_beam")), drawn.toString());
                    assertTrue(drawn.stream().anyMatch(line -> line.startsWith("world: text")), drawn.toString());
                }
                if (object instanceof Decal3D) {
                    // A decal must come out as a textured draw whose depth mode is TEST_ONLY.
                    assertTrue(drawn.stream().anyMatch(line -> line.contains("textured") && line.contains("depth=TEST_ONLY")), drawn.toString());
                }
            }
        }
    }

    @Test
    void meshesObjModelsInstancesAndLodLevelsAreDrawn() throws InterruptedException {
        WorldModelRef obj = load("models/smoke.obj");
        // The supplier turns the load failure into the message only when the assertion fails.
        assertEquals(WorldModelRef.State.READY, obj.state(), () -> String.valueOf(obj.failure()));
        WorldModelRef missing = load("models/missing.obj");
        assertEquals(WorldModelRef.State.FAILED, missing.state());
        // The failed reference is closed here because nothing below uses it.
        missing.close();
        // An opaque VFX material, so the batch can take hardware instancing.
        WorldVfxGraph lift = WorldVfxGraph.builder(id("lift"))
                .output(WorldVfxGraph.Output.POSITION_OFFSET, WorldVfxGraph.Source.vec3(0, 0.1F, 0)).build();
        // Takes the mesh of a two-triangle model, so each instance of lifted adds 2 triangles.
        WorldModel lifted = WorldModel.of(triangles(2).parts().getFirst().mesh(), WorldMaterial.builder()
                .vfx(WorldVfxMaterial.builder(lift).maximumDisplacement(0.1).build()).build());
        try (WorldScene scene = scene()) {
            scene.add(new Model3D(triangles(2)).position(ahead(6)));
            scene.add(new Model3D(obj).position(ahead(6)));
            InstanceBatch3D batch = scene.add(new InstanceBatch3D(lifted));
            // Three transforms are added and the second is removed by the handle add returned,
            // leaving 2 instances, which the instance and VFX counts below expect.
            for (int i = 0; i < 3; i++) {
                Vec3 at = ahead(40 + i);
                long handle = batch.add(WorldTransform.at(at.x, at.y, at.z), RenderColor.WHITE);
                if (i == 1) {
                    batch.remove(handle);
                }
            }
            // Beyond the first level's 10 blocks the group draws its far model.
            scene.add(new WorldLodGroup().level(10, triangles(1)).level(100, triangles(10)).position(ahead(20)));
            List<String> drawn = frame();
            // The frame's sum is 2 from the plain mesh model and 1 from the OBJ model. Add 2
            // instances of 2 triangles, and 10 from the LOD group, which at 20 out is past the
            // first level's 10 and within the second's 100.
            assertEquals(2 + 1 + 2 * 2 + 10, RenderLibWorld.stats().triangles(), RenderLibWorld.stats().toString());
            assertEquals(2, RenderLibWorld.stats().instances());
            assertEquals(2, RenderLibWorld.vfxStats().drawnInstances(), RenderLibWorld.vfxStats().toString());
            // A single instanced indexed draw through the world_vfx pipeline carries both
            // remaining instances, as the x2 suffix shows.
            assertTrue(drawn.stream().anyMatch(line -> line.startsWith("render: drawIndexed render-lib:pipeline/world_vfx") && line.endsWith(" x2")), drawn.toString());
        }
    }

    @Test
    void lodGroupComingCloseFromItsFarLevelDrawsItsNearModel() {
        try (WorldScene scene = scene()) {
            WorldLodGroup group = scene.add(new WorldLodGroup().level(10, triangles(1)).level(30, triangles(3))
                    .level(100, triangles(10)).position(ahead(50)));
            frame();
            // At 50 the group is past both the 10 and the 30 levels, so the 100 level's
            // 10-triangle model draws.
            assertEquals(10, RenderLibWorld.stats().triangles(), RenderLibWorld.stats().toString());
            // Two levels nearer, just inside the first level's 10 blocks.
            group.position(ahead(9.5));
            frame();
            // At 9.5 the first level is in range, so its 1-triangle model draws, skipping the 30
            // level in between.
            assertEquals(1, RenderLibWorld.stats().triangles(), RenderLibWorld.stats().toString());
        }
    }

    @Test
    void animationPlaybackMovesAnObjectAndUpdatersRunWhileHidden() {
        // A one-element array, so the updater lambda can change the count.
        int[] updates = {0};
        try (WorldScene scene = scene()) {
            // A hidden object's updater still runs before each extraction.
            scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)).visible(false).updater((hidden, context) -> updates[0]++));
            // The animated translation is added to the box's own; at its end the box is far out of view.
            Box3D box = scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1))
                    .animation(WorldAnimation.transform(2, false, WorldTransform.IDENTITY, WorldTransform.at(0, 1000, 0))));
            // Before playback moves it, the animated box is in view, and the hidden box is not
            // counted as visible.
            frame();
            assertEquals(1, RenderLibWorld.stats().visibleObjects());
            // Seeking to 2, the animation's length, applies the full 1000-block lift, so the box
            // is culled.
            box.animationPlayback().seek(2);
            frame();
            assertEquals(1, RenderLibWorld.stats().culledObjects());
            // Restarting brings the translation back to identity, which puts the box back in view.
            box.animationPlayback().restart();
            frame();
            assertEquals(1, RenderLibWorld.stats().visibleObjects());
        }
        // One update per frame for the three frames, counted once the scene has been closed.
        assertEquals(3, updates[0]);
    }

    @Test
    void outlineAndFresnelEffectsDrawSilhouettesAfterTheMesh() {
        // The second pulse call itself throws; build is never reached.
        assertThrows(IllegalArgumentException.class, () -> WorldEffectStack.builder().pulse(0, 1, 1).pulse(0, 1, 2));
        try (WorldScene scene = scene()) {
            scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)).effects(WorldEffectStack.builder()
                    .fresnel(RenderColor.BLUE, 2F, 1F).outline(RenderColor.WHITE, 0.05F).build()));
            // Keeps only the geometry lines, in draw order: the box's mesh first, then two
            // silhouette draws for the fresnel and the outline.
            List<String> geometry = frame().stream().filter(line -> line.startsWith("world: geometry")).toList();
            assertEquals(3, geometry.size(), geometry.toString());
            assertTrue(geometry.get(0).startsWith("world: geometry renderlib_world_TEST_WRITE"), geometry.toString());
            assertTrue(geometry.get(1).contains("silhouette") && geometry.get(2).contains("silhouette"), geometry.toString());
        }
    }

    @Test
    void customVfxNodeFromAProviderIsCompiledIntoAGraph() throws Exception {
        // Captured before the refused registration, so the check below can show that nothing was
        // published.
        long generation = RenderLibWorld.vfx().generation();
        // A manifest is all-or-nothing: the reserved namespace refuses it before any node is published.
        assertThrows(IllegalArgumentException.class, () -> RenderLibWorld.vfx().register(() -> List.of(TestMod.tint(TestMod.TINT),
                TestMod.tint(Identifier.fromNamespaceAndPath("render-lib", "tint")))));
        // An unchanged generation shows that the valid TINT node in the same manifest was not
        // published either.
        assertEquals(generation, RenderLibWorld.vfx().generation());
        // A mod in its own package provides the node through its renderlib-world-vfx-node entrypoint and draws a box with it.
        String output = ModStart.start(TestMod.class, Files.createTempDirectory("config"), "join\nframe\ncommand testmod\nquit\n");
        // A world_vfx draw shows the box drawn with the provided node, and a nodes line listing
        // TINT shows the node was registered.
        assertTrue(output.contains("render: drawIndexed render-lib:pipeline/world_vfx"), output);
        assertTrue(output.lines().anyMatch(line -> line.startsWith("nodes [") && line.contains(TestMod.TINT.toString())), output);
    }

    @Test
    void glowRunsTheBloomPassesOntoTheMainTarget() {
        try (WorldScene scene = scene()) {
            scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)));
            // Without a glow effect no bloom pass runs at all.
            assertTrue(frame().stream().noneMatch(line -> line.contains("world_bloom")));
            scene.add(new Box3D(ahead(8), new Vec3(1, 1, 1))
                    .effects(WorldEffectStack.builder().glow(RenderColor.RED, 0.1F, 0.5F).build()));
            List<String> bloom = frame().stream().filter(line -> line.startsWith("render: draw render-lib:pipeline/world_bloom")).toList();
            // Radius 0.1 gives one blur pass per level and intensity 0.5 one composite of the three levels, after the mask's own.
            List<String> passes = bloom.stream().map(line -> line.substring(line.indexOf("world_bloom_"), line.indexOf(" [")))
                    .toList();
            // Each level halves the one before it: 1920x1080 to 960x540, then 480x270, then
            // 240x135, each with a downsample and a horizontal and a vertical blur. The three
            // composites at the end all write at full size.
            assertEquals(List.of("world_bloom_composite -> 1920x1080",
                    "world_bloom_downsample -> 960x540", "world_bloom_blur_horizontal -> 960x540", "world_bloom_blur_vertical -> 960x540",
                    "world_bloom_downsample -> 480x270", "world_bloom_blur_horizontal -> 480x270", "world_bloom_blur_vertical -> 480x270",
                    "world_bloom_downsample -> 240x135", "world_bloom_blur_horizontal -> 240x135", "world_bloom_blur_vertical -> 240x135",
                    "world_bloom_composite -> 1920x1080", "world_bloom_composite -> 1920x1080", "world_bloom_composite -> 1920x1080"), passes);
            // Only the glowing box counts as an emitter; the plain box drawn in the same frame
            // does not.
            assertEquals(1, RenderLibWorld.vfxStats().bloomEmitters());
        }
    }
}
