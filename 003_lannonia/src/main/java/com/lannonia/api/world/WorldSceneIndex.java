/*
 * Bounding-volume hierarchy over a scene's objects, rebuilt when the membership list changes and
 * refitted when single objects change bounds or visibility. Objects whose spatial snapshot gives
 * no bounds go to a dynamic list that every query returns unconditionally. The rest sit in leaves
 * of up to eight entries, split recursively at the median along the longest axis. query walks the
 * tree against the render context, skips subtrees with nothing visible, and returns candidates in
 * membership order, with counters reported through stats. The class has no locking of its own;
 * WorldScene calls it only under its spatial lock.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

final class WorldSceneIndex {
    /**
     * Identity-keyed so each object instance has exactly one entry regardless of equals.
     */
    private final IdentityHashMap<WorldObject<?>, Entry> entries = new IdentityHashMap<>();
    /**
     * The last synchronized list; comparing a new snapshot to it by reference detects membership
     * changes, which relies on WorldScene publishing a new list per change.
     */
    private List<WorldObject<?>> membership = List.of();
    private List<Entry> dynamic = List.of();
    private Node root;
    /**
     * Bumped on every bounds or visibility change, rebuild and clear, and reported in stats.
     */
    private long boundsVersion;
    private long builds;
    private long refits;
    private int indexedObjects;
    /**
     * Entries that have bounds and are visible; query subtracts its tree hits from this to report
     * how many were culled.
     */
    private int visibleIndexed;
    private int visitedNodes;
    private int boundsTests;

    void synchronize(List<WorldObject<?>> snapshot, Set<WorldObject<?>> changed) {
        // A different list instance rebuilds every entry from the objects and ignores changed;
        // otherwise only the changed objects are re-read.
        boolean rebuild = membership != snapshot;
        if (rebuild) {
            entries.clear();
            membership = snapshot;
            // The ordinal is the object's position in the membership list, used later to return
            // results in list order.
            for (int ordinal = 0; ordinal < snapshot.size(); ordinal++) {
                WorldObject<?> object = snapshot.get(ordinal);
                entries.put(object, new Entry(
                        object,
                        ordinal,
                        object.persistentSpatialSnapshot(),
                        object.visible()
                ));
            }
        } else {
            for (WorldObject<?> object : changed) {
                Entry entry = entries.get(object);
                // Objects not in the current membership are skipped.
                if (entry == null) continue;
                WorldSpatialSnapshot snapshotState = object.persistentSpatialSnapshot();
                WorldBounds bounds = snapshotState == null ? null : snapshotState.bounds();
                // A closed object counts as invisible, so tree queries skip it even though its
                // bounds stay in the tree.
                boolean visible = object.visible() && !object.closed();
                // An unchanged snapshot and visibility means nothing to do, so repeated
                // invalidations cost one comparison.
                if (Objects.equals(entry.snapshot, snapshotState) && entry.visible == visible) continue;

                boolean wasIndexed = entry.bounds != null;
                // The old state is subtracted and the new one added, keeping visibleIndexed equal
                // to the visible entries with bounds.
                if (wasIndexed && entry.visible) visibleIndexed--;
                entry.bounds = bounds;
                entry.snapshot = snapshotState;
                entry.visible = visible;
                if (bounds != null && visible) visibleIndexed++;
                boundsVersion++;
                // Gaining or losing bounds moves the entry between the tree and the dynamic list,
                // which only a full rebuild handles. Once rebuild is set, later refits in this
                // loop are skipped because the rebuild recomputes every node.
                if (wasIndexed != (bounds != null)) {
                    rebuild = true;
                    continue;
                }
                if (wasIndexed && entry.leaf != null && !rebuild) {
                    // The entry stays indexed, so recomputing its leaf and each ancestor suffices;
                    // the split structure is kept as originally built.
                    refit(entry.leaf);
                    refits++;
                }
            }
        }

        // A rebuild recounts visibleIndexed from scratch and clears every leaf link before new
        // nodes are built.
        if (rebuild) {
            ArrayList<Entry> indexed = new ArrayList<>();
            ArrayList<Entry> fallback = new ArrayList<>();
            visibleIndexed = 0;
            for (Entry entry : entries.values()) {
                entry.leaf = null;
                if (entry.bounds == null) {
                    fallback.add(entry);
                } else {
                    indexed.add(entry);
                    if (entry.visible) visibleIndexed++;
                }
            }
            indexedObjects = indexed.size();
            // Identity map iteration has no fixed order, so dynamic entries are sorted by ordinal
            // to be prepared in membership order.
            fallback.sort(Comparator.comparingInt(entry -> entry.ordinal));
            dynamic = List.copyOf(fallback);
            root = build(indexed, null);
            builds++;
            boundsVersion++;
        }
    }

    List<Entry> dynamic() {
        return dynamic;
    }

    /**
     * Starts with every dynamic entry, visible or not, then adds tree entries whose own bounds
     * pass. For example, 3 dynamic entries, 10 visible indexed entries and 4 tree hits give 7
     * selected, and 6 is reported as culled.
     */
    List<Entry> query(WorldRenderContext context) {
        visitedNodes = 0;
        boundsTests = 0;
        ArrayList<Entry> selected = new ArrayList<>(dynamic);
        query(root, context, selected);
        int indexedCandidates = selected.size() - dynamic.size();
        context.culledSpatialObjects(visibleIndexed - indexedCandidates);
        // Sorting by ordinal restores membership order, which extraction then follows.
        selected.sort(Comparator.comparingInt(entry -> entry.ordinal));
        return selected;
    }

    WorldSceneSpatialStats stats(long membershipVersion, int candidates) {
        return new WorldSceneSpatialStats(
                membershipVersion,
                boundsVersion,
                indexedObjects,
                dynamic.size(),
                visitedNodes,
                boundsTests,
                candidates,
                builds,
                refits
        );
    }

    /**
     * Counters builds and refits are cumulative and are not reset here; the bounds version still
     * advances.
     */
    void clear() {
        entries.clear();
        membership = List.of();
        dynamic = List.of();
        root = null;
        boundsTests = 0;
        visitedNodes = 0;
        visibleIndexed = 0;
        indexedObjects = 0;
        boundsVersion++;
    }

    /**
     * visitedNodes counts every node reached, and boundsTests counts each node test plus one per
     * visible entry tested inside passing leaves. A subtree whose visibleCount is zero is cut off
     * without a bounds test.
     */
    private void query(Node node, WorldRenderContext context, List<Entry> selected) {
        if (node == null) return;
        visitedNodes++;
        if (node.visibleCount == 0) return;
        boundsTests++;
        if (!context.visible(node.bounds)) return;
        if (node.entries != null) {
            for (Entry entry : node.entries) {
                if (!entry.visible) continue;
                boundsTests++;
                if (context.visible(entry.bounds)) selected.add(entry);
            }
        } else {
            query(node.left, context, selected);
            query(node.right, context, selected);
        }
    }

    /**
     * Lists of at most 8 entries become a leaf, and every entry records it so refit can climb from
     * there. Larger lists split at the median index along the longest axis of their combined
     * bounds, e.g. 20 entries give children of 10 and 10, and 9 entries give 4 and 5.
     */
    private static Node build(List<Entry> values, Node parent) {
        if (values.isEmpty()) return null;
        Node node = new Node(parent);
        if (values.size() <= 8) {
            node.entries = values.toArray(Entry[]::new);
            for (Entry entry : node.entries) entry.leaf = node;
        } else {
            WorldBounds union = values.getFirst().bounds;
            for (int index = 1; index < values.size(); index++) union = union.union(values.get(index).bounds);
            Vec3 extent = union.max().subtract(union.min());
            // Split along the longest axis at the median of the entry centers.
            int axis = extent.x >= extent.y && extent.x >= extent.z ? 0
                    : extent.y >= extent.z ? 1 : 2;
            // Sorting mutates values, which is why each child receives its own ArrayList copy of
            // its half.
            values.sort(Comparator.comparingDouble(entry -> coordinate(entry.bounds.center(), axis)));
            int middle = values.size() / 2;
            node.left = build(new ArrayList<>(values.subList(0, middle)), node);
            node.right = build(new ArrayList<>(values.subList(middle, values.size())), node);
        }
        // update runs after both children are built, so inner bounds are computed bottom-up.
        update(node);
        return node;
    }

    /**
     * Recomputes the leaf and then each ancestor up to the root, so every enclosing box includes
     * the entry's new bounds.
     */
    private static void refit(Node leaf) {
        for (Node node = leaf; node != null; node = node.parent) update(node);
    }

    /**
     * Inner nodes union their children's bounds and add their visible counts. Both children exist
     * because build only splits lists larger than 8, and each half then holds at least 4 entries.
     */
    private static void update(Node node) {
        if (node.entries == null) {
            node.bounds = node.left.bounds.union(node.right.bounds);
            node.visibleCount = node.left.visibleCount + node.right.visibleCount;
            return;
        }

        // Leaf bounds enclose each entry's bounding sphere.
        WorldBounds union = null;
        int visible = 0;
        for (Entry entry : node.entries) {
            // The radius is half the box diagonal, e.g. a 2 by 2 by 1 box has diagonal 3 and
            // radius 1.5. Invisible entries still widen the leaf bounds; only visibleCount leaves
            // them out.
            WorldBounds sphere = WorldBounds.around(
                    entry.bounds.center(),
                    entry.bounds.max().subtract(entry.bounds.min()).length() * 0.5
            );
            union = union == null ? sphere : union.union(sphere);
            if (entry.visible) visible++;
        }
        node.bounds = union;
        node.visibleCount = visible;
    }

    /**
     * Axis 0 is x, 1 is y, and any other value z.
     */
    private static double coordinate(Vec3 value, int axis) {
        return axis == 0 ? value.x : axis == 1 ? value.y : value.z;
    }

    /**
     * Per-object entry: object and ordinal are fixed at creation, while bounds, snapshot and
     * visibility are overwritten in place by synchronize. leaf points to the node holding the
     * entry and stays null for dynamic entries.
     */
    static final class Entry {
        final WorldObject<?> object;
        final int ordinal;
        WorldBounds bounds;
        WorldSpatialSnapshot snapshot;
        boolean visible;
        Node leaf;

        Entry(WorldObject<?> object, int ordinal, WorldSpatialSnapshot snapshot, boolean visible) {
            this.object = object;
            this.ordinal = ordinal;
            this.snapshot = snapshot;
            bounds = snapshot == null ? null : snapshot.bounds();
            // Closed objects start invisible, matching the rule applied when entries are updated.
            this.visible = visible && !object.closed();
        }
    }

    /**
     * A node is a leaf when entries is non-null; otherwise left and right are both set, and parent
     * lets refit climb to the root.
     */
    private static final class Node {
        final Node parent;
        WorldBounds bounds;
        int visibleCount;
        Entry[] entries;
        Node left;
        Node right;

        Node(Node parent) {
            this.parent = parent;
        }
    }
}
