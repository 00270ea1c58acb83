/*
 * Turns the Fabric level-render events into a per-frame pipeline. bootstrap hooks extract to
 * END_EXTRACTION and submit to COLLECT_SUBMITS. Extraction gives each frame a new id, feeds every
 * registered immediate renderer and then every scene into one WorldRenderContext, and publishes
 * the finished frame with its stats. Submission passes that frame to the portable backend once and
 * adds the submission counts to the stats. pick lazily builds a broad-phase tree from the
 * published frame's commands and reuses it until another frame is published. Client shutdown
 * closes the scenes and clears caches and state.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * World rendering facade.
 * <p>{@link #pick(net.minecraft.world.phys.Vec3, net.minecraft.world.phys.Vec3, double)} tests against the
 * most recently extracted frame.</p>
 */
public final class WorldEngine {
    /**
     * Taken once at class initialisation, so the real time given to each context counts up from
     * about zero.
     */
    private static final long REAL_TIME_ORIGIN_NANOS = System.nanoTime();
    private static final ConcurrentHashMap<Identifier, WorldScene> SCENES = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<RendererRegistration> RENDERERS = new CopyOnWriteArrayList<>();
    /**
     * Holds at most 64 distinct messages; reportBackendFailure adds to it while holding the list's
     * own lock.
     */
    private static final CopyOnWriteArrayList<String> backendFailures = new CopyOnWriteArrayList<>();
    /**
     * Incremented before each extraction, so the first extracted frame gets id 1; submit skips any
     * frame whose id is 0.
     */
    private static final AtomicLong FRAME_IDS = new AtomicLong();
    /**
     * Read from the system property once at class initialisation; an unknown value falls back to
     * AUTO.
     */
    private static volatile RenderCompatibilityMode mode = parseMode();
    /**
     * Always derived from mode; compatibilityMode(value) replaces both together.
     */
    private static volatile WorldRenderCompatibilityReport report = WorldCompatibility.detect(mode);

    static WorldRenderCompatibilityReport configuredCompatibility() {
        return report;
    }

    static boolean supports(WorldRenderCapability capability) {
        if (!report.supports(capability)) return false;
        // BLOOM also needs the advanced backend to report bloom as available at the moment of the
        // call, not just when the report was detected.
        return capability != WorldRenderCapability.BLOOM || WorldAdvancedBackend.bloomAvailable();
    }
    private static volatile WorldRenderFrame frame = WorldRenderFrame.EMPTY;
    /**
     * broadPhase and broadPhaseFrameId together cache one tree for one frame id; every frame
     * publication resets them to null and -1.
     */
    private static volatile WorldBroadPhaseTree broadPhase;
    private static volatile long broadPhaseFrameId = -1L;
    private static long broadPhaseBuildCount;
    private static volatile WorldRenderStats stats = WorldRenderStats.EMPTY;
    /**
     * Id of the last frame handed to the portable backend, -1 until the first submission; it
     * limits submission to once per frame and reveals skipped COLLECT_SUBMITS.
     */
    private static volatile long submittedFrame = -1L;
    private static boolean bootstrapped;

    private WorldEngine() {}

    /** Installs the render-stage collector/submitter. Safe to call multiple times. */
    public static synchronized void bootstrap() {
        // Because of the flag, only the first call registers listeners, so handlers are never
        // added twice.
        if (bootstrapped) return;
        bootstrapped = true;
        WorldModels.bootstrap();
        WorldVfxRuntime.bootstrap();
        LevelRenderEvents.END_EXTRACTION.register(WorldEngine::extract);
        // END_EXTRACTION publishes the frame before COLLECT_SUBMITS reads it in submit.
        LevelRenderEvents.COLLECT_SUBMITS.register(WorldEngine::submit);
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(WorldAdvancedBackend::afterSolid);
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(WorldAdvancedBackend::beforeTranslucent);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(WorldAdvancedBackend::afterTranslucent);
        LevelRenderEvents.END_MAIN.register(WorldAdvancedBackend::endMain);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
    }

