/*
 * Runs queued menu actions against the current host menu context, one tick at a time. tick
 * advances a counter and waits while the active action's advance mode says the menu has not yet
 * progressed. It then pops pending actions, dropping those whose guard fails or whose dispatch
 * reports neither DISPATCHED nor WAITING. This goes on until one becomes the active action or, in
 * BURST mode, the queue drains. A host menu change either cancels everything or only drops the
 * active action, and every change is reported to the owning session as a MenuActionQueueState.
 */
package com.lannonia.api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** Ordered queue of `MenuAction`s dispatched against the current host menu. */
public final class MenuActionQueue {
    private static final long DEFAULT_SYNC_WAIT_TICKS = 40L;

    private final VirtualMenuSession owner;
    private final Deque<QueuedMenuAction> pending = new ArrayDeque<>();
    private MenuQueueAdvanceMode mode = MenuQueueAdvanceMode.WAIT_FOR_SYNC;
    /**
     * Starts as CANCELLED, so a queue that has never dispatched reports that value.
     */
    private MenuActionDispatchResult lastResult = MenuActionDispatchResult.CANCELLED;
    private QueuedMenuAction activeAction;
    private boolean paused;
    private boolean continueAcrossTransitions = true;
    private long tickCounter;
    private long fixedDelayTicks = 2L;
    /**
     * Counter value at the last dispatch, from which FIXED_DELAY and WAIT_FOR_SYNC measure their
     * wait.
     */
    private long dispatchTick;
    /**
     * Signature taken from the context when the active action was dispatched. WAIT_FOR_SYNC ends
     * its wait as soon as the current signature differs.
     */
    private String dispatchSignature = "";

    public MenuActionQueue(VirtualMenuSession owner) {
        this.owner = owner;
    }

