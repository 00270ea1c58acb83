/*
 * Produces each frame's GUI property values by layering timed keyframe animations and eased
 * transitions over a resolved target. Each update samples every running animation in play order
 * and composes their patches. It then walks all properties: a keyframe value wins, and otherwise a
 * change of target, or keyframes letting go of a property, starts a transition from the current
 * value. Current values, last targets and tracks persist between update calls. Animations must be
 * defined before play can find them, and reset restarts the autoplay set from scratch.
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
     * property overwrites the earlier spec.
     */
    private final Map<GuiProperty<?>, GuiTransitionSpec> propertyTransitions = new LinkedHashMap<>();
    /**
     * Live tracks keyed by property; an entry leaves when it finishes, when keyframes take the
     * property, or when a new target replaces it.
     */
    private final Map<GuiProperty<?>, TransitionTrack<?>> transitions = new LinkedHashMap<>();
    private final Map<String, GuiKeyframes> definitions = new LinkedHashMap<>();
    /**
     * Iteration order is composition order: later entries compose on top of the values produced by
     * earlier ones.
     */
    private final Map<String, AnimationInstance> animations = new LinkedHashMap<>();
    /**
     * Names survive reset so those animations restart; only cancel removes a name.
     */
    private final Set<String> autoplayAnimations = new LinkedHashSet<>();
    /**
     * Properties keyframes set on the previous update, used to start a transition back to the
     * target once no animation sets them.
     */
    private final Set<GuiProperty<?>> keyframeOwnedLastFrame = new LinkedHashSet<>();
    /**
     * The same instance is returned by every update, so callers see it change on the next call.
     */
    private final GuiPropertyValues currentValues = new GuiPropertyValues();
    /**
     * Target seen for each property on the previous update; a difference from the new target
     * starts a transition.
     */
    private final GuiPropertyValues lastResolvedTarget = new GuiPropertyValues();
    private final KeyframeEvaluation keyframeEvaluation = new KeyframeEvaluation();

    /**
     * Null means properties without their own spec snap to new targets instead of transitioning.
     */
    private GuiTransitionSpec transitionAll;
    /**
     * False until the first update, and again after reset; active reports true meanwhile so one
     * more update is requested.
     */
    private boolean initialized;

    void transitionAll(double durationSeconds, double delaySeconds, GuiEasing easing) {
        transitionAll = new GuiTransitionSpec(durationSeconds, delaySeconds, easing);
    }

    void transition(
        double durationSeconds,
        double delaySeconds,
        GuiEasing easing,
        GuiProperty<?>... properties
    ) {
        // One spec object is shared by all listed properties; null entries are skipped.
        GuiTransitionSpec transition = new GuiTransitionSpec(durationSeconds, delaySeconds, easing);
        for (GuiProperty<?> property : properties) {
            if (property != null) {
                propertyTransitions.put(property, transition);
            }
        }
    }

    void transition(
        double durationSeconds,
        double delaySeconds,
        GuiEasing easing,
        GuiPropertyGroup... groups
    ) {
        // Groups are expanded to their member properties and the group overload then behaves like
        // the per-property one.
        List<GuiProperty<?>> properties = GuiProperty.byGroups(groups);
        transition(durationSeconds, delaySeconds, easing, properties.toArray(GuiProperty<?>[]::new));
    }

    void defineAnimation(String name, GuiKeyframes keyframes) {
        // Invalid definitions are ignored silently rather than rejected.
        if (name == null || name.isBlank() || keyframes == null) {
            return;
        }

        // Redefining a name affects only later play calls; a running instance keeps the keyframes
        // it was created with.
        definitions.put(name, keyframes);
    }

    /**
     * Unknown names do nothing. A known name always restarts from the beginning, because the new
     * instance has no start time until it is first sampled or paused.
     */
    void play(String name) {
        GuiKeyframes keyframes = definitions.get(name);
        if (keyframes == null) {
            return;
        }

        autoplayAnimations.add(name);
        // Remove first so the restarted animation moves to the end of the composition order
        animations.remove(name);
        animations.put(name, new AnimationInstance(keyframes));
    }

    /**
     * No effect on names that are not running; a second pause keeps the first pause time.
     */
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

    /**
     * Returns true only when a running instance was removed; the name also stops being restarted
     * by reset.
     */
    boolean cancel(String name) {
        autoplayAnimations.remove(name);
        return animations.remove(name) != null;
    }

    /**
     * Keeps definitions, transition specs and the autoplay set. Clearing keyframeOwnedLastFrame
     * and initialized means the next update snaps straight to the target with no release
     * transitions.
     */
    void reset() {
        transitions.clear();
        animations.clear();
        keyframeOwnedLastFrame.clear();
        initialized = false;
        // Instances are recreated in the autoplay set's order, which is the order of each name's
        // first play, not necessarily its most recent one.
        for (String animationName : autoplayAnimations) {
            GuiKeyframes keyframes = definitions.get(animationName);
            if (keyframes != null) {
                animations.put(animationName, new AnimationInstance(keyframes));
            }
        }
    }

    /**
     * Paused, finished-and-held, reduced-motion and cancelled animations do not count as activity.
     */
    boolean active() {
        return !initialized || !transitions.isEmpty() || animations.values().stream()
            .anyMatch(AnimationInstance::advancing);
    }

    /**
     * True if a layout property is transitioning, or if an advancing animation has a layout
     * property in any of its frames, whatever the current progress.
     */
    boolean layoutActive() {
        for (GuiProperty<?> property : transitions.keySet()) {
            if (property.inGroup(GuiPropertyGroup.LAYOUT)) {
                return true;
            }
        }
        for (AnimationInstance animation : animations.values()) {
            if (!animation.advancing()) {
                continue;
            }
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

    /**
     * Per-frame step; resolvedTarget is read but never changed, and the returned object is this
     * controller's currentValues.
     */
    GuiPropertyValues update(GuiPropertyValues resolvedTarget, double timeSeconds, boolean reducedMotion) {
        // The first update adopts the target directly so nothing transitions from default values.
        if (!initialized) {
            resolvedTarget.copyTo(currentValues);
            resolvedTarget.copyTo(lastResolvedTarget);
            initialized = true;
        }

        // All animations are sampled first so the loop below knows which properties keyframes own
        // this frame.
        KeyframeEvaluation keyframeEvaluation = evaluateAnimations(timeSeconds, reducedMotion, resolvedTarget);

        for (GuiProperty<?> property : GuiProperty.values()) {
            // Keyframe-driven properties override any running transition
            if (keyframeEvaluation.values.containsKey(property)) {
                // The last target is kept in step while keyframes own the property, so target
                // changes during the animation do not start a transition by themselves.
                setCurrent(property, keyframeEvaluation.values.get(property));
                transitions.remove(property);
                setLastTarget(property, getTargetValue(property, resolvedTarget));
                continue;
            }

            // A property owned by keyframes last frame but not now is released: a transition runs
            // from the last keyframe value, which is still in currentValues, to the target.
            boolean releasedByKeyframes = keyframeOwnedLastFrame.contains(property);
            Object targetValue = getTargetValue(property, resolvedTarget);
            Object previousTarget = getLastTarget(property);

            // Example: the target opacity moves from 0 to 1 at 2.0s with a 0.5s spec, so a track
            // from the current value to 1 starts at 2.0s.
            if (!same(property, previousTarget, targetValue) || releasedByKeyframes) {
                startTransition(property, getCurrentValue(property), targetValue, timeSeconds, reducedMotion);
                setLastTarget(property, targetValue);
            }

            TransitionTrack<?> track = transitions.get(property);
            // No track means the value follows the target immediately.
            if (track == null) {
                setCurrent(property, targetValue);
                continue;
            }

            setCurrent(property, track.valueAt(property, timeSeconds));
            // On the finishing frame the exact target replaces the interpolated value, so eased
            // output never leaves a small residue.
            if (track.isFinished(timeSeconds)) {
                transitions.remove(property);
                setCurrent(property, targetValue);
            }
        }

        // Records this frame's keyframe-owned properties for the release check on the next update.
        keyframeOwnedLastFrame.clear();
        keyframeOwnedLastFrame.addAll(keyframeEvaluation.values.keySet());
        return currentValues;
    }

    private void startTransition(
        GuiProperty<?> property,
        Object fromValue,
        Object toValue,
        double timeSeconds,
        boolean reducedMotion
    ) {
        // Reduced motion, no spec, a non-positive duration or equal endpoints all snap to the
        // target and drop any existing track.
        GuiTransitionSpec transition = propertyTransitions.getOrDefault(property, transitionAll);
        if (reducedMotion || transition == null || transition.durationSeconds <= 0.0 || same(property, fromValue, toValue)) {
            transitions.remove(property);
            setCurrent(property, toValue);
            return;
        }

        // Endpoints are copied so later writes into currentValues or the target cannot move them.
        transitions.put(property, new TransitionTrack<>(
            copyValue(property, fromValue),
            copyValue(property, toValue),
            timeSeconds,
            transition
        ));
    }

    private KeyframeEvaluation evaluateAnimations(
        double timeSeconds,
        boolean reducedMotion,
        GuiPropertyValues resolvedTarget
    ) {
        // The evaluation object is reused and cleared on every call, so its contents are valid
        // only until the next call.
        KeyframeEvaluation evaluation = keyframeEvaluation;
        evaluation.values.clear();
        Iterator<Map.Entry<String, AnimationInstance>> iterator = animations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AnimationInstance> entry = iterator.next();
            AnimationInstance animation = entry.getValue();
            // Under reduced motion only animations marked essential keep moving; the rest jump to
            // their final state.
            GuiPropertyPatch patch = reducedMotion && !animation.keyframes.essential()
                ? animation.sampleReduced()
                : animation.sample(timeSeconds);
            if (patch != null) {
                for (Map.Entry<GuiProperty<?>, Object> propertyEntry : patch.values().entrySet()) {
                    GuiProperty<?> property = propertyEntry.getKey();
                    // The underlying value is the previous animation's composed result, or the
                    // target if none set the property. Example: target 10, then two ADD animations
                    // contributing 2 and 3 give 15.
                    Object underlying = evaluation.values.containsKey(property)
                        ? evaluation.values.get(property)
                        : getTargetValue(property, resolvedTarget);
                    evaluation.values.put(
                        property,
                        compose(
                            underlying,
                            propertyEntry.getValue(),
                            animation.keyframes.composition(),
                            animation.iterationMultiplier()
                        )
                    );
                }
            }
            // A finished animation without a forwards fill marks itself cancelled inside sample,
            // so it is dropped on the same frame it ends.
            if (animation.cancelled()) {
                iterator.remove();
            }
        }
        return evaluation;
    }

    // Combines an animated value with the underlying one; only numeric values can be added or accumulated
    private static Object compose(
        Object underlying,
        Object value,
        GuiAnimationComposition composition,
        int iterationMultiplier
    ) {
        // With ACCUMULATE and iteration index 2 the multiplier is 3, so underlying 10 with value 2
        // gives 16; ADD always uses 1. Mixed or non-numeric types fall back to replacing.
        if (composition == GuiAnimationComposition.REPLACE) {
            return value;
        }
        int multiplier = composition == GuiAnimationComposition.ACCUMULATE
            ? Math.max(1, iterationMultiplier)
            : 1;
        if (underlying instanceof Float left && value instanceof Float right) {
            return left + right * multiplier;
        }
        if (underlying instanceof Integer left && value instanceof Integer right) {
            return left + right * multiplier;
        }
        return value;
    }

    /**
     * These unchecked casts depend on each property only ever holding values of its own type.
     */
    @SuppressWarnings("unchecked")
    private <T> void setCurrent(GuiProperty<?> property, Object value) {
        GuiProperty<T> typed = (GuiProperty<T>) property;
        typed.set(currentValues, (T) value);
    }

    @SuppressWarnings("unchecked")
    private <T> T getCurrentValue(GuiProperty<?> property) {
        return (T) property.get(currentValues);
    }

    @SuppressWarnings("unchecked")
    private <T> T getLastTarget(GuiProperty<?> property) {
        return (T) property.get(lastResolvedTarget);
    }

    @SuppressWarnings("unchecked")
    private <T> T getTargetValue(GuiProperty<?> property, GuiPropertyValues values) {
        return (T) property.get(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void setLastTarget(GuiProperty<?> property, Object value) {
        GuiProperty<T> typed = (GuiProperty<T>) property;
        typed.set(lastResolvedTarget, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> boolean same(GuiProperty<?> property, Object left, Object right) {
        return ((GuiProperty<T>) property).same((T) left, (T) right);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyValue(GuiProperty<?> property, Object value) {
        return ((GuiProperty<T>) property).copyValue((T) value);
    }

    /**
     * Composed keyframe values per property for one update call.
     */
    private static final class KeyframeEvaluation {
        private final Map<GuiProperty<?>, Object> values = new LinkedHashMap<>();
    }

    private static final class TransitionTrack<T> {
        private final T fromValue;
        private final T toValue;
        private final double startedAtSeconds;
        private final GuiTransitionSpec transition;
        /**
         * One key per track, so a gradient transition keeps the same cache key on every frame it
         * runs.
         */
        private final Object renderCacheKey = new Object();

        TransitionTrack(T fromValue, T toValue, double startedAtSeconds, GuiTransitionSpec transition) {
            this.fromValue = fromValue;
            this.toValue = toValue;
            this.startedAtSeconds = startedAtSeconds;
            this.transition = transition;
        }

        @SuppressWarnings("unchecked")
        Object valueAt(GuiProperty<?> property, double timeSeconds) {
            double elapsed = timeSeconds - startedAtSeconds;
            // During the delay the start value is returned unchanged, without a render cache key.
            if (elapsed <= transition.delaySeconds) {
                return fromValue;
            }

            // Example: delay 0.1s, duration 0.5s, 0.35s elapsed gives progress 0.5 before easing;
            // progress is clamped so late frames stay at the end value.
            float progress = (float) ((elapsed - transition.delaySeconds) / transition.durationSeconds);
            float eased = transition.easing.apply(GuiAnimationMath.clamp01(progress));
            GuiProperty<T> typed = (GuiProperty<T>) property;
            return withRenderCacheKey(typed.interpolate(fromValue, toValue, eased), renderCacheKey);
        }

        /**
         * Finished once elapsed time reaches delay plus duration; update then removes the track
         * and snaps to the target.
         */
        boolean isFinished(double timeSeconds) {
            return timeSeconds - startedAtSeconds >= transition.delaySeconds + transition.durationSeconds;
        }
    }

    /**
     * State of one play of a keyframes definition; time starts at its first sample or pause.
     */
    private static final class AnimationInstance {
        private final GuiKeyframes keyframes;
        /**
         * Reused for every sample, so a returned patch is overwritten by the next sampling call on
         * this instance.
         */
        private final GuiPropertyPatch sampledPatch = new GuiPropertyPatch();
        private final Map<GuiProperty<?>, Object> renderCacheKeys = new IdentityHashMap<>();
        /**
         * NaN until the instance is first sampled or paused.
         */
        private double startedAtSeconds = Double.NaN;
        /**
         * NaN while not paused.
         */
        private double pauseStartedAtSeconds = Double.NaN;
        /**
         * Total paused time, subtracted from elapsed time so pauses do not advance the animation.
         */
        private double accumulatedPauseSeconds;
        private boolean cancelled;
        /**
         * Set once the end is reached with a forwards fill and never cleared, so the instance
         * holds until cancel or reset.
         */
        private boolean finishedHold;
        /**
         * Set by sampleReduced and cleared by the next normal sample, so leaving reduced motion
         * resumes the timeline.
         */
        private boolean reducedHold;
        private boolean sampled;
        /**
         * Last returned patch, possibly null, replayed while paused or held.
         */
        private GuiPropertyPatch heldPatch;
        private int currentIteration;

        AnimationInstance(GuiKeyframes keyframes) {
            this.keyframes = keyframes;
        }

        boolean cancelled() {
            return cancelled;
        }

        boolean advancing() {
            return !cancelled && !finishedHold && !reducedHold && Double.isNaN(pauseStartedAtSeconds);
        }

        private GuiPropertyPatch remember(GuiPropertyPatch patch) {
            sampled = true;
            heldPatch = patch;
            return patch;
        }

        /**
         * Pausing before the first sample also anchors the start time, so the animation starts
         * from zero progress after resume.
         */
        void pause(double timeSeconds) {
            if (cancelled || !Double.isNaN(pauseStartedAtSeconds)) {
                return;
            }
            if (Double.isNaN(startedAtSeconds)) {
                startedAtSeconds = timeSeconds;
            }
            pauseStartedAtSeconds = timeSeconds;
        }

        void resume(double timeSeconds) {
            if (cancelled || Double.isNaN(pauseStartedAtSeconds)) {
                return;
            }
            // Example: paused at 3s and resumed at 5s adds 2s, so local time continues from where
            // it stopped.
            accumulatedPauseSeconds += timeSeconds - pauseStartedAtSeconds;
            pauseStartedAtSeconds = Double.NaN;
        }

        GuiPropertyPatch sample(double timeSeconds) {
            if (cancelled) {
                return null;
            }
            reducedHold = false;
            // While held or paused the last patch is replayed without recomputing; sampledPatch is
            // unchanged because only this instance writes it.
            if (sampled && (finishedHold || !Double.isNaN(pauseStartedAtSeconds))) {
                return heldPatch;
            }

            // A finite timeline progress drives the animation instead of wall-clock time
            float timelineProgress = keyframes.timeline().progress();
            if (Float.isFinite(timelineProgress)) {
                float range = keyframes.rangeEnd() - keyframes.rangeStart();
                float progress = GuiAnimationMath.clamp01(
                    (timelineProgress - keyframes.rangeStart()) / range
                );
                currentIteration = 0;
                return remember(sampleAtProgress(resolveDirectedProgress(progress, 0)));
            }

            if (Double.isNaN(startedAtSeconds)) {
                startedAtSeconds = timeSeconds;
            }
            // Paused before any sample: time is frozen at the pause start.
            if (!Double.isNaN(pauseStartedAtSeconds)) {
                timeSeconds = pauseStartedAtSeconds;
            }
            double localTime = timeSeconds - startedAtSeconds - accumulatedPauseSeconds;
            double activeStart = keyframes.delaySeconds();
            double singleDuration = keyframes.durationSeconds();
            double activeDuration = keyframes.loopsForever()
                ? Double.POSITIVE_INFINITY
                : singleDuration * keyframes.iterations();
            double activeEnd = activeStart + activeDuration;

            // Before the delay ends only a backwards fill shows the first frame; otherwise the
            // animation contributes nothing.
            if (localTime < activeStart) {
                if (keyframes.fillMode() == GuiAnimationFillMode.BACKWARDS
                    || keyframes.fillMode() == GuiAnimationFillMode.BOTH) {
                    return remember(sampleAtProgress(0.0F));
                }
                return remember(null);
            }

            if (!keyframes.loopsForever() && localTime >= activeEnd) {
                if (keyframes.fillMode() == GuiAnimationFillMode.FORWARDS
                    || keyframes.fillMode() == GuiAnimationFillMode.BOTH) {
                    finishedHold = true;
                    // Example: 3 iterations end on index 2, so with ALTERNATE the final frame is
                    // sampled at progress 1, not reversed.
                    currentIteration = Math.max(0, keyframes.iterations() - 1);
                    return remember(sampleAtProgress(resolveDirectedProgress(1.0F, currentIteration)));
                }
                cancelled = true;
                return null;
            }

            double animationElapsed = localTime - activeStart;
            // Example: duration 2s and 5s elapsed gives iteration 2 with progress 0.5. A zero
            // duration gives iteration 0 at progress 1.
            int iterationIndex = singleDuration <= 0.0
                ? 0
                : (int) Math.floor(animationElapsed / singleDuration);
            currentIteration = iterationIndex;
            double iterationElapsed = singleDuration <= 0.0
                ? 0.0
                : animationElapsed - iterationIndex * singleDuration;
            float progress = singleDuration <= 0.0
                ? 1.0F
                : (float) (iterationElapsed / singleDuration);
            // Looping animations wrap a full progress back to the start of the cycle instead of
            // showing the end frame.
            if (progress >= 1.0F && keyframes.loopsForever()) {
                progress = 0.0F;
            }
            return remember(sampleAtProgress(resolveDirectedProgress(progress, iterationIndex)));
        }

        // Reduced motion jumps straight to the final state and holds it
        GuiPropertyPatch sampleReduced() {
            if (reducedHold && sampled) {
                return heldPatch;
            }
            reducedHold = true;
            // Infinite loops use iteration 0 so accumulation adds the value once; finite ones use
            // the last iteration index.
            currentIteration = keyframes.loopsForever() ? 0 : Math.max(0, keyframes.iterations() - 1);
            return remember(sampleAtProgress(resolveDirectedProgress(1.0F, currentIteration)));
        }

        int iterationMultiplier() {
            // Iteration index 0 multiplies by 1, so accumulation grows by one step per completed
            // iteration.
            return currentIteration + 1;
        }

        private float resolveDirectedProgress(float progress, int iterationIndex) {
            return switch (keyframes.direction()) {
                case NORMAL -> progress;
                case REVERSE -> 1.0F - progress;
                // Example: progress 0.3 on iteration 1 becomes 0.7, so odd iterations run
                // backwards.
                case ALTERNATE -> iterationIndex % 2 == 0 ? progress : 1.0F - progress;
                case ALTERNATE_REVERSE -> iterationIndex % 2 == 0 ? 1.0F - progress : progress;
            };
        }

        /**
         * Each property is interpolated only between frames that define it, using the later
         * frame's easing.
         */
        private GuiPropertyPatch sampleAtProgress(float progress) {
            List<GuiKeyframes.Frame> frames = keyframes.frames();
            GuiPropertyPatch patch = sampledPatch;
            patch.clear();
            for (GuiProperty<?> property : GuiProperty.values()) {
                KeyframePair pair = findPair(frames, property, progress);
                if (pair == null) {
                    continue;
                }

                if (pair.from == pair.to || pair.to == null) {
                    copyToPatch(patch, property, pair.fromValue);
                } else {
                    float span = pair.to.progress() - pair.from.progress();
                    // Example: frames at 0.2 and 0.6 with progress 0.5 give local progress 0.75;
                    // near-zero spans jump to the later value.
                    float localProgress = span <= 0.0001F ? 1.0F : (progress - pair.from.progress()) / span;
                    float eased = pair.to.easing().apply(GuiAnimationMath.clamp01(localProgress));
                    interpolateToPatch(patch, property, pair.fromValue, pair.toValue, eased);
                }
            }
            return patch;
        }

        // Finds the nearest frames around the given progress that define the property
        private static KeyframePair findPair(
            List<GuiKeyframes.Frame> frames,
            GuiProperty<?> property,
            float progress
        ) {
            GuiKeyframes.Frame previous = null;
            Object previousValue = null;
            GuiKeyframes.Frame next = null;
            Object nextValue = null;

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

            if (previous == null && next == null) {
                return null;
            }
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
        private <T> void interpolateToPatch(
            GuiPropertyPatch patch,
            GuiProperty<?> property,
            Object fromValue,
            Object toValue,
            float progress
        ) {
            GuiProperty<T> typed = (GuiProperty<T>) property;
            patch.set(
                typed,
                withRenderCacheKey(typed.interpolate((T) fromValue, (T) toValue, progress), renderCacheKey(property))
            );
        }

        /**
         * One key per property for the life of this instance, so a gradient keeps a stable key
         * across frames.
         */
        private Object renderCacheKey(GuiProperty<?> property) {
            return renderCacheKeys.computeIfAbsent(property, ignored -> new Object());
        }

        private record KeyframePair(
            GuiKeyframes.Frame from,
            GuiKeyframes.Frame to,
            Object fromValue,
            Object toValue
        ) {
        }

    }

    // Tags gradients with a stable key so renderers can reuse cached resources across frames
    @SuppressWarnings("unchecked")
    private static <T> T withRenderCacheKey(T value, Object renderCacheKey) {
        // Values other than gradients are returned unchanged.
        if (value instanceof GuiGradient gradient) {
            return (T) gradient.renderCacheKey(renderCacheKey);
        }
        return value;
    }

}
