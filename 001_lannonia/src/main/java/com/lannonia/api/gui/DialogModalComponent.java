/*
 * Full-screen modal made of a translucent scrim and a centred panel, with the content root moved
 * from this box into the panel. Once the content root's parent is the panel, ContentBoxComponent
 * layout no longer resizes it, so it keeps the fixed size set here. The modal reports itself as
 * modal, and as dismissible by an outside click only when that option is enabled.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

/** A centered modal host, optionally dismissible by clicking outside it. */
public class DialogModalComponent extends ContentBoxComponent implements GuiOverlaySurface {
    private final ContainerComponent scrim = new ContainerComponent()
            .id("dialog-scrim")
            .size(1920, 1080)
            .backgroundColor(RenderColor.argb(0x8C020617));
    private final ContainerComponent panel = new ContainerComponent()
            .id("dialog-panel")
            .centered()
            .size(760, 480)
            .padding(24)
            .layout(ContainerLayout.FLOW_COLUMN)
            .gap(16)
            .backgroundColor(RenderColor.argb(0xFF020817))
            .gradient(new GuiGradient()
                    .startColor(RenderColor.argb(0xFF111827))
                    .endColor(RenderColor.argb(0xFF0F172A))
                    .angleDegrees(180))
            .borderColor(RenderColor.argb(0xFF1F2937))
            .borderWidth(1)
            .cornerRadius(18)
            .shadow(new GuiShadow().color(RenderColor.argb(0x40000000)).blur(18).spread(0).offset(0, 14))
            .glow(null)
            .transitionAll(0.20, GuiEasing.EASE_OUT);
    private boolean dismissOnOutsideClick;

    public DialogModalComponent() {
        size(1920, 1080);
        // Removes the content root the superclass constructor added, leaving the scrim and the
        // panel, in that order, as the only direct children.
        clearChildren();
        stack();
        add(scrim);
        add(panel);
        // 712 by 432 is the panel's 760 by 480 minus 24 of padding on each side.
        super.contentRoot().layout(ContainerLayout.STACK).size(712, 432);
        panel.add(super.contentRoot());
    }

    public ContainerComponent scrimComponent() {
        return scrim;
    }

    public ContainerComponent panelComponent() {
        return panel;
    }

    @Override
    public ContainerComponent contentRoot() {
        return super.contentRoot();
    }

    public DialogModalComponent dismissOnOutsideClick(boolean dismissOnOutsideClick) {
        this.dismissOnOutsideClick = dismissOnOutsideClick;
        return this;
    }

    @Override
    public boolean dismissOnOutsideClick() {
        return dismissOnOutsideClick;
    }

    @Override
    public boolean modal() {
        return true;
    }
}
