/*
 * Collects paint commands in call order. Each public method builds a command, whose constructor
 * checks the arguments, and passes it to add, which charges a fixed 96-byte estimate and refuses
 * to grow past a command count or byte budget.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.GuiRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/// Records bounded paint commands.
public final class GuiPaintRecorder {
    public static final int MAX_COMMANDS = 65_536;
    public static final int MAX_COMMAND_BYTES = 8 * 1024 * 1024;
    private static final int ESTIMATED_COMMAND_BYTES = 96;

    private final List<GuiPaintCommand> commands = new ArrayList<>();
    private int estimatedBytes;

    public void fill(GuiRect bounds, RenderColor color) {
        add(new GuiPaintCommand.Fill(bounds, color));
    }

    public void box(GuiRect bounds, RenderColor color, float cornerRadius) {
        add(new GuiPaintCommand.Box(bounds, color, cornerRadius));
    }

    public void image(GuiRect bounds, GuiImage image, float opacity) {
        add(new GuiPaintCommand.Image(bounds, image, opacity));
    }

    public List<GuiPaintCommand> commands() {
        // Returns an unmodifiable snapshot, so commands recorded later do not appear in it.
        return List.copyOf(this.commands);
    }

    public int estimatedBytes() {
        return this.estimatedBytes;
    }

    private void add(GuiPaintCommand command) {
        Objects.requireNonNull(command, "command");
        // The limit is checked before appending, so a rejected call leaves the list and the byte
        // total unchanged. At 96 bytes each, 65,536 commands reach 6 MiB, so the count bound is
        // met before the 8 MiB bound.
        if (this.commands.size() >= MAX_COMMANDS || this.estimatedBytes + ESTIMATED_COMMAND_BYTES > MAX_COMMAND_BYTES) {
            throw new GuiPaintWorkletLimitException("Paint worklet exceeded 65,536 commands or 8 MiB");
        }
        this.commands.add(command);
        this.estimatedBytes += ESTIMATED_COMMAND_BYTES;
    }
}
