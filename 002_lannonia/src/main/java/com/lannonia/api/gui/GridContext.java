/*
 * Bundles the column and row track definitions with their float size arrays; the constructor
 * stores the lists and arrays as given and the accessors return those same objects, so every
 * holder shares and sees changes to them.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiGridTrack;

import java.util.List;

final class GridContext {

    final List<GuiGridTrack> columnDefinitions;
    final List<GuiGridTrack> rowDefinitions;
    final float[] columns;
    final float[] rows;

    GridContext(List<GuiGridTrack> columnDefinitions, List<GuiGridTrack> rowDefinitions, float[] columns, float[] rows) {
        this.columnDefinitions = columnDefinitions;
        this.rowDefinitions = rowDefinitions;
        this.columns = columns;
        this.rows = rows;
    }

    List<GuiGridTrack> columnDefinitions() {
        return this.columnDefinitions;
    }

    List<GuiGridTrack> rowDefinitions() {
        return this.rowDefinitions;
    }

    float[] columns() {
        return this.columns;
    }

    float[] rows() {
        return this.rows;
    }
}
