/*
 * Groups font faces under a name, together with an ordered list of fallback families and a flag
 * for the Minecraft fallback. Families are put together through Builder and cannot be changed
 * afterwards. matchOrder turns a requested GuiTextStyle into one flat list: this family's faces
 * ranked by GuiFontFace.matchDistance, followed depth-first by each fallback's ranked faces. The
 * Minecraft flag is not part of that list; callers read it through hasMinecraftFallback.
 */
package com.lannonia.api.gui;

import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public final class GuiFontFamily {
    /**
     * Static fields initialise in textual order, so this must stay above BUNDLED_DEFAULT. If it
     * were moved below, it would still be null when BUNDLED_DEFAULT calls fallback, and
     * requireNonNull would throw during class initialisation.
     */
    private static final GuiFontFamily BUNDLED_SYMBOLS = builder("Noto Symbols")
            .face(GuiFontFace.of(Renderlib.id("noto-sans-symbols2-regular.ttf")))
            .build();

    /**
     * Two variable faces cover weight 100..900 and stretch 0.625..1, one upright and one italic.
     * An italic request ranks the italic file first because the upright one carries the 10000
     * slant penalty.
     */
    private static final GuiFontFamily BUNDLED_DEFAULT = builder("Noto Sans")
            .face(GuiFontFace.of(Renderlib.id("noto-sans-variable.ttf"))
                    .weightRange(100f, 900f)
                    .stretchRange(0.625f, 1f))
            .face(GuiFontFace.of(Renderlib.id("noto-sans-italic-variable.ttf"))
                    .weightRange(100f, 900f)
                    .stretchRange(0.625f, 1f)
                    .slant(GuiFontFace.Slant.ITALIC))
            .fallback(BUNDLED_SYMBOLS)
            .minecraftFallback()
            .build();

    /**
     * Has no faces, which the constructor allows only because the Minecraft flag is set, so its
     * matchOrder is empty.
     */
    private static final GuiFontFamily MINECRAFT_ONLY = builder("Minecraft component font")
            .minecraftFallback()
            .build();

    private final String name;
    private final List<GuiFontFace> faces;
    private final List<GuiFontFamily> fallbacks;
    private final boolean minecraftFallback;

    private GuiFontFamily(String name, List<GuiFontFace> faces,
                          List<GuiFontFamily> fallbacks, boolean minecraftFallback) {
        this.name = Objects.requireNonNull(name, "name");
        // List.copyOf takes a snapshot of the builder's lists and rejects null elements. Later
        // builder calls therefore do not change a family that is already built.
        this.faces = List.copyOf(faces);
        this.fallbacks = List.copyOf(fallbacks);
        this.minecraftFallback = minecraftFallback;
        if (this.faces.isEmpty() && !minecraftFallback) {
            throw new IllegalArgumentException("A font family needs a face or Minecraft fallback");
        }
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static GuiFontFamily bundledDefault() {
        return BUNDLED_DEFAULT;
    }

    static GuiFontFamily minecraftOnly() {
        return MINECRAFT_ONLY;
    }

    public String name() {
        return name;
    }

    public List<GuiFontFace> faces() {
        return faces;
    }

    public List<GuiFontFamily> fallbacks() {
        return fallbacks;
    }

    public boolean hasMinecraftFallback() {
        return minecraftFallback;
    }

    public List<GuiFontFace> matchOrder(GuiTextStyle style) {
        Objects.requireNonNull(style, "style");
        ArrayList<GuiFontFace> result = new ArrayList<>();
        collectMatchOrder(style, result, new LinkedHashSet<>());
        return List.copyOf(result);
    }

    private void collectMatchOrder(GuiTextStyle style, List<GuiFontFace> result,
                                   LinkedHashSet<GuiFontFamily> visited) {
        // Each family is visited once, so fallback cycles terminate
        if (!visited.add(this)) return;
        // Faces with equal distance keep builder order, because sorted is stable on this ordered
        // stream. Ranking happens only within one family, so even a perfect fallback face comes
        // after every face of this family.
        faces.stream()
                .sorted((left, right) -> Float.compare(left.matchDistance(
                                style.weight(), style.stretch(), style.slant(), style.obliqueAngleDegrees()),
                        right.matchDistance(style.weight(), style.stretch(), style.slant(),
                                style.obliqueAngleDegrees())))
                .forEach(result::add);
        // A family that can be reached through two fallback paths adds its faces only on its first
        // visit.
        for (GuiFontFamily fallback : fallbacks) {
            fallback.collectMatchOrder(style, result, visited);
        }
    }

    @Override
    public String toString() {
        return "GuiFontFamily[" + name + "]";
    }

    public static final class Builder {
        private final String name;
        private final List<GuiFontFace> faces = new ArrayList<>();
        private final List<GuiFontFamily> fallbacks = new ArrayList<>();
        private boolean minecraftFallback;

        private Builder(String name) {
            this.name = Objects.requireNonNull(name, "name");
        }

        /**
         * Faces and fallbacks keep insertion order. That order breaks distance ties and decides
         * which fallback comes first.
         */
        public Builder face(GuiFontFace face) {
            faces.add(Objects.requireNonNull(face, "face"));
            return this;
        }

        public Builder fallback(GuiFontFamily fallback) {
            fallbacks.add(Objects.requireNonNull(fallback, "fallback"));
            return this;
        }

        public Builder minecraftFallback() {
            minecraftFallback = true;
            return this;
        }

        /**
         * Can be called more than once; each call copies the builder's current lists.
         */
        public GuiFontFamily build() {
            return new GuiFontFamily(name, faces, fallbacks, minecraftFallback);
        }
    }
}
