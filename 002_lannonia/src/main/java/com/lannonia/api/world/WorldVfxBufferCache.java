/*
 * Manages GPU uniform buffers for VFX drawing. Per-program and per-material buffers are cached
 * across frames in access-ordered maps that are capped by both entry count and byte budget,
 * evicting least recently used entries. Per-draw data goes into one of three ring arenas chosen by
 * frame id modulo three and bump-allocated within the frame. When an arena fills, a separate
 * buffer is made and kept until three frames later. beginFrame must run on the render thread each
 * frame before draw, and clear closes every buffer held.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Frame-local arenas plus bounded cross-frame program and parameter caches. */
final class WorldVfxBufferCache {
    private static final int MAX_PROGRAMS = 256;
    private static final long PROGRAM_BUDGET = 16L * 1024 * 1024;
    private static final int MAX_MATERIALS = 512;
    private static final long MATERIAL_BUDGET = 8L * 1024 * 1024;
    private static final int ARENA_COUNT = 3;
    private static final long ARENA_BYTES = 8L * 1024 * 1024;
    /**
     * An arena is reused only every third frame, so overflow buffers are held for the same number
     * of frames.
     */
    private static final long SAFE_FRAME_DELAY = ARENA_COUNT;

    /**
     * With access order true, each get moves an entry to the tail, so the first entry iterated is
     * the least recently used one, which evict removes first.
     */
    private final LinkedHashMap<WorldVfxCompiler.Compiled, Entry> programs = new LinkedHashMap<>(32, .75F, true);
    private final LinkedHashMap<WorldVfxMaterial, Entry> materials = new LinkedHashMap<>(32, .75F, true);
    private final Arena[] arenas = new Arena[ARENA_COUNT];
    private final List<RetiredBuffer> retired = new ArrayList<>();
    private long programBytes;
    private long materialBytes;
    private long frameId;
    private int overflowCount;

    void beginFrame(long nextFrameId) {
        RenderSystem.assertOnRenderThread();
        frameId = nextFrameId;
        // For example, frame 7 maps to index 1, and frames 4, 7 and 10 all share arena 1.
        int index = Math.floorMod(nextFrameId, ARENA_COUNT);
        Arena arena = arenas[index];
        if (arena == null || arena.buffer().isClosed()) {
            arena = new Arena(createEmpty("RenderLib VFX draw arena " + index, ARENA_BYTES), 0L);
            arenas[index] = arena;
        } else {
            // Keeps the same GPU buffer but resets the offset to 0, so this frame's draws
            // overwrite data written three frames earlier.
            arenas[index] = new Arena(arena.buffer(), 0L);
        }
        int i = 0;
        while (i < retired.size()) {
            RetiredBuffer buffer = retired.get(i);
            // In frame 10, buffers with retireAfterFrame of 10 or less are closed, including an
            // overflow buffer made in frame 7.
            if (buffer.retireAfterFrame() <= nextFrameId) {
                close(buffer.buffer());
                // The index is not advanced after removal because the next element shifts down
                // into position i.
                retired.remove(i);
            } else {
                i++;
            }
        }
        // The overflow count covers only the current frame.
        overflowCount = 0;
    }

    GpuBuffer program(WorldVfxCompiler.Compiled key) {
        Entry cached = programs.get(key);
        if (usable(cached)) return cached.buffer();
        // Reaching here means the entry is absent or its buffer is closed. A stale entry is
        // dropped and its bytes subtracted before a replacement is built.
        removeClosed(programs, key, cached, true);
        Entry entry = create("RenderLib VFX program", WorldVfxBackend.programData(key));
        // Eviction runs before the put so the count cap leaves room for the new entry. An entry
        // larger than the whole budget is still added once the cache is empty.
        evict(programs, entry.bytes(), MAX_PROGRAMS, PROGRAM_BUDGET, true);
        programs.put(key, entry);
        programBytes += entry.bytes();
        return entry.buffer();
    }

    GpuBuffer material(WorldVfxMaterial key) {
        Entry cached = materials.get(key);
        if (usable(cached)) return cached.buffer();

        removeClosed(materials, key, cached, false);
        Entry entry = create("RenderLib VFX parameters", WorldVfxBackend.parameterData(key));

        evict(materials, entry.bytes(), MAX_MATERIALS, MATERIAL_BUDGET, false);

        materials.put(key, entry);
        materialBytes += entry.bytes();
        return entry.buffer();
    }

