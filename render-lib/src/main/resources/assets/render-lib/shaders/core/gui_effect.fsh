#version 330

// GUI compositor pass over a full-screen triangle (vertex: minecraft:core/screenquad). Bounds and
// mappings are fractions of the output's region, top-down; the scissor limits writes to Bounds.
// Modes: 1 directional blur (a, b = radius along x, y), 2 brightness, 3 contrast, 4 grayscale,
// 5 hue-rotate (degrees), 6 invert, 7 opacity, 8 saturate, 9 sepia, 10 drop shadow (a, b = offset,
// colour bits in Flags.y), 20/27 mask composite, 21 rounded clip (radius a), 22 copy, 23 view
// transition snapshot (a, b scale; c, d offset; extra = opacity), 24 isolated group (opacity a),
// 25 rounded clip with corner radii (opacity a), 26 foreground composite, 28 draw over output.

uniform sampler2D InSampler;
uniform sampler2D BaseSampler;
uniform sampler2D MaskSampler;

layout(std140) uniform GuiEffect {
    vec4 Bounds;
    vec4 Params;
    vec4 TexelScaleExtra;
    ivec4 Flags;
    vec4 MaskRect;
    vec4 RadiiY;
    vec4 InputMap;
    vec4 BaseMap;
    vec4 OutputMap;
    vec4 OutputSize;
    vec4 CoverageMap;
};

in vec2 texCoord;

out vec4 fragColor;

vec2 toTarget(vec2 p, vec4 map) {
    vec2 local = (p - map.xy) / map.zw;
    return vec2(local.x, 1.0 - local.y);
}

vec4 sampleInput(vec2 p) {
    if (Flags.w != 0) {
        p = CoverageMap.xy + p * CoverageMap.zw;
    }
    return texture(InSampler, toTarget(p, InputMap));
}

float roundedInside(vec2 p, vec4 radiiX, vec4 radiiY) {
    vec2 size = OutputSize.xy;
    vec2 px = p * size;
    vec2 lo = Bounds.xy * size;
    vec2 hi = Bounds.zw * size;
    vec2 center = (lo + hi) * 0.5;
    bool left = px.x < center.x;
    bool top = px.y < center.y;
    vec2 radius = top ? (left ? vec2(radiiX.x, radiiY.x) : vec2(radiiX.y, radiiY.y))
            : (left ? vec2(radiiX.w, radiiY.w) : vec2(radiiX.z, radiiY.z));
    radius *= TexelScaleExtra.z;
    vec2 corner = vec2(left ? lo.x + radius.x : hi.x - radius.x, top ? lo.y + radius.y : hi.y - radius.y);
    vec2 d = (px - corner) / max(radius, vec2(0.0001));
    bool inCorner = (left ? px.x < corner.x : px.x > corner.x) && (top ? px.y < corner.y : px.y > corner.y);
    return inCorner ? clamp((1.0 - length(d)) * max(radius.x, radius.y) + 0.5, 0.0, 1.0) : 1.0;
}

void main() {
    vec2 p = OutputMap.xy + vec2(texCoord.x, 1.0 - texCoord.y) * OutputMap.zw;
    int mode = Flags.x;
    vec4 base = texture(BaseSampler, toTarget(p, BaseMap));
    vec4 color = sampleInput(p);
    if (mode == 1) {
        vec2 radius = Params.xy * TexelScaleExtra.z;
        float sigma = max(max(radius.x, radius.y) / 3.0, 0.0001);
        vec2 step = normalize(radius + vec2(0.000001)) * TexelScaleExtra.xy;
        vec4 sum = vec4(0.0);
        float total = 0.0;
        for (int i = -12; i <= 12; i++) {
            float offset = float(i) * max(max(radius.x, radius.y), 1.0) / 12.0;
            float weight = exp(-0.5 * offset * offset / (sigma * sigma));
            sum += sampleInput(p + step * offset) * weight;
            total += weight;
        }
        color = sum / total;
    } else if (mode >= 2 && mode <= 9) {
        float a = Params.x;
        vec3 rgb = color.rgb;
        float gray = dot(rgb, vec3(0.2126, 0.7152, 0.0722));
        if (mode == 2) rgb *= a;
        else if (mode == 3) rgb = (rgb - 0.5) * a + 0.5;
        else if (mode == 4) rgb = mix(rgb, vec3(gray), clamp(a, 0.0, 1.0));
        else if (mode == 5) {
            float angle = radians(a);
            vec3 k = vec3(0.57735);
            rgb = rgb * cos(angle) + cross(k, rgb) * sin(angle) + k * dot(k, rgb) * (1.0 - cos(angle));
        }
        else if (mode == 6) rgb = mix(rgb, 1.0 - rgb, clamp(a, 0.0, 1.0));
        else if (mode == 7) color.a *= clamp(a, 0.0, 1.0);
        else if (mode == 8) rgb = mix(vec3(gray), rgb, a);
        else {
            vec3 sepia = vec3(dot(rgb, vec3(0.393, 0.769, 0.189)), dot(rgb, vec3(0.349, 0.686, 0.168)),
                    dot(rgb, vec3(0.272, 0.534, 0.131)));
            rgb = mix(rgb, sepia, clamp(a, 0.0, 1.0));
        }
        color.rgb = clamp(rgb, 0.0, 1.0);
    } else if (mode == 10) {
        uint bits = uint(Flags.y);
        vec4 shadowColor = vec4((bits >> 16) & 255u, (bits >> 8) & 255u, bits & 255u, (bits >> 24) & 255u) / 255.0;
        vec2 offset = Params.xy * TexelScaleExtra.xy * TexelScaleExtra.z;
        float shadow = sampleInput(p - offset).a * shadowColor.a;
        vec4 original = base;
        color = vec4(original.rgb * original.a + shadowColor.rgb * shadow * (1.0 - original.a),
                original.a + shadow * (1.0 - original.a));
    } else if (mode == 20 || mode == 27) {
        vec2 maskPos = Flags.z != 0 ? (p - MaskRect.xy) / MaskRect.zw : p;
        float mask = texture(MaskSampler, vec2(maskPos.x, 1.0 - maskPos.y)).a;
        color = mix(base, color, mask);
    } else if (mode == 21) {
        color = mix(base, color, roundedInside(p, vec4(Params.x), vec4(Params.x)));
    } else if (mode == 23) {
        vec4 snapshot = sampleInput(p * Params.xy + Params.zw);
        color = mix(base, snapshot, snapshot.a * TexelScaleExtra.w);
    } else if (mode == 24) {
        color = mix(base, color, Params.x);
    } else if (mode == 25) {
        color = mix(base, color, roundedInside(p, MaskRect, RadiiY) * Params.x);
    }
    fragColor = color;
}
