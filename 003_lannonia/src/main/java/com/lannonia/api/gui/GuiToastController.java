/*
 * Shows toasts on one layer. The constructor replaces the layer's children with a single top-right
 * column lane. show attaches up to five toasts and queues the rest in arrival order. update runs
 * the lifecycle: it begins the exit of expired toasts, removes those whose exit finished, then
 * promotes queued toasts into freed slots. The timing uses the absolute animation clock, the
 * identity map stops a toast from being managed twice, and each handle lets callers dismiss their
 * toast.
 */
package com.lannonia.api.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Owns visible and queued toast lifetimes for one layer. */
final class GuiToastController {
    /**
     * A sixth toast waits in the queue until a visible one is removed.
     */
    private static final int MAX_VISIBLE = 5;
    private static final float LANE_WIDTH = 392f;
    private static final float EDGE_INSET = 24f;

    /**
     * Owner layer; its size follows the design size passed to update.
     */
    private final ContainerComponent layer;
    private final ContainerComponent lane;
    /**
     * Waiting entries, promoted first in, first out.
     */
    private final Deque<ToastEntry> queued = new ArrayDeque<>();
    /**
     * Entries attached to the lane, in the order they were shown.
     */
    private final List<ToastEntry> visible = new ArrayList<>();
    /** Keyed by identity; showing the same toast again returns its existing handle. */
    private final Map<ToastComponent, ToastEntry> entries = new IdentityHashMap<>();

    GuiToastController(ContainerComponent layer) {
        this.layer = Objects.requireNonNull(layer, "layer");
        // The height of 1032 is a starting value; each update sets it to the design height minus
        // both insets.
        this.lane = new ContainerComponent()
                .id("toast-lane")
                .pointerEvents(GuiPointerEvents.CHILDREN_ONLY)
                .anchor(GuiAnchor.TOP_RIGHT)
                .position(-EDGE_INSET, EDGE_INSET)
                .size(LANE_WIDTH, 1032f)
                .flowColumn()
                .gap(10f);
        // Any children already on the layer are removed, leaving only the lane.
        layer.clearChildren();
        layer.add(lane);
    }

    ToastHandle show(ToastComponent toast) {
        Objects.requireNonNull(toast, "toast");
        ToastEntry existing = entries.get(toast);
        // Repeated show calls return the same handle while the toast is managed; once closed it
        // leaves the map and a later show creates a new entry.
        if (existing != null) return existing.handle;

        ToastEntry entry = new ToastEntry(toast);
        entries.put(toast, entry);
        if (visible.size() < MAX_VISIBLE) {
            showNow(entry, nowSeconds());
        } else {
            queued.addLast(entry);
        }
        return entry.handle;
    }

    void update(double timeSeconds, float designWidth, float designHeight) {
        // Expiry and exit timing use the absolute animation clock, not the passed time.
        double now = nowSeconds();
        layer.size(designWidth, designHeight);
        // Example: design height 1080 gives 1080 - 48 = 1032; heights below 48 clamp to 0.
        lane.size(LANE_WIDTH, Math.max(0f, designHeight - EDGE_INSET * 2f));

        // Finished entries are collected and removed after the loop because removeVisible changes
        // visible, which would break iteration over the ArrayList.
        List<ToastEntry> completed = new ArrayList<>();
        for (ToastEntry entry : visible) {
            // A duration of zero or less never expires on its own; only the handle can dismiss it.
            // Example: duration 4, shown at 10, now 14 starts the exit.
            if (!entry.exiting && entry.toast.durationSeconds() > 0.0
                    && now - entry.visibleAtSeconds >= entry.toast.durationSeconds()) {
                beginExit(entry, now);
            }
            // Checked in the same pass, so an exit duration of 0 removes the toast in the update
            // that starts its exit.
            if (entry.exiting && now - entry.exitStartedAtSeconds >= entry.toast.exitDurationSeconds()) {
                completed.add(entry);
            }
        }
        for (ToastEntry entry : completed) removeVisible(entry);

        // Runs after removals so freed slots are filled in this same update, in queue order.
        while (visible.size() < MAX_VISIBLE && !queued.isEmpty()) {
            showNow(queued.removeFirst(), now);
        }
    }

