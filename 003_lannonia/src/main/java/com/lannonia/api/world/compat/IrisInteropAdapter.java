/*
 * Talks to the Iris shader mod only through reflection, so this code loads and runs whether or not
 * Iris is installed. probe reports whether the Iris API resolves and whether a shader pack is in
 * use. The copy methods call Iris pipeline helpers and return a boolean instead of throwing.
 * copyUnlitEntityPipeline first builds and registers one shared alias pipeline, which is kept in a
 * static field guarded by the class lock.
 */
package com.lannonia.api.world.compat;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class IrisInteropAdapter {
    /**
     * Built and assigned at most once, then reused; it is read and written only inside the
     * synchronized method, so two concurrent first calls cannot register two aliases.
     */
    private static RenderPipeline unlitEntityAlias;

    private IrisInteropAdapter() {
    }

    public static Status probe() {
        try {
            // Passing false for initialize looks the class up without running its static
            // initializer; if Iris is absent, ClassNotFoundException goes to the catch and yields
            // an unavailable status.
            Class<?> irisApi = Class.forName(
                "net.irisshaders.iris.api.v0.IrisApi",
                false,
                IrisInteropAdapter.class.getClassLoader()
            );
            Object instance = irisApi.getMethod("getInstance").invoke(null);
            boolean shaderPackActive = (Boolean)irisApi
                .getMethod("isShaderPackInUse")
                .invoke(instance);
            return new Status(true, shaderPackActive, null);
        } catch (
            ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | LinkageError error
        ) {
            // Errors thrown inside Iris arrive wrapped as InvocationTargetException, so they are
            // reported here as well, as the exception's simple name followed by its message.
            return new Status(
                false,
                false,
                error.getClass().getSimpleName() + ": " + error.getMessage()
            );
        }
    }

    public static boolean copyPipeline(RenderPipeline source, RenderPipeline target) {
        try {
            Class<?> copyHelper = Class.forName(
                "net.irisshaders.iris.pipeline.IrisPipelines",
                false,
                IrisInteropAdapter.class.getClassLoader()
            );
            // The helper method is static, so invoke gets a null receiver.
            copyHelper
                .getMethod("copyPipeline", RenderPipeline.class, RenderPipeline.class)
                .invoke(null, source, target);
            return true;
        } catch (
            ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | LinkageError error
        ) {
            // False means the copy did not complete; the caller gets no cause.
            return false;
        }
    }

    public static synchronized boolean copyUnlitEntityPipeline(RenderPipeline target) {
        try {
            ClassLoader loader = IrisInteropAdapter.class.getClassLoader();
            Class<?> copyHelper = Class.forName(
                "net.irisshaders.iris.pipeline.IrisPipelines",
                false,
                loader
            );
            Class<?> shaderKey = Class.forName(
                "net.irisshaders.iris.pipeline.programs.ShaderKey",
                false,
                loader
            );

            // Both methods are resolved before the alias is built, so a missing method fails
            // before any state changes.
            var assignPipeline = copyHelper.getMethod(
                "assignPipeline",
                RenderPipeline.class,
                shaderKey
            );
            var copyPipeline = copyHelper.getMethod(
                "copyPipeline",
                RenderPipeline.class,
                RenderPipeline.class
            );

            if (unlitEntityAlias == null) {
                // Alias pipeline that Iris renders with its solid-bright entity shader
                RenderPipeline emissiveEntityAlias = RenderPipeline.builder(
                        RenderPipelines.ENTITY_EMISSIVE_SNIPPET
                    )
                    .withLocation(
                        Identifier.fromNamespaceAndPath(
                            "render-lib",
                            "pipeline/iris_unlit_entity_alias"
                        )
                    )
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withSampler("Sampler1")
                    .build();
                // The field is set only after registration succeeds; if assignPipeline throws, the
                // field stays null and the next call builds and assigns a new alias.
                assignPipeline.invoke(
                    null,
                    emissiveEntityAlias,
                    shaderKey
                        .getField("ENTITIES_SOLID_BRIGHT")
                        .get(null)
                );
                unlitEntityAlias = emissiveEntityAlias;
            }

            // Both copies run on every call, even when the alias already existed: first from
            // ENTITY_TRANSLUCENT, then from the alias, onto the same target.
            copyPipeline.invoke(null, RenderPipelines.ENTITY_TRANSLUCENT, target);
            copyPipeline.invoke(null, unlitEntityAlias, target);
            return true;
        } catch (
            ClassNotFoundException
                | NoSuchMethodException
                | NoSuchFieldException
                | IllegalAccessException
                | InvocationTargetException
                | LinkageError error
        ) {
            return false;
        }
    }

    /**
     * probe fills failureReason only when apiAvailable is false, and in that case shaderPackActive
     * is also false.
     */
    public record Status(
        boolean apiAvailable,
        boolean shaderPackActive,
        String failureReason
    ) {
    }
}
