/*
 * Wraps a shared loading future so callers can check its progress, read the model or its error,
 * ask for a reload, and release their share of the entry when done.
 */
package com.lannonia.api.world;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.Identifier;

/** Handle for an asynchronously loaded model; closing it releases the shared entry. */
public final class WorldModelRef implements AutoCloseable {
	private final Identifier id;
	private final WorldModels.Shared shared;
	private volatile boolean closed;

	public enum State {
		LOADING,
		READY,
		FAILED,
		CLOSED
	}

	WorldModelRef(Identifier id, WorldModels.Shared shared) {
		this.id = id;
		this.shared = shared;
	}

	public Identifier id() {
		return id;
	}

	/**
	 * Closed wins over the future's state. A future that completed exceptionally, including by
	 * cancellation, reports FAILED.
	 */
	public State state() {
		if (closed) return State.CLOSED;
		CompletableFuture<WorldModel> future = shared.future();
		if (!future.isDone()) return State.LOADING;
		return future.isCompletedExceptionally() ? State.FAILED : State.READY;
	}

	public Optional<WorldModel> model() {
		if (closed || state() != State.READY) return Optional.empty();
		try {
			// getNow does not block here because READY has already been checked. The catch handles
			// the case where the state check and this read see different futures.
			return Optional.ofNullable(shared.future().getNow(null));
		} catch (CompletionException ignored) {
			return Optional.empty();
		}
	}

	public Optional<Throwable> failure() {
		// Reads the shared error even after this handle is closed.
		return Optional.ofNullable(shared.failure());
	}

	/// Asks the model registry to load the model again unless this handle is closed.
	public WorldModelRef retry() {
		if (!closed) WorldModels.retry(id, shared);
		return this;
	}

	@Override
	public void close() {
		// Closing more than once is ignored, so release runs only on the first close of this
		// handle.
		if (closed) return;
		closed = true;
		WorldModels.release(id, shared);
	}
}
