package com.lannonia.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.StartTest;
import org.junit.jupiter.api.Test;

/** The start drives a client tick, a HUD frame and a level frame through the Fabric events to a mod (StartProbe). */
class StartEventsTest {
    @Test
    void oneTickThenOneFrameReachTheModsHudAndLevelHooks() throws Exception {
        String output = StartTest.startWithProbe(StartProbe.class, "join\ntick\nframe\nquit\n");
        String frame = output.substring(output.indexOf("frame 1:"));
        // One tick makes the HUD bar 10 wide; the level frame submits the probe's box (12 triangles).
        assertTrue(frame.contains("gui: fill 0,0 10x5 #ffff0000"), output);
        assertTrue(frame.matches("(?s).*world: geometry \\S+ 36 vertices.*"), output);
    }
}
