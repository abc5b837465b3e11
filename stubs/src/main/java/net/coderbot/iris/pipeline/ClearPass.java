// Stand-in for Oculus (host, not part of the mod): clears one pack texture to a colour.
package net.coderbot.iris.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import stubhost.ShaderPacks;

public class ClearPass {
    private final int framebuffer;
    private final float[] color;

    public ClearPass(int texture, float r, float g, float b, float a) {
        framebuffer = ShaderPacks.framebuffer(0, false, texture);
        color = new float[]{r, g, b, a};
    }

    public void execute() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GlStateManager._colorMask(true, true, true, true);
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, color);
    }

    public void destroy() {
        GL30.glDeleteFramebuffers(framebuffer);
    }
}
