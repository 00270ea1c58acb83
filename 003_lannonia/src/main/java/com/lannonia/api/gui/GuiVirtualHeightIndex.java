/*
 * Fenwick (binary indexed) tree over the row heights of a virtual list snapshot, giving prefix
 * sums, point updates and an offset-to-row search in logarithmic time. sums is 1-based, and
 * sums[i] covers the lowbit(i) rows ending at row i-1. heights keeps the plain values so that an
 * update can work out its delta.
 */
package com.lannonia.api.gui;

final class GuiVirtualHeightIndex {
    private final double[] heights;
    private final double[] sums;
    private double total;

    GuiVirtualHeightIndex(GuiVirtualListSnapshot<?, ?> snapshot) {
        heights = new double[snapshot.size()];
        sums = new double[snapshot.size() + 1];
        for (int index = 0; index < heights.length; index++) {
            double height = snapshot.entries().get(index).height();
            heights[index] = height;
            // Builds the tree in linear time: each slot is complete when its turn comes, because
            // every slot that feeds it has a smaller index, so the loop pushes the finished value
            // once to its parent.
            sums[index + 1] += height;
            int parent = index + 1 + Integer.lowestOneBit(index + 1);
            if (parent < sums.length) {
                sums[parent] += sums[index + 1];
            }
            total += height;
        }
    }

    double total() { return total; }

    double height(int index) { return heights[index]; }

    /**
     * Returns the total height of the first count rows; with heights [10,20,30], prefix(2) = 30.
     */
    double prefix(int count) {
        double result = 0.0D;
        for (int cursor = count; cursor > 0; cursor -= Integer.lowestOneBit(cursor)) {
            result += sums[cursor];
        }
        return result;
    }

    void height(int index, float value) {
        double delta = value - heights[index];
        // Checked before any field changes, so a rejected update leaves the index as it was.
        if (total + delta > Float.MAX_VALUE) {
            throw new IllegalArgumentException("Virtual content extent exceeds finite design coordinates");
        }
        heights[index] = value;
        total += delta;
        for (int cursor = index + 1; cursor < sums.length; cursor += Integer.lowestOneBit(cursor)) {
            sums[cursor] += delta;
        }
    }

    /**
     * Binary lifting finds the largest row count whose prefix is at most the offset. With heights
     * [10,20,30], offset 15 gives 1, and offset 10 also gives 1, so a boundary belongs to the next
     * row. Negative offsets act as 0, and offsets past the end clamp to the last row.
     */
    int rowAt(double offset) {
        if (heights.length == 0) {
            return -1;
        }
        int index = 0;
        double sum = 0.0D;
        for (int bit = Integer.highestOneBit(heights.length); bit != 0; bit >>>= 1) {
            int next = index + bit;
            if (next < sums.length && sum + sums[next] <= Math.max(0.0D, offset)) {
                index = next;
                sum += sums[next];
            }
        }
        return Math.min(index, heights.length - 1);
    }
}
