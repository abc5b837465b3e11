// Stand-in for TaCZ (host, not part of the mod): a model part: offset (1/16 block), rotation, boxes and a colour.
package com.tacz.guns.client.model.bedrock;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BedrockPart {
    public final List<BedrockCubeBox> cubes = new ArrayList<>();
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final int rgba;

    public BedrockPart(float x, float y, float z, int rgba) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.rgba = rgba;
    }

    public BedrockPart box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        cubes.add(new BedrockCubeBox(minX, minY, minZ, maxX, maxY, maxZ));
        return this;
    }

    /**
     * This applies the offset and rotation but no scale, unlike TaCZ's method of this name, which
     * also scales by the part's scale factors.
     */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.m_252880_(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            poseStack.m_85850_().m_252922_().rotateZYX(zRot, yRot, xRot);
        }
    }

    /** Adds the boxes as POSITION_COLOR quads, transformed by the pose, faces shaded by direction. */
    public void compile(PoseStack poseStack, BufferBuilder buffer) {
        // This writes untextured colour quads, shaded by face direction, where TaCZ's compile
        // writes textured vertices with light, overlay and normals.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        for (BedrockCubeBox c : cubes) {
            float[] xs = {c.minX / 16f, c.maxX / 16f};
            float[] ys = {c.minY / 16f, c.maxY / 16f};
            float[] zs = {c.minZ / 16f, c.maxZ / 16f};
            // Each face: axis (0 x, 1 y, 2 z), side (0 min, 1 max), brightness.
            float[][] faces = {{1, 1, 1f}, {1, 0, 0.5f}, {0, 0, 0.75f}, {0, 1, 0.75f}, {2, 0, 0.85f}, {2, 1, 0.85f}};
            for (float[] f : faces) {
                int axis = (int) f[0];
                int side = (int) f[1];
                int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                for (int[] uv : corners) {
                    int[] idx = new int[3];
                    idx[axis] = side;
                    idx[(axis + 1) % 3] = uv[0];
                    idx[(axis + 2) % 3] = uv[1];
                    Vector3f p = pose.transformPosition(new Vector3f(xs[idx[0]], ys[idx[1]], zs[idx[2]]));
                    buffer.m_5483_(p.x, p.y, p.z).m_6122_(shade(rgba >>> 24, f[2]), shade(rgba >>> 16, f[2]),
                            shade(rgba >>> 8, f[2]), rgba & 0xFF);
                    buffer.m_5752_();
                }
            }
        }
    }

    private static int shade(int channel, float brightness) {
        return (int) ((channel & 0xFF) * brightness);
    }
}
