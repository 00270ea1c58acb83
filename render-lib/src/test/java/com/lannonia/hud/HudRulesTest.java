/*
 * Checks HUD rules in three ways. Placement loading and saving run against a temporary config
 * directory named by the fabric.configDir property. Registration refusals go through RenderLibHud.
 * Draw order and toast motion come from starting a client on a scripted command list and reading
 * the drawn lines in its output. Each registration is released in a finally block or right after
 * the check, so later registrations under the same id can succeed.
 */
package com.lannonia.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibHud;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.ManagedHudLayoutRuntime;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.SliderComponent;
import com.lannonia.api.gui.TooltipComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import org.junit.jupiter.api.Test;

/** Rules under the HUD jobs: saved placements, registration refusals, draw order, a toast's entry. */
class HudRulesTest {
    /**
     * Gives every element the default placement of x 8, y 9 and scale 1.5.
     */
    static ManagedHudLayout layout(String modId, String... ids) {
        ManagedHudLayout layout = new ManagedHudLayout(modId);
        for (String id : ids) {
            layout.addElement(new HudLayoutElement(id, new HudPlacement(8, 9, 1.5F)));
        }
        return layout;
    }

    @Test
    void savedPlacementsReadFallbackKeysClampAndOnlyNonDefaultsAreKept() throws Exception {
        Path config = Files.createTempDirectory("config");
        Path dir = config.resolve("render-lib/hud-layouts");
        Files.createDirectories(dir);
        // "my mod/x" is stored as my_mod_x.json; "c" is not an object, "gone" is no longer declared.
        Path file = dir.resolve("my_mod_x.json");
        // a uses offsetX and offsetY as fallback keys and, with no scale, comes back at scale 1
        // rather than the declared 1.5. For b, x beats offsetX 99, scale 3 clamps to 2 and
        // textOpacity −1 clamps to 0. c is not an object, so it keeps its default.
        Files.writeString(file, "{\"a\":{\"offsetX\":12,\"offsetY\":34},"
                + "\"b\":{\"x\":5,\"offsetX\":99,\"y\":6,\"scale\":3,\"textOpacity\":-1,\"contentOpacity\":0.25},"
                + "\"c\":7,\"gone\":{\"x\":1}}");
        // An unparseable file leaves its layout on defaults instead of failing.
        Files.writeString(dir.resolve("broken.json"), "{\"a\":");
        // The previous value is restored in finally, and the property is cleared when there was
        // none.
        String previous = System.getProperty("fabric.configDir");
        System.setProperty("fabric.configDir", config.toString());
        try {
            List<ManagedHudLayoutRuntime.ElementRuntime> elements =
                    new ManagedHudLayoutRuntime(layout("my mod/x", "a", "b", "c")).elements();
            assertEquals(new HudPlacement(12, 34, 1), elements.get(0).currentPlacement());
            assertEquals(new HudPlacement(5, 6, 2, 0, 0.25F), elements.get(1).currentPlacement());
            assertEquals(new HudPlacement(8, 9, 1.5F), elements.get(2).currentPlacement());
            assertEquals(new HudPlacement(8, 9, 1.5F),
                    new ManagedHudLayoutRuntime(layout("broken", "a")).elements().get(0).currentPlacement());

            // Saving keeps only the non-default entries, under x/y; when none is left the file goes.
            elements.get(0).resetToDefault(true);
            JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals(List.of("b"), List.copyOf(saved.keySet()));
            assertEquals(5, saved.getAsJsonObject("b").get("x").getAsFloat());
            assertFalse(saved.getAsJsonObject("b").has("offsetX"));
            elements.get(1).resetToDefault(true);
            // With b reset too, no entry is left and the file is deleted.
            assertFalse(Files.exists(file));
        } finally {
            if (previous == null) {
                System.clearProperty("fabric.configDir");
            } else {
                System.setProperty("fabric.configDir", previous);
            }
        }
    }

