// Stand-in for Oculus (host, not part of the mod): the host's facade over the installed Oculus generation and its shader pack.
package stubhost;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL43;

/** All static; MC's LevelRenderer/GameRenderer call the frame methods only when {@link #active()}. */
public final class ShaderPacks {
    private static final Logger LOGGER = LogManager.getLogger("Oculus");
    private static final String PACK = "shaderpacks/standin/shaders/";
    /**
     * The shadow map size is fixed here, whereas Oculus takes it from the pack's
     * shadowMapResolution setting.
     */
    public static final int SHADOW_SIZE = 1024;
    /** The pack's sun: fixed, so the shadow map covers the whole stand-in world. */
    public static final Matrix4f SHADOW_PROJECTION = new Matrix4f().ortho(-96, 96, -96, 96, 1, 320);
    /**
     * Built once from constant points, unlike Oculus, which recomputes the shadow view every frame
     * from the sun angle and the camera position.
     */
    public static final Matrix4f SHADOW_MODEL_VIEW = new Matrix4f().lookAt(
            new Vector3f(0, 64, 24).sub(new Vector3f(0.45f, -0.55f, -0.7f).normalize().mul(160)),
            new Vector3f(0, 64, 24), new Vector3f(0, 1, 0));

    /** What the host drives per frame; each Oculus generation's pipeline implements it. */
    public interface Pipeline {
        void beginLevelRendering();

        void shadows(Camera camera);

        void beginHand();

        void finalizeLevelRendering();

        Programs programs();

        void destroy();
    }

    private static String generation;
    private static boolean enabled;
    private static Pipeline pipeline;
    private static boolean renderShadow;
    private static final Matrix4f lastProjection = new Matrix4f();
    private static int emptyVao;
    /** The pack's gbuffer framebuffer while the hand is drawn, else 0. */
    private static int handFramebuffer;
    /** How often each of the pack's passes ran, logged at exit. */
    private static final Map<String, Integer> RUNS = new LinkedHashMap<>();

    private ShaderPacks() {
    }

    /** generation "legacy"/"newly", or null when Oculus is not installed; pack = shaders on at start. */
    public static void setup(String generation, boolean pack) {
        ShaderPacks.generation = generation;
        ShaderPacks.enabled = pack && generation != null;
        apply();
    }

    public static String generation() {
        return generation;
    }

    public static boolean loaded() {
        return generation != null;
    }

    public static boolean active() {
        return pipeline != null;
    }

    public static boolean shadersEnabled() {
        return enabled;
    }

    /** Oculus' shader toggle: tears the pipeline down or builds it anew from the pack. */
    public static void setShadersEnabled(boolean on) {
        enabled = on && generation != null;
        apply();
    }

    /** True inside the shadow pass (TaCZ's OculusCompat.isRenderShadow reads it). */
    public static boolean isRenderShadow() {
        return renderShadow;
    }

    public static void setRenderShadow(boolean on) {
        renderShadow = on;
    }

    public static void ran(String pass) {
        RUNS.merge(pass, 1, Integer::sum);
    }

    public static void logRuns() {
        if (!RUNS.isEmpty()) {
            LOGGER.info("Shader pack passes run: {}", RUNS);
        }
    }

    /** Between beginHand and finalizeLevelRendering the hand is drawn into the pack's gbuffers. */
    public static void setHandFramebuffer(int framebuffer) {
        handFramebuffer = framebuffer;
    }

