// Stand-in for Fabric Loader's class loader (the host's part, not render-lib's): defines the game's classes
// (net.minecraft.*, com.mojang.*), the Fabric API stand-ins and the mods' classes (those of each classpath entry that
// holds a fabric.mod.json) after handing their bytes to Mixin's transformer, so the mods' mixins apply as those
// classes load. Everything else comes from the parent.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class HostClassLoader extends ClassLoader {
    private static final List<String> DEFINED_HERE = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "com.lannonia.");
    private static HostClassLoader instance;

    private final URLClassLoader mods;

    static {
        registerAsParallelCapable();
    }

    private HostClassLoader(ClassLoader parent) throws IOException {
        super("host", parent);
        List<URL> roots = new ArrayList<>();
        for (URL file : Collections.list(parent.getResources("fabric.mod.json"))) {
            roots.add(URI.create(file.toString().replace("fabric.mod.json", "")).toURL());
        }
        mods = new URLClassLoader(roots.toArray(URL[]::new), null);
    }

    public static synchronized HostClassLoader instance() {
        return instance;
    }

    /**
     * Boots Mixin with the stand-in service, adds every mixin config the mods' fabric.mod.json files name and makes
     * the class loader (once), as the host does before the game starts.
     */
    public static synchronized HostClassLoader prepare() throws ReflectiveOperationException, IOException {
        if (instance != null) return instance;
        System.setProperty("mixin.bootstrapService", HostMixinServiceBootstrap.class.getName());
        System.setProperty("mixin.service", HostMixinService.class.getName());
        instance = new HostClassLoader(HostClassLoader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(instance);
        MixinBootstrap.init();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            JsonArray configs = mod.metadata().getAsJsonArray("mixins");
            if (configs == null) continue;
            for (JsonElement config : configs) {
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return instance;
    }

    /** Runs {@code mainClass.main(args)} as loaded by this class loader. */
    public static void launch(String mainClass, String[] args) throws Throwable {
        try {
            Class.forName(mainClass, true, prepare()).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static byte[] originalBytes(String name) throws ClassNotFoundException {
        try (InputStream in = HostClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (DEFINED_HERE.stream().noneMatch(name::startsWith) && mods.findResource(name.replace('.', '/') + ".class") == null) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = HostMixinService.transformer().transformClassBytes(name, name, originalBytes(name));
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
