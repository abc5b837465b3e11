// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's entity program.
#version 330 core

in vec4 color;

void main() {
    gl_FragData[0] = vec4(color.rgb * 0.9, color.a);
    gl_FragData[1] = vec4(1.0, 0.0, 0.0, 1.0);
}
