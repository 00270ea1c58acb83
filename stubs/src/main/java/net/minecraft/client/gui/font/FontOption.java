// Stand-in for Minecraft's font options (the host's part, not render-lib's): the switches a glyph provider can be limited to
// (none are needed here), and the filter that decides.
package net.minecraft.client.gui.font;

import java.util.Set;

public enum FontOption {
    ;

    public static final class Filter {
        /** Lets a provider through whatever options are set. */
        public static final Filter ALWAYS_PASS = new Filter();

        private Filter() {
        }

        public boolean apply(Set<FontOption> options) {
            return true;
        }
    }
}
