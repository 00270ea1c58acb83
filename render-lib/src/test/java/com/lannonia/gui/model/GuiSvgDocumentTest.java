/*
 * Builds an SVG document from GuiSvgBuilder markup and checks the node tree it yields. The circle
 * and the path become children of the root svg element, the builder's size gives the width hint,
 * and selectors match nodes by tag, class, id, parent and preceding sibling.
 */
package com.lannonia.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.gui.GuiSvgBuilder;
import com.lannonia.api.gui.GuiSvgDocument;
import com.lannonia.api.gui.GuiSvgSelector;
import org.junit.jupiter.api.Test;

class GuiSvgDocumentTest {
    @Test
    void builderMarkupBecomesATreeThatSelectorsWalk() {
        GuiSvgDocument document = GuiSvgDocument.builder(new GuiSvgBuilder().size(220F, 110F)
                .circle(110F, 55F, 40F, element -> element.attr("id", "disc").attr("class", "surface glow"))
                .element("path", element -> element.attr("class", "accent").attr("d", "M0 0 L10 10")));
        GuiSvgDocument.Node disc = document.byId("disc").orElseThrow();
        // disc.parent() is the root svg element, so the last of its children is the path added
        // after the circle.
        GuiSvgDocument.Node path = disc.parent().children().getLast();
        assertEquals("circle", disc.tag());
        assertEquals(220F, document.hintWidth());
        assertTrue(GuiSvgSelector.styleClass("glow").childOf(GuiSvgSelector.tag("svg")).matches(disc));
        // The path comes right after the disc among the root's children, so adjacentTo matches it.
        assertTrue(GuiSvgSelector.styleClass("accent").adjacentTo(GuiSvgSelector.id("disc")).matches(path));
        assertFalse(GuiSvgSelector.styleClass("accent").matches(disc));
        // byId returns an empty Optional for an unknown id rather than throwing.
        assertTrue(document.byId("missing").isEmpty());
    }
}
