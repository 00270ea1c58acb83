/*
 * Collects three kinds of HUD content and draws them each frame after the vanilla boss bar:
 * free-form renderers, managed layouts keyed by mod id, and toasts. Registration methods write
 * shared static state. renderAll draws the renderers first, then the managed elements in a cached
 * sorted order, then the toasts, and the end-of-tick hook advances every managed element and then
 * the toasts. Managed layouts live in an insertion-ordered map guarded by its own monitor, and
 * readers get immutable snapshot lists that are rebuilt lazily when a dirty flag is set. bootstrap
 * attaches these hooks and a client command that opens a layout's placement screen.
 */
package com.lannonia.api;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.lannonia.Renderlib;
import com.lannonia.api.gui.HudLayoutStorage;
import com.lannonia.api.gui.HudPlacementScreenView;
import com.lannonia.api.gui.HudToastRuntime;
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

public final class RenderLibHud {
   /**
    * A copy-on-write list lets renderers be added or removed while renderImmediate iterates,
    * without locking; each loop sees the list as it was when the loop started.
    */
   private static final CopyOnWriteArrayList<HudRenderer> RENDERERS = new CopyOnWriteArrayList<>();
   /**
    * Every read and write synchronizes on this map, and the same lock also guards the two cache
    * lists and the dirty flag below.
    */
   private static final Map<String, RegisteredManagedHudLayout> MANAGED_LAYOUTS = new LinkedHashMap<>();
   private static final HudToastRuntime TOASTS = new HudToastRuntime();
   /**
    * Lower layer draws first; ties go to the layout registered earlier, then to the element
    * declared earlier. Example: two layer-0 elements from layouts with orders 1 and 0 sort as the
    * order-0 layout's element first.
    */
   private static final Comparator<OrderedManagedElement> MANAGED_ELEMENT_ORDER = Comparator.<OrderedManagedElement>comparingInt(entry -> entry.element().layer())
      .thenComparingLong(OrderedManagedElement::layoutRegistrationOrder)
      .thenComparingInt(entry -> entry.element().declarationIndex());
   private static boolean bootstrapped;
   /**
    * It is only incremented inside the MANAGED_LAYOUTS lock, so each registered layout gets a
    * distinct, rising sort key; only resetStateForTests sets it back to zero.
    */
   private static long nextRegistrationOrder;
   private static List<RegisteredManagedHudLayout> managedLayoutCache = List.of();
   private static List<OrderedManagedElement> managedElementCache = List.of();
   /**
    * Starts true so that the first snapshot builds the caches.
    */
   private static boolean managedCacheDirty = true;

   private RenderLibHud() {
   }

