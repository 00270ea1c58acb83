/*
 * Builds triangle meshes for boxes, planes, billboards, spheres, cylinders, cones, flat ring
 * sectors and stroked polylines through WorldMesh.Builder, with the face, triFan and disc helpers
 * emitting the vertices and index triangles. Each shape generator wraps its work in cached, which
 * keys the request by a record of its bit-exact parameters and keeps the result in one shared
 * least-recently-used map, bounded both by entry count and by an estimated byte weight. ribbon
 * bypasses the cache because its output depends on the camera: it splits each polyline edge into
 * dashes, clips them to a near depth, widens them into camera-facing quads and adds caps and
 * joins.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

/** Cached generators for world-space mesh primitives. */
final class WorldMeshes {
    /**
     * Upper bound on cached meshes; cached evicts until both this and MAX_WEIGHT hold.
     */
    private static final int MAX_ENTRIES = 2_048;
    /**
     * Upper bound, 32 MiB, on the sum of meshWeight estimates across all cached meshes.
     */
    private static final long MAX_WEIGHT = 32L * 1024L * 1024L;
    /**
     * The third constructor argument, true, makes iteration order least-recently-accessed first,
     * so both get and put refresh an entry and the iterator's first entry is the eviction victim.
     * Every access synchronizes on this map.
     */
    private static final Map<PrimitiveKey, CacheEntry> CACHE = new LinkedHashMap<>(128, 0.75F, true);
    /**
     * Running sum of the weight field of every entry in CACHE. It is changed only while holding
     * the CACHE lock, alongside the matching put, remove or clear.
     */
    private static long cacheWeight;

    private WorldMeshes() {}

    /**
     * Arguments are full edge lengths centred on the origin. Each of the six faces carries its own
     * four vertices and an axis-aligned normal, so edges stay hard-shaded.
     */
    static WorldMesh box(double x, double y, double z) {
        return cached(new BoxKey(number(x), number(y), number(z)), () -> {
            double hx = x / 2.0;
            double hy = y / 2.0;
            double hz = z / 2.0;
            WorldMesh.Builder b = WorldMesh.builder();
            face(b, new Vec3(-hx, -hy, -hz), new Vec3(-hx, hy, -hz), new Vec3(hx, hy, -hz), new Vec3(hx, -hy, -hz), new Vec3(0, 0, -1));
            face(b, new Vec3(hx, -hy, hz), new Vec3(hx, hy, hz), new Vec3(-hx, hy, hz), new Vec3(-hx, -hy, hz), new Vec3(0, 0, 1));
            face(b, new Vec3(-hx, hy, -hz), new Vec3(-hx, hy, hz), new Vec3(hx, hy, hz), new Vec3(hx, hy, -hz), new Vec3(0, 1, 0));
            face(b, new Vec3(-hx, -hy, hz), new Vec3(-hx, -hy, -hz), new Vec3(hx, -hy, -hz), new Vec3(hx, -hy, hz), new Vec3(0, -1, 0));
            face(b, new Vec3(-hx, -hy, hz), new Vec3(-hx, hy, hz), new Vec3(-hx, hy, -hz), new Vec3(-hx, -hy, -hz), new Vec3(-1, 0, 0));
            face(b, new Vec3(hx, -hy, -hz), new Vec3(hx, hy, -hz), new Vec3(hx, hy, hz), new Vec3(hx, -hy, hz), new Vec3(1, 0, 0));
            return b.build();
        });
    }

    /**
     * Lies in the XZ plane at y = 0 with normal +Y; height is measured along Z.
     */
    static WorldMesh plane(double width, double height) {
        return cached(new PlaneKey(number(width), number(height)), () -> {
        WorldMesh.Builder b = WorldMesh.builder();
        double x = width / 2.0;
        double z = height / 2.0;
        face(
            b,
            new Vec3(-x, 0.0, z),
            new Vec3(x, 0.0, z),
            new Vec3(x, 0.0, -z),
            new Vec3(-x, 0.0, -z),
            new Vec3(0.0, 1.0, 0.0));
        return b.build();
        });
    }

