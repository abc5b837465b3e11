// Stand-in for Oculus (host, not part of the mod): the legacy generation's shader-pack pipeline.
package net.coderbot.iris.pipeline.newshader;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.Set;

import net.coderbot.iris.gl.buffer.ShaderStorageBufferHolder;
import net.coderbot.iris.gl.image.GlImage;
import net.coderbot.iris.gl.program.ComputeProgram;
import net.coderbot.iris.mixin.LevelRendererAccessor;
import net.coderbot.iris.pipeline.ClearPass;
import net.coderbot.iris.pipeline.ShadowRenderer;
import net.coderbot.iris.pipeline.transform.PatchShaderType;
import net.coderbot.iris.pipeline.transform.TransformPatcher;
import net.coderbot.iris.rendertarget.RenderTarget;
import net.coderbot.iris.rendertarget.RenderTargets;
import net.coderbot.iris.shadows.ShadowRenderTargets;
import net.minecraft.client.Camera;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import stubhost.ShaderPacks;

public class NewWorldRenderingPipeline implements ShaderPacks.Pipeline {
    private static final LevelRendererAccessor LEVEL_RENDERER = new LevelRendererAccessor() {
    };

    private final RenderTargets renderTargets;
    private Set<GlImage> customImages;
    private ShaderStorageBufferHolder shaderStorageBufferHolder;
    private ShadowRenderTargets shadowRenderTargets;
    private ImmutableList<ClearPass> shadowClearPasses;
    private ImmutableList<ClearPass> shadowClearPassesFull;
    private ComputeProgram[] shadowComputes;
    private final ShadowRenderer shadowRenderer;
    private final ShaderPacks.Programs programs;
    private ImmutableList<ClearPass> clearPasses = ImmutableList.of();
    private ImmutableList<ClearPass> clearPassesFull = ImmutableList.of();

    public NewWorldRenderingPipeline() {
        programs = new ShaderPacks.Programs(
                (v, f) -> stages(TransformPatcher.patchSodium(v, null, f)),
                (v, f) -> stages(TransformPatcher.patchVanilla(v, null, f)),
                (v, f) -> stages(TransformPatcher.patchComposite(v, null, f)));
        renderTargets = new RenderTargets();
        shadowRenderTargets = new ShadowRenderTargets(ShaderPacks.SHADOW_SIZE);
        programs.shadowDepth = shadowRenderTargets.getDepthTexture();
        // Shadow clears here always use white and cover only shadowcolor0, while Oculus builds
        // them from the pack's per-target clear settings.
        shadowClearPasses = ImmutableList.of(new ClearPass(shadowRenderTargets.getColorTexture(0, false), 1, 1, 1, 1));
        shadowClearPassesFull = ImmutableList.of(new ClearPass(shadowRenderTargets.getColorTexture(0, false), 1, 1, 1, 1),
                new ClearPass(shadowRenderTargets.getColorTexture(0, true), 1, 1, 1, 1));
        // One 16x1 image, one 64-byte storage buffer and one compute program are fixed in this
        // stub, whereas Oculus creates whatever the loaded pack declares.
        customImages = Set.of(new GlImage(0, 16, 1));
        shaderStorageBufferHolder = new ShaderStorageBufferHolder(64L);
        shadowComputes = new ComputeProgram[]{new ComputeProgram(programs.compute)};
        shadowRenderer = new ShadowRenderer(shadowRenderTargets);
        renderTargets.resizeIfNeeded(ShaderPacks.mainTarget());
        rebuildTargetPasses();
        ShaderPacks.mainTarget().m_83947_(true);
    }

    private static String[] stages(Map<PatchShaderType, String> sources) {
        return new String[]{sources.get(PatchShaderType.VERTEX), sources.get(PatchShaderType.FRAGMENT)};
    }

    @Override
    public ShaderPacks.Programs programs() {
        return programs;
    }

