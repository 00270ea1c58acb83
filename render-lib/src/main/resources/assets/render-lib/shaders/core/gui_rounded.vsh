#version 330

// Rounded GUI boxes. Position.z carries the packed metadata (radius 12 bits, parameter 10 bits,
// mode 2 bits), UV0 the local position in the box (plus phase/length codes for animated borders),
// UV2 the box size. Under RENDERLIB_PROJECTIVE, x and y arrive undivided with w in ProjectiveW.

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
#ifdef RENDERLIB_PROJECTIVE
in float ProjectiveW;
#endif

out vec4 vertexColor;
out vec2 localPos;
flat out vec2 boxSize;
flat out int metadata;

void main() {
#ifdef RENDERLIB_PROJECTIVE
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, ProjectiveW);
#else
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, 1.0);
#endif
    vertexColor = Color;
    localPos = UV0;
    boxSize = vec2(UV2);
    metadata = int(Position.z + 0.5);
}
