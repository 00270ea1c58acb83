// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath, answers isModLoaded and
// getEntrypoints from them (each entrypoint object made once, when first asked for), and places the config
// folder where -Dfabric.configDir points (default ./run/config).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * Only ids from fabric.mod.json files count as loaded here, while Fabric Loader also reports
 * built-in ones such as minecraft and java. Each entrypoint value is taken as a class name made
 * with its no-argument constructor, and any adapter is ignored; Fabric's default adapter also
 * accepts Class::field and Class::method forms. A failed creation throws IllegalStateException,
 * not Fabric's EntrypointException.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final ClassLoader classLoader;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, Object> entrypointObjects = new LinkedHashMap<>();

    private FabricLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        try {
            Enumeration<URL> files = classLoader.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    mods.putIfAbsent(id, new ModContainer(id, json));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            instance = new FabricLoader(loader != null ? loader : FabricLoader.class.getClassLoader());
        }
        return instance;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "run/config")).toAbsolutePath();
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (EntrypointContainer<T> container : getEntrypointContainers(key, type)) {
            result.add(container.getEntrypoint());
        }
        return result;
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> result = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            JsonObject entrypoints = mod.metadata().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement element : entrypoints.getAsJsonArray(key)) {
                String name = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
                result.add(new EntrypointContainer<>() {
                    @Override
                    public T getEntrypoint() {
                        synchronized (entrypointObjects) {
                            return type.cast(entrypointObjects.computeIfAbsent(name, FabricLoader.this::create));
                        }
                    }

                    @Override
                    public String getDefinition() {
                        return name;
                    }

                    @Override
                    public ModContainer getProvider() {
                        return mod;
                    }
                });
            }
        }
        return result;
    }

    private Object create(String className) {
        try {
            return Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }
}
