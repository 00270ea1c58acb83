/*
 * Stores HUD placements per mod id as a pretty-printed JSON object that maps each element key to
 * x, y, scale, text opacity and content opacity. load and save both find their file through
 * fileFor, which uses the test override directory when set, else a folder under the Fabric config
 * directory, else a relative build path. load answers an empty map when the file is missing, the
 * root is not an object, or reading fails, and save deletes the file when given no placements. The
 * test hooks set a static directory that every later call uses until it is cleared.
 */
package com.lannonia.api.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonia.Renderlib;
import com.lannonia.api.HudPlacement;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class HudLayoutStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * When non-null, this replaces the config directory for every load and save.
     */
    private static Path overrideBaseDir;

    private HudLayoutStorage() {
    }

    static Map<String, HudPlacement> load(String modId) {
        Path file = fileFor(modId);
        // A missing file yields the same unmodifiable empty map as a failed read.
        if (!Files.exists(file)) {
            return Map.of();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!(root instanceof JsonObject object)) {
                return Map.of();
            }

            // LinkedHashMap keeps the key order of the file.
            Map<String, HudPlacement> placements = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // A key whose value is not an object is skipped while the rest still load.
                if (!(entry.getValue() instanceof JsonObject placement)) {
                    continue;
                }
                // x falls back to offsetX and then to 0; a non-numeric value throws, and the catch
                // below then drops every placement in the file.
                float x = placement.has("x")
                        ? placement.get("x").getAsFloat()
                        : placement.has("offsetX") ? placement.get("offsetX").getAsFloat() : 0f;
                float y = placement.has("y")
                        ? placement.get("y").getAsFloat()
                        : placement.has("offsetY") ? placement.get("offsetY").getAsFloat() : 0f;
                // Absent scale and opacities default to 1.
                float scale = placement.has("scale") ? placement.get("scale").getAsFloat() : 1f;
                float textOpacity = placement.has("textOpacity") ? placement.get("textOpacity").getAsFloat() : 1f;
                float contentOpacity = placement.has("contentOpacity") ? placement.get("contentOpacity").getAsFloat() : 1f;
                placements.put(entry.getKey(), new HudPlacement(x, y, scale, textOpacity, contentOpacity));
            }
            return placements;
        } catch (Exception exception) {
            Renderlib.LOGGER.warn("Failed to load HUD layout placements for {}", modId, exception);
            return Map.of();
        }
    }

    static void save(String modId, Map<String, HudPlacement> placements) {
        Path file = fileFor(modId);
        try {
            // An empty map removes the file, so a later load again returns an empty map.
            if (placements.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }

            // Only the x and y keys are written, never offsetX or offsetY.
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            for (Map.Entry<String, HudPlacement> entry : placements.entrySet()) {
                HudPlacement placement = entry.getValue();
                JsonObject placementJson = new JsonObject();
                placementJson.addProperty("x", placement.x());
                placementJson.addProperty("y", placement.y());
                placementJson.addProperty("scale", placement.scale());
                placementJson.addProperty("textOpacity", placement.textOpacity());
                placementJson.addProperty("contentOpacity", placement.contentOpacity());
                root.add(entry.getKey(), placementJson);
            }
            // Opening the writer this way replaces any earlier file contents.
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            Renderlib.LOGGER.warn("Failed to save HUD layout placements for {}", modId, exception);
        }
    }

    public static void overrideBaseDirForTests(Path overrideBaseDir) {
        HudLayoutStorage.overrideBaseDir = overrideBaseDir;
    }

    public static void clearOverrideBaseDirForTests() {
        HudLayoutStorage.overrideBaseDir = null;
    }

    public static Path fileForTests(String modId) {
        return fileFor(modId);
    }

    private static Path fileFor(String modId) {
        return baseDir().resolve(sanitize(modId) + ".json");
    }

    private static Path baseDir() {
        if (overrideBaseDir != null) {
            return overrideBaseDir;
        }
        try {
            // Placements live in render-lib/hud-layouts under the config directory, and any
            // failure of the lookup falls through to the build path.
            Path configDir = FabricLoader.getInstance().getConfigDir();
            if (configDir != null) {
                return configDir.resolve("render-lib").resolve("hud-layouts");
            }
        } catch (Exception ignored) {
        }
        // This path is relative, so it resolves against the process working directory.
        return Path.of("build", "tmp", "hud-layouts");
    }

    private static String sanitize(String modId) {
        // Each character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my mod/x" maps to "my_mod_x" and cannot add path segments, though "a b"
        // and "a/b" share one file.
        return modId.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

}
