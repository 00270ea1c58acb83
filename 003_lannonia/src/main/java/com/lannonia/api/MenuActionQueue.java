/*
 * Runs queued menu actions in order against a host menu, one step per tick call. Each tick removes
 * pending actions from the front, drops those whose guard rejects the context, and dispatches the
 * rest. It stops at the first one that reports DISPATCHED or WAITING, unless that action's mode is
 * BURST. That action then stays active until its mode's wait ends. FIXED_DELAY waits a tick count;
 * WAIT_FOR_SYNC waits until the menu no longer matches a snapshot taken at dispatch, giving up
 * after 40 ticks. Most changes republish a state record to the owning session, sent only when it
 * differs by equals from the last one.
 */
package com.lannonia.api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class MenuActionQueue {

    /**
     * Upper bound on how long a WAIT_FOR_SYNC action can hold the queue while the menu stays
     * unchanged.
     */
    private static final long DEFAULT_SYNC_WAIT_TICKS = 40L;
    private final VirtualMenuSession owner;
    private final Deque<QueuedMenuAction> pending = new ArrayDeque<>();
    private MenuQueueAdvanceMode mode = MenuQueueAdvanceMode.WAIT_FOR_SYNC;
    private MenuActionDispatchResult lastResult = MenuActionDispatchResult.CANCELLED;
    private QueuedMenuAction activeAction;
    private boolean paused;
    private boolean continueAcrossTransitions = true;
    /**
     * Incremented on every tick call, including paused and context-less ones, so delays and the
     * sync timeout count calls, not active ticks.
     */
    private long tickCounter;
    private long fixedDelayTicks = 2L;
    private long dispatchTick;
    private MenuStateSnapshot dispatchState;
    private MenuActionQueueState emittedState;

    public MenuActionQueue(VirtualMenuSession owner) {
        this.owner = owner;
    }

    public MenuActionQueue enqueue(MenuAction action) {
        pending.addLast(new QueuedMenuAction(action));
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue enqueue(MenuAction action, MenuActionGuard guard) {
        pending.addLast(new QueuedMenuAction(action, guard));
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue enqueue(QueuedMenuAction action) {
        pending.addLast(action);
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue clear() {
        // Unlike cancel, clear leaves lastResult as it was.
        pending.clear();
        activeAction = null;
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue pause() {
        paused = true;
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue resume() {
        paused = false;
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue cancel() {
        pending.clear();
        activeAction = null;
        lastResult = MenuActionDispatchResult.CANCELLED;
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuActionQueue mode(MenuQueueAdvanceMode mode) {
        this.mode = mode == null ? MenuQueueAdvanceMode.WAIT_FOR_SYNC : mode;
        emitState(owner.menuContextOrNull());
        return this;
    }

    public MenuQueueAdvanceMode mode() {
        return mode;
    }

    public MenuActionQueue continueAcrossTransitions(boolean continueAcrossTransitions) {
        this.continueAcrossTransitions = continueAcrossTransitions;
        return this;
    }

    public boolean continueAcrossTransitions() {
        return continueAcrossTransitions;
    }

    public MenuActionQueue fixedDelayTicks(long fixedDelayTicks) {
        // Negative delays clamp to 0. With delay 0, FIXED_DELAY never holds the queue, because the
        // elapsed count is never below 0.
        this.fixedDelayTicks = Math.max(0L, fixedDelayTicks);
        return this;
    }


    public int pendingCount() {
        return pending.size();
    }


    public List<QueuedMenuAction> pendingActions() {
        return List.copyOf(pending);
    }


    public QueuedMenuAction activeAction() {
        return activeAction;
    }

    public void tick(MenuHostContext context) {
        tickCounter++;
        // While paused or without a context the counter still advances, but the active action is
        // kept and nothing is dispatched.
        if (context == null || paused) {
            emitState(context);
            return;
        }
        if (activeAction != null) {
            // Once the active action stops waiting it is released, and dispatch continues in the
            // same tick.
            if (awaitingProgress(context, effectiveMode(activeAction))) {
                emitState(context);
                return;
            }
            activeAction = null;
        }
        while (!pending.isEmpty()) {
            QueuedMenuAction next = pending.removeFirst();
            // Rejected actions are discarded, not requeued, and the loop goes on to the next one.
            if (next.guard() != null && !next.guard().test(context)) {
                lastResult = MenuActionDispatchResult.SKIPPED;
                continue;
            }
            lastResult = next.action().dispatch(context);
            // Any other result discards the action and moves on, so several actions can be
            // consumed in one tick.
            if (lastResult == MenuActionDispatchResult.DISPATCHED
                    || lastResult == MenuActionDispatchResult.WAITING) {
                MenuQueueAdvanceMode advanceMode = effectiveMode(next);
                if (advanceMode != MenuQueueAdvanceMode.BURST) {
                    activeAction = next;
                    dispatchTick = tickCounter;
                    // Only WAIT_FOR_SYNC needs a snapshot; FIXED_DELAY relies on dispatchTick
                    // alone.
                    dispatchState = advanceMode == MenuQueueAdvanceMode.WAIT_FOR_SYNC
                            ? MenuStateSnapshot.capture(context)
                            : null;
                    break;
                }
            }
        }
        emitState(context);
    }

    public void onHostMenuChanged(MenuTransitionContext transition) {
        // Pending actions survive a menu change only if transitions are allowed and the active
        // action, if any, does not resolve to CANCEL. The active action itself is always dropped;
        // otherwise the whole queue is cancelled.
        if (continueAcrossTransitions && (activeAction == null
                || effectiveContinuation(activeAction) != MenuQueueContinuation.CANCEL)) {
            activeAction = null;
            emitState(transition.next());
        } else {
            cancel();
        }
    }

    public void onDetached() {
        activeAction = null;
        emitState(null);
    }

    private boolean awaitingProgress(MenuHostContext context, MenuQueueAdvanceMode advanceMode) {
        return switch (advanceMode) {
            case BURST -> false;
            // Dispatched at tick 10 with delay 2: tick 11 waits (1 < 2) and tick 12 advances.
            case FIXED_DELAY -> tickCounter - dispatchTick < fixedDelayTicks;
            case WAIT_FOR_SYNC -> {
                // Any difference from the dispatch snapshot counts as progress.
                if (dispatchState == null || !dispatchState.matches(context)) {
                    yield false;
                }
                // Dispatched at tick 10 with no change: tick 50 still waits (40 is not > 40), and
                // tick 51 gives up, recording SKIPPED.
                if (tickCounter - dispatchTick > DEFAULT_SYNC_WAIT_TICKS) {
                    lastResult = MenuActionDispatchResult.SKIPPED;
                    yield false;
                }
                yield true;
            }
        };
    }

    private MenuQueueAdvanceMode effectiveMode(QueuedMenuAction action) {
        // A per-action mode overrides the queue-wide mode.
        return action.advanceMode() == null ? mode : action.advanceMode();
    }

    private MenuQueueContinuation effectiveContinuation(QueuedMenuAction action) {
        if (action.continuation() == MenuQueueContinuation.FOLLOW_QUEUE) {
            // FOLLOW_QUEUE takes the queue's current transition flag at the time of the check.
            return continueAcrossTransitions
                    ? MenuQueueContinuation.CONTINUE
                    : MenuQueueContinuation.CANCEL;
        }
        return action.continuation();
    }

    private void emitState(MenuHostContext context) {
        // With no context the record carries sync id -1 and an empty title.
        MenuActionQueueState state = new MenuActionQueueState(pending.size(), paused, activeAction != null,
                activeAction, lastResult,
                context == null ? -1 : context.syncId(),
                context == null ? "" : context.plainTitle());
        if (!state.equals(emittedState)) {
            emittedState = state;
            owner.onQueueStateChanged(state);
        }
    }
}
