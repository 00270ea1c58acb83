package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiSoftwareCursor;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

abstract class GuiHostView {
    private final ContainerComponent root = new ContainerComponent().size(1920f, 1080f).layout(ContainerLayout.STACK);
    /**
     * All layers share the same 1920x1080 stack size; z-indexes order them popup (100), drag
     * (300), toast (800), devtools (1500).
     */
    private final ContainerComponent popupLayer = new ContainerComponent().id("popup-layer").size(1920f, 1080f).layout(ContainerLayout.STACK).zIndex(100);
    private final ContainerComponent dragLayer = new ContainerComponent().id("drag-layer").size(1920f, 1080f).layout(ContainerLayout.STACK).zIndex(300);
    private final ContainerComponent toastLayer = new ContainerComponent().id("toast-layer").size(1920f, 1080f).layout(ContainerLayout.STACK).zIndex(800);
    private final ContainerComponent devtoolsLayer = new ContainerComponent().id("devtools-layer").size(1920f, 1080f).layout(ContainerLayout.STACK).zIndex(1500);
    /**
     * Holds the four layers for the host's lifetime; ensureBuilt clears their children but never
     * detaches the layers.
     */
    private final ContainerComponent overlayRoot = new ContainerComponent().id("overlay-root").size(1920f, 1080f).layout(ContainerLayout.STACK);
    /**
     * Toast layer contents are cleared through this controller, never directly.
     */
    private final GuiToastController toastController = new GuiToastController(toastLayer);
    private final GuiViewTransition viewTransition = new GuiViewTransition(this);
    private final List<GuiStyleSheet> styleSheets = new ArrayList<>();
    private final ModernGuiStyleResolver modernStyleResolver = new ModernGuiStyleResolver();
    private boolean built;
    private boolean devtoolsEnabled;
    private GuiUiMode uiMode = GuiUiMode.MODERN;
    private GuiFontPolicy fontPolicy = GuiFontPolicy.RESOURCE_ONLY;
    private GuiMotionPreference motionPreference = GuiMotionPreference.SYSTEM;
    private GuiSoftwareCursor softwareCursor;
    private GuiRenderCompatibilityReport renderCompatibilityReport = GuiRenderCompatibilityReport.portableBaseline();
    private GuiRenderStats renderStats = GuiRenderStats.EMPTY;

    protected GuiHostView() {
        root.id("root");
        overlayRoot.add(popupLayer); overlayRoot.add(dragLayer); overlayRoot.add(toastLayer); overlayRoot.add(devtoolsLayer);
    }

    /** Returns the retained content root managed by this standalone view. */
    public final ContainerComponent root() {
        return root;
    }

    /** Finds a current descendant in the standalone view's content or overlay roots. */
    public final Optional<GuiComponent<?>> findById(String id) {
        // Lookup forces the first build so ids created by buildHost can be found.
        ensureBuilt();
        var inContent = root.findById(id); var inOverlay = overlayRoot.findById(id);
        // An id present in both roots is an error rather than letting one root shadow the other.
        if (inContent.isPresent() && inOverlay.isPresent()) {
            throw new IllegalStateException("Duplicate component ID across retained view roots: " + id);
        }
        return inContent.isPresent() ? inContent : inOverlay;
    }

    /** Finds a current descendant and throws if its component type differs. */
    public final <C extends GuiComponent<?>> Optional<C> findById(String id, Class<C> componentType) {
        Objects.requireNonNull(componentType, "componentType");
        return findById(id).map(component -> {
            // A type mismatch throws; only an absent id yields empty.
            if (!componentType.isInstance(component)) {
                throw new ClassCastException("Component ID '" + id + "' is " + component.getClass().getName() + ", not " + componentType.getName());
            }
            return componentType.cast(component);
        });
    }

    final ContainerComponent overlayRoot() { return overlayRoot; }
    final ContainerComponent popupLayer() { return popupLayer; }
    final ContainerComponent dragLayer() { return dragLayer; }
    final ContainerComponent devtoolsLayer() { return devtoolsLayer; }
    final GuiToastController toastController() { return toastController; }
    /** Returns the navigation controller retained for the host lifetime. */
    public final GuiViewTransition viewTransition() { return viewTransition; }

    /** Allows screen-level devtools toggles. */
    public GuiHostView devtoolsEnabled(boolean enabled) {
        devtoolsEnabled = enabled;
        return this;
    }

    public final boolean devtoolsEnabled() {
        return devtoolsEnabled;
    }

    final GuiSoftwareCursor softwareCursor() { return softwareCursor; }
    final void softwareCursorValue(GuiSoftwareCursor cursor) { softwareCursor = cursor; }

