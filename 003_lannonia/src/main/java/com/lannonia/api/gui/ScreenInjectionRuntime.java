/*
 * Matches registered screen extensions and virtual menu definitions against the client's current
 * screen, builds a view and GuiRuntime for each match, and fans tick, render and input events out
 * to them. All state is static: the two registration lists, the active screen with its matched
 * extensions and at most one active menu, and cached render and input orderings of those layers.
 * Every public entry point first calls observe, which either switches to a newly seen screen
 * (detaching old layers and possibly continuing the menu session) or refreshes the contexts of the
 * current one. Rendering walks layers by ascending priority and registration order, input walks
 * them in reverse and stops at the first layer that consumes the event. The bootstrap methods
 * register the tick and screen hooks that drive this.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HandledScreenContext;
import com.lannonia.api.MenuHostContext;
import com.lannonia.api.MenuStateSnapshot;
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
import com.lannonia.api.internal.OptionalCallbackGuard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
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

/** Owns extension matching and event fan-out for client screens. */
public final class ScreenInjectionRuntime {
    /**
     * Guarded by synchronizing on the list itself; entries keep registration order, which matching
     * later re-sorts.
     */
    private static final List<RegisteredExtension> EXTENSIONS = new ArrayList<>();
    private static final List<RegisteredMenuDefinition> MENUS = new ArrayList<>();
    /**
     * Ascending priority, ties broken by registration order. Example: priorities 5 and 0 render as
     * the 0 layer first, then the 5 layer, so the higher priority draws later.
     */
    private static final Comparator<LayerEntry> RENDER_ORDER =
            Comparator.<LayerEntry>comparingInt(LayerEntry::priority)
                    .thenComparingLong(LayerEntry::order);
    /**
     * Exact reverse of render order, so the layer drawn last is offered input first.
     */
    private static final Comparator<LayerEntry> INPUT_ORDER =
            RENDER_ORDER.reversed();
    /**
     * One counter shared by extensions and menus, so each registration gets a distinct order used
     * for tie-breaking, menu identity checks and detach labels.
     */
    private static long nextRegistrationOrder;
    private static boolean screenBootstrapped;
    private static boolean menuBootstrapped;
    private static boolean tickBootstrapped;
    /**
     * Screen whose layers are currently built; null after clearAll. Every refresh compares
     * incoming screens against it by identity.
     */
    private static Screen activeScreen;
    /**
     * Immutable list, replaced rather than mutated, so loops over an older list are not disturbed
     * by a switch.
     */
    private static List<ActiveExtension> activeExtensions = List.of();
    private static ActiveMenu activeMenu;
    /**
     * Rebuilt by rebuildLayerCaches whenever activeExtensions or activeMenu changes; the render
     * and input dispatch loops read only these caches.
     */
    private static List<LayerEntry> renderLayerCache = List.of();
    private static List<LayerEntry> inputLayerCache = List.of();
    /**
     * True when any cached layer is in REPLACEMENT mode; decides whether renderReplacement or
     * renderOverlay draws.
     */
    private static boolean replacementLayerActive;
    /**
     * Slot list copy keyed by handler identity, so contexts built repeatedly for the same menu
     * share one copy.
     */
    private static AbstractContainerMenu cachedSlotHandler;
    private static List<Slot> cachedSlotSnapshot = List.of();

