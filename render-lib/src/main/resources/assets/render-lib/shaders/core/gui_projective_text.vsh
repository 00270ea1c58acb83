#version 330

// Perspective-correct stand-in for vanilla core/rendertype_text and rendertype_text_intensity
// (RENDERLIB_PROJECTIVE); the outputs match what their fragment shaders read.

#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in float ProjectiveW;

uniform sampler2D Sampler2;

out float sphericalVertexDistance;
out float cylindricalVertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, Position.z * ProjectiveW, ProjectiveW);
    vec3 planar = vec3(Position.xy / ProjectiveW, Position.z);
    sphericalVertexDistance = fog_spherical_distance(planar);
    cylindricalVertexDistance = fog_cylindrical_distance(planar);
    vertexColor = Color * texelFetch(Sampler2, UV2 / 16, 0);
    texCoord0 = UV0;
}
