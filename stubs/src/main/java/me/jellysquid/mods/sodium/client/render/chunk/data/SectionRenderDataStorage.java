// Stand-in for Embeddium (host, not part of the mod): per-section mesh records of one region, in native memory.
package me.jellysquid.mods.sodium.client.render.chunk.data;

import org.lwjgl.system.MemoryUtil;

/** Per section: base vertex, then per facing (7) the vertex offset and vertex count, as ints. */
public final class SectionRenderDataStorage {
    public static final int FACINGS = 7;
    public static final int STRIDE = 4 + FACINGS * 8;

    private final long pData = MemoryUtil.nmemCalloc(256, STRIDE);

    public long getDataPointer(int localIndex) {
        return pData + (long) localIndex * STRIDE;
    }

    public void setMesh(int localIndex, int baseVertex, int[] facingOffsets, int[] facingCounts) {
        long p = getDataPointer(localIndex);
        MemoryUtil.memPutInt(p, baseVertex);
        for (int f = 0; f < FACINGS; f++) {
            MemoryUtil.memPutInt(p + 4 + f * 8L, facingOffsets[f]);
            MemoryUtil.memPutInt(p + 8 + f * 8L, facingCounts[f]);
        }
    }
}
