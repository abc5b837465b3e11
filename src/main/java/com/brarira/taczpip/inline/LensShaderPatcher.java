/*
 * Rewrites GLSL shader source so each vertex is drawn either in the normal view or in a zoomed
 * scope view, chosen per instance, with the scope view kept inside a lens area on screen. Every
 * entry point ends in patch, which renames the shader's single main() to taczpip_main, appends a
 * new main that runs lens logic around it, and can insert a header after the #version/#extension
 * lines. patchVertex and patchFragment serve plain programs. patchIrisProgram and
 * patchIrisComposite serve shader pack programs: they first wrap projection matrix uniforms in
 * zoom functions and add explicit bindings. Static sets record patched vertex programs and skip
 * reasons already logged.
 */
package com.brarira.taczpip.inline;

import com.brarira.taczpip.PipScopeMode;
import com.brarira.taczpip.config.TaczPipConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;

@OnlyIn(Dist.CLIENT)
public final class LensShaderPatcher {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Also serves as the already-patched marker: patch refuses any source that contains this text.
     */
    public static final String BLOCK_NAME = "TaczPipInline";
    public static final String MASK_SAMPLER = "taczpip_MaskTex";

    /**
     * Only the first #version match is read, by both explicitBindings and patch.
     */
    private static final Pattern VERSION = Pattern.compile("#version\\s+(\\d+)");
    /**
     * Matches void main() or void main(void) in the raw text, so a second match, even in a comment
     * or an inactive #if branch, makes patch give up.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Multiline mode makes ^ and $ work per line; patch puts headers after the last match so that
     * #version stays first.
     */
    private static final Pattern PREAMBLE_LINE = Pattern.compile("(?m)^[ \\t]*#(?:version|extension)\\b.*$");

    /**
     * Under std140 every member is 16 bytes: Params at offset 0, Lens at 16, Mask at 32, Motion at
     * 48 and Planes at 64 with a 16-byte stride, 192 bytes in all. Params.x above 0.5 turns the
     * lens on, Params.y is the zoom factor, Params.z can force the scope branch, and Params.w of
     * 0.5 or more switches off the plain-program path.
     */
    private static final String BLOCK_BODY =
            " {\n"
                    + "    vec4 taczpip_Params;\n"
                    + "    vec4 taczpip_Lens;\n"
                    + "    vec4 taczpip_Mask;\n"
                    + "    vec4 taczpip_Motion;\n"
                    + "    vec4 taczpip_Planes[8];\n"
                    + "};\n";

    /**
     * Declared without a binding point, unlike irisBlock, which fixes one.
     */
    private static final String BLOCK = "\nlayout(std140) uniform " + BLOCK_NAME + BLOCK_BODY;

    /**
     * maskAt clamps the texel to the mask size, so lookups past an edge read the border texel;
     * aperture reads red, otherwise alpha, against 0.5. When Mask.z is above 0.5, inLens tests the
     * mask at the fragment position minus Mask.xy. If Motion.w is below 0.5 it uses alpha;
     * otherwise it needs red there and at four points e = int(Motion.w - 1) pixels away. For
     * example, Motion.w 3 gives e 2, so the pixels 2 left, right, up and down must also be red.
     */
    private static final String IN_LENS_BODY =
            "bool taczpip_maskAt(ivec2 taczpip_p, bool taczpip_aperture) {\n"
                    + "    ivec2 taczpip_size = textureSize(" + MASK_SAMPLER + ", 0);\n"
                    + "    vec4 taczpip_m = texelFetch(" + MASK_SAMPLER + ", clamp(taczpip_p, ivec2(0), taczpip_size - 1), 0);\n"
                    + "    return (taczpip_aperture ? taczpip_m.r : taczpip_m.a) > 0.5;\n"
                    + "}\n\n"
                    + "bool taczpip_inLens() {\n"
                    + "    if (taczpip_Mask.z > 0.5) {\n"
                    + "        ivec2 taczpip_texel = ivec2(gl_FragCoord.xy - taczpip_Mask.xy);\n"
                    + "        if (taczpip_Motion.w < 0.5) return taczpip_maskAt(taczpip_texel, false);\n"
                    + "        if (!taczpip_maskAt(taczpip_texel, true)) return false;\n"
                    + "        int taczpip_e = int(taczpip_Motion.w - 1.0);\n"
                    + "        if (taczpip_e <= 0) return true;\n"
                    + "        return taczpip_maskAt(taczpip_texel + ivec2(taczpip_e, 0), true)\n"
                    + "                && taczpip_maskAt(taczpip_texel - ivec2(taczpip_e, 0), true)\n"
                    + "                && taczpip_maskAt(taczpip_texel + ivec2(0, taczpip_e), true)\n"
                    + "                && taczpip_maskAt(taczpip_texel - ivec2(0, taczpip_e), true);\n"
                    + "    }\n"
                    + "    vec2 taczpip_offset = gl_FragCoord.xy - taczpip_Lens.xy;\n"
                    + "    return dot(taczpip_offset, taczpip_offset) <= taczpip_Lens.z;\n"
                    + "}\n";

