#version 150

// The unit quad (0..1) placed on the box around the optic, given in NDC.
in vec3 Position;

uniform vec4 Rect;

void main() {
    gl_Position = vec4(mix(Rect.xy, Rect.zw, Position.xy), 0.0, 1.0);
}
