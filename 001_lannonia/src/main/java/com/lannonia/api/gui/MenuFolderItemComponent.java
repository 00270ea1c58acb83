/*
 * Builds a menu folder whose header button, an action item with folder icon, label and arrow,
 * opens or closes a column of child items. In a SIDE menu that is not collapsed, clicking the
 * header toggles the children inline below it and draws connector rails to them. In a TOP bar or a
 * collapsed side menu, it instead moves the same children container into a floating popup shown
 * through the render context's overlay controller. menuContext pushes orientation and depth down
 * to known child item types at depth + 1, and updatePresentation keeps the arrow icon, inline
 * children and stored height in step with that state.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

/** Composite menu folder with inline side expansion and top-bar popups. */
public class MenuFolderItemComponent extends ContainerComponent {
    /**
     * Inner subclass whose mouse and key handlers call back into this folder's toggle.
     */
    private final FolderHeaderButton header = new FolderHeaderButton();
    private final AssetComponent folderIcon = new AssetComponent()
            .svg(GuiIcons.folder())
            .fit(GuiImageFit.CONTAIN)
            .size(14.0F, 14.0F);
    private final AssetComponent arrow = new AssetComponent()
            .svg(GuiIcons.chevronRight())
            .fit(GuiImageFit.CONTAIN)
            .size(14.0F, 14.0F);
    /**
     * One container holds the children for both modes; it is attached inline only when shown
     * expanded and is otherwise reparented into the popup by showPopup.
     */
    private final ContainerComponent childrenHost = new ContainerComponent()
            .flowColumn()
            .gap(4.0F)
            .position(0.0F, 0.0F);
    private final FolderPopup popup = new FolderPopup();

    private MenuOrientation orientation = MenuOrientation.SIDE;
    private boolean collapsed;
    private boolean expanded;
    private int depth;

    public MenuFolderItemComponent() {
        flowColumn();
        gap(6.0F);
        size(280.0F, 42.0F);

        // The header's default row holds only its label, so it is cleared and rebuilt as icon,
        // label, arrow in that order.
        header.rowComponent().clearChildren();
        header.rowComponent().add(folderIcon);
        header.rowComponent().add(header.labelComponent());
        header.rowComponent().add(arrow);
        add(header);
    }

    public MenuFolderItemComponent text(String text) {
        header.text(text);
        return this;
    }

    /**
     * Re-running the current context gives the new child its depth and orientation right away,
     * even if it is added after the folder was placed in a menu.
     */
    public MenuFolderItemComponent addItem(GuiComponent<?> child) {
        childrenHost.add(child);
        syncChildren();
        return this;
    }

    public MenuActionItemComponent headerComponent() {
        return header;
    }

    public AssetComponent arrowComponent() {
        return arrow;
    }

    public AssetComponent folderIconComponent() {
        return folderIcon;
    }

    public ContainerComponent childrenHost() {
        return childrenHost;
    }

    public boolean expanded() {
        return expanded;
    }

    public MenuFolderItemComponent expanded(boolean expanded) {
        this.expanded = expanded;
        updatePresentation();
        return this;
    }

    /**
     * The header gets the raw collapsed flag and masks it by orientation itself, while children
     * always get collapsed false and depth + 1, so nested folders recurse the same way. Child
     * types other than the three checked keep whatever context they had.
     */
    void menuContext(MenuOrientation orientation, boolean collapsed, int depth) {
        this.orientation = orientation;
        this.collapsed = collapsed && orientation == MenuOrientation.SIDE;
        this.depth = depth;
        header.menuContext(orientation, collapsed, depth);
        for (GuiComponent<?> child : childrenHost.children()) {
            if (child instanceof MenuActionItemComponent action) {
                action.menuContext(orientation, false, depth + 1);
            } else if (child instanceof ImageMenuActionItemComponent image) {
                image.menuContext(orientation, false, depth + 1);
            } else if (child instanceof MenuFolderItemComponent folder) {
                folder.menuContext(orientation, false, depth + 1);
            }
        }
        updatePresentation();
    }

    /**
     * Inline expansion only applies to an uncollapsed SIDE menu; every other case opens the popup
     * and leaves expanded unchanged.
     */
    private void toggle(GuiRenderContext context) {
        if (orientation == MenuOrientation.TOP || collapsed) {
            showPopup(context);
        } else {
            expanded = !expanded;
            updatePresentation();
        }
    }

    /**
     * Empty folders do nothing; otherwise the children container is moved into the popup shell,
     * which is placed at the header's left edge, 6 pixels below its bottom.
     */
    private void showPopup(GuiRenderContext context) {
        if (childrenHost.children().isEmpty()) {
            return;
        }
        popup.mount(childrenHost);
        context.overlays().showPopup(popup, header.borderBounds().x, header.borderBounds().bottom() + 6.0F);
    }

    /**
     * Must run after every change to expanded, orientation or collapsed so the arrow, inline
     * children and stored height agree.
     */
    private void updatePresentation() {
        arrow.svg(expanded && orientation == MenuOrientation.SIDE && !collapsed
                ? GuiIcons.chevronDown()
                : GuiIcons.chevronRight());
        header.width(collapsed && orientation == MenuOrientation.SIDE ? 56.0F : 280.0F);
        childrenHost.width(280.0F);
        folderIcon.visible(true);
        boolean showChildren = orientation == MenuOrientation.SIDE && !collapsed && expanded;
        if (showChildren) {
            // The parent check keeps repeated calls from adding the container twice.
            if (childrenHost.parent() != this) {
                add(childrenHost);
            }
        } else {
            remove(childrenHost);
        }
        // Passing null is possible because preferredHeight never reads its context.
        height(preferredHeight(null));
    }