    /**
     * Without the mask the lens is a circle: Lens.xy is its centre in window pixels and Lens.z its
     * squared radius. Centre (400,300), Lens.z 2500 and fragment (430,340) give 900 + 1600 = 2500,
     * which lies on the rim and counts as inside.
     */
    private static final String IN_LENS = "uniform sampler2D " + MASK_SAMPLER + ";\n\n" + IN_LENS_BODY;

    /**
     * Built in the static block because it embeds CLIP_SCOPE and CLIP_OPEN.
     */
    private static final String VERTEX_SUFFIX;

    /**
     * One clip distance per taczpip_Planes entry, from the vertex's clip-space x, y and w; a plane
     * (a,b,c) keeps points where a*x + b*y + c*w is not negative.
     */
    private static final String CLIP_SCOPE;

    /**
     * Every distance is 1.0, so nothing outside the scope branch is cut by the planes.
     */
    private static final String CLIP_OPEN;

    static {
        StringBuilder clipScope = new StringBuilder();
        StringBuilder clipOpen = new StringBuilder();
        // The count of 8 matches the taczpip_Planes array size in BLOCK_BODY.
        for (int i = 0; i < 8; i++) {
            clipScope.append("        gl_ClipDistance[").append(i)
                    .append("] = dot(taczpip_Planes[").append(i).append("].xyz, gl_Position.xyw);\n");
            clipOpen.append("        gl_ClipDistance[").append(i).append("] = 1.0;\n");
        }
        CLIP_SCOPE = clipScope.toString();
        CLIP_OPEN = clipOpen.toString();
        // taczpip_main runs first, so gl_Position holds the program's own result before it is
        // adjusted. max(gl_InstanceID, int(Params.z)) == 1 holds for instance 1 when Params.z is
        // at most 1, or for instance 0 when Params.z is 1. The scope branch scales clip x and y by
        // the zoom, so zoom 4 moves x = 0.1w to 0.4w.
        VERTEX_SUFFIX = BLOCK + "\n"
                + "void main() {\n"
                + "    taczpip_main();\n"
                + "    bool taczpip_active = taczpip_Params.x > 0.5 && taczpip_Params.w < 0.5;\n"
                + "    if (taczpip_active && max(gl_InstanceID, int(taczpip_Params.z)) == 1) {\n"
                + "        gl_Position.xy *= taczpip_Params.y;\n"
                + "        gl_Position.z = 0.499 * gl_Position.z - 0.501 * gl_Position.w;\n"
                + CLIP_SCOPE
                + "    } else {\n"
                + "        if (taczpip_active) {\n"
                + "            gl_Position.z = 0.5 * (gl_Position.z + gl_Position.w);\n"
                + "        }\n"
                + CLIP_OPEN
                + "    }\n"
                + "}\n";
    }

    /**
     * Holds names whose patchVertex call succeeded; patchIrisProgram never adds to it.
     */
    private static final Set<String> patchedVertexPrograms = new HashSet<>();
    /**
     * Set by the first successful patchFragment and never cleared here.
     */
    private static boolean fragmentEdgeCompiled;

