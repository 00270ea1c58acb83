// Stand-in for Fabric API's level render events (the host's part, not render-lib's): the start fires them in this
// order for every frame drawn while a level exists.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/**
 * Six level render events, each an Event whose invoker calls its listeners in registration order.
 * The extraction event hands over the extraction context, and the other five hand over the render
 * context.
 */
public final class LevelRenderEvents {
    public static final Event<EndExtraction> END_EXTRACTION = new Event<>(listeners -> context -> {
        for (EndExtraction listener : listeners) listener.endExtraction(context);
    });
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(listeners -> context -> {
        for (CollectSubmits listener : listeners) listener.collectSubmits(context);
    });
    public static final Event<AfterSolidFeatures> AFTER_SOLID_FEATURES = new Event<>(listeners -> context -> {
        for (AfterSolidFeatures listener : listeners) listener.afterSolidFeatures(context);
    });
    public static final Event<BeforeTranslucentTerrain> BEFORE_TRANSLUCENT_TERRAIN = new Event<>(listeners -> context -> {
        for (BeforeTranslucentTerrain listener : listeners) listener.beforeTranslucentTerrain(context);
    });
    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = new Event<>(listeners -> context -> {
        for (AfterTranslucentTerrain listener : listeners) listener.afterTranslucentTerrain(context);
    });
    public static final Event<EndMain> END_MAIN = new Event<>(listeners -> context -> {
        for (EndMain listener : listeners) listener.endMain(context);
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(LevelExtractionContext context);
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterSolidFeatures {
        void afterSolidFeatures(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeTranslucentTerrain {
        void beforeTranslucentTerrain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucentTerrain {
        void afterTranslucentTerrain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
