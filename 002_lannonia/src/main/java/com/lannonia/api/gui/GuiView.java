package com.lannonia.api.gui;

import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiSoftwareCursor;
import com.lannonia.api.gui.style.GuiStyleSheet;

/**
 * Base class for GUI views; subclasses describe their component tree in {@link #build()}.
 */
public abstract class GuiView extends GuiHostView {

    protected GuiView() {
    }

    /**
     * Opens this view through {@link RenderLibGui}.
     */
    public final void open() {
        RenderLibGui.open(this);
    }

    /**
     * Builds the view and resolves its styles ahead of opening it.
     */
    public final void preload() {
        // Built first, since resolving styles works on the component tree that build() creates.
        ensureBuilt();
        resolveModernStyles();
    }

    public final void close() {
        RenderLibGui.close(this);
    }

    public final boolean isOpen() {
        return RenderLibGui.isOpen(this);
    }

    @Override
    public void tick() {
    }

    @Override
    public void onClose() {
    }

    /**
     * Subclasses can override this to change the default answer of true.
     */
    public boolean requestClose() {
        return true;
    }

    /**
     * These overrides only narrow the return type to GuiView so calls keep chaining.
     */
    @Override
    public final GuiView devtoolsEnabled(boolean devtoolsEnabled) {
        super.devtoolsEnabled(devtoolsEnabled);
        return this;
    }

    @Override
    public final GuiView uiMode(GuiUiMode uiMode) {
        super.uiMode(uiMode);
        return this;
    }

    @Override
    public final GuiView styleSheet(GuiStyleSheet styleSheet) {
        super.styleSheet(styleSheet);
        return this;
    }

    /**
     * Sets a software-drawn cursor for this view.
     */
    public final GuiView softwareCursor(GuiSoftwareCursor cursor) {
        softwareCursorValue(cursor);
        return this;
    }

    public final GuiView softwareCursor(GuiImage image, float width, float height, float hotspotX, float hotspotY) {
        // Convenience form that wraps the arguments in a GuiSoftwareCursor.
        return softwareCursor(new GuiSoftwareCursor(image, width, height, hotspotX, hotspotY));
    }

    protected abstract void build();

    /**
     * Final so that subclasses supply their tree only through build().
     */
    @Override
    protected final void buildHost() {
        build();
    }
}
