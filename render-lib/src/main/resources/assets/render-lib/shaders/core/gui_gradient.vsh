#version 330

// Gradient GUI boxes. Position.z: radius (12 bits) and the gradient parameter (10 bits: angle as a
// fraction of a turn, or log2 radius over -10..16 for radial). Color: flags (type ordinal, 4 =
// repeating), centre x, centre y, opacity as bytes. UV0: local position; UV2: box size.

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
#ifdef RENDERLIB_PROJECTIVE
in float ProjectiveW;
#endif

out vec2 localPos;
flat out vec4 gradientInfo;
flat out vec2 boxSize;
flat out int metadata;

void main() {
#ifdef RENDERLIB_PROJECTIVE
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, ProjectiveW);
#else
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, 1.0);
#endif
    localPos = UV0;
    gradientInfo = Color;
    boxSize = vec2(UV2);
    metadata = int(Position.z + 0.5);
}
