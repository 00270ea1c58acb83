/*
 * Animates a structural change to one host view's component tree. start records the current tree
 * as a flat depth-first list of Captured entries, registers with GuiEffectBackend and runs the
 * mutation; afterLayout then records the new tree, checks identifiers and moves to RUNNING or
 * FINISHED. On each frame, pair matches old entries to new ones, first by the same component and
 * then by key. prepareLiveTree sets opacity and transform on live new components, while render or
 * the backend (through textureSnapshots) draws old snapshots fading out. oldItems, newItems, state
 * and liveSources are shared across these calls, and the backend registration is released on every
 * path that leaves an active state.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/// Structural view transition for one {@link GuiHostView}.
///
/// The transition snapshots component bounds and computed styles, mutates the
/// real component tree, snapshots the new bounds and styles in the same layout tree, and then interpolates
/// between the two captures.
public final class GuiViewTransition {

    /// Lifecycle state of a view transition.
    public enum State {
        /// No transition is pending.
        IDLE,

        /// The old state has been captured and the mutation is running.
        CAPTURING_NEW,

        /// The old and new components are being animated.
        RUNNING,

        /// The transition completed or was skipped and the temporary composition cleared.
        FINISHED,

        /// The transition was superseded by a newer one.
        CANCELLED,

        /// The mutation or new-tree capture failed before startup.
        FAILED
    }

    /// Captured phase of a CSS view-transition snapshot.
    public enum SnapshotPhase {
        OLD,
        NEW
    }

    /// Public immutable view of one captured view-transition snapshot.
    public record Snapshot(String name, GuiRect bounds, SnapshotPhase phase, boolean explicitlyNamed) {
    }

    /**
     * One flattened tree entry. key is "name:"+explicit name, "id:"+component id, or null, and
     * stableIdentifier is true exactly when key is non-null. snapshotOpacity is a multiplier below
     * 1 only for entries rebuilt by currentVisual. carriedAcrossInterruption marks an unpaired old
     * entry that was already fading when a transition was interrupted.
     */
    private record Captured(String key, String name, GuiRect bounds, GuiStyle style, GuiComponent<?> source,
                            boolean stableIdentifier, boolean explicitName, float snapshotOpacity,
                            boolean carriedAcrossInterruption) {
        /**
         * Null or blank names report as "root" in public snapshots and in the view-transition-old
         * pseudo-element lookup.
         */
        String publicName() {
            return name == null || name.isBlank() ? "root" : name;
        }
    }

    private final GuiHostView host;
    private State state = State.IDLE;
    private double durationSeconds = 0.25;
    private GuiEasing easing = GuiEasing.EASE_IN_OUT;
    /**
     * Time of the afterLayout call that captured the new tree; rawProgress measures elapsed time
     * from here.
     */
    private double startedAt;
    /**
     * Latest time seen by afterLayout or render. start uses it to freeze an interrupted
     * transition, and textureSnapshots uses it because it takes no time argument.
     */
    private double lastFrameTime;
    private List<Captured> oldItems = List.of();
    private List<Captured> newItems = List.of();
    /**
     * Identity-based set of components that received transition paint state, so clearLiveTree
     * resets exactly those components even if their equals treats two distinct components as
     * equal.
     */
    private final Set<GuiComponent<?>> liveSources =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Both futures start already completed, so ready() and finished() return done stages before
     * any start call.
     */
    private CompletableFuture<Void> ready = CompletableFuture.completedFuture(null);
    private CompletableFuture<Void> finished = CompletableFuture.completedFuture(null);
    private String failureReason;

    GuiViewTransition(GuiHostView host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    /// Sets the duration used for geometry and opacity interpolation; zero finishes right after capture.
    public GuiViewTransition duration(double seconds) {
        // Rejects NaN, infinities and negatives; a zero duration makes afterLayout move straight
        // from CAPTURING_NEW to FINISHED.
        if (!Double.isFinite(seconds) || seconds < 0.0) {
            throw new IllegalArgumentException("View-transition duration must be finite and non-negative");
        }
        this.durationSeconds = seconds;
        return this;
    }

    /// Sets the timing function applied to geometry and composite opacity.
    public GuiViewTransition easing(GuiEasing easing) {
        this.easing = Objects.requireNonNull(easing, "easing");
        return this;
    }

    /// Captures the current component tree and runs {@code mutation}; the new tree is captured after the next layout.
    ///
    /// Starting while another transition is active takes that transition's current interpolated visual as the new
    /// old state and cancels it.
    public GuiViewTransition start(Runnable mutation) {
        Objects.requireNonNull(mutation, "mutation");
        // Ensures the host has built its tree before host.root() is captured.
        host.ensureBuilt();
        List<Captured> replacementOld = state == State.CAPTURING_NEW ? oldItems
                : active() ? currentVisual(lastKnownProgress()) : capture(host.root());
        // Superseding cancels the previous finished future, while its ready future completes
        // normally.
        cancelInternal(false);
        ready = new CompletableFuture<>();
        finished = new CompletableFuture<>();
        failureReason = null;
        oldItems = replacementOld;
        GuiEffectBackend.captureViewTransition(this);
        newItems = List.of();
        state = State.CAPTURING_NEW;
        try {
            mutation.run();
        } catch (RuntimeException | Error failure) {
            GuiEffectBackend.releaseViewTransition(this);
            clearLiveTree();
            state = State.FAILED;
            failureReason = failure.getMessage();
            ready.completeExceptionally(failure);
            finished.completeExceptionally(failure);
            oldItems = List.of();
            newItems = List.of();
            throw failure;
        }
        return this;
    }

    /// Immediately accepts the already-mutated tree and clears the temporary visual composition.
    public void skipTransition() {
        if (!active()) {
            return;
        }
        GuiEffectBackend.releaseViewTransition(this);
        clearLiveTree();
        state = State.FINISHED;
        ready.complete(null);
        finished.complete(null);
        oldItems = List.of();
        newItems = List.of();
    }

    /// Returns the current lifecycle state.
    public State state() {
        return state;
    }

    /// Returns whether a transition has been captured and has not reached a terminal state.
    public boolean active() {
        return state == State.CAPTURING_NEW || state == State.RUNNING;
    }

    /// Returns the startup/capture failure message for {@link State#FAILED}.
    public String failureReason() {
        return failureReason;
    }

    /// Completes when the new tree has been captured and the animation is about to run.
    public CompletionStage<Void> ready() {
        return ready;
    }

    /// Completes when the transition finishes or is skipped; cancelled when superseded.
    public CompletionStage<Void> finished() {
        return finished;
    }

    /// Returns every captured old and new snapshot in document order, old ones first.
    ///
    /// Each snapshot records whether it carries an explicit view-transition-name.
    public List<Snapshot> snapshots() {
        List<Snapshot> out = new ArrayList<>(oldItems.size() + newItems.size());
        for (Captured item : oldItems) {
            out.add(new Snapshot(item.publicName(), item.bounds, SnapshotPhase.OLD, item.explicitName));
        }
        for (Captured item : newItems) {
            out.add(new Snapshot(item.publicName(), item.bounds, SnapshotPhase.NEW, item.explicitName));
        }
        return List.copyOf(out);
    }

    /// Captures the new tree after the mutation's layout, starts the animation, and finishes it once progress
    /// reaches the end.
    void afterLayout(double timeSeconds) {
        lastFrameTime = timeSeconds;
        if (state == State.CAPTURING_NEW) {
            newItems = capture(host.root());
            if (!uniqueStableIdentifiers(oldItems) || !uniqueStableIdentifiers(newItems)) {
                GuiEffectBackend.releaseViewTransition(this);
                clearLiveTree();
                state = State.FAILED;
                failureReason = "Duplicate component ID or view-transition-name in one snapshot";
                IllegalStateException failure = new IllegalStateException(failureReason);
                ready.completeExceptionally(failure);
                finished.completeExceptionally(failure);
                oldItems = List.of();
                newItems = List.of();
                return;
            }
            startedAt = timeSeconds;
            state = durationSeconds <= 0.0 ? State.FINISHED : State.RUNNING;
            ready.complete(null);
            if (state == State.FINISHED) {
                GuiEffectBackend.releaseViewTransition(this);
                clearLiveTree();
                oldItems = List.of();
                newItems = List.of();
                finished.complete(null);
            }
        }
        if (state == State.RUNNING && rawProgress(timeSeconds) >= 1.0f) {
            GuiEffectBackend.releaseViewTransition(this);
            clearLiveTree();
            state = State.FINISHED;
            oldItems = List.of();
            newItems = List.of();
            finished.complete(null);
        }
    }

    /// Draws the old snapshots directly as boxes when the effect backend holds no texture snapshot.
    void render(GuiRenderContext context) {
        lastFrameTime = context.animationTimeSeconds();
        if (state != State.RUNNING) {
            return;
        }
        if (GuiEffectBackend.hasViewTransitionSnapshot(this)) {
            return;
        }
        float progress = easedProgress(context.animationTimeSeconds());
        Pairing pairing = pair(oldItems, newItems);
        for (Captured old : oldItems) {
            Captured target = pairing.target(old);
            if (!requiresOldSnapshot(old.source, target)
                    || target == null && occupiedByMovingTarget(old, pairing)) {
                continue;
            }
            GuiRect bounds = target == null ? old.bounds : interpolate(old.bounds, target.bounds, progress);
            // Copies the style because the next line scales opacity in place, and scaling the
            // captured style directly would compound the fade across frames.
            GuiStyle snapshotStyle = old.style.copy();
            float pseudoOpacity = pseudoOpacity(old.source, GuiPseudoElement.viewTransitionOld(old.publicName()));
            // Example: base opacity 1, eased progress 0.4, snapshotOpacity 1 and pseudo-element
            // opacity 0.5 give 0.6 × 0.5 = 0.3.
            snapshotStyle.opacity *= (1.0f - progress) * old.snapshotOpacity * pseudoOpacity;
            if (snapshotStyle.opacity <= 0.001f) {
                continue;
            }
            context.renderBox(new GuiBox(bounds.x(), bounds.y(), bounds.width(),
                    bounds.height()), snapshotStyle);
        }
    }

    /// Applies interpolated opacity and transform to the live components of the new tree.
    void prepareLiveTree(double timeSeconds) {
        clearLiveTree();
        if (state != State.RUNNING) {
            return;
        }
        float progress = easedProgress(timeSeconds);
        Pairing pairing = pair(oldItems, newItems);
        for (Captured item : newItems) {
            if (item.source == null) {
                continue;
            }
            Captured old = pairing.source(item);
            float opacity = old != null && old.source == item.source ? 1.0f : progress;
            GuiTransform.Affine transform = old != null && !sameBounds(old.bounds, item.bounds)
                    ? boundsTransform(item.bounds, interpolate(old.bounds, item.bounds, progress))
                    : null;
            item.source.setTransitionPaintState(opacity, transform);
            liveSources.add(item.source);
        }
    }

    /// Clears temporary paint state from the live composition.
    void clearLiveTree() {
        for (GuiComponent<?> source : liveSources) {
            source.clearTransitionPaintState();
        }
        liveSources.clear();
    }

    /**
     * Leaves oldItems and newItems alone, because start overwrites both right after calling this.
     * finishNormally chooses whether finished completes or is cancelled, and start passes false.
     */
    private void cancelInternal(boolean finishNormally) {
        if (!active()) {
            return;
        }
        clearLiveTree();
        GuiEffectBackend.releaseViewTransition(this);
        state = State.CANCELLED;
        ready.complete(null);
        if (finishNormally) {
            finished.complete(null);
        } else {
            finished.cancel(false);
        }
    }

    /**
     * Only RUNNING has a meaningful startedAt; every other state reports 0.
     */
    private float lastKnownProgress() {
        return state == State.RUNNING ? easedProgress(lastFrameTime) : 0.0f;
    }

    /**
     * Elapsed time over duration, passed through clamp01. For example, startedAt 10.0, duration
     * 0.25 and time 10.1 give 0.4.
     */
    private float rawProgress(double timeSeconds) {
        if (durationSeconds <= 0.0) {
            return 1.0f;
        }
        return GuiAnimationMath.clamp01((float) ((timeSeconds - startedAt) / durationSeconds));
    }

    private float easedProgress(double timeSeconds) {
        return easing.apply(rawProgress(timeSeconds));
    }

    /**
     * Freezes an interrupted transition into a synthetic old capture. Paired old entries take
     * interpolated bounds, keep their own style before progress 0.5 and the target's style from
     * 0.5 on, and are fully opaque. Unpaired old entries keep fading, so at progress 0.3 an
     * opacity of 1 becomes 0.7, and they are marked carried. Unclaimed new entries fade in by
     * progress. Entries already carried are dropped so ghosts do not pile up across repeated
     * interruptions, and anything at or below 0.001 is omitted.
     */
    private List<Captured> currentVisual(float progress) {
        Pairing pairing = pair(oldItems, newItems);
        List<Captured> out = new ArrayList<>(oldItems.size() + newItems.size());
        for (Captured old : oldItems) {
            Captured target = pairing.target(old);
            if (target == null && old.carriedAcrossInterruption) {
                continue;
            }
            GuiRect bounds = target == null ? old.bounds : interpolate(old.bounds, target.bounds, progress);
            GuiStyle style = progress < 0.5f || target == null
                    ? old.style.copy()
                    : target.style.copy();
            float snapshotOpacity = target == null ? old.snapshotOpacity * (1.0f - progress) : 1.0f;
            if (snapshotOpacity <= 0.001f) {
                continue;
            }
            out.add(new Captured(old.key, old.name, bounds, style, old.source, old.stableIdentifier,
                    old.explicitName, snapshotOpacity, target == null));
        }
        for (Captured item : newItems) {
            if (!pairing.claimed(item)) {
                float snapshotOpacity = item.snapshotOpacity * progress;
                if (snapshotOpacity > 0.001f) {
                    out.add(new Captured(item.key, item.name, item.bounds, item.style, item.source,
                            item.stableIdentifier, item.explicitName, snapshotOpacity, false));
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * Applies the same filter as render and textureSnapshots, but without their opacity cutoff, so
     * it can count entries that those skip as invisible.
     */
    int transitioningOldItemCount() {
        Pairing pairing = pair(oldItems, newItems);
        int count = 0;
        for (Captured old : oldItems) {
            Captured target = pairing.target(old);
            if (requiresOldSnapshot(old.source, target)
                    && (target != null || !occupiedByMovingTarget(old, pairing))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches the first old entry whose component is the same object as oldSource. It is empty
     * both when no such entry exists and when that entry has no target.
     */
    Optional<GuiRect> pairedTargetBounds(GuiComponent<?> oldSource) {
        Pairing pairing = pair(oldItems, newItems);
        for (Captured old : oldItems) {
            if (old.source != oldSource) {
                continue;
            }
            Captured target = pairing.target(old);
            return target == null ? Optional.empty() : Optional.of(target.bounds);
        }
        return Optional.empty();
    }

    /**
     * oldBounds is where the old texture was captured; currentBounds is where it is drawn this
     * frame.
     */
    record TextureSnapshot(GuiRect oldBounds, GuiRect currentBounds, float opacity) {
    }

    /**
     * Texture-path counterpart of render: same filtering and opacity formula, but it returns
     * rectangles instead of drawing, and only while RUNNING.
     */
    List<TextureSnapshot> textureSnapshots() {
        if (state != State.RUNNING) {
            return List.of();
        }
        float progress = easedProgress(lastFrameTime);
        Pairing pairing = pair(oldItems, newItems);
        List<TextureSnapshot> out = new ArrayList<>();
        for (Captured old : oldItems) {
            Captured target = pairing.target(old);
            if (!requiresOldSnapshot(old.source, target)
                    || target == null && occupiedByMovingTarget(old, pairing)) {
                continue;
            }
            GuiRect current = target == null ? old.bounds : interpolate(old.bounds, target.bounds, progress);
            float opacity = (1.0f - progress) * old.snapshotOpacity
                    * pseudoOpacity(old.source, GuiPseudoElement.viewTransitionOld(old.publicName()));
            if (opacity > 0.001f) {
                out.add(new TextureSnapshot(old.bounds, current, opacity));
            }
        }
        return List.copyOf(out);
    }
    private static boolean requiresOldSnapshot(GuiComponent<?> oldSource, Captured target) {
        // An old snapshot is needed unless the same component carries on into the new tree.
        return target == null || oldSource != target.source;
    }

    /**
     * Treats rectangles as equal when every coordinate differs by at most 0.001, so tiny float
     * drift does not trigger a transform or count as movement.
     */
    private static boolean sameBounds(GuiRect left, GuiRect right) {
        return Math.abs(left.x() - right.x()) <= 0.001f
                && Math.abs(left.y() - right.y()) <= 0.001f
                && Math.abs(left.width() - right.width()) <= 0.001f
                && Math.abs(left.height() - right.height()) <= 0.001f;
    }

    /**
     * Each scale is the target size over the source size, and each offset satisfies target =
     * source × scale + offset. For source x=10, w=100 and target x=20, w=50: scale 0.5, offset 15;
     * x 10 maps to 20 and the right edge 110 maps to 70. Degenerate sizes use scale 1.
     */
    private static GuiTransform.Affine boundsTransform(GuiRect source, GuiRect target) {
        float scaleX = source.width() <= 0.0001f ? 1.0f : target.width() / source.width();
        float scaleY = source.height() <= 0.0001f ? 1.0f : target.height() / source.height();
        return new GuiTransform.Affine(scaleX, 0.0f, 0.0f, scaleY,
                target.x() - source.x() * scaleX, target.y() - source.y() * scaleY);
    }

    /**
     * True when some paired new entry whose bounds differ from its partner's substantially
     * overlaps this entry's old bounds. Entries paired in place, with unchanged bounds, never hide
     * anything.
     */
    private static boolean occupiedByMovingTarget(Captured item, Pairing pairing) {
        for (Captured target : pairing.newItems) {
            Captured source = pairing.source(target);
            if (source == null || source == item || sameBounds(source.bounds, target.bounds)) {
                continue;
            }
            if (substantiallyOverlaps(item.bounds, target.bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a's centre lies inside b (edges inclusive) or the intersection covers at least
     * half of a's area. Example: a=(0,0,10,10), b=(6,0,10,10): centre x 5 is outside [6,16], and
     * 4×10=40 < 50, so false. A zero-area a is always false.
     */
    private static boolean substantiallyOverlaps(GuiRect a, GuiRect b) {
        float ix = Math.max(0.0f, Math.min(a.right(), b.right()) - Math.max(a.x(), b.x()));
        float iy = Math.max(0.0f, Math.min(a.bottom(), b.bottom()) - Math.max(a.y(), b.y()));
        float aArea = a.width() * a.height();
        if (aArea <= 0.0001f) {
            return false;
        }
        float cx = a.x() + a.width() * 0.5f;
        float cy = a.y() + a.height() * 0.5f;
        boolean containsCenter = cx >= b.x() && cx <= b.right()
                && cy >= b.y() && cy <= b.bottom();
        return containsCenter || ix * iy >= aArea * 0.5f;
    }

    /**
     * Returns an immutable pre-order list, parents before children in child-list order, which is
     * the document order snapshots() reports.
     */
    private static List<Captured> capture(GuiComponent<?> root) {
        List<Captured> result = new ArrayList<>();
        capture(root, "0", result);
        return List.copyOf(result);
    }

    private static void capture(GuiComponent<?> component, String path, List<Captured> result) {
        if (!component.styleVisible()) {
            return; // Hidden components are left out of the snapshot.
        }
        // An explicit view-transition name outranks the component id for both key and name. A
        // component with neither has a null key and can pair only by identity. Because the method
        // returns before recursing, a hidden component's whole subtree is also left out.
        String explicit = component.viewTransitionName();
        String componentId = component.id();
        String key = explicit != null ? "name:" + explicit : componentId == null ? null : "id:" + componentId;
        String name = explicit != null ? explicit : componentId == null ? component.compositorName() : componentId;
        // The style is copied so later restyling of the live component does not alter the captured
        // snapshot.
        result.add(new Captured(key, name, component.compositorBounds(), component.compositorStyle().copy(),
                component, key != null, explicit != null, 1.0f, false));
        List<GuiComponent<?>> children = component.compositorChildren();
        for (int index = 0; index < children.size(); index++) {
            capture(children.get(index), path + "." + index, result);
        }
    }

    /**
     * Only keyed entries are checked. The "name:" and "id:" prefixes keep an explicit name from
     * colliding with an identical component id.
     */
    private static boolean uniqueStableIdentifiers(List<Captured> items) {
        Set<String> identifiers = new HashSet<>();
        for (Captured item : items) {
            if (item.stableIdentifier && !identifiers.add(item.key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identity maps and sets are used because Captured is a record with value equality, so two
     * distinct entries with equal fields would otherwise merge. In the first pass, an old entry
     * pairs with the first new entry for the same component object, whatever its key.
     */
    private static Pairing pair(List<Captured> oldItems, List<Captured> newItems) {
        IdentityHashMap<GuiComponent<?>, Captured> retainedNew = new IdentityHashMap<>();
        for (Captured item : newItems) {
            if (item.source != null) {
                retainedNew.putIfAbsent(item.source, item);
            }
        }
        IdentityHashMap<Captured, Captured> targets = new IdentityHashMap<>();
        Set<Captured> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Captured old : oldItems) {
            Captured retained = old.source == null ? null : retainedNew.get(old.source);
            if (retained != null) {
                targets.put(old, retained);
                claimed.add(retained);
            }
        }
        // Second pass: old entries left over claim the first unclaimed new entry with the same key
        // in document order. remove ensures each new entry is claimed once, and the first old
        // entry with that key wins.
        Map<String, Captured> availableByKey = new LinkedHashMap<>();
        for (Captured item : newItems) {
            if (!claimed.contains(item) && item.key != null) {
                availableByKey.putIfAbsent(item.key, item);
            }
        }
        for (Captured old : oldItems) {
            if (targets.containsKey(old)) {
                continue;
            }
            Captured target = old.key == null ? null : availableByKey.remove(old.key);
            if (target != null) {
                targets.put(old, target);
                claimed.add(target);
            }
        }
        // Inverse map, so a new entry can find its old partner; it is unique because every pairing
        // claims a distinct new entry.
        IdentityHashMap<Captured, Captured> sources = new IdentityHashMap<>();
        for (Map.Entry<Captured, Captured> entry : targets.entrySet()) {
            sources.put(entry.getValue(), entry.getKey());
        }
        return new Pairing(targets, sources, claimed, newItems);
    }

    /**
     * Holds newItems so occupiedByMovingTarget can scan paired new entries without passing the
     * list separately.
     */
    private record Pairing(IdentityHashMap<Captured, Captured> targets,
                           IdentityHashMap<Captured, Captured> sources,
                           Set<Captured> claimed,
                           List<Captured> newItems) {
        Captured target(Captured old) {
            return targets.get(old);
        }

        boolean claimed(Captured item) {
            return claimed.contains(item);
        }

        Captured source(Captured item) {
            return sources.get(item);
        }
    }

    /**
     * Component-wise lerp; from (0,0,100,20) to (50,0,200,20) at progress 0.5 gives (25,0,150,20).
     */
    private static GuiRect interpolate(GuiRect from, GuiRect to, float progress) {
        return new GuiRect(
                GuiAnimationMath.lerp(from.x(), to.x(), progress),
                GuiAnimationMath.lerp(from.y(), to.y(), progress),
                GuiAnimationMath.lerp(from.width(), to.width(), progress),
                GuiAnimationMath.lerp(from.height(), to.height(), progress));
    }

    /**
     * Reads OPACITY from the component's view-transition-old pseudo-element style and uses 1 when
     * there is no source, no such style, or no value.
     */
    private static float pseudoOpacity(GuiComponent<?> source, GuiPseudoElement pseudo) {
        if (source == null) {
            return 1.0f;
        }
        return source.pseudoElementStyle(pseudo)
                .map(style -> style.get(GuiStyleProperties.OPACITY))
                .orElse(1.0f);
    }
}
