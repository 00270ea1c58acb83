/*
 * Keeps the process-wide retained world. Named scenes and immediate renderers are registered here,
 * and bootstrap hooks the level render events. On each extraction, extract runs every renderer and
 * every scene object into a WorldRenderFrame. submit then hands the newest frame to
 * WorldPortableBackend once per frame id, while pick ray-casts against a broad-phase tree rebuilt
 * from that frame's commands. Shared state lives in static concurrent collections and volatile
 * fields, and compatibilityReport merges the configured detection with failures seen at runtime.
 */
package com.lannonia.api.world;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderRegistration;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Thread-safe retained 3D world over Fabric Render State Extraction v1. */
public final class WorldEngine {
    /**
     * Closed scenes may remain as entries; scene() hides them and createScene may replace them.
     */
    private static final ConcurrentHashMap<Identifier, WorldScene> SCENES = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so extract can iterate while renderers are added or removed.
     */
    private static final CopyOnWriteArrayList<WorldRenderer> RENDERERS = new CopyOnWriteArrayList<>();
    /**
     * Distinct backend failure messages, merged into every compatibilityReport until shutdown
     * clears them.
     */
    private static final CopyOnWriteArrayList<String> backendFailures = new CopyOnWriteArrayList<>();
    /**
     * incrementAndGet makes the first extracted frame id 1.
     */
    private static final AtomicLong FRAME_IDS = new AtomicLong();
    /**
     * Read once from a system property at class load; compatibilityMode(value) replaces it and
     * re-runs detection.
     */
    private static volatile RenderCompatibilityMode mode = parseMode();
    private static volatile WorldRenderCompatibilityReport report =
        WorldCompatibility.detect(mode);
    /**
     * frame, broadPhase and stats are each replaced wholesale by extract, so a reader gets a whole
     * object from one volatile read.
     */
    private static volatile WorldRenderFrame frame = WorldRenderFrame.EMPTY;
    private static volatile WorldBroadPhaseTree broadPhase =
        new WorldBroadPhaseTree(java.util.List.of());
    private static volatile WorldRenderStats stats = WorldRenderStats.EMPTY;
    /**
     * Id of the last frame handed to the portable backend; -1 before any submission.
     */
    private static volatile long submittedFrame = -1L;
    /**
     * Guarded by the synchronized bootstrap, so the event hooks are registered once.
     */
    private static boolean bootstrapped;

