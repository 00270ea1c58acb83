/*
 * Cuts a box into border-image slices: four corners, four edges and an optional centre, each
 * pairing a destination rectangle with a source UV sub-rectangle. resolve first shrinks border
 * widths proportionally when they do not fit the box, and shrinks source slice fractions when they
 * overlap, then derives four cut lines per axis. Edges and centre are stretched as one slice or
 * tiled by helper methods that clip the last tile and its UVs to match. Every slice goes through
 * add, which drops empty or inverted rectangles and stops at MAX_SLICES, so a tiny tile cannot
 * produce unbounded output.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderImage;

import java.util.ArrayList;
import java.util.List;

/** Lays out border-image source regions as destination slices. */
final class GuiNineSliceLayout {
    /**
     * Only labels the slice; output order follows the calls in resolve (corners, edges, centre),
     * not this declaration order.
     */
    enum Part {
        TOP_LEFT, TOP, TOP_RIGHT, RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT, LEFT, CENTER
    }

    /**
     * Hard cap on slices per resolve, checked both in add and in every tiling loop condition.
     */
    private static final int MAX_SLICES = 4096;

    /**
     * target is in destination coordinates; the u and v values are fractions of the source
     * texture.
     */
    record Slice(GuiBox target, float u0, float v0, float u1, float v1, Part part) {}

    private GuiNineSliceLayout() {}

    static List<Slice> resolve(GuiBox box, GuiBorder border, int sourceWidth, int sourceHeight) {
        GuiBorderImage image = border.image();
        // A missing image or an empty or negative box yields an empty list.
        if (image == null || box.width <= 0f || box.height <= 0f) return List.of();

        float left = border.left().width();
        float right = border.right().width();
        float top = border.top().width();
        float bottom = border.bottom().width();
        // The smaller ratio of the two axes applies to all four sides and is capped at 1, so
        // borders only shrink; box width 30 with left and right 20 gives 0.75, leaving 15 each.
        float destinationScale = Math.min(1f, Math.min(
                scaleFor(box.width, left + right), scaleFor(box.height, top + bottom)));
        left *= destinationScale;
        right *= destinationScale;
        top *= destinationScale;
        bottom *= destinationScale;

        // Slice values are fractions of the source; sliceLeft and sliceRight of 0.6 give scale 1 /
        // 1.2, so both become 0.5 and the centre column has zero width, which add then drops.
        float sourceScale = Math.min(1f, Math.min(
                scaleFor(1f, image.sliceLeft() + image.sliceRight()),
                scaleFor(1f, image.sliceTop() + image.sliceBottom())));
        float uLeft = image.sliceLeft() * sourceScale;
        float uRight = 1f - image.sliceRight() * sourceScale;
        float vTop = image.sliceTop() * sourceScale;
        float vBottom = 1f - image.sliceBottom() * sourceScale;

        float x0 = box.x;
        float x1 = box.x + left;
        float x2 = box.right() - right;
        float x3 = box.right();
        float y0 = box.y;
        float y1 = box.y + top;
        float y2 = box.bottom() - bottom;
        float y3 = box.bottom();

        List<Slice> slices = new ArrayList<>();
        // Corners are always stretched, never tiled.
        add(slices, Part.TOP_LEFT, x0, y0, x1, y1, 0f, 0f, uLeft, vTop);
        add(slices, Part.TOP_RIGHT, x2, y0, x3, y1, uRight, 0f, 1f, vTop);
        add(slices, Part.BOTTOM_RIGHT, x2, y2, x3, y3, uRight, vBottom, 1f, 1f);
        add(slices, Part.BOTTOM_LEFT, x0, y2, x1, y3, 0f, vBottom, uLeft, 1f);
        addHorizontal(slices, Part.TOP, x1, x2, y0, y1, uLeft, uRight, 0f, vTop,
                image.repeat().repeatsX(), sourceWidth, sourceHeight);
        addHorizontal(slices, Part.BOTTOM, x1, x2, y2, y3, uLeft, uRight, vBottom, 1f,
                image.repeat().repeatsX(), sourceWidth, sourceHeight);
        addVertical(slices, Part.LEFT, x0, x1, y1, y2, 0f, uLeft, vTop, vBottom,
                image.repeat().repeatsY(), sourceWidth, sourceHeight);
        addVertical(slices, Part.RIGHT, x2, x3, y1, y2, uRight, 1f, vTop, vBottom,
                image.repeat().repeatsY(), sourceWidth, sourceHeight);
        if (image.fillCenter()) {
            addCenter(slices, x1, y1, x2, y2, uLeft, vTop, uRight, vBottom,
                    image.repeat(), sourceWidth, sourceHeight);
        }
        return List.copyOf(slices);
    }

