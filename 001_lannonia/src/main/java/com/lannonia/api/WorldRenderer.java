package com.lannonia.api;

/**
 * Consumer of a 3D world render canvas.
 */
@FunctionalInterface
public interface WorldRenderer {
    /**
     * Draws 3D content into the supplied canvas.
     */
    void render(WorldCanvas canvas);
}
