/*
 * Checks the rules and failure paths of the world rendering API by building objects in short-lived
 * scenes, rendering one frame through the shared helpers, and then reading stats, ray picks,
 * compatibility reports or the drawn command lines. Scene membership, spatial refits, LOD
 * switching, animation and particle timing driven by level ticks, picking, backend selection, VFX
 * graph validation and compile fallbacks, OBJ/MTL loading and entity outline tickets are each
 * covered by their own test method. Several tests change process-wide state, namely the
 * compatibility mode, the renderer system property, the default locale and the VFX node registry.
 * Each one restores that state in a finally block so later tests start from the defaults.
 */
package com.lannonia.world;

import static com.lannonia.world.WorldObjectsTest.id;
import static com.lannonia.world.WorldObjectsTest.triangles;
import static com.lannonia.world.WorldTest.ahead;
import static com.lannonia.world.WorldTest.frame;
import static com.lannonia.world.WorldTest.scene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.testmod.TestMod;
import com.lannonia.api.EntityOutlineStyle;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.world.Box3D;
import com.lannonia.api.world.RenderCompatibilityMode;
import com.lannonia.api.world.WorldAnimation;
import com.lannonia.api.world.WorldAnimationPlayback;
import com.lannonia.api.world.WorldBlendMode;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldHitResult;
import com.lannonia.api.world.WorldLodGroup;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldModelRef;
import com.lannonia.api.world.WorldModels;
import com.lannonia.api.world.WorldParticleSystem;
import com.lannonia.api.world.WorldRenderBackend;
import com.lannonia.api.world.WorldRenderCapability;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldVfxBindings;
import com.lannonia.api.world.WorldVfxEngineInput;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxNodeDefinition;
import com.lannonia.api.world.WorldVfxPort;
import com.lannonia.api.world.WorldVfxPresets;
import com.lannonia.api.world.WorldVfxStage;
import com.lannonia.api.world.WorldVfxValue;
import com.lannonia.api.world.WorldVfxValueType;
import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules and error paths the world and VFX jobs rest on, on the same stand-in level frame as WorldTest. */
class WorldRulesTest {
    /**
     * Runs once before any test and reuses WorldTest's join, so every frame() call below renders
     * against the same level and camera.
     */
    @BeforeAll
    static void join() {
        WorldTest.join();
    }

