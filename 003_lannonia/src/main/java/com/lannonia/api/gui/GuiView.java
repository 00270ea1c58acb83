/*
 * Abstract base for a top-level GUI view that subclasses fill in through build(). open(), close()
 * and isOpen() hand the view itself to RenderLibGui. preload() builds the host tree and resolves
 * modern styles before the view is shown. Package code supplies the environment through
 * publishEnvironment, so environment() stays empty until that happens. The inherited fluent
 * setters are overridden only to return GuiView, so chained calls keep the subclass-facing type.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiSoftwareCursor;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.Objects;
import java.util.Optional;

public abstract class GuiView extends GuiHostView {
    private GuiCanvasPolicy canvasPolicy = GuiCanvasPolicy.FIXED_DESIGN;
    private GuiEnvironment environment;

    protected GuiView() {
    }

    /**
     * Rejects null, so canvasPolicy() always returns a policy, and FIXED_DESIGN is the value until
     * this is called.
     */
    public final GuiView canvasPolicy(GuiCanvasPolicy policy) {
        canvasPolicy = Objects.requireNonNull(policy, "policy");
        return this;
    }

    public final GuiCanvasPolicy canvasPolicy() { return canvasPolicy; }

    public final Optional<GuiEnvironment> environment() {
        return Optional.ofNullable(environment);
    }

    /**
     * Package-private, so only this package can set or clear the environment; passing null makes
     * environment() empty again.
     */
    final void publishEnvironment(GuiEnvironment environment) { this.environment = environment; }

    public final void open() { RenderLibGui.open(this); }

    /**
     * The tree must be built before modern styles can be resolved, so this order matters.
     */
    public final void preload() {
        ensureBuilt();
        resolveModernStyles();
    }

    public final void close() { RenderLibGui.close(this); }

    public final boolean isOpen() { return RenderLibGui.isOpen(this); }

    @Override
    public void tick() {
    }

    @Override
    public void onClose() {
    }

    /**
     * Returning true lets the close go ahead by default; subclasses override this to veto a close.
     */
    public boolean requestClose() {
        return true;
    }

    @Override public final GuiView devtoolsEnabled(boolean devtoolsEnabled) { super.devtoolsEnabled(devtoolsEnabled); return this; }

    @Override public final GuiView uiMode(GuiUiMode uiMode) { super.uiMode(uiMode); return this; }

    @Override public final GuiView styleSheet(GuiStyleSheet styleSheet) { super.styleSheet(styleSheet); return this; }

    /**
     * Installs a custom software cursor for this view.
     */
    public final GuiView softwareCursor(GuiSoftwareCursor cursor) { softwareCursorValue(cursor); return this; }

    public final GuiView softwareCursor(GuiImage image, float width, float height, float hotspotX, float hotspotY) {
        return softwareCursor(new GuiSoftwareCursor(image, width, height, hotspotX, hotspotY));
    }

    /**
     * Final, so every subclass builds its host only through build().
     */
    @Override
    protected final void buildHost() { build(); }

    protected abstract void build();
}
