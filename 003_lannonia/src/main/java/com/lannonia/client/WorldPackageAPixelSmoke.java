/*
 * Runs a client-side pixel check of RenderLib's world renderer in three phases, then stops the
 * game. The constructor checks VFX provider registration and duplicate-effect rejection, then
 * builds one scene: 600 textured quads on a grid in front of the eye, two provider/reference box
 * pairs, and two boxes carrying the same effects in opposite orders. tick moves through the
 * phases: phase 0 captures the framebuffer, phase 1 disables the scene and runs a real resource
 * reload, and phase 2 captures again. capture samples projected pixels and hands the next phase
 * step to client.execute. Every check goes through assertion, which records it for the JSON
 * report, and any failure ends in fail, which writes the report, stops the client and throws.
 */
package com.lannonia.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.world.Box3D;
import com.lannonia.api.world.Model3D;
import com.lannonia.api.world.WorldBlendMode;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldLighting;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldMesh;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldRenderCapability;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldTextureCacheStats;
import com.lannonia.api.world.WorldVfxGraph;
import com.lannonia.api.world.WorldVfxMaterial;
import com.lannonia.api.world.WorldVfxRegistry;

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
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class WorldPackageAPixelSmoke implements AutoCloseable {
    /**
     * Every identifier built by id, including the texture, graph and provider ids, falls under
     * this namespace.
     */
    private static final String NAMESPACE = "renderlib-world-audit";
    /**
     * Shared starting material; every object in the scene derives from it through toBuilder, so
     * overrides stay limited to colour, texture, blend mode or VFX.
     */
    private static final WorldMaterial BASE = WorldMaterial.builder().color(RenderColor.WHITE)
    	.lighting(WorldLighting.UNLIT).cullMode(WorldCullMode.NONE).depthMode(WorldDepthMode.TEST_WRITE).build();

    private final Minecraft client;
    private final Vec3 eye;
    private final Path directory;
    /**
     * Snapshot maps from each capture, written out in the report.
     */
    private final List<Map<String, Object>> checkpoints = new ArrayList<>();
    /**
     * Every assertion, passing or failing, in the order it ran.
     */
    private final List<Map<String, Object>> assertions = new ArrayList<>();
    private final WorldScene scene;
    /**
     * Frame id at which the current wait began; it is reset whenever a phase starts or a screen or
     * overlay is showing.
     */
    private long phaseFrame;
    /**
     * 0 = texture-churn capture, 1 = resource reload, 2 = capture after reload.
     */
    private int phase;
    /**
     * Ticks spent in the current phase, checked against the 900-tick timeout.
     */
    private int waitTicks;
    /**
     * Set while a screenshot callback is pending, so tickPhase does not start a second capture.
     */
    private boolean readback;
    private boolean reloadStarted;
    private boolean finished;
    private long clearsBeforeReload;
    /**
     * Written from the reload future's completion callback, which may run on another thread, so
     * both flags are volatile.
     */
    private volatile boolean reloadComplete;
    private volatile String reloadFailure;

    WorldPackageAPixelSmoke(Minecraft client, Vec3 playerPosition) {
        this.client = client;
        eye = playerPosition.add(0.0, client.player.getEyeHeight(), 0.0);
        // The capture property overrides the directory; otherwise it is
        // world-smoke/package-a-<profile>, with the profile defaulting to vanilla.
        directory = Path.of(System.getProperty("renderlib.world.smoke.packageACapture",
            "world-smoke/package-a-" + System.getProperty("renderlib.world.smoke.profile", "vanilla")))
            .toAbsolutePath().normalize();
        try {
        	assertProviders();
        	assertDuplicateEffects();
        } catch (AssertionError error) {
        	fail(error.toString());
        }

        scene = RenderLibWorld.createScene(id("package_a"));
        WorldMesh textureQuad = textureQuad();
        // 600 distinct texture ids, churn/000.png to churn/599.png, are more than the texture
        // cache's capacity of 512 that capture asserts.
        for (int index = 0; index < 600; index++) {
            scene.add(new Model3D(WorldModel.of(textureQuad, BASE.toBuilder()
                .texture(id(String.format("textures/churn/%03d.png", index))).build())).position(texturePoint(index))
                .material(BASE));
        }
        // With VFX graphs supported, the reference box gets the provider's authored colour;
        // otherwise it gets cyan, the same as the VFX fallback, so the provider box should match
        // its reference in both cases.
        boolean direct = RenderLibWorld.compatibilityReport().supports(WorldRenderCapability.VFX_GRAPHS);
        for (int index = 0; index < 2; index++) {
        	String node = index == 0 ? "healthy_first" : "healthy_last";
        	RenderColor authored = index == 0 ? RenderColor.GREEN : RenderColor.BLUE;
        	WorldMaterial fallback = BASE.toBuilder().color(RenderColor.CYAN).build();
        	WorldVfxGraph graph = WorldVfxGraph.builder(id("graph_" + node))
        		.node("provider", id(node), java.util.Map.of())
        		.output(WorldVfxGraph.Output.COLOR, WorldVfxGraph.Source.output("provider", "color")).build();
        	WorldMaterial material = BASE.toBuilder()
        		.vfx(WorldVfxMaterial.builder(graph).fallback(fallback).build()).build();
        	scene.add(new Box3D(at(index == 0 ? -2.8 : 2.8, 4.3), new Vec3(0.8, 0.5, 0.1)).material(material));
        	scene.add(new Box3D(at(index == 0 ? -1.7 : 1.7, 4.3), new Vec3(0.8, 0.5, 0.1))
        		.material(BASE.toBuilder().color(direct ? authored : RenderColor.CYAN).build()));
        }
        // The same three effects go into both stacks, in opposite insertion orders; the boxes at
        // ±0.7 must then render alike.
        var solid = WorldEffectStack.Effect.pulse(0.75F, 0.75F, 0.0F);
        var goldbrand = WorldEffectStack.Effect.fade(0.0F, 40.0F);
        var typewriter = WorldEffectStack.Effect.scanlines(RenderColor.WHITE, 1.0F, 0.0F);
        var left = WorldEffectStack.builder().add(solid).add(goldbrand).add(typewriter).build();
        var right = WorldEffectStack.builder().add(typewriter).add(goldbrand).add(solid).build();
        scene.add(new Box3D(at(-0.7, 3.7), new Vec3(0.8, 0.5, 0.1))
            .material(BASE.toBuilder().blendMode(WorldBlendMode.ALPHA).build()).effects(left));
        scene.add(new Box3D(at(0.7, 3.7), new Vec3(0.8, 0.5, 0.1))
            .material(BASE.toBuilder().blendMode(WorldBlendMode.ALPHA).build()).effects(right));
        // Baseline for the 30-frame settle wait before the first capture.
        phaseFrame = RenderLibWorld.stats().frameId();
        client.setScreen(null);
    }

    /**
     * Builds a 0.34 by 0.14 quad facing -z with UVs from 0 to 1, as two triangles sharing the
     * bottom-left and top-right corners. It is smaller than the grid spacing of 0.58 by 0.21, so
     * neighbours do not overlap.
     */
    private static WorldMesh textureQuad() {
        WorldMesh.Builder mesh = WorldMesh.builder();
        Vec3 normal = new Vec3(0.0, 0.0, -1.0);
        int bottomLeft = mesh.vertex(new Vec3(-0.17, -0.07, 0.0), normal, 0.0F, 0.0F, RenderColor.WHITE);
        int bottomRight = mesh.vertex(new Vec3(0.17, -0.07, 0.0), normal, 1.0F, 0.0F, RenderColor.WHITE);
        int topRight = mesh.vertex(new Vec3(0.17, 0.07, 0.0), normal, 1.0F, 1.0F, RenderColor.WHITE);
        int topLeft = mesh.vertex(new Vec3(-0.17, 0.07, 0.0), normal, 0.0F, 1.0F, RenderColor.WHITE);
        return mesh.triangle(bottomLeft, bottomRight, topRight).triangle(bottomLeft, topRight, topLeft).build();
    }

    void tick(Minecraft client) {
        // Turns AssertionError into fail; the IllegalStateException thrown by fail is not caught
        // here.
        try { tickPhase(client); } catch (AssertionError error) { fail(error.toString()); }
    }

    private void tickPhase(Minecraft client) {
        if (finished) return;
        // fail throws, so a timeout stops ticking here; waitTicks still counts while a screen is
        // open.
        if (++waitTicks > 900) fail("Package-A phase timed out: phase=" + phase + ", overlay="
            + client.getOverlay() + ", screen=" + client.screen);
        long frame = RenderLibWorld.stats().frameId();
        // While a screen or overlay is shown, the frame baseline keeps moving, so each settle wait
        // counts only unobstructed frames.
        if (client.getOverlay() != null || client.screen != null) { phaseFrame = frame; return; }
        if (phase == 1) {
            if (!reloadStarted) {
                // Waits at least 3 frames after the scene was disabled before taking the clears
                // baseline and reloading.
                if (RenderLibWorld.stats().frameId() < phaseFrame + 3L) return;
                clearsBeforeReload = RenderLibWorld.textureCacheStats().clears();
                reloadStarted = true;
                // The reload runs asynchronously; this callback only records the result, and later
                // ticks read it through the volatile fields.
                client.reloadResourcePacks().whenComplete((unused, error) -> {
                    reloadFailure = error == null ? null : error.toString();
                    reloadComplete = true;
                });
            }
            if (!reloadComplete) return;
            if (reloadFailure != null) fail("Resource reload failed: " + reloadFailure);
            var stats = RenderLibWorld.textureCacheStats();
            // The reload must have cleared the cache at least once more and left it empty.
            assertion("resource-reload/cleared", stats.clears() > clearsBeforeReload && stats.entries() == 0,
                Map.of("beforeClears", clearsBeforeReload, "after", stats));
            // Provider registration must survive the reload just as it did at startup.
            assertProviders();
            // Re-enables the scene that was disabled after the phase-0 capture and starts the
            // second settle wait.
            scene.enabled(true);
            client.setScreen(null);
            phase = 2;
            phaseFrame = RenderLibWorld.stats().frameId();
            waitTicks = 0;
            return;
        }
        // Runs in phases 0 and 2: capture waits 30 frames past the baseline and at least 600
        // reported commands, one for each textured quad.
        if (!readback && frame >= phaseFrame + 30L && RenderLibWorld.stats().commands() >= 600) {
            readback = true;
            capture(frame);
        }
    }

    /**
     * Both healthy providers must be registered and must_not_register absent, and each of the
     * three expected fault messages must appear inside some entry of registry.failures().
     */
    private void assertProviders() {
    	var registry = RenderLibWorld.vfx();
    	assertion("providers/healthy-first", registry.definition(id("healthy_first")) != null, Map.of());
    	assertion("providers/healthy-last", registry.definition(id("healthy_last")) != null, Map.of());
    	assertion("providers/failed-contribution-atomic", registry.definition(id("must_not_register")) == null,
    		Map.of());
    	var failures = registry.failures();
    	for (String expected : java.util.List.of(
    		"ConstructionFaultProvider failed during construction",
    		"PriorityFaultProvider failed during priority",
    		"RegistrationFaultProvider failed during registration")) {
    		assertion("providers/" + expected, failures.stream().anyMatch(value -> value.contains(expected)),
    			Map.of("diagnostics", failures));
    	}
    }

    /**
     * For each effect type, adding a second effect of the same type must throw
     * IllegalArgumentException and leave the builder holding only the first effect.
     */
    private void assertDuplicateEffects() {
    	for (var type : WorldEffectStack.Type.values()) {
    		var first = new WorldEffectStack.Effect(type, RenderColor.WHITE, 1.0F, 1.0F, 0.0F);
    		var builder = WorldEffectStack.builder().add(first);
    		boolean rejected = false;
    		try {
    			builder.add(new WorldEffectStack.Effect(type, RenderColor.RED, 2.0F, 2.0F, 1.0F));
    		} catch (IllegalArgumentException expected) {
    			rejected = true;
    		}
    		assertion("effects/atomic-duplicate/" + type, rejected && builder.build().effects().equals(java.util.List.of(first)),
    			Map.of());
    	}
    }

    private void capture(long frame) {
        // Phase 0 is labelled texture-churn; phase 2 reaches the else label.
        String label = phase == 0 ? "texture-churn" : "after-resource-reload";
        // Camera, projection, cache stats and compatibility are read before the screenshot, so
        // every probe uses this frame's values.
        Vec3 camera = client.gameRenderer.getMainCamera().position();
        Matrix4f projection = client.gameRenderer.getMainCamera().getViewRotationProjectionMatrix(new Matrix4f());
        var stats = RenderLibWorld.textureCacheStats();
        var compatibility = RenderLibWorld.compatibilityReport();
        Map<String, Object> irisProgram = WorldIrisProgramSmoke.snapshot();
        boolean direct = compatibility.supports(WorldRenderCapability.VFX_GRAPHS);
        Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
            String problem = null;
            try (NativeImage imageResource = image) {
                Files.createDirectories(directory);
                Path output = directory.resolve(label + ".png");
                image.writeToFile(output);
                // Map.of takes at most ten pairs and all ten are used here, so extra keys go
                // through put; key order in the copy follows Map.of's unspecified iteration order.
                Map<String, Object> checkpoint = new LinkedHashMap<>(Map.of("phase", label,
                    "file", output.toString(), "frame", frame, "viewportWidth", image.getWidth(),
                    "viewportHeight", image.getHeight(), "camera", camera, "projection", projection.get(new float[16]),
                    "compatibility", compatibility, "textureCache", stats));
                if (!irisProgram.isEmpty()) checkpoint.put("irisProgram", irisProgram);
                checkpoints.add(checkpoint);
                // 600 distinct textures through a 512-entry cache give at least 600 misses and 600
                // − 512 = 88 evictions.
                assertion(label + "/bounded-cache", stats.capacity() == 512 && stats.entries() == 512
                    && stats.misses() >= 600 && stats.evictions() >= 88, Map.of("stats", stats));
                for (int index = 0; index < 600; index++) {
                    Pixel pixel = pixel(image, camera, projection, texturePoint(index));
                    // Expected base colours cycle red, green, blue by index mod 3; for example,
                    // index 4 expects green.
                    int base = switch (index % 3) { case 0 -> 0xFFFF0000; case 1 -> 0xFF00FF00; default -> 0xFF0000FF; };
                    int expected = WorldIrisProgramSmoke.packageAExpectedColor(base, irisProgram);
                    assertion(label + "/texture/" + index, colorDistance(pixel.argb(), expected) <= 8,
                        Map.of("pixel", pixel, "expectedArgb", expected, "tolerance", 8));
                }
                for (int index = 0; index < 2; index++) {
                	Pixel provider = pixel(image, camera, projection, at(index == 0 ? -2.8 : 2.8, 4.3));
                	Pixel reference = pixel(image, camera, projection, at(index == 0 ? -1.7 : 1.7, 4.3));
                	int expected = direct ? (index == 0 ? RenderColor.GREEN.argb() : RenderColor.BLUE.argb())
                		: RenderColor.CYAN.argb();
                	expected = WorldIrisProgramSmoke.packageAExpectedColor(expected, irisProgram);
                	// The provider box must match both the expected colour and the reference box
                	// beside it, within 8 per channel.
                	assertion(label + "/healthy-provider-visible/" + index,
                		colorDistance(provider.argb(), expected) <= 8
                		&& colorDistance(provider.argb(), reference.argb()) <= 8,
                		Map.of("provider", provider, "reference", reference, "expectedArgb", expected,
                			"directVfx", direct));
                }
                Pixel first = pixel(image, camera, projection, at(-0.7, 3.7));
                Pixel second = pixel(image, camera, projection, at(0.7, 3.7));
                assertion(label + "/fixed-effect-order", colorDistance(first.argb(), second.argb()) <= 8,
                    Map.of("forward", first, "reverse", second, "tolerance", 8));
                // An interim report with passed=false is written after each capture, and a later
                // write replaces it.
                writeReport(false, null);
            } catch (Exception | AssertionError error) {
                problem = error.toString();
            }
            // Effectively final copy of problem so the task below can use it.
            String error = problem;
            client.execute(() -> {
                // Cleared before the phase changes so the next phase can capture.
                readback = false;
                if (error != null) { fail(error); return; }
                if (phase == 0) {
                    // Disabling the scene before phase 1 leaves nothing drawing while the reload
                    // and cache-clear checks run.
                    scene.enabled(false);
                    phase = 1;
                    phaseFrame = RenderLibWorld.stats().frameId();
                    waitTicks = 0;
                } else {
                    // Set before the final report, so any later tick returns at once.
                    finished = true;
                    try { writeReport(true, null); } catch (IOException writeError) { fail(writeError.toString()); }
                    Renderlib.LOGGER.info("RENDERLIB_SMOKE_PASS profile={} packageA=true assertions={} evidence={}",
                        System.getProperty("renderlib.world.smoke.profile", "vanilla"), assertions.size(), directory);
                    client.stop();
                }
            });
        });
    }

    /**
     * Records the check before throwing, so the report keeps failed checks too; Map.of rejects
     * null values, so evidence must not contain null.
     */
    private void assertion(String name, boolean passed, Map<String, Object> evidence) {
        assertions.add(Map.of("name", name, "passed", passed, "evidence", evidence));
        if (!passed) throw new AssertionError(name + ": " + evidence);
    }

    private Pixel pixel(NativeImage image, Vec3 camera, Matrix4f projection, Vec3 point) {
        Vec3 relative = point.subtract(camera);
        // transformProject divides by w, giving normalized device coordinates from -1 to 1 for the
        // camera-relative point.
        Vector3f clip = projection.transformProject(new Vector3f((float) relative.x, (float) relative.y, (float) relative.z));
        int x = (int) Math.floor((clip.x * 0.5 + 0.5) * image.getWidth());
        // Screen y grows downward, so clip y is flipped; with a height of 480, clip.y 0.5 gives
        // floor(0.25 × 480) = 120.
        int y = (int) Math.floor((0.5 - clip.y * 0.5) * image.getHeight());
        // Keeps a one-pixel margin, so a probe on the outermost row or column fails as out of
        // frame.
        if (x < 1 || y < 1 || x >= image.getWidth() - 1 || y >= image.getHeight() - 1) {
            throw new AssertionError("Package-A probe outside actual framebuffer: " + point + " -> " + x + "," + y);
        }
        return new Pixel(x, y, image.getPixel(x, y));
    }

    /**
     * Lays indices out 20 per row: index 0 maps to (-5.51, 3.045) and index 599 to (5.51, -3.045),
     * both 10 along z from the eye.
     */
    private Vec3 texturePoint(int index) { return at((index % 20 - 9.5) * 0.58, (14.5 - index / 20) * 0.21); }
    /**
     * Offsets along world axes only, ignoring where the camera faces, placing every object 10
     * units along +z from the eye.
     */
    private Vec3 at(double x, double y) { return eye.add(x, y, 10.0); }
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath(NAMESPACE, path); }

    /**
     * Largest per-channel difference over red, green and blue, ignoring alpha; for example,
     * 0xFFFF0000 against 0xFFF80305 gives max(7, 3, 5) = 7.
     */
    private static int colorDistance(int left, int right) {
        return Math.max(Math.abs(((left >>> 16) & 0xFF) - ((right >>> 16) & 0xFF)),
            Math.max(Math.abs(((left >>> 8) & 0xFF) - ((right >>> 8) & 0xFF)), Math.abs((left & 0xFF) - (right & 0xFF))));
    }

    /**
     * Rewrites the same package-a-pixel-report.json each time, with every checkpoint and assertion
     * gathered so far.
     */
    private void writeReport(boolean passed, String error) throws IOException {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 1);
        report.put("requestId", System.getProperty("renderlib.world.smoke.packageARequestId", ""));
        report.put("passed", passed);
        report.put("profile", System.getProperty("renderlib.world.smoke.profile", "vanilla"));
        report.put("capturedAt", Instant.now().toString());
        report.put("checkpoints", checkpoints);
        report.put("assertions", assertions);
        report.put("error", error);
        report.put("scope", "600 texture submissions exceed the 512 setup limit; actual resource reload; isolated optional Fabric providers; fixed-order effect pairs");
        Files.createDirectories(directory);
        Files.writeString(directory.resolve("package-a-pixel-report.json"),
            new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }

    /**
     * Marks the run finished, saves the failure report if it can, always stops the client, then
     * throws, so callers never continue after fail.
     */
    private void fail(String message) {
        finished = true;
        try { writeReport(false, message); } catch (IOException error) { Renderlib.LOGGER.error("Could not preserve package-A failure report", error); }
        finally { client.stop(); }
        throw new IllegalStateException("RenderLib package-A pixels failed: " + message);
    }

    @Override
    public void close() { scene.close(); }

    /**
     * Probed framebuffer coordinates and the packed colour read there, kept as assertion evidence.
     */
    private record Pixel(int x, int y, int argb) {}
}
