/*
 * Immutable record of the placement given to one GUI component: its page index, template name,
 * offset and box size, held in package-visible final fields whose accessors return them unchanged.
 */
package com.lannonia.api.gui;

final class PagedAssignment {

    final GuiComponent<?> component;
    final int pageIndex;
    final String templateName;
    final float offset;
    final BoxSize size;

    PagedAssignment(
        GuiComponent<?> component,
        int pageIndex,
        String templateName,
        float offset,
        BoxSize size
    ) {
        this.component = component;
        this.pageIndex = pageIndex;
        this.templateName = templateName;
        this.offset = offset;
        this.size = size;
    }

    GuiComponent<?> component() {
        return this.component;
    }

    int pageIndex() {
        return this.pageIndex;
    }

    String templateName() {
        return this.templateName;
    }

    float offset() {
        return this.offset;
    }

    BoxSize size() {
        return this.size;
    }
}
