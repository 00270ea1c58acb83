/*
 * Holds a finished triangle mesh as flat, trimmed arrays of positions, normals, texture
 * coordinates, packed colors and indices, plus named submesh ranges and a bounding box. Geometry
 * goes in through Builder. vertex stores each vertex relative to the builder's origin and returns
 * its number; index, triangle and quad append indices; submesh records ranges. build checks that
 * every index and range fits before copying everything into the mesh. The package-private local
 * accessors map stored positions through an optional matrix, which the builder derives when it is
 * created with an authored transform.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

/** Immutable vertex and index buffers. */
public final class WorldMesh {

    /** Contiguous range rendered with one local {@link WorldMaterial} slot. */
    public record Submesh(String name, int firstIndex, int indexCount,
                          int materialSlot) {
        /**
         * Ranges must start and span on triangle boundaries, so firstIndex 3 with indexCount 6
         * covers exactly two triangles. Whether the range fits the index buffer is checked only by
         * Builder.build.
         */
        public Submesh {
            if (firstIndex < 0 || indexCount < 0 || materialSlot < 0) {
                throw new IllegalArgumentException("negative submesh range");
            }
            if (firstIndex % 3 != 0 || indexCount % 3 != 0) {
                throw new IllegalArgumentException(
                        "submesh ranges must contain complete triangles");
            }
        }
    }

    private final float[] positions;     // x,y,z relative to the builder origin
    /**
     * Unit-length normals use three floats per vertex like positions; uvs hold two floats per
     * vertex and colors one int.
     */
    private final float[] normals;
    private final float[] uvs;
    private final int[] colors;          // packed ARGB
    private final int[] indices;
    private final List<Submesh> submeshes;
    private final WorldBounds bounds;
    /** Inverse of an authored local transform used to source this mesh. */
    private final Matrix4d localCoordinates;

    private WorldMesh(Builder builder, WorldBounds bounds) {
        positions = builder.positions.toArray();
        normals = builder.normals.toArray();
        uvs = builder.uvs.toArray();
        colors = builder.colors.toArray();
        indices = builder.indices.toArray();
        submeshes = List.copyOf(builder.submeshes);
        this.bounds = bounds;
        // Copied so the mesh does not share the builder's matrix; null makes the local accessors
        // return stored positions unchanged.
        localCoordinates = builder.localCoordinates == null
                ? null : new Matrix4d(builder.localCoordinates);
    }

    public static Builder builder() { return new Builder(); }

    public int vertexCount() { return positions.length / 3; }
    public int indexCount() { return indices.length; }
    public int triangleCount() { return indices.length / 3; }
    public WorldBounds bounds() { return bounds; }
    public List<Submesh> submeshes() { return submeshes; }

    /**
     * Accessors index the flat arrays with a stride of three or two; a vertex out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public float x(int vertex) { return positions[vertex * 3]; }
    public float y(int vertex) { return positions[vertex * 3 + 1]; }
    public float z(int vertex) { return positions[vertex * 3 + 2]; }
    public float nx(int vertex) { return normals[vertex * 3]; }
    public float ny(int vertex) { return normals[vertex * 3 + 1]; }
    public float nz(int vertex) { return normals[vertex * 3 + 2]; }
    public float u(int vertex) { return uvs[vertex * 2]; }
    public float v(int vertex) { return uvs[vertex * 2 + 1]; }
    public int color(int vertex) { return colors[vertex]; }
    public int index(int offset) { return indices[offset]; }

    /** Defensive copy of the index buffer. */
    public int[] copyIndices() { return indices.clone(); }

    float localX(int vertex) {
        // Applies the matrix as an affine transform: row 0, in JOML's column-major mCR naming,
        // dotted with (x, y, z, 1). localY and localZ use rows 1 and 2 the same way.
        return localCoordinates == null ? x(vertex)
                : (float) (localCoordinates.m00() * x(vertex)
                + localCoordinates.m10() * y(vertex)
                + localCoordinates.m20() * z(vertex) + localCoordinates.m30());
    }

