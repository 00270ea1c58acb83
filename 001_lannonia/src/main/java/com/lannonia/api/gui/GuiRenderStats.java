/*
 * Counts one frame's compositor graph by node kind, together with its transient target bytes,
 * filter passes and compile time; EMPTY holds all zeros.
 */
package com.lannonia.api.gui;

/** Per-frame compositor diagnostics. */
public record GuiRenderStats(
        long frameId,
        int graphNodes,
        int contentNodes,
        int transformNodes,
        int clipNodes,
        int maskNodes,
        int filterNodes,
        int backdropNodes,
        int layerNodes,
        int degradedNodes,
        long transientTargetBytes,
        int filterPasses,
        long compilationNanos) {

    public static final GuiRenderStats EMPTY = new GuiRenderStats(
            0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, 0, 0L);
}
