/*
 * Runs a per-frame world rendering pipeline held entirely in static state. Fabric's extraction
 * event first runs the registered immediate renderers and then each object of every scene snapshot
 * into a WorldRenderContext, and publishes the finished frame in a volatile field. The later
 * submit event hands that frame to the portable backend once per frame id and merges the backend's
 * counts into the stats. The compatibility mode comes from a system property at class load and can
 * be replaced later. Ray picks test the published frame through a broad-phase tree that is built
 * lazily once per frame id. Client shutdown closes the scenes and resets this state.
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

/** Immediate-mode world renderer backed by separate extraction and submission phases. */
public final class WorldEngine {
  /**
   * Captured once at class load, so the real time given to each context counts up from roughly
   * zero.
   */
  private static final long REAL_TIME_ORIGIN_NANOS = System.nanoTime();
  private static final ConcurrentHashMap<Identifier, WorldScene> SCENES = new ConcurrentHashMap<>();
  private static final CopyOnWriteArrayList<WorldRenderer> RENDERERS = new CopyOnWriteArrayList<>();
  /**
   * Deduplicated messages from reportBackendFailure, merged into compatibilityReport failures
   * until shutdown clears them.
   */
  private static final CopyOnWriteArrayList<String> backendFailures = new CopyOnWriteArrayList<>();
  /**
   * Incremented at the start of each extraction, so the first real frame id is 1. Submit treats id
   * 0 as having no frame to draw.
   */
  private static final AtomicLong FRAME_IDS = new AtomicLong();
  private static volatile RenderCompatibilityMode mode = parseMode();
  private static volatile WorldRenderCompatibilityReport report = WorldCompatibility.detect(mode);
  private static volatile WorldRenderFrame frame = WorldRenderFrame.EMPTY;
  /**
   * Cached pick tree, paired with the frame id it was built from. The value -1 matches no real
   * frame id, so it forces a rebuild.
   */
  private static volatile WorldBroadPhaseTree broadPhase;
  private static volatile long broadPhaseFrameId = -1L;
  /**
   * Written only inside the class lock in broadPhase(). Tests read and reset it to count rebuilds.
   */
  private static long broadPhaseBuildCount;
  private static volatile WorldRenderStats stats = WorldRenderStats.EMPTY;
  /**
   * Last frame id passed to the portable backend. It blocks a second submission of the same frame
   * and lets compatibilityReport detect a skipped COLLECT_SUBMITS.
   */
  private static volatile long submittedFrame = -1L;
  private static boolean bootstrapped;

  private WorldEngine() {}

  /** Installs Fabric lifecycle hooks. It is idempotent. */
  public static synchronized void bootstrap() {
    // Checked under the class lock, so repeated calls never register the Fabric handlers twice.
    if (bootstrapped) {
      return;
    }
    bootstrapped = true;
    WorldModels.bootstrap();
    WorldVfxRuntime.bootstrap();
    // Submit only reads the frame that extract publishes, so each submission uses the most
    // recently extracted frame.
    LevelRenderEvents.END_EXTRACTION.register(WorldEngine::extract);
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
    // A closed scene left under the same id is replaced. compute() makes the check and the
    // replacement one atomic step.
    WorldScene registered =
        SCENES.compute(
            id, (key, existing) -> existing == null || existing.closed() ? scene : existing);
    // A live scene already held the id, so compute kept it and the new instance is discarded.
    if (registered != scene) {
      throw new IllegalStateException("World scene already exists: " + id);
    }
    return scene;
  }

  public static Optional<WorldScene> scene(Identifier id) {
    WorldScene value = SCENES.get(id);
    // Closed scenes can stay in the map until removeScene runs, so they are hidden here.
    return value == null || value.closed() ? Optional.empty() : Optional.of(value);
  }

  static void removeScene(WorldScene scene) {
    // The two-argument remove only drops the entry while it still maps to this instance, so a
    // closing old scene cannot evict a replacement created under the same id.
    SCENES.remove(scene.id(), scene);
  }

  /** Registers an immediate-mode renderer that runs during extraction before scene objects. */
  public static RenderRegistration register(WorldRenderer renderer) {
    Objects.requireNonNull(renderer);
    RENDERERS.add(renderer);
    // The returned handle unregisters the renderer. The copy-on-write list lets extraction iterate
    // while registrations change.
    return () -> RENDERERS.remove(renderer);
  }

