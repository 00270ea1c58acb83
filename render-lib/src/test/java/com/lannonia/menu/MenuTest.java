/*
 * Launches the client through ModStart with Mod as its entrypoint, feeds it a script of "join",
 * "open container <title> <n>", "tick", "frame" and "quit" lines, and checks the captured output.
 * Mod registers one definition for containers titled exactly "Shop". Creating a session puts 4
 * diamonds in slot 0 of the host, and the session draws a blue 400x200 rectangle in place of the
 * container's own background. On attach the session snapshots the menu and queues clicks at one
 * per tick, and each refresh prints whether the snapshot still matches, together with the cursor
 * stack and slot 2.
 */
package com.lannonia.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.MenuActions;
import com.lannonia.api.MenuHostContext;
import com.lannonia.api.MenuQueueAdvanceMode;
import com.lannonia.api.MenuStateSnapshot;
import com.lannonia.api.MenuTitleMatcher;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibMenu;
import com.lannonia.api.VirtualMenuDefinition;
import com.lannonia.api.VirtualMenuSession;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The menu jobs: RenderLibMenu sessions on container screens opened in the start. */
class MenuTest {
    /** Replaces containers titled "Shop" (slot 0 holds 4 diamonds) and queues four clicks, one of them refused. */
    public static final class Mod implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            RenderLibMenu.register(new VirtualMenuDefinition() {
                @Override
                public MenuTitleMatcher titleMatcher() {
                    return MenuTitleMatcher.exact("Shop");
                }

                @Override
                public VirtualMenuSession createSession(MenuHostContext host) {
                    // Set before the session is attached, so the snapshot taken in onAttached
                    // already includes the diamonds and the left click on slot 0 picks all 4 up.
                    host.slot(0).set(new ItemStack(Items.DIAMOND, 4));
                    return new VirtualMenuSession() {
                        // Captured once in onAttached and compared on every refresh.
                        private MenuStateSnapshot opened;

                        @Override
                        protected void build(MenuHostContext host) {
                            // In the output this rectangle appears as gui_rounded 0,0 100x50, a
                            // quarter of its size, matching the GUI scale of 4 noted in HudTest.
                            root().add(new RectangleComponent().size(400, 200).backgroundColor(RenderColor.argb(0xFF0000FF)));
                        }

                        @Override
                        protected void onAttached(MenuHostContext host) {
                            opened = MenuStateSnapshot.capture(host);
                            // One click per tick: the refusing guard makes rightClick(5) a skip
                            // that does not use up a tick, so shiftClick(1) goes on the second
                            // tick and rightClick(2) on the third.
                            queue().mode(MenuQueueAdvanceMode.FIXED_DELAY).fixedDelayTicks(1)
                                    .enqueue(MenuActions.leftClick(0))
                                    .enqueue(MenuActions.rightClick(5), refused -> false)
                                    .enqueue(MenuActions.shiftClick(1))
                                    .enqueue(MenuActions.rightClick(2));
                        }

                        @Override
                        public void onHostMenuRefreshed(MenuHostContext host) {
                            // Prints on every refresh of the host menu; matches compares the
                            // current host with the snapshot taken at attach.
                            System.out.println("refreshed matches=" + opened.matches(host) + " cursor=" + host.cursorStack()
                                    + " slot2=" + host.stack(2));
                        }
                    };
                }
            });
        }
    }

    static String start(String input) throws Exception {
        return ModStart.start(Mod.class, Files.createTempDirectory("config"), input);
    }

    @Test
    void sessionReplacesTheContainerItsTitleMatches() throws Exception {
        // "Other" fails the exact match, so its frame shows the container's own #ffc6c6c6 fill and
        // no rectangle, while the frame for "Shop" is the other way round.
        String output = start("join\nopen container Other 3\nframe\nopen container Shop 3\nframe\nquit\n");
        String other = output.substring(output.indexOf("frame 1:"), output.indexOf("frame 2:"));
        String shop = output.substring(output.indexOf("frame 2:"));
        assertTrue(other.contains("#ffc6c6c6") && !other.contains("gui_rounded 0,0 100x50"), output);
        assertTrue(shop.contains("gui_rounded 0,0 100x50") && !shop.contains("#ffc6c6c6"), output);
    }

    @Test
    void queueSendsItsClicksInOrderOnePerTickAndSkipsTheRefusedOne() throws Exception {
        String output = start("join\nopen container Shop 3\ntick\ntick\ntick\ntick\nquit\n");
        // "container:" lines are the clicks sent and "ticked" lines mark the end of each tick, so
        // their order shows which tick sent each click.
        List<String> clicks = output.lines().filter(line -> line.startsWith("container:") || line.startsWith("ticked")).toList();
        // Button 0 with PICKUP is the left click, QUICK_MOVE is the shift click and button 1 with
        // PICKUP is the right click; the fourth tick sends nothing because the queue is empty by
        // then.
        assertEquals(List.of(
                "container: click container=1 slot=0 button=0 input=PICKUP", "ticked 1 (1 in all)",
                "container: click container=1 slot=1 button=0 input=QUICK_MOVE", "ticked 1 (2 in all)",
                "container: click container=1 slot=2 button=1 input=PICKUP", "ticked 1 (3 in all)",
                "ticked 1 (4 in all)"), clicks, output);
    }

    @Test
    void refreshedMenuNoLongerMatchesTheSnapshot() throws Exception {
        // Four ticks are enough for all three clicks to go out.
        String output = start("join\nopen container Shop 3\ntick 4\nquit\n");
        assertFalse(output.contains("refreshed matches=true"), output);
        // Trace: the left click takes 4 diamonds onto the cursor, and the right click on slot 2
        // puts down one, leaving 3 on the cursor and 1 in slot 2, a menu that no longer matches
        // the snapshot.
        assertTrue(output.contains("refreshed matches=false cursor=3 minecraft:diamond slot2=1 minecraft:diamond"), output);
    }
}
