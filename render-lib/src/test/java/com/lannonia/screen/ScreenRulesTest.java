/*
 * Runs the client through ModStart with one of two mods and compares the ordered "tick", "ticked"
 * and "detached" lines it prints. Mod registers three ContainerScreen extensions and five menu
 * definitions, each of which prints its name when ticked, plus a tick listener that unregisters
 * "low" at the end of the first tick. VaultMod registers a refusing definition and "vault", and
 * under -Dunregister=true it unregisters vault at the end of every tick. The expected lists spell
 * out the rules: the order in which extensions tick, which single menu session ticks on a chest,
 * and when a session is detached.
 */
package com.lannonia.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannonia.api.MenuHostContext;
import com.lannonia.api.MenuTitleMatcher;
import com.lannonia.api.RenderLibMenu;
import com.lannonia.api.RenderLibScreen;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.ScreenExtension;
import com.lannonia.api.ScreenExtensionContext;
import com.lannonia.api.VirtualMenuDefinition;
import com.lannonia.api.VirtualMenuSession;
import com.lannonia.api.gui.ScreenExtensionView;
import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import org.junit.jupiter.api.Test;

/** Rules under screen extensions and menus: layer order on one screen, which menu definition wins, unregistering at once, closing ends a session. */
class ScreenRulesTest {
    /** Three extensions and five menu definitions on every chest; "low" is unregistered on the second tick. */
    public static final class Mod implements ClientModInitializer {
        /**
         * Counts ticks inside the launched JVM, so it starts at zero in each run.
         */
        private static int ticks;

        /**
         * Every extension targets ContainerScreen, so all three apply to the chest the test opens.
         */
        static ScreenExtension<ContainerScreen> extension(String name, int priority) {
            return new ScreenExtension<>() {
                @Override
                public Class<ContainerScreen> screenClass() {
                    return ContainerScreen.class;
                }

                @Override
                public int priority() {
                    return priority;
                }

                @Override
                public ScreenExtensionView createView(ContainerScreen screen, ScreenExtensionContext context) {
                    return new ScreenExtensionView() {
                        @Override
                        protected void build(ScreenExtensionContext context) {
                        }

                        @Override
                        protected void tick(ScreenExtensionContext context) {
                            System.out.println("tick " + name);
                        }
                    };
                }
            };
        }

        /**
         * matches is independent of the title matcher, so a definition can fit the title and still
         * refuse the host.
         */
        static VirtualMenuDefinition menu(String name, int priority, MenuTitleMatcher title, boolean matches) {
            return new VirtualMenuDefinition() {
                @Override
                public int priority() {
                    return priority;
                }

                @Override
                public MenuTitleMatcher titleMatcher() {
                    return title;
                }

                @Override
                public boolean matches(MenuHostContext host) {
                    return matches;
                }

                @Override
                public VirtualMenuSession createSession(MenuHostContext host) {
                    return new VirtualMenuSession() {
                        @Override
                        protected void build(MenuHostContext host) {
                        }

                        @Override
                        protected void tick(MenuHostContext host) {
                            System.out.println("tick menu " + name);
                        }

                        // The printed line shows in the output when the session ended, relative to
                        // the surrounding ticks.
                        @Override
                        protected void onDetached(MenuHostContext host) {
                            System.out.println("detached menu " + name);
                        }
                    };
                }
            };
        }

        @Override
        public void onInitializeClient() {
            // "first" and "second" share priority 5 and "low" has 0; in the output "low" ticks
            // before both of them, and "first" ticks before "second".
            RenderLibScreen.register(extension("first", 5));
            RenderRegistration low = RenderLibScreen.register(extension("low", 0));
            RenderLibScreen.register(extension("second", 5));
            // On "Chest", "refused" fails matches, "titled" fails because "^hest" is anchored, and
            // "lower" has the lowest priority; "early" and "late" both match at 5, and the test
            // expects "late".
            RenderLibMenu.register(menu("early", 5, MenuTitleMatcher.any(), true));
            RenderLibMenu.register(menu("late", 5, MenuTitleMatcher.contains("hes"), true));
            RenderLibMenu.register(menu("lower", 1, MenuTitleMatcher.any(), true));
            RenderLibMenu.register(menu("refused", 9, MenuTitleMatcher.any(), false));
            RenderLibMenu.register(menu("titled", 9, MenuTitleMatcher.regex("^hest"), true));
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // True only at the end of the first tick, so "low" ticks once and is gone from the
                // second tick on.
                if (++ticks == 1) {
                    low.unregister();
                }
            });
        }
    }

    /** "vault" on containers titled Vault, default shouldContinue; "refused" stays registered; -Dunregister drops vault each tick. */
    public static final class VaultMod implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            RenderLibMenu.register(Mod.menu("refused", 9, MenuTitleMatcher.any(), false));
            RenderRegistration vault = RenderLibMenu.register(Mod.menu("vault", 0, MenuTitleMatcher.exact("Vault"), true));
            // Boolean.getBoolean reads the system property that vaultTicks passes as
            // -Dunregister=true.
            if (Boolean.getBoolean("unregister")) ClientTickEvents.END_CLIENT_TICK.register(client -> vault.unregister());
        }
    }

    static List<String> vaultTicks(String input, String... properties) throws Exception {
        String output = ModStart.start(VaultMod.class, Files.createTempDirectory("config"), input, properties);
        // Keeps the extension and menu tick lines, the "ticked" markers and the detach lines, in
        // output order.
        return output.lines().filter(line -> line.startsWith("tick") || line.startsWith("detached")).toList();
    }

    @Test
    void sessionGoesOnAcrossASwapAndEndsWhenItsContainerCloses() throws Exception {
        // Trace: vault's session keeps ticking after the swap to a Chest container, ends when no
        // container is open, and a fresh Chest gets no session because its title is not "Vault".
        assertEquals(List.of("tick menu vault", "ticked 1 (1 in all)", "detached menu vault", "ticked 1 (2 in all)",
                "ticked 1 (3 in all)"), vaultTicks("join\nopen container Vault 3\nopen container Chest 3\ntick\nopen none\n"
                + "tick\nopen container Chest 3\ntick\nquit\n"));
    }

    @Test
    void unregisteringTheDefinitionDetachesItsSession() throws Exception {
        // The session ticks once and is detached within the same first tick, before its "ticked"
        // marker, and nothing ticks on the second tick.
        assertEquals(List.of("tick menu vault", "detached menu vault", "ticked 1 (1 in all)", "ticked 1 (2 in all)"),
                vaultTicks("join\nopen container Vault 3\ntick\ntick\nquit\n", "-Dunregister=true"));
    }

    @Test
    void layersTickInPriorityThenRegistrationOrderAndTheBestMenuWins() throws Exception {
        String output = ModStart.start(Mod.class, Files.createTempDirectory("config"), "join\nopen container Chest 3\ntick\ntick\nquit\n");
        List<String> ticks = output.lines().filter(line -> line.startsWith("tick") || line.startsWith("ticked")).toList();
        // The first tick has low, first, second and the winning menu; the second tick has the same
        // lines without low.
        assertEquals(List.of("tick low", "tick first", "tick second", "tick menu late", "ticked 1 (1 in all)",
                "tick first", "tick second", "tick menu late", "ticked 1 (2 in all)"), ticks, output);
    }
}
