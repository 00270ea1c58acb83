/*
 * Checks that GuiSpecificity compares its three counts in order, and that plus adds them field by
 * field. A single first count beats 0,9,9, and the later counts only decide a tie.
 */
package com.lannonia.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.gui.style.GuiSpecificity;
import org.junit.jupiter.api.Test;

class GuiSpecificityTest {
    @Test
    void idsOutweighClassesWhichOutweighTypes() {
        GuiSpecificity oneId = new GuiSpecificity(1, 0, 0);
        GuiSpecificity manyClasses = new GuiSpecificity(0, 9, 9);
        GuiSpecificity classAndType = new GuiSpecificity(0, 1, 1);
        assertTrue(oneId.compareTo(manyClasses) > 0);
        assertTrue(manyClasses.compareTo(classAndType) > 0);
        // With equal first and second counts, the third decides: 0,1,0 ranks below 0,1,1.
        assertTrue(new GuiSpecificity(0, 1, 0).compareTo(classAndType) < 0);
        assertEquals(new GuiSpecificity(1, 1, 1), classAndType.plus(oneId));
    }
}
