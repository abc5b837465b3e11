// Stand-in for Embeddium (host, not part of the mod): native arrays of draw commands for one multi-draw.
package me.jellysquid.mods.sodium.client.gl.device;

import org.lwjgl.system.MemoryUtil;

public final class MultiDrawBatch {
    public final long pElementPointer;
    public final long pElementCount;
    public final long pBaseVertex;
    private final int capacity;
    public int size;

    public MultiDrawBatch(int capacity) {
        this.capacity = capacity;
        // Each element pointer is given a fixed 8 bytes here, where Embeddium sizes it by the
        // platform pointer size.
        pElementPointer = MemoryUtil.nmemAlignedAlloc(32, capacity * 8L);
        pElementCount = MemoryUtil.nmemAlignedAlloc(32, capacity * 4L);
        pBaseVertex = MemoryUtil.nmemAlignedAlloc(32, capacity * 4L);
    }

    public int capacity() {
        return capacity;
    }

    public void clear() {
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void delete() {
        MemoryUtil.nmemAlignedFree(pElementPointer);
        MemoryUtil.nmemAlignedFree(pElementCount);
        MemoryUtil.nmemAlignedFree(pBaseVertex);
    }
}
