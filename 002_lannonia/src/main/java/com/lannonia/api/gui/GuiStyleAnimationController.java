/*
 * Animates an element's computed style through CSS-like transitions, which start when a property's
 * target value changes between frames, and through named keyframe animations layered on top.
 * Callers first configure it with transition, transitionAll, startingStyle and
 * defineAnimation/play, then call update once per frame with the current time. update builds its
 * state from the starting style on its first call, moves each processed property along its
 * StyleTrack, and then composes every running StyleAnimation's sample onto the result. The maps
 * current, lastTargets and transitions hold per-property state that carries from one update to the
 * next. reset clears that state but keeps the configuration.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformOrigin;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBackgroundPosition;
import com.lannonia.api.gui.paint.GuiBackgroundSize;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.paint.GuiBoxShadow;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.paint.GuiOutline;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiStyleDeclarations;
import com.lannonia.api.gui.style.GuiStyleInterpolation;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiStyleValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class GuiStyleAnimationController {

    /**
     * Holds the timing of one transition, either for a set of properties or for transitionAll. The
     * compact constructor clamps negative duration and delay to 0 and replaces a null easing with
     * LINEAR and a null behavior with NORMAL, so no other code has to null-check a spec.
     */
    private record StyleTransitionSpec(double duration, double delay, GuiEasing easing,
            GuiTransitionBehavior behavior) {
        private StyleTransitionSpec {
            // A duration clamped to 0 makes startTransition snap straight to the target instead of
            // creating a track.
            duration = Math.max(0, duration);
            delay = Math.max(0, delay);
            easing = easing == null ? GuiEasing.LINEAR : easing;
            behavior = behavior == null ? GuiTransitionBehavior.NORMAL : behavior;
        }
    }

    /**
     * A running transition for one property. from and to are fixed when it starts, and startedAt
     * is in the same time units that update receives.
     */
    private record StyleTrack(Object from, Object to, double startedAt, StyleTransitionSpec spec) {
        Object valueAt(GuiStyleProperty<?> property, double time) {
            double local = time - startedAt;
            // While the delay is still running, the track holds the start value, so the element
            // keeps its old look until the delay ends.
            if (local <= spec.delay) {
                return copy(property, from);
            }
            // With startedAt 2, delay 0.5, duration 1 and time 3: local is 1, so t = (1 - 0.5) / 1
            // = 0.5. That value is clamped to 0..1 and passed through the easing before the blend.
            // A zero duration jumps to t = 1.
            float t = spec.duration <= 0 ? 1f : (float) ((local - spec.delay) / spec.duration);
            return interpolate(property, from, to, spec.easing.apply(GuiAnimationMath.clamp01(t)));
        }

        /**
         * In the same example the track finishes at time 3.5, which is startedAt + delay +
         * duration. From then on update drops it and shows the target value.
         */
        boolean finished(double time) {
            return time - startedAt >= spec.delay + spec.duration;
        }
    }

    /**
     * A null values map means the animation adds nothing this frame, as in a delay without
     * backwards fill or after the end without forwards fill. cancelled tells update to remove the
     * animation.
     */
    private record StyleSample(Map<GuiStyleProperty<?>, Object> values, boolean cancelled) {
    }

    /**
     * The keyframes on either side of a progress point for one property, with that property's
     * value in each. from and to are the same frame when only one frame applies.
     */
    private record StyleFramePair(GuiKeyframes.Frame from, GuiKeyframes.Frame to, Object fromValue, Object toValue) {
    }

    /**
     * Specs from transition(), keyed by property. startTransition looks here first and uses
     * transitionAll only when a property has no entry.
     */
    private final Map<GuiStyleProperty<?>, StyleTransitionSpec> propertyTransitions = new LinkedHashMap<>();
    /**
     * At most one active track per property. An entry is replaced when the target changes again,
     * and removed when the track finishes or a change snaps.
     */
    private final Map<GuiStyleProperty<?>, StyleTrack> transitions = new LinkedHashMap<>();
    /**
     * The last value shown for each property. It is the start point of a new transition, so an
     * interrupted transition resumes from its mid-way value, and it is the underlying value that
     * animations compose onto.
     */
    private final Map<GuiStyleProperty<?>, Object> current = new LinkedHashMap<>();
    /**
     * The last target value seen for each property. update compares it with Objects.equals to
     * decide whether a new transition must start.
     */
    private final Map<GuiStyleProperty<?>, Object> lastTargets = new LinkedHashMap<>();
    /**
     * Keyframe definitions by name. animations holds the running instances, and autoplay holds the
     * names that reset restarts.
     */
    private final Map<String, GuiKeyframes> definitions = new LinkedHashMap<>();
    private final Map<String, StyleAnimation> animations = new LinkedHashMap<>();
    private final Set<String> autoplay = new LinkedHashSet<>();
    /**
     * Every property named by transition, by the starting style or by any defined keyframe. It
     * only grows. It is the set update processes when transitionAll is null.
     */
    private final Set<GuiStyleProperty<?>> trackedProperties = new LinkedHashSet<>();
    private StyleTransitionSpec transitionAll;
    private GuiStyleDeclarations startingStyle = GuiStyleDeclarations.empty();
    private boolean initialized;
    /**
     * Counts the property samples made in the most recent update, including both transition and
     * animation work.
     */
    private int sampledProperties;

    /**
     * Setting a spec for all properties makes update and initialize walk every GuiStyleProperties
     * value instead of only the tracked ones.
     */
    void transitionAll(double duration, double delay, GuiEasing easing, GuiTransitionBehavior behavior) {
        transitionAll = new StyleTransitionSpec(duration, delay, easing, behavior);
    }

    /**
     * All listed properties share one spec instance. Null entries are skipped, and a later call
     * for the same property overwrites its spec.
     */
    void transition(double duration, double delay, GuiEasing easing,
            GuiTransitionBehavior behavior, GuiStyleProperty<?>... properties) {
        StyleTransitionSpec spec = new StyleTransitionSpec(duration, delay, easing, behavior);
        for (GuiStyleProperty<?> property : properties) {
            if (property != null) {
                propertyTransitions.put(property, spec);
                trackedProperties.add(property);
            }
        }
    }

    /**
     * Clears initialized so the next update sets each property back to its starting value and
     * transitions it to the target again. A null argument becomes the empty declarations.
     */
    void startingStyle(GuiStyleDeclarations starting) {
        startingStyle = starting == null ? GuiStyleDeclarations.empty() : starting;
        trackedProperties.addAll(startingStyle.asMap().keySet());
        initialized = false;
    }

    /**
     * Blank or null names and null keyframes are ignored. Redefining a name does not change an
     * animation that is already running, because each StyleAnimation keeps the keyframes it was
     * built with.
     */
    void defineAnimation(String name, GuiKeyframes keyframes) {
        if (name == null || name.isBlank() || keyframes == null) {
            return;
        }
        definitions.put(name, keyframes);
        for (GuiKeyframes.Frame frame : keyframes.frames()) {
            trackedProperties.addAll(frame.patch().styleValues().keySet());
        }
    }

    /**
     * An unknown name does nothing. Playing a name that is already running replaces it with a
     * fresh instance, so its clock, pause state and iteration start over from the next sample.
     */
    void play(String name) {
        GuiKeyframes keyframes = definitions.get(name);
        if (keyframes != null) {
            autoplay.add(name);
            animations.put(name, new StyleAnimation(keyframes));
        }
    }

    /**
     * Pausing an animation that is already paused keeps the first pause time (see
     * StyleAnimation.pause). Unknown names are ignored, here and in resume.
     */
    void pause(String name, double time) {
        StyleAnimation animation = animations.get(name);
        if (animation != null) {
            animation.pause(time);
        }
    }

    void resume(String name, double time) {
        StyleAnimation animation = animations.get(name);
        if (animation != null) {
            animation.resume(time);
        }
    }

    /**
     * The name is also removed from autoplay, so a later reset does not restart it. Animations
     * that end on their own stay in autoplay.
     */
    void cancel(String name) {
        autoplay.remove(name);
        animations.remove(name);
    }

    /**
     * Keeps specs, definitions and the starting style but drops all runtime values. Because
     * initialized is false, the next update replays the starting style. Only autoplay names with a
     * definition get new instances.
     */
    void reset() {
        transitions.clear();
        current.clear();
        lastTargets.clear();
        animations.clear();
        initialized = false;
        for (String name : autoplay) {
            GuiKeyframes keyframes = definitions.get(name);
            if (keyframes != null) {
                animations.put(name, new StyleAnimation(keyframes));
            }
        }
    }

    /**
     * False whenever nothing has been configured. Otherwise true until the first update has
     * initialized, and afterwards while any track or animation remains.
     */
    boolean active() {
        return hasModernAnimationMetadata() && (!initialized || !transitions.isEmpty() || !animations.isEmpty());
    }

    /**
     * Checks every property of each running animation's frames, not only the ones sampled this
     * frame. This counts an animation as affecting layout even during a delay without fill.
     */
    boolean layoutActive() {
        for (GuiStyleProperty<?> property : transitions.keySet()) {
            if (affectsLayout(property)) {
                return true;
            }
        }
        for (StyleAnimation animation : animations.values()) {
            for (GuiKeyframes.Frame frame : animation.keyframes.frames()) {
                for (GuiStyleProperty<?> property : frame.patch().styleValues().keySet()) {
                    if (affectsLayout(property)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A property affects layout when its invalidation set includes INTRINSIC_SIZE or LAYOUT.
     */
    private static boolean affectsLayout(GuiStyleProperty<?> property) {
        return property.invalidation().contains(GuiDirtyCategory.INTRINSIC_SIZE)
                || property.invalidation().contains(GuiDirtyCategory.LAYOUT);
    }

    /**
     * Returns null for a null target. It returns the target itself when nothing is configured or
     * no property ends up overridden, and otherwise a copy with the animated overrides applied.
     */
    GuiComputedStyle update(GuiComputedStyle target, double time, boolean reducedMotion) {
        // The counter is reset before the early returns, so sampledProperties() reports 0 for
        // frames that do no work.
        sampledProperties = 0;
        if (target == null) {
            return null;
        }
        if (!hasModernAnimationMetadata()) {
            return target;
        }
        // Initializing before the loop means transitions from the starting style already have
        // tracks when this same frame samples them.
        if (!initialized) {
            initialize(target, time, reducedMotion);
        }

        Map<GuiStyleProperty<?>, Object> overrides = new LinkedHashMap<>();
        Iterable<GuiStyleProperty<?>> propertiesToProcess = transitionAll == null
                ? trackedProperties : GuiStyleProperties.values();
        for (GuiStyleProperty<?> property : propertiesToProcess) {
            sampledProperties++;
            Object targetValue = value(target, property);
            Object previous = lastTargets.get(property);
            // The first time a property is seen, its target is recorded as the baseline and no
            // transition starts. This covers properties that enter the processed set after
            // initialization.
            if (!lastTargets.containsKey(property)) {
                lastTargets.put(property, copy(property, targetValue));
            } else if (!Objects.equals(previous, targetValue)) {
                startTransition(property, current.get(property), targetValue, time, reducedMotion);
                lastTargets.put(property, copy(property, targetValue));
            }
            StyleTrack track = transitions.get(property);
            // Without a track, current follows the target directly. This also erases any animation
            // value composed onto current in the previous frame.
            if (track == null) {
                current.put(property, copy(property, targetValue));
            } else {
                current.put(property, track.valueAt(property, time));
                overrides.put(property, copy(property, current.get(property)));
                // On the finishing frame the override is dropped and current is set to the target,
                // so the element lands exactly on the target value and not on the track's eased
                // end value.
                if (track.finished(time)) {
                    transitions.remove(property);
                    current.put(property, copy(property, targetValue));
                    overrides.remove(property);
                }
            }
        }

        // Animations run in insertion order after the transition loop. Each one composes onto
        // current as already changed by transitions and by earlier animations. An explicit
        // iterator is used so that cancelled animations can be removed during the walk.
        for (Iterator<Map.Entry<String, StyleAnimation>> iterator = animations.entrySet().iterator();
                iterator.hasNext();) {
            StyleAnimation animation = iterator.next().getValue();
            StyleSample sample = animation.sample(time, reducedMotion);
            if (sample.values != null) {
                for (Map.Entry<GuiStyleProperty<?>, Object> entry : sample.values.entrySet()) {
                    sampledProperties++;
                    GuiStyleProperty<?> property = entry.getKey();
                    // The underlying value is current, which the transition loop has just
                    // rewritten from the target or the track. ADD or ACCUMULATE therefore builds
                    // on a fresh base each frame and does not pile up across frames.
                    Object composed = compose(current.get(property), entry.getValue(),
                            animation.keyframes.composition(), animation.iterationMultiplier());
                    current.put(property, composed);
                    overrides.put(property, copy(property, current.get(property)));
                }
            }
            // Removing a cancelled animation leaves its name in autoplay, so reset brings it back.
            if (sample.cancelled) {
                iterator.remove();
            }
        }
        return overrides.isEmpty() ? target : target.withAnimatedOverrides(overrides);
    }

    int sampledProperties() {
        return sampledProperties;
    }

    /**
     * This is the only check that turns animation handling on: a transitionAll spec, or at least
     * one tracked property.
     */
    private boolean hasModernAnimationMetadata() {
        return transitionAll != null || !trackedProperties.isEmpty();
    }

    /**
     * Sets both current and lastTargets to the starting literal when there is one, otherwise to
     * the target, then transitions toward the target. For example, a starting opacity of 0 with
     * target 1 gives current 0 and a track from 0 to 1 that begins at this time.
     */
    private void initialize(GuiComputedStyle target, double time, boolean reducedMotion) {
        current.clear();
        lastTargets.clear();
        Iterable<GuiStyleProperty<?>> startingProperties =
                transitionAll == null ? trackedProperties : GuiStyleProperties.values();
        for (GuiStyleProperty<?> property : startingProperties) {
            Object targetValue = value(target, property);
            Object start = startingLiteral(property);
            current.put(property, copy(property, start == Missing.VALUE ? targetValue : start));
            lastTargets.put(property, copy(property, start == Missing.VALUE ? targetValue : start));
            if (start != Missing.VALUE && !Objects.equals(start, targetValue)) {
                startTransition(property, start, targetValue, time, reducedMotion);
                // Recording the target right away stops the loop in update from seeing a change in
                // this same frame and starting a second transition.
                lastTargets.put(property, copy(property, targetValue));
            }
        }
        initialized = true;
    }

    /**
     * Only Literal declarations count as starting values. Any other GuiStyleValue is treated as
     * absent. The Missing sentinel keeps a literal null distinct from having no declaration.
     */
    @SuppressWarnings("unchecked")
    private Object startingLiteral(GuiStyleProperty<?> property) {
        GuiStyleValue<?> value = startingStyle.asMap().get(property);
        return value instanceof GuiStyleValue.Literal<?> literal ? literal.value() : Missing.VALUE;
    }

    /**
     * Snaps when there is no spec, reduced motion is on, the duration is 0, the values are equal,
     * or the property is DISCRETE and its behavior is not ALLOW_DISCRETE. Because && binds tighter
     * than ||, that last test is a single clause. Snapping also cancels any running track for the
     * property.
     */
    private void startTransition(GuiStyleProperty<?> property, Object from, Object to,
            double time, boolean reducedMotion) {
        StyleTransitionSpec spec = propertyTransitions.getOrDefault(property, transitionAll);
        if (spec == null || reducedMotion || spec.duration <= 0 || Objects.equals(from, to)
                || property.interpolation() == GuiStyleInterpolation.DISCRETE
                        && spec.behavior != GuiTransitionBehavior.ALLOW_DISCRETE) {
            transitions.remove(property);
            current.put(property, copy(property, to));
            return;
        }
        // Puts a new track in place of any existing one for this property, using the current time
        // as startedAt.
        transitions.put(property, new StyleTrack(copy(property, from), copy(property, to), time, spec));
    }

    private static <T> T value(GuiComputedStyle style, GuiStyleProperty<?> property) {
        return style.get(property);
    }

    /**
     * Every value placed in current, lastTargets, a track or the overrides map goes through its
     * property's copyForAnimation. The unchecked cast lets one helper serve properties of any
     * value type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(GuiStyleProperty<?> property, Object value) {
        return (T) ((GuiStyleProperty<Object>) property).copyForAnimation(value);
    }

    /**
     * Chooses the blend by the runtime types of both ends. If neither end's type is supported, or
     * the two types differ, it steps at the midpoint: t 0.49 returns from and t 0.5 returns to.
     */
    @SuppressWarnings("unchecked")
    private static Object interpolate(GuiStyleProperty<?> property, Object from, Object to, float t) {
        if (Objects.equals(from, to)) {
            return copy(property, to);
        }
        // If either end is null, or the property is DISCRETE, the value steps at the midpoint
        // instead of blending.
        if (from == null || to == null || property.interpolation() == GuiStyleInterpolation.DISCRETE) {
            return copy(property, t < 0.5f ? from : to);
        }
        if (from instanceof Float fromValue && to instanceof Float toValue) {
            return GuiAnimationMath.lerp(fromValue, toValue, t);
        }
        if (from instanceof Integer fromValue && to instanceof Integer toValue) {
            // Integers are blended and then rounded: from 0 to 3 at t 0.5 gives 1.5, which rounds
            // to 2.
            return Math.round(GuiAnimationMath.lerp(fromValue, toValue, t));
        }
        if (from instanceof RenderColor fromValue && to instanceof RenderColor toValue) {
            return GuiAnimationMath.lerpColor(fromValue, toValue, t);
        }
        if (from instanceof GuiGradient fromValue && to instanceof GuiGradient toValue) {
            return GuiAnimationMath.lerpGradient(fromValue, toValue, t);
        }
        if (from instanceof GuiShadow fromValue && to instanceof GuiShadow toValue) {
            return GuiAnimationMath.lerpShadow(fromValue, toValue, t);
        }
        if (from instanceof GuiGlow fromValue && to instanceof GuiGlow toValue) {
            return GuiAnimationMath.lerpGlow(fromValue, toValue, t);
        }
        // A solid paint and a gradient paint match neither branch. That case falls through to the
        // midpoint step at the end.
        if (from instanceof GuiTextPaint fromValue && to instanceof GuiTextPaint toValue) {
            if (fromValue.isSolid() && toValue.isSolid()) {
                return GuiTextPaint.solid(GuiAnimationMath.lerpColor(
                        fromValue.solidColor(), toValue.solidColor(), t));
            }
            if (!fromValue.isSolid() && !toValue.isSolid()) {
                return GuiTextPaint.gradient(GuiAnimationMath.lerpGradient(
                        fromValue.toGuiGradient(), toValue.toGuiGradient(), t));
            }
        }
        if (from instanceof GuiTransform fromValue && to instanceof GuiTransform toValue) {
            return interpolateTransform(fromValue, toValue, t);
        }
        if (from instanceof GuiLength fromValue && to instanceof GuiLength toValue) {
            return interpolateLength(fromValue, toValue, t);
        }
        if (from instanceof GuiTransformOrigin fromValue && to instanceof GuiTransformOrigin toValue) {
            return new GuiTransformOrigin(GuiAnimationMath.lerp(fromValue.x(), toValue.x(), t),
                    GuiAnimationMath.lerp(fromValue.y(), toValue.y(), t),
                    GuiAnimationMath.lerp(fromValue.z(), toValue.z(), t));
        }
        if (from instanceof GuiCornerRadii fromValue && to instanceof GuiCornerRadii toValue) {
            return interpolateRadii(fromValue, toValue, t);
        }
        if (from instanceof GuiBorderSide fromValue && to instanceof GuiBorderSide toValue) {
            return interpolateBorderSide(fromValue, toValue, t);
        }
        if (from instanceof GuiBorder fromValue && to instanceof GuiBorder toValue) {
            return interpolateBorder(fromValue, toValue, t);
        }
        // Width, color and offset blend only when both outlines share a style. Otherwise the whole
        // outline steps.
        if (from instanceof GuiOutline fromValue && to instanceof GuiOutline toValue) {
            return fromValue.style() == toValue.style()
                    ? new GuiOutline(GuiAnimationMath.lerp(fromValue.width(), toValue.width(), t),
                            fromValue.style(), GuiAnimationMath.lerpColor(fromValue.color(), toValue.color(), t),
                            GuiAnimationMath.lerp(fromValue.offset(), toValue.offset(), t))
                    : copy(property, t < 0.5f ? from : to);
        }
        if (from instanceof GuiBoxShadow fromValue && to instanceof GuiBoxShadow toValue) {
            return interpolateBoxShadow(fromValue, toValue, t);
        }
        if (from instanceof GuiBackgroundLayer fromValue && to instanceof GuiBackgroundLayer toValue) {
            return interpolateBackgroundLayer(fromValue, toValue, t);
        }
        if (from instanceof GuiFilterChain fromValue && to instanceof GuiFilterChain toValue) {
            return interpolateFilterChain(fromValue, toValue, t);
        }
        if (from instanceof GuiCaretStyle fromValue && to instanceof GuiCaretStyle toValue) {
            return interpolateCaret(fromValue, toValue, t);
        }
        // Lists of equal length blend element by element. If any pair cannot blend, the whole list
        // steps at the midpoint. Lists of different lengths go straight to that step.
        if (from instanceof List<?> fromValues && to instanceof List<?> toValues
                && fromValues.size() == toValues.size()) {
            ArrayList<Object> result = new ArrayList<>(fromValues.size());
            for (int index = 0; index < fromValues.size(); index++) {
                Object value = interpolateListValue(fromValues.get(index), toValues.get(index), t);
                if (value == Missing.VALUE) {
                    return copy(property, t < 0.5f ? from : to);
                }
                result.add(value);
            }
            return List.copyOf(result);
        }
        return copy(property, t < 0.5f ? from : to);
    }

    /**
     * Only lengths of the same kind blend. FitContent recurses into its limit: when the limits
     * cannot blend, their stepped value is wrapped. The outer step applies only when the result is
     * not a GuiLength, for example when a limit is null.
     */
    private static Object interpolateLength(GuiLength left, GuiLength right, float t) {
        if (left instanceof GuiLength.Pixels a && right instanceof GuiLength.Pixels b) {
            return GuiLength.pixels(GuiAnimationMath.lerp(a.value(), b.value(), t));
        }
        if (left instanceof GuiLength.Percentage a && right instanceof GuiLength.Percentage b) {
            return GuiLength.percent(GuiAnimationMath.lerp(a.value(), b.value(), t));
        }
        if (left instanceof GuiLength.Calculation a && right instanceof GuiLength.Calculation b) {
            return GuiLength.calc(GuiAnimationMath.lerp(a.pixels(), b.pixels(), t),
                    GuiAnimationMath.lerp(a.percent(), b.percent(), t));
        }
        if (left instanceof GuiLength.Fraction a && right instanceof GuiLength.Fraction b) {
            return GuiLength.fraction(GuiAnimationMath.lerp(a.value(), b.value(), t));
        }
        if (left instanceof GuiLength.FitContent a && right instanceof GuiLength.FitContent b) {
            Object limit = interpolateLength(a.limit(), b.limit(), t);
            return limit instanceof GuiLength length ? GuiLength.fitContent(length) : t < 0.5f ? left : right;
        }
        // Mixed kinds, such as pixels against a percentage, step at the midpoint.
        return t < 0.5f ? left : right;
    }

    /**
     * Each of the eight corner components blends on its own.
     */
    private static GuiCornerRadii interpolateRadii(GuiCornerRadii a, GuiCornerRadii b, float t) {
        return new GuiCornerRadii(lerp(a.topLeftX(), b.topLeftX(), t), lerp(a.topLeftY(), b.topLeftY(), t),
                lerp(a.topRightX(), b.topRightX(), t), lerp(a.topRightY(), b.topRightY(), t),
                lerp(a.bottomRightX(), b.bottomRightX(), t), lerp(a.bottomRightY(), b.bottomRightY(), t),
                lerp(a.bottomLeftX(), b.bottomLeftX(), t), lerp(a.bottomLeftY(), b.bottomLeftY(), t));
    }

    /**
     * Sides with different styles step at the midpoint. Otherwise width and color blend and the
     * style is kept.
     */
    private static GuiBorderSide interpolateBorderSide(GuiBorderSide a, GuiBorderSide b, float t) {
        if (a.style() != b.style()) {
            return t < 0.5f ? a : b;
        }
        return new GuiBorderSide(lerp(a.width(), b.width(), t), a.style(),
                GuiAnimationMath.lerpColor(a.color(), b.color(), t));
    }

    /**
     * The border image must match. Each side is then blended on its own, so one side can step
     * while the others move smoothly.
     */
    private static GuiBorder interpolateBorder(GuiBorder a, GuiBorder b, float t) {
        if (!Objects.equals(a.image(), b.image())) {
            return t < 0.5f ? a : b;
        }
        return new GuiBorder(interpolateBorderSide(a.top(), b.top(), t),
                interpolateBorderSide(a.right(), b.right(), t), interpolateBorderSide(a.bottom(), b.bottom(), t),
                interpolateBorderSide(a.left(), b.left(), t),
                interpolateNullableSide(a.inlineStart(), b.inlineStart(), t),
                interpolateNullableSide(a.inlineEnd(), b.inlineEnd(), t),
                interpolateNullableSide(a.blockStart(), b.blockStart(), t),
                interpolateNullableSide(a.blockEnd(), b.blockEnd(), t),
                interpolateRadii(a.radii(), b.radii(), t), a.image());
    }

    /**
     * The logical sides can be null. If either end is null, the side steps at the midpoint.
     */
    private static GuiBorderSide interpolateNullableSide(GuiBorderSide a, GuiBorderSide b, float t) {
        if (a == null || b == null) {
            return t < 0.5f ? a : b;
        }
        return interpolateBorderSide(a, b, t);
    }

    /**
     * An inset shadow never blends with an outer one.
     */
    private static GuiBoxShadow interpolateBoxShadow(GuiBoxShadow a, GuiBoxShadow b, float t) {
        if (a.inset() != b.inset()) {
            return t < 0.5f ? a : b;
        }
        return new GuiBoxShadow(lerp(a.offsetX(), b.offsetX(), t), lerp(a.offsetY(), b.offsetY(), t),
                lerp(a.blur(), b.blur(), t), lerp(a.spread(), b.spread(), t),
                GuiAnimationMath.lerpColor(a.color(), b.color(), t), a.inset());
    }

    /**
     * Only position, size width and height, and opacity blend. Every other field, including the
     * size mode, must match, or the whole layer steps at the midpoint.
     */
    private static GuiBackgroundLayer interpolateBackgroundLayer(GuiBackgroundLayer a,
            GuiBackgroundLayer b, float t) {
        if (!Objects.equals(a.image(), b.image()) || a.repeat() != b.repeat()
                || a.origin() != b.origin() || a.clip() != b.clip()
                || a.attachment() != b.attachment() || a.blendMode() != b.blendMode()
                || a.size().mode() != b.size().mode()) {
            return t < 0.5f ? a : b;
        }
        return new GuiBackgroundLayer(a.image(),
                new GuiBackgroundPosition(lerp(a.position().x(), b.position().x(), t),
                        lerp(a.position().y(), b.position().y(), t)),
                new GuiBackgroundSize(a.size().mode(),
                        lerp(a.size().width(), b.size().width(), t),
                        lerp(a.size().height(), b.size().height(), t)),
                a.repeat(), a.origin(), a.clip(), a.attachment(),
                lerp(a.opacity(), b.opacity(), t), a.blendMode());
    }

    /**
     * Chains blend only when they have the same length and filters of the same kind at each index.
     * Any mismatch steps the whole chain.
     */
    private static GuiFilterChain interpolateFilterChain(GuiFilterChain a, GuiFilterChain b, float t) {
        if (a.filters().size() != b.filters().size()) {
            return t < 0.5f ? a : b;
        }
        ArrayList<GuiFilter> result = new ArrayList<>(a.filters().size());
        for (int index = 0; index < a.filters().size(); index++) {
            GuiFilter interpolated = interpolateFilter(a.filters().get(index), b.filters().get(index), t);
            if (interpolated == null) {
                return t < 0.5f ? a : b;
            }
            result.add(interpolated);
        }
        return new GuiFilterChain(result);
    }

    /**
     * Returns null when the two filters are of different kinds or of a kind not listed here.
     * interpolateFilterChain reads null as the signal to step.
     */
    private static GuiFilter interpolateFilter(GuiFilter a, GuiFilter b, float t) {
        if (a instanceof GuiFilter.Blur left && b instanceof GuiFilter.Blur right) {
            return new GuiFilter.Blur(lerp(left.radius(), right.radius(), t));
        }
        if (a instanceof GuiFilter.Brightness left && b instanceof GuiFilter.Brightness right) {
            return new GuiFilter.Brightness(lerp(left.amount(), right.amount(), t));
        }
        if (a instanceof GuiFilter.Contrast left && b instanceof GuiFilter.Contrast right) {
            return new GuiFilter.Contrast(lerp(left.amount(), right.amount(), t));
        }
        if (a instanceof GuiFilter.Grayscale left && b instanceof GuiFilter.Grayscale right) {
            return new GuiFilter.Grayscale(lerp(left.amount(), right.amount(), t));
        }
        if (a instanceof GuiFilter.HueRotate left && b instanceof GuiFilter.HueRotate right) {
            return new GuiFilter.HueRotate(lerp(left.degrees(), right.degrees(), t));
        }
        if (a instanceof GuiFilter.Invert left && b instanceof GuiFilter.Invert right) {
            return new GuiFilter.Invert(lerp(left.amount(), right.amount(), t));
        }
        if (a instanceof GuiFilter.Opacity left && b instanceof GuiFilter.Opacity right) {
            return new GuiFilter.Opacity(lerp(left.amount(), right.amount(), t));
        }
        if (a instanceof GuiFilter.Saturate left && b instanceof GuiFilter.Saturate right) {
            return new GuiFilter.Saturate(lerp(left.amount(), right.amount(), t));
        }
        if (a instanceof GuiFilter.Sepia left && b instanceof GuiFilter.Sepia right) {
            return new GuiFilter.Sepia(lerp(left.amount(), right.amount(), t));
        }
        if (a instanceof GuiFilter.DropShadow left && b instanceof GuiFilter.DropShadow right) {
            return new GuiFilter.DropShadow(lerp(left.x(), right.x(), t), lerp(left.y(), right.y(), t),
                    lerp(left.blur(), right.blur(), t), GuiAnimationMath.lerpColor(left.color(), right.color(), t));
        }
        return null;
    }

    /**
     * Shape, visibility and animation must match. If not, the whole caret steps at the midpoint.
     */
    private static GuiCaretStyle interpolateCaret(GuiCaretStyle a, GuiCaretStyle b, float t) {
        if (a.shape() != b.shape() || a.visible() != b.visible() || !a.animation().equals(b.animation())) {
            return t < 0.5f ? a : b;
        }
        // The paint blends only when both paints are solid. Otherwise it steps at the midpoint
        // while width and thickness still blend.
        GuiTextPaint paint = a.paint().isSolid() && b.paint().isSolid()
                ? GuiTextPaint.solid(GuiAnimationMath.lerpColor(a.paint().solidColor(), b.paint().solidColor(), t))
                : t < 0.5f ? a.paint() : b.paint();
        return new GuiCaretStyle(a.shape(), paint, lerp(a.width(), b.width(), t),
                lerp(a.thickness(), b.thickness(), t), a.visible(), a.animation());
    }

    /**
     * Returns Missing.VALUE rather than null for pairs it cannot blend, because null could be a
     * real list element.
     */
    private static Object interpolateListValue(Object left, Object right, float t) {
        if (Objects.equals(left, right)) {
            return left;
        }
        if (left instanceof GuiBoxShadow a && right instanceof GuiBoxShadow b) {
            return interpolateBoxShadow(a, b, t);
        }
        if (left instanceof GuiBackgroundLayer a && right instanceof GuiBackgroundLayer b) {
            return interpolateBackgroundLayer(a, b, t);
        }
        if (left instanceof RenderColor a && right instanceof RenderColor b) {
            return GuiAnimationMath.lerpColor(a, b, t);
        }
        return Missing.VALUE;
    }

    private static float lerp(float a, float b, float t) {
        return GuiAnimationMath.lerp(a, b, t);
    }

    /**
     * REPLACE, or a null on either side, returns the sampled value. Under ACCUMULATE the
     * multiplier is the iteration passed in, at least 1; any other composition uses 1. For
     * example, underlying 10f, value 2f and iteration 3 under ACCUMULATE give 16.
     */
    @SuppressWarnings("unchecked")
    private static Object compose(Object underlying, Object value, GuiAnimationComposition composition,
            int iteration) {
        if (composition == GuiAnimationComposition.REPLACE || underlying == null || value == null) {
            return value;
        }
        int multiplier = composition == GuiAnimationComposition.ACCUMULATE ? Math.max(1, iteration) : 1;
        if (underlying instanceof Float a && value instanceof Float b) {
            return a + b * multiplier;
        }
        if (underlying instanceof Integer a && value instanceof Integer b) {
            return a + b * multiplier;
        }
        if (underlying instanceof RenderColor a && value instanceof RenderColor b) {
            return addColor(a, b, multiplier);
        }
        // Transforms compose by appending the animation's operations after the underlying ones,
        // repeated multiplier times.
        if (underlying instanceof GuiTransform a && value instanceof GuiTransform b) {
            ArrayList<GuiTransform.Operation> operations = new ArrayList<>(a.operations());
            for (int index = 0; index < multiplier; index++) {
                operations.addAll(b.operations());
            }
            return new GuiTransform(operations);
        }
        if (underlying instanceof GuiGradient a && value instanceof GuiGradient b) {
            return addGradient(a, b, multiplier);
        }
        // Lists compose by concatenation: the underlying list followed by the animated list,
        // repeated multiplier times.
        if (underlying instanceof List<?> fromValues && value instanceof List<?> toValues) {
            ArrayList<Object> result = new ArrayList<>(fromValues);
            for (int count = 0; count < multiplier; count++) {
                result.addAll(toValues);
            }
            return List.copyOf(result);
        }
        // Any other pair of types falls back to replacing the underlying value.
        return value;
    }

    /**
     * Each channel's sum is passed to RenderColor.argb as is. This method does no range handling
     * of its own.
     */
    private static RenderColor addColor(RenderColor a, RenderColor b, int multiplier) {
        return RenderColor.argb(a.alpha() + b.alpha() * multiplier,
                a.red() + b.red() * multiplier, a.green() + b.green() * multiplier,
                a.blue() + b.blue() * multiplier);
    }

    /**
     * The result keeps b's structure and stop positions. Each stop's color is b's color added to
     * a's color sampled at that same position.
     */
    private static GuiGradient addGradient(GuiGradient a, GuiGradient b, int multiplier) {
        var stops = b.stops().stream().map(stop -> new GuiGradient.Stop(stop.position(),
                addColor(a.colorAt(stop.position()), stop.color(), multiplier)))
                .toArray(GuiGradient.Stop[]::new);
        return b.copy().stops(stops);
    }

    /**
     * Transforms must have the same number of operations, and the kinds must match at each index.
     * For example, [translate, rotate] against [rotate, translate] steps at the midpoint.
     */
    private static GuiTransform interpolateTransform(GuiTransform a, GuiTransform b, float t) {
        List<GuiTransform.Operation> left = a.operations();
        List<GuiTransform.Operation> right = b.operations();
        if (left.size() != right.size()) {
            return t < 0.5f ? a : b;
        }
        ArrayList<GuiTransform.Operation> result = new ArrayList<>(left.size());
        for (int index = 0; index < left.size(); index++) {
            GuiTransform.Operation operation = interpolateOperation(left.get(index), right.get(index), t);
            if (operation == null) {
                return t < 0.5f ? a : b;
            }
            result.add(operation);
        }
        return new GuiTransform(result);
    }

    /**
     * Returns null for kinds not listed here or for differing kinds, which makes the whole
     * transform step.
     */
    private static GuiTransform.Operation interpolateOperation(GuiTransform.Operation a,
            GuiTransform.Operation b, float t) {
        if (a instanceof GuiTransform.Translate left && b instanceof GuiTransform.Translate right) {
            return new GuiTransform.Translate(GuiAnimationMath.lerp(left.x(), right.x(), t),
                    GuiAnimationMath.lerp(left.y(), right.y(), t));
        }
        if (a instanceof GuiTransform.Scale left && b instanceof GuiTransform.Scale right) {
            return new GuiTransform.Scale(GuiAnimationMath.lerp(left.x(), right.x(), t),
                    GuiAnimationMath.lerp(left.y(), right.y(), t));
        }
        if (a instanceof GuiTransform.Rotate left && b instanceof GuiTransform.Rotate right) {
            return new GuiTransform.Rotate(GuiAnimationMath.lerp(left.degrees(), right.degrees(), t));
        }
        if (a instanceof GuiTransform.Skew left && b instanceof GuiTransform.Skew right) {
            return new GuiTransform.Skew(GuiAnimationMath.lerp(left.xDegrees(), right.xDegrees(), t),
                    GuiAnimationMath.lerp(left.yDegrees(), right.yDegrees(), t));
        }
        if (a instanceof GuiTransform.Matrix2d left && b instanceof GuiTransform.Matrix2d right) {
            return new GuiTransform.Matrix2d(GuiAnimationMath.lerp(left.a(), right.a(), t),
                    GuiAnimationMath.lerp(left.b(), right.b(), t), GuiAnimationMath.lerp(left.c(), right.c(), t),
                    GuiAnimationMath.lerp(left.d(), right.d(), t), GuiAnimationMath.lerp(left.tx(), right.tx(), t),
                    GuiAnimationMath.lerp(left.ty(), right.ty(), t));
        }
        return null;
    }

    // Sentinel that tells "no value" apart from a null value.
    private enum Missing {
        VALUE
    }

    /**
     * The state of one play of a keyframe definition. Its clock starts at the first time-based
     * sample, not when play is called.
     */
    private static final class StyleAnimation {
        private final GuiKeyframes keyframes;
        /**
         * NaN means the clock has not started. In pausedAt it means the animation is not paused.
         */
        private double startedAt = Double.NaN;
        private double pausedAt = Double.NaN;
        /**
         * Total time spent paused. It is subtracted from elapsed time so the animation continues
         * from where it stopped.
         */
        private double pausedDuration;
        /**
         * Zero-based index of the current cycle, set on every sample. compose reads it through
         * iterationMultiplier as index + 1.
         */
        private int iteration;

        private StyleAnimation(GuiKeyframes keyframes) {
            this.keyframes = keyframes;
        }

        /**
         * A second pause keeps the first pause time, so the length of the pause is measured from
         * when it began.
         */
        private void pause(double time) {
            if (Double.isNaN(pausedAt)) {
                pausedAt = time;
            }
        }

        /**
         * Adds the paused interval to pausedDuration. Resuming an animation that is not paused
         * does nothing.
         */
        private void resume(double time) {
            if (!Double.isNaN(pausedAt)) {
                pausedDuration += time - pausedAt;
                pausedAt = Double.NaN;
            }
        }

        private int iterationMultiplier() {
            return iteration + 1;
        }

        /**
         * Progress comes from one of three sources. Reduced motion on a non-essential animation
         * jumps to the end state. A finite timeline progress drives scroll-style sampling.
         * Otherwise progress follows elapsed time with delay, iterations and fill.
         */
        private StyleSample sample(double time, boolean reducedMotion) {
            if (reducedMotion && !keyframes.essential()) {
                // Under reduced motion the iteration is the last one, or 0 for an endless
                // animation, so direction and accumulation match the end state.
                iteration = keyframes.loopsForever() ? 0 : Math.max(0, keyframes.iterations() - 1);
                return new StyleSample(sampleFrames(directed(1f, iteration)), false);
            }
            float timeline = keyframes.timeline().progress();
            if (Float.isFinite(timeline)) {
                // Maps the timeline into the animation's range and clamps it. With rangeStart 0.2,
                // rangeEnd 0.6 and timeline 0.4, progress is 0.5.
                float progress = GuiAnimationMath.clamp01((timeline - keyframes.rangeStart())
                        / (keyframes.rangeEnd() - keyframes.rangeStart()));
                iteration = 0;
                return new StyleSample(sampleFrames(directed(progress, 0)), false);
            }
            if (Double.isNaN(startedAt)) {
                startedAt = time;
            }
            // While paused, time is frozen at pausedAt, so every sample returns the same frame.
            double effective = Double.isNaN(pausedAt) ? time : pausedAt;
            double local = effective - startedAt - pausedDuration;
            // During the delay, BACKWARDS or BOTH fill shows progress 0 after direction is
            // applied. Otherwise the animation contributes nothing but stays alive.
            if (local < keyframes.delaySeconds()) {
                boolean active = keyframes.fillMode() == GuiAnimationFillMode.BACKWARDS
                        || keyframes.fillMode() == GuiAnimationFillMode.BOTH;
                return new StyleSample(active ? sampleFrames(directed(0f, 0)) : null, false);
            }
            double activeTime = local - keyframes.delaySeconds();
            double total = keyframes.durationSeconds() * keyframes.iterations();
            // With duration 2, iterations 3 and delay 1, a local time of 8 gives an active time of
            // 7. That is at least the total of 6, so the animation is finished.
            if (!keyframes.loopsForever() && activeTime >= total) {
                boolean fill = keyframes.fillMode() == GuiAnimationFillMode.FORWARDS
                        || keyframes.fillMode() == GuiAnimationFillMode.BOTH;
                iteration = Math.max(0, keyframes.iterations() - 1);
                // At the end, FORWARDS or BOTH fill holds the final frame indefinitely. Without
                // fill the sample is empty and marked cancelled so update removes it.
                return new StyleSample(fill ? sampleFrames(directed(1f, iteration)) : null, !fill);
            }
            // With an active time of 5 and a duration of 2: iteration 2, progress (5 % 2) / 2 =
            // 0.5.
            iteration = (int) Math.floor(activeTime / keyframes.durationSeconds());
            float progress = (float) ((activeTime % keyframes.durationSeconds()) / keyframes.durationSeconds());
            return new StyleSample(sampleFrames(directed(progress, iteration)), false);
        }

        /**
         * Applies the play direction to progress. Under ALTERNATE, odd iterations run backward:
         * iteration 1 at progress 0.25 samples at 0.75.
         */
        private float directed(float progress, int iterationIndex) {
            return switch (keyframes.direction()) {
                case NORMAL -> progress;
                case REVERSE -> 1f - progress;
                case ALTERNATE -> iterationIndex % 2 == 0 ? progress : 1f - progress;
                case ALTERNATE_REVERSE -> iterationIndex % 2 == 0 ? 1f - progress : progress;
            };
        }

        /**
         * For each property, blends between the frames on either side of it, using the easing of
         * the later frame. Properties that no frame sets are left out of the result.
         */
        private Map<GuiStyleProperty<?>, Object> sampleFrames(float progress) {
            LinkedHashMap<GuiStyleProperty<?>, Object> result = new LinkedHashMap<>();
            for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
                StyleFramePair pair = framePair(property, progress);
                if (pair == null) {
                    continue;
                }
                // The same frame on both sides means the progress sits exactly on one frame or
                // outside all frames, so its value is used directly.
                if (pair.from == pair.to) {
                    result.put(property, copy(property, pair.fromValue));
                    continue;
                }
                float span = pair.to.progress() - pair.from.progress();
                // With the from frame at 0.2, the to frame at 0.6 and progress 0.5, local is 0.75.
                // A span of 0.0001 or less is treated as already at the to frame.
                float local = span <= 0.0001f ? 1f : (progress - pair.from.progress()) / span;
                float eased = pair.to.easing().apply(GuiAnimationMath.clamp01(local));
                result.put(property, interpolate(property, pair.fromValue, pair.toValue, eased));
            }
            return result;
        }

        /**
         * Walks the frames in order. The last frame at or before progress becomes from, and the
         * first at or after it becomes to. Before the first frame or after the last, the one frame
         * that exists is used on both sides.
         */
        private StyleFramePair framePair(GuiStyleProperty<?> property, float progress) {
            GuiKeyframes.Frame from = null;
            GuiKeyframes.Frame to = null;
            Object fromValue = null;
            Object toValue = null;
            for (GuiKeyframes.Frame frame : keyframes.frames()) {
                // Frames that do not set this property are skipped, so each property blends only
                // between the frames that declare it.
                if (!frame.patch().containsStyle(property)) {
                    continue;
                }
                Object value = frame.patch().styleValues().get(property);
                if (frame.progress() <= progress) {
                    from = frame;
                    fromValue = value;
                }
                if (frame.progress() >= progress) {
                    to = frame;
                    toValue = value;
                    break;
                }
            }
            if (from == null && to == null) {
                return null;
            }
            if (from == null) {
                return new StyleFramePair(to, to, toValue, toValue);
            }
            if (to == null) {
                return new StyleFramePair(from, from, fromValue, fromValue);
            }
            return new StyleFramePair(from, to, fromValue, toValue);
        }
    }
}
