#version 330

// Vertex half of the VFX interpreter: runs the vertex-reachable part of the IR program that
// WorldVfxIrBuilder emits and WorldVfxBackend.programData packs, and moves the vertex by the
// POSITION_OFFSET output.

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

layout(std140) uniform VfxProgram {
    ivec4 ProgramHeader;   // instruction count, vertex operations, cost, degraded nodes
    ivec4 ProgramOutputs;  // registers of POSITION_OFFSET, COLOR, ALPHA, EMISSION
    ivec4 ProgramOps[128]; // opcode, input registers 0..2 (-1 when absent)
    ivec4 ProgramTypes[128]; // result type | reach flags << 8, input types 0..2
    vec4 ProgramValues[128]; // literal, parameter index or engine-input ordinal in x
};

layout(std140) uniform VfxParameters {
    vec4 Parameters[64];
};

layout(std140) uniform VfxDraw {
    vec4 DrawCamera;        // camera xyz, game seconds
    vec4 DrawScreen;        // real seconds, target width, target height, has texture
    vec4 DrawColor;
    vec4 DrawInstanceColor;
    vec4 DrawSurface;       // opacity, camera distance, packed light, instance effect
    vec4 DrawUvScan;
    vec4 DrawDissolvePulse;
    vec4 DrawPulseFade;
    vec4 DrawEdgeColor;
    vec4 DrawMode;          // mode (0 normal, 1 emission mask, 2 coverage, 3 depth), glow, premultiplied
    vec4 DrawEmissionColor;
    mat4 DrawModel;         // camera-relative world matrix
    mat4 DrawNormal;
    mat4 DrawLocal;
};

layout(std140) uniform VfxInstances {
    ivec4 InstanceHeader;   // instance count (0 for single draws)
    mat4 InstanceModel[64];
    mat4 InstanceNormal[64];
    vec4 InstanceMaterial[64];
    vec4 InstanceColor[64];
    vec4 InstanceDraw[64];
    vec4 InstancePaint[64];
};

in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec3 localPosition;
out vec3 relativePosition;
out vec3 worldNormal;
out vec2 texCoord0;
out vec4 vertexColor;
out vec4 materialColor;
out vec4 instanceColor;
out vec4 surface;
out float viewDepth;

vec4 engineInput(int index) {
    if (index == 0) return vec4(localPosition, 0.0);
    if (index == 7) return vec4(surface.w);
    return vec4(0.0);
}

vec4 evaluate(int op, int type, vec4 a, vec4 b, vec4 c, vec4 value, int inputType) {
    if (op == 0) return type == 0 ? vec4(value.x) : value;
    if (op == 1) { vec4 p = Parameters[int(value.x)]; return type == 0 ? vec4(p.x) : p; }
    if (op == 2) return engineInput(int(value.x));
    if (op == 3) return a + b;
    if (op == 4) return a - b;
    if (op == 5) return a * b;
    if (op == 6) return a / b;
    if (op == 7) return min(a, b);
    if (op == 8) return max(a, b);
    if (op == 9) return clamp(a, b, c);
    if (op == 10) return mix(a, b, c);
    if (op == 11) return smoothstep(a, b, c);
    if (op == 12) return sin(a);
    if (op == 13) return cos(a);
    if (op == 14) return fract(a);
    if (op == 15) return pow(a, b);
    if (op == 16) {
        if (inputType == 2) return vec4(dot(a.xy, b.xy));
        if (inputType == 3) return vec4(dot(a.xyz, b.xyz));
        return vec4(dot(a, b));
    }
    if (op == 17) return vec4(cross(a.xyz, b.xyz), 0.0);
    if (op == 18) {
        if (inputType == 2) return vec4(normalize(a.xy), 0.0, 0.0);
        if (inputType == 3) return vec4(normalize(a.xyz), 0.0);
        return normalize(a);
    }
    if (op == 19) return type == 0 ? vec4(a[int(value.x)]) : vec4(a.xyz, 0.0);
    if (op == 20) return vec4(fract(sin(dot(a.xy, vec2(12.9898, 78.233)) + b.x) * 43758.5453));
    if (op == 21) return vec4(fract(sin(dot(a.xyz, vec3(12.9898, 78.233, 37.719)) + b.x) * 43758.5453));
    return vec4(0.0);
}

void main() {
    int instance = gl_InstanceID;
    bool instanced = InstanceHeader.x > 0;
    localPosition = (DrawLocal * vec4(Position, 1.0)).xyz;
    surface = instanced ? InstanceDraw[instance] : DrawSurface;

    vec3 offset = vec3(0.0);
    int count = ProgramHeader.x;
    if (count > 0) {
        vec4 registers[128];
        for (int i = 0; i < count; i++) {
            registers[i] = vec4(0.0);
            int flags = ProgramTypes[i].x >> 8;
            if ((flags & 1) == 0) continue;
            ivec4 op = ProgramOps[i];
            vec4 a = op.y >= 0 ? registers[op.y] : vec4(0.0);
            vec4 b = op.z >= 0 ? registers[op.z] : vec4(0.0);
            vec4 c = op.w >= 0 ? registers[op.w] : vec4(0.0);
            registers[i] = evaluate(op.x, ProgramTypes[i].x & 255, a, b, c, ProgramValues[i], ProgramTypes[i].y);
        }
        offset = registers[ProgramOutputs.x].xyz;
    }

    vec4 position = vec4(Position + offset, 1.0);
    mat4 normalMatrix = DrawNormal;
    if (instanced) {
        // Instanced draws carry the object matrices per instance; the dynamic transform holds the
        // plain model-view matrix.
        mat4 model = DrawModel * InstanceModel[instance];
        relativePosition = (model * position).xyz;
        normalMatrix = InstanceNormal[instance];
        gl_Position = ProjMat * ModelViewMat * vec4(relativePosition, 1.0);
        materialColor = InstanceMaterial[instance];
        instanceColor = InstanceColor[instance];
        vertexColor = Color * InstancePaint[instance];
    } else {
        relativePosition = (DrawModel * position).xyz;
        gl_Position = ProjMat * ModelViewMat * position;
        materialColor = DrawColor;
        instanceColor = DrawInstanceColor;
        vertexColor = Color;
    }
    viewDepth = gl_Position.w;
    worldNormal = normalize(mat3(normalMatrix) * Normal);
    texCoord0 = UV0;
}
