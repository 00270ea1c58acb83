package com.lannonia.api.gui.layout;

/** Page/column break value; each value either forces a break, asks to avoid one, or neither. */
public enum GuiBreakValue {
    /**
     * No value is both forced and avoided; AUTO is neither.
     */
    AUTO(false, false),
    AVOID(false, true),
    AVOID_PAGE(false, true),
    AVOID_COLUMN(false, true),
    /**
     * Every value from ALWAYS onward forces a break.
     */
    ALWAYS(true, false),
    PAGE(true, false),
    COLUMN(true, false),
    LEFT(true, false),
    RIGHT(true, false);

    private final boolean forced;
    private final boolean avoided;

    GuiBreakValue(boolean forced, boolean avoided) {
        this.forced = forced;
        this.avoided = avoided;
    }

    public boolean forced() { return forced; }
    public boolean avoided() { return avoided; }
}
