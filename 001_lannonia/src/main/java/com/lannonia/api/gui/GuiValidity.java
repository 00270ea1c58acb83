package com.lannonia.api.gui;

/** Validity state of a form component. */
public enum GuiValidity {
    /**
     * Only two states; there is no pending or unknown state.
     */
    VALID,
    INVALID
}
