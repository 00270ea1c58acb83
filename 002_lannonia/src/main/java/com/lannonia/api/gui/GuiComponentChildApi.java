/*
 * Keeps a component's ordered child list, including generated pseudo-element boxes, and exposes
 * its layout, semantic-state, style and fragment results. Adding, removing, clearing and replacing
 * children each fix the child's parent back-reference, mark the cached child order stale, and
 * invalidate both the child's subtree and this component for selector, intrinsic-size and layout
 * work. replaceChildren validates its input, then runs clearChildren followed by add, so pseudo
 * boxes stay in place and any ::after box stays behind the source children. The two
 * updateWhenChanged variants share one bounded, insertion-ordered map of per-channel snapshots and
 * run the updater only when the channel's stored snapshot differs. Semantic setters invalidate
 * only when the value actually changes.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.pagination.GuiFragmentTree;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStateProvider;
import com.lannonia.api.gui.style.GuiStyleState;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/** Child-list public surface of a component. */
abstract class GuiComponentChildApi<T extends GuiComponent<T>> extends GuiComponentStyleApi<T> {

    /** Adds a child before any generated ::after box and updates its parent reference. */
    public T add(GuiComponent<?> child) {
        Objects.requireNonNull(child, "child");
        if (child instanceof GuiPseudoElementComponent) throw
            new IllegalArgumentException("Generated pseudo-element boxes are runtime-owned");
        // Re-adding a current child does nothing: it is not moved to the end and nothing is
        // invalidated.
        if (child.parent == component() && children.contains(child)) return self();
        // Detaching from the old parent first lets that parent clear its list and run its own
        // invalidation before the parent reference is overwritten.
        if (child.parent != null) child.parent.remove(child);
        child.parent = component();
        // Inserting at the ::after index keeps that box last. For example, with [A, B, ::after]
        // the index is 2, so C gives [A, B, C, ::after]; with no ::after box the child is
        // appended.
        int afterIndex = indexOfPseudo(GuiPseudoElement.AFTER);
        if (afterIndex >= 0) children.add(afterIndex, child); else children.add(child);
        // Marks the cached input order stale so inputOrderedChildren rebuilds it on its next call.
        invalidateChildOrder();
        child.invalidateModernStyleSubtree("component attached to a new parent");
        invalidateModernStyle("child list changed", GuiDirtyCategory.SELECTOR,
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
        return self();
    }

    /** Removes one child and clears its reverse parent reference. */
    public T remove(GuiComponent<?> child) {
        // Pseudo boxes are ignored here without an error, unlike add, which throws for them.
        if (child instanceof GuiPseudoElementComponent) return self();
        // A null child or one not in the list leaves the list unchanged and triggers no
        // invalidation.
        if (child != null && children.remove(child)) {
            child.parent = null;
            invalidateChildOrder();
            child.invalidateModernStyleSubtree("component detached from parent");
            invalidateModernStyle("child list changed", GuiDirtyCategory.SELECTOR,
                GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
        }
        return self();
    }

    /** Removes all source children, keeping generated pseudo-element boxes, and invalidates once. */
    public T clearChildren() {
        boolean changed = false;
        // Walking backwards means removing by index never shifts entries that have not been
        // visited yet.
        for (int index = children.size() - 1; index >= 0; index--) {
            GuiComponent<?> child = children.get(index);
            if (child instanceof GuiPseudoElementComponent) continue;
            children.remove(index);
            changed = true;
            child.parent = null;
            child.invalidateModernStyleSubtree("component detached from parent");
        }
        // When the list held only pseudo boxes or was empty, this component is not invalidated.
        if (!changed) return self();
        invalidateChildOrder();
        invalidateModernStyle("children cleared", GuiDirtyCategory.SELECTOR,
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
        return self();
    }

    /** Replaces source children, preserving generated pseudo boxes in their CSS slots. */
    public T replaceChildren(List<? extends GuiComponent<?>> replacements) {
        Objects.requireNonNull(replacements, "replacements");
        // If the source children already equal the requested list by identity and order, the call
        // returns without detaching or invalidating anything.
        if (sameSourceChildren(replacements)) return self();
        // The snapshot fixes the desired order before clearing, and List.copyOf throws
        // NullPointerException for any null element.
        List<? extends GuiComponent<?>> desired = List.copyOf(replacements);
        // Duplicates are detected by reference, not equals, because the same instance cannot be
        // attached twice.
        Set<GuiComponent<?>> identities = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (GuiComponent<?> child : desired) {
            if (child instanceof GuiPseudoElementComponent) throw
                new IllegalArgumentException("Generated pseudo-element boxes are runtime-owned");
            if (!identities.add(child)) throw new IllegalArgumentException(
                "A retained child can appear only once");
        }
        // All checks run before this point, so a rejected list leaves the children untouched.
        // Children kept across the replacement are still detached and re-added, so each of their
        // subtrees is invalidated.
        clearChildren();
        for (GuiComponent<?> child : desired) add(child);
        return self();
    }

    /** Varargs convenience for {@link #replaceChildren(List)}. */
    public T replaceChildren(GuiComponent<?>... replacements) {
        // List.of rejects a null array and null elements.
        return replaceChildren(List.of(replacements));
    }

    /** Runs one component-state mutation only when its caller-supplied channel snapshot changed. */
    public T updateWhenChanged(
            String channel, Object snapshot, java.util.function.Consumer<T> updater) {
        // The channel is trimmed, so " a" and "a" share one snapshot slot.
        String key = Objects.requireNonNull(channel, "channel").trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Retained update channel must not be blank");
        }
        Objects.requireNonNull(updater, "updater");
        GuiComponentState.RetainedUpdateSnapshot previous = retainedUpdateSnapshots == null
            ? null : retainedUpdateSnapshots.get(key);
        // Runs when the channel is new, when it last held a revision (switching kinds always
        // runs), or when Objects.equals finds the value differs; a null snapshot equals a stored
        // null.
        if (previous == null || previous.revisionBased()
                || !java.util.Objects.equals(previous.value(), snapshot)) {
            updater.accept(self());
            // The snapshot is recorded only after the updater returns, so if the updater throws,
            // the next call runs it again.
            rememberUpdateSnapshot(key, GuiComponentState.RetainedUpdateSnapshot.value(snapshot));
        }
        return self();
    }

    /** Revision-based variant: runs the updater only when the channel's revision changed. */
    public T updateWhenChanged(
            String channel, long revision, java.util.function.Consumer<T> updater) {
        String key = Objects.requireNonNull(channel, "channel").trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Retained update channel must not be blank");
        }
        Objects.requireNonNull(updater, "updater");
        GuiComponentState.RetainedUpdateSnapshot previous = retainedUpdateSnapshots == null
            ? null : retainedUpdateSnapshots.get(key);
        // Runs when the channel is new, last held a value snapshot, or holds a different revision
        // number.
        if (previous == null || !previous.revisionBased() || previous.revision() != revision) {
            updater.accept(self());
            rememberUpdateSnapshot(key, GuiComponentState.RetainedUpdateSnapshot.revision(revision));
        }
        return self();
    }

    // Keeps at most 32 channels, evicting the least recently updated one.
    private void rememberUpdateSnapshot(String key, GuiComponentState.RetainedUpdateSnapshot snapshot) {
        if (retainedUpdateSnapshots == null) retainedUpdateSnapshots = new LinkedHashMap<>();
        // Removing before putting moves the key to the end, because re-putting an existing key
        // does not change insertion order in a LinkedHashMap.
        retainedUpdateSnapshots.remove(key);
        retainedUpdateSnapshots.put(key, snapshot);
        // The first key in iteration order is the channel updated longest ago, so the 33rd
        // distinct channel evicts it.
        if (retainedUpdateSnapshots.size() > 32)
            retainedUpdateSnapshots.remove(retainedUpdateSnapshots.keySet().iterator().next());
    }

    /**
     * Compares by identity while skipping pseudo boxes. For example, [::before, A, B] matches [A,
     * B], but it does not match [A] (the list runs out early) or [A, B, C] (the length check at
     * the end fails).
     */
    private boolean sameSourceChildren(List<? extends GuiComponent<?>> desired) {
        int sourceIndex = 0;
        for (GuiComponent<?> child : children) {
            if (child instanceof GuiPseudoElementComponent) continue;
            if (sourceIndex >= desired.size() || child != desired.get(sourceIndex++)) return false;
        }
        return sourceIndex == desired.size();
    }

    /** Returns the immutable source child list, excluding generated pseudo-element boxes. */
    @Override
    public List<GuiComponent<?>> children() {
        // Builds a new unmodifiable list on each call, so later child changes are not reflected in
        // it.
        return children.stream().filter(child -> !(child instanceof GuiPseudoElementComponent)).toList();
    }

    @Override
    final List<GuiComponent<?>> childView() {
        // Returns the backing list itself, pseudo boxes included, so changes made through it skip
        // the parent and invalidation bookkeeping that add and remove perform.
        return children;
    }

    @Override
    final List<GuiComponent<?>> sourceChildView() {
        return children.stream().filter(child -> !(child instanceof GuiPseudoElementComponent)).toList();
    }

    final GuiComponent<?>[] inputOrderedChildren() {
        // ensureChildOrder runs first so the cached array reflects any change marked by
        // invalidateChildOrder. The array returned is the cached field itself.
        ensureChildOrder();
        return inputOrderedChildren;
    }

    /** Returns the current parent, or {@code null} for a root component. */
    public GuiComponent<?> parent() {
        return parent;
    }

    public float x() {
        return layout.x;
    }

    public float y() {
        return layout.y;
    }

    /** Returns the current layout width. */
    public float width() {
        return layout.width;
    }

    /** Returns the current layout height. */
    public float height() {
        return layout.height;
    }

    public boolean visible() {
        return visible;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean focused() {
        return interaction.focused;
    }

    /** Sets the read-only state without altering mutable content. */
    public T readOnly(boolean readOnly) {
        // Setting the same value again does nothing, so no semantic invalidation is raised.
        if (this.readOnly != readOnly) {
            this.readOnly = readOnly;
            invalidateSemanticState("read-only state changed");
        }
        return self();
    }
    public final boolean readOnly() { return readOnly; }
    /** Sets the required state. */
    public T required(boolean required) {
        if (this.required != required) {
            this.required = required;
            invalidateSemanticState("required state changed");
        }
        return self();
    }
    public final boolean required() { return required; }
    /** Publishes the validation state. */
    public T validity(GuiValidity validity) {
        GuiValidity next = Objects.requireNonNull(validity, "validity");
        // Values are compared by reference, so any distinct instance counts as a change and
        // triggers invalidation.
        if (this.validity != next) {
            this.validity = next;
            invalidateSemanticState("validity state changed");
        }
        return self();
    }
    public final GuiValidity validity() { return validity; }
    /** Publishes the range state. */
    public T rangeState(GuiRangeState rangeState) {
        GuiRangeState next = Objects.requireNonNull(rangeState, "rangeState");
        if (this.rangeState != next) {
            this.rangeState = next;
            invalidateSemanticState("range state changed");
        }
        return self();
    }
    public final GuiRangeState rangeState() { return rangeState; }
    /** Sets the indeterminate state. */
    public T indeterminate(boolean indeterminate) {
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            invalidateSemanticState("indeterminate state changed");
        }
        return self();
    }
    public final boolean indeterminate() { return indeterminate; }

    /** Returns whether the given style state is active on this component. */
    public final boolean matchesStyleState(GuiStyleState state) {
        Objects.requireNonNull(state, "state");
        // An explicit entry for the state name decides the result outright; an explicit false
        // suppresses both the built-in check and the providers.
        Boolean explicit = explicitStyleStates.get(state.name());
        if (explicit != null) return explicit;
        // Next comes the built-in standard state, then providers in list order; the first active
        // one gives true.
        if (state.standard() != null && matchesBuiltInStyleState(state.standard())) return true;
        for (GuiStateProvider provider : stateProviders) {
            if (provider.isActive(component(), state)) return true;
        }
        return false;
    }

    /** Returns the computed style, if one has been resolved. */
    public final Optional<GuiComputedStyle> computedStyle() {
        return Optional.ofNullable(modernComputedStyle);
    }

    /** Returns the base computed style, if one has been resolved. */
    final Optional<GuiComputedStyle> baseComputedStyle() {
        return Optional.ofNullable(modernBaseComputedStyle);
    }

    /** Returns the CSS intrinsic size currently contributed to measurement. */
    public final GuiIntrinsicSize intrinsicSize() {
        return modernIntrinsicSize;
    }

    /** Returns the layout fragments. */
    public final List<GuiLayoutFragment> layoutFragments() { return modernLayoutFragments; }

    /** Returns the fragment tree for this subtree. */
    public final GuiFragmentTree fragmentTree() { return modernFragmentTree; }

    /** Returns the style of the given pseudo-element, if it is styled. */
    public final Optional<GuiComputedStyle> pseudoElementStyle(GuiPseudoElement pseudoElement) {
        return Optional.ofNullable(pseudoElementStyles.get(Objects.requireNonNull(pseudoElement, "pseudoElement")));
    }

    /**
     * Returns a copy, so later pseudo-element style changes do not appear in it.
     */
    public final Set<GuiPseudoElement> styledPseudoElements() { return Set.copyOf(pseudoElementStyles.keySet()); }
    public final java.util.Optional<GuiPseudoElementComponent> pseudoElementBox(GuiPseudoElement pseudoElement) {
        return Optional.ofNullable(pseudoElementBoxes.get(Objects.requireNonNull(pseudoElement, "pseudoElement")));
    }

    /** Returns a snapshot of the pending dirty categories. */
    public final Set<GuiDirtyCategory> dirtyCategories() {
        // Returns a copy of the pending categories, so later invalidations do not change the
        // returned set.
        return Set.copyOf(modernDirty);
    }

    /** Returns the newest invalidation reason. */
    public final String lastInvalidationReason() {
        return lastModernInvalidationReason;
    }

}
