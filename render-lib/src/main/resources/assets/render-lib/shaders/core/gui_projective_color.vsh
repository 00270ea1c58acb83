#version 330

// Perspective-correct stand-in for vanilla core/gui: x and y arrive undivided, w in ProjectiveW
// (RENDERLIB_PROJECTIVE). Pairs with the vanilla fragment shader.

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in float ProjectiveW;

out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, Position.z * ProjectiveW, ProjectiveW);
    vertexColor = Color;
}
