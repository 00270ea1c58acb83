/*
 * A row-group container whose role is fixed at construction and mapped to the body, header or
 * footer group display. The static factories each build one role.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;

import java.util.Objects;

/** Table section components: table body/header/footer row groups. */
public class TableSectionComponent extends ContainerComponent {
    private final Role role;

    public enum Role { BODY, HEADER, FOOTER }

    public TableSectionComponent(Role role) {
        this.role = Objects.requireNonNull(role, "role");
        // The switch covers every Role constant, so each role gets a display value.
        defaultDisplay(switch (role) {
            case BODY -> GuiDisplay.TABLE_ROW_GROUP;
            case HEADER -> GuiDisplay.TABLE_HEADER_GROUP;
            case FOOTER -> GuiDisplay.TABLE_FOOTER_GROUP;
        });
    }

    public static TableSectionComponent body() { return new TableSectionComponent(Role.BODY); }
    public static TableSectionComponent header() { return new TableSectionComponent(Role.HEADER); }
    public static TableSectionComponent footer() { return new TableSectionComponent(Role.FOOTER); }

    public Role role() { return role; }
}
