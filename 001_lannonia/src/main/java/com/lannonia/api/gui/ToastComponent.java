/*
 * Builds a notification card that is meant to slide in, stay for a while and slide out. The
 * constructor sets a 360-wide column layout with padding, gap, a dark translucent background, a
 * border, rounded corners and a shadow. It also starts the card fully transparent and shifted
 * right by the enter offset. Public setters store timing, offsets and callbacks and return this
 * for chaining; durations are clamped to zero or more, and callbacks must not be null.
 * Package-private getters and fire methods hand these values and callbacks to other code in the
 * same package.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/** Container notification that enters, stays and exits. */
public class ToastComponent extends ContainerComponent {
    private double durationSeconds = 4.0D;
    private double enterDurationSeconds = 0.20D;
    private double exitDurationSeconds = 0.18D;
    private float enterOffsetX = 460.0F;
    private float exitOffsetX = 460.0F;
    /**
     * No-op defaults let fireShown and fireDismissed run without null checks when no callback was
     * set.
     */
    private Runnable onShown = () -> {};
    private Runnable onDismissed = () -> {};

    public ToastComponent() {
        size(360.0F, 0.0F);
        padding(14.0F);
        flowColumn();
        gap(8.0F);
        backgroundColor(RenderColor.argb(0xF20A0A0A));
        borderColor(RenderColor.argb(0x24FFFFFF));
        borderWidth(1.0F);
        cornerRadius(18.0F);
        shadow(new GuiShadow().color(RenderColor.argb(0x52000000)).blur(18.0F).spread(0.0F).offset(0.0F, 10.0F));
        opacity(0.0F);
        // This reads the field at construction time, so calling enterOffsetX later changes the
        // stored offset but not this initial translation.
        translateX(enterOffsetX);
    }

    /** Sets stay time after enter and before exit. */
    public ToastComponent durationSeconds(double durationSeconds) { this.durationSeconds = Math.max(0.0D, durationSeconds); return this; }
    public ToastComponent enterDurationSeconds(double enterDurationSeconds) { this.enterDurationSeconds = Math.max(0.0D, enterDurationSeconds); return this; }
    public ToastComponent exitDurationSeconds(double exitDurationSeconds) { this.exitDurationSeconds = Math.max(0.0D, exitDurationSeconds); return this; }
    public ToastComponent enterOffsetX(float enterOffsetX) { this.enterOffsetX = enterOffsetX; return this; }
    public ToastComponent exitOffsetX(float exitOffsetX) { this.exitOffsetX = exitOffsetX; return this; }
    public ToastComponent onShown(Runnable onShown) { this.onShown = Objects.requireNonNull(onShown, "onShown"); return this; }
    public ToastComponent onDismissed(Runnable onDismissed) { this.onDismissed = Objects.requireNonNull(onDismissed, "onDismissed"); return this; }

    double durationSeconds() { return durationSeconds; }
    double enterDurationSeconds() { return enterDurationSeconds; }
    double exitDurationSeconds() { return exitDurationSeconds; }
    float enterOffsetX() { return enterOffsetX; }
    float exitOffsetX() { return exitOffsetX; }
    void fireShown() { onShown.run(); }
    void fireDismissed() { onDismissed.run(); }
}
