/*
 * Rewrites Sodium's opaque block-layer shader sources as they load by passing them through
 * LensShaderPatcher.
 */
package com.brarira.taczpip.mixin.embeddium;

import com.brarira.taczpip.inline.LensShaderPatcher;

import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ShaderLoader.class, remap = false)
public class ShaderLoaderMixin {

    @Inject(method = "getShaderSource", at = @At("RETURN"), cancellable = true, remap = false)
    private static void taczpip$patchChunkShader(ResourceLocation name, CallbackInfoReturnable<String> cir) {
        // Sources whose name.m_135827_() is not "sodium" are returned as loaded.
        if (!"sodium".equals(name.m_135827_())) {
            return;
        }

        String path = name.m_135815_();
        String patched;
        // The vertex shader is always offered to patchVertex, but the fragment shader only when
        // wantsFragmentEdge() is true; any other path is left alone.
        if ("blocks/block_layer_opaque.vsh".equals(path)) {
            patched = LensShaderPatcher.patchVertex(cir.getReturnValue(), name.toString());
        } else if ("blocks/block_layer_opaque.fsh".equals(path) && LensShaderPatcher.wantsFragmentEdge()) {
            patched = LensShaderPatcher.patchFragment(cir.getReturnValue(), name.toString());
        } else {
            return;
        }

        // A null result from the patcher keeps the source that was loaded.
        if (patched != null) {
            cir.setReturnValue(patched);
        }
    }
}
