/*
 * Repeats each Sodium multi-draw with a second batch from ScopeSectionCuller under the scope view.
 * The head hook asks InlineScopePass.beginChunkDraw whether this draw takes part. After the normal
 * draw returns, the matching scope batch is drawn once after bindScopeView, and bindNormalView is
 * called afterwards.
 */
package com.brarira.taczpip.mixin.embeddium;

import com.brarira.taczpip.compat.embeddium.ScopeSectionCuller;
import com.brarira.taczpip.inline.InlineScopePass;

import me.jellysquid.mods.sodium.client.gl.device.DrawCommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlIndexType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "me.jellysquid.mods.sodium.client.gl.device.GLRenderDevice$ImmediateDrawCommandList", remap = false)
public abstract class ImmediateDrawCommandListMixin {

    /**
     * Result of beginChunkDraw for the draw in progress on this list; it is reset before the scope
     * draw so it is used only once.
     */
    @Unique
    private boolean taczpip$active;
    /**
     * Static guard set around the nested scope draw, which re-enters both hooks; they return at
     * once instead of recursing.
     */
    @Unique
    private static boolean taczpip$repeating;

    @Inject(method = "multiDrawElementsBaseVertex", at = @At("HEAD"), remap = false)
    private void taczpip$prepareViews(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        if (taczpip$repeating) return;
        taczpip$active = InlineScopePass.beginChunkDraw();
    }

    @Inject(method = "multiDrawElementsBaseVertex", at = @At("RETURN"), remap = false)
    private void taczpip$drawScopeView(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        if (taczpip$repeating || !taczpip$active) return;
        taczpip$active = false;
        MultiDrawBatch scopeBatch = ScopeSectionCuller.scopeBatchFor(batch);
        // An empty scope batch skips both the second draw and the view switches.
        if (scopeBatch.isEmpty()) return;

        taczpip$repeating = true;
        InlineScopePass.bindScopeView();
        try {
            ((DrawCommandList) (Object) this).multiDrawElementsBaseVertex(scopeBatch, indexType);
        } finally {
            // Placed in finally so the normal view and the guard come back even if the nested draw
            // throws.
            InlineScopePass.bindNormalView();
            taczpip$repeating = false;
        }
    }
}
