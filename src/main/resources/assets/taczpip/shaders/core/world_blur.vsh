#version 150

// A full-screen quad in NDC.
in vec3 Position;

out vec2 uv;

void main() {
    uv = Position.xy * 0.5 + 0.5;
    gl_Position = vec4(Position.xy, 0.0, 1.0);
}
