/*
 * Runs one GUI host view: each render pass builds the view, applies focus scope, resolves styles,
 * lays out and draws the main root, then compiles and submits effects before laying out and
 * drawing the overlay root and the software cursor. Input events instead lay out both trees in a
 * measure context without graphics, convert the pointer into design units and route it through the
 * devtools, popup and root layers. Focus, modal scope, the saved pre-modal focus, the drag owner,
 * the drag session and the last click persist between calls and tie these paths together.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.effects.GuiTransform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

final class GuiRuntime {
    /**
     * A click counts as a double click when the same button is pressed again within 0.32 s and
     * within 10 design units of the previous press.
     */
    private static final double DOUBLE_CLICK_WINDOW_SECONDS = 0.32D;
    private static final float DOUBLE_CLICK_DISTANCE = 10.0F;

    private final GuiHostView view;
    private final VirtualScreenSpace screenSpace = new VirtualScreenSpace();
    private final long startNanoTime = System.nanoTime();
    private final GuiOverlayController overlays;
    private final GuiDevtoolsOverlay devtools;
    /**
     * When false, key 258 only moves focus while something is focused, a modal is open or devtools
     * are open.
     */
    private final boolean ownsKeyboardTraversal;
    private final ModernGuiLayoutEngine modernLayout = new ModernGuiLayoutEngine();

    /**
     * The one focused component; it is changed only through setFocused, so the old component is
     * always blurred first.
     */
    private GuiComponent<?> focused;
    /**
     * Topmost modal reported by the overlays; while set, focus candidates and pending focus
     * requests come only from its subtree.
     */
    private GuiComponent<?> modalScope;
    /**
     * Focus held when a modal first opened, restored when the modal scope returns to null.
     */
    private GuiComponent<?> focusBeforeModal;
    /**
     * Component that took the last press; it alone receives drag and release events until release.
     */
    private GuiComponent<?> dragOwner;
    /**
     * Set by key presses and cleared by clicks, then handed to components when they gain focus.
     */
    private boolean keyboardFocusVisible;
    private DragSession dragSession;
    /**
     * A negative time means no click has been recorded, which also keeps the initial NaN
     * coordinates out of the distance test.
     */
    private double lastClickTimeSeconds = -1.0D;
    private float lastClickX = Float.NaN;
    private float lastClickY = Float.NaN;
    private int lastClickButton = -1;

    GuiRuntime(GuiHostView view) {
        this(view, true);
    }

    GuiRuntime(GuiHostView view, boolean ownsKeyboardTraversal) {
        this.view = view;
        this.ownsKeyboardTraversal = ownsKeyboardTraversal;
        this.overlays = new GuiOverlayController(view.popupLayer());
        this.devtools = new GuiDevtoolsOverlay(view);
        // Both trees start with fresh animation state for this runtime.
        view.root().resetAnimationTree();
        view.overlayRoot().resetAnimationTree();
    }

    void resize(int guiWidth, int guiHeight) {
        screenSpace.update(guiWidth, guiHeight);
    }

    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        view.ensureBuilt();
        // Modal changes are applied before layout so focus already sits in the right scope for
        // this frame.
        syncFocusScope();
        view.resolveModernStyles();
        // The screen space is refreshed from the graphics size every frame, so the pointer
        // conversion below uses the current window size.
        screenSpace.update(graphics.guiWidth(), graphics.guiHeight());
        double timeSeconds = animationTimeSeconds();
        float designMouseX = screenSpace.toDesignX(mouseX);
        float designMouseY = screenSpace.toDesignY(mouseY);
        GuiRenderContext context = new GuiRenderContext(
                graphics,
                screenSpace,
                timeSeconds,
                overlays,
                designMouseX,
                designMouseY,
                view.fontPolicy());
        overlays.beginFrame(context);
        view.root().prepareFrameTree(timeSeconds, view.motionPreference().reduced());
        layoutRoot(context, view.root());
        view.root().updateHover(screenSpace.toDesignX(mouseX), screenSpace.toDesignY(mouseY));
        // The second resolve, prepare and layout pass picks up whatever the hover update changed
        // before anything is drawn.
        view.resolveModernStyles();
        view.root().prepareFrameTree(timeSeconds, view.motionPreference().reduced());
        layoutRoot(context, view.root());
        // Focus requests raised during layout are applied before drawing.
        applyPendingFocusRequests();
        view.viewTransition().afterLayout(timeSeconds);
        view.viewTransition().prepareLiveTree(timeSeconds);
        // The finally block clears the live tree even if drawing throws, so the view transition
        // never keeps a stale tree prepared.
        try {
            view.root().renderTree(context);
        } finally {
            view.viewTransition().clearLiveTree();
        }
        view.viewTransition().render(context);
        overlays.finishFrame(context);
        view.toastController().update(timeSeconds, 1920.0F, 1080.0F);
        // When devtools are closed their layer is emptied; when open, the hovered component is
        // recomputed from the pointer each frame.
        if (!devtools.open()) {
            view.devtoolsLayer().clearChildren();
        } else {
            devtools.hoveredComponent(findInspectableComponent(designMouseX, designMouseY));
            devtools.refresh();
        }
        view.resolveModernStyles();
        // The overlay root gets the same two-pass treatment as the main root, after the main root
        // has been drawn.
        view.overlayRoot().prepareFrameTree(timeSeconds, view.motionPreference().reduced());
        layoutRoot(context, view.overlayRoot());
        view.overlayRoot().updateHover(designMouseX, designMouseY);
        view.resolveModernStyles();
        view.overlayRoot().prepareFrameTree(timeSeconds, view.motionPreference().reduced());
        layoutRoot(context, view.overlayRoot());
        applyPendingFocusRequests();
        // Compilation sees both trees in their final layout and is submitted before the overlay
        // root is drawn.
        GuiCompositor.Compilation compilation = GuiCompositor.compile(
                view.viewTransition(), screenSpace, view.root(), view.overlayRoot());
        view.publishRenderCompilation(compilation);
        GuiEffectBackend.submit(compilation);
        // Scissors are reset before and after the overlay pass so clipping left by one tree cannot
        // cut into the next.
        context.resetScissors();
        view.overlayRoot().renderTree(context);
        context.resetScissors();
        GuiSoftwareCursorController.setActive(
                this,
                context.renderSoftwareCursor(view.softwareCursor(), designMouseX, designMouseY));
    }

    void tick() {
        view.ensureBuilt();
        syncFocusScope();
        applyPendingFocusRequests();
        view.root().tickTree();
        view.overlayRoot().tickTree();
        view.resolveModernStyles();
    }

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
     * Layout is refreshed before hit testing so hit boxes match the current state. Targets are
     * tried in order: devtools layer, devtools picker or double-click inspection, popup layer,
     * outside-click dismissal, then the root.
     */
    boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        keyboardFocusVisible = false;
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mouseX = screenSpace.toDesignX(event.x());
        float mouseY = screenSpace.toDesignY(event.y());
        double clickTimeSeconds = animationTimeSeconds();
        boolean isDoubleClick = doubleClick || isDoubleClick(mouseX, mouseY, event.button(), clickTimeSeconds);
        // Every click is recorded, even a double one, so clicks at 0.00, 0.20 and 0.40 s each pair
        // with the one before and both later clicks count as double.
        recordClick(mouseX, mouseY, event.button(), clickTimeSeconds);
        GuiComponent<?> target = null;
        if (devtools.open()) {
            target = view.devtoolsLayer().mouseClickedTree(context, mouseX, mouseY, event.button());
            // With the picker active, a click that misses the devtools panel is always consumed,
            // even when nothing inspectable lies under it.
            if (target == null && devtools.pickerActive()) {
                devtools.selectedComponent(findInspectableComponent(mouseX, mouseY));
                setFocused(null);
                dragOwner = null;
                return true;
            }
            // A left double click outside the panel selects the inspected component; if none is
            // found, the click falls through to normal routing.
            if (target == null && isDoubleClick && event.button() == 0) {
                GuiComponent<?> inspected = findInspectableComponent(mouseX, mouseY);
                if (inspected != null) {
                    devtools.selectedComponent(inspected);
                    setFocused(null);
                    dragOwner = null;
                    return true;
                }
            }
        }
        if (target == null) {
            target = view.popupLayer().mouseClickedTree(context, mouseX, mouseY, event.button());
        }
        // A click outside an open popup that the overlays dismiss is consumed and also drops
        // focus.
        if (target == null && overlays.dismissOutsideClick(mouseX, mouseY, event.button())) {
            setFocused(null);
            dragOwner = null;
            return true;
        }
        if (target == null) {
            target = view.root().mouseClickedTree(context, mouseX, mouseY, event.button());
        }
        // The drag owner is set even to null, so a click that hits nothing ends any earlier
        // ownership.
        dragOwner = target;
        if (target != null) {
            target.markUserInteracted();
        }
        // Clicking a non-focusable target, or nothing, clears focus.
        if (target != null && target.focusable()) {
            setFocused(target);
        } else {
            setFocused(null);
        }
        return target != null;
    }

    private boolean isDoubleClick(float mouseX, float mouseY, int button, double clickTimeSeconds) {
        // Example: a last press at (100,100) and t=1.00 with a new press at (106,108) and t=1.30
        // gives 36+64=100, which is not above 100, so it counts as double.
        if (button != lastClickButton || lastClickTimeSeconds < 0.0D) {
            return false;
        }
        if (clickTimeSeconds - lastClickTimeSeconds > DOUBLE_CLICK_WINDOW_SECONDS) {
            return false;
        }
        float deltaX = mouseX - lastClickX;
        float deltaY = mouseY - lastClickY;
        return deltaX * deltaX + deltaY * deltaY <= DOUBLE_CLICK_DISTANCE * DOUBLE_CLICK_DISTANCE;
    }

    private void recordClick(float mouseX, float mouseY, int button, double clickTimeSeconds) {
        lastClickX = mouseX;
        lastClickY = mouseY;
        lastClickButton = button;
        lastClickTimeSeconds = clickTimeSeconds;
    }

    boolean mouseReleased(MouseButtonEvent event) {
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mouseX = screenSpace.toDesignX(event.x());
        float mouseY = screenSpace.toDesignY(event.y());
        // An active drag session takes the release: the drop is resolved at the release point, the
        // session ends and the drag owner never sees the release.
        if (dragSession != null) {
            resolveDragDrop(mouseX, mouseY);
            clearDragSession();
            dragOwner = null;
            return true;
        }
        // Without a session only the drag owner gets the release, and ownership always ends here.
        boolean handled = dragOwner != null && dragOwner.mouseReleasedTree(context, mouseX, mouseY, event.button());
        dragOwner = null;
        return handled;
    }

    boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragOwner == null) {
            return false;
        }
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mouseX = screenSpace.toDesignX(event.x());
        float mouseY = screenSpace.toDesignY(event.y());
        // Drag deltas are divided by the scale into design units; at scale 2, a 10 pixel drag
        // becomes 5 units.
        double designDragX = dragX / screenSpace.scale();
        double designDragY = dragY / screenSpace.scale();
        if (dragSession != null) {
            updateDragSession(mouseX, mouseY);
            return true;
        }
        // The first drag on a drag source tries to start a session; if the payload or the preview
        // is null, ordinary drag routing takes over.
        if (dragOwner instanceof DragSourceComponent<?> source && beginDragSession(source, mouseX, mouseY)) {
            updateDragSession(mouseX, mouseY);
            return true;
        }
        return dragOwner.mouseDraggedTree(context, mouseX, mouseY, event.button(), designDragX, designDragY);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float designMouseX = screenSpace.toDesignX(mouseX);
        float designMouseY = screenSpace.toDesignY(mouseY);
        // The first layer that handles the scroll wins, tried from devtools to popup to root.
        return view.devtoolsLayer().mouseScrolledTree(context, designMouseX, designMouseY, horizontalAmount, verticalAmount)
                || view.popupLayer().mouseScrolledTree(context, designMouseX, designMouseY, horizontalAmount, verticalAmount)
                || view.root().mouseScrolledTree(context, designMouseX, designMouseY, horizontalAmount, verticalAmount);
    }

    boolean keyPressed(KeyEvent event) {
        keyboardFocusVisible = true;
        view.ensureBuilt();
        syncFocusScope();
        // The devtools toggle is checked before focus traversal or component handling.
        if (view.devtoolsEnabled() && RenderLibGui.isDevtoolsToggle(event.key())) {
            toggleDevtools();
            return true;
        }
        // Key 258 moves focus, and modifier bit 1 reverses the direction. If there are no
        // candidates, focus is cleared and the key falls on to the overlays.
        if (event.key() == 258 && (ownsKeyboardTraversal || focused != null || modalScope != null || devtools.open())) {
            boolean backwards = (event.modifiers() & 1) != 0;
            if (moveFocus(backwards)) {
                return true;
            }
        }
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        if (focused != null && focused.keyPressed(context, event.key(), event.scancode(), event.modifiers())) {
            focused.markUserInteracted();
            return true;
        }
        // The overlays only see keys the focused component did not handle; when they handle one,
        // the focus scope is synced again at once.
        boolean handled = overlays.keyPressed(event.key(), event.scancode(), event.modifiers());
        if (handled) {
            syncFocusScope();
        }
        return handled;
    }

    boolean charTyped(CharacterEvent event) {
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        // Only the focused component receives typed characters, always with modifiers passed as 0.
        return focused != null && focused.charTyped(context, event.codepoint(), 0);
    }

    private void layoutAll(GuiRenderContext context) {
        layoutRoot(context, view.root());
        layoutRoot(context, view.overlayRoot());
    }

    /**
     * Each root is forced to 1920 by 1080 at the origin; MODERN mode lays it out with the modern
     * engine, any other mode with absolute layout.
     */
    private void layoutRoot(GuiRenderContext context, ContainerComponent root) {
        root.size(1920.0F, 1080.0F);
        root.position(0.0F, 0.0F);
        GuiBox viewport = new GuiBox(0.0F, 0.0F, 1920.0F, 1080.0F);
        if (view.uiMode() == GuiUiMode.MODERN) {
            modernLayout.layoutRoot(context, root, viewport);
            return;
        }
        root.layoutAbsolute(context, viewport);
    }

    /**
     * Builds a context with no graphics and the pointer at 0,0, after advancing toasts and
     * preparing both trees, so input handling sees the same animation time as a frame would.
     */
    private GuiRenderContext measureContext() {
        double timeSeconds = animationTimeSeconds();
        view.toastController().update(timeSeconds, 1920.0F, 1080.0F);
        view.resolveModernStyles();
        view.root().prepareFrameTree(timeSeconds, view.motionPreference().reduced());
        view.overlayRoot().prepareFrameTree(timeSeconds, view.motionPreference().reduced());
        return new GuiRenderContext(null, screenSpace, timeSeconds, overlays, 0.0F, 0.0F, view.fontPolicy());
    }

    private double animationTimeSeconds() {
        // Seconds since this runtime was created, taken from the monotonic nanoTime clock.
        return (System.nanoTime() - startNanoTime) / 1_000_000_000.0D;
    }

    private void setFocused(GuiComponent<?> component) {
        // Re-focusing the current component does nothing, so it is not blurred and focused again.
        if (focused == component) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false, false);
        }
        focused = component;
        if (focused != null) {
            focused.setFocused(true, keyboardFocusVisible);
        }
    }

    /**
     * Moves through the candidate list with wrap-around. With 3 candidates and focus at index 0,
     * moving backwards gives floorMod(-1, 3) = 2; with nothing focused, it starts at the first
     * candidate, or the last when moving backwards.
     */
    boolean moveFocus(boolean backwards) {
        view.ensureBuilt();
        syncFocusScope();
        List<GuiComponent<?>> candidates = focusCandidates();
        if (candidates.isEmpty()) {
            setFocused(null);
            return false;
        }
        int currentIndex = candidates.indexOf(focused);
        int nextIndex;
        if (currentIndex < 0) {
            nextIndex = backwards ? candidates.size() - 1 : 0;
        } else {
            int direction = backwards ? -1 : 1;
            nextIndex = Math.floorMod(currentIndex + direction, candidates.size());
        }
        setFocused(candidates.get(nextIndex));
        return true;
    }

    /**
     * When a modal opens from none, valid host focus is saved and focus moves to the modal's first
     * candidate. Switching between modals keeps the first saved focus. When the modal scope
     * clears, the saved focus is restored only if it is still valid. Focus outside the current
     * scope is then dropped.
     */
    private void syncFocusScope() {
        GuiComponent<?> nextModal = overlays.topmostModal();
        if (nextModal != modalScope) {
            if (modalScope == null && nextModal != null) {
                focusBeforeModal = isValidFocusTarget(focused, null) ? focused : null;
            }
            modalScope = nextModal;
            if (modalScope != null) {
                List<GuiComponent<?>> candidates = focusCandidates();
                setFocused(candidates.isEmpty() ? null : candidates.getFirst());
            } else {
                GuiComponent<?> restore = isValidFocusTarget(focusBeforeModal, null) ? focusBeforeModal : null;
                focusBeforeModal = null;
                setFocused(restore);
            }
        }
        if (focused != null && !isValidFocusTarget(focused, modalScope)) {
            setFocused(null);
        }
    }

    /**
     * Components with a positive tabIndex come first, in ascending tabIndex order, then those with
     * tabIndex 0 in tree order. For example, A(0, order 0), B(2, order 1) and C(1, order 2) sort
     * as C, B, A.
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
        candidates.sort(Comparator
                .<FocusCandidate>comparingInt(candidate -> candidate.component.tabIndex() > 0 ? 0 : 1)
                .thenComparingInt(candidate -> candidate.component.tabIndex() > 0
                        ? candidate.component.tabIndex() : 0)
                .thenComparingInt(candidate -> candidate.sourceOrder));
        List<GuiComponent<?>> ordered = new ArrayList<>(candidates.size());
        for (FocusCandidate candidate : candidates) {
            ordered.add(candidate.component);
        }
        return ordered;
    }

    /**
     * A hidden or disabled component prunes its whole subtree. The order counter counts every
     * visited component in preorder, and a negative tabIndex excludes the component but not its
     * children.
     */
    private void collectFocusCandidates(
            GuiComponent<?> component, List<FocusCandidate> candidates, int[] sourceOrder) {
        if (component == null || !component.styleVisible() || !component.enabled()) {
            return;
        }
        int order = sourceOrder[0]++;
        if (component.focusable() && component.tabIndex() >= 0) {
            candidates.add(new FocusCandidate(component, order));
        }
        for (GuiComponent<?> child : component.childView()) {
            collectFocusCandidates(child, candidates, sourceOrder);
        }
    }

    /**
     * Walks from the component up to the top. Any hidden or disabled ancestor invalidates it. With
     * no scope it must sit under either root; with a scope it must be the scope or lie inside it.
     */
    private boolean isValidFocusTarget(GuiComponent<?> component, GuiComponent<?> scope) {
        if (component == null || !component.focusable()) {
            return false;
        }
        boolean insideScope = false;
        boolean insideHost = false;
        for (GuiComponent<?> cursor = component; cursor != null; cursor = cursor.parent()) {
            if (!cursor.styleVisible() || !cursor.enabled()) {
                return false;
            }
            insideScope |= cursor == scope;
            insideHost |= cursor == view.root() || cursor == view.overlayRoot();
        }
        return scope == null ? insideHost : insideScope;
    }

    /**
     * Of all visited components, the one with the highest request sequence above 0 gets focus, and
     * an equal later sequence does not replace an earlier one.
     */
    private void applyPendingFocusRequests() {
        PendingFocusRequest pending = new PendingFocusRequest(null, 0L);
        if (modalScope != null) {
            pending = collectPendingFocusRequest(modalScope, pending);
        } else {
            pending = collectPendingFocusRequest(view.root(), pending);
            pending = collectPendingFocusRequest(view.overlayRoot(), pending);
        }
        if (pending.component != null) {
            setFocused(pending.component);
        }
    }

    private PendingFocusRequest collectPendingFocusRequest(
            GuiComponent<?> component, PendingFocusRequest currentBest) {
        // Hidden or disabled subtrees are skipped, so their request sequences are not read here.
        if (component == null || !component.styleVisible() || !component.enabled()) {
            return currentBest;
        }
        PendingFocusRequest best = currentBest;
        long requestSequence = component.consumeFocusRequestSequence();
        if (requestSequence > best.sequence
                && component.styleVisible()
                && component.enabled()
                && component.focusable()) {
            best = new PendingFocusRequest(component, requestSequence);
        }
        for (GuiComponent<?> child : component.childView()) {
            best = collectPendingFocusRequest(child, best);
        }
        return best;
    }

    /**
     * Closing restores session edits, empties the layer and drops focus; opening replaces the
     * layer's children with the devtools panel.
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
     * A session needs both a non-null payload and a non-null preview; the preview replaces
     * whatever the drag layer held and is placed at once.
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

    private void updateDragSession(float mouseX, float mouseY) {
        if (dragSession == null) {
            return;
        }
        // The preview trails the pointer by 14 design units on each axis. Hover flags change only
        // when the receiver under the pointer changes, so at most one receiver is marked.
        dragSession.preview.position(mouseX + 14.0F, mouseY + 14.0F);
        DropReceiverComponent<?> hoveredReceiver = findDropReceiver(mouseX, mouseY, dragSession.payload);
        if (dragSession.hoveredReceiver != hoveredReceiver) {
            if (dragSession.hoveredReceiver != null) {
                dragSession.hoveredReceiver.setDragHovered(false);
            }
            dragSession.hoveredReceiver = hoveredReceiver;
            if (hoveredReceiver != null) {
                hoveredReceiver.setDragHovered(true);
            }
        }
    }

    /**
     * The drop target is hit-tested again at the release point rather than reused from the last
     * hovered receiver.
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
     * The deepest hit wins, then the smaller border area, then the higher zIndex; on a full tie
     * the earlier candidate stays. Popup candidates are collected before root ones. For example,
     * at equal depth 3, an area of 1200 beats an area of 5000.
     */
    private GuiComponent<?> findInspectableComponent(float mouseX, float mouseY) {
        List<InspectableCandidate> candidates = new ArrayList<>();
        collectInspectableCandidates(view.popupLayer(), mouseX, mouseY, 0, candidates);
        collectInspectableCandidates(view.root(), mouseX, mouseY, 0, candidates);
        InspectableCandidate best = null;
        for (InspectableCandidate candidate : candidates) {
            if (best == null) {
                best = candidate;
                continue;
            }
            if (candidate.depth > best.depth) {
                best = candidate;
                continue;
            }
            if (candidate.depth == best.depth && candidate.area < best.area) {
                best = candidate;
                continue;
            }
            if (candidate.depth == best.depth
                    && candidate.area == best.area
                    && candidate.zIndex > best.zIndex) {
                best = candidate;
            }
        }
        return best == null ? null : best.component;
    }

    private void collectInspectableCandidates(
            GuiComponent<?> component,
            float mouseX,
            float mouseY,
            int depth,
            List<InspectableCandidate> candidates) {
        if (component == null || !component.visible() || !component.enabled()) {
            return;
        }
        // The pointer is mapped through the component's own transform. Children are only searched
        // when the component does not clip or the point lies inside its child clip area, and
        // children are collected before the component itself.
        GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
        if (!component.clipsChildren()
                || component.containsChildClipPoint(point.x(), point.y())) {
            for (GuiComponent<?> child : component.inputOrderedChildren()) {
                collectInspectableCandidates(child, mouseX, mouseY, depth + 1, candidates);
            }
        }
        if (component.containsBorderPoint(point.x(), point.y())) {
            candidates.add(new InspectableCandidate(component, depth));
        }
    }

    private DropReceiverComponent<?> findDropReceiver(float mouseX, float mouseY, Object payload) {
        // A receiver in the popup layer takes precedence; the root is searched only when the popup
        // layer has none.
        DropReceiverComponent<?> popup = findDropReceiverInTree(view.popupLayer(), mouseX, mouseY, payload);
        return popup != null ? popup : findDropReceiverInTree(view.root(), mouseX, mouseY, payload);
    }

    private DropReceiverComponent<?> findDropReceiverInTree(
            GuiComponent<?> component, float mouseX, float mouseY, Object payload) {
        if (component == null || !component.visible() || !component.enabled()) {
            return null;
        }
        GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
        // Children are tried in input order and the first match wins, so a nested receiver beats
        // its parent. A component only qualifies itself if it contains the point and accepts the
        // payload.
        if (!component.clipsChildren()
                || component.containsChildClipPoint(point.x(), point.y())) {
            for (GuiComponent<?> child : component.inputOrderedChildren()) {
                DropReceiverComponent<?> target = findDropReceiverInTree(child, mouseX, mouseY, payload);
                if (target != null) {
                    return target;
                }
            }
        }
        if (component instanceof DropReceiverComponent<?> receiver
                && component.containsBorderPoint(point.x(), point.y())
                && receiver.acceptsObject(payload)) {
            return receiver;
        }
        return null;
    }

    private record PendingFocusRequest(GuiComponent<?> component, long sequence) { }

    /**
     * sourceOrder is the preorder index used as the last tie-breaker.
     */
    private record FocusCandidate(GuiComponent<?> component, int sourceOrder) { }

    /**
     * State of one drag from start to release; hoveredReceiver is the receiver currently marked as
     * drag-hovered.
     */
    private static final class DragSession {
        private final DragSourceComponent<?> source;
        private final Object payload;
        private final GuiComponent<?> preview;
        private DropReceiverComponent<?> hoveredReceiver;

        private DragSession(DragSourceComponent<?> source, Object payload, GuiComponent<?> preview) {
            this.source = source;
            this.payload = payload;
            this.preview = preview;
        }
    }

    /**
     * Border area and zIndex are captured when the candidate is collected and used to break depth
     * ties.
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
    }
}
