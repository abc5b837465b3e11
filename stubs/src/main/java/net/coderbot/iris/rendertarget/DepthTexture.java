// Stand-in for Oculus (host, not part of the mod): a copy of the scene depth.
package net.coderbot.iris.rendertarget;

import com.mojang.blaze3d.platform.GlStateManager;

import stubhost.ShaderPacks;

public class DepthTexture {
    private final int id;

    public DepthTexture(int internalFormat, int width, int height) {
        id = ShaderPacks.texture(internalFormat, width, height);
    }

    public int getTextureId() {
        return id;
    }

    public void destroy() {
        GlStateManager._deleteTexture(id);
    }
}
