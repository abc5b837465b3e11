// Stand-in for Embeddium (host, not part of the mod): fills one multi-draw per region and draws it.
package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.DrawCommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlIndexType;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;

import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

public class DefaultChunkRenderer {
    /**
     * UNASSIGNED is bit 0 here and the directions are bits 1 to 6, unlike Embeddium's
     * ModelQuadFacing, where the six directions come first and UNASSIGNED is last.
     */
    public static final int UNASSIGNED = 0, UP = 1, DOWN = 2, NORTH = 3, SOUTH = 4, WEST = 5, EAST = 6;
    private static final int ALL_FACES = 0x7F;

    private final MultiDrawBatch batch = new MultiDrawBatch(256 * SectionRenderDataStorage.FACINGS);
    private final int vertexArray;
    private GlProgram program;
    private boolean blockFaceCulling = true;

    public DefaultChunkRenderer(int vertexArray) {
        this.vertexArray = vertexArray;
    }

    /** The program for the next pass, and whether faces pointing away from the camera are skipped. */
    public void configure(GlProgram program, boolean blockFaceCulling) {
        // Embeddium reads block face culling from its own performance options; this setter exists
        // only in the stub.
        this.program = program;
        this.blockFaceCulling = blockFaceCulling;
    }

    public void render(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable renderLists,
                       TerrainRenderPass renderPass, CameraTransform camera) {
        program.bind();
        program.setMatrix("u_ProjectionMatrix", matrices.projection());
        program.setMatrix("u_ModelViewMatrix", matrices.modelView());
        program.setMatrix("iris_ProjMat", matrices.projection());
        program.setMatrix("iris_ModelViewMat", matrices.modelView());
        int regionOffset = program.uniform("u_RegionOffset");
        try (DrawCommandList drawList = commandList.beginTessellating(vertexArray)) {
            for (ChunkRenderList list : renderLists) {
                RenderRegion region = list.getRegion();
                fillCommandBuffer(batch, region, region.getStorage(renderPass), list, camera, renderPass, blockFaceCulling);
                if (batch.isEmpty()) {
                    continue;
                }
                // Vertices are region-relative; the offset puts them relative to the camera.
                GL20.glUniform3f(regionOffset, (float) ((region.getChunkX() << 4) - camera.x),
                        (float) ((region.getChunkY() << 4) - camera.y), (float) ((region.getChunkZ() << 4) - camera.z));
                drawList.multiDrawElementsBaseVertex(batch, GlIndexType.UNSIGNED_INT);
            }
        }
        program.unbind();
    }

    private static void fillCommandBuffer(MultiDrawBatch batch, RenderRegion region, SectionRenderDataStorage storage,
                                          ChunkRenderList list, CameraTransform camera, TerrainRenderPass pass,
                                          boolean useBlockFaceCulling) {
        batch.clear();
        for (int i = 0; i < list.size(); i++) {
            int localIndex = list.getSection(i);
            long pMeshData = storage.getDataPointer(localIndex);
            int faces = useBlockFaceCulling ? visibleFaces(region, localIndex, camera) : ALL_FACES;
            addDrawCommands(batch, pMeshData, MemoryUtil.memGetInt(pMeshData), faces);
        }
    }

    private static int visibleFaces(RenderRegion region, int localIndex, CameraTransform camera) {
        // The camera is tested against the exact section bounds, whereas Embeddium widens each
        // bound by three blocks, so a face near a section edge that Embeddium would draw can be
        // culled here.
        double x = (region.getChunkX() + LocalSectionIndex.unpackX(localIndex)) << 4;
        double y = (region.getChunkY() + LocalSectionIndex.unpackY(localIndex)) << 4;
        double z = (region.getChunkZ() + LocalSectionIndex.unpackZ(localIndex)) << 4;
        int faces = 1 << UNASSIGNED;
        faces |= camera.y > y ? 1 << UP : 0;
        faces |= camera.y < y + 16 ? 1 << DOWN : 0;
        faces |= camera.z < z + 16 ? 1 << NORTH : 0;
        faces |= camera.z > z ? 1 << SOUTH : 0;
        faces |= camera.x < x + 16 ? 1 << WEST : 0;
        faces |= camera.x > x ? 1 << EAST : 0;
        return faces;
    }

    private static void addDrawCommands(MultiDrawBatch batch, long pMeshData, int baseVertex, int visibleFaces) {
        int size = batch.size;
        for (int facing = 0; facing < SectionRenderDataStorage.FACINGS; facing++) {
            int vertexCount = MemoryUtil.memGetInt(pMeshData + 8 + facing * 8L);
            if ((visibleFaces & (1 << facing)) == 0 || vertexCount == 0 || size >= batch.capacity()) {
                continue;
            }
            // Quads share one index buffer starting at 0; the base vertex picks the facing's quads.
            MemoryUtil.memPutLong(batch.pElementPointer + size * 8L, 0L);
            MemoryUtil.memPutInt(batch.pElementCount + size * 4L, vertexCount / 4 * 6);
            MemoryUtil.memPutInt(batch.pBaseVertex + size * 4L, baseVertex + MemoryUtil.memGetInt(pMeshData + 4 + facing * 8L));
            size++;
        }
        batch.size = size;
    }
}
