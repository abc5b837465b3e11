// Stand-in for Minecraft's Blaze3D (host, not part of the mod): a VAO with vertex and index buffers.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vao;
    private int vbo;
    private int ibo;
    private VertexFormat format;
    private int glMode;
    private int indexCount;

    public VertexBuffer(Usage usage) {
        RenderSystem.assertOnRenderThread();
        this.usage = usage;
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        ibo = GL15.glGenBuffers();
    }

    public void m_85921_() {
        GlStateManager._glBindVertexArray(vao);
    }

    public static void m_85931_() {
        GlStateManager._glBindVertexArray(0);
    }

    /** Uploads into this (bound) buffer. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        // Unlike Minecraft, this upload neither skips a closed buffer nor releases the rendered
        // buffer, and it writes its own 32-bit indices each time.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer.m_231196_(), usage.id);
        if (buffer.format() != format) {
            if (format != null) {
                for (int i = 0; i < format.getElements().size(); i++) GL30.glDisableVertexAttribArray(i);
            }
            format = buffer.format();
            format.setupBufferState();
        }
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, buffer.mode().indices(buffer.vertexCount()), usage.id);
        glMode = buffer.mode().f_166946_;
        indexCount = buffer.mode().m_166958_(buffer.vertexCount());
    }

    /** Draws with the program in use. */
    public void m_166882_() {
        if (indexCount > 0) GlStateManager._drawElements(glMode, indexCount, GL11.GL_UNSIGNED_INT, 0L);
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // Minecraft also sets the colour, fog and other standard uniforms and the lights here;
        // this stub passes only the matrices to apply.
        for (int i = 0; i < 12; i++) shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
        shader.apply(modelView, projection);
        m_166882_();
        shader.m_173362_();
    }

    public VertexFormat m_166892_() {
        return format;
    }

    @Override
    public void close() {
        if (vao != 0) {
            GL15.glDeleteBuffers(vbo);
            GL15.glDeleteBuffers(ibo);
            GL30.glDeleteVertexArrays(vao);
            vao = 0;
        }
    }

    public enum Usage {
        STATIC(GL15.GL_STATIC_DRAW), DYNAMIC(GL15.GL_DYNAMIC_DRAW);

        final int id;

        Usage(int id) {
            this.id = id;
        }
    }
}
