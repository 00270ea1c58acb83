/*
 * A menu folder: a header button showing a folder icon, label and arrow, with a host container for
 * child entries. In an expanded SIDE menu, clicking the header toggles the children inline below
 * it and draws guide lines to them. In a TOP or collapsed menu, it instead moves the children host
 * into a popup shown through the render context's overlays, and the popup gives it back on
 * dismiss. menuContext passes orientation and depth + 1 down to the children, so folders can nest
 * to any depth.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiPseudoClass;

public class MenuFolderItemComponent extends ContainerComponent {
    private final FolderHeaderButton header = new FolderHeaderButton();
    private final AssetComponent folderIcon = new AssetComponent().svg(GuiIcons.folder()).fit(GuiImageFit.CONTAIN).size(14.0f, 14.0f);
    private final AssetComponent arrow = new AssetComponent().svg(GuiIcons.chevronRight()).fit(GuiImageFit.CONTAIN).size(14.0f, 14.0f);
    private final ContainerComponent childrenHost = new ContainerComponent().flowColumn().gap(4.0f).position(0.0f, 0.0f);
    private final FolderPopup popup = new FolderPopup();
    private MenuOrientation orientation = MenuOrientation.SIDE;
    private boolean collapsed;
    private boolean expanded;
    private int depth;

    public MenuFolderItemComponent() {
        flowColumn();
        gap(6.0f);
        size(280.0f, 42.0f);
        // The header's default row is cleared and rebuilt so that the icon comes before the shared
        // label and the arrow comes after it.
        header.rowComponent().clearChildren();
        header.rowComponent().add(folderIcon);
        header.rowComponent().add(header.labelComponent());
        header.rowComponent().add(arrow);
        add(header);
    }

    public MenuFolderItemComponent text(String value) {
        header.text(value);
        return this;
    }

    public MenuFolderItemComponent addItem(GuiComponent<?> component) {
        // Adding a child re-runs menuContext with the folder's current state, so every child, not
        // just the new one, gets depth + 1.
        childrenHost.add(component);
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

    public MenuFolderItemComponent expanded(boolean value) {
        this.expanded = value;
        // The OPEN pseudo-class follows the flag so that styles can react. styleOpen reports the
        // same flag.
        styleState(GuiPseudoClass.OPEN, value);
        updatePresentation();
        return this;
    }

    void menuContext(MenuOrientation orientation, boolean collapsed, int depth) {
        this.orientation = orientation;
        this.collapsed = collapsed && orientation == MenuOrientation.SIDE;
        this.depth = depth;
        // The header gets the raw collapsed flag and checks SIDE itself. Children always get
        // collapsed false, since they appear inline or in a popup and never as a narrow strip.
        header.menuContext(orientation, collapsed, depth);
        for (GuiComponent<?> child : childrenHost.children()) {
            if (child instanceof MenuActionItemComponent item) {
                item.menuContext(orientation, false, depth + 1);
            } else if (child instanceof ImageMenuActionItemComponent image) {
                image.menuContext(orientation, false, depth + 1);
            } else if (child instanceof MenuFolderItemComponent nested) {
                nested.menuContext(orientation, false, depth + 1);
            }
        }
        updatePresentation();
    }

    private void toggle(GuiRenderContext context) {
        // In TOP or collapsed mode, a click opens the popup and leaves expanded unchanged.
        if (orientation == MenuOrientation.TOP || collapsed) {
            showPopup(context);
            return;
        }
        expanded = !expanded;
        styleState(GuiPseudoClass.OPEN, expanded);
        updatePresentation();
    }

    @Override
    protected boolean styleOpen() {
        return expanded;
    }

    private void showPopup(GuiRenderContext context) {
        // With no children, nothing is shown. Otherwise the popup opens 6 below the header's
        // bottom-left corner.
        if (childrenHost.children().isEmpty()) {
            return;
        }
        // mount moves the children host into the popup shell. That is valid because
        // updatePresentation removes the host from the folder whenever it is not shown inline.
        popup.mount(childrenHost);
        context.overlays().showPopup(popup, header.borderBounds().x, header.borderBounds().bottom() + 6.0f);
    }

    private void updatePresentation() {
        arrow.svg(expanded && orientation == MenuOrientation.SIDE && !collapsed ? GuiIcons.chevronDown() : GuiIcons.chevronRight());
        header.width(collapsed && orientation == MenuOrientation.SIDE ? 56.0f : 280.0f);
        childrenHost.width(280.0f);
        folderIcon.visible(true);
        // The children host is attached only for an expanded, uncollapsed SIDE folder, and it is
        // not added twice. The height is then recomputed straight away; a null context is passed
        // because preferredHeight does not use it.
        boolean inline = orientation == MenuOrientation.SIDE && !collapsed && expanded;
        if (inline) {
            if (childrenHost.parent() != this) {
                add(childrenHost);
            }
        } else {
            remove(childrenHost);
        }
        height(preferredHeight(null));
    }

    @Override
    protected void renderOverlay(GuiRenderContext context) {
        super.renderOverlay(context);
        if (orientation != MenuOrientation.SIDE || collapsed || !expanded || childrenHost.children().isEmpty()) {
            return;
        }
        // A 2-wide vertical guide runs 20 right of the header's left edge, from 6 below the
        // header's centre down to the centre of the lowest visible child. A horizontal branch then
        // reaches each child, ending 14 before the child's left edge but never left of the guide.
        // For example, with the header at x 0 and a child at x 40, the guide is at x 20 and the
        // branch spans 20 to 26.
        float guideX = header.borderBounds().x + 20.0f;
        float guideTop = header.borderBounds().centerY() + 6.0f;
        float guideBottom = guideTop;
        for (GuiComponent<?> child : childrenHost.children()) {
            if (!child.visible()) {
                continue;
            }
            guideBottom = Math.max(guideBottom, child.borderBounds().centerY());
        }
        int guideColor = 0x88334155;
        context.fillVisible(guideX, guideTop, guideX + 2.0f, guideBottom, guideColor);
        for (GuiComponent<?> child : childrenHost.children()) {
            if (!child.visible()) {
                continue;
            }
            float childY = child.borderBounds().centerY();
            float branchStart = Math.max(guideX, child.borderBounds().x - 14.0f);
            context.fillVisible(guideX, childY - 1.0f, branchStart, childY + 1.0f, guideColor);
        }
    }

    private void syncChildren() {
        menuContext(orientation, collapsed, depth);
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        return collapsed && orientation == MenuOrientation.SIDE ? 56.0f : 280.0f;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        // Height is 42 for the header alone. Inline children add one gap, their heights (42 when
        // unset) and 4 between visible ones, matching the host's gap of 4.
        float total = 42.0f;
        if (orientation == MenuOrientation.SIDE && !collapsed && expanded && !childrenHost.children().isEmpty()) {
            total += childGap();
            int rendered = 0;
            for (GuiComponent<?> child : childrenHost.children()) {
                if (!child.visible()) {
                    continue;
                }
                if (rendered > 0) {
                    total += 4.0f;
                }
                total += child.height() > 0.0f ? child.height() : 42.0f;
                rendered++;
            }
        }
        return total;
    }

    private final class FolderHeaderButton extends MenuActionItemComponent {
        @Override
        protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
            // The base handler runs first, so a context menu above still closes. The folder
            // toggles only on a left click released inside the header.
            boolean handled = super.onMouseReleased(context, mouseX, mouseY, button);
            if (button == 0 && containsBorderPoint(mouseX, mouseY)) {
                toggle(context);
            }
            return handled;
        }

        @Override
        protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
            // The key press toggles the folder only when the base handler reports it as handled.
            boolean activated = super.onKeyPressed(context, keyCode, scanCode, modifiers);
            if (activated) {
                toggle(context);
                return true;
            }
            return false;
        }
    }

    /**
     * A popup panel with an inner 320-wide shell that holds whichever children host was mounted
     * most recently. The overlay controller places it through overlayPosition.
     */
    private static final class FolderPopup extends ContainerComponent implements GuiOverlaySurface, GuiOverlayController.PositionedOverlay {
        private final ContainerComponent shell = new ContainerComponent()
            .width(320.0f)
            .padding(10.0f)
            .layout(ContainerLayout.FLOW_COLUMN)
            .gap(4.0f)
            .backgroundColor(RenderColor.argb(0xF1131E2E))
            .gradient(new GuiGradient().startColor(RenderColor.argb(0xF1172537)).endColor(RenderColor.argb(0xEC0F1724)).angleDegrees(120.0f))
            .borderColor(RenderColor.argb(0xFF5AB1D4))
            .borderWidth(1.0f)
            .cornerRadius(18.0f)
            .shadow(new GuiShadow().color(RenderColor.argb(0x8C020817)).blur(18.0f).spread(2.0f).offset(0.0f, 10.0f));
        private ContainerComponent mountedChildren;

        FolderPopup() {
            stack();
            backgroundColor(RenderColor.argb(0xFF020817));
            gradient(new GuiGradient().startColor(RenderColor.argb(0xFF111827)).endColor(RenderColor.argb(0xFF0F172A)).angleDegrees(180.0f));
            borderColor(RenderColor.argb(0xFF1F2937));
            borderWidth(1.0f);
            cornerRadius(16.0f);
            shadow(new GuiShadow().color(RenderColor.argb(0x40000000)).blur(16.0f).spread(0.0f).offset(0.0f, 10.0f));
            add(shell);
        }

        void mount(ContainerComponent children) {
            // The shell is emptied first so that it only ever holds one mounted host.
            shell.clearChildren();
            mountedChildren = children;
            shell.add(children);
        }

        @Override
        public void overlayPosition(float x, float y) {
            position(x, y);
        }

        @Override
        public void onDismiss() {
            // On dismiss, the host is taken out of the shell so that it can be re-attached inline
            // or mounted again later.
            if (mountedChildren != null) {
                shell.remove(mountedChildren);
                mountedChildren = null;
            }
        }
    }
}
