/*
 * Animates a change to the host view's component tree. start captures the visible tree, or the
 * on-screen state of a transition already in progress, and then runs the caller's mutation. The
 * next afterLayout captures the new tree and moves the state from CAPTURING_NEW to RUNNING,
 * FINISHED or FAILED. Old and new captures are paired first by the same component instance, then
 * by key, where a view-transition name beats a component ID. On each frame, prepareLiveTree gives
 * live new components an opacity and transform, and render paints fading old boxes unless the
 * effect backend holds a snapshot. ready completes after the new capture, and finished completes
 * when progress reaches 1 or the transition is skipped, or fails.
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
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Handle for a single view transition.
 * <p>
 * The view-transition name wins over the component ID for snapshot matching. If no
 * name is present but an ID matches between captures, the old and new items are
 * paired and animated with transform plus opacity across layout boxes.
 */
public final class GuiViewTransition {
    /**
     * Owner whose root() is captured both before and after the mutation; it must not be null.
     */
    private final GuiHostView host;
    private State state = State.IDLE;
    /**
     * Default of a quarter second; a zero duration makes the first afterLayout finish the
     * transition at once.
     */
    private double durationSeconds = 0.25D;
    private GuiEasing easing = GuiEasing.EASE_IN_OUT;
    /**
     * Time of the new capture, which is the zero point for rawProgress.
     */
    private double startedAt;
    /**
     * Latest time seen by afterLayout or render; a restart and textureSnapshots compute progress
     * from it.
     */
    private double lastFrameTime;
    /**
     * Captures in depth-first preorder; both lists are emptied when the transition finishes or is
     * skipped.
     */
    private List<Captured> oldItems = List.of();
    private List<Captured> newItems = List.of();
    /**
     * Identity set, so distinct components are never merged by equals; clearLiveTree resets
     * exactly the components that were given a paint state.
     */
    private final Set<GuiComponent<?>> liveSources = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Both futures start completed, so a transition that never started reports as already done.
     */
    private CompletableFuture<Void> ready = CompletableFuture.completedFuture(null);
    private CompletableFuture<Void> finished = CompletableFuture.completedFuture(null);
    /**
     * Set on failure to the thrown message or the duplicate-key text; it may be null when the
     * exception had no message, and start resets it.
     */
    private String failureReason;

