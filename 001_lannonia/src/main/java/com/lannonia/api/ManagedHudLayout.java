/*
 * Collects one mod's top-level HUD elements under a trimmed, non-blank mod id, keeping insertion
 * order and refusing repeated element ids. Once freeze is called from within the package,
 * addElement throws, while the placement theme can still be replaced.
 */
package com.lannonia.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Mod-scoped HUD layout made of uniquely identified top-level elements.
 */
public final class ManagedHudLayout {
    private final String modId;
    private final List<HudLayoutElement> elements = new ArrayList<>();
    private final Set<String> elementIds = new LinkedHashSet<>();
    private HudPlacementTheme placementTheme = new HudPlacementTheme();
    private boolean frozen;

    public ManagedHudLayout(String modId) {
        this.modId = requireModId(modId);
    }

    public String modId() {
        return this.modId;
    }

    public ManagedHudLayout addElement(HudLayoutElement element) {
        Objects.requireNonNull(element, "element");
        // Checked before the id set is touched, so a frozen layout records nothing when the call
        // fails.
        this.ensureMutable();
        // Set.add returns false for an id already present, which leaves both collections unchanged
        // before the throw.
        if (!this.elementIds.add(element.id())) {
            throw new IllegalArgumentException("Duplicate HUD layout element id for mod " + this.modId + ": " + element.id());
        }
        this.elements.add(element);
        return this;
    }

    public List<HudLayoutElement> elements() {
        // Returns an unmodifiable snapshot, so later additions do not show in it and callers
        // cannot add through it.
        return List.copyOf(this.elements);
    }

    public HudPlacementTheme placementTheme() {
        return this.placementTheme;
    }

    public ManagedHudLayout placementTheme(HudPlacementTheme placementTheme) {
        // Null resets to a default theme. Otherwise a copy is stored, so later changes to the
        // caller's object do not reach this layout, though the getter above hands out the stored
        // instance itself.
        this.placementTheme = placementTheme == null ? new HudPlacementTheme() : placementTheme.copy();
        return this;
    }

    /** Opens the placement editor for this layout's mod id. */
    public void openPlacementScreen() {
        RenderLibHud.openPlacementScreen(this.modId);
    }

    public boolean frozen() {
        return this.frozen;
    }

    void freeze() {
        this.frozen = true;
    }

    private void ensureMutable() {
        if (this.frozen) {
            throw new IllegalStateException("Managed HUD layout is already registered and its top-level elements are frozen");
        }
    }

    private static String requireModId(String modId) {
        Objects.requireNonNull(modId, "modId");
        // " mymod " becomes "mymod", and an all-whitespace id trims to empty and is rejected.
        String normalized = modId.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Managed HUD layout mod id must not be blank");
        }
        return normalized;
    }
}
