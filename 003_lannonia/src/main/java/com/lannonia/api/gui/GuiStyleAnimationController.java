/*
 * Computes the animated style for one element on each frame: `update` takes the target computed
 * style and a time, runs property transitions, then layers keyframe animations on top, and returns
 * the target with only the changed properties overridden. The configuration methods (`transition`,
 * `transitionAll`, `startingStyle`, `defineAnimation`, `play`) record metadata, and the first
 * `update` after construction, `reset` or `startingStyle` runs `initialize`. Three maps carry
 * state between frames: `current` holds the value last shown, `lastTargets` holds the target last
 * seen so that a change can be detected, and `transitions` holds the tracks in flight.
 * Interpolation helpers dispatch on the value type and fall back to a discrete switch at the
 * halfway point.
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
     * Per-property transition specs, keyed by property; `startTransition` prefers these over
     * `transitionAll` through `getOrDefault`.
     */
    private final Map<GuiStyleProperty<?>, StyleTransitionSpec> propertyTransitions = new LinkedHashMap<>();
    /**
     * Transitions in flight; an entry is removed when its track finishes or when `startTransition`
     * decides to snap to the new target.
     */
    private final Map<GuiStyleProperty<?>, StyleTrack> transitions = new LinkedHashMap<>();
    /**
     * Value last shown per property; it becomes the start of a newly started transition, so an
     * interrupted transition continues from its mid-flight value, and it is the underlying value
     * that animations compose onto.
     */
    private final Map<GuiStyleProperty<?>, Object> current = new LinkedHashMap<>();
    /**
     * Target seen on the previous update; when the new target differs from it by
     * `sameAnimationValue`, a transition starts.
     */
    private final Map<GuiStyleProperty<?>, Object> lastTargets = new LinkedHashMap<>();
    private final Map<String, GuiKeyframes> definitions = new LinkedHashMap<>();
    /**
     * Running animation instances by name; because this is a LinkedHashMap, replacing an existing
     * name keeps its first position, so animations compose in the order they were first played.
     */
    private final Map<String, StyleAnimation> animations = new LinkedHashMap<>();
    /**
     * Names that were played and not cancelled; `reset` rebuilds these from their definitions so
     * that they restart from the beginning.
     */
    private final Set<String> autoplay = new LinkedHashSet<>();
    /**
     * Properties sampled when `transitionAll` is unset; the shown code only adds to this set, and
     * a non-empty set alone turns animation processing on.
     */
    private final Set<GuiStyleProperty<?>> trackedProperties = new LinkedHashSet<>();
    /**
     * When set, every property in `GuiStyleProperties.values()` is sampled each frame instead of
     * only the tracked ones.
     */
    private StyleTransitionSpec transitionAll;
    private GuiStyleDeclarations startingStyle = GuiStyleDeclarations.empty();
    /**
     * False until `initialize` runs; `startingStyle` and `reset` clear it so that starting-style
     * transitions play again.
     */
    private boolean initialized;
    /**
     * Work counter for the last update: one per property visited in the transition loop plus one
     * per animated value composed.
     */
    private int sampledProperties;

    /**
     * Replaces any earlier catch-all spec; negative duration and delay and a null easing or
     * behavior are normalised by the record constructor.
     */
    void transitionAll(double duration, double delay, GuiEasing easing, GuiTransitionBehavior behavior) {
        this.transitionAll = new StyleTransitionSpec(duration, delay, easing, behavior);
    }

    /**
     * Every listed property shares one spec; null entries are skipped, and a later call for the
     * same property overwrites its spec.
     */
    void transition(double duration, double delay, GuiEasing easing, GuiTransitionBehavior behavior,
                    GuiStyleProperty<?>... properties) {
        StyleTransitionSpec spec = new StyleTransitionSpec(duration, delay, easing, behavior);
        for (GuiStyleProperty<?> property : properties) {
            if (property != null) {
                this.propertyTransitions.put(property, spec);
                this.trackedProperties.add(property);
            }
        }
    }

    /**
     * Token values are rejected because `startingLiteral` only reads `Literal` declarations, so a
     * token would otherwise be silently ignored; null clears the starting style.
     */
    void startingStyle(GuiStyleDeclarations declarations) {
        if (declarations != null && declarations.asMap().values().stream()
                .anyMatch(value -> value instanceof GuiStyleValue.Token)) {
            throw new IllegalArgumentException("Starting style requires literal token.value() snapshots");
        }
        this.startingStyle = declarations == null ? GuiStyleDeclarations.empty() : declarations;
        this.trackedProperties.addAll(this.startingStyle.asMap().keySet());
        // Forces the next update to rerun `initialize`, which resets `current` and `lastTargets`
        // and replays the transition from the starting literals.
        this.initialized = false;
    }

    /**
     * Blank or null names and null keyframes are ignored without error; redefining a name replaces
     * the definition but leaves any running instance of that name unchanged.
     */
    void defineAnimation(String name, GuiKeyframes keyframes) {
        if (name == null || name.isBlank() || keyframes == null) return;
        this.definitions.put(name, keyframes);
        // Tracking each keyframed property keeps it in the transition loop, so `current` holds its
        // unanimated value as the base for composition.
        for (GuiKeyframes.Frame frame : keyframes.frames()) {
            this.trackedProperties.addAll(frame.patch().styleValues().keySet());
        }
    }

    /**
     * Unknown names are ignored; playing a name that is already running replaces its instance, and
     * the new instance takes its start time from its first sample.
     */
    void play(String name) {
        GuiKeyframes keyframes = this.definitions.get(name);
        if (keyframes == null) return;
        this.autoplay.add(name);
        this.animations.put(name, new StyleAnimation(keyframes));
    }

    void pause(String name, double timeSeconds) {
        StyleAnimation animation = this.animations.get(name);
        if (animation != null) animation.pause(timeSeconds);
    }

    void resume(String name, double timeSeconds) {
        StyleAnimation animation = this.animations.get(name);
        if (animation != null) animation.resume(timeSeconds);
    }

    /**
     * Returns whether an instance was running; the name is also dropped from `autoplay`, so
     * `reset` will not restart it.
     */
    boolean cancel(String name) {
        this.autoplay.remove(name);
        return this.animations.remove(name) != null;
    }

    /**
     * Clears runtime state only; transition specs, definitions, the starting style and the tracked
     * properties are kept.
     */
    void reset() {
        this.transitions.clear();
        this.current.clear();
        this.lastTargets.clear();
        this.animations.clear();
        this.initialized = false;
        // Rebuilt instances have no start time yet, so each one counts from the next update that
        // samples it.
        for (String name : this.autoplay) {
            GuiKeyframes keyframes = this.definitions.get(name);
            if (keyframes != null) this.animations.put(name, new StyleAnimation(keyframes));
        }
    }

    /**
     * True while there is metadata and there is still work to do: initialization is pending, a
     * transition is running, or an animation is neither paused nor holding a finished or
     * reduced-motion sample.
     */
    boolean active() {
        return hasModernAnimationMetadata() && (!initialized || !transitions.isEmpty()
                || animations.values().stream().anyMatch(StyleAnimation::advancing));
    }

    /**
     * Reports whether any running transition or advancing animation touches a property whose
     * invalidation includes intrinsic size or layout; an animation counts if any of its frames
     * names such a property, even when that value is not currently changing.
     */
    boolean layoutActive() {
        for (GuiStyleProperty<?> property : this.transitions.keySet()) {
            if (affectsLayout(property)) return true;
        }
        for (StyleAnimation animation : this.animations.values()) {
            if (!animation.advancing()) continue;
            for (GuiKeyframes.Frame frame : animation.keyframes.frames()) {
                for (GuiStyleProperty<?> property : frame.patch().styleValues().keySet()) {
                    if (affectsLayout(property)) return true;
                }
            }
        }
        return false;
    }

    private static boolean affectsLayout(GuiStyleProperty<?> property) {
        return property.invalidation().contains(GuiDirtyCategory.INTRINSIC_SIZE)
                || property.invalidation().contains(GuiDirtyCategory.LAYOUT);
    }

    /**
     * The counter is reset before the early returns, so it reads zero after a null target or when
     * no metadata is configured.
     */
    GuiComputedStyle update(GuiComputedStyle target, double timeSeconds, boolean reducedMotion) {
        this.sampledProperties = 0;
        if (target == null) return null;
        if (!hasModernAnimationMetadata()) return target;
        if (!this.initialized) initialize(target, timeSeconds, reducedMotion);

        // Collects only the properties that are transitioning or animated; everything else is left
        // to the target style.
        LinkedHashMap<GuiStyleProperty<?>, Object> overrides = new LinkedHashMap<>();
        Iterable<GuiStyleProperty<?>> properties = this.transitionAll == null
                ? this.trackedProperties : GuiStyleProperties.values();
        for (GuiStyleProperty<?> property : properties) {
            this.sampledProperties++;
            Object value = value(target, property);
            // A property first sampled after initialization starts at its target without animating.
            if (!this.lastTargets.containsKey(property)) this.lastTargets.put(property, copy(property, value));
            Object previousTarget = this.lastTargets.get(property);
            // On a target change the transition starts from `current`, which may be a
            // mid-transition sample or the value composed by an animation on the previous frame.
            if (!GuiAnimationMath.sameAnimationValue(previousTarget, value)) {
                startTransition(property, this.current.get(property), value, timeSeconds, reducedMotion);
                this.lastTargets.put(property, copy(property, value));
            }
            StyleTrack track = this.transitions.get(property);
            // With no track, `current` follows the target, which also undoes any animated
            // composition from the previous frame before animations compose again.
            if (track == null) {
                this.current.put(property, copy(property, value));
                continue;
            }
            Object sampled = track.valueAt(property, timeSeconds);
            this.current.put(property, sampled);
            overrides.put(property, copy(property, sampled));
            // On the frame a track ends, its override is dropped and `current` snaps to the
            // target, so the target value itself is shown from then on.
            if (track.finished(timeSeconds)) {
                this.transitions.remove(property);
                this.current.put(property, copy(property, value));
                overrides.remove(property);
            }
        }
        Iterator<Map.Entry<String, StyleAnimation>> iterator = this.animations.entrySet().iterator();
        while (iterator.hasNext()) {
            StyleAnimation animation = iterator.next().getValue();
            StyleSample sample = animation.sample(timeSeconds, reducedMotion);
            // Each animated value composes onto `current`, which after the loop above holds the
            // transitioned or target value; an animation that runs later in map order composes
            // onto the result of an earlier one.
            if (sample.values != null) for (Map.Entry<GuiStyleProperty<?>, Object> entry : sample.values.entrySet()) {
                this.sampledProperties++;
                GuiStyleProperty<?> property = entry.getKey();
                Object underlying = this.current.get(property);
                this.current.put(property, compose(underlying, entry.getValue(),
                        animation.keyframes.composition(), animation.iterationMultiplier()));
                overrides.put(property, copy(property, this.current.get(property)));
            }
            // Animations that ended without a forwards fill are removed here, after their null
            // values have contributed nothing.
            if (sample.cancelled) iterator.remove();
        }
        // The target is returned as it is when nothing is overridden.
        return overrides.isEmpty() ? target : target.withAnimatedOverrides(overrides);
    }

    int sampledProperties() { return this.sampledProperties; }

    private boolean hasModernAnimationMetadata() {
        return this.transitionAll != null || !this.trackedProperties.isEmpty();
    }

    /**
     * Seeds `current` and `lastTargets` from the starting literal when there is one and from the
     * target otherwise; it does not clear `transitions`.
     */
    private void initialize(GuiComputedStyle target, double timeSeconds, boolean reducedMotion) {
        this.current.clear();
        this.lastTargets.clear();
        Iterable<GuiStyleProperty<?>> properties = this.transitionAll == null
                ? this.trackedProperties : GuiStyleProperties.values();
        for (GuiStyleProperty<?> property : properties) {
            Object finalValue = value(target, property);
            Object starting = startingLiteral(property);
            this.current.put(property, copy(property, starting == Missing.VALUE ? finalValue : starting));
            this.lastTargets.put(property, copy(property, starting == Missing.VALUE ? finalValue : starting));
            // Example: starting opacity 0, target 1, spec 0.3 s: a track from 0 to 1 starts now,
            // and because `lastTargets` is then set to 1, the change check in `update` on this
            // same frame finds no change and does not restart the track.
            if (starting != Missing.VALUE && !GuiAnimationMath.sameAnimationValue(starting, finalValue)) {
                startTransition(property, starting, finalValue, timeSeconds, reducedMotion);
                this.lastTargets.put(property, copy(property, finalValue));
            }
        }
        this.initialized = true;
    }

    /**
     * A declaration that is not a literal returns the `Missing` sentinel, which keeps it apart
     * from a literal whose value is null.
     */
    private Object startingLiteral(GuiStyleProperty<?> property) {
        GuiStyleValue<?> declaration = this.startingStyle.asMap().get(property);
        return declaration instanceof GuiStyleValue.Literal<?> literal ? literal.value() : Missing.VALUE;
    }

    /**
     * Because `&&` binds tighter than `||`, a discrete property is snapped only when its spec
     * lacks ALLOW_DISCRETE; zero duration, reduced motion, no spec or equal endpoints also snap,
     * and a delay is ignored in that case.
     */
    private void startTransition(GuiStyleProperty<?> property, Object from, Object to,
                                 double timeSeconds, boolean reducedMotion) {
        StyleTransitionSpec spec = this.propertyTransitions.getOrDefault(property, this.transitionAll);
        if (spec == null || reducedMotion || spec.duration <= 0.0 || GuiAnimationMath.sameAnimationValue(from, to)
                || property.interpolation() == GuiStyleInterpolation.DISCRETE
                && spec.behavior != GuiTransitionBehavior.ALLOW_DISCRETE) {
            // Snapping removes any track in flight, so a discarded transition does not later
            // overwrite `current`.
            this.transitions.remove(property);
            this.current.put(property, copy(property, to));
            return;
        }
        // A new track replaces any running one for the property and measures its delay from
        // `timeSeconds`.
        this.transitions.put(property, new StyleTrack(copy(property, from), copy(property, to), timeSeconds, spec));
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(GuiComputedStyle style, GuiStyleProperty<?> property) {
        return (T) style.get(property);
    }

    /**
     * The raw cast is needed because the wildcard property type cannot accept an arbitrary
     * `Object` for `copyForAnimation`.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(GuiStyleProperty<?> property, Object value) {
        return (T) ((GuiStyleProperty<Object>) property).copyForAnimation(value);
    }

    /**
     * Dispatches on the runtime types of both endpoints; null endpoints, discrete properties and
     * pairs of unmatched types switch from `from` to `to` at progress 0.5, so 0.49 yields `from`
     * and 0.5 yields `to`.
     */
    private static Object interpolate(GuiStyleProperty<?> property, Object from, Object to, float progress) {
        if (GuiAnimationMath.sameAnimationValue(from, to)) return copy(property, to);
        if (from == null || to == null || property.interpolation() == GuiStyleInterpolation.DISCRETE)
            return copy(property, progress < 0.5f ? from : to);
        if (from instanceof Float a && to instanceof Float b) return GuiAnimationMath.lerp(a, b, progress);
        // Integer endpoints are interpolated as numbers and then rounded to the nearest whole
        // value.
        if (from instanceof Integer a && to instanceof Integer b)
            return Math.round(GuiAnimationMath.lerp(a, b, progress));
        if (from instanceof RenderColor a && to instanceof RenderColor b)
            return GuiAnimationMath.lerpColor(a, b, progress);
        if (from instanceof GuiGradient a && to instanceof GuiGradient b)
            return GuiAnimationMath.lerpGradient(a, b, progress);
        if (from instanceof GuiShadow a && to instanceof GuiShadow b)
            return GuiAnimationMath.lerpShadow(a, b, progress);
        if (from instanceof GuiGlow a && to instanceof GuiGlow b)
            return GuiAnimationMath.lerpGlow(a, b, progress);
        if (from instanceof GuiAnimatedBorder a && to instanceof GuiAnimatedBorder b)
            return GuiAnimationMath.lerpAnimatedBorder(a, b, progress);
        // A solid paint and a gradient paint cannot blend; such a pair falls through to the
        // discrete fallback at the end.
        if (from instanceof GuiTextPaint a && to instanceof GuiTextPaint b) {
            if (a.isSolid() && b.isSolid()) return GuiTextPaint.solid(
                    GuiAnimationMath.lerpColor(a.solidColor(), b.solidColor(), progress));
            if (!a.isSolid() && !b.isSolid()) return GuiTextPaint.gradient(
                    GuiAnimationMath.lerpGradient(a.toGuiGradient(), b.toGuiGradient(), progress));
        }
        if (from instanceof GuiTransform a && to instanceof GuiTransform b)
            return interpolateTransform(a, b, progress);
        if (from instanceof GuiLength a && to instanceof GuiLength b)
            return interpolateLength(a, b, progress);
        if (from instanceof GuiTransformOrigin a && to instanceof GuiTransformOrigin b)
            return new GuiTransformOrigin(GuiAnimationMath.lerp(a.x(), b.x(), progress),
                    GuiAnimationMath.lerp(a.y(), b.y(), progress), GuiAnimationMath.lerp(a.z(), b.z(), progress));
        if (from instanceof GuiCornerRadii a && to instanceof GuiCornerRadii b)
            return interpolateRadii(a, b, progress);
        if (from instanceof GuiBorderSide a && to instanceof GuiBorderSide b)
            return interpolateBorderSide(a, b, progress);
        if (from instanceof GuiBorder a && to instanceof GuiBorder b)
            return interpolateBorder(a, b, progress);
        if (from instanceof GuiOutline a && to instanceof GuiOutline b)
            return a.style() == b.style() ? new GuiOutline(GuiAnimationMath.lerp(a.width(), b.width(), progress),
                    a.style(), GuiAnimationMath.lerpColor(a.color(), b.color(), progress),
                    GuiAnimationMath.lerp(a.offset(), b.offset(), progress)) : copy(property, progress < 0.5f ? from : to);
        if (from instanceof GuiBoxShadow a && to instanceof GuiBoxShadow b)
            return interpolateBoxShadow(a, b, progress);
        if (from instanceof GuiBackgroundLayer a && to instanceof GuiBackgroundLayer b)
            return interpolateBackgroundLayer(a, b, progress);
        if (from instanceof GuiFilterChain a && to instanceof GuiFilterChain b)
            return interpolateFilterChain(a, b, progress);
        if (from instanceof GuiCaretStyle a && to instanceof GuiCaretStyle b)
            return interpolateCaret(a, b, progress);
        // Lists of equal length blend element by element; if any element pair cannot blend, or if
        // the lengths differ, the whole list switches discretely.
        if (from instanceof List<?> a && to instanceof List<?> b && a.size() == b.size()) {
            ArrayList<Object> values = new ArrayList<>(a.size());
            for (int index = 0; index < a.size(); index++) {
                Object value = interpolateListValue(a.get(index), b.get(index), progress);
                if (value == Missing.VALUE) return copy(property, progress < 0.5f ? from : to);
                values.add(value);
            }
            return List.copyOf(values);
        }
        return copy(property, progress < 0.5f ? from : to);
    }

    /**
     * Only lengths of the same kind blend; mixed kinds such as pixels and percent switch at the
     * halfway point, and unlike `interpolate` the endpoints are returned without `copy`.
     */
    private static Object interpolateLength(GuiLength from, GuiLength to, float progress) {
        if (from instanceof GuiLength.Pixels a && to instanceof GuiLength.Pixels b)
            return GuiLength.pixels(GuiAnimationMath.lerp(a.value(), b.value(), progress));
        if (from instanceof GuiLength.Percentage a && to instanceof GuiLength.Percentage b)
            return GuiLength.percent(GuiAnimationMath.lerp(a.value(), b.value(), progress));
        if (from instanceof GuiLength.Calculation a && to instanceof GuiLength.Calculation b)
            return GuiLength.calc(GuiAnimationMath.lerp(a.pixels(), b.pixels(), progress),
                    GuiAnimationMath.lerp(a.percent(), b.percent(), progress));
        if (from instanceof GuiLength.Fraction a && to instanceof GuiLength.Fraction b)
            return GuiLength.fraction(GuiAnimationMath.lerp(a.value(), b.value(), progress));
        // Fit-content blends its limit recursively by the same rules.
        if (from instanceof GuiLength.FitContent a && to instanceof GuiLength.FitContent b) {
            Object limit = interpolateLength(a.limit(), b.limit(), progress);
            return limit instanceof GuiLength value ? GuiLength.fitContent(value) : progress < .5f ? from : to;
        }
        return progress < .5f ? from : to;
    }

    /**
     * All eight corner components blend independently.
     */
    private static GuiCornerRadii interpolateRadii(GuiCornerRadii a, GuiCornerRadii b, float p) {
        return new GuiCornerRadii(lerp(a.topLeftX(), b.topLeftX(), p), lerp(a.topLeftY(), b.topLeftY(), p),
                lerp(a.topRightX(), b.topRightX(), p), lerp(a.topRightY(), b.topRightY(), p),
                lerp(a.bottomRightX(), b.bottomRightX(), p), lerp(a.bottomRightY(), b.bottomRightY(), p),
                lerp(a.bottomLeftX(), b.bottomLeftX(), p), lerp(a.bottomLeftY(), b.bottomLeftY(), p));
    }

    /**
     * Sides with different line styles cannot blend and switch at halfway; otherwise width and
     * color blend and `a`'s style is kept.
     */
    private static GuiBorderSide interpolateBorderSide(GuiBorderSide a, GuiBorderSide b, float p) {
        if (a.style() != b.style()) return p < .5f ? a : b;
        return new GuiBorderSide(lerp(a.width(), b.width(), p), a.style(),
                GuiAnimationMath.lerpColor(a.color(), b.color(), p));
    }

    /**
     * A change of border image switches the whole border; otherwise each physical side, each
     * logical side and the radii blend separately.
     */
    private static GuiBorder interpolateBorder(GuiBorder a, GuiBorder b, float p) {
        if (!Objects.equals(a.image(), b.image())) return p < .5f ? a : b;
        return new GuiBorder(interpolateBorderSide(a.top(), b.top(), p),
                interpolateBorderSide(a.right(), b.right(), p), interpolateBorderSide(a.bottom(), b.bottom(), p),
                interpolateBorderSide(a.left(), b.left(), p), interpolateNullableSide(a.inlineStart(), b.inlineStart(), p),
                interpolateNullableSide(a.inlineEnd(), b.inlineEnd(), p),
                interpolateNullableSide(a.blockStart(), b.blockStart(), p),
                interpolateNullableSide(a.blockEnd(), b.blockEnd(), p), interpolateRadii(a.radii(), b.radii(), p), a.image());
    }

    /**
     * Logical sides may be absent; if either one is absent, the result switches at halfway and may
     * therefore be null.
     */
    private static GuiBorderSide interpolateNullableSide(GuiBorderSide a, GuiBorderSide b, float p) {
        return a == null || b == null ? (p < .5f ? a : b) : interpolateBorderSide(a, b, p);
    }

    /**
     * An inset shadow and an outer shadow cannot blend, so the pair switches at halfway.
     */
    private static GuiBoxShadow interpolateBoxShadow(GuiBoxShadow a, GuiBoxShadow b, float p) {
        if (a.inset() != b.inset()) return p < .5f ? a : b;
        return new GuiBoxShadow(lerp(a.offsetX(), b.offsetX(), p), lerp(a.offsetY(), b.offsetY(), p),
                lerp(a.blur(), b.blur(), p), lerp(a.spread(), b.spread(), p),
                GuiAnimationMath.lerpColor(a.color(), b.color(), p), a.inset());
    }

    /**
     * Only position, size dimensions and opacity blend; every other field, and the size mode, must
     * match, or the whole layer switches at halfway.
     */
    private static GuiBackgroundLayer interpolateBackgroundLayer(GuiBackgroundLayer a, GuiBackgroundLayer b, float p) {
        if (!java.util.Objects.equals(a.image(), b.image()) || a.repeat() != b.repeat()
                || a.origin() != b.origin() || a.clip() != b.clip() || a.attachment() != b.attachment()
                || a.blendMode() != b.blendMode()
                || a.size().mode() != b.size().mode()) return p < .5f ? a : b;
        return new GuiBackgroundLayer(a.image(), new GuiBackgroundPosition(
                lerp(a.position().x(), b.position().x(), p), lerp(a.position().y(), b.position().y(), p)),
                new GuiBackgroundSize(a.size().mode(), lerp(a.size().width(), b.size().width(), p),
                        lerp(a.size().height(), b.size().height(), p)),
                a.repeat(), a.origin(), a.clip(), a.attachment(), lerp(a.opacity(), b.opacity(), p), a.blendMode());
    }

    /**
     * Filters pair by position. Example: [blur 2, sepia 0] to [blur 4, sepia 1] at 0.5 gives [blur
     * 3, sepia 0.5]; [blur, sepia] to [sepia, blur] switches discretely.
     */
    private static GuiFilterChain interpolateFilterChain(GuiFilterChain a, GuiFilterChain b, float p) {
        if (a.filters().size() != b.filters().size()) return p < .5f ? a : b;
        ArrayList<GuiFilter> filters = new ArrayList<>(a.filters().size());
        for (int index = 0; index < a.filters().size(); index++) {
            GuiFilter value = interpolateFilter(a.filters().get(index), b.filters().get(index), p);
            if (value == null) return p < .5f ? a : b;
            filters.add(value);
        }
        return new GuiFilterChain(filters);
    }

    /**
     * Returns null when the two filters are of different kinds, and the chain then falls back to a
     * discrete switch.
     */
    private static GuiFilter interpolateFilter(GuiFilter a, GuiFilter b, float p) {
        if (a instanceof GuiFilter.Blur left && b instanceof GuiFilter.Blur right)
            return new GuiFilter.Blur(lerp(left.radius(), right.radius(), p));
        if (a instanceof GuiFilter.Brightness left && b instanceof GuiFilter.Brightness right)
            return new GuiFilter.Brightness(lerp(left.amount(), right.amount(), p));
        if (a instanceof GuiFilter.Contrast left && b instanceof GuiFilter.Contrast right)
            return new GuiFilter.Contrast(lerp(left.amount(), right.amount(), p));
        if (a instanceof GuiFilter.Grayscale left && b instanceof GuiFilter.Grayscale right)
            return new GuiFilter.Grayscale(lerp(left.amount(), right.amount(), p));
        if (a instanceof GuiFilter.HueRotate left && b instanceof GuiFilter.HueRotate right)
            return new GuiFilter.HueRotate(lerp(left.degrees(), right.degrees(), p));
        if (a instanceof GuiFilter.Invert left && b instanceof GuiFilter.Invert right)
            return new GuiFilter.Invert(lerp(left.amount(), right.amount(), p));
        if (a instanceof GuiFilter.Opacity left && b instanceof GuiFilter.Opacity right)
            return new GuiFilter.Opacity(lerp(left.amount(), right.amount(), p));
        if (a instanceof GuiFilter.Saturate left && b instanceof GuiFilter.Saturate right)
            return new GuiFilter.Saturate(lerp(left.amount(), right.amount(), p));
        if (a instanceof GuiFilter.Sepia left && b instanceof GuiFilter.Sepia right)
            return new GuiFilter.Sepia(lerp(left.amount(), right.amount(), p));
        if (a instanceof GuiFilter.DropShadow left && b instanceof GuiFilter.DropShadow right)
            return new GuiFilter.DropShadow(lerp(left.x(), right.x(), p), lerp(left.y(), right.y(), p),
                    lerp(left.blur(), right.blur(), p), GuiAnimationMath.lerpColor(left.color(), right.color(), p));
        return null;
    }

    /**
     * Shape, visibility and caret animation must match; the paint blends only when both paints are
     * solid, while width and thickness always blend.
     */
    private static GuiCaretStyle interpolateCaret(GuiCaretStyle a, GuiCaretStyle b, float p) {
        if (a.shape() != b.shape() || a.visible() != b.visible() || !a.animation().equals(b.animation()))
            return p < .5f ? a : b;
        GuiTextPaint paint = a.paint().isSolid() && b.paint().isSolid() ? GuiTextPaint.solid(
                GuiAnimationMath.lerpColor(a.paint().solidColor(), b.paint().solidColor(), p)) : (p < .5f ? a.paint() : b.paint());
        return new GuiCaretStyle(a.shape(), paint, lerp(a.width(), b.width(), p),
                lerp(a.thickness(), b.thickness(), p), a.visible(), a.animation());
    }

    /**
     * Returns the `Missing` sentinel rather than null because equal values, which may themselves
     * be null, are returned as they are.
     */
    private static Object interpolateListValue(Object a, Object b, float p) {
        if (GuiAnimationMath.sameAnimationValue(a, b)) return a;
        if (a instanceof GuiBoxShadow x && b instanceof GuiBoxShadow y) return interpolateBoxShadow(x, y, p);
        if (a instanceof GuiBackgroundLayer x && b instanceof GuiBackgroundLayer y) return interpolateBackgroundLayer(x, y, p);
        if (a instanceof RenderColor x && b instanceof RenderColor y) return GuiAnimationMath.lerpColor(x, y, p);
        return Missing.VALUE;
    }

    private static float lerp(float a, float b, float p) { return GuiAnimationMath.lerp(a, b, p); }

    /**
     * Exact endpoints are returned as they are; the shorter operation list is padded with identity
     * versions of the other list's operations. Example: [translate 10,0] to [translate 20,0,
     * rotate 90] at 0.5 gives [translate 15,0, rotate 45].
     */
    private static GuiTransform interpolateTransform(GuiTransform from, GuiTransform to, float progress) {
        if (progress == 0f) return from;
        if (progress == 1f) return to;
        List<GuiTransform.Operation> fromOperations = from.operations();
        List<GuiTransform.Operation> toOperations = to.operations();
        int count = Math.max(fromOperations.size(), toOperations.size());
        ArrayList<GuiTransform.Operation> operations = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            GuiTransform.Operation start = index < fromOperations.size()
                    ? fromOperations.get(index) : identityOperation(toOperations.get(index));
            GuiTransform.Operation end = index < toOperations.size()
                    ? toOperations.get(index) : identityOperation(fromOperations.get(index));
            GuiTransform.Operation sampled = interpolateOperation(start, end, progress);
            // Any pair that cannot blend, such as different operation kinds at one index, makes
            // the whole transform switch at halfway.
            if (sampled == null) return progress < 0.5f ? from : to;
            operations.add(sampled);
        }
        return new GuiTransform(operations);
    }

    /**
     * Rotate3d keeps its axis so that it can pair with the real operation; perspective has no
     * identity here, and its null then fails pairing and forces a discrete switch.
     */
    private static GuiTransform.Operation identityOperation(GuiTransform.Operation operation) {
        return switch (operation) {
            case GuiTransform.Translate ignored -> new GuiTransform.Translate(0, 0);
            case GuiTransform.Scale ignored -> new GuiTransform.Scale(1, 1);
            case GuiTransform.Rotate ignored -> new GuiTransform.Rotate(0);
            case GuiTransform.Skew ignored -> new GuiTransform.Skew(0, 0);
            case GuiTransform.Matrix2d ignored -> new GuiTransform.Matrix2d(1, 0, 0, 1, 0, 0);
            case GuiTransform.Translate3d ignored -> new GuiTransform.Translate3d(0, 0, 0);
            case GuiTransform.Scale3d ignored -> new GuiTransform.Scale3d(1, 1, 1);
            case GuiTransform.Rotate3d value -> new GuiTransform.Rotate3d(value.x(), value.y(), value.z(), 0);
            case GuiTransform.Perspective ignored -> null;
        };
    }

    /**
     * Pairs must be of the same kind; Rotate3d also needs exactly equal axes, and perspective only
     * matches an equal perspective and is not blended. Null means the pair cannot blend.
     */
    private static GuiTransform.Operation interpolateOperation(GuiTransform.Operation from,
                                                               GuiTransform.Operation to,
                                                               float progress) {
        if (from instanceof GuiTransform.Translate fromTranslate
                && to instanceof GuiTransform.Translate toTranslate) {
            return new GuiTransform.Translate(GuiAnimationMath.lerp(fromTranslate.x(), toTranslate.x(), progress),
                    GuiAnimationMath.lerp(fromTranslate.y(), toTranslate.y(), progress));
        }
        if (from instanceof GuiTransform.Scale fromScale && to instanceof GuiTransform.Scale toScale) {
            return new GuiTransform.Scale(GuiAnimationMath.lerp(fromScale.x(), toScale.x(), progress),
                    GuiAnimationMath.lerp(fromScale.y(), toScale.y(), progress));
        }
        if (from instanceof GuiTransform.Rotate fromRotate && to instanceof GuiTransform.Rotate toRotate) {
            return new GuiTransform.Rotate(GuiAnimationMath.lerp(fromRotate.degrees(), toRotate.degrees(), progress));
        }
        if (from instanceof GuiTransform.Skew fromSkew && to instanceof GuiTransform.Skew toSkew) {
            return new GuiTransform.Skew(GuiAnimationMath.lerp(fromSkew.xDegrees(), toSkew.xDegrees(), progress),
                    GuiAnimationMath.lerp(fromSkew.yDegrees(), toSkew.yDegrees(), progress));
        }
        if (from instanceof GuiTransform.Matrix2d fromMatrix && to instanceof GuiTransform.Matrix2d toMatrix) {
            return new GuiTransform.Matrix2d(
                    GuiAnimationMath.lerp(fromMatrix.a(), toMatrix.a(), progress),
                    GuiAnimationMath.lerp(fromMatrix.b(), toMatrix.b(), progress),
                    GuiAnimationMath.lerp(fromMatrix.c(), toMatrix.c(), progress),
                    GuiAnimationMath.lerp(fromMatrix.d(), toMatrix.d(), progress),
                    GuiAnimationMath.lerp(fromMatrix.tx(), toMatrix.tx(), progress),
                    GuiAnimationMath.lerp(fromMatrix.ty(), toMatrix.ty(), progress));
        }
        if (from instanceof GuiTransform.Translate3d fromTranslate
                && to instanceof GuiTransform.Translate3d toTranslate) {
            return new GuiTransform.Translate3d(GuiAnimationMath.lerp(fromTranslate.x(), toTranslate.x(), progress),
                    GuiAnimationMath.lerp(fromTranslate.y(), toTranslate.y(), progress),
                    GuiAnimationMath.lerp(fromTranslate.z(), toTranslate.z(), progress));
        }
        if (from instanceof GuiTransform.Scale3d fromScale && to instanceof GuiTransform.Scale3d toScale) {
            return new GuiTransform.Scale3d(GuiAnimationMath.lerp(fromScale.x(), toScale.x(), progress),
                    GuiAnimationMath.lerp(fromScale.y(), toScale.y(), progress),
                    GuiAnimationMath.lerp(fromScale.z(), toScale.z(), progress));
        }
        if (from instanceof GuiTransform.Rotate3d fromRotate && to instanceof GuiTransform.Rotate3d toRotate
                && fromRotate.x() == toRotate.x() && fromRotate.y() == toRotate.y()
                && fromRotate.z() == toRotate.z()) {
            return new GuiTransform.Rotate3d(fromRotate.x(), fromRotate.y(), fromRotate.z(),
                    GuiAnimationMath.lerp(fromRotate.degrees(), toRotate.degrees(), progress));
        }
        if (from instanceof GuiTransform.Perspective fromPerspective
                && to instanceof GuiTransform.Perspective toPerspective
                && fromPerspective.equals(toPerspective)) {
            return fromPerspective;
        }
        return null;
    }

    /**
     * REPLACE, or a null on either side, returns the animated value; ACCUMULATE scales the
     * animated value by the 1-based iteration, and any other composition adds it once. Example:
     * underlying 10f, animated 5f, ACCUMULATE in iteration index 2 gives 10 + 5 × 3 = 25.
     */
    @SuppressWarnings("unchecked")
    private static Object compose(Object underlying, Object value, GuiAnimationComposition composition,
                                  int iterationMultiplier) {
        if (composition == GuiAnimationComposition.REPLACE || underlying == null || value == null) return value;
        int multiplier = composition == GuiAnimationComposition.ACCUMULATE ? Math.max(1, iterationMultiplier) : 1;
        if (underlying instanceof Float left && value instanceof Float right) return left + right * multiplier;
        if (underlying instanceof Integer left && value instanceof Integer right)
            return left + right * multiplier;
        if (underlying instanceof RenderColor left && value instanceof RenderColor right)
            return addColor(left, right, multiplier);
        // Transforms and lists add by appending the animated operations or elements, repeated
        // `multiplier` times.
        if (underlying instanceof GuiTransform left && value instanceof GuiTransform right) {
            ArrayList<GuiTransform.Operation> operations = new ArrayList<>(left.operations());
            for (int time = 0; time < multiplier; time++) operations.addAll(right.operations());
            return new GuiTransform(operations);
        }
        if (underlying instanceof GuiGradient left && value instanceof GuiGradient right)
            return addGradient(left, right, multiplier);
        if (underlying instanceof List<?> left && value instanceof List<?> right) {
            ArrayList<Object> result = new ArrayList<>(left);
            for (int time = 0; time < multiplier; time++) result.addAll(right);
            return List.copyOf(result);
        }
        return value;
    }

    /**
     * Each channel is summed, with `right` scaled by the multiplier; no limiting is done here
     * before `RenderColor.argb` is called.
     */
    private static RenderColor addColor(RenderColor left, RenderColor right, int multiplier) {
        return RenderColor.argb(left.alpha() + right.alpha() * multiplier,
                left.red() + right.red() * multiplier,
                left.green() + right.green() * multiplier,
                left.blue() + right.blue() * multiplier);
    }

    /**
     * Keeps the animated gradient's stop positions and other settings and adds, at each stop, the
     * underlying gradient's color sampled at that position.
     */
    private static GuiGradient addGradient(GuiGradient left, GuiGradient right, int multiplier) {
        GuiGradient.Stop[] stops = right.stops().stream().map(stop -> new GuiGradient.Stop(
                stop.position(), addColor(left.colorAt(stop.position()), stop.color(), multiplier)))
                .toArray(GuiGradient.Stop[]::new);
        return right.copy().stops(stops);
    }

    /** Sentinel for a missing starting literal or a list element that cannot be interpolated. */
    private enum Missing { VALUE }

    private record StyleTransitionSpec(double duration, double delay, GuiEasing easing,
                                       GuiTransitionBehavior behavior) {
        /**
         * Normalises the inputs so that tracks never see a negative duration or delay, or a
         * missing easing or behavior.
         */
        private StyleTransitionSpec {
            duration = Math.max(0.0, duration);
            delay = Math.max(0.0, delay);
            easing = easing == null ? GuiEasing.LINEAR : easing;
            behavior = behavior == null ? GuiTransitionBehavior.NORMAL : behavior;
        }
    }

    private record StyleTrack(Object from, Object to, double startedAt, StyleTransitionSpec spec) {
        /**
         * Holds `from` until the delay has passed, then eases the clamped linear progress.
         * Example: delay 0.1, duration 0.4, elapsed 0.3 gives progress 0.5 before easing.
         */
        Object valueAt(GuiStyleProperty<?> property, double timeSeconds) {
            double elapsed = timeSeconds - this.startedAt;
            if (elapsed <= this.spec.delay) return copy(property, this.from);
            float progress = this.spec.duration <= 0.0
                    ? 1f : (float) ((elapsed - this.spec.delay) / this.spec.duration);
            return interpolate(property, this.from, this.to,
                    this.spec.easing.apply(GuiAnimationMath.clamp01(progress)));
        }

        /**
         * `update` drops the track and snaps to the target once this holds, so a value sampled at
         * the last instant is not kept.
         */
        boolean finished(double timeSeconds) {
            return timeSeconds - this.startedAt >= this.spec.delay + this.spec.duration;
        }
    }

    /**
     * Per-play runtime state for one keyframes definition; NaN in `startedAt` means not yet
     * started, and NaN in `pausedAt` means running.
     */
    private static final class StyleAnimation {
        private final GuiKeyframes keyframes;
        private double startedAt = Double.NaN;
        private double pausedAt = Double.NaN;
        /**
         * Total time spent paused, subtracted from elapsed time so that a resumed animation
         * continues where it stopped.
         */
        private double pausedDuration;
        /**
         * `finishedHold` marks an ended animation held by a forwards fill, and `reducedHold` marks
         * one frozen by reduced motion; `heldSample` is what both return.
         */
        private boolean finishedHold;
        private boolean reducedHold;
        private StyleSample heldSample;
        private int iteration;

        private StyleAnimation(GuiKeyframes keyframes) { this.keyframes = keyframes; }

        /**
         * Repeat pauses are ignored; pausing before the first sample fixes the start at the pause
         * time, so the animation resumes from its beginning.
         */
        private void pause(double timeSeconds) {
            if (Double.isNaN(this.pausedAt)) {
                if (Double.isNaN(this.startedAt)) this.startedAt = timeSeconds;
                this.pausedAt = timeSeconds;
            }
        }

        /**
         * Example: started at 0, paused at 2, resumed at 5: `pausedDuration` becomes 3, so at time
         * 6 the local time is 3.
         */
        private void resume(double timeSeconds) {
            if (!Double.isNaN(this.pausedAt)) {
                this.pausedDuration += timeSeconds - this.pausedAt;
                this.pausedAt = Double.NaN;
            }
        }

        /**
         * 1-based so that ACCUMULATE adds the value once in the first iteration.
         */
        private int iterationMultiplier() { return this.iteration + 1; }

        private boolean advancing() {
            return !this.finishedHold && !this.reducedHold && Double.isNaN(this.pausedAt);
        }

        private StyleSample remember(StyleSample sample) {
            this.heldSample = sample;
            return sample;
        }

        /**
         * Precedence: reduced motion for a non-essential animation, then a held sample, then a
         * timeline-driven progress, then wall-clock time with delay, iterations and fill.
         */
        private StyleSample sample(double timeSeconds, boolean reducedMotion) {
            if (reducedMotion && !this.keyframes.essential()) {
                if (this.reducedHold && this.heldSample != null) return this.heldSample;
                this.reducedHold = true;
                // Jumps to the end of the last iteration with direction applied; with ALTERNATE
                // and 2 iterations, iteration 1 maps progress 1 to 0, so the start frame is shown.
                // An infinite loop uses iteration 0.
                this.iteration = this.keyframes.loopsForever() ? 0 : Math.max(0, this.keyframes.iterations() - 1);
                return remember(new StyleSample(sampleFrames(directed(1f, this.iteration)), false));
            }
            // Clearing the flag lets the animation return to normal sampling once reduced motion
            // is off.
            this.reducedHold = false;
            // A paused animation with no sample yet falls through and is sampled at `pausedAt`.
            if (this.heldSample != null && (this.finishedHold || !Double.isNaN(this.pausedAt)))
                return this.heldSample;
            float timeline = this.keyframes.timeline().progress();
            // A finite timeline value maps the configured range onto 0–1. Example: range 0.2 to
            // 0.6 and timeline 0.4 give progress 0.5; the iteration is always 0 here.
            if (Float.isFinite(timeline)) {
                float progress = GuiAnimationMath.clamp01(
                        (timeline - this.keyframes.rangeStart())
                                / (this.keyframes.rangeEnd() - this.keyframes.rangeStart()));
                this.iteration = 0;
                return remember(new StyleSample(sampleFrames(directed(progress, 0)), false));
            }
            if (Double.isNaN(this.startedAt)) this.startedAt = timeSeconds;
            double sampledTime = Double.isNaN(this.pausedAt) ? timeSeconds : this.pausedAt;
            double local = sampledTime - this.startedAt - this.pausedDuration;
            // Before the delay ends, a backwards or both fill shows the start frame (after
            // direction); otherwise null values leave the property unanimated.
            if (local < this.keyframes.delaySeconds()) return remember(new StyleSample(
                    this.keyframes.fillMode() == GuiAnimationFillMode.BACKWARDS
                            || this.keyframes.fillMode() == GuiAnimationFillMode.BOTH
                            ? sampleFrames(directed(0f, 0)) : null, false));
            double elapsed = local - this.keyframes.delaySeconds();
            double total = this.keyframes.durationSeconds() * this.keyframes.iterations();
            // Example: duration 1 s and 3 iterations end at elapsed 3.0; a forwards or both fill
            // holds the end of the last iteration, and otherwise the sample is marked cancelled so
            // that `update` removes it.
            if (!this.keyframes.loopsForever() && elapsed >= total) {
                boolean forwards = this.keyframes.fillMode() == GuiAnimationFillMode.FORWARDS
                        || this.keyframes.fillMode() == GuiAnimationFillMode.BOTH;
                this.finishedHold = forwards;
                this.iteration = Math.max(0, this.keyframes.iterations() - 1);
                return remember(new StyleSample(forwards
                        ? sampleFrames(directed(1f, this.iteration)) : null, !forwards));
            }
            // Example: duration 2 s and elapsed 5 s give iteration 2 and progress 0.5.
            this.iteration = (int) Math.floor(elapsed / this.keyframes.durationSeconds());
            float progress = (float) ((elapsed % this.keyframes.durationSeconds())
                    / this.keyframes.durationSeconds());
            return remember(new StyleSample(sampleFrames(directed(progress, this.iteration)), false));
        }

        /**
         * The alternating directions flip on odd iteration indices, so ALTERNATE plays iteration 1
         * backwards.
         */
        private float directed(float progress, int iterationIndex) {
            return switch (this.keyframes.direction()) {
                case NORMAL -> progress;
                case REVERSE -> 1f - progress;
                case ALTERNATE -> iterationIndex % 2 == 0 ? progress : 1f - progress;
                case ALTERNATE_REVERSE -> iterationIndex % 2 == 0 ? 1f - progress : progress;
            };
        }

        /**
         * Only properties named by some frame produce a value; a value between two frames is eased
         * by the destination frame's easing. Example: opacity frames at 0 and 0.5 with progress
         * 0.25 give local progress 0.5.
         */
        private Map<GuiStyleProperty<?>, Object> sampleFrames(float progress) {
            LinkedHashMap<GuiStyleProperty<?>, Object> result = new LinkedHashMap<>();
            for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
                StyleFramePair pair = framePair(property, progress);
                if (pair == null) continue;
                if (pair.from == pair.to) {
                    result.put(property, copy(property, pair.fromValue));
                    continue;
                }
                float span = pair.to.progress() - pair.from.progress();
                // Frames at nearly the same progress count as already reached, which avoids
                // dividing by a near-zero span.
                float local = span <= 0.0001f ? 1f : (progress - pair.from.progress()) / span;
                float eased = pair.to.easing().apply(GuiAnimationMath.clamp01(local));
                result.put(property, interpolate(property, pair.fromValue, pair.toValue, eased));
            }
            return result;
        }

        /**
         * Frames are scanned in their stored order, skipping frames without the property, and the
         * scan stops at the first frame at or past `progress`; landing exactly on a frame makes
         * both ends that frame.
         */
        private StyleFramePair framePair(GuiStyleProperty<?> property, float progress) {
            GuiKeyframes.Frame previous = null;
            Object previousValue = null;
            GuiKeyframes.Frame following = null;
            Object followingValue = null;
            for (GuiKeyframes.Frame frame : this.keyframes.frames()) {
                if (!frame.patch().containsStyle(property)) continue;
                Object value = frame.patch().styleValues().get(property);
                if (frame.progress() <= progress) {
                    previous = frame;
                    previousValue = value;
                }
                if (frame.progress() >= progress) {
                    following = frame;
                    followingValue = value;
                    break;
                }
            }
            if (previous == null && following == null) return null;
            // Before the first frame or after the last frame for this property, that frame's value
            // is held as a constant.
            if (previous == null) return new StyleFramePair(following, following, followingValue, followingValue);
            if (following == null) return new StyleFramePair(previous, previous, previousValue, previousValue);
            return new StyleFramePair(previous, following, previousValue, followingValue);
        }
    }

    private record StyleFramePair(GuiKeyframes.Frame from, GuiKeyframes.Frame to,
                                  Object fromValue, Object toValue) {
    }

    /**
     * Null values mean there is nothing to apply this frame, and `cancelled` tells `update` to
     * remove the animation.
     */
    private record StyleSample(Map<GuiStyleProperty<?>, Object> values, boolean cancelled) {
    }
}
