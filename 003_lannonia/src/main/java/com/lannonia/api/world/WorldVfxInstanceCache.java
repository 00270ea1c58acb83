/*
 * Keeps one instance uniform buffer per frame slot for each instancing key, under a
 * least-recently-used limit of MAX_ENTRIES keys and a byte budget tracked in liveBytes. beginFrame
 * must run each frame: it sets the slot, retires the buffers of keys whose owner has closed, and
 * closes retired buffers once their delay has passed. get creates a slot's buffer on first use,
 * and afterwards uploads only the 16-byte rows that differ from the bytes last written to that
 * slot. neutral supplies an all-zero block, and clear closes everything at once.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** Bounded instance uniform buffer cache, one buffer per frame slot, updated by changed 16-byte ranges. */
final class WorldVfxInstanceCache {
    /**
     * frameId modulo 3 selects the slot, so each buffer is rewritten at most once every third
     * frame, and retired buffers wait this many frames before closing.
     */
    private static final int FRAME_COUNT = 3;
    private static final long DEFAULT_BUDGET = 16L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 128;
    /**
     * 12304 is 769 × 16, which meets the 16-byte row layout that changedRanges requires.
     */
    private static final int BLOCK_BYTES = 12304;

    private static final class Entry {
        final GpuBuffer[] buffers = new GpuBuffer[FRAME_COUNT];
        /**
         * The last bytes written to each slot's buffer, used as the baseline for the next diff of
         * that slot.
         */
        final byte[][] previous = new byte[FRAME_COUNT][];
    }

    private record Retired(GpuBuffer buffer, long afterFrame) {
    }

    record Range(int offset, int bytes) {
    }

    private final Function<ByteBuffer, GpuBuffer> allocator;
    private final BiConsumer<GpuBufferSlice, ByteBuffer> writer;
    private final LinkedHashMap<WorldVfxInstancing.Key, Entry> entries = new LinkedHashMap<>(32, 0.75F, true);
    private final List<Retired> retired = new ArrayList<>();
    /**
     * Records each buffer's size so that close subtracts it from liveBytes exactly once; remove
     * returns null on any later call.
     */
    private final IdentityHashMap<GpuBuffer, Long> allocations = new IdentityHashMap<>();
    private long frameId;
    private long liveBytes;
    private GpuBuffer neutral;

    WorldVfxInstanceCache() {
        this(data -> RenderSystem.getDevice().createBuffer(() -> "RenderLib VFX instances",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, data),
                (slice, data) -> RenderSystem.getDevice().createCommandEncoder()
                        .writeToBuffer(slice, data));
    }

    WorldVfxInstanceCache(Function<ByteBuffer, GpuBuffer> allocator,
                          BiConsumer<GpuBufferSlice, ByteBuffer> writer) {
        this.allocator = Objects.requireNonNull(allocator);
        this.writer = Objects.requireNonNull(writer);
    }

    /**
     * frameId is set before owners are retired, so their delay counts from this frame. For
     * example, an entry retired in frame 10 gets afterFrame 13 and is closed by beginFrame(13).
     */
    void beginFrame(long frame) {
        frameId = frame;
        Iterator<Map.Entry<WorldVfxInstancing.Key, Entry>> entryIterator = entries.entrySet().iterator();
        while (entryIterator.hasNext()) {
            var entry = entryIterator.next();
            if (entry.getKey().owner().closed()) {
                retire(entry.getValue());
                entryIterator.remove();
            }
        }
        int index = 0;
        // An index loop allows removal while scanning; the index advances only when an item is
        // kept.
        while (index < retired.size()) {
            var old = retired.get(index);
            if (old.afterFrame() <= frame) {
                close(old.buffer());
                retired.remove(index);
            } else {
                index++;
            }
        }
    }

    /**
     * allocateDirect returns a zero-filled buffer, so neutral is an all-zero block. It is
     * recreated if it has been closed, counts toward liveBytes, and is not subject to the budget
     * check.
     */
    GpuBuffer neutral() {
        if (neutral == null || neutral.isClosed()) {
            if (neutral != null) {
                close(neutral);
            }
            neutral = null;
            ByteBuffer zero = ByteBuffer.allocateDirect(BLOCK_BYTES);
            neutral = create(zero);
        }
        return neutral;
    }

