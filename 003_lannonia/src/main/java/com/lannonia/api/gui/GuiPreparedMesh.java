/*
 * Precomputes a software sampler for a mesh gradient. The tessellated cells are each split into
 * two triangles and indexed in a 32 by 32 grid of buckets over the unit square. sample picks the
 * bucket for a normalized point, tests each candidate with barycentric weights and blends the
 * interpolated vertex colors. The constructor enforces limits on triangle count and on total
 * bucket entries, and leaves the buckets read-only.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.paint.GuiMeshGradient;

import java.util.ArrayList;
import java.util.List;

final class GuiPreparedMesh {
    /**
     * A triangle is stored in every bucket its bounding box touches, up to all 1024, so the total
     * entries are capped separately from the triangle count.
     */
    private static final int GRID = 32, MAX_TRIANGLES = 65_536, MAX_BUCKET_REFERENCES = 1_048_576;
    private final List<Triangle>[] buckets = new List[GRID * GRID];

    GuiPreparedMesh(GuiMeshGradient mesh, float width, float height, float deviceScale) {
        List<GuiMeshTessellator.Cell> cells = GuiMeshTessellator.resolve(mesh, width, height, deviceScale);
        // Each cell yields two triangles, so more than 32,768 cells would exceed the triangle
        // budget.
        if (cells.size() > MAX_TRIANGLES / 2) throw new IllegalArgumentException("Software mesh masks exceed the 65,536 triangle budget");
        int references = 0;
        for (int i = 0; i < cells.size(); i++) {
            GuiMeshTessellator.Cell cell = cells.get(i);
            // The cell is split along its top-left to bottom-right diagonal, and both triangles
            // are added back to back, so within any bucket they sit next to each other.
            Triangle a = new Triangle(i, cell.topLeft(), cell.bottomLeft(), cell.bottomRight(),
                    cell.topLeftColor(), cell.bottomLeftColor(), cell.bottomRightColor());
            Triangle b = new Triangle(i, cell.bottomRight(), cell.topRight(), cell.topLeft(),
                    cell.bottomRightColor(), cell.topRightColor(), cell.topLeftColor());
            references += add(a);
            references += add(b);
            if (references > MAX_BUCKET_REFERENCES) throw new IllegalArgumentException("Software mesh mask indexing exceeds its bounded working set");
        }
        // Buckets are frozen once filled; sampling only reads them.
        for (int i = 0; i < buckets.length; i++) if (buckets[i] != null) buckets[i] = List.copyOf(buckets[i]);
    }

    private int add(Triangle triangle) {
        // Dropping degenerate triangles also keeps the later division by the determinant away from
        // zero.
        if (Math.abs(triangle.determinant) < 1.0E-12F) return 0;
        float minX = Math.min(triangle.ax, Math.min(triangle.bx, triangle.cx));
        float maxX = Math.max(triangle.ax, Math.max(triangle.bx, triangle.cx));
        float minY = Math.min(triangle.ay, Math.min(triangle.by, triangle.cy));
        float maxY = Math.max(triangle.ay, Math.max(triangle.by, triangle.cy));
        // Triangles wholly outside the unit square can never be hit, since sample rejects points
        // outside it.
        if (maxX < 0 || minX > 1 || maxY < 0 || minY > 1) return 0;
        int added = 0;
        for (int y = bucket(minY); y <= bucket(maxY); y++) {
            for (int x = bucket(minX); x <= bucket(maxX); x++) {
                int index = y * GRID + x;
                if (buckets[index] == null) buckets[index] = new ArrayList<>();
                buckets[index].add(triangle);
                added++;
            }
        }
        return added;
    }

    RenderColor sample(float x, float y) {
        if (x < 0 || x > 1 || y < 0 || y > 1) return RenderColor.TRANSPARENT;
        List<Triangle> candidates = buckets[bucket(y) * GRID + bucket(x)];
        if (candidates == null) return RenderColor.TRANSPARENT;
        RenderColor result = RenderColor.TRANSPARENT;
        int lastCell = -1;
        for (Triangle triangle : candidates) {
            // Skips the second triangle of a cell that already matched, so a point on the shared
            // diagonal is not blended twice.
            if (triangle.cell == lastCell) continue;
            // Barycentric weights of a, b and c, divided by the determinant; gamma follows because
            // the three sum to 1.
            float alpha = ((triangle.by - triangle.cy) * (x - triangle.cx)
                    + (triangle.cx - triangle.bx) * (y - triangle.cy)) / triangle.determinant;
            float beta = ((triangle.cy - triangle.ay) * (x - triangle.cx)
                    + (triangle.ax - triangle.cx) * (y - triangle.cy)) / triangle.determinant;
            float gamma = 1 - alpha - beta;
            // Each weight is checked against the edge opposite its vertex, so a point exactly on
            // an edge goes through the tie-break in includes.
            if (!triangle.includes(alpha, triangle.bx, triangle.by, triangle.cx, triangle.cy)
                    || !triangle.includes(beta, triangle.cx, triangle.cy, triangle.ax, triangle.ay)
                    || !triangle.includes(gamma, triangle.ax, triangle.ay, triangle.bx, triangle.by)) continue;
            RenderColor color = RenderColor.argb(channel(triangle.a.alpha(), triangle.b.alpha(), triangle.c.alpha(),
                    alpha, beta, gamma), channel(triangle.a.red(), triangle.b.red(), triangle.c.red(), alpha, beta, gamma),
                    channel(triangle.a.green(), triangle.b.green(), triangle.c.green(), alpha, beta, gamma),
                    channel(triangle.a.blue(), triangle.b.blue(), triangle.c.blue(), alpha, beta, gamma));
            // Overlapping cells blend in bucket order, which is tessellation order.
            result = GuiEffectCore.sourceOver(result, color);
            lastCell = triangle.cell;
        }
        return result;
    }

    private static int channel(int a, int b, int c, float wa, float wb, float wc) {
        // Weighted channel, rounded and clamped to 0..255: values 255, 0, 0 with weights 0.5,
        // 0.25, 0.25 give 128.
        return Math.max(0, Math.min(255, Math.round(a * wa + b * wb + c * wc)));
    }

    private static int bucket(float value) {
        // Truncates to a grid index clamped to 0..31: 0.5 maps to 16, and 1.0 would give 32, so it
        // lands in 31.
        return Math.max(0, Math.min(GRID - 1, (int) (value * GRID)));
    }

    private static final class Triangle {
        private final int cell;
        private final float ax, ay, bx, by, cx, cy, determinant;
        private final RenderColor a, b, c;

        /**
         * Weights beyond a small epsilon decide directly. For a point on an edge, the edge
         * direction is flipped by the winding sign and accepted only if its y is negative, or zero
         * with positive x. Two same-winding triangles traverse a shared edge in opposite
         * directions, so only one claims it.
         */
        private boolean includes(float weight, float fromX, float fromY, float toX, float toY) {
            if (weight > 1.0E-6F) return true;
            if (weight < -1.0E-6F) return false;
            float orientation = Math.signum(determinant);
            float x = (toX - fromX) * orientation;
            float y = (toY - fromY) * orientation;
            return y < 0 || (y == 0 && x > 0);
        }

        private Triangle(int cell, GuiMeshGradient.Point a, GuiMeshGradient.Point b,
                         GuiMeshGradient.Point c, RenderColor colorA, RenderColor colorB, RenderColor colorC) {
            this.cell = cell;
            ax = a.x(); ay = a.y(); bx = b.x(); by = b.y(); cx = c.x(); cy = c.y();
            // Twice the signed area; its sign is the winding used by includes.
            determinant = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
            this.a = colorA; this.b = colorB; this.c = colorC;
        }
    }
}