  public static RenderCompatibilityMode compatibilityMode() {
    return mode;
  }

  /** Changes the engine policy and re-detects the installed renderer for future frames. */
  public static void compatibilityMode(RenderCompatibilityMode value) {
    mode = Objects.requireNonNull(value);
    report = WorldCompatibility.detect(value);
  }

  public static WorldRenderCompatibilityReport compatibilityReport() {
    // The volatile is read once, so the whole derived report comes from one snapshot even if
    // compatibilityMode is called concurrently.
    WorldRenderCompatibilityReport base = report;
    // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, hence the empty
    // branch.
    EnumSet<WorldRenderCapability> capabilities =
        base.supportedCapabilities().isEmpty()
            ? EnumSet.noneOf(WorldRenderCapability.class)
            : EnumSet.copyOf(base.supportedCapabilities());
    ArrayList<String> fallbacks = new ArrayList<>(base.appliedFallbacks());
    if (capabilities.contains(WorldRenderCapability.BLOOM) && !WorldAdvancedBackend.bloomAvailable()) {
      capabilities.remove(WorldRenderCapability.BLOOM);
      // The fallback note is added only when no existing entry already starts with "Bloom".
      if (fallbacks.stream().noneMatch(value -> value.startsWith("Bloom"))) {
        fallbacks.add("Bloom -> disabled (no halo fallback)");
      }
    }
    ArrayList<String> failures = new ArrayList<>(base.failureReasons());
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
    // Example: with current frame 5 and submittedFrame 3, frame 4 was extracted but never
    // submitted, so a failure is reported. Frame 1 has no earlier frame to check.
    if (current > 1L && submittedFrame < current - 1L) {
      failures.add("COLLECT_SUBMITS was not observed for frame " + (current - 1L));
    }
    WorldRenderBackend backend = base.activeBackend();
    // HYBRID_VALIDATED is kept only while at least one listed advanced capability survives.
    // Otherwise the report shows PORTABLE_SUBMITS.
    if (backend == WorldRenderBackend.HYBRID_VALIDATED
        && capabilities.stream().noneMatch(capability -> switch (capability) {
          case BLOOM,
              GPU_INSTANCING,
              PROJECTED_DECALS,
              SOFT_PARTICLES,
              SCREEN_SPACE_OUTLINE,
              VFX_GRAPHS,
              SCENE_COLOR_SAMPLING,
              SCENE_DEPTH_SAMPLING -> true;
          default -> false;
        })) {
      backend = WorldRenderBackend.PORTABLE_SUBMITS;
    }
    return new WorldRenderCompatibilityReport(
        base.detectedRenderer(), base.mode(), backend, capabilities, fallbacks, failures);
  }

  static WorldRenderCompatibilityReport configuredCompatibility() {
    return report;
  }

