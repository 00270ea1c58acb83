// Stand-in for Minecraft's formatted character sink (the host's part, not render-lib's): takes one styled code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
