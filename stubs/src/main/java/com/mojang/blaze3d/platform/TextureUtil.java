// Stand-in for Minecraft's Blaze3D (host, not part of the mod): texture ids.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

public class TextureUtil {
    public static int generateTextureId() {
        RenderSystem.assertOnRenderThread();
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        RenderSystem.assertOnRenderThread();
        GlStateManager._deleteTexture(id);
    }
}
