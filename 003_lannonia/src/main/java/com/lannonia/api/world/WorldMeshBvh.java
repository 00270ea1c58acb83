/*
 * Casts rays against triangle meshes for mesh draw commands, using a bounding-volume tree built
 * once per mesh and kept in a shared LRU cache. intersect maps the world ray into the mesh's
 * unscaled local space, fetches or builds the tree through cached, walks it with hit, and maps the
 * nearest hit normal back to world space. The cache and its byte total are static and touched only
 * inside methods synchronized on the class.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class WorldMeshBvh {
    static final int MAX_CACHE_ENTRIES = 256;
    static final long MAX_CACHE_BYTES = 16L * 1024L * 1024L;

    // Access-ordered so the first key is always the least recently used mesh.
    private static final LinkedHashMap<WorldMesh, WorldMeshBvh> CACHE = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Sum of estimateBytes over the meshes currently in CACHE, kept in step by cached and reset by
     * clearCache.
     */
    private static long cacheBytes;
    private final WorldMesh mesh;
    private final Node root;

    private WorldMeshBvh(WorldMesh mesh) {
        this.mesh = mesh;
        List<Integer> triangles = new ArrayList<>(mesh.triangleCount());
        for (int i = 0; i < mesh.triangleCount(); i++) {
            triangles.add(i);
        }
        this.root = build(triangles);
    }

    /**
     * Returns null when any scale axis is near zero, when the mesh has no triangles, or when
     * nothing is hit within maximum.
     */
    static Hit intersect(final WorldDrawCommand.Mesh command, final Vec3 origin, final Vec3 direction, final double maximum) {
        WorldTransform transform = command.transform();
        Vec3 scale = transform.scale();
        if (Math.abs(scale.x) < 1.0e-12 || Math.abs(scale.y) < 1.0e-12 || Math.abs(scale.z) < 1.0e-12) {
            return null;
        }
        Quaternionf inverse = transform.rotation().invert();
        Vector3f localOrigin = new Vector3f(
            (float) (origin.x - transform.translation().x),
            (float) (origin.y - transform.translation().y),
            (float) (origin.z - transform.translation().z)
        );
        Vector3f localDirection = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z);
        inverse.transform(localOrigin);
        inverse.transform(localDirection);
        Vec3 localScaledOrigin = new Vec3(localOrigin.x / scale.x, localOrigin.y / scale.y, localOrigin.z / scale.z);
        // Origin and direction are divided by the same scale, so a local point origin +
        // t·direction maps back to the world point at the same t; the returned distance is
        // therefore in world ray units and comparable with maximum even though direction is not
        // normalized.
        Vec3 localScaledDirection = new Vec3(localDirection.x / scale.x, localDirection.y / scale.y, localDirection.z / scale.z);

        WorldMeshBvh bvh = cached(command.mesh());
        LocalHit hit = bvh.hit(bvh.root, localScaledOrigin, localScaledDirection, maximum, null);
        if (hit == null) {
            return null;
        }
        // Normals transform by the inverse scale before rotating back into world space.
        Vec3 normal = hit.normal;
        Vector3f worldNormal = new Vector3f(
            (float) (normal.x / scale.x),
            (float) (normal.y / scale.y),
            (float) (normal.z / scale.z)
        );
        transform.rotation().transform(worldNormal);
        return new Hit(hit.distance, new Vec3(worldNormal.x, worldNormal.y, worldNormal.z).normalize(), hit.triangle);
    }

    /**
     * A mesh whose estimate alone exceeds MAX_CACHE_BYTES is built and returned but never stored,
     * so it is rebuilt on every call.
     */
    private static synchronized WorldMeshBvh cached(WorldMesh mesh) {
        WorldMeshBvh existing = CACHE.get(mesh);
        if (existing != null) {
            return existing;
        }
        WorldMeshBvh created = new WorldMeshBvh(mesh);
        long weight = estimateBytes(mesh);
        if (weight > MAX_CACHE_BYTES) {
            return created;
        }
        // Evicts least recently used meshes until one more entry fits under both the count limit
        // and the byte limit.
        while (!CACHE.isEmpty() && (CACHE.size() >= MAX_CACHE_ENTRIES || cacheBytes + weight > MAX_CACHE_BYTES)) {
            WorldMesh removed = CACHE.keySet().iterator().next();
            CACHE.remove(removed);
            cacheBytes -= estimateBytes(removed);
        }
        CACHE.put(mesh, created);
        cacheBytes += weight;
        return created;
    }

    /**
     * Rough memory weight of a mesh and its tree; for example, 3 vertices, 3 indices and 1
     * triangle give 256 + 108 + 12 + 128 = 504 bytes.
     */
    private static long estimateBytes(final WorldMesh mesh) {
        return 256L
            + (long) mesh.vertexCount() * 36L
            + (long) mesh.indexCount() * 4L
            + (long) mesh.triangleCount() * 128L;
    }

    static synchronized void clearCache() {
        CACHE.clear();
        cacheBytes = 0L;
    }

    static synchronized int cacheSize() {
        return CACHE.size();
    }

    static synchronized long cacheBytes() {
        return cacheBytes;
    }

    /**
     * Nodes with 12 or fewer triangles become leaves; an empty list yields null, which hit treats
     * as a miss.
     */
    private Node build(final List<Integer> triangles) {
        if (triangles.isEmpty()) {
            return null;
        }
        WorldBounds bounds = triangleBounds(triangles.getFirst());
        for (int i = 1; i < triangles.size(); i++) {
            bounds = bounds.union(triangleBounds(triangles.get(i)));
        }
        if (triangles.size() <= 12) {
            return new Node(bounds, List.copyOf(triangles), null, null);
        }
        // Split at the median along the longest axis of the bounds.
        Vec3 extents = bounds.max().subtract(bounds.min());
        // Ties favour x over y over z.
        int axis = extents.x >= extents.y && extents.x >= extents.z ? 0 : extents.y >= extents.z ? 1 : 2;
        // Sorting reorders this list in place, so each child gets its own copy of its half below.
        triangles.sort(Comparator.comparingDouble(triangle -> axis(triangleBounds(triangle).center(), axis)));
        // With 25 triangles the halves hold 12 and 13; the 12 become a leaf and the 13 split again
        // into 6 and 7.
        int mid = triangles.size() / 2;
        return new Node(
            bounds,
            List.of(),
            build(new ArrayList<>(triangles.subList(0, mid))),
            build(new ArrayList<>(triangles.subList(mid, triangles.size())))
        );
    }

    private LocalHit hit(final Node node, final Vec3 origin, final Vec3 direction, final double maximum, LocalHit best) {
        // The box test is bounded by the best distance found so far, so subtrees that cannot hold
        // a nearer hit are skipped.
        if (node == null || !WorldBroadPhaseTree.hitBox(node.bounds, origin, direction, best == null ? maximum : best.distance)) {
            return best;
        }
        // Only leaves have a non-empty triangle list; inner nodes carry List.of() and recurse into
        // both children.
        if (!node.triangles.isEmpty()) {
            for (int triangle : node.triangles) {
                LocalHit found = triangle(triangle, origin, direction);
                if (found != null && found.distance <= maximum && (best == null || found.distance < best.distance)) {
                    best = found;
                }
            }
            return best;
        }
        // Both children are always visited when their boxes pass; the nearer-hit pruning comes
        // from passing best down.
        best = hit(node.left, origin, direction, maximum, best);
        return hit(node.right, origin, direction, maximum, best);
    }

    // Möller–Trumbore ray/triangle intersection.
    private LocalHit triangle(final int triangle, final Vec3 origin, final Vec3 direction) {
        Vec3 a = vertex(mesh.index(triangle * 3));
        Vec3 b = vertex(mesh.index(triangle * 3 + 1));
        Vec3 c = vertex(mesh.index(triangle * 3 + 2));
        Vec3 edge1 = b.subtract(a);
        Vec3 edge2 = c.subtract(a);
        Vec3 p = direction.cross(edge2);
        double det = edge1.dot(p);
        // A determinant near zero means the ray is parallel to the triangle's plane, and also
        // catches zero-area triangles before their normal is normalized.
        if (Math.abs(det) < 1.0e-10) {
            return null;
        }
        double inv = 1.0 / det;
        Vec3 t = origin.subtract(a);
        double u = t.dot(p) * inv;
        // u and v are barycentric coordinates; the hit lies inside the triangle only when both are
        // non-negative and sum to at most 1.
        if (u < 0.0 || u > 1.0) {
            return null;
        }
        Vec3 q = t.cross(edge1);
        double v = direction.dot(q) * inv;
        if (v < 0.0 || u + v > 1.0) {
            return null;
        }
        double distance = edge2.dot(q) * inv;
        // Negative distances are intersections behind the ray origin.
        if (distance < 0.0) {
            return null;
        }
        // The normal follows the winding a, b, c and is not flipped toward the ray.
        return new LocalHit(distance, edge1.cross(edge2).normalize(), triangle);
    }

    private WorldBounds triangleBounds(final int triangle) {
        Vec3 a = vertex(mesh.index(triangle * 3));
        Vec3 b = vertex(mesh.index(triangle * 3 + 1));
        Vec3 c = vertex(mesh.index(triangle * 3 + 2));
        return new WorldBounds(
            new Vec3(Math.min(a.x, Math.min(b.x, c.x)), Math.min(a.y, Math.min(b.y, c.y)), Math.min(a.z, Math.min(b.z, c.z))),
            new Vec3(Math.max(a.x, Math.max(b.x, c.x)), Math.max(a.y, Math.max(b.y, c.y)), Math.max(a.z, Math.max(b.z, c.z)))
        );
    }

    /**
     * Takes a vertex number as read from mesh.index and reads its coordinates.
     */
    private Vec3 vertex(final int value) {
        return new Vec3(mesh.x(value), mesh.y(value), mesh.z(value));
    }

    private static double axis(final Vec3 value, final int axis) {
        return axis == 0 ? value.x : axis == 1 ? value.y : value.z;
    }

    private record LocalHit(double distance, Vec3 normal, int triangle) {}

    /**
     * Distance along the world ray, unit world-space normal, and triangle number within the mesh.
     */
    record Hit(double distance, Vec3 normal, int triangle) {}

    private record Node(WorldBounds bounds, List<Integer> triangles, Node left, Node right) {}
}
