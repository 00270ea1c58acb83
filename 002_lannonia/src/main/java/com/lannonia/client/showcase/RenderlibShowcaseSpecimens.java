/*
 * Builds the live preview shown for one showcase catalog entry. build() matches the entry's exact
 * name to a private factory, wraps the result in a fixed-size centering stage, and hands names it
 * does not list to RenderlibShowcaseOptionSpecimens.board. Each factory creates new components and
 * returns them, and no mutable state is kept between calls. The factories are made from shared
 * helpers: flex rows and columns, captioned columns, absolutely placed blocks, and tile builders.
 * The palette is mostly taken from RenderlibLibraryExplorerView so the previews match the explorer
 * around them, with three extra local colors.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ButtonComponent;
import com.lannonia.api.gui.CircleComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.DashedButtonComponent;
import com.lannonia.api.gui.DropdownComponent;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiGlow;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiImageFit;
import com.lannonia.api.gui.GuiOverflowMode;
import com.lannonia.api.gui.GuiShadow;
import com.lannonia.api.gui.GuiSvgBuilder;
import com.lannonia.api.gui.IconButtonComponent;
import com.lannonia.api.gui.ItemModelComponent;
import com.lannonia.api.gui.MultilineTextInputComponent;
import com.lannonia.api.gui.PlayerFaceComponent;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.ScrollContainerComponent;
import com.lannonia.api.gui.ShapeComponent;
import com.lannonia.api.gui.SliderComponent;
import com.lannonia.api.gui.SliderValueLabelPosition;
import com.lannonia.api.gui.SvgComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.TextInputComponent;
import com.lannonia.api.gui.ToggleSwitchComponent;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiGridPlacement;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderStyle;

import java.util.List;

import net.minecraft.world.item.Items;

final class RenderlibShowcaseSpecimens {
    /**
     * Five palette entries are aliases of the explorer view's constants, so a palette change there
     * also changes every specimen. BORDER is bound to the view's strong border color and not to a
     * plainer border color.
     */
    private static final RenderColor TEXT = RenderlibLibraryExplorerView.TEXT;
    private static final RenderColor MUTED = RenderlibLibraryExplorerView.MUTED;
    private static final RenderColor BORDER = RenderlibLibraryExplorerView.BORDER_STRONG;
    private static final RenderColor SURFACE = RenderlibLibraryExplorerView.SURFACE;
    private static final RenderColor ACCENT = RenderlibLibraryExplorerView.ACCENT;
    /**
     * These three colors exist only here and are used to tell sibling tiles apart where ACCENT
     * alone would make them look the same.
     */
    private static final RenderColor RED = RenderColor.hex("#FFE66E78");
    private static final RenderColor GREEN = RenderColor.hex("#FF69C18F");
    private static final RenderColor GOLD = RenderColor.hex("#FFE0B968");

    /**
     * Has only static factories, so instances are never created.
     */
    private RenderlibShowcaseSpecimens() {
    }

    /**
     * Returns a 760 by 320 centering stage that holds exactly one specimen. Names are matched
     * exactly and case-sensitively, and several catalog names can share one specimen. For example,
     * "Borders" and "Border images" both get borderSpecimen(). A null name throws
     * NullPointerException from the string switch.
     */
    static ContainerComponent build(RenderlibShowcaseCatalog.Entry entry) {
        ContainerComponent stage = centerStage();
        ContainerComponent specimen = switch (entry.name()) {
            case "ButtonComponent" -> buttonSpecimen();
            case "DashedButtonComponent" -> dashedButtonSpecimen();
            case "IconButtonComponent" -> iconButtonSpecimen();
            case "ToggleSwitchComponent" -> toggleSpecimen();
            case "SliderComponent" -> sliderSpecimen();
            case "DropdownComponent" -> dropdownSpecimen();
            case "TextInputComponent" -> textInputSpecimen();
            case "MultilineTextInputComponent" -> multilineSpecimen();
            case "RectangleComponent", "CircleComponent", "ShapeComponent" -> shapeSpecimen();
            case "ScrollContainerComponent", "Scrolling behavior", "Scroll snapping & controls" ->
                scrollSpecimen();
            case "Solid fills & opacity" -> opacitySpecimen();
            case "Advanced gradients", "Mesh gradients", "World paint & gradients" -> gradientSpecimen();
            case "Layered backgrounds", "Masks" -> layerSpecimen();
            case "Borders", "Border images" -> borderSpecimen();
            case "Outlines, shadows & glow", "Filters & backdrops" -> effectSpecimen();
            case "Transforms", "Motion paths", "Clip paths" -> transformSpecimen();
            case "TextComponent", "GuiTextStyle", "Font families & sources", "Font policy",
                    "Shaping & bidi", "Text antialiasing", "Text paint & editing" -> textSpecimen();
            // The media case passes the name along because mediaSpecimen picks between three
            // layouts based on it.
            case "ImageComponent", "SvgComponent", "AssetComponent", "Retained SVG documents",
                    "PlayerFaceComponent", "EntityModelComponent", "ItemModelComponent" -> mediaSpecimen(entry.name());
            // Any name not listed above, including a spelling that differs only in case, goes to
            // the option board.
            default -> fallback(entry);
        };
        stage.add(specimen);
        return stage;
    }

    /**
     * Delegates so that entries without a hand-built preview still show a generic board built from
     * the entry.
     */
    private static ContainerComponent fallback(RenderlibShowcaseCatalog.Entry entry) {
        return RenderlibShowcaseOptionSpecimens.board(entry);
    }

    /**
     * Shows three button states side by side. Each button starts from demoButton, so they differ
     * only in the changes made afterwards.
     */
    private static ContainerComponent buttonSpecimen() {
        ContainerComponent row = specimenRow();
        ButtonComponent normal = demoButton("Default", ACCENT);
        ButtonComponent focused = demoButton("Focused", ACCENT);
        // The "focused" look comes only from a 2-pixel TEXT border. No focus state is set on the
        // component.
        focused.borderColor(TEXT).borderWidth(2.0F);
        ButtonComponent disabled = demoButton("Disabled", MUTED);
        // Disabling it and lowering opacity to 0.45 dims the button without changing its colors.
        disabled.enabled(false).opacity(0.45F);
        row.add(normal).add(focused).add(disabled);
        return row;
    }

    private static ContainerComponent dashedButtonSpecimen() {
        ContainerComponent row = specimenRow();
        // The index drives all three variants. dash() receives (4, 3, 1), (8, 5, 2) and (12, 7, 3)
        // for indices 0, 1 and 2, and only index 2 switches to GOLD.
        for (int index = 0; index < 3; index++) {
            DashedButtonComponent button = new DashedButtonComponent();
            button.text(index == 0 ? "Short dash" : index == 1 ? "Wide gap" : "Heavy");
            button.size(170.0F, 54.0F);
            button.dashColor(index == 2 ? GOLD : ACCENT);
            button.dash(4.0F + index * 4.0F, 3.0F + index * 2.0F, 1.0F + index);
            button.labelComponent().color(TEXT).textScalePixels(11.0F);
            row.add(button);
        }
        return row;
    }

    private static ContainerComponent iconButtonSpecimen() {
        ContainerComponent row = specimenRow();
        // Each path string becomes one icon button, drawn on the 16-unit canvas set up below.
        List<String> paths = List.of("M3 8h10M8 3v10", "M3 4h10M3 8h10M3 12h10", "M4 4l8 8M12 4l-8 8");
        for (String path : paths) {
            IconButtonComponent button = new IconButtonComponent();
            button.size(56.0F, 56.0F);
            // The SVG source is built with a 16 by 16 size and a matching viewBox, and it is
            // stroked, not filled.
            button.svg(new GuiSvgBuilder().size(16.0F, 16.0F).viewBox(0.0F, 0.0F, 16.0F, 16.0F)
                    .path(path, shape -> shape.attr("fill", "none").attr("stroke", "#82AAFF")
                            .attr("stroke-width", "2").attr("stroke-linecap", "round"))
                    .toSource());
            // The icon is shown at 24 pixels from a 16-unit viewBox, a 1.5 ratio, inside a
            // 56-pixel button.
            button.iconComponent().size(24.0F, 24.0F);
            row.add(button);
        }
        return row;
    }

    private static ContainerComponent toggleSpecimen() {
        ContainerComponent row = specimenRow();
        row.add(labeled("Off", new ToggleSwitchComponent().initialValue(false)));
        row.add(labeled("On", new ToggleSwitchComponent().initialValue(true)
                .trackOnColor(ACCENT)));
        // The third switch starts as false but is marked indeterminate, so it shows the mixed
        // state and not the off state.
        row.add(labeled("Mixed", new ToggleSwitchComponent().initialValue(false).indeterminate(true)));
        return row;
    }

    private static ContainerComponent sliderSpecimen() {
        ContainerComponent column = specimenColumn();
        // The value 65 lies on the 5-step grid from 0 to 100. The formatter rounds before adding
        // the suffix, so the label reads "65%" and not "65.0%".
        SliderComponent slider = new SliderComponent()
                .size(420.0F, 62.0F).min(0.0D).max(100.0D).step(5.0D).value(65.0D)
                .fillColor(ACCENT).valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .valueFormatter(value -> Math.round(value) + "%");
        column.add(slider);
        column.add(text("Drag the thumb or use the arrow keys", 11.0F, MUTED));
        return column;
    }

    private static ContainerComponent dropdownSpecimen() {
        // The initial value "auto" is the key of the first option, not its display label
        // "Automatic".
        DropdownComponent<String> dropdown = new DropdownComponent<String>()
                .addOption("auto", "Automatic").addOption("safe", "Safe").addOption("full", "Full")
                .value("auto");
        dropdown.size(300.0F, 52.0F).backgroundColor(SURFACE).borderColor(BORDER);
        return labeled("Renderer mode", dropdown);
    }

    private static ContainerComponent textInputSpecimen() {
        // The initial text is 16 characters, well inside the 64-character maxLength.
        TextInputComponent input = new TextInputComponent()
                .size(430.0F, 48.0F).placeholder("Type to test grapheme-safe editing")
                .value("RenderLib search").maxLength(64).backgroundColor(SURFACE)
                .borderColor(BORDER);
        return labeled("Editable field", input);
    }

    private static ContainerComponent multilineSpecimen() {
        // The embedded newlines give the field three starting lines. gradient(null) is passed
        // together with the surface background.
        MultilineTextInputComponent input = new MultilineTextInputComponent()
                .size(500.0F, 180.0F)
                .value("Retained multiline input\nSelection, clipboard and vertical navigation\nEdit this content directly.")
                .backgroundColor(SURFACE).gradient(null).borderColor(BORDER);
        return labeled("Editable multiline field", input);
    }

    /**
     * Every shape occupies 92 by 92 pixels. The circle gets this from radius 46 instead of a size
     * call.
     */
    private static ContainerComponent shapeSpecimen() {
        ContainerComponent row = specimenRow();
        row.add(new RectangleComponent().size(92.0F, 92.0F)
                .backgroundColor(ACCENT)
                .cornerRadius(10.0F));
        row.add(new CircleComponent().radius(46.0F).backgroundColor(RED));
        row.add(new ShapeComponent().plus(0.34F).size(92.0F, 92.0F).backgroundColor(GREEN));
        // The elbow shape takes a thickness-style fraction and the corner it bends around.
        row.add(new ShapeComponent().elbow(0.28F, ShapeComponent.ElbowCorner.TOP_LEFT)
                .size(92.0F, 92.0F).backgroundColor(GOLD));
        return row;
    }

    /**
     * Nine rows of 24 pixels with eight 8-pixel gaps make 280 pixels of content, taller than the
     * 210-pixel box. The widest row is 360 pixels, which fits in 420 minus 28 padding (392), so
     * only the vertical extent overflows.
     */
    private static ContainerComponent scrollSpecimen() {
        ScrollContainerComponent scroll = new ScrollContainerComponent();
        scroll.size(420.0F, 210.0F).padding(14.0F).display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN).rowGap(GuiLength.pixels(8.0F))
                .backgroundColor(SURFACE).borderColor(BORDER).borderWidth(1.0F)
                .cornerRadius(8.0F);
        // The two modes are hidden and scroll. The row sizes above are chosen so that only the
        // vertical content actually exceeds the box.
        scroll.overflow(GuiOverflowMode.HIDDEN, GuiOverflowMode.SCROLL);
        for (int index = 0; index < 9; index++) {
            // Widths fall by 12 pixels per row, from 360 down to 264, and only the third row
            // (index 2) is accented.
            scroll.add(new RectangleComponent().size(360.0F - index * 12.0F, 24.0F)
                    .backgroundColor(index == 2 ? ACCENT : RenderColor.hex("#FF34343A"))
                    .cornerRadius(4.0F));
        }
        return scroll;
    }

    private static ContainerComponent opacitySpecimen() {
        // A stacking container lets the blocks keep the absolute positions set by block().
        ContainerComponent canvas = new ContainerComponent().size(420.0F, 180.0F).stack();
        // Each block is 150 pixels wide and starts 102 pixels after the previous one, so neighbors
        // overlap by 48 pixels (34 + 150 = 184, and 184 - 136 = 48). Opacity steps down from 1.0
        // to 0.68 to 0.42 across them.
        canvas.add(block(34.0F, 36.0F, 150.0F, 112.0F, ACCENT, 1.0F));
        canvas.add(block(136.0F, 36.0F, 150.0F, 112.0F, RED, 0.68F));
        canvas.add(block(238.0F, 36.0F, 150.0F, 112.0F, GREEN, 0.42F));
        return canvas;
    }

    private static ContainerComponent gradientSpecimen() {
        ContainerComponent row = specimenRow();
        // Shows a linear, a radial and a conic gradient in three identical 170 by 150 tiles.
        row.add(gradientTile(new GuiGradient().startColor(ACCENT).endColor(RED).angleDegrees(45.0F)));
        row.add(gradientTile(new GuiGradient().radial().center(0.35F, 0.30F).radius(0.90F)
                .stops(new GuiGradient.Stop(0.0F, GOLD), new GuiGradient.Stop(1.0F, RenderColor.hex("#FF392562")))));
        // The conic stops begin and end on ACCENT, so the sweep returns to its starting color at
        // 1.0.
        row.add(gradientTile(new GuiGradient().conic().center(0.5F, 0.5F)
                .stops(new GuiGradient.Stop(0.0F, ACCENT), new GuiGradient.Stop(0.34F, RED),
                        new GuiGradient.Stop(0.68F, GREEN), new GuiGradient.Stop(1.0F, ACCENT))));
        return row;
    }

    private static ContainerComponent layerSpecimen() {
        ContainerComponent stack = new ContainerComponent().size(380.0F, 220.0F).stack();
        // Each rectangle moves 38 pixels right and 18 pixels up: (72, 62), (110, 44), (148, 26).
        // Rotation goes -8, 0, 8 degrees. Only the first is fully opaque, and only the last has a
        // TEXT border.
        for (int index = 0; index < 3; index++) {
            stack.add(new RectangleComponent().position(72.0F + index * 38.0F, 62.0F - index * 18.0F)
                    .size(190.0F, 110.0F)
                    .backgroundColor(index == 0 ? RenderColor.hex("#FF27272C") : index == 1 ? GREEN : ACCENT)
                    .opacity(index == 0 ? 1.0F : 0.72F).borderColor(index == 2 ? TEXT : BORDER)
                    .borderWidth(1.0F).cornerRadius(8.0F)
                    .transform(GuiTransform.rotate(-8.0F + index * 8.0F)));
        }
        return stack;
    }

    private static ContainerComponent borderSpecimen() {
        ContainerComponent row = specimenRow();
        // The three tiles differ only in border style and color. borderTile builds the rest the
        // same way.
        row.add(borderTile("Solid", GuiBorderStyle.SOLID, ACCENT));
        row.add(borderTile("Dashed", GuiBorderStyle.DASHED, GREEN));
        row.add(borderTile("Double", GuiBorderStyle.DOUBLE, GOLD));
        return row;
    }

    private static ContainerComponent effectSpecimen() {
        ContainerComponent row = specimenRow();
        // Each tile demonstrates one effect on its own: a box shadow offset 12 by 12 with blur 22,
        // a green glow with blur 18 and spread 2, and a filter chain.
        ContainerComponent shadow = effectTile(ACCENT);
        shadow.boxShadow(new GuiShadow().color(RenderColor.hex("#AA000000")).blur(22.0F).offset(12.0F, 12.0F));
        ContainerComponent glow = effectTile(GREEN);
        glow.boxGlow(new GuiGlow().color(GREEN.withAlpha(120)).blur(18.0F).spread(2.0F));
        ContainerComponent filter = effectTile(RED);
        // The chain is built from saturate 1.8 and contrast 1.2.
        filter.filters(GuiFilterChain.of(GuiFilter.saturate(1.80F), GuiFilter.contrast(1.20F)));
        row.add(shadow).add(glow).add(filter);
        return row;
    }

    private static ContainerComponent transformSpecimen() {
        ContainerComponent row = specimenRow();
        // The first two tiles carry a rotation and a non-uniform scale. The third shows a circular
        // clip path over a 135-degree linear gradient.
        row.add(transformTile(GuiTransform.rotate(-14.0F), ACCENT));
        row.add(transformTile(GuiTransform.scale(0.78F, 1.15F), RED));
        row.add(new ShapeComponent().size(110.0F, 110.0F)
                .shape(GuiClipPath.circle(0.48F, 0.50F, 0.50F))
                .gradient(new GuiGradient().startColor(GREEN).endColor(ACCENT).angleDegrees(135.0F)));
        return row;
    }

    /**
     * Uses a captioned column but overrides its centered alignment with START, so lines of
     * different width line up on the leading edge.
     */
    private static ContainerComponent textSpecimen() {
        ContainerComponent column = specimenColumn();
        column.alignItems(GuiAlignment.START);
        column.add(text("RenderLib Typography", 34.0F, TEXT));
        // Mixes several scripts, including a right-to-left one, in one line to show shaping and
        // bidi handling.
        column.add(text("مرحبا  ·  नमस्ते  ·  こんにちは  ·  Hello", 20.0F, ACCENT));
        column.add(text("Grayscale   LCD RGB   LCD BGR", 15.0F, MUTED).letterSpacing(1.2F));
        // The highlight box fills with ACCENT at alpha 35 and draws ACCENT as its border.
        ContainerComponent highlight = new ContainerComponent().size(460.0F, 42.0F)
                .padding(8.0F).backgroundColor(ACCENT.withAlpha(35)).borderColor(ACCENT)
                .borderWidth(1.0F);
        highlight.add(text("Selection, caret, stroke, decoration and highlight", 12.0F, TEXT));
        column.add(highlight);
        return column;
    }

    private static ContainerComponent mediaSpecimen(String name) {
        // Two names get dedicated live components. Every other media name falls through to the
        // SVG-and-tiles row below.
        if (name.equals("PlayerFaceComponent")) {
            PlayerFaceComponent face = new PlayerFaceComponent()
                    .username("SampleSkinUser").showHatLayer(true).fit(GuiImageFit.CONTAIN);
            face.size(150.0F, 150.0F).backgroundColor(SURFACE).borderColor(BORDER).borderWidth(1.0F);
            return labeled("Live player skin", face);
        }
        if (name.equals("ItemModelComponent")) {
            // The item model is shown rotated on two axes and zoomed 1.25 times.
            ItemModelComponent model = new ItemModelComponent().item(Items.DIAMOND)
                    .rotation(22.0F, 35.0F, 0.0F).zoom(1.25F);
            model.size(180.0F, 180.0F).backgroundColor(SURFACE).borderColor(BORDER).borderWidth(1.0F)
                    .cornerRadius(10.0F);
            return labeled("Native item model", model);
        }
        ContainerComponent row = specimenRow();
        // The viewBox matches the 96-unit size. The drawing is then shown at 150 pixels with
        // CONTAIN fitting.
        SvgComponent svg = new SvgComponent().builder(new GuiSvgBuilder().size(96.0F, 96.0F)
                .viewBox(0.0F, 0.0F, 96.0F, 96.0F)
                .rect(8.0F, 8.0F, 80.0F, 80.0F, shape -> shape.attr("rx", "16")
                        .attr("fill", "#18243B").attr("stroke", "#82AAFF").attr("stroke-width", "4"))
                .path("M26 58 42 40l12 12 16-22", shape -> shape.attr("fill", "none")
                        .attr("stroke", "#69C18F").attr("stroke-width", "6").attr("stroke-linecap", "round"))
        ).fit(GuiImageFit.CONTAIN).size(150.0F, 150.0F);
        row.add(svg);
        // Two plain circle tiles stand beside the SVG so the row has three media-sized items.
        row.add(mediaTile(ACCENT)).add(mediaTile(RED));
        return row;
    }

    /**
     * Lays out three colored nodes joined by two bar "arrows", in the order node, arrow, node,
     * arrow, node.
     */
    private static ContainerComponent controlFlowSpecimen() {
        ContainerComponent row = specimenRow();
        row.add(flowNode(ACCENT));
        row.add(arrow());
        row.add(flowNode(GREEN));
        row.add(arrow());
        row.add(flowNode(GOLD));
        return row;
    }

    private static ContainerComponent compositionSpecimen() {
        // The top block spans x 150 to 280. The two lower blocks start at y 126. The 4-pixel
        // connectors at y 68 to 122 and y 94 to 98 sit in the gap between the top block (bottom at
        // 62) and the lower row.
        ContainerComponent tree = new ContainerComponent().size(430.0F, 220.0F).stack();
        tree.add(block(150.0F, 12.0F, 130.0F, 50.0F, ACCENT, 1.0F));
        tree.add(block(38.0F, 126.0F, 150.0F, 62.0F, SURFACE, 1.0F));
        tree.add(block(242.0F, 126.0F, 150.0F, 62.0F, SURFACE, 1.0F));
        tree.add(block(210.0F, 68.0F, 4.0F, 54.0F, BORDER, 1.0F));
        tree.add(block(110.0F, 94.0F, 204.0F, 4.0F, BORDER, 1.0F));
        return tree;
    }

    /**
     * The checks run in order and are case-sensitive. A name containing "Table" gets a 4 by 3 grid
     * with a header row even if it also contains "Grid". "Paged" or "Fragment" gives three tilted
     * sheets. Otherwise "Grid" selects 4 columns and anything else 3.
     */
    private static ContainerComponent layoutSpecimen(String name) {
        if (name.contains("Table")) {
            return gridDiagram(4, 3, true);
        }
        if (name.contains("Paged") || name.contains("Fragment")) {
            ContainerComponent row = specimenRow();
            // The sheets are tilted -8, 0 and +8 degrees. pageSheet gives only the untilted middle
            // one an accent border.
            row.add(pageSheet(-8.0F)).add(pageSheet(0.0F)).add(pageSheet(8.0F));
            return row;
        }
        int columns = name.contains("Grid") ? 4 : 3;
        return gridDiagram(columns, 3, false);
    }

    private static ContainerComponent styleSpecimen(String kind) {
        // Maps a style kind keyword to one of the shared specimens. An unknown kind gives the tile
        // matrix.
        return switch (kind) {
            case "swatch" -> opacitySpecimen();
            case "gradient" -> gradientSpecimen();
            case "layer" -> layerSpecimen();
            case "border" -> borderSpecimen();
            case "shadow" -> effectSpecimen();
            default -> matrixSpecimen();
        };
    }

    private static ContainerComponent motionSpecimen() {
        ContainerComponent timeline = new ContainerComponent().size(560.0F, 160.0F).stack();
        timeline.add(block(42.0F, 78.0F, 476.0F, 4.0F, BORDER, 1.0F));
        // Circle x positions step by 116: 50, 166, 282, 398, 514. Indices 0 to 2 are filled, and
        // the rest show only an accent outline.
        for (int index = 0; index < 5; index++) {
            // The middle circle is 4 pixels larger in radius and raised 4 pixels (68 + 12 = 72 + 8
            // = 80). Assuming positions are top-left, all centers then meet the track's middle at
            // 80 (78 + 4/2).
            timeline.add(new CircleComponent().radius(index == 2 ? 12.0F : 8.0F)
                    .position(50.0F + index * 116.0F, index == 2 ? 68.0F : 72.0F)
                    .backgroundColor(index <= 2 ? ACCENT : SURFACE).borderColor(ACCENT).borderWidth(2.0F));
        }
        return timeline;
    }

    private static ContainerComponent screenSpecimen() {
        // The grid has a fixed 120-pixel column and a flexible column, and a flexible row above a
        // fixed 42-pixel row.
        ContainerComponent screen = new ContainerComponent().size(480.0F, 270.0F).padding(18.0F)
                .display(GuiDisplay.GRID)
                .gridTemplate(GuiGridTemplate.builder().columns(GuiGridTrack.pixels(120.0F), GuiGridTrack.fraction(1.0F))
                        .rows(GuiGridTrack.fraction(1.0F), GuiGridTrack.pixels(42.0F)).build())
                .backgroundColor(RenderColor.hex("#FF101012")).borderColor(BORDER).borderWidth(2.0F)
                .cornerRadius(12.0F);
        // Three panels are placed by grid placement calls instead of by explicit sizes, so their
        // extents come from the tracks above.
        screen.add(new RectangleComponent().backgroundColor(SURFACE).gridPlacement(GuiGridPlacement.cell(1, 1)));
        screen.add(new RectangleComponent().backgroundColor(ACCENT.withAlpha(35)).borderColor(ACCENT)
                .borderWidth(1.0F).gridPlacement(GuiGridPlacement.cell(1, 2)));
        screen.add(new RectangleComponent().backgroundColor(GREEN.withAlpha(45))
                .gridPlacement(GuiGridPlacement.span(2, 1, 1, 2)));
        return screen;
    }

    private static ContainerComponent worldSpecimen() {
        ContainerComponent world = new ContainerComponent().size(560.0F, 250.0F).stack();
        // Six thin lines step 74 pixels right and 14 pixels up each, from (58, 158) to (428, 88).
        // All are rotated -12 degrees.
        for (int index = 0; index < 6; index++) {
            world.add(block(58.0F + index * 74.0F, 158.0F - index * 14.0F, 180.0F, 2.0F,
                    RenderColor.hex("#556B7894"), 1.0F).transform(GuiTransform.rotate(-12.0F)));
        }
        // The square spans x 238 to 324, centered at 281. The 4-pixel gold bar at x 279 is also
        // centered at 281, so the bar runs through the square's middle.
        world.add(new RectangleComponent().position(238.0F, 56.0F).size(86.0F, 86.0F)
                .backgroundColor(ACCENT.withAlpha(35)).borderColor(ACCENT).borderWidth(3.0F)
                .transform(GuiTransform.rotate(24.0F)));
        world.add(block(279.0F, 16.0F, 4.0F, 188.0F, GOLD, 0.90F));
        return world;
    }

    private static ContainerComponent runtimeSpecimen(String name) {
        // The matching is case-sensitive. "budget" and "statistics" must be lowercase and
        // "Diagnostics" capitalized. Other names get the tile matrix.
        if (name.contains("budget") || name.contains("statistics") || name.contains("Diagnostics")) {
            return barsSpecimen();
        }
        return matrixSpecimen();
    }

    private static ContainerComponent barsSpecimen() {
        ContainerComponent bars = specimenColumn();
        // Each track is a 500-pixel stack holding one filled rectangle. Fill widths grow by 72:
        // 110, 182, 254, 326 and 398. Only the last fill is GOLD.
        for (int index = 0; index < 5; index++) {
            ContainerComponent bar = new ContainerComponent().size(500.0F, 18.0F).stack()
                    .backgroundColor(RenderColor.hex("#FF29292E")).cornerRadius(5.0F);
            bar.add(new RectangleComponent().size(110.0F + index * 72.0F, 18.0F)
                    .backgroundColor(index == 4 ? GOLD : ACCENT).cornerRadius(5.0F));
            bars.add(bar);
        }
        return bars;
    }

    private static ContainerComponent matrixSpecimen() {
        // Eight 42-pixel columns with 8-pixel gaps use 392 pixels of the 430 width. Four rows use
        // 192 of 220 pixels.
        ContainerComponent grid = new ContainerComponent().size(430.0F, 220.0F)
                .display(GuiDisplay.GRID)
                .gridTemplate(GuiGridTemplate.builder().columns(GuiGridTrack.repeat(8, GuiGridTrack.pixels(42.0F)))
                        .rows(GuiGridTrack.repeat(4, GuiGridTrack.pixels(42.0F))).build())
                .columnGap(GuiLength.pixels(8.0F)).rowGap(GuiLength.pixels(8.0F));
        // Exactly 32 cells fill the 8 by 4 template. Cells whose index is divisible by 5 or 7 turn
        // green (0, 5, 7, 10, 14, 15, 20, 21, 25, 28, 30), which is 11 cells.
        for (int index = 0; index < 32; index++) {
            grid.add(new RectangleComponent()
                    .backgroundColor(index % 5 == 0 || index % 7 == 0 ? GREEN : RenderColor.hex("#FF34343A"))
                    .cornerRadius(5.0F));
        }
        return grid;
    }

    private static ContainerComponent gridDiagram(int columns, int rows, boolean header) {
        // Columns and rows are equal fractions of the space left after the 8-pixel padding and the
        // 7-pixel gaps.
        ContainerComponent grid = new ContainerComponent().size(520.0F, 240.0F).padding(8.0F)
                .display(GuiDisplay.GRID)
                .gridTemplate(GuiGridTemplate.builder().columns(GuiGridTrack.repeat(columns, GuiGridTrack.fraction(1.0F)))
                        .rows(GuiGridTrack.repeat(rows, GuiGridTrack.fraction(1.0F))).build())
                .columnGap(GuiLength.pixels(7.0F)).rowGap(GuiLength.pixels(7.0F));
        // Adds exactly columns times rows cells, so every track is filled once.
        for (int index = 0; index < columns * rows; index++) {
            // The header test comes first, so header cells never take the every-fourth green tint.
            // With 4 columns, cells 0 to 3 are header and 4 and 8 are green.
            RenderColor color = header && index < columns ? ACCENT.withAlpha(80)
                    : index % 4 == 0 ? GREEN.withAlpha(65) : SURFACE;
            // Index columns + 1 is the second cell of the second row (index 5 when there are 4
            // columns), and it is the only cell with an accent border.
            grid.add(new RectangleComponent().backgroundColor(color).borderColor(index == columns + 1 ? ACCENT : BORDER)
                    .borderWidth(1.0F).cornerRadius(5.0F));
        }
        return grid;
    }

    /**
     * Both alignment calls center the single specimen inside the 760 by 320 stage.
     */
    private static ContainerComponent centerStage() {
        return new ContainerComponent().size(760.0F, 320.0F).display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER);
    }

    private static ContainerComponent specimenRow() {
        // A fixed 700 by 260 row that neither grows nor shrinks and never wraps. Its 22-pixel
        // column gap separates tiles, and the row gap has no effect while wrapping is off.
        return new ContainerComponent().size(700.0F, 260.0F).display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW).flexWrap(GuiFlexWrap.NOWRAP).flexGrow(0.0F)
                .flexShrink(0.0F).alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER).columnGap(GuiLength.pixels(22.0F))
                .rowGap(GuiLength.pixels(18.0F));
    }

    private static ContainerComponent specimenColumn() {
        // Auto sizing lets the column shrink to its content, so captioned controls take only the
        // space they need inside the stage.
        return new ContainerComponent().size(GuiLength.auto(), GuiLength.auto()).display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN).alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER).rowGap(GuiLength.pixels(14.0F));
    }

    /**
     * Puts a small muted caption above the component. Both are added to a fresh column, so the
     * caption always comes first.
     */
    private static ContainerComponent labeled(String label, GuiComponent<?> component) {
        ContainerComponent column = specimenColumn();
        column.add(text(label, 10.0F, MUTED));
        column.add(component);
        return column;
    }

    private static ButtonComponent demoButton(String label, RenderColor color) {
        ButtonComponent button = new ButtonComponent();
        // Sets a flat surface background with a one-pixel border in the given color, and passes
        // null to gradient and shadow. On hover the background becomes the same color at alpha 35.
        button.text(label).size(170.0F, 54.0F).backgroundColor(SURFACE).gradient(null)
                .borderColor(color).borderWidth(1.0F).cornerRadius(7.0F).shadow(null)
                .hovered(state -> state.backgroundColor(color.withAlpha(35)));
        button.labelComponent().color(TEXT).textScalePixels(11.0F);
        return button;
    }

    /**
     * Places a bordered, rounded box at absolute coordinates. This is meaningful inside containers
     * built with stack(). The opacity argument applies to the whole box, border included.
     */
    private static ContainerComponent block(float x, float y, float width, float height, RenderColor color,
                                            float opacity) {
        return new ContainerComponent().position(x, y).size(width, height)
                .backgroundColor(color).opacity(opacity).borderColor(BORDER)
                .borderWidth(1.0F).cornerRadius(8.0F);
    }

    private static ContainerComponent gradientTile(GuiGradient gradient) {
        // All gradient tiles share one size and border, so only the gradient differs between them.
        return new ContainerComponent().size(170.0F, 150.0F).gradient(gradient)
                .borderColor(BORDER).borderWidth(1.0F).cornerRadius(10.0F);
    }

    private static ContainerComponent borderTile(String label, GuiBorderStyle style, RenderColor color) {
        // The flex centering keeps the label in the middle of the tile whatever the border width.
        ContainerComponent tile = new ContainerComponent().size(170.0F, 130.0F).display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER)
                .backgroundColor(SURFACE).border(GuiBorder.uniform(4.0F, style, color, 10.0F));
        tile.add(text(label, 11.0F, TEXT));
        return tile;
    }

    private static ContainerComponent effectTile(RenderColor color) {
        // The fill is the tile color at alpha 95, with the full color as the border.
        return new ContainerComponent().size(150.0F, 130.0F).backgroundColor(color.withAlpha(95))
                .borderColor(color).borderWidth(1.0F).cornerRadius(14.0F);
    }

    private static ContainerComponent transformTile(GuiTransform transform, RenderColor color) {
        // The transform is applied to the whole tile, border included.
        return new ContainerComponent().size(120.0F, 120.0F).backgroundColor(color.withAlpha(75))
                .borderColor(color).borderWidth(2.0F).cornerRadius(10.0F).transform(transform);
    }

    private static ContainerComponent mediaTile(RenderColor color) {
        // The padding and centering place a 68-pixel circle (radius 34) in the middle of a
        // 145-pixel tile.
        ContainerComponent tile = new ContainerComponent().size(145.0F, 145.0F).padding(14.0F)
                .display(GuiDisplay.FLEX).alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER).backgroundColor(SURFACE)
                .borderColor(BORDER).borderWidth(1.0F).cornerRadius(10.0F);
        tile.add(new CircleComponent().radius(34.0F).backgroundColor(color));
        return tile;
    }

    private static ContainerComponent pageSheet(float rotation) {
        // BORDER_BOX makes the 16-pixel padding fit inside the 140 by 190 size. A rotation of
        // exactly 0 selects the accent border.
        ContainerComponent page = new ContainerComponent().size(140.0F, 190.0F).padding(16.0F)
                .boxSizing(GuiBoxSizing.BORDER_BOX).display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN).rowGap(GuiLength.pixels(12.0F))
                .backgroundColor(RenderColor.hex("#FFE8E8EC")).borderColor(rotation == 0.0F ? ACCENT : BORDER)
                .borderWidth(2.0F).transform(GuiTransform.rotate(rotation));
        // Six text-line bars, where the first is accent-colored and the last is shorter, at 64
        // pixels.
        for (int index = 0; index < 6; index++) {
            page.add(new RectangleComponent().size(index == 5 ? 64.0F : 105.0F, 7.0F)
                    .backgroundColor(index == 0 ? ACCENT : RenderColor.hex("#66404048")));
        }
        return page;
    }

    private static ContainerComponent flowNode(RenderColor color) {
        // A padded, centered box with a solid circle of the same color at its center and a
        // 35-alpha fill.
        ContainerComponent node = new ContainerComponent().size(120.0F, 90.0F).padding(10.0F)
                .display(GuiDisplay.FLEX).alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER).backgroundColor(color.withAlpha(35))
                .borderColor(color).borderWidth(2.0F).cornerRadius(9.0F);
        node.add(new CircleComponent().radius(13.0F).backgroundColor(color));
        return node;
    }

    private static RectangleComponent arrow() {
        // A 54 by 3 bar in the border color. It connects flow nodes in a row through the row's
        // gaps.
        return new RectangleComponent().size(54.0F, 3.0F).backgroundColor(BORDER);
    }

    /**
     * Makes a label at the given pixel scale with text shadow turned off. The cast gives back the
     * TextComponent type, so callers can keep chaining text-specific calls such as letterSpacing.
     */
    private static TextComponent text(String value, float size, RenderColor color) {
        return (TextComponent) new TextComponent().text(value)
                .textScalePixels(size).color(color).shadow(false);
    }
}