    public static WorldScene createScene(Identifier id) {
        Objects.requireNonNull(id);
        WorldScene scene = new WorldScene(id);
        // A closed scene left under the same id is replaced. An open one makes this throw.
        // compute makes the check and the replacement one atomic step.
        WorldScene registered = SCENES.compute(id, (key, existing) -> existing == null || existing.closed() ? scene : existing);
        // compute returns whatever ended up mapped, so the identity check tells whether the new
        // scene was installed or an open one was kept.
        if (registered == scene) return scene;
        throw new IllegalStateException("World scene already exists: " + id);
    }

    public static Optional<WorldScene> scene(Identifier id) {
        WorldScene value = SCENES.get(id);
        // A closed scene that has not been removed yet is reported as absent.
        return value == null || value.closed() ? Optional.empty() : Optional.of(value);
    }

    static void removeScene(WorldScene scene) {
        // The two-argument remove only drops the mapping if it still points at this exact scene,
        // so a replacement created under the same id survives.
        SCENES.remove(scene.id(), scene);
    }

    /** Registers an immediate-mode producer. The returned registration must be unregistered when the owner is released. */
    public static RenderRegistration register(WorldRenderer renderer) {
        // Each call adds a new entry, so the same renderer registered twice is extracted twice per
        // frame.
        RendererRegistration registration = new RendererRegistration(Objects.requireNonNull(renderer));
        RENDERERS.add(registration);
        return registration;
    }

    private static final class RendererRegistration implements RenderRegistration {
        private final WorldRenderer renderer;
        private final AtomicBoolean closed = new AtomicBoolean();

        private RendererRegistration(WorldRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void unregister() {
            // compareAndSet makes repeated unregister calls no-ops. The copy-on-write list lets
            // removal happen while extractRenderers is iterating over its snapshot.
            if (closed.compareAndSet(false, true)) RENDERERS.remove(this);
        }
    }

    public static RenderCompatibilityMode compatibilityMode() {
        return mode;
    }

    public static void compatibilityMode(RenderCompatibilityMode value) {
        mode = Objects.requireNonNull(value);
        // Detection runs again right away; the next extraction context receives the new report.
        report = WorldCompatibility.detect(value);
    }

    public static WorldRenderCompatibilityReport compatibilityReport() {
        WorldRenderCompatibilityReport base = report;
        // EnumSet.copyOf throws on an empty plain collection, so the empty case is built with
        // noneOf instead.
        EnumSet<WorldRenderCapability> capabilities = base.supportedCapabilities().isEmpty()
                ? EnumSet.noneOf(WorldRenderCapability.class) : EnumSet.copyOf(base.supportedCapabilities());
        ArrayList<String> fallbacks = new ArrayList<>(base.appliedFallbacks());
        if (capabilities.contains(WorldRenderCapability.BLOOM) && !WorldAdvancedBackend.bloomAvailable()) {
            capabilities.remove(WorldRenderCapability.BLOOM);
            // A fallback is added only if no existing entry already begins with "Bloom", so the
            // message is never doubled.
            if (fallbacks.stream().noneMatch(value -> value.startsWith("Bloom"))) {
                fallbacks.add("Bloom -> disabled (no halo fallback)");
            }
        }
        ArrayList<String> failures = new ArrayList<>(base.failureReasons());
        String targetFailure = WorldAdvancedBackend.lastFailure();
        // The latest advanced-backend failure and each stored backend failure are merged without
        // duplicates.
        if (targetFailure != null && !failures.contains(targetFailure)) failures.add(targetFailure);
        for (String failure : backendFailures) {
            if (!failures.contains(failure)) failures.add(failure);
        }
        long current = frame.id();
        // Example: frame id 5 with submittedFrame 3 gives 3 < 4, so frame 4 is reported as never
        // submitted. Frame ids 0 and 1 are never flagged.
        if (current > 1 && submittedFrame < current - 1) {
            failures.add("COLLECT_SUBMITS was not observed for frame " + (current - 1));
        }
        WorldRenderBackend backend = base.activeBackend();
        // A hybrid backend left with none of the listed advanced capabilities is reported as
        // PORTABLE_SUBMITS.
        if (backend == WorldRenderBackend.HYBRID_VALIDATED
                && capabilities.stream().noneMatch(capability -> switch (capability) {
                    case BLOOM, SOFT_PARTICLES, PROJECTED_DECALS, GPU_INSTANCING,
                            VFX_GRAPHS, SCENE_COLOR_SAMPLING, SCENE_DEPTH_SAMPLING,
                            SCREEN_SPACE_OUTLINE -> true;
                    default -> false;
                })) {
            backend = WorldRenderBackend.PORTABLE_SUBMITS;
        }
        return new WorldRenderCompatibilityReport(base.detectedRenderer(), base.mode(), backend,
                capabilities, fallbacks, failures);
    }