  /**
   * Applies the same bloom availability check as compatibilityReport, but against the configured
   * report without building a new one.
   */
  static boolean supports(WorldRenderCapability capability) {
    if (!report.supports(capability)) {
      return false;
    }
    return capability != WorldRenderCapability.BLOOM
        || WorldAdvancedBackend.bloomAvailable();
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

  /** Procedural VFX catalog. */
  public static WorldVfxRegistry vfx() {
    return WorldVfxRuntime.REGISTRY;
  }

  public static WorldVfxStats vfxStats() {
    return WorldVfxRuntime.stats();
  }

  public static long frameId() {
    return frame.id();
  }

  /** Performs a ray query against the current extraction snapshot. */
  public static Optional<WorldHitResult> pick(Vec3 origin, Vec3 direction, double maximumDistance) {
    Objects.requireNonNull(origin);
    Objects.requireNonNull(direction);
    // Non-finite or non-positive distances and zero directions return empty before any tree is
    // built.
    if (!Double.isFinite(maximumDistance) || maximumDistance <= 0.0D || direction.lengthSqr() == 0.0D) {
      return Optional.empty();
    }
    Vec3 ray = direction.normalize();
    WorldHitResult best = null;
    // Only candidate meshes from the broad-phase tree receive the exact triangle test.
    for (WorldDrawCommand.Mesh command : broadPhase().ray(origin, ray, maximumDistance)) {
      WorldMeshBvh.Hit hit =
          WorldMeshBvh.intersect(
              command, origin, ray, best == null ? maximumDistance : best.distance());
      // The strict comparison keeps the earlier command when two hits are equally distant.
      if (hit != null && (best == null || hit.distance() < best.distance())) {
        best =
            new WorldHitResult(
                command.owner(),
                command.pickId(),
                command.instanceHandle(),
                origin.add(ray.scale(hit.distance())),
                hit.normal(),
                hit.distance(),
                hit.triangle());
      }
    }
    return Optional.ofNullable(best);
  }

  private static void extract(LevelExtractionContext fabric) {
    long started = System.nanoTime();
    long id = FRAME_IDS.incrementAndGet();
    // Render distance in chunks times 16 gives blocks; for example, 12 chunks gives 192.
    int blocks = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
    WorldRenderContext context =
        new WorldRenderContext(
            fabric, elapsedRealSeconds(REAL_TIME_ORIGIN_NANOS, System.nanoTime()), blocks, report);
    // Each renderer is isolated: an exception is logged and the remaining renderers and scenes
    // still run.
    for (WorldRenderer renderer : RENDERERS) {
      try {
        renderer.extract(context);
      } catch (RuntimeException error) {
        Renderlib.LOGGER.error("World immediate renderer failed during extraction", error);
      }
    }
    // Scenes and their objects are iterated from copies, so scenes created or removed during
    // extraction do not disturb this pass.
    for (WorldScene scene : List.copyOf(SCENES.values())) {
      for (WorldObject<?> object : scene.snapshotForExtraction()) {
        try {
          object.extractIfVisible(context);
        } catch (RuntimeException error) {
          Renderlib.LOGGER.error(
              "World object failed during extraction: {}", object.getClass().getName(), error);
        }
      }
    }
    WorldRenderFrame next = context.finish(id, System.nanoTime() - started);
    frame = next;
    // The cached tree belongs to the previous frame. Clearing it makes the next pick rebuild from
    // the new commands.
    broadPhase = null;
    broadPhaseFrameId = -1L;
    stats = next.stats();
  }

  private static void submit(LevelRenderContext context) {
    WorldRenderFrame current = frame;
    // Skips when nothing has been extracted yet, or when this frame was already submitted by an
    // earlier COLLECT_SUBMITS call.
    if (current.id() == 0L || current.id() == submittedFrame) {
      return;
    }
    WorldPortableBackend.SubmissionResult result =
        WorldPortableBackend.submit(context, current);
    submittedFrame = current.id();
    WorldRenderStats base = current.stats();
    // Keeps the extraction counts and timing, and adds the backend's draw and fallback submission
    // counts and submit time.
    stats = new WorldRenderStats(base.frameId(), base.extractedObjects(),
        base.visibleObjects(), base.culledObjects(), base.commands(),
        base.triangles(), base.instances(), result.drawSubmissions(),
        result.fallbackSubmissions(), base.extractionNanos(), result.nanos());
  }

  private static void shutdown() {
    WorldAdvancedBackend.shutdown();
    WorldVfxRuntime.shutdown();
    WorldMeshes.clearCache();
    // Each scene is closed from a copy before the map is cleared.
    for (WorldScene scene : List.copyOf(SCENES.values())) {
      scene.close();
    }
    SCENES.clear();
    RENDERERS.clear();
    backendFailures.clear();
    frame = WorldRenderFrame.EMPTY;
    broadPhase = null;
    broadPhaseFrameId = -1L;
    stats = WorldRenderStats.EMPTY;
  }

  /**
   * Double-checked: the fast path reads the volatiles without the lock, and the locked path
   * rebuilds at most once per frame id.
   */
  private static WorldBroadPhaseTree broadPhase() {
    WorldRenderFrame current = frame;
    WorldBroadPhaseTree currentTree = broadPhase;
    if (currentTree != null && broadPhaseFrameId == current.id()) {
      return currentTree;
    }
    synchronized (WorldEngine.class) {
      // The frame is re-read under the lock because extraction may have published a newer frame
      // since the fast-path read.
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

  /**
   * A negative difference is clamped to zero; for example, 1_500_000_000 ns gives 1.5 seconds.
   */
  static double elapsedRealSeconds(long originNanos, long nowNanos) {
    return Math.max(0L, nowNanos - originNanos) / 1_000_000_000.0D;
  }

  /**
   * Reads the "renderlib.world.compatibility" property, trimmed and upper-cased. Unknown values
   * fall back to AUTO.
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
