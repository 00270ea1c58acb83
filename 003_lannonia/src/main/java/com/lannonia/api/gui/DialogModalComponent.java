/*
 * Builds a modal dialog from two stacked layers: a scrim that covers the dialog's full size and a
 * centered panel that holds the inherited content root. The constructor rebuilds the child list so
 * only these two layers remain, then moves the content root into the panel. synchronizeCanvas
 * resizes the dialog and the scrim together. As an overlay surface the dialog always reports
 * itself as modal, names the panel as its dismissal region, and reports whichever outside-click
 * flag was set through dismissOnOutsideClick.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

/**
 * Composite modal dialog with a retained scrim and animated panel transition.
 */
public class DialogModalComponent extends ContentBoxComponent implements GuiOverlaySurface {
    /**
     * The scrim has no children of its own; it only paints a background across the dialog's area,
     * behind the panel.
     */
    private final ContainerComponent scrim = new ContainerComponent()
            .id("dialog-scrim")
            .size(1920.0f, 1080.0f)
            .backgroundColor(RenderColor.argb(0x8C020617));
    /**
     * transitionAll makes changes to the panel's properties animate over 0.2 with ease-out rather
     * than jump.
     */
    private final ContainerComponent panel = new ContainerComponent()
            .id("dialog-panel")
            .centered()
            .size(760.0f, 480.0f)
            .padding(24.0f)
            .layout(ContainerLayout.FLOW_COLUMN)
            .gap(16.0f)
            .backgroundColor(RenderColor.argb(0xFF020817))
            .gradient(new GuiGradient()
                    .startColor(RenderColor.argb(0xFF111827))
                    .endColor(RenderColor.argb(0xFF0F172A))
                    .angleDegrees(180.0f))
            .borderColor(RenderColor.argb(0xFF1F2937))
            .borderWidth(1.0f)
            .cornerRadius(18.0f)
            .shadow(new GuiShadow()
                    .color(RenderColor.argb(0x40000000))
                    .blur(18.0f)
                    .spread(0.0f)
                    .offset(0.0f, 14.0f))
            .glow(null)
            .transitionAll(0.2, GuiEasing.EASE_OUT);
    private boolean dismissOnOutsideClick;

    public DialogModalComponent() {
        size(1920.0f, 1080.0f);
        // Children are cleared first so the dialog holds exactly the scrim and the panel, added in
        // that order, and the content root is attached only inside the panel.
        clearChildren();
        stack();
        add(scrim);
        add(panel);
        // The content root is 712 x 432, which is the panel's 760 x 480 minus 24 of padding on
        // each side (760 - 48, 480 - 48), so it fills the panel's content area.
        super.contentRoot().layout(ContainerLayout.STACK).size(712.0f, 432.0f);
        panel.add(super.contentRoot());
    }

    public ContainerComponent scrimComponent() {
        return scrim;
    }

    /** Resizes the dialog and its scrim to the resolved canvas bounds. */
    final void synchronizeCanvas(float width, float height) {
        size(width, height);
        // The scrim has its own fixed size, so resizing only the dialog would leave it covering
        // the old area.
        scrim.size(width, height);
    }

    public ContainerComponent panelComponent() {
        return panel;
    }

    /**
     * Returns the custom-content root inside the modal panel.
     */
    @Override
    public ContainerComponent contentRoot() {
        return super.contentRoot();
    }

    public DialogModalComponent dismissOnOutsideClick(boolean dismissOnOutsideClick) {
        this.dismissOnOutsideClick = dismissOnOutsideClick;
        return this;
    }

    @Override
    public GuiComponent<?> dismissalRegion() {
        // Returning the panel makes clicks on the scrim around it count as outside clicks when
        // dismissOnOutsideClick is enabled.
        return panel;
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