    static WorldRenderFrame currentFrame() {
        return frame;
    }

    static void reportBackendFailure(String failure) {
        // Null or blank messages are dropped.
        if (failure == null || failure.isBlank()) return;
        synchronized (backendFailures) {
            if (backendFailures.contains(failure)) return;
            // Once 64 messages are stored, the oldest is dropped to make room.
            if (backendFailures.size() >= 64) backendFailures.removeFirst();
            backendFailures.add(failure);
        }
    }

    public static WorldRenderStats stats() {
        return stats;
    }

    public static WorldVfxRegistry vfx() {
        return WorldVfxRuntime.REGISTRY;
    }

    public static WorldVfxStats vfxStats() {
        return WorldVfxRuntime.stats();
    }

    public static WorldTextureCacheStats textureCacheStats() {
        return WorldRenderTypes.textureCacheStats();
    }

    public static long frameId() {
        return frame.id();
    }

    public static Optional<WorldHitResult> pick(Vec3 origin, Vec3 direction, double maximumDistance) {
        Objects.requireNonNull(origin);
        Objects.requireNonNull(direction);
        // An invalid distance or a zero-length direction returns empty instead of throwing.
        if (!Double.isFinite(maximumDistance) || maximumDistance <= 0.0 || direction.lengthSqr() == 0.0) return Optional.empty();
        Vec3 ray = direction.normalize();
        WorldHitResult best = null;
        for (WorldDrawCommand.Mesh command : broadPhase().ray(origin, ray, maximumDistance)) {
            // The nearest hit so far becomes the search limit, so later meshes only report closer
            // hits.
            WorldMeshBvh.Hit hit = WorldMeshBvh.intersect(command, origin, ray, best == null ? maximumDistance : best.distance());
            // Only a strictly nearer hit replaces the best one, so on equal distances the earlier
            // command wins.
            if (hit != null && (best == null || hit.distance() < best.distance())) {
                best = new WorldHitResult(command.owner(), command.pickId(), command.instanceHandle(),
                        origin.add(ray.scale(hit.distance())), hit.normal(), hit.distance(), hit.triangle());
            }
        }
        return Optional.ofNullable(best);
    }

    private static void extract(LevelExtractionContext fabric) {
        long started = System.nanoTime();
        long id = FRAME_IDS.incrementAndGet();
        // Render distance is in chunks of 16 blocks; for example 12 chunks gives 192 blocks.
        int blocks = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
        WorldRenderContext context = new WorldRenderContext(fabric,
                elapsedRealSeconds(REAL_TIME_ORIGIN_NANOS, System.nanoTime()), blocks, report);
        // Immediate renderers are extracted before scenes.
        extractRenderers(context);
        // Iterating over a copy keeps extraction stable if scenes are created or removed
        // meanwhile.
        for (WorldScene scene : List.copyOf(SCENES.values())) scene.extract(context);
        WorldRenderFrame next = context.finish(id, System.nanoTime() - started);
        // The new frame is published first; clearing the cache afterwards forces pick to rebuild
        // the tree from it.
        frame = next;
        broadPhase = null;
        broadPhaseFrameId = -1L;
        // Until submit runs, the stats hold only the extraction figures.
        stats = next.stats();
    }

