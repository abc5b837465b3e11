/*
 * Keeps a picture-in-picture pass of the shader pipeline apart from the normal frame while
 * PipScopeRenderer reports isolation. At the head of beginLevelRendering it publishes the pack
 * depth texture to InlineScopePass. It then saves the normal render-target and shadow-target
 * flags, lists the pipeline's textures and storage buffers, passes a capture of them to
 * beginShaderHistoryIsolation, and reapplies the flags left by the previous isolated pass. During
 * isolation beginHand is cancelled, and shadow rendering, clears, shadow clear passes and shadow
 * computes are dropped when shadow targets exist. At the end of finalizeLevelRendering it captures
 * the same resources again, swaps the flag sets back and hands that capture to
 * finishShaderHistoryIsolation.
 */
package com.brarira.taczpip.mixin.oculus.legacy;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.systems.RenderSystem;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.ShaderHistorySnapshot;
import com.brarira.taczpip.inline.InlineScopePass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.coderbot.iris.gl.buffer.ShaderStorageBuffer;
import net.coderbot.iris.gl.buffer.ShaderStorageBufferHolder;
import net.coderbot.iris.gl.image.GlImage;
import net.coderbot.iris.gl.program.ComputeProgram;
import net.coderbot.iris.mixin.LevelRendererAccessor;
import net.coderbot.iris.pipeline.ClearPass;
import net.coderbot.iris.pipeline.ShadowRenderer;
import net.coderbot.iris.pipeline.newshader.NewWorldRenderingPipeline;
import net.coderbot.iris.rendertarget.RenderTarget;
import net.coderbot.iris.rendertarget.RenderTargets;
import net.coderbot.iris.shadows.ShadowRenderTargets;
import net.minecraft.client.Camera;

import org.lwjgl.opengl.GL11;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NewWorldRenderingPipeline.class, remap = false)
public abstract class IrisRenderingPipelineMixin {

    @Shadow
    @Final
    private RenderTargets renderTargets;

    @Shadow
    private Set<GlImage> customImages;

    @Shadow
    private ShaderStorageBufferHolder shaderStorageBufferHolder;

    @Shadow
    private ShadowRenderTargets shadowRenderTargets;

    @Shadow
    private ImmutableList<ClearPass> shadowClearPasses;

    @Shadow
    private ImmutableList<ClearPass> shadowClearPassesFull;

    @Shadow
    private ComputeProgram[] shadowComputes;

    /**
     * Texture references listed at the start of an isolated pass and reused at its end, so both
     * captures cover the same textures; null outside an isolated pass.
     */
    @Unique
    private List<ShaderHistorySnapshot.TextureRef> taczpip$pipTextures;

    /**
     * Storage-buffer counterpart of the texture list, with the same lifetime.
     */
    @Unique
    private List<ShaderHistorySnapshot.BufferRef> taczpip$pipBuffers;

    /**
     * Copy of the shadow targets' flipped array taken before the isolated pass; a clone is needed
     * because the accessor hands back the live array, which is written into at restore.
     */
    @Unique
    private boolean[] taczpip$normalShadowFlipped;

    /**
     * Render-target flags as the normal frame left them, written back when the isolated pass ends.
     */
    @Unique
    private boolean taczpip$normalFullClear;

    @Unique
    private boolean taczpip$normalTranslucentDepthDirty;

    @Unique
    private boolean taczpip$normalHandDepthDirty;

    /**
     * Render-target flags as the previous isolated pass left them, reapplied at the next one so
     * each view carries its own state across frames.
     */
    @Unique
    private boolean taczpip$pipFullClear;

    @Unique
    private boolean taczpip$pipTranslucentDepthDirty;

    @Unique
    private boolean taczpip$pipHandDepthDirty;

    /**
     * False until the first isolated pass has finished and recorded its flags.
     */
    @Unique
    private boolean taczpip$pipTargetFlagsValid;

    /**
     * Shadow-target flags saved with the flipped array and restored at the end of the isolated
     * pass; no isolated-pass copy of these is kept.
     */
    @Unique
    private boolean taczpip$normalShadowFullClear;

    @Unique
    private boolean taczpip$normalShadowTranslucentDepthDirty;

    /**
     * Runs at the start of every level render, isolated or not, so InlineScopePass is handed the
     * current depth texture each time.
     */
    @Inject(method = "beginLevelRendering", at = @At("HEAD"))
    private void taczpip$publishDepth(CallbackInfo ci) {
        InlineScopePass.setPackDepth(renderTargets.getDepthTexture());
    }

