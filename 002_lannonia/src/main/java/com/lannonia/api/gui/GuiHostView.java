/*
 * Serves as the base for a retained GUI host: a content root plus a separate overlay root holding
 * popup, drag, toast and devtools layers, along with style sheets and the latest render report and
 * statistics. Subclasses add their content in buildHost, which ensureBuilt runs once after
 * clearing the root and the layers; lookups, dialogs and toasts call ensureBuilt first.
 * resolveModernStyles runs the style resolver over both roots only when the trees' invalidation
 * generation, or the identity or revision of any style sheet, differs from the last pass. Render
 * results come back through publishRenderCompilation.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiSoftwareCursor;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Base for retained GUI hosts: a content root, overlay layers, style sheets and render state. */
abstract class GuiHostView {
    private final ContainerComponent root;
    private final ContainerComponent popupLayer;
    private final ContainerComponent dragLayer;
    private final ContainerComponent toastLayer;
    private final ContainerComponent devtoolsLayer;
    /**
     * A separate tree from root, not a child of it. Lookups and style resolution visit the two
     * trees one after the other.
     */
    private final ContainerComponent overlayRoot;
    /**
     * Bound to toastLayer, so the toasts it shows and clears live only in that layer.
     */
    private final GuiToastController toastController;
    private final GuiViewTransition viewTransition;
    private final List<GuiStyleSheet> styleSheets = new ArrayList<>();
    private final ModernGuiStyleResolver modernStyleResolver = new ModernGuiStyleResolver();
    private boolean built;
    private boolean devtoolsEnabled;
    private GuiUiMode uiMode = GuiUiMode.MODERN;
    private GuiFontPolicy fontPolicy = GuiFontPolicy.RESOURCE_ONLY;
    private GuiMotionPreference motionPreference = GuiMotionPreference.SYSTEM;
    /**
     * Stays null until softwareCursorValue sets it.
     */
    private GuiSoftwareCursor softwareCursor;
    private GuiRenderCompatibilityReport renderCompatibilityReport = GuiRenderCompatibilityReport.portableBaseline();
    private GuiRenderStats renderStats = GuiRenderStats.EMPTY;
    /**
     * Long.MIN_VALUE is a sentinel that forces the next resolveModernStyles call to run.
     */
    private long resolvedStyleGeneration = Long.MIN_VALUE;
    /**
     * Records the identity and revision of each sheet, in stack order, as seen at the last
     * resolution.
     */
    private List<StyleSheetRevision> resolvedStyleSheets = List.of();

    protected GuiHostView() {
        // The root and every layer start at 1920x1080 with stack layout.
        this.root = new ContainerComponent().size(1920.0F, 1080.0F).layout(ContainerLayout.STACK);
        root.id("root");
        // The z-index rises from popups (100) to drag (300), toasts (800) and devtools (1500).
        this.popupLayer = new ContainerComponent()
                .id("popup-layer").size(1920.0F, 1080.0F).layout(ContainerLayout.STACK).zIndex(100);
        this.dragLayer = new ContainerComponent()
                .id("drag-layer").size(1920.0F, 1080.0F).layout(ContainerLayout.STACK).zIndex(300);
        this.toastLayer = new ContainerComponent()
            .id("toast-layer").size(1920.0F, 1080.0F).layout(ContainerLayout.STACK).zIndex(800);
        this.devtoolsLayer = new ContainerComponent()
            .id("devtools-layer").size(1920.0F, 1080.0F).layout(ContainerLayout.STACK).zIndex(1500);
        this.overlayRoot = new ContainerComponent()
            .id("overlay-root").size(1920.0F, 1080.0F).layout(ContainerLayout.STACK);
        this.toastController = new GuiToastController(toastLayer);
        this.viewTransition = new GuiViewTransition(this);
        // Layers are added in the same order as their z-index values rise.
        overlayRoot.add(popupLayer);
        overlayRoot.add(dragLayer);
        overlayRoot.add(toastLayer);
        overlayRoot.add(devtoolsLayer);
    }

