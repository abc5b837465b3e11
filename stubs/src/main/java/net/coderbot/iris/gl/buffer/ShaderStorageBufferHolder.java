// Stand-in for Oculus (host, not part of the mod): the pack's storage buffers, one per binding index.
package net.coderbot.iris.gl.buffer;

public class ShaderStorageBufferHolder {
    private ShaderStorageBuffer[] buffers;

    public ShaderStorageBufferHolder(long... sizes) {
        buffers = new ShaderStorageBuffer[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            buffers[i] = new ShaderStorageBuffer(i, sizes[i]);
        }
    }

    public void setupBuffers() {
        for (ShaderStorageBuffer buffer : buffers) {
            buffer.bind();
        }
    }

    public void destroyBuffers() {
        for (ShaderStorageBuffer buffer : buffers) {
            buffer.destroy();
        }
        buffers = null;
    }
}
