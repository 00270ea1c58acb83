/*
 * Builds a full-canvas editor where managed HUD elements are dragged, snapped and scaled, with a
 * bottom dock of sliders for the selected element's scale and two opacities. build lays out the
 * 1920x1080 canvas and the dock, and preselects the first element. The first tick then attaches
 * each element's shell to the canvas and wires its select, drag and scale callbacks, and every
 * tick pushes the selection into the shells and sliders. Drags and slider moves all end in
 * element.currentPlacement(...), which both paths read back as shared state. onClose undoes the
 * attachment, so the next tick attaches again.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudPlacement;
import com.lannonia.api.HudPlacementTheme;
import com.lannonia.api.RenderColor;

import java.util.Locale;

public final class HudPlacementScreenView extends GuiView {
    /**
     * Fixed design canvas size; measurement and the neighbour bounds used for snapping are
     * resolved against it, whatever the real window size.
     */
    private static final float CANVAS_WIDTH = 1920.0f;
    private static final float CANVAS_HEIGHT = 1080.0f;
    private static final float SCALE_DOCK_WIDTH = 520.0f;
    private static final float SCALE_DOCK_HEIGHT = 190.0f;
    /**
     * An edge snaps only when it lies within 20 units of a target edge, and only if the two boxes'
     * spans on the other axis overlap or are at most 30 units apart.
     */
    private static final float SNAP_THRESHOLD = 20.0f;
    private static final float SNAP_CROSS_AXIS_THRESHOLD = 30.0f;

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
    /**
     * Sized to the canvas in the constructor, so its scale is 1920/1920 = 1 and measurements come
     * out in canvas units.
     */
    private final HudScreenSpace measurementScreenSpace = new HudScreenSpace();
    /**
     * Overlay controller used only to fill the measurement render contexts.
     */
    private final GuiOverlayController measurementOverlays =
            new GuiOverlayController(new ContainerComponent());

    /**
     * Element whose values the dock shows. It is null only when the runtime has no elements, and
     * it is replaced from a shell's onSelect callback.
     */
    private ManagedHudLayoutRuntime.ElementRuntime selectedElement;
    /**
     * True from the first tick's attachElements until onClose; gates the one-time attachment.
     */
    private boolean attached;
    /**
     * Set while refreshSelectionState writes slider values, so the onChange handlers ignore any
     * change made during that sync instead of writing it back into the placement.
     */
    private boolean syncingControls;

    public HudPlacementScreenView(ManagedHudLayoutRuntime runtime) {
        this.runtime = runtime;
        this.measurementScreenSpace.update(CANVAS_WIDTH, CANVAS_HEIGHT);
        this.devtoolsEnabled(false);
    }

    @Override
    protected void build() {
        HudPlacementTheme theme = runtime.placementTheme();
        root()
                .size(CANVAS_WIDTH, CANVAS_HEIGHT)
                .stack();
        canvasLayer.size(CANVAS_WIDTH, CANVAS_HEIGHT)
                .backgroundColor(theme.backgroundColor())
                .zIndex(0);
        root().add(canvasLayer);
        // Centred horizontally at (1920 / 2) - (520 / 2) = 700, with a vertical offset of -26 from
        // the BOTTOM_LEFT anchor.
        scaleDock
                .anchor(GuiAnchor.BOTTOM_LEFT)
                .position((CANVAS_WIDTH / 2.0f) - (SCALE_DOCK_WIDTH / 2.0f), -26.0f)
                .size(SCALE_DOCK_WIDTH, SCALE_DOCK_HEIGHT)
                .padding(16.0f)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(8.0f)
                .backgroundColor(theme.buttonColor().withAlpha(220))
                .borderColor(theme.borderColor())
                .borderWidth(1.0f)
                .cornerRadius(theme.buttonRadius())
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x54000000))
                        .blur(18.0f)
                        .spread(0.0f)
                        .offset(0.0f, 10.0f))
                .zIndex(1200);
        // 488 is the dock width 520 minus 16 padding on each side, so labels and sliders fill the
        // dock's inner width.
        selectedLabel.width(488.0f)
                .textScalePixels(13.0f)
                .color(RenderColor.argb(0xE8FFFFFF));
        scaleDock.add(selectedLabel);
        scaleLabel.width(488.0f)
                .text("Scale")
                .textScalePixels(11.0f)
                .color(RenderColor.argb(0xB8FFFFFF));
        scaleDock.add(scaleLabel);
        // Spans 0.5 to 2.0 in 0.01 steps; the formatter shows the factor as a percentage, e.g.
        // 1.25 becomes "125%".
        scaleSlider.size(488.0f, 20.0f)
                .min(0.5)
                .max(2.0)
                .step(0.01)
                .valueFormatter(value -> String.format(Locale.ROOT, "%.0f%%", value * 100.0))
                .valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .trackColor(RenderColor.argb(0xFF262626))
                .fillColor(theme.elementOutlineColor())
                .thumbColor(RenderColor.argb(0xFFFFFFFF))
                .onChange(value -> {
                    // Slider moves go through scaleElement, like corner drags, so the position is
                    // re-clamped for the new size.
                    if (syncingControls || selectedElement == null) {
                        return;
                    }
                    scaleElement(selectedElement, (float) value.doubleValue(), true);
                });
        scaleDock.add(scaleSlider);
        textOpacityLabel.width(488.0f)
                .text("Component transparency")
                .textScalePixels(11.0f)
                .color(RenderColor.argb(0xB8FFFFFF));
        scaleDock.add(textOpacityLabel);
        textOpacitySlider.size(488.0f, 20.0f)
                .min(0.0)
                .max(1.0)
                .step(0.01)
                .valueFormatter(value -> String.format(Locale.ROOT, "%.0f%%", value * 100.0))
                .valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .trackColor(RenderColor.argb(0xFF262626))
                .fillColor(theme.elementOutlineColor().withAlpha(184))
                .thumbColor(RenderColor.argb(0xFFF0F0F0))
                .onChange(value -> {
                    // Only the text opacity on the placement changes, as a 0..1 value, and it is
                    // passed with finished set to true.
                    if (syncingControls || selectedElement == null) {
                        return;
                    }
                    selectedElement.currentPlacement(
                                    selectedElement.currentPlacement().withTextOpacity((float) value.doubleValue()),
                                    true);
                });
        scaleDock.add(textOpacitySlider);
        contentOpacityLabel.width(488.0f)
                .text("Content transparency")
                .textScalePixels(11.0f)
                .color(RenderColor.argb(0xB8FFFFFF));
        scaleDock.add(contentOpacityLabel);
        contentOpacitySlider.size(488.0f, 20.0f)
                .min(0.0)
                .max(1.0)
                .step(0.01)
                .valueFormatter(value -> String.format(Locale.ROOT, "%.0f%%", value * 100.0))
                .valueLabelPosition(SliderValueLabelPosition.RIGHT)
                .trackColor(RenderColor.argb(0xFF262626))
                .fillColor(theme.elementOutlineColor().withAlpha(148))
                .thumbColor(RenderColor.argb(0xFFE4E4E4))
                .onChange(value -> {
                    if (syncingControls || selectedElement == null) {
                        return;
                    }
                    selectedElement.currentPlacement(
                                    selectedElement.currentPlacement().withContentOpacity((float) value.doubleValue()),
                                    true);
                });
        scaleDock.add(contentOpacitySlider);
        root().add(scaleDock);

        // Preselects the first element so the dock has a target before anything is clicked. With
        // no elements, the selection stays null and the next refresh hides the dock.
        if (!runtime.elements().isEmpty()) {
            selectedElement = runtime.elements().getFirst();
        }
    }

    @Override
    public void tick() {
        // Elements are attached lazily on the first tick rather than in build, and again after
        // onClose has reset attached.
        if (!attached) {
            attachElements();
        }
        refreshSelectionState();
    }

    @Override
    public void onClose() {
        // Rebuilds each shell so it holds only the element's root: remove it, clear any other
        // children, add it back. The shell is then detached from the canvas and synced out of
        // editor mode.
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

    /**
     * Marks the runtime as in the editor. For each element it wires selection, drag and
     * corner-scale callbacks to this view, syncs the shell into editor mode and adds it to the
     * canvas; each callback captures its own element.
     */
    private void attachElements() {
        runtime.editorOpen(true);
        for (ManagedHudLayoutRuntime.ElementRuntime element : runtime.elements()) {
            HudLayoutElementShell shell = element.shell();
            shell.onSelect(() -> selectedElement = element);
            shell.dragHandler((dragShell, proposedX, proposedY, finished) -> moveElement(element, proposedX, proposedY, finished));
            shell.scaleHandler((dragShell, proposedScale, finished) -> scaleElement(element, proposedScale, finished));
            element.syncShell(true);
            canvasLayer.add(shell);
        }
        attached = true;
    }

    /**
     * Turns a proposed drag offset into the stored placement. It clamps to the canvas, converts to
     * absolute bounds and snaps each axis on its own against other visible elements. It then
     * converts back to the element's own offsets and clamps again, because a snap can push the box
     * past the canvas edge.
     */
    private void moveElement(ManagedHudLayoutRuntime.ElementRuntime element,
                             float proposedX,
                             float proposedY,
                             boolean finished) {
        HudLayoutElementShell shell = element.shell();
        float shellWidth = measuredWidth(element);
        float shellHeight = measuredHeight(element);
        float parentWidth = canvasLayer.contentBounds().width;
        float parentHeight = canvasLayer.contentBounds().height;
        float clampedX = element.clampX(proposedX, shellWidth, parentWidth);
        float clampedY = element.clampY(proposedY, shellHeight, parentHeight);
        GuiBox absoluteBounds = element.absoluteBounds(
                clampedX,
                clampedY,
                shellWidth,
                shellHeight,
                parentWidth,
                parentHeight);
        float snappedAbsoluteX = snapAbsoluteX(element, absoluteBounds);
        float snappedAbsoluteY = snapAbsoluteY(element, absoluteBounds);
        float snappedX = element.offsetXForAbsoluteLeft(snappedAbsoluteX, shellWidth, parentWidth);
        float snappedY = element.offsetYForAbsoluteTop(snappedAbsoluteY, shellHeight, parentHeight);
        float finalX = element.clampX(snappedX, shellWidth, parentWidth);
        float finalY = element.clampY(snappedY, shellHeight, parentHeight);
        HudPlacement current = element.currentPlacement();
        element.currentPlacement(current.withPosition(finalX, finalY), finished);
    }

    /**
     * Works from the unscaled size: measured size divided by the shell's current factor (floored
     * at 0.01 so it never divides by zero), times the clamped new scale. E.g. measured width 200
     * at scale 2 gives base 100, and new scale 0.5 gives 50. The stored x and y are re-clamped for
     * that size so the box stays inside the canvas.
     */
    private void scaleElement(ManagedHudLayoutRuntime.ElementRuntime element,
                              float proposedScale,
                              boolean finished) {
        HudLayoutElementShell shell = element.shell();
        float oldScale = Math.max(0.01f, shell.scaleFactor());
        float newScale = HudPlacement.clampScale(proposedScale);
        float baseWidth = Math.max(1.0f, measuredWidth(element) / oldScale);
        float baseHeight = Math.max(1.0f, measuredHeight(element) / oldScale);
        float scaledWidth = baseWidth * newScale;
        float scaledHeight = baseHeight * newScale;
        HudPlacement current = element.currentPlacement();
        float clampedX = element.clampX(current.x(), scaledWidth, canvasLayer.contentBounds().width);
        float clampedY = element.clampY(current.y(), scaledHeight, canvasLayer.contentBounds().height);
        element.currentPlacement(current.withPosition(clampedX, clampedY).withScale(newScale), finished);
    }

    /**
     * Among other visible elements whose vertical span is near, it finds the smallest shift within
     * SNAP_THRESHOLD that lines up any moving left, centre or right edge with any of the target's.
     * Example: moving left 105 and a target right edge at 100 give delta -5, so it returns 100;
     * with no match it returns x unchanged.
     */
    private float snapAbsoluteX(ManagedHudLayoutRuntime.ElementRuntime movingElement,
                                GuiBox movingBounds) {
        float bestShift = 0.0f;
        // Starts one past the threshold so the first in-range candidate always wins; the strict <
        // keeps the earliest one found on ties.
        float bestDelta = SNAP_THRESHOLD + 1.0f;
        float[] movingEdges = new float[] {
                movingBounds.x,
                movingBounds.centerX(),
                movingBounds.right()
        };
        for (ManagedHudLayoutRuntime.ElementRuntime other : runtime.elements()) {
            if (other == movingElement || !other.shell().visible()) {
                continue;
            }
            GuiBox otherBounds = resolvedBounds(other);
            if (!crossAxisNear(movingBounds.y, movingBounds.bottom(), otherBounds.y, otherBounds.bottom())) {
                continue;
            }
            float[] targetEdges = new float[] {
                    otherBounds.x,
                    otherBounds.centerX(),
                    otherBounds.right()
            };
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
     * Same search as snapAbsoluteX on the vertical axis: top, centre and bottom edges, gated on
     * horizontal nearness.
     */
    private float snapAbsoluteY(ManagedHudLayoutRuntime.ElementRuntime movingElement,
                                GuiBox movingBounds) {
        float bestShift = 0.0f;
        float bestDelta = SNAP_THRESHOLD + 1.0f;
        float[] movingEdges = new float[] {
                movingBounds.y,
                movingBounds.centerY(),
                movingBounds.bottom()
        };
        for (ManagedHudLayoutRuntime.ElementRuntime other : runtime.elements()) {
            if (other == movingElement || !other.shell().visible()) {
                continue;
            }
            GuiBox otherBounds = resolvedBounds(other);
            if (!crossAxisNear(movingBounds.x, movingBounds.right(), otherBounds.x, otherBounds.right())) {
                continue;
            }
            float[] targetEdges = new float[] {
                    otherBounds.y,
                    otherBounds.centerY(),
                    otherBounds.bottom()
            };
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

    /**
     * Absolute box from the element's stored placement and measured size, resolved against the
     * fixed canvas size rather than the canvas layer's current bounds.
     */
    private GuiBox resolvedBounds(ManagedHudLayoutRuntime.ElementRuntime element) {
        HudPlacement placement = element.currentPlacement();
        return element.absoluteBounds(
                placement.x(),
                placement.y(),
                measuredWidth(element),
                measuredHeight(element),
                CANVAS_WIDTH,
                CANVAS_HEIGHT);
    }

    /**
     * Measures the shell's preferred width in a context with no graphics, the canvas-scale screen
     * space and zero time. The result is floored at 1, so the divisions in scaleElement never see
     * zero.
     */
    private float measuredWidth(ManagedHudLayoutRuntime.ElementRuntime element) {
        GuiRenderContext context = new GuiRenderContext(
                null,
                measurementScreenSpace,
                0.0f,
                measurementOverlays,
                0.0f,
                0.0f);
        return Math.max(1.0f, element.shell().preferredWidth(context));
    }

    private float measuredHeight(ManagedHudLayoutRuntime.ElementRuntime element) {
        GuiRenderContext context = new GuiRenderContext(
                null,
                measurementScreenSpace,
                0.0f,
                measurementOverlays,
                0.0f,
                0.0f);
        return Math.max(1.0f, element.shell().preferredHeight(context));
    }

    /**
     * Gap between two one-dimensional spans, 0 when they overlap. E.g. [0,50] and [70,100] have a
     * gap of 20, which counts as near.
     */
    private boolean crossAxisNear(float startA, float endA, float startB, float endB) {
        float gap;
        if (endA < startB) {
            gap = startB - endA;
        } else if (endB < startA) {
            gap = startA - endB;
        } else {
            gap = 0.0f;
        }
        return gap <= SNAP_CROSS_AXIS_THRESHOLD;
    }

    /**
     * Marks only the selected shell as selected. With the sync guard set, it then hides the dock
     * when nothing is selected, or fills the label and sliders from the current placement; finally
     * clears the guard even on the early return.
     */
    private void refreshSelectionState() {
        for (ManagedHudLayoutRuntime.ElementRuntime element : runtime.elements()) {
            element.shell().selected(element == selectedElement);
        }
        syncingControls = true;
        try {
            if (selectedElement == null) {
                scaleDock.visible(false);
                selectedLabel.text("");
                return;
            }
            scaleDock.visible(true);
            HudPlacement placement = selectedElement.currentPlacement();
            selectedLabel.text(String.format(
                    Locale.ROOT,
                    "%s | drag to move, drag the corner to scale",
                    selectedElement.id()));
            scaleSlider.value(placement.scale());
            textOpacitySlider.value(placement.textOpacity());
            contentOpacitySlider.value(placement.contentOpacity());
        } finally {
            syncingControls = false;
        }
    }
}
