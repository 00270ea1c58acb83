/*
 * Checks easing curves as plain function calls, then runs the animation and transition bodies
 * inside the GUI host through Host.run. Each hosted body pins the animation clock in x by setting
 * the renderlib.ui.fixedAnimationTimeSeconds system property. It then draws one frame with
 * Host.frame and reads the box's laid-out x, rounded to two decimals. In each hosted body the
 * first frame is drawn at 10.0 s, and the expected values fit animations that start at that frame.
 * The after-each hook removes the pinned time and closes the host screen, so no clock value or
 * open view carries into the next test.
 */
package com.lannonia.gui.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiAnimationDirection;
import com.lannonia.api.gui.GuiAnimationFillMode;
import com.lannonia.api.gui.GuiAnimationTimeline;
import com.lannonia.api.gui.GuiAnimations;
import com.lannonia.api.gui.GuiEasing;
import com.lannonia.api.gui.GuiKeyframes;
import com.lannonia.api.gui.GuiLinearEasingPoint;
import com.lannonia.api.gui.GuiScrollSnapType;
import com.lannonia.api.gui.GuiStepPosition;
import com.lannonia.api.gui.GuiTransitionBehavior;
import com.lannonia.api.gui.GuiViewProgressRange;
import com.lannonia.api.gui.ScrollContainerComponent;
import com.lannonia.api.gui.style.GuiStyleProperties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Easing curves, and keyframe timing (delay, iterations, alternate direction, fill modes, pause, cancel) on the fixed animation clock. */
class GuiMotionRulesTest {
    @AfterEach
    void reset() throws Throwable {
        // Removes the time that x() last set, so a later test does not start on this test's clock.
        System.clearProperty("renderlib.ui.fixedAnimationTimeSeconds");
        Host.close();
    }

    @Test
    void easingAndKeyframeTimingFollowTheirRules() throws Throwable {
        // With four steps, 0.6 × 4 = 2.4 lies in step index 2. JUMP_END gives 2/4 = 0.5 and
        // JUMP_START rounds up to 3/4 = 0.75. JUMP_NONE spreads the levels over three intervals
        // for 2/3, and JUMP_BOTH adds a level at each end for 3/5 = 0.6.
        assertEquals(0.5f, GuiEasing.steps(4, GuiStepPosition.JUMP_END).apply(0.6f));
        assertEquals(0.75f, GuiEasing.steps(4, GuiStepPosition.JUMP_START).apply(0.6f));
        assertEquals(2f / 3f, GuiEasing.steps(4, GuiStepPosition.JUMP_NONE).apply(0.6f), 1e-6f);
        assertEquals(0.6f, GuiEasing.steps(4, GuiStepPosition.JUMP_BOTH).apply(0.6f), 1e-6f);
        assertEquals(1f, GuiEasing.steps(4, GuiStepPosition.JUMP_NONE).apply(1f));
        // One step with no jumps would leave zero intervals between levels, so the factory refuses
        // it.
        assertThrows(IllegalArgumentException.class, () -> GuiEasing.steps(1, GuiStepPosition.JUMP_NONE));
        // Ease-in-out is symmetric about the midpoint, and ease-in lags at half time at about
        // 0.3153. An input below 0 clamps to the curve's start value, 0.
        assertEquals(0.5f, GuiEasing.EASE_IN_OUT.apply(0.5f), 1e-3f);
        assertEquals(0.3153f, GuiEasing.EASE_IN.apply(0.5f), 1e-3f);
        assertEquals(0.0f, GuiEasing.EASE.apply(-2f));
        // The three evenly spaced outputs 0, 1, 0 sit at inputs 0, 0.5 and 1, so 0.25 is halfway
        // up the first segment and gives 0.5.
        assertEquals(0.5f, GuiEasing.linear(0f, 1f, 0f).apply(0.25f), 1e-6f);
        // Each point is read as input then output, taken in input order, so the curve rises from 0
        // to 0.2 over [0, 0.5], jumps to 0.8 and ends at 1. So 0.4 gives 0.4/0.5 × 0.2 = 0.16, 0.6
        // gives 0.8 + 0.2 × 0.2 = 0.84, and 0.5 itself takes the later point's 0.8.
        GuiEasing jump = GuiEasing.linear(new GuiLinearEasingPoint(1f, 1f), new GuiLinearEasingPoint(0.5f, 0.2f),
                new GuiLinearEasingPoint(0.5f, 0.8f), new GuiLinearEasingPoint(0f, 0f));
        assertEquals(0.16f, jump.apply(0.4f), 1e-6f);
        assertEquals(0.84f, jump.apply(0.6f), 1e-6f);
        assertEquals(0.8f, jump.apply(0.5f), 1e-6f);
        assertEquals(1f, GuiEasing.BOUNCE_OUT.apply(1f), 1e-6f);

        // keyframes carries no @Test; the host calls it so that its components live in the host's
        // class loader.
        Host.run(getClass(), "keyframes");
    }

