/*
 * Holds a set of world objects whose membership changes can be queued from any thread. add and
 * remove push Mutation records onto a concurrent queue. snapshotForExtraction drains that queue
 * into the active list, drops closed objects and returns a copy, or an empty list while the scene
 * is disabled or closed. Closing the scene closes each active object and unregisters the scene
 * from the engine.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.Identifier;

public final class WorldScene implements AutoCloseable {
    private final Identifier id;
    /**
     * Pending adds and removes, applied in queue order by applyMutations.
     */
    private final ConcurrentLinkedQueue<Mutation> mutations = new ConcurrentLinkedQueue<>();
    /**
     * Changed only by applyMutations and close, never directly by add or remove.
     */
    private final List<WorldObject<?>> active = new ArrayList<>();
    private volatile boolean enabled = true;
    private volatile boolean closed;

    WorldScene(Identifier id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public Identifier id() { return id; }
    public boolean closed() { return closed; }
    public boolean enabled() { return enabled; }

    public WorldScene enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Thread-safe; activation occurs at the next extraction boundary. */
    public <T extends WorldObject<?>> T add(T object) {
        Objects.requireNonNull(object, "object");
        if (closed) throw new IllegalStateException("scene is closed");
        // attach fails when the object already belongs to a scene, so the add is rejected before
        // anything is queued.
        if (!object.attach(this)) throw new IllegalStateException("object already belongs to a scene");
        mutations.add(new Mutation(true, object));
        return object;
    }

    public boolean remove(WorldObject<?> object) {
        if (object == null) return false;
        // Detach synchronously; removal from the active list is deferred.
        object.detach(this);
        mutations.add(new Mutation(false, object));
        // Returns true for any non-null argument, whether or not the object was in this scene.
        return true;
    }

    /**
     * Queues removal without detaching.
     */
    void removeClosed(WorldObject<?> object) { mutations.add(new Mutation(false, object)); }

    List<WorldObject<?>> snapshotForExtraction() {
        applyMutations();
        // Mutations are applied even while disabled, so the active list stays current when the
        // scene is enabled again.
        return enabled && !closed ? List.copyOf(active) : List.of();
    }

    private void applyMutations() {
        Mutation mutation;
        while ((mutation = mutations.poll()) != null) {
            if (mutation.add) {
                // Skips closed objects and objects already in the list, so a repeated add does not
                // draw twice.
                if (!mutation.object.closed() && !active.contains(mutation.object)) {
                    active.add(mutation.object);
                }
            } else {
                active.remove(mutation.object);
            }
        }
        // Also drops objects that were closed after they were added.
        active.removeIf(WorldObject::closed);
    }

    @Override
    public void close() {
        if (closed) return;
        // Set before applying mutations, so add calls from other threads start throwing.
        closed = true;
        applyMutations();
        var objects = List.copyOf(active);
        active.clear();
        // Objects are closed from a copy, so changes made while closing do not disturb the
        // iteration.
        for (var object : objects) object.close();
        // Discards mutations queued while objects were closing; the active list is already empty.
        mutations.clear();
        WorldEngine.removeScene(this);
    }

    private record Mutation(boolean add, WorldObject<?> object) {}
}
