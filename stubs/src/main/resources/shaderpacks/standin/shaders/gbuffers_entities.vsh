// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's entity program.
#version 330 core

uniform mat4 gbufferProjection;
uniform mat4 gbufferModelView;

out vec4 color;

void main() {
    gl_Position = gbufferProjection * gbufferModelView * vec4(vaPosition, 1.0);
    color = vaColor;
}
