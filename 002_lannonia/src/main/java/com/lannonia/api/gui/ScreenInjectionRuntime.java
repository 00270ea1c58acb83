/*
 * Hooks GUI layers into the client's container and other screens, driven by Fabric screen events
 * and by hooks that pass render, tick and input calls to the public static entry points.
 * Registered extensions and at most one menu definition are matched against the current screen,
 * and each match gets a view plus a GuiRuntime. Together they form the active set, kept in static
 * fields and tied to one active screen. A screen switch tears down every extension layer and
 * rebuilds the set, though a menu session may choose to carry over. Each call then refreshes the
 * layers' contexts from the live container and walks the cached layer lists in render or input
 * order.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HandledScreenContext;
import com.lannonia.api.MenuHostContext;
import com.lannonia.api.MenuTransitionContext;
import com.lannonia.api.RenderLibGui;
import com.lannonia.api.RenderLibMenu;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.ScreenBounds;
import com.lannonia.api.ScreenExtension;
import com.lannonia.api.ScreenExtensionContext;
import com.lannonia.api.ScreenExtensionMode;
import com.lannonia.api.VirtualMenuDefinition;
import com.lannonia.api.VirtualMenuSession;
import com.lannonia.api.gui.internal.ScreenInputDispatchGuard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

public final class ScreenInjectionRuntime {
    /**
     * Guarded by its own monitor on every read and write; the active layer lists below are derived
     * from it only when a screen is switched or refreshed.
     */
    private static final List<RegisteredExtension> EXTENSIONS = new ArrayList<>();
    private static final List<RegisteredMenuDefinition> MENUS = new ArrayList<>();
    /**
     * Layers draw in ascending priority, with ties in registration order, so the highest priority
     * and then the latest registration draws last.
     */
    private static final Comparator<LayerEntry> RENDER_ORDER = Comparator.comparingInt(LayerEntry::priority)
            .thenComparingLong(LayerEntry::order);
    // Input reaches the topmost rendered layer first.
    private static final Comparator<LayerEntry> INPUT_ORDER = RENDER_ORDER.reversed();

    /**
     * Shared by extensions and menu definitions, so both kinds fall on one ordering axis when
     * their layers are sorted together.
     */
    private static long nextRegistrationOrder;
    private static boolean screenBootstrapped;
    private static boolean menuBootstrapped;
    private static boolean tickBootstrapped;
    /**
     * Screen the active layers were built for; any call carrying another screen causes a rebuild
     * or is ignored, as decided in observe.
     */
    private static Screen activeScreen;
    private static List<ActiveExtension> activeExtensions = List.of();
    private static ActiveMenu activeMenu;
    /**
     * Immutable snapshots rebuilt in rebuildLayerCaches, so a loop over them is unaffected if a
     * layer callback triggers a rebuild mid-iteration.
     */
    private static List<LayerEntry> renderLayerCache = List.of();
    private static List<LayerEntry> inputLayerCache = List.of();
    private static boolean replacementLayerActive;
    /**
     * Identity of the menu whose slot list was last copied; a new copy is made only when a
     * different menu object appears.
     */
    private static AbstractContainerMenu cachedSlotHandler;
    private static List<Slot> cachedSlotSnapshot = List.of();

    private ScreenInjectionRuntime() {
    }

    /**
     * May be called more than once; the tick listener is still registered only once.
     */
    public static void bootstrapScreen() {
        bootstrapTicks();
        screenBootstrapped = true;
        RenderLibGui.bootstrap();
    }

    public static void bootstrapMenu() {
        bootstrapTicks();
        menuBootstrapped = true;
        RenderLibGui.bootstrap();
        RenderLibMenu.class.getName();
    }

    /**
     * Each screen that finishes init gets its own after-tick listener feeding onScreenTick, so
     * layers tick only while a screen is open.
     */
    private static void bootstrapTicks() {
        if (tickBootstrapped) {
            return;
        }
        tickBootstrapped = true;
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> ScreenEvents.afterTick(screen)
                .register(ScreenInjectionRuntime::onScreenTick));
    }

    /**
     * Adding or removing a registration rebuilds the layers for whatever screen is open, so the
     * change is seen at once rather than on the next screen switch.
     */
    public static RenderRegistration registerExtension(ScreenExtension<?> extension) {
        var registered = new RegisteredExtension(extension, nextRegistrationOrder++);
        synchronized (EXTENSIONS) {
            EXTENSIONS.add(registered);
        }
        refreshCurrentScreen();
        // The returned handle removes this exact record; calling it again finds nothing to remove
        // but still triggers a refresh.
        return () -> {
            synchronized (EXTENSIONS) {
                EXTENSIONS.remove(registered);
            }
            refreshCurrentScreen();
        };
    }

    /**
     * Same flow as registerExtension, but only the single best-matching menu definition becomes
     * active on a screen.
     */
    public static RenderRegistration registerMenu(VirtualMenuDefinition definition) {
        var registered = new RegisteredMenuDefinition(definition, nextRegistrationOrder++);
        synchronized (MENUS) {
            MENUS.add(registered);
        }
        refreshCurrentScreen();
        return () -> {
            synchronized (MENUS) {
                MENUS.remove(registered);
            }
            refreshCurrentScreen();
        };
    }

    public static void onScreenInit(Screen screen) {
        observe(screen, ContextRefresh.RESIZE);
    }

    /**
     * FULL refresh first, so a changed menu revision or title is picked up before layers tick.
     */
    public static void onScreenTick(Screen screen) {
        observe(screen, ContextRefresh.FULL);
        for (var entry : renderLayers()) {
            var client = Minecraft.getInstance();
            // Checked per layer because a layer's tick can close or replace the screen; once that
            // happens the remaining layers are skipped for this tick.
            if (screen != activeScreen || client == null || client.screen != screen) {
                break;
            }
            tickLayer(entry.view(), entry.runtime());
        }
    }

    /**
     * A view's own tick may detach it, for example by closing itself, so the runtime is ticked
     * only if the view is still attached afterwards.
     */
    static void tickLayer(ScreenExtensionView view, GuiRuntime runtime) {
        if (!view.attached()) {
            return;
        }
        view.ensureBuilt();
        view.tick();
        if (view.attached()) {
            runtime.tick();
        }
    }

    public static void onScreenResize(Screen screen) {
        observe(screen, ContextRefresh.RESIZE);
    }

    /**
     * Removal of the active screen clears layers only when no screen follows; if another screen is
     * opening, the next observe call switches to it instead.
     */
    public static void onScreenRemoved(Screen screen) {
        if (screen == null || screen != activeScreen) {
            return;
        }
        var client = Minecraft.getInstance();
        if (client == null || client.screen == null) {
            clearAll();
        }
    }

    /**
     * When any active layer is a replacement, every layer draws here in render order, including
     * additive ones, and true is returned; false means nothing drew and the host draws as usual.
     */
    public static boolean renderReplacement(
            Screen screen,
            GuiGraphicsExtractor context,
            int mouseX,
            int mouseY
    ) {
        observe(screen, ContextRefresh.NONE);
        if (!hasReplacementLayer()) {
            return false;
        }
        refreshPointerContext(screen, mouseX, mouseY);
        for (var entry : renderLayers()) {
            entry.runtime().render(context, mouseX, mouseY);
        }
        return true;
    }

    /**
     * Skipped while a replacement layer exists, since renderReplacement has already drawn every
     * layer and drawing here would draw the additive ones twice.
     */
    public static void renderOverlay(
            Screen screen,
            GuiGraphicsExtractor context,
            int mouseX,
            int mouseY
    ) {
        observe(screen, ContextRefresh.NONE);
        if (hasReplacementLayer()) {
            return;
        }
        refreshPointerContext(screen, mouseX, mouseY);
        for (var entry : renderLayers()) {
            if (entry.mode() == ScreenExtensionMode.ADDITIVE) {
                entry.runtime().render(context, mouseX, mouseY);
            }
        }
    }

    /**
     * Refreshes contexts with the click position so focused-slot data matches the pointer, then
     * offers the click to layers from top to bottom until one consumes it.
     */
    public static boolean mouseClicked(Screen screen, MouseButtonEvent event, boolean doubleClick) {
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.CLICK,
                event,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, event.x(), event.y());
                    for (var entry : inputLayers()) {
                        if (entry.runtime().mouseClicked(event, doubleClick)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    public static boolean mouseReleased(Screen screen, MouseButtonEvent event) {
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.RELEASE,
                event,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, event.x(), event.y());
                    for (var entry : inputLayers()) {
                        if (entry.runtime().mouseReleased(event)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    public static boolean mouseDragged(
            Screen screen,
            MouseButtonEvent event,
            double deltaX,
            double deltaY
    ) {
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.DRAG,
                event,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, event.x(), event.y());
                    for (var entry : inputLayers()) {
                        if (entry.runtime().mouseDragged(event, deltaX, deltaY)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    public static boolean mouseScrolled(
            Screen screen,
            double mouseX,
            double mouseY,
            double horizontalAmount,
            double verticalAmount
    ) {
        // Scroll input has no event object, so an identity built from its four values stands in as
        // the key passed to the dispatch guard.
        Object identity = ScreenInputDispatchGuard.scrollIdentity(
                mouseX,
                mouseY,
                horizontalAmount,
                verticalAmount);
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.SCROLL,
                identity,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, mouseX, mouseY);
                    for (var entry : inputLayers()) {
                        if (entry.runtime().mouseScrolled(
                                mouseX,
                                mouseY,
                                horizontalAmount,
                                verticalAmount)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    /**
     * Key input carries no pointer position; LIVE refreshes contexts on container screens without
     * forcing a menu state check, and the topmost consuming layer stops the walk.
     */
    public static boolean keyPressed(Screen screen, KeyEvent event) {
        observe(screen, ContextRefresh.LIVE);
        for (var entry : inputLayers()) {
            if (entry.runtime().keyPressed(event)) {
                return true;
            }
        }
        return false;
    }

    public static boolean charTyped(Screen screen, CharacterEvent event) {
        observe(screen, ContextRefresh.LIVE);
        for (var entry : inputLayers()) {
            if (entry.runtime().charTyped(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no registrations left, everything is torn down; otherwise the open screen is rebuilt in
     * full even if it is already active, so new or removed registrations apply at once.
     */
    private static void refreshCurrentScreen() {
        if (!hasRegistrations()) {
            clearAll();
            return;
        }
        var client = Minecraft.getInstance();
        if (client != null && client.screen != null) {
            switchActiveScreen(client.screen);
        }
    }

    /**
     * Gatekeeper for every entry point: a null screen or no registrations clears state, and a
     * screen that is not the client's current one is ignored. A new current screen triggers a full
     * switch; for the active screen the refresh kind decides what is updated. LIVE refreshes only
     * container screens, so key and char input on other screens leave contexts as they are.
     */
    private static void observe(Screen screen, ContextRefresh refresh) {
        if (screen == null) {
            clearAll();
            return;
        }
        if (!hasRegistrations()) {
            if (activeScreen != null || activeMenu != null || !activeExtensions.isEmpty()) {
                clearAll();
            }
            return;
        }
        var client = Minecraft.getInstance();
        if (client == null || client.screen != screen) {
            return;
        }
        if (screen != activeScreen) {
            switchActiveScreen(screen);
        } else if (refresh != ContextRefresh.NONE
                && (refresh != ContextRefresh.LIVE || screen instanceof AbstractContainerScreen<?>)) {
            refreshContexts(screen, refresh.detectMenuChanges, refresh.resizeRuntime);
        }
    }

    /**
     * True if either list is non-empty; each list is checked under its own monitor, one after the
     * other.
     */
    private static boolean hasRegistrations() {
        synchronized (EXTENSIONS) {
            if (!EXTENSIONS.isEmpty()) {
                return true;
            }
        }
        synchronized (MENUS) {
            return !MENUS.isEmpty();
        }
    }

    /**
     * Only container screens have slots to hit-test, and with no active layers there is nothing to
     * update, so both cases return early.
     */
    private static void refreshPointerContext(Screen screen, double mouseX, double mouseY) {
        if (screen != activeScreen || !(screen instanceof AbstractContainerScreen<?>)) {
            return;
        }
        if (activeMenu != null || !activeExtensions.isEmpty()) {
            refreshContexts(screen, false, false, mouseX, mouseY);
        }
    }

    /**
     * The previous menu context is captured before teardown, because tryContinueMenu compares it
     * with the new screen's context. Extensions are always recreated, while the menu is either
     * continued or detached and resolved again. Layer caches are rebuilt last since they are read
     * from activeExtensions and activeMenu.
     */
    private static void switchActiveScreen(Screen screen) {
        // Leaving container screens drops the copied slot list, so a later container screen never
        // reuses slots from an earlier one.
        if (!(screen instanceof AbstractContainerScreen<?>)) {
            clearSlotCache();
        }
        MenuHostContext previousMenuContext = activeMenu == null ? null : activeMenu.context;
        clearExtensions();
        var continuedMenu = tryContinueMenu(screen, previousMenuContext);
        if (continuedMenu == null) {
            detachMenu();
            activeMenu = resolveMenu(screen);
        } else {
            activeMenu = continuedMenu;
        }
        activeScreen = screen;
        activeExtensions = resolveExtensions(screen);
        refreshContexts(screen, true, false);
        rebuildLayerCaches();
    }

    /**
     * NaN coordinates mean no pointer position, so focusedSlot falls back to the screen's own
     * focused slot.
     */
    private static void refreshContexts(Screen screen, boolean detectMenuChanges, boolean resizeRuntime) {
        refreshContexts(screen, detectMenuChanges, resizeRuntime, Double.NaN, Double.NaN);
    }

    private static void refreshContexts(
            Screen screen,
            boolean detectMenuChanges,
            boolean resizeRuntime,
            double mouseX,
            double mouseY
    ) {
        activeScreen = screen;
        MenuHostContext menuContext = activeMenu == null ? null : createMenuContext(screen, mouseX, mouseY);
        if (activeMenu != null && menuContext != null) {
            MenuHostContext previousContext = activeMenu.context;
            String previousSignature = activeMenu.stateSignature;
            // The signature is recomputed only when a check is forced or the revision or plain
            // title moved. Example: revision 5 to 5 with the same title and no forced check keeps
            // the old signature; revision 5 to 6 computes a new one, and the session is told only
            // if it differs from the old one.
            boolean stateMayHaveChanged = detectMenuChanges
                    || previousContext.revision() != menuContext.revision()
                    || !previousContext.plainTitle().equals(menuContext.plainTitle());
            String nextSignature = stateMayHaveChanged
                    ? menuContext.stateSignature()
                    : previousSignature;
            activeMenu.context = menuContext;
            activeMenu.stateSignature = nextSignature;
            activeMenu.view.updateContext(new ScreenExtensionContext(
                    menuContext.client(),
                    screen,
                    hostBounds(screen),
                    menuContext));
            if (resizeRuntime) {
                activeMenu.runtime.resize(screen.width, screen.height);
            }
            if (stateMayHaveChanged && !previousSignature.equals(nextSignature)) {
                activeMenu.session.onHostMenuRefreshed(menuContext);
            }
        }

        // MenuHostContext is used as a HandledScreenContext, so extensions on a menu screen get
        // the same snapshot the menu session received rather than a second one.
        HandledScreenContext handledContext = menuContext != null
                ? menuContext : createHandledContext(screen, mouseX, mouseY);
        ScreenExtensionContext context = new ScreenExtensionContext(
                Minecraft.getInstance(),
                screen,
                hostBounds(screen),
                handledContext);
        for (ActiveExtension entry : activeExtensions) {
            entry.view.updateContext(context);
            if (resizeRuntime) {
                entry.runtime.resize(screen.width, screen.height);
            }
        }
    }

    /**
     * Lets the running session decide whether to survive the move to the next screen. If it does,
     * its context and signature are replaced with the new screen's and its runtime is resized to
     * the new dimensions. Null means no session, a non-container screen or a refusal, and the
     * caller then detaches the old menu.
     */
    private static ActiveMenu tryContinueMenu(Screen nextScreen, MenuHostContext previousContext) {
        if (activeMenu == null || previousContext == null) {
            return null;
        }
        MenuHostContext nextContext = createMenuContext(nextScreen);
        if (nextContext == null) {
            return null;
        }
        MenuTransitionContext transition = new MenuTransitionContext(previousContext, nextContext);
        if (!activeMenu.session.shouldContinue(transition)) {
            return null;
        }
        activeMenu.context = nextContext;
        activeMenu.stateSignature = nextContext.stateSignature();
        activeMenu.view.updateContext(new ScreenExtensionContext(
                nextContext.client(),
                nextScreen,
                hostBounds(nextScreen),
                nextContext));
        activeMenu.runtime.resize(nextScreen.width, nextScreen.height);
        return activeMenu;
    }

    /**
     * Views are built against one context with no pointer data; refreshContexts replaces it right
     * after in switchActiveScreen.
     */
    private static List<ActiveExtension> resolveExtensions(Screen screen) {
        var context = new ScreenExtensionContext(
                Minecraft.getInstance(),
                screen,
                hostBounds(screen),
                createHandledContext(screen));
        var matches = new ArrayList<ActiveExtension>();
        synchronized (EXTENSIONS) {
            for (RegisteredExtension registered : EXTENSIONS) {
                ActiveExtension active = createActiveExtension(registered, screen, context);
                if (active != null) {
                    matches.add(active);
                }
            }
        }
        // Sorted so the list follows render order, matching how the layer caches treat extensions.
        matches.sort(RENDER_ORDER);
        return List.copyOf(matches);
    }

    /**
     * The screenClass check runs first, which is what makes the unchecked cast to
     * ScreenExtension<Screen> consistent with the screen being passed.
     */
    @SuppressWarnings("unchecked")
    private static ActiveExtension createActiveExtension(
            RegisteredExtension registered,
            Screen screen,
            ScreenExtensionContext context
    ) {
        ScreenExtension<?> extension = registered.extension;
        if (!extension.screenClass().isInstance(screen)) {
            return null;
        }
        var typed = (ScreenExtension<Screen>) extension;
        if (!typed.matches(screen, context)) {
            return null;
        }
        // A null view throws with the message "view" instead of producing a layer that fails
        // later.
        ScreenExtensionView view = Objects.requireNonNull(
                typed.createView(screen, context),
                "view");
        view.updateContext(context);
        view.ensureBuilt();

        // The runtime is told whether it backs a replacement layer, and it is sized to the screen
        // at once so the first render or input sees correct bounds.
        var runtime = new GuiRuntime(
                view,
                typed.mode() == ScreenExtensionMode.REPLACEMENT);
        runtime.resize(screen.width, screen.height);
        return new ActiveExtension(
                registered.order,
                typed.priority(),
                typed.mode(),
                view,
                runtime);
    }

    /**
     * Picks one definition: the highest priority wins, and among equal priorities the later
     * registration wins. Example: A has priority 0 and order 3, and B has priority 0 and order 7,
     * so B is chosen over A. C, with priority 1 and order 2, is chosen over both.
     */
    private static ActiveMenu resolveMenu(Screen screen) {
        MenuHostContext context = createMenuContext(screen);
        if (context == null) {
            return null;
        }
        RegisteredMenuDefinition best = null;
        synchronized (MENUS) {
            for (RegisteredMenuDefinition registered : MENUS) {
                if (!matchesMenu(registered.definition, context)) {
                    continue;
                }
                if (best == null
                        || registered.definition.priority() > best.definition.priority()
                        || registered.definition.priority() == best.definition.priority()
                        && registered.order > best.order) {
                    best = registered;
                }
            }
        }
        if (best == null) {
            return null;
        }
        // The session is both the view and the session of the ActiveMenu, so context updates,
        // detaching and runtime calls all reach the same object.
        VirtualMenuSession session = Objects.requireNonNull(
                best.definition.createSession(context),
                "session");
        session.updateContext(new ScreenExtensionContext(
                context.client(),
                screen,
                hostBounds(screen),
                context));
        session.ensureBuilt();

        var runtime = new GuiRuntime(
                session,
                session.mode() == ScreenExtensionMode.REPLACEMENT);
        runtime.resize(screen.width, screen.height);
        return new ActiveMenu(
                best.order,
                best.definition.priority(),
                session.mode(),
                session,
                runtime,
                session,
                context);
    }

    /**
     * A null menu type in the definition matches any container type; title and custom checks must
     * still both pass.
     */
    private static boolean matchesMenu(VirtualMenuDefinition definition, MenuHostContext context) {
        MenuType<?> type = definition.screenHandlerType();
        return (type == null || type == context.handlerType())
                && definition.titleMatcher().matches(context.title(), context.plainTitle())
                && definition.matches(context);
    }

    private static HandledScreenContext createHandledContext(Screen screen) {
        return createHandledContext(screen, Double.NaN, Double.NaN);
    }

    /**
     * Returns null for screens that are not containers, so extensions on plain screens get a
     * context without container data.
     */
    private static HandledScreenContext createHandledContext(
            Screen screen,
            double mouseX,
            double mouseY
    ) {
        if (!(screen instanceof AbstractContainerScreen<?> handled)) {
            return null;
        }
        // Fields are read fresh on each call, except the slot list, which comes from the per-menu
        // cache.
        AbstractContainerMenu handler = ((MenuAccess<?>) handled).getMenu();
        var accessor = (HandledScreenAccessor) handled;
        return new HandledScreenContext(
                Minecraft.getInstance(),
                handled,
                handler,
                handlerTypeOrNull(handler),
                handler.containerId,
                handler.getStateId(),
                handled.getTitle(),
                handled.getTitle().getString(),
                hostBounds(screen),
                new ScreenBounds(
                        accessor.renderlib$getX(),
                        accessor.renderlib$getY(),
                        accessor.renderlib$getBackgroundWidth(),
                        accessor.renderlib$getBackgroundHeight()),
                focusedSlot(handler.slots, accessor, mouseX, mouseY),
                handler.getCarried(),
                slotSnapshot(handler));
    }

    private static MenuHostContext createMenuContext(Screen screen) {
        return createMenuContext(screen, Double.NaN, Double.NaN);
    }

    /**
     * Builds the same fields as createHandledContext but as a MenuHostContext, so menu sessions
     * also get the revision and signature data used in change detection.
     */
    private static MenuHostContext createMenuContext(Screen screen, double mouseX, double mouseY) {
        if (!(screen instanceof AbstractContainerScreen<?> handled)) {
            return null;
        }
        AbstractContainerMenu handler = ((MenuAccess<?>) handled).getMenu();
        var accessor = (HandledScreenAccessor) handled;
        return new MenuHostContext(
                Minecraft.getInstance(),
                handled,
                handler,
                handlerTypeOrNull(handler),
                handler.containerId,
                handler.getStateId(),
                handled.getTitle(),
                handled.getTitle().getString(),
                hostBounds(screen),
                new ScreenBounds(
                        accessor.renderlib$getX(),
                        accessor.renderlib$getY(),
                        accessor.renderlib$getBackgroundWidth(),
                        accessor.renderlib$getBackgroundHeight()),
                focusedSlot(handler.slots, accessor, mouseX, mouseY),
                handler.getCarried(),
                slotSnapshot(handler));
    }

    /**
     * Hit box is 18 by 18, starting one pixel up and left of the slot origin in container-local
     * space. Example: container X 100, slot x 8, mouseX 107 gives localX 7, inside 7 to 24; mouseX
     * 125 gives localX 25, outside. The first active slot in list order that contains the point
     * wins, and null means the pointer is over no slot.
     */
    static Slot focusedSlot(
            List<Slot> slots,
            HandledScreenAccessor accessor,
            double mouseX,
            double mouseY
    ) {
        // Non-finite coordinates, the NaN passed when no pointer is known, defer to the screen's
        // own focused slot.
        if (!Double.isFinite(mouseX) || !Double.isFinite(mouseY)) {
            return accessor.renderlib$getFocusedSlot();
        }
        double localX = mouseX - accessor.renderlib$getX();
        double localY = mouseY - accessor.renderlib$getY();
        for (Slot slot : slots) {
            if (slot.isActive()
                    && localX >= slot.x - 1
                    && localX < slot.x + 17
                    && localY >= slot.y - 1
                    && localY < slot.y + 17) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Copied once per menu object; later changes to that same menu's slot list are not seen until
     * the cache is cleared or a different menu shows up.
     */
    private static List<Slot> slotSnapshot(AbstractContainerMenu handler) {
        if (handler != cachedSlotHandler) {
            cachedSlotHandler = handler;
            cachedSlotSnapshot = List.copyOf(handler.slots);
        }
        return cachedSlotSnapshot;
    }

    private static void clearSlotCache() {
        cachedSlotHandler = null;
        cachedSlotSnapshot = List.of();
    }

    static MenuType<?> handlerTypeOrNull(AbstractContainerMenu handler) {
        return handlerTypeOrNull(handler::getType);
    }

    static MenuType<?> handlerTypeOrNull(Supplier<MenuType<?>> supplier) {
        try {
            return supplier.get();
        } catch (UnsupportedOperationException ignored) {
            // Menus built without a menu type throw instead of returning one.
            return null;
        }
    }

    /**
     * Host bounds always start at the origin and span the full scaled screen, unlike the container
     * bounds taken from the accessor.
     */
    private static ScreenBounds hostBounds(Screen screen) {
        return new ScreenBounds(0, 0, screen.width, screen.height);
    }

    private static boolean hasReplacementLayer() {
        return replacementLayerActive;
    }

    private static List<LayerEntry> renderLayers() {
        return renderLayerCache;
    }

    private static List<LayerEntry> inputLayers() {
        return inputLayerCache;
    }

    /**
     * One list holds extensions and the menu, sorted by render order for drawing and then reversed
     * for input. Example: priorities 0 and 5 draw 0 then 5, while input reaches 5 first. The
     * replacement flag is set if any single layer, extension or menu, is in replacement mode.
     */
    private static void rebuildLayerCaches() {
        var entries = new ArrayList<LayerEntry>(activeExtensions);
        if (activeMenu != null) {
            entries.add(activeMenu);
        }
        entries.sort(RENDER_ORDER);
        renderLayerCache = List.copyOf(entries);
        replacementLayerActive = entries.stream()
                .anyMatch(entry -> entry.mode() == ScreenExtensionMode.REPLACEMENT);
        entries.sort(INPUT_ORDER);
        inputLayerCache = List.copyOf(entries);
    }

    /**
     * Caches are rebuilt after the fields are emptied, so render and input calls see no layers and
     * the replacement flag goes false.
     */
    private static void clearAll() {
        clearExtensions();
        detachMenu();
        activeScreen = null;
        clearSlotCache();
        rebuildLayerCaches();
    }

    /**
     * Focus is cleared in the runtime before the view is detached, for every extension, and the
     * list is then replaced with an empty one.
     */
    private static void clearExtensions() {
        for (ActiveExtension extension : activeExtensions) {
            extension.runtime.clearFocus();
            extension.view.detach();
        }
        activeExtensions = List.of();
    }

    private static void detachMenu() {
        if (activeMenu == null) {
            return;
        }
        activeMenu.runtime.clearFocus();
        activeMenu.view.detach();
        activeMenu = null;
    }

    private record RegisteredExtension(ScreenExtension<?> extension, long order) {
    }

    private record RegisteredMenuDefinition(VirtualMenuDefinition definition, long order) {
    }

    /**
     * NONE for render and pointer calls, which refresh through refreshPointerContext; LIVE for key
     * and char input; FULL for ticks, forcing a signature check; RESIZE for init and resize, also
     * resizing runtimes.
     */
    private enum ContextRefresh {
        NONE(false, false),
        LIVE(false, false),
        FULL(true, false),
        RESIZE(true, true);

        private final boolean detectMenuChanges;
        private final boolean resizeRuntime;

        ContextRefresh(boolean detectMenuChanges, boolean resizeRuntime) {
            this.detectMenuChanges = detectMenuChanges;
            this.resizeRuntime = resizeRuntime;
        }
    }

    /**
     * Shared shape of extension and menu layers, so a single sort and a single loop handle both.
     */
    private interface LayerEntry {
        ScreenExtensionView view();

        long order();

        int priority();

        ScreenExtensionMode mode();

        GuiRuntime runtime();
    }

    private record ActiveExtension(
            long order,
            int priority,
            ScreenExtensionMode mode,
            ScreenExtensionView view,
            GuiRuntime runtime
    ) implements LayerEntry {
    }

    /**
     * Mutable, unlike ActiveExtension, because its context and signature are replaced on each
     * refresh and when continued across screens.
     */
    private static final class ActiveMenu implements LayerEntry {
        private final long order;
        private final int priority;
        private final ScreenExtensionMode mode;
        private final ScreenExtensionView view;
        private final GuiRuntime runtime;
        private final VirtualMenuSession session;
        private MenuHostContext context;
        private String stateSignature;

        private ActiveMenu(
                long order,
                int priority,
                ScreenExtensionMode mode,
                ScreenExtensionView view,
                GuiRuntime runtime,
                VirtualMenuSession session,
                MenuHostContext context
        ) {
            this.order = order;
            this.priority = priority;
            this.mode = mode;
            this.view = view;
            this.runtime = runtime;
            this.session = session;
            this.context = context;
            // An empty signature when there is no context; resolveMenu always passes a context, so
            // this case does not arise there.
            stateSignature = context == null ? "" : context.stateSignature();
        }

        @Override
        public ScreenExtensionView view() {
            return view;
        }

        @Override
        public long order() {
            return order;
        }

        @Override
        public int priority() {
            return priority;
        }

        @Override
        public ScreenExtensionMode mode() {
            return mode;
        }

        @Override
        public GuiRuntime runtime() {
            return runtime;
        }
    }
}
