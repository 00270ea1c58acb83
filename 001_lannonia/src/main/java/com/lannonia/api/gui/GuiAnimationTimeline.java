/*
 * Supplies a per-frame progress value for animations. The time-based records return NaN, and the
 * scroll records compute a value from live component geometry on each call. Scroll reads a
 * container's offsets against its maximum offsets. ViewProgress reads where a target's outer
 * layout box sits relative to a viewport's content box along one axis. Neither caches anything, so
 * results follow the components' current layout and scroll state.
 */
package com.lannonia.api.gui;

import java.util.Objects;

/** A per-frame progress source; real-time and game-time timelines report NaN, scroll- and view-linked ones 0..1. */
public sealed interface GuiAnimationTimeline
    permits GuiAnimationTimeline.RealTime, GuiAnimationTimeline.GameTime,
            GuiAnimationTimeline.Scroll, GuiAnimationTimeline.ViewProgress {
    GuiAnimationTimeline REAL_TIME = new RealTime();
    GuiAnimationTimeline GAME_TIME = new GameTime();

    float progress();

    record RealTime() implements GuiAnimationTimeline {
        @Override public float progress() { return Float.NaN; }
    }

    record GameTime() implements GuiAnimationTimeline {
        @Override public float progress() { return Float.NaN; }
    }

    record Scroll(ScrollContainerComponent source, GuiScrollSnapType.Axis axis)
        implements GuiAnimationTimeline {
        public Scroll {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(axis, "axis");
        }

        @Override
        public float progress() {
            // BOTH reports the further-scrolled of the two axes. For example, 0.2 horizontally and
            // 0.7 vertically gives 0.7.
            return switch (axis) {
                case X -> ratio(source.scrollOffsetX(), source.maxScrollOffsetX());
                case Y -> ratio(source.scrollOffset(), source.maxScrollOffset());
                case BOTH -> Math.max(ratio(source.scrollOffsetX(), source.maxScrollOffsetX()), ratio(source.scrollOffset(), source.maxScrollOffset()));
            };
        }
    }

    record ViewProgress(GuiComponent<?> target, ScrollContainerComponent viewport,
                        GuiScrollSnapType.Axis axis, GuiViewProgressRange range)
        implements GuiAnimationTimeline {
        public ViewProgress(GuiComponent<?> target, ScrollContainerComponent viewport,
                            GuiScrollSnapType.Axis axis) {
            this(target, viewport, axis, GuiViewProgressRange.COVER);
        }

        /**
         * A null range falls back to COVER, so the four-argument form accepts null as well as the
         * three-argument one.
         */
        public ViewProgress {
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(viewport, "viewport");
            Objects.requireNonNull(axis, "axis");
            range = range == null ? GuiViewProgressRange.COVER : range;
        }

        @Override
        public float progress() {
            GuiBox targetBox = target.layoutOuterBounds();
            GuiBox viewportBox = viewport.contentBounds();
            return switch (axis) {
                case X -> viewRatio(targetBox.x, targetBox.width, viewportBox.x, viewportBox.width, range);
                // BOTH measures only the vertical axis here, unlike Scroll, which takes the
                // maximum of both axes.
                case Y, BOTH -> viewRatio(targetBox.y, targetBox.height, viewportBox.y, viewportBox.height, range);
            };
        }
    }

    /**
     * A container with no room to scroll, where the maximum is 0 or less, reports 0 instead of
     * dividing by zero.
     */
    private static float ratio(float value, float maximum) {
        return maximum <= 0f ? 0f : clamp(value / maximum);
    }

    /**
     * The 0.0001 floors guard against zero-length denominators. Example for COVER, with the
     * viewport from 0 to 100 and a target at 40 with length 20: (100 - 40) / (100 + 20) = 0.5.
     * CONTAIN uses the difference between the two lengths, with the sign chosen by which one is
     * larger.
     */
    private static float viewRatio(float start, float length, float viewportStart, float viewportLength,
                                   GuiViewProgressRange range) {
        float viewportEnd = viewportStart + viewportLength;
        float targetEnd = start + length;
        return switch (range) {
            case ENTRY -> clamp((viewportEnd - start) / Math.max(0.0001f, length));
            case COVER -> clamp((viewportEnd - start) / Math.max(0.0001f, viewportLength + length));
            case EXIT -> clamp((viewportStart - start) / Math.max(0.0001f, length));
            case CONTAIN -> viewportLength >= length ? clamp((viewportEnd - targetEnd) / Math.max(0.0001f, viewportLength - length))
                : clamp((viewportStart - start) / Math.max(0.0001f, length - viewportLength));
        };
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
}
