/*
 * Starts the client with no mod class and the demo property set, then counts the explorer's result
 * rows in a chosen frame of the output with RESULT_ROW. Pressing R, or joining with autopen, opens
 * the explorer, which lists 21 rows unfiltered. Clicking a category and typing into the search
 * field narrow that count.
 */
package com.lannonia.showcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The showcase jobs: the library explorer behind -Drenderlib.demo=true. */
class ShowcaseTest {
    /** A result row of the explorer (drawn in its list, or clipped out of it). */
    private static final Pattern RESULT_ROW = Pattern.compile("gui_rounded (221,\\d+ 324x5\\d|-) clip 221,95 324x984");

    /**
     * ModStart gets null in place of a mod class, and the properties are passed through as given.
     */
    static String start(String input, String... properties) throws Exception {
        return ModStart.start(null, Files.createTempDirectory("config"), input, properties);
    }

    /**
     * Cuts out frame n from its marker up to the next line that starts with frame, or to the end
     * of the output for the last frame. The colon in the marker keeps frame 1 from matching frame
     * 10.
     */
    static String frame(String output, int n) {
        String rest = output.substring(output.indexOf("frame " + n + ":"));
        int end = rest.indexOf("\nframe ", 1);
        return end < 0 ? rest : rest.substring(0, end);
    }

    static long rows(String frame) {
        // Rows clipped out of the list match as well, so the count covers every result row, drawn
        // or not.
        return RESULT_ROW.matcher(frame).results().count();
    }

    @Test
    void keyROpensTheExplorer() throws Exception {
        String output = start("tick\nframe\nkey R\ntick\nframe\nquit\n", "-Drenderlib.demo=true");
        assertTrue(output.contains("RenderLib showcase enabled"), output);
        assertEquals(0, rows(frame(output, 1)), output);
        assertEquals(21, rows(frame(output, 2)), output);
    }

    @Test
    void categoryAndSearchNarrowTheResultsAndTheSpecimenShows() throws Exception {
        // The fifth category button ("Type & media", 4 entries) is at 11,271; the search field at 234,14.
        String output = start("tick\nkey R\ntick\nclick 110 296\ntick\nframe\nclick 300 30\ntype face\ntick\nframe\nquit\n",
                "-Drenderlib.demo=true");
        assertEquals(4, rows(frame(output, 1)), output);
        assertEquals(1, rows(frame(output, 2)), output);
        // After searching face, a single entry is left, and its specimen draws the steve texture.
        assertTrue(frame(output, 2).contains("gui: texture minecraft:textures/entity/player/wide/steve.png"), output);
    }

    @Test
    void explorerOpensOnJoinWithAutopen() throws Exception {
        String output = start("tick\nframe\njoin\ntick\nframe\nquit\n", "-Drenderlib.demo=true", "-Drenderlib.demo.autopen=true");
        assertEquals(0, rows(frame(output, 1)), output);
        assertEquals(21, rows(frame(output, 2)), output);
    }
}
