/*
 * Text hit-test result: UTF-16 offset, trailing side, ink hit and line index.
 */
package com.lannonia.api.gui;

public record GuiTextHit(int utf16Offset, boolean trailing, boolean insideInk, int lineIndex) {}
