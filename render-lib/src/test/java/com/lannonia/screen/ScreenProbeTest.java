package com.lannonia.screen;

import com.lannonia.api.*;
import com.lannonia.api.gui.*;
import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ScreenProbeTest {
    public static final class Mod implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            RenderLibScreen.register(new ScreenExtension<ChatScreen>() {
                public Class<ChatScreen> screenClass() { return ChatScreen.class; }
                public ScreenExtensionView createView(ChatScreen screen, ScreenExtensionContext context) {
                    return new ScreenExtensionView() {
                        protected void build(ScreenExtensionContext context) {
                            ButtonComponent button = new ButtonComponent();
                            button.text("Press").onPress(() -> System.out.println("clicked"));
                            button.position(100, 100).size(200, 60);
                            root().add(button);
                            TextInputComponent input = new TextInputComponent().onChange(v -> System.out.println("typed " + v));
                            input.position(100, 300).size(400, 60);
                            root().add(input);
                        }
                    };
                }
            });
            for (ScreenExtensionMode mode : ScreenExtensionMode.values()) {
                RenderLibScreen.register(new ScreenExtension<ContainerScreen>() {
                    public Class<ContainerScreen> screenClass() { return ContainerScreen.class; }
                    public boolean matches(ContainerScreen screen, ScreenExtensionContext context) { return screen.getTitle().getString().equals(mode.name()); }
                    public ScreenExtensionMode mode() { return mode; }
                    public ScreenExtensionView createView(ContainerScreen screen, ScreenExtensionContext context) {
                        return new ScreenExtensionView() {
                            protected void build(ScreenExtensionContext context) {
                                root().add(new RectangleComponent().position(40, 80).size(400, 200).backgroundColor(RenderColor.argb(0xFF00FF00)));
                            }
                        };
                    }
                });
            }
            RenderLibMenu.register(new VirtualMenuDefinition() {
                public MenuTitleMatcher titleMatcher() { return MenuTitleMatcher.exact("Shop"); }
                public VirtualMenuSession createSession(MenuHostContext host) {
                    host.slot(0).set(new ItemStack(Items.DIAMOND, 4));
                    return new VirtualMenuSession() {
                        protected void build(MenuHostContext host) {
                            root().add(new RectangleComponent().position(0, 0).size(100, 100).backgroundColor(RenderColor.argb(0xFF0000FF)));
                        }
                        protected void onAttached(MenuHostContext host) {
                            queue().mode(MenuQueueAdvanceMode.WAIT_FOR_SYNC)
                                .enqueue(MenuActions.leftClick(0))
                                .enqueue(MenuActions.rightClick(5), h -> false)
                                .enqueue(MenuActions.shiftClick(1))
                                .enqueue(MenuActions.rightClick(2));
                            System.out.println("attached slots=" + host.slots().size() + " stack0=" + host.stack(0) + " count0=" + host.stackCount(0) + " sig=" + host.stateSignature());
                        }
                        protected void tick(MenuHostContext host) {
                            System.out.println("tick hovered=" + host.focusedSlot() + " cursor=" + host.cursorStack() + " sig=" + host.stateSignature());
                        }
                        public void onQueueStateChanged(MenuActionQueueState state) { System.out.println("queue " + state.queueLength() + " " + state.running() + " " + state.lastDispatchResult()); }
                        public void onHostMenuRefreshed(MenuHostContext host) { System.out.println("refreshed " + host.stateSignature()); }
                    };
                }
            });
        }
    }
    @Test void probe() throws Exception {
        System.out.println(ModStart.start(Mod.class, Files.createTempDirectory("cfg"),
            "join\nopen chat\ntick\nframe\nclick 50 32\ntype hi\nopen container ADDITIVE 3\ntick\nframe\nopen container REPLACEMENT 3\ntick\nframe\nopen container Shop 3\ntick\nframe\ntick\ntick\ntick\nclick 100 100\ntick\nquit\n"));
    }
}
