/*
 * Checks colour parsing, gradient sampling in several colour spaces and the paint recorder's
 * command cap as direct calls, with no host involved. colorAt samples a fraction along the
 * gradient and takes a second length argument when stops are given in pixels. A last test checks
 * the size an SVG source reports.
 */
package com.lannonia.gui.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiGradient.ColorStop;
import com.lannonia.api.gui.GuiGradient.Hint;
import com.lannonia.api.gui.GuiGradient.Position;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.GuiSvgSource;
import com.lannonia.api.gui.paint.GuiPaintRecorder;
import com.lannonia.api.gui.paint.GuiPaintWorkletLimitException;
import org.junit.jupiter.api.Test;

/** Colour parsing, gradient stop sampling (hard edges, hints, pixel stops, repeats, hue direction) and the paint worklet command limit. */
class GuiPaintRulesTest {
    private static final RenderColor RED = RenderColor.argb(0xFFFF0000);
    private static final RenderColor BLUE = RenderColor.argb(0xFF0000FF);

    @Test
    void coloursGradientStopsAndWorkletLimits() {
        // Hex parsing trims spaces and accepts either a # or a 0x prefix. Six digits get alpha FF,
        // eight digits carry alpha first, and a three-digit form is refused.
        assertEquals(0xFF336699, RenderColor.hex(" #336699 ").argb());
        assertEquals(0x80FF0000, RenderColor.hex("0x80ff0000").argb());
        assertThrows(IllegalArgumentException.class, () -> RenderColor.hex("#abc"));

        // Two stops at 0.5 form a hard edge: 0.5 itself still samples red, and anything past it
        // samples blue.
        GuiGradient hard = new GuiGradient().stops(new GuiGradient.Stop(0f, RED), new GuiGradient.Stop(0.5f, RED),
                new GuiGradient.Stop(0.5f, BLUE), new GuiGradient.Stop(1f, BLUE));
        assertEquals(RED, hard.colorAt(0.5f));
        assertEquals(BLUE, hard.colorAt(0.5001f));
        // Halfway between red and blue each changing channel is 127.5, which is stored as 0x80.
        assertEquals(0xFF800080, new GuiGradient().stops(new GuiGradient.Stop(0f, RED), new GuiGradient.Stop(1f, BLUE))
                .colorAt(0.5f).argb());
        // A repeating gradient tiles its 0 to 0.25 span, so 0.6 samples like 0.6 − 0.5 = 0.1.
        GuiGradient repeating = new GuiGradient().stops(new GuiGradient.Stop(0f, RED), new GuiGradient.Stop(0.25f, BLUE))
                .repeating(true);
        assertEquals(repeating.colorAt(0.1f), repeating.colorAt(0.6f));

        // 32 px of 128 is 0.25: a solid red band up to it, then a hint at 62.5% puts the midpoint colour there.
        GuiGradient mixed = new GuiGradient().steps(new ColorStop(Position.pixels(32), RED),
                new Hint(Position.percent(62.5f)), new ColorStop(Position.number(1f), BLUE));
        assertEquals(RED, mixed.colorAt(0.2f, 128f));
        assertEquals(0xFF800080, mixed.colorAt(0.625f, 128f).argb());
        // Two hints in a row, with no colour stop between them, are refused when the steps are
        // set.
        assertThrows(IllegalArgumentException.class, () -> new GuiGradient().steps(new ColorStop(Position.number(0), RED),
                new Hint(Position.number(0.5f)), new Hint(Position.number(0.6f)), new ColorStop(Position.number(1), BLUE)));

        GuiGradient hsl = new GuiGradient().stops(new GuiGradient.Stop(0f, RED), new GuiGradient.Stop(1f, BLUE));
        // In HSL, red sits at hue 0 and blue at hue 240. The shorter way passes through 300 for
        // FF00FF, and the longer way through 120 for 00FF00.
        assertEquals(0xFFFF00FF, hsl.interpolation(GuiGradient.InterpolationSpace.HSL, GuiGradient.HueDirection.SHORTER)
                .colorAt(0.5f).argb());
        assertEquals(0xFF00FF00, hsl.interpolation(GuiGradient.InterpolationSpace.HSL, GuiGradient.HueDirection.LONGER)
                .colorAt(0.5f).argb());

        // White has no hue, so an OKLCH blend to blue keeps blue's hue instead of passing through teal.
        assertEquals(0xFF74A3FF, new GuiGradient().stops(new GuiGradient.Stop(0f, RenderColor.argb(0xFFFFFFFF)),
                new GuiGradient.Stop(1f, BLUE)).interpolation(GuiGradient.InterpolationSpace.OKLCH,
                GuiGradient.HueDirection.SHORTER).colorAt(0.5f).argb());

        GuiPaintRecorder recorder = new GuiPaintRecorder();
        GuiRect box = new GuiRect(0, 0, 1, 1);
        // Filling up to MAX_COMMANDS succeeds; the next command, here a box, throws and is not
        // recorded.
        for (int i = 0; i < GuiPaintRecorder.MAX_COMMANDS; i++) {
            recorder.fill(box, RED);
        }
        assertThrows(GuiPaintWorkletLimitException.class, () -> recorder.box(box, RED, 2f));
        assertEquals(GuiPaintRecorder.MAX_COMMANDS, recorder.commands().size());
        // Each recorded fill counts as 96 bytes in the estimate.
        assertEquals(GuiPaintRecorder.MAX_COMMANDS * 96, recorder.estimatedBytes());
    }

    @Test
    void anSvgIsSizedByItsRootTag() {
        // A child's width and a stroke-width are not the root's size; the viewBox is.
        GuiSvgSource icon = GuiSvgSource.string("<svg viewBox=\"0 0 24 48\" stroke-width=\"2\">"
                + "<rect width=\"10\" height=\"10\"/></svg>");
        // hintWidth and hintHeight take the viewBox's last two numbers.
        assertEquals(24f, icon.hintWidth());
        assertEquals(48f, icon.hintHeight());
    }
}