    private WorldEngine() {}

    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        WorldModels.bootstrap();
        LevelRenderEvents.END_EXTRACTION.register(WorldEngine::extract);
        LevelRenderEvents.COLLECT_SUBMITS.register(WorldEngine::submit);
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(WorldAdvancedBackend::afterSolid);
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN
            .register(WorldAdvancedBackend::beforeTranslucent);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN
            .register(WorldAdvancedBackend::afterTranslucent);
        LevelRenderEvents.END_MAIN.register(WorldAdvancedBackend::endMain);
        // On client stop, shutdown closes scenes and resets the shared state.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
    }

    public static WorldScene createScene(Identifier id) {
        Objects.requireNonNull(id);
        WorldScene scene = new WorldScene(id);
        // compute claims a free id. An existing entry may only be replaced if that scene is
        // already closed, and the check and the replacement are one atomic step.
        WorldScene registered = SCENES.compute(id, (key, existing) -> existing == null || existing.closed() ? scene : existing);
        // A live scene under this id won the compute, so the caller's new scene is discarded.
        if (registered != scene) {
            throw new IllegalStateException("World scene already exists: " + id);
        }
        return scene;
    }

    /**
     * Closed scenes count as absent even while their entry remains.
     */
    public static Optional<WorldScene> scene(Identifier id) {
        WorldScene value = SCENES.get(id);
        return value == null || value.closed() ? Optional.empty() : Optional.of(value);
    }

    static void removeScene(WorldScene scene) {
        // Removes only if the id still maps to this exact instance, so a replacement created after
        // this scene closed is kept.
        SCENES.remove(scene.id(), scene);
    }

    public static RenderRegistration register(WorldRenderer renderer) {
        Objects.requireNonNull(renderer);
        RENDERERS.add(renderer);
        // The handle removes one occurrence, so a renderer registered twice needs two removals.
        return () -> RENDERERS.remove(renderer);
    }

    public static RenderCompatibilityMode compatibilityMode() {
        return mode;
    }

    public static void compatibilityMode(RenderCompatibilityMode value) {
        mode = Objects.requireNonNull(value);
        report = WorldCompatibility.detect(value);
    }

    public static WorldRenderCompatibilityReport compatibilityReport() {
        WorldRenderCompatibilityReport base = report;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the explicit
        // empty case.
        EnumSet<WorldRenderCapability> capabilities = base.supportedCapabilities().isEmpty()
            ? EnumSet.noneOf(WorldRenderCapability.class)
            : EnumSet.copyOf(base.supportedCapabilities());
        ArrayList<String> fallbacks = new ArrayList<>(base.appliedFallbacks());
        // Bloom is withdrawn when the advanced backend reports it unavailable. A fallback note is
        // added unless one starting with Bloom is already listed.
        if (capabilities.contains(WorldRenderCapability.BLOOM)
                && !WorldAdvancedBackend.bloomAvailable()) {
            capabilities.remove(WorldRenderCapability.BLOOM);
            if (fallbacks.stream().noneMatch(value -> value.startsWith("Bloom"))) {
                fallbacks.add("Bloom -> disabled (no halo fallback)");
            }
        }
        ArrayList<String> failures = new ArrayList<>(base.failureReasons());
        // Failures are appended in this order: detection's own, then the advanced backend's last
        // one, then those from reportBackendFailure, each only once.
        String targetFailure = WorldAdvancedBackend.lastFailure();
        if (targetFailure != null && !failures.contains(targetFailure)) {
            failures.add(targetFailure);
        }
        for (String failure : backendFailures) {
            if (!failures.contains(failure)) {
                failures.add(failure);
            }
        }
        long current = frame.id();
        // Flags a skipped submission: with frame 5 current and submittedFrame 3, frame 4 was
        // extracted but never submitted. Frame 1 is exempt because it has no earlier frame.
        if (current > 1L && submittedFrame < current - 1L) {
            failures.add("COLLECT_SUBMITS was not observed for frame " + (current - 1L));
        }
        WorldRenderBackend backend = base.activeBackend();
        // HYBRID_VALIDATED falls back to PORTABLE_SUBMITS when none of these five capabilities
        // survived the checks above.
        if (backend == WorldRenderBackend.HYBRID_VALIDATED
                && capabilities.stream().noneMatch(capability ->
                    capability == WorldRenderCapability.BLOOM
                    || capability == WorldRenderCapability.GPU_INSTANCING
                    || capability == WorldRenderCapability.PROJECTED_DECALS
                    || capability == WorldRenderCapability.SOFT_PARTICLES
                    || capability == WorldRenderCapability.SCREEN_SPACE_OUTLINE)) {
            backend = WorldRenderBackend.PORTABLE_SUBMITS;
        }
        return new WorldRenderCompatibilityReport(
            base.detectedRenderer(), base.mode(), backend, capabilities,
            fallbacks, failures);
    }

    static WorldRenderCompatibilityReport configuredCompatibility() {
        return report;
    }

    static WorldRenderFrame currentFrame() {
        return frame;
    }

    static void reportBackendFailure(String failure) {
        if (failure != null && !failure.isBlank() && !backendFailures.contains(failure)) {
            backendFailures.add(failure);
        }
    }

    public static WorldRenderStats stats() {
        return stats;
    }

    public static long frameId() {
        return frame.id();
    }

    public static Optional<WorldHitResult> pick(Vec3 origin, Vec3 direction,
            double maximumDistance) {
        Objects.requireNonNull(origin);
        Objects.requireNonNull(direction);
        // A non-finite or non-positive range, or a zero direction, yields no hit instead of an
        // error.
        if (!Double.isFinite(maximumDistance) || maximumDistance <= 0.0
                || direction.lengthSqr() == 0.0) {
            return Optional.empty();
        }
        // Normalizing makes hit distances world units along the ray, comparable with
        // maximumDistance.
        Vec3 ray = direction.normalize();
        WorldHitResult best = null;
        // Only the mesh commands the tree returns for this ray, all from the last extracted frame,
        // are intersected.
        for (WorldDrawCommand.Mesh command : broadPhase.ray(origin, ray, maximumDistance)) {
            WorldMeshBvh.Hit hit = WorldMeshBvh.intersect(
                command, origin, ray, best == null ? maximumDistance : best.distance());
            // The strict comparison keeps the earlier command when distances are equal.
            if (hit != null && (best == null || hit.distance() < best.distance())) {
                best = new WorldHitResult(command.owner(), command.pickId(),
                    command.instanceHandle(), origin.add(ray.scale(hit.distance())),
                    hit.normal(), hit.distance(), hit.triangle());
            }
        }
        return Optional.ofNullable(best);
    }

    private static void extract(LevelExtractionContext fabric) {
        long started = System.nanoTime();
        long id = FRAME_IDS.incrementAndGet();
        // Render distance is in chunks, so 12 chunks gives 192 blocks.
        int blocks = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
        WorldRenderContext context = new WorldRenderContext(
            fabric, System.nanoTime() / 1_000_000_000.0D, blocks, report);
        for (WorldRenderer renderer : RENDERERS) {
            // A failing renderer is logged and skipped, so the others and the frame still
            // complete.
            try {
                renderer.extract(context);
            } catch (RuntimeException error) {
                Renderlib.LOGGER.error(
                    "World immediate renderer failed during extraction", error);
            }
        }
        // Scenes are iterated from a copy and objects from each scene's own snapshot, so
        // registrations during this pass do not change it.
        for (WorldScene scene : List.copyOf(SCENES.values())) {
            for (WorldObject<?> object : scene.snapshotForExtraction()) {
                try {
                    object.extractIfVisible(context);
                } catch (RuntimeException error) {
                    Renderlib.LOGGER.error("World object failed during extraction: {}",
                        object.getClass().getName(), error);
                }
            }
        }
        // The frame is published first, then the pick tree and stats are rebuilt from it.
        WorldRenderFrame next = context.finish(id, System.nanoTime() - started);
        frame = next;
        broadPhase = new WorldBroadPhaseTree(next.commands());
        stats = next.stats();
    }

    private static void submit(LevelRenderContext context) {
        WorldRenderFrame current = frame;
        // Extracted ids start at 1, so id 0 is never a real frame. A frame already submitted is
        // not sent again if COLLECT_SUBMITS fires twice.
        if (current.id() == 0L || current.id() == submittedFrame) {
            return;
        }
        WorldPortableBackend.SubmissionResult result =
            WorldPortableBackend.submit(context, current);
        // Recorded after the backend returns, so compatibilityReport sees this frame as submitted.
        submittedFrame = current.id();
        WorldRenderStats base = current.stats();
        // Merges extraction counts from the frame with the backend's draw and fallback submission
        // counts and timing.
        stats = new WorldRenderStats(base.frameId(), base.extractedObjects(),
            base.visibleObjects(), base.culledObjects(), base.commands(), base.triangles(),
            base.instances(), result.drawSubmissions(), result.fallbackSubmissions(),
            base.extractionNanos(), result.nanos());
    }

    private static void shutdown() {
        // The advanced backend stops first, then every scene is closed before the maps are
        // cleared. Frame ids and submittedFrame are not reset.
        WorldAdvancedBackend.shutdown();
        for (WorldScene scene : List.copyOf(SCENES.values())) {
            scene.close();
        }
        SCENES.clear();
        RENDERERS.clear();
        backendFailures.clear();
        frame = WorldRenderFrame.EMPTY;
        broadPhase = new WorldBroadPhaseTree(java.util.List.of());
        stats = WorldRenderStats.EMPTY;
    }

    /**
     * Reads renderlib.world.compatibility, trimmed and upper-cased in the root locale, so auto
     * becomes AUTO. A missing property or an unknown name also gives AUTO.
     */
    private static RenderCompatibilityMode parseMode() {
        try {
            return RenderCompatibilityMode.valueOf(
                System.getProperty("renderlib.world.compatibility", "AUTO").trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return RenderCompatibilityMode.AUTO;
        }
    }
}
