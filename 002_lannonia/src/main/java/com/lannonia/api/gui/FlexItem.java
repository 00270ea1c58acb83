/*
 * Holds one child's flex data for a line: the component, its intrinsic size, its margin and its
 * base main-axis size as fixed values, and a mutable cross size and target main size set during
 * layout.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiIntrinsicSize;

final class FlexItem {

    final GuiComponent<?> component;
    final GuiIntrinsicSize intrinsic;
    final GuiInsets margin;
    final float baseMain;
    float cross;
    float targetMain;

    FlexItem(GuiComponent<?> component, GuiIntrinsicSize intrinsic, GuiInsets margin, float baseMain, float cross) {
        this.component = component;
        this.intrinsic = intrinsic;
        this.margin = margin;
        this.baseMain = baseMain;
        this.cross = cross;
    }
}
