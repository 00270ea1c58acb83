// Stand-in for Fabric Loader's mod metadata (the host's part, not render-lib's): what a fabric.mod.json declares.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
