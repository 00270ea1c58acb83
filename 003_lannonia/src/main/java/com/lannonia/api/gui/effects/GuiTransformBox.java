package com.lannonia.api.gui.effects;

/** Box a transform and its origin refer to. */
public enum GuiTransformBox {
    BORDER_BOX,
    CONTENT_BOX
}
