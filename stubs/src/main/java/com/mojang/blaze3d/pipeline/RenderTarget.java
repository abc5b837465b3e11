// Stand-in for Minecraft's Blaze3D (host, not part of the mod): a framebuffer with colour and depth-stencil textures.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83920_ = -1;
    private int colorTexture = -1;
    private int depthTexture = -1;
    private final float[] clearColor = {1, 1, 1, 0};

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        RenderSystem.assertOnRenderThread();
        destroyBuffers();
        f_83915_ = width;
        f_83916_ = height;
        colorTexture = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        depthTexture = texture(GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8);
        f_83920_ = GL30.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        m_83954_(false);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, f_83915_, f_83916_, 0, format, type, (ByteBuffer) null);
        GlStateManager._bindTexture(0);
        return id;
    }

    public void destroyBuffers() {
        if (f_83920_ > 0) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(f_83920_);
            GlStateManager._deleteTexture(colorTexture);
            GlStateManager._deleteTexture(depthTexture);
            f_83920_ = -1;
        }
    }

    /**
     * Always true in this stub, and the depth texture is always DEPTH24_STENCIL8; in Forge's
     * RenderTarget stencil is off until enabled, and depth then has no stencil.
     */
    public boolean isStencilEnabled() {
        return true;
    }

    /** Binds for writing; with {@code setViewport} the viewport covers the whole target. */
    public void m_83947_(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) GlStateManager._viewport(0, 0, f_83915_, f_83916_);
    }

    public void m_83970_() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public int m_83975_() {
        return colorTexture;
    }

    public int m_83980_() {
        return depthTexture;
    }

    public void m_83931_(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /** Clears colour, depth and stencil. */
    public void m_83954_(boolean checkError) {
        m_83947_(true);
        GlStateManager._clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GlStateManager._clearDepth(1.0);
        GL11.glClearStencil(0);
        GlStateManager._stencilMask(0xFF);
        GlStateManager._depthMask(true);
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT, checkError);
        m_83970_();
    }

    /** Copies the colour image to the window's framebuffer. */
    public void m_83938_(int width, int height) {
        // Uses glBlitFramebuffer here; Minecraft's blitToScreen draws a textured quad with its
        // blit shader instead.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GlStateManager._disableScissorTest();
        GL30.glBlitFramebuffer(0, 0, f_83915_, f_83916_, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
