/*
 * Child layout modes; only the flow modes sum children along an axis.
 */
package com.lannonia.api.gui;

public enum ContainerLayout {
    ABSOLUTE,
    STACK,
    FLOW_ROW,
    FLOW_COLUMN
}
