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

/// Owns retained-tree mutation, source children, fragments, generated pseudo subtrees,
/// and post-layout inspection.
abstract class GuiComponentChildApi<T extends GuiComponent<T>> extends GuiComponentStyleApi<T> {

	public T pointerEvents(GuiPointerEvents events) {
		pointerEvents = Objects.requireNonNull(events, "events");
		return self();
	}

	public final GuiPointerEvents pointerEvents() {
		return pointerEvents;
	}

	public T add(GuiComponent<?> child) {
		validateAttachment(child);
		// Re-adding a current child is a no-op, so it keeps its position and no detach or attach
		// hooks run.
		if (child.parent == component() && children.contains(child)) {
			return self();
		}
		// Detach from the old parent first so a component is never listed in two child lists.
		if (child.parent != null) {
			child.parent.remove(child);
		}
		child.parent = component();
		// Insert before the generated ::after box so it stays after all source children.
		int afterIndex = indexOfPseudo(GuiPseudoElement.AFTER);
		if (afterIndex >= 0) {
			children.add(afterIndex, child);
		} else {
			children.add(child);
		}
		invalidateChildOrder();
		sourceChildrenChanged();
		// The child's whole subtree is restyled, since inherited values now come from a different
		// parent.
		child.invalidateModernStyleSubtree("component attached to a new parent");
		// A new child can change selector matches, intrinsic size, and layout of this host.
		invalidateModernStyle("child list changed", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.INTRINSIC_SIZE,
				GuiDirtyCategory.LAYOUT);
		child.onParentChanged(null, component());
		return self();
	}

	public T remove(GuiComponent<?> child) {
		// Generated pseudo boxes cannot be removed through the public API; their owner manages
		// them.
		if (child instanceof GuiPseudoElementComponent) {
			return self();
		}
		// remove(null) and removing a non-child are silent no-ops.
		if (child != null && children.remove(child)) {
			// The parent link is cleared before the hook runs, and onParentChanged fires last,
			// after both sides are invalidated.
			child.parent = null;
			onChildDetached(child);
			invalidateChildOrder();
			sourceChildrenChanged();
			child.invalidateModernStyleSubtree("component detached from parent");
			invalidateModernStyle("child list changed", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.INTRINSIC_SIZE,
					GuiDirtyCategory.LAYOUT);
			child.onParentChanged(component(), null);
		}
		return self();
	}

	public T clearChildren() {
		boolean changed = false;
		// Walk backwards so index removal never shifts entries not yet visited. The host is
		// invalidated once after the loop rather than per child.
		for (int index = children.size() - 1; index >= 0; index--) {
			GuiComponent<?> child = children.get(index);
			if (child instanceof GuiPseudoElementComponent) {
				continue;
			}
			children.remove(index);
			changed = true;
			child.parent = null;
			onChildDetached(child);
			child.invalidateModernStyleSubtree("component detached from parent");
			child.onParentChanged(component(), null);
		}
		// With only pseudo boxes present, nothing was removed and the host stays clean.
		if (!changed) {
			return self();
		}
		invalidateChildOrder();
		sourceChildrenChanged();
		invalidateModernStyle("children cleared", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.INTRINSIC_SIZE,
				GuiDirtyCategory.LAYOUT);
		return self();
	}

	private void validateAttachment(GuiComponent<?> child) {
		Objects.requireNonNull(child, "child");
		if (child instanceof GuiPseudoElementComponent) {
			throw new IllegalArgumentException("Generated pseudo-element boxes are runtime-owned");
		}
		// Walks from this component up to the root, rejecting self-attachment or attaching an
		// ancestor, either of which would form a cycle.
		for (GuiComponent<?> ancestor = component(); ancestor != null; ancestor = ancestor.parent) {
			if (ancestor == child) {
				throw new IllegalArgumentException("A component cannot contain itself or one of its ancestors");
			}
		}
	}

	/// Component-specific retained state may hold references to children; custom components
	/// can use this hook to invalidate that state when a child is detached.
	protected void onChildDetached(GuiComponent<?> child) {
	}

