/*
 * Hooks both ends of the level render and the FOV query. At the head, outside Oculus shadow passes
 * and outside a PiP render already in progress, it refreshes zoom and prepares the inline pass,
 * then, when a real PiP render is needed, calls m_109089_ again with a fresh pose stack and
 * captures that result. During a PiP render, getFov turns the vanilla result into one matching the
 * current zoom. At the tail it ends the inline world pass and runs cover capture, shader PiP,
 * world blur and aperture probe in that order.
 */
package com.brarira.taczpip.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.inline.InlineScopePass;
import com.tacz.guns.compat.oculus.OculusCompat;
import com.tacz.guns.util.math.MathUtil;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class PipGameRendererMixin {

    @Shadow public abstract void m_109089_(float partialTick, long nanoTime, PoseStack poseStack);
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void taczpip$renderPipPass(float partialTick, long nanoTime, PoseStack poseStack, CallbackInfo ci) {
        // Skip Oculus shadow passes.
        if (OculusCompat.isRenderShadow()) {
            return;
        }
        // The nested render below also reaches this hook; returning here keeps it from starting
        // another PiP render.
        if (PipScopeRenderer.isRenderingPip()) {
            return;
        }

        PipScopeRenderer.refreshZoom(partialTick);
        InlineScopePass.prepareFrame();

        if (!PipScopeRenderer.needsRealPipRender()) {
            return;
        }

        PipScopeRenderer.beginRealPipRender();
        // The finally block always calls abortRealPipRender, so PiP state ends whether the nested
        // render returns or throws.
        try {
            m_109089_(partialTick, nanoTime, new PoseStack());
            PipScopeRenderer.captureAndClearForNormalRender();
        } finally {
            PipScopeRenderer.abortRealPipRender();
        }
    }

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void taczpip$pipFov(Camera camera, float partialTicks, boolean useFovSetting, CallbackInfoReturnable<Double> cir) {
        // Only calls that use the FOV setting are changed, so other FOV uses stay vanilla.
        if (useFovSetting && PipScopeRenderer.isRenderingPip()) {
            cir.setReturnValue(MathUtil.magnificationToFov(PipScopeRenderer.getCurrentZoom(), cir.getReturnValue()));
        }
    }

    /**
     * After the world draw: ends the inline world pass, captures the cover, replays the
     * shader-mode PiP, blurs the world and probes the aperture.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void taczpip$replayShaderPip(float partialTick, long nanoTime, PoseStack poseStack, CallbackInfo ci) {
        // Same shadow-pass guard as the head inject.
        if (OculusCompat.isRenderShadow()) {
            return;
        }
        // Capture the cover before the shader PiP runs.
        InlineScopePass.endWorld();
        InlineScopePass.captureCover();
        PipScopeRenderer.renderShaderPip();
        InlineScopePass.blurWorld();
        InlineScopePass.probeAperture();
    }
}
