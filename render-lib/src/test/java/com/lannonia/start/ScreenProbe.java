/*
 * Registers an extension on the chat screen whose view prints the screen's title when it attaches
 * and builds a single 100x50 blue rectangle. ScreenMixinTest starts the client with this class. It
 * expects the attach line before the first frame and a gui_rounded draw inside that frame.
 */
package com.lannonia.start;

import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibScreen;
import com.lannonia.api.ScreenExtension;
import com.lannonia.api.ScreenExtensionContext;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.ScreenExtensionView;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.ChatScreen;

/** A test mod run by the start: extends the chat screen with a view that says when it attaches and draws a box. */
public final class ScreenProbe implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        RenderLibScreen.register(new ScreenExtension<ChatScreen>() {
            @Override
            public Class<ChatScreen> screenClass() {
                return ChatScreen.class;
            }

            @Override
            public ScreenExtensionView createView(ChatScreen screen, ScreenExtensionContext context) {
                return new ScreenExtensionView() {
                    @Override
                    protected void onAttached(ScreenExtensionContext context) {
                        // For the chat screen this prints Chat, the text ScreenMixinTest searches
                        // for.
                        System.out.println("probe: attached to " + context.screen().getTitle().getString());
                    }

                    @Override
                    protected void build(ScreenExtensionContext context) {
                        // This rectangle is the one component of the view, so it is the source of
                        // the gui_rounded draw that ScreenMixinTest checks.
                        root().add(new RectangleComponent().size(100, 50).backgroundColor(RenderColor.BLUE));
                    }
                };
            }
        });
    }
}
