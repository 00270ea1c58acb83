/*
 * Builds an immutable tree over the mesh draw commands that have a nonzero pick id. Each split is
 * at the median center along the longest axis, and splitting stops once a node holds at most eight
 * meshes. A ray query walks the tree with the slab test in hitBox and skips subtrees whose bounds
 * the ray misses within maxDistance. It collects whole leaves and sorts the candidates by the
 * distance of their bounds centers from the ray origin. A hit leaf is returned in full, so the
 * result can hold meshes the ray itself misses.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** @internal immutable median-split broad-phase tree for pick rays. */
final class WorldBroadPhaseTree {
    /**
     * Null when no command is pickable; query then returns at once and ray yields an empty list.
     */
    private final Node root;

    WorldBroadPhaseTree(List<WorldDrawCommand> commands) {
        List<WorldDrawCommand.Mesh> pickable = new ArrayList<>();
        for (WorldDrawCommand command : commands) {
            // A pick id of 0 keeps a mesh out of the tree, and text and beacon commands are never
            // included.
            if (command instanceof WorldDrawCommand.Mesh mesh && mesh.pickId() != 0L) {
                pickable.add(mesh);
            }
        }
        this.root = build(pickable, 0);
    }

    /** Returns possibly-overlapping mesh commands sorted by center distance from the origin. */
    List<WorldDrawCommand.Mesh> ray(Vec3 origin, Vec3 direction, double maxDistance) {
        List<WorldDrawCommand.Mesh> result = new ArrayList<>();
        query(root, origin, direction, maxDistance, result);
        // Squared distance gives the same order as distance without square roots; it orders by box
        // center, not by where the ray enters each box.
        result.sort(Comparator.comparingDouble(command ->
                command.bounds().center().distanceToSqr(origin)));
        return result;
    }

    /** Slab ray-AABB intersection with inclusive bounds and no allocation. */
    static boolean hitBox(WorldBounds bounds, Vec3 origin, Vec3 direction, double maxDistance) {
        // near starts at 0, so boxes lying wholly behind the origin are rejected; far starts at
        // maxDistance, which caps the range.
        double near = 0.0D;
        double far = maxDistance;
        for (int axis = 0; axis < 3; axis++) {
            double p = axis(origin, axis);
            double d = axis(direction, axis);
            double lo = axis(bounds.min(), axis);
            double hi = axis(bounds.max(), axis);
            // With a direction component near zero the ray runs parallel to that slab, so it can
            // only hit if the origin already lies between lo and hi on that axis.
            if (Math.abs(d) < 1.0E-12D) {
                if (p < lo || p > hi) {
                    return false;
                }
                continue;
            }
            // Worked case: p=0, d=-1, lo=1, hi=3 gives t0=-1 and t1=-3, which the swap turns into
            // -3 and -1; far becomes -1, which is below near 0, so the box counts as missed.
            double t0 = (lo - p) / d;
            double t1 = (hi - p) / d;
            if (t0 > t1) {
                double temporary = t0;
                t0 = t1;
                t1 = temporary;
            }
            near = Math.max(near, t0);
            far = Math.min(far, t1);
            // Equal near and far still count as a hit, so a ray grazing an edge or crossing a
            // zero-thickness box is accepted.
            if (far < near) {
                return false;
            }
        }
        return true;
    }

    private static Node build(List<WorldDrawCommand.Mesh> commands, int depth) {
        if (commands.isEmpty()) {
            return null;
        }
        WorldBounds bounds = commands.getFirst().bounds();
        for (int i = 1; i < commands.size(); i++) {
            bounds = bounds.union(commands.get(i).bounds());
        }
        if (commands.size() <= 8) {
            return new Node(bounds, List.copyOf(commands), null, null);
        }
        Vec3 size = bounds.max().subtract(bounds.min());
        // Picks the longest extent; ties go to x first, then y.
        int axis = size.x >= size.y && size.x >= size.z ? 0 : size.y >= size.z ? 1 : 2;
        // Sorting in place is harmless here, because the list belongs to this call: it is either
        // the constructor's local list or a fresh copy of a sublist.
        commands.sort(Comparator.comparingDouble(command -> axis(command.bounds().center(), axis)));
        // Because this point is reached only with more than eight meshes, both halves are
        // non-empty; for example, nine meshes split into four and five.
        int middle = commands.size() / 2;
        return new Node(
                bounds,
                List.of(),
                build(new ArrayList<>(commands.subList(0, middle)), depth + 1),
                build(new ArrayList<>(commands.subList(middle, commands.size())), depth + 1));
    }

    private static void query(
            Node node,
            Vec3 origin,
            Vec3 direction,
            double maxDistance,
            List<WorldDrawCommand.Mesh> result) {
        if (node == null || !hitBox(node.bounds, origin, direction, maxDistance)) {
            return;
        }
        // Leaves always hold at least one mesh and inner nodes hold none, so an empty values list
        // marks an inner node.
        if (!node.values.isEmpty()) {
            result.addAll(node.values);
            return;
        }
        query(node.left, origin, direction, maxDistance, result);
        query(node.right, origin, direction, maxDistance, result);
    }

    private static double axis(Vec3 value, int axis) {
        return axis == 0 ? value.x : axis == 1 ? value.y : value.z;
    }

    private record Node(
            WorldBounds bounds,
            List<WorldDrawCommand.Mesh> values,
            Node left,
            Node right) {}
}
