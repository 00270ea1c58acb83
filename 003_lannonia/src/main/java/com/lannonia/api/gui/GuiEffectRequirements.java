/*
 * Works out which effect features a compositor node tree needs, as four flags. of() walks the tree
 * depth first, merging each child's result with plus() and then adding the node's own kind. A flag
 * ends up set when any non-degraded node in the subtree needs it, and endPass and backdropCapture
 * read two of those flags.
 */
package com.lannonia.api.gui;

record GuiEffectRequirements(
        boolean backdropFilters,
        boolean foregroundFilters,
        boolean imageMasks,
        boolean viewTransition
) {
    static final GuiEffectRequirements NONE = new GuiEffectRequirements(false, false, false, false);

    static GuiEffectRequirements of(GuiCompositor.Node node) {
        GuiEffectRequirements required = NONE;
        for (GuiCompositor.Node child : node.children()) {
            required = required.plus(of(child));
        }
        // A degraded node still passes on its children's needs but adds none of its own: a
        // degraded BACKDROP with a MASK child yields only imageMasks.
        if (node.degraded()) {
            return required;
        }
        GuiEffectRequirements own = switch (node.kind()) {
            case BACKDROP -> new GuiEffectRequirements(true, false, false, false);
            case FILTER -> new GuiEffectRequirements(false, true, false, false);
            case MASK -> new GuiEffectRequirements(false, false, true, false);
            case VIEW_TRANSITION -> new GuiEffectRequirements(false, false, false, true);
            default -> NONE;
        };
        return required.plus(own);
    }

    GuiEffectRequirements plus(GuiEffectRequirements other) {
        return new GuiEffectRequirements(
                backdropFilters || other.backdropFilters,
                foregroundFilters || other.foregroundFilters,
                imageMasks || other.imageMasks,
                viewTransition || other.viewTransition
        );
    }

    boolean endPass() {
        return viewTransition;
    }

    boolean backdropCapture() {
        return backdropFilters;
    }

    boolean any() {
        return backdropFilters || foregroundFilters || imageMasks || viewTransition;
    }
}
