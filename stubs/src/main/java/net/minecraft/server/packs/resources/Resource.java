// Stand-in for Minecraft's resource (the host's part, not render-lib's): one asset file found on the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL location;

    public Resource(URL location) {
        this.location = location;
    }

    public InputStream open() throws IOException {
        return location.openStream();
    }
}