    /**
     * The vertex suffix maps NDC z in [-1,1] to [-1,-0.002] for the scope and to [0,1] for the
     * normal view, so with the default depth range scope depth lies in 0..0.499 and normal depth
     * in 0.5..1. For example, NDC z 0 becomes depth 0.2495 or 0.75. The 0.4995 threshold falls in
     * that gap, so only scope fragments outside the lens are discarded.
     */
    private static final String FRAGMENT_SUFFIX = BLOCK
            + IN_LENS + "\n"
            + "void main() {\n"
            + "    if (taczpip_Params.x > 0.5 && taczpip_Params.w < 0.5 && gl_FragCoord.z < 0.4995\n"
            + "            && !taczpip_inLens()) discard;\n"
            + "    taczpip_main();\n"
            + "}\n";

    /**
     * Word boundaries in rewriteMatrix keep iris_ProjMat from matching inside iris_ProjMatInverse
     * and gbufferProjection from matching gbufferProjectionInverse.
     */
    private static final String[] FORWARD_MATRICES = {
            "iris_ProjMat", "iris_ProjectionMatrix", "gbufferProjection"
    };
    private static final String PREVIOUS_MATRIX = "gbufferPreviousProjection";
    private static final String[] INVERSE_MATRICES = {
            "iris_ProjMatInverse", "iris_ProjectionMatrixInverse", "gbufferProjectionInverse"
    };
    /**
     * zoomFwd scales rows 0 and 1 of every column, which equals scaling the clip x and y of the
     * product. zoomInv scales columns 0 and 1 by 1/zoom, the same scaling undone on the input
     * side, since (S*P)^-1 = P^-1 * S^-1. Both call taczpip_zoomHere, so ZOOM_BY_VIEW or
     * ZOOM_BY_SAMPLE must come earlier in the header.
     */
    private static final String ZOOM_FUNCTIONS =
            "mat4 taczpip_zoomFwd(mat4 taczpip_m) {\n"
                    + "    if (taczpip_zoomHere()) {\n"
                    + "        float taczpip_z = taczpip_Params.y;\n"
                    + "        taczpip_m[0].xy *= taczpip_z;\n"
                    + "        taczpip_m[1].xy *= taczpip_z;\n"
                    + "        taczpip_m[2].xy *= taczpip_z;\n"
                    + "        taczpip_m[3].xy *= taczpip_z;\n"
                    + "    }\n"
                    + "    return taczpip_m;\n"
                    + "}\n\n"
                    + "mat4 taczpip_zoomInv(mat4 taczpip_m) {\n"
                    + "    if (taczpip_zoomHere()) {\n"
                    + "        float taczpip_z = 1.0 / taczpip_Params.y;\n"
                    + "        taczpip_m[0] *= taczpip_z;\n"
                    + "        taczpip_m[1] *= taczpip_z;\n"
                    + "    }\n"
                    + "    return taczpip_m;\n"
                    + "}\n";

    /**
     * The new main writes taczpip_here before calling taczpip_main, so every wrapped matrix in one
     * invocation sees the same choice.
     */
    private static final String ZOOM_BY_VIEW = "bool taczpip_here;\nbool taczpip_zoomHere() { return taczpip_here; }\n\n";

