#version 330

// Bloom step 1: halves the emissive mask with a 2x2 box filter.

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(InSampler, 0));
    vec4 sum = texture(InSampler, texCoord + texel * vec2(-0.5, -0.5))
            + texture(InSampler, texCoord + texel * vec2(0.5, -0.5))
            + texture(InSampler, texCoord + texel * vec2(-0.5, 0.5))
            + texture(InSampler, texCoord + texel * vec2(0.5, 0.5));
    fragColor = sum * 0.25;
}
