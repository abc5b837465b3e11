// Stand-in for Embeddium (host, not part of the mod): the terrain of the stand-in world, meshed into one vertex buffer.
package me.jellysquid.mods.sodium.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.GLRenderDevice;
import me.jellysquid.mods.sodium.client.gl.shader.GlProgram;
import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import me.jellysquid.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import net.minecraft.resources.ResourceLocation;
import stubhost.ShaderPacks;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class SodiumWorldRenderer {
    private static final int FACINGS = SectionRenderDataStorage.FACINGS;
    private static SodiumWorldRenderer instance;

    private final List<ChunkRenderList> renderLists = new ArrayList<>();
    private final CommandList commandList = GLRenderDevice.INSTANCE.createCommandList();
    private final DefaultChunkRenderer renderer;
    /** Per section (sorted key), per facing: x, y, z (float bits, world) and RGBA per vertex. */
    private final Map<Long, IntArrayList[]> meshes = new TreeMap<>();
    private GlProgram program;

    /**
     * Created on first call in this stub, whereas Embeddium's instance() throws when no renderer
     * is attached to the active level.
     */
    public static SodiumWorldRenderer instance() {
        if (instance == null) {
            instance = new SodiumWorldRenderer();
        }
        return instance;
    }

    private SodiumWorldRenderer() {
        // Meshes a fixed test world of checkered ground and a patterned wall, unlike Embeddium,
        // which meshes the loaded chunk sections of the client level; the meshes are uploaded once
        // and then dropped.
        buildWorld();
        renderer = new DefaultChunkRenderer(upload());
        meshes.clear();
    }

    public void renderTerrain(Matrix4f projection, Matrix4f modelView, double x, double y, double z) {
        RenderSystem.assertOnRenderThread();
        if (program == null) {
            program = new GlProgram(GlProgram.compile("sodium:blocks/block_layer_opaque",
                    ShaderLoader.getShaderSource(new ResourceLocation("sodium", "blocks/block_layer_opaque.vsh")),
                    ShaderLoader.getShaderSource(new ResourceLocation("sodium", "blocks/block_layer_opaque.fsh"))));
        }
        GlProgram pack = ShaderPacks.terrainProgram(projection, x, y, z);
        // The shadow pass looks along the sun, so faces are not culled by camera position there.
        renderer.configure(pack != null ? pack : program, !ShaderPacks.isRenderShadow());
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // The sun sees the backs of faces too; the camera view culls them.
        if (ShaderPacks.isRenderShadow()) {
            RenderSystem.disableCull();
        } else {
            RenderSystem.enableCull();
        }
        renderer.render(new ChunkRenderMatrices(projection, modelView), commandList, renderLists::iterator,
                TerrainRenderPass.SOLID, new CameraTransform(x, y, z));
        RenderSystem.enableCull();
    }

    /** Resource reload: the chunk program is rebuilt from its (re-patched) sources on next use. */
    public void reload() {
        if (program != null) {
            program.delete();
            program = null;
        }
    }

    // ---- the stand-in world ----

    private void buildWorld() {
        // Ground: block checker, top face at y=64.
        for (int x = -64; x < 64; x++) {
            for (int z = -32; z < 80; z++) {
                int color = ((x + z) & 1) == 0 ? rgb(112, 168, 72) : rgb(86, 134, 56);
                quad(DefaultChunkRenderer.UP, new float[]{x, 64, z + 1, x + 1, 64, z + 1, x + 1, 64, z, x, 64, z}, color);
            }
        }
        // Wall at z=48 facing -Z: per block a 1/4-block black/white checker, a thin red stripe on even
        // columns and a thin blue one on even rows (1/16 block wide).
        float[] cuts = {0, 1 / 16f, 1 / 4f, 1 / 2f, 3 / 4f, 1};
        for (int bx = -32; bx < 32; bx++) {
            for (int by = 64; by < 96; by++) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 5; j++) {
                        float u0 = cuts[i], u1 = cuts[i + 1], v0 = cuts[j], v1 = cuts[j + 1];
                        int color;
                        if (i == 0 && (bx & 1) == 0) {
                            color = rgb(208, 32, 32);
                        } else if (j == 0 && (by & 1) == 0) {
                            color = rgb(32, 64, 224);
                        } else {
                            color = (((int) (u0 * 4) + (int) (v0 * 4)) & 1) == 0 ? rgb(240, 240, 240) : rgb(16, 16, 16);
                        }
                        float x0 = bx + u0, x1 = bx + u1, y0 = by + v0, y1 = by + v1;
                        quad(DefaultChunkRenderer.NORTH, new float[]{x1, y0, 48, x0, y0, 48, x0, y1, 48, x1, y1, 48}, color);
                    }
                }
            }
        }
    }

    private static int rgb(int r, int g, int b) {
        return r | g << 8 | b << 16 | 0xFF << 24;
    }

    private static final int[][] NORMALS = {{0, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    private void quad(int facing, float[] corners, int color) {
        // The face belongs to the block behind it: its centre stepped half a block against the normal.
        int[] section = new int[3];
        for (int a = 0; a < 3; a++) {
            float centre = (corners[a] + corners[3 + a] + corners[6 + a] + corners[9 + a]) / 4;
            section[a] = Math.floorDiv((int) Math.floor(centre - NORMALS[facing][a] * 0.5f), 16);
        }
        long key = ((long) (section[0] + 512) << 40) | ((long) (section[1] + 512) << 20) | (section[2] + 512);
        IntArrayList[] facings = meshes.computeIfAbsent(key, k -> new IntArrayList[FACINGS]);
        if (facings[facing] == null) {
            facings[facing] = new IntArrayList();
        }
        IntArrayList list = facings[facing];
        for (int v = 0; v < 4; v++) {
            list.add(Float.floatToRawIntBits(corners[v * 3]));
            list.add(Float.floatToRawIntBits(corners[v * 3 + 1]));
            list.add(Float.floatToRawIntBits(corners[v * 3 + 2]));
            list.add(color);
        }
    }

    /** Lays every section's facings into one vertex buffer, fills the regions' records; returns the VAO. */
    private int upload() {
        Map<Long, RenderRegion> regions = new TreeMap<>();
        Map<RenderRegion, ChunkRenderList> lists = new HashMap<>();
        int totalInts = 0;
        for (IntArrayList[] facings : meshes.values()) {
            for (IntArrayList f : facings) {
                totalInts += f == null ? 0 : f.size();
            }
        }
        IntBuffer vertices = MemoryUtil.memAllocInt(totalInts);
        int vertexCount = 0;
        int maxQuads = 0;
        for (Map.Entry<Long, IntArrayList[]> e : meshes.entrySet()) {
            long key = e.getKey();
            int sx = (int) (key >>> 40) - 512, sy = (int) ((key >>> 20) & 0xFFFFF) - 512, sz = (int) (key & 0xFFFFF) - 512;
            int rx = Math.floorDiv(sx, RenderRegion.WIDTH), ry = Math.floorDiv(sy, RenderRegion.HEIGHT), rz = Math.floorDiv(sz, RenderRegion.LENGTH);
            long regionKey = ((long) (rx + 512) << 40) | ((long) (ry + 512) << 20) | (rz + 512);
            RenderRegion region = regions.computeIfAbsent(regionKey, k -> new RenderRegion(rx, ry, rz));
            float ox = region.getChunkX() << 4, oy = region.getChunkY() << 4, oz = region.getChunkZ() << 4;
            int[] offsets = new int[FACINGS];
            int[] counts = new int[FACINGS];
            int sectionVertices = 0;
            for (int f = 0; f < FACINGS; f++) {
                IntArrayList data = e.getValue()[f];
                if (data == null) {
                    continue;
                }
                offsets[f] = sectionVertices;
                counts[f] = data.size() / 4;
                sectionVertices += counts[f];
                maxQuads = Math.max(maxQuads, counts[f] / 4);
                for (int i = 0; i < data.size(); i += 4) {
                    vertices.put(Float.floatToRawIntBits(Float.intBitsToFloat(data.getInt(i)) - ox));
                    vertices.put(Float.floatToRawIntBits(Float.intBitsToFloat(data.getInt(i + 1)) - oy));
                    vertices.put(Float.floatToRawIntBits(Float.intBitsToFloat(data.getInt(i + 2)) - oz));
                    vertices.put(data.getInt(i + 3));
                }
            }
            int local = LocalSectionIndex.pack(sx - region.getChunkX(), sy - region.getChunkY(), sz - region.getChunkZ());
            region.getStorage(TerrainRenderPass.SOLID).setMesh(local, vertexCount, offsets, counts);
            lists.computeIfAbsent(region, ChunkRenderList::new).add(local);
            vertexCount += sectionVertices;
        }
        for (RenderRegion region : regions.values()) {
            renderLists.add(lists.get(region));
        }
        vertices.flip();

        int vao = GL30.glGenVertexArrays();
        GlStateManager._glBindVertexArray(vao);
        int vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        MemoryUtil.memFree(vertices);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 16, 0);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, 16, 12);
        IntBuffer indices = MemoryUtil.memAllocInt(maxQuads * 6);
        for (int q = 0; q < maxQuads; q++) {
            int v = q * 4;
            indices.put(v).put(v + 1).put(v + 2).put(v + 2).put(v + 3).put(v);
        }
        indices.flip();
        int ibo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
        MemoryUtil.memFree(indices);
        GlStateManager._glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return vao;
    }
}
