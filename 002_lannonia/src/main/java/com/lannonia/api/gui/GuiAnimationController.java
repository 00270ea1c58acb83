/*
 * Turns a resolved set of target property values into the values actually shown at a given time,
 * combining transitions with named keyframe animations. Each update first samples every live
 * animation and stacks the patches over the target, and any property an animation writes takes
 * that value directly. Every other property eases from its shown value toward its target along a
 * TransitionTrack, which starts when the target changes or when keyframes release the property.
 * currentValues and lastResolvedTarget persist between updates, and update returns the same
 * currentValues instance each time, overwritten by the next call. reset drops all tracks and
 * instances and restarts the played animations.
 */
package com.lannonia.api.gui;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GuiAnimationController {
    /**
     * Per-property specs take precedence over transitionAll; a later transition call for the same
     * property overwrites its earlier spec.
     */
    private final Map<GuiProperty<?>, GuiTransitionSpec> propertyTransitions = new LinkedHashMap<>();
    /**
     * A property has no entry here when it has settled at its target or is currently written by
     * keyframes.
     */
    private final Map<GuiProperty<?>, TransitionTrack<?>> transitions = new LinkedHashMap<>();
    private final Map<String, GuiKeyframes> definitions = new LinkedHashMap<>();
    /**
     * Kept in play order; evaluateAnimations composes the instances in this order, so a later
     * entry stacks on top of an earlier one.
     */
    private final Map<String, AnimationInstance> animations = new LinkedHashMap<>();
    /**
     * Names that were played and not cancelled. reset recreates an instance for each of them,
     * including one whose instance already ran out and was removed.
     */
    private final Set<String> autoplayAnimations = new LinkedHashSet<>();
    /**
     * Properties that keyframes wrote during the previous update, used to detect the update at
     * which an animation stops writing one.
     */
    private final Set<GuiProperty<?>> keyframeOwnedLastFrame = new LinkedHashSet<>();
    private final GuiPropertyValues currentValues = new GuiPropertyValues();
    /**
     * A transition starts only when a new target differs from the value recorded here, as judged
     * by the property's same().
     */
    private final GuiPropertyValues lastResolvedTarget = new GuiPropertyValues();
    private final KeyframeEvaluation keyframeEvaluation = new KeyframeEvaluation();
    /**
     * Fallback spec for properties without their own; while it is null, those properties jump
     * straight to their target.
     */
    private GuiTransitionSpec transitionAll;
    /**
     * False until the first update and again after reset; while false, the next update adopts the
     * target with no transitions.
     */
    private boolean initialized;

    void transitionAll(double durationSeconds, double delaySeconds, GuiEasing easing) {
        this.transitionAll = new GuiTransitionSpec(durationSeconds, delaySeconds, easing);
    }

    void transition(double durationSeconds, double delaySeconds, GuiEasing easing, GuiProperty<?>... properties) {
        GuiTransitionSpec spec = new GuiTransitionSpec(durationSeconds, delaySeconds, easing);
        for (GuiProperty<?> property : properties) {
            if (property != null) {
                propertyTransitions.put(property, spec);
            }
        }
    }

    void transition(double durationSeconds, double delaySeconds, GuiEasing easing, GuiPropertyGroup... groups) {
        List<GuiProperty<?>> properties = GuiProperty.byGroups(groups);
        // Expands the groups into their member properties and registers one shared spec for all of
        // them.
        transition(durationSeconds, delaySeconds, easing, properties.toArray(GuiProperty<?>[]::new));
    }

    void defineAnimation(String name, GuiKeyframes keyframes) {
        // Invalid input is ignored. Redefining a name replaces only the definition; an instance
        // that is already running keeps the keyframes it was built from.
        if (name == null || name.isBlank() || keyframes == null) {
            return;
        }
        definitions.put(name, keyframes);
    }

    void play(String name) {
        GuiKeyframes keyframes = definitions.get(name);
        if (keyframes == null) {
            return;
        }
        autoplayAnimations.add(name);
        // Removing before putting moves the fresh instance to the end of the LinkedHashMap order,
        // whereas a plain put on an existing key would keep its old position. The new instance has
        // no start time yet, so it starts counting at its next sample.
        animations.remove(name);
        animations.put(name, new AnimationInstance(keyframes));
    }

    void pause(String name, double timeSeconds) {
        AnimationInstance animation = animations.get(name);
        if (animation != null) {
            animation.pause(timeSeconds);
        }
    }

    void resume(String name, double timeSeconds) {
        AnimationInstance animation = animations.get(name);
        if (animation != null) {
            animation.resume(timeSeconds);
        }
    }

    void cancel(String name) {
        // Dropping the name from autoplay keeps reset from restarting it; the definition stays, so
        // play can start it again.
        autoplayAnimations.remove(name);
        animations.remove(name);
    }

    void reset() {
        transitions.clear();
        animations.clear();
        keyframeOwnedLastFrame.clear();
        // Clearing initialized makes the next update snap to its target instead of transitioning
        // from stale values.
        initialized = false;
        for (String name : autoplayAnimations) {
            GuiKeyframes keyframes = definitions.get(name);
            if (keyframes != null) {
                animations.put(name, new AnimationInstance(keyframes));
            }
        }
    }

    boolean active() {
        // True before the first update. An animation that holds its end state with a FORWARDS or
        // BOTH fill is never removed, so it keeps this true.
        return !initialized || !transitions.isEmpty() || !animations.isEmpty();
    }

    boolean layoutActive() {
        // Checks running tracks first, then every frame of every live animation, whether or not
        // that frame is being sampled at the moment.
        for (GuiProperty<?> property : transitions.keySet()) {
            if (property.inGroup(GuiPropertyGroup.LAYOUT)) {
                return true;
            }
        }
        for (AnimationInstance animation : animations.values()) {
            for (GuiKeyframes.Frame frame : animation.keyframes.frames()) {
                for (GuiProperty<?> property : frame.patch().values().keySet()) {
                    if (property.inGroup(GuiPropertyGroup.LAYOUT)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    GuiPropertyValues update(GuiPropertyValues resolvedTarget, double timeSeconds) {
        return update(resolvedTarget, timeSeconds, false);
    }

    GuiPropertyValues update(GuiPropertyValues resolvedTarget, double timeSeconds, boolean reducedMotion) {
        // Both the current value and the last target start equal to the target, so nothing
        // transitions away from default values.
        if (!initialized) {
            resolvedTarget.copyTo(currentValues);
            resolvedTarget.copyTo(lastResolvedTarget);
            initialized = true;
        }
        KeyframeEvaluation keyframeEvaluation = evaluateAnimations(timeSeconds, reducedMotion, resolvedTarget);
        for (GuiProperty<?> property : GuiProperty.values()) {
            if (keyframeEvaluation.values.containsKey(property)) {
                setCurrent(property, keyframeEvaluation.values.get(property));
                // The animated value now drives the property, so any transition in flight is
                // dropped.
                transitions.remove(property);
                // Keyframe ownership is transient. Record the resolved target so a later release can
                // transition from the animated value to the resolved target.
                setLastTarget(property, getTargetValue(property, resolvedTarget));
                continue;
            }
            // True only on the update right after keyframes stop writing this property. It forces
            // a transition even though lastResolvedTarget already equals the target.
            boolean releasedByKeyframes = keyframeOwnedLastFrame.contains(property);

            Object targetValue = getTargetValue(property, resolvedTarget);
            Object previousTarget = getLastTarget(property);

            // A changed target restarts the transition from whatever is shown now, which may be
            // midway through an earlier track.
            if (!same(property, previousTarget, targetValue) || releasedByKeyframes) {
                startTransition(property, getCurrentValue(property), targetValue, timeSeconds, reducedMotion);
                setLastTarget(property, targetValue);
            }

            TransitionTrack<?> track = transitions.get(property);
            // No track means there was no spec, a zero duration, reduced motion or equal
            // endpoints, so the property shows its target directly.
            if (track == null) {
                setCurrent(property, targetValue);
                continue;
            }

            setCurrent(property, track.valueAt(property, timeSeconds));
            // Once the delay plus the duration has elapsed, the track is dropped and the target
            // itself is written rather than the last interpolated sample.
            if (track.isFinished(timeSeconds)) {
                transitions.remove(property);
                setCurrent(property, targetValue);
            }
        }
        // Recorded after the loop so the next update can compare its own ownership against this
        // one.
        keyframeOwnedLastFrame.clear();
        keyframeOwnedLastFrame.addAll(keyframeEvaluation.values.keySet());
        return currentValues;
    }

    private void startTransition(GuiProperty<?> property, Object fromValue, Object toValue,
                                 double timeSeconds, boolean reducedMotion) {
        GuiTransitionSpec spec = propertyTransitions.getOrDefault(property, transitionAll);
        // Each of these cases skips the track. This also ensures that valueAt only ever divides by
        // a positive duration.
        if (reducedMotion || spec == null || spec.durationSeconds <= 0d || same(property, fromValue, toValue)) {
            transitions.remove(property);
            setCurrent(property, toValue);
            return;
        }
        transitions.put(property, new TransitionTrack<>(copyValue(property, fromValue),
            copyValue(property, toValue), timeSeconds, spec));
    }

    private KeyframeEvaluation evaluateAnimations(double timeSeconds, boolean reducedMotion,
                                                  GuiPropertyValues resolvedTarget) {
        // One evaluation map is reused, so its contents are valid only until the next update.
        KeyframeEvaluation evaluation = keyframeEvaluation;
        evaluation.values.clear();
        Iterator<Map.Entry<String, AnimationInstance>> iterator = animations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AnimationInstance> entry = iterator.next();
            AnimationInstance animation = entry.getValue();
            // Under reduced motion, a non-essential animation shows its final state through
            // sampleReduced, while an animation marked essential keeps running on the clock.
            GuiPropertyPatch patch = reducedMotion && !animation.keyframes.essential()
                ? animation.sampleReduced() : animation.sample(timeSeconds);
            if (patch != null) {
                for (Map.Entry<GuiProperty<?>, Object> propertyEntry : patch.values().entrySet()) {
                    GuiProperty<?> property = propertyEntry.getKey();
                    // The first animation to touch a property composes onto the resolved target;
                    // later ones compose onto the value that earlier animations produced in this
                    // update.
                    Object underlying = evaluation.values.containsKey(property)
                        ? evaluation.values.get(property) : getTargetValue(property, resolvedTarget);
                    evaluation.values.put(property, compose(underlying, propertyEntry.getValue(),
                        animation.keyframes.composition(), animation.iterationMultiplier()));
                }
            }
            // sample sets cancelled when a run ends without a forward fill, and the entry is
            // removed here after that last null sample. Its autoplay name remains.
            if (animation.cancelled()) {
                iterator.remove();
            }
        }
        return evaluation;
    }

    private static Object compose(Object underlying, Object value, GuiAnimationComposition composition,
                                  int iterationMultiplier) {
        if (composition == GuiAnimationComposition.REPLACE) {
            return value;
        }
        // ACCUMULATE scales the keyframe value by the iteration count. With underlying 10f and
        // value 2f in the third iteration (multiplier 3), the result is 16f. Any other non-replace
        // composition adds the value once, giving 12f.
        int multiplier = composition == GuiAnimationComposition.ACCUMULATE
            ? Math.max(1, iterationMultiplier) : 1;
        // Only Float-with-Float and Integer-with-Integer pairs are added, so a mixed pair also
        // falls through to replacement.
        if (underlying instanceof Float left && value instanceof Float right) {
            return left.floatValue() + right.floatValue() * multiplier;
        }
        if (underlying instanceof Integer left && value instanceof Integer right) {
            return left.intValue() + right.intValue() * multiplier;
        }
        // Non-additive property kinds degrade to replacement.
        return value;
    }

    /**
     * These helpers cast the wildcard property to a concrete T, so values held as Object can go
     * through the property's typed get, set, same and copyValue.
     */
    @SuppressWarnings("unchecked")
    private <T> void setCurrent(GuiProperty<?> property, Object value) {
        ((GuiProperty<T>) property).set(currentValues, (T) value);
    }

    @SuppressWarnings("unchecked")
    private <T> T getCurrentValue(GuiProperty<?> property) {
        return (T) ((GuiProperty<T>) property).get(currentValues);
    }

    @SuppressWarnings("unchecked")
    private <T> T getLastTarget(GuiProperty<?> property) {
        return (T) ((GuiProperty<T>) property).get(lastResolvedTarget);
    }

    @SuppressWarnings("unchecked")
    private <T> T getTargetValue(GuiProperty<?> property, GuiPropertyValues values) {
        return (T) ((GuiProperty<T>) property).get(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void setLastTarget(GuiProperty<?> property, Object value) {
        ((GuiProperty<T>) property).set(lastResolvedTarget, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> boolean same(GuiProperty<?> property, Object left, Object right) {
        return ((GuiProperty<T>) property).same((T) left, (T) right);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyValue(GuiProperty<?> property, Object value) {
        return (T) ((GuiProperty<T>) property).copyValue((T) value);
    }

    private static final class KeyframeEvaluation {
        // Reused across updates; cleared at the start of each evaluation.
        private final Map<GuiProperty<?>, Object> values = new LinkedHashMap<>();
    }

    /**
     * One running transition from the value shown when it started toward the target, timed from
     * startedAtSeconds.
     */
    private static final class TransitionTrack<T> {
        private final T fromValue;
        private final T toValue;
        private final double startedAtSeconds;
        private final GuiTransitionSpec transition;
        /**
         * Each track gets a fresh key and attaches it to the gradients it produces, so every
         * sample of one track shares a key and a new track gets a different one.
         */
        private final Object renderCacheKey = new Object();

        TransitionTrack(T fromValue, T toValue, double startedAtSeconds, GuiTransitionSpec transition) {
            this.fromValue = fromValue;
            this.toValue = toValue;
            this.startedAtSeconds = startedAtSeconds;
            this.transition = transition;
        }

        /**
         * Example: a track started at 2.0 with delay 0.1 and duration 0.4. At 2.3 elapsed is 0.3
         * and progress is (0.3 − 0.1) / 0.4 = 0.5, which is eased before interpolation. At 2.05
         * the start value is returned unchanged.
         */
        Object valueAt(GuiProperty<?> property, double timeSeconds) {
            double elapsed = timeSeconds - startedAtSeconds;
            if (elapsed <= transition.delaySeconds) {
                return fromValue;
            }
            float progress = (float) ((elapsed - transition.delaySeconds) / (double) transition.durationSeconds);
            float eased = transition.easing.apply(GuiAnimationMath.clamp01(progress));
            @SuppressWarnings("unchecked")
            GuiProperty<T> typed = (GuiProperty<T>) property;
            return withRenderCacheKey(typed.interpolate(fromValue, toValue, eased), renderCacheKey);
        }

        /**
         * In the same example the track finishes at 2.5, after which update drops it and writes
         * the target.
         */
        boolean isFinished(double timeSeconds) {
            return timeSeconds - startedAtSeconds >= transition.delaySeconds + transition.durationSeconds;
        }
    }

    /**
     * Playback state for one played animation: its start time, its pause bookkeeping and the
     * iteration last sampled, which feeds ACCUMULATE composition.
     */
    private static final class AnimationInstance {
        private final GuiKeyframes keyframes;
        /** Reused for every sample so that sampling does not allocate a new patch. */
        private final GuiPropertyPatch sampledPatch = new GuiPropertyPatch();
        /**
         * One key object per property, keyed by identity, so every gradient this instance emits
         * for a property keeps the same key across samples.
         */
        private final Map<GuiProperty<?>, Object> renderCacheKeys = new IdentityHashMap<>();
        /**
         * NaN means not started; the first sample or pause fixes the start time.
         */
        private double startedAtSeconds = Double.NaN;
        /**
         * NaN while running; otherwise the time at which the current pause began.
         */
        private double pauseStartedAtSeconds = Double.NaN;
        /**
         * Total paused time, subtracted from the clock so the animation resumes where it stopped.
         */
        private double accumulatedPauseSeconds;
        private boolean cancelled;
        private int currentIteration;

        AnimationInstance(GuiKeyframes keyframes) {
            this.keyframes = keyframes;
        }

        boolean cancelled() {
            return cancelled;
        }

        void pause(double timeSeconds) {
            // Pausing twice, or pausing a cancelled instance, is ignored.
            if (cancelled || !Double.isNaN(pauseStartedAtSeconds)) {
                return;
            }
            // Pausing before the first sample fixes the start time, so the animation stays frozen
            // at its beginning.
            if (Double.isNaN(startedAtSeconds)) {
                startedAtSeconds = timeSeconds;
            }
            pauseStartedAtSeconds = timeSeconds;
        }

        void resume(double timeSeconds) {
            if (cancelled || Double.isNaN(pauseStartedAtSeconds)) {
                return;
            }
            // Example: pausing at 3.0 and resuming at 4.5 adds 1.5 seconds, which shifts every
            // later local time back by that amount.
            accumulatedPauseSeconds += timeSeconds - pauseStartedAtSeconds;
            pauseStartedAtSeconds = Double.NaN;
        }

        GuiPropertyPatch sample(double timeSeconds) {
            if (cancelled) {
                return null;
            }
            float timelineProgress = keyframes.timeline().progress();
            if (Float.isFinite(timelineProgress)) {
                // A timeline with finite progress drives the animation instead of elapsed time.
                float range = keyframes.rangeEnd() - keyframes.rangeStart();
                // Maps the timeline's progress from the keyframes' range onto 0 to 1. With a range
                // of 0.2 to 0.6, a progress of 0.4 gives 0.5; values outside the range clamp to
                // the nearer end.
                float progress = GuiAnimationMath.clamp01((timelineProgress - keyframes.rangeStart()) / range);
                // A timeline-driven animation counts as a single iteration, so ACCUMULATE uses a
                // multiplier of 1.
                currentIteration = 0;
                return sampleAtProgress(resolveDirectedProgress(progress, 0));
            }
            if (Double.isNaN(startedAtSeconds)) {
                startedAtSeconds = timeSeconds;
            }
            if (!Double.isNaN(pauseStartedAtSeconds)) {
                // While paused, time stays frozen at the moment the pause began.
                timeSeconds = pauseStartedAtSeconds;
            }
            double localTime = timeSeconds - startedAtSeconds - accumulatedPauseSeconds;
            double activeStart = keyframes.delaySeconds();
            double singleDuration = keyframes.durationSeconds();
            // An endless loop never reaches activeEnd, so it is neither filled forward nor
            // cancelled.
            double activeDuration = keyframes.loopsForever() ? Double.POSITIVE_INFINITY
                : singleDuration * keyframes.iterations();
            double activeEnd = activeStart + activeDuration;
            // Before the delay has passed, a BACKWARDS or BOTH fill shows the frame at progress 0
            // without applying direction. Otherwise null leaves the property at its target.
            if (localTime < activeStart) {
                if (keyframes.fillMode() == GuiAnimationFillMode.BACKWARDS
                    || keyframes.fillMode() == GuiAnimationFillMode.BOTH) {
                    return sampleAtProgress(0f);
                }
                return null;
            }
            // After the last iteration, a FORWARDS or BOTH fill holds the end of that iteration
            // with direction applied. Without such a fill the instance marks itself cancelled, so
            // evaluateAnimations removes it.
            if (!keyframes.loopsForever() && localTime >= activeEnd) {
                if (keyframes.fillMode() == GuiAnimationFillMode.FORWARDS
                    || keyframes.fillMode() == GuiAnimationFillMode.BOTH) {
                    return sampleAtProgress(resolveDirectedProgress(1f, keyframes.iterations() - 1));
                }
                cancelled = true;
                return null;
            }
            double animationElapsed = localTime - activeStart;
            // Example: delay 0.5, duration 2, 3 iterations and local time 5.1 give an elapsed time
            // of 4.6, iteration 2, 0.6 seconds into it and progress 0.3; the run ends at 6.5. A
            // non-looping zero duration makes activeEnd equal to the delay and is handled above,
            // so the zero-duration branches here serve endless loops.
            int iterationIndex = singleDuration <= 0d ? 0 : (int) Math.floor(animationElapsed / singleDuration);
            currentIteration = iterationIndex;
            double iterationElapsed = singleDuration <= 0d
                ? 0d : animationElapsed - iterationIndex * singleDuration;
            float progress = singleDuration <= 0d ? 1f : (float) (iterationElapsed / singleDuration);
            // In an endless loop, a progress of 1, as from the zero-duration branch, is shown as
            // the start of the next cycle.
            if (progress >= 1f && keyframes.loopsForever()) {
                progress = 0f;
            }
            return sampleAtProgress(resolveDirectedProgress(progress, iterationIndex));
        }

        GuiPropertyPatch sampleReduced() {
            // Jumps to the end state of the final iteration, or of the first iteration for an
            // endless loop, and records that iteration for ACCUMULATE.
            currentIteration = keyframes.loopsForever() ? 0 : Math.max(0, keyframes.iterations() - 1);
            return sampleAtProgress(resolveDirectedProgress(1f, currentIteration));
        }

        int iterationMultiplier() {
            // The zero-based iteration plus one, so the first iteration gives 1.
            return currentIteration + 1;
        }

        private float resolveDirectedProgress(float progress, int iterationIndex) {
            return switch (keyframes.direction()) {
                case NORMAL -> progress;
                case REVERSE -> 1f - progress;
                // ALTERNATE plays even iterations forward and odd ones backward, so iteration 1 at
                // progress 0.3 shows 0.7. ALTERNATE_REVERSE flips that parity.
                case ALTERNATE -> iterationIndex % 2 == 0 ? progress : 1f - progress;
                case ALTERNATE_REVERSE -> iterationIndex % 2 == 0 ? 1f - progress : progress;
            };
        }

        private GuiPropertyPatch sampleAtProgress(float progress) {
            List<GuiKeyframes.Frame> frames = keyframes.frames();
            // Reuse the patch instead of allocating one per sample.
            GuiPropertyPatch patch = sampledPatch;
            patch.clear();
            // Each property is sampled on its own, so different properties can have keyframes at
            // different offsets.
            for (GuiProperty<?> property : GuiProperty.values()) {
                KeyframePair pair = findPair(frames, property, progress);
                if (pair == null) {
                    continue;
                }
                // When only one frame brackets the progress, or the progress falls exactly on a
                // frame, that frame's value is held.
                if (pair.from == pair.to || pair.to == null) {
                    copyToPatch(patch, property, pair.fromValue);
                    continue;
                }
                float span = pair.to.progress() - pair.from.progress();
                // Example: frames at 0.2 and 0.6 with progress 0.5 give a local progress of 0.75,
                // eased by the later frame's easing. Frames less than 0.0001 apart count as a jump
                // to the later value.
                float localProgress = span <= 0.0001f ? 1f : (progress - pair.from.progress()) / span;
                float eased = pair.to.easing().apply(GuiAnimationMath.clamp01(localProgress));
                interpolateToPatch(patch, property, pair.fromValue, pair.toValue, eased);
            }
            return patch;
        }

        private static KeyframePair findPair(List<GuiKeyframes.Frame> frames, GuiProperty<?> property,
                                             float progress) {
            GuiKeyframes.Frame previous = null;
            Object previousValue = null;
            GuiKeyframes.Frame next = null;
            Object nextValue = null;
            // The scan stops at the first frame at or after progress, so the pair brackets it when
            // frames are ordered by progress; a frame exactly at progress becomes both ends.
            for (GuiKeyframes.Frame frame : frames) {
                if (!frame.patch().contains(property)) {
                    continue;
                }
                Object value = frame.patch().values().get(property);
                if (frame.progress() <= progress) {
                    previous = frame;
                    previousValue = value;
                }
                if (frame.progress() >= progress) {
                    next = frame;
                    nextValue = value;
                    break;
                }
            }
            // A property that appears in no frame yields null, and sampleAtProgress skips it.
            if (previous == null && next == null) {
                return null;
            }
            // Before the first frame that sets the property, that frame's value is held; past the
            // last frame, the last frame's value is held.
            if (previous == null) {
                return new KeyframePair(next, next, nextValue, nextValue);
            }
            if (next == null) {
                return new KeyframePair(previous, previous, previousValue, previousValue);
            }
            return new KeyframePair(previous, next, previousValue, nextValue);
        }

        @SuppressWarnings("unchecked")
        private <T> void copyToPatch(GuiPropertyPatch patch, GuiProperty<?> property, Object value) {
            GuiProperty<T> typed = (GuiProperty<T>) property;
            patch.set(typed, withRenderCacheKey(typed.copyValue((T) value), renderCacheKey(property)));
        }

        @SuppressWarnings("unchecked")
        private <T> void interpolateToPatch(GuiPropertyPatch patch, GuiProperty<?> property,
                                            Object fromValue, Object toValue, float progress) {
            GuiProperty<T> typed = (GuiProperty<T>) property;
            patch.set(typed, withRenderCacheKey(typed.interpolate((T) fromValue, (T) toValue, progress),
                renderCacheKey(property)));
        }

        private Object renderCacheKey(GuiProperty<?> property) {
            return renderCacheKeys.computeIfAbsent(property, ignored -> new Object());
        }

        private record KeyframePair(GuiKeyframes.Frame from, GuiKeyframes.Frame to,
                                    Object fromValue, Object toValue) {}
    }

    @SuppressWarnings("unchecked")
    private static <T> T withRenderCacheKey(T value, Object renderCacheKey) {
        // Only gradient values take a render cache key; all other values are returned unchanged.
        if (value instanceof GuiGradient gradient) {
            return (T) gradient.renderCacheKey(renderCacheKey);
        }
        return value;
    }
}