    GuiViewTransition(GuiHostView host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    public GuiViewTransition duration(double seconds) {
        // NaN, infinities and negatives are rejected, while zero is allowed; the value is read on
        // every progress computation, so changing it while RUNNING rescales progress at once.
        if (!Double.isFinite(seconds) || seconds < 0.0D) {
            throw new IllegalArgumentException("View-transition duration must be finite and non-negative");
        }
        this.durationSeconds = seconds;
        return this;
    }

    public GuiViewTransition easing(GuiEasing easing) {
        // Read on every frame, so a new easing also applies to a transition that is already
        // running.
        this.easing = Objects.requireNonNull(easing, "easing");
        return this;
    }

    /**
     * Captures the old layout, runs the mutation, and completes {@link #ready()}
     * once the new layout has been captured after layout.
     */
    public GuiViewTransition start(Runnable mutation) {
        Objects.requireNonNull(mutation, "mutation");
        // Runs before any capture, because both captures read host.root().
        host.ensureBuilt();
        // Computed before cancelInternal changes the state. A restart during RUNNING at eased
        // progress 0.3 records an item that was moving from x=0 to x=100 at x=30, so the new
        // transition continues from what is on screen.
        List<Captured> replacementOld = active() ? currentVisual(lastKnownProgress()) : capture(host.root());
        // Does nothing when idle; otherwise it completes the previous ready and cancels the
        // previous finished future.
        cancelInternal(false);
        // Each run gets fresh futures, and callers of an earlier run keep the futures they already
        // hold.
        ready = new CompletableFuture<>();
        finished = new CompletableFuture<>();
        failureReason = null;
        oldItems = replacementOld;
        GuiEffectBackend.captureViewTransition(this);
        newItems = List.of();
        // Stays in this state until the next afterLayout captures the post-mutation tree.
        state = State.CAPTURING_NEW;
        try {
            mutation.run();
        } catch (RuntimeException | Error failure) {
            GuiEffectBackend.releaseViewTransition(this);
            state = State.FAILED;
            failureReason = failure.getMessage();
            ready.completeExceptionally(failure);
            finished.completeExceptionally(failure);
            throw failure;
        }
        return this;
    }

    public void skipTransition() {
        // Only an active transition is skipped, and both futures then complete normally rather
        // than being cancelled.
        if (active()) {
            GuiEffectBackend.releaseViewTransition(this);
            clearLiveTree();
            state = State.FINISHED;
            ready.complete(null);
            finished.complete(null);
            oldItems = List.of();
            newItems = List.of();
        }
    }

    public State state() {
        return state;
    }

    public boolean active() {
        return state == State.CAPTURING_NEW || state == State.RUNNING;
    }

    public String failureReason() {
        return failureReason;
    }

    public CompletionStage<Void> ready() {
        return ready;
    }

    public CompletionStage<Void> finished() {
        return finished;
    }

    public List<Snapshot> snapshots() {
        // Old snapshots come before new ones, and the returned list cannot be modified.
        ArrayList<Snapshot> snapshots = new ArrayList<>(oldItems.size() + newItems.size());
        for (Captured item : oldItems) {
            snapshots.add(new Snapshot(item.publicName(), item.bounds, SnapshotPhase.OLD, item.explicitName));
        }
        for (Captured item : newItems) {
            snapshots.add(new Snapshot(item.publicName(), item.bounds, SnapshotPhase.NEW, item.explicitName));
        }
        return List.copyOf(snapshots);
    }

    /**
     * Expected once per frame after layout, with the frame's time in seconds.
     */
    void afterLayout(double timeSeconds) {
        lastFrameTime = timeSeconds;
        if (state == State.CAPTURING_NEW) {
            newItems = capture(host.root());
            // Only captures that carry a name or ID count, and a key repeated within one capture
            // fails the whole transition.
            if (!uniqueStableIdentifiers(oldItems) || !uniqueStableIdentifiers(newItems)) {
                GuiEffectBackend.releaseViewTransition(this);
                clearLiveTree();
                state = State.FAILED;
                failureReason = "Duplicate component ID or view-transition-name in one snapshot";
                IllegalStateException failure = new IllegalStateException(failureReason);
                ready.completeExceptionally(failure);
                finished.completeExceptionally(failure);
                return;
            }
            startedAt = timeSeconds;
            // Because startedAt equals this frame's time, progress here is 0 for any positive
            // duration, so the RUNNING check below can only end the transition on a later call.
            state = durationSeconds <= 0.0D ? State.FINISHED : State.RUNNING;
            ready.complete(null);
            if (state == State.FINISHED) {
                GuiEffectBackend.releaseViewTransition(this);
                clearLiveTree();
                oldItems = List.of();
                newItems = List.of();
                finished.complete(null);
            }
        }
        // Raw, un-eased progress is used, so the end comes when elapsed time reaches the duration
        // whatever the easing curve; a start at 2.0 with 0.25 seconds ends at the first call with
        // time of at least 2.25.
        if (state == State.RUNNING && rawProgress(timeSeconds) >= 1.0F) {
            GuiEffectBackend.releaseViewTransition(this);
            clearLiveTree();
            state = State.FINISHED;
            oldItems = List.of();
            newItems = List.of();
            finished.complete(null);
        }
    }

    void render(GuiRenderContext context) {
        // The time is recorded even when not running, so a restart from any state reads a current
        // time.
        this.lastFrameTime = context.animationTimeSeconds();
        if (state != State.RUNNING) {
            return;
        }
        // When the backend holds a snapshot of this transition, this box-based fallback paints
        // nothing.
        if (GuiEffectBackend.hasViewTransitionSnapshot(this)) return;
        float progress = easedProgress(context.animationTimeSeconds());
        Pairing pairing = pair(oldItems, newItems);
        for (Captured old : oldItems) {
            Captured target = pairing.target(old);
            // A retained component paints itself in the live tree.
            if (!requiresOldSnapshot(old.source, target)) continue;
            // A removed item covered by a moving replacement is not painted.
            if (target == null && occupiedByMovingTarget(old, pairing)) continue;
            // A removed item stays at its old bounds, while a paired item slides toward its
            // target's bounds.
            GuiRect bounds = target == null ? old.bounds : interpolate(old.bounds, target.bounds, progress);
            GuiStyle snapshotStyle = old.style.copy();
            float pseudoOpacity = pseudoOpacity(old.source,
                GuiPseudoElement.viewTransitionOld(old.publicName()));
            // Captured opacity times the fade times the view-transition-old opacity; with 1.0,
            // eased progress 0.75 and a pseudo-element opacity of 0.8, this gives 1.0 × 0.25 × 0.8
            // = 0.2.
            snapshotStyle.opacity *= (1.0F - progress) * pseudoOpacity;
            // Boxes that are practically invisible are not drawn.
            if (snapshotStyle.opacity <= 0.001F) continue;
            context.renderBox(new GuiBox(bounds.x(), bounds.y(), bounds.width(), bounds.height()), snapshotStyle);
        }
    }

    void prepareLiveTree(double timeSeconds) {
        // Clearing first removes the paint state of components that were set on an earlier frame,
        // and outside RUNNING no component keeps one.
        clearLiveTree();
        if (state != State.RUNNING) return;
        float progress = easedProgress(timeSeconds);
        Pairing pairing = pair(oldItems, newItems);
        for (Captured item : newItems) {
            if (item.source == null) continue;
            Captured old = pairing.source(item);
            // A component that is still the same instance stays fully opaque, while a key-matched
            // replacement or a newly added item fades in with progress.
            float opacity = old != null && old.source == item.source ? 1.0F : progress;
            // No transform is set when the item has no partner or its bounds did not change;
            // otherwise the final bounds are mapped onto the bounds interpolated from the old
            // ones.
            GuiTransform.Affine transform = old == null || sameBounds(old.bounds, item.bounds)
                ? null : boundsTransform(item.bounds, interpolate(old.bounds, item.bounds, progress));
            item.source.setTransitionPaintState(opacity, transform);
            liveSources.add(item.source);
        }
    }

    void clearLiveTree() {
        for (GuiComponent<?> source : liveSources) source.clearTransitionPaintState();
        liveSources.clear();
    }

    private void cancelInternal(boolean finishNormally) {
        if (!active()) return;
        clearLiveTree();
        GuiEffectBackend.releaseViewTransition(this);
        state = State.CANCELLED;
        ready.complete(null);
        // With false, finished is cancelled, so anyone waiting on it sees a CancellationException.
        if (finishNormally) finished.complete(null); else finished.cancel(false);
    }

    private float lastKnownProgress() {
        // CAPTURING_NEW gives 0, so a restart before the new capture keeps the old items at their
        // captured bounds and style.
        return state == State.RUNNING ? easedProgress(lastFrameTime) : 0.0F;
    }

    private float rawProgress(double timeSeconds) {
        if (durationSeconds <= 0.0D) return 1.0F;
        // Elapsed time over duration, clamped to 0..1; a start at 1.0 with 0.5 seconds gives 0.4
        // at time 1.2.
        return GuiAnimationMath.clamp01((float) ((timeSeconds - startedAt) / durationSeconds));
    }

    private float easedProgress(double timeSeconds) {
        return easing.apply(rawProgress(timeSeconds));
    }

    private List<Captured> currentVisual(float progress) {
        Pairing pairing = pair(oldItems, newItems);
        ArrayList<Captured> visual = new ArrayList<>(oldItems.size() + newItems.size());
        for (Captured old : oldItems) {
            Captured target = pairing.target(old);
            GuiRect bounds = target == null ? old.bounds : interpolate(old.bounds, target.bounds, progress);
            // Bounds move smoothly, but the style switches from old to target once eased progress
            // reaches 0.5.
            GuiStyle style = (target != null && !(progress < 0.5F) ? target.style : old.style).copy();
            // The old key and source are kept, so the next run's pairing can match these items
            // again.
            visual.add(new Captured(old.key, old.name, bounds, style, old.source, old.stableIdentifier,
                old.explicitName));
        }
        for (Captured item : newItems) {
            // New items without an old partner are added as they were captured.
            if (!pairing.claimed(item)) visual.add(item);
        }
        return List.copyOf(visual);
    }

    int transitioningOldItemCount() {
        Pairing pairing = pair(oldItems, newItems);
        int count = 0;
        // Selects the old items that render would paint, but without render's opacity cutoff.
        for (Captured old : oldItems)
            if (requiresOldSnapshot(old.source, pairing.target(old))
                && (pairing.target(old) != null || !occupiedByMovingTarget(old, pairing))) count++;
        return count;
    }

    java.util.Optional<GuiRect> pairedTargetBounds(GuiComponent<?> oldSource) {
        Pairing pairing = pair(oldItems, newItems);
        // Compares by identity, so only the first old capture of that exact component is used; the
        // result is empty when nothing matches or the match has no partner.
        for (Captured old : oldItems) {
            if (old.source != oldSource) continue;
            Captured target = pairing.target(old);
            return target == null ? java.util.Optional.empty() : java.util.Optional.of(target.bounds);
        }
        return java.util.Optional.empty();
    }

    /** Old snapshots still fading out, with their original and current bounds. */
    List<TextureSnapshot> textureSnapshots() {
        // Applies the same selection and opacity as render, but computes progress from
        // lastFrameTime instead of a passed-in time.
        if (state != State.RUNNING) return List.of();
        float progress = easedProgress(lastFrameTime);
        Pairing pairing = pair(oldItems, newItems);
        ArrayList<TextureSnapshot> result = new ArrayList<>();
        for (Captured old : oldItems) {
            Captured target = pairing.target(old);
            if (!requiresOldSnapshot(old.source, target)
                || (target == null && occupiedByMovingTarget(old, pairing))) continue;
            GuiRect current = target == null ? old.bounds : interpolate(old.bounds, target.bounds, progress);
            float opacity = (1.0F - progress)
                * pseudoOpacity(old.source, GuiPseudoElement.viewTransitionOld(old.publicName()));
            if (opacity > 0.001F) result.add(new TextureSnapshot(old.bounds, current, opacity));
        }
        return List.copyOf(result);
    }

    record TextureSnapshot(GuiRect oldBounds, GuiRect currentBounds, float opacity) {}

    private static boolean requiresOldSnapshot(GuiComponent<?> oldSource, Captured target) {
        // Only removed items, or items paired with a different component, need an old snapshot.
        return target == null || oldSource != target.source;
    }

    private static boolean sameBounds(GuiRect left, GuiRect right) {
        // Each of the four values may differ by up to 0.001.
        return Math.abs(left.x() - right.x()) <= 0.001F && Math.abs(left.y() - right.y()) <= 0.001F
            && Math.abs(left.width() - right.width()) <= 0.001F
            && Math.abs(left.height() - right.height()) <= 0.001F;
    }

    private static GuiTransform.Affine boundsTransform(GuiRect source, GuiRect target) {
        // Builds a scale and translation that map source onto target, for example source
        // (10,10,20,20) to target (20,30,40,40) gives scale 2 and offset (0,10), so (10,10) maps
        // to (20,30); a near-zero source size keeps a scale of 1 on that axis.
        float scaleX = source.width() <= 0.0001F ? 1.0F : target.width() / source.width();
        float scaleY = source.height() <= 0.0001F ? 1.0F : target.height() / source.height();
        return new GuiTransform.Affine(scaleX, 0.0F, 0.0F, scaleY,
            target.x() - source.x() * scaleX, target.y() - source.y() * scaleY);
    }

    private static boolean occupiedByMovingTarget(Captured removed, Pairing pairing) {
        // A removed item counts as covered when a paired new item whose bounds changed
        // substantially overlaps it.
        for (Captured candidate : pairing.newItems) {
            Captured previous = pairing.source(candidate);
            if (previous == null || previous == removed || sameBounds(previous.bounds, candidate.bounds)
                || !substantiallyOverlaps(removed.bounds, candidate.bounds)) continue;
            return true;
        }
        return false;
    }

    private static boolean substantiallyOverlaps(GuiRect removed, GuiRect replacement) {
        float intersectionWidth = Math.max(0.0F, Math.min(removed.right(), replacement.right())
            - Math.max(removed.x(), replacement.x()));
        float intersectionHeight = Math.max(0.0F, Math.min(removed.bottom(), replacement.bottom())
            - Math.max(removed.y(), replacement.y()));
        float removedArea = removed.width() * removed.height();
        // An item with no area never counts as covered.
        if (removedArea <= 0.0001F) return false;
        // Overlapping means the replacement contains the removed item's center
        // or covers at least half of its area.
        float centerX = removed.x() + removed.width() * 0.5F;
        float centerY = removed.y() + removed.height() * 0.5F;
        boolean containsCenter = centerX >= replacement.x() && centerX <= replacement.right()
            && centerY >= replacement.y() && centerY <= replacement.bottom();
        // With removed (0,0,10,10) and replacement (6,0,10,10), the center (5,5) lies outside, and
        // the overlap of 4 × 10 = 40 is below half of 100, so the result is false.
        return containsCenter || intersectionWidth * intersectionHeight >= removedArea * 0.5F;
    }

    private static List<Captured> capture(GuiComponent<?> root) {
        ArrayList<Captured> result = new ArrayList<>();
        capture(root, "0", result);
        return List.copyOf(result);
    }

    private static void capture(GuiComponent<?> component, String path, List<Captured> result) {
        // A component that is not style-visible is skipped together with its whole subtree.
        if (!component.styleVisible()) return;
        String explicit = component.viewTransitionName();
        String componentId = component.id();
        // A view-transition name beats an ID, and the key is null when a component has neither.
        String key = explicit != null ? "name:" + explicit
            : componentId == null ? null : "id:" + componentId;
        // The display name falls back to the compositor name, and stableIdentifier is true exactly
        // when the key is not null.
        String name = explicit != null ? explicit : componentId == null ? component.compositorName() : componentId;
        result.add(new Captured(key, name, component.compositorBounds(), component.compositorStyle().copy(),
            component, key != null, explicit != null));
        List<GuiComponent<?>> children = component.compositorChildren();
        for (int index = 0; index < children.size(); index++) {
            capture(children.get(index), path + "." + index, result);
        }
    }

    private static boolean uniqueStableIdentifiers(List<Captured> items) {
        HashSet<String> identifiers = new HashSet<>();
        for (Captured item : items) {
            // Items without a key are ignored, and the second occurrence of a key returns false.
            if (item.stableIdentifier && !identifiers.add(item.key)) return false;
        }
        return true;
    }

    private static Pairing pair(List<Captured> oldItems, List<Captured> newItems) {
        IdentityHashMap<GuiComponent<?>, Captured> retainedNew = new IdentityHashMap<>();
        // First pass pairs by identity, and when a component appears twice in the new capture the
        // first capture is kept.
        for (Captured item : newItems)
            if (item.source != null) retainedNew.putIfAbsent(item.source, item);
        IdentityHashMap<Captured, Captured> targets = new IdentityHashMap<>();
        Set<Captured> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Captured old : oldItems) {
            Captured retained = old.source == null ? null : retainedNew.get(old.source);
            if (retained != null) {
                targets.put(old, retained);
                claimed.add(retained);
            }
        }
        Map<String, Captured> availableByKey = new LinkedHashMap<>();
        // Second pass pairs the remaining old items by key with unclaimed new items, using the
        // first new item for each key.
        for (Captured item : newItems)
            if (!claimed.contains(item) && item.key != null) availableByKey.putIfAbsent(item.key, item);
        for (Captured old : oldItems) {
            if (targets.containsKey(old)) continue;
            // Removing the entry means a new item can be claimed by at most one old item.
            Captured target = old.key == null ? null : availableByKey.remove(old.key);
            if (target != null) {
                targets.put(old, target);
                claimed.add(target);
            }
        }
        IdentityHashMap<Captured, Captured> sources = new IdentityHashMap<>();
        // Inverse map from new item to old item, used by prepareLiveTree and
        // occupiedByMovingTarget.
        for (Map.Entry<Captured, Captured> entry : targets.entrySet()) sources.put(entry.getValue(), entry.getKey());
        return new Pairing(targets, sources, claimed, newItems);
    }

