/*
 * Draws one box from the border bounds, content bounds and resolved style.
 */
package com.lannonia.api.gui;

public final class RectangleComponent extends GuiComponent<RectangleComponent> {
    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
    }
}