    public MenuActionQueue enqueue(MenuAction action) {
        this.pending.addLast(new QueuedMenuAction(action));
        // The owner's context may be null here, and the emitted state then carries sync id -1 and
        // an empty title.
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue enqueue(MenuAction action, MenuActionGuard guard) {
        this.pending.addLast(new QueuedMenuAction(action, guard));
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue enqueue(QueuedMenuAction action) {
        this.pending.addLast(action);
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    /** Drops every pending action and the in-flight one. */
    public MenuActionQueue clear() {
        // Unlike cancel, this leaves lastResult as it was.
        this.pending.clear();
        this.activeAction = null;
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue pause() {
        this.paused = true;
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue resume() {
        this.paused = false;
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue cancel() {
        this.pending.clear();
        this.activeAction = null;
        this.lastResult = MenuActionDispatchResult.CANCELLED;
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue mode(MenuQueueAdvanceMode mode) {
        this.mode = mode == null ? MenuQueueAdvanceMode.WAIT_FOR_SYNC : mode;
        this.emitState(this.owner.menuContextOrNull());
        return this;
    }

    public MenuQueueAdvanceMode mode() {
        return this.mode;
    }

    public MenuActionQueue continueAcrossTransitions(boolean continueAcrossTransitions) {
        this.continueAcrossTransitions = continueAcrossTransitions;
        return this;
    }

    public boolean continueAcrossTransitions() {
        return this.continueAcrossTransitions;
    }

    public MenuActionQueue fixedDelayTicks(long fixedDelayTicks) {
        // Negative delays clamp to zero, which makes FIXED_DELAY never wait.
        this.fixedDelayTicks = Math.max(0L, fixedDelayTicks);
        return this;
    }

    public int pendingCount() {
        return this.pending.size();
    }

    public List<QueuedMenuAction> pendingActions() {
        return List.copyOf(this.pending);
    }

    public QueuedMenuAction activeAction() {
        return this.activeAction;
    }

    /** Drives the active action and dispatches the next one, per the current advance mode. */
    public void tick(MenuHostContext context) {
        // The counter advances even while paused or without a menu, so paused time counts toward
        // FIXED_DELAY and the sync timeout.
        this.tickCounter++;
        if (context == null || this.paused) {
            this.emitState(context);
            return;
        }

        // An active action that is still waiting holds back every pending action for this tick.
        if (this.activeAction != null && this.awaitingProgress(context, this.effectiveMode(this.activeAction))) {
            this.emitState(context);
            return;
        }

        this.activeAction = null;
        this.dispatchSignature = context.stateSignature();

        while (!this.pending.isEmpty()) {
            QueuedMenuAction next = this.pending.removeFirst();
            if (next.guard() != null && !next.guard().test(context)) {
                this.lastResult = MenuActionDispatchResult.SKIPPED;
                continue;
            }

            this.lastResult = next.action().dispatch(context);
            // SKIPPED and CANCELLED results drop the action and move straight on to the next
            // pending one in the same tick.
            if (this.lastResult != MenuActionDispatchResult.DISPATCHED && this.lastResult != MenuActionDispatchResult.WAITING) {
                continue;
            }

            MenuQueueAdvanceMode advanceMode = this.effectiveMode(next);
            // BURST keeps no active action, so every remaining pending action is tried in this
            // same tick.
            if (advanceMode == MenuQueueAdvanceMode.BURST) {
                continue;
            }

            this.activeAction = next;
            this.dispatchTick = this.tickCounter;
            this.dispatchSignature = context.stateSignature();
            break;
        }

        this.emitState(context);
    }

    /** Keeps or cancels the queue when the host menu swaps for another one. */
    public void onHostMenuChanged(MenuTransitionContext transition) {
        // Cancels when the queue-wide flag is off or when the active action resolves to CANCEL.
        // With the flag on, FOLLOW_QUEUE resolves to CONTINUE, so only an explicit CANCEL cancels
        // here.
        if (!this.continueAcrossTransitions || this.activeAction != null && this.effectiveContinuation(this.activeAction) == MenuQueueContinuation.CANCEL) {
            this.cancel();
            return;
        }
        // Pending actions survive, and with no active action the next tick dispatches against the
        // new menu without waiting.
        this.activeAction = null;
        this.emitState(transition.next());
    }

    /** Drops in-flight tracking once the menu is detached. Pending actions are kept. */
    public void onDetached() {
        this.activeAction = null;
        this.emitState(null);
    }

    private boolean awaitingProgress(MenuHostContext context, MenuQueueAdvanceMode advanceMode) {
        return switch (advanceMode) {
            case BURST -> false;
            // With the default delay of 2 and a dispatch at tick 10, tick 11 still waits (1 < 2)
            // and tick 12 proceeds.
            case FIXED_DELAY -> this.tickCounter - this.dispatchTick < this.fixedDelayTicks;
            case WAIT_FOR_SYNC -> {
                if (!this.dispatchSignature.equals(context.stateSignature())) {
                    yield false;
                }
                // The comparison is strict: after a dispatch at tick 10, tick 50 still waits (40)
                // and tick 51 gives up, recording SKIPPED.
                if (this.tickCounter - this.dispatchTick > DEFAULT_SYNC_WAIT_TICKS) {
                    this.lastResult = MenuActionDispatchResult.SKIPPED;
                    yield false;
                }
                yield true;
            }
        };
    }

    private MenuQueueAdvanceMode effectiveMode(QueuedMenuAction action) {
        // A null per-action mode means the queue's current mode, so changing the queue mode also
        // affects an action already active.
        return action.advanceMode() == null ? this.mode : action.advanceMode();
    }

    private MenuQueueContinuation effectiveContinuation(QueuedMenuAction action) {
        if (action.continuation() == MenuQueueContinuation.FOLLOW_QUEUE) {
            return this.continueAcrossTransitions ? MenuQueueContinuation.CONTINUE : MenuQueueContinuation.CANCEL;
        }
        return action.continuation();
    }

    private void emitState(MenuHostContext context) {
        this.owner.onQueueStateChanged(new MenuActionQueueState(
            this.pending.size(),
            this.paused,
            this.activeAction != null,
            this.activeAction,
            this.lastResult,
            context == null ? -1 : context.syncId(),
            context == null ? "" : context.plainTitle()
        ));
    }
}