    /**
     * Oculus swaps the vanilla programs the hand is drawn with for the pack's hand program, which
     * writes to the pack's gbuffers whatever framebuffer was bound before.
     */
    public static void bindHandFramebuffer() {
        if (handFramebuffer != 0) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, handFramebuffer);
        }
    }

    private static void apply() {
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
        if (!enabled) {
            return;
        }
        try {
            pipeline = "legacy".equals(generation)
                    ? new net.coderbot.iris.pipeline.newshader.NewWorldRenderingPipeline()
                    : new net.irisshaders.iris.pipeline.IrisRenderingPipeline();
            Programs p = pipeline.programs();
            LOGGER.info("Shader pack 'standin' loaded ({} Oculus); uniform blocks: terrain {}, shadow {}, entities {}, composite {}",
                    generation, blocks(p.terrain.handle()), blocks(p.shadow.handle()), blocks(p.entity.handle()), blocks(p.composite));
        } catch (RuntimeException e) {
            LOGGER.error("Shader pack failed to load; shaders stay off", e);
            enabled = false;
        }
    }

    private static int blocks(int program) {
        return GL20.glGetProgrami(program, GL31.GL_ACTIVE_UNIFORM_BLOCKS);
    }

    public static void beginLevelRendering(Camera camera) {
        if (pipeline != null) {
            pipeline.beginLevelRendering();
            pipeline.shadows(camera);
        }
    }

    public static boolean useEntityProgram(Matrix4f projection, Matrix4f modelView) {
        if (pipeline == null) {
            return false;
        }
        GlProgram program = pipeline.programs().entity;
        program.bind();
        program.setMatrix("gbufferProjection", projection);
        program.setMatrix("gbufferModelView", modelView);
        return true;
    }

    public static void beginHand() {
        if (pipeline != null) {
            pipeline.beginHand();
        }
    }

    public static void finalizeLevelRendering() {
        if (pipeline != null) {
            pipeline.finalizeLevelRendering();
        }
    }

    /**
     * Embeddium asks for the pack's chunk program: the shadow program inside the shadow pass, else the
     * gbuffer terrain program, bound with the pack's own uniforms; null without a pack.
     */
    public static GlProgram terrainProgram(Matrix4fc projection, double camX, double camY, double camZ) {
        if (pipeline == null) {
            return null;
        }
        Programs programs = pipeline.programs();
        if (renderShadow) {
            programs.shadow.bind();
            return programs.shadow;
        }
        lastProjection.set(projection);
        GlProgram program = programs.terrain;
        program.bind();
        // Only cameraPosition, the two shadow matrices and shadowtex0 are set here, while Oculus
        // feeds the pack's programs its full set of standard uniforms.
        GL20.glUniform3f(program.uniform("cameraPosition"), (float) camX, (float) camY, (float) camZ);
        program.setMatrix("shadowProjection", SHADOW_PROJECTION);
        program.setMatrix("shadowModelView", SHADOW_MODEL_VIEW);
        GL20.glUniform1i(program.uniform("shadowtex0"), 2);
        bindTexture(2, programs.shadowDepth);
        return program;
    }

    // ---- the pack's programs, built from its sources through the generation's transformer ----

    /** A generation's source transformer: (vertex, fragment) in, transformed (vertex, fragment) out. */
    public interface Transform {
        String[] apply(String vertex, String fragment);
    }

    public static final class Programs {
        public final GlProgram terrain;
        public final GlProgram shadow;
        public final GlProgram entity;
        public final int composite;
        public final int compute;
        /** Set by the pipeline once its shadow targets exist. */
        public int shadowDepth;

        public Programs(Transform sodium, Transform vanilla, Transform composite) {
            terrain = link("gbuffers_terrain", sodium);
            shadow = link("shadow", sodium);
            entity = link("gbuffers_entities", vanilla);
            String[] c = composite.apply(source("composite.vsh"), source("composite.fsh"));
            this.composite = GlProgram.compile("composite", c[0], c[1]);
            this.compute = computeProgram(source("shadowcomp.csh"));
        }

        private static GlProgram link(String name, Transform transform) {
            String[] s = transform.apply(source(name + ".vsh"), source(name + ".fsh"));
            return new GlProgram(GlProgram.compile(name, s[0], s[1]));
        }

        public void delete() {
            terrain.delete();
            shadow.delete();
            entity.delete();
            GL20.glDeleteProgram(composite);
            GL20.glDeleteProgram(compute);
        }
    }

    public static String source(String name) {
        // Pack sources come from the class path under PACK, whereas Oculus reads shader packs from
        // the game's shaderpacks folder, as directories or zip files.
        try (InputStream in = ShaderPacks.class.getClassLoader().getResourceAsStream(PACK + name)) {
            if (in == null) {
                throw new IllegalStateException("Shader pack file missing: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Reading shader pack file " + name, e);
        }
    }

    private static int computeProgram(String source) {
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("shadowcomp: " + GL20.glGetShaderInfoLog(shader));
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("shadowcomp: " + GL20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static final Pattern FRAG_DATA = Pattern.compile("gl_FragData\\s*\\[\\s*(\\d)\\s*\\]");
    private static final Pattern VERSION_LINE = Pattern.compile("(?m)^#version.*$");

    /**
     * The pack is written against Oculus' names: vaPosition/vaColor inputs and gl_FragData outputs.
     * kind "sodium" feeds them from Embeddium's chunk vertex format, "vanilla" from Minecraft's
     * POSITION_COLOR, "composite" has no inputs.
     */
    public static String[] transform(String kind, String vertex, String fragment) {
        // The rewrite here is plain text and handles only the vaPosition/vaColor inputs and
        // single-digit gl_FragData indices, while Oculus parses the GLSL and patches many more
        // built-in names.
        String inputs = switch (kind) {
            case "sodium" -> "layout(location = 0) in vec3 a_Pos;\nlayout(location = 1) in vec4 a_Color;\n"
                    + "uniform vec3 u_RegionOffset;\n#define vaPosition (a_Pos + u_RegionOffset)\n#define vaColor a_Color\n";
            case "vanilla" -> "layout(location = 0) in vec3 vaPosition;\nlayout(location = 1) in vec4 vaColor;\n";
            default -> "";
        };
        StringBuilder outputs = new StringBuilder();
        Matcher m = FRAG_DATA.matcher(fragment);
        boolean[] used = new boolean[10];
        while (m.find()) {
            used[Integer.parseInt(m.group(1))] = true;
        }
        for (int i = 0; i < used.length; i++) {
            if (used[i]) {
                outputs.append("layout(location = ").append(i).append(") out vec4 iris_FragData").append(i).append(";\n");
            }
        }
        String f = FRAG_DATA.matcher(fragment).replaceAll("iris_FragData$1");
        return new String[]{afterVersion(vertex, inputs), afterVersion(f, outputs.toString())};
    }

    private static String afterVersion(String source, String header) {
        Matcher m = VERSION_LINE.matcher(source);
        if (!m.find()) {
            throw new IllegalStateException("Shader pack source without #version");
        }
        return source.substring(0, m.end()) + "\n" + header + source.substring(m.end());
    }

    // ---- small GL helpers shared by both generations ----

    public static int texture(int internalFormat, int width, int height) {
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        boolean depth = internalFormat == GL30.GL_DEPTH24_STENCIL8 || internalFormat == GL30.GL_DEPTH32F_STENCIL8;
        boolean depthOnly = internalFormat == GL30.GL_DEPTH_COMPONENT32F || internalFormat == GL11.GL_DEPTH_COMPONENT;
        int format = depth ? GL30.GL_DEPTH_STENCIL : depthOnly ? GL11.GL_DEPTH_COMPONENT : GL11.GL_RGBA;
        int type = internalFormat == GL30.GL_DEPTH24_STENCIL8 ? GL30.GL_UNSIGNED_INT_24_8
                : internalFormat == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                : depthOnly ? GL11.GL_FLOAT : GL11.GL_UNSIGNED_BYTE;
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        GlStateManager._bindTexture(0);
        return id;
    }

    public static int internalFormat(int texture) {
        GlStateManager._bindTexture(texture);
        int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        GlStateManager._bindTexture(0);
        return format;
    }

    /** A framebuffer over the given colour textures and an optional depth (or depth-stencil) texture. */
    public static int framebuffer(int depth, boolean depthStencil, int... colors) {
        int fbo = GL30.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        int[] buffers = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + i, GL11.GL_TEXTURE_2D, colors[i], 0);
            buffers[i] = GL30.GL_COLOR_ATTACHMENT0 + i;
        }
        if (depth > 0) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                    depthStencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
        }
        if (colors.length == 0) {
            GL11.glDrawBuffer(GL11.GL_NONE);
        } else {
            GL20.glDrawBuffers(buffers);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Shader pack framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        return fbo;
    }

    public static void copy(int from, int to, int width, int height) {
        GL43.glCopyImageSubData(from, GL11.GL_TEXTURE_2D, 0, 0, 0, 0, to, GL11.GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
    }

    public static void bindTexture(int unit, int texture) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(texture);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
    }

    public static RenderTarget mainTarget() {
        return Minecraft.m_91087_().m_91385_();
    }

    /**
     * The composite pass: colortex0, colortex2 (the last final image, the pack's history) and
     * depthtex0 in, the final image into Minecraft's main target and then into colortex2; Oculus'
     * fullscreen triangle comes from gl_VertexID.
     */
    public static void composite(Programs programs, int color, int history, int depth) {
        // A single composite program runs here, whereas Oculus runs each compositeN pass the pack
        // defines and then its final pass.
        ran("composite");
        RenderTarget main = mainTarget();
        int width = main.f_83915_;
        int height = main.f_83916_;
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.f_83920_);
        GlStateManager._viewport(0, 0, width, height);
        GlStateManager._disableDepthTest();
        GlStateManager._disableBlend();
        GlStateManager._depthMask(false);
        boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GlStateManager._glUseProgram(programs.composite);
        int p = programs.composite;
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "colortex0"), 0);
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "depthtex0"), 1);
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "colortex2"), 2);
        float[] m = new float[16];
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(p, "gbufferProjection"), false, lastProjection.get(m));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(p, "gbufferProjectionInverse"), false,
                new Matrix4f(lastProjection).invert().get(m));
        bindTexture(0, color);
        bindTexture(1, depth);
        bindTexture(2, history);
        if (emptyVao == 0) {
            emptyVao = GL30.glGenVertexArrays();
        }
        GlStateManager._glBindVertexArray(emptyVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GlStateManager._glBindVertexArray(0);
        GlStateManager._glUseProgram(0);
        GlStateManager._depthMask(true);
        GlStateManager._enableDepthTest();
        if (stencil) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        }
        copy(main.m_83975_(), history, width, height);
    }
}
