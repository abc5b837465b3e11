// Stand-in for Minecraft (host, not part of the mod): reads a render target's colour image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Reads the target's colour texture as RGBA bytes, restoring the unit-0 binding afterwards, and
 * returns the image turned upright with alpha forced opaque.
 */
public class Screenshot {
    public static NativeImage m_92279_(RenderTarget target) {
        RenderSystem.assertOnRenderThread();
        int width = target.f_83915_;
        int height = target.f_83916_;
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        int unit = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        int previous = GlStateManager._getTextureId(0);
        GlStateManager._bindTexture(target.m_83975_());
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GlStateManager._bindTexture(previous);
        GlStateManager._activeTexture(unit);
        NativeImage image = new NativeImage(width, height);
        // GL rows start at the bottom; screenshots are opaque like the game's.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = ((height - 1 - y) * width + x) * 4;
                int rgb = (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | (pixels.get(i + 2) & 0xFF);
                image.setArgb(x, y, 0xFF000000 | rgb);
            }
        }
        return image;
    }
}
