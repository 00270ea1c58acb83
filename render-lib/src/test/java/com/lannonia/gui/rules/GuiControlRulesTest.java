/*
 * Tests the value rules of the input controls and one devtools interaction. The first two tests
 * drive SliderComponent, DropdownComponent, TextInputComponent and GuiUnicodeBoundaries directly,
 * recording each onChange call in a list, so the lists show which updates counted as changes. The
 * third test goes through Host, which opens a GuiView, takes key and mouse events and returns each
 * frame's draw lines; Host.close runs in finally even if the run fails.
 */
package com.lannonia.gui.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.DropdownComponent;
import com.lannonia.api.gui.GuiUnicodeBoundaries;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.SliderComponent;
import com.lannonia.api.gui.TextInputComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The value rules of the input controls (slider range and steps, dropdown selection, text limits/transformers/validators and the grapheme boundaries editing keeps). */
class GuiControlRulesTest {
    @Test
    void sliderAndDropdownKeepOnlyValidValues() {
        List<Double> changes = new ArrayList<>();
        SliderComponent slider = new SliderComponent().min(10).max(20).step(3).onChange(changes::add);
        // Allowed values are 10, 13, 16 and 19, counted from min in steps of 3, and 15 is nearest
        // to 16.
        slider.value(15);
        assertEquals(16.0, slider.value());
        // 16.4 rounds back to 16, the current value, so nothing is recorded. 100 is clamped to 19,
        // the highest step not above max 20.
        slider.value(16.4);
        slider.value(100);
        assertEquals(19.0, slider.value());
        // With max now below min, the value falls to 10.
        slider.max(5);
        assertEquals(10.0, slider.value());
        slider.step(-1).value(10.25);
        assertEquals(10.0, slider.value());
        // The three entries are 16, the clamp to 19 and the drop to 10 from the max change. The
        // values that came back to the current one add nothing.
        assertEquals(List.of(16.0, 19.0, 10.0), changes);

        List<String> picks = new ArrayList<>();
        DropdownComponent<String> dropdown = new DropdownComponent<String>().onChange(picks::add);
        assertNull(dropdown.value());
        dropdown.addOption("a", "Alpha").addOption("b", "Beta");
        // Adding the first option selects it, yet picks stays empty, so that automatic selection
        // is not reported.
        assertEquals("a", dropdown.value());
        // Only the first value("b") is a change. Repeating it does nothing, and an unknown key
        // leaves b selected.
        dropdown.value("b").value("b").value("missing");
        assertEquals("b", dropdown.value());
        assertEquals("Beta", dropdown.labelComponent().text().getString());
        dropdown.clearOptions();
        // Clearing the options drops the selection without an onChange call.
        assertNull(dropdown.value());
        assertEquals(List.of("b"), picks);
    }