	/// Installs a new source-child sequence without resetting retained subtrees that remain.
	///
	/// Each child may appear only once. Passing the same children again is a no-op. Any child
	/// omitted from the replacement is detached, while generated pseudo boxes remain runtime-owned.
	public T replaceChildren(List<? extends GuiComponent<?>> replacements) {
		Objects.requireNonNull(replacements, "replacements");
		// An identical source order returns before any invalidation.
		if (sameSourceChildren(replacements)) {
			return self();
		}
		// List.copyOf rejects null elements and isolates the work from later changes to the
		// caller's list.
		List<? extends GuiComponent<?>> desired = List.copyOf(replacements);
		// Duplicates are found by identity rather than equals, and all checks finish before any
		// child is detached, so a rejected list leaves the tree unchanged.
		Set<GuiComponent<?>> identities = Collections.newSetFromMap(new IdentityHashMap<>());
		for (GuiComponent<?> child : desired) {
			validateAttachment(child);
			if (!identities.add(child)) {
				throw new IllegalArgumentException("A retained child can appear only once");
			}
		}
		// Iterate over a copy because remove mutates children.
		for (GuiComponent<?> child : List.copyOf(children)) {
			if (!(child instanceof GuiPseudoElementComponent) && !identities.contains(child)) {
				remove(child);
			}
		}
		// Children already attached here hit add's early return, so retained subtrees are not
		// reset. Only newcomers are attached, and they are appended before ::after.
		for (GuiComponent<?> child : desired) {
			add(child);
		}
		// add leaves kept and new children in the wrong relative order, so the source run is
		// rebuilt. Example: [before, A, B, after] with desired [B, C, A] becomes [before, A, B, C,
		// after] after the adds, then [before, after], then [before, B, C, A, after].
		children.removeIf(child -> !(child instanceof GuiPseudoElementComponent));
		int afterIndex = indexOfPseudo(GuiPseudoElement.AFTER);
		children.addAll(afterIndex < 0 ? children.size() : afterIndex, desired);
		invalidateChildOrder();
		sourceChildrenChanged();
		invalidateModernStyle("child order replaced", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.INTRINSIC_SIZE,
				GuiDirtyCategory.LAYOUT);
		return self();
	}

	/// Varargs convenience for the list overload.
	public T replaceChildren(GuiComponent<?>... replacements) {
		return replaceChildren(List.of(replacements));
	}

	/// Runs a side-effecting update for a named retained input only when a caller-supplied snapshot
	/// differs from the previous accepted snapshot.
	public T updateWhenChanged(String channel, Object snapshot, Consumer<T> updater) {
		// The channel is trimmed, so " list" and "list" share one snapshot.
		String key = Objects.requireNonNull(channel, "channel").trim();
		if (key.isEmpty()) {
			throw new IllegalArgumentException("Retained update channel must not be blank");
		}
		Objects.requireNonNull(updater, "updater");
		GuiComponentState.RetainedUpdateSnapshot previous =
				retainedUpdateSnapshots == null ? null : retainedUpdateSnapshots.get(key);
		// A revision recorded earlier on this channel never matches here, so switching a channel
		// between value and revision mode always runs the updater. A null snapshot matches a
		// previous null.
		if (previous != null && !previous.revisionBased() && Objects.equals(previous.value(), snapshot)) {
			return self();
		}
		// The snapshot is stored only after the updater returns; if it throws, the next call
		// retries.
		updater.accept(self());
		rememberUpdateSnapshot(key, GuiComponentState.RetainedUpdateSnapshot.value(snapshot));
		return self();
	}

	/// Runs an update for a named retained input only when the given revision differs from
	/// the previous accepted revision.
	public T updateWhenChanged(String channel, long revision, Consumer<T> updater) {
		String key = Objects.requireNonNull(channel, "channel").trim();
		if (key.isEmpty()) {
			throw new IllegalArgumentException("Retained update channel must not be blank");
		}
		Objects.requireNonNull(updater, "updater");
		GuiComponentState.RetainedUpdateSnapshot previous =
				retainedUpdateSnapshots == null ? null : retainedUpdateSnapshots.get(key);
		if (previous != null && previous.revisionBased() && previous.revision() == revision) {
			return self();
		}
		updater.accept(self());
		rememberUpdateSnapshot(key, GuiComponentState.RetainedUpdateSnapshot.revision(revision));
		return self();
	}

	private void rememberUpdateSnapshot(String key, GuiComponentState.RetainedUpdateSnapshot snapshot) {
		if (retainedUpdateSnapshots == null) {
			retainedUpdateSnapshots = new LinkedHashMap<>();
		}
		// Re-putting an existing key keeps its old insertion position, so remove-then-put moves it
		// to the end. This makes iteration order least-recently-updated first.
		retainedUpdateSnapshots.remove(key);
		retainedUpdateSnapshots.put(key, snapshot);
		// Evict the least recently updated channel once more than 32 are tracked.
		if (retainedUpdateSnapshots.size() > 32) {
			retainedUpdateSnapshots.remove(retainedUpdateSnapshots.keySet().iterator().next());
		}
	}

	/**
	 * Compares by identity, skipping pseudo boxes; the desired list must match both the order and
	 * the count.
	 */
	private boolean sameSourceChildren(List<? extends GuiComponent<?>> desired) {
		int sourceIndex = 0;
		for (GuiComponent<?> child : children) {
			if (child instanceof GuiPseudoElementComponent) {
				continue;
			}
			if (sourceIndex >= desired.size() || child != desired.get(sourceIndex++)) {
				return false;
			}
		}
		return sourceIndex == desired.size();
	}

	/// Source children. Generated ::before/::after boxes are omitted here.
	@Override
	public List<GuiComponent<?>> children() {
		// Builds a new unmodifiable list on each call.
		return children.stream().filter(child -> !(child instanceof GuiPseudoElementComponent)).toList();
	}

