/*
 * A clickable menu entry that draws a text label inside a row and reshapes itself for side or top
 * menus. The owning menu calls menuContext to set its width, left indent and label visibility from
 * orientation, collapse state and nesting depth. In a collapsed side menu it adds a tooltip
 * holding the label text. Mouse-release and key handlers record the render context so that
 * activate can close an enclosing context menu.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import net.minecraft.network.chat.Component;

public class MenuActionItemComponent extends PressableComponent<MenuActionItemComponent> {
    private final ContainerComponent row = new ContainerComponent().flowRow().gap(10.0f);
    private final TextComponent label = new TextComponent().shadow(false).color(RenderColor.argb(0xFFEAF6FB));
    /**
     * Plain copy of the label text, kept so that a tooltip can be built or updated without reading
     * it back from the label.
     */
    private String labelText = "";
    private int depth;
    private boolean collapsed;
    private boolean topBar;
    /**
     * Non-null only while onMouseReleased or onKeyPressed is running; activate reads it to reach
     * the overlays.
     */
    private GuiRenderContext activationContext;

    public MenuActionItemComponent() {
        size(280.0f, 42.0f);
        padding(10.0f, 14.0f);
        stack();
        backgroundColor(RenderColor.argb(0x00000000));
        borderColor(RenderColor.argb(0x00000000));
        cornerRadius(12.0f);
        hovered(style -> style.backgroundColor(RenderColor.argb(0xFF1E293B)).borderColor(RenderColor.argb(0xFF334155)).glow(null));
        pressed(style -> style.backgroundColor(RenderColor.argb(0xFF0F172A)).opacity(0.96f));
        focused(style -> style.borderColor(RenderColor.argb(0xFF475569)));
        row.position(0.0f, 0.0f).height(22.0f);
        label.textScalePixels(15.0f).color(RenderColor.argb(0xFFE2E8F0));
        row.add(label);
        add(row);
    }

    public MenuActionItemComponent text(String value) {
        this.labelText = value;
        label.text(value);
        // The text setters also update a tooltip that already exists, so a collapsed item's
        // tooltip matches a later rename.
        if (attachedTooltip() != null) {
            attachedTooltip().text(value);
        }
        return this;
    }

    public MenuActionItemComponent text(Component value) {
        this.labelText = value.getString();
        label.text(value);
        if (attachedTooltip() != null) {
            attachedTooltip().text(labelText);
        }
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
     * Width rule: collapsed side is 56, top bar is 160, otherwise 280 minus 8 per depth level with
     * a floor of 160. For example, depth 2 gives 264 wide and 14 + 32 = 46 left padding. The floor
     * is reached at depth 15. Collapse counts only for SIDE orientation. A tooltip is created
     * once, and only when the item is collapsed, has no tooltip yet and has non-empty text.
     */
    void menuContext(MenuOrientation orientation, boolean collapsed, int depth) {
        this.topBar = orientation == MenuOrientation.TOP;
        this.collapsed = collapsed && orientation == MenuOrientation.SIDE;
        this.depth = depth;
        width(this.collapsed ? 56.0f : topBar ? 160.0f : Math.max(160.0f, 280.0f - depth * 8.0f));
        height(42.0f);
        label.visible(!this.collapsed || topBar);
        padding(10.0f, topBar ? 12.0f : 14.0f, 10.0f, topBar ? 12.0f : 14.0f + depth * 16.0f);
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
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // The try/finally clears the context even if the handler throws, so a later activation
        // from any other path cannot act on stale overlays.
        activationContext = context;
        try {
            return super.onMouseReleased(context, mouseX, mouseY, button);
        } finally {
            activationContext = null;
        }
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        activationContext = context;
        try {
            return super.onKeyPressed(context, keyCode, scanCode, modifiers);
        } finally {
            activationContext = null;
        }
    }

    @Override
    protected void activate() {
        // The ancestor is looked up before super.activate runs. The popup is then hidden only if
        // the activation happened inside one of the two handlers above.
        ContextMenuComponent contextMenu = ancestorContextMenu();
        super.activate();
        if (contextMenu != null && activationContext != null) {
            activationContext.overlays().hidePopup(contextMenu);
        }
    }

    private ContextMenuComponent ancestorContextMenu() {
        for (GuiComponent<?> current = parent(); current != null; current = current.parent()) {
            if (current instanceof ContextMenuComponent menu) {
                return menu;
            }
        }
        return null;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // Uses an explicit positive width, which menuContext normally sets; otherwise it uses the
        // default of 280.
        return width() > 0.0f ? width() : 280.0f;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        return 42.0f;
    }
}
