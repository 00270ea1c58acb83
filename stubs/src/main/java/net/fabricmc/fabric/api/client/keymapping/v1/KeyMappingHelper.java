// Stand-in for Fabric API's key mapping helper (the host's part, not render-lib's): a mod's key mapping joins the
// game's key mappings (the stand-in KeyMapping keeps every mapping made), which the start's `key` action presses.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }

    /** The stand-in has no controls screen to rebind keys, so a mapping stays bound to its default key. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getDefaultKey();
    }
}
