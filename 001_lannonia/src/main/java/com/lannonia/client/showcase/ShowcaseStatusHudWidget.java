/*
 * Builds a top-left HUD panel with a title pill, a live preset pill, an animated player avatar,
 * headline text, three metric cards and a coordinate/time footer. build lays out the tree once,
 * routing each changing label through a field, and then calls refresh. tick calls refresh again,
 * so only the text of those fields is rewritten each tick. The helpers pill, buildPresetPill and
 * metricCard create the repeated rounded containers. Two of them insert caller-supplied field
 * components, which is how refresh's text reaches the preset pill and the cards.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.HudWidget;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.ContainerLayout;
import com.lannonia.api.gui.EntityModelComponent;
import com.lannonia.api.gui.GuiAnchor;
import com.lannonia.api.gui.GuiAnimatedBorder;
import com.lannonia.api.gui.GuiGlow;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiShadow;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.client.RenderlibDemo;

import java.util.Locale;

public final class ShowcaseStatusHudWidget extends HudWidget {

    /**
     * presetText and the three metric values get their size and colour inside buildPresetPill and
     * metricCard, not here. They stay unstyled until build runs those helpers.
     */
    private final TextComponent presetText = showcaseText();
    private final TextComponent worldValue = showcaseText();
    private final TextComponent hudValue = showcaseText();
    private final TextComponent paceValue = showcaseText();
    private final TextComponent coordinateText = showcaseText();
    private final TextComponent timeText = showcaseText();
    private final RectangleComponent accentLine = new RectangleComponent();
    private final EntityModelComponent avatar = new EntityModelComponent();
    private final ContainerComponent panel = new ContainerComponent();

    @Override
    protected void build() {
        // The 390-pixel rows below are this panel's 430-pixel width less 20 pixels of padding on
        // each side.
        panel.anchor(GuiAnchor.TOP_LEFT)
                .position(28.0f, 28.0f)
                .size(430.0f, 224.0f)
                .padding(20.0f)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(14.0f)
                .backgroundColor(RenderColor.argb(0xEE090909))
                .gradient(new GuiGradient()
                        .startColor(RenderColor.argb(0xF0111111))
                        .endColor(RenderColor.argb(0xEE050505))
                        .angleDegrees(135.0f))
                .borderColor(RenderColor.argb(0x30FFFFFF))
                .borderWidth(1.0f)
                .cornerRadius(28.0f)
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x66000000))
                        .blur(26.0f)
                        .spread(0.0f)
                        .offset(0.0f, 16.0f))
                .glow(new GuiGlow()
                        .color(RenderColor.argb(0x10FFFFFF))
                        .blur(14.0f)
                        .spread(0.4f))
                .animatedBorder(new GuiAnimatedBorder()
                        .color(RenderColor.argb(0x28FFFFFF))
                        .speed(0.05f)
                        .glowStrength(0.25f)
                        .lengthFraction(0.12f));

        // The row holds 114 + 132 + 40 pixels of pills and avatar plus two 10-pixel gaps, 306
        // pixels in total, inside the 390-pixel row.
        ContainerComponent topRow = new ContainerComponent()
                .flowRow()
                .gap(10.0f)
                .size(390.0f, 40.0f);
        topRow.add(pill("HUD STUDIO", 114.0f));
        topRow.add(buildPresetPill());

        // The avatar's profile UUID is read only here, so refresh never changes which player model
        // is shown.
        avatar.size(40.0f, 40.0f)
                .playerUuid(RenderlibDemo.demoProfileUuid())
                .zoom(1.18f)
                .cameraOffsetY(0.24f)
                .xRotation(-8.0f)
                .yRotation(24.0f)
                .idleAnimation(true)
                .idleAnimationStrength(0.85f)
                .backgroundColor(RenderColor.argb(0x12000000))
                .borderColor(RenderColor.argb(0x22FFFFFF))
                .borderWidth(1.0f)
                .cornerRadius(20.0f);
        topRow.add(avatar);

        accentLine.size(96.0f, 3.0f)
                .backgroundColor(RenderColor.argb(0xCCFFFFFF))
                .cornerRadius(3.0f);

        TextComponent title = showcaseText()
                .text("Render surfaces in live balance")
                .width(390.0f)
                .textScalePixels(31.0f)
                .color(RenderColor.argb(0xFFFFFFFF))
                .shadow(false);
        TextComponent body = showcaseText()
                .text("Retained HUD, managed GUI, and world objects share one monochrome composition.")
                .width(390.0f)
                .textScalePixels(14.0f)
                .color(RenderColor.argb(0xC8F2F2F2))
                .shadow(false);

        // Three 123-pixel cards with two 10-pixel gaps take 389 pixels, just inside the 390-pixel
        // row.
        ContainerComponent metricRow = new ContainerComponent()
                .flowRow()
                .gap(10.0f)
                .size(390.0f, 84.0f);
        metricRow.add(metricCard("World", worldValue));
        metricRow.add(metricCard("HUD", hudValue));
        metricRow.add(metricCard("Pace", paceValue));

        // The 260-pixel coordinates plus a 10-pixel gap plus 96-pixel time fill 366 pixels, which
        // is the 390-pixel footer less 12 pixels of horizontal padding per side.
        ContainerComponent footer = new ContainerComponent()
                .flowRow()
                .gap(10.0f)
                .size(390.0f, 30.0f)
                .backgroundColor(RenderColor.argb(0x12000000))
                .borderColor(RenderColor.argb(0x18FFFFFF))
                .borderWidth(1.0f)
                .cornerRadius(15.0f)
                .padding(7.0f, 12.0f);
        coordinateText.width(260.0f)
                .textScalePixels(13.0f)
                .color(RenderColor.argb(0xE0ECECEC))
                .shadow(false);
        timeText.width(96.0f)
                .textScalePixels(13.0f)
                .color(RenderColor.argb(0x99FFFFFF))
                .shadow(false);
        footer.add(coordinateText);
        footer.add(timeText);

        panel.add(topRow);
        panel.add(accentLine);
        panel.add(title);
        panel.add(body);
        panel.add(metricRow);
        panel.add(footer);
        root().add(panel);
        // Populates every dynamic label immediately so the first frame after build shows data
        // rather than empty text.
        refresh();
    }

    @Override
    public void tick() {
        refresh();
    }

    private void refresh() {
        presetText.text(RenderlibDemo.presetLabel().toUpperCase());
        worldValue.text(RenderlibDemo.activeWorldFeatureCount() + " / 6");
        hudValue.text(RenderlibDemo.activeHudWidgetCount() + " / 2");
        // One decimal place is kept, so 4.317 becomes "4.3 b/s"; Locale.ROOT forces a dot as the
        // decimal separator whatever the default locale.
        paceValue.text(String.format(Locale.ROOT, "%.1f b/s", RenderlibDemo.playerSpeedBlocksPerSecond()));
        coordinateText.text("Coords  " + RenderlibDemo.playerCoordinateLabel());
        timeText.text("Time  " + RenderlibDemo.timeLabel());
    }

    /**
     * Passing an empty string makes pill skip its own label. presetText goes in instead, at 108
     * pixels (132 less 24 of padding), so each later refresh changes the text shown in this pill.
     */
    private ContainerComponent buildPresetPill() {
        ContainerComponent pill = pill("", 132.0f);
        presetText.width(108.0f)
                .textScalePixels(12.0f)
                .color(RenderColor.argb(0xD9FFFFFF))
                .shadow(false);
        pill.add(presetText);
        return pill;
    }

    /**
     * Although static, this mutates the caller's component: it styles value and adds it to the
     * card. The passed field (worldValue, hudValue or paceValue) becomes the card's large line,
     * which refresh later fills. The label is uppercased once here, so "World" shows as "WORLD".
     */
    private static ContainerComponent metricCard(String label, TextComponent value) {
        ContainerComponent card = new ContainerComponent()
                .size(123.0f, 84.0f)
                .padding(12.0f)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(8.0f)
                .backgroundColor(RenderColor.argb(0x18000000))
                .borderColor(RenderColor.argb(0x20FFFFFF))
                .borderWidth(1.0f)
                .cornerRadius(18.0f);
        card.add(showcaseText()
                .text(label.toUpperCase())
                .textScalePixels(11.0f)
                .color(RenderColor.argb(0x96FFFFFF))
                .shadow(false));
        value.width(100.0f)
                .textScalePixels(24.0f)
                .color(RenderColor.argb(0xFFFFFFFF))
                .shadow(false);
        card.add(value);
        return card;
    }

    /**
     * Builds a 32-pixel-high rounded container of the given width. When text is non-empty it adds
     * a centred label sized to the width less 24, so a 114-pixel pill gets a 90-pixel label.
     */
    private static ContainerComponent pill(String text, float width) {
        ContainerComponent pill = new ContainerComponent()
                .size(width, 32.0f)
                .padding(7.0f, 12.0f)
                .backgroundColor(RenderColor.argb(0x18000000))
                .borderColor(RenderColor.argb(0x22FFFFFF))
                .borderWidth(1.0f)
                .cornerRadius(16.0f)
                .stack();
        // An empty string leaves the pill without a label, so the caller can add its own child, as
        // buildPresetPill does.
        if (!text.isEmpty()) {
            pill.add(showcaseText()
                    .centered()
                    .width(width - 24.0f)
                    .text(text)
                    .textScalePixels(12.0f)
                    .color(RenderColor.argb(0xD9FFFFFF))
                    .shadow(false));
        }
        return pill;
    }

    /**
     * Every text component here goes through this helper so the whole panel uses the demo font.
     */
    private static TextComponent showcaseText() {
        return new TextComponent().font(RenderlibDemo.demoFont());
    }
}
