/*
 * Keeps the world objects that belong to one identified scene and publishes an immutable copy of
 * them for extraction. add, remove and removeClosed change the active list only under
 * lifecycleLock and then republish the copy. snapshotForExtraction just reads the volatile
 * reference, so it never sees the list mid-change. close detaches every object, clears the copy,
 * releases object resources after leaving the lock and unregisters the scene from WorldEngine.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class WorldScene implements AutoCloseable {
    private final Identifier id;
    private final Object lifecycleLock = new Object();
    private final List<WorldObject<?>> active = new ArrayList<>();
    /**
     * Replaced as a whole and never changed in place, so a list already handed out stays
     * consistent.
     */
    private volatile List<WorldObject<?>> extractionSnapshot = List.of();
    private volatile boolean enabled = true;
    private volatile boolean closed;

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

    public WorldScene enabled(boolean value) {
        this.enabled = value;
        return this;
    }

    public <T extends WorldObject<?>> T add(T object) {
        Objects.requireNonNull(object, "object");
        synchronized (lifecycleLock) {
            if (closed) {
                throw new IllegalStateException("scene is closed");
            }
            // A false result from attach is treated as the object already belonging to a scene,
            // and it is not added.
            if (!object.attach(this)) {
                throw new IllegalStateException("object already belongs to a scene");
            }
            active.add(object);
            publishSnapshot();
        }
        return object;
    }

    public boolean remove(WorldObject<?> object) {
        if (object == null) {
            return false;
        }
        synchronized (lifecycleLock) {
            // A failed detach means the object is not removed, so the list is left as it was.
            if (!object.detach(this)) {
                return false;
            }
            boolean removed = active.remove(object);
            if (removed) {
                publishSnapshot();
            }
            return removed;
        }
    }

    /**
     * Unlike remove, this skips detach and only drops the object and republishes.
     */
    void removeClosed(WorldObject<?> object) {
        synchronized (lifecycleLock) {
            if (active.remove(object)) {
                publishSnapshot();
            }
        }
    }

    List<WorldObject<?>> snapshotForExtraction() {
        // Disabling keeps the stored copy, so re-enabling shows the same objects again at once.
        return enabled && !closed ? extractionSnapshot : List.of();
    }

    private void publishSnapshot() {
        extractionSnapshot = active.isEmpty() ? List.of() : List.copyOf(active);
    }

    @Override
    public void close() {
        List<WorldObject<?>> owned;
        synchronized (lifecycleLock) {
            // A second close returns here, so objects are never closed twice.
            if (closed) {
                return;
            }
            closed = true;
            // The copy is taken before clearing so the release loop below still has the objects.
            owned = List.copyOf(active);
            active.clear();
            for (WorldObject<?> object : owned) {
                object.closeFromScene(this);
            }
            extractionSnapshot = List.of();
        }
        // Resources are released outside the lock.
        for (WorldObject<?> object : owned) {
            object.releaseClosedResources();
        }
        WorldEngine.removeScene(this);
    }
}
