// Stand-in for Embeddium (host, not part of the mod): chunk vertex shader; vertices are region-relative.
#version 330 core

layout(location = 0) in vec3 a_Pos;
layout(location = 1) in vec4 a_Color;

uniform mat4 u_ProjectionMatrix;
uniform mat4 u_ModelViewMatrix;
uniform vec3 u_RegionOffset;

out vec4 v_Color;

void main() {
    v_Color = a_Color;
    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(a_Pos + u_RegionOffset, 1.0);
}
