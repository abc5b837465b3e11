// Stand-in for Embeddium (host, not part of the mod): a terrain layer; the stand-in world has only the opaque one.
package me.jellysquid.mods.sodium.client.render.chunk.terrain;

public final class TerrainRenderPass {
    public static final TerrainRenderPass SOLID = new TerrainRenderPass("solid");

    private final String name;

    private TerrainRenderPass(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
