/*
 * Turns a catalog entry and its option strings into small drawn previews. chip renders one option
 * beside its label, and board lays up to six sampled options into a three-by-two grid of cards.
 * Both go through visual, which asks family to sort the entry and option into a VisualFamily and
 * then calls the matching glyph builder. family uses substring tests on normalized names plus the
 * entry category. Glyphs size every shape as a fraction of the frame size and take accent colors
 * from a fixed palette by string hash, so a given option always draws the same way. All members
 * are static and keep no state beyond constant colors.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.CircleComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.ShapeComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds visual specimens for discrete library options.
 *
 * <p>Each specimen derives a deterministic visual signal from the feature family and option
 * using renderlib components and effects, together with a readable label.
 */
final class RenderlibShowcaseOptionSpecimens {

    /**
     * Colors come from the explorer view's constants so specimens match the surrounding panels;
     * changing them there changes every glyph here.
     */
    private static final RenderColor TEXT = RenderlibLibraryExplorerView.TEXT;
    private static final RenderColor MUTED = RenderlibLibraryExplorerView.MUTED;
    private static final RenderColor SURFACE = RenderlibLibraryExplorerView.SURFACE;
    private static final RenderColor SURFACE_SUBTLE = RenderlibLibraryExplorerView.SURFACE_SUBTLE;
    private static final RenderColor BORDER = RenderlibLibraryExplorerView.BORDER;
    private static final RenderColor BORDER_STRONG = RenderlibLibraryExplorerView.BORDER_STRONG;
    private static final RenderColor ACCENT = RenderlibLibraryExplorerView.ACCENT;

    /**
     * Six accent colors indexed by palette() from a string hash. The array length is the modulus,
     * so adding or removing entries reshuffles which color every option gets.
     */
    private static final RenderColor[] PALETTE = {
            RenderColor.hex("#FF82AAFF"), RenderColor.hex("#FFE66E78"), RenderColor.hex("#FF69C18F"),
            RenderColor.hex("#FFE0B968"), RenderColor.hex("#FFB48EED"), RenderColor.hex("#FF62C7D7")
    };

    /**
     * Only static helpers, so the private constructor blocks instantiation.
     */
    private RenderlibShowcaseOptionSpecimens() {
    }

