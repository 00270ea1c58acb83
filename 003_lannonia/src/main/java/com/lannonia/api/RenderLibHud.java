/*
 * Collects three kinds of HUD content (immediate renderers, managed layouts keyed by mod id, and
 * toasts) and draws them from one HUD element placed after the vanilla boss bar, while an
 * end-of-tick hook ticks managed elements and then toasts. Managed layouts live in a map that is
 * locked on itself. Render and tick read immutable snapshots of that map, which are rebuilt after
 * a registration change or when HudLayoutElement.orderGeneration() changes. Every call into caller
 * code goes through an OptionalCallbackGuard labelled per renderer or layout. bootstrap also adds
 * the client command "renderlib hud edit <modid>", which opens a layout's placement editor.
 */
package com.lannonia.api;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.lannonia.Renderlib;
import com.lannonia.api.gui.HudLayoutStorage;
import com.lannonia.api.gui.HudPlacementScreenView;
import com.lannonia.api.gui.HudToastRuntime;
import com.lannonia.api.gui.ManagedHudLayoutRuntime;
import com.lannonia.api.gui.ToastComponent;
import com.lannonia.api.gui.ToastHandle;
import com.lannonia.api.internal.OptionalCallbackGuard;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Public HUD registration, placement, toast and editor command helpers. */
public final class RenderLibHud {
    /**
     * Copy-on-write lets the render loop walk a snapshot while register and its removal handle add
     * and remove entries without a lock.
     */
    private static final CopyOnWriteArrayList<RegisteredHudRenderer> RENDERERS = new CopyOnWriteArrayList<>();
    /**
     * Insertion order is kept, so layout snapshots and command suggestions list mod ids in
     * registration order. Every read and write synchronizes on this map.
     */
    private static final Map<String, RegisteredManagedHudLayout> MANAGED_LAYOUTS = new LinkedHashMap<>();
    private static final HudToastRuntime TOASTS = new HudToastRuntime();
    /**
     * Lower layer draws first, then the earlier-registered layout, then the earlier-declared
     * element. For example, a layer 0 element of a layout with order 5 sorts before a layer 1
     * element of a layout with order 2.
     */
    private static final Comparator<OrderedManagedElement> MANAGED_ELEMENT_ORDER = Comparator
            .comparingInt((OrderedManagedElement entry) -> entry.element().layer())
            .thenComparingLong(OrderedManagedElement::layoutRegistrationOrder)
            .thenComparingInt(entry -> entry.element().declarationIndex());
    private static boolean bootstrapped;
    /**
     * One counter serves both renderers and layouts. Only the layout value takes part in sorting;
     * for renderers it just makes the guard label distinct.
     */
    private static long nextRegistrationOrder;
    private static List<RegisteredManagedHudLayout> managedLayoutCache = List.of();
    private static List<OrderedManagedElement> managedElementCache = List.of();
    /**
     * Starting dirty, with the generation at Long.MIN_VALUE, forces the first snapshot request to
     * build the caches.
     */
    private static boolean managedCacheDirty = true;
    private static long managedOrderGeneration = Long.MIN_VALUE;

    private RenderLibHud() {
    }

