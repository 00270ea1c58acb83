/*
 * Holds a set of world objects and extracts the visible ones each frame through a bounding-volume
 * index. Membership changes run under lifecycleLock: they mutate the private active list, then
 * publish an immutable copy with a bumped version, so extraction reads a consistent list without
 * contending with edits. extract runs under a separate spatialLock. It syncs WorldSceneIndex with
 * the published membership and with objects flagged through invalidateSpatialBounds, prepares
 * dynamic objects, queries the index against the render context and extracts each candidate. close
 * closes every member, resets the index and removes the scene from WorldEngine.
 */
package com.lannonia.api.world;

import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class WorldScene implements AutoCloseable {
    private final Identifier id;
    private final Object lifecycleLock = new Object();
    /**
     * Mutable membership, only touched while holding lifecycleLock; readers use the published
     * copies below instead.
     */
    private final List<WorldObject<?>> active = new ArrayList<>();
    /**
     * Immutable copy of active, replaced whole on each change, so size() and snapshotForExtraction
     * need no lock.
     */
    private volatile List<WorldObject<?>> extractionSnapshot = List.of();
    private volatile boolean enabled = true;
    private volatile boolean closed;
    private volatile long membershipVersion;
    /**
     * Pairs the list with its version in a single volatile write, so extract never sees a list
     * from one change with the version of another.
     */
    private volatile Membership publishedMembership = new Membership(List.of(), 0L);
    private final Object spatialLock = new Object();
    /**
     * Objects whose bounds or visibility may have changed since the last extraction; a concurrent
     * set so it can be filled without spatialLock.
     */
    private final Set<WorldObject<?>> changedBounds = ConcurrentHashMap.newKeySet();
    private final WorldSceneIndex spatialIndex = new WorldSceneIndex();
    private volatile WorldSceneSpatialStats spatialStats = WorldSceneSpatialStats.EMPTY;

    WorldScene(Identifier id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public Identifier id() {
        return id;
    }

    public boolean closed() {
        return closed;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Disabling makes extract return early and snapshotForExtraction return an empty list, but
     * objects stay in the scene.
     */
    public WorldScene enabled(boolean value) {
        enabled = value;
        return this;
    }

    public <T extends WorldObject<?>> T add(T object) {
        Objects.requireNonNull(object, "object");
        synchronized (lifecycleLock) {
            if (closed) throw new IllegalStateException("scene is closed");
            // A false attach aborts before the list or the published snapshot changes.
            if (!object.attach(this)) throw new IllegalStateException("object already belongs to a scene");
            active.add(object);
            publishSnapshot();
        }
        return object;
    }

    public WorldScene addAll(Collection<? extends WorldObject<?>> objects) {
        // List.copyOf also rejects null elements before anything is attached; duplicates are then
        // checked by identity before the lock is taken.
        List<? extends WorldObject<?>> incoming = List.copyOf(objects);
        Set<WorldObject<?>> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (WorldObject<?> object : incoming) if (!unique.add(object)) {
            throw new IllegalArgumentException("duplicate object in bulk add");
        }
        synchronized (lifecycleLock) {
            if (closed) throw new IllegalStateException("scene is closed");
            int attached = 0;
            try {
                for (WorldObject<?> object : incoming) {
                    if (!object.attach(this)) {
                        throw new IllegalStateException("object already belongs to a scene");
                    }
                    attached++;
                }
            } catch (RuntimeException error) {
                // Rolls back only the objects attached so far, leaving the one that failed alone;
                // e.g. with 5 objects and a failure on the third, attached is 2 and objects 0 and
                // 1 are detached before the error is rethrown.
                for (int index = 0; index < attached; index++) incoming.get(index).detach(this);
                throw error;
            }
            // An empty collection publishes nothing, so the membership version stays unchanged.
            if (!incoming.isEmpty()) {
                active.addAll(incoming);
                publishSnapshot();
            }
        }
        return this;
    }

    public int removeAll(Collection<? extends WorldObject<?>> objects) {
        Set<WorldObject<?>> selected = Collections.newSetFromMap(new IdentityHashMap<>());
        selected.addAll(objects);
        synchronized (lifecycleLock) {
            int before = active.size();
            // An object is dropped only if it is in the list and its detach also succeeds;
            // non-members in the argument are simply not counted, and one publish covers the whole
            // batch.
            active.removeIf(object -> selected.contains(object) && object.detach(this));
            int count = before - active.size();
            if (count != 0) publishSnapshot();
            return count;
        }
    }

    public long membershipVersion() {
        return membershipVersion;
    }

    /**
     * Counts the published copy, so it reflects the last completed change and ignores enabled.
     */
    public int size() {
        return extractionSnapshot.size();
    }

    public boolean remove(WorldObject<?> object) {
        if (object == null) return false;
        synchronized (lifecycleLock) {
            // detach is tried first; if it fails the list is not searched at all.
            if (!object.detach(this)) return false;
            boolean removed = active.remove(object);
            if (removed) publishSnapshot();
            return removed;
        }
    }

    /**
     * Unlike remove, this skips detach and only drops the object from the list if present.
     */
    void removeClosed(WorldObject<?> object) {
        synchronized (lifecycleLock) {
            if (active.remove(object)) publishSnapshot();
        }
    }

    List<WorldObject<?>> snapshotForExtraction() {
        return enabled && !closed ? extractionSnapshot : List.of();
    }

    public WorldSceneSpatialStats spatialStats() {
        return spatialStats;
    }

    /**
     * Ignored after close, so the set cleared by close stays empty.
     */
    void invalidateSpatialBounds(WorldObject<?> object) {
        if (!closed) changedBounds.add(object);
    }

    void extract(WorldRenderContext context) {
        if (!enabled || closed) return;
        // Membership is read once before locking, so the whole pass, including the loop bound,
        // works on one list even if objects are added meanwhile.
        Membership current = publishedMembership;
        synchronized (spatialLock) {
            // Rechecked under the lock because close may have run while this thread waited for it.
            if (!enabled || closed) return;
            // Identity sets so each object is prepared at most once per pass, and an object whose
            // preparation threw is remembered and skipped later.
            Set<WorldObject<?>> prepared = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<WorldObject<?>> failed = Collections.newSetFromMap(new IdentityHashMap<>());
            spatialIndex.synchronize(current.objects(), drainChangedBounds());
            // Preparing dynamic objects may give them bounds, so repeat until no new dynamic entries appear.
            while (true) {
                boolean updated = false;
                for (WorldSceneIndex.Entry entry : spatialIndex.dynamic()) {
                    if (!prepared.add(entry.object)) continue;
                    updated = true;
                    try {
                        entry.object.prepareExtraction(context);
                    } catch (RuntimeException error) {
                        failed.add(entry.object);
                        reportExtractionFailure(entry.object, error);
                    }
                }
                // close can set the flag while prepareExtraction callbacks run; stop before
                // touching the index that close is about to clear.
                if (closed) return;
                spatialIndex.synchronize(current.objects(), drainChangedBounds());
                // Each sweep that updates adds at least one object to prepared, and prepared
                // cannot exceed the membership size, so with 3 members the loop ends after at most
                // 4 sweeps.
                if (!updated || prepared.size() >= current.objects().size()) break;
            }

            List<WorldSceneIndex.Entry> candidates = spatialIndex.query(context);
            spatialStats = spatialIndex.stats(current.version(), candidates.size());
            for (WorldSceneIndex.Entry entry : candidates) {
                // Objects whose preparation failed are not extracted this frame; an exception
                // during extraction is logged and the remaining candidates continue.
                if (failed.contains(entry.object)) continue;
                try {
                    // Entries carrying a spatial snapshot are extracted from it; entries without
                    // one use the state set up by prepareExtraction.
                    if (entry.snapshot != null) entry.object.extractIndexed(context, entry.snapshot);
                    else entry.object.extractPrepared(context);
                } catch (RuntimeException error) {
                    reportExtractionFailure(entry.object, error);
                }
            }
        }
    }

    /**
     * Removes elements one by one and keeps only those this call actually removed, so an
     * invalidation racing with the drain is either taken now or left for the next pass.
     */
    private Set<WorldObject<?>> drainChangedBounds() {
        Set<WorldObject<?>> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (WorldObject<?> object : changedBounds) if (changedBounds.remove(object)) changed.add(object);
        return changed;
    }

    private static void reportExtractionFailure(WorldObject<?> object, RuntimeException error) {
        Renderlib.LOGGER.error(
                "World object failed during extraction: {}",
                object.getClass().getName(),
                error
        );
    }

    /**
     * Must run while holding lifecycleLock; an empty list publishes List.of() instead of copying.
     */
    private void publishSnapshot() {
        extractionSnapshot = active.isEmpty() ? List.of() : List.copyOf(active);
        membershipVersion++;
        publishedMembership = new Membership(extractionSnapshot, membershipVersion);
    }

    @Override
    public void close() {
        // A second call returns at once. Members are closed and an empty membership published
        // under lifecycleLock first. The index is then cleared under spatialLock, which waits for
        // any running extract. Resources are released and the scene unregistered only after that,
        // outside both locks.
        List<WorldObject<?>> owned;
        synchronized (lifecycleLock) {
            if (closed) return;
            closed = true;
            owned = List.copyOf(active);
            active.clear();
            for (WorldObject<?> object : owned) object.closeFromScene(this);
            extractionSnapshot = List.of();
            membershipVersion++;
            publishedMembership = new Membership(extractionSnapshot, membershipVersion);
        }
        synchronized (spatialLock) {
            spatialIndex.clear();
            changedBounds.clear();
            spatialStats = WorldSceneSpatialStats.EMPTY;
        }
        // Releasing happens after the index is cleared, when extraction can no longer reach these
        // objects.
        for (WorldObject<?> object : owned) object.releaseClosedResources();
        WorldEngine.removeScene(this);
    }

    private record Membership(List<WorldObject<?>> objects, long version) {
    }
}