    /**
     * The forward declaration is needed because zoomPrev calls zoomFwd, which ZOOM_FUNCTIONS
     * defines later. taczpip_coord is a 0..1 screen position; (Mask.w, Lens.w) turns it into
     * pixels. zoomHere caches the lens test per coordinate, and testedCoord starts at (-1,-1) so
     * the first call always tests. historyCrossesEdge uses band Motion.y inside and Motion.x
     * outside. With Lens.z 2500 (rim 50) and Motion.y 4, inside pixels over 46 pixels from the
     * centre count. rejectHistory scales clip x and y by 1e4, sending any off-centre point far off
     * screen.
     */
    private static final String ZOOM_BY_SAMPLE =
            "mat4 taczpip_zoomFwd(mat4 taczpip_m);\n"
                    + "vec2 taczpip_coord;\n"
                    + "float taczpip_depth = 0.0;\n"
                    + "vec2 taczpip_testedCoord = vec2(-1.0);\n"
                    + "bool taczpip_testedInside;\n\n"
                    + "bool taczpip_inLensAt(vec2 taczpip_c) {\n"
                    + "    vec2 taczpip_frame = vec2(taczpip_Mask.w, taczpip_Lens.w);\n"
                    + "    if (taczpip_Mask.z > 0.5) {\n"
                    + "        ivec2 taczpip_size = textureSize(" + MASK_SAMPLER + ", 0);\n"
                    + "        ivec2 taczpip_texel = clamp(ivec2(taczpip_c * taczpip_frame - taczpip_Mask.xy), ivec2(0), taczpip_size - 1);\n"
                    + "        return texelFetch(" + MASK_SAMPLER + ", taczpip_texel, 0).r > 0.5;\n"
                    + "    }\n"
                    + "    vec2 taczpip_offset = taczpip_c * taczpip_frame - taczpip_Lens.xy;\n"
                    + "    return dot(taczpip_offset, taczpip_offset) <= taczpip_Lens.z;\n"
                    + "}\n\n"
                    + "bool taczpip_zoomHere() {\n"
                    + "    if (taczpip_Params.x < 0.5) return false;\n"
                    + "    if (taczpip_coord != taczpip_testedCoord) {\n"
                    + "        taczpip_testedCoord = taczpip_coord;\n"
                    + "        taczpip_testedInside = taczpip_inLensAt(taczpip_coord);\n"
                    + "    }\n"
                    + "    return taczpip_testedInside;\n"
                    + "}\n\n"
                    + "bool taczpip_historyCrossesEdge() {\n"
                    + "    if (taczpip_Params.x < 0.5) return false;\n"
                    + "    bool taczpip_inside = taczpip_zoomHere();\n"
                    + "    float taczpip_band = taczpip_inside ? taczpip_Motion.y : taczpip_Motion.x;\n"
                    + "    if (taczpip_band <= 0.0) return false;\n"
                    + "    float taczpip_d = length(taczpip_coord * vec2(taczpip_Mask.w, taczpip_Lens.w) - taczpip_Lens.xy);\n"
                    + "    return taczpip_inside ? taczpip_d > sqrt(taczpip_Lens.z) - taczpip_band\n"
                    + "                          : taczpip_d < taczpip_Motion.z + taczpip_band;\n"
                    + "}\n\n"
                    + "mat4 taczpip_rejectHistory(mat4 taczpip_m) {\n"
                    + "    taczpip_m[0].xy *= 1.0e4;\n"
                    + "    taczpip_m[1].xy *= 1.0e4;\n"
                    + "    taczpip_m[2].xy *= 1.0e4;\n"
                    + "    taczpip_m[3].xy *= 1.0e4;\n"
                    + "    return taczpip_m;\n"
                    + "}\n\n"
                    + "mat4 taczpip_zoomPrev(mat4 taczpip_m) {\n"
                    + "    if (taczpip_historyCrossesEdge()) return taczpip_rejectHistory(taczpip_m);\n"
                    + "    if (taczpip_depth >= 1.0) {\n"
                    + "        return taczpip_zoomHere() ? taczpip_rejectHistory(taczpip_m) : taczpip_m;\n"
                    + "    }\n"
                    + "    return taczpip_zoomFwd(taczpip_m);\n"
                    + "}\n\n"
                    + "vec4 taczpip_noteDepth(vec2 taczpip_c, vec4 taczpip_v, bool taczpip_gathered) {\n"
                    + "    taczpip_coord = taczpip_c;\n"
                    + "    taczpip_depth = taczpip_gathered ? max(max(taczpip_v.x, taczpip_v.y), max(taczpip_v.z, taczpip_v.w)) : taczpip_v.x;\n"
                    + "    return taczpip_v;\n"
                    + "}\n"
                    + "vec4 taczpip_fetchDepth(sampler2D taczpip_s, ivec2 taczpip_t, int taczpip_l) {\n"
                    + "    return taczpip_noteDepth((vec2(taczpip_t) + 0.5) / vec2(textureSize(taczpip_s, taczpip_l)),\n"
                    + "            texelFetch(taczpip_s, taczpip_t, taczpip_l), false);\n"
                    + "}\n"
                    + "vec4 taczpip_sampleDepth(sampler2D taczpip_s, vec2 taczpip_c) {\n"
                    + "    return taczpip_noteDepth(taczpip_c, texture(taczpip_s, taczpip_c), false);\n"
                    + "}\n"
                    + "vec4 taczpip_sampleDepth(sampler2D taczpip_s, vec2 taczpip_c, float taczpip_b) {\n"
                    + "    return taczpip_noteDepth(taczpip_c, texture(taczpip_s, taczpip_c, taczpip_b), false);\n"
                    + "}\n"
                    + "vec4 taczpip_sampleDepthLod(sampler2D taczpip_s, vec2 taczpip_c, float taczpip_l) {\n"
                    + "    return taczpip_noteDepth(taczpip_c, textureLod(taczpip_s, taczpip_c, taczpip_l), false);\n"
                    + "}\n"
                    + "#if __VERSION__ >= 400\nvec4 taczpip_gatherDepth(sampler2D taczpip_s, vec2 taczpip_c) {\n"
                    + "    return taczpip_noteDepth(taczpip_c, textureGather(taczpip_s, taczpip_c), true);\n"
                    + "}\n"
                    + "vec4 taczpip_gatherDepth(sampler2D taczpip_s, vec2 taczpip_c, int taczpip_comp) {\n"
                    + "    return taczpip_noteDepth(taczpip_c, taczpip_comp == 0 ? textureGather(taczpip_s, taczpip_c, 0) : taczpip_comp == 1 ? textureGather(taczpip_s, taczpip_c, 1) : taczpip_comp == 2 ? textureGather(taczpip_s, taczpip_c, 2) : textureGather(taczpip_s, taczpip_c, 3), true);\n"
                    + "}\n#endif\n\n";

