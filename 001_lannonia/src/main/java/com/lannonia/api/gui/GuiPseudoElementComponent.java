/*
 * Holds the generated children of one tree-abiding pseudo-element of an originating component in a
 * container of its own. applyGeneratedContent resolves the content against counters and the
 * computed style, and it rebuilds the children only when the resolved key changes, so unchanged
 * content causes no child churn. An active flag, set separately, hides the whole subtree through
 * visible(). Pointer routing never descends into the generated children.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiPseudoElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/** Owned container that limits generated-content invalidation to the pseudo-element subtree. */
public final class GuiPseudoElementComponent extends ContainerComponent {
    /**
     * Shared by every instance; getAndIncrement gives each one a distinct id, starting at 1, even
     * when instances are built on several threads.
     */
    private static final AtomicLong NEXT_IDENTITY = new AtomicLong(1L);

    private final long stableIdentity = NEXT_IDENTITY.getAndIncrement();
    private final GuiComponent<?> originatingComponent;
    private final GuiPseudoElement pseudoElement;
    private final List<GuiComponent<?>> generatedChildren = new ArrayList<>();
    private List<Object> generatedContentKey = List.of();
    private boolean generatedActive = true;

    GuiPseudoElementComponent(GuiComponent<?> originatingComponent, GuiPseudoElement pseudoElement) {
        this.originatingComponent = Objects.requireNonNull(originatingComponent, "originatingComponent");
        this.pseudoElement = Objects.requireNonNull(pseudoElement, "pseudoElement");
        // Only tree-abiding pseudo-elements may become components, and paint-only ones are
        // rejected after the null checks.
        if (!pseudoElement.treeAbiding()) {
            throw new IllegalArgumentException("Pseudo-element is paint-only: " + pseudoElement);
        }
    }

    /** Stable per-process identity. */
    public long stableIdentity() {
        return stableIdentity;
    }

    public GuiComponent<?> originatingComponent() {
        return originatingComponent;
    }

    public GuiPseudoElement pseudoElement() {
        return pseudoElement;
    }

    @Override
    public boolean visible() {
        // Both the generated flag and the inherited visibility must be true.
        return generatedActive && super.visible();
    }

    /** Records whether this synthetic child is currently active. */
    void generatedActive(boolean active) {
        generatedActive = active;
    }

    void applyGeneratedContent(GuiGeneratedContent content, GuiCounterContext counters,
            GuiComputedStyle computedStyle) {
        GuiGeneratedContent.Resolved resolved = content.resolve(originatingComponent, counters, computedStyle);
        // The key starts as an empty list, so a first resolve whose key is also empty leaves the
        // subtree empty and skips flowRow.
        if (generatedContentKey.equals(resolved.key())) {
            return;
        }
        // Removes only the children recorded as generated, walking a snapshot of that list; any
        // other children of this container stay.
        for (GuiComponent<?> child : List.copyOf(generatedChildren)) {
            remove(child);
        }
        generatedChildren.clear();
        for (GuiComponent<?> child : resolved.materialize()) {
            add(child);
            generatedChildren.add(child);
        }
        // The new key is stored only after the children are rebuilt, so the next call with equal
        // content returns early.
        generatedContentKey = resolved.key();
        flowRow();
    }

    @Override
    protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        // Mouse input at any position is kept from the generated children.
        return false;
    }
}
