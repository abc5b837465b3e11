// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's shadow program.
#version 330 core

uniform mat4 iris_ProjMat;
uniform mat4 iris_ModelViewMat;

out vec4 color;

void main() {
    gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(vaPosition, 1.0);
    color = vaColor;
}