    /**
     * Only the function name and the first argument are matched, so the replacement keeps the
     * remaining arguments and the closing parenthesis.
     */
    private static final Pattern DEPTH_FETCH =
            Pattern.compile("\\b(texelFetch|texture|textureLod|textureGather)\\s*\\(\\s*(depthtex[0-2]|dhDepthTex[0-9]?)\\b");

    /**
     * Finds a function header at line start that returns float or vec2 to vec4 and whose first
     * parameter is vec2 or vec3; group 1 is that type, group 2 its name, and the match ends at the
     * body's brace.
     */
    private static final Pattern SCREEN_FUNCTION = Pattern.compile(
            "(?m)^[ \\t]*(?:vec[234]|float)\\s+\\w+\\s*\\(\\s*(?:in\\s+)?(vec2|vec3)\\s+(\\w+)[^)]*\\)\\s*\\{");
    /**
     * Keys are skip reasons plus "stages", so each message is logged once while the class is
     * loaded.
     */
    private static final Set<String> skipReasons = new HashSet<>();

    private LensShaderPatcher() {
    }

    /**
     * Checks isLoaded first, so the mode value is never read from an unloaded spec.
     */
    public static boolean wantsFragmentEdge() {
        if (!TaczPipConfig.CLIENT_SPEC.isLoaded()) {
            return false;
        }
        return TaczPipConfig.CLIENT.mode.get() == PipScopeMode.INLINE;
    }

    public static boolean isFragmentEdgeCompiled() {
        return fragmentEdgeCompiled;
    }

    public static boolean isVertexPatched(String programName) {
        return patchedVertexPrograms.contains(programName);
    }

    /**
     * No header is passed, so the block and new main follow the original code.
     */
    public static @Nullable String patchVertex(String source, String name) {
        String patched = patch(source, name, "", VERTEX_SUFFIX, "vertex");
        if (patched != null) {
            patchedVertexPrograms.add(name);
        }
        return patched;
    }

    public static @Nullable String patchFragment(String source, String name) {
        String patched = patch(source, name, "", FRAGMENT_SUFFIX, "fragment");
        if (patched != null) {
            fragmentEdgeCompiled = true;
        }
        return patched;
    }

