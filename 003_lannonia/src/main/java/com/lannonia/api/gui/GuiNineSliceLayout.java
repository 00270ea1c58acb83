/*
 * Splits a bordered box and its border image into textured quads: four corners, four edges and an
 * optional center. Each quad pairs a screen rectangle with normalized source coordinates. resolve
 * shrinks the border widths when they overflow the box and the source slice fractions when they
 * overlap, then builds the grid lines x0..x3, y0..y3, u0/u1 and v0/v1. Corners are stretched
 * directly. Edges and the center go through addHorizontal, addVertical or addCenter, which either
 * stretch or pass a repeat layout to GuiImageTiling and clip each tile in tileArea. add drops
 * empty quads and caps the list at MAX_SLICES.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderImage;

import java.util.ArrayList;
import java.util.List;

final class GuiNineSliceLayout {
    /**
     * Upper bound on quads for one resolve call; add stops appending at this count, and tileArea
     * hands the remaining room to the tiling layout, so a tiny tile size cannot grow the list
     * without bound.
     */
    private static final int MAX_SLICES = 4096;

    private GuiNineSliceLayout() {}

    /**
     * sourceWidth and sourceHeight are the image size in pixels and only affect repeated tiles;
     * the result is empty when there is no image or the box has no area.
     */
    static List<Slice> resolve(GuiBox box, GuiBorder border, int sourceWidth, int sourceHeight) {
        GuiBorderImage image = border.image();
        if (image == null || box.width <= 0 || box.height <= 0) return List.of();
        // One factor shrinks all four widths so opposing borders fit, capped at 1 so borders never
        // grow; box width 100 with left 80 and right 40 gives 100/120, so left becomes 66.7, right
        // 33.3, and x1 meets x2.
        float destinationScale = Math.min(1F, Math.min(scaleFor(box.width, border.left().width() + border.right().width()), scaleFor(box.height, border.top().width() + border.bottom().width())));
        float left = border.left().width() * destinationScale;
        float right = border.right().width() * destinationScale;
        float top = border.top().width() * destinationScale;
        float bottom = border.bottom().width() * destinationScale;
        // Slice values are fractions of the image; left 0.6 plus right 0.6 scales both by 1/1.2 to
        // 0.5, so u0 equals u1 and the middle column collapses rather than inverting.
        float sourceScale = Math.min(1F, Math.min(scaleFor(1, image.sliceLeft() + image.sliceRight()), scaleFor(1, image.sliceTop() + image.sliceBottom())));
        float u0 = image.sliceLeft() * sourceScale, u1 = 1 - image.sliceRight() * sourceScale;
        float v0 = image.sliceTop() * sourceScale, v1 = 1 - image.sliceBottom() * sourceScale;
        float x0 = box.x, x1 = box.x + left, x2 = box.right() - right, x3 = box.right();
        float y0 = box.y, y1 = box.y + top, y2 = box.bottom() - bottom, y3 = box.bottom();
        List<Slice> out = new ArrayList<>();
        add(out, Part.TOP_LEFT, x0, y0, x1, y1, 0, 0, u0, v0);
        add(out, Part.TOP_RIGHT, x2, y0, x3, y1, u1, 0, 1, v0);
        add(out, Part.BOTTOM_RIGHT, x2, y2, x3, y3, u1, v1, 1, 1);
        add(out, Part.BOTTOM_LEFT, x0, y2, x1, y3, 0, v1, u0, 1);
        addHorizontal(out, Part.TOP, x1, x2, y0, y1, u0, u1, 0, v0, image.repeat(), sourceWidth, sourceHeight);
        addHorizontal(out, Part.BOTTOM, x1, x2, y2, y3, u0, u1, v1, 1, image.repeat(), sourceWidth, sourceHeight);
        addVertical(out, Part.LEFT, x0, x1, y1, y2, 0, u0, v0, v1, image.repeat(), sourceWidth, sourceHeight);
        addVertical(out, Part.RIGHT, x2, x3, y1, y2, u1, 1, v0, v1, image.repeat(), sourceWidth, sourceHeight);
        if (image.fillCenter()) addCenter(out, x1, y1, x2, y2, u0, v0, u1, v1, image.repeat(), sourceWidth, sourceHeight);
        return List.copyOf(out);
    }

    private static void addHorizontal(List<Slice> out, Part part, float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1, GuiBackgroundRepeat repeat, int sourceWidth, int sourceHeight) {
        if (!repeat.repeatsX()) {
            add(out, part, x0, y0, x1, y1, u0, v0, u1, v1);
            return;
        }
        // Edge tiles keep the source region's aspect ratio at the edge's drawn thickness: a 20x10
        // pixel region on a 5-unit-tall edge gives tiles 10 wide; with no source height the whole
        // span is one tile.
        float pixelW = Math.max(0, (u1 - u0) * sourceWidth), pixelH = Math.max(0, (v1 - v0) * sourceHeight);
        float tileWidth = pixelH <= 0 ? x1 - x0 : (y1 - y0) * pixelW / pixelH;
        // The cross axis is a single tile spanning the full thickness, so only the length repeats.
        GuiImageTiling.Axis horizontal = GuiImageTiling.axis(x0, x1 - x0, tileWidth, borderPosition(repeat), repeat, true);
        tileArea(out, part, x0, y0, x1, y1, u0, v0, u1, v1, horizontal, new GuiImageTiling.Axis(y0, y1 - y0, y1 - y0, false));
    }

    private static void addVertical(List<Slice> out, Part part, float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1, GuiBackgroundRepeat repeat, int sourceWidth, int sourceHeight) {
        if (!repeat.repeatsY()) {
            add(out, part, x0, y0, x1, y1, u0, v0, u1, v1);
            return;
        }
        float pixelW = Math.max(0, (u1 - u0) * sourceWidth), pixelH = Math.max(0, (v1 - v0) * sourceHeight);
        // Mirrors addHorizontal: tile height follows the source aspect at the edge's drawn width,
        // or the full span when the source has no width.
        float tileHeight = pixelW <= 0 ? y1 - y0 : (x1 - x0) * pixelH / pixelW;
        GuiImageTiling.Axis vertical = GuiImageTiling.axis(y0, y1 - y0, tileHeight, borderPosition(repeat), repeat, false);
        tileArea(out, part, x0, y0, x1, y1, u0, v0, u1, v1, new GuiImageTiling.Axis(x0, x1 - x0, x1 - x0, false), vertical);
    }

    private static void addCenter(List<Slice> out, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, GuiBackgroundRepeat repeat, int sourceWidth, int sourceHeight) {
        if (!repeat.repeatsX() && !repeat.repeatsY()) {
            add(out, Part.CENTER, x0, y0, x1, y1, u0, v0, u1, v1);
            return;
        }
        // The center tiles at the source region's pixel size, floored at 1 so a collapsed region
        // never yields a zero tile; an axis that does not repeat is one tile over the whole
        // center.
        float naturalWidth = Math.max(1, (u1 - u0) * sourceWidth), naturalHeight = Math.max(1, (v1 - v0) * sourceHeight);
        GuiImageTiling.Axis horizontal = GuiImageTiling.axis(x0, x1 - x0, repeat.repeatsX() ? naturalWidth : x1 - x0, 0, repeat, true);
        GuiImageTiling.Axis vertical = GuiImageTiling.axis(y0, y1 - y0, repeat.repeatsY() ? naturalHeight : y1 - y0, 0, repeat, false);
        tileArea(out, Part.CENTER, x0, y0, x1, y1, u0, v0, u1, v1, horizontal, vertical);
    }

    private static void tileArea(List<Slice> out, Part part, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, GuiImageTiling.Axis horizontal, GuiImageTiling.Axis vertical) {
        // Tiles may overhang the area; each is clipped and its UVs interpolated by the same
        // fraction, so a tile spanning x 90..110 in an area ending at 100 keeps x 90..100 and the
        // first half of u0..u1.
        new GuiImageTiling.Layout(horizontal, vertical).forEach(new GuiRect(x0, y0, x1 - x0, y1 - y0), MAX_SLICES - out.size(), tile -> {
            float visibleX0 = Math.max(x0, tile.x), visibleY0 = Math.max(y0, tile.y);
            float visibleX1 = Math.min(x1, tile.right()), visibleY1 = Math.min(y1, tile.bottom());
            add(out, part, visibleX0, visibleY0, visibleX1, visibleY1, u0 + (u1 - u0) * (visibleX0 - tile.x) / tile.width, v0 + (v1 - v0) * (visibleY0 - tile.y) / tile.height, u0 + (u1 - u0) * (visibleX1 - tile.x) / tile.width, v0 + (v1 - v0) * (visibleY1 - tile.y) / tile.height);
        });
    }

    /**
     * Round modes give position 0 and every other mode 0.5 for the edge tiling axis.
     */
    private static float borderPosition(GuiBackgroundRepeat repeat) { return repeat == GuiBackgroundRepeat.ROUND || repeat == GuiBackgroundRepeat.ROUND_X || repeat == GuiBackgroundRepeat.ROUND_Y ? 0 : .5F; }

    private static void add(List<Slice> out, Part part, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
        // Rejects quads with no positive size on screen or in texture space and anything past the
        // cap, so callers may add without checking.
        if (out.size() >= MAX_SLICES || x1 <= x0 || y1 <= y0 || u1 <= u0 || v1 <= v0) return;
        out.add(new Slice(new GuiBox(x0, y0, x1 - x0, y1 - y0), u0, v0, u1, v1, part));
    }

    /**
     * A zero or negative requirement counts as fitting and returns 1, which also avoids dividing
     * by zero.
     */
    private static float scaleFor(float available, float required) { return required <= 0 ? 1 : available / required; }

    record Slice(GuiBox target, float u0, float v0, float u1, float v1, Part part) {}
    enum Part { TOP_LEFT, TOP, TOP_RIGHT, RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT, LEFT, CENTER }
}