    static void extractRenderers(WorldRenderContext context) {
        for (RendererRegistration registration : RENDERERS) {
            try {
                registration.renderer.extract(context);
            } catch (RuntimeException error) {
                Renderlib.LOGGER.error("World immediate renderer failed during extraction", error);
            }
        }
    }

    private static void submit(LevelRenderContext context) {
        WorldRenderFrame current = frame;
        // Returns early when no frame has been extracted yet or this frame was already submitted.
        if (current.id() == 0 || current.id() == submittedFrame) return;
        WorldPortableBackend.SubmissionResult result = WorldPortableBackend.submit(context, current);
        // Set only after the backend returns; if submit throws, the frame stays unsubmitted and
        // compatibilityReport can flag it.
        submittedFrame = current.id();
        WorldRenderStats base = current.stats();
        // Extraction counts come from the frame; draw counts, fallback counts and timing come from
        // the submission.
        stats = new WorldRenderStats(base.frameId(), base.extractedObjects(), base.visibleObjects(), base.culledObjects(),
                base.commands(), base.triangles(), base.instances(), result.drawSubmissions(),
                result.fallbackSubmissions(), base.extractionNanos(), result.nanos());
    }

    private static void shutdown() {
        WorldRenderTypes.clearTextureCache();
        WorldAdvancedBackend.shutdown();
        WorldVfxRuntime.shutdown();
        WorldMeshes.clearCache();
        WorldMeshBvh.clearCache();
        // Scenes are closed over a copy so the map can change while closing; the map is cleared
        // afterwards in any case.
        for (WorldScene scene : List.copyOf(SCENES.values())) scene.close();
        SCENES.clear();
        RENDERERS.clear();
        backendFailures.clear();
        frame = WorldRenderFrame.EMPTY;
        broadPhase = null;
        broadPhaseFrameId = -1L;
        stats = WorldRenderStats.EMPTY;
    }

    /**
     * A lock-free fast path returns the cached tree when its frame id matches. Otherwise the frame
     * is read again under the class lock and the tree is rebuilt at most once for that id.
     */
    private static WorldBroadPhaseTree broadPhase() {
        WorldRenderFrame current = frame;
        WorldBroadPhaseTree currentTree = broadPhase;
        if (currentTree != null && broadPhaseFrameId == current.id()) return currentTree;
        synchronized (WorldEngine.class) {
            current = frame;
            if (broadPhase == null || broadPhaseFrameId != current.id()) {
                broadPhase = new WorldBroadPhaseTree(current.commands());
                broadPhaseFrameId = current.id();
                broadPhaseBuildCount++;
            }
            return broadPhase;
        }
    }

    static long broadPhaseBuildCountForTests() {
        return broadPhaseBuildCount;
    }

    static void publishFrameForTests(WorldRenderFrame testFrame) {
        frame = Objects.requireNonNull(testFrame, "testFrame");
        broadPhase = null;
        broadPhaseFrameId = -1L;
    }

    static void resetBroadPhaseBuildCountForTests() {
        broadPhaseBuildCount = 0L;
    }

    static double elapsedRealSeconds(long originNanos, long nowNanos) {
        // A negative difference is clamped to 0; for example 1,500,000,000 ns gives 1.5 seconds.
        return Math.max(0L, nowNanos - originNanos) / 1.0E9;
    }

    private static RenderCompatibilityMode parseMode() {
        try {
            // The value is trimmed and upper-cased with the root locale, so " auto " resolves to
            // AUTO.
            return RenderCompatibilityMode.valueOf(System.getProperty("renderlib.world.compatibility", "AUTO").trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return RenderCompatibilityMode.AUTO;
        }
    }
}
