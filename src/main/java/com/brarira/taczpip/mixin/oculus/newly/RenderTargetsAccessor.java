/*
 * Exposes three boolean flags of RenderTargets as getter and setter pairs through Mixin accessors.
 * The pipeline mixin reads them before and after a scope render and writes saved values back.
 */
package com.brarira.taczpip.mixin.oculus.newly;

import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * RenderTargets flags that are snapshotted and restored around an isolated scope render.
 */
@Mixin(value = RenderTargets.class, remap = false)
public interface RenderTargetsAccessor {
    /**
     * Each accessor string must match the Iris field name exactly, or Mixin cannot apply the
     * accessor.
     */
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
