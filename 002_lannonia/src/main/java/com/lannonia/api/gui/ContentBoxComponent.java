/*
 * Wraps one content component in an inner root container that starts as this box's only child.
 * setContent swaps what that root holds, and layoutChildren stretches the root to this box's
 * content bounds on each pass while the root is still parented here.
 */
package com.lannonia.api.gui;

public class ContentBoxComponent extends ContainerComponent {

    private final ContainerComponent contentRoot;
    private GuiComponent<?> content;

    public ContentBoxComponent() {
        // Starts at zero size; the real size is written on every layout pass while this box is the
        // root's parent.
        this.contentRoot = new ContainerComponent()
                .id("content-box-root")
                .size(0.0F, 0.0F)
                .layout(ContainerLayout.STACK);
        this.stack();
        this.add(this.contentRoot);
    }

    /**
     * Passing the component already held returns at once, so the root is not cleared and refilled;
     * otherwise the root is emptied first, so it holds at most the one component set here, and
     * null leaves it empty.
     */
    public ContentBoxComponent setContent(GuiComponent<?> content) {
        if (this.content == content) {
            return this;
        }
        this.contentRoot.clearChildren();
        this.content = content;
        if (content != null) {
            this.contentRoot.add(content);
        }
        return this;
    }

    public GuiComponent<?> content() {
        return this.content;
    }

    /**
     * Same as setContent(null), so it does nothing when there is already no content.
     */
    public ContentBoxComponent clearContent() {
        return this.setContent(null);
    }

    public ContainerComponent contentRoot() {
        return this.contentRoot;
    }

    @Override
    protected void layoutChildren(GuiRenderContext context) {
        // Fills the root to this box's content bounds on every pass, before super positions the
        // children. A root re-hosted elsewhere (the dialog's panel) keeps its own size.
        if (this.contentRoot.parent() == this) {
            this.contentRoot.size(this.layoutContentBounds().width, this.layoutContentBounds().height);
            this.contentRoot.position(0.0F, 0.0F);
        }
        super.layoutChildren(context);
    }
}
