// Stand-in for the host's start (the game client's main class): loads the game and the mods through the Fabric
// Loader stand-in's class loader, which applies the mods' mixins, calls every `main` then every `client`
// entrypoint, then reads one user action a line from standard input and prints what happened: chat, container
// clicks and what each frame drew. No window, no GPU.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import org.joml.Quaternionf;

/**
 * Unlike the game's main class, which parses launch options and runs a windowed render loop, this
 * one drives the client from text: each standard-input line becomes one action through act, then
 * afterAction fires the Fabric after-init screen event for a newly set screen and prints the frame
 * log. The tick and frame methods fire the events the game would fire on each tick or frame.
 * Fields keep the last mouse position, the screen already announced, and running counts of ticks,
 * frames and opened containers.
 */
public final class Main {
    private final PrintStream out = System.out;
    private final Minecraft client;
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private Screen initialized;
    private int containerId;
    private double mouseX;
    private double mouseY;
    private long ticks;
    private int frames;

    private Main(Minecraft client) {
        this.client = client;
    }

    public static void main(String[] args) throws Throwable {
        if (!(Main.class.getClassLoader() instanceof HostClassLoader)) {
            HostClassLoader.launch(Main.class.getName(), args);
            return;
        }
        RenderSystem.initRenderThread();
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        Main main = new Main(Minecraft.getInstance());
        ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(main.client.getResourceManager());
        ClientCommandRegistrationCallback.EVENT.invoker().register(main.commands, null);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(main.client);
        main.printLog();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (main.client.isRunning() && (line = in.readLine()) != null) {
            main.act(line.trim());
            main.afterAction();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(main.client);
        main.printLog();
        main.out.println("bye");
        System.exit(0);
    }

    /** Does one user action. */
    private void act(String line) {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        try {
            switch (words[0]) {
                case "" -> { }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "frame" -> frame();
                case "key" -> key(words[1]);
                case "type" -> rest.codePoints().forEach(c -> withScreen(s -> s.charTyped(new CharacterEvent(c))));
                case "click" -> click(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        words.length > 3 ? Integer.parseInt(words[3]) : 0);
                case "drag" -> drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "scroll" -> {
                    mouseX = Double.parseDouble(words[1]);
                    mouseY = Double.parseDouble(words[2]);
                    withScreen(s -> s.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3])));
                }
                case "move" -> {
                    mouseX = Double.parseDouble(words[1]);
                    mouseY = Double.parseDouble(words[2]);
                    withScreen(s -> s.mouseMoved(mouseX, mouseY));
                }
                case "command" -> command(rest);
                case "join" -> {
                    client.joinStandInWorld();
                    out.println("joined a world");
                }
                case "open" -> open(words);
                case "quit" -> client.stop();
                default -> out.println("unknown action: " + words[0]);
            }
        } catch (CommandSyntaxException | IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
            out.println("failed: " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("failed: " + e);
            e.printStackTrace(out);
        }
    }

    private void tick(int count) {
        int done = 0;
        for (; done < count && client.isRunning(); done++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            Screen screen = client.screen;
            client.tick();
            if (screen != null) ScreenEvents.afterTick(screen).invoker().afterTick(screen);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            afterAction();
        }
        ticks += done;
        out.println("ticked " + done + " (" + ticks + " in all)");
    }

    /** One frame: the level's render stages when in a world, the HUD, the open screen, then the GUI renderer. */
    private void frame() {
        out.println("frame " + (++frames) + ":");
        // Every frame gets a zero delta, where the game passes its timer's tracker.
        DeltaTracker delta = DeltaTracker.ZERO;
        ClientLevel level = client.level;
        if (level != null) {
            renderLevel(client, level, delta);
        }
        GuiRenderState state = new GuiRenderState();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(state,
                client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        if (level != null && !client.options.hideGui) {
            HudElementRegistry.render(graphics, delta);
        }
        if (client.screen != null) {
            client.screen.extractRenderStateWithTooltipAndSubtitles(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        new GuiRenderer(state).render(null);
    }

    /** The level's render stages, as the host runs them each frame: extraction, then submits and the render passes. */
    public static void renderLevel(Minecraft client, ClientLevel level, DeltaTracker delta) {
        Camera camera = client.gameRenderer.getMainCamera();
        camera.setup(level, client.player, false, false, delta.getGameTimeDeltaPartialTick(false));
        CameraRenderState cameraState = client.gameRenderer.getGameRenderState().levelRenderState.cameraRenderState;
        cameraState.viewRotationMatrix.rotation(new Quaternionf(camera.rotation()).conjugate());
        camera.getViewRotationProjectionMatrix(cameraState.projectionMatrix).rotate(camera.rotation());
        LevelExtractionContext extraction = new LevelExtractionContext() {
            @Override
            public ClientLevel level() {
                return level;
            }

            @Override
            public Camera camera() {
                return camera;
            }

            @Override
            public DeltaTracker deltaTracker() {
                return delta;
            }
        };
        LevelRenderEvents.END_EXTRACTION.invoker().endExtraction(extraction);
        int outline = client.getEntityRenderDispatcher().extractEntity(client.player, 0.0F).outlineColor();
        if (outline != 0) {
            FrameLog.record("world", "entity player outline #" + Integer.toHexString(outline));
        }
        SubmitNodeStorage submits = new SubmitNodeStorage();
        LevelRenderContext render = () -> submits;
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(render);
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(render);
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.invoker().beforeTranslucentTerrain(render);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(render);
        LevelRenderEvents.END_MAIN.invoker().endMain(render);
    }

    /** Presses and releases a key by its GLFW name (R, F12, ESCAPE...): the open screen gets it, else the key mappings. */
    private void key(String name) {
        int code = keyCode(name.toUpperCase(Locale.ROOT));
        if (client.screen != null) {
            client.screen.keyPressed(new KeyEvent(code, 0, 0));
        } else {
            KeyMapping.click(code, true);
            KeyMapping.click(code, false);
        }
    }

    private static int keyCode(String name) {
        if (name.length() == 1 && (Character.isLetterOrDigit(name.charAt(0)) || name.charAt(0) == ' ')) return name.charAt(0);
        // Function keys follow GLFW's codes, which start at 290, so F1 gives 290 and F12 gives
        // 301.
        if (name.matches("F([1-9]|1[0-9]|2[0-5])")) return 289 + Integer.parseInt(name.substring(1));
        return switch (name) {
            case "SPACE" -> 32;
            case "ESCAPE" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "HOME" -> 268;
            case "END" -> 269;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        withScreen(s -> s.mouseClicked(new MouseButtonEvent(x, y, button), false));
        withScreen(s -> s.mouseReleased(new MouseButtonEvent(x, y, button)));
    }

    private void drag(double x1, double y1, double x2, double y2) {
        withScreen(s -> s.mouseClicked(new MouseButtonEvent(x1, y1, 0), false));
        withScreen(s -> s.mouseDragged(new MouseButtonEvent(x2, y2, 0), x2 - x1, y2 - y1));
        withScreen(s -> s.mouseReleased(new MouseButtonEvent(x2, y2, 0)));
        mouseX = x2;
        mouseY = y2;
    }

    private void command(String text) throws CommandSyntaxException {
        FabricClientCommandSource source = new FabricClientCommandSource() { };
        commands.execute(text.startsWith("/") ? text.substring(1) : text, source);
    }

    private void open(String[] words) {
        switch (words.length > 1 ? words[1] : "") {
            case "chat" -> client.setScreen(new ChatScreen(client));
            case "container" -> {
                if (client.player == null) throw new IllegalStateException("join a world first");
                int rows = Integer.parseInt(words[3]);
                MenuType<ChestMenu> type = List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3,
                        MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6).get(rows - 1);
                ChestMenu menu = new ChestMenu(type, ++containerId, client.player.getInventory(),
                        new SimpleContainer(rows * 9), rows);
                client.player.containerMenu = menu;
                client.setScreen(new ContainerScreen(menu, Component.literal(words[2])));
            }
            case "none" -> client.setScreen(null);
            default -> throw new IllegalArgumentException("open chat | container <title> <rows> | none");
        }
    }

    private void withScreen(Consumer<Screen> action) {
        if (client.screen != null) action.accept(client.screen);
    }

    /** After each action: a newly opened (initialized) screen gets its Fabric screen events, and the log is printed. */
    private void afterAction() {
        if (client.screen != initialized) {
            initialized = client.screen;
            if (initialized != null) {
                ScreenEvents.afterInit(client, initialized, initialized.width, initialized.height);
            }
        }
        printLog();
    }

    private void printLog() {
        FrameLog.drain().forEach(out::println);
    }
}
