/*
 * Loads OBJ models, and the MTL materials they name, from client resource packs and shares one
 * parsed copy per identifier among all holders. obj registers a holder in a reference-counted
 * cache and returns a WorldModelRef at once. Each cached Shared reads the text on the client
 * thread and parses it on a two-thread pool, exposing the result as a future. release drops the
 * entry when the last holder lets go. A reload listener, registered once by bootstrap, restarts
 * loading for every cached model after a resource reload.
 */
package com.lannonia.api.world;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;

/** Loads shared immutable OBJ/MTL models asynchronously from resource packs. */
public final class WorldModels {
    /**
     * Cap on the size of each OBJ or MTL file read; read fails on anything larger.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Cap on "v" lines per OBJ; parse fails once the count passes it.
     */
    private static final int MAX_VERTICES = 2_000_000;
    private static final int MAX_FACES = 2_000_000;
    /**
     * One Shared per identifier; entries are created in obj and removed in release, both through
     * compute so the count and the entry change together.
     */
    private static final ConcurrentHashMap<Identifier, Shared> CACHE = new ConcurrentHashMap<>();
    /**
     * Parsing runs on these daemon threads so large models stay off the client thread and cannot
     * keep the JVM alive on exit.
     */
    private static final ExecutorService PARSER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "renderlib-obj-parser");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile only so the flag can be read across threads; the check and set happen inside the
     * synchronized bootstrap, so the listener is registered once.
     */
    private static volatile boolean bootstrapped;

    private WorldModels() {
    }

    static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // After a resource reload the mesh cache and VFX backend are reset first, then every
        // cached model starts a fresh load against the new packs.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                Renderlib.id("world_models"), new ResourceManagerReloadListener() {
                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        WorldMeshes.clearCache();
                        WorldVfxBackend.resourceReload();
                        CACHE.values().forEach(Shared::reload);
                    }
                });
    }

    /** Requests a shared model. Never blocks the client thread. */
    public static WorldModelRef obj(Identifier id) {
        // Checks the id before bootstrap and before touching the cache, so a bad path never
        // creates a cache entry.
        validateId(id);
        bootstrap();
        // Creates the Shared on first request, which starts its load, and adds one reference per
        // call; two calls for the same id share one entry with a count of 2.
        Shared shared = CACHE.compute(id, (key, current) -> {
            if (current == null) current = new Shared(key);
            current.references.incrementAndGet();
            return current;
        });
        return new WorldModelRef(id, shared);
    }

    static void retry(Identifier id, Shared shared) {
        // Reloads only if this Shared is still the cached one, so a retry through a ref whose
        // entry was already released starts no load.
        if (CACHE.get(id) == shared) shared.reload();
    }

    static void release(Identifier id, Shared shared) {
        // compute makes counting down and removing one atomic step with obj, and a newer Shared for
        // the same id stays untouched.
        CACHE.compute(id, (key, current) ->
                shared.references.decrementAndGet() <= 0 && current == shared ? null : current);
    }

    private static void validateId(Identifier id) {
        Objects.requireNonNull(id, "id");
        String path = id.getPath();
        // Only ".obj" paths without "..", backslashes or a leading slash get through;
        // "models/a/../b.obj" is rejected.
        if (!path.endsWith(".obj") || path.contains("..") || path.contains("\\") || path.startsWith("/")) {
            throw new IllegalArgumentException("unsafe OBJ resource path: " + id);
        }
    }

    /**
     * Load state for one model id: a reference count, the current future and the error of the
     * latest load.
     */
    static final class Shared {
        final Identifier id;
        final AtomicInteger references = new AtomicInteger();
        private volatile CompletableFuture<WorldModel> future;
        private volatile Throwable failure;
        /**
         * Increased by each reload; a load may record its failure only if no newer reload has
         * started since.
         */
        private volatile int generation;

        Shared(Identifier id) {
            this.id = id;
            reload();
        }

        CompletableFuture<WorldModel> future() {
            return future;
        }

        Throwable failure() {
            return failure;
        }

        /**
         * Each call starts a new load and replaces future, so callers must reread future() after a
         * reload.
         */
        synchronized void reload() {
            // Cleared at once so a new load does not report the previous load's error while it
            // runs.
            failure = null;
            int current = ++generation;
            CompletableFuture<SourceBundle> source = new CompletableFuture<>();
            Minecraft client = Minecraft.getInstance();
            // Resources are read in a task handed to the client's executor; the text then goes to
            // the parser pool through source.
            client.execute(() -> {
                try {
                    source.complete(loadSources(client.getResourceManager(), id));
                } catch (Throwable error) {
                    source.completeExceptionally(error);
                }
            });
            future = source.thenApplyAsync(WorldModels::parse, PARSER)
                    .whenComplete((model, error) -> {
                        synchronized (this) {
                            // An older load finishing after a newer reload started leaves failure
                            // alone; a success stores null, since unwrap(null) is null.
                            if (generation == current) failure = unwrap(error);
                        }
                    });
        }
    }

    private record VertexRef(int position, int uv, int normal) {
    }

    private static final class PartBuilder {
        final String name;
        final WorldMaterial material;
        final WorldMesh.Builder mesh = WorldMesh.builder();

        PartBuilder(String name, WorldMaterial material) {
            this.name = name;
            this.material = material;
        }

        /**
         * Adds one triangle; corners with no normal index get the face normal from (b - a) x (c -
         * a), so their winding sets which side it faces.
         */
        void triangle(VertexRef a, VertexRef b, VertexRef c,
                      List<Vec3> p, List<float[]> uv, List<Vec3> n) {
            Vec3 computed = p.get(b.position).subtract(p.get(a.position))
                    .cross(p.get(c.position).subtract(p.get(a.position)))
                    .normalize();
            int ia = vertex(a, computed, p, uv, n);
            int ib = vertex(b, computed, p, uv, n);
            int ic = vertex(c, computed, p, uv, n);
            mesh.triangle(ia, ib, ic);
        }

        int vertex(VertexRef r, Vec3 fallback, List<Vec3> p,
                   List<float[]> uv, List<Vec3> n) {
            // A corner without a UV index gets (0, 0); every vertex gets white as its color.
            float[] t = r.uv < 0 ? new float[]{0f, 0f} : uv.get(r.uv);
            return mesh.vertex(p.get(r.position),
                    r.normal < 0 ? fallback : n.get(r.normal),
                    t[0], t[1], RenderColor.WHITE);
        }
    }

    private record SourceBundle(Identifier id, String obj, Map<String, String> mtls) {
    }

    /**
     * Reads the OBJ, then every file named on an "mtllib" line (keyword matched in any case),
     * resolved next to the OBJ; the rest of the line is taken as one file name.
     */
    private static SourceBundle loadSources(ResourceManager manager, Identifier id) throws IOException {
        String obj = read(manager, id);
        Map<String, String> mtls = new HashMap<>();
        for (String raw : obj.split("\\R")) {
            String line = raw.trim();
            if (line.toLowerCase(Locale.ROOT).startsWith("mtllib ")) {
                String name = line.substring(7).trim();
                // For "models/ship/hull.obj" and "mtllib hull.mtl" this resolves to
                // "models/ship/hull.mtl" in the same namespace.
                Identifier material = relative(id, name, ".mtl");
                mtls.put(name, read(manager, material));
            }
        }
        return new SourceBundle(id, obj, Map.copyOf(mtls));
    }

    private static String read(ResourceManager manager, Identifier id) throws IOException {
        // A missing resource becomes an IOException, which fails the model's future.
        try (InputStream stream = manager.getResource(id)
                .orElseThrow(() -> new IOException("Missing model resource " + id)).open()) {
            // Reads one byte past the cap so a file of exactly 16 MiB passes while any larger one
            // is detected without reading it all.
            byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) throw new IOException("Model resource exceeds 16 MiB: " + id);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Resolves value against the directory of base and requires the result to end with extension;
     * colons are refused so the name cannot switch namespace.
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
     * Parses OBJ text into one part per group and material pair, in order of first use, each with
     * its own mesh; model bounds are the union of the part bounds.
     */
    private static WorldModel parse(SourceBundle source) {
        Map<String, WorldMaterial> materials = parseMaterials(source);
        ArrayList<Vec3> positions = new ArrayList<>();
        ArrayList<Vec3> normals = new ArrayList<>();
        ArrayList<float[]> uvs = new ArrayList<>();
        LinkedHashMap<String, PartBuilder> parts = new LinkedHashMap<>();
        String group = "default";
        String materialName = "default";
        int faces = 0;
        // "\R" splits on any line break, so CRLF and LF files parse alike.
        for (String raw : source.obj.split("\\R")) {
            String line = strip(raw);
            if (line.isEmpty()) continue;
            String[] p = line.split("\\s+");
            switch (p[0]) {
                case "v" -> {
                    require(p, 4, line);
                    positions.add(vec(p, 1));
                    if (positions.size() > MAX_VERTICES) throw new IllegalArgumentException("OBJ vertex limit exceeded");
                }
                case "vn" -> {
                    require(p, 4, line);
                    normals.add(vec(p, 1));
                }
                case "vt" -> {
                    require(p, 3, line);
                    // V is flipped, so a "vt 0.3 0.25" line stores (0.3, 0.75).
                    uvs.add(new float[]{number(p[1]), 1f - number(p[2])});
                }
                // "o" and "g" both set the part name, and a bare "g" goes back to "default".
                case "g", "o" -> group = p.length > 1 ? p[1] : "default";
                case "usemtl" -> materialName = p.length > 1 ? p[1] : "default";
                case "f" -> {
                    if (p.length < 4) throw new IllegalArgumentException("face has fewer than 3 vertices: " + line);
                    if (++faces > MAX_FACES) throw new IllegalArgumentException("OBJ face limit exceeded");
                    // The NUL separator keeps pairs distinct, so group "a b" with material "c"
                    // never shares a key with group "a" and material "b c".
                    String key = group + "\0" + materialName;
                    PartBuilder part = parts.get(key);
                    if (part == null) {
                        // An unknown or missing material name falls back to WorldMaterial.DEFAULT
                        // and does not fail the parse.
                        part = new PartBuilder(group, materials.getOrDefault(materialName, WorldMaterial.DEFAULT));
                        parts.put(key, part);
                    }
                    // Indices resolve against counts seen so far, so negative indices count back
                    // from the latest vertex.
                    VertexRef first = ref(p[1], positions.size(), uvs.size(), normals.size());
                    VertexRef previous = ref(p[2], positions.size(), uvs.size(), normals.size());
                    // Fan triangulation: "f 1 2 3 4" gives triangles (1,2,3) and (1,3,4).
                    for (int i = 3; i < p.length; i++) {
                        VertexRef next = ref(p[i], positions.size(), uvs.size(), normals.size());
                        part.triangle(first, previous, next, positions, uvs, normals);
                        previous = next;
                    }
                }
                default -> {
                    // Unsupported non-geometry statements are ignored deliberately.
                }
            }
        }
        // A file with vertices but no faces passes and gives a model with no parts and zero-size
        // bounds at the origin.
        if (parts.isEmpty() && positions.isEmpty()) {
            throw new IllegalArgumentException("OBJ contains no geometry: " + source.id);
        }
        ArrayList<WorldModel.Part> result = new ArrayList<>();
        WorldBounds bounds = null;
        for (PartBuilder builder : parts.values()) {
            WorldMesh mesh = builder.mesh.build();
            result.add(new WorldModel.Part(builder.name, mesh, builder.material));
            bounds = bounds == null ? mesh.bounds() : bounds.union(mesh.bounds());
        }
        return new WorldModel(result,
                bounds == null ? new WorldBounds(Vec3.ZERO, Vec3.ZERO) : bounds);
    }

    /**
     * The fixed identifier only sets the namespace and directory for texture paths; parseMaterials
     * ignores the "test.mtl" key, so the OBJ's mtllib name does not matter.
     */
    static WorldModel parseObjForTests(String obj, String mtl) {
        Map<String, String> materials = mtl == null ? Map.of()
                : Map.of("test.mtl", mtl);
        return parse(new SourceBundle(
                Identifier.fromNamespaceAndPath("render-lib", "models/test.obj"), obj, materials));
    }

    /**
     * Folds every MTL file into one map by material name; a later definition of the same name
     * replaces an earlier one.
     */
    private static Map<String, WorldMaterial> parseMaterials(SourceBundle source) {
        Map<String, WorldMaterial> result = new HashMap<>();
        for (Map.Entry<String, String> entry : source.mtls.entrySet()) {
            String name = null;
            RenderColor color = RenderColor.WHITE;
            float opacity = 1f;
            Identifier texture = null;
            for (String raw : entry.getValue().split("\\R")) {
                String line = strip(raw);
                String[] p = line.split("\\s+");
                if (p.length == 0) continue;
                switch (p[0]) {
                    case "newmtl" -> {
                        // A material is stored when the next "newmtl" starts, and the last one
                        // after the loop, so statements before the first "newmtl" are dropped.
                        if (name != null) result.put(name, material(color, opacity, texture));
                        name = p.length > 1 ? p[1] : "default";
                        color = RenderColor.WHITE;
                        opacity = 1f;
                        texture = null;
                    }
                    case "Kd" -> {
                        if (p.length >= 4) color = RenderColor.rgb(
                                number(p[1]), number(p[2]), number(p[3]));
                    }
                    case "d" -> {
                        if (p.length >= 2) opacity = number(p[1]);
                    }
                    case "Tr" -> {
                        // "Tr" is transparency, so "Tr 0.25" gives opacity 0.75; of "d" and "Tr",
                        // the line that comes last wins.
                        if (p.length >= 2) opacity = 1f - number(p[1]);
                    }
                    case "map_Kd" -> {
                        // Only the last token is used, so options before the file name, such as
                        // "-bm 1", are skipped.
                        if (p.length >= 2) texture = relativeTexture(source.id, p[p.length - 1]);
                    }
                    default -> {
                        // Other MTL statements are ignored.
                    }
                }
            }
            if (name != null) result.put(name, material(color, opacity, texture));
        }
        return result;
    }

    private static WorldMaterial material(RenderColor color, float opacity,
                                          Identifier texture) {
        // Any opacity below 1 switches to alpha blending; 1 or more stays opaque.
        return WorldMaterial.builder()
                .color(color)
                .opacity(opacity)
                .texture(texture)
                .blendMode(opacity < 1f ? WorldBlendMode.ALPHA : WorldBlendMode.OPAQUE)
                .build();
    }

    /**
     * Like relative but with no extension check, and resolved against the OBJ's directory, not the
     * MTL's.
     */
    private static Identifier relativeTexture(Identifier base, String value) {
        if (value.contains("..") || value.contains("\\") || value.startsWith("/") || value.contains(":")) {
            throw new IllegalArgumentException("unsafe texture path: " + value);
        }
        int slash = base.getPath().lastIndexOf('/');
        return Identifier.fromNamespaceAndPath(
                base.getNamespace(),
                (slash < 0 ? "" : base.getPath().substring(0, slash + 1)) + value);
    }

    private static String strip(String value) {
        // Everything from the first '#' is dropped, even inside a name.
        int comment = value.indexOf('#');
        return (comment < 0 ? value : value.substring(0, comment)).trim();
    }

    private static void require(String[] p, int count, String line) {
        if (p.length < count) throw new IllegalArgumentException("malformed OBJ line: " + line);
    }

    private static Vec3 vec(String[] p, int at) {
        return new Vec3(number(p[at]), number(p[at + 1]), number(p[at + 2]));
    }

    private static float number(String value) {
        // Float.parseFloat accepts "NaN" and "Infinity", so the finite check is needed to refuse
        // them.
        float result = Float.parseFloat(value);
        if (!Float.isFinite(result)) throw new IllegalArgumentException("non-finite OBJ number");
        return result;
    }

    private static VertexRef ref(String text, int pc, int tc, int nc) {
        // The -1 limit keeps empty fields, so "3//5" splits into ["3", "", "5"]: position 3, no
        // UV, normal 5.
        String[] p = text.split("/", -1);
        int position = index(p[0], pc);
        int uv = p.length > 1 && !p[1].isEmpty() ? index(p[1], tc) : -1;
        int normal = p.length > 2 && !p[2].isEmpty() ? index(p[2], nc) : -1;
        return new VertexRef(position, uv, normal);
    }

    private static int index(String value, int size) {
        int raw = Integer.parseInt(value);
        // OBJ indices start at 1 and negatives count from the end: with size 3, raw 1 gives 0 and
        // raw -1 gives 2; raw 0 gives -1 and fails.
        int index = raw < 0 ? size + raw : raw - 1;
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("OBJ index out of range: " + raw);
        }
        return index;
    }

    private static Throwable unwrap(Throwable error) {
        if (error == null) return null;
        // Unwraps one level so the stored failure is the cause carried by a wrapper from an async
        // stage.
        return error.getCause() == null ? error : error.getCause();
    }
}
