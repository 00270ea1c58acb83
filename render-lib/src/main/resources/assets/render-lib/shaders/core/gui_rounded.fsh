#version 330

// Modes: 0 fill, 1 soft (gaussian-like) shadow/glow with the parameter as spread, 2 border ring of
// the parameter's width, 3 animated border (thickness low 5 bits, glow high 5 bits; phase and
// trail length as UV codes of stride 32768).

#moj_import <minecraft:dynamictransforms.glsl>

in vec4 vertexColor;
in vec2 localPos;
flat in vec2 boxSize;
flat in int metadata;

out vec4 fragColor;

float roundedBox(vec2 p, vec2 halfSize, float radius) {
    vec2 q = abs(p) - halfSize + radius;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
}

void main() {
    float radius = float(metadata & 4095);
    int parameter = (metadata >> 12) & 1023;
    int mode = (metadata >> 22) & 3;
    vec2 local = mode == 3 ? mod(localPos, 32768.0) : localPos;
    float aa = max(fwidth(local.x), 0.0001);
    float alpha;
    if (mode == 1) {
        float spread = max(float(parameter), 1.0);
        vec2 halfSize = boxSize * 0.5 - spread;
        float d = roundedBox(local - boxSize * 0.5, max(halfSize, vec2(0.0)), min(radius, min(halfSize.x, halfSize.y)));
        alpha = 1.0 - smoothstep(-spread, spread, d);
    } else {
        vec2 halfSize = boxSize * 0.5;
        float d = roundedBox(local - halfSize, halfSize, min(radius, min(halfSize.x, halfSize.y)));
        alpha = 1.0 - smoothstep(-aa, aa, d);
        if (mode == 2) {
            alpha *= smoothstep(-aa, aa, d + float(parameter));
        } else if (mode == 3) {
            float thickness = float(parameter & 31);
            float glow = float(parameter >> 5);
            float ring = 1.0 - smoothstep(0.0, thickness * 0.5 + glow, abs(d + thickness * 0.5));
            vec2 codes = floor(localPos / 32768.0) / 255.0;
            vec2 c = local - halfSize;
            float around = fract(atan(c.x, -c.y) / 6.2831853 + 1.0);
            float behind = fract(codes.x - around + 1.0);
            alpha = ring * (behind <= codes.y ? 1.0 - behind / max(codes.y, 0.0001) : 0.0);
        }
    }
    vec4 color = vertexColor * ColorModulator;
    if (color.a * alpha <= 0.0) {
        discard;
    }
    fragColor = vec4(color.rgb, color.a * alpha);
}
