#version 150

uniform sampler2D Sampler0; // depth: the pack's, or the main target's after the hand render
uniform sampler2D Sampler1; // the cover written last frame (R)

uniform float Mode; // 1: pack depth, the gun is nearer than 0.6; 0: main depth, the gun is anything drawn
uniform float Pass; // 1: record this frame's cover; 0: mark the mask's alpha

out vec4 fragColor;

void main() {
    ivec2 p = ivec2(gl_FragCoord.xy);
    float depth = texelFetch(Sampler0, p, 0).r;
    float gun = depth < (Mode > 0.5 ? 0.6 : 1.0) ? 1.0 : 0.0;
    if (Pass > 0.5) {
        fragColor = vec4(gun, 0.0, 0.0, 1.0);
        return;
    }
    // The aperture widens over where the gun is now or was last frame.
    if (max(gun, texelFetch(Sampler1, p, 0).r) < 0.5) {
        discard;
    }
    fragColor = vec4(1.0);
}