	/// Internal zero-copy view of all children, including generated pseudo-element boxes.
	@Override
	final List<GuiComponent<?>> childView() {
		// Returns the live list, so it reflects later mutations.
		return children;
	}

	/// Internal view of the source children without any [GuiPseudoElementComponent].
	@Override
	final List<GuiComponent<?>> sourceChildView() {
		return children.stream().filter(child -> !(child instanceof GuiPseudoElementComponent)).toList();
	}

	/**
	 * The ordering is rebuilt lazily after invalidateChildOrder marks it stale.
	 */
	final GuiComponent<?>[] inputOrderedChildren() {
		ensureChildOrder();
		return inputOrderedChildren;
	}

	public GuiComponent<?> parent() {
		return parent;
	}

	/// Position from the most recent layout.
	public float x() {
		return layout.x;
	}

	public float y() {
		return layout.y;
	}

	public float width() {
		return layout.width;
	}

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

	public T readOnly(boolean readOnly) {
		// Semantic state is invalidated only on an actual change.
		if (this.readOnly != readOnly) {
			this.readOnly = readOnly;
			invalidateSemanticState("read-only state changed");
		}
		return self();
	}

	public final boolean readOnly() {
		return readOnly;
	}

	public T required(boolean required) {
		if (this.required != required) {
			this.required = required;
			invalidateSemanticState("required state changed");
		}
		return self();
	}

	public final boolean required() {
		return required;
	}

	public T validity(GuiValidity validity) {
		GuiValidity next = Objects.requireNonNull(validity, "validity");
		if (this.validity != next) {
			this.validity = next;
			invalidateSemanticState("validity state changed");
		}
		return self();
	}

	public final GuiValidity validity() {
		return validity;
	}

	public T rangeState(GuiRangeState rangeState) {
		GuiRangeState next = Objects.requireNonNull(rangeState, "rangeState");
		if (this.rangeState != next) {
			this.rangeState = next;
			invalidateSemanticState("range state changed");
		}
		return self();
	}

	public final GuiRangeState rangeState() {
		return rangeState;
	}

	public T indeterminate(boolean indeterminate) {
		if (this.indeterminate != indeterminate) {
			this.indeterminate = indeterminate;
			invalidateSemanticState("indeterminate state changed");
		}
		return self();
	}

	public final boolean indeterminate() {
		return indeterminate;
	}

	/// Evaluates a named state against the retained component: explicit states win, then
	/// built-in states, then registered state providers.
	public final boolean matchesStyleState(GuiStyleState state) {
		Objects.requireNonNull(state, "state");
		// An explicit entry wins even when false, overriding built-in states and providers.
		Boolean explicit = explicitStyleStates.get(state.name());
		if (explicit != null) {
			return explicit;
		}
		if (state.standard() != null && matchesBuiltInStyleState(state.standard())) {
			return true;
		}
		// Providers can only turn a state on; the first active one wins.
		for (GuiStateProvider provider : stateProviders) {
			if (provider.isActive(component(), state)) {
				return true;
			}
		}
		return false;
	}

	/// The computed style for this component, or `Optional.empty()` while none has been computed.
	public final Optional<GuiComputedStyle> computedStyle() {
		return Optional.ofNullable(modernComputedStyle);
	}

	/// The base computed style, or `Optional.empty()` while none has been computed.
	final Optional<GuiComputedStyle> baseComputedStyle() {
		return Optional.ofNullable(modernBaseComputedStyle);
	}

	public final GuiIntrinsicSize intrinsicSize() {
		return modernIntrinsicSize;
	}

	/// Fragment list from the most recent layout pass.
	public final List<GuiLayoutFragment> layoutFragments() {
		return modernLayoutFragments;
	}

	/// Fragment tree from the most recent layout pass.
	public final GuiFragmentTree fragmentTree() {
		return modernFragmentTree;
	}

	/// Computed generated-content properties for the given pseudo-element, or empty when
	/// this host has none.
	public final Optional<GuiComputedStyle> pseudoElementStyle(GuiPseudoElement pseudoElement) {
		return Optional.ofNullable(pseudoElementStyles.get(Objects.requireNonNull(pseudoElement, "pseudoElement")));
	}

	/// Immutable snapshot of the pseudo-elements that currently have a computed style on this host.
	public final Set<GuiPseudoElement> styledPseudoElements() {
		return Set.copyOf(pseudoElementStyles.keySet());
	}

	/// The generated decoration box for the given pseudo-element, or empty when there is none.
	public final Optional<GuiPseudoElementComponent> pseudoElementBox(GuiPseudoElement pseudoElement) {
		return Optional.ofNullable(
				pseudoElementBoxes.get(Objects.requireNonNull(pseudoElement, "pseudoElement")));
	}

	public final Set<GuiDirtyCategory> dirtyCategories() {
		return Set.copyOf(modernDirty);
	}

	public final String lastInvalidationReason() {
		return lastModernInvalidationReason;
	}

}
