/*
 * Exposes the flipped array and two flags of ShadowRenderTargets. The flipped getter hands back
 * the field's own array, so the pipeline mixin clones it to save it and restores it by copying
 * into it; that is why flipped has no setter.
 */
package com.brarira.taczpip.mixin.oculus.newly;

import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Shadow-target state snapshotted to restore the pack's shadow infrastructure after an
 * isolated scope render.
 */
@Mixin(value = ShadowRenderTargets.class, remap = false)
public interface ShadowRenderTargetsAccessor {
    @Accessor("flipped")
    boolean[] taczpip$getFlipped();

    @Accessor("fullClearRequired")
    boolean taczpip$isFullClearRequired();

    @Accessor("fullClearRequired")
    void taczpip$setFullClearRequired(boolean value);

    @Accessor("translucentDepthDirty")
    boolean taczpip$isTranslucentDepthDirty();

    @Accessor("translucentDepthDirty")
    void taczpip$setTranslucentDepthDirty(boolean value);
}
