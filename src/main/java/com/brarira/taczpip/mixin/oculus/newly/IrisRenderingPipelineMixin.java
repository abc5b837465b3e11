/*
 * Isolates Iris's shader-pack pipeline around a nested scope render. At the head of
 * beginLevelRendering it saves the normal render-target and shadow flags, lists the pack's
 * textures and storage buffers, and hands a snapshot of them to
 * PipScopeRenderer.beginShaderHistoryIsolation. While isolating, redirects drop the shadow pass,
 * the clears, the shadow clear passes and the shadow compute programs, and hand setup is
 * cancelled. At the return of finalizeLevelRendering it captures a second snapshot over the same
 * lists, swaps the flags back and calls finishShaderHistoryIsolation. The two hooks work as a
 * pair: the restore reads the lists and saved flags that the snapshot hook stored.
 */
package com.brarira.taczpip.mixin.oculus.newly;

import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.systems.RenderSystem;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.ShaderHistorySnapshot;
import com.brarira.taczpip.inline.InlineScopePass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.irisshaders.iris.gl.buffer.ShaderStorageBuffer;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.gl.program.ComputeProgram;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.ClearPass;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Camera;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the shader-pack pipeline for a nested scope render in isolation: the pack's
 * render targets, custom images, storage buffers and shadow state are captured before
 * the scope render and restored afterwards, so the ordinary scene keeps its history.
 */
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class IrisRenderingPipelineMixin {

    @Shadow
    @Final
    private RenderTargets renderTargets;

    @Shadow
    @Final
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
    @Final
    private ComputeProgram[] shadowComputes;

    /**
     * Publishes the pack's scene depth texture to the inline lens pass at the start of
     * every level render.
     */
    @Inject(method = "beginLevelRendering", at = @At("HEAD"))
    private void taczpip$publishDepth(CallbackInfo ci) {
        InlineScopePass.setPackDepth(renderTargets.getDepthTexture());
    }

    /**
     * Texture list built by the snapshot hook and reused by the restore hook, so both captures
     * cover the same textures; reset to null after the restore.
     */
    @Unique
    private List<ShaderHistorySnapshot.TextureRef> taczpip$pipTextures;

    /**
     * Buffer list shared between the two hooks in the same way as the texture list.
     */
    @Unique
    private List<ShaderHistorySnapshot.BufferRef> taczpip$pipBuffers;

    /**
     * Copy of the shadow targets' flipped array taken before the scope render; null when there are
     * no shadow targets or after a restore.
     */
    @Unique
    private boolean[] taczpip$normalShadowFlipped;

    /**
     * The normal render's target flags, saved at the start of an isolated render and written back
     * at its end.
     */
    @Unique
    private boolean taczpip$normalFullClear;

    @Unique
    private boolean taczpip$normalTranslucentDepthDirty;

    @Unique
    private boolean taczpip$normalHandDepthDirty;

    /**
     * Target flags that the previous scope render ended with, reinstated at the start of the next
     * one so that successive scope renders see continuous state.
     */
    @Unique
    private boolean taczpip$pipFullClear;

    @Unique
    private boolean taczpip$pipTranslucentDepthDirty;

    @Unique
    private boolean taczpip$pipHandDepthDirty;

    /**
     * Stays false until the first isolated render finishes; until then the snapshot hook leaves
     * the flags as the normal render had them.
     */
    @Unique
    private boolean taczpip$pipTargetFlagsValid;

    /**
     * Shadow-target flags of the normal render, restored after the scope render.
     */
    @Unique
    private boolean taczpip$normalShadowFullClear;

    @Unique
    private boolean taczpip$normalShadowTranslucentDepthDirty;

    /**
     * When a scope render isolates the pipeline, records the normal render-target flags
     * and shadow state, captures the pack's textures and storage buffers, and reinstates
     * the render-target flags left by the previous scope render.
     */
    @Inject(method = "beginLevelRendering", at = @At("HEAD"))
    private void taczpip$snapshotBeforePip(CallbackInfo ci) {
        // Outside isolation nothing is recorded, and the restore hook does nothing either.
        if (!PipScopeRenderer.isIsolatingShaderPipeline()) {
            return;
        }
        // The cast works because RenderTargetsAccessor is mixed into RenderTargets.
        RenderTargetsAccessor targetState = (RenderTargetsAccessor) renderTargets;
        taczpip$normalFullClear = targetState.taczpip$isFullClearRequired();
        taczpip$normalTranslucentDepthDirty = targetState.taczpip$isTranslucentDepthDirty();
        taczpip$normalHandDepthDirty = targetState.taczpip$isHandDepthDirty();
        List<ShaderHistorySnapshot.TextureRef> textures = new ArrayList<>();
        // Each non-null color target adds two entries, its main and alt texture; for example,
        // three targets with one of them null give four entries.
        for (int i = 0; i < renderTargets.getRenderTargetCount(); i++) {
            RenderTarget target = renderTargets.get(i);
            if (target != null) {
                textures.add(new ShaderHistorySnapshot.TextureRef(
                        target.getMainTexture(), GL_TEXTURE_2D));
                textures.add(new ShaderHistorySnapshot.TextureRef(
                        target.getAltTexture(), GL_TEXTURE_2D));
            }
        }
        // The two extra depth copies, without translucents and without hand, are appended after
        // the color targets.
        textures.add(new ShaderHistorySnapshot.TextureRef(
                renderTargets.getDepthTextureNoTranslucents().getTextureId(), GL_TEXTURE_2D));
        textures.add(new ShaderHistorySnapshot.TextureRef(
                renderTargets.getDepthTextureNoHand().getTextureId(), GL_TEXTURE_2D));
        if (shadowRenderTargets != null) {
            ShadowRenderTargetsAccessor shadowState = (ShadowRenderTargetsAccessor) shadowRenderTargets;
            boolean[] flipped = shadowState.taczpip$getFlipped();
            // The array is cloned because the restore copies into the live array in place; keeping
            // only the reference would let the scope render's flips overwrite the saved values.
            taczpip$normalShadowFlipped = flipped.clone();
            taczpip$normalShadowFullClear = shadowState.taczpip$isFullClearRequired();
            taczpip$normalShadowTranslucentDepthDirty =
                    shadowState.taczpip$isTranslucentDepthDirty();
        }
        if (customImages != null) {
            for (GlImage image : customImages) {
                textures.add(new ShaderHistorySnapshot.TextureRef(
                        image.getId(), image.getTarget().getGlType()));
            }
        }
        // Null buffer slots are skipped; each kept buffer is recorded with its id and size.
        List<ShaderHistorySnapshot.BufferRef> buffers = new ArrayList<>();
        if (shaderStorageBufferHolder != null) {
            ShaderStorageBuffer[] shaderBuffers = ((ShaderStorageBufferHolderAccessor)
                    shaderStorageBufferHolder).taczpip$getBuffers();
            if (shaderBuffers != null) {
                for (ShaderStorageBuffer buffer : shaderBuffers) {
                    if (buffer != null) {
                        buffers.add(new ShaderHistorySnapshot.BufferRef(
                                buffer.getId(), buffer.getSize()));
                    }
                }
            }
        }
        // Stored so that the restore hook captures exactly the same textures and buffers.
        taczpip$pipTextures = textures;
        taczpip$pipBuffers = buffers;
        PipScopeRenderer.beginShaderHistoryIsolation(
                ShaderHistorySnapshot.capture(textures, buffers));
        // On the first isolated render there are no scope flags yet, so the normal flags stay in
        // effect.
        if (taczpip$pipTargetFlagsValid) {
            targetState.taczpip$setFullClearRequired(taczpip$pipFullClear);
            targetState.taczpip$setTranslucentDepthDirty(taczpip$pipTranslucentDepthDirty);
            targetState.taczpip$setHandDepthDirty(taczpip$pipHandDepthDirty);
        }
    }

    /**
     * Skips the shadow pass during an isolated scope render so the normal shadow maps
     * are kept.
     */
    @Redirect(
            method = "renderShadows",
            at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;renderShadows(Lnet/irisshaders/iris/mixin/LevelRendererAccessor;Lnet/minecraft/client/Camera;)V"))
    private void taczpip$skipPipShadowPass(ShadowRenderer renderer, LevelRendererAccessor levelRenderer, Camera camera) {
        // The shadow pass runs as usual unless both isolation and shadow targets are present.
        if (!taczpip$skipsPipShadowWork()) {
            renderer.renderShadows(levelRenderer, camera);
        }
    }

    /**
     * Shared by all five shadow-related redirects, so they switch on and off together.
     */
    @Unique
    private boolean taczpip$skipsPipShadowWork() {
        // Only a pack with shadow targets has shadow state to protect.
        return PipScopeRenderer.isIsolatingShaderPipeline() && shadowRenderTargets != null;
    }

    /**
     * Suppresses the clears in beginLevelRendering during an isolated scope render so
     * the shadow depth survives.
     */
    @Redirect(
            method = "beginLevelRendering",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V"))
    private void taczpip$keepShadowDepth(int mask, boolean checkError) {
        // A redirect with no ordinal replaces every RenderSystem.clear call in
        // beginLevelRendering. Without shadow targets, the clears still run during isolation.
        if (!taczpip$skipsPipShadowWork()) {
            RenderSystem.clear(mask, checkError);
        }
    }

    @Redirect(
            method = "beginLevelRendering",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;shadowClearPasses:Lcom/google/common/collect/ImmutableList;"))
    private ImmutableList<ClearPass> taczpip$keepShadowColor(IrisRenderingPipeline self) {
        // An empty list means no shadow clear passes are applied; the field itself keeps its
        // passes.
        return taczpip$skipsPipShadowWork() ? ImmutableList.of() : shadowClearPasses;
    }

    @Redirect(
            method = "beginLevelRendering",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;shadowClearPassesFull:Lcom/google/common/collect/ImmutableList;"))
    private ImmutableList<ClearPass> taczpip$keepShadowColorFull(IrisRenderingPipeline self) {
        // The full-clear list is handled the same way as the regular shadow clear list.
        return taczpip$skipsPipShadowWork() ? ImmutableList.of() : shadowClearPassesFull;
    }

    /**
     * Shadow compute programs are not run during an isolated scope render.
     */
    @Redirect(
            method = "beginLevelRendering",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;shadowComputes:[Lnet/irisshaders/iris/gl/program/ComputeProgram;"))
    private ComputeProgram[] taczpip$skipShadowComputes(IrisRenderingPipeline self) {
        // A zero-length array stands in for the field read, so no shadow compute program runs; the
        // field keeps its programs.
        return taczpip$skipsPipShadowWork() ? new ComputeProgram[0] : shadowComputes;
    }

    /**
     * Cancels the hand setup during an isolated scope render.
     */
    @Inject(method = "beginHand", at = @At("HEAD"), cancellable = true)
    private void taczpip$preserveCenterDepthHistory(CallbackInfo ci) {
        // Unlike the shadow redirects, this cancels whenever the pipeline is isolating, even for a
        // pack without shadow targets.
        if (PipScopeRenderer.isIsolatingShaderPipeline()) {
            ci.cancel();
        }
    }

    /**
     * Lets the scope renderer probe lens clearance before Iris finalizes level rendering.
     */
    @Inject(method = "finalizeLevelRendering", at = @At("HEAD"))
    private void taczpip$probeLensClearance(CallbackInfo ci) {
        // Runs on every finalize, not only during isolation.
        PipScopeRenderer.probeLensClearance();
    }

    /**
     * After an isolated scope render, keeps its render-target flags for the next one and
     * restores the normal render-target and shadow state.
     */
    @Inject(method = "finalizeLevelRendering", at = @At("RETURN"))
    private void taczpip$restoreAfterPip(CallbackInfo ci) {
        if (PipScopeRenderer.isIsolatingShaderPipeline()) {
            // The scope render's results are captured before any state is restored, over the lists
            // saved at the start, and passed on at the end.
            ShaderHistorySnapshot pipSnapshot = ShaderHistorySnapshot.capture(
                    taczpip$pipTextures, taczpip$pipBuffers);
            RenderTargetsAccessor targetState = (RenderTargetsAccessor) renderTargets;
            // The flags the scope render left are saved for the next scope render, and the saved
            // set is marked valid.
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
                // The saved flips are copied back in place only when a copy exists and the lengths
                // match; otherwise the live array keeps the scope render's values.
                if (taczpip$normalShadowFlipped != null
                        && flipped.length == taczpip$normalShadowFlipped.length) {
                    System.arraycopy(taczpip$normalShadowFlipped, 0, flipped, 0, flipped.length);
                }
                shadowState.taczpip$setFullClearRequired(taczpip$normalShadowFullClear);
                shadowState.taczpip$setTranslucentDepthDirty(
                        taczpip$normalShadowTranslucentDepthDirty);
            }
            // Only the per-render captures are cleared; the scope flags survive for the next
            // isolated render.
            taczpip$normalShadowFlipped = null;
            taczpip$pipTextures = null;
            taczpip$pipBuffers = null;
            PipScopeRenderer.finishShaderHistoryIsolation(pipSnapshot);
        }
    }
}
