/*
 * Exposes the flipped array and two boolean flags of ShadowRenderTargets so they can be saved and
 * restored around an isolated pass.
 */
package com.brarira.taczpip.mixin.oculus.legacy;

import net.coderbot.iris.shadows.ShadowRenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ShadowRenderTargets.class, remap = false)
public interface ShadowRenderTargetsAccessor {

    /**
     * Returns the field's array itself, so writing into it changes the targets' state directly.
     */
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
