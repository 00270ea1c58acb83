/*
 * Tests RenderLibHud in two ways: in this JVM a renderer is registered and drawn once through
 * HudElementRegistry, and through ModStart, which launches a separate client with Mod as its
 * entrypoint and feeds it a script of actions. The launched runs cover the managed layout, its
 * editor command and a toast. Their output is cut into frames with frame(), and the editor tests
 * also read the layout JSON saved under the run's temporary config directory. start() sets the GUI
 * clock to 0, and Mod's tick listener then advances it by ticks, so the toast's timing follows
 * ticks and not wall time.
 */
package com.lannonia.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibHud;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.ToastComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import org.junit.jupiter.api.Test;

/** The HUD jobs: RenderLibHud's element, tick listener and command on the Fabric stand-ins. */
class HudTest {
    /** A mod with a managed layout (element "panel" 40x20 at 80,40 of the 1920x1080 design) and a 1-second toast. */
    public static final class Mod implements ClientModInitializer {
        /**
         * Incremented by the tick listener; each start runs in a fresh JVM, so it counts from zero
         * in every run.
         */
        private static int ticks;

        @Override
        public void onInitializeClient() {
            HudLayoutElement panel = new HudLayoutElement("panel", new HudPlacement(80, 40, 1));
            // The 40x20 rectangle gives the element its size: 10x5 on the HUD at GUI scale 4, and
            // 40x20 in the editor at scale 1.
            panel.root().add(new RectangleComponent().size(40, 20).backgroundColor(RenderColor.argb(0xFF445566)));
            RenderLibHud.register(new ManagedHudLayout("render-lib-test").addElement(panel));
            // With no exit animation the toast is gone once its 1 second has passed, which is 20
            // ticks on the ticks/20 clock, well inside the 30 ticks of toastShowsAndLeaves; the
            // printed lines mark in the output when it appeared and left.
            ToastComponent toast = new ToastComponent().durationSeconds(1).exitDurationSeconds(0)
                    .onShown(() -> System.out.println("toast shown")).onDismissed(() -> System.out.println("toast left"));
            RenderLibHud.showToast(toast);
            // The GUI clock (renderlib.ui.fixedAnimationTimeSeconds) follows the game ticks: 20 a second.
            ClientTickEvents.END_CLIENT_TICK.register(client ->
                    System.setProperty("renderlib.ui.fixedAnimationTimeSeconds", Double.toString(++ticks / 20.0)));
        }
    }

    static String start(Path config, String input) throws Exception {
        // Every run starts its clock at 0, so whatever the script draws before its first tick is
        // drawn at time zero.
        return ModStart.start(Mod.class, config, input, "-Drenderlib.ui.fixedAnimationTimeSeconds=0");
    }

    /** What frame {@code n} drew, up to the next action's output. */
    static String frame(String output, int n) {
        // Cuts from frame n's marker onward; if the marker is absent, indexOf gives -1 and
        // substring throws, which fails the calling test.
        String rest = output.substring(output.indexOf("frame " + n + ":"));
        // The slice ends at the newline before the next frame marker; for the last frame, such as
        // frame 2 of a two-frame run, everything up to the end of the output is returned.
        int end = rest.indexOf("\nframe ", 1);
        return end < 0 ? rest : rest.substring(0, end);
    }

    @Test
    void registeredRendererDrawsEachFrame() {
        // Sets up the HUD hooks in this JVM, so the render below goes through the registered
        // renderer without launching a client.
        RenderLibHud.bootstrap();
        // rect takes two corners, so 4,5 to 24,15 is logged as a fill at 4,5 of 20x10.
        RenderRegistration registration = RenderLibHud.register((canvas, delta) ->
                canvas.rect(4, 5, 24, 15, RenderColor.argb(0xFF112233)));
        // Discards earlier log lines so that drawn holds only this one render.
        FrameLog.drain();
        HudElementRegistry.render(new GuiGraphicsExtractor(new GuiRenderState(), 320, 240), DeltaTracker.ZERO);
        List<String> drawn = FrameLog.drain();
        // Unregistered before the assertion, so the renderer stays registered for this render
        // only.
        registration.unregister();
        assertTrue(drawn.stream().anyMatch(line -> line.contains("fill 4,5 20x10") && line.contains("112233")), drawn.toString());
    }

