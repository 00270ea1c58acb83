/*
 * Drives one hosted GUI view. It keeps a virtual design-space mapping in step with the window, and
 * it prepares and lays out the main and overlay roots only when their generations, styles or
 * animations call for it. It then renders both roots and routes mouse, keyboard and text input to
 * components. Every input handler first rebuilds the view, lays out both roots with a measure-only
 * context and applies pending focus requests, then converts screen coordinates to design
 * coordinates. Shared state covers the focused component, the modal scope and the focus saved
 * before it, the pointer-capture owner and an optional drag session. Per-root caches live in
 * RootWorkState entries keyed by root identity.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.pagination.GuiFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

final class GuiRuntime {
    /**
     * Two clicks of the same button form a double click only when they are at most 0.32 seconds
     * apart and within 10 design units of each other; isDoubleClick applies both limits.
     */
    private static final double DOUBLE_CLICK_WINDOW_SECONDS = 0.32D;
    private static final float DOUBLE_CLICK_DISTANCE = 10.0F;

    private final GuiHostView view;
    /**
     * Maps GUI-scaled screen coordinates to design coordinates. resize updates it, and every
     * handler converts pointer positions through it before hit testing.
     */
    private final VirtualScreenSpace screenSpace = new VirtualScreenSpace();
    /**
     * Origin for animationTimeSeconds, so every time value passed to preparation, layout,
     * transitions and toasts is measured in seconds since this runtime was created.
     */
    private final long startNanoTime = System.nanoTime();
    private final GuiOverlayController overlays;
    private final GuiDevtoolsOverlay devtools;
    /**
     * When false, Tab only moves focus if something is already focused, a modal is open or
     * devtools are open; otherwise the key falls through to the focused component and the
     * overlays.
     */
    private final boolean ownsKeyboardTraversal;
    private final ModernGuiLayoutEngine modernLayout = new ModernGuiLayoutEngine();
    /**
     * Identity-keyed so the main root and the overlay root each keep their own prepared and layout
     * generations, epochs and virtual-list cache, whatever their equals does.
     */
    private final IdentityHashMap<GuiComponent<?>, RootWorkState> rootWork = new IdentityHashMap<>();
    private final GuiCompositorCache compositorCache = new GuiCompositorCache();

    private GuiComponent<?> focused;
    /**
     * Topmost modal overlay surface. While it is set, focus candidates, pending focus requests,
     * scroll bubbling and pointer capture are all confined to its subtree.
     */
    private GuiComponent<?> modalScope;
    /**
     * Focus held when the first modal opened. syncFocusScope restores it once no modal remains,
     * but only if it is still a valid focus target.
     */
    private GuiComponent<?> focusBeforeModal;
    /**
     * Component that took the last mouse press. Release and drag events go to it rather than to
     * whatever is now under the pointer.
     */
    private GuiComponent<?> dragOwner;
    /**
     * Set by key presses and cleared by clicks. setFocused passes it on, so a component knows
     * whether focus came from the keyboard.
     */
    private boolean keyboardFocusVisible;
    /**
     * Set on every focus change and cleared only after revealFocused has paged and scrolled
     * ancestors. A component that has no size yet is therefore revealed on a later frame, once
     * layout gives it bounds.
     */
    private boolean focusRevealPending;
    private DragSession dragSession;
    /**
     * A negative time means no click has been recorded yet, and isDoubleClick tests this before it
     * uses the NaN positions.
     */
    private double lastClickTimeSeconds = -1.0D;
    private float lastClickX = Float.NaN;
    private float lastClickY = Float.NaN;
    private int lastClickButton = -1;

    /**
     * Creates a runtime that owns Tab traversal.
     */
    GuiRuntime(GuiHostView view) {
        this(view, true);
    }

    /**
     * Binds the overlay controller to the popup layer and resets the animation state of both
     * roots, so a new runtime starts with no leftover animations.
     */
    GuiRuntime(GuiHostView view, boolean ownsKeyboardTraversal) {
        this.view = view;
        this.ownsKeyboardTraversal = ownsKeyboardTraversal;
        this.overlays = new GuiOverlayController(view.popupLayer());
        this.devtools = new GuiDevtoolsOverlay(view);
        view.root().resetAnimationTree();
        view.overlayRoot().resetAnimationTree();
    }

    void resize(int width, int height) {
        // Only GuiView hosts choose a canvas policy; any other host uses the fixed design canvas.
        GuiCanvasPolicy policy = view instanceof GuiView managed
                ? managed.canvasPolicy()
                : GuiCanvasPolicy.FIXED_DESIGN;
        // Returns early when the size and the policy are unchanged, so calling this on every frame
        // and every event costs only three comparisons.
        if (screenSpace.screenWidth() == width
                && screenSpace.screenHeight() == height
                && screenSpace.canvasPolicy() == policy) {
            return;
        }
        // The policy is set before update so the new mapping is computed under it. The view and
        // the overlay controller then learn the resulting design canvas size.
        screenSpace.canvasPolicy(policy);
        screenSpace.update(width, height);
        view.synchronizeCanvas(screenSpace.designWidth(), screenSpace.designHeight());
        overlays.canvasSize(screenSpace.designWidth(), screenSpace.designHeight());
    }

    /**
     * Applies the GUI-size mapping first. For GuiView hosts it then publishes a GuiEnvironment
     * that combines framebuffer, window, GUI size and scale with the resulting design mapping.
     */
    void resize(
            int width,
            int height,
            int framebufferWidth,
            int framebufferHeight,
            int windowWidth,
            int windowHeight,
            double guiScale
    ) {
        resize(width, height);
        if (!(view instanceof GuiView managed)) {
            return;
        }
        // Any non-positive dimension, or a scale that is non-finite or not positive, leaves the
        // previously published environment in place.
        if (width <= 0 || height <= 0
                || framebufferWidth <= 0 || framebufferHeight <= 0
                || windowWidth <= 0 || windowHeight <= 0
                || !Double.isFinite(guiScale) || guiScale <= 0.0D) {
            return;
        }
        // Publishing is skipped when every field equals the last environment, so listeners only
        // see real changes. guiScale is compared with exact equality.
        GuiEnvironment old = managed.environment().orElse(null);
        if (old != null
                && old.framebufferWidth() == framebufferWidth
                && old.framebufferHeight() == framebufferHeight
                && old.windowWidth() == windowWidth
                && old.windowHeight() == windowHeight
                && old.guiWidth() == width
                && old.guiHeight() == height
                && old.guiScale() == guiScale
                && old.canvasPolicy() == managed.canvasPolicy()
                && old.canvasWidth() == screenSpace.designWidth()
                && old.canvasHeight() == screenSpace.designHeight()
                && old.designScale() == screenSpace.scale()
                && old.offsetX() == screenSpace.offsetX()
                && old.offsetY() == screenSpace.offsetY()) {
            return;
        }
        managed.publishEnvironment(new GuiEnvironment(
                framebufferWidth,
                framebufferHeight,
                windowWidth,
                windowHeight,
                width,
                height,
                guiScale,
                managed.canvasPolicy(),
                screenSpace.designWidth(),
                screenSpace.designHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY()
        ));
    }

    /**
     * Reapplies the current screen size so that a canvas-policy change made between events takes
     * effect, because resize also compares the policy. It reuses the last published framebuffer,
     * window and scale figures when there are any. Nothing happens before the first resize has
     * given a positive size.
     */
    private void synchronizeMapping() {
        if (screenSpace.screenWidth() <= 0.0F || screenSpace.screenHeight() <= 0.0F) {
            return;
        }
        if (view instanceof GuiView managed && managed.environment().isPresent()) {
            GuiEnvironment previous = managed.environment().orElseThrow();
            resize(
                    (int) screenSpace.screenWidth(),
                    (int) screenSpace.screenHeight(),
                    previous.framebufferWidth(),
                    previous.framebufferHeight(),
                    previous.windowWidth(),
                    previous.windowHeight(),
                    previous.guiScale()
            );
        } else {
            resize((int) screenSpace.screenWidth(), (int) screenSpace.screenHeight());
        }
    }

    /**
     * Frame order: sync the mapping, build, sync focus scope, then resolve styles and prepare and
     * lay out the main root and then the overlay root. Next come hover, focus reveal and the main
     * root drawn inside the view transition. Devtools, the overlay root's second layout,
     * render-graph compilation and finally the overlay root follow.
     */
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        resize(graphics.guiWidth(), graphics.guiHeight());
        synchronizeMapping();
        view.ensureBuilt();
        syncFocusScope();
        view.resolveModernStyles();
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
                view.fontPolicy()
        );
        overlays.beginFrame(context);
        prepareRoot(view.root(), timeSeconds);
        ensureLayoutCurrent(context, view.root());
        prepareRoot(view.overlayRoot(), timeSeconds);
        ensureLayoutCurrent(context, view.overlayRoot());
        // A hover change can restyle components, so styles are resolved and the main root is
        // prepared and laid out again before anything is drawn.
        if (updateCombinedHover(designMouseX, designMouseY)) {
            view.resolveModernStyles();
            prepareRoot(view.root(), timeSeconds);
            ensureLayoutCurrent(context, view.root());
        }
        applyPendingFocusRequests();
        revealFocused();
        view.viewTransition().afterLayout(timeSeconds);
        view.viewTransition().prepareLiveTree(timeSeconds);
        // The live tree is cleared in finally so that a render that throws does not leave the
        // transition holding the tree.
        try {
            view.root().renderTree(context);
        } finally {
            view.viewTransition().clearLiveTree();
        }
        view.viewTransition().render(context);
        overlays.finishFrame(context);
        view.toastController().update(
                timeSeconds,
                screenSpace.designWidth(),
                screenSpace.designHeight()
        );

        // When devtools are closed their layer is emptied each frame; when open, they track the
        // inspectable component under the pointer and refresh.
        if (!devtools.open()) {
            view.devtoolsLayer().clearChildren();
        } else {
            devtools.hoveredComponent(findInspectableComponent(designMouseX, designMouseY));
            devtools.refresh();
        }

        // Devtools refresh and overlay frame work can change the overlay root after its first
        // layout. It is therefore resolved, prepared and laid out again, and hover is recomputed,
        // before it is drawn.
        view.resolveModernStyles();
        prepareRoot(view.overlayRoot(), timeSeconds);
        ensureLayoutCurrent(context, view.overlayRoot());

        if (updateCombinedHover(designMouseX, designMouseY)) {
            view.resolveModernStyles();
            prepareRoot(view.overlayRoot(), timeSeconds);
            ensureLayoutCurrent(context, view.overlayRoot());
        }
        applyPendingFocusRequests();
        // Compiled only after both roots are current for this frame, and submitted before the
        // overlay root is painted.
        GuiCompositor.Compilation compilation = compileRenderGraph();
        GuiEffectBackend.submit(compilation);
        // Scissor state is reset on both sides of the overlay pass, so clipping from the main root
        // neither affects the overlay nor leaks out of it.
        context.resetScissors();
        view.overlayRoot().renderTree(context);
        context.resetScissors();
        // Tells the cursor controller whether this runtime drew a software cursor this frame.
        GuiSoftwareCursorController.setActive(this, context.renderSoftwareCursor(
                view.softwareCursor(),
                designMouseX,
                designMouseY
        ));
    }

    /**
     * Tick order keeps the mapping and focus current, ticks the main root and then the overlay
     * root, and resolves styles again so tick-driven changes are styled before the next frame.
     */
    void tick() {
        synchronizeMapping();
        view.ensureBuilt();
        syncFocusScope();
        applyPendingFocusRequests();
        view.root().tickTree();
        view.overlayRoot().tickTree();
        view.resolveModernStyles();
    }

    /**
     * Tears down all session state, not just focus. It unpublishes the environment, empties the
     * compositor cache and republishes its stats, drops focus, modal, capture and drag, reverts
     * devtools edits and clears overlays and transient view state. Dropping rootWork makes the
     * next frame prepare and lay out both roots from scratch.
     */
    void clearFocus() {
        if (view instanceof GuiView managed) {
            managed.publishEnvironment(null);
        }
        compositorCache.clear();
        view.publishCompositorCacheStats(compositorCache.stats());
        setFocused(null);
        modalScope = null;
        focusBeforeModal = null;
        // The captured component is told its press was cancelled before capture is dropped, so it
        // is not left in a pressed state.
        if (dragOwner != null) {
            dragOwner.cancelPointerPress();
        }
        dragOwner = null;
        clearDragSession();
        devtools.restoreSessionEdits();
        overlays.clear();
        view.clearTransientState();
        rootWork.clear();
        GuiSoftwareCursorController.setActive(this, false);
    }

    /**
     * Dispatch order is the devtools layer, then popup surfaces up to the topmost modal, then
     * outside-click dismissal, then the main root. Returns true when a component took the click or
     * when a devtools selection or a dismissal consumed it.
     */
    boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click hides keyboard focus indication for whatever focus this click sets.
        keyboardFocusVisible = false;
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mouseX = screenSpace.toDesignX(event.x());
        float mouseY = screenSpace.toDesignY(event.y());
        double clickTimeSeconds = animationTimeSeconds();
        // A double click reported by the host is honoured; otherwise the runtime's own timing test
        // decides. The click is recorded afterwards so it becomes the reference for the next one.
        boolean isDoubleClick = doubleClick || isDoubleClick(mouseX, mouseY, event.button(), clickTimeSeconds);
        recordClick(mouseX, mouseY, event.button(), clickTimeSeconds);
        GuiComponent<?> target = null;

        // With devtools open, a click that misses the devtools panels is consumed as a selection
        // in picker mode. Otherwise a left double click over an inspectable component selects it,
        // and in both cases focus and capture are dropped.
        if (devtools.open()) {
            target = view.devtoolsLayer().mouseClickedTree(context, mouseX, mouseY, event.button());
            if (target == null && devtools.pickerActive()) {
                devtools.selectedComponent(findInspectableComponent(mouseX, mouseY));
                setFocused(null);
                dragOwner = null;
                return true;
            }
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
            // The loop stops at the topmost modal even when the modal misses, so surfaces beneath
            // a modal never receive the click.
            for (GuiComponent<?> surface : view.popupLayer().inputOrderedChildren()) {
                target = surface.mouseClickedTree(context, mouseX, mouseY, event.button());
                if (target != null || surface == overlays.topmostModal()) {
                    break;
                }
            }
        }
        // A click nothing took may close overlays that dismiss on outside clicks. It is then
        // consumed and focus is cleared, and the main root never sees it.
        if (target == null && overlays.dismissOutsideClick(mouseX, mouseY, event.button())) {
            setFocused(null);
            dragOwner = null;
            return true;
        }

        if (target == null) {
            target = view.root().mouseClickedTree(context, mouseX, mouseY, event.button());
        }

        // The target becomes the capture owner even when it is null, so a miss also drops any
        // previous capture and the following release returns false.
        dragOwner = target;
        if (target != null) {
            target.markUserInteracted();
        }

        // Clicking empty space or a non-focusable component clears focus.
        if (target != null && target.focusable()) {
            setFocused(target);
        } else {
            setFocused(null);
        }
        return target != null;
    }

    /**
     * Example: a left click at (100,100) at 2.00 s, then another at (106,108) at 2.20 s. 0.20 ≤
     * 0.32, and 36 + 64 = 100 ≤ 100, so it counts. At (107,108) the squared distance is 113 > 100,
     * so it does not.
     */
    private boolean isDoubleClick(float mouseX, float mouseY, int button, double clickTimeSeconds) {
        if (button != lastClickButton || lastClickTimeSeconds < 0.0D) {
            return false;
        }
        if (clickTimeSeconds - lastClickTimeSeconds > DOUBLE_CLICK_WINDOW_SECONDS) {
            return false;
        }
        float deltaX = mouseX - lastClickX;
        float deltaY = mouseY - lastClickY;
        return deltaX * deltaX + deltaY * deltaY
                <= DOUBLE_CLICK_DISTANCE * DOUBLE_CLICK_DISTANCE;
    }

    private void recordClick(float mouseX, float mouseY, int button, double clickTimeSeconds) {
        lastClickX = mouseX;
        lastClickY = mouseY;
        lastClickButton = button;
        lastClickTimeSeconds = clickTimeSeconds;
    }

    /**
     * An active drag session resolves the drop, then passes the release to the source, then clears
     * the session and capture; such releases always return true. The nested finally blocks make
     * the release and the cleanup happen even if applying the drop or the release throws. Without
     * a session the release goes to the capture owner.
     */
    boolean mouseReleased(MouseButtonEvent event) {
        view.ensureBuilt();
        syncFocusScope();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mouseX = screenSpace.toDesignX(event.x());
        float mouseY = screenSpace.toDesignY(event.y());

        if (dragSession != null) {
            // The source is read before anything runs, because clearDragSession discards the
            // session.
            DragSourceComponent<?> source = dragSession.source;
            try {
                resolveDragDrop(mouseX, mouseY);
            } finally {
                try {
                    source.mouseReleasedTree(context, mouseX, mouseY, event.button());
                } finally {
                    clearDragSession();
                    dragOwner = null;
                }
            }
            return true;
        }

        if (dragOwner == null) {
            return false;
        }
        boolean handled = dragOwner.mouseReleasedTree(context, mouseX, mouseY, event.button());
        dragOwner = null;
        return handled;
    }

    /**
     * Only the capture owner gets drags. syncFocusScope can cancel capture when a modal opens over
     * the owner or the owner becomes unusable; the event is then consumed without dispatch.
     */
    boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragOwner == null) {
            return false;
        }
        view.ensureBuilt();
        syncFocusScope();
        if (dragOwner == null) {
            return true;
        }
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float mouseX = screenSpace.toDesignX(event.x());
        float mouseY = screenSpace.toDesignY(event.y());
        // Deltas are divided by the design scale so they match the design-space positions. With
        // scale 2, a 10-unit screen move becomes 5 design units.
        double designDragX = dragX / screenSpace.scale();
        double designDragY = dragY / screenSpace.scale();
        if (dragSession != null) {
            updateDragSession(mouseX, mouseY);
            return true;
        }
        // The first drag on a drag source starts a session instead of ordinary drag dispatch. If
        // the source yields no payload or no preview, the drag falls through to mouseDraggedTree,
        // and a later drag can try again.
        if (dragOwner instanceof DragSourceComponent<?> source
                && beginDragSession(source, mouseX, mouseY)) {
            updateDragSession(mouseX, mouseY);
            return true;
        }
        return dragOwner.mouseDraggedTree(context, mouseX, mouseY, event.button(), designDragX, designDragY);
    }

    /**
     * The scroll bubbles from the pointer target up through its parents until one handles it. The
     * modal scope stops the climb, so content behind a modal never scrolls. Unhandled scrolls are
     * still consumed while a modal is open or when the target is in the overlay root.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        view.ensureBuilt();
        syncFocusScope();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        float designMouseX = screenSpace.toDesignX(mouseX);
        float designMouseY = screenSpace.toDesignY(mouseY);
        GuiComponent<?> target = pointerTarget(designMouseX, designMouseY);
        for (GuiComponent<?> cursor = target; cursor != null; cursor = cursor.parent()) {
            if (cursor.mouseScrolledSelf(context, designMouseX, designMouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
            if (cursor == modalScope) {
                return true;
            }
        }
        return modalScope != null || isInTree(target, view.overlayRoot());
    }

    /**
     * Order: devtools toggle, Tab traversal, the focused component, then overlay key handling. Tab
     * falls through when moveFocus finds no candidates.
     */
    boolean keyPressed(KeyEvent event) {
        keyboardFocusVisible = true;
        view.ensureBuilt();
        syncFocusScope();
        if (view.devtoolsEnabled() && RenderLibGui.isDevtoolsToggle(event.key())) {
            toggleDevtools();
            return true;
        }
        // Tab moves focus; with Shift held it moves backwards.
        if (event.key() == 258
                && (ownsKeyboardTraversal || focused != null || modalScope != null || devtools.open())) {
            boolean backwards = (event.modifiers() & 0x1) != 0;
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
        // Overlay key handling may open or close modals, so the focus scope is synced again
        // straight away.
        boolean handled = overlays.keyPressed(event.key(), event.scancode(), event.modifiers());
        if (handled) {
            syncFocusScope();
        }
        return handled;
    }

    /**
     * Text input goes only to the focused component, with 0 passed for modifiers.
     */
    boolean charTyped(CharacterEvent event) {
        view.ensureBuilt();
        GuiRenderContext context = measureContext();
        layoutAll(context);
        applyPendingFocusRequests();
        return focused != null && focused.charTyped(context, event.codepoint(), 0);
    }

    /**
     * Lays out the main root before the overlay root, the same order render uses.
     */
    private void layoutAll(GuiRenderContext context) {
        ensureLayoutCurrent(context, view.root());
        ensureLayoutCurrent(context, view.overlayRoot());
    }

    /**
     * Prepares a root only when its invalidation generation, the style generation or the
     * reduced-motion preference has changed since the last preparation, or when something in its
     * tree is animating or asks for preparation. The generation is read again after
     * prepareFrameTree, because preparation can raise it, and the old value would force another
     * preparation next time. preparedEpoch goes into compositor snapshots.
     */
    private void prepareRoot(GuiComponent<?> root, double timeSeconds) {
        RootWorkState state = rootWork.computeIfAbsent(root, ignored -> new RootWorkState());
        long generation = root.modernSubtreeInvalidationGeneration();
        long styleGeneration = view.modernCompositorStyleGeneration();
        boolean reducedMotion = view.motionPreference().reduced();
        if (state.preparedGeneration == generation
                && state.preparedStyleGeneration == styleGeneration
                && state.preparedReducedMotion == reducedMotion
                && !framePreparationActiveTree(root)) {
            return;
        }
        root.prepareFrameTree(timeSeconds, reducedMotion);
        state.preparedReducedMotion = reducedMotion;
        state.preparedGeneration = root.modernSubtreeInvalidationGeneration();
        state.preparedStyleGeneration = styleGeneration;
        state.preparedEpoch++;
    }

    /**
     * Depth-first and stops at the first component with a running layout or style animation or a
     * required preparation; false only after the whole tree has been checked.
     */
    private static boolean framePreparationActiveTree(GuiComponent<?> component) {
        if (component.animationController.active()
                || component.styleAnimationController.active()
                || component.framePreparationRequired()) {
            return true;
        }
        for (GuiComponent<?> child : component.childView()) {
            if (framePreparationActiveTree(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Modern mode asks the tree whether it needs layout; legacy mode compares the invalidation
     * generation with the one recorded at the last layout. Even a clean tree is relaid when a
     * virtual list moves its window. Both roots must be ContainerComponent instances, or the cast
     * fails.
     */
    private void ensureLayoutCurrent(GuiRenderContext context, GuiComponent<?> component) {
        ContainerComponent root = (ContainerComponent) component;
        RootWorkState state = rootWork.computeIfAbsent(root, ignored -> new RootWorkState());
        long generation = root.modernSubtreeInvalidationGeneration();
        boolean modernDirty = view.uiMode() == GuiUiMode.MODERN && root.requiresModernLayoutTree();
        boolean legacyDirty = view.uiMode() != GuiUiMode.MODERN
                && state.layoutGeneration != generation;
        // On a clean tree a changed virtual window re-resolves styles and re-prepares, then drops
        // into the loop below for a fresh layout; an unchanged one returns without laying out.
        if (state.laidOut && !modernDirty && !legacyDirty && !root.layoutAnimationActiveTree()) {
            if (!synchronizeVirtualWindows(root, state)) {
                return;
            }
            view.resolveModernStyles();
            prepareRoot(root, context.animationTimeSeconds());
        }
        // Each pass lays out, clears dirty flags, records the generation, increments layoutEpoch
        // and then checks the windows. It returns on the first pass that leaves every window
        // unchanged, so a list that shifts once settles on the second pass. After 16 changing
        // passes it throws.
        for (int pass = 0; pass < 16; pass++) {
            layoutRoot(context, root);
            root.clearModernLayoutDirtyTree();
            state.layoutGeneration = root.modernSubtreeInvalidationGeneration();
            state.layoutEpoch++;
            state.laidOut = true;
            if (!synchronizeVirtualWindows(root, state)) {
                return;
            }
            view.resolveModernStyles();
            prepareRoot(root, context.animationTimeSeconds());
        }
        throw new IllegalStateException("Virtual GUI windows did not settle within 16 layout passes");
    }

    /**
     * List discovery is cached per root and repeated only when the root's source structure
     * generation changes. isInTree skips lists that have been detached since discovery. The |=
     * lets every list synchronize even after an earlier one has changed.
     */
    private static boolean synchronizeVirtualWindows(
            GuiComponent<?> root,
            RootWorkState state
    ) {
        if (state.virtualStructureGeneration != root.sourceStructureGeneration) {
            state.virtualLists = VirtualListComponent.discover(root);
            state.virtualStructureGeneration = root.sourceStructureGeneration;
        }
        boolean changed = false;
        for (VirtualListComponent<?, ?> list : state.virtualLists) {
            if (isInTree(list, root)) {
                changed |= list.synchronizeWindow();
            }
        }
        return changed;
    }

    /**
     * Compiles from the view transition, the mapping, the style generation and snapshots of both
     * roots, then publishes the result and the cache statistics back to the view.
     */
    GuiCompositor.Compilation compileRenderGraph() {
        GuiCompositor.Compilation compilation = compositorCache.compile(
                view.viewTransition(),
                screenSpace,
                view.modernCompositorStyleGeneration(),
                compositorSnapshot(view.root()),
                compositorSnapshot(view.overlayRoot())
        );
        view.publishRenderCompilation(compilation);
        view.publishCompositorCacheStats(compositorCache.stats());
        return compilation;
    }

    /**
     * The snapshot carries the root's current preparation and layout epochs, which change every
     * time prepareRoot or ensureLayoutCurrent does real work.
     */
    private GuiCompositorCache.RootSnapshot compositorSnapshot(GuiComponent<?> root) {
        RootWorkState state = rootWork.computeIfAbsent(root, ignored -> new RootWorkState());
        return GuiCompositorCache.RootSnapshot.capture(root, state.preparedEpoch, state.layoutEpoch);
    }

    /**
     * The root fills the design canvas from the origin, and the viewport has the same bounds.
     * Modern mode hands it to the layout engine; otherwise absolute layout is used.
     */
    private void layoutRoot(GuiRenderContext context, ContainerComponent root) {
        root.size(screenSpace.designWidth(), screenSpace.designHeight());
        root.position(0.0F, 0.0F);
        GuiBox viewport = new GuiBox(
                0.0F,
                0.0F,
                screenSpace.designWidth(),
                screenSpace.designHeight()
        );
        if (view.uiMode() == GuiUiMode.MODERN) {
            modernLayout.layoutRoot(context, root, viewport);
        } else {
            root.layoutAbsolute(context, viewport);
        }
    }

    /**
     * Builds a context with no graphics and the pointer at (0,0) for layout during input handling.
     * It first resyncs the mapping, updates toasts and prepares both roots, so the layout sees the
     * same state a frame would.
     */
    private GuiRenderContext measureContext() {
        synchronizeMapping();
        double timeSeconds = animationTimeSeconds();
        view.toastController().update(
                timeSeconds,
                screenSpace.designWidth(),
                screenSpace.designHeight()
        );
        view.resolveModernStyles();
        prepareRoot(view.root(), timeSeconds);
        prepareRoot(view.overlayRoot(), timeSeconds);
        return new GuiRenderContext(
                null,
                screenSpace,
                timeSeconds,
                overlays,
                0.0F,
                0.0F,
                view.fontPolicy()
        );
    }

    private double animationTimeSeconds() {
        return GuiAnimationTime.elapsedSeconds(startNanoTime);
    }

    /**
     * Setting the same component again returns at once, so no reveal is repeated. Otherwise the
     * old component loses focus, the new one gains it with the keyboard-visible flag, and a reveal
     * is tried immediately; if it cannot happen yet, it stays pending for the next render.
     */
    private void setFocused(GuiComponent<?> component) {
        if (focused == component) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false, false);
        }
        focused = component;
        if (focused != null) {
            focused.setFocused(true, keyboardFocusVisible);
            focusRevealPending = true;
            revealFocused();
        }
    }

    /**
     * Hover is decided once across both roots. The path from the target up to its top ancestor is
     * handed to each root, and the non-short-circuit | makes both roots update even when the first
     * reports a change. Returns true if either root's hover changed.
     */
    private boolean updateCombinedHover(float x, float y) {
        GuiComponent<?> target = pointerTarget(x, y);
        if (target == null) {
            return view.root().clearHover() | view.overlayRoot().clearHover();
        }
        Set<GuiComponent<?>> path = Collections.newSetFromMap(new IdentityHashMap<>());
        for (GuiComponent<?> cursor = target; cursor != null; cursor = cursor.parent()) {
            path.add(cursor);
        }
        return view.root().applyHoverPath(path) | view.overlayRoot().applyHoverPath(path);
    }

    /**
     * Searches overlay layers in input order, skipping any layer that cannot paint, is disabled or
     * ignores pointer events, and the first surface with a hit wins. Reaching the topmost modal
     * ends the search even without a hit, and the main root is tried only when no modal is open.
     */
    GuiComponent<?> pointerTarget(float x, float y) {
        GuiComponent<?> modal = overlays.topmostModal();
        for (GuiComponent<?> layer : view.overlayRoot().inputOrderedChildren()) {
            if (!layer.paintEligible()
                    || !layer.enabled()
                    || layer.pointerEvents() == GuiPointerEvents.NONE) {
                continue;
            }
            for (GuiComponent<?> surface : layer.inputOrderedChildren()) {
                GuiComponent<?> target = surface.topmostHoverTarget(x, y);
                if (target != null || surface == modal) {
                    return target;
                }
            }
        }
        return modal == null ? view.root().topmostHoverTarget(x, y) : null;
    }

    /**
     * Walks parent links from the component; true when root is the component itself or one of its
     * ancestors, false for a null component.
     */
    private static boolean isInTree(GuiComponent<?> component, GuiComponent<?> root) {
        for (GuiComponent<?> cursor = component; cursor != null; cursor = cursor.parent()) {
            if (cursor == root) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks outward from the focused component, holding its border box as it stands in each
     * ancestor's view. A paged ancestor switches to the page holding the child on the path. A
     * scroll ancestor scrolls by the smallest amount that brings the box inside its viewport.
     */
    private void revealFocused() {
        if (focused == null || !focusRevealPending
                || focused.borderBounds().width <= 0.0F
                || focused.borderBounds().height <= 0.0F) {
            return;
        }
        GuiBox box = new GuiBox(
                focused.borderBounds().x,
                focused.borderBounds().y,
                focused.borderBounds().width,
                focused.borderBounds().height
        );
        GuiComponent<?> direct = focused;
        for (GuiComponent<?> ancestor = focused.parent();
                ancestor != null;
                ancestor = ancestor.parent()) {
            if (ancestor instanceof PagedContainerComponent pages) {
                List<GuiFragment> fragments = pages.fragmentTree().fragmentsOf(direct);
                if (!fragments.isEmpty() && fragments.getFirst().pageIndex() >= 0) {
                    pages.goToPage(fragments.getFirst().pageIndex());
                }
            }
            if (ancestor instanceof ScrollContainerComponent scroll) {
                GuiBox viewport = scroll.scrollViewport();
                float oldX = scroll.scrollOffsetX();
                float oldY = scroll.scrollOffset();
                // Example: viewport x 0 to 100, and a box at x 120 with width 20 (right edge 140)
                // gives deltaX 40; a box at x -30 gives deltaX -30. A box already inside gives 0.
                float deltaX = box.x < viewport.x
                        ? box.x - viewport.x
                        : box.right() > viewport.right() ? box.right() - viewport.right() : 0.0F;
                float deltaY = box.y < viewport.y
                        ? box.y - viewport.y
                        : box.bottom() > viewport.bottom() ? box.bottom() - viewport.bottom() : 0.0F;
                scroll.scrollOffsetX(oldX + deltaX).scrollOffset(oldY + deltaY);
                // Reads back the offset that was actually applied, so any clamping by the
                // container is reflected before outer ancestors are checked.
                box.x -= scroll.scrollOffsetX() - oldX;
                box.y -= scroll.scrollOffset() - oldY;
            }
            direct = ancestor;
        }
        focusRevealPending = false;
    }

    /**
     * Cycles through the candidates in tab order and wraps. With 3 candidates, forward from index
     * 2 gives floorMod(3, 3) = 0, and backward from index 0 gives 2. When focus is not in the list
     * it starts at the first or last. With no candidates, focus is cleared and false is returned.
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
     * Reconciles focus with the topmost modal. Any modal change moves focus to the first candidate
     * inside the new modal, and closing the last one restores the saved focus if it is still
     * valid. Afterwards, focus that left its scope is dropped, and capture and drag are cancelled
     * when the owner is unusable or lies outside the modal.
     */
    private void syncFocusScope() {
        GuiComponent<?> nextModal = overlays.topmostModal();
        if (nextModal != modalScope) {
            // Only the change from no modal to a modal saves focus, so switching between stacked
            // modals keeps the focus saved when the first one opened.
            if (modalScope == null && nextModal != null) {
                focusBeforeModal = isValidFocusTarget(focused, null) ? focused : null;
            }
            modalScope = nextModal;
            if (modalScope != null) {
                List<GuiComponent<?>> candidates = focusCandidates();
                setFocused(candidates.isEmpty() ? null : candidates.getFirst());
            } else {
                GuiComponent<?> restore = isValidFocusTarget(focusBeforeModal, null)
                        ? focusBeforeModal
                        : null;
                focusBeforeModal = null;
                setFocused(restore);
            }
        }
        if (focused != null && !isValidFocusTarget(focused, modalScope)) {
            setFocused(null);
        }
        if (dragOwner != null && (!validPointerCapture(dragOwner)
                || (modalScope != null && !isInTree(dragOwner, modalScope)))) {
            dragOwner.cancelPointerPress();
            clearDragSession();
            dragOwner = null;
        }
    }

    /**
     * The target must sit under one of the two roots, and every component on its path upward must
     * be paint-eligible, enabled and accept pointer events.
     */
    private boolean validPointerCapture(GuiComponent<?> target) {
        if (!isInTree(target, view.root()) && !isInTree(target, view.overlayRoot())) {
            return false;
        }
        for (GuiComponent<?> cursor = target; cursor != null; cursor = cursor.parent) {
            if (!cursor.paintEligible()
                    || !cursor.enabled
                    || cursor.pointerEvents == GuiPointerEvents.NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positive tab indexes come first, in ascending order; tab index 0 follows in source order,
     * and ties keep source order. Example: A(2), B(0), C(1), D(0) in source order gives C, A, B,
     * D.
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
                .comparingInt((FocusCandidate candidate) ->
                        candidate.component.tabIndex() > 0 ? 0 : 1)
                .thenComparingInt(candidate ->
                        candidate.component.tabIndex() > 0 ? candidate.component.tabIndex() : 0)
                .thenComparingInt(candidate -> candidate.sourceOrder));
        List<GuiComponent<?>> ordered = new ArrayList<>(candidates.size());
        for (FocusCandidate candidate : candidates) {
            ordered.add(candidate.component);
        }
        return ordered;
    }

    /**
     * Preorder walk in which a component that is ineligible or disabled prunes its whole subtree.
     * The one-element array is a counter shared across the recursion and both roots, and every
     * visited component takes a number, including those that are not candidates. Negative tab
     * indexes are left out.
     */
    private void collectFocusCandidates(
            GuiComponent<?> component,
            List<FocusCandidate> candidates,
            int[] sourceOrder
    ) {
        if (component == null
                || !component.focusEligible()
                || !component.enabled()) {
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
     * Requires the component to be focusable and every component on its path upward to be
     * focus-eligible and enabled. Without a scope it must lie under one of the two roots; with a
     * scope it must lie inside that scope.
     */
    private boolean isValidFocusTarget(GuiComponent<?> component, GuiComponent<?> scope) {
        if (component == null || !component.focusable()) {
            return false;
        }
        boolean insideScope = false;
        boolean insideHost = false;
        for (GuiComponent<?> cursor = component; cursor != null; cursor = cursor.parent()) {
            if (!cursor.focusEligible() || !cursor.enabled()) {
                return false;
            }
            insideScope |= cursor == scope;
            insideHost |= cursor == view.root() || cursor == view.overlayRoot();
        }
        return scope == null ? insideHost : insideScope;
    }

    /**
     * The request with the highest sequence wins, and only the modal subtree is searched while one
     * is open. Focus changes only when some component reports a request.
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
            GuiComponent<?> component,
            PendingFocusRequest currentBest
    ) {
        if (component == null || !component.focusEligible() || !component.enabled()) {
            return currentBest;
        }

        PendingFocusRequest best = currentBest;
        // consumeFocusRequestSequence is called on every visited component, winner or not. Because
        // the search starts at sequence 0, only positive sequences can win, and pruned subtrees
        // are never visited.
        long requestSequence = component.consumeFocusRequestSequence();
        if (requestSequence > best.sequence
                && component.focusEligible()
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
     * Closing reverts session edits, empties the layer and clears focus. Opening re-adds the
     * overlay sized to the design canvas, marks it open and refreshes it.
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
        devtools.size(screenSpace.designWidth(), screenSpace.designHeight());
        view.devtoolsLayer().add(devtools);
        devtools.open(true);
        devtools.refresh();
    }

    /**
     * Needs both a payload and a preview, or no session starts. The preview is set to ignore
     * pointer events, replaces anything already in the drag layer, and is positioned immediately.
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
        preview.pointerEvents(GuiPointerEvents.NONE);
        view.dragLayer().add(preview);
        dragSession = new DragSession(source, payload, preview);
        updateDragSession(mouseX, mouseY);
        return true;
    }

    /**
     * Keeps the preview 14 design units below and to the right of the pointer. The receiver hover
     * flags are updated so that only the current receiver shows drag hover.
     */
    private void updateDragSession(float mouseX, float mouseY) {
        if (dragSession == null) {
            return;
        }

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
     * Applies the drop to the receiver under the release point, if one accepts the payload;
     * otherwise the drop does nothing.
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
     * Clears receiver hover, the source's press state and the drag layer before forgetting the
     * session; it is safe to call with no session.
     */
    private void clearDragSession() {
        if (dragSession == null) {
            return;
        }

        if (dragSession.hoveredReceiver != null) {
            dragSession.hoveredReceiver.setDragHovered(false);
        }
        dragSession.source.clearPointerPress();
        view.dragLayer().clearChildren();
        dragSession = null;
    }

    /**
     * Gathers every visible, enabled component whose border contains the point, from the popup
     * layer and the main root. It prefers the deepest, then the smallest area, then the highest
     * zIndex, and on a full tie the earlier candidate stays. Example: two candidates at depth 3
     * with areas 400 and 900 give the one with area 400.
     */
    private GuiComponent<?> findInspectableComponent(float mouseX, float mouseY) {
        List<InspectableCandidate> candidates = new ArrayList<>();
        collectInspectableCandidates(view.popupLayer(), mouseX, mouseY, 0, candidates);
        collectInspectableCandidates(view.root(), mouseX, mouseY, 0, candidates);
        InspectableCandidate best = null;
        for (InspectableCandidate candidate : candidates) {
            if (best == null
                    || candidate.depth > best.depth
                    || candidate.depth == best.depth
                    && candidate.area < best.area
                    || candidate.depth == best.depth
                    && candidate.area == best.area
                    && candidate.zIndex > best.zIndex) {
                best = candidate;
            }
        }
        return best == null ? null : best.component;
    }

    /**
     * The point is mapped into the component's own space first. Children are searched only when
     * the component does not clip or the point lies inside its clip, and they are added before
     * their parent.
     */
    private void collectInspectableCandidates(
            GuiComponent<?> component,
            float mouseX,
            float mouseY,
            int depth,
            List<InspectableCandidate> candidates
    ) {
        if (component == null || !component.visible() || !component.enabled()) {
            return;
        }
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

    /**
     * Climbs from the pointer target and returns the first ancestor that is a drop receiver, takes
     * pointer events in AUTO mode, contains the point in its input region and accepts the payload.
     */
    DropReceiverComponent<?> findDropReceiver(float mouseX, float mouseY, Object payload) {
        for (GuiComponent<?> component = pointerTarget(mouseX, mouseY); component != null; component = component.parent()) {
            if (component instanceof DropReceiverComponent<?> receiver
                    && component.pointerEvents() == GuiPointerEvents.AUTO
                    && component.containsInputRegion(mouseX, mouseY)
                    && receiver.acceptsObject(payload)) {
                return receiver;
            }
        }
        return null;
    }

    /**
     * hoveredReceiver is the only mutable field; updateDragSession and clearDragSession use it to
     * switch drag hover on and off.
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
     * Area and zIndex are read when the candidate is created, so comparisons use the values from
     * that moment.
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

    /**
     * Best focus request found so far during a scan; sequence 0 with a null component means none.
     */
    private record PendingFocusRequest(GuiComponent<?> component, long sequence) {
    }

    /**
     * sourceOrder is the preorder number used as the last sort key.
     */
    private record FocusCandidate(GuiComponent<?> component, int sourceOrder) {
    }

    /**
     * Generations start at Long.MIN_VALUE, so unless a root reports that value, the first call
     * prepares it and discovers its lists. laidOut starts false, which forces the first layout
     * regardless.
     */
    private static final class RootWorkState {
        private long preparedGeneration = Long.MIN_VALUE;
        private long preparedStyleGeneration = Long.MIN_VALUE;
        private long layoutGeneration = Long.MIN_VALUE;
        private long preparedEpoch;
        private long layoutEpoch;
        private boolean laidOut;
        private boolean preparedReducedMotion;
        private long virtualStructureGeneration = Long.MIN_VALUE;
        private List<VirtualListComponent<?, ?>> virtualLists = List.of();
    }
}
