/*
 * Computes each frame's GUI property values by blending resolved style targets with timed
 * transitions and keyframe animations. Each update samples the running animations in play order
 * and lets their values override the targets. It starts a transition for any property whose target
 * changed since the last frame, or that keyframes stopped writing. Transition specs come from
 * per-property entries, falling back to one spec for all properties. The returned values object is
 * the same field on every call, so callers should read it before the next update.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GuiAnimationController {

  /**
   * Per-property specs; startTransition prefers these over transitionAll.
   */
  private final Map<GuiProperty<?>, GuiTransitionSpec> propertyTransitions = new LinkedHashMap<>();
  /**
   * Running transitions, dropped when they finish, when keyframes take over the property, or on
   * reset.
   */
  private final Map<GuiProperty<?>, TransitionTrack<?>> transitions = new LinkedHashMap<>();
  private final Map<String, GuiKeyframes> definitions = new LinkedHashMap<>();
  /**
   * Running instances by name; their sequence numbers decide which animation wins a property that
   * several animations write.
   */
  private final Map<String, AnimationInstance> animations = new LinkedHashMap<>();
  /**
   * Names started through play, which reset restarts; only cancel removes a name, so an animation
   * that ended by itself still comes back on reset.
   */
  private final Set<String> autoplayAnimations = new LinkedHashSet<>();
  /**
   * Properties written by keyframes on the previous update, so update can transition them back to
   * their targets once no animation writes them.
   */
  private final Set<GuiProperty<?>> keyframeOwnedLastFrame = new LinkedHashSet<>();
  private final GuiPropertyValues currentValues = new GuiPropertyValues();
  /**
   * The target each property had when update last compared it, used to detect target changes.
   */
  private final GuiPropertyValues lastResolvedTarget = new GuiPropertyValues();
  private GuiTransitionSpec transitionAll;
  private boolean initialized;
  /**
   * Grows by one for each created instance, so a later play or restart always sorts after earlier
   * ones.
   */
  private long playSequence;

  void transitionAll(double durationSeconds, double delaySeconds, GuiEasing easing) {
    transitionAll = new GuiTransitionSpec(durationSeconds, delaySeconds, easing);
  }

  /**
   * Null entries are skipped; a later call for the same property replaces its earlier spec.
   */
  void transition(double durationSeconds, double delaySeconds, GuiEasing easing, GuiProperty<?>... properties) {
    GuiTransitionSpec spec = new GuiTransitionSpec(durationSeconds, delaySeconds, easing);
    for (GuiProperty<?> property : properties) {
      if (property != null) {
        propertyTransitions.put(property, spec);
      }
    }
  }

  /**
   * Expands the groups through GuiProperty.byGroups and applies one shared spec to every property
   * in them.
   */
  void transition(double durationSeconds, double delaySeconds, GuiEasing easing, GuiPropertyGroup... groups) {
    List<GuiProperty<?>> properties = GuiProperty.byGroups(groups);
    transition(durationSeconds, delaySeconds, easing, properties.toArray(GuiProperty<?>[]::new));
  }

  /**
   * Blank names and null keyframes are ignored; redefining a name leaves already running instances
   * on their old keyframes.
   */
  void defineAnimation(String name, GuiKeyframes keyframes) {
    if (name == null || name.isBlank() || keyframes == null) {
      return;
    }
    definitions.put(name, keyframes);
  }

  /**
   * Unknown names are ignored. Replaying a running name replaces it with a fresh instance under a
   * higher sequence, so it restarts and wins shared properties.
   */
  void play(String name) {
    GuiKeyframes keyframes = definitions.get(name);
    if (keyframes == null) {
      return;
    }
    autoplayAnimations.add(name);
    animations.put(name, new AnimationInstance(keyframes, ++playSequence));
  }

  /**
   * Pause and resume act only on a running instance and do nothing for unknown names.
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
   * Because the name also leaves the autoplay set, reset will not restart it; properties it was
   * writing are released and transition back on the next update.
   */
  void cancel(String name) {
    autoplayAnimations.remove(name);
    animations.remove(name);
  }

  /**
   * Clearing initialized makes the next update snap to its target instead of transitioning;
   * autoplay names restart in insertion order with new sequences.
   */
  void reset() {
    transitions.clear();
    animations.clear();
    keyframeOwnedLastFrame.clear();
    initialized = false;
    for (String name : autoplayAnimations) {
      GuiKeyframes keyframes = definitions.get(name);
      if (keyframes != null) {
        animations.put(name, new AnimationInstance(keyframes, ++playSequence));
      }
    }
  }

  GuiPropertyValues update(GuiPropertyValues resolvedTarget, double timeSeconds) {
    if (!initialized) {
      // First frame snaps to the target without transitions.
      resolvedTarget.copyTo(currentValues);
      resolvedTarget.copyTo(lastResolvedTarget);
      initialized = true;
    }

    // Animations are sampled before the property loop so keyframe values can take priority over
    // transitions.
    KeyframeEvaluation keyframeEvaluation = evaluateAnimations(timeSeconds);
    for (GuiProperty<?> property : GuiProperty.values()) {
      // Keyframe values win and cancel any transition, but the target is still recorded so that a
      // target change during the animation does not start a second transition later.
      if (keyframeEvaluation.values.containsKey(property)) {
        setCurrent(property, keyframeEvaluation.values.get(property));
        transitions.remove(property);
        setLastTarget(property, getTargetValue(property, resolvedTarget));
        continue;
      }

      // When keyframes stop writing a property, a transition starts from the last keyframe value
      // even if the target is unchanged.
      boolean releasedByKeyframes = keyframeOwnedLastFrame.contains(property);
      Object targetValue = getTargetValue(property, resolvedTarget);
      Object lastTarget = getLastTarget(property);
      // For example, if opacity's target goes from 1 to 0.5 with a 0.2 s spec, a track runs from
      // the current value to 0.5 starting now.
      if (!same(property, lastTarget, targetValue) || releasedByKeyframes) {
        startTransition(property, getCurrentValue(property), targetValue, timeSeconds);
        setLastTarget(property, targetValue);
      }

      TransitionTrack<?> track = transitions.get(property);
      // No track means startTransition snapped the value, or the target never changed.
      if (track == null) {
        setCurrent(property, targetValue);
      } else {
        setCurrent(property, track.valueAt(property, timeSeconds));
        if (track.isFinished(timeSeconds)) {
          transitions.remove(property);
          // Finished tracks write the exact target rather than the last interpolated value.
          setCurrent(property, targetValue);
        }
      }
    }

    keyframeOwnedLastFrame.clear();
    keyframeOwnedLastFrame.addAll(keyframeEvaluation.values.keySet());
    return currentValues;
  }

  /**
   * The spec falls back to transitionAll. No spec, a non-positive duration, or identical endpoints
   * means the target is applied at once.
   */
  private void startTransition(GuiProperty<?> property, Object fromValue, Object toValue, double timeSeconds) {
    GuiTransitionSpec spec = propertyTransitions.getOrDefault(property, transitionAll);
    if (spec == null || spec.durationSeconds <= 0D || same(property, fromValue, toValue)) {
      transitions.remove(property);
      setCurrent(property, toValue);
      return;
    }
    transitions.put(property, new TransitionTrack<>(copyValue(property, fromValue), copyValue(property, toValue), timeSeconds, spec));
  }

  /**
   * Entries are sorted by ascending sequence and later puts overwrite earlier ones, so the most
   * recently played animation owns a shared property. Instances that flagged themselves cancelled
   * while being sampled are removed after the loop.
   */
  private KeyframeEvaluation evaluateAnimations(double timeSeconds) {
    KeyframeEvaluation evaluation = new KeyframeEvaluation();
    List<Map.Entry<String, AnimationInstance>> entries = new ArrayList<>(animations.entrySet());
    entries.sort((left, right) -> Long.compare(left.getValue().sequence(), right.getValue().sequence()));

    List<String> finished = new ArrayList<>();
    for (Map.Entry<String, AnimationInstance> entry : entries) {
      AnimationInstance animation = entry.getValue();
      GuiPropertyPatch patch = animation.sample(timeSeconds);
      if (patch != null) {
        for (Map.Entry<GuiProperty<?>, Object> propertyEntry : patch.values().entrySet()) {
          evaluation.values.put(propertyEntry.getKey(), propertyEntry.getValue());
        }
      }
      if (animation.cancelled()) {
        finished.add(entry.getKey());
      }
    }
    for (String name : finished) {
      animations.remove(name);
    }
    return evaluation;
  }

  /**
   * Typed helpers that cast the wildcard property so values can be read, written and copied under
   * the property's own type parameter.
   */
  @SuppressWarnings("unchecked")
  private <T> void setCurrent(GuiProperty<?> property, Object value) {
    GuiProperty<T> typed = (GuiProperty<T>) property;
    typed.set(currentValues, typed.copyValue((T) value));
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
    typed.set(lastResolvedTarget, typed.copyValue((T) value));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T> boolean same(GuiProperty<?> property, Object left, Object right) {
    return ((GuiProperty) property).same(left, right);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T> T copyValue(GuiProperty<?> property, Object value) {
    return (T) ((GuiProperty) property).copyValue(value);
  }

  /**
   * Property values produced by every animation on one update, in write order.
   */
  private record KeyframeEvaluation(Map<GuiProperty<?>, Object> values) {
    private KeyframeEvaluation() {
      this(new LinkedHashMap<>());
    }
  }

  /**
   * One transition between two fixed values, timed from when it was started.
   */
  private static final class TransitionTrack<T> {
    private final T fromValue;
    private final T toValue;
    private final double startedAtSeconds;
    private final GuiTransitionSpec transition;

    TransitionTrack(T fromValue, T toValue, double startedAtSeconds, GuiTransitionSpec transition) {
      this.fromValue = fromValue;
      this.toValue = toValue;
      this.startedAtSeconds = startedAtSeconds;
      this.transition = transition;
    }

    @SuppressWarnings("unchecked")
    Object valueAt(GuiProperty<?> property, double timeSeconds) {
      double elapsed = timeSeconds - startedAtSeconds;
      // During the delay, and at elapsed zero, the start value is held.
      if (elapsed <= transition.delaySeconds) {
        return fromValue;
      }
      // With a 0.1 s delay, a 0.4 s duration and 0.3 s elapsed, progress is (0.3 - 0.1) / 0.4 =
      // 0.5.
      float progress = (float) ((elapsed - transition.delaySeconds) / transition.durationSeconds);
      float eased = transition.easing.apply(GuiAnimationMath.clamp01(progress));
      GuiProperty<T> typed = (GuiProperty<T>) property;
      return typed.interpolate(fromValue, toValue, eased);
    }

    /**
     * The track is finished once delay plus duration has passed since it started.
     */
    boolean isFinished(double timeSeconds) {
      return (timeSeconds - startedAtSeconds) >= (transition.delaySeconds + transition.durationSeconds);
    }
  }

  /**
   * Timing state for one play of a keyframe definition. The clock starts on the first sample or
   * pause, and paused time is subtracted from local time.
   */
  private static final class AnimationInstance {
    private final GuiKeyframes keyframes;
    private final long sequence;
    /**
     * NaN marks a clock that has not started and an instance that is not paused.
     */
    private double startedAtSeconds = Double.NaN;
    private double pauseStartedAtSeconds = Double.NaN;
    private double accumulatedPauseSeconds;
    private boolean cancelled;

    AnimationInstance(GuiKeyframes keyframes, long sequence) {
      this.keyframes = keyframes;
      this.sequence = sequence;
    }

    long sequence() {
      return sequence;
    }

    boolean cancelled() {
      return cancelled;
    }

    /**
     * Pausing again while paused, or pausing after cancellation, does nothing.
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
      // Adds the length of the pause so local time continues from where it stopped.
      accumulatedPauseSeconds += timeSeconds - pauseStartedAtSeconds;
      pauseStartedAtSeconds = Double.NaN;
    }

    GuiPropertyPatch sample(double timeSeconds) {
      if (cancelled) {
        return null;
      }
      if (Double.isNaN(startedAtSeconds)) {
        startedAtSeconds = timeSeconds;
      }
      if (!Double.isNaN(pauseStartedAtSeconds)) {
        // While paused, time is frozen at the moment the pause began.
        timeSeconds = pauseStartedAtSeconds;
      }
      // For example, with the clock started at 10 s, 2 s paused and now 15 s, local time is 3 s.
      double localTime = timeSeconds - startedAtSeconds - accumulatedPauseSeconds;
      double activeStart = keyframes.delaySeconds();
      double singleDuration = keyframes.durationSeconds();
      double activeDuration = keyframes.loopsForever() ? Double.POSITIVE_INFINITY : singleDuration * keyframes.iterations();
      double activeEnd = activeStart + activeDuration;

      // Before the delay ends, only the backwards and both fill modes show the first frame;
      // otherwise the animation writes nothing.
      if (localTime < activeStart) {
        if (keyframes.fillMode() == GuiAnimationFillMode.BACKWARDS || keyframes.fillMode() == GuiAnimationFillMode.BOTH) {
          return sampleAtProgress(0F);
        }
        return null;
      }
      // Past the end, forwards fill holds the final frame of the last iteration, with its
      // direction applied. Otherwise the instance cancels itself so evaluateAnimations removes it.
      if (!keyframes.loopsForever() && localTime >= activeEnd) {
        if (keyframes.fillMode() == GuiAnimationFillMode.FORWARDS || keyframes.fillMode() == GuiAnimationFillMode.BOTH) {
          return sampleAtProgress(resolveDirectedProgress(1F, keyframes.iterations() - 1));
        }
        cancelled = true;
        return null;
      }

      double animationElapsed = localTime - activeStart;
      // With a 2 s duration and 5 s elapsed, iteration 2 has 1 s elapsed, giving progress 0.5. A
      // zero duration samples the end at iteration 0.
      int iterationIndex = singleDuration <= 0D ? 0 : (int) Math.floor(animationElapsed / singleDuration);
      double iterationElapsed = singleDuration <= 0D ? 0D : animationElapsed - iterationIndex * singleDuration;
      float progress = singleDuration <= 0D ? 1F : (float) (iterationElapsed / singleDuration);
      // If progress reaches 1 (a zero duration, or rounding in the float cast), an infinite loop
      // samples its start instead of its end.
      if (progress >= 1F && keyframes.loopsForever()) {
        progress = 0F;
      }
      return sampleAtProgress(resolveDirectedProgress(progress, iterationIndex));
    }

    /**
     * Alternate directions flip on odd iterations, while alternate-reverse flips on even ones.
     */
    private float resolveDirectedProgress(float progress, int iterationIndex) {
      return switch (keyframes.direction()) {
        case NORMAL -> progress;
        case REVERSE -> 1F - progress;
        case ALTERNATE -> iterationIndex % 2 == 0 ? progress : 1F - progress;
        case ALTERNATE_REVERSE -> iterationIndex % 2 == 0 ? 1F - progress : progress;
      };
    }

    /**
     * For each property, the frames on either side of the progress are found. A single side or an
     * exact frame holds that value; otherwise the values are blended using the later frame's
     * easing.
     */
    private GuiPropertyPatch sampleAtProgress(float progress) {
      List<GuiKeyframes.Frame> frames = keyframes.frames();
      GuiPropertyPatch patch = new GuiPropertyPatch();
      for (GuiProperty<?> property : GuiProperty.values()) {
        KeyframePair pair = findPair(frames, property, progress);
        if (pair == null) {
          continue;
        }
        if (pair.from == pair.to || pair.to == null) {
          copyToPatch(patch, property, pair.fromValue);
          continue;
        }
        float span = pair.to.progress() - pair.from.progress();
        // Frames at 0.2 and 0.6 with progress 0.4 give local progress 0.5; a near-zero span jumps
        // straight to the later value.
        float localProgress = span <= 0.0001F ? 1F : (progress - pair.from.progress()) / span;
        float eased = pair.to.easing().apply(GuiAnimationMath.clamp01(localProgress));
        interpolateToPatch(patch, property, pair.fromValue, pair.toValue, eased);
      }
      return patch;
    }

    /**
     * Only frames that contain the property count. The scan stops at the first frame at or after
     * the progress, so it expects frames in ascending progress order; a frame exactly at the
     * progress becomes both ends.
     */
    private static KeyframePair findPair(List<GuiKeyframes.Frame> frames, GuiProperty<?> property, float progress) {
      GuiKeyframes.Frame from = null;
      Object fromValue = null;
      GuiKeyframes.Frame to = null;
      Object toValue = null;
      for (GuiKeyframes.Frame frame : frames) {
        if (!frame.patch().contains(property)) {
          continue;
        }
        Object value = frame.patch().values().get(property);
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
        // Before the property's first frame, that frame's value is held; past its last frame, the
        // last value is held.
        return new KeyframePair(to, to, toValue, toValue);
      }
      if (to == null) {
        return new KeyframePair(from, from, fromValue, fromValue);
      }
      return new KeyframePair(from, to, fromValue, toValue);
    }

    @SuppressWarnings("unchecked")
    private static <T> void copyToPatch(GuiPropertyPatch patch, GuiProperty<?> property, Object value) {
      GuiProperty<T> typed = (GuiProperty<T>) property;
      patch.set(typed, typed.copyValue((T) value));
    }

    @SuppressWarnings("unchecked")
    private static <T> void interpolateToPatch(GuiPropertyPatch patch, GuiProperty<?> property, Object fromValue, Object toValue, float progress) {
      GuiProperty<T> typed = (GuiProperty<T>) property;
      patch.set(typed, typed.interpolate((T) fromValue, (T) toValue, progress));
    }

    private record KeyframePair(GuiKeyframes.Frame from, GuiKeyframes.Frame to, Object fromValue, Object toValue) {
    }
  }
}
