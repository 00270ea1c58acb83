/*
 * Marks a container as a drop target. A predicate decides whether a payload is accepted, and
 * applying a drop can add a child built from the payload before it runs a callback. A drag-hover
 * flag, set through setDragHovered, swaps in highlight colours when the box is drawn.
 * acceptsObject, applyDrop and setDragHovered are package-private hooks.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Container component that can accept dropped drag payloads.
 */
public class DropReceiverComponent<T> extends ContainerComponent {
    private Predicate<T> accepts = payload -> true;
    private BiConsumer<DropReceiverComponent<T>, T> onDrop = (receiver, payload) -> {
    };
    /**
     * Optional; while it is null, drops add no child and only onDrop runs.
     */
    private Function<T, GuiComponent<?>> childFactory;
    private boolean dragHovered;
    private RenderColor dragHoverBackgroundColor = RenderColor.argb(0x1600FFFF);
    private RenderColor dragHoverBorderColor = RenderColor.argb(0x7FFFFFFF);

    public DropReceiverComponent<T> accepts(Predicate<T> accepts) {
        this.accepts = Objects.requireNonNull(accepts, "accepts");
        return this;
    }

    public DropReceiverComponent<T> onDrop(BiConsumer<DropReceiverComponent<T>, T> onDrop) {
        this.onDrop = Objects.requireNonNull(onDrop, "onDrop");
        return this;
    }

    public DropReceiverComponent<T> acceptChild(Function<T, GuiComponent<?>> childFactory) {
        this.childFactory = Objects.requireNonNull(childFactory, "childFactory");
        return this;
    }

    public DropReceiverComponent<T> dragHoverBackgroundColor(RenderColor dragHoverBackgroundColor) {
        this.dragHoverBackgroundColor = Objects.requireNonNull(dragHoverBackgroundColor, "dragHoverBackgroundColor");
        return this;
    }

    public DropReceiverComponent<T> dragHoverBorderColor(RenderColor dragHoverBorderColor) {
        this.dragHoverBorderColor = Objects.requireNonNull(dragHoverBorderColor, "dragHoverBorderColor");
        return this;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // The resolved style is copied, so the hover overrides apply to this draw only and leave
        // the component's own style as it was.
        GuiStyle style = resolvedStyle().copy();
        if (this.dragHovered) {
            style.backgroundColor = this.dragHoverBackgroundColor;
            style.borderColor = this.dragHoverBorderColor;
            // Raises the border to at least 1, so the hover border colour still shows on a
            // receiver that has no border.
            style.borderWidth = Math.max(1.0F, style.borderWidth);
        }
        context.renderBox(borderBounds(), style);
    }

    boolean acceptsObject(Object payload) {
        // With T erased, the cast itself checks nothing. A ClassCastException thrown when the
        // predicate uses the payload as T turns a mismatched payload into a rejection instead of
        // an error.
        try {
            @SuppressWarnings("unchecked")
            T typedPayload = (T) payload;
            return this.accepts.test(typedPayload);
        } catch (ClassCastException ignored) {
            return false;
        }
    }

    void applyDrop(Object payload) {
        @SuppressWarnings("unchecked")
        T typedPayload = (T) payload;
        if (this.childFactory != null) {
            GuiComponent<?> child = this.childFactory.apply(typedPayload);
            if (child != null) {
                // The child is added before onDrop runs, so the callback already finds it among
                // this receiver's children.
                add(child);
            }
        }
        this.onDrop.accept(this, typedPayload);
    }

    void setDragHovered(boolean dragHovered) {
        this.dragHovered = dragHovered;
    }
}
