/*
 * Pairs a MenuAction with an optional guard, a transition policy and an optional advance mode.
 * Instances do not change after construction.
 */
package com.lannonia.api;

import java.util.Objects;

public final class QueuedMenuAction {
    private final MenuAction action;
    private final MenuActionGuard guard;
    private final MenuQueueContinuation continuation;
    private final MenuQueueAdvanceMode advanceMode;

    public QueuedMenuAction(final MenuAction action) {
        this(action, null, MenuQueueContinuation.FOLLOW_QUEUE, null);
    }

    public QueuedMenuAction(final MenuAction action, final MenuActionGuard guard) {
        this(action, guard, MenuQueueContinuation.FOLLOW_QUEUE, null);
    }

    public QueuedMenuAction(
        final MenuAction action,
        final MenuActionGuard guard,
        final MenuQueueContinuation continuation,
        final MenuQueueAdvanceMode advanceMode
    ) {
        // A null action throws and a null guard means no check. A null continuation becomes
        // FOLLOW_QUEUE. A null advance mode stays null, so the queue applies its own mode at each
        // tick.
        this.action = Objects.requireNonNull(action, "action");
        this.guard = guard;
        this.continuation = continuation == null ? MenuQueueContinuation.FOLLOW_QUEUE : continuation;
        this.advanceMode = advanceMode;
    }

    public MenuAction action() {
        return this.action;
    }

    public MenuActionGuard guard() {
        return this.guard;
    }

    public MenuQueueContinuation continuation() {
        return this.continuation;
    }

    public MenuQueueAdvanceMode advanceMode() {
        return this.advanceMode;
    }
}
