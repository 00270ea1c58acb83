/*
 * Pairs each depth mode with two flags: whether world geometry is tested against depth and whether
 * it writes depth. SEE_THROUGH sets neither.
 */
package com.lannonia.api.world;

/**
 * Depth interaction for world geometry.
 */
public enum WorldDepthMode {
    TEST_WRITE(true, true),
    TEST_ONLY(true, false),
    SEE_THROUGH(false, false);

    private final boolean test;
    private final boolean write;

    WorldDepthMode(boolean test, boolean write) {
        this.test = test;
        this.write = write;
    }

    public boolean testsDepth() {
        return test;
    }

    public boolean writesDepth() {
        return write;
    }
}
