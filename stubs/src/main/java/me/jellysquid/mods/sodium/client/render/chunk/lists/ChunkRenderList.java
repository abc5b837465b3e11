// Stand-in for Embeddium (host, not part of the mod): the sections of one region to draw this pass.
package me.jellysquid.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

public final class ChunkRenderList {
    private final RenderRegion region;
    private final IntArrayList sections = new IntArrayList();

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public void add(int localIndex) {
        sections.add(localIndex);
    }

    public int size() {
        return sections.size();
    }

    public int getSection(int i) {
        return sections.getInt(i);
    }
}
