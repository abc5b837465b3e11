// Stand-in for Oculus (host, not part of the mod): a pack shader storage buffer.
package net.irisshaders.iris.gl.buffer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

public class ShaderStorageBuffer {
    private final int id;
    private final int index;
    private final long size;

    public ShaderStorageBuffer(int index, long size) {
        this.index = index;
        this.size = size;
        id = GL15.glGenBuffers();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
        // The buffer gets mutable storage from a zeroed array here, whereas Iris gives it
        // immutable storage through glBufferStorage and clears it.
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, new int[(int) (size / 4)], GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
    }

    public int getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public void bind() {
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, index, id);
    }

    public void destroy() {
        GL15.glDeleteBuffers(id);
    }
}
