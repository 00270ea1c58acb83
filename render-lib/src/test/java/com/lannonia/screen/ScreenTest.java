/*
 * Drives the screen-extension API end to end: a Fabric client initializer registers extensions,
 * ModStart runs a scripted client with it, and each test searches the printed output. The chat
 * extension's view holds a button and a text input whose callbacks print the lines the click test
 * expects. One container extension is registered per ScreenExtensionMode, and each matches only a
 * container titled with that mode's name. So the title in the script's open container command
 * chooses additive or replacement. The tests split the output at the frame N: markers to look at
 * one frame at a time.
 */
package com.lannonia.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.HandledScreenContext;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibScreen;
import com.lannonia.api.ScreenExtension;
import com.lannonia.api.ScreenExtensionContext;
import com.lannonia.api.ScreenExtensionMode;
import com.lannonia.api.gui.ButtonComponent;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.ScreenExtensionView;
import com.lannonia.api.gui.TextInputComponent;
import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The screen-extension jobs: RenderLibScreen through ScreenMixin and the Fabric screen events. */
class ScreenTest {
    /** On chat: a button and a text input. On a container titled ADDITIVE or REPLACEMENT: a 400x200 panel in that mode. */
    public static final class Mod implements ClientModInitializer {
        /**
         * ModStart is handed Mod.class, so this method is where every extension the tests rely on
         * gets registered.
         */
        @Override
        public void onInitializeClient() {
            // Overrides neither matches nor mode, so the chat extension runs on ScreenExtension's
            // defaults for both.
            RenderLibScreen.register(new ScreenExtension<ChatScreen>() {
                @Override
                public Class<ChatScreen> screenClass() {
                    return ChatScreen.class;
                }

                @Override
                public ScreenExtensionView createView(ChatScreen screen, ScreenExtensionContext context) {
                    return new ScreenExtensionView() {
                        @Override
                        protected void build(ScreenExtensionContext context) {
                            // With the factor of 4 between view and GUI units that the container
                            // test's check shows, the button spans GUI 25..75 by 25..40. The
                            // script's click at 50,32 lands on it, and the press prints the
                            // clicked line.
                            root().add(new ButtonComponent().onPress(() -> System.out.println("clicked")).position(100, 100).size(200, 60));
                            // Likewise the input spans GUI 25..125 by 75..90, so the click at
                            // 50,82 reaches it before type hi does.
                            root().add(new TextInputComponent().onChange(value -> System.out.println("typed " + value))
                                    .position(100, 300).size(400, 60));
                        }
                    };
                }
            });
            // Each pass registers a separate extension, and mode is a fresh variable per
            // iteration, so each anonymous class keeps its own value.
            for (ScreenExtensionMode mode : ScreenExtensionMode.values()) {
                RenderLibScreen.register(new ScreenExtension<ContainerScreen>() {
                    @Override
                    public Class<ContainerScreen> screenClass() {
                        return ContainerScreen.class;
                    }

                    @Override
                    public boolean matches(ContainerScreen screen, ScreenExtensionContext context) {
                        // This is an exact, case-sensitive comparison, so the title ADDITIVE from
                        // the script matches only the extension whose mode name is ADDITIVE.
                        return screen.getTitle().getString().equals(mode.name());
                    }

                    @Override
                    public ScreenExtensionMode mode() {
                        return mode;
                    }

                    @Override
                    public ScreenExtensionView createView(ContainerScreen screen, ScreenExtensionContext context) {
                        // Seeds slot 0 with four diamonds when the view is created, which
                        // containerStateReadsBack later reads back as stack0=4 minecraft:diamond.
                        context.handledScreen().slot(0).set(new ItemStack(Items.DIAMOND, 4));
                        return new ScreenExtensionView() {
                            @Override
                            protected void build(ScreenExtensionContext context) {
                                // In GUI units this is 10,20 and 100x50, the gui_rounded line that
                                // both frames of the first test look for.
                                root().add(new RectangleComponent().position(40, 80).size(400, 200).backgroundColor(RenderColor.argb(0xFF00FF00)));
                            }

                            @Override
                            protected void tick(ScreenExtensionContext context) {
                                HandledScreenContext handled = context.handledScreen();
                                // focusedSlot is null when no slot is hovered, hence the none
                                // fallback instead of reading index.
                                System.out.println("slots=" + handled.slots().size() + " stack0=" + handled.stack(0)
                                        + " hovered=" + (handled.focusedSlot() == null ? "none" : handled.focusedSlot().index));
                            }
                        };
                    }
                });
            }
        }
    }

    @Test
    void additiveExtensionDrawsOverTheScreenAndReplacementReplacesIt() throws Exception {
        String output = ModStart.start(Mod.class, Files.createTempDirectory("config"),
                "join\nopen container ADDITIVE 3\nframe\nopen container REPLACEMENT 3\nframe\nquit\n");
        // Frame 1 follows the ADDITIVE container's opening and frame 2 the REPLACEMENT one, so the
        // text between the two markers is the additive frame alone.
        String additive = output.substring(output.indexOf("frame 1:"), output.indexOf("frame 2:"));
        String replacement = output.substring(output.indexOf("frame 2:"));
        // The chest panel is vanilla's fill; the extension's 400x200 panel is 100x50 in the GUI scaled by 4.
        assertTrue(additive.contains("#ffc6c6c6") && additive.contains("gui_rounded 10,20 100x50"), output);
        assertTrue(replacement.contains("gui_rounded 10,20 100x50"), output);
        assertFalse(replacement.contains("#ffc6c6c6"), output);
    }

    @Test
    void clickAndTypedTextReachTheView() throws Exception {
        String output = ModStart.start(Mod.class, Files.createTempDirectory("config"),
                "open chat\nframe\nclick 50 32\nclick 50 82\ntype hi\nquit\n");
        assertTrue(output.contains("clicked\n") && output.contains("typed hi\n"), output);
    }

    @Test
    void containerStateReadsBack() throws Exception {
        // Slot 0 of the chest sits at 160,69 of the GUI; the pointer over it makes it the hovered slot.
        String output = ModStart.start(Mod.class, Files.createTempDirectory("config"),
                "join\nopen container ADDITIVE 3\nscroll 161 70 0\nframe\ntick\nquit\n");
        // 63 is the chest's 27 slots plus the player's 36. The scroll at 161,70 leaves the pointer
        // inside slot 0, so index 0 is reported as hovered.
        assertTrue(output.contains("slots=63 stack0=4 minecraft:diamond hovered=0"), output);
    }
}
