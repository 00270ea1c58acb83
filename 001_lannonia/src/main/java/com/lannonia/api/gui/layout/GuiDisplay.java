package com.lannonia.api.gui.layout;

/**
 * Author-selectable outside and inside display modes for the shipped layout producers.
 */
public enum GuiDisplay {
    /**
     * Declaration order fixes the ordinals; RETAINED is listed first, before NONE.
     */
    RETAINED,
    NONE,
    CONTENTS,
    BLOCK,
    INLINE,
    FLOW_ROOT,
    LIST_ITEM,
    FLEX,
    INLINE_FLEX,
    GRID,
    INLINE_GRID,
    TABLE,
    INLINE_TABLE,
    TABLE_ROW_GROUP,
    TABLE_HEADER_GROUP,
    TABLE_FOOTER_GROUP,
    TABLE_ROW,
    TABLE_CELL,
    TABLE_COLUMN,
    TABLE_CAPTION,
    MULTI_COLUMN,
    PAGED
}
