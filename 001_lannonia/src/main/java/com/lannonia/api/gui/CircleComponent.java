/*
 * Circle drawn from the border box: radius sets a square of twice the radius and an equal corner
 * radius, so radius 10 gives 20 by 20.
 */
package com.lannonia.api.gui;

public final class CircleComponent extends GuiComponent<CircleComponent> {
    public CircleComponent radius(float radius) {
        size(radius * 2.0F, radius * 2.0F);
        cornerRadius(radius);
        return this;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderCircle(borderBounds(), resolvedStyle());
    }
}
