// Stand-in for TaCZ (host, not part of the mod): scope or sight model; draws the lens with the stencil protocol the mod hooks.
package com.tacz.guns.client.model;

import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.util.RenderHelper;
import net.minecraft.client.renderer.GameRenderer;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Its lens, ring, body, reticle and eyecup are fixed boxes built in the constructor from the
 * optic's kind and highest zoom, where TaCZ reads these parts from the attachment's Bedrock model
 * file.
 */
public class BedrockAttachmentModel {
    private final boolean scope;
    private final BedrockPart root = new BedrockPart(0, BedrockGunModel.RAIL_TOP, 0, 0);
    private List<BedrockPart> ocularNodePath;
    /** Null for sights. */
    private List<BedrockPart> ocularRingPath;
    private List<BedrockPart> scopeBodyPath;
    private List<BedrockPart> divisionNodePath;
    private List<BedrockPart> eyecupPath;
    private float scopeViewRadiusModifier = 1f;

    public BedrockAttachmentModel(boolean scope, float maxZoom) {
        this.scope = scope;
        if (scope) {
            float o = Math.min(0.95f, 0.7f + 0.04f * maxZoom); // eyepiece half size
            float t = o + 0.15f;                                // tube half size
            float r = o + 0.35f;                                // ring outer half size
            float cy = t + 0.4f;                                // optical axis above the rail
            ocularNodePath = path(new BedrockPart(0, cy, 0, 0x0C0E12FF)
                    .box(-o, -0.6f * o, 2.5f, o, 0.6f * o, 2.6f)
                    .box(-0.85f * o, -0.85f * o, 2.5f, 0.85f * o, 0.85f * o, 2.6f)
                    .box(-0.6f * o, -o, 2.5f, 0.6f * o, o, 2.6f));
            ocularRingPath = path(new BedrockPart(0, cy, 0, 0x17181BFF)
                    .box(-r, o, 2.4f, r, r, 2.8f).box(-r, -r, 2.4f, r, -o, 2.8f)
                    .box(-r, -o, 2.4f, -o, o, 2.8f).box(o, -o, 2.4f, r, o, 2.8f));
            // Everything of the scope that could fall in the lens cone is body: drawn where stencil != 1.
            scopeBodyPath = path(new BedrockPart(0, cy, 0, 0x2A2D33FF)
                    .box(-t, -t, -6f, t, t, 2.4f)
                    .box(-t - 0.4f, -t - 0.4f, -9.5f, t + 0.4f, t + 0.4f, -6f)
                    .box(-0.4f, t, -2.5f, 0.4f, t + 0.6f, -1.5f)
                    .box(t, -0.4f, -2.5f, t + 0.6f, 0.4f, -1.5f)
                    .box(-0.7f, -cy, -4f, 0.7f, -t + 0.1f, -3f)
                    .box(-0.7f, -cy, 0f, 0.7f, -t + 0.1f, 1f));
            divisionNodePath = path(new BedrockPart(0, cy, 0, 0x000000FF)
                    .box(-o, -0.025f, 2.62f, o, 0.025f, 2.63f)
                    .box(-0.025f, -o, 2.62f, 0.025f, o, 2.63f));
            // The rest: the eyecup, behind the eyepiece and outside its radius, so never in the lens.
            float e = o + 0.05f;
            eyecupPath = path(new BedrockPart(0, cy, 0, 0x111214FF)
                    .box(-r, e, 2.8f, r, r, 3.3f).box(-r, -r, 2.8f, r, -e, 3.3f)
                    .box(-r, -e, 2.8f, -e, e, 3.3f).box(e, -e, 2.8f, r, e, 3.3f));
        } else {
            float w = 1.1f;
            float h = 0.8f * w;
            float cy = 1.7f;
            ocularNodePath = path(new BedrockPart(0, cy, 0, 0x8FB0C0FF).box(-w, -h, 1f, w, h, 1.05f));
            divisionNodePath = path(new BedrockPart(0, cy, 0, 0xFF2020FF).box(-0.07f, -0.07f, 1.06f, 0.07f, 0.07f, 1.08f));
            scopeBodyPath = path(new BedrockPart(0, 0, 0, 0x303238FF)
                    .box(-w - 0.3f, cy + h, 0.6f, w + 0.3f, cy + h + 0.3f, 1.3f)
                    .box(-w - 0.3f, 0, 0.6f, -w, cy + h, 1.3f)
                    .box(w, 0, 0.6f, w + 0.3f, cy + h, 1.3f)
                    .box(-w - 0.3f, 0, -1.5f, w + 0.3f, cy - h, 1.3f));
        }
    }

