package com.lannonia.api.gui;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Typed font selection for a text element.
 *
 * <p>Use {@link #defaultFont()} for the bundled browser font family, {@link #family(GuiFontFamily)}
 * for custom families, {@link #of(Identifier)} for a Minecraft/resource-pack font id, and
 * {@link #ttf(Identifier)} only when you intentionally want one raw TTF file.
 */
public final class GuiFont {
    private enum Mode {
        FAMILY,
        MINECRAFT_DEFAULT,
        VANILLA_ID,
        RAW_TTF
    }

    /** The bundled browser default family. */
    public static final GuiFont DEFAULT = new GuiFont(GuiFontFamily.bundledDefault());
    /** The vanilla Minecraft renderer with no resource-pack font provider override. */
    private static final GuiFont MINECRAFT_DEFAULT = new GuiFont(Mode.MINECRAFT_DEFAULT, (Identifier) null);

    private final Mode mode;
    private final Identifier id;
    private final FontDescription description;
    private final GuiFontFamily family;
    private final int baseWeight;
    private final int weight;

    private GuiFont(Mode mode, Identifier id) {
        this(mode, id, 400, 400);
    }

    private GuiFont(Mode mode, Identifier id, int baseWeight, int weight) {
        this.mode = mode;
        this.id = id;
        // Only vanilla ids carry a FontDescription, and only that affects the vanilla style's
        // font.
        this.description = mode == Mode.VANILLA_ID ? new FontDescription.Resource(id) : null;
        // A raw TTF becomes a one-face family whose weight range is just baseWeight, with
        // Minecraft glyphs as fallback.
        this.family = mode == Mode.RAW_TTF
                ? GuiFontFamily.builder(id.toString())
                        .face(GuiFontFace.of(id).weightRange(baseWeight, baseWeight))
                        .minecraftFallback()
                        .build()
                : null;
        this.baseWeight = clampWeight(baseWeight);
        this.weight = clampWeight(weight);
    }

    private GuiFont(GuiFontFamily family) {
        this(Mode.FAMILY, family, 400, 400);
    }

    /**
     * id and description are always null here. So id() returns null for family fonts, including a
     * raw TTF copied through weight().
     */
    private GuiFont(Mode mode, GuiFontFamily family, int baseWeight, int weight) {
        this.mode = mode;
        this.id = null;
        this.description = null;
        this.family = Objects.requireNonNull(family, "family");
        this.baseWeight = clampWeight(baseWeight);
        this.weight = clampWeight(weight);
    }

    /** Returns the bundled browser font family. */
    public static GuiFont defaultFont() {
        return DEFAULT;
    }

    /** Returns the vanilla Minecraft default font renderer with no provider override. */
    public static GuiFont minecraftDefault() {
        return MINECRAFT_DEFAULT;
    }

    /** Selects a browser font family with the existing weight and fallback controls. */
    public static GuiFont family(GuiFontFamily family) {
        return new GuiFont(family);
    }

    /** Selects a Minecraft font id such as {@code minecraft:default} or a resource-pack font. */
    public static GuiFont of(Identifier id) {
        return new GuiFont(Mode.VANILLA_ID, Objects.requireNonNull(id, "id"));
    }

    /**
     * Selects one raw TTF explicitly. Prefer {@link GuiFontFamily} for reusable typography so
     * weight and shaping fallbacks are shared across the interface.
     */
    public static GuiFont ttf(Identifier file) {
        return new GuiFont(Mode.RAW_TTF, normalizeRawTtfId(Objects.requireNonNull(file, "file")));
    }

    /**
     * Selects a raw TTF and declares the static weight it contains. Weights at least 100 above it
     * are rendered with bold styling.
     */
    public static GuiFont ttf(Identifier file, int baseWeight) {
        int normalizedWeight = clampWeight(baseWeight);
        return new GuiFont(
                Mode.RAW_TTF,
                normalizeRawTtfId(Objects.requireNonNull(file, "file")),
                normalizedWeight,
                normalizedWeight);
    }

    /** Returns a copy with the given weight, clamped to 1..1000. */
    public GuiFont weight(int weight) {
        // Keeps mode and baseWeight, choosing the constructor by whether a family exists. The new
        // weight is clamped to 1..1000.
        return family == null
                ? new GuiFont(mode, id, baseWeight, weight)
                : new GuiFont(mode, family, baseWeight, weight);
    }

    public Identifier id() {
        return id;
    }

    public GuiFontFamily family() {
        return family;
    }

    public int weight() {
        return weight;
    }

    /** Applies an explicit non-default font choice to styled text. */
    public Component apply(Component text) {
        // Returns the same instance when there is neither a font id nor bold to add. Otherwise it
        // styles a copy.
        if (description == null && weight < baseWeight + 100) {
            return text;
        }
        return text.copy().withStyle(this::apply);
    }

    /** Applies an explicit non-default font choice to a style. */
    public Style apply(Style style) {
        Style applied = description == null ? style : style.withFont(description);
        // Bold is how weight is shown: base 400 with weight 500 renders bold, and 450 does not.
        return weight >= baseWeight + 100 ? applied.withBold(true) : applied;
    }

    boolean isRawTtf() {
        return mode == Mode.RAW_TTF;
    }

    /**
     * Family and raw TTF fonts share the browser path, while vanilla ids and the default go
     * through Style.
     */
    boolean usesBrowserEngine() {
        return mode == Mode.FAMILY || mode == Mode.RAW_TTF;
    }

    boolean usesMinecraftDefault() {
        return mode == Mode.MINECRAFT_DEFAULT;
    }

    /**
     * A namespace-less value defaults to "minecraft". The extension check ignores case, but the
     * "font/" prefix check does not. One leading "font/" is stripped, so "mymod:font/ui.ttf"
     * becomes "mymod:ui.ttf".
     */
    private static Identifier normalizeRawTtfId(Identifier file) {
        String raw = file.toString();
        int separatorIndex = raw.indexOf(':');
        String namespace = separatorIndex >= 0 ? raw.substring(0, separatorIndex) : "minecraft";
        String path = separatorIndex >= 0 ? raw.substring(separatorIndex + 1) : raw;
        if (!path.toLowerCase(Locale.ROOT).endsWith(".ttf")) {
            throw new IllegalArgumentException("Raw GUI fonts only support .ttf assets: " + file);
        }
        if (path.startsWith("font/")) {
            path = path.substring("font/".length());
        }
        return Identifier.parse(namespace + ":" + path);
    }

    private static int clampWeight(int weight) {
        return Math.max(1, Math.min(1000, weight));
    }
}
