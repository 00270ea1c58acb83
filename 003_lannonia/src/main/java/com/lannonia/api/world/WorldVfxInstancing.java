/*
 * Decides which consecutive mesh draw commands can share one GPU-instanced draw, and packs their
 * per-instance data into one fixed-layout byte block. candidate filters single commands, and
 * compatible compares a follower against a run's first command. adjacent uses both to grow a run
 * of at most MAX_INSTANCES commands from a start index, and data then serializes that run relative
 * to a camera origin. meshPaint is the paint used for batching: solid paints collapse to white, so
 * their colors can differ per instance through the serialized slots. retainedKey identifies runs
 * whose commands all come from one InstanceBatch3D with nonzero handles.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/// Shared batching rules and serializer for the GPU-instanced immediate-mesh path.
final class WorldVfxInstancing {
    static final int MAX_INSTANCES = 64;
    /**
     * Block layout: a 16-byte header whose first int is the instance count, then per-instance
     * arrays sized for 64 instances. Model matrices start at 16 and normal matrices at 4112, at 64
     * bytes (16 floats) each. Then come 16-byte four-float slots: material color at 8208, instance
     * color at 9232, draw values at 10256 and vertex paint at 11280, for 12304 bytes in total.
     */
    static final int MODEL_OFFSET = Integer.BYTES * 4;
    static final int NORMAL_OFFSET = MODEL_OFFSET + MAX_INSTANCES * 64;
    static final int MATERIAL_OFFSET = NORMAL_OFFSET + MAX_INSTANCES * 64;
    static final int COLOR_OFFSET = MATERIAL_OFFSET + MAX_INSTANCES * 16;
    static final int DRAW_OFFSET = COLOR_OFFSET + MAX_INSTANCES * 16;
    static final int PAINT_OFFSET = DRAW_OFFSET + MAX_INSTANCES * 16;
    static final int BLOCK_BYTES = PAINT_OFFSET + MAX_INSTANCES * 16;
    /**
     * One direct native-order buffer per thread, reused by every data call on that thread, so a
     * returned buffer is overwritten by the next call there.
     */
    private static final ThreadLocal<ByteBuffer> DATA = ThreadLocal.withInitial(
        () -> ByteBuffer.allocateDirect(BLOCK_BYTES).order(ByteOrder.nativeOrder())
    );

    private WorldVfxInstancing() {
    }

    /**
     * Only VFX materials that are not translucent, not front-culled and use neither advanced
     * decals nor soft particles qualify.
     */
    static boolean candidate(WorldDrawCommand.Mesh command) {
        return command.material().vfx() != null
            && command.material().cullMode() != WorldCullMode.FRONT
            && !command.advancedDecal()
            && !command.softParticle()
            && !WorldRenderOrder.translucent(command.material(), command.effects());
    }

    static boolean compatible(WorldDrawCommand.Mesh first, WorldDrawCommand.Mesh next) {
        // The mesh is compared by identity, as is the VFX graph below; paints are compared through
        // meshPaint, so two solid paints of different colors still match.
        if (!candidate(first) || !candidate(next) || first.mesh() != next.mesh()) return false;
        return first.material().vfx() == next.material().vfx()
            && first.material().depthMode() == next.material().depthMode()
            && first.material().blendMode() == next.material().blendMode()
            && first.material().cullMode() == next.material().cullMode()
            && first.material().lighting() == next.material().lighting()
            && first.material().renderOrder() == next.material().renderOrder()
            && Objects.equals(first.material().texture(), next.material().texture())
            && meshPaint(first.material().paint()).equals(meshPaint(next.material().paint()))
            && first.effects().effects().equals(next.effects().effects());
    }

    static List<WorldDrawCommand.Mesh> adjacent(List<WorldDrawCommand> commands, int start) {
        // A start that is not a candidate mesh yields an empty list, not a run of one.
        if (!(commands.get(start) instanceof WorldDrawCommand.Mesh first) || !candidate(first)) return List.of();
        var run = new ArrayList<WorldDrawCommand.Mesh>();
        run.add(first);
        for (int index = start + 1; index < commands.size() && run.size() < MAX_INSTANCES; index++) {
            // Each follower is compared against first, not its predecessor; the run ends at the
            // first mismatch and never skips commands, so draw order is kept.
            if (!(commands.get(index) instanceof WorldDrawCommand.Mesh next) || !compatible(first, next)) break;
            run.add(next);
        }
        return run;
    }

    static WorldPaint meshPaint(WorldPaint paint) {
        // A solid paint's base color and factors are dropped here because data writes them per
        // instance, as material color and vertexPaint; a gradient paint keeps its gradient and
        // factors with a white base.
        return solid(paint) ? WorldPaint.solid(RenderColor.WHITE)
            : new WorldPaint(RenderColor.WHITE, paint.gradient(), paint.factors());
    }

    private static boolean solid(WorldPaint paint) {
        // Recursive: a paint is solid only when it and every nested factor paint have no gradient.
        return paint.gradient() == null && paint.factors().stream().allMatch(WorldVfxInstancing::solid);
    }

    private static RenderColor vertexPaint(WorldPaint paint) {
        // For solid paint the factors are sampled once at the origin over a white base, giving a
        // constant per-instance tint; gradient paints get white here because their factors stay in
        // meshPaint.
        return solid(paint) ? new WorldPaint(RenderColor.WHITE, null, paint.factors()).sample(Vec3.ZERO)
            : RenderColor.WHITE;
    }

    static ByteBuffer data(List<WorldDrawCommand.Mesh> commands, Vec3 origin) {
        if (commands.isEmpty() || commands.size() > MAX_INSTANCES) {
            throw new IllegalArgumentException("GPU instance batch requires 1..64 mesh instances");
        }
        var data = DATA.get();
        data.clear();
        // Zeroing the whole block with absolute puts clears slots left by a larger earlier batch
        // on this thread, as well as the three unused header ints; the position stays 0.
        for (int offset = 0; offset < BLOCK_BYTES; offset += Integer.BYTES) data.putInt(offset, 0);
        data.putInt(0, commands.size());
        for (int index = 0; index < commands.size(); index++) {
            var command = commands.get(index);
            WorldVfxBackend.cameraRelativeWorldMatrix(command.transform(), origin)
                .get(MODEL_OFFSET + index * 64, data);
            WorldVfxBackend.normalWorldMatrix(command.transform()).get(NORMAL_OFFSET + index * 64, data);
            color(data, MATERIAL_OFFSET + index * 16, command.material().paint().color());
            color(data, COLOR_OFFSET + index * 16, command.instanceColor());
            color(data, PAINT_OFFSET + index * 16, vertexPaint(command.material().paint()));
            int draw = DRAW_OFFSET + index * 16;
            data.putFloat(draw, command.material().opacity());
            // The draw slot holds opacity, camera distance (the square root of distanceSquared),
            // packed light and instance effect as floats; for example, instance 2 writes at 10256
            // + 32 = 10288.
            data.putFloat(draw + Float.BYTES, (float) Math.sqrt(command.distanceSquared()));
            data.putFloat(draw + Float.BYTES * 2, command.packedLight());
            data.putFloat(draw + Float.BYTES * 3, command.instanceEffect());
        }
        return data;
    }

    /// Resolves retained slots only when every ordered command belongs to one instance batch.
    static Key retainedKey(List<WorldDrawCommand.Mesh> commands) {
        // getFirst throws on an empty list. The result is null unless the first owner is an
        // InstanceBatch3D, every command shares that owner by identity and no handle is 0; handles
        // keep command order, so the same instances in another order give a different key.
        var first = commands.getFirst();
        if (!(first.owner() instanceof InstanceBatch3D) || first.instanceHandle() == 0L) return null;
        var handles = new ArrayList<Long>(commands.size());
        for (var command : commands) {
            if (command.owner() != first.owner() || command.instanceHandle() == 0L) return null;
            handles.add(command.instanceHandle());
        }
        return new Key(first.owner(), first.mesh(), List.copyOf(handles));
    }

    private static void color(ByteBuffer data, int offset, RenderColor color) {
        // Channels in 0..255 become floats in 0..1 in RGBA order; for example, 128 gives about
        // 0.502.
        data.putFloat(offset, color.red() / 255.0f)
            .putFloat(offset + Float.BYTES, color.green() / 255.0f)
            .putFloat(offset + Float.BYTES * 2, color.blue() / 255.0f)
            .putFloat(offset + Float.BYTES * 3, color.alpha() / 255.0f);
    }

    /**
     * As a record, two keys are equal when owner, mesh and the ordered handle list are equal.
     */
    record Key(WorldObject<?> owner, WorldMesh mesh, List<Long> handles) {
    }
}
