/*
 * Runs a client-side showcase of the rendering API. bootstrap runs once and registers the managed
 * HUD, applies the palette, adds three key mappings with a tick handler and puts the persistent
 * objects into one shared scene. A second end-of-tick handler builds a labeled gallery six blocks
 * in front of the player whenever the level instance changes. On every tick it then updates speed,
 * visibility, diagnostics and up to two entity outlines. Public getters and setters expose the
 * toggles, preset and atmosphere, and each setter pushes its change to the scene or HUD at once. A
 * per-frame render callback reads the volatile layout to draw one bobbing sphere.
 */
package com.lannonia.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.lannonia.Renderlib;
import com.lannonia.api.EntityOutlineStyle;
import com.lannonia.api.HudPlacementTheme;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibHud;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.RenderRegistration;
import com.lannonia.api.gui.GuiFont;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.ToastComponent;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.world.Arrow3D;
import com.lannonia.api.world.BlockHighlight3D;
import com.lannonia.api.world.Box3D;
import com.lannonia.api.world.Circle3D;
import com.lannonia.api.world.Cone3D;
import com.lannonia.api.world.Cylinder3D;
import com.lannonia.api.world.Decal3D;
import com.lannonia.api.world.Image3D;
import com.lannonia.api.world.InstanceBatch3D;
import com.lannonia.api.world.Line3D;
import com.lannonia.api.world.Model3D;
import com.lannonia.api.world.Plane3D;
import com.lannonia.api.world.Polyline3D;
import com.lannonia.api.world.Sphere3D;
import com.lannonia.api.world.Text3D;
import com.lannonia.api.world.Trail3D;
import com.lannonia.api.world.Waypoint3D;
import com.lannonia.api.world.WorldAnimation;
import com.lannonia.api.world.WorldBlendMode;
import com.lannonia.api.world.WorldCullMode;
import com.lannonia.api.world.WorldDepthMode;
import com.lannonia.api.world.WorldDistanceScaling;
import com.lannonia.api.world.WorldEffectStack;
import com.lannonia.api.world.WorldGradient;
import com.lannonia.api.world.WorldLighting;
import com.lannonia.api.world.WorldLineCap;
import com.lannonia.api.world.WorldLineJoin;
import com.lannonia.api.world.WorldLodGroup;
import com.lannonia.api.world.WorldMaterial;
import com.lannonia.api.world.WorldMesh;
import com.lannonia.api.world.WorldModel;
import com.lannonia.api.world.WorldModels;
import com.lannonia.api.world.WorldObject;
import com.lannonia.api.world.WorldPaint;
import com.lannonia.api.world.WorldParticleSystem;
import com.lannonia.api.world.WorldRenderCompatibilityReport;
import com.lannonia.api.world.WorldRenderStats;
import com.lannonia.api.world.WorldScene;
import com.lannonia.api.world.WorldStroke;
import com.lannonia.api.world.WorldTimeSource;
import com.lannonia.api.world.WorldTransform;
import com.lannonia.api.world.WorldWidthMode;
import com.lannonia.client.showcase.RenderlibShowcaseView;
import com.lannonia.client.showcase.ShowcaseFocusHud;
import com.lannonia.client.showcase.ShowcaseTelemetryHud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Reference demo for the RenderLib API.
 *
 * <p>It owns demo state and sample objects while RenderLib owns runtime lifecycles, input, layout,
 * and rendering.
 */
public final class RenderlibDemo {
    /**
     * Dedicated keybinding category for the example mod.
     */
    private static final KeyMapping.Category SHOWCASE_KEY_CATEGORY = KeyMapping.Category.register(Renderlib.id("showcase"));

    /**
     * Bold display face used for headings.
     */
    private static final GuiFont DISPLAY_FONT = GuiFont.ttf(Renderlib.id("roboto-condensed-bold.ttf"), 700);

    /**
     * Default UI and paragraph font.
     */
    private static final GuiFont BODY_FONT = GuiFont.ttf(Renderlib.id("noto-sans-regular.ttf"), 400);

    /**
     * Semibold monospace font.
     */
    private static final GuiFont MONO_FONT = GuiFont.ttf(Renderlib.id("ibm-plex-mono-semibold.ttf"), 600);

    /**
     * Retained 3D scene holding the showcase objects.
     */
    private static final WorldScene WORLD_SCENE = RenderLibWorld.createScene(Renderlib.id("showcase"));

    /**
     * Persistent gameplay objects retained for the lifetime of the client.
     */
    private static final Box3D BOX = new Box3D(2.5, 90.0, 4.5).size(1.0, 1.0, 1.0);
    /**
     * Like the box above, each persistent object starts at fixed world coordinates.
     * positionOriginalExamples moves all of them onto the front row of the gallery the first time
     * a level appears, and applyPalette restyles their materials, strokes and beam.
     */
    private static final BlockHighlight3D BLOCK_HIGHLIGHT = new BlockHighlight3D(new BlockPos(4, 89, 4));
    /**
     * Its fill material is fully transparent, so only the stroke that applyPalette assigns is
     * seen. styleBox also gives this box zero fill opacity and no glow.
     */
    private static final Box3D WIRE_BOX = new Box3D(6.5, 90.0, 4.5)
            .size(1.1, 1.1, 1.1)
            .material(WorldMaterial.builder().color(RenderColor.TRANSPARENT).build());
    /**
     * Headline and subtitle text. positionOriginalExamples replaces their strings when the gallery
     * is built, and styleText in applyPalette replaces their colors.
     */
    private static final Text3D TEXT = new Text3D(4.5, 92.35, 3.75)
            .text("HUD + GUI showcase")
            .scale(0.025f)
            .background(false);
    /**
     * Unlike TEXT, which keeps one fixed scale, this text carries a distance-scaling policy. The
     * distance-scaled gallery sample uses the same first two arguments but smaller last two.
     */
    private static final Text3D SCALING_TEXT = new Text3D(4.5, 91.85, 5.25)
            .text("Retained surfaces, monochrome finish")
            .distanceScaling(new WorldDistanceScaling(0.025f, 8.0f, 0.02f, 0.08f))
            .background(false);
    private static final Image3D IMAGE = new Image3D(2.5, 92.15, 4.5, Renderlib.id("icon.png"))
            .size(0.65f, 0.65f);
    /**
     * The beam set here is replaced twice. applyPalette sets a palette-colored beam whose opacity
     * follows atmosphere, and positionOriginalExamples sets a cyan one when the gallery is built,
     * so whichever of the two ran last decides the beam.
     */
    private static final Waypoint3D WAYPOINT = new Waypoint3D(4.5, 90.0, 6.7)
            .label(Component.literal("RenderLib Studio"))
            .image(Renderlib.id("icon.png"))
            .imageSize(0.45f, 0.45f)
            .beam(0.32f, 1024.0f, RenderColor.argb(0x3D55D6FF))
            .textBackground(false)
            .showDistance(true);

    /**
     * Labeled API gallery laid out in front of the player.
     */
    private static final List<WorldObject<?>> GALLERY_OBJECTS = new CopyOnWriteArrayList<>();
    /**
     * Every gallery object and label goes into one of these lists as well as into the scene, so
     * clearWorldGallery can close them and syncWorldObjectVisibility can toggle them.
     * Copy-on-write lists let a loop iterate while another call adds or clears without a
     * ConcurrentModificationException.
     */
    private static final List<Text3D> GALLERY_LABELS = new CopyOnWriteArrayList<>();
    /**
     * SIMPLE_MODEL serves the Model3D sample, every InstanceBatch3D handle and the far LOD level.
     * DETAILED_MODEL is used only as the near LOD level.
     */
    private static final WorldModel SIMPLE_MODEL = createTetrahedronModel();
    private static final WorldModel DETAILED_MODEL = createOctahedronModel();
    /**
     * Shared gallery colors. withOpacity derives translucent copies, which galleryMaterial detects
     * by their alpha and blends with ALPHA.
     */
    private static final RenderColor WORLD_CYAN = RenderColor.argb(0xFF55D6FF);
    private static final RenderColor WORLD_VIOLET = RenderColor.argb(0xFFA98BFF);
    private static final RenderColor WORLD_AMBER = RenderColor.argb(0xFFFFC857);
    private static final RenderColor WORLD_ROSE = RenderColor.argb(0xFFFF6F91);
    private static final RenderColor WORLD_MINT = RenderColor.argb(0xFF72E6B1);
    /**
     * Radius of the sky sun photosphere mesh.
     */
    private static final double SKY_SUN_RADIUS = 4.8;
    /**
     * Built during class initialization from SKY_SUN_RADIUS, which is a compile-time constant and
     * so already holds its value here. addSunspot uses the same radius to seat the spots on the
     * surface.
     */
    private static final WorldModel SKY_SUN_PHOTOSPHERE = createSunPhotosphereModel();
    private static final WorldModel SKY_SUNSPOT = createSunspotModel();
    /**
     * Base material for every gallery label. SEE_THROUGH depth keeps text readable when geometry
     * stands in front of it, and addGalleryLabel copies this material with only the color changed.
     */
    private static final WorldMaterial GALLERY_LABEL_MATERIAL = WorldMaterial.builder()
            .color(RenderColor.WHITE)
            .depthMode(WorldDepthMode.SEE_THROUGH)
            .blendMode(WorldBlendMode.ALPHA)
            .lighting(WorldLighting.FULL_BRIGHT)
            .build();

    /**
     * Demo-owned state and retained resources.
     */
    private static final Map<Integer, RenderRegistration> OUTLINE_REGISTRATIONS = new HashMap<>();
    /**
     * Parsed once at class load; demoProfileUuid hands out this same instance on every call.
     */
    private static final UUID DEMO_PROFILE_UUID = UUID.fromString("2dae3394-b87d-40c1-a6ca-c71b99eeaf1c");

    /**
     * Handles returned by the HUD and world registration calls. The null check in bootstrap keeps
     * the managed HUD from being registered a second time.
     */
    private static RenderRegistration managedHudRegistration;
    private static RenderRegistration immediateWorldRegistration;
    /**
     * Null until registerInput runs. The tick handler checks the showcase key before doing
     * anything, and checks the other two keys before each of their drain loops.
     */
    private static KeyMapping openShowcaseKey;
    private static KeyMapping openHudPlacementKey;
    private static KeyMapping hudToastKey;

