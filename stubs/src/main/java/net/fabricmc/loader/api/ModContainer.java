// Stand-in for Fabric Loader's mod container: a mod read from a fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final String id;
    private final JsonObject metadata;

    ModContainer(String id, JsonObject metadata) {
        this.id = id;
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public ModMetadata getMetadata() {
        return () -> id;
    }

    public JsonObject metadata() {
        return metadata;
    }
}
