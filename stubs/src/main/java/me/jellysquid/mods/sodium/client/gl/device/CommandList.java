// Stand-in for Embeddium (host, not part of the mod): the GL command interface.
package me.jellysquid.mods.sodium.client.gl.device;

public interface CommandList {
    /** Binds the vertex array (buffers and index buffer) for the draws that follow. */
    DrawCommandList beginTessellating(int vertexArray);
}
