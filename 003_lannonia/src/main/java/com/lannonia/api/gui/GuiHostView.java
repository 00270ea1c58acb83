/*
 * Base for platform-hosted views: it owns a content root and a separate overlay root holding
 * popup, drag, toast and devtools layers, and fills the content lazily through buildHost the first
 * time ensureBuilt runs. Id lookups search both roots after building. Modern style resolution is
 * skipped unless the roots' combined invalidation generation or the registered sheets' identities
 * or revisions changed since the last pass. Each pass or mode change bumps a generation counter
 * for the compositor, and render and cache statistics are stored as callers publish them.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiSoftwareCursor;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Host-internal retained view that contains platform integration hooks. Applications use {@link GuiView}. */
abstract class GuiHostView {
    /**
     * The root and every layer start at 1920 by 1080 and follow the canvas only after
     * synchronizeCanvas.
     */
    private final ContainerComponent root = new ContainerComponent()
        .size(1920, 1080)
        .layout(ContainerLayout.STACK);
    /**
     * Layer z-indexes rise from popups (100) through drag (300) and toasts (800) to devtools
     * (1500).
     */
    private final ContainerComponent popupLayer = (ContainerComponent) new ContainerComponent()
        .id("popup-layer").size(1920, 1080).layout(ContainerLayout.STACK).zIndex(100);
    private final ContainerComponent dragLayer = (ContainerComponent) new ContainerComponent()
        .id("drag-layer").size(1920, 1080).layout(ContainerLayout.STACK).zIndex(300);
    private final ContainerComponent toastLayer = (ContainerComponent) new ContainerComponent()
        .id("toast-layer").size(1920, 1080).layout(ContainerLayout.STACK).zIndex(800);
    private final ContainerComponent devtoolsLayer = (ContainerComponent) new ContainerComponent()
        .id("devtools-layer").size(1920, 1080).layout(ContainerLayout.STACK).zIndex(1500);
    /**
     * overlayRoot is a tree of its own beside root, holding only the four layers added in the
     * constructor.
     */
    private final ContainerComponent overlayRoot = (ContainerComponent) new ContainerComponent()
        .id("overlay-root").size(1920, 1080).layout(ContainerLayout.STACK);
    /**
     * The controller is given toastLayer, and clearing toasts in this class always goes through
     * it.
     */
    private final GuiToastController toastController = new GuiToastController(toastLayer);
    private final GuiViewTransition viewTransition = new GuiViewTransition(this);
    private final List<GuiStyleSheet> styleSheets = new ArrayList<>();
    private final ModernGuiStyleResolver modernStyleResolver = new ModernGuiStyleResolver();
    /**
     * Set after buildHost returns and never reset by this class, so buildHost runs at most once
     * per successful build.
     */
    private boolean built;
    private boolean devtoolsEnabled;
    private GuiUiMode uiMode = GuiUiMode.MODERN;
    private GuiFontPolicy fontPolicy = GuiFontPolicy.RESOURCE_ONLY;
    private GuiMotionPreference motionPreference = GuiMotionPreference.SYSTEM;
    private GuiSoftwareCursor softwareCursor;
    private GuiRenderCompatibilityReport renderCompatibilityReport = GuiRenderCompatibilityReport.portableBaseline();
    private GuiRenderStats renderStats = GuiRenderStats.EMPTY;
    /**
     * Combined invalidation generation of both roots at the last resolution; Long.MIN_VALUE is
     * written here whenever styles must be treated as stale.
     */
    private long resolvedStyleGeneration = Long.MIN_VALUE;
    /**
     * Raised on each UI mode change and on each resolution pass that actually runs.
     */
    private long compositorStyleGeneration;
    private GuiCompositorCacheStats compositorCacheStats = GuiCompositorCacheStats.EMPTY;
    /**
     * Position-ordered snapshot of each registered sheet and its revision at the last resolution,
     * compared by styleSheetRevisionsCurrent.
     */
    private List<StyleSheetRevision> resolvedStyleSheets = List.of();

    protected GuiHostView() {
        root.id("root");
        overlayRoot.add(popupLayer);
        overlayRoot.add(dragLayer);
        overlayRoot.add(toastLayer);
        overlayRoot.add(devtoolsLayer);
    }

