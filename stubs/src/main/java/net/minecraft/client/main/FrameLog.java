// Stand-in support for the host (not render-lib's): the stand-in renderer, GUI and game write here what the mod
// asked of them (GUI fills, text, textures, world submits, container clicks, chat), and the start prints it.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

public final class FrameLog {
    private static final List<String> ENTRIES = new ArrayList<>();

    private FrameLog() {
    }

    /** Records one thing the mod asked of the host, e.g. record("gui", "fill 0,0 10x10 #ff000000"). */
    public static synchronized void record(String category, String text) {
        ENTRIES.add(category + ": " + text);
    }

    /** Everything recorded since the last drain, oldest first. */
    public static synchronized List<String> drain() {
        List<String> copy = new ArrayList<>(ENTRIES);
        ENTRIES.clear();
        return copy;
    }
}