    /**
     * Lies in the XY plane at z = 0 with normal +Z, centred on the origin.
     */
    static WorldMesh billboard(double width, double height) {
        return cached(new BillboardKey(number(width), number(height)), () -> {
        WorldMesh.Builder b = WorldMesh.builder();
        double x = width / 2.0;
        double y = height / 2.0;
        face(b, new Vec3(-x, -y, 0), new Vec3(x, -y, 0), new Vec3(x, y, 0), new Vec3(-x, y, 0), new Vec3(0, 0, 1));
        return b.build();
        });
    }

    /**
     * Counts are clamped before the key is built, so rings of 1 and of 3 share one cache entry.
     */
    static WorldMesh sphere(double radius, int rings, int segments) {
        int ringCount = Math.max(3, rings);
        int segmentCount = Math.max(6, segments);
        return cached(new SphereKey(number(radius), ringCount, segmentCount), () -> {
        WorldMesh.Builder b = WorldMesh.builder();
        // Grid of vertex indices with one extra row and column: the last column repeats the first
        // position so u runs fully from 0 to 1 across the seam. For rings 3 and segments 6 that is
        // 4 by 7, or 28 vertices.
        int[][] v = new int[ringCount + 1][segmentCount + 1];
        for (int y = 0; y <= ringCount; ++y) {
            double theta = Math.PI * y / ringCount;
            double sy = Math.cos(theta);
            double sr = Math.sin(theta);
            for (int x = 0; x <= segmentCount; ++x) {
                double phi = Math.PI * 2.0 * x / segmentCount;
                // The unit-sphere point doubles as the normal; scaling it by radius gives the
                // position.
                Vec3 n = new Vec3(Math.cos(phi) * sr, sy, Math.sin(phi) * sr);
                v[y][x] = b.vertex(n.scale(radius), n, (float) x / segmentCount, (float) y / ringCount, RenderColor.WHITE);
            }
        }
        // Each grid cell becomes two triangles, so rings 3 and segments 6 give 18 cells and 36
        // triangles, including degenerate ones at the poles where a whole row shares one point.
        for (int y = 0; y < ringCount; ++y)
            for (int x = 0; x < segmentCount; ++x) {
                int a = v[y][x];
                int c = v[y + 1][x + 1];
                b.triangle(a, c, v[y + 1][x]).triangle(a, v[y][x + 1], c);
            }
        return b.build();
        });
    }

    /**
     * The side is built one segment at a time with four fresh vertices per segment. Radial normals
     * na and nb shade the wall smoothly even though no vertices are shared.
     */
    static WorldMesh cylinder(double radius, double height, int segments, boolean capped) {
        int segmentCount = Math.max(3, segments);
        return cached(new CylinderKey(number(radius), number(height), segmentCount, capped), () -> {
        WorldMesh.Builder b = WorldMesh.builder();
        double h = height / 2.0;
        for (int i = 0; i < segmentCount; ++i) {
            double a = Math.PI * 2.0 * i / segmentCount;
            double n = Math.PI * 2.0 * (i + 1) / segmentCount;
            Vec3 p0 = new Vec3(Math.cos(a) * radius, -h, Math.sin(a) * radius);
            Vec3 p1 = new Vec3(Math.cos(n) * radius, -h, Math.sin(n) * radius);
            Vec3 p2 = new Vec3(p1.x, h, p1.z);
            Vec3 p3 = new Vec3(p0.x, h, p0.z);
            Vec3 na = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 nb = new Vec3(Math.cos(n), 0.0, Math.sin(n));
            int i0 = b.vertex(p0, na, (float) i / segmentCount, 1.0F, RenderColor.WHITE);
            int i1 = b.vertex(p1, nb, (float) (i + 1) / segmentCount, 1.0F, RenderColor.WHITE);
            int i2 = b.vertex(p2, nb, (float) (i + 1) / segmentCount, 0.0F, RenderColor.WHITE);
            int i3 = b.vertex(p3, na, (float) i / segmentCount, 0.0F, RenderColor.WHITE);
            b.quad(i0, i3, i2, i1);
            // Each cap is laid down as one triangle per segment, each with its own centre vertex,
            // rather than as one shared fan.
            if (capped) {
                triFan(b, new Vec3(0.0, -h, 0.0), p0, p1, new Vec3(0.0, -1.0, 0.0));
                triFan(b, new Vec3(0.0, h, 0.0), p2, p3, new Vec3(0.0, 1.0, 0.0));
            }
        }
        return b.build();
        });
    }

