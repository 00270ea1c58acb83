/*
 * Builds small 16x16 vector icons as GuiSvgSource values, each from a fresh GuiSvgBuilder that
 * sets the size and a matching 16-unit viewBox, adds one path, styles it through the attribute
 * callback and finishes with toSource. The four chevrons share one stroke style and differ only in
 * path data. The folder is filled and outlined instead. No state is shared between calls.
 */
package com.lannonia.api.gui;

final class GuiIcons {
  private GuiIcons() {}

  /**
   * Stroke-only styling: fill none keeps the open polyline from being filled, and round caps and
   * joins smooth the ends and the tip of the 2-unit stroke; the tip sits at (5,8).
   */
  static GuiSvgSource chevronLeft() {
    return new GuiSvgBuilder()
        .size(16, 16)
        .viewBox(0, 0, 16, 16)
        .path(
            "M10.5 2.5 5 8l5.5 5.5",
            path ->
                path.attr("fill", "none")
                    .attr("stroke", "#DFF6FF")
                    .attr("stroke-width", "2")
                    .attr("stroke-linecap", "round")
                    .attr("stroke-linejoin", "round"))
        .toSource();
  }

  /**
   * Mirror of chevronLeft across x=8: the path runs 5.5 to 11 and back, so the tip sits at (11,8)
   * instead of (5,8).
   */
  static GuiSvgSource chevronRight() {
    return new GuiSvgBuilder()
        .size(16, 16)
        .viewBox(0, 0, 16, 16)
        .path(
            "M5.5 2.5 11 8l-5.5 5.5",
            path ->
                path.attr("fill", "none")
                    .attr("stroke", "#DFF6FF")
                    .attr("stroke-width", "2")
                    .attr("stroke-linecap", "round")
                    .attr("stroke-linejoin", "round"))
        .toSource();
  }

  /**
   * Tip at (8,11), with arms rising to (2.5,5.5) and (13.5,5.5).
   */
  static GuiSvgSource chevronDown() {
    return new GuiSvgBuilder()
        .size(16, 16)
        .viewBox(0, 0, 16, 16)
        .path(
            "M2.5 5.5 8 11l5.5-5.5",
            path ->
                path.attr("fill", "none")
                    .attr("stroke", "#DFF6FF")
                    .attr("stroke-width", "2")
                    .attr("stroke-linecap", "round")
                    .attr("stroke-linejoin", "round"))
        .toSource();
  }

  /**
   * Mirror of chevronDown across y=8: the tip moves to (8,5) and the arm ends to y=10.5.
   */
  static GuiSvgSource chevronUp() {
    return new GuiSvgBuilder()
        .size(16, 16)
        .viewBox(0, 0, 16, 16)
        .path(
            "M2.5 10.5 8 5l5.5 5.5",
            path ->
                path.attr("fill", "none")
                    .attr("stroke", "#DFF6FF")
                    .attr("stroke-width", "2")
                    .attr("stroke-linecap", "round")
                    .attr("stroke-linejoin", "round"))
        .toSource();
  }

  /**
   * Closed path (ending in Z) that is filled and outlined with a thinner 1.2 stroke, so only the
   * line join is set and no cap is needed.
   */
  static GuiSvgSource folder() {
    return new GuiSvgBuilder()
        .size(16, 16)
        .viewBox(0, 0, 16, 16)
        .path(
            "M2.5 3.75h3.25l1.35 1.6H13.5c.55 0 1 .45 1 1v5.9c0 .55-.45 1-1 1H2.5c-.55 0-1-.45-1-1V4.75c0-.55.45-1 1-1Z",
            path ->
                path.attr("fill", "#0F172A")
                    .attr("stroke", "#94A3B8")
                    .attr("stroke-width", "1.2")
                    .attr("stroke-linejoin", "round"))
        .toSource();
  }
}
