// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's terrain program.
#version 330 core

uniform sampler2D shadowtex0;

in vec4 color;
in vec3 shadowPos;

void main() {
    float light = 1.0;
    if (all(greaterThan(shadowPos, vec3(0.0))) && all(lessThan(shadowPos, vec3(1.0)))) {
        light = texture(shadowtex0, shadowPos.xy).r + 0.002 < shadowPos.z ? 0.55 : 1.0;
    }
    gl_FragData[0] = vec4(color.rgb * light, 1.0);
    gl_FragData[1] = vec4(light, 0.0, 0.0, 1.0);
}
