/*
 * Builds a pill-shaped menu button whose only visible content is a single label inside a
 * horizontal row, with hover, press and focus styles layered on a transparent base. The owning
 * menu calls menuContext to set width, label visibility and indent padding from orientation,
 * collapsed state and nesting depth. The plain label string is kept separately so a tooltip can be
 * built from it when the button collapses to an icon-only width.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.class_2561;

/** Menu button that owns its label row. */
public class MenuActionItemComponent extends PressableComponent<MenuActionItemComponent> {
    /**
     * Row is exposed to subclasses through rowComponent, so they can clear it and insert their own
     * children around the label.
     */
    private final ContainerComponent row = new ContainerComponent()
            .flowRow()
            .gap(10.0F);
    private final TextComponent label = new TextComponent()
            .shadow(false)
            .color(RenderColor.argb(0xFFEAF6FB));
    /**
     * Plain copy of the label, kept so menuContext can build a tooltip without reading it back
     * from the TextComponent.
     */
    private String labelText = "";
    private int depth;
    private boolean collapsed;
    private boolean topBar;

    public MenuActionItemComponent() {
        size(280.0F, 42.0F);
        padding(10.0F, 14.0F);
        stack();
        backgroundColor(RenderColor.argb(0x00000000));
        borderColor(RenderColor.argb(0x00000000));
        cornerRadius(12.0F);
        hovered(style -> style.backgroundColor(RenderColor.argb(0xFF1E293B))
                .borderColor(RenderColor.argb(0xFF334155))
                .glow(null));
        pressed(style -> style.backgroundColor(RenderColor.argb(0xFF0F172A)).opacity(0.96F));
        focused(style -> style.borderColor(RenderColor.argb(0xFF475569)));

        row.position(0.0F, 0.0F).height(22.0F);
        label.textScalePixels(15.0F).color(RenderColor.argb(0xFFE2E8F0));
        row.add(label);
        add(row);
    }

    /**
     * Also refreshes an already attached tooltip, so a collapsed button's tooltip keeps matching
     * its label.
     */
    public MenuActionItemComponent text(String text) {
        this.labelText = text;
        label.text(text);
        if (attachedTooltip() != null) {
            attachedTooltip().text(text);
        }
        return this;
    }

    /**
     * Stores only the rich text's plain getString value for later tooltip use.
     */
    public MenuActionItemComponent text(class_2561 text) {
        this.labelText = text.getString();
        label.text(text);
        return this;
    }

    public TextComponent labelComponent() {
        return label;
    }

    public MenuActionItemComponent font(GuiFont font) {
        label.font(font);
        return this;
    }

    protected ContainerComponent rowComponent() {
        return row;
    }

    /**
     * Collapsed is honoured only in SIDE orientation, so a TOP bar button always keeps its label
     * visible.
     */
    void menuContext(MenuOrientation orientation, boolean collapsed, int depth) {
        this.topBar = orientation == MenuOrientation.TOP;
        this.collapsed = collapsed && orientation == MenuOrientation.SIDE;
        this.depth = depth;
        // Width shrinks by 8 per depth level with a floor of 180, e.g. depth 3 gives 280 - 24 =
        // 256, while depth 13 would give 176 and is clamped to 180.
        width(this.collapsed ? 56.0F : (topBar ? 160.0F : Math.max(180.0F, 280.0F - (depth * 8.0F))));
        height(42.0F);
        label.visible(!this.collapsed || topBar);
        // The fourth padding value grows by 16 per depth level to indent nested items, e.g. depth
        // 2 gives 14 + 32 = 46.
        padding(10.0F, topBar ? 12.0F : 14.0F, 10.0F, topBar ? 12.0F : 14.0F + (depth * 16.0F));
        // A tooltip is created once, on the first collapse with a non-empty label, and never
        // replaced here.
        if (this.collapsed && attachedTooltip() == null && !labelText.isEmpty()) {
            tooltip(new TooltipComponent().text(labelText()));
        }
    }

    public boolean collapsed() {
        return collapsed;
    }

    public int depth() {
        return depth;
    }

    protected String labelText() {
        return labelText;
    }

    protected boolean topBar() {
        return topBar;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // Falls back to the default 280 only while no positive width has been set.
        return width() > 0.0F ? width() : 280.0F;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        return 42.0F;
    }
}
