package com.lannonia.api.world;

import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;

/** Owner-safe facade over one shared OBJ resource cache entry. */
public final class WorldModelRef implements AutoCloseable {
    /** Instant snapshot of the load state. */
    public enum State {
        /** Asynchronous load is pending. */
        LOADING,
        /** The selected generation is ready. */
        READY,
        /** The selected generation failed. */
        FAILED,
        /** This handle was released; its state is terminal. */
        CLOSED
    }

    private final Identifier id;
    private final WorldModels.Shared shared;
    /**
     * Flipped at most once. Only the first close releases this handle's reference on the shared
     * entry.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    WorldModelRef(Identifier id, WorldModels.Shared shared) {
        this.id = id;
        this.shared = shared;
    }

    public Identifier id() {
        return id;
    }

    public State state() {
        // A closed handle always reports CLOSED, whatever the shared load is doing.
        if (closed.get()) return State.CLOSED;
        // The shared future is read again on every call, so after a retry or a resource reload a
        // handle that was READY can report LOADING again.
        CompletableFuture<WorldModel> future = shared.future();
        if (!future.isDone()) return State.LOADING;
        return future.isCompletedExceptionally() ? State.FAILED : State.READY;
    }

    public Optional<WorldModel> model() {
        if (closed.get()) return Optional.empty();
        CompletableFuture<WorldModel> current = shared.future();
        // The isDone check keeps getNow(null) from turning a pending load into an empty result. A
        // cancellation between the check and the read lands in the catch below.
        if (!current.isDone() || current.isCompletedExceptionally()) return Optional.empty();
        try {
            return Optional.ofNullable(current.getNow(null));
        } catch (CompletionException | CancellationException ignored) {
            return Optional.empty();
        }
    }

    public Optional<Throwable> failure() {
        return closed.get() ? Optional.empty() : Optional.ofNullable(shared.failure());
    }

    /** Restarts the shared load; does nothing on a closed handle. */
    public WorldModelRef retry() {
        if (!closed.get()) WorldModels.retry(id, shared);
        return this;
    }

    @Override
    public void close() {
        // compareAndSet keeps concurrent or repeated closes from decrementing the shared count
        // more than once.
        if (closed.compareAndSet(false, true)) WorldModels.release(id, shared);
    }
}
