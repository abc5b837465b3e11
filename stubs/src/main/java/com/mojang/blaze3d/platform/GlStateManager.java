// Stand-in for Minecraft's Blaze3D (host, not part of the mod): GL calls with the small state caches Blaze3D keeps.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class GlStateManager {
    /**
     * 32 cached texture units in this stub; Minecraft's GlStateManager tracks 12.
     */
    private static final int[] TEXTURES = new int[32];
    private static int activeTexture;
    private static final boolean[] CAPS = new boolean[4];
    private static final int BLEND = 0, DEPTH = 1, CULL = 2, SCISSOR = 3;
    private static final int[] CAP_IDS = {GL11.GL_BLEND, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE, GL11.GL_SCISSOR_TEST};
    private static boolean depthMask = true;
    private static int depthFunc = GL11.GL_LESS;
    private static final boolean[] colorMask = {true, true, true, true};
    private static int stencilFunc = GL11.GL_ALWAYS, stencilRef, stencilValueMask = -1, stencilWriteMask = -1;
    private static int stencilFail = GL11.GL_KEEP, stencilDepthFail = GL11.GL_KEEP, stencilPass = GL11.GL_KEEP;
    private static int blendSrc = GL11.GL_ONE, blendDst = GL11.GL_ZERO, blendSrcA = GL11.GL_ONE, blendDstA = GL11.GL_ZERO;

    // Every indexed draw of the stand-in goes through here (the mod hooks it).
    public static void _drawElements(int mode, int count, int type, long indices) {
        GL11.glDrawElements(mode, count, type, indices);
    }

    // Every program use goes through here (the mod hooks it); not cached, others may bind raw.
    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    // Every framebuffer bind goes through here (the mod hooks it).
    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void _bindTexture(int texture) {
        if (TEXTURES[activeTexture] != texture) {
            TEXTURES[activeTexture] = texture;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        }
    }

    public static int _getTextureId(int unit) {
        return TEXTURES[unit];
    }

    public static void _activeTexture(int texture) {
        if (activeTexture != texture - GL13.GL_TEXTURE0) {
            activeTexture = texture - GL13.GL_TEXTURE0;
            GL13.glActiveTexture(texture);
        }
    }

    public static int _getActiveTexture() {
        return activeTexture + GL13.GL_TEXTURE0;
    }

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
        for (int i = 0; i < TEXTURES.length; i++) {
            if (TEXTURES[i] == texture) TEXTURES[i] = -1;
        }
    }

    /**
     * These setters skip the render-thread assertion that Minecraft's GlStateManager makes before
     * touching GL.
     */
    private static void cap(int which, boolean on) {
        if (CAPS[which] != on) {
            CAPS[which] = on;
            if (on) GL11.glEnable(CAP_IDS[which]); else GL11.glDisable(CAP_IDS[which]);
        }
    }

    public static void _enableBlend() { cap(BLEND, true); }
    public static void _disableBlend() { cap(BLEND, false); }
    public static void _enableDepthTest() { cap(DEPTH, true); }
    public static void _disableDepthTest() { cap(DEPTH, false); }
    public static void _enableCull() { cap(CULL, true); }
    public static void _disableCull() { cap(CULL, false); }
    public static void _enableScissorTest() { cap(SCISSOR, true); }
    public static void _disableScissorTest() { cap(SCISSOR, false); }

    public static void _scissorBox(int x, int y, int width, int height) {
        GL11.glScissor(x, y, width, height);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    public static void _blendFuncSeparate(int src, int dst, int srcAlpha, int dstAlpha) {
        if (src != blendSrc || dst != blendDst || srcAlpha != blendSrcA || dstAlpha != blendDstA) {
            blendSrc = src;
            blendDst = dst;
            blendSrcA = srcAlpha;
            blendDstA = dstAlpha;
            GL14.glBlendFuncSeparate(src, dst, srcAlpha, dstAlpha);
        }
    }

    public static void _depthFunc(int func) {
        if (func != depthFunc) {
            depthFunc = func;
            GL11.glDepthFunc(func);
        }
    }

    public static void _depthMask(boolean mask) {
        if (mask != depthMask) {
            depthMask = mask;
            GL11.glDepthMask(mask);
        }
    }

    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) {
        if (r != colorMask[0] || g != colorMask[1] || b != colorMask[2] || a != colorMask[3]) {
            colorMask[0] = r;
            colorMask[1] = g;
            colorMask[2] = b;
            colorMask[3] = a;
            GL11.glColorMask(r, g, b, a);
        }
    }

    public static void _stencilFunc(int func, int ref, int mask) {
        if (func != stencilFunc || ref != stencilRef || mask != stencilValueMask) {
            stencilFunc = func;
            stencilRef = ref;
            stencilValueMask = mask;
            GL11.glStencilFunc(func, ref, mask);
        }
    }

    public static void _stencilMask(int mask) {
        if (mask != stencilWriteMask) {
            stencilWriteMask = mask;
            GL11.glStencilMask(mask);
        }
    }

    public static void _stencilOp(int fail, int depthFail, int pass) {
        if (fail != stencilFail || depthFail != stencilDepthFail || pass != stencilPass) {
            stencilFail = fail;
            stencilDepthFail = depthFail;
            stencilPass = pass;
            GL11.glStencilOp(fail, depthFail, pass);
        }
    }

    public static void _clearColor(float r, float g, float b, float a) {
        GL11.glClearColor(r, g, b, a);
    }

    public static void _clearDepth(double depth) {
        GL11.glClearDepth(depth);
    }

    public static void _clear(int mask, boolean checkError) {
        GL11.glClear(mask);
        if (checkError) GL11.glGetError();
    }

    /**
     * Only a subset of Minecraft's blend factors; ONE_MINUS_DST_ALPHA, for one, is absent here.
     */
    public enum SourceFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA), DST_ALPHA(GL11.GL_DST_ALPHA), SRC_COLOR(GL11.GL_SRC_COLOR);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA), ONE_MINUS_SRC_COLOR(GL11.GL_ONE_MINUS_SRC_COLOR);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
