#version 330

// Bloom blur, vertical pass: 9-tap Gaussian.

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 offset = vec2(0.0, 1.0) / vec2(textureSize(InSampler, 0));
    vec4 sum = texture(InSampler, texCoord) * 0.2270270270;
    sum += (texture(InSampler, texCoord + offset * 1.3846153846) + texture(InSampler, texCoord - offset * 1.3846153846)) * 0.3162162162;
    sum += (texture(InSampler, texCoord + offset * 3.2307692308) + texture(InSampler, texCoord - offset * 3.2307692308)) * 0.0702702703;
    fragColor = sum;
}
