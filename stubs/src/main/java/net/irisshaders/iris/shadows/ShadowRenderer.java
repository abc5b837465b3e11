// Stand-in for Oculus (host, not part of the mod): the shadow pass, terrain seen from the pack's sun.
package net.irisshaders.iris.shadows;

import com.mojang.blaze3d.platform.GlStateManager;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.minecraft.client.Camera;

import org.lwjgl.opengl.GL30;

import stubhost.ShaderPacks;

public class ShadowRenderer {
    private final ShadowRenderTargets targets;

    public ShadowRenderer(ShadowRenderTargets targets) {
        this.targets = targets;
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, Camera camera) {
        ShaderPacks.ran("shadow pass");
        ShaderPacks.setRenderShadow(true);
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, targets.getFramebuffer());
            GlStateManager._viewport(0, 0, targets.getResolution(), targets.getResolution());
            targets.beginShadowPass();
            // The shadow view is absolute, so the "camera" of this pass sits at the world origin.
            SodiumWorldRenderer.instance().renderTerrain(ShaderPacks.SHADOW_PROJECTION, ShaderPacks.SHADOW_MODEL_VIEW, 0, 0, 0);
            targets.copyPreTranslucentDepth();
        } finally {
            ShaderPacks.setRenderShadow(false);
        }
    }
}
