/*
 * Describes a keyframe animation: an ordered list of frames plus timing settings. Each frame is a
 * progress point in 0..1 with an easing and a GuiPropertyPatch. The settings are duration, delay,
 * iteration count, direction, fill mode, composition, timeline and an active range. The public
 * fluent setters clamp or default their inputs, and the package-private getters expose the settled
 * values. Each frame is built by running a consumer on a fresh GuiKeyframeBuilder, and the list is
 * re-sorted by progress after every insert.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public final class GuiKeyframes {
  private final List<Frame> frames = new ArrayList<>();
  /**
   * Read-only view handed out by frames(); it reflects later inserts but cannot be changed
   * through.
   */
  private final List<Frame> framesView = Collections.unmodifiableList(frames);
  private double durationSeconds = 0.30;
  private double delaySeconds;
  private int iterations = 1;
  private boolean infinite;
  private GuiAnimationDirection direction = GuiAnimationDirection.NORMAL;
  private GuiAnimationFillMode fillMode = GuiAnimationFillMode.NONE;
  private GuiAnimationComposition composition = GuiAnimationComposition.REPLACE;
  private GuiAnimationTimeline timeline = GuiAnimationTimeline.REAL_TIME;
  private float rangeStart;
  private float rangeEnd = 1.0F;
  private boolean essential;

  public GuiKeyframes duration(double durationSeconds) {
    // A floor of 0.0001 seconds keeps the duration positive: duration(0) or a negative value
    // stores 0.0001 instead of the 0.30 default.
    this.durationSeconds = Math.max(0.0001, durationSeconds);
    return this;
  }

  public GuiKeyframes delay(double delaySeconds) {
    this.delaySeconds = Math.max(0.0, delaySeconds);
    return this;
  }

  public GuiKeyframes iterations(int iterations) {
    // The count is at least 1, and the call turns infinite off again, so infinite() followed by
    // iterations(3) runs three times.
    this.iterations = Math.max(1, iterations);
    this.infinite = false;
    return this;
  }

  public GuiKeyframes infinite() {
    this.infinite = true;
    return this;
  }

  public GuiKeyframes direction(GuiAnimationDirection direction) { this.direction = direction == null ? GuiAnimationDirection.NORMAL : direction; return this; }
  public GuiKeyframes fillMode(GuiAnimationFillMode fillMode) { this.fillMode = fillMode == null ? GuiAnimationFillMode.NONE : fillMode; return this; }
  public GuiKeyframes composition(GuiAnimationComposition value) { this.composition = value == null ? GuiAnimationComposition.REPLACE : value; return this; }
  public GuiKeyframes timeline(GuiAnimationTimeline value) { this.timeline = value == null ? GuiAnimationTimeline.REAL_TIME : value; return this; }
  public GuiKeyframes range(float start, float end) {
    // Rejects non-finite bounds, bounds outside 0..1 and start >= end: range(0.2, 0.2) throws,
    // while range(0.25, 0.75) is kept.
    if (!Float.isFinite(start) || !Float.isFinite(end) || start < 0.0F || end > 1.0F || start >= end) {
      throw new IllegalArgumentException("Animation range requires 0 <= start < end <= 1");
    }
    this.rangeStart = start;
    this.rangeEnd = end;
    return this;
  }
  public GuiKeyframes essential(boolean value) { this.essential = value; return this; }

  public GuiKeyframes from(Consumer<GuiKeyframeBuilder> builder) {
    return at(0.0F, builder);
  }

  public GuiKeyframes to(Consumer<GuiKeyframeBuilder> builder) {
    return at(1.0F, builder);
  }

  public GuiKeyframes at(float progress, Consumer<GuiKeyframeBuilder> builder) {
    return at(progress, GuiEasing.LINEAR, builder);
  }

  /**
   * The consumer runs before the frame is stored. Progress is clamped to 0..1, so at(1.5) lands at
   * 1, and a null easing becomes LINEAR.
   */
  public GuiKeyframes at(float progress, GuiEasing easing, Consumer<GuiKeyframeBuilder> builder) {
    Objects.requireNonNull(builder, "builder");
    GuiKeyframeBuilder frameBuilder = new GuiKeyframeBuilder();
    builder.accept(frameBuilder);
    frames.add(new Frame(
        Math.max(0.0F, Math.min(1.0F, progress)),
        easing == null ? GuiEasing.LINEAR : easing,
        frameBuilder.build()));
    // Re-sorted after each add. List.sort is stable, so frames at equal progress keep their
    // insertion order.
    frames.sort(Comparator.comparing(Frame::progress));
    return this;
  }

  double durationSeconds() { return durationSeconds; }
  double delaySeconds() { return delaySeconds; }
  /**
   * An infinite animation reports Integer.MAX_VALUE, and loopsForever gives the flag itself.
   */
  int iterations() { return infinite ? Integer.MAX_VALUE : iterations; }
  boolean loopsForever() { return infinite; }
  GuiAnimationDirection direction() { return direction; }
  GuiAnimationFillMode fillMode() { return fillMode; }
  GuiAnimationComposition composition() { return composition; }
  GuiAnimationTimeline timeline() { return timeline; }
  float rangeStart() { return rangeStart; }
  float rangeEnd() { return rangeEnd; }
  boolean essential() { return essential; }
  /**
   * With no frames, two empty frames at 0 and 1 are added on first read, so the returned list is
   * never empty; this changes the animation's own state.
   */
  List<Frame> frames() {
    if (frames.isEmpty()) {
      at(0.0F, builder -> {});
      at(1.0F, builder -> {});
    }
    return framesView;
  }

  /**
   * Holder for one keyframe; it keeps the patch reference it is given without copying.
   */
  static final class Frame {
    private final float progress;
    private final GuiEasing easing;
    private final GuiPropertyPatch patch;

    Frame(float progress, GuiEasing easing, GuiPropertyPatch patch) {
      this.progress = progress;
      this.easing = easing;
      this.patch = patch;
    }

    float progress() { return progress; }
    GuiEasing easing() { return easing; }
    GuiPropertyPatch patch() { return patch; }
  }
}
