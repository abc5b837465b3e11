#version 150
// Stand-in for Minecraft (host, not part of the mod): built-in core shader.

uniform vec4 ColorModulator;

out vec4 fragColor;

void main() {
    fragColor = ColorModulator;
}
