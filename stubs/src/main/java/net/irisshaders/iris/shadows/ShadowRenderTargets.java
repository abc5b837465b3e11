// Stand-in for Oculus (host, not part of the mod): the shadow map (depth, depth without translucents, shadowcolor0).
package net.irisshaders.iris.shadows;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import stubhost.ShaderPacks;

/**
 * Holds one square shadow map: a 32-bit float depth texture, a copy of that depth taken once per
 * pass before translucents, and shadowcolor0 as a main and an alt texture. Iris also offers
 * shadowcolor1, which is absent here, so index 1 in getColorTexture throws.
 */
public class ShadowRenderTargets {
    private final int resolution;
    private final int depth;
    private final int noTranslucents;
    private final int[] mainColor;
    private final int[] altColor;
    /** Per shadowcolor target: whether alt holds the latest image (shadowcomp passes swap them). */
    private final boolean[] flipped;
    private final int framebuffer;
    private boolean fullClearRequired = true;
    private boolean translucentDepthDirty = true;

    public ShadowRenderTargets(int resolution) {
        this.resolution = resolution;
        depth = ShaderPacks.texture(GL30.GL_DEPTH_COMPONENT32F, resolution, resolution);
        noTranslucents = ShaderPacks.texture(GL30.GL_DEPTH_COMPONENT32F, resolution, resolution);
        mainColor = new int[]{ShaderPacks.texture(GL11.GL_RGBA8, resolution, resolution)};
        altColor = new int[]{ShaderPacks.texture(GL11.GL_RGBA8, resolution, resolution)};
        flipped = new boolean[mainColor.length];
        framebuffer = ShaderPacks.framebuffer(depth, false, mainColor[0]);
    }

    public int getResolution() {
        return resolution;
    }

    public int getDepthTexture() {
        return depth;
    }

    public int getFramebuffer() {
        return framebuffer;
    }

    public int getColorTexture(int index, boolean alt) {
        return alt != flipped[index] ? altColor[index] : mainColor[index];
    }

    public boolean isFullClearRequired() {
        return fullClearRequired;
    }

    public void onFullClear() {
        fullClearRequired = false;
    }

    public void beginShadowPass() {
        translucentDepthDirty = true;
    }

    public void copyPreTranslucentDepth() {
        if (translucentDepthDirty) {
            translucentDepthDirty = false;
            ShaderPacks.copy(depth, noTranslucents, resolution, resolution);
        }
    }

    public void destroy() {
        GL30.glDeleteFramebuffers(framebuffer);
        GlStateManager._deleteTexture(depth);
        GlStateManager._deleteTexture(noTranslucents);
        GlStateManager._deleteTexture(mainColor[0]);
        GlStateManager._deleteTexture(altColor[0]);
    }
}
