#version 330

// Samples the gradient's colour lookup (Sampler0, one row) at the progress of this pixel and clips
// it to the rounded box.

#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in vec2 localPos;
flat in vec4 gradientInfo;
flat in vec2 boxSize;
flat in int metadata;

out vec4 fragColor;

float roundedBox(vec2 p, vec2 halfSize, float radius) {
    vec2 q = abs(p) - halfSize + radius;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
}

void main() {
    float radius = float(metadata & 4095);
    float parameter = float((metadata >> 12) & 1023) / 1023.0;
    int flags = int(gradientInfo.r * 255.0 + 0.5);
    int type = flags & 3;
    vec2 center = gradientInfo.gb * boxSize;
    vec2 p = localPos - center;
    float t;
    if (type == 0) {
        float angle = radians(parameter * 360.0);
        vec2 direction = vec2(sin(angle), -cos(angle));
        float reach = abs(direction.x) * boxSize.x + abs(direction.y) * boxSize.y;
        t = 0.5 + dot(localPos - boxSize * 0.5, direction) / max(reach, 0.0001);
    } else if (type == 1) {
        float gradientRadius = exp2(parameter * 26.0 - 10.0);
        t = length(p) / max(gradientRadius * length(max(gradientInfo.gb, 1.0 - gradientInfo.gb) * boxSize), 0.0001);
    } else {
        t = fract(atan(p.x, -p.y) / 6.2831853 - parameter + 1.0);
    }
    t = (flags & 4) != 0 ? fract(t) : clamp(t, 0.0, 1.0);
    vec4 color = texture(Sampler0, vec2(t, 0.5)) * ColorModulator;
    vec2 halfSize = boxSize * 0.5;
    float aa = max(fwidth(localPos.x), 0.0001);
    float d = roundedBox(localPos - halfSize, halfSize, min(radius, min(halfSize.x, halfSize.y)));
    float alpha = color.a * gradientInfo.a * (1.0 - smoothstep(-aa, aa, d));
    if (alpha <= 0.0) {
        discard;
    }
    fragColor = vec4(color.rgb, alpha);
}