    private static GuiRect interpolate(GuiRect from, GuiRect to, float progress) {
        return new GuiRect(GuiAnimationMath.lerp(from.x(), to.x(), progress),
            GuiAnimationMath.lerp(from.y(), to.y(), progress),
            GuiAnimationMath.lerp(from.width(), to.width(), progress),
            GuiAnimationMath.lerp(from.height(), to.height(), progress));
    }

    private static float pseudoOpacity(GuiComponent<?> source, GuiPseudoElement pseudo) {
        // A missing source or a missing pseudo-element style leaves opacity at 1.
        if (source == null) return 1.0F;
        return source.pseudoElementStyle(pseudo)
            .map(style -> (Float) style.get(GuiStyleProperties.OPACITY))
            .orElse(1.0F);
    }

    /** Transaction lifecycle state. */
    public enum State {
        /**
         * IDLE holds only before the first start; after a run the state stays FINISHED, CANCELLED
         * or FAILED until start is called again.
         */
        IDLE,
        CAPTURING_NEW,
        RUNNING,
        FINISHED,
        CANCELLED,
        FAILED
    }

    public enum SnapshotPhase {
        OLD,
        NEW
    }

    public record Snapshot(String name, GuiRect bounds, SnapshotPhase phase, boolean explicitlyNamed) {
    }

    private record Captured(String key, String name, GuiRect bounds, GuiStyle style, GuiComponent<?> source,
            boolean stableIdentifier, boolean explicitName) {
        String publicName() {
            // A null or blank name is reported as "root".
            return name == null || name.isBlank() ? "root" : name;
        }
    }

    private record Pairing(IdentityHashMap<Captured, Captured> targets,
            IdentityHashMap<Captured, Captured> sources, Set<Captured> claimed, List<Captured> newItems) {
        /**
         * Maps old items to their targets, new items to their sources and marks claimed new items;
         * newItems is the list that occupiedByMovingTarget scans.
         */
        Captured target(Captured old) { return targets.get(old); }
        boolean claimed(Captured item) { return claimed.contains(item); }
        Captured source(Captured item) { return sources.get(item); }
    }
}