    /**
     * The main camera's position is the origin of every view-ray pick in these tests.
     */
    static Vec3 eye() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().position();
    }

    /**
     * The offset from the eye to ahead(1) gives the view direction. The particle test also uses it
     * as a velocity of one block per second.
     */
    static Vec3 forward() {
        return ahead(1).subtract(eye());
    }

    /** Distance along the view ray to the nearest pickable surface of the last frame, or -1. */
    static double pickDistance() {
        // A maximum distance of 100 reaches every object these tests place. Returning -1 on a miss
        // lets assertEquals report the miss as a wrong value instead of throwing from orElseThrow.
        return RenderLibWorld.pick(eye(), forward(), 100).map(WorldHitResult::distance).orElse(-1D);
    }

    /**
     * Covers one-scene ownership, all-or-nothing bulk adds, visible and culled counts, spatial
     * refit without rebuild, freeing a scene id on close, and LOD level choice with and without
     * hysteresis.
     */
    @Test
    void sceneMembershipCullingAndLodSelectionFollowEachFrame() {
        // Declared outside the try so the closed scene can still be used afterwards, to show that
        // it refuses new objects and that its id is free again.
        WorldScene a = scene();
        // The try-with-resources reuses the existing variable a, and resources close in reverse
        // order, b first and then a.
        try (a; WorldScene b = scene()) {
            // A scene id that is still open cannot be created a second time.
            assertThrows(IllegalStateException.class, () -> RenderLibWorld.createScene(a.id()));
            Box3D shared = a.add(new Box3D(ahead(6), new Vec3(1, 1, 1)));
            assertThrows(IllegalStateException.class, () -> b.add(shared));
            assertFalse(b.remove(shared));
            Box3D fresh = new Box3D(ahead(7), new Vec3(1, 1, 1));
            // A bulk add is all-or-nothing: a duplicate or a foreign member leaves every object unattached.
            assertThrows(IllegalArgumentException.class, () -> b.addAll(List.of(fresh, fresh)));
            // This fails because shared already belongs to scene a, even though fresh in the same
            // list is unattached.
            assertThrows(IllegalStateException.class, () -> b.addAll(List.of(fresh, shared)));
            // This plain add succeeds only because both failed bulk adds above left fresh outside
            // every scene.
            b.add(fresh);
            // Nine static boxes overflow one leaf of the spatial tree; moves and visibility changes refit it without a rebuild.
            for (int i = 0; i < 8; i++) a.add(new Box3D(ahead(8 + i), new Vec3(1, 1, 1)));
            // Scene a now holds 9 boxes (shared plus 8) and scene b holds fresh, so 10 objects are
            // visible.
            frame();
            assertEquals(10, RenderLibWorld.stats().visibleObjects());
            // The build count is captured before the moves so the later check can show that moving
            // and hiding only refitted the tree.
            long builds = a.spatialStats().builds();
            shared.position(ahead(-20));
            fresh.visible(false);
            frame();
            // Moving shared 20 blocks behind the eye culls it, and hiding fresh removes it from
            // both counts. Of the 10 objects, 8 are visible, 1 is culled, and the hidden one is
            // counted as neither.
            assertEquals(8, RenderLibWorld.stats().visibleObjects(), RenderLibWorld.stats().toString());
            assertEquals(1, RenderLibWorld.stats().culledObjects(), RenderLibWorld.stats().toString());
            shared.position(ahead(6));
            frame();
            // With shared back in front, 9 objects are visible; fresh is still hidden.
            assertEquals(9, RenderLibWorld.stats().visibleObjects());
            // An unchanged build count means the position changes were absorbed without rebuilding
            // the spatial tree.
            assertEquals(builds, a.spatialStats().builds());
            // Closing an object leaves its scene; a closed scene frees its id and takes no more objects.
            shared.close();
            // Scene a held 9 objects, so closing shared leaves 8.
            assertEquals(8, a.size());
        }
        // Scene a was closed when the try above ended, so adding to it throws.
        assertThrows(IllegalStateException.class, () -> a.add(new Box3D()));
        // Creating a scene with the closed scene's id now succeeds; it is closed again at once.
        RenderLibWorld.createScene(a.id()).close();
        try (WorldScene scene = scene()) {
            // Level 0 (1 triangle) up to 10 blocks, level 1 (3 triangles) beyond; hysteresis 0.1 gives a 1-block margin.
            WorldLodGroup group = scene.add(new WorldLodGroup().level(30, triangles(3)).level(10, triangles(1)));
            // The triangle count tracks the distance with a 1-block margin. At 5 it draws 1. At
            // 10.5 it still draws 1 because the switch happens at 11. At 11.5 it draws 3. At 9.5
            // it stays at 3 because the switch back happens below 9. At 8.5 it draws 1, and at 60
            // it draws 3.
            double[] distances = {5, 10.5, 11.5, 9.5, 8.5, 60};
            long[] drawn = {1, 1, 3, 3, 1, 3};
            for (int i = 0; i < distances.length; i++) {
                group.position(ahead(distances[i]));
                frame();
                assertEquals(drawn[i], RenderLibWorld.stats().triangles(), "at " + distances[i]);
            }
            // With hysteresis 0 the switch happens exactly at 10, so 9.9 draws 1 triangle and 10.1
            // draws 3. hysteresis returns the group, which allows the chained position call.
            group.hysteresis(0).position(ahead(9.9));
            frame();
            assertEquals(1, RenderLibWorld.stats().triangles());
            group.position(ahead(10.1));
            frame();
            assertEquals(3, RenderLibWorld.stats().triangles());
            // A hysteresis of 0.95 is outside the accepted range and is refused.
            assertThrows(IllegalArgumentException.class, () -> group.hysteresis(0.95));
        }
    }

    /**
     * Reads animated positions back through picks: seek positions on looping and clamped clips,
     * repeats, reverse, delay, tick-driven speed and pause. It then checks particle expiry, slot
     * reuse, dropped spawns and the cap on time advanced per frame.
     */
    @Test
    void gameTimeDrivesAnimationPlaybackAndParticleSteps() {
        Vec3 step = forward().scale(4);
        WorldTransform end = WorldTransform.at(step.x, step.y, step.z);
        try (WorldScene scene = scene()) {
            // The box's near face starts 5.5 ahead and the animation pushes it 4 further along the view ray.
            Box3D box = scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)).pickable(7L));
            // A 2-second looping clip from the identity to a 4-block shift along the view ray.
            // Pick id 7 makes the box hittable by pickDistance.
            box.animation(WorldAnimation.transform(2, true, WorldTransform.IDENTITY, end));
            // Looping eases 0 -> 1 -> 0 over each duration.
            double[] loopAt = {0.5, 1, 2};
            // The near face starts at 5.5. At 0.5 s the loop is halfway up, giving 5.5 + 2 = 7.5.
            // At 1 s it is at the full offset, giving 9.5. At 2 s it is back at the start, giving
            // 5.5.
            double[] loopDistance = {7.5, 9.5, 5.5};
            for (int i = 0; i < loopAt.length; i++) {
                box.animationPlayback().seek(loopAt[i]);
                frame();
                assertEquals(loopDistance[i], pickDistance(), 1e-3, "loop at " + loopAt[i]);
            }
            // A non-looping 2-second clip goes 0 to 1 once, so seeking to 3 s holds the end
            // position of 9.5.
            box.animation(WorldAnimation.transform(2, false, WorldTransform.IDENTITY, end));
            box.animationPlayback().seek(3);
            frame();
            assertEquals(9.5, pickDistance(), 1e-3, "clamped past the end");
            // Two normal repetitions hold at the end; reverse plays from the end; a delay holds the start.
            box.animationPlayback().repeat(2, WorldAnimationPlayback.Direction.NORMAL).seek(3);
            // With two repetitions, 3 s falls 1 s into the second run, which is halfway along, so
            // the face is at 5.5 + 2 = 7.5.
            frame();
            assertEquals(7.5, pickDistance(), 1e-3, "second repetition");
            // Two 2-second runs end at 4 s, so seeking to 5 holds the end position of 9.5.
            box.animationPlayback().seek(5);
            frame();
            assertEquals(9.5, pickDistance(), 1e-3, "after the last repetition");
            // Reverse playback at 0.5 s is a quarter of the way back from the end, which is three
            // quarters of the offset: 5.5 + 3 = 8.5.
            box.animationPlayback().repeat(1, WorldAnimationPlayback.Direction.REVERSE).seek(0.5);
            frame();
            assertEquals(8.5, pickDistance(), 1e-3, "reverse");
            // With a 1-second delay, 1.5 s is 0.5 s into the clip, a quarter of the offset: 5.5 +
            // 1 = 6.5.
            box.animationPlayback().repeat(1, WorldAnimationPlayback.Direction.NORMAL).delay(1).seek(1.5);
            frame();
            assertEquals(6.5, pickDistance(), 1e-3, "delayed");
            // Game time moves the playback at its speed, and not while paused.
            box.animationPlayback().delay(0).seek(0).speed(0.5);
            // The playback is reset to time 0 at half speed and rendered once before any ticks are
            // run.
            frame();
            // Twenty level ticks make one second of game time. At speed 0.5 the clip advances 0.5
            // s, a quarter of the offset, which gives 6.5.
            for (int i = 0; i < 20; i++) Minecraft.getInstance().level.tick();
            frame();
            assertEquals(6.5, pickDistance(), 1e-3, "one second at half speed");
            // While paused, another 20 ticks leave the position where it was.
            box.animationPlayback().pause();
            for (int i = 0; i < 20; i++) Minecraft.getInstance().level.tick();
            frame();
            assertEquals(6.5, pickDistance(), 1e-3, "paused");
        }
        try (WorldScene scene = scene()) {
            // Capacity 2 with zero acceleration, so each particle moves at a constant velocity and
            // the third spawn below has no free slot.
            WorldParticleSystem particles = scene.add(new WorldParticleSystem(2).acceleration(Vec3.ZERO).soft(false));
            // A short-lived particle and one drifting along the view ray at 1 block per second.
            particles.spawn(new WorldParticleSystem.Spawn(ahead(3), Vec3.ZERO, 0.1F, 0.5F, RenderColor.WHITE, 0L));
            // The two spawns differ in lifetime (0.1 versus 5) and velocity. Only the second one,
            // pick id 9, is moving, starting at 5 blocks ahead.
            particles.spawn(new WorldParticleSystem.Spawn(ahead(5), forward(), 5F, 0.5F, RenderColor.WHITE, 9L));
            frame();
            assertEquals(2, particles.activeCount());
            // Three ticks are 0.15 s, which is longer than the first particle's 0.1 lifetime.
            for (int i = 0; i < 3; i++) Minecraft.getInstance().level.tick();
            frame();
            // After 0.15 s the first particle has passed its lifetime; the second is drawn one 0.05 s step behind.
            assertEquals(1, particles.activeCount());
            // The surviving particle is read at 5 + 0.1 = 5.1, one 0.05 s step short of the 0.15 s
            // that has passed.
            assertEquals(5.1, pickDistance(), 1e-3);
            // The freed slot takes one new spawn; the next one finds the system full.
            WorldParticleSystem.Spawn spawn = new WorldParticleSystem.Spawn(ahead(8), Vec3.ZERO, 5F, 0.5F, RenderColor.WHITE, 0L);
            // spawn returns the system, so both calls chain. The first fills the slot freed by the
            // expired particle, and the second is refused and counted as dropped.
            particles.spawn(spawn).spawn(spawn);
            // A long stall advances at most 0.25 s (five steps).
            for (int i = 0; i < 40; i++) Minecraft.getInstance().level.tick();
            // The 40 ticks are 2 s of game time, but the step cap moves the drifting particle only
            // from 5.1 to 5.35. The particle spawned at 8 stays farther away than it.
            frame();
            assertEquals(2, particles.activeCount());
            assertEquals(1, particles.droppedCount());
            assertEquals(5.35, pickDistance(), 1e-3);
        }
    }

    /**
     * Shows that picking chooses by entry distance rather than centre distance, honours scaling,
     * skips hidden and unpickable boxes, handles rays starting inside a box, and returns empty for
     * an out-of-range maximum, a zero direction or a NaN maximum.
     */
    @Test
    void pickTakesTheNearestSurfaceAndHandlesRaysFromInsideAndOutOfRange() {
        try (WorldScene scene = scene()) {
            // The big box's centre is farther, but its near face (6) is nearer than the small box's (6.25).
            scene.add(new Box3D(ahead(6.5), new Vec3(0.5, 0.5, 0.5)).pickable(1L));
            // Box3D takes a full size, so the size-6 box centred at 9 has its near face at 6 and
            // its far face at 12.
            scene.add(new Box3D(ahead(9), new Vec3(6, 6, 6)).pickable(2L));
            // A scaled box is hit at its scaled face; hidden or unpickable boxes are never hit.
            scene.add(new Box3D(ahead(30), new Vec3(1, 1, 1)).transform(WorldTransform.at(0, 0, 0).withScale(2)).pickable(3L))
                    .position(ahead(30));
            // Without pickable(false), this box's near face at 3.5 would win. The hidden box below
            // would win at 2.5.
            scene.add(new Box3D(ahead(4), new Vec3(1, 1, 1)).pickable(4L).pickable(false));
            scene.add(new Box3D(ahead(3), new Vec3(1, 1, 1)).pickable(5L).visible(false));
            frame();
            // The direction is scaled by 10, yet the reported distance is still 6, so distance
            // does not depend on the length of the direction vector.
            Optional<WorldHitResult> hit = RenderLibWorld.pick(eye(), forward().scale(10), 100);
            assertEquals(2L, hit.orElseThrow().pickId());
            assertEquals(6, hit.get().distance(), 1e-3);
            // The hit normal points back at the eye, so its dot product with the unit view
            // direction is -1.
            assertEquals(-1, hit.get().normal().dot(forward().normalize()), 1e-3);
            // From inside the big box the ray leaves through its far face.
            Optional<WorldHitResult> inside = RenderLibWorld.pick(ahead(9), forward(), 100);
            // The ray starts at the big box's centre and its half-extent is 3, so it exits through
            // the far face at 3.
            assertEquals(3, inside.orElseThrow().distance(), 1e-3);
            // From 20 blocks ahead, the big box lies behind the ray origin. The size-1 box at 30,
            // scaled by 2, has a half-extent of 1, so its face is at 29, a distance of 9.
            Optional<WorldHitResult> scaled = RenderLibWorld.pick(ahead(20), forward(), 100);
            assertEquals(3L, scaled.orElseThrow().pickId());
            assertEquals(9, scaled.get().distance(), 1e-3);
            // A maximum of 5.9 stops short of the face at 6, while 6.1 reaches it.
            assertFalse(RenderLibWorld.pick(eye(), forward(), 5.9).isPresent());
            assertTrue(RenderLibWorld.pick(eye(), forward(), 6.1).isPresent());
            // A zero direction and a NaN maximum distance return an empty result instead of
            // throwing.
            assertFalse(RenderLibWorld.pick(eye(), Vec3.ZERO, 100).isPresent());
            assertFalse(RenderLibWorld.pick(eye(), forward(), Double.NaN).isPresent());
        }
    }

    /**
     * Shows how the mode and the renderer property select a backend. FULL gives the hybrid
     * backend. AUTO with a known renderer supports VFX graphs. AUTO with an unclaimed renderer
     * gives the safe fallback with a reason. SAFE draws VFX materials without VFX or bloom
     * pipelines. A mod-provided interop entry can claim a renderer name.
     */
    @Test
    void compatibilityModeAndRendererOverrideDecideTheBackend() throws Exception {
        try {
            RenderLibWorld.compatibilityMode(RenderCompatibilityMode.FULL);
            assertEquals(WorldRenderBackend.HYBRID_VALIDATED, RenderLibWorld.compatibilityReport().activeBackend());
            // The property is set before the AUTO mode call, so the evaluation that call triggers
            // sees the new renderer name.
            System.setProperty("renderlib.world.renderer", "Sodium");
            RenderLibWorld.compatibilityMode(RenderCompatibilityMode.AUTO);
            WorldRenderCompatibilityReport sodium = RenderLibWorld.compatibilityReport();
            assertEquals("Sodium", sodium.detectedRenderer());
            assertTrue(sodium.supports(WorldRenderCapability.VFX_GRAPHS), sodium.toString());
            // A renderer nobody claims falls back to safe routing.
            System.setProperty("renderlib.world.renderer", "Mystery");
            // The mode is set again after the property changes so the report is rebuilt for the
            // new name.
            RenderLibWorld.compatibilityMode(RenderCompatibilityMode.AUTO);
            WorldRenderCompatibilityReport unknown = RenderLibWorld.compatibilityReport();
            assertEquals(WorldRenderBackend.SAFE_FALLBACK, unknown.activeBackend());
            assertFalse(unknown.supports(WorldRenderCapability.BLOOM));
            assertTrue(unknown.failureReasons().contains("Unknown renderer replacement: advanced passes default to SAFE routing"),
                    unknown.toString());
            System.clearProperty("renderlib.world.renderer");
            // In SAFE mode a VFX material draws its portable fallback and glow runs no bloom pass.
            RenderLibWorld.compatibilityMode(RenderCompatibilityMode.SAFE);
            // In SAFE mode this box combines a constant red emission graph with a red glow effect.
            try (WorldScene scene = scene()) {
                WorldVfxGraph graph = WorldVfxGraph.builder(id("safe"))
                        .output(WorldVfxGraph.Output.EMISSION, WorldVfxGraph.Source.vec3(1, 0, 0)).build();
                scene.add(new Box3D(ahead(6), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                        .vfx(WorldVfxMaterial.builder(graph).build()).build())
                        .effects(WorldEffectStack.builder().glow(RenderColor.RED, 0.1F, 0.5F).build()));
                // frame() returns the command lines drawn for the frame. None of them may use a
                // VFX or bloom pipeline, and exactly one plain geometry draw is expected.
                List<String> drawn = frame();
                assertTrue(drawn.stream().noneMatch(line -> line.contains("world_vfx") || line.contains("world_bloom")), drawn.toString());
                assertEquals(1, WorldTest.geometry(drawn), drawn.toString());
            }
        } finally {
            // The property and the AUTO mode are process-wide, so they are restored even if an
            // assertion above fails.
            System.clearProperty("renderlib.world.renderer");
            RenderLibWorld.compatibilityMode(RenderCompatibilityMode.AUTO);
        }
        // A renderer that a mod's renderlib-world-interop provider (in its own package) claims is known.
        String output = ModStart.start(TestMod.class, Files.createTempDirectory("config"), "command testmod\nquit\n",
                "-Drenderlib.world.renderer=render-lib-test");
        // The mod run receives the renderer name as a -D option along with scripted console input
        // that runs its command and quits. Its output must print a report that detects that name
        // and selects the hybrid backend.
        assertTrue(output.contains("report WorldRenderCompatibilityReport[detectedRenderer=render-lib-test, mode=AUTO, "
                + "activeBackend=HYBRID_VALIDATED"), output);
    }

    /**
     * Builds a test node definition with one input port and one output port, both named value and
     * of the given type, plus an empty set, the given cost and lowerer, and a final function that
     * copies the input value to the output.
     */
    static WorldVfxNodeDefinition node(Identifier type, WorldVfxStage stage, WorldVfxValueType valueType, int cost,
            WorldVfxNodeDefinition.Lowerer lowerer) {
        return new WorldVfxNodeDefinition(type, stage, List.of(new WorldVfxPort("value", valueType)),
                List.of(new WorldVfxPort("value", valueType)), Set.of(), cost, lowerer, (ir, in) -> Map.of("value", in.get("value")));
    }

    /**
     * Shows which malformed graphs, bindings, materials and registrations throw immediately, and
     * that a failed or repeated registration leaves the registry generation unchanged.
     */
    @Test
    void vfxGraphsMaterialsAndRegistryRefuseBadInput() {
        WorldVfxGraph.Source color = WorldVfxGraph.Source.input(WorldVfxEngineInput.MATERIAL_COLOR);
        // The name 1st is refused, while names such as a and n0 elsewhere in this method are
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> WorldVfxGraph.builder(id("g")).node("1st", id("pass"), Map.of()));
        // A second node with an existing name is refused.
        assertThrows(IllegalArgumentException.class, () -> WorldVfxGraph.builder(id("g"))
                .node("a", id("pass"), Map.of()).node("a", id("pass"), Map.of()));
        // Parameter names must also be unique within a graph.
        assertThrows(IllegalArgumentException.class, () -> WorldVfxGraph.builder(id("g"))
                .parameter("p", WorldVfxValue.scalar(1)).parameter("p", WorldVfxValue.scalar(2)));
        // An output that reads an undeclared parameter fails at build().
        assertThrows(IllegalArgumentException.class, () -> WorldVfxGraph.builder(id("g"))
                .output(WorldVfxGraph.Output.ALPHA, WorldVfxGraph.Source.parameter("missing")).build());
        // An output that reads a node which does not exist also fails at build().
        assertThrows(IllegalArgumentException.class, () -> WorldVfxGraph.builder(id("g"))
                .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("missing", "value")).build());
        WorldVfxGraph.Builder full = WorldVfxGraph.builder(id("g"));
        // The builder accepts nodes of the pass type before that type is registered below. Only
        // the node count is limited here.
        for (int i = 0; i < WorldVfxGraph.MAX_AUTHORED_NODES; i++) full.node("n" + i, id("pass"), Map.of("value", color));
        // Going past the node limit throws IllegalStateException, which keeps it apart from the
        // IllegalArgumentException thrown for malformed values.
        assertThrows(IllegalStateException.class, () -> full.node("one_more", id("pass"), Map.of()));
        // Bindings must name a declared parameter of a compatible type (COLOR and VEC4 interchange).
        WorldVfxGraph tinted = WorldVfxGraph.builder(id("tinted")).parameter("tint", WorldVfxValue.vec4(1, 1, 1, 1))
                .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.parameter("tint")).build();
        // A colour binding is accepted for the vec4 parameter tint.
        WorldVfxMaterial.builder(tinted).bindings(WorldVfxBindings.builder().color("tint", RenderColor.RED).build()).build();
        // A scalar binding for the same vec4 parameter is refused.
        assertThrows(IllegalArgumentException.class, () -> WorldVfxMaterial.builder(tinted)
                .bindings(WorldVfxBindings.builder().scalar("tint", 1).build()).build());
        // A binding for a parameter the graph never declared is refused.
        assertThrows(IllegalArgumentException.class, () -> WorldVfxMaterial.builder(tinted)
                .bindings(WorldVfxBindings.builder().scalar("other", 1).build()).build());
        WorldVfxMaterial.Builder textures = WorldVfxMaterial.builder(tinted);
        // This fills the material to MAX_TEXTURES. The next texture call is one past the limit.
        for (int i = 0; i < WorldVfxMaterial.MAX_TEXTURES; i++) textures.texture(id("t" + i + ".png"));
        assertThrows(IllegalStateException.class, () -> textures.texture(id("t4.png")));
        WorldMaterial vfxMaterial = WorldMaterial.builder().vfx(textures.build()).build();
        // A material that itself uses VFX is refused as a fallback.
        assertThrows(IllegalArgumentException.class, () -> WorldVfxMaterial.builder(tinted).fallback(vfxMaterial).build());
        // The displacement bound is inferred from a constant offset and is unbounded for a computed one.
        WorldVfxGraph lift = WorldVfxGraph.builder(id("lift"))
                .output(WorldVfxGraph.Output.POSITION_OFFSET, WorldVfxGraph.Source.vec3(3, 4, 0)).build();
        // A constant offset of (3, 4, 0) has length 5, which becomes the displacement bound.
        assertEquals(5, WorldVfxMaterial.builder(lift).build().maximumDisplacement(), 1e-6);
        WorldVfxGraph wobble = WorldVfxGraph.builder(id("wobble"))
                .output(WorldVfxGraph.Output.POSITION_OFFSET, WorldVfxGraph.Source.input(WorldVfxEngineInput.LOCAL_POSITION)).build();
        // An offset computed from LOCAL_POSITION has no static bound, so the result is positive
        // infinity.
        assertEquals(Double.POSITIVE_INFINITY, WorldVfxMaterial.builder(wobble).build().maximumDisplacement());
        // A second registration of an id is refused; closing a stale handle leaves the newer one in place.
        WorldVfxNodeDefinition pass = node(id("pass"), WorldVfxStage.FRAGMENT, WorldVfxValueType.COLOR, 1, (ir, in) -> in);
        // The generation read here is the baseline for checking that refused registrations change
        // nothing.
        RenderRegistration first = RenderLibWorld.vfx().register(pass);
        long generation = RenderLibWorld.vfx().generation();
        // A second registration of the pass id is refused while the first is still active.
        assertThrows(IllegalStateException.class, () -> RenderLibWorld.vfx().register(pass));
        // A provider that supplies two definitions with the same id is refused as a whole.
        assertThrows(IllegalStateException.class, () -> RenderLibWorld.vfx().register(() -> List.of(
                node(id("other"), WorldVfxStage.FRAGMENT, WorldVfxValueType.COLOR, 1, (ir, in) -> in),
                node(id("other"), WorldVfxStage.FRAGMENT, WorldVfxValueType.COLOR, 1, (ir, in) -> in))));
        // The refused registrations above did not advance the generation.
        assertEquals(generation, RenderLibWorld.vfx().generation());
        first.unregister();
        // The second unregister of the same handle does nothing, so the generation rises by
        // exactly 1.
        first.unregister();
        assertEquals(generation + 1, RenderLibWorld.vfx().generation());
        RenderRegistration second = RenderLibWorld.vfx().register(pass);
        // The stale first handle no longer owns the pass id, so unregistering it leaves the newer
        // registration in place.
        first.unregister();
        assertEquals(pass, RenderLibWorld.vfx().definition(id("pass")));
        // Removes the registration so that later tests see the registry without the pass node
        // type.
        second.unregister();
    }

    /**
     * Every faulty graph must render through its portable fallback and appear in the compatibility
     * report with a reason. A throwing lowerer only degrades its node, and the refractive preset
     * needs a copy of the scene colour.
     */
    @Test
    void vfxGraphsThatFailToCompileDrawTheirFallbackAndSayWhy() {
        Identifier pass = id("pass_node");
        Identifier costly = id("costly_node");
        Identifier broken = id("broken_node");
        Identifier lifter = id("lifter_node");
        Identifier silent = id("silent_node");
        List<RenderRegistration> registrations = new ArrayList<>();
        // Five node types are registered: a plain pass, one with cost 200, one whose lowerer
        // throws, a vertex-stage VEC3 node, and one whose lowerer returns no outputs.
        registrations.add(RenderLibWorld.vfx().register(node(pass, WorldVfxStage.FRAGMENT, WorldVfxValueType.COLOR, 1, (ir, in) -> in)));
        registrations.add(RenderLibWorld.vfx().register(node(costly, WorldVfxStage.FRAGMENT, WorldVfxValueType.COLOR, 200, (ir, in) -> in)));
        registrations.add(RenderLibWorld.vfx().register(node(broken, WorldVfxStage.FRAGMENT, WorldVfxValueType.COLOR, 1, (ir, in) -> {
            throw new IllegalStateException("lowering failed");
        })));
        registrations.add(RenderLibWorld.vfx().register(node(lifter, WorldVfxStage.VERTEX, WorldVfxValueType.VEC3, 1, (ir, in) -> in)));
        registrations.add(RenderLibWorld.vfx().register(node(silent, WorldVfxStage.FRAGMENT, WorldVfxValueType.COLOR, 1, (ir, in) -> Map.of())));
        WorldVfxGraph.Source color = WorldVfxGraph.Source.input(WorldVfxEngineInput.MATERIAL_COLOR);
        WorldVfxGraph.Source world = WorldVfxGraph.Source.input(WorldVfxEngineInput.WORLD_POSITION);
        // Each key is a fragment of the expected failure reason. Two costly nodes add up to 400,
        // which is over 256. Map.of gives no iteration order, so the boxes below are placed in
        // arbitrary order, each at its own distance.
        Map<String, WorldVfxGraph> faulty = Map.of(
                "contains a cycle at", WorldVfxGraph.builder(id("cycle"))
                        .node("a", pass, Map.of("value", WorldVfxGraph.Source.output("b", "value")))
                        .node("b", pass, Map.of("value", WorldVfxGraph.Source.output("a", "value")))
                        .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("a", "value")).build(),
                "VFX output ALPHA expects FLOAT but received VEC3", WorldVfxGraph.builder(id("alpha"))
                        .output(WorldVfxGraph.Output.ALPHA, WorldVfxGraph.Source.vec3(1, 1, 1)).build(),
                "Position offset cannot depend on fragment-stage data", WorldVfxGraph.builder(id("offset"))
                        .output(WorldVfxGraph.Output.POSITION_OFFSET, world).build(),
                "Vertex node lift depends on fragment data", WorldVfxGraph.builder(id("vertex"))
                        .node("lift", lifter, Map.of("value", world))
                        .output(WorldVfxGraph.Output.POSITION_OFFSET, WorldVfxGraph.Source.output("lift", "value")).build(),
                "Missing input value on VFX node a", WorldVfxGraph.builder(id("missing"))
                        .node("a", pass, Map.of()).output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("a", "value")).build(),
                "Unknown output other on VFX node a", WorldVfxGraph.builder(id("port"))
                        .node("a", pass, Map.of("value", color)).output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("a", "other")).build(),
                "Unregistered VFX node type", WorldVfxGraph.builder(id("unregistered"))
                        .node("a", id("nowhere"), Map.of("value", color))
                        .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("a", "value")).build(),
                "weighted cost exceeds 256", WorldVfxGraph.builder(id("cost"))
                        .node("a", costly, Map.of("value", color)).node("b", costly, Map.of("value", WorldVfxGraph.Source.output("a", "value")))
                        .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("b", "value")).build(),
                "VFX lowerer omitted output", WorldVfxGraph.builder(id("omitted"))
                        .node("a", silent, Map.of("value", color)).output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("a", "value")).build());
        // A lowerer that throws is replaced by the node's fallback and counted as degraded, not refused.
        WorldVfxGraph degraded = WorldVfxGraph.builder(id("degraded")).node("a", broken, Map.of("value", color))
                .output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("a", "value")).build();
        // The counter i places each faulty graph's box one block farther than the previous one,
        // starting at 6.
        try (WorldScene scene = scene()) {
            int i = 0;
            for (WorldVfxGraph graph : faulty.values()) {
                // Each faulty graph's material declares a maximum displacement of 0.
                scene.add(new Box3D(ahead(6 + i++), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                        .vfx(WorldVfxMaterial.builder(graph).maximumDisplacement(0).build()).build()));
            }
            // The degraded graph sits at 4 and the refractive preset at 3, in front of the faulty
            // boxes.
            scene.add(new Box3D(ahead(4), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                    .vfx(WorldVfxMaterial.builder(degraded).build()).build()));
            // The refractive preset samples a frozen copy of the scene colour.
            scene.add(new Box3D(ahead(3), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                    .vfx(WorldVfxMaterial.builder(WorldVfxPresets.refractiveHologram()).build()).build()));
            List<String> drawn = frame();
            List<String> failures = RenderLibWorld.compatibilityReport().failureReasons();
            // Every reason must appear in a line that begins with that graph's fallback message.
            faulty.forEach((reason, graph) -> assertTrue(failures.stream().anyMatch(line ->
                    line.startsWith("VFX graph " + graph.id() + " used its portable fallback") && line.contains(reason)), reason + " in " + failures));
            // Neither the degraded graph nor the refractive preset may add a failure line.
            assertTrue(failures.stream().noneMatch(line -> line.contains(degraded.id().toString())
                    || line.contains("refractive_hologram")), failures.toString());
            // Only the single throwing node in the degraded graph counts as degraded.
            assertEquals(1, RenderLibWorld.vfxStats().degradedNodes(), RenderLibWorld.vfxStats().toString());
            // A count above zero shows the refractive preset sampled a copy of the scene colour.
            assertTrue(RenderLibWorld.vfxStats().sceneColorCopies() > 0, RenderLibWorld.vfxStats().toString());
            // Every refused graph still draws, through its portable fallback.
            assertEquals(faulty.size() + 2, WorldTest.geometry(drawn)
                    + drawn.stream().filter(line -> line.startsWith("render: drawIndexed render-lib:pipeline/world_vfx") && line.contains("_mode0 ")).count(),
                    drawn.toString());
        } finally {
            // Unregistering in finally keeps these node types out of the registry for later tests.
            registrations.forEach(RenderRegistration::unregister);
        }
    }

    /**
     * Shows that a vertex node fed only by a constant stays valid when lowered after a
     * fragment-stage output, with no failure reported and a VFX pipeline draw.
     */
    @Test
    void aVertexNodeResolvedAfterAFragmentOutputTakesItsConstantAsVertexData() {
        // The default COLOR reads MATERIAL_COLOR, a fragment input, before EMISSION lowers the vertex node fed by a constant.
        RenderRegistration lifter = RenderLibWorld.vfx().register(node(id("late_lifter"), WorldVfxStage.VERTEX,
                WorldVfxValueType.VEC3, 1, (ir, in) -> in));
        // The vertex node's only input is the constant (0, 0, 0), and its output feeds EMISSION.
        WorldVfxGraph graph = WorldVfxGraph.builder(id("late_vertex"))
                .node("lift", id("late_lifter"), Map.of("value", WorldVfxGraph.Source.vec3(0, 0, 0)))
                .output(WorldVfxGraph.Output.EMISSION, WorldVfxGraph.Source.output("lift", "value")).build();
        try (WorldScene scene = scene()) {
            scene.add(new Box3D(ahead(5), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                    .vfx(WorldVfxMaterial.builder(graph).build()).build()));
            List<String> drawn = frame();
            List<String> failures = RenderLibWorld.compatibilityReport().failureReasons();
            // This graph must produce no failure line in the report.
            assertTrue(failures.stream().noneMatch(line -> line.contains(graph.id().toString())), failures.toString());
            // A world_vfx draw shows the graph rendered through its compiled pipeline and not
            // through its fallback.
            assertTrue(drawn.stream().anyMatch(line -> line.startsWith("render: drawIndexed render-lib:pipeline/world_vfx")), drawn.toString());
        } finally {
            // Unregistering in finally keeps late_lifter out of the registry for later tests.
            lifter.unregister();
        }
    }

    @Test
    void vfxPipelinesAreNamedTheSameInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Changing the default locale affects the whole process, which is why the previous one is
        // saved and restored in finally.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try (WorldScene scene = scene()) {
            scene.add(new Box3D(ahead(5), new Vec3(1, 1, 1)).material(WorldMaterial.builder()
                    .depthMode(WorldDepthMode.SEE_THROUGH).blendMode(WorldBlendMode.PREMULTIPLIED).cullMode(WorldCullMode.NONE)
                    .vfx(WorldVfxMaterial.builder(WorldVfxPresets.hologram()).build()).build()));
            List<String> drawn = frame();
            // The name is built from the depth, blend and cull modes. PREMULTIPLIED contains the
            // letter I, which a locale-sensitive lowercase would turn into a dotless i.
            assertTrue(drawn.stream().anyMatch(line -> line.startsWith(
                    "render: drawIndexed render-lib:pipeline/world_vfx_see_through_premultiplied_none_mode0 ")), drawn + " " + RenderLibWorld.compatibilityReport());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void objFilesParseIntoPartsAndBadFilesFailWithTheirReason() throws Exception {
        // The OBJ files are written next to the test classes, which the resource manager reads from the classpath.
        Path models = Path.of(WorldRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("assets/render-lib/models/rules");
        // The good file has four vertices, one texture coordinate and two groups: a glass quad and
        // a lid with an unknown material. Each bad file breaks one rule: a two-vertex face, index
        // 9 of 3, an MTL path leaving the folder, a missing MTL, and no geometry at all.
        Map<String, String> files = Map.of(
                "good.obj", "mtllib parts/good.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0.25\n"
                        + "g body\nusemtl glass\nf 1/1 2/1 3/1 4/1 # a quad\ng lid\nusemtl unknown\nf -4 -3 -2\n",
                "parts/good.mtl", "newmtl glass\nKd 1 0 0\nd 0.5\nmap_Kd tex/glass.png\n",
                "short.obj", "v 0 0 0\nv 1 0 0\nf 1 2\n",
                "range.obj", "v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 9\n",
                "escape.obj", "mtllib ../escape.mtl\nv 0 0 0\n",
                "nomtl.obj", "mtllib absent.mtl\nv 0 0 0\n",
                "empty.obj", "# nothing here\n");
        try {
            for (Map.Entry<String, String> file : files.entrySet()) {
                // The parent directories are created first because the MTL sits in a parts
                // subfolder.
                Files.createDirectories(models.resolve(file.getKey()).getParent());
                Files.writeString(models.resolve(file.getKey()), file.getValue());
            }
            WorldModelRef good = WorldObjectsTest.load("models/rules/good.obj");
            // If loading failed, the stored failure becomes the assertion message.
            WorldModel model = good.model().orElseThrow(() -> new AssertionError(good.failure()));
            assertEquals(List.of("body", "lid"), model.parts().stream().map(WorldModel.Part::name).toList());
            // The quad fans into two triangles with its material from the MTL, relative to the MTL's folder.
            WorldModel.Part body = model.parts().getFirst();
            // The four-vertex face fans into 2 triangles.
            assertEquals(2, body.mesh().triangleCount());
            // Kd 1 0 0 gives opaque red, 0xFFFF0000. The d 0.5 value is kept separately as opacity
            // and switches the blend mode to ALPHA.
            assertEquals(0xFFFF0000, body.material().paint().color().argb());
            assertEquals(0.5F, body.material().opacity());
            assertEquals(WorldBlendMode.ALPHA, body.material().blendMode());
            // map_Kd is resolved against the MTL's folder, models/rules/parts.
            assertEquals(Identifier.fromNamespaceAndPath("render-lib", "models/rules/parts/tex/glass.png"), body.material().texture());
            // The texture V coordinate is flipped, so vt 0.25 becomes 1 - 0.25 = 0.75.
            assertEquals(0.75F, body.mesh().v(0), 1e-6);
            // Negative indices count back from the last vertex; an unknown material is the default.
            assertEquals(1, model.parts().get(1).mesh().triangleCount());
            // Indices -4, -3 and -2 counted back from four vertices are vertices 1, 2 and 3, which
            // form one triangle.
            assertEquals(WorldMaterial.DEFAULT, model.parts().get(1).material());
            Map<String, String> reasons = Map.of("short", "face has fewer than 3 vertices", "range", "OBJ index out of range: 9",
                    "escape", "unsafe model-relative path", "nomtl", "Missing model resource", "empty", "OBJ contains no geometry");
            for (Map.Entry<String, String> reason : reasons.entrySet()) {
                WorldModelRef bad = WorldObjectsTest.load("models/rules/" + reason.getKey() + ".obj");
                assertEquals(WorldModelRef.State.FAILED, bad.state(), reason.getKey());
                // Each bad file must reach FAILED with a message containing its reason. Its handle
                // is then closed.
                assertTrue(bad.failure().orElseThrow().getMessage().contains(reason.getValue()), bad.failure().toString());
                bad.close();
            }
            // Handles share one load; a closed handle reports CLOSED while the other keeps the model.
            WorldModelRef again = WorldObjectsTest.load("models/rules/good.obj");
            // A second load of the same path returns the same model.
            assertEquals(model, again.model().orElseThrow());
            again.close();
            assertEquals(WorldModelRef.State.CLOSED, again.state());
            assertTrue(again.model().isEmpty());
            // Closing one handle leaves the other handle READY.
            assertEquals(WorldModelRef.State.READY, good.state());
            good.close();
            // A path without the .obj suffix, or one containing .., is refused as soon as obj() is
            // called.
            assertThrows(IllegalArgumentException.class, () -> WorldModels.obj(Identifier.fromNamespaceAndPath("render-lib", "models/good.txt")));
            assertThrows(IllegalArgumentException.class, () -> WorldModels.obj(Identifier.fromNamespaceAndPath("render-lib", "models/../good.obj")));
        } finally {
            try (Stream<Path> created = Files.walk(models)) {
                // Paths are deleted in reverse sorted order, so each file is removed before the
                // folder that holds it.
                created.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Runs OutlineRules through the host class loader and then restores the thread's context class
     * loader, since prepare() may leave it changed.
     */
    @Test
    void outlineTicketsStackAndInvalidEntitiesLoseTheirOutline() throws Exception {
        // As in WorldTest, the outline reaches the render state only through the mod's mixins under the host's class loader.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            // Class.forName initialises the class under the host loader, and getMethod finds run
            // because both run and the class are public.
            Class.forName(OutlineRules.class.getName(), true, HostClassLoader.prepare()).getMethod("run").invoke(null);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * run repeats the bootstrap, the level join and one frame itself before tracking any outlines,
     * because it runs as the class loaded through the host loader.
     */
    public static final class OutlineRules {
        static int outline(Entity entity) {
            // Builds the entity's render state at partial tick 0 and returns its outline colour. A
            // value of 0 means no outline is drawn.
            return Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(entity, 0F).outlineColor();
        }

        public static void run() {
            Minecraft client = Minecraft.getInstance();
            RenderLibWorld.bootstrap();
            client.joinStandInWorld();
            WorldTest.join();
            frame();
            Entity entity = new Entity(client.level);
            EntityOutlineStyle red = new EntityOutlineStyle().color(RenderColor.argb(0xFFFF0000));
            RenderRegistration first = RenderLibWorld.outlines().track(entity, red);
            // The style is copied when tracked, so later edits to it change nothing.
            red.color(RenderColor.argb(0xFF00FF00));
            // The second ticket's alpha of 0x20 is forced to 0xFF, so the entity reads 0xFF0000FF
            // and not the tracked colour.
            RenderRegistration second = RenderLibWorld.outlines().track(entity, new EntityOutlineStyle().color(RenderColor.argb(0x200000FF)));
            assertEquals(0xFF0000FF, outline(entity));
            // The newest remaining ticket wins: a hidden one suppresses the outline until it goes.
            RenderRegistration hidden = RenderLibWorld.outlines().track(entity, new EntityOutlineStyle().visible(false));
            // The hidden ticket is the newest one, so the outline reads 0.
            assertEquals(0, outline(entity));
            hidden.unregister();
            assertEquals(0xFF0000FF, outline(entity));
            second.unregister();
            // After the newer tickets are removed, the first ticket's copied red shows again, not
            // the green edit made later.
            assertEquals(0xFFFF0000, outline(entity));
            // An entity that leaves the level is dropped at the next extraction and stays dropped when it comes back.
            entity.setLevel(null);
            // The entity is dropped during the frame's extraction while it has no level.
            frame();
            entity.setLevel(client.level);
            // Returning the entity to the level does not bring its outline back.
            assertEquals(0, outline(entity));
            first.unregister();
            // A level change clears every outline.
            RenderLibWorld.outlines().track(entity);
            // Tracking without a style gives opaque white, 0xFFFFFFFF.
            assertEquals(0xFFFFFFFF, outline(entity));
            client.joinStandInWorld();
            entity.setLevel(client.level);
            frame();
            // After joining again and rendering one frame, the outline tracked before the join
            // reads 0.
            assertEquals(0, outline(entity));
        }
    }
}
