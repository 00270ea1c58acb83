/*
 * Builds a frosted-glass HUD card that summarises how many demo layers are active, and keeps it
 * current. The constructor assembles the component tree once under a single HudLayoutElement and
 * keeps references only to the parts that change: the total count, the scene summary line and two
 * meters. refresh() reads live counts from RenderlibDemo and rewrites those texts and meter fills.
 * The constructor calls it once, so the card never shows empty values.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiGlow;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.client.RenderlibDemo;

import java.util.Locale;

public final class ShowcaseFocusHud {
    private static final RenderColor CYAN = RenderColor.argb(0xFF55D6FF);
    private static final RenderColor VIOLET = RenderColor.argb(0xFFA98BFF);

    /**
     * Built as a field rather than in the constructor so that refresh() can reach it and rewrite
     * its text; the same holds for the other mutable fields below.
     */
    private final TextComponent liveCount = displayText();
    private final TextComponent sceneSummary = bodyText();
    private final Meter worldMeter = new Meter("WORLD LAYERS", CYAN);
    private final Meter hudMeter = new Meter("HUD LAYERS", VIOLET);
    /**
     * Layer 34 orders this element against other HUD elements; the telemetry deck, for comparison,
     * uses 24.
     */
    private final HudLayoutElement element = new HudLayoutElement(
            "focus-stack", new HudPlacement(1502f, 34f, 1f)).layer(34).uiMode(GuiUiMode.MODERN);

    public ShowcaseFocusHud() {
        ContainerComponent panel = new ContainerComponent()
                // 221 is the padding of 18 on top and bottom plus the heading (52), the 12 px summary
                // line, the meters (66), the hint (28) and three gaps of 9.
                .size(388f, 221f).padding(18f).flowColumn().gap(9f)
                .backgroundColor(RenderColor.argb(0x48F7FBFF))
                .gradient(new GuiGradient().radial().center(0.86f, 0.08f).radius(1.15f).stops(
                        new GuiGradient.Stop(0f, RenderColor.argb(0x5AFFFFFF)),
                        new GuiGradient.Stop(0.42f, RenderColor.argb(0x38F0F6FF)),
                        new GuiGradient.Stop(1f, RenderColor.argb(0x2CE4EEFF))))
                .borderColor(RenderColor.argb(0xB8FFFFFF)).borderWidth(1f).cornerRadius(24f)
                .clipPath(GuiClipPath.inset(0f, 0f, 0f, 0f, 24f))
                .backdropFilters(GuiFilterChain.of(
                        GuiFilter.blur(18f), GuiFilter.saturate(1.25f), GuiFilter.brightness(1.06f)));

        // The heading spans the panel's inner width, 388 minus 2 × 18 padding = 352, which the
        // text column (238), gap (12) and pill (102) fill exactly.
        ContainerComponent heading = new ContainerComponent().size(352f, 52f).flowRow().gap(12f);
        ContainerComponent copy = new ContainerComponent().size(238f, 52f).flowColumn().gap(3f);
        copy.add(monoText().text("COMPOSITION HEALTH").textScalePixels(9f).letterSpacing(1.1f)
                .color(RenderColor.argb(0xFF554A78)).shadow(false));
        liveCount.width(238f).textScalePixels(29f).color(RenderColor.argb(0xFF14243A)).shadow(false);
        copy.add(liveCount);
        heading.add(copy);

        ContainerComponent livePill = new ContainerComponent()
                .size(102f, 30f).padding(7f, 10f).backgroundColor(RenderColor.argb(0x4CFFFFFF))
                .borderColor(RenderColor.argb(0x8872CFA7)).borderWidth(1f).cornerRadius(15f).stack();
        // Width 82 is the pill's 102 less 10 px of horizontal padding on each side.
        livePill.add(monoText().centered().width(82f).text("●  LIVE").textScalePixels(10f)
                .color(RenderColor.argb(0xFF246849)).shadow(false));
        heading.add(livePill);
        sceneSummary.width(352f).textScalePixels(12f).color(RenderColor.argb(0xFF354A63)).shadow(false);

        ContainerComponent meters = new ContainerComponent().size(352f, 66f).flowColumn().gap(8f);
        meters.add(worldMeter);
        meters.add(hudMeter);

        ContainerComponent hint = new ContainerComponent()
                .size(352f, 28f).padding(7f, 10f).backgroundColor(RenderColor.argb(0x42FFFFFF))
                .borderColor(RenderColor.argb(0x78FFFFFF)).borderWidth(1f).cornerRadius(10f).stack();
        // Width 332 is the hint's 352 less 2 × 10 horizontal padding.
        hint.add(monoText().centered().width(332f)
                .text("Y  TOAST     R  PHASES     F12  INSPECT").textScalePixels(9f)
                .color(RenderColor.argb(0xFF53677E)).shadow(false));

        panel.add(heading);
        panel.add(sceneSummary);
        panel.add(meters);
        panel.add(hint);
        element.root().add(panel);
        refresh();
    }

    public HudLayoutElement element() { return element; }

    /**
     * The world and HUD counts are each read more than once, so the total and the meters come from
     * separate calls rather than one snapshot.
     */
    public void refresh() {
        int total = RenderlibDemo.activeWorldFeatureCount() + RenderlibDemo.activeHudWidgetCount();
        // %02d pads to two digits, so 5 shows as "05 ACTIVE". Locale.ROOT keeps the digits ASCII
        // whatever the default locale is.
        liveCount.text(String.format(Locale.ROOT, "%02d ACTIVE", total));
        sceneSummary.text(RenderlibDemo.nearbyLivingEntityCount() + " nearby entities  ·  "
                + RenderlibDemo.presetLabel() + " scene");
        // The 6.0 and 2.0 divisors must match the "/ 6" and "/ 2" labels. With 3 world features
        // the progress is 3 / 6.0 = 0.5.
        worldMeter.update(RenderlibDemo.activeWorldFeatureCount() / 6.0,
                RenderlibDemo.activeWorldFeatureCount() + " / 6");
        hudMeter.update(RenderlibDemo.activeHudWidgetCount() / 2.0,
                RenderlibDemo.activeHudWidgetCount() + " / 2");
    }

    private static TextComponent displayText() {
        return new TextComponent().font(RenderlibDemo.displayFont());
    }

    private static TextComponent bodyText() {
        return new TextComponent().font(RenderlibDemo.demoFont());
    }

    private static TextComponent monoText() {
        return new TextComponent().font(RenderlibDemo.monoFont());
    }

    /**
     * A labelled progress bar: a row holding the label and the value text, above a 352 px track.
     * The track holds a fill rectangle whose width update() sets.
     */
    private static final class Meter extends ContainerComponent {
        private final TextComponent value = monoText();
        private final RectangleComponent fill = new RectangleComponent();

        Meter(String label, RenderColor accent) {
            size(352f, 29f).flowColumn().gap(4f);
            ContainerComponent labels = new ContainerComponent().size(352f, 12f).flowRow().gap(8f);
            // The label (272) plus the gap (8) plus the value (72) fill the 352 px row.
            labels.add(monoText().text(label).width(272f).textScalePixels(8.5f).letterSpacing(0.9f)
                    .color(RenderColor.argb(0xFF455B73)).shadow(false));
            value.width(72f).textScalePixels(9f).color(accent).shadow(false);
            labels.add(value);
            ContainerComponent track = new ContainerComponent()
                    .size(352f, 9f).backgroundColor(RenderColor.argb(0x2C20364C)).cornerRadius(4.5f).stack();
            fill.height(9f).backgroundColor(accent).cornerRadius(4.5f).boxGlow(
                    new GuiGlow().color(accent.withAlpha(80)).blur(6f));
            track.add(fill);
            add(labels);
            add(track);
        }

        /**
         * Any progress value is accepted: it is clamped to [0, 1] before scaling.
         */
        void update(double progress, String text) {
            value.text(text);
            // The width is progress × 352, with a floor of 12 so a bar stays visible at zero. For
            // example, 0.5 gives 176 px, 0 gives 12 px, and 1.4 clamps to 1 and gives 352 px.
            fill.width((float) Math.max(12.0, 352.0 * Math.max(0.0, Math.min(1.0, progress))));
        }
    }
}