    /**
     * Mutable demo state that the HUD widgets and showcase view read through the public getters.
     * resetDefaults restores these initial values, but not the counters or the last position.
     */
    private static ShowcasePreset preset = ShowcasePreset.AURORA;
    private static boolean boxEnabled = true;
    private static boolean blockHighlightEnabled = true;
    private static boolean wireBoxEnabled = true;
    private static boolean textEnabled = true;
    private static boolean waypointEnabled = true;
    private static boolean outlinesEnabled = true;
    private static boolean telemetryHudVisible = true;
    private static boolean focusHudVisible = true;
    /**
     * The setter keeps this in [0, 1] through clamp01, and applyPalette uses it as the lerp amount
     * for fill, line and beam opacity.
     */
    private static double atmosphere = 0.72;
    /**
     * Derived each tick from player movement. Whenever no player or level exists, all three
     * numbers reset to zero and the position to null.
     */
    private static double playerSpeedBlocksPerSecond;
    private static int nearbyLivingEntityCount;
    private static int highlightedEntityCount;
    private static Vec3 lastPlayerPosition;
    /**
     * Initialized at class load and reset in bootstrap, so once bootstrap has run elapsedSeconds
     * counts from bootstrap.
     */
    private static long showcaseStartNanos = System.nanoTime();
    /**
     * Colors for the nearest and second-nearest outlined entity; applyPalette replaces them for
     * each preset.
     */
    private static RenderColor primaryOutlineColor = RenderColor.argb(0xFF55D6FF);
    private static RenderColor secondaryOutlineColor = RenderColor.argb(0xFFA98BFF);
    /**
     * bootstrapped makes bootstrap run once. autoOpened becomes true only after an automatic open
     * actually left the view open.
     */
    private static boolean bootstrapped;
    private static boolean autoOpened;
    /**
     * Volatile because the immediate render callback reads them outside the tick handler that
     * writes them. The layout is null until the first level appears, and again while the gallery
     * is rebuilt.
     */
    private static volatile boolean galleryExamplesVisible;
    private static volatile GalleryLayout galleryLayout;
    /**
     * Compared by identity each tick; a different ClientLevel instance, as after a rejoin,
     * triggers a full gallery rebuild.
     */
    private static ClientLevel galleryLevel;
    /**
     * Labels that updateWorldGalleryDiagnostics rewrites every tick. They are null outside a built
     * gallery, which makes that method return early.
     */
    private static Text3D compatibilityStatus;
    private static Text3D statisticsStatus;

    /**
     * SHOWCASE_HUD below adds the elements of these widgets, so they must be created first; static
     * initializers run in textual order.
     */
    private static final ShowcaseTelemetryHud TELEMETRY_HUD = new ShowcaseTelemetryHud();
    private static final ShowcaseFocusHud FOCUS_HUD = new ShowcaseFocusHud();
    private static final RenderlibShowcaseView SHOWCASE_VIEW = new RenderlibShowcaseView();

    /**
     * Mod-owned HUD layout managed by RenderLib, with placement editing.
     */
    private static final ManagedHudLayout SHOWCASE_HUD = new ManagedHudLayout("render-lib")
            .addElement(TELEMETRY_HUD.element())
            .addElement(FOCUS_HUD.element())
            .placementTheme(new HudPlacementTheme());

    /**
     * Private so the class is used only through its static members.
     */
    private RenderlibDemo() {
    }

    /**
     * Starts the demo: managed HUD, keybinds and world examples.
     */
    public static void bootstrap() {
        // Guards against double registration; without it a second call would register another set
        // of key mappings and tick handlers.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        showcaseStartNanos = System.nanoTime();
        SHOWCASE_VIEW.devtoolsEnabled(true);
        if (managedHudRegistration == null) {
            managedHudRegistration = RenderLibHud.register(SHOWCASE_HUD);
        }
        // The palette is applied before input and world registration, so the persistent objects
        // carry their colors before they join the scene and before the first tick builds the
        // gallery.
        applyPalette();
        syncHudWidgets();
        registerInput();
        registerWorldExamples();
    }

    /**
     * Returns the visual palette currently applied to the 3D examples.
     *
     * @return selected preset, never {@code null}
     */
    public static ShowcasePreset preset() {
        // Falls back to AURORA if the field is null. Both setters already replace null, so this is
        // a second guard for readers.
        return preset == null ? ShowcasePreset.AURORA : preset;
    }

    /**
     * The font getters hand the same static instances to the showcase screens and to
     * buildDemoToast.
     */
    public static GuiFont demoFont() {
        return BODY_FONT;
    }

    public static GuiFont displayFont() {
        return DISPLAY_FONT;
    }

    public static GuiFont monoFont() {
        return MONO_FONT;
    }

    public static String presetLabel() {
        return preset().label();
    }

    /**
     * Returns the fixed player identity used by the showcase.
     *
     * @return demo profile UUID
     */
    public static UUID demoProfileUuid() {
        return DEMO_PROFILE_UUID;
    }

    /**
     * Returns the demo's normalized atmosphere value.
     *
     * @return atmosphere in {@code [0, 1]}
     */
    public static double atmosphere() {
        return atmosphere;
    }

    /**
     * Returns seconds since the demo was initialized.
     *
     * @return elapsed showcase time in seconds
     */
    public static double elapsedSeconds() {
        // The nanosecond difference is scaled to seconds; a difference of 2,500,000,000 ns gives
        // 2.5.
        return (System.nanoTime() - showcaseStartNanos) / 1_000_000_000.0;
    }

    public static int activeWorldFeatureCount() {
        // Counts the six world toggles, so the result ranges from 0 to 6. The gallery has no
        // toggle of its own and is not counted.
        int count = 0;
        if (boxEnabled) {
            count++;
        }
        if (blockHighlightEnabled) {
            count++;
        }
        if (wireBoxEnabled) {
            count++;
        }
        if (textEnabled) {
            count++;
        }
        if (waypointEnabled) {
            count++;
        }
        if (outlinesEnabled) {
            count++;
        }
        return count;
    }

    public static int activeHudWidgetCount() {
        // Ranges from 0 to 2, one for each visible HUD widget.
        int count = 0;
        if (telemetryHudVisible) {
            count++;
        }
        if (focusHudVisible) {
            count++;
        }
        return count;
    }

    public static int nearbyLivingEntityCount() {
        // These counters are written only by the world tick handler and are read here without
        // synchronization.
        return nearbyLivingEntityCount;
    }

    public static int highlightedEntityCount() {
        return highlightedEntityCount;
    }

    public static double playerSpeedBlocksPerSecond() {
        return playerSpeedBlocksPerSecond;
    }

    public static boolean boxEnabled() {
        return boxEnabled;
    }

    public static boolean blockHighlightEnabled() {
        return blockHighlightEnabled;
    }

    public static boolean wireBoxEnabled() {
        return wireBoxEnabled;
    }

    public static boolean textEnabled() {
        return textEnabled;
    }

    public static boolean waypointEnabled() {
        return waypointEnabled;
    }

    public static boolean outlinesEnabled() {
        return outlinesEnabled;
    }

    public static boolean telemetryHudVisible() {
        return telemetryHudVisible;
    }

    public static boolean focusHudVisible() {
        return focusHudVisible;
    }

