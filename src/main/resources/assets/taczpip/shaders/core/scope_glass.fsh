#version 150

// Sampler0: the box after the optic was drawn (mipmapped); Sampler1: the box before it.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform float Pass;      // 0 glass, 1 mark the aperture in alpha, 2 give the alpha back
uniform vec4 CopyRect;   // box origin and size in framebuffer pixels
uniform vec2 TexSize;    // allocated size of the copies
uniform vec4 Lens;       // centre (px), radius (px), 1 for a sight
uniform vec2 Extent;     // half width and height (px)
uniform vec4 Tint;       // coating colour, strength
uniform vec4 Effects;    // edge darkening, reflections, rim distortion, chromatic aberration
uniform vec4 Surface;    // dust, drift x, drift y, reticle ghost
uniform vec4 Shadow;     // shift x, shift y, pupil radius, strength (radii)
uniform vec2 Flags;      // aperture from Sampler0 alpha, fade
uniform vec4 Reticle;    // glow, blur, parallax, fringes
uniform vec4 Eye;        // eye offset from its rest x, y (radii), reticle distortion, reticle present

out vec4 fragColor;

vec2 toUv(vec2 pixel) {
    // Clamped into the copied part; the textures may be larger than the box.
    vec2 p = clamp(pixel - CopyRect.xy, vec2(0.5), CopyRect.zw - 0.5);
    return p / TexSize;
}

vec3 after(vec2 pixel, float lod) {
    return textureLod(Sampler0, toUv(pixel), lod).rgb;
}

vec3 before(vec2 pixel, float lod) {
    return textureLod(Sampler1, toUv(pixel), lod).rgb;
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

void main() {
    vec2 pixel = gl_FragCoord.xy;
    if (Pass > 1.5) {
        fragColor = vec4(0.0, 0.0, 0.0, texture(Sampler1, toUv(pixel)).a);
        return;
    }
    if (Pass > 0.5) {
        fragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }

    // Position in the lens, in radii along each axis (an ellipse for sights).
    vec2 d = (pixel - Lens.xy) / max(Extent, vec2(1.0));
    float aperture = Flags.x > 0.5 ? texture(Sampler0, toUv(pixel)).a : step(length(d), 1.0);
    // The glass's sweet spot drifts toward the screen centre.
    vec2 e = d - Surface.yz;
    // A sight's window is a rectangle: its edge is where either axis reaches 1.
    float r = clamp(Lens.w > 0.5 ? max(abs(e.x), abs(e.y)) : length(e), 0.0, 1.5);
    float rim = smoothstep(0.7, 1.0, r);

    // Rim distortion: the image is squeezed toward the rim and goes soft there (mip LOD).
    vec2 warp = Lens.xy + (d - e * Effects.z * 0.02 * r * r * r) * Extent;
    float lod = Effects.z * 0.6 * rim;
    // Chromatic aberration pulls red and blue apart along the radius.
    vec2 fringe = normalize(e + 1e-5) * Effects.w * 2.5 * r * r;
    bool reticle = Eye.w > 0.5;
    vec3 col;
    if (reticle) {
        // The reticle is taken out and put back with its own effects below.
        col = vec3(before(warp + fringe, lod).r, before(warp, lod).g, before(warp - fringe, lod).b);
    } else {
        col = vec3(after(warp + fringe, lod).r, after(warp, lod).g, after(warp - fringe, lod).b);
    }

    if (reticle) {
        float off = length(Eye.xy);
        // Parallax moves the reticle with the eye; distortion bends its outer parts toward the rim.
        vec2 shift = Eye.xy * Reticle.z * 0.06 * Extent + (d * Eye.z * 0.04 * r * r) * Extent;
        vec2 rp = pixel - shift;
        float rlod = Reticle.y * (0.15 + 2.0 * off + 1.5 * rim);
        vec2 rf = normalize(d + 1e-5) * Reticle.w * (0.25 + 3.0 * off + 1.5 * r);
        vec3 ret = vec3(after(rp + rf, rlod).r - before(rp + rf, rlod).r,
                        after(rp, rlod).g - before(rp, rlod).g,
                        after(rp - rf, rlod).b - before(rp - rf, rlod).b);
        // Illuminated (brighter than the scene) reticles glow, more so against a dark background.
        vec3 halo = max(after(rp, 3.0) - before(rp, 3.0), 0.0);
        float dark = 1.0 - dot(before(pixel, 4.0), vec3(0.299, 0.587, 0.114));
        ret += halo * Reticle.x * (0.4 + dark) + max(ret, 0.0) * Reticle.x * 0.3;
        // A faint second image from light bouncing between the lens elements, drifting with the eye.
        vec2 gp = rp - (Eye.xy * 0.25 + vec2(0.04, -0.03)) * Extent;
        ret += (after(gp, 2.0) - before(gp, 2.0)) * Surface.w * 0.2;
        col += ret;
    }

    // Coating tint; strengths above 1 go past the colour itself.
    col = max(mix(col, col * Tint.rgb, Tint.a), 0.0);
    // Light lost toward the edge.
    col *= 1.0 - clamp(Effects.x * 0.12 * r * r * r * r, 0.0, 0.9);
    // Reflections: a highlight, the coating's sheen and a dim mirror image with ghosts of bright spots.
    vec3 mirror = after(Lens.xy - d * Extent * 0.8, 4.0);
    float spot = exp(-dot(d - vec2(-0.45, 0.45), d - vec2(-0.45, 0.45)) * 10.0);
    col += Effects.y * (spot * 0.02 + vec3(0.004, 0.009, 0.007) * (0.3 + r * r)
            + mirror * 0.012 + max(mirror - 0.8, 0.0) * 0.2);
    // Dust and smudges, fixed to the glass.
    float dust = smoothstep(0.6, 0.95, noise(d * 9.0 + 3.0)) * 0.6 + smoothstep(0.55, 0.9, noise(d * 3.0 - 7.0)) * 0.4;
    col = mix(col, col * 0.85 + 0.04, clamp(Surface.x * dust * 0.35, 0.0, 1.0));
    // The tube's shadow when the eye leaves the eyebox (Shadow.w is 0 for sights).
    float crescent = smoothstep(Shadow.z - 0.2, Shadow.z + 0.05, length(d - Shadow.xy));
    col *= 1.0 - Shadow.w * crescent;

    vec3 original = after(pixel, 0.0);
    fragColor = vec4(mix(original, col, clamp(Flags.y, 0.0, 1.0) * aperture), 1.0);
}
