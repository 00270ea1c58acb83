/*
 * Runs a GUI view by turning host input and frame calls into work on its component trees, all in a
 * fixed 1920×1080 design space that VirtualScreenSpace maps to and from GUI coordinates. Each
 * frame styles, prepares and lays out the main root, renders it with view transitions and popups,
 * then does the same for the overlay root after the effect compilation is submitted. Input
 * handlers first bring layout and pending focus requests up to date, then route the event in
 * priority order: the devtools layer, the popup layer, then the root. Focus, modal scope, the
 * component that got the last press, any drag-and-drop session and the last click for double-click
 * detection are shared across these calls, and per-root caches in rootWork let prepare and layout
 * work be skipped when nothing has changed.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.effects.GuiTransform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

final class GuiRuntime {
    /**
     * Two presses of the same button count as a double click only if the second comes within this
     * many seconds of the previous press.
     */
    private static final double DOUBLE_CLICK_WINDOW_SECONDS = 0.32D;
    /**
     * Maximum distance in design units between the two presses; isDoubleClick compares squared
     * distances, so the limit is 10 × 10 = 100.
     */
    private static final float DOUBLE_CLICK_DISTANCE = 10.0F;

    private final GuiHostView view;
    private final VirtualScreenSpace screenSpace = new VirtualScreenSpace();
    private final long startNanoTime = System.nanoTime();
    private final GuiOverlayController overlays;
    private final GuiDevtoolsOverlay devtools;
    private final boolean ownsKeyboardTraversal;
    private final ModernGuiLayoutEngine modernLayout = new ModernGuiLayoutEngine();
    /**
     * Caches prepare and layout generations per root component; the map compares keys by identity,
     * so each root object gets its own entry.
     */
    private final IdentityHashMap<GuiComponent<?>, RootWorkState> rootWork = new IdentityHashMap<>();
    /**
     * Focused component; change it only through setFocused so the old component is blurred and the
     * new one notified.
     */
    private GuiComponent<?> focused;
    /**
     * Topmost modal reported by the overlay controller; while set, focus candidates and focus
     * requests come only from its subtree.
     */
    private GuiComponent<?> modalScope;
    /**
     * Focus held when a modal first opened, restored by syncFocusScope once no modal remains, if
     * it is still a valid target.
     */
    private GuiComponent<?> focusBeforeModal;
    /**
     * Component that received the last mouse press; later drag and release events go only to it,
     * and it is reset to null on release.
     */
    private GuiComponent<?> dragOwner;
    /**
     * Set true by key presses and false by clicks, and passed to components on focus so they can
     * tell keyboard focus from pointer focus.
     */
    private boolean keyboardFocusVisible;
    private DragSession dragSession;
    /**
     * A negative time means no click has been recorded yet, which isDoubleClick treats as never a
     * double click.
     */
    private double lastClickTimeSeconds = -1.0D;
    private float lastClickX = Float.NaN;
    private float lastClickY = Float.NaN;
    private int lastClickButton = -1;

    GuiRuntime(GuiHostView view) { this(view, true); }
    /**
     * When ownsKeyboardTraversal is false, Tab moves focus only while something is focused, a
     * modal is open or devtools are open, so the key can fall through to the host otherwise.
     */
    GuiRuntime(GuiHostView view, boolean ownsKeyboardTraversal) {
        this.view = view;
        this.ownsKeyboardTraversal = ownsKeyboardTraversal;
        this.overlays = new GuiOverlayController(view.popupLayer());
        this.devtools = new GuiDevtoolsOverlay(view);
        // Both trees start from a reset animation state so the first frame's time base begins at
        // this runtime's start time.
        view.root().resetAnimationTree();
        view.overlayRoot().resetAnimationTree();
    }

    void resize(int guiWidth, int guiHeight) {
        screenSpace.update(guiWidth, guiHeight);
    }

    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        view.ensureBuilt();
        syncFocusScope();
        view.resolveModernStyles();
        // Screen space is refreshed from the graphics size every frame, so a missed resize call
        // still corrects itself on the next render.
        screenSpace.update(graphics.guiWidth(), graphics.guiHeight());
        double animationTimeSeconds = animationTimeSeconds();
        float designMouseX = screenSpace.toDesignX(mouseX);
        float designMouseY = screenSpace.toDesignY(mouseY);
        GuiRenderContext context = new GuiRenderContext(
                graphics,
                screenSpace,
                animationTimeSeconds,
                overlays,
                designMouseX,
                designMouseY,
                view.fontPolicy());
        overlays.beginFrame(context);
        prepareRoot(view.root(), animationTimeSeconds);
        ensureLayoutCurrent(context, view.root());
        // A hover change can change styles and so sizes; the root is restyled, re-prepared and
        // laid out once more so this frame draws the hovered state.
        if (view.root().updateHover(screenSpace.toDesignX(mouseX), screenSpace.toDesignY(mouseY))) {
            view.resolveModernStyles();
            prepareRoot(view.root(), animationTimeSeconds);
            ensureLayoutCurrent(context, view.root());
        }
        // Focus requests are applied after layout so requesting components are already positioned
        // and visible when focused.
        applyPendingFocusRequests();
        view.viewTransition().afterLayout(animationTimeSeconds);
        view.viewTransition().prepareLiveTree(animationTimeSeconds);
        // The live tree set up for the view transition is cleared in finally, so an exception
        // while rendering the root does not leave it installed.
        try {
            view.root().renderTree(context);
        } finally {
            view.viewTransition().clearLiveTree();
        }
        view.viewTransition().render(context);
        overlays.finishFrame(context);
        // Toasts are placed against the fixed design size, not the window size.
        view.toastController().update(animationTimeSeconds, 1920.0F, 1080.0F);
        // With devtools closed the devtools layer is emptied every frame; while open, the
        // inspector tracks the topmost inspectable component under the cursor.
        if (!devtools.open()) {
            view.devtoolsLayer().clearChildren();
        } else {
            devtools.hoveredComponent(findInspectableComponent(designMouseX, designMouseY));
            devtools.refresh();
        }
        // The overlay root is styled and laid out after the devtools refresh, so inspector content
        // changed this frame is measured before it is drawn.
        view.resolveModernStyles();
        prepareRoot(view.overlayRoot(), animationTimeSeconds);
        ensureLayoutCurrent(context, view.overlayRoot());
        if (view.overlayRoot().updateHover(designMouseX, designMouseY)) {
            view.resolveModernStyles();
            prepareRoot(view.overlayRoot(), animationTimeSeconds);
            ensureLayoutCurrent(context, view.overlayRoot());
        }
        applyPendingFocusRequests();
        // The compositor compiles after both trees are laid out and is submitted before the
        // overlay root draws, so overlay content is drawn after the effect submission.
        GuiCompositor.Compilation compilation =
                GuiCompositor.compile(view.viewTransition(), screenSpace, view.root(), view.overlayRoot());
        view.publishRenderCompilation(compilation);
        GuiEffectBackend.submit(compilation);
        // Scissor state is reset on both sides of the overlay render so clips left by the main
        // tree cannot cut off overlays, and overlay clips do not leak into the cursor draw.
        context.resetScissors();
        view.overlayRoot().renderTree(context);
        context.resetScissors();
        GuiSoftwareCursorController.setActive(this,
                context.renderSoftwareCursor(view.softwareCursor(), designMouseX, designMouseY));
    }

    /**
     * Ticks both trees once focus scope and pending focus are settled, then restyles so
     * tick-driven state changes show in the next render.
     */
    void tick() {
        view.ensureBuilt();
        syncFocusScope();
        applyPendingFocusRequests();
        view.root().tickTree();
        view.overlayRoot().tickTree();
        view.resolveModernStyles();
    }

    /**
     * Drops all transient interaction state; setFocused runs first so the old focus still receives
     * its blur before the modal and drag fields are cleared.
     */
    void clearFocus() {
        setFocused(null);
        modalScope = null;
        focusBeforeModal = null;
        dragOwner = null;
        clearDragSession();
        devtools.restoreSessionEdits();
        overlays.clear();
        view.clearTransientState();
        GuiSoftwareCursorController.setActive(this, false);
    }

    /**
     * Routes a press to the devtools layer, the devtools picker or a devtools double-click
     * inspect, the popup layer, an outside-click popup dismissal, and finally the root, stopping
     * at the first that takes it. The host's double-click flag and this runtime's own timing check
     * are combined.
     */
    boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        keyboardFocusVisible = false;
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mx = screenSpace.toDesignX(event.x());
        float my = screenSpace.toDesignY(event.y());
        double clickTimeSeconds = animationTimeSeconds();
        boolean effectiveDoubleClick =
                doubleClick || isDoubleClick(mx, my, event.button(), clickTimeSeconds);
        // Each click is recorded after the check, so with presses at 0.0, 0.2 and 0.4 seconds both
        // the second and third count as double clicks.
        recordClick(mx, my, event.button(), clickTimeSeconds);
        GuiComponent<?> clicked = null;
        if (devtools.open()) {
            clicked = view.devtoolsLayer().mouseClickedTree(context, mx, my, event.button());
            if (clicked == null && devtools.pickerActive()) {
                GuiComponent<?> target = findInspectableComponent(mx, my);
                devtools.selectedComponent(target);
                setFocused(null);
                dragOwner = null;
                return true;
            }
            if (clicked == null && effectiveDoubleClick && event.button() == 0) {
                GuiComponent<?> target = findInspectableComponent(mx, my);
                if (target != null) {
                    devtools.selectedComponent(target);
                    setFocused(null);
                    dragOwner = null;
                    return true;
                }
            }
        }
        if (clicked == null) {
            clicked = view.popupLayer().mouseClickedTree(context, mx, my, event.button());
        }
        if (clicked == null && overlays.dismissOutsideClick(mx, my, event.button())) {
            setFocused(null);
            dragOwner = null;
            return true;
        }
        if (clicked == null) {
            clicked = view.root().mouseClickedTree(context, mx, my, event.button());
        }
        // The press target becomes the drag owner even when null, so a press on empty space leaves
        // no component to receive drags or the release.
        dragOwner = clicked;
        if (clicked != null) {
            clicked.markUserInteracted();
        }
        // Clicking a non-focusable component or empty space removes focus.
        if (clicked != null && clicked.focusable()) {
            setFocused(clicked);
        } else {
            setFocused(null);
        }
        return clicked != null;
    }

    /**
     * For example, with the last press of button 0 at (100, 100) at 1.00 s, a press at (106, 108)
     * at 1.25 s gives 36 + 64 = 100 ≤ 100 and counts; the same press at 1.40 s is 0.40 s later and
     * fails the time window.
     */
    private boolean isDoubleClick(float x, float y, int button, double timeSeconds) {
        if (button != lastClickButton || lastClickTimeSeconds < 0.0D) {
            return false;
        }
        if (timeSeconds - lastClickTimeSeconds > DOUBLE_CLICK_WINDOW_SECONDS) {
            return false;
        }
        float dx = x - lastClickX;
        float dy = y - lastClickY;
        return dx * dx + dy * dy <= DOUBLE_CLICK_DISTANCE * DOUBLE_CLICK_DISTANCE;
    }

    private void recordClick(float x, float y, int button, double timeSeconds) {
        lastClickX = x;
        lastClickY = y;
        lastClickButton = button;
        lastClickTimeSeconds = timeSeconds;
    }

    /**
     * An active drag session takes the release: the drop is resolved at the release point and the
     * session torn down, without passing the release to the owner.
     */
    boolean mouseReleased(MouseButtonEvent event) {
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mx = screenSpace.toDesignX(event.x());
        float my = screenSpace.toDesignY(event.y());
        if (dragSession != null) {
            resolveDragDrop(mx, my);
            clearDragSession();
            dragOwner = null;
            return true;
        }
        // Only the component that got the press sees the release; the owner is cleared whether or
        // not it handled it.
        boolean handled = dragOwner != null && dragOwner.mouseReleasedTree(context, mx, my, event.button());
        dragOwner = null;
        return handled;
    }

    /**
     * Ignored unless a press landed on a component; the first drag of a drag source tries to start
     * a drag-and-drop session before falling back to an ordinary drag.
     */
    boolean mouseDragged(MouseButtonEvent event, double dragGuiX, double dragGuiY) {
        if (dragOwner == null) {
            return false;
        }
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mx = screenSpace.toDesignX(event.x());
        float my = screenSpace.toDesignY(event.y());
        // Drag deltas arrive in GUI units and are divided by the screen scale into design units;
        // with a scale of 2.0, a 10-unit move becomes 5.
        double dx = dragGuiX / screenSpace.scale();
        double dy = dragGuiY / screenSpace.scale();
        if (dragSession != null) {
            updateDragSession(mx, my);
            return true;
        }
        // A session starts only when the source yields a payload and a preview; if either is null,
        // the move is passed to the owner as a normal drag.
        if (dragOwner instanceof DragSourceComponent<?> source && beginDragSession(source, mx, my)) {
            updateDragSession(mx, my);
            return true;
        }
        return dragOwner.mouseDraggedTree(context, mx, my, event.button(), dx, dy);
    }

    boolean mouseScrolled(double guiX, double guiY, double horizontal, double vertical) {
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mx = screenSpace.toDesignX(guiX);
        float my = screenSpace.toDesignY(guiY);
        // The || chain stops at the first layer that consumes the scroll, so popups and the
        // devtools layer shadow the root beneath them.
        return view.devtoolsLayer().mouseScrolledTree(context, mx, my, horizontal, vertical)
                || view.popupLayer().mouseScrolledTree(context, mx, my, horizontal, vertical)
                || view.root().mouseScrolledTree(context, mx, my, horizontal, vertical);
    }

    /**
     * Handles the devtools toggle first, then Tab traversal, then the focused component, and
     * finally lets the overlay controller dismiss popups.
     */
    boolean keyPressed(KeyEvent event) {
        keyboardFocusVisible = true;
        view.ensureBuilt();
        syncFocusScope();
        if (view.devtoolsEnabled() && RenderLibGui.isDevtoolsToggle(event.key())) {
            toggleDevtools();
            return true;
        }
        // When moveFocus finds no candidate it returns false and Tab continues to the focused
        // component and overlay handling like any other key.
        if (event.key() == GLFW.GLFW_KEY_TAB
                && (ownsKeyboardTraversal || focused != null || modalScope != null || devtools.open())) {
            boolean backwards = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
            if (moveFocus(backwards)) {
                return true;
            }
        }
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        if (focused != null
                && focused.keyPressed(context, event.key(), event.scancode(), event.modifiers())) {
            focused.markUserInteracted();
            return true;
        }
        // Overlays see the key only if the focused component did not consume it; after a dismissal
        // the focus scope is synced so focus leaves the closed modal.
        boolean dismissed = overlays.keyPressed(event.key(), event.scancode(), event.modifiers());
        if (dismissed) {
            syncFocusScope();
        }
        return dismissed;
    }

    boolean charTyped(CharacterEvent event) {
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        // Characters go only to the focused component, always with zero modifiers.
        return focused != null && focused.charTyped(context, event.codepoint(), 0);
    }

    private void layoutAll(GuiRenderContext context) {
        ensureLayoutCurrent(context, view.root());
        ensureLayoutCurrent(context, view.overlayRoot());
    }

    /**
     * Skips preparing when the root's invalidation generation is unchanged and no animation runs.
     * The generation is read again after preparing, so changes made by the prepare step itself do
     * not force another prepare on the next call.
     */
    private void prepareRoot(GuiComponent<?> root, double animationTimeSeconds) {
        RootWorkState state = rootWork.computeIfAbsent(root, ignored -> new RootWorkState());
        long invalidation = root.modernSubtreeInvalidationGeneration();
        if (state.preparedGeneration == invalidation && !root.animationActiveTree()) {
            return;
        }
        root.prepareFrameTree(animationTimeSeconds, view.motionPreference().reduced());
        state.preparedGeneration = root.modernSubtreeInvalidationGeneration();
    }

    /**
     * The first call for a root always lays out because laidOut starts false. Modern mode trusts
     * the tree's own dirty flags, legacy mode compares the invalidation generation, and a running
     * layout animation forces layout every call. The component must be a ContainerComponent or the
     * cast throws.
     */
    private void ensureLayoutCurrent(GuiRenderContext context, GuiComponent<?> component) {
        ContainerComponent root = (ContainerComponent) component;
        RootWorkState state = rootWork.computeIfAbsent(root, ignored -> new RootWorkState());
        long invalidation = root.modernSubtreeInvalidationGeneration();
        boolean modernLayoutDirty =
                view.uiMode() == GuiUiMode.MODERN && root.requiresModernLayoutTree();
        boolean legacyLayoutDirty =
                view.uiMode() != GuiUiMode.MODERN && state.layoutGeneration != invalidation;
        if (state.laidOut && !modernLayoutDirty && !legacyLayoutDirty
                && !root.layoutAnimationActiveTree()) {
            return;
        }
        layoutRoot(context, root);
        root.clearModernLayoutDirtyTree();
        state.layoutGeneration = root.modernSubtreeInvalidationGeneration();
        state.laidOut = true;
    }

    /**
     * Roots always get the fixed 1920×1080 design box at the origin; window size is handled by
     * screen space mapping, not by layout.
     */
    private void layoutRoot(GuiRenderContext context, ContainerComponent root) {
        root.size(1920.0F, 1080.0F);
        root.position(0.0F, 0.0F);
        GuiBox viewport = new GuiBox(0.0F, 0.0F, 1920.0F, 1080.0F);
        if (view.uiMode() == GuiUiMode.MODERN) {
            modernLayout.layoutRoot(context, root, viewport);
        } else {
            root.layoutAbsolute(context, viewport);
        }
    }

    /**
     * Builds a context for input handling with no graphics and the mouse at (0, 0), after bringing
     * toasts, styles and root preparation up to the current time so layouts match what the next
     * frame would show.
     */
    private GuiRenderContext measureContext() {
        double animationTimeSeconds = animationTimeSeconds();
        view.toastController().update(animationTimeSeconds, 1920.0F, 1080.0F);
        view.resolveModernStyles();
        prepareRoot(view.root(), animationTimeSeconds);
        prepareRoot(view.overlayRoot(), animationTimeSeconds);
        return new GuiRenderContext(
                null,
                screenSpace,
                animationTimeSeconds,
                overlays,
                0.0F,
                0.0F,
                view.fontPolicy());
    }

    private double animationTimeSeconds() {
        return GuiAnimationTime.elapsedSeconds(startNanoTime);
    }

    /**
     * Setting the same component again is a no-op, so repeated clicks do not re-send focus events.
     */
    private void setFocused(GuiComponent<?> next) {
        if (focused == next) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false, false);
        }
        focused = next;
        if (focused != null) {
            focused.setFocused(true, keyboardFocusVisible);
        }
    }

    /**
     * Cycles through focusCandidates with wraparound. With three candidates, forward from index 2
     * gives floorMod(3, 3) = 0 and backward from index 0 gives floorMod(-1, 3) = 2; with no
     * current focus, forward picks the first and backward the last. Returns false only when there
     * are no candidates, after clearing focus.
     */
    boolean moveFocus(boolean backwards) {
        view.ensureBuilt();
        syncFocusScope();
        List<GuiComponent<?>> ordered = focusCandidates();
        if (ordered.isEmpty()) {
            setFocused(null);
            return false;
        }
        int currentIndex = ordered.indexOf(focused);
        int nextIndex;
        if (currentIndex < 0) {
            nextIndex = backwards ? ordered.size() - 1 : 0;
        } else {
            int direction = backwards ? -1 : 1;
            nextIndex = Math.floorMod(currentIndex + direction, ordered.size());
        }
        setFocused(ordered.get(nextIndex));
        return true;
    }

    /**
     * When a modal first appears, the current focus is saved if valid and the first candidate
     * inside the modal is focused; switching between modals keeps the originally saved focus. When
     * the last modal closes, the saved focus is restored only if it is still valid. Any focus that
     * is hidden, disabled, detached or outside the modal is dropped.
     */
    private void syncFocusScope() {
        GuiComponent<?> nextModal = overlays.topmostModal();
        if (nextModal != modalScope) {
            if (modalScope == null && nextModal != null) {
                focusBeforeModal = isValidFocusTarget(focused, null) ? focused : null;
            }
            modalScope = nextModal;
            if (modalScope != null) {
                List<GuiComponent<?>> ordered = focusCandidates();
                setFocused(ordered.isEmpty() ? null : ordered.getFirst());
            } else {
                GuiComponent<?> restored = isValidFocusTarget(focusBeforeModal, null)
                        ? focusBeforeModal : null;
                focusBeforeModal = null;
                setFocused(restored);
            }
        }
        if (focused != null && !isValidFocusTarget(focused, modalScope)) {
            setFocused(null);
        }
    }

    /**
     * Components with a positive tab index come first in ascending index order, then tab index 0
     * in tree order; equal indexes keep tree order. For example A (index 0, order 0), B (index 2,
     * order 1) and C (index 1, order 2) sort as C, B, A.
     */
    private List<GuiComponent<?>> focusCandidates() {
        List<FocusCandidate> candidates = new ArrayList<>();
        int[] sourceOrder = {0};
        if (modalScope != null) {
            collectFocusCandidates(modalScope, candidates, sourceOrder);
        } else {
            collectFocusCandidates(view.root(), candidates, sourceOrder);
            collectFocusCandidates(view.overlayRoot(), candidates, sourceOrder);
        }
        candidates.sort(
                Comparator
                        .<FocusCandidate>comparingInt(candidate ->
                                candidate.component().tabIndex() > 0 ? 0 : 1)
                        .thenComparingInt(candidate -> candidate.component().tabIndex() > 0
                                ? candidate.component().tabIndex() : 0)
                        .thenComparingInt(FocusCandidate::sourceOrder));
        List<GuiComponent<?>> ordered = new ArrayList<>(candidates.size());
        for (FocusCandidate candidate : candidates) {
            ordered.add(candidate.component());
        }
        return ordered;
    }

    private void collectFocusCandidates(
            GuiComponent<?> component,
            List<FocusCandidate> candidates,
            int[] sourceOrder) {
        // A hidden or disabled component removes its whole subtree from traversal.
        if (component == null || !component.styleVisible() || !component.enabled()) {
            return;
        }
        // The one-element array acts as a counter shared across the recursion; every visited
        // component takes a number in pre-order, focusable or not.
        int currentOrder = sourceOrder[0]++;
        // Negative tab indexes keep a component out of Tab traversal.
        if (component.focusable() && component.tabIndex() >= 0) {
            candidates.add(new FocusCandidate(component, currentOrder));
        }
        for (GuiComponent<?> child : component.childView()) {
            collectFocusCandidates(child, candidates, sourceOrder);
        }
    }

    /**
     * Walks from the component up through its parents, failing if any of them is hidden or
     * disabled. With no required scope the chain must reach the main or overlay root, so a
     * detached component fails; with a scope the chain must pass through that scope, the component
     * itself included.
     */
    private boolean isValidFocusTarget(GuiComponent<?> component, GuiComponent<?> requiredScope) {
        if (component == null || !component.focusable()) {
            return false;
        }
        boolean scopeFound = false;
        boolean rootFound = false;
        GuiComponent<?> cursor = component;
        while (cursor != null) {
            if (!cursor.styleVisible() || !cursor.enabled()) {
                return false;
            }
            scopeFound |= cursor == requiredScope;
            rootFound |= cursor == view.root() || cursor == view.overlayRoot();
            cursor = cursor.parent();
        }
        return requiredScope == null ? rootFound : scopeFound;
    }

    /**
     * Of all pending focus requests in the active scope, the one with the highest sequence wins;
     * only components visited by the walk are asked to consume their requests.
     */
    private void applyPendingFocusRequests() {
        // The starting sequence is 0, so only requests with a sequence above 0 can win.
        PendingFocusRequest pending = new PendingFocusRequest(null, 0L);
        if (modalScope != null) {
            pending = collectPendingFocusRequest(modalScope, pending);
        } else {
            pending = collectPendingFocusRequest(view.root(), pending);
            pending = collectPendingFocusRequest(view.overlayRoot(), pending);
        }
        if (pending.component() != null) {
            setFocused(pending.component());
        }
    }

    private PendingFocusRequest collectPendingFocusRequest(
            GuiComponent<?> component,
            PendingFocusRequest currentBest) {
        if (component == null || !component.styleVisible() || !component.enabled()) {
            return currentBest;
        }
        PendingFocusRequest best = currentBest;
        // The request is consumed before the checks, so a visited component's request is used up
        // even if it cannot take focus now.
        long sequence = component.consumeFocusRequestSequence();
        if (sequence > best.sequence()
                && component.styleVisible()
                && component.enabled()
                && component.focusable()) {
            best = new PendingFocusRequest(component, sequence);
        }
        for (GuiComponent<?> child : component.childView()) {
            best = collectPendingFocusRequest(child, best);
        }
        return best;
    }

    /**
     * Closing restores edits made in the session, empties the layer and removes focus; opening
     * rebuilds the layer with the devtools overlay as its only child.
     */
    private void toggleDevtools() {
        if (!view.devtoolsEnabled()) {
            return;
        }
        if (devtools.open()) {
            devtools.restoreSessionEdits();
            view.devtoolsLayer().clearChildren();
            setFocused(null);
            return;
        }
        view.devtoolsLayer().clearChildren();
        view.devtoolsLayer().add(devtools);
        devtools.open(true);
        devtools.refresh();
    }

    /**
     * Replaces anything on the drag layer with the preview, then positions it at once so it does
     * not draw at its old position for a frame.
     */
    private boolean beginDragSession(DragSourceComponent<?> source, float mouseX, float mouseY) {
        Object payload = source.resolvePayload();
        if (payload == null) {
            return false;
        }
        GuiComponent<?> preview = source.createPreview(payload);
        if (preview == null) {
            return false;
        }
        view.dragLayer().clearChildren();
        view.dragLayer().add(preview);
        dragSession = new DragSession(source, payload, preview);
        updateDragSession(mouseX, mouseY);
        return true;
    }

    /**
     * The preview sits 14 design units right of and below the cursor, so a cursor at (500, 300)
     * puts it at (514, 314). Receivers get hover flag changes only when the receiver under the
     * cursor changes.
     */
    private void updateDragSession(float mouseX, float mouseY) {
        if (dragSession == null) {
            return;
        }
        dragSession.preview.position(mouseX + 14.0F, mouseY + 14.0F);
        DropReceiverComponent<?> nextReceiver = findDropReceiver(mouseX, mouseY, dragSession.payload);
        if (dragSession.hoveredReceiver != nextReceiver) {
            if (dragSession.hoveredReceiver != null) {
                dragSession.hoveredReceiver.setDragHovered(false);
            }
            dragSession.hoveredReceiver = nextReceiver;
            if (nextReceiver != null) {
                nextReceiver.setDragHovered(true);
            }
        }
    }

    /**
     * The receiver is looked up again at the release point rather than reusing the hovered one,
     * and must accept the payload there.
     */
    private void resolveDragDrop(float mouseX, float mouseY) {
        if (dragSession == null) {
            return;
        }
        DropReceiverComponent<?> receiver = findDropReceiver(mouseX, mouseY, dragSession.payload);
        if (receiver != null) {
            receiver.applyDrop(dragSession.payload);
        }
    }

    /**
     * Clears the hover flag of the last receiver and empties the drag layer so no highlight or
     * preview remains after the drop.
     */
    private void clearDragSession() {
        if (dragSession == null) {
            return;
        }
        if (dragSession.hoveredReceiver != null) {
            dragSession.hoveredReceiver.setDragHovered(false);
        }
        view.dragLayer().clearChildren();
        dragSession = null;
    }

    /**
     * Candidates come from the popup layer and the root. The deepest component wins; at equal
     * depth the smaller border area wins, then the higher z-index, and full ties keep the earlier
     * candidate. At depth 3, an area of 50 beats an area of 200.
     */
    private GuiComponent<?> findInspectableComponent(float x, float y) {
        List<InspectableCandidate> candidates = new ArrayList<>();
        collectInspectableCandidates(view.popupLayer(), x, y, 0, candidates);
        collectInspectableCandidates(view.root(), x, y, 0, candidates);
        InspectableCandidate best = null;
        for (InspectableCandidate candidate : candidates) {
            if (best == null
                    || candidate.depth() > best.depth()
                    || (candidate.depth() == best.depth() && candidate.area() < best.area())
                    || (candidate.depth() == best.depth()
                    && candidate.area() == best.area()
                    && candidate.zIndex() > best.zIndex())) {
                best = candidate;
            }
        }
        return best == null ? null : best.component();
    }

    /**
     * Children are searched only when the component does not clip them or the point lies inside
     * its child clip; the component itself is added if the point is inside its border box, with
     * its depth from the layer's root at 0.
     */
    private void collectInspectableCandidates(
            GuiComponent<?> component,
            float x,
            float y,
            int depth,
            List<InspectableCandidate> candidates) {
        if (component == null || !component.visible() || !component.enabled()) {
            return;
        }
        // The point is mapped into the component's local space so transformed components are
        // hit-tested where they are drawn.
        GuiTransform.Point localPoint = component.mapGlobalInputPoint(x, y);
        if (!component.clipsChildren()
                || component.containsChildClipPoint(localPoint.x(), localPoint.y())) {
            for (GuiComponent<?> child : component.inputOrderedChildren()) {
                collectInspectableCandidates(child, x, y, depth + 1, candidates);
            }
        }
        if (component.containsBorderPoint(localPoint.x(), localPoint.y())) {
            candidates.add(new InspectableCandidate(component, depth));
        }
    }

    /**
     * A matching receiver in the popup layer takes priority over any in the root.
     */
    private DropReceiverComponent<?> findDropReceiver(float x, float y, Object payload) {
        DropReceiverComponent<?> overlayMatch =
                findDropReceiverInTree(view.popupLayer(), x, y, payload);
        if (overlayMatch != null) {
            return overlayMatch;
        }
        return findDropReceiverInTree(view.root(), x, y, payload);
    }

    /**
     * Depth-first in input order, children before the component itself, so the innermost accepting
     * receiver under the point wins; a receiver that rejects the payload lets the search continue.
     */
    private DropReceiverComponent<?> findDropReceiverInTree(
            GuiComponent<?> component,
            float x,
            float y,
            Object payload) {
        if (component == null || !component.visible() || !component.enabled()) {
            return null;
        }
        GuiTransform.Point localPoint = component.mapGlobalInputPoint(x, y);
        if (!component.clipsChildren()
                || component.containsChildClipPoint(localPoint.x(), localPoint.y())) {
            for (GuiComponent<?> child : component.inputOrderedChildren()) {
                DropReceiverComponent<?> found = findDropReceiverInTree(child, x, y, payload);
                if (found != null) {
                    return found;
                }
            }
        }
        if (component instanceof DropReceiverComponent<?> receiver
                && component.containsBorderPoint(localPoint.x(), localPoint.y())
                && receiver.acceptsObject(payload)) {
            return receiver;
        }
        return null;
    }

    /**
     * Best focus request found so far together with its sequence number.
     */
    private record PendingFocusRequest(GuiComponent<?> component, long sequence) {}

    /**
     * Focus candidate with its pre-order position, used to break sort ties.
     */
    private record FocusCandidate(GuiComponent<?> component, int sourceOrder) {}

    /**
     * Long.MIN_VALUE as the initial generation, together with laidOut false, makes the first
     * prepare and layout run for a new root.
     */
    private static final class RootWorkState {
        private long preparedGeneration = Long.MIN_VALUE;
        private long layoutGeneration = Long.MIN_VALUE;
        private boolean laidOut;
    }

    /**
     * State of one drag-and-drop session; hoveredReceiver tracks which receiver currently shows
     * the drag-hover state.
     */
    private static final class DragSession {
        private final DragSourceComponent<?> source;
        private final Object payload;
        private final GuiComponent<?> preview;
        private DropReceiverComponent<?> hoveredReceiver;

        private DragSession(
                DragSourceComponent<?> source,
                Object payload,
                GuiComponent<?> preview) {
            this.source = source;
            this.payload = payload;
            this.preview = preview;
        }
    }

    /**
     * Area and z-index are captured when the candidate is created so the selection loop compares
     * fixed values.
     */
    private static final class InspectableCandidate {
        private final GuiComponent<?> component;
        private final int depth;
        private final float area;
        private final int zIndex;

        private InspectableCandidate(GuiComponent<?> component, int depth) {
            this.component = component;
            this.depth = depth;
            this.area = component.borderBounds().width * component.borderBounds().height;
            this.zIndex = component.zIndex();
        }

        private GuiComponent<?> component() { return component; }
        private int depth() { return depth; }
        private float area() { return area; }
        private int zIndex() { return zIndex; }
    }
}
