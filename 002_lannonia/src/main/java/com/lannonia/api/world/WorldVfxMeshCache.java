/*
 * Caches GPU vertex buffers per WorldMesh on the render thread, keeping the total estimated size
 * within a byte budget. get returns a live cached entry, or uploads the mesh and evicts
 * least-recently-used entries until the new one fits or the cache is empty. The bytes counter
 * always equals the sum of the sizes of the entries currently in the map. clear closes every
 * buffer.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

final class WorldVfxMeshCache {
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    static final long DEFAULT_BUDGET = 64L * 1024L * 1024L;

    record Entry(GpuBuffer vertices, int vertexCount, long bytes) { }

    private final long budget;
    // Access-ordered, so iteration starts at the least recently used mesh.
    private final LinkedHashMap<WorldMesh, Entry> entries = new LinkedHashMap<>(32, 0.75f, true);
    private long bytes;

    WorldVfxMeshCache() { this(DEFAULT_BUDGET); }
    /**
     * Budgets below 1 are raised to 1, so 0 or -5 become 1.
     */
    WorldVfxMeshCache(long budget) { this.budget = Math.max(1L, budget); }

    Entry get(WorldMesh mesh) {
        RenderSystem.assertOnRenderThread();
        Entry cached = entries.get(mesh);
        // With access ordering, get also moves a hit to the most-recently-used end.
        if (cached != null && !cached.vertices().isClosed()) return cached;
        // An entry whose buffer is already closed is dropped and its size subtracted without
        // closing it again.
        if (cached != null) {
            entries.remove(mesh);
            bytes -= cached.bytes();
        }
        // One vertex is counted per index, and at least one even for an empty mesh. An oversized
        // mesh is rejected here, before any upload.
        long estimatedBytes = (long) Math.max(1, mesh.indexCount())
            * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();
        if (estimatedBytes > budget) {
            throw new IllegalStateException("VFX mesh requires " + estimatedBytes
                + " bytes, exceeding the " + budget + "-byte mesh-cache budget");
        }
        Entry created = upload(mesh);
        while (bytes + created.bytes() > budget && !entries.isEmpty()) {
            // The first entry in iteration order is the least recently used one.
            Map.Entry<WorldMesh, Entry> eldest = entries.entrySet().iterator().next();
            entries.remove(eldest.getKey());
            // The buffer is closed before its size is subtracted. close skips buffers that are
            // already closed.
            close(eldest.getValue());
            bytes -= eldest.getValue().bytes();
        }
        entries.put(mesh, created);
        bytes += created.bytes();
        return created;
    }
    long bytes() { return bytes; }
    /**
     * Closes every buffer, empties the map and resets the counter, so later get calls upload
     * again.
     */
    void clear() {
        for (Entry entry : entries.values()) close(entry);
        entries.clear();
        bytes = 0L;
    }

    /**
     * Each index writes a full vertex, so the mesh is expanded into unindexed triangles with one
     * vertex per index. The byte buffer is sized exactly to that count, with room for at least one
     * vertex. Both the byte buffer and the MeshData are closed on exit, including when building
     * throws.
     */
    private static Entry upload(WorldMesh mesh) {
        int capacity = Math.max(1, mesh.indexCount()) * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(capacity)) {
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
            for (int offset = 0; offset < mesh.indexCount(); offset++) {
                int vertex = mesh.index(offset);
                builder.addVertex(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex))
                    .setUv(mesh.u(vertex), mesh.v(vertex))
                    .setColor(mesh.color(vertex))
                    .setNormal(mesh.nx(vertex), mesh.ny(vertex), mesh.nz(vertex));
            }
            try (MeshData data = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                    () -> "RenderLib VFX mesh", 40, data.vertexBuffer());
                // The recorded size is the computed capacity, the same figure that get checked
                // against the budget.
                return new Entry(buffer, mesh.indexCount(), capacity);
            }
        }
    }

    /**
     * Skipping closed buffers lets eviction and clear run on entries that were already closed.
     */
    private static void close(Entry entry) {
        if (!entry.vertices().isClosed()) entry.vertices().close();
    }
}