    private List<BedrockPart> path(BedrockPart node) {
        return List.of(root, node);
    }

    public boolean isScope() {
        return scope;
    }

    /** The eyepiece centre in gun-model units (1/16 block). */
    public Vector3f ocularCentre() {
        BedrockPart node = ocularNodePath.get(1);
        Vector3f c = boundsCentre(node);
        return c.add(root.x + node.x, root.y + node.y, root.z + node.z);
    }

    private static Vector3f boundsCentre(BedrockPart part) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (BedrockCubeBox c : part.cubes) {
            min.min(new Vector3f(c.minX, c.minY, c.minZ));
            max.max(new Vector3f(c.maxX, c.maxY, c.maxZ));
        }
        return min.add(max).mul(0.5f);
    }

    public void render(PoseStack poseStack, float aimingProgress) {
        if (scope) {
            renderScope(poseStack, aimingProgress);
        } else {
            renderSight(poseStack, aimingProgress);
        }
    }

    private void renderScope(PoseStack poseStack, float aimingProgress) {
        RenderHelper.enableItemEntityStencilTest();
        clearStencil();
        renderTempPart(poseStack, ocularRingPath);
        // The eyepiece marks stencil 1 without showing.
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        renderTempPart(poseStack, ocularNodePath);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        // The tube never covers the eyepiece.
        RenderSystem.stencilFunc(GL11.GL_NOTEQUAL, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        renderTempPart(poseStack, scopeBodyPath);
        // The view disc, centred where the eye sees the eyepiece: inside the eyepiece it becomes stencil 2, the lens.
        Vector3f centre = getBedrockPartCenter(poseStack, ocularNodePath);
        float radius = 80f * scopeViewRadiusModifier * aimingProgress;
        RenderSystem.stencilFunc(GL11.GL_EQUAL, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_INCR);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        float cx = centre.x * 16 * 90;
        float cy = centre.y * 16 * 90;
        buffer.m_5483_(cx, cy, -90).m_6122_(0, 0, 0, 255);
        buffer.m_5752_();
        for (int i = 0; i <= 64; i++) {
            double a = i * Math.PI * 2 / 64;
            buffer.m_5483_(cx + radius * Math.cos(a), cy + radius * Math.sin(a), -90).m_6122_(0, 0, 0, 255);
            buffer.m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // What is left of stencil 1 is the dark rim.
        RenderSystem.stencilFunc(GL11.GL_EQUAL, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        renderTempPart(poseStack, ocularNodePath);
        // The reticle only inside the lens.
        RenderSystem.stencilFunc(GL11.GL_EQUAL, 2, 0xFF);
        RenderSystem.disableDepthTest();
        renderTempPart(poseStack, divisionNodePath);
        RenderSystem.enableDepthTest();
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
        RenderHelper.disableItemEntityStencilTest();
        renderTempPart(poseStack, eyecupPath);
    }

    private void renderSight(PoseStack poseStack, float aimingProgress) {
        RenderHelper.enableItemEntityStencilTest();
        clearStencil();
        // The window marks stencil 1 without showing; unlike a scope's eyepiece it keeps its depth (a pane of the model).
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
        RenderSystem.colorMask(false, false, false, false);
        renderTempPart(poseStack, ocularNodePath);
        RenderSystem.colorMask(true, true, true, true);
        // The dot only inside the window.
        RenderSystem.stencilFunc(GL11.GL_EQUAL, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        RenderSystem.disableDepthTest();
        renderTempPart(poseStack, divisionNodePath);
        RenderSystem.enableDepthTest();
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
        RenderHelper.disableItemEntityStencilTest();
        renderTempPart(poseStack, scopeBodyPath);
    }

    private static void clearStencil() {
        RenderSystem.stencilMask(0xFF);
        GL11.glClearStencil(0);
        RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, false);
    }

    private void renderTempPart(PoseStack poseStack, List<BedrockPart> path) {
        BedrockGunModel.drawPath(poseStack, path);
    }

    /** Where the eye sees the centre of the path's last part, on the plane 1/16 block in front of it (view space). */
    private Vector3f getBedrockPartCenter(PoseStack poseStack, List<BedrockPart> path) {
        poseStack.m_85836_();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(poseStack);
        }
        Vector3f c = poseStack.m_85850_().m_252922_().transformPosition(boundsCentre(path.get(path.size() - 1)).div(16f));
        poseStack.m_85849_();
        return c.z < 0 ? c.mul(-1f / (16f * c.z)) : new Vector3f(0, 0, -1f / 16f);
    }
}
