// Stand-in for Embeddium (host, not part of the mod): an 8x4x8-section render region.
package me.jellysquid.mods.sodium.client.render.chunk.region;

import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public final class RenderRegion {
    public static final int WIDTH = 8;
    public static final int HEIGHT = 4;
    public static final int LENGTH = 8;

    private final int x;
    private final int y;
    private final int z;
    private final SectionRenderDataStorage storage = new SectionRenderDataStorage();

    /** Region coordinates (in regions). */
    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The region origin in section ("chunk") coordinates. */
    public int getChunkX() {
        return x * WIDTH;
    }

    public int getChunkY() {
        return y * HEIGHT;
    }

    public int getChunkZ() {
        return z * LENGTH;
    }

    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        return storage;
    }
}
