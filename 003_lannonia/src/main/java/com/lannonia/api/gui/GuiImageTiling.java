/*
 * Works out how a background-style image is sized, positioned and repeated inside an origin
 * rectangle. resolve turns a size mode and the intrinsic dimensions into a tile size, applies a
 * one-axis round adjustment, and builds one Axis per direction. Axis maps a coordinate to a
 * normalized position within a tile. Layout.forEach walks the tiles that meet a clip rectangle and
 * hands each box to a caller-supplied renderer.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiBackgroundPosition;
import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBackgroundSize;

import java.util.function.Consumer;

final class GuiImageTiling {
    private GuiImageTiling() {}
    /**
     * Prefers the published pixel size. Otherwise it rounds the hint with a floor of 1; for
     * example, hint 0.3 with published 0 gives 1.
     */
    static float intrinsicDimension(float hint, int published) {
        return published > 0 ? published : Math.max(1, Math.round(hint)); }
    static Layout resolve(GuiRect origin, float intrinsicWidth, float intrinsicHeight,
            GuiBackgroundSize size, GuiBackgroundPosition position, GuiBackgroundRepeat repeat) {
        // Clamping avoids division by zero in the fit ratios below.
        intrinsicWidth = Math.max(0.0001F, intrinsicWidth);
        intrinsicHeight = Math.max(0.0001F, intrinsicHeight);
        // CONTAIN takes the smaller scale so the whole image fits, and COVER takes the larger. For
        // example, with origin 200x100 and image 50x50, contain gives 2 (100x100) and cover gives
        // 4 (200x200).
        float fit = size.mode() == GuiBackgroundSize.Mode.CONTAIN
                ? Math.min(origin.width() / intrinsicWidth, origin.height() / intrinsicHeight)
                : Math.max(origin.width() / intrinsicWidth, origin.height() / intrinsicHeight);
        // EXPLICIT sizes are fractions of the origin box; for example, 0.5 on a 200-wide box gives
        // 100.
        float width = switch (size.mode()) { case EXPLICIT -> origin.width() * size.width();
            case AUTO -> intrinsicWidth; case CONTAIN, COVER -> intrinsicWidth * fit; };
        float height = switch (size.mode()) { case EXPLICIT -> origin.height() * size.height();
            case AUTO -> intrinsicHeight; case CONTAIN, COVER -> intrinsicHeight * fit; };
        // With AUTO size and a one-axis round repeat, the rounded axis is resized to a whole tile
        // count and the other axis scales to keep the aspect ratio. For example, width 60 in 200
        // becomes 200/3 ≈ 66.7, and the height grows by the same factor.
        if (size.mode() == GuiBackgroundSize.Mode.AUTO && width > 0F && height > 0F) {
            if (repeat == GuiBackgroundRepeat.ROUND_X) { float rounded = roundSize(origin.width(), width);
                height *= rounded / width; width = rounded; }
            else if (repeat == GuiBackgroundRepeat.ROUND_Y) { float rounded = roundSize(origin.height(), height);
                width *= rounded / height; height = rounded; }
        }
        return new Layout(axis(origin.x(), origin.width(), width, position.x(), repeat, true),
                axis(origin.y(), origin.height(), height, position.y(), repeat, false));
    }
    /**
     * Returns a non-repeating axis of length zero for non-finite or non-positive input, which
     * coordinate and forEach treat as empty. position is a fraction of the free space: 0 aligns to
     * the start and 1 to the end.
     */
    static Axis axis(float origin, float available, float requested, float position,
            GuiBackgroundRepeat repeat, boolean horizontal) {
        boolean repeated = horizontal ? repeat.repeatsX() : repeat.repeatsY();
        if (!Float.isFinite(origin) || !Float.isFinite(available) || !Float.isFinite(requested)
                || !Float.isFinite(position) || available <= 0F || requested <= 0F)
            return new Axis(origin, 0F, 0D, false);
        boolean space = repeated && (repeat == GuiBackgroundRepeat.SPACE
                || repeat == GuiBackgroundRepeat.SPACE_X || repeat == GuiBackgroundRepeat.SPACE_Y);
        boolean round = repeated && (repeat == GuiBackgroundRepeat.ROUND
                || repeat == GuiBackgroundRepeat.ROUND_X || repeat == GuiBackgroundRepeat.ROUND_Y);
        // Spacing needs at least two whole tiles; otherwise fall back to a single tile.
        if (space) { double count = Math.floor((double) available / requested);
            if (count >= 2D) { double step = ((double) available - requested) / (count - 1D);
                return new Axis(origin, requested, step, true); } repeated = false; }
        // Otherwise the tile starts at origin plus position times the leftover space; for example,
        // available 100, tile 30 and position 0.5 give a start of +35. The step equals the length
        // here, so tiles abut.
        float length = round ? roundSize(available, requested) : requested;
        return new Axis(origin + (available - length) * position, length, length, repeated); }
    private static float roundSize(float available, float requested) {
        if (available <= 0F || requested <= 0F || !Float.isFinite(available) || !Float.isFinite(requested)) return 0F;
        // Rounds the tile count to the nearest whole number, with a minimum of one. For example,
        // 100/30 = 3.33 gives 3 tiles of 33.3, and 100/60 = 1.67 gives 2 tiles of 50.
        double count = Math.max(1D, Math.floor(((double) available / requested) + 0.5D));
        return (float) (available / count); }

    record Axis(float start, float length, double step, boolean repeated) {
        // Returns the normalized position inside the tile, or -1 when the value falls outside any tile.
        float coordinate(float value) { if (length <= 0F || !Float.isFinite(value)) return -1F;
            double offset = (double) value - start; if (repeated) { offset -= Math.floor(offset / step) * step;
                return offset < length ? (float) (offset / length) : -1F; }
            return offset >= 0D && offset <= length ? (float) (offset / length) : -1F; }
        /**
         * Index of the tile whose start is at or before clipStart, so iteration begins with the
         * first tile that can reach the clip.
         */
        double first(float clipStart) { return repeated ? Math.floor(((double) clipStart - start) / step) : 0D; }
        float at(double index) { return (float) (start + index * step); }
        /**
         * When tiles abut, a tile ends exactly where the next one starts, computed the same way,
         * so adjacent boxes share edges.
         */
        float end(double index) { return repeated && length == step ? at(index + 1D)
                : (float) (start + index * step + length); }
    }
    record Layout(Axis x, Axis y) {
        /**
         * Emits at most limit tiles in total, and rows and columns are each capped by limit. A
         * non-repeating axis yields only its first index. Tiles lying wholly left of or above the
         * clip are skipped but still count toward the limit.
         */
        void forEach(GuiRect clip, int limit, Consumer<GuiBox> renderer) {
            if (x.length <= 0F || y.length <= 0F || clip.width() <= 0F || clip.height() <= 0F) return;
            int attempted = 0; double firstX = x.first(clip.x()), firstY = y.first(clip.y());
            for (int row = 0; row < limit && attempted < limit && (y.repeated || row <= 0); row++) {
                float top = y.at(firstY + row); if (top >= clip.bottom()) break;
                for (int column = 0; column < limit && attempted < limit && (x.repeated || column <= 0); column++) {
                    float left = x.at(firstX + column); if (left >= clip.right()) break;
                    attempted++;
                    if (left + x.length <= clip.x() || top + y.length <= clip.y()) continue;
                    float tileWidth = x.end(firstX + column) - left;
                    float tileHeight = y.end(firstY + row) - top;
                    renderer.accept(new GuiBox(left, top, tileWidth, tileHeight)); }
                // A non-repeating horizontal tile outside the clip means no later row can produce
                // a box, so iteration stops early.
                if (!x.repeated && (x.start >= clip.right() || x.start + x.length <= clip.x())) return; } }
    }
}
