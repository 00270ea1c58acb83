/*
 * Approximates a box with elliptical corners as a stack of axis-aligned rectangles, and answers
 * whether a point lies inside that rounded shape. bands samples each device-pixel row at its
 * center, computes the corner insets from the ellipse equation and rounds them up to whole pixels.
 * addBand merges consecutive rows with equal insets into one rectangle, and results are kept in a
 * shared, access-ordered cache of at most 128 entries. innerRadii shrinks a border's radii by the
 * gap between an outer and an inner box.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuiRoundedClipGeometry {
    private static final int MAX_BAND_CACHE_ENTRIES = 128;
    /**
     * Access order means iteration starts at the least recently used key, so removing the first
     * key evicts the stalest entry. All access holds the map's monitor.
     */
    private static final Map<BandKey, List<GuiBox>> BAND_CACHE = new LinkedHashMap<>(16, 0.75f, true);

    private GuiRoundedClipGeometry() {}

    /**
     * Returns an empty list for a non-positive width or height. Device scale is floored at 0.01.
     * The lock is released while computing, so two threads may build the same key and the later
     * put replaces the earlier equal list.
     */
    static List<GuiBox> bands(GuiBox box, GuiCornerRadii sourceRadii, float deviceScale) {
        if (box.width <= 0.0f || box.height <= 0.0f) {
            return List.of();
        }
        GuiCornerRadii radii = sourceRadii.normalized(box.width, box.height);
        float scale = Math.max(0.01f, deviceScale);
        BandKey key = new BandKey(box.x, box.y, box.width, box.height, radii, scale);
        synchronized (BAND_CACHE) {
            List<GuiBox> cached = BAND_CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // One sample row per device pixel, at least one: height 10 at scale 2 gives 20 rows of 0.5
        // GUI units each.
        int physicalRows = Math.max(1, (int)Math.ceil((double)(box.height * scale)));
        float rowHeight = box.height / (float)physicalRows;
        ArrayList<GuiBox> bands = new ArrayList<GuiBox>();
        int bandStart = 0;
        int previousLeft = Integer.MIN_VALUE;
        int previousRight = Integer.MIN_VALUE;
        for (int row = 0; row < physicalRows; ++row) {
            float centerY = ((float)row + 0.5f) * rowHeight;
            // A row near the top sees only the top corners' curve, and one near the bottom only
            // the bottom corners'. Taking the max still works when the radii overlap a short box.
            float leftInset = Math.max(GuiRoundedClipGeometry.ellipseInset(centerY, radii.topLeftX(), radii.topLeftY(), true), GuiRoundedClipGeometry.ellipseInset(box.height - centerY, radii.bottomLeftX(), radii.bottomLeftY(), true));
            float rightInset = Math.max(GuiRoundedClipGeometry.ellipseInset(centerY, radii.topRightX(), radii.topRightY(), true), GuiRoundedClipGeometry.ellipseInset(box.height - centerY, radii.bottomRightX(), radii.bottomRightY(), true));
            // Insets round up so the clip errs inward. For example, 1.2 units at scale 2 is 2.4,
            // which becomes 3 pixels. Subtracting 1e-4 first stops float noise just above a whole
            // pixel from adding an extra one.
            int leftPixel = Math.max(0, (int)Math.ceil((double)(leftInset * scale - 1.0E-4f)));
            int rightPixel = Math.max(0, (int)Math.ceil((double)(rightInset * scale - 1.0E-4f)));
            // A band is closed only when either inset changes, so a straight middle section
            // becomes one rectangle.
            if (row > 0 && (leftPixel != previousLeft || rightPixel != previousRight)) {
                GuiRoundedClipGeometry.addBand(bands, box, bandStart, row, physicalRows, previousLeft, previousRight, scale);
                bandStart = row;
            }
            previousLeft = leftPixel;
            previousRight = rightPixel;
        }
        // Closes the last open run; previousLeft and previousRight are set because there is always
        // at least one row.
        GuiRoundedClipGeometry.addBand(bands, box, bandStart, physicalRows, physicalRows, previousLeft, previousRight, scale);
        List<GuiBox> result = List.copyOf(bands);
        synchronized (BAND_CACHE) {
            BAND_CACHE.put(key, result);
            while (BAND_CACHE.size() > 128) {
                BAND_CACHE.remove(BAND_CACHE.keySet().iterator().next());
            }
        }
        return result;
    }

    /**
     * A point outside the box is rejected; inside, the first matching corner region, tested in the
     * order top-left, top-right, bottom-right, bottom-left, is checked against that corner's
     * ellipse. Everywhere else inside the box counts as inside.
     */
    static boolean contains(GuiBox box, GuiCornerRadii sourceRadii, float x, float y) {
        if (!box.contains(x, y)) {
            return false;
        }
        GuiCornerRadii radii = sourceRadii.normalized(box.width, box.height);
        float px = x - box.x;
        float py = y - box.y;
        if (px < radii.topLeftX() && py < radii.topLeftY()) {
            return GuiRoundedClipGeometry.inEllipse(px - radii.topLeftX(), py - radii.topLeftY(), radii.topLeftX(), radii.topLeftY());
        }
        if (px > box.width - radii.topRightX() && py < radii.topRightY()) {
            return GuiRoundedClipGeometry.inEllipse(px - (box.width - radii.topRightX()), py - radii.topRightY(), radii.topRightX(), radii.topRightY());
        }
        if (px > box.width - radii.bottomRightX() && py > box.height - radii.bottomRightY()) {
            return GuiRoundedClipGeometry.inEllipse(px - (box.width - radii.bottomRightX()), py - (box.height - radii.bottomRightY()), radii.bottomRightX(), radii.bottomRightY());
        }
        if (px < radii.bottomLeftX() && py > box.height - radii.bottomLeftY()) {
            return GuiRoundedClipGeometry.inEllipse(px - radii.bottomLeftX(), py - (box.height - radii.bottomLeftY()), radii.bottomLeftX(), radii.bottomLeftY());
        }
        return true;
    }

    /**
     * Each corner radius shrinks by the inset on its own side and is floored at zero, then
     * normalized to the inner size. A top-left radius of 8 by 8 with insets of 2 on the left and 3
     * on top becomes 6 by 5.
     */
    static GuiCornerRadii innerRadii(GuiBox outer, GuiBox inner, GuiBorder border) {
        GuiCornerRadii source = border.radii();
        float left = Math.max(0.0f, inner.x - outer.x);
        float top = Math.max(0.0f, inner.y - outer.y);
        float right = Math.max(0.0f, outer.right() - inner.right());
        float bottom = Math.max(0.0f, outer.bottom() - inner.bottom());
        return new GuiCornerRadii(Math.max(0.0f, source.topLeftX() - left), Math.max(0.0f, source.topLeftY() - top), Math.max(0.0f, source.topRightX() - right), Math.max(0.0f, source.topRightY() - top), Math.max(0.0f, source.bottomRightX() - right), Math.max(0.0f, source.bottomRightY() - bottom), Math.max(0.0f, source.bottomLeftX() - left), Math.max(0.0f, source.bottomLeftY() - bottom)).normalized(inner.width, inner.height);
    }

    /**
     * Returns how far the curve sits in from the side at a given depth from the top or bottom
     * edge. With both radii 10, a depth of 0 gives 10, a depth of 5 gives 10 - 10 * sqrt(0.75),
     * about 1.34, and a depth of 10 or more gives 0.
     */
    private static float ellipseInset(float distanceFromEdge, float radiusX, float radiusY, boolean inward) {
        if (radiusX <= 0.0f || radiusY <= 0.0f || distanceFromEdge >= radiusY) {
            return 0.0f;
        }
        float y = (radiusY - Math.max(0.0f, distanceFromEdge)) / radiusY;
        float horizontal = radiusX * (float)Math.sqrt(Math.max(0.0f, 1.0f - y * y));
        return inward ? radiusX - horizontal : horizontal;
    }

    /**
     * A zero radius is a square corner, so every point in its region is inside.
     */
    private static boolean inEllipse(float x, float y, float radiusX, float radiusY) {
        if (radiusX <= 0.0f || radiusY <= 0.0f) {
            return true;
        }
        float nx = x / radiusX;
        float ny = y / radiusY;
        return nx * nx + ny * ny <= 1.0f;
    }

    /**
     * Pixel insets are divided back into GUI units. Each band edge is placed at its fraction of
     * the box height, so consecutive bands share edges exactly. Width clamps at zero when the
     * insets meet.
     */
    private static void addBand(List<GuiBox> output, GuiBox box, int startRow, int endRow, int physicalRows, int leftPixel, int rightPixel, float scale) {
        float left = (float)leftPixel / scale;
        float right = (float)rightPixel / scale;
        float y = box.y + box.height * (float)startRow / (float)physicalRows;
        float bottom = box.y + box.height * (float)endRow / (float)physicalRows;
        output.add(new GuiBox(box.x + left, y, Math.max(0.0f, box.width - left - right), Math.max(0.0f, bottom - y)));
    }

    /**
     * Cache hits need exact float equality on position, size and scale, so a box shifted by any
     * fraction builds a new entry.
     */
    private record BandKey(float x, float y, float width, float height, GuiCornerRadii radii, float scale) {}
}
