#version 330

// Perspective-correct stand-in for vanilla core/position_tex_color (RENDERLIB_PROJECTIVE).

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec2 UV0;
in vec4 Color;
in float ProjectiveW;

out vec2 texCoord0;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, Position.z * ProjectiveW, ProjectiveW);
    texCoord0 = UV0;
    vertexColor = Color;
}