    /**
     * Returns both stages or null, so a program never gets only one side patched.
     */
    public static @Nullable String[] patchIrisProgram(@Nullable String vertex, @Nullable String fragment,
                                                     boolean extraStages, String name) {
        if (vertex == null || fragment == null) {
            return null;
        }
        // Logged once under the "stages" key, however many such programs arrive.
        if (extraStages) {
            if (skipReasons.add("stages")) {
                LOGGER.info("[TaCZ-PiP] Shader pack programs with geometry or tessellation stages are left alone; any that draw the world, rather than shadows, will show unmagnified inside the INLINE lens");
            }
            return null;
        }
        // Both stages must accept explicit bindings before ensureReady or any rewriting runs.
        String vertexBindings = explicitBindings(vertex, name);
        String fragmentBindings = explicitBindings(fragment, name);
        if (vertexBindings == null || fragmentBindings == null) {
            return null;
        }
        InlineScopePass.ensureReady();

        String[] rewritten = rewriteMatrices(vertex, "taczpip_zoomFwd");
        // A non-empty list means the projection matrices already apply the zoom, so the suffix
        // leaves gl_Position alone; scaling both would zoom by Params.y squared.
        boolean zoomedByMatrix = !rewritten[1].isEmpty();

        String vertexHeader = vertexBindings + irisBlock()
                + "flat out int taczpip_view;\n" + ZOOM_BY_VIEW + ZOOM_FUNCTIONS;
        // taczpip_here must be set before taczpip_main so that the wrapped matrices inside it see
        // this vertex's view.
        String vertexSuffix = "\nvoid main() {\n"
                + "    taczpip_here = taczpip_Params.x > 0.5 && max(gl_InstanceID, int(taczpip_Params.z)) == 1;\n"
                + "    taczpip_main();\n"
                + "    taczpip_view = taczpip_here ? 1 : 0;\n"
                + "    if (taczpip_here) {\n"
                + (zoomedByMatrix ? "" : "        gl_Position.xy *= taczpip_Params.y;\n")
                + CLIP_SCOPE
                + "    } else {\n"
                + CLIP_OPEN
                + "    }\n"
                + "}\n";
        String patchedVertex = patch(rewritten[0], name, vertexHeader, vertexSuffix, "vertex");
        if (patchedVertex == null) {
            return null;
        }

        // The flat int passes the vertex's view choice unchanged to every fragment of the
        // primitive.
        String fragmentHeader = fragmentBindings + irisBlock() + irisInLens()
                + "flat in int taczpip_view;\n" + ZOOM_BY_VIEW + ZOOM_FUNCTIONS;
        // Discards scope fragments outside the lens and normal-view fragments inside it.
        String fragmentSuffix = "\nvoid main() {\n"
                + "    taczpip_here = taczpip_Params.x > 0.5 && taczpip_view == 1;\n"
                + "    if (taczpip_Params.x > 0.5 && taczpip_inLens() != (taczpip_view == 1)) discard;\n"
                + "    taczpip_main();\n"
                + "}\n";
        // Fragment matrices are wrapped as well, but only the vertex result decides
        // zoomedByMatrix.
        String[] rewrittenFragment = rewriteMatrices(fragment, "taczpip_zoomFwd");
        String patchedFragment = patch(rewrittenFragment[0], name, fragmentHeader, fragmentSuffix, "fragment");
        if (patchedFragment == null) {
            return null;
        }
        if (!zoomedByMatrix) {
            LOGGER.debug("[TaCZ-PiP] Shader pack program {} has no projection matrix to zoom; magnifying its output instead, which also magnifies its jitter", name);
        }
        return new String[]{patchedVertex, patchedFragment};
    }

    public static @Nullable String patchIrisComposite(@Nullable String fragment, String name) {
        if (fragment == null) {
            return null;
        }
        // zoomPrev wraps the previous projection: rim-band pixels get rejectHistory, far pixels
        // (depth at least 1) are rejected inside the lens and kept outside it, and everything else
        // goes through zoomFwd. With no matrix found there is nothing to adjust, so null is
        // returned.
        String[] rewritten = rewriteMatrices(fragment, "taczpip_zoomPrev");
        if (rewritten[1].isEmpty()) {
            return null;
        }
        String bindings = explicitBindings(fragment, name);
        if (bindings == null) {
            return null;
        }
        InlineScopePass.ensureReady();
        // ZOOM_BY_SAMPLE comes before ZOOM_FUNCTIONS because the latter calls its
        // taczpip_zoomHere.
        String header = bindings + irisBlock() + irisInLens() + ZOOM_BY_SAMPLE + ZOOM_FUNCTIONS;
        // The coordinate starts as this pixel's own position: fragment (960.5, 540.5) with Mask.w
        // 1920 and Lens.w 1080 gives about (0.5003, 0.5005). Depth reads and reconstruction
        // functions inside taczpip_main then overwrite it.
        String suffix = "\nvoid main() {\n"
                + "    taczpip_coord = gl_FragCoord.xy / vec2(taczpip_Mask.w, taczpip_Lens.w);\n"
                + "    taczpip_main();\n"
                + "}\n";
        // Runs on source whose matrices are already wrapped, since trackReconstructions looks for
        // taczpip_zoom in function bodies.
        return patch(trackReconstructions(trackDepthFetches(rewritten[0])), name, header, suffix, "composite");
    }