   public static void bootstrap() {
      // Later calls return early, so the render, tick and command hooks are attached once.
      if (bootstrapped) {
         return;
      }
      bootstrapped = true;
      HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR, Renderlib.id("hud"), RenderLibHud::renderAll);
      ClientTickEvents.END_CLIENT_TICK.register(client -> RenderLibHud.tickWidgets());
      // Registers "renderlib hud edit <modid>", where modid is one word suggested from the mod ids
      // registered at suggestion time.
      ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
         ClientCommands.literal("renderlib")
         .then(
            ClientCommands.literal("hud")
            .then(
               ClientCommands.literal("edit")
               .then(
                  ClientCommands.argument("modid", StringArgumentType.word())
                  .suggests((context, builder) -> SharedSuggestionProvider.suggest(registeredModIds(), builder))
                  .executes(
                     context -> {
                        String modId = StringArgumentType.getString(context, "modid");
                        return openPlacementScreenCommand(modId);
                     }
                  )
               )
            )
         )
      ));
   }

   public static RenderRegistration register(HudRenderer renderer) {
      // Each call on the returned handle removes one occurrence of the renderer, so a renderer
      // registered twice needs both handles to be fully removed.
      Objects.requireNonNull(renderer, "renderer");
      RENDERERS.add(renderer);
      return () -> RENDERERS.remove(renderer);
   }

   public static RenderRegistration register(ManagedHudLayout layout) {
      Objects.requireNonNull(layout, "layout");
      // The layout is frozen before the duplicate check, so it stays frozen even when registration
      // then throws.
      layout.freeze();
      RegisteredManagedHudLayout entry;
      synchronized (MANAGED_LAYOUTS) {
         if (MANAGED_LAYOUTS.containsKey(layout.modId())) {
            // A second layout for the same mod id is rejected, and the registration counter is not
            // advanced in that case.
            throw new IllegalArgumentException("Managed HUD layout is already registered for mod id: " + layout.modId());
         }
         entry = new RegisteredManagedHudLayout(layout, new ManagedHudLayoutRuntime(layout), nextRegistrationOrder++);
         MANAGED_LAYOUTS.put(layout.modId(), entry);
         RenderLibHud.managedCacheDirty = true;
      }
      // The handle removes only the entry it registered, so a later layout under the same mod id
      // is kept.
      return () -> {
         synchronized (MANAGED_LAYOUTS) {
            if (MANAGED_LAYOUTS.remove(layout.modId(), entry)) {
               RenderLibHud.managedCacheDirty = true;
               // Emptying the caches drops their references to the removed runtime at once; the
               // dirty flag forces a rebuild on the next snapshot.
               RenderLibHud.managedLayoutCache = List.of();
               RenderLibHud.managedElementCache = List.of();
            }
         }
      };
   }

   /**
    * Unlike a registration handle, this removes whatever layout is currently under the mod id and
    * does nothing if there is none.
    */
   public static void unregister(String modId) {
      Objects.requireNonNull(modId, "modId");
      synchronized (MANAGED_LAYOUTS) {
         if (MANAGED_LAYOUTS.remove(modId) != null) {
            RenderLibHud.managedCacheDirty = true;
            RenderLibHud.managedLayoutCache = List.of();
            RenderLibHud.managedElementCache = List.of();
         }
      }
   }

   public static void openPlacementScreen(String modId) {
      Objects.requireNonNull(modId, "modId");
      RegisteredManagedHudLayout layout;
      synchronized (MANAGED_LAYOUTS) {
         layout = MANAGED_LAYOUTS.get(modId);
      }
      // An unknown mod id is ignored silently; only the lookup holds the lock, so open runs
      // outside it.
      if (layout != null) {
         HudPlacementScreenView view = layout.runtime().placementView();
         view.open();
      }
   }

   public static void openPlacementScreen(Identifier modId) {
      Objects.requireNonNull(modId, "modId");
      // Only the identifier's namespace is used as the mod id.
      openPlacementScreen(modId.getNamespace());
   }

   public static ToastHandle showToast(ToastComponent toast) {
      return TOASTS.show(toast);
   }

   public static void clearToasts() {
      TOASTS.clear();
   }

   private static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
      // Layers are painted in this order: immediate renderers, managed elements, toasts last.
      renderImmediate(graphics, deltaTracker);
      renderManagedLayouts(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
      TOASTS.render(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
   }

   private static void renderImmediate(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
      GuiCanvas canvas = GuiCanvas.of(graphics);
      for (HudRenderer renderer : RENDERERS) {
         renderer.render(canvas, deltaTracker);
      }
   }

   private static void renderManagedLayouts(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
      for (OrderedManagedElement element : managedElementSnapshot()) {
         element.element().render(graphics, guiWidth, guiHeight, deltaTracker);
      }
   }

   private static void tickWidgets() {
      // Iterates an immutable snapshot, so layouts registered or removed during a tick take effect
      // on the next one; toasts tick after all managed elements.
      for (RegisteredManagedHudLayout layout : managedLayoutSnapshot()) {
         for (ManagedHudLayoutRuntime.ElementRuntime element : layout.runtime().elements()) {
            element.tick();
         }
      }
      TOASTS.tick();
   }

   private static List<RegisteredManagedHudLayout> managedLayoutSnapshot() {
      synchronized (MANAGED_LAYOUTS) {
         refreshManagedCachesLocked();
         // Returns the cached immutable list, so callers iterate outside the lock.
         return RenderLibHud.managedLayoutCache;
      }
   }

   private static List<OrderedManagedElement> managedElementSnapshot() {
      synchronized (MANAGED_LAYOUTS) {
         refreshManagedCachesLocked();
         return RenderLibHud.managedElementCache;
      }
   }

   // Rebuilds the caches when dirty or when element layers changed since the last sort.
   private static void refreshManagedCachesLocked() {
      // The isSorted scan finds layer changes only when they break the cached order; a change that
      // leaves the list still sorted keeps the old cache.
      if (!RenderLibHud.managedCacheDirty && isSorted(RenderLibHud.managedElementCache, MANAGED_ELEMENT_ORDER)) {
         return;
      }
      // Copying values() keeps the map's insertion order, which matches registration order.
      RenderLibHud.managedLayoutCache = List.copyOf(MANAGED_LAYOUTS.values());
      List<OrderedManagedElement> elements = new ArrayList<>();
      for (RegisteredManagedHudLayout layout : MANAGED_LAYOUTS.values()) {
         for (ManagedHudLayoutRuntime.ElementRuntime element : layout.runtime().elements()) {
            elements.add(new OrderedManagedElement(layout.registrationOrder(), element));
         }
      }
      elements.sort(MANAGED_ELEMENT_ORDER);
      RenderLibHud.managedElementCache = List.copyOf(elements);
      RenderLibHud.managedCacheDirty = false;
   }

   private static <T> boolean isSorted(List<T> values, Comparator<? super T> comparator) {
      // Lists with zero or one element count as sorted, and equal neighbours (compare returns 0)
      // do not break the order.
      for (int index = 1; index < values.size(); index++) {
         if (comparator.compare(values.get(index - 1), values.get(index)) > 0) {
            return false;
         }
      }
      return true;
   }

   private static Collection<String> registeredModIds() {
      synchronized (MANAGED_LAYOUTS) {
         return List.copyOf(MANAGED_LAYOUTS.keySet());
      }
   }

   private static int openPlacementScreenCommand(String modId) {
      RegisteredManagedHudLayout layout;
      synchronized (MANAGED_LAYOUTS) {
         layout = MANAGED_LAYOUTS.get(modId);
      }
      // Unlike openPlacementScreen, the command tells the player in chat when the mod id is
      // unknown, if a player exists, and returns 0; it returns 1 after opening.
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
      // Passes null graphics to both render paths and leaves toasts out.
      renderImmediate(null, deltaTracker);
      renderManagedLayouts(null, guiWidth, guiHeight, deltaTracker);
   }

   static void resetStateForTests() {
      RENDERERS.clear();
      synchronized (MANAGED_LAYOUTS) {
         MANAGED_LAYOUTS.clear();
         RenderLibHud.managedCacheDirty = true;
         RenderLibHud.managedLayoutCache = List.of();
         RenderLibHud.managedElementCache = List.of();
      }
      // Counter reset sits outside the lock, after the map is emptied.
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
    * Pairs an element with its layout's registration order so the comparator can break layer ties
    * across layouts.
    */
   private record OrderedManagedElement(long layoutRegistrationOrder, ManagedHudLayoutRuntime.ElementRuntime element) {
   }

   /**
    * Keeps the registration order with the layout so the handle can compare the exact entry it
    * created.
    */
   private record RegisteredManagedHudLayout(ManagedHudLayout layout, ManagedHudLayoutRuntime runtime, long registrationOrder) {
   }
}
