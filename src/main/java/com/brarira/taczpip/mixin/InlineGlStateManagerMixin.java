package com.brarira.taczpip.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.brarira.taczpip.inline.InlineScopePass;

import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into Blaze3D's GL state manager.
 *
 * <p>{@code _drawElements} is cancelled where it starts whenever
 * {@link InlineScopePass#drawElements} takes the draw over.
 *
 * <p>The {@code _glUseProgram} / {@code _glBindFramebuffer} hooks track the current program
 * and draw framebuffer. Both aliases of the draw point (GL_FRAMEBUFFER and
 * GL_DRAW_FRAMEBUFFER) are tracked.
 */
@Mixin(value = GlStateManager.class, remap = false)
public class InlineGlStateManagerMixin {
    /**
     * Runs before every indexed draw. When drawElements returns true, the original draw is
     * skipped.
     */
    @Inject(method = "_drawElements", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void taczpip$drawBothViews(int mode, int count, int type, long indices, CallbackInfo ci) {
        if (InlineScopePass.drawElements(mode, count, type, indices)) {
            ci.cancel();
        }
    }

    @Inject(method = "_glUseProgram", at = @At("HEAD"), remap = false)
    private static void taczpip$trackProgram(int program, CallbackInfo ci) {
        InlineScopePass.setCurrentProgram(program);
    }

    @Inject(method = "_glBindFramebuffer", at = @At("HEAD"), remap = false)
    private static void taczpip$trackFramebuffer(int target, int framebuffer, CallbackInfo ci) {
        // Read-only binds are not tracked, since they do not change where draws land.
        if (target == GL30.GL_FRAMEBUFFER || target == GL30.GL_DRAW_FRAMEBUFFER) {
            InlineScopePass.setDrawFramebuffer(framebuffer);
        }
    }
}
