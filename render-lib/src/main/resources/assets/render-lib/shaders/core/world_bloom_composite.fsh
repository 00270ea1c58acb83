#version 330

// Bloom step 4: the blurred glow, added onto the main target (the pipeline blends additively).

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 glow = texture(InSampler, texCoord);
    fragColor = vec4(glow.rgb, 1.0);
}
