/*
 * Talks to the Iris shader mod only through reflection, so this code loads and runs whether or not
 * Iris is installed. Each method looks up its class without initializing it, then calls the
 * method. Lookup, access, invocation and linkage failures become a plain result instead of an
 * exception.
 */
package com.lannonia.api.world.compat;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.InvocationTargetException;

public final class IrisInteropAdapter {
    private IrisInteropAdapter() {}

    public static Status probe() {
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi",
                    false, IrisInteropAdapter.class.getClassLoader());
            Object api = apiClass.getMethod("getInstance").invoke(null);
            boolean active = (Boolean) apiClass.getMethod("isShaderPackInUse").invoke(api);
            return new Status(true, active, null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                 | InvocationTargetException | LinkageError ex) {
            // A failed probe reports both flags as false and gives the exception's simple name and
            // message as the reason; a successful one leaves the reason null.
            return new Status(false, false, ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Reflectively asks Iris to copy its pipeline settings from {@code source} to {@code target}.
     * Returns false when Iris or the method is not available.
     */
    public static boolean copyPipeline(RenderPipeline source, RenderPipeline target) {
        try {
            Class<?> pipelines = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines",
                    false, IrisInteropAdapter.class.getClassLoader());
            // The method is matched by its exact two RenderPipeline parameters and invoked
            // statically with a null receiver.
            pipelines.getMethod("copyPipeline", RenderPipeline.class, RenderPipeline.class)
                    .invoke(null, source, target);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                 | InvocationTargetException | LinkageError ex) {
            return false;
        }
    }

    public record Status(boolean apiAvailable, boolean shaderPackActive, String failureReason) {}
}