    public void beginLevelRendering() {
        if (renderTargets.resizeIfNeeded(ShaderPacks.mainTarget())) {
            rebuildTargetPasses();
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowRenderTargets.getFramebuffer());
        RenderSystem.depthMask(true);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, false);
        ImmutableList<ClearPass> shadowClears = shadowRenderTargets.isFullClearRequired() ? shadowClearPassesFull : shadowClearPasses;
        shadowRenderTargets.onFullClear();
        for (ClearPass pass : shadowClears) {
            pass.execute();
        }
        if (!shadowClears.isEmpty()) {
            ShaderPacks.ran("shadow clear");
        }
        shaderStorageBufferHolder.setupBuffers();
        for (GlImage image : customImages) {
            image.bind();
        }
        for (ComputeProgram compute : shadowComputes) {
            compute.dispatch();
        }
        for (ClearPass pass : renderTargets.isFullClearRequired() ? clearPassesFull : clearPasses) {
            pass.execute();
        }
        renderTargets.onFullClear();
        renderTargets.beginLevel();
        bindGbuffers();
    }

    private void rebuildTargetPasses() {
        clearPasses.forEach(ClearPass::destroy);
        clearPassesFull.forEach(ClearPass::destroy);
        RenderTarget color0 = renderTargets.get(0);
        RenderTarget color1 = renderTargets.get(1);
        RenderTarget color2 = renderTargets.get(2);
        // Gbuffer clear colours are fixed at transparent black here. In Oculus, whether each
        // colortex is cleared, and to what colour, comes from the pack.
        clearPasses = ImmutableList.of(new ClearPass(color1.getMainTexture(), 0, 0, 0, 0));
        clearPassesFull = ImmutableList.of(new ClearPass(color0.getMainTexture(), 0, 0, 0, 0),
                new ClearPass(color0.getAltTexture(), 0, 0, 0, 0), new ClearPass(color1.getMainTexture(), 0, 0, 0, 0),
                new ClearPass(color1.getAltTexture(), 0, 0, 0, 0), new ClearPass(color2.getMainTexture(), 0, 0, 0, 0),
                new ClearPass(color2.getAltTexture(), 0, 0, 0, 0));
    }

    private void bindGbuffers() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, renderTargets.getFramebuffer());
        GlStateManager._viewport(0, 0, renderTargets.getWidth(), renderTargets.getHeight());
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, Camera camera) {
        shadowRenderer.renderShadows(levelRenderer, camera);
        bindGbuffers();
    }

    @Override
    public void shadows(Camera camera) {
        renderShadows(LEVEL_RENDERER, camera);
    }

    public void beginHand() {
        ShaderPacks.ran("hand");
        renderTargets.copyPreTranslucentDepth();
        renderTargets.copyPreHandDepth();
        // The hand goes into the pack's gbuffers, in the middle eighth of the depth range, in front
        // of the world; the composite takes it along.
        bindGbuffers();
        ShaderPacks.setHandFramebuffer(renderTargets.getFramebuffer());
        GL11.glDepthRange(0.4375, 0.5625);
    }

    public void finalizeLevelRendering() {
        ShaderPacks.setHandFramebuffer(0);
        GL11.glDepthRange(0.0, 1.0);
        renderTargets.copyPreTranslucentDepth();
        ShaderPacks.composite(programs, renderTargets.get(0).getMainTexture(), renderTargets.get(2).getMainTexture(),
                renderTargets.getDepthTexture());
        ShaderPacks.mainTarget().m_83947_(true);
    }

    @Override
    public void destroy() {
        clearPasses.forEach(ClearPass::destroy);
        clearPassesFull.forEach(ClearPass::destroy);
        shadowClearPasses.forEach(ClearPass::destroy);
        shadowClearPassesFull.forEach(ClearPass::destroy);
        customImages.forEach(GlImage::destroy);
        shaderStorageBufferHolder.destroyBuffers();
        shadowRenderTargets.destroy();
        renderTargets.destroy();
        programs.delete();
        ShaderPacks.mainTarget().m_83947_(true);
    }
}
