package com.brarira.taczpip.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.inline.InlineScopePass;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FirstPersonRenderGunEvent.class, remap = false)
public class PipFirstPersonRenderGunEventMixin {

    /**
     * Before the gun's first-person positioning, slides the pose back toward the eye by
     * the scope's pull-back. The gun is slid rather than re-posed.
     */
    @Inject(method = "applyFirstPersonPositioningTransform", at = @At("HEAD"), remap = false)
    private static void taczpip$pullGunBack(
            PoseStack poseStack,
            BedrockGunModel gunModel,
            ItemStack stack,
            float aimingProgress,
            float refitProgress,
            CallbackInfo ci
    ) {
        // The full pull-back applies only while refit progress is 0. For example, 0.5 aiming and
        // 0.5 refit pass in 0.25.
        float pullback = PipScopeRenderer.gunPullback(aimingProgress * (1f - refitProgress));
        // The inline pass is told the pull-back every frame, zero included.
        InlineScopePass.notePullback(pullback);
        // Zero or negative leaves the pose untouched.
        if (pullback <= 0f) {
            return;
        }

        // Convert the pull-back from camera space (+Z = toward the player) to whatever
        // local axis the pose stack's current transform moves along.
        Matrix4f poseToCamera = new Matrix4f(poseStack.m_85850_().m_252922_());
        // transformDirection ignores translation, so only the axis and length are mapped.
        Vector3f localPullback = poseToCamera.invert().transformDirection(new Vector3f(0f, 0f, pullback));

        poseStack.m_252880_(localPullback.x, localPullback.y, localPullback.z);
    }
}
