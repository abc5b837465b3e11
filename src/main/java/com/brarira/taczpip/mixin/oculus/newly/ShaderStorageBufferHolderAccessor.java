/*
 * Gives read access to the buffers array of ShaderStorageBufferHolder. The pipeline mixin walks
 * that array and records each non-null buffer's id and size.
 */
package com.brarira.taczpip.mixin.oculus.newly;

import net.irisshaders.iris.gl.buffer.ShaderStorageBuffer;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Pack SSBOs to preserve across a scope-pipeline run. */
@Mixin(value = ShaderStorageBufferHolder.class, remap = false)
public interface ShaderStorageBufferHolderAccessor {
    @Accessor("buffers")
    ShaderStorageBuffer[] taczpip$getBuffers();
}