    @Test
    void managedLayoutIsDrawnAtItsPlacement() throws Exception {
        // The GUI of the 1920x1080 window is scaled by 4, so 80,40 40x20 of the design is 20,10 10x5.
        String output = start(Files.createTempDirectory("config"), "join\nframe\nquit\n");
        assertTrue(frame(output, 1).contains("gui_rounded 20,10 10x5"), output);
    }

    @Test
    void editorCommandSavesTheDraggedPlacement() throws Exception {
        Path config = Files.createTempDirectory("config");
        // "nosuch" only gets the chat reply; the tick lets the editor open before the frame; the
        // drag starts at 85,45, inside the element at 80,40 to 120,60, and moves it by 100,80;
        // ESCAPE closes the editor and saves the file read below.
        String output = start(config, "join\ncommand renderlib hud edit nosuch\ncommand renderlib hud edit render-lib-test\n"
                + "tick\nframe\ndrag 85 45 185 125\ntick\nkey ESCAPE\nframe\nquit\n");
        assertTrue(output.contains("chat: No managed HUD layout is registered for mod id: nosuch"), output);
        // The editor (GUI scale 1) shows the element at its placement; the drag moves it by 100,80.
        assertTrue(frame(output, 1).contains("gui_rounded 80,40 40x20"), output);
        JsonObject saved = JsonParser.parseString(Files.readString(
                config.resolve("render-lib/hud-layouts/render-lib-test.json"))).getAsJsonObject().getAsJsonObject("panel");
        // In the editor at scale 1 the move is in design units: 80 + 100 = 180 and 40 + 80 = 120.
        assertEquals(180.0, saved.get("x").getAsDouble());
        assertEquals(120.0, saved.get("y").getAsDouble());
        // Back on the HUD at GUI scale 4 the saved 180,120 becomes 45,30, and the size stays 10x5.
        assertTrue(frame(output, 2).contains("gui_rounded 45,30 10x5"), output);
    }

    @Test
    void editorHandleDraggedInwardShrinksTheElement() throws Exception {
        Path config = Files.createTempDirectory("config");
        // The handle sits on the element's bottom-right corner (120,60 in the editor); 20 to the left is half its 40 width.
        start(config, "join\ncommand renderlib hud edit render-lib-test\ntick\nframe\ndrag 118 58 98 58\ntick\nkey ESCAPE\nquit\n");
        JsonObject saved = JsonParser.parseString(Files.readString(
                config.resolve("render-lib/hud-layouts/render-lib-test.json"))).getAsJsonObject().getAsJsonObject("panel");
        // The scale comes from a ratio of widths, so it is compared with a small tolerance.
        assertEquals(0.5, saved.get("scale").getAsDouble(), 1e-6);
    }

    @Test
    void toastShowsAndLeaves() throws Exception {
        // Thirty ticks put the clock at 1.5 seconds, past the toast's 1-second duration.
        String output = start(Files.createTempDirectory("config"), "join\nframe\ntick 30\nframe\nquit\n");
        // Counts the draw lines in each frame: frame 1 also holds the toast, and the test expects
        // exactly one line in frame 2.
        long shown = frame(output, 1).lines().filter(line -> line.startsWith("draw:")).count();
        long after = frame(output, 2).lines().filter(line -> line.startsWith("draw:")).count();
        // "toast left" must follow the frame 1 marker, so the toast was dismissed only after it
        // had been drawn.
        assertTrue(output.indexOf("toast left") > output.indexOf("frame 1:"), output);
        assertTrue(shown > after && after == 1, output);
    }
}
