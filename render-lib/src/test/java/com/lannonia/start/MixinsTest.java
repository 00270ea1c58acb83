package com.lannonia.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.fabricmc.loader.impl.launch.HostMixinService;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/** The mixins of render-lib.mixins.json, applied as the start applies them: through the host's class loader. */
class MixinsTest {
    @Test
    void everyMixinOfTheConfigAppliesToItsTarget() throws Exception {
        Set<String> listed = new TreeSet<>();
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/render-lib.mixins.json"), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("client").forEach(name -> listed.add("render-lib.mixins.json:" + name.getAsString()));
        }
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader loader = HostClassLoader.prepare();
            Set<Config> configs = Set.copyOf(Mixins.getConfigs());
            // The first class through the transformer makes Mixin read the configs and find their targets.
            Class.forName("net.minecraft.client.main.FrameLog", false, loader);
            for (Config config : configs) {
                for (String target : config.getConfig().getTargets()) {
                    Class.forName(target, false, loader);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        Set<String> applied = new TreeSet<>();
        // Mixin names an applied mixin "<config>:<name> from mod ...".
        HostMixinService.applied().forEach(mixin -> applied.add(mixin.split(" ")[0]));
        assertEquals(listed, applied);
    }
}
