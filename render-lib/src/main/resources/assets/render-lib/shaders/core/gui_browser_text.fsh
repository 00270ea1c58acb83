#version 330

// Modes: 0 fill (3/4 LCD fall back to it), 1 stroke of width A px, 2 shadow with blur A px and
// spread B px. Sampler1 is the paint lookup: row 0 colours, row 1 header floats as raw bits
// (type ordinal or -1 for solid, angle, centre x, centre y, radius, width, height, reference
// length, repeating, range start, range end).

#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

in vec4 vertexColor;
in vec2 texCoord0;
in vec2 paintPos;
flat in int metadata;

out vec4 fragColor;

float header(int index) {
    uvec4 b = uvec4(texelFetch(Sampler1, ivec2(index, 1), 0) * 255.0 + 0.5);
    return uintBitsToFloat(b.r | (b.g << 8) | (b.b << 16) | (b.a << 24));
}

vec4 paint() {
    float type = header(0);
    if (type < 0.0) {
        return vec4(1.0);
    }
    vec2 size = vec2(header(5), header(6));
    float reference = max(header(7), 0.0001);
    float t;
    if (type < 0.5) {
        float angle = radians(header(1));
        t = 0.5 + dot((paintPos - 0.5) * size, vec2(cos(angle), sin(angle))) / reference;
    } else {
        vec2 offset = (paintPos - vec2(header(2), header(3))) * size;
        t = type < 1.5 ? length(offset) / reference
                : fract((degrees(atan(offset.y, offset.x)) + 90.0 - header(1)) / 360.0 + 1.0);
    }
    float start = header(9);
    float end = header(10);
    t = header(8) > 0.5 ? fract((t - start) / max(end - start, 0.000001)) : clamp(t, 0.0, 1.0);
    int width = textureSize(Sampler1, 0).x;
    return texture(Sampler1, vec2((t * float(width - 1) + 0.5) / float(width), 0.25));
}

void main() {
    int mode = metadata >> 13;
    float a = float((metadata >> 6) & 63);
    float b = float(metadata & 63);
    float field = texture(Sampler0, texCoord0).a;
    // Signed distance in screen pixels, positive inside the glyph.
    float distance = (field - 0.5) / max(fwidth(field), 0.0001);
    float coverage;
    if (mode == 1) {
        coverage = clamp(distance + a + 0.5, 0.0, 1.0);
    } else if (mode == 2) {
        coverage = a > 0.0 ? smoothstep(-a, a, distance + b) : clamp(distance + b + 0.5, 0.0, 1.0);
    } else {
        coverage = clamp(distance + 0.5, 0.0, 1.0);
    }
    vec4 color = vertexColor * paint() * ColorModulator;
    if (color.a * coverage <= 0.0) {
        discard;
    }
    fragColor = vec4(color.rgb, color.a * coverage);
}
