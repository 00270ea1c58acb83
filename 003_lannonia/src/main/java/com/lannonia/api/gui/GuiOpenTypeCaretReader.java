/*
 * Reads a glyph's ligature caret positions by calling HarfBuzz's hb_ot_layout_get_ligature_carets
 * through its native address. The result is scaled, made non-negative and sorted ascending, and is
 * empty when the symbol lookup gave no address.
 */
package com.lannonia.api.gui;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.harfbuzz.HarfBuzz;

final class GuiOpenTypeCaretReader {
    /**
     * Looked up once at class load; 0 means the loaded library has no such symbol.
     */
    private static final long FUNCTION = HarfBuzz.getLibrary().getFunctionAddress("hb_ot_layout_get_ligature_carets");
    private static final int MAX_CARETS = 64;

    private GuiOpenTypeCaretReader() {}

    static List<Float> read(long font, int direction, int glyph, float scale) {
        if (FUNCTION == 0L) return List.of();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // count holds the buffer capacity on input and the number of carets on output
            IntBuffer count = stack.ints(MAX_CARETS), values = stack.mallocInt(MAX_CARETS);
            // Arguments follow the C signature: font, direction, glyph, start offset 0, the in/out
            // count pointer and the caret array; stack memory ends with the try block, so values
            // are copied out before it closes.
            JNI.invokePPPI(font, direction, glyph, 0, MemoryUtil.memAddress(count), MemoryUtil.memAddress(values), FUNCTION);
            ArrayList<Float> carets = new ArrayList<>(Math.min(MAX_CARETS, count.get(0)));
            // The count is clamped to the buffer size; abs turns negative positions positive
            // before sorting.
            for (int i = 0; i < Math.min(MAX_CARETS, count.get(0)); ++i) carets.add(Math.abs(values.get(i) * scale));
            carets.sort(Float::compare);
            return List.copyOf(carets);
        }
    }
}
