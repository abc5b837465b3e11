// Stand-in for Minecraft's Blaze3D (host, not part of the mod): draws finished vertex data through the format's buffer.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

public class BufferUploader {
    /** Draws with {@code RenderSystem.getShader()} and the current matrices, textures and colour. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        VertexBuffer vb = upload(buffer);
        if (vb == null) return;
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) throw new IllegalStateException("No shader set for BufferUploader");
        vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
    }

    /** Draws with whatever program is in use. */
    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
        VertexBuffer vb = upload(buffer);
        if (vb != null) vb.m_166882_();
    }

    private static VertexBuffer upload(BufferBuilder.RenderedBuffer buffer) {
        RenderSystem.assertOnRenderThread();
        if (buffer.m_231200_()) return null;
        VertexBuffer vb = buffer.format().m_231233_();
        vb.m_85921_();
        vb.m_231221_(buffer);
        return vb;
    }

    public static void m_166835_() {
        VertexBuffer.m_85931_();
    }
}
