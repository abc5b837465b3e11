package com.brarira.taczpip.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.inline.InlineScopePass;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class PipItemInHandMixin {

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void taczpip$beginHand(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        // The REAL render is the world only; the gun would otherwise show inside its own lens.
        if (PipScopeRenderer.isRenderingPip()) {
            ci.cancel();
            return;
        }
        // The hand is drawn once, unclipped, and FAKE crops from the frame before the gun is in it.
        InlineScopePass.suspend();
        PipScopeRenderer.copyFrameForLens();
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void taczpip$endHand(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        InlineScopePass.resume();
    }
}
