/*
 * Container that works out its preferred size from its visible children according to its layout
 * mode. Flow-row adds widths along the row and takes the tallest child. Flow-column adds heights
 * and takes the widest child. Absolute and stack take the largest child on both axes. Only the
 * flow modes add gaps, one fewer than the visible children, and padding is added in every mode.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.style.GuiStyleProperties;

public class ContainerComponent extends GuiComponent<ContainerComponent> {
    private ContainerLayout childLayout = ContainerLayout.ABSOLUTE;
    private float gap;

    public ContainerComponent layout(ContainerLayout childLayout) {
        this.childLayout = childLayout;
        return this;
    }

    public ContainerComponent stack() {
        this.childLayout = ContainerLayout.STACK;
        return this;
    }

    public ContainerComponent flowRow() {
        this.childLayout = ContainerLayout.FLOW_ROW;
        return this;
    }

    public ContainerComponent flowColumn() {
        this.childLayout = ContainerLayout.FLOW_COLUMN;
        return this;
    }

    public ContainerComponent gap(float gap) {
        // While a state style is being written, the gap goes into that state's properties.
        // Otherwise it becomes the base gap and is written inline, clamped at zero, while the
        // field keeps the unclamped value.
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.GAP, gap);
        } else {
            this.gap = gap;
            writeModernInline(GuiStyleProperties.GAP, Math.max(0.0F, gap));
        }
        return this;
    }

    @Override
    protected ContainerLayout childLayout() {
        return childLayout;
    }

    @Override
    protected void resolveBaseProperties(GuiPropertyValues properties) {
        super.resolveBaseProperties(properties);
        // Feeds the stored base gap into the resolved properties; visibleGapTotal reads the gap
        // from animatedProperties().
        properties.gap = gap;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        float paddingWidth = animatedProperties().paddingLeft + animatedProperties().paddingRight;
        // An empty child list gives padding alone. A list of only hidden children falls through
        // and also gives padding, because hidden children are skipped and contribute no gaps.
        if (childView().isEmpty()) {
            return paddingWidth;
        }
        return switch (childLayout) {
            // Example: two visible children 50 and 30 wide, gap 8 and padding 4 each side give 8 +
            // 80 + 8 = 96.
            case FLOW_ROW -> paddingWidth + sumVisibleChildWidths(context) + visibleGapTotal();
            case FLOW_COLUMN, ABSOLUTE, STACK -> paddingWidth + maxVisibleChildWidth(context);
        };
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        float paddingHeight = animatedProperties().paddingTop + animatedProperties().paddingBottom;
        if (childView().isEmpty()) {
            return paddingHeight;
        }
        return switch (childLayout) {
            case FLOW_ROW, ABSOLUTE, STACK -> paddingHeight + maxVisibleChildHeight(context);
            case FLOW_COLUMN -> paddingHeight + sumVisibleChildHeights(context) + visibleGapTotal();
        };
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
    }

    private float sumVisibleChildWidths(GuiRenderContext context) {
        float total = 0.0F;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible()) {
                continue;
            }
            total += measureChildWidth(context, child);
        }
        return total;
    }

    private float sumVisibleChildHeights(GuiRenderContext context) {
        float total = 0.0F;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible()) {
                continue;
            }
            total += measureChildHeight(context, child);
        }
        return total;
    }

    private float maxVisibleChildWidth(GuiRenderContext context) {
        float max = 0.0F;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible()) {
                continue;
            }
            max = Math.max(max, measureChildWidth(context, child));
        }
        return max;
    }

    private float maxVisibleChildHeight(GuiRenderContext context) {
        float max = 0.0F;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible()) {
                continue;
            }
            max = Math.max(max, measureChildHeight(context, child));
        }
        return max;
    }

    private float visibleGapTotal() {
        int visibleChildren = 0;
        for (GuiComponent<?> child : childView()) {
            if (child.visible()) {
                visibleChildren++;
            }
        }
        // Gaps sit between visible children, so n children give n - 1 gaps; the max stops zero
        // children from giving a negative count.
        return Math.max(0, visibleChildren - 1) * animatedProperties().gap;
    }

    private static float measureChildWidth(GuiRenderContext context, GuiComponent<?> child) {
        // An explicit width or a FIXED width mode wins over the child's preferred width, so a
        // FIXED child of width 0 measures as its margins alone. Margins are always added; width 40
        // with margins 2 and 3 measures 45.
        float width = child.width() > 0.0F || child.layout().widthMode == GuiSizeMode.FIXED
                ? child.width()
                : child.preferredWidth(context);
        return width + child.layout().margin.left + child.layout().margin.right;
    }

    private static float measureChildHeight(GuiRenderContext context, GuiComponent<?> child) {
        float height = child.height() > 0.0F || child.layout().heightMode == GuiSizeMode.FIXED
                ? child.height()
                : child.preferredHeight(context);
        return height + child.layout().margin.top + child.layout().margin.bottom;
    }
}
