/*
 * Builds a wide frosted-glass telemetry deck showing the preset, the active world layers, the
 * outlined entity count, the player speed, the coordinates and the world time. The constructor
 * lays out the components once inside a HudLayoutElement, holding on to the six text components
 * whose content changes. refresh() rewrites only those texts from RenderlibDemo, and the
 * constructor calls it so the first frame already shows values. metric() builds the three metric
 * cards around text components owned by this class, which is how refresh() reaches text placed
 * inside the cards.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.CircleComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiAnimatedBorder;
import com.lannonia.api.gui.GuiGlow;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.client.RenderlibDemo;

import java.util.Locale;

public final class ShowcaseTelemetryHud {
    private static final RenderColor CYAN = RenderColor.argb(0xFF55D6FF);
    private static final RenderColor VIOLET = RenderColor.argb(0xFFA98BFF);
    private static final RenderColor GREEN = RenderColor.argb(0xFF72E6B1);

    private final TextComponent presetValue = monoText();
    private final TextComponent worldValue = displayText();
    private final TextComponent outlineValue = displayText();
    private final TextComponent speedValue = displayText();
    private final TextComponent coordinates = monoText();
    private final TextComponent clock = monoText();
    private final HudLayoutElement element = new HudLayoutElement(
            "telemetry-deck", new HudPlacement(30f, 838f, 1f)).layer(24).uiMode(GuiUiMode.MODERN);

    public ShowcaseTelemetryHud() {
        // 18 px of padding on each side leaves 548 − 36 = 512 px of inner width, which the
        // full-width rows below use.
        ContainerComponent panel = new ContainerComponent()
                .size(548f, 212f).padding(18f).flowColumn().gap(8f)
                .backgroundColor(RenderColor.argb(0x48F7FBFF))
                .gradient(new GuiGradient().stops(
                        new GuiGradient.Stop(0f, RenderColor.argb(0x5AFFFFFF)),
                        new GuiGradient.Stop(0.52f, RenderColor.argb(0x38EDF7FF)),
                        new GuiGradient.Stop(1f, RenderColor.argb(0x2CDDEEFF)))
                        .angleDegrees(155f))
                .borderColor(RenderColor.argb(0xB8FFFFFF)).borderWidth(1f).cornerRadius(24f)
                .clipPath(GuiClipPath.inset(0f, 0f, 0f, 0f, 24f))
                .backdropFilters(GuiFilterChain.of(
                        GuiFilter.blur(18f), GuiFilter.saturate(1.25f), GuiFilter.brightness(1.06f)))
                .animatedBorder(new GuiAnimatedBorder().color(CYAN.withAlpha(145))
                        .speed(0.08f).lengthFraction(0.16f).glowStrength(0.35f));

        ContainerComponent header = new ContainerComponent().size(512f, 28f).flowRow().gap(10f);
        header.add(new CircleComponent().size(9f, 9f).backgroundColor(GREEN)
                .boxGlow(new GuiGlow().color(GREEN.withAlpha(130)).blur(8f)));
        header.add(monoText().text("RENDER PIPELINE").width(168f).textScalePixels(11f)
                .letterSpacing(1.4f).color(RenderColor.argb(0xFF263750)).shadow(false));
        ContainerComponent presetPill = new ContainerComponent()
                .size(118f, 26f).padding(6f, 10f).backgroundColor(RenderColor.argb(0x52FFFFFF))
                .borderColor(RenderColor.argb(0x88FFFFFF)).borderWidth(1f).cornerRadius(13f).stack();
        presetValue.centered().width(98f).textScalePixels(10f).letterSpacing(0.8f)
                .color(RenderColor.argb(0xFF493F70)).shadow(false);
        presetPill.add(presetValue);
        header.add(presetPill);
        clock.width(196f).textScalePixels(11f).color(RenderColor.argb(0xFF42546C)).shadow(false);
        header.add(clock);

        TextComponent title = displayText().text("LIVE SURFACE TELEMETRY")
                .width(512f).textScalePixels(27f).letterSpacing(0.6f)
                .color(RenderColor.argb(0xFF13233A)).shadow(false)
                .textGlow(new GuiGlow().color(CYAN.withAlpha(52)).blur(7f));

        // Three 164 px cards and two 10 px gaps fill the 512 px row exactly: 3 × 164 + 2 × 10 =
        // 512.
        ContainerComponent metrics = new ContainerComponent().size(512f, 64f).flowRow().gap(10f);
        metrics.add(metric("WORLD", worldValue, CYAN));
        metrics.add(metric("OUTLINES", outlineValue, VIOLET));
        metrics.add(metric("VELOCITY", speedValue, GREEN));

        ContainerComponent footer = new ContainerComponent()
                .size(512f, 32f).padding(8f, 12f).flowRow().gap(12f)
                .backgroundColor(RenderColor.argb(0x42FFFFFF))
                .borderColor(RenderColor.argb(0x78FFFFFF)).borderWidth(1f).cornerRadius(12f);
        // The footer's inner width is 512 − 2 × 12 = 488, split into the coordinates (350), a 12
        // px gap and the key hint (126).
        coordinates.width(350f).textScalePixels(11f).color(RenderColor.argb(0xFF263950)).shadow(false);
        footer.add(coordinates);
        footer.add(monoText().text("R  LAB   U  LAYOUT").width(126f).textScalePixels(10f)
                .color(RenderColor.argb(0xFF52657D)).shadow(false));

        panel.add(header);
        panel.add(title);
        panel.add(metrics);
        panel.add(footer);
        element.root().add(panel);
        refresh();
    }

    public HudLayoutElement element() { return element; }

    public void refresh() {
        // Locale.ROOT makes the upper-casing independent of the default locale, so letters are not
        // remapped by locale-specific case rules.
        presetValue.text(RenderlibDemo.presetLabel().toUpperCase(Locale.ROOT));
        // The "/ 6" denominator matches the world meter in the focus stack.
        worldValue.text(RenderlibDemo.activeWorldFeatureCount() + " / 6");
        outlineValue.text(Integer.toString(RenderlibDemo.highlightedEntityCount()));
        // "%.1f" with Locale.ROOT always uses a dot and one decimal, so 4.25 shows as "4.3" rather
        // than "4,3".
        speedValue.text(String.format(Locale.ROOT, "%.1f", RenderlibDemo.playerSpeedBlocksPerSecond()));
        coordinates.text("XYZ  " + RenderlibDemo.playerCoordinateLabel());
        clock.text("WORLD TIME  " + RenderlibDemo.timeLabel());
    }

    /**
     * Mutates the given value component's width, scale and colour and adds it to a new card. Each
     * value component should therefore pass through here only once. Width 140 is the card's 164
     * less 2 × 12 horizontal padding.
     */
    private static ContainerComponent metric(String label, TextComponent value, RenderColor accent) {
        ContainerComponent card = new ContainerComponent()
                .size(164f, 64f).padding(10f, 12f).flowColumn().gap(5f)
                .backgroundColor(RenderColor.argb(0x46FFFFFF))
                .borderColor(accent.withAlpha(90)).borderWidth(1f).cornerRadius(15f);
        // The label is a fresh component that is not referenced anywhere else, so it stays fixed
        // after construction.
        card.add(monoText().text(label).textScalePixels(9f).letterSpacing(1.1f)
                .color(RenderColor.argb(0xFF344A63)).shadow(false));
        value.width(140f).textScalePixels(22f).color(RenderColor.argb(0xFF122238)).shadow(false);
        card.add(value);
        return card;
    }

    private static TextComponent displayText() {
        return new TextComponent().font(RenderlibDemo.displayFont());
    }

    /**
     * Each call creates a new component, so shared styling does not leak between the labels that
     * use it.
     */
    private static TextComponent monoText() {
        return new TextComponent().font(RenderlibDemo.monoFont());
    }
}
