package com.lannonia.api.gui;

/**
 * Menu item with an icon and label arranged beside each other.
 */
public class ImageMenuActionItemComponent extends MenuActionItemComponent {
	/** Horizontal placement for the icon inside the menu item row. */
	public enum IconSide {
		LEFT,
		RIGHT
	}

	private final AssetComponent icon = new AssetComponent().fit(GuiImageFit.CONTAIN).size(18, 18);
	private IconSide iconSide = IconSide.LEFT;

	/** Creates an empty icon-and-label menu item. */
	public ImageMenuActionItemComponent() {
		rowComponent().add(icon);
		// This overrides the 18×18 size set on the field, so the icon starts at 16×16.
		icon.size(16, 16);
		// Builds the initial row, placing the icon before the label for the default LEFT side.
		refreshIconPlacement();
	}

	/** Sets the icon from SVG source. */
	public ImageMenuActionItemComponent svg(GuiSvgSource source) {
		icon.svg(source);
		return this;
	}

	/** Sets the icon image source. */
	public ImageMenuActionItemComponent image(GuiImageSource source) {
		icon.image(source);
		return this;
	}

	/** Moves the icon to the left or right side of the label row; null means left. */
	public ImageMenuActionItemComponent iconSide(IconSide iconSide) {
		this.iconSide = iconSide == null ? IconSide.LEFT : iconSide;
		refreshIconPlacement();
		return this;
	}

	/** Exposes the mutable icon asset for advanced configuration. */
	public AssetComponent iconComponent() {
		return icon;
	}

	@Override
	void menuContext(MenuOrientation orientation, boolean collapsed, int depth) {
		super.menuContext(orientation, collapsed, depth);
		icon.visible(true);
		// The icon stays visible in every context. The label hides only when the menu is both
		// collapsed and side-oriented.
		labelComponent().visible(!collapsed || orientation != MenuOrientation.SIDE);
	}

	private void refreshIconPlacement() {
		rowComponent().remove(icon);
		if (iconSide == IconSide.LEFT) {
			// Clearing removes every child of the row, so afterwards it holds exactly the icon and
			// the label.
			rowComponent().clearChildren();
			rowComponent().add(icon);
			rowComponent().add(labelComponent());
			return;
		}
		rowComponent().clearChildren();
		rowComponent().add(labelComponent());
		rowComponent().add(icon);
	}
}
