/*
 * Keeps a per-thread stack of frames, one for each mouse event being handled, so that an action
 * reached several times for the same screen, kind and event runs once and later calls get its
 * cached result. Callers bracket handling with begin and end using identical arguments, and
 * dispatch consults only the top frame. Scroll events are matched by a value identity built from
 * raw coordinate and amount bits, while other events are matched by reference.
 */
package com.lannonia.api.gui.internal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Collapses x,y-driven input notifications emitted several times for one mouse event. */
public final class ScreenInputDispatchGuard {
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private ScreenInputDispatchGuard() {
    }

    public static void begin(Object screen, Kind kind, Object eventIdentity) {
        FRAMES.get().push(new Frame(screen, kind, eventIdentity));
    }

    public static void end(Object screen, Kind kind, Object eventIdentity) {
        Deque<Frame> frames = FRAMES.get();
        // Only the top frame is popped, and only when it matches, so a mismatched end leaves the
        // stack unchanged; once the stack is empty, the thread's deque is dropped.
        Frame frame = frames.peek();
        if (frame != null && frame.matches(screen, kind, eventIdentity)) {
            frames.pop();
        }
        if (frames.isEmpty()) {
            FRAMES.remove();
        }
    }

    public static boolean dispatch(Object screen, Kind kind, Object eventIdentity, BooleanSupplier action) {
        Objects.requireNonNull(action, "action");
        Frame frame = FRAMES.get().peek();
        // Outside a matching frame, the action runs on every call.
        if (frame == null || !frame.matches(screen, kind, eventIdentity)) {
            return action.getAsBoolean();
        }
        // The first matching call runs the action and stores its result, and later calls return
        // that result without running the action again.
        if (!frame.dispatched) {
            frame.dispatched = true;
            frame.result = action.getAsBoolean();
        }
        return frame.result;
    }

    /**
     * Comparing bit patterns makes equality exact, so 0.0 and -0.0 count as different identities.
     */
    public static Object scrollIdentity(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return new ScrollIdentity(
                Double.doubleToLongBits(mouseX),
                Double.doubleToLongBits(mouseY),
                Double.doubleToLongBits(horizontalAmount),
                Double.doubleToLongBits(verticalAmount));
    }

    public enum Kind { CLICK, RELEASE, DRAG, SCROLL }

    private static final class Frame {
        private final Object screen;
        private final Kind kind;
        private final Object eventIdentity;
        private boolean dispatched;
        private boolean result;

        private Frame(Object screen, Kind kind, Object eventIdentity) {
            this.screen = Objects.requireNonNull(screen, "screen");
            this.kind = Objects.requireNonNull(kind, "kind");
            this.eventIdentity = Objects.requireNonNull(eventIdentity, "eventIdentity");
        }

        private boolean matches(Object candidateScreen, Kind candidateKind, Object candidateIdentity) {
            return this.screen == candidateScreen
                    && this.kind == candidateKind
                    && (this.eventIdentity == candidateIdentity
                    || this.eventIdentity instanceof ScrollIdentity && this.eventIdentity.equals(candidateIdentity));
        }
    }

    private record ScrollIdentity(long mouseX, long mouseY, long horizontalAmount, long verticalAmount) {
    }
}