    private ScreenInjectionRuntime() {
    }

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
     * Runs its body once. After each screen initializes it hooks that screen's tick to
     * onScreenTick; at the end of every client tick it offers the active screen to onScreenRemoved
     * so layers are torn down once no screen is open.
     */
    private static void bootstrapTicks() {
        if (tickBootstrapped) return;
        tickBootstrapped = true;
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) ->
                ScreenEvents.afterTick(screen).register(ScreenInjectionRuntime::onScreenTick));
        ClientTickEvents.END_CLIENT_TICK.register(client -> onScreenRemoved(activeScreen));
    }

    /**
     * Registers the extension and immediately re-matches the open screen so it can attach without
     * waiting for a screen change. The returned handle removes this exact registration and
     * re-matches again; calling it twice removes nothing the second time.
     */
    public static RenderRegistration registerExtension(ScreenExtension<?> extension) {
        RegisteredExtension registration =
                new RegisteredExtension(extension, nextRegistrationOrder++);
        synchronized (EXTENSIONS) {
            EXTENSIONS.add(registration);
        }
        refreshCurrentScreen();
        return () -> {
            synchronized (EXTENSIONS) {
                EXTENSIONS.remove(registration);
            }
            refreshCurrentScreen();
        };
    }

    /**
     * Registers a menu definition and re-matches the open screen. The unregister handle detaches
     * the active menu first when it came from this registration (orders are unique), because
     * otherwise the refresh would try to continue that session on the same screen instead of
     * resolving from the remaining definitions.
     */
    public static RenderRegistration registerMenu(VirtualMenuDefinition definition) {
        RegisteredMenuDefinition registration =
                new RegisteredMenuDefinition(definition, nextRegistrationOrder++);
        synchronized (MENUS) {
            MENUS.add(registration);
        }
        refreshCurrentScreen();
        return () -> {
            synchronized (MENUS) {
                MENUS.remove(registration);
            }
            if (activeMenu != null && activeMenu.order == registration.order) detachMenu();
            refreshCurrentScreen();
        };
    }

    /**
     * Init uses RESIZE so an already active screen both re-checks its menu state and resizes every
     * runtime.
     */
    public static void onScreenInit(Screen screen) {
        observe(screen, ContextRefresh.RESIZE);
    }

    /**
     * A FULL refresh forces menu-change detection before layers tick in render order.
     */
    public static void onScreenTick(Screen screen) {
        observe(screen, ContextRefresh.FULL);
        for (LayerEntry layer : renderLayers()) {
            Minecraft client = Minecraft.getInstance();
            if (screen != activeScreen
                    || client == null
                    || client.screen != screen) {
                break;
            }

            // Re-check before every layer: an earlier layer's tick may have
            // switched or closed the screen.
            tickLayer(layer.view(), layer.runtime());
        }
    }

    /**
     * Builds the view if needed before its tick. The runtime ticks only if the view is still
     * attached afterwards, since the view's own tick can detach it.
     */
    static void tickLayer(ScreenExtensionView view, GuiRuntime runtime) {
        // Skip views that were detached before their turn to tick.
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
     * Teardown happens only when no screen follows. The host calls this before it sets the next
     * screen, so the end of each client tick calls it again for the active screen. When another
     * screen replaces this one, the next observe switches to it, which gives the menu session a
     * chance to continue.
     */
    public static void onScreenRemoved(Screen screen) {
        // Only the active screen triggers teardown, and only when the client has no screen at all;
        // a replacement screen is left to observe's switch.
        if (screen != null && screen == activeScreen) {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.screen == null) {
                clearAll();
            }
        }
    }

    /**
     * Draws every layer, additive ones included, in render order when any replacement layer
     * exists, and returns true in that case; returns false without drawing otherwise, so the
     * caller can tell whether its own rendering was replaced.
     */
    public static boolean renderReplacement(
            Screen screen,
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY) {
        observe(screen, ContextRefresh.NONE);
        if (!hasReplacementLayer()) {
            return false;
        }

        refreshPointerContext(screen, mouseX, mouseY);
        for (LayerEntry active : renderLayers()) {
            active.runtime().render(graphics, mouseX, mouseY);
        }
        return true;
    }

    /**
     * Complement of renderReplacement: draws only ADDITIVE layers, and nothing at all while a
     * replacement layer is active, since renderReplacement already drew everything.
     */
    public static void renderOverlay(
            Screen screen,
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY) {
        observe(screen, ContextRefresh.NONE);
        if (hasReplacementLayer()) {
            return;
        }

        refreshPointerContext(screen, mouseX, mouseY);
        for (LayerEntry active : renderLayers()) {
            if (active.mode() == ScreenExtensionMode.ADDITIVE) {
                active.runtime().render(graphics, mouseX, mouseY);
            }
        }
    }

    /**
     * Dispatch goes through ScreenInputDispatchGuard keyed by kind and event. Inside, the pointer
     * refresh uses the click coordinates so focused-slot data matches where the click landed;
     * layers are offered the click in input order and the first true result consumes it.
     */
    public static boolean mouseClicked(
            Screen screen, MouseButtonEvent event, boolean doubleClick) {
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.CLICK,
                event,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, event.x(), event.y());
                    for (LayerEntry active : inputLayers()) {
                        if (active.runtime().mouseClicked(event, doubleClick)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    /**
     * Same pattern as mouseClicked for releases: pointer-refreshed contexts, input order, first
     * consumer wins.
     */
    public static boolean mouseReleased(Screen screen, MouseButtonEvent event) {
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.RELEASE,
                event,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, event.x(), event.y());
                    for (LayerEntry active : inputLayers()) {
                        if (active.runtime().mouseReleased(event)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    /**
     * Same pattern for drags; the drag deltas are passed through unchanged to each layer until one
     * consumes them.
     */
    public static boolean mouseDragged(
            Screen screen,
            MouseButtonEvent event,
            double dragX,
            double dragY) {
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.DRAG,
                event,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, event.x(), event.y());
                    for (LayerEntry active : inputLayers()) {
                        if (active.runtime().mouseDragged(event, dragX, dragY)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    /**
     * Scrolls carry no event object, so an identity for the guard is built from the position and
     * both scroll amounts.
     */
    public static boolean mouseScrolled(
            Screen screen,
            double mouseX,
            double mouseY,
            double horizontal,
            double vertical) {
        Object identity = ScreenInputDispatchGuard.scrollIdentity(
                mouseX, mouseY, horizontal, vertical);
        return ScreenInputDispatchGuard.dispatch(
                screen,
                ScreenInputDispatchGuard.Kind.SCROLL,
                identity,
                () -> {
                    observe(screen, ContextRefresh.NONE);
                    refreshPointerContext(screen, mouseX, mouseY);
                    for (LayerEntry active : inputLayers()) {
                        if (active.runtime().mouseScrolled(
                                mouseX, mouseY, horizontal, vertical)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    /**
     * LIVE refresh updates contexts only on container screens, without forced change detection or
     * pointer geometry, and key input does not pass through the dispatch guard.
     */
    public static boolean keyPressed(Screen screen, KeyEvent event) {
        observe(screen, ContextRefresh.LIVE);
        for (LayerEntry active : inputLayers()) {
            if (active.runtime().keyPressed(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as keyPressed for typed characters: LIVE refresh, then input order until one layer
     * consumes the event.
     */
    public static boolean charTyped(Screen screen, CharacterEvent event) {
        observe(screen, ContextRefresh.LIVE);
        for (LayerEntry active : inputLayers()) {
            if (active.runtime().charTyped(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With nothing registered everything is torn down. Otherwise the open screen is switched to
     * even if already active, which re-runs matching so added or removed registrations take
     * effect.
     */
    private static void refreshCurrentScreen() {
        if (!hasRegistrations()) {
            clearAll();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.screen != null) {
            switchActiveScreen(client.screen);
        }
    }

    /**
     * Cases in order: null screen clears all; no registrations clears any leftover state; a screen
     * other than the client's current one is ignored; a new screen is switched to; the active
     * screen is refreshed by mode. NONE never refreshes and LIVE refreshes only container screens,
     * so a key press on an active non-container screen changes nothing here.
     */
    private static void observe(Screen screen, ContextRefresh refresh) {
        if (screen == null) {
            clearAll();
            return;
        }
        if (!hasRegistrations()) {
            if (activeScreen != null
                    || activeMenu != null
                    || !activeExtensions.isEmpty()) {
                clearAll();
            }
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.screen != screen) {
            return;
        }
        if (screen != activeScreen) {
            switchActiveScreen(screen);
        } else if (refresh != ContextRefresh.NONE
                && (refresh != ContextRefresh.LIVE
                || screen instanceof AbstractContainerScreen<?>)) {
            refreshContexts(screen, refresh.detectMenuChanges, refresh.resizeRuntime);
        }
    }

    /**
     * Locks each list separately; the answer can be stale by the time the caller acts on it.
     */
    private static boolean hasRegistrations() {
        synchronized (EXTENSIONS) {
            if (!EXTENSIONS.isEmpty()) return true;
        }
        synchronized (MENUS) {
            return !MENUS.isEmpty();
        }
    }

    /**
     * Rebuilds contexts with real mouse coordinates so focused-slot lookup uses the pointer
     * instead of the screen's own hovered slot.
     */
    private static void refreshPointerContext(Screen screen, double mouseX, double mouseY) {
        // Pointer-specific container geometry is only meaningful on the same
        // handled screen whose extensions already have fresh menu data.
        if (screen == activeScreen
                && screen instanceof AbstractContainerScreen<?>
                && (activeMenu != null || !activeExtensions.isEmpty())) {
            refreshContexts(screen, false, false, mouseX, mouseY);
        }
    }

    /**
     * Non-container screens drop the slot cache. The previous menu context is read before any
     * teardown so the session can compare old and new hosts. Extensions are always detached and
     * re-matched; the menu either continues on the new screen or is detached and re-resolved.
     * Layer caches are rebuilt last, after the forced menu refresh.
     */
    private static void switchActiveScreen(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?>)) {
            clearSlotCache();
        }
        MenuHostContext previousMenuContext =
                activeMenu == null ? null : activeMenu.context;

        clearExtensions();
        ActiveMenu continuedMenu = tryContinueMenu(screen, previousMenuContext);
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

    private static void refreshContexts(
            Screen screen,
            boolean detectMenuChanges,
            boolean resizeRuntime) {
        refreshContexts(screen, detectMenuChanges, resizeRuntime, Double.NaN, Double.NaN);
    }

    /**
     * NaN coordinates mean no pointer, which makes focusedSlot fall back to the screen's own
     * hovered slot.
     */
    private static void refreshContexts(
            Screen screen,
            boolean detectMenuChanges,
            boolean resizeRuntime,
            double mouseX,
            double mouseY) {
        // Set here as well as in switchActiveScreen, so the active screen always matches the one
        // whose contexts were just published.
        activeScreen = screen;
        MenuHostContext menuContext = activeMenu == null
                ? null
                : createMenuContext(screen, mouseX, mouseY);
        if (activeMenu != null && menuContext != null) {
            MenuHostContext previous = activeMenu.context;
            // Cheap checks first: unless detection is forced, only a changed revision or plain
            // title leads to the fuller snapshot comparison. Example: a key press with the same
            // revision and title skips the comparison and never calls onHostMenuRefreshed.
            boolean stateMayHaveChanged = detectMenuChanges
                    || previous.revision() != menuContext.revision()
                    || !previous.plainTitle().equals(menuContext.plainTitle());
            boolean changed = stateMayHaveChanged
                    && !activeMenu.stateSnapshot.matches(menuContext);
            // Publish the new context before calling into the view.
            activeMenu.context = menuContext;
            activeMenu.view.updateContext(new ScreenExtensionContext(
                    menuContext.client(),
                    screen,
                    hostBounds(screen),
                    menuContext));
            if (resizeRuntime) {
                activeMenu.runtime.resize(screen.width, screen.height);
            }
            // The snapshot is replaced before the session callback, so repeated refreshes of the
            // same state report a change once.
            if (changed) {
                activeMenu.stateSnapshot = MenuStateSnapshot.capture(menuContext);
                activeMenu.session.onHostMenuRefreshed(menuContext);
            }
        }

        // A menu context is reused as the extensions' handled context when present, so both see
        // the same snapshot; otherwise one is built, which stays null on non-container screens.
        HandledScreenContext handledContext = menuContext != null
                ? menuContext
                : createHandledContext(screen, mouseX, mouseY);
        ScreenExtensionContext context = new ScreenExtensionContext(
                Minecraft.getInstance(),
                screen,
                hostBounds(screen),
                handledContext);
        for (ActiveExtension active : activeExtensions) {
            active.view.updateContext(context);
            if (resizeRuntime) {
                active.runtime.resize(screen.width, screen.height);
            }
        }
    }

    /**
     * Needs an active menu with a previous context and a container screen to move to; the session
     * alone decides whether to continue. On continue the same view and runtime are kept, and the
     * context, snapshot, view context and size are moved to the new screen, so the later forced
     * refresh compares against the new screen's state.
     */
    private static ActiveMenu tryContinueMenu(
            Screen nextScreen,
            MenuHostContext previousContext) {
        if (activeMenu == null || previousContext == null) {
            return null;
        }
        MenuHostContext nextContext = createMenuContext(nextScreen);
        if (nextContext == null) {
            return null;
        }
        MenuTransitionContext transition =
                new MenuTransitionContext(previousContext, nextContext);
        if (!activeMenu.session.shouldContinue(transition)) {
            return null;
        }

        activeMenu.context = nextContext;
        activeMenu.stateSnapshot = MenuStateSnapshot.capture(nextContext);
        activeMenu.view.updateContext(new ScreenExtensionContext(
                nextContext.client(),
                nextScreen,
                hostBounds(nextScreen),
                nextContext));
        activeMenu.runtime.resize(nextScreen.width, nextScreen.height);
        return activeMenu;
    }

    /**
     * One pointer-free context is shared by every match test. Matching runs under the list lock
     * and the result is sorted by RENDER_ORDER, then copied to an immutable list.
     */
    private static List<ActiveExtension> resolveExtensions(Screen screen) {
        ScreenExtensionContext context = new ScreenExtensionContext(
                Minecraft.getInstance(),
                screen,
                hostBounds(screen),
                createHandledContext(screen));
        List<ActiveExtension> matches = new ArrayList<>();
        synchronized (EXTENSIONS) {
            for (RegisteredExtension registration : EXTENSIONS) {
                ActiveExtension active = createActiveExtension(registration, screen, context);
                if (active != null) {
                    matches.add(active);
                }
            }
        }
        // Order by priority, then by registration order.
        matches.sort(RENDER_ORDER);
        return List.copyOf(matches);
    }

    /**
     * Filters by declared screen class before the unchecked cast, so the cast only ever sees
     * screens of that class. A null view fails fast. The view gets its context and is built before
     * its runtime is created and sized to the screen.
     */
    @SuppressWarnings("unchecked")
    private static ActiveExtension createActiveExtension(
            RegisteredExtension registration,
            Screen screen,
            ScreenExtensionContext context) {
        ScreenExtension<?> rawExtension = registration.extension;
        if (!rawExtension.screenClass().isInstance(screen)) {
            return null;
        }
        ScreenExtension<Screen> extension = (ScreenExtension<Screen>) rawExtension;
        if (!extension.matches(screen, context)) {
            return null;
        }

        ScreenExtensionView view = Objects.requireNonNull(
                extension.createView(screen, context),
                "view");
        view.updateContext(context);
        view.ensureBuilt();
        GuiRuntime runtime = new GuiRuntime(
                view,
                extension.mode() == ScreenExtensionMode.REPLACEMENT);
        runtime.resize(screen.width, screen.height);
        return new ActiveExtension(
                registration.order,
                extension.priority(),
                extension.mode(),
                view,
                runtime);
    }

    /**
     * Only container screens can host a menu, and only one menu is active. The highest priority
     * match wins and ties go to the later registration. Example: A with priority 1 and order 3
     * against B with priority 1 and order 7 selects B.
     */
    private static ActiveMenu resolveMenu(Screen screen) {
        MenuHostContext context = createMenuContext(screen);
        if (context == null) {
            return null;
        }

        RegisteredMenuDefinition selected = null;
        synchronized (MENUS) {
            for (RegisteredMenuDefinition candidate : MENUS) {
                if (!matchesMenu(candidate.definition, context)) continue;
                if (selected == null
                        || candidate.definition.priority() > selected.definition.priority()
                        || candidate.definition.priority() == selected.definition.priority()
                        && candidate.order > selected.order) {
                    selected = candidate;
                }
            }
        }
        if (selected == null) {
            return null;
        }
        // The session is used as the layer's view as well as its session; it gets its context and
        // is built before its runtime is created.
        VirtualMenuSession session = Objects.requireNonNull(
                selected.definition.createSession(context),
                "session");
        session.updateContext(new ScreenExtensionContext(
                context.client(),
                screen,
                hostBounds(screen),
                context));
        session.ensureBuilt();
        GuiRuntime runtime = new GuiRuntime(
                session,
                session.mode() == ScreenExtensionMode.REPLACEMENT);
        runtime.resize(screen.width, screen.height);
        return new ActiveMenu(
                selected.order,
                selected.definition.priority(),
                session.mode(),
                session,
                runtime,
                session,
                context);
    }

    /**
     * A null handler type matches any menu type. The title matcher sees both the rich and plain
     * title, and the definition's own predicate runs only after both cheaper checks pass.
     */
    private static boolean matchesMenu(
            VirtualMenuDefinition definition,
            MenuHostContext context) {
        MenuType<?> type = definition.screenHandlerType();
        return (type == null || type == context.handlerType())
                && definition.titleMatcher().matches(
                context.title(),
                context.plainTitle())
                && definition.matches(context);
    }

    private static HandledScreenContext createHandledContext(Screen screen) {
        return createHandledContext(screen, Double.NaN, Double.NaN);
    }

    /**
     * Returns null for non-container screens. Container geometry comes from the screen's accessor,
     * and the focused slot is taken from the coordinates when they are finite.
     */
    private static HandledScreenContext createHandledContext(
            Screen screen,
            double mouseX,
            double mouseY) {
        if (!(screen instanceof AbstractContainerScreen<?> handled)) return null;
        AbstractContainerMenu handler = ((MenuAccess<?>) handled).getMenu();
        HandledScreenAccessor accessor = (HandledScreenAccessor) handled;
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
     * Builds the same fields as createHandledContext but as a MenuHostContext, which carries the
     * revision and plain title the menu change checks use.
     */
    private static MenuHostContext createMenuContext(
            Screen screen,
            double mouseX,
            double mouseY) {
        if (!(screen instanceof AbstractContainerScreen<?> handled)) {
            return null;
        }
        AbstractContainerMenu handler = ((MenuAccess<?>) handled).getMenu();
        HandledScreenAccessor accessor = (HandledScreenAccessor) handled;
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
     * Non-finite coordinates (the NaN defaults) defer to the screen's own hovered slot. Otherwise
     * the pointer is made container-relative and tested against an 18 by 18 box per active slot.
     * Example: container x 80, mouse x 100 gives local 20; a slot at x 8 covers local 7 through
     * 24, so it hits. The first active hit wins; no hit gives null.
     */
    static Slot focusedSlot(
            List<Slot> slots,
            HandledScreenAccessor geometry,
            double mouseX,
            double mouseY) {
        if (!Double.isFinite(mouseX) || !Double.isFinite(mouseY)) {
            return geometry.renderlib$getFocusedSlot();
        }

        double localX = mouseX - geometry.renderlib$getX();
        double localY = mouseY - geometry.renderlib$getY();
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
     * The copy is taken once per handler instance and reused, so contexts for the same handler
     * share one list until the handler changes or the cache is cleared.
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

    /**
     * Turns UnsupportedOperationException from the supplier into null, which matchesMenu treats as
     * a handler type that only a null definition type accepts.
     */
    static MenuType<?> handlerTypeOrNull(Supplier<MenuType<?>> typeSupplier) {
        try {
            return typeSupplier.get();
        } catch (UnsupportedOperationException ignored) {
            // Menus created without a menu type throw from getType.
            return null;
        }
    }

    /**
     * Host bounds always span the whole screen from the origin; container bounds are built
     * separately.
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
     * Extensions and the menu share one ordering, so the menu's priority interleaves it among
     * extensions. The replacement flag is derived from the render list before it is re-sorted into
     * input order.
     */
    private static void rebuildLayerCaches() {
        List<LayerEntry> renderLayers = new ArrayList<>(activeExtensions);
        if (activeMenu != null) {
            renderLayers.add(activeMenu);
        }
        renderLayers.sort(RENDER_ORDER);
        renderLayerCache = List.copyOf(renderLayers);
        replacementLayerActive = renderLayers.stream()
                .anyMatch(layer -> layer.mode()
                        == ScreenExtensionMode.REPLACEMENT);
        renderLayers.sort(INPUT_ORDER);
        inputLayerCache = List.copyOf(renderLayers);
    }

    /**
     * State is emptied before any detach callback runs, so those callbacks already see no active
     * screen or layers. Extensions are detached before the menu.
     */
    private static void clearAll() {
        List<ActiveExtension> detachedExtensions = activeExtensions;
        ActiveMenu detachedMenu = activeMenu;
        activeExtensions = List.of();
        activeMenu = null;
        activeScreen = null;
        clearSlotCache();
        renderLayerCache = List.of();
        inputLayerCache = List.of();
        replacementLayerActive = false;
        for (ActiveExtension active : detachedExtensions) {
            detachLayer(active.view, active.runtime, "screen-extension:" + active.order);
        }
        if (detachedMenu != null) {
            detachLayer(detachedMenu.view, detachedMenu.runtime, "virtual-menu:" + detachedMenu.order);
        }
    }

    /**
     * Caches are rebuilt before detaching so dispatch stops reaching the old extensions while they
     * detach.
     */
    private static void clearExtensions() {
        List<ActiveExtension> detached = activeExtensions;
        activeExtensions = List.of();
        rebuildLayerCaches();
        for (ActiveExtension active : detached) {
            detachLayer(active.view, active.runtime, "screen-extension:" + active.order);
        }
    }

    /**
     * No-op without an active menu; like clearExtensions, it drops the menu from the caches before
     * detaching it.
     */
    private static void detachMenu() {
        if (activeMenu == null) return;
        ActiveMenu detached = activeMenu;
        activeMenu = null;
        rebuildLayerCaches();
        detachLayer(detached.view, detached.runtime, "virtual-menu:" + detached.order);
    }

    /**
     * Focus is cleared before detaching. Each step runs through OptionalCallbackGuard under its
     * step name, labelled with the owner string and the view's class.
     */
    static void detachLayer(
            ScreenExtensionView view,
            GuiRuntime runtime,
            String owner) {
        OptionalCallbackGuard callbacks = new OptionalCallbackGuard(
                owner + ":" + view.getClass().getName());
        callbacks.run("clear-focus", runtime::clearFocus);
        callbacks.run("detach", view::detach);
    }

    /**
     * Installs layers without matching: all additive with priority 0 and order 0. With equal keys
     * the stable list sort keeps insertion order for both caches, menu last.
     */
    static void installLayersForTests(
            List<ScreenExtensionView> extensions,
            ScreenExtensionView menu) {
        activeExtensions = extensions.stream()
                .map(view -> new ActiveExtension(
                        0L,
                        0,
                        ScreenExtensionMode.ADDITIVE,
                        view,
                        new GuiRuntime(view)))
                .toList();
        // The test-only ActiveMenu carries no session, context or snapshot.
        activeMenu = menu == null ? null : new ActiveMenu(menu);
        rebuildLayerCaches();
    }

    static void clearLayersForTests() {
        clearAll();
    }

    static int activeLayerCountForTests() {
        return renderLayerCache.size();
    }

    private record RegisteredExtension(ScreenExtension<?> extension, long order) {
    }

    private record RegisteredMenuDefinition(
            VirtualMenuDefinition definition,
            long order) {
    }

    /**
     * Flags per refresh mode. NONE and LIVE have equal flags and differ only in observe, where
     * LIVE refreshes container screens; FULL forces menu change detection; RESIZE also resizes
     * every runtime.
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
     * Common shape of extension and menu layers, so one comparator and one dispatch loop handle
     * both.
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
            GuiRuntime runtime)
            implements LayerEntry {
    }

    /**
     * Menu layer whose context and snapshot change over time: refreshContexts and tryContinueMenu
     * replace them as the host screen changes.
     */
    private static final class ActiveMenu implements LayerEntry {
        private final long order;
        private final int priority;
        private final ScreenExtensionMode mode;
        private final ScreenExtensionView view;
        private final GuiRuntime runtime;
        private final VirtualMenuSession session;
        private MenuHostContext context;
        private MenuStateSnapshot stateSnapshot;

        /**
         * Test-only constructor; session, context and snapshot stay null.
         */
        private ActiveMenu(ScreenExtensionView view) {
            this.order = 0L;
            this.priority = 0;
            this.mode = ScreenExtensionMode.ADDITIVE;
            this.view = view;
            this.runtime = new GuiRuntime(view);
            this.session = null;
        }

        /**
         * The snapshot is captured from the initial context, so the first refresh compares against
         * the state the session was created with.
         */
        private ActiveMenu(
                long order,
                int priority,
                ScreenExtensionMode mode,
                ScreenExtensionView view,
                GuiRuntime runtime,
                VirtualMenuSession session,
                MenuHostContext context) {
            this.order = order;
            this.priority = priority;
            this.mode = mode;
            this.view = view;
            this.runtime = runtime;
            this.session = session;
            this.context = context;
            this.stateSnapshot = MenuStateSnapshot.capture(context);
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
