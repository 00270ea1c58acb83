/*
 * Builds a modal overlay from a full 1920 by 1080 scrim and a centered, padded panel, and moves
 * the inherited content root into the panel, so content set through setContent shows inside the
 * panel. Once the root's parent is the panel, ContentBoxComponent.layoutChildren stops resizing
 * it, and it keeps the 712 by 432 size set here. As an overlay surface it always reports itself
 * modal and takes outside-click dismissal from a flag that starts false.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

public class DialogModalComponent extends ContentBoxComponent implements GuiOverlaySurface {

    private final ContainerComponent scrim;
    private final ContainerComponent panel;
    private boolean dismissOnOutsideClick;

    public DialogModalComponent() {
        this.scrim = new ContainerComponent()
                .id("dialog-scrim")
                .size(1920.0F, 1080.0F)
                .backgroundColor(RenderColor.argb(0x8C020617));
        this.panel = new ContainerComponent()
                .id("dialog-panel")
                .centered()
                .size(760.0F, 480.0F)
                .padding(24.0F)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(16.0F)
                .backgroundColor(RenderColor.argb(0xFF020817))
                .gradient(new GuiGradient()
                        .startColor(RenderColor.argb(0xFF111827))
                        .endColor(RenderColor.argb(0xFF0F172A))
                        .angleDegrees(180.0F))
                .borderColor(RenderColor.argb(0xFF1F2937))
                .borderWidth(1.0F)
                .cornerRadius(18.0F)
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x40000000))
                        .blur(18.0F)
                        .spread(0.0F)
                        .offset(0.0F, 14.0F))
                .glow(null)
                .transitionAll(0.2, GuiEasing.EASE_OUT);
        this.size(1920.0F, 1080.0F);
        // Removes the content root that the superclass constructor added as a direct child,
        // leaving the scrim and then the panel as the only direct children.
        this.clearChildren();
        this.stack();
        this.add(this.scrim);
        this.add(this.panel);
        // 712 by 432 is the 760 by 480 panel less its 24 padding on each side (760 − 48, 480 −
        // 48).
        super.contentRoot().layout(ContainerLayout.STACK).size(712.0F, 432.0F);
        // Re-parenting the root here is what makes the parent() == this check in layoutChildren
        // fail, so the root keeps the fixed size above.
        this.panel.add(super.contentRoot());
    }

    public ContainerComponent scrimComponent() {
        return this.scrim;
    }

    public ContainerComponent panelComponent() {
        return this.panel;
    }

    /**
     * Returns the same root as the superclass, which now lives inside the panel rather than
     * directly in this component.
     */
    @Override
    public ContainerComponent contentRoot() {
        return super.contentRoot();
    }

    /**
     * Stored flag read through dismissOnOutsideClick(); a new dialog keeps the boolean default of
     * false until this is called.
     */
    public DialogModalComponent dismissOnOutsideClick(boolean dismissOnOutsideClick) {
        this.dismissOnOutsideClick = dismissOnOutsideClick;
        return this;
    }

    @Override
    public boolean dismissOnOutsideClick() {
        return this.dismissOnOutsideClick;
    }

    @Override
    public boolean modal() {
        return true;
    }
}
