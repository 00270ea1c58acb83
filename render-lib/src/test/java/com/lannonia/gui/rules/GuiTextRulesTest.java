/*
 * Checks counter-style formatting directly. It then builds a view whose sheet resets, increments
 * and prints a counter, adds quote content and marks list items. Finally it reads the text each
 * pseudo-element produces. The view is only preloaded, never opened in the GUI host, before its
 * pseudo-element boxes are read.
 */
package com.lannonia.gui.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannonia.api.gui.GuiCounterStyle;
import com.lannonia.api.gui.GuiCounterStyle.AdditiveSymbol;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiCounterOperation;
import com.lannonia.api.gui.GuiGeneratedContent;
import com.lannonia.api.gui.GuiGeneratedContent.Quote;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiSelector;
import com.lannonia.api.gui.style.GuiStyleSheet;
import org.junit.jupiter.api.Test;

/** Counter notation, and generated content walking counter scopes, quotes and list markers in the cascade. */
class GuiTextRulesTest {
    @Test
    void counterStylesFormatEachSystemAndFallBack() {
        // Alphabetic counting has no zero digit: 26 is z, 27 rolls to aa, and 28 in upper case is
        // AB. 0 has no alphabetic form and comes out as the decimal 0.
        assertEquals("z", GuiCounterStyle.LOWER_ALPHA.format(26));
        assertEquals("aa", GuiCounterStyle.LOWER_ALPHA.format(27));
        assertEquals("AB", GuiCounterStyle.UPPER_ALPHA.format(28));
        assertEquals("0", GuiCounterStyle.LOWER_ALPHA.format(0));

        // The largest symbol that fits is taken each time, so 1994 = 1000 (M) + 900 (CM) + 90 (XC)
        // + 4 (IV).
        GuiCounterStyle roman = GuiCounterStyle.builder(GuiCounterStyle.System.ADDITIVE).range(1, 3999).suffix(". ")
                .additiveSymbols(new AdditiveSymbol(1, "I"), new AdditiveSymbol(4, "IV"), new AdditiveSymbol(5, "V"),
                        new AdditiveSymbol(9, "IX"), new AdditiveSymbol(10, "X"), new AdditiveSymbol(40, "XL"),
                        new AdditiveSymbol(50, "L"), new AdditiveSymbol(90, "XC"), new AdditiveSymbol(100, "C"),
                        new AdditiveSymbol(400, "CD"), new AdditiveSymbol(500, "D"), new AdditiveSymbol(900, "CM"),
                        new AdditiveSymbol(1000, "M"))
                .build();
        assertEquals("MCMXCIV. ", roman.format(1994));
        // 4000 is outside the range 1 to 3999 and comes out as plain 4000, without the suffix.
        assertEquals("4000", roman.format(4000));

        String[] abc = {"a", "b", "c"};
        // Cyclic maps 0 to the symbol before a, which wraps to c. Symbolic 4 takes the first
        // symbol, since (4 − 1) mod 3 = 0, and repeats it twice.
        assertEquals("c", GuiCounterStyle.builder(GuiCounterStyle.System.CYCLIC).symbols(abc).build().format(0));
        assertEquals("aa", GuiCounterStyle.builder(GuiCounterStyle.System.SYMBOLIC).symbols(abc).build().format(4));
        GuiCounterStyle fixed = GuiCounterStyle.builder(GuiCounterStyle.System.FIXED).symbols(abc)
                .fallback(GuiCounterStyle.UPPER_ALPHA).build();
        // Fixed numbering gives one symbol each from 1, so 2 is b, and 4, past c, goes to the
        // upper-alpha fallback as D.
        assertEquals("b", fixed.format(2));
        assertEquals("D", fixed.format(4));
        // Padding to three digits puts the zeros after the minus sign, inside the prefix and
        // suffix.
        assertEquals("(-007)", GuiCounterStyle.builder(GuiCounterStyle.System.DECIMAL).prefix("(").suffix(")")
                .pad(3, "0").build().format(-7));
    }

    @Test
    void generatedContentCountsNestedScopesQuotesAndListMarkers() {
        GuiStyleSheet sheet = new GuiStyleSheet();
        // Each .list starts a fresh scope of n at 0 and each .item adds 1 to the n in scope;
        // ::before prints every n in scope joined by dots.
        sheet.rule(GuiSelector.styleClass("list"), style -> style.counterReset(GuiCounterOperation.named("n", 0)));
        sheet.rule(GuiSelector.styleClass("item"), style -> style.counterIncrement(GuiCounterOperation.named("n", 1)));
        sheet.rule(GuiSelector.styleClass("item").pseudoElement(GuiPseudoElement.BEFORE), style -> style.content(
                GuiGeneratedContent.builder().counters("n", ".", GuiCounterStyle.DECIMAL).text(" ").build()));
        sheet.rule(GuiSelector.styleClass("q").pseudoElement(GuiPseudoElement.AFTER), style -> style.content(GuiGeneratedContent.builder()
                .quote(Quote.OPEN).quote(Quote.OPEN).text("x").quote(Quote.CLOSE).quote(Quote.CLOSE).quote(Quote.CLOSE).build()));
        sheet.rule(GuiSelector.styleClass("li"), style -> style.display(GuiDisplay.LIST_ITEM).listStyleType(GuiCounterStyle.UPPER_ALPHA));

        // The outer list holds first, second and third, and second holds a nested list with inner1
        // and inner2.
        ContainerComponent first = item().styleClass("q"), second = item(), inner1 = item(), inner2 = item(), third = item();
        second.add(new ContainerComponent().styleClass("list").add(inner1).add(inner2));
        ContainerComponent li1 = new ContainerComponent().styleClass("li"), li2 = new ContainerComponent().styleClass("li");
        GuiView view = new GuiView() {
            @Override
            protected void build() {
                root().add(new ContainerComponent().styleClass("list").add(first).add(second).add(third))
                        .add(new ContainerComponent().add(li1).add(li2));
            }
        };
        // The view is preloaded with the sheet attached and never opened; the pseudo-element boxes
        // read below exist after this call.
        view.styleSheet(sheet).preload();

        assertEquals("1 ", generated(first, GuiPseudoElement.BEFORE));
        // The outer quote pair uses double marks and the nested pair single marks.
        assertEquals("\u201c\u2018x\u2019\u201d\u201d", generated(first, GuiPseudoElement.AFTER));
        // inner2 prints second's outer n (2) and the nested n (2); third's 3 shows that the nested
        // reset left the outer count alone.
        assertEquals("2.2 ", generated(inner2, GuiPseudoElement.BEFORE));
        assertEquals("3 ", generated(third, GuiPseudoElement.BEFORE));
        // li2 is the second list item, so its upper-alpha marker is B, followed by a dot.
        assertEquals("B.", generated(li2, GuiPseudoElement.MARKER));
    }

    private static ContainerComponent item() {
        return new ContainerComponent().styleClass("item");
    }

    private static String generated(GuiComponent<?> component, GuiPseudoElement pseudoElement) {
        // Fails if the pseudo-element box is missing or if its first child is not a TextComponent.
        return ((TextComponent) component.pseudoElementBox(pseudoElement).orElseThrow().children().getFirst()).text().getString();
    }
}
