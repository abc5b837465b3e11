// Stand-in for Oculus (host, not part of the mod): the stand-in shader pack's composite pass (distance haze, grade, temporal smoothing).
#version 330 core

uniform sampler2D colortex0;
// The last final image: each frame is half this one and half the history.
uniform sampler2D colortex2;
uniform sampler2D depthtex0;
uniform mat4 gbufferProjection;
uniform mat4 gbufferProjectionInverse;

in vec2 texcoord;

const vec3 hazeColor = vec3(0.72, 0.80, 0.92);

void main() {
    vec3 color = texture(colortex0, texcoord).rgb;
    float depth = texture(depthtex0, texcoord).r;
    if (depth < 1.0) {
        vec4 view = gbufferProjectionInverse * vec4(vec3(texcoord, depth) * 2.0 - 1.0, 1.0);
        float distance = length(view.xyz / view.w);
        color = mix(color, hazeColor, clamp((distance - 32.0) / 240.0, 0.0, 0.45));
    }
    // Vignette scaled by the field of view: wider views darken the corners more.
    float tanHalfFov = 1.0 / gbufferProjection[1][1];
    vec2 centered = (texcoord - 0.5) * 2.0;
    color *= 1.0 - 0.25 * tanHalfFov * dot(centered, centered);
    color = pow(color, vec3(0.95)) * vec3(1.04, 1.0, 0.94);
    gl_FragData[0] = vec4(mix(color, texture(colortex2, texcoord).rgb, 0.5), 1.0);
}