    @Inject(method = "beginLevelRendering", at = @At("HEAD"))
    private void taczpip$snapshotBeforePip(CallbackInfo ci) {
        if (!PipScopeRenderer.isIsolatingShaderPipeline()) {
            return;
        }

        // The normal flags are read here, before the end of this method overwrites them with the
        // isolated pass's values.
        RenderTargetsAccessor targetState = (RenderTargetsAccessor) renderTargets;
        taczpip$normalFullClear = targetState.taczpip$isFullClearRequired();
        taczpip$normalTranslucentDepthDirty = targetState.taczpip$isTranslucentDepthDirty();
        taczpip$normalHandDepthDirty = targetState.taczpip$isHandDepthDirty();

        List<ShaderHistorySnapshot.TextureRef> textures = new ArrayList<>();
        // Each non-null target adds two entries, main then alt; with three present targets the
        // list holds six entries before the two depth textures are added.
        for (int i = 0; i < renderTargets.getRenderTargetCount(); i++) {
            RenderTarget target = renderTargets.get(i);
            if (target == null) {
                continue;
            }
            textures.add(new ShaderHistorySnapshot.TextureRef(target.getMainTexture(), GL11.GL_TEXTURE_2D));
            textures.add(new ShaderHistorySnapshot.TextureRef(target.getAltTexture(), GL11.GL_TEXTURE_2D));
        }
        textures.add(new ShaderHistorySnapshot.TextureRef(renderTargets.getDepthTextureNoTranslucents().getTextureId(),
                GL11.GL_TEXTURE_2D));
        textures.add(new ShaderHistorySnapshot.TextureRef(renderTargets.getDepthTextureNoHand().getTextureId(),
                GL11.GL_TEXTURE_2D));

        // Shadow state is saved only when the pipeline has shadow targets; otherwise
        // normalShadowFlipped stays null from the last restore.
        if (shadowRenderTargets != null) {
            ShadowRenderTargetsAccessor shadowState = (ShadowRenderTargetsAccessor) shadowRenderTargets;
            boolean[] flipped = shadowState.taczpip$getFlipped();
            taczpip$normalShadowFlipped = flipped.clone();
            taczpip$normalShadowFullClear = shadowState.taczpip$isFullClearRequired();
            taczpip$normalShadowTranslucentDepthDirty = shadowState.taczpip$isTranslucentDepthDirty();
        }
        if (customImages != null) {
            for (GlImage image : customImages) {
                // Custom images keep their own GL target type rather than being treated as 2D.
                textures.add(new ShaderHistorySnapshot.TextureRef(image.getId(), image.getTarget().getGlType()));
            }
        }

        List<ShaderHistorySnapshot.BufferRef> buffers = new ArrayList<>();
        if (shaderStorageBufferHolder != null) {
            ShaderStorageBuffer[] shaderBuffers =
                    ((ShaderStorageBufferHolderAccessor) shaderStorageBufferHolder).taczpip$getBuffers();
            if (shaderBuffers != null) {
                for (ShaderStorageBuffer buffer : shaderBuffers) {
                    // Null slots are skipped; each reference records the buffer id and size.
                    if (buffer != null) {
                        buffers.add(new ShaderHistorySnapshot.BufferRef(buffer.getId(), buffer.getSize()));
                    }
                }
            }
        }

        // The lists are kept so restoreAfterPip captures exactly the same set after the isolated
        // pass.
        taczpip$pipTextures = textures;
        taczpip$pipBuffers = buffers;
        PipScopeRenderer.beginShaderHistoryIsolation(
                ShaderHistorySnapshot.capture(textures, buffers));

        // On the first isolated pass no saved flags exist, so the targets keep the normal frame's
        // values.
        if (taczpip$pipTargetFlagsValid) {
            targetState.taczpip$setFullClearRequired(taczpip$pipFullClear);
            targetState.taczpip$setTranslucentDepthDirty(taczpip$pipTranslucentDepthDirty);
            targetState.taczpip$setHandDepthDirty(taczpip$pipHandDepthDirty);
        }
    }

    @Redirect(method = "renderShadows",
            at = @At(value = "INVOKE",
                    target = "Lnet/coderbot/iris/pipeline/ShadowRenderer;renderShadows(" +
                            "Lnet/coderbot/iris/mixin/LevelRendererAccessor;" +
                            "Lnet/minecraft/client/Camera;)V"))
    private void taczpip$skipPipShadowPass(ShadowRenderer renderer,
                                           LevelRendererAccessor levelRenderer,
                                           Camera camera) {
        // Skipped only when isolating and the pipeline has shadow targets; then the isolated view
        // runs no shadow pass of its own.
        if (taczpip$skipsPipShadowWork()) {
            return;
        }
        renderer.renderShadows(levelRenderer, camera);
    }

    @Unique
    private boolean taczpip$skipsPipShadowWork() {
        return PipScopeRenderer.isIsolatingShaderPipeline()
                && shadowRenderTargets != null;
    }

