/*
 * Adapts the generic screen-extension view lifecycle to menu hosts. Each final
 * ScreenExtensionContext hook casts the handled-screen context to MenuHostContext and calls the
 * matching menu-typed hook, so subclasses override only the MenuHostContext versions. Each session
 * owns one action queue. The queue is ticked before the subclass tick, told of a detach before
 * onDetached runs, and told of host changes before onHostMenuChanged runs. Sessions default to
 * replacing the host screen rather than drawing over it.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ScreenExtensionView;

public abstract class VirtualMenuSession extends ScreenExtensionView {
    /**
     * Bound to this session at construction; each session has its own queue.
     */
    private final MenuActionQueue queue = new MenuActionQueue(this);

    public final MenuActionQueue queue() {
        return queue;
    }

    public ScreenExtensionMode mode() {
        return ScreenExtensionMode.REPLACEMENT;
    }

    public final MenuHostContext menuContext() {
        // Assumes an attached menu host: the cast fails if handledScreen is not a MenuHostContext.
        return (MenuHostContext) context().handledScreen();
    }

    final MenuHostContext menuContextOrNull() {
        // Package-private variant that returns null when the view is not attached, instead of
        // calling context().
        return attached() ? (MenuHostContext) context().handledScreen() : null;
    }

    protected abstract void build(MenuHostContext host);

    protected void tick(MenuHostContext host) {
    }

    protected void onAttached(MenuHostContext host) {
    }

    protected void onDetached(MenuHostContext host) {
    }

    public boolean shouldContinue(MenuTransitionContext transition) {
        return true;
    }

    public void onHostMenuChanged(MenuTransitionContext transition) {
    }

    public void onHostMenuRefreshed(MenuHostContext host) {
    }

    public void onQueueStateChanged(MenuActionQueueState state) {
    }

    @Override
    protected final void build(ScreenExtensionContext context) {
        build(menuContext());
    }

    @Override
    protected final void tick(ScreenExtensionContext context) {
        queue.tick(menuContext());
        tick(menuContext());
    }

    @Override
    protected final void onAttached(ScreenExtensionContext context) {
        onAttached(menuContext());
    }

    @Override
    protected final void onDetached(ScreenExtensionContext context) {
        queue.onDetached();
        onDetached((MenuHostContext) context.handledScreen());
    }

    @Override
    protected final void onHostScreenChanged(ScreenExtensionContext oldContext, ScreenExtensionContext newContext) {
        var transition = new MenuTransitionContext(
                (MenuHostContext) oldContext.handledScreen(),
                (MenuHostContext) newContext.handledScreen()
        );
        queue.onHostMenuChanged(transition);
        onHostMenuChanged(transition);
    }
}