    /**
     * The tip sits at +height/2 and the base ring at -height/2.
     */
    static WorldMesh cone(double radius, double height, int segments, boolean capped) {
        int segmentCount = Math.max(3, segments);
        return cached(new ConeKey(number(radius), number(height), segmentCount, capped), () -> {
        WorldMesh.Builder b = WorldMesh.builder();
        double h = height / 2.0;
        Vec3 tip = new Vec3(0.0, h, 0.0);
        for (int i = 0; i < segmentCount; ++i) {
            double a = Math.PI * 2.0 * i / segmentCount;
            double n = Math.PI * 2.0 * (i + 1) / segmentCount;
            Vec3 p0 = new Vec3(Math.cos(a) * radius, -h, Math.sin(a) * radius);
            Vec3 p1 = new Vec3(Math.cos(n) * radius, -h, Math.sin(n) * radius);
            // One flat normal per side triangle comes from the cross product of two of its edges,
            // so all three of its vertices share it and the cone looks faceted.
            Vec3 normal = tip.subtract(p0).cross(p1.subtract(p0)).normalize();
            int v0 = b.vertex(p0, normal, (float) i / segmentCount, 1.0F, RenderColor.WHITE);
            int v1 = b.vertex(p1, normal, (float) (i + 1) / segmentCount, 1.0F, RenderColor.WHITE);
            // Each tip copy takes the u midway between its two base vertices.
            int vt = b.vertex(tip, normal, (float) (i + 0.5) / segmentCount, 0.0F, RenderColor.WHITE);
            b.triangle(v0, vt, v1);
            if (capped) triFan(b, new Vec3(0.0, -h, 0.0), p0, p1, new Vec3(0.0, -1.0, 0.0));
        }
        return b.build();
        });
    }

    /**
     * start and sweep are angles in radians fed to cos and sin. The ring lies in the XZ plane with
     * normal +Y.
     */
    static WorldMesh circle(double inner, double outer, double start, double sweep, int segments) {
        int segmentCount = Math.max(3, segments);
        return cached(new CircleKey(number(inner), number(outer), number(start), number(sweep), segmentCount), () -> {
        WorldMesh.Builder b = WorldMesh.builder();
        // When inner is below outer the ring is cut into eight radial bands. For inner 1 and outer
        // 2 each band is 0.125 wide. Otherwise one band spans inner to outer as given.
        int radialBands = inner < outer ? 8 : 1;
        for (int band = 0; band < radialBands; ++band) {
        double innerBand = inner + (outer - inner) * band / radialBands;
        double outerBand = inner + (outer - inner) * (band + 1) / radialBands;
        for (int i = 0; i < segmentCount; ++i) {
            double a = start + sweep * i / segmentCount;
            double n = start + sweep * (i + 1) / segmentCount;
            Vec3 o0 = new Vec3(Math.cos(a) * outerBand, 0.0, Math.sin(a) * outerBand);
            Vec3 o1 = new Vec3(Math.cos(n) * outerBand, 0.0, Math.sin(n) * outerBand);
            Vec3 i0 = new Vec3(Math.cos(a) * innerBand, 0.0, Math.sin(a) * innerBand);
            Vec3 i1 = new Vec3(Math.cos(n) * innerBand, 0.0, Math.sin(n) * innerBand);
            // One quad per angular step per band, so a full ring with 16 segments yields 8 × 16 =
            // 128 quads.
            face(b, i0, i1, o1, o0, new Vec3(0.0, 1.0, 0.0));
            }
        }
        return b.build();
        });
    }