    /**
     * Targets functions that turn their first parameter from 0..1 into -1..1 and use a wrapped
     * matrix. It inserts statements at the top of the body that store that parameter as
     * taczpip_coord (and its z as taczpip_depth for vec3), so zoom choices follow the position
     * being reconstructed.
     */
    private static String trackReconstructions(String source) {
        Matcher header = SCREEN_FUNCTION.matcher(source);
        List<Integer> inserts = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        while (header.find()) {
            // The pattern ends at the brace, so end() - 1 is the opening brace.
            int open = header.end() - 1;
            int close = matchingBrace(source, open);
            if (close < 0) {
                continue;
            }
            String body = source.substring(open, close);
            String param = header.group(2);
            // Matches forms such as uv * 2.0 - 1.0 or uv*2.0f-1.0f, but not 2.0 * uv - 1.0.
            boolean toNdc = Pattern.compile("\\b" + param + "\\s*\\*\\s*2\\.0f?\\s*-\\s*1\\.0f?")
                    .matcher(body).find();
            if (toNdc && body.contains("taczpip_zoom")) {
                inserts.add(open + 1);
                String note = "\ntaczpip_coord = " + param + ".xy;";
                if (header.group(1).equals("vec3")) {
                    note += " taczpip_depth = " + param + ".z;";
                }
                notes.add(note);
            }
        }
        StringBuilder out = new StringBuilder(source);
        // Inserting back to front keeps the earlier offsets valid.
        for (int i = inserts.size() - 1; i >= 0; i--) {
            out.insert(inserts.get(i), notes.get(i));
        }
        return out.toString();
    }

