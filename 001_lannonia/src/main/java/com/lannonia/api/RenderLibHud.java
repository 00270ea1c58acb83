/*
 * Collects three kinds of HUD content: plain renderers, managed layouts keyed by mod id and legacy
 * widgets keyed by identifier. bootstrap draws them from one HUD element attached after the boss
 * bar, followed by toasts, and also hooks the client tick and a "renderlib hud edit <modid>"
 * command that opens a layout's placement screen. Each map is guarded by synchronizing on itself;
 * render and tick read immutable sorted snapshots, rebuilt only when a dirty flag is set or the
 * order no longer holds. Each registration returns a handle that undoes it.
 */
package com.lannonia.api;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.lannonia.Renderlib;
import com.lannonia.api.gui.HudLayoutStorage;
import com.lannonia.api.gui.HudPlacementScreenView;
import com.lannonia.api.gui.HudToastRuntime;
import com.lannonia.api.gui.HudWidgetRuntime;
import com.lannonia.api.gui.HudWidgetValidator;
import com.lannonia.api.gui.ManagedHudLayoutRuntime;
import com.lannonia.api.gui.ToastComponent;
import com.lannonia.api.gui.ToastHandle;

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

/**
 * Public HUD registration surface for RenderLib.
 *
 * <p>Call {@link #bootstrap()}, then register either an immediate HUD renderer, a managed layout,
 * or a legacy widget.
 */
public final class RenderLibHud {
	/**
	 * Copy-on-write, so a renderer can be added or removed while the render loop iterates; draw
	 * order is registration order.
	 */
	private static final CopyOnWriteArrayList<HudRenderer> RENDERERS = new CopyOnWriteArrayList<>();
	/**
	 * One layout per mod id; insertion order also drives tick order.
	 */
	private static final Map<String, RegisteredManagedHudLayout> MANAGED_LAYOUTS = new LinkedHashMap<>();
	private static final Map<Identifier, RegisteredHudWidget> LEGACY_WIDGETS = new LinkedHashMap<>();
	private static final HudToastRuntime TOASTS = new HudToastRuntime();
	/**
	 * Lower layer draws first, then the earlier-registered layout, then declaration order within a
	 * layout; e.g. a layer 0 element of a later layout draws before a layer 1 element of an
	 * earlier one.
	 */
	private static final Comparator<OrderedManagedElement> MANAGED_ELEMENT_ORDER = Comparator
			.comparingInt((OrderedManagedElement entry) -> entry.element().layer())
			.thenComparingLong(OrderedManagedElement::layoutRegistrationOrder)
			.thenComparingInt(entry -> entry.element().declarationIndex());
	private static final Comparator<RegisteredHudWidget> WIDGET_ORDER = Comparator
			.comparingInt((RegisteredHudWidget widget) -> widget.widget().layer())
			.thenComparingLong(RegisteredHudWidget::registrationOrder);

	private static boolean bootstrapped;
	/**
	 * One counter feeds both maps, so a layout and a widget registered in turn get increasing
	 * numbers; it advances under the lock of the map being written.
	 */
	private static long nextRegistrationOrder;
	/**
	 * Immutable snapshots handed to render and tick; the dirty flags below force a rebuild on the
	 * next read.
	 */
	private static List<RegisteredManagedHudLayout> managedLayoutCache = List.of();
	private static List<OrderedManagedElement> managedElementCache = List.of();
	private static List<RegisteredHudWidget> widgetCache = List.of();
	private static boolean managedCacheDirty = true;
	private static boolean widgetCacheDirty = true;

	private RenderLibHud() {
	}

