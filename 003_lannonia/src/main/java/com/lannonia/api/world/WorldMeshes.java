/*
 * Builds indexed triangle meshes for box, plane, billboard, sphere, cylinder, cone and ring-sector
 * primitives, and builds camera-facing ribbon meshes for stroked paths. Primitive meshes are
 * memoized in one process-wide least-recently-used cache keyed by sealed records of their
 * parameters, while ribbons are rebuilt on every call. Each primitive method passes its counts
 * through WorldGeometryLimits and turns its doubles into exact bit keys with number. It then hands
 * a builder lambda to cached, which runs the lambda only on a miss and while holding the cache
 * lock. Stroking flows from ribbon to addRibbonSegment to addSolidSegment, with addJoin and disc
 * filling corners and caps.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

final class WorldMeshes {
    /**
     * Upper bound on the number of cached meshes; exceeding it evicts the least recently used
     * entries just like exceeding the weight budget.
     */
    private static final int MAX_ENTRIES = 2_048;
    /**
     * Budget of 32 MiB in the estimated bytes that meshWeight assigns, summed over all cached
     * meshes.
     */
    private static final long MAX_WEIGHT = 32L * 1024L * 1024L;
    /**
     * The third constructor argument true makes the map access-ordered, so each successful get
     * moves its entry to the end and iteration starts at the least recently used mesh.
     */
    private static final Map<PrimitiveKey, CacheEntry>
            CACHE = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Running sum of the CacheEntry weights currently in CACHE; it is guarded by the CACHE lock
     * and must be adjusted on every put, eviction and clear to stay equal to that sum.
     */
    private static long cacheWeight;

    private WorldMeshes() {
    }

    /**
     * Box centred on the origin with full extents x, y and z, so box(2, 4, 6) spans -1..1, -2..2
     * and -3..3. Every face gets its own four vertices, which keeps normals flat per face.
     */
    static WorldMesh box(double x, double y, double z) {
        return cached(new BoxKey(number(x), number(y), number(z)), () -> {
            double hx = x / 2.0;
            double hy = y / 2.0;
            double hz = z / 2.0;
            WorldMesh.Builder builder = WorldMesh.builder();
            face(builder, new Vec3(-hx, -hy, -hz), new Vec3(-hx, hy, -hz),
                    new Vec3(hx, hy, -hz), new Vec3(hx, -hy, -hz),
                    new Vec3(0.0, 0.0, -1.0));
            face(builder, new Vec3(hx, -hy, hz), new Vec3(hx, hy, hz),
                    new Vec3(-hx, hy, hz), new Vec3(-hx, -hy, hz),
                    new Vec3(0.0, 0.0, 1.0));
            face(builder, new Vec3(-hx, hy, -hz), new Vec3(-hx, hy, hz),
                    new Vec3(hx, hy, hz), new Vec3(hx, hy, -hz),
                    new Vec3(0.0, 1.0, 0.0));
            face(builder, new Vec3(-hx, -hy, hz), new Vec3(-hx, -hy, -hz),
                    new Vec3(hx, -hy, -hz), new Vec3(hx, -hy, hz),
                    new Vec3(0.0, -1.0, 0.0));
            face(builder, new Vec3(-hx, -hy, hz), new Vec3(-hx, hy, hz),
                    new Vec3(-hx, hy, -hz), new Vec3(-hx, -hy, -hz),
                    new Vec3(-1.0, 0.0, 0.0));
            face(builder, new Vec3(hx, -hy, -hz), new Vec3(hx, hy, -hz),
                    new Vec3(hx, hy, hz), new Vec3(hx, -hy, hz),
                    new Vec3(1.0, 0.0, 0.0));
            return builder.build();
        });
    }

    /**
     * Flat quad in the XZ plane at y = 0 facing +Y, with width along X and height along Z.
     */
    static WorldMesh plane(double width, double height) {
        return cached(new PlaneKey(number(width), number(height)), () -> {
            WorldMesh.Builder builder = WorldMesh.builder();
            double x = width / 2.0;
            double z = height / 2.0;
            face(builder, new Vec3(-x, 0.0, z), new Vec3(x, 0.0, z),
                    new Vec3(x, 0.0, -z), new Vec3(-x, 0.0, -z),
                    new Vec3(0.0, 1.0, 0.0));
            return builder.build();
        });
    }

    /**
     * Quad in the XY plane at z = 0 facing +Z, with width along X and height along Y.
     */
    static WorldMesh billboard(double width, double height) {
        return cached(new BillboardKey(number(width), number(height)), () -> {
            WorldMesh.Builder builder = WorldMesh.builder();
            double x = width / 2.0;
            double y = height / 2.0;
            face(builder, new Vec3(-x, -y, 0.0), new Vec3(x, -y, 0.0),
                    new Vec3(x, y, 0.0), new Vec3(-x, y, 0.0),
                    new Vec3(0.0, 0.0, 1.0));
            return builder.build();
        });
    }

    /**
     * UV sphere in which ring index y runs from the +Y pole (theta 0) to the -Y pole (theta pi).
     * The seam column x = segmentCount repeats the position of x = 0 but carries u = 1, so the
     * texture does not wrap backwards.
     */
    static WorldMesh sphere(double radius, int rings, int segments) {
        int ringCount = WorldGeometryLimits.segments(rings, 3);
        int segmentCount = WorldGeometryLimits.segments(segments, 6);
        // Checks the vertex total on every call before the cache is consulted; the long multiply
        // keeps huge counts from overflowing int. For example, 3 rings and 6 segments give 4 * 7 =
        // 28 vertices.
        WorldGeometryLimits.vertices((long) (ringCount + 1) * (segmentCount + 1));
        return cached(
                new SphereKey(number(radius), ringCount, segmentCount),
                () -> {
                    WorldMesh.Builder builder = WorldMesh.builder();
                    // Records each vertex's builder index by ring and segment so that the triangle
                    // pass can share vertices between neighbouring cells.
                    int[][] grid = new int[ringCount + 1][segmentCount + 1];
                    for (int y = 0; y <= ringCount; y++) {
                        double theta = Math.PI * y / ringCount;
                        double sy = Math.cos(theta);
                        double sr = Math.sin(theta);
                        for (int x = 0; x <= segmentCount; x++) {
                            double phi = Math.TAU * x / segmentCount;
                            // Unit vector from the centre, which serves as the normal; scaling it
                            // by radius gives the position.
                            Vec3 normal = new Vec3(
                                    Math.cos(phi) * sr,
                                    sy,
                                    Math.sin(phi) * sr);
                            grid[y][x] = builder.vertex(
                                    normal.scale(radius), normal,
                                    (float) x / segmentCount,
                                    (float) y / ringCount,
                                    RenderColor.WHITE);
                        }
                    }
                    // Splits each cell into two triangles along the a–c diagonal. In the pole
                    // rows, all vertices of a ring sit at one point, so one triangle per cell
                    // there has zero area.
                    for (int y = 0; y < ringCount; y++) {
                        for (int x = 0; x < segmentCount; x++) {
                            int a = grid[y][x];
                            int c = grid[y + 1][x + 1];
                            builder.triangle(a, c, grid[y + 1][x])
                                    .triangle(a, grid[y][x + 1], c);
                        }
                    }
                    return builder.build();
                });
    }

    /**
     * Cylinder centred on the origin and spanning y from -h to +h. Each side segment has four
     * vertices whose normals point radially, and v runs from 1 at the bottom to 0 at the top.
     */
    static WorldMesh cylinder(double radius, double height, int segments, boolean capped) {
        int segmentCount = WorldGeometryLimits.segments(segments, 3);
        return cached(
                new CylinderKey(number(radius), number(height), segmentCount, capped),
                () -> {
                    WorldMesh.Builder builder = WorldMesh.builder();
                    double h = height / 2.0;
                    for (int i = 0; i < segmentCount; i++) {
                        double startAngle = Math.TAU * i / segmentCount;
                        double endAngle = Math.TAU * (i + 1) / segmentCount;
                        Vec3 bottomStart = new Vec3(Math.cos(startAngle) * radius, -h, Math.sin(startAngle) * radius);
                        Vec3 bottomEnd = new Vec3(Math.cos(endAngle) * radius, -h, Math.sin(endAngle) * radius);
                        Vec3 topEnd = new Vec3(bottomEnd.x, h, bottomEnd.z);
                        Vec3 topStart = new Vec3(bottomStart.x, h, bottomStart.z);
                        Vec3 normalStart = new Vec3(Math.cos(startAngle), 0.0, Math.sin(startAngle));
                        Vec3 normalEnd = new Vec3(Math.cos(endAngle), 0.0, Math.sin(endAngle));
                        int vertex0 = builder.vertex(bottomStart, normalStart, (float) i / segmentCount, 1.0f, RenderColor.WHITE);
                        int vertex1 = builder.vertex(bottomEnd, normalEnd, (float) (i + 1) / segmentCount, 1.0f, RenderColor.WHITE);
                        int vertex2 = builder.vertex(topEnd, normalEnd, (float) (i + 1) / segmentCount, 0.0f, RenderColor.WHITE);
                        int vertex3 = builder.vertex(topStart, normalStart, (float) i / segmentCount, 0.0f, RenderColor.WHITE);
                        builder.quad(vertex0, vertex3, vertex2, vertex1);
                        // Each cap is built one wedge per segment, and each wedge gets its own
                        // centre vertex, so a capped cylinder uses 10 vertices per segment against
                        // 4 when uncapped.
                        if (capped) {
                            triFan(builder, new Vec3(0.0, -h, 0.0), bottomStart, bottomEnd, new Vec3(0.0, -1.0, 0.0));
                            // The top wedge lists topEnd before topStart, the reverse of the
                            // bottom wedge's order, so the two caps wind opposite ways to match
                            // their opposite normals.
                            triFan(builder, new Vec3(0.0, h, 0.0), topEnd, topStart, new Vec3(0.0, 1.0, 0.0));
                        }
                    }
                    return builder.build();
                });
    }

    /**
     * Cone with its base at y = -h and its apex at +h. Each side triangle has its own three
     * vertices sharing one face normal, so the facets shade flat, and the tip's u sits midway
     * between the segment's two u values.
     */
    static WorldMesh cone(double radius, double height, int segments, boolean capped) {
        int segmentCount = WorldGeometryLimits.segments(segments, 3);
        return cached(
                new ConeKey(number(radius), number(height), segmentCount, capped),
                () -> {
                    WorldMesh.Builder builder = WorldMesh.builder();
                    double h = height / 2.0;
                    Vec3 tip = new Vec3(0.0, h, 0.0);
                    for (int i = 0; i < segmentCount; i++) {
                        double startAngle = Math.TAU * i / segmentCount;
                        double endAngle = Math.TAU * (i + 1) / segmentCount;
                        Vec3 bottomStart = new Vec3(Math.cos(startAngle) * radius, -h, Math.sin(startAngle) * radius);
                        Vec3 bottomEnd = new Vec3(Math.cos(endAngle) * radius, -h, Math.sin(endAngle) * radius);
                        // The cross product of the edge toward the tip with the base edge,
                        // normalized, gives the facet's normal.
                        Vec3 normal = tip.subtract(bottomStart).cross(bottomEnd.subtract(bottomStart)).normalize();
                        int v0 = builder.vertex(bottomStart, normal, (float) i / segmentCount, 1.0f, RenderColor.WHITE);
                        int v1 = builder.vertex(bottomEnd, normal, (float) (i + 1) / segmentCount, 1.0f, RenderColor.WHITE);
                        int vt = builder.vertex(tip, normal, (float) (i + 0.5) / segmentCount, 0.0f, RenderColor.WHITE);
                        builder.triangle(v0, vt, v1);
                        if (capped) {
                            triFan(builder, new Vec3(0.0, -h, 0.0), bottomStart, bottomEnd, new Vec3(0.0, -1.0, 0.0));
                        }
                    }
                    return builder.build();
                });
    }

    /**
     * Flat annular sector in the XZ plane at y = 0, with angles in radians where cos maps to X and
     * sin maps to Z. Segments divide the sweep and radial bands divide the radius, and every cell
     * is an independent face with full 0..1 texture coordinates.
     */
    static WorldMesh circle(double inner, double outer, double start, double sweep, int segments) {
        int segmentCount = WorldGeometryLimits.segments(segments, 3);
        return cached(
                new CircleKey(number(inner), number(outer), number(start), number(sweep), segmentCount),
                () -> {
                    WorldMesh.Builder builder = WorldMesh.builder();
                    // Uses eight bands only when inner < outer. For example, inner 0 and outer 4
                    // give bands 0.5 wide, and the innermost band's two inner corners coincide at
                    // the centre.
                    int radialBands = inner < outer ? 8 : 1;
                    for (int band = 0; band < radialBands; band++) {
                        double innerBand = inner + (outer - inner) * band / radialBands;
                        double outerBand = inner + (outer - inner) * (band + 1) / radialBands;
                        for (int i = 0; i < segmentCount; i++) {
                            double startAngle = start + sweep * i / segmentCount;
                            double endAngle = start + sweep * (i + 1) / segmentCount;
                            Vec3 outerStart = new Vec3(Math.cos(startAngle) * outerBand, 0.0, Math.sin(startAngle) * outerBand);
                            Vec3 outerEnd = new Vec3(Math.cos(endAngle) * outerBand, 0.0, Math.sin(endAngle) * outerBand);
                            Vec3 innerStart = new Vec3(Math.cos(startAngle) * innerBand, 0.0, Math.sin(startAngle) * innerBand);
                            Vec3 innerEnd = new Vec3(Math.cos(endAngle) * innerBand, 0.0, Math.sin(endAngle) * innerBand);
                            face(builder, innerStart, innerEnd, outerEnd, outerStart, new Vec3(0.0, 1.0, 0.0));
                        }
                    }
                    return builder.build();
                });
    }

    /**
     * Lookup, build, insert and eviction all run under one lock, so a slow factory blocks every
     * other caller. A hit returns the stored mesh and refreshes its recency, and a miss always
     * returns the fresh mesh even if eviction has just removed it again.
     */
    private static WorldMesh cached(PrimitiveKey key, Supplier<WorldMesh> factory) {
        synchronized (CACHE) {
            CacheEntry existing = CACHE.get(key);
            if (existing != null) {
                return existing.mesh();
            }
            WorldMesh mesh = factory.get();
            long weight = meshWeight(mesh);
            // The key was just found absent, so put never replaces an entry whose weight would
            // need subtracting.
            CACHE.put(key, new CacheEntry(mesh, weight));
            cacheWeight += weight;
            // Access-ordered map: the first entry is the least recently used one.
            while (CACHE.size() > MAX_ENTRIES || cacheWeight > MAX_WEIGHT) {
                // This is the least recently used entry. If a new mesh alone weighs more than
                // MAX_WEIGHT, the loop removes everything including that mesh and stops with
                // cacheWeight at 0.
                Map.Entry<PrimitiveKey, CacheEntry> eldest =
                        CACHE.entrySet().iterator().next();
                CACHE.remove(eldest.getKey());
                cacheWeight -= eldest.getValue().weight();
            }
            return mesh;
        }
    }

    /**
     * Resets the weight together with the map so the running sum matches the now-empty cache.
     */
    static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
            cacheWeight = 0L;
        }
    }

    static int cachedMeshCount() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }

    static long cachedMeshWeight() {
        synchronized (CACHE) {
            return cacheWeight;
        }
    }

    /**
     * Estimates memory use as 128 fixed bytes plus 36 per vertex plus 4 per index. For example, a
     * mesh with 24 vertices and 36 indices weighs 128 + 864 + 144 = 1136.
     */
    private static long meshWeight(WorldMesh mesh) {
        return 128L + mesh.vertexCount() * 36L
                + mesh.indexCount() * 4;
    }

    // Maps 0.0 and -0.0 to the same key component.
    private static long number(double value) {
        // Rejects NaN and infinities, so every key component comes from a finite value.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("mesh parameters must be finite");
        }
        // Exact bit patterns are compared, so values differing only in the last bit produce
        // separate cache entries.
        return value == 0.0 ? 0L : Double.doubleToLongBits(value);
    }

    /**
     * Record equality covers every field, and records of different types are never equal, so
     * plane(2, 3) and billboard(2, 3) occupy separate cache entries.
     */
    private sealed interface PrimitiveKey permits BoxKey, PlaneKey, BillboardKey,
            SphereKey, CylinderKey, ConeKey, CircleKey {
    }

    private record BoxKey(long x, long y, long z) implements PrimitiveKey {
    }

    private record PlaneKey(long width, long height) implements PrimitiveKey {
    }

    private record BillboardKey(long width, long height) implements PrimitiveKey {
    }

    /**
     * The counts stored here come after WorldGeometryLimits, so requests that map to the same
     * counts share one mesh.
     */
    private record SphereKey(long radius, int rings, int segments) implements PrimitiveKey {
    }

    private record CylinderKey(long radius, long height, int segments, boolean capped)
            implements PrimitiveKey {
    }

    private record ConeKey(long radius, long height, int segments, boolean capped)
            implements PrimitiveKey {
    }

    private record CircleKey(long inner, long outer, long start, long sweep, int segments)
            implements PrimitiveKey {
    }

    /**
     * The weight is stored with the mesh so eviction subtracts exactly what insertion added.
     */
    private record CacheEntry(WorldMesh mesh, long weight) {
    }

    /**
     * Returns an empty mesh when there are fewer than two points or the stroke is disabled.
     * Otherwise each point is transformed when used, and a closed path adds a segment from the
     * last point back to the first.
     */
    static WorldMesh ribbon(List<Vec3> source, WorldTransform transform,
            WorldRenderContext context, WorldStroke stroke, boolean closed) {
        if (source.size() < 2 || !stroke.enabled()) {
            return WorldMesh.builder().build();
        }
        WorldMesh.Builder builder =
                new WorldMesh.Builder(context.cameraPosition(), transform);
        if (source.size() > 65_536) {
            throw new IllegalArgumentException(
                    "stroke path point limit exceeded");
        }
        float[] pattern = stroke.dashPattern();
        double travelled = 0.0;
        // A one-element array shared by every addRibbonSegment call, so the dash iteration limit
        // counts over the whole path rather than per segment.
        int[] work = {0};
        // An open path of n points has n - 1 segments, and a closed one has n, with the last
        // segment wrapping to point 0 through the modulo.
        int count = closed ? source.size() : source.size() - 1;
        for (int i = 0; i < count; i++) {
            Vec3 startPoint = transform.transformPoint(source.get(i));
            Vec3 endPoint = transform.transformPoint(
                    source.get((i + 1) % source.size()));
            // Adding each segment's advance to travelled carries the dash phase across segments,
            // so a dash that is cut off at a corner continues on the next segment.
            travelled += addRibbonSegment(builder, startPoint, endPoint,
                    context, stroke, pattern, travelled, work);
        }
        // Joins are added only for solid strokes. An open path joins interior points 1..n-2, and a
        // closed path joins every point, with previous wrapping around.
        if (pattern.length == 0) {
            int first = closed ? 0 : 1;
            int last = closed ? source.size() : source.size() - 1;
            for (int i = first; i < last; i++) {
                Vec3 previous = transform.transformPoint(
                        source.get((i - 1 + source.size()) % source.size()));
                Vec3 center = transform.transformPoint(
                        source.get(i % source.size()));
                Vec3 next = transform.transformPoint(
                        source.get((i + 1) % source.size()));
                addJoin(builder, previous, center, next, context, stroke);
            }
        }
        return builder.build();
    }

    /**
     * Returns how far the path advanced, in the units that travelled uses. A segment shorter than
     * 1e-6 draws nothing and advances nothing.
     */
    private static double addRibbonSegment(WorldMesh.Builder builder, Vec3 start,
            Vec3 end, WorldRenderContext context, WorldStroke stroke,
            float[] pattern, double travelled, int[] work) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.000_001) {
            return 0.0;
        }
        if (pattern.length == 0) {
            addSolidSegment(builder, start, end, context, stroke);
            return length;
        }
        Vec3 midpoint = start.add(end).scale(0.5);
        // In PIXELS mode, pattern entries are pixels and are converted to world units using the
        // pixel size at the segment midpoint. The 1e-6 floor keeps the cycle above zero.
        double unitScale = stroke.widthMode() == WorldWidthMode.PIXELS
                ? Math.max(0.000_001,
                        context.pixelsToWorld(midpoint, 1.0f))
                : 1.0;
        double cycle = 0.0;
        for (float value : pattern) {
            cycle += value * unitScale;
        }
        // The double modulo keeps the phase in [0, cycle) even for negative offsets. For example,
        // with pattern {4, 2}, scale 1 and travelled 5, the phase is 5; the loop below moves to
        // gap 1 with phase 1, cursor starts at -1, the gap ends at 1, and a dash is drawn from 1
        // to 5.
        double phase = (((stroke.dashOffset() + travelled) * unitScale) % cycle
                + cycle) % cycle;
        int dash = 0;
        // Stopping at the last entry leaves any remaining phase inside that entry.
        while (dash < pattern.length - 1
                && phase >= pattern[dash] * unitScale) {
            phase -= pattern[dash] * unitScale;
            dash++;
        }
        double cursor = -phase;
        while (cursor < length) {
            // Limits loop iterations over the whole ribbon, so dashes that are tiny relative to
            // the path length fail instead of producing unbounded geometry.
            if (++work[0] > 65_536) {
                throw new IllegalArgumentException(
                        "stroke dash work exceeds 65536");
            }
            double next = cursor + pattern[dash % pattern.length]
                    * unitScale;
            // Even pattern indices are dashes and odd ones are gaps. Each dash is clipped to [0,
            // length] before it is drawn.
            if ((dash & 1) == 0 && next > 0.0 && cursor < length) {
                double from = Math.max(0.0, cursor);
                double to = Math.min(length, next);
                addSolidSegment(builder, start.add(delta.scale(from / length)),
                        start.add(delta.scale(to / length)), context, stroke);
            }
            cursor = next;
            dash++;
        }
        // Dividing by unitScale keeps travelled in pattern units in PIXELS mode, because the phase
        // calculation multiplies by unitScale again. In world mode unitScale is 1, so this returns
        // the plain length.
        return length / unitScale;
    }

    /**
     * Draws one camera-facing quad for a segment. Endpoints whose depth along the camera's forward
     * axis is at most 0.05 are pulled forward to that depth, and a segment with both ends that
     * near draws nothing.
     */
    private static void addSolidSegment(WorldMesh.Builder builder, Vec3 start,
            Vec3 end, WorldRenderContext context, WorldStroke stroke) {
        Vec3 forward = context.cameraForward();
        double startDepth = start.subtract(context.cameraPosition())
                .dot(forward);
        double endDepth = end.subtract(context.cameraPosition())
                .dot(forward);
        double near = 0.05;
        if (startDepth <= near && endDepth <= near) {
            return;
        }
        if (startDepth <= near) {
            // This is the fraction of the segment at which depth reaches near; for example, depths
            // -1 and 3 give t = 1.05 / 4 = 0.2625. The depths straddle near, so the denominator is
            // never zero.
            double t = (near - startDepth) / (endDepth - startDepth);
            start = start.add(end.subtract(start).scale(t));
        } else if (endDepth <= near) {
            double t = (near - startDepth) / (endDepth - startDepth);
            end = start.add(end.subtract(start).scale(t));
        }
        Vec3 direction = end.subtract(start);
        double length = direction.length();
        if (length < 0.000_001) {
            return;
        }
        direction = direction.scale(1.0 / length);
        Vec3 midpoint = start.add(end).scale(0.5);
        Vec3 view = context.cameraPosition().subtract(midpoint);
        // A side vector perpendicular to both the segment and the line of sight turns the ribbon
        // to face the camera. If the segment points along the view, world up is used instead, and
        // world X is used if that is parallel too.
        Vec3 side = direction.cross(view);
        if (side.lengthSqr() < 0.000_000_01) {
            side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.lengthSqr() < 0.000_000_01) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        float width = stroke.widthMode() == WorldWidthMode.PIXELS
                ? context.pixelsToWorld(midpoint, stroke.width())
                : stroke.width();
        side = side.normalize().scale(width * 0.5);
        // SQUARE lengthens both ends by half the width, ROUND adds a disc at each end, and any
        // other cap ends flush.
        if (stroke.cap() == WorldLineCap.SQUARE) {
            Vec3 extend = direction.scale(width * 0.5);
            start = start.subtract(extend);
            end = end.add(extend);
        }
        Vec3 normal = side.cross(direction).normalize();
        // u runs along the segment and v runs across it.
        int startLeft = builder.vertex(start.subtract(side), normal, 0.0f,
                0.0f, RenderColor.WHITE);
        int endLeft = builder.vertex(end.subtract(side), normal, 1.0f, 0.0f,
                RenderColor.WHITE);
        int endRight = builder.vertex(end.add(side), normal, 1.0f, 1.0f,
                RenderColor.WHITE);
        int startRight = builder.vertex(start.add(side), normal, 0.0f, 1.0f,
                RenderColor.WHITE);
        builder.quad(startLeft, startRight, endRight, endLeft);
        if (stroke.cap() == WorldLineCap.ROUND) {
            disc(builder, start, side, direction, width * 0.5, normal);
            disc(builder, end, side, direction, width * 0.5, normal);
        }
    }

    /**
     * Fills the corner where two adjacent solid segments meet. It does nothing when either
     * neighbouring segment is shorter than 1e-4 or when a segment points along the line of sight.
     */
    private static void addJoin(WorldMesh.Builder builder, Vec3 previous,
            Vec3 center, Vec3 next, WorldRenderContext context,
            WorldStroke stroke) {
        Vec3 in = center.subtract(previous);
        Vec3 out = next.subtract(center);
        if (in.lengthSqr() < 0.000_000_01 || out.lengthSqr() < 0.000_000_01) {
            return;
        }
        in = in.normalize();
        out = out.normalize();
        Vec3 view = context.cameraPosition().subtract(center);
        if (view.lengthSqr() < 0.000_000_01) {
            // When the camera sits exactly on the point, the reversed camera forward stands in as
            // the view direction.
            view = context.cameraForward().scale(-1.0);
        }
        view = view.normalize();
        float width = stroke.widthMode() == WorldWidthMode.PIXELS
                ? context.pixelsToWorld(center, stroke.width())
                : stroke.width();
        double radius = width * 0.5;
        Vec3 sideIn = in.cross(view);
        Vec3 sideOut = out.cross(view);
        if (sideIn.lengthSqr() < 0.000_000_01
                || sideOut.lengthSqr() < 0.000_000_01) {
            return;
        }
        sideIn = sideIn.normalize().scale(radius);
        sideOut = sideOut.normalize().scale(radius);
        if (stroke.join() == WorldLineJoin.ROUND) {
            // A ROUND join is a full disc of half the width lying in the view plane.
            disc(builder, center, sideIn, view.cross(sideIn), radius, view);
            return;
        }
        // The sign of the bend around the view axis decides which pair of ribbon edges the wedge
        // connects. Both side vectors flip together, so the wedge always runs between matching
        // edges.
        double turn = in.cross(out).dot(view);
        if (turn < 0.0) {
            sideIn = sideIn.scale(-1.0);
            sideOut = sideOut.scale(-1.0);
        }
        int middle = builder.vertex(center, view, 0.5f, 0.5f, RenderColor.WHITE);
        int leftCorner = builder.vertex(center.add(sideIn), view, 0.0f, 0.0f,
                RenderColor.WHITE);
        int rightCorner = builder.vertex(center.add(sideOut), view, 1.0f, 0.0f,
                RenderColor.WHITE);
        if (stroke.join() == WorldLineJoin.BEVEL) {
            // A BEVEL join is one triangle from the point to the two edge corners.
            builder.triangle(middle, leftCorner, rightCorner);
            return;
        }
        // Any other join value builds a miter. If the two sides cancel, as when the path folds
        // straight back, there is no bisector and a bevel triangle is used instead.
        Vec3 sum = sideIn.add(sideOut);
        if (sum.lengthSqr() < 0.000_000_01) {
            builder.triangle(middle, leftCorner, rightCorner);
            return;
        }
        Vec3 miter = sum.normalize();
        double denominator = Math.abs(miter.dot(sideOut.normalize()));
        // The miter length is radius / cos of the angle between the bisector and a side, capped at
        // 4 * radius. For example, a 90° turn gives cos 45° ≈ 0.707 and a length of about 1.414 *
        // radius.
        double length = Math.min(radius * 4.0,
                denominator < 0.000_1 ? radius : radius / denominator);
        int tip = builder.vertex(center.add(miter.scale(length)), view, 0.5f,
                1.0f, RenderColor.WHITE);
        builder.triangle(middle, leftCorner, tip)
                .triangle(middle, tip, rightCorner);
    }

    /**
     * Both axes are normalized and rescaled, so only their directions matter. The rim loop makes
     * 13 vertices, the last repeating the first position, and with the centre vertex they form 12
     * triangles.
     */
    private static void disc(WorldMesh.Builder builder, Vec3 center, Vec3 side,
            Vec3 along, double radius, Vec3 normal) {
        Vec3 sideScaled = side.normalize().scale(radius);
        Vec3 alongScaled = along.normalize().scale(radius);
        int middle = builder.vertex(center, normal, 0.5f, 0.5f,
                RenderColor.WHITE);
        int previous = -1;
        int first = -1;
        for (int i = 0; i <= 12; i++) {
            double angle = Math.TAU * i / 12.0;
            Vec3 p = center.add(sideScaled.scale(Math.cos(angle)))
                    .add(alongScaled.scale(Math.sin(angle)));
            int vertex = builder.vertex(p, normal,
                    (float) (0.5 + 0.5 * Math.cos(angle)),
                    (float) (0.5 + 0.5 * Math.sin(angle)), RenderColor.WHITE);
            if (i == 0) {
                first = vertex;
            } else {
                builder.triangle(middle, previous, vertex);
            }
            previous = vertex;
        }
    }

    /**
     * Adds four new vertices sharing one normal, with texture coordinates (0,1), (1,1), (1,0) and
     * (0,0) in argument order, then passes them to quad in that same order.
     */
    private static void face(WorldMesh.Builder builder, Vec3 first, Vec3 second,
            Vec3 third, Vec3 fourth, Vec3 normal) {
        int v0 = builder.vertex(first, normal, 0.0f, 1.0f, RenderColor.WHITE);
        int v1 = builder.vertex(second, normal, 1.0f, 1.0f, RenderColor.WHITE);
        int v2 = builder.vertex(third, normal, 1.0f, 0.0f, RenderColor.WHITE);
        int v3 = builder.vertex(fourth, normal, 0.0f, 0.0f, RenderColor.WHITE);
        builder.quad(v0, v1, v2, v3);
    }

    /**
     * Adds one triangle with three fresh vertices, including a new centre vertex each time;
     * cylinder and cone caps are built one wedge per segment this way.
     */
    private static void triFan(WorldMesh.Builder builder, Vec3 center, Vec3 first, Vec3 second, Vec3 normal) {
        int v0 = builder.vertex(center, normal, 0.5f, 0.5f, RenderColor.WHITE);
        int v1 = builder.vertex(first, normal, 1.0f, 0.0f, RenderColor.WHITE);
        int v2 = builder.vertex(second, normal, 0.0f, 0.0f, RenderColor.WHITE);
        builder.triangle(v0, v1, v2);
    }
}
