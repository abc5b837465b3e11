// Stand-in for Embeddium (host, not part of the mod): the immediate GL render device.
package me.jellysquid.mods.sodium.client.gl.device;

import com.mojang.blaze3d.platform.GlStateManager;

import me.jellysquid.mods.sodium.client.gl.tessellation.GlIndexType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32C;

public class GLRenderDevice {
    public static final GLRenderDevice INSTANCE = new GLRenderDevice();

    public CommandList createCommandList() {
        return vertexArray -> {
            GlStateManager._glBindVertexArray(vertexArray);
            return new ImmediateDrawCommandList();
        };
    }

    private static class ImmediateDrawCommandList implements DrawCommandList {
        @Override
        public void multiDrawElementsBaseVertex(MultiDrawBatch batch, GlIndexType indexType) {
            // The primitive type is fixed to GL_TRIANGLES here, whereas Embeddium takes it from
            // the tessellation being drawn.
            GL32C.nglMultiDrawElementsBaseVertex(GL11.GL_TRIANGLES, batch.pElementCount, indexType.getFormatId(),
                    batch.pElementPointer, batch.size, batch.pBaseVertex);
        }

        @Override
        public void close() {
            GlStateManager._glBindVertexArray(0);
        }
    }
}