    void keyframes() throws Throwable {
        // x 20 -> 100 over 1 s after a 0.5 s delay, three alternating iterations, held at both ends
        ContainerComponent both = box(GuiAnimationFillMode.BOTH, GuiAnimationDirection.ALTERNATE, 3);
        // Fill NONE, direction REVERSE and a single iteration make this box show its base x of 0
        // outside the active span.
        ContainerComponent none = box(GuiAnimationFillMode.NONE, GuiAnimationDirection.REVERSE, 1);
        Host.open(root -> root.add(both).add(none));
        // Until the 0.5 s delay ends, backward fill holds both at the first keyframe's 20, while
        // none shows its base x of 0.
        assertEquals(20f, x(10.0, both));
        assertEquals(20f, x(10.25, both));
        assertEquals(0f, x(10.25, none));
        // none is active from 10.5 to 11.5 s. At 11.25 its progress of 0.75 is reversed to 0.25,
        // which gives 20 + 80 × 0.25 = 40.
        assertEquals(40f, x(11.25, none));
        // both's second iteration (11.5 to 12.5 s) runs backward under ALTERNATE. Local progress
        // 0.25 becomes 0.75 and gives 80, and local 0.5 at 12.0 gives 60.
        assertEquals(80f, x(11.75, both));
        assertEquals(60f, x(12.0, both));
        // The three iterations end at 13.5 s on a forward pass, so forward fill holds 100, while
        // none has no fill and falls back to 0.
        assertEquals(100f, x(14.5, both));
        assertEquals(0f, x(14.5, none));
    }

    @Test
    void resumedSlideCarriesOnFromWhereItPaused() throws Throwable {
        Host.run(getClass(), "pauseAndResume");
    }

    void pauseAndResume() throws Throwable {
        // x 0 -> 100 over 1 s, paused at 0.5 s for 0.5 s
        ContainerComponent box = new ContainerComponent().size(10, 10)
                .animation("slide", GuiAnimations.slideX(0, 100, 1)).play("slide");
        Host.open(root -> root.add(box));
        assertEquals(0f, x(10.0, box));
        assertEquals(50f, x(10.5, box));
        // Pausing after the 10.5 s frame freezes progress at 0.5.
        box.pause("slide");
        assertEquals(50f, x(11.0, box));
        // Resuming at 11.0 leaves out the 0.5 s spent paused, so 0.25 s later progress is 0.75 and
        // x is 75.
        box.resume("slide");
        assertEquals(75f, x(11.25, box));
    }

    @Test
    void cancelledSlideReturnsToItsBase() throws Throwable {
        Host.run(getClass(), "cancel");
    }

    void cancel() throws Throwable {
        ContainerComponent box = new ContainerComponent().size(10, 10).x(10)
                .animation("slide", GuiAnimations.slideX(0, 100, 1)).play("slide");
        Host.open(root -> root.add(box));
        // The running slide overrides the base x of 10, so the first frame shows 0.
        assertEquals(0f, x(10.0, box));
        assertEquals(50f, x(10.5, box));
        // Cancelling drops the animated value instead of holding it, so the next frame shows the
        // base x of 10.
        box.cancel("slide");
        assertEquals(10f, x(10.75, box));
    }

    @Test
    void transitionAddedAfterTheFirstFrameKeepsAnUnchangedValue() throws Throwable {
        Host.run(getClass(), "lateTransition");
    }

    void lateTransition() throws Throwable {
        RenderColor blue = RenderColor.argb(0xFF0000FF);
        ContainerComponent box = new ContainerComponent().size(10, 10).borderColor(blue)
                .transition(1, GuiEasing.LINEAR, GuiTransitionBehavior.NORMAL, GuiStyleProperties.OPACITY);
        Host.open(root -> root.add(box));
        // This first frame records the starting styles while only opacity has a transition.
        x(10.0, box);
        // Border colour gets a transition after that frame while its value stays blue; only
        // opacity changes.
        box.transition(1, GuiEasing.LINEAR, GuiTransitionBehavior.NORMAL, GuiStyleProperties.BORDER_COLOR).opacity(0.5f);
        x(10.25, box);
        // A quarter second later the border must still read exactly blue rather than be animating
        // toward it.
        assertEquals(blue, box.computedStyle().orElseThrow().get(GuiStyleProperties.BORDER_COLOR));
    }

    @Test
    void containViewProgressStartsWhenATallTargetCoversTheViewport() throws Throwable {
        Host.run(getClass(), "containTimeline");
    }

    void containTimeline() throws Throwable {
        ContainerComponent tall = new ContainerComponent().size(100, 300);
        ScrollContainerComponent scroll = new ScrollContainerComponent();
        scroll.size(100, 100);
        scroll.add(tall);
        Host.open(root -> root.add(scroll));
        // A frame is drawn so that layout positions exist before progress is read.
        Host.frame();
        // the 300 tall target starts at the 100 tall viewport's start: it has just come to cover it
        assertEquals(0f, new GuiAnimationTimeline.ViewProgress(tall, scroll, GuiScrollSnapType.Axis.Y,
                GuiViewProgressRange.CONTAIN).progress());
    }

    /**
     * Only fill mode, direction and iteration count vary between callers, and play is requested
     * before the box joins a view.
     */
    private static ContainerComponent box(GuiAnimationFillMode fill, GuiAnimationDirection direction, int iterations) {
        return new ContainerComponent().size(10, 10).animation("move", new GuiKeyframes().duration(1).delay(0.5)
                .iterations(iterations).direction(direction).fillMode(fill)
                .from(frame -> frame.x(20)).to(frame -> frame.x(100))).play("move");
    }

    /** Draws a frame at animation time {@code seconds} and returns the box's laid-out x. */
    private static float x(double seconds, ContainerComponent box) throws Throwable {
        // The rounding absorbs float error, so 79.99999 becomes 80.0; getFirst throws if the box
        // has no layout fragment.
        System.setProperty("renderlib.ui.fixedAnimationTimeSeconds", Double.toString(seconds));
        Host.frame();
        return Math.round(box.layoutFragments().getFirst().borderBox().x() * 100f) / 100f;
    }
}
