/*
 * Builds a bottom-right HUD panel that reports counts read from RenderlibDemo: a large total, a
 * one-line status string, three labelled meter rows and a fixed footer hint. build assembles the
 * component tree and ends with refresh, and tick calls refresh again. Each tick therefore rewrites
 * the text and meter widths in place without rebuilding any component. The components whose
 * contents change are kept in fields so refresh can reach them directly, and the nested SignalRow
 * owns its own value label and fill bar behind a single update method.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.HudWidget;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.ContainerLayout;
import com.lannonia.api.gui.GuiAnchor;
import com.lannonia.api.gui.GuiAnimatedBorder;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiShadow;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.client.RenderlibDemo;

import java.util.Locale;

public final class ShowcaseSignalHudWidget extends HudWidget {

    private final ContainerComponent panel = new ContainerComponent();
    private final TextComponent headlineValue = showcaseText();
    private final TextComponent headlineBody = showcaseText();
    private final SignalRow worldRow = new SignalRow("World coverage");
    private final SignalRow outlineRow = new SignalRow("Outline lock");
    private final SignalRow hudRow = new SignalRow("HUD presence");

    @Override
    protected void build() {
        // The 332-pixel width used for the headline, body, meter host and rows below is this
        // panel's 368-pixel width less 18 pixels of padding on each side.
        panel.anchor(GuiAnchor.BOTTOM_RIGHT)
                .position(-28.0f, -28.0f)
                .size(368.0f, 244.0f)
                .padding(18.0f)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(14.0f)
                .backgroundColor(RenderColor.argb(0xEE080808))
                .gradient(new GuiGradient()
                        .startColor(RenderColor.argb(0xF0101010))
                        .endColor(RenderColor.argb(0xEE040404))
                        .angleDegrees(160.0f))
                .borderColor(RenderColor.argb(0x2AFFFFFF))
                .borderWidth(1.0f)
                .cornerRadius(28.0f)
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x66000000))
                        .blur(28.0f)
                        .spread(0.0f)
                        .offset(0.0f, 18.0f))
                .animatedBorder(new GuiAnimatedBorder()
                        .color(RenderColor.argb(0x22FFFFFF))
                        .speed(0.06f)
                        .glowStrength(0.18f)
                        .lengthFraction(0.14f));

        TextComponent kicker = showcaseText()
                .text("SIGNAL MATRIX")
                .textScalePixels(12.0f)
                .color(RenderColor.argb(0x96FFFFFF))
                .shadow(false);

        headlineValue.width(332.0f)
                .textScalePixels(50.0f)
                .color(RenderColor.argb(0xFFFFFFFF))
                .shadow(false);
        headlineBody.width(332.0f)
                .textScalePixels(14.0f)
                .color(RenderColor.argb(0xC6F0F0F0))
                .shadow(false);

        ContainerComponent meterHost = new ContainerComponent()
                .flowColumn()
                .gap(12.0f)
                .size(332.0f, 110.0f);
        meterHost.add(worldRow);
        meterHost.add(outlineRow);
        meterHost.add(hudRow);

        ContainerComponent footer = new ContainerComponent()
                .size(332.0f, 30.0f)
                .padding(7.0f, 12.0f)
                .backgroundColor(RenderColor.argb(0x14000000))
                .borderColor(RenderColor.argb(0x18FFFFFF))
                .borderWidth(1.0f)
                .cornerRadius(15.0f)
                .stack();
        // The 308-pixel text width is the 332-pixel footer less its 12-pixel horizontal padding on
        // both sides, so the centred hint fits inside the rounded frame.
        footer.add(showcaseText()
                .centered()
                .width(308.0f)
                .text("Press R to open the managed studio view")
                .textScalePixels(12.0f)
                .color(RenderColor.argb(0xAFFFFFFF))
                .shadow(false));

        panel.add(kicker);
        panel.add(headlineValue);
        panel.add(headlineBody);
        panel.add(meterHost);
        panel.add(footer);
        root().add(panel);
        // Running refresh here fills the labels and sets real meter widths as soon as the tree
        // exists, instead of leaving empty text and the 120-pixel placeholder fill until the first
        // tick.
        refresh();
    }

    @Override
    public void tick() {
        refresh();
    }

    private void refresh() {
        int liveSystems = RenderlibDemo.activeWorldFeatureCount() + RenderlibDemo.activeHudWidgetCount();
        // %02d pads to two digits, so 3 live systems show as "03 live" and 12 as "12 live";
        // Locale.ROOT keeps the digit formatting independent of the default locale.
        headlineValue.text(String.format(Locale.ROOT, "%02d live", liveSystems));
        headlineBody.text("Preset " + RenderlibDemo.presetLabel()
                + "  |  Nearby entities " + RenderlibDemo.nearbyLivingEntityCount()
                + "  |  Time " + RenderlibDemo.timeLabel());

        // The denominators are fixed to match the labels, so 3 active world features give 3 / 6.0
        // = 0.5. The outline meter reads 0 whenever outlines are disabled, even with highlighted
        // targets, and otherwise fills at two targets, so 5 targets give 2.5, which update clamps
        // to 1.
        worldRow.update(RenderlibDemo.activeWorldFeatureCount() + " / 6", RenderlibDemo.activeWorldFeatureCount() / 6.0);
        outlineRow.update(RenderlibDemo.highlightedEntityCount() + " targets",
                RenderlibDemo.outlinesEnabled() ? RenderlibDemo.highlightedEntityCount() / 2.0 : 0.0);
        hudRow.update(RenderlibDemo.activeHudWidgetCount() + " / 2", RenderlibDemo.activeHudWidgetCount() / 2.0);
    }

    /**
     * Every text component in the panel goes through this helper so all of them share the demo
     * font.
     */
    private static TextComponent showcaseText() {
        return new TextComponent().font(RenderlibDemo.demoFont());
    }

    /**
     * One meter row, a 332 by 32 column: a text row with a 210-pixel label, a 10-pixel gap and a
     * 112-pixel value (210 + 10 + 112 = 332), above a 12-pixel track. Only value and fill change
     * after construction, and only through update.
     */
    private static final class SignalRow extends ContainerComponent {

        private final TextComponent value = showcaseText();
        private final RectangleComponent fill = new RectangleComponent();

        SignalRow(String label) {
            flowColumn();
            gap(6.0f);
            size(332.0f, 32.0f);

            ContainerComponent textRow = new ContainerComponent()
                    .flowRow()
                    .gap(10.0f)
                    .size(332.0f, 14.0f);
            textRow.add(showcaseText()
                    .text(label)
                    .width(210.0f)
                    .textScalePixels(13.0f)
                    .color(RenderColor.argb(0xB7FFFFFF))
                    .shadow(false));
            value.width(112.0f)
                    .textScalePixels(13.0f)
                    .color(RenderColor.argb(0xFFFFFFFF))
                    .shadow(false);
            textRow.add(value);

            ContainerComponent meter = new ContainerComponent()
                    .size(332.0f, 12.0f)
                    .backgroundColor(RenderColor.argb(0x1AFFFFFF))
                    .borderColor(RenderColor.argb(0x16FFFFFF))
                    .borderWidth(1.0f)
                    .cornerRadius(6.0f)
                    .stack();
            // The 120-pixel width is a placeholder that the first update call replaces.
            fill.size(120.0f, 12.0f)
                    .backgroundColor(RenderColor.argb(0xFFFFFFFF))
                    .gradient(new GuiGradient()
                            .startColor(RenderColor.argb(0xFFF7F7F7))
                            .endColor(RenderColor.argb(0xFFBBBBBB))
                            .angleDegrees(0.0f))
                    .cornerRadius(6.0f);
            meter.add(fill);

            add(textRow);
            add(meter);
        }

        void update(String valueText, double progress) {
            value.text(valueText);
            // Progress is clamped to [0, 1], scaled to the 332-pixel track and floored at 12. So
            // 0.5 gives 166, 1.7 gives 332, and 0 gives 12, which equals the bar height and keeps
            // the empty meter visible as a round dot under its 6-pixel corner radius.
            fill.width((float) Math.max(12.0, 332.0 * Math.max(0.0, Math.min(1.0, progress))));
        }
    }
}
