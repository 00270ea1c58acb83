#version 330

// Textured world geometry on the vanilla entity vertex shader. NO_OVERLAY: no overlay colour
// from the vertex stage. PREMULTIPLIED: colour leaves multiplied by its alpha.

#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec4 lightMapColor;
#ifndef NO_OVERLAY
in vec4 overlayColor;
#endif
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (color.a < 0.1) {
        discard;
    }
#ifndef NO_OVERLAY
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
#endif
#ifndef EMISSIVE
    color *= lightMapColor;
#endif
#ifdef PREMULTIPLIED
    color.rgb *= color.a;
#endif
    fragColor = color;
}
