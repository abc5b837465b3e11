#version 150

uniform sampler2D Sampler0; // source: the frame (gather) or the half-size blur
uniform sampler2D Sampler1; // lens mask (red)
uniform sampler2D Sampler2; // depth
uniform sampler2D Sampler3; // the drawn scope mask

uniform float Pass;    // 0 gather, 1 blur, 2 apply
uniform float Pack;    // depth is the pack's (gun nearer than 0.6)
uniform vec2 Step;     // one tap in texture coordinates
uniform float Sigma;   // Gaussian reach in half-size texels
uniform float Amount;  // blur opacity over the world
uniform vec3 Offset;   // mask shift in pixels, and 1 when the drawn scope mask is on unit 3
uniform float UseMask; // 0: no lens to keep sharp

in vec2 uv;
out vec4 fragColor;

float gunAt(ivec2 p) {
    return texelFetch(Sampler2, p, 0).r < (Pack > 0.5 ? 0.6 : 1.0) ? 1.0 : 0.0;
}

void main() {
    if (Pass < 0.5) {
        // Half size, gun pixels left out; alpha carries how much world each texel holds.
        ivec2 base = ivec2(gl_FragCoord.xy) * 2;
        vec4 sum = vec4(0.0);
        for (int i = 0; i < 4; i++) {
            ivec2 p = base + ivec2(i & 1, i >> 1);
            float world = 1.0 - gunAt(p);
            sum += vec4(texelFetch(Sampler0, p, 0).rgb * world, world);
        }
        fragColor = sum * 0.25;
        return;
    }
    if (Pass < 1.5) {
        float texels = max(length(Step * vec2(textureSize(Sampler0, 0))), 1e-3);
        vec4 sum = vec4(0.0);
        float weights = 0.0;
        for (int i = 0; i < 8; i++) {
            float k = float(i) - 3.5;
            float w = exp(-0.5 * (k * texels / Sigma) * (k * texels / Sigma));
            sum += texture(Sampler0, uv + Step * k) * w;
            weights += w;
        }
        fragColor = sum / weights;
        return;
    }
    vec4 blurred = texture(Sampler0, uv);
    float lens = 0.0;
    if (UseMask > 0.5) {
        vec2 pixel = gl_FragCoord.xy - Offset.xy;
        lens = Offset.z > 0.5
                ? texture(Sampler3, pixel / vec2(textureSize(Sampler3, 0))).r
                : texture(Sampler1, pixel / vec2(textureSize(Sampler1, 0))).r;
    }
    float gun = gunAt(ivec2(gl_FragCoord.xy));
    // Texels that held no world at all (deep inside the gun) are left alone.
    float world = blurred.a > 0.01 ? 1.0 : 0.0;
    fragColor = vec4(blurred.rgb / max(blurred.a, 0.01), Amount * (1.0 - lens) * (1.0 - gun) * world);
}