    float localY(int vertex) {
        return localCoordinates == null ? y(vertex)
                : (float) (localCoordinates.m01() * x(vertex)
                + localCoordinates.m11() * y(vertex)
                + localCoordinates.m21() * z(vertex) + localCoordinates.m31());
    }

    float localZ(int vertex) {
        return localCoordinates == null ? z(vertex)
                : (float) (localCoordinates.m02() * x(vertex)
                + localCoordinates.m12() * y(vertex)
                + localCoordinates.m22() * z(vertex) + localCoordinates.m32());
    }

    Matrix4f localCoordinateMatrix() {
        // Returns a fresh identity when there is no matrix; converting to float drops the double
        // matrix's extra precision.
        return localCoordinates == null ? new Matrix4f() : new Matrix4f(localCoordinates);
    }

    public static final class Builder {
        private final Vec3 origin;
        private final Matrix4d localCoordinates;
        private final FloatList positions = new FloatList();
        private final FloatList normals = new FloatList();
        private final FloatList uvs = new FloatList();
        private final IntList colors = new IntList();
        private final IntList indices = new IntList();
        private final List<Submesh> submeshes = new ArrayList<>();
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        public Builder() {
            this(Vec3.ZERO);
        }

        Builder(Vec3 origin) {
            this(origin, null);
        }

        Builder(Vec3 origin, WorldTransform authoredTransform) {
            this.origin = Objects.requireNonNull(origin, "origin");
            if (!finite(origin)) {
                throw new IllegalArgumentException("origin must be finite");
            }
            if (authoredTransform == null) {
                localCoordinates = null;
            } else {
                Vec3 scale = authoredTransform.scale();
                Vec3 relative = origin.subtract(authoredTransform.translation());
                // Applied to a point from right to left: first shift by origin minus the authored
                // translation, then undo the rotation with the quaternion's conjugate, then scale
                // by the inverseScale values. With origin (10,0,0) and translation (8,0,0), a
                // stored x of 1 (world x 11) becomes 3 before rotation and scale.
                localCoordinates = new Matrix4d()
                        .scaling(WorldTransform.inverseScale(scale.x),
                                WorldTransform.inverseScale(scale.y),
                                WorldTransform.inverseScale(scale.z))
                        .rotate(authoredTransform.rotation().conjugate())
                        .translate(relative.x, relative.y, relative.z);
            }
        }

        public int vertex(Vec3 position) {
            return vertex(position, new Vec3(0, 1, 0), 0f, 0f,
                    RenderColor.WHITE);
        }

        public int vertex(Vec3 position, Vec3 normal, float u, float v,
                          RenderColor color) {
            // The prospective vertex count is handed to WorldGeometryLimits.vertices before any
            // argument is read or stored.
            WorldGeometryLimits.vertices((long) vertexCount() + 1L);
            if (position == null || normal == null || color == null
                    || !finite(position) || !finite(normal)
                    || !Float.isFinite(u) || !Float.isFinite(v)) {
                throw new IllegalArgumentException("vertex values must be finite");
            }
            // Storing offsets from the origin keeps float coordinates small. A double offset too
            // large for float, such as 1e40, becomes infinity after the cast and is rejected
            // below.
            position = position.subtract(origin);
            float x = (float) position.x;
            float y = (float) position.y;
            float z = (float) position.z;
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalArgumentException(
                        "vertex position must fit finite float coordinates relative to origin");
            }
            Vec3 n = normalizedNormal(normal);
            // The new vertex's number is taken before appending, so the first vertex is 0.
            int result = positions.size() / 3;
            positions.add(x, y, z);
            normals.add((float) n.x, (float) n.y, (float) n.z);
            uvs.add(u, v);
            colors.add(color.argb());
            // Bounds track the float, origin-relative coordinates actually stored, not the
            // caller's doubles.
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            return result;
        }

        public Builder index(int value) {
            // Checked before the append, so the buffer stops at 6,000,000 indices. An index at or
            // above the vertex count is allowed here and rejected only by build, since vertices
            // may still be added.
            if (indices.size() >= 6000000) {
                throw new IllegalArgumentException("mesh index limit exceeded");
            }
            if (value < 0) throw new IllegalArgumentException("index must be non-negative");
            indices.add(value);
            return this;
        }