    GpuBuffer get(WorldVfxInstancing.Key key, ByteBuffer data) {
        // The size check runs before the null-key check, so wrong-sized data throws even when the
        // key is null.
        if (data.remaining() != BLOCK_BYTES) {
            throw new IllegalArgumentException("Instance uniform data must contain the complete std140 block");
        }
        if (key == null) {
            return null;
        }
        Entry entry = entries.get(key);
        if (entry == null) {
            if (entries.size() >= MAX_ENTRIES) {
                // The first key in access order is the least recently used; its buffers are
                // retired rather than closed at once.
                var oldest = entries.entrySet().iterator().next();
                entries.remove(oldest.getKey());
                retire(oldest.getValue());
            }
            entry = new Entry();
            entries.put(key, entry);
        }
        // floorMod keeps the slot in 0 to 2 even for negative frame numbers.
        int slot = Math.floorMod(frameId, FRAME_COUNT);
        GpuBuffer buffer = entry.buffers[slot];
        if (buffer == null || buffer.isClosed()) {
            if (buffer != null) {
                close(buffer);
                entry.buffers[slot] = null;
                entry.previous[slot] = null;
            }
            // Keep room for the neutral buffer while it has not been allocated yet.
            if (liveBytes + data.remaining() > DEFAULT_BUDGET - (neutral == null ? BLOCK_BYTES : 0L)) {
                return null;
            }
            buffer = create(data);
            entry.buffers[slot] = buffer;
            entry.previous[slot] = new byte[data.remaining()];
            // Reading through a duplicate leaves the caller's buffer position unchanged.
            data.duplicate().get(entry.previous[slot]);
            return buffer;
        }
        byte[] previous = entry.previous[slot];
        // Each changed range becomes one partial write. For example, if only bytes 32 to 47
        // differ, one 16-byte write is made at offset 32 and counted.
        for (Range range : changedRanges(previous, data)) {
            ByteBuffer update = data.duplicate()
                    .position(data.position() + range.offset())
                    .limit(data.position() + range.offset() + range.bytes());
            writer.accept(buffer.slice(range.offset(), range.bytes()), update);
            WorldVfxRuntime.instanceUpload(range.bytes());
        }
        // The baseline is updated so that the next use of this slot, three frames later, diffs
        // against what this buffer now holds.
        data.duplicate().get(previous);
        return buffer;
    }

    private void retire(Entry entry) {
        for (GpuBuffer buffer : entry.buffers) {
            if (buffer != null) {
                retired.add(new Retired(buffer, frameId + FRAME_COUNT));
            }
        }
    }

    long bytes() {
        return liveBytes;
    }

    /**
     * Compares the data in 16-byte rows and merges consecutive differing rows into one range. For
     * a 64-byte block where rows 0, 1 and 3 differ, the result is Range(0, 32) and Range(48, 16).
     */
    static List<Range> changedRanges(byte[] previous, ByteBuffer next) {
        if (previous.length != next.remaining() || previous.length % 16 != 0) {
            throw new IllegalArgumentException("Instance data must retain its 16-byte std140 block layout");
        }
        ArrayList<Range> ranges = new ArrayList<>();
        int start = -1;
        for (int offset = 0; offset < previous.length; offset += 16) {
            boolean differs = false;
            for (int byteIndex = offset; byteIndex < offset + 16; byteIndex++) {
                // The absolute get is offset from next.position(), so the position of next is
                // never moved.
                if (previous[byteIndex] != next.get(next.position() + byteIndex)) {
                    differs = true;
                    break;
                }
            }
            if (differs && start < 0) {
                start = offset;
            }
            if (!differs && start >= 0) {
                ranges.add(new Range(start, offset - start));
                start = -1;
            }
        }
        if (start >= 0) {
            ranges.add(new Range(start, previous.length - start));
        }
        return ranges;
    }

    /**
     * Unlike beginFrame, this closes live, retired and neutral buffers immediately and resets
     * liveBytes to zero.
     */
    void clear() {
        for (Entry entry : entries.values()) {
            for (GpuBuffer buffer : entry.buffers) {
                if (buffer != null) {
                    close(buffer);
                }
            }
        }
        entries.clear();
        for (Retired entry : retired) {
            close(entry.buffer());
        }
        retired.clear();
        if (neutral != null) {
            close(neutral);
        }
        neutral = null;
        liveBytes = 0L;
    }

    private GpuBuffer create(ByteBuffer data) {
        long bytes = data.remaining();
        // The allocator receives a duplicate, so the caller's position is untouched; the size is
        // recorded before being added to liveBytes.
        GpuBuffer buffer = allocator.apply(data.duplicate());
        allocations.put(buffer, bytes);
        liveBytes += bytes;
        WorldVfxRuntime.instanceUpload(bytes);
        return buffer;
    }

    private void close(GpuBuffer buffer) {
        // The isClosed check avoids closing twice, and bytes are subtracted only for buffers still
        // recorded in allocations.
        if (!buffer.isClosed()) {
            buffer.close();
        }
        Long bytes = allocations.remove(buffer);
        if (bytes != null) {
            liveBytes -= bytes;
        }
    }
}