    /**
     * Returns the retained component root.
     *
     * @return retained root
     */
    public final ContainerComponent root() {
        return root;
    }

    /**
     * Finds a component by identifier.
     *
     * @param id component identifier
     * @return matching component
     */
    public final Optional<GuiComponent<?>> findById(String id) {
        // Building first lets lookups see what buildHost created. An id present in both roots
        // throws instead of picking one; otherwise a content match wins over an overlay match.
        ensureBuilt();
        Optional<GuiComponent<?>> content = root.findById(id);
        Optional<GuiComponent<?>> overlay = overlayRoot.findById(id);
        if (content.isPresent() && overlay.isPresent()) {
            throw new IllegalStateException("Duplicate component ID across retained view roots: " + id);
        }
        return content.isPresent() ? content : overlay;
    }

    /**
     * Finds and type-checks a component by identifier.
     *
     * @param id component identifier
     * @param componentType required component type
     * @param <C> component type
     * @return matching component
     */
    public final <C extends GuiComponent<?>> Optional<C> findById(String id, Class<C> componentType) {
        Objects.requireNonNull(componentType, "componentType");
        // A missing id stays empty, but a match of the wrong type throws ClassCastException rather
        // than being filtered out.
        return findById(id).map(component -> {
            if (!componentType.isInstance(component)) {
                throw new ClassCastException("Component ID '" + id + "' is "
                        + component.getClass().getName() + ", not " + componentType.getName());
            }
            return componentType.cast(component);
        });
    }

    final ContainerComponent overlayRoot() {
        return overlayRoot;
    }

    final ContainerComponent popupLayer() {
        return popupLayer;
    }

    final ContainerComponent dragLayer() {
        return dragLayer;
    }

    final ContainerComponent devtoolsLayer() {
        return devtoolsLayer;
    }

    final GuiToastController toastController() {
        return toastController;
    }

    /**
     * Resizes both roots and all four layers; dialogs in the popup layer and devtools overlays are
     * resized too, while other layer children keep their own sizes.
     */
    final void synchronizeCanvas(float width, float height) {
        root.size(width, height);
        overlayRoot.size(width, height);
        popupLayer.size(width, height);
        dragLayer.size(width, height);
        toastLayer.size(width, height);
        devtoolsLayer.size(width, height);
        for (GuiComponent<?> popup : popupLayer.childView()) {
            if (popup instanceof DialogModalComponent dialog) {
                dialog.synchronizeCanvas(width, height);
            }
        }
        for (GuiComponent<?> overlay : devtoolsLayer.childView()) {
            if (overlay instanceof GuiDevtoolsOverlay) {
                overlay.size(width, height);
            }
        }
    }

    /**
     * Returns the per-view transition coordinator.
     *
     * @return view transition engine
     */
    public final GuiViewTransition viewTransition() {
        return viewTransition;
    }

    /**
     * Enables or disables the devtools overlay.
     *
     * @param devtoolsEnabled whether devtools should be shown
     * @return this view for chaining
     */
    public GuiHostView devtoolsEnabled(boolean devtoolsEnabled) {
        // Only records the flag; no overlay is added or removed here.
        this.devtoolsEnabled = devtoolsEnabled;
        return this;
    }

    /**
     * Returns whether the devtools overlay is enabled.
     *
     * @return whether devtools are enabled
     */
    public final boolean devtoolsEnabled() {
        return devtoolsEnabled;
    }

    final GuiSoftwareCursor softwareCursor() {
        return softwareCursor;
    }

    final void softwareCursorValue(GuiSoftwareCursor softwareCursor) {
        this.softwareCursor = softwareCursor;
    }

    public final GuiRenderCompatibilityReport renderCompatibilityReport() {
        return renderCompatibilityReport;
    }

    public final GuiRenderStats renderStats() {
        return renderStats;
    }

    public GuiHostView fontPolicy(GuiFontPolicy policy) {
        this.fontPolicy = Objects.requireNonNull(policy, "policy");
        return this;
    }

    public final GuiFontPolicy fontPolicy() {
        return fontPolicy;
    }

    public GuiHostView motionPreference(GuiMotionPreference preference) {
        this.motionPreference = Objects.requireNonNull(preference, "preference");
        return this;
    }

    public final GuiMotionPreference motionPreference() {
        return motionPreference;
    }