    /** Latest render compatibility report published for this host. */
    public final GuiRenderCompatibilityReport renderCompatibilityReport() { return renderCompatibilityReport; }
    public final GuiRenderStats renderStats() { return renderStats; }

    /** Sets the font policy used by this host. */
    public GuiHostView fontPolicy(GuiFontPolicy policy) {
        fontPolicy = Objects.requireNonNull(policy, "policy");
        return this;
    }
    public final GuiFontPolicy fontPolicy() { return fontPolicy; }

    /** Sets the motion preference used by this host. */
    public GuiHostView motionPreference(GuiMotionPreference preference) {
        motionPreference = Objects.requireNonNull(preference, "preference");
        return this;
    }
    public final GuiMotionPreference motionPreference() { return motionPreference; }
    final void publishRenderCompilation(GuiCompositor.Compilation compilation) {
        // Report and stats are replaced together from one compilation.
        renderCompatibilityReport = compilation.report(); renderStats = compilation.stats();
    }

    /** Selects the UI mode for this host; defaults to {@link GuiUiMode#MODERN}. */
    public GuiHostView uiMode(GuiUiMode mode) {
        GuiUiMode requested = Objects.requireNonNull(mode, "uiMode");
        // Re-selecting the current mode does nothing. Switching to LEGACY strips modern styles
        // from both roots; switching back adds none here, and resolveModernStyles applies them
        // again.
        if (uiMode != requested) {
            uiMode = requested;
            if (requested == GuiUiMode.LEGACY) {
                root.clearModernStyleTree();
                overlayRoot.clearModernStyleTree();
            }
        }
        return this;
    }

    public final GuiUiMode uiMode() { return uiMode; }

    /** Registers an authored stylesheet on this host view. */
    public GuiHostView styleSheet(GuiStyleSheet styleSheet) {
        // The same sheet may be registered twice; removeStyleSheet then drops only one
        // registration.
        styleSheets.add(Objects.requireNonNull(styleSheet, "styleSheet"));
        return this;
    }

    /** Removes a mutable stylesheet registration from this host view. */
    public final boolean removeStyleSheet(GuiStyleSheet styleSheet) { return styleSheets.remove(styleSheet); }

    /** Removes every stylesheet registered on this host view. */
    public final void clearStyleSheets() { styleSheets.clear(); }

    /** Returns the stylesheets that will participate in the next modern compilation. */
    public final List<GuiStyleSheet> styleSheets() { return List.copyOf(styleSheets); }

    // ── Dialog & Toast API ────────────────────────────────────────────────────

    /** Shows a modal dialog as an auto-managed overlay. */
    public final void showDialog(DialogModalComponent dialog) {
        // Building first matters: the first ensureBuilt clears the popup layer and would drop a
        // dialog added before it.
        ensureBuilt();
        popupLayer.add(dialog);
    }

    /** Closes a dialog that was opened via {@link #showDialog}. */
    public final void closeDialog(DialogModalComponent dialog) {
        // No build is forced here.
        popupLayer.remove(dialog);
    }

    /** Shows a toast notification. */
    public final ToastHandle showToast(ToastComponent toast) {
        // Built first for the same reason as showDialog: the first build clears all toasts.
        ensureBuilt(); return toastController.show(toast);
    }

    /** Clears all active and queued toasts in this host view. */
    public final void clearToasts() { toastController.clear(); }

    protected abstract void buildHost();

    public void tick() {
    }

    public void onClose() {
    }

    public final void ensureBuilt() {
        // Runs once after a successful build; built is set only after buildHost returns, so a
        // throwing build is cleared and retried on the next call.
        if (built) return;
        // Clearing first removes anything added to the root or layers before the first build.
        root.clearChildren();
        popupLayer.clearChildren();
        dragLayer.clearChildren();
        toastController.clear();
        devtoolsLayer.clearChildren();
        buildHost();
        built = true;
    }

    /** Clears the popup, drag, toast and devtools layers. */
    final void clearTransientState() {
        // Unlike ensureBuilt, this keeps the root content and the built flag.
        popupLayer.clearChildren(); dragLayer.clearChildren(); toastController.clear();
        devtoolsLayer.clearChildren();
    }

    /** Resolves registered stylesheets for the content root, then the overlay root, in modern mode. */
    final void resolveModernStyles() {
        // Legacy mode skips resolution entirely.
        if (uiMode != GuiUiMode.MODERN) return;
        // The content root is resolved before the overlay root, both against the same stylesheet
        // list.
        modernStyleResolver.resolve(root, styleSheets);
        modernStyleResolver.resolve(overlayRoot, styleSheets);
    }
}
