/*
 * Lets a container act as a drag source. It claims button-0 presses inside its border box and has
 * package-private hooks that build the drag payload from a stored factory and a preview component
 * for that payload. The chained setters replace the factories, and resolvePayload and
 * createPreview read them on demand.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Container component that supplies a drag payload and a preview shown while it is dragged.
 */
public class DragSourceComponent<T> extends ContainerComponent {
    /**
     * Defaults to a null payload, so a source with no payload set drags null and its default
     * preview shows the text of String.valueOf(null).
     */
    private Supplier<T> payloadFactory = () -> null;
    private Function<T, GuiComponent<?>> previewFactory = payload -> defaultPreview(String.valueOf(payload));

    public DragSourceComponent<T> payload(T payload) {
        // The fixed value is captured in a lambda, so every later resolvePayload call returns this
        // same instance.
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
        return button == 0 && containsBorderPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        return button == 0;
    }

    /**
     * Calls the factory again on each call, so a payloadFactory can hand out a new object for each
     * drag.
     */
    Object resolvePayload() {
        return payloadFactory.get();
    }

    GuiComponent<?> createPreview(Object payload) {
        // The cast is unchecked and T is erased, so a payload of another type is not rejected
        // here. It only fails if previewFactory uses it as T.
        @SuppressWarnings("unchecked")
        T typedPayload = (T) payload;
        GuiComponent<?> preview = previewFactory.apply(typedPayload);
        // A null from the factory falls back to the text preview, which does not get the 0.92
        // opacity below.
        if (preview == null) {
            return defaultPreview(String.valueOf(payload));
        }
        preview.opacity(0.92F);
        return preview;
    }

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
