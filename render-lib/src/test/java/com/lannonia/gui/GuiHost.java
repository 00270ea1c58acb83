package com.lannonia.gui;

import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiView;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/**
 * Runs a GUI test body as the start runs the mod: loaded through the host's class loader, so render-lib's mixins
 * (the GUI effect boundary among them) apply. The window is 1920x1080 and a managed view draws at GUI scale 1, so
 * design, GUI and mouse coordinates coincide.
 */
final class GuiHost {
    private GuiHost() {
    }

    /** Invokes {@code method} on a fresh {@code test} instance loaded by the host's class loader. */
    static void run(Class<?> test, String method) throws Throwable {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> type = Class.forName(test.getName(), true, HostClassLoader.prepare());
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Method body = type.getDeclaredMethod(method);
            body.setAccessible(true);
            body.invoke(constructor.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static boolean started;

    /** Opens a view whose build() hands its root to {@code build}; returns it. The first call starts the GUI as the
     *  client start does: RenderLibGui.bootstrap(), then a resource reload (bundled fonts, text engine). */
    static GuiView open(Consumer<ContainerComponent> build) {
        if (!started) {
            started = true;
            RenderLibGui.bootstrap();
            reloadResources();
        }
        GuiView view = new GuiView() {
            @Override
            protected void build() {
                build.accept(root());
            }
        };
        view.open();
        return view;
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** One frame of the open screen with the pointer at (x, y); returns what it asked of the host. */
    static List<String> frame(int x, int y) {
        Screen screen = screen();
        GuiRenderState state = new GuiRenderState();
        FrameLog.drain();
        screen.extractRenderStateWithTooltipAndSubtitles(new GuiGraphicsExtractor(state, screen.width, screen.height), x, y, 0f);
        new GuiRenderer(state).render(null);
        return FrameLog.drain();
    }

    static List<String> frame() {
        return frame(-1, -1);
    }

    /** Draws frames and ticks the client (running its queued tasks) until {@code done} holds (assets load off-thread); at most 5 s. */
    static List<String> frameUntil(int x, int y, Predicate<List<String>> done) {
        List<String> drawn = frame(x, y);
        for (int attempt = 0; attempt < 500 && !done.test(drawn); attempt++) {
            Minecraft.getInstance().tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            drawn = frame(x, y);
        }
        return drawn;
    }

    /** Reloads the client's resources as the game does at start-up, ticking the client until the reload is done. */
    static void reloadResources() {
        CompletableFuture<Void> reload = Minecraft.getInstance().reloadResourcePacks();
        for (int attempt = 0; attempt < 500 && !reload.isDone(); attempt++) {
            Minecraft.getInstance().tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        reload.join();
    }

    static void click(double x, double y) {
        frame((int) x, (int) y);
        screen().mouseClicked(new MouseButtonEvent(x, y, 0), false);
        screen().mouseReleased(new MouseButtonEvent(x, y, 0));
    }

    static void key(int glfwKey) {
        screen().keyPressed(new KeyEvent(glfwKey, 0, 0));
    }

    static void type(String text) {
        text.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c)));
    }

    static boolean drew(List<String> frame, String... parts) {
        return frame.stream().anyMatch(line -> List.of(parts).stream().allMatch(line::contains));
    }

    /** Closes whatever screen is open, so the next test starts from the game. */
    static void reset() {
        Minecraft.getInstance().setScreen(null);
    }

    /** reset() on the host's side, for a test's clean-up. */
    static void closeScreen() throws Throwable {
        run(GuiHost.class, "reset");
    }
}