    /**
     * Starting on the opening brace sets depth to 1; returns the brace that brings it back to
     * zero, or -1 if the text ends first.
     */
    private static int matchingBrace(String source, int open) {
        int depth = 0;
        for (int i = open; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each wrapper records the sample coordinate and depth through noteDepth and returns the value
     * unchanged; gathers keep the largest of four depths. fetchDepth turns a texel into its
     * centre: texel (10,20) of a 1920x1080 level gives (10.5/1920, 20.5/1080).
     */
    private static String trackDepthFetches(String source) {
        Matcher fetch = DEPTH_FETCH.matcher(source);
        StringBuilder out = new StringBuilder();
        while (fetch.find()) {
            // texture maps to the two- or three-argument sampleDepth, matching calls with or
            // without bias. The component form of textureGather uses a ternary chain because GLSL
            // requires that argument to be constant, and the gather wrappers exist only under
            // __VERSION__ >= 400.
            String wrapper = switch (fetch.group(1)) {
                case "texelFetch" -> "taczpip_fetchDepth";
                case "textureLod" -> "taczpip_sampleDepthLod";
                case "textureGather" -> "taczpip_gatherDepth";
                default -> "taczpip_sampleDepth";
            };
            fetch.appendReplacement(out, wrapper + "(" + fetch.group(2));
        }
        fetch.appendTail(out);
        return out.toString();
    }

    /**
     * GLSL 420 and up needs nothing for layout(binding); 140 to 419 needs the 420pack extension
     * directive; otherwise null after a warning.
     */
    private static @Nullable String explicitBindings(String source, String name) {
        Matcher version = VERSION.matcher(source);
        if (!version.find()) {
            skipped(name, "it has no #version line");
            return null;
        }
        int glsl = Integer.parseInt(version.group(1));
        if (glsl >= 420) {
            return "";
        }
        if (glsl < 140) {
            skipped(name, "GLSL " + glsl + " is too old");
            return null;
        }
        if (!GL.getCapabilities().GL_ARB_shading_language_420pack) {
            skipped(name, "the driver lacks GL_ARB_shading_language_420pack");
            return null;
        }
        return "#extension GL_ARB_shading_language_420pack : require\n";
    }

    /**
     * Warns once per reason, so later programs that fail for the same reason are skipped silently.
     */
    private static void skipped(String name, String reason) {
        if (skipReasons.add(reason)) {
            LOGGER.warn("[TaCZ-PiP] Not patching {} for the INLINE scope: {}. The lens will not work properly with this shader pack", name, reason);
        }
    }

    private static String irisBlock() {
        return "\nlayout(std140, binding = " + InlineScopePass.UBO_BINDING + ") uniform " + BLOCK_NAME + BLOCK_BODY;
    }

    private static String irisInLens() {
        return "layout(binding = " + LensMask.unit() + ") uniform sampler2D " + MASK_SAMPLER + ";\n\n" + IN_LENS_BODY;
    }

    /**
     * The previous projection gets the caller's function: taczpip_zoomFwd for programs,
     * taczpip_zoomPrev for composites. The second element lists wrapped names, e.g.
     * "gbufferProjection,gbufferProjectionInverse".
     */
    private static String[] rewriteMatrices(String source, String previousFunction) {
        StringBuilder found = new StringBuilder();
        for (String name : FORWARD_MATRICES) {
            source = rewriteMatrix(source, name, "taczpip_zoomFwd", found);
        }
        source = rewriteMatrix(source, PREVIOUS_MATRIX, previousFunction, found);
        for (String name : INVERSE_MATRICES) {
            source = rewriteMatrix(source, name, "taczpip_zoomInv", found);
        }
        return new String[]{source, found.toString()};
    }

    // Wraps every use of the declared matrix uniform, except its declaration, in a call to the given function.
    private static String rewriteMatrix(String source, String name, String function, StringBuilder found) {
        // Allows one qualifier word, as in uniform highp mat4 name.
        Matcher declaration = Pattern.compile("uniform\\s+(?:\\w+\\s+)?mat4\\s+" + name + "\\s*;").matcher(source);
        if (!declaration.find()) {
            return source;
        }
        int declStart = declaration.start();
        int declEnd = declaration.end();
        Matcher use = Pattern.compile("\\b" + name + "\\b").matcher(source);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (use.find()) {
            // Leaves the declaration itself untouched so the uniform stays declared as before.
            if (use.start() >= declStart && use.end() <= declEnd) {
                continue;
            }
            out.append(source, last, use.start()).append(function).append('(').append(name).append(')');
            last = use.end();
        }
        // A uniform that is declared but never used is left as it is and not recorded.
        if (last == 0) {
            return source;
        }
        out.append(source.substring(last));
        if (found.length() > 0) {
            found.append(',');
        }
        found.append(name);
        return out.toString();
    }

    /**
     * Checks run in order: version present, version at least 140, not already patched, exactly one
     * main.
     */
    private static @Nullable String patch(String source, String name, String header, String suffix, String stage) {
        Matcher version = VERSION.matcher(source);
        if (!version.find()) {
            LOGGER.debug("[TaCZ-PiP] Not patching {} shader {}: no #version line", stage, name);
            return null;
        }
        if (Integer.parseInt(version.group(1)) < 140) {
            LOGGER.info("[TaCZ-PiP] Not patching {} shader {}: GLSL {} is too old for the inline scope", stage, name, version.group(1));
            return null;
        }
        if (source.contains(BLOCK_NAME)) {
            return null;
        }
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            LOGGER.info("[TaCZ-PiP] Not patching {} shader {}: no main()", stage, name);
            return null;
        }
        int start = main.start();
        int end = main.end();
        if (main.find()) {
            LOGGER.info("[TaCZ-PiP] Not patching {} shader {}: more than one main()", stage, name);
            return null;
        }

        // Only the signature is replaced: void main(void) { becomes void taczpip_main() {. The new
        // main in the suffix then follows its definition.
        String body = source.substring(0, start)
                + "void taczpip_main()" + source.substring(end) + suffix;
        if (header.isEmpty()) {
            return body;
        }
        // The header goes after the last #version/#extension line.
        int insertAt = 0;
        // With no preamble lines insertAt stays 0 and the header goes at the very top.
        Matcher preamble = PREAMBLE_LINE.matcher(body);
        while (preamble.find()) {
            insertAt = preamble.end();
        }
        // The preamble match ends before its line break, hence the newline.
        return body.substring(0, insertAt) + "\n" + header + body.substring(insertAt);
    }
}