    /**
     * Both lookup and construction run under the CACHE lock, so a given key is built once, but the
     * factory runs while other callers wait.
     */
    private static WorldMesh cached(PrimitiveKey key, Supplier<WorldMesh> factory) {
        synchronized (CACHE) {
            CacheEntry existing = CACHE.get(key);
            if (existing != null) return existing.mesh();
            WorldMesh mesh = factory.get();
            long weight = meshWeight(mesh);
            CACHE.put(key, new CacheEntry(mesh, weight));
            cacheWeight += weight;
            // Eviction removes the least-recently-used entries. If a single new mesh alone weighs
            // more than MAX_WEIGHT, it is itself evicted, yet it is still returned to this caller.
            while (CACHE.size() > MAX_ENTRIES || cacheWeight > MAX_WEIGHT) {
                Map.Entry<PrimitiveKey, CacheEntry> eldest = CACHE.entrySet().iterator().next();
                CACHE.remove(eldest.getKey());
                cacheWeight -= eldest.getValue().weight();
            }
            return mesh;
        }
    }

    /**
     * Drops every entry and resets the weight together under the lock, keeping cacheWeight equal
     * to the sum of the remaining weights.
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
     * Estimate: 128 bytes of fixed overhead, 36 per vertex and 4 per index. A box's 24 vertices
     * alone contribute 864.
     */
    private static long meshWeight(WorldMesh mesh) {
        return 128L + mesh.vertexCount() * 36L + mesh.indexCount() * Integer.BYTES;
    }

    /**
     * Turns a parameter into an exact key component. NaN and infinities throw before any mesh is
     * built. 0.0 and -0.0 have different bit patterns, so both are mapped to 0 to share an entry.
     */
    private static long number(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("mesh parameters must be finite");
        return value == 0.0 ? 0L : Double.doubleToLongBits(value);
    }

    /**
     * Sealed so that every key type is a record with value equality, which the LinkedHashMap
     * lookup depends on.
     */
    private sealed interface PrimitiveKey
        permits BoxKey, PlaneKey, BillboardKey, SphereKey, CylinderKey, ConeKey, CircleKey {}

    private record BoxKey(long x, long y, long z) implements PrimitiveKey {}

    private record PlaneKey(long width, long height) implements PrimitiveKey {}

    private record BillboardKey(long width, long height) implements PrimitiveKey {}

    private record SphereKey(long radius, int rings, int segments) implements PrimitiveKey {}

    private record CylinderKey(long radius, long height, int segments, boolean capped)
        implements PrimitiveKey {}

    private record ConeKey(long radius, long height, int segments, boolean capped)
        implements PrimitiveKey {}

    private record CircleKey(long inner, long outer, long start, long sweep, int segments)
        implements PrimitiveKey {}

    /**
     * Keeps the weight computed at insertion so eviction subtracts exactly what was added.
     */
    private record CacheEntry(WorldMesh mesh, long weight) {}

    /**
     * Returns an empty mesh for fewer than two points or a disabled stroke. Open paths draw size-1
     * edges and closed ones wrap with one more: four points give three or four segments.
     */
    static WorldMesh ribbon(List<Vec3> source, WorldTransform transform, WorldRenderContext context,
        WorldStroke stroke, boolean closed) {
        if (source.size() < 2 || !stroke.enabled()) return WorldMesh.builder().build();
        WorldMesh.Builder b = WorldMesh.builder();
        int count = closed ? source.size() : source.size() - 1;
        for (int i = 0; i < count; ++i) {
            Vec3 a = transform.transformPoint(source.get(i));
            Vec3 c = transform.transformPoint(source.get((i + 1) % source.size()));
            addRibbonSegment(b, a, c, context, stroke);
        }
        // Joins are added only for solid strokes. Open paths get them at interior points 1 to
        // size-2; closed paths get them at every point, and the modulo wraps neighbours at index 0
        // and size-1.
        if (stroke.dashPattern().length == 0) {
            int first = closed ? 0 : 1;
            int last = closed ? source.size() : source.size() - 1;
            for (int i = first; i < last; ++i) {
                Vec3 previous = transform.transformPoint(source.get((i - 1 + source.size()) % source.size()));
                Vec3 center = transform.transformPoint(source.get(i % source.size()));
                Vec3 next = transform.transformPoint(source.get((i + 1) % source.size()));
                addJoin(b, previous, center, next, context, stroke);
            }
        }
        return b.build();
    }