    @Override
    protected void renderOverlay(GuiRenderContext context) {
        super.renderOverlay(context);
        // Rails are drawn only while children are shown inline.
        if (orientation != MenuOrientation.SIDE || collapsed || !expanded || childrenHost.children().isEmpty()) {
            return;
        }

        // The vertical rail starts 20 pixels right of the header's left edge and 6 pixels below
        // its center, and runs down to the center of the lowest visible child. If no child is
        // visible it has zero length.
        float railX = header.borderBounds().x + 20.0F;
        float railTop = header.borderBounds().centerY() + 6.0F;
        float railBottom = railTop;
        for (GuiComponent<?> child : childrenHost.children()) {
            if (!child.visible()) {
                continue;
            }
            railBottom = Math.max(railBottom, child.borderBounds().centerY());
        }
        context.fillVisible(railX, railTop, railX + 2.0F, railBottom, 0x88334155);

        for (GuiComponent<?> child : childrenHost.children()) {
            if (!child.visible()) {
                continue;
            }
            float lineY = child.borderBounds().centerY();
            // Each stub runs from the rail to 14 pixels left of its child, clamped so it never
            // points backwards, e.g. a child at x 50 with the rail at 20 gives a stub from 20 to
            // 36.
            float lineEnd = Math.max(railX, child.borderBounds().x - 14.0F);
            context.fillVisible(railX, lineY - 1.0F, lineEnd, lineY + 1.0F, 0x88334155);
        }
    }

    private void syncChildren() {
        menuContext(orientation, collapsed, depth);
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        return collapsed && orientation == MenuOrientation.SIDE ? 56.0F : 280.0F;
    }

    /**
     * Header height plus, when inline-expanded, childGap() and each visible child's height with 4
     * between them, counting 42 for a child with no height, e.g. two children of 42 and 0 give 42
     * + childGap() + 42 + 4 + 42.
     */
    @Override
    protected float preferredHeight(GuiRenderContext context) {
        float total = 42.0F;
        if (orientation == MenuOrientation.SIDE && !collapsed && expanded && !childrenHost.children().isEmpty()) {
            total += childGap();
            int index = 0;
            for (GuiComponent<?> child : childrenHost.children()) {
                if (!child.visible()) {
                    continue;
                }
                if (index++ > 0) {
                    total += 4.0F;
                }
                total += child.height() > 0.0F ? child.height() : 42.0F;
            }
        }
        return total;
    }

    private final class FolderHeaderButton extends MenuActionItemComponent {
        @Override
        protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
            boolean handled = super.onMouseReleased(context, mouseX, mouseY, button);
            if (button == 0 && borderBounds().contains(mouseX, mouseY)) {
                MenuFolderItemComponent.this.toggle(context);
            }
            return handled;
        }

        @Override
        protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
            // Keyboard toggles only when the superclass reports the key as handled.
            if (super.onKeyPressed(context, keyCode, scanCode, modifiers)) {
                MenuFolderItemComponent.this.toggle(context);
                return true;
            }
            return false;
        }
    }

    /**
     * Popup frame holding an inner styled shell into which the folder's children container is
     * borrowed while the overlay is open.
     */
    private static final class FolderPopup extends ContainerComponent implements GuiOverlaySurface, GuiOverlayController.PositionedOverlay {
        private final ContainerComponent shell = new ContainerComponent()
                .width(320.0F)
                .padding(10.0F)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(4.0F)
                .backgroundColor(RenderColor.argb(0xF1131E2E))
                .gradient(new GuiGradient()
                        .startColor(RenderColor.argb(0xF1172537))
                        .endColor(RenderColor.argb(0xEC0F1724))
                        .angleDegrees(120.0F))
                .borderColor(RenderColor.argb(0xFF5AB1D4))
                .borderWidth(1.0F)
                .cornerRadius(18.0F)
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x8C020817))
                        .blur(18.0F)
                        .spread(2.0F)
                        .offset(0.0F, 10.0F));
        private ContainerComponent mountedChildren;

        FolderPopup() {
            stack();
            backgroundColor(RenderColor.argb(0xFF020817));
            gradient(new GuiGradient()
                    .startColor(RenderColor.argb(0xFF111827))
                    .endColor(RenderColor.argb(0xFF0F172A))
                    .angleDegrees(180.0F));
            borderColor(RenderColor.argb(0xFF1F2937));
            borderWidth(1.0F);
            cornerRadius(16.0F);
            shadow(new GuiShadow()
                    .color(RenderColor.argb(0x40000000))
                    .blur(16.0F)
                    .spread(0.0F)
                    .offset(0.0F, 10.0F));
            add(shell);
        }

        /**
         * Clearing first ensures only the latest folder's children sit in the shell.
         */
        void mount(ContainerComponent children) {
            shell.clearChildren();
            mountedChildren = children;
            shell.add(children);
        }

        @Override
        public void overlayPosition(float x, float y) {
            position(x, y);
        }

        /**
         * Detaching on dismiss frees the children container so the folder can attach it inline
         * again later.
         */
        @Override
        public void onDismiss() {
            if (mountedChildren != null) {
                shell.remove(mountedChildren);
                mountedChildren = null;
            }
        }
    }
}