    GpuBufferSlice draw(ByteBuffer data) {
        RenderSystem.assertOnRenderThread();
        // The alignment is at least 1 so align never divides by zero.
        int alignment = Math.max(1, RenderSystem.getDevice().getUniformOffsetAlignment());
        int index = Math.floorMod(frameId, ARENA_COUNT);
        Arena arena = arenas[index];
        // A draw before any beginFrame creates the current arena lazily.
        if (arena == null) {
            beginFrame(frameId);
            arena = arenas[index];
        }
        // For example, offset 100 with alignment 256 becomes 256, so the slice covers [256, 256 +
        // length).
        long offset = align(arena.offset(), alignment);
        long length = data.remaining();
        if (offset + length <= ARENA_BYTES) {
            GpuBufferSlice slice = arena.buffer().slice(offset, length);
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, data);
            // Arena is an immutable record, so a new one replaces it with the advanced offset.
            arenas[index] = new Arena(arena.buffer(), offset + length);
            return slice;
        }
        // Live slices from the active frame must never be closed or overwritten. Large batches use a
        // per-overflow buffer retained for the same safe frame window as the ring arenas.
        long exactSize = align(Math.max(length, alignment), alignment);
        GpuBuffer overflow = createEmpty("RenderLib VFX draw overflow", exactSize);
        GpuBufferSlice slice = overflow.slice(0L, length);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, data);
        // Retiring at frameId + 3 means beginFrame closes this buffer no earlier than the frame
        // that reuses this frame's arena slot.
        retired.add(new RetiredBuffer(overflow, frameId + SAFE_FRAME_DELAY));
        overflowCount++;
        WorldEngine.reportBackendFailure("VFX dynamic uniform arena overflowed " + ARENA_BYTES + " bytes; temporary buffer retained safely");
        return slice;
    }

    int overflowCount() { return overflowCount; }

    void clear() {
        programs.values().forEach(entry -> close(entry.buffer()));
        materials.values().forEach(entry -> close(entry.buffer()));
        programs.clear();
        materials.clear();
        programBytes = 0;
        materialBytes = 0;
        for (int i = 0; i < arenas.length; i++) {
            if (arenas[i] != null) {
                close(arenas[i].buffer());
                arenas[i] = null;
            }
        }
        retired.forEach(entry -> close(entry.buffer()));
        retired.clear();
    }

    /**
     * Removes the oldest entries until the count is below maxCount and the bytes plus
     * incomingBytes fit within maxBytes, or until the cache is empty. It then writes the reduced
     * total back to the matching counter. For example, a full cache of 256 programs loses one
     * entry, so the put restores the count to 256.
     */
    private <K> void evict(LinkedHashMap<K, Entry> cache, long incomingBytes, int maxCount, long maxBytes, boolean program) {
        long current = program ? programBytes : materialBytes;
        while ((cache.size() >= maxCount || current + incomingBytes > maxBytes) && !cache.isEmpty()) {
            Map.Entry<K, Entry> eldest = cache.entrySet().iterator().next();
            cache.remove(eldest.getKey());
            close(eldest.getValue().buffer());
            current -= eldest.getValue().bytes();
        }
        if (program) programBytes = current; else materialBytes = current;
    }

    /**
     * Only the byte counter is adjusted here. The caller reaches this only when the buffer is
     * already closed or absent, so nothing needs closing.
     */
    private <K> void removeClosed(LinkedHashMap<K, Entry> cache, K key, Entry cached, boolean program) {
        if (cached == null) {
            return;
        }
        cache.remove(key);
        if (program) {
            programBytes -= cached.bytes();
        } else {
            materialBytes -= cached.bytes();
        }
    }

    private static Entry create(String label, ByteBuffer data) {
        long bytes = data.remaining();
        // The buffer is created already filled with data, and its size comes from the bytes
        // remaining in data.
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
            () -> label, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, data);
        return new Entry(buffer, bytes);
    }

    private static GpuBuffer createEmpty(String label, long bytes) {
        return RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, bytes);
    }

    private static boolean usable(Entry entry) { return entry != null && !entry.buffer().isClosed(); }
    /**
     * Rounds up to a multiple: align(100, 256) is 256, align(256, 256) stays 256, and align(0,
     * 256) is 0.
     */
    private static long align(long value, long alignment) { return ((value + alignment - 1L) / alignment) * alignment; }
    /**
     * Skips buffers that are already closed, so a buffer closed by eviction and again by clear is
     * closed only once.
     */
    private static void close(GpuBuffer buffer) { if (!buffer.isClosed()) buffer.close(); }

    private record Entry(GpuBuffer buffer, long bytes) {}
    private record Arena(GpuBuffer buffer, long offset) {}
    private record RetiredBuffer(GpuBuffer buffer, long retireAfterFrame) {}
}