    /**
     * Even pattern indices are drawn dashes and odd ones are gaps. Each segment restarts the
     * pattern from dashOffset, so dashes do not carry across vertices.
     */
    private static void addRibbonSegment(WorldMesh.Builder b, Vec3 start, Vec3 end,
        WorldRenderContext context, WorldStroke stroke) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 1.0E-6) return;
        float[] pattern = stroke.dashPattern();
        if (pattern.length == 0) {
            addSolidSegment(b, start, end, context, stroke);
            return;
        }
        Vec3 midpoint = start.add(end).scale(0.5);
        // In pixel mode pattern entries are pixels converted to world units at the segment
        // midpoint, floored at 1.0E-6. Otherwise they are already world units.
        double unitScale = stroke.widthMode() == WorldWidthMode.PIXELS
            ? Math.max(1.0E-6, context.pixelsToWorld(midpoint, 1.0F)) : 1.0;
        double cycle = 0.0;
        for (float value : pattern) cycle += value * unitScale;
        // Wraps the offset into [0, cycle) even when it is negative. For pattern [4, 2] and offset
        // -1, cycle 6 gives phase (-1 % 6 + 6) % 6 = 5.
        double phase = ((stroke.dashOffset() * unitScale) % cycle + cycle) % cycle;
        int dash = 0;
        // Skips whole pattern entries covered by the phase. Phase 5 passes entry 4, leaving phase
        // 1 at dash 1. The bound stops before the last entry, so the leftover phase always falls
        // within the chosen entry.
        while (dash < pattern.length - 1 && phase >= pattern[dash] * unitScale) {
            phase -= pattern[dash] * unitScale;
            dash++;
        }
        // Starting before zero lets the first dash be partial. Continuing the example, the gap
        // covers -1 to 1 and the dash of 4 is drawn from 1 to 5, clamped to the segment length.
        double cursor = -phase;
        while (cursor < length) {
            double next = cursor + pattern[dash % pattern.length] * unitScale;
            if ((dash & 1) == 0 && next > 0.0 && cursor < length) {
                double from = Math.max(0.0, cursor);
                double to = Math.min(length, next);
                addSolidSegment(b, start.add(delta.scale(from / length)),
                    start.add(delta.scale(to / length)), context, stroke);
            }
            cursor = next;
            dash++;
        }
    }

    /**
     * Widens one segment into a quad facing the camera, after clipping it against a plane 0.05
     * units in front of the camera along cameraForward.
     */
    private static void addSolidSegment(WorldMesh.Builder b, Vec3 start, Vec3 end,
        WorldRenderContext context, WorldStroke stroke) {
        Vec3 forward = context.cameraForward();
        double startDepth = start.subtract(context.cameraPosition()).dot(forward);
        double endDepth = end.subtract(context.cameraPosition()).dot(forward);
        double near = 0.05;
        // Both ends behind the near depth drops the segment. With one end behind, that end moves
        // to where depth equals near: depths -1 and 3 give t = (0.05 + 1) / 4 = 0.2625.
        if (startDepth <= near && endDepth <= near) return;
        if (startDepth <= near) {
            double t = (near - startDepth) / (endDepth - startDepth);
            start = start.add(end.subtract(start).scale(t));
        } else if (endDepth <= near) {
            double t = (near - startDepth) / (endDepth - startDepth);
            end = start.add(end.subtract(start).scale(t));
        }
        Vec3 direction = end.subtract(start);
        double length = direction.length();
        if (length < 1.0E-6) return;
        direction = direction.scale(1.0 / length);
        Vec3 midpoint = start.add(end).scale(0.5);
        Vec3 view = context.cameraPosition().subtract(midpoint);
        // The side direction is perpendicular to both the segment and the line to the camera, so
        // the quad faces the viewer. If those are parallel it falls back to crossing with +Y, then
        // to the X axis.
        Vec3 side = direction.cross(view);
        if (side.lengthSqr() < 1.0E-8) side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0);
        float width = stroke.widthMode() == WorldWidthMode.PIXELS
            ? context.pixelsToWorld(midpoint, stroke.width()) : stroke.width();
        side = side.normalize().scale(width * 0.5);
        // Square caps lengthen the segment by half the width at each end, after side has been
        // computed, so the quad widens by the same amount.
        if (stroke.cap() == WorldLineCap.SQUARE) {
            Vec3 extend = direction.scale(width * 0.5);
            start = start.subtract(extend);
            end = end.add(extend);
        }
        Vec3 normal = side.cross(direction).normalize();
        int a = b.vertex(start.subtract(side), normal, 0.0F, 0.0F, RenderColor.WHITE);
        int c = b.vertex(end.subtract(side), normal, 1.0F, 0.0F, RenderColor.WHITE);
        int d = b.vertex(end.add(side), normal, 1.0F, 1.0F, RenderColor.WHITE);
        int e = b.vertex(start.add(side), normal, 0.0F, 1.0F, RenderColor.WHITE);
        b.quad(a, e, d, c);
        // Round caps put a disc of half-width radius at each end, in the plane spanned by side and
        // direction.
        if (stroke.cap() == WorldLineCap.ROUND) {
            disc(b, start, side, direction, width * 0.5, normal);
            disc(b, end, side, direction, width * 0.5, normal);
        }
    }

    /**
     * Fills the gap at a vertex between two stroked segments. Zero-length neighbouring edges yield
     * no join. If the camera sits on the vertex, the view falls back to the reverse of
     * cameraForward.
     */
    private static void addJoin(WorldMesh.Builder b, Vec3 previous, Vec3 center, Vec3 next,
        WorldRenderContext context, WorldStroke stroke) {
        Vec3 in = center.subtract(previous);
        Vec3 out = next.subtract(center);
        if (in.lengthSqr() < 1.0E-8 || out.lengthSqr() < 1.0E-8) return;
        in = in.normalize();
        out = out.normalize();
        Vec3 view = context.cameraPosition().subtract(center);
        if (view.lengthSqr() < 1.0E-8) view = context.cameraForward().scale(-1.0);
        view = view.normalize();
        float width = stroke.widthMode() == WorldWidthMode.PIXELS
            ? context.pixelsToWorld(center, stroke.width()) : stroke.width();
        double radius = width * 0.5;
        Vec3 sideIn = in.cross(view);
        Vec3 sideOut = out.cross(view);
        if (sideIn.lengthSqr() < 1.0E-8 || sideOut.lengthSqr() < 1.0E-8) return;
        sideIn = sideIn.normalize().scale(radius);
        sideOut = sideOut.normalize().scale(radius);
        if (stroke.join() == WorldLineJoin.ROUND) {
            disc(b, center, sideIn, view.cross(sideIn), radius, view);
            return;
        }
        // The sign of the turn about the view axis decides which side of the bend the wedge sits
        // on. Flipping both side vectors moves the wedge to the other side.
        double turn = in.cross(out).dot(view);
        if (turn < 0.0) {
            sideIn = sideIn.scale(-1.0);
            sideOut = sideOut.scale(-1.0);
        }
        int middle = b.vertex(center, view, 0.5F, 0.5F, RenderColor.WHITE);
        int a = b.vertex(center.add(sideIn), view, 0.0F, 0.0F, RenderColor.WHITE);
        int c = b.vertex(center.add(sideOut), view, 1.0F, 0.0F, RenderColor.WHITE);
        if (stroke.join() == WorldLineJoin.BEVEL) {
            b.triangle(middle, a, c);
            return;
        }
        Vec3 sum = sideIn.add(sideOut);
        // Side vectors that cancel mean the path doubles straight back, so a bevel is used instead
        // of a miter.
        if (sum.lengthSqr() < 1.0E-8) {
            b.triangle(middle, a, c);
            return;
        }
        Vec3 miter = sum.normalize();
        double denominator = Math.abs(miter.dot(sideOut.normalize()));
        // The miter length is radius divided by the cosine between the miter and a side. A 90°
        // turn gives cos 0.7071 and length 1.414 × radius. The result is capped at 4 × radius, and
        // radius is used when the cosine is near zero.
        double length = Math.min(radius * 4.0, denominator < 1.0E-4 ? radius : radius / denominator);
        int tip = b.vertex(center.add(miter.scale(length)), view, 0.5F, 1.0F, RenderColor.WHITE);
        b.triangle(middle, a, tip).triangle(middle, tip, c);
    }

    /**
     * Builds a flat 12-triangle fan of the given radius in the plane of side and along, around a
     * shared centre vertex. Texture coordinates map the circle onto the unit square.
     */
    private static void disc(WorldMesh.Builder b, Vec3 center, Vec3 side, Vec3 along, double radius,
        Vec3 normal) {
        Vec3 s = side.normalize().scale(radius);
        Vec3 a = along.normalize().scale(radius);
        int middle = b.vertex(center, normal, 0.5F, 0.5F, RenderColor.WHITE);
        int previous = -1;
        int first = -1;
        // Thirteen rim vertices are made because the last one repeats the first position, closing
        // the fan without index wraparound.
        for (int i = 0; i <= 12; ++i) {
            double angle = Math.PI * 2.0 * i / 12.0;
            Vec3 p = center.add(s.scale(Math.cos(angle))).add(a.scale(Math.sin(angle)));
            int vertex = b.vertex(p, normal, (float) (0.5 + 0.5 * Math.cos(angle)),
                (float) (0.5 + 0.5 * Math.sin(angle)), RenderColor.WHITE);
            if (i == 0) first = vertex;
            else b.triangle(middle, previous, vertex);
            previous = vertex;
        }
    }

    /**
     * Adds four corner vertices with texture coordinates (0,1), (1,1), (1,0) and (0,0) in argument
     * order, joined as one quad. Callers supply corners in the winding they need.
     */
    private static void face(
        WorldMesh.Builder b,
        Vec3 a,
        Vec3 c,
        Vec3 d,
        Vec3 e,
        Vec3 normal) {
        int i0 = b.vertex(a, normal, 0.0F, 1.0F, RenderColor.WHITE);
        int i1 = b.vertex(c, normal, 1.0F, 1.0F, RenderColor.WHITE);
        int i2 = b.vertex(d, normal, 1.0F, 0.0F, RenderColor.WHITE);
        int i3 = b.vertex(e, normal, 0.0F, 0.0F, RenderColor.WHITE);
        b.quad(i0, i1, i2, i3);
    }

    /**
     * Adds exactly one triangle from a centre point and two rim points, each with its own new
     * vertices.
     */
    private static void triFan(WorldMesh.Builder b, Vec3 center, Vec3 a, Vec3 c, Vec3 normal) {
        int i0 = b.vertex(center, normal, 0.5F, 0.5F, RenderColor.WHITE);
        int i1 = b.vertex(a, normal, 1.0F, 0.0F, RenderColor.WHITE);
        int i2 = b.vertex(c, normal, 0.0F, 0.0F, RenderColor.WHITE);
        b.triangle(i0, i1, i2);
    }
}
