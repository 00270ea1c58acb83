package com.lannonia.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.StartTest;
import org.junit.jupiter.api.Test;

/** Screen init and render reach ScreenInjectionRuntime through ScreenMixin, applied by the start (ScreenProbe). */
class ScreenMixinTest {
    @Test
    void openingAndDrawingAScreenReachItsExtension() throws Exception {
        String output = StartTest.startWithProbe(ScreenProbe.class, "join\nopen chat\nframe\nquit\n");
        int frame = output.indexOf("frame 1:");
        int attached = output.indexOf("probe: attached to Chat");
        // The init hook attaches the extension before any frame; the render hook draws its box in the frame.
        assertTrue(attached >= 0 && attached < frame, output);
        assertTrue(output.substring(frame).contains("draw: render-lib:pipeline/gui_rounded"), output);
    }
}
