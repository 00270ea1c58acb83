// Stand-in for Minecraft's client (the host's part, not render-lib's): holds the game state the mod reads (options,
// window, font, screen, level, player, game mode, renderers and managers), runs queued tasks each tick, swaps screens
// like the game does, and can join a stand-in singleplayer world.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.util.Unit;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.GlyphStitcher;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Options options;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui = new Gui();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;

    private final Window window = new Window();
    private final RenderTarget mainRenderTarget;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final VanillaPackResources vanillaPackResources = new VanillaPackResources();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final BlockColors blockColors = new BlockColors();
    private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
    private final ModelManager modelManager;
    private final ItemModelResolver itemModelResolver;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private IntegratedServer singleplayerServer;
    private boolean running = true;

    private Minecraft() {
        instance = this;
        options = new Options(this);
        mainRenderTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), true);
        FontSet fontSet = new FontSet(new GlyphStitcher(textureManager, Identifier.withDefaultNamespace("default")));
        font = new Font(new Font.Provider() {
            @Override
            public GlyphSource glyphs(FontDescription description) {
                return fontSet.source(false);
            }

            @Override
            public EffectGlyph effect() {
                return fontSet.whiteGlyph();
            }
        });
        AtlasManager atlasManager = new AtlasManager(textureManager, options.mipmapLevels().get());
        modelManager = new ModelManager(blockColors, atlasManager, playerSkinRenderCache);
        itemModelResolver = new ItemModelResolver(modelManager);
        resourceManager.registerReloadListener(textureManager);
        resourceManager.registerReloadListener(atlasManager);
        resourceManager.registerReloadListener(modelManager);
    }

    /** The one client, made on first use. */
    public static synchronized Minecraft getInstance() {
        return instance != null ? instance : new Minecraft();
    }

    // --- the start's entry points -------------------------------------------------------------------------

    /** Enters a fresh singleplayer world: a client level, an integrated server sharing its blocks, the local player
     *  at (0.5, 64, 0.5) and its game mode. Closes any open screen, as the game does once the world is loaded. */
    public void joinStandInWorld() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        DimensionType overworld = new DimensionType(Optional.of(new WorldClock()));
        level = new ClientLevel(blocks, overworld);
        ServerLevel serverLevel = new ServerLevel(blocks, overworld);
        singleplayerServer = new IntegratedServer(serverLevel);
        player = new LocalPlayer(level);
        player.setPos(0.5, 64.0, 0.5);
        ServerPlayer serverPlayer = new ServerPlayer(serverLevel, player);
        serverPlayer.setPos(0.5, 64.0, 0.5);
        singleplayerServer.getPlayerList().add(player.getUUID(), serverPlayer);
        gameMode = new MultiPlayerGameMode();
        setScreen(null);
    }

    /** One client tick: runs queued tasks and the integrated server's tick, then ticks the level, player and screen. */
    public void tick() {
        runAllTasks();
        if (singleplayerServer != null) {
            singleplayerServer.tickServer();
        }
        if (level != null) {
            level.tick();
            player.tick();
        }
        if (screen != null) {
            screen.tick();
        }
    }

    /** Runs every task queued through execute(...), including tasks those tasks queue. */
    private void runAllTasks() {
        Runnable task;
        while ((task = pollTask()) != null) {
            task.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    // --- what the mod calls ----------------------------------------------------------------------------------

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    private synchronized Runnable pollTask() {
        return tasks.poll();
    }

    /** Removes the old screen, then sizes and builds the new one for the window's GUI-scaled size. */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Applies the GUI-scale option to the window and resizes the open screen, as the game does on a change. */
    public void resizeDisplay() {
        window.setGuiScale(options.guiScale().get());
        if (screen != null) {
            screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void stop() {
        running = false;
    }

    /** Reloads on the next tick: the manager's own listeners, then the mods' (Fabric adds those to the game's). */
    public CompletableFuture<Void> reloadResourcePacks() {
        return resourceManager.createReload(Runnable::run, this, CompletableFuture.completedFuture(Unit.INSTANCE),
                List.of(vanillaPackResources)).done().thenRun(() -> ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(resourceManager));
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ReloadableResourceManager getResourceManager() {
        return resourceManager;
    }

    public VanillaPackResources getVanillaPackResources() {
        return vanillaPackResources;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public PlayerSkinRenderCache playerSkinRenderCache() {
        return playerSkinRenderCache;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return modelManager.entityModels();
    }

    /** The loading overlay; the stand-in loads at once, so there never is one. */
    public Overlay getOverlay() {
        return null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }
}
