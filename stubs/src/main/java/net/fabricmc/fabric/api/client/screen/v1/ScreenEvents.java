// Stand-in for Fabric API's screen events (the host's part, not render-lib's): AFTER_INIT fires after every screen
// init, and each screen has its own afterTick event, made afresh at each init and fired after each screen tick.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, scaledWidth, scaledHeight);
    });
    private static final Map<Screen, Event<AfterTick>> AFTER_TICK = new WeakHashMap<>();

    private ScreenEvents() {
    }

    public static synchronized Event<AfterTick> afterTick(Screen screen) {
        return AFTER_TICK.computeIfAbsent(screen, ignored -> new Event<>(listeners -> s -> {
            for (AfterTick listener : listeners) listener.afterTick(s);
        }));
    }

    /** The host calls this once a screen's init has run: the screen's own events start afresh, then AFTER_INIT fires. */
    public static void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        synchronized (ScreenEvents.class) {
            AFTER_TICK.remove(screen);
        }
        AFTER_INIT.invoker().afterInit(client, screen, scaledWidth, scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(Screen screen);
    }
}
