/*
 * Makes a container act as a drag source: it claims left-button clicks inside its border and,
 * through package-private hooks, supplies a payload from a replaceable factory and a preview
 * component built from that payload. By default the payload is null and the preview is a small
 * labelled box showing the payload's String.valueOf text. createPreview falls back to that box
 * when a custom factory returns null.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public class DragSourceComponent<T> extends ContainerComponent {

    private Supplier<T> payloadFactory;
    private Function<T, GuiComponent<?>> previewFactory;

    public DragSourceComponent() {
        this.payloadFactory = () -> null;
        this.previewFactory = payload -> defaultPreview(String.valueOf(payload));
    }

    /**
     * Captures the given value, so every resolvePayload call returns that same object; null is
     * accepted here, unlike in the two factory setters.
     */
    public DragSourceComponent<T> payload(T payload) {
        this.payloadFactory = () -> payload;
        return this;
    }

    public DragSourceComponent<T> payloadFactory(Supplier<T> payloadFactory) {
        this.payloadFactory = Objects.requireNonNull(payloadFactory, "payloadFactory");
        return this;
    }

    public DragSourceComponent<T> previewFactory(Function<T, GuiComponent<?>> previewFactory) {
        this.previewFactory = Objects.requireNonNull(previewFactory, "previewFactory");
        return this;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Only button 0 inside the border box is claimed; other buttons and points outside fall
        // through.
        return button == 0 && this.containsBorderPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // Consumes left clicks and does nothing else here.
        return button == 0;
    }

    Object resolvePayload() {
        return this.payloadFactory.get();
    }

    @SuppressWarnings("unchecked")
    GuiComponent<?> createPreview(Object payload) {
        // The cast is unchecked because of erasure; the payload is expected to be one produced by
        // resolvePayload on this same source.
        T typedPayload = (T) payload;
        GuiComponent<?> preview = this.previewFactory.apply(typedPayload);
        if (preview == null) {
            return defaultPreview(String.valueOf(payload));
        }
        // Applies 0.92 opacity to whatever the factory returns, including the default factory's
        // box, but not to the fallback built when a factory returns null.
        preview.opacity(0.92F);
        return preview;
    }

    /**
     * The label is 156 wide, which is the 180-wide box less 12 on each side, and it is centered in
     * the stacked box.
     */
    private static GuiComponent<?> defaultPreview(String label) {
        return new ContainerComponent()
                .size(180.0F, 44.0F)
                .padding(10.0F, 12.0F)
                .backgroundColor(RenderColor.argb(0xF0141414))
                .borderColor(RenderColor.argb(0x2AFFFFFF))
                .borderWidth(1.0F)
                .cornerRadius(14.0F)
                .stack()
                .add(new TextComponent()
                        .centered()
                        .width(156.0F)
                        .text(label)
                        .textScalePixels(13.0F)
                        .color(RenderColor.argb(0xFFFFFFFF))
                        .shadow(false));
    }
}
