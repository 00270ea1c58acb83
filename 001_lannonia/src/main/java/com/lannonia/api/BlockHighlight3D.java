/*
 * Configures and draws a highlight around one grid cell. Fluent setters store a position, two
 * colors, two opacities and a padding, and each returns this for chaining. render draws a filled
 * overlay plus a wire outline only when the cell's center passes the inherited render-distance
 * check.
 */
package com.lannonia.api;

import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;

public final class BlockHighlight3D extends WorldObject<BlockHighlight3D> {

    /**
     * Default gap passed with the fill and used to grow the outline box; padding() can replace it.
     */
    private static final double DEFAULT_PADDING = 0.002;

    private class_2338 blockPos = class_2338.field_10980;
    /**
     * The default fill keeps the outline's low 24 bits but uses top byte 0x33 instead of 0xFF.
     */
    private RenderColor fillColor = RenderColor.argb(0x338B5CF6);
    private RenderColor outlineColor = RenderColor.argb(0xFF8B5CF6);
    private float fillOpacity = 1.0F;
    private float outlineOpacity = 1.0F;
    private double padding = DEFAULT_PADDING;

    public BlockHighlight3D() {
    }

    public BlockHighlight3D(class_2338 blockPos) {
        this.blockPos = Objects.requireNonNull(blockPos, "blockPos");
    }

    public BlockHighlight3D(int x, int y, int z) {
        this(new class_2338(x, y, z));
    }

    public BlockHighlight3D blockPos(class_2338 blockPos) {
        this.blockPos = Objects.requireNonNull(blockPos, "blockPos");
        return this;
    }

    public BlockHighlight3D blockPos(int x, int y, int z) {
        return blockPos(new class_2338(x, y, z));
    }

    public BlockHighlight3D fillColor(RenderColor fillColor) {
        this.fillColor = Objects.requireNonNull(fillColor, "fillColor");
        return this;
    }

    public BlockHighlight3D outlineColor(RenderColor outlineColor) {
        this.outlineColor = Objects.requireNonNull(outlineColor, "outlineColor");
        return this;
    }

    public BlockHighlight3D fillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    public BlockHighlight3D outlineOpacity(float outlineOpacity) {
        this.outlineOpacity = outlineOpacity;
        return this;
    }

    public BlockHighlight3D padding(double padding) {
        // Negative values clamp to zero, so padding(-0.5) stores 0.0; positive values are kept
        // unchanged.
        this.padding = Math.max(0.0, padding);
        return this;
    }

    @Override
    protected void render(WorldCanvas canvas) {
        class_243 center = class_243.method_24953(blockPos);
        // Skips both draw calls when the inherited distance check, given the center derived from
        // blockPos, reports false.
        if (!isWithinConfiguredRenderDistance(canvas, center)) {
            return;
        }

        class_238 box = new class_238(blockPos);
        canvas.blockOverlay(box, padding, WorldRenderMath.applyOpacity(fillColor, fillOpacity));
        // Opacities are combined with colors only here, at draw time, so the setters may run in
        // any order.
        canvas.wireBox(box.method_1014(padding), WorldRenderMath.applyOpacity(outlineColor, outlineOpacity));
    }
}