    /**
     * With no ordinal, every RenderSystem.clear call inside beginLevelRendering passes through
     * here and is dropped under the same condition as the shadow pass.
     */
    @Redirect(method = "beginLevelRendering", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V"))
    private void taczpip$keepShadowDepth(int mask, boolean checkError) {
        if (taczpip$skipsPipShadowWork()) {
            return;
        }
        RenderSystem.clear(mask, checkError);
    }

    @Redirect(method = "beginLevelRendering", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lnet/coderbot/iris/pipeline/newshader/NewWorldRenderingPipeline;shadowClearPasses:Lcom/google/common/collect/ImmutableList;"))
    private ImmutableList<ClearPass> taczpip$keepShadowColor(NewWorldRenderingPipeline self) {
        // An empty list in place of the field means beginLevelRendering sees no shadow clear
        // passes during the isolated pass.
        return taczpip$skipsPipShadowWork() ? ImmutableList.of() : this.shadowClearPasses;
    }

    @Redirect(method = "beginLevelRendering", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lnet/coderbot/iris/pipeline/newshader/NewWorldRenderingPipeline;shadowClearPassesFull:Lcom/google/common/collect/ImmutableList;"))
    private ImmutableList<ClearPass> taczpip$keepShadowColorFull(NewWorldRenderingPipeline self) {
        return taczpip$skipsPipShadowWork() ? ImmutableList.of() : this.shadowClearPassesFull;
    }

    @Redirect(method = "beginLevelRendering", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lnet/coderbot/iris/pipeline/newshader/NewWorldRenderingPipeline;shadowComputes:[Lnet/coderbot/iris/gl/program/ComputeProgram;"))
    private ComputeProgram[] taczpip$skipShadowComputes(NewWorldRenderingPipeline self) {
        // A fresh zero-length array means beginLevelRendering finds no shadow compute programs
        // under the same condition.
        return taczpip$skipsPipShadowWork() ? new ComputeProgram[0] : this.shadowComputes;
    }

    /**
     * Cancelling at HEAD means none of beginHand's body runs during an isolated pass; outside
     * isolation the method runs as usual.
     */
    @Inject(method = "beginHand", at = @At("HEAD"), cancellable = true)
    private void taczpip$preserveCenterDepthHistory(CallbackInfo ci) {
        if (PipScopeRenderer.isIsolatingShaderPipeline()) {
            ci.cancel();
        }
    }

    /**
     * Runs at the start of every finalizeLevelRendering, isolated or not, before the pipeline's
     * own finalize work.
     */
    @Inject(method = "finalizeLevelRendering", at = @At("HEAD"))
    private void taczpip$probeLensClearance(CallbackInfo ci) {
        PipScopeRenderer.probeLensClearance();
    }

    @Inject(method = "finalizeLevelRendering", at = @At("RETURN"))
    private void taczpip$restoreAfterPip(CallbackInfo ci) {
        if (!PipScopeRenderer.isIsolatingShaderPipeline()) {
            return;
        }

        // Captured before any state is restored, from the lists built at the start of this pass.
        ShaderHistorySnapshot pipSnapshot =
                ShaderHistorySnapshot.capture(taczpip$pipTextures, taczpip$pipBuffers);
        RenderTargetsAccessor targetState = (RenderTargetsAccessor) renderTargets;
        // The isolated pass's flags are stored and marked valid first, then the normal frame's
        // values are written back.
        taczpip$pipFullClear = targetState.taczpip$isFullClearRequired();
        taczpip$pipTranslucentDepthDirty = targetState.taczpip$isTranslucentDepthDirty();
        taczpip$pipHandDepthDirty = targetState.taczpip$isHandDepthDirty();
        taczpip$pipTargetFlagsValid = true;
        targetState.taczpip$setFullClearRequired(taczpip$normalFullClear);
        targetState.taczpip$setTranslucentDepthDirty(taczpip$normalTranslucentDepthDirty);
        targetState.taczpip$setHandDepthDirty(taczpip$normalHandDepthDirty);

        if (shadowRenderTargets != null) {
            ShadowRenderTargetsAccessor shadowState = (ShadowRenderTargetsAccessor) shadowRenderTargets;
            boolean[] flipped = shadowState.taczpip$getFlipped();
            // The saved copy is written into the live array only when the lengths match, for
            // example two saved entries into a two-entry array; otherwise the current values stay.
            if (taczpip$normalShadowFlipped != null
                    && flipped.length == taczpip$normalShadowFlipped.length) {
                System.arraycopy(taczpip$normalShadowFlipped, 0, flipped, 0, flipped.length);
            }
            shadowState.taczpip$setFullClearRequired(taczpip$normalShadowFullClear);
            shadowState.taczpip$setTranslucentDepthDirty(taczpip$normalShadowTranslucentDepthDirty);
        }
        // Cleared after each isolated pass so the next one saves a fresh copy or none.
        taczpip$normalShadowFlipped = null;

        taczpip$pipTextures = null;
        taczpip$pipBuffers = null;
        // Called last, once all target state holds the normal frame's values again.
        PipScopeRenderer.finishShaderHistoryIsolation(pipSnapshot);
    }

}