    /**
     * Installs Render-Lib's client HUD hook. Repeated calls are harmless.
     */
    public static void bootstrap() {
        // The early return means the HUD element, tick listener and command are each registered
        // once.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR, Renderlib.id("hud"), RenderLibHud::renderAll);
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> tickWidgets());
        // Suggestions call registeredModIds each time they are requested, so layouts registered
        // after startup are offered too.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                (LiteralArgumentBuilder) (Object) ClientCommands.literal("renderlib")
                        .then(ClientCommands.literal("hud")
                                .then(ClientCommands.literal("edit")
                                        .then(ClientCommands.argument("modid", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        registeredModIds(),
                                                        builder))
                                                .executes(context -> {
                                                    // StringArgumentType.word() takes a single unquoted
                                                    // word, so a mod id containing spaces cannot be
                                                    // typed here.
                                                    String modId = StringArgumentType.getString(context, "modid");
                                                    return openPlacementScreenCommand(modId);
                                                }))))));
    }

    /**
     * Registers an immediate HUD renderer.
     *
     * @param renderer renderer invoked after the vanilla boss-bar element
     * @return registration that removes the renderer
     */
    public static RenderRegistration register(HudRenderer renderer) {
        Objects.requireNonNull(renderer, "renderer");
        RegisteredHudRenderer entry = new RegisteredHudRenderer(renderer, nextRegistrationOrder++);
        RENDERERS.add(entry);
        // RegisteredHudRenderer does not override equals, so removal is by entry identity.
        // Registering the same renderer twice gives two entries, and each handle removes only its
        // own.
        return () -> RENDERERS.remove(entry);
    }

    /**
     * Registers a managed HUD layout for placement editing and rendering.
     *
     * @param layout layout to freeze on registration
     * @return registration that removes the layout runtime for the same mod id
     */
    public static RenderRegistration register(ManagedHudLayout layout) {
        Objects.requireNonNull(layout, "layout");
        // Freezing happens before the duplicate check, so a layout rejected as a duplicate is
        // still left frozen.
        layout.freeze();
        RegisteredManagedHudLayout entry;
        synchronized (MANAGED_LAYOUTS) {
            // A second layout for an existing mod id throws, and the first registration stays in
            // place.
            if (MANAGED_LAYOUTS.containsKey(layout.modId())) {
                throw new IllegalArgumentException(
                        "Managed HUD layout is already registered for mod id: " + layout.modId());
            }
            entry = new RegisteredManagedHudLayout(
                    layout,
                    new ManagedHudLayoutRuntime(layout),
                    nextRegistrationOrder++,
                    new OptionalCallbackGuard("managed-hud:" + layout.modId()));
            MANAGED_LAYOUTS.put(layout.modId(), entry);
            // The old snapshot lists are kept, but the next snapshot request rebuilds them.
            managedCacheDirty = true;
        }
        return () -> {
            boolean removed;
            synchronized (MANAGED_LAYOUTS) {
                // Two-argument remove only succeeds while the mod id still maps to this exact
                // entry. A stale handle after unregister and re-registration therefore leaves the
                // newer layout alone, and a repeated call does not close the runtime again.
                removed = MANAGED_LAYOUTS.remove(layout.modId(), entry);
                if (removed) {
                    invalidateManagedCachesLocked();
                }
            }
            if (removed) {
                // Close runs after the map lock is released, so the runtime's close code never
                // runs while holding it.
                entry.callbacks().run("close", entry.runtime()::close);
            }
        };
    }

    /**
     * Removes a previously registered managed HUD layout.
     *
     * @param modId namespace/mod id supplied at registration time
     */
    public static void unregister(String modId) {
        Objects.requireNonNull(modId, "modId");
        RegisteredManagedHudLayout removed;
        synchronized (MANAGED_LAYOUTS) {
            // Removes whatever layout holds the id, whichever handle created it. An unknown id
            // changes nothing.
            removed = MANAGED_LAYOUTS.remove(modId);
            if (removed != null) {
                invalidateManagedCachesLocked();
            }
        }
        if (removed != null) {
            removed.callbacks().run("close", removed.runtime()::close);
        }
    }

    /**
     * Opens the placement editor for a managed HUD mod id.
     *
     * @param modId registered managed HUD namespace
     */
    public static void openPlacementScreen(String modId) {
        Objects.requireNonNull(modId, "modId");
        RegisteredManagedHudLayout layout;
        synchronized (MANAGED_LAYOUTS) {
            layout = MANAGED_LAYOUTS.get(modId);
        }
        // An unknown mod id is ignored silently here, unlike the command path, which messages the
        // player.
        if (layout == null) {
            return;
        }
        HudPlacementScreenView view = layout.runtime().placementView();
        view.open();
    }

    /**
     * Opens the placement editor using an identifier's namespace as the mod id.
     *
     * @param modId registered managed HUD identifier
     */
    public static void openPlacementScreen(Identifier modId) {
        Objects.requireNonNull(modId, "modId");
        // Only the namespace is used, so "mymod:anything" opens the layout registered as "mymod".
        openPlacementScreen(modId.getNamespace());
    }

    /**
     * Shows a toast in the managed toast stack.
     *
     * @param toast toast component to display
     * @return handle for the shown toast
     */
    public static ToastHandle showToast(ToastComponent toast) {
        return TOASTS.show(toast);
    }

    /** Clears active toasts. */
    public static void clearToasts() {
        TOASTS.clear();
    }

    private static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Immediate renderers draw first, then managed elements in layer order, then toasts.
        renderImmediate(graphics, deltaTracker);
        renderManagedLayouts(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
        TOASTS.render(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
    }

    private static void renderImmediate(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        GuiCanvas canvas = GuiCanvas.of(graphics);
        for (RegisteredHudRenderer entry : RENDERERS) {
            // Each call is wrapped in the entry's own guard under the label "render".
            entry.callbacks.run("render", () -> entry.renderer.render(canvas, deltaTracker));
        }
    }

    private static void renderManagedLayouts(
            GuiGraphicsExtractor graphics,
            int guiWidth,
            int guiHeight,
            DeltaTracker deltaTracker) {
        for (OrderedManagedElement element : managedElementSnapshot()) {
            // The guard is shared by the whole layout, and the label carries the element id to
            // tell its elements apart.
            element.callbacks().run("render:" + element.element().id(),
                    () -> element.element().render(graphics, guiWidth, guiHeight, deltaTracker));
        }
    }

    private static void tickWidgets() {
        // Ticking follows layout registration order and each runtime's element order, not the
        // layer order used for drawing.
        for (RegisteredManagedHudLayout layout : managedLayoutSnapshot()) {
            for (ManagedHudLayoutRuntime.ElementRuntime element : layout.runtime().elements()) {
                layout.callbacks().run("tick:" + element.id(), element::tick);
            }
        }
        TOASTS.tick();
    }

    private static List<RegisteredManagedHudLayout> managedLayoutSnapshot() {
        synchronized (MANAGED_LAYOUTS) {
            refreshManagedCachesLocked();
            return managedLayoutCache;
        }
    }

    private static List<OrderedManagedElement> managedElementSnapshot() {
        synchronized (MANAGED_LAYOUTS) {
            refreshManagedCachesLocked();
            return managedElementCache;
        }
    }

    private static void refreshManagedCachesLocked() {
        long generation = HudLayoutElement.orderGeneration();
        // A rebuild happens when a registration changed or when the global order generation moved,
        // even with the same set of layouts.
        if (!managedCacheDirty && managedOrderGeneration == generation) {
            return;
        }
        // Immutable copies let callers iterate after the lock is released while later
        // registrations mutate the map.
        managedLayoutCache = List.copyOf(MANAGED_LAYOUTS.values());
        List<OrderedManagedElement> elements = new ArrayList<>();
        for (RegisteredManagedHudLayout layout : MANAGED_LAYOUTS.values()) {
            for (ManagedHudLayoutRuntime.ElementRuntime element : layout.runtime().elements()) {
                elements.add(new OrderedManagedElement(layout.registrationOrder(), element, layout.callbacks()));
            }
        }
        // Elements from all layouts are flattened into one list and sorted together, so layers
        // interleave across mods.
        elements.sort(MANAGED_ELEMENT_ORDER);
        managedElementCache = List.copyOf(elements);
        managedCacheDirty = false;
        managedOrderGeneration = generation;
    }

    /**
     * Empty lists drop references to removed runtimes right away; the dirty flag makes the next
     * snapshot rebuild.
     */
    private static void invalidateManagedCachesLocked() {
        managedCacheDirty = true;
        managedLayoutCache = List.of();
        managedElementCache = List.of();
    }

    private static Collection<String> registeredModIds() {
        synchronized (MANAGED_LAYOUTS) {
            return List.copyOf(MANAGED_LAYOUTS.keySet());
        }
    }

    /**
     * Brigadier result: 1 when the editor opened, 0 for an unknown id. The chat message is only
     * sent when a client and player exist.
     */
    private static int openPlacementScreenCommand(String modId) {
        RegisteredManagedHudLayout layout;
        synchronized (MANAGED_LAYOUTS) {
            layout = MANAGED_LAYOUTS.get(modId);
        }
        if (layout == null) {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.player != null) {
                client.player.sendSystemMessage(Component.literal("No managed HUD layout is registered for mod id: " + modId));
            }
            return 0;
        }
        layout.runtime().placementView().open();
        return 1;
    }

    static void tickWidgetsForTests() {
        tickWidgets();
    }

    static void renderAllForTests(int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
        // Passes null graphics and skips toasts, so only immediate renderers and managed elements
        // are exercised.
        renderImmediate(null, deltaTracker);
        renderManagedLayouts(null, guiWidth, guiHeight, deltaTracker);
    }

    /**
     * Layouts are detached under the lock and closed after it is released, as in unregister. The
     * order counter restarts at 0.
     */
    static void resetStateForTests() {
        RENDERERS.clear();
        List<RegisteredManagedHudLayout> detached;
        synchronized (MANAGED_LAYOUTS) {
            detached = List.copyOf(MANAGED_LAYOUTS.values());
            MANAGED_LAYOUTS.clear();
            managedCacheDirty = true;
            managedLayoutCache = List.of();
            managedElementCache = List.of();
        }
        for (RegisteredManagedHudLayout entry : detached) {
            entry.callbacks().run("close", entry.runtime()::close);
        }
        nextRegistrationOrder = 0L;
        TOASTS.clear();
        bootstrapped = false;
        HudLayoutStorage.clearOverrideBaseDirForTests();
    }

    static int managedToastCountForTests() {
        return TOASTS.managedToastCount();
    }

    static int visibleToastCountForTests() {
        return TOASTS.visibleToastCount();
    }

    /**
     * Returns element ids in the same sorted order that rendering uses.
     */
    static List<String> managedElementOrderForTests() {
        List<String> ids = new ArrayList<>();
        for (OrderedManagedElement element : managedElementSnapshot()) {
            ids.add(element.element().id());
        }
        return ids;
    }

    static ManagedHudLayoutRuntime managedLayoutRuntimeForTests(String modId) {
        synchronized (MANAGED_LAYOUTS) {
            RegisteredManagedHudLayout registered = MANAGED_LAYOUTS.get(modId);
            return registered == null ? null : registered.runtime();
        }
    }

    static void overrideHudLayoutStorageDirForTests(Path path) {
        HudLayoutStorage.overrideBaseDirForTests(path);
    }

    static Path hudLayoutStorageFileForTests(String modId) {
        return HudLayoutStorage.fileForTests(modId);
    }

    /**
     * Pairs a renderer with its guard. The registration order is used only to build the guard
     * label.
     */
    private static final class RegisteredHudRenderer {
        private final HudRenderer renderer;
        private final OptionalCallbackGuard callbacks;

        private RegisteredHudRenderer(HudRenderer renderer, long order) {
            this.renderer = renderer;
            this.callbacks = new OptionalCallbackGuard("hud:" + renderer.getClass().getName() + "#" + order);
        }
    }

    /**
     * One registered layout with its runtime, its position in registration order and the guard for
     * all of its callbacks.
     */
    private record RegisteredManagedHudLayout(
            ManagedHudLayout layout,
            ManagedHudLayoutRuntime runtime,
            long registrationOrder,
            OptionalCallbackGuard callbacks) {
    }

    /**
     * One element flattened out of its layout. It carries the layout's order for sorting and the
     * layout's guard for calls.
     */
    private record OrderedManagedElement(
            long layoutRegistrationOrder,
            ManagedHudLayoutRuntime.ElementRuntime element,
            OptionalCallbackGuard callbacks) {
    }
}