    @Test
    void registrationRefusesDuplicatesAndInteractiveWidgets() {
        // This registration holds rules-hud for the whole method and is released in finally.
        RenderRegistration first = RenderLibHud.register(layout("rules-hud", "panel"));
        try {
            IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class,
                    () -> RenderLibHud.register(layout("rules-hud", "other")));
            assertTrue(duplicate.getMessage().contains("already registered for mod id: rules-hud"), duplicate.getMessage());
            ManagedHudLayout registered = layout("rules-hud-2", "panel");
            RenderRegistration second = RenderLibHud.register(registered);
            // Once registered, a layout refuses new elements.
            assertThrows(IllegalStateException.class, () -> registered.addElement(new HudLayoutElement("late", new HudPlacement(0, 0, 1))));
            // An old handle leaves a layout registered again under its id alone.
            RenderLibHud.unregister("rules-hud-2");
            RenderRegistration again = RenderLibHud.register(layout("rules-hud-2", "panel"));
            second.unregister();
            // Because a further registration still fails, again stays registered after the old
            // handle's unregister.
            assertThrows(IllegalArgumentException.class, () -> RenderLibHud.register(layout("rules-hud-2", "panel")));
            again.unregister();

            // Element ids are compared after trimming, so " panel " duplicates panel.
            assertThrows(IllegalArgumentException.class, () -> layout("rules-hud-3", "panel", " panel "));
            HudLayoutElement settings = new HudLayoutElement("panel", new HudPlacement(0, 0, 1)).editorToggle("Size", true, value -> { });
            // Editor control labels are compared after trimming too, so " Size " clashes with
            // Size.
            assertThrows(IllegalArgumentException.class, () -> settings.editorSlider(" Size ", 1, 0, 2, 0.5, value -> { }));

            // A refused tree (searched in depth, tooltips too) leaves the mod id free.
            ManagedHudLayout slider = layout("rules-hud-3", "panel");
            // The slider sits one container below the element root and is still found; the message
            // names the class and its id.
            slider.elements().get(0).root().add(new ContainerComponent().add(new SliderComponent().id("volume")));
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> RenderLibHud.register(slider));
            assertEquals("Unsupported HUD widget component SliderComponent (volume): slider components are not supported in HUD widgets",
                    refused.getMessage());
            ManagedHudLayout tooltip = layout("rules-hud-3", "panel");
            tooltip.elements().get(0).root().add(new RectangleComponent().tooltip(new TooltipComponent()));
            assertTrue(assertThrows(IllegalArgumentException.class, () -> RenderLibHud.register(tooltip))
                    .getMessage().endsWith("tooltips are not supported in HUD widgets"));
            // Registering rules-hud-3 now succeeds, so neither refused layout kept the id.
            RenderLibHud.register(layout("rules-hud-3", "panel")).unregister();
        } finally {
            first.unregister();
        }
    }

    /** Layout "order-a" (a1 on layer 1, a2) then "order-b" (b1), each element a 40x20 panel at x 0, 400, 800. */
    public static final class OrderMod implements ClientModInitializer {
        /**
         * Each panel is 40×20 at y 0 and scale 1, with the layer set per element.
         */
        static HudLayoutElement panel(String id, float x, int layer) {
            HudLayoutElement element = new HudLayoutElement(id, new HudPlacement(x, 0, 1)).layer(layer);
            element.root().add(new RectangleComponent().size(40, 20).backgroundColor(RenderColor.argb(0xFF445566)));
            return element;
        }

        @Override
        public void onInitializeClient() {
            RenderLibHud.register(new ManagedHudLayout("order-a").addElement(panel("a1", 0, 1)).addElement(panel("a2", 400, 0)));
            HudLayoutElement b1 = panel("b1", 800, 0);
            RenderLibHud.register(new ManagedHudLayout("order-b").addElement(b1));
            // A layer changed after registration re-sorts the drawing.
            ClientTickEvents.END_CLIENT_TICK.register(client -> b1.layer(2));
        }
    }

    @Test
    void elementsDrawByLayerThenRegistrationThenDeclaration() throws Exception {
        // The script draws a frame, ticks once so that b1's layer changes, and draws again.
        String output = ModStart.start(OrderMod.class, Files.createTempDirectory("config"), "join\nframe\ntick\nframe\nquit\n");
        // The GUI of the 1920x1080 window is scaled by 4: x 0, 400, 800 are drawn at 0, 100, 200.
        assertEquals(List.of("100", "200", "0"), drawnX(HudTest.frame(output, 1)), output);
        assertEquals(List.of("100", "0", "200"), drawnX(HudTest.frame(output, 2)), output);
    }

    @Test
    void shownToastSlidesInToItsRestingX() throws Exception {
        // One frame after joining, then four tick-and-frame pairs, give five frames.
        String output = HudTest.start(Files.createTempDirectory("config"), "join\nframe" + "\ntick\nframe".repeat(4) + "\nquit\n");
        // HudTest's toast enters over 0.2 s (4 ticks) from 776 design units right of its rest, 194 at GUI scale 4.
        List<String> x = IntStream.rangeClosed(1, 5).mapToObj(n -> HudTest.frame(output, n).lines()
                .filter(line -> line.endsWith(",1 104x22 4 vertices")).findFirst().orElseThrow().split("[ ,]")[2]).toList();
        // The first frame is at 563 = 369 + 194, the full offset, and after four ticks the toast
        // rests at 369.
        assertEquals(List.of("563", "490", "430", "387", "369"), x, output);
    }

    static List<String> drawnX(String frame) {
        // Keeps the gui_rounded draws ending in ",0 10x5", which is a 40×20 panel at GUI scale 4.
        // The x is the text between "gui_rounded " (12 characters) and ",0 10x5".
        return frame.lines().filter(line -> line.contains("gui_rounded") && line.contains(",0 10x5"))
                .map(line -> line.substring(line.indexOf("gui_rounded ") + 12, line.indexOf(",0 10x5"))).toList();
    }
}
