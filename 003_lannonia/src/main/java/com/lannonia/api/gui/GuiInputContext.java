/*
 * Gives a component's custom input callback its geometry, focus, coordinate mapping and animation
 * time, for one bound component at a time. begin binds the component and end clears it. Every
 * public method goes through activeComponent, so calls outside that window throw
 * IllegalStateException. A second begin before end also throws, so callbacks cannot nest.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiTransform;

import java.util.Objects;

public final class GuiInputContext {
    private final GuiRenderContext delegate;
    private GuiComponent<?> component;
    GuiInputContext(GuiRenderContext delegate) { this.delegate = Objects.requireNonNull(delegate, "delegate"); }
    void begin(GuiComponent<?> component) {
        if (this.component != null) throw new IllegalStateException("A custom input callback is already active");
        this.component = Objects.requireNonNull(component, "component"); }
    void end() { component = null; }
    public GuiRect bounds() { GuiBox box = activeComponent().borderBounds(); return new GuiRect(box.x, box.y, box.width, box.height); }
    public GuiRect contentBounds() { GuiBox box = activeComponent().contentBounds(); return new GuiRect(box.x, box.y, box.width, box.height); }
    /**
     * localX and localY only subtract the border origin and apply no transform. localPoint first
     * maps the point through mapGlobalInputPoint.
     */
    public float localX(float callbackX) { return callbackX - activeComponent().borderBounds().x; }
    public float localY(float callbackY) { return callbackY - activeComponent().borderBounds().y; }
    public GuiTransform.Point localPoint(float designX, float designY) {
        GuiComponent<?> active = activeComponent(); GuiTransform.Point point = active.mapGlobalInputPoint(designX, designY);
        return new GuiTransform.Point(point.x() - active.borderBounds().x, point.y() - active.borderBounds().y); }
    /**
     * Reverses localPoint: it adds the border origin, then applies the visual transform, and
     * throws when the component has none.
     */
    public GuiTransform.Point designPoint(float localX, float localY) {
        GuiComponent<?> active = activeComponent();
        var transform = active.compositorVisualTransform().orElseThrow(() ->
                new IllegalStateException("The component has no invertible visual transform"));
        return transform.transform(active.borderBounds().x + localX, active.borderBounds().y + localY); }
    public void requestFocus() { activeComponent().requestFocus(); }
    public boolean focused() { return activeComponent().focused(); }
    /**
     * The activeComponent call only enforces that a callback is active.
     */
    public double timeSeconds() { activeComponent(); return delegate.animationTimeSeconds(); }
    private GuiComponent<?> activeComponent() {
        if (component == null) throw new IllegalStateException("GuiInputContext is only valid during a component input callback");
        return component; }
}
