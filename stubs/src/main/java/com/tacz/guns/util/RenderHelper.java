// Stand-in for TaCZ (host, not part of the mod): stencil on for the optic draws of the held gun, off after.
package com.tacz.guns.util;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL11;

public final class RenderHelper {
    private RenderHelper() {
    }

    public static void enableItemEntityStencilTest() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (!main.isStencilEnabled()) {
            throw new IllegalStateException("The main render target has no stencil buffer");
        }
        GL11.glEnable(GL11.GL_STENCIL_TEST);
    }

    public static void disableItemEntityStencilTest() {
        GL11.glDisable(GL11.GL_STENCIL_TEST);
    }
}
