#version 330

// Fragment half of the VFX interpreter: runs the IR program that WorldVfxIrBuilder emits and
// WorldVfxBackend.programData packs (one vec4 register per instruction, FLOAT values splatted so
// a FLOAT operand broadcasts), then writes the COLOR, ALPHA and EMISSION outputs for the draw
// mode.

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

uniform sampler2D BaseSampler;
uniform sampler2D VfxTexture0;
uniform sampler2D VfxTexture1;
uniform sampler2D VfxTexture2;
uniform sampler2D VfxTexture3;
uniform sampler2D SceneColorSampler;
uniform sampler2D SceneDepthSampler;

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

in vec3 localPosition;
in vec3 relativePosition;
in vec3 worldNormal;
in vec2 texCoord0;
in vec4 vertexColor;
in vec4 materialColor;
in vec4 instanceColor;
in vec4 surface;
in float viewDepth;

out vec4 fragColor;

vec2 uv;

vec2 screenUv() {
    return gl_FragCoord.xy / max(DrawScreen.yz, vec2(1.0));
}

float linearDepth(float depth) {
    // Inverts the projection for a depth-buffer value, giving the distance along the view axis.
    float ndc = depth * 2.0 - 1.0;
    return ProjMat[3][2] / (ndc + ProjMat[2][2]);
}

vec4 material() {
    vec4 color = materialColor * vertexColor;
    if (DrawScreen.w > 0.5) color *= texture(BaseSampler, uv);
    return color;
}

vec4 engineInput(int index) {
    if (index == 0) return vec4(localPosition, 0.0);
    if (index == 1) return vec4(DrawCamera.xyz + relativePosition, 0.0);
    if (index == 2) return vec4(normalize(worldNormal), 0.0);
    if (index == 3) return vec4(uv, 0.0, 0.0);
    if (index == 4) return vertexColor;
    if (index == 5) return material();
    if (index == 6) return instanceColor;
    if (index == 7) return vec4(surface.w);
    if (index == 8) return vec4(DrawCamera.xyz, 0.0);
    if (index == 9) return vec4(normalize(-relativePosition), 0.0);
    if (index == 10) return vec4(length(relativePosition));
    if (index == 11) return vec4(viewDepth);
    if (index == 12) return vec4(DrawCamera.w);
    if (index == 13) return vec4(DrawScreen.x);
    if (index == 14) return vec4(screenUv(), 0.0, 0.0);
    if (index == 15) return texture(SceneColorSampler, screenUv());
    if (index == 16) return vec4(linearDepth(texture(SceneDepthSampler, screenUv()).r));
    return vec4(0.0);
}

vec4 sampleSlot(int slot, vec2 coordinates) {
    if (slot == 0) return texture(VfxTexture0, coordinates);
    if (slot == 1) return texture(VfxTexture1, coordinates);
    if (slot == 2) return texture(VfxTexture2, coordinates);
    return texture(VfxTexture3, coordinates);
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
    if (op == 22) return sampleSlot(int(value.x), a.xy);
    if (op == 23) return texture(SceneColorSampler, a.xy);
    if (op == 24) return vec4(linearDepth(texture(SceneDepthSampler, a.xy).r));
    return vec4(0.0);
}

void main() {
    int flags = int(DrawPulseFade.w);
    uv = texCoord0;
    if ((flags & 1) != 0) uv += DrawUvScan.xy * DrawScreen.x;

    vec4 color = material();
    float alpha = 1.0;
    vec3 emission = vec3(0.0);
    int count = ProgramHeader.x;
    if (count > 0) {
        vec4 registers[128];
        for (int i = 0; i < count; i++) {
            registers[i] = vec4(0.0);
            if (((ProgramTypes[i].x >> 8) & 2) == 0) continue;
            ivec4 op = ProgramOps[i];
            vec4 a = op.y >= 0 ? registers[op.y] : vec4(0.0);
            vec4 b = op.z >= 0 ? registers[op.z] : vec4(0.0);
            vec4 c = op.w >= 0 ? registers[op.w] : vec4(0.0);
            registers[i] = evaluate(op.x, ProgramTypes[i].x & 255, a, b, c, ProgramValues[i], ProgramTypes[i].y);
        }
        color = registers[ProgramOutputs.y];
        alpha = registers[ProgramOutputs.z].x;
        emission = registers[ProgramOutputs.w].xyz;
    }

    // Same opacity rules as the portable path: pulse swings between amount and secondary, fade
    // runs from 1 at the near distance to 0 at the far one.
    float opacity = surface.x;
    if ((flags & 8) != 0) {
        float wave = 0.5 + 0.5 * sin(DrawScreen.x * DrawPulseFade.x * 6.28318530718);
        opacity *= DrawDissolvePulse.z + (DrawDissolvePulse.w - DrawDissolvePulse.z) * wave;
    }
    if ((flags & 16) != 0) {
        float span = DrawPulseFade.z - DrawPulseFade.y;
        opacity *= span == 0.0 ? 0.0 : clamp(1.0 - (surface.y - DrawPulseFade.y) / span, 0.0, 1.0);
    }
    float outAlpha = clamp(color.a * alpha * opacity * instanceColor.a, 0.0, 1.0);

    int mode = int(DrawMode.x);
    if (mode == 1) {
        // Emission mask: what the graph emits plus the glow colour, on covered pixels only.
        if (outAlpha <= 0.0) discard;
        fragColor = vec4(emission + DrawEmissionColor.rgb * DrawMode.y, 1.0);
        return;
    }
    if (mode == 2) {
        if (outAlpha <= 0.0) discard;
        fragColor = vec4(DrawEmissionColor.rgb * DrawMode.y, outAlpha);
        return;
    }
    if (mode == 3) {
        if (outAlpha <= 0.0) discard;
        fragColor = vec4(0.0);
        return;
    }
    vec3 rgb = color.rgb * instanceColor.rgb + emission;
    if (DrawMode.z > 0.5) rgb *= outAlpha;
    fragColor = vec4(rgb, outAlpha) * ColorModulator;
}