    public static String playerCoordinateLabel() {
        // Returns "--" when there is no player. Locale.ROOT keeps the decimal separator a dot
        // whatever the system locale, giving for example "12.3 / 64.0 / -5.5".
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return "--";
        }
        return String.format(Locale.ROOT, "%.1f / %.1f / %.1f", player.getX(), player.getY(), player.getZ());
    }

    public static String timeLabel() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return "--";
        }
        // Day time counts ticks; the remainder by 24000 reduces it to a single day.
        long dayTime = client.level.getDayTime() % 24000L;
        // Tick 0 of the day maps to 06:00, hence the +6 hours modulo 24, and 1000 ticks make one
        // hour. For dayTime 1500, hours are (1 + 6) % 24 = 7 and minutes 500 * 60 / 1000 = 30,
        // giving "07:30". dayTime 18000 gives "00:00".
        int hours = (int) ((dayTime / 1000L + 6L) % 24L);
        int minutes = (int) ((dayTime % 1000L) * 60L / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d", hours, minutes);
    }

    /**
     * Applies a named palette to the 3D demo objects.
     *
     * @param preset new palette
     */
    public static void preset(ShowcasePreset preset) {
        // Null resets to AURORA. The palette is reapplied at once, so the persistent objects and
        // outline colors follow the new preset.
        RenderlibDemo.preset = preset == null ? ShowcasePreset.AURORA : preset;
        applyPalette();
    }

    /**
     * Sets how vivid the demo world objects appear.
     *
     * @param atmosphere normalized atmosphere in {@code [0, 1]}
     */
    public static void atmosphere(double atmosphere) {
        // Clamped before storing, so 1.4 becomes 1.0 and -0.2 becomes 0.0; the opacities are then
        // recomputed.
        RenderlibDemo.atmosphere = clamp01(atmosphere);
        applyPalette();
    }

    public static void boxEnabled(boolean enabled) {
        // Each toggle setter pushes visibility right away. With no world loaded, worldAvailable is
        // false and everything is hidden; the next tick that has a world applies the stored flag.
        boxEnabled = enabled;
        syncWorldObjectVisibility(worldAvailable());
    }

    public static void blockHighlightEnabled(boolean enabled) {
        blockHighlightEnabled = enabled;
        syncWorldObjectVisibility(worldAvailable());
    }

    public static void wireBoxEnabled(boolean enabled) {
        wireBoxEnabled = enabled;
        syncWorldObjectVisibility(worldAvailable());
    }

    public static void textEnabled(boolean enabled) {
        textEnabled = enabled;
        syncWorldObjectVisibility(worldAvailable());
    }

    public static void waypointEnabled(boolean enabled) {
        waypointEnabled = enabled;
        syncWorldObjectVisibility(worldAvailable());
    }

    /**
     * Enables or disables the entity-outline demonstration.
     *
     * @param enabled {@code true} to highlight nearby living entities
     */
    public static void outlinesEnabled(boolean enabled) {
        outlinesEnabled = enabled;
        // Disabling closes every outline registration now. Enabling does nothing here, and the
        // outlines return on the next tick through updateOutlineDemo.
        if (!enabled) {
            clearOutlineDemo();
        }
    }

    public static void telemetryHudVisible(boolean visible) {
        // Only the visibility of the HUD element changes; the widgets keep refreshing every tick
        // either way.
        telemetryHudVisible = visible;
        syncHudWidgets();
    }

    public static void focusHudVisible(boolean visible) {
        focusHudVisible = visible;
        syncHudWidgets();
    }

    /**
     * Restores the curated default state that appears on a clean launch.
     */
    public static void resetDefaults() {
        // Fields are reset first, then the palette, HUD and world visibility, so each sync step
        // sees the restored values.
        preset = ShowcasePreset.AURORA;
        atmosphere = 0.72;
        boxEnabled = true;
        blockHighlightEnabled = true;
        wireBoxEnabled = true;
        textEnabled = true;
        waypointEnabled = true;
        outlinesEnabled = true;
        telemetryHudVisible = true;
        focusHudVisible = true;
        applyPalette();
        syncHudWidgets();
        syncWorldObjectVisibility(worldAvailable());
    }

    /**
     * Opens RenderLib's edit-mode placement screen for the demo's managed HUD.
     */
    public static void openHudPlacementScreen() {
        // The U key handler calls this same method, so the keybind and the showcase screens open
        // one placement editor.
        SHOWCASE_HUD.openPlacementScreen();
    }

    /**
     * Registers gameplay keybinds and the client tick that handles them.
     */
    private static void registerInput() {
        // Three key mappings in the demo's category, defaulting to R, Y and U; the translation
        // keys name them in the controls screen.
        openShowcaseKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.render-lib.open_showcase",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_R,
                SHOWCASE_KEY_CATEGORY
        ));
        hudToastKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.render-lib.hud_toast",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_Y,
                SHOWCASE_KEY_CATEGORY
        ));
        openHudPlacementKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.render-lib.edit_hud_layout",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_U,
                SHOWCASE_KEY_CATEGORY
        ));

        // Runs after every client tick and drains each queued press with consumeClick, so several
        // presses within one tick each trigger their action.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (openShowcaseKey == null) {
                return;
            }
            // Auto-open is tried before the keys are handled, on every tick until it succeeds.
            tryAutoOpen(client);
            while (openShowcaseKey.consumeClick()) {
                SHOWCASE_VIEW.open();
            }
            while (openHudPlacementKey != null && openHudPlacementKey.consumeClick()) {
                openHudPlacementScreen();
            }
            while (hudToastKey != null && hudToastKey.consumeClick()) {
                // Builds a fresh toast for each press. The two integers are the packed ARGB
                // background and border colors that buildDemoToast expects.
                RenderLibHud.showToast(buildDemoToast(
                        "Gameplay HUD toast",
                        "Triggered directly from gameplay with the Y key.",
                        0x72F7FBFF,
                        0xC8FFFFFF
                ));
            }
        });
    }

    private static void tryAutoOpen(Minecraft client) {
        // Proceeds only while no auto-open has succeeded, only when the system property read by
        // Boolean.getBoolean is "true" ignoring case, and only once a level exists.
        if (autoOpened || !Boolean.getBoolean("renderlib.demo.autopen") || client.level == null) {
            return;
        }
        SHOWCASE_VIEW.open();
        // Set from isOpen rather than to true, so if opening did not take effect the next tick
        // tries again.
        autoOpened = SHOWCASE_VIEW.isOpen();
    }

    /**
     * Builds a styled RenderLib retained component used by the HUD toast example.
     *
     * @param title toast heading
     * @param body toast description
     * @param backgroundColor packed ARGB background
     * @param borderColor packed ARGB border
     * @return configured retained toast component
     */
    public static ToastComponent buildDemoToast(String title, String body, int backgroundColor, int borderColor) {
        // The border radius and the inset clip path share the same 18-pixel radius, so the
        // backdrop filters stay inside the rounded shape that the border draws.
        ToastComponent toast = new ToastComponent();
        toast.backgroundColor(RenderColor.argb(backgroundColor));
        toast.borderColor(RenderColor.argb(borderColor));
        toast.borderWidth(1.0f);
        toast.cornerRadius(18.0f);
        toast.clipPath(GuiClipPath.inset(0.0f, 0.0f, 0.0f, 0.0f, 18.0f));
        toast.backdropFilters(GuiFilterChain.of(
                GuiFilter.blur(16.0f),
                GuiFilter.saturate(1.16f),
                GuiFilter.brightness(1.05f)
        ));

        // Children are added in order, title above body. Both use the body font with shadows off,
        // and only the body sets a width of 320.
        toast.add(new TextComponent()
                .font(demoFont())
                .text(title)
                .textScalePixels(16.0f)
                .color(RenderColor.argb(0xFF14243A))
                .shadow(false));
        toast.add(new TextComponent()
                .font(demoFont())
                .width(320.0f)
                .text(body)
                .textScalePixels(12.0f)
                .color(RenderColor.argb(0xE0364B63))
                .shadow(false));
        return toast;
    }

    private static void registerWorldExamples() {
        // The seven persistent objects join the scene once, at bootstrap. clearWorldGallery never
        // closes them; they are only moved and hidden.
        WORLD_SCENE.add(BOX);
        WORLD_SCENE.add(BLOCK_HIGHLIGHT);
        WORLD_SCENE.add(WIRE_BOX);
        WORLD_SCENE.add(TEXT);
        WORLD_SCENE.add(SCALING_TEXT);
        WORLD_SCENE.add(IMAGE);
        WORLD_SCENE.add(WAYPOINT);

        // Immediate drawing runs per frame through the context. The layout is read once into a
        // local, so a rebuild that nulls the field mid-frame cannot cause a null dereference.
        immediateWorldRegistration = RenderLibWorld.register(context -> {
            GalleryLayout layout = galleryLayout;
            if (layout == null || !galleryExamplesVisible) {
                return;
            }
            // bob swings between 0 and 0.36 with game time, as 0.18 plus sin times 0.18. At sin =
            // 1 the sphere centre sits at height 0.72 + 0.36 = 1.08.
            double bob = 0.18 + Math.sin(context.gameSeconds() * 2.2) * 0.18;
            // Horizontal 7.2 and depth 39.5 put the sphere under the "WorldRenderer · immediate
            // commands" label that buildAnimationAndDiagnosticsGallery adds.
            Vec3 center = layout.point(7.2, 0.72 + bob, 39.5);
            WorldMaterial material = galleryMaterial(WORLD_CYAN, WorldDepthMode.TEST_WRITE);
            context.sphere(center, 0.42, material);
            context.line(center.add(-0.72, -0.52, 0.0), center.add(0.72, -0.52, 0.0),
                    WorldStroke.pixels(3.0f, WORLD_MINT), material);
        });

        // This second end-of-tick handler owns all per-tick world work. With no player or level it
        // zeroes the telemetry, hides the persistent and gallery objects and closes the outlines,
        // but it keeps the gallery objects for when a level returns.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Player player = client.player;
            if (player == null || client.level == null) {
                playerSpeedBlocksPerSecond = 0.0;
                nearbyLivingEntityCount = 0;
                highlightedEntityCount = 0;
                lastPlayerPosition = null;
                syncWorldObjectVisibility(false);
                clearOutlineDemo();
                TELEMETRY_HUD.refresh();
                FOCUS_HUD.refresh();
                return;
            }
            // Rebuilding comes before the visibility sync so the new objects get their visibility
            // in the same tick. The builders call requireGalleryLayout, which needs galleryLayout
            // set first.
            if (galleryLevel != client.level || galleryLayout == null) {
                initializeWorldGallery(client.level, player);
            }
            updatePlayerSpeed(player);
            syncWorldObjectVisibility(true);
            updateWorldGalleryDiagnostics();
            updateOutlineDemo(client, player);
            TELEMETRY_HUD.refresh();
            FOCUS_HUD.refresh();
        });
    }

    /**
     * Creates the labeled 3D example sheet. It is rebuilt for each level so every retained object is
     * positioned in front of the player who launched or rejoined the showcase.
     */
    private static void initializeWorldGallery(ClientLevel level, Player player) {
        // Closes the previous gallery first, so objects from an old level never pile up in the
        // scene.
        clearWorldGallery();
        Vec3 look = player.getLookAngle();
        // Only the horizontal part of the look direction is kept, so the gallery stands level even
        // when the player looks up or down.
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves almost no horizontal component. The threshold then
        // falls back to +Z instead of normalizing a near-zero vector.
        if (forward.lengthSqr() < 1.0E-6) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.normalize();
        }
        // Right is forward turned a quarter turn about Y; for forward (0, 0, 1) it is (-1, 0, 0).
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        // The origin lies six blocks ahead of the player's feet, and every gallery point is
        // measured from it.
        galleryLayout = new GalleryLayout(player.position().add(forward.scale(6.0)), right, forward);
        // Stored so the tick handler can spot a level change.
        galleryLevel = level;

        // The builders run after the layout exists. They place rows at increasing depth, from 4.5
        // to 39.5 in steps of 5, and then the sun beyond them at depth 44.
        positionOriginalExamples();
        buildPrimitiveGallery();
        buildAssetGallery();
        buildEngineGallery();
        buildEffectGallery();
        buildMaterialGallery();
        buildStrokeGallery();
        buildAnimationAndDiagnosticsGallery();
        buildSkyGallery();
        Renderlib.LOGGER.info("Built labeled RenderLib 3D gallery in front of the player at {}", galleryLayout.origin());
    }

    private static void clearWorldGallery() {
        // The immediate sphere is hidden and the layout nulled before anything is closed, so the
        // render callback stops using a gallery that is being torn down.
        galleryExamplesVisible = false;
        galleryLayout = null;
        for (WorldObject<?> object : GALLERY_OBJECTS) {
            object.close();
        }
        for (Text3D label : GALLERY_LABELS) {
            label.close();
        }
        // The lists are cleared only after every entry is closed. The diagnostics labels are among
        // the closed labels, so their references are dropped as well.
        GALLERY_OBJECTS.clear();
        GALLERY_LABELS.clear();
        compatibilityStatus = null;
        statisticsStatus = null;
    }

    private static void positionOriginalExamples() {
        GalleryLayout layout = requireGalleryLayout();
        // The seven persistent samples form the row at depth 0, spaced 3.2 apart from -6.4 to 6.4
        // like the gallery columns. The two texts float above the middle at depth -0.8, slightly
        // toward the player.
        BOX.position(layout.point(-6.4, 0.65, 0.0));
        // BlockPos.containing floors the point to the block it lies in, so the highlight snaps to
        // the grid.
        BLOCK_HIGHLIGHT.blockPos(BlockPos.containing(layout.point(-3.2, 0.1, 0.0)));
        WIRE_BOX.position(layout.point(0.0, 0.65, 0.0));
        IMAGE.position(layout.point(3.2, 0.9, 0.0));
        WAYPOINT.position(layout.point(6.4, 0.05, 0.0))
                .beam(0.32f, 1024.0f, WORLD_CYAN.withOpacity(0.24f));
        TEXT.position(layout.point(0.0, 3.05, -0.8)).text("RenderLib · complete 3D gallery");
        SCALING_TEXT.position(layout.point(0.0, 2.55, -0.8))
                .text("Every sample is labeled · renderer fallbacks remain active");
    }

    private static void buildPrimitiveGallery() {
        // Every build method follows one pattern. It picks a row depth, adds a section label 1.55
        // in front of that row, then places samples in the columns given by cellX, each with its
        // label about a block above.
        double z = 4.5;
        addSectionLabel("PATHS / PRIMITIVES", z);
        // The gradient runs along x from -0.9 to 0.9, the same span as the line below, and the
        // disc material further down reuses it.
        WorldGradient pathGradient = WorldGradient.linear(new Vec3(-0.9, 0.0, 0.0), new Vec3(0.9, 0.0, 0.0),
                new WorldGradient.Stop(0.0f, WORLD_CYAN), new WorldGradient.Stop(1.0f, WORLD_ROSE));
        WorldStroke dashedGradient = new WorldStroke(WorldPaint.gradient(pathGradient), 4.0f,
                WorldWidthMode.PIXELS, WorldLineJoin.ROUND, WorldLineCap.ROUND, new float[]{10.0f, 6.0f}, 0.0f);

        Vec3 lineCenter = galleryPoint(cellX(0), 0.72, z);
        addGalleryExample(new Line3D(new Vec3(-0.9, 0.0, 0.0), new Vec3(0.9, 0.0, 0.0))
                .position(lineCenter).stroke(dashedGradient)
                .material(galleryMaterial(WORLD_CYAN, WorldDepthMode.TEST_WRITE)), "Line3D · dashed gradient", lineCenter.add(0.0, 1.05, 0.0));

        Vec3 polylineCenter = galleryPoint(cellX(1), 0.72, z);
        addGalleryExample(new Polyline3D(List.of(new Vec3(-0.9, -0.3, 0.0), new Vec3(-0.25, 0.35, 0.0),
                new Vec3(0.35, -0.15, 0.0), new Vec3(0.9, 0.35, 0.0))).position(polylineCenter)
                .stroke(WorldStroke.pixels(4.0f, WORLD_VIOLET).withJoin(WorldLineJoin.ROUND)),
                "Polyline3D · ROUND join", polylineCenter.add(0.0, 1.05, 0.0));

        Vec3 arrowCenter = galleryPoint(cellX(2), 0.72, z);
        addGalleryExample(new Arrow3D(new Vec3(-0.85, -0.25, 0.0), new Vec3(0.85, 0.3, 0.0))
                .position(arrowCenter).stroke(WorldStroke.world(0.065f, WORLD_AMBER)).head(0.34f, 0.16f),
                "Arrow3D", arrowCenter.add(0.0, 1.05, 0.0));

        // Flat samples such as discs and planes sit near the floor, at height 0.12 to 0.13, so
        // their labels are raised 1.65 instead of 1.05.
        Vec3 discCenter = galleryPoint(cellX(3), 0.12, z);
        WorldMaterial gradientMaterial = WorldMaterial.builder()
                .paint(WorldPaint.gradient(pathGradient)).lighting(WorldLighting.FULL_BRIGHT).build();
        addGalleryExample(new Circle3D(discCenter, 0.62).disc().material(gradientMaterial),
                "Circle3D · DISC", discCenter.add(0.0, 1.65, 0.0));

        Vec3 ringCenter = galleryPoint(cellX(4), 0.12, z);
        addGalleryExample(new Circle3D(ringCenter, 0.64).ring(0.40)
                .material(galleryMaterial(WORLD_MINT, WorldDepthMode.TEST_WRITE)),
                "Circle3D · RING", ringCenter.add(0.0, 1.65, 0.0));

        Vec3 arcCenter = galleryPoint(cellX(5), 0.12, z);
        addGalleryExample(new Circle3D(arcCenter, 0.66).arc(-Math.PI * 0.2, Math.PI * 1.45)
                .stroke(WorldStroke.world(0.11f, WORLD_ROSE)).material(galleryMaterial(WORLD_ROSE, WorldDepthMode.TEST_WRITE)),
                "Circle3D · ARC", arcCenter.add(0.0, 1.65, 0.0));

        Vec3 sphereCenter = galleryPoint(cellX(6), 0.72, z);
        addGalleryExample(new Sphere3D(sphereCenter, 0.62).segments(18, 28)
                .material(galleryMaterial(WORLD_CYAN, WorldDepthMode.TEST_WRITE)),
                "Sphere3D", sphereCenter.add(0.0, 1.05, 0.0));

        Vec3 boxCenter = galleryPoint(cellX(7), 0.72, z);
        // Violet at 0.72 opacity makes galleryMaterial choose ALPHA blending, with a white 2-pixel
        // stroke over the fill.
        addGalleryExample(new Box3D(boxCenter, new Vec3(1.1, 1.1, 1.1))
                .material(galleryMaterial(WORLD_VIOLET.withOpacity(0.72f), WorldDepthMode.TEST_ONLY))
                .stroke(WorldStroke.pixels(2.0f, RenderColor.WHITE)),
                "Box3D · fill + stroke", boxCenter.add(0.0, 1.05, 0.0));

        Vec3 planeCenter = galleryPoint(cellX(8), 0.13, z);
        addGalleryExample(new Plane3D(planeCenter, 1.25, 1.25)
                .material(galleryMaterial(WORLD_AMBER, WorldDepthMode.TEST_WRITE)),
                "Plane3D · local XZ", planeCenter.add(0.0, 1.65, 0.0));
    }

    private static void buildAssetGallery() {
        double z = 9.5;
        addSectionLabel("SOLIDS / LABELS / ASSETS", z);
        Vec3 cylinderCenter = galleryPoint(cellX(0), 0.72, z);
        addGalleryExample(new Cylinder3D(cylinderCenter, 0.52, 1.25).segments(28)
                .material(galleryMaterial(WORLD_CYAN, WorldDepthMode.TEST_WRITE)), "Cylinder3D · capped", cylinderCenter.add(0.0, 1.10, 0.0));
        Vec3 coneCenter = galleryPoint(cellX(1), 0.72, z);
        addGalleryExample(new Cone3D(coneCenter, 0.58, 1.30).segments(28)
                .material(galleryMaterial(WORLD_AMBER, WorldDepthMode.TEST_WRITE)), "Cone3D · capped", coneCenter.add(0.0, 1.10, 0.0));

        Vec3 textCenter = galleryPoint(cellX(2), 0.84, z);
        addGalleryExample(new Text3D(textCenter).text("Hello, world").scale(0.022f).background(true)
                .material(GALLERY_LABEL_MATERIAL), "Text3D · fixed scale", textCenter.add(0.0, 0.72, 0.0));

        Vec3 imageCenter = galleryPoint(cellX(3), 0.82, z);
        addGalleryExample(new Image3D(imageCenter, Renderlib.id("icon.png")).size(1.05f, 1.05f)
                .material(galleryMaterial(RenderColor.WHITE, WorldDepthMode.TEST_ONLY)),
                "Image3D · billboard", imageCenter.add(0.0, 1.08, 0.0));

        Vec3 waypointCenter = galleryPoint(cellX(4), 0.08, z);
        addGalleryExample(new Waypoint3D().position(waypointCenter).label("Waypoint3D")
                .image(Renderlib.id("icon.png")).imageSize(0.48f, 0.48f)
                .beam(0.32f, 1024.0f, WORLD_VIOLET.withOpacity(0.24f)).textBackground(true).showDistance(true)
                .material(galleryMaterial(RenderColor.WHITE, WorldDepthMode.SEE_THROUGH)),
                "Waypoint3D · native beacon beam", waypointCenter.add(0.0, 2.65, 0.0));

        Vec3 highlightCenter = galleryPoint(cellX(5), 0.05, z);
        BlockHighlight3D highlight = new BlockHighlight3D(BlockPos.containing(highlightCenter))
                .padding(0.04).material(galleryMaterial(WORLD_ROSE.withOpacity(0.28f), WorldDepthMode.TEST_ONLY))
                .stroke(WorldStroke.pixels(3.0f, WORLD_ROSE));
        addGalleryExample(highlight, "BlockHighlight3D", highlightCenter.add(0.0, 1.65, 0.0));

        Vec3 trailCenter = galleryPoint(cellX(6), 0.72, z);
        Trail3D trail = new Trail3D(24).position(trailCenter)
                .stroke(WorldStroke.world(0.09f, WORLD_MINT))
                .material(galleryMaterial(WORLD_MINT, WorldDepthMode.TEST_WRITE));
        // Adds twelve points, half the 24 passed to the constructor; x steps by 0.17 from -0.95 to
        // 0.92.
        for (int index = 0; index < 12; index++) {
            double x = -0.95 + index * 0.17;
            trail.addPoint(new Vec3(x, Math.sin(index * 0.72) * 0.34, Math.cos(index * 0.44) * 0.18));
        }
        addGalleryExample(trail, "Trail3D · bounded ring", trailCenter.add(0.0, 1.10, 0.0));

        Vec3 decalCenter = galleryPoint(cellX(7), 0.10, z);
        addGalleryExample(new Decal3D(Renderlib.id("icon.png")).position(decalCenter).size(1.20f, 1.20f, 0.24f)
                .material(galleryMaterial(RenderColor.WHITE, WorldDepthMode.TEST_ONLY)),
                "Decal3D · projected / plane", decalCenter.add(0.0, 1.65, 0.0));

        Vec3 modelCenter = galleryPoint(cellX(8), 0.72, z);
        addGalleryExample(new Model3D(SIMPLE_MODEL).position(modelCenter)
                .material(galleryMaterial(WORLD_AMBER, WorldDepthMode.TEST_WRITE)),
                "Model3D · WorldMesh.Builder", modelCenter.add(0.0, 1.15, 0.0));
    }

    private static void buildEngineGallery() {
        double z = 14.5;
        addSectionLabel("MODELS / SYSTEMS", z);
        // Column 0 of this row is left empty; the samples start at column 1.
        Vec3 objCenter = galleryPoint(cellX(1), 0.72, z);
        addGalleryExample(new Model3D(WorldModels.obj(Renderlib.id("models/smoke.obj"))).position(objCenter)
                .material(galleryMaterial(RenderColor.WHITE, WorldDepthMode.TEST_WRITE)),
                "Model3D · async OBJ / MTL", objCenter.add(0.0, 1.20, 0.0));

        Vec3 instanceCenter = galleryPoint(cellX(2), 0.62, z);
        InstanceBatch3D instances = new InstanceBatch3D(SIMPLE_MODEL)
                .material(galleryMaterial(RenderColor.WHITE, WorldDepthMode.TEST_WRITE));
        // Five handles spaced 0.44 apart, from -0.88 to 0.88 along x, with a sine vertical offset
        // and alternating cyan and violet. The last two arguments step as 0, 0.25, …, 1.0 and from
        // 5000 to 5004.
        for (int index = 0; index < 5; index++) {
            Vec3 position = instanceCenter.add(-0.88 + index * 0.44, Math.sin(index * 0.9) * 0.22, 0.0);
            instances.add(WorldTransform.at(position.x, position.y, position.z).withScale(0.32),
                    index % 2 == 0 ? WORLD_CYAN : WORLD_VIOLET, index / 4.0f, 5000L + index);
        }
        addGalleryExample(instances, "InstanceBatch3D · 5 handles", instanceCenter.add(0.0, 1.18, 0.0));

        Vec3 lodCenter = galleryPoint(cellX(3), 0.72, z);
        // The levels are given with the detailed model first, and the gallery's SIMPLE_MODEL
        // serves as the second level.
        addGalleryExample(new WorldLodGroup().level(18.0, DETAILED_MODEL).level(96.0, SIMPLE_MODEL)
                .hysteresis(0.12).position(lodCenter), "WorldLodGroup · 2 levels", lodCenter.add(0.0, 1.16, 0.0));

        Vec3 particleCenter = galleryPoint(cellX(4), 0.35, z);
        WorldParticleSystem particles = new WorldParticleSystem(64).position(particleCenter)
                .acceleration(Vec3.ZERO).soft(true).material(galleryMaterial(WORLD_CYAN, WorldDepthMode.TEST_ONLY));
        // Eighteen spawns spaced 20 degrees apart around an ellipse with radii 0.62 and 0.28, the
        // height rising and falling twice per turn. The count stays below the 64 passed to the
        // constructor.
        for (int index = 0; index < 18; index++) {
            double angle = Math.PI * 2.0 * index / 18.0;
            particles.spawn(new WorldParticleSystem.Spawn(
                    new Vec3(Math.cos(angle) * 0.62, 0.55 + Math.sin(angle * 2.0) * 0.28, Math.sin(angle) * 0.28),
                    Vec3.ZERO, 3600.0f, 0.15f, index % 2 == 0 ? WORLD_CYAN.withOpacity(0.86f) : WORLD_VIOLET.withOpacity(0.86f), 0L));
        }
        addGalleryExample(particles, "WorldParticleSystem · soft fallback", particleCenter.add(0.0, 1.55, 0.0));

        Vec3 distanceTextCenter = galleryPoint(cellX(5), 0.86, z);
        addGalleryExample(new Text3D(distanceTextCenter).text("Distance scaled")
                .distanceScaling(new WorldDistanceScaling(0.025f, 8.0f, 0.017f, 0.070f)).background(true)
                .material(GALLERY_LABEL_MATERIAL), "Text3D · distance policy", distanceTextCenter.add(0.0, 0.72, 0.0));

        Vec3 pickableCenter = galleryPoint(cellX(6), 0.72, z);
        addGalleryExample(new Sphere3D(pickableCenter, 0.58)
                .material(galleryMaterial(WORLD_MINT, WorldDepthMode.TEST_WRITE))
                .effects(WorldEffectStack.builder().outline(RenderColor.WHITE, 0.045f).build()).pickable(4242L),
                "Picking · id 4242", pickableCenter.add(0.0, 1.12, 0.0));

        // A lone label with no object under it.
        addGalleryLabel("WorldScene · retained ownership", galleryPoint(cellX(7), 0.95, z), 0.019f, WORLD_AMBER);
    }

    private static void buildEffectGallery() {
        double z = 19.5;
        addSectionLabel("WORLD EFFECT STACK · ONE SAMPLE PER EFFECT", z);
        // Columns 0 to 6 go through addEffectSphere, so the spheres differ only in color and
        // effect stack.
        addEffectSphere(0, z, "GLOW · emissive-mask bloom", WORLD_CYAN,
                WorldEffectStack.builder().glow(WORLD_CYAN, 0.22f, 0.62f).build());
        addEffectSphere(1, z, "FRESNEL_RIM · cyan silhouette", WORLD_VIOLET,
                WorldEffectStack.builder().fresnel(WORLD_CYAN, 2.3f, 0.72f).build());
        addEffectSphere(2, z, "OUTLINE · rose silhouette", WORLD_AMBER,
                WorldEffectStack.builder().outline(WORLD_ROSE, 0.10f).build());
        addEffectSphere(3, z, "SCANLINES", WORLD_MINT,
                WorldEffectStack.builder().scanlines(RenderColor.WHITE, 7.0f, 1.8f).build());
        addEffectSphere(4, z, "DISSOLVE", WORLD_ROSE,
                WorldEffectStack.builder().dissolve(0.46f, 0.08f, WORLD_AMBER).build());
        addEffectSphere(5, z, "PULSE", WORLD_VIOLET,
                WorldEffectStack.builder().pulse(0.20f, 1.0f, 1.1f).build());
        addEffectSphere(6, z, "FADE · distance", WORLD_CYAN,
                WorldEffectStack.builder().fade(8.0f, 52.0f).build());

        Vec3 uvCenter = galleryPoint(cellX(7), 0.78, z);
        addGalleryExample(new Image3D(uvCenter, Renderlib.id("icon.png")).size(1.10f, 1.10f)
                .material(galleryMaterial(RenderColor.WHITE, WorldDepthMode.TEST_ONLY))
                .effects(WorldEffectStack.builder().uvScroll(0.22f, -0.12f).build()),
                "UV_SCROLL", uvCenter.add(0.0, 1.08, 0.0));

        Vec3 dashCenter = galleryPoint(cellX(8), 0.72, z);
        addGalleryExample(new Line3D(new Vec3(-0.95, 0.0, 0.0), new Vec3(0.95, 0.0, 0.0))
                .position(dashCenter).stroke(WorldStroke.pixels(5.0f, WORLD_AMBER).withDashes(0.0f, 9.0f, 7.0f))
                .effects(WorldEffectStack.builder().dashScroll(8.0f).build()), "DASH_SCROLL", dashCenter.add(0.0, 1.08, 0.0));
    }

    private static void buildMaterialGallery() {
        double depthZ = 24.5;
        addSectionLabel("DEPTH / BLEND MODES", depthZ);
        // One sphere per depth mode, from column 1 upward, each over a dark slab 0.24 high drawn
        // with TEST_WRITE. More than four depth modes would reach column 5, where the blend
        // samples begin.
        WorldDepthMode[] depths = WorldDepthMode.values();
        for (int index = 0; index < depths.length; index++) {
            WorldDepthMode depth = depths[index];
            Vec3 center = galleryPoint(cellX(index + 1), 0.72, depthZ);
            addGalleryExample(new Sphere3D(center, 0.62).material(galleryMaterial(WORLD_CYAN.withOpacity(0.72f), depth)),
                    "DEPTH · " + depth.name(), center.add(0.0, 1.12, 0.0));
            // The slab is added through addGalleryObject, so it gets no label.
            addGalleryObject(new Box3D(center, new Vec3(1.05, 0.24, 1.05))
                    .material(galleryMaterial(RenderColor.argb(0xFF222938), WorldDepthMode.TEST_WRITE)));
        }

        WorldBlendMode[] blends = WorldBlendMode.values();
        for (int index = 0; index < blends.length; index++) {
            WorldBlendMode blend = blends[index];
            // The first blend constant gets opaque amber and each later one gets rose at 0.68
            // opacity.
            RenderColor color = index == 0 ? WORLD_AMBER : WORLD_ROSE.withOpacity(0.68f);
            Vec3 center = galleryPoint(cellX(index + 5), 0.72, depthZ);
            addGalleryExample(new Sphere3D(center, 0.62).material(galleryMaterial(color, WorldDepthMode.TEST_ONLY,
                            blend, WorldCullMode.BACK, WorldLighting.FULL_BRIGHT)),
                    "BLEND · " + blend.name(), center.add(0.0, 1.12, 0.0));
        }

        double policyZ = 29.5;
        addSectionLabel("CULL / LIGHTING / PAINT MODES", policyZ);
        WorldCullMode[] culls = WorldCullMode.values();
        for (int index = 0; index < culls.length; index++) {
            Vec3 center = galleryPoint(cellX(index), 0.72, policyZ);
            // Each cull mode gets two planes, 0.34 either side of the column along the layout's
            // right axis. The left plane faces the viewer and the right faces away, so front and
            // back faces can be compared under one cull mode.
            Vec3 left = center.add(requireGalleryLayout().right().scale(-0.34));
            Vec3 right = center.add(requireGalleryLayout().right().scale(0.34));
            WorldMaterial cullMaterial = galleryMaterial(WORLD_VIOLET, WorldDepthMode.TEST_WRITE,
                    WorldBlendMode.OPAQUE, culls[index], WorldLighting.FULL_BRIGHT);
            addGalleryExample(new Plane3D().size(0.55, 1.05).transform(galleryPlaneTransform(left, true)).material(cullMaterial),
                    "CULL · " + culls[index].name() + " · front | back", center.add(0.0, 1.12, 0.0));
            addGalleryObject(new Plane3D().size(0.55, 1.05).transform(galleryPlaneTransform(right, false)).material(cullMaterial));
        }

        WorldLighting[] lightingModes = WorldLighting.values();
        // Lighting samples begin at column 3, so more than three cull modes would share those
        // columns.
        for (int index = 0; index < lightingModes.length; index++) {
            Vec3 center = galleryPoint(cellX(index + 3), 0.72, policyZ);
            addGalleryExample(new Sphere3D(center, 0.62).material(galleryMaterial(WORLD_MINT, WorldDepthMode.TEST_WRITE,
                            WorldBlendMode.OPAQUE, WorldCullMode.BACK, lightingModes[index])),
                    "LIGHTING · " + lightingModes[index].name(), center.add(0.0, 1.12, 0.0));
        }

        WorldGradient linear = WorldGradient.linear(new Vec3(-0.6, 0.0, 0.0), new Vec3(0.6, 0.0, 0.0),
                new WorldGradient.Stop(0.0f, WORLD_CYAN), new WorldGradient.Stop(0.5f, WORLD_VIOLET),
                new WorldGradient.Stop(1.0f, WORLD_ROSE));
        Vec3 linearCenter = galleryPoint(cellX(6), 0.72, policyZ);
        addGalleryExample(new Box3D(linearCenter, new Vec3(1.25, 1.05, 1.05))
                .material(WorldMaterial.builder().paint(WorldPaint.gradient(linear)).lighting(WorldLighting.FULL_BRIGHT).build()),
                "PAINT · LINEAR gradient", linearCenter.add(0.0, 1.12, 0.0));

        WorldGradient radial = WorldGradient.radial(Vec3.ZERO, 0.72f,
                new WorldGradient.Stop(0.0f, RenderColor.WHITE), new WorldGradient.Stop(0.48f, WORLD_AMBER),
                new WorldGradient.Stop(1.0f, WORLD_ROSE));
        Vec3 radialCenter = galleryPoint(cellX(7), 0.72, policyZ);
        addGalleryExample(new Circle3D(radialCenter, 0.65).disc().segments(64)
                .material(WorldMaterial.builder().paint(WorldPaint.gradient(radial))
                        .lighting(WorldLighting.FULL_BRIGHT).doubleSided(true).build()),
                "PAINT · RADIAL gradient", radialCenter.add(0.0, 1.12, 0.0));
    }

    private static void buildStrokeGallery() {
        double z = 34.5;
        addSectionLabel("STROKE WIDTH / JOIN / CAP MODES", z);
        Vec3 pixelCenter = galleryPoint(cellX(0), 0.72, z);
        addGalleryExample(strokeLine(pixelCenter, WorldStroke.pixels(6.0f, WORLD_CYAN)),
                "WIDTH · PIXELS", pixelCenter.add(0.0, 1.05, 0.0));
        Vec3 worldCenter = galleryPoint(cellX(1), 0.72, z);
        addGalleryExample(strokeLine(worldCenter, WorldStroke.world(0.10f, WORLD_AMBER)),
                "WIDTH · WORLD", worldCenter.add(0.0, 1.05, 0.0));

        WorldLineJoin[] joins = WorldLineJoin.values();
        // Join samples start at column 2 and cap samples at column 5; the combined gradient stroke
        // is fixed at column 8.
        for (int index = 0; index < joins.length; index++) {
            Vec3 center = galleryPoint(cellX(index + 2), 0.72, z);
            Polyline3D polyline = new Polyline3D(List.of(new Vec3(-0.82, -0.32, 0.0),
                    new Vec3(0.0, 0.42, 0.0), new Vec3(0.82, -0.32, 0.0)))
                    .position(center).stroke(WorldStroke.pixels(7.0f, WORLD_VIOLET).withJoin(joins[index]));
            addGalleryExample(polyline, "JOIN · " + joins[index].name(), center.add(0.0, 1.05, 0.0));
        }

        WorldLineCap[] caps = WorldLineCap.values();
        for (int index = 0; index < caps.length; index++) {
            Vec3 center = galleryPoint(cellX(index + 5), 0.72, z);
            addGalleryExample(strokeLine(center, WorldStroke.pixels(8.0f, WORLD_MINT).withCap(caps[index])),
                    "CAP · " + caps[index].name(), center.add(0.0, 1.05, 0.0));
        }

        Vec3 gradientCenter = galleryPoint(cellX(8), 0.72, z);
        WorldGradient gradient = WorldGradient.linear(new Vec3(-0.9, 0.0, 0.0), new Vec3(0.9, 0.0, 0.0),
                new WorldGradient.Stop(0.0f, WORLD_CYAN), new WorldGradient.Stop(1.0f, WORLD_ROSE));
        WorldStroke stroke = new WorldStroke(WorldPaint.gradient(gradient), 6.0f, WorldWidthMode.PIXELS,
                WorldLineJoin.ROUND, WorldLineCap.ROUND, new float[]{8.0f, 5.0f}, 0.0f);
        addGalleryExample(strokeLine(gradientCenter, stroke),
                "STROKE · gradient + dashes", gradientCenter.add(0.0, 1.05, 0.0));
    }

    private static void buildAnimationAndDiagnosticsGallery() {
        double z = 39.5;
        addSectionLabel("ANIMATION / IMMEDIATE / INTEROP", z);
        Vec3 gameTransformCenter = galleryPoint(cellX(0), 0.62, z);
        // Columns 0 to 3 pair transform and effect animations with the GAME and REAL time sources,
        // so the two can be compared side by side.
        addGalleryExample(new Sphere3D(gameTransformCenter, 0.48)
                .material(galleryMaterial(WORLD_CYAN, WorldDepthMode.TEST_WRITE))
                .animation(WorldAnimation.transform(2.2, true, WorldTransform.IDENTITY,
                        WorldTransform.IDENTITY.withTranslation(0.0, 0.75, 0.0).withScale(1.25))),
                "ANIMATION · GAME transform (pauses in menus)", gameTransformCenter.add(0.0, 1.60, 0.0));

        Vec3 realTransformCenter = galleryPoint(cellX(1), 0.62, z);
        // The target is lifted 0.72, turned half a turn about Y and stretched to 1.28 by 0.78 by
        // 1.28.
        WorldTransform realTarget = new WorldTransform(new Vec3(0.0, 0.72, 0.0),
                new Quaternionf().rotateY((float) Math.PI), new Vec3(1.28, 0.78, 1.28));
        addGalleryExample(new Box3D(realTransformCenter, new Vec3(0.9, 0.9, 0.9))
                .material(galleryMaterial(WORLD_VIOLET, WorldDepthMode.TEST_WRITE))
                .animation(new WorldAnimation(WorldTimeSource.REAL, 2.7, true,
                        WorldTransform.IDENTITY, realTarget, 1.0f, 1.0f)),
                "ANIMATION · REAL transform", realTransformCenter.add(0.0, 1.60, 0.0));

        Vec3 gameEffectCenter = galleryPoint(cellX(2), 0.72, z);
        addGalleryExample(new Sphere3D(gameEffectCenter, 0.58)
                .material(galleryMaterial(WORLD_AMBER, WorldDepthMode.TEST_ONLY, WorldBlendMode.ALPHA,
                        WorldCullMode.BACK, WorldLighting.FULL_BRIGHT))
                .animation(WorldAnimation.effect(WorldTimeSource.GAME, 1.8, true, 0.12f, 1.0f)),
                "ANIMATION · GAME effect (pauses in menus)", gameEffectCenter.add(0.0, 1.15, 0.0));

        Vec3 realEffectCenter = galleryPoint(cellX(3), 0.72, z);
        addGalleryExample(new Sphere3D(realEffectCenter, 0.58)
                .material(galleryMaterial(WORLD_ROSE, WorldDepthMode.TEST_ONLY, WorldBlendMode.ALPHA,
                        WorldCullMode.BACK, WorldLighting.FULL_BRIGHT))
                .animation(WorldAnimation.effect(WorldTimeSource.REAL, 2.4, true, 0.12f, 1.0f)),
                "ANIMATION · REAL effect value", realEffectCenter.add(0.0, 1.15, 0.0));

        // Horizontal 7.2 matches the immediate sphere that the render callback draws at the same
        // depth.
        addGalleryLabel("WorldRenderer · immediate commands", galleryPoint(7.2, 2.05, z), 0.017f, WORLD_MINT);
        // The three status labels stack in the middle column behind the row. Each line drops 0.47
        // in height and moves 0.5 farther in depth.
        addGalleryLabel("COMPATIBILITY MODES · AUTO / SAFE / FULL", galleryPoint(0.0, 1.55, z + 1.35), 0.017f, WORLD_AMBER);
        // The references are kept so updateWorldGalleryDiagnostics can rewrite these texts each
        // tick.
        compatibilityStatus = addGalleryLabel("Renderer compatibility initializing", galleryPoint(0.0, 1.08, z + 1.85), 0.016f, RenderColor.WHITE);
        statisticsStatus = addGalleryLabel("Frame statistics initializing", galleryPoint(0.0, 0.61, z + 2.35), 0.016f, WORLD_CYAN);
    }

    /**
     * Places a large sun photosphere model high above the far end of the gallery, with sunspots, a
     * strong glow and a label.
     */
    private static void buildSkyGallery() {
        // 8.5 to the left, 24 up and at depth 44, beyond the last row at 39.5.
        Vec3 sunCenter = galleryPoint(-8.5, 24.0, 44.0);
        // The pale region of the photosphere lies on its local +Y side, and galleryPlaneTransform
        // turns +Y toward the viewer, so the bright centre faces the player.
        WorldTransform sunFacing = galleryPlaneTransform(sunCenter, true);
        // The photosphere is opaque and written with TEST_WRITE, while the sunspots use TEST_ONLY
        // with ALPHA blending, so spots placed just in front of the surface blend over it.
        WorldMaterial photosphereMaterial = WorldMaterial.builder()
                .color(RenderColor.WHITE)
                .depthMode(WorldDepthMode.TEST_WRITE)
                .blendMode(WorldBlendMode.OPAQUE)
                .cullMode(WorldCullMode.BACK)
                .lighting(WorldLighting.UNLIT)
                .build();
        WorldMaterial sunspotMaterial = WorldMaterial.builder()
                .color(RenderColor.WHITE)
                .depthMode(WorldDepthMode.TEST_ONLY)
                .blendMode(WorldBlendMode.ALPHA)
                .cullMode(WorldCullMode.BACK)
                .lighting(WorldLighting.UNLIT)
                .build();
        // Added with addGalleryObject, so the sun itself has no label; its label is added
        // separately below.
        addGalleryObject(new Model3D(SKY_SUN_PHOTOSPHERE)
                .transform(sunFacing)
                .material(photosphereMaterial)
                .effects(WorldEffectStack.builder().glow(RenderColor.argb(0xFFFF3B00), 0.48f, 4.0f).build()));
        // Each call gives a horizontal and vertical offset on the sun's face in blocks, then the
        // width and height that scale the unit sunspot disc.
        addSunspot(sunCenter, -1.35, 0.92, 1.35, 0.62, sunspotMaterial);
        addSunspot(sunCenter, 0.48, -0.96, 0.92, 0.48, sunspotMaterial);
        addSunspot(sunCenter, 1.52, 0.18, 0.72, 0.36, sunspotMaterial);
        // The label sits 7 below the centre, which is 2.2 below the sphere's bottom edge at radius
        // 4.8. The returned Text3D then gets a distance-scaling policy instead of its fixed scale.
        addGalleryLabel("SKY SUN · custom photosphere / sunspots / strong orange-red bloom",
                sunCenter.add(0.0, -7.0, 0.0), 0.025f, WORLD_AMBER)
                .distanceScaling(new WorldDistanceScaling(0.025f, 16.0f, 0.022f, 0.075f));
    }

    private static void addSunspot(Vec3 sunCenter, double horizontal, double vertical, double width,
                                    double height, WorldMaterial material) {
        GalleryLayout layout = requireGalleryLayout();
        // The surface depth behind the offset point is sqrt(r² − h² − v²). For the first spot,
        // 23.04 − 1.8225 − 0.8464 = 20.3711, so the depth is about 4.513 and the spot sits 4.538
        // from the centre toward the viewer. Offsets beyond the radius clamp to depth 0.
        double sunRadiusSquared = SKY_SUN_RADIUS * SKY_SUN_RADIUS;
        double surfaceDepth = Math.sqrt(Math.max(0.0, sunRadiusSquared
                - horizontal * horizontal - vertical * vertical));
        // Pull the spot toward the viewer onto the sphere surface, plus a small offset against z-fighting.
        Vec3 spotCenter = sunCenter.add(layout.right().scale(horizontal)).add(0.0, vertical, 0.0)
                .subtract(layout.forward().scale(surfaceDepth + 0.025));
        // The sunspot mesh is flat in local XZ, so scaling x by width and z by height sizes it
        // while y stays 1. The facing rotation then stands it upright toward the viewer.
        WorldTransform facing = galleryPlaneTransform(spotCenter, true)
                .withScale(new Vec3(width, 1.0, height));
        addGalleryObject(new Model3D(SKY_SUNSPOT).transform(facing).material(material));
    }

    private static void addEffectSphere(int column, double z, String label, RenderColor color, WorldEffectStack effects) {
        // Shared by the effect row: radius 0.62, 18 by 28 segments and the color at 0.84 opacity,
        // which makes galleryMaterial choose ALPHA blending.
        Vec3 center = galleryPoint(cellX(column), 0.72, z);
        addGalleryExample(new Sphere3D(center, 0.62).segments(18, 28)
                .material(galleryMaterial(color.withOpacity(0.84f), WorldDepthMode.TEST_WRITE)).effects(effects),
                label, center.add(0.0, 1.12, 0.0));
    }

    private static Line3D strokeLine(Vec3 center, WorldStroke stroke) {
        // A 1.76-block line centred on its position, so the stroke samples differ only in their
        // stroke.
        return new Line3D(new Vec3(-0.88, 0.0, 0.0), new Vec3(0.88, 0.0, 0.0)).position(center).stroke(stroke);
    }

    private static void addSectionLabel(String text, double rowZ) {
        // Section labels sit in the middle column, 1.55 in front of their row and 2.35 up, at a
        // larger scale (0.026) than sample labels.
        addGalleryLabel(text, galleryPoint(0.0, 2.35, rowZ - 1.55), 0.026f, WORLD_CYAN);
    }

    private static void addGalleryExample(WorldObject<?> object, String label, Vec3 labelPosition) {
        // The object is added first, then a white label at the standard 0.017 scale.
        addGalleryObject(object);
        addGalleryLabel(label, labelPosition, 0.017f, RenderColor.WHITE);
    }

    private static void addGalleryObject(WorldObject<?> object) {
        // Every gallery object goes into both the scene, which draws it, and GALLERY_OBJECTS,
        // which closes and toggles it. An object added to the scene alone would be left behind on
        // a rebuild.
        WORLD_SCENE.add(object);
        GALLERY_OBJECTS.add(object);
    }

    private static Text3D addGalleryLabel(String text, Vec3 position, float scale, RenderColor color) {
        // Copies the shared label material and swaps in the color, so each label keeps SEE_THROUGH
        // depth, ALPHA blending and full brightness.
        Text3D label = new Text3D(position).text(text).scale(scale).background(true)
                .material(GALLERY_LABEL_MATERIAL.toBuilder().color(color).build());
        WORLD_SCENE.add(label);
        GALLERY_LABELS.add(label);
        return label;
    }

    private static void updateWorldGalleryDiagnostics() {
        // The fields are copied into locals once, so a rebuild that nulls them during this call
        // cannot cause a null dereference.
        Text3D compatibility = compatibilityStatus;
        Text3D statistics = statisticsStatus;
        if (compatibility == null || statistics == null) {
            return;
        }
        WorldRenderCompatibilityReport report = RenderLibWorld.compatibilityReport();
        WorldRenderStats stats = RenderLibWorld.stats();
        // Rewritten every tick from the current report, with the renderer name cut to 22
        // characters by compact.
        compatibility.text("ACTIVE · " + report.mode().name() + " · "
                + compact(report.detectedRenderer(), 22) + " · "
                + report.activeBackend().name() + " · caps "
                + report.supportedCapabilities().size() + "/8 · fallbacks "
                + report.appliedFallbacks().size() + " · failures "
                + report.failureReasons().size());
        statistics.text("FRAME " + stats.frameId() + " · objects "
                + stats.visibleObjects() + "/" + stats.extractedObjects()
                + " · triangles " + stats.triangles()
                + " · instances " + stats.instances()
                + " · submissions " + stats.drawSubmissions()
                + " · fallbacks " + stats.fallbackSubmissions());
    }

    private static String compact(String value, int maximumLength) {
        // Null or blank input gives a placeholder. Longer strings keep maximumLength − 1
        // characters plus an ellipsis, so the result never exceeds maximumLength; a 30-character
        // name with limit 22 becomes 21 characters followed by "…".
        if (value == null || value.isBlank()) {
            return "unknown renderer";
        }
        return value.length() <= maximumLength ? value
                : value.substring(0, maximumLength - 1) + "…";
    }

    private static WorldMaterial galleryMaterial(RenderColor color, WorldDepthMode depthMode) {
        // Any translucency picks ALPHA blending: a color at full alpha gets OPAQUE, while a copy
        // made translucent with withOpacity gets ALPHA. This overload always uses BACK culling and
        // full-bright lighting.
        WorldBlendMode blendMode = color.alpha() < 255 ? WorldBlendMode.ALPHA : WorldBlendMode.OPAQUE;
        return galleryMaterial(color, depthMode, blendMode, WorldCullMode.BACK, WorldLighting.FULL_BRIGHT);
    }

    private static WorldMaterial galleryMaterial(RenderColor color, WorldDepthMode depthMode,
                                                 WorldBlendMode blendMode, WorldCullMode cullMode,
                                                 WorldLighting lighting) {
        return WorldMaterial.builder().color(color).depthMode(depthMode).blendMode(blendMode)
                .cullMode(cullMode).lighting(lighting).build();
    }

    private static WorldTransform galleryPlaneTransform(Vec3 center, boolean facesViewer) {
        // Rotates local +Y onto the plane normal, which is -forward when facing the viewer and
        // +forward otherwise. For forward (0, 0, 1) facing the viewer, the normal is (0, 0, -1),
        // up × normal is (-1, 0, 0) and acos(0) is a quarter turn, which maps (0, 1, 0) to (0, 0,
        // -1).
        Vec3 normal = requireGalleryLayout().forward().scale(facesViewer ? -1.0 : 1.0).normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Clamped so rounding cannot push the value outside the domain of acos and return NaN.
        double dot = Math.max(-1.0, Math.min(1.0, up.dot(normal)));
        Vec3 axis = up.cross(normal);
        Quaternionf rotation;
        // When the normal is parallel to +Y the cross product vanishes. Then no rotation is used
        // if the normal points up, or half a turn about X if it points down. A horizontal forward
        // never reaches this branch.
        if (axis.lengthSqr() < 1.0E-8) {
            rotation = dot >= 0.0 ? new Quaternionf()
                    : new Quaternionf().rotateX((float) Math.PI);
        } else {
            axis = axis.normalize();
            rotation = new Quaternionf().fromAxisAngleRad((float) axis.x, (float) axis.y,
                    (float) axis.z, (float) Math.acos(dot));
        }
        // Unit scale; callers such as addSunspot change it with withScale.
        return new WorldTransform(center, rotation, new Vec3(1.0, 1.0, 1.0));
    }

    private static Vec3 galleryPoint(double horizontal, double vertical, double depth) {
        return requireGalleryLayout().point(horizontal, vertical, depth);
    }

    private static GalleryLayout requireGalleryLayout() {
        // Every builder reaches the layout through here, so calling one before
        // initializeWorldGallery sets the layout, or after clearWorldGallery nulls it, fails fast
        // with IllegalStateException.
        GalleryLayout layout = galleryLayout;
        if (layout == null) {
            throw new IllegalStateException("World gallery has not been positioned");
        }
        return layout;
    }

    private static double cellX(int column) {
        // Nine columns, 0 to 8, centred on the layout origin: column 0 is at -12.8, column 4 at 0
        // and column 8 at 12.8.
        return (column - 4) * 3.2;
    }

    /**
     * Builds a UV sphere for the sky sun, coloured from a reddish limb to a pale centre by the vertex
     * normal, with a little ripple noise.
     */
    private static WorldModel createSunPhotosphereModel() {
        // A (rings + 1) by (segments + 1) grid of 35 by 53 vertices. The last column repeats the
        // position of the first, so u runs from 0 to 1 across the seam.
        int rings = 34;
        int segments = 52;
        WorldMesh.Builder builder = WorldMesh.builder();
        int[][] vertices = new int[rings + 1][segments + 1];
        RenderColor limbColor = RenderColor.argb(0xFFFF721A);
        RenderColor goldColor = RenderColor.argb(0xFFFFBD3E);
        RenderColor centerColor = RenderColor.argb(0xFFFFF2B8);

        for (int ring = 0; ring <= rings; ring++) {
            // theta runs from 0 to π, from the +Y pole to the -Y pole, and phi runs a full turn
            // around Y.
            double theta = Math.PI * ring / rings;
            double vertical = Math.cos(theta);
            double radial = Math.sin(theta);
            for (int segment = 0; segment <= segments; segment++) {
                double phi = Math.PI * 2.0 * segment / segments;
                Vec3 normal = new Vec3(Math.cos(phi) * radial, vertical, Math.sin(phi) * radial);
                // Heat depends on how far the normal points toward local +Y. The 0.32 exponent
                // lifts middle values, so normal.y 0.5 gives about 0.80. Two small sine ripples
                // add at most ±0.05 before the value is clamped to [0, 1], and the lower
                // hemisphere starts from zero and takes the limb color.
                float facing = (float) Math.max(0.0, normal.y);
                float heat = (float) Math.pow(facing, 0.32);
                heat += (float) (Math.sin(phi * 11.0 + theta * 7.0) * 0.032
                        + Math.sin(phi * 23.0 - theta * 13.0) * 0.018);
                heat = Math.max(0.0f, Math.min(1.0f, heat));
                // A two-stage ramp split at 0.56, limb to gold below it and gold to centre above.
                // Heat 0.80 lies (0.80 − 0.56) / 0.44 ≈ 0.55 of the way from gold to centre.
                RenderColor color = heat < 0.56f
                        ? mixSunColor(limbColor, goldColor, heat / 0.56f)
                        : mixSunColor(goldColor, centerColor, (heat - 0.56f) / 0.44f);
                // Each position is the unit normal scaled by the radius, so the normal passed with
                // it is exactly the surface normal.
                vertices[ring][segment] = builder.vertex(normal.scale(SKY_SUN_RADIUS), normal,
                        segment / (float) segments, ring / (float) rings, color);
            }
        }
        // Indices are added after all vertices, so the grid array already holds every vertex
        // index.
        addSunSphereIndices(builder, vertices, rings, segments);
        return WorldModel.of(builder.build(), WorldMaterial.DEFAULT);
    }

    /**
     * A flat, slightly irregular disc fading from a dark centre to a nearly transparent edge.
     */
    private static WorldModel createSunspotModel() {
        WorldMesh.Builder builder = WorldMesh.builder();
        Vec3 normal = new Vec3(0.0, 1.0, 0.0);
        RenderColor centerColor = RenderColor.argb(0xC46B210B);
        RenderColor edgeColor = RenderColor.argb(0x086B210B);
        // A triangle fan: one centre vertex and 28 rim vertices whose radius wobbles around 0.46
        // by at most 0.067 through two sine terms, which gives the irregular outline.
        int center = builder.vertex(Vec3.ZERO, normal, 0.5f, 0.5f, centerColor);
        int segments = 28;
        int[] edge = new int[segments];
        for (int segment = 0; segment < segments; segment++) {
            double angle = Math.PI * 2.0 * segment / segments;
            double radius = 0.46 + Math.sin(segment * 1.91) * 0.045 + Math.sin(segment * 3.17) * 0.022;
            // UV maps the unit circle onto the texture square centred at (0.5, 0.5).
            edge[segment] = builder.vertex(new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius),
                    normal, (float) (0.5 + Math.cos(angle) * 0.5), (float) (0.5 + Math.sin(angle) * 0.5), edgeColor);
        }
        for (int segment = 0; segment < segments; segment++) {
            // The modulo closes the fan, so the last triangle joins rim vertex 27 back to rim
            // vertex 0. Every triangle uses the same vertex order, so all of them share one
            // facing.
            builder.triangle(center, edge[(segment + 1) % segments], edge[segment]);
        }
        return WorldModel.of(builder.build(), WorldMaterial.DEFAULT);
    }

    private static void addSunSphereIndices(WorldMesh.Builder builder, int[][] vertices, int rings, int segments) {
        // Each grid cell becomes two triangles, 34 × 52 × 2 = 3536 in all. Their vertex order
        // decides which side counts as front, which matters because the photosphere material culls
        // back faces.
        for (int ring = 0; ring < rings; ring++) {
            for (int segment = 0; segment < segments; segment++) {
                int topLeft = vertices[ring][segment];
                int topRight = vertices[ring][segment + 1];
                int bottomLeft = vertices[ring + 1][segment];
                int bottomRight = vertices[ring + 1][segment + 1];
                builder.triangle(topLeft, bottomRight, bottomLeft)
                        .triangle(topLeft, topRight, bottomRight);
            }
        }
    }

    private static RenderColor mixSunColor(RenderColor start, RenderColor end, float amount) {
        // Blends each channel linearly, with the amount clamped and each channel rounded; a
        // channel going from 100 to 200 at amount 0.25 gives 125.
        float mix = Math.max(0.0f, Math.min(1.0f, amount));
        return RenderColor.argb(
                Math.round(start.alpha() + (end.alpha() - start.alpha()) * mix),
                Math.round(start.red() + (end.red() - start.red()) * mix),
                Math.round(start.green() + (end.green() - start.green()) * mix),
                Math.round(start.blue() + (end.blue() - start.blue()) * mix)
        );
    }
    private static WorldModel createTetrahedronModel() {
        WorldMesh.Builder builder = WorldMesh.builder();
        // Four vertices and four triangles, 12 indices in all. The submesh range of 0 to 12 has to
        // grow if triangles are added.
        int top = builder.vertex(new Vec3(0.0, 0.65, 0.0));
        int left = builder.vertex(new Vec3(-0.58, -0.45, -0.46));
        int right = builder.vertex(new Vec3(0.58, -0.45, -0.46));
        int back = builder.vertex(new Vec3(0.0, -0.45, 0.62));
        WorldMesh mesh = builder.triangle(top, left, right).triangle(top, right, back)
                .triangle(top, back, left).triangle(left, back, right)
                .submesh("tetrahedron", 0, 12, 0).build();
        return WorldModel.of(mesh, WorldMaterial.DEFAULT);
    }

    private static WorldModel createOctahedronModel() {
        WorldMesh.Builder builder = WorldMesh.builder();
        // Six vertices on the axes and eight triangles, 24 indices, all covered by the submesh
        // range.
        int top = builder.vertex(new Vec3(0.0, 0.72, 0.0));
        int bottom = builder.vertex(new Vec3(0.0, -0.72, 0.0));
        int east = builder.vertex(new Vec3(0.62, 0.0, 0.0));
        int west = builder.vertex(new Vec3(-0.62, 0.0, 0.0));
        int south = builder.vertex(new Vec3(0.0, 0.0, 0.62));
        int north = builder.vertex(new Vec3(0.0, 0.0, -0.62));
        WorldMesh mesh = builder.triangle(top, north, east).triangle(top, east, south)
                .triangle(top, south, west).triangle(top, west, north)
                .triangle(bottom, east, north).triangle(bottom, south, east)
                .triangle(bottom, west, south).triangle(bottom, north, west)
                .submesh("octahedron", 0, 24, 0).build();
        return WorldModel.of(mesh, WorldMaterial.DEFAULT);
    }

    private static void updatePlayerSpeed(Player player) {
        // Multiplies the horizontal distance moved since the previous tick by 20 ticks per second,
        // so moving 0.2 blocks in one tick reads 4.0. The first tick after a reset reports 0
        // because there is no previous position.
        Vec3 currentPosition = player.position();
        if (lastPlayerPosition == null) {
            playerSpeedBlocksPerSecond = 0.0;
        } else {
            playerSpeedBlocksPerSecond = currentPosition.subtract(lastPlayerPosition).horizontalDistance() * 20.0;
        }
        lastPlayerPosition = currentPosition;
    }

    private static void updateOutlineDemo(Minecraft client, Player player) {
        List<Entity> nearbyEntities = new ArrayList<>();
        // Collects living entities other than the player whose boxes overlap the player's box
        // grown 16 blocks on every side, then sorts them nearest first by squared distance.
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity && entity != player && entity.getBoundingBox().intersects(player.getBoundingBox().inflate(16.0))) {
                nearbyEntities.add(entity);
            }
        }
        nearbyEntities.sort((left, right) -> Double.compare(player.distanceToSqr(left), player.distanceToSqr(right)));
        // Counts every nearby living entity, even when outlines are off.
        nearbyLivingEntityCount = nearbyEntities.size();

        if (!outlinesEnabled) {
            highlightedEntityCount = 0;
            clearOutlineDemo();
            return;
        }

        RenderColor[] outlineColors = {primaryOutlineColor, secondaryOutlineColor};
        Set<Integer> desiredEntityIds = new HashSet<>();
        // At most two entities are highlighted, one per outline color: the nearest gets the
        // primary color and the next the secondary.
        int maxHighlights = Math.min(outlineColors.length, nearbyEntities.size());
        highlightedEntityCount = maxHighlights;
        for (int index = 0; index < maxHighlights; index++) {
            Entity entity = nearbyEntities.get(index);
            int entityId = entity.getId();
            desiredEntityIds.add(entityId);
            RenderColor outlineColor = outlineColors[index];
            // computeIfAbsent leaves an existing tracking as it is. An entity already outlined
            // keeps the color it was first tracked with, even if it changes rank or the palette
            // changes; only new entries use the current colors.
            OUTLINE_REGISTRATIONS.computeIfAbsent(entityId, ignored -> RenderLibWorld.outlines()
                    .track(entity, new EntityOutlineStyle().color(outlineColor)));
        }

        // Closes and drops the registrations of entities that left the top two or vanished, so
        // each remaining map entry matches one live highlight.
        OUTLINE_REGISTRATIONS.entrySet().removeIf(entry -> {
            if (desiredEntityIds.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().close();
            return true;
        });
    }

    private static void syncHudWidgets() {
        TELEMETRY_HUD.element().visible(telemetryHudVisible);
        FOCUS_HUD.element().visible(focusHudVisible);
    }

    /**
     * Synchronizes the immediate commands and retained objects with the demo toggles.
     */
    private static void syncWorldObjectVisibility(boolean worldAvailable) {
        boolean galleryVisible = worldAvailable && boxEnabled;
        galleryExamplesVisible = galleryVisible;
        BOX.visible(worldAvailable && boxEnabled);
        BLOCK_HIGHLIGHT.visible(worldAvailable && blockHighlightEnabled);
        WIRE_BOX.visible(worldAvailable && wireBoxEnabled);
        TEXT.visible(worldAvailable && textEnabled);
        SCALING_TEXT.visible(worldAvailable && textEnabled);
        // The image follows the text toggle rather than a toggle of its own.
        IMAGE.visible(worldAvailable && textEnabled);
        WAYPOINT.visible(worldAvailable && waypointEnabled);
        for (WorldObject<?> object : GALLERY_OBJECTS) {
            object.visible(galleryVisible);
        }
        for (Text3D label : GALLERY_LABELS) {
            // Gallery labels show only when both the gallery and the text toggle are on.
            label.visible(galleryVisible && textEnabled);
        }
    }

    /**
     * Recolors the existing retained 3D objects according to the current preset and atmosphere value.
     */
    private static void applyPalette() {
        float fillOpacity = (float) lerp(0.08, 0.22, atmosphere);
        float lineOpacity = (float) lerp(0.68, 1.0, atmosphere);
        float beamOpacity = (float) lerp(0.10, 0.28, atmosphere);
        // Each preset restyles the same set in the same order: box, highlight, wire box, both
        // texts, the waypoint beam and the two outline colors.
        switch (preset()) {
            case AURORA -> {
                styleBox(BOX, RenderColor.argb(0xFF55D6FF), RenderColor.argb(0xFFB9F1FF), fillOpacity, lineOpacity, true);
                styleHighlight(RenderColor.argb(0xFFA98BFF), RenderColor.argb(0xFFD8CBFF), fillOpacity * 0.92f, lineOpacity);
                styleBox(WIRE_BOX, RenderColor.TRANSPARENT, RenderColor.argb(0xFF72E6B1), 0.0f, lineOpacity, false);
                styleText(TEXT, RenderColor.argb(0xFFF5F7FF));
                styleText(SCALING_TEXT, RenderColor.argb(0xFF9FECFF));
                WAYPOINT.textColor(RenderColor.WHITE).beam(0.32f, 1024.0f, RenderColor.argb(0xFF55D6FF).withOpacity(beamOpacity));
                // New outline colors reach only entities tracked afterwards, because
                // updateOutlineDemo does not restyle existing registrations.
                primaryOutlineColor = RenderColor.argb(0xFF55D6FF);
                secondaryOutlineColor = RenderColor.argb(0xFFA98BFF);
            }
            case EMBER -> {
                styleBox(BOX, RenderColor.argb(0xFFFF8A78), RenderColor.argb(0xFFFFC7BE), fillOpacity * 0.86f, lineOpacity, true);
                styleHighlight(RenderColor.argb(0xFFFFC857), RenderColor.argb(0xFFFFE3A3), fillOpacity * 0.88f, lineOpacity * 0.96f);
                styleBox(WIRE_BOX, RenderColor.TRANSPARENT, RenderColor.argb(0xFFFFD166), 0.0f, lineOpacity, false);
                styleText(TEXT, RenderColor.argb(0xFFFFF4EE));
                styleText(SCALING_TEXT, RenderColor.argb(0xFFFFC0B5));
                WAYPOINT.textColor(RenderColor.WHITE).beam(0.32f, 1024.0f, RenderColor.argb(0xFFFF8A78).withOpacity(beamOpacity * 0.92f));
                primaryOutlineColor = RenderColor.argb(0xFFFF8A78);
                secondaryOutlineColor = RenderColor.argb(0xFFFFC857);
            }
            case PRISM -> {
                styleBox(BOX, RenderColor.argb(0xFFA98BFF), RenderColor.argb(0xFFE0D7FF), fillOpacity * 0.78f, lineOpacity, true);
                styleHighlight(RenderColor.argb(0xFF55D6FF), RenderColor.argb(0xFFB9F1FF), fillOpacity * 0.82f, lineOpacity * 0.94f);
                styleBox(WIRE_BOX, RenderColor.TRANSPARENT, RenderColor.argb(0xFFFF8A78), 0.0f, lineOpacity, false);
                styleText(TEXT, RenderColor.WHITE);
                styleText(SCALING_TEXT, RenderColor.argb(0xFFD4C8FF));
                WAYPOINT.textColor(RenderColor.WHITE).beam(0.32f, 1024.0f, RenderColor.argb(0xFFA98BFF).withOpacity(beamOpacity * 1.08f));
                primaryOutlineColor = RenderColor.argb(0xFFA98BFF);
                secondaryOutlineColor = RenderColor.argb(0xFF55D6FF);
            }
            default -> {
            }
        }
    }

    private static void styleBox(Box3D box, RenderColor fill, RenderColor outline, float fillOpacity, float lineOpacity, boolean glow) {
        // Replaces material, stroke and effects in one chain, so a restyle leaves nothing of the
        // previous palette; NONE removes a glow left by an earlier call.
        box.material(WorldMaterial.builder().color(fill.withOpacity(fillOpacity)).blendMode(WorldBlendMode.ALPHA).depthMode(WorldDepthMode.TEST_ONLY).build())
                .stroke(WorldStroke.pixels(2.0f, outline.withOpacity(lineOpacity)))
                .effects(glow ? WorldEffectStack.builder().glow(outline, 0.08f, 0.30f).build() : WorldEffectStack.NONE);
    }

    private static void styleHighlight(RenderColor fill, RenderColor outline, float fillOpacity, float lineOpacity) {
        // Same scheme as styleBox, without the effect stack.
        BLOCK_HIGHLIGHT.material(WorldMaterial.builder().color(fill.withOpacity(fillOpacity))
                        .blendMode(WorldBlendMode.ALPHA).depthMode(WorldDepthMode.TEST_ONLY).build())
                .stroke(WorldStroke.pixels(2.0f, outline.withOpacity(lineOpacity)));
    }

    private static void styleText(Text3D text, RenderColor color) {
        // SEE_THROUGH and full-bright like the gallery labels; only the color varies by preset.
        text.material(WorldMaterial.builder().color(color).lighting(WorldLighting.FULL_BRIGHT).depthMode(WorldDepthMode.SEE_THROUGH).build());
    }

    private static boolean worldAvailable() {
        // World objects are shown only when both a player and a level exist.
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.level != null;
    }

    private static void clearOutlineDemo() {
        // Closes every tracked outline before clearing the map, so no registration outlives its
        // entry.
        for (RenderRegistration registration : OUTLINE_REGISTRATIONS.values()) {
            registration.close();
        }
        OUTLINE_REGISTRATIONS.clear();
    }

    private static double clamp01(double value) {
        // For example 1.3 becomes 1.0, -0.4 becomes 0.0, and 0.5 is unchanged.
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double lerp(double start, double end, double amount) {
        // The amount is clamped, so the result stays between start and end; lerp(0.08, 0.22, 0.5)
        // gives 0.15.
        return start + (end - start) * clamp01(amount);
    }

    /**
     * Selectable palettes; applyPalette has a branch for each of the three.
     */
    public enum ShowcasePreset {
        AURORA("Aurora"),
        EMBER("Ember"),
        PRISM("Prism");

        private final String label;

        ShowcasePreset(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * World-space basis placed in front of the player for laying out the gallery.
     */
    private record GalleryLayout(Vec3 origin, Vec3 right, Vec3 forward) {
        /**
         * Computes origin + right × horizontal + forward × depth, with height added on world Y so
         * the rows stay level. For origin (0, 64, 6), right (-1, 0, 0) and forward (0, 0, 1),
         * point(3.2, 0.72, 4.5) is (-3.2, 64.72, 10.5).
         */
        private Vec3 point(double horizontal, double vertical, double depth) {
            return origin.add(right.scale(horizontal))
                    .add(forward.scale(depth))
                    .add(0.0, vertical, 0.0);
        }
    }
}