    private static void addHorizontal(List<Slice> slices, Part part, float x0, float x1,
            float y0, float y1, float u0, float u1, float v0, float v1, boolean repeat,
            int textureWidth, int textureHeight) {
        if (!repeat) {
            add(slices, part, x0, y0, x1, y1, u0, v0, u1, v1);
            return;
        }
        float sourcePixelWidth = Math.max(0f, (u1 - u0) * textureWidth);
        float sourcePixelHeight = Math.max(0f, (v1 - v0) * textureHeight);
        // Tile width keeps the source aspect ratio: a 10-tall edge sampling a 40 by 20 pixel
        // region tiles every 20 units; a zero source height gives one tile across the whole edge.
        float tileWidth = sourcePixelHeight <= 0f ? x1 - x0 : (y1 - y0) * sourcePixelWidth / sourcePixelHeight;
        tileHorizontal(slices, part, x0, x1, y0, y1, u0, u1, v0, v1, tileWidth);
    }

    private static void addVertical(List<Slice> slices, Part part, float x0, float x1,
            float y0, float y1, float u0, float u1, float v0, float v1, boolean repeat,
            int textureWidth, int textureHeight) {
        if (!repeat) {
            add(slices, part, x0, y0, x1, y1, u0, v0, u1, v1);
            return;
        }
        float sourcePixelWidth = Math.max(0f, (u1 - u0) * textureWidth);
        float sourcePixelHeight = Math.max(0f, (v1 - v0) * textureHeight);
        // Same aspect rule turned vertical: tile height is band width times source height over
        // source width.
        float tileHeight = sourcePixelWidth <= 0f ? y1 - y0 : (x1 - x0) * sourcePixelHeight / sourcePixelWidth;
        tileVertical(slices, part, x0, x1, y0, y1, u0, u1, v0, v1, tileHeight);
    }

    private static void addCenter(List<Slice> slices, float x0, float y0, float x1, float y1,
            float u0, float v0, float u1, float v1, GuiBackgroundRepeat repeat,
            int textureWidth, int textureHeight) {
        if (!repeat.repeatsX() && !repeat.repeatsY()) {
            add(slices, Part.CENTER, x0, y0, x1, y1, u0, v0, u1, v1);
            return;
        }
        // Centre tiles use the natural source pixel size rather than the border scale, with a
        // floor of 1 so the loops always advance; an axis that does not repeat uses the full span
        // and so holds one tile.
        float naturalWidth = Math.max(1f, (u1 - u0) * textureWidth);
        float naturalHeight = Math.max(1f, (v1 - v0) * textureHeight);
        float tileHeight = repeat.repeatsY() ? naturalHeight : y1 - y0;
        for (float y = y0; y < y1 && slices.size() < MAX_SLICES; y += tileHeight) {
            float bottom = Math.min(y1, y + tileHeight);
            // A clipped last row samples only its share of the source; a 4-tall remainder of a
            // 16-tall tile ends at v0 plus a quarter of the v range.
            float sampledV1 = repeat.repeatsY() ? v0 + (v1 - v0) * ((bottom - y) / tileHeight) : v1;
            float tileWidth = repeat.repeatsX() ? naturalWidth : x1 - x0;
            for (float x = x0; x < x1 && slices.size() < MAX_SLICES; x += tileWidth) {
                float right = Math.min(x1, x + tileWidth);
                float sampledU1 = repeat.repeatsX() ? u0 + (u1 - u0) * ((right - x) / tileWidth) : u1;
                add(slices, Part.CENTER, x, y, right, bottom, u0, v0, sampledU1, sampledV1);
            }
        }
    }

    private static void tileHorizontal(List<Slice> slices, Part part, float x0, float x1,
            float y0, float y1, float u0, float u1, float v0, float v1, float requestedTileWidth) {
        // The floor keeps a zero or negative tile width from stalling the loop; MAX_SLICES still
        // limits how many tiles come out.
        float tileWidth = Math.max(0.0001f, requestedTileWidth);
        for (float x = x0; x < x1 && slices.size() < MAX_SLICES; x += tileWidth) {
            float right = Math.min(x1, x + tileWidth);
            float sampledU1 = u0 + (u1 - u0) * ((right - x) / tileWidth);
            add(slices, part, x, y0, right, y1, u0, v0, sampledU1, v1);
        }
    }

    private static void tileVertical(List<Slice> slices, Part part, float x0, float x1,
            float y0, float y1, float u0, float u1, float v0, float v1, float requestedTileHeight) {
        float tileHeight = Math.max(0.0001f, requestedTileHeight);
        for (float y = y0; y < y1 && slices.size() < MAX_SLICES; y += tileHeight) {
            float bottom = Math.min(y1, y + tileHeight);
            float sampledV1 = v0 + (v1 - v0) * ((bottom - y) / tileHeight);
            add(slices, part, x0, y, x1, bottom, u0, v0, u1, sampledV1);
        }
    }

    private static void add(List<Slice> slices, Part part, float x0, float y0, float x1,
            float y1, float u0, float v0, float u1, float v1) {
        // Rejects full lists and any slice whose destination or source span is empty or inverted.
        if (slices.size() >= MAX_SLICES || x1 <= x0 || y1 <= y0 || u1 <= u0 || v1 <= v0) return;
        slices.add(new Slice(new GuiBox(x0, y0, x1 - x0, y1 - y0), u0, v0, u1, v1, part));
    }

    /**
     * A zero or negative request places no limit, so its ratio is 1.
     */
    private static float scaleFor(float available, float requested) {
        return requested <= 0f ? 1f : available / requested;
    }
}
