/*
 * Creates one ElementRuntime for each HUD element declared by a ManagedHudLayout. Each element
 * starts at its saved placement for its id, or at its default placement when nothing is saved.
 * Each element runtime copies its placement onto a HudLayoutElementShell and pushes opacity
 * multipliers down its component tree. In MODERN mode it also resolves style sheets. Rendering
 * re-prepares, re-lays-out and recompiles the shell only when generation counters, epochs or the
 * GUI size show a change. Placement edits can save the customized placements back to
 * HudLayoutStorage. Closing cannot be undone: it clears caches and gives back opacity ownership,
 * and later tick, render and sync calls return at once.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.HudPlacementTheme;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Runtime for one managed HUD layout declaration. */
public final class ManagedHudLayoutRuntime implements AutoCloseable {

    private final ManagedHudLayout layout;
    private final List<ElementRuntime> elements = new ArrayList<>();
    /**
     * A read-only view of the live list, so callers cannot add or remove elements.
     */
    private final List<ElementRuntime> elementsView = Collections.unmodifiableList(elements);
    private final HudPlacementScreenView placementView;
    private boolean editorOpen;
    private boolean closed;

    public ManagedHudLayoutRuntime(ManagedHudLayout layout) {
        this.layout = layout;
        // Saved placements are looked up by element id; an id with no saved entry falls back to
        // the element's default.
        Map<String, HudPlacement> savedPlacements =
                new LinkedHashMap<>(HudLayoutStorage.load(layout.modId()));
        int declarationIndex = 0;
        for (HudLayoutElement element : layout.elements()) {
            // Each element's component tree is checked before its runtime is created.
            HudWidgetValidator.validateComponentTree(element.root());
            HudPlacement placement = savedPlacements.getOrDefault(
                    element.id(), element.defaultPlacement());
            // declarationIndex counts from 0 in declaration order.
            elements.add(new ElementRuntime(this, element, placement, declarationIndex++));
        }
        // Created last, so it is built once every element runtime exists.
        placementView = new HudPlacementScreenView(this);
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

    @Override
    public void close() {
        // Safe to call twice; the second call does nothing.
        if (closed) {
            return;
        }
        closed = true;
        for (ElementRuntime element : elements) {
            element.compositorCache.clear();
            element.modernStyleResolver.clearEnvironment();
            element.releasePlacementOpacity();
        }
    }

    public boolean editorOpen() {
        return editorOpen;
    }

    /**
     * While true, render draws nothing, and syncShell uses the editor's own visibility flag.
     */
    void editorOpen(boolean editorOpen) {
        this.editorOpen = editorOpen;
    }

    /**
     * Only placements that differ from the default are written, so an element reset to its default
     * drops out of storage. For example, if one of three elements was moved, the saved map has one
     * entry.
     */
    void persistPlacements() {
        Map<String, HudPlacement> customized = new LinkedHashMap<>();
        for (ElementRuntime element : elements) {
            if (element.customized()) {
                customized.put(element.id(), element.currentPlacement());
            }
        }
        HudLayoutStorage.save(layout.modId(), customized);
    }

    /** Runtime state for one mounted element in a managed layout. */
    public static final class ElementRuntime {

        private final ManagedHudLayoutRuntime owner;
        private final HudLayoutElement element;
        private final HudLayoutElementShell shell;
        private final HudScreenSpace screenSpace = new HudScreenSpace();
        private final GuiOverlayController overlays = new GuiOverlayController(
                new ContainerComponent());
        private final long startNanoTime = System.nanoTime();
        private final ModernGuiStyleResolver modernStyleResolver = new ModernGuiStyleResolver();
        private final GuiCompositorCache compositorCache = new GuiCompositorCache();
        /**
         * A snapshot of no root, passed as the overlay argument to every compile.
         */
        private static final GuiCompositorCache.RootSnapshot NO_OVERLAY =
                GuiCompositorCache.RootSnapshot.capture(null, 0L, 0L);
        private final int declarationIndex;
        /**
         * Both identity maps serve as identity sets. This one holds every component this runtime
         * has stamped with opacity; the next holds those reached by the latest traversal.
         */
        private final IdentityHashMap<GuiComponent<?>, Boolean> opacityComponents =
                new IdentityHashMap<>();
        private final IdentityHashMap<GuiComponent<?>, Boolean> liveOpacityComponents =
                new IdentityHashMap<>();
        private HudPlacement currentPlacement;
        private boolean editorVisible = true;
        /**
         * Long.MIN_VALUE works as a "never done" marker, so the first comparison against a real
         * generation does not match.
         */
        private long resolvedStyleGeneration = Long.MIN_VALUE;
        private long preparedGeneration = Long.MIN_VALUE;
        private long layoutGeneration = Long.MIN_VALUE;
        private long preparedStyleEpoch = Long.MIN_VALUE;
        /**
         * Raised on a placement change, a uiMode change or a style resolve. Render compares it
         * with preparedStyleEpoch, and compile receives it.
         */
        private long compositorStyleEpoch;
        /**
         * preparedEpoch and layoutEpoch count prepare and layout passes and are captured in the
         * root snapshot given to the compositor cache.
         */
        private long preparedEpoch;
        private long layoutEpoch;
        private GuiUiMode resolvedUiMode;
        private int layoutGuiWidth;
        private int layoutGuiHeight;
        /**
         * NaN never equals anything, so the first render always lays out.
         */
        private float layoutGuiScale = Float.NaN;
        private GuiRenderStats renderStats = GuiRenderStats.EMPTY;
        private List<StyleSheetRevision> resolvedStyleSheets = List.of();
        private boolean laidOut;
        private long opacityGeneration = Long.MIN_VALUE;
        /**
         * NaN here makes the first applyOpacityOverrides call always traverse the tree.
         */
        private float appliedContentMultiplier = Float.NaN;
        private float appliedTextMultiplier = Float.NaN;
        private long opacityTraversalCount;

        private ElementRuntime(ManagedHudLayoutRuntime owner, HudLayoutElement element,
                HudPlacement startingPlacement,
                int declarationIndex) {
            this.owner = owner;
            this.element = element;
            this.shell = new HudLayoutElementShell(element);
            this.currentPlacement = startingPlacement;
            this.declarationIndex = declarationIndex;
            // Copies the starting placement onto the shell outside editing mode before the
            // animation tree is reset.
            syncShell(false);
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
            return !currentPlacement.equals(element.defaultPlacement());
        }

        public void currentPlacement(HudPlacement placement, boolean persist) {
            Objects.requireNonNull(placement, "placement");
            // The epoch rises only on a real change, but the shell is re-synced in both cases.
            if (!currentPlacement.equals(placement)) {
                compositorStyleEpoch++;
            }
            currentPlacement = placement;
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
            // The flag only affects visibility while the editor is open.
            syncShell(owner.editorOpen());
        }

        public boolean editorVisible() {
            return editorVisible;
        }

        public void tick() {
            if (owner.closed) {
                return;
            }
            shell.tickTree();
            resolveModernStyles();
        }

        public void render(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight,
                DeltaTracker deltaTracker) {
            // Draws nothing when closed, while the editor is open, or when either GUI dimension is
            // zero or negative.
            if (owner.closed || owner.editorOpen() || guiWidth <= 0 || guiHeight <= 0) {
                return;
            }

            // Synced with editing false, since render only runs when the editor is closed.
            syncShell(false);
            screenSpace.update(guiWidth, guiHeight);
            double timeSeconds = GuiAnimationTime.elapsedSeconds(startNanoTime);
            GuiRenderContext context = new GuiRenderContext(graphics, screenSpace,
                    timeSeconds, overlays, 0F, 0F);
            resolveModernStyles();
            applyOpacityOverrides();
            long generation = shell.modernSubtreeInvalidationGeneration();
            // Re-prepares when the subtree generation or style epoch changed, or when any
            // component in the tree is animating or requests frame preparation. The generation is
            // read after preparing, because preparing may change it.
            if (preparedGeneration != generation
                    || preparedStyleEpoch != compositorStyleEpoch
                    || framePreparationActive(shell)) {
                shell.prepareFrameTree(timeSeconds);
                preparedGeneration = shell.modernSubtreeInvalidationGeneration();
                preparedStyleEpoch = compositorStyleEpoch;
                preparedEpoch++;
            }
            generation = shell.modernSubtreeInvalidationGeneration();
            // MODERN elements ask the shell whether layout is dirty; other modes compare the
            // stored layout generation.
            boolean layoutDirty = element.uiMode() == GuiUiMode.MODERN
                    ? shell.requiresModernLayoutTree()
                    : layoutGeneration != generation;
            // Lays out into a design-space box when there is no earlier layout, the layout is
            // dirty, a layout animation is running, or the GUI width, height or scale changed
            // since the last layout.
            if (!laidOut || layoutDirty
                    || shell.layoutAnimationActiveTree()
                    || layoutGuiWidth != guiWidth
                    || layoutGuiHeight != guiHeight
                    || layoutGuiScale != context.guiScale) {
                shell.layoutAbsolute(
                        context,
                        new GuiBox(0F, 0F, screenSpace.designWidth(),
                                screenSpace.designHeight()));
                shell.clearModernLayoutDirtyTree();
                layoutGeneration = shell.modernSubtreeInvalidationGeneration();
                laidOut = true;
                layoutGuiWidth = guiWidth;
                layoutGuiHeight = guiHeight;
                layoutGuiScale = context.guiScale;
                layoutEpoch++;
            }
            // The render graph is compiled and submitted only when there is a graphics target; the
            // shell tree is still rendered either way.
            if (graphics != null) {
                GuiEffectBackend.submit(compileRenderGraph());
            }
            shell.renderTree(context);
        }

        public GuiCompositorCacheStats compositorCacheStats() {
            return compositorCache.stats();
        }

        public GuiRenderStats renderStats() {
            return renderStats;
        }

        /**
         * Throws once the owner is closed. Otherwise it compiles through the cache with the
         * current style epoch, a snapshot of the shell and its epochs, and NO_OVERLAY, and keeps
         * the resulting stats for renderStats.
         */
        GuiCompositor.Compilation compileRenderGraph() {
            if (owner.closed) {
                throw new IllegalStateException("Managed HUD runtime is closed");
            }
            GuiCompositor.Compilation compilation = compositorCache.compile(null, screenSpace,
                    compositorStyleEpoch,
                    GuiCompositorCache.RootSnapshot.capture(shell, preparedEpoch, layoutEpoch),
                    NO_OVERLAY);
            renderStats = compilation.stats();
            return compilation;
        }

        /**
         * Depth-first search that stops at the first component needing preparation.
         */
        private static boolean framePreparationActive(GuiComponent<?> component) {
            if (component.animationController.active()
                    || component.styleAnimationController.active()
                    || component.framePreparationRequired()) {
                return true;
            }
            for (GuiComponent<?> child : component.childView()) {
                if (framePreparationActive(child)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * In the editor, the shell is shown by the editor's visibility flag; otherwise by the
         * element's own visibility. The position is top-left anchored and the layer becomes the
         * z-index.
         */
        void syncShell(boolean editing) {
            if (owner.closed) {
                return;
            }
            applyOpacityOverrides();
            shell.anchor(GuiAnchor.TOP_LEFT);
            shell.position(currentPlacement.x(), currentPlacement.y());
            shell.zIndex(element.layer());
            shell.scaleFactor(currentPlacement.scale());
            shell.editing(editing);
            shell.visible(editing ? editorVisible : element.visible());
            shell.outlineColor(owner.placementTheme().elementOutlineColor());
        }

        private void applyOpacityOverrides() {
            // Skips the traversal when the tree generation and both multipliers are unchanged. For
            // example, contentOpacity changing from 1.0 to 0.5 forces a new pass.
            long generation = element.root().modernSubtreeInvalidationGeneration();
            if (opacityGeneration == generation
                    && appliedContentMultiplier == currentPlacement.contentOpacity()
                    && appliedTextMultiplier == currentPlacement.textOpacity()) {
                return;
            }
            opacityTraversalCount++;
            liveOpacityComponents.clear();
            applyOpacityRecursive(element.root());
            // Components stamped before but no longer reached in the tree have their opacity reset
            // and are dropped from tracking.
            opacityComponents.keySet().removeIf(component -> {
                if (liveOpacityComponents.containsKey(component)) {
                    return false;
                }
                resetPlacementOpacity(component);
                return true;
            });
            // Read again after the traversal, so the stored generation matches the tree as it
            // stands now.
            opacityGeneration = element.root().modernSubtreeInvalidationGeneration();
            appliedContentMultiplier = currentPlacement.contentOpacity();
            appliedTextMultiplier = currentPlacement.textOpacity();
        }

        long opacityTraversalCountForTests() {
            return opacityTraversalCount;
        }

        private void resolveModernStyles() {
            // A uiMode change clears every cached style, prepare and layout marker. Leaving MODERN
            // also clears the tree's modern styles and the resolver's environment.
            if (resolvedUiMode != element.uiMode()) {
                resolvedUiMode = element.uiMode();
                resolvedStyleGeneration = Long.MIN_VALUE;
                resolvedStyleSheets = List.of();
                preparedGeneration = Long.MIN_VALUE;
                laidOut = false;
                compositorStyleEpoch++;
                if (resolvedUiMode != GuiUiMode.MODERN) {
                    element.root().clearModernStyleTree();
                    modernStyleResolver.clearEnvironment();
                }
            }
            if (element.uiMode() != GuiUiMode.MODERN) {
                return;
            }
            // Resolves only when the style generation changed, or when the sheet list or any sheet
            // revision differs from the last resolve.
            long generation = element.root().modernSubtreeStyleInvalidationGeneration();
            List<GuiStyleSheet> sheets = element.styleSheets();
            boolean revisionsCurrent = styleSheetRevisionsCurrent(sheets);
            if (generation == resolvedStyleGeneration && revisionsCurrent) {
                return;
            }
            modernStyleResolver.resolve(element.root(), sheets);
            compositorStyleEpoch++;
            resolvedStyleGeneration = element.root().modernSubtreeStyleInvalidationGeneration();
            ArrayList<StyleSheetRevision> revisions = new ArrayList<>(sheets.size());
            for (GuiStyleSheet sheet : sheets) {
                revisions.add(new StyleSheetRevision(sheet, sheet.revision()));
            }
            resolvedStyleSheets = List.copyOf(revisions);
        }

        private boolean styleSheetRevisionsCurrent(List<GuiStyleSheet> sheets) {
            // Compares sheet by sheet in order, by identity and by revision number.
            if (sheets.size() != resolvedStyleSheets.size()) {
                return false;
            }
            for (int index = 0; index < sheets.size(); index++) {
                GuiStyleSheet sheet = sheets.get(index);
                StyleSheetRevision resolved = resolvedStyleSheets.get(index);
                if (sheet != resolved.styleSheet()
                        || sheet.revision() != resolved.revision()) {
                    return false;
                }
            }
            return true;
        }

        private record StyleSheetRevision(GuiStyleSheet styleSheet, long revision) {}

        /**
         * Text components take the text opacity and all others the content opacity, and each is
         * marked as owned by this runtime.
         */
        private void applyOpacityRecursive(GuiComponent<?> component) {
            liveOpacityComponents.put(component, Boolean.TRUE);
            component.hudOpacityOwner = this;
            component.hudSelfOpacity = component instanceof TextComponent
                    ? currentPlacement.textOpacity()
                    : currentPlacement.contentOpacity();
            opacityComponents.put(component, Boolean.TRUE);
            for (GuiComponent<?> child : component.childView()) {
                applyOpacityRecursive(child);
            }
        }

        int trackedOpacityComponentCount() {
            return opacityComponents.size();
        }

        private void resetPlacementOpacity(GuiComponent<?> component) {
            // Resets only components still owned by this runtime, so a component taken over by
            // another element runtime keeps that runtime's values.
            if (component.hudOpacityOwner == this) {
                component.hudSelfOpacity = 1F;
                component.hudOpacityOwner = null;
            }
        }

        /**
         * Called from close. It resets every tracked component and clears the generation, so a
         * later pass would start afresh.
         */
        private void releasePlacementOpacity() {
            for (GuiComponent<?> component : opacityComponents.keySet()) {
                resetPlacementOpacity(component);
            }
            opacityComponents.clear();
            liveOpacityComponents.clear();
            opacityGeneration = Long.MIN_VALUE;
        }

        float clampX(float proposedX, float shellWidth, float parentWidth) {
            // Keeps the shell inside the parent. With a parent width of 320 and a shell width of
            // 100, x is limited to 0..220, so 250 becomes 220. A shell wider than its parent is
            // pinned at 0.
            return clamp(proposedX, 0F, Math.max(0F, parentWidth - shellWidth));
        }

        float clampY(float proposedY, float shellHeight, float parentHeight) {
            return clamp(proposedY, 0F, Math.max(0F, parentHeight - shellHeight));
        }

        GuiBox absoluteBounds(float proposedX, float proposedY, float shellWidth,
                float shellHeight) {
            return new GuiBox(proposedX, proposedY, shellWidth, shellHeight);
        }

        RenderColor outlineColor(boolean selected) {
            RenderColor base = owner.placementTheme().elementOutlineColor();
            // An unselected element uses the theme outline color with alpha 140.
            return selected ? base : base.withAlpha(140);
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
