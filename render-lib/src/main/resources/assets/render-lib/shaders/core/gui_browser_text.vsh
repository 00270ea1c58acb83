#version 330

// Shaped text quads. UV0: atlas position (Sampler0, signed distance in alpha, 0.5 at the edge).
// UV1: position within the paint box, fixed point 4096 per unit. UV2: metadata (mode << 13 |
// parameter A << 6 | parameter B) and progress.

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
#ifdef RENDERLIB_PROJECTIVE
in float ProjectiveW;
#endif

out vec4 vertexColor;
out vec2 texCoord0;
out vec2 paintPos;
flat out int metadata;

void main() {
#ifdef RENDERLIB_PROJECTIVE
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, Position.z * ProjectiveW, ProjectiveW);
#else
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
#endif
    vertexColor = Color;
    texCoord0 = UV0;
    paintPos = vec2(UV1) / 4096.0;
    metadata = UV2.x;
}
