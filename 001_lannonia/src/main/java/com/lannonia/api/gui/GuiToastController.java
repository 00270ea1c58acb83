/*
 * Manages toast components in one column anchored to the top right of a given layer. At most five
 * are shown at once; later ones wait in a FIFO queue. show registers a toast once and returns its
 * handle. update, called repeatedly, starts exits for expired toasts, removes those whose exit
 * time has passed, then promotes queued toasts into free slots. Each entry moves from queued to
 * visible to exiting to closed. The entries map, visible list and queue are shared with each
 * entry's handle. All timing comes from System.nanoTime, not from the time argument given to
 * update.
 */
package com.lannonia.api.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class GuiToastController {
    private static final int MAX_VISIBLE = 5;
    private static final float LANE_WIDTH = 392.0F;
    private static final float EDGE_INSET = 24.0F;

    private final ContainerComponent layer;
    /**
     * The starting height is 1080 − 2 × 24 = 1032. update later resizes it to the real design
     * height minus both insets.
     */
    private final ContainerComponent lane = new ContainerComponent()
            .id("toast-lane")
            .anchor(GuiAnchor.TOP_RIGHT)
            .position(-EDGE_INSET, EDGE_INSET)
            .size(LANE_WIDTH, 1080 - EDGE_INSET * 2)
            .flowColumn()
            .gap(10.0F);
    private final Deque<ToastEntry> queued = new ArrayDeque<>();
    private final List<ToastEntry> visible = new ArrayList<>();
    /**
     * Identity keys mean only the same toast instance counts as already shown, whatever its equals
     * does.
     */
    private final Map<ToastComponent, ToastEntry> entries = new IdentityHashMap<>();

    GuiToastController(ContainerComponent layer) {
        this.layer = Objects.requireNonNull(layer, "layer");
        // The constructor empties the layer, leaving the lane as its only child.
        layer.clearChildren();
        layer.add(lane);
    }

    ToastHandle show(ToastComponent toast) {
        Objects.requireNonNull(toast, "toast");
        ToastEntry existing = entries.get(toast);
        // Showing an already managed toast again changes nothing and returns its existing handle.
        if (existing != null) return existing.handle;
        ToastEntry entry = new ToastEntry(toast);
        entries.put(toast, entry);
        if (visible.size() < MAX_VISIBLE) showNow(entry, nowSeconds());
        else queued.addLast(entry);
        return entry.handle;
    }

    void update(double timeSeconds, float designWidth, float designHeight) {
        double now = nowSeconds();
        layer.size(designWidth, designHeight);
        lane.size(LANE_WIDTH, Math.max(0, designHeight - EDGE_INSET * 2));
        List<ToastEntry> completedExits = new ArrayList<>();
        for (ToastEntry entry : visible) {
            // A duration of zero or less never expires on its own; such a toast leaves only
            // through its handle or clear.
            if (!entry.exiting && entry.toast.durationSeconds() > 0
                    && now - entry.visibleAtSeconds >= entry.toast.durationSeconds()) {
                beginExit(entry, now);
            }
            // A zero exit duration lets the same pass both begin and complete the exit.
            if (entry.exiting && now - entry.exitStartedAtSeconds >= entry.toast.exitDurationSeconds()) {
                completedExits.add(entry);
            }
        }
        // Removal waits until after the loop because removeVisible edits the visible list.
        for (ToastEntry entry : completedExits) removeVisible(entry);
        while (visible.size() < MAX_VISIBLE && !queued.isEmpty()) showNow(queued.removeFirst(), now);
    }

    void clear() {
        // Iterates over a copy because removeVisible mutates visible. Queued entries are then
        // marked closed and dropped without a dismissed event.
        for (ToastEntry entry : new ArrayList<>(visible)) removeVisible(entry);
        for (ToastEntry entry : queued) {
            entry.closed = true;
            entries.remove(entry.toast);
        }
        queued.clear();
    }

    int managedToastCount() {
        return visible.size() + queued.size();
    }

    int visibleToastCount() {
        return visible.size();
    }

    private void showNow(ToastEntry entry, double now) {
        visible.add(entry);
        entry.visibleAtSeconds = now;
        entry.queued = false;
        ToastComponent toast = entry.toast;
        // A toast with no positive width gets 360.
        if (toast.width() <= 0) toast.width(360);
        // The toast starts fully beyond the right edge. With defaults, 392 + 360 + 24 = 776,
        // unless the toast's own enter offset is larger.
        float enterOffset = Math.max(toast.enterOffsetX(), lane.width() + toast.width() + EDGE_INSET);
        // The transition is set first, then the start values, then the toast is added. The later
        // change to opacity 1 and translate 0 therefore happens under that transition.
        toast.transition(toast.enterDurationSeconds(), GuiEasing.EASE_OUT, GuiProperty.OPACITY, GuiProperty.TRANSLATE_X);
        toast.opacity(0);
        toast.translateX(enterOffset);
        lane.add(toast);
        toast.opacity(1);
        toast.translateX(0);
        toast.fireShown();
    }

    private void beginExit(ToastEntry entry, double now) {
        // This guard makes repeated dismiss calls, and expiry after a dismiss, do nothing.
        if (entry.exiting || entry.closed) return;
        entry.exiting = true;
        entry.exitStartedAtSeconds = now;
        // The exit offset uses the same rule as entry, so the toast slides out past the right edge
        // while fading.
        float exitOffset = Math.max(entry.toast.exitOffsetX(), lane.width() + entry.toast.width() + EDGE_INSET);
        entry.toast.transition(entry.toast.exitDurationSeconds(), GuiEasing.EASE_OUT, GuiProperty.OPACITY, GuiProperty.TRANSLATE_X);
        entry.toast.opacity(0);
        entry.toast.translateX(exitOffset);
    }

    private void removeVisible(ToastEntry entry) {
        visible.remove(entry);
        entry.closed = true;
        entries.remove(entry.toast);
        lane.remove(entry.toast);
        entry.toast.fireDismissed();
    }

    private double nowSeconds() {
        return System.nanoTime() / 1_000_000_000.0;
    }

    private final class ToastEntry {
        private final ToastComponent toast;
        /**
         * Dismissing a queued toast drops it at once and fires dismissed. Dismissing a visible one
         * only starts its exit; a later update removes it after the exit duration.
         */
        private final ToastHandle handle = new ToastHandle() {
            @Override
            public void dismiss() {
                if (closed) return;
                if (queued) {
                    queued = false;
                    GuiToastController.this.queued.remove(ToastEntry.this);
                    closed = true;
                    GuiToastController.this.entries.remove(toast);
                    toast.fireDismissed();
                    return;
                }
                beginExit(ToastEntry.this, nowSeconds());
            }

            @Override
            public boolean visible() {
                // Reports true from creation until closed, including while the toast is still
                // queued or exiting.
                return !closed;
            }
        };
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
