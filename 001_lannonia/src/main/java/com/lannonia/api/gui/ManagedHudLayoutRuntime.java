/*
 * Runs a ManagedHudLayout on the HUD: for each declared element it builds an ElementRuntime around
 * a shell component, starting from the saved placement for that element's id or else the element's
 * default. Each ElementRuntime pushes its placement's position, scale, layer, visibility and
 * opacity multipliers onto the shell, resolves modern styles, and lays out and renders the tree in
 * a design-sized screen space. While the owner's editorOpen flag is set, normal rendering is
 * skipped, and placement or visibility changes sync shells in editing mode. Changing a placement
 * with persist saves the placements of every element that differs from its default.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.HudPlacementTheme;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ManagedHudLayoutRuntime {
    private final ManagedHudLayout layout;
    private final List<ElementRuntime> elements = new ArrayList<>();
    /**
     * Read-only view over the live element list, handed out by elements().
     */
    private final List<ElementRuntime> elementsView = Collections.unmodifiableList(elements);
    private final HudPlacementScreenView placementView;
    private boolean editorOpen;

    public ManagedHudLayoutRuntime(ManagedHudLayout layout) {
        this.layout = layout;
        // Saved entries whose id matches no declared element are never read, and because
        // persistPlacements writes only current elements, they are not carried into the next save.
        Map<String, HudPlacement> savedPlacements = new LinkedHashMap<>(HudLayoutStorage.load(layout.modId()));
        int declarationIndex = 0;
        for (HudLayoutElement element : layout.elements()) {
            HudWidgetValidator.validateComponentTree(element.root());
            HudPlacement placement = savedPlacements.getOrDefault(element.id(), element.defaultPlacement());
            elements.add(new ElementRuntime(this, element, placement, declarationIndex++));
        }
        this.placementView = new HudPlacementScreenView(this);
    }

    public String modId() {
        return layout.modId();
    }

    public HudPlacementTheme placementTheme() {
        return layout.placementTheme();
    }

    public List<ElementRuntime> elements() {
        return elementsView;
    }

    public HudPlacementScreenView placementView() {
        return placementView;
    }

    public boolean editorOpen() {
        return editorOpen;
    }

    void editorOpen(boolean editorOpen) {
        this.editorOpen = editorOpen;
    }

    void persistPlacements() {
        Map<String, HudPlacement> customized = new LinkedHashMap<>();
        // Only placements that differ from their element's default are saved, so an element left
        // at or reset to its default loads its default next time.
        for (ElementRuntime element : elements) {
            if (element.customized()) {
                customized.put(element.id(), element.currentPlacement());
            }
        }
        HudLayoutStorage.save(layout.modId(), customized);
    }

    public static final class ElementRuntime {
        private final ManagedHudLayoutRuntime owner;
        private final HudLayoutElement element;
        private final HudLayoutElementShell shell;
        private final HudScreenSpace screenSpace = new HudScreenSpace();
        private final GuiOverlayController overlays = new GuiOverlayController(new ContainerComponent());
        private final long startNanoTime = System.nanoTime();
        private final ModernGuiStyleResolver modernStyleResolver = new ModernGuiStyleResolver();
        private final int declarationIndex;
        /**
         * Opacity bookkeeping keyed by component identity: baseOpacities holds each component's
         * own opacity before placement multipliers, appliedOpacities the value this runtime last
         * wrote, and liveOpacityComponents the components reached in the latest pass, used to drop
         * entries for components no longer in the tree.
         */
        private final IdentityHashMap<GuiComponent<?>, Float> baseOpacities = new IdentityHashMap<>();
        private final IdentityHashMap<GuiComponent<?>, Float> appliedOpacities = new IdentityHashMap<>();
        private final IdentityHashMap<GuiComponent<?>, Boolean> liveOpacityComponents = new IdentityHashMap<>();
        private HudPlacement currentPlacement;
        private boolean editorVisible = true;

        private ElementRuntime(ManagedHudLayoutRuntime owner, HudLayoutElement element, HudPlacement startingPlacement, int declarationIndex) {
            this.owner = owner;
            this.element = element;
            this.shell = new HudLayoutElementShell(element);
            this.currentPlacement = startingPlacement;
            this.declarationIndex = declarationIndex;
            // Placement and opacity are applied to the shell before its animation tree is reset.
            this.syncShell(false);
            shell.resetAnimationTree();
        }

        public String id() {
            return element.id();
        }

        public int layer() {
            return element.layer();
        }

        public int declarationIndex() {
            return declarationIndex;
        }

        public HudLayoutElementShell shell() {
            return shell;
        }

        public HudLayoutElement element() {
            return element;
        }

        public HudPlacement currentPlacement() {
            return currentPlacement;
        }

        public boolean customized() {
            // Relies on HudPlacement equality, so a placement moved back to exactly the default
            // counts as not customized.
            return !currentPlacement.equals(element.defaultPlacement());
        }

        public void currentPlacement(HudPlacement placement, boolean persist) {
            this.currentPlacement = placement;
            syncShell(owner.editorOpen());
            if (persist) {
                owner.persistPlacements();
            }
        }

        public void resetToDefault(boolean persist) {
            currentPlacement(element.defaultPlacement(), persist);
        }

        public void editorVisible(boolean editorVisible) {
            this.editorVisible = editorVisible;
            syncShell(owner.editorOpen());
        }

        public boolean editorVisible() {
            return editorVisible;
        }

        public void tick() {
            shell.tickTree();
            resolveModernStyles();
        }

        public void render(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
            // While the editor is open this element draws nothing through this path.
            if (owner.editorOpen()) {
                return;
            }
            // Resyncing every frame reapplies placement and opacity multipliers and picks up
            // opacity changes made to components since the last frame.
            syncShell(false);
            screenSpace.update(guiWidth, guiHeight);
            // Seconds since this runtime was created, used as the clock for frame preparation and
            // rendering.
            double timeSeconds = (System.nanoTime() - startNanoTime) / 1_000_000_000.0D;
            GuiRenderContext context = new GuiRenderContext(graphics, screenSpace, timeSeconds, overlays, 0.0F, 0.0F);
            resolveModernStyles();
            shell.prepareFrameTree(timeSeconds);
            shell.layoutAbsolute(context, new GuiBox(0.0F, 0.0F, screenSpace.designWidth(), screenSpace.designHeight()));
            // With null graphics, layout and rendering still run, but nothing is submitted to the
            // effect backend.
            if (graphics != null) {
                GuiEffectBackend.submit(GuiCompositor.compile(screenSpace, shell));
            }
            shell.renderTree(context);
        }

        void syncShell(boolean editing) {
            applyOpacityOverrides();
            // TOP_LEFT anchoring makes the placement's x and y a plain offset from the parent's
            // top-left corner.
            shell.anchor(GuiAnchor.TOP_LEFT);
            shell.position(currentPlacement.x(), currentPlacement.y());
            shell.zIndex(element.layer());
            shell.scaleFactor(currentPlacement.scale());
            shell.editing(editing);
            // While editing, visibility follows the editor toggle instead of the element's own
            // flag.
            shell.visible(editing ? editorVisible : element.visible());
            shell.outlineColor(owner.placementTheme().elementOutlineColor());
        }

        private void applyOpacityOverrides() {
            liveOpacityComponents.clear();
            applyOpacityRecursive(element.root());
            // Pruning runs after the walk, so entries for components removed from the tree do not
            // linger.
            baseOpacities.keySet().removeIf(component -> !liveOpacityComponents.containsKey(component));
            appliedOpacities.keySet().removeIf(component -> !liveOpacityComponents.containsKey(component));
        }

        private void resolveModernStyles() {
            if (element.uiMode() == GuiUiMode.MODERN) {
                modernStyleResolver.resolve(element.root(), element.styleSheets());
            } else {
                element.root().clearModernStyleTree();
            }
        }

        private void applyOpacityRecursive(GuiComponent<?> component) {
            liveOpacityComponents.put(component, Boolean.TRUE);
            float currentOpacity = component.style().opacity;
            Float lastApplied = appliedOpacities.get(component);
            Float storedBase = baseOpacities.get(component);
            // The stored base is kept only while the component still shows the opacity this
            // runtime last applied, within 0.0001; if something else changed it, the current value
            // becomes the new base. Example: base 0.8 with contentOpacity 0.5 applies 0.4; the
            // next pass reads 0.4, which matches, and applies 0.8 × 0.5 again instead of
            // compounding to 0.2. If the component was set to 1.0 in between, 1.0 becomes the base
            // and 0.5 is applied.
            float baseOpacity = storedBase != null && (lastApplied == null || !(Math.abs(currentOpacity - lastApplied) > 0.0001F))
                    ? storedBase : currentOpacity;
            baseOpacities.put(component, baseOpacity);
            // Text components take the placement's textOpacity; every other component takes
            // contentOpacity.
            float multiplier = component instanceof TextComponent
                    ? currentPlacement.textOpacity() : currentPlacement.contentOpacity();
            float appliedOpacity = baseOpacity * multiplier;
            component.opacity(appliedOpacity);
            appliedOpacities.put(component, appliedOpacity);
            for (GuiComponent<?> child : component.childView()) {
                applyOpacityRecursive(child);
            }
        }

        int trackedOpacityComponentCount() {
            return baseOpacities.size();
        }

        float clampX(float proposedX, float shellWidth, float parentWidth) {
            // The upper bound never drops below 0, so a shell wider than its parent pins to x = 0.
            // Example: proposed 350, shell 100, parent 400 gives 300; with a 500-wide shell it
            // gives 0.
            return clamp(proposedX, 0.0F, Math.max(0.0F, parentWidth - shellWidth));
        }

        float clampY(float proposedY, float shellHeight, float parentHeight) {
            return clamp(proposedY, 0.0F, Math.max(0.0F, parentHeight - shellHeight));
        }

        /**
         * Bounds are the proposed position and the shell size; the parent size does not affect the
         * result.
         */
        GuiBox absoluteBounds(float proposedX, float proposedY, float shellWidth, float shellHeight, float parentWidth, float parentHeight) {
            return new GuiBox(proposedX, proposedY, shellWidth, shellHeight);
        }

        /**
         * The offset equals the absolute left edge, and offsetYForAbsoluteTop does the same for
         * the top.
         */
        float offsetXForAbsoluteLeft(float absoluteLeft, float shellWidth, float parentWidth) {
            return absoluteLeft;
        }

        float offsetYForAbsoluteTop(float absoluteTop, float shellHeight, float parentHeight) {
            return absoluteTop;
        }

        RenderColor outlineColor(boolean selected) {
            RenderColor base = owner.placementTheme().elementOutlineColor();
            // Unselected elements use the theme outline color at alpha 140.
            return selected ? base : base.withAlpha(140);
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
