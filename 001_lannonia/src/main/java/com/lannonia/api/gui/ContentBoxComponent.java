package com.lannonia.api.gui;

public class ContentBoxComponent extends ContainerComponent {
    /**
     * The single content child lives in this root, which layout resizes to the content bounds.
     */
    private final ContainerComponent contentRoot = new ContainerComponent()
            .id("content-box-root")
            .size(0.0F, 0.0F)
            .layout(ContainerLayout.STACK);
    private GuiComponent<?> content;

    public ContentBoxComponent() {
        stack();
        add(contentRoot);
    }

    public ContentBoxComponent setContent(GuiComponent<?> content) {
        // The same instance is a no-op. Null leaves the root empty.
        if (this.content == content) {
            return this;
        }
        contentRoot.clearChildren();
        this.content = content;
        if (content != null) {
            contentRoot.add(content);
        }
        return this;
    }

    public GuiComponent<?> content() {
        return content;
    }

    public ContentBoxComponent clearContent() {
        return setContent(null);
    }

    public ContainerComponent contentRoot() {
        return contentRoot;
    }

    @Override
    protected void layoutChildren(GuiRenderContext context) {
        // Sized and placed at the origin before the superclass lays out children, so content fills
        // this box's content area. A root re-hosted elsewhere (the dialog's panel) keeps its size.
        if (contentRoot.parent() == this) {
            contentRoot.size(layoutContentBounds().width, layoutContentBounds().height);
            contentRoot.position(0.0F, 0.0F);
        }
        super.layoutChildren(context);
    }
}
