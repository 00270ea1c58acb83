/*
 * Loads Wavefront OBJ models and the MTL files they name from client resources, parses them into
 * WorldModel parts on a background pool, and shares each load among all holders of the same
 * identifier through a reference count. obj validates the identifier, registers one
 * resource-reload listener, and increments the count on the CACHE entry, creating it (which starts
 * a load at once) when absent. A load fetches the resource manager on the client thread, then a
 * parser thread reads the OBJ and its MTL files within byte limits and parses them, polling for
 * cancellation between lines. Each Shared publishes a result only while its generation is current;
 * reload, retry and dispose bump the generation and cancel in-flight work, and the release that
 * brings the count to zero disposes the entry and removes it.
 */
package com.lannonia.api.world;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;

/** Automatic reference-counted cache for bundled/data Wavefront OBJ resources. */
public final class WorldModels {
    /**
     * Per-file byte cap; read() detects overflow by asking for one byte more than the cap.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Caps each source list (v, vn, vt) and, through OutputBudget, the deduplicated vertices
     * emitted.
     */
    private static final int MAX_VERTICES = 2_000_000;
    private static final int MAX_FACES = 2_000_000;
    /**
     * Shared across the OBJ and every MTL file of one load, so many small files cannot add up past
     * this total.
     */
    private static final int MAX_BUNDLE_BYTES = 32 * 1024 * 1024;
    private static final int MAX_MATERIAL_FILES = 32;
    /**
     * With both threads busy and this queue full, ThreadPoolExecutor's default policy throws
     * RejectedExecutionException, which loadAsync turns into a failed load.
     */
    private static final int MAX_QUEUED_LOADS = 64;
    /**
     * Entries change only inside compute/computeIfPresent, so the count change and the removal of
     * an entry are atomic per identifier.
     */
    private static final ConcurrentHashMap<Identifier, Shared> CACHE = new ConcurrentHashMap<>();
    /**
     * Fixed pool of two daemon threads, so pending parses never keep the JVM alive.
     */
    private static final ExecutorService PARSER = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(MAX_QUEUED_LOADS), r -> {
            Thread t = new Thread(r, "renderlib-obj-parser"); t.setDaemon(true); return t; });
    private static volatile boolean bootstrapped;

    private WorldModels() {}

    /**
     * Runs its body at most once; the listener empties the texture and mesh caches and restarts
     * every cached load, so open handles move to LOADING and then see the new generation.
     */
    static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                Renderlib.id("world_models"), new ResourceManagerReloadListener() {
                    @Override public void onResourceManagerReload(ResourceManager manager) {
                        WorldRenderTypes.clearTextureCache();
                        WorldMeshes.clearCache();
                        WorldVfxBackend.resourceReload();
                        CACHE.values().forEach(Shared::reload);
                    }
                });
    }

    /** Acquires a reference to the shared OBJ load, starting parsing if needed. */
    public static WorldModelRef obj(Identifier id) {
        // Validation runs first, so a bad identifier throws before any listener or cache entry
        // exists.
        validateId(id);
        bootstrap();
        return acquireReference(id, Shared::new);
    }

    /**
     * A new Shared starts at zero references and leaves compute with one; a second acquire of the
     * same identifier only raises the count, so both handles share one load.
     */
    static WorldModelRef acquireReference(Identifier id, Function<Identifier, Shared> factory) {
        Shared shared = CACHE.compute(id, (key, current) -> {
            if (current == null) current = factory.apply(key);
            current.references.incrementAndGet();
            return current;
        });
        return new WorldModelRef(id, shared);
    }

    /**
     * Reloads only when the cached entry is the very object the handle holds, so a handle can
     * never restart a different entry stored later under the same identifier.
     */
    static void retry(Identifier id, Shared shared) {
        CACHE.computeIfPresent(id, (key, current) -> {
            if (current == shared) current.reload();
            return current;
        });
    }

    /**
     * Example: two handles give a count of 2; the first close leaves 1 and keeps the entry, the
     * second reaches 0, disposes it and returns null, which removes the mapping.
     */
    static void release(Identifier id, Shared shared) {
        CACHE.computeIfPresent(id, (key, current) -> {
            if (current != shared || current.references.decrementAndGet() > 0) return current;
            current.dispose();
            return null;
        });
    }

    private static void validateId(Identifier id) {
        Objects.requireNonNull(id, "id");
        String path = id.getPath();
        // Rejects paths not ending in .obj, containing "..", a backslash, or starting with a
        // slash.
        if (!path.endsWith(".obj") || path.contains("..") || path.contains("\\") || path.startsWith("/")) {
            throw new IllegalArgumentException("unsafe OBJ resource path: " + id);
        }
    }

    /**
     * One load slot per identifier; future() returns a new object after each reload, so callers
     * must read it again rather than keep it.
     */
    static final class Shared {
        final Identifier id;
        /**
         * Changed only inside CACHE compute functions, never directly by handles.
         */
        final AtomicInteger references = new AtomicInteger();
        /**
         * Volatile so WorldModelRef can read the current publication without taking this object's
         * monitor.
         */
        private volatile CompletableFuture<WorldModel> future;
        private volatile Throwable failure;
        private final Supplier<CompletableFuture<WorldModel>> loader;
        /**
         * generation, disposed and inFlight are read and written only while holding this object's
         * monitor.
         */
        private long generation;
        private boolean disposed;
        private CompletableFuture<WorldModel> inFlight;

        /**
         * The one-argument form uses the real resource loader; the two-argument form accepts any
         * supplier.
         */
        Shared(Identifier id) { this(id, () -> loadAsync(id)); }
        Shared(Identifier id, Supplier<CompletableFuture<WorldModel>> loader) {
            this.id = id;
            this.loader = loader;
            // Construction starts the first load, so a new entry is LOADING as soon as it is
            // cached.
            reload();
        }
        CompletableFuture<WorldModel> future() { return future; }
        Throwable failure() { return failure; }
        synchronized void reload() {
            if (disposed) return;
            // Captured token; the completion callback compares it with the field to tell whether
            // it is still the latest request.
            final long requestedGeneration = ++generation;
            // Cancelling the previous loader future makes loadAsync's isCancelled checks fail, so
            // a superseded parse stops at its next line.
            if (inFlight != null) inFlight.cancel(false);
            failure = null;
            // Holders only ever see this publication future, never the loader's, so a superseded
            // result cancels its own publication instead of reaching the current one.
            CompletableFuture<WorldModel> publication = new CompletableFuture<>();
            this.future = publication;
            CompletableFuture<WorldModel> loaded;
            try {
                // A null or throwing loader becomes a failed future, so failure and publication
                // are still set through the callback below.
                loaded = Objects.requireNonNull(loader.get(), "model loader future");
            } catch (RuntimeException error) {
                loaded = CompletableFuture.failedFuture(error);
            }
            inFlight = loaded;
            // If loaded is already complete, whenComplete runs the callback right here; the
            // monitor is reentrant and the generation still matches, so an immediate failure
            // publishes before reload returns.
            loaded.whenComplete((model, error) -> {
                synchronized (Shared.this) {
                    // A newer reload or a dispose supersedes this result.
                    if (requestedGeneration != generation || disposed) {
                        publication.cancel(false);
                        return;
                    }
                    // Stores the error's cause when it has one, otherwise the error itself, and
                    // null after a success.
                    failure = WorldModels.unwrap(error);
                    if (error == null) {
                        publication.complete(model);
                    } else {
                        publication.completeExceptionally(error);
                    }
                }
            });
        }
        /**
         * disposed blocks later reloads, the generation bump makes any pending callback cancel its
         * publication, and cancelling the current future makes it complete exceptionally.
         */
        synchronized void dispose() {
            disposed = true;
            ++generation;
            failure = null;
            if (inFlight != null) inFlight.cancel(false);
            future.cancel(false);
        }
    }

    /**
     * Returns work at once; the resource manager is fetched on the client thread, then reading and
     * parsing move to PARSER.
     */
    private static CompletableFuture<WorldModel> loadAsync(Identifier id) {
        CompletableFuture<WorldModel> work = new CompletableFuture<>();
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            try {
                ResourceManager manager = client.getResourceManager();
                PARSER.execute(() -> {
                    try {
                        // A load cancelled while still queued stops here before opening any
                        // resource.
                        checkCancelled(work::isCancelled);
                        SourceBundle source = loadSources(resource -> manager.getResource(resource)
                                .orElseThrow(() -> new IOException("Missing model resource " + resource)).open(), id,
                                MAX_BUNDLE_BYTES, work::isCancelled);
                        // A cancellation thrown inside parse is a RuntimeException and is caught
                        // below; completing the already cancelled work again has no effect.
                        work.complete(parse(source, work::isCancelled));
                    } catch (IOException | RuntimeException error) { work.completeExceptionally(error); }
                });
            } catch (RuntimeException error) { work.completeExceptionally(error); }
        });
        return work;
    }

    private record SourceBundle(Identifier id, String obj, Map<String, String> mtls) {}

    @FunctionalInterface
    interface ResourceSource {
        InputStream open(Identifier id) throws IOException;
    }

    /**
     * Reads the OBJ, then each distinct file named on an mtllib line, resolved next to the OBJ,
     * all charged to one budget; the returned map is an immutable copy.
     */
    private static SourceBundle loadSources(ResourceSource resources, Identifier id, int maximumBundleBytes,
            BooleanSupplier cancelled) throws IOException {
        BundleBudget budget = new BundleBudget(maximumBundleBytes);
        String obj = read(resources, id, budget);
        Map<String, String> mtls = new HashMap<>();
        for (Iterator<String> lines = obj.lines().iterator(); lines.hasNext();) {
            checkCancelled(cancelled);
            String line = strip(lines.next());
            // Matches the directive in any case; substring(7) drops the seven characters of
            // "mtllib ".
            if (!line.toLowerCase(Locale.ROOT).startsWith("mtllib ")) continue;
            for (String name : line.substring(7).trim().split("\\s+")) {
                // A name repeated on several mtllib lines is read once, and the limit counts
                // distinct names.
                if (mtls.containsKey(name)) continue;
                if (mtls.size() >= MAX_MATERIAL_FILES) {
                    throw new IOException("OBJ bundle exceeds " + MAX_MATERIAL_FILES + " material files");
                }
                Identifier material = relative(id, name, ".mtl");
                mtls.put(name, read(resources, material, budget));
            }
        }
        return new SourceBundle(id, obj, Map.copyOf(mtls));
    }

    private static String read(ResourceSource resources, Identifier id, BundleBudget budget) throws IOException {
        try (InputStream stream = resources.open(id)) {
            // Example: with 10 bytes left in the budget it reads at most 11, and getting 11 means
            // the bundle overflows; when the budget exceeds the per-file cap, a read of cap plus
            // one trips the per-file check instead.
            byte[] bytes = stream.readNBytes(Math.min(MAX_BYTES, budget.remaining) + 1);
            if (bytes.length > MAX_BYTES) throw new IOException("Model resource exceeds 16 MiB: " + id);
            if (bytes.length > budget.remaining) {
                throw new IOException("Model bundle exceeds its total byte limit: " + id);
            }
            // Charged only after both checks pass.
            budget.remaining -= bytes.length;
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static final class BundleBudget {
        int remaining;
        /**
         * A limit of zero or less still allows one byte.
         */
        BundleBudget(int limit) { this.remaining = Math.max(1, limit); }
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("OBJ load superseded or released");
        }
    }

    /**
     * Rejects traversal, backslashes, leading slashes and colons, then joins the name to the
     * base's directory in the base's namespace; example: base models/ship.obj and ship.mtl give
     * models/ship.mtl.
     */
    private static Identifier relative(Identifier base, String value, String extension) {
        if (value.contains("..") || value.contains("\\") || value.startsWith("/") || value.contains(":")) {
            throw new IllegalArgumentException("unsafe model-relative path: " + value);
        }
        int slash = base.getPath().lastIndexOf('/');
        String path = (slash < 0 ? "" : base.getPath().substring(0, slash + 1)) + value;
        if (!path.endsWith(extension)) throw new IllegalArgumentException("expected " + extension + ": " + path);
        return Identifier.fromNamespaceAndPath(base.getNamespace(), path);
    }

    /**
     * Parses without cancellation; only the test helpers call it.
     */
    private static WorldModel parse(SourceBundle source) {
        return parse(source, () -> false);
    }

    /**
     * Materials are parsed first so usemtl can resolve them; faces are grouped into parts by group
     * and material in order of first use.
     */
    private static WorldModel parse(SourceBundle source, BooleanSupplier cancelled) {
        Map<String, WorldMaterial> materials = parseMaterials(source, cancelled);
        ArrayList<Vec3> positions = new ArrayList<>(); ArrayList<Vec3> normals = new ArrayList<>();
        ArrayList<float[]> uvs = new ArrayList<>();
        LinkedHashMap<String, PartBuilder> parts = new LinkedHashMap<>();
        String group = "default"; String materialName = "default"; int faces = 0;
        OutputBudget outputBudget = new OutputBudget();
        for (Iterator<String> lines = source.obj.lines().iterator(); lines.hasNext();) {
            checkCancelled(cancelled);
            String line = strip(lines.next()); if (line.isEmpty()) continue;
            String[] p = line.split("\\s+");
            switch (p[0]) {
                case "v" -> { require(p, 4, line); positions.add(vec(p, 1));
                    if (positions.size() > MAX_VERTICES) throw new IllegalArgumentException("OBJ vertex limit exceeded"); }
                case "vn" -> { require(p, 4, line); normals.add(vec(p, 1));
                    if (normals.size() > MAX_VERTICES) throw new IllegalArgumentException("OBJ normal limit exceeded"); }
                // V is flipped; example: vt 0.25 0.25 is stored as 0.25, 0.75.
                case "vt" -> { require(p, 3, line); uvs.add(new float[]{number(p[1]), 1F - number(p[2])});
                    if (uvs.size() > MAX_VERTICES) throw new IllegalArgumentException("OBJ texture-coordinate limit exceeded"); }
                // Only the first name after g or o is used.
                case "g", "o" -> group = p.length > 1 ? p[1] : "default";
                case "usemtl" -> materialName = p.length > 1 ? p[1] : "default";
                case "f" -> {
                    if (p.length < 4) throw new IllegalArgumentException("face has fewer than 3 vertices: " + line);
                    // Counts source f lines; emitted triangles have their own counter in
                    // OutputBudget.
                    if (++faces > MAX_FACES) throw new IllegalArgumentException("OBJ face limit exceeded");
                    // The NUL separator keeps group "ab" with material "c" apart from group "a"
                    // with material "bc".
                    String key = group + "\0" + materialName;
                    PartBuilder part = parts.get(key);
                    if (part == null) {
                        // An unknown or missing material name falls back to WorldMaterial.DEFAULT.
                        part = new PartBuilder(group, materials.getOrDefault(materialName, WorldMaterial.DEFAULT), outputBudget);
                        parts.put(key, part);
                    }
                    // Polygons are triangulated as a fan around the first vertex.
                    VertexRef first = ref(p[1], positions.size(), uvs.size(), normals.size());
                    VertexRef previous = ref(p[2], positions.size(), uvs.size(), normals.size());
                    // A polygon of n vertices gives n minus 2 triangles; example: f 1 2 3 4 gives
                    // (1,2,3) and (1,3,4).
                    for (int i = 3; i < p.length; i++) {
                        checkCancelled(cancelled);
                        // Indices are checked against the list sizes at this line, so a face can
                        // only use vertices declared above it.
                        VertexRef next = ref(p[i], positions.size(), uvs.size(), normals.size());
                        part.triangle(first, previous, next, positions, uvs, normals);
                        previous = next;
                    }
                }
                default -> {}
            }
        }
        // A file with vertices but no faces passes and yields no parts and zero bounds.
        if (parts.isEmpty() && positions.isEmpty()) throw new IllegalArgumentException("OBJ contains no geometry: " + source.id);
        ArrayList<WorldModel.Part> result = new ArrayList<>(); WorldBounds bounds = null;
        for (PartBuilder builder : parts.values()) {
            WorldMesh mesh = builder.mesh.build();
            result.add(new WorldModel.Part(builder.name, mesh, builder.material));
            // The model's bounds are the union of every part mesh's bounds.
            bounds = bounds == null ? mesh.bounds() : bounds.union(mesh.bounds());
        }
        return new WorldModel(result, bounds == null ? new WorldBounds(Vec3.ZERO, Vec3.ZERO) : bounds);
    }

    /**
     * The MTL text is stored under the name test.mtl, which also serves as the base for its
     * texture paths.
     */
    static WorldModel parseObjForTests(String obj, String mtl) {
        Map<String, String> materials = mtl == null ? Map.of() : Map.of("test.mtl", mtl);
        return parse(new SourceBundle(Identifier.fromNamespaceAndPath("render-lib", "models/test.obj"), obj, materials));
    }

    static WorldModel parseResourcesForTests(Identifier id, ResourceSource source, int maximumBundleBytes) throws IOException {
        return parse(loadSources(source, id, maximumBundleBytes, () -> false));
    }

    /**
     * Each MTL file is parsed on its own; a material is committed when the next newmtl starts or
     * the file ends.
     */
    private static Map<String, WorldMaterial> parseMaterials(SourceBundle source, BooleanSupplier cancelled) {
        Map<String, WorldMaterial> result = new HashMap<>();
        for (Map.Entry<String, String> entry : source.mtls.entrySet()) {
            String name = null; RenderColor color = RenderColor.WHITE; float opacity = 1F; Identifier texture = null;
            for (Iterator<String> lines = entry.getValue().lines().iterator(); lines.hasNext();) {
                checkCancelled(cancelled);
                String line = strip(lines.next()); String[] p = line.split("\\s+"); if (p.length == 0) continue;
                switch (p[0]) {
                    // Properties set before the first newmtl are reset here and so never reach any
                    // material.
                    case "newmtl" -> { if (name != null) result.put(name, material(color, opacity, texture));
                        name = p.length > 1 ? p[1] : "default"; color = RenderColor.WHITE; opacity = 1F; texture = null; }
                    case "Kd" -> { if (p.length >= 4) color = RenderColor.rgb(number(p[1]), number(p[2]), number(p[3])); }
                    case "d" -> { if (p.length >= 2) opacity = number(p[1]); }
                    // Tr is transparency, so opacity is its complement; whichever of d or Tr comes
                    // last wins.
                    case "Tr" -> { if (p.length >= 2) opacity = 1F - number(p[1]); }
                    // The last token is taken as the file name, so option flags before it are
                    // skipped; it resolves against the MTL's own directory.
                    case "map_Kd" -> { if (p.length >= 2) texture = relativeTexture(relative(source.id, entry.getKey(), ".mtl"), p[p.length - 1]); }
                    default -> {}
                }
            }
            if (name != null) result.put(name, material(color, opacity, texture));
        }
        return result;
    }

    /**
     * Example: d 0.5 gives opacity 0.5 and alpha blending, while d 1 stays opaque.
     */
    private static WorldMaterial material(RenderColor color, float opacity, Identifier texture) {
        return WorldMaterial.builder().color(color).opacity(opacity).texture(texture)
                .blendMode(opacity < 1F ? WorldBlendMode.ALPHA : WorldBlendMode.OPAQUE).build();
    }
    /**
     * Same path checks as relative, without the extension requirement.
     */
    private static Identifier relativeTexture(Identifier base, String value) {
        if (value.contains("..") || value.contains("\\") || value.startsWith("/") || value.contains(":")) {
            throw new IllegalArgumentException("unsafe texture path: " + value);
        }
        int slash = base.getPath().lastIndexOf('/');
        return Identifier.fromNamespaceAndPath(base.getNamespace(), (slash < 0 ? "" : base.getPath().substring(0, slash + 1)) + value);
    }
    /**
     * Drops everything from the first # on, then trims whitespace.
     */
    private static String strip(String value) { int comment = value.indexOf('#'); return (comment < 0 ? value : value.substring(0, comment)).trim(); }
    private static void require(String[] p, int count, String line) { if (p.length < count) throw new IllegalArgumentException("malformed OBJ line: " + line); }
    private static Vec3 vec(String[] p, int at) { return new Vec3(number(p[at]), number(p[at + 1]), number(p[at + 2])); }
    /**
     * parseFloat accepts NaN and Infinity, which are rejected here; its NumberFormatException is
     * itself an IllegalArgumentException.
     */
    private static float number(String value) { float result = Float.parseFloat(value); if (!Float.isFinite(result)) throw new IllegalArgumentException("non-finite OBJ number"); return result; }
    /**
     * The -1 split limit keeps empty fields, so 5//2 gives position 5, no UV and normal 2, while a
     * bare 5 gives only a position.
     */
    private static VertexRef ref(String text, int pc, int tc, int nc) {
        String[] p = text.split("/", -1); int position = index(p[0], pc);
        int uv = p.length > 1 && !p[1].isEmpty() ? index(p[1], tc) : -1;
        int normal = p.length > 2 && !p[2].isEmpty() ? index(p[2], nc) : -1;
        return new VertexRef(position, uv, normal);
    }
    /** Resolves a 1-based or negative (relative to the end) OBJ index to a 0-based one. */
    private static int index(String value, int size) { int raw = Integer.parseInt(value); int index = raw < 0 ? size + raw : raw - 1; if (index < 0 || index >= size) throw new IllegalArgumentException("OBJ index out of range: " + raw); return index; }

    /**
     * Returns the error's cause whenever it has one, otherwise the error itself.
     */
    private static Throwable unwrap(Throwable error) {
        if (error == null) return null;
        return error.getCause() == null ? error : error.getCause();
    }

    /**
     * uv and normal are -1 when the face vertex names none.
     */
    private record VertexRef(int position, int uv, int normal) {}
    private record VertexKey(VertexRef reference, Vec3 generatedNormal) {}

    /**
     * One instance per parse, shared by every part, so the emitted limits apply to the whole
     * model.
     */
    private static final class OutputBudget {
        int vertices; int triangles;
    }

    /**
     * Emits each distinct vertex once per part and reuses its index for later triangles.
     */
    private static final class PartBuilder {
        final String name; final WorldMaterial material; final WorldMesh.Builder mesh = WorldMesh.builder();
        final Map<VertexKey, Integer> vertices = new HashMap<>(); final OutputBudget budget;
        PartBuilder(String name, WorldMaterial material, OutputBudget budget) { this.name = name; this.material = material; this.budget = budget; }
        void triangle(VertexRef a, VertexRef b, VertexRef c, List<Vec3> p, List<float[]> uv, List<Vec3> n) {
            if (++budget.triangles > MAX_FACES) throw new IllegalArgumentException("OBJ emitted triangle limit exceeded");
            // The face normal is the normalised cross product of edges (b − a) and (c − a), so it
            // follows the winding order.
            Vec3 computed = p.get(b.position).subtract(p.get(a.position)).cross(p.get(c.position).subtract(p.get(a.position))).normalize();
            int ia = vertex(a, computed, p, uv, n); int ib = vertex(b, computed, p, uv, n); int ic = vertex(c, computed, p, uv, n);
            mesh.triangle(ia, ib, ic);
        }
        int vertex(VertexRef r, Vec3 fallback, List<Vec3> p, List<float[]> uv, List<Vec3> n) {
            // Vertices without an explicit normal are keyed by the face normal they receive.
            VertexKey key = new VertexKey(r, r.normal < 0 ? fallback : null);
            // A vertex with an explicit normal is shared across faces, while one without gets a
            // separate copy for each distinct face normal, giving flat shading.
            Integer cached = vertices.get(key);
            if (cached != null) return cached;
            // Only newly emitted vertices count against the limit; reused ones are free.
            if (++budget.vertices > MAX_VERTICES) throw new IllegalArgumentException("OBJ emitted vertex limit exceeded");
            // A vertex without texture coordinates gets UV (0, 0).
            float[] t = r.uv < 0 ? new float[]{0F, 0F} : uv.get(r.uv);
            int created = mesh.vertex(p.get(r.position), r.normal < 0 ? fallback : n.get(r.normal), t[0], t[1], RenderColor.WHITE);
            vertices.put(key, created); return created;
        }
    }
}
