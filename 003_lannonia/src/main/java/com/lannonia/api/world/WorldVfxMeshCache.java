/*
 * Keeps GPU vertex and index buffers for meshes keyed by mesh, paint and winding, so a mesh drawn
 * again on the render thread reuses its upload instead of being rebuilt. get looks up the key and
 * drops an entry whose buffers were closed elsewhere. It then checks the mesh's estimated size
 * against the budget, uploads, and evicts least recently used entries until the new one fits. The
 * running byte total sums the estimates of live entries, and the upload counters cover the span
 * since the last beginFrame.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.api.RenderColor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mirrors CPU meshes into GPU vertex and index buffers, evicting least recently used entries to stay
 * within a byte budget.
 */
final class WorldVfxMeshCache {
    static final long DEFAULT_BUDGET = 64L * 1024 * 1024;
    private final long budget;

    /**
     * indexCount and indexType record how the index buffer was written so a draw can bind it;
     * bytes is the estimatedBytes figure charged against the budget.
     */
    record Entry(GpuBuffer vertices, GpuBuffer indices, int indexCount, VertexFormat.IndexType indexType, long bytes) {}

    /**
     * Paint is part of the key because its color is multiplied into each vertex at upload, and
     * reverseWinding changes the index order, so each combination needs its own buffers.
     */
    private record Key(WorldMesh mesh, WorldPaint paint, boolean reverseWinding) {}

