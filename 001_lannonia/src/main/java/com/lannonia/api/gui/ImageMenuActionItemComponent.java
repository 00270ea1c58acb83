package com.lannonia.api.gui;

/**
 * Menu action row with an image or SVG icon beside the label.
 */
public class ImageMenuActionItemComponent extends MenuActionItemComponent {
    /**
     * Icon placement side.
     */
    public enum IconSide {
        /** Place the icon before the label. */
        LEFT,

        /** Place the icon after the label. */
        RIGHT
    }

    private final AssetComponent icon;
    private IconSide iconSide;

    /**
     * Creates an image menu action item with a left icon.
     */
    public ImageMenuActionItemComponent() {
        // The 18x18 given here does not last; the later size call in this constructor wins.
        this.icon = new AssetComponent().fit(GuiImageFit.CONTAIN).size(18.0F, 18.0F);
        this.iconSide = IconSide.LEFT;
        rowComponent().add(icon);
        // The icon's final default size is 16x16.
        icon.size(16.0F, 16.0F);
        // Rebuilds the row so its order matches iconSide, even though the icon was just added
        // above.
        refreshIconPlacement();
    }

    /**
     * Sets the menu icon to an SVG source.
     *
     * @param source SVG source
     * @return this menu item
     */
    public ImageMenuActionItemComponent svg(GuiSvgSource source) {
        icon.svg(source);
        return this;
    }

    /**
     * Sets the menu icon to any raster image source.
     *
     * @param source image source
     * @return this menu item
     */
    public ImageMenuActionItemComponent image(GuiImageSource source) {
        icon.image(source);
        return this;
    }

    /**
     * Chooses which side the icon sits on.
     *
     * @param iconSide icon side
     * @return this menu item
     */
    public ImageMenuActionItemComponent iconSide(IconSide iconSide) {
        // Null falls back to LEFT instead of being stored.
        this.iconSide = iconSide == null ? IconSide.LEFT : iconSide;
        refreshIconPlacement();
        return this;
    }

    /**
     * Returns the icon component for advanced styling.
     *
     * @return icon asset component
     */
    public AssetComponent iconComponent() {
        return icon;
    }

    @Override
    void menuContext(MenuOrientation orientation, boolean collapsed, int depth) {
        super.menuContext(orientation, collapsed, depth);
        // The icon always stays visible. The label is hidden only for a collapsed menu in SIDE
        // orientation.
        icon.visible(true);
        labelComponent().visible(!collapsed || orientation != MenuOrientation.SIDE);
    }

    private void refreshIconPlacement() {
        // clearChildren empties the whole row, so afterwards it holds exactly the icon and the
        // label, in iconSide order. Anything else added to the row is dropped.
        rowComponent().remove(icon);
        if (iconSide == IconSide.LEFT) {
            rowComponent().clearChildren();
            rowComponent().add(icon);
            rowComponent().add(labelComponent());
        } else {
            rowComponent().clearChildren();
            rowComponent().add(labelComponent());
            rowComponent().add(icon);
        }
    }
}