    @Test
    void textEditingKeepsLimitsTransformersValidatorsAndGraphemes() {
        List<String> changes = new ArrayList<>();
        TextInputComponent input = new TextInputComponent().maxLength(6).onChange(changes::add);
        // A value longer than maxLength 6 keeps its first six characters.
        input.value("abcdefgh");
        assertEquals("abcdef", input.value());
        input.value("ab");
        // Appending drops the line breaks, leaving cdefgh, and keeps only the four characters that
        // still fit after ab. append reports true because text was added.
        assertTrue(input.append("c\nd\refgh"));
        assertEquals("abcdef", input.value());

        // The transformer strips non-digits, and both validators must pass: at most four
        // characters and no leading zero.
        input.maxLength(20).value("").textTransformer(text -> text.replaceAll("[^0-9]", ""))
                .addValidator(text -> text.length() <= 4).addValidator(text -> !text.startsWith("0"));
        assertTrue(input.append("1x2"));
        assertEquals("12", input.value());
        // 12345 would be five characters, so the whole append is refused and the value stays 12.
        assertFalse(input.append("345"));
        assertEquals("12", input.value());
        input.value("");
        assertFalse(input.append("07"));
        // Only the appends that went through are recorded. The value(...) calls here add no
        // entries: neither ab nor the empty string appears.
        assertEquals(List.of("abcdef", "12"), changes);

        TextInputComponent emoji = new TextInputComponent().maxLength(3).value("ab");
        // The emoji is two UTF-16 units and only one is free under maxLength 3, so the append is
        // refused rather than splitting the surrogate pair.
        assertFalse(emoji.append("\uD83D\uDE00"));
        assertEquals("ab", emoji.value());

        String family = "a\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67b"; // a + family emoji (8 units) + b
        // The cluster spans indices 1 to 9. Stepping forward from 1 lands on b at 9, and stepping
        // back from 9 lands on 1. An index inside it, such as 4, clamps back to 1 or forward to 9.
        assertEquals(9, GuiUnicodeBoundaries.nextGrapheme(family, 1));
        assertEquals(1, GuiUnicodeBoundaries.previousGrapheme(family, 9));
        assertEquals(1, GuiUnicodeBoundaries.clampGrapheme(family, 4, false));
        assertEquals(9, GuiUnicodeBoundaries.clampGrapheme(family, 4, true));
        // Cutting at 6 units would split the cluster, so only a is kept.
        assertEquals("a", GuiUnicodeBoundaries.truncateUtf16Safely(family, 6));
        // e with its combining accent is one two-unit cluster: a limit of 2 keeps it whole, and a
        // limit of 1 drops it.
        assertEquals("e\u0301", GuiUnicodeBoundaries.truncateUtf16Safely("e\u0301x", 2));
        assertEquals("", GuiUnicodeBoundaries.truncateUtf16Safely("e\u0301x", 1));
        // From inside hello the next word boundary is its end at 5. From inside world the previous
        // one is its start at 6.
        assertEquals(5, GuiUnicodeBoundaries.nextWord("hello world", 2, Locale.ROOT));
        assertEquals(6, GuiUnicodeBoundaries.previousWord("hello world", 9, Locale.ROOT));
    }

    @Test
    void leavingAnUntouchedDevtoolsFieldLeavesTheComponentWhereItIs() throws Throwable {
        try {
            Host.run(getClass(), "untouchedDevtoolsField");
        } finally {
            Host.close();
        }
    }

    /**
     * Run by Host.run. A 200 by 100 box inside root padding 100 is drawn at 100,100, F12 is
     * pressed with devtools enabled, the box is picked, and its x field is clicked and then left
     * by a click elsewhere without any typing.
     */
    void untouchedDevtoolsField() throws Throwable {
        ContainerComponent box = new ContainerComponent().size(200, 100).backgroundColor(RenderColor.argb(0xFF3366FF));
        GuiView view = Host.open(root -> root.padding(100).add(box));
        view.devtoolsEnabled(true);
        Screen screen = Minecraft.getInstance().screen;
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_F12, 0, 0));
        Host.frame();
        // A double click on the box selects it in the inspector; its x field then shows 100.00.
        screen.mouseClicked(new MouseButtonEvent(150, 150, 0), true);
        Host.frame();
        // The x field is found among the frame's draw lines as the 464 by 40 clipped rounded rect.
        // The regex extracts its x and y.
        String field = Host.frame().stream().filter(line -> line.matches(".*gui_rounded \\d+,\\d+ 464x40 clip.*"))
                .findFirst().orElseThrow();
        String[] at = field.replaceAll(".*gui_rounded (\\d+),(\\d+) .*", "$1 $2").split(" ");
        // Clicking 100,20 into the field focuses it, and the click at 10,1000 lands far outside
        // it.
        Host.click(Integer.parseInt(at[0]) + 100, Integer.parseInt(at[1]) + 20);
        Host.click(10, 1000);
        List<String> drawn = Host.frame();
        // The box is still drawn at 100,100 with size 200 by 100, so leaving the unedited field
        // did not move it.
        assertTrue(drawn.contains("draw: render-lib:pipeline/gui_rounded 100,100 200x100 4 vertices"), drawn.toString());
    }
}
