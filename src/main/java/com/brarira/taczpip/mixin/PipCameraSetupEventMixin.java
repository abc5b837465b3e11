/*
 * Skips TaCZ's scope magnification of the field of view whenever PipScopeRenderer says the lens
 * carries the zoom, so the world around the optic keeps its normal field of view.
 */
package com.brarira.taczpip.mixin;

import com.brarira.taczpip.PipScopeRenderer;
import com.tacz.guns.client.event.CameraSetupEvent;

import net.minecraftforge.client.event.ViewportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false: the target class and method carry TaCZ's own names, which no Minecraft mapping
 * covers.
 */
@Mixin(value = CameraSetupEvent.class, remap = false)
public abstract class PipCameraSetupEventMixin {

    /** While the lens carries the magnification, the world keeps its normal field of view. */
    @Inject(method = "applyScopeMagnification", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taczpip$keepWorldFov(ViewportEvent.ComputeFov event, CallbackInfo ci) {
        if (PipScopeRenderer.lensCarriesZoom()) {
            // Cancelling at HEAD skips the whole method and leaves the event's field of view as
            // computed so far.
            ci.cancel();
        }
    }
}
