package com.brarira.taczpip.mixin.embeddium;

import com.brarira.taczpip.inline.InlineScopePass;
import com.tacz.guns.compat.oculus.OculusCompat;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import me.jellysquid.mods.sodium.client.gl.GlObject;
import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks every linked GL program's lifecycle ({@link GlProgram#bind()},
 * {@link GlProgram#unbind()}, and {@link GlProgram#delete()}) so
 * {@link InlineScopePass} always knows which program is bound on the GL
 * context.
 *
 * <p>remap=false because {@code GlProgram} is a Sodium class, not Minecraft.
 */
@Mixin(value = GlProgram.class, remap = false)
public abstract class GlProgramMixin extends GlObject {

    /**
     * Handles already registered with InlineScopePass. The set is static, so it spans all
     * programs. Delete removes a handle, so a reused GL name is registered again on its next bind.
     */
    @Unique
    private static final IntOpenHashSet taczpip$seen = new IntOpenHashSet();

    @Inject(method = "bind", at = @At("RETURN"), remap = false)
    private void taczpip$bind(CallbackInfo ci) {
        int handle = this.handle();
        // add returns true only for a new handle, so registerProgram runs once per handle, with
        // the render-pack state at that first bind.
        if (taczpip$seen.add(handle)) {
            InlineScopePass.registerProgram(handle,
                    true, OculusCompat.isUsingRenderPack());
        }
        InlineScopePass.setCurrentProgram(handle);
    }

    @Inject(method = "unbind", at = @At("RETURN"), remap = false)
    private void taczpip$unbind(CallbackInfo ci) {
        // 0 is the GL name for no program.
        InlineScopePass.setCurrentProgram(0);
    }

    @Inject(method = "delete", at = @At("HEAD"), remap = false)
    private void taczpip$delete(CallbackInfo ci) {
        // Injected at HEAD so the handle is read before delete runs.
        int handle = this.handle();
        taczpip$seen.remove(handle);
        InlineScopePass.unregisterProgram(handle);
    }
}