    /**
     * Builds a fixed 290 by 62 row showing one option's visual beside its label. The 42px visual,
     * 10px gap and 218px label add up to 270, the width left after 10px of padding on each side,
     * so changing one of those widths means adjusting the others. Zero flexGrow and flexShrink
     * keep the chip at that size inside a flex parent.
     */
    static ContainerComponent chip(RenderlibShowcaseCatalog.Entry entry, String option) {
        ContainerComponent chip = new ContainerComponent()
                .size(290f, 62f)
                .padding(8f, 10f)
                .boxSizing(GuiBoxSizing.BORDER_BOX)
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW)
                .alignItems(GuiAlignment.CENTER)
                .columnGap(GuiLength.pixels(10f))
                .flexGrow(0f)
                .flexShrink(0f)
                .backgroundColor(SURFACE)
                .borderColor(BORDER)
                .borderWidth(1f)
                .cornerRadius(6f);
        // At 42px the visual fits inside the 46px height left by 8px of vertical padding.
        chip.add(visual(entry, option, 42f));
        chip.add(text(option, 9f, MUTED).size(218f, 34f).centerTextVertically());
        return chip;
    }

    /**
     * A 700 by 260 grid of three equal columns and two equal rows, filled with up to six cards;
     * entries with fewer options leave the trailing cells empty.
     */
    static ContainerComponent board(RenderlibShowcaseCatalog.Entry entry) {
        ContainerComponent board = new ContainerComponent()
                .size(700f, 260f)
                .display(GuiDisplay.GRID)
                .gridTemplate(GuiGridTemplate.builder()
                        .columns(GuiGridTrack.repeat(3, GuiGridTrack.fraction(1f)))
                        .rows(GuiGridTrack.repeat(2, GuiGridTrack.fraction(1f)))
                        .build())
                .columnGap(GuiLength.pixels(12f))
                .rowGap(GuiLength.pixels(12f))
                .flexGrow(0f)
                .flexShrink(0f);
        // The limit of 6 matches the 3 by 2 grid; longer option lists are sampled evenly by
        // representativeOptions rather than cut off.
        for (String option : representativeOptions(entry.options(), 6)) {
            board.add(boardCard(entry, option));
        }
        return board;
    }

    /**
     * Cards take their size from the grid cell, about 225 by 124 after the 12px gaps, rather than
     * from a fixed size. The 58px visual, 10px gap and 132px label fit inside that width after
     * 10px of padding. The background is SURFACE at alpha 190, so whatever lies behind the board
     * shows through slightly.
     */
    private static ContainerComponent boardCard(RenderlibShowcaseCatalog.Entry entry, String option) {
        ContainerComponent card = new ContainerComponent()
                .padding(10f)
                .boxSizing(GuiBoxSizing.BORDER_BOX)
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW)
                .alignItems(GuiAlignment.CENTER)
                .columnGap(GuiLength.pixels(10f))
                .backgroundColor(SURFACE.withAlpha(190))
                .borderColor(BORDER)
                .borderWidth(1f)
                .cornerRadius(7f);
        card.add(visual(entry, option, 58f));
        card.add(text(option, 10f, TEXT).size(132f, 44f).centerTextVertically());
        return card;
    }

    /**
     * Wraps a glyph in a square frame of the given size that stacks and clips its child, so glyphs
     * that rotate or scale past the edges are cut off at the frame. The corner radius is 14% of
     * size with a 4px floor: 42 gives 5.88 and 58 gives 8.12, and the floor only applies below
     * about 28.6px.
     */
    private static ContainerComponent visual(RenderlibShowcaseCatalog.Entry entry,
                                             String option,
                                             float size) {
        ContainerComponent frame = new ContainerComponent()
                .size(size, size)
                .flexGrow(0f)
                .flexShrink(0f)
                .stack()
                .clipChildren(true)
                .backgroundColor(SURFACE_SUBTLE)
                .borderColor(BORDER_STRONG)
                .borderWidth(1f)
                .cornerRadius(Math.max(4f, size * 0.14f));

        // This switch expression over the enum has no default, so adding a VisualFamily constant
        // will not compile until a glyph is mapped here.
        GuiComponent<?> signal = switch (family(entry, option)) {
            case COLOR -> colorGlyph(option, size);
            case BORDER -> borderGlyph(option, size);
            case GRADIENT -> gradientGlyph(option, size);
            case FILTER -> filterGlyph(option, size);
            case TRANSFORM -> transformGlyph(option, size);
            case LAYOUT -> layoutGlyph(option, size);
            case TYPE -> typeGlyph(option, size);
            case MEDIA -> mediaGlyph(option, size);
            case WORLD -> worldGlyph(option, size);
            case MOTION -> motionGlyph(option, size);
            case SCREEN -> screenGlyph(option, size);
            case RUNTIME -> runtimeGlyph(option, size);
            case CONTROL -> controlGlyph(option, size);
            case COMPOSITION -> compositionGlyph(option, size);
            case STATE -> stateGlyph(option, size);
        };
        frame.add(signal);
        return frame;
    }

    /**
     * The first matching test wins, so the order of the tests is the priority. Feature-name checks
     * for the filter, border, gradient and transform families run before the option checks for
     * media, type, layout, state and motion. The entry category decides only when nothing earlier
     * matched. For example, entry "Border Radius" with option "blur" returns FILTER at the first
     * test, because isFilter("blur") is checked before the border name.
     */
    private static VisualFamily family(RenderlibShowcaseCatalog.Entry entry, String option) {
        // normalized() strips spaces, so multi-word feature names are matched without them
        String feature = normalized(entry.name());
        String value = normalized(option);
        // Filter comes first, so a filter-like option wins even inside a border, gradient or color
        // feature.
        if (feature.contains("filter") || feature.contains("backdrop") || isFilter(value)) {
            return VisualFamily.FILTER;
        }
        if (feature.contains("border") || isBorder(value)) {
            return VisualFamily.BORDER;
        }
        if (feature.contains("gradient") || feature.contains("worldpaint") || isGradient(value)) {
            return VisualFamily.GRADIENT;
        }
        if (feature.contains("transform") || feature.contains("motionpath")
                || feature.contains("clippath") || feature.contains("mask")
                || isTransform(value)) {
            return VisualFamily.TRANSFORM;
        }
        // Shadow, glow and outline features map to FILTER only after the transform check, so an
        // option like "rotate" in an outline feature still draws as a transform.
        if (feature.contains("shadow") || feature.contains("glow") || feature.contains("outline")) {
            return VisualFamily.FILTER;
        }
        // isColor matches substrings, so any option containing "red", "fill" and the like lands
        // here when no earlier family matched.
        if (feature.contains("blend") || feature.contains("color") || feature.contains("fill")
                || isColor(value)) {
            return VisualFamily.COLOR;
        }
        if (isMedia(value)) {
            return VisualFamily.MEDIA;
        }
        if (isType(value)) {
            return VisualFamily.TYPE;
        }
        // World entries skip the layout test, so size-like options there can reach WORLD. For
        // example, if the feature name matched nothing earlier, option "Line Width" normalizes to
        // "linewidth" and passes isLayout but is skipped here. It then matches neither state nor
        // motion and ends in worldGlyph's line branch.
        if (isLayout(value) && !entry.category().equals("world")) {
            return VisualFamily.LAYOUT;
        }
        if (isState(value)) {
            return VisualFamily.STATE;
        }
        if (isMotion(value)) {
            return VisualFamily.MOTION;
        }
        // These category fallbacks compare exact lowercase category strings; anything unmatched
        // goes on to the feature-name tests below.
        if (entry.category().equals("world")) {
            return VisualFamily.WORLD;
        }
        if (entry.category().equals("runtime")) {
            return VisualFamily.RUNTIME;
        }
        if (entry.category().equals("integration")) {
            return VisualFamily.SCREEN;
        }
        if (entry.category().equals("layout")) {
            return VisualFamily.LAYOUT;
        }
        // Motion-category features split three ways by name. Focus or valid names draw as state,
        // generated or list names draw as composition, and all others draw as motion.
        if (entry.category().equals("motion")) {
            return feature.contains("focus") || feature.contains("valid")
                    ? VisualFamily.STATE
                    : feature.contains("generated") || feature.contains("list")
                            ? VisualFamily.COMPOSITION
                            : VisualFamily.MOTION;
        }
        if (entry.category().equals("type")) {
            return feature.contains("image") || feature.contains("svg") || feature.contains("asset")
                    || feature.contains("face") || feature.contains("model")
                    ? VisualFamily.MEDIA : VisualFamily.TYPE;
        }
        if (entry.category().equals("controls")) {
            return feature.contains("drag") || feature.contains("drop")
                    ? VisualFamily.COMPOSITION : VisualFamily.CONTROL;
        }
        if (entry.category().equals("composition")) {
            if (feature.contains("menu")) {
                return VisualFamily.CONTROL;
            }
            if (feature.contains("modal") || feature.contains("tooltip") || feature.contains("toast")) {
                return VisualFamily.SCREEN;
            }
            return VisualFamily.COMPOSITION;
        }
        // Last resort: cascade, pseudo or worklet features draw as composition and everything else
        // as STATE, so family never returns null.
        if (feature.contains("cascade") || feature.contains("pseudo") || feature.contains("worklet")) {
            return VisualFamily.COMPOSITION;
        }
        return VisualFamily.STATE;
    }

    /**
     * Draws two overlapping rounded rectangles: a back one in colorFor(option) and a front one at
     * alpha 145 from palette(option + "overlay"), so the back color shows through the overlap. The
     * salted key usually picks a different palette slot, but with six slots the two can coincide.
     */
    private static GuiComponent<?> colorGlyph(String option, float size) {
        float inset = size * 0.16f;
        RenderColor primary = colorFor(option);
        ContainerComponent group = new ContainerComponent().size(size, size).stack();
        group.add(new RectangleComponent()
                .position(inset, inset)
                .size(size * 0.48f, size * 0.58f)
                .backgroundColor(primary)
                .cornerRadius(size * 0.08f));
        group.add(new RectangleComponent()
                .position(size * 0.38f, size * 0.27f)
                .size(size * 0.46f, size * 0.56f)
                .backgroundColor(palette(option + "overlay").withAlpha(145))
                .cornerRadius(size * 0.08f));
        return group;
    }

    /**
     * Draws an inset square bordered in borderStyle(option). The border width is 7% of size with a
     * 2px floor (42 gives 2.94), and the corner radius is 8% of size.
     */
    private static GuiComponent<?> borderGlyph(String option, float size) {
        GuiBorderStyle style = borderStyle(option);
        float inset = size * 0.17f;
        return new ContainerComponent()
                .position(inset, inset)
                .size(size - inset * 2f, size - inset * 2f)
                .backgroundColor(SURFACE)
                .border(GuiBorder.uniform(Math.max(2f, size * 0.07f), style,
                        palette(option), size * 0.08f));
    }

    /**
     * The gradient is linear by default and switched to radial or conic by words in the option.
     * The angle is floorMod(hash, 160) - 80, so it always lies between -80 and 79 degrees.
     * "radial" is tested before "conic" and "hue", so an option containing both draws radial.
     * "repeat" applies on top of any kind.
     */
    private static GuiComponent<?> gradientGlyph(String option, float size) {
        String value = normalized(option);
        GuiGradient gradient = new GuiGradient()
                .startColor(palette(option))
                .endColor(palette(option + "end"))
                .angleDegrees(Math.floorMod(option.hashCode(), 160) - 80f);
        if (value.contains("radial")) {
            gradient.radial().center(0.32f, 0.3f).radius(0.9f);
        } else if (value.contains("conic") || value.contains("hue")) {
            gradient.conic().center(0.5f, 0.5f);
        }
        if (value.contains("repeat")) {
            gradient.repeating(true);
        }
        float inset = size * 0.12f;
        return new RectangleComponent()
                .position(inset, inset)
                .size(size - inset * 2f, size - inset * 2f)
                .gradient(gradient)
                .cornerRadius(size * 0.12f);
    }

    /**
     * Every filter acts on the same fixed two-color diagonal gradient tile, so specimens differ
     * only by the filter chain from filterFor.
     */
    private static GuiComponent<?> filterGlyph(String option, float size) {
        float inset = size * 0.16f;
        ContainerComponent tile = new ContainerComponent()
                .position(inset, inset)
                .size(size - inset * 2f, size - inset * 2f)
                .gradient(new GuiGradient()
                        .startColor(RenderColor.hex("#FFE56B75"))
                        .endColor(RenderColor.hex("#FF5587EF"))
                        .angleDegrees(135f))
                .cornerRadius(size * 0.1f);
        tile.filters(filterFor(option));
        return tile;
    }

    /**
     * Draws a half-size shape centered in the frame, offset 25% of size on each side. Rotate
     * options turn it by 28 degrees; all others turn by floorMod(hash, 30) - 15, which lies
     * between -15 and 14 degrees. Scale options widen X to 1.2 and skew options flatten Y to 0.72,
     * and the scale is combined with the rotation through then.
     */
    private static GuiComponent<?> transformGlyph(String option, float size) {
        String value = normalized(option);
        float extent = size * 0.5f;
        ShapeComponent shape = new ShapeComponent()
                .position((size - extent) * 0.5f, (size - extent) * 0.5f)
                .size(extent, extent)
                .backgroundColor(palette(option))
                .cornerRadius(size * 0.07f);
        // "circle" is checked first, so an option naming both circle and path gets the circle
        // clip.
        if (value.contains("circle")) {
            shape.shape(GuiClipPath.circle(0.48f, 0.5f, 0.5f));
        } else if (value.contains("polygon") || value.contains("path")) {
            shape.plus(0.34f);
        }
        float rotate = value.contains("rotate") ? 28f : Math.floorMod(option.hashCode(), 30) - 15f;
        float scaleX = value.contains("scale") ? 1.2f : 1f;
        float scaleY = value.contains("skew") ? 0.72f : 1f;
        shape.transform(GuiTransform.scale(scaleX, scaleY).then(new GuiTransform.Rotate(rotate)));
        return shape;
    }

    /**
     * Grid-like options draw a 2 by 2 set of cells, each 22% of size with a 28% pitch starting at
     * 20%, and the top-right cell takes the palette color. Other options draw three bars in a row,
     * or stacked when the option names column, top, bottom or block.
     */
    private static GuiComponent<?> layoutGlyph(String option, float size) {
        String value = normalized(option);
        ContainerComponent layout = new ContainerComponent().size(size, size).stack();
        if (value.contains("grid") || value.contains("table") || value.contains("cell")
                || value.contains("track") || value.contains("repeat")) {
            float cell = size * 0.22f;
            for (int row = 0; row < 2; row++) {
                for (int column = 0; column < 2; column++) {
                    layout.add(new RectangleComponent()
                            .position(size * 0.20f + column * size * 0.28f,
                                    size * 0.20f + row * size * 0.28f)
                            .size(cell, cell)
                            .backgroundColor(row == 0 && column == 1 ? palette(option) : RenderColor.hex("#FF3A3A40"))
                            .cornerRadius(size * 0.04f));
                }
            }
        } else {
            // The direction words are substrings, so for example "flexdirectioncolumnreverse" sets
            // both vertical and reverse.
            boolean vertical = value.contains("column") || value.contains("top") || value.contains("bottom")
                    || value.contains("block");
            boolean reverse = value.contains("reverse") || value.contains("end") || value.contains("right");
            // Bars step 25% of size from 14%, so the third starts at 64% and ends at 84%. The bar
            // at index 1 is the only one in the palette color.
            for (int index = 0; index < 3; index++) {
                int ordered = reverse ? 2 - index : index;
                float x = vertical ? size * 0.25f : size * (0.14f + ordered * 0.25f);
                float y = vertical ? size * (0.14f + ordered * 0.25f) : size * 0.32f;
                layout.add(new RectangleComponent()
                        .position(x, y)
                        .size(vertical ? size * 0.50f : size * 0.20f,
                                vertical ? size * 0.20f : size * 0.36f)
                        .backgroundColor(index == 1 ? palette(option) : RenderColor.hex("#FF3A3A40"))
                        .cornerRadius(size * 0.04f));
            }
        }
        return layout;
    }

    /**
     * Renders a short sample string at 34% of size (19.72px for the 58px board visual), centered
     * both ways. Spacing or width options add letter spacing of 5% of size. Weight or bold options
     * turn the shadow back on, since text() creates it with the shadow off.
     */
    private static GuiComponent<?> typeGlyph(String option, float size) {
        TextComponent sample = text(sampleText(option), size * 0.34f, palette(option))
                .size(size, size)
                .centerText()
                .centerTextVertically();
        String value = normalized(option);
        if (value.contains("spacing") || value.contains("width")) {
            sample.letterSpacing(size * 0.05f);
        }
        if (value.contains("weight") || value.contains("bold")) {
            sample.shadow(true);
        }
        return sample;
    }

    /**
     * Draws a small circle near the top right above a filled outline. The outline runs from the
     * bottom-left corner up to a peak at 26% of size, dips, rises to the top-right corner and
     * closes along the bottom. All path coordinates are multiples of size, so the outline spans
     * the shape's 68% by 42% box.
     */
    private static GuiComponent<?> mediaGlyph(String option, float size) {
        ContainerComponent media = new ContainerComponent().size(size, size).stack();
        media.add(new CircleComponent()
                .radius(size * 0.09f)
                .position(size * 0.62f, size * 0.18f)
                .backgroundColor(RenderColor.hex("#FFE0B968")));
        // The path string is built by concatenating floats, so the coordinates appear in
        // Float.toString form. For size 42 the bottom edge sits at 42 * 0.42.
        media.add(new ShapeComponent()
                .position(size * 0.16f, size * 0.42f)
                .size(size * 0.68f, size * 0.42f)
                .path("M0 " + (size * 0.42f) + " L" + (size * 0.26f) + " 0 L"
                        + (size * 0.42f) + " " + (size * 0.2f) + " L"
                        + (size * 0.68f) + " 0 L" + (size * 0.68f) + " "
                        + (size * 0.42f) + " Z")
                .backgroundColor(palette(option)));
        return media;
    }

    /**
     * Circle, sphere or particle options draw a ring with a translucent fill, alpha 170 for
     * particles and 70 otherwise, and particles add two dots. Line-like options draw one bar
     * rotated -22 degrees. Everything else draws a translucent square rotated 24 degrees, crossed
     * by a vertical bar colored from palette(option + "axis").
     */
    private static GuiComponent<?> worldGlyph(String option, float size) {
        String value = normalized(option);
        ContainerComponent world = new ContainerComponent().size(size, size).stack();
        if (value.contains("circle") || value.contains("sphere") || value.contains("particle")) {
            world.add(new CircleComponent()
                    .radius(size * 0.24f)
                    .position(size * 0.26f, size * 0.26f)
                    .backgroundColor(palette(option).withAlpha(value.contains("particle") ? 170 : 70))
                    .borderColor(palette(option))
                    .borderWidth(2f));
            if (value.contains("particle")) {
                world.add(new CircleComponent().radius(size * 0.07f).position(size * 0.16f, size * 0.18f)
                        .backgroundColor(RenderColor.hex("#FFE0B968")));
                world.add(new CircleComponent().radius(size * 0.05f).position(size * 0.70f, size * 0.62f)
                        .backgroundColor(RenderColor.hex("#FFE66E78")));
            }
        } else if (value.contains("line") || value.contains("stroke") || value.contains("path")
                || value.contains("trail") || value.contains("arrow")) {
            world.add(new RectangleComponent()
                    .position(size * 0.13f, size * 0.47f)
                    .size(size * 0.74f, Math.max(2f, size * 0.07f))
                    .backgroundColor(palette(option))
                    .transform(GuiTransform.rotate(-22f)));
        } else {
            RectangleComponent cube = new RectangleComponent()
                    .position(size * 0.24f, size * 0.24f)
                    .size(size * 0.50f, size * 0.50f)
                    .backgroundColor(palette(option).withAlpha(55))
                    .borderColor(palette(option))
                    .borderWidth(2f)
                    .transform(GuiTransform.rotate(24f));
            world.add(cube);
            world.add(new RectangleComponent()
                    .position(size * 0.49f, size * 0.08f)
                    .size(Math.max(2f, size * 0.05f), size * 0.82f)
                    .backgroundColor(palette(option + "axis").withAlpha(190)));
        }
        return world;
    }

    /**
     * Draws three circles on a horizontal track, placed at 17%, 45% and 73% of size. The middle
     * one is larger (radius 10% against 7%), sits slightly higher and is filled in the palette
     * color; the others are filled with SURFACE and outlined. Only the option's hash affects the
     * drawing, so motion options differ from each other only by color.
     */
    private static GuiComponent<?> motionGlyph(String option, float size) {
        ContainerComponent timeline = new ContainerComponent().size(size, size).stack();
        timeline.add(new RectangleComponent()
                .position(size * 0.13f, size * 0.49f)
                .size(size * 0.74f, Math.max(2f, size * 0.05f))
                .backgroundColor(BORDER_STRONG));
        for (int index = 0; index < 3; index++) {
            timeline.add(new CircleComponent()
                    .radius(index == 1 ? size * 0.10f : size * 0.07f)
                    .position(size * (0.17f + index * 0.28f), size * (index == 1 ? 0.40f : 0.43f))
                    .backgroundColor(index == 1 ? palette(option) : SURFACE)
                    .borderColor(palette(option))
                    .borderWidth(1f));
        }
        return timeline;
    }

    /**
     * Draws a dark screen rectangle. Queue, sync, delay or burst options add three dots with only
     * the first one colored; other options add a sidebar block and a translucent panel outlined in
     * the palette color.
     */
    private static GuiComponent<?> screenGlyph(String option, float size) {
        String value = normalized(option);
        ContainerComponent screen = new ContainerComponent().size(size, size).stack();
        screen.add(new RectangleComponent()
                .position(size * 0.12f, size * 0.16f)
                .size(size * 0.76f, size * 0.66f)
                .backgroundColor(RenderColor.hex("#FF101012"))
                .borderColor(BORDER_STRONG)
                .borderWidth(1f)
                .cornerRadius(size * 0.05f));
        if (value.contains("queue") || value.contains("sync") || value.contains("delay")
                || value.contains("burst")) {
            for (int index = 0; index < 3; index++) {
                screen.add(new CircleComponent()
                        .radius(size * 0.06f)
                        .position(size * (0.25f + index * 0.20f), size * 0.43f)
                        .backgroundColor(index == 0 ? palette(option) : BORDER_STRONG));
            }
        } else {
            screen.add(new RectangleComponent()
                    .position(size * 0.20f, size * 0.25f)
                    .size(size * 0.22f, size * 0.48f)
                    .backgroundColor(SURFACE_SUBTLE));
            screen.add(new RectangleComponent()
                    .position(size * 0.48f, size * 0.25f)
                    .size(size * 0.30f, size * 0.24f)
                    .backgroundColor(palette(option).withAlpha(75))
                    .borderColor(palette(option))
                    .borderWidth(1f));
        }
        return screen;
    }

    /**
     * Draws four bars whose heights grow by 12% of size each (18%, 30%, 42%, 54%), with their
     * bottoms aligned at 82% because each y is 0.82 * size - height. active = 1 + floorMod(hash,
     * 4) lies between 1 and 4, so at least the first bar is always colored. For size 58 the bars
     * are 10.44, 17.4, 24.36 and 31.32px tall.
     */
    private static GuiComponent<?> runtimeGlyph(String option, float size) {
        ContainerComponent chart = new ContainerComponent().size(size, size).stack();
        int active = 1 + Math.floorMod(option.hashCode(), 4);
        for (int index = 0; index < 4; index++) {
            float height = size * (0.18f + index * 0.12f);
            chart.add(new RectangleComponent()
                    .position(size * (0.14f + index * 0.19f), size * 0.82f - height)
                    .size(size * 0.12f, height)
                    .backgroundColor(index < active ? palette(option) : RenderColor.hex("#FF36363C"))
                    .cornerRadius(size * 0.025f));
        }
        return chart;
    }

    /**
     * Toggle-like options draw a pill track and a knob; "off" greys the track and moves the knob
     * from 55% to 19% of size. These are substring tests on the normalized option, so "on" matches
     * anywhere in it, such as in "position" or "button", not only the word on.
     */
    private static GuiComponent<?> controlGlyph(String option, float size) {
        String value = normalized(option);
        ContainerComponent control = new ContainerComponent().size(size, size).stack();
        if (value.contains("checked") || value.contains("on") || value.contains("off")
                || value.contains("indeterminate") || value.contains("track") || value.contains("knob")) {
            control.add(new RectangleComponent()
                    .position(size * 0.15f, size * 0.34f)
                    .size(size * 0.70f, size * 0.32f)
                    .backgroundColor(value.contains("off") ? BORDER_STRONG : palette(option))
                    .cornerRadius(size * 0.16f));
            control.add(new CircleComponent()
                    .radius(size * 0.13f)
                    .position(value.contains("off") ? size * 0.19f : size * 0.55f, size * 0.37f)
                    .backgroundColor(TEXT));
        } else {
            // Other controls draw an outlined box with a muted bar across its middle.
            control.add(new RectangleComponent()
                    .position(size * 0.14f, size * 0.28f)
                    .size(size * 0.72f, size * 0.44f)
                    .backgroundColor(SURFACE)
                    .borderColor(palette(option))
                    .borderWidth(1f)
                    .cornerRadius(size * 0.08f));
            control.add(new RectangleComponent()
                    .position(size * 0.22f, size * 0.47f)
                    .size(size * 0.46f, Math.max(2f, size * 0.04f))
                    .backgroundColor(MUTED));
        }
        return control;
    }

    /**
     * Draws a small tree: a palette-colored parent box at the top, two outlined child boxes below
     * at 22% and 56%, and a connector 4% wide (2px minimum) running from 31% down to 62%, where
     * the children start.
     */
    private static GuiComponent<?> compositionGlyph(String option, float size) {
        ContainerComponent tree = new ContainerComponent().size(size, size).stack();
        tree.add(new RectangleComponent().position(size * 0.32f, size * 0.12f)
                .size(size * 0.36f, size * 0.20f).backgroundColor(palette(option)).cornerRadius(size * 0.04f));
        tree.add(new RectangleComponent().position(size * 0.22f, size * 0.62f)
                .size(size * 0.22f, size * 0.20f).backgroundColor(SURFACE)
                .borderColor(palette(option)).borderWidth(1f));
        tree.add(new RectangleComponent().position(size * 0.56f, size * 0.62f)
                .size(size * 0.22f, size * 0.20f).backgroundColor(SURFACE)
                .borderColor(palette(option)).borderWidth(1f));
        tree.add(new RectangleComponent().position(size * 0.49f, size * 0.31f)
                .size(Math.max(2f, size * 0.04f), size * 0.31f).backgroundColor(BORDER_STRONG));
        return tree;
    }

    /**
     * "invalid" is tested before "valid" because "invalid" contains "valid"; in the other order,
     * invalid options would get the valid color. Focus options get a 3px border instead of 1px,
     * disabled or hidden options drop to 0.42 opacity, and a centered dot repeats the state color.
     */
    private static GuiComponent<?> stateGlyph(String option, float size) {
        String value = normalized(option);
        RenderColor color = value.contains("invalid") || value.contains("disabled") || value.contains("hidden")
                ? RenderColor.hex("#FFE66E78")
                : value.contains("valid") || value.contains("enabled") || value.contains("visible")
                ? RenderColor.hex("#FF69C18F")
                : palette(option);
        ContainerComponent state = new ContainerComponent()
                .position(size * 0.16f, size * 0.27f)
                .size(size * 0.68f, size * 0.46f)
                .backgroundColor(color.withAlpha(35))
                .borderColor(color)
                .borderWidth(value.contains("focus") ? 3f : 1f)
                .cornerRadius(size * 0.08f)
                .opacity(value.contains("disabled") || value.contains("hidden") ? 0.42f : 1f);
        state.add(new CircleComponent().radius(size * 0.07f).centered().backgroundColor(color));
        return state;
    }

    /**
     * Matches the whole normalized option, unlike the substring tests in isFilter. "Blur Radius"
     * becomes "blurradius" and falls to the default saturate(1.25), while "backdrop-filters"
     * becomes "backdropfilters" and blurs. The result is always a chain of one filter.
     */
    private static GuiFilterChain filterFor(String option) {
        String value = normalized(option);
        GuiFilter filter = switch (value) {
            case "blur", "backdropfilters" -> GuiFilter.blur(2.5f);
            case "brightness" -> GuiFilter.brightness(1.45f);
            case "contrast" -> GuiFilter.contrast(1.6f);
            case "grayscale" -> GuiFilter.grayscale(1f);
            case "huerotate" -> GuiFilter.hueRotate(110f);
            case "invert" -> GuiFilter.invert(1f);
            case "opacity" -> GuiFilter.opacity(0.45f);
            case "saturate" -> GuiFilter.saturate(2f);
            case "sepia" -> GuiFilter.sepia(1f);
            case "dropshadow" -> GuiFilter.dropShadow(2f, 2f, 3f, RenderColor.hex("#CC000000"));
            default -> GuiFilter.saturate(1.25f);
        };
        return GuiFilterChain.of(filter);
    }

    /**
     * First tries the raw option as an enum name, upper-cased with hyphens turned into
     * underscores, so "dashed" gives DASHED. Anything valueOf rejects, including names with
     * spaces, gets a style chosen by floorMod(hash, 4), which stays between 0 and 3 even for
     * negative hashes.
     */
    private static GuiBorderStyle borderStyle(String option) {
        String exact = option.toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return GuiBorderStyle.valueOf(exact);
        } catch (IllegalArgumentException ignored) {
            return switch (Math.floorMod(option.hashCode(), 4)) {
                case 0 -> GuiBorderStyle.SOLID;
                case 1 -> GuiBorderStyle.DASHED;
                case 2 -> GuiBorderStyle.DOTTED;
                default -> GuiBorderStyle.DOUBLE;
            };
        }
    }

    /**
     * Exact names map to fixed colors, and "transparent" uses the accent at alpha 45 so the glyph
     * stays visible. Unknown names fall back to the hashed palette.
     */
    private static RenderColor colorFor(String option) {
        return switch (normalized(option)) {
            case "red", "danger" -> RenderColor.hex("#FFE66E78");
            case "green", "valid" -> RenderColor.hex("#FF69C18F");
            case "blue" -> RenderColor.hex("#FF5587EF");
            case "cyan" -> RenderColor.hex("#FF62C7D7");
            case "white" -> RenderColor.hex("#FFF0F0F2");
            case "black" -> RenderColor.hex("#FF08080A");
            case "transparent" -> ACCENT.withAlpha(45);
            default -> palette(option);
        };
    }

    /**
     * floorMod rather than % keeps the index between 0 and 5 when hashCode is negative. Callers
     * append suffixes such as "end" or "axis" to the key to get a second color from the same
     * option.
     */
    private static RenderColor palette(String value) {
        return PALETTE[Math.floorMod(value.hashCode(), PALETTE.length)];
    }

    /**
     * Returns the list itself, not a copy, when it already fits. Otherwise it picks limit indices
     * spread evenly from first to last, computed as index * (size - 1) / (limit - 1) and rounded.
     * For 10 options and limit 6 the picks are 0, 2, 4, 5, 7 and 9, returned as an unmodifiable
     * copy. With limit 1 the division is 0/0, which gives NaN and rounds to 0, so only the first
     * option is kept.
     */
    private static List<String> representativeOptions(List<String> options, int limit) {
        if (options.size() <= limit) {
            return options;
        }
        ArrayList<String> selected = new ArrayList<>(limit);
        for (int index = 0; index < limit; index++) {
            int source = Math.round(index * (options.size() - 1f) / (limit - 1f));
            selected.add(options.get(source));
        }
        return List.copyOf(selected);
    }

    private static boolean isBorder(String value) {
        return containsAny(value, "border", "dotted", "dashed", "double", "groove",
                "ridge", "slice");
    }

    private static boolean isGradient(String value) {
        return containsAny(value, "gradient", "linear", "radial", "conic", "srgb",
                "oklab", "oklch", "hue");
    }

    /**
     * An option that is exactly "grayscale" is excluded here, so unless the feature name decides
     * first, it reaches isType, which lists "grayscale". Longer values that contain it, such as
     * "grayscalefilter", still count as filters.
     */
    private static boolean isFilter(String value) {
        return containsAny(value, "blur", "brightness", "contrast", "grayscale",
                "huerotate", "invert", "saturate", "sepia", "dropshadow",
                "backdropfilters") && !value.equals("grayscale");
    }

    private static boolean isTransform(String value) {
        return containsAny(value, "transform", "translate", "scale", "rotate", "skew",
                "matrix", "perspective", "clip", "mask", "polygon", "ellipse",
                "motionpath", "offsetdistance");
    }

    private static boolean isColor(String value) {
        return containsAny(value, "color", "opacity", "red", "green", "blue", "cyan",
                "white", "black", "transparent", "fill");
    }

    /**
     * Options starting with "throw" are rejected before the substring list; "throwonoverflow", for
     * example, would otherwise match "overflow".
     */
    private static boolean isLayout(String value) {
        if (value.startsWith("throw")) {
            return false;
        }
        return containsAny(value, "width", "height", "size", "padding", "margin",
                "gap", "display", "flex", "grid", "row", "column", "align", "justify",
                "position", "anchor", "inset", "overflow", "content", "block",
                "inline", "table", "cell", "span", "track", "fraction", "percent",
                "pixels", "aspectratio", "boxsizing", "minwidth", "maxwidth",
                "minheight", "maxheight");
    }

    /**
     * Font file extensions count as media here; "woff" already matches any value that "woff2"
     * would.
     */
    private static boolean isMedia(String value) {
        return containsAny(value, "image", "svg", "asset", "icon", "texture", "skin",
                "face", "item", "model", "resource", "url", "woff", "woff2", "ttf",
                "otf", "ttc");
    }

    private static boolean isType(String value) {
        return containsAny(value, "text", "font", "glyph", "letter", "lineheight",
                "locale", "bidi", "grapheme", "harfbuzz", "icu", "caret", "selection",
                "highlight", "underline", "overline", "strikethrough", "wordbreak",
                "whitespace", "hyphenation", "antialias", "lcd", "grayscale");
    }

    /**
     * family checks state after layout but before motion, so an option holding both a state word
     * like "active" and a motion word draws as state.
     */
    private static boolean isState(String value) {
        return containsAny(value, "hover", "active", "focus", "disabled", "enabled",
                "checked", "indeterminate", "open", "valid", "invalid", "visible",
                "hidden", "collapsed", "selected", "pressed", "inrange", "outofrange",
                "firstchild", "lastchild", "onlychild", "empty", "root");
    }

    /**
     * Layout is checked earlier, so an option like "rowreverse" goes to layout through "row" and
     * never reaches this test.
     */
    private static boolean isMotion(String value) {
        return containsAny(value, "transition", "animation", "duration", "delay",
                "easing", "timeline", "realtime", "gametime", "scroll", "progress",
                "entry", "exit", "iterations", "alternate", "reverse", "forwards",
                "backwards", "accumulate", "essential", "reducedmotion");
    }

    /**
     * A plain substring test on an already-normalized value that returns true at the first
     * candidate found and false when none match or none are given.
     */
    private static boolean containsAny(String value, String... candidates) {
        for (String candidate : candidates) {
            if (value.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the default locale, then drops
     * every run of characters outside a-z and 0-9. "Hue-Rotate" becomes "huerotate" and "Drop
     * Shadow" becomes "dropshadow"; non-ASCII letters are removed too.
     */
    private static String normalized(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Bidi or direction options and grapheme or ICU options get their own fixed sample strings,
     * caret options show a bar after the letter, and all others use "Aa".
     */
    private static String sampleText(String option) {
        String value = normalized(option);
        if (value.contains("bidi") || value.contains("direction")) {
            return "\u05d0\u05d1";
        }
        if (value.contains("grapheme") || value.contains("icu")) {
            return "\u6587";
        }
        if (value.contains("caret")) {
            return "A|";
        }
        return "Aa";
    }

    /**
     * Shared text factory that turns the shadow off, so callers must opt back in, as typeGlyph
     * does.
     */
    private static TextComponent text(String value, float size, RenderColor color) {
        return new TextComponent()
                .text(value)
                .textScalePixels(size)
                .color(color)
                .shadow(false);
    }

    /**
     * Each constant selects exactly one glyph builder in visual, and family returns one of them
     * for every input.
     */
    private enum VisualFamily {
        COLOR,
        BORDER,
        GRADIENT,
        FILTER,
        TRANSFORM,
        LAYOUT,
        TYPE,
        MEDIA,
        WORLD,
        MOTION,
        SCREEN,
        RUNTIME,
        CONTROL,
        COMPOSITION,
        STATE
    }
}
