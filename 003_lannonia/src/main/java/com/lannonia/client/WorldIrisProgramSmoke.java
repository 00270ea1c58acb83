/*
 * Captures a snapshot of Iris shader state and uses it to predict the pixel colors that smoke
 * tests should see. The snapshot is built from system properties, the IrisInteropAdapter probe and
 * reflective reads of Iris config, pack, error and pipeline state, collected into an ordered map.
 * The two color oracles pass that map to authoredCompositeActive. Unless every recorded field
 * matches the authored pack running on the Iris rendering pipeline with no errors, they return the
 * source color unchanged.
 */
package com.lannonia.client;

import com.lannonia.Renderlib;
import com.lannonia.api.world.compat.IrisInteropAdapter;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Smoke evidence for the Iris program pipeline and the deterministic Package A reference. */
final class WorldIrisProgramSmoke {
    private WorldIrisProgramSmoke() {
    }

    /** Oracle for the authored fragment composite: grade, then tint. */
    static int packageAExpectedColor(int sourceArgb, Map<String, Object> irisProgram) {
        // When the composite is inactive the input passes through, so any color is accepted in
        // that case.
        if (!authoredCompositeActive(irisProgram)) return sourceArgb;
        return switch (sourceArgb) {
            case 0xff0000ff -> 0xff0604ff;
            case 0xff00ff00 -> 0xff06f30d;
            case 0xffff0000 -> 0xffe7040d;
            case 0xff00ffff -> 0xff06f3ff;
            // Only the four pinned inputs have references; any other color throws instead of being
            // computed.
            default -> throw new IllegalArgumentException(
                    "Unpinned Package A composite reference: " + Integer.toHexString(sourceArgb));
        };
    }

    /** Oracle for block and terrain draws carrying the authored fragment shader's opaque color path. */
    static int opaqueGeometryExpectedColor(int sourceArgb, Map<String, Object> irisProgram) {
        // The alpha check comes before the activity check, so a non-opaque input throws even when
        // the composite is inactive.
        if ((sourceArgb >>> 24) != 0xff) {
            throw new IllegalArgumentException(
                    "Opaque geometry reference requires alpha 255: " + Integer.toHexString(sourceArgb));
        }
        if (!authoredCompositeActive(irisProgram)) return sourceArgb;
        // Each channel is graded and tinted on its own, with red, green and blue taking different
        // factors.
        int red = compositeChannel((sourceArgb >>> 16) & 0xff, 0.88, 0.025);
        int green = compositeChannel((sourceArgb >>> 8) & 0xff, 0.94, 0.015);
        int blue = compositeChannel(sourceArgb & 0xff, 1.0, 0.05);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Computes source * grade + 255 * tint, clamps it to 0..255 and rounds half up. For example,
     * red 255 gives 224.4 + 6.375 = 230.775, which becomes 231. Blue 255 gives 255 + 12.75, which
     * clamps to 255.
     */
    private static int compositeChannel(int source, double grade, double tint) {
        double toneMapped = source * grade + 255.0 * tint;
        return (int) Math.round(Math.max(0.0, Math.min(255.0, toneMapped)));
    }

    /**
     * A missing key reads as null, so Boolean.TRUE.equals fails and the result is false. This is
     * why the empty map from snapshot, or a map missing keys after a reflective failure, never
     * counts as active.
     */
    private static boolean authoredCompositeActive(Map<String, Object> irisProgram) {
        return Boolean.getBoolean("renderlib.world.smoke.irisPrograms")
                && Boolean.TRUE.equals(irisProgram.get("apiAvailable"))
                && irisProgram.get("apiFailure") == null
                && Boolean.TRUE.equals(irisProgram.get("shaderPackActive"))
                && Boolean.TRUE.equals(irisProgram.get("configuredEnabled"))
                && "renderlib-smoke-authored".equals(irisProgram.get("currentPackName"))
                && "net.irisshaders.iris.pipeline.IrisRenderingPipeline"
                .equals(irisProgram.get("pipelineClass"))
                && Boolean.FALSE.equals(irisProgram.get("fallback"))
                && irisProgram.get("storedError") == null
                && irisProgram.get("inspectionError") == null;
    }

    static Map<String, Object> snapshot() {
        return snapshot(true);
    }

    static Map<String, Object> snapshot(boolean emitLog) {
        // With the smoke property unset, nothing is probed or logged and the returned empty map is
        // immutable.
        if (!Boolean.getBoolean("renderlib.world.smoke.irisPrograms")) return Map.of();
        // LinkedHashMap keeps the keys in insertion order for the logged and serialized evidence.
        var evidence = new LinkedHashMap<String, Object>();
        evidence.put("schemaVersion", 1);
        evidence.put("requestId", System.getProperty("renderlib.world.smoke.irisProgramRequestId", ""));
        evidence.put("profile", System.getProperty("renderlib.world.smoke.profile", ""));
        evidence.put("capturedAt", Instant.now().toString());

        var status = IrisInteropAdapter.probe();
        evidence.put("apiAvailable", status.apiAvailable());
        evidence.put("shaderPackActive", status.shaderPackActive());
        evidence.put("apiFailure", status.failureReason());

        try {
            var loader = WorldIrisProgramSmoke.class.getClassLoader();
            // Classes are looked up without initialization through this class's loader. A missing
            // Iris raises a LinkageError or ReflectiveOperationException, which the catch below
            // records.
            var irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, loader);
            Object api = irisApi.getMethod("getInstance").invoke(null);
            Object config = irisApi.getMethod("getConfig").invoke(api);
            var irisConfig = Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig", false, loader);
            evidence.put("configuredEnabled", irisConfig.getMethod("areShadersEnabled").invoke(config));

            var iris = Class.forName("net.irisshaders.iris.Iris", false, loader);
            evidence.put("currentPackName", iris.getMethod("getCurrentPackName").invoke(null));
            evidence.put("fallback", iris.getMethod("isFallback").invoke(null));
            evidence.put("irisVersion", iris.getMethod("getVersion").invoke(null));
            var storedError = (Optional<?>) iris.getMethod("getStoredError").invoke(null);
            evidence.put("storedError", storedError.map(Object::toString).orElse(null));

            Object manager = iris.getMethod("getPipelineManager").invoke(null);
            var managerClass = Class.forName("net.irisshaders.iris.pipeline.PipelineManager", false, loader);
            var pipeline = (Optional<?>) managerClass.getMethod("getPipeline").invoke(manager);
            evidence.put("pipelineClass", pipeline.map(value -> value.getClass().getName()).orElse(null));
            // Storing an explicit null keeps the key present on success.
            evidence.put("inspectionError", null);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException error) {
            // Reflective calls wrap exceptions thrown inside Iris, so the cause is unwrapped to
            // record the real failure. Keys after the failing step stay absent.
            var failure = error instanceof InvocationTargetException invocation
                    && invocation.getCause() != null
                    ? invocation.getCause() : error;
            evidence.put("inspectionError", failure.toString());
        }
        // Passing false lets a caller capture the evidence without writing a log line.
        if (emitLog) logSnapshot(evidence);
        return evidence;
    }

    /**
     * Entries missing from the map print as null in the log line.
     */
    static void logSnapshot(Map<String, Object> evidence) {
        Renderlib.LOGGER.info(
                "RENDERLIB_IRIS_PROGRAM_SAMPLE request={} profile={} active={} pipeline={} capturedAt={}",
                evidence.get("requestId"), evidence.get("profile"), evidence.get("shaderPackActive"),
                evidence.get("pipelineClass"), evidence.get("capturedAt"));
    }

}
