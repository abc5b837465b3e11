// Stand-in for Oculus (host, not part of the mod): a pack custom image (image load/store).
package net.irisshaders.iris.gl.image;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL42;

public class GlImage {
    private final int id;
    private final int unit;

    public GlImage(int unit, int width, int height) {
        this.unit = unit;
        id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        // This stub always makes a one-level RGBA8 texture, where Oculus reads the format from the
        // pack's image declaration.
        GL42.glTexStorage2D(GL11.GL_TEXTURE_2D, 1, GL11.GL_RGBA8, width, height);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GlStateManager._bindTexture(0);
    }

    public int getId() {
        return id;
    }

    public TextureType getTarget() {
        return TextureType.TEXTURE_2D;
    }

    public void bind() {
        GL42.glBindImageTexture(unit, id, 0, false, 0, GL15.GL_READ_WRITE, GL11.GL_RGBA8);
    }

    public void destroy() {
        GlStateManager._deleteTexture(id);
    }

    public enum TextureType {
        TEXTURE_2D(GL11.GL_TEXTURE_2D);

        private final int glType;

        TextureType(int glType) {
            this.glType = glType;
        }

        public int getGlType() {
            return glType;
        }
    }
}
