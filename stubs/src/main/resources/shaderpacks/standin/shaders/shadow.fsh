// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's shadow program.
#version 330 core

in vec4 color;

void main() {
    gl_FragData[0] = color;
}
