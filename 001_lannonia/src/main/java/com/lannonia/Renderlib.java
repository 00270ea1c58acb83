/*
 * Mod entry point that holds the shared mod id and logger, builds identifiers in the mod's
 * namespace, and logs one line when the loader initializes the mod.
 */
package com.lannonia;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Renderlib implements ModInitializer {
    public static final String MOD_ID = "render-lib";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Mod id is root constant; callers append path without repeating namespace. */
    public static Identifier id(String path) {
        // For example, id("hud") parses "render-lib:hud".
        return Identifier.parse(MOD_ID + ":" + path);
    }

    @Override
    public void onInitialize() {
        LOGGER.info("Initialized {}", MOD_ID);
    }
}