    void clear() {
        // Iterates a copy because removeVisible removes from visible; each visible toast gets its
        // dismissed event.
        for (ToastEntry entry : new ArrayList<>(visible)) removeVisible(entry);
        // Queued entries are marked closed and forgotten; no dismissed event is fired for them
        // here.
        for (ToastEntry entry : queued) {
            entry.closed = true;
            entries.remove(entry.toast);
        }
        queued.clear();
    }

    int managedToastCount() {
        return visible.size() + queued.size();
    }

    int visibleToastCount() { return visible.size(); }

    private void showNow(ToastEntry entry, double now) {
        visible.add(entry);
        entry.visibleAtSeconds = now;
        entry.queued = false;

        ToastComponent toast = entry.toast;
        // A width of zero or less is replaced by 360.
        if (toast.width() <= 0) toast.width(360f);
        // Start far enough right to be off the lane: e.g. lane 392 plus toast 360 plus inset 24
        // gives 776, unless enterOffsetX is larger.
        float offscreenX = Math.max(toast.enterOffsetX(), lane.width() + toast.width() + EDGE_INSET);
        // The transition is set, the start values are applied, the toast is attached and sampled
        // at them, then the targets are set. This order makes the entry animate in from offscreen.
        toast.transition(toast.enterDurationSeconds(), GuiEasing.EASE_OUT,
                GuiProperty.OPACITY, GuiProperty.TRANSLATE_X);
        toast.opacity(0f);
        toast.translateX(offscreenX);
        lane.add(toast);
        toast.prepareFrame(now, false);
        toast.opacity(1f);
        toast.translateX(0f);
        toast.fireShown();
    }

    private void beginExit(ToastEntry entry, double now) {
        // Repeated dismissals keep the original exit start, so the exit is not restarted.
        if (entry.exiting || entry.closed) return;
        entry.exiting = true;
        entry.exitStartedAtSeconds = now;
        // Same offscreen distance rule as on entry, using exitOffsetX.
        float offscreenX = Math.max(entry.toast.exitOffsetX(), lane.width() + entry.toast.width() + EDGE_INSET);
        entry.toast.transition(entry.toast.exitDurationSeconds(), GuiEasing.EASE_OUT,
                GuiProperty.OPACITY, GuiProperty.TRANSLATE_X);
        entry.toast.opacity(0f);
        entry.toast.translateX(offscreenX);
    }

    private void removeVisible(ToastEntry entry) {
        visible.remove(entry);
        // closed is set before fireDismissed, so the handle already reports not visible inside the
        // listener.
        entry.closed = true;
        entries.remove(entry.toast);
        lane.remove(entry.toast);
        entry.toast.fireDismissed();
    }

    /**
     * Shared clock for show, update and handle dismissal.
     */
    private double nowSeconds() { return GuiAnimationTime.absoluteSeconds(); }

    /**
     * Inner class, so the handle reaches the controller's queue, map and beginExit.
     */
    private final class ToastEntry {
        private final ToastComponent toast;
        private final ToastHandle handle = new ToastHandle() {
            // A queued toast is dropped at once with a dismissed event; a visible one starts its
            // exit and is removed by a later update; a closed one is ignored.
            @Override public void dismiss() {
                if (closed) return;
                if (queued) {
                    queued = false;
                    // Qualified because the entry's own queued flag shadows the controller's
                    // queue.
                    GuiToastController.this.queued.remove(ToastEntry.this);
                    closed = true;
                    entries.remove(toast);
                    toast.fireDismissed();
                    return;
                }
                beginExit(ToastEntry.this, nowSeconds());
            }

            // Stays true during the exit animation, until removal closes the entry.
            @Override public boolean visible() { return !closed; }
        };

        /**
         * Entries start queued; showNow clears the flag.
         */
        private boolean queued = true;
        private boolean exiting;
        private boolean closed;
        private double visibleAtSeconds;
        private double exitStartedAtSeconds;

        private ToastEntry(ToastComponent toast) {
            this.toast = toast;
        }
    }
}
