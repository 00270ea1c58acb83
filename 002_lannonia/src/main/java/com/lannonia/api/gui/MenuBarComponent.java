/*
 * A rounded panel that lays out a header (a title plus a collapse button) above or beside a list
 * of menu items. A SIDE bar stacks items in a column and can collapse to a narrow strip. A TOP bar
 * lays them out in a row and never collapses. Every change of collapse or header state runs
 * updatePresentation to resize the header, title and button. Collapse changes also pass
 * orientation, collapse and depth 0 to each direct item through menuContext, and items do the same
 * for nested entries.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

public class MenuBarComponent extends ContainerComponent {
    private final MenuOrientation orientation;
    private final ContainerComponent header = new ContainerComponent().flowRow().gap(10.0f);
    private final TextComponent title = new TextComponent().shadow(false).color(RenderColor.argb(0xFFF2FBFF)).textScalePixels(24.0f);
    private final IconButtonComponent collapseButton = new IconButtonComponent();
    private final ContainerComponent items = new ContainerComponent();
    private GuiSvgSource expandedIcon = GuiIcons.chevronLeft();
    private GuiSvgSource collapsedIcon = GuiIcons.chevronRight();
    private boolean collapsed;
    private boolean showHeader = true;

    public MenuBarComponent(MenuOrientation orientation) {
        // A null orientation falls back to SIDE, so later checks never see null.
        this.orientation = orientation == null ? MenuOrientation.SIDE : orientation;
        backgroundColor(RenderColor.argb(0xF80F172A));
        gradient(new GuiGradient().startColor(RenderColor.argb(0xFA111827)).endColor(RenderColor.argb(0xF80F172A)).angleDegrees(180.0f));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0f);
        cornerRadius(24.0f);
        shadow(new GuiShadow().color(RenderColor.argb(0x30000000)).blur(14.0f).spread(0.0f).offset(0.0f, 8.0f));
        glow(null);
        padding(16.0f);
        gap(12.0f);
        transitionAll(0.20d, GuiEasing.EASE_OUT);

        title.color(RenderColor.argb(0xFFF8FAFC)).textScalePixels(24.0f);
        header.add(title);
        collapseButton.svg(expandedIcon);
        // The button flips the state through collapsed(boolean), so it gets the same re-layout and
        // item sync as a call from code.
        collapseButton.onPress(() -> collapsed(!collapsed));
        if (this.orientation == MenuOrientation.SIDE) {
            header.add(collapseButton);
        } else {
            collapseButton.visible(false);
        }

        if (this.orientation == MenuOrientation.TOP) {
            flowRow();
            size(1280.0f, 82.0f);
            items.flowRow().gap(6.0f);
            header.height(46.0f);
            header.width(260.0f);
            items.height(46.0f);
        } else {
            flowColumn();
            size(340.0f, 860.0f);
            header.height(42.0f);
            items.flowColumn().gap(6.0f);
        }
        add(header);
        add(items);
        // Runs after header and items are added, so that the starting sizes and icon come from the
        // same rules used on every later change.
        updatePresentation();
    }

    public MenuBarComponent title(String value) {
        title.text(value);
        return this;
    }

    public MenuBarComponent showHeader(boolean value) {
        this.showHeader = value;
        updatePresentation();
        return this;
    }

    public MenuBarComponent collapsed(boolean value) {
        // A TOP bar always stays expanded whatever value is passed. The presentation is updated
        // before the items are synced, and the items then take the new flag.
        this.collapsed = orientation == MenuOrientation.SIDE && value;
        updatePresentation();
        syncItems();
        return this;
    }

    public boolean collapsed() {
        return collapsed;
    }

    public MenuBarComponent expandedIcon(GuiSvgSource source) {
        this.expandedIcon = source;
        updatePresentation();
        return this;
    }

    public MenuBarComponent collapsedIcon(GuiSvgSource source) {
        this.collapsedIcon = source;
        updatePresentation();
        return this;
    }

    /**
     * Only the new component is synced, at depth 0 with the current orientation and collapse
     * state; items added earlier keep their settings.
     */
    public MenuBarComponent addItem(GuiComponent<?> component) {
        items.add(component);
        syncItem(component, 0);
        return this;
    }

    public ContainerComponent headerComponent() {
        return header;
    }

    public TextComponent titleComponent() {
        return title;
    }

    public IconButtonComponent collapseButton() {
        return collapseButton;
    }

    public ContainerComponent itemsContainer() {
        return items;
    }

    public MenuOrientation orientation() {
        return orientation;
    }

    private void updatePresentation() {
        header.visible(showHeader);
        collapseButton.visible(showHeader && orientation == MenuOrientation.SIDE);
        collapseButton.svg(collapsed ? collapsedIcon : expandedIcon);
        if (orientation == MenuOrientation.SIDE) {
            // Inner width is the root width minus 36: 304 when expanded, 56 when collapsed, which
            // equals a collapsed item's width.
            float rootWidth = collapsed ? 92.0f : 340.0f;
            width(rootWidth);
            float innerWidth = Math.max(0.0f, rootWidth - 36.0f);
            header.width(innerWidth);
            items.width(innerWidth);
            // When collapsed, the title is hidden and shrunk to zero so that the stacked header
            // holds only the centred button. Expanding restores the row and gives the title the
            // inner width minus 46 (258 when expanded).
            if (collapsed) {
                header.stack();
                header.gap(0.0f);
                title.visible(false);
                title.width(0.0f);
                title.height(0.0f);
                collapseButton.centered();
                collapseButton.margin(0.0f);
            } else {
                header.flowRow();
                header.gap(10.0f);
                title.visible(true);
                title.width(Math.max(0.0f, innerWidth - 46.0f));
                collapseButton.position(0.0f, 0.0f);
            }
        } else {
            header.width(260.0f);
            header.flowRow();
            title.visible(true);
        }
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        return orientation == MenuOrientation.TOP ? 1280.0f : (collapsed ? 92.0f : 340.0f);
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        if (orientation == MenuOrientation.TOP) {
            return 82.0f;
        }
        // Height adds up the header (42), one container gap if there are items, the visible items
        // with 6 between them (42 for any item without a height), and 32 for the top and bottom
        // padding of 16. For example, a header and two default items give 42 + gap + 42 + 6 + 42 +
        // 32.
        float total = showHeader ? 42.0f : 0.0f;
        if (showHeader && !items.children().isEmpty()) {
            total += childGap();
        }
        int rendered = 0;
        for (GuiComponent<?> child : items.children()) {
            if (!child.visible()) {
                continue;
            }
            if (rendered > 0) {
                total += 6.0f;
            }
            total += child.height() > 0.0f ? child.height() : 42.0f;
            rendered++;
        }
        return total + 32.0f;
    }

    private void syncItems() {
        for (GuiComponent<?> child : items.children()) {
            syncItem(child, 0);
        }
    }

    /**
     * The first matching type handles the child and returns; other component types, such as
     * separators, are left unchanged.
     */
    private void syncItem(GuiComponent<?> child, int depth) {
        if (child instanceof ImageMenuActionItemComponent image) {
            image.menuContext(orientation, collapsed, depth);
            return;
        }
        if (child instanceof MenuActionItemComponent item) {
            item.menuContext(orientation, collapsed, depth);
            return;
        }
        if (child instanceof MenuFolderItemComponent folder) {
            folder.menuContext(orientation, collapsed, depth);
        }
    }
}
