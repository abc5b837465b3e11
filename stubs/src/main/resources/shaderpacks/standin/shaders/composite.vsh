// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's composite pass.
#version 330 core

out vec2 texcoord;

void main() {
    texcoord = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(texcoord * 2.0 - 1.0, 0.0, 1.0);
}
