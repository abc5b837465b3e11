// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's terrain program.
#version 330 core

uniform mat4 iris_ProjMat;
uniform mat4 iris_ModelViewMat;
uniform vec3 cameraPosition;
uniform mat4 shadowProjection;
uniform mat4 shadowModelView;

out vec4 color;
out vec3 shadowPos;

void main() {
    vec3 position = vaPosition;
    gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(position, 1.0);
    vec4 shadowClip = shadowProjection * shadowModelView * vec4(position + cameraPosition, 1.0);
    shadowPos = shadowClip.xyz / shadowClip.w * 0.5 + 0.5;
    color = vaColor;
}
