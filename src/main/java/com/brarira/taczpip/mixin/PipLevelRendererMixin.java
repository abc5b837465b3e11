/*
 * Hooks three points of LevelRenderer.renderLevel to tell InlineScopePass where each world draw
 * stands: just after the frame clear, just before the sky, and when the method returns. The calls
 * arrive in that order on each world draw, and InlineScopePass holds whatever state links them.
 */
package com.brarira.taczpip.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczpip.inline.InlineScopePass;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets the world draw for the inline pass. */
@Mixin(LevelRenderer.class)
public abstract class PipLevelRendererMixin {

    /** The frame has just been cleared: lay the lens depth before anything of the world is drawn. */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V", shift = At.Shift.AFTER))
    private void taczpip$beginWorld(PoseStack poseStack, float partialTick, long nanoTime, boolean renderOutline,
                                    Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                    Matrix4f projection, CallbackInfo ci) {
        // With Shift.AFTER this runs past the clear, so depth laid here is not wiped by it.
        InlineScopePass.beginWorld();
    }

    /**
     * Without a shift the INVOKE point is just before renderSky is called, so the lens state is
     * set before any sky is drawn.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;renderSky(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/Camera;ZLjava/lang/Runnable;)V"))
    private void taczpip$beforeSky(PoseStack poseStack, float partialTick, long nanoTime, boolean renderOutline,
                                   Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                   Matrix4f projection, CallbackInfo ci) {
        InlineScopePass.beforeSky();
    }

    /**
     * RETURN matches every return of renderLevel, so beginWorld's bracket is closed however the
     * method exits.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void taczpip$endLevel(PoseStack poseStack, float partialTick, long nanoTime, boolean renderOutline,
                                  Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                  Matrix4f projection, CallbackInfo ci) {
        InlineScopePass.endLevel();
    }
}
