/*
 * Checks GuiRect hit testing and inset. A rect at 10,20 sized 30 by 40 contains both corners,
 * 10,20 and 40,60. inset(20) moves the origin to 30,40 and clamps the width, 30 minus 40, to zero.
 */
package com.lannonia.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.gui.GuiRect;
import org.junit.jupiter.api.Test;

class GuiRectTest {
    @Test
    void hitTestCountsEdgesAndInsetGrowsOrClamps() {
        GuiRect rect = new GuiRect(10F, 20F, 30F, 40F);
        assertTrue(rect.contains(10F, 20F));
        assertTrue(rect.contains(40F, 60F));
        // Half a unit past the right edge falls outside.
        assertFalse(rect.contains(40.5F, 30F));
        // A negative inset is the outset that blur and shadow bounds use.
        assertEquals(new GuiRect(5F, 15F, 40F, 50F), rect.inset(-5F));
        assertEquals(new GuiRect(30F, 40F, 0F, 0F), rect.inset(20F));
    }
}
