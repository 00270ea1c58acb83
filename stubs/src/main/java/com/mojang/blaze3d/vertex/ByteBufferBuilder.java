// Stand-in for Minecraft's byte buffer builder (the host's part, not render-lib's): a fixed-capacity vertex byte store.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    private ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public static ByteBufferBuilder exactlySized(int capacity) {
        return new ByteBufferBuilder(capacity);
    }

    int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}
