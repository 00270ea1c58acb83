package com.lannonia.api.gui;

import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiSoftwareCursor;
import com.lannonia.api.gui.style.GuiStyleSheet;

/**
 * Base class for custom screen-mounted GUIs.
 *
 * <p>Subclasses build their UI in {@link #build()}, then call {@link #open()}.</p>
 */
public abstract class GuiView extends GuiHostView {
    protected GuiView() {
    }

    /** Opens this view. */
    public final void open() {
        // Open, close and isOpen all go through RenderLibGui, keyed by this instance.
        RenderLibGui.open(this);
    }

    /** Closes this view. */
    public final void close() {
        RenderLibGui.close(this);
    }

    /** Returns whether this view is currently open in RenderLib's GUI runtime. */
    public final boolean isOpen() {
        return RenderLibGui.isOpen(this);
    }

    @Override
    public void tick() {
    }

    @Override
    public void onClose() {
    }

    /** Requests close and returns whether it may proceed. */
    public boolean requestClose() {
        // Subclasses may override this to return false; the default never refuses.
        return true;
    }

    /**
     * These overrides narrow the return type to GuiView so chained setters keep it, and they are
     * final so subclasses cannot change them.
     */
    @Override
    public final GuiView devtoolsEnabled(boolean enabled) {
        super.devtoolsEnabled(enabled);
        return this;
    }

    @Override
    public final GuiView uiMode(GuiUiMode mode) {
        super.uiMode(mode);
        return this;
    }

    @Override
    public final GuiView styleSheet(GuiStyleSheet styleSheet) {
        super.styleSheet(styleSheet);
        return this;
    }

    /** Sets the framework-owned cursor for this view. */
    public final GuiView softwareCursor(GuiSoftwareCursor cursor) {
        softwareCursorValue(cursor);
        return this;
    }

    /** Sets a cursor image with its size and hotspot. */
    public final GuiView softwareCursor(GuiImage image, float width, float height,
                                        float hotspotX, float hotspotY) {
        // The hotspot is the point within the image that tracks the pointer position.
        return softwareCursor(new GuiSoftwareCursor(image, width, height, hotspotX, hotspotY));
    }

    protected abstract void build();

    @Override
    protected final void buildHost() {
        // Subclasses build their UI only in build(), which runs whenever the host builds.
        build();
    }
}