    /** Returns the retained content root. */
    public final ContainerComponent root() {
        return root;
    }

    /**
     * Looks up a component by its ID across view content and overlay layers.
     *
     * <p>Overlay layer IDs are included. An ID found in both the content root and the
     * overlay root is rejected.</p>
     */
    public final Optional<GuiComponent<?>> findById(String id) {
        // The first lookup triggers buildHost, so IDs created by the subclass can already be
        // found.
        ensureBuilt();
        Optional<GuiComponent<?>> content = root.findById(id);
        Optional<GuiComponent<?>> overlay = overlayRoot.findById(id);
        // An ID present in both trees throws; any duplicate inside one tree is left to that
        // container's findById.
        if (content.isPresent() && overlay.isPresent()) {
            throw new IllegalStateException("Duplicate component ID across retained view roots: " + id);
        }
        return content.isPresent() ? content : overlay;
    }

    /** Looks up a component and casts it to the caller's expected retained type. */
    public final <C extends GuiComponent<?>> Optional<C> findById(String id, Class<C> componentType) {
        Objects.requireNonNull(componentType, "componentType");
        return findById(id).map(component -> {
            // A missing ID gives an empty Optional, but a component of the wrong type throws
            // ClassCastException.
            if (!componentType.isInstance(component)) {
                throw new ClassCastException(
                        "Component ID '" + id + "' is " + component.getClass().getName()
                                + ", not " + componentType.getName());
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

    /** Retained toast manager. */
    final GuiToastController toastController() {
        return toastController;
    }

    /** Retained view-transition manager. */
    public final GuiViewTransition viewTransition() {
        return viewTransition;
    }

    /** Enables the retained developer overlay for this host. Defaults to disabled. */
    public GuiHostView devtoolsEnabled(boolean devtoolsEnabled) {
        // Only stores the flag; this class never reads it.
        this.devtoolsEnabled = devtoolsEnabled;
        return this;
    }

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
        fontPolicy = Objects.requireNonNull(policy, "policy");
        return this;
    }

    public final GuiFontPolicy fontPolicy() {
        return fontPolicy;
    }

    public GuiHostView motionPreference(GuiMotionPreference preference) {
        motionPreference = Objects.requireNonNull(preference, "preference");
        return this;
    }

    public final GuiMotionPreference motionPreference() {
        return motionPreference;
    }

    final void publishRenderCompilation(GuiCompositor.Compilation compilation) {
        // Replaces the report and the stats together, so the two always describe the same
        // compilation.
        renderCompatibilityReport = compilation.report();
        renderStats = compilation.stats();
    }

    /** Selects the modern or legacy UI mode; switching to legacy clears the modern style trees. */
    public GuiHostView uiMode(GuiUiMode uiMode) {
        GuiUiMode next = Objects.requireNonNull(uiMode, "uiMode");
        // Setting the current mode again does nothing. A real switch resets the sentinels so the
        // next modern pass resolves from scratch.
        if (this.uiMode != next) {
            this.uiMode = next;
            resolvedStyleGeneration = Long.MIN_VALUE;
            resolvedStyleSheets = List.of();
            if (next == GuiUiMode.LEGACY) {
                root.clearModernStyleTree();
                overlayRoot.clearModernStyleTree();
            }
        }
        return this;
    }

    public final GuiUiMode uiMode() {
        return uiMode;
    }

    /** Adds a retained style sheet. */
    public GuiHostView styleSheet(GuiStyleSheet styleSheet) {
        // Order is kept and duplicates are allowed. Any change in size or order makes the next
        // style check fail and triggers a re-resolve.
        styleSheets.add(Objects.requireNonNull(styleSheet, "styleSheet"));
        return this;
    }

    /** Removes a retained style sheet. */
    public final boolean removeStyleSheet(GuiStyleSheet styleSheet) {
        // Removes only the first matching entry.
        return styleSheets.remove(styleSheet);
    }

    /** Removes every retained style sheet. */
    public final void clearStyleSheets() {
        styleSheets.clear();
    }

    /** Returns an immutable snapshot of this host's retained style sheet stack. */
    public final List<GuiStyleSheet> styleSheets() {
        return List.copyOf(styleSheets);
    }

    /** Shows a dialog inside the popup layer of this host. */
    public final void showDialog(DialogModalComponent dialog) {
        ensureBuilt();
        // Building first stops a later ensureBuilt from clearing the popup layer on the first
        // build and losing this dialog.
        popupLayer.add(dialog);
    }

    /** Removes a dialog previously shown through {@link #showDialog(DialogModalComponent)}. */
    public final void closeDialog(DialogModalComponent dialog) {
        // Does not call ensureBuilt, because closing needs nothing to be built.
        popupLayer.remove(dialog);
    }

    /** Shows a retained toast in the toast layer and returns its lifetime handle. */
    public final ToastHandle showToast(ToastComponent toast) {
        ensureBuilt();
        return toastController.show(toast);
    }

    /** Removes every toast owned by this host. */
    public final void clearToasts() {
        toastController.clear();
    }

    /** Adds this host's controls; called once by {@link #ensureBuilt()}. */
    protected abstract void buildHost();

    public void tick() {}

    /** Called when the host closes; does nothing by default. */
    public void onClose() {}

    public final void ensureBuilt() {
        if (built) return;
        // Every layer is emptied before buildHost, so the build starts from blank trees. built is
        // set only after buildHost returns, so a build that throws is retried from a cleared
        // state.
        root.clearChildren();
        popupLayer.clearChildren();
        dragLayer.clearChildren();
        toastController.clear();
        devtoolsLayer.clearChildren();
        buildHost();
        built = true;
    }

    /** Drops transient overlays: popups, drag items, toasts and devtools content. */
    final void clearTransientState() {
        // Performs the same clearing as ensureBuilt, but keeps the content root and the built
        // flag.
        popupLayer.clearChildren();
        dragLayer.clearChildren();
        toastController.clear();
        devtoolsLayer.clearChildren();
    }

    /** Resolves modern styles only when host, retained-tree, or style-sheet state changed. */
    final boolean resolveModernStyles() {
        // Outside modern mode nothing is resolved and the result is false.
        if (uiMode != GuiUiMode.MODERN) return false;
        long styleGeneration = modernStyleTreeGeneration();
        boolean revisionsCurrent = styleSheetRevisionsCurrent();
        if (styleGeneration == resolvedStyleGeneration && revisionsCurrent) return false;
        modernStyleResolver.resolve(root, styleSheets);
        modernStyleResolver.resolve(overlayRoot, styleSheets);
        // The generation is read again after both passes, so any bump made while resolving is
        // recorded as already resolved.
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

    final void resetModernStyleCounters() {
        modernStyleResolver.resetCounters();
    }

    private boolean styleSheetRevisionsCurrent() {
        // A different count, a different sheet at any index, or a newer revision all count as
        // stale.
        if (styleSheets.size() != resolvedStyleSheets.size()) return false;
        for (int index = 0; index < styleSheets.size(); index++) {
            GuiStyleSheet sheet = styleSheets.get(index);
            StyleSheetRevision resolved = resolvedStyleSheets.get(index);
            if (sheet != resolved.styleSheet() || sheet.revision() != resolved.revision()) return false;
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

    private long modernStyleTreeGeneration() {
        // Folds the two roots into one generation value by taking the larger of the two.
        return Math.max(root.modernSubtreeStyleInvalidationGeneration(),
                overlayRoot.modernSubtreeStyleInvalidationGeneration());
    }

    /**
     * Pairs a sheet with the revision it had when it was resolved, so a later edit to the same
     * sheet can be spotted.
     */
    private record StyleSheetRevision(GuiStyleSheet styleSheet, long revision) {}
}
