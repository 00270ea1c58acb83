/*
 * Editor screen for placing HUD elements on a 1920x1080 design canvas. Users drag an element to
 * move it, with snapping to nearby elements, and resize it with a corner drag or the scale slider;
 * two more sliders set text and content opacity. A settings dock is built from the selected
 * element's editor settings. build() creates the canvas and both docks and preselects the first
 * element. The first tick() puts every element shell on the canvas with select, drag and scale
 * handlers, and each tick then pushes the selection into outlines, dock visibility and control
 * values. onClose() undoes the attachment and marks the runtime's editor as closed.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudEditorSetting;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.HudPlacementTheme;
import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HudPlacementScreenView extends GuiView {
    /**
     * Design-space size of the root and the canvas layer; moves and scales are clamped against the
     * canvas content bounds.
     */
    private static final float CANVAS_WIDTH = 1920.0F;
    private static final float CANVAS_HEIGHT = 1080.0F;
    private static final float SCALE_DOCK_WIDTH = 520.0F;
    private static final float SCALE_DOCK_HEIGHT = 190.0F;
    private static final float SETTINGS_DOCK_WIDTH = 430.0F;
    private static final float SETTINGS_DOCK_HEIGHT = 720.0F;
    /**
     * An edge snaps only when it is within 20 units of a target edge, and only to elements whose
     * bounds come within 30 units on the other axis.
     */
    private static final float SNAP_THRESHOLD = 20.0F;
    private static final float SNAP_CROSS_AXIS_THRESHOLD = 30.0F;

    private final ManagedHudLayoutRuntime runtime;
    private final ContainerComponent canvasLayer = new ContainerComponent()
            .id("placement-canvas")
            .size(CANVAS_WIDTH, CANVAS_HEIGHT)
            .stack();
    private final ContainerComponent scaleDock = new ContainerComponent();
    private final TextComponent selectedLabel = new TextComponent().shadow(false);
    private final TextComponent scaleLabel = new TextComponent().shadow(false);
    private final SliderComponent scaleSlider = new SliderComponent();
    private final TextComponent textOpacityLabel = new TextComponent().shadow(false);
    private final SliderComponent textOpacitySlider = new SliderComponent();
    private final TextComponent contentOpacityLabel = new TextComponent().shadow(false);
    private final SliderComponent contentOpacitySlider = new SliderComponent();
    private final ContainerComponent settingsDock = (ContainerComponent) new ContainerComponent()
            .id("hud-editor-settings");
    private final TextComponent settingsTitle = new TextComponent().shadow(false);
    private final ScrollContainerComponent settingsScroll = new ScrollContainerComponent();
    /**
     * One entry per rendered setting row, each copying the setting's live value into its control;
     * the list is rebuilt with the rows and run on every refresh.
     */
    private final List<Runnable> settingSyncers = new ArrayList<>();

    /**
     * May be null, which hides both docks; it is set by build() and by clicks that reach
     * selectElement().
     */
    private ManagedHudLayoutRuntime.ElementRuntime selectedElement;
    /**
     * The element and settings list the settings dock was last built for, so the dock is rebuilt
     * only when one of them changes.
     */
    private ManagedHudLayoutRuntime.ElementRuntime renderedSettingsElement;
    private List<HudEditorSetting> renderedSettings = List.of();
    /**
     * True while shells sit on the canvas; attachElements() sets it and onClose() clears it, so a
     * reopened view attaches again.
     */
    private boolean attached;
    /**
     * Raised while refreshSelectionState() writes values into the controls, so change callbacks
     * fired during that write do not feed back into the placement or settings.
     */
    private boolean syncingControls;

    public HudPlacementScreenView(ManagedHudLayoutRuntime runtime) {
        this.runtime = runtime;
        devtoolsEnabled(false);
    }

    @Override
    protected void build() {
        HudPlacementTheme theme = runtime.placementTheme();
        // The canvas layer sits at z-index 0 and both docks at 1200, keeping the docks above the
        // element shells added to the canvas.
        root().size(CANVAS_WIDTH, CANVAS_HEIGHT).stack();
        canvasLayer.size(CANVAS_WIDTH, CANVAS_HEIGHT)
                .backgroundColor(theme.backgroundColor())
                .zIndex(0);
        root().add(canvasLayer);

        // The dock is positioned at (700, -26) relative to its bottom-left anchor; children are
        // 520 - 32 = 488 wide to fit inside the 16-unit padding on each side.
        scaleDock.anchor(GuiAnchor.BOTTOM_LEFT)
                .position(700.0F, -26.0F)
                .size(SCALE_DOCK_WIDTH, SCALE_DOCK_HEIGHT)
                .padding(16.0F)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(8.0F)
                .backgroundColor(theme.buttonColor().withAlpha(220))
                .borderColor(theme.borderColor())
                .borderWidth(1.0F)
                .cornerRadius(theme.buttonRadius())
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x54000000))
                        .blur(18.0F)
                        .spread(0.0F)
                        .offset(0.0F, 10.0F))
                .zIndex(1200);
        selectedLabel.width(SCALE_DOCK_WIDTH - 32.0F)
                .textScalePixels(13.0F)
                .color(RenderColor.argb(0xE8FFFFFF));
        scaleDock.add(selectedLabel);
        scaleLabel.width(SCALE_DOCK_WIDTH - 32.0F)
                .text("Scale")
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0xB8FFFFFF));
        scaleDock.add(scaleLabel);
        // Scale runs from 0.5 to 2.0 in steps of 0.01 and is shown as a percentage, so 1.25 reads
        // "125%".
        scaleSlider.size(SCALE_DOCK_WIDTH - 32.0F, 20.0F)
                .min(0.5D)
                .max(2.0D)
                .step(0.01D)
                .valueFormatter(value -> String.format(Locale.ROOT, "%.0f%%", value * 100.0D))
                .valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .trackColor(RenderColor.argb(0xFF262626))
                .fillColor(theme.elementOutlineColor())
                .thumbColor(RenderColor.argb(0xFFFFFFFF))
                .onChange(value -> {
                    // Only user edits on a selected element reach scaleElement(); each one is
                    // passed as finished, so a slider change commits like the last step of a
                    // corner drag.
                    if (!syncingControls && selectedElement != null) {
                        scaleElement(selectedElement, (float) value.doubleValue(), true);
                    }
                });
        scaleDock.add(scaleSlider);
        textOpacityLabel.width(SCALE_DOCK_WIDTH - 32.0F)
                .text("Component transparency")
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0xB8FFFFFF));
        scaleDock.add(textOpacityLabel);
        textOpacitySlider.size(SCALE_DOCK_WIDTH - 32.0F, 20.0F)
                .min(0.0D)
                .max(1.0D)
                .step(0.01D)
                .valueFormatter(value -> String.format(Locale.ROOT, "%.0f%%", value * 100.0D))
                .valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .trackColor(RenderColor.argb(0xFF262626))
                .fillColor(theme.elementOutlineColor().withAlpha(184))
                .thumbColor(RenderColor.argb(0xFFF0F0F0))
                .onChange(value -> {
                    if (!syncingControls && selectedElement != null) {
                        // Swaps in a placement that differs only in text opacity and passes true
                        // as the finished flag, as the scale slider does.
                        selectedElement.currentPlacement(
                                selectedElement.currentPlacement().withTextOpacity((float) value.doubleValue()),
                                true
                        );
                    }
                });
        scaleDock.add(textOpacitySlider);
        contentOpacityLabel.width(SCALE_DOCK_WIDTH - 32.0F)
                .text("Content transparency")
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0xB8FFFFFF));
        scaleDock.add(contentOpacityLabel);
        contentOpacitySlider.size(SCALE_DOCK_WIDTH - 32.0F, 20.0F)
                .min(0.0D)
                .max(1.0D)
                .step(0.01D)
                .valueFormatter(value -> String.format(Locale.ROOT, "%.0f%%", value * 100.0D))
                .valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .trackColor(RenderColor.argb(0xFF262626))
                .fillColor(theme.elementOutlineColor().withAlpha(148))
                .thumbColor(RenderColor.argb(0xFFE4E4E4))
                .onChange(value -> {
                    if (!syncingControls && selectedElement != null) {
                        // Same pattern as the text opacity slider, but for content opacity.
                        selectedElement.currentPlacement(
                                selectedElement.currentPlacement().withContentOpacity((float) value.doubleValue()),
                                true
                        );
                    }
                });
        scaleDock.add(contentOpacitySlider);
        root().add(scaleDock);

        // Hidden at first; refreshEditorSettings() shows it only when the selected element has at
        // least one editor setting.
        settingsDock.anchor(GuiAnchor.TOP_RIGHT)
                .position(-26.0F, 26.0F)
                .size(SETTINGS_DOCK_WIDTH, SETTINGS_DOCK_HEIGHT)
                .padding(16.0F)
                .flowColumn()
                .gap(10.0F)
                .backgroundColor(theme.buttonColor().withAlpha(226))
                .borderColor(theme.borderColor())
                .borderWidth(1.0F)
                .cornerRadius(theme.buttonRadius())
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x54000000))
                        .blur(18.0F)
                        .spread(0.0F)
                        .offset(0.0F, 10.0F))
                .zIndex(1200)
                .visible(false);
        settingsTitle.width(SETTINGS_DOCK_WIDTH - 32.0F)
                .text("Element settings")
                .textScalePixels(13.0F)
                .color(RenderColor.argb(0xE8FFFFFF));
        settingsDock.add(settingsTitle);
        // The scroll area takes the dock's inner width and leaves 66 units of the dock's height
        // for padding, title and gap.
        settingsScroll.size(SETTINGS_DOCK_WIDTH - 32.0F, SETTINGS_DOCK_HEIGHT - 66.0F)
                .flowColumn()
                .gap(10.0F)
                .padding(10.0F)
                .backgroundColor(RenderColor.argb(0x12000000))
                .borderColor(RenderColor.argb(0x18FFFFFF))
                .borderWidth(1.0F)
                .cornerRadius(14.0F);
        settingsScroll.showScrollIndicator(true);
        settingsDock.add(settingsScroll);
        root().add(settingsDock);

        // Preselecting the first element makes the docks show on open; with no elements the
        // selection stays null and both docks stay hidden.
        if (!runtime.elements().isEmpty()) {
            selectedElement = runtime.elements().getFirst();
        }
    }

    @Override
    public void tick() {
        // Shells are attached on the first tick, not in build(); the attached flag limits this to
        // once per open.
        if (!attached) {
            attachElements();
        }
        refreshSelectionState();
    }

    @Override
    public void onClose() {
        // Each shell is reduced to holding just the element's root, taken off the canvas and
        // synced with false, the reverse of attachElements().
        for (ManagedHudLayoutRuntime.ElementRuntime element : runtime.elements()) {
            element.shell().remove(element.element().root());
            element.shell().clearChildren();
            element.shell().add(element.element().root());
            canvasLayer.remove(element.shell());
            element.syncShell(false);
        }
        attached = false;
        runtime.editorOpen(false);
    }

    private void attachElements() {
        runtime.editorOpen(true);
        // Each handler captures its own element, so a click selects that element and a drag or
        // corner drag is routed to moveElement() or scaleElement() for it.
        for (ManagedHudLayoutRuntime.ElementRuntime element : runtime.elements()) {
            HudLayoutElementShell shell = element.shell();
            shell.onSelect(() -> selectElement(element));
            shell.dragHandler((dragShell, proposedX, proposedY, finished) ->
                    moveElement(element, proposedX, proposedY, finished));
            shell.scaleHandler((dragShell, proposedScale, finished) ->
                    scaleElement(element, proposedScale, finished));
            element.syncShell(true);
            canvasLayer.add(shell);
        }
        attached = true;
    }

    /**
     * A null element clears the selection; an element not in the runtime's list throws
     * IllegalArgumentException and leaves the selection unchanged.
     */
    void selectElement(ManagedHudLayoutRuntime.ElementRuntime element) {
        if (element != null && !runtime.elements().contains(element)) {
            throw new IllegalArgumentException("Selected HUD element does not belong to this placement view");
        }
        this.selectedElement = element;
    }

    /**
     * Proposed coordinates are placement coordinates, but clamping and snapping work on the
     * shell's geometry bounds, which may sit at an offset from the placement origin. The offset is
     * added, the result is clamped, snapped and clamped again, and the offset is then removed.
     * Example: placement x 100 with geometry x 110 gives an offset of 10; a proposed x of 500
     * becomes 510, a target edge at 515 snaps it to 515, and the stored x is 505.
     */
    private void moveElement(
            ManagedHudLayoutRuntime.ElementRuntime element,
            float proposedX,
            float proposedY,
            boolean finished
    ) {
        HudLayoutElementShell shell = element.shell();
        GuiBox currentBounds = shell.editorGeometryBounds();
        HudPlacement current = element.currentPlacement();
        float geometryOffsetX = currentBounds.x - current.x();
        float geometryOffsetY = currentBounds.y - current.y();
        float parentWidth = canvasLayer.contentBounds().width;
        float parentHeight = canvasLayer.contentBounds().height;
        float clampedAbsoluteX = element.clampX(
                proposedX + geometryOffsetX,
                currentBounds.width,
                parentWidth
        );
        float clampedAbsoluteY = element.clampY(
                proposedY + geometryOffsetY,
                currentBounds.height,
                parentHeight
        );
        GuiBox absoluteBounds = element.absoluteBounds(
                clampedAbsoluteX,
                clampedAbsoluteY,
                currentBounds.width,
                currentBounds.height
        );
        float snappedAbsoluteX = snapAbsoluteX(element, absoluteBounds);
        float snappedAbsoluteY = snapAbsoluteY(element, absoluteBounds);
        // Snapping can shift by up to 20 units, which may push the box past the canvas limits, so
        // the snapped value is clamped again.
        float finalAbsoluteX = element.clampX(snappedAbsoluteX, currentBounds.width, parentWidth);
        float finalAbsoluteY = element.clampY(snappedAbsoluteY, currentBounds.height, parentHeight);
        float finalX = finalAbsoluteX - geometryOffsetX;
        float finalY = finalAbsoluteY - geometryOffsetY;

        element.currentPlacement(current.withPosition(finalX, finalY), finished);
    }

    /**
     * Divides the current geometry by the old scale to get its unscaled size and offset,
     * multiplies both by the new scale, and clamps the resulting absolute position. The placement
     * origin moves only when the clamp requires it. Example: geometry width 200 at scale 2 gives a
     * base width of 100, which becomes 150 at scale 1.5; an offset of 20 becomes 10 and then 15.
     */
    private void scaleElement(
            ManagedHudLayoutRuntime.ElementRuntime element,
            float proposedScale,
            boolean finished
    ) {
        HudLayoutElementShell shell = element.shell();
        // The 0.01 floor keeps the divisions below from dividing by zero when the shell reports a
        // zero scale.
        float oldScale = Math.max(0.01F, shell.scaleFactor());
        float newScale = HudPlacement.clampScale(proposedScale);
        GuiBox currentBounds = shell.editorGeometryBounds();
        HudPlacement current = element.currentPlacement();
        // Base sizes are floored at 1 so a collapsed box still has a size to scale.
        float baseWidth = Math.max(1.0F, currentBounds.width / oldScale);
        float baseHeight = Math.max(1.0F, currentBounds.height / oldScale);
        float baseOffsetX = (currentBounds.x - current.x()) / oldScale;
        float baseOffsetY = (currentBounds.y - current.y()) / oldScale;
        float scaledWidth = baseWidth * newScale;
        float scaledHeight = baseHeight * newScale;
        float scaledOffsetX = baseOffsetX * newScale;
        float scaledOffsetY = baseOffsetY * newScale;
        float clampedAbsoluteX = element.clampX(
                current.x() + scaledOffsetX,
                scaledWidth,
                canvasLayer.contentBounds().width
        );
        float clampedAbsoluteY = element.clampY(
                current.y() + scaledOffsetY,
                scaledHeight,
                canvasLayer.contentBounds().height
        );
        float clampedX = clampedAbsoluteX - scaledOffsetX;
        float clampedY = clampedAbsoluteY - scaledOffsetY;
        element.currentPlacement(
                current
                        .withPosition(clampedX, clampedY)
                        .withScale(newScale),
                finished
        );
    }

    // Snaps to the closest left, center or right edge of a visible element nearby on the other axis.
    private float snapAbsoluteX(ManagedHudLayoutRuntime.ElementRuntime movingElement, GuiBox movingBounds) {
        // All nine pairs of moving and target edges are compared. bestDelta starts just above the
        // threshold, so the first pair within 20 wins, and only a strictly closer pair replaces
        // it, keeping the earliest pair on ties. The shift moves the whole box. Example: a moving
        // right edge at 300 and a target left edge at 310 give a delta of 10, so x grows by 10.
        // With no match the shift stays 0.
        float[] movingEdges = {movingBounds.x, movingBounds.centerX(), movingBounds.right()};
        float bestShift = 0.0F;
        float bestDelta = SNAP_THRESHOLD + 1.0F;

        for (ManagedHudLayoutRuntime.ElementRuntime other : runtime.elements()) {
            if (other == movingElement || !other.shell().visible()) {
                continue;
            }
            GuiBox otherBounds = resolvedBounds(other);
            if (!crossAxisNear(
                    movingBounds.y, movingBounds.bottom(), otherBounds.y, otherBounds.bottom())) {
                continue;
            }
            float[] targetEdges = {otherBounds.x, otherBounds.centerX(), otherBounds.right()};
            for (float movingEdge : movingEdges) {
                for (float targetEdge : targetEdges) {
                    float delta = targetEdge - movingEdge;
                    float distance = Math.abs(delta);
                    if (distance <= SNAP_THRESHOLD && distance < bestDelta) {
                        bestDelta = distance;
                        bestShift = delta;
                    }
                }
            }
        }

        return movingBounds.x + bestShift;
    }

    /**
     * Mirror of snapAbsoluteX() for the top, center and bottom edges; an element is a candidate
     * only when its horizontal span comes within 30 units of the moving box.
     */
    private float snapAbsoluteY(ManagedHudLayoutRuntime.ElementRuntime movingElement, GuiBox movingBounds) {
        float[] movingEdges = {movingBounds.y, movingBounds.centerY(), movingBounds.bottom()};
        float bestShift = 0.0F;
        float bestDelta = SNAP_THRESHOLD + 1.0F;

        for (ManagedHudLayoutRuntime.ElementRuntime other : runtime.elements()) {
            if (other == movingElement || !other.shell().visible()) {
                continue;
            }
            GuiBox otherBounds = resolvedBounds(other);
            if (!crossAxisNear(
                    movingBounds.x, movingBounds.right(), otherBounds.x, otherBounds.right())) {
                continue;
            }
            float[] targetEdges = {otherBounds.y, otherBounds.centerY(), otherBounds.bottom()};
            for (float movingEdge : movingEdges) {
                for (float targetEdge : targetEdges) {
                    float delta = targetEdge - movingEdge;
                    float distance = Math.abs(delta);
                    if (distance <= SNAP_THRESHOLD && distance < bestDelta) {
                        bestDelta = distance;
                        bestShift = delta;
                    }
                }
            }
        }

        return movingBounds.y + bestShift;
    }

    private GuiBox resolvedBounds(ManagedHudLayoutRuntime.ElementRuntime element) {
        return element.shell().editorGeometryBounds();
    }

    /**
     * The gap between two intervals, which is zero when they overlap or touch. Example: [0, 50]
     * and [70, 100] are 20 apart and count as near; [0, 50] and [90, 120] are 40 apart and do not.
     */
    private boolean crossAxisNear(float startA, float endA, float startB, float endB) {
        float gap;
        if (endA < startB) {
            gap = startB - endA;
        } else if (endB < startA) {
            gap = startA - endB;
        } else {
            gap = 0.0F;
        }
        return gap <= SNAP_CROSS_AXIS_THRESHOLD;
    }

    /**
     * Called every tick, so outlines, dock text and control values track the placement even when
     * it changes by dragging.
     */
    private void refreshSelectionState() {
        for (ManagedHudLayoutRuntime.ElementRuntime element : runtime.elements()) {
            element.shell().selected(element == selectedElement);
        }
        // The settings rows are rebuilt before the syncers run, so the syncers below belong to the
        // current selection.
        refreshEditorSettings();
        syncingControls = true;
        // The finally block clears the flag on the early return and on exceptions; otherwise every
        // later user edit would be ignored.
        try {
            if (selectedElement == null) {
                scaleDock.visible(false);
                settingsDock.visible(false);
                selectedLabel.text("");
                return;
            }
            scaleDock.visible(true);
            HudPlacement placement = selectedElement.currentPlacement();
            selectedLabel.text(String.format(
                    Locale.ROOT,
                    "%s | drag to move, drag the corner to scale",
                    selectedElement.id()
            ));
            scaleSlider.value(placement.scale());
            textOpacitySlider.value(placement.textOpacity());
            contentOpacitySlider.value(placement.contentOpacity());
            // Copies each setting's current value into its control on every tick, so changes to a
            // setting made outside this dock also show here.
            for (Runnable settingSyncer : settingSyncers) {
                settingSyncer.run();
            }
        } finally {
            syncingControls = false;
        }
    }

    /**
     * Rebuilds the rows only when the selected element is a different object or its settings list
     * is no longer equal to the one last rendered. Any rebuild clears the old syncers and rows
     * first. Settings that are neither Slider nor Toggle get no row.
     */
    private void refreshEditorSettings() {
        List<HudEditorSetting> settings = selectedElement == null
                ? List.of()
                : selectedElement.element().editorSettings();
        if (selectedElement == renderedSettingsElement && settings.equals(renderedSettings)) {
            return;
        }
        renderedSettingsElement = selectedElement;
        renderedSettings = settings;
        settingSyncers.clear();
        settingsScroll.clearChildren();
        settingsDock.visible(selectedElement != null && !settings.isEmpty());
        if (selectedElement == null || settings.isEmpty()) {
            return;
        }
        settingsTitle.text(selectedElement.id() + " settings");
        for (HudEditorSetting setting : settings) {
            if (setting instanceof HudEditorSetting.Slider slider) {
                addSliderSetting(slider);
            } else if (setting instanceof HudEditorSetting.Toggle toggle) {
                addToggleSetting(toggle);
            }
        }
    }

    private void addSliderSetting(HudEditorSetting.Slider setting) {
        ContainerComponent row = new ContainerComponent()
                .size(SETTINGS_DOCK_WIDTH - 72.0F, 60.0F)
                .flowColumn()
                .gap(6.0F);
        row.add(new TextComponent()
                .width(SETTINGS_DOCK_WIDTH - 72.0F)
                .text(setting.name())
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0xB8FFFFFF))
                .shadow(false));
        SliderComponent slider = new SliderComponent()
                .size(SETTINGS_DOCK_WIDTH - 72.0F, 24.0F)
                .min(setting.min())
                .max(setting.max())
                .step(setting.step())
                .valueFormatter(setting::format)
                .valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .trackColor(RenderColor.argb(0xFF262626))
                .fillColor(runtime.placementTheme().elementOutlineColor().withAlpha(184))
                .thumbColor(RenderColor.argb(0xFFF0F0F0))
                .onChange(value -> {
                    // The edit is applied only when the dock still shows the element this slider
                    // was built for and the value is not being set by a refresh.
                    if (!syncingControls && selectedElement == renderedSettingsElement) {
                        setting.apply(value);
                    }
                });
        row.add(slider);
        // The syncer holds this slider instance, so clearing settingSyncers during a rebuild also
        // drops the link to the old control.
        settingSyncers.add(() -> slider.value(setting.value()));
        settingsScroll.add(row);
    }

    private void addToggleSetting(HudEditorSetting.Toggle setting) {
        ContainerComponent row = new ContainerComponent()
                .size(SETTINGS_DOCK_WIDTH - 72.0F, 42.0F)
                .flowRow()
                .gap(10.0F);
        // A label width of 430 - 148 = 282, plus the 10 gap and the 66-wide toggle, fills the
        // 358-wide row exactly.
        row.add(new TextComponent()
                .width(SETTINGS_DOCK_WIDTH - 148.0F)
                .text(setting.name())
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0xB8FFFFFF))
                .shadow(false));
        ToggleSwitchComponent toggle = new ToggleSwitchComponent();
        toggle.size(66.0F, 34.0F);
        toggle.trackOnColor(runtime.placementTheme().elementOutlineColor().withAlpha(200))
                .onChange(value -> {
                    // Same guard as the slider setting: no writes during a refresh, and none after
                    // the dock has moved on to another element.
                    if (!syncingControls && selectedElement == renderedSettingsElement) {
                        setting.apply(value);
                    }
                });
        row.add(toggle);
        settingSyncers.add(() -> toggle.value(setting.value()));
        settingsScroll.add(row);
    }
}
