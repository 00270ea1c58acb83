/*
 * Carries the current page index and total page count, plus a template name, for building per-page
 * content.
 */
package com.lannonia.api.gui.pagination;

public record GuiPageContext(int pageIndex, int pageCount, String templateName) {
    public GuiPageContext {
        // Requires 0 <= pageIndex < pageCount; for example, index 2 with a count of 2 throws.
        if (pageIndex < 0 || pageCount < 1 || pageIndex >= pageCount) {
            throw new IllegalArgumentException("Page index must be inside the page count");
        }
        templateName = templateName == null ? "" : templateName;
    }

    /**
     * One-based number for display; index 0 gives page 1.
     */
    public int pageNumber() {
        return pageIndex + 1;
    }
}