    /**
     * Report and stats are taken from the same compilation, so they stay paired.
     */
    final void publishRenderCompilation(GuiCompositor.Compilation compilation) {
        this.renderCompatibilityReport = compilation.report();
        this.renderStats = compilation.stats();
    }

    public GuiHostView uiMode(GuiUiMode uiMode) {
        GuiUiMode next = Objects.requireNonNull(uiMode, "uiMode");
        // Setting the current mode again changes nothing and bumps no generation.
        if (this.uiMode != next) {
            this.uiMode = next;
            // Forgets the last resolution, so the next resolveModernStyles compares against
            // cleared state.
            resolvedStyleGeneration = Long.MIN_VALUE;
            resolvedStyleSheets = List.of();
            // Switching to LEGACY drops the modern style data from both trees; in every mode
            // change both trees are marked dirty for computed style, intrinsic size and layout.
            if (next == GuiUiMode.LEGACY) {
                root.clearModernStyleTree();
                overlayRoot.clearModernStyleTree();
            }
            root.invalidateModernStyle("GUI runtime mode changed", GuiDirtyCategory.COMPUTED_STYLE,
                    GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
            overlayRoot.invalidateModernStyle("GUI runtime mode changed", GuiDirtyCategory.COMPUTED_STYLE,
                    GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
            compositorStyleGeneration += 1;
        }
        return this;
    }

    public final GuiUiMode uiMode() {
        return uiMode;
    }

    /**
     * Appends a modern style sheet to the host-wide cascade.
     *
     * @param styleSheet typed style sheet
     * @return this view for chaining
     */
    public GuiHostView styleSheet(GuiStyleSheet styleSheet) {
        // Sheets keep registration order and the same instance may be added more than once; the
        // next resolveModernStyles sees the change through the sheet count and identities.
        styleSheets.add(Objects.requireNonNull(styleSheet, "styleSheet"));
        return this;
    }

    /**
     * Removes one previously registered modern style sheet.
     *
     * @param styleSheet typed style sheet instance
     * @return whether the style sheet was removed
     */
    public final boolean removeStyleSheet(GuiStyleSheet styleSheet) {
        // Removes the first entry equal to the argument; the shorter list fails the revision check
        // at the next resolution.
        return styleSheets.remove(styleSheet);
    }

    /** Removes every registered modern style sheet. */
    public final void clearStyleSheets() {
        styleSheets.clear();
    }

    public final List<GuiStyleSheet> styleSheets() {
        // Returns an unmodifiable copy, so later registrations do not show in it.
        return List.copyOf(styleSheets);
    }

    /**
     * Shows a modal dialog in the reserved popup layer.
     *
     * @param dialog dialog component
     */
    public final void showDialog(DialogModalComponent dialog) {
        ensureBuilt();
        // The dialog is sized to the current root canvas before it enters the popup layer.
        dialog.synchronizeCanvas(root.width(), root.height());
        popupLayer.add(dialog);
    }

    /**
     * Closes a modal dialog.
     *
     * @param dialog dialog component
     */
    public final void closeDialog(DialogModalComponent dialog) {
        // Unlike showDialog, this does not build the view first.
        popupLayer.remove(dialog);
    }

    /**
     * Shows a host-layer toast.
     *
     * @param toast toast request
     * @return toast handle
     */
    public final ToastHandle showToast(ToastComponent toast) {
        ensureBuilt();
        return toastController.show(toast);
    }

    /** Clears the toasts of the toast controller. */
    public final void clearToasts() {
        toastController.clear();
    }

    /**
     * Called by ensureBuilt after the root and layers are emptied, to populate the content.
     */
    protected abstract void buildHost();

    public void tick() {
    }

    public void onClose() {
    }

    /**
     * Clears the content root, the popup, drag and devtools layers and the toasts before building;
     * built is set only after buildHost returns, so if it throws the next call clears and builds
     * again.
     */
    public final void ensureBuilt() {
        if (built) {
            return;
        }
        root.clearChildren();
        popupLayer.clearChildren();
        dragLayer.clearChildren();
        toastController.clear();
        devtoolsLayer.clearChildren();
        buildHost();
        built = true;
    }

    /**
     * Keeps the built content and the built flag; it drops the resolver's environment, marks
     * styles stale and empties the overlay layers and toasts.
     */
    final void clearTransientState() {
        modernStyleResolver.clearEnvironment();
        resolvedStyleGeneration = Long.MIN_VALUE;
        popupLayer.clearChildren();
        dragLayer.clearChildren();
        toastController.clear();
        devtoolsLayer.clearChildren();
    }

    final boolean resolveModernStyles() {
        // Non-modern modes never resolve and report false.
        if (uiMode != GuiUiMode.MODERN) {
            return false;
        }
        // The environment is synchronized on every call, before the skip check; views that are not
        // GuiView pass a null environment.
        modernStyleResolver.synchronizeEnvironment(
                this instanceof GuiView managed ? managed.environment().orElse(null) : null,
                styleSheets,
                root,
                overlayRoot);
        long styleGeneration = modernStyleTreeGeneration();
        boolean revisionsCurrent = styleSheetRevisionsCurrent();
        // Nothing to do when neither the tree generation nor any sheet identity or revision has
        // changed since the last pass.
        if (styleGeneration == resolvedStyleGeneration && revisionsCurrent) {
            return false;
        }
        // A changed sheet list forces full resolution of both trees, as does the resolver
        // reporting that cross-root resolution is needed.
        boolean force = !revisionsCurrent
                || modernStyleResolver.requiresCrossRootResolution(styleSheets, root, overlayRoot);
        // The content root is resolved before the overlay root, with the same sheets and force
        // flag.
        modernStyleResolver.resolve(root, styleSheets, force);
        modernStyleResolver.resolve(overlayRoot, styleSheets, force);
        compositorStyleGeneration += 1;
        // The generation is read again after resolving, so the stored value matches the trees as
        // they stand after this pass; if a resolve throws, the previous record is kept.
        resolvedStyleGeneration = modernStyleTreeGeneration();
        resolvedStyleSheets = styleSheetRevisions();
        return true;
    }

    final long modernStyleResolutionPasses() {
        return modernStyleResolver.resolutionPasses();
    }

    final long modernStyleResolvedComponents() {
        return modernStyleResolver.resolvedComponents();
    }

    final long modernCompositorStyleGeneration() {
        return compositorStyleGeneration;
    }

    public final GuiCompositorCacheStats compositorCacheStats() {
        return compositorCacheStats;
    }

    /**
     * Rejects null, unlike publishRenderCompilation which stores what the compilation returns.
     */
    final void publishCompositorCacheStats(GuiCompositorCacheStats stats) {
        compositorCacheStats = Objects.requireNonNull(stats, "stats");
    }

    final long modernStyleVisitedComponents() {
        return modernStyleResolver.visitedComponents();
    }

    /**
     * Delegates to the resolver, whose counters the three getters above read.
     */
    final void resetModernStyleCounters() {
        modernStyleResolver.resetCounters();
    }

    /**
     * Compares position by position by instance identity and revision, so reordering, replacing or
     * editing a sheet all count as changes.
     */
    private boolean styleSheetRevisionsCurrent() {
        if (styleSheets.size() != resolvedStyleSheets.size()) {
            return false;
        }
        for (int index = 0; index < styleSheets.size(); index++) {
            GuiStyleSheet sheet = styleSheets.get(index);
            StyleSheetRevision resolved = resolvedStyleSheets.get(index);
            if (sheet != resolved.styleSheet() || sheet.revision() != resolved.revision()) {
                return false;
            }
        }
        return true;
    }

    private List<StyleSheetRevision> styleSheetRevisions() {
        ArrayList<StyleSheetRevision> revisions = new ArrayList<>(styleSheets.size());
        for (GuiStyleSheet styleSheet : styleSheets) {
            revisions.add(new StyleSheetRevision(styleSheet, styleSheet.revision()));
        }
        return List.copyOf(revisions);
    }

    /**
     * Collapses both roots' invalidation generations into one value by taking the larger.
     */
    private long modernStyleTreeGeneration() {
        return Math.max(
                root.modernSubtreeStyleInvalidationGeneration(),
                overlayRoot.modernSubtreeStyleInvalidationGeneration());
    }

    /**
     * Pairs a sheet instance with the revision it had when recorded.
     */
    private record StyleSheetRevision(GuiStyleSheet styleSheet, long revision) { }
}