    /**
     * Access-ordered map: every get moves the hit to the end, so the iterator's first entry is the
     * least recently used one and is evicted first.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(32, 0.75F, true);
    private long bytes;
    private int uploads;
    private long uploadedBytes;

    WorldVfxMeshCache() {
        this(DEFAULT_BUDGET);
    }

    WorldVfxMeshCache(long budget) {
        // Clamped to at least one byte so the comparisons in get always have a positive limit.
        this.budget = Math.max(1L, budget);
    }

    Entry get(WorldMesh mesh) {
        return get(mesh, WorldPaint.solid(RenderColor.WHITE));
    }

    Entry get(WorldMesh mesh, WorldPaint paint) {
        return get(mesh, paint, false);
    }

    Entry get(WorldMesh mesh, WorldPaint paint, boolean reverseWinding) {
        RenderSystem.assertOnRenderThread();
        Key key = new Key(mesh, paint, reverseWinding);
        Entry cached = entries.get(key);
        // Both buffers must still be open; if either was closed elsewhere, the entry falls through
        // to be replaced.
        if (cached != null && !cached.vertices().isClosed() && !cached.indices().isClosed()) {
            return cached;
        }
        if (cached != null) {
            // The stale entry's charge is removed and any buffer still open is closed before
            // re-uploading.
            entries.remove(key);
            bytes -= cached.bytes();
            close(cached);
        }

        long estimatedBytes = estimatedBytes(mesh);
        // Rejecting oversize meshes before upload means the eviction loop below can always make
        // room, because once the map is empty the new entry alone fits.
        if (estimatedBytes > budget) {
            throw new IllegalStateException("VFX mesh requires " + estimatedBytes
                + " bytes, exceeding the " + budget + "-byte mesh-cache budget");
        }
        Entry created = upload(mesh, paint, reverseWinding);
        uploads++;
        uploadedBytes += created.bytes();
        // Example: with a budget of 100, 70 bytes cached and a new entry of 50, eldest entries are
        // closed and discounted until the total plus 50 is at most 100.
        while (bytes + created.bytes() > budget && !entries.isEmpty()) {
            Map.Entry<Key, Entry> eldest = entries.entrySet().iterator().next();
            entries.remove(eldest.getKey());
            close(eldest.getValue());
            bytes -= eldest.getValue().bytes();
        }
        // The new entry is added only after eviction, so it is never its own eviction candidate.
        entries.put(key, created);
        bytes += created.bytes();
        return created;
    }

    long bytes() {
        return bytes;
    }

    void beginFrame() {
        // Resets only the per-frame upload counters; cached entries and the byte total carry over.
        uploads = 0;
        uploadedBytes = 0L;
    }

    int uploads() {
        return uploads;
    }

    long uploadedBytes() {
        return uploadedBytes;
    }

    void clear() {
        // Closes every buffer but leaves the upload counters, which only beginFrame resets.
        for (Entry entry : entries.values()) close(entry);
        entries.clear();
        bytes = 0L;
    }

    static long estimatedBytes(WorldMesh mesh) {
        // Vertex bytes plus index bytes, with the index width from the same least-type choice used
        // in indexData and upload; both products are widened to long first. Example: 1,000
        // vertices and 3,000 indices with two-byte SHORT indices give 1,000 times the vertex size
        // plus 6,000.
        return (long) mesh.vertexCount() * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize()
            + (long) mesh.indexCount() * VertexFormat.IndexType.least(mesh.vertexCount()).bytes;
    }

    static ByteBuffer indexData(WorldMesh mesh, boolean reverseWinding) {
        VertexFormat.IndexType type = VertexFormat.IndexType.least(mesh.vertexCount());
        // multiplyExact throws on int overflow rather than allocating a wrongly sized buffer.
        ByteBuffer indices = ByteBuffer.allocateDirect(Math.multiplyExact(mesh.indexCount(), type.bytes))
            .order(ByteOrder.nativeOrder());
        for (int offset = 0; offset < mesh.indexCount(); offset++) {
            // Indices are read as consecutive triples. Reversal keeps each triangle's first corner
            // and swaps the second and third, so stored a, b, c is written as a, c, b, which flips
            // facing.
            int corner = offset % 3;
            int index = mesh.index(reverseWinding && corner != 0 ? offset + (corner == 1 ? 1 : -1) : offset);
            if (type == VertexFormat.IndexType.SHORT) indices.putShort((short) index); else indices.putInt(index);
        }
        // flip sets the limit to the written length and rewinds, so the buffer is read from its
        // start.
        indices.flip();
        return indices;
    }

    private static Entry upload(WorldMesh mesh, WorldPaint paint, boolean reverseWinding) {
        // At least one vertex of capacity is reserved, so the builder is never sized zero for an
        // empty mesh.
        int capacity = Math.max(1, mesh.vertexCount()) * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(capacity)) {
            BufferBuilder builder = new BufferBuilder(
                bytes,
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
            );
            for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
                // Each vertex color is the mesh color multiplied by the paint sampled at that
                // vertex's local position, baking the paint into the buffer.
                builder.addVertex(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex))
                    .setUv(mesh.u(vertex), mesh.v(vertex))
                    .setColor(WorldPaint.multiplyArgb(mesh.color(vertex), paint.sampleArgb(
                        mesh.localX(vertex),
                        mesh.localY(vertex),
                        mesh.localZ(vertex))))
                    .setNormal(mesh.nx(vertex), mesh.ny(vertex), mesh.nz(vertex));
            }

            // These try-with-resources blocks free the CPU-side builder memory and mesh data when
            // the method leaves, whether it returns or throws.
            try (MeshData data = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                    () -> "RenderLib VFX mesh",
                    40,
                    data.vertexBuffer()
                );
                try {
                    GpuBuffer indices = RenderSystem.getDevice().createBuffer(
                        () -> "RenderLib VFX mesh indices",
                        72,
                        indexData(mesh, reverseWinding)
                    );
                    return new Entry(buffer, indices, mesh.indexCount(),
                        VertexFormat.IndexType.least(mesh.vertexCount()), estimatedBytes(mesh));
                } catch (RuntimeException error) {
                    // If the index buffer cannot be created, the vertex buffer is closed so no
                    // half-built entry is left open, and the error reaches get before any counter
                    // changes.
                    buffer.close();
                    throw error;
                }
            }
        }
    }

    private static void close(Entry entry) {
        // Each buffer is checked separately, so an entry with only one buffer already closed is
        // still handled.
        if (!entry.vertices().isClosed()) entry.vertices().close();
        if (!entry.indices().isClosed()) entry.indices().close();
    }
}
