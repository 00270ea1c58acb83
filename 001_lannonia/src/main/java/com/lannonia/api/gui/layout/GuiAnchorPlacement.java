/*
 * Immutable placement against a named anchor. It holds a primary position area, ordered fallback
 * areas, x and y offsets, and a flag for hiding when the anchor is missing. The with-style methods
 * each return a new record and leave the receiver unchanged. The anchor name is stored trimmed.
 */
package com.lannonia.api.gui.layout;

import java.util.List;
import java.util.Objects;

/**
 * Placement relative to a named anchor, with fallback areas and edge offsets.
 */
public record GuiAnchorPlacement(String anchorName, GuiPositionArea area, List<GuiPositionArea> fallbacks,
                                 GuiLength offsetX, GuiLength offsetY, boolean hideWhenMissing) {
    public GuiAnchorPlacement {
        // The stored name is trimmed, so "  tip " and "tip" refer to the same anchor.
        anchorName = requireName(anchorName);
        Objects.requireNonNull(area, "area");
        // Makes an unmodifiable snapshot of the list. A null list or a null element throws.
        fallbacks = List.copyOf(fallbacks);
        Objects.requireNonNull(offsetX, "offsetX");
        Objects.requireNonNull(offsetY, "offsetY");
    }

    public static GuiAnchorPlacement of(String anchorName, GuiPositionArea area) {
        // Defaults are no fallbacks, zero pixel offsets, and staying visible when the anchor is
        // missing.
        return new GuiAnchorPlacement(anchorName, area, List.of(), GuiLength.pixels(0), GuiLength.pixels(0), false);
    }

    public GuiAnchorPlacement withFallbacks(GuiPositionArea... areas) {
        // Replaces the fallback list rather than appending to it. A null area argument throws.
        return new GuiAnchorPlacement(anchorName, area, List.of(areas), offsetX, offsetY, hideWhenMissing);
    }

    public GuiAnchorPlacement withOffset(GuiLength x, GuiLength y) {
        return new GuiAnchorPlacement(anchorName, area, fallbacks, x, y, hideWhenMissing);
    }

    public GuiAnchorPlacement hideWhenMissing(boolean hide) {
        return new GuiAnchorPlacement(anchorName, area, fallbacks, offsetX, offsetY, hide);
    }

    /**
     * Rejects null with NullPointerException and blank or whitespace-only names with
     * IllegalArgumentException.
     */
    private static String requireName(String name) {
        Objects.requireNonNull(name, "anchorName");
        String normalized = name.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("anchorName must not be blank");
        }
        return normalized;
    }
}
