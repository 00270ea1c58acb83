/*
 * Runs toasts inside one column-flow lane that is the only child of the given layer. show()
 * registers a toast and displays it at once, or queues it when five are already visible. update()
 * must be called repeatedly. Each call resizes the layer and lane, starts exits for expired
 * toasts, removes toasts whose exit has finished, then promotes queued toasts in FIFO order. Time
 * comes from GuiAnimationTime.absoluteSeconds. Each ToastEntry tracks one toast's queued, exiting
 * and closed state and exposes the ToastHandle used to dismiss it.
 */
package com.lannonia.api.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Schedules toasts into a lane, keeping at most {@link #MAX_VISIBLE} on screen and queueing the rest.
 */
final class GuiToastController {

    private static final int MAX_VISIBLE = 5;
    private static final float LANE_WIDTH = 392.0F;
    private static final float EDGE_INSET = 24.0F;

    private final ContainerComponent layer;
    /**
     * The 1032 height is only a starting value; update() replaces it each call.
     */
    private final ContainerComponent lane = new ContainerComponent().id("toast-lane")
            .anchor(GuiAnchor.TOP_RIGHT)
            .position(-EDGE_INSET, EDGE_INSET)
            .size(LANE_WIDTH, 1032.0F)
            .flowColumn()
            .gap(10.0F);
    private final Deque<ToastEntry> queued = new ArrayDeque<>();
    private final List<ToastEntry> visible = new ArrayList<>();
    /**
     * Identity keys give two distinct toasts separate entries even if they compare equal.
     */
    private final Map<ToastComponent, ToastEntry> entries = new IdentityHashMap<>();

    GuiToastController(ContainerComponent layer) {
        this.layer = Objects.requireNonNull(layer, "layer");
        layer.clearChildren();
        layer.add(lane);
    }

    ToastHandle show(ToastComponent toast) {
        Objects.requireNonNull(toast, "toast");
        // Showing the same instance again returns its existing handle. Once the entry is closed
        // and removed, a new show() creates a fresh entry.
        ToastEntry existing = entries.get(toast);
        if (existing != null) {
            return existing.handle;
        }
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
        double currentTime = nowSeconds();
        layer.size(designWidth, designHeight);
        // For example, designHeight 1080 gives a lane height of 1080 - 48 = 1032; heights below 48
        // clamp to 0.
        lane.size(LANE_WIDTH, Math.max(0.0F, designHeight - EDGE_INSET * 2.0F));

        List<ToastEntry> finished = new ArrayList<>();
        for (ToastEntry entry : visible) {
            // A duration of zero or less never expires, so only dismiss() or clear() removes that
            // toast.
            if (!entry.exiting && entry.toast.durationSeconds() > 0.0D
                    && currentTime - entry.visibleAtSeconds >= entry.toast.durationSeconds()) {
                beginExit(entry, currentTime);
            }
            // This is checked in the same pass, so a toast with a zero exit duration is removed in
            // the update that began its exit.
            if (entry.exiting && currentTime - entry.exitStartedAtSeconds >= entry.toast.exitDurationSeconds()) {
                finished.add(entry);
            }
        }
        // Removal happens after the loop so visible is not modified while it is being iterated.
        for (ToastEntry entry : finished) {
            removeVisible(entry);
        }
        // Runs after removals so slots freed in this update are refilled at once.
        while (visible.size() < MAX_VISIBLE && !queued.isEmpty()) {
            showNow(queued.removeFirst(), currentTime);
        }
    }

    void clear() {
        // Iterates over a copy because removeVisible mutates visible. Visible toasts go
        // immediately, with no exit transition.
        for (ToastEntry entry : new ArrayList<>(visible)) {
            removeVisible(entry);
        }
        // Queued toasts are marked closed and dropped without fireDismissed.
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

    private void showNow(ToastEntry entry, double timeSeconds) {
        visible.add(entry);
        entry.visibleAtSeconds = timeSeconds;
        entry.queued = false;
        ToastComponent toast = entry.toast;
        if (toast.width() <= 0.0F) {
            toast.width(360.0F);
        }
        // With the default 360 width and the 392 lane, the toast starts at least 392 + 360 + 24 =
        // 776 to the right.
        float enterX = Math.max(toast.enterOffsetX(), lane.width() + toast.width() + EDGE_INSET);
        toast.transition(toast.enterDurationSeconds(), GuiEasing.EASE_OUT,
                GuiProperty.OPACITY, GuiProperty.TRANSLATE_X);
        // Start from the off-screen values so the transition slides the toast in.
        toast.opacity(0.0F);
        toast.translateX(enterX);
        // After adding, the resting values opacity 1 and translateX 0 are set as the transition
        // targets.
        lane.add(toast);
        toast.opacity(1.0F);
        toast.translateX(0.0F);
        toast.fireShown();
    }

    private void beginExit(ToastEntry entry, double timeSeconds) {
        // This guard stops a repeated dismiss or timeout from restarting the exit clock.
        if (entry.exiting || entry.closed) {
            return;
        }
        entry.exiting = true;
        entry.exitStartedAtSeconds = timeSeconds;
        float exitX = Math.max(entry.toast.exitOffsetX(), lane.width() + entry.toast.width() + EDGE_INSET);
        entry.toast.transition(entry.toast.exitDurationSeconds(), GuiEasing.EASE_OUT,
                GuiProperty.OPACITY, GuiProperty.TRANSLATE_X);
        entry.toast.opacity(0.0F);
        entry.toast.translateX(exitX);
    }

    private void removeVisible(ToastEntry entry) {
        visible.remove(entry);
        // closed is set before fireDismissed, so handle.visible() already reads false inside that
        // callback.
        entry.closed = true;
        entries.remove(entry.toast);
        lane.remove(entry.toast);
        entry.toast.fireDismissed();
    }

    private double nowSeconds() {
        return GuiAnimationTime.absoluteSeconds();
    }

    private final class ToastEntry {
        private final ToastComponent toast;
        private final ToastHandle handle = new ToastHandle() {
            @Override
            public void dismiss() {
                if (closed) {
                    return;
                }
                // A queued toast was never shown, so it is dropped and dismissed at once. A
                // visible one only starts its exit, and a later update() removes it.
                if (queued) {
                    queued = false;
                    GuiToastController.this.queued.remove(ToastEntry.this);
                    closed = true;
                    entries.remove(toast);
                    toast.fireDismissed();
                } else {
                    beginExit(ToastEntry.this, nowSeconds());
                }
            }

            @Override
            public boolean visible() {
                return !closed;
            }
        };
        /**
         * Starts true for a new entry; showNow clears it.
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
