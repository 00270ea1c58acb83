/*
 * Checks selector matching against a small hand-built tree with no view. It then runs the cascade
 * body inside the GUI host, where two sheets are attached to an open view, a frame is drawn and
 * computed styles are read through get. The cascade expectations together fix the precedence: a
 * layer outweighs an id's specificity, specificity outweighs rule order, and a later-attached
 * sheet beats an earlier one whatever order the rules were added in. Inline styles win over
 * sheets. Colour is inherited while background colour is not unless set to inherit. The after-each
 * hook closes the host screen.
 */
package com.lannonia.gui.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ButtonComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.style.GuiPropertySource;
import com.lannonia.api.gui.style.GuiSelector;
import com.lannonia.api.gui.style.GuiStyleCondition;
import com.lannonia.api.gui.style.GuiStyleAttribute;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiStyleSheet;
import com.lannonia.api.gui.style.GuiStyleToken;
import com.lannonia.api.gui.style.GuiStyleValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Selector matching and the cascade (canvas conditions, layers, specificity, sheet and source order, inline, inheritance, tokens, keywords). */
class GuiStyleRulesTest {
    private static final RenderColor RED = RenderColor.argb(0xFFFF0000);
    private static final RenderColor GREEN = RenderColor.argb(0xFF00FF00);
    private static final RenderColor BLUE = RenderColor.argb(0xFF0000FF);

    @Test
    void selectorsMatchRelationsAttributesAndPositions() {
        // role is a typed string attribute, and only second carries it, with the value "tab".
        GuiStyleAttribute<String> role = new GuiStyleAttribute<>("role", String.class);
        TextComponent first = new TextComponent().styleClass("item");
        TextComponent second = new TextComponent().styleClass("item", "hot").styleAttribute(role, "tab");
        ButtonComponent third = new ButtonComponent();
        TextComponent fourth = new TextComponent().styleClass("item");
        ContainerComponent list = new ContainerComponent().id("list");
        list.add(first).add(second).add(third).add(fourth);
        // The tree is root (.panel) > list (#list) > first (.item), second (.item.hot, role=tab),
        // third (button), fourth (.item).
        ContainerComponent root = new ContainerComponent().styleClass("panel");
        root.add(list);

        GuiSelector item = GuiSelector.styleClass("item");
        assertTrue(item.childOf(GuiSelector.id("list")).matches(second));
        // panel is second's grandparent, so child-of fails while descendant-of holds.
        assertFalse(item.childOf(GuiSelector.styleClass("panel")).matches(second));
        assertTrue(item.descendantOf(GuiSelector.styleClass("panel")).matches(second));
        // A component does not count as its own ancestor, so root, with no .panel above it, does
        // not match.
        assertFalse(GuiSelector.styleClass("panel").descendantOf(GuiSelector.styleClass("panel")).matches(root));
        // Adjacent-sibling needs the .hot sibling directly before the component; first comes
        // before second, while third directly follows it.
        assertFalse(item.adjacentSiblingOf(GuiSelector.styleClass("hot")).matches(first));
        assertTrue(GuiSelector.type(ButtonComponent.class).adjacentSiblingOf(GuiSelector.styleClass("hot")).matches(third));
        // General-sibling looks only at earlier siblings: fourth follows second, and first does
        // not.
        assertTrue(item.siblingOf(GuiSelector.styleClass("hot")).matches(fourth));
        assertFalse(item.siblingOf(GuiSelector.styleClass("hot")).matches(first));
        assertTrue(item.withClass("hot").matches(second));
        assertFalse(item.withClass("hot").matches(first));
        assertTrue(GuiSelector.any().attribute(role).matches(second));
        assertTrue(GuiSelector.any().attributeEquals(role, "tab").matches(second));
        assertFalse(GuiSelector.any().attributeEquals(role, "menu").matches(second));
        assertFalse(GuiSelector.any().attribute(role).matches(first));
        // odd children (2n+1): 1st and 3rd; of-type counts only TextComponents, so the 4th is the 3rd text
        assertTrue(GuiSelector.any().nthChild(2, 1).matches(third));
        assertFalse(GuiSelector.any().nthChild(2, 1).matches(fourth));
        assertTrue(GuiSelector.any().nthOfType(2, 1).matches(fourth));
        // -n+2 covers positions 2 and 1 only, so first matches and third does not; 0n+4 matches
        // position 4 alone.
        assertTrue(GuiSelector.any().nthChild(-1, 2).matches(first));
        assertFalse(GuiSelector.any().nthChild(-1, 2).matches(third));
        assertTrue(GuiSelector.any().nthChild(0, 4).matches(fourth));
    }

    @AfterEach
    void reset() throws Throwable {
        Host.close();
    }

    @Test
    void cascadeOrdersConditionsLayerSpecificitySourceInlineAndInheritance() throws Throwable {
        Host.run(getClass(), "cascade");
    }

