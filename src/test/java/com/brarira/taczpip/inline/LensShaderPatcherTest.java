/*
 * Compiles and links shaders rewritten by LensShaderPatcher on one hidden GL 3.2 core-profile
 * window, created before all tests and destroyed after them. Vanilla-style, Iris gbuffer-style and
 * Iris composite-style sources are patched, and each linked program must keep the block named
 * LensShaderPatcher.BLOCK_NAME active. A second test feeds sources the patcher must refuse and
 * expects null for each.
 */
package com.brarira.taczpip.inline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;

/** The GLSL LensShaderPatcher writes must compile and link in a real GL 3.2 core context. */
public class LensShaderPatcherTest {
    private static long window;

    /**
     * A vanilla-style pair at GLSL 150, the version a 3.2 core context takes; the refusal cases
     * are made from these by text replacement.
     */
    private static final String VSH = "#version 150\nin vec3 Position;\nin vec2 UV0;\nout vec2 texcoord;\n"
            + "uniform mat4 ModelViewMat;\nuniform mat4 ProjMat;\n"
            + "void main() {\n    texcoord = UV0;\n    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);\n}\n";
    private static final String FSH = "#version 150\nin vec2 texcoord;\nuniform sampler2D Sampler0;\nout vec4 fragColor;\n"
            + "void main() {\n    fragColor = texture(Sampler0, texcoord);\n}\n";
    private static final String IRIS_VSH = "#version 330 core\nin vec3 Position;\nout vec2 texcoord;\n"
            + "uniform mat4 iris_ProjMat;\nuniform mat4 iris_ModelViewMat;\n"
            + "void main() {\n    texcoord = Position.xy;\n    gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(Position, 1.0);\n}\n";
    private static final String IRIS_FSH = "#version 330 core\nin vec2 texcoord;\nuniform sampler2D gtexture;\n"
            + "uniform mat4 gbufferProjectionInverse;\nlayout(location = 0) out vec4 outColor0;\n"
            + "void main() {\n    outColor0 = texture(gtexture, texcoord) + gbufferProjectionInverse[3];\n}\n";
    /**
     * Reads depthtex0 through both texture and texelFetch and maps screen positions to view space
     * in toView; the test swaps its #version line for 330 core and for 400 core.
     */
    private static final String COMPOSITE_FSH = "#version 400 core\nin vec2 texcoord;\nuniform sampler2D colortex0;\n"
            + "uniform sampler2D depthtex0;\nuniform mat4 gbufferProjectionInverse;\nuniform mat4 gbufferPreviousProjection;\n"
            + "layout(location = 0) out vec4 outColor0;\n"
            + "vec3 toView(vec3 screenPos) {\n    vec4 p = gbufferProjectionInverse * vec4(screenPos * 2.0 - 1.0, 1.0);\n"
            + "    return p.xyz / p.w;\n}\n"
            + "void main() {\n    float depth = texture(depthtex0, texcoord).r;\n    vec3 view = toView(vec3(texcoord, depth));\n"
            + "    vec4 previous = gbufferPreviousProjection * vec4(view, 1.0);\n"
            + "    outColor0 = texture(colortex0, texcoord) + previous + texelFetch(depthtex0, ivec2(0), 0);\n}\n";

    /**
     * A forward-compatible core profile drops the deprecated fixed-function API, so patched code
     * that still uses it fails to compile here.
     */
    @BeforeClass
    public static void context() {
        assertTrue("GLFW init (run under xvfb-run)", GLFW.glfwInit());
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(64, 64, "test", 0, 0);
        assertNotEquals("GL 3.2 core window", 0, window);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    @AfterClass
    public static void close() {
        // Not terminated, for the reason in ShaderHistoryTest.
        GLFW.glfwDestroyWindow(window);
    }

    /**
     * A null source fails here before any GL call; otherwise compile status must be 1 (GL_TRUE),
     * with the driver's info log and the full source in the failure message.
     */
    private static int compile(int type, String source) {
        assertNotNull("patcher returned null", source);
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        assertEquals(GL20.glGetShaderInfoLog(shader) + "\n" + source, 1, GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS));
        return shader;
    }

    /** Links the two stages and checks the inline block is active in the program. */
    private static void link(String vertex, String fragment) {
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, compile(GL20.GL_VERTEX_SHADER, vertex));
        GL20.glAttachShader(program, compile(GL20.GL_FRAGMENT_SHADER, fragment));
        GL20.glLinkProgram(program);
        assertEquals(GL20.glGetProgramInfoLog(program), 1, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS));
        // GL_INVALID_INDEX is returned when no active block has that name, so this fails if the
        // patched code declares the block but never uses it.
        assertNotEquals(GL31.GL_INVALID_INDEX, GL31.glGetUniformBlockIndex(program, LensShaderPatcher.BLOCK_NAME));
        GL20.glDeleteProgram(program);
    }

    @Test
    public void patchedShadersCompileAndLink() {
        link(LensShaderPatcher.patchVertex(VSH, "test_v"), LensShaderPatcher.patchFragment(FSH, "test_f"));
        assertTrue(LensShaderPatcher.isVertexPatched("test_v"));
        // With false the Iris pair is patched; the same sources with true give null, as
        // leavesUnsuitableSourcesAlone checks.
        String[] iris = LensShaderPatcher.patchIrisProgram(IRIS_VSH, IRIS_FSH, false, "gbuffers_terrain");
        assertNotNull(iris);
        link(iris[0], iris[1]);
        for (String version : new String[]{"#version 330 core", "#version 400 core"}) {
            String composite = LensShaderPatcher.patchIrisComposite(COMPOSITE_FSH.replace("#version 400 core", version), "composite");
            // Depth reads must go through taczpip_sampleDepth and toView's screenPos must be
            // stored in taczpip_coord; the patched source is the failure message.
            assertTrue(composite, composite.contains("taczpip_sampleDepth(depthtex0") && composite.contains("taczpip_coord = screenPos.xy;"));
            // A minimal 330 vertex stage that only supplies the texcoord input the composite
            // reads.
            link("#version 330 core\nin vec3 Position;\nout vec2 texcoord;\n"
                    + "void main() { texcoord = Position.xy; gl_Position = vec4(Position, 1.0); }\n", composite);
        }
    }

    @Test
    public void leavesUnsuitableSourcesAlone() {
        String noVersion = VSH.replace("#version 150\n", "");
        String old = VSH.replace("#version 150", "#version 130");
        // The second main sits only in a comment, so the shader would still compile, yet the
        // patcher must refuse it.
        String twoMains = FSH + "// void main() { }\n";
        assertNull(LensShaderPatcher.patchVertex(noVersion, "a"));
        assertNull(LensShaderPatcher.patchVertex(old, "b"));
        assertNull(LensShaderPatcher.patchFragment(twoMains, "c"));
        assertNull(LensShaderPatcher.patchIrisProgram(noVersion, FSH, false, "d"));
        assertNull(LensShaderPatcher.patchIrisProgram(IRIS_VSH, IRIS_FSH, true, "e"));
        assertNull(LensShaderPatcher.patchIrisComposite(COMPOSITE_FSH.replace("#version 400 core", "#version 130"), "f"));
        // Feeding an already patched vertex source back under the same name must give null rather
        // than a doubly patched shader.
        assertNull(LensShaderPatcher.patchVertex(LensShaderPatcher.patchVertex(VSH, "g"), "g"));
    }
}
