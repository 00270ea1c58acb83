package com.lannonia.api.gui;

import com.lannonia.api.ScreenExtensionContext;
import com.lannonia.api.gui.style.GuiStyleSheet;

/** A view that can be embedded into an existing Minecraft screen. */
public abstract class ScreenExtensionView extends GuiHostView {
    /**
     * Null while detached. attached() and context() both depend on it.
     */
    private ScreenExtensionContext context;

    protected ScreenExtensionView() {}

    public final ScreenExtensionContext context() {
        if (context == null) {
            throw new IllegalStateException("Screen extension view is not attached");
        }
        return context;
    }

    public final boolean attached() {
        return context != null;
    }

    @Override
    public final ScreenExtensionView uiMode(GuiUiMode uiMode) {
        super.uiMode(uiMode);
        return this;
    }

    @Override
    public final ScreenExtensionView styleSheet(GuiStyleSheet styleSheet) {
        super.styleSheet(styleSheet);
        return this;
    }

    @Override
    public final void tick() {
        // Ticks are dropped silently while detached.
        if (context != null) {
            tick(context);
        }
    }

    @Override
    public final void onClose() {
        detach();
    }

    /** Builds the embedded view content for the attached context. */
    protected abstract void build(ScreenExtensionContext context);

    /** Receives a tick callback while the view is attached. */
    protected void tick(ScreenExtensionContext context) {}

    /** Called when the view is first attached to a context. */
    protected void onAttached(ScreenExtensionContext context) {}

    /** Called after the view is detached and its transient state cleared. */
    protected void onDetached(ScreenExtensionContext context) {}

    /** Called when the attached view is reused by a new host screen instance. */
    protected void onHostScreenChanged(ScreenExtensionContext previous, ScreenExtensionContext next) {}

    @Override
    protected final void buildHost() {
        // Building while detached throws through context().
        build(context());
    }

    /**
     * The first attach fires onAttached. Later calls fire onHostScreenChanged only when the screen
     * instance differs. The same screen just swaps the context without a callback.
     */
    public final void updateContext(ScreenExtensionContext nextContext) {
        ScreenExtensionContext previous = context;
        context = nextContext;
        if (previous == null) {
            onAttached(nextContext);
        } else if (previous.screen() != nextContext.screen()) {
            onHostScreenChanged(previous, nextContext);
        }
    }

    public final void detach() {
        // Detaching twice is a no-op, so onDetached runs once per attach.
        if (context == null) {
            return;
        }
        ScreenExtensionContext previous = context;
        // The context is cleared before the callbacks, so attached() is false and context() throws
        // inside onDetached. Use the previous context passed in.
        context = null;
        clearTransientState();
        onDetached(previous);
    }
}
