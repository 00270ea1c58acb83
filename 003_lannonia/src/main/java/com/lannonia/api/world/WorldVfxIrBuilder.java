/*
 * Records a VFX expression graph as a flat list of typed instructions, where each emitted
 * operation gets a fresh register equal to its index in that list. Public methods check operand
 * types, choose a result type and hand off to emit. emit enforces the 128-operation cap, checks
 * that every input Value came from this builder and promotes the instruction to the fragment stage
 * when an input, engine input or sampling op requires it. The current stage, set at construction
 * and through stage(value), is only the starting stage for new instructions. checkpoint and rewind
 * let callers discard a tail of instructions together with the Values that refer to it.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

/// Typed DAG builder for lowered VFX operations.
public final class WorldVfxIrBuilder {
    public enum OpCode {
        CONSTANT, PARAMETER, ENGINE_INPUT, ADD, SUBTRACT, MULTIPLY, DIVIDE, MIN, MAX, CLAMP,
        MIX, SMOOTHSTEP, SIN, COS, FRACT, POW, DOT, CROSS, NORMALIZE, SWIZZLE, NOISE_2D,
        NOISE_3D, TEXTURE_SAMPLE, SCENE_COLOR_SAMPLE, SCENE_DEPTH_SAMPLE
    }

    /**
     * register indexes the builder's instruction list; type is never null.
     */
    public record Value(int register, WorldVfxValueType type) {
        public Value {
            if (register < 0) throw new IllegalArgumentException("register");
            type = Objects.requireNonNull(type, "type");
        }
    }

    /**
     * inputs holds the operand registers. literal and symbol are null unless the opcode uses them:
     * constants, parameters, engine inputs, swizzles and texture samples.
     */
    public record Instruction(
        OpCode opcode,
        WorldVfxStage stage,
        WorldVfxValueType type,
        int output,
        int[] inputs,
        WorldVfxValue literal,
        String symbol
    ) {
        public Instruction {
            opcode = Objects.requireNonNull(opcode, "opcode");
            stage = Objects.requireNonNull(stage, "stage");
            type = Objects.requireNonNull(type, "type");
            // The array is copied on the way in and again in inputs(), so no caller can change a
            // stored instruction's operands; null becomes an empty array.
            inputs = inputs == null ? new int[0] : inputs.clone();
        }

        public int[] inputs() {
            return inputs.clone();
        }
    }

    private final List<Instruction> instructions = new ArrayList<>();
    /**
     * This is an identity map, so a Value record equal to one from this builder but created
     * elsewhere is still rejected by requireOwned.
     */
    private final IdentityHashMap<Value, Boolean> ownedValues = new IdentityHashMap<>();
    private WorldVfxStage stage;
    /**
     * Always equals instructions.size(), because emit increments it once per added instruction and
     * rewind resets both to the same checkpoint; stageOfOwned and emit rely on this to find a
     * Value's instruction by its register.
     */
    private int nextRegister;

    WorldVfxIrBuilder(WorldVfxStage stage) {
        this.stage = Objects.requireNonNull(stage, "stage");
    }

    void stage(WorldVfxStage value) {
        stage = Objects.requireNonNull(value, "value");
    }

    public WorldVfxStage stage() {
        return stage;
    }

    public List<Instruction> instructions() {
        // This is a snapshot copy, so later emits do not appear in it.
        return List.copyOf(instructions);
    }

    List<Instruction> instructionRange(int start) {
        // Returns a live read-only view of the tail from start; after a later emit or rewind,
        // ArrayList fails the view with ConcurrentModificationException on use.
        return Collections.unmodifiableList(instructions.subList(start, instructions.size()));
    }

    int checkpoint() {
        // Because registers equal instruction indexes, the checkpoint also marks the first
        // register that rewind drops.
        return instructions.size();
    }

    void rewind(int checkpoint) {
        // The instructions, the owned Values at or past the checkpoint and the register counter
        // are cut back together so that registers keep matching indexes; a checkpoint larger than
        // the current size makes subList throw.
        instructions.subList(checkpoint, instructions.size()).clear();
        ownedValues.keySet().removeIf(value -> value.register() >= checkpoint);
        nextRegister = checkpoint;
    }

    void requireOwned(Value value) {
        if (value == null || !ownedValues.containsKey(value)) {
            throw new IllegalArgumentException("VFX values must originate from this IR builder");
        }
    }

    WorldVfxStage stageOfOwned(Value value) {
        requireOwned(value);
        // Because registers equal instruction indexes, the Value's own instruction gives the stage
        // it was promoted to.
        return instructions.get(value.register()).stage();
    }

    public Value constant(WorldVfxValue value) {
        value = Objects.requireNonNull(value, "value");
        // Non-numeric types are rejected, since the message says texture values must be sampled
        // instead.
        if (!value.type().numeric()) throw new IllegalArgumentException("Texture values must be sampled, not used as constants");
        return emit(OpCode.CONSTANT, value.type(), new Value[0], value, null);
    }

    public Value scalar(float value) {
        return constant(WorldVfxValue.scalar(value));
    }

    public Value vec2(float x, float y) {
        return constant(WorldVfxValue.vec2(x, y));
    }

    public Value vec3(float x, float y, float z) {
        return constant(WorldVfxValue.vec3(x, y, z));
    }

    public Value vec4(float x, float y, float z, float w) {
        return constant(WorldVfxValue.vec4(x, y, z, w));
    }

    public Value parameter(String name, WorldVfxValueType type) {
        return emit(OpCode.PARAMETER, Objects.requireNonNull(type, "type"), new Value[0], null, validSymbol(name));
    }

    public Value input(WorldVfxEngineInput input) {
        input = Objects.requireNonNull(input, "input");
        // The enum constant's name is stored as the symbol, so emit can recover it with valueOf to
        // check vertex availability.
        return emit(OpCode.ENGINE_INPUT, input.type(), new Value[0], null, input.name());
    }

    public Value add(Value a, Value b) { return binary(OpCode.ADD, a, b); }
    public Value subtract(Value a, Value b) { return binary(OpCode.SUBTRACT, a, b); }
    public Value multiply(Value a, Value b) { return binary(OpCode.MULTIPLY, a, b); }
    public Value divide(Value a, Value b) { return binary(OpCode.DIVIDE, a, b); }
    public Value min(Value a, Value b) { return binary(OpCode.MIN, a, b); }
    public Value max(Value a, Value b) { return binary(OpCode.MAX, a, b); }
    public Value pow(Value a, Value b) { return binary(OpCode.POW, a, b); }

    public Value clamp(Value value, Value minimum, Value maximum) {
        // Every argument must be compatibleWith the first, and the result takes the first
        // argument's type; there is no separate FLOAT case as there is in binary.
        return same(OpCode.CLAMP, value, minimum, maximum);
    }

    /**
     * a and b must be compatible; amount may be a FLOAT or compatible with a's type; the result
     * takes a's type.
     */
    public Value mix(Value a, Value b, Value amount) {
        requireCompatible(a, b);
        requireScalarOrType(amount, a.type());
        return emit(OpCode.MIX, a.type(), new Value[]{a, b, amount}, null, null);
    }

    public Value smoothstep(Value edge0, Value edge1, Value value) {
        return same(OpCode.SMOOTHSTEP, edge0, edge1, value);
    }

    public Value sin(Value value) { return unary(OpCode.SIN, value); }
    public Value cos(Value value) { return unary(OpCode.COS, value); }
    public Value fract(Value value) { return unary(OpCode.FRACT, value); }

    public Value normalize(Value value) {
        if (value.type() != WorldVfxValueType.VEC2
            && value.type() != WorldVfxValueType.VEC3
            && value.type() != WorldVfxValueType.VEC4) {
            throw new IllegalArgumentException("normalize requires a vector");
        }
        return unary(OpCode.NORMALIZE, value);
    }

    public Value component(Value value, int component) {
        // Valid components run from 0 to components()-1, for example 0..2 for a vec3; the index
        // travels as a scalar literal on a SWIZZLE with the symbol "component".
        if (!value.type().numeric() || component < 0 || component >= value.type().components()) {
            throw new IllegalArgumentException("component");
        }
        return emit(OpCode.SWIZZLE, WorldVfxValueType.FLOAT, new Value[]{value},
            WorldVfxValue.scalar(component), "component");
    }

    public Value rgb(Value value) {
        if (value.type() != WorldVfxValueType.COLOR && value.type() != WorldVfxValueType.VEC4) {
            throw new IllegalArgumentException("rgb requires color or vec4");
        }
        // Stored as a SWIZZLE picking components 0, 1 and 2, so alpha is dropped.
        return emit(OpCode.SWIZZLE, WorldVfxValueType.VEC3, new Value[]{value},
            WorldVfxValue.vec3(0, 1, 2), "rgb");
    }

    public Value dot(Value a, Value b) {
        requireCompatible(a, b);
        // Only a's type is checked for being a vector; b is covered by requireCompatible above.
        if (a.type() != WorldVfxValueType.VEC2
            && a.type() != WorldVfxValueType.VEC3
            && a.type() != WorldVfxValueType.VEC4) {
            throw new IllegalArgumentException("dot requires vectors");
        }
        return emit(OpCode.DOT, WorldVfxValueType.FLOAT, new Value[]{a, b}, null, null);
    }

    public Value cross(Value a, Value b) {
        if (a.type() != WorldVfxValueType.VEC3 || b.type() != WorldVfxValueType.VEC3) {
            throw new IllegalArgumentException("cross requires vec3");
        }
        return emit(OpCode.CROSS, WorldVfxValueType.VEC3, new Value[]{a, b}, null, null);
    }

    public Value noise2(Value coordinates, Value seed) {
        if (coordinates.type() != WorldVfxValueType.VEC2 || seed.type() != WorldVfxValueType.FLOAT) {
            throw new IllegalArgumentException("noise2 requires vec2 and float");
        }
        return emit(OpCode.NOISE_2D, WorldVfxValueType.FLOAT, new Value[]{coordinates, seed}, null, null);
    }

    public Value noise3(Value coordinates, Value seed) {
        if (coordinates.type() != WorldVfxValueType.VEC3 || seed.type() != WorldVfxValueType.FLOAT) {
            throw new IllegalArgumentException("noise3 requires vec3 and float");
        }
        return emit(OpCode.NOISE_3D, WorldVfxValueType.FLOAT, new Value[]{coordinates, seed}, null, null);
    }

    public Value texture(int slot, Value uv) {
        if (slot < 0 || slot >= WorldVfxMaterial.MAX_TEXTURES) throw new IllegalArgumentException("texture slot");
        if (uv.type() != WorldVfxValueType.VEC2) throw new IllegalArgumentException("texture coordinates must be vec2");
        // Slots run from 0 to MAX_TEXTURES-1; the symbol is "texture" plus the slot, matching the
        // texture0..texture3 naming of the material's texture list.
        return emit(OpCode.TEXTURE_SAMPLE, WorldVfxValueType.COLOR, new Value[]{uv},
            WorldVfxValue.scalar(slot), "texture" + slot);
    }

    public Value sceneColor(Value uv) {
        if (uv.type() != WorldVfxValueType.VEC2) throw new IllegalArgumentException("scene color coordinates must be vec2");
        // Scene color and depth samples, like texture samples, are always forced into the fragment
        // stage by emit.
        return emit(OpCode.SCENE_COLOR_SAMPLE, WorldVfxValueType.COLOR, new Value[]{uv}, null, null);
    }

    public Value sceneDepth(Value uv) {
        if (uv.type() != WorldVfxValueType.VEC2) throw new IllegalArgumentException("scene depth coordinates must be vec2");
        return emit(OpCode.SCENE_DEPTH_SAMPLE, WorldVfxValueType.FLOAT, new Value[]{uv}, null, null);
    }

    private Value binary(OpCode opcode, Value a, Value b) {
        a = Objects.requireNonNull(a, "a");
        b = Objects.requireNonNull(b, "b");
        // The result takes a's type when the types are compatible; otherwise a FLOAT side is
        // broadcast and the result takes the other operand's numeric type, so FLOAT times VEC3
        // gives VEC3.
        if (a.type().compatibleWith(b.type())) {
            return emit(opcode, a.type(), new Value[]{a, b}, null, null);
        }
        if (a.type() == WorldVfxValueType.FLOAT && b.type().numeric()) {
            return emit(opcode, b.type(), new Value[]{a, b}, null, null);
        }
        if (b.type() == WorldVfxValueType.FLOAT && a.type().numeric()) {
            return emit(opcode, a.type(), new Value[]{a, b}, null, null);
        }
        throw new IllegalArgumentException("VFX type mismatch: " + a.type() + " and " + b.type());
    }

    private Value same(OpCode opcode, Value... values) {
        if (values.length == 0) throw new IllegalArgumentException("values");
        for (int i = 1; i < values.length; i++) requireCompatible(values[0], values[i]);
        return emit(opcode, values[0].type(), values, null, null);
    }

    private Value unary(OpCode opcode, Value value) {
        if (!value.type().numeric()) throw new IllegalArgumentException(opcode + " requires numeric input");
        return emit(opcode, value.type(), new Value[]{value}, null, null);
    }

    private Value emit(
        OpCode opcode,
        WorldVfxValueType type,
        Value[] inputs,
        WorldVfxValue literal,
        String symbol
    ) {
        // The cap counts instructions already in the list, so at most 128 fit; rewind frees room.
        if (instructions.size() >= 128) {
            throw new IllegalStateException("VFX graph exceeds 128 lowered operations");
        }
        var actualStage = stage;
        for (var input : inputs) {
            // Ownership is checked before the stage lookup, so a foreign register never indexes
            // into this list.
            requireOwned(input);
            // An operand computed in the fragment stage forces its consumers there too, so the
            // stage only moves from the builder's stage toward FRAGMENT.
            if (instructions.get(input.register()).stage() == WorldVfxStage.FRAGMENT) {
                actualStage = WorldVfxStage.FRAGMENT;
            }
        }
        if (opcode == OpCode.ENGINE_INPUT
            && !WorldVfxEngineInput.valueOf(symbol).vertexAvailable()) {
            actualStage = WorldVfxStage.FRAGMENT;
        }
        if (opcode == OpCode.TEXTURE_SAMPLE
            || opcode == OpCode.SCENE_COLOR_SAMPLE
            || opcode == OpCode.SCENE_DEPTH_SAMPLE) {
            actualStage = WorldVfxStage.FRAGMENT;
        }
        var output = nextRegister++;
        instructions.add(new Instruction(opcode, actualStage, type, output,
            Arrays.stream(inputs).mapToInt(Value::register).toArray(), literal, symbol));
        var value = new Value(output, type);
        // Registering the new Value is what lets later operations accept it as an input.
        ownedValues.put(value, Boolean.TRUE);
        return value;
    }

    private static void requireCompatible(Value a, Value b) {
        a = Objects.requireNonNull(a, "a");
        b = Objects.requireNonNull(b, "b");
        if (!a.type().compatibleWith(b.type())) {
            throw new IllegalArgumentException("VFX type mismatch: " + a.type() + " and " + b.type());
        }
    }

    private static void requireScalarOrType(Value value, WorldVfxValueType type) {
        if (value.type() != WorldVfxValueType.FLOAT && !value.type().compatibleWith(type)) {
            throw new IllegalArgumentException("Expected scalar or " + type);
        }
    }

    private static String validSymbol(String value) {
        // Accepts 1 to 64 ASCII letters, digits or underscores that do not start with a digit, so
        // "glow_1" passes but "1glow" does not; null throws the same exception.
        if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("Invalid VFX symbol: " + value);
        }
        return value;
    }
}
