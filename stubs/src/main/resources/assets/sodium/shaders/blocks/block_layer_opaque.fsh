// Stand-in for Embeddium (host, not part of the mod): chunk fragment shader.
#version 330 core

in vec4 v_Color;

out vec4 fragColor;

void main() {
    fragColor = v_Color;
}