	public static void bootstrap() {
		// Makes repeat calls no-ops, so the HUD element, tick listener and command are attached
		// once.
		if (bootstrapped) {
			return;
		}
		bootstrapped = true;
		HudElementRegistry.attachElementAfter(
				VanillaHudElements.BOSS_BAR,
				Renderlib.id("hud"),
				RenderLibHud::renderAll
		);
		ClientTickEvents.END_CLIENT_TICK.register(client -> tickWidgets());
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
				ClientCommands.literal("renderlib")
						.then(ClientCommands.literal("hud")
								.then(ClientCommands.literal("edit")
										.then(ClientCommands.argument("modid", StringArgumentType.word())
												.suggests((context, builder) -> SharedSuggestionProvider.suggest(registeredModIds(), builder))
												.executes(context -> {
													String modId = StringArgumentType.getString(context, "modid");
													return openPlacementScreenCommand(modId);
												})))))
		);
	}

	public static RenderRegistration register(HudRenderer renderer) {
		Objects.requireNonNull(renderer, "renderer");
		// Adding the same renderer twice draws it twice; each call of the returned handle removes
		// one occurrence.
		RENDERERS.add(renderer);
		return () -> RENDERERS.remove(renderer);
	}

	public static RenderRegistration register(ManagedHudLayout layout) {
		Objects.requireNonNull(layout, "layout");
		// freeze runs before the duplicate check, so it happens even when registration then
		// throws.
		layout.freeze();
		RegisteredManagedHudLayout entry;
		synchronized (MANAGED_LAYOUTS) {
			if (MANAGED_LAYOUTS.containsKey(layout.modId())) {
				throw new IllegalArgumentException("Managed HUD layout is already registered for mod id: " + layout.modId());
			}
			entry = new RegisteredManagedHudLayout(
					layout,
					new ManagedHudLayoutRuntime(layout),
					nextRegistrationOrder++
			);
			MANAGED_LAYOUTS.put(layout.modId(), entry);
			// Caches are only marked dirty here; the next snapshot read rebuilds them.
			managedCacheDirty = true;
		}
		// The handle removes only the entry it registered, so a later layout under the same mod id
		// is kept.
		return () -> {
			synchronized (MANAGED_LAYOUTS) {
				if (MANAGED_LAYOUTS.remove(layout.modId(), entry)) {
					managedCacheDirty = true;
					managedLayoutCache = List.of();
					managedElementCache = List.of();
				}
			}
		};
	}

	@Deprecated(since = "1.1.0")
	public static RenderRegistration register(Identifier id, HudWidget widget) {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(widget, "widget");
		// Built and validated before the lock, so an invalid widget throws without anything being
		// stored.
		widget.ensureBuilt();
		HudWidgetValidator.validate(widget);
		RegisteredHudWidget entry;
		synchronized (LEGACY_WIDGETS) {
			if (LEGACY_WIDGETS.containsKey(id)) {
				throw new IllegalArgumentException("HUD widget id is already registered: " + id);
			}
			entry = new RegisteredHudWidget(
					id,
					widget,
					new HudWidgetRuntime(widget),
					nextRegistrationOrder++
			);
			LEGACY_WIDGETS.put(id, entry);
			widgetCacheDirty = true;
		}
		return () -> {
			synchronized (LEGACY_WIDGETS) {
				if (LEGACY_WIDGETS.remove(id, entry)) {
					widgetCacheDirty = true;
					widgetCache = List.of();
				}
			}
		};
	}

	public static boolean isRegistered(Identifier id) {
		Objects.requireNonNull(id, "id");
		synchronized (LEGACY_WIDGETS) {
			return LEGACY_WIDGETS.containsKey(id);
		}
	}

	/**
	 * Removes whatever is registered under the id, unlike the handle, which removes only its own
	 * entry.
	 */
	public static void unregister(Identifier id) {
		Objects.requireNonNull(id, "id");
		synchronized (LEGACY_WIDGETS) {
			if (LEGACY_WIDGETS.remove(id) != null) {
				widgetCacheDirty = true;
				widgetCache = List.of();
			}
		}
	}

	public static void unregister(String modId) {
		Objects.requireNonNull(modId, "modId");
		synchronized (MANAGED_LAYOUTS) {
			if (MANAGED_LAYOUTS.remove(modId) != null) {
				managedCacheDirty = true;
				managedLayoutCache = List.of();
				managedElementCache = List.of();
			}
		}
	}

	public static void openPlacementScreen(String modId) {
		Objects.requireNonNull(modId, "modId");
		RegisteredManagedHudLayout layout;
		synchronized (MANAGED_LAYOUTS) {
			layout = MANAGED_LAYOUTS.get(modId);
		}
		if (layout != null) {
			// An unknown mod id is ignored silently here; the command path reports it instead.
			HudPlacementScreenView view = layout.runtime().placementView();
			view.open();
		}
	}

	public static void openPlacementScreen(Identifier modId) {
		Objects.requireNonNull(modId, "modId");
		// Only the namespace is used, e.g. an identifier mymod:anything opens the layout
		// registered for mymod.
		openPlacementScreen(modId.getNamespace());
	}

	public static ToastHandle showToast(ToastComponent toast) {
		return TOASTS.show(toast);
	}

	public static void clearToasts() {
		TOASTS.clear();
	}

	/**
	 * Immediate renderers first, then managed elements, then legacy widgets, toasts last; all get
	 * the same GUI size for this frame.
	 */
	private static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		renderImmediate(graphics, deltaTracker);
		renderManagedLayouts(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
		renderLegacyWidgets(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
		TOASTS.render(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
	}

	private static void renderImmediate(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		// One canvas wraps the graphics for all immediate renderers this frame.
		GuiCanvas canvas = GuiCanvas.of(graphics);
		for (HudRenderer renderer : RENDERERS) {
			renderer.render(canvas, deltaTracker);
		}
	}

	private static void renderManagedLayouts(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
		// Iterates an immutable snapshot, so a registration made during rendering shows on the
		// next read.
		for (OrderedManagedElement element : managedElementSnapshot()) {
			element.element().render(graphics, guiWidth, guiHeight, deltaTracker);
		}
	}

	private static void renderLegacyWidgets(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
		for (RegisteredHudWidget widget : widgetSnapshot()) {
			widget.runtime().render(graphics, guiWidth, guiHeight, deltaTracker);
		}
	}

	private static void tickWidgets() {
		// Elements tick layout by layout in map insertion order, not in the layer order used for
		// drawing.
		for (RegisteredManagedHudLayout layout : managedLayoutSnapshot()) {
			for (ManagedHudLayoutRuntime.ElementRuntime element : layout.runtime().elements()) {
				element.tick();
			}
		}
		for (RegisteredHudWidget widget : widgetSnapshot()) {
			widget.runtime().tick();
		}
		TOASTS.tick();
	}

	private static List<RegisteredManagedHudLayout> managedLayoutSnapshot() {
		synchronized (MANAGED_LAYOUTS) {
			refreshManagedCachesLocked();
			return RenderLibHud.managedLayoutCache;
		}
	}

	private static List<OrderedManagedElement> managedElementSnapshot() {
		synchronized (MANAGED_LAYOUTS) {
			refreshManagedCachesLocked();
			return RenderLibHud.managedElementCache;
		}
	}

	private static List<RegisteredHudWidget> widgetSnapshot() {
		synchronized (LEGACY_WIDGETS) {
			// Besides the dirty flag, the cache is rebuilt when its order no longer fits
			// WIDGET_ORDER, since the comparator reads each widget's layer() anew on every check.
			if (widgetCacheDirty || !isSorted(RenderLibHud.widgetCache, WIDGET_ORDER)) {
				List<RegisteredHudWidget> snapshot = new ArrayList<>(LEGACY_WIDGETS.values());
				snapshot.sort(WIDGET_ORDER);
				RenderLibHud.widgetCache = List.copyOf(snapshot);
				widgetCacheDirty = false;
			}
			return RenderLibHud.widgetCache;
		}
	}

	/**
	 * Must run while holding the MANAGED_LAYOUTS lock; rebuilds the layout list and the flattened
	 * element list together so both match the same map state.
	 */
	private static void refreshManagedCachesLocked() {
		if (!managedCacheDirty && isSorted(managedElementCache, MANAGED_ELEMENT_ORDER)) {
			return;
		}
		managedLayoutCache = List.copyOf(MANAGED_LAYOUTS.values());
		List<OrderedManagedElement> elements = new ArrayList<>();
		for (RegisteredManagedHudLayout layout : MANAGED_LAYOUTS.values()) {
			for (ManagedHudLayoutRuntime.ElementRuntime element : layout.runtime().elements()) {
				// Each element carries its layout's registration order so the comparator can break
				// layer ties across layouts.
				elements.add(new OrderedManagedElement(layout.registrationOrder(), element));
			}
		}
		elements.sort(MANAGED_ELEMENT_ORDER);
		managedElementCache = List.copyOf(elements);
		managedCacheDirty = false;
	}

	/**
	 * Lists of zero or one entry count as sorted.
	 */
	private static <T> boolean isSorted(List<T> values, Comparator<? super T> comparator) {
		for (int index = 1; index < values.size(); index++) {
			if (comparator.compare(values.get(index - 1), values.get(index)) > 0) {
				return false;
			}
		}
		return true;
	}

	private static Collection<String> registeredModIds() {
		synchronized (MANAGED_LAYOUTS) {
			// Copied under the lock so the suggestion provider never iterates the live map.
			return List.copyOf(MANAGED_LAYOUTS.keySet());
		}
	}

	private static int openPlacementScreenCommand(String modId) {
		RegisteredManagedHudLayout layout;
		synchronized (MANAGED_LAYOUTS) {
			layout = MANAGED_LAYOUTS.get(modId);
		}
		// Returns 0 with a chat message when no layout matches; the message is skipped when there
		// is no player.
		if (layout == null) {
			Minecraft client = Minecraft.getInstance();
			if (client != null && client.player != null) {
				client.player.sendSystemMessage(Component.literal("No managed HUD layout is registered for mod id: " + modId));
			}
			return 0;
		}
		layout.runtime().placementView().open();
		// 1 reports success to the command dispatcher.
		return 1;
	}

	static void tickWidgetsForTests() {
		tickWidgets();
	}

	static void renderAllForTests(int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
		// Passes null graphics and leaves toasts out.
		renderImmediate(null, deltaTracker);
		renderManagedLayouts(null, guiWidth, guiHeight, deltaTracker);
		renderLegacyWidgets(null, guiWidth, guiHeight, deltaTracker);
	}

	static void resetStateForTests() {
		RENDERERS.clear();
		synchronized (MANAGED_LAYOUTS) {
			MANAGED_LAYOUTS.clear();
			managedCacheDirty = true;
			managedLayoutCache = List.of();
			managedElementCache = List.of();
		}
		synchronized (LEGACY_WIDGETS) {
			LEGACY_WIDGETS.clear();
			widgetCacheDirty = true;
			widgetCache = List.of();
			nextRegistrationOrder = 0L;
		}
		TOASTS.clear();
		// Clearing the flag lets bootstrap attach its hooks again.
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
	 * Element ids in current draw order.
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

	private record RegisteredHudWidget(
			Identifier id,
			HudWidget widget,
			HudWidgetRuntime runtime,
			long registrationOrder
	) {
	}

	private record RegisteredManagedHudLayout(
			ManagedHudLayout layout,
			ManagedHudLayoutRuntime runtime,
			long registrationOrder
	) {
	}

	private record OrderedManagedElement(
			long layoutRegistrationOrder,
			ManagedHudLayoutRuntime.ElementRuntime element
	) {
	}
}