    void cascade() throws Throwable {
        // The token starts as red and is bound to colour for .tok; setting it later changes the
        // bound value on the next frame.
        GuiStyleToken<RenderColor> accent = GuiStyleToken.of("accent", GuiStyleProperties.COLOR, RED);
        GuiStyleSheet base = new GuiStyleSheet();
        base.layer("theme");
        base.rule(GuiSelector.id("a"), style -> style.backgroundColor(RED));
        base.rule(GuiSelector.styleClass("c"), style -> style.backgroundColor(GREEN).borderColor(GREEN));
        base.rule(GuiSelector.styleClass("c"), style -> style.borderColor(BLUE));
        base.rule("theme", "themed", GuiSelector.styleClass("t"), style -> style.backgroundColor(BLUE));
        base.rule(GuiSelector.id("parent"), style -> style.color(GREEN).backgroundColor(GREEN));
        base.rule(GuiSelector.styleClass("tok"), style -> style.bind(GuiStyleProperties.COLOR, accent)
                .set(GuiStyleProperties.BACKGROUND_COLOR, GuiStyleValue.inherit()));
        GuiStyleSheet later = new GuiStyleSheet();
        later.rule(GuiSelector.styleClass("c"), style -> style.cornerRadius(3));
        // This radius rule is added to base after later's radius rule, yet base is attached first,
        // so later's 3 wins.
        base.rule(GuiSelector.styleClass("c"), style -> style.cornerRadius(9));
        // the managed view's design canvas is 1920x1080
        later.rule(GuiSelector.styleClass("c"), GuiStyleCondition.viewportWidth(1000, 4000)
                .and(GuiStyleCondition.viewportAspect(1.7, 1.8)), style -> style.borderWidth(5));
        // Width 1920 misses 0 to 1000, so this 7 never applies. Height 1080 is outside 0 to 1000,
        // so the negated condition below holds and sets opacity 0.5.
        later.rule(GuiSelector.styleClass("c"), GuiStyleCondition.viewportWidth(0, 1000), style -> style.borderWidth(7));
        later.rule(GuiSelector.styleClass("c"), GuiStyleCondition.viewportHeight(0, 1000).not(), style -> style.opacity(0.5f));

        ContainerComponent idAndClass = new ContainerComponent().id("a").styleClass("c");
        ContainerComponent layered = new ContainerComponent().id("a").styleClass("t");
        ContainerComponent inline = new ContainerComponent().styleClass("c").inlineStyle(style -> style.backgroundColor(BLUE));
        ContainerComponent child = new ContainerComponent().styleClass("tok");
        ContainerComponent plain = new ContainerComponent();
        ContainerComponent parent = new ContainerComponent().id("parent");
        parent.add(child).add(plain);
        GuiView view = Host.open(root -> root.add(idAndClass).add(layered).add(inline).add(parent));
        // Sheets are weighed in the order they are attached: base first, then later.
        view.styleSheet(base).styleSheet(later);
        Host.frame();

        // #a outranks .c, so red beats green, and the border takes the later of two equal .c
        // rules, blue.
        assertEquals(RED, get(idAndClass, GuiStyleProperties.BACKGROUND_COLOR));
        assertEquals(BLUE, get(idAndClass, GuiStyleProperties.BORDER_COLOR));
        assertEquals(3f, get(idAndClass, GuiStyleProperties.CORNER_RADIUS));
        // layered matches the unlayered #a rule (red) and the .t rule in layer theme (blue); blue
        // means the layer outranks the id's specificity.
        assertEquals(BLUE, get(layered, GuiStyleProperties.BACKGROUND_COLOR));
        assertEquals(BLUE, get(inline, GuiStyleProperties.BACKGROUND_COLOR));
        // The inline value beats the .c rule and reports INLINE as its source.
        assertEquals(GuiPropertySource.INLINE, inline.computedStyle().orElseThrow().value(GuiStyleProperties.BACKGROUND_COLOR).source());
        // plain has no rule of its own: its colour inherits #parent's green, and its background
        // falls to the initial transparent.
        assertEquals(GREEN, get(plain, GuiStyleProperties.COLOR));
        assertEquals(RenderColor.TRANSPARENT, get(plain, GuiStyleProperties.BACKGROUND_COLOR));
        // child takes red from the token, and its explicit inherit copies the parent's green
        // background.
        assertEquals(RED, get(child, GuiStyleProperties.COLOR));
        assertEquals(GREEN, get(child, GuiStyleProperties.BACKGROUND_COLOR));
        assertEquals(5f, get(idAndClass, GuiStyleProperties.BORDER_WIDTH));
        assertEquals(0.5f, get(idAndClass, GuiStyleProperties.OPACITY));
        // A changed token reaches the bound colour once a new frame is drawn.
        accent.set(BLUE);
        Host.frame();
        assertEquals(BLUE, get(child, GuiStyleProperties.COLOR));
    }

    private static <T> T get(GuiComponent<?> component, GuiStyleProperty<T> property) {
        // Throws NoSuchElementException when the component has no computed style.
        return component.computedStyle().orElseThrow().get(property);
    }
}
