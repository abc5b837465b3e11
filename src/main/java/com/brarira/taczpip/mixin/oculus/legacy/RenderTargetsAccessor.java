/*
 * Exposes read and write access to three private boolean flags of Iris's RenderTargets, so the
 * pipeline mixin can save them and swap them between the normal and isolated passes.
 */
package com.brarira.taczpip.mixin.oculus.legacy;

import net.coderbot.iris.rendertarget.RenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = RenderTargets.class, remap = false)
public interface RenderTargetsAccessor {

    @Accessor("fullClearRequired")
    boolean taczpip$isFullClearRequired();

    @Accessor("fullClearRequired")
    void taczpip$setFullClearRequired(boolean value);

    @Accessor("translucentDepthDirty")
    boolean taczpip$isTranslucentDepthDirty();

    @Accessor("translucentDepthDirty")
    void taczpip$setTranslucentDepthDirty(boolean value);

    @Accessor("handDepthDirty")
    boolean taczpip$isHandDepthDirty();

    @Accessor("handDepthDirty")
    void taczpip$setHandDepthDirty(boolean value);
}
