// Stand-in for Embeddium (host, not part of the mod): the per-region lists of a terrain pass.
package me.jellysquid.mods.sodium.client.render.chunk.lists;

public interface ChunkRenderListIterable extends Iterable<ChunkRenderList> {
}
