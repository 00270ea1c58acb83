/*
 * Records typed operations as a flat list of instructions, each writing to a new numbered
 * register. Every public op method checks its operand types and then calls emit. emit tags the
 * instruction with the current stage, appends it and returns a Value handle that later calls pass
 * in as an operand. Because registers are only handed out in emit, together with the append, a
 * register number equals its instruction's position in the list. Calling stage(value) changes the
 * stage recorded on instructions emitted after it.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class WorldVfxIrBuilder {
    public enum OpCode {
        CONSTANT, PARAMETER, ENGINE_INPUT,
        ADD, SUBTRACT, MULTIPLY, DIVIDE, MIN, MAX, CLAMP, MIX, SMOOTHSTEP,
        SIN, COS, FRACT, POW, DOT, CROSS, NORMALIZE, SWIZZLE,
        NOISE_2D, NOISE_3D,
        TEXTURE_SAMPLE, SCENE_COLOR_SAMPLE, SCENE_DEPTH_SAMPLE
    }

    /**
     * A Value is a handle to a register and the value type stored there. Negative register numbers
     * are rejected.
     */
    public record Value(int register, WorldVfxValueType type) {
        public Value {
            if (register < 0) throw new IllegalArgumentException("register");
            Objects.requireNonNull(type, "type");
        }
    }

    public record Instruction(
        OpCode opcode, WorldVfxStage stage, WorldVfxValueType type, int output,
        int[] inputs, WorldVfxValue literal, String symbol
    ) {
        public Instruction {
            Objects.requireNonNull(opcode, "opcode");
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(type, "type");
            // A null inputs array becomes an empty array. Cloning here and in the accessor keeps
            // the instruction's register list from being changed through a shared array.
            inputs = inputs == null ? new int[0] : inputs.clone();
        }
        @Override public int[] inputs() { return inputs.clone(); }
    }

    private final List<Instruction> instructions = new ArrayList<>();
    private WorldVfxStage stage;
    /**
     * Starts at 0 and is incremented only in emit.
     */
    private int nextRegister;

    WorldVfxIrBuilder(WorldVfxStage stage) { this.stage = Objects.requireNonNull(stage, "stage"); }
    void stage(WorldVfxStage value) { stage = Objects.requireNonNull(value, "value"); }
    public WorldVfxStage stage() { return stage; }
    /**
     * Returns a snapshot copy, so instructions emitted afterwards do not show up in an earlier
     * result.
     */
    public List<Instruction> instructions() { return List.copyOf(instructions); }

    public Value constant(WorldVfxValue value) {
        Objects.requireNonNull(value, "value");
        // Only numeric types may be constants. Any other type, such as a texture, is rejected.
        if (!value.type().numeric()) throw new IllegalArgumentException("Texture values must be sampled, not used as constants");
        return emit(OpCode.CONSTANT, value.type(), new Value[0], value, null);
    }
    public Value scalar(float value) { return constant(WorldVfxValue.scalar(value)); }
    public Value vec2(float x, float y) { return constant(WorldVfxValue.vec2(x, y)); }
    public Value vec3(float x, float y, float z) { return constant(WorldVfxValue.vec3(x, y, z)); }
    public Value vec4(float x, float y, float z, float w) { return constant(WorldVfxValue.vec4(x, y, z, w)); }
    /**
     * The name is checked with the same pattern as graph names. The type is whatever the caller
     * passes and is not compared with any declared parameter here.
     */
    public Value parameter(String name, WorldVfxValueType type) {
        return emit(OpCode.PARAMETER, Objects.requireNonNull(type, "type"), new Value[0], null, validSymbol(name));
    }
    public Value input(WorldVfxEngineInput input) {
        Objects.requireNonNull(input, "input");
        // The symbol is the enum constant's name, and the result type comes from the input itself.
        return emit(OpCode.ENGINE_INPUT, input.type(), new Value[0], null, input.name());
    }

    public Value add(Value a, Value b) { return binary(OpCode.ADD, a, b); }
    public Value subtract(Value a, Value b) { return binary(OpCode.SUBTRACT, a, b); }
    public Value multiply(Value a, Value b) { return binary(OpCode.MULTIPLY, a, b); }
    public Value divide(Value a, Value b) { return binary(OpCode.DIVIDE, a, b); }
    public Value min(Value a, Value b) { return binary(OpCode.MIN, a, b); }
    public Value max(Value a, Value b) { return binary(OpCode.MAX, a, b); }
    public Value pow(Value a, Value b) { return binary(OpCode.POW, a, b); }
    public Value clamp(Value value, Value minimum, Value maximum) { return same(OpCode.CLAMP, value, minimum, maximum); }
    /**
     * a and b must be compatible, and amount is either a FLOAT or compatible with a's type. The
     * result takes a's type.
     */
    public Value mix(Value a, Value b, Value amount) {
        requireCompatible(a, b); requireScalarOrType(amount, a.type());
        return emit(OpCode.MIX, a.type(), new Value[] { a, b, amount }, null, null);
    }
    public Value smoothstep(Value edge0, Value edge1, Value value) { return same(OpCode.SMOOTHSTEP, edge0, edge1, value); }
    public Value sin(Value value) { return unary(OpCode.SIN, value); }
    public Value cos(Value value) { return unary(OpCode.COS, value); }
    public Value fract(Value value) { return unary(OpCode.FRACT, value); }
    public Value normalize(Value value) {
        // Only vectors are accepted. unary then repeats the numeric check.
        if (value.type() != WorldVfxValueType.VEC2 && value.type() != WorldVfxValueType.VEC3 && value.type() != WorldVfxValueType.VEC4) {
            throw new IllegalArgumentException("normalize requires a vector");
        }
        return unary(OpCode.NORMALIZE, value);
    }
    /**
     * The index must be below the type's component count, so on a type that reports 3 components,
     * index 3 throws. It is emitted as a SWIZZLE whose scalar literal holds the index and whose
     * symbol is "component".
     */
    public Value component(Value value, int component) {
        if (!value.type().numeric() || component < 0 || component >= value.type().components()) {
            throw new IllegalArgumentException("component");
        }
        return emit(OpCode.SWIZZLE, WorldVfxValueType.FLOAT, new Value[] { value },
            WorldVfxValue.scalar(component), "component");
    }
    /**
     * Emitted as a SWIZZLE whose vec3 literal (0, 1, 2) lists the selected components. The result
     * is always VEC3.
     */
    public Value rgb(Value value) {
        if (value.type() != WorldVfxValueType.COLOR && value.type() != WorldVfxValueType.VEC4) {
            throw new IllegalArgumentException("rgb requires color or vec4");
        }
        return emit(OpCode.SWIZZLE, WorldVfxValueType.VEC3, new Value[] { value },
            WorldVfxValue.vec3(0f, 1f, 2f), "rgb");
    }
    public Value dot(Value a, Value b) {
        // Compatibility is checked first, and then only a's type is tested for being a vector.
        requireCompatible(a, b); if (a.type() != WorldVfxValueType.VEC2 && a.type() != WorldVfxValueType.VEC3 && a.type() != WorldVfxValueType.VEC4) {
            throw new IllegalArgumentException("dot requires vectors");
        }
        return emit(OpCode.DOT, WorldVfxValueType.FLOAT, new Value[] { a, b }, null, null);
    }
    public Value cross(Value a, Value b) {
        // Unlike the other binary ops, both operands must be exactly VEC3, with no scalar
        // broadcast.
        if (a.type() != WorldVfxValueType.VEC3 || b.type() != WorldVfxValueType.VEC3) {
            throw new IllegalArgumentException("cross requires vec3");
        }
        return emit(OpCode.CROSS, WorldVfxValueType.VEC3, new Value[] { a, b }, null, null);
    }
    public Value noise2(Value coordinates, Value seed) {
        if (coordinates.type() != WorldVfxValueType.VEC2 || seed.type() != WorldVfxValueType.FLOAT) {
            throw new IllegalArgumentException("noise2 requires vec2 and float");
        }
        return emit(OpCode.NOISE_2D, WorldVfxValueType.FLOAT, new Value[] { coordinates, seed }, null, null);
    }
    public Value noise3(Value coordinates, Value seed) {
        if (coordinates.type() != WorldVfxValueType.VEC3 || seed.type() != WorldVfxValueType.FLOAT) {
            throw new IllegalArgumentException("noise3 requires vec3 and float");
        }
        return emit(OpCode.NOISE_3D, WorldVfxValueType.FLOAT, new Value[] { coordinates, seed }, null, null);
    }
    /**
     * Valid slots run from 0 to MAX_TEXTURES - 1. The slot is stored both as a scalar literal and
     * in the symbol, so slot 2 gives "texture2". The sample is typed COLOR.
     */
    public Value texture(int slot, Value uv) {
        if (slot < 0 || slot >= WorldVfxMaterial.MAX_TEXTURES) throw new IllegalArgumentException("texture slot");
        if (uv.type() != WorldVfxValueType.VEC2) throw new IllegalArgumentException("texture coordinates must be vec2");
        return emit(OpCode.TEXTURE_SAMPLE, WorldVfxValueType.COLOR, new Value[] { uv },
            WorldVfxValue.scalar(slot), "texture" + slot);
    }
    public Value sceneColor(Value uv) {
        if (uv.type() != WorldVfxValueType.VEC2) throw new IllegalArgumentException("scene color coordinates must be vec2");
        return emit(OpCode.SCENE_COLOR_SAMPLE, WorldVfxValueType.COLOR, new Value[] { uv }, null, null);
    }
    public Value sceneDepth(Value uv) {
        if (uv.type() != WorldVfxValueType.VEC2) throw new IllegalArgumentException("scene depth coordinates must be vec2");
        return emit(OpCode.SCENE_DEPTH_SAMPLE, WorldVfxValueType.FLOAT, new Value[] { uv }, null, null);
    }

    /**
     * The result type is picked in order. If the operands are compatible, the result takes a's
     * type. Otherwise a FLOAT operand is combined with a numeric one and the result takes the
     * numeric operand's type. For example, FLOAT times VEC3, if the two are not compatible, gives
     * VEC3. Any other pairing throws.
     */
    private Value binary(OpCode opcode, Value a, Value b) {
        Objects.requireNonNull(a, "a"); Objects.requireNonNull(b, "b");
        if (a.type().compatibleWith(b.type())) {
            return emit(opcode, a.type(), new Value[] { a, b }, null, null);
        }
        if (a.type() == WorldVfxValueType.FLOAT && b.type().numeric()) {
            return emit(opcode, b.type(), new Value[] { a, b }, null, null);
        }
        if (b.type() == WorldVfxValueType.FLOAT && a.type().numeric()) {
            return emit(opcode, a.type(), new Value[] { a, b }, null, null);
        }
        throw new IllegalArgumentException("VFX type mismatch: " + a.type() + " and " + b.type());
    }
    /**
     * Every operand is compared with the first, and the result takes the first operand's type.
     * clamp and smoothstep use this.
     */
    private Value same(OpCode opcode, Value... values) {
        if (values.length == 0) throw new IllegalArgumentException("values");
        for (int i = 1; i < values.length; i++) requireCompatible(values[0], values[i]);
        return emit(opcode, values[0].type(), values, null, null);
    }
    private Value unary(OpCode opcode, Value value) {
        if (!value.type().numeric()) throw new IllegalArgumentException(opcode + " requires numeric input");
        return emit(opcode, value.type(), new Value[] { value }, null, null);
    }
    private Value emit(
        OpCode opcode, WorldVfxValueType type, Value[] inputs, WorldVfxValue literal, String symbol
    ) {
        // The limit is checked before a register is taken, so a rejected call leaves nextRegister
        // and the list unchanged.
        if (instructions.size() >= WorldVfxGraph.MAX_LOWERED_OPERATIONS) {
            throw new IllegalStateException("VFX graph exceeds 128 lowered operations");
        }
        int output = nextRegister++;
        // Operands are stored only as their register numbers, with the types dropped.
        instructions.add(new Instruction(opcode, stage, type, output,
            Arrays.stream(inputs).mapToInt(Value::register).toArray(), literal, symbol));
        return new Value(output, type);
    }
    private static void requireCompatible(Value a, Value b) {
        Objects.requireNonNull(a, "a"); Objects.requireNonNull(b, "b");
        if (!a.type().compatibleWith(b.type())) throw new IllegalArgumentException("VFX type mismatch: " + a.type() + " and " + b.type());
    }
    /**
     * Accepts any FLOAT, or a type compatible with the target type.
     */
    private static void requireScalarOrType(Value value, WorldVfxValueType type) {
        if (value.type() != WorldVfxValueType.FLOAT && !value.type().compatibleWith(type)) {
            throw new IllegalArgumentException("Expected scalar or " + type);
        }
    }
    /**
     * Uses the same identifier pattern as graph names: 1 to 64 characters, starting with a letter
     * or underscore.
     */
    private static String validSymbol(String value) {
        if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("Invalid VFX symbol: " + value);
        }
        return value;
    }
}
