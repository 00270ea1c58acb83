// Stand-in for Minecraft's key binding (the host's part, not render-lib's): name, key, category, pressed state
// and a click count; every mapping made is kept in a registry so the start can press keys by key code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final Category category;
    private boolean pressed;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** Presses (down) or releases (up) every mapping bound to the key code, as the game's key handler does. */
    public static void click(int keyCode, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode) {
                mapping.setDown(down);
            }
        }
    }

    public InputConstants.Key getDefaultKey() {
        return type.getOrCreate(keyCode);
    }

    private void setDown(boolean down) {
        if (down && !pressed) {
            clickCount++;
        }
        pressed = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
