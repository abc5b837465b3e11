// Stand-in for Oculus (host, not part of the mod): the pack's gbuffer targets; depthtex0 is Minecraft's depth(-stencil) texture.
package net.irisshaders.iris.targets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import stubhost.ShaderPacks;

/**
 * Builds the gbuffer textures around Minecraft's main depth texture, rebuilding them all when that
 * texture or the size changes, and keeps two depth copies, each taken once per level: one before
 * translucents and one before the hand. Iris has colortex0 to colortex15, but only three colour
 * targets exist here, and the framebuffer draws to just the first two.
 */
public class RenderTargets {
    /** colortex0 and 1 are drawn to; colortex2 keeps the last final image (the composite's history). */
    private final RenderTarget[] targets = new RenderTarget[3];
    private DepthTexture noTranslucents;
    private DepthTexture noHand;
    private int depthTexture;
    private int width;
    private int height;
    private int framebuffer;
    private boolean fullClearRequired = true;
    private boolean translucentDepthDirty = true;
    private boolean handDepthDirty = true;

    /** Follows Minecraft's main target; true when the textures were made anew. */
    public boolean resizeIfNeeded(com.mojang.blaze3d.pipeline.RenderTarget main) {
        if (framebuffer != 0 && main.m_83980_() == depthTexture && main.f_83915_ == width && main.f_83916_ == height) {
            return false;
        }
        destroy();
        width = main.f_83915_;
        height = main.f_83916_;
        depthTexture = main.m_83980_();
        int depthFormat = ShaderPacks.internalFormat(depthTexture);
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new RenderTarget(ShaderPacks.texture(GL11.GL_RGBA8, width, height),
                    ShaderPacks.texture(GL11.GL_RGBA8, width, height));
        }
        noTranslucents = new DepthTexture(depthFormat, width, height);
        noHand = new DepthTexture(depthFormat, width, height);
        boolean stencil = depthFormat == GL30.GL_DEPTH24_STENCIL8 || depthFormat == GL30.GL_DEPTH32F_STENCIL8;
        framebuffer = ShaderPacks.framebuffer(depthTexture, stencil, targets[0].getMainTexture(), targets[1].getMainTexture());
        fullClearRequired = true;
        return true;
    }

    public int getRenderTargetCount() {
        return targets.length;
    }

    public RenderTarget get(int index) {
        return targets[index];
    }

    public int getDepthTexture() {
        return depthTexture;
    }

    public DepthTexture getDepthTextureNoTranslucents() {
        return noTranslucents;
    }

    public DepthTexture getDepthTextureNoHand() {
        return noHand;
    }

    public int getFramebuffer() {
        return framebuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullClearRequired() {
        return fullClearRequired;
    }

    public void onFullClear() {
        fullClearRequired = false;
    }

    /** A new level render: both depth copies are stale until taken again. */
    public void beginLevel() {
        translucentDepthDirty = true;
        handDepthDirty = true;
    }

    public void copyPreTranslucentDepth() {
        if (translucentDepthDirty) {
            translucentDepthDirty = false;
            ShaderPacks.copy(depthTexture, noTranslucents.getTextureId(), width, height);
        }
    }

    public void copyPreHandDepth() {
        if (handDepthDirty) {
            handDepthDirty = false;
            ShaderPacks.copy(depthTexture, noHand.getTextureId(), width, height);
        }
    }

    public void destroy() {
        if (framebuffer != 0) {
            GL30.glDeleteFramebuffers(framebuffer);
            framebuffer = 0;
            for (RenderTarget target : targets) {
                target.destroy();
            }
            noTranslucents.destroy();
            noHand.destroy();
        }
    }
}