        public Builder triangle(int a, int b, int c) {
            return index(a).index(b).index(c);
        }

        public Builder quad(int a, int b, int c, int d) {
            // Splits along the a-c diagonal into (a,b,c) and (a,c,d), keeping the winding order of
            // the four corners.
            return triangle(a, b, c).triangle(a, c, d);
        }

        public Builder submesh(String name, int firstIndex, int indexCount,
                               int materialSlot) {
            // A null name is stored as an empty string. The Submesh constructor checks sign and
            // triangle alignment now; the fit against the index buffer waits for build.
            submeshes.add(new Submesh(name == null ? "" : name,
                    firstIndex, indexCount, materialSlot));
            return this;
        }

        /**
         * Read this before emitting a group's triangles to get the firstIndex for its submesh.
         */
        public int nextIndexOffset() { return indices.size(); }
        public int vertexCount() { return positions.size() / 3; }

        public WorldMesh build() {
            if (indices.size() % 3 != 0) {
                throw new IllegalStateException("index count must be divisible by three");
            }
            // Each index is checked against the final vertex count, so an index may refer to a
            // vertex added after it.
            for (int index : indices.toArray()) {
                if (index >= vertexCount()) {
                    throw new IllegalStateException("index outside vertex range: " + index);
                }
            }
            for (Submesh part : submeshes) {
                // Widened to long so that a large firstIndex plus indexCount cannot wrap to a
                // negative int and pass the check.
                if ((long) part.firstIndex() + part.indexCount() > indices.size()) {
                    throw new IllegalStateException("submesh outside index range");
                }
            }
            // An empty mesh gets a zero-size box at the origin instead of the infinite min and max
            // sentinels.
            WorldBounds bounds = vertexCount() == 0
                    ? new WorldBounds(Vec3.ZERO, Vec3.ZERO)
                    : new WorldBounds(
                    new Vec3(minX, minY, minZ), new Vec3(maxX, maxY, maxZ));
            return new WorldMesh(this, bounds);
        }

        private static boolean finite(Vec3 v) {
            return Double.isFinite(v.x) && Double.isFinite(v.y)
                    && Double.isFinite(v.z);
        }

        private static Vec3 normalizedNormal(Vec3 normal) {
            // Dividing by the largest component first keeps the squares from overflowing or
            // underflowing. For example, (0,3,4) scales to (0,0.75,1), whose length is 1.25,
            // giving (0,0.6,0.8). A zero vector becomes straight up.
            double largest = Math.max(Math.abs(normal.x),
                    Math.max(Math.abs(normal.y), Math.abs(normal.z)));
            if (largest == 0) return new Vec3(0, 1, 0);
            double x = normal.x / largest;
            double y = normal.y / largest;
            double z = normal.z / largest;
            double length = Math.sqrt(x * x + y * y + z * z);
            return new Vec3(x / length, y / length, z / length);
        }
    }

    private static final class FloatList {
        /**
         * Growable float buffer that starts at 48 entries and at least doubles when full; toArray
         * returns a copy trimmed to size.
         */
        private float[] data = new float[48];
        private int size;

        /**
         * Appends all values in one copy, so a vertex's components land together after a single
         * capacity check.
         */
        void add(float... values) {
            ensure(size + values.length);
            System.arraycopy(values, 0, data, size, values.length);
            size += values.length;
        }
        int size() { return size; }
        float[] toArray() { return Arrays.copyOf(data, size); }
        private void ensure(int need) {
            if (need > data.length) {
                data = Arrays.copyOf(data, Math.max(need, data.length * 2));
            }
        }
    }

    private static final class IntList {
        /**
         * Int counterpart of FloatList with the same growth rule, taking one value per add.
         */
        private int[] data = new int[48];
        private int size;

        void add(int value) {
            ensure(size + 1);
            data[size++] = value;
        }
        int size() { return size; }
        int[] toArray() { return Arrays.copyOf(data, size); }
        private void ensure(int need) {
            if (need > data.length) {
                data = Arrays.copyOf(data, Math.max(need, data.length * 2));
            }
        }
    }
}
